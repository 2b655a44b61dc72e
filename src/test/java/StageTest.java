import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The flow of stages in a new game: a cleared stage ends with the results (two pages) and leads to
 * the next tutorial map with the next hero; the first real stage leads to the base, where the hero
 * walks in, the first-visit offer comes up and the tutorial ends. Enemies are cleared by setting
 * their flags, as a kill does.
 */
public class StageTest {

    // The stages saved the game: the tests after this one start without a save again.
    @AfterClass
    public static void dropTheSave() throws Exception {
        // Drops it so the tests after this one start without a save.
        Emu.dropSave();
    }

    @Test
    public void stagesLeadThroughTheTutorialToTheBase() throws Exception {
        Object game = Emu.bootToMenu(-6);
        ((short[][]) Emu.get(game, "progress"))[0][0] = 0;
        Emu.press(53);
        // Sub-state 10 does not always come up, so 5 is pressed only if it does.
        if (Emu.waitFor(4, 10, 1000)) {
            Emu.press(53);
        }
        assertTrue("tutorial map 0", Emu.waitFor(7, -1, 15000));
        assertEquals(0, Emu.get(game, "mapId"));
        Object player = Emu.get(game, "player");
        assertEquals((byte) 0, Emu.get(player, "activeMember"));

        Emu.clearStage(game);
        Emu.passResults(game);
        assertTrue("tutorial map 1", Emu.waitFor(7, -1, 30000));
        assertEquals(1, Emu.get(game, "mapId"));
        assertEquals("the next hero", (byte) 1, Emu.get(player, "activeMember"));
        int x = (Integer) Emu.get(player, "x");
        // Holding 6 for a second must move the hero more than 20, showing that input was freed
        // after the results.
        Emu.hold(54, 1000);
        assertTrue("the hero moves after a stage", (Integer) Emu.get(player, "x") > x + 20);

        // The first real stage of the tutorial leads to the base.
        Emu.set(game, "mapId", 4);
        Emu.clearStage(game);
        Emu.passResults(game);
        assertTrue("the base", Emu.waitFor(7, -1, 30000));
        // The base is map 42.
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
