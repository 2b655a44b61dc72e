/*
 * Starts TestMIDlet rather than the game and checks helpers one at a time: parsing a UI data file
 * written by the test, the byte and random helpers, text wrapping, sprite definitions by kind, and
 * SoundPlayer's volume kept in the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    @BeforeClass
    public static void startEmulator() {
        Emu.start("TestMIDlet");
    }

    @Test
    public void uiDataReadsItsTableAndStrings() throws Exception {
        // Written under target/test-classes so the emulator's loader finds it as
        // /data/ui/ui_99.mid. The file holds 2 rows: row 0 has length 3 with ints 2, 120 and
        // -70000, and row 1 has length 0. Then come 1 label, its length as a byte (3) and its
        // chars in UTF-16.
        File f = new File("target/test-classes/data/ui/ui_99.mid");
        f.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeShort(2);
        out.writeShort(3);
        out.writeInt(2);
        out.writeInt(120);
        out.writeInt(-70000);
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(3);
        out.writeChars("Bật");
        out.close();

        // Index 7, file number 99.
        Object ui = Emu.make("UiData", 7, (byte) 99);
        int[][] table = (int[][]) Emu.get(ui, "dataTable");
        assertEquals(2, table.length);
        assertArrayEquals(new int[] { 2, 120, -70000 }, table[0]);
        assertEquals(0, table[1].length);
        assertArrayEquals(new String[] { "Bật" }, (String[]) Emu.get(ui, "labels"));
        assertEquals(7, Emu.get(ui, "index"));
    }

    @Test
    public void numberHelpersKeepEveryByteAndTheSignOfTheRange() throws Exception {
        byte[] bytes = { 1, 2, 3, 4, 5, 6, 7, 8 };
        assertEquals(0x0102030405060708L, (long) (Long) Emu.call("GameUtil", "bytesToLong", (Object) bytes));
        // The same bytes give 0x0102030405060708 as a long, but 0x04030201 as an int: the int is
        // read from the first four bytes, low byte first.
        assertEquals(0x04030201L, (long) (Long) Emu.call("GameUtil", "bytesToInt", (Object) bytes));
        for (int i = 0; i < 50; i++) {
            // Fifty draws from a range with both ends negative must all fall within -10 to -5,
            // both ends included.
            int n = (Integer) Emu.call("GameUtil", "randomInRange", -10, -5);
            assertTrue(n + " in -10..-5", n >= -10 && n <= -5);
        }
    }

    @Test
    public void wrappedTextKeepsALastLineThatEndsWithAMark() throws Exception {
        // A string that fits in 180 pixels and ends in "#9" comes back as one line, with the mark
        // kept.
        Object[] lines = (Object[]) Emu.call(Emu.make("GameUtil"), "wrapText", "Mẹo: về căn cứ#9", 180);
        assertEquals(1, lines.length);
        assertEquals("Mẹo: về căn cứ#9", lines[0].toString());
    }

    @Test
    public void spriteDefinitionsGetTheirFrameRowsByKind() throws Exception {
        // Kind 0 (the hero) has 5 frame rows and kind 120 has one.
        assertEquals(5, ((int[][]) Emu.get(Emu.make("Entity", 0), "frameData")).length);
        assertEquals(1, ((int[][]) Emu.get(Emu.make("Entity", 120), "frameData")).length);
    }

    @Test
    public void soundPlayerKeepsTheVolumeStepAcrossARestart() throws Exception {
        Emu.make("SoundPlayer");
        byte step = (Byte) Emu.call("SoundPlayer", "getVolume", (byte) 1);
        // false lowers the step and saveState stores it; true then raises it in memory only, so a
        // fresh SoundPlayer must read back the lowered step.
        Emu.call("SoundPlayer", "adjustVolume", (byte) 1, false);
        Emu.call("SoundPlayer", "saveState");
        Emu.call("SoundPlayer", "adjustVolume", (byte) 1, true);
        Emu.make("SoundPlayer");
        assertEquals(step - 1, (byte) (Byte) Emu.call("SoundPlayer", "getVolume", (byte) 1));
        // The start prompt's "Bật" unmutes: the saved step comes back, not the default.
        Emu.call("SoundPlayer", "mute", 1);
        Emu.call("SoundPlayer", "unmute", 1);
        assertEquals(step - 1, (byte) (Byte) Emu.call("SoundPlayer", "getVolume", (byte) 1));
    }
}
