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
	// (50 on level 11, 53 on level 12).
	static int[] musicIds = {
		0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, 40, 41, 42,
		43, 44, 45, 46, 47, 51, 52, 50, -1, -1,
		53, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	// Graphics that draw() paints on; GameCanvas switches it together with screenGraphics.
	static Graphics drawGraphics;

	// Camera hints read by GameCanvas.updateCamera(boolean).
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
	// Coins not yet added to coinBank.
	static int pendingCoins;

	static Actor waveArea;
	static boolean waveEnabled;

	// Result of spawn(); the caller takes it and clears it.
	static Actor pooledActor;

	// Actor the rhythm game was started for.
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

	// interactTarget blocks talking; interactionFlag is cleared after the player's update.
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

	// Mission values read by setCurrentActor; -1 means no goal.
	int missionType;
	int targetCount;
	int timeLimit;
	int primaryGoal;
	int secondaryGoal;
	int bonusGoal;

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
	 * An actor from a level record: type, x, y, subtype, id, facing. The array is reused by the
	 * caller, so the values are copied.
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
		// A body 16 pixels across and 24 high, the size of the sprites' boxes.
		bounds[0] = -8;
		bounds[1] = -24;
		bounds[2] = 8;
		setPosition(fields[1], fields[2]);
		if (actorType >= 0 && actorType < musicIds.length && musicIds[actorType] != -1 && GameCanvas.sprites != null)
		{
			sprite = GameCanvas.sprites[musicIds[actorType]];
		}
		if (GameCanvas.isEnemyType(actorType))
		{
			hitPoints = ENEMY_HIT_POINTS;
		}
		else if (actorType == 0)
		{
			// A new player has no target yet; one who died starts the level with full health.
			GameCanvas.targetActor = null;
			if (GameCanvas.cameraX <= 0)
			{
				GameCanvas.cameraX = GameCanvas.cameraY;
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
	 * Clears the transient counters. References to actors are left alone.
	 */
	static void resetCounters()
	{
		chargeCounter = 0;
		countdown = 0;
		interactionFlag = false;
		pooledActor = null;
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
		setPosition((short) posX, (short) posY);
	}

	private void updatePlayer()
	{
		// While any key is held the HUD panels stay in view; 30 frames after the last they slide
		// out.
		if (GameCanvas.isFlagHeld(0x7ffff))
		{
			GameCanvas.dataIndex = 0;
		}
		// An item used in the inventory gives back the health in field 1 of its record, a point a
		// frame; healthRef counts what has been given, in hundredths, and the HUD shows the rest.
		if (GameCanvas.cursorIndex >= 0)
		{
			if (GameCanvas.healthRef < Constants.itemData[(GameCanvas.cursorIndex << 2) + 1] * 100 && GameCanvas.cameraX < GameCanvas.cameraY)
			{
				GameCanvas.cameraX++;
				GameCanvas.healthRef += 100;
			}
			else
			{
				GameCanvas.cursorIndex = -1;
				GameCanvas.healthRef = 0;
			}
		}
		if (GameCanvas.isStunned())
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
			if (GameCanvas.isSoftKeyHeld(KEY_FIRE))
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
		else if (GameCanvas.canFight())
		{
			// In one of the fighting states: here an attack under way.
			strikeStep();
		}
		else
		{
			GameCanvas.findNearest(GameCanvas.targetActor);
			if (GameCanvas.isButtonHeld(KEY_FIRE))
			{
				chargeCounter = 0;
				velocityX = 0;
				velocityY = 0;
				setAction(CHARGE + variant());
			}
			else if (GameCanvas.isButtonHeld(KEY_ONE) && GameCanvas.bonusA > 0)
			{
				if (spendEnergy())
				{
					GameCanvas.bonusA--;
					attack(SKILL_ONE, QUICK_DAMAGE);
				}
			}
			else if (GameCanvas.isButtonHeld(KEY_THREE) && GameCanvas.colCount > 0)
			{
				if (spendEnergy())
				{
					GameCanvas.colCount--;
					attack(SKILL_TWO, QUICK_DAMAGE);
				}
			}
			else
			{
				walk();
			}
		}
		// The HUD's action icon: the attack icon while there is a target.
		GameCanvas.currentPlayer = GameCanvas.targetActor;
		// The camera follows focusTarget, kept on the target updateCamera(boolean) works out
		// from the player's position and motion.
		if (focusTarget == null)
		{
			focusTarget = new Actor();
			focusTarget.lockX = 1;
			focusTarget.lockY = 1;
			cameraTargetX = posX;
			cameraTargetY = posY;
		}
		GameCanvas.updateCamera(true);
		focusTarget.setPosition((short) cameraTargetX, (short) cameraTargetY);
		GameCanvas.setFocus(focusTarget);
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
		moveBy(dx, dy);
		show((dx != 0 || dy != 0 ? WALK : IDLE) + variant());
	}

	// Quick keys cost energy; without enough the energy bar blinks and nothing is spent.
	private static boolean spendEnergy()
	{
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
				velocityX = GameCanvas.spriteLayer;
				velocityY = GameCanvas.spriteDepth;
			}
		}
		power = damage;
		timer = ATTACK_TIME;
		setAction(action + variant());
		GameCanvas.countAction(action);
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
	 * no health the game is over; it takes no second hit while stunned. An enemy with no hits
	 * left falls: it leaves the level, and the kill is counted and paid.
	 */
	private void hurt(int damage)
	{
		if (actorType == 0)
		{
			if (GameCanvas.hasStatusEffect())
			{
				return;
			}
			GameCanvas.cameraX -= damage;
			GameCanvas.shake(4, false);
			if (GameCanvas.cameraX <= 0)
			{
				GameCanvas.cameraX = 0;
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
				GameCanvas.cameraLockX += KILL_MONEY;
				return;
			}
		}
		velocityX = 0;
		velocityY = 0;
		timer = STUN_TIME;
		setAction(STUN + variant());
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
			sprite.drawAnimation(drawGraphics, state, posX, posY, facing == 3 ? 1 : 0, GameCanvas.cameraX2, GameCanvas.cameraY3, true);
		}
	}

	/**
	 * Callers pass cameraX2 and cameraY3, which draw() reads itself.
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
	 * Restarts the animation of the state set by setState.
	 */
	void applyState()
	{
		if (sprite != null && state >= 0)
		{
			sprite.resetAnimation(state);
		}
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
		return overlaps(GameCanvas.keyCodes, bounds);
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
		bounds[3] = (short) y;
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
		if (GameCanvas.isStoryLevel())
		{
			int index = GameCanvas.tileIndexFor(slot);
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
		int index = GameCanvas.tileIndexFor(slot);
		if (hasLongRecord() && GameCanvas.saveBuffer[index] == actorType)
		{
			state = GameCanvas.saveBuffer[index + 1];
			setPosition(GameCanvas.readShort(GameCanvas.saveBuffer, index + 2), GameCanvas.readShort(GameCanvas.saveBuffer, index + 4));
		}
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

	// The four passes of linked type-19 objects; no level holds such links.
	void prepareUpdate()
	{
	}

	void propagate()
	{
	}

	void resolve()
	{
	}

	void finishUpdate()
	{
	}
}
