import java.io.InputStream;

public class GameScreen3 extends BaseScreen {

    public final void processInput(int dt) {
        if (this.keyState(50) == 1 || this.keyState(-1) == 1) {
            this.setKeyState(dt, 0);
            if (!this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[10] && !this.player.states[24] && !this.player.states[3]) {
                this.player.inputFlags |= 1;
                this.player.stateChanged = true;
                // Successive presses step through the sequence: the first starts animation 0 and
                // sets state 5. The second restarts at frame 0 of animation 1, swapping state 5
                // for 11. Once state 11 is set, presses leave the animation alone.
                if (!this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[0][this.player.frameIndex];
                    this.player.states[5] = true;
                } else if (this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[1][this.player.frameIndex];
                    this.player.states[11] = true;
                    this.player.states[5] = false;
                }

                this.player.states[6] = false;
                this.player.states[12] = false;
                this.player.states[23] = false;
            }
        }

        if (this.keyState(53) == 1 || this.keyState(-5) == 1) {
            if (this.stage < 40 && !this.player.states[30] && !this.player.states[9] && !this.player.attacking && !this.player.states[10] && !this.player.states[3] && !this.player.states[17] && !this.player.states[18] && !this.player.states[24]) {
                boolean found = false;
                GameScreen3 screen = this;
                // Look for an actor whose frame box overlaps the box in front of the player
                search:
                if (this.stage < 40) {
                    // The first overlap found ends the whole search through the labelled break, so
                    // later actors and parts are not examined.
                    int index;
                    if (screen.actors != null) {
                        for(index = 0; index < screen.actors.length; ++index) {
                            if (screen.actors[index].type >= 2 && screen.actors[index].type <= 17 || screen.actors[index].type >= 23 && screen.actors[index].type <= 46 || screen.actors[index].type >= 51 && screen.actors[index].type <= 52) {
                                if (screen.actors[index] != null && screen.actors[index].active && screen.actors[index].states[2] && !screen.actors[index].states[0]) {
                                    // Frames whose bounds have zero width or height cannot be hit,
                                    // so they are skipped before the overlap test.
                                    int width = screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][2] - screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][0];
                                    int height = screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][3] - screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][1];
                                    // The strike box is 38×40 at y+40. Facing 2 puts it at x-8
                                    // (spanning x-8 to x+30); any other facing puts it at x-30
                                    // (spanning x-30 to x+8). It is tested against the actor's
                                    // frame box at (x+b[0], y-b[1]), sized b[2]-b[0] by b[3]-b[1].
                                    if (width != 0 && height != 0 && GameUtil.rectsOverlap(screen.player.facing == 2 ? screen.player.x - 8 : screen.player.x - 30, screen.player.y + 40, 38, 40, screen.actors[index].x + screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][0], screen.actors[index].y - screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][1], screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][2] - screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][0], screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][3] - screen.spriteData[screen.actors[index].type].frameBounds[screen.actors[index].frame][1])) {
                                        found = true;
                                        break search;
                                    }
                                }

                                // Types 51 and 52 also carry parts. Each part is tested with its
                                // own type and frame bounds, using the same strike box as the
                                // owner.
                                if (screen.actors[index].type >= 51 && screen.actors[index].type <= 52 && screen.actors[index].parts != null) {
                                    for(int partIndex = 0; partIndex < screen.actors[index].parts.length; ++partIndex) {
                                        if (screen.actors[index].parts[partIndex] != null && screen.actors[index].parts[partIndex].active && screen.actors[index].parts[partIndex].states[2] && !screen.actors[index].parts[partIndex].states[0]) {
                                            int partWidth = screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][2] - screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][0];
                                            int partHeight = screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][3] - screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][1];
                                            if (partWidth != 0 && partHeight != 0 && GameUtil.rectsOverlap(screen.player.facing == 2 ? screen.player.x - 8 : screen.player.x - 30, screen.player.y + 40, 38, 40, screen.actors[index].parts[partIndex].x + screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][0], screen.actors[index].parts[partIndex].y - screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][1], screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][2] - screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][0], screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][3] - screen.spriteData[screen.actors[index].parts[partIndex].type].frameBounds[screen.actors[index].parts[partIndex].frame][1])) {
                                                found = true;
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (screen.secondaryActors != null) {
                        for(index = 0; index < screen.secondaryActors.length; ++index) {
                            // Secondary actors use the same strike box but accept only types 2–17
                            // and 23–46, with no zero-size frame check and no parts.
                            if ((screen.secondaryActors[index].type >= 2 && screen.secondaryActors[index].type <= 17 || screen.secondaryActors[index].type >= 23 && screen.secondaryActors[index].type <= 46) && screen.secondaryActors[index] != null && screen.secondaryActors[index].active && screen.secondaryActors[index].states[2] && !screen.secondaryActors[index].states[0] && GameUtil.rectsOverlap(screen.player.facing == 2 ? screen.player.x - 8 : screen.player.x - 30, screen.player.y + 40, 38, 40, screen.secondaryActors[index].x + screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][0], screen.secondaryActors[index].y - screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][1], screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][2] - screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][0], screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][3] - screen.spriteData[screen.secondaryActors[index].type].frameBounds[screen.secondaryActors[index].frame][1])) {
                                found = true;
                                break search;
                            }
                        }
                    }
                }

                // State 20 stays set while the key is held and is cleared only on release, so
                // holding the key triggers this branch once per press.
                if (found && !this.player.states[20]) {
                    this.player.nearTarget = true;
                    this.player.states[12] = false;
                    this.player.attacking = false;
                    this.player.states[20] = true;
                    this.player.states[21] = false;
                    this.player.skillActive = false;
                    this.skillQueued = false;
                    this.skillHeld = false;
                } else if (!this.player.nearTarget && !this.skillQueued && !this.skillHeld && !this.player.states[19]) {
                    // When entry 20 of the character's data is zero or negative, only state 21 is
                    // raised and no skill starts.
                    if (this.characterData[this.player.characterIndex][this.characterVariant[this.player.characterIndex]][20] <= 0) {
                        this.player.states[21] = true;
                        this.player.skillActive = false;
                        this.skillQueued = false;
                        this.skillHeld = false;
                    } else {
                        this.player.skillActive = true;
                        this.player.states[20] = true;
                        this.player.states[12] = false;
                        this.player.attacking = false;
                        this.player.nearTarget = false;
                        this.player.actionId = (byte)this.skillId;
                    }
                }
            }
        } else {
            // Releasing the key re-arms the one-shot trigger above.
            this.player.states[20] = false;
        }

        if (this.keyState(48) == 1) {
            if (this.stage < 40 && !this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[18] && !this.player.states[10] && !this.player.states[3]) {
                this.player.attacking = true;
                this.player.skillActive = false;
                this.skillQueued = false;
                this.skillHeld = false;
                this.player.states[21] = false;
                this.player.states[20] = false;
                // Clearing the key makes one press start one attack even if the key stays down.
                this.setKeyState(48, 0);
                // The action id is the character's skill entry plus 8, so an entry of 2 gives id
                // 10. The byte cast wraps values above 127.
                this.player.actionId = (byte)(this.skillTable[this.player.characterIndex][0][3] + 8);
                if (this.skillTable[this.player.characterIndex][0][8] < 1) {
                    this.flags[71] = 1;
                }
            }
        }

        if (this.keyState(49) == 1) {
            if (!this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[10] && !this.player.states[3]) {
                this.player.inputFlags |= 1;
                if (!this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[0][this.player.frameIndex];
                    this.player.states[5] = true;
                } else if (this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[1][this.player.frameIndex];
                    this.player.states[11] = true;
                    this.player.states[5] = false;
                }

                this.player.states[12] = false;
                this.player.states[23] = false;
                this.player.states[6] = false;
                // Masking with 3 keeps the low two bits, including bit 1 set above, and drops both
                // direction bits. Only 4 or 8 is then ever set.
                this.player.inputFlags &= 3;
                this.player.inputFlags |= 4;
                // On the listed stages the facing is not changed by this key.
                if (this.stage != 1 && this.stage != 3 && this.stage != 4 && this.stage != 7 && this.stage != 11 && this.stage != 15 && this.stage != 16 && this.stage != 17 && this.stage != 19 && this.stage != 21 && this.stage != 23 && this.stage != 25 && this.stage != 31 && this.stage != 31 && this.stage != 34 && this.stage != 38 && this.stage != 39) {
                    this.player.facing = 1;
                }

                this.player.moveDirection = 2;
                this.flags[87] = 1;
                this.player.stateChanged = true;
                if (this.player.states[14]) {
                    this.player.states[14] = false;
                    this.player.states[13] = false;
                }
            }

            this.setKeyState(dt, 0);
        }

        if (this.keyState(51) == 1) {
            if (!this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[10] && !this.player.states[3]) {
                this.player.inputFlags |= 1;
                if (!this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[0][this.player.frameIndex];
                    this.player.states[5] = true;
                } else if (this.player.states[5] && !this.player.states[11]) {
                    this.player.frameIndex = 0;
                    this.player.currentFrame = this.player.animations[1][this.player.frameIndex];
                    this.player.states[11] = true;
                    this.player.states[5] = false;
                }

                this.player.states[12] = false;
                this.player.states[23] = false;
                this.player.states[6] = false;
                this.player.inputFlags &= 3;
                this.player.inputFlags |= 8;
                // Same stage list as the block above; facing stays fixed on these stages.
                if (this.stage != 1 && this.stage != 3 && this.stage != 4 && this.stage != 7 && this.stage != 11 && this.stage != 15 && this.stage != 16 && this.stage != 17 && this.stage != 19 && this.stage != 21 && this.stage != 23 && this.stage != 25 && this.stage != 31 && this.stage != 31 && this.stage != 34 && this.stage != 38 && this.stage != 39) {
                    this.player.facing = 2;
                }

                this.player.moveDirection = 1;
                this.flags[87] = 1;
                this.player.stateChanged = true;
                if (this.player.states[14]) {
                    this.player.states[14] = false;
                    this.player.states[13] = false;
                }
            }

            this.setKeyState(dt, 0);
        }

        if (this.keyState(52) == 1 || this.keyState(-3) == 1) {
            if (!this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[18] && !this.player.states[10] && !this.player.states[3]) {
                this.player.states[25] = true;
                this.player.inputFlags &= 3;
                this.player.moveDirection = 2;
                this.player.inputFlags |= 4;
                this.player.facing = 1;
                // Flag 87 is 1 only when state 5 or 11 is set.
                if (!this.player.states[5] && !this.player.states[11]) {
                    this.flags[87] = 0;
                } else {
                    this.flags[87] = 1;
                }

                this.player.stateChanged = true;
                this.player.states[12] = false;
                // State 4 is latched while moving with state 6 set. On release it is converted
                // into state 12 below.
                if (this.player.states[6]) {
                    this.player.states[4] = true;
                }

                if (this.player.states[14] && !this.player.states[22]) {
                    this.player.states[14] = false;
                    this.player.states[13] = false;
                }
            }
        } else {
            this.player.states[25] = false;
            // Release of this direction turns a latched state 4 into state 12 only when facing 1.
            if (this.player.states[4] && this.player.facing == 1) {
                this.player.states[12] = true;
                this.player.states[4] = false;
            }
        }

        if (this.keyState(54) == 1 || this.keyState(-4) == 1) {
            if (!this.player.states[30] && !this.player.states[9] && !this.player.states[17] && !this.player.states[18] && !this.player.states[10] && !this.player.states[3]) {
                this.player.states[26] = true;
                this.player.inputFlags &= 3;
                this.player.moveDirection = 1;
                this.player.inputFlags |= 8;
                this.player.facing = 2;
                if (!this.player.states[5] && !this.player.states[11]) {
                    this.flags[87] = 0;
                } else {
                    this.flags[87] = 1;
                }

                this.player.stateChanged = true;
                this.player.states[12] = false;
                if (this.player.states[6]) {
                    this.player.states[4] = true;
                }

                if (this.player.states[14] && !this.player.states[22]) {
                    this.player.states[14] = false;
                    this.player.states[13] = false;
                }
            }
        } else {
            this.player.states[26] = false;
            // This stage list is not the same as the one used for facing: it includes 30 and omits
            // 39.
            if (this.player.states[4] && this.player.facing == 2 && this.stage != 1 && this.stage != 3 && this.stage != 4 && this.stage != 7 && this.stage != 11 && this.stage != 15 && this.stage != 16 && this.stage != 17 && this.stage != 19 && this.stage != 21 && this.stage != 23 && this.stage != 25 && this.stage != 30 && this.stage != 31 && this.stage != 34 && this.stage != 38) {
                this.player.states[12] = true;
                this.player.states[4] = false;
            }
        }

        if (this.keyState(56) == 1 || this.keyState(-2) == 1) {
            // This block runs after the checks above, so guarding pressed in this call only blocks
            // them from the next call on.
            this.player.states[30] = true;
            this.player.states[21] = false;
            if (this.player.airState == 0 && !this.player.states[9] && this.player.states[6] && !this.player.states[14] && !this.player.states[17] && !this.player.states[18] && !this.player.states[10] && !this.player.states[3]) {
                this.player.states[13] = true;
                this.player.states[14] = true;
                // On stages 5, 18 and 32, below y 179, the player is lifted 2 px and shown on
                // frame 5 of animation 0.
                if ((this.stage == 5 || this.stage == 18 || this.stage == 32) && this.player.y > 179) {
                    this.player.y -= 2;
                    this.player.frameIndex = 5;
                    this.player.currentFrame = this.player.animations[0][this.player.frameIndex];
                }
            }

            this.player.guarding = true;
        } else {
            this.player.states[30] = false;
            this.player.states[13] = false;
            this.player.states[14] = false;
            this.player.guarding = false;
        }

        if (this.keyState(57) == 1) {
            // Consumed at once, so each press gives at most one of these actions even when the
            // conditions fail.
            this.setKeyState(57, 0);
            if (this.stage < 40 && !this.player.states[30] && this.player.states[6] && !this.player.states[17] && !this.player.states[18] && !this.player.states[22] && !this.player.states[23] && !this.player.states[24] && !this.player.states[10] && !this.player.states[3]) {
                // Counted only when the action actually starts.
                ++this.counters[4];
                this.player.states[17] = true;
                this.player.states[18] = true;
                this.player.states[12] = false;
                this.player.states[15] = false;
                this.player.states[16] = false;
                this.player.states[12] = false;
                this.player.states[4] = false;
                this.player.states[23] = false;
                this.player.states[21] = false;
                this.player.attacking = false;
                this.player.nearTarget = false;
                this.player.skillActive = false;
                this.skillQueued = false;
                this.skillHeld = false;
                if (this.player.states[14]) {
                    this.player.states[14] = false;
                    this.player.states[13] = false;
                }

                this.player.inputFlags &= 3;
                // Movement is forced toward the facing direction with velocity zeroed, matching
                // the bit layout used by the direction keys.
                if (this.player.facing == 2) {
                    this.player.moveDirection = 1;
                    this.player.inputFlags |= 8;
                } else {
                    this.player.moveDirection = 2;
                    this.player.inputFlags |= 4;
                }

                this.player.stateChanged = true;
                this.player.states[9] = false;
                this.player.velocity[0] = 0;
                this.player.velocity[1] = 0;
            }
        }

        if (this.keyState(55) == 1) {
            if (!this.player.states[30] && !this.player.states[17] && !this.player.states[18] && !this.player.states[13] && !this.player.states[10] && !this.player.states[3]) {
                this.player.states[19] = true;
                this.player.states[12] = false;
                this.player.states[15] = false;
                this.player.states[16] = false;
                this.player.states[21] = false;
                this.player.skillActive = false;
                this.skillQueued = false;
                this.skillHeld = false;
                this.player.attacking = false;
                this.player.nearTarget = false;
            }

            // The key is cleared whether or not the action was allowed.
            this.setKeyState(dt, 0);
        }

        if (this.keyState(42) == 1) {
            this.setKeyState(dt, 0);
        }

    }

    public final void updateMenu(int dt) {
        // Keys -6, 53 and -5 unmute, apply settings and leave the menu through setState. Key -7
        // mutes and stays on the menu.
        if (this.keyState(-6) == 1 || this.keyState(53) == 1 || this.keyState(-5) == 1) {
            SoundPlayer.unmute(1);
            if (this.flags[0] == 0) {
                // Menu value 2 mirrors whether flag 0 is nonzero.
                this.menuValues[2] = 0;
            } else {
                this.menuValues[2] = 1;
            }

            this.updateMenuItems(this.menuData, 5);
            this.applySettings();
            this.setState(0, -1, 1);
            this.setKeyState(dt, 0);
        } else if (this.keyState(-7) == 1) {
            SoundPlayer.mute(1);
            if (this.flags[0] == 0) {
                this.menuValues[2] = 0;
            } else {
                this.menuValues[2] = 1;
            }

            this.updateMenuItems(this.menuData, 5);
            this.applySettings();
            this.setKeyState(dt, 0);
        }

    }

    public final void setX(int pendingX) {
        // Only stored here; nothing in this method moves anything.
        this.pendingX = pendingX;
    }

    /**
     * Moves the camera a step toward a point offset from the target. The view is 240 px wide, so
     * cameraBounds[1]-240 is the largest left edge. For example, bounds[1] of 1000 caps x at 760.
     * Vertically, cameraBounds[2]-310 is the largest top and cameraBounds[3] the smallest.
     */
    public final void updateCamera(Entity target, int offsetX, int offsetY) {
        int offset = 0;
        int targetX = 0;
        int targetY;
        if (target != null) {
            targetY = target.y - 120;
            // For type 0, facing 1 places the target 180 px from the view's left edge and facing 2
            // places it 60 px. Other types are centred at 120. Any other facing leaves x at 0.
            switch(target.facing) {
                case 1:
                    if (target.type == 0) {
                        targetX = target.x - 180;
                    } else {
                        targetX = target.x - 120;
                    }
                    break;
                case 2:
                    if (target.type == 0) {
                        targetX = target.x - 60;
                    } else {
                        targetX = target.x - 120;
                    }
            }
        } else {
            targetY = 0;
            targetX = 0;
        }

        int speed = 15;
        // Only a type 0 target moves the camera; for other types the computed point is discarded.
        if (target.type == 0) {
            // The step is 40 whenever the camera is off the target row. 15 remains only when
            // already level, where it serves only as the snap threshold below.
            if (this.cameraPos[1] > targetY) {
                speed = 40;
            } else if (this.cameraPos[1] < targetY) {
                speed = 40;
            }

            if (targetY < 0) {
                targetY = 0;
            }

            if (targetX < this.cameraBounds[0]) {
                targetX = this.cameraBounds[0];
            } else if (targetX > this.cameraBounds[1] - 240) {
                targetX = this.cameraBounds[1] - 240;
            }

            // On these stages the camera scrolls right by 1 per call, capped at mapWidth-240. If
            // the left edge reaches the target's x, the player is pushed forward 1 px. Vertical
            // tracking is skipped by the return.
            if (this.stage == 1 || this.stage == 4 || this.stage == 11 || this.stage == 15 || this.stage == 16 || this.stage == 25 || this.stage == 34 || this.stage == 38) {
                this.cameraPos[0] = this.cameraPos[0] + 1 > this.mapWidth - 240 ? this.mapWidth - 240 : this.cameraPos[0] + 1;
                if (this.cameraPos[0] >= target.x) {
                    ++this.player.x;
                }

                return;
            }

            if (this.cameraPos[0] < targetX) {
                if (this.cameraPos[0] < this.cameraBounds[1] - 240) {
                    // Horizontal steps are 12 px and stop exactly on the target rather than
                    // overshooting.
                    this.cameraPos[0] += 12;
                    if (this.cameraPos[0] >= targetX) {
                        this.cameraPos[0] = targetX;
                    }
                }
            } else if (this.cameraPos[0] > targetX && this.cameraPos[0] > this.cameraBounds[0]) {
                // Below stage 40, the camera moves back only within the last 288 px of the map.
                // For example, with mapWidth 1000 it moves back only past x 712; elsewhere it
                // holds.
                if (this.stage >= 40 || this.cameraPos[0] > this.mapWidth - 240 - 48) {
                    this.cameraPos[0] -= 12;
                }

                if (this.cameraPos[0] <= targetX) {
                    this.cameraPos[0] = targetX;
                }
            }

            // An overshoot past either horizontal bound smaller than one step is snapped to the
            // bound; a larger one is left as is.
            if (this.cameraPos[0] <= this.cameraBounds[0]) {
                if (this.cameraBounds[0] - this.cameraPos[0] < 12) {
                    this.cameraPos[0] = this.cameraBounds[0];
                }
            } else if (this.cameraPos[0] >= this.cameraBounds[1] - 240 && this.cameraPos[0] - (this.cameraBounds[1] - 240) < 12) {
                this.cameraPos[0] = this.cameraBounds[1] - 240;
            }

            if (this.cameraPos[1] > targetY) {
                if (this.cameraPos[1] > this.cameraBounds[3]) {
                    this.cameraPos[1] -= speed;
                    if (this.cameraPos[1] <= targetY) {
                        this.cameraPos[1] = targetY;
                    }
                }
            } else if (this.cameraPos[1] < targetY && this.cameraPos[1] < this.cameraBounds[2] - 310) {
                this.cameraPos[1] += speed;
                if (this.cameraPos[1] >= targetY) {
                    this.cameraPos[1] = targetY;
                }
            }

            // The same snap applies vertically, using the current step size as the threshold.
            if (this.cameraPos[1] >= this.cameraBounds[2] - 310) {
                if (this.cameraPos[1] + 310 - this.cameraBounds[2] < speed) {
                    this.cameraPos[1] = this.cameraBounds[2] - 310;
                }
            } else if (this.cameraPos[1] <= this.cameraBounds[3] && this.cameraBounds[3] - this.cameraPos[1] < speed) {
                this.cameraPos[1] = this.cameraBounds[3];
            }
        }

    }

    /**
     * Unlike updateCamera, this computes the clamped position at once, with no stepping and no
     * stage cases. It returns a new array each call.
     */
    public static int[] computeCamera(Entity entity) {
        int[] position = new int[2];
        // The top is 88 px above the entity's y less its first center value, floored at 0 before
        // clamping to the bounds.
        int top = entity.y - entity.center[0] - 88;
        if (top < 0) {
            top = 0;
        }

        switch(entity.facing) {
            case 1:
                // The offsets 144 and 96 add up to the 240 px view width, mirroring the placement
                // for the two facings. Any other facing leaves x at 0 before the clamp.
                position[0] = entity.x - 144;
                break;
            case 2:
                position[0] = entity.x - 96;
        }

        if (position[0] < cameraBounds[0]) {
            position[0] = cameraBounds[0];
        } else if (position[0] > cameraBounds[1] - 240) {
            position[0] = cameraBounds[1] - 240;
        }

        position[1] = top;
        if (position[1] > cameraBounds[2] - 310) {
            position[1] = cameraBounds[2] - 310;
        } else if (position[1] < cameraBounds[3]) {
            position[1] = cameraBounds[3];
        }

        return position;
    }

    public final void loadMidi(int index) {
        // The five tables are read back to back from one stream in this fixed order.
        InputStream stream = GameUtil.openResource("/data/mid/" + mapNames[index] + "_act.mid");
        if (this.spriteData[index].tileGrid == null) {
            this.spriteData[index].tileGrid = GameUtil.readShortTable(stream);
        }

        if (this.spriteData[index].tileData == null) {
            this.spriteData[index].tileData = GameUtil.readShortTable3(stream);
        }

        if (this.spriteData[index].frameBounds == null) {
            this.spriteData[index].frameBounds = GameUtil.readShortTable(stream);
        }

        if (this.spriteData[index].collisionRects == null) {
            this.spriteData[index].collisionRects = GameUtil.readShortTable(stream);
        }

        if (this.spriteData[index].frameTable == null) {
            this.spriteData[index].frameTable = GameUtil.readShortTable3(stream);
        }

        // Errors on close are ignored; the tables have already been read by then.
        try {
            stream.close();
        } catch (Exception e) {
        }

    }
}
