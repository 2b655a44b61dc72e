/**
 * Screen whose turn resolution works mostly on the static GameState fields. Only hitPending,
 * missPending and actionFlags belong to the screen itself.
 */
public class GameScreen3 extends BaseScreen {

    // Applies the result of an action to the shared game state.
    public final void resolveBattleTurn(int actionCode, int percentage) {
        // These four resets run on every call, before any branch. No path below leaves the pause
        // flag, flags[21] or either pending marker as it was.
        GameState.paused = false;
        GameState.flags[21] = false;
        hitPending = false;
        missPending = false;
        // A -1 in rangeTable[currentIndex][1][0] means this index has no range entry. Then the
        // threshold divisor comes from healthTable[currentIndex][1] instead of
        // rangeTable[currentIndex][1][5]. Whichever divisor is used must be nonzero.
        if (rangeTable[GameState.currentIndex][1][0] != -1) {
            // Integer percent test that truncates before the compare. With a divisor of 200,
            // percentage 8 gives 800 / 200 = 4, which passes. Percentage 7 gives 700 / 200 = 3,
            // which fails. So the call passes only when percentage * 100 is at least four times
            // the divisor. percentage must stay below Integer.MAX_VALUE / 100 so the product does
            // not wrap negative.
            if (percentage * 100 / rangeTable[GameState.currentIndex][1][5] > 3) {
                // Above the threshold, phase 0 and phase 1 run the same steps, with two
                // differences. Phase 0 clears flags[22] and flags[23] first. The phase 1 path
                // always ends its counter 1 step on slot 5. Any other phase value changes nothing
                // here except flags[9] further down.
                if (GameState.phase == 0) {
                    GameState.flags[22] = false;
                    GameState.flags[23] = false;
                    // Column 0 of healthTable is the live value. Zero or below takes the
                    // immediate-transition branch with flags[0] set.
                    if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                        // Qualifying codes are 13, 15 to 18, 22, 26, 29, 30, 32 to 34 and 44.
                        // Above the threshold, only these codes count toward a delayed transition.
                        // Every other code transitions at once.
                        if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                                || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                            // Keeps only bits 0 and 1 of status. A 4 or 8 left from an earlier
                            // transition is dropped before this path can set one again. The
                            // immediate paths OR in their bit without this mask.
                            GameState.status &= 3;
                            // flags[6] picks the counter and the limit. When it is set,
                            // counters[0] needs more than 4 qualifying calls. When it is clear,
                            // counters[1] needs more than 2.
                            if (GameState.flags[6]) {
                                GameState.counters[0]++;
                                // The fifth qualifying call in a row with flags[6] set fires the
                                // transition. Counts 1 to 4 only increment.
                                if (GameState.counters[0] > 4) {
                                    GameState.counters[0] = 0;
                                    GameState.flags[5] = true;
                                    GameState.flags[27] = true;
                                    GameState.flags[29] = false;
                                    GameState.flags[28] = false;
                                    // Slot 0 is chosen only by the flags[6] counter path. Every
                                    // other transition in this method uses slot 1 or ends on slot
                                    // 5.
                                    GameState.slot = 0;
                                    // currentTarget is always read from row 0 of targetTable right
                                    // after slot changes, so the two stay in step. Row 0 needs at
                                    // least six entries, since slot 5 is used below.
                                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                    // Mode 1 pairs state 1 with status bit 8. Every other mode
                                    // pairs state 2 with status bit 4. Each transition block
                                    // repeats this same pairing.
                                    if (GameState.mode == 1) {
                                        GameState.state = 1;
                                        GameState.status |= 8;
                                    } else {
                                        GameState.state = 2;
                                        GameState.status |= 4;
                                    }
                                    // actionFlags[87] is set to 1 on every path that performs a
                                    // transition. This method never clears it.
                                    actionFlags[87] = 1;
                                }
                            } else {
                                GameState.counters[1]++;
                                // Without flags[6], the third qualifying call fires. Here
                                // counters[1] goes 1, 2, then 3, which passes the test and is
                                // reset to 0.
                                if (GameState.counters[1] > 2) {
                                    GameState.counters[1] = 0;
                                    GameState.flags[5] = true;
                                    GameState.flags[27] = true;
                                    GameState.flags[29] = false;
                                    GameState.flags[28] = false;
                                    GameState.slot = 1;
                                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                    if (GameState.mode == 1) {
                                        GameState.state = 1;
                                        GameState.status |= 8;
                                    } else {
                                        GameState.state = 2;
                                        GameState.status |= 4;
                                    }
                                    actionFlags[87] = 1;
                                }
                            }
                        } else {
                            // A non-qualifying code transitions immediately on slot 1. It also
                            // zeroes both counters, so a later qualifying run starts counting from
                            // scratch.
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 1;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                            GameState.counters[0] = 0;
                            GameState.counters[1] = 0;
                        }
                        GameState.flags[23] = false;
                        GameState.flags[14] = false;
                    } else {
                        // Zero or negative health forces the transition whatever the code. Unlike
                        // the non-qualifying path, this leaves counters[0] and counters[1]
                        // untouched, so a partial count carries over.
                        GameState.flags[0] = true;
                        GameState.flags[5] = true;
                        GameState.flags[27] = true;
                        GameState.flags[29] = false;
                        GameState.flags[28] = false;
                        GameState.slot = 1;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        if (GameState.mode == 1) {
                            GameState.state = 1;
                            GameState.status |= 8;
                        } else {
                            GameState.state = 2;
                            GameState.status |= 4;
                        }
                        GameState.flags[23] = false;
                        actionFlags[87] = 1;
                    }
                } else if (GameState.phase == 1) {
                    // Phase 1 does not clear flags[22] or flags[23] on entry, unlike phase 0.
                    if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                        if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                                || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                            GameState.status &= 3;
                            if (GameState.flags[6]) {
                                GameState.counters[0]++;
                                if (GameState.counters[0] > 4) {
                                    GameState.counters[0] = 0;
                                    GameState.flags[5] = true;
                                    GameState.flags[27] = true;
                                    GameState.flags[29] = false;
                                    GameState.flags[28] = false;
                                    GameState.slot = 0;
                                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                    if (GameState.mode == 1) {
                                        GameState.state = 1;
                                        GameState.status |= 8;
                                    } else {
                                        GameState.state = 2;
                                        GameState.status |= 4;
                                    }
                                    actionFlags[87] = 1;
                                }
                            } else {
                                GameState.counters[1]++;
                                if (GameState.counters[1] > 2) {
                                    GameState.counters[1] = 0;
                                    GameState.flags[5] = true;
                                    GameState.flags[27] = true;
                                    GameState.flags[29] = false;
                                    GameState.flags[28] = false;
                                    GameState.slot = 1;
                                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                    if (GameState.mode == 1) {
                                        GameState.state = 1;
                                        GameState.status |= 8;
                                    } else {
                                        GameState.state = 2;
                                        GameState.status |= 4;
                                    }
                                    actionFlags[87] = 1;
                                }
                                // Runs after every counter 1 step in phase 1, whether the
                                // transition fired or not. It overrides the slot 1 just chosen, so
                                // currentTarget ends as targetTable[0][5].
                                GameState.slot = 5;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            }
                        } else {
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 1;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                            GameState.counters[0] = 0;
                            GameState.counters[1] = 0;
                        }
                    } else {
                        GameState.flags[0] = true;
                        GameState.flags[5] = true;
                        GameState.flags[27] = true;
                        GameState.flags[29] = false;
                        GameState.flags[28] = false;
                        GameState.slot = 1;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        if (GameState.mode == 1) {
                            GameState.state = 1;
                            GameState.status |= 8;
                        } else {
                            GameState.state = 2;
                            GameState.status |= 4;
                        }
                        GameState.flags[23] = false;
                        actionFlags[87] = 1;
                    }
                }
                // Set for every above-threshold call, including phases other than 0 and 1.
                GameState.flags[9] = true;
            } else if (GameState.phase == 0) {
                GameState.flags[22] = false;
                GameState.flags[23] = false;
                if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                    // This is the complement of the qualifying list above: the code is none of 13,
                    // 15 to 18, 22, 26, 29, 30, 32 to 34 or 44.
                    if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                            && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                        GameState.status &= 3;
                        if (GameState.flags[6]) {
                            GameState.counters[0]++;
                            if (GameState.counters[0] > 4) {
                                GameState.counters[0] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 0;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                        } else {
                            GameState.counters[1]++;
                            if (GameState.counters[1] > 2) {
                                GameState.counters[1] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 1;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                        }
                        // Below the threshold with positive health, flags[9] is set only when the
                        // code went through the counters.
                        GameState.flags[9] = true;
                    }
                    GameState.flags[23] = false;
                    GameState.flags[14] = false;
                } else {
                    GameState.flags[0] = true;
                    GameState.flags[5] = true;
                    GameState.flags[27] = true;
                    GameState.flags[29] = false;
                    GameState.flags[28] = false;
                    GameState.slot = 1;
                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    if (GameState.mode == 1) {
                        GameState.state = 1;
                        GameState.status |= 8;
                    } else {
                        GameState.state = 2;
                        GameState.status |= 4;
                    }
                    // With health at zero, flags[9] is set even below the threshold, together with
                    // flags[0] and the slot 1 transition.
                    GameState.flags[9] = true;
                    GameState.flags[23] = false;
                    actionFlags[87] = 1;
                }
            } else if (GameState.phase == 1) {
                // Phase 1 below the threshold touches flags[22] and flags[23] only inside the
                // counting branch. A qualifying code with positive health changes no flags at all
                // here.
                if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                    if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                            && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                        GameState.status &= 3;
                        if (GameState.flags[6]) {
                            GameState.counters[0]++;
                            if (GameState.counters[0] > 4) {
                                GameState.counters[0] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 0;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                        } else {
                            GameState.counters[1]++;
                            if (GameState.counters[1] > 2) {
                                GameState.counters[1] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 1;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                            // Same slot 5 override as in the above-threshold phase 1 path. It is
                            // applied after the counter 1 check whether or not that check fired.
                            GameState.slot = 5;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        }
                        GameState.flags[9] = true;
                        GameState.flags[23] = false;
                        GameState.flags[14] = false;
                    }
                } else {
                    GameState.flags[0] = true;
                    GameState.flags[5] = true;
                    GameState.flags[27] = true;
                    GameState.flags[29] = false;
                    GameState.flags[28] = false;
                    GameState.slot = 1;
                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    if (GameState.mode == 1) {
                        GameState.state = 1;
                        GameState.status |= 8;
                    } else {
                        GameState.state = 2;
                        GameState.status |= 4;
                    }
                    GameState.flags[9] = true;
                    GameState.flags[23] = false;
                    actionFlags[87] = 1;
                }
            }
        } else if (percentage * 100 / GameState.healthTable[GameState.currentIndex][1] > 3) {
            if (GameState.phase == 0) {
                GameState.flags[22] = false;
                GameState.flags[23] = false;
                if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                    if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                            || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                        GameState.status &= 3;
                        if (GameState.flags[6]) {
                            GameState.counters[0]++;
                            if (GameState.counters[0] > 4) {
                                GameState.counters[0] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 0;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                        } else {
                            GameState.counters[1]++;
                            if (GameState.counters[1] > 2) {
                                GameState.counters[1] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 1;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                            // In this fallback-divisor phase 0 path, a counter 1 step also ends on
                            // slot 5, overriding any slot 1 set just above.
                            GameState.slot = 5;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        }
                    } else {
                        GameState.flags[5] = true;
                        GameState.flags[27] = true;
                        GameState.flags[29] = false;
                        GameState.flags[28] = false;
                        GameState.slot = 1;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        if (GameState.mode == 1) {
                            GameState.state = 1;
                            GameState.status |= 8;
                        } else {
                            GameState.state = 2;
                            GameState.status |= 4;
                        }
                        actionFlags[87] = 1;
                        GameState.counters[0] = 0;
                        GameState.counters[1] = 0;
                    }
                    GameState.flags[23] = false;
                    GameState.flags[14] = false;
                } else {
                    // Zero health in the fallback path behaves as in the range path: it sets
                    // flags[0], transitions on slot 1 and keeps both counters.
                    GameState.flags[0] = true;
                    GameState.flags[5] = true;
                    GameState.flags[27] = true;
                    GameState.flags[29] = false;
                    GameState.flags[28] = false;
                    GameState.slot = 1;
                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    if (GameState.mode == 1) {
                        GameState.state = 1;
                        GameState.status |= 8;
                    } else {
                        GameState.state = 2;
                        GameState.status |= 4;
                    }
                    GameState.flags[23] = false;
                    actionFlags[87] = 1;
                }
            } else if (GameState.phase == 1) {
                if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                    if (actionCode >= 15 && actionCode <= 18 || actionCode == 22 || actionCode == 26 || actionCode >= 29 && actionCode <= 30 || actionCode >= 32 && actionCode <= 34
                            || actionCode >= 36 && actionCode <= 22 || actionCode == 44 || actionCode == 13) {
                        GameState.status &= 3;
                        if (GameState.flags[6]) {
                            GameState.counters[0]++;
                            if (GameState.counters[0] > 4) {
                                GameState.counters[0] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 0;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                        } else {
                            GameState.counters[1]++;
                            if (GameState.counters[1] > 2) {
                                GameState.counters[1] = 0;
                                GameState.flags[5] = true;
                                GameState.flags[27] = true;
                                GameState.flags[29] = false;
                                GameState.flags[28] = false;
                                GameState.slot = 1;
                                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                                if (GameState.mode == 1) {
                                    GameState.state = 1;
                                    GameState.status |= 8;
                                } else {
                                    GameState.state = 2;
                                    GameState.status |= 4;
                                }
                                actionFlags[87] = 1;
                            }
                            GameState.slot = 5;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        }
                    } else {
                        GameState.flags[5] = true;
                        GameState.flags[27] = true;
                        GameState.flags[29] = false;
                        GameState.flags[28] = false;
                        GameState.slot = 1;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                        if (GameState.mode == 1) {
                            GameState.state = 1;
                            GameState.status |= 8;
                        } else {
                            GameState.state = 2;
                            GameState.status |= 4;
                        }
                        actionFlags[87] = 1;
                        GameState.counters[0] = 0;
                        GameState.counters[1] = 0;
                    }
                } else {
                    GameState.flags[0] = true;
                    GameState.flags[5] = true;
                    GameState.flags[27] = true;
                    GameState.flags[29] = false;
                    GameState.flags[28] = false;
                    GameState.slot = 1;
                    GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    if (GameState.mode == 1) {
                        GameState.state = 1;
                        GameState.status |= 8;
                    } else {
                        GameState.state = 2;
                        GameState.status |= 4;
                    }
                    GameState.flags[23] = false;
                    actionFlags[87] = 1;
                }
            }
            // As at the range-divisor branch, every above-threshold call sets flags[9] regardless
            // of phase.
            GameState.flags[9] = true;
        } else if (GameState.phase == 0) {
            GameState.flags[22] = false;
            GameState.flags[23] = false;
            if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                        && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                    GameState.status &= 3;
                    if (GameState.flags[6]) {
                        GameState.counters[0]++;
                        if (GameState.counters[0] > 4) {
                            GameState.counters[0] = 0;
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 0;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                        }
                    } else {
                        GameState.counters[1]++;
                        if (GameState.counters[1] > 2) {
                            GameState.counters[1] = 0;
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 1;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                        }
                        // This counter 1 step in phase 0 also ends on slot 5, so currentTarget
                        // becomes targetTable[0][5] even after a slot 1 transition.
                        GameState.slot = 5;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    }
                    GameState.flags[9] = true;
                }
                GameState.flags[23] = false;
                GameState.flags[14] = false;
            } else {
                GameState.flags[0] = true;
                GameState.flags[5] = true;
                GameState.flags[27] = true;
                GameState.flags[29] = false;
                GameState.flags[28] = false;
                GameState.slot = 1;
                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                if (GameState.mode == 1) {
                    GameState.state = 1;
                    GameState.status |= 8;
                } else {
                    GameState.state = 2;
                    GameState.status |= 4;
                }
                GameState.flags[9] = true;
                GameState.flags[23] = false;
                actionFlags[87] = 1;
            }
        } else if (GameState.phase == 1) {
            // With positive health and a qualifying code, phase 1 below the threshold changes
            // nothing before the common steps at the end.
            if (GameState.healthTable[GameState.currentIndex][0] > 0) {
                if ((actionCode < 15 || actionCode > 18) && actionCode != 22 && actionCode != 26 && (actionCode < 29 || actionCode > 30) && (actionCode < 32 || actionCode > 34)
                        && (actionCode < 36 || actionCode > 22) && actionCode != 44 && actionCode != 13) {
                    GameState.status &= 3;
                    if (GameState.flags[6]) {
                        GameState.counters[0]++;
                        if (GameState.counters[0] > 4) {
                            GameState.counters[0] = 0;
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 0;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                        }
                    } else {
                        GameState.counters[1]++;
                        if (GameState.counters[1] > 2) {
                            GameState.counters[1] = 0;
                            GameState.flags[5] = true;
                            GameState.flags[27] = true;
                            GameState.flags[29] = false;
                            GameState.flags[28] = false;
                            GameState.slot = 1;
                            GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                            if (GameState.mode == 1) {
                                GameState.state = 1;
                                GameState.status |= 8;
                            } else {
                                GameState.state = 2;
                                GameState.status |= 4;
                            }
                            actionFlags[87] = 1;
                        }
                        // Slot 5 wins over the slot 1 set just above whenever this counter 1 step
                        // runs.
                        GameState.slot = 5;
                        GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                    }
                    GameState.flags[9] = true;
                    GameState.flags[23] = false;
                    GameState.flags[14] = false;
                }
            } else {
                GameState.flags[0] = true;
                GameState.flags[5] = true;
                GameState.flags[27] = true;
                GameState.flags[29] = false;
                GameState.flags[28] = false;
                GameState.slot = 1;
                GameState.currentTarget = GameState.targetTable[0][GameState.slot];
                if (GameState.mode == 1) {
                    GameState.state = 1;
                    GameState.status |= 8;
                } else {
                    GameState.state = 2;
                    GameState.status |= 4;
                }
                GameState.flags[9] = true;
                GameState.flags[23] = false;
                actionFlags[87] = 1;
            }
        }
        // Cleared on every path before returning, so flags[23] is always false after this method.
        GameState.flags[23] = false;
        // actionFlags[84] is reset on every call, whichever branch ran.
        actionFlags[84] = 0;
        // The clamp comes after all branching, so the health checks above still saw the negative
        // value. Callers then read 0 rather than a negative number.
        if (GameState.healthTable[GameState.currentIndex][0] <= 0) {
            GameState.healthTable[GameState.currentIndex][0] = 0;
        }
    }
}
