/*
 * Boots the game once and checks the title menus by pressing keys and reading the scene and
 * sub-state. The method order is not fixed, so backToTheMainMenu puts the game back on main-menu
 * sub-state 0 before every test, whatever the last test left. If a map was started, it waits for
 * play, zeroes sceneCounter[2] and forces scene state 17 until the title returns. It then clears
 * gameFlags[0] (in these tests, nonzero stands for a saved game), the carousel cursor
 * menuCursor[2] and progress[0][0], so each test sets only what it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of the title screen, keyed in through the real GameMIDlet. */
public class MenuTest {
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emu.bootToMenu(53);
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        // Scene 4 holds the title menus; any other scene means a test started a map.
        if (Emu.scene() != 4) {
            // A map was started: back to the title the way the pause menu leaves a map.
            assertTrue(Emu.waitFor(7, -1, 15000));
            ((int[]) Emu.get(game, "sceneCounter"))[2] = 0;
            Emu.call(game, "setState", Emu.get(game, "sceneState"), 17);
            assertTrue(Emu.waitFor(4, 0, 15000));
        } else if (Emu.subState() != 0) {
            Emu.call(game, "setState", Emu.get(game, "subState"), 0);
        }
        flags()[0] = 0;
        ((int[]) Emu.get(game, "menuCursor"))[2] = 0;
        ((short[][]) Emu.get(game, "progress"))[0][0] = 0;
        // Gives the game a moment to draw the reset menu before keys are pressed.
        Thread.sleep(200);
    }

    private static short[] flags() throws Exception {
        return (short[]) Emu.get(game, "gameFlags");
    }

    private static int cursor() throws Exception {
        return ((int[]) Emu.get(game, "menuCursor"))[2];
    }

    private static int volume() throws Exception {
        // A static call on SoundPlayer, with channel 1.
        return (Byte) Emu.call("SoundPlayer", "getVolume", (byte) 1);
    }

    @Test
    public void carouselSkipsContinueWithoutASave() throws Exception {
        // Without a save, 6 from New game (0) lands on 2 and 4 goes back to 0, so Continue (1) is
        // skipped; once gameFlags[0] is 1, the same 6 stops on 1.
        Emu.press(54);
        assertEquals(2, cursor());
        Emu.press(52);
        assertEquals(0, cursor());
        flags()[0] = 1;
        Emu.press(54);
        assertEquals(1, cursor());
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        flags()[0] = 1;
        // A save makes New game ask first (sub-state 10); -7 declines and leaves the cursor on
        // Continue.
        Emu.press(53);
        assertTrue("erases the save?", Emu.waitFor(4, 10, 2000));
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 0, 2000));
        assertEquals("back on Continue", 1, cursor());
        // 4 steps back to New game; 53 opens the question and 53 again accepts it, and with
        // progress[0][0] at 0 the tutorial, map 0, loads in scene 13.
        Emu.press(52);
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 10, 2000));
        Emu.press(53);
        assertTrue("the tutorial loads", Emu.waitFor(13, -1, 3000));
        assertEquals(0, Emu.get(game, "mapId"));
    }

    @Test
    public void afterTheTutorialANewGameGoesThroughHeroVariantAreaAndStage() throws Exception {
        ((short[][]) Emu.get(game, "progress"))[0][0] = 1;
        Emu.press(53);
        assertTrue("hero select", Emu.waitFor(4, 12, 2000));
        // 6 moves to the second hero and -7 opens its variant screen; the activeMember check then
        // proves that hero 1 was the one taken.
        Emu.press(54);
        assertEquals(1, cursor());
        Emu.press(-7);
        assertTrue("hero variant", Emu.waitFor(4, 13, 2000));
        Emu.press(53);
        assertTrue("the chosen hero, then the area map", Emu.waitFor(4, 6, 5000));
        assertEquals((byte) 1, Emu.get(Emu.get(game, "player"), "activeMember"));
        Emu.press(53);
        assertTrue("stage list", Emu.waitFor(4, 24, 2000));
        Emu.press(53);
        assertTrue("the stage loads", Emu.waitFor(13, -1, 3000));
        // The first stage of the first area is map 4.
        assertEquals(4, Emu.get(game, "mapId"));
    }

    @Test
    public void settingsStepTheVolumeAndKeepIt() throws Exception {
        Emu.press(54);
        Emu.press(53);
        assertTrue("settings", Emu.waitFor(4, 2, 2000));
        int before = volume();
        Emu.press(52);
        assertEquals(before - 1, volume());
        // A fresh SoundPlayer reads the volume back from the record store, so the step lowered by
        // 4 has to survive it; 6 then restores the starting step.
        Emu.make("SoundPlayer");
        assertEquals("read back from the record store", before - 1, volume());
        Emu.press(54);
        assertEquals(before, volume());
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 0, 2000));
    }

    @Test
    public void helpTurnsPagesAndAboutGoesBack() throws Exception {
        Emu.press(54);
        Emu.press(54);
        Emu.press(53);
        assertTrue("help", Emu.waitFor(4, 3, 2000));
        Emu.press(54);
        // 6 on the help screen turns to page 1 (modeIndex); -11 then leaves it.
        assertEquals(1, Emu.get(game, "modeIndex"));
        Emu.press(-11);
        assertTrue(Emu.waitFor(4, 0, 2000));
        for (int i = 0; i < 3; i++) {
            Emu.press(54);
        }
        Emu.press(53);
        assertTrue("about", Emu.waitFor(4, 4, 2000));
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 0, 2000));
    }
}
