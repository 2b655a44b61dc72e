/*
 * Drives the rules of one running game directly. The game is booted to the menu once and its frame
 * loop paused. Each test then edits tables and fields, calls one handler at a time, and reads back
 * result codes in gameFlags, gold and the edited rows. A key is set with setKeyState just before
 * the handler that reads it, so each call sees one press. resetProgress runs before every test,
 * while game and player stay in static fields for the whole class; define and pickupAtPlayer
 * prepare what a map would otherwise supply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameScreen3 the shops and the field rest on, called on the running game while its
 * frame loop is paused: the upgrade price, the arms dealer and the warehouse, the equipment
 * menu, the pickups and the level-up.
 */
public class RulesTest {
    private static Object game;
    private static Object player;

    @BeforeClass
    public static void startGame() throws Exception {
        // Booted with -6 at the start prompt; every test in the class works on this one game
        // object.
        game = Emu.bootToMenu(-6);
        // With the loop paused, the direct calls below are the only thing handling keys and
        // changing state between the assertions.
        Emu.set(game, "paused", true);
        Thread.sleep(200);
        Emu.call(game, "resetProgress");
        player = Emu.get(game, "player");
    }

    @Before
    public void newGame() throws Exception {
        Emu.call(game, "resetProgress");
    }

    private static void key(int code) throws Exception {
        // Sets the key to state 1 (pressed); the next handler call reads it.
        Emu.call(game, "setKeyState", code, 1);
    }

    private static short[] flags() throws Exception {
        return (short[]) Emu.get(game, "gameFlags");
    }

    private static int gold() throws Exception {
        return (Integer) Emu.get(game, "gold");
    }

    private static short[][][] table(String name) throws Exception {
        return (short[][][]) Emu.get(game, name);
    }

    @Test
    public void upgradeCostsPriceTimesWeightOnceAndStopsAtLevelNine() throws Exception {
        short[] weapon = table("weaponTable")[0][0];
        weapon[3] = 4;
        weapon[17] = 200;
        weapon[18] = 2;
        weapon[19] = 12;
        Emu.set(game, "gold", 100);
        // gameFlags[105] holds the upgrade result and is cleared, with [103], before each press
        // that should be taken.
        flags()[105] = 0;
        flags()[103] = 0;
        // 200 * (1 + 2 * 2 * 5 * 5 / 100) / 10 * 10 / 10 = 40 (weightTable[4] 5, levelScale 10)
        key(53);
        Emu.call(game, "handleBattleInput");
        // Result 1 is a purchase: 100 - 40 leaves 60 gold, the level goes from 2 to 3, slot 19
        // from 12 to 13, and the price from 200 to 210.
        assertEquals(1, flags()[105]);
        assertEquals(60, gold());
        assertEquals(3, weapon[18]);
        assertEquals(13, weapon[19]);
        assertEquals(210, weapon[17]);
        // flags[105] is still 1 from the purchase, so this press buys nothing.
        key(53);
        Emu.call(game, "handleBattleInput");
        assertEquals("one purchase per press", 60, gold());

        flags()[105] = 0;
        flags()[103] = 0;
        // Level 9 is the cap: the result is 3 and no gold is taken, even with 60 on hand.
        weapon[18] = 9;
        key(53);
        Emu.call(game, "handleBattleInput");
        assertEquals(3, flags()[105]);
        assertEquals(60, gold());

        flags()[105] = 0;
        weapon[18] = 2;
        // With 0 gold against a cost of 40, the result is 2 and the level stays at 2.
        Emu.set(game, "gold", 0);
        key(53);
        Emu.call(game, "handleBattleInput");
        assertEquals("too little gold", 2, flags()[105]);
        assertEquals(2, weapon[18]);
    }

    @Test
    public void armsDealerStoresWhatTheHeroCannotUseAndRefusesAFullWarehouse() throws Exception {
        // Slot 10 is the level the item needs and slot 11 its price; level 9 is set above the
        // hero's level, so the purchase cannot be equipped.
        short[][] stock = (short[][]) Emu.get(game, "partyItems");
        short[] shield = stock[0];
        shield[10] = 9;
        shield[11] = 300;
        shield[2] = 50;
        int[] menu = (int[]) Emu.get(game, "menuCursor");
        menu[2] = 0;
        Emu.call(game, "shiftList", Emu.get(game, "indexList"), Emu.get(game, "partyCount"), -1);
        Emu.set(game, "partyCursor", 0);
        Emu.set(game, "busy", false);
        Emu.set(game, "gold", 1000);
        flags()[101] = 0;
        // Three presses of 5 carry the dealer to a purchase: 1000 - 300 leaves 700. Because the
        // hero's level is below 9, the item goes to the warehouse with result 4, and its level 9
        // is copied to slot 23 of the stored row.
        for (int step = 0; step < 3; step++) {
            key(53);
            Emu.call(game, "handleInput", Emu.get(game, "menuOptions"), menu);
        }
        assertEquals("stored: the hero's level is too low", 4, flags()[101]);
        assertEquals(700, gold());
        assertEquals(1, Emu.get(game, "storeCount"));
        assertEquals(9, ((short[][]) Emu.get(game, "storeItems"))[0][23]);

        // Read again rather than reusing stock, so the edits land in the array the game holds
        // after the purchase.
        stock = (short[][]) Emu.get(game, "partyItems");
        stock[0][10] = 9;
        stock[0][11] = 300;
        Emu.call(game, "shiftList", Emu.get(game, "indexList"), Emu.get(game, "partyCount"), -1);
        Emu.set(game, "partyCursor", 0);
        // Count and capacity both equal the array length, leaving no free slot and no room to
        // grow, so the dealer answers 8 and keeps the 700 gold.
        int size = ((short[][]) Emu.get(game, "storeItems")).length;
        Emu.set(game, "storeCount", size);
        Emu.set(game, "storeCapacity", size);
        flags()[101] = 0;
        key(53);
        Emu.call(game, "handleInput", Emu.get(game, "menuOptions"), menu);
        assertEquals("warehouse full at its largest", 8, flags()[101]);
        assertEquals(700, gold());
    }

    @Test
    public void equipmentMenuCursorStaysOnTheFiveSlots() throws Exception {
        // The slot index runs from 0 to 4: key -1 at 0 and six presses of -2 show it clamps at
        // both ends instead of wrapping.
        flags()[100] = 0;
        Emu.set(game, "selectedSlot", 0);
        key(-1);
        Emu.call(game, "processInput");
        assertEquals(0, Emu.get(game, "selectedSlot"));
        for (int i = 0; i < 6; i++) {
            key(-2);
            Emu.call(game, "processInput");
        }
        assertEquals(4, Emu.get(game, "selectedSlot"));
        // 5 on slot 4 with no accessory stored gives result 8; -4 then opens the warehouse list,
        // result 1.
        key(53);
        Emu.call(game, "processInput");
        assertEquals("no accessory in the warehouse", 8, flags()[100]);
        flags()[100] = 0;
        key(-4);
        Emu.call(game, "processInput");
        assertEquals("the warehouse list", 1, flags()[100]);
    }

    @Test
    public void pickupsRefillGrenadesAndHealthUpToTheirCaps() throws Exception {
        define(64, 65, 79);
        short[] bag = table("equipped")[0][0];
        // Slot 5 is the grenade cap (10) and slot 8 the count; a kind-64 pickup adds 3, so 9 + 3 =
        // 12 is cut to 10.
        bag[5] = 10;
        bag[8] = 9;
        Object grenades = pickupAtPlayer(64);
        Emu.call(game, "applyPickup", grenades);
        assertEquals("3 grenades, capped at 10", 10, bag[8]);
        assertFalse(Emu.get(grenades, "alive").equals(true));
        // At the cap the pickup is refused: it stays alive and the canvas shows its full-grenades
        // notice.
        Object more = pickupAtPlayer(64);
        Emu.call(game, "applyPickup", more);
        assertEquals(10, bag[8]);
        assertTrue("left on the ground", (Boolean) Emu.get(more, "alive"));
        assertEquals("Lựu đạn đã đủ!", true, Emu.get(Emu.canvas(), "showAmmoEmpty"));

        int[] hp = ((int[][]) Emu.get(player, "memberHp"))[0];
        // Health is 10 of 120; a kind-65 pickup fills it to 120, and a second one at full health
        // only raises the full-health notice.
        hp[0] = 10;
        hp[1] = 120;
        Emu.call(game, "applyPickup", pickupAtPlayer(65));
        assertEquals(120, hp[0]);
        Emu.call(game, "applyPickup", pickupAtPlayer(65));
        assertEquals("Đã đủ máu!", true, Emu.get(Emu.canvas(), "showFullHealth"));
    }

    // Loads the sprite definitions a map would have loaded.
    private static void define(int... kinds) throws Exception {
        Object[] defs = (Object[]) Emu.get(game, "spriteDefs");
        for (int kind : kinds) {
            // Only missing definitions are made, so later calls to define leave loaded ones alone.
            if (defs[kind] == null) {
                defs[kind] = Emu.make("Entity", kind);
                Emu.call(game, "loadEntity", kind);
            }
        }
    }

    private static Object pickupAtPlayer(int kind) throws Exception {
        // A fresh, alive pickup on the player's own x and y; activeMember 0 makes member 0's
        // health the one checked.
        Object item = Emu.make("Pickup");
        Emu.set(item, "kind", kind);
        Emu.set(item, "x", Emu.get(player, "x"));
        Emu.set(item, "y", Emu.get(player, "y"));
        Emu.set(item, "alive", true);
        Emu.set(item, "itemFlags", new boolean[] { false, false, true });
        Emu.set(player, "activeMember", (byte) 0);
        // the player holds the pick-up key (8)
        Emu.set(player, "guarding", true);
        return item;
    }

    @Test
    public void aMemberLevelsUpPastTheThresholdWithFullHealth() throws Exception {
        define(79);
        // Level 4 with progress equal to the threshold of 210: levelUp needs progress above it, so
        // 210 leaves level 4 and 211 raises it.
        Emu.set(player, "activeMember", (byte) 0);
        int[] levels = (int[]) Emu.get(player, "memberLevels");
        int[] progress = (int[]) Emu.get(player, "levelProgress");
        int[] threshold = (int[]) Emu.get(player, "levelThreshold");
        int[] hp = ((int[][]) Emu.get(player, "memberHp"))[0];
        levels[0] = 4;
        threshold[0] = 210;
        progress[0] = 210;
        hp[0] = 50;
        Emu.call(game, "levelUp");
        assertEquals("not past the threshold", 4, levels[0]);
        progress[0] = 211;
        Emu.call(game, "levelUp");
        // At level 5 the threshold becomes 5 * 5 * 10 + 50 = 300 and progress resets to 0. Current
        // and maximum health both become (5 * 10 + 90) percent of base[7] + bonus[7].
        assertEquals(5, levels[0]);
        assertEquals(5 * 5 * 10 + 50, threshold[0]);
        assertEquals(0, progress[0]);
        short[] base = (short[]) Emu.get(game, "baseStats");
        short[] bonus = (short[]) Emu.get(game, "bonusStats");
        int max = (5 * 10 + 90) * (base[7] + bonus[7]) / 100;
        assertEquals(max, hp[0]);
        assertEquals(max, hp[1]);
    }
}
