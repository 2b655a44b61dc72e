// Game logic: the turn gauge of a unit and the controls of the upgrade selection screen.
public class GameLogic extends GameCore {

	/**
	 * Runs once per frame. The gauge fires on the call after counters[2] reaches turnGaugeFrames,
	 * so one cycle takes turnGaugeFrames + 1 calls.
	 */
	public final void tickTurnGauge(BattleUnit member) {
		// flags[0] must be set for the gauge to fill. counters[4] caps the number of turns at
		// maxTurns.
		if (member == null || !member.flags[0] || member.counters[4] >= maxTurns) {
			return;
		}
		// wait until the gauge is full
		if (member.counters[2] < turnGaugeFrames) {
			member.counters[2]++;
			return;
		}
		member.counters[2] = 0;
		member.speeds[0] = member.speeds[1];
		// Clearing flags[0] stops this unit from firing again until the flag is set again.
		member.flags[0] = false;
		member.moving = true;
		member.anim[5] = 0;
		member.corridorX = member.startX;
		if (member.type == 13 || member.type == 14) {
			// Types 13 and 14 take their Y from the unit table, two rows lower. For example, type
			// 13 reads unitDefs[11][3] * 20.
			member.startY = member.endY = unitDefs[member.type - 2][3] * 20;
		} else {
			member.startY = member.endY;
		}
		member.states[0] = 3;
		member.counters[4]++;
		member.counters[16] = 0;
	}

	public final void processBattleControls() {
		if (mode[105] == 0) {
			if (keyPressed(55) == 1) {
				// Swaps unit[36] and heldSlot2, using heldSlot as the temporary, which ends up
				// equal to the new heldSlot2.
				heldSlot = unit[36];
				unit[36] = heldSlot2;
				heldSlot2 = heldSlot;
				// advance to the next entry, skipping empty ones
				party[gameState.heroTypeIdx]++;
				if (party[gameState.heroTypeIdx] > heroRoster[gameState.heroTypeIdx].length - 1) {
					party[gameState.heroTypeIdx] = 0;
				}
				// This loop only ends if the roster for this hero type has at least one entry
				// whose [0] is not -1.
				while (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][0] == -1) {
					party[gameState.heroTypeIdx]++;
					if (party[gameState.heroTypeIdx] > heroRoster[gameState.heroTypeIdx].length - 1) {
						party[gameState.heroTypeIdx] = 0;
					}
				}
				gameState.heroAnimFrame = (byte) heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1];
				cursorFrameIdx = gameState.heroAnimFrame;
				short[] candidate = heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]];
				// Bonus indices are reduced with % 10, so only slots 0 to 9 of the 13 receive
				// bonuses. combo must not be longer than 13.
				short[] newC = new short[13];
				if (candidate[13] != -1) {
					newC[candidate[13] % 10] += info[candidate[13]];
				}
				if (candidate[14] != -1) {
					newC[candidate[14] % 10] += info[candidate[14]];
				}
				if (candidate[15] != -1) {
					newC[candidate[15] % 10] += info[candidate[15]];
				}
				if (gameState.heroTypeIdx == 0) {
					if (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 0 && heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 1 && heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 5) {
						newC[0] += 50;
					}
				} else if (gameState.heroTypeIdx == 1) {
					if (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 2 && heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 3) {
						newC[0] += 50;
					}
				} else if (gameState.heroTypeIdx == 2) {
					if (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 4 && heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 6 && heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1] != 7) {
						newC[0] += 50;
					}
				}
				for (int i = 0; i < combo.length; i++) {
					combo[i] = newC[i];
				}
				// Only applied while [22] still equals [12], so the percentage is added once. For
				// example, 200 with combo[9] = 10 becomes 220.
				if (candidate[22] == candidate[12]) {
					candidate[22] = (short) (candidate[12] + (candidate[12] * combo[9]) / 100);
				}
				notifyEvent(27, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
				notifyEvent(64, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
				recalcStats();
				consumeKey(55, 0);
			} else {
				if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1) {
					consumeKey(53, 0);
					consumeKey(-6, 0);
					consumeKey(-5, 0);
					// Once level [18] reaches 9, no purchase is made and the screen switches to
					// mode 3.
					if (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18] == 9) {
						mode[105] = 3;
						notifyEvent(30, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, mode[105]);
						notifyEvent(65, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, 0);
					} else if (mode[50] == 0 && gold < (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] * (1 + (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18] * heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18] * choiceRow[heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][3]] * choiceRow[heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][3]]) / 100)) / 10 * iBases[gameState.levelIdx] / 10) {
						// not enough gold for the upgrade
						mode[105] = 2;
						notifyEvent(30, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, mode[105]);
						notifyEvent(65, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, 0);
					} else {
						mode[105] = 1;
						mode[103] = 1;
						notifyEvent(28, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
						notifyEvent(65, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, 0);
						// Must match the affordability test exactly. With [17]=200, [18]=2,
						// choiceRow=5 and iBases=10, the cost is 200*(1+100/100)/10*10/10 = 40.
						gold -= (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] * (1 + (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18] * heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18] * choiceRow[heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][3]] * choiceRow[heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][3]]) / 100)) / 10 * iBases[gameState.levelIdx] / 10;
						heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][18]++;
						// Grows by 1 up to 20, then by 5% each time: 20 becomes 21, then 22.
						if (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][19] < 20) {
							heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][19]++;
						} else {
							heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][19] = (short) (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][19] * 105 / 100);
						}
						// raise the next cost by 5%, rounded down to a multiple of 10
						heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] = (short) (heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] * 105 / 100);
						// For example, 250 * 105 / 100 = 262, which becomes 260.
						heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] = (short) ((heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][17] / 10) * 10);
					}
				} else if (keyPressed(-7) == 1) {
					consumeKey(-7, 0);
					mode[105] = 0;
					displayText(dTimer, 24);
					gameState.heroAnimFrame = (byte) heroRoster[gameState.heroTypeIdx][party[gameState.heroTypeIdx]][1];
					cursorFrameIdx = gameState.heroAnimFrame;
				}
			}
		} else if (mode[105] == 2) {
			if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1) {
				consumeKey(53, 0);
				consumeKey(-6, 0);
				consumeKey(-5, 0);
				curState = 6;
				mode[74] = 6;
				notifyEvent(74, curState, -1, -1, -1, -1, -1, -1);
				displayText(dTimer, 4);
				displayText(cTimer, 27);
			} else if (keyPressed(-7) == 1) {
				consumeKey(-7, 0);
				mode[105] = 0;
				notifyEvent(27, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
				notifyEvent(64, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
			}
		} else if (mode[103] == 1) {
			// After a purchase, mode[103] stays 1 and all input here is ignored.
			return;
		} else if (keyPressed(53) == 1 || keyPressed(-6) == 1 || keyPressed(-5) == 1 || keyPressed(-7) == 1) {
			consumeKey(53, 0);
			consumeKey(-6, 0);
			consumeKey(-5, 0);
			consumeKey(-7, 0);
			mode[105] = 0;
			notifyEvent(27, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
			notifyEvent(64, gameState.heroTypeIdx, party[gameState.heroTypeIdx], -1, -1, -1, -1, -1);
		}
	}

}
