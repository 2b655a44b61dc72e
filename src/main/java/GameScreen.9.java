public class GameScreen extends ScreenBase {

    public final void handleKeys(byte[] keyStates, int[] inputState, int key) {
        // Values 0 to 2 are the tabs, and 3 is also accepted here. From 3, left goes to 2 and
        // right wraps to 0.
        if (inputState[2] < 4) {
            // Left / right (or 4 / 6) cycles through the three menu tabs
            if (isKeyPressed(-3) == 1 || isKeyPressed(52) == 1) {
                // Left steps back, wrapping from 0 to 2.
                if (inputState[2] > 0) {
                    inputState[2]--;
                } else {
                    inputState[2] = 2;
                }
                // Switching tab always resets vars[111] to 0 and vars[112] to 200.
                vars[111] = 0;
                vars[112] = 200;
                if (inputState[2] == 0) {
                    queueAction(inputState[2], gameState.slot, selectedItem, currentLevel, itemIds[0], -1, -1, -1);
                } else if (inputState[2] == 1) {
                    vars[107] = 0;
                    queueAction(inputState[2], gameState.slot, 0, -1, -1, -1, -1, -1);
                } else if (inputState[2] == 2) {
                    cursorIndex = 0;
                    advanceMenu(menuItems, menuGroups.length - 1, -1);
                    queueAction(inputState[2], 0, -1, -1, -1, -1, -1, -1);
                }
                // Both codes for the direction are cleared, so one press moves exactly one tab.
                setKeyState(-3, 0);
                setKeyState(52, 0);
            } else if (isKeyPressed(-4) == 1 || isKeyPressed(54) == 1) {
                // Right steps forward, wrapping from 2 to 0.
                if (inputState[2] < 2) {
                    inputState[2]++;
                } else {
                    inputState[2] = 0;
                }
                vars[111] = 0;
                vars[112] = 200;
                if (inputState[2] == 0) {
                    queueAction(inputState[2], gameState.slot, selectedItem, currentLevel, itemIds[0], -1, -1, -1);
                } else if (inputState[2] == 1) {
                    vars[107] = 0;
                    queueAction(inputState[2], gameState.slot, 0, -1, -1, -1, -1, -1);
                } else if (inputState[2] == 2) {
                    cursorIndex = 0;
                    advanceMenu(menuItems, menuGroups.length - 1, -1);
                    queueAction(inputState[2], 0, -1, -1, -1, -1, -1, -1);
                }
                setKeyState(-4, 0);
                setKeyState(54, 0);
            }

            // inputState[1] keeps the previous state before inputState[0] is replaced. If
            // keyStates is null, the state stays as it was.
            inputState[1] = inputState[0];
            if (keyStates != null) {
                inputState[0] = keyStates[inputState[2]];
            }
        }
        switch (inputState[0]) {
            case 34:
                if (isKeyPressed(-7) == 1) {
                    // Levels above 39 leave through timer 7 and close the menu. Lower levels reset
                    // the scene and use timer 20.
                    if (currentLevel > 39) {
                        setTimer(timers, 7);
                        inputState[2] = 0;
                        queueAction(60, gameState.slot, savedIndex[gameState.slot], -1, -1, -1, -1, -1);
                        menuOpen = false;
                        recalcStats();
                    } else {
                        resetScene();
                        setTimer(timers, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 36:
                if (isKeyPressed(-1) == 1 || isKeyPressed(50) == 1) {
                    // vars[107] wraps within 0 to vars[108] minus 1. With vars[108] = 5, up from 0
                    // gives 4.
                    vars[107]--;
                    if (vars[107] < 0) {
                        vars[107] = (short) (vars[108] - 1);
                    }
                    queueAction(1, gameState.slot, vars[107], -1, -1, -1, -1, -1);
                    queueAction(58, gameState.slot, -1, -1, -1, -1, -1, 0);
                    setKeyState(key, 0);
                    return;
                } else if (isKeyPressed(-2) == 1 || isKeyPressed(56) == 1) {
                    vars[107]++;
                    if (vars[107] > vars[108] - 1) {
                        vars[107] = 0;
                    }
                    queueAction(1, gameState.slot, vars[107], -1, -1, -1, -1, -1);
                    queueAction(58, gameState.slot, -1, -1, -1, -1, -1, 0);
                    setKeyState(key, 0);
                    return;
                } else if (isKeyPressed(48) == 1) {
                    setKeyState(48, 0);
                    // Entries 0 and 1 are checked in itemLocks. Entries from 2 up are checked in
                    // itemClears shifted down by two, so entry 3 reads itemClears[slot][1].
                    if (vars[107] < 2) {
                        if (itemLocks[gameState.slot][vars[107]][0] == 0) {
                            // Moving to state 3 follows the same previous/current update as a tab
                            // change.
                            inputState[2] = 3;
                            inputState[1] = inputState[0];
                            if (keyStates != null) {
                                inputState[0] = keyStates[inputState[2]];
                            }
                            queueAction(3, gameState.slot, vars[107], -1, -1, -1, -1, 0);
                            queueAction(59, gameState.slot, vars[107], -1, -1, -1, -1, 0);
                            return;
                        }
                    } else if (vars[107] < vars[108] && itemClears[gameState.slot][vars[107] - 2][0] == 0) {
                        inputState[2] = 3;
                        inputState[1] = inputState[0];
                        if (keyStates != null) {
                            inputState[0] = keyStates[inputState[2]];
                        }
                        queueAction(7, gameState.slot, vars[107], -1, -1, -1, -1, 0);
                        queueAction(61, gameState.slot, vars[107], -1, -1, -1, -1, 0);
                        return;
                    }
                } else if (isKeyPressed(-7) == 1) {
                    queueAction(60, gameState.slot, savedIndex[gameState.slot], -1, -1, -1, -1, -1);
                    if (currentLevel > 39) {
                        setTimer(timers, 7);
                        inputState[2] = 0;
                        menuOpen = false;
                        recalcStats();
                    } else {
                        resetScene();
                        setTimer(timers, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 37:
                if (isKeyPressed(-1) == 1 || isKeyPressed(50) == 1) {
                    // At the top the cursor stays at 0 and advanceMenu is told 0. At the bottom it
                    // stays put and advanceMenu is told 1. Otherwise the cursor only moves inside
                    // menuItems.
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    } else {
                        advanceMenu(menuItems, menuGroups.length - 1, 0);
                    }
                    queueAction(2, cursorIndex, -1, -1, -1, -1, -1, -1);
                    setKeyState(-1, 0);
                    setKeyState(50, 0);
                    return;
                } else if (isKeyPressed(-2) == 1 || isKeyPressed(56) == 1) {
                    if (cursorIndex < menuItems.length - 1) {
                        cursorIndex++;
                    } else {
                        advanceMenu(menuItems, menuGroups.length - 1, 1);
                    }
                    queueAction(2, cursorIndex, -1, -1, -1, -1, -1, -1);
                    setKeyState(-2, 0);
                    setKeyState(56, 0);
                    return;
                } else if (isKeyPressed(-7) == 1) {
                    recalcStats();
                    inputState[2] = 0;
                    queueAction(60, gameState.slot, savedIndex[gameState.slot], -1, -1, -1, -1, -1);
                    if (currentLevel > 39) {
                        setTimer(timers, 7);
                        menuOpen = false;
                    } else {
                        resetScene();
                        setTimer(timers, 20);
                    }
                    setKeyState(-7, 0);
                    return;
                }
                break;
            case 39:
                if (isKeyPressed(48) == 1 || isKeyPressed(-7) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(48, 0);
                    // Both keys set unlockState[2] to 1 and look up the new current state from
                    // unlockData, as the tab code does.
                    unlockState[2] = 1;
                    unlockState[1] = unlockState[0];
                    if (unlockData != null) {
                        unlockState[0] = unlockData[unlockState[2]];
                    }
                }
                break;
        }

    }

    private void loadSoundSlot(short slot) {
        if (slot == 0) {
            // The old reference is dropped before loading, so the previous track can be collected
            // before the new one is read.
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/45.mid");
        } else if (slot == 1) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/46.mid");
        } else if (slot == 2) {
            midiSlots[36] = null;
            // Slot 2 maps to 36.mid, outside the run used by the other slots. Slots outside 0 to 7
            // leave midiSlots[36] unchanged.
            midiSlots[36] = loadMidiFile("/data/img/36.mid");
        } else if (slot == 3) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/47.mid");
        } else if (slot == 4) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/48.mid");
        } else if (slot == 5) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/49.mid");
        } else if (slot == 6) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/50.mid");
        } else if (slot == 7) {
            midiSlots[36] = null;
            midiSlots[36] = loadMidiFile("/data/img/51.mid");
        }
    }

    /**
     * Uses the same slot-to-file table as loadSoundSlot, but fills musicTrack. Slots outside 0 to
     * 7 leave it unchanged.
     */
    private void loadMusic(short slot) {
        if (slot == 0) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/45.mid");
        } else if (slot == 1) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/46.mid");
        } else if (slot == 2) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/36.mid");
        } else if (slot == 3) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/47.mid");
        } else if (slot == 4) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/48.mid");
        } else if (slot == 5) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/49.mid");
        } else if (slot == 6) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/50.mid");
        } else if (slot == 7) {
            musicTrack = null;
            musicTrack = loadMidiFile("/data/img/51.mid");
        }
    }

    public final void checkGoalReached() {
        for (int i = 0; i < scores.length; i++) {
            // Every score must reach 20000 times its threshold. A threshold of 3 needs 60000.
            // thresholds must be at least as long as scores. An empty scores array passes at once.
            if (scores[i] < 20000 * thresholds[i]) {
                return;
            }
        }

        vars[50] = 1;
        // Once all goals are met, the limit is pushed high and the level advances.
        timeLimit = 99999999;
        advanceLevel(0);
    }

    public final void triggerEndEvent() {
        // This fires once, when positions[0] comes within 480 of the level's right edge. With
        // levelWidth 2000 that is x ≥ 1520. eventDone stops later calls.
        if (eventEnabled && !eventDone && positions[0] >= levelWidth - 480) {
            stopAnimations();
            setLevelSlot(GameUtil.randomBelow(2) + 1, -1, 1);
            eventDone = true;
        }
    }

    public final void clearSpriteFlags(Actor[] parties) {
        // Only the listed levels are affected, and only actors whose type is from 47 to 56
        // inclusive. Every entry of parties must be non-null.
        if (currentLevel == 3 || currentLevel == 7 || currentLevel == 17 || currentLevel == 19 || currentLevel == 21 || currentLevel == 30) {
            for (int i = 0; i < parties.length; i++) {
                if (parties[i].type >= 47 && parties[i].type <= 56) {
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
                for (int j = 0; j < levelLists[currentLevel].length; j++) {
                    spawnEntity(levelLists[currentLevel][j]);
                }
            } else if (ids[i] != -1) {
                spawnEntity(ids[i]);
            }
        }
    }

    public final void checkUnlocks() {
        if (vars[65] == 0 && vars[5] == 0) {
            if (currentLevel == 0) {
                // Score windows are inclusive on both ends. For example, any score from 1040 to
                // 1060 qualifies, so a score that jumps past the window skips that message.
                if ((vars[118] & 1) == 0 && gameState.score >= 1040 && gameState.score <= 1060) {
                    vars[65] = 8;
                } else if ((vars[118] & 2) == 0 && gameState.score >= 2420 && gameState.score <= 2440) {
                    vars[65] = 9;
                }
            } else if (currentLevel == 1) {
                if ((vars[118] & 4) == 0 && gameState.score >= 900 && gameState.score <= 920) {
                    vars[65] = 10;
                }
            } else if (currentLevel == 2) {
                if ((vars[118] & 8) == 0 && gameState.score >= 1800 && gameState.score <= 1820) {
                    vars[65] = 11;
                } else if ((vars[118] & 16) == 0 && gameState.score >= 3140 && gameState.score <= 3160) {
                    vars[65] = 12;
                }
            } else if (currentLevel >= 40 && (vars[68] & 2) == 0 && flags2[0][0] == 1 && vars[65] == 0 && vars[17] == 0) {
                vars[65] = 2;
            }
            if ((vars[68] & 1) == 0) {
                if (itemLocks[gameState.slot][1][0] == 0) {
                }
            } else if ((vars[68] & 64) == 0 && itemClears[gameState.slot][1][0] == 0) {
                vars[65] = 7;
            }
        }
        // vars[5] latches once a message is chosen, which blocks every check above until
        // setUnlockFlag clears it. vars[64] is set to vars[65] minus one. For example, value 8
        // gives index 7, and setUnlockFlag index 7 then sets bit 1 of vars[118], the bit that
        // guards value 8 here.
        if (vars[65] != 0 && vars[5] == 0) {
            vars[5] = 1;
            vars[64] = (short) (vars[65] - 1);
        }
    }

    public final void setUnlockFlag(int messageIndex) {
        // Keys are ignored for the first 45 calls after vars[119] is cleared. Every dismissal
        // resets it to 0, so the next message waits again.
        if (vars[119] < 45) {
            vars[119]++;
        } else {
            switch (messageIndex) {
                // Index 0 restores vars[64] to 1 on dismissal, while every other index sets it to
                // 0. Indices 0 to 6 set bits 1 to 64 of vars[68]. Indices 7 to 11 set bits 1 to 16
                // of vars[118].
                case 0:
                    // Index 0 listens for key 55, where the other indices listen for 53.
                    if (isKeyPressed(55) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(55, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        // Clearing vars[5] and vars[65] lets checkUnlocks pick the next message.
                        vars[5] = 0;
                        vars[64] = 1;
                        menuOpen = false;
                        vars[68] |= 1;
                        vars[65] = 0;
                    }
                    return;
                case 1:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[68] |= 2;
                        vars[65] = 0;
                    }
                    return;
                case 2:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[68] |= 4;
                        vars[65] = 0;
                    }
                    return;
                case 3:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[68] |= 8;
                        vars[65] = 0;
                    }
                    return;
                case 4:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[68] |= 16;
                        vars[65] = 0;
                    }
                    return;
                case 5:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[68] |= 32;
                    }
                    return;
                case 6:
                    if (isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1 || isKeyPressed(53) == 1) {
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        setKeyState(53, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[68] |= 64;
                    }
                    return;
                case 7:
                    if (isKeyPressed(53) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(53, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[118] |= 1;
                    }
                    return;
                case 8:
                    if (isKeyPressed(53) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(53, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[118] |= 2;
                    }
                    return;
                case 9:
                    if (isKeyPressed(53) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(53, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[118] |= 4;
                    }
                    return;
                case 10:
                    if (isKeyPressed(53) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(53, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[118] |= 8;
                    }
                    return;
                case 11:
                    if (isKeyPressed(53) == 1 || isKeyPressed(-6) == 1 || isKeyPressed(-7) == 1 || isKeyPressed(-5) == 1) {
                        setKeyState(53, 0);
                        setKeyState(-6, 0);
                        setKeyState(-7, 0);
                        setKeyState(-5, 0);
                        vars[119] = 0;
                        vars[5] = 0;
                        vars[64] = 0;
                        menuOpen = false;
                        vars[65] = 0;
                        vars[118] |= 16;
                    }
                    return;
            }
        }
    }

    public final void loadSprites(int group) {
        // SpriteData is created and registered only once per id. loadMidi and spawnEntity run on
        // every call.
        if (entities[spriteIds[group]] == null) {
            entities[spriteIds[group]] = new SpriteData(spriteIds[group]);
            registerSprite(spriteList, spriteIds[group]);
        }
        loadMidi(spriteIds[group]);
        spawnEntity(spriteIds[group]);
        for (int i = 0; i < spriteFrames[group].length; i++) {
            // Frame sets that are already loaded are kept, so reloading a group only fills the
            // gaps.
            if (slots[spriteFrames[group][i]] == null) {
                slots[spriteFrames[group][i]] = new FrameSet(spriteIds[group], spriteFrames[group][i]);
            }
        }
    }

    public final void unloadSprites(int group) {
        for (int i = 0; i < spriteFrames[group].length; i++) {
            if (slots[spriteFrames[group][i]] != null) {
                // Each table entry is cleared before the table, labels and slot are dropped. Null
                // slots are skipped, so unloading twice is harmless.
                for (int j = 0; j < slots[spriteFrames[group][i]].dataTable.length; j++) {
                    slots[spriteFrames[group][i]].dataTable[j] = null;
                }
                slots[spriteFrames[group][i]].dataTable = null;
                slots[spriteFrames[group][i]].labels = null;
                // A frame index listed by another group is released for that group too.
                slots[spriteFrames[group][i]] = null;
            }
        }
        removeSprite(spriteIds[group]);
    }
}
