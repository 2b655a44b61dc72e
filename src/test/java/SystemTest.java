/*
 * The tests share one game booted with -7 at the sound prompt and run in name order. The pause
 * test starts from the menu the first test leaves, and the quit test ends the game. They check the
 * muted volume, pause scene 22 on hideNotify, and the two-step quit from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound off at the start prompt, the phone hiding the game, and leaving it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {
    private static Object game;

    @BeforeClass
    public static void startGameWithoutSound() throws Exception {
        game = Emu.bootToMenu(-7);
    }

    @Test
    public void mutedAtThePromptNoMusicPlays() throws Exception {
        assertEquals((byte) 0, Emu.call("SoundPlayer", "getVolume", (byte) 1));
        assertEquals(-1, Emu.get(game, "musicTrack"));
    }

    @Test
    public void pauseWhenHiddenUntilFiveIsPressed() throws Exception {
        // Music is started by hand so that resuming can be seen to restore track 0.
        Emu.call(game, "playMusic", 0, -1, 1);
        Emu.call(Emu.canvas(), "hideNotify");
        assertEquals(22, Emu.scene());
        assertEquals(-1, Emu.get(game, "musicTrack"));
        Emu.call(Emu.canvas(), "showNotify");
        Emu.press(54);
        // Key 6 does not resume; only 5 does.
        assertEquals(22, Emu.scene());
        Emu.press(53);
        assertTrue("back where it was", Emu.waitFor(4, 0, 2000));
        assertEquals("with its music", 0, Emu.get(game, "musicTrack"));
    }

    @Test
    public void quitAsksFirstThenEndsTheGame() throws Exception {
        Emu.press(52);
        Emu.press(53);
        assertTrue("quit?", Emu.waitFor(4, 38, 2000));
        // -7 declines the quit question and returns to sub-state 0; -6 then confirms it and stops
        // the canvas.
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 0, 2000));
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 38, 2000));
        Emu.press(-6);
        assertEquals(true, Emu.get(Emu.canvas(), "stopped"));
    }
}
