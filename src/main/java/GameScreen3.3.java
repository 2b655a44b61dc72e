public class GameScreen3 extends BaseScreen {

    /** Checks whether the entity lies within the viewport plus a margin that depends on its type. */
    public final boolean isInView(Entity entity) {
        // The viewport is treated as 240 wide and 320 tall, and each type group gets its own
        // margin around it. Types outside the listed ranges never count as in view.
        if (entity.type >= 2 && entity.type <= 72) {
            if (entity.type == 13 || entity.type == 14) {
                if (entity.x >= viewport[0] - 10 && entity.x <= viewport[0] + 240 + 10
                        && entity.y >= viewport[1] - 100 && entity.y <= viewport[1] + 320 + 50)
                    return true;
                return false;
            }
            if (entity.type >= 51 && entity.type <= 56) {
                if (entity.x >= viewport[0] - 120 && entity.x <= viewport[0] + 240 + 120
                        && entity.y >= viewport[1] - 30 && entity.y <= viewport[1] + 320 + 30)
                    return true;
            } else {
                if (entity.x >= viewport[0] - 32 && entity.x <= viewport[0] + 240 + 32
                        && entity.y >= viewport[1] - 30 && entity.y <= viewport[1] + 320 + 30)
                    return true;
            }
            return false;
        }
        if (entity.type >= 97 && entity.type <= 117) {
            // The margin is lopsided, with 140 to the left but only 40 to the right.
            if (entity.x >= viewport[0] - 140 && entity.x <= viewport[0] + 240 + 40
                    && entity.y >= viewport[1] - 50 && entity.y <= viewport[1] + 320 + 50)
                return true;
            return false;
        }
        if (entity.type == 96) {
            if (entity.x >= viewport[0] - 10 && entity.x <= viewport[0] + 240 + 10
                    && entity.y >= viewport[1] - 100 && entity.y <= viewport[1] + 320 + 50)
                return true;
            return false;
        }
        return false;
    }

    public final void updateState(Party party) {
        if (party.active) {
            switch (party.state[0]) {

                // State 0 only moves to state 1, so the setup runs on the next update.
                case 0:
                    party.state[0] = 1;
                    break;

                case 1:
                    party.levelCounts[2] = 0;
                    party.state[0] = 4;
                    byte[] thresholds = {60, 30, 10, 0}; // percentage thresholds, high to low
                    // Integer percentage of hp[0] over hp[1]; hp[1] must be nonzero or this
                    // throws. For example, 45 of 100 gives 45, which first meets threshold 30, so
                    // level becomes 1.
                    int percent = party.hp[0] * 100 / party.hp[1];
                    // Level is the index of the first threshold met, so 0 means at least 60%. A
                    // negative percent meets none and leaves level and layer2 unchanged.
                    for (byte k = 0; k < thresholds.length; k++) {
                        if (percent >= thresholds[k]) {
                            party.level = k;
                            // The shift binds looser than the multiply, so this is index +
                            // index*level*2/10; index 50 at level 2 gives 50 + 200/10 = 70.
                            party.layer2 = party.index + (party.index * party.level << 1) / 10;
                            break;
                        }
                    }
                    vars[88] = 0;
                    party.score = 0;
                    // Only levels 1 to 3 spawn a sprite, each gated by its own itemTable row (30,
                    // 31 or 32) being 0. Types 53, 54 and 55 use different sprite ids for the same
                    // level.
                    if (party.type == 53) {
                        if (party.level == 1) {
                            if (party.itemTable[30][8] == 0)
                                spawnSprite(party, 10, 14, 0, 0, party.kind, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 2) {
                            if (party.itemTable[31][8] == 0)
                                spawnSprite(party, 11, 15, 0, 0, party.kind, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 3) {
                            if (party.itemTable[32][8] == 0)
                                spawnSprite(party, 12, 16, 0, 0, party.kind, 53, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    if (party.type == 54) {
                        if (party.level == 1) {
                            if (party.itemTable[30][8] == 0)
                                spawnSprite(party, 10, 11, 0, 0, party.kind, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 2) {
                            if (party.itemTable[31][8] == 0)
                                spawnSprite(party, 11, 12, 0, 0, party.kind, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 3) {
                            if (party.itemTable[32][8] == 0)
                                spawnSprite(party, 12, 13, 0, 0, party.kind, 54, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    if (party.type == 55) {
                        if (party.level == 1) {
                            if (party.itemTable[30][8] == 0)
                                spawnSprite(party, 10, 9, 0, 0, party.kind, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 2) {
                            if (party.itemTable[31][8] == 0)
                                spawnSprite(party, 11, 10, 0, 0, party.kind, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        } else if (party.level == 3) {
                            if (party.itemTable[32][8] == 0)
                                spawnSprite(party, 12, 11, 0, 0, party.kind, 55, 0, 1, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    break;

                case 2:
                    if (party.hp[0] <= 0) {
                        if (party.type == 51)
                        {
                            // && binds tighter than ||, so each tile group carries its own height
                            // limit, and tile 27 needs none. Until this holds, type 51 stays in
                            // state 2 and this death block runs again on later updates.
                            if ((tileType == 8 || tileType == 37) && party.y <= 20
                                    || (tileType == 0 || tileType == 6 || tileType == 12
                                    || tileType == 14 || tileType == 33 || tileType == 36)
                                    && party.y <= 40
                                    || tileType == 26
                                    && party.y <= 160
                                    || tileType == 27
                                    || tileType == 35 && party.y <= 80) {
                                party.level = 4;
                                party.score = 0;
                                party.levelCounts[2] = 0;
                                party.state[0] = 4;
                                party.paused = true;
                                // This 0 or 1 later caps which member slots get a random
                                // spawn-table pick.
                                party.levelCounts[6] = GameUtil.randomBelow(2);
                            }
                        }
                        if (party.type >= 52 && party.type <= 56) {
                            party.level = 4;
                            party.score = 0;
                            party.levelCounts[2] = 0;
                            party.state[0] = 4;
                            party.paused = true;
                            party.levelCounts[6] = GameUtil.randomBelow(2);
                        }
                        // deactivate all parts
                        if (party.parts != null) {
                            for (int i = 0; i < party.parts.length; i++) {
                                if (party.parts[i] != null) {
                                    party.parts[i].active = false;
                                    party.parts[i].tileIds[2] = false;
                                    party.parts[i].tileIds[0] = true;
                                }
                            }
                        }
                        spawnCount++;
                        spawnDelay += 5;
                        vars[88] = 0;
                        vars[4] = -1;
                        if (party.type == 53
                                || party.type == 54
                                || party.type == 55) {
                            // Types 53 to 55 share sprite ids 9 to 11 here, whatever their
                            // type-specific ids in state 1.
                            spawnSprite(party, 10, 9, 0, 0, party.kind, party.type, 0, 0, -1, 0, 0, 0, 0, 0);
                            spawnSprite(party, 11, 10, 0, 0, party.kind, party.type, 0, 0, -1, 0, 0, 0, 0, 0);
                            spawnSprite(party, 12, 11, 0, 0, party.kind, party.type, 0, 0, -1, 0, 0, 0, 0, 0);
                        }
                    }
                    break;

                case 4:
                    runScript(party, gameState);
                    // State 4 returns to state 1 only once the script sets exactly level -1,
                    // offsetX 0 and offsetY -1.
                    if (party.level == -1 && party.offsetX == 0 && party.offsetY == -1) {
                        party.state[0] = 1;
                    }
                    break;

                default:
                    break;
            }

            // update the active parts while still alive
            if (party.parts != null && party.hp[0] > 0) {
                for (int i = 0; i < party.parts.length; i++) {
                    if (party.parts[i] != null && party.parts[i].active) {
                        advanceAnimation(party.parts[i]);
                        if (party.type == 53) {
                            // Only parts 0 and 1 have an offset, 20 left and 10 right of the
                            // party, so type 53 relies on at most two active parts.
                            int[] xOffsets = { -20, 10 };
                            party.parts[i].x = party.x + xOffsets[i];
                        }
                    }
                }
            }
        }

        if (party.type >= 47 && party.type <= 56) {
            if (party.running) {
                if (stageData[party.type].triggers[party.stateIndex[0]][party.mode][0] == -1)
                {
                    int jitterY = GameUtil.randomBelow(3);
                    // A draw below the box width, shifted down by half that width, centres the
                    // effect horizontally. A width of 40 shifts every draw down by 20.
                    int jitterX = GameUtil.randomBelow(stageData[party.type].bounds[party.slot][2] - stageData[party.type].bounds[party.slot][0])
                            - (stageData[party.type].bounds[party.slot][2] - stageData[party.type].bounds[party.slot][0]) / 2;
                    int spanY = GameUtil.randomBelow(stageData[party.type].bounds[party.slot][3] - stageData[party.type].bounds[party.slot][1]);
                    spawnSprite(party, party.levelCounts[5], jitterY + 20, jitterX, spanY, 2, 95, 0, 1, -1, 0, 0, 0, 0, 0);
                    setLastFrameDuration(95, jitterY + 20, 1);
                    if (party.members != null) {
                        if (switchFlags[0][0] == 1) {
                            // levelCounts[5] is the next free member slot; no more members are
                            // created once every slot is filled.
                            if (party.levelCounts[5] < party.members.length) {
                                party.members[party.levelCounts[5]] = new Actor();
                                party.members[party.levelCounts[5]].flags = new boolean[3];
                                party.members[party.levelCounts[5]].type = 96;
                                party.members[party.levelCounts[5]].kind = 2;
                                int spawnIndex = 0;
                                int pick;
                                // Slots up to levelCounts[6] draw below the table entry at
                                // length-3. Later slots use 99, which lands on the first pair
                                // whose threshold is at least 99.
                                if (party.levelCounts[5] <= party.levelCounts[6])
                                    pick = GameUtil.randomBelow(spawnTable[party.type][spawnTable[party.type].length - 3]);
                                else
                                    pick = 99;
                                // spawn table rows hold pairs of (actor id, cumulative threshold)
                                for (int k = 1;
                                        k < spawnTable[party.type].length; k += 2) {
                                    // Without a matching threshold, initActor is skipped and the
                                    // actions keep their default values.
                                    if (pick <= spawnTable[party.type][k]) {
                                        initActor(party.members[party.levelCounts[5]], spawnTable[party.type][k - 1], party);
                                        party.members[party.levelCounts[5]].secondaryAction = party.members[party.levelCounts[5]].tileIds[19];
                                        party.members[party.levelCounts[5]].primaryAction = party.members[party.levelCounts[5]].tileIds[18];
                                        break;
                                    }
                                }
                                setActorBox(party.members[party.levelCounts[5]], party.members[party.levelCounts[5]].primaryAction, 0, 0);
                                Entity.fill4(party.members[party.levelCounts[5]].targets, 0, 0, defaultLayer, collidable);
                                // New members start at the party x, raised by the slot's
                                // bounds[3].
                                Entity.setPosition(party.members[party.levelCounts[5]], party.x, party.y - stageData[party.type].bounds[party.slot][3]);
                                if (party.type == 56) {
                                    party.members[party.levelCounts[5]].offsets[1] = (byte) GameUtil.randomInRange(20, 24);
                                    party.members[party.levelCounts[5]].direction2 = (byte) GameUtil.randomInRange(1, 3);
                                    // Subtracting half the range centres the sideways offset on
                                    // zero.
                                    party.members[party.levelCounts[5]].offsets[0] = (byte) (GameUtil.randomInRange(0, 10) - 5);
                                } else {
                                    party.members[party.levelCounts[5]].offsets[1] = (byte) GameUtil.randomInRange(10, 20);
                                    party.members[party.levelCounts[5]].direction2 = (byte) GameUtil.randomInRange(2, 4);
                                    party.members[party.levelCounts[5]].offsets[0] = (byte) (GameUtil.randomInRange(0, 16) - 8);
                                }
                                party.members[party.levelCounts[5]].drawMode = 1;
                                party.levelCounts[5]++;
                            }
                        }
                    }
                } else if (stageData[party.type].triggers[party.stateIndex[0]][party.mode][0] == -2)
                {
                    vars[114] = 1;
                    // Resetting the counter here delays the burst from this trigger.
                    vars[20] = 0;
                }
                // delayed burst of effects after trigger -2
                if (vars[114] == 1) {
                    vars[20]++;
                    // The counter reaches 9 on the ninth update counted from the trigger frame,
                    // and only then does the burst fire.
                    if (vars[20] > 8) {
                        vars[20] = 0;
                        vars[114] = 0;
                        // base takes 0, 3, ..., 24, giving nine bursts that each use three
                        // consecutive sprite slots, 0 through 26 in total.
                        for (int base = 0; base < 27; base += 3) {
                            int jitterY = GameUtil.randomBelow(3);
                            int jitterX = GameUtil.randomBelow(stageData[party.type].bounds[party.slot][2] - stageData[party.type].bounds[party.slot][0])
                                    - (stageData[party.type].bounds[party.slot][2] - stageData[party.type].bounds[party.slot][0]) / 2;
                            int spanY = GameUtil.randomBelow(stageData[party.type].bounds[party.slot][3] - stageData[party.type].bounds[party.slot][1]);
                            spawnSprite(party, base, jitterY + 20, jitterX, spanY, 2, 95, 0, 1, -1, 0, 0, 0, 0, 0);
                            setLastFrameDuration(95, jitterY + 20, 1);
                            // The two debris sprites differ only in the sideways value, which is 8
                            // lower for this one.
                            spawnSprite(party, base + 1, GameUtil.randomInRange(8, 10), jitterX, spanY, gameState.kind, 79, 0, 1, -1, 0, 1, GameUtil.randomInRange(0, 4) - 8, GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                            spawnSprite(party, base + 2, GameUtil.randomInRange(8, 10), jitterX, spanY, gameState.kind, 79, 0, 1, -1, 0, 1, GameUtil.randomInRange(0, 4), GameUtil.randomInRange(2, 20), GameUtil.randomInRange(2, 4));
                        }
                    }

                }
            }
            // A zero switch flag marks every existing member dirty on each update.
            if (switchFlags[0][0] == 0) {
                for (int i = 0; i < party.members.length; i++) {
                    if (party.members[i] != null)
                        party.members[i].dirty = true;
                }
            }
        }
    }

    /** Stops the player and adjusts its flags for certain states while on the ground. */
    public final void updatePlayerFlags() {
        // Both state groups stop the player the same way when on the ground.
        if ((gameState.stateIndex[0] >= 18 && gameState.stateIndex[0] <= 23 || gameState.stateIndex[0] == 27) && gameState.onGround) {
            gameState.speed[0] = 0;
            gameState.speed[1] = 0;
            gameState.tileIds[9] = false;
        }
        if ((gameState.stateIndex[0] >= 48 && gameState.stateIndex[0] <= 53 || gameState.stateIndex[0] == 57) && gameState.onGround) {
            gameState.speed[0] = 0;
            gameState.speed[1] = 0;
            gameState.tileIds[9] = false;
        }
        // Moves flag 28 over to flag 29 and clears 27, only while flag 0 is clear.
        if (!gameState.tileIds[0] && (gameState.stateIndex[0] == 25 || gameState.stateIndex[0] == 55) && gameState.onGround && gameState.tileIds[28]) {
            gameState.tileIds[29] = true;
            gameState.tileIds[28] = false;
            gameState.tileIds[27] = false;
        }
    }

    public final void updateTimer() {
        // The timer only advances while vars[97] is 0.
        if (timerRunning && vars[97] == 0) {
            vars[49]++;
            // The timer stops on the tick after vars[83] is exceeded; with vars[83] = 30 that is
            // the 31st tick, and the counter restarts at 0.
            if (vars[49] > vars[83]) {
                vars[49] = 0;
                timerRunning = false;
            }
        }
    }

    public final void advanceFrame() {
        frameCounter++;
    }

}
