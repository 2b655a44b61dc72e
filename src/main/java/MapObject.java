// Base of every object on a map, and of the sprite definitions: the definition tables are read
// into the Entity of each kind (GameScreen3.loadEntity).
public class MapObject {
	// Type id: indexes the sprite definitions and GameBase.imageMap.
	public int kind;
	// World position (y grows upward) and the anchor that movement resolves from.
	public int x;
	public int y;
	public int baseX;
	public int baseY;
	// 1 faces left (drawn mirrored), 2 faces right.
	public int facing = 2;
	// Movement bits: 1 and 2 vertical, 4 left, 8 right; 0 is idle.
	public int moveFlags;
	// Pending move or target mode; -1 is none.
	public int pending = -1;
	public boolean alive;
	// {current, previous} animation code.
	public byte[] animIndex = new byte[2];
	// Row inside the current animation: frameTable[animIndex[0]][frame].
	public int frame;
	public int frameTimer;
	public int animTicks;
	public int loopCount;
	public boolean finished;
	public boolean reset;
	// The hit box last tested for this object {x, y, w, h}.
	public int[] bounds = new int[4];
	public boolean autoTarget;
	// Definition tables: parts [img, srcX, srcY, w, h]; frames [frameId][k] = {part, dx, dy,
	// transform}; body box per frame id {l, t, r, b}; attach point per frame id; animations
	// [anim][row] = {duration, frameId}, the last row holding the loop count.
	public short[][] partRects;
	public short[][][] frameParts;
	public short[][] frameBounds;
	public short[][] collisionRects;
	public short[][][] frameTable;

	/**
	 * Position and anchor move together. If only x is set, movement still resolves from the old
	 * baseX, so the tests' moveTo also sets both.
	 */
	public static void setPosition(MapObject e, int x, int y) {
		e.x = e.baseX = x;
		e.y = e.baseY = y;
	}
}
