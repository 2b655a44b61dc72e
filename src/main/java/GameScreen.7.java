public final class GameScreen extends GameScreen3 {
    private static int[] _temp = null;

    // Fills the entity's free projectile slots for its current attack and sets up their effects.
    private void applyActorTurn(Entity entity) {
        JumpController object = null;
        Party object2 = null;
        // Only type 0 is treated as a JumpController and only types 2 to 78 as a Party. Any other
        // type leaves both references null, and the method then does nothing.
        if (entity.type >= 2 && entity.type <= 78) {
            object2 = (Party) entity;
        }
        if (entity.type == 0) {
            object = (JumpController) entity;
        }
        if (object != null || object2 != null) {
            // n counts the slots claimed during this call. The first block and the second block
            // share it, so slots claimed in the first block also count against the second block's
            // cap.
            int n = 0;
            // This block claims extra slots for the animation in animIndex2. Each claimed slot
            // uses one unit of stageStats[..][0][8]. No more than stageStats[..][0][9] slots are
            // claimed per call.
            if (entity.active2) {
                int n2 = entity.animIndex2;
                // Slots are only filled on a frame whose frameTable entry [0] is 0. The stock must
                // be above zero and the slot row for this animation must exist.
                if (stageStats[state.playerIndex][0][8] > 0 && sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][0] == 0 && entity.tileData2[n2] != null) {
                    for (int i = 0; i < entity.tileData2[n2].length; ++i) {
                        // _temp is bound to the slot array itself, not to a copy, so every later
                        // write changes entity.tileData2 directly. A slot counts as free only
                        // while element 0 is 0. Occupied slots, and any slot past the per-call
                        // cap, are skipped without touching n.
                        if ((GameScreen._temp = entity.tileData2[n2][i])[0] != 0 || n >= stageStats[state.playerIndex][0][9]) continue;
                        // Setting element 0 to 1 claims the slot, so later passes skip it until
                        // something clears it.
                        GameScreen._temp[0] = 1;
                        GameScreen._temp[1] = entity.x - sprites[0].collisionRects[sprites[0].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[object.scaleIndex];
                        GameScreen._temp[2] = entity.y - sprites[0].collisionRects[sprites[0].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                        // Elements 3 and 4 begin equal to the spawn point in 1 and 2.
                        GameScreen._temp[3] = GameScreen._temp[1];
                        GameScreen._temp[4] = GameScreen._temp[2];
                        GameScreen._temp[5] = entity.side;
                        GameScreen._temp[6] = 0;
                        GameScreen._temp[10] = 10;
                        // Integer math, multiplied before divided. For example,
                        // stageStats[..][0][6] = 40 with powerA[8] + powerB[8] = 25 gives 40 * 25
                        // / 50 = 20.
                        GameScreen._temp[15] = stageStats[state.playerIndex][0][6] * (powerA[8] + powerB[8]) / 50;
                        // Element 14 is a one-time latch. The initial value in element 12 is
                        // written only the first time this slot is ever filled. A reused slot
                        // keeps its earlier value.
                        if (GameScreen._temp[14] == 0) {
                            GameScreen._temp[12] = stats[n2][2];
                            GameScreen._temp[14] = 1;
                        }
                        GameScreen._temp[11] = 94;
                        GameScreen._temp[7] = ids[stageStats[state.playerIndex][0][3]];
                        // The effect is queued with the ids just stored in elements 11 and 7, so
                        // those two must be set before this call.
                        queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                        GameScreen._temp[19] = 1;
                        GameScreen._temp[17] = 1;
                        ++totals[7];
                        // One unit of stock is spent for each slot filled here, not once per call.
                        --stageStats[state.playerIndex][0][8];
                        // Only animations 8, 9 and 10 set element 16. Any other n2 leaves whatever
                        // value the slot already held.
                        switch (n2) {
                            case 8: {
                                GameScreen._temp[16] = 1;
                                break;
                            }
                            case 9: {
                                GameScreen._temp[16] = 2;
                                break;
                            }
                            case 10: {
                                GameScreen._temp[16] = 2;
                                break;
                            }
                        }
                        ++n;
                    }
                }
            }
            // The second block fires the entity's main attack, chosen by animIndex2 (n3).
            if (entity.visible) {
                int n3 = entity.animIndex2;
                // A negative index ends the call. Anything the first block did in this call stays
                // in effect.
                if (n3 < 0) {
                    return;
                }
                // A player entity with no rounds left in levelStats[..][20], and nothing fired yet
                // this turn, is hidden. Flag 21 is set and no slot is filled.
                if (entity.type == 0 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][20] <= 0 && !shotFired && !chainFired) {
                    entity.visible = false;
                    shotFired = false;
                    chainFired = false;
                    state.flags[21] = true;
                    return;
                }
                // n4 is a signed spread offset. It starts near half the slot count and drops by
                // one for each slot filled, so the shots fan out around the middle. Five slots
                // with stats[n3][5] = 5 give n4 = 2, 1, 0, -1, -2.
                int n4 = 0;
                if (n3 != 4 && n3 != 5) {
                    // Animation 24 starts its spread at 0, so its offsets run 0, -1, -2 and so on.
                    if (n3 == 24) {
                        n4 = 0;
                    } else if (n3 == 29) {
                        // For animation 29, an even count halves as usual: 4 gives 2, 1, 0, -1. An
                        // odd count adds 3 first: 5 gives (5 + 3) / 2 = 4, so the offsets run 4,
                        // 3, 2, 1, 0.
                        if (stats[n3][5] % 2 == 0) {
                            n4 = stats[n3][5] / 2;
                        } else {
                            int n5 = stats[n3][5] + 3;
                            n4 = n5 / 2;
                        }
                    } else {
                        n4 = stats[n3][5] / 2;
                    }
                } else {
                    // Animations 4 and 5 take their spread from the player's level value [10]. A
                    // value of 6 gives offsets 3, 2, 1.
                    n4 = levelStats[state.playerIndex][currentIndex[state.playerIndex]][10] / 2;
                }
                // delay stores the aim index for this call: direction for the player, history[12]
                // for others. Several cases add it to a base id in element 7.
                if (entity.type == 0) {
                    entity.delay = direction;
                } else {
                    entity.delay = entity.history[12];
                }
                if ((entity.type == 0 || entity.type != 0) && sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][0] == 0) {
                    if (entity.type == 0) {
                        // prepareCast runs once per call for the player, before any slot is
                        // filled.
                        prepareCast(state);
                    }
                    if (entity.tileData2[n3] != null) {
                    for (int i = 0; i < entity.tileData2[n3].length; ++i) {
                        // A free slot is used only while n is under the cap. For the player (type
                        // 0) the cap is levelStats[..][10]. For other types it is stats[n3][5].
                        if ((GameScreen._temp = entity.tileData2[n3][i])[0] != 0 || (entity.type != 0 || n >= levelStats[state.playerIndex][currentIndex[state.playerIndex]][10]) && (entity.type == 0 || n >= stats[n3][5])) continue;
                        // The per-slot helper runs with the current n4 before the slot is claimed
                        // and filled. Types 2 to 52 use applyAttack, and higher types use
                        // applyAttackAlt.
                        if (entity.type == 0) {
                            applyStepFrame(n4);
                        } else if (entity.type > 1 && entity.type <= 52) {
                            applyAttack(n4, entity);
                        } else {
                            applyAttackAlt(n4, entity);
                        }
                        GameScreen._temp[0] = 1;
                        if (entity.type == 0) {
                            // Math.abs of randomBelow(99) % 5 keeps the jitter index in 0 to 4,
                            // even if the remainder comes out negative.
                            GameScreen._temp[1] = entity.x - offsets[state.animIndex][slot][0] * scale[object.scaleIndex] + jitter[Math.abs(GameUtil.randomBelow(99) % 5)];
                            GameScreen._temp[2] = entity.y - offsets[state.animIndex][slot][1] + jitter[Math.abs(GameUtil.randomBelow(99) % 5)];
                            GameScreen._temp[3] = GameScreen._temp[1];
                            GameScreen._temp[4] = GameScreen._temp[2];
                            // In directions 0 and 12, shots with a negative spread offset go to
                            // the other side. The side value swaps 1 and 2.
                            if (direction == 0 || direction == 12) {
                                if (n4 < 0) {
                                    GameScreen._temp[5] = entity.side == 2 ? 1 : 2;
                                } else {
                                    GameScreen._temp[5] = entity.side;
                                }
                            } else if (n3 == 4 || n3 == 5) {
                                // For animations 4 and 5, a shot whose slot + n4 falls outside 1
                                // to 11 goes to the other side.
                                if (slot + n4 <= 0 || slot + n4 >= 12) {
                                    GameScreen._temp[5] = entity.side == 2 ? 1 : 2;
                                } else {
                                    GameScreen._temp[5] = entity.side;
                                }
                            } else {
                                GameScreen._temp[5] = entity.side;
                            }
                            GameScreen._temp[6] = 0;
                            GameScreen._temp[10] = 10;
                            // The player's angle and speed are copied into elements 12 and 13 only
                            // on a slot's first use, under the element 14 latch.
                            if (GameScreen._temp[14] == 0) {
                                GameScreen._temp[12] = entity.angle;
                                GameScreen._temp[13] = entity.speed;
                                GameScreen._temp[14] = 1;
                            }
                        }
                        switch (n3) {
                            case 0: 
                            case 1: {
                                GameScreen._temp[11] = 90;
                                // Element 7 picks a frame from a block of 13 per level value [3].
                                // For example, level value 2 and slot 4 give 13 + 26 + 4 = 43.
                                GameScreen._temp[7] = 13 + levelStats[state.playerIndex][currentIndex[state.playerIndex]][3] * 13 + slot;
                                // A round is used only while counters[96] is 0. Cases 0 and 1
                                // spend one round for each slot filled.
                                if (counters[96] == 0) {
                                    --levelStats[state.playerIndex][currentIndex[state.playerIndex]][20];
                                }
                                this.spawnShot(this.state, counters[2], this.jitter[Math.abs(GameUtil.randomBelow(99) % 5)], this.jitter[Math.abs(GameUtil.randomBelow(99) % 5)]);
                                ++counters[2];
                                // counters[2] cycles through 0 to 10 and goes back to 0 after 10.
                                if (counters[2] > 10) {
                                    counters[2] = 0;
                                }
                                // Integer math in this order: level value [19] = 30 with a power
                                // sum of 50 gives 30 * 50 / 100 = 15, then 15 * 150 / 100 = 22.
                                // Dividing before the 150 scaling loses the remainder.
                                GameScreen._temp[15] = levelStats[state.playerIndex][currentIndex[state.playerIndex]][19] * (powerA[0] + powerB[0]) / 100 * 150 / 100;
                                ++totals[6];
                                // A chain shot needs level value [7] above 1 and [8] above 0.
                                // Otherwise the shot counts as a plain shot. Line 65 reads both
                                // flags on later calls.
                                if (levelStats[state.playerIndex][currentIndex[state.playerIndex]][7] > 1 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 2: 
                            case 3: {
                                // Each later slot is set back by n steps from stepTable, so the
                                // shots form a line. This overwrites the jittered spawn point set
                                // above.
                                GameScreen._temp[1] = entity.x - offsets[state.animIndex][slot][0] * scale[object.scaleIndex] - n * stepTable[slot][0] * scale[state.scaleIndex];
                                GameScreen._temp[2] = entity.y - offsets[state.animIndex][slot][1] - n * stepTable[slot][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[11] = 91;
                                GameScreen._temp[7] = 13 + levelStats[state.playerIndex][currentIndex[state.playerIndex]][3] * 13 + slot;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                // In cases 2 to 7, one round, one spawnShot and one totals[6]
                                // count are spent per volley, on the first slot only.
                                if (n == 0) {
                                    if (counters[96] == 0) {
                                        --levelStats[state.playerIndex][currentIndex[state.playerIndex]][20];
                                    }
                                    this.spawnShot(this.state, counters[2], 0, 0);
                                    ++counters[2];
                                    if (counters[2] > 10) {
                                        counters[2] = 0;
                                    }
                                    ++totals[6];
                                }
                                GameScreen._temp[15] = levelStats[state.playerIndex][currentIndex[state.playerIndex]][19] * (powerA[0] + powerB[0]) / 100 * 150 / 100;
                                if (levelStats[state.playerIndex][currentIndex[state.playerIndex]][7] > 1 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 4: 
                            case 5: {
                                GameScreen._temp[1] = entity.x - offsets[state.animIndex][slot][0] * scale[object.scaleIndex];
                                GameScreen._temp[2] = entity.y - offsets[state.animIndex][slot][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[11] = 92;
                                // Element 7 here uses the aim index in delay, not the slot.
                                GameScreen._temp[7] = 13 + levelStats[state.playerIndex][currentIndex[state.playerIndex]][3] * 13 + entity.delay;
                                if (n == 0) {
                                    if (counters[96] == 0) {
                                        --levelStats[state.playerIndex][currentIndex[state.playerIndex]][20];
                                    }
                                    this.spawnShot(this.state, counters[2], 0, 0);
                                    ++counters[2];
                                    if (counters[2] > 10) {
                                        counters[2] = 0;
                                    }
                                    ++totals[6];
                                }
                                GameScreen._temp[15] = levelStats[state.playerIndex][currentIndex[state.playerIndex]][19] * (powerA[0] + powerB[0]) / 100 * 150 / 100;
                                if (levelStats[state.playerIndex][currentIndex[state.playerIndex]][7] > 1 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 6: {
                                GameScreen._temp[11] = 93;
                                // Row 1 of frameIds is used for animation 6, and row 0 for
                                // animation 7.
                                GameScreen._temp[7] = frameIds[1][slot];
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                if (n == 0) {
                                    if (counters[96] == 0) {
                                        --levelStats[state.playerIndex][currentIndex[state.playerIndex]][20];
                                    }
                                    ++totals[6];
                                }
                                GameScreen._temp[15] = levelStats[state.playerIndex][currentIndex[state.playerIndex]][19] * (powerA[0] + powerB[0]) / 100 * 150 / 100;
                                if (levelStats[state.playerIndex][currentIndex[state.playerIndex]][7] > 1 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 7: {
                                GameScreen._temp[11] = 93;
                                GameScreen._temp[7] = frameIds[0][slot];
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                if (n == 0) {
                                    if (counters[96] == 0) {
                                        --levelStats[state.playerIndex][currentIndex[state.playerIndex]][20];
                                    }
                                    ++totals[6];
                                }
                                GameScreen._temp[15] = levelStats[state.playerIndex][currentIndex[state.playerIndex]][19] * (powerA[0] + powerB[0]) / 100 * 150 / 100;
                                if (levelStats[state.playerIndex][currentIndex[state.playerIndex]][7] > 1 && levelStats[state.playerIndex][currentIndex[state.playerIndex]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 11: {
                                GameScreen._temp[1] = entity.x;
                                GameScreen._temp[2] = entity.y - (sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3] - sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3]) / 2;
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[11] = 95;
                                GameScreen._temp[7] = 26;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                // An element 16 value of -1 is written by cases 11 to 14, 21 and
                                // 27 only. Each of these also sets pickedUp and clears pendingX
                                // and pendingY.
                                GameScreen._temp[16] = -1;
                                this.pickedUp = true;
                                this.pendingX = 0;
                                this.pendingY = 0;
                                break;
                            }
                            case 12: {
                                GameScreen._temp[1] = entity.x;
                                GameScreen._temp[2] = entity.y - (sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3] - sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3]) / 2;
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[11] = 95;
                                GameScreen._temp[7] = 28;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                GameScreen._temp[16] = -1;
                                this.pickedUp = true;
                                this.pendingX = 0;
                                this.pendingY = 0;
                                break;
                            }
                            case 13: 
                            case 14: {
                                GameScreen._temp[1] = entity.x;
                                GameScreen._temp[2] = entity.y - (sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3] - sprites[entity.type].frameBounds[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][3]) / 2;
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[11] = 95;
                                GameScreen._temp[7] = 23;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                GameScreen._temp[16] = -1;
                                this.pickedUp = true;
                                this.pendingX = 0;
                                this.pendingY = 0;
                                break;
                            }
                            case 15: {
                                // The frame row is 1 + history[12], not animIndexes[0], so the
                                // spawn offset follows the aim index.
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                // If history[12] + n4 falls outside 0 to 6, the shot goes to the
                                // other side.
                                if (entity.history[12] + n4 < 0 || entity.history[12] + n4 > 6) {
                                    GameScreen._temp[5] = entity.side == 2 ? 1 : 2;
                                } else {
                                    GameScreen._temp[5] = entity.side;
                                }
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                // Integer scaling: layer2 = 15 gives 15 * 7 / 10 = 10. Cases 18,
                                // 22, 26, 30, 34 and 44 use 5 / 10 instead, which gives 7.
                                GameScreen._temp[15] = entity.layer2 * 7 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 8 + entity.delay;
                                break;
                            }
                            case 16: 
                            case 17: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 0;
                                break;
                            }
                            case 18: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 1;
                                break;
                            }
                            case 19: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 36 + entity.delay;
                                break;
                            }
                            case 20: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0] + GameUtil.randomBelow(5);
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 50;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 21: {
                                GameScreen._temp[1] = entity.x;
                                GameScreen._temp[2] = entity.y;
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[16] = -1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 95;
                                GameScreen._temp[7] = 12;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 22: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 22 + entity.delay;
                                break;
                            }
                            case 23: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0] + GameUtil.randomBelow(5);
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 52;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 24: {
                                // Each later slot is moved back by n times the offsetsB step for
                                // the aim index, so the shots form a line.
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side] - n * offsetsB[entity.history[12]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1] - n * offsetsB[entity.history[12]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 15 + entity.history[12];
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                GameScreen._temp[15] = entity.layer2;
                                break;
                            }
                            case 25: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 43 + entity.delay;
                                break;
                            }
                            case 26: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 25;
                                break;
                            }
                            case 27: {
                                GameScreen._temp[1] = entity.x;
                                GameScreen._temp[2] = entity.y;
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[16] = -1;
                                GameScreen._temp[11] = 95;
                                GameScreen._temp[7] = entity.type == 51 ? 15 : 16;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 28: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0] + GameUtil.randomBelow(5);
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 61;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 29: {
                                // Animation 29 reads frame row 3 + history[12], unlike the 1 +
                                // history[12] used by nearby cases.
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[3 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[3 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                if (entity.history[12] + n4 < 0 || entity.history[12] + n4 > 6) {
                                    GameScreen._temp[5] = entity.side == 1 ? 2 : 1;
                                } else {
                                    GameScreen._temp[5] = entity.side;
                                }
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 7 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 29 + entity.delay;
                                break;
                            }
                            case 30: {
                                // This check keeps the frameTable lookups below within the row.
                                // The return ends the whole call, so no later slot is filled. This
                                // slot has already been claimed by element 0.
                                if (entity.frame >= sprites[entity.type].frameTable[1 + entity.history[12]].length) {
                                    return;
                                }
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + entity.delay;
                                break;
                            }
                            case 31: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                // The side is chosen by which side of the player the entity is on,
                                // not by entity.side.
                                GameScreen._temp[5] = entity.x > this.state.playerX ? 1 : 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = 0;
                                    GameScreen._temp[13] = 0;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 2;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 67;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 32: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[5] = entity.side;
                                // The attackIds row passed to applyEffect depends on entity.side.
                                // Element 7 below always reads row 0. counters[88] selects the
                                // column.
                                if (entity.side == 2) {
                                    this.applyEffect((Party) entity, this.attackIds[0][counters[88]]);
                                } else {
                                    this.applyEffect((Party) entity, this.attackIds[1][counters[88]]);
                                }
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + this.attackIds[0][counters[88]];
                                // setMode gets a fixed value for each case: 32 gives 0, 33 gives
                                // 1, up to 38 giving 4.
                                this.setMode(0);
                                break;
                            }
                            case 33: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                GameScreen._temp[5] = entity.side;
                                if (entity.side == 2) {
                                    this.applyEffect((Party) entity, this.attackIds[1][counters[88]]);
                                } else {
                                    this.applyEffect((Party) entity, this.attackIds[0][counters[88]]);
                                }
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + this.attackIds[1][counters[88]];
                                this.setMode(1);
                                break;
                            }
                            case 34: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[13] = -stats[n3][1];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 73;
                                break;
                            }
                            case 35: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[13] = stats[n3][1];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 62;
                                break;
                            }
                            case 36: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                // This tests element 5, which was just set from entity.side, to
                                // choose row 2 or 3.
                                if (GameScreen._temp[5] == 2) {
                                    this.applyEffect((Party) entity, this.attackIds[2][counters[88]]);
                                } else {
                                    this.applyEffect((Party) entity, this.attackIds[3][counters[88]]);
                                }
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + this.attackIds[2][counters[88]];
                                this.setMode(2);
                                break;
                            }
                            case 37: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[5] == 2) {
                                    this.applyEffect((Party) entity, this.attackIds[3][counters[88]]);
                                } else {
                                    this.applyEffect((Party) entity, this.attackIds[2][counters[88]]);
                                }
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + this.attackIds[3][counters[88]];
                                this.setMode(3);
                                break;
                            }
                            case 38: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                this.applyEffect((Party) entity, this.attackIds[4][counters[88]]);
                                // The side is forced to 2 after applyEffect, so the slot ends with
                                // side 2 whatever entity.side is.
                                GameScreen._temp[5] = 2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 70 + this.attackIds[4][counters[88]];
                                this.setMode(4);
                                break;
                            }
                            case 39: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[13] = -stats[n3][1];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 63;
                                break;
                            }
                            case 40: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                // applyHit runs for each slot filled, not once per volley.
                                this.applyHit(entity);
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 66;
                                break;
                            }
                            case 41: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[13] = stats[n3][1];
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 64;
                                break;
                            }
                            case 42: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = stats[n3][0] + GameUtil.randomBelow(5);
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 53;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                            case 43: {
                                GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][0] * scale[entity.side];
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = entity.side;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 54 + entity.delay;
                                break;
                            }
                            case 44: {
                                // Types 15 to 20 always scale the x offset by scale[2], whatever
                                // side they are on.
                                if (entity.type >= 15 && entity.type <= 20) {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[2];
                                } else {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                }
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2 * 5 / 10;
                                // applyAction runs once for each slot filled, using the current
                                // aim index.
                                this.applyAction(entity, entity.history[12]);
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 1;
                                break;
                            }
                            case 45: {
                                if (entity.type >= 15 && entity.type <= 20) {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[2];
                                } else {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                }
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 2;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                this.applyAction(entity, entity.history[12]);
                                if (GameScreen._temp[14] == 0) {
                                    GameScreen._temp[12] = entity.angle;
                                    GameScreen._temp[13] = entity.speed;
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[16] = 1;
                                GameScreen._temp[17] = 1;
                                GameScreen._temp[11] = 106;
                                // The frame id follows the aim index: history[12] = 3 gives 80.
                                GameScreen._temp[7] = 77 + entity.history[12];
                                break;
                            }
                            case 46: {
                                if (entity.type >= 15 && entity.type <= 20) {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[2];
                                } else {
                                    GameScreen._temp[1] = entity.x - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][0] * scale[entity.side];
                                }
                                GameScreen._temp[2] = entity.y - sprites[entity.type].collisionRects[sprites[entity.type].frameTable[entity.animIndexes[0]][entity.frame][1]][1];
                                GameScreen._temp[3] = GameScreen._temp[1];
                                GameScreen._temp[4] = GameScreen._temp[2];
                                GameScreen._temp[5] = 1;
                                GameScreen._temp[6] = 0;
                                GameScreen._temp[10] = 10;
                                GameScreen._temp[15] = entity.layer2;
                                if (GameScreen._temp[14] == 0) {
                                    // The sign of the initial element 12 value is negative when
                                    // the entity is to the right of the player's x.
                                    if (entity.x > this.state.playerX) {
                                        GameScreen._temp[12] = -(stats[n3][0] + GameUtil.randomBelow(5));
                                    } else {
                                        GameScreen._temp[12] = stats[n3][0] + GameUtil.randomBelow(5);
                                    }
                                    GameScreen._temp[14] = 1;
                                }
                                GameScreen._temp[11] = 106;
                                GameScreen._temp[7] = 50;
                                this.queueEffect(GameScreen._temp[11], GameScreen._temp[7], 1);
                                break;
                            }
                        }
                        // n4 and n only advance after a slot is filled, so skipped slots leave
                        // gaps in neither the spread nor the count.
                        --n4;
                        ++n;
                    }
                    }
                }
            }
        }
    }

}
