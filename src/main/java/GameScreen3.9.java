public class GameScreen3 extends BaseScreen {
    private static int[] drawEntry = null;

    private void updateAnimationState(Entity entity, int animCode, int unused, int loopLimit) {
        entity.animCodes[1] = entity.animCodes[0];
        entity.animCodes[0] = (byte) animCode;
        // Timing restarts only when the code changes; re-requesting the running code keeps its
        // frame and timer, apart from the cases below.
        if (entity.animCodes[1] != entity.animCodes[0]) {
            entity.finished = false;
            entity.frameIndex = 0;
            // Switching between two codes that both lie in 59 to 84 keeps loopCount, so the loop
            // count carries over between those animations.
            if (entity.animCodes[1] < 59 || entity.animCodes[1] >= 85 || entity.animCodes[0] < 59 || entity.animCodes[0] >= 85) {
                entity.loopCount = 0;
            }

            entity.frameTimer = 0;
            entity.animTicks = 0;
        } else if (entity.spriteSet == 0) {
            if (entity.autoTarget && entity.collided[20] && !entity.collided[27] && !entity.collided[28] && !entity.collided[29]
                    && (levelTable[gameState.world][stageOfWorld[gameState.world]][8] == -1
                    || levelTable[gameState.world][stageOfWorld[gameState.world]][8] != -1
                    && entity.loopCount == levelTable[gameState.world][stageOfWorld[gameState.world]][7])
                    && !pauseActive && !chargeActive) {
                entity.finished = false;
                entity.frameIndex = 0;
                entity.loopCount = 0;
                entity.frameTimer = 0;
                entity.animTicks = 0;
            }
        } else if (entity.spriteSet >= 47 && entity.spriteSet <= 50) {
            entity.finished = false;
            entity.frameIndex = 0;
            entity.loopCount = 0;
            entity.frameTimer = 0;
            entity.animTicks = 0;
        }

        // the last row of an animation holds its loop count
        int length = spriteSets[entity.spriteSet].frames[animCode].length;
        // A negative loopLimit leaves the stored count as it is. The count is written into the
        // sprite set's shared frame table, so it applies to every entity playing this animation.
        if (loopLimit >= 0) {
            spriteSets[entity.spriteSet].frames[animCode][length - 1][0] = (short) loopLimit;
        }

        // In auto-target mode the level table's loop count replaces any loopLimit written just
        // above.
        if (entity.spriteSet == 0 && entity.autoTarget) {
            spriteSets[entity.spriteSet].frames[animCode][length - 1][0] = levelTable[gameState.world][stageOfWorld[gameState.world]][7];
        }

    }

    public final void advanceAnimation(Entity entity) {
        if (entity != null && spriteSets[entity.spriteSet] != null) {
            if (!animationPaused) {
                int spriteSet = entity.spriteSet;
                entity.flags = 0;
                if (spriteSet == 0 && entity.autoTarget) {
                    entity.state = levelTable[gameState.world][stageOfWorld[gameState.world]][8];
                    entity.timer2 = levelTable[gameState.world][stageOfWorld[gameState.world]][9];
                    // The last row holds the loop count, so length - 2 is the index of the last
                    // playable frame: 5 rows give frames 0 to 3, with the loop count in row 4,
                    // which is flags + 1.
                    entity.flags = spriteSets[spriteSet].frames[entity.animCodes[0]].length - 2;
                } else {
                    entity.flags = spriteSets[spriteSet].frames[entity.animCodes[0]].length - 2;
                }

                // Sprite sets 82 to 89 never advance their timing here, but their frame and center
                // are still refreshed below.
                if (spriteSet >= 0 && spriteSet <= 81 || spriteSet >= 90) {
                    ++entity.animTicks;
                    if (spriteSet == 0 && entity.autoTarget) {
                        if (entity.state > 0 && chargeActive) {
                            ++entity.frame2;
                        }

                        // A charge lasts state ticks, counted in frame2. Each finished charge is
                        // one loop, and after the level's loop count is reached the pause phase
                        // starts instead of another charge.
                        if (entity.state > 0 && chargeActive && entity.frame2 >= entity.state) {
                            entity.frame2 = 0;
                            chargeActive = false;
                            ++entity.loopCount;
                            if (entity.loopCount < levelTable[gameState.world][stageOfWorld[gameState.world]][7]) {
                                entity.frameIndex = 0;
                            } else {
                                pauseActive = true;
                            }
                        }

                        if (pauseActive) {
                            ++entity.health;
                        }

                        // health counts the ticks of the pause. Once it reaches timer2 the pause
                        // ends, the loops reset and the animation is marked finished.
                        if (entity.timer2 > 0 && pauseActive && entity.health >= entity.timer2) {
                            entity.health = 0;
                            pauseActive = false;
                            entity.frameIndex = 0;
                            if (!gameState.stateFlags[20]) {
                                gameState.autoTarget = false;
                            }

                            entity.loopCount = 0;
                            entity.finished = true;
                        }
                    }

                    // Row [frameIndex][0] is the frame's duration in ticks and the timer is
                    // compared before its increment, so a duration of 3 shows the frame for ticks
                    // 0, 1 and 2 before advancing.
                    if (entity.frameTimer++ >= spriteSets[spriteSet].frames[entity.animCodes[0]][entity.frameIndex][0] - 1) {
                        // Pinning the timer at duration - 1 keeps a held frame at the threshold,
                        // so it is tested again on every tick until the conditions below let it
                        // advance.
                        entity.frameTimer = (byte) (spriteSets[spriteSet].frames[entity.animCodes[0]][entity.frameIndex][0] - 1);
                        // In auto-target mode frames advance only while a charge or a pause is
                        // running and has not yet expired; otherwise the current frame is held.
                        if (entity.frameIndex < entity.flags && (spriteSet != 0 || !entity.autoTarget
                                || !pauseActive && chargeActive && entity.state > 0 && entity.frame2 < entity.state
                                || pauseActive && !chargeActive && entity.timer2 > 0 && entity.health < entity.timer2)) {
                            entity.frameTimer = 0;
                            ++entity.frameIndex;
                            // Ends the animation early once animTicks reaches a percentage, taken
                            // from the level table, of rangeHigh[1] - rangeLow[1]; for example 50
                            // percent of a range of 200 is 100 ticks. The product is taken before
                            // the division, so fractions are dropped only once.
                            if (entity.spriteSet == 0 && entity.collided[21]
                                    && entity.animTicks >= levelTable[gameState.world][stageOfWorld[gameState.world]][6] * (rangeHigh[1] - rangeLow[1]) / 100) {
                                entity.loopCount = spriteSets[spriteSet].frames[entity.animCodes[0]][entity.flags + 1][0];
                                entity.finished = true;
                                entity.animTicks = 0;
                                entity.frameIndex = 0;
                            }
                        } else if (entity.frameIndex + 1 > entity.flags && (spriteSet != 0 || !entity.autoTarget
                                || !pauseActive && chargeActive && entity.state > 0 && entity.frame2 < entity.state
                                || pauseActive && !chargeActive && entity.timer2 > 0 && entity.health < entity.timer2)) {
                            // A loop count of 0 means the animation repeats forever and never sets
                            // finished.
                            if (spriteSets[spriteSet].frames[entity.animCodes[0]][entity.flags + 1][0] == 0) {
                                entity.frameIndex = 0;
                                entity.frameTimer = 0;
                            } else {
                                ++entity.loopCount;
                                // loopCount counts completed passes: with a count of 2 the first
                                // pass restarts at frame 0 and the second holds the last frame and
                                // sets finished.
                                if (entity.loopCount < spriteSets[spriteSet].frames[entity.animCodes[0]][entity.flags + 1][0]) {
                                    entity.frameIndex = 0;
                                } else {
                                    entity.loopCount = spriteSets[spriteSet].frames[entity.animCodes[0]][entity.flags + 1][0];
                                    entity.finished = true;
                                    entity.animTicks = 0;
                                }
                            }
                        }
                    }
                }

                entity.frame = spriteSets[spriteSet].frames[entity.animCodes[0]][entity.frameIndex][1];
                if (spriteSet != 81) {
                    short frameId = spriteSets[entity.spriteSet].frames[entity.animCodes[0]][entity.frameIndex][1];
                    // center[0] becomes the new frame's box height, bottom [3] minus top [1], and
                    // center[1] keeps the previous height. On the first call the previous height
                    // is 0, so both take the current height.
                    int previousHeight = entity.center[0];
                    entity.center[0] = spriteSets[entity.spriteSet].frameBoxes[frameId][3] - spriteSets[entity.spriteSet].frameBoxes[frameId][1];
                    if (previousHeight != 0) {
                        entity.center[1] = previousHeight;
                    } else {
                        entity.center[1] = entity.center[0];
                    }
                }

            }
        }
    }

    public final void setLastFrameDuration(int spriteSet, int animCode, int duration) {
        int length = spriteSets[spriteSet].frames[animCode].length;
        // Sets the loop count row to 1, so the animation plays once and then reports finished.
        spriteSets[spriteSet].frames[animCode][length - 1][0] = 1;
    }

    public final void tickStartupDelay() {
        if (gameFlags[5] == 0 && gameState.stateFlags[0]) {
            // The cue fires on the 21st call after the counter starts at 0. Setting gameFlags[5]
            // to 2 stops it from firing again.
            if (gameFlags[56] < 20) {
                ++gameFlags[56];
            } else {
                playCue(53, 0);
                gameFlags[5] = 2;
                queueEvent(72, -1, -1, -1, -1, -1, -1, 2);
                gameFlags[56] = 0;
                animationPaused = true;
            }
        }
    }

    public static void setRect(int left, int top, int width, int height) {
        rect[0] = left;
        rect[1] = top;
        rect[2] = width;
        rect[3] = height;
    }

    // mode 1 compares x only, mode 2 y only, mode 3 the distance
    private static boolean isWithinRange(int x1, int y1, int x2, int y2, int range, int mode) {
        boolean within = false;
        if (mode == 1 && Math.abs(x1 - x2) < range) {
            within = true;
        }

        if (mode == 2 && Math.abs(y1 - y2) < range) {
            within = true;
        }

        // Comparing squared distances avoids a square root. All modes use a strict less-than, and
        // any other mode returns false.
        if (mode == 3 && (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < range * range) {
            within = true;
        }

        return within;
    }

    public static void updateHorizontalMotion(Entity entity) {
        int unusedValue = 0;
        // Leaving the band turns the entity around and drops its target. The bounds are checked
        // before moving, so x can end up one step past an edge.
        if (entity.x > entity.targets[2] + entity.targets[0]) {
            entity.counter = 4;
            entity.moveFlags = 0;
            entity.targetSlot = -1;
        }

        if (entity.x < entity.targets[0]) {
            entity.counter = 8;
            entity.moveFlags = 0;
            entity.targetSlot = -1;
        }

        int step;
        // Counter 4 moves left; any other value moves right.
        if (entity.counter == 4) {
            step = -entity.offsets[0];
        } else {
            step = entity.offsets[0];
        }

        if (entity.finished) {
            entity.moveFlags = 0;
            entity.targetSlot = -1;
        }

        entity.x += step;
        entity.baseX = entity.x;
    }

    public final void steerTowardTarget(Entity entity) {
        int startX = entity.baseX;
        int startY = entity.baseY;
        int targetX = entity.waypoints[2];
        int targetY = entity.waypoints[3];
        int speed = entity.offsets[0];
        int dy = targetY - startY;
        int dx = targetX - startX;
        int distance = this.sqrt(dx * dx + dy * dy);
        // A zero distance counts as already arrived.
        if (distance == 0) {
            entity.speeds[2] = 1;
            entity.speeds[1] = 0;
            entity.speeds[0] = 0;
        } else {
            if (dy != 0) {
                // The speed is scaled by dx / distance, so dx 30, dy 40 and speed 5 give distance
                // 50 and 30 * 5 / 50 = 3. Multiplying before dividing keeps integer precision.
                entity.speeds[0] = speed * dx / distance;
                if (entity.spriteSet < 38 || entity.spriteSet > 42) {
                    entity.speeds[1] = 0;
                    entity.speeds[2] = 0;
                }
            }

            if (dx != 0) {
                entity.speeds[1] = speed * dy / distance;
                if (entity.spriteSet < 38 || entity.spriteSet > 42) {
                    entity.speeds[0] = 0;
                    entity.speeds[2] = 0;
                }
            }

            // speed with the sign of the remaining distance
            if (dx == 0) {
                entity.speeds[0] = 0;
                // The mask keeps only the sign bit and the arithmetic shift turns it into -1 for a
                // negative distance and 0 otherwise, so speed 3 with dy -5 gives 3 + 2*3*(-1) =
                // -3, and with dy 5 gives 3.
                entity.speeds[1] = speed + 2 * speed * ((dy & -2147483648) >> 31);
                if (entity.spriteSet < 38 || entity.spriteSet > 42) {
                    entity.speeds[2] = 0;
                }
            }

            if (dy == 0) {
                entity.speeds[0] = speed + 2 * speed * ((dx & -2147483648) >> 31);
                entity.speeds[1] = 0;
                if (entity.spriteSet < 38 || entity.spriteSet > 42) {
                    entity.speeds[2] = 0;
                }
            }
        }

        if (entity.spriteSet > 0 && targetX - startX == 0) {
            entity.priority = entity.offsets[0];
        }

        int offX = entity.x - targetX;
        int offY = entity.y - targetY;
        // Snaps to the target once it is within one step, so the entity cannot overshoot and
        // oscillate around it.
        if (offX * offX + offY * offY <= entity.offsets[0] * entity.offsets[0]) {
            entity.speeds[2] = 1;
            entity.x = targetX;
            entity.y = targetY;
        } else {
            entity.x += entity.speeds[0];
            entity.y += entity.speeds[1];
            entity.moveFlags |= 8;
        }

        // Leaving the band from targets[0] to targets[0] + targets[2] clamps x to the edge and
        // counts as arrival.
        if (entity.x > entity.targets[0] + entity.targets[2]) {
            entity.x = entity.targets[0] + entity.targets[2];
            entity.speeds[2] = 1;
        }

        if (entity.x < entity.targets[0]) {
            entity.x = entity.targets[0];
            entity.speeds[2] = 1;
        }

        entity.baseX = entity.x;
        entity.baseY = entity.y;
        if (entity.finished) {
            entity.speeds[2] = 1;
        }

        // Arrival clears the movement flags and drops the target.
        if (entity.speeds[2] == 1) {
            entity.baseX = entity.x;
            entity.baseY = entity.y;
            entity.moveFlags = 0;
            entity.targetSlot = -1;
        }

    }

    private static void clampHorizontalPosition(Entity entity, int minX, int maxX) {
        // Starting from baseX each call keeps the offset from adding up over ticks.
        entity.x = entity.baseX;
        // Unless move flag 4 or 8 is set, the offset is dropped and x stays at baseX, within the
        // limits.
        if ((entity.moveFlags & 12) == 0) {
            entity.offsets[0] = 0;
        }

        entity.x += entity.offsets[0] * dirX[entity.direction];
        if (entity.x <= minX) {
            entity.x = minX;
        }

        if (entity.x >= maxX) {
            entity.x = maxX;
        }

    }

    public final void drawSpriteFrames(Entity entity, int offsetX, int offsetY) {
        if (entity.tileData2 == null) {
            return;
        }

        for (int group = 0; group < entity.tileData2.length; ++group) {
            if (entity.tileData2[group] != null) {
                for (int index = 0; index < entity.tileData2[group].length; ++index) {
                    drawEntry = entity.tileData2[group][index];
                    // Only entries whose [0] is 1 are drawn, and [11] selects the sprite set.
                    if (drawEntry[0] == 1) {
                        renderer.draw(drawEntry[11], drawEntry[7], drawEntry[6], drawEntry[5], drawEntry[3], drawEntry[4], atlas,
                                spriteSets[drawEntry[11]].images, spriteSets[drawEntry[11]].imageRects, spriteSets[drawEntry[11]].frames,
                                offsetX, offsetY, 310);
                    }
                }
            }
        }

    }

    public final void drawPlayerShadow(JumpController controller) {
        // Each drawFrame is followed by setting the loop count to 1, so these animations play once
        // rather than repeating.
        this.drawFrame(controller, 1, currentSlot, controller.baseX - offsetTable[gameState.formIndex][currentSlot][0] * dirX[controller.facing], controller.baseY - offsetTable[gameState.formIndex][currentSlot][1], controller.facing, spriteIds[lane], 0, 1, -1, 1, 0, 0, 0, 0);
        setLastFrameDuration(spriteIds[lane], currentSlot, 1);
        this.drawFrame(controller, 9, secondarySpriteIds[lane], controller.baseX - offsetTable[gameState.formIndex][currentSlot][0] * dirX[controller.facing], controller.baseY - offsetTable[gameState.formIndex][currentSlot][1], controller.facing, spriteIds[lane], 0, 1, -1, 1, 0, 0, 0, 0);
        setLastFrameDuration(spriteIds[lane], secondarySpriteIds[lane], 1);
    }

    public final void drawPlayerPart(JumpController controller, int slot, int offsetX, int offsetY) {
        this.drawFrame(controller, slot + 10, 78, controller.baseX - anchorTable[gameState.formIndex][currentSlot][0] * dirX[controller.facing] + offsetX, controller.baseY - anchorTable[gameState.formIndex][currentSlot][1] + offsetY, controller.facing, spriteIds[gameState.formIndex], 0, 1, -1, 1, 0, 0, 0, 0);
        setLastFrameDuration(spriteIds[gameState.formIndex], 78, 1);
    }

    public final void drawCursor(int slot, int animCode, int unused) {
        this.drawFrame(gameState, slot + 3, animCode, gameState.baseX, gameState.baseY - spriteSets[0].frameBoxes[gameState.frame][1], 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
        setLastFrameDuration(79, animCode, 1);
    }

    public final void drawEffectAt(Party party, int slot, int x, int y, int kind) {
        // With kind 0, forms above 12 draw no base effect.
        if (kind == 0) {
            if (gameState.formIndex <= 5) {
                this.drawFrame(party, slot, 0, x, y, gameState.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                setLastFrameDuration(79, 0, 1);
            } else if (gameState.formIndex <= 12 && gameState.formIndex > 5) {
                this.drawFrame(party, slot, 1, x, y, gameState.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                setLastFrameDuration(79, 1, 1);
            }
        } else {
            this.drawFrame(party, slot, 2, x, y, gameState.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
            setLastFrameDuration(79, 2, 1);
        }

        if (gameState.formIndex <= 10 && gameState.formIndex > 5) {
            // Sprite sets 2 to 46, 51 and 52 use animations 11 to 13 for the two extra particles,
            // and all other sets use 8 to 10.
            if (party.spriteSet >= 2 && party.spriteSet <= 46 || party.spriteSet == 51 || party.spriteSet == 52) {
                this.drawFrame(party, slot + 1, GameUtil.random(11, 13), x, y, gameState.facing, 79, 0, 1, -1, 1, 1, GameUtil.random(0, 4) - 8, GameUtil.random(2, 20), GameUtil.random(2, 4));
                this.drawFrame(party, slot + 2, GameUtil.random(11, 13), x, y, gameState.facing, 79, 0, 1, -1, 1, 1, GameUtil.random(0, 4), GameUtil.random(2, 20), GameUtil.random(2, 4));
            } else {
                this.drawFrame(party, slot + 1, GameUtil.random(8, 10), x, y, gameState.facing, 79, 0, 1, -1, 1, 1, GameUtil.random(0, 4) - 8, GameUtil.random(2, 20), GameUtil.random(2, 4));
                this.drawFrame(party, slot + 2, GameUtil.random(8, 10), x, y, gameState.facing, 79, 0, 1, -1, 1, 1, GameUtil.random(0, 4), GameUtil.random(2, 20), GameUtil.random(2, 4));
            }
        }

    }

    public final void drawScoreLabel(short[] label) {
        if (label[0] == 1) {
            // y is flipped against a 320-pixel-high view after the camera offset is removed.
            renderer.drawText("" + label[7], label[4] - cameraOffset[0], 320 - (label[5] - cameraOffset[1]), 0, label[6], this.atlas, spriteSets[79].images, spriteSets[79].imageRects, 79, label[3] + label[1], 0, 0, 240, 320, label[2]);
            // the last frame is held for a few ticks
            if (label[1] == label[2] - 1) {
                // The last frame is held until [8] passes 10, which takes 11 ticks; after that [1]
                // passes the final frame and the label is deactivated.
                ++label[8];
                if (label[8] > 10) {
                    ++label[1];
                }
            } else {
                ++label[1];
            }

            if (label[1] > label[2] - 1) {
                label[0] = 0;
            }
        }

    }

    public static void setSpriteSlot(int cx, int cy, Entity who, int attackId, int spriteSet, int animCode, int frame, int timing) {
        // Row layout: [0] active, [1] current frame, [2] sprite set, [3] animation, [4] and [5]
        // position, [6] and [7] frame and timing, [8] hold counter. Values are cast to short.
        who.tileMap[attackId][0] = 1;
        who.tileMap[attackId][1] = 0;
        who.tileMap[attackId][2] = (short) spriteSet;
        who.tileMap[attackId][3] = (short) animCode;
        who.tileMap[attackId][4] = (short) cx;
        who.tileMap[attackId][5] = (short) cy;
        who.tileMap[attackId][6] = (short) frame;
        who.tileMap[attackId][7] = (short) timing;
        who.tileMap[attackId][8] = 0;
    }

    public final void advanceSequence(int[] seq, int baseX, int baseY, int viewX, int viewY, boolean loop, int depth) {
        int drawX = 0;
        int drawY = 0;
        // Mode 0 places the sequence relative to the base point and mode 1 at absolute
        // coordinates; any other mode draws at 0, 0.
        if (seq[11] == 0) {
            drawX = baseX + seq[5];
            drawY = baseY + seq[6];
        } else if (seq[11] == 1) {
            drawX = seq[5];
            drawY = seq[6];
        }

        if (seq[8] > 0) {
            int lastIndex = spriteSets[seq[0]].frames[seq[1]].length - 1;
            renderer.drawCell(seq[0], seq[1], seq[2], seq[7], drawX, drawY, this.atlas, spriteSets[seq[0]].images, spriteSets[seq[0]].imageRects, spriteSets[seq[0]].frames, viewX, viewY, depth);
            if (spriteSets[seq[0]].frames[seq[1]][seq[2]][0] != -1) {
                // A duration of -1 holds the frame for as long as the sequence stays active.
                if (++seq[3] > spriteSets[seq[0]].frames[seq[1]][seq[2]][0] - 1) {
                    seq[3] = 0;
                    if (++seq[2] > lastIndex - 1) {
                        // The row after the last frame holds the loop count, and 0 there repeats
                        // the sequence forever. When the count is reached, the sequence stops and,
                        // if seq[10] is not negative, starts its follow-up sequence.
                        if (spriteSets[seq[0]].frames[seq[1]][lastIndex][0] > 0 && ++seq[4] >= spriteSets[seq[0]].frames[seq[1]][lastIndex][0]) {
                            seq[4] = 0;
                            seq[8] = 0;
                            // chain into the follow-up sequence
                            if (seq[10] >= 0) {
                                this.startSequence(seq, seq[10], seq[5], seq[6], seq[7], seq[0], 1, 1, -1, 0, 0, 0, 0, 0);
                            }
                        }

                        seq[2] = 0;
                    }

                    seq[3] = 0;
                }
            } else if (keys[0] == 23) {
                gameFlags[11] = 1;
            }

            if (seq[12] == 1) {
                seq[5] += seq[13];
                // Vertical speed drops by seq[15] before it is applied, so with speed 10 and step
                // 2 the y moves are 8, 6, 4 and so on.
                seq[14] -= seq[15];
                seq[6] += seq[14];
            }

        }
    }

    public final void chooseDirection() {
        if (gameState.autoTarget) {
            int best = 0;
            int lowest = 2;

            int i;
            // find the lowest class among the candidates, stopping at 0
            for (i = 0; i < pendingPick + 1; ++i) {
                if (pickCandidates[i][0] < lowest) {
                    lowest = pickCandidates[i][0];
                    if (lowest == 0) {
                        break;
                    }
                }
            }

            // Among the candidates of the lowest class, the smallest [1] wins; on a tie the
            // earlier index is kept.
            for (i = 0; i < pendingPick + 1; ++i) {
                if (pickCandidates[i][0] == lowest && pickCandidates[best][1] > pickCandidates[i][1]) {
                    best = i;
                }
            }

            // While a charge or pause runs, the selection is left as it is, but the candidates are
            // still discarded below.
            if (!pauseActive && !chargeActive) {
                if (pendingPick > -1) {
                    nextSlot = indexOf(pickCandidates[best][2], slotIds);
                    currentSlot = nextSlot;
                } else {
                    currentSlot = 6;
                    nextSlot = 6;
                }

                selectionChanged = true;
            }

            // pendingPick is the last filled index, so -1 means no candidates remain.
            pendingPick = -1;
        } else {
            currentSlot = 6;
            nextSlot = 6;
        }

    }

    public final void applyStepFrame(int step) {
        // The sum is folded into 0 to 12: a negative value is mirrored, and a value above 12 is
        // reflected around 12, so slot 10 plus step 5 gives 15, which becomes 9. Only sums from
        // -24 to 24 land in range; others leave the velocity unchanged.
        gameState.phaseIndex = currentSlot + step;
        if (gameState.phaseIndex < 0) {
            gameState.phaseIndex = -gameState.phaseIndex;
        }

        if (gameState.phaseIndex > 12) {
            gameState.phaseIndex = 24 - gameState.phaseIndex;
        }

        // Forms above 7 keep their current velocity.
        if (gameState.formIndex <= 7) {
            switch (gameState.phaseIndex) {
                case 0:
                    gameState.velX = 0;
                    gameState.velY = speedTable[gameState.formIndex][2];
                    break;
                case 1:
                    // Unit vectors are 16.16 fixed point, so speed 8 times a component of 32768
                    // shifted right by 16 gives 4.
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[5][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[5][1] >> 16;
                    break;
                case 2:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[4][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[4][1] >> 16;
                    break;
                case 3:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[3][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[3][1] >> 16;
                    break;
                case 4:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[2][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[2][1] >> 16;
                    break;
                case 5:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[1][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[1][1] >> 16;
                    break;
                case 6:
                    gameState.velX = speedTable[gameState.formIndex][2];
                    gameState.velY = 0;
                    break;
                case 7:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[23][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[23][1] >> 16;
                    break;
                case 8:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[22][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[22][1] >> 16;
                    break;
                case 9:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[21][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[21][1] >> 16;
                    break;
                case 10:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[20][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[20][1] >> 16;
                    break;
                case 11:
                    gameState.velX = speedTable[gameState.formIndex][2] * unitVectors[19][0] >> 16;
                    gameState.velY = speedTable[gameState.formIndex][2] * unitVectors[19][1] >> 16;
                    break;
                case 12:
                    gameState.velX = 0;
                    gameState.velY = -speedTable[gameState.formIndex][2];
                    break;
                default:
                    break;
            }
        }

    }

    public final void updateSlideState(Party party) {
        if (!gameState.stateFlags[9] && !gameState.stateFlags[27]
                && (gameState.animCodes[0] == 28 && gameState.finished || gameState.animCodes[0] == 29)) {
            gameState.stateFlags[22] = false;
            gameState.stateFlags[17] = false;
            gameState.stateFlags[18] = false;
            // Flag 24 can only be set on a call after the one that set flag 23, and only when the
            // player is on the side given by flag 25 or 26.
            if ((gameState.stateFlags[25] && gameState.baseX > party.baseX || gameState.stateFlags[26] && gameState.baseX < party.baseX)
                    && gameState.stateFlags[23]) {
                gameState.stateFlags[24] = true;
                gameState.stateFlags[14] = false;
                gameState.stateFlags[23] = false;
                return;
            }

            // Being on the opposite side clears flag 23, so a later call has to set it again.
            if (gameState.stateFlags[25] && gameState.baseX < party.baseX || gameState.stateFlags[26] && gameState.baseX > party.baseX) {
                gameState.stateFlags[14] = false;
                gameState.stateFlags[23] = false;
                return;
            }

            gameState.stateFlags[23] = true;
        }
    }

}
