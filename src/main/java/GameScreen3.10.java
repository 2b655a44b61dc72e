/**
 * Updates the main actor held in state and its two child sprites on each call.
 */
public class GameScreen3 extends BaseScreen {

	    /**
	     * Chooses the child sprites' targets from mode and flags, then anchors both children to
	     * the actor and runs their scripts. Mode 0 touches only children[0]. Every other mode also
	     * drives children[1].
	     */
	    public final void updateAnimationFrames() {
	        int i1;

	        // i1 is always 0, so children[i1] is the first child and children[i1 + 1] is the
	        // second.
	        if (state.mode == 0) {
	            i1 = 0;

	            if (state.readyCounts[state.selected][i1] > 0) {
	                if (state.flags[6]) {
	                    if (state.flags[9] || state.flags[10] || state.flags[3]) {
	                        // Each child that is switched on gets its target, score 0, paused and
	                        // collided[2] set together. A child that is switched off only has
	                        // collided[2] cleared.
	                        state.children[i1].collided[2] = false;
	                    } else if (state.visible || state.active2 || state.collidable) {
	                        // A facing with neither bit 4 nor bit 8 set picks target 0. Either bit
	                        // picks 1.
	                        if ((state.facing & 12) == 0) {
	                            state.children[i1].target = 0;
	                        } else {
	                            state.children[i1].target=1;
	                        }
	                        
	                        state.children[i1].score = 0;
	                        state.children[i1].paused = true;
	                        state.children[i1].collided[2] = true;
	                    } else if (state.flags[19] || state.flags[21]) {
	                        if ((state.facing & 12) == 0) {
	                            state.children[i1].target = 0;
	                        } else {
	                            state.children[i1].target=1;
	                        }
	                        
	                        state.children[i1].score = 0;
	                        state.children[i1].paused = true;
	                        state.children[i1].collided[2] = true;
	                    } else {
	                        state.children[i1].collided[2] = false;
	                    }
	                } else if (state.flags[9]) {
	                    state.children[i1].collided[2] = false;
	                } else if (state.visible || state.active2 || state.collidable) {
	                    state.children[i1].target = 3;
	                    state.children[i1].score = 0;
	                    state.children[i1].paused = true;
	                    state.children[i1].collided[2] = true;
	                } else if (state.flags[19] || state.flags[21]) {
	                    state.children[i1].target = 3;
	                    state.children[i1].score = 0;
	                    state.children[i1].paused = true;
	                    state.children[i1].collided[2] = true;
	                } else {
	                    state.children[i1].collided[2] = false;
	                }
	            }
	        } else {
	            i1 = 0;

	            if (state.readyCounts[state.selected][i1] > 0) {
	                if (state.flags[6]) {
	                    // Unlike mode 0, flags[10] is not tested here. When flags[9] or flags[3]
	                    // is set, neither child changes.
	                    if (!state.flags[9] && !state.flags[3]) {
	                    if ((state.facing & 12) == 0) {
	                        state.children[i1 + 1].target = 4;
	                    } else {
	                        state.children[i1 + 1].target = 5;
	                    }
	                        state.children[i1 + 1].score = 0;
	                        state.children[i1 + 1].paused = true;
	                        state.children[i1 + 1].collided[2] = true;
	                        state.children[i1].collided[2]=false;
	                    }
	                } else if (state.flags[9]) {
	                    state.children[i1 + 1].target = 8;
	                    state.children[i1 + 1].score = 0;
	                    state.children[i1 + 1].paused = true;
	                    state.children[i1 + 1].collided[2] = true;
	                    state.children[i1].collided[2] = false;
	                } else if (state.visible || state.active2 || state.collidable) {
	                    state.children[i1].target = 3;
	                    state.children[i1].score = 0;
	                    state.children[i1].paused = true;
	                    state.children[i1].collided[2] = true;
	                    state.children[i1 + 1].target = 8;
	                    state.children[i1 + 1].score = 0;
	                    state.children[i1 + 1].paused = true;
	                    state.children[i1 + 1].collided[2] = true;
	                } else if (state.flags[19] || state.flags[21]) {
	                    state.children[i1].target = 3;
	                    state.children[i1].score = 0;
	                    state.children[i1].paused = true;
	                    state.children[i1].collided[2] = true;
	                    state.children[i1 + 1].target = 8;
	                    state.children[i1 + 1].score = 0;
	                    state.children[i1 + 1].paused = true;
	                    state.children[i1 + 1].collided[2] = true;
	                } else {
	                    state.children[i1].collided[2] = false;
	                    state.children[i1 + 1].target = 8;
	                    state.children[i1 + 1].score = 0;
	                    state.children[i1 + 1].paused = true;
	                    state.children[i1 + 1].collided[2] = true;
	                }
	            } else {
	                // Without a ready count, the second child changes only when flags[9] is set.
	                // It gets target 8 when flags[27] is also set and 4 otherwise.
	                if (state.flags[9]) {
	                    if (state.flags[27]) {
	                        state.children[i1 + 1].target = 8;
	                        state.children[i1 + 1].score = 0;
	                        state.children[i1 + 1].paused = true;
	                        state.children[i1 + 1].collided[2] = true;
	                    } else {
	                        state.children[i1 + 1].target = 4;
	                        state.children[i1 + 1].score = 0;
	                        state.children[i1 + 1].paused = true;
	                        state.children[i1 + 1].collided[2] = true;
	                    }
	                }
	            }
	        }

	        // first child follows the main sprite
	        state.children[0].kind = state.kind;
	        state.children[0].posX = state.posX;
	        state.children[0].posY = state.posY;
	        // Setting the target equal to the position leaves no distance for either child to
	        // cover.
	        state.children[0].targetX = state.children[0].posX;
	        state.children[0].targetY = state.children[0].posY;

	        // second child is placed at a row taken from the direction table
	        state.children[1].kind = 2;
	        state.children[1].posX = state.posX;
	        // The table entry is scaled by 20, so an entry of 3 places the child at posY 60.
	        state.children[1].posY = directionTable[reversedIndex] *20;
	        state.children[1].targetX = state.children[1].posX;
	        state.children[1].targetY = state.children[1].posY;

	        runScript(state.children[0], null);
	        runScript(state.children[1], null);

	        // frames 59..71 cancel the hold state while moving
	        if (state.animFrames[0] >= 59 && state.animFrames[0] <= 71 && !state.flags[20]) {
	            if(state.moving){
	            state.visible = false;
	            holdA = false;
	            holdB = false;
	            }
	        }

	        // Any of flags 17, 18 or 24, or a non-zero aux[87], keeps the direction bits.
	        // Otherwise, for example, a facing of 6 becomes 2.
	        if (aux[87] == 0 && !state.flags[17] && !state.flags[18] && !state.flags[24]) {
	            // keep only the low two facing bits
	            state.facing &= 3;
	        }
	    }

	    /**
	     * Clears the flag tied to the current frame, moves the actor vertically and then
	     * horizontally with collision checks, picks its pose, and runs its script.
	     */
	    public final void updateCharacterState() {
	        byte item = state.animFrames[0];

	        // clear the flag tied to the current frame
	        for (int i = 0; i < eventTable.length; i++) {
	            // Only the first row that matches the current frame is applied, and only while
	            // moving. A table row whose flag index is 3 also raises resetFlag.
	            if (item == eventTable[i][0] && state.moving) {
	                state.flags[eventTable[i][1]] = false;

	                if (eventTable[i][1] == 3) {
	                    resetFlag = true;
	                    state.flags[3] = false;
	                }
	                break;
	            }
	        }

	        Actor actor = state;
	        settle(state);

	        // vertical movement in steps of 2 until something is hit (3000 = nothing hit)
	        int hit = 3000;
	        if (actor.velocityY < 0) {
	            // The -2 margin lets the loop run past targetY. For example, posY 10 with targetY
	            // 6 steps through 8, 6 and 4 and stops at 2. A step is never undone when a
	            // collision is found.
	            while (hit == 3000 && actor.posY >= actor.targetY - 2) {
	                actor.posY -= 2;
	                // Direction 2 is used while moving up and 1 while moving down.
	                if ((hit = checkTerrainCollision(actor, 2, true)) == 3000 && entities != null) {
	                    // The loop body is empty on purpose; all the work is in the condition. An
	                    // entity is skipped when it is disabled, when its flags[2] is false, or
	                    // when state.flags[24] is set. The loop stops at the first entity whose
	                    // result differs from 3000, and hit keeps that result.
	                    for (int i = 0; i < entities.length && (!entities[i].enabled || !entities[i].flags[2] || state.flags[24]
	                            || (hit = checkObjectCollision(actor, entities[i], 2, true)) == 3000); i++) {}
	                }
	            }
	        } else if (actor.velocityY > 0) {
	            // The loop also stops past the target. For example, posY 6 with targetY 10 ends at
	            // 12. Only terrain is checked while moving down; entities are checked only while
	            // moving up.
	            while (hit == 3000 && actor.posY <= actor.targetY) {
	                actor.posY += 2;
	                if ((hit = checkTerrainCollision(actor, 1, true)) < 3000) {
	                    // A downward hit keeps the direction bits (4 and 8) and replaces the low
	                    // two bits with 2.
	                    actor.facing &= 0xc;
	                    actor.facing |= 2;
	                }
	            }
	        }
	        // Any distance still left is dropped. After a blocked move, nothing resumes next call
	        // unless targetY is set again.
	        actor.targetY = actor.posY;

	        if (actor.lockCount == 0) {
	            // Only results from 1000 to 2999 count as a vertical hit. A result of 3000, a
	            // result below 1000, or a velocityY of 0 (no movement, so hit stays 3000) all take
	            // the else branch.
	            if (hit >= 1000 && hit < 3000) {
	                if ((actor.collided[5] || actor.collided[11]) && actor.velocityY < 0) {
	                    actor.collided[5] = false;
	                    actor.collided[11] = false;
	                    actor.collided[18] = false;
	                    actor.facing &= 3;
	                    // Masking with 3 and then with 0xc clears every bit, so facing ends at 0.
	                    // With collided[5] also cleared just above, the test at 217 then always
	                    // takes the stop branch.
	                    actor.facing &= 0xc;
	                    actor.collided[6] = true;
	                    if (state.flags[9]) {
	                        if (state.flags[27]) {
	                            state.flags[28] = true;
	                            state.flags[27] = false;
	                            state.flags[29] = false;
	                        } else {
	                            state.flags[9] = false;
	                        }
	                    } else {
	                        // The threshold is strict. For example, -48 sets flags[15], while
	                        // exactly -40 sets flags[16].
	                        if (state.velocityY < -40) {
	                            state.flags[15] = true;
	                        } else {
	                            state.flags[16] = true;
	                        }
	                        state.visible = false;
	                        holdA = false;
	                        holdB = false;
	                    }
	                }
	                // Stops vertical motion only when facing has no low bits and collided[5] is
	                // clear. Otherwise a new velocity is loaded.
	                if ((actor.facing & 3) == 0 && !actor.collided[5]) {
	                    actor.collided[6] = true;
	                    actor.velocityY = 0;
	                } else {
	                    state.speedIndex = 8;
	                    // A velocityY that is not stopped is reloaded from row 0, index 8 of
	                    // speedTable.
	                    state.velocityY = state.speedTable[0][state.speedIndex];
	                }
	            } else {
	                actor.collided[6] = false;
	                actor.collided[5] = true;
	            }
	        }

	        Actor mover = state;
	        if (mover.lockCount > 0) {
	            // While lockCount is positive, the actor is held to the screen width less a
	            // 6-pixel margin on each side. Otherwise xBounds applies.
	            clampX(mover, 6, screenWidth - 6);
	        } else {
	            clampX(mover, xBounds[0], xBounds[1] - 6);
	        }

	        // horizontal movement in steps of 4 towards the target
	        int hitX = 3000;
	        // Each step is 4 wide and is clamped to targetX, so posX never passes the target. If
	        // posX already equals targetX, no collision check is made.
	        while (hitX == 3000 && mover.posX != mover.targetX) {
	            if (mover.posX < mover.targetX) {
	                mover.posX += 4;
	                if (mover.posX > mover.targetX) {
	                    mover.posX = mover.targetX;
	                }
	            } else if (mover.posX > mover.targetX) {
	                mover.posX -= 4;
	                if (mover.posX < mover.targetX) {
	                    mover.posX = mover.targetX;
	                }
	            }
	            if ((hitX = checkTerrainCollision(mover, mover.facing & 0xc, true)) == 3000 && entities != null) {
	                for (int i = 0; i < entities.length; i++) {
	                    if (entities[i].enabled && entities[i].flags[2] && !state.flags[24]) {
	                        // Only a result of exactly 1000 ends the entity scan. Any other result
	                        // is overwritten by the next entity checked, so after the scan hitX is
	                        // either 1000 or the result of the last entity tested.
	                        if ((hitX = checkObjectCollision(mover, entities[i], mover.facing & 0xc, true)) == 1000 && !state.flags[22]
	                                && !state.flags[23] && !state.flags[27] && !state.flags[28] && !state.flags[29]
	                                && !state.flags[11] && !state.flags[12] && !state.flags[13] && !state.flags[14]
	                                && !state.flags[15] && !state.flags[16] && !state.flags[19] && !state.flags[21]
	                                && !state.flags[24] && !state.flags[5] && state.flags[6] && !state.flags[10]
	                                && !state.flags[9]) {
	                            state.flags[22] = true;
	                            state.flags[14] = true;
	                            // The index of the entity that was hit is stored as a short.
	                            aux[57] = (short) i;
	                        }
	                        if (hitX == 1000) {
	                            break;
	                        }
	                    }
	                }
	            }
	        }
	        // As with the vertical move, a blocked horizontal move is dropped rather than carried
	        // to the next call.
	        mover.targetX = mover.posX;

	        // pick the pose from the current flags
	        if (state.mode == 0) {
	            if (state.readyCounts[state.selected][0] > 0) {
	                if (state.flags[6]) {
	                    if (state.flags[3]) {
	                        // A selected value outside 0..2 leaves target unchanged. The same
	                        // holds for the other three-way switches on selected.
	                        if (state.selected == 0) {
	                            state.target = 84;
	                        } else if (state.selected == 1) {
	                            state.target = 85;
	                        } else if (state.selected == 2) {
	                            state.target = 86;
	                        }
	                    } else if (state.flags[10]) {
	                        if (state.selected == 0) {
	                            state.target = 67;
	                        } else if (state.selected == 1) {
	                            state.target = 68;
	                        } else if (state.selected == 2) {
	                            state.target = 69;
	                        }
	                    } else if (!state.flags[9]) {
	                        // This branch tests flags[22] before flags[24]. The branch for the
	                        // other facing tests flags[24] first, so when both are set the result
	                        // depends on facing.
	                        if ((state.facing & 0xc) == 0) {
	                            if (state.visible) {
	                                if (state.flags[21]) {
	                                    state.target = 28;
	                                    state.paused = true;
	                                } else {
	                                    state.target = defaultPose;
	                                    state.paused = true;
	                                }
	                            } else if (state.active2) {
	                                state.target = 30;
	                            } else if (state.collidable) {
	                                state.target = 70;
	                            } else if (state.flags[13]) {
	                                state.target = 48;
	                            } else if (state.flags[14]) {
	                                state.target = 49;
	                                state.paused = true;
	                            } else if (state.flags[22]) {
	                                state.target = 32;
	                            } else if (state.flags[23]) {
	                                if (state.flags[19]) {
	                                    state.target = 26;
	                                } else if (state.flags[21]) {
	                                    state.target = 28;
	                                } else {
	                                    state.target = 33;
	                                    state.paused = true;
	                                }
	                            } else if (state.flags[24]) {
	                                state.target = 34;
	                            } else if (state.flags[19]) {
	                                state.target = 26;
	                            } else if (state.flags[21]) {
	                                state.target = 28;
	                            } else if (state.flags[12]) {
	                                state.target = 47;
	                            } else if (state.flags[15]) {
	                                state.target = 45;
	                            } else if (state.flags[16]) {
	                                state.target = 46;
	                            } else {
	                                state.target = 40;
	                                state.paused = true;
	                            }
	                        } else if (state.visible) {
	                            if (state.flags[21]) {
	                                state.target = 28;
	                            } else {
	                                state.target = defaultPose;
	                                state.paused = true;
	                            }
	                        } else if (state.active2) {
	                            state.target = 30;
	                        } else if (state.collidable) {
	                            state.target = 70;
	                        } else if (state.flags[24]) {
	                            state.target = 34;
	                        } else if (state.flags[22]) {
	                            state.target = 32;
	                        } else if (state.flags[23]) {
	                            if (state.flags[19]) {
	                                state.target = 26;
	                            } else if (state.flags[21]) {
	                                state.target = 28;
	                            } else {
	                                state.target = 33;
	                                state.paused = true;
	                            }
	                        } else if (state.flags[17]) {
	                            state.target = 50;
	                        } else if (state.flags[18]) {
	                            state.target = 51;
	                        } else if (state.flags[19]) {
	                            state.target = 26;
	                        } else if (state.flags[21]) {
	                            state.target = 28;
	                        } else {
	                            state.target = 42;
	                            state.paused = true;
	                        }
	                    } else if (state.stageCounters[0] == 1) {
	                        state.target = 35;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 2) {
	                        state.target = 36;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 3) {
	                        state.target = 37;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 4) {
	                        state.target = 38;
	                        state.paused = true;
	                    } else if (state.flags[27]) {
	                        state.target = 64;
	                    } else if (state.flags[28]) {
	                        state.target = 65;
	                    } else if (state.flags[29]) {
	                        state.target = 66;
	                    }
	                } else if (!state.flags[9]) {
	                    if (state.velocityY > 0) {
	                        if (state.visible) {
	                            if (state.flags[21]) {
	                                state.target = 28;
	                            } else {
	                                state.target = defaultPose;
	                                state.paused = true;
	                            }
	                        } else if (state.active2) {
	                            state.target = 30;
	                        } else if (state.collidable) {
	                            state.target = 70;
	                        } else if (state.flags[19]) {
	                            state.target = 26;
	                        } else if (state.flags[21]) {
	                            state.target = 28;
	                        } else if (!state.flags[11]) {
	                            state.target = 43;
	                            state.paused = true;
	                        } else {
	                            state.target = 41;
	                            state.paused = true;
	                        }
	                    } else if (state.visible) {
	                        if (state.flags[21]) {
	                            state.target = 28;
	                        } else {
	                            state.target = defaultPose;
	                            state.paused = true;
	                        }
	                    } else if (state.active2) {
	                        state.target = 30;
	                    } else if (state.collidable) {
	                        state.target = 70;
	                    } else if (state.flags[19]) {
	                        state.target = 26;
	                    } else if (state.flags[21]) {
	                        state.target = 28;
	                    } else {
	                        state.target = 44;
	                        state.paused = true;
	                    }
	                } else if (state.stageCounters[1] == 1) {
	                    state.target = 62;
	                    state.paused = true;
	                } else if (state.stageCounters[1] == 2) {
	                    state.target = 63;
	                    state.paused = true;
	                } else if (state.flags[27]) {
	                    state.target = 64;
	                } else if (state.flags[28]) {
	                    state.target = 65;
	                } else if (state.flags[29]) {
	                    state.target = 66;
	                }
	            } else if (state.flags[27]) {
	                state.target = 64;
	            } else if (state.flags[28]) {
	                state.target = 65;
	            }
	        } else if (state.mode == 1) {
	            if (state.readyCounts[state.selected][0] > 0) {
	                if (state.flags[6]) {
	                    if (state.flags[3]) {
	                        if (state.selected == 0) {
	                            state.target = 87;
	                        } else if (state.selected == 1) {
	                            state.target = 88;
	                        } else if (state.selected == 2) {
	                            state.target = 89;
	                        }
	                    } else if (state.flags[10]) {
	                        if (state.selected == 0) {
	                            state.target = 81;
	                        } else if (state.selected == 1) {
	                            state.target = 82;
	                        } else if (state.selected == 2) {
	                            state.target = 83;
	                        }
	                    } else if (!state.flags[9]) {
	                        if ((state.facing & 0xc) == 0) {
	                            if (state.visible) {
	                                if (state.flags[21]) {
	                                    state.target = 28;
	                                } else {
	                                    state.target = defaultPose;
	                                    state.paused = true;
	                                }
	                            } else if (state.active2) {
	                                state.target = 30;
	                            } else if (state.collidable) {
	                                state.target = 70;
	                            } else if (state.flags[19]) {
	                                state.target = 26;
	                            } else if (state.flags[21]) {
	                                state.target = 28;
	                            } else if (state.flags[12]) {
	                                state.target = 54;
	                            } else if (state.flags[15]) {
	                                state.target = 58;
	                            } else if (state.flags[16]) {
	                                state.target = 61;
	                            } else {
	                                state.target = 52;
	                                state.paused = true;
	                            }
	                        } else if (state.visible) {
	                            if (state.flags[21]) {
	                                state.target = 28;
	                            } else {
	                                state.target = defaultPose;
	                                state.paused = true;
	                            }
	                        } else if (state.active2) {
	                            state.target = 30;
	                        } else if (state.collidable) {
	                            state.target = 70;
	                        } else if (state.flags[17]) {
	                            state.target = 59;
	                        } else if (state.flags[18]) {
	                            state.target = 60;
	                        } else if (state.flags[19]) {
	                            state.target = 26;
	                        } else if (state.flags[21]) {
	                            state.target = 28;
	                        } else {
	                            state.target = 53;
	                            state.paused = true;
	                        }
	                    } else if (state.stageCounters[0] == 1) {
	                        state.target = 72;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 2) {
	                        state.target = 73;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 3) {
	                        state.target = 74;
	                        state.paused = true;
	                    } else if (state.stageCounters[0] == 4) {
	                        state.target = 75;
	                        state.paused = true;
	                    } else if (state.flags[27]) {
	                        state.target = 76;
	                    } else if (state.flags[28]) {
	                        state.target = 77;
	                    } else if (state.flags[29]) {
	                        state.target = 78;
	                    }
	                } else if (!state.flags[9]) {
	                    if (state.velocityY > 0) {
	                        if (state.visible) {
	                            // Unlike mode 0, visible here ignores flags[21] and always picks
	                            // defaultPose.
	                            state.target = defaultPose;
	                            state.paused = true;
	                        } else if (state.active2) {
	                            state.target = 30;
	                        } else if (state.collidable) {
	                            state.target = 70;
	                        } else if (state.flags[19]) {
	                            state.target = 26;
	                        } else if (state.flags[21]) {
	                            state.target = 28;
	                        } else if (!state.flags[11]) {
	                            state.target = 55;
	                            state.paused = true;
	                        } else {
	                            state.target = 56;
	                            state.paused = true;
	                        }
	                    } else if (state.visible) {
	                        state.paused = true;
	                        state.target = defaultPose;
	                    } else if (state.active2) {
	                        state.target = 30;
	                    } else if (state.collidable) {
	                        state.target = 70;
	                    } else if (state.flags[19]) {
	                        state.target = 26;
	                    } else if (state.flags[21]) {
	                        state.target = 28;
	                    } else {
	                        state.target = 57;
	                        state.paused = true;
	                    }
	                } else if (state.stageCounters[1] == 1) {
	                    state.target = 79;
	                    state.paused = true;
	                } else if (state.stageCounters[1] == 2) {
	                    state.target = 80;
	                    state.paused = true;
	                } else if (state.flags[27]) {
	                    state.target = 76;
	                } else if (state.flags[28]) {
	                    state.target = 77;
	                } else if (state.flags[29]) {
	                    state.target = 78;
	                }
	            } else if (state.flags[27]) {
	                state.target = 76;
	            } else if (state.flags[28]) {
	                state.target = 77;
	            }
	        }

	       // Every call leaves paused true and score 0 before the script runs, whichever pose was
	       // picked.
	       state.paused = true;
	       state.score = 0;
	       runScript(state, null);
	    }
}
