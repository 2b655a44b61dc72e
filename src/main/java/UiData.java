/*
 * Loads one UI resource, /data/ui/ui_<variant>.mid, which holds an int table followed by a string
 * table, both read from the same stream. If the resource is missing, dataTable and labels stay
 * null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class UiData {

	public int[][] dataTable;
	public int index;
	public String[] labels;
	public int variant;
	
	public UiData(int index, byte variant) {
		this.index = -1;
		this.variant = -1;
		this.dataTable = null;
		this.labels = null;
		InputStream in;
		this.variant = variant;
		this.index = index;
		if ((in = "".getClass().getResourceAsStream("/data/ui/ui_" + variant + ".mid")) != null) {
			this.dataTable = GameUtil.readIntTable(in);
			this.labels = GameUtil.readStrings(in);
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}
}
