import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up to the first map through the real GameMIDlet, as a player keys it in. */
public class StartTest {

    @BeforeClass
    public static void startGame() {
        Emu.start("GameMIDlet");
    }

    @Test
    public void startUpReachesTheFirstMapAndThePlayerMoves() throws Exception {
        assertTrue("sound prompt", Emu.waitFor(21, -1, 10000));
        Emu.press(-6);
        assertTrue("main menu", Emu.waitFor(4, 0, 10000));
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
