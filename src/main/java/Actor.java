import javax.microedition.lcdui.Graphics;

/**
 * One game entity: the player, level objects read from the level file, script-spawned actors,
 * effects and weather particles. Positions are level pixels at the actor's feet, where its sprite
 * has its origin; bounds are {left, top, right, bottom} and keep their size with the bottom
 * centred on posX/posY. The current action is kept in state, and three consecutive states are the
 * directional variants of one action: up, down, and sideways (mirrored when facing left).
 */
final class Actor
{
	// Actions, as the first of their three states.
	private static final int IDLE = 0;
	private static final int WALK = 3;
	private static final int CHARGE = 24;
	private static final int ATTACK = 27;
	private static final int STUN = 30;
	private static final int SKILL_ONE = 33;
	private static final int SKILL_TWO = 36;

	// Pixels a frame.
	private static final int PLAYER_SPEED = 4;
	private static final int ENEMY_SPEED = 2;
	// Frames of an attack (the first three lunge), of a stun, and of an enemy's blow, which lands
	// when ENEMY_BLOW frames are left.
	private static final int ATTACK_TIME = 6;
	private static final int STUN_TIME = 8;
	private static final int ENEMY_ATTACK_TIME = 24;
	private static final int ENEMY_BLOW = 16;
	// How far a blow reaches past the bounds, and how near the player must come before an enemy
	// goes for it.
	private static final int REACH = 20;
	private static final int ENEMY_SIGHT = 96;
	private static final int ENEMY_HIT_POINTS = 3;
	private static final int ENEMY_DAMAGE = 20;
	private static final int KILL_MONEY = 10;
	// The special blow of a full charge while the power gauge is full: its state, its
	// damage, and the power each kill adds.
	private static final int SPECIAL = 42;
	private static final int SPECIAL_DAMAGE = 8;
	private static final int KILL_POWER = 500;
	// The victory action of a mission met, and its frames before the results.
	private static final int VICTORY = 73;
	private static final int VICTORY_TIME = 15;
	// Energy (of 10000) one use of quick key 1 or 3 costs, and the damage that use does.
	private static final int QUICK_ENERGY = 2000;
	private static final int QUICK_DAMAGE = 4;
	// Key flags: FIRE or 5, and the quick keys 1 and 3.
	private static final int KEY_FIRE = 65568;
	private static final int KEY_ONE = 2;
	private static final int KEY_THREE = 8;

	// Maps actor types to their sprite sheets in "/2" (0..55); -1 means the type has no sheet.
	// Type 0 is the player; 37 to 46 are the enemies, on sheets no screen uses for itself; 47
	// and 50 are the players of the two intro scenes, on the sheets the loader prepares for them
	// (50 on level 11, 53 on level 12). The other types drawn take sheets no screen uses: 4
	// doors, 12 sealed ways, 33 people, 53 the keepers of the collectibles; linked objects (19)
	// take sheet 31, whose animations 22 and 23 draw the gauges. Areas (2) and camera zones (10)
	// are not drawn.
	static int[] sheetIds = {
		0, -1, -1, -1, 6, -1, -1, -1, -1, -1,
		-1, -1, 13, -1, -1, -1, -1, -1, -1, 31,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, 33, -1, -1, -1, 40, 41, 42,
		43, 44, 45, 46, 47, 51, 52, 50, -1, -1,
		53, -1, -1, 36, -1, -1, -1, -1, -1, -1
	};

	// Graphics that draw() paints on; GameCanvas switches it together with screenGraphics.
	static Graphics drawGraphics;

	// Camera hints read by GameCanvas.updateCameraTarget(boolean).
	static Actor cameraZone;
	static Actor activeZone;
	static int cameraTargetX;
	static int cameraTargetY;

	// Slots 2 and 3 are copied to 0 and 1 when a level is left or retried.
	static int[] checkpointX = new int[4];
	static int[] checkpointY = new int[4];
	static int[] checkpointFacing = new int[4];
	static int[] checkpointRoom = new int[4];
	static int[] checkpointFlags = new int[4];

	// Bars drawn in the world and on the minimap while [0] != [2], guarded by statusOwner.
	static Object statusOwner;
	static short[] firstGauge = new short[4];
	static short[] secondGauge = new short[4];
	static short[] thirdGauge = new short[4];
	static short[] fourthGauge = new short[4];
	static short[] fifthGauge = new short[4];

	// Player charge, 0 to 40, shown while the player is in states 24 to 26.
	static int chargeCounter;
	// Decremented by GameCanvas once per drawn frame.
	static int countdown;
	// Coins not yet added to powerGauge.
	static int pendingCoins;

	static Actor waveArea;
	static boolean waveEnabled;

	// Links carried so far through the linked objects, and whether the chain reached its end.
	private static int linkCount;
	private static boolean linkComplete;

	// Result of spawn(); the caller takes it and clears it.
	static Actor pooledActor;

	// Actor the player last talked to, for whom the rhythm game is played.
	static Actor target;

	// Shared references, cleared by GameCanvas when a level starts or ends. focusTarget is the
	// point the camera follows in play, made again by the player when cleared.
	static Actor boss;
	static Actor carriedItem;
	static Actor lastHit;
	static Actor leader;
	static Actor partner;
	static Actor focusTarget;
	static Actor attackTarget;
	static Actor followTarget;
	static Actor pickup;

	// Cleared when a level is left or retried.
	static Actor cachedTarget;
	static Actor cachedSource;
	static Actor cachedLink;
	static Actor cachedTrigger;
	static Actor cachedItem;

	// Cleared when the camera snaps to the player.
	static Actor dialogTarget;

	// interactTarget is the actor whose dialog is open, which blocks talking until play resumes;
	// interactionFlag is cleared after the player's update.
	static Object interactTarget;
	static boolean interactionFlag;

	// Level statistics, set to 0 when a level starts.
	static int spawnTimer;
	static int killTotal;
	static int shotsFired;
	static int shotsHit;
	static int itemsUsed;
	static int itemsFound;

	int actorType;
	int subType;
	int variant;
	int mode;
	int id;
	int key;
	// Save record number; -98 marks an actor made at run time.
	int slot;

	int posX;
	int posY;
	int startX;
	int startY;
	// 8.8 fixed point for the player, whole pixels for particles.
	int velocityX;
	int velocityY;
	// 0 up, 1 down, 2 right, 3 left.
	int facing;
	// Side an entrance puts the player on: 1 left, 2 right, 3 down, 4 up; 0 none.
	int exitSide;
	// Camera zone edge the view is pinned to: 0 top, 1 bottom, 2 right, 3 left; 4 centres on it.
	int side;

	int state;
	int stateId;
	int flags;
	int activeLevel;
	int layer;
	int depth;
	int buffType;
	boolean displaced;
	boolean hidden;

	short[] bounds;
	short[] viewRect;
	short[] targetRect;

	// Camera hints for the focused actor.
	int moveType;
	int targetA;
	int targetB;
	int lockX;
	int lockY;
	boolean triggered;

	int flagIndex;
	int tileGroup;
	// A door's level and the id of the entrance it leads to.
	int toLevel;
	int toEntrance;
	// A link area holds the player.
	boolean occupied;

	// Mission values read by setCurrentActor; -1 means no goal.
	int missionType;
	int targetCount;
	int timeLimit;
	int primaryGoal;
	int secondaryGoal;
	int bonusGoal;

	// The dialog FIRE opens (type, first and last line; type -1: none) and the follow-ups its end
	// reads, copied to GameCanvas when it opens: the rhythm game's question, a script to start (for
	// an area, the script it starts when the player enters), a screen to open, the collection
	// check.
	int talkType;
	int firstLine;
	int lastLine;
	int rhythmOffer;
	int scriptId;
	int followScreen;
	boolean focusActive;

	Sprite sprite;
	// Companion or effect updated and drawn together with this actor.
	Actor attached;

	// Frames left of a timed action (attack, stun); an enemy's hits left; the damage of the
	// player's attack under way.
	int timer;
	int hitPoints;
	int power;

	/**
	 * A blank actor with no sheet, used for particles, effects and activeObject.
	 */
	Actor()
	{
		bounds = new short[4];
		viewRect = bounds;
		id = -1;
		slot = -98;
		targetA = -1;
		targetB = -1;
		primaryGoal = -1;
		secondaryGoal = -1;
		bonusGoal = -1;
	}

	/**
	 * An actor from a level record of 24 values, laid out at the top of tools/make_resources.py:
	 * type, x, y, subtype, id, facing, the size of its bounds, its state, its dialog and the
	 * dialog's follow-ups, and the values of its kind. The array is reused by the caller, so the
	 * values are copied.
	 */
	Actor(short[] fields)
	{
		this();
		actorType = fields[0];
		startX = fields[1];
		startY = fields[2];
		subType = fields[3];
		id = fields[4];
		facing = fields[5];
		// A body 16 pixels across and 24 high, the size of the sprites' boxes, unless the record
		// gives a size.
		bounds[2] = fields[6] > 0 ? fields[6] : 16;
		bounds[3] = fields[7] > 0 ? fields[7] : 24;
		setPosition(fields[1], fields[2]);
		state = fields[8];
		talkType = fields[9];
		firstLine = fields[10];
		lastLine = fields[11];
		rhythmOffer = fields[12];
		scriptId = fields[13];
		followScreen = fields[14];
		focusActive = fields[15] != 0;
		flagIndex = tileGroup = fields[16];
		exitSide = side = fields[17];
		missionType = toLevel = fields[18];
		targetCount = toEntrance = fields[19];
		timeLimit = fields[20];
		primaryGoal = fields[21];
		secondaryGoal = fields[22];
		bonusGoal = fields[23];
		if (actorType >= 0 && actorType < sheetIds.length && sheetIds[actorType] != -1 && GameCanvas.sprites != null)
		{
			sprite = GameCanvas.sprites[sheetIds[actorType]];
		}
		if (GameCanvas.isEnemyType(actorType))
		{
			hitPoints = ENEMY_HIT_POINTS;
		}
		else if (actorType == 0)
		{
			// A new player has no target yet; one who died starts the level with full health.
			GameCanvas.targetActor = null;
			if (GameCanvas.playerHealth <= 0)
			{
				GameCanvas.playerHealth = GameCanvas.playerMaxHealth;
			}
		}
	}

	/**
	 * Inclusive intersection of two {left, top, right, bottom} rectangles.
	 */
	static boolean overlaps(short[] a, short[] b)
	{
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/**
	 * Clears the transient counters. References to actors are left alone; the gauges of linked
	 * objects are worked out again.
	 */
	static void resetCounters()
	{
		chargeCounter = 0;
		countdown = 0;
		interactionFlag = false;
		pooledActor = null;
		statusOwner = null;
		GameCanvas.dirtyFlag = true;
		dropFollowUps();
	}

	// No dialog follow-up is pending: a dialog a script opens ends back in play.
	private static void dropFollowUps()
	{
		GameCanvas.rhythmOffer = -1;
		GameCanvas.scriptId = -1;
		GameCanvas.followScreen = -1;
		GameCanvas.focusActive = false;
	}

	/**
	 * True while an actor blocks talking; none does on the levels there are.
	 */
	static boolean isBusy()
	{
		return false;
	}

	/**
	 * One frame of behaviour: the player follows the keys, enemies go for the player, and every
	 * actor keeps its bounds on its position, which GameCanvas may have set directly.
	 */
	void update()
	{
		if (actorType == 0)
		{
			updatePlayer();
		}
		else if (GameCanvas.isEnemyType(actorType))
		{
			updateEnemy();
		}
		else if (actorType == 2 && scriptId >= 0 && overlaps(bounds, GameCanvas.player.bounds) && !GameCanvas.hasRunningScript())
		{
			// An area starts its script when the player steps in; a script runs only once.
			GameCanvas.startScript(scriptId);
		}
		else if (actorType == 2 && subType == 19)
		{
			updateLinkArea();
		}
		else if (actorType == 4 && subType == 24 && overlaps(bounds, GameCanvas.player.bounds))
		{
			enterDoor();
		}
		setPosition((short) posX, (short) posY);
	}

	/**
	 * The player walks into a door: the wipe starts, and screen 10 loads the door's level, where
	 * the player arrives at the entrance with the door's entrance id (level 14: a bonus map).
	 */
	private void enterDoor()
	{
		GameCanvas.destLevel = toLevel;
		GameCanvas.destEntrance = toEntrance;
		GameCanvas.doorWipeMode = 3;
		GameCanvas.doorWipeStep = 0;
		GameCanvas.doorWipeColor = Constants.wipeColors[GameCanvas.randomRange(0, Constants.wipeColors.length)];
		GameCanvas.doorWipeDirection = GameCanvas.player.facing;
		GameCanvas.changeState(10);
	}

	/**
	 * A link area works out the links of the objects in it after each change, and puts the
	 * objects the player moved back when the player leaves it.
	 */
	private void updateLinkArea()
	{
		GameCanvas.updateEntities(bounds);
		boolean inside = overlaps(bounds, GameCanvas.player.bounds);
		if (occupied && !inside)
		{
			GameCanvas.resetPositions(bounds);
			GameCanvas.dirtyFlag = true;
		}
		occupied = inside;
	}

	private void updatePlayer()
	{
		// Play has resumed: the dialog and its follow-ups are over.
		if (interactTarget != null)
		{
			interactTarget = null;
			dropFollowUps();
		}
		// The one to talk to in reach gets the marker.
		Actor near = partnerInReach();
		if (GameCanvas.talkPartner != near)
		{
			GameCanvas.npcSeen = false;
			GameCanvas.talkPartner = near;
		}
		// While any key is held the HUD panels stay in view; 30 frames after the last they slide
		// out.
		if (GameCanvas.isFlagHeld(0x7ffff))
		{
			GameCanvas.hudIdleFrames = 0;
		}
		// An item used in the inventory gives back the health in field 1 of its record, a point a
		// frame; healGiven counts what has been given, in hundredths, and the HUD shows the rest.
		if (GameCanvas.healingItem >= 0)
		{
			if (GameCanvas.healGiven < Constants.itemData[(GameCanvas.healingItem << 2) + 1] * 100 && GameCanvas.playerHealth < GameCanvas.playerMaxHealth)
			{
				GameCanvas.playerHealth++;
				GameCanvas.healGiven += 100;
			}
			else
			{
				GameCanvas.healingItem = -1;
				GameCanvas.healGiven = 0;
			}
		}
		if (state == VICTORY)
		{
			// A mission met: the victory action plays, then the results show.
			if (++timer >= VICTORY_TIME)
			{
				timer = 0;
				setAction(IDLE + variant());
				GameCanvas.missionGiver = null;
				GameCanvas.changeState(16);
			}
		}
		else if (GameCanvas.isStunned())
		{
			if (--timer <= 0)
			{
				setAction(IDLE + variant());
			}
		}
		else if (inState(CHARGE))
		{
			// The nearest enemy in reach stays the target while it is in reach.
			GameCanvas.findNearest(GameCanvas.targetActor);
			if (GameCanvas.isButtonReleased(KEY_FIRE) && chargeCounter >= 40 && GameCanvas.isPowerGaugeFull(0))
			{
				// Released at full charge with the power gauge full: the special blow, which the
				// player takes no hit in, shown by the close-up of screen 13; it spends the gauge.
				GameCanvas.powerGauge = 0;
				attack(SPECIAL, SPECIAL_DAMAGE);
				GameCanvas.changeState(13);
			}
			else if (GameCanvas.isButtonReleased(KEY_FIRE))
			{
				// Released: one point of damage, and one more for each of 10, 25 and 40 frames
				// of charge.
				attack(ATTACK, 1 + (chargeCounter >= 10 ? 1 : 0) + (chargeCounter >= 25 ? 1 : 0) + (chargeCounter >= 40 ? 1 : 0));
			}
			else
			{
				if (chargeCounter < 40)
				{
					chargeCounter++;
				}
				show(CHARGE + variant());
			}
		}
		else if (GameCanvas.isInCombatAction())
		{
			// In one of the fighting states: here an attack under way.
			strikeStep();
		}
		else
		{
			GameCanvas.findNearest(GameCanvas.targetActor);
			if (GameCanvas.isButtonPressed(KEY_FIRE) && near != null)
			{
				if (!GameCanvas.isTalkBlocked())
				{
					near.talk();
				}
			}
			else if (GameCanvas.isButtonPressed(KEY_FIRE))
			{
				chargeCounter = 0;
				velocityX = 0;
				velocityY = 0;
				setAction(CHARGE + variant());
			}
			else if (GameCanvas.isButtonPressed(KEY_ONE) && GameCanvas.skillOneUses > 0)
			{
				if (spendEnergy())
				{
					GameCanvas.skillOneUses--;
					attack(SKILL_ONE, QUICK_DAMAGE);
				}
			}
			else if (GameCanvas.isButtonPressed(KEY_THREE) && GameCanvas.skillTwoUses > 0)
			{
				if (spendEnergy())
				{
					GameCanvas.skillTwoUses--;
					attack(SKILL_TWO, QUICK_DAMAGE);
				}
			}
			else
			{
				walk();
			}
		}
		// The HUD's action icon: the one in reach, else the target.
		GameCanvas.actionIconActor = near != null ? near : GameCanvas.targetActor;
		// The camera follows focusTarget, kept on the target updateCameraTarget(boolean) works out
		// from the player's position and motion.
		if (focusTarget == null)
		{
			focusTarget = new Actor();
			focusTarget.lockX = 1;
			focusTarget.lockY = 1;
			cameraTargetX = posX;
			cameraTargetY = posY;
		}
		// Inside a camera zone the zone's rule holds the camera, outside it leads the player.
		cameraZone = activeZone = zoneAround();
		GameCanvas.updateCameraTarget(cameraZone == null);
		focusTarget.setPosition((short) cameraTargetX, (short) cameraTargetY);
		GameCanvas.setFocus(focusTarget);
	}

	// The camera zone (type 10) the player stands in, or null.
	private Actor zoneAround()
	{
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.actorType == 10 && GameCanvas.isPointInRect(posX, posY, actor.bounds))
			{
				return actor;
			}
		}
		return null;
	}

	// The first actor with a dialog that the player's reach touches, or null; an open sealed way
	// has nothing more to say.
	private Actor partnerInReach()
	{
		short[] area = reach();
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.talkType >= 0 && (actor.actorType != 12 || actor.isSealed()) && overlaps(area, actor.bounds))
			{
				return actor;
			}
		}
		return null;
	}

	/**
	 * FIRE at this actor: it becomes the one the player interacts with and the rhythm game's
	 * target, its follow-ups are set, and its dialog opens.
	 */
	private void talk()
	{
		interactTarget = this;
		target = this;
		GameCanvas.rhythmOffer = rhythmOffer;
		GameCanvas.scriptId = scriptId;
		GameCanvas.followScreen = followScreen;
		GameCanvas.focusActive = focusActive;
		// A mission giver starts its mission, unless one is under way.
		if (missionType > 0 && GameCanvas.missionGiver == null)
		{
			GameCanvas.setCurrentActor(this);
		}
		if (GameCanvas.setupDialog(talkType, firstLine, lastLine))
		{
			GameCanvas.changeState(21);
		}
	}

	// One direction key held alone moves the player and turns it that way.
	private void walk()
	{
		int dx = 0;
		int dy = 0;
		if (GameCanvas.isKeyComboPressed(16388))
		{
			facing = 0;
			dy = -PLAYER_SPEED;
		}
		else if (GameCanvas.isKeyComboPressed(33024))
		{
			facing = 1;
			dy = PLAYER_SPEED;
		}
		else if (GameCanvas.isKeyComboPressed(8256))
		{
			facing = 2;
			dx = PLAYER_SPEED;
		}
		else if (GameCanvas.isKeyComboPressed(4112))
		{
			facing = 3;
			dx = -PLAYER_SPEED;
		}
		velocityX = dx << 8;
		velocityY = dy << 8;
		// A linked object ahead is pushed, as far as the walls let it go, and the player follows
		// it no further.
		Actor block = blockAhead(dx, dy);
		if (block != null)
		{
			int x = block.posX;
			int y = block.posY;
			block.moveBy(dx, dy);
			dx = block.posX - x;
			dy = block.posY - y;
			if (dx != 0 || dy != 0)
			{
				block.displaced = true;
				GameCanvas.dirtyFlag = true;
			}
		}
		moveBy(dx, dy);
		show((dx != 0 || dy != 0 ? WALK : IDLE) + variant());
	}

	// The linked object (type 19) the player's bounds would touch moved by dx, dy, or null.
	private Actor blockAhead(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return null;
		}
		short[] area = { (short) (bounds[0] + dx), (short) (bounds[1] + dy), (short) (bounds[2] + dx), (short) (bounds[3] + dy) };
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.actorType == 19 && overlaps(area, actor.bounds))
			{
				return actor;
			}
		}
		return null;
	}

	// Quick keys cost energy; without enough the energy bar blinks and nothing is spent. Mode 1
	// ("MP不消耗") spends none.
	private static boolean spendEnergy()
	{
		if (GameCanvas.selectedMode == 1)
		{
			return true;
		}
		if (GameCanvas.energyValue < QUICK_ENERGY)
		{
			GameCanvas.energyBlinkTimer = 16;
			return false;
		}
		GameCanvas.energyValue -= QUICK_ENERGY;
		return true;
	}

	/**
	 * Starts an attack of the given power. With a target the player turns to it and lunges at
	 * the point findNearest aims at, 32 pixels short of it, in three frames.
	 */
	private void attack(int action, int damage)
	{
		velocityX = 0;
		velocityY = 0;
		if (GameCanvas.targetActor != null)
		{
			GameCanvas.faceTarget(GameCanvas.targetActor);
			GameCanvas.findNearest(GameCanvas.targetActor);
			if (GameCanvas.targetActor != null)
			{
				velocityX = GameCanvas.lungeVelocityX;
				velocityY = GameCanvas.lungeVelocityY;
			}
		}
		power = damage;
		timer = ATTACK_TIME;
		setAction(action + variant());
		GameCanvas.countAction(action);
		// A mission of type 3 counts the player's actions.
		if (GameCanvas.missionGiver != null && GameCanvas.missionGiver.missionType == 3)
		{
			GameCanvas.missionProgress++;
		}
	}

	// A frame of the attack under way: the lunge, the blow at its end, then a pause.
	private void strikeStep()
	{
		timer--;
		if (timer >= ATTACK_TIME - 3)
		{
			moveBy(velocityX >> 8, velocityY >> 8);
			if (timer == ATTACK_TIME - 3)
			{
				short[] area = reach();
				for (int i = 0; i < GameCanvas.actorCount; i++)
				{
					Actor actor = GameCanvas.actorList[i];
					if (actor != null && GameCanvas.isEnemyType(actor.actorType) && overlaps(area, actor.bounds))
					{
						actor.hurt(power);
					}
				}
			}
		}
		else
		{
			velocityX = 0;
			velocityY = 0;
			if (timer <= 0)
			{
				setAction(IDLE + variant());
			}
		}
	}

	/**
	 * An enemy in sight of the player turns to it and walks at it; once its blow reaches, it
	 * attacks.
	 */
	private void updateEnemy()
	{
		Actor player = GameCanvas.player;
		if (timer > 0)
		{
			// Stunned, or attacking: the blow lands partway through.
			if (--timer == ENEMY_BLOW && inState(ATTACK) && overlaps(reach(), player.bounds))
			{
				player.hurt(ENEMY_DAMAGE);
			}
			if (timer == 0)
			{
				setAction(IDLE + variant());
			}
			return;
		}
		int dx = player.posX - posX;
		int dy = player.posY - posY;
		if (dx * dx + dy * dy >= ENEMY_SIGHT * ENEMY_SIGHT)
		{
			show(IDLE + variant());
			return;
		}
		if (Math.abs(dy) < Math.abs(dx))
		{
			facing = dx > 0 ? 2 : 3;
		}
		else
		{
			facing = dy > 0 ? 1 : 0;
		}
		if (overlaps(reach(), player.bounds))
		{
			timer = ENEMY_ATTACK_TIME;
			setAction(ATTACK + variant());
		}
		else
		{
			moveBy(Math.max(-ENEMY_SPEED, Math.min(ENEMY_SPEED, dx)), Math.max(-ENEMY_SPEED, Math.min(ENEMY_SPEED, dy)));
			show(WALK + variant());
		}
	}

	/**
	 * A hit: the actor is stunned for a moment. The player loses health, the view shakes, and at
	 * no health the game is over; it takes no second hit while stunned, and none in mode 3
	 * ("无敌"). An enemy with no hits left falls: it leaves the level, and the kill is counted and
	 * paid, twice in mode 2 ("双倍金币").
	 */
	private void hurt(int damage)
	{
		if (actorType == 0)
		{
			if (GameCanvas.hasStatusEffect() || GameCanvas.selectedMode == 3)
			{
				return;
			}
			GameCanvas.playerHealth -= damage;
			GameCanvas.shake(4, false);
			if (GameCanvas.playerHealth <= 0)
			{
				GameCanvas.playerHealth = 0;
				GameCanvas.changeState(12);
			}
			chargeCounter = 0;
		}
		else
		{
			hitPoints -= damage;
			if (hitPoints <= 0)
			{
				if (GameCanvas.targetActor == this)
				{
					GameCanvas.targetActor = null;
				}
				GameCanvas.removeEntity(this);
				GameCanvas.killCount++;
				GameCanvas.money += GameCanvas.selectedMode == 2 ? KILL_MONEY * 2 : KILL_MONEY;
				GameCanvas.powerGauge = Math.min(GameCanvas.powerGauge + KILL_POWER, 3500);
				countKill();
				return;
			}
		}
		velocityX = 0;
		velocityY = 0;
		timer = STUN_TIME;
		setAction(STUN + variant());
	}

	/**
	 * A mission of type 1 counts the kills, and a goal is met when the actor with its id falls.
	 * The last enemy of the level to fall clears it (the results' bonus).
	 */
	private void countKill()
	{
		Actor mission = GameCanvas.missionGiver;
		if (mission != null)
		{
			if (mission.missionType == 1)
			{
				GameCanvas.missionProgress++;
			}
			GameCanvas.primaryGoalMet |= id == mission.primaryGoal;
			GameCanvas.secondaryGoalMet |= id == mission.secondaryGoal;
			GameCanvas.bonusGoalMet |= id == mission.bonusGoal;
		}
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (GameCanvas.actorList[i] != null && GameCanvas.isEnemyType(GameCanvas.actorList[i].actorType))
			{
				return;
			}
		}
		GameCanvas.markAllCleared(GameCanvas.killCount);
	}

	// The area a blow reaches: the bounds moved REACH pixels the way the actor faces.
	private short[] reach()
	{
		short[] area = new short[4];
		int dx = facing == 2 ? REACH : facing == 3 ? -REACH : 0;
		int dy = facing == 1 ? REACH : facing == 0 ? -REACH : 0;
		area[0] = (short) (bounds[0] + dx);
		area[1] = (short) (bounds[1] + dy);
		area[2] = (short) (bounds[2] + dx);
		area[3] = (short) (bounds[3] + dy);
		return area;
	}

	/**
	 * Moves a pixel at a time, one axis after the other, so a wall of the collision map stops
	 * the actor against it and it slides along.
	 */
	private void moveBy(int dx, int dy)
	{
		int step = dx > 0 ? 1 : -1;
		for (; dx != 0 && isFree(posX + step, posY); dx -= step)
		{
			posX += step;
		}
		step = dy > 0 ? 1 : -1;
		for (; dy != 0 && isFree(posX, posY + step); dy -= step)
		{
			posY += step;
		}
		setPosition((short) posX, (short) posY);
	}

	// True when the bounds, put on (x, y) as setPosition puts them, cover no wall (code 0) of the
	// collision map.
	private boolean isFree(int x, int y)
	{
		int left = x - (bounds[2] - bounds[0]) / 2;
		int top = y - (bounds[3] - bounds[1]);
		int right = left + bounds[2] - bounds[0] - 1;
		int bottom = y - 1;
		for (int i = left; i < right + 16; i += 16)
		{
			for (int j = top; j < bottom + 16; j += 16)
			{
				if (GameCanvas.getTile(Math.min(i, right) >> 4, Math.min(j, bottom) >> 4) == 0)
				{
					return false;
				}
			}
		}
		return true;
	}

	// 0 for up, 1 for down, 2 for either side.
	private int variant()
	{
		return facing < 2 ? facing : 2;
	}

	// Starts the action unless it is already playing.
	private void show(int action)
	{
		if (state != action)
		{
			setAction(action);
		}
	}

	/**
	 * Draws the current action at the actor's level position, mirrored when facing left. A
	 * negative state draws nothing.
	 */
	void draw()
	{
		if (sprite != null && drawGraphics != null && state >= 0)
		{
			sprite.drawAnimation(drawGraphics, state, posX, posY, facing == 3 ? 1 : 0, GameCanvas.scrollX, GameCanvas.scrollY, true);
		}
	}

	/**
	 * Callers pass scrollX and scrollY, which draw() reads itself.
	 */
	void applyCamera(int cameraX, int cameraY)
	{
	}

	/**
	 * Starts action n from its first frame.
	 */
	void setAction(int n)
	{
		state = n;
		if (sprite != null)
		{
			sprite.resetAnimation(n);
		}
	}

	void setState(int n)
	{
		state = n;
	}

	/**
	 * Restarts the animation of the state set by setState, and keeps the state in the save
	 * record for later visits.
	 */
	void applyState()
	{
		if (sprite != null && state >= 0)
		{
			sprite.resetAnimation(state);
		}
		writeRecord();
	}

	/**
	 * True for state n and its two directional variants n + 1 and n + 2.
	 */
	boolean inState(int n)
	{
		return state >= n && state <= n + 2;
	}

	boolean isInView()
	{
		return overlaps(GameCanvas.visibleRect, bounds);
	}

	int getHeight()
	{
		return bounds[3] - bounds[1];
	}

	/**
	 * Moves the actor and puts the bottom centre of its bounds on the new position, keeping their
	 * size.
	 */
	void setPosition(short x, short y)
	{
		posX = x;
		posY = y;
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		bounds[0] = (short) (x - width / 2);
		bounds[1] = (short) (y - height);
		bounds[2] = (short) (bounds[0] + width);
		bounds[3] = y;
	}

	/**
	 * First visit to a level: back to the start position, and the actor's save record is written
	 * at its slot. Actors of types 13, 4, 10, 12 and 53 keep 6 bytes (type, state, x, y); the
	 * others only their type, which removeEntity turns into -99 once they are gone.
	 */
	void reset()
	{
		setPosition((short) startX, (short) startY);
		displaced = false;
		writeRecord();
		seal();
	}

	// The save record at the actor's slot, on the levels that keep one.
	private void writeRecord()
	{
		if (GameCanvas.isStoryLevel())
		{
			int index = GameCanvas.saveRecordOffset(slot);
			GameCanvas.saveBuffer[index] = (byte) actorType;
			if (hasLongRecord())
			{
				GameCanvas.saveBuffer[index + 1] = (byte) state;
				GameCanvas.writeShort(GameCanvas.saveBuffer, index + 2, (short) posX);
				GameCanvas.writeShort(GameCanvas.saveBuffer, index + 4, (short) posY);
			}
		}
	}

	/**
	 * Later visits: reads back the record reset() wrote.
	 */
	void restore()
	{
		int index = GameCanvas.saveRecordOffset(slot);
		if (hasLongRecord() && GameCanvas.saveBuffer[index] == actorType)
		{
			state = GameCanvas.saveBuffer[index + 1];
			setPosition(GameCanvas.readShort(GameCanvas.saveBuffer, index + 2), GameCanvas.readShort(GameCanvas.saveBuffer, index + 4));
		}
		seal();
	}

	// A sealed way still closed walls up the tiles under it, tagged with its tile group, which
	// restoreTiles opens again.
	private void seal()
	{
		if (isSealed())
		{
			GameCanvas.fillWallTiles(bounds, tileGroup);
		}
	}

	// A sealed way is closed in states 10 and 12, open in 11 and 13.
	private boolean isSealed()
	{
		return actorType == 12 && (state == 10 || state == 12);
	}

	private boolean hasLongRecord()
	{
		return actorType == 13 || actorType == 4 || actorType == 10 || actorType == 12 || actorType == 53;
	}

	/**
	 * Back to the idle action after the rhythm game.
	 */
	void resume()
	{
		setAction(0);
	}

	/**
	 * Drops the sheet and the attached actor before the slot is freed.
	 */
	void release()
	{
		sprite = null;
		attached = null;
	}

	/**
	 * Makes an actor of the given type at this actor's position plus the offsets and leaves it in
	 * pooledActor. It is not added to the actor list. The last argument is not used.
	 */
	void spawn(int offsetX, short type, int offsetY, int time)
	{
		short[] record = { type, (short) (posX + offsetX), (short) (posY + offsetY), 0, -1, (short) facing };
		pooledActor = new Actor(record);
		pooledActor.depth = depth;
	}

	/**
	 * Attaches an effect playing the given action of a sheet at x, y. The third and sixth
	 * arguments are not used.
	 */
	void spawnEffect(int sheet, int action, int unused, int x, int y, int time, int effectDepth)
	{
		Actor effect = new Actor();
		if (GameCanvas.sprites != null && sheet >= 0 && sheet < GameCanvas.sprites.length)
		{
			effect.sprite = GameCanvas.sprites[sheet];
		}
		effect.setPosition((short) x, (short) y);
		effect.depth = effectDepth;
		effect.setAction(action);
		attached = effect;
	}

	/*
	 * The four passes of linked objects (type 19, subtypes 9..20) after a change. The object of
	 * subtype 9 is the source; the link goes on from an object to the one of the next subtype
	 * when the two line up (the same column or row, within 8 pixels), as far as the chain lines
	 * up. Each link is one gauge, a bar 6 pixels thick between the two, up to five. An object
	 * the link reaches is in state 1, the others in 0; when it reaches the object of the highest
	 * subtype, all it reached are in state 2.
	 */

	// Pass 1, for the objects in the area: none is linked but the source, and no gauge shows.
	void prepareUpdate()
	{
		state = subType == 9 ? 1 : 0;
		linkCount = 0;
		linkComplete = false;
		statusOwner = null;
		for (int i = 0; i < 5; i++)
		{
			short[] gauge = gauge(i);
			gauge[0] = gauge[1] = gauge[2] = gauge[3] = 0;
		}
	}

	// Pass 2: the source carries the link down the chain.
	void propagate()
	{
		Actor from = this;
		Actor next;
		while (from.state == 1 && subType == 9 && (next = from.nextLink()) != null)
		{
			next.state = 1;
			if (linkCount < 5)
			{
				short[] gauge = gauge(linkCount);
				boolean column = Math.abs(next.posX - from.posX) <= 8;
				gauge[0] = (short) (column ? from.posX - 3 : Math.min(from.posX, next.posX));
				gauge[1] = (short) (column ? Math.min(from.posY, next.posY) : from.posY - 3);
				gauge[2] = (short) (column ? from.posX + 3 : Math.max(from.posX, next.posX));
				gauge[3] = (short) (column ? Math.max(from.posY, next.posY) : from.posY + 3);
				linkCount++;
			}
			from = next;
		}
	}

	// Pass 3: a linked object with no object of the next subtype is the end of the chain.
	void resolve()
	{
		if (state == 1 && subType > 9 && findLink(subType + 1) == null)
		{
			linkComplete = true;
		}
	}

	// Pass 4: the result shows, in the objects' actions and in the gauges.
	void finishUpdate()
	{
		if (state == 1 && linkComplete)
		{
			state = 2;
		}
		setAction(state);
		if (linkCount > 0)
		{
			statusOwner = this;
		}
	}

	// Gauge i, 0..4: firstGauge to fifthGauge.
	private static short[] gauge(int i)
	{
		return i == 0 ? firstGauge : i == 1 ? secondGauge : i == 2 ? thirdGauge : i == 3 ? fourthGauge : fifthGauge;
	}

	// The object of the next subtype, if it lines up with this one.
	private Actor nextLink()
	{
		Actor next = findLink(subType + 1);
		return next != null && (Math.abs(next.posX - posX) <= 8 || Math.abs(next.posY - posY) <= 8) ? next : null;
	}

	private static Actor findLink(int subType)
	{
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.actorType == 19 && actor.subType == subType && subType <= 20)
			{
				return actor;
			}
		}
		return null;
	}
}
