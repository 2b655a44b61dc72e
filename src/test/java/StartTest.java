/*
 * Runs the real MIDlet from launch and follows it as a player would. It passes the sound prompt
 * (scene 21) with -6, then the intro (scene 3), then the main menu (scene 4, sub-state 0). After 5
 * it reaches the first map (scene 7, mapId 0), where holding 6 moves the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up through the intro to the first map, in the real GameMIDlet, as a player keys it in. */
public class StartTest {

    @BeforeClass
    public static void startGame() {
        Emu.start("GameMIDlet");
    }

    @Test
    public void startUpReachesTheFirstMapAndThePlayerMoves() throws Exception {
        assertTrue("sound prompt", Emu.waitFor(21, -1, 10000));
        Emu.press(-6);
        assertTrue("the intro", Emu.waitFor(3, -1, 10000));
        Emu.press(-7);
        assertEquals("without a save -7 does not skip it", 3, Emu.scene());
        short[] flags = (short[]) Emu.get(Emu.game(), "gameFlags");
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms, for at most 30 s, until gameFlags[66] reaches 3 (the last intro
        // caption).
        while (flags[66] != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the last caption holds", 3, flags[66]);
        assertTrue("main menu after the intro", Emu.waitFor(4, 0, 15000));
        assertEquals("the title music plays", 0, Emu.get(Emu.game(), "musicTrack"));
        Emu.press(53);
        assertTrue("first map", Emu.waitFor(7, -1, 15000));
        Object game = Emu.game();
        assertEquals(0, Emu.get(game, "mapId"));
        Object player = Emu.get(game, "player");
        int x = (Integer) Emu.get(player, "x");
        Emu.hold(54, 1000);
        assertTrue("moved right", (Integer) Emu.get(player, "x") > x + 40);
    }
}
