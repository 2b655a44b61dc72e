public class GameScreen3 extends BaseScreen {

    /**
     * Picks up a dropped item when the player is close enough, storing it in the
     * inventory or applying it at once depending on its kind.
     *
     * @param pickup the dropped item
     */
    public final void collectPickup(Pickup pickup) {
        // Nothing happens while a state change is pending, when the current slot has no health
        // left, or for a null pickup.
        if (!stateChanged && state.health[state.currentSlot][0] > 0 && pickup != null) {
            int distance;
            if ((distance = pickupDistance(state, pickup, 2, 1, false, maps)) < 3000) {
                // This is true for every kind except 11, so only gold skips the paused check and
                // can be taken while state.paused is false; every other kind returns here without
                // setting stats[20].
                if (pickup.kind <= 10 || pickup.kind != 11) {
                    if (state.statusTable[39][8] <= 0) {
                        spawnEffect(state, 8, 109, state.posX, state.posY, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                        attachEffect(79, 109, 1);
                    }
                    if (!state.paused) {
                        return;
                    }
                }
                pickup.stats[20] = 1;
                switch (pickup.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // A full queue leaves the pickup on the ground and raises the full message
                        // (vars[6] = 1). The pickup is only marked collected once a row is
                        // written.
                        if (queueCount < queueCapacity) {
                            actionQueue[queueCount][0] = 0;
                            actionQueue[queueCount][1] = pickup.stats[19];
                            actionQueue[queueCount][2] = pickup.stats[0];
                            actionQueue[queueCount][3] = pickup.stats[1];
                            actionQueue[queueCount][4] = pickup.stats[2];
                            actionQueue[queueCount][5] = pickup.stats[3];
                            actionQueue[queueCount][6] = pickup.stats[4];
                            actionQueue[queueCount][7] = pickup.stats[5];
                            actionQueue[queueCount][8] = pickup.stats[6];
                            actionQueue[queueCount][9] = pickup.stats[7];
                            actionQueue[queueCount][10] = pickup.stats[8];
                            actionQueue[queueCount][11] = pickup.stats[9];
                            actionQueue[queueCount][12] = pickup.stats[10];
                            actionQueue[queueCount][13] = pickup.stats[11];
                            actionQueue[queueCount][14] = pickup.stats[12];
                            actionQueue[queueCount][15] = pickup.stats[13];
                            actionQueue[queueCount][16] = pickup.stats[14];
                            actionQueue[queueCount][17] = pickup.stats[15];
                            actionQueue[queueCount][18] = 0;
                            actionQueue[queueCount][19] = pickup.stats[16];
                            // Rows 20 and 22 mirror rows 5 and 12. Row 23 holds the kind, taken
                            // from stats[19]; handleInventoryKeys treats a row 23 below 8 as this
                            // group and uses row 17 as the sale value.
                            actionQueue[queueCount][20] = actionQueue[queueCount][5];
                            actionQueue[queueCount][21] = pickup.stats[17];
                            actionQueue[queueCount][22] = actionQueue[queueCount][12];
                            actionQueue[queueCount][23] = actionQueue[queueCount][1];
                            if (actionQueue[queueCount][1] == 2 || actionQueue[queueCount][1] == 3) {
                                // Only row 10 is replaced here. Row 22 has already copied row 12
                                // and row 23 has already copied row 1, so neither picks up the 12.
                                actionQueue[queueCount][10] = 12;
                            }
                            queueCount++;
                            // vars[5] = 4 opens the pickup dialog only once; vars[6] picks its
                            // state, where 0 means added and 1 means inventory full.
                            // handleInventoryKeys reads the same vars[6].
                            if (vars[5] != 4) {
                                vars[5] = 4;
                                stateChanged = true;
                                vars[6] = 0;
                                state.paused = false;
                                queueEvent(72, -1, -1, -1, -1, -1, -1, 0);
                                state.done = false;
                                dirtyA = false;
                                dirtyB = false;
                                setKey(53, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        // inventory is full
                        if (vars[5] != 4) {
                            vars[5] = 4;
                            stateChanged = true;
                            vars[6] = 1;
                            queueEvent(72, -1, -1, -1, -1, -1, -1, 1);
                        }
                        break;
                    case 8:
                        if (queueCount < queueCapacity) {
                            actionQueue[queueCount][0] = 0;
                            actionQueue[queueCount][1] = pickup.stats[3];
                            actionQueue[queueCount][2] = pickup.stats[2];
                            actionQueue[queueCount][3] = pickup.stats[0];
                            actionQueue[queueCount][4] = pickup.stats[1];
                            actionQueue[queueCount][5] = pickup.stats[5];
                            actionQueue[queueCount][6] = pickup.stats[4];
                            actionQueue[queueCount][7] = pickup.stats[6];
                            actionQueue[queueCount][8] = actionQueue[queueCount][5];
                            actionQueue[queueCount][9] = 1;
                            actionQueue[queueCount][10] = 8;
                            // For kinds 8 to 10, row 23 equals the kind itself, so the inventory
                            // menu groups them by value.
                            actionQueue[queueCount][23] = actionQueue[queueCount][10];
                            queueCount++;
                            if (vars[5] != 4) {
                                vars[5] = 4;
                                stateChanged = true;
                                vars[6] = 0;
                                state.paused = false;
                                queueEvent(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        // Unlike kinds 0 to 7, this full path does not check vars[5] first, so it
                        // sets the dialog and queues the event on every call while in range.
                        vars[5] = 4;
                        stateChanged = true;
                        vars[6] = 1;
                        queueEvent(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 9:
                        if (queueCount < queueCapacity) {
                            actionQueue[queueCount][0] = 0;
                            actionQueue[queueCount][1] = pickup.stats[2];
                            actionQueue[queueCount][2] = pickup.stats[1];
                            actionQueue[queueCount][3] = pickup.stats[0];
                            actionQueue[queueCount][4] = pickup.stats[5];
                            actionQueue[queueCount][5] = pickup.stats[3];
                            actionQueue[queueCount][6] = actionQueue[queueCount][5];
                            actionQueue[queueCount][10] = 9;
                            actionQueue[queueCount][23] = actionQueue[queueCount][10];
                            queueCount++;
                            if (vars[5] != 4) {
                                vars[5] = 4;
                                stateChanged = true;
                                vars[6] = 0;
                                state.paused = false;
                                queueEvent(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        vars[5] = 4;
                        stateChanged = true;
                        vars[6] = 1;
                        queueEvent(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 10:
                        if (queueCount < queueCapacity) {
                            actionQueue[queueCount][0] = 0;
                            actionQueue[queueCount][1] = pickup.stats[1];
                            actionQueue[queueCount][2] = pickup.stats[0];
                            actionQueue[queueCount][3] = actionQueue[queueCount][1];
                            actionQueue[queueCount][4] = pickup.stats[2];
                            actionQueue[queueCount][5] = pickup.stats[3];
                            actionQueue[queueCount][6] = pickup.stats[4];
                            actionQueue[queueCount][7] = pickup.stats[5];
                            actionQueue[queueCount][8] = pickup.stats[6];
                            actionQueue[queueCount][10] = 10;
                            actionQueue[queueCount][23] = actionQueue[queueCount][10];
                            queueCount++;
                            if (vars[5] != 4) {
                                vars[5] = 4;
                                stateChanged = true;
                                vars[6] = 0;
                                state.paused = false;
                                queueEvent(72, -1, -1, -1, -1, -1, -1, 0);
                            }
                            pickup.collected = true;
                            break;
                        }
                        vars[5] = 4;
                        stateChanged = true;
                        vars[6] = 1;
                        queueEvent(72, -1, -1, -1, -1, -1, -1, 1);
                        break;
                    case 11:
                        if (vars[50] == 0) {
                            // Integer division truncates. With stats[0] = 100, a bonus sum of 500
                            // gives 100 gold and a sum of 250 gives 50. The floating value below
                            // is still shown when vars[50] blocks the gold.
                            gold += pickup.stats[0] * (bonusTableA[5] + bonusTableB[5]) / 500;
                        }
                        showPickupIcon(vars[86], 26, 79);
                        showFloatingValue(state.posX + 10, state.posY - maps[0].spriteSizes[state.index][1] + 8, state,
                                vars[86], 6, 45, 8, pickup.stats[0] * (bonusTableA[5] + bonusTableB[5]) / 500);
                        pickup.collected = true;
                        break;
                    case 12:
                        if (partyStats[state.currentSlot][0][8] < partyStats[state.currentSlot][0][5]
                                * (bonusTableA[12] + bonusTableB[12]) / 100) {
                            partyStats[state.currentSlot][0][8] += 3;
                            if (partyStats[state.currentSlot][0][8] > partyStats[state.currentSlot][0][5]
                                    * (bonusTableA[12] + bonusTableB[12]) / 100) {
                                partyStats[state.currentSlot][0][8] = (short) (partyStats[state.currentSlot][0][5]
                                        * (bonusTableA[12] + bonusTableB[12]) / 100);
                            }
                            showPickupIcon(vars[86], 88, 79);
                            state.paused = false;
                            vars[71] = 0;
                            pickup.collected = true;
                            break;
                        }
                        // At or above the cap the pickup is left uncollected and only the alert is
                        // raised.
                        alerts.manaFull = true;
                        break;
                    case 13:
                        // A heal is applied only below the maximum in health[...][1]. It is
                        // clamped to that maximum; at full health the pickup stays and only the
                        // alert is set.
                        if (state.health[state.currentSlot][0] < state.health[state.currentSlot][1]) {
                            state.health[state.currentSlot][0] += 50;
                            if (state.health[state.currentSlot][0] >= state.health[state.currentSlot][1]) {
                                state.health[state.currentSlot][0] = state.health[state.currentSlot][1];
                            }
                            showPickupIcon(vars[86], 89, 79);
                            pickup.collected = true;
                            healCount++;
                            break;
                        }
                        alerts.healthFull = true;
                        break;
                    case 14:
                        if (state.health[state.currentSlot][0] < state.health[state.currentSlot][1]) {
                            state.health[state.currentSlot][0] += 200;
                            if (state.health[state.currentSlot][0] >= state.health[state.currentSlot][1]) {
                                state.health[state.currentSlot][0] = state.health[state.currentSlot][1];
                            }
                            showPickupIcon(vars[86], 90, 79);
                            pickup.collected = true;
                            healCount++;
                            break;
                        }
                        alerts.healthFull = true;
                        break;
                    default:
                        break;
                }
                // rotate among three icon slots
                vars[86]++;
                if (vars[86] > 2) {
                    vars[86] = 0;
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
    public static int lookupValue(int index) {
        // The table holds flat key/value pairs at even and odd positions, and the first matching
        // key wins. A stored value of 0 cannot be told apart from an absent key.
        for (int i = 0; i < lookupTable.length; i += 2) {
            if (index == lookupTable[i]) {
                return lookupTable[i + 1];
            }
        }
        return 0;
    }

    /**
     * Rolls a percentage chance using the current item's value and bonuses.
     *
     * @return whether the roll succeeded
     */
    public final boolean rollSuccess() {
        int roll = GameUtil.randomBelow(100);
        // The threshold is item value plus bonuses minus 100. With an item value of 120 and a
        // bonus sum of 10 the roll must be 30 or less; a sum of 100 or less gives a threshold of 0
        // or below.
        return roll <= itemTable[state.currentSlot][cursorIndex[state.currentSlot]][4]
                + (bonusTableA[3] + bonusTableB[3]) - 100;
    }

    /**
     * Advances the sequence index, wrapping at the end of the given sequence.
     *
     * @param row sequence row
     */
    public final void cycleIndex(int row) {
        ++vars[88];
        // This wraps to 0 after the last index of the given row. An index left over from a longer
        // row resets on the next call.
        if (vars[88] > sequences[row].length - 1) {
            vars[88] = 0;
        }
    }

    /**
     * Switches to the next usable entry of the current slot when the switch animation frame is reached.
     *
     * @param entity entity playing the switch animation
     */
    public final void advanceSequence(Entity entity) {
        if (!state.buttons[19]) {
            return;
        }

        // Column 0 of the current frame being 0 marks the frame where the switch happens.
        if (maps[entity.level].frameTable[entity.animIndex[0]][entity.frame][0] == 0) {
            ++cursorIndex[state.currentSlot];
            if (cursorIndex[state.currentSlot] > itemTable[state.currentSlot].length - 1) {
                cursorIndex[state.currentSlot] = 0;
            }

            // This skips entries whose column 0 is -1 and never ends unless the slot has at least
            // one other entry.
            while (itemTable[state.currentSlot][cursorIndex[state.currentSlot]][0] == -1) {
                ++cursorIndex[state.currentSlot];
                if (cursorIndex[state.currentSlot] > itemTable[state.currentSlot].length - 1) {
                    cursorIndex[state.currentSlot] = 0;
                }
            }

            state.equipType = (byte) itemTable[state.currentSlot][cursorIndex[state.currentSlot]][1];
            lastDir = state.equipType;

            if (itemTable[state.currentSlot][1][0] == 0) {
                // This swaps slots[36] with spareSlot through swapTemp and then reapplies
                // equipment. The test reads entry 1 of the slot, not the entry under the cursor.
                swapTemp = slots[36];
                slots[36] = spareSlot;
                spareSlot = swapTemp;
                applyEquipment();
                playSound(4);
            }
        }

        // The switch ends only once moving. Releasing button 19 and the collided[2] flags of both
        // children stops the switch from repeating on later frames.
        if (state.moving) {
            state.buttons[19] = false;
            state.children[0].collided[2] = false;
            state.children[1].collided[2] = false;
            applyEquipment();
            queueEvent(60, state.currentSlot, cursorIndex[state.currentSlot], -1, -1, -1, -1, -1);
        }
    }

    /**
     * Clears stale flags and runs the remaining guard/cancel checks.
     */
    public final void clearPendingFlags() {
        if (state.sticky && state.moving) {
            state.sticky = false;
            state.children[0].collided[2] = false;
            state.children[1].collided[2] = false;
        }

        if (state.stuck && state.moving) {
            state.stuck = false;
            state.children[0].collided[2] = false;
            state.children[1].collided[2] = false;
        }

        if (state.buttons[24] && state.moving) {
            state.buttons[24] = false;
        }

        // Button 18 survives while 17 is held. Because 17 is cleared after this check, 18 is
        // cleared on the next call. direction keeps only its low two bits.
        if (state.buttons[18] && !state.buttons[17] && state.moving) {
            state.buttons[18] = false;
            state.direction &= 3;
        }

        if (state.buttons[17] && state.moving) {
            state.buttons[17] = false;
        }

        if (state.buttons[21] && state.moving) {
            GameScreen3 screen = this;
            if (state.buttons[21] && screen.state.animIndex[0] == 85 && screen.state.moving) {
                // The charge is base value times a percent bonus. With a base of 80 and a bonus
                // sum of 125 it is 100, truncated and stored as a short.
                screen.itemTable[screen.state.currentSlot][screen.cursorIndex[screen.state.currentSlot]][20] =
                        (short) (screen.itemTable[screen.state.currentSlot][screen.cursorIndex[screen.state.currentSlot]][5]
                                * (bonusTableA[2] + bonusTableB[2]) / 100);
                ++counters[5];
                screen.state.buttons[21] = false;
                screen.state.children[0].collided[2] = false;
                screen.state.children[1].collided[2] = false;
                // When button 20 is held the state is marked done and dirtyA/dirtyB keep their
                // values.
                if (screen.state.buttons[20]) {
                    screen.state.done = true;
                    return;
                }
                screen.dirtyA = false;
                screen.dirtyB = false;
            }
        }
    }

    /**
     * Keeps the previous offset point and stores a new one for a collision or sprite box.
     *
     * @param entity source entity
     */
    public final void computeOffsets(Entity entity) {
        // The previous point is kept in row 1 before row 0 is overwritten. For types other than 1
        // and 2, both rows end up holding the old point.
        entity.bounds2[1][0] = entity.bounds2[0][0];
        entity.bounds2[1][1] = entity.bounds2[0][1];
        short dx = maps[entity.level].collisionRects[entity.index][0];
        short dy = maps[entity.level].collisionRects[entity.index][1];
        switch (entity.type) {
            case 1:
                // Type 1 measures from the opposite edge using rect column 2; type 2 adds column
                // 0. Both use the same dy.
                entity.bounds2[0][0] = entity.posX - maps[entity.level].collisionRects[entity.index][2];
                entity.bounds2[0][1] = entity.posY - dy;
                return;
            case 2:
                entity.bounds2[0][0] = entity.posX + dx;
                entity.bounds2[0][1] = entity.posY - dy;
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
        if (keyPressed(-6) == 1) {
            menuState[2] = 0;
            stateChanged = true;
            if (depth > 39) {
                resetState();
                showMessage(pendingMessages, 4);
                showMessage(messages, 1);
                queueEvent(10, 0, -1, -1, -1, -1, -1, -1);
            } else {
                resetState();
                vars[115] = 1;
                refreshView();
                showMessage(pendingMessages, 19);
            }
            setKey(pauseKey, 0);
            return;
        }

        if (keyPressed(-7) == 1) {
            vars[107] = 0;
            vars[108] = 5;
            menuState[2] = 1;
            setKey(pauseKey, 0);
            stateChanged = true;

            // Group totals are rebuilt from item counts before the menu is shown, so counts
            // changed since the last visit are included.
            for (int i = 0; i < groupTotals.length; ++i) {
                groupTotals[i] = 0;
                for (int j = 0; j < groupMembers[i].length; ++j) {
                    groupTotals[i] += itemCounts[groupMembers[i][j]];
                }
            }

            if (depth > 39) {
                queueEvent(1, state.currentSlot, 0, -1, -1, -1, -1, -1);
                queueEvent(58, state.currentSlot, -1, -1, -1, -1, -1, 0);
                showMessage(pendingMessages, 4);
                showMessage(messages, 18);
            } else {
                resetState();
                vars[115] = 2;
                refreshView();
                showMessage(pendingMessages, 19);
            }
        }
    }

    /**
     * Handles the confirm and cancel key branches for the current menu state.
     */
    public final void handleCancelKey() {
        if (keyPressed(-6) == 1 || keyPressed(-5) == 1 || keyPressed(53) == 1) {
            // All accepted keys are cleared so the same press is not read again on the next frame.
            setKey(-6, 0);
            setKey(-5, 0);
            setKey(53, 0);

            // targetSlot must be set before prepareParty and the hasItem check, which both use it.
            targetSlot = 5;
            prepareParty();
            if (hasItem[targetSlot] == 1) {
                battleStep = 3;
                turnState = 2;
            } else {
                turnState = 1;
            }
            vars[74] = 1;
            showMessage(pendingMessages, 4);
            showMessage(messages, 27);
            queueEvent(74, targetSlot, -1, -1, -1, -1, -1, -1);
            return;
        }

        if (keyPressed(-7) == 1) {
            setKey(-7, 0);
            if (menuFlags[0][0] == 1) {
                vars[5] = 0;
                for (int i = 0; i < state.buttons.length; ++i) {
                    state.buttons[i] = false;
                }

                showMessage(pendingMessages, 13);
                depth = 42;
                cycleIndexReset();
                rebuildList();
                refreshView();
                itemTable[state.currentSlot][cursorIndex[state.currentSlot]][20] =
                        (short) (itemTable[state.currentSlot][cursorIndex[state.currentSlot]][5]
                                * (bonusTableA[2] + bonusTableB[2]) / 100);
                finishTurn();
                return;
            }

            showMessage(pendingMessages, 17);
            refreshView();
            closeMenu();
            setMode(0);
            stateChanged = false;
            vars[5] = 0;
        }
    }

    /**
     * Handles inventory, list, item, and equip menu interactions.
     */
    public final void handleInventoryKeys() {
        // vars[6] is the menu state: 0 shows the added notice, 1 the full prompt, 2 the list, 3
        // and 4 detail views, 5 the sell confirm and 6 the sold notice.
        if (vars[6] == 0) {
            if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-7) == 1 || keyPressed(-5) == 1) {
                setKey(53, 0);
                setKey(-6, 0);
                setKey(-7, 0);
                setKey(-5, 0);
                vars[5] = 0;
                stateChanged = false;
            }
            return;
        }

        if (vars[6] == 1) {
            if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1) {
                setKey(53, 0);
                setKey(-6, 0);
                setKey(-5, 0);
                if (depth > 39) {
                    vars[6] = 2;
                    cursor = 0;
                    state.paused = false;
                    moveListItem(indexList, queueCount, -1);
                    queueEvent(6, 0, -1, -1, -1, -1, -1, -1);
                    queueEvent(58, -1, -1, -1, -1, -1, -1, 2);
                } else {
                    vars[115] = 3;
                    refreshView();
                    showMessage(pendingMessages, 19);
                }
                return;
            }

            if (keyPressed(-7) == 1) {
                setKey(-7, 0);
                vars[5] = 0;
                stateChanged = false;
                state.paused = false;
            }
            return;
        }

        if (vars[6] == 2) {
            if (keyPressed(50) == 1 || keyPressed(-1) == 1) {
                if (cursor > 0) {
                    --cursor;
                } else {
                    moveListItem(indexList, queueCount, 0);
                }
                queueEvent(6, cursor, -1, -1, -1, -1, -1, -1);
                queueEvent(58, -1, -1, -1, -1, -1, -1, 2);
                setKey(50, 0);
                setKey(-1, 0);
            } else if (keyPressed(56) == 1 || keyPressed(-2) == 1) {
                // The cursor stops at the smaller of the list length and the queue count minus
                // one; past that the list scrolls instead.
                if (indexList.length <= queueCount && cursor < indexList.length - 1) {
                    ++cursor;
                } else if (indexList.length > queueCount && cursor < queueCount - 1) {
                    ++cursor;
                } else {
                    moveListItem(indexList, queueCount, 1);
                }
                queueEvent(6, cursor, -1, -1, -1, -1, -1, -1);
                queueEvent(58, -1, -1, -1, -1, -1, -1, 2);
                setKey(56, 0);
                setKey(-2, 0);
            } else if (keyPressed(48) == 1) {
                setKey(48, 0);
                // Kinds below 8 open one detail view (state 3) and kinds 8 to 10 another (state
                // 4); kinds 11 and up do nothing.
                if (actionQueue[indexList[cursor]][23] < 8) {
                    queueEvent(3, cursor, -1, -1, -1, -1, -1, 1);
                    queueEvent(59, cursor, -1, -1, -1, -1, -1, 1);
                    vars[6] = 3;
                    return;
                }
                if (actionQueue[indexList[cursor]][23] < 11) {
                    queueEvent(7, cursor, -1, -1, -1, -1, -1, 2);
                    queueEvent(61, cursor, -1, -1, -1, -1, -1, 3);
                    vars[6] = 4;
                    return;
                }
            } else if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1) {
                setKey(53, 0);
                setKey(-6, 0);
                setKey(-5, 0);
                // Selling is only offered when the queue holds at least one row.
                if (queueCount > 0) {
                    vars[6] = 5;
                    queueEvent(25, cursor, -1, -1, -1, -1, -1, -1);
                    queueEvent(61, cursor, -1, -1, -1, -1, -1, 3);
                }
            } else if (keyPressed(-7) == 1) {
                setKey(-7, 0);
                if (depth > 39) {
                    vars[5] = 0;
                    stateChanged = false;
                    state.paused = false;
                } else {
                    refreshView();
                    showMessage(pendingMessages, 20);
                }
            }
            return;
        }

        if (vars[6] == 3 || vars[6] == 4) {
            if (keyPressed(48) == 1 || keyPressed(-7) == 1) {
                setKey(48, 0);
                setKey(-7, 0);
                vars[6] = 2;
            }
            return;
        }

        if (vars[6] == 5) {
            if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1) {
                setKey(53, 0);
                setKey(-6, 0);
                setKey(-5, 0);
                if (queueCount > 0) {
                    // Sale value per kind is the queued row holding the pickup's price: row 17 is
                    // stats[15] for kinds 0 to 7, row 7 is stats[6] for kind 8, row 4 is stats[5]
                    // for kind 9, and row 5 is stats[3] for kind 10.
                    switch (actionQueue[indexList[cursor]][23]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (vars[50] == 0) {
                                gold += actionQueue[indexList[cursor]][17];
                            }
                            break;
                        case 8:
                            if (vars[50] == 0) {
                                gold += actionQueue[indexList[cursor]][7];
                            }
                            break;
                        case 9:
                            if (vars[50] == 0) {
                                gold += actionQueue[indexList[cursor]][4];
                            }
                            break;
                        case 10:
                            if (vars[50] == 0) {
                                gold += actionQueue[indexList[cursor]][5];
                            }
                            break;
                        default:
                            break;
                    }

                    queueEvent(26, cursor, -1, -1, -1, -1, -1, -1);
                    queueEvent(61, cursor, -1, -1, -1, -1, -1, 3);

                    // Shift every later row down by one over the sold row, then mark the old last
                    // row empty with -1 in column 0 so the queue stays packed from index 0.
                    if (indexList[cursor] < queueCount) {
                        for (int i = indexList[cursor]; i < queueCount - 1; ++i) {
                            for (int j = 0; j < actionQueue[i].length; ++j) {
                                actionQueue[i][j] = actionQueue[i + 1][j];
                            }
                        }
                    }
                    actionQueue[queueCount - 1][0] = -1;
                    --queueCount;
                }
                vars[6] = 6;
            } else if (keyPressed(-7) == 1) {
                setKey(-7, 0);
                vars[6] = 2;
            }
            return;
        }

        if (vars[6] == 6 && (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-7) == 1 || keyPressed(-5) == 1)) {
            setKey(53, 0);
            setKey(-6, 0);
            setKey(-7, 0);
            setKey(-5, 0);
            vars[6] = 2;
            moveListItem(indexList, queueCount, -1);
            removeListItem(indexList, queueCount);
            // Step the cursor back when it now points past the shortened queue.
            if (cursor == queueCount) {
                --cursor;
            }
            queueEvent(6, cursor, -1, -1, -1, -1, -1, -1);
            queueEvent(58, -1, -1, -1, -1, -1, -1, 2);
        }
    }
}
