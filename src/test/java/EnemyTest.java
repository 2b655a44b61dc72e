import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemies of a timed-exit stage (map 7) attack the hero, the boss shows its bar and breaks
 * up into drops, and a hero who falls is offered the revive and comes back alive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    private static Object game;
    private static Object player;

    @BeforeClass
    public static void startMapSeven() throws Exception {
        // -7 answers the sound prompt here; MenuTest answers it with 53 and PlayTest with -6.
        game = Emu.bootToMenu(-7);
        ((short[][]) Emu.get(game, "progress"))[0][0] = 1;
        Emu.press(53);
        assertTrue("hero select", Emu.waitFor(4, 12, 2000));
        Emu.press(53);
        assertTrue("area map", Emu.waitFor(4, 6, 5000));
        Emu.press(53);
        assertTrue("stage list", Emu.waitFor(4, 24, 2000));
        // the fourth stage of the first area is open
        ((int[][][]) Emu.get(game, "areaProgress"))[0][1][1] = 3;
        // Three -2 presses step down the stage list to the fourth entry, the one the areaProgress
        // write opened; the mapId check below confirms it is map 7.
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(53);
        assertTrue("the stage loads", Emu.waitFor(7, -1, 15000));
        assertEquals(7, Emu.get(game, "mapId"));
        player = Emu.get(game, "player");
        // Lets the first frames of play run before the tests start moving actors.
        Thread.sleep(500);
    }

    /**
     * java.lang.reflect.Array reads the element whatever the array's component type is.
     */
    private static Object enemy(int i) throws Exception {
        return Array.get(Emu.get(game, "enemies"), i);
    }

    /**
     * Returns the first enemy of kind 47 or above, or null if there is none, which test b asserts
     * against.
     */
    private static Object boss() throws Exception {
        Object list = Emu.get(game, "enemies");
        for (int i = 0; i < Array.getLength(list); i++) {
            // the timed-exit map's boss is its exit, kinds 53 to 56
            if ((Integer) Emu.get(Array.get(list, i), "kind") >= 47) {
                return Array.get(list, i);
            }
        }
        return null;
    }

    /**
     * The live {current, max} pair of the active hero, so writes through it change the game's own
     * hp.
     */
    private static int[] hp() throws Exception {
        return ((int[][]) Emu.get(player, "memberHp"))[(Byte) Emu.get(player, "activeMember")];
    }

    /**
     * Both x and baseX are written, so the new spot also becomes the anchor that movement resolves
     * from.
     */
    private static void moveTo(Object actor, int x) throws Exception {
        Emu.set(actor, "x", x);
        Emu.set(actor, "baseX", x);
    }

    private static short[] flags() throws Exception {
        return (short[]) Emu.get(game, "gameFlags");
    }

    @Test
    public void a_aSoldierInViewRunsItsAttackAndHurtsTheHero() throws Exception {
        // The max is raised before the current value so the hero can take six seconds of attacks
        // without falling.
        hp()[1] = 5000;
        hp()[0] = 5000;
        Object soldier = enemy(0);
        moveTo(soldier, 200);
        Thread.sleep(6000);
        assertTrue("never the idle script 0", (Integer) Emu.get(soldier, "target") != 0);
        assertTrue("shot or struck", hp()[0] < 5000);
        moveTo(soldier, 2000);
    }

    @Test
    public void b_theBossShowsItsBarAndBreaksUpIntoDrops() throws Exception {
        Object boss = boss();
        assertNotNull("a boss on the timed-exit map", boss);
        Emu.set(game, "exitShown", true);
        moveTo(boss, 200);
        Thread.sleep(1500);
        assertTrue("in play", ((boolean[]) Emu.get(boss, "itemFlags"))[2]);
        int[] bossHp = (int[]) Emu.get(boss, "hp");
        Object bar = Array.get(Emu.get(game, "uiData"), 5);
        // The bar's width is current hp times 214 over max: a boss at 300 of 600 hp gives 107.
        assertEquals("the bar", bossHp[0] * 214 / bossHp[1], ((int[][]) Emu.get(bar, "dataTable"))[0][4]);
        // a killing hit, as the shots leave it
        bossHp[0] = 0;
        Emu.call(game, "setState", Emu.get(boss, "hitBox"), 2);
        // Clears any paused state, score, move bits and pending move (-1 is none), so nothing in
        // progress holds off the death.
        Emu.set(boss, "paused", true);
        Emu.set(boss, "score", 0);
        Emu.set(boss, "moveFlags", 0);
        Emu.set(boss, "pending", -1);
        // Waits six seconds for the death to play out and the drops to be made.
        Thread.sleep(6000);
        assertFalse("gone", (Boolean) Emu.get(boss, "alive"));
        assertNotNull("its drops", Array.get(Emu.get(boss, "members"), 0));
    }

    @Test
    public void c_aFallenHeroIsOfferedTheReviveAndComesBack() throws Exception {
        // Max 120 with current 1: the next hit fells the hero, and after the revive the full 120
        // is expected back.
        hp()[1] = 120;
        hp()[0] = 1;
        moveTo(enemy(0), 200);
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s until gameFlags[5] reaches 2, the revive offer.
        while (flags()[5] != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("the revive offer", 2, flags()[5]);
        assertTrue("fallen", ((boolean[]) Emu.get(player, "itemFlags"))[0]);
        // Every enemy leaves the area so none can fell the hero again once it is revived.
        for (int i = 0; i < Array.getLength(Emu.get(game, "enemies")); i++) {
            moveTo(enemy(i), 2000);
        }
        Emu.press(-6);
        assertTrue("the revive, as cheat offer 5", Emu.waitFor(4, 27, 3000));
        assertEquals(5, Emu.get(game, "sceneIndex"));
        Emu.press(-6);
        Thread.sleep(5500);
        Emu.press(-6);
        assertTrue("back on the map", Emu.waitFor(7, -1, 3000));
        assertEquals(120, hp()[0]);
        assertFalse("alive", ((boolean[]) Emu.get(player, "itemFlags"))[0]);
        assertFalse((Boolean) Emu.get(game, "animationPaused"));
        // Two more seconds of play with gameFlags[5] still 0 show that the offer is not raised
        // again.
        Thread.sleep(2000);
        assertEquals("no second offer", 0, flags()[5]);
    }
}
