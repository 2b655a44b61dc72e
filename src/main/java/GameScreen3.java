import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game state and its rules: the shared state of the game, input handling of the field, the
 * menus and the shops, entity scripts and animation, loading of sprites and data. GameScreen
 * extends it with the scene machine and the per-frame update and drawing.
 */
public class GameScreen3 extends GameUtil {
    // The big table of game variables; GameScreen2 reads [71] and [91] to [95].
    public short[] gameFlags = new short[120];
    // {current, previous} scene, and the menu sub-state of scene 4; both set by setState.
    public byte[] sceneState = new byte[2];
    public byte[] subState = new byte[2];
    // Six (counter, limit) pairs: [0]/[1] scene timer, [2]/[3] loading step.
    public int[] sceneCounter = new int[12];
    // Six (counter, limit) pairs of the text effects: [4]/[5] blink, [6]/[7] hint time, [8]/[9]
    // message frame blink, [10]/[11] description scroll.
    public int[] textVars = new int[] { 0, 0, 0, 0, 0, 35, 0, 35, 0, 7, 0, 0 };
    // Camera position, and the rectangle it is kept in: {minX, maxX, maxY, minY}.
    public int[] cameraOffset = new int[2];
    public static int[] cameraBounds = new int[4];
    // Menu cursor: [0] entry id, [1] previous id, [2] cursor index.
    public int[] menuCursor = new int[3];
    // The key code of the last press; handlers clear it once they act on it.
    public int lastKey;
    private int[] keyStates = new int[80];
    // A menu or dialog is open over the field.
    public boolean busy;
    // [0] chosen campaign, [1] highest unlocked campaign.
    public int[] cursorState = new int[2];
    // [0][0] is 0 until the tutorial is done.
    public short[][] progress = new short[1][1];
    // Statistics of the stage in play, zeroed when it starts.
    public int[] counters = new int[8];
    // Sprite definitions by kind, and the images they draw from.
    public Entity[] spriteDefs = new Entity[173];
    public Image[] images = new Image[60];
    public Image spareWeaponImage;
    public Image swapTemp;
    public UiData[] uiData = new UiData[79];
    public GameScreen2 renderer;
    // The objects of the map in play.
    public Party[] enemies;
    public Party[] monsters;
    public Party[] turrets;
    public Party[] bosses;
    public Party[] companions;
    public Pickup[] mapPickups;
    public JumpController player;
    // Weapons (two per hero), equipment (grenades, shield, accessory per hero), the active weapon.
    public short[][][] weaponTable = new short[3][2][24];
    public short[][][] equipped = new short[3][3][24];
    public int[] activeSlot = new int[3];
    public short[] baseStats = new short[13];
    public short[] bonusStats = new short[13];
    // The shared warehouse, and the window of rows a list shows.
    public short[][] storeItems = new short[30][24];
    public int storeCount;
    public int storeCapacity = 10;
    public int[] indexList = new int[5];
    public int storeCursor;
    // The stock of the arms dealer.
    public short[][] partyItems;
    public int partyCount;
    public int partyCursor;
    public int gold;
    public int mapId;
    public int areaId;
    public int mapWidth;
    public int mapHeight;
    public int[] bestScores = new int[45];
    public int lastStage;
    // The cheat offer on show, and its dialog type; both read by GameScreen2.drawDialog.
    public static int sceneIndex;
    public static byte nextScene;
    public int gamePhase;
    public boolean timeoutArmed;
    public long timeoutStart;
    // Stops updateState (GameScreen2.run) while set: the phone has hidden the game.
    public boolean paused;
    public boolean redrawNeeded;
    // The equipped weapon kind, as last shown.
    public byte weaponKind;
    // Enemy kinds of each map, the actor scripts, the player's script table and the drop pairs.
    public short[][] mapEnemies;
    public short[][][] actorTables;
    public short[][] playerTable;
    public byte[][] dropTable;
    // Sprite ids whose images are loaded (-1 is a free slot).
    public int[] loadedSets = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    public final void loadImages() {
        if (null == images[0]) {
            // Only slot 0 is loaded lazily, and only once; the sprite set is handed the array on
            // every call, loaded or not.
            images[0] = loadImage("/s60/01.png");
        }
        renderer.drawImageCentered(images);
    }

    public final void applyPickup(Pickup pickup) {
        int w;
        int h;
        int x;
        int y;
        int ph;
        int px;
        int pw;
        int py;
        if (pickup == null) {
            return;
        }
        // The pickup is live only while alive and flag 2 is set; consuming it clears both, so one
        // item cannot be collected twice.
        if (pickup.alive && pickup.itemFlags[2]) {
            w = spriteDefs[pickup.kind].frameBounds[pickup.frameId][2] - spriteDefs[pickup.kind].frameBounds[pickup.frameId][0];
            h = spriteDefs[pickup.kind].frameBounds[pickup.frameId][3] - spriteDefs[pickup.kind].frameBounds[pickup.frameId][1];
            // Facing 1 mirrors the hit box about x. With a box of [2,0,10,16] and x 100,
            // facing 1 gives x 90, otherwise x 102; the width is 8 either way.
            x = pickup.facing == 1 ? pickup.x - spriteDefs[pickup.kind].frameBounds[pickup.frameId][2] : pickup.x + spriteDefs[pickup.kind].frameBounds[pickup.frameId][0];
            y = pickup.y - spriteDefs[pickup.kind].frameBounds[pickup.frameId][1];
            ph = spriteDefs[player.kind].frameBounds[player.frameId][3] - spriteDefs[player.kind].frameBounds[player.frameId][1];
            // The player's box mirrors unless facing is 2, the opposite test from the pickup's box
            // above.
            px = player.facing == 2 ? player.x + spriteDefs[player.kind].frameBounds[player.frameId][0] : player.x - spriteDefs[player.kind].frameBounds[player.frameId][2];
            py = player.y - spriteDefs[player.kind].frameBounds[player.frameId][1];
            pw = spriteDefs[player.kind].frameBounds[player.frameId][2] - spriteDefs[player.kind].frameBounds[player.frameId][0];
            // checkCollision signals an overlap by returning 1000; any other value means no
            // contact.
            if (checkCollision(pickup.bounds, x, y, w, h, player.bounds, px, py, pw, ph, 4) == 1000) {
                // This effect plays on any contact while the cooldown is spent, whether or not the
                // player picks up (holds key 8, guarding).
                if (player.frameData[39][8] <= 0) {
                    startAnimation(player, 8, 109, player.x, player.y, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                    playOnce(79, 109, 1);
                }
                if (player.guarding) {
                    if (pickup.kind == 64) {
                        // The cap is stat 5 scaled by the summed bonus percent. With stat 5 at 100
                        // and a bonus of 50, the cap is 50: a value of 49 becomes 52 and is
                        // clamped to 50.
                        if (equipped[player.activeMember][0][8] < equipped[player.activeMember][0][5] * (baseStats[12] + bonusStats[12]) / 100) {
                            equipped[player.activeMember][0][8] = (short) (equipped[player.activeMember][0][8] + 3);
                            if (equipped[player.activeMember][0][8] > equipped[player.activeMember][0][5] * (baseStats[12] + bonusStats[12]) / 100) {
                                equipped[player.activeMember][0][8] = (short) (equipped[player.activeMember][0][5] * (baseStats[12] + bonusStats[12]) / 100);
                            }
                            gameFlags[71] = 0;
                            player.paused = false;
                            startPlayerEffect(gameFlags[86], 88, 79);
                            pickup.alive = false;
                            pickup.itemFlags[2] = false;
                        } else {
                            renderer.showAmmoEmpty = true;
                        }
                    } else if (pickup.kind == 65) {
                        if (player.memberHp[player.activeMember][0] < player.memberHp[player.activeMember][1]) {
                            player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                            startPlayerEffect(gameFlags[86], 91, 79);
                            healCount++;
                            pickup.alive = false;
                            pickup.itemFlags[2] = false;
                        } else {
                            renderer.showFullHealth = true;
                        }
                    } else if (pickup.kind == 66) {
                        if (player.memberHp[player.activeMember][0] < player.memberHp[player.activeMember][1]) {
                            player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][0] + 200;
                            startPlayerEffect(gameFlags[86], 90, 79);
                            healCount++;
                            pickup.alive = false;
                            pickup.itemFlags[2] = false;
                        } else {
                            renderer.showFullHealth = true;
                        }
                    } else if (pickup.kind == 67) {
                        if (player.memberHp[player.activeMember][0] < player.memberHp[player.activeMember][1]) {
                            player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][0] + 50;
                            startPlayerEffect(gameFlags[86], 89, 79);
                            healCount++;
                            pickup.alive = false;
                            pickup.itemFlags[2] = false;
                        } else {
                            renderer.showFullHealth = true;
                        }
                    }
                    // Any branch can push memberHp past its maximum (+200 or +50), so this clamps it
                    // back to memberHp[activeMember][1].
                    if (player.memberHp[player.activeMember][0] > player.memberHp[player.activeMember][1]) {
                        player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                    }
                }
            }
        }
    }

    public final void checkKiosk(Pickup kiosk) {
        int w;
        int h;
        int x;
        int y;
        int ph;
        int px;
        int pw;
        int py;
        if (kiosk == null) {
            return;
        }
        if (kiosk.alive && kiosk.itemFlags[2]) {
            w = spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][2] - spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][0];
            h = spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][3] - spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][1];
            x = kiosk.facing == 1 ? kiosk.x - spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][2] : kiosk.x + spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][0];
            y = kiosk.y - spriteDefs[kiosk.kind].frameBounds[kiosk.frameId][1];
            ph = spriteDefs[player.kind].frameBounds[player.frameId][3] - spriteDefs[player.kind].frameBounds[player.frameId][1];
            px = player.facing == 2 ? player.x + spriteDefs[player.kind].frameBounds[player.frameId][0] : player.x - spriteDefs[player.kind].frameBounds[player.frameId][2];
            py = player.y - spriteDefs[player.kind].frameBounds[player.frameId][1];
            pw = spriteDefs[player.kind].frameBounds[player.frameId][2] - spriteDefs[player.kind].frameBounds[player.frameId][0];
            if (checkCollision(kiosk.bounds, x, y, w, h, player.bounds, px, py, pw, ph, 4) == 1000) {
                // Confirming changes the weapon outright; otherwise contact may only set a prompt
                // (gameFlags[65]).
                if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-5) == 1) {
                    setKeyState(lastKey, 0);
                    if (kiosk.kind == 154 || kiosk.kind == 155 || kiosk.kind == 156 || kiosk.kind == 171) {
                        // Ids 154..156 map to 0..2; 171 gives 17, which is clamped to 3. The 132
                        // group maps the same way, with 170 to 3.
                        gameFlags[106] = (short) (kiosk.kind - 154 > 3 ? 3 : kiosk.kind - 154);
                        animationPaused = true;
                    } else if (kiosk.kind == 132 || kiosk.kind == 133 || kiosk.kind == 134 || kiosk.kind == 170) {
                        gameFlags[106] = (short) (kiosk.kind - 132 > 3 ? 3 : kiosk.kind - 132);
                        animationPaused = true;
                    }
                    // For any other sprite id gameFlags[106] keeps its earlier value, and that value's
                    // commands and sound still run.
                    if (gameFlags[106] == 0) {
                        gameFlags[104] = 0;
                        gameFlags[105] = 0;
                        sendCommand(27, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        sendCommand(64, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                    } else if (gameFlags[106] == 1) {
                        gameFlags[101] = 0;
                        partyCursor = 0;
                        shiftList(indexList, partyCount, -1);
                        sendCommand(21, 0, -1, -1, -1, -1, -1, -1);
                        sendCommand(58, -1, -1, -1, -1, -1, -1, 1);
                        sendCommand(78, player.upgradeLevel, -1, -1, -1, -1, -1, -1);
                    } else if (gameFlags[106] == 2) {
                        menuPos = 0;
                        sendCommand(31, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(66, player.activeMember, -1, -1, -1, -1, -1, -1);
                    } else if (gameFlags[106] == 3) {
                        selectedSlot = 0;
                        gameFlags[100] = 0;
                        sendCommand(11, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                    }
                    menuCursor[2] = 0;
                    setState(sceneState, 4);
                    // kioskStates is indexed by gameFlags[106], so it needs at least four entries.
                    setState(subState, kioskStates[gameFlags[106]]);
                } else if (gameFlags[17] == 0 && (gameFlags[68] & 2) == 2) {
                    if (kiosk.kind == 154 || kiosk.kind == 155 || kiosk.kind == 156 || kiosk.kind == 171) {
                        gameFlags[69] = (short) (kiosk.kind - 154 > 3 ? 3 : kiosk.kind - 154);
                        if (gameFlags[69] == 0) {
                            if ((gameFlags[68] & 8) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 4;
                            }
                        } else if (gameFlags[69] == 1) {
                            if ((gameFlags[68] & 4) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 3;
                            }
                        } else if (gameFlags[69] == 2) {
                            if ((gameFlags[68] & 16) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 5;
                            }
                        } else if (gameFlags[69] == 3 && (gameFlags[68] & 32) == 0 && gameFlags[65] == 0) {
                            gameFlags[65] = 6;
                        }
                    } else if (kiosk.kind == 132 || kiosk.kind == 133 || kiosk.kind == 134 || kiosk.kind == 170) {
                        gameFlags[69] = (short) (kiosk.kind - 132 > 3 ? 3 : kiosk.kind - 132);
                        if (gameFlags[69] == 0) {
                            if ((gameFlags[68] & 8) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 4;
                            }
                        } else if (gameFlags[69] == 1) {
                            if ((gameFlags[68] & 4) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 3;
                            }
                        } else if (gameFlags[69] == 2) {
                            if ((gameFlags[68] & 16) == 0 && gameFlags[65] == 0) {
                                gameFlags[65] = 5;
                            }
                        } else if (gameFlags[69] == 3 && (gameFlags[68] & 32) == 0 && gameFlags[65] == 0) {
                            gameFlags[65] = 6;
                        }
                    }
                }
            }
        }
    }

    public final void levelUp() {
        // The level rises only when progress strictly exceeds the threshold and memberHp[0] is above
        // zero.
        if (player.levelProgress[player.activeMember] <= player.levelThreshold[player.activeMember] || player.memberHp[player.activeMember][0] <= 0) {
            return;
        }
        player.itemFlags[10] = true;
        player.itemFlags[9] = false;
        player.memberLevels[player.activeMember]++;
        if (player.memberLevels[player.activeMember] > 99) {
            player.memberLevels[player.activeMember] = 99;
        }
        // With level 5 the next threshold is 5*5*10+50 = 300. Progress resets to 0, so any excess
        // is dropped.
        player.levelThreshold[player.activeMember] = player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember] * 10 + 50;
        player.levelProgress[player.activeMember] = 0;
        // Both current and maximum memberHp are set to the new maximum. With level 5, levelScale 10
        // and a bonus of 100: (50+90)*100/100 = 140.
        player.memberHp[player.activeMember][0] = (player.memberLevels[player.activeMember] * levelScale[player.kind] + 90) * (baseStats[7] + bonusStats[7]) / 100;
        player.memberHp[player.activeMember][1] = (player.memberLevels[player.activeMember] * levelScale[player.kind] + 90) * (baseStats[7] + bonusStats[7]) / 100;
        // Movement and pending shots are cancelled and horizontal velocity is zeroed, so the
        // level-up effect plays in place.
        player.visible = false;
        shotFired = false;
        chainFired = false;
        player.speeds[0] = 0;
        // After the clamp above, the level is at most 99, so the effect always plays.
        if (player.memberLevels[player.activeMember] <= 99) {
            startAnimation(player, 1, 4, player.x, player.y, player.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
            playOnce(79, 4, 1);
        }
    }

    // Runs the entity's current script: negative values are commands, non-negative values
    // start an animation and are followed by one argument.
    private void runScript(Entity actor, Entity target) {
        int idx;
        idx = actor.kind;
        // phase counts down whole calls, so a phase of 3 skips the next three calls before the
        // script runs again. A paused party bypasses the countdown.
        if (!actor.paused && actor.phase - 1 >= 0) {
            actor.phase--;
            return;
        }
        int fc = spriteDefs[idx].frameTable[actor.animIndex[0]].length - 1;
        // The script advances only while paused, finished, or when the last frame of the current
        // animation has a first value of 0 or less.
        if (actor.paused || actor.finished || spriteDefs[idx].frameTable[actor.animIndex[0]][fc][0] <= 0) {
            if (actor.target >= 0) {
                // The loop keeps running while the current cell is a command below -2, so a row of
                // commands all runs in one call. It stops at an animation entry, at -1 or -2, or
                // when a command breaks out to wait; a break leaves score on that command, so it is
                // retried on the next call.
                do {
                    if (actorTables[idx][actor.target][actor.score] == -2) {
                        actor.paused = false;
                        actor.target = -1;
                        actor.score = 0;
                        return;
                    }

                    if (actorTables[idx][actor.target][actor.score] == -13) {
                        actor.moveFlags = 0;
                        actor.pending = -1;
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -14) {
                        actor.history[10] = 0;
                        actor.reset = true;
                        actor.moveFlags = 0;
                        actor.pending = -1;
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -22) {
                        // facing 2 means the target has the larger x, and 1 means it does not;
                        // dirX[facing] mirrors offsets by facing.
                        if (actor.facing != (((target.x) > (actor.x)) ? 2 : 1)) {
                            actor.facing = ((target.x) > (actor.x)) ? 2 : 1;
                        }
                        // These stat commands read player, not target, and store the result in
                        // both history[10] and history[12].
                        actor.history[10] = (short) aimIndexFor(aimAngleToPlayer(actor, player), aimsAll);
                        actor.history[12] = actor.history[10];
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -31) {
                        if (actor.facing != (((target.x) > (actor.x)) ? 2 : 1)) {
                            actor.facing = ((target.x) > (actor.x)) ? 2 : 1;
                        }
                        actor.history[10] = (short) aimIndexFor(aimAngleToPlayer(actor, player), aimsLower);
                        actor.history[12] = actor.history[10];
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -33) {
                        if (actor.moveFlags != 0 || actor.pending != -1) break;
                        actor.history[10] = (short) aimIndexFor(aimAngleToPlayer(actor, player), aimsUpper);
                        actor.history[12] = actor.history[10];
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -32) {
                        actor.history[10] = (short) aimIndexFor(aimAngleToPlayer(actor, player), aimsMain);
                        actor.history[12] = actor.history[10];
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -34) {
                        if (actor.moveFlags != 0 || actor.pending != -1) break;
                        // history[10] becomes 0 when the party faces the player by the convention
                        // of -3 (facing 2 with the player at equal or larger x, facing 1 with the player
                        // at smaller x), and 1 otherwise.
                        if (actor.facing == 2) {
                            if (actor.x <= player.x) {
                                actor.history[10] = 0;
                            } else {
                                actor.history[10] = 1;
                            }
                        } else {
                            if (actor.x > player.x) {
                                actor.history[10] = 0;
                            } else {
                                actor.history[10] = 1;
                            }
                        }
                        actor.history[12] = actor.history[10];
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -12) {
                        actor.visible = true;
                        actor.shotType = (byte) actorTables[idx][actor.target][actor.score + 1];
                        actor.score += 2;
                    } else if (actorTables[idx][actor.target][actor.score] == -26) {
                        // -26 and -27 both wait until finished, and -26 also skips its argument
                        // cell.
                        if (actor.finished) {
                            actor.score += 2;
                        } else break;
                    } else if (actorTables[idx][actor.target][actor.score] == -27) {
                        if (actor.finished) {
                            actor.score++;
                        } else break;
                    } else if (actorTables[idx][actor.target][actor.score] == -29) {
                        gameFlags[69] = (short) player.x;
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -25) {
                        // The offset counts from the -25 cell itself, so an offset of 2 lands on
                        // the cell right after its argument.
                        actor.score += actorTables[idx][actor.target][actor.score + 1];
                    } else if (actorTables[idx][actor.target][actor.score] == -18) {
                        if (actor.finished) {
                            // Four cells are always consumed, but each mode reads only some of
                            // them. Case 0 moves only x, case 1 only y, and case 3 sets absolute
                            // coordinates; the home position follows the new position.
                            switch (actorTables[idx][actor.target][actor.score + 1]) {
                                case 0:
                                    actor.x = actor.baseX = target.x + (dirX[target.facing] * actorTables[idx][actor.target][actor.score + 2]);
                                    break;
                                case 1:
                                    actor.y = actor.baseY = target.y + (actorTables[idx][actor.target][actor.score + 3]);
                                    break;
                                case 2:
                                    actor.x = actor.baseX = target.x - (dirX[target.facing] * actorTables[idx][actor.target][actor.score + 2]);
                                    actor.y = actor.baseY = target.y + (actorTables[idx][actor.target][actor.score + 3]);
                                    break;
                                case 3:
                                    actor.x = actor.baseX = (actorTables[idx][actor.target][actor.score + 2]);
                                    actor.y = actor.baseY = (actorTables[idx][actor.target][actor.score + 3]);
                                    break;
                            }
                            if (actor.facing != (((target.x) > (actor.x)) ? 2 : 1)) {
                                actor.facing = ((target.x) > (actor.x)) ? 2 : 1;
                            }
                            actor.score += 4;
                        } else break;
                    } else if (actorTables[idx][actor.target][actor.score] == -19) {
                        applyDamage((Party) actor,
                                actorTables[idx][actor.target][actor.score + 1], actorTables[idx][actor.target][actor.score + 2], actor.kind);
                        actor.score += 3;
                    } else if (actorTables[idx][actor.target][actor.score] == -23) {
                        // Shifts the roll down by half the second argument; with arguments 0 and
                        // 10 the stored value is the roll minus 5. Mode 12 of -9 multiplies it by
                        // 20 as an x offset.
                        actor.history[6] = (short) (GameUtil.randomInRange(actorTables[idx][actor.target][actor.score + 1], actorTables[idx][actor.target][actor.score + 2]) - (actorTables[idx][actor.target][actor.score + 2] / 2));
                        actor.score += 3;
                    } else if (actorTables[idx][actor.target][actor.score] == -24) {
                        actor.history[8] = (short) GameUtil.randomInRange(actor.score + 1, actor.score + 2);
                        actor.score += 3;
                    } else if (actorTables[idx][actor.target][actor.score] == -11) {
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -15) {
                        // In the air this sets phase to 0 and retries on the next call; once
                        // finished, the party is deactivated and stopped.
                        if (actor.finished) {
                            actor.itemFlags[0] = true;
                            actor.alive = (false);
                            actor.hp[0] = (0);
                            actor.history[10] = 0;
                            actor.score++;
                        } else {
                            actor.phase = 0;
                            break;
                        }
                    } else if (actorTables[idx][actor.target][actor.score] == -3) {
                        if (actor.facing != (((target.x) > (actor.x)) ? 2 : 1)) {
                            actor.facing = ((target.x) > (actor.x)) ? 2 : 1;
                        }
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -4) {
                        if (actor.facing != (((target.x) <= (actor.x)) ? 2 : 1)) {
                            actor.facing = ((target.x) <= (actor.x)) ? 2 : 1;
                        }
                        actor.score++;
                    } else if (actorTables[idx][actor.target][actor.score] == -16) {
                        // -16 and -30 wait on an earlier move only while finished; in the air they
                        // go ahead. -16 then breaks, ending the call after one command and
                        // skipping the animation check.
                        if ((actor.moveFlags != 0 || actor.pending != -1) && actor.finished) break;
                        if (actor.facing != (((target.x) > (actor.x)) ? 2 : 1)) {
                            actor.facing = ((target.x) > (actor.x)) ? 2 : 1;
                        }
                        actor.score++;
                        break;
                    } else if (actorTables[idx][actor.target][actor.score] == -10) {
                        // The argument becomes a delay in calls, and the loop then breaks so the
                        // countdown starts on the next call. The values -1, -2 and -3 select a
                        // derived, random or frame-based delay.
                        actor.phase = actorTables[idx][actor.target][++actor.score];
                        if (actor.phase == -1) {
                            // For example, a sum of 12 gives 15 - 4 = 11, and a sum of 45 or more
                            // gives 0 or less, which is clamped to 1.
                            actor.phase = 15 - (mapDifficulty[mapId] + tierDifficulty[cursorState[0]]) / 3;
                            if (actor.phase < 1) actor.phase = 1;
                        } else if (actor.phase == -2) {
                            actor.phase = GameUtil.randomInRange(0, 10);
                        } else if (actor.phase == -3) {
                            // score now points at the argument, so score - 2 is the cell just before the
                            // -10. Its value is used as an animation index, and that animation's
                            // frame count minus 2 becomes the delay.
                            actor.phase = spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score - 2]].length - 2;
                        }
                        actor.score++;
                        break;
                    } else if (actorTables[idx][actor.target][actor.score] == -8) {
                        // After this increment, score + 2 is three cells past the -8. If that cell is
                        // -3 or -4 and the party already faces the way it would set, five more
                        // cells are skipped. Otherwise execution continues at the cell right after
                        // the -8.
                        actor.score++;

                        if (actorTables[idx][actor.target][actor.score + 2] == -3) {
                            if (actor.facing == ((((target.x) > (actor.x)) ? 2 : 1))) {
                                actor.score += 5;
                            }
                        } else if (actorTables[idx][actor.target][actor.score + 2] == -4) {
                            if (actor.facing == ((((target.x) <= (actor.x)) ? 2 : 1))) {
                                actor.score += 5;
                            }
                        }
                    } else if (actorTables[idx][actor.target][actor.score] == -30) {
                        if ((actor.moveFlags != 0 || actor.pending != -1) && actor.finished) break;
                        Entity.fill4(actor.waypoints, actor.x, actor.y, target.x,
                                actor.y);
                        actor.pending = 0;
                        // The step argument must be nonzero, since integer division by zero
                        // throws. A target 100 to either side with a step of 20 gives 5, and
                        // results above 127 wrap in the byte cast.
                        actor.velocity[0] = ((byte) Math.abs((target.x - actor.x) / actorTables[idx][actor.target][actor.score + 1]));
                        actor.score += 2;
                    } else if (actorTables[idx][actor.target][actor.score] == -9) {

                        if (actor.moveFlags != 0 || actor.pending != -1) break;

                        // Modes 13, 16, 18, 19 and 20 read cells beyond the four this command
                        // consumes: score + 4 as an animation index and score + 5 or score + 8 as
                        // multipliers. The entries that follow must be laid out to match.
                        switch (actorTables[idx][actor.target][actor.score + 1]) {
                            case 0:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x, target.y);
                                break;
                            case 1:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x, actor.y);
                                break;
                            case 2:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, target.y);
                                break;
                            case 3:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x - (dirX[actor.facing] * actorTables[idx][actor.target][actor.score + 2]), actor.y);
                                break;
                            case 4:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x + (dirX[actor.facing] * actorTables[idx][actor.target][actor.score + 2]), actor.y);
                                break;
                            case 5:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x - (actorTables[idx][actor.target][actor.score + 2] * dirX[target.facing]), target.y + (actorTables[idx][actor.target][actor.score + 3]));
                                break;
                            case 6:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, actor.y - (actor.moveArea[3] - actor.moveArea[1]));
                                break;
                            case 7:
                                Entity.fill4(actor.waypoints, actor.x, actor.moveArea[1], actor.x, actor.moveArea[3]);
                                break;
                            case 8:
                                Entity.fill4(actor.waypoints, actor.moveArea[0], actor.y, actor.moveArea[2], actor.y);
                                break;
                            case 9:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x - (dirX[actor.facing] * actorTables[idx][actor.target][actor.score + 2]), target.y + (actorTables[idx][actor.target][actor.score + 3]));
                                break;
                            case 10:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, actor.y - (actorTables[idx][actor.target][actor.score + 3]));
                                break;
                            case 11:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, actor.y + (actorTables[idx][actor.target][actor.score + 3]));
                                break;
                            case 12:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x + (actor.history[6] * 20), target.y + (actor.history[8] * 20));
                                break;
                            case 13:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x - ((spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score + 4]].length - 2) * actorTables[idx][actor.target][actor.score + 8] * dirX[actor.facing]), actor.y);
                                break;
                            case 14:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x - (dirX[actor.facing] * actorTables[idx][actor.target][actor.score + 2]), actor.y + actorTables[idx][actor.target][actor.score + 3]);
                                break;
                            case 15:
                                Entity.fill4(actor.waypoints, actor.moveArea[0], actor.moveArea[1], actor.moveArea[2], actor.moveArea[3]);
                                break;
                            case 16:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, actor.y - (spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score + 4]][0][0] * actorTables[idx][actor.target][actor.score + 8]));
                                break;
                            case 17:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, target.x, actor.y);
                                break;
                            case 18:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x, actor.y + ((spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score + 4]].length - 2) * actorTables[idx][actor.target][actor.score + 8]));
                                break;
                            case 19:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x + ((spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score + 4]].length - 2) * actorTables[idx][actor.target][actor.score + 5] * actorTables[idx][actor.target][actor.score + 8]), actor.y);
                                break;

                            case 20:
                                Entity.fill4(actor.waypoints, actor.x, actor.y, actor.x - ((spriteDefs[idx].frameTable[actorTables[idx][actor.target][actor.score + 4]].length - 2) * actorTables[idx][actor.target][actor.score + 5] * actorTables[idx][actor.target][actor.score + 8]), actor.y);
                                break;
                        }
                        // Always advances four cells whatever the mode; an unmatched mode leaves
                        // the waypoints unchanged.
                        actor.score += 4;
                    } else if (actorTables[idx][actor.target][actor.score] == -6) {
                        actor.pending = ((byte) actorTables[idx][actor.target][actor.score + 1]);
                        // Arguments above 2 are scaled by 8/10 with integer division, so 10
                        // becomes 8 and 3 becomes 2. Values of 2 or less pass through unchanged.
                        actor.velocity[0] = ((byte) ((actorTables[idx][actor.target][actor.score + 2] > 2) ? (actorTables[idx][actor.target][actor.score + 2] << 3) / 10 : actorTables[idx][actor.target][actor.score + 2]));
                        actor.score += 3;
                    }

                    // An animation entry is the pair [animation, argument]. It starts only when
                    // the party is paused or has no moveFlags and no pending move; otherwise score stays
                    // on it.
                    if (actorTables[idx][actor.target][actor.score] >= 0) {
                        if (actor.paused || (actor.moveFlags == 0 && actor.pending == -1)) {
                            if (actor.kind == 0) {
                                updateAnimationState(actor, actorTables[idx][actor.target][actor.score], 0, actorTables[idx][actor.target][actor.score + 1]);
                            } else {
                                // For kinds other than 0, the value left in history[10] by an
                                // earlier command is added to the animation index, then cleared so
                                // it offsets one animation only. For example, entry 5 after -34
                                // stored 1 plays animation 6.
                                updateAnimationState(actor, actorTables[idx][actor.target][actor.score] + actor.history[10], 0, actorTables[idx][actor.target][actor.score + 1]);
                                actor.history[10] = 0;
                            }
                            actor.score += 2;
                            actor.paused = false;
                        }
                    } else if (actorTables[idx][actor.target][actor.score] == -2) {
                        actor.target = -1;
                        actor.score = 0;
                        break;
                    }
                } while (actorTables[idx][actor.target][actor.score] < -2);

            }
        }
    }

    public final void updateShooter(Party party) {
        if ((party.alive) == false) return;
        // States of hitBox[0]: 0 moves to 1 on the next call, 1 picks script 1 when the player is
        // in range and script 0 otherwise, 2 waits for hp[0] to reach 0 or below, and 4 runs
        // the script. Being a switch, this makes only one transition per call.
        switch (party.hitBox[0]) {
            case 0:
                party.hitBox[0] = 1;
                break;
            case 1:
                if (isWithinRange(player.x, player.y, party.x, party.y, scriptIds[0][0], scriptIds[0][2])) {
                    party.target = (1);
                    party.score = 0;
                } else {
                    party.target = (0);
                    party.score = 0;
                }
                party.hitBox[0] = 4;
                break;
            case 2:
                if (party.hp[0] <= 0) {
                    party.visible = (false);
                    party.score = 0;
                    party.target = (2);
                    party.hitBox[0] = 4;
                    party.paused = true;
                    party.levelCounts[6] = 1;
                }
                break;
            case 4:
                runScript(party, player);
                // Once the script has ended and nothing is waiting, a party with hp[0] above
                // 0 returns to 1 so the script is chosen again by range.
                if (party.target == -1 && party.moveFlags == 0 && party.pending == -1) {
                    if (party.hp[0] > 0) {
                        party.hitBox[0] = 1;
                    }
                }
                break;
            default:
                break;
        }

        // reset comes from -14 and is not cleared here. One member is added per call while the
        // frame's first value is -1, until members is full; levelCounts[5] is the next free slot.
        if (party.reset && spriteDefs[party.kind].frameTable[party.animIndex[0]][party.frame][0] == -1 && progress[0][0] == 1) {
            if (party.members != null && party.levelCounts[5] < party.members.length) {
                party.members[party.levelCounts[5]] = new Pickup();
                party.members[party.levelCounts[5]].itemFlags = new boolean[3];
            } else return;
            party.members[party.levelCounts[5]].kind = 96;
            party.members[party.levelCounts[5]].facing = 2;
            int rn;
            // Until levelCounts[5] reaches levelCounts[6], the roll is capped by
            // dropTable[kind][length - 3], which is the threshold of the second-to-last pair.
            // After that, rn is 99.
            if (party.levelCounts[5] < party.levelCounts[6]) {
                rn = GameUtil.randomBelow(dropTable[party.kind][dropTable[party.kind].length - 3]);
            } else rn = 99;
            if (progress[0][0] == 1) {

                // dropTable holds [sprite, threshold] pairs, and the first pair in order whose
                // threshold is at least rn is placed.
                for (int ctr = 1; ctr < dropTable[party.kind].length; ctr += 2) {
                    if (rn <= dropTable[party.kind][ctr]) {
                        initDrop(party.members[party.levelCounts[5]], dropTable[party.kind][ctr - 1], party);
                        party.members[party.levelCounts[5]].itemKind = party.members[party.levelCounts[5]].stats[19];
                        party.members[party.levelCounts[5]].itemAnim = party.members[party.levelCounts[5]].stats[18];
                        break;
                    }
                }
                updateAnimationState(party.members[party.levelCounts[5]], party.members[party.levelCounts[5]].itemAnim, 0, 0);
            }
            Entity.fill4(party.members[party.levelCounts[5]].moveArea, (0), (0), mapWidth, mapHeight);
            // Members start at the party's x, raised by the value frameBounds[index][3].
            MapObject.setPosition(party.members[party.levelCounts[5]], party.x, party.y - spriteDefs[party.kind].frameBounds[party.frameId][3]);
            party.members[party.levelCounts[5]].velocity[1] = ((byte) GameUtil.randomInRange(10, 20));
            party.members[party.levelCounts[5]].gravity = ((byte) GameUtil.randomInRange(2, 4));
            party.members[party.levelCounts[5]].velocity[0] = (byte) ((GameUtil.randomInRange(0, 16) - 8));
            party.members[party.levelCounts[5]].moveFlags = 1;
            party.levelCounts[5]++;
        }
    }

    public final void updateMover(Party party) {
        if ((party.alive) == false) return;
        // These are separate ifs, not a switch, so one call can go from 0 to 1 to 4 and run the
        // script in that same call.
        if (party.hitBox[0] == 0) party.hitBox[0] = 1;
        if (party.hitBox[0] == 1) {
            if (isWithinRange(player.x, player.y, party.x, party.y, scriptIds[0][0], scriptIds[0][2])) {
                party.target = (scriptIds[0][1]);
                party.score = 0;
            } else {
                party.target = (0);
                party.score = 0;
            }
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 2) {

            // If hp[0] is still above 0, state 2 returns to 0 once finished. Otherwise the
            // party hides and starts a random script from scriptIds[2].
            if (party.hp[0] > 0) {
                if (party.finished) party.hitBox[0] = 0;
            } else {
                party.visible = (false);
                party.score = 0;
                party.target = scriptIds[2][GameUtil.randomBelow(scriptIds[2].length)];
                party.hitBox[0] = 4;
                party.paused = true;
                spawnCount++;
                spawnDelay += 5;
            }
        }
        if (party.hitBox[0] == 3) {
            party.target = (scriptIds[1][0]);
            party.score = 0;
            party.hitBox[0] = 4;
            party.paused = true;
            party.history[10] = 0;
        }
        if (party.hitBox[0] == 4) {
            runScript(party, player);
            if (party.target == -1 && party.moveFlags == 0 && party.pending == -1) {
                if (party.hp[0] > 0) {
                    party.hitBox[0] = 1;
                }
            }
        }

        // Only kinds 2 to 46 reach this block.
        if (party.kind < 47) {
            if (party.kind >= 2) {
                if (party.kind == 13 || party.kind == 14) {
                    // Kinds 13 and 14 that rise more than 48 above the top are moved to 310 below
                    // the player.
                    if (party.y + 48 < 0) {
                        party.y = party.baseY = player.y + 310;
                    }
                }

                if (party.itemFlags[0] && party.levelCounts[5] == 0) {
                    int frm = GameUtil.randomBelow(6);
                    // The effect's x is the horizontal centre of the current hitbox, mirrored by
                    // dirX. For example, a left edge of 10 and a right edge of 30 put it 20
                    // from x.
                    startAnimation(spriteDefs[spriteBase + 74], gameFlags[89], frm + 29, party.x - (dirX[party.facing] * (spriteDefs[party.kind].frameBounds[party.frameId][0] + (spriteDefs[party.kind].frameBounds[party.frameId][2] - spriteDefs[party.kind].frameBounds[party.frameId][0]) / 2)), party.y - spriteDefs[party.kind].frameBounds[party.frameId][1] + (spriteDefs[party.kind].frameBounds[party.frameId][3] - spriteDefs[party.kind].frameBounds[party.frameId][1]) / 2, 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                    playOnce(95, frm + 29, 1);

                    // The drop is created only while drop is null, and setting levelCounts[5]
                    // to 1 keeps this whole block from running on later calls.
                    if (party.reversed == false) {
                        if (party.drop == null) {
                            party.drop = new Pickup();
                            party.drop.itemFlags = new boolean[3];
                            party.drop.kind = 96;
                            party.drop.facing = 2;
                            int rn = GameUtil.randomBelow(100);
                            if (progress[0][0] == 1) {

                                for (int ctr = 1; ctr < dropTable[party.kind].length; ctr += 2) {
                                    if (rn <= dropTable[party.kind][ctr]) {
                                        initDrop(party.drop, dropTable[party.kind][ctr - 1], party);
                                        party.drop.itemKind = party.drop.stats[19];
                                        party.drop.itemAnim = party.drop.stats[18];
                                        break;
                                    }
                                }
                                updateAnimationState(party.drop, party.drop.itemAnim, 0, 0);
                            }
                            Entity.fill4(party.drop.moveArea, (0), (0), mapWidth, mapHeight);
                            MapObject.setPosition(party.drop, party.x, party.y - spriteDefs[party.kind].frameBounds[party.frameId][3]);
                            party.drop.velocity[0] = ((byte) (GameUtil.randomInRange(0, 8) - 4));
                            party.drop.velocity[1] = ((byte) GameUtil.randomInRange(2, 20));
                            party.drop.gravity = ((byte) GameUtil.randomInRange(2, 4));
                            party.drop.moveFlags = 1;
                            party.levelCounts[5] = 1;
                        }
                    }
                    // Parts are updated recursively only from inside this block, so they are
                    // driven only while itemFlags[0] is set, levelCounts[5] was 0 and hp[0]
                    // is above 0. Null and inactive parts are skipped.
                    if (party.parts != null && party.hp[0] > 0) {
                        for (int ctr = 0; ctr < party.parts.length; ctr++) {
                            if (party.parts[ctr] == null || party.parts[ctr].alive == false) continue;
                            updateMover(party.parts[ctr]);
                        }
                    }
                }
            }
        }
    }

    public final void updateDormant(Party party) {
        if ((party.alive) == false) return;
        // As in updateMover, these separate ifs can chain within one call, and state 1 always
        // starts script 0.
        if (party.hitBox[0] == 0) party.hitBox[0] = 1;
        if (party.hitBox[0] == 1) {
            party.target = 0;
            party.score = 0;
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 2) {
            if (party.hp[0] <= 0) {
                party.score = 0;
                party.target = (1);
                // levelCounts[5] makes the effect, the kill count and the counter reset happen
                // only once. Kind 60 counts into counters[1] and kind 61 into counters[0].
                if (party.levelCounts[5] == 0) {
                    if (party.kind == 60 || party.kind == 61) {
                        startAnimation(party, 0, 24, party.x, party.y - spriteDefs[party.kind].frameBounds[party.frameId][3], 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                        playOnce(95, 24, 1);
                        if (party.kind == 60) counters[1] += 1;
                        else if (party.kind == 61) counters[0] += 1;
                    } else {
                        startAnimation(party, 0, 27, party.x, party.y - spriteDefs[party.kind].frameBounds[party.frameId][3], 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                        playOnce(95, 27, 1);
                    }
                    party.levelCounts[5] = 1;
                    shaking = true;
                    shakeTick = 0;
                    shakeOffset = 0;
                }
            }
            // State 2 moves to 4 even while hp[0] is still above 0, in which case the target
            // is left as it was.
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 4) {
            runScript(party, player);
            if (party.target == -1 && party.moveFlags == 0 && party.pending == -1) {
                if (party.hp[0] > 0) {
                    party.hitBox[0] = 1;
                }
            }
        }
    }

    /** Checks whether the entity lies within the viewport plus a margin that depends on its type. */
    public final boolean isInView(Entity entity) {
        // The viewport is treated as 240 wide and 320 tall, and each type group gets its own
        // margin around it. Types outside the listed ranges never count as in view.
        if (entity.kind >= 2 && entity.kind <= 72) {
            if (entity.kind == 13 || entity.kind == 14) {
                if (entity.x >= cameraOffset[0] - 10 && entity.x <= cameraOffset[0] + 240 + 10
                        && entity.y >= cameraOffset[1] - 100 && entity.y <= cameraOffset[1] + 320 + 50)
                    return true;
                return false;
            }
            if (entity.kind >= 51 && entity.kind <= 56) {
                if (entity.x >= cameraOffset[0] - 120 && entity.x <= cameraOffset[0] + 240 + 120
                        && entity.y >= cameraOffset[1] - 30 && entity.y <= cameraOffset[1] + 320 + 30)
                    return true;
            } else {
                if (entity.x >= cameraOffset[0] - 32 && entity.x <= cameraOffset[0] + 240 + 32
                        && entity.y >= cameraOffset[1] - 30 && entity.y <= cameraOffset[1] + 320 + 30)
                    return true;
            }
            return false;
        }
        if (entity.kind >= 97 && entity.kind <= 117) {
            // The margin is lopsided, with 140 to the left but only 40 to the right.
            if (entity.x >= cameraOffset[0] - 140 && entity.x <= cameraOffset[0] + 240 + 40
                    && entity.y >= cameraOffset[1] - 50 && entity.y <= cameraOffset[1] + 320 + 50)
                return true;
            return false;
        }
        if (entity.kind == 96) {
            if (entity.x >= cameraOffset[0] - 10 && entity.x <= cameraOffset[0] + 240 + 10
                    && entity.y >= cameraOffset[1] - 100 && entity.y <= cameraOffset[1] + 320 + 50)
                return true;
            return false;
        }
        return false;
    }

    public final void updateState(Party party) {
        if (party.alive) {
            switch (party.hitBox[0]) {

                // State 0 only moves to state 1, so the setup runs on the next update.
                case 0:
                    party.hitBox[0] = 1;
                    break;

                case 1:
                    party.levelCounts[2] = 0;
                    party.hitBox[0] = 4;
                    byte[] thresholds = {60, 30, 10, 0}; // percentage thresholds, high to low
                    // Integer percentage of hp[0] over hp[1]; hp[1] must be nonzero or this
                    // throws. For example, 45 of 100 gives 45, which first meets threshold 30, so
                    // target becomes 1.
                    int percent = party.hp[0] * 100 / party.hp[1];
                    // Target is the index of the first threshold met, so 0 means at least 60%. A
                    // negative percent meets none and leaves target and attack unchanged.
                    for (byte k = 0; k < thresholds.length; k++) {
                        if (percent >= thresholds[k]) {
                            party.target = k;
                            // The shift binds looser than the multiply, so this is baseAttack +
                            // baseAttack*target*2/10; baseAttack 50 at target 2 gives 50 + 200/10 = 70.
                            party.attack = party.baseAttack + (party.baseAttack * party.target << 1) / 10;
                            break;
                        }
                    }
                    gameFlags[88] = 0;
                    party.score = 0;
                    // Only targets 1 to 3 spawn a sprite, each gated by its own frameData row (30,
                    // 31 or 32) being 0. Kinds 53, 54 and 55 use different sprite ids for the same
                    // target.
                    if (party.kind == 53) {
                        if (party.target == 1) {
                            if (party.frameData[30][8] == 0)
                                startAnimation(party, 10, 14, 0, 0, party.facing, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 2) {
                            if (party.frameData[31][8] == 0)
                                startAnimation(party, 11, 15, 0, 0, party.facing, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 3) {
                            if (party.frameData[32][8] == 0)
                                startAnimation(party, 12, 16, 0, 0, party.facing, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    if (party.kind == 54) {
                        if (party.target == 1) {
                            if (party.frameData[30][8] == 0)
                                startAnimation(party, 10, 11, 0, 0, party.facing, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 2) {
                            if (party.frameData[31][8] == 0)
                                startAnimation(party, 11, 12, 0, 0, party.facing, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 3) {
                            if (party.frameData[32][8] == 0)
                                startAnimation(party, 12, 13, 0, 0, party.facing, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    if (party.kind == 55) {
                        if (party.target == 1) {
                            if (party.frameData[30][8] == 0)
                                startAnimation(party, 10, 9, 0, 0, party.facing, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 2) {
                            if (party.frameData[31][8] == 0)
                                startAnimation(party, 11, 10, 0, 0, party.facing, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.target == 3) {
                            if (party.frameData[32][8] == 0)
                                startAnimation(party, 12, 11, 0, 0, party.facing, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    break;

                case 2:
                    if (party.hp[0] <= 0) {
                        if (party.kind == 51)
                        {
                            // && binds tighter than ||, so each tile group carries its own height
                            // limit, and tile 27 needs none. Until this holds, kind 51 stays in
                            // state 2 and this death block runs again on later updates.
                            if ((mapId == 8 || mapId == 37) && party.y <= 20
                                    || (mapId == 0 || mapId == 6 || mapId == 12
                                    || mapId == 14 || mapId == 33 || mapId == 36)
                                    && party.y <= 40
                                    || mapId == 26
                                    && party.y <= 160
                                    || mapId == 27
                                    || mapId == 35 && party.y <= 80) {
                                party.target = 4;
                                party.score = 0;
                                party.levelCounts[2] = 0;
                                party.hitBox[0] = 4;
                                party.paused = true;
                                // This 0 or 1 later caps which member slots get a random
                                // dropTable pick.
                                party.levelCounts[6] = GameUtil.randomBelow(2);
                            }
                        }
                        if (party.kind >= 52 && party.kind <= 56) {
                            party.target = 4;
                            party.score = 0;
                            party.levelCounts[2] = 0;
                            party.hitBox[0] = 4;
                            party.paused = true;
                            party.levelCounts[6] = GameUtil.randomBelow(2);
                        }
                        // deactivate all parts
                        if (party.parts != null) {
                            for (int i = 0; i < party.parts.length; i++) {
                                if (party.parts[i] != null) {
                                    party.parts[i].alive = false;
                                    party.parts[i].itemFlags[2] = false;
                                    party.parts[i].itemFlags[0] = true;
                                }
                            }
                        }
                        spawnCount++;
                        spawnDelay += 5;
                        gameFlags[88] = 0;
                        gameFlags[4] = -1;
                        if (party.kind == 53
                                || party.kind == 54
                                || party.kind == 55) {
                            // Kinds 53 to 55 share sprite ids 9 to 11 here, whatever their
                            // kind-specific ids in state 1.
                            startAnimation(party, 10, 9, 0, 0, party.facing, party.kind, 0, 0, -1, 0, 0, 0, 0, 0);
                            startAnimation(party, 11, 10, 0, 0, party.facing, party.kind, 0, 0, -1, 0, 0, 0, 0, 0);
                            startAnimation(party, 12, 11, 0, 0, party.facing, party.kind, 0, 0, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    break;

                case 4:
                    runScript(party, player);
                    // State 4 returns to state 1 only once the script sets exactly target -1,
                    // moveFlags 0 and pending -1.
                    if (party.target == -1 && party.moveFlags == 0 && party.pending == -1) {
                        party.hitBox[0] = 1;
                    }
                    break;

                default:
                    break;
            }

            // update the active parts while still alive
            if (party.parts != null && party.hp[0] > 0) {
                for (int i = 0; i < party.parts.length; i++) {
                    if (party.parts[i] != null && party.parts[i].alive) {
                        advanceAnimation(party.parts[i]);
                        if (party.kind == 53) {
                            // Only parts 0 and 1 have an offset, 20 left and 10 right of the
                            // party, so kind 53 relies on at most two active parts.
                            int[] xOffsets = { -20, 10 };
                            party.parts[i].x = party.x + xOffsets[i];
                        }
                    }
                }
            }
        }

        if (party.kind >= 47 && party.kind <= 56) {
            if (party.reset) {
                if (spriteDefs[party.kind].frameTable[party.animIndex[0]][party.frame][0] == -1)
                {
                    int blastAnim = GameUtil.randomBelow(3);
                    // A draw below the box width, shifted down by half that width, centres the
                    // effect horizontally. A width of 40 shifts every draw down by 20.
                    int jitterX = GameUtil.randomBelow(spriteDefs[party.kind].frameBounds[party.frameId][2] - spriteDefs[party.kind].frameBounds[party.frameId][0])
                            - (spriteDefs[party.kind].frameBounds[party.frameId][2] - spriteDefs[party.kind].frameBounds[party.frameId][0]) / 2;
                    int spanY = GameUtil.randomBelow(spriteDefs[party.kind].frameBounds[party.frameId][3] - spriteDefs[party.kind].frameBounds[party.frameId][1]);
                    startAnimation(party, party.levelCounts[5], blastAnim + 20, jitterX, spanY, 2, 95, 0, 1, -1, 0, 0, 0, 0, 0);
                    playOnce(95, blastAnim + 20, 1);
                    if (party.members != null) {
                        if (progress[0][0] == 1) {
                            // levelCounts[5] is the next free member slot; no more members are
                            // created once every slot is filled.
                            if (party.levelCounts[5] < party.members.length) {
                                party.members[party.levelCounts[5]] = new Pickup();
                                party.members[party.levelCounts[5]].itemFlags = new boolean[3];
                                party.members[party.levelCounts[5]].kind = 96;
                                party.members[party.levelCounts[5]].facing = 2;
                                int spawnIndex = 0;
                                int pick;
                                // Slots up to levelCounts[6] draw below the table entry at
                                // length-3. Later slots use 99, which lands on the first pair
                                // whose threshold is at least 99.
                                if (party.levelCounts[5] <= party.levelCounts[6])
                                    pick = GameUtil.randomBelow(dropTable[party.kind][dropTable[party.kind].length - 3]);
                                else
                                    pick = 99;
                                // dropTable rows hold pairs of (actor id, cumulative threshold)
                                for (int k = 1;
                                        k < dropTable[party.kind].length; k += 2) {
                                    // Without a matching threshold, initDrop is skipped and the
                                    // actions keep their default values.
                                    if (pick <= dropTable[party.kind][k]) {
                                        initDrop(party.members[party.levelCounts[5]], dropTable[party.kind][k - 1], party);
                                        party.members[party.levelCounts[5]].itemKind = party.members[party.levelCounts[5]].stats[19];
                                        party.members[party.levelCounts[5]].itemAnim = party.members[party.levelCounts[5]].stats[18];
                                        break;
                                    }
                                }
                                updateAnimationState(party.members[party.levelCounts[5]], party.members[party.levelCounts[5]].itemAnim, 0, 0);
                                Entity.fill4(party.members[party.levelCounts[5]].moveArea, 0, 0, mapWidth, mapHeight);
                                // New members start at the party x, raised by the index's
                                // frameBounds[3].
                                MapObject.setPosition(party.members[party.levelCounts[5]], party.x, party.y - spriteDefs[party.kind].frameBounds[party.frameId][3]);
                                if (party.kind == 56) {
                                    party.members[party.levelCounts[5]].velocity[1] = (byte) GameUtil.randomInRange(20, 24);
                                    party.members[party.levelCounts[5]].gravity = (byte) GameUtil.randomInRange(1, 3);
                                    // Subtracting half the range centres the sideways offset on
                                    // zero.
                                    party.members[party.levelCounts[5]].velocity[0] = (byte) (GameUtil.randomInRange(0, 10) - 5);
                                } else {
                                    party.members[party.levelCounts[5]].velocity[1] = (byte) GameUtil.randomInRange(10, 20);
                                    party.members[party.levelCounts[5]].gravity = (byte) GameUtil.randomInRange(2, 4);
                                    party.members[party.levelCounts[5]].velocity[0] = (byte) (GameUtil.randomInRange(0, 16) - 8);
                                }
                                party.members[party.levelCounts[5]].moveFlags = 1;
                                party.levelCounts[5]++;
                            }
                        }
                    }
                } else if (spriteDefs[party.kind].frameTable[party.animIndex[0]][party.frame][0] == -2)
                {
                    gameFlags[114] = 1;
                    // Resetting the counter here delays the burst from this trigger.
                    gameFlags[20] = 0;
                }
                // delayed burst of effects after trigger -2
                if (gameFlags[114] == 1) {
                    gameFlags[20]++;
                    // The counter reaches 9 on the ninth update counted from the trigger frame,
                    // and only then does the burst fire.
                    if (gameFlags[20] > 8) {
                        gameFlags[20] = 0;
                        gameFlags[114] = 0;
                        // base takes 0, 3, ..., 24, giving nine bursts that each use three
                        // consecutive sprite slots, 0 through 26 in total.
                        for (int base = 0; base < 27; base += 3) {
                            int blastAnim = GameUtil.randomBelow(3);
                            int jitterX = GameUtil.randomBelow(spriteDefs[party.kind].frameBounds[party.frameId][2] - spriteDefs[party.kind].frameBounds[party.frameId][0])
                                    - (spriteDefs[party.kind].frameBounds[party.frameId][2] - spriteDefs[party.kind].frameBounds[party.frameId][0]) / 2;
                            int spanY = GameUtil.randomBelow(spriteDefs[party.kind].frameBounds[party.frameId][3] - spriteDefs[party.kind].frameBounds[party.frameId][1]);
                            startAnimation(party, base, blastAnim + 20, jitterX, spanY, 2, 95, 0, 1, -1, 0, 0, 0, 0, 0);
                            playOnce(95, blastAnim + 20, 1);
                            // The two debris sprites differ only in the sideways value, which is 8
                            // lower for this one.
                            startAnimation(party, base + 1, GameUtil.randomInRange(8, 10), jitterX, spanY, player.facing, 79, 0, 1, -1, 0, 1, GameUtil.randomInRange(0, 4) - 8, GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                            startAnimation(party, base + 2, GameUtil.randomInRange(8, 10), jitterX, spanY, player.facing, 79, 0, 1, -1, 0, 1, GameUtil.randomInRange(0, 4), GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                        }
                    }

                }
            }
            // A zero progress flag marks every existing member collected on each update.
            if (progress[0][0] == 0) {
                for (int i = 0; i < party.members.length; i++) {
                    if (party.members[i] != null)
                        party.members[i].collected = true;
                }
            }
        }
    }

    /** Stops the player and adjusts its flags for certain states while on the ground. */
    public final void updatePlayerFlags() {
        // Both state groups stop the player the same way when on the ground.
        if ((player.animIndex[0] >= 18 && player.animIndex[0] <= 23 || player.animIndex[0] == 27) && player.finished) {
            player.speeds[0] = 0;
            player.speeds[1] = 0;
            player.itemFlags[9] = false;
        }
        if ((player.animIndex[0] >= 48 && player.animIndex[0] <= 53 || player.animIndex[0] == 57) && player.finished) {
            player.speeds[0] = 0;
            player.speeds[1] = 0;
            player.itemFlags[9] = false;
        }
        // Moves flag 28 over to flag 29 and clears 27, only while flag 0 is clear.
        if (!player.itemFlags[0] && (player.animIndex[0] == 25 || player.animIndex[0] == 55) && player.finished && player.itemFlags[28]) {
            player.itemFlags[29] = true;
            player.itemFlags[28] = false;
            player.itemFlags[27] = false;
        }
    }

    public final void updateInvulnerability() {
        // The timer only advances while gameFlags[97] is 0.
        if (invulnerable && gameFlags[97] == 0) {
            gameFlags[49]++;
            // The timer stops on the tick after gameFlags[83] is exceeded; with gameFlags[83] = 30 that is
            // the 31st tick, and the counter restarts at 0.
            if (gameFlags[49] > gameFlags[83]) {
                gameFlags[49] = 0;
                invulnerable = false;
            }
        }
    }

    public final void advanceFrame() {
        frameCounter++;
    }

    // Applies the result of an action to the shared game state.
    public final void onPlayerHit(int actionCode, int damage) {
        // These four resets run on every call, before any branch. No path below leaves the pause
        // flag, itemFlags[21] or either pending marker as it was.
        player.paused = false;
        player.itemFlags[21] = false;
        hitPending = false;
        missPending = false;
        // A -1 in equipped[activeMember][1][0] means this index has no range entry. Then the
        // threshold divisor comes from memberHp[activeMember][1] instead of
        // equipped[activeMember][1][5]. Whichever divisor is used must be nonzero.
        if (equipped[player.activeMember][1][0] != -1) {
            // Integer percent test that truncates before the compare. With a divisor of 200,
            // damage 8 gives 800 / 200 = 4, which passes. Damage 7 gives 700 / 200 = 3,
            // which fails. So the call passes only when damage * 100 is at least four times
            // the divisor. damage must stay below Integer.MAX_VALUE / 100 so the product does
            // not wrap negative.
            if (damage * 100 / equipped[player.activeMember][1][5] > 3) {
                // Above the threshold, phase 0 and phase 1 run the same steps, with two
                // differences. Phase 0 clears itemFlags[22] and itemFlags[23] first. The phase 1 path
                // always ends its counter 1 step on slot 5. Any other phase value changes nothing
                // here except itemFlags[9] further down.
                if (player.phase == 0) {
                    player.itemFlags[22] = false;
                    player.itemFlags[23] = false;
                    // Column 0 of memberHp is the live value. Zero or below takes the
                    // immediate-transition branch with itemFlags[0] set.
                    if (player.memberHp[player.activeMember][0] > 0) {
                        // Qualifying codes are 13, 15 to 18, 22, 26, 29, 30, 32 to 34 and 44.
                        // Above the threshold, only these codes count toward a delayed transition.
                        // Every other code transitions at once.
                        if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                                || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                            // Keeps only bits 0 and 1 of moveFlags. A 4 or 8 left from an earlier
                            // transition is dropped before this path can set one again. The
                            // immediate paths OR in their bit without this mask.
                            player.moveFlags &= 3;
                            // itemFlags[6] picks the counter and the limit. When it is set,
                            // counters[0] needs more than 4 qualifying calls. When it is clear,
                            // counters[1] needs more than 2.
                            if (player.itemFlags[6]) {
                                player.counters[0]++;
                                // The fifth qualifying call in a row with itemFlags[6] set fires the
                                // transition. Counts 1 to 4 only increment.
                                if (player.counters[0] > 4) {
                                    player.counters[0] = 0;
                                    player.itemFlags[5] = true;
                                    player.itemFlags[27] = true;
                                    player.itemFlags[29] = false;
                                    player.itemFlags[28] = false;
                                    // Slot 0 is chosen only by the itemFlags[6] counter path. Every
                                    // other transition in this method uses slot 1 or ends on slot
                                    // 5.
                                    player.speedIndex = 0;
                                    // velocityY is always read from row 0 of speedTable right
                                    // after speedIndex changes, so the two stay in step. Row 0 needs at
                                    // least six entries, since slot 5 is used below.
                                    player.velocityY = player.speedTable[0][player.speedIndex];
                                    // Mode 1 pairs moveDirection 1 with moveFlags bit 8. Every other mode
                                    // pairs moveDirection 2 with moveFlags bit 4. Each transition block
                                    // repeats this same pairing.
                                    if (player.mode == 1) {
                                        player.moveDirection = 1;
                                        player.moveFlags |= 8;
                                    } else {
                                        player.moveDirection = 2;
                                        player.moveFlags |= 4;
                                    }
                                    // gameFlags[87] is set to 1 on every path that performs a
                                    // transition. This method never clears it.
                                    gameFlags[87] = 1;
                                }
                            } else {
                                player.counters[1]++;
                                // Without itemFlags[6], the third qualifying call fires. Here
                                // counters[1] goes 1, 2, then 3, which passes the test and is
                                // reset to 0.
                                if (player.counters[1] > 2) {
                                    player.counters[1] = 0;
                                    player.itemFlags[5] = true;
                                    player.itemFlags[27] = true;
                                    player.itemFlags[29] = false;
                                    player.itemFlags[28] = false;
                                    player.speedIndex = 1;
                                    player.velocityY = player.speedTable[0][player.speedIndex];
                                    if (player.mode == 1) {
                                        player.moveDirection = 1;
                                        player.moveFlags |= 8;
                                    } else {
                                        player.moveDirection = 2;
                                        player.moveFlags |= 4;
                                    }
                                    gameFlags[87] = 1;
                                }
                            }
                        } else {
                            // A non-qualifying code transitions immediately on slot 1. It also
                            // zeroes both counters, so a later qualifying run starts counting from
                            // scratch.
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 1;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                            player.counters[0] = 0;
                            player.counters[1] = 0;
                        }
                        player.itemFlags[23] = false;
                        player.itemFlags[14] = false;
                    } else {
                        // Zero or negative health forces the transition whatever the code. Unlike
                        // the non-qualifying path, this leaves counters[0] and counters[1]
                        // untouched, so a partial count carries over.
                        player.itemFlags[0] = true;
                        player.itemFlags[5] = true;
                        player.itemFlags[27] = true;
                        player.itemFlags[29] = false;
                        player.itemFlags[28] = false;
                        player.speedIndex = 1;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                        if (player.mode == 1) {
                            player.moveDirection = 1;
                            player.moveFlags |= 8;
                        } else {
                            player.moveDirection = 2;
                            player.moveFlags |= 4;
                        }
                        player.itemFlags[23] = false;
                        gameFlags[87] = 1;
                    }
                } else if (player.phase == 1) {
                    // Phase 1 does not clear itemFlags[22] or itemFlags[23] on entry, unlike phase 0.
                    if (player.memberHp[player.activeMember][0] > 0) {
                        if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                                || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                            player.moveFlags &= 3;
                            if (player.itemFlags[6]) {
                                player.counters[0]++;
                                if (player.counters[0] > 4) {
                                    player.counters[0] = 0;
                                    player.itemFlags[5] = true;
                                    player.itemFlags[27] = true;
                                    player.itemFlags[29] = false;
                                    player.itemFlags[28] = false;
                                    player.speedIndex = 0;
                                    player.velocityY = player.speedTable[0][player.speedIndex];
                                    if (player.mode == 1) {
                                        player.moveDirection = 1;
                                        player.moveFlags |= 8;
                                    } else {
                                        player.moveDirection = 2;
                                        player.moveFlags |= 4;
                                    }
                                    gameFlags[87] = 1;
                                }
                            } else {
                                player.counters[1]++;
                                if (player.counters[1] > 2) {
                                    player.counters[1] = 0;
                                    player.itemFlags[5] = true;
                                    player.itemFlags[27] = true;
                                    player.itemFlags[29] = false;
                                    player.itemFlags[28] = false;
                                    player.speedIndex = 1;
                                    player.velocityY = player.speedTable[0][player.speedIndex];
                                    if (player.mode == 1) {
                                        player.moveDirection = 1;
                                        player.moveFlags |= 8;
                                    } else {
                                        player.moveDirection = 2;
                                        player.moveFlags |= 4;
                                    }
                                    gameFlags[87] = 1;
                                }
                                // Runs after every counter 1 step in phase 1, whether the
                                // transition fired or not. It overrides the slot 1 just chosen, so
                                // velocityY ends as speedTable[0][5].
                                player.speedIndex = 5;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                            }
                        } else {
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 1;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                            player.counters[0] = 0;
                            player.counters[1] = 0;
                        }
                    } else {
                        player.itemFlags[0] = true;
                        player.itemFlags[5] = true;
                        player.itemFlags[27] = true;
                        player.itemFlags[29] = false;
                        player.itemFlags[28] = false;
                        player.speedIndex = 1;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                        if (player.mode == 1) {
                            player.moveDirection = 1;
                            player.moveFlags |= 8;
                        } else {
                            player.moveDirection = 2;
                            player.moveFlags |= 4;
                        }
                        player.itemFlags[23] = false;
                        gameFlags[87] = 1;
                    }
                }
                // Set for every above-threshold call, including phases other than 0 and 1.
                player.itemFlags[9] = true;
            } else if (player.phase == 0) {
                player.itemFlags[22] = false;
                player.itemFlags[23] = false;
                if (player.memberHp[player.activeMember][0] > 0) {
                    // This is the complement of the qualifying list above: the code is none of 13,
                    // 15 to 18, 22, 26, 29, 30, 32 to 34 or 44.
                    if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                            && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                        player.moveFlags &= 3;
                        if (player.itemFlags[6]) {
                            player.counters[0]++;
                            if (player.counters[0] > 4) {
                                player.counters[0] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 0;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                        } else {
                            player.counters[1]++;
                            if (player.counters[1] > 2) {
                                player.counters[1] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 1;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                        }
                        // Below the threshold with positive health, itemFlags[9] is set only when the
                        // code went through the counters.
                        player.itemFlags[9] = true;
                    }
                    player.itemFlags[23] = false;
                    player.itemFlags[14] = false;
                } else {
                    player.itemFlags[0] = true;
                    player.itemFlags[5] = true;
                    player.itemFlags[27] = true;
                    player.itemFlags[29] = false;
                    player.itemFlags[28] = false;
                    player.speedIndex = 1;
                    player.velocityY = player.speedTable[0][player.speedIndex];
                    if (player.mode == 1) {
                        player.moveDirection = 1;
                        player.moveFlags |= 8;
                    } else {
                        player.moveDirection = 2;
                        player.moveFlags |= 4;
                    }
                    // With health at zero, itemFlags[9] is set even below the threshold, together with
                    // itemFlags[0] and the slot 1 transition.
                    player.itemFlags[9] = true;
                    player.itemFlags[23] = false;
                    gameFlags[87] = 1;
                }
            } else if (player.phase == 1) {
                // Phase 1 below the threshold touches itemFlags[22] and itemFlags[23] only inside the
                // counting branch. A qualifying code with positive health changes no flags at all
                // here.
                if (player.memberHp[player.activeMember][0] > 0) {
                    if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                            && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                        player.moveFlags &= 3;
                        if (player.itemFlags[6]) {
                            player.counters[0]++;
                            if (player.counters[0] > 4) {
                                player.counters[0] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 0;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                        } else {
                            player.counters[1]++;
                            if (player.counters[1] > 2) {
                                player.counters[1] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 1;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                            // Same slot 5 override as in the above-threshold phase 1 path. It is
                            // applied after the counter 1 check whether or not that check fired.
                            player.speedIndex = 5;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                        }
                        player.itemFlags[9] = true;
                        player.itemFlags[23] = false;
                        player.itemFlags[14] = false;
                    }
                } else {
                    player.itemFlags[0] = true;
                    player.itemFlags[5] = true;
                    player.itemFlags[27] = true;
                    player.itemFlags[29] = false;
                    player.itemFlags[28] = false;
                    player.speedIndex = 1;
                    player.velocityY = player.speedTable[0][player.speedIndex];
                    if (player.mode == 1) {
                        player.moveDirection = 1;
                        player.moveFlags |= 8;
                    } else {
                        player.moveDirection = 2;
                        player.moveFlags |= 4;
                    }
                    player.itemFlags[9] = true;
                    player.itemFlags[23] = false;
                    gameFlags[87] = 1;
                }
            }
        } else if (damage * 100 / player.memberHp[player.activeMember][1] > 3) {
            if (player.phase == 0) {
                player.itemFlags[22] = false;
                player.itemFlags[23] = false;
                if (player.memberHp[player.activeMember][0] > 0) {
                    if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                            || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                        player.moveFlags &= 3;
                        if (player.itemFlags[6]) {
                            player.counters[0]++;
                            if (player.counters[0] > 4) {
                                player.counters[0] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 0;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                        } else {
                            player.counters[1]++;
                            if (player.counters[1] > 2) {
                                player.counters[1] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 1;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                            // In this fallback-divisor phase 0 path, a counter 1 step also ends on
                            // slot 5, overriding any slot 1 set just above.
                            player.speedIndex = 5;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                        }
                    } else {
                        player.itemFlags[5] = true;
                        player.itemFlags[27] = true;
                        player.itemFlags[29] = false;
                        player.itemFlags[28] = false;
                        player.speedIndex = 1;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                        if (player.mode == 1) {
                            player.moveDirection = 1;
                            player.moveFlags |= 8;
                        } else {
                            player.moveDirection = 2;
                            player.moveFlags |= 4;
                        }
                        gameFlags[87] = 1;
                        player.counters[0] = 0;
                        player.counters[1] = 0;
                    }
                    player.itemFlags[23] = false;
                    player.itemFlags[14] = false;
                } else {
                    // Zero health in the fallback path behaves as in the range path: it sets
                    // itemFlags[0], transitions on slot 1 and keeps both counters.
                    player.itemFlags[0] = true;
                    player.itemFlags[5] = true;
                    player.itemFlags[27] = true;
                    player.itemFlags[29] = false;
                    player.itemFlags[28] = false;
                    player.speedIndex = 1;
                    player.velocityY = player.speedTable[0][player.speedIndex];
                    if (player.mode == 1) {
                        player.moveDirection = 1;
                        player.moveFlags |= 8;
                    } else {
                        player.moveDirection = 2;
                        player.moveFlags |= 4;
                    }
                    player.itemFlags[23] = false;
                    gameFlags[87] = 1;
                }
            } else if (player.phase == 1) {
                if (player.memberHp[player.activeMember][0] > 0) {
                    if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                            || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                        player.moveFlags &= 3;
                        if (player.itemFlags[6]) {
                            player.counters[0]++;
                            if (player.counters[0] > 4) {
                                player.counters[0] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 0;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                        } else {
                            player.counters[1]++;
                            if (player.counters[1] > 2) {
                                player.counters[1] = 0;
                                player.itemFlags[5] = true;
                                player.itemFlags[27] = true;
                                player.itemFlags[29] = false;
                                player.itemFlags[28] = false;
                                player.speedIndex = 1;
                                player.velocityY = player.speedTable[0][player.speedIndex];
                                if (player.mode == 1) {
                                    player.moveDirection = 1;
                                    player.moveFlags |= 8;
                                } else {
                                    player.moveDirection = 2;
                                    player.moveFlags |= 4;
                                }
                                gameFlags[87] = 1;
                            }
                            player.speedIndex = 5;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                        }
                    } else {
                        player.itemFlags[5] = true;
                        player.itemFlags[27] = true;
                        player.itemFlags[29] = false;
                        player.itemFlags[28] = false;
                        player.speedIndex = 1;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                        if (player.mode == 1) {
                            player.moveDirection = 1;
                            player.moveFlags |= 8;
                        } else {
                            player.moveDirection = 2;
                            player.moveFlags |= 4;
                        }
                        gameFlags[87] = 1;
                        player.counters[0] = 0;
                        player.counters[1] = 0;
                    }
                } else {
                    player.itemFlags[0] = true;
                    player.itemFlags[5] = true;
                    player.itemFlags[27] = true;
                    player.itemFlags[29] = false;
                    player.itemFlags[28] = false;
                    player.speedIndex = 1;
                    player.velocityY = player.speedTable[0][player.speedIndex];
                    if (player.mode == 1) {
                        player.moveDirection = 1;
                        player.moveFlags |= 8;
                    } else {
                        player.moveDirection = 2;
                        player.moveFlags |= 4;
                    }
                    player.itemFlags[23] = false;
                    gameFlags[87] = 1;
                }
            }
            // As at the range-divisor branch, every above-threshold call sets itemFlags[9] regardless
            // of phase.
            player.itemFlags[9] = true;
        } else if (player.phase == 0) {
            player.itemFlags[22] = false;
            player.itemFlags[23] = false;
            if (player.memberHp[player.activeMember][0] > 0) {
                if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                        && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                    player.moveFlags &= 3;
                    if (player.itemFlags[6]) {
                        player.counters[0]++;
                        if (player.counters[0] > 4) {
                            player.counters[0] = 0;
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 0;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                        }
                    } else {
                        player.counters[1]++;
                        if (player.counters[1] > 2) {
                            player.counters[1] = 0;
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 1;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                        }
                        // This counter 1 step in phase 0 also ends on slot 5, so velocityY
                        // becomes speedTable[0][5] even after a slot 1 transition.
                        player.speedIndex = 5;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                    }
                    player.itemFlags[9] = true;
                }
                player.itemFlags[23] = false;
                player.itemFlags[14] = false;
            } else {
                player.itemFlags[0] = true;
                player.itemFlags[5] = true;
                player.itemFlags[27] = true;
                player.itemFlags[29] = false;
                player.itemFlags[28] = false;
                player.speedIndex = 1;
                player.velocityY = player.speedTable[0][player.speedIndex];
                if (player.mode == 1) {
                    player.moveDirection = 1;
                    player.moveFlags |= 8;
                } else {
                    player.moveDirection = 2;
                    player.moveFlags |= 4;
                }
                player.itemFlags[9] = true;
                player.itemFlags[23] = false;
                gameFlags[87] = 1;
            }
        } else if (player.phase == 1) {
            // With positive health and a qualifying code, phase 1 below the threshold changes
            // nothing before the common steps at the end.
            if (player.memberHp[player.activeMember][0] > 0) {
                if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                        && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                    player.moveFlags &= 3;
                    if (player.itemFlags[6]) {
                        player.counters[0]++;
                        if (player.counters[0] > 4) {
                            player.counters[0] = 0;
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 0;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                        }
                    } else {
                        player.counters[1]++;
                        if (player.counters[1] > 2) {
                            player.counters[1] = 0;
                            player.itemFlags[5] = true;
                            player.itemFlags[27] = true;
                            player.itemFlags[29] = false;
                            player.itemFlags[28] = false;
                            player.speedIndex = 1;
                            player.velocityY = player.speedTable[0][player.speedIndex];
                            if (player.mode == 1) {
                                player.moveDirection = 1;
                                player.moveFlags |= 8;
                            } else {
                                player.moveDirection = 2;
                                player.moveFlags |= 4;
                            }
                            gameFlags[87] = 1;
                        }
                        // Slot 5 wins over the slot 1 set just above whenever this counter 1 step
                        // runs.
                        player.speedIndex = 5;
                        player.velocityY = player.speedTable[0][player.speedIndex];
                    }
                    player.itemFlags[9] = true;
                    player.itemFlags[23] = false;
                    player.itemFlags[14] = false;
                }
            } else {
                player.itemFlags[0] = true;
                player.itemFlags[5] = true;
                player.itemFlags[27] = true;
                player.itemFlags[29] = false;
                player.itemFlags[28] = false;
                player.speedIndex = 1;
                player.velocityY = player.speedTable[0][player.speedIndex];
                if (player.mode == 1) {
                    player.moveDirection = 1;
                    player.moveFlags |= 8;
                } else {
                    player.moveDirection = 2;
                    player.moveFlags |= 4;
                }
                player.itemFlags[9] = true;
                player.itemFlags[23] = false;
                gameFlags[87] = 1;
            }
        }
        // Cleared on every path before returning, so itemFlags[23] is always false after this method.
        player.itemFlags[23] = false;
        // gameFlags[84] is reset on every call, whichever branch ran.
        gameFlags[84] = 0;
        // The clamp comes after all branching, so the health checks above still saw the negative
        // value. Callers then read 0 rather than a negative number.
        if (player.memberHp[player.activeMember][0] <= 0) {
            player.memberHp[player.activeMember][0] = 0;
        }
    }

   private int previousMaxHp = 0;

   public final void updateMap(int map) {
      advanceFrame();
      // A hero with no health left ignores all input. gameFlags[6] is cleared before returning, and
      // nothing else in this call runs.
      if (this.player.memberHp[this.player.activeMember][0] <= 0) {
         this.gameFlags[6] = 0;
         return;
      }

      // Tiles 40 to 44 leave the stage only when switch 6 is set and the hero is under 10 pixels
      // from the left edge or more than mapWidth - 20 along. Otherwise the key does nothing.
      if (map >= 40 && map <= 44) {
         if ((this.player.x > this.mapWidth - 20 || this.player.x < 10) && this.player.itemFlags[6]) {
            this.cameraOffset[0] = 0;
            this.cameraOffset[1] = 0;
            this.stopSound();
            this.setState(sceneState, 4);
            this.setState(subState, 7);
            this.renderer.chooseEffect();
            this.setGameFlag(11, 0);
            this.setResultsPage(0);
            this.leaveStage();
            this.closeFieldOverlays();
            return;
         }
      } else {
         // The clear check runs only once the camera reaches the last 240-pixel screen of the map.
         if (this.cameraOffset[0] >= this.mapWidth - 240) {
            // the stage counts as cleared once no active enemy or NPC remains
            boolean allCleared;
            label: {
               if (this.enemies != null) {
                  for (int i = 0; i < this.enemies.length; ++i) {
                     // An actor still counts as active only while itemFlags[2] is set and itemFlags[0]
                     // is not. A null enemies or monsters array counts as empty.
                     if (this.enemies[i].itemFlags[2] && !this.enemies[i].itemFlags[0]) {
                        allCleared = false;
                        break label;
                     }
                  }
               }

               if (this.monsters != null) {
                  for (int i = 0; i < this.monsters.length; ++i) {
                     if (this.monsters[i].itemFlags[2] && !this.monsters[i].itemFlags[0]) {
                        allCleared = false;
                        break label;
                     }
                  }
               }

               allCleared = true;
            }

            if (allCleared) {
               this.stageEnded = true;
               // The end sequence starts only when gameFlags[5] is 0. Stages 3, 7, 17, 19, 21 and 30
               // also need exitShown.
               if (this.gameFlags[5] == 0 && (this.mapId != 3 && this.mapId != 7 && this.mapId != 17 && this.mapId != 19 && this.mapId != 21 && this.mapId != 30 || this.exitShown)) {
                  this.gameFlags[116] = 1;
               }
            }
         }

         // gameFlags[19] counts calls while the end sequence runs. Switches change at 95 and 114, and
         // past 120 a reset is requested, which the block below handles in this same call.
         if (this.gameFlags[116] == 1) {
            ++this.gameFlags[19];
            if (this.gameFlags[19] == 95) {
               this.player.itemFlags[10] = true;
               this.player.timerRunning = false;
               this.keyFound = false;
               this.doorOpen = false;
               this.player.itemFlags[20] = false;
               this.player.itemFlags[9] = false;
            } else if (this.gameFlags[19] == 114) {
               this.player.itemFlags[10] = false;
               this.player.itemFlags[3] = true;
            }

            if (this.gameFlags[19] > 120 && !this.resetPending) {
               this.resetPending = true;
            }
         }

         // The counters and flags are cleared first so the end sequence does not start again on
         // the next call.
         if (this.resetPending) {
            this.resetPending = false;
            this.stageEnded = false;
            this.gameFlags[19] = 0;
            this.gameFlags[116] = 0;
            this.cameraOffset[0] = 0;
            this.cameraOffset[1] = 0;
            this.stopSound();
            this.setState(sceneState, 4);
            this.setState(subState, 7);
            this.renderer.chooseEffect();
            this.setGameFlag(11, 0);
            // Unlocks set here are cleared only by reset().
            this.unlocks[this.player.activeMember] = 1;
            if (this.counters[0] <= 0) {
               this.unlocks[12] = 1;
            } else if (this.counters[0] >= 10) {
               this.unlocks[4] = 1;
            }

            if (this.counters[1] <= 0) {
               this.unlocks[13] = 1;
            } else if (this.counters[1] >= 10) {
               this.unlocks[5] = 1;
            }

            if (this.counters[2] >= 10) {
               this.unlocks[6] = 1;
            }

            if (this.counters[3] >= 10) {
               this.unlocks[7] = 1;
            }

            if (this.counters[4] < 10) {
               this.unlocks[8] = 1;
            }

            if (this.counters[5] < 20) {
               this.unlocks[9] = 1;
            }

            if (this.counters[6] < 100) {
               this.unlocks[10] = 1;
            }

            if (this.counters[7] >= 10) {
               this.unlocks[11] = 1;
            } else if (this.counters[7] <= 0) {
               this.unlocks[15] = 1;
            }

            if (this.healCount <= 0) {
               this.unlocks[14] = 1;
            }

            if (this.killCount <= 0) {
               this.unlocks[16] = 1;
            }

            if (this.player.memberHp[this.player.activeMember][0] == this.player.memberHp[this.player.activeMember][1]) {
               this.unlocks[17] = 1;
            }

            // stageGoals holds two unlock indices per stage, at 2 * mapId and 2 * mapId +
            // 1. For stage 5 these are stageGoals[10] and stageGoals[11]. Each earned unlock is worth
            // 2000 as bonusA or bonusB.
            if (this.unlocks[this.stageGoals[this.mapId << 1]] == 1) {
               this.bonusA = 2000;
            }

            if (this.unlocks[this.stageGoals[(this.mapId << 1) + 1]] == 1) {
               this.bonusB = 2000;
            }

            // With 3000 ticks, elapsedSeconds is 3000 * 60 / 1000 = 180. The score then loses (180
            // - 120) * 5 = 300. A time under 120 seconds adds points instead. The result is
            // floored at zero.
            this.elapsedSeconds = this.frameCounter * 60 / 1000;
            this.score = (int)(this.score - (this.elapsedSeconds - 120L) * 5L);
            if (this.score < 0) {
               this.score = 0;
            }

            // The stage total adds six parts, and the best total is kept per stage.
            this.gameFlags[51] = (short)(this.score + this.scoreA + this.scoreB + tierScoreBonus[this.cursorState[0]] + this.bonusA + this.bonusB);
            if (this.gameFlags[51] > this.bestScores[this.mapId]) {
               this.bestScores[this.mapId] = this.gameFlags[51];
            }

            // Null layers and rows are skipped, and only element 0 of each entry is zeroed.
            if (this.player.shotSlots != null) {
               for (int i = 0; i < this.player.shotSlots.length; ++i) {
                  if (this.player.shotSlots[i] != null) {
                     for (int j = 0; j < this.player.shotSlots[i].length; ++j) {
                        if (this.player.shotSlots[i][j] != null) {
                           this.player.shotSlots[i][j][0] = 0;
                        }
                     }
                  }
               }
            }

            for (int i = 0; i < this.player.floatingValues.length; ++i) {
               this.player.floatingValues[i][0] = 0;
            }

            this.saveGame(0);
            this.lastStage = this.mapId;
            this.gameFlags[73] = (short)this.areaId;
            this.setResultsPage(0);
            this.enterPhase(this.player.startPhase);
            this.closeFieldOverlays();
            this.gameFlags[79] = 1;
         }
      }
   }

   /**
    * Prepares the counters for a new stage. score and scoreB start at 2000, not 0, and every stat
    * and unlock is cleared.
    */
   public final void reset() {
      this.elapsedSeconds = 0L;
      this.frameCounter = 0;
      this.scoreA = 0;
      this.scoreC = 0;
      this.scoreB = 2000;
      this.bonusPoints = 0;
      this.score = 2000;
      this.killCount = 0;
      this.healCount = 0;
      this.bonusA = 0;
      this.bonusB = 0;

      for (int idx = 0; idx < this.counters.length; ++idx) {
         this.counters[idx] = 0;
      }

      for (int idx = 0; idx < this.unlocks.length; ++idx) {
         this.unlocks[idx] = 0;
      }
   }

   /**
    * Nothing happens while slot 1 of the hero has id -1. Each call first raises gameFlags[84] until it
    * reaches 16 times the delayTable entry. After that, each time regenTimer reaches its
    * threshold, slot value 6 grows, capped at slot[5] * (baseStats[6] + bonusStats[6]) / 100.
    */
   public final void regenerateShield() {
      if (this.equipped[this.player.activeMember][1][0] != -1) {
         if (this.gameFlags[84] < this.delayTable[this.equipped[this.player.activeMember][1][3]] << 4) {
            ++this.gameFlags[84];
            return;
         }

         if (this.gameFlags[84] >= this.delayTable[this.equipped[this.player.activeMember][1][3]] << 4) {
            if (this.regenTimer >= regenIntervals[this.equipped[this.player.activeMember][1][1]]) {
               // Every division truncates. With [2] = 5, growth 30 and a stat difference of 100:
               // (50 + 90) / 100 = 1, then 1 * 30 / 10 = 3, then 3 * 100 / 100 = 3.
               int value = (this.equipped[this.player.activeMember][1][2] * 10 + 90) / 100 * this.growthTable[this.equipped[this.player.activeMember][1][3]] / 10 * (this.baseStats[11] - this.bonusStats[11]) / 100;
               // Truncation can reach zero, so each tick always adds at least 1.
               if (value < 1) {
                  value = 1;
               }

               short[] shield = this.equipped[this.player.activeMember][1];
               shield[6] = (short)(shield[6] + value);
               if (this.equipped[this.player.activeMember][1][6] > this.equipped[this.player.activeMember][1][5] * (this.baseStats[6] + this.bonusStats[6]) / 100) {
                  this.equipped[this.player.activeMember][1][6] = (short)(this.equipped[this.player.activeMember][1][5] * (this.baseStats[6] + this.bonusStats[6]) / 100);
               }

               this.regenTimer = 0;
            }

            ++this.regenTimer;
         }
      }
   }

   /**
    * Rebuilds baseStats from defaultStats plus the hero modifiers and the slot 2 equipment.
    * bonusStats comes from up to three items. Current values are then clamped to the new maxima.
    */
   public final void recalcStats() {
      short[] modifiers = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      if (this.player.activeMember == 0) {
         modifiers[10] += 20;
         modifiers[7] += 20;
         modifiers[2] -= 20;
      } else if (this.player.activeMember == 1) {
         modifiers[0] += 20;
         modifiers[2] += 20;
         modifiers[10] -= 20;
      } else if (this.player.activeMember == 2) {
         modifiers[8] += 20;
         modifiers[6] += 20;
         modifiers[1] -= 20;
      }

      if (this.equipped[this.player.activeMember][2][0] != -1) {
         modifiers[statSlots[this.equipped[this.player.activeMember][2][4]][0]] += this.equipped[this.player.activeMember][2][6];
         modifiers[statSlots[this.equipped[this.player.activeMember][2][4]][1]] += this.equipped[this.player.activeMember][2][7];
         modifiers[statSlots[this.equipped[this.player.activeMember][2][4]][2]] -= this.equipped[this.player.activeMember][2][8];
      }

      for (int i = 0; i < this.baseStats.length; ++i) {
         // Stats 1 and 11 take the modifier with its sign reversed, so a positive modifier lowers
         // them.
         if (i != 1 && i != 11) {
            this.baseStats[i] = (short)(this.defaultStats[i] + modifiers[i]);
         } else {
            this.baseStats[i] = (short)(this.defaultStats[i] - modifiers[i]);
         }
      }

      short[] itemBonus = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      if (this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][13] != -1) {
         // The last decimal digit of an item id picks the stat it boosts. For example, id 37 adds
         // itemValues[37] to stat 7.
         itemBonus[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][13] % 10] += itemValues[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][13]];
      }

      if (this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][14] != -1) {
         itemBonus[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][14] % 10] += itemValues[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][14]];
      }

      if (this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][15] != -1) {
         itemBonus[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][15] % 10] += itemValues[this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][15]];
      }

      for (int i = 0; i < this.bonusStats.length; ++i) {
         this.bonusStats[i] = itemBonus[i];
      }

      // a hero at full health stays at full health after the maximum changes
      this.previousMaxHp = this.player.memberHp[this.player.activeMember][1];
      // Max hp is (level * multiplier + 90) * (baseStats[7] + bonusStats[7]) / 100. Level 5,
      // multiplier 10 and stat 100 give 140.
      this.player.memberHp[this.player.activeMember][1] = (this.player.memberLevels[this.player.activeMember] * levelScale[this.player.kind] + 90) * (this.baseStats[7] + this.bonusStats[7]) / 100;
      if (this.player.memberHp[this.player.activeMember][0] >= this.previousMaxHp) {
         this.player.memberHp[this.player.activeMember][0] = this.player.memberHp[this.player.activeMember][1];
      }

      for (int i = 0; i < this.storeCount; ++i) {
         // For entries with [0] equal to 0, types below 8 cap [20] at [5] and [22] at [12]. Type 8
         // caps [8] at [5], and type 9 caps [6] at [5].
         if (this.storeItems[i][0] == 0 && this.storeItems[i][23] < 8) {
            if (this.storeItems[i][5] < this.storeItems[i][20]) {
               this.storeItems[i][20] = this.storeItems[i][5];
            }

            if (this.storeItems[i][12] < this.storeItems[i][22]) {
               this.storeItems[i][22] = this.storeItems[i][12];
            }
         } else if (this.storeItems[i][0] == 0) {
            if (this.storeItems[i][23] == 8) {
               if (this.storeItems[i][8] > this.storeItems[i][5]) {
                  this.storeItems[i][8] = this.storeItems[i][5];
               }
            } else if (this.storeItems[i][23] == 9 && this.storeItems[i][6] > this.storeItems[i][5]) {
               this.storeItems[i][6] = this.storeItems[i][5];
            }
         }
      }

      // The loop stops one short, so the last equipped entry is never clamped.
      for (int i = 0; i < this.equipped[this.player.activeMember].length - 1; ++i) {
         if (i == 0) {
            if (this.equipped[this.player.activeMember][i][0] == 0 && this.equipped[this.player.activeMember][i][8] > this.equipped[this.player.activeMember][i][5] * (this.baseStats[12] + this.bonusStats[12]) / 100) {
               this.equipped[this.player.activeMember][i][8] = (short)(this.equipped[this.player.activeMember][i][5] * (this.baseStats[12] + this.bonusStats[12]) / 100);
            }
         } else if (i == 1 && this.equipped[this.player.activeMember][i][0] == 0 && this.equipped[this.player.activeMember][i][6] > this.equipped[this.player.activeMember][i][5] * (this.baseStats[6] + this.bonusStats[6]) / 100) {
            this.equipped[this.player.activeMember][i][6] = (short)(this.equipped[this.player.activeMember][i][5] * (this.baseStats[6] + this.bonusStats[6]) / 100);
         }
      }

      for (int i = 0; i < this.weaponTable[this.player.activeMember].length; ++i) {
         if (i == this.activeSlot[this.player.activeMember] && this.weaponTable[this.player.activeMember][i][0] == 0) {
            if (this.weaponTable[this.player.activeMember][i][20] > this.weaponTable[this.player.activeMember][i][5] * (this.baseStats[2] + this.bonusStats[2]) / 100) {
               this.weaponTable[this.player.activeMember][i][20] = (short)(this.weaponTable[this.player.activeMember][i][5] * (this.baseStats[2] + this.bonusStats[2]) / 100);
            }

            if (this.weaponTable[this.player.activeMember][i][22] > this.weaponTable[this.player.activeMember][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100) {
               this.weaponTable[this.player.activeMember][i][22] = (short)(this.weaponTable[this.player.activeMember][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100);
            } else if (this.weaponTable[this.player.activeMember][i][22] == this.weaponTable[this.player.activeMember][i][12]) {
               this.weaponTable[this.player.activeMember][i][22] = (short)(this.weaponTable[this.player.activeMember][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100);
            }
         }
      }
   }

   public final void drawDrops(Party party) {
      if (party == null) {
         return;
      }

      if (party.drop != null && party.drop.itemFlags[2]) {
         // Only actors with itemFlags[2] set are drawn. gameFlags[113] shifts the camera vertically, and
         // 240 by 310 is the drawing area.
         this.renderer.drawActor(party.drop, this.images, this.spriteDefs[party.drop.kind].partRects, this.spriteDefs[party.drop.kind].frameParts, this.spriteDefs[party.drop.kind].frameTable, this.cameraOffset[0], this.cameraOffset[1] + this.gameFlags[113], 0, 0, 240, 310);
      }

      if (party.members != null) {
         for (int i = 0; i < party.members.length; ++i) {
            if (party.members[i] != null && party.members[i].itemFlags[2]) {
               this.renderer.drawActor(party.members[i], this.images, this.spriteDefs[party.members[i].kind].partRects, this.spriteDefs[party.members[i].kind].frameParts, this.spriteDefs[party.members[i].kind].frameTable, this.cameraOffset[0], this.cameraOffset[1] + this.gameFlags[113], 0, 0, 240, 310);
            }
         }
      }
   }

   public final void updateDrop(Pickup actor) {
      // 3000 is the value checkTerrainCollision is compared against to mean no hit.
      int hit = 3000;
      if (actor.moveFlags != 0) {
         actor.x += actor.velocity[0];
         actor.velocity[1] -= actor.gravity;
         actor.baseY += actor.velocity[1];
         // Horizontally the bullet is kept 5 pixels inside the 240-pixel view.
         if (actor.x > this.cameraOffset[0] + 240) {
            actor.x = this.cameraOffset[0] + 240 - 5;
         } else if (actor.x < this.cameraOffset[0]) {
            actor.x = this.cameraOffset[0] + 5;
         }

         if (actor.velocity[1] < 0) {
            // step down two pixels at a time until something is hit
            while (hit == 3000 && actor.y >= actor.baseY - 2) {
               actor.y -= 2;
               if ((hit = this.checkTerrainCollision(actor, 2, true)) < 3000) {
                  // After a hit, moveFlags 0 makes later calls skip all movement. An itemAnim of 5 or less
                  // steps back one animation.
                  actor.moveFlags = 0;
                  if (actor.itemAnim <= 5) {
                     --actor.itemAnim;
                     this.updateAnimationState(actor, actor.itemAnim, 0, 0);
                  }
               }
            }
         } else if (actor.velocity[1] >= 0) {
            actor.y = actor.baseY;
         }
      }

      // itemFlags[2] records visibility, and drawDrops uses it to decide what to draw.
      if (this.isInView(actor)) {
         actor.itemFlags[2] = true;
         return;
      }

      actor.itemFlags[2] = false;
   }

    /**
     * Picks up a dropped item when the player is close enough, storing it in the
     * inventory or applying it at once depending on its kind.
     *
     * @param pickup the dropped item
     */
    public final void collectPickup(Pickup pickup) {
        // Nothing happens while a state change is pending, when the current slot has no health
        // left, or for a null pickup.
        if (!busy && player.memberHp[player.activeMember][0] > 0 && pickup != null) {
            int distance;
            if ((distance = pickupDistance(player, pickup, 2, 1, false, spriteDefs)) < 3000) {
                // This is true for every kind except 11, so only gold skips the pick-up key check
                // and is taken on contact; every other kind waits for key 8 (guarding) and returns
                // here without setting stats[20].
                if (pickup.itemKind <= 10 || pickup.itemKind != 11) {
                    if (player.frameData[39][8] <= 0) {
                        startAnimation(player, 8, 109, player.x, player.y, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                        playOnce(79, 109, 1);
                    }
                    if (!player.guarding) {
                        return;
                    }
                }
                pickup.stats[20] = 1;
                switch (pickup.itemKind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // A full queue leaves the pickup on the ground and raises the full message
                        // (gameFlags[6] = 1). The pickup is only marked collected once a row is
                        // written.
                        if (storeCount < storeCapacity) {
                            storeItems[storeCount][0] = 0;
                            storeItems[storeCount][1] = pickup.stats[19];
                            storeItems[storeCount][2] = pickup.stats[0];
                            storeItems[storeCount][3] = pickup.stats[1];
                            storeItems[storeCount][4] = pickup.stats[2];
                            storeItems[storeCount][5] = pickup.stats[3];
                            storeItems[storeCount][6] = pickup.stats[4];
                            storeItems[storeCount][7] = pickup.stats[5];
                            storeItems[storeCount][8] = pickup.stats[6];
                            storeItems[storeCount][9] = pickup.stats[7];
                            storeItems[storeCount][10] = pickup.stats[8];
                            storeItems[storeCount][11] = pickup.stats[9];
                            storeItems[storeCount][12] = pickup.stats[10];
                            storeItems[storeCount][13] = pickup.stats[11];
                            storeItems[storeCount][14] = pickup.stats[12];
                            storeItems[storeCount][15] = pickup.stats[13];
                            storeItems[storeCount][16] = pickup.stats[14];
                            storeItems[storeCount][17] = pickup.stats[15];
                            storeItems[storeCount][18] = 0;
                            storeItems[storeCount][19] = pickup.stats[16];
                            // Rows 20 and 22 mirror rows 5 and 12. Row 23 holds the kind, taken
                            // from stats[19]; handleInventoryKeys treats a row 23 below 8 as this
                            // group and uses row 17 as the sale value.
                            storeItems[storeCount][20] = storeItems[storeCount][5];
                            storeItems[storeCount][21] = pickup.stats[17];
                            storeItems[storeCount][22] = storeItems[storeCount][12];
                            storeItems[storeCount][23] = storeItems[storeCount][1];
                            if (storeItems[storeCount][1] == 2 || storeItems[storeCount][1] == 3) {
                                // Only row 10 is replaced here. Row 22 has already copied row 12
                                // and row 23 has already copied row 1, so neither picks up the 12.
                                storeItems[storeCount][10] = 12;
                            }
                            storeCount++;
                            // gameFlags[5] = 4 opens the pickup dialog only once; gameFlags[6] picks its
                            // state, where 0 means added and 1 means inventory full.
                            // handleInventoryKeys reads the same gameFlags[6].
                            if (gameFlags[5] != 4) {
                                gameFlags[5] = 4;
                                busy = true;
                                gameFlags[6] = 0;
                                player.paused = false;
                                sendCommand(72, -1, -1, -1, -1, -1, -1, 0);
                                player.visible = false;
                                shotFired = false;
                                chainFired = false;
                                setKeyState(Canvas.KEY_NUM5, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        // inventory is full
                        if (gameFlags[5] != 4) {
                            gameFlags[5] = 4;
                            busy = true;
                            gameFlags[6] = 1;
                            sendCommand(72, -1, -1, -1, -1, -1, -1, 1);
                        }
                        break;
                    case 8:
                        if (storeCount < storeCapacity) {
                            storeItems[storeCount][0] = 0;
                            storeItems[storeCount][1] = pickup.stats[3];
                            storeItems[storeCount][2] = pickup.stats[2];
                            storeItems[storeCount][3] = pickup.stats[0];
                            storeItems[storeCount][4] = pickup.stats[1];
                            storeItems[storeCount][5] = pickup.stats[5];
                            storeItems[storeCount][6] = pickup.stats[4];
                            storeItems[storeCount][7] = pickup.stats[6];
                            storeItems[storeCount][8] = storeItems[storeCount][5];
                            storeItems[storeCount][9] = 1;
                            storeItems[storeCount][10] = 8;
                            // For kinds 8 to 10, row 23 equals the kind itself, so the inventory
                            // menu groups them by value.
                            storeItems[storeCount][23] = storeItems[storeCount][10];
                            storeCount++;
                            if (gameFlags[5] != 4) {
                                gameFlags[5] = 4;
                                busy = true;
                                gameFlags[6] = 0;
                                player.paused = false;
                                sendCommand(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        // Unlike kinds 0 to 7, this full path does not check gameFlags[5] first, so it
                        // sets the dialog and queues the event on every call while in range.
                        gameFlags[5] = 4;
                        busy = true;
                        gameFlags[6] = 1;
                        sendCommand(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 9:
                        if (storeCount < storeCapacity) {
                            storeItems[storeCount][0] = 0;
                            storeItems[storeCount][1] = pickup.stats[2];
                            storeItems[storeCount][2] = pickup.stats[1];
                            storeItems[storeCount][3] = pickup.stats[0];
                            storeItems[storeCount][4] = pickup.stats[5];
                            storeItems[storeCount][5] = pickup.stats[3];
                            storeItems[storeCount][6] = storeItems[storeCount][5];
                            storeItems[storeCount][10] = 9;
                            storeItems[storeCount][23] = storeItems[storeCount][10];
                            storeCount++;
                            if (gameFlags[5] != 4) {
                                gameFlags[5] = 4;
                                busy = true;
                                gameFlags[6] = 0;
                                player.paused = false;
                                sendCommand(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        gameFlags[5] = 4;
                        busy = true;
                        gameFlags[6] = 1;
                        sendCommand(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 10:
                        if (storeCount < storeCapacity) {
                            storeItems[storeCount][0] = 0;
                            storeItems[storeCount][1] = pickup.stats[1];
                            storeItems[storeCount][2] = pickup.stats[0];
                            storeItems[storeCount][3] = storeItems[storeCount][1];
                            storeItems[storeCount][4] = pickup.stats[2];
                            storeItems[storeCount][5] = pickup.stats[3];
                            storeItems[storeCount][6] = pickup.stats[4];
                            storeItems[storeCount][7] = pickup.stats[5];
                            storeItems[storeCount][8] = pickup.stats[6];
                            storeItems[storeCount][10] = 10;
                            storeItems[storeCount][23] = storeItems[storeCount][10];
                            storeCount++;
                            if (gameFlags[5] != 4) {
                                gameFlags[5] = 4;
                                busy = true;
                                gameFlags[6] = 0;
                                player.paused = false;
                                sendCommand(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        gameFlags[5] = 4;
                        busy = true;
                        gameFlags[6] = 1;
                        sendCommand(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 11:
                        if (gameFlags[50] == 0) {
                            // Integer division truncates. With stats[0] = 100, a bonus sum of 500
                            // gives 100 gold and a sum of 250 gives 50. The floating value below
                            // is still shown when gameFlags[50] blocks the gold.
                            gold += pickup.stats[0] * (baseStats[5] + bonusStats[5]) / 500;
                        }
                        startPlayerEffect(gameFlags[86], 26, 79);
                        showFloatingValue(player.x + 10, player.y - spriteDefs[0].frameBounds[player.frameId][1] + 8, player,
                                gameFlags[86], 6, 45, 8, pickup.stats[0] * (baseStats[5] + bonusStats[5]) / 500);
                        pickup.collected = true;
                        break;
                    case 12:
                        if (equipped[player.activeMember][0][8] < equipped[player.activeMember][0][5]
                                * (baseStats[12] + bonusStats[12]) / 100) {
                            equipped[player.activeMember][0][8] += 3;
                            if (equipped[player.activeMember][0][8] > equipped[player.activeMember][0][5]
                                    * (baseStats[12] + bonusStats[12]) / 100) {
                                equipped[player.activeMember][0][8] = (short) (equipped[player.activeMember][0][5]
                                        * (baseStats[12] + bonusStats[12]) / 100);
                            }
                            startPlayerEffect(gameFlags[86], 88, 79);
                            player.paused = false;
                            gameFlags[71] = 0;
                            pickup.collected = true;
                            break;
                        }
                        // At or above the cap the pickup is left uncollected and only the alert is
                        // raised.
                        renderer.showAmmoEmpty = true;
                        break;
                    case 13:
                        // A heal is applied only below the maximum in memberHp[...][1]. It is
                        // clamped to that maximum; at full health the pickup stays and only the
                        // alert is set.
                        if (player.memberHp[player.activeMember][0] < player.memberHp[player.activeMember][1]) {
                            player.memberHp[player.activeMember][0] += 50;
                            if (player.memberHp[player.activeMember][0] >= player.memberHp[player.activeMember][1]) {
                                player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                            }
                            startPlayerEffect(gameFlags[86], 89, 79);
                            pickup.collected = true;
                            healCount++;
                            break;
                        }
                        renderer.showFullHealth = true;
                        break;
                    case 14:
                        if (player.memberHp[player.activeMember][0] < player.memberHp[player.activeMember][1]) {
                            player.memberHp[player.activeMember][0] += 200;
                            if (player.memberHp[player.activeMember][0] >= player.memberHp[player.activeMember][1]) {
                                player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                            }
                            startPlayerEffect(gameFlags[86], 90, 79);
                            pickup.collected = true;
                            healCount++;
                            break;
                        }
                        renderer.showFullHealth = true;
                        break;
                    default:
                        break;
                }
                // rotate among three icon slots
                gameFlags[86]++;
                if (gameFlags[86] > 2) {
                    gameFlags[86] = 0;
                }
            }
            // Only a distance of exactly 3000 clears the in-range flag; larger distances leave
            // stats[20] as it was, and so does a non-gold pickup that returned early above.
            if (distance == 3000) {
                pickup.stats[20] = 0;
            }
        }
    }

    /**
     * Looks up the value paired with the given key in the key/value lookup table.
     *
     * @param index key to look up
     * @return the paired value, or 0 if the key is absent
     */
    public static int musicTrackOf(int index) {
        // The table holds flat key/value pairs at even and odd positions, and the first matching
        // key wins. A stored value of 0 cannot be told apart from an absent key.
        for (int i = 0; i < mapTracks.length; i += 2) {
            if (index == mapTracks[i]) {
                return mapTracks[i + 1];
            }
        }
        return 0;
    }

    /**
     * Rolls the critical-hit chance using the current item's value and bonuses.
     *
     * @return whether the roll succeeded
     */
    public final boolean rollCritical() {
        int roll = GameUtil.randomBelow(100);
        // The threshold is item value plus bonuses minus 100. With an item value of 120 and a
        // bonus sum of 10 the roll must be 30 or less; a sum of 100 or less gives a threshold of 0
        // or below.
        return roll <= weaponTable[player.activeMember][activeSlot[player.activeMember]][4]
                + (baseStats[3] + bonusStats[3]) - 100;
    }

    /**
     * Advances the sequence index, wrapping at the end of the given sequence.
     *
     * @param row sequence row
     */
    public final void cycleIndex(int row) {
        ++gameFlags[88];
        // This wraps to 0 after the last index of the given row. An index left over from a longer
        // row resets on the next call.
        if (gameFlags[88] > attackIds[row].length - 1) {
            gameFlags[88] = 0;
        }
    }

    /**
     * Switches to the next usable entry of the current slot when the switch animation frame is reached.
     *
     * @param entity entity playing the switch animation
     */
    public final void updateWeaponSwitch(Entity entity) {
        if (!player.itemFlags[19]) {
            return;
        }

        // Column 0 of the current frame being 0 marks the frame where the switch happens.
        if (spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][0] == 0) {
            ++activeSlot[player.activeMember];
            if (activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1) {
                activeSlot[player.activeMember] = 0;
            }

            // This skips entries whose column 0 is -1 and never ends unless the slot has at least
            // one other entry.
            while (weaponTable[player.activeMember][activeSlot[player.activeMember]][0] == -1) {
                ++activeSlot[player.activeMember];
                if (activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1) {
                    activeSlot[player.activeMember] = 0;
                }
            }

            player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
            weaponKind = player.equipType;

            if (weaponTable[player.activeMember][1][0] == 0) {
                // This swaps images[36] with spareWeaponImage through swapTemp and then reapplies
                // equipment. The test reads entry 1 of the slot, not the entry under the cursor.
                swapTemp = images[36];
                images[36] = spareWeaponImage;
                spareWeaponImage = swapTemp;
                recalcStats();
                sendHeroWeapon(4);
            }
        }

        // The switch ends only once finished. Releasing itemFlags[19] and the itemFlags[2] flags of both
        // children stops the switch from repeating on later frames.
        if (player.finished) {
            player.itemFlags[19] = false;
            player.children[0].itemFlags[2] = false;
            player.children[1].itemFlags[2] = false;
            recalcStats();
            sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
        }
    }

    /**
     * Clears stale flags and runs the remaining guard/cancel checks.
     */
    public final void clearPendingFlags() {
        if (player.throwing && player.finished) {
            player.throwing = false;
            player.children[0].itemFlags[2] = false;
            player.children[1].itemFlags[2] = false;
        }

        if (player.striking && player.finished) {
            player.striking = false;
            player.children[0].itemFlags[2] = false;
            player.children[1].itemFlags[2] = false;
        }

        if (player.itemFlags[24] && player.finished) {
            player.itemFlags[24] = false;
        }

        // itemFlags[18] survives while 17 is held. Because 17 is cleared after this check, 18 is
        // cleared on the next call. moveFlags keeps only its low two bits.
        if (player.itemFlags[18] && !player.itemFlags[17] && player.finished) {
            player.itemFlags[18] = false;
            player.moveFlags &= 3;
        }

        if (player.itemFlags[17] && player.finished) {
            player.itemFlags[17] = false;
        }

        if (player.itemFlags[21] && player.finished) {
            if (player.itemFlags[21] && player.animIndex[0] == 85 && player.finished) {
                // The charge is base value times a percent bonus. With a base of 80 and a bonus
                // sum of 125 it is 100, truncated and stored as a short.
                weaponTable[player.activeMember][activeSlot[player.activeMember]][20] =
                        (short) (weaponTable[player.activeMember][activeSlot[player.activeMember]][5]
                                * (baseStats[2] + bonusStats[2]) / 100);
                ++counters[5];
                player.itemFlags[21] = false;
                player.children[0].itemFlags[2] = false;
                player.children[1].itemFlags[2] = false;
                // When itemFlags[20] is held player.visible is set and shotFired/chainFired keep their
                // values.
                if (player.itemFlags[20]) {
                    player.visible = true;
                    return;
                }
                shotFired = false;
                chainFired = false;
            }
        }
    }

    /**
     * Keeps the previous offset point and stores a new one for a collision or sprite box.
     *
     * @param entity source entity
     */
    public final void computeOffsets(Entity entity) {
        // The previous point is kept in row 1 before row 0 is overwritten. For facings other than 1
        // and 2, both rows end up holding the old point.
        entity.bounds2[1][0] = entity.bounds2[0][0];
        entity.bounds2[1][1] = entity.bounds2[0][1];
        short dx = spriteDefs[entity.kind].collisionRects[entity.frameId][0];
        short dy = spriteDefs[entity.kind].collisionRects[entity.frameId][1];
        switch (entity.facing) {
            case 1:
                // Facing 1 measures from the opposite edge using rect column 2; facing 2 adds column
                // 0. Both use the same dy.
                entity.bounds2[0][0] = entity.x - spriteDefs[entity.kind].collisionRects[entity.frameId][2];
                entity.bounds2[0][1] = entity.y - dy;
                return;
            case 2:
                entity.bounds2[0][0] = entity.x + dx;
                entity.bounds2[0][1] = entity.y - dy;
                break;
            default:
                break;
        }
    }

    /**
     * Handles the status menu key routing and exit paths.
     */
    public final void handleMenuKeys() {
        // This branch returns, so a -7 press in the same frame is not handled.
        if (keyState(-6) == 1) {
            menuCursor[2] = 0;
            busy = true;
            if (mapId > 39) {
                stopSound();
                setState(sceneState, 4);
                setState(subState, 1);
                sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
            } else {
                stopSound();
                gameFlags[115] = 1;
                releaseKeys();
                setState(sceneState, 19);
            }
            setKeyState(lastKey, 0);
            return;
        }

        if (keyState(-7) == 1) {
            gameFlags[107] = 0;
            gameFlags[108] = 5;
            menuCursor[2] = 1;
            setKeyState(lastKey, 0);
            busy = true;

            // Group totals are rebuilt from the best scores before the menu is shown, so scores
            // changed since the last visit are included.
            for (int i = 0; i < groupTotals.length; ++i) {
                groupTotals[i] = 0;
                for (int j = 0; j < areaMaps[i].length; ++j) {
                    groupTotals[i] += bestScores[areaMaps[i][j]];
                }
            }

            if (mapId > 39) {
                sendCommand(1, player.activeMember, 0, -1, -1, -1, -1, -1);
                sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                setState(sceneState, 4);
                setState(subState, 18);
            } else {
                stopSound();
                gameFlags[115] = 2;
                releaseKeys();
                setState(sceneState, 19);
            }
        }
    }

    /**
     * Handles the confirm and cancel key branches for the current menu state.
     */
    public final void handleDeathPrompt() {
        if (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
            // All accepted keys are cleared so the same press is not read again on the next frame.
            setKeyState(-6, 0);
            setKeyState(-5, 0);
            setKeyState(Canvas.KEY_NUM5, 0);

            // sceneIndex must be set before prepareCutscene and the cutsceneFlags check, which both use it.
            sceneIndex = 5;
            prepareCutscene();
            if (cutsceneFlags[sceneIndex] == 1) {
                nextScene = 3;
                gamePhase = 2;
            } else {
                gamePhase = 1;
            }
            gameFlags[74] = 1;
            setState(sceneState, 4);
            setState(subState, 27);
            sendCommand(74, sceneIndex, -1, -1, -1, -1, -1, -1);
            return;
        }

        if (keyState(-7) == 1) {
            setKeyState(-7, 0);
            if (progress[0][0] == 1) {
                gameFlags[5] = 0;
                for (int i = 0; i < player.itemFlags.length; ++i) {
                    player.itemFlags[i] = false;
                }

                setState(sceneState, 13);
                mapId = 42;
                leaveStage();
                unmarkMapEnemies();
                releaseKeys();
                weaponTable[player.activeMember][activeSlot[player.activeMember]][20] =
                        (short) (weaponTable[player.activeMember][activeSlot[player.activeMember]][5]
                                * (baseStats[2] + bonusStats[2]) / 100);
                reviveAtBase();
                return;
            }

            setState(sceneState, 17);
            releaseKeys();
            closeFieldOverlays();
            setResultsPage(0);
            busy = false;
            gameFlags[5] = 0;
        }
    }

    /**
     * Handles inventory, list, item, and equip menu interactions.
     */
    public final void handleInventoryKeys() {
        // gameFlags[6] is the menu state: 0 shows the added notice, 1 the full prompt, 2 the list, 3
        // and 4 detail views, 5 the sell confirm and 6 the sold notice.
        if (gameFlags[6] == 0) {
            if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                setKeyState(Canvas.KEY_NUM5, 0);
                setKeyState(-6, 0);
                setKeyState(-7, 0);
                setKeyState(-5, 0);
                gameFlags[5] = 0;
                busy = false;
            }
            return;
        }

        if (gameFlags[6] == 1) {
            if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                setKeyState(Canvas.KEY_NUM5, 0);
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                if (mapId > 39) {
                    gameFlags[6] = 2;
                    storeCursor = 0;
                    player.paused = false;
                    shiftList(indexList, storeCount, -1);
                    sendCommand(6, 0, -1, -1, -1, -1, -1, -1);
                    sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
                } else {
                    gameFlags[115] = 3;
                    releaseKeys();
                    setState(sceneState, 19);
                }
                return;
            }

            if (keyState(-7) == 1) {
                setKeyState(-7, 0);
                gameFlags[5] = 0;
                busy = false;
                player.paused = false;
            }
            return;
        }

        if (gameFlags[6] == 2) {
            if (keyState(Canvas.KEY_NUM2) == 1 || keyState(-1) == 1) {
                if (storeCursor > 0) {
                    --storeCursor;
                } else {
                    shiftList(indexList, storeCount, 0);
                }
                sendCommand(6, storeCursor, -1, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
                setKeyState(Canvas.KEY_NUM2, 0);
                setKeyState(-1, 0);
            } else if (keyState(Canvas.KEY_NUM8) == 1 || keyState(-2) == 1) {
                // The cursor stops at the smaller of the list length and the queue count minus
                // one; past that the list scrolls instead.
                if (indexList.length <= storeCount && storeCursor < indexList.length - 1) {
                    ++storeCursor;
                } else if (indexList.length > storeCount && storeCursor < storeCount - 1) {
                    ++storeCursor;
                } else {
                    shiftList(indexList, storeCount, 1);
                }
                sendCommand(6, storeCursor, -1, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
                setKeyState(Canvas.KEY_NUM8, 0);
                setKeyState(-2, 0);
            } else if (keyState(Canvas.KEY_NUM0) == 1) {
                setKeyState(Canvas.KEY_NUM0, 0);
                // Kinds below 8 open one detail view (state 3) and kinds 8 to 10 another (state
                // 4); kinds 11 and up do nothing.
                if (storeItems[indexList[storeCursor]][23] < 8) {
                    sendCommand(3, storeCursor, -1, -1, -1, -1, -1, 1);
                    sendCommand(59, storeCursor, -1, -1, -1, -1, -1, 1);
                    gameFlags[6] = 3;
                    return;
                }
                if (storeItems[indexList[storeCursor]][23] < 11) {
                    sendCommand(7, storeCursor, -1, -1, -1, -1, -1, 2);
                    sendCommand(61, storeCursor, -1, -1, -1, -1, -1, 3);
                    gameFlags[6] = 4;
                    return;
                }
            } else if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                setKeyState(Canvas.KEY_NUM5, 0);
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                // Selling is only offered when the queue holds at least one row.
                if (storeCount > 0) {
                    gameFlags[6] = 5;
                    sendCommand(25, storeCursor, -1, -1, -1, -1, -1, -1);
                    sendCommand(61, storeCursor, -1, -1, -1, -1, -1, 3);
                }
            } else if (keyState(-7) == 1) {
                setKeyState(-7, 0);
                if (mapId > 39) {
                    gameFlags[5] = 0;
                    busy = false;
                    player.paused = false;
                } else {
                    releaseKeys();
                    setState(sceneState, 20);
                }
            }
            return;
        }

        if (gameFlags[6] == 3 || gameFlags[6] == 4) {
            if (keyState(Canvas.KEY_NUM0) == 1 || keyState(-7) == 1) {
                setKeyState(Canvas.KEY_NUM0, 0);
                setKeyState(-7, 0);
                gameFlags[6] = 2;
            }
            return;
        }

        if (gameFlags[6] == 5) {
            if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                setKeyState(Canvas.KEY_NUM5, 0);
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                if (storeCount > 0) {
                    // Sale value per kind is the queued row holding the pickup's price: row 17 is
                    // stats[15] for kinds 0 to 7, row 7 is stats[6] for kind 8, row 4 is stats[5]
                    // for kind 9, and row 5 is stats[3] for kind 10.
                    switch (storeItems[indexList[storeCursor]][23]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (gameFlags[50] == 0) {
                                gold += storeItems[indexList[storeCursor]][17];
                            }
                            break;
                        case 8:
                            if (gameFlags[50] == 0) {
                                gold += storeItems[indexList[storeCursor]][7];
                            }
                            break;
                        case 9:
                            if (gameFlags[50] == 0) {
                                gold += storeItems[indexList[storeCursor]][4];
                            }
                            break;
                        case 10:
                            if (gameFlags[50] == 0) {
                                gold += storeItems[indexList[storeCursor]][5];
                            }
                            break;
                        default:
                            break;
                    }

                    sendCommand(26, storeCursor, -1, -1, -1, -1, -1, -1);
                    sendCommand(61, storeCursor, -1, -1, -1, -1, -1, 3);

                    // Shift every later row down by one over the sold row, then mark the old last
                    // row empty with -1 in column 0 so the queue stays packed from index 0.
                    if (indexList[storeCursor] < storeCount) {
                        for (int i = indexList[storeCursor]; i < storeCount - 1; ++i) {
                            for (int j = 0; j < storeItems[i].length; ++j) {
                                storeItems[i][j] = storeItems[i + 1][j];
                            }
                        }
                    }
                    storeItems[storeCount - 1][0] = -1;
                    --storeCount;
                }
                gameFlags[6] = 6;
            } else if (keyState(-7) == 1) {
                setKeyState(-7, 0);
                gameFlags[6] = 2;
            }
            return;
        }

        if (gameFlags[6] == 6 && (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1)) {
            setKeyState(Canvas.KEY_NUM5, 0);
            setKeyState(-6, 0);
            setKeyState(-7, 0);
            setKeyState(-5, 0);
            gameFlags[6] = 2;
            shiftList(indexList, storeCount, -1);
            compactList(indexList, storeCount);
            // Step the cursor back when it now points past the shortened queue.
            if (storeCursor == storeCount) {
                --storeCursor;
            }
            sendCommand(6, storeCursor, -1, -1, -1, -1, -1, -1);
            sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
        }
    }

    public final void handleButtonPress(byte[] buttons) {
        if(buttons != null) {
            // Up is tested before down, and down before back, so only one of them acts per call.
            // Each direction accepts either of two key codes.
            if (keyState(-1) != 1 && keyState(Canvas.KEY_NUM2) != 1)
                if (keyState(-2) != 1 && keyState(Canvas.KEY_NUM8) != 1) {
                    if(keyState(-7) == 1) {
                        // Above stage 39, back sends commands 4 and 60 for the selected member and
                        // returns to the top page. Below that, input and selection are reset, and
                        // unlike choice 33 no page is set.
                        if (mapId > 39) {
                            setState(sceneState, 7);
                            busy = false;
                            sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                            sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                            playMusic(tracks[0][0], -1, 1);
                        } else {
                            releaseKeys();
                            stopSound();
                            setState(sceneState, 20);
                        }
                        setKeyState(-7, 0);
                    }
                } else {
                    // The cursor wraps: past the last entry it goes to 0, and from 0 it goes to
                    // the last.
                    if(menuCursor[2] < buttons.length - 1)
                        menuCursor[2]++;
                    else
                        menuCursor[2] = 0;
                    sendCommand(10, menuCursor[2], -1, -1, -1, -1, -1, -1);
                    // Both codes for the key are cleared so that one press moves the cursor one
                    // step.
                    setKeyState(Canvas.KEY_NUM8, 0);
                    setKeyState(-2, 0);
                }
            else {
                if(menuCursor[2] > 0)
                    menuCursor[2]--;
                else
                    menuCursor[2] = buttons.length - 1;
                sendCommand(10, menuCursor[2], -1, -1, -1, -1, -1, -1);
                setKeyState(Canvas.KEY_NUM2, 0);
                setKeyState(-1, 0);
            }
        }
        // The previous choice is kept in menuCursor[1] before menuCursor[0] is read. A non-null array must
        // hold at least one entry, since it is indexed by menuCursor[2].
        menuCursor[1] = menuCursor[0];
        // With a null array, menuCursor[0] keeps its last value.
        if(buttons != null)
            menuCursor[0] = buttons[menuCursor[2]];
        if(keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
            switch(menuCursor[0]) {
                case 0:
                    gameFlags[37] = 1;
                    break;
                case 2:
                    sendCommand(54, -1, -1, -1, -1, -1, -1, -1);
                    gameFlags[63] = 1;
                    setState(subState, 2);
                    break;

                case 3:
                    sendCommand(53, -1, -1, -1, -1, -1, -1, -1);
                    gameFlags[63] = 1;
                    setState(sceneState, 4);
                    setState(subState, 3);
                    break;

                case 15:
                    gameFlags[76] = 0;
                    cursorPos = 0;
                    sendCommand(75, cursorPos, -1, -1, -1, -1, -1, -1);
                    setState(sceneState, 4);
                    setState(subState, 26);
                    stopSound();
                    break;

                case 33:
                    if(mapId > 39) {
                        setState(sceneState, 7);
                        busy = false;
                        sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                    }
                    else {
                        releaseKeys();
                        setState(sceneState, 20);
                    }
                    playMusic(tracks[0][0], -1, 1);
                    break;
            }
            // The choice is reset to 0 after a confirm, so with a null array the next confirm runs
            // case 0.
            menuCursor[0] = 0;
            setKeyState(Canvas.KEY_NUM5, 0);
            setKeyState(-6, 0);
            setKeyState(-5, 0);
        }
    }

    public final void handleMenuCursor(int[] selection) {
        if (keyState(-1) != 1 && keyState(Canvas.KEY_NUM2) != 1) {
            if (keyState(-2) != 1 && keyState(Canvas.KEY_NUM8) != 1) {
                if(keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                    // The chosen entry is stored in cursorState[0], and the cursor is reset to 0
                    // before entry 0 is announced.
                    cursorState[0] = selection[2];
                    setState(subState, 12);
                    setKeyState(Canvas.KEY_NUM5, 0);
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    selection[2] = 0;
                    sendCommand(44, 0, -1, -1, -1, -1, -1, -1);
                    sendCommand(57, 0, 0, -1, -1, -1, -1, -1);
                    sendCommand(70, 0, -1, -1, -1, -1, -1, -1);
                }
            }
            else {
                // The range is 0 to cursorState[1] inclusive, so cursorState[1] is the last index, not
                // a count.
                if (selection[2] < cursorState[1])
                    selection[2]++;
                else
                    selection[2] = 0;
                sendCommand(51, selection[2], -1, -1, -1, -1, -1, -1);
                setKeyState(-2, 0);
                setKeyState(Canvas.KEY_NUM8, 0);
            }
        } else {
            if (selection[2] > 0)
                selection[2]--;
            else
                selection[2] = cursorState[1];
            sendCommand(51, selection[2], -1, -1, -1, -1, -1, -1);
            setKeyState(-1, 0);
            setKeyState(Canvas.KEY_NUM2, 0);
        }
    }

    public final void handleListCursor(int[] cursor) {
        if(keyState(-3) != 1 && keyState(Canvas.KEY_NUM4) != 1) {
            if(keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
                // The cursor runs from 0 to memberCount - 1 with wrap, so memberCount must be at
                // least 1.
                if (cursor[2] < player.memberCount - 1)
                    cursor[2]++;
                else
                    cursor[2] = 0;
                sendCommand(44, cursor[2], -1, -1, -1, -1, -1, -1);
                sendCommand(57, 0, cursor[2], -1, -1, -1, -1, -1);
                sendCommand(70, cursor[2], -1, -1, -1, -1, -1, -1);
                setKeyState(-4, 0);
                setKeyState(Canvas.KEY_NUM6, 0);
            }
            else if(keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                setKeyState(Canvas.KEY_NUM5, 0);
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                // The index is narrowed to a byte, so it must stay below 128.
                player.activeMember = (byte)cursor[2];
                selectActor(player);
                recalcStats();
                // A member at zero HP or below is set back to the value in slot 1 of its HP pair
                // before being shown.
                if (player.memberHp[player.activeMember][0] <= 0)
                    player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                // Field 1 of a layout entry is the sprite index, and weaponKind mirrors it.
                player.equipType = (byte) weaponTable[cursor[2]][activeSlot[cursor[2]]][1];
                weaponKind = player.equipType;
                // This is integer math, multiplied before dividing. Level 3 gives 9*100/15 + 500 =
                // 560; level 4 gives 1600/15 = 106, so 606.
                player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember] * 100 / 15) + 500;
                sendCommand(46, player.activeMember, -1, -1, -1, -1, -1, -1);
                sendCommand(57, 1, player.activeMember, -1, -1, -1, -1, -1);
                setState(sceneState, 4);
                setState(subState, 14);
            }
            else if(keyState(-7) == 1) {
                setState(sceneState, 4);
                setState(subState, 13);
                sendCommand(45, cursor[2], 0, -1, -1, -1, -1, -1);
                sendCommand(71, cursor[2], 0, -1, -1, -1, -1, -1);
                setKeyState(-7, 0);
            }
        }
        else {
            if(cursor[2] > 0)
                cursor[2]--;
            else
                cursor[2] = player.memberCount - 1;
            sendCommand(44, cursor[2], -1, -1, -1, -1, -1, -1);
            sendCommand(57, 0, cursor[2], -1, -1, -1, -1, -1);
            sendCommand(70, cursor[2], -1, -1, -1, -1, -1, -1);
            setKeyState(-3, 0);
            setKeyState(Canvas.KEY_NUM4, 0);
        }
    }

    public final void handleOptionCycle(int[] cursor) {
        if(keyState(-3) == 1 || keyState(Canvas.KEY_NUM4) == 1) {
            if(cursor[2] > 0)
                cursor[2]--;
            else
                cursor[2] = player.memberCount - 1;
            sendCommand(45, cursor[2], 0, -1, -1, -1, -1, -1);
            sendCommand(71, cursor[2], 0, -1, -1, -1, -1, -1);
            setKeyState(-3, 0);
            setKeyState(Canvas.KEY_NUM4, 0);
        }
        else if(keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
            if (cursor[2] < player.memberCount - 1)
                cursor[2]++;
            else
                cursor[2] = 0;
            sendCommand(45, cursor[2], 0, -1, -1, -1, -1, -1);
            sendCommand(71, cursor[2], 0, -1, -1, -1, -1, -1);
            setKeyState(-4, 0);
            setKeyState(Canvas.KEY_NUM6, 0);
        }
        else if(keyState(Canvas.KEY_NUM7) == 1) {
            // Key 7 cycles the variant of the selected member, not of the highlighted index[2].
            // The index wraps to 0 past the end of the row.
            activeSlot[player.activeMember]++;
            if(activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1)
                activeSlot[player.activeMember] = 0;
            // skip unavailable entries, marked with -1
            while(weaponTable[player.activeMember][activeSlot[player.activeMember]][0] == -1) {
                activeSlot[player.activeMember]++;
                if(activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1)
                    activeSlot[player.activeMember] = 0;
            }
            player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
            weaponKind = player.equipType;
            sendCommand(45, cursor[2], activeSlot[player.activeMember], -1, -1, -1, -1, -1);
            sendCommand(71, cursor[2], activeSlot[player.activeMember], -1, -1, -1, -1, -1);
            setKeyState(Canvas.KEY_NUM7, 0);
        }
        else if(keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
            setKeyState(Canvas.KEY_NUM5, 0);
            setKeyState(-6, 0);
            setKeyState(-5, 0);
            // Only confirm changes activeMember. Left and right just move the highlight and
            // resend commands 45 and 71.
            player.activeMember = (byte)cursor[2];
            player.equipType = (byte) weaponTable[cursor[2]][activeSlot[cursor[2]]][1];
            weaponKind = player.equipType;
            sendCommand(46, player.activeMember, -1, -1, -1, -1, -1, -1);
            sendCommand(57, 1, player.activeMember, -1, -1, -1, -1, -1);
            setState(sceneState, 4);
            setState(subState, 14);
            player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
            weaponKind = player.equipType;
        }
        else if(keyState(-7) == 1) {
            setState(sceneState, 4);
            setState(subState, 12);
            sendCommand(44, cursor[2], -1, -1, -1, -1, -1, -1);
            sendCommand(57, 0, cursor[2], -1, -1, -1, -1, -1);
            sendCommand(70, cursor[2], -1, -1, -1, -1, -1, -1);
            setKeyState(-7, 0);
        }
    }

    public final void handleDpadInput(byte[] buttons, int keyCode) {
        if(gameFlags[5] == 0) {
            if(buttons != null) {
                if (keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
                    if (menuCursor[2] < buttons.length - 1) {
                        menuCursor[2]++;
                        // While gameFlags[0] is 0, entry 1 is stepped over in both directions. It only
                        // becomes reachable after choice 0 sets gameFlags[0] to 1.
                        if (menuCursor[2] == 1 && gameFlags[0] == 0)
                            menuCursor[2]++;
                    } else
                        menuCursor[2] = 0;
                    // Only the slot passed in is cleared here, not the direction codes.
                    setKeyState(keyCode, 0);
                }
                if (keyState(-3) == 1 || keyState(Canvas.KEY_NUM4) == 1) {
                    if (menuCursor[2] > 0) {
                        menuCursor[2]--;
                        if (menuCursor[2] == 1 && gameFlags[0] == 0)
                            menuCursor[2]--;
                    } else
                        menuCursor[2] = buttons.length - 1;
                    setKeyState(keyCode, 0);
                }
            }
            menuCursor[1] = menuCursor[0];
            if(buttons != null)
                menuCursor[0] = buttons[menuCursor[2]];
        }
        // Confirm acts only while gameFlags[5] is 0 and gameFlags[77] is 1. Because resetScreen clears
        // gameFlags[77], confirms are ignored here after it until gameFlags[77] is set again.
        if((keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) && gameFlags[5] == 0 && gameFlags[77] == 1) {
            switch(menuCursor[0]) {
                case 0:
                    if(gameFlags[0] == 1) {
                        setState(subState, 10);
                    }
                    else {
                        // With progress[0][0] at 0, the party is rebuilt from member 0, and
                        // mapId and areaId are reset. Otherwise the current member is kept and
                        // the member list is shown.
                        if(progress[0][0] == 0) {
                            stopSound();
                            unmarkLoaded(loadedSets, 80);
                            releaseEntity(80);
                            cursorState[0] = cursorState[1] = 0;
                            startNewGame();
                            // Once gameFlags[0] is set, case 0 only plays a sequence. Case 1 and
                            // cursor entry 1 become active.
                            gameFlags[0] = 1;
                            shaking = false;
                            // This is a chained assignment, so the cursor and the selected member
                            // both start at 0.
                            menuCursor[2] = player.activeMember = 0;
                            selectActor(player);
                            recalcStats();
                            if (player.memberHp[player.activeMember][0] <= 0)
                                player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                            player.equipType = (byte) weaponTable[menuCursor[2]][activeSlot[menuCursor[2]]][1];
                            weaponKind = player.equipType;
                            player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember] * 100 / 15) + 500;
                            areaId = mapId = 0;
                            releaseKeys();
                            setState(sceneState, 13);
                        }
                        else {
                            unmarkLoaded(loadedSets, 80);
                            releaseEntity(80);
                            releaseKeys();
                            cursorState[0] = cursorState[1] = 0;
                            startNewGame();
                            gameFlags[0] = 1;
                            shaking = false;
                            menuCursor[2] = player.activeMember;
                            sendCommand(44, menuCursor[2], -1, -1, -1, -1, -1, -1);
                            sendCommand(57, 0, menuCursor[2], -1, -1, -1, -1, -1);
                            sendCommand(70, menuCursor[2], -1, -1, -1, -1, -1, -1);
                            setState(sceneState, 4);
                            setState(subState, 12);
                        }
                    }
                    break;

                case 1:
                    // Case 1 does nothing until gameFlags[0] is 1.
                    if(gameFlags[0] == 1) {
                        stopSound();
                        unmarkLoaded(loadedSets, 80);
                        releaseEntity(80);
                        if(progress[0][0] == 0) {
                            shaking = false;
                            // Stage 42 is sent back to 3 before the party is refreshed.
                            if(mapId == 42)
                                mapId = 3;
                            selectActor(player);
                            recalcStats();
                            if (player.memberHp[player.activeMember][0] <= 0)
                                player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                            player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
                            weaponKind = player.equipType;
                            player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember] * 100 / 15) + 500;
                            setState(sceneState, 13);
                        }
                        else {
                            // With cursorState[1] at 0 the member list is shown; otherwise the
                            // cursor goes back to 0 and command 51 shows entry 0.
                            if (cursorState[1] == 0) {
                                menuCursor[2] = player.activeMember;
                                sendCommand(44, menuCursor[2], -1, -1, -1, -1, -1, -1);
                                sendCommand(57, 0, menuCursor[2], -1, -1, -1, -1, -1);
                                sendCommand(70, menuCursor[2], -1, -1, -1, -1, -1, -1);
                                setState(sceneState, 4);
                                setState(subState, 12);
                            }
                            else {
                                menuCursor[2] = 0;
                                sendCommand(51, 0, -1, -1, -1, -1, -1, -1);
                                setState(sceneState, 4);
                                setState(subState, 11);
                            }
                        }
                        releaseKeys();
                    }
                    break;

                case 2:
                    // handleButtonPress choices 2 and 3 set gameFlags[63], and these cases clear it.
                    // The back handlers read it to choose where to return.
                    gameFlags[63] = 0;
                    menuCursor[2] = 0;
                    stopSound();
                    setState(subState, 2);
                    break;

                case 3:
                    gameFlags[63] = 0;
                    sendCommand(55, 0, -1, -1, -1, -1, -1, -1);
                    setState(subState, 3);
                    break;

                case 4:
                    sendCommand(55, 1, -1, -1, -1, -1, -1, -1);
                    setState(subState, 4);
                    break;

                case 5:
                    setState(sceneState, 4);
                    setState(subState, 38);
                    break;
            }
            setKeyState(keyCode, 0);
        }
    }

    public final void handleSettingsKeys(int keyCode) {
        if(keyState(Canvas.KEY_NUM4) != 1 && keyState(-3) != 1) {
            if(keyState(Canvas.KEY_NUM6) == 1 || keyState(-4) == 1) {
                // Right and left call adjustVolume with true and false respectively, then save the
                // sound state. Left wins if both are held.
                SoundPlayer.adjustVolume((byte)1, true);
                SoundPlayer.saveState();
                stopSound();
                playMusic(tracks[0][0], -1, 1);
                setKeyState(keyCode, 0);
            }
            else if(keyState(-7) == 1 || keyState(-11) == 1) {
                // With gameFlags[63] at 0, back goes to the top page. The cursor lands on entry 0, or
                // on entry 1 once gameFlags[0] is set. Otherwise back returns to the list and sets
                // busy.
                if(gameFlags[63] == 0) {
                    resetScreen();
                    setState(subState, 0);
                    if (gameFlags[0] == 0)
                        menuCursor[2] = 0;
                    else
                        menuCursor[2] = 1;
                    playMusic(tracks[0][0], -1, 1);
                }
                else {
                    sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
                    menuCursor[2] = 0;
                    setState(sceneState, 4);
                    setState(subState, 1);
                    stopSound();
                    busy = true;
                }
                setKeyState(-7, 0);
                setKeyState(-11, 0);
            }
        }
        else {
            SoundPlayer.adjustVolume((byte) 1, false);
            SoundPlayer.saveState();
            stopSound();
            playMusic(tracks[0][0], -1, 1);
            setKeyState(keyCode, 0);
        }
    }

    public final void cycleMode(int slot) {
        if(keyState(-3) == 1 || keyState(Canvas.KEY_NUM4) == 1) {
            // modeIndex stays in 0..2 and wraps. Left and right are tested independently, so
            // holding both leaves it unchanged.
            if (modeIndex > 0)
                modeIndex--;
            else
                modeIndex = 2;
            setKeyState(-3, 0);
            setKeyState(Canvas.KEY_NUM4, 0);
        }
        if(keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
            if (modeIndex < 2)
                modeIndex++;
            else
                modeIndex = 0;
            setKeyState(-4, 0);
            setKeyState(Canvas.KEY_NUM6, 0);
        }
        if(keyState(-7) == 1 || keyState(-11) == 1) {
            if(gameFlags[63] == 0) {
                resetScreen();
                if (gameFlags[0] == 0)
                    menuCursor[2] = 0;
                else
                    menuCursor[2] = 1;
                playMusic(tracks[0][0], -1, 1);
                setState(subState, 0);
            }
            else {
                menuCursor[2] = 0;
                sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
                setState(sceneState, 4);
                setState(subState, 1);
                busy = true;
            }
            setKeyState(-7, 0);
            setKeyState(-11, 0);
        }
    }

    public final void handleAboutKeys(int keyCode) {
        if(keyState(-7) == 1 || keyState(-11) == 1) {
            resetScreen();
            setState(subState, 0);
            playMusic(tracks[0][0], -1, 1);
            setKeyState(keyCode, 0);
            if(gameFlags[0] == 0)
                menuCursor[2] = 0;
            else
                menuCursor[2] = 1;
        }
    }

    public final void resetScreen() {
        // resetScreen also clears gameFlags[77], which blocks confirm in handleDpadInput.
        startAnimation(spriteDefs[80], 0, 1, 0, 320, 2, 80, 0, 1, -1, 1, 0, 0, 0, 0);
        gameFlags[77] = 0;
    }

    public final void handleSlotSelect() {
        if(keyState(-1) == 1 || keyState(Canvas.KEY_NUM2) == 1) {
            if (mapListRow > 0) {
                mapListRow--;
            }
            else {
                // At the first entry mapListRow stays at 0 and shiftList is called with 0 instead.
                // The command is sent in both cases.
                shiftList(mapListRows, areaMaps[areaId].length, 0);
            }
            sendCommand(48, mapListRows[mapListRow], areaProgress[cursorState[0]][areaId][1], mapListRow, 
                        areaId, player.activeMember, -1, -1);
            setKeyState(-1, 0);
            setKeyState(Canvas.KEY_NUM2, 0);
        }
        else if(keyState(-2) == 1 || keyState(Canvas.KEY_NUM8) == 1) {
            if (mapListRow < mapListRows.length - 1) {
                mapListRow++;
            }
            else {
                shiftList(mapListRows, areaMaps[areaId].length, 1);
            }
            sendCommand(48, mapListRows[mapListRow], areaProgress[cursorState[0]][areaId][1], mapListRow, 
                        areaId, player.activeMember, -1, -1);
            setKeyState(-2, 0);
            setKeyState(Canvas.KEY_NUM8, 0);
        }
        else if(keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
            setKeyState(-6, 0);
            setKeyState(-5, 0);
            setKeyState(Canvas.KEY_NUM5, 0);
            // The picked value is stored even when it exceeds the limit in slot 1. The stage only
            // changes when the value is within that limit.
            areaProgress[cursorState[0]][areaId][0] = mapListRows[mapListRow];
            if(areaProgress[cursorState[0]][areaId][0] <= areaProgress[cursorState[0]][areaId][1]) {
                mapId = areaMaps[areaId][areaProgress[cursorState[0]][areaId][0]];
                setState(sceneState, 13);
            }
            stopSound();
            releaseKeys();
        }
        else if(keyState(-7) == 1) {
            setKeyState(-7, 0);
            sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
            // The base entry is excluded before its flags are read. The icon only moves for
            // entries whose flag 2 is 1.
            if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                textVars[10] = 0;
                // The icon position is 134 plus 18 per step, so an offset of 2 gives 170.
                textVars[11] = (134 + (GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18));
            }
            setState(subState, 6);
        }
    }

    public final void handleSlotChange(int keyCode) {
        if(gameFlags[46] == 0) {
            if(keyState(-3) == 1 || keyState(Canvas.KEY_NUM4) == 1) {
                setKeyState(-3, 0);
                setKeyState(Canvas.KEY_NUM4, 0);
                currentStage[cursorState[0]]--;
                // Unlike the other cursors, currentStage is clamped at both ends rather than wrapped.
                if (currentStage[cursorState[0]] < 0)
                    currentStage[cursorState[0]] = 0;
                if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                    textVars[10] = 0;
                    textVars[11] = (134 + (GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18));
                }
                sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
            }
            else if(keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
                setKeyState(-4, 0);
                setKeyState(Canvas.KEY_NUM6, 0);
                currentStage[cursorState[0]]++;
                if (currentStage[cursorState[0]] > stageArea.length - 1)
                    currentStage[cursorState[0]] = stageArea.length - 1;
                if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                    textVars[10] = 0;
                    textVars[11] = (134 + (GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18));
                }
                sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
            }
            else if(keyState(-7) == 1) {
                setKeyState(-7, 0);
                setState(sceneState, 4);
                setState(subState, 12);
                menuCursor[2] = player.activeMember;
                sendCommand(44, menuCursor[2], -1, -1, -1, -1, -1, -1);
                sendCommand(57, 0, menuCursor[2], -1, -1, -1, -1, -1);
                sendCommand(70, menuCursor[2], -1, -1, -1, -1, -1, -1);
            }
            else if(keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                // Confirm is ignored for entries whose flag 2 is 0, but the keys are still cleared
                // below.
                if (stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] != 0) {
                    areaId = stageArea[currentStage[cursorState[0]]];
                    // Entry 0 sets the stage straight from the saved choice. Other entries open
                    // the page list from index 0.
                    if (currentStage[cursorState[0]] != 0) {
                        mapListRow = 0;
                        shiftList(mapListRows, areaMaps[stageArea[currentStage[cursorState[0]]]].length, -1);
                        sendCommand(48, 0, areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][1],
                                mapListRow, stageArea[currentStage[cursorState[0]]], player.activeMember, -1, -1);
                        setState(subState, 24);
                    } else {
                        mapId = areaMaps[areaId][areaProgress[cursorState[0]][areaId][0]];
                        setState(sceneState, 13);
                        stopSound();
                    }
                }
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                setKeyState(Canvas.KEY_NUM5, 0);
            }
        }
        else if(keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
            setKeyState(keyCode, 0);
            // While gameFlags[46] is set, only confirm is handled; it clears the flag and resends
            // command 47.
            gameFlags[46] = 0;
            sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
        }
    }

    public final void handleFieldInput(int keyCode) {
        if (this.keyState(Canvas.KEY_NUM2) == 1 || this.keyState(-1) == 1) {
            this.setKeyState(keyCode, 0);
            if (!this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[10] && !this.player.itemFlags[24] && !this.player.itemFlags[3]) {
                this.player.moveFlags |= 1;
                this.player.stateChanged = true;
                // Successive presses step through the sequence: the first starts animation 0 and
                // sets state 5. The second restarts at frame 0 of animation 1, swapping state 5
                // for 11. Once state 11 is set, presses leave the animation alone.
                if (!this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[0][this.player.speedIndex];
                    this.player.itemFlags[5] = true;
                } else if (this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[1][this.player.speedIndex];
                    this.player.itemFlags[11] = true;
                    this.player.itemFlags[5] = false;
                }

                this.player.itemFlags[6] = false;
                this.player.itemFlags[12] = false;
                this.player.itemFlags[23] = false;
            }
        }

        if (this.keyState(Canvas.KEY_NUM5) == 1 || this.keyState(-5) == 1) {
            if (this.mapId < 40 && !this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.throwing && !this.player.itemFlags[10] && !this.player.itemFlags[3] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[24]) {
                boolean found = false;
                // Look for an actor whose frame box overlaps the box in front of the player
                search:
                if (this.mapId < 40) {
                    // The first overlap found ends the whole search through the labelled break, so
                    // later actors and parts are not examined.
                    int index;
                    if (this.enemies != null) {
                        for(index = 0; index < this.enemies.length; ++index) {
                            if (this.enemies[index].kind >= 2 && this.enemies[index].kind <= 17 || this.enemies[index].kind >= 23 && this.enemies[index].kind <= 46 || this.enemies[index].kind >= 51 && this.enemies[index].kind <= 52) {
                                if (this.enemies[index] != null && this.enemies[index].alive && this.enemies[index].itemFlags[2] && !this.enemies[index].itemFlags[0]) {
                                    // Frames whose bounds have zero width or height cannot be hit,
                                    // so they are skipped before the overlap test.
                                    int width = this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][2] - this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][0];
                                    int height = this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][3] - this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][1];
                                    // The strike box is 38×40 at y+40. Facing 2 puts it at x-8
                                    // (spanning x-8 to x+30); any other facing puts it at x-30
                                    // (spanning x-30 to x+8). It is tested against the actor's
                                    // frame box at (x+b[0], y-b[1]), sized b[2]-b[0] by b[3]-b[1].
                                    if (width != 0 && height != 0 && GameUtil.rectsOverlap(this.player.facing == 2 ? this.player.x - 8 : this.player.x - 30, this.player.y + 40, 38, 40, this.enemies[index].x + this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][0], this.enemies[index].y - this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][1], this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][2] - this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][0], this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][3] - this.spriteDefs[this.enemies[index].kind].frameBounds[this.enemies[index].frameId][1])) {
                                        found = true;
                                        break search;
                                    }
                                }

                                // Types 51 and 52 also carry parts. Each part is tested with its
                                // own type and frame bounds, using the same strike box as the
                                // owner.
                                if (this.enemies[index].kind >= 51 && this.enemies[index].kind <= 52 && this.enemies[index].parts != null) {
                                    for(int partIndex = 0; partIndex < this.enemies[index].parts.length; ++partIndex) {
                                        if (this.enemies[index].parts[partIndex] != null && this.enemies[index].parts[partIndex].alive && this.enemies[index].parts[partIndex].itemFlags[2] && !this.enemies[index].parts[partIndex].itemFlags[0]) {
                                            int partWidth = this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][2] - this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][0];
                                            int partHeight = this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][3] - this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][1];
                                            if (partWidth != 0 && partHeight != 0 && GameUtil.rectsOverlap(this.player.facing == 2 ? this.player.x - 8 : this.player.x - 30, this.player.y + 40, 38, 40, this.enemies[index].parts[partIndex].x + this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][0], this.enemies[index].parts[partIndex].y - this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][1], this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][2] - this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][0], this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][3] - this.spriteDefs[this.enemies[index].parts[partIndex].kind].frameBounds[this.enemies[index].parts[partIndex].frameId][1])) {
                                                found = true;
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (this.monsters != null) {
                        for(index = 0; index < this.monsters.length; ++index) {
                            // Secondary actors use the same strike box but accept only types 2–17
                            // and 23–46, with no zero-size frame check and no parts.
                            if ((this.monsters[index].kind >= 2 && this.monsters[index].kind <= 17 || this.monsters[index].kind >= 23 && this.monsters[index].kind <= 46) && this.monsters[index] != null && this.monsters[index].alive && this.monsters[index].itemFlags[2] && !this.monsters[index].itemFlags[0] && GameUtil.rectsOverlap(this.player.facing == 2 ? this.player.x - 8 : this.player.x - 30, this.player.y + 40, 38, 40, this.monsters[index].x + this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][0], this.monsters[index].y - this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][1], this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][2] - this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][0], this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][3] - this.spriteDefs[this.monsters[index].kind].frameBounds[this.monsters[index].frameId][1])) {
                                found = true;
                                break search;
                            }
                        }
                    }
                }

                // State 20 stays set while the key is held and is cleared only on release, so
                // holding the key triggers this branch once per press.
                if (found && !this.player.itemFlags[20]) {
                    this.player.striking = true;
                    this.player.itemFlags[12] = false;
                    this.player.throwing = false;
                    this.player.itemFlags[20] = true;
                    this.player.itemFlags[21] = false;
                    this.player.visible = false;
                    this.shotFired = false;
                    this.chainFired = false;
                } else if (!this.player.striking && !this.shotFired && !this.chainFired && !this.player.itemFlags[19]) {
                    // When entry 20 of the character's data is zero or negative, only state 21 is
                    // raised and no skill starts.
                    if (this.weaponTable[this.player.activeMember][this.activeSlot[this.player.activeMember]][20] <= 0) {
                        this.player.itemFlags[21] = true;
                        this.player.visible = false;
                        this.shotFired = false;
                        this.chainFired = false;
                    } else {
                        this.player.visible = true;
                        this.player.itemFlags[20] = true;
                        this.player.itemFlags[12] = false;
                        this.player.throwing = false;
                        this.player.striking = false;
                        this.player.shotType = this.weaponKind;
                        // the fire cycle starts: chooseDirection aims and lets the volley go
                        this.player.autoTarget = true;
                    }
                }
            }
        } else {
            // Releasing the key re-arms the one-shot trigger above.
            this.player.itemFlags[20] = false;
        }

        if (this.keyState(Canvas.KEY_NUM0) == 1) {
            if (this.mapId < 40 && !this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.throwing = true;
                this.player.visible = false;
                this.shotFired = false;
                this.chainFired = false;
                this.player.itemFlags[21] = false;
                this.player.itemFlags[20] = false;
                // Clearing the key makes one press start one attack even if the key stays down.
                this.setKeyState(Canvas.KEY_NUM0, 0);
                // The action id is the character's skill entry plus 8, so an entry of 2 gives id
                // 10. The byte cast wraps values above 127.
                this.player.shotType = (byte)(this.equipped[this.player.activeMember][0][3] + 8);
                if (this.equipped[this.player.activeMember][0][8] < 1) {
                    this.gameFlags[71] = 1;
                }
            }
        }

        if (this.keyState(Canvas.KEY_NUM1) == 1) {
            if (!this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.moveFlags |= 1;
                if (!this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[0][this.player.speedIndex];
                    this.player.itemFlags[5] = true;
                } else if (this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[1][this.player.speedIndex];
                    this.player.itemFlags[11] = true;
                    this.player.itemFlags[5] = false;
                }

                this.player.itemFlags[12] = false;
                this.player.itemFlags[23] = false;
                this.player.itemFlags[6] = false;
                // Masking with 3 keeps the low two bits, including bit 1 set above, and drops both
                // direction bits. Only 4 or 8 is then ever set.
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 4;
                // On the listed stages the facing is not changed by this key.
                if (this.mapId != 1 && this.mapId != 3 && this.mapId != 4 && this.mapId != 7 && this.mapId != 11 && this.mapId != 15 && this.mapId != 16 && this.mapId != 17 && this.mapId != 19 && this.mapId != 21 && this.mapId != 23 && this.mapId != 25 && this.mapId != 31 && this.mapId != 31 && this.mapId != 34 && this.mapId != 38 && this.mapId != 39) {
                    this.player.facing = 1;
                }

                this.player.moveDirection = 2;
                this.gameFlags[87] = 1;
                this.player.stateChanged = true;
                if (this.player.itemFlags[14]) {
                    this.player.itemFlags[14] = false;
                    this.player.itemFlags[13] = false;
                }
            }

            this.setKeyState(keyCode, 0);
        }

        if (this.keyState(Canvas.KEY_NUM3) == 1) {
            if (!this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.moveFlags |= 1;
                if (!this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[0][this.player.speedIndex];
                    this.player.itemFlags[5] = true;
                } else if (this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.player.speedIndex = 0;
                    this.player.velocityY = this.player.speedTable[1][this.player.speedIndex];
                    this.player.itemFlags[11] = true;
                    this.player.itemFlags[5] = false;
                }

                this.player.itemFlags[12] = false;
                this.player.itemFlags[23] = false;
                this.player.itemFlags[6] = false;
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 8;
                // Same stage list as the block above; facing stays fixed on these stages.
                if (this.mapId != 1 && this.mapId != 3 && this.mapId != 4 && this.mapId != 7 && this.mapId != 11 && this.mapId != 15 && this.mapId != 16 && this.mapId != 17 && this.mapId != 19 && this.mapId != 21 && this.mapId != 23 && this.mapId != 25 && this.mapId != 31 && this.mapId != 31 && this.mapId != 34 && this.mapId != 38 && this.mapId != 39) {
                    this.player.facing = 2;
                }

                this.player.moveDirection = 1;
                this.gameFlags[87] = 1;
                this.player.stateChanged = true;
                if (this.player.itemFlags[14]) {
                    this.player.itemFlags[14] = false;
                    this.player.itemFlags[13] = false;
                }
            }

            this.setKeyState(keyCode, 0);
        }

        if (this.keyState(Canvas.KEY_NUM4) == 1 || this.keyState(-3) == 1) {
            if (!this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.itemFlags[25] = true;
                this.player.moveFlags &= 3;
                this.player.moveDirection = 2;
                this.player.moveFlags |= 4;
                this.player.facing = 1;
                // Flag 87 is 1 only when state 5 or 11 is set.
                if (!this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.gameFlags[87] = 0;
                } else {
                    this.gameFlags[87] = 1;
                }

                this.player.stateChanged = true;
                this.player.itemFlags[12] = false;
                // State 4 is latched while moving with state 6 set. On release it is converted
                // into state 12 below.
                if (this.player.itemFlags[6]) {
                    this.player.itemFlags[4] = true;
                }

                if (this.player.itemFlags[14] && !this.player.itemFlags[22]) {
                    this.player.itemFlags[14] = false;
                    this.player.itemFlags[13] = false;
                }
            }
        } else {
            this.player.itemFlags[25] = false;
            // Release of this direction turns a latched state 4 into state 12 only when facing 1.
            if (this.player.itemFlags[4] && this.player.facing == 1) {
                this.player.itemFlags[12] = true;
                this.player.itemFlags[4] = false;
            }
        }

        if (this.keyState(Canvas.KEY_NUM6) == 1 || this.keyState(-4) == 1) {
            if (!this.player.itemFlags[30] && !this.player.itemFlags[9] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.itemFlags[26] = true;
                this.player.moveFlags &= 3;
                this.player.moveDirection = 1;
                this.player.moveFlags |= 8;
                this.player.facing = 2;
                if (!this.player.itemFlags[5] && !this.player.itemFlags[11]) {
                    this.gameFlags[87] = 0;
                } else {
                    this.gameFlags[87] = 1;
                }

                this.player.stateChanged = true;
                this.player.itemFlags[12] = false;
                if (this.player.itemFlags[6]) {
                    this.player.itemFlags[4] = true;
                }

                if (this.player.itemFlags[14] && !this.player.itemFlags[22]) {
                    this.player.itemFlags[14] = false;
                    this.player.itemFlags[13] = false;
                }
            }
        } else {
            this.player.itemFlags[26] = false;
            // This stage list is not the same as the one used for facing: it includes 30 and omits
            // 39.
            if (this.player.itemFlags[4] && this.player.facing == 2 && this.mapId != 1 && this.mapId != 3 && this.mapId != 4 && this.mapId != 7 && this.mapId != 11 && this.mapId != 15 && this.mapId != 16 && this.mapId != 17 && this.mapId != 19 && this.mapId != 21 && this.mapId != 23 && this.mapId != 25 && this.mapId != 30 && this.mapId != 31 && this.mapId != 34 && this.mapId != 38) {
                this.player.itemFlags[12] = true;
                this.player.itemFlags[4] = false;
            }
        }

        if (this.keyState(Canvas.KEY_NUM8) == 1 || this.keyState(-2) == 1) {
            // This block runs after the checks above, so guarding pressed in this call only blocks
            // them from the next call on.
            this.player.itemFlags[30] = true;
            this.player.itemFlags[21] = false;
            if (this.player.airState == 0 && !this.player.itemFlags[9] && this.player.itemFlags[6] && !this.player.itemFlags[14] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.itemFlags[13] = true;
                this.player.itemFlags[14] = true;
                // On stages 5, 18 and 32, below y 179, the player is lifted 2 px and shown on
                // frame 5 of animation 0.
                if ((this.mapId == 5 || this.mapId == 18 || this.mapId == 32) && this.player.y > 179) {
                    this.player.y -= 2;
                    this.player.speedIndex = 5;
                    this.player.velocityY = this.player.speedTable[0][this.player.speedIndex];
                }
            }

            this.player.guarding = true;
        } else {
            this.player.itemFlags[30] = false;
            this.player.itemFlags[13] = false;
            this.player.itemFlags[14] = false;
            this.player.guarding = false;
        }

        if (this.keyState(Canvas.KEY_NUM9) == 1) {
            // Consumed at once, so each press gives at most one of these actions even when the
            // conditions fail.
            this.setKeyState(Canvas.KEY_NUM9, 0);
            if (this.mapId < 40 && !this.player.itemFlags[30] && this.player.itemFlags[6] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[22] && !this.player.itemFlags[23] && !this.player.itemFlags[24] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                // Counted only when the action actually starts.
                ++this.counters[4];
                this.player.itemFlags[17] = true;
                this.player.itemFlags[18] = true;
                this.player.itemFlags[12] = false;
                this.player.itemFlags[15] = false;
                this.player.itemFlags[16] = false;
                this.player.itemFlags[12] = false;
                this.player.itemFlags[4] = false;
                this.player.itemFlags[23] = false;
                this.player.itemFlags[21] = false;
                this.player.throwing = false;
                this.player.striking = false;
                this.player.visible = false;
                this.shotFired = false;
                this.chainFired = false;
                if (this.player.itemFlags[14]) {
                    this.player.itemFlags[14] = false;
                    this.player.itemFlags[13] = false;
                }

                this.player.moveFlags &= 3;
                // Movement is forced toward the facing direction with velocity zeroed, matching
                // the bit layout used by the direction keys.
                if (this.player.facing == 2) {
                    this.player.moveDirection = 1;
                    this.player.moveFlags |= 8;
                } else {
                    this.player.moveDirection = 2;
                    this.player.moveFlags |= 4;
                }

                this.player.stateChanged = true;
                this.player.itemFlags[9] = false;
                this.player.hp[0] = 0;
                this.player.hp[1] = 0;
            }
        }

        if (this.keyState(Canvas.KEY_NUM7) == 1) {
            if (!this.player.itemFlags[30] && !this.player.itemFlags[17] && !this.player.itemFlags[18] && !this.player.itemFlags[13] && !this.player.itemFlags[10] && !this.player.itemFlags[3]) {
                this.player.itemFlags[19] = true;
                this.player.itemFlags[12] = false;
                this.player.itemFlags[15] = false;
                this.player.itemFlags[16] = false;
                this.player.itemFlags[21] = false;
                this.player.visible = false;
                this.shotFired = false;
                this.chainFired = false;
                this.player.throwing = false;
                this.player.striking = false;
            }

            // The key is cleared whether or not the action was allowed.
            this.setKeyState(keyCode, 0);
        }

        if (this.keyState(Canvas.KEY_STAR) == 1) {
            this.setKeyState(keyCode, 0);
        }

        // Between charges the auto-target mode ends unless a held fire key keeps the fire pose
        // up: its frozen frames would otherwise hold every other pose (grenade, reload, level-up).
        if (!this.chargeActive && !this.pauseActive && (!this.player.visible || !this.player.itemFlags[20])) {
            this.player.autoTarget = false;
        }
    }

    public final void handleSoundPrompt(int keyCode) {
        // Keys -6, KEY_NUM5 and -5 unmute, apply settings and leave the menu through playMusic. Key -7
        // mutes and leaves it without music.
        if (this.keyState(-6) == 1 || this.keyState(Canvas.KEY_NUM5) == 1 || this.keyState(-5) == 1) {
            SoundPlayer.unmute(1);
            if (this.gameFlags[0] == 0) {
                // Menu value 2 mirrors whether flag 0 is nonzero.
                this.menuCursor[2] = 0;
            } else {
                this.menuCursor[2] = 1;
            }

            this.setState(this.sceneState, 2);
            this.releaseKeys();
            this.playMusic(0, -1, 1);
            this.setKeyState(keyCode, 0);
        } else if (this.keyState(-7) == 1) {
            SoundPlayer.mute(1);
            if (this.gameFlags[0] == 0) {
                this.menuCursor[2] = 0;
            } else {
                this.menuCursor[2] = 1;
            }

            this.setState(this.sceneState, 2);
            this.releaseKeys();
            this.setKeyState(keyCode, 0);
        }

    }

    public final void setX(int pendingX) {
        // Only stored here; nothing in this method moves anything.
        this.pendingX = pendingX;
    }

    /**
     * Moves the camera a step toward a point offset from the target. The view is 240 px wide, so
     * cameraBounds[1]-240 is the largest left edge. For example, bounds[1] of 1000 caps x at 760.
     * Vertically, cameraBounds[2]-310 is the largest top and cameraBounds[3] the smallest.
     */
    public final void updateCamera(Entity target, int offsetX, int offsetY) {
        int targetX = 0;
        int targetY;
        if (target != null) {
            targetY = target.y - 120;
            // For type 0, facing 1 places the target 180 px from the view's left edge and facing 2
            // places it 60 px. Other types are centred at 120. Any other facing leaves x at 0.
            switch(target.facing) {
                case 1:
                    if (target.kind == 0) {
                        targetX = target.x - 180;
                    } else {
                        targetX = target.x - 120;
                    }
                    break;
                case 2:
                    if (target.kind == 0) {
                        targetX = target.x - 60;
                    } else {
                        targetX = target.x - 120;
                    }
            }
        } else {
            targetY = 0;
            targetX = 0;
        }

        int speed = 15;
        // Only a type 0 target moves the camera; for other types the computed point is discarded.
        if (target.kind == 0) {
            // The step is 40 whenever the camera is off the target row. 15 remains only when
            // already level, where it serves only as the snap threshold below.
            if (this.cameraOffset[1] > targetY) {
                speed = 40;
            } else if (this.cameraOffset[1] < targetY) {
                speed = 40;
            }

            if (targetY < 0) {
                targetY = 0;
            }

            if (targetX < this.cameraBounds[0]) {
                targetX = this.cameraBounds[0];
            } else if (targetX > this.cameraBounds[1] - 240) {
                targetX = this.cameraBounds[1] - 240;
            }

            // On these stages the camera scrolls right by 1 per call, capped at mapWidth-240. If
            // the left edge reaches the target's x, the player is pushed forward 1 px. Vertical
            // tracking is skipped by the return.
            if (this.mapId == 1 || this.mapId == 4 || this.mapId == 11 || this.mapId == 15 || this.mapId == 16 || this.mapId == 25 || this.mapId == 34 || this.mapId == 38) {
                this.cameraOffset[0] = this.cameraOffset[0] + 1 > this.mapWidth - 240 ? this.mapWidth - 240 : this.cameraOffset[0] + 1;
                if (this.cameraOffset[0] >= target.x) {
                    ++this.player.x;
                }

                return;
            }

            if (this.cameraOffset[0] < targetX) {
                if (this.cameraOffset[0] < this.cameraBounds[1] - 240) {
                    // Horizontal steps are 12 px and stop exactly on the target rather than
                    // overshooting.
                    this.cameraOffset[0] += 12;
                    if (this.cameraOffset[0] >= targetX) {
                        this.cameraOffset[0] = targetX;
                    }
                }
            } else if (this.cameraOffset[0] > targetX && this.cameraOffset[0] > this.cameraBounds[0]) {
                // Below stage 40, the camera moves back only within the last 288 px of the map.
                // For example, with mapWidth 1000 it moves back only past x 712; elsewhere it
                // holds.
                if (this.mapId >= 40 || this.cameraOffset[0] > this.mapWidth - 240 - 48) {
                    this.cameraOffset[0] -= 12;
                }

                if (this.cameraOffset[0] <= targetX) {
                    this.cameraOffset[0] = targetX;
                }
            }

            // An overshoot past either horizontal bound smaller than one step is snapped to the
            // bound; a larger one is left as is.
            if (this.cameraOffset[0] <= this.cameraBounds[0]) {
                if (this.cameraBounds[0] - this.cameraOffset[0] < 12) {
                    this.cameraOffset[0] = this.cameraBounds[0];
                }
            } else if (this.cameraOffset[0] >= this.cameraBounds[1] - 240 && this.cameraOffset[0] - (this.cameraBounds[1] - 240) < 12) {
                this.cameraOffset[0] = this.cameraBounds[1] - 240;
            }

            if (this.cameraOffset[1] > targetY) {
                if (this.cameraOffset[1] > this.cameraBounds[3]) {
                    this.cameraOffset[1] -= speed;
                    if (this.cameraOffset[1] <= targetY) {
                        this.cameraOffset[1] = targetY;
                    }
                }
            } else if (this.cameraOffset[1] < targetY && this.cameraOffset[1] < this.cameraBounds[2] - 310) {
                this.cameraOffset[1] += speed;
                if (this.cameraOffset[1] >= targetY) {
                    this.cameraOffset[1] = targetY;
                }
            }

            // The same snap applies vertically, using the current step size as the threshold.
            if (this.cameraOffset[1] >= this.cameraBounds[2] - 310) {
                if (this.cameraOffset[1] + 310 - this.cameraBounds[2] < speed) {
                    this.cameraOffset[1] = this.cameraBounds[2] - 310;
                }
            } else if (this.cameraOffset[1] <= this.cameraBounds[3] && this.cameraBounds[3] - this.cameraOffset[1] < speed) {
                this.cameraOffset[1] = this.cameraBounds[3];
            }
        }

    }

    /**
     * Unlike updateCamera, this computes the clamped position at once, with no stepping and no
     * stage cases. It returns a new array each call.
     */
    public static int[] computeCamera(Entity entity) {
        int[] position = new int[2];
        // The top is 88 px above the entity's y less its first center value, floored at 0 before
        // clamping to the bounds.
        int top = entity.y - entity.boxHeight[0] - 88;
        if (top < 0) {
            top = 0;
        }

        switch(entity.facing) {
            case 1:
                // The offsets 144 and 96 add up to the 240 px view width, mirroring the placement
                // for the two facings. Any other facing leaves x at 0 before the clamp.
                position[0] = entity.x - 144;
                break;
            case 2:
                position[0] = entity.x - 96;
        }

        if (position[0] < cameraBounds[0]) {
            position[0] = cameraBounds[0];
        } else if (position[0] > cameraBounds[1] - 240) {
            position[0] = cameraBounds[1] - 240;
        }

        position[1] = top;
        if (position[1] > cameraBounds[2] - 310) {
            position[1] = cameraBounds[2] - 310;
        } else if (position[1] < cameraBounds[3]) {
            position[1] = cameraBounds[3];
        }

        return position;
    }

    public final void loadEntity(int index) {
        // The five tables are read back to back from one stream in this fixed order.
        InputStream stream = GameUtil.openResource("/data/mid/" + actorFileNames[index] + "_act.mid");
        if (this.spriteDefs[index].partRects == null) {
            this.spriteDefs[index].partRects = GameUtil.readShortTable(stream);
        }

        if (this.spriteDefs[index].frameParts == null) {
            this.spriteDefs[index].frameParts = GameUtil.readShortTable3(stream);
        }

        if (this.spriteDefs[index].frameBounds == null) {
            this.spriteDefs[index].frameBounds = GameUtil.readShortTable(stream);
        }

        if (this.spriteDefs[index].collisionRects == null) {
            this.spriteDefs[index].collisionRects = GameUtil.readShortTable(stream);
        }

        if (this.spriteDefs[index].frameTable == null) {
            this.spriteDefs[index].frameTable = GameUtil.readShortTable3(stream);
        }

        // Errors on close are ignored; the tables have already been read by then.
        try {
            stream.close();
        } catch (Exception e) {
        }

    }

    private static int[] drawEntry = null;

    private void updateAnimationState(Entity entity, int animCode, int unused, int loopLimit) {
        entity.animIndex[1] = entity.animIndex[0];
        entity.animIndex[0] = (byte) animCode;
        // Timing restarts only when the code changes; re-requesting the running code keeps its
        // frame and timer, apart from the cases below.
        if (entity.animIndex[1] != entity.animIndex[0]) {
            entity.finished = false;
            entity.frame = 0;
            // Switching between two codes that both lie in 59 to 84 keeps loopCount, so the loop
            // count carries over between those animations.
            if (entity.animIndex[1] < 59 || entity.animIndex[1] >= 85 || entity.animIndex[0] < 59 || entity.animIndex[0] >= 85) {
                entity.loopCount = 0;
            }

            entity.frameTimer = 0;
            entity.animTicks = 0;
        } else if (entity.kind == 0) {
            if (entity.autoTarget && entity.itemFlags[20] && !entity.itemFlags[27] && !entity.itemFlags[28] && !entity.itemFlags[29]
                    && (weaponTable[player.activeMember][activeSlot[player.activeMember]][8] == -1
                    || weaponTable[player.activeMember][activeSlot[player.activeMember]][8] != -1
                    && entity.loopCount == weaponTable[player.activeMember][activeSlot[player.activeMember]][7])
                    && !pauseActive && !chargeActive) {
                entity.finished = false;
                entity.frame = 0;
                entity.loopCount = 0;
                entity.frameTimer = 0;
                entity.animTicks = 0;
            }
        } else if (entity.kind >= 47 && entity.kind <= 50) {
            entity.finished = false;
            entity.frame = 0;
            entity.loopCount = 0;
            entity.frameTimer = 0;
            entity.animTicks = 0;
        }

        // the last row of an animation holds its loop count
        int length = spriteDefs[entity.kind].frameTable[animCode].length;
        // A negative loopLimit leaves the stored count as it is. The count is written into the
        // sprite set's shared frame table, so it applies to every entity playing this animation.
        if (loopLimit >= 0) {
            spriteDefs[entity.kind].frameTable[animCode][length - 1][0] = (short) loopLimit;
        }

        // In auto-target mode the level table's loop count replaces any loopLimit written just
        // above.
        if (entity.kind == 0 && entity.autoTarget) {
            spriteDefs[entity.kind].frameTable[animCode][length - 1][0] = weaponTable[player.activeMember][activeSlot[player.activeMember]][7];
        }

    }

    public final void advanceAnimation(Entity entity) {
        if (entity != null && spriteDefs[entity.kind] != null) {
            if (!animationPaused) {
                int spriteSet = entity.kind;
                entity.lastFrame = 0;
                if (spriteSet == 0 && entity.autoTarget) {
                    entity.chargeLength = weaponTable[player.activeMember][activeSlot[player.activeMember]][8];
                    entity.pauseLength = weaponTable[player.activeMember][activeSlot[player.activeMember]][9];
                    // The last row holds the loop count, so length - 2 is the index of the last
                    // playable frame: 5 rows give frames 0 to 3, with the loop count in row 4,
                    // which is lastFrame + 1.
                    entity.lastFrame = spriteDefs[spriteSet].frameTable[entity.animIndex[0]].length - 2;
                } else {
                    entity.lastFrame = spriteDefs[spriteSet].frameTable[entity.animIndex[0]].length - 2;
                }

                // Sprite sets 82 to 89 never advance their timing here, but their frame and center
                // are still refreshed below.
                if (spriteSet >= 0 && spriteSet <= 81 || spriteSet >= 90) {
                    ++entity.animTicks;
                    if (spriteSet == 0 && entity.autoTarget) {
                        if (entity.chargeLength > 0 && chargeActive) {
                            ++entity.chargeTicks;
                        }

                        // A charge lasts chargeLength ticks, counted in chargeTicks. Each finished charge is
                        // one loop, and after the level's loop count is reached the pause phase
                        // starts instead of another charge.
                        if (entity.chargeLength > 0 && chargeActive && entity.chargeTicks >= entity.chargeLength) {
                            entity.chargeTicks = 0;
                            chargeActive = false;
                            // the weapon is ready for the next volley
                            shotFired = false;
                            chainFired = false;
                            ++entity.loopCount;
                            if (entity.loopCount < weaponTable[player.activeMember][activeSlot[player.activeMember]][7]) {
                                entity.frame = 0;
                            } else {
                                pauseActive = true;
                            }
                        }

                        if (pauseActive) {
                            ++entity.pauseTicks;
                        }

                        // pauseTicks counts the ticks of the pause. Once it reaches pauseLength the pause
                        // ends, the loops reset and the animation is marked finished.
                        if (entity.pauseLength > 0 && pauseActive && entity.pauseTicks >= entity.pauseLength) {
                            entity.pauseTicks = 0;
                            pauseActive = false;
                            entity.frame = 0;
                            if (!player.itemFlags[20]) {
                                player.autoTarget = false;
                            }

                            entity.loopCount = 0;
                            entity.finished = true;
                        }
                    }

                    // Row [frame][0] is the frame's duration in ticks and the timer is
                    // compared before its increment, so a duration of 3 shows the frame for ticks
                    // 0, 1 and 2 before advancing.
                    if (entity.frameTimer++ >= spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.frame][0] - 1) {
                        // Pinning the timer at duration - 1 keeps a held frame at the threshold,
                        // so it is tested again on every tick until the conditions below let it
                        // advance.
                        entity.frameTimer = (byte) (spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.frame][0] - 1);
                        // In auto-target mode frames advance only while a charge or a pause is
                        // running and has not yet expired; otherwise the current frame is held.
                        if (entity.frame < entity.lastFrame && (spriteSet != 0 || !entity.autoTarget
                                || !pauseActive && chargeActive && entity.chargeLength > 0 && entity.chargeTicks < entity.chargeLength
                                || pauseActive && !chargeActive && entity.pauseLength > 0 && entity.pauseTicks < entity.pauseLength)) {
                            entity.frameTimer = 0;
                            ++entity.frame;
                            // Ends the animation early once animTicks reaches a percentage, taken
                            // from the level table, of rangeHigh[1] - rangeLow[1]; for example 50
                            // percent of a range of 200 is 100 ticks. The product is taken before
                            // the division, so fractions are dropped only once.
                            if (entity.kind == 0 && entity.itemFlags[21]
                                    && entity.animTicks >= weaponTable[player.activeMember][activeSlot[player.activeMember]][6] * (rangeHigh[1] - rangeLow[1]) / 100) {
                                entity.loopCount = spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.lastFrame + 1][0];
                                entity.finished = true;
                                entity.animTicks = 0;
                                entity.frame = 0;
                            }
                        } else if (entity.frame + 1 > entity.lastFrame && (spriteSet != 0 || !entity.autoTarget
                                || !pauseActive && chargeActive && entity.chargeLength > 0 && entity.chargeTicks < entity.chargeLength
                                || pauseActive && !chargeActive && entity.pauseLength > 0 && entity.pauseTicks < entity.pauseLength)) {
                            // A loop count of 0 means the animation repeats forever and never sets
                            // finished.
                            if (spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.lastFrame + 1][0] == 0) {
                                entity.frame = 0;
                                entity.frameTimer = 0;
                            } else {
                                ++entity.loopCount;
                                // loopCount counts completed passes: with a count of 2 the first
                                // pass restarts at frame 0 and the second holds the last frame and
                                // sets finished.
                                if (entity.loopCount < spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.lastFrame + 1][0]) {
                                    entity.frame = 0;
                                } else {
                                    entity.loopCount = spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.lastFrame + 1][0];
                                    entity.finished = true;
                                    entity.animTicks = 0;
                                }
                            }
                        }
                    }
                }

                entity.frameId = spriteDefs[spriteSet].frameTable[entity.animIndex[0]][entity.frame][1];
                if (spriteSet != 81) {
                    short frameId = spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1];
                    // boxHeight[0] becomes the new frame's box height, bottom [3] minus top [1], and
                    // boxHeight[1] keeps the previous height. On the first call the previous height
                    // is 0, so both take the current height.
                    int previousHeight = entity.boxHeight[0];
                    entity.boxHeight[0] = spriteDefs[entity.kind].frameBounds[frameId][3] - spriteDefs[entity.kind].frameBounds[frameId][1];
                    if (previousHeight != 0) {
                        entity.boxHeight[1] = previousHeight;
                    } else {
                        entity.boxHeight[1] = entity.boxHeight[0];
                    }
                }

            }
        }
    }

    public final void playOnce(int spriteSet, int animCode, int duration) {
        int length = spriteDefs[spriteSet].frameTable[animCode].length;
        // Sets the loop count row to 1, so the animation plays once and then reports finished.
        spriteDefs[spriteSet].frameTable[animCode][length - 1][0] = 1;
    }

    public final void tickDeathPrompt() {
        if (gameFlags[5] == 0 && player.itemFlags[0]) {
            // The cue fires on the 21st call after the counter starts at 0. Setting gameFlags[5]
            // to 2 stops it from firing again.
            if (gameFlags[56] < 20) {
                ++gameFlags[56];
            } else {
                setKeyState(Canvas.KEY_NUM5, 0);
                gameFlags[5] = 2;
                sendCommand(72, -1, -1, -1, -1, -1, -1, 2);
                gameFlags[56] = 0;
                animationPaused = true;
            }
        }
    }

    public static void setCameraBounds(int minX, int maxX, int maxY, int minY) {
        cameraBounds[0] = minX;
        cameraBounds[1] = maxX;
        cameraBounds[2] = maxY;
        cameraBounds[3] = minY;
    }

    // mode 1 compares x only, mode 2 y only, mode 3 the distance
    private static boolean isWithinRange(int x1, int y1, int x2, int y2, int range, int mode) {
        boolean within = false;
        if (mode == 1 && Math.abs(x1 - x2) < range) {
            within = true;
        }

        if (mode == 2 && Math.abs(y1 - y2) < range) {
            within = true;
        }

        // Comparing squared distances avoids a square root. All modes use a strict less-than, and
        // any other mode returns false.
        if (mode == 3 && (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < range * range) {
            within = true;
        }

        return within;
    }

    public static void updateHorizontalMotion(Entity entity) {
        // Leaving the band turns the entity around and drops its target. The bounds are checked
        // before moving, so x can end up one step past an edge.
        if (entity.x > entity.moveArea[2] + entity.moveArea[0]) {
            entity.patrolDirection = 4;
            entity.moveFlags = 0;
            entity.pending = -1;
        }

        if (entity.x < entity.moveArea[0]) {
            entity.patrolDirection = 8;
            entity.moveFlags = 0;
            entity.pending = -1;
        }

        int step;
        // patrolDirection 4 moves left; any other value moves right.
        if (entity.patrolDirection == 4) {
            step = -entity.velocity[0];
        } else {
            step = entity.velocity[0];
        }

        if (entity.finished) {
            entity.moveFlags = 0;
            entity.pending = -1;
        }

        entity.x += step;
        entity.baseX = entity.x;
    }

    public final void steerTowardTarget(Entity entity) {
        int startX = entity.baseX;
        int startY = entity.baseY;
        int targetX = entity.waypoints[2];
        int targetY = entity.waypoints[3];
        int speed = entity.velocity[0];
        int dy = targetY - startY;
        int dx = targetX - startX;
        int distance = GameUtil.isqrt(dx * dx + dy * dy);
        // A zero distance counts as already arrived.
        if (distance == 0) {
            entity.speeds[2] = 1;
            entity.speeds[1] = 0;
            entity.speeds[0] = 0;
        } else {
            if (dy != 0) {
                // The speed is scaled by dx / distance, so dx 30, dy 40 and speed 5 give distance
                // 50 and 30 * 5 / 50 = 3. Multiplying before dividing keeps integer precision.
                entity.speeds[0] = speed * dx / distance;
                if (entity.kind < 38 || entity.kind > 42) {
                    entity.speeds[1] = 0;
                    entity.speeds[2] = 0;
                }
            }

            if (dx != 0) {
                entity.speeds[1] = speed * dy / distance;
                if (entity.kind < 38 || entity.kind > 42) {
                    entity.speeds[0] = 0;
                    entity.speeds[2] = 0;
                }
            }

            // speed with the sign of the remaining distance
            if (dx == 0) {
                entity.speeds[0] = 0;
                // The mask keeps only the sign bit and the arithmetic shift turns it into -1 for a
                // negative distance and 0 otherwise, so speed 3 with dy -5 gives 3 + 2*3*(-1) =
                // -3, and with dy 5 gives 3.
                entity.speeds[1] = speed + 2 * speed * ((dy & -2147483648) >> 31);
                if (entity.kind < 38 || entity.kind > 42) {
                    entity.speeds[2] = 0;
                }
            }

            if (dy == 0) {
                entity.speeds[0] = speed + 2 * speed * ((dx & -2147483648) >> 31);
                entity.speeds[1] = 0;
                if (entity.kind < 38 || entity.kind > 42) {
                    entity.speeds[2] = 0;
                }
            }
        }

        if (entity.kind > 0 && targetX - startX == 0) {
            entity.priority = entity.velocity[0];
        }

        int offX = entity.x - targetX;
        int offY = entity.y - targetY;
        // Snaps to the target once it is within one step, so the entity cannot overshoot and
        // oscillate around it.
        if (offX * offX + offY * offY <= entity.velocity[0] * entity.velocity[0]) {
            entity.speeds[2] = 1;
            entity.x = targetX;
            entity.y = targetY;
        } else {
            entity.x += entity.speeds[0];
            entity.y += entity.speeds[1];
            entity.moveFlags |= 8;
        }

        // Leaving the band from moveArea[0] to moveArea[0] + moveArea[2] clamps x to the edge and
        // counts as arrival.
        if (entity.x > entity.moveArea[0] + entity.moveArea[2]) {
            entity.x = entity.moveArea[0] + entity.moveArea[2];
            entity.speeds[2] = 1;
        }

        if (entity.x < entity.moveArea[0]) {
            entity.x = entity.moveArea[0];
            entity.speeds[2] = 1;
        }

        entity.baseX = entity.x;
        entity.baseY = entity.y;
        if (entity.finished) {
            entity.speeds[2] = 1;
        }

        // Arrival clears the movement flags and drops the target.
        if (entity.speeds[2] == 1) {
            entity.baseX = entity.x;
            entity.baseY = entity.y;
            entity.moveFlags = 0;
            entity.pending = -1;
        }

    }

    private static void clampHorizontalPosition(Entity entity, int minX, int maxX) {
        // Starting from baseX each call keeps the offset from adding up over ticks.
        entity.x = entity.baseX;
        // Unless move flag 4 or 8 is set, the offset is dropped and x stays at baseX, within the
        // limits.
        if ((entity.moveFlags & 12) == 0) {
            entity.velocity[0] = 0;
        }

        entity.x += entity.velocity[0] * dirX[entity.facing];
        if (entity.x <= minX) {
            entity.x = minX;
        }

        if (entity.x >= maxX) {
            entity.x = maxX;
        }

    }

    public final void drawSpriteFrames(Entity entity, int offsetX, int offsetY) {
        if (entity.shotSlots == null) {
            return;
        }

        for (int group = 0; group < entity.shotSlots.length; ++group) {
            if (entity.shotSlots[group] != null) {
                for (int index = 0; index < entity.shotSlots[group].length; ++index) {
                    drawEntry = entity.shotSlots[group][index];
                    // Only entries whose [0] is 1 are drawn, and [11] selects the sprite set.
                    if (drawEntry[0] == 1) {
                        renderer.drawFrame(drawEntry[11], drawEntry[7], drawEntry[6], drawEntry[5], drawEntry[3], drawEntry[4], images,
                                spriteDefs[drawEntry[11]].partRects, spriteDefs[drawEntry[11]].frameParts, spriteDefs[drawEntry[11]].frameTable,
                                offsetX, offsetY, 310);
                    }
                }
            }
        }

    }

    public final void startMuzzleFlash(JumpController controller) {
        // Each startAnimation is followed by setting the loop count to 1, so these animations play once
        // rather than repeating.
        this.startAnimation(controller, 1, currentSlot, controller.baseX - offsetTable[player.equipType][currentSlot][0] * dirX[controller.facing], controller.baseY - offsetTable[player.equipType][currentSlot][1], controller.facing, spriteIds[weaponKind], 0, 1, -1, 1, 0, 0, 0, 0);
        playOnce(spriteIds[weaponKind], currentSlot, 1);
        this.startAnimation(controller, 9, smokeAnims[weaponKind], controller.baseX - offsetTable[player.equipType][currentSlot][0] * dirX[controller.facing], controller.baseY - offsetTable[player.equipType][currentSlot][1], controller.facing, spriteIds[weaponKind], 0, 1, -1, 1, 0, 0, 0, 0);
        playOnce(spriteIds[weaponKind], smokeAnims[weaponKind], 1);
    }

    public final void ejectCase(JumpController controller, int slot, int offsetX, int offsetY) {
        this.startAnimation(controller, slot + 10, 78, controller.baseX - anchorTable[player.equipType][currentSlot][0] * dirX[controller.facing] + offsetX, controller.baseY - anchorTable[player.equipType][currentSlot][1] + offsetY, controller.facing, spriteIds[player.equipType], 0, 1, -1, 1, 0, 0, 0, 0);
        playOnce(spriteIds[player.equipType], 78, 1);
    }

    public final void startPlayerEffect(int slot, int animCode, int unused) {
        this.startAnimation(player, slot + 3, animCode, player.baseX, player.baseY - spriteDefs[0].frameBounds[player.frameId][1], 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
        playOnce(79, animCode, 1);
    }

    public final void startHitEffect(Party party, int slot, int x, int y, int kind) {
        // With kind 0, forms above 12 draw no base effect.
        if (kind == 0) {
            if (player.equipType <= 5) {
                this.startAnimation(party, slot, 0, x, y, player.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                playOnce(79, 0, 1);
            } else if (player.equipType <= 12 && player.equipType > 5) {
                this.startAnimation(party, slot, 1, x, y, player.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                playOnce(79, 1, 1);
            }
        } else {
            this.startAnimation(party, slot, 2, x, y, player.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
            playOnce(79, 2, 1);
        }

        if (player.equipType <= 10 && player.equipType > 5) {
            // Sprite sets 2 to 46, 51 and 52 use animations 11 to 13 for the two extra particles,
            // and all other sets use 8 to 10.
            if (party.kind >= 2 && party.kind <= 46 || party.kind == 51 || party.kind == 52) {
                this.startAnimation(party, slot + 1, GameUtil.randomInRange(11, 13), x, y, player.facing, 79, 0, 1, -1, 1, 1, GameUtil.randomInRange(0, 4) - 8, GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                this.startAnimation(party, slot + 2, GameUtil.randomInRange(11, 13), x, y, player.facing, 79, 0, 1, -1, 1, 1, GameUtil.randomInRange(0, 4), GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
            } else {
                this.startAnimation(party, slot + 1, GameUtil.randomInRange(8, 10), x, y, player.facing, 79, 0, 1, -1, 1, 1, GameUtil.randomInRange(0, 4) - 8, GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                this.startAnimation(party, slot + 2, GameUtil.randomInRange(8, 10), x, y, player.facing, 79, 0, 1, -1, 1, 1, GameUtil.randomInRange(0, 4), GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
            }
        }

    }

    public final void drawScoreLabel(short[] label) {
        if (label[0] == 1) {
            // y is flipped against a 320-pixel-high view after the camera offset is removed.
            renderer.drawScaledDigits("" + label[7], label[4] - cameraOffset[0], 320 - (label[5] - cameraOffset[1]), 0, label[6], this.images, spriteDefs[79].partRects, spriteDefs[79].frameParts, 79, label[3] + label[1], 0, 0, 240, 320, label[2]);
            // the last frame is held for a few ticks
            if (label[1] == label[2] - 1) {
                // The last frame is held until [8] passes 10, which takes 11 ticks; after that [1]
                // passes the final frame and the label is deactivated.
                ++label[8];
                if (label[8] > 10) {
                    ++label[1];
                }
            } else {
                ++label[1];
            }

            if (label[1] > label[2] - 1) {
                label[0] = 0;
            }
        }

    }

    public static void showFloatingValue(int cx, int cy, Entity who, int slot, int spriteSet, int animCode, int frame, int timing) {
        // Row layout: [0] active, [1] current frame, [2] sprite set, [3] animation, [4] and [5]
        // position, [6] and [7] frame and timing, [8] hold counter. Values are cast to short.
        who.floatingValues[slot][0] = 1;
        who.floatingValues[slot][1] = 0;
        who.floatingValues[slot][2] = (short) spriteSet;
        who.floatingValues[slot][3] = (short) animCode;
        who.floatingValues[slot][4] = (short) cx;
        who.floatingValues[slot][5] = (short) cy;
        who.floatingValues[slot][6] = (short) frame;
        who.floatingValues[slot][7] = (short) timing;
        who.floatingValues[slot][8] = 0;
    }

    public final void drawEntityPart(int[] seq, int baseX, int baseY, int viewX, int viewY, boolean loop, int depth) {
        int drawX = 0;
        int drawY = 0;
        // Mode 0 places the sequence relative to the base point and mode 1 at absolute
        // coordinates; any other mode draws at 0, 0.
        if (seq[11] == 0) {
            drawX = baseX + seq[5];
            drawY = baseY + seq[6];
        } else if (seq[11] == 1) {
            drawX = seq[5];
            drawY = seq[6];
        }

        if (seq[8] > 0) {
            int lastIndex = spriteDefs[seq[0]].frameTable[seq[1]].length - 1;
            renderer.drawFrameAlt(seq[0], seq[1], seq[2], seq[7], drawX, drawY, this.images, spriteDefs[seq[0]].partRects, spriteDefs[seq[0]].frameParts, spriteDefs[seq[0]].frameTable, viewX, viewY, depth);
            if (spriteDefs[seq[0]].frameTable[seq[1]][seq[2]][0] != -1) {
                // A duration of -1 holds the frame for as long as the sequence stays active.
                if (++seq[3] > spriteDefs[seq[0]].frameTable[seq[1]][seq[2]][0] - 1) {
                    seq[3] = 0;
                    if (++seq[2] > lastIndex - 1) {
                        // The row after the last frame holds the loop count, and 0 there repeats
                        // the sequence forever. When the count is reached, the sequence stops and,
                        // if seq[10] is not negative, starts its follow-up sequence.
                        if (spriteDefs[seq[0]].frameTable[seq[1]][lastIndex][0] > 0 && ++seq[4] >= spriteDefs[seq[0]].frameTable[seq[1]][lastIndex][0]) {
                            seq[4] = 0;
                            seq[8] = 0;
                            // chain into the follow-up sequence
                            if (seq[10] >= 0) {
                                this.startSequence(seq, seq[10], seq[5], seq[6], seq[7], seq[0], 1, 1, -1, 0, 0, 0, 0, 0);
                            }
                        }

                        seq[2] = 0;
                    }

                    seq[3] = 0;
                }
            } else if (subState[0] == 23) {
                gameFlags[11] = 1;
            }

            if (seq[12] == 1) {
                seq[5] += seq[13];
                // Vertical speed drops by seq[15] before it is applied, so with speed 10 and step
                // 2 the y moves are 8, 6, 4 and so on.
                seq[14] -= seq[15];
                seq[6] += seq[14];
            }

        }
    }

    public final void chooseDirection() {
        if (player.autoTarget) {
            int best = 0;
            int lowest = 2;

            int i;
            // find the lowest class among the candidates, stopping at 0
            for (i = 0; i < pendingPick + 1; ++i) {
                if (pickCandidates[i][0] < lowest) {
                    lowest = pickCandidates[i][0];
                    if (lowest == 0) {
                        break;
                    }
                }
            }

            // Among the candidates of the lowest class, the smallest [1] wins; on a tie the
            // earlier index is kept.
            for (i = 0; i < pendingPick + 1; ++i) {
                if (pickCandidates[i][0] == lowest && pickCandidates[best][1] > pickCandidates[i][1]) {
                    best = i;
                }
            }

            // While a charge or pause runs, the selection is left as it is, but the candidates are
            // still discarded below.
            if (!pauseActive && !chargeActive) {
                if (pendingPick > -1) {
                    nextSlot = indexOfInt(pickCandidates[best][2], slotAngles);
                    currentSlot = nextSlot;
                } else {
                    currentSlot = 6;
                    nextSlot = 6;
                }

                selectionChanged = true;
            }

            // pendingPick is the last filled index, so -1 means no candidates remain.
            pendingPick = -1;
        } else {
            currentSlot = 6;
            nextSlot = 6;
        }

    }

    public final void aimPlayerShot(int step) {
        // The sum is folded into 0 to 12: a negative value is mirrored, and a value above 12 is
        // reflected around 12, so slot 10 plus step 5 gives 15, which becomes 9. Only sums from
        // -24 to 24 land in range; others leave the velocity unchanged.
        player.aimIndex = currentSlot + step;
        if (player.aimIndex < 0) {
            player.aimIndex = -player.aimIndex;
        }

        if (player.aimIndex > 12) {
            player.aimIndex = 24 - player.aimIndex;
        }

        // Forms above 7 keep their current velocity.
        if (player.equipType <= 7) {
            switch (player.aimIndex) {
                case 0:
                    player.shotVx = 0;
                    player.shotVy = speedTable[player.equipType][2];
                    break;
                case 1:
                    // Unit vectors are 16.16 fixed point, so speed 8 times a component of 32768
                    // shifted right by 16 gives 4.
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[5][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[5][1] >> 16;
                    break;
                case 2:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[4][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[4][1] >> 16;
                    break;
                case 3:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[3][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[3][1] >> 16;
                    break;
                case 4:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[2][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[2][1] >> 16;
                    break;
                case 5:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[1][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[1][1] >> 16;
                    break;
                case 6:
                    player.shotVx = speedTable[player.equipType][2];
                    player.shotVy = 0;
                    break;
                case 7:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[23][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[23][1] >> 16;
                    break;
                case 8:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[22][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[22][1] >> 16;
                    break;
                case 9:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[21][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[21][1] >> 16;
                    break;
                case 10:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[20][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[20][1] >> 16;
                    break;
                case 11:
                    player.shotVx = speedTable[player.equipType][2] * unitVectors[19][0] >> 16;
                    player.shotVy = speedTable[player.equipType][2] * unitVectors[19][1] >> 16;
                    break;
                case 12:
                    player.shotVx = 0;
                    player.shotVy = -speedTable[player.equipType][2];
                    break;
                default:
                    break;
            }
        }

    }

    public final void updateSlideState(Party party) {
        if (!player.itemFlags[9] && !player.itemFlags[27]
                && (player.animIndex[0] == 28 && player.finished || player.animIndex[0] == 29)) {
            player.itemFlags[22] = false;
            player.itemFlags[17] = false;
            player.itemFlags[18] = false;
            // Flag 24 can only be set on a call after the one that set flag 23, and only when the
            // player is on the side given by flag 25 or 26.
            if ((player.itemFlags[25] && player.baseX > party.baseX || player.itemFlags[26] && player.baseX < party.baseX)
                    && player.itemFlags[23]) {
                player.itemFlags[24] = true;
                player.itemFlags[14] = false;
                player.itemFlags[23] = false;
                return;
            }

            // Being on the opposite side clears flag 23, so a later call has to set it again.
            if (player.itemFlags[25] && player.baseX < party.baseX || player.itemFlags[26] && player.baseX > party.baseX) {
                player.itemFlags[14] = false;
                player.itemFlags[23] = false;
                return;
            }

            player.itemFlags[23] = true;
        }
    }

	    /**
	     * Chooses the child sprites' targets from mode and flags, then anchors both children to
	     * the actor and runs their scripts. Mode 0 touches only children[0]. Every other mode also
	     * drives children[1].
	     */
	    public final void updateAnimationFrames() {
	        int i1;

	        // i1 is always 0, so children[i1] is the first child and children[i1 + 1] is the
	        // second.
	        if (player.mode == 0) {
	            i1 = 0;

	            if (player.memberHp[player.activeMember][i1] > 0) {
	                if (player.itemFlags[6]) {
	                    if (player.itemFlags[9] || player.itemFlags[10] || player.itemFlags[3]) {
	                        // Each child that is switched on gets its target, score 0, paused and
	                        // itemFlags[2] set together. A child that is switched off only has
	                        // itemFlags[2] cleared.
	                        player.children[i1].itemFlags[2] = false;
	                    } else if (player.visible || player.throwing || player.striking) {
	                        // A moveFlags with neither bit 4 nor bit 8 set picks target 0. Either bit
	                        // picks 1.
	                        if ((player.moveFlags & 12) == 0) {
	                            player.children[i1].target = 0;
	                        } else {
	                            player.children[i1].target=1;
	                        }
	                        
	                        player.children[i1].score = 0;
	                        player.children[i1].paused = true;
	                        player.children[i1].itemFlags[2] = true;
	                    } else if (player.itemFlags[19] || player.itemFlags[21]) {
	                        if ((player.moveFlags & 12) == 0) {
	                            player.children[i1].target = 0;
	                        } else {
	                            player.children[i1].target=1;
	                        }
	                        
	                        player.children[i1].score = 0;
	                        player.children[i1].paused = true;
	                        player.children[i1].itemFlags[2] = true;
	                    } else {
	                        player.children[i1].itemFlags[2] = false;
	                    }
	                } else if (player.itemFlags[9]) {
	                    player.children[i1].itemFlags[2] = false;
	                } else if (player.visible || player.throwing || player.striking) {
	                    player.children[i1].target = 3;
	                    player.children[i1].score = 0;
	                    player.children[i1].paused = true;
	                    player.children[i1].itemFlags[2] = true;
	                } else if (player.itemFlags[19] || player.itemFlags[21]) {
	                    player.children[i1].target = 3;
	                    player.children[i1].score = 0;
	                    player.children[i1].paused = true;
	                    player.children[i1].itemFlags[2] = true;
	                } else {
	                    player.children[i1].itemFlags[2] = false;
	                }
	            }
	        } else {
	            i1 = 0;

	            if (player.memberHp[player.activeMember][i1] > 0) {
	                if (player.itemFlags[6]) {
	                    // Unlike mode 0, itemFlags[10] is not tested here. When itemFlags[9] or itemFlags[3]
	                    // is set, neither child changes.
	                    if (!player.itemFlags[9] && !player.itemFlags[3]) {
	                    if ((player.moveFlags & 12) == 0) {
	                        player.children[i1 + 1].target = 4;
	                    } else {
	                        player.children[i1 + 1].target = 5;
	                    }
	                        player.children[i1 + 1].score = 0;
	                        player.children[i1 + 1].paused = true;
	                        player.children[i1 + 1].itemFlags[2] = true;
	                        player.children[i1].itemFlags[2]=false;
	                    }
	                } else if (player.itemFlags[9]) {
	                    player.children[i1 + 1].target = 8;
	                    player.children[i1 + 1].score = 0;
	                    player.children[i1 + 1].paused = true;
	                    player.children[i1 + 1].itemFlags[2] = true;
	                    player.children[i1].itemFlags[2] = false;
	                } else if (player.visible || player.throwing || player.striking) {
	                    player.children[i1].target = 3;
	                    player.children[i1].score = 0;
	                    player.children[i1].paused = true;
	                    player.children[i1].itemFlags[2] = true;
	                    player.children[i1 + 1].target = 8;
	                    player.children[i1 + 1].score = 0;
	                    player.children[i1 + 1].paused = true;
	                    player.children[i1 + 1].itemFlags[2] = true;
	                } else if (player.itemFlags[19] || player.itemFlags[21]) {
	                    player.children[i1].target = 3;
	                    player.children[i1].score = 0;
	                    player.children[i1].paused = true;
	                    player.children[i1].itemFlags[2] = true;
	                    player.children[i1 + 1].target = 8;
	                    player.children[i1 + 1].score = 0;
	                    player.children[i1 + 1].paused = true;
	                    player.children[i1 + 1].itemFlags[2] = true;
	                } else {
	                    player.children[i1].itemFlags[2] = false;
	                    player.children[i1 + 1].target = 8;
	                    player.children[i1 + 1].score = 0;
	                    player.children[i1 + 1].paused = true;
	                    player.children[i1 + 1].itemFlags[2] = true;
	                }
	            } else {
	                // Without a ready count, the second child changes only when itemFlags[9] is set.
	                // It gets target 8 when itemFlags[27] is also set and 4 otherwise.
	                if (player.itemFlags[9]) {
	                    if (player.itemFlags[27]) {
	                        player.children[i1 + 1].target = 8;
	                        player.children[i1 + 1].score = 0;
	                        player.children[i1 + 1].paused = true;
	                        player.children[i1 + 1].itemFlags[2] = true;
	                    } else {
	                        player.children[i1 + 1].target = 4;
	                        player.children[i1 + 1].score = 0;
	                        player.children[i1 + 1].paused = true;
	                        player.children[i1 + 1].itemFlags[2] = true;
	                    }
	                }
	            }
	        }

	        // first child follows the main sprite
	        player.children[0].facing = player.facing;
	        player.children[0].x = player.x;
	        player.children[0].y = player.y;
	        // Setting the target equal to the position leaves no distance for either child to
	        // cover.
	        player.children[0].baseX = player.children[0].x;
	        player.children[0].baseY = player.children[0].y;

	        // second child is placed at a row taken from the direction table
	        player.children[1].facing = 2;
	        player.children[1].x = player.x;
	        // The table entry is scaled by 20, so an entry of 3 places the child at y 60.
	        player.children[1].y = mapStartRows[mapId] *20;
	        player.children[1].baseX = player.children[1].x;
	        player.children[1].baseY = player.children[1].y;

	        runScript(player.children[0], null);
	        runScript(player.children[1], null);

	        // frames 59..71 cancel the hold state while finished
	        if (player.animIndex[0] >= 59 && player.animIndex[0] <= 71 && !player.itemFlags[20]) {
	            if(player.finished){
	            player.visible = false;
	            shotFired = false;
	            chainFired = false;
	            }
	        }

	        // Any of itemFlags 17, 18 or 24, or a non-zero gameFlags[87], keeps the direction bits.
	        // Otherwise, for example, a moveFlags of 6 becomes 2.
	        if (gameFlags[87] == 0 && !player.itemFlags[17] && !player.itemFlags[18] && !player.itemFlags[24]) {
	            // keep only the low two moveFlags bits
	            player.moveFlags &= 3;
	        }
	    }

	    /**
	     * Clears the flag tied to the current frame, moves the actor vertically and then
	     * horizontally with collision checks, picks its pose, and runs its script.
	     */
	    public final void updateCharacterState() {
	        byte anim = player.animIndex[0];

	        // clear the flag tied to the current frame
	        for (int i = 0; i < eventTable.length; i++) {
	            // Only the first row that matches the current frame is applied, and only while
	            // finished. A table row whose flag index is 3 also raises resetFlag.
	            if (anim == eventTable[i][0] && player.finished) {
	                player.itemFlags[eventTable[i][1]] = false;

	                if (eventTable[i][1] == 3) {
	                    resetFlag = true;
	                    player.itemFlags[3] = false;
	                }
	                break;
	            }
	        }

	        settle(player);

	        // vertical movement in steps of 2 until something is hit (3000 = nothing hit)
	        int hit = 3000;
	        if (player.velocityY < 0) {
	            // The -2 margin lets the loop run past baseY. For example, y 10 with baseY
	            // 6 steps through 8, 6 and 4 and stops at 2. A step is never undone when a
	            // collision is found.
	            while (hit == 3000 && player.y >= player.baseY - 2) {
	                player.y -= 2;
	                // Direction 2 is used while moving up and 1 while moving down.
	                if ((hit = checkTerrainCollision(player, 2, true)) == 3000 && companions != null) {
	                    // The loop body is empty on purpose; all the work is in the condition. An
	                    // entity is skipped when it is disabled, when its itemFlags[2] is false, or
	                    // when player.itemFlags[24] is set. The loop stops at the first entity whose
	                    // result differs from 3000, and hit keeps that result.
	                    for (int i = 0; i < companions.length && (!companions[i].alive || !companions[i].itemFlags[2] || player.itemFlags[24]
	                            || (hit = checkObjectCollision(player, companions[i], 2, true)) == 3000); i++) {}
	                }
	            }
	        } else if (player.velocityY > 0) {
	            // The loop also stops past the target. For example, y 6 with baseY 10 ends at
	            // 12. Only terrain is checked while moving down; entities are checked only while
	            // moving up.
	            while (hit == 3000 && player.y <= player.baseY) {
	                player.y += 2;
	                if ((hit = checkTerrainCollision(player, 1, true)) < 3000) {
	                    // A downward hit keeps the direction bits (4 and 8) and replaces the low
	                    // two bits with 2.
	                    player.moveFlags &= 0xc;
	                    player.moveFlags |= 2;
	                }
	            }
	        }
	        // Any distance still left is dropped. After a blocked move, nothing resumes next call
	        // unless baseY is set again.
	        player.baseY = player.y;

	        if (player.lockCount == 0) {
	            // Only results from 1000 to 2999 count as a vertical hit. A result of 3000, a
	            // result below 1000, or a velocityY of 0 (no movement, so hit stays 3000) all take
	            // the else branch.
	            if (hit >= 1000 && hit < 3000) {
	                if ((player.itemFlags[5] || player.itemFlags[11]) && player.velocityY < 0) {
	                    player.itemFlags[5] = false;
	                    player.itemFlags[11] = false;
	                    player.itemFlags[18] = false;
	                    player.moveFlags &= 3;
	                    // Masking with 3 and then with 0xc clears every bit, so moveFlags ends at 0.
	                    // With itemFlags[5] also cleared just above, the moveFlags test below then
	                    // always takes the stop branch.
	                    player.moveFlags &= 0xc;
	                    player.itemFlags[6] = true;
	                    if (player.itemFlags[9]) {
	                        if (player.itemFlags[27]) {
	                            player.itemFlags[28] = true;
	                            player.itemFlags[27] = false;
	                            player.itemFlags[29] = false;
	                        } else {
	                            player.itemFlags[9] = false;
	                        }
	                    } else {
	                        // The threshold is strict. For example, -48 sets itemFlags[15], while
	                        // exactly -40 sets itemFlags[16].
	                        if (player.velocityY < -40) {
	                            player.itemFlags[15] = true;
	                        } else {
	                            player.itemFlags[16] = true;
	                        }
	                        player.visible = false;
	                        shotFired = false;
	                        chainFired = false;
	                    }
	                }
	                // Stops vertical motion only when moveFlags has no low bits and itemFlags[5] is
	                // clear. Otherwise a new velocity is loaded.
	                if ((player.moveFlags & 3) == 0 && !player.itemFlags[5]) {
	                    player.itemFlags[6] = true;
	                    player.velocityY = 0;
	                } else {
	                    player.speedIndex = 8;
	                    // A velocityY that is not stopped is reloaded from row 0, index 8 of
	                    // speedTable.
	                    player.velocityY = player.speedTable[0][player.speedIndex];
	                }
	            } else {
	                player.itemFlags[6] = false;
	                player.itemFlags[5] = true;
	            }
	        }

	        if (player.lockCount > 0) {
	            // While lockCount is positive, the actor is held to the screen width less a
	            // 6-pixel margin on each side. Otherwise cameraBounds applies.
	            clampHorizontalPosition(player, 6, screenWidth - 6);
	        } else {
	            clampHorizontalPosition(player, cameraBounds[0], cameraBounds[1] - 6);
	        }

	        // horizontal movement in steps of 4 towards the target
	        int hitX = 3000;
	        // Each step is 4 wide and is clamped to baseX, so x never passes the target. If
	        // x already equals baseX, no collision check is made.
	        while (hitX == 3000 && player.x != player.baseX) {
	            if (player.x < player.baseX) {
	                player.x += 4;
	                if (player.x > player.baseX) {
	                    player.x = player.baseX;
	                }
	            } else if (player.x > player.baseX) {
	                player.x -= 4;
	                if (player.x < player.baseX) {
	                    player.x = player.baseX;
	                }
	            }
	            if ((hitX = checkTerrainCollision(player, player.moveFlags & 0xc, true)) == 3000 && companions != null) {
	                for (int i = 0; i < companions.length; i++) {
	                    if (companions[i].alive && companions[i].itemFlags[2] && !player.itemFlags[24]) {
	                        // Only a result of exactly 1000 ends the entity scan. Any other result
	                        // is overwritten by the next entity checked, so after the scan hitX is
	                        // either 1000 or the result of the last entity tested.
	                        if ((hitX = checkObjectCollision(player, companions[i], player.moveFlags & 0xc, true)) == 1000 && !player.itemFlags[22]
	                                && !player.itemFlags[23] && !player.itemFlags[27] && !player.itemFlags[28] && !player.itemFlags[29]
	                                && !player.itemFlags[11] && !player.itemFlags[12] && !player.itemFlags[13] && !player.itemFlags[14]
	                                && !player.itemFlags[15] && !player.itemFlags[16] && !player.itemFlags[19] && !player.itemFlags[21]
	                                && !player.itemFlags[24] && !player.itemFlags[5] && player.itemFlags[6] && !player.itemFlags[10]
	                                && !player.itemFlags[9]) {
	                            player.itemFlags[22] = true;
	                            player.itemFlags[14] = true;
	                            // The index of the entity that was hit is stored as a short.
	                            gameFlags[57] = (short) i;
	                        }
	                        if (hitX == 1000) {
	                            break;
	                        }
	                    }
	                }
	            }
	        }
	        // As with the vertical move, a blocked horizontal move is dropped rather than carried
	        // to the next call.
	        player.baseX = player.x;

	        // pick the pose from the current flags
	        if (player.mode == 0) {
	            if (player.memberHp[player.activeMember][0] > 0) {
	                if (player.itemFlags[6]) {
	                    if (player.itemFlags[3]) {
	                        // A activeMember value outside 0..2 leaves target unchanged. The same
	                        // holds for the other three-way switches on activeMember.
	                        if (player.activeMember == 0) {
	                            player.target = 84;
	                        } else if (player.activeMember == 1) {
	                            player.target = 85;
	                        } else if (player.activeMember == 2) {
	                            player.target = 86;
	                        }
	                    } else if (player.itemFlags[10]) {
	                        if (player.activeMember == 0) {
	                            player.target = 67;
	                        } else if (player.activeMember == 1) {
	                            player.target = 68;
	                        } else if (player.activeMember == 2) {
	                            player.target = 69;
	                        }
	                    } else if (!player.itemFlags[9]) {
	                        // This branch tests itemFlags[22] before itemFlags[24]. The branch for the
	                        // other moveFlags tests itemFlags[24] first, so when both are set the result
	                        // depends on moveFlags.
	                        if ((player.moveFlags & 0xc) == 0) {
	                            if (player.visible) {
	                                if (player.itemFlags[21]) {
	                                    player.target = 28;
	                                    player.paused = true;
	                                } else {
	                                    player.target = defaultPose;
	                                    player.paused = true;
	                                }
	                            } else if (player.throwing) {
	                                player.target = 30;
	                            } else if (player.striking) {
	                                player.target = 70;
	                            } else if (player.itemFlags[13]) {
	                                player.target = 48;
	                            } else if (player.itemFlags[14]) {
	                                player.target = 49;
	                                player.paused = true;
	                            } else if (player.itemFlags[22]) {
	                                player.target = 32;
	                            } else if (player.itemFlags[23]) {
	                                if (player.itemFlags[19]) {
	                                    player.target = 26;
	                                } else if (player.itemFlags[21]) {
	                                    player.target = 28;
	                                } else {
	                                    player.target = 33;
	                                    player.paused = true;
	                                }
	                            } else if (player.itemFlags[24]) {
	                                player.target = 34;
	                            } else if (player.itemFlags[19]) {
	                                player.target = 26;
	                            } else if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else if (player.itemFlags[12]) {
	                                player.target = 47;
	                            } else if (player.itemFlags[15]) {
	                                player.target = 45;
	                            } else if (player.itemFlags[16]) {
	                                player.target = 46;
	                            } else {
	                                player.target = 40;
	                                player.paused = true;
	                            }
	                        } else if (player.visible) {
	                            if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else {
	                                player.target = defaultPose;
	                                player.paused = true;
	                            }
	                        } else if (player.throwing) {
	                            player.target = 30;
	                        } else if (player.striking) {
	                            player.target = 70;
	                        } else if (player.itemFlags[24]) {
	                            player.target = 34;
	                        } else if (player.itemFlags[22]) {
	                            player.target = 32;
	                        } else if (player.itemFlags[23]) {
	                            if (player.itemFlags[19]) {
	                                player.target = 26;
	                            } else if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else {
	                                player.target = 33;
	                                player.paused = true;
	                            }
	                        } else if (player.itemFlags[17]) {
	                            player.target = 50;
	                        } else if (player.itemFlags[18]) {
	                            player.target = 51;
	                        } else if (player.itemFlags[19]) {
	                            player.target = 26;
	                        } else if (player.itemFlags[21]) {
	                            player.target = 28;
	                        } else {
	                            player.target = 42;
	                            player.paused = true;
	                        }
	                    } else if (player.stageCounters[0] == 1) {
	                        player.target = 35;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 2) {
	                        player.target = 36;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 3) {
	                        player.target = 37;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 4) {
	                        player.target = 38;
	                        player.paused = true;
	                    } else if (player.itemFlags[27]) {
	                        player.target = 64;
	                    } else if (player.itemFlags[28]) {
	                        player.target = 65;
	                    } else if (player.itemFlags[29]) {
	                        player.target = 66;
	                    }
	                } else if (!player.itemFlags[9]) {
	                    if (player.velocityY > 0) {
	                        if (player.visible) {
	                            if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else {
	                                player.target = defaultPose;
	                                player.paused = true;
	                            }
	                        } else if (player.throwing) {
	                            player.target = 30;
	                        } else if (player.striking) {
	                            player.target = 70;
	                        } else if (player.itemFlags[19]) {
	                            player.target = 26;
	                        } else if (player.itemFlags[21]) {
	                            player.target = 28;
	                        } else if (!player.itemFlags[11]) {
	                            player.target = 43;
	                            player.paused = true;
	                        } else {
	                            player.target = 41;
	                            player.paused = true;
	                        }
	                    } else if (player.visible) {
	                        if (player.itemFlags[21]) {
	                            player.target = 28;
	                        } else {
	                            player.target = defaultPose;
	                            player.paused = true;
	                        }
	                    } else if (player.throwing) {
	                        player.target = 30;
	                    } else if (player.striking) {
	                        player.target = 70;
	                    } else if (player.itemFlags[19]) {
	                        player.target = 26;
	                    } else if (player.itemFlags[21]) {
	                        player.target = 28;
	                    } else {
	                        player.target = 44;
	                        player.paused = true;
	                    }
	                } else if (player.stageCounters[1] == 1) {
	                    player.target = 62;
	                    player.paused = true;
	                } else if (player.stageCounters[1] == 2) {
	                    player.target = 63;
	                    player.paused = true;
	                } else if (player.itemFlags[27]) {
	                    player.target = 64;
	                } else if (player.itemFlags[28]) {
	                    player.target = 65;
	                } else if (player.itemFlags[29]) {
	                    player.target = 66;
	                }
	            } else if (player.itemFlags[27]) {
	                player.target = 64;
	            } else if (player.itemFlags[28]) {
	                player.target = 65;
	            }
	        } else if (player.mode == 1) {
	            if (player.memberHp[player.activeMember][0] > 0) {
	                if (player.itemFlags[6]) {
	                    if (player.itemFlags[3]) {
	                        if (player.activeMember == 0) {
	                            player.target = 87;
	                        } else if (player.activeMember == 1) {
	                            player.target = 88;
	                        } else if (player.activeMember == 2) {
	                            player.target = 89;
	                        }
	                    } else if (player.itemFlags[10]) {
	                        if (player.activeMember == 0) {
	                            player.target = 81;
	                        } else if (player.activeMember == 1) {
	                            player.target = 82;
	                        } else if (player.activeMember == 2) {
	                            player.target = 83;
	                        }
	                    } else if (!player.itemFlags[9]) {
	                        if ((player.moveFlags & 0xc) == 0) {
	                            if (player.visible) {
	                                if (player.itemFlags[21]) {
	                                    player.target = 28;
	                                } else {
	                                    player.target = defaultPose;
	                                    player.paused = true;
	                                }
	                            } else if (player.throwing) {
	                                player.target = 30;
	                            } else if (player.striking) {
	                                player.target = 70;
	                            } else if (player.itemFlags[19]) {
	                                player.target = 26;
	                            } else if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else if (player.itemFlags[12]) {
	                                player.target = 54;
	                            } else if (player.itemFlags[15]) {
	                                player.target = 58;
	                            } else if (player.itemFlags[16]) {
	                                player.target = 61;
	                            } else {
	                                player.target = 52;
	                                player.paused = true;
	                            }
	                        } else if (player.visible) {
	                            if (player.itemFlags[21]) {
	                                player.target = 28;
	                            } else {
	                                player.target = defaultPose;
	                                player.paused = true;
	                            }
	                        } else if (player.throwing) {
	                            player.target = 30;
	                        } else if (player.striking) {
	                            player.target = 70;
	                        } else if (player.itemFlags[17]) {
	                            player.target = 59;
	                        } else if (player.itemFlags[18]) {
	                            player.target = 60;
	                        } else if (player.itemFlags[19]) {
	                            player.target = 26;
	                        } else if (player.itemFlags[21]) {
	                            player.target = 28;
	                        } else {
	                            player.target = 53;
	                            player.paused = true;
	                        }
	                    } else if (player.stageCounters[0] == 1) {
	                        player.target = 72;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 2) {
	                        player.target = 73;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 3) {
	                        player.target = 74;
	                        player.paused = true;
	                    } else if (player.stageCounters[0] == 4) {
	                        player.target = 75;
	                        player.paused = true;
	                    } else if (player.itemFlags[27]) {
	                        player.target = 76;
	                    } else if (player.itemFlags[28]) {
	                        player.target = 77;
	                    } else if (player.itemFlags[29]) {
	                        player.target = 78;
	                    }
	                } else if (!player.itemFlags[9]) {
	                    if (player.velocityY > 0) {
	                        if (player.visible) {
	                            // Unlike mode 0, visible here ignores itemFlags[21] and always picks
	                            // defaultPose.
	                            player.target = defaultPose;
	                            player.paused = true;
	                        } else if (player.throwing) {
	                            player.target = 30;
	                        } else if (player.striking) {
	                            player.target = 70;
	                        } else if (player.itemFlags[19]) {
	                            player.target = 26;
	                        } else if (player.itemFlags[21]) {
	                            player.target = 28;
	                        } else if (!player.itemFlags[11]) {
	                            player.target = 55;
	                            player.paused = true;
	                        } else {
	                            player.target = 56;
	                            player.paused = true;
	                        }
	                    } else if (player.visible) {
	                        player.paused = true;
	                        player.target = defaultPose;
	                    } else if (player.throwing) {
	                        player.target = 30;
	                    } else if (player.striking) {
	                        player.target = 70;
	                    } else if (player.itemFlags[19]) {
	                        player.target = 26;
	                    } else if (player.itemFlags[21]) {
	                        player.target = 28;
	                    } else {
	                        player.target = 57;
	                        player.paused = true;
	                    }
	                } else if (player.stageCounters[1] == 1) {
	                    player.target = 79;
	                    player.paused = true;
	                } else if (player.stageCounters[1] == 2) {
	                    player.target = 80;
	                    player.paused = true;
	                } else if (player.itemFlags[27]) {
	                    player.target = 76;
	                } else if (player.itemFlags[28]) {
	                    player.target = 77;
	                } else if (player.itemFlags[29]) {
	                    player.target = 78;
	                }
	            } else if (player.itemFlags[27]) {
	                player.target = 76;
	            } else if (player.itemFlags[28]) {
	                player.target = 77;
	            }
	        }

	       // Every call leaves paused true and score 0 before the script runs, whichever pose was
	       // picked.
	       player.paused = true;
	       player.score = 0;
	       runScript(player, null);
	    }

	public final void handleLuckyDraw()
	{
		if( gameFlags[ 99 ] == 0 ) // Menu
		{
			// Each handled key is cleared so one press acts only once.
			if( keyState( Canvas.KEY_NUM2 ) == 1 || keyState( -1 ) == 1 ) // Up
			{
				setKeyState( Canvas.KEY_NUM2, 0 );
				setKeyState( -1, 0 );
				// Clamps to 0..2 with no wrap-around, matching the three entries per category
				// group below.
				menuPos = --menuPos < 0 ? 0 : menuPos;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
			}
			else if( keyState( Canvas.KEY_NUM8 ) == 1 || keyState( -2 ) == 1 ) // Down
			{
				setKeyState( Canvas.KEY_NUM8, 0 );
				setKeyState( -2, 0 );
				menuPos = ++menuPos > 2 ? 2 : menuPos;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
			}
			else if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );

				// Select Parts Category.
				if( player.activeMember == 0 )
				{
					if( menuPos == 0 )
					{
						gameFlags[ 98 ] = 0;
					}
					else if( menuPos == 1 )
					{
						gameFlags[ 98 ] = 1;
					}
					else if( menuPos == 2 )
					{
						gameFlags[ 98 ] = 5;
					}
				}
				else if( player.activeMember == 1 )
				{
					if( menuPos == 0 )
					{
						gameFlags[ 98 ] = 0;
					}
					else if( menuPos == 1 )
					{
						gameFlags[ 98 ] = 2;
					}
					else if( menuPos == 2 )
					{
						gameFlags[ 98 ] = 3;
					}
				}
				else if( player.activeMember == 2 )
				{
					if( menuPos == 0 )
					{
						gameFlags[ 98 ] = 4;
					}
					else if( menuPos == 1 )
					{
						gameFlags[ 98 ] = 6;
					}
					else if( menuPos == 2 )
					{
						gameFlags[ 98 ] = 7;
					}
				}

				// Checked before selection starts because the later buy steps write storeItems[
				// storeCount ] and then increment it.
				if( storeCount >= storeCapacity )
				{
					// Full Slots.
					gameFlags[ 99 ] = 2;
					sendCommand( 33, -1, -1, -1, -1, -1, -1, gameFlags[ 99 ] );
				}
				else
				{
					// Selection.
					gameFlags[ 99 ] = 3;

					// Reset selections.
					shiftList( pickList, itemTable.length, -1 );

					// Sends the phase value from before it is reset to 1 below.
					sendCommand( 34, gameFlags[ 91 ], -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, gameFlags[ 98 ], -1, -1, -1, -1, -1, -1 );

					gameFlags[ 91 ] = 1;

					// Backup stats before buy.
					for( int i = 0; i < itemTable.length; i++ )
					{
						// rowBackup needs at least itemTable.length entries; it holds column 23 of
						// every row.
						rowBackup[ i ] = itemTable[ i ][ 23 ];
					}

				}

				releaseKeys();
			}
			else if( keyState( -7 ) == 1 )
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 0; // Quick exit.
				setState( sceneState, 24 );
			}
		}
		else if( gameFlags[ 99 ] == 1 ) // Continue QE
		{
			if( keyState( -6 ) == 1 || keyState( -7 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -7, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 0;
			}
		}
		else if( gameFlags[ 99 ] == 2 ) // Continue FS
		{
			if( keyState( -6 ) == 1 || keyState( -7 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -7, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 0;
			}
		}
		else if( gameFlags[ 99 ] == 3 )
		{
			// Confirm is accepted only once advancePhase has held at phase 6, which has no branch
			// there and waits for this key.
			if( gameFlags[ 91 ] == 6 )
			{
				if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
				{
					setKeyState( -6, 0 );
					setKeyState( -5, 0 );
					setKeyState( Canvas.KEY_NUM5, 0 );
					sendCommand( 35, -1, -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, gameFlags[ 98 ], -1, -1, -1, -1, -1, -1 );
					gameFlags[ 91 ] = 7;
					gameFlags[ 94 ] = 10;
					gameFlags[ 99 ] = 4;
				}
			}
			// Runs every frame whether or not a key was pressed, so the transition keeps counting.
			advancePhase();

		}
		else if( gameFlags[ 99 ] == 4 )
		{
			// Phase returns to 0 only after the closing steps 7..12 in advancePhase have finished.
			if( gameFlags[ 91 ] == 0 ) // Limit selections
			{
				// Selected hot index 
				pickList[ 1 ] = ( gameFlags[ 95 ] );
				sendCommand( 36, player.activeMember, activeSlot[ player.activeMember ], -1, -1, -1, -1, -1 );
				sendCommand( 69, player.activeMember, activeSlot[ player.activeMember ], gameFlags[ 98 ], -1, -1, -1, -1 );

				gameFlags[ 99 ] = 5;
			}
			advancePhase();

		}
		else if( gameFlags[ 99 ] == 5 ) // View Item
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 6;

				sendCommand( 37, -1, -1, -1, -1, -1, -1, -1 );
				sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next

			}
			else if( keyState( -7 ) == 1 )
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 12;

				sendCommand( 42, player.activeMember, -1, -1, -1, -1, -1, -1 );
				sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
			}
		}
		else if( gameFlags[ 99 ] == 6 ) // Inspect Item
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );

				// Price is ((col17 * weightTable[col3]) * 15 / 100 * levelScale / 10) * 2,
				// truncating at each division; e.g. 100 * 3 = 300, *15/100 = 45, *10/10 = 45,
				// doubled = 90. It must stay identical to the deduction below. When gameFlags[
				// 50 ] is nonzero the funds check is skipped.
				if( gameFlags[ 50 ] == 0 && gold < ( ( ( itemTable[ pickList[ 1 ] ][ 17 ] * weightTable[ itemTable[ pickList[ 1 ] ][ 3 ] ] ) * 15 / 100 ) * levelScale[ player.kind ] / 10 ) << 1 )
				{
					gameFlags[ 99 ] = 7;

					sendCommand( 38, -1, -1, -1, -1, -1, -1, -1 ); // Require more Gold.
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next

				}
				else
				{
					// Same price expression as the check above; change both together.
					gold -= ( ( ( itemTable[ pickList[ 1 ] ][ 17 ] * weightTable[ itemTable[ pickList[ 1 ] ][ 3 ] ] ) * 15 / 100 ) * levelScale[ player.kind ] / 10 ) << 1;
					gameFlags[ 99 ] = 9;

					sendCommand( 40, -1, -1, -1, -1, -1, -1, -1 );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
			}
			else if( keyState( -7 ) == 1 )
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 5;
			}
		}
		else if( gameFlags[ 99 ] == 7 ) // Info Equip Failed
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				// Close message.
				sceneIndex = 6;
				gameFlags[ 74 ] = 5;

				sendCommand( 74, sceneIndex, -1, -1, -1, -1, -1, -1 );
				setState( sceneState, 4 );
				setState( subState, 27 );
			}
		}
		else if( gameFlags[ 99 ] == 8 )
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 ) // Yes
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );

				// Rollback
				gameFlags[ 99 ] = 0;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup

				setState( sceneState, 24 );
			}
			else if( keyState( -7 ) == 1 ) // No
			{
				// Cancel 
				gameFlags[ 99 ] = 0;
				setKeyState( -7, 0 );
			}
		}
		else if( gameFlags[ 99 ] == 9 ) // Deal
		{

			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );

				// Without enough gold for column 21, the item goes to a free slot unequipped
				// (state 11); funds were already deducted above.
				if( player.memberLevels[ player.activeMember ] >= itemTable[ pickList[ 1 ] ][ 21 ] )
				{
					// Trade.
					if( weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ][ 1 ] != itemTable[ pickList[ 1 ] ][ 1 ] )
					{
						// Reloads only when column 1 changes between the equipped and the bought
						// part.
						loadWeaponImage( itemTable[ pickList[ 1 ] ][ 1 ] );

					}
					// Holds the old equipped row before it is overwritten so it can go to the free
					// slot. Rows of itemTable must be at least as long as the weaponTable row.
					short[] oldRow = new short[ weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ].length ];

					// Swap the equipped part with the bought one; the old part goes to a free slot.
					for( int i = 0; i < weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ].length; i++ )
					{
						oldRow[ i ] = weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ][ i ];

						weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ][ i ] = itemTable[ pickList[ 1 ] ][ i ];

						storeItems[ storeCount ][ i ] = oldRow[ i ];
					}

					// Column 23 of a stored slot mirrors column 1.
					storeItems[ storeCount ][ 23 ] = storeItems[ storeCount ][ 1 ];


					// Column 1 is narrowed to a byte here.
					player.equipType = (byte)weaponTable[ player.activeMember ][ activeSlot[ player.activeMember ] ][ 1 ];
					weaponKind = player.equipType;

					// Increment Slots
					storeCount++;

					gameFlags[ 99 ] = 10;
					// Runs after the swap so stats reflect the new part.
					recalcStats();

					sendCommand( 41, -1, -1, -1, -1, -1, -1, gameFlags[ 99 ] );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
				else
				{
					gameFlags[ 99 ] = 11;
					// Transfer to Free Slot
					for( int i = 0; i < storeItems[ storeCount ].length; i++ )
					{
						storeItems[ storeCount ][ i ] = itemTable[ pickList[ 1 ] ][ i ];
					}

					storeItems[ storeCount ][ 23 ] = storeItems[ storeCount ][ 1 ];

					// Increment Slots
					storeCount++;

					sendCommand( 41, -1, -1, -1, -1, -1, -1, gameFlags[ 99 ] );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
			}
			else if( keyState( -7 ) == 1 )
			{
				// Cancelling still stores the paid-for item in a free slot rather than discarding
				// it.
				setKeyState( -7, 0 );
				// Transfer to Free Slot
				for( int i = 0; i < storeItems[ storeCount ].length; i++ )
				{
					storeItems[ storeCount ][ i ] = itemTable[ pickList[ 1 ] ][ i ];
				}

				storeItems[ storeCount ][ 23 ] = storeItems[ storeCount ][ 1 ];

				// Increment Slots
				storeCount++;

				gameFlags[ 99 ] = 0; // Continue
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
		}
		else if( gameFlags[ 99 ] == 10 ) // Info Equip + next
		{
			if( keyState( -6 ) == 1 || keyState( -7 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -7, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 0;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
		}
		else if( gameFlags[ 99 ] == 11 ) // Info Equip + quit
		{
			if( keyState( -7 ) == 1 )
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 0;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );

				gameFlags[ 99 ] = 0; // Quit
				// Close message.
				sceneIndex = 2;
				gameFlags[ 74 ] = 3;

				sendCommand( 74, sceneIndex, -1, -1, -1, -1, -1, -1 );
				setState( sceneState, 4 );
				setState( subState, 27 );
			}
		}
		else if( gameFlags[ 99 ] == 12 ) // Return
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 0;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( keyState( -7 ) == 1 )
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 5;

			}
		}
		else if( gameFlags[ 99 ] == 13 ) // Info Part QE
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				gameFlags[ 99 ] = 0;
				sendCommand( 31, player.activeMember, menuPos, -1, -1, -1, -1, -1 );
				sendCommand( 66, player.activeMember, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( keyState( -7 ) == 1 ) // No
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 0; // Continue
				setState( sceneState, 24 );
			}
		}
		else if( gameFlags[ 99 ] == 14 ) // Info Part FS
		{
			if( keyState( -6 ) == 1 || keyState( -5 ) == 1 || keyState( Canvas.KEY_NUM5 ) == 1 )
			{
				setKeyState( -6, 0 );
				setKeyState( -5, 0 );
				setKeyState( Canvas.KEY_NUM5, 0 );
				// Full Slots.
				if( storeCount >= storeCapacity )
				{
					// Full Slots.
					gameFlags[ 99 ] = 2;
					sendCommand( 33, -1, -1, -1, -1, -1, -1, gameFlags[ 99 ] );
				}
				else
				{
					// Selection.
					gameFlags[ 99 ] = 3;

					// Reset selections.
					shiftList( pickList, itemTable.length, -1 );

					sendCommand( 34, gameFlags[ 91 ], -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, gameFlags[ 98 ], -1, -1, -1, -1, -1, -1 );

					gameFlags[ 91 ] = 1;

					// Backup stats before buy.
					for( int i = 0; i < itemTable.length; i++ )
					{
						rowBackup[ i ] = itemTable[ i ][ 23 ];
					}

				}
			}
			else if( keyState( -7 ) == 1 ) // Quit
			{
				setKeyState( -7, 0 );
				gameFlags[ 99 ] = 0;
			}
		}
	}

	/**
	 * Advances the shop transition by one frame. gameFlags[ 93 ] counts frames within a phase and
	 * resets on each step. Phase 1 lasts 19 frames because the counter must exceed 18. gameFlags[ 94 ]
	 * rises 1, 3, 5, 7, 10, 15 through phases 1..6, then falls 10, 7, 5, 3, 1, 0 through phases
	 * 7..12. Phases 0 and 6 never change here.
	 */
	private void advancePhase()
	{
		// Transition.
		if( gameFlags[ 91 ] == 1 )
		{
			gameFlags[ 94 ] = 1;
			if( ++gameFlags[ 93 ] > 18 )
			{
				gameFlags[ 91 ] = 2;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 3;
			}
		}
		else if( gameFlags[ 91 ] == 2 )
		{
			if( ++gameFlags[ 93 ] > 10 )
			{
				gameFlags[ 91 ] = 3;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 5;
			}
		}
		else if( gameFlags[ 91 ] == 3 )
		{
			if( ++gameFlags[ 93 ] > 7 )
			{
				gameFlags[ 91 ] = 4;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 7;
			}
		}
		else if( gameFlags[ 91 ] == 4 )
		{
			if( ++gameFlags[ 93 ] > 5 )
			{
				gameFlags[ 91 ] = 5;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 10;
			}
		}
		else if( gameFlags[ 91 ] == 5 )
		{
			if( ++gameFlags[ 93 ] > 3 )
			{
				gameFlags[ 91 ] = 6;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 15;
				// Reports reaching phase 6, where input is awaited.
				sendCommand( 34, gameFlags[ 91 ], -1, -1, -1, -1, -1, -1 );
			}
		}
		else if( gameFlags[ 91 ] == 7 ) // Info
		{
			if( ++gameFlags[ 93 ] > 3 )
			{
				gameFlags[ 91 ] = 8;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 7;
			}
		}
		else if( gameFlags[ 91 ] == 8 )
		{
			if( ++gameFlags[ 93 ] > 5 )
			{
				gameFlags[ 91 ] = 9;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 5;
			}
		}
		else if( gameFlags[ 91 ] == 9 )
		{
			if( ++gameFlags[ 93 ] > 7 )
			{
				gameFlags[ 91 ] = 10;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 3;
			}
		}
		else if( gameFlags[ 91 ] == 10 )
		{
			if( ++gameFlags[ 93 ] > 10 )
			{
				gameFlags[ 91 ] = 11;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 1;
			}
		}
		else if( gameFlags[ 91 ] == 11 )
		{
			if( ++gameFlags[ 93 ] > 33 )
			{
				gameFlags[ 91 ] = 12;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 0;
			}
		}
		else if( gameFlags[ 91 ] == 12 ) // Delay
		{
			// 51 idle frames before returning to phase 0, which releases state 4 of the menu.
			if( ++gameFlags[ 93 ] > 50 )
			{
				gameFlags[ 91 ] = 0;
				gameFlags[ 93 ] = 0;
				gameFlags[ 94 ] = 0;
			}
		}
	}

    /* ============================================================
     * Input handler for the two-page item menu.
     *   keys   --  page id for each menu option (may be null)
     *   input  --  [0] active page, [1] previous page, [2] selected option
     * ============================================================ */
    public final void handleInput(byte[] pages, int[] input)
    {
        // Page switching runs only in sub-state 0, so an open dialog keeps the current page until
        // it is closed. The values of gameFlags[101] mean different things on page 8 and page 9.
        if(this.gameFlags[101]==0)
        {
            if(this.keyState(-7)==1)
            {
                // Clearing a key after handling it makes each press act once, not on every call
                // while the flag stays set.
                this.setKeyState(-7,0);
                this.setState(this.sceneState,24);
            }
            // Keys -3 and KEY_NUM4 step the option backward and wrap from 0 to the last option.
            if(this.keyState(-3)==1||this.keyState(Canvas.KEY_NUM4)==1)
            {
                // previous option
                if(input[2]>0)input[2]--; else input[2]=this.menuOptions.length-1;
                // Entering the party page starts its cursor at row 0 and calls shiftList with its
                // own item count. Both pages share indexList as the display list, so it must be
                // rebuilt on every switch.
                if(input[2]==0)
                {
                    this.shiftList(
                        //displayList
                        this.indexList,
                        //itemCount
                        this.partyCount,
                        //direction
                        -1);
                    this.partyCursor=0;
                    this.sendCommand(21,
                        0,-1,-1,
                        -1,-1,-1,-1);
                    this.sendCommand(58,-1,-1,-1,
                        -1,-1,-1,
                        1);
                    this.sendCommand(78,
                        this.player.upgradeLevel,
                        -1,-1,-1,-1,-1,-1);
                }
                else
                    if(input[2]==1)
                    {
                        // Entering the store page does the same with storeCount, so indexList
                        // then indexes storeItems.
                        this.storeCursor=0;
                        this.shiftList(
                            //displayList
                            this.indexList,
                            //itemCount
                            this.storeCount,
                            //direction
                            -1);
                        this.sendCommand(24,
                            0,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                    }
                this.setKeyState(-3,0);
                this.setKeyState(Canvas.KEY_NUM4,0);
            }
            // Keys -4 and KEY_NUM6 step the option forward and wrap from the last option to 0.
            if(this.keyState(-4)==1||this.keyState(Canvas.KEY_NUM6)==1)
            {
                // next option
                if(input[2]<this.menuOptions.length-1)input[2]++; else input[2]=0;
                if(input[2]==0)
                {
                    this.shiftList(
                        //displayList
                        this.indexList,
                        //itemCount
                        this.partyCount,
                        //direction
                        -1);
                    this.partyCursor=0;
                    this.sendCommand(21,
                        0,-1,-1,
                        -1,-1,-1,-1);
                    this.sendCommand(58,-1,-1,-1,
                        -1,-1,-1,
                        1);
                    this.sendCommand(78,
                        this.player.upgradeLevel,
                        -1,-1,-1,-1,-1,-1);
                }
                else
                    if(input[2]==1)
                    {
                        this.storeCursor=0;
                        this.shiftList(
                            //displayList
                            this.indexList,
                            //itemCount
                            this.storeCount,
                            //direction
                            -1);
                        this.sendCommand(24,
                            0,
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                    }
                this.setKeyState(-4,0);
                this.setKeyState(Canvas.KEY_NUM6,0);
            }
            // input[1] always receives the page from before this call, even when keys is null and
            // input[0] does not change.
            input[1]=input[0];
            if(pages!=null)
                input[0]=pages[input[2]];
        }
        else if(this.gameFlags[101]==9)
        {
            // Closes the party detail view opened by key 0. The store page uses states 3 and 4
            // for its detail views, not 9.
            if(this.keyState(-7)==1||this.keyState(Canvas.KEY_NUM0)==1)
            {
                this.setKeyState(-7,0);
                this.setKeyState(Canvas.KEY_NUM0,0);
                this.gameFlags[101]=0;
            }
        }
        // This runs after the page switch above, so a page chosen in this call already gets its
        // keys handled. A dialog closed at the top in this call is now in state 0 and its keys are
        // read again here.
        switch(input[0])
        {
            case 8:
                if(this.gameFlags[101]==0)
                {
                    // At the top row the cursor stays put and shiftList is called with direction
                    // 0.
                    if(this.keyState(Canvas.KEY_NUM2)==1||this.keyState(-1)==1)
                    {
                        if(this.partyCursor>0)
                            this.partyCursor--;
                        else
                            this.shiftList(
                                //displayList
                                this.indexList,
                                //itemCount
                                this.partyCount,
                                //direction
                                0);
                        this.sendCommand(21,
                            this.partyCursor,-1,-1,
                            -1,-1,-1,-1);
                        this.sendCommand(58,-1,-1,-1,
                            -1,-1,-1,
                            1);
                        this.sendCommand(78,
                            this.player.upgradeLevel,
                            -1,-1,-1,-1,-1,-1);
                        this.setKeyState(Canvas.KEY_NUM2,0);
                        this.setKeyState(-1,0);
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM8)==1||this.keyState(-2)==1)
                    {
                        // When the display list holds no more rows than items, the cursor is
                        // bounded by the list length. Otherwise it is bounded by the item count.
                        // Past either bound, shiftList is called with direction 1.
                        if(this.indexList.length<=this.partyCount&&this.partyCursor<this.indexList.length-1)
                            this.partyCursor++;
                        else
                            if(
                                this.indexList.length>this.partyCount
                                &&this.partyCursor<this.partyCount-1)
                                this.partyCursor++;
                            else
                                this.shiftList(
                                    //displayList
                                    this.indexList,
                                    //itemCount
                                    this.partyCount,
                                    //direction
                                    1);
                        this.sendCommand(21,
                            this.partyCursor,-1,-1,
                            -1,-1,-1,-1);
                        this.sendCommand(58,-1,-1,-1,
                            -1,-1,-1,
                            1);
                        this.sendCommand(78,
                            this.player.upgradeLevel,
                            -1,-1,-1,-1,-1,-1);
                        this.setKeyState(Canvas.KEY_NUM8,0);
                        this.setKeyState(-2,0);
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM0)==1)
                    {
                        this.sendCommand(7,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            1);
                        this.sendCommand(61,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            1);
                        this.gameFlags[101]=9;
                        this.setKeyState(Canvas.KEY_NUM0,0);
                        break;
                    }
                    // Purchase input is ignored while busy is set, or when the party list is
                    // empty.
                    if((this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)&&!this.busy)
                    {
                        if(this.partyCount>0)
                        {
                            // Items with type [10] up to 10 cost [11]. Higher types cost [11]*10,
                            // so a base of 50 costs 500. A nonzero gameFlags[50] skips the check, and
                            // later the charge too.
                            if(
                                (
                                    this.partyItems[this.indexList[this.partyCursor]][10]<=10
                                    &&this.gameFlags[50]==0
                                    &&this.gold<this.partyItems[this.indexList[this.partyCursor]][11])
                                    ||(
                                        this.partyItems[this.indexList[this.partyCursor]][10]>10
                                        &&this.gameFlags[50]==0
                                        &&this.gold<this.partyItems[
                                            this.indexList[
                                                this.partyCursor]][11]*10))
                            {
                                this.gameFlags[101]=6;
                                this.sendCommand(23,
                                    this.partyCursor,-1,-1,-1,-1,-1,
                                    this.gameFlags[101]);
                                this.sendCommand(61,
                                    this.partyCursor,-1,-1,-1,-1,-1,
                                    1);
                            }
                            else
                                if((this.partyItems[
                                    this.indexList[
                                        this.partyCursor]][10]<=10
                                    &&this.storeCount>=this.storeCapacity))
                                {
                                    // State 7 lets the player go on to buy more storage. State 8
                                    // means the limit has already reached the array size.
                                    if(this.storeCapacity<this.storeItems.length)
                                    {
                                        this.gameFlags[101]=7;
                                        this.sendCommand(23,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            this.gameFlags[101]);
                                        this.sendCommand(61,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            1);
                                    }
                                    else
                                    {
                                        this.gameFlags[101]=8;
                                        this.sendCommand(23,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            this.gameFlags[101]);
                                        this.sendCommand(61,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            1);
                                    }
                                }
                                else
                                {
                                    // The item is copied into selected so it survives once its row
                                    // is removed from partyItems.
                                    this.gameFlags[101]=1;
                                    for(int i=0;i<this.selected.length;i++)
                                        this.selected[i]=
                                            this.partyItems[
                                                this.indexList[
                                                    this.partyCursor]][i];
                                    this.sendCommand(22,
                                        this.player.activeMember,-1,-1,-1,
                                        -1,-1,-1);
                                    this.sendCommand(61,-1,-1,-1,-1,-1,-1,
                                        2);
                                }
                        }
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-5,0);
                        break;
                    }
                }
                else if(this.gameFlags[101]==1)
                {
                    if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-5,0);
                        // After a successful purchase, state 2 offers equip or store. Only plain
                        // items reach state 2.
                        if(this.selected[10]<=10)
                        {
                            this.gameFlags[101]=2;
                            if(this.gameFlags[50]==0)
                                this.gold-=this.selected[11];
                            // The bought row is marked empty, then every later row shifts up by
                            // one. The old last row is marked empty and the count drops.
                            this.partyItems[
                                this.indexList[
                                    this.partyCursor]][0]=-1;
                            for(int i=this.indexList[this.partyCursor];i<this.partyCount-1;i++)
                            {
                                for(int j=0;j<this.partyItems[i].length;j++)
                                    this.partyItems[i][j]=this.partyItems[i+1][j];
                            }
                            this.partyItems[this.partyCount-1][0]=-1;
                            this.partyCount--;
                        }
                        else
                        {
                            // Special items go straight to state 5. The cost is ten times the
                            // base, the same rule as the affordability check.
                            if(this.gameFlags[50]==0)
                                this.gold-=this.selected[11]*10;
                            this.gameFlags[101]=5;
                            switch(this.selected[10])
                            {
                                case 18:
                                    // selected keeps the upgradeLevel from before the increment in
                                    // slot 0.
                                    this.selected[0]=(short)this.player.upgradeLevel;
                                    // selected[10] is taken from the party row before that row is
                                    // overwritten by the shift below.
                                    this.selected[10]=
                                        this.partyItems[
                                            this.indexList[
                                                this.partyCursor]][10];
                                    this.player.upgradeLevel++;
                                    this.partyItems[
                                        this.indexList[
                                            this.partyCursor]][0]=-1;
                                    for(int i=this.indexList[this.partyCursor];i<this.partyCount-1;i++)
                                    {
                                        for(int j=0;j<this.partyItems[i].length;j++)
                                            this.partyItems[i][j]=this.partyItems[i+1][j];
                                    }
                                    this.partyCount--;
                                    // This must follow the increment, so the ratio is new level
                                    // over old level. With priceTable entries of 10 then 15, a
                                    // price of 200 becomes 200*15/10 = 300. The product is
                                    // computed in int and then narrowed to short.
                                    for(int i=0;i<this.partyCount;i++)
                                        this.partyItems[i][11]=(short)(
                                            this.partyItems[i][11]*this.priceTable[this.player.upgradeLevel]/this.priceTable[this.player.upgradeLevel-1]);
                                    break;
                                case 16:
                                    // Each expansion adds 5 slots and raises storeLevel, but only while
                                    // storeCapacity is below the storage array length.
                                    if(this.storeCapacity<this.storeItems.length)
                                    {
                                        this.storeCapacity+=5;
                                        this.storeLevel++;
                                    }
                                    // The search runs from the end, and only the first match is
                                    // repriced. The break below stops at it.
                                    for(int i=this.partyCount-1;i>=0;i--)
                                        if(this.partyItems[i][10]==16)
                                        {
                                            // Cubic price growth. At level 2: (1000 + 8*1000) =
                                            // 9000, times the table entry, divided by 10. With an
                                            // entry of 10, the price is 9000.
                                            this.partyItems[i][11]=(short)((1000+this.storeLevel*this.storeLevel*this.storeLevel*1000)*this.priceTable[this.player.upgradeLevel]/10);
                                            // From storeLevel 4 on, the expansion item is removed from
                                            // the party list, so it cannot be bought again.
                                            if(this.storeLevel>=4)
                                            {
                                                this.partyItems[i][0]=-1;
                                                for(int j=i;j<this.partyCount-1;j++)
                                                {
                                                    for(int k=0;k<this.partyItems[j].length;k++)
                                                        this.partyItems[j][k]=this.partyItems[j+1][k];
                                                }
                                                this.partyItems[this.partyCount-1][0]=-1;
                                                this.partyCount--;
                                            }
                                            break;
                                        }
                                    break;
                                case 12:
                                    // Slot 8 becomes a percentage of slot 5. A base of 50 with
                                    // bonuses summing to 20 gives 50*20/100 = 10.
                                    this.equipped[this.player.activeMember][0][8]=(short)(this.equipped[this.player.activeMember][0][5]*(this.baseStats[12]+this.bonusStats[12])/100);
                                    break;
                            }
                        }
                        // Rebuilds the display order after any removal. This runs even when
                        // nothing was removed.
                        this.compactList(
                            //displayList
                            this.indexList,
                            //itemCount
                            this.partyCount);
                        // If the last row was removed, the cursor would point one past the end, so
                        // it steps back.
                        if(this.partyCursor==this.partyCount)
                            this.partyCursor--;
                        this.sendCommand(23,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            this.gameFlags[101]);
                        this.sendCommand(61,-1,-1,-1,-1,-1,-1,
                            4);
                        break;
                    }
                    // Cancel before paying returns to the list and leaves the item in partyItems.
                    if(this.keyState(-7)==1)
                    {
                        this.setKeyState(-7,0);
                        this.gameFlags[101]=0;
                        this.sendCommand(21,
                            this.partyCursor,-1,-1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                            1);
                        this.sendCommand(78,
                            this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                        break;
                    }
                }
                else if(this.gameFlags[101]==2)
                {
                    if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-5,0);
                        if(this.selected[10]<=10)
                        {
                            // Equipping needs memberLevels of the active hero to be at least
                            // selected[2]. Otherwise the item goes to storage (state 4).
                            if(this.player.memberLevels[this.player.activeMember]>=this.selected[2])
                            {
                                this.gameFlags[101]=3;
                                switch(this.selected[10])
                                {
                                    case 9:
                                        // If the slot is empty ([0] == -1), the item is copied in.
                                        // Otherwise it is swapped, and the displaced item goes to
                                        // storage.
                                        if(this.equipped[this.player.activeMember][1][0]==-1)
                                        {
                                            for(int i=0;i<this.equipped[this.player.activeMember][1].length;i++)
                                                this.equipped[this.player.activeMember][1][i]=this.selected[i];
                                        }
                                        else
                                        {
                                            // The old row is copied to a temporary array before it
                                            // is overwritten, so storage gets the previous item
                                            // and not the new one.
                                            short[] oldRow=new short[this.equipped[this.player.activeMember][1].length];
                                            for(int i=0;i<this.equipped[this.player.activeMember][1].length;i++)
                                            {
                                                oldRow[i]=this.equipped[this.player.activeMember][1][i];
                                                this.equipped[this.player.activeMember][1][i]=this.selected[i];
                                                // This writes at storeCount without a bound check.
                                                // The purchase check above ensured storeCount was
                                                // below storeCapacity.
                                                this.storeItems[this.storeCount][i]=oldRow[i];
                                            }
                                            // Slot 23 holds a copy of the item type. The store
                                            // page uses it to pick the detail view and the refund
                                            // column.
                                            this.storeItems[this.storeCount][23]=oldRow[10];
                                            this.storeCount++;
                                        }
                                        break;
                                    case 10:
                                        if(this.equipped[this.player.activeMember][2][0]==-1)
                                        {
                                            for(int i=0;i<this.equipped[this.player.activeMember][2].length;i++)
                                                this.equipped[this.player.activeMember][2][i]=this.selected[i];
                                        }
                                        else
                                        {
                                            short[] oldRow=new short[this.equipped[this.player.activeMember][2].length];
                                            for(int i=0;i<this.equipped[this.player.activeMember][2].length;i++)
                                            {
                                                oldRow[i]=this.equipped[this.player.activeMember][2][i];
                                                this.equipped[this.player.activeMember][2][i]=this.selected[i];
                                                this.storeItems[this.storeCount][i]=oldRow[i];
                                            }
                                            this.storeItems[this.storeCount][23]=oldRow[10];
                                            this.storeCount++;
                                        }
                                        break;
                                    // Slot 0 is always swapped. Whatever it held, empty or not, is
                                    // written to storage.
                                    case 8:
                                        short[] oldRow=new short[this.equipped[this.player.activeMember][0].length];
                                        for(int i=0;i<this.equipped[this.player.activeMember][0].length;i++)
                                        {
                                            oldRow[i]=this.equipped[this.player.activeMember][0][i];
                                            this.equipped[this.player.activeMember][0][i]=this.selected[i];
                                            this.storeItems[this.storeCount][i]=oldRow[i];
                                        }
                                        this.storeItems[this.storeCount][23]=oldRow[10];
                                        this.storeCount++;
                                        break;
                                }
                                // Stats are recomputed only after an equip, not when the item goes
                                // to storage.
                                this.recalcStats();
                            }
                            else
                            {
                                // If the hero does not qualify, the bought item goes to storage
                                // instead, so the purchase is not lost.
                                this.gameFlags[101]=4;
                                for(int i=0;i<this.selected.length;i++)
                                    this.storeItems[this.storeCount][i]=this.selected[i];
                                this.storeItems[this.storeCount][23]=this.selected[10];
                                this.storeCount++;
                            }
                        }
                        this.sendCommand(23,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            this.gameFlags[101]);
                        this.sendCommand(61,-1,-1,-1,-1,-1,-1,
                            2);
                        break;
                    }
                    // Cancelling the equip prompt still keeps the item, because it has already
                    // been paid for and removed from the party list.
                    if(this.keyState(-7)==1)
                    {
                        this.setKeyState(-7,0);
                        for(int i=0;i<this.selected.length;i++)
                            this.storeItems[this.storeCount][i]=this.selected[i];
                        this.storeItems[this.storeCount][23]=this.selected[10];
                        this.storeCount++;
                        this.gameFlags[101]=0;
                        this.sendCommand(21,
                            this.partyCursor,-1,-1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                            1);
                        this.sendCommand(78,
                            this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                        break;
                    }
                }
                else if(!(this.gameFlags[101]==3||this.gameFlags[101]==5||this.gameFlags[101]==8))
                {
                    if(this.gameFlags[101]==6)
                    {
                        if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                        {
                            this.setKeyState(Canvas.KEY_NUM5,0);
                            this.setKeyState(-6,0);
                            this.setKeyState(-5,0);
                            // From insufficient gold, confirm hands off through sceneIndex 6 and
                            // gameFlags[74] = 7 instead of returning to the list.
                            this.sceneIndex=6;
                            this.gameFlags[74]=7;
                            this.sendCommand(74,
                                this.sceneIndex,-1,-1,-1,-1,-1,-1);
                            this.setState(this.sceneState,4);
                            this.setState(this.subState,27);
                            break;
                        }
                        if(this.keyState(-7)==1)
                        {
                            this.setKeyState(-7,0);
                            this.gameFlags[101]=0;
                            this.sendCommand(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.sendCommand(78,
                                this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                    }
                    else if(this.gameFlags[101]==4)
                    {
                        if(this.keyState(-7)==1)
                        {
                            this.setKeyState(Canvas.KEY_NUM5,0);
                            this.setKeyState(-6,0);
                            this.setKeyState(-5,0);
                            this.setKeyState(-7,0);
                            this.gameFlags[101]=0;
                            this.sendCommand(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.sendCommand(78,
                                this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                        if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                        {
                            this.setKeyState(Canvas.KEY_NUM5,0);
                            this.setKeyState(-6,0);
                            this.setKeyState(-5,0);
                            this.setKeyState(-7,0);
                            this.gameFlags[101]=0;
                            // From state 4, confirm hands off through sceneIndex 2 and gameFlags[74] =
                            // 4, and the menu resets to state 0 first.
                            this.sceneIndex=2;
                            this.gameFlags[74]=4;
                            this.sendCommand(74,
                                this.sceneIndex,-1,-1,-1,-1,-1,-1);
                            this.setState(this.sceneState,4);
                            this.setState(this.subState,27);
                            break;
                        }
                    }
                    else if(this.gameFlags[101]==7)
                    {
                        if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                        {
                            this.setKeyState(Canvas.KEY_NUM5,0);
                            this.setKeyState(-6,0);
                            this.setKeyState(-5,0);
                            // Moves to the purchase confirm for a storage expansion. The first row
                            // of type 16 is loaded into selected. The search covers the whole
                            // array, not just partyCount rows. If none is found, selected keeps
                            // its previous contents.
                            this.gameFlags[101]=1;
                            for(int i=0;i<this.partyItems.length;i++)
                            {
                                if(this.partyItems[i][10]==16)
                                {
                                    for(int j=0;j<this.selected.length;j++)
                                        this.selected[j]=this.partyItems[i][j];
                                    break;
                                }
                            }
                            this.sendCommand(22,
                                this.player.activeMember,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(61,-1,-1,-1,-1,-1,-1,
                                2);
                            break;
                        }
                        if(this.keyState(-7)==1)
                        {
                            this.setKeyState(-7,0);
                            this.gameFlags[101]=0;
                            this.sendCommand(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.sendCommand(78,
                                this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                    }
                }
                else if(
                    this.keyState(Canvas.KEY_NUM5)==1||
                    this.keyState(-6)==1||
                    this.keyState(-5)==1||this.keyState(-7)==1)
                {
                    this.setKeyState(Canvas.KEY_NUM5,0);
                    this.setKeyState(-6,0);
                    this.setKeyState(-5,0);
                    this.setKeyState(-7,0);
                    this.gameFlags[101]=0;
                    this.sendCommand(21,
                        this.partyCursor,-1,-1,-1,-1,-1,-1);
                    this.sendCommand(58,-1,-1,-1,-1,-1,-1,
                        1);
                    this.sendCommand(78,
                        this.player.upgradeLevel,-1,-1,-1,-1,-1,-1);
                    break;
                }
                break;
            case 9:
                // The store page uses the same cursor and scroll rules as the party page, with
                // storeCount and storeCursor.
                if(this.gameFlags[101]==0)
                {
                    if(this.keyState(Canvas.KEY_NUM2)==1||this.keyState(-1)==1)
                    {
                        if(this.storeCursor>0)
                            this.storeCursor--;
                        else
                            this.shiftList(
                                //displayList
                                this.indexList,
                                //itemCount
                                this.storeCount,
                                //direction
                                0);
                        this.sendCommand(24,
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        this.setKeyState(Canvas.KEY_NUM2,0);
                        this.setKeyState(-1,0);
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM8)==1||this.keyState(-2)==1)
                    {
                        if(this.indexList.length<=this.storeCount&&this.storeCursor<this.indexList.length-1)
                            this.storeCursor++;
                        else
                            if(this.indexList.length>this.storeCount&&this.storeCursor<this.storeCount-1)
                                this.storeCursor++;
                            else
                                this.shiftList(
                                    //displayList
                                    this.indexList,
                                    //itemCount
                                    this.storeCount,
                                    //direction
                                    1);
                        this.sendCommand(24,
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        this.setKeyState(Canvas.KEY_NUM8,0);
                        this.setKeyState(-2,0);
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM0)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM0,0);
                        // The detail view depends on the stored type copy: below 8 opens one view,
                        // 8 to 10 another. Types 11 and up open nothing, and the state stays 0.
                        if(this.storeItems[this.indexList[this.storeCursor]][23]<8)
                        {
                            this.sendCommand(3,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                1);
                            this.sendCommand(59,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                1);
                            this.gameFlags[101]=3;
                        }
                        else
                            if(this.storeItems[this.indexList[this.storeCursor]][23]<11)
                            {
                                this.sendCommand(7,
                                    //storeCursor
                                    this.storeCursor,-1,-1,-1,-1,-1,
                                    2);
                                this.sendCommand(61,
                                    //storeCursor
                                    this.storeCursor,-1,-1,-1,-1,-1,
                                    3);
                                this.gameFlags[101]=4;
                            }
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-5,0);
                        // The sell confirm opens only when storage has items.
                        if(this.storeCount>0)
                        {
                            this.sendCommand(25,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(61,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                3);
                            this.gameFlags[101]=1;
                            break;
                        }
                    }
                }
                else if(this.gameFlags[101]==1)
                {
                    if(this.keyState(-7)==1)
                    {
                        this.setKeyState(-7,0);
                        this.gameFlags[101]=0;
                        this.sendCommand(24,
                            //storeCursor
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        break;
                    }
                    if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-5,0);
                        this.gameFlags[101]=2;
                        // The refund column depends on the type. Types 8, 9 and 10 use slots 7, 4
                        // and 5, and types 0 to 7 use slot 17. Any other type refunds nothing but
                        // is still removed.
                        if(this.storeCount>0)
                        {
                            switch(this.storeItems[this.indexList[this.storeCursor]][23])
                            {
                                case 8:
                                    if(this.gameFlags[50]==0)
                                        this.gold+=this.storeItems[this.indexList[this.storeCursor]][7];
                                    break;
                                case 9:
                                    if(this.gameFlags[50]==0)
                                        this.gold+=this.storeItems[this.indexList[this.storeCursor]][4];
                                    break;
                                case 10:
                                    if(this.gameFlags[50]==0)
                                        this.gold+=this.storeItems[this.indexList[this.storeCursor]][5];
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    if(this.gameFlags[50]==0)
                                        this.gold+=this.storeItems[this.indexList[this.storeCursor]][17];
                                    break;
                            }
                            this.sendCommand(26,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,-1);
                            this.sendCommand(61,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                3);
                            // Rows after the sold one shift up. The old last row is then marked
                            // empty, and the count drops.
                            if(this.indexList[this.storeCursor]<this.storeCount)
                            {
                                for(int i=this.indexList[this.storeCursor];i<this.storeCount-1;i++)
                                {
                                    for(int j=0;j<this.storeItems[i].length;j++)
                                        this.storeItems[i][j]=this.storeItems[i+1][j];
                                }
                            }
                            this.storeItems[this.storeCount-1][0]=-1;
                            this.storeCount--;
                        }
                        this.compactList(
                            //displayList
                            this.indexList,
                            //itemCount
                            this.storeCount);
                        // If the last row was sold, the cursor steps back. With an empty store it
                        // becomes -1.
                        if(this.storeCursor==this.storeCount)
                            this.storeCursor--;
                        break;
                    }
                }
                else if(this.gameFlags[101]==2)
                {
                    if(this.keyState(Canvas.KEY_NUM5)==1||this.keyState(-6)==1||this.keyState(-5)==1||this.keyState(-7)==1)
                    {
                        this.setKeyState(Canvas.KEY_NUM5,0);
                        this.setKeyState(-6,0);
                        this.setKeyState(-7,0);
                        this.setKeyState(-5,0);
                        this.gameFlags[101]=0;
                        // After the sale message, the list is rebuilt with direction 0 before it
                        // is redrawn.
                        this.shiftList(
                                //displayList
                                this.indexList,
                                //itemCount
                                this.storeCount,
                                //direction
                                0);
                        this.sendCommand(24,
                            //storeCursor
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.sendCommand(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        break;
                    }
                }
                else if((this.gameFlags[101]==3||this.gameFlags[101]==4)&&(this.keyState(-7)==1||this.keyState(Canvas.KEY_NUM0)==1))
                {
                    this.setKeyState(-7,0);
                    this.setKeyState(Canvas.KEY_NUM0,0);
                    this.gameFlags[101]=0;
                    break;
                }
                break;
        }
    }

    public final void handleKeys(byte[] pages, int[] inputState, int key) {
        // Values 0 to 2 are the tabs, and 3 is also accepted here. From 3, left goes to 2 and
        // right wraps to 0.
        if (inputState[2] < 4) {
            // Left / right (or 4 / 6) cycles through the three menu tabs
            if (keyState(-3) == 1 || keyState(Canvas.KEY_NUM4) == 1) {
                // Left steps back, wrapping from 0 to 2.
                if (inputState[2] > 0) {
                    inputState[2]--;
                } else {
                    inputState[2] = 2;
                }
                // Switching tab always resets gameFlags[111] to 0 and gameFlags[112] to 200.
                gameFlags[111] = 0;
                gameFlags[112] = 200;
                if (inputState[2] == 0) {
                    sendCommand(inputState[2], player.activeMember, selectedItem, mapId, itemIds[0], -1, -1, -1);
                } else if (inputState[2] == 1) {
                    gameFlags[107] = 0;
                    sendCommand(inputState[2], player.activeMember, 0, -1, -1, -1, -1, -1);
                } else if (inputState[2] == 2) {
                    cursorIndex = 0;
                    shiftList(menuItems, areaMaps.length - 1, -1);
                    sendCommand(inputState[2], 0, -1, -1, -1, -1, -1, -1);
                }
                // Both codes for the direction are cleared, so one press moves exactly one tab.
                setKeyState(-3, 0);
                setKeyState(Canvas.KEY_NUM4, 0);
            } else if (keyState(-4) == 1 || keyState(Canvas.KEY_NUM6) == 1) {
                // Right steps forward, wrapping from 2 to 0.
                if (inputState[2] < 2) {
                    inputState[2]++;
                } else {
                    inputState[2] = 0;
                }
                gameFlags[111] = 0;
                gameFlags[112] = 200;
                if (inputState[2] == 0) {
                    sendCommand(inputState[2], player.activeMember, selectedItem, mapId, itemIds[0], -1, -1, -1);
                } else if (inputState[2] == 1) {
                    gameFlags[107] = 0;
                    sendCommand(inputState[2], player.activeMember, 0, -1, -1, -1, -1, -1);
                } else if (inputState[2] == 2) {
                    cursorIndex = 0;
                    shiftList(menuItems, areaMaps.length - 1, -1);
                    sendCommand(inputState[2], 0, -1, -1, -1, -1, -1, -1);
                }
                setKeyState(-4, 0);
                setKeyState(Canvas.KEY_NUM6, 0);
            }

            // inputState[1] keeps the previous state before inputState[0] is replaced. If
            // keyStates is null, the state stays as it was.
            inputState[1] = inputState[0];
            if (pages != null) {
                inputState[0] = pages[inputState[2]];
            }
        }
        switch (inputState[0]) {
            case 34:
                if (keyState(-7) == 1) {
                    // Levels above 39 leave through timer 7 and close the menu. Lower levels reset
                    // the scene and use timer 20.
                    if (mapId > 39) {
                        setState(sceneState, 7);
                        inputState[2] = 0;
                        sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        busy = false;
                        recalcStats();
                    } else {
                        releaseKeys();
                        setState(sceneState, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 36:
                if (keyState(-1) == 1 || keyState(Canvas.KEY_NUM2) == 1) {
                    // gameFlags[107] wraps within 0 to gameFlags[108] minus 1. With gameFlags[108] = 5, up from 0
                    // gives 4.
                    gameFlags[107]--;
                    if (gameFlags[107] < 0) {
                        gameFlags[107] = (short) (gameFlags[108] - 1);
                    }
                    sendCommand(1, player.activeMember, gameFlags[107], -1, -1, -1, -1, -1);
                    sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                    setKeyState(key, 0);
                    return;
                } else if (keyState(-2) == 1 || keyState(Canvas.KEY_NUM8) == 1) {
                    gameFlags[107]++;
                    if (gameFlags[107] > gameFlags[108] - 1) {
                        gameFlags[107] = 0;
                    }
                    sendCommand(1, player.activeMember, gameFlags[107], -1, -1, -1, -1, -1);
                    sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                    setKeyState(key, 0);
                    return;
                } else if (keyState(Canvas.KEY_NUM0) == 1) {
                    setKeyState(Canvas.KEY_NUM0, 0);
                    // Entries 0 and 1 are checked in weaponTable. Entries from 2 up are checked in
                    // equipped shifted down by two, so entry 3 reads equipped[activeMember][1].
                    if (gameFlags[107] < 2) {
                        if (weaponTable[player.activeMember][gameFlags[107]][0] == 0) {
                            // Moving to state 3 follows the same previous/current update as a tab
                            // change.
                            inputState[2] = 3;
                            inputState[1] = inputState[0];
                            if (pages != null) {
                                inputState[0] = pages[inputState[2]];
                            }
                            sendCommand(3, player.activeMember, gameFlags[107], -1, -1, -1, -1, 0);
                            sendCommand(59, player.activeMember, gameFlags[107], -1, -1, -1, -1, 0);
                            return;
                        }
                    } else if (gameFlags[107] < gameFlags[108] && equipped[player.activeMember][gameFlags[107] - 2][0] == 0) {
                        inputState[2] = 3;
                        inputState[1] = inputState[0];
                        if (pages != null) {
                            inputState[0] = pages[inputState[2]];
                        }
                        sendCommand(7, player.activeMember, gameFlags[107], -1, -1, -1, -1, 0);
                        sendCommand(61, player.activeMember, gameFlags[107], -1, -1, -1, -1, 0);
                        return;
                    }
                } else if (keyState(-7) == 1) {
                    sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                    if (mapId > 39) {
                        setState(sceneState, 7);
                        inputState[2] = 0;
                        busy = false;
                        recalcStats();
                    } else {
                        releaseKeys();
                        setState(sceneState, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 37:
                if (keyState(-1) == 1 || keyState(Canvas.KEY_NUM2) == 1) {
                    // At the top the cursor stays at 0 and shiftList is told 0. At the bottom it
                    // stays put and shiftList is told 1. Otherwise the cursor only moves inside
                    // menuItems.
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    } else {
                        shiftList(menuItems, areaMaps.length - 1, 0);
                    }
                    sendCommand(2, cursorIndex, -1, -1, -1, -1, -1, -1);
                    setKeyState(-1, 0);
                    setKeyState(Canvas.KEY_NUM2, 0);
                    return;
                } else if (keyState(-2) == 1 || keyState(Canvas.KEY_NUM8) == 1) {
                    if (cursorIndex < menuItems.length - 1) {
                        cursorIndex++;
                    } else {
                        shiftList(menuItems, areaMaps.length - 1, 1);
                    }
                    sendCommand(2, cursorIndex, -1, -1, -1, -1, -1, -1);
                    setKeyState(-2, 0);
                    setKeyState(Canvas.KEY_NUM8, 0);
                    return;
                } else if (keyState(-7) == 1) {
                    recalcStats();
                    inputState[2] = 0;
                    sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                    if (mapId > 39) {
                        setState(sceneState, 7);
                        busy = false;
                    } else {
                        releaseKeys();
                        setState(sceneState, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 39:
                if (keyState(Canvas.KEY_NUM0) == 1 || keyState(-7) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(Canvas.KEY_NUM0, 0);
                    // Both keys set menuCursor[2] to 1 and look up the new current state from
                    // tabPanels, as the tab code does.
                    menuCursor[2] = 1;
                    menuCursor[1] = menuCursor[0];
                    if (tabPanels != null) {
                        menuCursor[0] = tabPanels[menuCursor[2]];
                    }
                }
                break;
        }

    }

    private void loadWeaponImage(short slot) {
        if (slot == 0) {
            // The old reference is dropped before loading, so the previous track can be collected
            // before the new one is read.
            images[36] = null;
            images[36] = loadImage("/data/img/45.mid");
        } else if (slot == 1) {
            images[36] = null;
            images[36] = loadImage("/data/img/46.mid");
        } else if (slot == 2) {
            images[36] = null;
            // Slot 2 maps to 36.mid, outside the run used by the other slots. Slots outside 0 to 7
            // leave images[36] unchanged.
            images[36] = loadImage("/data/img/36.mid");
        } else if (slot == 3) {
            images[36] = null;
            images[36] = loadImage("/data/img/47.mid");
        } else if (slot == 4) {
            images[36] = null;
            images[36] = loadImage("/data/img/48.mid");
        } else if (slot == 5) {
            images[36] = null;
            images[36] = loadImage("/data/img/49.mid");
        } else if (slot == 6) {
            images[36] = null;
            images[36] = loadImage("/data/img/50.mid");
        } else if (slot == 7) {
            images[36] = null;
            images[36] = loadImage("/data/img/51.mid");
        }
    }

    /**
     * Uses the same slot-to-file table as loadWeaponImage, but fills spareWeaponImage. Slots outside 0 to
     * 7 leave it unchanged.
     */
    private void loadSpareWeaponImage(short slot) {
        if (slot == 0) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/45.mid");
        } else if (slot == 1) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/46.mid");
        } else if (slot == 2) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/36.mid");
        } else if (slot == 3) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/47.mid");
        } else if (slot == 4) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/48.mid");
        } else if (slot == 5) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/49.mid");
        } else if (slot == 6) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/50.mid");
        } else if (slot == 7) {
            spareWeaponImage = null;
            spareWeaponImage = loadImage("/data/img/51.mid");
        }
    }

    public final void checkGoalReached() {
        for (int i = 0; i < areaTotals.length; i++) {
            // Every score must reach 20000 times its threshold. A threshold of 3 needs 60000.
            // thresholds must be at least as long as areaTotals. An empty areaTotals array passes at once.
            if (areaTotals[i] < 20000 * thresholds[i]) {
                return;
            }
        }

        gameFlags[50] = 1;
        // Once all goals are met, the limit is pushed high and the level advances.
        timeLimit = 99999999;
        armEndEvent(0);
    }

    public final void triggerEndEvent() {
        // This fires once, when positions[0] comes within 480 of the level's right edge. With
        // levelWidth 2000 that is x ≥ 1520. eventDone stops later calls.
        if (eventEnabled && !eventDone && positions[0] >= levelWidth - 480) {
            stopSound();
            playMusic(GameUtil.randomBelow(2) + 1, -1, 1);
            eventDone = true;
        }
    }

    public final void clearSpriteFlags(Party[] parties) {
        // Only the listed levels are affected, and only actors whose type is from 47 to 56
        // inclusive. Every entry of parties must be non-null.
        if (mapId == 3 || mapId == 7 || mapId == 17 || mapId == 19 || mapId == 21 || mapId == 30) {
            for (int i = 0; i < parties.length; i++) {
                if (parties[i].kind >= 47 && parties[i].kind <= 56) {
                    parties[i].itemFlags[2] = false;
                }
            }
        }
    }

    public final void applyIndexList(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // -1 entries are skipped. Other ids, including duplicates, are passed on once per
            // occurrence.
            if (ids[i] == 999) {
                // 999 stands for every entry of the current level's list
                for (int j = 0; j < mapEnemies[mapId].length; j++) {
                    initEntity(mapEnemies[mapId][j]);
                }
            } else if (ids[i] != -1) {
                initEntity(ids[i]);
            }
        }
    }

    public final void checkTutorialMessages() {
        if (gameFlags[65] == 0 && gameFlags[5] == 0) {
            if (mapId == 0) {
                // Position windows are inclusive on both ends. For example, any x from 1040 to
                // 1060 qualifies, so a hero who jumps past the window skips that message.
                if ((gameFlags[118] & 1) == 0 && player.x >= 1040 && player.x <= 1060) {
                    gameFlags[65] = 8;
                } else if ((gameFlags[118] & 2) == 0 && player.x >= 2420 && player.x <= 2440) {
                    gameFlags[65] = 9;
                }
            } else if (mapId == 1) {
                if ((gameFlags[118] & 4) == 0 && player.x >= 900 && player.x <= 920) {
                    gameFlags[65] = 10;
                }
            } else if (mapId == 2) {
                if ((gameFlags[118] & 8) == 0 && player.x >= 1800 && player.x <= 1820) {
                    gameFlags[65] = 11;
                } else if ((gameFlags[118] & 16) == 0 && player.x >= 3140 && player.x <= 3160) {
                    gameFlags[65] = 12;
                }
            } else if (mapId >= 40 && (gameFlags[68] & 2) == 0 && progress[0][0] == 1 && gameFlags[65] == 0 && gameFlags[17] == 0) {
                gameFlags[65] = 2;
            }
            if ((gameFlags[68] & 1) == 0) {
                if (weaponTable[player.activeMember][1][0] == 0) {
                }
            } else if ((gameFlags[68] & 64) == 0 && equipped[player.activeMember][1][0] == 0) {
                gameFlags[65] = 7;
            }
        }
        // gameFlags[5] latches once a message is chosen, which blocks every check above until
        // closeTutorialMessage clears it. gameFlags[64] is set to gameFlags[65] minus one. For example, value 8
        // gives index 7, and closeTutorialMessage index 7 then sets bit 1 of gameFlags[118], the bit that
        // guards value 8 here.
        if (gameFlags[65] != 0 && gameFlags[5] == 0) {
            gameFlags[5] = 1;
            gameFlags[64] = (short) (gameFlags[65] - 1);
        }
    }

    public final void closeTutorialMessage(int messageIndex) {
        // Keys are ignored for the first 45 calls after gameFlags[119] is cleared. Every dismissal
        // resets it to 0, so the next message waits again.
        if (gameFlags[119] < 45) {
            gameFlags[119]++;
        } else {
            switch (messageIndex) {
                // Index 0 restores gameFlags[64] to 1 on dismissal, while every other index sets it to
                // 0. Indices 0 to 6 set bits 1 to 64 of gameFlags[68]. Indices 7 to 11 set bits 1 to 16
                // of gameFlags[118].
                case 0:
                    // Index 0 listens for key 7, where the other indices listen for 5.
                    if (keyState(Canvas.KEY_NUM7) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM7, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        // Clearing gameFlags[5] and gameFlags[65] lets checkTutorialMessages pick the next message.
                        gameFlags[5] = 0;
                        gameFlags[64] = 1;
                        busy = false;
                        gameFlags[68] |= 1;
                        gameFlags[65] = 0;
                    }
                    return;
                case 1:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[68] |= 2;
                        gameFlags[65] = 0;
                    }
                    return;
                case 2:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[68] |= 4;
                        gameFlags[65] = 0;
                    }
                    return;
                case 3:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[68] |= 8;
                        gameFlags[65] = 0;
                    }
                    return;
                case 4:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[68] |= 16;
                        gameFlags[65] = 0;
                    }
                    return;
                case 5:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[68] |= 32;
                    }
                    return;
                case 6:
                    if (keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(Canvas.KEY_NUM5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[68] |= 64;
                    }
                    return;
                case 7:
                    if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM5, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[118] |= 1;
                    }
                    return;
                case 8:
                    if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM5, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[118] |= 2;
                    }
                    return;
                case 9:
                    if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM5, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[118] |= 4;
                    }
                    return;
                case 10:
                    if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM5, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[118] |= 8;
                    }
                    return;
                case 11:
                    if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-7) == 1 || keyState(-5) == 1) {
                        setKeyState(Canvas.KEY_NUM5, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        gameFlags[119] = 0;
                        gameFlags[5] = 0;
                        gameFlags[64] = 0;
                        busy = false;
                        gameFlags[65] = 0;
                        gameFlags[118] |= 16;
                    }
                    return;
            }
        }
    }

    public final void loadSprites(int group) {
        // Entity is created and registered only once per id. loadEntity and initEntity run on
        // every call.
        if (spriteDefs[setIds[group]] == null) {
            spriteDefs[setIds[group]] = new Entity(setIds[group]);
            markLoaded(loadedSets, setIds[group]);
        }
        loadEntity(setIds[group]);
        initEntity(setIds[group]);
        for (int i = 0; i < groupScreens[group].length; i++) {
            // Frame sets that are already loaded are kept, so reloading a group only fills the
            // gaps.
            if (uiData[groupScreens[group][i]] == null) {
                uiData[groupScreens[group][i]] = new UiData(setIds[group], groupScreens[group][i]);
            }
        }
    }

    public final void unloadSprites(int group) {
        for (int i = 0; i < groupScreens[group].length; i++) {
            if (uiData[groupScreens[group][i]] != null) {
                // Each table entry is cleared before the table, labels and slot are dropped. Null
                // slots are skipped, so unloading twice is harmless.
                for (int j = 0; j < uiData[groupScreens[group][i]].dataTable.length; j++) {
                    uiData[groupScreens[group][i]].dataTable[j] = null;
                }
                uiData[groupScreens[group][i]].dataTable = null;
                uiData[groupScreens[group][i]].labels = null;
                // A frame index listed by another group is released for that group too.
                uiData[groupScreens[group][i]] = null;
            }
        }
        releaseEntity(setIds[group]);
    }

    // Handles key input for the slot menu; gameFlags[100] holds the menu's sub-state.
    public final void processInput() {
        // Sub-states: 0 is slot choice and 1 list browsing. 2 and 3 follow key 0 on a party or
        // bag slot whose first field is 0. 4 is the party option choice, and 5 to 7 are bag
        // options for slots 2 to 4. 8 means no options, 9 level too high, 10 after a change, and
        // 11 and 12 follow key 0 in the list.
        if (gameFlags[100] == 0) {
            if (keyState(Canvas.KEY_NUM2) == 1 || keyState(-1) == 1) {
                // Each handled key is cleared so the same press is not handled again on the next
                // call, possibly in a new sub-state.
                setKeyState(Canvas.KEY_NUM2, 0);
                setKeyState(-1, 0);
                // Clamps rather than wraps. Slots run 0..4: 0 and 1 index weaponTable, 2 to 4 index
                // equipped.
                selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
                sendCommand(11, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
            } else if (keyState(Canvas.KEY_NUM8) == 1 || keyState(-2) == 1) {
                setKeyState(Canvas.KEY_NUM8, 0);
                setKeyState(-2, 0);
                selectedSlot = ++selectedSlot >= 5 ? 4 : selectedSlot;
                sendCommand(11, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
            } else if (keyState(Canvas.KEY_NUM4) == 1 || keyState(-3) == 1 || keyState(Canvas.KEY_NUM6) == 1 || keyState(-4) == 1) {
                setKeyState(Canvas.KEY_NUM4, 0);
                setKeyState(Canvas.KEY_NUM6, 0);
                setKeyState(-3, 0);
                setKeyState(-4, 0);
                // Entering the list calls shiftList with -1 and puts the cursor at the top.
                gameFlags[100] = 1;
                shiftList(indexList, storeCount, -1);
                storeCursor = 0;
                sendCommand(18, 0, storeCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            } else if (keyState(Canvas.KEY_NUM0) == 1) {
                setKeyState(Canvas.KEY_NUM0, 0);
                if (selectedSlot < 2) {
                    if (weaponTable[player.activeMember][selectedSlot][0] == 0) {
                        gameFlags[100] = 2;
                        sendCommand(12, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                        sendCommand(59, player.activeMember, selectedSlot, -1, -1, -1, -1, 0);
                    }
                } else if (selectedSlot < 5) {
                    if (equipped[player.activeMember][selectedSlot - 2][0] == 0) {
                        gameFlags[100] = 3;
                        sendCommand(73, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                        sendCommand(61, player.activeMember, selectedSlot, -1, -1, -1, -1, 0);
                    }
                }
            } else if (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                setKeyState(Canvas.KEY_NUM5, 0);
                countOptions(selectedSlot);
                // With no options the menu goes to sub-state 8 and optionCursor is left unchanged.
                if (optionCount > 0) {
                    if (selectedSlot < 2) {
                        gameFlags[100] = 4;
                        optionCursor = 0;
                        sendCommand(14, player.activeMember, 0, selectedSlot, -1, -1, -1, -1);
                        sendCommand(62, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 2) {
                        gameFlags[100] = 5;
                        optionCursor = 0;
                        sendCommand(16, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 3) {
                        gameFlags[100] = 6;
                        optionCursor = 0;
                        sendCommand(15, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 4) {
                        gameFlags[100] = 7;
                        optionCursor = 0;
                        sendCommand(17, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    }
                } else {
                    gameFlags[100] = 8;
                    sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                }
            } else if (keyState(-7) == 1) {
                // -7 leaves the sub-state as it is. It resets selectedSlot and storeCursor and
                // sends commands 4 and 60 with the member's activeSlot entry.
                setKeyState(-7, 0);
                selectedSlot = 0;
                storeCursor = 0;
                sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                setState(sceneState, 24);
            }
        } else if (gameFlags[100] == 1) {
            if (keyState(Canvas.KEY_NUM2) == 1 || keyState(-1) == 1) {
                setKeyState(Canvas.KEY_NUM2, 0);
                setKeyState(-1, 0);
                // At the top, the list is shifted with 0 instead of moving the cursor.
                if (storeCursor > 0) {
                    storeCursor--;
                } else {
                    shiftList(indexList, storeCount, 0);
                }
                sendCommand(18, storeCursor, storeCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            } else if (keyState(Canvas.KEY_NUM8) == 1 || keyState(-2) == 1) {
                setKeyState(Canvas.KEY_NUM8, 0);
                setKeyState(-2, 0);
                // When indexList.length is at most storeCount, the cursor runs to indexList.length - 1;
                // otherwise it stops at storeCount - 1. Past either limit, shiftList is called with
                // 1 instead. With 6 ids and storeCount 10, the cursor moves 0..5 and further
                // presses shift.
                if (indexList.length <= storeCount &&
                        storeCursor < indexList.length - 1) {
                    storeCursor++;
                } else if (indexList.length > storeCount &&
                        storeCursor < storeCount - 1) {
                    storeCursor++;
                } else {
                    shiftList(indexList, storeCount, 1);
                }
                sendCommand(18, storeCursor, storeCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            }
            // This chain is separate from the up/down chain above, so one call can apply a
            // vertical move and also a left/right, KEY_NUM0 or -7 press.
            if (keyState(Canvas.KEY_NUM4) == 1 || keyState(-3) == 1 || keyState(Canvas.KEY_NUM6) == 1 || keyState(-4) == 1) {
                setKeyState(Canvas.KEY_NUM4, 0);
                setKeyState(Canvas.KEY_NUM6, 0);
                setKeyState(-3, 0);
                setKeyState(-4, 0);
                // Leaving the list always puts the slot cursor back on slot 0.
                gameFlags[100] = 0;
                selectedSlot = 0;
                sendCommand(11, player.activeMember, 0, -1, -1, -1, -1, -1);
                sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
            } else if (keyState(Canvas.KEY_NUM0) == 1) {
                setKeyState(Canvas.KEY_NUM0, 0);
                // Field 23 of the highlighted entry picks the follow-up state: below 8 gives 11,
                // otherwise 12.
                if (storeItems[indexList[storeCursor]][23] < 8) {
                    gameFlags[100] = 11;
                    sendCommand(3, storeCursor, -1, -1, -1, -1, -1, 1);
                    sendCommand(59, storeCursor, -1, -1, -1, -1, -1, 1);
                } else {
                    gameFlags[100] = 12;
                    sendCommand(7, storeCursor, -1, -1, -1, -1, -1, 2);
                    sendCommand(61, storeCursor, -1, -1, -1, -1, -1, 3);
                }
            } else if (keyState(-7) == 1) {
                setKeyState(-7, 0);
                selectedSlot = 0;
                storeCursor = 0;
                sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                setState(sceneState, 24);
            }
        } else {
            if (gameFlags[100] == 2 ||
                    gameFlags[100] == 3) {
                if (keyState(-7) == 1 || keyState(Canvas.KEY_NUM0) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(Canvas.KEY_NUM0, 0);
                    gameFlags[100] = 0;
                } else if (keyState(-6) == 1 ||
                        keyState(-5) == 1 ||
                        keyState(Canvas.KEY_NUM5) == 1) {
                    // Same branching as the select keys in sub-state 0, but here the keys are
                    // cleared after it.
                    countOptions(selectedSlot);
                    if (optionCount > 0) {
                        if (selectedSlot < 2) {
                            gameFlags[100] = 4;
                            optionCursor = 0;
                            sendCommand(14, player.activeMember, 0, selectedSlot, -1, -1, -1, -1);
                            sendCommand(62, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 2) {
                            gameFlags[100] = 5;
                            optionCursor = 0;
                            sendCommand(16, player.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 3) {
                            gameFlags[100] = 6;
                            optionCursor = 0;
                            sendCommand(15, player.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 4) {
                            gameFlags[100] = 7;
                            optionCursor = 0;
                            sendCommand(17, player.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, player.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        }
                    } else {
                        gameFlags[100] = 8;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                    }
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(Canvas.KEY_NUM5, 0);
                }
            } else if (gameFlags[100] == 4) {
                if (keyState(Canvas.KEY_NUM4) == 1 || keyState(-3) == 1) {
                    setKeyState(Canvas.KEY_NUM4, 0);
                    setKeyState(-3, 0);
                    // Wraps around: with optionCount 3, left from 0 gives 2 and right from 2 gives
                    // 0. optionCount is above 0 here, since sub-state 4 is only entered that way.
                    optionCursor = --optionCursor < 0 ? optionCount - 1 : optionCursor;
                    sendCommand(14, player.activeMember, optionCursor, selectedSlot, -1, -1, -1, -1);
                    sendCommand(62, player.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (keyState(Canvas.KEY_NUM6) == 1 || keyState(-4) == 1) {
                    setKeyState(Canvas.KEY_NUM6, 0);
                    setKeyState(-4, 0);
                    optionCursor = ++optionCursor > optionCount - 1 ? 0 : optionCursor;
                    sendCommand(14, player.activeMember, optionCursor, selectedSlot, -1, -1, -1, -1);
                    sendCommand(62, player.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(Canvas.KEY_NUM5, 0);
                    // The entry is found through optionRows[optionCursor], not indexList. If its
                    // field 21 is above the member's level, the menu goes to sub-state 9 and
                    // nothing moves.
                    if (storeItems[optionRows[optionCursor]][21] > player.memberLevels[player.activeMember]) {
                        gameFlags[100] = 9;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                    } else {
                        // If the slot's first field is -1, it takes the unit outright and the unit
                        // leaves the table. If it is 0, the two records are swapped. Any other
                        // value moves nothing but still ends in sub-state 10.
                        if (weaponTable[player.activeMember][selectedSlot][0] == -1) {
                            loadSpareWeaponImage(storeItems[optionRows[optionCursor]][1]);
                            // The copy into the slot has to come before the shift below, because
                            // the shift overwrites this row with the next entry.
                            for (int i = 0; i < weaponTable[player.activeMember][selectedSlot].length; i++) {
                                weaponTable[player.activeMember][selectedSlot][i] = storeItems[optionRows[optionCursor]][i];
                            }
                            storeItems[optionRows[optionCursor]][0] = -1;
                            // Removal closes the gap by copying each later row down one. With
                            // storeCount 5 and chosen row 1, rows 2..4 move to 1..3, row 4 gets
                            // first field -1 and storeCount becomes 4.
                            for (int i = optionRows[optionCursor]; i < storeCount - 1; i++) {
                                for (int j = 0; j < storeItems[i].length; j++) {
                                    storeItems[i][j] = storeItems[i + 1][j];
                                }
                            }
                            storeItems[storeCount - 1][0] = -1;
                            storeCount--;
                        } else if (weaponTable[player.activeMember][selectedSlot][0] == 0) {
                            // The weapon image is reloaded only when field 1 changes. The slot matching
                            // activeSlot uses loadWeaponImage; any other slot uses loadSpareWeaponImage.
                            if (weaponTable[player.activeMember][selectedSlot][1] !=
                                    storeItems[optionRows[optionCursor]][1]) {
                                if (selectedSlot == activeSlot[player.activeMember]) {
                                    loadWeaponImage(storeItems[optionRows[optionCursor]][1]);
                                } else {
                                    loadSpareWeaponImage(storeItems[optionRows[optionCursor]][1]);
                                }
                            }
                            short[] oldRow = new short[weaponTable[player.activeMember][selectedSlot].length];

                            // Three-way swap through oldRow: the old slot record goes back into the
                            // table row the new unit came from, so storeCount stays the same.
                            for (int i = 0; i < weaponTable[player.activeMember][selectedSlot].length; i++) {
                                oldRow[i] = weaponTable[player.activeMember][selectedSlot][i];
                                weaponTable[player.activeMember][selectedSlot][i] = storeItems[optionRows[optionCursor]][i];
                                storeItems[optionRows[optionCursor]][i] = oldRow[i];
                            }
                            // After the swap this row holds the record that left the slot. Field
                            // 23 is set from its field 1, while bag swaps set it from field 10.
                            // The list check on key 0 compares field 23 against 8.
                            storeItems[optionRows[optionCursor]][23] = storeItems[optionRows[optionCursor]][1];
                        }
                        gameFlags[100] = 10;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                    }
                } else if (keyState(-7) == 1) {
                    setKeyState(-7, 0);
                    gameFlags[100] = 0;
                }
            } else if (gameFlags[100] == 5 ||
                    gameFlags[100] == 6 ||
                    gameFlags[100] == 7) {
                if (keyState(Canvas.KEY_NUM4) == 1 || keyState(-3) == 1) {
                    setKeyState(Canvas.KEY_NUM4, 0);
                    setKeyState(-3, 0);
                    // Same wraparound as the party options. Commands 16, 15 or 17 follow
                    // sub-states 5, 6 and 7.
                    optionCursor = --optionCursor < 0 ? optionCount - 1 : optionCursor;
                    if (gameFlags[100] == 5) {
                        sendCommand(16, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (gameFlags[100] == 6) {
                        sendCommand(15, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (gameFlags[100] == 7) {
                        sendCommand(17, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    }
                    sendCommand(63, player.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (keyState(Canvas.KEY_NUM6) == 1 || keyState(-4) == 1) {
                    setKeyState(Canvas.KEY_NUM6, 0);
                    setKeyState(-4, 0);
                    optionCursor = ++optionCursor > optionCount - 1 ? 0 : optionCursor;
                    if (gameFlags[100] == 5) {
                        sendCommand(16, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (gameFlags[100] == 6) {
                        sendCommand(15, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (gameFlags[100] == 7) {
                        sendCommand(17, player.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    }
                    sendCommand(63, player.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(Canvas.KEY_NUM5, 0);
                    // Bag options check field 2 against the member's level instead of field 21.
                    if (storeItems[optionRows[optionCursor]][2] > player.memberLevels[player.activeMember]) {
                        gameFlags[100] = 9;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                    } else {
                        // selectedSlot 2..4 maps to equipped index 0..2.
                        if (equipped[player.activeMember][selectedSlot - 2][0] == -1) {
                            for (int i = 0; i < equipped[player.activeMember][selectedSlot - 2].length; i++) {
                                equipped[player.activeMember][selectedSlot - 2][i] = storeItems[optionRows[optionCursor]][i];
                            }
                            storeItems[optionRows[optionCursor]][0] = -1;
                            for (int i = optionRows[optionCursor]; i < storeCount - 1; i++) {
                                for (int j = 0; j < storeItems[i].length; j++) {
                                    storeItems[i][j] = storeItems[i + 1][j];
                                }
                            }
                            storeItems[storeCount - 1][0] = -1;
                            storeCount--;
                        } else if (equipped[player.activeMember][selectedSlot - 2][0] == 0) {
                            short[] oldRow = new short[equipped[player.activeMember][selectedSlot - 2].length];

                            for (int i = 0; i < equipped[player.activeMember][selectedSlot - 2].length; i++) {
                                oldRow[i] = equipped[player.activeMember][selectedSlot - 2][i];
                                equipped[player.activeMember][selectedSlot - 2][i] = storeItems[optionRows[optionCursor]][i];
                                storeItems[optionRows[optionCursor]][i] = oldRow[i];
                            }
                            // Bag swaps set field 23 from field 10 rather than field 1.
                            storeItems[optionRows[optionCursor]][23] = storeItems[optionRows[optionCursor]][10];
                        }
                        gameFlags[100] = 10;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, gameFlags[100]);
                    }
                } else if (keyState(-7) == 1) {
                    setKeyState(-7, 0);
                    gameFlags[100] = 0;
                }
            } else if (gameFlags[100] == 8 ||
                    gameFlags[100] == 10) {
                // Both 8 and 10 are closed by -7 or a select key. Either returns to slot choice
                // and resends the slot cursor.
                if (keyState(-7) == 1 ||
                        keyState(-6) == 1 ||
                        keyState(-5) == 1 ||
                        keyState(Canvas.KEY_NUM5) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(Canvas.KEY_NUM5, 0);
                    gameFlags[100] = 0;
                    sendCommand(11, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                    sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                }
            } else if (gameFlags[100] == 9) {
                if (keyState(-7) == 1) {
                    setKeyState(-7, 0);
                    gameFlags[100] = 0;
                    sendCommand(11, player.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                    sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                } else if (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(Canvas.KEY_NUM5, 0);
                    gameFlags[100] = 0;
                    sceneIndex = 2;
                    gameFlags[74] = 2;
                    sendCommand(74, sceneIndex, -1, -1, -1, -1, -1, -1);
                    setState(sceneState, 4);
                    setState(subState, 27);
                }
            } else {
                // Only 11 and 12 are handled here. Any other value returns without reading keys.
                if (gameFlags[100] != 11 && gameFlags[100] != 12) return;
                // Both return to list browsing in sub-state 1 and keep storeCursor.
                if (keyState(Canvas.KEY_NUM0) == 1 || keyState(-7) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(Canvas.KEY_NUM0, 0);
                    gameFlags[100] = 1;
                }
            }
        }
    }

	/**
	 * Runs once per frame. The enemy comes back on the call after history[2] reaches spawnDelay,
	 * so one cycle takes spawnDelay + 1 calls.
	 */
	public final void tickRespawn(Party enemy) {
		// itemFlags[0] must be set for the wait to run. history[4] caps the number of returns at
		// spawnCount.
		if (enemy == null || !enemy.itemFlags[0] || enemy.history[4] >= spawnCount) {
			return;
		}
		// wait until the delay is over
		if (enemy.history[2] < spawnDelay) {
			enemy.history[2]++;
			return;
		}
		enemy.history[2] = 0;
		enemy.hp[0] = enemy.hp[1];
		// Clearing itemFlags[0] stops the wait until the flag is set again.
		enemy.itemFlags[0] = false;
		enemy.alive = true;
		enemy.levelCounts[5] = 0;
		enemy.x = enemy.baseX;
		if (enemy.kind == 13 || enemy.kind == 14) {
			// Types 13 and 14 take their Y from the unit table, two rows lower. For example, type
			// 13 reads unitDefs[11][3] * 20.
			enemy.y = enemy.baseY = unitDefs[enemy.kind - 2][3] * 20;
		} else {
			enemy.y = enemy.baseY;
		}
		enemy.hitBox[0] = 3;
		enemy.history[4]++;
		enemy.history[16] = 0;
	}

	public final void handleBattleInput() {
		if (gameFlags[105] == 0) {
			if (keyState(Canvas.KEY_NUM7) == 1) {
				// Swaps images[36] and spareWeaponImage, using swapTemp as the temporary, which ends up
				// equal to the new spareWeaponImage.
				swapTemp = images[36];
				images[36] = spareWeaponImage;
				spareWeaponImage = swapTemp;
				// advance to the next entry, skipping empty ones
				activeSlot[player.activeMember]++;
				if (activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1) {
					activeSlot[player.activeMember] = 0;
				}
				// This loop only ends if the roster for this hero type has at least one entry
				// whose [0] is not -1.
				while (weaponTable[player.activeMember][activeSlot[player.activeMember]][0] == -1) {
					activeSlot[player.activeMember]++;
					if (activeSlot[player.activeMember] > weaponTable[player.activeMember].length - 1) {
						activeSlot[player.activeMember] = 0;
					}
				}
				player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
				weaponKind = player.equipType;
				short[] candidate = weaponTable[player.activeMember][activeSlot[player.activeMember]];
				// Bonus indices are reduced with % 10, so only slots 0 to 9 of the 13 receive
				// bonuses. bonusStats must not be longer than 13.
				short[] bonus = new short[13];
				if (candidate[13] != -1) {
					bonus[candidate[13] % 10] += itemValues[candidate[13]];
				}
				if (candidate[14] != -1) {
					bonus[candidate[14] % 10] += itemValues[candidate[14]];
				}
				if (candidate[15] != -1) {
					bonus[candidate[15] % 10] += itemValues[candidate[15]];
				}
				if (player.activeMember == 0) {
					if (weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 0 && weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 5) {
						bonus[0] += 50;
					}
				} else if (player.activeMember == 1) {
					if (weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 2 && weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 3) {
						bonus[0] += 50;
					}
				} else if (player.activeMember == 2) {
					if (weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 4 && weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 6 && weaponTable[player.activeMember][activeSlot[player.activeMember]][1] != 7) {
						bonus[0] += 50;
					}
				}
				for (int i = 0; i < bonusStats.length; i++) {
					bonusStats[i] = bonus[i];
				}
				// Only applied while [22] still equals [12], so the percentage is added once. For
				// example, 200 with bonusStats[9] = 10 becomes 220.
				if (candidate[22] == candidate[12]) {
					candidate[22] = (short) (candidate[12] + (candidate[12] * bonusStats[9]) / 100);
				}
				sendCommand(27, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
				sendCommand(64, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
				recalcStats();
				setKeyState(Canvas.KEY_NUM7, 0);
			} else {
				if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
					setKeyState(Canvas.KEY_NUM5, 0);
					setKeyState(-6, 0);
					setKeyState(-5, 0);
					// Once level [18] reaches 9, no purchase is made and the screen switches to
					// mode 3.
					if (weaponTable[player.activeMember][activeSlot[player.activeMember]][18] == 9) {
						gameFlags[105] = 3;
						sendCommand(30, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, gameFlags[105]);
						sendCommand(65, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, 0);
					} else if (gameFlags[50] == 0 && gold < (weaponTable[player.activeMember][activeSlot[player.activeMember]][17] * (1 + (weaponTable[player.activeMember][activeSlot[player.activeMember]][18] * weaponTable[player.activeMember][activeSlot[player.activeMember]][18] * weightTable[weaponTable[player.activeMember][activeSlot[player.activeMember]][3]] * weightTable[weaponTable[player.activeMember][activeSlot[player.activeMember]][3]]) / 100)) / 10 * levelScale[player.kind] / 10) {
						// not enough gold for the upgrade
						gameFlags[105] = 2;
						sendCommand(30, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, gameFlags[105]);
						sendCommand(65, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, 0);
					} else {
						gameFlags[105] = 1;
						gameFlags[103] = 1;
						sendCommand(28, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
						sendCommand(65, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, 0);
						// Must match the affordability test exactly. With [17]=200, [18]=2,
						// weightTable=5 and levelScale=10, the cost is 200*(1+100/100)/10*10/10 = 40.
						gold -= (weaponTable[player.activeMember][activeSlot[player.activeMember]][17] * (1 + (weaponTable[player.activeMember][activeSlot[player.activeMember]][18] * weaponTable[player.activeMember][activeSlot[player.activeMember]][18] * weightTable[weaponTable[player.activeMember][activeSlot[player.activeMember]][3]] * weightTable[weaponTable[player.activeMember][activeSlot[player.activeMember]][3]]) / 100)) / 10 * levelScale[player.kind] / 10;
						weaponTable[player.activeMember][activeSlot[player.activeMember]][18]++;
						// Grows by 1 up to 20, then by 5% each time: 20 becomes 21, then 22.
						if (weaponTable[player.activeMember][activeSlot[player.activeMember]][19] < 20) {
							weaponTable[player.activeMember][activeSlot[player.activeMember]][19]++;
						} else {
							weaponTable[player.activeMember][activeSlot[player.activeMember]][19] = (short) (weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * 105 / 100);
						}
						// raise the next cost by 5%, rounded down to a multiple of 10
						weaponTable[player.activeMember][activeSlot[player.activeMember]][17] = (short) (weaponTable[player.activeMember][activeSlot[player.activeMember]][17] * 105 / 100);
						// For example, 250 * 105 / 100 = 262, which becomes 260.
						weaponTable[player.activeMember][activeSlot[player.activeMember]][17] = (short) ((weaponTable[player.activeMember][activeSlot[player.activeMember]][17] / 10) * 10);
					}
				} else if (keyState(-7) == 1) {
					setKeyState(-7, 0);
					gameFlags[105] = 0;
					setState(sceneState, 24);
					player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
					weaponKind = player.equipType;
				}
			}
		} else if (gameFlags[105] == 2) {
			if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
				setKeyState(Canvas.KEY_NUM5, 0);
				setKeyState(-6, 0);
				setKeyState(-5, 0);
				sceneIndex = 6;
				gameFlags[74] = 6;
				sendCommand(74, sceneIndex, -1, -1, -1, -1, -1, -1);
				setState(sceneState, 4);
				setState(subState, 27);
			} else if (keyState(-7) == 1) {
				setKeyState(-7, 0);
				gameFlags[105] = 0;
				sendCommand(27, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
				sendCommand(64, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
			}
		} else if (gameFlags[103] == 1) {
			// After a purchase, gameFlags[103] stays 1 and all input here is ignored.
			return;
		} else if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1 || keyState(-7) == 1) {
			setKeyState(Canvas.KEY_NUM5, 0);
			setKeyState(-6, 0);
			setKeyState(-5, 0);
			setKeyState(-7, 0);
			gameFlags[105] = 0;
			sendCommand(27, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
			sendCommand(64, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
		}
	}

    // Key codes from -16 to 63 are kept; index = code + 16.
    public final int keyState(int keyCode) {
        int i = keyCode + 16;
        return i >= 0 && i < keyStates.length ? keyStates[i] : 0;
    }

    public final void setKeyState(int keyCode, int state) {
        int i = keyCode + 16;
        if (i >= 0 && i < keyStates.length) {
            keyStates[i] = state;
        }
    }

    // Moves a {current, previous} pair to a new value.
    public final void setState(byte[] seq, int value) {
        seq[1] = seq[0];
        seq[0] = (byte) value;
    }

    // The last arguments sent to each UI screen, read back when the screen is drawn.
    protected int[][] uiArgs = new int[79][8];

    public final void sendCommand(int screen, int a1, int a2, int a3, int a4, int a5, int a6, int mode) {
        int[] args = uiArgs[screen];
        args[0] = 1;
        args[1] = a1;
        args[2] = a2;
        args[3] = a3;
        args[4] = a4;
        args[5] = a5;
        args[6] = a6;
        args[7] = mode;
    }

    private static Object musicPlayer;
    protected int musicTrack = -1;

    // Plays a track of /data/music; the music volume of SoundPlayer applies.
    public final void playMusic(int track, int loops, int channel) {
        stopSound();
        musicTrack = track;
        musicPlayer = SoundPlayer.createPlayer("/data/music/" + track + ".mid", 1);
        SoundPlayer.startPlayer(musicPlayer, 0, channel, loops);
    }

    public final void stopSound() {
        SoundPlayer.closePlayer(musicPlayer, 1);
        musicPlayer = null;
        musicTrack = -1;
    }

    // x sign of each facing (1 mirrored, 2 unmirrored). Shots and muzzle points subtract
    // speed * dirX[facing], so facing 2 runs toward +x; moveDirection indexes it with a plus.
    public static final int[] dirX = new int[] { 0, 1, -1 };

    // Unit vector of every 15-degree direction, counterclockwise from level-forward, in 16.16
    // fixed point: {forward, up}. Index 6 points straight up, 18 straight down.
    public static final int[][] unitVectors = new int[][] {
        { 65536, 0 }, { 63303, 16962 }, { 56756, 32768 }, { 46341, 46341 }, { 32768, 56756 }, { 16962, 63303 },
        { 0, 65536 }, { -16962, 63303 }, { -32768, 56756 }, { -46341, 46341 }, { -56756, 32768 }, { -63303, 16962 },
        { -65536, 0 }, { -63303, -16962 }, { -56756, -32768 }, { -46341, -46341 }, { -32768, -56756 }, { -16962, -63303 },
        { 0, -65536 }, { 16962, -63303 }, { 32768, -56756 }, { 46341, -46341 }, { 56756, -32768 }, { 63303, -16962 } };

    // Barrel reach and chamber reach of each weapon kind (player.equipType 0..7), in px from the
    // shoulder, which sits 26 px above the feet.
    private static final int[] BARREL_REACH = new int[] { 14, 18, 16, 16, 18, 18, 22, 22 };
    private static final int[] CHAMBER_REACH = new int[] { 4, 6, 6, 6, 6, 6, 8, 8 };
    private static final int SHOULDER = 26;

    // Shot speed of each weapon kind along the aim, px per tick. aimPlayerShot reads column 2;
    // columns 0 and 1 are its {forward, up} components for the level aim.
    public int[][] speedTable = new int[][] {
        { 16, 0, 16 }, { 18, 0, 18 }, { 16, 0, 16 }, { 16, 0, 16 },
        { 14, 0, 14 }, { 14, 0, 14 }, { 10, 0, 10 }, { 10, 0, 10 } };

    // Muzzle point of each weapon kind and aim slot, {forward, down} from the feet: the shot and
    // its flash start at x - [0] * dirX[facing], y - [1].
    public int[][][] offsetTable = aimPoints(BARREL_REACH);
    // Point the spent case leaves from, per weapon kind and aim slot (same layout).
    public int[][][] anchorTable = aimPoints(CHAMBER_REACH);

    // Effect sprite set of each weapon kind: muzzle flash anims 0..12 (one per aim slot), shot
    // frames from 13 on, the case anim 78.
    public int[] spriteIds = new int[] { 90, 90, 91, 91, 92, 92, 93, 93 };
    // Smoke anim of each weapon kind in its spriteIds set; the two kinds sharing a set use 79
    // and 80.
    public int[] smokeAnims = new int[] { 79, 80, 79, 80, 79, 80, 79, 80 };

    // Aim angle of each of the 13 aim slots, in degrees from straight up: slot 6 is level, slot
    // 12 straight down. chooseDirection turns aimAngleTo's angle back into its slot.
    public int[] slotAngles = new int[] { 0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180 };

    // Targets the auto-aim may pick this tick, {class (0 boss, 1 enemy, 2 turret), squared
    // distance, aim angle}; pendingPick is the last filled row, -1 none.
    public int[][] pickCandidates = new int[64][3];
    public int pendingPick = -1;
    // Aim slot of the volley in progress and the one picked for the next (0 up, 6 level, 12
    // down).
    public int currentSlot = 6;
    public int nextSlot = 6;
    // Set when chooseDirection has picked an aim; the player's volley fires once per pick.
    public boolean selectionChanged;

    // Auto-fire burst of the player's weapon: a charge runs weaponTable[..][8] ticks, and a
    // pause of [9] ticks follows once [7] charges are done (advanceAnimation).
    public boolean chargeActive;
    public boolean pauseActive;
    // Freezes every animation; set once the player has died (tickDeathPrompt).
    public boolean animationPaused;
    // Column 1 is the reload pose's tick window: weaponTable[..][6] percent of it ends the
    // reload early.
    public int[] rangeLow = new int[] { 0, 0 };
    public int[] rangeHigh = new int[] { 0, 40 };

    // Enemy script choice: [0] {range in px, script run within range, range test (1 x, 2 y,
    // 3 distance)}, [1][0] the script after a respawn, [2] the death scripts. Out of range an
    // enemy takes script 0, the no-op that never ends, so the range spans the whole view (an
    // enemy acts within 32 px of the screen, at most 272 px from the player).
    public int[][] scriptIds = new int[][] { { 300, 1, 1 }, { 3 }, { 2 } };

    // Aim index (0 up, 3 level, 6 down) for each 15-degree sector of the angle to the player,
    // one table per aim command of the scripts: -22 all seven aims, -31 level and below, -33
    // level and above, -32 the three main aims.
    public int[] aimsAll = new int[] { 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6 };
    public int[] aimsLower = new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 5, 5, 6 };
    public int[] aimsUpper = new int[] { 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3 };
    public int[] aimsMain = new int[] { 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 5, 5, 5 };

    // Boss sweeps: rows of aim indexes (0 up, 3 level, 6 down) walked one per shot by
    // cycleIndex(row). All rows are one length, since gameFlags[88] is shared between them.
    public int[][] attackIds = new int[][] {
        { 2, 3, 4, 5, 4, 3, 2 },
        { 4, 3, 2, 1, 2, 3, 4 },
        { 3, 4, 5, 6, 5, 4, 3 },
        { 3, 2, 1, 0, 1, 2, 3 },
        { 0, 1, 2, 3, 4, 5, 6 } };

    // Player anims whose end clears a status flag, {anim, itemFlags index}: hard and soft
    // landing (15, 16), the level-up pose (10) and the stage-end pose (3), on foot and in mode 1.
    public int[][] eventTable = new int[][] {
        { 24, 15 }, { 54, 15 }, { 26, 16 }, { 56, 16 },
        { 86, 10 }, { 87, 10 }, { 88, 3 }, { 89, 3 } };
    // Raised when the stage-end pose has played out.
    public boolean resetFlag;
    // Player script of the plain fire pose.
    public int defaultPose = 29;
    // Width of the view; the player is held inside it while lockCount is set.
    public final int screenWidth = 240;

    // Invulnerability after a hit: runs gameFlags[49] up to gameFlags[83] (updateInvulnerability).
    public boolean invulnerable;
    // Holds of the player's shot and of a chained burst; both end with the weapon's charge or
    // with the fire pose.
    public boolean shotFired;
    public boolean chainFired;
    // Outcome markers of the last hit on the player; onPlayerHit clears both.
    public boolean hitPending;
    public boolean missPending;
    // Ticks counted by advanceFrame.
    public int frameCounter;
    // Enemy respawns: how many times each may come back and the ticks it waits first; set from
    // the map difficulty at load, raised by every kill.
    public int spawnCount;
    public int spawnDelay;
    // Tile style of the map in play: tile sheet 74 + spriteBase, sky renderer.colors[spriteBase].
    public int spriteBase;
    // Screen shake of a blast: shaking starts it, shakeTick counts its ticks, shakeOffset is the
    // offset it puts on the view (gameFlags[113]); GameScreen.updateShake runs it.
    public int shakeTick;
    public int shakeOffset;
    // The placement row of each enemy kind (index kind - 2), {kind, type, tileX, tileY}; kinds
    // 13 and 14 come back at their tile row (tickRespawn).
    public short[][] unitDefs = new short[77][4];

    // Ground of the map in play in 20-px tiles, [row][column], row 0 at the bottom (y 0..19):
    // 0 air, 1 solid, 2 platform (holds only from above). Null leaves just the floor at y 0.
    public short[][] groundTable;

    // Scratch boxes {left, right, top, foot} (world y grows upward, so top > foot).
    private final int[] boxA = new int[4];
    private final int[] boxB = new int[4];

    private static int[][][] aimPoints(int[] reach) {
        int[][][] table = new int[reach.length][13][2];
        for (int kind = 0; kind < reach.length; kind++) {
            for (int slot = 0; slot < 13; slot++) {
                // slot 0 points straight up (vector 6), slot 12 straight down (vector 18)
                int[] v = unitVectors[(30 - slot) % 24];
                table[kind][slot][0] = reach[kind] * v[0] >> 16;
                table[kind][slot][1] = -(SHOULDER + (reach[kind] * v[1] >> 16));
            }
        }
        return table;
    }

    // Starts a sequence in row `slot` of the entity's frameData (the int[16] row that
    // drawEntityPart plays); the rows grow when slot lies past their end.
    public final void startAnimation(Entity e, int slot, int anim, int x, int y, int facing, int spriteSet, int row, int active, int next, int mode, int physics, int vx, int vy, int gravity) {
        if (e.frameData == null || slot >= e.frameData.length) {
            int kept = e.frameData == null ? 0 : e.frameData.length;
            int[][] rows = new int[slot + 1][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i < kept ? e.frameData[i] : new int[16];
            }
            e.frameData = rows;
        }
        if (e.frameData[slot] == null) {
            e.frameData[slot] = new int[16];
        }
        startSequence(e.frameData[slot], anim, x, y, facing, spriteSet, row, active, next, mode, physics, vx, vy, gravity);
    }

    // Fills one sequence row: [0] sprite set, [1] anim, [2] frame row, [3] tick, [4] loops done,
    // [5]/[6] position, [7] mirror (1), [8] active, [9] 0 (drawn), [10] follow-up anim (-1
    // none), [11] 0 relative to the host or 1 absolute, [12] physics on, [13]/[14] speed,
    // [15] gravity taken from [14] each tick.
    public final void startSequence(int[] seq, int anim, int x, int y, int facing, int spriteSet, int row, int active, int next, int mode, int physics, int vx, int vy, int gravity) {
        seq[0] = spriteSet;
        seq[1] = anim;
        seq[2] = row;
        // A start row on or past the loop-count row starts at the first frame instead.
        Entity def = spriteDefs[spriteSet];
        if (row < 0 || def != null && def.frameTable != null && anim < def.frameTable.length && row > def.frameTable[anim].length - 2) {
            seq[2] = 0;
        }
        seq[3] = 0;
        seq[4] = 0;
        seq[5] = x;
        seq[6] = y;
        seq[7] = facing;
        seq[8] = active;
        seq[9] = 0;
        seq[10] = next;
        seq[11] = mode;
        seq[12] = physics;
        seq[13] = vx;
        seq[14] = vy;
        seq[15] = gravity;
    }

    // Box test of two boxes {x, top, w, h} (world y up: a box runs from top down by h). Both
    // are stored into a and b. Mode 1 compares the x spans only, mode 2 the y spans only, any
    // other mode both. Returns 1000 on overlap, 3000 otherwise.
    public final int checkCollision(int[] a, int x, int y, int w, int h, int[] b, int x2, int y2, int w2, int h2, int mode) {
        if (a != null) {
            Entity.fill4(a, x, y, w, h);
        }
        if (b != null) {
            Entity.fill4(b, x2, y2, w2, h2);
        }
        boolean acrossX = x < x2 + w2 && x2 < x + w;
        boolean acrossY = y - h < y2 && y2 - h2 < y;
        if (mode == 1) {
            return acrossX ? 1000 : 3000;
        }
        if (mode == 2) {
            return acrossY ? 1000 : 3000;
        }
        return acrossX && acrossY ? 1000 : 3000;
    }

    // Body box of the entity's current frame, mirrored by facing, into out {left, right, top,
    // foot}; a point at x, y when the definition is not loaded.
    private void boxOf(Entity e, Entity[] defs, boolean mirror, int[] out) {
        Entity def = defs[e.kind];
        if (def == null || def.frameBounds == null || e.frameId < 0 || e.frameId >= def.frameBounds.length) {
            out[0] = out[1] = e.x;
            out[2] = out[3] = e.y;
            return;
        }
        short[] fb = def.frameBounds[e.frameId];
        if (mirror && e.facing == 1) {
            out[0] = e.x - fb[2];
            out[1] = e.x - fb[0];
        } else {
            out[0] = e.x + fb[0];
            out[1] = e.x + fb[2];
        }
        out[2] = e.y - fb[1];
        out[3] = e.y - fb[3];
    }

    // x offset from the entity's anchor to the centre of its body box.
    public final int offsetX(Entity e) {
        boxOf(e, spriteDefs, true, boxB);
        return (boxB[0] + boxB[1]) / 2 - e.x;
    }

    // y offset from the entity's anchor to the centre of its body box.
    public final int offsetY(Entity e) {
        boxOf(e, spriteDefs, true, boxB);
        return (boxB[2] + boxB[3]) / 2 - e.y;
    }

    // Angle of the direction dx, dy in degrees from straight up (0) to straight down (180), to
    // the nearest 15 degrees, whichever side it points to.
    private static int aimAngle(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dx == 0 && dy == 0) {
            return 90;
        }
        int best = 6;
        long bestDot = Long.MIN_VALUE;
        for (int slot = 0; slot <= 12; slot++) {
            int[] v = unitVectors[(30 - slot) % 24];
            long dot = (long) dx * v[0] + (long) dy * v[1];
            if (dot > bestDot) {
                bestDot = dot;
                best = slot;
            }
        }
        return best * 15;
    }

    // Aim angle (degrees from straight up) from the party's centre to the player's.
    public final int aimAngleToPlayer(Entity from, JumpController target) {
        return aimAngle(target.x + offsetX(target) - from.x - offsetX(from), target.y + offsetY(target) - from.y - offsetY(from));
    }

    // The aim index an aim table gives for an angle from aimAngleToPlayer.
    public final int aimIndexFor(int angle, int[] aims) {
        return aims[angle / 15];
    }

    // Aim angle (degrees from straight up, a value of slotAngles) from the shooter's centre to the
    // target's.
    public final int aimAngleTo(Entity from, Entity target) {
        return aimAngle(target.x + offsetX(target) - from.x - offsetX(from), target.y + offsetY(target) - from.y - offsetY(from));
    }

    // Ground at a point: 1 solid, 2 platform, 0 air. Everything below y 0 is floor.
    private int groundAt(int x, int y) {
        if (y < 0) {
            return 1;
        }
        if (groundTable == null || x < 0) {
            return 0;
        }
        int row = y / 20;
        int col = x / 20;
        if (row >= groundTable.length || groundTable[row] == null || col >= groundTable[row].length) {
            return 0;
        }
        return groundTable[row][col];
    }

    // Top of the tile holding y (0 for the floor).
    private static int surfaceOf(int y) {
        return y < 0 ? 0 : (y / 20 + 1) * 20;
    }

    // Whether solid ground (and platforms, when asked) lies anywhere in the box.
    public final boolean groundInBox(int left, int right, int top, int foot, boolean platforms) {
        for (int y = foot; ; y += 19) {
            if (y > top) {
                y = top;
            }
            for (int x = left; ; x += 19) {
                if (x > right) {
                    x = right;
                }
                int t = groundAt(x, y);
                if (t == 1 || platforms && t == 2) {
                    return true;
                }
                if (x == right) {
                    break;
                }
            }
            if (y == top) {
                return false;
            }
        }
    }

    // Terrain test after a 2-px step (mode 2 down, 1 up) or a 4-px step (4 left, 8 right);
    // with resolve the entity is put back against what it hit. Returns 1000 for ground or a
    // wall, 2000 for a ceiling, 3000 for nothing. Mode 0 only reports solid inside the body.
    public final int checkTerrainCollision(Entity e, int mode, boolean resolve) {
        boxOf(e, spriteDefs, true, boxA);
        int left = boxA[0];
        int right = boxA[1];
        int top = boxA[2];
        int foot = boxA[3];
        // probes stay one px inside the sides, so a wall beside the body is not taken for ground
        int inLeft = right - left > 2 ? left + 1 : left;
        int inRight = right - left > 2 ? right - 1 : right;
        if (mode == 2) {
            for (int x = inLeft; ; x += 19) {
                if (x > inRight) {
                    x = inRight;
                }
                int t = groundAt(x, foot);
                // a platform holds only feet that have just passed its top
                if (t == 1 || t == 2 && foot >= surfaceOf(foot) - 2) {
                    if (resolve) {
                        e.y += surfaceOf(foot) - foot;
                    }
                    return 1000;
                }
                if (x == inRight) {
                    return 3000;
                }
            }
        }
        if (mode == 1) {
            for (int x = inLeft; ; x += 19) {
                if (x > inRight) {
                    x = inRight;
                }
                if (groundAt(x, top) == 1) {
                    if (resolve) {
                        e.y -= top - (top / 20 * 20 - 1);
                    }
                    return 2000;
                }
                if (x == inRight) {
                    return 3000;
                }
            }
        }
        if (mode == 4 || mode == 8) {
            int edge = mode == 8 ? right : left;
            for (int y = foot + 1; top > foot; y += 19) {
                if (y > top - 1) {
                    y = top - 1;
                }
                if (groundAt(edge, y) == 1) {
                    if (resolve) {
                        if (mode == 8) {
                            e.x -= right - (edge / 20 * 20 - 1);
                        } else {
                            e.x += (edge / 20 + 1) * 20 - left;
                        }
                    }
                    return 1000;
                }
                if (y >= top - 1) {
                    break;
                }
            }
            return 3000;
        }
        return groundInBox(inLeft, inRight, top - 1, foot + 1, false) ? 1000 : 3000;
    }

    // The same test against a solid map object (crate, ledge): landing on its top (mode 2) or
    // walking into its side (4, 8). Returns 1000 on contact, 3000 otherwise.
    public final int checkObjectCollision(JumpController actor, Party solid, int mode, boolean resolve) {
        boxOf(actor, spriteDefs, true, boxA);
        boxOf(solid, spriteDefs, true, boxB);
        if (boxA[1] < boxB[0] || boxA[0] > boxB[1]) {
            return 3000;
        }
        if (mode == 2) {
            if (boxA[3] <= boxB[2] && boxA[3] >= boxB[2] - 2) {
                if (resolve) {
                    actor.y += boxB[2] - boxA[3];
                }
                return 1000;
            }
            return 3000;
        }
        if (mode == 4 || mode == 8) {
            // an actor standing on the top is not pushed sideways
            if (boxA[3] >= boxB[2] || boxA[2] <= boxB[3]) {
                return 3000;
            }
            if (resolve) {
                if (mode == 8) {
                    actor.x -= boxA[1] - boxB[0] + 1;
                } else {
                    actor.x += boxB[1] - boxA[0] + 1;
                }
            }
            return 1000;
        }
        return 3000;
    }

    // Sets this tick's move targets before the steps are tested: baseX one speed step
    // (velocity[0]) along moveDirection while a direction bit (4, 8) is held, baseY by the
    // vertical speed, which follows the jump curve player.speedTable (row 1 on the second jump).
    // At rest a fall is started from row 0, index 8, so ground that ends under the feet is found.
    public final void settle(JumpController p) {
        if ((p.moveFlags & 12) != 0) {
            p.baseX = p.x + p.velocity[0] * dirX[p.moveDirection];
        } else {
            p.baseX = p.x;
        }
        if (p.speedTable != null) {
            int[] curve = p.speedTable[p.velocityY != 0 && p.itemFlags[11] ? 1 : 0];
            if (p.velocityY == 0) {
                p.speedIndex = 8;
            }
            if (p.speedIndex >= curve.length) {
                p.speedIndex = curve.length - 1;
            }
            p.velocityY = curve[p.speedIndex];
            if (p.speedIndex < curve.length - 1) {
                p.speedIndex++;
            }
        }
        p.baseY = p.y + p.velocityY;
    }

    // Range test of a drop: the item's box, grown by reachX and reachY px and mirrored only when
    // asked, against the body of who. Returns the x distance of the two centres when they touch,
    // 3000 otherwise.
    public final int pickupDistance(Entity who, Pickup item, int reachX, int reachY, boolean mirrorItem, Entity[] defs) {
        boxOf(who, defs, true, boxA);
        boxOf(item, defs, mirrorItem, boxB);
        if (boxA[0] > boxB[1] + reachX || boxB[0] - reachX > boxA[1] || boxA[3] > boxB[2] + reachY || boxB[3] - reachY > boxA[2]) {
            return 3000;
        }
        int dx = (boxA[0] + boxA[1]) / 2 - (boxB[0] + boxB[1]) / 2;
        return dx < 0 ? -dx : dx;
    }

    // Script command -19: a strike reaching `reach` px in front of the party, as high as the
    // body box of its kind (the party's own). A player inside takes `percent` percent of the
    // party's attack (attack), raised by the level gap as every enemy hit, shield first.
    public final void applyDamage(Party party, short reach, short percent, int kind) {
        if (spriteDefs[kind] == null || player.itemFlags[0] || player.memberHp[player.activeMember][0] <= 0 || invulnerable) {
            return;
        }
        boxOf(party, spriteDefs, true, boxA);
        // the strike starts at the front edge of the body
        int front = party.facing == 2 ? boxA[1] : boxA[0] - reach;
        boxOf(player, spriteDefs, true, boxB);
        if (checkCollision(party.bounds, front, boxA[2], reach, boxA[2] - boxA[3], player.bounds, boxB[0], boxB[2], boxB[1] - boxB[0], boxB[2] - boxB[3], 4) != 1000) {
            return;
        }
        int gap = party.level - player.memberLevels[player.activeMember];
        gap = gap < 0 ? 0 : (gap > 7 ? 7 : gap);
        int damage = party.attack * percent / 100 * (10 + gap) * GameUtil.randomInRange(90, 110) / 1000;
        damage = damage < 1 ? 1 : (damage > 9999 ? 9999 : damage);
        if (progress[0][0] == 0) {
            damage = 1;
        }
        short[] shield = equipped[player.activeMember][1];
        if (shield[0] != -1 && shield[6] - damage > 0) {
            shield[6] = (short) (shield[6] - damage);
        } else {
            if (shield[0] != -1) {
                shield[6] = 0;
            }
            int[] hp = player.memberHp[player.activeMember];
            // the tutorial never lets the player die
            hp[0] = hp[0] - damage > 0 ? hp[0] - damage : (progress[0][0] == 0 ? 1 : 0);
        }
        showFloatingValue(player.x + 10, player.y - spriteDefs[0].frameBounds[player.frameId][1] + 8, player, gameFlags[52], 6, 105, 8, damage);
        gameFlags[52]--;
        if (gameFlags[52] < 5) {
            gameFlags[52] = 9;
        }
        onPlayerHit(-1, damage);
    }

    // Builds the item record of a drop for item category `id` (the drop table's id), scaled by
    // the owner's level: [0..17] the stats the warehouse row takes (laid out per category as
    // collectPickup reads them), [18] icon anim of sprite set 96, [19] category, [20] in range.
    public final void initDrop(Pickup drop, byte id, Party owner) {
        int level = owner.level < 1 ? 1 : owner.level;
        short[] s = drop.stats;
        for (int i = 0; i < s.length; i++) {
            s[i] = 0;
        }
        if (id >= 0 && id <= 7) {
            // a weapon of kind id, in the weaponTable row layout shifted by two columns
            s[1] = (short) (level / 10 > 3 ? 3 : level / 10);
            s[2] = (short) (100 + level / 2);
            s[3] = (short) DROP_ROUNDS[id];
            s[4] = FIRE_CYCLES[id][0];
            s[5] = FIRE_CYCLES[id][1];
            s[6] = FIRE_CYCLES[id][2];
            s[7] = FIRE_CYCLES[id][3];
            s[8] = (short) DROP_VOLLEY[id];
            s[11] = -1;
            s[12] = -1;
            s[13] = -1;
            s[16] = (short) (DROP_POWER[id] + level * 3);
            s[15] = (short) (s[16] * 5);
            s[17] = (short) level;
            s[18] = 1;
        } else if (id == 8) {
            // grenades: type, tier, power and stock
            s[0] = (short) GameUtil.randomBelow(3);
            s[1] = (short) (level / 15 > 3 ? 3 : level / 15);
            s[4] = (short) (20 + level * 2);
            s[5] = 5;
            s[18] = 3;
        } else if (id == 9) {
            // a shield: its points are also its maximum
            s[0] = 1;
            s[3] = (short) (50 + level * 10);
            s[18] = 3;
        } else if (id == 10) {
            // an accessory: a stat slot row, two raises and one cut
            s[2] = (short) GameUtil.randomBelow(3);
            s[4] = (short) (5 + level / 5);
            s[5] = (short) (5 + level / 5);
            s[6] = (short) (2 + level / 10);
            s[18] = 3;
        } else if (id == 11) {
            // gold: the amount before the gold bonus (500 = 100 percent)
            s[0] = (short) ((10 + level * 5) * 5);
            s[18] = 5;
        } else {
            // grenade stock and the two heals need no record
            s[18] = (short) (id - 6);
        }
        s[19] = id;
    }

    // Rounds, shots per volley and base power of a dropped weapon of each kind.
    private static final int[] DROP_ROUNDS = new int[] { 30, 40, 20, 20, 12, 12, 6, 6 };
    private static final int[] DROP_VOLLEY = new int[] { 1, 1, 4, 4, 3, 5, 1, 1 };
    private static final int[] DROP_POWER = new int[] { 10, 12, 8, 8, 9, 9, 25, 25 };

    // Enemy strength of each map (0 to 44); sets the enemy level, the spawn pace and the AI delay.
    public int[] mapDifficulty = new int[] {
        0, 0, 0, 2, 3, 4, 5, 6, 7, 8,
        9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
        19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        0, 0, 0, 0, 0 };
    // Extra difficulty of each campaign tier (cursorState[0]).
    public int[] tierDifficulty = new int[] { 0, 5, 10 };
    // The exit objects of the timed-exit maps (3, 7, 17, 19, 21, 30) have been shown.
    public boolean exitShown;
    // The end-of-level event: it fires once when positions[0] (the view) comes within 480 of
    // levelWidth, while eventEnabled.
    public int levelWidth;
    public int[] positions = new int[2];
    public boolean eventEnabled;
    public boolean eventDone;
    // Frames allowed for the stage; lifted once every area goal is met.
    public int timeLimit;
    // Score goal of each area (areaMaps rows; the last is the base, which has none), in units of
    // 20000 points (checkGoalReached).
    public int[] thresholds = new int[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 0 };

    /**
     * Loads the images of a sprite kind that are not in memory yet. The definition itself is read
     * by loadEntity.
     */
    public final void initEntity(int id) {
        for (int i = 0; i < imageMap[id].length; i++) {
            int img = imageMap[id][i];
            if (images[img] == null) {
                images[img] = loadImage("/data/img/" + img + ".mid");
            }
        }
    }

    // Puts id into the first free (-1) slot of list, unless it is already there.
    public final void markLoaded(int[] list, int id) {
        if (indexOfInt(id, list) != -1) {
            return;
        }
        int free = indexOfInt(-1, list);
        if (free != -1) {
            list[free] = id;
        }
    }

    public final void unmarkLoaded(int[] list, int id) {
        int i = indexOfInt(id, list);
        if (i != -1) {
            list[i] = -1;
        }
    }

    /**
     * Drops the definition of a sprite kind and those of its images that no kept image list and
     * no still-marked kind needs.
     */
    public final void releaseEntity(int id) {
        for (int i = 0; i < imageMap[id].length; i++) {
            int img = imageMap[id][i];
            if (!isKept(img, keptImages) && !isMarked(img, loadedSets)) {
                images[img] = null;
            }
        }
        spriteDefs[id] = null;
    }

    public final boolean isKept(int img, int[] kept) {
        return indexOfInt(img, kept) != -1;
    }

    // Whether a kind marked in list draws from image img; 999 stands for every enemy kind of the map.
    public final boolean isMarked(int img, int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == 999) {
                if (mapEnemies != null && mapId < mapEnemies.length && mapEnemies[mapId] != null) {
                    for (int j = 0; j < mapEnemies[mapId].length; j++) {
                        if (drawsFrom(mapEnemies[mapId][j], img)) {
                            return true;
                        }
                    }
                }
            } else if (list[i] >= 0 && drawsFrom(list[i], img)) {
                return true;
            }
        }
        return false;
    }

    private static boolean drawsFrom(int kind, int img) {
        if (kind >= imageMap.length) {
            return false;
        }
        for (int i = 0; i < imageMap[kind].length; i++) {
            if (imageMap[kind][i] == img) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arms the end-of-level event of the map in play; triggerEndEvent then fires it when the view
     * comes within 480 + offset of the right edge.
     */
    public final void armEndEvent(int offset) {
        levelWidth = mapWidth - offset;
        eventEnabled = true;
        eventDone = false;
    }

    // ---- Tables of the menus, shops and progress ----

    // Area id of the base (the towns); the last row of areaMaps and the first entry of stageArea.
    protected static final int BASE_AREA = 10;

    // The map ids of each area, by area id: four stages per area, the base is map 42. A campaign
    // tier t plays the areas up to areaMaps.length - 4 + t (GameScreen sub-state 23).
    public int[][] areaMaps = new int[][] {
        { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15 }, { 16, 17, 18, 19 },
        { 20, 21, 22, 23 }, { 24, 25, 26, 27 }, { 28, 29, 30, 31 }, { 32, 33, 34, 35 },
        { 36, 37, 38, 39 }, { 42 } };
    // Per tier and area: [0] the map chosen in the area (index into its areaMaps row), [1] the
    // highest map unlocked there.
    public int[][][] areaProgress = new int[3][areaMaps.length][2];
    // Per tier and area: [2] is 1 once the area is open on the stage map.
    public int[][][] stageInfo = new int[3][areaMaps.length][3];
    // The entries of the stage map, left to right: the base, then areas 0 to 9.
    public int[] stageArea = new int[] { BASE_AREA, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    // Per tier, the stage-map entry under the cursor (index into stageArea); 0 is the base.
    public int[] currentStage = new int[3];
    // Sum of the best scores of each area's maps, by area id.
    public int[] areaTotals = new int[areaMaps.length];
    // The three rows of an area's map list on screen 48 (indexes into its areaMaps row, -1
    // empty), and the row under the cursor.
    public int[] mapListRows = new int[3];
    public int mapListRow;

    // The two bonus objectives of each stage, as unlocks indexes: stageGoals[2 * mapId] and
    // stageGoals[2 * mapId + 1]; each one met is worth 2000 at the stage end.
    public short[] stageGoals = new short[] {
        0, 17, 1, 17, 2, 17, 17, 10,
        4, 14, 5, 16, 7, 9, 17, 11,
        6, 14, 4, 10, 5, 8, 17, 15,
        7, 16, 6, 9, 11, 14, 17, 10,
        4, 16, 17, 8, 5, 9, 17, 14,
        6, 10, 17, 15, 7, 16, 17, 9,
        11, 14, 4, 8, 5, 10, 17, 16,
        6, 9, 7, 14, 17, 15, 17, 10,
        11, 16, 4, 9, 5, 14, 17, 8,
        6, 16, 7, 10, 11, 9, 17, 14 };
    // The objectives met in the stage in play (1 met), set at its end: 0-2 played with hero 0-2,
    // 4-17 the counters rules of GameScreen3.updateMap.
    public int[] unlocks = new int[18];
    // Score bonus of the campaign tier the stage is played in (cursorState[0]).
    public int[] tierScoreBonus = new int[] { 0, 500, 1000 };

    // Hero stats before modifiers: all percentages, 100 is neutral (gold gain divides by 500).
    public short[] defaultStats = new short[] { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
    // The stats an accessory (equipment slot 2, row [4]) changes: [0] and [1] are raised by its
    // [6] and [7], [2] is lowered by its [8].
    public int[][] statSlots = new int[][] {
        { 0, 3, 10 }, { 7, 6, 10 }, { 10, 2, 7 }, { 5, 4, 0 }, { 8, 12, 10 }, { 9, 2, 3 } };
    // Value of a weapon bonus id: id % 10 is the stat, id / 10 the grade (5 per grade).
    public short[] itemValues = new short[] {
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        25, 25, 25, 25, 25, 25, 25, 25, 25, 25 };
    // Per-level hp and price scale, by the player's kind (0): hp = level * 10 + 90.
    public int[] levelScale = new int[] { 10 };
    // Price weight of a weapon class (row [3]), in the upgrade and lucky-draw prices.
    public int[] weightTable = new int[] { 3, 3, 4, 4, 5, 6 };
    // Shield (equipment slot 1): frames between two regeneration steps, by its [1]; frames / 16
    // before regeneration starts and regeneration growth, by its [3].
    public int[] regenIntervals = new int[] { 20, 15, 10 };
    public int[] delayTable = new int[] { 6, 4, 3 };
    public int[] growthTable = new int[] { 20, 30, 40 };

    // The sub-state of the shop each kiosk opens, by gameFlags[106]: upgrade, arms dealer,
    // lucky draw, equipment.
    public byte[] kioskStates = new byte[] { 15, 16, 17, 25 };
    // The arms dealer's pages (menuCursor[2] 0 and 1): 8 buy, 9 sell.
    public byte[] menuOptions = new byte[] { 8, 9 };
    // The tabs of the in-game menu (menuCursor[2] 0 to 3): 34 hero, 36 equipment, 37 records,
    // 39 item detail.
    public byte[] tabPanels = new byte[] { 34, 36, 37, 39 };
    // Music tracks: [0] the menu and base theme, [1] the two field themes, [2] the results.
    public int[][] tracks = new int[][] { { 0 }, { 1, 2 }, { 3 } };

    // Main menu help pages (0 to 2), and the cursor of the save page (sub-state 26).
    public int modeIndex;
    public int cursorPos;
    // Lucky draw: the category cursor (0 to 2), the catalog the reel shows, [1] the row won,
    // and column 23 of every catalog row as it was before the spin.
    public int menuPos;
    public short[][] itemTable = new short[][] {
        weapon(0, 1, 12, 15, 3, 0, 150, 3, -1, -1, 900, 14, 3),
        weapon(1, 1, 15, 20, 3, 0, 200, 10, -1, -1, 1200, 16, 4),
        weapon(2, 1, 5, 8, 12, 0, 80, 7, -1, -1, 1300, 11, 5),
        weapon(3, 2, 8, 6, 12, 1, 60, 12, -1, -1, 2000, 15, 8),
        weapon(4, 2, 5, 6, 2, 1, 48, 17, -1, -1, 2200, 32, 9),
        weapon(5, 2, 10, 40, 6, 1, 400, 20, -1, -1, 2600, 12, 10),
        weapon(6, 3, 0, 60, 8, 1, 300, 22, 9, -1, 3500, 9, 12),
        weapon(7, 3, 5, 4, 1, 1, 20, 28, 30, -1, 4800, 60, 15),
        weapon(0, 4, 20, 20, 4, 0, 200, 33, 30, -1, 6000, 28, 20),
        weapon(1, 5, 25, 30, 4, 0, 300, 40, 35, 44, 9000, 40, 30) };
    public int[] pickList = new int[2];
    public short[] rowBackup = new short[itemTable.length];
    // Arms dealer: the row being bought, the price ratio of each shop tier (player.upgradeLevel),
    // and how many times the warehouse was enlarged.
    public short[] selected = new short[24];
    public int[] priceTable = new int[] { 10, 15, 20 };
    public int storeLevel;
    // Equipment menu: the slot cursor (0-1 weapons, 2-4 equipment), the warehouse rows that fit
    // the slot, how many, and the cursor over them.
    public int selectedSlot;
    public int[] optionRows = new int[storeItems.length];
    public int optionCount;
    public int optionCursor;
    // In-game menu: the hero tab's first row and item id (no key moves them), and the records
    // tab: its cursor, the window of its rows, one row per area but the base.
    public int selectedItem;
    public int[] itemIds = new int[1];
    public int cursorIndex;
    public int[] menuItems = new int[5];
    // The records tab totals: the best scores of each area's maps, summed per area when the menu
    // opens.
    public int[] groupTotals = new int[areaMaps.length];
    // Cheat offers already taken, by offer (sceneIndex 0 to 6).
    public int[] cutsceneFlags = new int[7];
    // Health pickups taken.
    public int healCount;
    // A blast has started the screen shake (GameScreen.updateShake runs it).
    public boolean shaking;

    // The new-game state is the initial state.
    {
        resetProgress();
    }

    // The fire cycle of each weapon kind, weapon row [6] to [9] (advanceAnimation): the reload
    // time in percent of its 40 ticks, the volleys of a burst, the ticks of each volley (the
    // charge, at most the fire anim's 14) and the pause after the burst.
    private static final short[][] FIRE_CYCLES = new short[][] {
        { 50, 1, 4, 4 }, { 60, 3, 3, 8 }, { 70, 1, 6, 4 }, { 70, 1, 6, 4 },
        { 80, 1, 8, 6 }, { 80, 1, 8, 6 }, { 100, 1, 10, 10 }, { 100, 1, 10, 10 } };

    // First weapon of each hero, and the grenade bag every hero starts with.
    private static final short[][] START_WEAPONS = new short[][] {
        weapon(0, 0, 10, 12, 3, 0, 120, -1, -1, -1, 500, 10, 1),
        weapon(2, 0, 5, 6, 12, 0, 60, -1, -1, -1, 600, 8, 1),
        weapon(4, 0, 5, 4, 2, 1, 40, -1, -1, -1, 700, 25, 1) };
    private static final short[] START_BAG = bag(0, 1, 0, 0, 5, 40, 50, 100);
    // The arms dealer's stock: grenade bags, shields, accessories, then a grenade refill (12),
    // a warehouse enlargement (16) and two shop tiers (18); these last cost ten times [11].
    private static final short[][] DEALER_STOCK = new short[][] {
        bag(1, 5, 1, 1, 8, 60, 300, 600),
        bag(2, 12, 2, 2, 10, 90, 900, 1800),
        shield(0, 2, 0, 100, 50, 400),
        shield(1, 8, 1, 400, 120, 1600),
        shield(2, 15, 2, 1000, 250, 4000),
        accessory(0, 3, 0, 150, 10, 5, 5, 600),
        accessory(1, 6, 1, 300, 15, 10, 5, 1200),
        accessory(3, 10, 3, 500, 20, 20, 0, 2000),
        special(12, 20),
        special(16, 1000),
        special(18, 500),
        special(18, 1500) };
    private static final int START_GOLD = 2000;

    // A weapon row (types 0-7): magazine and reserve start full, no upgrade, type = kind.
    private static short[] weapon(int kind, int cls, int crit, int magazine, int shots, int speedRow, int reserve,
            int bonus1, int bonus2, int bonus3, int price, int damage, int needLevel) {
        short[] r = new short[24];
        r[1] = (short) kind;
        r[3] = (short) cls;
        r[4] = (short) crit;
        r[5] = (short) magazine;
        r[6] = FIRE_CYCLES[kind][0];
        r[7] = FIRE_CYCLES[kind][1];
        r[8] = FIRE_CYCLES[kind][2];
        r[9] = FIRE_CYCLES[kind][3];
        r[10] = (short) shots;
        r[11] = (short) speedRow;
        r[12] = (short) reserve;
        r[13] = (short) bonus1;
        r[14] = (short) bonus2;
        r[15] = (short) bonus3;
        r[17] = (short) price;
        r[19] = (short) damage;
        r[20] = (short) magazine;
        r[21] = (short) needLevel;
        r[22] = (short) reserve;
        r[23] = (short) kind;
        return r;
    }

    // A grenade bag (type 8), full.
    private static short[] bag(int kind, int needLevel, int grenade, int sprite, int max, int damage, int sale, int price) {
        short[] r = new short[24];
        r[1] = (short) kind;
        r[2] = (short) needLevel;
        r[3] = (short) grenade;
        r[4] = (short) sprite;
        r[5] = (short) max;
        r[6] = (short) damage;
        r[7] = (short) sale;
        r[8] = (short) max;
        r[9] = 1;
        r[10] = 8;
        r[11] = (short) price;
        r[23] = 8;
        return r;
    }

    // A shield (type 9), charged.
    private static short[] shield(int regen, int needLevel, int delay, int sale, int max, int price) {
        short[] r = new short[24];
        r[1] = (short) regen;
        r[2] = (short) needLevel;
        r[3] = (short) delay;
        r[4] = (short) sale;
        r[5] = (short) max;
        r[6] = (short) max;
        r[10] = 9;
        r[11] = (short) price;
        r[23] = 9;
        return r;
    }

    // An accessory (type 10) changing the stats of statSlots row `row`.
    private static short[] accessory(int kind, int needLevel, int row, int sale, int plusA, int plusB, int minus, int price) {
        short[] r = new short[24];
        r[1] = (short) kind;
        r[2] = (short) needLevel;
        r[3] = (short) kind;
        r[4] = (short) row;
        r[5] = (short) sale;
        r[6] = (short) plusA;
        r[7] = (short) plusB;
        r[8] = (short) minus;
        r[10] = 10;
        r[11] = (short) price;
        r[23] = 10;
        return r;
    }

    // A service of the dealer (types 12, 16, 18).
    private static short[] special(int type, int price) {
        short[] r = new short[24];
        r[10] = (short) type;
        r[11] = (short) price;
        r[23] = (short) type;
        return r;
    }

    // Copies a row, or empties it ([0] = -1) when source is null.
    private static void setRow(short[] row, short[] source) {
        for (int i = 0; i < row.length; i++) {
            row[i] = source == null ? 0 : source[i];
        }
        if (source == null) {
            row[0] = -1;
        }
    }

    // ---- New game ----

    // Puts everything a game owns back to its first state: the heroes (level 1, full health, one
    // weapon and a grenade bag each), an empty warehouse of 10, the dealer's full stock, the
    // starting gold, campaign 0 with only the base and the first areas open, and the cheat offers
    // unused. Kept: the tutorial flag (progress), the hints shown, best scores and area totals,
    // and the free shopping won with them (gameFlags[50]). When the tutorial is done, area 1 is
    // open at once, since the tutorial is what opens it.
    public final void resetProgress() {
        for (int h = 0; h < 3; h++) {
            setRow(weaponTable[h][0], START_WEAPONS[h]);
            setRow(weaponTable[h][1], null);
            setRow(equipped[h][0], START_BAG);
            setRow(equipped[h][1], null);
            setRow(equipped[h][2], null);
            activeSlot[h] = 0;
        }
        for (int i = 0; i < storeItems.length; i++) {
            setRow(storeItems[i], null);
        }
        storeCount = 0;
        storeCapacity = 10;
        storeLevel = 0;
        storeCursor = 0;
        shiftList(indexList, 0, -1);
        partyItems = new short[DEALER_STOCK.length][24];
        for (int i = 0; i < DEALER_STOCK.length; i++) {
            setRow(partyItems[i], DEALER_STOCK[i]);
        }
        partyCount = DEALER_STOCK.length;
        partyCursor = 0;
        gold = START_GOLD;

        boolean trained = progress[0][0] != 0;
        cursorState[0] = cursorState[1] = 0;
        areaId = trained ? 1 : 0;
        mapId = 0;
        lastStage = -1;
        for (int t = 0; t < areaProgress.length; t++) {
            for (int a = 0; a < areaMaps.length; a++) {
                areaProgress[t][a][0] = areaProgress[t][a][1] = 0;
                stageInfo[t][a][0] = stageInfo[t][a][1] = stageInfo[t][a][2] = 0;
            }
            stageInfo[t][BASE_AREA][2] = 1;
            stageInfo[t][0][2] = 1;
            if (t > 0 || trained) {
                stageInfo[t][1][2] = 1;
            }
            currentStage[t] = 0;
        }
        for (int i = 0; i < cutsceneFlags.length; i++) {
            cutsceneFlags[i] = 0;
        }
        // No stage result or new-area notice is pending.
        gameFlags[11] = 0;
        gameFlags[26] = 0;
        gameFlags[46] = 0;
        gameFlags[73] = 0;
        gameFlags[79] = 0;
        gameFlags[102] = 0;
        gameFlags[117] = 0;
        healCount = 0;

        if (player != null) {
            player.upgradeLevel = 0;
            for (int h = 0; h < 3; h++) {
                player.memberLevels[h] = 1;
                player.levelProgress[h] = 0;
                player.levelThreshold[h] = 1 * 1 * 10 + 50;
                player.nextLevelXp[h] = 1 * 1 * 100 / 15 + 500;
            }
            // Each hero's maximum hp comes from his own stats; hero 0 is left in play.
            for (int h = 2; h >= 0; h--) {
                player.activeMember = (byte) h;
                recalcStats();
                player.memberHp[h][0] = player.memberHp[h][1];
            }
            player.equipType = (byte) weaponTable[0][0][1];
            weaponKind = player.equipType;
        }
    }

    // ---- Lists ----

    // Moves a list window (the row indexes a screen shows, -1 for an empty line) over `count`
    // rows: -1 starts it at row 0; 0 scrolls it up one row (the cursor is on its top line) and
    // 1 down one row (the cursor is on its bottom line), as long as rows remain that way.
    public final void shiftList(int[] window, int count, int dir) {
        int first;
        if (dir == -1) {
            first = 0;
        } else if (dir == 0) {
            if (window[0] <= 0) {
                return;
            }
            first = window[0] - 1;
        } else {
            if (window[0] < 0 || window[0] + window.length >= count) {
                return;
            }
            first = window[0] + 1;
        }
        for (int i = 0; i < window.length; i++) {
            window[i] = first + i < count ? first + i : -1;
        }
    }

    // Fits a list window to a list that lost a row: it keeps its first row unless it would now
    // run past the end, in which case it moves up so it stays full.
    public final void compactList(int[] window, int count) {
        int first = window[0] < 0 ? 0 : window[0];
        if (first + window.length > count) {
            first = count - window.length < 0 ? 0 : count - window.length;
        }
        for (int i = 0; i < window.length; i++) {
            window[i] = first + i < count ? first + i : -1;
        }
    }

    // Lists in optionRows the warehouse rows that fit equipment slot `slot` (0-1 weapons, 2 grenade
    // bags, 3 shields, 4 accessories) and counts them in optionCount.
    public final void countOptions(int slot) {
        optionCount = 0;
        for (int i = 0; i < storeCount; i++) {
            if (storeItems[i][0] != 0) {
                continue;
            }
            if (slot < 2 ? storeItems[i][23] < 8 : storeItems[i][23] == slot + 6) {
                optionRows[optionCount++] = i;
            }
        }
    }

    // After a lost fight the game goes to the base through scene 13 without the unloading
    // scenes: the mark of the abandoned stage's enemy list (999) is taken off the loaded sets
    // here, as those scenes do on their first frame.
    public final void unmarkMapEnemies() {
        unmarkLoaded(loadedSets, 999);
    }

    // Ends a lost fight at the base: the hero in play is back with full health and nothing is
    // left open over the field.
    public final void reviveAtBase() {
        player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
        busy = false;
        player.paused = false;
    }

    // ---- Leaving the field ----

    // Opens cheat offer sceneIndex at its first page: the offer itself (dialog type 0), no wait
    // running. The callers then turn an offer already taken into type 3, phase 2.
    public final void prepareCutscene() {
        nextScene = 0;
        gamePhase = 0;
        timeoutArmed = false;
    }

    // Sends the hero in play and his active weapon to HUD screen `screen`; the weapon switch
    // calls it for screen 4 as soon as the weapon images are swapped.
    public final void sendHeroWeapon(int screen) {
        sendCommand(screen, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
    }

    // Releases every key, so the press that ended one screen does not act on the next.
    public final void releaseKeys() {
        for (int code = -16; code < 64; code++) {
            setKeyState(code, 0);
        }
        lastKey = 0;
    }

    // Closes whatever was open over the field as the game leaves it (stage end, base exit, back to
    // the main menu): no menu, dialog, alert or hint stays on, the pickup gate and the player's
    // movement are released, and the weapon images are those of the hero in play.
    public final void closeFieldOverlays() {
        busy = false;
        gameFlags[6] = 0;
        gameFlags[71] = 0;
        renderer.showAmmoEmpty = false;
        renderer.showFullHealth = false;
        player.paused = false;
        player.moveFlags &= 3;
        player.speeds[0] = 0;
        selectActor(player);
    }

    // Starts a new game (every "New game" path of the main menu calls it).
    public final void startNewGame() {
        resetProgress();
        menuCursor[0] = 0;
        menuCursor[1] = 0;
    }

    // Turns the stage-results screen to page `page` (gameFlags[102]); the stage exits set 0.
    public final void setResultsPage(int page) {
        gameFlags[102] = (short) page;
    }

    // Sets game variable `index`; the stage exits lower the results latch gameFlags[11] with it.
    public final void setGameFlag(int index, int value) {
        gameFlags[index] = (short) value;
    }

    // The hero leaves the map: his attack combo starts over and no attack mode carries on.
    public final void leaveStage() {
        gameFlags[88] = 0;
        player.visible = false;
        player.throwing = false;
        player.striking = false;
    }

    // Puts the hero in play (hero.activeMember) on the player: the image of his active weapon in
    // images[36], the image of his other weapon in spareWeaponImage (the same image when he has only
    // one), and a first level threshold if he has none.
    public final void selectActor(JumpController hero) {
        int h = hero.activeMember;
        short[][] weapons = weaponTable[h];
        if (weapons[activeSlot[h]][0] == -1 && weapons[1 - activeSlot[h]][0] != -1) {
            activeSlot[h] = 1 - activeSlot[h];
        }
        if (weapons[activeSlot[h]][0] != -1) {
            loadWeaponImage(weapons[activeSlot[h]][1]);
        }
        short[] spare = weapons[1 - activeSlot[h]];
        if (spare[0] != -1) {
            loadSpareWeaponImage(spare[1]);
        } else {
            spareWeaponImage = images[36];
        }
        if (hero.levelThreshold[h] <= 0) {
            hero.levelThreshold[h] = hero.memberLevels[h] * hero.memberLevels[h] * 10 + 50;
        }
    }


    // ---- The stage in play: its score parts, time and end sequence ----

    public int score;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    public int bonusPoints;
    public int bonusA;
    public int bonusB;
    public long elapsedSeconds;
    // Kills made in a rage.
    public int killCount;
    public boolean stageEnded;
    public boolean resetPending;
    public boolean keyFound;
    public boolean doorOpen;
    // Frames since the shield last regenerated.
    public int regenTimer;
    // The start row of each map (the player's spawn y / 20).
    public int[] mapStartRows = new int[45];
    // Music track of each map, as {mapId, track} pairs: the towns and the boss stages; other
    // maps play track 0.
    public static int[] mapTracks = new int[] { 40, 4, 41, 4, 42, 4, 43, 4, 44, 4, 3, 2, 7, 2, 17, 2, 19, 2, 21, 2, 30, 2 };
    public int pendingX;

    // Puts the player's script back at its start, as a new map begins.
    private void enterPhase(int phase) {
        setState(player.hitBox, phase);
        player.score = 0;
        player.target = -1;
    }

    // ---- Save and load: one record in the record store "game_save" ----

    private DataInputStream saveIn;
    private DataOutputStream saveOut;

    // Keeps the progress: after a normal stage clear and when the best scores change.
    public final void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(bytes);
            exchangeProgress();
            saveOut.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game_save", true);
            while (store.getNumRecords() <= slot) {
                store.addRecord(data, 0, data.length);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            saveOut = null;
        }
    }

    // Whether saveGame has kept a record; the start reads it before the intro.
    public final boolean saveExists() {
        try {
            RecordStore store = RecordStore.openRecordStore("game_save", true);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Reads the progress kept by saveGame; without a save nothing changes and gameFlags[0] stays 0.
    public final void loadGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("game_save", true);
            if (store.getNumRecords() > slot) {
                saveIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
                exchangeProgress();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            saveIn = null;
        }
    }

    // Writes every kept value to saveOut, or reads it back from saveIn, in one order.
    private void exchangeProgress() throws IOException {
        gameFlags[0] = (short) exchange(gameFlags[0]);
        gameFlags[50] = (short) exchange(gameFlags[50]);
        gameFlags[68] = (short) exchange(gameFlags[68]);
        gameFlags[73] = (short) exchange(gameFlags[73]);
        gameFlags[118] = (short) exchange(gameFlags[118]);
        progress[0][0] = (short) exchange(progress[0][0]);
        gold = exchange(gold);
        player.activeMember = (byte) exchange(player.activeMember);
        player.upgradeLevel = exchange(player.upgradeLevel);
        exchange(player.memberLevels);
        exchange(player.levelProgress);
        exchange(player.levelThreshold);
        exchange(player.nextLevelXp);
        for (int h = 0; h < 3; h++) {
            exchange(player.memberHp[h]);
            exchange(weaponTable[h]);
            exchange(equipped[h]);
        }
        exchange(activeSlot);
        storeCount = exchange(storeCount);
        storeCapacity = exchange(storeCapacity);
        storeLevel = exchange(storeLevel);
        exchange(storeItems);
        partyCount = exchange(partyCount);
        exchange(partyItems);
        exchange(cursorState);
        for (int t = 0; t < 3; t++) {
            exchange(areaProgress[t]);
            exchange(stageInfo[t]);
        }
        exchange(currentStage);
        mapId = exchange(mapId);
        areaId = exchange(areaId);
        lastStage = exchange(lastStage);
        exchange(bestScores);
        exchange(areaTotals);
        exchange(cutsceneFlags);
    }

    private int exchange(int value) throws IOException {
        if (saveOut != null) {
            saveOut.writeInt(value);
            return value;
        }
        return saveIn.readInt();
    }

    private void exchange(int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = exchange(values[i]);
        }
    }

    private void exchange(int[][] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            exchange(values[i]);
        }
    }

    private void exchange(short[][] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = (short) exchange(values[i][j]);
            }
        }
    }

    // ---- What the menu screens show ----
    // The rows each screen's file holds are listed in tools/gen_ui.py; the row numbers used here
    // are those. Every screen with a frame has rows 0-4: title bar, title (1), soft-key bar, left
    // key (3), right key (4). Detail overlays (27-30, 59, 61, 62, 63, 69, 71) hold an item block
    // of seven text rows: the name, then six lines (showItem).

    // Called by GameScreen2 after the rows of a UI screen are drawn: puts the values last sent
    // to the screen (uiArgs) and the game state into its rows, for the next frame.
    public final void applySceneVariant(int screen) {
        if (screen < 0 || screen >= uiArgs.length || screen >= uiData.length) {
            return;
        }
        int[] args = uiArgs[screen];
        UiData ui = uiData[screen];
        if (ui == null || ui.dataTable == null) {
            return;
        }
        switch (screen) {
            case 28:
                // The "bought" page has been shown: the upgrade shop takes keys again.
                gameFlags[103] = 0;
                break;
            case 49:
            case 50:
                // The results page is on screen: OK may go on.
                if (gameFlags[11] < 2) {
                    gameFlags[11] = 2;
                }
                break;
        }
        try {
            showScreen(screen, ui, args);
        } catch (RuntimeException e) {
            // A value that cannot be shown leaves the row as it was.
        }
        lastScreen = screen;
        args[0] = 0;
    }

    // The screen applied before this one in the frame: the page under an overlay (58, 61).
    private int lastScreen = -1;
    // The warehouse row of the sell prompt, shown again on the "sold" page (26) once it is gone.
    private final short[] soldRow = new short[24];
    // How far the lucky-draw reel names have scrolled, in px (screens 34 and 35).
    private int reelPos;
    // The HUD values last written, so that its labels are only rebuilt when one changes: [0-5]
    // hero, hp, max hp, level, shield, shield max (screen 4); [6-11] rounds, reserve, weapon,
    // grenades, gold, hero (screen 60).
    private final int[] hudShown = new int[12];
    // The HUD screens those values were written into (a reloaded screen is written again).
    private UiData hudHero;
    private UiData hudWeapon;

    // Colours of the values (the same as in tools/gen_ui.py).
    private static final int UI_TITLE = 0xFFD24A;
    private static final int UI_TEXT = 0xFFFFFF;
    private static final int UI_VALUE = 0x9FE8FF;
    private static final int UI_HINT = 0x9A9A9A;
    private static final int UI_GOOD = 0x66FF66;
    private static final int UI_BAD = 0xFF6060;
    private static final int UI_LOCK = 0x707070;
    private static final int UI_OPEN = 0x40C040;
    private static final int UI_BASE = 0x4080FF;
    // Top of line i of the five-line lists (screen 58), and of its cursor box.
    private static final int LIST_Y = 62;
    private static final int LIST_DY = 24;

    // The heroes, and what each is good at.
    private static final String[] HERO_NAMES = { "Dũng", "Hoa", "Sơn" };
    private static final String[] HERO_ROLES = { "Lính xung kích", "Chuyên gia vũ khí năng lượng",
        "Pháo thủ hạng nặng" };
    // Weapon kinds (row [1], 0-7).
    private static final String[] WEAPON_NAMES = { "Súng trường", "Tiểu liên", "Súng laser", "Súng điện",
        "Súng hoa cải", "Súng phun lửa", "Tên lửa chùm", "Bazooka" };
    // Grenade bags, shields and accessories, by their [1].
    private static final String[] BAG_NAMES = { "Túi lựu đạn", "Túi lựu đạn lớn", "Túi lựu đạn đặc chủng" };
    private static final String[] SHIELD_NAMES = { "Áo giáp nhẹ", "Áo giáp", "Áo giáp nặng" };
    private static final String[] ACCESSORY_NAMES = { "Kính ngắm", "Găng thép", "Giày nhẹ", "Bùa may mắn",
        "Đai lựu đạn", "Túi đạn" };
    // Shield regeneration by its [1] (interval) and [3] (delay and growth).
    private static final String[] REGEN_NAMES = { "chậm", "vừa", "nhanh" };
    // The stats (baseStats indexes 0-12).
    private static final String[] STAT_NAMES = { "Sát thương", "Độ giật", "Băng đạn", "Chí mạng", "Kinh nghiệm",
        "Vàng", "Giáp", "Máu", "Sức nổ", "Đạn dự trữ", "Tốc độ", "Hồi giáp", "Lựu đạn" };
    // The equipment slots: 0-1 weapons, 2-4 equipped[hero][slot - 2].
    private static final String[] SLOT_NAMES = { "Vũ khí 1", "Vũ khí 2", "Lựu đạn", "Giáp", "Phụ kiện" };
    // Campaign tiers (cursorState).
    private static final String[] TIER_NAMES = { "Tân binh", "Cựu binh", "Anh hùng" };
    // The bonus objectives of the stage results, by unlocks index (0-2 are the heroes).
    private static final String[] GOAL_NAMES = { "", "", "", "", "Phá 10 thùng hàng", "Phá 10 thùng xăng",
        "Hạ 10 xe địch", "Hạ 10 địch cận chiến", "Nhào lộn dưới 10 lần", "Thay đạn dưới 20 lần",
        "Bắn dưới 100 phát", "Ném 10 lựu đạn", "Không phá thùng hàng", "Không phá thùng xăng",
        "Không nhặt hộp máu", "Không ném lựu đạn", "Không phá ụ súng", "Về đích với đầy máu" };
    // Lucky-draw categories of each hero (weapon kinds; the same table as handleLuckyDraw).
    private static final int[][] DRAW_KINDS = { { 0, 1, 5 }, { 0, 2, 3 }, { 4, 6, 7 } };
    // The three pages of the help screen: tips under the controls text.
    private static final String[][] HELP_TIPS = {
        { "Hạ địch để nhận vàng và", "kinh nghiệm, lên cấp để", "mạnh hơn." },
        { "Ở căn cứ, đến các quầy và", "nhấn 5 để mua bán, nâng cấp", "và thay trang bị." },
        { "Phím phải: menu nhân vật.", "Phím trái: tạm dừng,", "lưu trò chơi." } };

    // Fills screen `screen` from args (its uiArgs row) and the game state; screens that only
    // show fixed texts (3, 5, 12, 36, 46, 73, 77) have nothing to fill.
    private void showScreen(int screen, UiData ui, int[] args) {
        switch (screen) {
            case 0: showHeroTab(ui, args); break;
            case 1: showEquipmentTab(ui, args); break;
            case 2: showRecordsTab(ui, args); break;
            case 4: showHudHero(ui); break;
            case 6:
            case 18:
            case 76: showWarehousePage(ui, args); break;
            case 7: showDetailPage(ui, args); break;
            case 10: showPauseMenu(ui, args); break;
            case 11: showSlotsPage(ui, args); break;
            case 13: showEquipResult(ui, args); break;
            case 14:
            case 15:
            case 16:
            case 17:
                // The option under the cursor among the optionCount rows that fit the slot.
                text(ui, 5, "< " + (clamp(optionCursor, 0, optionCount - 1) + 1) + "/" + optionCount + " >");
                break;
            case 21: showDealerPage(ui, args); break;
            case 22: showBuyConfirm(ui); break;
            case 23: showDealerResult(ui, args); break;
            case 24: showSellPage(ui, args); break;
            case 25: showSale(ui, storeRowAt(args[1]), false); break;
            case 26: showSale(ui, soldRow, true); break;
            case 27:
            case 28:
            case 29:
            case 30: showUpgrade(ui, screen, args); break;
            case 31: showDrawCategories(ui); break;
            case 32:
            case 33:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43: showDrawNotice(ui, screen, args); break;
            case 34:
            case 35: showReel(ui, screen); break;
            case 44:
            case 45: showHeroChoice(ui, args); break;
            case 47: showStageMap(ui, args); break;
            case 48: showMapList(ui, args); break;
            case 49: showResults(ui, args); break;
            case 50: showAreaResults(ui); break;
            case 51: showCampaigns(ui, args); break;
            case 52: showBanner(ui); break;
            case 53:
            case 55: showHelp(ui, screen, args); break;
            case 54:
            case 56: showVolume(ui); break;
            case 57: showHeroName(ui, args); break;
            case 58: showList(ui, args); break;
            case 59: showWeaponDetail(ui, args); break;
            case 60: showHudWeapon(ui); break;
            case 61: showItemDetail(ui, args); break;
            case 62:
            case 63: showCandidate(ui, screen, args); break;
            case 64: showUpgradeFee(ui, args); break;
            case 65: showSoftKeys(ui); break;
            case 66: showDrawKinds(ui, args); break;
            case 67: showGoldAndStore(ui, 0, 1); break;
            case 69: showDrawPrize(ui, args); break;
            case 70: showHeroNumbers(ui, args); break;
            case 71: showHeroWeapon(ui, args); break;
            case 72: showFieldDialog(ui, args); break;
            case 74: showMessageBox(ui, args); break;
            case 75: showSavePage(ui, args); break;
            case 78: text(ui, 0, "Hạng cửa hàng: " + (player.upgradeLevel + 1)); break;
            default: break;
        }
    }

    // ---- Row helpers (a row the screen does not have is skipped) ----

    private static boolean hasRow(UiData ui, int row) {
        return ui.dataTable != null && row >= 0 && row < ui.dataTable.length && ui.dataTable[row] != null
                && ui.dataTable[row].length > 6;
    }

    // Shows text row `row` with `text`, or hides it when text is null.
    private static void text(UiData ui, int row, String text) {
        if (!hasRow(ui, row)) {
            return;
        }
        if (text == null || ui.labels == null || row >= ui.labels.length) {
            ui.dataTable[row][1] = 1;
            return;
        }
        ui.labels[row] = text;
        ui.dataTable[row][1] = 0;
    }

    private static void text(UiData ui, int row, String text, int colour) {
        text(ui, row, text);
        colour(ui, row, colour);
    }

    private static void show(UiData ui, int row, boolean on) {
        if (hasRow(ui, row)) {
            ui.dataTable[row][1] = on ? 0 : 1;
        }
    }

    // Colour of a text row ([5]) or a rectangle row ([6]).
    private static void colour(UiData ui, int row, int colour) {
        if (hasRow(ui, row)) {
            int type = ui.dataTable[row][0];
            ui.dataTable[row][type == 6 || type == 7 ? 6 : 5] = colour;
        }
    }

    private static void moveTo(UiData ui, int row, int x, int y) {
        if (hasRow(ui, row)) {
            ui.dataTable[row][2] = x;
            ui.dataTable[row][3] = y;
        }
    }

    // Width of a rectangle row.
    private static void setWidth(UiData ui, int row, int width) {
        if (hasRow(ui, row)) {
            ui.dataTable[row][4] = width;
        }
    }

    // Puts the cursor (the fill row `row` and its outline row + 1) at (x, y), or hides it.
    private static void highlight(UiData ui, int row, int x, int y, boolean on) {
        moveTo(ui, row, x, y);
        moveTo(ui, row + 1, x, y);
        show(ui, row, on);
        show(ui, row + 1, on);
    }

    // The cursor box of line `line` of a five-line list.
    private static void listHighlight(UiData ui, int row, int line, boolean on) {
        highlight(ui, row, 6, LIST_Y + LIST_DY * clamp(line, 0, 4) - 3, on);
    }

    // The soft-key labels of a screen with a frame ("" hides one).
    private static void keys(UiData ui, int leftRow, String left, String right) {
        text(ui, leftRow, left.length() > 0 ? left : null);
        text(ui, leftRow + 1, right.length() > 0 ? right : null);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    private static String nameOf(String[] names, int i) {
        return i >= 0 && i < names.length ? names[i] : "?";
    }

    // ---- Game values ----

    private int hero(int h) {
        return h >= 0 && h < HERO_NAMES.length ? h : player.activeMember;
    }

    private String heroName(int h) {
        return nameOf(HERO_NAMES, h);
    }

    private int heroLevel(int h) {
        return h >= 0 && h < player.memberLevels.length ? player.memberLevels[h] : 1;
    }

    private int tier() {
        return clamp(cursorState[0], 0, 2);
    }

    private static boolean empty(short[] r) {
        return r == null || r.length < 24 || r[0] == -1;
    }

    // Slot s of hero h: 0-1 its weapons, 2-4 its equipment.
    private short[] slotRow(int h, int s) {
        if (h < 0 || h >= weaponTable.length || s < 0) {
            return null;
        }
        if (s < 2) {
            return s < weaponTable[h].length ? weaponTable[h][s] : null;
        }
        return s - 2 < equipped[h].length ? equipped[h][s - 2] : null;
    }

    // The warehouse row on line `line` of the list window, or null.
    private short[] storeRowAt(int line) {
        if (line < 0 || line >= indexList.length) {
            return null;
        }
        int r = indexList[line];
        return r >= 0 && r < storeCount && r < storeItems.length ? storeItems[r] : null;
    }

    // The dealer's row on line `line` of the list window, or null.
    private short[] dealerRowAt(int line) {
        if (line < 0 || line >= indexList.length || partyItems == null) {
            return null;
        }
        int r = indexList[line];
        return r >= 0 && r < partyCount && r < partyItems.length ? partyItems[r] : null;
    }

    private int scale() {
        return player.kind >= 0 && player.kind < levelScale.length ? levelScale[player.kind] : 10;
    }

    private int weight(short[] w) {
        return w[3] >= 0 && w[3] < weightTable.length ? weightTable[w[3]] : 1;
    }

    // The upgrade shop's fee for weapon w (handleBattleInput's formula).
    private int upgradeCost(short[] w) {
        int wt = weight(w);
        return w[17] * (1 + (w[18] * w[18] * wt * wt) / 100) / 10 * scale() / 10;
    }

    // The lucky draw's price of a catalog row (handleLuckyDraw's formula).
    private int drawCost(short[] w) {
        return ((w[17] * weight(w)) * 15 / 100 * scale() / 10) << 1;
    }

    // The dealer's price of a stock row: services (types above 10) cost ten times [11].
    private static int dealerPrice(short[] r) {
        return r[10] <= 10 ? r[11] : r[11] * 10;
    }

    // What the dealer pays for a warehouse row.
    private static int salePrice(short[] r) {
        switch (r[23]) {
            case 8: return r[7];
            case 9: return r[4];
            case 10: return r[5];
            default: return r[23] >= 0 && r[23] < 8 ? r[17] : 0;
        }
    }

    // The level an item needs: [21] for weapons, [2] for equipment.
    private static int needLevel(short[] r) {
        return r[23] >= 0 && r[23] < 8 ? r[21] : r[2];
    }

    private String price(int value) {
        return gameFlags[50] != 0 ? "Miễn phí" : "" + value;
    }

    private boolean canPay(int value) {
        return gameFlags[50] != 0 || gold >= value;
    }

    // The name of an item row: weapon kind with its upgrades, or the equipment or service.
    private static String itemName(short[] r) {
        if (empty(r)) {
            return "Trống";
        }
        int t = r[23];
        if (t >= 0 && t < 8) {
            return nameOf(WEAPON_NAMES, r[1]) + (r[18] > 0 ? " +" + r[18] : "");
        }
        switch (t) {
            case 8: return nameOf(BAG_NAMES, r[1]);
            case 9: return nameOf(SHIELD_NAMES, r[1]);
            case 10: return nameOf(ACCESSORY_NAMES, r[1]);
            case 12: return "Nạp lựu đạn";
            case 16: return "Mở rộng nhà kho";
            case 18: return "Nâng hạng cửa hàng";
            default: return "?";
        }
    }

    // The short value of an item in a list: rounds, grenades or shield charge.
    private static String itemValue(short[] r) {
        int t = r[23];
        if (t >= 0 && t < 8) {
            return r[20] + "/" + r[22];
        }
        if (t == 8) {
            return r[8] + "/" + r[5];
        }
        if (t == 9) {
            return r[6] + "/" + r[5];
        }
        return "";
    }

    // Bonus id b of a weapon ([13]-[15]): "+value stat".
    private String bonusText(int b) {
        if (b < 0 || b >= itemValues.length) {
            return null;
        }
        return "+" + itemValues[b] + " " + nameOf(STAT_NAMES, b % 10);
    }

    // The item block: name at `row`, six lines below it.
    private void showItem(UiData ui, int row, short[] r) {
        String[] lines = new String[6];
        if (empty(r)) {
            text(ui, row, "Trống", UI_LOCK);
        } else {
            text(ui, row, itemName(r), UI_TITLE);
            int t = r[23];
            if (t >= 0 && t < 8) {
                String bonus = bonusText(r[13]);
                String more = bonusText(r[14]);
                String last = bonusText(r[15]);
                lines[0] = "Sát thương: " + r[19] + (r[10] > 1 ? " x" + r[10] : "");
                lines[1] = "Chí mạng: " + r[4] + "%";
                lines[2] = "Băng đạn: " + r[20] + "/" + r[5] + ", dự trữ " + r[22];
                lines[3] = "Thưởng: " + (bonus == null ? "không" : bonus);
                lines[4] = more == null ? null : "    " + more + (last == null ? "" : ", " + last);
                lines[5] = "Cấp yêu cầu: " + r[21];
            } else if (t == 8) {
                lines[0] = "Lựu đạn: " + r[8] + "/" + r[5];
                lines[1] = "Sức nổ: " + r[6];
                lines[2] = "Mỗi lần ném: " + r[9];
                lines[3] = "Cấp yêu cầu: " + r[2];
                lines[4] = "Giá bán: " + r[7];
            } else if (t == 9) {
                lines[0] = "Độ bền: " + r[6] + "/" + r[5];
                lines[1] = "Hồi phục: " + nameOf(REGEN_NAMES, r[1]);
                lines[2] = "Bắt đầu hồi: " + nameOf(REGEN_NAMES, r[3]);
                lines[3] = "Cấp yêu cầu: " + r[2];
                lines[4] = "Giá bán: " + r[4];
            } else if (t == 10) {
                int[] stats = statSlots[clamp(r[4], 0, statSlots.length - 1)];
                lines[0] = "+" + r[6] + " " + nameOf(STAT_NAMES, stats[0]);
                lines[1] = r[7] > 0 ? "+" + r[7] + " " + nameOf(STAT_NAMES, stats[1]) : null;
                lines[2] = r[8] > 0 ? "-" + r[8] + " " + nameOf(STAT_NAMES, stats[2]) : null;
                lines[3] = "Cấp yêu cầu: " + r[2];
                lines[4] = "Giá bán: " + r[5];
            } else if (t == 12) {
                lines[0] = "Nạp đầy túi lựu đạn";
                lines[1] = "của " + heroName(player.activeMember) + ".";
            } else if (t == 16) {
                lines[0] = "Nhà kho chứa thêm 5 món.";
                lines[1] = "Sức chứa: " + storeCapacity;
            } else if (t == 18) {
                lines[0] = "Cửa hàng lên hạng mới.";
                lines[1] = "Hạng hiện tại: " + (player.upgradeLevel + 1);
            }
        }
        // The lines present are shown from the top.
        int k = 0;
        for (int i = 0; i < 6; i++) {
            if (lines[i] != null) {
                text(ui, row + 1 + k++, lines[i], UI_TEXT);
            }
        }
        while (k < 6) {
            text(ui, row + 1 + k++, null);
        }
    }

    // "Area - Map n" of a map id (40 and above are the base).
    private String mapTitle(int map) {
        if (map < 0) {
            return "";
        }
        if (map >= 40) {
            return nameOf(stageNames, BASE_AREA);
        }
        return nameOf(stageNames, map / 4) + " - Màn " + (map % 4 + 1);
    }

    private String goalName(int g) {
        if (g >= 0 && g < 3) {
            return "Chơi với " + heroName(g);
        }
        return g >= 0 && g < GOAL_NAMES.length ? GOAL_NAMES[g] : "";
    }

    // Rows `goldRow` and `storeRow`: the gold and the warehouse count.
    private void showGoldAndStore(UiData ui, int goldRow, int storeRow) {
        text(ui, goldRow, "Vàng: " + gold);
        text(ui, storeRow, "Kho: " + storeCount + "/" + storeCapacity);
    }

    // ---- Field: HUD (4, 60), dialog (72) ----

    // 4: 0 name, 2 hp bar (108 px full), 4 hp, 5 level, 6-8 shield bar (7 filled).
    private void showHudHero(UiData ui) {
        int h = player.activeMember;
        int hp = player.memberHp[h][0];
        int max = player.memberHp[h][1];
        short[] shield = equipped[h][1];
        boolean hasShield = !empty(shield);
        int charge = hasShield ? shield[6] : 0;
        int full = hasShield ? shield[5] * (baseStats[6] + bonusStats[6]) / 100 : 0;
        if (ui != hudHero || hudShown[0] != h || hudShown[1] != hp || hudShown[2] != max || hudShown[3] != heroLevel(h)
                || hudShown[4] != charge || hudShown[5] != full) {
            hudHero = ui;
            hudShown[0] = h;
            hudShown[1] = hp;
            hudShown[2] = max;
            hudShown[3] = heroLevel(h);
            hudShown[4] = charge;
            hudShown[5] = full;
            text(ui, 0, heroName(h));
            setWidth(ui, 2, max > 0 ? 108 * clamp(hp, 0, max) / max : 0);
            text(ui, 4, (hp < 0 ? 0 : hp) + "/" + max);
            text(ui, 5, "Cấp " + heroLevel(h));
            show(ui, 6, hasShield);
            show(ui, 7, hasShield);
            show(ui, 8, hasShield);
            setWidth(ui, 7, full > 0 ? 108 * clamp(charge, 0, full) / full : 0);
        }
    }

    // 60: 0 weapon and rounds, 1 grenades, 2 gold in the base.
    private void showHudWeapon(UiData ui) {
        int h = player.activeMember;
        short[] w = weaponTable[h][clamp(activeSlot[h], 0, 1)];
        short[] bag = equipped[h][0];
        int rounds = empty(w) ? -1 : w[20];
        int reserve = empty(w) ? -1 : w[22];
        int kind = empty(w) ? -1 : w[1] * 100 + w[18];
        int grenades = empty(bag) ? -1 : bag[8];
        int money = mapId >= 40 ? gold : -1;
        if (ui != hudWeapon || hudShown[6] != rounds || hudShown[7] != reserve || hudShown[8] != kind || hudShown[9] != grenades
                || hudShown[10] != money || hudShown[11] != h) {
            hudWeapon = ui;
            hudShown[6] = rounds;
            hudShown[7] = reserve;
            hudShown[8] = kind;
            hudShown[9] = grenades;
            hudShown[10] = money;
            hudShown[11] = h;
            text(ui, 0, empty(w) ? null : itemName(w) + " " + rounds + "/" + reserve);
            text(ui, 1, empty(bag) ? null : "Lựu đạn " + grenades);
            text(ui, 2, money < 0 ? null : "$" + money);
        }
    }

    // 72: mode 0 picked up, 1 warehouse full, 2 the hero is down. 2-3 lines, 4-5 keys.
    private void showFieldDialog(UiData ui, int[] args) {
        switch (args[7]) {
            case 0:
                text(ui, 2, "Đã nhặt được đồ!");
                text(ui, 3, "Món đồ đã vào nhà kho.");
                keys(ui, 4, "Tiếp tục", "");
                break;
            case 1:
                text(ui, 2, "Nhà kho đã đầy!");
                text(ui, 3, "Mở kho để bán bớt?");
                keys(ui, 4, "Mở kho", "Bỏ qua");
                break;
            default:
                text(ui, 2, "Bạn đã gục ngã!");
                text(ui, 3, "Hồi sinh và chiến đấu tiếp?");
                keys(ui, 4, "Hồi sinh", progress[0][0] == 1 ? "Về căn cứ" : "Thoát");
                break;
        }
    }

    // ---- In-game menu tabs (sub-state 18) ----

    // 0: 8 name, 9-17 lines.
    private void showHeroTab(UiData ui, int[] args) {
        int h = hero(args[1]);
        text(ui, 8, heroName(h));
        text(ui, 9, "Cấp độ: " + heroLevel(h));
        text(ui, 10, "Máu: " + player.memberHp[h][0] + "/" + player.memberHp[h][1]);
        text(ui, 11, "Kinh nghiệm: " + player.levelProgress[h] + "/" + player.levelThreshold[h]);
        short[] w1 = weaponTable[h][clamp(activeSlot[h], 0, 1)];
        short[] w2 = weaponTable[h][1 - clamp(activeSlot[h], 0, 1)];
        text(ui, 12, "Vũ khí: " + itemName(w1));
        text(ui, 13, "Vũ khí 2: " + (empty(w2) ? "trống" : itemName(w2)));
        short[] bag = equipped[h][0];
        text(ui, 14, "Lựu đạn: " + (empty(bag) ? "không có" : bag[8] + "/" + bag[5]));
        short[] shield = equipped[h][1];
        text(ui, 15, "Giáp: " + (empty(shield) ? "không có" : shield[6] + "/" + shield[5]));
        text(ui, 16, "Vàng: " + gold);
        text(ui, 17, "Vị trí: " + mapTitle(mapId));
    }

    // 1 (with 58): 8-9 cursor on the slot (a2), 10 caption.
    private void showEquipmentTab(UiData ui, int[] args) {
        int h = hero(args[1]);
        listHighlight(ui, 8, args[2] >= 0 ? args[2] : gameFlags[107], true);
        text(ui, 10, "Trang bị của " + heroName(h));
    }

    // 2: 8-9 cursor (a1), 12-16 areas of the window menuItems, 17-21 their totals, 23 the sum.
    private void showRecordsTab(UiData ui, int[] args) {
        listHighlight(ui, 8, args[1] >= 0 ? args[1] : cursorIndex, true);
        int sum = 0;
        for (int a = 0; a < groupTotals.length && a < BASE_AREA; a++) {
            sum += groupTotals[a];
        }
        for (int i = 0; i < 5; i++) {
            int a = i < menuItems.length ? menuItems[i] : -1;
            boolean on = a >= 0 && a < groupTotals.length && a < stageNames.length;
            text(ui, 12 + i, on ? stageNames[a] : null);
            text(ui, 17 + i, on ? "" + groupTotals[a] : null);
        }
        text(ui, 23, "Tổng: " + sum);
    }

    // ---- Lists: 58 over the pages 1, 6, 11, 18, 21, 24, 76 ----

    // 58: 1-5 names, 6-10 values, 11 empty list. The page drawn under it gives the list: 1 and
    // 11 a hero's slots, 21 the dealer's stock, the others the warehouse (with what the dealer
    // pays where it can be sold, else the level it needs); otherwise the mode sent.
    private void showList(UiData ui, int[] args) {
        int mode = args[7];
        if (lastScreen == 1 || lastScreen == 11) {
            mode = 0;
        } else if (lastScreen == 21) {
            mode = 1;
        } else if (lastScreen == 6 || lastScreen == 18 || lastScreen == 24 || lastScreen == 76) {
            mode = 2;
        }
        int h = player.activeMember;
        int shown = 0;
        for (int i = 0; i < 5; i++) {
            short[] r;
            String left;
            String right;
            int leftColour = UI_TEXT;
            int rightColour = UI_VALUE;
            if (mode == 0) {
                r = slotRow(h, i);
                if (empty(r)) {
                    left = SLOT_NAMES[i] + ": trống";
                    leftColour = UI_LOCK;
                    right = null;
                } else {
                    left = itemName(r);
                    leftColour = i == activeSlot[h] ? UI_TITLE : UI_TEXT;
                    right = itemValue(r);
                }
            } else if (mode == 1) {
                r = dealerRowAt(i);
                if (r == null) {
                    left = null;
                    right = null;
                } else {
                    left = itemName(r);
                    right = price(dealerPrice(r));
                    rightColour = canPay(dealerPrice(r)) ? UI_VALUE : UI_BAD;
                }
            } else {
                r = storeRowAt(i);
                if (r == null) {
                    left = null;
                    right = null;
                } else {
                    left = itemName(r);
                    if (lastScreen == 24 || lastScreen == 6 || lastScreen == 76) {
                        right = "+" + salePrice(r);
                    } else {
                        right = "Cấp " + needLevel(r);
                        rightColour = needLevel(r) > heroLevel(h) ? UI_BAD : UI_VALUE;
                    }
                }
            }
            if (left != null) {
                shown++;
            }
            text(ui, 1 + i, left, leftColour);
            text(ui, 6 + i, right != null && right.length() > 0 ? right : null, rightColour);
        }
        text(ui, 11, shown > 0 ? null : mode == 1 ? "Hết hàng" : "Nhà kho trống");
    }

    // 6, 18, 76 (with 58): 5-6 cursor (a1), 7 the warehouse count, 9 gold (6 and 76).
    private void showWarehousePage(UiData ui, int[] args) {
        listHighlight(ui, 5, args[1] >= 0 ? args[1] : storeCursor, storeCount > 0);
        text(ui, 7, "Kho: " + storeCount + "/" + storeCapacity);
        if (ui.variant != 18) {
            text(ui, 9, "Vàng: " + gold);
            text(ui, 3, storeCount > 0 ? "Bán" : null);
        }
    }

    // 11 (with 58): 5-6 cursor on the slot (a2), 7 hero, 9 warehouse count.
    private void showSlotsPage(UiData ui, int[] args) {
        int h = hero(args[1]);
        listHighlight(ui, 5, args[2] >= 0 ? args[2] : selectedSlot, true);
        text(ui, 7, heroName(h) + " - Cấp " + heroLevel(h));
        text(ui, 9, "Kho: " + storeCount + "/" + storeCapacity);
    }

    // 21 (with 58, 78): 8-9 cursor (a1), 11 gold.
    private void showDealerPage(UiData ui, int[] args) {
        listHighlight(ui, 8, args[1] >= 0 ? args[1] : partyCursor, partyCount > 0);
        text(ui, 11, "Vàng: " + gold);
        text(ui, 3, partyCount > 0 ? "Mua" : null);
    }

    // 24 (with 58): 8-9 cursor (a1), 11 gold, 12 warehouse count.
    private void showSellPage(UiData ui, int[] args) {
        listHighlight(ui, 8, args[1] >= 0 ? args[1] : storeCursor, storeCount > 0);
        text(ui, 11, "Vàng: " + gold);
        text(ui, 12, "Kho: " + storeCount + "/" + storeCapacity);
        text(ui, 3, storeCount > 0 ? "Bán" : null);
    }

    // ---- Detail pages and overlays ----

    // 7: 5 the price of a dealer row (mode 1) or a warehouse row (mode 2).
    private void showDetailPage(UiData ui, int[] args) {
        short[] r = args[7] == 1 ? dealerRowAt(args[1]) : args[7] == 2 ? storeRowAt(args[1]) : null;
        if (r == null) {
            text(ui, 5, null);
        } else if (args[7] == 1) {
            text(ui, 5, "Giá: " + price(dealerPrice(r)));
        } else {
            text(ui, 5, "Giá bán: " + salePrice(r));
        }
    }

    // 59: 0 caption, 1-7 item block. Mode 0 hero a1's weapon a2, 1 warehouse line a1.
    private void showWeaponDetail(UiData ui, int[] args) {
        if (args[7] == 1) {
            text(ui, 0, "Trong nhà kho");
            showItem(ui, 1, storeRowAt(args[1]));
        } else {
            int h = hero(args[1]);
            int s = clamp(args[2], 0, 1);
            text(ui, 0, heroName(h) + " - " + SLOT_NAMES[s] + (s == activeSlot[h] ? " (đang dùng)" : ""));
            showItem(ui, 1, slotRow(h, s));
        }
    }

    // 61: 0 caption, 1-7 item block. Mode 0 hero a1's slot a2 (2-4), 1 dealer line a1, 2 the
    // row being bought, 3 warehouse line a1 (the sold row under page 26), 4 a service bought.
    private void showItemDetail(UiData ui, int[] args) {
        short[] r;
        String caption;
        switch (args[7]) {
            case 0: {
                int h = hero(args[1]);
                int s = clamp(args[2], 2, 4);
                r = slotRow(h, s);
                caption = heroName(h) + " - " + SLOT_NAMES[s];
                break;
            }
            case 1:
                r = dealerRowAt(args[1]);
                caption = "Hàng của cửa hàng";
                break;
            case 2:
                r = selected;
                caption = "Món hàng đã chọn";
                break;
            case 4:
                r = selected;
                caption = "Đã mua";
                break;
            default:
                if (lastScreen == 26) {
                    r = soldRow;
                    caption = "Đã bán";
                } else {
                    r = storeRowAt(args[1]);
                    caption = "Trong nhà kho";
                    if (r != null) {
                        System.arraycopy(r, 0, soldRow, 0, Math.min(r.length, soldRow.length));
                    }
                }
                break;
        }
        text(ui, 0, caption);
        showItem(ui, 1, r);
    }

    // 62 / 63: the candidate from the warehouse (a3 = option) for hero a1's slot a2. 0 caption,
    // 1-7 item block, 8 what the slot holds, 9 level warning.
    private void showCandidate(UiData ui, int screen, int[] args) {
        int h = hero(args[1]);
        int s = screen == 62 ? clamp(args[2], 0, 1) : clamp(args[2], 2, 4);
        int o = args[3] >= 0 ? args[3] : optionCursor;
        short[] r = o >= 0 && o < optionCount && o < optionRows.length && optionRows[o] < storeItems.length
                ? storeItems[optionRows[o]] : null;
        text(ui, 0, "Trong nhà kho - " + SLOT_NAMES[s]);
        showItem(ui, 1, r);
        short[] now = slotRow(h, s);
        text(ui, 8, "Đang dùng: " + (empty(now) ? "trống" : itemName(now)));
        int need = r == null ? 0 : screen == 62 ? r[21] : r[2];
        text(ui, 9, need > heroLevel(h) ? "Cần cấp " + need + " (hiện " + heroLevel(h) + ")" : null);
    }

    // 13: mode 8 nothing fits, 9 level too low, 10 changed. 5-6 lines.
    private void showEquipResult(UiData ui, int[] args) {
        int m = args[7] >= 8 ? args[7] : gameFlags[100];
        if (m == 8) {
            text(ui, 5, "Không có món phù hợp", UI_BAD);
            text(ui, 6, "trong nhà kho.");
            keys(ui, 3, "Tiếp tục", "");
        } else if (m == 9) {
            text(ui, 5, "Cấp độ chưa đủ!", UI_BAD);
            text(ui, 6, "Chưa dùng được món này.");
            keys(ui, 3, "Đồng ý", "Trở lại");
        } else {
            text(ui, 5, "Đã thay trang bị!", UI_GOOD);
            text(ui, 6, "Đồ cũ đã vào nhà kho.");
            keys(ui, 3, "Tiếp tục", "");
        }
    }

    // ---- Arms dealer (sub-state 16) ----

    // 22 (with 61): 5 question, 6 price, 7 gold.
    private void showBuyConfirm(UiData ui) {
        text(ui, 5, selected[10] == 16 ? "Mở rộng nhà kho?" : "Mua món này?");
        text(ui, 6, "Giá: " + price(dealerPrice(selected)), canPay(dealerPrice(selected)) ? UI_VALUE : UI_BAD);
        text(ui, 7, "Vàng: " + gold);
    }

    // 23 (with 61): mode = gameFlags[101] (2-8). 5-7 lines.
    private void showDealerResult(UiData ui, int[] args) {
        int m = args[7] >= 2 ? args[7] : gameFlags[101];
        String l1;
        String l2 = null;
        String l3 = null;
        int c1 = UI_TEXT;
        String left = "Tiếp tục";
        String right = "";
        switch (m) {
            case 2:
                l1 = "Đã mua " + itemName(selected) + "!";
                c1 = UI_GOOD;
                l2 = "Trang bị cho " + heroName(player.activeMember) + "?";
                l3 = "Trở lại: cất vào nhà kho";
                left = "Trang bị";
                right = "Cất kho";
                break;
            case 3:
                l1 = "Đã trang bị!";
                c1 = UI_GOOD;
                l2 = "Đồ cũ (nếu có) đã vào kho.";
                break;
            case 4:
                l1 = "Cấp độ chưa đủ!";
                c1 = UI_BAD;
                l2 = "Món đồ đã vào nhà kho.";
                l3 = "Cần cấp " + selected[2] + ".";
                left = "Đồng ý";
                right = "Trở lại";
                break;
            case 5:
                c1 = UI_GOOD;
                if (selected[10] == 18) {
                    l1 = "Cửa hàng đã lên hạng " + (player.upgradeLevel + 1) + "!";
                } else if (selected[10] == 16) {
                    l1 = "Nhà kho đã mở rộng!";
                    l2 = "Sức chứa: " + storeCapacity;
                } else {
                    l1 = "Đã nạp đầy lựu đạn!";
                }
                break;
            case 6: {
                short[] r = dealerRowAt(args[1]);
                l1 = "Không đủ tiền!";
                c1 = UI_BAD;
                l2 = r == null ? null : "Giá " + dealerPrice(r) + ", bạn có " + gold + ".";
                left = "Đồng ý";
                right = "Trở lại";
                break;
            }
            case 7:
                l1 = "Nhà kho đã đầy!";
                c1 = UI_BAD;
                l2 = "Mua thêm chỗ chứa?";
                left = "Mua";
                right = "Trở lại";
                break;
            default:
                l1 = "Nhà kho đã đầy!";
                c1 = UI_BAD;
                l2 = "Không thể mở rộng thêm.";
                break;
        }
        text(ui, 5, l1, c1);
        text(ui, 6, l2);
        text(ui, 7, l3, UI_HINT);
        keys(ui, 3, left, right);
    }

    // 25 (sell prompt) / 26 (sold), with 61: 5-7 lines.
    private void showSale(UiData ui, short[] r, boolean sold) {
        int value = r == null ? 0 : salePrice(r);
        text(ui, 5, sold ? "Đã bán!" : "Bán món này?", sold ? UI_GOOD : UI_TEXT);
        text(ui, 6, sold ? "+" + value + " vàng" : "Giá bán: " + value, UI_VALUE);
        text(ui, 7, "Vàng: " + gold, UI_VALUE);
    }

    // ---- Upgrade shop (sub-state 15) ----

    // 27-30: hero a1's weapon a2. 5 caption, 6-12 item block, 13-14 message (28-30).
    private void showUpgrade(UiData ui, int screen, int[] args) {
        int h = hero(args[1]);
        int s = clamp(args[2], 0, 1);
        short[] w = slotRow(h, s);
        text(ui, 5, heroName(h) + " - " + SLOT_NAMES[s]);
        showItem(ui, 6, w);
        if (screen == 27) {
            text(ui, 13, null);
            text(ui, 14, null);
        } else if (screen == 30 && args[7] == 2) {
            text(ui, 13, "Không đủ tiền!", UI_BAD);
            text(ui, 14, empty(w) ? null : "Cần " + upgradeCost(w) + " vàng, bạn có " + gold + ".");
        } else if (screen == 30) {
            text(ui, 13, "Vũ khí đã đạt cấp tối đa!", UI_TITLE);
            text(ui, 14, null);
        } else {
            text(ui, 13, "Nâng cấp thành công!", UI_GOOD);
            text(ui, 14, "Vàng còn lại: " + gold);
        }
    }

    // 64 (over 27): 0 upgrades, 1 damage now and after, 2 fee, 3 gold, 4 the switch hint.
    private void showUpgradeFee(UiData ui, int[] args) {
        int h = hero(args[1]);
        short[] w = slotRow(h, clamp(args[2], 0, 1));
        if (empty(w)) {
            for (int k = 0; k < 4; k++) {
                text(ui, k, null);
            }
        } else {
            int next = w[19] < 20 ? w[19] + 1 : w[19] * 105 / 100;
            boolean top = w[18] >= 9;
            text(ui, 0, "Nâng cấp: " + w[18] + "/9");
            text(ui, 1, top ? "Sát thương: " + w[19] : "Sát thương: " + w[19] + " -> " + next);
            text(ui, 2, top ? "Đã đạt cấp tối đa" : "Phí: " + price(upgradeCost(w)),
                    top || canPay(upgradeCost(w)) ? UI_VALUE : UI_BAD);
            text(ui, 3, "Vàng: " + gold);
        }
        text(ui, 4, empty(slotRow(h, 1)) ? null : "7: Đổi vũ khí");
    }

    // 65: the soft keys of the upgrade shop's result pages (mode 0) and of the lucky draw's
    // steps (mode 1), by their state.
    private void showSoftKeys(UiData ui) {
        String left = "Tiếp tục";
        String right = "";
        if (subState[0] == 15) {
            if (gameFlags[105] == 2) {
                left = "Đồng ý";
                right = "Trở lại";
            }
        } else {
            switch (gameFlags[99]) {
                case 6: left = "Mua"; right = "Trở lại"; break;
                case 8:
                case 12:
                case 13: left = "Có"; right = "Không"; break;
                case 9: left = "Trang bị"; right = "Cất kho"; break;
                case 11: left = "Đồng ý"; right = "Tiếp tục"; break;
                default: break;
            }
        }
        keys(ui, 0, left, right);
    }

    // ---- Lucky draw (sub-state 17) ----

    // 31 (with 66): 5-6 cursor on category menuPos, 10 gold, 11 warehouse.
    private void showDrawCategories(UiData ui) {
        highlight(ui, 5, 20, 60 + 36 * clamp(menuPos, 0, 2), true);
        showGoldAndStore(ui, 10, 11);
    }

    // 66: 0-2 the weapon kinds hero a1 can draw.
    private void showDrawKinds(UiData ui, int[] args) {
        int[] kinds = DRAW_KINDS[hero(args[1])];
        for (int i = 0; i < 3; i++) {
            text(ui, i, nameOf(WEAPON_NAMES, kinds[i]), i == menuPos ? UI_TITLE : UI_TEXT);
        }
    }

    // The row won (pickList[1]) of the catalog, or null.
    private short[] prize() {
        return pickList[1] >= 0 && pickList[1] < itemTable.length ? itemTable[pickList[1]] : null;
    }

    // 32, 33, 37-43: 5-8 message lines of the draw's steps.
    private void showDrawNotice(UiData ui, int screen, int[] args) {
        short[] w = prize();
        String name = w == null ? "" : itemName(w);
        int cost = w == null ? 0 : drawCost(w);
        String[] l = new String[4];
        int c0 = UI_TEXT;
        switch (screen) {
            case 32:
                l[0] = "Quay thêm lần nữa?";
                l[1] = "Vàng: " + gold;
                l[2] = "Kho: " + storeCount + "/" + storeCapacity;
                break;
            case 33:
                if (args[7] == 2 || storeCount >= storeCapacity) {
                    l[0] = "Nhà kho đã đầy!";
                    c0 = UI_BAD;
                    l[1] = "Hãy bán bớt đồ trong kho.";
                } else {
                    l[0] = "Hãy chọn loại khác.";
                }
                break;
            case 37:
                l[0] = name;
                c0 = UI_TITLE;
                l[1] = "Giá: " + price(cost);
                l[2] = "Vàng: " + gold;
                l[3] = "Mua vũ khí này?";
                colour(ui, 6, canPay(cost) ? UI_TEXT : UI_BAD);
                break;
            case 38:
                l[0] = "Không đủ tiền!";
                c0 = UI_BAD;
                l[1] = "Cần " + cost + " vàng,";
                l[2] = "bạn có " + gold + ".";
                break;
            case 39:
                l[0] = "Hủy lượt quay này?";
                break;
            case 40:
                l[0] = "Đã mua " + name + "!";
                c0 = UI_GOOD;
                l[1] = "Trang bị ngay cho " + heroName(player.activeMember) + "?";
                l[2] = "Trở lại: cất vào nhà kho";
                break;
            case 41:
                if ((args[7] >= 10 ? args[7] : gameFlags[99]) == 11) {
                    l[0] = "Cấp độ chưa đủ!";
                    c0 = UI_BAD;
                    l[1] = "Vũ khí đã vào nhà kho.";
                    l[2] = w == null ? null : "Cần cấp " + w[21] + ".";
                } else {
                    l[0] = "Đã trang bị " + name + "!";
                    c0 = UI_GOOD;
                    l[1] = "Vũ khí cũ đã vào nhà kho.";
                }
                break;
            case 42:
                l[0] = "Bỏ qua vũ khí này?";
                l[1] = "Bạn sẽ không mua nó.";
                break;
            default:
                l[0] = "Quay lại chọn loại?";
                break;
        }
        for (int k = 0; k < 4; k++) {
            if (k == 1 && screen == 37) {
                text(ui, 5 + k, l[k]);
            } else {
                text(ui, 5 + k, l[k], k == 0 ? c0 : UI_TEXT);
            }
        }
    }

    // 34 (spinning) / 35 (stopping): 3 key, 5 category, 6 status, 9-12 the names on the reel
    // (rows 39 px apart moving up at gameFlags[94] px a frame; the stop line is at y 172), 13 gold,
    // 15 the name on the stop line (shown above the reel, which GameScreen2 draws over).
    private void showReel(UiData ui, int screen) {
        int n = itemTable.length;
        int phase = gameFlags[91];
        boolean stopped = screen == 35 && (phase == 12 || phase == 0);
        int won = clamp(gameFlags[95], 0, n - 1);
        if (stopped) {
            reelPos = ((won - 1 + n) % n) * 39;
        } else {
            reelPos += gameFlags[94];
            if (reelPos < 0 || reelPos >= n * 39) {
                reelPos = (reelPos % (n * 39) + n * 39) % (n * 39);
            }
        }
        int top = reelPos / 39;
        int off = reelPos % 39;
        for (int k = 0; k < 4; k++) {
            int i = (top + k) % n;
            text(ui, 9 + k, itemName(itemTable[i]), stopped && i == won ? UI_TITLE : UI_TEXT);
            moveTo(ui, 9 + k, 120, 133 - off + 39 * k + 11);
        }
        // The name on the stop line, above the reel.
        text(ui, 15, itemName(itemTable[(top + (off <= 19 ? 1 : 2)) % n]));
        text(ui, 5, "Loại: " + nameOf(WEAPON_NAMES, gameFlags[98]));
        if (screen == 34) {
            text(ui, 6, phase == 6 ? "Nhấn 5 để dừng!" : "Đang quay...");
            keys(ui, 3, phase == 6 ? "Dừng" : "", "");
            show(ui, 14, phase == 6);
        } else {
            text(ui, 6, stopped ? "Trúng: " + itemName(itemTable[won]) : "Đang dừng...");
        }
        text(ui, 13, "Vàng: " + gold);
    }

    // 69 (with 36): 0 caption, 1-7 the prize, 8 price, 9 the hero's weapon, 10 level warning.
    private void showDrawPrize(UiData ui, int[] args) {
        int h = hero(args[1]);
        short[] w = prize();
        text(ui, 0, "Vũ khí trúng thưởng");
        showItem(ui, 1, w);
        text(ui, 8, w == null ? null : "Giá: " + price(drawCost(w)), w != null && canPay(drawCost(w)) ? UI_VALUE : UI_BAD);
        short[] now = slotRow(h, clamp(activeSlot[h], 0, 1));
        text(ui, 9, "Đang dùng: " + itemName(now));
        text(ui, 10, w != null && w[21] > heroLevel(h) ? "Cần cấp " + w[21] + " để trang bị" : null);
    }

    // ---- Hero selection (sub-states 12-14) ----

    // 44 / 45: 5-6 cursor on hero a1, 7-9 names.
    private void showHeroChoice(UiData ui, int[] args) {
        int h = clamp(args[1], 0, 2);
        highlight(ui, 5, 6 + 76 * h, 30, true);
        for (int i = 0; i < 3; i++) {
            text(ui, 7 + i, HERO_NAMES[i], i == h ? UI_TITLE : i < player.memberCount ? UI_TEXT : UI_LOCK);
        }
    }

    // 57: hero a2; a1 1 once chosen. 0 name, 1 role, 2 "chosen".
    private void showHeroName(UiData ui, int[] args) {
        int h = hero(args[2]);
        text(ui, 0, heroName(h));
        text(ui, 1, nameOf(HERO_ROLES, h));
        text(ui, 2, args[1] == 1 ? "Đã chọn!" : null);
    }

    // 70: hero a1. 0-5 lines.
    private void showHeroNumbers(UiData ui, int[] args) {
        int h = hero(args[1]);
        short[] w1 = weaponTable[h][clamp(activeSlot[h], 0, 1)];
        short[] w2 = weaponTable[h][1 - clamp(activeSlot[h], 0, 1)];
        short[] bag = equipped[h][0];
        text(ui, 0, "Cấp độ: " + heroLevel(h));
        text(ui, 1, "Máu: " + player.memberHp[h][0] + "/" + player.memberHp[h][1]);
        text(ui, 2, "Kinh nghiệm: " + player.levelProgress[h] + "/" + player.levelThreshold[h]);
        text(ui, 3, "Vũ khí: " + itemName(w1));
        text(ui, 4, "Vũ khí 2: " + (empty(w2) ? "trống" : itemName(w2)));
        text(ui, 5, "Lựu đạn: " + (empty(bag) ? "không có" : bag[8] + "/" + bag[5]));
    }

    // 71: hero a1's weapon a2. 0 caption, 1-7 item block.
    private void showHeroWeapon(UiData ui, int[] args) {
        int h = hero(args[1]);
        int s = clamp(args[2], 0, 1);
        int count = empty(slotRow(h, 1)) ? 1 : 2;
        text(ui, 0, "Vũ khí " + (s + 1) + "/" + count + (s == activeSlot[h] ? " (đang dùng)" : ""));
        showItem(ui, 1, slotRow(h, s));
    }

    // ---- Campaign, stage map, map list ----

    // 51: 5-6 cursor on campaign a1, 7-9 names, 10-12 tiers (locked above cursorState[1]).
    private void showCampaigns(UiData ui, int[] args) {
        int sel = clamp(args[1], 0, 2);
        highlight(ui, 5, 20, 64 + 50 * sel, true);
        for (int i = 0; i < 3; i++) {
            boolean locked = i > cursorState[1];
            text(ui, 7 + i, "Chiến dịch " + (i + 1), locked ? UI_LOCK : i == sel ? UI_TITLE : UI_TEXT);
            text(ui, 10 + i, locked ? "Chưa mở" : TIER_NAMES[i], locked ? UI_LOCK : UI_HINT);
        }
    }

    // 47: 7-17 area markers (open or not), 18-20 hero, level, campaign, 21-22 note on the
    // selected area, 23-24 and 36-38 the new-area notice (gameFlags[46]; 36 the area just
    // opened, areaId), 3-4 keys.
    private void showStageMap(UiData ui, int[] args) {
        int t = tier();
        for (int a = 0; a <= BASE_AREA && a < stageInfo[t].length; a++) {
            colour(ui, 7 + a, stageInfo[t][a][2] == 0 ? UI_LOCK : a == BASE_AREA ? UI_BASE : UI_OPEN);
        }
        int h = hero(args[1]);
        text(ui, 18, heroName(h));
        text(ui, 19, "Cấp " + heroLevel(h));
        text(ui, 20, TIER_NAMES[t]);
        int area = stageArea[clamp(currentStage[t], 0, stageArea.length - 1)];
        boolean notice = gameFlags[46] != 0;
        boolean open = stageInfo[t][area][2] != 0;
        if (notice || open && area != BASE_AREA) {
            text(ui, 21, null);
            text(ui, 22, null);
        } else if (area == BASE_AREA) {
            text(ui, 21, "Mua bán, nâng cấp,");
            text(ui, 22, "thay trang bị.");
        } else {
            text(ui, 21, "Khu vực này");
            text(ui, 22, "chưa mở.");
        }
        show(ui, 23, notice);
        show(ui, 24, notice);
        text(ui, 36, notice ? nameOf(stageNames, areaId) : null);
        show(ui, 37, notice);
        show(ui, 38, notice);
        keys(ui, 3, notice ? "Tiếp tục" : open ? "Chọn" : "", notice ? "" : "Trở lại");
    }

    // 48: area a4; 1 title, 5-6 cursor on mapListRow, 7-9 maps of the window mapListRows,
    // 10-12 their best or "locked" (past areaProgress[tier][area][1]), 14 area total.
    private void showMapList(UiData ui, int[] args) {
        int area = args[4] >= 0 && args[4] < areaMaps.length ? args[4] : areaId;
        int unlocked = areaProgress[tier()][area][1];
        int cur = clamp(mapListRow, 0, 2);
        boolean curOpen = false;
        text(ui, 1, nameOf(stageNames, area));
        for (int i = 0; i < 3; i++) {
            int idx = i < mapListRows.length ? mapListRows[i] : -1;
            if (idx < 0 || idx >= areaMaps[area].length) {
                text(ui, 7 + i, null);
                text(ui, 10 + i, null);
                continue;
            }
            boolean locked = idx > unlocked;
            int map = areaMaps[area][idx];
            int best = map >= 0 && map < bestScores.length ? bestScores[map] : 0;
            if (i == cur) {
                curOpen = !locked;
            }
            text(ui, 7 + i, "Màn " + (idx + 1), locked ? UI_LOCK : i == cur ? UI_TITLE : UI_TEXT);
            text(ui, 10 + i, locked ? "Chưa mở" : "Kỷ lục: " + best, locked ? UI_LOCK : UI_VALUE);
        }
        highlight(ui, 5, 10, 58 + 44 * cur, true);
        text(ui, 14, "Tổng khu vực: " + areaTotals[area]);
        keys(ui, 3, curOpen ? "Chọn" : "", "Trở lại");
    }

    // ---- Results and banner ----

    // 49: page 0 (gameFlags[102] 0) the stage total, page 1 the two bonus objectives. 5-11.
    private void showResults(UiData ui, int[] args) {
        int map = lastStage;
        int total = gameFlags[51];
        int best = map >= 0 && map < bestScores.length ? bestScores[map] : 0;
        String[] l = new String[7];
        int[] c = new int[] { UI_TEXT, UI_TEXT, UI_TITLE, UI_VALUE, UI_GOOD, UI_TEXT, UI_VALUE };
        if (gameFlags[102] == 0) {
            l[0] = mapTitle(map);
            l[1] = heroName(player.activeMember) + " - Cấp " + heroLevel(player.activeMember);
            l[2] = "Điểm: " + total;
            l[3] = "Kỷ lục: " + best;
            l[4] = total > 0 && total >= best ? "Kỷ lục mới!" : null;
        } else {
            int a = 0;
            int b = 0;
            if (args[7] == 1) {
                a = args[1];
                b = args[3];
            } else if (map >= 0 && 2 * map + 1 < stageGoals.length) {
                a = stageGoals[2 * map];
                b = stageGoals[2 * map + 1];
            }
            boolean metA = a >= 0 && a < unlocks.length && unlocks[a] == 1;
            boolean metB = b >= 0 && b < unlocks.length && unlocks[b] == 1;
            l[0] = "Mục tiêu thưởng";
            c[0] = UI_TITLE;
            l[1] = goalName(a);
            l[2] = metA ? "Đạt: +2000" : "Không đạt";
            c[2] = metA ? UI_GOOD : UI_BAD;
            l[3] = goalName(b);
            c[3] = UI_TEXT;
            l[4] = metB ? "Đạt: +2000" : "Không đạt";
            c[4] = metB ? UI_GOOD : UI_BAD;
            l[5] = "Tổng điểm: " + total;
            l[6] = "Kỷ lục: " + best;
        }
        for (int k = 0; k < 7; k++) {
            text(ui, 5 + k, l[k], c[k]);
        }
    }

    // 50: the area just finished (gameFlags[73]). 5-8 lines.
    private void showAreaResults(UiData ui) {
        int area = clamp(gameFlags[73], 0, areaTotals.length - 1);
        text(ui, 5, nameOf(stageNames, area), UI_TITLE);
        text(ui, 6, "Khu vực đã hoàn thành!", UI_GOOD);
        text(ui, 7, "Tổng điểm: " + areaTotals[area]);
    }

    // 52: gameFlags[47] 1 press OK, 2 next campaign open, 3 all done. 3-4 lines.
    private void showBanner(UiData ui) {
        switch (gameFlags[47]) {
            case 1:
                text(ui, 3, "Nhấn 5 để tiếp tục");
                text(ui, 4, null);
                break;
            case 2:
                text(ui, 3, "Chiến dịch mới đã mở!");
                text(ui, 4, "Nhấn 5 để tiếp tục");
                break;
            case 3:
                text(ui, 3, "Bạn đã hoàn thành mọi chiến dịch!");
                text(ui, 4, "Nhấn 5 về menu chính");
                break;
            default:
                text(ui, 3, null);
                text(ui, 4, null);
                break;
        }
    }

    // ---- Main-menu and pause pages ----

    // 10: 5-6 cursor on entry a1, 7-11 entries.
    private void showPauseMenu(UiData ui, int[] args) {
        int row = clamp(args[1] >= 0 ? args[1] : menuCursor[2], 0, 4);
        highlight(ui, 5, 20, 76 + 32 * row, true);
        for (int i = 0; i < 5; i++) {
            colour(ui, 7 + i, i == row ? UI_TITLE : UI_TEXT);
        }
    }

    // 53 / 55 (a1 0 help, 1 about): 1 title, 5 page modeIndex, 6-8 its tips, 9 version.
    private void showHelp(UiData ui, int screen, int[] args) {
        boolean about = screen == 55 && args[1] == 1;
        int page = clamp(modeIndex, 0, 2);
        text(ui, 1, about ? "Giới thiệu" : "Trợ giúp");
        text(ui, 5, about ? null : "< " + (page + 1) + "/3 >");
        for (int k = 0; k < 3; k++) {
            text(ui, 6 + k, about ? null : HELP_TIPS[page][k]);
        }
        show(ui, 9, about);
    }

    // 54 / 56: 5 the music volume.
    private void showVolume(UiData ui) {
        int v = SoundPlayer.getVolume((byte) 1);
        text(ui, 5, v <= 0 ? "Âm lượng: tắt" : "Âm lượng: " + v + "/4");
    }

    // 74: the cheat offers (text by GameScreen2) or, with mode 1, the save notice. 3-4 keys.
    private void showMessageBox(UiData ui, int[] args) {
        boolean saved = args[7] == 1 && subState[0] == 26;
        show(ui, 5, saved);
        show(ui, 6, saved);
        if (saved) {
            keys(ui, 3, "", "");
        } else if (nextScene == 0) {
            keys(ui, 3, "Đồng ý", "Từ chối");
        } else if (nextScene == 1 && gamePhase != 2) {
            keys(ui, 3, "", "");
        } else {
            keys(ui, 3, "Tiếp tục", "");
        }
    }

    // 75: 5-6 cursor on cursorPos (0 save, 1 back), 7-8 entries.
    private void showSavePage(UiData ui, int[] args) {
        int c = clamp(args[1] >= 0 ? args[1] : cursorPos, 0, 1);
        highlight(ui, 5, 40, 104 + 36 * c, true);
        colour(ui, 7, c == 0 ? UI_TITLE : UI_TEXT);
        colour(ui, 8, c == 1 ? UI_TITLE : UI_TEXT);
    }
}
