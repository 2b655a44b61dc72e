/*
 * Plays music through the Mobile Media API and keeps the volume setting across runs in the record
 * store media_state. The constructor loads the saved state row or creates its record. startPlayer
 * plays at the stored step, which mute, unmute and adjustVolume change and saveState writes back.
 * The player methods first check that the Player class exists and return quietly when it does not.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SoundPlayer {
	private static byte[] volumeLevels;
	private static byte[][] volumeState;
	private static final String[] mimeTypes;
	private static String storeName;
	private static Object volumeControl;
	static {
		// Percent levels for VolumeControl.setLevel, indexed by the step held in
		// volumeState[0][1].
		volumeLevels = new byte[] { 0, 20, 40, 80, 100 };
		// Row 0 holds the current state, which is saved and loaded; row 1 holds the upper limits;
		// row 2 holds the step unmute brings back: the default, or the saved step once loaded.
		volumeState = new byte[][] { { 2, 2, 0, 0 }, { (byte)(volumeLevels.length - 1), (byte)(volumeLevels.length - 1), 1, 2 }, { 2, 2, 0, 0 } };
		mimeTypes = (new String[] { "audio/x-tone-seq", "audio/midi", "audio/x-wav" });
		storeName = "media_state";
		volumeControl = null;
	}
	public SoundPlayer() {
		try {
			RecordStore recordStore = null;
			RecordEnumeration res = null;
			recordStore = RecordStore.openRecordStore(storeName, true);
			res = recordStore.enumerateRecords(null, null, false);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(volumeState[0], 0, volumeState[0].length);//record create
			} else {
				res = recordStore.enumerateRecords(null, null, false);
				res.reset();
				// Loads the saved bytes over row 0, so the state survives restarts; a saved music
				// step is also what unmute brings back.
				recordStore.getRecord(res.nextRecordId(), volumeState[0], 0);
				if (volumeState[0][1] > 0) {
					volumeState[2][1] = volumeState[0][1];
				}
			}
			recordStore.closeRecordStore();
			res.destroy();
		} catch (Exception ex1) {
		}
	}

	/**
	 * The player is always made as audio/midi, whichever mime is passed. Returns null when the API
	 * is missing or creation fails.
	 */
	public static Object createPlayer(String resourceName, int mime) {
		Object ret = null;
		try {
			if (!isClassAvailable("javax.microedition.media.Player")) {
				return null;
			}
			ret = Manager.createPlayer("".getClass().getResourceAsStream(resourceName), mimeTypes[1]);
		} catch (Exception ex) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Does nothing while the step is 0. musicVolume is replaced by the stored step's level, and
	 * volume is not read. times goes to setLoopCount, where -1 loops endlessly. Example: step 2
	 * sets level 40.
	 */
	public static void startPlayer(Object musicPlayer, int musicVolume, int volume, int times) {
		try {
			if (musicPlayer == null) {
				return;
			}
			if (volumeState[0][1] == 0 || !isClassAvailable("javax.microedition.media.Player")) {
				return;
			}
			((Player)musicPlayer).prefetch();
			// Loop count and volume are set before start.
			if (((Player)musicPlayer).getState() == Player.PREFETCHED) {
				((Player)musicPlayer).setLoopCount(times);
				musicVolume = volumeLevels[volumeState[0][1]];
				if (isClassAvailable("javax.microedition.media.control.VolumeControl")) {
					volumeControl = (VolumeControl)((Player)musicPlayer).getControl("javax.microedition.media.control.VolumeControl");
					((VolumeControl)volumeControl).setLevel(musicVolume);
				}
				((Player)musicPlayer).start();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Only the current step changes; unmute restores the step held in row 2.
	 */
	public static void mute(int i) {
		volumeState[0][1] = 0;
	}

	public static void unmute(int i) {
		volumeState[0][1] = volumeState[2][1];
	}

	public static void closePlayer(Object musicPlayer, int i) {
		if (musicPlayer == null) {
			return;
		}
		if (isClassAvailable("javax.microedition.media.Player")) {
			((Player)musicPlayer).deallocate();
			((Player)musicPlayer).close();
		}
	}

	/**
	 * An empty store first gets a one-byte record so there is an id to overwrite, and the whole of
	 * row 0 then replaces it.
	 */
	public static void saveState() {
		try {
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(volumeState[0], 0, 1);
			}
			RecordEnumeration res;
			(res = recordStore.enumerateRecords(null, null, false)).reset();
			recordStore.setRecord(res.nextRecordId(), volumeState[0], 0, volumeState[0].length);
			recordStore.closeRecordStore();
			res.destroy();
		} catch (Exception ex) {

		}
	}

	/**
	 * Class.forName throws when the class is missing, which gives false here.
	 */
	private static boolean isClassAvailable(String classname) {
		try {
			if (Class.forName(classname) == null) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the step from 0 to 4, not the percent level; channel is not read.
	 */
	public static byte getVolume(byte channel) {
		return volumeState[0][1];
	}

	/**
	 * Steps by one, clamped to 0 and to the row 1 limit of 4, so going up from 4 stays at 4.
	 * saveState is what keeps the change.
	 */
	public static void adjustVolume(byte channel, boolean up) {
		if (up) {
			++volumeState[0][1];
			if (volumeState[0][1] > volumeState[1][1]) {
				volumeState[0][1] = volumeState[1][1];
			}
			return;
		}
		--volumeState[0][1];
		if (volumeState[0][1] < 0) {
			volumeState[0][1] = 0;
		}
	}
}
