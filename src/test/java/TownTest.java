/*
 * Walks one game into the base, then runs its tests in name order, each starting where the last
 * left off. They cover the kiosks, the arms dealer, the cheat offer, the lucky draw and the
 * in-game menu, then leave by the edge (f) and use the pause menu on the stage reached (g). Kiosks
 * are reached by placing the player beside a kiosk person instead of walking. Hint boxes are
 * closed first because they hold keys. The save made in g is dropped after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The base (map 42): its kiosks and shops, the cheat offer of a shop, the menus, and leaving it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    private static Object game;
    private static Object player;

    @BeforeClass
    public static void walkIntoTheBase() throws Exception {
        game = Emu.bootToMenu(-6);
        player = Emu.get(game, "player");
        ((short[][]) Emu.get(game, "progress"))[0][0] = 1;
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 12, 3000));
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 6, 5000));
        // From sub-state 6, 4 twice then 5 leads to the base.
        Emu.press(52);
        Emu.press(52);
        Emu.press(53);
        assertTrue("the base", Emu.waitFor(7, -1, 15000));
        assertEquals(42, Emu.get(game, "mapId"));
    }

    @AfterClass
    public static void dropTheSave() throws Exception {
        Emu.dropSave();
    }

    private static short[] flags() throws Exception {
        return (short[]) Emu.get(game, "gameFlags");
    }

    private static int gold() throws Exception {
        return (Integer) Emu.get(game, "gold");
    }

    // A hint box (gameFlags[5] 1) takes keys only after its lockout.
    private static void closeHints() throws Exception {
        // At most four tries, 2.5 s apart, so a hint that never closes cannot stall the test.
        for (int i = 0; i < 4 && flags()[5] == 1; i++) {
            Thread.sleep(2500);
            Emu.press(53);
        }
    }

    // Stands at kiosk i (upgrade, arms dealer, lucky draw, equipment) and presses 5.
    private static void openKiosk(int i, int subState) throws Exception {
        closeHints();
        Object person = ((Object[]) Emu.get(game, "parties"))[i];
        // Stands 5 pixels left of the kiosk person, with x and baseX moved together.
        int x = (Integer) Emu.get(person, "x") - 5;
        Emu.set(player, "x", x);
        Emu.set(player, "baseX", x);
        Thread.sleep(300);
        // Presses 5 at most three times, each after 1.5 s without the shop and after any new hint
        // is closed.
        for (int tries = 0; tries < 3 && !Emu.waitFor(4, subState, 1500); tries++) {
            closeHints();
            Emu.press(53);
        }
        assertTrue("shop " + subState, Emu.waitFor(4, subState, 1000));
    }

    private static void backToTheBase() throws Exception {
        // Presses -7 at most three times to back out of nested pages.
        for (int i = 0; i < 3 && !Emu.waitFor(7, -1, 1500); i++) {
            Emu.press(-7);
        }
        assertTrue("back on the base", Emu.waitFor(7, -1, 3000));
    }

    @Test
    public void a_eachKioskOpensItsShop() throws Exception {
        // The sub-state each kiosk, 0 to 3, opens.
        int[] shops = { 15, 16, 17, 25 };
        for (int i = 0; i < shops.length; i++) {
            openKiosk(i, shops[i]);
            backToTheBase();
        }
    }

    @Test
    public void b_theArmsDealerSellsEquipmentAndBuysWhatIsStored() throws Exception {
        openKiosk(1, 16);
        ((int[]) Emu.get(player, "memberLevels"))[0] = 20;
        int start = gold();
        for (int i = 0; i < 3; i++) {
            Emu.press(53);
        }
        assertEquals("bought and equipped", (short) 3, flags()[101]);
        assertTrue(gold() < start);
        assertEquals("the old bag went to the warehouse", 1, Emu.get(game, "storeCount"));
        Emu.press(53);
        assertEquals((short) 0, flags()[101]);
        // Key 6 turns to the sell page (menuCursor[2] 1), where two presses of 5 sell the one
        // stored item for gold.
        Emu.press(54);
        assertEquals("the sell page", 1, ((int[]) Emu.get(game, "menuCursor"))[2]);
        int afterBuy = gold();
        Emu.press(53);
        Emu.press(53);
        assertEquals(0, Emu.get(game, "storeCount"));
        assertTrue("sold", gold() > afterBuy);
        Emu.press(53);
        backToTheBase();
    }

    @Test
    public void c_aShopWithoutGoldOffersTheCheatWhichGivesOnceAndCanBeDeclined() throws Exception {
        openKiosk(0, 15);
        // With 0 gold a buy gives result 2, and the next 5 opens the cheat offer (sub-state 27,
        // sceneIndex 6).
        Emu.set(game, "gold", 0);
        Emu.press(53);
        assertEquals("no gold", (short) 2, flags()[105]);
        Emu.press(53);
        assertTrue("the offer", Emu.waitFor(4, 27, 2000));
        assertEquals(6, Emu.get(game, "sceneIndex"));
        // -7 declines: nextScene 4 leads back to the shop with gold still at 0.
        Emu.press(-7);
        assertEquals("declined", (byte) 4, Emu.get(game, "nextScene"));
        Emu.press(53);
        assertTrue("back to the shop", Emu.waitFor(4, 15, 2000));
        assertEquals(0, gold());

        flags()[105] = 0;
        Emu.press(53);
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 27, 2000));
        // Accepting gives 50000 at once; the 5.5 s wait comes before the press that returns to the
        // shop.
        Emu.press(53);
        assertEquals("granted at once", 50000, gold());
        Thread.sleep(5500);
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 15, 2000));

        Emu.set(game, "gold", 0);
        flags()[105] = 0;
        Emu.press(53);
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 27, 2000));
        // The offer still opens, but accepting it a second time gives nothing.
        Emu.press(53);
        assertEquals("only once", 0, gold());
        backToTheBase();
    }

    @Test
    public void d_theLuckyDrawStopsOnARow() throws Exception {
        openKiosk(2, 17);
        Emu.press(53);
        // Result 3 while the reel spins. The stop key is pressed only once flags[91] reaches 6,
        // within one 10 s budget shared with the wait for result 5.
        assertEquals("spinning", (short) 3, flags()[99]);
        long end = System.currentTimeMillis() + 10000;
        while (flags()[91] < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Emu.press(53);
        while (flags()[99] != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("stopped", (short) 5, flags()[99]);
        // The prize row pickList[1] must match the row the reel shows in flags[95]. -7 then asks
        // whether to leave the prize (12), and 5 clears it to 0.
        assertEquals("on the row the reel shows", flags()[95], ((int[]) Emu.get(game, "pickList"))[1]);
        Emu.press(-7);
        assertEquals("leave the prize?", (short) 12, flags()[99]);
        Emu.press(53);
        assertEquals((short) 0, flags()[99]);
        backToTheBase();
    }

    @Test
    public void e_theInGameMenuTurnsItsTabs() throws Exception {
        closeHints();
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 18, 2000));
        int[] menu = (int[]) Emu.get(game, "menuCursor");
        // -7 opens the menu on tab 1; key 6 steps to tab 2 and then wraps to 0.
        assertEquals(1, menu[2]);
        Emu.press(54);
        assertEquals(2, menu[2]);
        Emu.press(54);
        assertEquals(0, menu[2]);
        backToTheBase();
    }

    @Test
    public void f_walkingOffTheEdgeLeavesTheBase() throws Exception {
        closeHints();
        // Placed at x 30, holding 4 for 1.5 s walks off the left edge. The scene may already be 4
        // when the first wait starts, and the stage map may show sub-state 6 or 24.
        Emu.set(player, "x", 30);
        Emu.set(player, "baseX", 30);
        Emu.hold(52, 1500);
        assertTrue("leaving", Emu.waitFor(16, -1, 3000) || Emu.scene() == 4);
        assertTrue("the stage map", Emu.waitFor(4, 6, 15000) || Emu.waitFor(4, 24, 1000));
    }

    @Test
    public void g_thePauseMenuOpensSettingsAndSavesAndAsksBeforeLeaving() throws Exception {
        // f may leave the stage map on sub-state 6; 6 then 5 moves it to 24.
        if (Emu.subState() == 6) {
            Emu.press(54);
            Emu.press(53);
        }
        assertTrue(Emu.waitFor(4, 24, 3000));
        Emu.press(53);
        assertTrue("a stage", Emu.waitFor(7, -1, 15000));
        closeHints();
        Emu.press(-6);
        assertTrue("pause menu", Emu.waitFor(4, 1, 2000));
        // Key 8 once then 5 opens settings (sub-state 2) with uiData[54] loaded; after -7, three
        // presses of 8 reach the save page (26).
        Emu.press(56);
        Emu.press(53);
        assertTrue("settings", Emu.waitFor(4, 2, 2000));
        assertNotNull("its page is loaded", ((Object[]) Emu.get(game, "uiData"))[54]);
        Emu.press(-7);
        assertTrue(Emu.waitFor(4, 1, 2000));
        for (int i = 0; i < 3; i++) {
            Emu.press(56);
        }
        Emu.press(53);
        assertTrue("save page", Emu.waitFor(4, 26, 2000));
        Emu.press(53);
        // flags[0] is 1 after saving; dropTheSave removes this save when the class ends.
        assertEquals("saved", (short) 1, flags()[0]);
        Emu.press(53);
        assertTrue(Emu.waitFor(4, 1, 2000));
        Emu.press(56);
        Emu.press(53);
        // gameFlags[37] at 1 is the return question; -7 clears it and stays in scene 4, while 5
        // twice goes on to the main menu.
        assertEquals("return to the main menu?", (short) 1, flags()[37]);
        Emu.press(-7);
        assertEquals((short) 0, flags()[37]);
        assertEquals(4, Emu.scene());
        Emu.press(53);
        Emu.press(53);
        assertTrue("the main menu", Emu.waitFor(4, 0, 15000));
    }
}
