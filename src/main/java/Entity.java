/**
 * Holds the state of one map object: counters, speeds, hit box, hit points, path and area arrays,
 * and per-frame data, all public. Both constructors set the same defaults. The kind constructor
 * also stores kind and sizes frameData from it. The static helpers act on an entity or array
 * passed in.
 */
public class Entity extends MapObject
{
	public int chargeLength;
	public int pauseLength;
	public int chargeTicks;
	public int pauseTicks;
	public int patrolDirection;
	public int[] speeds;
	public int[] velocity;
	public int lastFrame;
	public byte gravity;
	public byte[] hitBox;
        /**
         * Static, so one value is shared by every Entity.
         */
        public static byte defaultLayer = 3;
	public static byte defaultDepth = 6;
	public int[] hp;
	public byte shotType;
	public boolean visible;
	public boolean throwing;
	public boolean striking;
        public int priority;
	public int[] boxHeight;
	public boolean[] itemFlags;
	public int shotVx;
	public int shotVy;
	public int aimIndex;
	public short[] history;
	public Party[] parts;
	public boolean reversed;
	public Entity[] children;
	public int[][] bounds2;
	public int[] waypoints;
	public int[] moveArea;
	public int score;
	public int target;
	public int phase;
	public boolean paused;
	public int[][][] shotSlots;
	public short[][] floatingValues;
	public int attack;
	public int frameId;
	public int[][] frameData;

	public Entity() {
		this.chargeLength = 0;
		this.pauseLength = 0;
		this.chargeTicks = 0;
		this.pauseTicks = 0;
		this.patrolDirection = 0;
		// Both constructors allocate fresh arrays here, so no two entities start out sharing
		// speeds, velocity or the other arrays.
		this.speeds = new int[3];
		this.velocity = new int[] { 0, 0 };
		this.lastFrame = 0;
		this.gravity = 0;
		this.hitBox = new byte[] {
			0, 0 };
		this.priority = 0;
		this.shotType = 0;
		this.hp = new int[2];
		this.visible = false;
		this.throwing = false;
		this.striking = false;
		this.boxHeight = new int[2];
		this.shotVx = 0;
		this.shotVy = 0;
		this.aimIndex = 0;
		this.history = new short[20];
		this.reversed = false;
        this.bounds2 = new int[2][2];
		this.waypoints = new int[4];
		this.moveArea = new int[4];
		this.score = 0;
		this.target = -1;
		this.phase = 0;
		this.paused = false;
		this.floatingValues = null;
		this.attack = 0;
		this.frameId = 0;
		this.frameData = null;
	}

	public Entity(final int kind) {
		this.hp = new int[2];
		this.gravity = 0;
		this.lastFrame = 0;
		this.velocity = new int[] { 0, 0 };
		this.speeds = new int[3];
		this.chargeLength = 0;
		this.pauseLength = 0;
		this.chargeTicks = 0;
		this.pauseTicks = 0;
		this.patrolDirection = 0;
		this.hitBox = new byte[] {
			0, 0 };
		this.priority = 0;
		this.shotType = 0;
		this.visible = false;
		this.throwing = false;
		this.striking = false;
		this.boxHeight = new int[2];
		this.shotVx = 0;
		this.shotVy = 0;
		this.aimIndex = 0;
		this.history = new short[20];
		this.reversed = false;
        this.bounds2 = new int[2][2];
		this.waypoints = new int[4];
		this.moveArea = new int[4];
		this.score = 0;
		this.target = -1;
		this.phase = 0;
		this.paused = false;
		this.floatingValues = null;
		this.attack = 0;
		this.frameId = 0;
		this.frameData = null;
		// kind is inherited, and it is set before frameData because frameData is sized from it.
		this.kind = kind;
		// Rows of 16 ints: 3 for kind 80 or 81, 1 for 120 to 130, and 5 for any other kind, except
		// that 165 to 169 get none and keep null. Example: kind 125 gets int[1][16].
		if (kind == 80 || kind == 81) {
			this.frameData = new int[3][16];
		}
		else if (kind > 119 && kind < 131) {
			this.frameData = new int[1][16];
		}
		else {
        if (kind < 165 || kind > 169) {
            this.frameData = new int[5][16];
		}
		}
	}

	/**
	 * Zeroes animIndex[0] and then copies it to animIndex[1]. mode is not read, and animIndex
	 * needs at least two slots.
	 */
	public static void clearSpeed(final Entity entity, final byte mode) {
		entity.animIndex[0] = 0;
		entity.animIndex[1] = entity.animIndex[0];
	}

	/**
	 * array needs at least four slots, as waypoints and moveArea have.
	 */
	public static void fill4(final int[] array, final int n, final int n2, final int n3, final int n4) {
		array[0] = n;
		array[1] = n2;
		array[2] = n3;
		array[3] = n4;
	}
        
}
