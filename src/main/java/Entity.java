public class Entity extends MapObject
{
	public int state;
	public int timer2;
	public int frame2;
	public int health;
	public int counter;
	public int[] speeds;
	public int[] offsets;
	public int flags;
	public byte direction2;
	public byte[] hitBox;
        public static byte defaultLayer = 3;
	public static byte defaultDepth = 6;
	public int[] hp;
	public byte animIndex2;
	public boolean visible;
	public boolean active2;
	public boolean collidable;
        public int priority;
	public int[] center;
	public boolean[] itemFlags;
	public int angle;
	public int speed;
	public int delay;
	public short[] history;
	public Party[] parts;
	public boolean reversed;
	public Entity[] children;
	public int[][] bounds2;
	public int[] waypoints;
	public int[] targets;
	public int score;
	public int target;
	public int phase;
	public boolean paused;
	public int[][][] tileData2;
	public short[][] tileMap;
	public int layer2;
	public int index;
	public int[][] frameData;

	public Entity() {
		this.state = 0;
		this.timer2 = 0;
		this.frame2 = 0;
		this.health = 0;
		this.counter = 0;
		this.speeds = new int[3];
		this.offsets = new int[] { 0, 0 };
		this.flags = 0;
		this.direction2 = 0;
		this.hitBox = new byte[] {
			0, 0 };
		this.priority = 0;
		this.animIndex2 = 0;
		this.hp = new int[2];
		this.visible = false;
		this.active2 = false;
		this.collidable = false;
		this.center = new int[2];
		this.angle = 0;
		this.speed = 0;
		this.delay = 0;
		this.history = new short[20];
		this.reversed = false;
        this.bounds2 = new int[2][2];
		this.waypoints = new int[4];
		this.targets = new int[4];
		this.score = 0;
		this.target = -1;
		this.phase = 0;
		this.paused = false;
		this.tileMap = null;
		this.layer2 = 0;
		this.index = 0;
		this.frameData = null;
	}

	public Entity(final int n) {
		this.hp = new int[2];
		this.direction2 = 0;
		this.flags = 0;
		this.offsets = new int[] { 0, 0 };
		this.speeds = new int[3];
		this.state = 0;
		this.timer2 = 0;
		this.frame2 = 0;
		this.health = 0;
		this.counter = 0;
		this.hitBox = new byte[] {
			0, 0 };
		this.priority = 0;
		this.animIndex2 = 0;
		this.visible = false;
		this.active2 = false;
		this.collidable = false;
		this.center = new int[2];
		this.angle = 0;
		this.speed = 0;
		this.delay = 0;
		this.history = new short[20];
		this.reversed = false;
        this.bounds2 = new int[2][2];
		this.waypoints = new int[4];
		this.targets = new int[4];
		this.score = 0;
		this.target = -1;
		this.phase = 0;
		this.paused = false;
		this.tileMap = null;
		this.layer2 = 0;
		this.index = 0;
		this.frameData = null;
		this.kind = n;
		// Types 80 and 81 get three frame rows.
		if (n == 80 || n == 81) {
			this.frameData = new int[3][16];
		}
		else if (n > 119 && n < 131) {
			this.frameData = new int[1][16];
		}
		else {
        if (n < 165 || n > 169) {
            this.frameData = new int[5][16];
		}
		}
	}

	/**
	 * Resets both animIndex entries to 0; mode is not used.
	 */
	public static void clearSpeed(final Entity entity, final byte mode) {
		entity.animIndex[0] = 0;
		entity.animIndex[1] = entity.animIndex[0];
	}

	public static void fill4(final int[] array, final int n, final int n2, final int n3, final int n4) {
		array[0] = n;
		array[1] = n2;
		array[2] = n3;
		array[3] = n4;
	}
        
}
