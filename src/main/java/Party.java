// Enemies and map objects (kinds 2 to 78).
public class Party extends Entity {
	// Enemy level; enters the damage and experience formulas.
	public int level;
	// [2] state counter, [5] next member slot, [6] member cap, [9] damage-number slot, [10] crit slot.
	public int[] levelCounts = new int[11];
	// The single drop (kinds below 47) and the drops of the larger kinds.
	public Pickup drop;
	/**
	 * After a boss breaks up, members[0] holds its first drop.
	 */
	public Pickup[] members;
	public boolean hitThisFrame;
	public int baseAttack;
}
