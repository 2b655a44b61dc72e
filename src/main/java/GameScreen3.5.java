public class GameScreen3 extends BaseScreen {
   private int previousMaxHp = 0;

   public final void handleKey(int tile) {
      // A hero with no health left ignores all input. flags[6] is cleared before returning, and
      // nothing else in this call runs.
      if (this.gameState.hp[this.gameState.heroIndex][0] <= 0) {
         this.flags[6] = 0;
         return;
      }

      // Tiles 40 to 44 leave the stage only when switch 6 is set and the hero is under 10 pixels
      // from the left edge or more than mapWidth - 20 along. Otherwise the key does nothing.
      if (tile >= 40 && tile <= 44) {
         if ((this.gameState.posX > this.mapWidth - 20 || this.gameState.posX < 10) && this.gameState.switches[6]) {
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            this.stopSound();
            this.unloadGroup(imageGroups, 4);
            this.unloadGroup(soundGroups, 7);
            this.renderer.reset();
            this.changeState(11, 0);
            this.setSubState(0);
            this.leaveStage();
            this.clearKeys();
            return;
         }
      } else {
         // The clear check runs only once the camera reaches the last 240-pixel screen of the map.
         if (this.cameraPos[0] >= this.mapWidth - 240) {
            // the stage counts as cleared once no active enemy or NPC remains
            boolean allCleared;
            label: {
               if (this.enemies != null) {
                  for (int i = 0; i < this.enemies.length; ++i) {
                     // An actor still counts as active only while tileIds[2] is set and tileIds[0]
                     // is not. A null enemies or npcs array counts as empty.
                     if (this.enemies[i].tileIds[2] && !this.enemies[i].tileIds[0]) {
                        allCleared = false;
                        break label;
                     }
                  }
               }

               if (this.npcs != null) {
                  for (int i = 0; i < this.npcs.length; ++i) {
                     if (this.npcs[i].tileIds[2] && !this.npcs[i].tileIds[0]) {
                        allCleared = false;
                        break label;
                     }
                  }
               }

               allCleared = true;
            }

            if (allCleared) {
               this.stageEnded = true;
               // The end sequence starts only when vars[5] is 0. Stages 3, 7, 17, 19, 21 and 30
               // also need bonusUnlocked.
               if (this.vars[5] == 0 && (this.stageIndex != 3 && this.stageIndex != 7 && this.stageIndex != 17 && this.stageIndex != 19 && this.stageIndex != 21 && this.stageIndex != 30 || this.bonusUnlocked)) {
                  this.vars[116] = 1;
               }
            }
         }

         // vars[19] counts calls while the end sequence runs. Switches change at 95 and 114, and
         // past 120 a reset is requested, which the block below handles in this same call.
         if (this.vars[116] == 1) {
            ++this.vars[19];
            if (this.vars[19] == 95) {
               this.gameState.switches[10] = true;
               this.gameState.timerRunning = false;
               this.keyFound = false;
               this.doorOpen = false;
               this.gameState.switches[20] = false;
               this.gameState.switches[9] = true;
            } else if (this.vars[19] == 114) {
               this.gameState.switches[10] = false;
               this.gameState.switches[3] = true;
            }

            if (this.vars[19] > 120 && !this.resetPending) {
               this.resetPending = true;
            }
         }

         // The counters and flags are cleared first so the end sequence does not start again on
         // the next call.
         if (this.resetPending) {
            this.resetPending = false;
            this.stageEnded = false;
            this.cameraPos[0] = 0;
            this.vars[19] = 0;
            this.vars[116] = 0;
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            this.stopSound();
            this.unloadGroup(imageGroups, 4);
            this.unloadGroup(soundGroups, 7);
            this.renderer.reset();
            this.changeState(11, 0);
            // Unlocks set here are cleared only by reset().
            this.unlocks[this.gameState.heroIndex] = 1;
            if (this.stats[0] <= 0) {
               this.unlocks[12] = 1;
            } else if (this.stats[0] >= 10) {
               this.unlocks[4] = 1;
            }

            if (this.stats[1] <= 0) {
               this.unlocks[13] = 1;
            } else if (this.stats[1] >= 10) {
               this.unlocks[5] = 1;
            }

            if (this.stats[2] >= 10) {
               this.unlocks[6] = 1;
            }

            if (this.stats[3] >= 10) {
               this.unlocks[7] = 1;
            }

            if (this.stats[4] < 10) {
               this.unlocks[8] = 1;
            }

            if (this.stats[5] < 20) {
               this.unlocks[9] = 1;
            }

            if (this.stats[6] < 100) {
               this.unlocks[10] = 1;
            }

            if (this.stats[7] >= 10) {
               this.unlocks[11] = 1;
            } else if (this.stats[7] <= 0) {
               this.unlocks[15] = 1;
            }

            if (this.lives <= 0) {
               this.unlocks[14] = 1;
            }

            if (this.coins <= 0) {
               this.unlocks[16] = 1;
            }

            if (this.gameState.hp[this.gameState.heroIndex][0] == this.gameState.hp[this.gameState.heroIndex][1]) {
               this.unlocks[17] = 1;
            }

            // slotMap holds two unlock indices per stage, at 2 * stageIndex and 2 * stageIndex +
            // 1. For stage 5 these are slotMap[10] and slotMap[11]. Each earned unlock is worth
            // 2000 as bonusA or bonusB.
            if (this.unlocks[this.slotMap[this.stageIndex << 1]] == 1) {
               this.bonusA = 2000;
            }

            if (this.unlocks[this.slotMap[(this.stageIndex << 1) + 1]] == 1) {
               this.bonusB = 2000;
            }

            // With 3000 ticks, elapsedSeconds is 3000 * 60 / 1000 = 180. The score then loses (180
            // - 120) * 5 = 300. A time under 120 seconds adds points instead. The result is
            // floored at zero.
            this.elapsedSeconds = this.timeTicks * 60 / 1000;
            this.score = (int)(this.score - (this.elapsedSeconds - 120L) * 5L);
            if (this.score < 0) {
               this.score = 0;
            }

            this.vars[51] = 0;
            // The stage total adds six parts, and the best total is kept per stage.
            this.vars[51] = (short)(this.score + this.scoreA + this.scoreB + valueTable[this.equipIds[0]] + this.bonusA + this.bonusB);
            if (this.vars[51] > this.bestScores[this.stageIndex]) {
               this.bestScores[this.stageIndex] = this.vars[51];
            }

            // Null layers and rows are skipped, and only element 0 of each entry is zeroed.
            if (this.gameState.tileLayers != null) {
               for (int i = 0; i < this.gameState.tileLayers.length; ++i) {
                  if (this.gameState.tileLayers[i] != null) {
                     for (int j = 0; j < this.gameState.tileLayers[i].length; ++j) {
                        if (this.gameState.tileLayers[i][j] != null) {
                           this.gameState.tileLayers[i][j][0] = 0;
                        }
                     }
                  }
               }
            }

            for (int i = 0; i < this.gameState.tileHeights.length; ++i) {
               this.gameState.tileHeights[i][0] = 0;
            }

            this.saveRecords();
            this.lastStage = this.stageIndex;
            this.vars[73] = (short)this.lastChoice;
            this.setSubState(0);
            this.enterPhase(this.gameState.startPhase);
            this.clearKeys();
            this.vars[79] = 1;
         }
      }
   }

   /**
    * Prepares the counters for a new stage. score and scoreB start at 2000, not 0, and every stat
    * and unlock is cleared.
    */
   public final void reset() {
      this.elapsedSeconds = 0L;
      this.timeTicks = 0;
      this.scoreA = 0;
      this.scoreC = 0;
      this.scoreB = 2000;
      this.bonusPoints = 0;
      this.score = 2000;
      this.coins = 0;
      this.lives = 0;
      this.bonusA = 0;
      this.bonusB = 0;

      for (int idx = 0; idx < this.stats.length; ++idx) {
         this.stats[idx] = 0;
      }

      for (int idx = 0; idx < this.unlocks.length; ++idx) {
         this.unlocks[idx] = 0;
      }
   }

   /**
    * Nothing happens while slot 1 of the hero has id -1. Each call first raises vars[84] until it
    * reaches 16 times the delayTable entry. After that, each time attackTimer reaches its
    * threshold, slot value 6 grows, capped at slot[5] * (baseStats[6] + bonusStats[6]) / 100.
    */
   public final void updateReload() {
      if (this.stageData[this.gameState.heroIndex][1][0] != -1) {
         if (this.vars[84] < this.delayTable[this.stageData[this.gameState.heroIndex][1][3]] << 4) {
            ++this.vars[84];
            return;
         }

         if (this.vars[84] >= this.delayTable[this.stageData[this.gameState.heroIndex][1][3]] << 4) {
            if (this.attackTimer >= thresholds[this.stageData[this.gameState.heroIndex][1][1]]) {
               // Every division truncates. With [2] = 5, growth 30 and a stat difference of 100:
               // (50 + 90) / 100 = 1, then 1 * 30 / 10 = 3, then 3 * 100 / 100 = 3.
               int value = (this.stageData[this.gameState.heroIndex][1][2] * 10 + 90) / 100 * this.growthTable[this.stageData[this.gameState.heroIndex][1][3]] / 10 * (this.baseStats[11] - this.bonusStats[11]) / 100;
               // Truncation can reach zero, so each tick always adds at least 1.
               if (value < 1) {
                  value = 1;
               }

               short[] reloadSlot = this.stageData[this.gameState.heroIndex][1];
               reloadSlot[6] = (short)(reloadSlot[6] + value);
               if (this.stageData[this.gameState.heroIndex][1][6] > this.stageData[this.gameState.heroIndex][1][5] * (this.baseStats[6] + this.bonusStats[6]) / 100) {
                  this.stageData[this.gameState.heroIndex][1][6] = (short)(this.stageData[this.gameState.heroIndex][1][5] * (this.baseStats[6] + this.bonusStats[6]) / 100);
               }

               this.attackTimer = 0;
            }

            ++this.attackTimer;
         }
      }
   }

   /**
    * Rebuilds baseStats from defaultStats plus the hero modifiers and the slot 2 equipment.
    * bonusStats comes from up to three items. Current values are then clamped to the new maxima.
    */
   public final void recalcStats() {
      short[] modifiers = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      if (this.gameState.heroIndex == 0) {
         modifiers[10] += 20;
         modifiers[7] += 20;
         modifiers[2] -= 20;
      } else if (this.gameState.heroIndex == 1) {
         modifiers[0] += 20;
         modifiers[2] += 20;
         modifiers[10] -= 20;
      } else if (this.gameState.heroIndex == 2) {
         modifiers[8] += 20;
         modifiers[6] += 20;
         modifiers[1] -= 20;
      }

      if (this.stageData[this.gameState.heroIndex][2][0] != -1) {
         modifiers[statSlots[this.stageData[this.gameState.heroIndex][2][4]][0]] += this.stageData[this.gameState.heroIndex][2][6];
         modifiers[statSlots[this.stageData[this.gameState.heroIndex][2][4]][1]] += this.stageData[this.gameState.heroIndex][2][7];
         modifiers[statSlots[this.stageData[this.gameState.heroIndex][2][4]][2]] -= this.stageData[this.gameState.heroIndex][2][8];
      }

      for (int i = 0; i < this.baseStats.length; ++i) {
         // Stats 1 and 11 take the modifier with its sign reversed, so a positive modifier lowers
         // them.
         if (i != 1 && i != 11) {
            this.baseStats[i] = (short)(this.defaultStats[i] + modifiers[i]);
         } else {
            this.baseStats[i] = (short)(this.defaultStats[i] - modifiers[i]);
         }
      }

      short[] itemBonus = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      if (this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][13] != -1) {
         // The last decimal digit of an item id picks the stat it boosts. For example, id 37 adds
         // itemValues[37] to stat 7.
         itemBonus[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][13] % 10] += itemValues[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][13]];
      }

      if (this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][14] != -1) {
         itemBonus[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][14] % 10] += itemValues[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][14]];
      }

      if (this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][15] != -1) {
         itemBonus[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][15] % 10] += itemValues[this.unitData[this.gameState.heroIndex][this.activeSlot[this.gameState.heroIndex]][15]];
      }

      for (int i = 0; i < this.bonusStats.length; ++i) {
         this.bonusStats[i] = itemBonus[i];
      }

      // a hero at full health stays at full health after the maximum changes
      this.previousMaxHp = this.gameState.hp[this.gameState.heroIndex][1];
      // Max hp is (level * multiplier + 90) * (baseStats[7] + bonusStats[7]) / 100. Level 5,
      // multiplier 10 and stat 100 give 140.
      this.gameState.hp[this.gameState.heroIndex][1] = (this.gameState.heroLevels[this.gameState.heroIndex] * hpMultipliers[this.gameState.difficulty] + 90) * (this.baseStats[7] + this.bonusStats[7]) / 100;
      if (this.gameState.hp[this.gameState.heroIndex][0] >= this.previousMaxHp) {
         this.gameState.hp[this.gameState.heroIndex][0] = this.gameState.hp[this.gameState.heroIndex][1];
      }

      for (int i = 0; i < this.trackCount; ++i) {
         // For entries with [0] equal to 0, types below 8 cap [20] at [5] and [22] at [12]. Type 8
         // caps [8] at [5], and type 9 caps [6] at [5].
         if (this.trackData[i][0] == 0 && this.trackData[i][23] < 8) {
            if (this.trackData[i][5] < this.trackData[i][20]) {
               this.trackData[i][20] = this.trackData[i][5];
            }

            if (this.trackData[i][12] < this.trackData[i][22]) {
               this.trackData[i][22] = this.trackData[i][12];
            }
         } else if (this.trackData[i][0] == 0) {
            if (this.trackData[i][23] == 8) {
               if (this.trackData[i][8] > this.trackData[i][5]) {
                  this.trackData[i][8] = this.trackData[i][5];
               }
            } else if (this.trackData[i][23] == 9 && this.trackData[i][6] > this.trackData[i][5]) {
               this.trackData[i][6] = this.trackData[i][5];
            }
         }
      }

      // The loop stops one short, so the last stageData entry is never clamped.
      for (int i = 0; i < this.stageData[this.gameState.heroIndex].length - 1; ++i) {
         if (i == 0) {
            if (this.stageData[this.gameState.heroIndex][i][0] == 0 && this.stageData[this.gameState.heroIndex][i][8] > this.stageData[this.gameState.heroIndex][i][5] * (this.baseStats[12] + this.bonusStats[12]) / 100) {
               this.stageData[this.gameState.heroIndex][i][8] = (short)(this.stageData[this.gameState.heroIndex][i][5] * (this.baseStats[12] + this.bonusStats[12]) / 100);
            }
         } else if (i == 1 && this.stageData[this.gameState.heroIndex][i][0] == 0 && this.stageData[this.gameState.heroIndex][i][6] > this.stageData[this.gameState.heroIndex][i][5] * (this.baseStats[6] + this.bonusStats[6]) / 100) {
            this.stageData[this.gameState.heroIndex][i][6] = (short)(this.stageData[this.gameState.heroIndex][i][5] * (this.baseStats[6] + this.bonusStats[6]) / 100);
         }
      }

      for (int i = 0; i < this.unitData[this.gameState.heroIndex].length; ++i) {
         if (i == this.activeSlot[this.gameState.heroIndex] && this.unitData[this.gameState.heroIndex][i][0] == 0) {
            if (this.unitData[this.gameState.heroIndex][i][20] > this.unitData[this.gameState.heroIndex][i][5] * (this.baseStats[2] + this.bonusStats[2]) / 100) {
               this.unitData[this.gameState.heroIndex][i][20] = (short)(this.unitData[this.gameState.heroIndex][i][5] * (this.baseStats[2] + this.bonusStats[2]) / 100);
            }

            if (this.unitData[this.gameState.heroIndex][i][22] > this.unitData[this.gameState.heroIndex][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100) {
               this.unitData[this.gameState.heroIndex][i][22] = (short)(this.unitData[this.gameState.heroIndex][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100);
            } else if (this.unitData[this.gameState.heroIndex][i][22] == this.unitData[this.gameState.heroIndex][i][12]) {
               this.unitData[this.gameState.heroIndex][i][22] = (short)(this.unitData[this.gameState.heroIndex][i][12] * (this.baseStats[9] + this.bonusStats[9]) / 100);
            }
         }
      }
   }

   public final void drawSprite(Party party) {
      if (party == null) {
         return;
      }

      if (party.selected != null && party.selected.collided[2]) {
         // Only actors with collided[2] set are drawn. vars[113] shifts the camera vertically, and
         // 240 by 310 is the drawing area.
         this.renderer.drawActor(party.selected, this.spriteSheet, this.spriteDefs[party.selected.spriteIndex].offsetX, this.spriteDefs[party.selected.spriteIndex].offsetY, this.spriteDefs[party.selected.spriteIndex].offsetFrame, this.cameraPos[0], this.cameraPos[1] + this.vars[113], 0, 0, 240, 310);
      }

      if (party.members != null) {
         for (int i = 0; i < party.members.length; ++i) {
            if (party.members[i] != null && party.members[i].collided[2]) {
               this.renderer.drawActor(party.members[i], this.spriteSheet, this.spriteDefs[party.members[i].spriteIndex].offsetX, this.spriteDefs[party.members[i].spriteIndex].offsetY, this.spriteDefs[party.members[i].spriteIndex].offsetFrame, this.cameraPos[0], this.cameraPos[1] + this.vars[113], 0, 0, 240, 310);
            }
         }
      }
   }

   public final void updateBullet(Actor actor) {
      // 3000 is the value checkCollision is compared against to mean no hit.
      int hit = 3000;
      if (actor.state != 0) {
         actor.x += actor.offsets[0];
         actor.offsets[1] -= actor.direction2;
         actor.targetY += actor.offsets[1];
         // Horizontally the bullet is kept 5 pixels inside the 240-pixel view.
         if (actor.x > this.cameraPos[0] + 240) {
            actor.x = this.cameraPos[0] + 240 - 5;
         } else if (actor.x < this.cameraPos[0]) {
            actor.x = this.cameraPos[0] + 5;
         }

         if (actor.offsets[1] < 0) {
            // step down two pixels at a time until something is hit
            while (hit == 3000 && actor.y >= actor.targetY - 2) {
               actor.y -= 2;
               if ((hit = this.checkCollision(actor, 2, true)) < 3000) {
                  // After a hit, state 0 makes later calls skip all movement. A col of 5 or less
                  // steps back one animation.
                  actor.state = 0;
                  if (actor.col <= 5) {
                     --actor.col;
                     this.setAnimation(actor, actor.col, 0, 0);
                  }
               }
            }
         } else if (actor.offsets[1] >= 0) {
            actor.y = actor.targetY;
         }
      }

      // collided[2] records visibility, and drawSprite uses it to decide what to draw.
      if (this.isOnScreen(actor)) {
         actor.collided[2] = true;
         return;
      }

      actor.collided[2] = false;
   }
}
