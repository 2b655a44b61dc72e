public class GameCanvas extends BaseCanvas {

    // Handles key input for the slot menu; stateFlags[100] holds the menu's sub-state.
    public final void processInput() {
        // Sub-states: 0 is slot choice and 1 list browsing. 2 and 3 follow key 48 on a party or
        // bag slot whose first field is 0. 4 is the party option choice, and 5 to 7 are bag
        // options for slots 2 to 4. 8 means no options, 9 level too high, 10 after a change, and
        // 11 and 12 follow key 48 in the list.
        if (stateFlags[100] == 0) {
            if (isKeyDown(50) == 1 || isKeyDown(-1) == 1) {
                // Each handled key is cleared so the same press is not handled again on the next
                // call, possibly in a new sub-state.
                setKeyState(50, 0);
                setKeyState(-1, 0);
                // Clamps rather than wraps. Slots run 0..4: 0 and 1 index partySlots, 2 to 4 index
                // bagSlots.
                selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
                sendCommand(11, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
            } else if (isKeyDown(56) == 1 || isKeyDown(-2) == 1) {
                setKeyState(56, 0);
                setKeyState(-2, 0);
                selectedSlot = ++selectedSlot >= 5 ? 4 : selectedSlot;
                sendCommand(11, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
            } else if (isKeyDown(52) == 1 || isKeyDown(-3) == 1 || isKeyDown(54) == 1 || isKeyDown(-4) == 1) {
                setKeyState(52, 0);
                setKeyState(54, 0);
                setKeyState(-3, 0);
                setKeyState(-4, 0);
                // Entering the list calls shiftList with -1 and puts the cursor at the top.
                stateFlags[100] = 1;
                shiftList(listIds, listCount, -1);
                listCursor = 0;
                sendCommand(18, 0, listCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            } else if (isKeyDown(48) == 1) {
                setKeyState(48, 0);
                if (selectedSlot < 2) {
                    if (partySlots[gameState.activeMember][selectedSlot][0] == 0) {
                        stateFlags[100] = 2;
                        sendCommand(12, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                        sendCommand(59, gameState.activeMember, selectedSlot, -1, -1, -1, -1, 0);
                    }
                } else if (selectedSlot < 5) {
                    if (bagSlots[gameState.activeMember][selectedSlot - 2][0] == 0) {
                        stateFlags[100] = 3;
                        sendCommand(73, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                        sendCommand(61, gameState.activeMember, selectedSlot, -1, -1, -1, -1, 0);
                    }
                }
            } else if (isKeyDown(-6) == 1 || isKeyDown(-5) == 1 || isKeyDown(53) == 1) {
                setKeyState(-6, 0);
                setKeyState(-5, 0);
                setKeyState(53, 0);
                countOptions(selectedSlot);
                // With no options the menu goes to sub-state 8 and optionCursor is left unchanged.
                if (optionCount > 0) {
                    if (selectedSlot < 2) {
                        stateFlags[100] = 4;
                        optionCursor = 0;
                        sendCommand(14, gameState.activeMember, 0, selectedSlot, -1, -1, -1, -1);
                        sendCommand(62, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 2) {
                        stateFlags[100] = 5;
                        optionCursor = 0;
                        sendCommand(16, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 3) {
                        stateFlags[100] = 6;
                        optionCursor = 0;
                        sendCommand(15, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    } else if (selectedSlot == 4) {
                        stateFlags[100] = 7;
                        optionCursor = 0;
                        sendCommand(17, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                    }
                } else {
                    stateFlags[100] = 8;
                    sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                }
            } else if (isKeyDown(-7) == 1) {
                // -7 leaves the sub-state as it is. It resets selectedSlot and listCursor and
                // sends commands 4 and 60 with the member's lastSlots entry.
                setKeyState(-7, 0);
                selectedSlot = 0;
                listCursor = 0;
                sendCommand(4, gameState.activeMember, lastSlots[gameState.activeMember], -1, -1, -1, -1, -1);
                sendCommand(60, gameState.activeMember, lastSlots[gameState.activeMember], -1, -1, -1, -1, -1);
                playEffect(cursorEntity, 24);
            }
        } else if (stateFlags[100] == 1) {
            if (isKeyDown(50) == 1 || isKeyDown(-1) == 1) {
                setKeyState(50, 0);
                setKeyState(-1, 0);
                // At the top, the list is shifted with 0 instead of moving the cursor.
                if (listCursor > 0) {
                    listCursor--;
                } else {
                    shiftList(listIds, listCount, 0);
                }
                sendCommand(18, listCursor, listCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            } else if (isKeyDown(56) == 1 || isKeyDown(-2) == 1) {
                setKeyState(56, 0);
                setKeyState(-2, 0);
                // When listIds.length is at most listCount, the cursor runs to listIds.length - 1;
                // otherwise it stops at listCount - 1. Past either limit, shiftList is called with
                // 1 instead. With 6 ids and listCount 10, the cursor moves 0..5 and further
                // presses shift.
                if (listIds.length <= listCount &&
                        listCursor < listIds.length - 1) {
                    listCursor++;
                } else if (listIds.length > listCount &&
                        listCursor < listCount - 1) {
                    listCursor++;
                } else {
                    shiftList(listIds, listCount, 1);
                }
                sendCommand(18, listCursor, listCount, -1, -1, -1, -1, -1);
                sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
            }
            // This chain is separate from the up/down chain above, so one call can apply a
            // vertical move and also a left/right, 48 or -7 press.
            if (isKeyDown(52) == 1 || isKeyDown(-3) == 1 || isKeyDown(54) == 1 || isKeyDown(-4) == 1) {
                setKeyState(52, 0);
                setKeyState(54, 0);
                setKeyState(-3, 0);
                setKeyState(-4, 0);
                // Leaving the list always puts the slot cursor back on slot 0.
                stateFlags[100] = 0;
                selectedSlot = 0;
                sendCommand(11, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                sendCommand(58, gameState.activeMember, -1, -1, -1, -1, -1, 0);
            } else if (isKeyDown(48) == 1) {
                setKeyState(48, 0);
                // Field 23 of the highlighted entry picks the follow-up state: below 8 gives 11,
                // otherwise 12.
                if (unitTable[listIds[listCursor]][23] < 8) {
                    stateFlags[100] = 11;
                    sendCommand(3, listCursor, -1, -1, -1, -1, -1, 1);
                    sendCommand(59, listCursor, -1, -1, -1, -1, -1, 1);
                } else {
                    stateFlags[100] = 12;
                    sendCommand(7, listCursor, -1, -1, -1, -1, -1, 2);
                    sendCommand(61, listCursor, -1, -1, -1, -1, -1, 3);
                }
            } else if (isKeyDown(-7) == 1) {
                setKeyState(-7, 0);
                selectedSlot = 0;
                listCursor = 0;
                sendCommand(4, gameState.activeMember, lastSlots[gameState.activeMember], -1, -1, -1, -1, -1);
                sendCommand(60, gameState.activeMember, lastSlots[gameState.activeMember], -1, -1, -1, -1, -1);
                playEffect(cursorEntity, 24);
            }
        } else {
            if (stateFlags[100] == 2 ||
                    stateFlags[100] == 3) {
                if (isKeyDown(-7) == 1 || isKeyDown(48) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(48, 0);
                    stateFlags[100] = 0;
                } else if (isKeyDown(-6) == 1 ||
                        isKeyDown(-5) == 1 ||
                        isKeyDown(53) == 1) {
                    // Same branching as the select keys in sub-state 0, but here the keys are
                    // cleared after it.
                    countOptions(selectedSlot);
                    if (optionCount > 0) {
                        if (selectedSlot < 2) {
                            stateFlags[100] = 4;
                            optionCursor = 0;
                            sendCommand(14, gameState.activeMember, 0, selectedSlot, -1, -1, -1, -1);
                            sendCommand(62, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 2) {
                            stateFlags[100] = 5;
                            optionCursor = 0;
                            sendCommand(16, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 3) {
                            stateFlags[100] = 6;
                            optionCursor = 0;
                            sendCommand(15, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        } else if (selectedSlot == 4) {
                            stateFlags[100] = 7;
                            optionCursor = 0;
                            sendCommand(17, gameState.activeMember, 0, -1, -1, -1, -1, -1);
                            sendCommand(63, gameState.activeMember, selectedSlot, 0, -1, -1, -1, -1);
                        }
                    } else {
                        stateFlags[100] = 8;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                    }
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(53, 0);
                }
            } else if (stateFlags[100] == 4) {
                if (isKeyDown(52) == 1 || isKeyDown(-3) == 1) {
                    setKeyState(52, 0);
                    setKeyState(-3, 0);
                    // Wraps around: with optionCount 3, left from 0 gives 2 and right from 2 gives
                    // 0. optionCount is above 0 here, since sub-state 4 is only entered that way.
                    optionCursor = --optionCursor < 0 ? optionCount - 1 : optionCursor;
                    sendCommand(14, gameState.activeMember, optionCursor, selectedSlot, -1, -1, -1, -1);
                    sendCommand(62, gameState.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (isKeyDown(54) == 1 || isKeyDown(-4) == 1) {
                    setKeyState(54, 0);
                    setKeyState(-4, 0);
                    optionCursor = ++optionCursor > optionCount - 1 ? 0 : optionCursor;
                    sendCommand(14, gameState.activeMember, optionCursor, selectedSlot, -1, -1, -1, -1);
                    sendCommand(62, gameState.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (isKeyDown(-6) == 1 || isKeyDown(-5) == 1 || isKeyDown(53) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(53, 0);
                    // The entry is found through unitOrder[optionCursor], not listIds. If its
                    // field 21 is above the member's level, the menu goes to sub-state 9 and
                    // nothing moves.
                    if (unitTable[unitOrder[optionCursor]][21] > gameState.memberLevels[gameState.activeMember]) {
                        stateFlags[100] = 9;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                    } else {
                        // If the slot's first field is -1, it takes the unit outright and the unit
                        // leaves the table. If it is 0, the two records are swapped. Any other
                        // value moves nothing but still ends in sub-state 10.
                        if (partySlots[gameState.activeMember][selectedSlot][0] == -1) {
                            loadMusic(unitTable[unitOrder[optionCursor]][1]);
                            // The copy into the slot has to come before the shift below, because
                            // the shift overwrites this row with the next entry.
                            for (int i1 = 0; i1 < partySlots[gameState.activeMember][selectedSlot].length; i1++) {
                                partySlots[gameState.activeMember][selectedSlot][i1] = unitTable[unitOrder[optionCursor]][i1];
                            }
                            unitTable[unitOrder[optionCursor]][0] = -1;
                            // Removal closes the gap by copying each later row down one. With
                            // listCount 5 and chosen row 1, rows 2..4 move to 1..3, row 4 gets
                            // first field -1 and listCount becomes 4.
                            for (int i1 = unitOrder[optionCursor]; i1 < listCount - 1; i1++) {
                                for (int i2 = 0; i2 < unitTable[i1].length; i2++) {
                                    unitTable[i1][i2] = unitTable[i1 + 1][i2];
                                }
                            }
                            unitTable[listCount - 1][0] = -1;
                            listCount--;
                        } else if (partySlots[gameState.activeMember][selectedSlot][0] == 0) {
                            // Sound data is reloaded only when field 1 changes. The slot matching
                            // lastSlots uses loadSoundSlot; any other slot uses loadMusic.
                            if (partySlots[gameState.activeMember][selectedSlot][1] !=
                                    unitTable[unitOrder[optionCursor]][1]) {
                                if (selectedSlot == lastSlots[gameState.activeMember]) {
                                    loadSoundSlot(unitTable[unitOrder[optionCursor]][1]);
                                } else if (selectedSlot != lastSlots[gameState.activeMember]) {
                                    loadMusic(unitTable[unitOrder[optionCursor]][1]);
                                }
                            }
                            short[] ss = new short[partySlots[gameState.activeMember][selectedSlot].length];

                            // Three-way swap through ss: the old slot record goes back into the
                            // table row the new unit came from, so listCount stays the same.
                            for (int i1 = 0; i1 < partySlots[gameState.activeMember][selectedSlot].length; i1++) {
                                ss[i1] = partySlots[gameState.activeMember][selectedSlot][i1];
                                partySlots[gameState.activeMember][selectedSlot][i1] = unitTable[unitOrder[optionCursor]][i1];
                                unitTable[unitOrder[optionCursor]][i1] = ss[i1];
                            }
                            // After the swap this row holds the record that left the slot. Field
                            // 23 is set from its field 1, while bag swaps set it from field 10.
                            // The list check on key 48 compares field 23 against 8.
                            unitTable[unitOrder[optionCursor]][23] = unitTable[unitOrder[optionCursor]][1];
                        }
                        stateFlags[100] = 10;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                    }
                } else if (isKeyDown(-7) == 1) {
                    setKeyState(-7, 0);
                    stateFlags[100] = 0;
                }
            } else if (stateFlags[100] == 5 ||
                    stateFlags[100] == 6 ||
                    stateFlags[100] == 7) {
                if (isKeyDown(52) == 1 || isKeyDown(-3) == 1) {
                    setKeyState(52, 0);
                    setKeyState(-3, 0);
                    // Same wraparound as the party options. Commands 16, 15 or 17 follow
                    // sub-states 5, 6 and 7.
                    optionCursor = --optionCursor < 0 ? optionCount - 1 : optionCursor;
                    if (stateFlags[100] == 5) {
                        sendCommand(16, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (stateFlags[100] == 6) {
                        sendCommand(15, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (stateFlags[100] == 7) {
                        sendCommand(17, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    }
                    sendCommand(63, gameState.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (isKeyDown(54) == 1 || isKeyDown(-4) == 1) {
                    setKeyState(54, 0);
                    setKeyState(-4, 0);
                    optionCursor = ++optionCursor > optionCount - 1 ? 0 : optionCursor;
                    if (stateFlags[100] == 5) {
                        sendCommand(16, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (stateFlags[100] == 6) {
                        sendCommand(15, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    } else if (stateFlags[100] == 7) {
                        sendCommand(17, gameState.activeMember, optionCursor, -1, -1, -1, -1, -1);
                    }
                    sendCommand(63, gameState.activeMember, selectedSlot, optionCursor, -1, -1, -1, -1);
                } else if (isKeyDown(-6) == 1 || isKeyDown(-5) == 1 || isKeyDown(53) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(53, 0);
                    // Bag options check field 2 against the member's level instead of field 21.
                    if (unitTable[unitOrder[optionCursor]][2] > gameState.memberLevels[gameState.activeMember]) {
                        stateFlags[100] = 9;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                    } else {
                        // selectedSlot 2..4 maps to bagSlots index 0..2.
                        if (bagSlots[gameState.activeMember][selectedSlot - 2][0] == -1) {
                            for (int i1 = 0; i1 < bagSlots[gameState.activeMember][selectedSlot - 2].length; i1++) {
                                bagSlots[gameState.activeMember][selectedSlot - 2][i1] = unitTable[unitOrder[optionCursor]][i1];
                            }
                            unitTable[unitOrder[optionCursor]][0] = -1;
                            for (int i1 = unitOrder[optionCursor]; i1 < listCount - 1; i1++) {
                                for (int i2 = 0; i2 < unitTable[i1].length; i2++) {
                                    unitTable[i1][i2] = unitTable[i1 + 1][i2];
                                }
                            }
                            unitTable[listCount - 1][0] = -1;
                            listCount--;
                        } else if (bagSlots[gameState.activeMember][selectedSlot - 2][0] == 0) {
                            short[] ss = new short[bagSlots[gameState.activeMember][selectedSlot - 2].length];

                            for (int i1 = 0; i1 < bagSlots[gameState.activeMember][selectedSlot - 2].length; i1++) {
                                ss[i1] = bagSlots[gameState.activeMember][selectedSlot - 2][i1];
                                bagSlots[gameState.activeMember][selectedSlot - 2][i1] = unitTable[unitOrder[optionCursor]][i1];
                                unitTable[unitOrder[optionCursor]][i1] = ss[i1];
                            }
                            // Bag swaps set field 23 from field 10 rather than field 1.
                            unitTable[unitOrder[optionCursor]][23] = unitTable[unitOrder[optionCursor]][10];
                        }
                        stateFlags[100] = 10;
                        sendCommand(13, -1, -1, -1, -1, -1, -1, stateFlags[100]);
                    }
                } else if (isKeyDown(-7) == 1) {
                    setKeyState(-7, 0);
                    stateFlags[100] = 0;
                }
            } else if (stateFlags[100] == 8 ||
                    stateFlags[100] == 10) {
                // Both 8 and 10 are closed by -7 or a select key. Either returns to slot choice
                // and resends the slot cursor.
                if (isKeyDown(-7) == 1 ||
                        isKeyDown(-6) == 1 ||
                        isKeyDown(-5) == 1 ||
                        isKeyDown(53) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(53, 0);
                    stateFlags[100] = 0;
                    sendCommand(11, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                    sendCommand(58, gameState.activeMember, -1, -1, -1, -1, -1, 0);
                }
            } else if (stateFlags[100] == 9) {
                if (isKeyDown(-7) == 1) {
                    setKeyState(-7, 0);
                    stateFlags[100] = 0;
                    sendCommand(11, gameState.activeMember, selectedSlot, -1, -1, -1, -1, -1);
                    sendCommand(58, gameState.activeMember, -1, -1, -1, -1, -1, 0);
                } else if (isKeyDown(-6) == 1 || isKeyDown(-5) == 1 || isKeyDown(53) == 1) {
                    setKeyState(-6, 0);
                    setKeyState(-5, 0);
                    setKeyState(53, 0);
                    stateFlags[100] = 0;
                    nextMode = 2;
                    stateFlags[74] = 2;
                    sendCommand(74, nextMode, -1, -1, -1, -1, -1, -1);
                    playEffect(cursorEntity, 4);
                    playEffect(menuEntity, 27);
                }
            } else {
                // Only 11 and 12 are handled here. Any other value returns without reading keys.
                if (stateFlags[100] != 11 && stateFlags[100] != 12) return;
                // Both return to list browsing in sub-state 1 and keep listCursor.
                if (isKeyDown(48) == 1 || isKeyDown(-7) == 1) {
                    setKeyState(-7, 0);
                    setKeyState(48, 0);
                    stateFlags[100] = 1;
                }
            }
        }
    }
}
