// The player: the hero on the map (kind 0), with the tables of the three heroes.
public class JumpController extends Entity {
	// The hero in play (0 to 2) and how many heroes can be chosen.
	public byte activeMember;
	/**
	 * This must match the length of the per-hero arrays below, which all have three slots.
	 */
	public int memberCount = 3;
	// Per hero: level, {current, maximum} hp, experience and the experience of the next level.
	public int[] memberLevels = new int[] { 1, 1, 1 };
	public int[][] memberHp = new int[3][2];
	public int[] levelProgress = new int[3];
	public int[] levelThreshold = new int[3];
	public int[] nextLevelXp = new int[3];
	// Weapon kind of the active weapon (its row's [1]).
	public byte equipType;
	public int upgradeLevel;
	// Jump: the row of speedTable in use, its step and the vertical speed it gives.
	public int speedIndex;
	// Vertical speed at each step of a jump (row 0) and of the second jump (row 1), in pixels per
	// frame, up positive; a fall starts at step 8.
	public int[][] speedTable = new int[][] {
		{ 14, 12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -10, -12 },
		{ 12, 10, 8, 6, 4, 2, 1, 0, -2, -4, -6, -8, -10, -12 } };
	/**
	 * Row 0 rises 14+12+10+8+6+4+2 = 56 pixels up to its apex at step 7, where the speed is 0. Row
	 * 1 rises 43 pixels.
	 */
	public int velocityY;
	// 1 and 2 are the directions of a forced move; mode 1 marks a map with a fixed facing.
	public int moveDirection;
	public int mode;
	public int[] counters = new int[2];
	public int[] stageCounters = new int[4];
	public boolean stateChanged;
	public boolean guarding;
	public boolean timerRunning;
	public int airState;
	public int startPhase;
	public int lockCount;

	public JumpController() {
		// EnemyTest reads itemFlags[0] as the hero having fallen.
		this.itemFlags = new boolean[31];
		this.children = new Entity[2];
	}
    // Set while the player is held by a menu over the map; play clears it when it resumes.
    public boolean frozen;
}
