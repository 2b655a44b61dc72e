import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The flow of stages in a new game: a cleared stage ends with the results (two pages) and leads to
 * the next tutorial map with the next hero; the first real stage leads to the base, where the hero
 * walks in, the first-visit offer comes up and the tutorial ends. Enemies are cleared by setting
 * their flags, as a kill does.
 */
public class StageTest {

    @BeforeClass
    public static void startGame() {
        Emu.start("GameMIDlet");
    }

    // The stages saved the game: the tests after this one start without a save again.
    @AfterClass
    public static void dropTheSave() throws Exception {
        try {
            Emu.call("javax.microedition.rms.RecordStore", "deleteRecordStore", "game_save");
        } catch (Exception e) {
            // no save was written
        }
    }

    // Every enemy down, the hero and the camera at the right end of the map.
    private static void clearStage(Object game) throws Exception {
        Object[] enemies = (Object[]) Emu.get(game, "enemies");
        for (int i = 0; enemies != null && i < enemies.length; i++) {
            ((boolean[]) Emu.get(enemies[i], "itemFlags"))[0] = true;
            ((int[]) Emu.get(enemies[i], "hp"))[0] = 0;
        }
        int width = (Integer) Emu.get(game, "mapWidth");
        Emu.set(Emu.get(game, "player"), "x", width - 10);
        ((int[]) Emu.get(game, "cameraOffset"))[0] = Math.max(0, width - 240);
    }

    // The results come up; OK turns the page, OK again goes on.
    private static void passResults(Object game) throws Exception {
        assertTrue("results", Emu.waitFor(4, 23, 60000));
        short[] flags = (short[]) Emu.get(game, "gameFlags");
        long end = System.currentTimeMillis() + 10000;
        while (flags[11] != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Emu.press(53);
        Emu.press(53);
    }

    @Test
    public void stagesLeadThroughTheTutorialToTheBase() throws Exception {
        assertTrue("sound prompt", Emu.waitFor(21, -1, 10000));
        Emu.press(-6);
        assertTrue("main menu", Emu.waitFor(4, 0, 10000));
        Object game = Emu.game();
        ((short[][]) Emu.get(game, "progress"))[0][0] = 0;
        Emu.press(53);
        if (Emu.waitFor(4, 10, 1000)) {
            Emu.press(53);
        }
        assertTrue("tutorial map 0", Emu.waitFor(7, -1, 15000));
        assertEquals(0, Emu.get(game, "mapId"));
        Object player = Emu.get(game, "player");
        assertEquals((byte) 0, Emu.get(player, "activeMember"));

        clearStage(game);
        passResults(game);
        assertTrue("tutorial map 1", Emu.waitFor(7, -1, 30000));
        assertEquals(1, Emu.get(game, "mapId"));
        assertEquals("the next hero", (byte) 1, Emu.get(player, "activeMember"));
        int x = (Integer) Emu.get(player, "x");
        Emu.hold(54, 1000);
        assertTrue("the hero moves after a stage", (Integer) Emu.get(player, "x") > x + 20);

        // The first real stage of the tutorial leads to the base.
        Emu.set(game, "mapId", 4);
        clearStage(game);
        passResults(game);
        assertTrue("the base", Emu.waitFor(7, -1, 30000));
        assertEquals(42, Emu.get(game, "mapId"));
        assertTrue("the walk-in, then the offer", Emu.waitFor(4, 27, 15000));
        assertTrue("the hero walked in", (Integer) Emu.get(player, "x") >= 120);
        Emu.press(53);
        Thread.sleep(6000);
        Emu.press(53);
        assertTrue("back on the base", Emu.waitFor(7, -1, 5000));
        assertEquals("the tutorial is over", (short) 1, ((short[][]) Emu.get(game, "progress"))[0][0]);
        assertEquals("input is free", (short) 0, ((short[]) Emu.get(game, "gameFlags"))[17]);
    }
}
