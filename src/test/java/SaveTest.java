import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save and Continue: the record store keeps the progress, and the title offers it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emu.bootToMenu(-6);
    }

    @Test
    public void aFreshStartOffersNoContinue() throws Exception {
        // flags[0] is 0 without a save, and the title cursor sits on the first item.
        assertEquals(0, ((short[]) Emu.get(game, "gameFlags"))[0]);
        assertEquals(0, ((int[]) Emu.get(game, "menuCursor"))[2]);
    }

    @Test
    public void aSavedGameLoadsBackAndContinues() throws Exception {
        Emu.call(game, "resetProgress");
        Object player = Emu.get(game, "player");
        short[] flags = (short[]) Emu.get(game, "gameFlags");
        // flags[0] at 1 marks a saved game.
        flags[0] = 1;
        ((short[][]) Emu.get(game, "progress"))[0][0] = 1;
        Emu.set(game, "gold", 12345);
        ((int[]) Emu.get(player, "memberLevels"))[1] = 7;
        ((short[][][]) Emu.get(game, "weaponTable"))[2][0][18] = 4;
        ((int[]) Emu.get(game, "bestScores"))[5] = 9000;
        Emu.set(game, "storeCount", 3);
        Emu.call(game, "saveGame", 0);

        Emu.call(game, "resetProgress");
        // Cleared by hand, and the level reset to 1, so the asserts below show that loadGame
        // restored them.
        flags[0] = 0;
        assertEquals(1, ((int[]) Emu.get(player, "memberLevels"))[1]);
        Emu.call(game, "loadGame", 0);
        assertEquals(1, flags[0]);
        assertEquals(12345, Emu.get(game, "gold"));
        assertEquals(7, ((int[]) Emu.get(player, "memberLevels"))[1]);
        assertEquals(4, ((short[][][]) Emu.get(game, "weaponTable"))[2][0][18]);
        assertEquals(9000, ((int[]) Emu.get(game, "bestScores"))[5]);
        assertEquals(3, Emu.get(game, "storeCount"));

        ((int[]) Emu.get(game, "menuCursor"))[2] = 1;
        Emu.press(53);
        assertTrue("Continue goes on to the campaign or hero choice", Emu.waitFor(4, 12, 3000));
    }

    @Test
    public void restartedWithTheSaveTheIntroCanBeSkipped() throws Exception {
        // a new start over the save kept above, as GameScreen2 makes its game
        game = Emu.make("GameScreen", Emu.canvas());
        Emu.set(Emu.canvas(), "game", game);
        assertTrue("sound prompt", Emu.waitFor(21, -1, 10000));
        Emu.press(-6);
        assertTrue("the intro", Emu.waitFor(3, -1, 10000));
        assertEquals(1, ((short[]) Emu.get(game, "gameFlags"))[0]);
        // With a save, -7 skips the intro. StartTest shows it does not without one.
        Emu.press(-7);
        assertTrue("skipped", Emu.waitFor(5, -1, 1000));
        assertTrue("main menu", Emu.waitFor(4, 0, 10000));
        // With a save, the title cursor starts on Continue.
        assertEquals("Continue first", 1, ((int[]) Emu.get(game, "menuCursor"))[2]);
    }
}
