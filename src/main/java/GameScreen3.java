// This file holds the first of fifteen parts of the GameScreen3 class. Members declared in the other
// parts may be used here without a declaration in this file. The listed members below are declared
// in those parts and are used by the code in this file:
//   public final void setLastFrameDuration(int frames, int x, int y)
//   public final void drawCursor(int x, int y, int z)
public class GameScreen3 extends BaseScreen {

    private int currentIndex = 0;
    private static int[] sharedLevelData = null;

    public final void loadImages() {
        if (null == images[0]) {
            // Only slot 0 is loaded lazily, and only once; the sprite set is handed the array on
            // every call, loaded or not.
            images[0] = loadImage("/s60/01.png");
        }
        sprites.setImages(images);
    }

    public final void applyPickup(Party party) {
        int w;
        int h;
        int x;
        int y;
        int hh;
        int sh;
        int sx;
        int sy;
        if (party == null) {
            return;
        }
        // The pickup is live only while active and flag 2 is set; consuming it clears both, so one
        // item cannot be collected twice.
        if (party.active && party.stateFlags[2]) {
            w = spriteDefs[party.spriteId].hitBoxes[party.frame][2] - spriteDefs[party.spriteId].hitBoxes[party.frame][0];
            h = spriteDefs[party.spriteId].hitBoxes[party.frame][3] - spriteDefs[party.spriteId].hitBoxes[party.frame][1];
            // Facing 1 mirrors the hit box about posX. With a box of [2,0,10,16] and posX 100,
            // facing 1 gives x 90, otherwise x 102; the width is 8 either way.
            x = party.facing == 1 ? party.posX - spriteDefs[party.spriteId].hitBoxes[party.frame][2] : party.posX + spriteDefs[party.spriteId].hitBoxes[party.frame][0];
            y = party.posY - spriteDefs[party.spriteId].hitBoxes[party.frame][1];
            hh = spriteDefs[state.spriteId].hitBoxes[state.frame][3] - spriteDefs[state.spriteId].hitBoxes[state.frame][1];
            // The player's box mirrors unless facing is 2, the opposite test from the pickup's box
            // above.
            sh = state.facing == 2 ? state.posX + spriteDefs[state.spriteId].hitBoxes[state.frame][0] : state.posX - spriteDefs[state.spriteId].hitBoxes[state.frame][2];
            sy = state.posY - spriteDefs[state.spriteId].hitBoxes[state.frame][1];
            sx = spriteDefs[state.spriteId].hitBoxes[state.frame][2] - spriteDefs[state.spriteId].hitBoxes[state.frame][0];
            // checkCollision signals an overlap by returning 1000; any other value means no
            // contact.
            if (checkCollision(party.layer, x, y, w, h, state.layer, sh, sy, sx, hh, 4) == 1000) {
                // This effect plays on any contact while the cooldown is spent, whether or not the
                // player is firing.
                if (state.cooldowns[39][8] <= 0) {
                    spawnEffect(state, 8, 109, state.posX, state.posY, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                    setLastFrameDuration(79, 109, 1);
                }
                if (state.firing) {
                    if (party.spriteId == 64) {
                        // The cap is stat 5 scaled by the summed bonus percent. With stat 5 at 100
                        // and a bonus of 50, the cap is 50: a value of 49 becomes 52 and is
                        // clamped to 50.
                        if (stats[state.slot][0][8] < stats[state.slot][0][5] * (baseBonus[12] + extraBonus[12]) / 100) {
                            stats[state.slot][0][8] = (short) (stats[state.slot][0][8] + 3);
                            if (stats[state.slot][0][8] > stats[state.slot][0][5] * (baseBonus[12] + extraBonus[12]) / 100) {
                                stats[state.slot][0][8] = (short) (stats[state.slot][0][5] * (baseBonus[12] + extraBonus[12]) / 100);
                            }
                            vars[71] = 0;
                            state.firing = false;
                            drawCursor(vars[86], 88, 79);
                            party.active = false;
                            party.stateFlags[2] = false;
                        } else {
                            sprites.history = true;
                        }
                    } else if (party.spriteId == 65) {
                        if (state.ammo[state.slot][0] < state.ammo[state.slot][1]) {
                            state.ammo[state.slot][0] = state.ammo[state.slot][1];
                            drawCursor(vars[86], 91, 79);
                            pickups++;
                            party.active = false;
                            party.stateFlags[2] = false;
                        } else {
                            sprites.warning = true;
                        }
                    } else if (party.spriteId == 66) {
                        if (state.ammo[state.slot][0] < state.ammo[state.slot][1]) {
                            state.ammo[state.slot][0] = state.ammo[state.slot][0] + 200;
                            drawCursor(vars[86], 90, 79);
                            pickups++;
                            party.active = false;
                            party.stateFlags[2] = false;
                        } else {
                            sprites.warning = true;
                        }
                    } else if (party.spriteId == 67) {
                        if (state.ammo[state.slot][0] < state.ammo[state.slot][1]) {
                            state.ammo[state.slot][0] = state.ammo[state.slot][0] + 50;
                            drawCursor(vars[86], 89, 79);
                            pickups++;
                            party.active = false;
                            party.stateFlags[2] = false;
                        } else {
                            sprites.warning = true;
                        }
                    }
                    // Any branch can push ammo past its maximum (+200 or +50), so this clamps it
                    // back to ammo[slot][1].
                    if (state.ammo[state.slot][0] > state.ammo[state.slot][1]) {
                        state.ammo[state.slot][0] = state.ammo[state.slot][1];
                    }
                }
            }
        }
    }

    public final void selectWeapon(Party party) {
        int w;
        int h;
        int x;
        int y;
        int hh;
        int sh;
        int sx;
        int sy;
        if (party == null) {
            return;
        }
        if (party.active && party.stateFlags[2]) {
            w = spriteDefs[party.spriteId].hitBoxes[party.frame][2] - spriteDefs[party.spriteId].hitBoxes[party.frame][0];
            h = spriteDefs[party.spriteId].hitBoxes[party.frame][3] - spriteDefs[party.spriteId].hitBoxes[party.frame][1];
            x = party.facing == 1 ? party.posX - spriteDefs[party.spriteId].hitBoxes[party.frame][2] : party.posX + spriteDefs[party.spriteId].hitBoxes[party.frame][0];
            y = party.posY - spriteDefs[party.spriteId].hitBoxes[party.frame][1];
            hh = spriteDefs[state.spriteId].hitBoxes[state.frame][3] - spriteDefs[state.spriteId].hitBoxes[state.frame][1];
            sh = state.facing == 2 ? state.posX + spriteDefs[state.spriteId].hitBoxes[state.frame][0] : state.posX - spriteDefs[state.spriteId].hitBoxes[state.frame][2];
            sy = state.posY - spriteDefs[state.spriteId].hitBoxes[state.frame][1];
            sx = spriteDefs[state.spriteId].hitBoxes[state.frame][2] - spriteDefs[state.spriteId].hitBoxes[state.frame][0];
            if (checkCollision(party.layer, x, y, w, h, state.layer, sh, sy, sx, hh, 4) == 1000) {
                // Confirming changes the weapon outright; otherwise contact may only set a prompt
                // (vars[65]).
                if (isKeyDown(53) == 1 || isKeyDown(-5) == 1) {
                    selectSlot(slotIndex, 0);
                    if (party.spriteId == 154 || party.spriteId == 155 || party.spriteId == 156 || party.spriteId == 171) {
                        // Ids 154..156 map to 0..2; 171 gives 17, which is clamped to 3. The 132
                        // group maps the same way, with 170 to 3.
                        vars[106] = (short) (party.spriteId - 154 > 3 ? 3 : party.spriteId - 154);
                        weaponChanged = true;
                    } else if (party.spriteId == 132 || party.spriteId == 133 || party.spriteId == 134 || party.spriteId == 170) {
                        vars[106] = (short) (party.spriteId - 132 > 3 ? 3 : party.spriteId - 132);
                        weaponChanged = true;
                    }
                    // For any other sprite id vars[106] keeps its earlier value, and that value's
                    // commands and sound still run.
                    if (vars[106] == 0) {
                        vars[104] = 0;
                        vars[105] = 0;
                        sendCommand(27, state.slot, ammoLimits[state.slot], -1, -1, -1, -1, -1);
                        sendCommand(64, state.slot, ammoLimits[state.slot], -1, -1, -1, -1, -1);
                    } else if (vars[106] == 1) {
                        vars[101] = 0;
                        weaponIndex = 0;
                        setSlotValue(slotTable, slotValues, -1);
                        sendCommand(21, 0, -1, -1, -1, -1, -1, -1);
                        sendCommand(58, -1, -1, -1, -1, -1, -1, 1);
                        sendCommand(78, state.nextWeapon, -1, -1, -1, -1, -1, -1);
                    } else if (vars[106] == 2) {
                        menuPos = 0;
                        sendCommand(31, state.slot, 0, -1, -1, -1, -1, -1);
                        sendCommand(66, state.slot, -1, -1, -1, -1, -1, -1);
                    } else if (vars[106] == 3) {
                        subMenuPos = 0;
                        vars[100] = 0;
                        sendCommand(11, state.slot, 0, -1, -1, -1, -1, -1);
                        sendCommand(58, state.slot, -1, -1, -1, -1, -1, 0);
                    }
                    inputBuffer[2] = 0;
                    clearBuffer(keyBuffer, 4);
                    // soundIds is indexed by vars[106], so it needs at least four entries.
                    playSound(soundTable, soundIds[vars[106]]);
                } else if (vars[17] == 0 && (vars[68] & 2) == 2) {
                    if (party.spriteId == 154 || party.spriteId == 155 || party.spriteId == 156 || party.spriteId == 171) {
                        vars[69] = (short) (party.spriteId - 154 > 3 ? 3 : party.spriteId - 154);
                        if (vars[69] == 0) {
                            if ((vars[68] & 8) == 0 && vars[65] == 0) {
                                vars[65] = 4;
                            }
                        } else if (vars[69] == 1) {
                            if ((vars[68] & 4) == 0 && vars[65] == 0) {
                                vars[65] = 3;
                            }
                        } else if (vars[69] == 2) {
                            if ((vars[68] & 16) == 0 && vars[65] == 0) {
                                vars[65] = 5;
                            }
                        } else if (vars[69] == 3 && (vars[68] & 32) == 0 && vars[65] == 0) {
                            vars[65] = 6;
                        }
                    } else if (party.spriteId == 132 || party.spriteId == 133 || party.spriteId == 134 || party.spriteId == 170) {
                        vars[69] = (short) (party.spriteId - 132 > 3 ? 3 : party.spriteId - 132);
                        if (vars[69] == 0) {
                            if ((vars[68] & 8) == 0 && vars[65] == 0) {
                                vars[65] = 4;
                            }
                        } else if (vars[69] == 1) {
                            if ((vars[68] & 4) == 0 && vars[65] == 0) {
                                vars[65] = 3;
                            }
                        } else if (vars[69] == 2) {
                            if ((vars[68] & 16) == 0 && vars[65] == 0) {
                                vars[65] = 5;
                            }
                        } else if (vars[69] == 3 && (vars[68] & 32) == 0 && vars[65] == 0) {
                            vars[65] = 6;
                        }
                    }
                }
            }
        }
    }

    public final void levelUp() {
        // The level rises only when progress strictly exceeds the threshold and ammo[0] is above
        // zero.
        if (state.levelProgress[state.slot] <= state.levelThreshold[state.slot] || state.ammo[state.slot][0] <= 0) {
            return;
        }
        state.stateFlags[10] = true;
        state.stateFlags[9] = false;
        state.level[state.slot]++;
        if (state.level[state.slot] > 99) {
            state.level[state.slot] = 99;
        }
        // With level 5 the next threshold is 5*5*10+50 = 300. Progress resets to 0, so any excess
        // is dropped.
        state.levelThreshold[state.slot] = state.level[state.slot] * state.level[state.slot] * 10 + 50;
        state.levelProgress[state.slot] = 0;
        // Both current and maximum ammo are set to the new maximum. With level 5, levelScale 10
        // and a bonus of 100: (50+90)*100/100 = 140.
        state.ammo[state.slot][0] = (state.level[state.slot] * levelScale[state.spriteId] + 90) * (baseBonus[7] + extraBonus[7]) / 100;
        state.ammo[state.slot][1] = (state.level[state.slot] * levelScale[state.spriteId] + 90) * (baseBonus[7] + extraBonus[7]) / 100;
        // Movement and pending shots are cancelled and horizontal velocity is zeroed, so the
        // level-up effect plays in place.
        state.canMove = false;
        pendingShot = false;
        shotReady = false;
        state.velocities[0] = 0;
        // After the clamp above, the level is at most 99, so the effect always plays.
        if (state.level[state.slot] <= 99) {
            spawnEffect(state, 1, 4, state.posX, state.posY, state.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
            setLastFrameDuration(79, 4, 1);
        }
    }

}
