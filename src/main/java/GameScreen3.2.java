public class GameScreen3 extends BaseScreen {
    // Runs the entity's current script: negative values are commands, non-negative values
    // start an animation and are followed by one argument.
    private void runScript(Entity party, Entity target) {
        int idx;
        idx = party.kind;
        // phase counts down whole calls, so a phase of 3 skips the next three calls before the
        // script runs again. A paused party bypasses the countdown.
        if (!party.paused && party.phase - 1 >= 0) {
            party.phase--;
            return;
        }
        int fc = levels[idx].frames[party.animStates[0]].length - 1;
        // The script advances only while paused, grounded, or when the last frame of the current
        // animation has a first value of 0 or less.
        if (party.paused || party.grounded || levels[idx].frames[party.animStates[0]][fc][0] <= 0) {
            if (party.target >= 0) {
                // The loop keeps running while the current cell is a command below -2, so a row of
                // commands all runs in one call. It stops at an animation entry, at -1 or -2, or
                // when a command breaks out to wait; a break leaves pc on that command, so it is
                // retried on the next call.
                do {
                    if (scripts[idx][party.target][party.pc] == -2) {
                        party.paused = false;
                        party.target = -1;
                        party.pc = 0;
                        return;
                    }

                    if (scripts[idx][party.target][party.pc] == -13) {
                        party.wait = 0;
                        party.pending = -1;
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -14) {
                        party.history[10 - 1 + 1] = 0;
                        party.reset = true;
                        party.wait = 0;
                        party.pending = -1;
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -22) {
                        // dir 2 means the target has the larger x, and 1 means it does not;
                        // dirSteps[dir] mirrors offsets by facing.
                        if (party.dir != (((target.x) > (party.x)) ? 2 : 1)) {
                            party.dir = (short) (((target.x) > (party.x)) ? 2 : 1);
                        }
                        // These stat commands read player, not target, and store the result in
                        // both history[10] and history[12].
                        party.history[10 - 1 + 1] = (short) applyStat(computeStat(party, player), strength);
                        party.history[12 - 1 + 1] = party.history[10 - 1 + 1];
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -31) {
                        if (party.dir != (((target.x) > (party.x)) ? 2 : 1)) {
                            party.dir = (short) (((target.x) > (party.x)) ? 2 : 1);
                        }
                        party.history[10 - 1 + 1] = (short) applyStat(computeStat(party, player), agility);
                        party.history[12 - 1 + 1] = party.history[10 - 1 + 1];
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -33) {
                        if (party.wait != 0 || party.pending != -1) break;
                        party.history[10 - 1 + 1] = (short) applyStat(computeStat(party, player), luck);
                        party.history[12 - 1 + 1] = party.history[10 - 1 + 1];
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -32) {
                        party.history[10 - 1 + 1] = (short) applyStat(computeStat(party, player), defense);
                        party.history[12 - 1 + 1] = party.history[10 - 1 + 1];
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -34) {
                        if (party.wait != 0 || party.pending != -1) break;
                        // history[10] becomes 0 when the party faces the player by the convention
                        // of -3 (dir 2 with the player at equal or larger x, dir 1 with the player
                        // at smaller x), and 1 otherwise.
                        if (party.dir == 2) {
                            if (party.x <= player.x) {
                                party.history[10 - 1 + 1] = 0;
                            } else {
                                party.history[10 - 1 + 1] = 1;
                            }
                        } else {
                            if (party.x > player.x) {
                                party.history[10 - 1 + 1] = 0;
                            } else {
                                party.history[10 - 1 + 1] = 1;
                            }
                        }
                        party.history[12 - 1 + 1] = party.history[10 - 1 + 1];
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -12) {
                        party.visible = true;
                        party.animIndex2 = (byte) scripts[idx][party.target][party.pc + 1];
                        party.pc += 2;
                    } else if (scripts[idx][party.target][party.pc] == -26) {
                        // -26 and -27 both wait until grounded, and -26 also skips its argument
                        // cell.
                        if (party.grounded) {
                            party.pc += 2;
                        } else break;
                    } else if (scripts[idx][party.target][party.pc] == -27) {
                        if (party.grounded) {
                            party.pc++;
                        } else break;
                    } else if (scripts[idx][party.target][party.pc] == -29) {
                        globals[69] = (short) player.x;
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -25) {
                        // The offset counts from the -25 cell itself, so an offset of 2 lands on
                        // the cell right after its argument.
                        party.pc += scripts[idx][party.target][party.pc + 1];
                    } else if (scripts[idx][party.target][party.pc] == -18) {
                        if (party.grounded) {
                            // Four cells are always consumed, but each mode reads only some of
                            // them. Case 0 moves only x, case 1 only y, and case 3 sets absolute
                            // coordinates; the home position follows the new position.
                            switch (scripts[idx][party.target][party.pc + 1]) {
                                case 0:
                                    party.x = party.homeX = target.x + (dirSteps[target.dir] * scripts[idx][party.target][party.pc + 2]);
                                    break;
                                case 1:
                                    party.y = party.homeY = target.y + (scripts[idx][party.target][party.pc + 3]);
                                    break;
                                case 2:
                                    party.x = party.homeX = target.x - (dirSteps[target.dir] * scripts[idx][party.target][party.pc + 2]);
                                    party.y = party.homeY = target.y + (scripts[idx][party.target][party.pc + 3]);
                                    break;
                                case 3:
                                    party.x = party.homeX = (scripts[idx][party.target][party.pc + 2]);
                                    party.y = party.homeY = (scripts[idx][party.target][party.pc + 3]);
                                    break;
                            }
                            if (party.dir != (((target.x) > (party.x)) ? 2 : 1)) {
                                party.dir = (short) (((target.x) > (party.x)) ? 2 : 1);
                            }
                            party.pc += 4;
                        } else break;
                    } else if (scripts[idx][party.target][party.pc] == -19) {
                        applyDamage((Party) party,
                                scripts[idx][party.target][party.pc + 1], scripts[idx][party.target][party.pc + 2], party.kind);
                        party.pc += 3;
                    } else if (scripts[idx][party.target][party.pc] == -23) {
                        // Shifts the roll down by half the second argument; with arguments 0 and
                        // 10 the stored value is the roll minus 5. Mode 12 of -9 multiplies it by
                        // 20 as an x offset.
                        party.history[6 - 1 + 1] = (short) (GameUtil.randomInRange(scripts[idx][party.target][party.pc + 1], scripts[idx][party.target][party.pc + 2]) - (scripts[idx][party.target][party.pc + 2] / 2));
                        party.pc += 3;
                    } else if (scripts[idx][party.target][party.pc] == -24) {
                        party.history[8 - 1 + 1] = (short) GameUtil.randomInRange(party.pc + 1, party.pc + 2);
                        party.pc += 3;
                    } else if (scripts[idx][party.target][party.pc] == -11) {
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -15) {
                        // In the air this sets phase to 0 and retries on the next call; once
                        // grounded, the party is deactivated and stopped.
                        if (party.grounded) {
                            party.collided[0] = true;
                            party.active = (false);
                            party.velocity[0] = (0);
                            party.history[10 - 1 + 1] = 0;
                            party.pc++;
                        } else {
                            party.phase = 0;
                            break;
                        }
                    } else if (scripts[idx][party.target][party.pc] == -3) {
                        if (party.dir != (((target.x) > (party.x)) ? 2 : 1)) {
                            party.dir = (short) (((target.x) > (party.x)) ? 2 : 1);
                        }
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -4) {
                        if (party.dir != (((target.x) <= (party.x)) ? 2 : 1)) {
                            party.dir = (short) (((target.x) <= (party.x)) ? 2 : 1);
                        }
                        party.pc++;
                    } else if (scripts[idx][party.target][party.pc] == -16) {
                        // -16 and -30 wait on an earlier move only while grounded; in the air they
                        // go ahead. -16 then breaks, ending the call after one command and
                        // skipping the animation check.
                        if ((party.wait != 0 || party.pending != -1) && party.grounded) break;
                        if (party.dir != (((target.x) > (party.x)) ? 2 : 1)) {
                            party.dir = (short) (((target.x) > (party.x)) ? 2 : 1);
                        }
                        party.pc++;
                        break;
                    } else if (scripts[idx][party.target][party.pc] == -10) {
                        // The argument becomes a delay in calls, and the loop then breaks so the
                        // countdown starts on the next call. The values -1, -2 and -3 select a
                        // derived, random or frame-based delay.
                        party.phase = scripts[idx][party.target][++party.pc];
                        if (party.phase == -1) {
                            // For example, a sum of 12 gives 15 - 4 = 11, and a sum of 45 or more
                            // gives 0 or less, which is clamped to 1.
                            party.phase = 15 - (levelTable[weaponIndex] + bonusTable[cursorState[0]]) / 3;
                            if (party.phase < 1) party.phase = 1;
                        } else if (party.phase == -2) {
                            party.phase = GameUtil.randomInRange(0, 10);
                        } else if (party.phase == -3) {
                            // pc now points at the argument, so pc - 2 is the cell just before the
                            // -10. Its value is used as an animation index, and that animation's
                            // frame count minus 2 becomes the delay.
                            party.phase = levels[idx].frames[scripts[idx][party.target][party.pc - 2]].length - 2;
                        }
                        party.pc++;
                        break;
                    } else if (scripts[idx][party.target][party.pc] == -8) {
                        // After this increment, pc + 2 is three cells past the -8. If that cell is
                        // -3 or -4 and the party already faces the way it would set, five more
                        // cells are skipped. Otherwise execution continues at the cell right after
                        // the -8.
                        party.pc++;

                        if (scripts[idx][party.target][party.pc + 2] == -3) {
                            if (party.dir == ((((target.x) > (party.x)) ? 2 : 1))) {
                                party.pc += 5;
                            }
                        } else if (scripts[idx][party.target][party.pc + 2] == -4) {
                            if (party.dir == ((((target.x) <= (party.x)) ? 2 : 1))) {
                                party.pc += 5;
                            }
                        }
                    } else if (scripts[idx][party.target][party.pc] == -30) {
                        if ((party.wait != 0 || party.pending != -1) && party.grounded) break;
                        Entity.fill4(party.waypoints, party.x, party.y, target.x,
                                party.y);
                        party.pending = 0;
                        // The step argument must be nonzero, since integer division by zero
                        // throws. A target 100 to either side with a step of 20 gives 5, and
                        // results above 127 wrap in the byte cast.
                        party.offsets[0] = ((byte) Math.abs((target.x - party.x) / scripts[idx][party.target][party.pc + 1]));
                        party.pc += 2;
                    } else if (scripts[idx][party.target][party.pc] == -9) {

                        if (party.wait != 0 || party.pending != -1) break;

                        // Modes 13, 16, 18, 19 and 20 read cells beyond the four this command
                        // consumes: pc + 4 as an animation index and pc + 5 or pc + 8 as
                        // multipliers. The entries that follow must be laid out to match.
                        switch (scripts[idx][party.target][party.pc + 1]) {
                            case 0:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x, target.y);
                                break;
                            case 1:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x, party.y);
                                break;
                            case 2:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, target.y);
                                break;
                            case 3:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x - (dirSteps[party.dir] * scripts[idx][party.target][party.pc + 2]), party.y);
                                break;
                            case 4:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x + (dirSteps[party.dir] * scripts[idx][party.target][party.pc + 2]), party.y);
                                break;
                            case 5:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x - (scripts[idx][party.target][party.pc + 2] * dirSteps[target.dir]), target.y + (scripts[idx][party.target][party.pc + 3]));
                                break;
                            case 6:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, party.y - (party.targets[3] - party.targets[1]));
                                break;
                            case 7:
                                Entity.fill4(party.waypoints, party.x, party.targets[1], party.x, party.targets[3]);
                                break;
                            case 8:
                                Entity.fill4(party.waypoints, party.targets[0], party.y, party.targets[2], party.y);
                                break;
                            case 9:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x - (dirSteps[party.dir] * scripts[idx][party.target][party.pc + 2]), target.y + (scripts[idx][party.target][party.pc + 3]));
                                break;
                            case 10:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, party.y - (scripts[idx][party.target][party.pc + 3]));
                                break;
                            case 11:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, party.y + (scripts[idx][party.target][party.pc + 3]));
                                break;
                            case 12:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x + (party.history[6 - 1 + 1] * 20), target.y + (party.history[8 - 1 + 1] * 20));
                                break;
                            case 13:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x - ((levels[idx].frames[scripts[idx][party.target][party.pc + 4]].length - 2) * scripts[idx][party.target][party.pc + 8] * dirSteps[party.dir]), party.y);
                                break;
                            case 14:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x - (dirSteps[party.dir] * scripts[idx][party.target][party.pc + 2]), party.y + scripts[idx][party.target][party.pc + 3]);
                                break;
                            case 15:
                                Entity.fill4(party.waypoints, party.targets[0], party.targets[1], party.targets[2], party.targets[3]);
                                break;
                            case 16:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, party.y - (levels[idx].frames[scripts[idx][party.target][party.pc + 4]][0][0] * scripts[idx][party.target][party.pc + 8]));
                                break;
                            case 17:
                                Entity.fill4(party.waypoints, party.x, party.y, target.x, party.y);
                                break;
                            case 18:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x, party.y + ((levels[idx].frames[scripts[idx][party.target][party.pc + 4]].length - 2) * scripts[idx][party.target][party.pc + 8]));
                                break;
                            case 19:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x + ((levels[idx].frames[scripts[idx][party.target][party.pc + 4]].length - 2) * scripts[idx][party.target][party.pc + 5] * scripts[idx][party.target][party.pc + 8]), party.y);
                                break;

                            case 20:
                                Entity.fill4(party.waypoints, party.x, party.y, party.x - ((levels[idx].frames[scripts[idx][party.target][party.pc + 4]].length - 2) * scripts[idx][party.target][party.pc + 5] * scripts[idx][party.target][party.pc + 8]), party.y);
                                break;
                        }
                        // Always advances four cells whatever the mode; an unmatched mode leaves
                        // the waypoints unchanged.
                        party.pc += 4;
                    } else if (scripts[idx][party.target][party.pc] == -6) {
                        party.pending = ((byte) scripts[idx][party.target][party.pc + 1]);
                        // Arguments above 2 are scaled by 8/10 with integer division, so 10
                        // becomes 8 and 3 becomes 2. Values of 2 or less pass through unchanged.
                        party.offsets[0] = ((byte) ((scripts[idx][party.target][party.pc + 2] > 2) ? (scripts[idx][party.target][party.pc + 2] << 3) / 10 : scripts[idx][party.target][party.pc + 2]));
                        party.pc += 3;
                    }

                    // An animation entry is the pair [animation, argument]. It starts only when
                    // the party is paused or has no wait and no pending move; otherwise pc stays
                    // on it.
                    if (scripts[idx][party.target][party.pc] >= 0) {
                        if (party.paused || (party.wait == 0 && party.pending == -1)) {
                            if (party.kind == 0) {
                                updateAnimationState(party, scripts[idx][party.target][party.pc], 0, scripts[idx][party.target][party.pc + 1]);
                            } else {
                                // For kinds other than 0, the value left in history[10] by an
                                // earlier command is added to the animation index, then cleared so
                                // it offsets one animation only. For example, entry 5 after -34
                                // stored 1 plays animation 6.
                                updateAnimationState(party, scripts[idx][party.target][party.pc] + party.history[10 - 1 + 1], 0, scripts[idx][party.target][party.pc + 1]);
                                party.history[10 - 1 + 1] = 0;
                            }
                            party.pc += 2;
                            party.paused = false;
                        }
                    } else if (scripts[idx][party.target][party.pc] == -2) {
                        party.target = -1;
                        party.pc = 0;
                        break;
                    }
                } while (scripts[idx][party.target][party.pc] < -2);

            }
        }
    }

    public final void updateShooter(Party party) {
        if ((party.active) == false) return;
        // States of hitBox[0]: 0 moves to 1 on the next call, 1 picks script 1 when the player is
        // in range and script 0 otherwise, 2 waits for velocity[0] to reach 0 or below, and 4 runs
        // the script. Being a switch, this makes only one transition per call.
        switch (party.hitBox[0]) {
            case 0:
                party.hitBox[0] = 1;
                break;
            case 1:
                if (isWithinRange(player.x, player.y, party.x, party.y, scriptIds[0][0], scriptIds[0][2])) {
                    party.target = (1);
                    party.pc = 0;
                } else {
                    party.target = (0);
                    party.pc = 0;
                }
                party.hitBox[0] = 4;
                break;
            case 2:
                if (party.velocity[0] <= 0) {
                    party.visible = (false);
                    party.pc = 0;
                    party.target = (2);
                    party.hitBox[0] = 4;
                    party.paused = true;
                    party.levelCounts[6] = 1;
                }
                break;
            case 4:
                runScript(party, player);
                // Once the script has ended and nothing is waiting, a party with velocity[0] above
                // 0 returns to 1 so the script is chosen again by range.
                if (party.target == -1 && party.wait == 0 && party.pending == -1) {
                    if (party.velocity[0] > 0) {
                        party.hitBox[0] = 1;
                    }
                }
                break;
            default:
                break;
        }

        // reset comes from -14 and is not cleared here. One member is added per call while the
        // frame's first value is -1, until members is full; levelCounts[5] is the next free slot.
        if (party.reset && levels[party.kind].frames[party.animStates[0]][party.animFrame][0] == -1 && flags[0][0] == 1) {
            if (party.members != null && party.levelCounts[5] < party.members.length) {
                party.members[party.levelCounts[5]] = new Actor();
                party.members[party.levelCounts[5]].collided = new boolean[3];
            } else return;
            party.members[party.levelCounts[5]].kind = 96;
            party.members[party.levelCounts[5]].dir = 2;
            int rn;
            // Until levelCounts[5] reaches levelCounts[6], the roll is capped by
            // spawnTable[kind][length - 3], which is the threshold of the second-to-last pair.
            // After that, rn is 99.
            if (party.levelCounts[5] < party.levelCounts[6]) {
                rn = GameUtil.randomBelow(spawnTable[party.kind][spawnTable[party.kind].length - 3]);
            } else rn = 99;
            if (flags[0][0] == 1) {

                // spawnTable holds [sprite, threshold] pairs, and the first pair in order whose
                // threshold is at least rn is placed.
                for (int ctr = 1; ctr < spawnTable[party.kind].length; ctr += 2) {
                    if (rn <= spawnTable[party.kind][ctr]) {
                        placeSprite(party.members[party.levelCounts[5]], spawnTable[party.kind][ctr - 1], party);
                        party.members[party.levelCounts[5]].row = party.members[party.levelCounts[5]].tileIds[19];
                        party.members[party.levelCounts[5]].col = party.members[party.levelCounts[5]].tileIds[18];
                        break;
                    }
                }
                positionSprite(party.members[party.levelCounts[5]], party.members[party.levelCounts[5]].col, 0, 0);
            }
            Entity.fill4(party.members[party.levelCounts[5]].targets, (0), (0), frameW, frameH);
            // Members start at the party's x, raised by the value hitBoxes[frameNo][3].
            Entity.setPosition(party.members[party.levelCounts[5]], party.x, party.y - levels[party.kind].hitBoxes[party.frameNo][3]);
            party.members[party.levelCounts[5]].offsets[1] = ((byte) GameUtil.randomInRange(10, 20));
            party.members[party.levelCounts[5]].direction2 = ((byte) GameUtil.randomInRange(2, 4));
            party.members[party.levelCounts[5]].offsets[0] = (byte) ((GameUtil.randomInRange(0, 16) - 8));
            party.members[party.levelCounts[5]].wait = 1;
            party.levelCounts[5]++;
        }
    }

    public final void updateMover(Party party) {
        if ((party.active) == false) return;
        // These are separate ifs, not a switch, so one call can go from 0 to 1 to 4 and run the
        // script in that same call.
        if (party.hitBox[0] == 0) party.hitBox[0] = 1;
        if (party.hitBox[0] == 1) {
            if (isWithinRange(player.x, player.y, party.x, party.y, scriptIds[0][0], scriptIds[0][2])) {
                party.target = (scriptIds[0][1]);
                party.pc = 0;
            } else {
                party.target = (0);
                party.pc = 0;
            }
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 2) {

            // If velocity[0] is still above 0, state 2 returns to 0 once grounded. Otherwise the
            // party hides and starts a random script from scriptIds[2].
            if (party.velocity[0] > 0) {
                if (party.grounded) party.hitBox[0] = 0;
            } else {
                party.visible = (false);
                party.pc = 0;
                party.target = scriptIds[2][GameUtil.randomBelow(scriptIds[2].length)];
                party.hitBox[0] = 4;
                party.paused = true;
                spawnCount++;
                spawnTicks += 5;
            }
        }
        if (party.hitBox[0] == 3) {
            party.target = (scriptIds[1][0]);
            party.pc = 0;
            party.hitBox[0] = 4;
            party.paused = true;
            party.history[10 - 1 + 1] = 0;
        }
        if (party.hitBox[0] == 4) {
            runScript(party, player);
            if (party.target == -1 && party.wait == 0 && party.pending == -1) {
                if (party.velocity[0] > 0) {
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
                        party.y = party.homeY = player.y + 310;
                    }
                }

                if (party.itemFlags[0] && party.levelCounts[5] == 0) {
                    int frm = GameUtil.randomBelow(6);
                    // The effect's x is the horizontal centre of the current hitbox, mirrored by
                    // dirSteps. For example, a left edge of 10 and a right edge of 30 put it 20
                    // from x.
                    spawnEffect(levels[stageIndex + 74], globals[89], frm + 29, party.x - (dirSteps[party.dir] * (levels[party.kind].hitBoxes[party.frameNo][0] + (levels[party.kind].hitBoxes[party.frameNo][2] - levels[party.kind].hitBoxes[party.frameNo][0]) / 2)), party.y - levels[party.kind].hitBoxes[party.frameNo][1] + (levels[party.kind].hitBoxes[party.frameNo][3] - levels[party.kind].hitBoxes[party.frameNo][1]) / 2, 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                    setLastFrameDuration(95, frm + 29, 1);

                    // The drop is created only while selected is null, and setting levelCounts[5]
                    // to 1 keeps this whole block from running on later calls.
                    if (party.reversed == false) {
                        if (party.selected == null) {
                            party.selected = new Actor();
                            party.selected.collided = new boolean[3];
                            party.selected.kind = 96;
                            party.selected.dir = 2;
                            int rn = GameUtil.randomBelow(100);
                            if (flags[0][0] == 1) {

                                for (int ctr = 1; ctr < spawnTable[party.kind].length; ctr += 2) {
                                    if (rn <= spawnTable[party.kind][ctr]) {
                                        placeSprite(party.selected, spawnTable[party.kind][ctr - 1], party);
                                        party.selected.row = party.selected.tileIds[19];
                                        party.selected.col = party.selected.tileIds[18];
                                        break;
                                    }
                                }
                                positionSprite(party.selected, party.selected.col, 0, 0);
                            }
                            Entity.fill4(party.selected.targets, (0), (0), frameW, frameH);
                            Entity.setPosition(party.selected, party.x, party.y - levels[party.kind].hitBoxes[party.frameNo][3]);
                            party.selected.offsets[0] = ((byte) (GameUtil.randomInRange(0, 8) - 4));
                            party.selected.offsets[1] = ((byte) GameUtil.randomInRange(2, 20));
                            party.selected.direction2 = ((byte) GameUtil.randomInRange(2, 4));
                            party.selected.wait = 1;
                            party.levelCounts[5] = 1;
                        }
                    }
                    // Parts are updated recursively only from inside this block, so they are
                    // driven only while itemFlags[0] is set, levelCounts[5] was 0 and velocity[0]
                    // is above 0. Null and inactive parts are skipped.
                    if (party.parts != null && party.velocity[0] > 0) {
                        for (int ctr = 0; ctr < party.parts.length; ctr++) {
                            if (party.parts[ctr] == null || party.parts[ctr].active == false) continue;
                            updateMover(party.parts[ctr]);
                        }
                    }
                }
            }
        }
    }

    public final void updateDormant(Party party) {
        if ((party.active) == false) return;
        // As in updateMover, these separate ifs can chain within one call, and state 1 always
        // starts script 0.
        if (party.hitBox[0] == 0) party.hitBox[0] = 1;
        if (party.hitBox[0] == 1) {
            party.target = 0;
            party.pc = 0;
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 2) {
            if (party.velocity[0] <= 0) {
                party.pc = 0;
                party.target = (1);
                // levelCounts[5] makes the effect, the kill count and the counter reset happen
                // only once. Kind 60 counts into kills[1] and kind 61 into kills[0].
                if (party.levelCounts[5] == 0) {
                    if (party.kind == 60 || party.kind == 61) {
                        spawnEffect(party, 0, 24, party.x, party.y - levels[party.kind].hitBoxes[party.frameNo][3], 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                        setLastFrameDuration(95, 24, 1);
                        if (party.kind == 60) kills[1] += 1;
                        else if (party.kind == 61) kills[0] += 1;
                    } else {
                        spawnEffect(party, 0, 27, party.x, party.y - levels[party.kind].hitBoxes[party.frameNo][3], 2, 95, 0, 1, -1, 1, 0, 0, 0, 0);
                        setLastFrameDuration(95, 27, 1);
                    }
                    party.levelCounts[5] = 1;
                    cleared = true;
                    shotCount = 0;
                    hitCount = 0;
                }
            }
            // State 2 moves to 4 even while velocity[0] is still above 0, in which case the target
            // is left as it was.
            party.hitBox[0] = 4;
        }
        if (party.hitBox[0] == 4) {
            runScript(party, player);
            if (party.target == -1 && party.wait == 0 && party.pending == -1) {
                if (party.velocity[0] > 0) {
                    party.hitBox[0] = 1;
                }
            }
        }
    }

}
