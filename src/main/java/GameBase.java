import javax.microedition.lcdui.Font;

// The static tables at the root of the game's class chain (GameUtil and the screens extend it).
public class GameBase {
	// The small, medium and large fonts; GameUtil's static block fills them.
	public static Font[] fonts;
	// {dx, dy} of each outline copy: the first two rows for outline width 1, four for 2, all eight
	// for 4.
	public static int[][] outlineOffsets = new int[][] {
		{ -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 } };
}
