// Dropped and collectible items.
public class Pickup extends Entity {
	// The item record: [0..17] go to the warehouse, [18] animation, [19] category, [20] taken.
	public short[] stats = new short[24];
	public int itemKind;
	public int itemAnim;
	public boolean collected;
}
