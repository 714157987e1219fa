import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable{

	public static Sprite[] sprites;
	private static Graphics screenGraphics;
	public static int pendingAction;
	private static int pendingScreen;
	public static int score;
	public static int timer;
	public static int lives;
	public static int coins;
	static Sprite bgSprite;
	private static Sprite bannerSprite;
	public static int level;
	public static int stage;
	public static int targetX;
	public static int targetY;
	public static int bonusItemCount;
	public static int bonusKeyCount;
	public static int playerX;
	public static int playerY;
	private static int modeOneUnlocks;
	private static int modeTwoUnlocks;
	private static int modeThreeUnlocks;
	public static boolean[] achievements;
	public static int pickupCount;
	public static boolean paused;
	static boolean[] activeFlags;
	public static int selectedLevel;
	public static int bestLevel;
	private static int actionPhase;
	public static int actionTimer;
	public static boolean isJumping;
	public static boolean isFalling;
	public static boolean isGrounded;
	public static boolean isAttacking;
	public static boolean isHurt;
	public static boolean isDead;
	public static int hurtTimer;
	public static boolean canMove;
	public static int velocityX;
	public static int velocityY;
	private static boolean comboEffectActive;
	private static int rhythmPhase;
	private static int comboFade;
	private static int rhythmFrame;
	private static int noteIndex;
	private static int hitPercent;
	private static int goodHits;
	private static int perfectHits;
	private static int missedHits;
	private static int[][] notes;
	private static int comboLevel;
	private static int flyStep;
	private static int flyTarget;
	private static int flySteps;
	private static int resultAnim;
	private static int flyX;
	private static int flyY;
	private static int flyDeltaX;
	private static int flyDeltaY;
	private static int mapIndex;
	private static int fadeFrame;
	private static int wipeProgress;
	private static int wipeColor;
	private static int fadePrev;
	private static int fadeStep2;
	private static int menuCursor;
	private static int loadStepL;
	private static int[] submenuItems;
	private static int[] mainMenuItems;
	private static int[] pauseMenuItems;
	private static int[] extraMenuItems;
	private static int[] infoMenuItems;
	private static int listSelected;
	private static int slotIndex;
	static int selectedMode;
	private static int previewAnim;
	private static boolean[] slotUsed;
	private static String[] confirmTexts;
	private static String[] resetTexts;
	private static int levelCursor;
	private static boolean slotDialogOpen;
	private static int slotDialogText;
	private static int choiceCursor;
	private static int dialogX;
	private static int dialogY;
	static Actor currentPlayer;
	public static int slotScore;
	private static int slotTime;
	private static int loadStepM;
	private static long lastTimeMillis;
	public static Actor player;
	private static byte[] saveData;
	private static boolean soundEnabled;
	private static int musicVolume;
	private static String pendingUrl;
	private static String[] textTable;
	private static Font dialogFont;

	static void resetState(){
		// Restores the player to standing: grounded, free to move and not moving.
		actionTimer = 0;
		actionPhase = 0;
		isJumping = false;
		isFalling = false;
		isGrounded = true;
		isAttacking = false;
		isHurt = false;
		isDead = false;
		hurtTimer = 0;
		canMove = true;
		velocityX = 0;
		velocityY = 0;
	}

	private static void updateCounter(int i, int flag)
	{
		// Restarting comboFade at 0 replays the rising combo label, which is drawn for 30 frames.
		comboFade = 0;
		
		// A flag of 0 means a miss and breaks the combo. Any other flag raises it, capped at 3.
		if (flag == 0)
			comboLevel = 0;
		else if (comboLevel < 3)
			++comboLevel;
		
		sprites[24].resetAnimation(comboLevel);
		
		// A digit of 0 or less means no slot was chosen, so only the combo display changes.
		if (i <= 0)
			return;
			
		if (comboLevel > 0) {
			resultAnim = 4;
			comboEffectActive = true;
			sprites[25].resetAnimation(0);
		} else
			resultAnim = 5;
		
		setupIntroSlots(i);
		sprites[24].resetAnimation(resultAnim);
	}
	
	private static void setupIntroSlots(int slot) {
		
		if (slot < 0)
			return;
		
		flyStep = 1;
		flyTarget = slot;
		
		flyX = 160;
		flyY = 180;
		
		// Rows further from the start point at y 180 take more frames: 1 to 3 take three, 4 to 6
		// take two, and everything higher takes one.
		if (slot <= 3) {
			flySteps = 3;
		} else if (slot <= 6) {
			flySteps = 2;
		} else {
			flySteps = 1;
		}
		
		// per-step movement towards the slot cell in a 3-column grid
		flyDeltaX = (((90 + (65 * ((flyTarget - 1) % 3))) - 160) / flySteps);
		flyDeltaY = (((90 + (50 * ((flyTarget - 1) / 3))) - 180) / flySteps);
	}
	
	private static void drawStageIntro()
	{
		fillRect(screenGraphics, 8421496, 0, 0, 320, 240);
		
		if (Actor.target.kind == 53) {
			
			sprites[24].drawAnimation(screenGraphics, 1, 0, 0, 0, 0, 0, true);
		} else {
			
			sprites[24].drawAnimation(screenGraphics, 0, 0, 0, 0, 0, 0, true);
		}

		// A note is hittable while its x is strictly between 82 and 114. Inside that, 90 to 106
		// exclusive scores perfect.
		if (notes[noteIndex][1] > 82 && notes[noteIndex][1] < 114) {
			
			if (Actor.target.kind == 53) {
				
				sprites[24].drawFrame(screenGraphics, 31, 98, 30, 0, 0, 0);
			} else {
				
				sprites[24].drawFrame(screenGraphics, 30, 98, 30, 0, 0, 0);
			}
		}
		rhythmFrame += 1;
		
		if (rhythmPhase == 0) {
			
			if (noteIndex < Constants.noteTracks[mapIndex].length) {
				
				if (anyButtonHeld()) {
					
					if (notes[noteIndex][1] > 82 && notes[noteIndex][1] < 114) {
						
				        if (isButtonHeld(Constants.noteKeys[notes[noteIndex][0]])) { 
				        	
							if (notes[noteIndex][1] < 106 && notes[noteIndex][1] > 90) {
								
								notes[noteIndex][3] = 2;
								updateCounter(getPressedDigit(), 2);
							} else {
								
								notes[noteIndex][3] = 1;
								updateCounter(getPressedDigit(), 1);
							} 
						} else {
							
							notes[noteIndex][3] = -1;
							updateCounter(getPressedDigit(), 0);
						}
					} else if (flyStep == 0 || resultAnim == 5) {
						
						setupIntroSlots(getPressedDigit());
						resultAnim = 5;
					} 
				}
				
				// Once the current note has scrolled past x 82 it is settled, and a note still at
				// -1 breaks the combo. The -1 passed to updateCounter starts no fly animation.
				if (notes[noteIndex][1] < 82) {
					
					if (notes[noteIndex][3] < 0)
						updateCounter(-1, 0);

					if (++noteIndex >= Constants.noteTracks[mapIndex].length) {
						
						noteIndex = 0;
						// The tally runs once because rhythmPhase moves on right away. noteIndex
						// goes back to 0 so notes[noteIndex] stays in range for the drawing above.
						rhythmPhase++;

						for (int idx = 0; idx < Constants.noteTracks[mapIndex].length; idx++) {
							
							if (notes[idx][3] == 1) {
								goodHits++;
							} else if (notes[idx][3] == 2) {
								perfectHits++;
							} else {
								missedHits++;
							}
						}
						// Only good and perfect count towards the percentage. For example, 10
						// notes with 7 good and 1 perfect gives 80, which just passes the check
						// against 80 in phase 1.
						hitPercent = (goodHits + perfectHits) * 100 / Constants.noteTracks[mapIndex].length;
					} 
				} 
			} 
			
			if (comboEffectActive && sprites[25].drawAnimation(screenGraphics, 0, 98, 30, 0, 0, 0, false)) { 

				comboEffectActive = false;
				sprites[25].resetAnimation(0);
			} 

			for (int i = 0; i < Constants.noteTracks[mapIndex].length; i++) {
				
				// Every note scrolls 5 px left each frame, whether or not it has been settled.
				notes[i][1] -= 5;
				sprites[24].drawFrame(screenGraphics, 2 + notes[i][0] - 1, notes[i][1], 30, 0, 0, 0);
			} 
			
			if (comboFade < 30) {
				
				comboFade += 1;
				screenGraphics.setColor(0);
				sprites[24].drawAnimation(screenGraphics, 15 + comboLevel, 160, 80 - comboFade, 0, 0, 0, true);
			} 
			
			if (flyStep == 0) {
				
				sprites[24].drawAnimation(screenGraphics, 2, 160, 180, 0, 0, 0, true);
			} else if (flyStep > 0 && flyStep < flySteps + 1) {
				
				sprites[24].drawAnimation(screenGraphics, 3, flyX, flyY, 0, 0, 0, true);
				
				flyStep++;
				flyX = 160 + (flyDeltaX * (flyStep - 1));
				flyY = 180 + (flyDeltaY * (flyStep - 1));
			} else {
				
				if (sprites[24].drawAnimation(screenGraphics, resultAnim, flyX, flyY, 0, 0, 0, false)) {
					
					sprites[24].resetAnimation(resultAnim);
					comboFade = 30;
					flyStep = 0;
				} 
			} 
			
			drawLayers(-1, 50);

	        if (isButtonHeld(131072)) {

	        	rhythmPhase = 0;
				changeState(8);
	        	return;
	        }
		} else if (rhythmPhase == 1) {
			
			if (sprites[23].drawAnimation(screenGraphics, 5, 0, 85, 0, 0, 0, false)) { 
				if (hitPercent >= 80) {
					
					sprites[23].drawFrame(screenGraphics, 61, 160, 120, 0, 0, 0);
				} else {
					
					sprites[23].drawFrame(screenGraphics, 62, 160, 120, 0, 0, 0);
				}
			}
		    drawLayers(48, -1);
		    if (isButtonHeld(262144)) {
				
				if (hitPercent >= 80) {
					
					if (Actor.target != null) {
						
						if (Actor.target.kind == 53) {
							if (Actor.target.state == 2) {
								startScript(3);
							} else {
								activeFlags[Actor.target.flagIndex] = true;
								
				                initTextScroll(Actor.target.flagIndex);
				                if (allFlagsSet()) {
				                	
				                	setupDialog(11, 424, 424);
				                } else {
				                	
				                	setupDialog(11, 423, 423);
				                }
							}
						} else {
							if (Actor.target.state == 10) {
								
				                restoreTiles(Actor.target.tileGroup);
								Actor.target.setState(11);
								Actor.target.applyState();
							} else if (Actor.target.state == 12) {
								
				                restoreTiles(Actor.target.tileGroup);
	            				Actor.target.setState(13);
	            				Actor.target.applyState();
							} 
						} 
					} 
					currentPlayer = null;
				} 	
				changeState(8);
	            clearInputState();
				player.resume();
	        }			
		} 
	}

	public static void startLevel(int song, int unused)
	{
		if (song < 0)
			song = randomInt(0, 7);

		randomInt(0, 6);
		
		mapIndex = song;
		
		notes = new int[Constants.noteTracks[mapIndex].length][4];
		// Notes start at x 320, the screen's right edge, and each later one sits gap * 20 px
		// further right. Gaps 2 and 1 give 320, 360 and 380. Every note begins at -1, so one never
		// pressed counts as a miss.
		notes[0][0] = Constants.noteTracks[mapIndex][0];
		notes[0][1] = 320;
		notes[0][3] = -1;
		
		for (int i = 1; i < Constants.noteTracks[mapIndex].length; i++) {
			
			notes[i][0] = Constants.noteTracks[mapIndex][i];
			notes[i][1] = notes[i - 1][1] + (Constants.noteGaps[mapIndex][i - 1] * 20);
			notes[i][3] = -1;
		}
		
		noteIndex = 0;
		hitPercent = 0;
		// A value of 30 keeps the combo label hidden until the first hit.
		comboFade = 30;
		rhythmPhase = 0;
		goodHits = 0;
		perfectHits = 0;
		missedHits = 0;
		flyStep = 0;
	}
	
	private static void drawTitleCycle(int elapsed, int cycleLength) {
		
		// The previous colour fills the screen so it shows behind the new wipe.
		fillRect(screenGraphics, fadePrev, 0, 0, 320, 240);
		
		if (fadeStep2 == 0) {
			
			drawWipe(wipeProgress, wipeColor, fadeFrame, true);
			wipeProgress += 3;
			
			// The wipe grows 3 per frame. Styles 0 and 1 end after passing 30, which takes 11
			// frames; styles 2 and 3 need more than 40. A 10-frame hold follows before the next
			// style.
			if ((fadeFrame == 0 || fadeFrame == 1) && wipeProgress > 30) {
				
				fadeStep2++;
			} else if ((fadeFrame == 3 || fadeFrame == 2) && wipeProgress > 40) {

				fadeStep2++;
			}
		} else {
			
			fadeStep2++;

			if (fadeStep2 > 10) {
				fadeStep2 = 0;
				wipeProgress = 0;
				fadeFrame = (fadeFrame + 1) % 4;

				// pick a new wipe colour different from the current one
				fadePrev = wipeColor;
				// This loop ends only if backgroundColors holds at least two different values.
				while (wipeColor == fadePrev) {

					wipeColor = Constants.backgroundColors[randomInt(0, Constants.backgroundColors.length)];
				}
			}
		}
		
		// elapsed is scaled by 100 / 96; 48 shows as 50.
		drawInt(screenGraphics, elapsed * 100 / 96, 120, 200, 0, 2, -1);
		
		bannerSprite.drawAnimation(screenGraphics, 0, 100, 180, 0, 0, 0, true);
	}

	static boolean isBitSet(int n) {
		if (n < 0) return false;
		// Only n equal to 11 or 12 returns true, since 6144 is 2048 + 4096. Java masks a long
		// shift count to its low six bits, so n of 64 or more wraps round: 75 acts as 11 and
		// returns true.
		return (1L << n & 6144L) != 0L;
	}

	private static void drawSoundSettings() {
		screenGraphics.setClip(0, 0, 320, 240);
		drawMenuBackground(true);
		screenGraphics.setClip(0, 0, 320, 240);
		applyFont(screenGraphics, dialogFont, 16711680);
		drawText(screenGraphics, "\u58f0\u97f3\uff1a", 100, 70, 16711680, 0, 20);
		applyFont(screenGraphics, dialogFont, 16711680);
		
		// volume bars, growing in height
		for (int i = 0; i < 10; i++) {
			if (i < musicVolume) {
				// Bar i is 6 + i px tall with its bottom on y 80. Only bars below musicVolume are
				// filled.
				screenGraphics.fillRect(170 + i * 6, 80 - (6 + i), 3, 6 + i);
			}
			screenGraphics.drawRect(170 + i * 6, 80 - (6 + i), 3, 6 + i);
		}
		
		drawLayers(-1, 50);
		if (isButtonHeld(4112)) {
			// Volume is clamped to 0..10. Reaching 0 turns sound off, and any value above 0 turns
			// it back on.
			if (--musicVolume < 0) {
				musicVolume = 0;
			}
			if (musicVolume == 0) {
				soundEnabled = false;
			}
			if (!soundEnabled) {
				refreshSound();
				refreshSound();
			}
			if (soundEnabled) {}
		} else if (isButtonHeld(8256)) {
			if (++musicVolume > 10) {
				musicVolume = 10;
			}
			if (musicVolume > 0) {
				soundEnabled = true;
			}
			if (!soundEnabled) {
				refreshSound();
				refreshSound();
			}
			if (soundEnabled) {}
		} else if (isButtonHeld(131072)) {
			if (pendingScreen == 14) {
				menuCursor = 0;
			}
			changeState(pendingScreen);
		}
		
		if (isButtonHeld(49412)) {
			menuCursor = 0;
			return;
		}
		if (isButtonHeld(131072)) {
			if (pendingScreen == 14) {
				menuCursor = 0;
			}
			changeState(pendingScreen);
		}
	}

	private static void drawMenuBackground(boolean withFrame) {
		fillRect(screenGraphics, 0, 0, 0, 320, 240);
		if (withFrame) {
			bgSprite.drawFrame(screenGraphics, 0, 156, 143, 0, 0, 0);
		}
	}

	private static void loadPreviewSprite(int mode, boolean reload) {
		try {
			// The sprite is reloaded only when it is absent or a reload is forced. Mode 3 takes
			// its palette from sprite 1, which is released right after; other modes shift their
			// own palette.
			if (sprites[0] == null || reload) {
				openArchive("/2");
				sprites[0] = loadSprite(0);
				if (mode == 3) {
					sprites[0].selectPalette(mode);
					sprites[1] = loadSprite(1);
					sprites[0].copyPalette(mode, 0, 50, sprites[1]);
					sprites[1] = null;
				} else {
					sprites[0].selectPalette(mode);
					sprites[0].shiftPalette(mode, 0, 50, -1);
				}
				closeArchive();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void refreshSlots() {
		for (int i = 0; i < 3; i++) {
			// This only ever marks slots as used; it never clears a flag.
			if (isSlotSaved(i)) {
				slotUsed[i] = true;
			}
		}
	}

	private static void drawChoices(String[] choices) {
		for (int i = 0; i < 2; i++) {
			bgSprite.drawFrame(screenGraphics, 98, 110 + i * 60, 120, 0, 0, 0);
			if (choiceCursor == i) {
				bgSprite.drawAnimation(screenGraphics, 24, 110 + i * 60, 130, 0, 0, 0, true);
				drawText(screenGraphics, choices[i], 130 + i * 60, 130, 16742957, 0, 33);
			} else {
				drawText(screenGraphics, choices[i], 130 + i * 60, 130, 16777215, 0, 33);
			}
		}
	}

	private static void drawSlotMenu() {
		drawMenuBackground(false);
		bgSprite.drawAnimation(screenGraphics, 4, 0, 0, 0, 0, 0, !slotDialogOpen);
		bgSprite.drawAnimation(screenGraphics, 5, 0, 0, 0, 0, 0, !slotDialogOpen);
		bgSprite.drawFrame(screenGraphics, 61 + slotIndex, 0, 0, 0, 0, 0);
		
		for (int i = 0; i < 3; i++) {
			if (slotUsed[i]) {
				bgSprite.drawFrame(screenGraphics, i + 64, 93 + i * 52, 55, 0, 0, 0);
			} else {
				bgSprite.drawFrame(screenGraphics, 67, 93 + i * 52, 55, 0, 0, 0);
			}
		}
		
		if (!canStartMode(selectedMode)) {
			bgSprite.drawFrame(screenGraphics, 90, 80, 205, 0, 0, 0);
		} else if (!slotUsed[slotIndex]) {
			if (sprites[0].drawAnimation(screenGraphics, previewAnim, 80, 205, 0, 0, 0, false)) {
				if (randomInt(0, 100) < 30) {
					previewAnim = 4;
				} else {
					previewAnim = 1;
				}
				sprites[0].resetAnimation(previewAnim);
			}
		} else {
			if (sprites[0].drawAnimation(screenGraphics, previewAnim, 80, 205, 0, 0, 0, false)) {
				if (randomInt(0, 100) < 30) {
					previewAnim = 4;
				} else {
					previewAnim = 1;
				}
				sprites[0].resetAnimation(previewAnim);
			}
		}
		
		if (slotUsed[slotIndex]) {
			drawText(screenGraphics, textTable[429 + selectedMode], 160, 182, 16777215, 0, 20);
			drawInt(screenGraphics, slotScore, 160, 147, 0, 2, -1);
			drawPlayTime(slotTime, 160, 167);
			if (bonusItemCount > 0) {
				sprites[38].drawFrame(screenGraphics, 34, 172, 255, 0, 0, 0);
			}
			if (bonusKeyCount > 0) {
				sprites[38].drawFrame(screenGraphics, 35, 197, 255, 0, 0, 0);
			}
		} else {
			drawText(screenGraphics, Callback.placeholderTexts[0], 160, 182, 16777215, 0, 20);
			drawInt(screenGraphics, 0, 160, 147, 0, 2, -1);
			drawPlayTime(0, 160, 167);
		}
		
		if (slotDialogOpen) {
			fillAlphaRect(screenGraphics, -1157627904, 0, 0, 320, 240);
			sprites[23].drawAnimation(screenGraphics, 5, 0, 85, 0, 0, 0, false);
			// Dialog flow: 418 asks to continue, and answering the second choice moves to 419. In
			// 419 the first choice clears the slot and shows 420. 415 starts a new game on an
			// empty slot. 417 and 420 only show a message until dismissed.
			if (slotDialogText == 418) {
				drawChoices(confirmTexts);
				drawLayers(48, 50);
				if (isButtonHeld(12368)) {
					choiceCursor = (choiceCursor + 1) % 2;
					return;
				}
				if (isButtonHeld(327712)) {
					if (choiceCursor == 0) {
						lastTimeMillis = System.currentTimeMillis();
						prepareSlot(false);
						storeSlot(saveData, 0, selectedMode);
						loadSlotData();
						applySlotData();
						changeState(9);
						return;
					}
					slotDialogText = 419;
					return;
				}
				if (isButtonHeld(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 419) {
				drawChoices(resetTexts);
				drawLayers(48, 50);
				if (isButtonHeld(12368)) {
					choiceCursor = (choiceCursor + 1) % 2;
					return;
				}
				if (isButtonHeld(327712)) {
					if (choiceCursor == 0) {
						clearSlotData();
						resetProgress();
						slotUsed[slotIndex] = false;
						slotDialogText = 420;
						return;
					}
					slotDialogText = 418;
					choiceCursor = 0;
					return;
				}
				if (isButtonHeld(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 415) {
				drawText(screenGraphics, textTable[slotDialogText], 160, 120, 16777215, 0, 33);
				drawLayers(48, 50);
				if (isButtonHeld(327712)) {
					slotDialogOpen = false;
					prepareSlot(false);
					lastTimeMillis = System.currentTimeMillis();
					clearSlotData();
					resetProgress();
					changeState(9);
					return;
				}
				if (isButtonHeld(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 417 || slotDialogText == 420) {
				drawText(screenGraphics, textTable[slotDialogText], 160, 120, 16777215, 0, 33);
				drawLayers(-1, 50);
				if (isButtonHeld(131072)) {
					slotDialogOpen = false;
				}
			}
			return;
		}
		
		drawLayers(48, 50);
		if (isButtonHeld(4112)) {
			// Adding 3 before % keeps the index from going negative.
			slotIndex = (slotIndex - 1 + 3) % 3;
			int previousMode = selectedMode;
			prepareSlot(false);
			loadSlotData();
			// The preview is reloaded only when moving to another slot changed the mode.
			if (previousMode != selectedMode) {
				loadPreviewSprite(selectedMode, true);
				return;
			}
		} else if (isButtonHeld(8256)) {
			slotIndex = (slotIndex + 1) % 3;
			int previousMode = selectedMode;
			prepareSlot(false);
			loadSlotData();
			if (previousMode != selectedMode) {
				loadPreviewSprite(selectedMode, true);
				return;
			}
		} else {
			if (isButtonHeld(16388)) {
				// Only a used slot can change mode; an empty slot is held at mode 0.
				if (slotUsed[slotIndex]) {
					loadPreviewSprite(selectedMode = (selectedMode - 1 + 4) % 4, true);
					return;
				}
				selectedMode = 0;
				return;
			}
			if (isButtonHeld(33024)) {
				if (slotUsed[slotIndex]) {
					loadPreviewSprite(selectedMode = (selectedMode + 1) % 4, true);
					return;
				}
				selectedMode = 0;
				return;
			}
			if (isButtonHeld(327712)) {
				if (!slotUsed[slotIndex]) {
					slotDialogOpen = true;
					slotDialogText = 415;
					return;
				}
				if (!canStartMode(selectedMode)) {
					slotDialogOpen = true;
					slotDialogText = 417;
					return;
				}
				slotDialogOpen = true;
				slotDialogText = 418;
				return;
			}
			if (isButtonHeld(131072)) {
				changeState(2);
			}
		}
	}

	private static boolean canStartMode(int mode) {
		// Mode 0 is always open. Modes 1 to 3 need their unlock count above 0, and any other value
		// is refused.
		if (mode == 0) {
			return true;
		}
		if (mode == 1) {
			return modeOneUnlocks > 0;
		}
		if (mode == 2) {
			return modeTwoUnlocks > 0;
		}
		if (mode == 3) {
			return modeThreeUnlocks > 0;
		}
		return false;
	}

	// axes: bit 2 moves the cursor with up/down, bit 1 with left/right
	private static void handleListInput(int[] items, int axes) {
		if ((axes & 2) != 0 && isButtonHeld(16388)) {
			if (--listSelected < 0) {
				listSelected = items.length - 1;
			}
			// Entry 339 is stepped over while loadStepM is 0. Only one step is skipped, and a wrap
			// during the skip ends the call.
			if (loadStepM == 0 && items[listSelected] == 339 && --listSelected < 0) {
				listSelected = items.length - 1;
				return;
			}
		} else if ((axes & 2) != 0 && isButtonHeld(33024)) {
			if (++listSelected >= items.length) {
				listSelected = 0;
			}
			if (loadStepM == 0 && items[listSelected] == 339 && ++listSelected >= items.length) {
				listSelected = 0;
				return;
			}
		} else if ((axes & 1) != 0 && isButtonHeld(4112)) {
			if (--listSelected < 0) {
				listSelected = items.length - 1;
			}
			if (loadStepM == 0 && items[listSelected] == 339 && --listSelected < 0) {
				listSelected = items.length - 1;
				return;
			}
		} else if ((axes & 1) != 0 && isButtonHeld(8256)) {
			if (++listSelected >= items.length) {
				listSelected = 0;
			}
			if (loadStepM == 0 && items[listSelected] == 339 && ++listSelected >= items.length) {
				listSelected = 0;
				return;
			}
		} else if (isButtonHeld(327712)) {
			// In the submenu, confirming acts on loadStepL rather than the highlighted entry.
			if (items == submenuItems) {
				if (loadStepL == 345) {
					changeState(62);
					return;
				}
				if (loadStepL == 337) {
					returnToTitle();
					listSelected = 0;
					changeState(2);
					return;
				}
				if (loadStepL == 413) {
					clearSlotData();
					changeState(9);
					return;
				}
			} else if (items != mainMenuItems && items != pauseMenuItems && items != extraMenuItems) {
				if (items == infoMenuItems) {
					return;
				}
			} else if (items[listSelected] == 338) {
				changeState(19);
			} else if (items[listSelected] != 346 && items[listSelected] != 310 && items[listSelected] != 315) {
				if (items[listSelected] == 343) {
					changeState(5);
				} else if (items[listSelected] == 341) {
					refreshSound();
					refreshSound();
					changeState(3);
				} else {
					if (items[listSelected] != 344) {
						if (items[listSelected] == 314) {
							loadStepL = 345;
							changeState(48);
						}
						return;
					}
					changeState(6);
				}
			} else {
				pendingUrl = "http://games.example/gamecms/go/jpgd";
				pendingAction = 11;
			}
		} else if (isButtonHeld(131072) && items == submenuItems) {
			if (loadStepL == 345) {
				// Going back to screen 14 also resets the list cursor.
				if (pendingScreen == 14) {
					listSelected = 0;
				}
				changeState(pendingScreen);
				return;
			}
			if (loadStepL == 337) {
				if (pendingScreen == 14) {
					listSelected = 0;
				}
				changeState(pendingScreen);
				return;
			}
			if (loadStepL == 413) {
				if (pendingScreen == 14) {
					listSelected = 0;
				}
				changeState(pendingScreen);
				return;
			}
			if (loadStepL == 316) {
				changeState(pendingScreen);
			}
		}
	}

	private static void drawLevelSelect() {
		fillRect(screenGraphics, 16742957, 0, 0, 320, 240);
		screenGraphics.setColor(0);
		drawLabel(screenGraphics, textTable[340], 55, 35, 3);
		for (int i = 0; i < 20; i++) {
			if (i == levelCursor) {
				screenGraphics.setColor(16711680);
			} else {
				screenGraphics.setColor(0);
			}
			screenGraphics.drawString(new StringBuffer().append("level ").append(i + 1).toString(), 160, 10 + i * 15, 17);
		}
		drawLayers(48, 50);
		if (isButtonHeld(16388)) {
			if (--levelCursor < 0) {
				levelCursor = 19;
				return;
			}
		} else if (isButtonHeld(33024)) {
			if (++levelCursor >= 20) {
				levelCursor = 0;
				return;
			}
		} else {
			if (isButtonHeld(327712)) {
				// selectedLevel is zero-based, while the list shows it one-based.
				selectedLevel = levelCursor;
				changeState(9);
				return;
			}
			if (isButtonHeld(131072)) {
				changeState(2);
			}
		}
	}

	public static void resetFadeTimers(int n){
		dialogX = 30;
		dialogY = 0;
	}
}
