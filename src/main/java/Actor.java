import javax.microedition.lcdui.Graphics;

/**
 * One game entity: the player, level objects read from the level file, script-spawned actors,
 * effects and weather particles. Positions are level pixels; bounds are {left, top, right,
 * bottom} and are kept centred on posX/posY. The current action is kept in state, and three
 * consecutive states are the directional variants of one action.
 */
final class Actor
{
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

	// Shared references, cleared by GameCanvas when a level starts or ends.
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
		setPosition(fields[1], fields[2]);
		if (actorType >= 0 && actorType < musicIds.length && musicIds[actorType] != -1 && GameCanvas.sprites != null)
		{
			sprite = GameCanvas.sprites[musicIds[actorType]];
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
	 * True while an actor blocks talking. Nothing does yet.
	 */
	static boolean isBusy()
	{
		return false;
	}

	/**
	 * One frame of behaviour. For now it only keeps bounds on the current position.
	 */
	void update()
	{
		setPosition((short) posX, (short) posY);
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
	 * Moves the actor and recentres bounds on the new position, keeping their size.
	 */
	void setPosition(short x, short y)
	{
		posX = x;
		posY = y;
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		bounds[0] = (short) (x - width / 2);
		bounds[1] = (short) (y - height / 2);
		bounds[2] = (short) (bounds[0] + width);
		bounds[3] = (short) (bounds[1] + height);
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
	 * pooledActor. It is not added to the actor list. The last argument is not used yet.
	 */
	void spawn(int offsetX, short type, int offsetY, int time)
	{
		short[] record = { type, (short) (posX + offsetX), (short) (posY + offsetY), 0, -1, (short) facing };
		pooledActor = new Actor(record);
		pooledActor.depth = depth;
	}

	/**
	 * Attaches an effect playing the given action of a sheet at x, y. The third and sixth
	 * arguments are not used yet.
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

	// The four passes of linked type-19 objects; no links are made yet.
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
