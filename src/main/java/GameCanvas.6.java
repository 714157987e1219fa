import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
	private static Sprite spareSprite;
	public static Sprite[] sprites;
	private static Graphics scr;
	public static int gameMode;
	public static int gameSubMode;
	private static int hintIndex;
	public static int cameraX2;
	public static int cameraY3;
	public static int frameCount;
	public static int tickCount;
	public static int menuSelection;
	private static Sprite effectLayer;
	public static int coinBank;
	public static int bonusCoins;
	static int nextState;
	static int nextStateParam;
	public static int energyValue;
	public static int colCount;
	public static int scoreCount;
	public static boolean[] unlockedFlags;
	public static int menuIndex;
	public static int menuOffset;
	static boolean[] secFlags;
	static int stageIndex;
	static int stageCount;
	public static int activeMenuId;
	public static boolean pausedFlag;
	public static int levelIndex;
	static boolean dirtyFlag;
	public static Actor currentActor;
	public static int actionTimer;
	public static boolean flagX;
	public static boolean flagY;
	public static boolean flagZ;
	private static int textScroll2;
	private static int focusScroll;
	private static int focusSubState;
	private static int animTimer;
	public static int mapWidth;
	public static int mapHeight;
	private static byte[] musicDataC;
	private static DirectGraphics directGraphics;
	private static int dialogType;
	private static int speakerLine;
	private static int dialogChoice;
	private static int speakerLineCount;
	private static int[] speakerIcons;
	public static int dashBoost;
	public static int stealInput;
	public static int dashPower;
	public static boolean focusActive;
	private static int dialogAnimTimer;
	public static boolean allCleared;
	public static boolean clearAcknowledged;
	static boolean lastPressed;
	public static Actor targetActor;
	public static int spriteCount;
	public static int spriteIndex;
	public static int spriteLayer;
	public static int spriteDepth;
	public static Actor player;
	public static Actor[] actors;
	public static int actorCount;
	private static Actor[] sortedActors;
	private static int effectCount;
	private static boolean[] achievedFlags;
	private static String[] hlam;
	private static String dialogLine;
	private static String message;
	private static String[] speakerLines;
	private static Font labelFont;
	private static int resultValue;
	private static int savedColor;

	public static void resetTemplates() {
		// Clears the cached links and copies checkpoint slots 2 and 3 into slots 0 and 1, leaving
		// 2 and 3 as they were, so it can run again.
		Actor.cachedTarget = null;
		Actor.cachedSource = null;
		Actor.cachedLink = null;
		Actor.cachedTrigger = null;
		Actor.cachedItem = null;
		Actor.checkpointX[0] = Actor.checkpointX[2];
		Actor.checkpointX[1] = Actor.checkpointX[3];
		Actor.checkpointY[0] = Actor.checkpointY[2];
		Actor.checkpointY[1] = Actor.checkpointY[3];
		Actor.checkpointFacing[0] = Actor.checkpointFacing[2];
		Actor.checkpointFacing[1] = Actor.checkpointFacing[3];
		Actor.checkpointRoom[0] = Actor.checkpointRoom[2];
		Actor.checkpointRoom[1] = Actor.checkpointRoom[3];
		Actor.checkpointFlags[0] = Actor.checkpointFlags[2];
		Actor.checkpointFlags[1] = Actor.checkpointFlags[3];
	}

	public static void resetPositions(final short[] array) {
		final int count = GameCanvas.actorCount;
		for (int i = 0; i < count; ++i) {
			final Actor actor;
			// Only type 19 actors inside the area go back to their start and lose the displaced
			// mark.
			if ((actor = GameCanvas.actors[i]) != null && Actor.overlaps(array, actor.bounds) && actor.type == 19) {
				actor.posX = actor.startX;
				actor.posY = actor.startY;
				actor.displaced = false;
			}
		}
	}

	// Linked objects of type 19 are processed in four passes; only the first is limited to the area.
	public static void updateEntities(final short[] array) {
		// Runs only while dirtyFlag is set and clears it at the end, so another update needs the
		// flag set again.
		if (dirtyFlag) {
			for (int count = GameCanvas.actorCount, i = 0; i < count; ++i) {
				final Actor actor;
				if ((actor = GameCanvas.actors[i]) != null && Actor.overlaps(array, actor.bounds) && actor.type == 19) {
					// Only subtypes 9 to 20 inclusive take part in every pass.
					if (actor.subType >= 9) {
						if (actor.subType <= 20) {
							actor.prepareUpdate();
						}
					}
				}
			}
			// Each pass runs over every actor before the next pass starts, so a pass sees the
			// results of the previous one for all actors; merging the four loops into one would
			// change that.
			for (int count2 = GameCanvas.actorCount, j = 0; j < count2; ++j) {
				final Actor actor2;
				if ((actor2 = GameCanvas.actors[j]) != null && actor2.type == 19) {
					if (actor2.subType >= 9) {
						if (actor2.subType <= 20) {
							actor2.propagate();
						}
					}
				}
			}
			for (int count3 = GameCanvas.actorCount, k = 0; k < count3; ++k) {
				final Actor actor3;
				if ((actor3 = GameCanvas.actors[k]) != null && actor3.type == 19) {
					if (actor3.subType >= 9) {
						if (actor3.subType <= 20) {
							actor3.resolve();
						}
					}
				}
			}
			for (int count4 = GameCanvas.actorCount, l = 0; l < count4; ++l) {
				final Actor actor4;
				if ((actor4 = GameCanvas.actors[l]) != null && actor4.type == 19) {
					if (actor4.subType >= 9) {
						if (actor4.subType <= 20) {
							actor4.finishUpdate();
						}
					}
				}
			}
			dirtyFlag = false;
		}
	}

	private static void drawBarSegment(final short[] array) {
		// A width of 6 marks a vertical segment: it gets a 12-wide clip over its height. Any other
		// width is drawn horizontally with a 12-high clip.
		if (array[2] - array[0] == 6) {
			GameCanvas.scr.setClip(array[0] - GameCanvas.cameraX2, array[1] - GameCanvas.cameraY3, 12,
					array[3] - array[1]);
			GameCanvas.sprites[31].drawAnimation(GameCanvas.scr, 23, array[0] - GameCanvas.cameraX2, array[1] - GameCanvas.cameraY3, 0,
					0, 0, true);
		} else {
			GameCanvas.scr.setClip(array[0] - GameCanvas.cameraX2, array[1] - GameCanvas.cameraY3, array[2] - array[0], 12);
			GameCanvas.sprites[31].drawAnimation(GameCanvas.scr, 22, array[0] - GameCanvas.cameraX2, array[1] - GameCanvas.cameraY3, 0,
					0, 0, true);
		}
		// Restores the full 320x240 clip, which later drawing relies on.
		GameCanvas.scr.setClip(0, 0, 320, 240);
	}

	private static void drawBarLine(final short[] array, final int n, final int n2) {
		if (array[2] - array[0] == 6) {
			// Scales world units by 1/8; (a << 1) / 16 is a / 8, and the midpoint of 100 and 106
			// gives 412 / 32 = 12. Segments neither 6 wide nor 6 tall draw nothing.
			GameCanvas.scr.drawLine((array[0] + array[2] << 1) / 32 + n, (array[1] << 1) / 16 + n2,
					(array[0] + array[2] << 1) / 32 + n, (array[3] << 1) / 16 + n2);
		} else if (array[3] - array[1] == 6) {
			GameCanvas.scr.drawLine((array[0] << 1) / 16 + n, (array[1] + array[3] << 1) / 32 + n2,
					(array[2] << 1) / 16 + n, (array[1] + array[3] << 1) / 32 + n2);
		}
	}

	public static void setCurrentActor(final Actor currentActor) {
		GameCanvas.currentActor = currentActor;
		if (GameCanvas.currentActor.timeLimit > 0) {
			// A time limit in seconds becomes milliseconds, 30 giving 30000; zero or less clears
			// it.
			GameCanvas.hintIndex = GameCanvas.currentActor.timeLimit * 1000;
		} else {
			GameCanvas.hintIndex = 0;
		}
		// Each goal flag starts true when that goal is -1.
		if (GameCanvas.currentActor.primaryGoal != -1) {
			GameCanvas.flagX = false;
		} else {
			GameCanvas.flagX = true;
		}
		if (GameCanvas.currentActor.secondaryGoal != -1) {
			GameCanvas.flagY = false;
		} else {
			GameCanvas.flagY = true;
		}
		if (GameCanvas.currentActor.bonusGoal != -1) {
			GameCanvas.flagZ = false;
		} else {
			GameCanvas.flagZ = true;
		}
		GameCanvas.actionTimer = 0;
	}

	public static void setMessage(final int n, final boolean b) {
		GameCanvas.message = GameCanvas.hlam[n];
		GameCanvas.message.length();
	}

	static void initTextScroll(final int textScroll2) {
		GameCanvas.focusScroll = 0;
		GameCanvas.focusSubState = 0;
		GameCanvas.textScroll2 = textScroll2;
	}

	// Slides the text box in, holds it, then slides it out again.
	private static void animateTextBox() {
		// A negative focusScroll means the box is hidden until initTextScroll resets it to 0.
		if (GameCanvas.focusScroll >= 0) {
			if (GameCanvas.focusSubState == 0) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.scr, 68, 140, GameCanvas.focusScroll - 56, 0, 0, 0);
				drawText(GameCanvas.scr, GameCanvas.hlam[422] + GameCanvas.hlam[435 + GameCanvas.textScroll2], 149,
						GameCanvas.focusScroll - 56, 20, 120);
				// Slides in over 28 frames (0 to 56 by 2), holds for 28, then slides out over 28.
				GameCanvas.focusScroll += 2;
				if (GameCanvas.focusScroll >= 56) {
					++GameCanvas.focusSubState;
					GameCanvas.focusScroll = 0;
				}
			} else if (GameCanvas.focusSubState == 1) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.scr, 68, 140, 0, 0, 0, 0);
				drawText(GameCanvas.scr, GameCanvas.hlam[422] + GameCanvas.hlam[435 + GameCanvas.textScroll2], 149, 0, 20, 120);
				++GameCanvas.focusScroll;
				if (GameCanvas.focusScroll >= 28) {
					++GameCanvas.focusSubState;
					// Starts the slide-out at 56 so the box begins fully in place.
					GameCanvas.focusScroll = 56;
				}
			} else if (GameCanvas.focusSubState == 2) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.scr, 68, 140, GameCanvas.focusScroll - 56, 0, 0, 0);
				drawText(GameCanvas.scr, GameCanvas.hlam[422] + GameCanvas.hlam[435 + GameCanvas.textScroll2], 149,
						GameCanvas.focusScroll - 56, 20, 120);
				GameCanvas.focusScroll -= 2;
				if (GameCanvas.focusScroll <= 0) {
					GameCanvas.focusSubState = 0;
					// -1 stops the animation after the slide-out.
					GameCanvas.focusScroll = -1;
				}
			}
		}
	}

	public static boolean isLevel2Ready() {
		if (GameCanvas.energyValue > 0 && GameCanvas.coinBank >= 2000) {
			return true;
		}
		return false;
	}

	public static boolean isLevel3Ready() {
		if (GameCanvas.colCount > 0 && GameCanvas.coinBank >= 3300) {
			return true;
		}
		return false;
	}

	public static boolean isLevel1Ready() {
		if (!GameCanvas.player.inState(42) && GameCanvas.coinBank >= 1500) {
			return true;
		}
		return false;
	}

	public static boolean canAfford(final int min) {
		if (GameCanvas.coinBank + Actor.pendingCoins >= 3500) {
			return true;
		}
		return false;
	}

	public static void resetCounters() {
		GameCanvas.effectLayer.resetAnimation(9);
		GameCanvas.effectLayer.resetAnimation(10);
		GameCanvas.effectLayer.resetAnimation(11);
		GameCanvas.animTimer = 0;
	}

	private static byte[] loadMapData(final int n) {
		final byte[] readChunk = readChunk(n);
		// The chunk after the tile data holds the width and then the height, read in that order.
		selectChunk(n + 1);
		GameCanvas.mapWidth = readCount();
		GameCanvas.mapHeight = readCount();
		return readChunk;
	}

	/**
	 * Coordinates off the map give 0; tiles are stored row by row, so width 40 puts (3, 2) at
	 * index 83. Bytes are signed, so stored values above 127 come back negative.
	 */
	public static int getTile(final int n, final int n2) {
		if (n >= 0) {
			if (n < GameCanvas.mapWidth) {
				if (n2 < GameCanvas.mapHeight) {
					if (n2 < 0) {
						return 0;
					}
					return GameCanvas.musicDataC[n + n2 * GameCanvas.mapWidth];
				}
			}
		}
		return 0;
	}

	public static Sprite loadSprite(final int n) {
		// -1 means no sprite.
		if (n == -1) {
			return null;
		}
		final Sprite sprite = new Sprite();
		sprite.load(readChunk(n), 0);
		return sprite;
	}

	public static Sprite getSprite(final int n) {
		return GameCanvas.sprites[n];
	}

	public static boolean setupDialog(final int dialogType, final int n, int n2) {
		// -1 returns false and leaves the current dialog untouched.
		if (n == -1) {
			return false;
		}
		GameCanvas.dialogType = dialogType;
		// These types show one line with no icon, and speakerLineCount is not changed.
		if (dialogType == 0 || dialogType == 4 || dialogType == 5 || dialogType == 7 || dialogType == 10) {
			GameCanvas.speakerLines[0] = GameCanvas.hlam[n];
			GameCanvas.speakerIcons[0] = -1;
		} else {
			if (n2 < n) {
				n2 = n;
			}
			// The range n..n2 is inclusive, so 181..182 gives two lines; an n2 below n is raised
			// to n, giving one line.
			GameCanvas.speakerLineCount = n2 - n + 1;
			for (int i = 0; i < GameCanvas.speakerLineCount; ++i) {
				GameCanvas.dialogLine = GameCanvas.hlam[n + i];
				final char char1;
				// A leading digit or lowercase letter selects the speaker icon.
				if ((char1 = GameCanvas.dialogLine.charAt(0)) >= '0' && char1 <= '9') {
					// Digits give icons 0 to 9 and 'a' to 'z' give 10 to 35, but drawDialogIcon
					// draws only icons 0 to 12.
					GameCanvas.speakerIcons[i] = char1 - '0';
					GameCanvas.speakerLines[i] = GameCanvas.dialogLine.substring(1);
				} else if (char1 >= 'a' && char1 <= 'z') {
					GameCanvas.speakerIcons[i] = char1 - 'a' + 10;
					GameCanvas.speakerLines[i] = GameCanvas.dialogLine.substring(1);
				} else {
					// String 423 gets its first "x" replaced by the number of set secFlags out of
					// 18, then the next by the rest; with 5 set, that gives 5 and then 13.
					if (n + i == 423) {
						int n3 = 0;
						for (int j = 0; j < 18; ++j) {
							if (GameCanvas.secFlags[j]) {
								++n3;
							}
						}
						GameCanvas.dialogLine = Str_Replace(GameCanvas.dialogLine, "x", n3 + "");
						GameCanvas.dialogLine = Str_Replace(GameCanvas.dialogLine, "x", 18 - n3 + "");
					}
					GameCanvas.speakerIcons[i] = -1;
					GameCanvas.speakerLines[i] = GameCanvas.dialogLine;
				}
			}
		}
		GameCanvas.speakerLine = 0;
		GameCanvas.dialogAnimTimer = 5;
		GameCanvas.player.setAction(0);
		return true;
	}

	private static boolean drawDialogIcon(final int n) {
		// When this animation call returns false, nothing else is drawn and callers skip the rest
		// of the frame.
		if (!GameCanvas.sprites[23].drawAnimation(GameCanvas.scr, 5, 0, 170, 0, 0, 0, false)) {
			return false;
		}
		if (GameCanvas.speakerIcons[GameCanvas.speakerLine] >= 0 && GameCanvas.speakerIcons[GameCanvas.speakerLine] < 13
				&& GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
			GameCanvas.sprites[39].drawAnimation(GameCanvas.scr, GameCanvas.speakerIcons[GameCanvas.speakerLine], 160, 170, 0, 0, 0, true);
		}
		return true;
	}

	private static void drawScreen() {
		GameCanvas.scr.setClip(0, 0, 320, 240);
		// Types 6 and 7 draw on black; others draw over the minimap frame.
		if (GameCanvas.dialogType == 7) {
			GameCanvas.scr.setColor(0);
			GameCanvas.scr.fillRect(0, 0, 320, 240);
		} else if (GameCanvas.dialogType == 6) {
			GameCanvas.scr.setColor(0);
			GameCanvas.scr.fillRect(0, 0, 320, 240);
		} else {
			drawMinimapFrame();
		}
		switch (GameCanvas.dialogType) {
			case 0:
			case 4:
			case 5:
			case 7: {
				final int n = (GameCanvas.dialogType != 4 && GameCanvas.dialogType != 5) ? 240 : 60;
				if (GameCanvas.dialogType == 4 || GameCanvas.dialogType == 5) {
					drawDialogIcon(0);
				} else {
					drawDialogIcon(0);
				}
				if (GameCanvas.dialogType == 4 || GameCanvas.dialogType == 5) {
					drawText(GameCanvas.scr, GameCanvas.speakerLines[0], 160, n + 120, 3, 180);
				} else {
					drawText(GameCanvas.scr, GameCanvas.speakerLines[0], 160, n + 30, 3, 180);
				}
				if (isButtonJustPressed(327712)) {
					// Type 5 leads to state 15 on confirm; the others lead to state 8.
					if (GameCanvas.dialogType == 5) {
						changeState(15);
						return;
					}
					changeState(8);
					return;
				} else {
					return;
				}
			}
			case 1:
			case 2:
			case 3:
			case 6: {
				if (!drawDialogIcon(0)) {
					return;
				}
				if (GameCanvas.dialogAnimTimer < 70) {
					// The timer goes 5, 45, 70, so text first draws on the third frame after a
					// line starts.
					if ((GameCanvas.dialogAnimTimer += 40) > 70) {
						GameCanvas.dialogAnimTimer = 70;
					}
					return;
				}
				applyDialogStyle(GameCanvas.scr, GameCanvas.labelFont, GameCanvas.savedColor);
				final int returnC = drawTextLines(GameCanvas.scr, GameCanvas.speakerLines[GameCanvas.speakerLine], 60, 185, 20,
						230, 2);
				drawLayers(48, -1);
				if (isButtonJustPressed(327712)) {
					// The color left after drawing is saved so applyDialogStyle can restore it on
					// the next frame.
					GameCanvas.savedColor = GameCanvas.scr.getColor();
					// A result of -1 moves to the next line on confirm; any other value goes to
					// resultValue and the same line stays up.
					if (returnC == -1) {
						GameCanvas.resultValue = 0;
						if (GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
							++GameCanvas.speakerLine;
							GameCanvas.sprites[23].resetAnimation(5);
							GameCanvas.dialogAnimTimer = 5;
						}
					} else {
						GameCanvas.resultValue = returnC;
					}
				}
				// Once every line is shown, the first pending follow-up wins in this order:
				// stealInput, dashBoost, dashPower, focusActive. Only dashPower is cleared here.
				if (GameCanvas.speakerLine != GameCanvas.speakerLineCount) {
					return;
				}
				if (GameCanvas.dialogType != 1) {
					if (GameCanvas.dialogType == 3) {
						changeState(15);
					} else if (GameCanvas.stealInput >= 0) {
						setupDialog(11, 181, 182);
					} else if (GameCanvas.dashBoost >= 0) {
						startScript(GameCanvas.dashBoost);
						changeState(8);
					} else if (GameCanvas.dashPower >= 0) {
						changeState(GameCanvas.dashPower);
						GameCanvas.dashPower = -1;
					} else if (GameCanvas.focusActive) {
						GameCanvas.focusActive = false;
						if (allFlagsSet()) {
							// Each menu uses every third flag, starting at index 3; menu 2 reads
							// flag 9.
							if (GameCanvas.achievedFlags[3 + GameCanvas.activeMenuId * 3]) {
								if (setupDialog(2, 273, 273)) {
									changeState(21);
								}
							} else if (setupDialog(11, 425, 425)) {
								changeState(21);
							}
						} else if (setupDialog(2, 426, 426)) {
							changeState(21);
						}
					} else {
						changeState(8);
					}
				} else {
					changeState(8);
				}
				// Clears input so the confirm press that ended the dialog does not reach the next
				// state.
				clearInputState();
				return;
			}
			case 11: {
				if (!drawDialogIcon(0)) {
					return;
				}
				if (GameCanvas.dialogAnimTimer < 70) {
					if ((GameCanvas.dialogAnimTimer += 40) > 70) {
						GameCanvas.dialogAnimTimer = 70;
					}
					return;
				}
				if (GameCanvas.speakerLine != GameCanvas.speakerLineCount) {
					applyDialogStyle(GameCanvas.scr, GameCanvas.labelFont, GameCanvas.savedColor);
					final int returnC2 = drawTextLines(GameCanvas.scr, GameCanvas.speakerLines[GameCanvas.speakerLine], 60, 185, 20,
							230, 2);
					drawLayers(48, -1);
					if (isButtonJustPressed(327712)) {
						GameCanvas.savedColor = GameCanvas.scr.getColor();
						if (returnC2 == -1) {
							GameCanvas.resultValue = 0;
							if (GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
								++GameCanvas.speakerLine;
								GameCanvas.sprites[23].resetAnimation(5);
								GameCanvas.dialogAnimTimer = 5;
							}
						} else {
							GameCanvas.resultValue = returnC2;
						}
					}
					return;
				}
				// Yes/no choice once all lines are shown.
				drawOutlinedText(GameCanvas.scr, GameCanvas.hlam[421], 90, 185, 16777215, 0, 17);
				for (int k = 0; k < 2; ++k) {
					if (GameCanvas.dialogChoice == k) {
						drawOutlinedText(GameCanvas.scr, GameCanvas.hlam[k + 183], 90 + k * 55, 205, 16711680, 0, 17);
					} else {
						drawOutlinedText(GameCanvas.scr, GameCanvas.hlam[k + 183], 90 + k * 55, 205, 16777215, 0, 17);
					}
				}
				drawLayers(48, -1);
				if (isButtonJustPressed(12368)) {
					// Toggles the choice between 0 and 1.
					GameCanvas.dialogChoice = (GameCanvas.dialogChoice + 1) % 2;
					return;
				}
				if (isButtonJustPressed(327712)) {
					// stealInput is set to -1 on both answers; left at 0 or more, ending a dialog
					// would open this yes/no dialog again.
					if (GameCanvas.dialogChoice == 0) {
						changeState(17);
						startLevel(-1, GameCanvas.stealInput);
						GameCanvas.stealInput = -1;
					} else {
						changeState(8);
						GameCanvas.stealInput = -1;
					}
					return;
				}
				return;
			}
			default:
				break;
		}
	}

	private static void fillRect(final Graphics graphics, final int color, final int n, final int n2, final int n3,
			final int n4) {
		graphics.setColor(color);
		graphics.fillRect(n, n2, n3, n4);
	}

	/**
	 * n is the ARGB color for DirectGraphics, so its top byte is alpha. The clip stays set to this
	 * rectangle afterwards.
	 */
	private static void fillClippedRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4,
			final int n5) {
		graphics.setClip(n2, n3, n4, n5);
		final int[] vertexCoordinates = new int[4];
		final int[] vertexCoordinates2 = new int[4];
		vertexCoordinates[0] = n2;
		vertexCoordinates2[0] = n3;
		vertexCoordinates[1] = n2 + n4;
		vertexCoordinates2[1] = n3;
		vertexCoordinates[2] = n2 + n4;
		vertexCoordinates2[2] = n3 + n5;
		vertexCoordinates[3] = n2;
		vertexCoordinates2[3] = n3 + n5;
		directGraphics.fillPolygon(vertexCoordinates, 0, vertexCoordinates2, 0, 4, n);
	}

	public static void setPendingFlag(final int n) {
		GameCanvas.allCleared = true;
		GameCanvas.clearAcknowledged = false;
	}

	// Keeps the draw list ordered by depth, then by y.
	private static void insertSorted(final Actor actor) {
		int n;
		// Stops at the first entry that is deeper, or at equal depth has a y at or below the
		// actor's. A new actor goes in front of entries with the same depth and y.
		for (n = 0; n < GameCanvas.effectCount && (GameCanvas.sortedActors[n].depth < actor.depth
				|| (GameCanvas.sortedActors[n].depth == actor.depth && GameCanvas.sortedActors[n].posY < actor.posY)); ++n) {
		}
		// Shifts the tail up by one; sortedActors must have room for effectCount + 1 entries.
		for (int effectCount = GameCanvas.effectCount; effectCount > n; --effectCount) {
			GameCanvas.sortedActors[effectCount] = GameCanvas.sortedActors[effectCount - 1];
		}
		GameCanvas.sortedActors[n] = actor;
		++GameCanvas.effectCount;
	}

	private static void updateAll() {
		GameCanvas.player.update();
		if (GameCanvas.player.attached != null) {
			GameCanvas.player.attached.update();
		}
		Actor.interactionFlag = false;
		final int count = GameCanvas.actorCount;
		// count is read once, so actors added during the loop wait for the next call.
		for (int i = 0; i < count; ++i) {
			// Flag 0x100 always skips an actor. Otherwise it updates when activeLevel is below 2
			// and 0x20 is clear, or when 0x10 is set whatever the rest says.
			if (GameCanvas.actors[i] != null && (GameCanvas.actors[i].flags & 0x100) == 0
					&& (GameCanvas.actors[i].activeLevel < 2 && (GameCanvas.actors[i].flags & 0x20) == 0
							|| (GameCanvas.actors[i].flags & 0x10) != 0)) {
				GameCanvas.actors[i].update();
				// Re-read from the array because update() may have cleared this slot.
				if (GameCanvas.actors[i] != null && GameCanvas.actors[i].attached != null) {
					GameCanvas.actors[i].attached.update();
				}
			}
		}
	}

	/**
	 * Sets facing to 2, 3, 0 or 1 when the actor lies in the wedge to the right, left, above or
	 * below the player. Strict comparisons leave facing unchanged on a diagonal or at the same
	 * point.
	 */
	private static void setDirectionFrom(final Actor actor) {
		if (actor.posX > GameCanvas.player.posX) {
			if (actor.posY - GameCanvas.player.posY < actor.posX - GameCanvas.player.posX) {
				if (actor.posY - GameCanvas.player.posY > GameCanvas.player.posX - actor.posX) {
					GameCanvas.player.facing = 2;
				}
			}
		}
		if (actor.posX < GameCanvas.player.posX) {
			if (actor.posY - GameCanvas.player.posY < GameCanvas.player.posX - actor.posX) {
				if (actor.posY - GameCanvas.player.posY > actor.posX - GameCanvas.player.posX) {
					GameCanvas.player.facing = 3;
				}
			}
		}
		if (actor.posY < GameCanvas.player.posY) {
			if (actor.posX - GameCanvas.player.posX < GameCanvas.player.posY - actor.posY) {
				if (actor.posX - GameCanvas.player.posX > actor.posY - GameCanvas.player.posY) {
					GameCanvas.player.facing = 0;
				}
			}
		}
		if (actor.posY > GameCanvas.player.posY) {
			if (actor.posX - GameCanvas.player.posX < actor.posY - GameCanvas.player.posY) {
				if (actor.posX - GameCanvas.player.posX > GameCanvas.player.posY - actor.posY) {
					GameCanvas.player.facing = 1;
				}
			}
		}
	}

	// With an actor, keeps the current target while it stays in range; without one, picks the nearest enemy.
	public static void findNearest(final Actor actor) {
		int dst = 0;
		if (actor != null) {
			final int dx = GameCanvas.player.posX - actor.posX;
			final int dy = GameCanvas.player.posY - actor.posY;
			// 14400 is 120 squared, so the range is 120 units. The target must also be visible and
			// on the player's layer.
			if (dx * dx + dy * dy < 14400 && !actor.hidden && actor.layer == GameCanvas.player.layer) {
				setDirectionFrom(GameCanvas.targetActor);
				GameCanvas.spriteCount = GameCanvas.targetActor.posX;
				GameCanvas.spriteIndex = GameCanvas.targetActor.posY;
				// The aim point sits 32 units short of the target, on the player's side.
				if (GameCanvas.player.facing == 3) {
					GameCanvas.spriteCount += 32;
				} else if (GameCanvas.player.facing == 2) {
					GameCanvas.spriteCount -= 32;
				} else if (GameCanvas.player.facing == 0) {
					GameCanvas.spriteIndex += 32;
				} else if (GameCanvas.player.facing == 1) {
					GameCanvas.spriteIndex -= 32;
				}
				// The offset times 256, divided by 3; an offset of 96 gives 8192.
				GameCanvas.spriteLayer = (GameCanvas.spriteCount - GameCanvas.player.posX << 8) / 3;
				GameCanvas.spriteDepth = (GameCanvas.spriteIndex - GameCanvas.player.posY << 8) / 3;
				return;
			}
			// A target out of range or on another layer is dropped and lastPressed cleared.
			GameCanvas.lastPressed = false;
			GameCanvas.targetActor = null;
			return;
		}
		for (int n3 = 0; n3 < GameCanvas.actorCount; ++n3) {
			if (GameCanvas.actors[n3] != null && (GameCanvas.actors[n3].flags & 0x100) == 0
					&& isEnemyType(GameCanvas.actors[n3].type)
					&& (GameCanvas.actors[n3].activeLevel < 2 && (GameCanvas.actors[n3].flags & 0x20) == 0
							|| (GameCanvas.actors[n3].flags & 0x10) != 0)) {
				final int dx = GameCanvas.player.posX - GameCanvas.actors[n3].posX;
				final int dy = GameCanvas.player.posY - GameCanvas.actors[n3].posY;
				final int n4 = dx * dx + dy * dy;
				// A dst of 0 marks that no enemy has been picked yet.
				if ((n4 < dst || dst == 0) && n4 < 14400 && !GameCanvas.actors[n3].hidden
						&& GameCanvas.actors[n3].layer == GameCanvas.player.layer) {
					GameCanvas.targetActor = GameCanvas.actors[n3];
					// Unlike the kept target, a newly picked one is aimed at directly, with no
					// 32-unit offset.
					GameCanvas.spriteCount = GameCanvas.targetActor.posX;
					GameCanvas.spriteIndex = GameCanvas.targetActor.posY;
					GameCanvas.spriteLayer = (GameCanvas.spriteCount - GameCanvas.player.posX << 8) / 3;
					GameCanvas.spriteDepth = (GameCanvas.spriteIndex - GameCanvas.player.posY << 8) / 3;
					dst = n4;
					GameCanvas.lastPressed = true;
					setDirectionFrom(GameCanvas.targetActor);
				}
			}
		}
	}

	public static void faceTarget(final Actor actor) {
		// The axis with the larger distance decides; a tie picks up or down, and equal coordinates
		// give 2 or 1.
		if (Math.abs(actor.posY - GameCanvas.player.posY) < Math.abs(actor.posX - GameCanvas.player.posX)) {
			if (GameCanvas.player.posX <= actor.posX) {
				GameCanvas.player.facing = 2;
			} else {
				GameCanvas.player.facing = 3;
			}
		} else if (GameCanvas.player.posY <= actor.posY) {
			GameCanvas.player.facing = 1;
		} else {
			GameCanvas.player.facing = 0;
		}
	}

	static void updateCamera(final boolean b) {
		if (b) {
			// X motion wins when both axes move; with no motion the target stays as it was.
			if (GameCanvas.player.velX != 0) {
				// Leads the camera opposite the motion by twice the whole part of velocity; velX
				// 768 places the target 6 units behind. The shift rounds negative speeds down, so
				// -1 gives -2.
				Actor.cameraTargetX = GameCanvas.player.posX - (GameCanvas.player.velX >> 8 << 1);
				Actor.cameraTargetY = GameCanvas.player.posY;
				return;
			}
			if (GameCanvas.player.velY != 0) {
				Actor.cameraTargetX = GameCanvas.player.posX;
				Actor.cameraTargetY = GameCanvas.player.posY - (GameCanvas.player.velY >> 8 << 1);
				return;
			}
		} else {
			// A type 10 zone in state 0 takes precedence over cameraZone and centers the camera on
			// it.
			if (Actor.activeZone != null && Actor.activeZone.type == 10 && Actor.activeZone.state == 0) {
				Actor.cameraTargetX = (Actor.activeZone.bounds[0] + Actor.activeZone.bounds[2]) / 2;
				Actor.cameraTargetY = (Actor.activeZone.bounds[1] + Actor.activeZone.bounds[3]) / 2;
				return;
			}
			if (Actor.cameraZone != null) {
				if (Actor.cameraZone.side == 4) {
					Actor.cameraTargetX = (Actor.cameraZone.bounds[0] + Actor.cameraZone.bounds[2]) / 2;
					Actor.cameraTargetY = (Actor.cameraZone.bounds[1] + Actor.cameraZone.bounds[3]) / 2;
					return;
				}
				// Sides 0 and 1 follow x, held 12 units inside the zone, and pin y to the top or
				// bottom edge; sides 2 and 3 follow y the same way and pin x to the right or left
				// edge.
				if (Actor.cameraZone.side == 0 || Actor.cameraZone.side == 1) {
					if (GameCanvas.player.posX < Actor.cameraZone.bounds[0] + 12) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[0] + 12;
					} else if (GameCanvas.player.posX > Actor.cameraZone.bounds[2] - 12) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[2] - 12;
					} else {
						Actor.cameraTargetX = GameCanvas.player.posX;
					}
					if (Actor.cameraZone.side == 0) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[1];
						return;
					}
					Actor.cameraTargetY = Actor.cameraZone.bounds[3];
					return;
				} else {
					if (GameCanvas.player.posY < Actor.cameraZone.bounds[1] + 12) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[1] + 12;
					} else if (GameCanvas.player.posY > Actor.cameraZone.bounds[3] - 12) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[3] - 12;
					} else {
						Actor.cameraTargetY = GameCanvas.player.posY;
					}
					if (Actor.cameraZone.side == 2) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[2];
						return;
					}
					Actor.cameraTargetX = Actor.cameraZone.bounds[0];
				}
			}
		}
	}

	/**
	 * Enemy types are 37 to 46 inclusive.
	 */
	public static boolean isEnemyType(final int n) {
		if (n != 37 && n != 38 && n != 39) {
			if (n != 40 && n != 41 && n != 42) {
				if (n != 43 && n != 44 && n != 45) {
					if (n != 46) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Neutral means neither an enemy nor type 0, 145 or 158.
	 */
	public static boolean isNeutralType(final int n) {
		if (isEnemyType(n)) {
			return false;
		}
		if (n == 0 || n == 145) {
			return false;
		}
		if (n == 158) {
			return false;
		}
		return true;
	}

	static boolean canTalk() {
		// Returns true when any of these holds, false only when none does.
		if (!Actor.isBusy() && !isStunned() && !GameCanvas.player.inState(33) && !GameCanvas.player.inState(39)
				&& Actor.interactTarget == null) {
			return false;
		}
		return true;
	}

	static boolean canFight() {
		if (!GameCanvas.player.inState(33) && !GameCanvas.player.inState(36) && !GameCanvas.player.inState(39)
				&& !GameCanvas.player.inState(42) && !isStunned() && !GameCanvas.player.inState(24)
				&& !GameCanvas.player.inState(27)) {
			return false;
		}
		return true;
	}

	static boolean isStunned() {
		if (GameCanvas.player.inState(30)) {
			return true;
		}
		return false;
	}

	static boolean isSpecialType(final int n) {
		// True for 30 to 32 and 42 to 44.
		if (n < 42 || n > 44) {
			if (n < 30 || n > 32) {
				return false;
			}
		}
		return true;
	}

	static boolean hasStatusEffect() {
		if (!GameCanvas.player.inState(42)) {
			if (!GameCanvas.player.inState(30)) {
				return false;
			}
		}
		return true;
	}

	static boolean isSlot(final int n) {
		// True for 7 to 9 only.
		if (n < 7 || n > 9) {
			return false;
		}
		return true;
	}

}
