public class GameScreen3 extends BaseScreen {

    public final void handleButtonPress(byte[] buttons) {
        if(buttons != null) {
            // Up is tested before down, and down before back, so only one of them acts per call.
            // Each direction accepts either of two key codes.
            if (isKeyHeld(-1) != 1 && isKeyHeld(50) != 1)
                if (isKeyHeld(-2) != 1 && isKeyHeld(56) != 1) {
                    if(isKeyHeld(-7) == 1) {
                        // Above stage 39, back sends commands 4 and 60 for the selected member and
                        // returns to the top page. Below that, input and selection are reset, and
                        // unlike choice 33 no page is set.
                        if (stage > 39) {
                            playSequence(mainSeq, 7);
                            pending = false;
                            sendCommand(4, state.selectedMember, charIndex[state.selectedMember], -1, -1, -1, -1, -1);
                            sendCommand(60, state.selectedMember, charIndex[state.selectedMember], -1, -1, -1, -1, -1);
                            setMenuPage(menuTable[0][0], -1, 1);
                        } else {
                            resetInput();
                            clearSelection();
                            playSequence(mainSeq, 20);
                        }
                        setKeyFlag(-7, 0);
                    }
                } else {
                    // The cursor wraps: past the last entry it goes to 0, and from 0 it goes to
                    // the last.
                    if(input[2] < buttons.length - 1)
                        input[2]++;
                    else
                        input[2] = 0;
                    sendCommand(10, input[2], -1, -1, -1, -1, -1, -1);
                    // Both codes for the key are cleared so that one press moves the cursor one
                    // step.
                    setKeyFlag(56, 0);
                    setKeyFlag(-2, 0);
                }
            else {
                if(input[2] > 0)
                    input[2]--;
                else
                    input[2] = buttons.length - 1;
                sendCommand(10, input[2], -1, -1, -1, -1, -1, -1);
                setKeyFlag(50, 0);
                setKeyFlag(-1, 0);
            }
        }
        // The previous choice is kept in input[1] before input[0] is read. A non-null array must
        // hold at least one entry, since it is indexed by input[2].
        input[1] = input[0];
        // With a null array, input[0] keeps its last value.
        if(buttons != null)
            input[0] = buttons[input[2]];
        if(isKeyHeld(53) == 1 || isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1) {
            switch(input[0]) {
                case 0:
                    flags[37] = 1;
                    break;
                case 2:
                    sendCommand(54, -1, -1, -1, -1, -1, -1, -1);
                    flags[63] = 1;
                    playSequence(actionSeq, 2);
                    break;

                case 3:
                    sendCommand(53, -1, -1, -1, -1, -1, -1, -1);
                    flags[63] = 1;
                    playSequence(mainSeq, 4);
                    playSequence(actionSeq, 3);
                    break;

                case 15:
                    flags[76] = 0;
                    cursorPos = 0;
                    sendCommand(75, cursorPos, -1, -1, -1, -1, -1, -1);
                    playSequence(mainSeq, 4);
                    playSequence(actionSeq, 26);
                    clearSelection();
                    break;

                case 33:
                    if(stage > 39) {
                        playSequence(mainSeq, 7);
                        pending = false;
                        sendCommand(4, state.selectedMember, charIndex[state.selectedMember], -1, -1, -1, -1, -1);
                        sendCommand(60, state.selectedMember, charIndex[state.selectedMember], -1, -1, -1, -1, -1);
                    }
                    else {
                        resetInput();
                        playSequence(mainSeq, 20);
                    }
                    setMenuPage(menuTable[0][0], -1, 1);
                    break;
            }
            // The choice is reset to 0 after a confirm, so with a null array the next confirm runs
            // case 0.
            input[0] = 0;
            setKeyFlag(53, 0);
            setKeyFlag(-6, 0);
            setKeyFlag(-5, 0);
        }
    }

    public final void handleMenuCursor(int[] selection) {
        if (isKeyHeld(-1) != 1 && isKeyHeld(50) != 1) {
            if (isKeyHeld(-2) != 1 && isKeyHeld(56) != 1) {
                if(isKeyHeld(53) == 1 || isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1) {
                    // The chosen entry is stored in listIndex[0], and the cursor is reset to 0
                    // before entry 0 is announced.
                    listIndex[0] = selection[2];
                    playSequence(actionSeq, 12);
                    setKeyFlag(53, 0);
                    setKeyFlag(-6, 0);
                    setKeyFlag(-5, 0);
                    selection[2] = 0;
                    sendCommand(44, 0, -1, -1, -1, -1, -1, -1);
                    sendCommand(57, 0, 0, -1, -1, -1, -1, -1);
                    sendCommand(70, 0, -1, -1, -1, -1, -1, -1);
                }
            }
            else {
                // The range is 0 to listIndex[1] inclusive, so listIndex[1] is the last index, not
                // a count.
                if (selection[2] < listIndex[1])
                    selection[2]++;
                else
                    selection[2] = 0;
                sendCommand(51, selection[2], -1, -1, -1, -1, -1, -1);
                setKeyFlag(-2, 0);
                setKeyFlag(56, 0);
            }
        } else {
            if (selection[2] > 0)
                selection[2]--;
            else
                selection[2] = listIndex[1];
            sendCommand(51, selection[2], -1, -1, -1, -1, -1, -1);
            setKeyFlag(-1, 0);
            setKeyFlag(50, 0);
        }
    }

    public final void handleListCursor(int[] index) {
        if(isKeyHeld(-3) != 1 && isKeyHeld(52) != 1) {
            if(isKeyHeld(-4) == 1 || isKeyHeld(54) == 1) {
                // The cursor runs from 0 to memberCount - 1 with wrap, so memberCount must be at
                // least 1.
                if (index[2] < state.memberCount - 1)
                    index[2]++;
                else
                    index[2] = 0;
                sendCommand(44, index[2], -1, -1, -1, -1, -1, -1);
                sendCommand(57, 0, index[2], -1, -1, -1, -1, -1);
                sendCommand(70, index[2], -1, -1, -1, -1, -1, -1);
                setKeyFlag(-4, 0);
                setKeyFlag(54, 0);
            }
            else if(isKeyHeld(53) == 1 || isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1) {
                setKeyFlag(53, 0);
                setKeyFlag(-6, 0);
                setKeyFlag(-5, 0);
                // The index is narrowed to a byte, so it must stay below 128.
                state.selectedMember = (byte)index[2];
                refreshParty(state.party);
                recalcStats();
                // A member at zero HP or below is set back to the value in slot 1 of its HP pair
                // before being shown.
                if (state.memberHp[state.selectedMember][0] <= 0)
                    state.memberHp[state.selectedMember][0] = state.memberHp[state.selectedMember][1];
                // Field 1 of a layout entry is the sprite index, and lastEffect mirrors it.
                state.spriteIndex = (byte) layoutTable[index[2]][charIndex[index[2]]][1];
                lastEffect = state.spriteIndex;
                // This is integer math, multiplied before dividing. Level 3 gives 9*100/15 + 500 =
                // 560; level 4 gives 1600/15 = 106, so 606.
                state.experience[state.selectedMember] = (state.levels[state.selectedMember] * state.levels[state.selectedMember] * 100 / 15) + 500;
                sendCommand(46, state.selectedMember, -1, -1, -1, -1, -1, -1);
                sendCommand(57, 1, state.selectedMember, -1, -1, -1, -1, -1);
                playSequence(mainSeq, 4);
                playSequence(actionSeq, 14);
            }
            else if(isKeyHeld(-7) == 1) {
                playSequence(mainSeq, 4);
                playSequence(actionSeq, 13);
                sendCommand(45, index[2], 0, -1, -1, -1, -1, -1);
                sendCommand(71, index[2], 0, -1, -1, -1, -1, -1);
                setKeyFlag(-7, 0);
            }
        }
        else {
            if(index[2] > 0)
                index[2]--;
            else
                index[2] = state.memberCount - 1;
            sendCommand(44, index[2], -1, -1, -1, -1, -1, -1);
            sendCommand(57, 0, index[2], -1, -1, -1, -1, -1);
            sendCommand(70, index[2], -1, -1, -1, -1, -1, -1);
            setKeyFlag(-3, 0);
            setKeyFlag(52, 0);
        }
    }

    public final void handleOptionCycle(int[] index) {
        if(isKeyHeld(-3) == 1 || isKeyHeld(52) == 1) {
            if(index[2] > 0)
                index[2]--;
            else
                index[2] = state.memberCount - 1;
            sendCommand(45, index[2], 0, -1, -1, -1, -1, -1);
            sendCommand(71, index[2], 0, -1, -1, -1, -1, -1);
            setKeyFlag(-3, 0);
            setKeyFlag(52, 0);
        }
        else if(isKeyHeld(-4) == 1 || isKeyHeld(54) == 1) {
            if (index[2] < state.memberCount - 1)
                index[2]++;
            else
                index[2] = 0;
            sendCommand(45, index[2], 0, -1, -1, -1, -1, -1);
            sendCommand(71, index[2], 0, -1, -1, -1, -1, -1);
            setKeyFlag(-4, 0);
            setKeyFlag(54, 0);
        }
        else if(isKeyHeld(55) == 1) {
            // Key 55 cycles the variant of the selected member, not of the highlighted index[2].
            // The index wraps to 0 past the end of the row.
            charIndex[state.selectedMember]++;
            if(charIndex[state.selectedMember] > layoutTable[state.selectedMember].length - 1)
                charIndex[state.selectedMember] = 0;
            // skip unavailable entries, marked with -1
            while(layoutTable[state.selectedMember][charIndex[state.selectedMember]][0] == -1) {
                charIndex[state.selectedMember]++;
                if(charIndex[state.selectedMember] > layoutTable[state.selectedMember].length - 1)
                    charIndex[state.selectedMember] = 0;
            }
            state.spriteIndex = (byte) layoutTable[state.selectedMember][charIndex[state.selectedMember]][1];
            lastEffect = state.spriteIndex;
            sendCommand(45, index[2], charIndex[state.selectedMember], -1, -1, -1, -1, -1);
            sendCommand(71, index[2], charIndex[state.selectedMember], -1, -1, -1, -1, -1);
            setKeyFlag(55, 0);
        }
        else if(isKeyHeld(53) == 1 || isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1) {
            setKeyFlag(53, 0);
            setKeyFlag(-6, 0);
            setKeyFlag(-5, 0);
            // Only confirm changes selectedMember. Left and right just move the highlight and
            // resend commands 45 and 71.
            state.selectedMember = (byte)index[2];
            state.spriteIndex = (byte) layoutTable[index[2]][charIndex[index[2]]][1];
            lastEffect = state.spriteIndex;
            sendCommand(46, state.selectedMember, -1, -1, -1, -1, -1, -1);
            sendCommand(57, 1, state.selectedMember, -1, -1, -1, -1, -1);
            playSequence(mainSeq, 4);
            playSequence(actionSeq, 14);
            state.spriteIndex = (byte) layoutTable[state.selectedMember][charIndex[state.selectedMember]][1];
            lastEffect = state.spriteIndex;
        }
        else if(isKeyHeld(-7) == 1) {
            playSequence(mainSeq, 4);
            playSequence(actionSeq, 12);
            sendCommand(44, index[2], -1, -1, -1, -1, -1, -1);
            sendCommand(57, 0, index[2], -1, -1, -1, -1, -1);
            sendCommand(70, index[2], -1, -1, -1, -1, -1, -1);
            setKeyFlag(-7, 0);
        }
    }

    public final void handleDpadInput(byte[] buttons, int slot) {
        if(flags[5] == 0) {
            if(buttons != null) {
                if (isKeyHeld(-4) == 1 || isKeyHeld(54) == 1) {
                    if (input[2] < buttons.length - 1) {
                        input[2]++;
                        // While flags[0] is 0, entry 1 is stepped over in both directions. It only
                        // becomes reachable after choice 0 sets flags[0] to 1.
                        if (input[2] == 1 && flags[0] == 0)
                            input[2]++;
                    } else
                        input[2] = 0;
                    // Only the slot passed in is cleared here, not the direction codes.
                    setKeyFlag(slot, 0);
                }
                if (isKeyHeld(-3) == 1 || isKeyHeld(52) == 1) {
                    if (input[2] > 0) {
                        input[2]--;
                        if (input[2] == 1 && flags[0] == 0)
                            input[2]--;
                    } else
                        input[2] = buttons.length - 1;
                    setKeyFlag(slot, 0);
                }
            }
            input[1] = input[0];
            if(buttons != null)
                input[0] = buttons[input[2]];
        }
        // Confirm acts only while flags[5] is 0 and flags[77] is 1. Because resetScreen clears
        // flags[77], confirms are ignored here after it until flags[77] is set again.
        if((isKeyHeld(53) == 1 || isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1) && flags[5] == 0 && flags[77] == 1) {
            switch(input[0]) {
                case 0:
                    if(flags[0] == 1) {
                        playSequence(actionSeq, 10);
                    }
                    else {
                        // With reserveFlags[0][0] at 0, the party is rebuilt from member 0, and
                        // stage and slotRow are reset. Otherwise the current member is kept and
                        // the member list is shown.
                        if(reserveFlags[0][0] == 0) {
                            clearSelection();
                            startTransition(screenSurface, 80);
                            musicStop(80);
                            listIndex[0] = listIndex[1] = 0;
                            closeMenu();
                            // Once flags[0] is set, case 0 only plays a sequence. Case 1 and
                            // cursor entry 1 become active.
                            flags[0] = 1;
                            dirtyFlag = false;
                            // This is a chained assignment, so the cursor and the selected member
                            // both start at 0.
                            input[2] = state.selectedMember = 0;
                            refreshParty(state.party);
                            recalcStats();
                            if (state.memberHp[state.selectedMember][0] <= 0)
                                state.memberHp[state.selectedMember][0] = state.memberHp[state.selectedMember][1];
                            state.spriteIndex = (byte) layoutTable[input[2]][charIndex[input[2]]][1];
                            lastEffect = state.spriteIndex;
                            state.experience[state.selectedMember] = (state.levels[state.selectedMember] * state.levels[state.selectedMember] * 100 / 15) + 500;
                            slotRow = stage = 0;
                            resetInput();
                            playSequence(mainSeq, 13);
                        }
                        else {
                            startTransition(screenSurface, 80);
                            musicStop(80);
                            resetInput();
                            listIndex[0] = listIndex[1] = 0;
                            closeMenu();
                            flags[0] = 1;
                            dirtyFlag = false;
                            input[2] = state.selectedMember;
                            sendCommand(44, input[2], -1, -1, -1, -1, -1, -1);
                            sendCommand(57, 0, input[2], -1, -1, -1, -1, -1);
                            sendCommand(70, input[2], -1, -1, -1, -1, -1, -1);
                            playSequence(mainSeq, 4);
                            playSequence(actionSeq, 12);
                        }
                    }
                    break;

                case 1:
                    // Case 1 does nothing until flags[0] is 1.
                    if(flags[0] == 1) {
                        clearSelection();
                        startTransition(screenSurface, 80);
                        musicStop(80);
                        if(reserveFlags[0][0] == 0) {
                            dirtyFlag = false;
                            // Stage 42 is sent back to 3 before the party is refreshed.
                            if(stage == 42)
                                stage = 3;
                            refreshParty(state.party);
                            recalcStats();
                            if (state.memberHp[state.selectedMember][0] <= 0)
                                state.memberHp[state.selectedMember][0] = state.memberHp[state.selectedMember][1];
                            state.spriteIndex = (byte) layoutTable[state.selectedMember][charIndex[state.selectedMember]][1];
                            lastEffect = state.spriteIndex;
                            state.experience[state.selectedMember] = (state.levels[state.selectedMember] * state.levels[state.selectedMember] * 100 / 15) + 500;
                            playSequence(mainSeq, 13);
                        }
                        else {
                            // With listIndex[1] at 0 the member list is shown; otherwise the
                            // cursor goes back to 0 and command 51 shows entry 0.
                            if (listIndex[1] == 0) {
                                input[2] = state.selectedMember;
                                sendCommand(44, input[2], -1, -1, -1, -1, -1, -1);
                                sendCommand(57, 0, input[2], -1, -1, -1, -1, -1);
                                sendCommand(70, input[2], -1, -1, -1, -1, -1, -1);
                                playSequence(mainSeq, 4);
                                playSequence(actionSeq, 12);
                            }
                            else {
                                input[2] = 0;
                                sendCommand(51, 0, -1, -1, -1, -1, -1, -1);
                                playSequence(mainSeq, 4);
                                playSequence(actionSeq, 11);
                            }
                        }
                        resetInput();
                    }
                    break;

                case 2:
                    // handleButtonPress choices 2 and 3 set flags[63], and these cases clear it.
                    // The back handlers read it to choose where to return.
                    flags[63] = 0;
                    input[2] = 0;
                    clearSelection();
                    playSequence(actionSeq, 2);
                    break;

                case 3:
                    flags[63] = 0;
                    sendCommand(55, 0, -1, -1, -1, -1, -1, -1);
                    playSequence(actionSeq, 3);
                    break;

                case 4:
                    sendCommand(55, 1, -1, -1, -1, -1, -1, -1);
                    playSequence(actionSeq, 4);
                    break;

                case 5:
                    playSequence(mainSeq, 4);
                    playSequence(actionSeq, 38);
                    break;
            }
            setKeyFlag(slot, 0);
        }
    }

    public final void handleConfirmInput(int index) {
        if(isKeyHeld(52) != 1 && isKeyHeld(-3) != 1) {
            if(isKeyHeld(54) == 1 || isKeyHeld(-4) == 1) {
                // Right and left call adjustVolume with true and false respectively, then save the
                // sound state. Left wins if both are held.
                SoundPlayer.adjustVolume((byte)1, true);
                SoundPlayer.saveState();
                clearSelection();
                setMenuPage(menuTable[0][0], -1, 1);
                setKeyFlag(index, 0);
            }
            else if(isKeyHeld(-7) == 1 || isKeyHeld(-11) == 1) {
                // With flags[63] at 0, back goes to the top page. The cursor lands on entry 0, or
                // on entry 1 once flags[0] is set. Otherwise back returns to the list and sets
                // pending.
                if(flags[63] == 0) {
                    resetScreen();
                    playSequence(actionSeq, 0);
                    if (flags[0] == 0)
                        input[2] = 0;
                    else
                        input[2] = 1;
                    setMenuPage(menuTable[0][0], -1, 1);
                }
                else {
                    sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
                    input[2] = 0;
                    playSequence(mainSeq, 4);
                    playSequence(actionSeq, 1);
                    clearSelection();
                    pending = true;
                }
                setKeyFlag(-7, 0);
                setKeyFlag(-11, 0);
            }
        }
        else {
            SoundPlayer.adjustVolume((byte) 1, false);
            SoundPlayer.saveState();
            clearSelection();
            setMenuPage(menuTable[0][0], -1, 1);
            setKeyFlag(index, 0);
        }
    }

    public final void cycleMode(int slot) {
        if(isKeyHeld(-3) == 1 || isKeyHeld(52) == 1) {
            // modeIndex stays in 0..2 and wraps. Left and right are tested independently, so
            // holding both leaves it unchanged.
            if (modeIndex > 0)
                modeIndex--;
            else
                modeIndex = 2;
            setKeyFlag(-3, 0);
            setKeyFlag(52, 0);
        }
        if(isKeyHeld(-4) == 1 || isKeyHeld(54) == 1) {
            if (modeIndex < 2)
                modeIndex++;
            else
                modeIndex = 0;
            setKeyFlag(-4, 0);
            setKeyFlag(54, 0);
        }
        if(isKeyHeld(-7) == 1 || isKeyHeld(-11) == 1) {
            if(flags[63] == 0) {
                resetScreen();
                if (flags[0] == 0)
                    input[2] = 0;
                else
                    input[2] = 1;
                setMenuPage(menuTable[0][0], -1, 1);
                playSequence(actionSeq, 0);
            }
            else {
                input[2] = 0;
                sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
                playSequence(mainSeq, 4);
                playSequence(actionSeq, 1);
                pending = true;
            }
            setKeyFlag(-7, 0);
            setKeyFlag(-11, 0);
        }
    }

    public final void handleSelectAction(int slot) {
        if(isKeyHeld(-7) == 1 || isKeyHeld(-11) == 1) {
            resetScreen();
            playSequence(actionSeq, 0);
            setMenuPage(menuTable[0][0], -1, 1);
            setKeyFlag(slot, 0);
            if(flags[0] == 0)
                input[2] = 0;
            else
                input[2] = 1;
        }
    }

    public final void resetScreen() {
        // resetScreen also clears flags[77], which blocks confirm in handleDpadInput.
        layoutBox(rowTable[80], 0, 1, 0, 320, 2, 80, 0, 1, -1, 1, 0, 0, 0, 0);
        flags[77] = 0;
    }

    public final void handleSlotSelect() {
        if(isKeyHeld(-1) == 1 || isKeyHeld(50) == 1) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            else {
                // At the first entry pageIndex stays at 0 and stepPage is called with 0 instead.
                // The command is sent in both cases.
                stepPage(pageList, tileRows[slotRow].length, 0);
            }
            sendCommand(48, pageList[pageIndex], slotCounts[listIndex[0]][slotRow][1], pageIndex, 
                        slotRow, state.selectedMember, -1, -1);
            setKeyFlag(-1, 0);
            setKeyFlag(50, 0);
        }
        else if(isKeyHeld(-2) == 1 || isKeyHeld(56) == 1) {
            if (pageIndex < pageList.length - 1) {
                pageIndex++;
            }
            else {
                stepPage(pageList, tileRows[slotRow].length, 1);
            }
            sendCommand(48, pageList[pageIndex], slotCounts[listIndex[0]][slotRow][1], pageIndex, 
                        slotRow, state.selectedMember, -1, -1);
            setKeyFlag(-2, 0);
            setKeyFlag(56, 0);
        }
        else if(isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1 || isKeyHeld(53) == 1) {
            setKeyFlag(-6, 0);
            setKeyFlag(-5, 0);
            setKeyFlag(53, 0);
            // The picked value is stored even when it exceeds the limit in slot 1. The stage only
            // changes when the value is within that limit.
            slotCounts[listIndex[0]][slotRow][0] = pageList[pageIndex];
            if(slotCounts[listIndex[0]][slotRow][0] <= slotCounts[listIndex[0]][slotRow][1]) {
                stage = tileRows[slotRow][slotCounts[listIndex[0]][slotRow][0]];
                playSequence(mainSeq, 13);
            }
            clearSelection();
            resetInput();
        }
        else if(isKeyHeld(-7) == 1) {
            setKeyFlag(-7, 0);
            sendCommand(47, state.selectedMember, flags[46], -1, -1, -1, -1, -1);
            // An entry value of 10 is excluded before its flags are read. The icon only moves for
            // entries whose flag 2 is 1.
            if (slotList[slotIndex[listIndex[0]]] != 10 && slotFlags[listIndex[0]][slotList[slotIndex[listIndex[0]]]][2] == 1) {
                iconState[10] = 0;
                // The icon position is 134 plus 18 per step, so an offset of 2 gives 170.
                iconState[11] = (134 + (GameScreen2.computeIconOffset(slotIcons[slotList[slotIndex[listIndex[0]]]], 65280, 134, slotData[2]) * 18));
            }
            playSequence(actionSeq, 6);
        }
    }

    public final void handleSlotChange(int slot) {
        if(flags[46] == 0) {
            if(isKeyHeld(-3) == 1 || isKeyHeld(52) == 1) {
                setKeyFlag(-3, 0);
                setKeyFlag(52, 0);
                slotIndex[listIndex[0]]--;
                // Unlike the other cursors, slotIndex is clamped at both ends rather than wrapped.
                if (slotIndex[listIndex[0]] < 0)
                    slotIndex[listIndex[0]] = 0;
                if (slotList[slotIndex[listIndex[0]]] != 10 && slotFlags[listIndex[0]][slotList[slotIndex[listIndex[0]]]][2] == 1) {
                    iconState[10] = 0;
                    iconState[11] = (134 + (GameScreen2.computeIconOffset(slotIcons[slotList[slotIndex[listIndex[0]]]], 65280, 134, slotData[2]) * 18));
                }
                sendCommand(47, state.selectedMember, flags[46], -1, -1, -1, -1, -1);
            }
            else if(isKeyHeld(-4) == 1 || isKeyHeld(54) == 1) {
                setKeyFlag(-4, 0);
                setKeyFlag(54, 0);
                slotIndex[listIndex[0]]++;
                if (slotIndex[listIndex[0]] > slotList.length - 1)
                    slotIndex[listIndex[0]] = slotList.length - 1;
                if (slotList[slotIndex[listIndex[0]]] != 10 && slotFlags[listIndex[0]][slotList[slotIndex[listIndex[0]]]][2] == 1) {
                    iconState[10] = 0;
                    iconState[11] = (134 + (GameScreen2.computeIconOffset(slotIcons[slotList[slotIndex[listIndex[0]]]], 65280, 134, slotData[2]) * 18));
                }
                sendCommand(47, state.selectedMember, flags[46], -1, -1, -1, -1, -1);
            }
            else if(isKeyHeld(-7) == 1) {
                setKeyFlag(-7, 0);
                playSequence(mainSeq, 4);
                playSequence(actionSeq, 12);
                input[2] = state.selectedMember;
                sendCommand(44, input[2], -1, -1, -1, -1, -1, -1);
                sendCommand(57, 0, input[2], -1, -1, -1, -1, -1);
                sendCommand(70, input[2], -1, -1, -1, -1, -1, -1);
            }
            else if(isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1 || isKeyHeld(53) == 1) {
                // Confirm is ignored for entries whose flag 2 is 0, but the keys are still cleared
                // below.
                if (slotFlags[listIndex[0]][slotList[slotIndex[listIndex[0]]]][2] != 0) {
                    slotRow = slotList[slotIndex[listIndex[0]]];
                    // Entry 0 sets the stage straight from the saved choice. Other entries open
                    // the page list from index 0.
                    if (slotIndex[listIndex[0]] != 0) {
                        pageIndex = 0;
                        stepPage(pageList, tileRows[slotList[slotIndex[listIndex[0]]]].length, -1);
                        sendCommand(48, 0, slotCounts[listIndex[0]][slotList[slotIndex[listIndex[0]]]][1],
                                pageIndex, slotList[slotIndex[listIndex[0]]], state.selectedMember, -1, -1);
                        playSequence(actionSeq, 24);
                    } else {
                        stage = tileRows[slotRow][slotCounts[listIndex[0]][slotRow][0]];
                        playSequence(mainSeq, 13);
                        clearSelection();
                    }
                }
                setKeyFlag(-6, 0);
                setKeyFlag(-5, 0);
                setKeyFlag(53, 0);
            }
        }
        else if(isKeyHeld(-6) == 1 || isKeyHeld(-5) == 1 || isKeyHeld(53) == 1) {
            setKeyFlag(slot, 0);
            // While flags[46] is set, only confirm is handled; it clears the flag and resends
            // command 47.
            flags[46] = 0;
            sendCommand(47, state.selectedMember, flags[46], -1, -1, -1, -1, -1);
        }
    }
}
