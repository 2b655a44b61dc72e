// Part 5 of 7 of the GameScreen class: per-frame actor updates, hit detection against the player
// and the attack resolution helpers.
// Members used here but declared in other parts:
//   private void applyActorTurn(Entity entity)
public final class GameScreen
extends GameScreen2 {

    private void drawEntity(Entity entity) {
        // Entities with no sprites mapped for their levelIndex are not drawn.
        if (this.spriteIndex[entity.levelIndex].length == 0) {
            return;
        }
        if (this.sprites[this.spriteIndex[entity.levelIndex][0]] == null || entity == null || this.objectDefs[entity.levelIndex] == null) return;
        // The vertical camera offset includes state[113]; drawing is clipped to a 240 by 310 area.
        this.screen.drawActor(entity, this.sprites, this.objectDefs[entity.levelIndex].tileGrid, this.objectDefs[entity.levelIndex].tileData, this.objectDefs[entity.levelIndex].frameTable, this.cameraOffset[0], this.cameraOffset[1] + this.state[113], 0, 0, 240, 310);
    }

    private boolean isLevelClear() {
        int n;
        if (this.enemies != null) {
            for (n = 0; n < this.enemies.length; ++n) {
                // Enemies with levelIndex 53 or higher do not count toward clearing the level;
                // flag 0 marks an entity as finished.
                if (this.enemies[n].levelIndex >= 53 || this.enemies[n].itemFlags[0]) continue;
                return false;
            }
        }
        if (this.pickups != null) {
            for (n = 0; n < this.pickups.length; ++n) {
                // Only pickups with flag 2 set and flag 0 clear block the clear.
                if (!this.pickups[n].itemFlags[2] || this.pickups[n].itemFlags[0]) continue;
                return false;
            }
        }
        return true;
    }

    private void updateActors() {
        int n6;
        int n7;
        int n8;
        int n9;
        if (this.enemies != null) {
            for (n9 = 0; n9 < this.enemies.length; ++n9) {
                if (this.enemies[n9] == null) continue;
                if (this.isOnScreen(this.enemies[n9])) {
                    // On the listed levels, enemies with levelIndex 47 or higher are not switched
                    // visible on screen unless forceHit is set; flag 2 is the visible/active flag
                    // used by every check below.
                    if (this.levelNumber != 3 && this.levelNumber != 7 && this.levelNumber != 17 && this.levelNumber != 19 && this.levelNumber != 21 && this.levelNumber != 30 || this.enemies[n9].levelIndex < 47 || this.forceHit) {
                        this.enemies[n9].itemFlags[2] = true;
                    }
                } else {
                    this.enemies[n9].itemFlags[2] = false;
                }
                if (this.enemies[n9].blocked && this.enemies[n9].itemFlags[2] && !this.enemies[n9].itemFlags[0]) {
                    // The player can only aim at targets in front: at least 20 units ahead
                    // horizontally, or ahead and more than 20 units off vertically.
                    if (this.player.hasTarget && (this.player.direction == 2 && this.player.posX <= this.enemies[n9].posX - 20 || this.player.direction == 2 && this.player.posX <= this.enemies[n9].posX && (this.player.posY >= this.enemies[n9].posY + 20 || this.player.posY <= this.enemies[n9].posY - 20) || this.player.direction == 1 && this.player.posX >= this.enemies[n9].posX + 20 || this.player.direction == 1 && this.player.posX >= this.enemies[n9].posX && (this.player.posY >= this.enemies[n9].posY + 20 || this.player.posY <= this.enemies[n9].posY - 20))) {
                        n8 = this.objectDefs[this.enemies[n9].levelIndex].frameBounds[this.enemies[n9].frameIndex][2] - this.objectDefs[this.enemies[n9].levelIndex].frameBounds[this.enemies[n9].frameIndex][0];
                        n7 = this.objectDefs[this.enemies[n9].levelIndex].frameBounds[this.enemies[n9].frameIndex][3] - this.objectDefs[this.enemies[n9].levelIndex].frameBounds[this.enemies[n9].frameIndex][1];
                        // Frames with zero width or height give no hittable area and are skipped
                        // as targets.
                        if (n8 != 0 && n7 != 0) {
                            // hitCount is incremented before writing, so slot 0 of hitRecords is
                            // never filled here and hitRecords must have room for every candidate
                            // plus one.
                            ++this.hitCount;
                            // Column 0 holds the target kind: 1 for enemies, parts and pickups, 2
                            // for turrets, 0 for bosses. Column 1 holds the squared distance and
                            // column 2 holds the hit chance.
                            this.hitRecords[this.hitCount][0] = 1;
                            this.hitRecords[this.hitCount][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.posX, this.offsetY(this.player) + this.player.posY, this.offsetX(this.enemies[n9]) + this.enemies[n9].posX, this.offsetY(this.enemies[n9]) + this.enemies[n9].posY);
                            this.hitRecords[this.hitCount][2] = this.hitChance(this.player, this.enemies[n9]);
                        }
                    }
                    // levelIndex picks the behaviour: up to 46 ranged, 47 to 50 melee, 51 to 56
                    // flying.
                    if (this.enemies[n9].levelIndex <= 46) {
                        this.updateRanged(this.enemies[n9]);
                    } else if (this.enemies[n9].levelIndex >= 47 && this.enemies[n9].levelIndex <= 50) {
                        this.updateMelee(this.enemies[n9]);
                    } else if (this.enemies[n9].levelIndex >= 51 && this.enemies[n9].levelIndex <= 56) {
                        this.updateFlying(this.enemies[n9]);
                    }
                }
                // Only levelIndex 51 to 53 carry parts. The parts are visible only while the owner
                // is visible and alive (velocity[0] above 0).
                if (this.enemies[n9].levelIndex < 51 || this.enemies[n9].levelIndex > 53 || this.enemies[n9].parts == null) continue;
                for (n7 = 0; n7 < this.enemies[n9].parts.length; ++n7) {
                    if (this.enemies[n9].parts[n7] == null || this.enemies[n9].parts[n7] == null) continue;
                    if (this.enemies[n9].itemFlags[2] && this.enemies[n9].velocity[0] > 0 && this.isOnScreen(this.enemies[n9].parts[n7])) {
                        this.enemies[n9].parts[n7].itemFlags[2] = true;
                    } else {
                        this.enemies[n9].parts[n7].itemFlags[2] = false;
                    }
                    if (!this.enemies[n9].parts[n7].blocked || !this.enemies[n9].parts[n7].itemFlags[2] || this.enemies[n9].parts[n7].itemFlags[0]) continue;
                    if (this.player.hasTarget && (this.player.direction == 2 && this.player.posX <= this.enemies[n9].parts[n7].posX - 20 || this.player.direction == 2 && this.player.posX <= this.enemies[n9].parts[n7].posX && (this.player.posY >= this.enemies[n9].parts[n7].posY + 20 || this.player.posY <= this.enemies[n9].parts[n7].posY - 20) || this.player.direction == 1 && this.player.posX >= this.enemies[n9].parts[n7].posX + 20 || this.player.direction == 1 && this.player.posX >= this.enemies[n9].parts[n7].posX && (this.player.posY >= this.enemies[n9].parts[n7].posY + 20 || this.player.posY <= this.enemies[n9].parts[n7].posY - 20))) {
                        n8 = this.objectDefs[this.enemies[n9].parts[n7].levelIndex].frameBounds[this.enemies[n9].parts[n7].frameIndex][2] - this.objectDefs[this.enemies[n9].parts[n7].levelIndex].frameBounds[this.enemies[n9].parts[n7].frameIndex][0];
                        n6 = this.objectDefs[this.enemies[n9].parts[n7].levelIndex].frameBounds[this.enemies[n9].parts[n7].frameIndex][3] - this.objectDefs[this.enemies[n9].parts[n7].levelIndex].frameBounds[this.enemies[n9].parts[n7].frameIndex][1];
                        if (n8 != 0 && n6 != 0) {
                            ++this.hitCount;
                            this.hitRecords[this.hitCount][0] = 1;
                            this.hitRecords[this.hitCount][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.posX, this.offsetY(this.player) + this.player.posY, this.offsetX(this.enemies[n9].parts[n7]) + this.enemies[n9].parts[n7].posX, this.offsetY(this.enemies[n9].parts[n7]) + this.enemies[n9].parts[n7].posY);
                            this.hitRecords[this.hitCount][2] = this.hitChance(this.player, this.enemies[n9].parts[n7]);
                        }
                    }
                    if (this.enemies[n9].parts[n7].levelIndex > 46) continue;
                    this.updateRanged(this.enemies[n9].parts[n7]);
                }
            }
        }
        if (this.pickups != null) {
            for (n9 = 0; n9 < this.pickups.length; ++n9) {
                if (this.pickups[n9] == null) continue;
                if (this.isOnScreen(this.pickups[n9])) {
                    this.pickups[n9].itemFlags[2] = true;
                } else {
                    this.pickups[n9].itemFlags[2] = false;
                }
                if (!this.pickups[n9].blocked || !this.pickups[n9].itemFlags[2] || this.pickups[n9].itemFlags[0]) continue;
                if (this.player.hasTarget && (this.player.direction == 2 && this.player.posX <= this.pickups[n9].posX - 20 || this.player.direction == 2 && this.player.posX <= this.pickups[n9].posX && (this.player.posY >= this.pickups[n9].posY + 20 || this.player.posY <= this.pickups[n9].posY - 20) || this.player.direction == 1 && this.player.posX >= this.pickups[n9].posX + 20 || this.player.direction == 1 && this.player.posX >= this.pickups[n9].posX && (this.player.posY >= this.pickups[n9].posY + 20 || this.player.posY <= this.pickups[n9].posY - 20))) {
                    n8 = this.objectDefs[this.pickups[n9].levelIndex].frameBounds[this.pickups[n9].frameIndex][2] - this.objectDefs[this.pickups[n9].levelIndex].frameBounds[this.pickups[n9].frameIndex][0];
                    n7 = this.objectDefs[this.pickups[n9].levelIndex].frameBounds[this.pickups[n9].frameIndex][3] - this.objectDefs[this.pickups[n9].levelIndex].frameBounds[this.pickups[n9].frameIndex][1];
                    if (n8 != 0 && n7 != 0) {
                        ++this.hitCount;
                        this.hitRecords[this.hitCount][0] = 1;
                        this.hitRecords[this.hitCount][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.posX, this.offsetY(this.player) + this.player.posY, this.offsetX(this.pickups[n9]) + this.pickups[n9].posX, this.offsetY(this.pickups[n9]) + this.pickups[n9].posY);
                        this.hitRecords[this.hitCount][2] = this.hitChance(this.player, this.pickups[n9]);
                    }
                }
                if (this.pickups[n9].levelIndex > 46) continue;
                this.updateRanged(this.pickups[n9]);
            }
        }
        if (this.turrets != null) {
            for (n9 = 0; n9 < this.turrets.length; ++n9) {
                if (this.turrets[n9] == null) continue;
                if (this.isOnScreen(this.turrets[n9])) {
                    this.turrets[n9].itemFlags[2] = true;
                } else {
                    this.turrets[n9].itemFlags[2] = false;
                }
                if (!this.turrets[n9].blocked || !this.turrets[n9].itemFlags[2] || this.turrets[n9].itemFlags[0]) continue;
                if (this.player.hasTarget && (this.player.direction == 2 && this.player.posX <= this.turrets[n9].posX - 20 || this.player.direction == 2 && this.player.posX <= this.turrets[n9].posX && (this.player.posY >= this.turrets[n9].posY + 20 || this.player.posY <= this.turrets[n9].posY - 20) || this.player.direction == 1 && this.player.posX >= this.turrets[n9].posX + 20 || this.player.direction == 1 && this.player.posX >= this.turrets[n9].posX && (this.player.posY >= this.turrets[n9].posY + 20 || this.player.posY <= this.turrets[n9].posY - 20))) {
                    n8 = this.objectDefs[this.turrets[n9].levelIndex].frameBounds[this.turrets[n9].frameIndex][2] - this.objectDefs[this.turrets[n9].levelIndex].frameBounds[this.turrets[n9].frameIndex][0];
                    n7 = this.objectDefs[this.turrets[n9].levelIndex].frameBounds[this.turrets[n9].frameIndex][3] - this.objectDefs[this.turrets[n9].levelIndex].frameBounds[this.turrets[n9].frameIndex][1];
                    if (n8 != 0 && n7 != 0) {
                        ++this.hitCount;
                        this.hitRecords[this.hitCount][0] = 2;
                        this.hitRecords[this.hitCount][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.posX, this.offsetY(this.player) + this.player.posY, this.offsetX(this.turrets[n9]) + this.turrets[n9].posX, this.offsetY(this.turrets[n9]) + this.turrets[n9].posY);
                        this.hitRecords[this.hitCount][2] = this.hitChance(this.player, this.turrets[n9]);
                    }
                }
                this.updateTurret(this.turrets[n9]);
            }
        }
        if (this.bosses != null) {
            for (n9 = 0; n9 < this.bosses.length; ++n9) {
                if (this.bosses[n9] == null) continue;
                if (this.isOnScreen(this.bosses[n9])) {
                    this.bosses[n9].itemFlags[2] = true;
                } else {
                    this.bosses[n9].itemFlags[2] = false;
                }
                if (!this.bosses[n9].blocked || !this.bosses[n9].itemFlags[2] || this.bosses[n9].itemFlags[0]) continue;
                if (this.player.hasTarget && (this.player.direction == 2 && this.player.posX <= this.bosses[n9].posX - 20 || this.player.direction == 2 && this.player.posX <= this.bosses[n9].posX && (this.player.posY >= this.bosses[n9].posY + 20 || this.player.posY <= this.bosses[n9].posY - 20) || this.player.direction == 1 && this.player.posX >= this.bosses[n9].posX + 20 || this.player.direction == 1 && this.player.posX >= this.bosses[n9].posX && (this.player.posY >= this.bosses[n9].posY + 20 || this.player.posY <= this.bosses[n9].posY - 20))) {
                    n8 = this.objectDefs[this.bosses[n9].levelIndex].frameBounds[this.bosses[n9].frameIndex][2] - this.objectDefs[this.bosses[n9].levelIndex].frameBounds[this.bosses[n9].frameIndex][0];
                    n7 = this.objectDefs[this.bosses[n9].levelIndex].frameBounds[this.bosses[n9].frameIndex][3] - this.objectDefs[this.bosses[n9].levelIndex].frameBounds[this.bosses[n9].frameIndex][1];
                    if (n8 != 0 && n7 != 0) {
                        ++this.hitCount;
                        this.hitRecords[this.hitCount][0] = 0;
                        this.hitRecords[this.hitCount][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.posX, this.offsetY(this.player) + this.player.posY, this.offsetX(this.bosses[n9]) + this.bosses[n9].posX, this.offsetY(this.bosses[n9]) + this.bosses[n9].posY);
                        this.hitRecords[this.hitCount][2] = this.hitChance(this.player, this.bosses[n9]);
                    }
                }
                this.updateTurret(this.bosses[n9]);
            }
        }
    }

    private void updateActor(Party party, int n) {
        int n2;
        if (party == null) {
            return;
        }
        if (party.blocked && party.itemFlags[2]) {
            this.drawEntity(party);
            this.updateMelee(party);
        }
        int n3 = 0;
        int n4 = 0;
        n2 = 0;
        int n5 = 0;
        if (party.velocity[0] > 0 && party.blocked && party.itemFlags[2]) {
            n2 = this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][2] - this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][0];
            n5 = this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][3] - this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][1];
            // Facing direction 1 mirrors the collision rect, so the left edge is measured from the
            // right bound.
            n3 = party.direction == 1 ? party.posX - this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][2] : party.posX + this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][0];
            n4 = party.posY - this.objectDefs[party.levelIndex].collisionRects[party.frameIndex][1];
            // Enemy damage grows with how far the enemy's level exceeds the player's, clamped to
            // 0..7 extra tenths, then is randomised by ±10%. Example: layer2 100, gap 3, roll 100
            // gives 100*13*100/1000 = 130.
            int n6 = party.layer2 * (10 + (party.level - this.player.values[this.player.playerIndex] > 7 ? 7 : (party.level - this.player.values[this.player.playerIndex] < 0 ? 0 : party.level - this.player.values[this.player.playerIndex]))) * GameUtil.randomInRange(90, 110) / 1000;
            // Damage is clamped to 1..9999 so a hit always does something and fits the display.
            n6 = n6 < 1 ? 1 : (n6 > 9999 ? 9999 : n6);
            // While tileCounts[0][0] is zero every enemy hit deals exactly 1.
            if (this.tileCounts[0][0] == 0) {
                n6 = 1;
            }
            if (this.resolveHit(this.player, party.bounds, n3, n4, n2, n5, n6, 0, 0, this.player.health[this.player.playerIndex][0]) == 1000) {
                this.spawnEffect(this.player, 20, 1, this.player.posX, this.player.posY - this.objectDefs[0].frameBounds[this.player.frameIndex][1], this.player.direction, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                this.setLastFrameDuration(79, 1, 1);
                this.setSpriteSlot(this.player.posX + 10, this.player.posY - this.objectDefs[0].frameBounds[this.player.frameIndex][1] + 8, this.player, this.state[52], 6, 105, 8, n6);
                // state[52] counts down from 9 to 5 and wraps, rotating the floating damage-number
                // slots.
                this.state[52] = (short)(this.state[52] - 1);
                if (this.state[52] < 5) {
                    this.state[52] = 9;
                }
                this.showDamage(-1, n6);
            }
        }
        if (this.player.collidable) {
            n2 = this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][2] - this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][0];
            n5 = this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][3] - this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][1];
            n3 = this.player.direction == 1 ? this.player.posX - this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][2] : this.player.posX + this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][0];
            n4 = this.player.posY - this.objectDefs[this.player.levelIndex].collisionRects[this.player.frameIndex][1];
            int n7 = 0;
            if (party.levelIndex >= 47 && party.levelIndex <= 56) {
                // Against levelIndex 47 to 56 the player's damage uses a base of level²/30+30,
                // reduced by a tenth for each level the player is below the target, down to 3/10
                // at a gap of 7 or more, and randomised by ±10%. Other targets from 2 to 46 take
                // their velocity[1] instead.
                n7 = (this.player.values[this.player.playerIndex] * this.player.values[this.player.playerIndex] / 30 + 30) * (10 + (this.player.values[this.player.playerIndex] - party.level > 0 ? 0 : (this.player.values[this.player.playerIndex] - party.level < -7 ? -7 : this.player.values[this.player.playerIndex] - party.level))) * GameUtil.randomInRange(90, 110) / 1000;
            } else if (party.levelIndex >= 2 && party.levelIndex < 47) {
                n7 = party.velocity[1];
            }
            if (this.resolveHit(party, this.player.bounds, n3, n4, n2, n5, (n7 = n7 > 9999 ? 9999 : (n7 < 1 ? 1 : n7)), 0, 0, party.velocity[0]) == 1000) {
                if (party.levelIndex >= 47 && party.levelIndex <= 56) {
                    // state[4] records the index of the melee target just hit and is reset to -1
                    // below once it dies.
                    this.state[4] = (short)n;
                }
                // velocity[0] holds the target's remaining health, so reaching zero here means the
                // target was killed by this hit.
                if (party.velocity[0] <= 0) {
                    this.playEffect(party.hitBox, 2);
                    party.paused = true;
                    party.score = 0;
                    party.actionState = 0;
                    party.targetDirection = -1;
                    this.counters[3]++;
                    this.state[4] = -1;
                }
                this.spawnEffect(party, 8, 1, party.posX, party.posY - this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][3] + (this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][3] - this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][1]) / 2, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                this.setLastFrameDuration(79, 1, 1);
                this.setSpriteSlot(party.posX, party.posY - this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][3] + (this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][3] - this.objectDefs[party.levelIndex].frameBounds[party.frameIndex][1]) / 2, party, party.levelCounts[9], 6, 105, 8, this.player.values[this.player.playerIndex] * this.player.values[this.player.playerIndex] / 30 + 30);
                // levelCounts[9] cycles 0..8 to pick the damage-number slot for this target.
                party.levelCounts[9]++;
                if (party.levelCounts[9] > 8) {
                    party.levelCounts[9] = 0;
                }
            }
        }
        this.applyActorTurn(party);
        // Parts of levelIndex 51 to 53 act only while their owner is alive; each part is handled
        // by a recursive call using its own index.
        if (party.levelIndex >= 51 && party.levelIndex <= 53 && party.parts != null && party.velocity[0] > 0) {
            for (n2 = 0; n2 < party.parts.length; ++n2) {
                if (party.parts[n2] == null) continue;
                this.updateActor(party.parts[n2], n2);
                this.applyActorTurn(party.parts[n2]);
            }
        }
    }

    // Returns 1000 when the hit connects, 3000 when it is ignored.
    private short resolveHit(Entity entity, int[] nArray, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        GameScreen gameScreen;
        int n9;
        boolean bl = false;
        short s = 3000;
        n9 = entity.levelIndex;
        // Entities with levelIndex at or below 63 cannot be hit when n8 is zero; for most callers
        // n8 carries the target's remaining health or velocity[0], so a target already at zero is
        // ignored.
        if (n9 <= 63 && n8 == 0) {
            return 3000;
        }
        if (entity.levelIndex == 0) {
            // While the player's inventory slot 0 holds any of the specialIds, every hit on the
            // player is ignored and armed is latched true, so later hits stay ignored even after
            // that item changes.
            for (int i = 0; i < this.specialIds.length; ++i) {
                if (this.player.inventory[0] != this.specialIds[i]) continue;
                if (this.player.inventory[0] == 27 || this.player.inventory[0] == 57) {
                    this.state[49] = 0;
                    this.state[83] = 16;
                }
                this.armed = true;
                return 3000;
            }
            if (this.armed) {
                return 3000;
            }
        }
        // Past the early return, bl is only false for the player when armed was already clear; the
        // range check below runs only for hittable targets.
        if (n9 > 63 || n8 > 0) {
            bl = true;
        }
        if (bl) {
            s = (short)this.computeDamageRange(nArray, n, n2, n3, n4, entity.bounds, entity.direction == 2 ? entity.posX + this.objectDefs[n9].frameBounds[entity.frameIndex][0] : entity.posX - this.objectDefs[n9].frameBounds[entity.frameIndex][2], entity.posY - this.objectDefs[n9].frameBounds[entity.frameIndex][1], this.objectDefs[n9].frameBounds[entity.frameIndex][2] - this.objectDefs[n9].frameBounds[entity.frameIndex][0], this.objectDefs[n9].frameBounds[entity.frameIndex][3] - this.objectDefs[n9].frameBounds[entity.frameIndex][1], 4);
        }
        // Damage is applied only when the range check returned 1000 and n7 is zero; a nonzero n7
        // reports the hit without changing health or velocity.
        if (s == 1000 && n7 == 0) {
            n9 = n5;
            gameScreen = this;
            short[] sArray = null;
            int n10;
            if ((n10 = entity.levelIndex) <= 0) {
                // The cast depends on levelIndex: 0 or below must be a JumpController and anything
                // above must be a Party, otherwise this throws ClassCastException.
                sArray = ((JumpController)entity).history;
            } else if (n10 > 0) {
                sArray = ((Party)entity).history;
            }
            n10 = 0;
            // Only levelIndex 0 or below and 2 to 78 receive damage; levelIndex 1 and anything
            // above 78 keep n10 at zero.
            if (entity.levelIndex <= 0) {
                n10 = n9;
            } else if (entity.levelIndex >= 2 && entity.levelIndex <= 78) {
                n10 = n9;
            }
            if (entity.levelIndex <= 63) {
                if (entity.levelIndex == 0) {
                    // When ammo slot 1 is in use (not -1), its field 6 absorbs damage first; only
                    // the overflow past zero is not carried, the full n10 is then taken from
                    // health.
                    if (gameScreen.ammo[gameScreen.player.playerIndex][1][0] != -1) {
                        if (gameScreen.ammo[gameScreen.player.playerIndex][1][6] - n10 > 0) {
                            gameScreen.ammo[gameScreen.player.playerIndex][1][6] -= n10;
                        } else {
                            gameScreen.ammo[gameScreen.player.playerIndex][1][6] = 0;
                            if (gameScreen.player.health[gameScreen.player.playerIndex][0] - n10 > 0) {
                                gameScreen.player.health[gameScreen.player.playerIndex][0] -= n10;
                            } else if (gameScreen.tileCounts[0][0] == 0) {
                                gameScreen.player.health[gameScreen.player.playerIndex][0] = 1;
                            } else {
                                gameScreen.player.health[gameScreen.player.playerIndex][0] = 0;
                            }
                        }
                    } else if (gameScreen.player.health[gameScreen.player.playerIndex][0] - n10 > 0) {
                        gameScreen.player.health[gameScreen.player.playerIndex][0] -= n10;
                    } else if (gameScreen.tileCounts[0][0] == 0) {
                        gameScreen.player.health[gameScreen.player.playerIndex][0] = 1;
                    } else {
                        gameScreen.player.health[gameScreen.player.playerIndex][0] = 0;
                    }
                    // Each point of damage taken while rage is positive adds one to killCount and
                    // drains two points of rage, floored at 0.
                    if (gameScreen.rage > 0) {
                        gameScreen.killCount += n10;
                        gameScreen.rage -= n10 << 1;
                        gameScreen.rage = gameScreen.rage < 0 ? 0 : gameScreen.rage;
                    } else {
                        gameScreen.rage = 0;
                    }
                } else if (entity.velocity[0] - n10 > 0) {
                    entity.velocity[0] -= n10;
                } else {
                    entity.velocity[0] = 0;
                    // history[16] marks the kill as rewarded, so experience is granted once even
                    // if the entity is hit again at zero velocity.
                    if (sArray[16] == 0) {
                        sArray[16] = 1;
                        // Experience shrinks by a fifth for each level the player is above the
                        // target, clamped to 0..4 levels: a gap of 2 gives 3/5 of the base, a gap
                        // of 5 or more gives 1/5. The result is then scaled by the summed bonus
                        // percentages.
                        int n13 = this.computeDamage(entity, this.weaponDamage, this.weaponRange) * (5 - (gameScreen.player.values[gameScreen.player.playerIndex] - ((Party)entity).level < 1 ? 0 : (gameScreen.player.values[gameScreen.player.playerIndex] - ((Party)entity).level <= 4 ? gameScreen.player.values[gameScreen.player.playerIndex] - ((Party)entity).level : 4))) / 5 * (this.bonusA[4] + this.bonusB[4]) / 100;
                        gameScreen.player.experience[gameScreen.player.playerIndex] += n13;
                        gameScreen.drawCursor(gameScreen.state[86], 27, 79);
                        this.setSpriteSlot(gameScreen.player.posX + 10, gameScreen.player.posY - gameScreen.objectDefs[0].frameBounds[gameScreen.player.frameIndex][1] + 8, gameScreen.player, gameScreen.state[86], 6, 45, 8, n13);
                        // state[86] cycles through 0, 1, 2 to pick the next floating-number slot.
                        gameScreen.state[86]++;
                        if (gameScreen.state[86] > 2) {
                            gameScreen.state[86] = 0;
                        }
                    }
                }
            }
        }
        return s;
    }

}
