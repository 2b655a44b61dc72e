/**
 * Per-frame input dispatcher for the game screen: routes key state by phaseSeq[0] and then by
 * stateArr[0], and always runs updateGameState() at the end, even while input is blocked.
 */
public final class GameScreen extends GameScreen3 {

    private static int[] cachedIndexes = null;
    private static int[] cachedOffsets = null;

    public GameScreen(GameScreen2 screen2) {
        this.screen2 = screen2;
    }

    public final void updateState() {
        // Input is not handled while flags[17] is 1 or 2
        if (flags[17] != 1 && flags[17] != 2) {

            switch (phaseSeq[0]) {

                case 3:
                    // Key -7 backs out of phase 3, but only when flags[0] is 1.
                    if (checkKey(-7) == 1
                            && flags[0] == 1) {
                        playSequence(phaseSeq, 5);
                        flags[48] = 0;
                        flags[66] = 0;
                        sprites[81].animIndex[0] = 0;
                        refreshStats();
                        // Each key that was acted on is cleared with setFlag so the same press is
                        // not handled again on the next frame.
                        setFlag(-7, 0);
                    }
                    break;

                case 4: {
                    switch (stateArr[0]) {

                        case 0:
                            handleDpadInput(inputBuf, actionId);
                            break;

                        case 1:
                            // flags[37] is a sub-state: 0 passes button handling to
                            // handleButtonPress, and 1 waits for a confirm or cancel key.
                            if (flags[37] == 0) {
                                handleButtonPress(buttonBuf);
                            } else if (flags[37] == 1) {
                                if (checkKey(53) == 1
                                        || checkKey(-6) == 1
                                        || checkKey(-5) == 1) {

                                    playSequence(phaseSeq, 17);
                                    refreshStats();

                                    // menuCursor[2] is set to match flags[0], 0 or 1.
                                    if (flags[0] == 0) menuCursor[2] = 0;
                                    else menuCursor[2] = 1;

                                    menuCounter[4] = 0;
                                    menuCounter[6] = 0;

                                    refreshCursor();
                                    setMode(0);
                                    setFlag(53, 0);
                                    setFlag(-6, 0);
                                    setFlag(-5, 0);
                                    flags[37] = 0;
                                } else if (checkKey(-7) == 1) {
                                    flags[37] = 0;
                                    setFlag(-7, 0);
                                }
                            }
                            break;

                        case 2:
                            handleConfirmInput(actionId);
                            break;

                        case 3:
                            cycleMode(3);
                            break;

                        case 4:
                            handleSelectAction(actionId);
                            break;

                        case 6:
                            handleSlotChange(actionId);
                            break;

                        case 8:
                            if (checkKey(48) == 1) {
                                playSequence(phaseSeq, 13);
                                flags[54] = 0;
                                refreshStats();
                            }
                            break;

                        case 10:
                            if (checkKey(53) == 1
                                    || checkKey(-6) == 1
                                    || checkKey(-5) == 1) {

                                // optionTable[0][0] == 0 starts a fresh game: flags[0] is held at
                                // 0 during setup, then set to 1, and the first member is made
                                // active. Any other value resumes with the stored active member.
                                if (optionTable[0][0] == 0) {
                                    cursorState[0] = cursorState[1] = 0;
                                    flags[0] = 0;
                                    clearPanel();
                                    screen2Play(dialogTable, 80);
                                    playSound(80);
                                    refreshStats();
                                    resetCursor();
                                    flags[0] = 1;
                                    dirty = false;

                                    menuCursor[2] = 0;
                                    // The active member is taken from menuCursor[2], which was set
                                    // to 0 just before.
                                    party.activeMember = (byte) menuCursor[2];

                                    selectActor(party.actorRef);

                                    recalcStats();
                                    // A member whose ready value is zero or below is refilled from
                                    // its second slot, as on every member switch.
                                    if (party.ready[party.activeMember][0] <= 0) {
                                        party.ready[party.activeMember][0] = party.ready[party.activeMember][1];
                                    }
                                    // The attack style is read from dataTable for the member's
                                    // current step; currentDir copies it.
                                    party.attackStyle = (byte) dataTable[menuCursor[2]][stepIndex[menuCursor[2]]][1];
                                    currentDir = party.attackStyle;

                                    // Level-up threshold is level squared times 100, divided by 15
                                    // using integer division, plus 500; for example level 3 gives
                                    // 9*100/15+500 = 560 and level 4 gives 1600/15+500 = 606.
                                    party.nextLevelXp[party.activeMember] = (party.levels[party.activeMember] * party.levels[party.activeMember]) * 100 / 15 + 500;

                                    cursorY = cursorX = 0;
                                    playSequence(phaseSeq, 13);
                                } else {
                                    flags[0] = 0;
                                    clearPanel();
                                    screen2Play(dialogTable, 80);
                                    playSound(80);
                                    refreshStats();
                                    resetCursor();
                                    dirty = false;

                                    menuCursor[2] = party.activeMember;
                                    cursorState[0] = cursorState[1] = 0;

                                    // The sprite slots are redrawn for the resumed member; -1
                                    // marks arguments left unused.
                                    setSpriteSlot(44, menuCursor[2], -1, -1, -1, -1, -1, -1);
                                    setSpriteSlot(57, 0, menuCursor[2], -1, -1, -1, -1, -1);
                                    setSpriteSlot(70, menuCursor[2], -1, -1, -1, -1, -1, -1);

                                    playSequence(phaseSeq, 4);
                                    playSequence(stateArr, 12);
                                }

                                setFlag(53, 0);
                                setFlag(-6, 0);
                                setFlag(-5, 0);

                            } else if (checkKey(-7) == 1) {
                                playSequence(stateArr, 0);
                                // On cancel, menuCursor[2] goes back to the value flags[0] selects
                                // (1 or 0) before the key is cleared.
                                if (flags[0] == 1) menuCursor[2] = 1;
                                else menuCursor[2] = 0;

                                setFlag(actionId, 0);
                            }
                            break;

                        case 11:
                            handleMenuCursor(menuCursor);
                            break;

                        case 12:
                            handleListCursor(menuCursor);
                            break;

                        case 13:
                            handleOptionCycle(menuCursor);
                            break;

                        case 15:
                            handleBattleInput();
                            break;

                        case 16:
                            handleInput(itemTable, menuCursor);
                            break;

                        case 17:
                            handleSlotAdvance();
                            break;

                        case 18:
                            handleKeys(targetTable, menuCursor, actionId);
                            break;

                        case 23: {
                            // Confirm keys only act once flags[11] is 2; they are cleared before
                            // branching so no branch sees them twice.
                            if (flags[11] == 2
                                    && (checkKey(-6) == 1 || checkKey(-5) == 1 || checkKey(53) == 1)) {

                                setFlag(53, 0);
                                setFlag(-6, 0);
                                setFlag(-5, 0);

                                if (flags[26] == 0) {
                                    if (flags[102] == 0) {
                                        applyTurn(1);
                                    } else if (flags[102] == 1) {
                                        if (optionTable[0][0] == 0 && cursorX < 3) {
                                            if (flags[117] == 0) {
                                                // Advances the active member cyclically through 0,
                                                // 1, 2; the pre-increment makes 2 wrap to 0.
                                                party.activeMember = (byte) (++party.activeMember > 2 ? 0 : party.activeMember);

                                                recalcStats();
                                                // A member whose ready value is zero or below is
                                                // refilled from its second slot before acting, so
                                                // the new active member never starts at zero.
                                                if (party.ready[party.activeMember][0] <= 0)party.ready[party.activeMember][0] = party.ready[party.activeMember][1];
                                                party.attackStyle = (byte) dataTable[party.activeMember][stepIndex[party.activeMember]][1];
                                                currentDir = party.attackStyle;
                                                // Same threshold formula as at the start of a new
                                                // game: level squared times 100 / 15 + 500.
                                                party.nextLevelXp[party.activeMember] = (party.levels[party.activeMember] * party.levels[party.activeMember]) * 100 / 15 + 500;

                                                refreshCursor();
                                                cursorX += 1;
                                                itemFlags[cursorState[0]][cursorY][1] += 1;

                                                // Skips the counter over a value equal to the first
                                                // slot, but only while that slot is below the last
                                                // index of the row in cellGrid.
                                                if (itemFlags[cursorState[0]][cursorY][0] < cellGrid[cursorY].length - 1 && itemFlags[cursorState[0]][cursorY][0] == itemFlags[cursorState[0]][cursorY][1])
                                                    itemFlags[cursorState[0]][cursorY][1] += 1;

                                                // After three advances (cursorX reaches 3),
                                                // flags[117] is set, so the next confirm takes the
                                                // other branch instead of advancing again.
                                                if (cursorX == 3) {
                                                    flags[117] = 1;
                                                    clearPanel();

                                                    playSequence(phaseSeq, 4);
                                                    playSequence(stateArr, 7);
                                                } else {
                                                    clearPanel();
                                                    playSequence(phaseSeq, 13);
                                                }
                                                refreshStats();

                                            } else {
                                                clearPanel();
                                                playSequence(phaseSeq, 4);
                                                playSequence(stateArr, 7);

                                                // Once flags[117] is set, the next confirm switches
                                                // the screen, chooses an effect and resets the mode
                                                // and index.
                                                screen2.chooseEffect();
                                                updateEntry(11, 0);

                                                setMode(0);

                                                cycleIndex();
                                                refreshCursor();
                                            }
                                        } else {
                                            clearPanel();
                                            playSequence(phaseSeq, 28);
                                            refreshStats();

                                            // cursorX jumps to the last entry of the current
                                            // level's data row.
                                            cursorX = levelData[levelIndex][levelData[levelIndex].length - 1];

                                            if (itemFlags[cursorState[0]][cursorY][0] < cellGrid[cursorY].length - 1 && itemFlags[cursorState[0]][cursorY][0] == itemFlags[cursorState[0]][cursorY][1])
                                                itemFlags[cursorState[0]][cursorY][1] += 1;
                                        }
                                    }
                                } else {
                                    // The row limit depends on cursorState[0]: with cellGrid of
                                    // length 10, cursorState[0] = 0 allows rows below 6 and
                                    // cursorState[0] = 2 allows rows below 8.
                                    if (cursorY < (cellGrid.length) - (4 - cursorState[0])) {
                                        if(optionTable[0][0] == 0) {
                                            cursorY = 1;
                                            itemFlags[cursorState[0]][cursorY][1] = 0;
                                            phaseCounter[cursorState[0]] = 2;

                                            // cursorX is taken from the row's first cell only on
                                            // the first visit; seenFlags marks the row so later
                                            // visits keep the current cursorX.
                                            if (seenFlags[cursorState[0]][cursorY][2] == 0) {
                                                cursorX = cellGrid[cursorY][0];
                                                seenFlags[cursorState[0]][cursorY][2] = 1;
                                            }

                                            // Entering a new row always makes member 2 active.
                                            party.activeMember = 2;

                                            recalcStats();
                                            if (party.ready[party.activeMember][0] <= 0)party.ready[party.activeMember][0] = party.ready[party.activeMember][1];
                                            party.attackStyle = (byte) dataTable[party.activeMember][stepIndex[party.activeMember]][1];
                                            currentDir = party.attackStyle;
                                            party.nextLevelXp[party.activeMember] = (party.levels[party.activeMember] * party.levels[party.activeMember]) * 100 / 15 + 500;

                                            refreshCursor();

                                            clearPanel();
                                            playSequence(phaseSeq, 13);

                                            refreshStats();
                                        } else {
                                            cursorY += 1;

                                            playSequence(phaseSeq, 29);
                                            refreshStats();

                                            if (seenFlags[cursorState[0]][cursorY][2] == 0) {
                                                flags[46] = 1;
                                                cursorX = cellGrid[cursorY][0];
                                                seenFlags[cursorState[0]][cursorY][2] = 1;
                                            }
                                        }
                                    } else if (cursorY == (cellGrid.length) - (4 - cursorState[0])) {
                                        playSequence(phaseSeq, 30);
                                        refreshStats();

                                        // cursorState[1] only advances while it is below 2 and
                                        // equal to cursorState[0], and it resets both cursors to
                                        // the origin.
                                        if (cursorState[1] < 2 && cursorState[0] == cursorState[1]) {
                                            cursorState[1] += 1;
                                            cursorY = cursorX = 0;
                                        }
                                    }

                                    if (flags[50] == 0) {
                                        checkGoalReached();
                                    }
                                }
                            }

                            // Runs on every frame of state 23, not only when a key was pressed, so
                            // the message keeps being requested while both conditions hold.
                            if (flags[102] == 0 && flags[11] == 2) {
                                showMessage(49);
                            }
                            break;
                        }

                        case 24:
                            handleSlotSelect();
                            break;

                        case 25:
                            processInput();
                            break;

                        case 26:
                            advancePhase();
                            break;

                        case 27:
                            resetSlots();
                            break;

                        case 38:
                            updateFrame();
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 7: {
                    if (flags[5] == 0) {
                        // Field input is ignored while busy or while the active member's ready
                        // value is zero or below; the menu keys are still handled.
                        if (!busy && party.ready[party.activeMember][0] > 0) {
                            handleFieldInput(actionId);
                        }
                        handleMenuKeys();
                    } else if (flags[5] == 1) {
                        setUnlockFlag(flags[64]);
                    } else if (flags[5] == 2) {
                        handleCancelKey();
                    } else if (flags[5] == 4) {
                        handleInventoryKeys();
                    }
                    break;
                }

                case 15: {
                    if (flags[47] == 1) {
                        if (checkKey(53) == 1
                                || checkKey(-6) == 1
                                || checkKey(-5) == 1) {
                            setFlag(53, 0);
                            setFlag(-6, 0);
                            setFlag(-5, 0);

                            // The next sub-state depends on cursorState[0]: below 2 goes to 2,
                            // otherwise to 3. Both redraw sprite slot 52 with the new value.
                            if (cursorState[0] < 2) {
                                flags[47] = 2;
                                setSpriteSlot(52, flags[47], -1, -1, -1, -1, -1, -1);
                            } else {
                                flags[47] = 3;
                                setSpriteSlot(52, flags[47], -1, -1, -1, -1, -1, -1);
                            }
                        }
                    } else if (flags[47] == 2) {
                        if (checkKey(53) == 1
                                || checkKey(-6) == 1
                                || checkKey(-7) == 1
                                || checkKey(-5) == 1) {
                            setFlag(53, 0);
                            setFlag(-6, 0);
                            setFlag(-7, 0);
                            setFlag(-5, 0);

                            // Both closing sub-states also accept -7 and reset flags[47] to 0;
                            // they differ only in the sequence they play (14 or 17).
                            flags[47] = 0;
                            playSequence(phaseSeq, 14);
                            refreshStats();
                        }
                    } else if (flags[47] == 3) {
                        if (checkKey(53) == 1
                                || checkKey(-6) == 1
                                || checkKey(-7) == 1
                                || checkKey(-5) == 1) {
                            setFlag(53, 0);
                            setFlag(-6, 0);
                            setFlag(-7, 0);
                            setFlag(-5, 0);

                            flags[47] = 0;
                            playSequence(phaseSeq, 17);
                            refreshStats();
                        }
                    }
                    break;
                }

                case 18: {
                    if (checkKey(48) == 1) {
                        playSequence(phaseSeq, 7);
                        setFlag(48, 0);
                    }
                    break;
                }

                case 21: {
                    updateMenu(actionId);
                    break;
                }

                case 22: {
                    drawLeaveLabels();
                    break;
                }

                default:
                    break;
            }
        }
        // Runs every frame regardless of flags[17], so game state keeps advancing while input is
        // blocked.
        updateGameState();
    }
}
