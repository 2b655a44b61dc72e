/*
 * Two tests, run in name order, share one game and its player. playMap gets into a map by going
 * through the menus to the loading scene 13 and then overwriting mapId and areaId while the load
 * is running, so the map it asks for loads instead of the first stage. Test a stages each key's
 * precondition by writing fields, then checks what 2, 4, 6, 7, 8, 9, 5 and 0 do on map 5. Test b
 * returns to the title and clears map 31 of area 7, then follows the results, the base (map 42),
 * the area results and the victory scene 15 through to the next campaign. The stages write a save,
 * and dropTheSave removes it after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a stage with the keys, and the end of a campaign. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static Object game;
    private static Object player;

    @BeforeClass
    public static void startGame() throws Exception {
        // -6 answers the sound prompt here.
        game = Emu.bootToMenu(-6);
        player = Emu.get(game, "player");
    }

    @AfterClass
    public static void dropTheSave() throws Exception {
        Emu.dropSave();
    }

    // New game after the tutorial: hero, area 1 on the stage map, then the map the test names.
    private static void playMap(int map, int area) throws Exception {
        ((short[][]) Emu.get(game, "progress"))[0][0] = 1;
        ((int[][][]) Emu.get(game, "areaProgress"))[0][1][1] = 3;
        Emu.press(53);
        // The erase-the-save question (sub-state 10) only comes if a save exists, so a short wait
        // that finds nothing lets playMap go on.
        if (Emu.waitFor(4, 10, 1000)) {
            Emu.press(53);
        }
        assertTrue(Emu.waitFor(4, 12, 3000));
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 6, 5000));
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 24, 3000));
        Emu.press(53);
        assertTrue(Emu.waitFor(13, -1, 3000));
        // Written while scene 13 is loading, so the load takes this map and area.
        Emu.set(game, "mapId", map);
        Emu.set(game, "areaId", area);
        assertTrue(Emu.waitFor(7, -1, 15000));
        assertEquals(map, Emu.get(game, "mapId"));
    }

    private static int x() throws Exception {
        return (Integer) Emu.get(player, "x");
    }

    @Test
    public void a_theKeysMoveJumpSwitchCrouchRollFireAndThrow() throws Exception {
        playMap(5, 1);
        int x = x();
        // 800 ms on 6 has to move the hero more than 20 pixels right.
        Emu.hold(54, 800);
        assertTrue("6 walks right", x() > x + 20);
        x = x();
        Emu.hold(52, 400);
        assertTrue("4 walks left", x() < x);

        int ground = (Integer) Emu.get(player, "y");
        // y grows upward: 200 ms after 2 the hero is over 20 pixels above the ground, and 1.5 s
        // later back at exactly the same y.
        Emu.press(50);
        Thread.sleep(200);
        assertTrue("2 jumps", (Integer) Emu.get(player, "y") > ground + 20);
        Thread.sleep(1500);
        assertEquals("and lands", ground, Emu.get(player, "y"));

        short[][][] weapons = (short[][][]) Emu.get(game, "weaponTable");
        // Copies the 24 shorts of weapon row 0 into slot 1 and sets its kind ([1]) to 2, so slot 1
        // holds a weapon for 7 to switch to.
        System.arraycopy(weapons[0][0], 0, weapons[0][1], 0, 24);
        weapons[0][1][1] = 2;
        Emu.press(55);
        Thread.sleep(600);
        assertEquals("7 switches to the second weapon", 1, ((int[]) Emu.get(game, "activeSlot"))[0]);

        // Pressed without a release, so 8 is still held while guarding is checked.
        Emu.call(Emu.canvas(), "keyPressed", 56);
        Thread.sleep(400);
        assertEquals("8 crouches", true, Emu.get(player, "guarding"));
        Emu.call(Emu.canvas(), "keyReleased", 56);
        Thread.sleep(500);
        x = x();
        Emu.press(57);
        Thread.sleep(600);
        // The roll's direction is left open; only the distance is checked.
        assertTrue("9 rolls the way the hero faces", Math.abs(x() - x) > 20);

        Object enemy = ((Object[]) Emu.get(game, "enemies"))[0];
        int[] hp = (int[]) Emu.get(enemy, "hp");
        int before = hp[0];
        // The hero stands 90 pixels left of the enemy, facing right (2), with the camera 60 pixels
        // left of the hero so both are on screen; up to four volleys are fired until the enemy's
        // hp drops.
        int near = (Integer) Emu.get(enemy, "x") - 90;
        Emu.set(player, "x", near);
        Emu.set(player, "baseX", near);
        Emu.set(player, "facing", 2);
        ((int[]) Emu.get(game, "cameraOffset"))[0] = near - 60;
        for (int i = 0; i < 4 && hp[0] == before; i++) {
            Emu.press(53);
            Thread.sleep(800);
        }
        assertTrue("5 fires and the shot hits", hp[0] < before);

        short[] bag = ((short[][][]) Emu.get(game, "equipped"))[0][0];
        // bag[8] set to 0 leaves no grenades, so 0 (key 48) has to raise the hint flag
        // gameFlags[71] instead of throwing.
        bag[8] = 0;
        short[] flags = (short[]) Emu.get(game, "gameFlags");
        // The key acts once the fire pose of the volley above has ended.
        for (int i = 0; i < 5 && flags[71] != 1; i++) {
            Thread.sleep(400);
            Emu.press(48);
        }
        assertEquals("no grenade left: the hint", (short) 1, flags[71]);
    }

    @Test
    public void b_theLastAreaOfACampaignEndsInTheVictoryBanner() throws Exception {
        ((int[]) Emu.get(game, "sceneCounter"))[2] = 0;
        Emu.call(game, "setState", Emu.get(game, "sceneState"), 17);
        assertTrue(Emu.waitFor(4, 0, 15000));
        ((short[]) Emu.get(game, "gameFlags"))[0] = 0;
        ((int[]) Emu.get(game, "menuCursor"))[2] = 0;
        // Area 7 is the campaign's last, which is what brings on the area results and the victory
        // banner.
        playMap(31, 7);
        Emu.clearStage(game);
        Emu.passResults(game);
        assertTrue("the base", Emu.waitFor(7, -1, 40000));
        assertEquals(42, Emu.get(game, "mapId"));
        Thread.sleep(4000);
        // The base's hint box closes on 5; then the hero walks off the left edge.
        Emu.press(53);
        Emu.hold(52, 3000);
        assertTrue("the area results", Emu.waitFor(4, 23, 40000));
        assertEquals((short) 1, ((short[]) Emu.get(game, "gameFlags"))[26]);
        Emu.passResults(game);
        assertTrue("Chiến thắng", Emu.waitFor(15, -1, 40000));
        Thread.sleep(3000);
        Emu.press(53);
        Thread.sleep(1000);
        Emu.press(53);
        assertTrue("the next campaign", Emu.waitFor(4, 11, 30000));
        // cursorState[1] is 1 once the next campaign's screen (sub-state 11) is reached.
        assertEquals(1, ((int[]) Emu.get(game, "cursorState"))[1]);
    }
}
