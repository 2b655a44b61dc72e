import javax.microedition.lcdui.Canvas;

/**
 * Per-frame input dispatcher for the game screen: routes key state by sceneState[0] and then by
 * subState[0], and always runs updateGameState() at the end, even while input is blocked.
 */
public final class GameScreen extends GameScreen3 {

    public GameScreen(GameScreen2 screen2) {
        this.renderer = screen2;
        // Loads the saved music volume, which the start prompt's "Bật" then restores.
        new SoundPlayer();
        // The intro offers its skip only when a game is saved; scene 5 loads the rest.
        if (saveExists()) gameFlags[0] = 1;
    }

    public final void updateState() {
        // Input is not handled while gameFlags[17] is 1 or 2
        if (gameFlags[17] != 1 && gameFlags[17] != 2) {

            switch (sceneState[0]) {

                case 3:
                    // Key -7 backs out of phase 3, but only when gameFlags[0] is 1.
                    if (keyState(-7) == 1
                            && gameFlags[0] == 1) {
                        setState(sceneState, 5);
                        gameFlags[48] = 0;
                        gameFlags[66] = 0;
                        spriteDefs[81].animIndex[0] = 0;
                        releaseKeys();
                        // Each key that was acted on is cleared with setKeyState so the same press is
                        // not handled again on the next frame.
                        setKeyState(-7, 0);
                    }
                    break;

                case 4: {
                    switch (subState[0]) {

                        case 0:
                            handleDpadInput(mainMenuEntries, lastKey);
                            break;

                        case 1:
                            // gameFlags[37] is a sub-state: 0 passes button handling to
                            // handleButtonPress, and 1 waits for a confirm or cancel key.
                            if (gameFlags[37] == 0) {
                                handleButtonPress(pauseMenuEntries);
                            } else if (gameFlags[37] == 1) {
                                if (keyState(Canvas.KEY_NUM5) == 1
                                        || keyState(-6) == 1
                                        || keyState(-5) == 1) {

                                    setState(sceneState, 17);
                                    releaseKeys();

                                    // menuCursor[2] is set to match gameFlags[0], 0 or 1.
                                    if (gameFlags[0] == 0) menuCursor[2] = 0;
                                    else menuCursor[2] = 1;

                                    textVars[4] = 0;
                                    textVars[6] = 0;

                                    closeFieldOverlays();
                                    setResultsPage(0);
                                    setKeyState(Canvas.KEY_NUM5, 0);
                                    setKeyState(-6, 0);
                                    setKeyState(-5, 0);
                                    gameFlags[37] = 0;
                                } else if (keyState(-7) == 1) {
                                    gameFlags[37] = 0;
                                    setKeyState(-7, 0);
                                }
                            }
                            break;

                        case 2:
                            handleSettingsKeys(lastKey);
                            break;

                        case 3:
                            cycleMode(3);
                            break;

                        case 4:
                            handleAboutKeys(lastKey);
                            break;

                        case 6:
                            handleSlotChange(lastKey);
                            break;

                        case 8:
                            if (keyState(Canvas.KEY_NUM0) == 1) {
                                setState(sceneState, 13);
                                gameFlags[54] = 0;
                                releaseKeys();
                                setKeyState(Canvas.KEY_NUM0, 0);
                            }
                            break;

                        case 10:
                            if (keyState(Canvas.KEY_NUM5) == 1
                                    || keyState(-6) == 1
                                    || keyState(-5) == 1) {

                                // progress[0][0] == 0 starts a fresh game: gameFlags[0] is held at
                                // 0 during setup, then set to 1, and the first member is made
                                // active. Any other value resumes with the stored active member.
                                if (progress[0][0] == 0) {
                                    cursorState[0] = cursorState[1] = 0;
                                    gameFlags[0] = 0;
                                    stopSound();
                                    unmarkLoaded(loadedSets, 80);
                                    releaseEntity(80);
                                    releaseKeys();
                                    startNewGame();
                                    gameFlags[0] = 1;
                                    shaking = false;

                                    menuCursor[2] = 0;
                                    // The active member is taken from menuCursor[2], which was set
                                    // to 0 just before.
                                    player.activeMember = (byte) menuCursor[2];

                                    selectActor(player);

                                    recalcStats();
                                    // A member whose memberHp value is zero or below is refilled from
                                    // its second slot, as on every member switch.
                                    if (player.memberHp[player.activeMember][0] <= 0) {
                                        player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                                    }
                                    // The attack style is read from weaponTable for the member's
                                    // current step; weaponKind copies it.
                                    player.equipType = (byte) weaponTable[menuCursor[2]][activeSlot[menuCursor[2]]][1];
                                    weaponKind = player.equipType;

                                    // Level-up threshold is level squared times 100, divided by 15
                                    // using integer division, plus 500; for example level 3 gives
                                    // 9*100/15+500 = 560 and level 4 gives 1600/15+500 = 606.
                                    player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember]) * 100 / 15 + 500;

                                    areaId = mapId = 0;
                                    setState(sceneState, 13);
                                } else {
                                    gameFlags[0] = 0;
                                    stopSound();
                                    unmarkLoaded(loadedSets, 80);
                                    releaseEntity(80);
                                    releaseKeys();
                                    startNewGame();
                                    shaking = false;

                                    menuCursor[2] = player.activeMember;
                                    cursorState[0] = cursorState[1] = 0;

                                    // The sprite slots are redrawn for the resumed member; -1
                                    // marks arguments left unused.
                                    sendCommand(44, menuCursor[2], -1, -1, -1, -1, -1, -1);
                                    sendCommand(57, 0, menuCursor[2], -1, -1, -1, -1, -1);
                                    sendCommand(70, menuCursor[2], -1, -1, -1, -1, -1, -1);

                                    setState(sceneState, 4);
                                    setState(subState, 12);
                                }

                                setKeyState(Canvas.KEY_NUM5, 0);
                                setKeyState(-6, 0);
                                setKeyState(-5, 0);

                            } else if (keyState(-7) == 1) {
                                setState(subState, 0);
                                // On cancel, menuCursor[2] goes back to the value gameFlags[0] selects
                                // (1 or 0) before the key is cleared.
                                if (gameFlags[0] == 1) menuCursor[2] = 1;
                                else menuCursor[2] = 0;

                                setKeyState(-7, 0);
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
                            handleInput(menuOptions, menuCursor);
                            break;

                        case 17:
                            handleLuckyDraw();
                            break;

                        case 18:
                            handleKeys(tabPanels, menuCursor, lastKey);
                            break;

                        case 23: {
                            // Confirm keys only act once gameFlags[11] is 2; they are cleared before
                            // branching so no branch sees them twice.
                            if (gameFlags[11] == 2
                                    && (keyState(-6) == 1 || keyState(-5) == 1 || keyState(Canvas.KEY_NUM5) == 1)) {

                                setKeyState(Canvas.KEY_NUM5, 0);
                                setKeyState(-6, 0);
                                setKeyState(-5, 0);

                                if (gameFlags[26] == 0) {
                                    if (gameFlags[102] == 0) {
                                        turnResultsPage(1);
                                    } else if (gameFlags[102] == 1) {
                                        if (progress[0][0] == 0 && mapId < 3) {
                                            if (gameFlags[117] == 0) {
                                                // Advances the active member cyclically through 0,
                                                // 1, 2; the pre-increment makes 2 wrap to 0.
                                                player.activeMember = (byte) (++player.activeMember > 2 ? 0 : player.activeMember);

                                                recalcStats();
                                                // A member whose memberHp value is zero or below is
                                                // refilled from its second slot before acting, so
                                                // the new active member never starts at zero.
                                                if (player.memberHp[player.activeMember][0] <= 0)player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                                                player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
                                                weaponKind = player.equipType;
                                                // Same threshold formula as at the start of a new
                                                // game: level squared times 100 / 15 + 500.
                                                player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember]) * 100 / 15 + 500;

                                                closeFieldOverlays();
                                                mapId += 1;
                                                areaProgress[cursorState[0]][areaId][1] += 1;

                                                // Skips the counter over a value equal to the first
                                                // slot, but only while that slot is below the last
                                                // index of the row in areaMaps.
                                                if (areaProgress[cursorState[0]][areaId][0] < areaMaps[areaId].length - 1 && areaProgress[cursorState[0]][areaId][0] == areaProgress[cursorState[0]][areaId][1])
                                                    areaProgress[cursorState[0]][areaId][1] += 1;

                                                // After three advances (mapId reaches 3),
                                                // gameFlags[117] is set, so the next confirm takes the
                                                // other branch instead of advancing again.
                                                if (mapId == 3) {
                                                    gameFlags[117] = 1;
                                                    stopSound();

                                                    setState(sceneState, 4);
                                                    setState(subState, 7);
                                                } else {
                                                    stopSound();
                                                    setState(sceneState, 13);
                                                }
                                                releaseKeys();

                                            } else {
                                                stopSound();
                                                setState(sceneState, 4);
                                                setState(subState, 7);

                                                // Once gameFlags[117] is set, the next confirm switches
                                                // the screen, chooses an effect and resets the mode
                                                // and index.
                                                renderer.chooseEffect();
                                                setGameFlag(11, 0);

                                                setResultsPage(0);

                                                leaveStage();
                                                closeFieldOverlays();
                                            }
                                        } else {
                                            stopSound();
                                            setState(sceneState, 28);
                                            releaseKeys();

                                            // After a stage the hero goes back to the base: the
                                            // last map of the base area's list.
                                            mapId = areaMaps[BASE_AREA][areaMaps[BASE_AREA].length - 1];

                                            if (areaProgress[cursorState[0]][areaId][0] < areaMaps[areaId].length - 1 && areaProgress[cursorState[0]][areaId][0] == areaProgress[cursorState[0]][areaId][1])
                                                areaProgress[cursorState[0]][areaId][1] += 1;
                                        }
                                    }
                                } else {
                                    // The row limit depends on cursorState[0]: with areaMaps of
                                    // length 10, cursorState[0] = 0 allows rows below 6 and
                                    // cursorState[0] = 2 allows rows below 8.
                                    if (areaId < (areaMaps.length) - (4 - cursorState[0])) {
                                        if(progress[0][0] == 0) {
                                            areaId = 1;
                                            areaProgress[cursorState[0]][areaId][1] = 0;
                                            // The stage-map cursor goes on area 1's entry (2).
                                            currentStage[cursorState[0]] = 2;

                                            // mapId is taken from the row's first cell only on
                                            // the first visit; stageInfo marks the row so later
                                            // visits keep the current mapId.
                                            if (stageInfo[cursorState[0]][areaId][2] == 0) {
                                                mapId = areaMaps[areaId][0];
                                                stageInfo[cursorState[0]][areaId][2] = 1;
                                            }

                                            // Entering a new row always makes member 2 active.
                                            player.activeMember = 2;

                                            recalcStats();
                                            if (player.memberHp[player.activeMember][0] <= 0)player.memberHp[player.activeMember][0] = player.memberHp[player.activeMember][1];
                                            player.equipType = (byte) weaponTable[player.activeMember][activeSlot[player.activeMember]][1];
                                            weaponKind = player.equipType;
                                            player.nextLevelXp[player.activeMember] = (player.memberLevels[player.activeMember] * player.memberLevels[player.activeMember]) * 100 / 15 + 500;

                                            closeFieldOverlays();

                                            stopSound();
                                            setState(sceneState, 13);

                                            releaseKeys();
                                        } else {
                                            areaId += 1;

                                            setState(sceneState, 29);
                                            releaseKeys();

                                            if (stageInfo[cursorState[0]][areaId][2] == 0) {
                                                gameFlags[46] = 1;
                                                mapId = areaMaps[areaId][0];
                                                stageInfo[cursorState[0]][areaId][2] = 1;
                                            }
                                        }
                                    } else if (areaId == (areaMaps.length) - (4 - cursorState[0])) {
                                        setState(sceneState, 30);
                                        releaseKeys();

                                        // cursorState[1] only advances while it is below 2 and
                                        // equal to cursorState[0], and it resets both cursors to
                                        // the origin.
                                        if (cursorState[1] < 2 && cursorState[0] == cursorState[1]) {
                                            cursorState[1] += 1;
                                            areaId = mapId = 0;
                                        }
                                    }

                                    if (gameFlags[50] == 0) {
                                        checkGoalReached();
                                    }
                                }
                            }

                            // Runs on every frame of state 23, not only when a key was pressed, so
                            // the message keeps being requested while both conditions hold.
                            if (gameFlags[102] == 0 && gameFlags[11] == 2) {
                                showResultsTotals(49);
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
                            handlePausePage();
                            break;

                        case 27:
                            handleCheatDialog();
                            break;

                        case 38:
                            handleQuitConfirm();
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 7: {
                    if (gameFlags[5] == 0) {
                        // Field input is ignored while busy or while the active member's memberHp
                        // value is zero or below; the menu keys are still handled.
                        if (!busy && player.memberHp[player.activeMember][0] > 0) {
                            handleFieldInput(lastKey);
                        }
                        handleMenuKeys();
                    } else if (gameFlags[5] == 1) {
                        closeTutorialMessage(gameFlags[64]);
                    } else if (gameFlags[5] == 2) {
                        handleDeathPrompt();
                    } else if (gameFlags[5] == 4) {
                        handleInventoryKeys();
                    }
                    break;
                }

                case 15: {
                    if (gameFlags[47] == 1) {
                        if (keyState(Canvas.KEY_NUM5) == 1
                                || keyState(-6) == 1
                                || keyState(-5) == 1) {
                            setKeyState(Canvas.KEY_NUM5, 0);
                            setKeyState(-6, 0);
                            setKeyState(-5, 0);

                            // The next sub-state depends on cursorState[0]: below 2 goes to 2,
                            // otherwise to 3. Both redraw sprite slot 52 with the new value.
                            if (cursorState[0] < 2) {
                                gameFlags[47] = 2;
                                sendCommand(52, gameFlags[47], -1, -1, -1, -1, -1, -1);
                            } else {
                                gameFlags[47] = 3;
                                sendCommand(52, gameFlags[47], -1, -1, -1, -1, -1, -1);
                            }
                        }
                    } else if (gameFlags[47] == 2) {
                        if (keyState(Canvas.KEY_NUM5) == 1
                                || keyState(-6) == 1
                                || keyState(-7) == 1
                                || keyState(-5) == 1) {
                            setKeyState(Canvas.KEY_NUM5, 0);
                            setKeyState(-6, 0);
                            setKeyState(-7, 0);
                            setKeyState(-5, 0);

                            // Both closing sub-states also accept -7 and reset gameFlags[47] to 0;
                            // they differ only in the sequence they play (14 or 17).
                            gameFlags[47] = 0;
                            setState(sceneState, 14);
                            releaseKeys();
                        }
                    } else if (gameFlags[47] == 3) {
                        if (keyState(Canvas.KEY_NUM5) == 1
                                || keyState(-6) == 1
                                || keyState(-7) == 1
                                || keyState(-5) == 1) {
                            setKeyState(Canvas.KEY_NUM5, 0);
                            setKeyState(-6, 0);
                            setKeyState(-7, 0);
                            setKeyState(-5, 0);

                            gameFlags[47] = 0;
                            setState(sceneState, 17);
                            releaseKeys();
                        }
                    }
                    break;
                }

                case 18: {
                    if (keyState(Canvas.KEY_NUM0) == 1) {
                        setState(sceneState, 7);
                        setKeyState(Canvas.KEY_NUM0, 0);
                    }
                    break;
                }

                case 21: {
                    handleSoundPrompt(lastKey);
                    break;
                }

                case 22: {
                    handleSystemPause();
                    break;
                }

                default:
                    break;
            }
        }
        // Runs every frame regardless of gameFlags[17], so game state keeps advancing while input is
        // blocked.
        updateGameState();
    }

    /**
     * Per-frame scene drawing for this screen, dispatched on sceneState[0]. Many branches also mutate
     * gameFlags, captionLine/captionChars and animation frames, so call it once per frame and not just to
     * repaint.
     */
    public final void updateScene() {
        switch (sceneState[0]) {
            case -1:
                // loading has caught up with its target
                if (sceneCounter[0] >= sceneCounter[1]) {
                    finishLoading();
                }
                break;
            case 0:
                break;
            case 1:
                loadImages();
                break;
            case 2:
            case 5:
            case 6:
            case 9:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 20:
            case 27:
            case 28:
            case 29:
            case 30:
                // All of these states share the loading screen. It shows progress from
                // sceneCounter[2] and sceneCounter[3] over the object chosen by gameFlags[92].
                renderer.drawLoadingScreen(spriteDefs[loadingSprites[gameFlags[92]]], fonts[2], tipLines, sceneCounter[2], sceneCounter[3]);
                break;
            case 3:
                GameScreen2.fillBand(0, 0, 240, 320, 0);
                if (gameFlags[66] == 0) {
                    drawEntityPart(spriteDefs[81].frameData[0], 0, 0, 0, 0, true, 320);
                    renderer.drawActor(spriteDefs[81], images, spriteDefs[81].partRects, spriteDefs[81].frameParts, spriteDefs[81].frameTable, cameraOffset[0], cameraOffset[1], 0, 0, 240, 320);
                    advanceAnimation(spriteDefs[81]);
                }
                // Frames 15, 57 and 100 are hold points. The animation only keeps advancing while
                // gameFlags[66] is 0, so setting it to 1, 2 or 3 here freezes the frame while
                // that title text plays.
                if (spriteDefs[81].frame == 15) {
                    gameFlags[66] = 1;
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 8, 2, 0, 0, 240, 320);
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 1, 2, 0, 0, 240, 320);
                    GameScreen2.drawLines(introCaptions[0], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, captionLine, captionChars, captionCharWidth);
                    if (gameFlags[70] == 0) {
                        // While gameFlags[70] is 0 the title text is still scrolling. Only after
                        // updateTitle moves it to 1 does the delay counter below start.
                        updateTitle(introCaptions[0]);
                    } else if (gameFlags[70] == 1) {
                        gameFlags[67]++;
                    }
                    // Once gameFlags[70] reaches 1, gameFlags[67] counts frames. After 33
                    // further frames the hold is released: the flags and text offsets are cleared
                    // and the frame is stepped past the hold point, so this block does not fire
                    // again.
                    if (gameFlags[67] > 32) {
                        gameFlags[67] = 0;
                        gameFlags[66] = 0;
                        gameFlags[70] = 0;
                        captionLine = 0;
                        captionChars = 0;
                        spriteDefs[81].frame++;
                    }
                } else if (spriteDefs[81].frame == 57) {
                    gameFlags[66] = 2;
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 14, 2, 0, 0, 240, 320);
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 7, 2, 0, 0, 240, 320);
                    GameScreen2.drawLines(introCaptions[1], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, captionLine, captionChars, captionCharWidth);
                    if (gameFlags[70] == 0) {
                        updateTitle(introCaptions[1]);
                    } else if (gameFlags[70] == 1) {
                        gameFlags[67]++;
                    }
                    if (gameFlags[67] > 32) {
                        gameFlags[67] = 0;
                        gameFlags[66] = 0;
                        gameFlags[70] = 0;
                        captionLine = 0;
                        captionChars = 0;
                        spriteDefs[81].frame++;
                    }
                } else if (spriteDefs[81].frame == 100) {
                    gameFlags[66] = 3;
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 10, 2, 0, 0, 240, 320);
                    renderer.drawSpriteLayer(images, spriteDefs[81].frameParts, spriteDefs[81].partRects, 120, 160, 81, 3, 2, 0, 0, 240, 320);
                    GameScreen2.drawLines(introCaptions[2], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, captionLine, captionChars, captionCharWidth);
                    if (gameFlags[70] == 0) {
                        updateTitle(introCaptions[2]);
                    } else if (gameFlags[70] == 1) {
                        gameFlags[67]++;
                    }
                    if (gameFlags[67] > 32) {
                        gameFlags[67] = 0;
                        gameFlags[66] = 0;
                        gameFlags[70] = 0;
                        captionLine = 0;
                        captionChars = 0;
                        spriteDefs[81].frame++;
                    }
                }
                // When the current frame's table entry starts with -1 the sequence has run out.
                // gameFlags[48] is bumped and the sprite is advanced to that next sequence, so
                // the intro moves on without input.
                if (spriteDefs[81].frameTable[spriteDefs[81].animIndex[0]][spriteDefs[81].frame][0] == -1) {
                    gameFlags[48]++;
                    startAnimation(spriteDefs[81], 0, gameFlags[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                    playOnce(81, gameFlags[48], 1);
                }
                // These black bands cover the top 15 and bottom 25 rows of the 240x320 screen.
                // They are drawn after the animation so they mask whatever it drew there.
                GameScreen2.fillBand(0, 0, 240, 15, 0);
                GameScreen2.fillBand(0, 295, 240, 25, 0);
                // Leaving the intro: the state is handed on, the sequence counter and hold flag
                // are reset, and the finished flag is cleared. Without clearing it, the transition
                // would repeat on the next frame.
                if (spriteDefs[81].finished) {
                    setState(sceneState, 5);
                    gameFlags[48] = 0;
                    gameFlags[66] = 0;
                    releaseKeys();
                    spriteDefs[81].finished = false;
                }
                // The skip label is drawn last, so it sits on top of the bands at the bottom right
                // corner.
                if (gameFlags[0] == 1) {
                    renderer.drawTextLine("B\u1ecf qua", 237, 317, 40, fonts[2], 11255484, 0, 0, 240, 320, false);
                    break;
                }
                break;
            case 4:
                // The menu sub-screen is chosen by subState[0]. Sub-states 8, 9, 19 and 22, and
                // any value not listed, draw nothing here.
                switch (subState[0]) {
                    case 0:
                        renderer.drawItemName(spriteDefs[80], fonts[2], menuCursor[2], gameFlags[77]);
                        break;
                    case 1:
                        if (gameFlags[37] == 0) {
                            renderer.drawScene10(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                            break;
                        } else if (gameFlags[37] == 1) {
                            renderer.drawReturnPrompt(images, spriteDefs[166].partRects, spriteDefs[166].frameParts, 166);
                            break;
                        }
                        break;
                    case 2:
                        renderer.drawSettingsMenu(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], fonts[2], gameFlags[63]);
                        break;
                    case 3:
                        renderer.drawControlsHelp(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[63]);
                        break;
                    case 4:
                        renderer.drawAbout(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 6:
                        renderer.drawScene47(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], stageArea[currentStage[cursorState[0]]]);
                        // The scroll text is only shown when no overlay is active (gameFlags[46]
                        // is 0), the area is not the base, and the area is open (column 2 of its
                        // stageInfo row is 1).
                        if (gameFlags[46] == 0 && stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                            renderer.drawScrollText(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 95, 290, 95, 190, 134, 100, fonts[2], 18, 65280, textVars);
                        }
                        if (gameFlags[46] == 0) {
                            GameScreen2.drawStyledText(stageNames[stageArea[currentStage[cursorState[0]]]], currentStage[cursorState[0]], uiData[47].dataTable[25 + stageArea[currentStage[cursorState[0]]]][3], uiData[47].dataTable[25 + stageArea[currentStage[cursorState[0]]]][4]);
                            break;
                        }
                        break;
                    case 7:
                        renderer.updateEffect();
                        break;
                    case 8:
                    case 9:
                    case 19:
                    case 22:
                        break;
                    case 10:
                        renderer.drawNewGameConfirm(images, spriteDefs[165].partRects, spriteDefs[165].frameParts, fonts[2]);
                        break;
                    case 11:
                        renderer.drawScene51(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 12:
                        renderer.drawScene44(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 13:
                        renderer.drawScene45(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 14:
                        renderer.drawScene46(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 15:
                        // Only page 11 draws the upgrade panel; any other value leaves this
                        // sub-state blank.
                        switch (upgradePages[menuCursor[2]]) {
                            case 11:
                                renderer.drawUpgradeShop(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[105], gameFlags[103]);
                                break;
                        }
                        break;
                    case 16:
                        // Counter value 8 draws the buy list and 9 the sell list; any other value
                        // draws nothing.
                        switch (menuOptions[menuCursor[2]]) {
                            case 8:
                                renderer.drawDealerBuyPage(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[101]);
                                break;
                            case 9:
                                renderer.drawDealerSellPage(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[101]);
                                break;
                        }
                        break;
                    case 17:
                        renderer.drawLuckyDraw(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[99], itemTable, gameFlags[94], reelRowY);
                        break;
                    case 18:
                    case 21:
                        // Panel choice depends on the tab under the cursor. Values other than 34,
                        // 36, 37 and 39 draw nothing.
                        switch (tabPanels[menuCursor[2]]) {
                            case 34:
                                renderer.drawScene0(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                                break;
                            case 36:
                                renderer.drawScene1(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                                break;
                            case 37:
                                renderer.drawScene2(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                                break;
                            case 39:
                                renderer.drawHelpPage(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[107]);
                                break;
                        }
                        break;
                    case 20:
                        GameScreen2.fillBand(0, 0, 240, 320, 0);
                        drawEntityPart(spriteDefs[80].frameData[0], 0, 0, 0, 0, true, 320);
                        break;
                    case 23:
                        renderer.drawScene49(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[26]);
                        break;
                    case 24:
                        renderer.drawScene48(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        break;
                    case 25:
                        renderer.drawEquipmentMenu(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[100]);
                        break;
                    case 26:
                        renderer.drawShopScreen(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], gameFlags[76]);
                        break;
                    case 27:
                        renderer.drawDialog(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], nextScene);
                        break;
                    case 38:
                        GameScreen2.drawQuitConfirm();
                        break;
                }
                // This returns, so the menu path never reaches the code after the outer switch.
                return;
            case 7:
                if (gameFlags[5] == 0) {
                    // With gameFlags[5] at 0, the full HUD with notices and alerts is drawn only
                    // while busy is false. Once state 1 sets busy, this state draws
                    // nothing until something else clears it.
                    if (!busy) {
                        updateFrame();
                        if (gameFlags[71] == 1) {
                            renderer.drawBlinkMessage(fonts[2], textVars);
                        }
                        if (renderer.showAmmoEmpty) {
                            renderer.drawBlinkByState(fonts[2], textVars, 0);
                        }
                        if (renderer.showFullHealth) {
                            renderer.drawBlinkByState(fonts[2], textVars, 1);
                        }
                        // The warning is drawn only while mapId is in the inclusive range 40 to
                        // 44.
                        if (mapId >= 40 && mapId <= 44) {
                            renderer.drawLeaveLabels();
                        }
                        renderer.drawScene4And60(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        renderer.drawMonsterHud(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], enemies, gameFlags[4]);
                        return;
                    }
                } else if (gameFlags[5] == 4) {
                    // The pickup notice (gameFlags[6] 0 added, 1 warehouse full) is screen 72 over
                    // the field and HUD; the warehouse list, its details, the sell confirm and the
                    // sold notice (2 to 6) are the full screens of drawShopScreen 3 to 7.
                    if (gameFlags[6] <= 1) {
                        updateFrame();
                        if (gameFlags[71] == 1) {
                            renderer.drawBlinkMessage(fonts[2], textVars);
                        }
                        renderer.drawScene4And60(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                        renderer.drawMonsterHud(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], enemies, gameFlags[4]);
                        renderer.drawScene72(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                    } else {
                        renderer.drawShopScreen(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], (short) (gameFlags[6] + 1));
                    }
                    return;
                } else if (gameFlags[5] == 1) {
                    // The dialog state redraws the HUD under the dialog, then sets busy. That
                    // stops state 0 from repainting the full HUD afterwards.
                    updateFrame();
                    if (gameFlags[71] == 1) {
                        renderer.drawBlinkMessage(fonts[2], textVars);
                    }
                    renderer.drawScene4And60(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                    renderer.drawMonsterHud(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], enemies, gameFlags[4]);
                    renderer.drawStringList(images, spriteDefs[172].partRects, spriteDefs[172].frameParts, 172, gameFlags[64], fonts[2], textVars);
                    busy = true;
                    return;
                } else if (gameFlags[5] == 2) {
                    updateFrame();
                    if (gameFlags[71] == 1) {
                        renderer.drawBlinkMessage(fonts[2], textVars);
                    }
                    renderer.drawScene4And60(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                    renderer.drawMonsterHud(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], enemies, gameFlags[4]);
                    renderer.drawScene72(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1]);
                    return;
                }
                break;
            case 15:
                renderer.drawVictoryBanner(uiData, images, spriteDefs, player, cameraOffset[0], cameraOffset[1], bannerX);
                return;
            case 18:
                return;
            case 21:
                GameScreen2.drawSoundSetting(fonts[2]);
                return;
            case 22:
                GameScreen2.drawPausedText(fonts[2]);
                return;
            default:
                return;
        }
    }

    private void updateFrame() {
        tickDeathPrompt();
        updateInvulnerability();
        triggerEndEvent();
        // Only recomputed while key bits 4 or 8 are held; otherwise velocity[0] keeps last frame's
        // value and only the countdown below changes it.
        if ((player.moveFlags & 12) != 0) {
            if (player.itemFlags[6]) {
                // Branch order sets priority: the first matching flag wins, so itemFlags[17] is
                // checked ahead of 24, 17, 18 and 12 only when none of the listed states hold.
                if ((player.visible || player.itemFlags[19] || player.striking || player.throwing || player.itemFlags[21]) && !player.itemFlags[17]) {
                    // Integer math truncates at each step: with a stat total of 30, 4*30/100 is 1,
                    // then *10/10 leaves 1; max(...,1) keeps the result from dropping to 0 for
                    // small totals.
                    player.velocity[0] = Math.max(4 * (baseStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
                } else if (player.itemFlags[24]) {
                    player.velocity[0] = Entity.defaultDepth;
                } else if (player.itemFlags[17]) {
                    // No max(...,1) here, so a stat total below 8 yields 0 (14*7/100 = 0).
                    player.velocity[0] = 14 * (baseStats[10] + bonusStats[10]) / 100;
                } else if (player.itemFlags[18]) {
                    player.velocity[0] = 4;
                } else if (!player.itemFlags[12]) {
                    // With a total of 100 this gives 9*100/100 = 9; totals below 12 fall to 0
                    // before the floor lifts them to 1.
                    player.velocity[0] = Math.max(9 * (baseStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
                } else {
                    player.velocity[0] = 0;
                }
            } else if (player.itemFlags[27]) {
                player.velocity[0] = Entity.defaultLayer;
            } else if (gameFlags[87] == 1 && (player.visible || player.itemFlags[19] || player.striking || player.throwing || player.itemFlags[21])) {
                // Column 0 of moveSpeeds is the base used while one of the listed states is active,
                // column 1 otherwise; the row comes from column 11 of the player's current
                // animation frame.
                player.velocity[0] = Math.max(moveSpeeds[weaponTable[player.activeMember][activeSlot[player.activeMember]][11]][0] * (baseStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
            } else if (gameFlags[87] == 1) {
                player.velocity[0] = Math.max(moveSpeeds[weaponTable[player.activeMember][activeSlot[player.activeMember]][11]][1] * (baseStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
            }

        }

        // Counts velocity[0] down by one per frame for player index 0, stopping at 1 rather than 0.
        if (player.activeMember == 0 && player.velocity[0] > 1) {
            player.velocity[0]--;
        }

        updatePlayerFlags();
        levelUp();
        // Camera and scroll rect are frozen entirely while gameFlags[17] is 1 or 2.
        if (gameFlags[17] != 1 && gameFlags[17] != 2) {
            // These stages keep a fixed camera; it also stays put while itemFlags[0] is set or gameFlags[5]
            // is 1.
            if (mapId != 3 && mapId != 7 && mapId != 17 && mapId != 19 && mapId != 21 && mapId != 23 && mapId != 30 && mapId != 31 && mapId != 39 && !player.itemFlags[0] && gameFlags[5] != 1) {
                updateCamera(player, 0, 0);
            }

            // Listed stages get a rect exactly one screen (240) wide at the camera; all others
            // scroll forward only.
            if (mapId != 1 && mapId != 4 && mapId != 11 && mapId != 15 && mapId != 16 && mapId != 25 && mapId != 34 && mapId != 38) {
                // The rect advances only when the camera has not moved back past lastCameraX, so
                // earlier ground is never reopened.
                if (mapId < 40 && cameraOffset[0] >= lastCameraX) {
                    // Within 250 px (240 screen + 10 margin) of the map end, lastCameraX stops
                    // updating and the rect starts 48 px behind the camera, clamped at 0.
                    if (lastCameraX > mapWidth - 240 - 10) {
                        setCameraBounds(cameraOffset[0] - 48 < 0 ? 0 : cameraOffset[0] - 48, mapWidth, mapHeight, 0);
                    } else {
                        lastCameraX = cameraOffset[0];
                        setCameraBounds(cameraOffset[0], mapWidth, mapHeight, 0);
                    }
                }
            } else {
                setCameraBounds(cameraOffset[0], cameraOffset[0] + 240, mapHeight, 0);
            }
        }

        // Monsters take their turn before objects and the player state update so the player reacts
        // to this frame's monster moves.
        if (monsters != null && !animationPaused) {
            for (int i = 0; i < monsters.length; i++) {
                fireShots(monsters[i]);
            }
        }
        updateActors();
        chooseDirection();
        updateCharacterState();
        updateAnimationFrames();
        computeOffsets(player);
        regenerateShield();
        // The scripted turn runs once per trigger: selectionChanged is cleared before the turn so it is
        // not repeated next frame.
        if ((player.visible && !shotFired && !chainFired && selectionChanged) || player.throwing) {
            selectionChanged = false;
            fireShots(player);
            // Column 20 of the current frame at or below 0 ends the scripted action and releases
            // the shotFired and chainFired holds.
            if (weaponTable[player.activeMember][activeSlot[player.activeMember]][20] <= 0) {
                player.itemFlags[21] = true;
                player.visible = false;
                shotFired = false;
                chainFired = false;
            }
        }

        respawnEnemies(0);

        // Everything below draws back to front, so the order of the blocks is the layering order.
        GameScreen2.fillBlack(); //clear screen

        //draw the sky
        cameraOffset[1] = -10;
        GameScreen2.fillBand(0, 0, 240, 320, renderer.colors[spriteBase]);
        GameScreen2.drawObjectList(skyImages[0], images, 0, cameraOffset[1] + gameFlags[113], spriteDefs[spriteBase + 74].partRects, 240, 310, spriteBase + 74);

        //draw skySprites
        if (skySprites != null) {
            for (int i = 0; i < skySprites.length; i++) {
                if (skySprites[i] != null) {
                    renderer.drawActor(skySprites[i], images, spriteDefs[skySprites[i].kind].partRects, spriteDefs[skySprites[i].kind].frameParts, spriteDefs[skySprites[i].kind].frameTable, 0, cameraOffset[1] + gameFlags[113], 0, 0, 240, 310);
                    advanceAnimation(skySprites[i]);
                }
            }
        }

        //draw background tiles
        for (int i = 0; i < mapWidth / 480 + 1; i++) {
            // Only the tile under the view and the next one are drawn; e.g. camera x 500 gives
            // 250/240 = 1, so tiles 1 and 2.
            if (backgroundTiles[0] != null && (i == (cameraOffset[0] >> 1) / 240 || i == (cameraOffset[0] >> 1) / 240 + 1)) {
                GameScreen2.drawObjectList(backgroundTiles[0], images, (cameraOffset[0] >> 1) - i * 240, cameraOffset[1] + gameFlags[113], spriteDefs[spriteBase + 74].partRects, 240, 310, spriteBase + 74);
            }
        }

        for (int j = 0; j < foregroundTiles.length; j++) {
            if (foregroundTiles[j] != null) {
                GameScreen2.drawObjectList(foregroundTiles[j], images, cameraOffset[0], cameraOffset[1] + gameFlags[113], spriteDefs[spriteBase + 74].partRects, 240, 310, spriteBase + 74);
            }
        }

        if (scrollStrips != null) {  //draw effects, scrolling left and wrapping around
            for (int i = 0; i < scrollStrips.length; i++) {
                // Effects scroll 20 px left per frame independent of the camera.
                scrollStrips[i].x -= 20;
                // Once an effect is fully off the left edge it moves behind the last one, so n
                // effects of width w cycle over n*w px with no gap.
                if (scrollStrips[i].x <= 0 - spriteDefs[scrollStrips[i].kind].partRects[0][3]) {
                    scrollStrips[i].x = spriteDefs[scrollStrips[i].kind].partRects[0][3] * (scrollStrips.length - 1);
                }
                renderer.drawActor(scrollStrips[i], images, spriteDefs[scrollStrips[i].kind].partRects, spriteDefs[scrollStrips[i].kind].frameParts, spriteDefs[scrollStrips[i].kind].frameTable, 0, cameraOffset[1] + gameFlags[113], 0, 0, 240, 310);
            }
        }

        if (backgroundSprites != null) {
            for (int i = 0; i < backgroundSprites.length; i++) {
                // itemFlags[2] marks on-screen state and gates updating of backgroundSprites, companions and
                // mapPickups; other lists rely on it being set elsewhere.
                if (isInView(backgroundSprites[i])) {
                    backgroundSprites[i].itemFlags[2] = true;
                } else {
                    backgroundSprites[i].itemFlags[2] = false;
                }
                if (backgroundSprites[i].itemFlags[2]) {
                    drawEntity(backgroundSprites[i]);
                    advanceAnimation(backgroundSprites[i]);
                }
            }
        }

        // Drawn after backgroundSprites so the fill with colour gameFlags[20] hides them but not the companions
        // and later layers.
        if (gameFlags[114] == 1) {
            GameScreen2.clearScreen(gameFlags[20]);
        }

        if (companions != null) {
            for (int i = 0; i < companions.length; i++) {
                if (isInView(companions[i])) {
                    companions[i].itemFlags[2] = true;
                } else {
                    companions[i].itemFlags[2] = false;
                }
                if (companions[i].alive) {
                    if (companions[i].itemFlags[2]) {
                        drawEntity(companions[i]);
                    }
                }
            }
            // gameFlags[57] holds the index of a tracked pickup, -1 meaning none; leaving the screen
            // drops tracking and clears player flags 22 and 23.
            if (gameFlags[57] != -1) {
                if (companions[gameFlags[57]].itemFlags[2]) {
                    updateSprites(companions[gameFlags[57]]);
                } else {
                    player.itemFlags[22] = false;
                    player.itemFlags[23] = false;
                    gameFlags[57] = -1;
                }
            }
        }

        if (turrets != null) {
            for (int i = 0; i < turrets.length; i++) {
                if (turrets[i].alive) {
                    if (turrets[i].itemFlags[2]) {
                        drawEntity(turrets[i]);
                        fireShots(turrets[i]);
                        if (turrets[i].pending != -1) {
                            steerTowardTarget(turrets[i]);
                        }
                        advanceAnimation(turrets[i]);
                    }
                }
            }
        }

        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].alive) {
                    if (monsters[i].itemFlags[2]) {
                        updateActor(monsters[i], i);
                        advanceAnimation(monsters[i]);
                        // Only level indexes up to 56 move; 15 through 20 move horizontally only,
                        // the rest steer toward a target.
                        if (monsters[i].pending != -1 && monsters[i].kind <= 56) {
                            if (monsters[i].kind >= 15 && monsters[i].kind <= 20) {
                                updateHorizontalMotion(monsters[i]);
                            } else {
                                steerTowardTarget(monsters[i]);
                            }
                        }
                    }
                }
            }
        }

        Party actor;
        
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].alive) {
                    if (enemies[i].itemFlags[2]) {
                        updateActor(enemies[i], i);

                        if (enemies[i].pending != -1 && enemies[i].kind <= 56) {
                            if (enemies[i].kind >= 15 && enemies[i].kind <= 20) {
                                updateHorizontalMotion(enemies[i]);
                            } else {
                                steerTowardTarget(enemies[i]);
                            }
                        }

                        advanceAnimation(enemies[i]);

                        // Effect slots 10 to 12 are advanced here under the actor; slots 0 to 9
                        // are drawn later above the player.
                        for (int j = 10; j < 13; j++) {
                            // Column 8 above 0 with column 9 at 0 is the condition every sequence
                            // slot must meet before it is advanced.
                            if (enemies[i].frameData[j][8] > 0 && enemies[i].frameData[j][9] == 0) {
                                drawEntityPart(enemies[i].frameData[j], enemies[i].x, enemies[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                            }
                        }

                    }
                }
                
                // Runs for every actor, dead or off screen, unlike the update above.
                updateSlideState(enemies[i]);

                // Below 47 an actor has one selected entity; 47 to 56 carries a members array
                // instead.
                if (enemies[i].kind < 47) {
                    if (progress[0][0] == 1) {
                        if (enemies[i].drop != null) {
                            applyPickup(enemies[i].drop);
                            if (enemies[i].drop.itemFlags[2]) {
                                advanceAnimation(enemies[i].drop);
                                checkKiosk(enemies[i].drop);
                                // The drop is let go once collected, so it is processed
                                // again only after being reassigned.
                                if (enemies[i].drop.collected) {
                                    enemies[i].drop = null;
                                }
                            }
                        }
                    }
                } else if (enemies[i].kind <= 56) {
                    if (progress[0][0] == 1) {
                        if (enemies[i].members != null) {
                            for (int j = 0; j < enemies[i].members.length; j++) {
                                if (enemies[i].members[j] != null) {
                                    applyPickup(enemies[i].members[j]);
                                    if (enemies[i].members[j].itemFlags[2]) {
                                        advanceAnimation(enemies[i].members[j]);
                                        checkKiosk(enemies[i].members[j]);
                                        if (enemies[i].members[j].collected) {
                                            enemies[i].members[j] = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (enemies[i].parts != null) {
                    for (int j = 0; j < enemies[i].parts.length; j++) {
                        if (enemies[i].parts[j] != null) {

                            advanceAnimation(enemies[i].parts[j]);
                            
                            if (progress[0][0] == 1) {
                                updateSlideState(enemies[i].parts[j]);
                                if (enemies[i].parts[j].drop != null) {
                                    applyPickup(enemies[i].parts[j].drop);
                                    if (enemies[i].parts[j].drop.itemFlags[2]) {
                                        advanceAnimation(enemies[i].parts[j].drop);
                                        checkKiosk(enemies[i].parts[j].drop);
                                        if (enemies[i].parts[j].drop.collected) {
                                            enemies[i].parts[j].drop = null;
                                        }
                                    }
                                }
                            }

                            // Parts use a lower limit of 51 than enemies (56) for movement.
                            if (enemies[i].parts[j].pending != -1 && enemies[i].parts[j].kind <= 51) {
                                if (enemies[i].parts[j].kind >= 15 && enemies[i].parts[j].kind <= 20) {
                                    updateHorizontalMotion(enemies[i].parts[j]);
                                } else {
                                    steerTowardTarget(enemies[i].parts[j]);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (progress[0][0] == 1) {
                    updateSlideState(monsters[i]);
                    if (monsters[i].drop != null) {
                        applyPickup(monsters[i].drop);
                        if (monsters[i].drop.itemFlags[2]) {
                            advanceAnimation(monsters[i].drop);
                            checkKiosk(monsters[i].drop);
                            if (monsters[i].drop.collected) {
                                monsters[i].drop = null;
                            }
                        }
                    }
                }
            }
        }
        
        if (mapPickups != null) {
            for (int i = 0; i < mapPickups.length; i++) {
                if (isInView(mapPickups[i])) {
                    mapPickups[i].itemFlags[2] = true;
                } else {
                    mapPickups[i].itemFlags[2] = false;
                }
                if (mapPickups[i].alive) {
                    if (mapPickups[i].itemFlags[2]) {
                        drawEntity(mapPickups[i]);
                        applyPickup(mapPickups[i]);
                        advanceAnimation(mapPickups[i]);
                    }
                }
            }
        }

        if (decor != null) {
            for (int i = 0; i < decor.length; i++) {
                if (decor[i].alive) {
                    if (decor[i].itemFlags[2]) {
                        drawEntity(decor[i]);
                    }
                }
                advanceAnimation(decor[i]);
            }
        }

        if (player != null && images[player.kind] != null) {
            // Children are drawn from index 1 down to 0 so child 0 lands on top, then the player
            // over both.
            for (int i = 1; i >= 0; i--) {
                if (player.children[i].itemFlags[2]) {
                    renderer.drawActor(player.children[i], images, spriteDefs[player.children[i].kind].partRects, spriteDefs[player.children[i].kind].frameParts, spriteDefs[player.children[i].kind].frameTable, cameraOffset[0], cameraOffset[1] + gameFlags[113], 0, 0, 240, 310);
                }
            }
            
            renderer.drawActor(player, images, spriteDefs[player.kind].partRects, spriteDefs[player.kind].frameParts, spriteDefs[player.kind].frameTable, cameraOffset[0], cameraOffset[1] + gameFlags[113], 0, 0, 240, 310);
        }


        for (int i = 0; i < overlays.length; i++) {
            GameScreen2.drawObjectList(overlays[i], images, cameraOffset[0], cameraOffset[1] + gameFlags[113], spriteDefs[spriteBase + 74].partRects, 240, 310, spriteBase + 74);
        }

        if (bosses != null) {
            for (int i = 0; i < bosses.length; i++) {
                if (bosses[i].alive) {
                    if (bosses[i].itemFlags[2]) {
                        drawEntity(bosses[i]);
                        
                        actor = bosses[i];
                        
                        int width = spriteDefs[actor.kind].frameBounds[actor.frameId][2] - spriteDefs[actor.kind].frameBounds[actor.frameId][0];
                        int height = spriteDefs[actor.kind].frameBounds[actor.frameId][3] - spriteDefs[actor.kind].frameBounds[actor.frameId][1];

                        int hitX;
                        if (actor.facing == 1) {
                            hitX = actor.x - spriteDefs[actor.kind].frameBounds[actor.frameId][2];
                        } else {
                            hitX = actor.x + spriteDefs[actor.kind].frameBounds[actor.frameId][0];
                        }

                        int hitY = actor.y - spriteDefs[actor.kind].frameBounds[actor.frameId][1];

                        // damage grows with the level gap (capped at 7) and is kept within 1..9999
                        int rawDamage = actor.attack * (10
                                + (actor.level - player.memberLevels[player.activeMember] > 7 ? 7
                                        : (actor.level - player.memberLevels[player.activeMember] < 0 ? 0 : actor.level - player.memberLevels[player.activeMember]))) * GameUtil.randomInRange(90, 110) / 1000;
                        // Damage is always clamped to 1..9999.
                        int damage = rawDamage < 1 ? 1 : rawDamage > 9999 ? 9999 : rawDamage;

                        // While progress[0][0] is 0 every hit does exactly 1 damage.
                        if (progress[0][0] == 0) {
                            damage = 1;
                        }

                        // A return value of 1000 means the hit landed on the player.
                        if (resolveHit(player, actor.bounds, hitX, hitY, width, height, damage, 1, 0, player.memberHp[player.activeMember][0]) == 1000) {
                            showFloatingValue(player.x + 10, player.y - spriteDefs[0].frameBounds[player.frameId][1] + 8, player, gameFlags[52], 6, 105, 8, damage);

                            // gameFlags[52] cycles through 9 down to 5 for the damage number slot,
                            // wrapping back to 9.
                            gameFlags[52]--;

                            if (gameFlags[52] < 5) {
                                gameFlags[52] = 9;
                            }

                            // After a landed hit the shooter stops: attack cleared, paused, timer
                            // and input reset and pending set to -1 so it no longer moves.
                            gameFlags[84] = 0;
                            actor.hp[0] = 0;
                            setState(actor.hitBox, 2);
                            actor.paused = true;
                            actor.score = 0;
                            actor.moveFlags = 0;
                            actor.pending = -1;
                            onPlayerHit(13, damage);
                        }
                        
                        advanceAnimation(bosses[i]);
                    }
                }
            }
        }

        // Enemies, monsters, player then turrets: this order sets which sprites overlap which.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                drawSpriteFrames(enemies[i], cameraOffset[0], cameraOffset[1] + gameFlags[113]);
                updateSprites(enemies[i]);
                // Only level indexes 51 to 53 draw their parts here.
                if (enemies[i].kind >= 51 && enemies[i].kind <= 53 && enemies[i].parts != null) {
                    for (int j = 0; j < enemies[i].parts.length; j++) {
                        if (enemies[i].parts[j] != null) {
                            drawSpriteFrames(enemies[i].parts[j], cameraOffset[0], cameraOffset[1] + gameFlags[113]);
                            updateSprites(enemies[i].parts[j]);
                        }
                    }
                }
            }
        }

        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                drawSpriteFrames(monsters[i], cameraOffset[0], cameraOffset[1] + gameFlags[113]);
                updateSprites(monsters[i]);
            }
        }
        
        drawSpriteFrames(player, cameraOffset[0], cameraOffset[1] + gameFlags[113]);
        updateSprites(player);
        
        if (turrets != null) {
            for (int i = 0; i < turrets.length; i++) {
                drawSpriteFrames(turrets[i], cameraOffset[0], cameraOffset[1] + gameFlags[113]);
                updateSprites(turrets[i]);
            }
        }
        
        if (companions != null) {
            for (int i = 0; i < companions.length; i++) {
                if (companions[i].alive) {
                    if (companions[i].itemFlags[2]) {
                        for (int j = 0; j < companions[i].frameData.length; j++) {
                            if (companions[i].frameData[j] != null) {
                                if (companions[i].frameData[j][8] > 0 && companions[i].frameData[j][9] == 0) {
                                    drawEntityPart(companions[i].frameData[j], companions[i].x, companions[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].alive) {
                    if (enemies[i].itemFlags[2]) {
                        for (int j = 0; j < 10; j++) {
                            if (enemies[i].frameData[j][8] > 0 && enemies[i].frameData[j][9] == 0) {
                                drawEntityPart(enemies[i].frameData[j], enemies[i].x, enemies[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                            }
                        }
                        if (enemies[i].kind >= 51 && enemies[i].kind <= 53 && enemies[i].parts != null) {
                            for (int j = 0; j < enemies[i].parts.length; j++) {
                                if (enemies[i].parts[j] != null) {
                                    if (enemies[i].parts[j].alive) {
                                        if (enemies[i].parts[j].itemFlags[2]) {
                                            // Bound uses the parent's frameData length while
                                            // indexing the part's, so both arrays must be at least
                                            // as long.
                                            for (int k = 0; k < enemies[i].frameData.length; k++) {
                                                if (enemies[i].parts[j].frameData[k][8] > 0 && enemies[i].parts[j].frameData[k][9] == 0) {
                                                    drawEntityPart(enemies[i].parts[j].frameData[k], enemies[i].parts[j].x, enemies[i].parts[j].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].alive) {
                    if (monsters[i].itemFlags[2]) {
                        for (int j = 0; j < monsters[i].frameData.length; j++) {
                            if (monsters[i].frameData[j][8] > 0 && monsters[i].frameData[j][9] == 0) {
                                drawEntityPart(monsters[i].frameData[j], monsters[i].x, monsters[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                            }
                        }
                    }
                }
            }
        }
        
        if (bosses != null) {
            for (int i = 0; i < bosses.length; i++) {
                if (bosses[i].itemFlags[2]) {
                    for (int j = 0; j < bosses[i].frameData.length; j++) {
                        if (bosses[i].frameData[j] != null) {
                            if (bosses[i].frameData[j][8] > 0 && bosses[i].frameData[j][9] == 0) {
                                drawEntityPart(bosses[i].frameData[j], bosses[i].x, bosses[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                            }
                        }
                    }
                }
            }
        }

        if (turrets != null) {
            for (int i = 0; i < turrets.length; i++) {
                if (turrets[i].alive) {
                    if (turrets[i].itemFlags[2]) {
                        for (int j = 0; j < turrets[i].frameData.length; j++) {
                            if (turrets[i].frameData[j] != null) {
                                if (turrets[i].frameData[j][8] > 0 && turrets[i].frameData[j][9] == 0) {
                                    drawEntityPart(turrets[i].frameData[j], turrets[i].x, turrets[i].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                                }
                            }
                        }
                    }
                }
            }
        }

        //draw player stuff

        if (player != null && images[player.kind] != null) {
            for (int i = 0; i < player.frameData.length; i++) {
                if (player.frameData[i] != null && player.frameData[i][8] > 0 && player.frameData[i][9] == 0) {
                    drawEntityPart(player.frameData[i], player.x, player.y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                }
            }
            // Only slot 0 of child 1 is advanced.
            for (int i = 0; i < 1; i++) {
                if (player.children[1].frameData[i] != null) {
                    if (player.children[1].frameData[i][8] > 0 && player.children[1].frameData[i][9] == 0) {
                        drawEntityPart(player.children[1].frameData[i], player.children[1].x, player.children[1].y, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
                    }
                }
            }
        }

        // Stage-wide sequence chosen by gameFlags[89], drawn at map origin above all entities.
        drawEntityPart(spriteDefs[spriteBase + 74].frameData[gameFlags[89]], 0, 0, cameraOffset[0], cameraOffset[1] + gameFlags[113], true, 310);
        
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].kind >= 51 && enemies[i].kind <= 53 && enemies[i].parts != null) {
                    for (int j = 0; j < enemies[i].parts.length; j++) {
                        if (enemies[i].parts[j] != null) {
                            for (int k = 0; k < enemies[i].parts[j].floatingValues.length; k++) {
                                drawScoreLabel(enemies[i].parts[j].floatingValues[k]);
                            }
                        }
                    }
                }
                for (int j = 0; j < enemies[i].floatingValues.length; j++) {
                    drawScoreLabel(enemies[i].floatingValues[j]);
                }
            }
        }
        
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                for (int j = 0; j < monsters[i].floatingValues.length; j++) {
                    drawScoreLabel(monsters[i].floatingValues[j]);
                }
            }
        }

        //draw tiles
        for (int i = 0; i < player.floatingValues.length; i++) {
            drawScoreLabel(player.floatingValues[i]);
        }
        
        // Animations for player and active children advance only after all drawing, so this frame
        // shows the pre-advance frame.
        advanceAnimation(player);
        for (int i = 0; i < player.children.length; i++) {
            if (player.children[i].itemFlags[2]) {
                advanceAnimation(player.children[i]);
            }
        }

        updateWeaponSwitch(player);
        // Pending flags are cleared last so every step above saw this frame's values.
        clearPendingFlags();
    }

    // Advances the current scene; the loading scenes spread their work over numbered frames.
    private void updateGameState() {
        // Each case is one scene. The loading scenes spread their work across calls by frame
        // number so that no single call does all the loading and freeing.
        switch (sceneState[0]) {
            case 0:
                sceneCounter[0]++;
                sceneCounter[1] = 35;
                // Scenes 0 and 1 count with sceneCounter[0] against a limit of 35 and 10, then
                // clear every pending image slot before moving on.
                if (sceneCounter[0] >= sceneCounter[1]) {
                    sceneCounter[0] = 0;
                    for (int i = 0; i < this.images.length; i++) {
                        this.images[i] = null;
                    }
                    setState(sceneState, 1);
                    return;
                }
                break;
            case 1:
                sceneCounter[0]++;
                sceneCounter[1] = 10;
                if (sceneCounter[0] >= sceneCounter[1]) {
                    sceneCounter[0] = 0;
                    for (int i = 0; i < this.images.length; i++) {
                        this.images[i] = null;
                    }
                    setState(sceneState, 21);
                    return;
                }
                break;
            case 2:
                sceneCounter[3] = 30;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        gameFlags[23] = -1;
                        gameFlags[24] = -1;
                        break;
                    case 3:
                        spriteDefs[81] = new Entity(81);
                        break;
                    case 6:
                        loadEntity(81);
                        break;
                    case 10:
                        initEntity(81);
                        break;
                    case 15:
                        spriteDefs[81].animIndex[0] = 3;
                        spriteDefs[81].x = 120;
                        spriteDefs[81].y = 160;
                        playOnce(81, spriteDefs[81].animIndex[0], 1);
                        break;
                    case 17:
                        dropTable = GameUtil.loadByteTable("/data/array/drop_Array.mid");
                        break;
                    case 20:
                        actorTables = GameUtil.loadShortTable3("/data/array/other_Actor.mid");
                        break;
                    case 25:
                        playerTable = GameUtil.loadShortTable("/data/array/player_Actor.mid");
                        break;
                    case 28:
                        setLoadingMode(1);
                        break;
                    default:
                        break;
                }
                // Scene 2 runs 31 calls, with a limit of 30, before it starts the entity 81
                // animation and hands over to scene 3, the intro that plays it.
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    setState(sceneState, 3);
                    // The animation uses gameFlags[48] as its index and is placed at 120, 160, the
                    // same position set at frame 15.
                    startAnimation(spriteDefs[81], 0, gameFlags[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                    playOnce(81, gameFlags[48], 1);
                    return;
                }
                break;
            case 4:
                // Sub-state 20 waits until the animation on entity 80 reports 0 at frameData[0][8]
                // before opening the menu. Until then it leaves through the break with no change.
                if (subState[0] == 20) {
                    if (spriteDefs[80].frameData[0][8] == 0) {
                        setState(subState, 0);
                        if (gameFlags[0] == 1) {
                            menuCursor[2] = 1;
                        } else {
                            menuCursor[2] = 0;
                        }
                        openMenu();
                        return;
                    }
                    break;
                }
                if (subState[0] == 14) {
                    // Sub-state 14 waits the same way on entity 152, then moves to sub-state 6
                    // with a freshly found stage.
                    if (spriteDefs[152].frameData[0][8] == 0) {
                        setState(sceneState, 4);
                        setState(subState, 6);
                        menuCursor[2] = 0;
                        currentStage[cursorState[0]] = findStage(areaId);
                        // The stage index is recomputed just above, so both stageArea lookups use
                        // the stage found for areaId.
                        if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                            textVars[10] = 0;
                            // The text block height is 18 per wrapped line plus 134. A description
                            // that wraps to 3 lines gives 188. This is skipped for area 10 and for
                            // areas whose stageInfo flag at index 2 is not 1.
                            textVars[11] = GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                        }
                        sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
                        return;
                    }
                    break;
                }
                // Sub-state 0 only raises gameFlags[77] on every call and changes no state.
                if (subState[0] == 0) {
                    gameFlags[77] = 1;
                    return;
                }
                // The end-of-stage branch runs only when the renderer has no effectType, shown by -1.
                if (subState[0] == 7 && renderer.effectType == -1) {
                    if (mapId >= 40 && mapId <= 44) {
                        if (currentStage[cursorState[0]] != 0) {
                            // For maps 40 to 44, clearing the last map of the area's list, with a
                            // non-zero current stage, sets gameFlags[26] to 1 and goes to scene 27.
                            // Any other result goes to scene 16.
                            if (lastStage == areaMaps[areaId][areaMaps[areaId].length - 1]) {
                                gameFlags[26] = 1;
                                setState(sceneState, 27);
                                finishStage();
                                // The area total is rebuilt from zero as the sum of bestScores over
                                // every map in the gameFlags[73] area list. It is not added onto
                                // the old value.
                                areaTotals[gameFlags[73]] = 0;
                                for (int i = 0; i < areaMaps[gameFlags[73]].length; i++) {
                                    areaTotals[gameFlags[73]] += bestScores[areaMaps[gameFlags[73]][i]];
                                }
                                return;
                            }
                            setState(sceneState, 16);
                            finishStage();
                            return;
                        }
                        setState(sceneState, 16);
                        finishStage();
                        return;
                    }
                    if (progress[0][0] == 0) {
                        // Map 3 with gameFlags[117] at 1 is treated as a full clear once, because
                        // the flag is cleared here.
                        if (mapId == 3 && gameFlags[117] == 1) {
                            gameFlags[117] = 0;
                            gameFlags[26] = 1;
                            setState(sceneState, 27);
                            finishStage();
                            areaTotals[gameFlags[73]] = 0;
                            for (int i = 0; i < areaMaps[gameFlags[73]].length; i++) {
                                areaTotals[gameFlags[73]] += bestScores[areaMaps[gameFlags[73]][i]];
                            }
                            return;
                        }
                        gameFlags[26] = 0;
                        setState(sceneState, 27);
                        finishStage();
                        return;
                    }
                    gameFlags[26] = 0;
                    setState(sceneState, 27);
                    finishStage();
                    return;
                }
                break;
            case 5:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        releaseEntity(81);
                        break;
                    case 2:
                        freeMemory();
                        break;
                    case 3:
                        dropTable = GameUtil.loadByteTable("/data/array/drop_Array.mid");
                        break;
                    case 4:
                        actorTables = GameUtil.loadShortTable3("/data/array/other_Actor.mid");
                        break;
                    case 5:
                        playerTable = GameUtil.loadShortTable("/data/array/player_Actor.mid");
                        break;
                    case 6:
                        gameFlags[23] = -1;
                        gameFlags[24] = -1;
                        loadSprites(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 7:
                        loadSprites(0);
                        markLoaded(loadedSets, setIds[0]);
                        break;
                    case 11:
                        loadSprites(8);
                        markLoaded(loadedSets, setIds[8]);
                        break;
                    case 13:
                        loadSprites(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 15:
                        loadMenuSprite();
                        markLoaded(loadedSets, 80);
                        break;
                    case 17:
                        initMenuSprite();
                        break;
                    case 19:
                        // Slot 0 of actorTables is overwritten with the player table, which was
                        // loaded at frame 5, so this has to stay after that frame.
                        actorTables[0] = playerTable;
                        break;
                    case 24:
                        // Every actor slot list that is not empty gets -1 at its first entry. Only
                        // list 0 also gets the fixed values 0, 3, 2, 1.
                        for (int i = 0; i < actorTables.length; i++) {
                            if (actorTables[i].length > 0) {
                                actorTables[i][0][0] = -1;
                                switch (i) {
                                    case 0:
                                        actorTables[i][0][1] = 0;
                                        actorTables[i][0][2] = 3;
                                        actorTables[i][0][3] = 2;
                                        actorTables[i][0][4] = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 28:
                        // The player is created only after the tables and image sets loaded in
                        // earlier frames. It is added to the actors straight away, and resetPlayer
                        // runs two frames later.
                        player = (JumpController) createActor(0, spawnPoint[0], spawnPoint[1], (byte) 2, 0, mapHeight, mapWidth, mapHeight);
                        addActor(player);
                        break;
                    case 30:
                        resetPlayer();
                        break;
                    case 32:
                        // The save, if any, is read into the new player before the title reads
                        // gameFlags[0].
                        loadGame(0);
                        break;
                    case 38:
                        setLoadingMode(0);
                        break;
                    default:
                        break;
                }
                // Scene 5 frees memory once more, then enters sub-state 20. That sub-state waits
                // for the entity 80 animation started here.
                if (sceneCounter[2] > sceneCounter[3]) {
                    freeMemory();
                    sceneCounter[2] = 0;
                    setState(sceneState, 4);
                    setState(subState, 20);
                    startAnimation(spriteDefs[80], 0, 0, 0, 320, 2, 80, 0, 1, -1, 1, 0, 0, 0, 0);
                    playOnce(80, 0, 1);
                    return;
                }
                break;
            case 6:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        gameFlags[23] = -1;
                        gameFlags[24] = -1;
                        break;
                    case 2:
                        unmarkLoaded(loadedSets, setIds[6]);
                        unloadSprites(6);
                        break;
                    case 4:
                        unmarkLoaded(loadedSets, setIds[0]);
                        unloadSprites(0);
                        break;
                    case 5:
                        freeMemory();
                        break;
                    case 15:
                        freeMemory();
                        break;
                    case 16:
                        spriteDefs[81] = new Entity(81);
                        break;
                    case 18:
                        loadEntity(81);
                        break;
                    case 22:
                        initEntity(81);
                        break;
                    case 24:
                        spriteDefs[81].animIndex[0] = 3;
                        spriteDefs[81].x = 120;
                        spriteDefs[81].y = 160;
                        playOnce(81, spriteDefs[81].animIndex[0], 1);
                        break;
                    case 30:
                        setLoadingMode(1);
                        break;
                    case 35:
                        // gameFlags[48] and the frame are cleared before the animation restarts, so
                        // scene 5 and scene 2 always start entity 81 from index 0.
                        gameFlags[48] = 0;
                        spriteDefs[81].frame = 0;
                        startAnimation(spriteDefs[81], 0, gameFlags[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                        playOnce(81, gameFlags[48], 1);
                        break;
                    default:
                        break;
                }
                // Scene 6 does not return after the switch. It sets scene 5 and leaves through the
                // same break.
                if (sceneCounter[2] > sceneCounter[3]) {
                    setFadeLevel(0);
                    sceneCounter[2] = 0;
                    freeMemory();
                    setState(sceneState, 5);
                }
                break;
            case 7:
                // Most maps run the party activation check. The six listed maps instead use the
                // exit timer, which works only until exitOpened is set.
                if (mapId != 3 && mapId != 7 && mapId != 17 && mapId != 19 && mapId != 21 && mapId != 30) {
                    if (mapId >= 40 && gameFlags[5] == 0 && parties != null) {
                        for (int i = 0; i < parties.length; i++) {
                            // A party is activated only when it is visible, its flag at index 2 is
                            // set and gameFlags[17] is neither 1 nor 2.
                            if (parties[i].visible && parties[i].itemFlags[2] && gameFlags[17] != 1 && gameFlags[17] != 2) {
                                activateParty(parties[i]);
                            }
                        }
                    }
                } else if (!exitOpened) {
                    if (isLevelClear()) {
                        exitTimer[0]++;
                        // The exit opens only when exitTimer[0] goes strictly above exitTimer[1].
                        // When it does, every object with a kind from 53 to 56 is shown at once
                        // and the timer is cleared.
                        if (exitTimer[0] > exitTimer[1]) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].kind >= 53 && enemies[i].kind <= 56) {
                                    exitShown = true;
                                    enemies[i].visible = true;
                                    enemies[i].itemFlags[2] = true;
                                    exitOpened = true;
                                    exitTimer[0] = 0;
                                }
                            }
                        }
                    } else {
                        // While isLevelClear() returns false, the exit objects are kept hidden with
                        // flag 2 off. The timer is left as it is and not cleared.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].kind >= 53 && enemies[i].kind <= 56) {
                                enemies[i].visible = false;
                                enemies[i].itemFlags[2] = false;
                            }
                        }
                    }
                }
                checkTutorialMessages();
                // The map, enemies and effects update only while gameFlags[5] is 0. Controls are
                // updated on every call.
                if (gameFlags[5] == 0) {
                    updateMap(mapId);
                    updateDrops();
                    updateShake();
                }
                // The first arrival at the base (scene 28 sets gameFlags[17] to 1): with input and
                // camera locked the hero walks in by himself to x 120 (2), and once he stands on
                // the ground the offer below comes up (3).
                if (gameFlags[17] == 1) {
                    player.moveDirection = 1;
                    player.moveFlags |= 8;
                    player.facing = 2;
                    if (player.x >= 120) {
                        player.moveFlags &= 3;
                        gameFlags[17] = 2;
                    }
                } else if (gameFlags[17] == 2 && player.itemFlags[6]) {
                    gameFlags[17] = 3;
                }
                // This check runs after the map update, so state changed this frame can start the
                // cutscene right away. Setting animationPaused and moving to scene 4 with sub-state
                // 27 stops further scene-7 updates until the cutscene returns.
                if (progress[0][0] == 0 && mapId == 42 && gameFlags[1] == 0 && gameFlags[17] == 3) {
                    sceneIndex = 0;
                    prepareCutscene();
                    // A cutscene flag of 1 starts at step 2 in mode 3. Any other value starts at
                    // step 1.
                    if (cutsceneFlags[sceneIndex] == 1) {
                        nextScene = 3;
                        gamePhase = 2;
                    } else {
                        gamePhase = 1;
                    }
                    gameFlags[74] = 1;
                    sendCommand(74, sceneIndex, -1, -1, -1, -1, -1, -1);
                    startCutscene();
                    setState(sceneState, 4);
                    setState(subState, 27);
                    animationPaused = true;
                    return;
                }
                break;
            case 13:
                sceneCounter[3] = 100;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[1]);
                        unloadSprites(1);
                        break;
                    case 2:
                        clearEntities();
                        break;
                    case 3:
                        unmarkLoaded(loadedSets, 80);
                        releaseEntity(80);
                        break;
                    case 5:
                        unmarkLoaded(loadedSets, setIds[2]);
                        unloadSprites(2);
                        break;
                    case 7:
                        // The enemy table is loaded only once and then reused. Frame 33 and every
                        // later quarter loop index it by mapId, so it must be non-null before
                        // then.
                        if (mapEnemies == null) {
                            mapEnemies = GameUtil.loadShortTable("/data/array/enemydis_240.mid");
                        }
                        break;
                    case 9:
                        freeMemory();
                        break;
                    case 15:
                        loadSprites(7);
                        markLoaded(loadedSets, setIds[7]);
                        break;
                    case 17:
                        if (mapId > 39) {
                            loadSprites(3);
                            markLoaded(loadedSets, setIds[3]);
                        }
                        break;
                    case 19:
                        sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        // The two events carry the player's slot and that slot's value.
                        break;
                    case 21:
                        applyIndexList(loadedSets);
                        break;
                    case 25:
                        if (mapId > 39) {
                            loadSprites(3);
                            markLoaded(loadedSets, setIds[3]);
                        }
                        break;
                    case 27:
                        loadTiles();
                        break;
                    case 29:
                        // mapStyle is set for every map. areaId is updated only for maps below 40,
                        // and higher maps load image set 4 instead.
                        mapStyle = mapStyleOf((byte) mapId);
                        if (mapId < 40) {
                            areaId = areaOf((byte) mapId);
                        } else {
                            loadSprites(4);
                            markLoaded(loadedSets, setIds[4]);
                        }
                        loadMapData(mapId);
                        gameFlags[20] = 0;
                        mapReady = false;
                        // This runs after loadMapData in the same frame, so the camera setup and
                        // the clamp read the mapWidth and mapHeight values present once that call
                        // has finished. Here the camera starts at x 0. The reload scene 28 passes
                        // cameraOffset[0] instead.
                        setCameraBounds(0, mapWidth, mapHeight, cameraOffset[1]);
                        Entity.fill4(player.moveArea, 0, 0, mapWidth, mapHeight);
                        break;
                    case 31:
                        // Play is unpaused and sceneCounter[4] is cleared before the player is
                        // moved.
                        animationPaused = false;
                        sceneCounter[4] = 0;
                        spawnPoint[0] = 60;
                        // The start row is scaled by 20. A start row of 7 gives a spawn y of 140.
                        // The spawn x is always 60 here.
                        spawnPoint[1] = mapStartRows[mapId] * 20;
                        MapObject.setPosition(player, spawnPoint[0], spawnPoint[1]);
                        // cameraOffset is taken from the player only after the move, so it matches
                        // the new spawn position.
                        cameraOffset = computeCamera(player);
                        break;
                    case 33:
                        // The entity objects must exist before the staged loadEntity calls at
                        // frames 37 to 43 and the initEntity calls at frames 55 to 67 touch them,
                        // so this frame has to stay earlier than both groups. The 999 mark goes in
                        // after every enemy slot for the map has been created.
                        for (int i = 0; i < mapEnemies[mapId].length; i++) {
                            spriteDefs[mapEnemies[mapId][i]] = new Entity(mapEnemies[mapId][i]);
                        }
                        markLoaded(loadedSets, 999);
                        break;
                    case 37:
                        // The enemy list is loaded in four integer-division slices over four
                        // frames, so each frame does only part of the work. The bounds length/4,
                        // length/2 and length*3/4 meet end to end and together cover every index.
                        // For a length of 10 the slices are 0-1, 2-4, 5-6 and 7-9. With fewer than
                        // four entries the first slice is empty and the later ones pick up the
                        // rest. An empty list makes every slice empty.
                        for (int i = 0; i < mapEnemies[mapId].length / 4; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 39:
                        for (int i = mapEnemies[mapId].length / 4; i < mapEnemies[mapId].length / 2; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 41:
                        for (int i = mapEnemies[mapId].length / 2; i < mapEnemies[mapId].length * 3 / 4; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 43:
                        for (int i = mapEnemies[mapId].length * 3 / 4; i < mapEnemies[mapId].length; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 45:
                        freeMemory();
                        break;
                    case 55:
                        for (int i = 0; i < mapEnemies[mapId].length / 4; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 57:
                        for (int i = mapEnemies[mapId].length / 4; i < mapEnemies[mapId].length / 2; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 59:
                        for (int i = mapEnemies[mapId].length / 2; i < mapEnemies[mapId].length * 3 / 4; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 67:
                        for (int i = mapEnemies[mapId].length * 3 / 4; i < mapEnemies[mapId].length; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 69:
                        if (mapId >= 40) {
                            // Party tables are indexed from map 40 onward, so map 40 uses table 0.
                            // Maps below 40 never build parties here, and parties keeps whatever
                            // it held before.
                            int town = mapId - 40;
                            if (partyTables[town] != null) {
                                parties = new Party[partyTables[town].length];
                                for (int j = 0; j < parties.length; j++) {
                                    // Party table rows hold the actor id in column 0 and its
                                    // byte-sized type in column 1. Columns 2 to 7 are multiplied
                                    // by 20 before being passed on, so a column value of 3 becomes
                                    // 60.
                                    parties[j] = (Party) createActor(partyTables[town][j][0], partyTables[town][j][2] * 20, partyTables[town][j][3] * 20,
                                            (byte) partyTables[town][j][1], partyTables[town][j][4] * 20, partyTables[town][j][5] * 20,
                                            partyTables[town][j][6] * 20, partyTables[town][j][7] * 20);
                                }
                            }
                        }
                        break;
                    case 71:
                        // Only the two lowest status bits survive a map load. Every higher bit is
                        // cleared.
                        player.moveFlags &= 3;
                        // The spawn delay drops by one for every 2 points of map difficulty and
                        // never goes below 1. A difficulty of 20 gives 20. A difficulty of 60 or
                        // more gives 1.
                        spawnDelay = 30 - mapDifficulty[mapId] / 2;
                        if (spawnDelay < 1) {
                            spawnDelay = 1;
                        }
                        // Difficulty plus the slot bonus, divided by 10, plus one, so the count is
                        // at least 1 for non-negative inputs. A difficulty of 25 with a bonus of 5
                        // gives 4.
                        spawnCount = (mapDifficulty[mapId] + tierDifficulty[cursorState[0]]) / 10 + 1;
                        break;
                    case 73:
                        exitOpened = false;
                        bossShown = false;
                        exitShown = false;
                        gameFlags[19] = 0;
                        gameFlags[116] = 0;
                        break;
                    case 75:
                        spawnEnemies();
                        break;
                    case 77:
                        placeObjects(enemies);
                        break;
                    case 79:
                        loadObjects();
                        break;
                    case 81:
                        freeMemory();
                        break;
                    case 83:
                        // The player's animation data is replaced with a fresh 40 by 16 array
                        // before any startAnimation call on its parts in this frame.
                        player.frameData = new int[40][16];
                        // Maps in this list get player mode 1 and one of the two alternate
                        // animations below. Every other map gets mode 0 and animation 93 with the
                        // eighth argument at 0.
                        if (mapId != 1 && mapId != 3 && mapId != 4 && mapId != 7 && mapId != 11 && mapId != 15 && mapId != 16
                                && mapId != 17 && mapId != 19 && mapId != 21 && mapId != 23 && mapId != 25 && mapId != 30
                                && mapId != 31 && mapId != 34 && mapId != 38) {
                            player.mode = 0;
                            startAnimation(player.children[1], 0, 93, 0, 0, 2, 79, 0, 0, -1, 0, 1, 0, 0, 0);
                            break;
                        }
                        player.mode = 1;
                        // Among the mode-1 maps, this smaller list switches to animation 92. The
                        // rest keep 93 with the eighth argument at 1.
                        if (mapId != 3 && mapId != 4 && mapId != 15 && mapId != 16 && mapId != 17 && mapId != 19 && mapId != 31) {
                            startAnimation(player.children[1], 0, 93, 0, 0, 2, 79, 0, 1, -1, 0, 1, 0, 0, 0);
                            break;
                        }
                        startAnimation(player.children[1], 0, 92, 0, 0, 2, 79, 0, 1, -1, 0, 1, 0, 0, 0);
                        break;
                    case 85:
                        setFadeLevel(0);
                        break;
                    case 90:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                // Each loading scene does its work on fixed frame numbers of sceneCounter[2] and
                // leaves on the first call where the counter exceeds the limit in sceneCounter[3].
                // With a limit of 100 the transition happens on the 101st call. Any work placed on
                // a frame number above the limit never runs. Resetting the counter to 0 lets the
                // next loading scene start again at frame 1.
                if (sceneCounter[2] > sceneCounter[3]) {
                    // The player stays inactive until startPlay runs.
                    player.alive = false;
                    startPlay();
                    setState(sceneState, 7);
                    // Music starts only after the scene has switched to 7, so the track chosen for
                    // the map plays once loading is complete.
                    playMusic(musicTrackOf(mapId), -1, 1);
                    sceneCounter[2] = 0;
                    return;
                }
                break;
            case 14:
                sceneCounter[3] = 30;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[6]);
                        unloadSprites(6);
                        break;
                    case 2:
                        freeMemory();
                        break;
                    case 12:
                        freeMemory();
                        break;
                    case 13:
                        applyIndexList(loadedSets);
                        break;
                    case 15:
                        loadSprites(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 18:
                        loadSprites(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 25:
                        setFadeLevel(0);
                        break;
                    case 29:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                // Scene 14 hands over to sub-state 11 after sending event 51.
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    menuCursor[2] = 0;
                    sendCommand(51, 0, -1, -1, -1, -1, -1, -1);
                    setState(sceneState, 4);
                    setState(subState, 11);
                    return;
                }
                break;
            case 15:
                // bannerX grows by the text width on every call, and only while gameFlags[47] is 0,
                // because the && stops the assignment once the flag is set. The first time the sum
                // passes 240 the flag is set, the event is sent once and the banner stops moving.
                if (gameFlags[47] == 0 && (bannerX += textWidth("Chi\u1ebfn th\u1eafng")) > 240) {
                    gameFlags[47] = 1;
                    sendCommand(52, gameFlags[47], -1, -1, -1, -1, -1, -1);
                    return;
                }
                break;
            case 16:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, 999);
                        unloadEnemies();
                        break;
                    case 3:
                        unloadObjects();
                        break;
                    case 5:
                        unmarkLoaded(loadedSets, setIds[3]);
                        unloadSprites(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadSprites(4);
                        break;
                    case 9:
                        freeMemory();
                        break;
                    case 16:
                        freeMemory();
                        break;
                    case 20:
                        loadSprites(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 22:
                        loadSprites(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 24:
                        sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
                        break;
                    case 25:
                        applyIndexList(loadedSets);
                        break;
                    case 35:
                        // The map is moved to the area's current progress entry only when a stage
                        // is active. A current stage of 0 keeps mapId as it is.
                        if (currentStage[cursorState[0]] != 0) {
                            mapId = areaMaps[areaId][areaProgress[cursorState[0]][areaId][0]];
                        }
                        break;
                    case 37:
                        menuCursor[2] = 0;
                        if (currentStage[cursorState[0]] != 0) {
                            currentStage[cursorState[0]] = findStage(areaId);
                        }
                        break;
                    case 39:
                        setFadeLevel(0);
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    freeMemory();
                    // gameFlags[26] chooses between the rank screen path, sub-state 24, and the
                    // stage description path, sub-state 6. A gameFlags[79] value other than 0 or 1
                    // leaves the scene unchanged apart from the music.
                    if (gameFlags[26] == 0) {
                        if (gameFlags[79] == 1) {
                            // The area progress counter goes up by one only when gameFlags[79] is
                            // 1, and that flag is then cleared so the increment happens once per
                            // pass.
                            areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][0]++;
                            if (areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][0] > 2) {
                                mapListRow = 2;
                                for (int i = 0; i < mapListRows.length; i++) {
                                    // The loop counts down from index 2, so mapListRows ends as
                                    // {p-2, p-1, p}, where p is the area progress. For p = 5 this
                                    // gives {3, 4, 5}, and mapListRow 2 selects p itself.
                                    mapListRows[2 - i] = areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][0] - i;
                                }
                            } else {
                                // For a progress of 2 or less the progress is used directly as the
                                // rank index, and the other entries are filled with -1 by
                                // shiftList.
                                mapListRow = areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][0];
                                shiftList(mapListRows, areaMaps[stageArea[currentStage[cursorState[0]]]].length, -1);
                            }
                            gameFlags[79] = 0;
                            sendCommand(48, mapListRows[mapListRow], areaProgress[cursorState[0]][stageArea[currentStage[cursorState[0]]]][1], mapListRow, stageArea[currentStage[cursorState[0]]], player.activeMember, -1,
                                    -1);
                            setState(sceneState, 4);
                            setState(subState, 24);
                        } else if (gameFlags[79] == 0) {
                            if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                                textVars[10] = 0;
                                textVars[11] = GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                            }
                            setState(sceneState, 4);
                            setState(subState, 6);
                        }
                    } else if (gameFlags[26] == 1) {
                        if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                            textVars[10] = 0;
                            textVars[11] = GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                        }
                        setState(sceneState, 4);
                        setState(subState, 6);
                    }
                    playMusic(0, -1, 1);
                    return;
                }
                break;
            case 17:
                sceneCounter[3] = 30;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, 999);
                        unloadEnemies();
                        break;
                    case 3:
                        unloadObjects();
                        break;
                    case 5:
                        unmarkLoaded(loadedSets, setIds[3]);
                        unloadSprites(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadSprites(4);
                        break;
                    case 9:
                        loadSprites(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 12:
                        freeMemory();
                        break;
                    case 16:
                        freeMemory();
                        break;
                    case 18:
                        applyIndexList(loadedSets);
                        break;
                    case 20:
                        loadSprites(2);
                        // Here markLoaded receives the literal 2, while the other scenes pass
                        // setIds[2] for this image set.
                        markLoaded(loadedSets, 2);
                        break;
                    case 24:
                        loadMenuSprite();
                        markLoaded(loadedSets, 80);
                        break;
                    case 27:
                        initMenuSprite();
                        break;
                    case 29:
                        openMenu();
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    playMusic(0, -1, 1);
                    setState(sceneState, 4);
                    setState(subState, 0);
                    // The menu flag mirrors gameFlags[0]. It is 1 only when gameFlags[0] is 1, and 0
                    // for every other value.
                    if (gameFlags[0] == 1) {
                        menuCursor[2] = 1;
                    } else {
                        menuCursor[2] = 0;
                    }
                    freeMemory();
                    return;
                }
                break;
            case 19:
                sceneCounter[3] = 20;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, 999);
                        // The images are freed over frames 1, 3, 5 and 7 in the same four
                        // integer-division slices used for loading, so every enemy in the list is
                        // visited exactly once.
                        for (int i = 0; i < mapEnemies[mapId].length / 4; i++) {
                            if (spriteDefs[mapEnemies[mapId][i]] != null) {
                                for (int j = 0; j < imageMap[mapEnemies[mapId][i]].length; j++) {
                                    // An enemy image is dropped only if it is neither in
                                    // keptImages nor in a set still marked as loaded. The 999 mark
                                    // is removed first, so it no longer counts as marked during
                                    // these checks. Enemies whose entity slot is null are skipped.
                                    if (!isKept(imageMap[mapEnemies[mapId][i]][j], keptImages) && !isMarked(imageMap[mapEnemies[mapId][i]][j], loadedSets)) {
                                        images[imageMap[mapEnemies[mapId][i]][j]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        for (int i = mapEnemies[mapId].length / 4; i < mapEnemies[mapId].length / 2; i++) {
                            if (spriteDefs[mapEnemies[mapId][i]] != null) {
                                for (int j = 0; j < imageMap[mapEnemies[mapId][i]].length; j++) {
                                    if (!isKept(imageMap[mapEnemies[mapId][i]][j], keptImages) && !isMarked(imageMap[mapEnemies[mapId][i]][j], loadedSets)) {
                                        images[imageMap[mapEnemies[mapId][i]][j]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        for (int i = mapEnemies[mapId].length / 2; i < mapEnemies[mapId].length * 3 / 4; i++) {
                            if (spriteDefs[mapEnemies[mapId][i]] != null) {
                                for (int j = 0; j < imageMap[mapEnemies[mapId][i]].length; j++) {
                                    if (!isKept(imageMap[mapEnemies[mapId][i]][j], keptImages) && !isMarked(imageMap[mapEnemies[mapId][i]][j], loadedSets)) {
                                        images[imageMap[mapEnemies[mapId][i]][j]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        for (int i = mapEnemies[mapId].length * 3 / 4; i < mapEnemies[mapId].length; i++) {
                            if (spriteDefs[mapEnemies[mapId][i]] != null) {
                                for (int j = 0; j < imageMap[mapEnemies[mapId][i]].length; j++) {
                                    if (!isKept(imageMap[mapEnemies[mapId][i]][j], keptImages) && !isMarked(imageMap[mapEnemies[mapId][i]][j], loadedSets)) {
                                        images[imageMap[mapEnemies[mapId][i]][j]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 9:
                        freeMemory();
                        break;
                    case 11:
                        loadObjects();
                        break;
                    case 13:
                        loadSprites(3);
                        markLoaded(loadedSets, setIds[3]);
                        break;
                    case 17:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    // gameFlags[115] picks the exit path. Values 1 and 2 go to scene 4 with
                    // different sub-states, and 3 goes back to scene 7. Any other value resets the
                    // counter and stays in scene 19, which starts the frame sequence over on the
                    // next call.
                    if (gameFlags[115] == 1) {
                        setState(sceneState, 4);
                        setState(subState, 1);
                        sendCommand(10, 0, -1, -1, -1, -1, -1, -1);
                        return;
                    }
                    if (gameFlags[115] == 2) {
                        sendCommand(1, player.activeMember, 0, -1, -1, -1, -1, -1);
                        sendCommand(58, player.activeMember, -1, -1, -1, -1, -1, 0);
                        setState(sceneState, 4);
                        setState(subState, 18);
                        return;
                    }
                    if (gameFlags[115] == 3) {
                        gameFlags[6] = 2;
                        storeCursor = 0;
                        player.frozen = false;
                        shiftList(indexList, storeCount, -1);
                        sendCommand(6, 0, -1, -1, -1, -1, -1, -1);
                        sendCommand(58, -1, -1, -1, -1, -1, -1, 2);
                        setState(sceneState, 7);
                        return;
                    }
                }
                break;
            case 20:
                sceneCounter[3] = 20;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[3]);
                        unloadSprites(3);
                        break;
                    case 3:
                        freeMemory();
                        break;
                    case 5:
                        loadObjects();
                        break;
                    case 7:
                        for (int i = 0; i < mapEnemies[mapId].length / 4; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 9:
                        for (int i = mapEnemies[mapId].length / 4; i < mapEnemies[mapId].length / 2; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 11:
                        for (int i = mapEnemies[mapId].length / 2; i < mapEnemies[mapId].length * 3 / 4; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 13:
                        for (int i = mapEnemies[mapId].length * 3 / 4; i < mapEnemies[mapId].length; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 15:
                        markLoaded(loadedSets, 999);
                        reloadObjects();
                        break;
                    case 17:
                        applyIndexList(loadedSets);
                        break;
                    case 19:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                // Scene 20 always ends in scene 7, whatever the value of gameFlags[115], and it
                // clears that value to 0 afterwards.
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    if (gameFlags[115] == 1) {
                        sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                    } else if (gameFlags[115] == 2) {
                        sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        menuCursor[2] = 0;
                        // For exit path 2 the view is scrolled by -7 before the camera is reset.
                        setKeyState(-7, 0);
                        resetCamera();
                    } else if (gameFlags[115] == 3) {
                        gameFlags[5] = 0;
                        player.frozen = false;
                    }
                    animationPaused = false;
                    // the menu or list that set busy is closed: play draws and takes keys again
                    busy = false;
                    gameFlags[115] = 0;
                    playMusic(tracks[0][0], -1, 1);
                    setState(sceneState, 7);
                    return;
                }
                break;
            case 24:
                // Scene 24 finishes in a single call. It resets the pause, counters, scroll and
                // camera, then goes straight to scene 7.
                animationPaused = false;
                sceneCounter[4] = 0;
                player.moveFlags &= 3;
                sceneCounter[2] = 0;
                scrollOffset = 0;
                resetCamera();
                sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                sendCommand(60, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                setState(sceneState, 7);
                return;
            case 27:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, 999);
                        unloadEnemies();
                        break;
                    case 3:
                        unloadObjects();
                        break;
                    case 5:
                        unmarkLoaded(loadedSets, setIds[3]);
                        unloadSprites(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadSprites(4);
                        break;
                    case 10:
                        freeMemory();
                        break;
                    case 13:
                        // gameFlags[26] chooses which image set loads, 5 when it is 0 and 6
                        // otherwise, and frame 35 uses the same flag to choose which event is
                        // sent.
                        if (gameFlags[26] == 0) {
                            loadSprites(5);
                            markLoaded(loadedSets, setIds[5]);
                            break;
                        }
                        loadSprites(6);
                        markLoaded(loadedSets, setIds[6]);
                        break;
                    case 25:
                        applyIndexList(loadedSets);
                        break;
                    case 35:
                        if (gameFlags[26] == 0) {
                            sendCommand(49, -1, -1, -1, -1, -1, -1, -1);
                            // The game is saved with slot argument 0 only on the path where
                            // gameFlags[26] is 0.
                            saveGame(0);
                            break;
                        }
                        sendCommand(50, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    case 37:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    playMusic(3, -1, 1);
                    setState(sceneState, 4);
                    setState(subState, 23);
                    // gameFlags[11] is set after the state change to sub-state 23.
                    gameFlags[11] = 1;
                    return;
                }
                break;
            case 28:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[5]);
                        unloadSprites(5);
                        break;
                    case 3:
                        loadObjects();
                        break;
                    case 6:
                        freeMemory();
                        break;
                    case 12:
                        loadSprites(4);
                        markLoaded(loadedSets, setIds[4]);
                        break;
                    case 14:
                        loadSprites(3);
                        markLoaded(loadedSets, setIds[3]);
                        break;
                    case 16:
                        sendCommand(4, player.activeMember, activeSlot[player.activeMember], -1, -1, -1, -1, -1);
                        break;
                    case 17:
                        applyIndexList(loadedSets);
                        break;
                    case 19:
                        loadTiles();
                        break;
                    case 21:
                        loadMapData(mapId);
                        gameFlags[20] = 0;
                        mapReady = false;
                        setCameraBounds(cameraOffset[0], mapWidth, mapHeight, cameraOffset[1]);
                        Entity.fill4(player.moveArea, 0, 0, mapWidth, mapHeight);
                        break;
                    case 23:
                        animationPaused = false;
                        sceneCounter[4] = 0;
                        spawnPoint[0] = 60;
                        spawnPoint[1] = mapStartRows[mapId] * 20;
                        MapObject.setPosition(player, spawnPoint[0], spawnPoint[1]);
                        cameraOffset = computeCamera(player);
                        break;
                    case 25:
                        for (int i = 0; i < mapEnemies[mapId].length; i++) {
                            spriteDefs[mapEnemies[mapId][i]] = new Entity(mapEnemies[mapId][i]);
                            // markLoaded runs once for each enemy here, while scene 13 calls it
                            // once after its loop.
                            markLoaded(loadedSets, 999);
                        }
                        break;
                    case 27:
                        for (int i = 0; i < mapEnemies[mapId].length / 4; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 29:
                        for (int i = mapEnemies[mapId].length / 4; i < mapEnemies[mapId].length / 2; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 31:
                        for (int i = mapEnemies[mapId].length / 2; i < mapEnemies[mapId].length * 3 / 4; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 33:
                        for (int i = mapEnemies[mapId].length * 3 / 4; i < mapEnemies[mapId].length; i++) {
                            loadEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 35:
                        // Unlike scene 13, this reload initialises every enemy in a single frame,
                        // and it does so only after all four load slices have run.
                        for (int i = 0; i < mapEnemies[mapId].length; i++) {
                            initEntity(mapEnemies[mapId][i]);
                        }
                        break;
                    case 37:
                        if (mapId >= 40) {
                            int town = mapId - 40;
                            if (partyTables[town] != null) {
                                parties = new Party[partyTables[town].length];
                                for (int j = 0; j < parties.length; j++) {
                                    parties[j] = (Party) createActor(partyTables[town][j][0], partyTables[town][j][2] * 20, partyTables[town][j][3] * 20,
                                            (byte) partyTables[town][j][1], partyTables[town][j][4] * 20, partyTables[town][j][5] * 20,
                                            partyTables[town][j][6] * 20, partyTables[town][j][7] * 20);
                                }
                            }
                        }
                        break;
                    case 38:
                        player.frameData = new int[40][16];
                        break;
                    case 39:
                        setFadeLevel(0);
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    freeMemory();
                    playMusic(musicTrackOf(mapId), -1, 1);
                    setState(sceneState, 7);
                    // Map 42 with progress[0][0] at 0 sets gameFlags[17] to 1 after the reload.
                    // Scene 7 checks for a value of 3 on that same map before starting its
                    // cutscene.
                    if (progress[0][0] == 0 && mapId == 42) {
                        gameFlags[17] = 1;
                        return;
                    }
                }
                break;
            case 29:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[6]);
                        unloadSprites(6);
                        break;
                    case 7:
                        freeMemory();
                        break;
                    case 12:
                        applyIndexList(loadedSets);
                        break;
                    case 14:
                        loadSprites(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 16:
                        loadSprites(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 18:
                        sendCommand(47, player.activeMember, gameFlags[46], -1, -1, -1, -1, -1);
                        break;
                    case 35:
                        // Unlike scene 16, this always moves mapId to the area's current progress
                        // entry and re-finds the stage, whatever the current stage is.
                        mapId = areaMaps[areaId][areaProgress[cursorState[0]][areaId][0]];
                        break;
                    case 37:
                        menuCursor[2] = 0;
                        currentStage[cursorState[0]] = findStage(areaId);
                        break;
                    case 39:
                        setFadeLevel(0);
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    freeMemory();
                    if (stageArea[currentStage[cursorState[0]]] != BASE_AREA && stageInfo[cursorState[0]][stageArea[currentStage[cursorState[0]]]][2] == 1) {
                        textVars[10] = 0;
                        textVars[11] = GameScreen2.measureWrappedLines(stageDescriptions[stageArea[currentStage[cursorState[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                    }
                    setState(sceneState, 4);
                    setState(subState, 6);
                    return;
                }
                break;
            case 30:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 5:
                        freeMemory();
                        break;
                    // Frames 16 and 18 both call applyIndexList.
                    case 16:
                    case 18:
                        applyIndexList(loadedSets);
                        break;
                    case 35:
                        gameFlags[5] = 0;
                        gameFlags[47] = 0;
                        // This centres the text in a 240-wide area. A text width of 200 gives a
                        // bannerX of 20. If the text is wider than 240 the value is negative.
                        bannerX = (240 - textWidth("Ch\u1ed1ng kh\u1ee7ng b\u1ed1 ho\u00e0n to\u00e0n chi\u1ebfn th\u1eafng!"))
                                / 2;
                        sendCommand(52, gameFlags[47], -1, -1, -1, -1, -1, -1);
                        break;
                    case 38:
                        setFadeLevel(0);
                        break;
                    default:
                        break;
                }
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    freeMemory();
                    // Scene 30 leads into scene 15, where the banner set up at frame 35 moves on
                    // each call.
                    setState(sceneState, 15);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawEntity(Entity entity) {
        // Entities with no sprites mapped for their kind are not drawn.
        if (GameBase.imageMap[entity.kind].length == 0) {
            return;
        }
        if (this.images[GameBase.imageMap[entity.kind][0]] == null || entity == null || this.spriteDefs[entity.kind] == null) return;
        // The vertical camera offset includes gameFlags[113]; drawing is clipped to a 240 by 310 area.
        this.renderer.drawActor(entity, this.images, this.spriteDefs[entity.kind].partRects, this.spriteDefs[entity.kind].frameParts, this.spriteDefs[entity.kind].frameTable, this.cameraOffset[0], this.cameraOffset[1] + this.gameFlags[113], 0, 0, 240, 310);
    }

    private boolean isLevelClear() {
        int n;
        if (this.enemies != null) {
            for (n = 0; n < this.enemies.length; ++n) {
                // Enemies with kind 53 or higher do not count toward clearing the level;
                // flag 0 marks an entity as finished.
                if (this.enemies[n].kind >= 53 || this.enemies[n].itemFlags[0]) continue;
                return false;
            }
        }
        if (this.monsters != null) {
            for (n = 0; n < this.monsters.length; ++n) {
                // Only monsters with flag 2 set and flag 0 clear block the clear.
                if (!this.monsters[n].itemFlags[2] || this.monsters[n].itemFlags[0]) continue;
                return false;
            }
        }
        return true;
    }

    private void updateActors() {
        int height;
        int j;
        int width;
        int i;
        if (this.enemies != null) {
            for (i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] == null) continue;
                if (this.isInView(this.enemies[i])) {
                    // On the listed levels, enemies with kind 47 or higher are not switched
                    // visible on screen unless exitShown is set; flag 2 is the visible/active flag
                    // used by every check below.
                    if (this.mapId != 3 && this.mapId != 7 && this.mapId != 17 && this.mapId != 19 && this.mapId != 21 && this.mapId != 30 || this.enemies[i].kind < 47 || this.exitShown) {
                        this.enemies[i].itemFlags[2] = true;
                    }
                } else {
                    this.enemies[i].itemFlags[2] = false;
                }
                if (this.enemies[i].alive && this.enemies[i].itemFlags[2] && !this.enemies[i].itemFlags[0]) {
                    // The player can only aim at targets in front: at least 20 units ahead
                    // horizontally, or ahead and more than 20 units off vertically.
                    if (this.player.autoTarget && (this.player.facing == 2 && this.player.x <= this.enemies[i].x - 20 || this.player.facing == 2 && this.player.x <= this.enemies[i].x && (this.player.y >= this.enemies[i].y + 20 || this.player.y <= this.enemies[i].y - 20) || this.player.facing == 1 && this.player.x >= this.enemies[i].x + 20 || this.player.facing == 1 && this.player.x >= this.enemies[i].x && (this.player.y >= this.enemies[i].y + 20 || this.player.y <= this.enemies[i].y - 20))) {
                        width = this.spriteDefs[this.enemies[i].kind].frameBounds[this.enemies[i].frameId][2] - this.spriteDefs[this.enemies[i].kind].frameBounds[this.enemies[i].frameId][0];
                        height = this.spriteDefs[this.enemies[i].kind].frameBounds[this.enemies[i].frameId][3] - this.spriteDefs[this.enemies[i].kind].frameBounds[this.enemies[i].frameId][1];
                        // Frames with zero width or height give no hittable area and are skipped
                        // as targets.
                        if (width != 0 && height != 0) {
                            // pendingPick is incremented before writing, so slot 0 of pickCandidates is
                            // never filled here and pickCandidates must have room for every candidate
                            // plus one.
                            ++this.pendingPick;
                            // Column 0 holds the target kind: 1 for enemies, parts and monsters, 2
                            // for turrets, 0 for bosses. Column 1 holds the squared distance and
                            // column 2 holds the hit chance.
                            this.pickCandidates[this.pendingPick][0] = 1;
                            this.pickCandidates[this.pendingPick][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.x, this.offsetY(this.player) + this.player.y, this.offsetX(this.enemies[i]) + this.enemies[i].x, this.offsetY(this.enemies[i]) + this.enemies[i].y);
                            this.pickCandidates[this.pendingPick][2] = this.aimAngleTo(this.player, this.enemies[i]);
                        }
                    }
                    // kind picks the behaviour: up to 46 ranged, 47 to 50 melee, 51 to 56
                    // flying.
                    if (this.enemies[i].kind <= 46) {
                        this.updateMover(this.enemies[i]);
                    } else if (this.enemies[i].kind >= 47 && this.enemies[i].kind <= 50) {
                        this.updateShooter(this.enemies[i]);
                    } else if (this.enemies[i].kind >= 51 && this.enemies[i].kind <= 56) {
                        this.updateState(this.enemies[i]);
                    }
                }
                // Only kind 51 to 53 carry parts. The parts are visible only while the owner
                // is visible and alive (hp[0] above 0).
                if (this.enemies[i].kind < 51 || this.enemies[i].kind > 53 || this.enemies[i].parts == null) continue;
                for (j = 0; j < this.enemies[i].parts.length; ++j) {
                    if (this.enemies[i].parts[j] == null) continue;
                    if (this.enemies[i].itemFlags[2] && this.enemies[i].hp[0] > 0 && this.isInView(this.enemies[i].parts[j])) {
                        this.enemies[i].parts[j].itemFlags[2] = true;
                    } else {
                        this.enemies[i].parts[j].itemFlags[2] = false;
                    }
                    if (!this.enemies[i].parts[j].alive || !this.enemies[i].parts[j].itemFlags[2] || this.enemies[i].parts[j].itemFlags[0]) continue;
                    if (this.player.autoTarget && (this.player.facing == 2 && this.player.x <= this.enemies[i].parts[j].x - 20 || this.player.facing == 2 && this.player.x <= this.enemies[i].parts[j].x && (this.player.y >= this.enemies[i].parts[j].y + 20 || this.player.y <= this.enemies[i].parts[j].y - 20) || this.player.facing == 1 && this.player.x >= this.enemies[i].parts[j].x + 20 || this.player.facing == 1 && this.player.x >= this.enemies[i].parts[j].x && (this.player.y >= this.enemies[i].parts[j].y + 20 || this.player.y <= this.enemies[i].parts[j].y - 20))) {
                        width = this.spriteDefs[this.enemies[i].parts[j].kind].frameBounds[this.enemies[i].parts[j].frameId][2] - this.spriteDefs[this.enemies[i].parts[j].kind].frameBounds[this.enemies[i].parts[j].frameId][0];
                        height = this.spriteDefs[this.enemies[i].parts[j].kind].frameBounds[this.enemies[i].parts[j].frameId][3] - this.spriteDefs[this.enemies[i].parts[j].kind].frameBounds[this.enemies[i].parts[j].frameId][1];
                        if (width != 0 && height != 0) {
                            ++this.pendingPick;
                            this.pickCandidates[this.pendingPick][0] = 1;
                            this.pickCandidates[this.pendingPick][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.x, this.offsetY(this.player) + this.player.y, this.offsetX(this.enemies[i].parts[j]) + this.enemies[i].parts[j].x, this.offsetY(this.enemies[i].parts[j]) + this.enemies[i].parts[j].y);
                            this.pickCandidates[this.pendingPick][2] = this.aimAngleTo(this.player, this.enemies[i].parts[j]);
                        }
                    }
                    if (this.enemies[i].parts[j].kind > 46) continue;
                    this.updateMover(this.enemies[i].parts[j]);
                }
            }
        }
        if (this.monsters != null) {
            for (i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null) continue;
                if (this.isInView(this.monsters[i])) {
                    this.monsters[i].itemFlags[2] = true;
                } else {
                    this.monsters[i].itemFlags[2] = false;
                }
                if (!this.monsters[i].alive || !this.monsters[i].itemFlags[2] || this.monsters[i].itemFlags[0]) continue;
                if (this.player.autoTarget && (this.player.facing == 2 && this.player.x <= this.monsters[i].x - 20 || this.player.facing == 2 && this.player.x <= this.monsters[i].x && (this.player.y >= this.monsters[i].y + 20 || this.player.y <= this.monsters[i].y - 20) || this.player.facing == 1 && this.player.x >= this.monsters[i].x + 20 || this.player.facing == 1 && this.player.x >= this.monsters[i].x && (this.player.y >= this.monsters[i].y + 20 || this.player.y <= this.monsters[i].y - 20))) {
                    width = this.spriteDefs[this.monsters[i].kind].frameBounds[this.monsters[i].frameId][2] - this.spriteDefs[this.monsters[i].kind].frameBounds[this.monsters[i].frameId][0];
                    height = this.spriteDefs[this.monsters[i].kind].frameBounds[this.monsters[i].frameId][3] - this.spriteDefs[this.monsters[i].kind].frameBounds[this.monsters[i].frameId][1];
                    if (width != 0 && height != 0) {
                        ++this.pendingPick;
                        this.pickCandidates[this.pendingPick][0] = 1;
                        this.pickCandidates[this.pendingPick][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.x, this.offsetY(this.player) + this.player.y, this.offsetX(this.monsters[i]) + this.monsters[i].x, this.offsetY(this.monsters[i]) + this.monsters[i].y);
                        this.pickCandidates[this.pendingPick][2] = this.aimAngleTo(this.player, this.monsters[i]);
                    }
                }
                if (this.monsters[i].kind > 46) continue;
                this.updateMover(this.monsters[i]);
            }
        }
        if (this.turrets != null) {
            for (i = 0; i < this.turrets.length; ++i) {
                if (this.turrets[i] == null) continue;
                if (this.isInView(this.turrets[i])) {
                    this.turrets[i].itemFlags[2] = true;
                } else {
                    this.turrets[i].itemFlags[2] = false;
                }
                if (!this.turrets[i].alive || !this.turrets[i].itemFlags[2] || this.turrets[i].itemFlags[0]) continue;
                if (this.player.autoTarget && (this.player.facing == 2 && this.player.x <= this.turrets[i].x - 20 || this.player.facing == 2 && this.player.x <= this.turrets[i].x && (this.player.y >= this.turrets[i].y + 20 || this.player.y <= this.turrets[i].y - 20) || this.player.facing == 1 && this.player.x >= this.turrets[i].x + 20 || this.player.facing == 1 && this.player.x >= this.turrets[i].x && (this.player.y >= this.turrets[i].y + 20 || this.player.y <= this.turrets[i].y - 20))) {
                    width = this.spriteDefs[this.turrets[i].kind].frameBounds[this.turrets[i].frameId][2] - this.spriteDefs[this.turrets[i].kind].frameBounds[this.turrets[i].frameId][0];
                    height = this.spriteDefs[this.turrets[i].kind].frameBounds[this.turrets[i].frameId][3] - this.spriteDefs[this.turrets[i].kind].frameBounds[this.turrets[i].frameId][1];
                    if (width != 0 && height != 0) {
                        ++this.pendingPick;
                        this.pickCandidates[this.pendingPick][0] = 2;
                        this.pickCandidates[this.pendingPick][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.x, this.offsetY(this.player) + this.player.y, this.offsetX(this.turrets[i]) + this.turrets[i].x, this.offsetY(this.turrets[i]) + this.turrets[i].y);
                        this.pickCandidates[this.pendingPick][2] = this.aimAngleTo(this.player, this.turrets[i]);
                    }
                }
                this.updateDormant(this.turrets[i]);
            }
        }
        if (this.bosses != null) {
            for (i = 0; i < this.bosses.length; ++i) {
                if (this.bosses[i] == null) continue;
                if (this.isInView(this.bosses[i])) {
                    this.bosses[i].itemFlags[2] = true;
                } else {
                    this.bosses[i].itemFlags[2] = false;
                }
                if (!this.bosses[i].alive || !this.bosses[i].itemFlags[2] || this.bosses[i].itemFlags[0]) continue;
                if (this.player.autoTarget && (this.player.facing == 2 && this.player.x <= this.bosses[i].x - 20 || this.player.facing == 2 && this.player.x <= this.bosses[i].x && (this.player.y >= this.bosses[i].y + 20 || this.player.y <= this.bosses[i].y - 20) || this.player.facing == 1 && this.player.x >= this.bosses[i].x + 20 || this.player.facing == 1 && this.player.x >= this.bosses[i].x && (this.player.y >= this.bosses[i].y + 20 || this.player.y <= this.bosses[i].y - 20))) {
                    width = this.spriteDefs[this.bosses[i].kind].frameBounds[this.bosses[i].frameId][2] - this.spriteDefs[this.bosses[i].kind].frameBounds[this.bosses[i].frameId][0];
                    height = this.spriteDefs[this.bosses[i].kind].frameBounds[this.bosses[i].frameId][3] - this.spriteDefs[this.bosses[i].kind].frameBounds[this.bosses[i].frameId][1];
                    if (width != 0 && height != 0) {
                        ++this.pendingPick;
                        this.pickCandidates[this.pendingPick][0] = 0;
                        this.pickCandidates[this.pendingPick][1] = GameUtil.distanceSquared(this.offsetX(this.player) + this.player.x, this.offsetY(this.player) + this.player.y, this.offsetX(this.bosses[i]) + this.bosses[i].x, this.offsetY(this.bosses[i]) + this.bosses[i].y);
                        this.pickCandidates[this.pendingPick][2] = this.aimAngleTo(this.player, this.bosses[i]);
                    }
                }
                this.updateDormant(this.bosses[i]);
            }
        }
    }

    private void updateActor(Party party, int index) {
        int boxW;
        if (party == null) {
            return;
        }
        if (party.alive && party.itemFlags[2]) {
            this.drawEntity(party);
            this.drawDrops(party);
        }
        int boxX = 0;
        int boxY = 0;
        boxW = 0;
        int boxH = 0;
        if (party.hp[0] > 0 && party.alive && party.itemFlags[2]) {
            boxW = this.spriteDefs[party.kind].collisionRects[party.frameId][2] - this.spriteDefs[party.kind].collisionRects[party.frameId][0];
            boxH = this.spriteDefs[party.kind].collisionRects[party.frameId][3] - this.spriteDefs[party.kind].collisionRects[party.frameId][1];
            // Facing direction 1 mirrors the collision rect, so the left edge is measured from the
            // right bound.
            boxX = party.facing == 1 ? party.x - this.spriteDefs[party.kind].collisionRects[party.frameId][2] : party.x + this.spriteDefs[party.kind].collisionRects[party.frameId][0];
            boxY = party.y - this.spriteDefs[party.kind].collisionRects[party.frameId][1];
            // Enemy damage grows with how far the enemy's level exceeds the player's, clamped to
            // 0..7 extra tenths, then is randomised by ±10%. Example: attack 100, gap 3, roll 100
            // gives 100*13*100/1000 = 130.
            int damage = party.attack * (10 + (party.level - this.player.memberLevels[this.player.activeMember] > 7 ? 7 : (party.level - this.player.memberLevels[this.player.activeMember] < 0 ? 0 : party.level - this.player.memberLevels[this.player.activeMember]))) * GameUtil.randomInRange(90, 110) / 1000;
            // Damage is clamped to 1..9999 so a hit always does something and fits the display.
            damage = damage < 1 ? 1 : (damage > 9999 ? 9999 : damage);
            // While progress[0][0] is zero every enemy hit deals exactly 1.
            if (this.progress[0][0] == 0) {
                damage = 1;
            }
            if (this.resolveHit(this.player, party.bounds, boxX, boxY, boxW, boxH, damage, 0, 0, this.player.memberHp[this.player.activeMember][0]) == 1000) {
                this.startAnimation(this.player, 20, 1, this.player.x, this.player.y - this.spriteDefs[0].frameBounds[this.player.frameId][1], this.player.facing, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                this.playOnce(79, 1, 1);
                this.showFloatingValue(this.player.x + 10, this.player.y - this.spriteDefs[0].frameBounds[this.player.frameId][1] + 8, this.player, this.gameFlags[52], 6, 105, 8, damage);
                // gameFlags[52] counts down from 9 to 5 and wraps, rotating the floating damage-number
                // slots.
                this.gameFlags[52] = (short)(this.gameFlags[52] - 1);
                if (this.gameFlags[52] < 5) {
                    this.gameFlags[52] = 9;
                }
                this.onPlayerHit(-1, damage);
            }
        }
        if (this.player.striking) {
            boxW = this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][2] - this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][0];
            boxH = this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][3] - this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][1];
            boxX = this.player.facing == 1 ? this.player.x - this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][2] : this.player.x + this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][0];
            boxY = this.player.y - this.spriteDefs[this.player.kind].collisionRects[this.player.frameId][1];
            int strikeDamage = 0;
            if (party.kind >= 47 && party.kind <= 56) {
                // Against kind 47 to 56 the player's damage uses a base of level²/30+30,
                // reduced by a tenth for each level the player is below the target, down to 3/10
                // at a gap of 7 or more, and randomised by ±10%. Other targets from 2 to 46 take
                // their hp[1] instead.
                strikeDamage = (this.player.memberLevels[this.player.activeMember] * this.player.memberLevels[this.player.activeMember] / 30 + 30) * (10 + (this.player.memberLevels[this.player.activeMember] - party.level > 0 ? 0 : (this.player.memberLevels[this.player.activeMember] - party.level < -7 ? -7 : this.player.memberLevels[this.player.activeMember] - party.level))) * GameUtil.randomInRange(90, 110) / 1000;
            } else if (party.kind >= 2 && party.kind < 47) {
                strikeDamage = party.hp[1];
            }
            if (this.resolveHit(party, this.player.bounds, boxX, boxY, boxW, boxH, strikeDamage > 9999 ? 9999 : (strikeDamage < 1 ? 1 : strikeDamage), 0, 0, party.hp[0]) == 1000) {
                if (party.kind >= 47 && party.kind <= 56) {
                    // gameFlags[4] records the index of the melee target just hit and is reset to -1
                    // below once it dies.
                    this.gameFlags[4] = (short)index;
                }
                // hp[0] holds the target's remaining health, so reaching zero here means the
                // target was killed by this hit.
                if (party.hp[0] <= 0) {
                    this.setState(party.hitBox, 2);
                    party.paused = true;
                    party.score = 0;
                    party.moveFlags = 0;
                    party.pending = -1;
                    this.counters[3]++;
                    this.gameFlags[4] = -1;
                }
                this.startAnimation(party, 8, 1, party.x, party.y - this.spriteDefs[party.kind].frameBounds[party.frameId][3] + (this.spriteDefs[party.kind].frameBounds[party.frameId][3] - this.spriteDefs[party.kind].frameBounds[party.frameId][1]) / 2, 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                this.playOnce(79, 1, 1);
                this.showFloatingValue(party.x, party.y - this.spriteDefs[party.kind].frameBounds[party.frameId][3] + (this.spriteDefs[party.kind].frameBounds[party.frameId][3] - this.spriteDefs[party.kind].frameBounds[party.frameId][1]) / 2, party, party.levelCounts[9], 6, 105, 8, this.player.memberLevels[this.player.activeMember] * this.player.memberLevels[this.player.activeMember] / 30 + 30);
                // levelCounts[9] cycles 0..8 to pick the damage-number slot for this target.
                party.levelCounts[9]++;
                if (party.levelCounts[9] > 8) {
                    party.levelCounts[9] = 0;
                }
            }
        }
        this.fireShots(party);
        // Parts of kind 51 to 53 act only while their owner is alive; each part is handled
        // by a recursive call using its own index.
        if (party.kind >= 51 && party.kind <= 53 && party.parts != null && party.hp[0] > 0) {
            for (int i = 0; i < party.parts.length; ++i) {
                if (party.parts[i] == null) continue;
                this.updateActor(party.parts[i], i);
                this.fireShots(party.parts[i]);
            }
        }
    }

    // Returns 1000 when the hit connects, 3000 when it is ignored.
    private short resolveHit(Entity entity, int[] box, int x, int y, int w, int h, int damage, int source, int reportOnly, int targetHp) {
        int kind = entity.kind;
        short result = 3000;
        // Entities with kind at or below 63 cannot be hit when targetHp is zero; for most callers
        // targetHp carries the target's remaining health or hp[0], so a target already at zero is
        // ignored.
        if (kind <= 63 && targetHp == 0) {
            return 3000;
        }
        if (entity.kind == 0) {
            // While the player's animIndex slot 0 holds any of the knockdownAnims, every hit on the
            // player is ignored and invulnerable is latched true, so later hits stay ignored even after
            // that item changes.
            for (int i = 0; i < this.knockdownAnims.length; ++i) {
                if (this.player.animIndex[0] != this.knockdownAnims[i]) continue;
                if (this.player.animIndex[0] == 27 || this.player.animIndex[0] == 57) {
                    this.gameFlags[49] = 0;
                    this.gameFlags[83] = 16;
                }
                this.invulnerable = true;
                return 3000;
            }
            if (this.invulnerable) {
                return 3000;
            }
        }
        // Past the early return, the range check runs only for hittable targets.
        if (kind > 63 || targetHp > 0) {
            result = (short)this.checkCollision(box, x, y, w, h, entity.bounds, entity.facing == 2 ? entity.x + this.spriteDefs[kind].frameBounds[entity.frameId][0] : entity.x - this.spriteDefs[kind].frameBounds[entity.frameId][2], entity.y - this.spriteDefs[kind].frameBounds[entity.frameId][1], this.spriteDefs[kind].frameBounds[entity.frameId][2] - this.spriteDefs[kind].frameBounds[entity.frameId][0], this.spriteDefs[kind].frameBounds[entity.frameId][3] - this.spriteDefs[kind].frameBounds[entity.frameId][1], 4);
        }
        // Damage is applied only when the range check returned 1000 and reportOnly is zero; a
        // nonzero reportOnly reports the hit without changing memberHp or hp.
        if (result == 1000 && reportOnly == 0) {
            int dealt = 0;
            // Only kind 0 or below and 2 to 78 receive damage; kind 1 and anything
            // above 78 keep dealt at zero.
            if (entity.kind <= 0) {
                dealt = damage;
            } else if (entity.kind >= 2 && entity.kind <= 78) {
                dealt = damage;
            }
            if (entity.kind <= 63) {
                if (entity.kind == 0) {
                    // When equipped slot 1 is in use (not -1), its field 6 absorbs damage first; only
                    // the overflow past zero is not carried, the full dealt is then taken from
                    // memberHp.
                    if (this.equipped[this.player.activeMember][1][0] != -1) {
                        if (this.equipped[this.player.activeMember][1][6] - dealt > 0) {
                            this.equipped[this.player.activeMember][1][6] -= dealt;
                        } else {
                            this.equipped[this.player.activeMember][1][6] = 0;
                            if (this.player.memberHp[this.player.activeMember][0] - dealt > 0) {
                                this.player.memberHp[this.player.activeMember][0] -= dealt;
                            } else if (this.progress[0][0] == 0) {
                                this.player.memberHp[this.player.activeMember][0] = 1;
                            } else {
                                this.player.memberHp[this.player.activeMember][0] = 0;
                            }
                        }
                    } else if (this.player.memberHp[this.player.activeMember][0] - dealt > 0) {
                        this.player.memberHp[this.player.activeMember][0] -= dealt;
                    } else if (this.progress[0][0] == 0) {
                        this.player.memberHp[this.player.activeMember][0] = 1;
                    } else {
                        this.player.memberHp[this.player.activeMember][0] = 0;
                    }
                    // Each point of damage taken while rage is positive adds one to killCount and
                    // drains two points of rage, floored at 0.
                    if (this.rage > 0) {
                        this.killCount += dealt;
                        this.rage -= dealt << 1;
                        this.rage = this.rage < 0 ? 0 : this.rage;
                    } else {
                        this.rage = 0;
                    }
                } else if (entity.hp[0] - dealt > 0) {
                    entity.hp[0] -= dealt;
                } else {
                    entity.hp[0] = 0;
                    // history[16] marks the kill as rewarded, so experience is granted once even
                    // if the entity is hit again at zero hp.
                    if (entity.history[16] == 0) {
                        entity.history[16] = 1;
                        // Experience shrinks by a fifth for each level the player is above the
                        // target, clamped to 0..4 levels: a gap of 2 gives 3/5 of the base, a gap
                        // of 5 or more gives 1/5. The result is then scaled by the summed bonus
                        // percentages.
                        int xp = this.killExperience(entity, this.killXpBase, this.killXpPerLevel) * (5 - (this.player.memberLevels[this.player.activeMember] - ((Party)entity).level < 1 ? 0 : (this.player.memberLevels[this.player.activeMember] - ((Party)entity).level <= 4 ? this.player.memberLevels[this.player.activeMember] - ((Party)entity).level : 4))) / 5 * (this.baseStats[4] + this.bonusStats[4]) / 100;
                        this.player.levelProgress[this.player.activeMember] += xp;
                        this.startPlayerEffect(this.gameFlags[86], 27, 79);
                        this.showFloatingValue(this.player.x + 10, this.player.y - this.spriteDefs[0].frameBounds[this.player.frameId][1] + 8, this.player, this.gameFlags[86], 6, 45, 8, xp);
                        // gameFlags[86] cycles through 0, 1, 2 to pick the next floating-number slot.
                        this.gameFlags[86]++;
                        if (this.gameFlags[86] > 2) {
                            this.gameFlags[86] = 0;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static int[] shot = null;

    /**
     * Advances every live shot owned by the entity one tick: it tests each shot against its
     * targets, applies damage, turns spent shots into their end effect, moves them and steps their
     * animation. The shot arrays are stored as shotSlots[type][index]. A null shotSlots or a null
     * row is skipped.
     */
    private void updateSprites(Entity entity) {
        int moved = 0; // set once a shot has been advanced by the switch below
        if (entity.shotSlots == null) {
            return;
        }
        for (int type = 0; type < entity.shotSlots.length; type++) {
            if (entity.shotSlots[type] != null) {
                for (int index = 0; index < entity.shotSlots[type].length; index++) {
                    // Each shot's int array is loaded into the static shot, and every
                    // later step reads and writes through it. The same field therefore always
                    // refers to the shot being processed, and the method must not run
                    // re-entrantly. Only shots whose slot 0 equals 1 are processed.
                    if ((shot = entity.shotSlots[type][index])[0] == 1) {
                        // The facing is captured before the type switch below, so the move step
                        // uses the facing the shot had at the start of the tick.
                        int facing = shot[5];
                        // This is the collision-rect index for the shot's current object type,
                        // animation and frame. Every branch that changes slot 11, slot 7 or slot 6
                        // recomputes it, because the hit boxes passed to resolveHit further
                        // down read from this value.
                        short rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                        // Entities other than kind 0 and kinds 57 to 59 fire at the player and
                        // companions. Kind 0 and kinds 57 to 59 go to the else branch, where only
                        // kind 0 gets the special handling and all of them are tested against
                        // enemies, monsters, turrets and bosses.
                        if (entity.kind != 0 && (entity.kind < 57 || entity.kind > 59)) {
                            // For this fixed set of types, a result below 3000 from measureHit
                            // turns the shot straight into its end effect before any hit test. Any
                            // remaining pierce count is cleared first, so the conversion below can
                            // fire.
                            if ((type == 19 || type == 20 || type == 23 || type == 25 || type == 28 || type == 35 || type == 39
                                    || type == 41 || type == 42 || type == 43 || type == 45 || type == 46)
                                    && measureHit(2, shot[3], shot[4], shot[11], shot[6], shot[7]) < 3000) {
                                if (shot[16] > 0) {
                                    shot[16] = 0;
                                }
                                // Conversion to an end effect: the origin and position move to the
                                // centre of the current hit rect. The shot becomes object type 95
                                // with a fresh animation, and slot 16 becomes -1 so it is never
                                // counted down or converted again.
                                if (shot[16] == 0 && shot[17] == 1) {
                                    shot[1] = shot[3] + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                    shot[2] = shot[4] - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                            - (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2;
                                    shot[3] = shot[1];
                                    shot[4] = shot[2];
                                    shot[6] = 0;
                                    shot[12] = 0;
                                    shot[13] = 0;
                                    shot[19] = 0;
                                    shot[11] = 95;
                                    shot[16] = -1;
                                    // hitEffectAnim must be called after slot 11 is set to 95,
                                    // because the frame table lookup two lines down is indexed
                                    // under type 95.
                                    shot[7] = hitEffectAnim(type);
                                    playOnce(shot[11], shot[7], 1);
                                    rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                    shaking = true;
                                    shakeTick = 0;
                                }
                            }
                            int rawDamage;
                            // Damage to the player is the shot power in slot 15 times (10 + level
                            // gap) times a random 90 to 110 percent, divided by 1000. The gap is
                            // the entity's level minus the current party's level, clamped to 0..7,
                            // so the multiplier runs from 10 to 17. The result is then clamped to
                            // 1..9999. For example, power 50 with a gap of 3 and a roll of 100
                            // gives 50 * 13 * 100 / 1000 = 65.
                            int damage = (rawDamage = shot[15] * (10 + (((Party) entity).level - player.memberLevels[player.activeMember] > 7 ? 7
                                    : ((Party) entity).level - player.memberLevels[player.activeMember] < 0 ? 0 : ((Party) entity).level - player.memberLevels[player.activeMember]))
                                    * GameUtil.randomInRange(90, 110) / 1000) < 1 ? 1 : rawDamage > 9999 ? 9999 : rawDamage;
                            // When progress[0][0] is 0, every hit on the player deals exactly
                            // 1, whatever the computed value.
                            if (progress[0][0] == 0) {
                                damage = 1;
                            }
                            // The hit box depends on facing. For facing 2 it extends from x plus
                            // the left edge of the rect. Otherwise it is mirrored, starting at x
                            // minus the right edge. Width and height come from the rect's edges. A
                            // hit is reported as a return value of exactly 1000.
                            if (resolveHit(player, shotBox,
                                    shot[5] == 2
                                        ? shot[3] + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                        : shot[3] - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                    shot[4] - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                    spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                    spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                    damage, 2, 0,
                                    player.memberHp[player.activeMember][0]) == 1000) {
                                // The damage number pops up at a random spot near the player: x
                                // within 10 of player.x, and y between 28 and 40 below player.y.
                                showFloatingValue(GameUtil.randomInRange(player.x - 10, player.x + 10), player.y + GameUtil.randomInRange(28, 40),
                                        player, gameFlags[52], 6, 105, 8, damage);
                                // Slot 52 cycles 9, 8, 7, 6, 5 and then back to 9, so successive
                                // popups use different sprite slots.
                                gameFlags[52]--;
                                if (gameFlags[52] < 5) {
                                    gameFlags[52] = 9;
                                }
                                onPlayerHit(type, damage);
                                // A shot that is not already an end effect loses all pierce count
                                // when it hits the player, so it always ends or converts here.
                                if (shot[11] != 95) {
                                    shot[16] = 0;
                                }
                                if (shot[16] == 0 && shot[17] == 1) {
                                    shot[1] = shot[3] + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                    // The y centre here subtracts the bottom edge (index 3) and
                                    // adds half the height. This differs from the pre-hit
                                    // conversion above, which subtracts the top edge and half the
                                    // height.
                                    shot[2] = shot[4] - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            + (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2;
                                    shot[3] = shot[1];
                                    shot[4] = shot[2];
                                    shot[6] = 0;
                                    shot[12] = 0;
                                    shot[13] = 0;
                                    shot[19] = 0;
                                    shot[16] = -1;
                                    // Type 31 is in this list but not in the pre-hit list above.
                                    // Types outside the list become object 79 with animation 0.
                                    // Listed types become object 95 with a type-specific hit
                                    // animation.
                                    if (type != 19 && type != 20 && type != 23 && type != 25 && type != 28 && type != 31 && type != 35
                                            && type != 39 && type != 41 && type != 42 && type != 43 && type != 45 && type != 46) {
                                        shot[11] = 79;
                                        shot[7] = 0;
                                    } else {
                                        shot[11] = 95;
                                        shot[7] = hitEffectAnim(type);
                                        shaking = true;
                                        shakeTick = 0;
                                        shakeOffset = 0;
                                    }
                                    playOnce(shot[11], shot[7], 1);
                                    rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                }
                            }
                            // Companions are tested only when itemFlags[2] is set. The damage argument
                            // passed here is 0.
                            if (companions != null) {
                                for (int j = 0; j < companions.length; j++) {
                                    if (companions[j].itemFlags[2] && resolveHit(companions[j], shotBox,
                                            shot[5] == 2
                                                ? shot[3] + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                : shot[3] - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                            shot[4] - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            0, 2, shot[19],
                                            companions[j].hp[0]) == 1000) {
                                        // A shot with pierce count left loses one per companion
                                        // hit. At 0 it is deactivated (slots 0 and 14 cleared). At
                                        // -1, meaning already an end effect, it is left alone.
                                        if (shot[16] != -1) {
                                            if (shot[16] > 0) {
                                                shot[16]--;
                                            } else {
                                                shot[0] = 0;
                                                shot[14] = 0;
                                            }
                                        }
                                        // Unlisted types spawn a small effect (object 79,
                                        // animation 3) on the companion. The listed types instead
                                        // convert in place below.
                                        if (type != 19 && type != 20 && type != 23 && type != 25 && type != 28 && type != 35
                                                && type != 39 && type != 41 && type != 42 && type != 43 && type != 45 && type != 46) {
                                            startAnimation(companions[j], gameFlags[90], 3, shot[3], shot[4], 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                                            playOnce(79, 3, 1);
                                        }
                                        // Slot 90 cycles 0 to 5, so up to six of these effects can
                                        // be alive at once.
                                        gameFlags[90]++;
                                        if (gameFlags[90] > 5) {
                                            gameFlags[90] = 0;
                                        }
                                        if ((type == 19 || type == 20 || type == 23 || type == 25 || type == 28 || type == 35
                                                || type == 39 || type == 41 || type == 42 || type == 43 || type == 45 || type == 46)
                                                && shot[16] == 0 && shot[17] == 1) {
                                            shot[1] = shot[3] + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                    + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                            shot[2] = shot[4] - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                                    + (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2;
                                            shot[3] = shot[1];
                                            shot[4] = shot[2];
                                            shot[6] = 0;
                                            shot[12] = 0;
                                            shot[13] = 0;
                                            shot[19] = 0;
                                            shot[16] = -1;
                                            shot[11] = 95;
                                            shot[7] = hitEffectAnim(type);
                                            playOnce(shot[11], shot[7], 1);
                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                            shaking = true;
                                            shakeTick = 0;
                                            shakeOffset = 0;
                                        }
                                    }
                                    // When a shot ends, the remaining companions are not tested,
                                    // so one shot never registers past its last allowed hit.
                                    if (shot[0] == 0) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (entity.kind == 0) {
                                // For kind 0 shots, a result below 3000 from measureHit counts as
                                // striking something before any target test. Types 6 to 10 lose
                                // one pierce count per tick while this holds, or end once the
                                // count is 0.
                                if (measureHit(2, shot[3], shot[4], shot[11], shot[6], shot[7]) < 3000) {
                                    if (type > 5 && type <= 10 && shot[16] != -1) {
                                        if (shot[16] > 0) {
                                            // A type 10 shot in animation 4 keeps its count except
                                            // on frame 7, so the count drops at most once per play
                                            // of that animation.
                                            if (type != 10 || shot[7] != 4 || shot[6] == 7) {
                                                shot[16]--;
                                            }
                                        } else {
                                            shot[0] = 0;
                                            shot[14] = 0;
                                        }
                                    }
                                    // With exactly 1 pierce left, type 9 and type 10 in animation
                                    // 3 switch to their next animation (slot 7 plus 1) at the
                                    // centre of the current rect, instead of ending.
                                    if (shot[16] == 1) {
                                        if (type == 9 || type == 10 && shot[7] == 3) {
                                            shot[1] = shot[3]
                                                    + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                    + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                            // This adjusts the stored y origin by the rect's top
                                            // edge and full height rather than recomputing it from
                                            // the position, so it depends on slot 2's previous
                                            // value.
                                            shot[2] += 0 - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                                    - (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]);
                                            shot[3] = shot[1];
                                            shot[4] = shot[2];
                                            shot[6] = 0;
                                            shot[13] = 1;
                                            shot[7] = shot[7] + 1;
                                            playOnce(shot[11], shot[7], 1);
                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                        }
                                    } else if (shot[16] == 0 && shot[17] == 1) {
                                        shot[1] = shot[3]
                                                + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                        shot[2] = shot[4]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                + (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2;
                                        shot[3] = shot[1];
                                        shot[4] = shot[2];
                                        shot[6] = 0;
                                        shot[12] = 0;
                                        shot[13] = 0;
                                        shot[19] = 0;
                                        shot[11] = 95;
                                        shot[16] = -1;
                                        // The end-effect animation depends on the shot type. Types
                                        // 8 to 10 use the current party's lookup entry. Types 6
                                        // and 7 use row 1 and row 0 of rocketBlastAnims, indexed by the
                                        // equipped weapon's entry 3. Any other type keeps whatever
                                        // slot 7 held.
                                        if (type >= 8 && type <= 10) {
                                            shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                        } else if (type == 6) {
                                            shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                        } else if (type == 7) {
                                            shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                        }
                                        shaking = true;
                                        playOnce(shot[11], shot[7], 1);
                                        rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                        shakeTick = 0;
                                        shakeOffset = 0;
                                    }
                                }
                                // A type 9 shot holding its last pierce converts on reaching frame
                                // 16, whether or not it hit anything.
                                if (type == 9 && shot[16] == 1 && shot[6] == 16) {
                                    shot[16] = 0;
                                    if (shot[16] == 0 && shot[17] == 1) {
                                        shot[1] = shot[3]
                                                + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                + (spriteDefs[shot[11]].collisionRects[rectIndex][2] - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2;
                                        shot[2] = shot[4]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                                + (spriteDefs[shot[11]].collisionRects[rectIndex][3] - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2;
                                        shot[3] = shot[1];
                                        shot[4] = shot[2];
                                        shot[6] = 0;
                                        shot[12] = 0;
                                        shot[13] = 0;
                                        shot[19] = 0;
                                        shot[11] = 95;
                                        shot[16] = -1;
                                        shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                        playOnce(shot[11], shot[7], 1);
                                        rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                        shaking = true;
                                        shakeTick = 0;
                                        shakeOffset = 0;
                                    }
                                }
                            }
                            // Each enemy is tested in turn. Damage is rolled before the collision
                            // test, so a critical roll is consumed even on a miss.
                            if (enemies != null) {
                                for (int j = 0; j < enemies.length; j++) {
                                    int targetKind = enemies[j].kind;
                                    // A successful roll doubles the damage and sets slot 18 to 1,
                                    // which selects the critical popup and effect below. The shift
                                    // applies after the division by 1000.
                                    if (rollCritical()) {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - enemies[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - enemies[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - enemies[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        shot[18] = 1;
                                    } else {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - enemies[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - enemies[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - enemies[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        shot[18] = 0;
                                    }
                                    // Only enemies that are alive, have itemFlags[2] set and were
                                    // not already hit this frame are tested. The damage sent is
                                    // clamped to 1..9999.
                                    if (enemies[j].alive && enemies[j].itemFlags[2]) {
                                        if (!enemies[j].hitThisFrame && resolveHit(enemies[j],
                                                    shotBox,
                                                    shot[5] == 2
                                                        ? shot[3]
                                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                        : shot[3]
                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                                    shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                                    spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                                    spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                                    hitDamage > 9999 ? 9999
                                                        : hitDamage < 1 ? 1 : hitDamage,
                                                    2,
                                                    shot[19],
                                                    enemies[j].hp[0]) == 1000) {
                                            // Types 2 and 3 mark the target as hit this frame.
                                            // This stops a lingering shot from striking the same
                                            // target on every tick until the flags are reset at
                                            // the end of the method.
                                            if (type == 2 || type == 3) {
                                                enemies[j].hitThisFrame = true;
                                            }
                                            // For enemies of kind 47 to 56, the index of the last
                                            // one hit is stored in slot 4.
                                            if (enemies[j].kind >= 47 && enemies[j].kind <= 56) {
                                                gameFlags[4] = (short) j;
                                            }
                                            if (shot[16] != -1) {
                                                if (shot[16] > 0) {
                                                    // Type 10 keeps its pierce count on enemy hits.
                                                    // Types 2 and 3 never end on a hit, even at count 0.
                                                    if (type != 10) {
                                                        shot[16]--;
                                                    }
                                                } else if (type != 2 && type != 3) {
                                                    shot[0] = 0;
                                                    shot[14] = 0;
                                                }
                                            }
                                            if (shot[16] == 1) {
                                                if (type == 9) {
                                                    shot[1] = shot[3]
                                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                    shot[2] = shot[4]
                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                    shot[3] = shot[1];
                                                    shot[4] = shot[2];
                                                    shot[6] = 0;
                                                    shot[13] = 2;
                                                    shot[7] = shot[7] + 1;
                                                    playOnce(shot[11], shot[7], 1);
                                                    rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                                }
                                            } else if (shot[16] == 0 && shot[17] == 1) {
                                                shot[1] = shot[3]
                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                shot[2] = shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                shot[3] = shot[1];
                                                shot[4] = shot[2];
                                                shot[6] = 0;
                                                shot[12] = 0;
                                                shot[13] = 0;
                                                shot[19] = 0;
                                                shot[11] = 95;
                                                shot[16] = -1;
                                                if (type >= 8 && type <= 10) {
                                                    shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                                } else if (type == 6) {
                                                    shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                                } else if (type == 7) {
                                                    shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                                }
                                                playOnce(shot[11], shot[7], 1);
                                                rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                                shaking = true;
                                                shakeTick = 0;
                                                shakeOffset = 0;
                                            }
                                            // Knockback, death handling and hit popups apply only
                                            // when slot 19 is 0.
                                            if (shot[19] == 0) {
                                                if (targetKind >= 2 && targetKind <= 56) {
                                                    if (targetKind < 47) {
                                                        // A living enemy below kind 47 with a non-zero
                                                        // moveArea[2] is pushed back along its facing, scaled
                                                        // by the weight of the equipped weapon. It is then
                                                        // clamped to its range from moveArea[0] to moveArea[0]
                                                        // + moveArea[2].
                                                        if (enemies[j].hp[0] > 0 && enemies[j].moveArea[2] > 0) {
                                                            enemies[j].x -= dirX[shot[5]]
                                                                        * knockback[weaponTable[player.activeMember][activeSlot[player.activeMember]][1]];
                                                            if (enemies[j].x < enemies[j].moveArea[0]) {
                                                                enemies[j].x = enemies[j].moveArea[0];
                                                            } else if (enemies[j].x > enemies[j].moveArea[0] + enemies[j].moveArea[2]) {
                                                                enemies[j].x = enemies[j].moveArea[0] + enemies[j].moveArea[2];
                                                            }
                                                        } else {
                                                            // Kills by types 8 to 10 are counted in counters[2].
                                                            if (type >= 8 && type <= 10) {
                                                                counters[2]++;
                                                            }
                                                            // A kill has a 20 percent chance of spawning one of
                                                            // six random effects (animations 29 to 34) at the
                                                            // enemy's centre, which removes the enemy from play.
                                                            // Otherwise the enemy is paused and its score and
                                                            // moveFlags are reset.
                                                            if (GameUtil.randomBelow(100) < 20) {
                                                                int effect = GameUtil.randomBelow(6);
                                                                startAnimation(spriteDefs[spriteBase + 74],
                                                                        gameFlags[89],
                                                                        effect + 29,
                                                                        enemies[j].x - dirX[enemies[j].facing]
                                                                        * spriteDefs[enemies[j].kind].frameBounds[enemies[j].frameId][0],
                                                                        enemies[j].y - spriteDefs[enemies[j].kind].frameBounds[enemies[j].frameId][1]
                                                                            + ((spriteDefs[enemies[j].kind].frameBounds[enemies[j].frameId][3]
                                                                                        - spriteDefs[enemies[j].kind].frameBounds[enemies[j].frameId][1]) / 2),
                                                                        2,
                                                                        95,
                                                                        0,
                                                                        1,
                                                                        -1,
                                                                        1,
                                                                        0,
                                                                        0,
                                                                        0,
                                                                        0 );
                                                                playOnce(95, effect + 29, 1);
                                                                enemies[j].itemFlags[0] = true;
                                                                enemies[j].alive = false;
                                                                enemies[j].hp[0] = 0;
                                                                shaking = true;
                                                                shakeTick = 0;
                                                                shakeOffset = 0;
                                                            } else {
                                                                setState(enemies[j].hitBox, 2);
                                                                enemies[j].paused = true;
                                                                enemies[j].score = 0;
                                                                enemies[j].moveFlags = 0;
                                                                enemies[j].pending = -1;
                                                            }
                                                        }
                                                    } else if (enemies[j].hp[0] <= 0) {
                                                        setState(enemies[j].hitBox, 2);
                                                        enemies[j].paused = true;
                                                        enemies[j].score = 0;
                                                        enemies[j].moveFlags = 0;
                                                        enemies[j].pending = -1;
                                                        if (type >= 8 && type <= 10) {
                                                            counters[2]++;
                                                        }
                                                    }
                                                }
                                                // A normal hit shows a popup at the centre of the
                                                // rect. A critical hit shows a different popup at
                                                // the shot's raw position.
                                                if (targetKind <= 56) {
                                                    if (shot[18] == 0) {
                                                        showFloatingValue(shot[3]
                                                                + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                    + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                                shot[4]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                                    enemies[j],
                                                                    enemies[j].levelCounts[9],
                                                                6,
                                                                105,
                                                                8,
                                                                hitDamage );
                                                    } else {
                                                        showFloatingValue(shot[3], shot[4], enemies[j], enemies[j].levelCounts[9], 3, 13, 12, hitDamage);
                                                    }
                                                    startHitEffect(enemies[j],
                                                            enemies[j].levelCounts[10],
                                                            shot[3]
                                                                + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                    + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                            shot[4]
                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                            shot[18] );
                                                }
                                                // Slot 9 cycles 0 to 8, and slot 10 steps 0, 3, 6, 9
                                                // and then back to 0, so consecutive hits on the
                                                // same enemy use different popup and effect slots.
                                                enemies[j].levelCounts[9]++;
                                                if (enemies[j].levelCounts[9] > 8) {
                                                    enemies[j].levelCounts[9] = 0;
                                                }
                                                enemies[j].levelCounts[10] += 3;
                                                if (enemies[j].levelCounts[10] > 9) {
                                                    enemies[j].levelCounts[10] = 0;
                                                }
                                            }
                                        }
                                        // Enemies of kind 51 or 52 also have their non-null parts
                                        // tested. Each part gets its own damage roll and
                                        // hit-this-frame flag.
                                        if (enemies[j].kind >= 51 && enemies[j].kind <= 52 && enemies[j].parts != null) {
                                            for (int k = 0; k < enemies[j].parts.length; k++) {
                                                if (enemies[j].parts[k] != null && enemies[j].parts[k].alive
                                                        && enemies[j].parts[k].itemFlags[2]) {
                                                    if (rollCritical()) {
                                                        hitDamage = shot[15]
                                                                * (10 + (player.memberLevels[player.activeMember] - enemies[j].parts[k].level > 0 ? 0
                                                                        : player.memberLevels[player.activeMember] - enemies[j].parts[k].level < -7 ? -7
                                                                        : player.memberLevels[player.activeMember] - enemies[j].parts[k].level))
                                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                                        shot[18] = 1;
                                                    } else {
                                                        hitDamage = shot[15]
                                                                * (10 + (player.memberLevels[player.activeMember] - enemies[j].parts[k].level > 0 ? 0
                                                                        : player.memberLevels[player.activeMember] - enemies[j].parts[k].level < -7 ? -7
                                                                        : player.memberLevels[player.activeMember] - enemies[j].parts[k].level))
                                                                * GameUtil.randomInRange(90, 110) / 1000;
                                                        shot[18] = 0;
                                                    }
                                                    if (!enemies[j].parts[k].hitThisFrame && resolveHit(enemies[j].parts[k],
                                                                shotBox,
                                                                shot[5] == 2
                                                                    ? shot[3]
                                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                    : shot[3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                                                shot[4]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                                                spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                                                spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                                                hitDamage > 9999 ? 9999
                                                                    : hitDamage < 1 ? 1 : hitDamage,
                                                                2,
                                                                shot[19],
                                                                enemies[j].parts[k].hp[0]) == 1000) {
                                                        if (type == 2 || type == 3) {
                                                            enemies[j].parts[k].hitThisFrame = true;
                                                        }
                                                        if (shot[16] != -1) {
                                                            if (shot[16] > 0) {
                                                                if (type != 10) {
                                                                    shot[16]--;
                                                                }
                                                            } else if (type != 2 && type != 3) {
                                                                shot[0] = 0;
                                                                shot[14] = 0;
                                                            }
                                                        }
                                                        if (shot[16] == 1) {
                                                            if (type == 9) {
                                                                // The x centre here adds the rect's right edge
                                                                // (index 2), not the left edge used elsewhere.
                                                                shot[1] = shot[3]
                                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                                shot[2] = shot[4]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                                shot[3] = shot[1];
                                                                shot[4] = shot[2];
                                                                shot[6] = 0;
                                                                shot[13] = 2;
                                                                shot[7] = shot[7] + 1;
                                                                playOnce(shot[11], shot[7], 1);
                                                                rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                                            }
                                                        } else if (shot[16] == 0
                                                                && shot[17] == 1
                                                                && type > 5) {
                                                            shot[1] = shot[3]
                                                                    + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                            shot[2] = shot[4]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                            shot[3] = shot[1];
                                                            shot[4] = shot[2];
                                                            shot[6] = 0;
                                                            shot[12] = 0;
                                                            shot[13] = 0;
                                                            shot[19] = 0;
                                                            shot[11] = 95;
                                                            shot[16] = -1;
                                                            if (type >= 8 && type <= 10) {
                                                                shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                                            } else if (type == 6) {
                                                                shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                                            } else if (type == 7) {
                                                                shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                                            }
                                                            playOnce(shot[11], shot[7], 1);
                                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                                            shaking = true;
                                                            shakeTick = 0;
                                                            shakeOffset = 0;
                                                        }
                                                        if (shot[19] == 0) {
                                                            // Parts are knocked back whenever hp[0] > 0,
                                                            // with no moveArea[2] check.
                                                            if (enemies[j].parts[k].kind >= 2 && enemies[j].parts[k].kind < 47) {
                                                                if (enemies[j].parts[k].hp[0] > 0) {
                                                                    enemies[j].parts[k].x -= dirX[shot[5]]
                                                                                * knockback[weaponTable[player.activeMember][activeSlot[player.activeMember]][1]];
                                                                    if (enemies[j].parts[k].x < enemies[j].parts[k].moveArea[0]) {
                                                                        enemies[j].parts[k].x = enemies[j].parts[k].moveArea[0];
                                                                    } else if (enemies[j].parts[k].x > enemies[j].parts[k].moveArea[0] + enemies[j].parts[k].moveArea[2]) {
                                                                        enemies[j].parts[k].x = enemies[j].parts[k].moveArea[0] + enemies[j].parts[k].moveArea[2];
                                                                    }
                                                                } else {
                                                                    if (type >= 8 && type <= 10) {
                                                                        counters[2]++;
                                                                    }
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        int effect = GameUtil.randomBelow(6);
                                                                        startAnimation(spriteDefs[spriteBase + 74],
                                                                                gameFlags[89],
                                                                                effect + 29,
                                                                                enemies[j].parts[k].x
                                                                                - dirX[enemies[j].parts[k].facing]
                                                                                * spriteDefs[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frameId][0],
                                                                                enemies[j].parts[k].y
                                                                                    - spriteDefs[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frameId][1]
                                                                                    + ((spriteDefs[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frameId][3]
                                                                                                - spriteDefs[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frameId][1]) / 2),
                                                                                2,
                                                                                95,
                                                                                0,
                                                                                1,
                                                                                -1,
                                                                                1,
                                                                                0,
                                                                                0,
                                                                                0,
                                                                                0 );
                                                                        playOnce(95, effect + 29, 1);
                                                                        enemies[j].parts[k].itemFlags[0] = true;
                                                                        enemies[j].parts[k].alive = false;
                                                                        enemies[j].parts[k].hp[0] = 0;
                                                                        shaking = true;
                                                                        shakeTick = 0;
                                                                        shakeOffset = 0;
                                                                    } else {
                                                                        setState(enemies[j].parts[k].hitBox, 2);
                                                                        enemies[j].parts[k].paused = true;
                                                                        enemies[j].parts[k].score = 0;
                                                                        enemies[j].parts[k].moveFlags = 0;
                                                                        enemies[j].parts[k].pending = -1;
                                                                    }
                                                                }
                                                            }
                                                            // Popups are shown for parts of kind up to 47.
                                                            if (enemies[j].parts[k].kind <= 47) {
                                                                if (shot[18] == 0) {
                                                                    showFloatingValue(shot[3]
                                                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                                            shot[4]
                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                    + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                                                enemies[j].parts[k],
                                                                                enemies[j].parts[k].levelCounts[9],
                                                                            6,
                                                                            105,
                                                                            8,
                                                                            hitDamage );
                                                                } else {
                                                                    showFloatingValue(shot[3],
                                                                            shot[4],
                                                                            enemies[j].parts[k],
                                                                            enemies[j].parts[k].levelCounts[9],
                                                                            3,
                                                                            13,
                                                                            12,
                                                                            hitDamage );
                                                                }
                                                                startHitEffect(enemies[j].parts[k],
                                                                        enemies[j].parts[k].levelCounts[10],
                                                                        shot[3]
                                                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                                        shot[4]
                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                                            shot[18] );
                                                            }
                                                            enemies[j].parts[k].levelCounts[9]++;
                                                            if (enemies[j].parts[k].levelCounts[9] > 8) {
                                                                enemies[j].parts[k].levelCounts[9] = 0;
                                                            }
                                                            enemies[j].parts[k].levelCounts[10] += 3;
                                                            if (enemies[j].parts[k].levelCounts[10] > 9) {
                                                                enemies[j].parts[k].levelCounts[10] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Once the shot ends, the remaining enemies are not tested.
                                    if (shot[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            // Monsters use the same rules as enemies. Knockback is not clamped
                            // here, kinds 2 to 51 are affected, and only the non-critical popup is
                            // shown.
                            if (monsters != null) {
                                for (int j = 0; j < monsters.length; j++) {
                                    int targetKind = monsters[j].kind;
                                    if (rollCritical()) {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - monsters[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - monsters[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - monsters[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        shot[18] = 1;
                                    } else {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - monsters[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - monsters[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - monsters[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        shot[18] = 0;
                                    }
                                    if (monsters[j].alive
                                            && monsters[j].itemFlags[2]
                                            && !monsters[j].hitThisFrame
                                            && resolveHit(
                                                    monsters[j],
                                            shotBox,
                                            shot[5] == 2
                                            ? shot[3]
                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            : shot[3]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                            shot[4]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                            : hitDamage < 1 ? 1 : hitDamage,
                                                            2,
                                                            shot[19],
                                                            monsters[j].hp[0]) == 1000) {
                                        if (type == 2 || type == 3) {
                                            monsters[j].hitThisFrame = true;
                                        }
                                        if (shot[16] != -1) {
                                            if (shot[16] > 0) {
                                                if (type != 10) {
                                                    shot[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                shot[0] = 0;
                                                shot[14] = 0;
                                            }
                                        }
                                        if (shot[16] == 1) {
                                            if (type == 9) {
                                                shot[1] = shot[3]
                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                shot[2] = shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                shot[3] = shot[1];
                                                shot[4] = shot[2];
                                                shot[6] = 0;
                                                shot[13] = 2;
                                                shot[7] = shot[7] + 1;
                                                playOnce(shot[11], shot[7], 1);
                                            }
                                        } else if (shot[16] == 0
                                                && shot[17] == 1
                                                && type > 5) {
                                            shot[1] = shot[3]
                                                    + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                            shot[2] = shot[4]
                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                            shot[3] = shot[1];
                                            shot[4] = shot[2];
                                            shot[6] = 0;
                                            shot[12] = 0;
                                            shot[13] = 0;
                                            shot[19] = 0;
                                            shot[11] = 95;
                                            shot[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                            } else if (type == 6) {
                                                shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            } else if (type == 7) {
                                                shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            }
                                            playOnce(shot[11], shot[7], 1);
                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                            shaking = true;
                                            shakeTick = 0;
                                            shakeOffset = 0;
                                        }
                                        if (shot[19] == 0) {
                                            if (targetKind >= 2 && targetKind <= 51) {
                                                if (targetKind < 47) {
                                                    if (monsters[j].hp[0] > 0) {
                                                        monsters[j].x -= dirX[shot[5]]
                                                                    * knockback[weaponTable[player.activeMember][activeSlot[player.activeMember]][1]];
                                                    } else if (GameUtil.randomBelow(100) < 20) {
                                                        int effect = GameUtil.randomBelow(6);
                                                        startAnimation(spriteDefs[spriteBase + 74],
                                                                    gameFlags[89],
                                                                    effect + 29,
                                                                    monsters[j].x - dirX[monsters[j].facing]
                                                                        * spriteDefs[monsters[j].kind].frameBounds[monsters[j].frameId][0],
                                                                    monsters[j].y - spriteDefs[monsters[j].kind].frameBounds[monsters[j].frameId][1]
                                                                        + ((spriteDefs[monsters[j].kind].frameBounds[monsters[j].frameId][3]
                                                                                    - spriteDefs[monsters[j].kind].frameBounds[monsters[j].frameId][1]) / 2),
                                                                    2,
                                                                    95,
                                                                    0,
                                                                    1,
                                                                    -1,
                                                                    1,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0 );
                                                        playOnce(95, effect + 29, 1);
                                                        monsters[j].itemFlags[0] = true;
                                                        monsters[j].alive = false;
                                                        monsters[j].hp[0] = 0;
                                                        shaking = true;
                                                        shakeTick = 0;
                                                        shakeOffset = 0;
                                                    } else {
                                                        setState(monsters[j].hitBox, 2);
                                                        monsters[j].paused = true;
                                                        monsters[j].score = 0;
                                                        monsters[j].moveFlags = 0;
                                                        monsters[j].pending = -1;
                                                    }
                                                } else if (monsters[j].hp[0] <= 0) {
                                                    setState(monsters[j].hitBox, 2);
                                                    monsters[j].paused = true;
                                                    monsters[j].score = 0;
                                                    monsters[j].moveFlags = 0;
                                                    monsters[j].pending = -1;
                                                }
                                            }
                                            if (targetKind <= 56) {
                                                if (shot[18] == 0) {
                                                    showFloatingValue(shot[3]
                                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                                + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                            shot[4]
                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                            monsters[j],
                                                            monsters[j].levelCounts[9],
                                                        6,
                                                        105,
                                                        8,
                                                        hitDamage );
                                                }
                                                startHitEffect(
                                                        monsters[j],
                                                        monsters[j].levelCounts[10],
                                                    shot[3]
                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                                    shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                    shot[18] );
                                            }
                                            monsters[j].levelCounts[9]++;
                                            if (monsters[j].levelCounts[9] > 8) {
                                                monsters[j].levelCounts[9] = 0;
                                            }
                                            // A monster's effect slot cycles 0 to 3.
                                            monsters[j].levelCounts[10]++;
                                            if (monsters[j].levelCounts[10] > 3) {
                                                monsters[j].levelCounts[10] = 0;
                                            }
                                        }
                                    }
                                    if (shot[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            if (turrets != null) {
                                for (int j = 0; j < turrets.length; j++) {
                                    if (rollCritical()) {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - turrets[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - turrets[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - turrets[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        shot[18] = 1;
                                    } else {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - turrets[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - turrets[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - turrets[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        shot[18] = 0;
                                    }
                                    // Turrets and bosses need only itemFlags[2] to be tested. They have
                                    // no hit-this-frame guard.
                                    if (turrets[j].itemFlags[2]
                                            && resolveHit(turrets[j],
                                            shotBox,
                                            shot[5] == 2
                                            ? shot[3]
                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            : shot[3]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                                shot[4]
                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                            : hitDamage < 1 ? 1 : hitDamage,
                                                        2,
                                                        shot[19],
                                                        turrets[j].hp[0]) == 1000) {
                                        if (shot[16] != -1) {
                                            if (shot[16] > 0) {
                                                if (type != 10) {
                                                    shot[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                shot[0] = 0;
                                                shot[14] = 0;
                                            }
                                        }
                                        if (shot[16] == 1) {
                                            if (type == 9) {
                                                shot[1] = shot[3]
                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                shot[2] = shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                shot[3] = shot[1];
                                                shot[4] = shot[2];
                                                shot[6] = 0;
                                                shot[13] = 2;
                                                shot[7] = shot[7] + 1;
                                                playOnce(shot[11], shot[7], 1);
                                            }
                                        } else if (shot[16] == 0
                                                && shot[17] == 1
                                                && type > 5) {
                                            shot[1] = shot[3]
                                                    + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                            shot[2] = shot[4]
                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                            shot[3] = shot[1];
                                            shot[4] = shot[2];
                                            shot[6] = 0;
                                            shot[12] = 0;
                                            shot[13] = 0;
                                            shot[19] = 0;
                                            shot[11] = 95;
                                            shot[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                            } else if (type == 6) {
                                                shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            } else if (type == 7) {
                                                shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            }
                                            playOnce(shot[11], shot[7], 1);
                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                            shaking = true;
                                            shakeTick = 0;
                                            shakeOffset = 0;
                                        }
                                        // Each turret stopped this way increments killCount.
                                        if (shot[19] == 0
                                                && turrets[j].hp[0] <= 0) {
                                            setState(turrets[j].hitBox, 2);
                                            turrets[j].paused = true;
                                            turrets[j].score = 0;
                                            turrets[j].moveFlags = 0;
                                            turrets[j].pending = -1;
                                            killCount++;
                                        }
                                        startHitEffect( turrets[j],
                                            turrets[j].levelCounts[10],
                                            shot[3]
                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                            shot[4]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                                shot[18] );
                                    }
                                    if (shot[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            if (bosses != null) {
                                for (int j = 0; j < bosses.length; j++) {
                                    if (rollCritical()) {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - bosses[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - bosses[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - bosses[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        shot[18] = 1;
                                    } else {
                                        hitDamage = shot[15]
                                                * (10 + (player.memberLevels[player.activeMember] - bosses[j].level > 0 ? 0
                                                        : player.memberLevels[player.activeMember] - bosses[j].level < -7 ? -7
                                                        : player.memberLevels[player.activeMember] - bosses[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        shot[18] = 0;
                                    }
                                    if (bosses[j].itemFlags[2]
                                            && resolveHit(bosses[j],
                                            shotBox,
                                            shot[5] == 2
                                            ? shot[3]
                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            : shot[3]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][2],
                                                shot[4]
                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][0],
                                            spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                - spriteDefs[shot[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                                : hitDamage < 1 ? 1 : hitDamage,
                                                        2,
                                                        shot[19],
                                                        bosses[j].hp[0]) == 1000) {
                                        if (shot[16] != -1) {
                                            if (shot[16] > 0) {
                                                if (type != 10) {
                                                    shot[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                shot[0] = 0;
                                                shot[14] = 0;
                                            }
                                        }
                                        if (shot[16] == 1) {
                                            if (type == 9) {
                                                shot[1] = shot[3]
                                                        + spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                                shot[2] = shot[4]
                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                        - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                                shot[3] = shot[1];
                                                shot[4] = shot[2];
                                                shot[6] = 0;
                                                shot[13] = 2;
                                                shot[7] = shot[7] + 1;
                                                playOnce(shot[11], shot[7], 1);
                                            }
                                        } else if (shot[16] == 0
                                                && shot[17] == 1
                                                && type > 5) {
                                            shot[1] = shot[3]
                                                    + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2);
                                            shot[2] = shot[4]
                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                        + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                                                    - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2);
                                            shot[3] = shot[1];
                                            shot[4] = shot[2];
                                            shot[6] = 0;
                                            shot[12] = 0;
                                            shot[13] = 0;
                                            shot[19] = 0;
                                            shot[11] = 95;
                                            shot[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                shot[7] = grenadeBlastAnims[equipped[player.activeMember][0][4]];
                                            } else if (type == 6) {
                                                shot[7] = rocketBlastAnims[1][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            } else if (type == 7) {
                                                shot[7] = rocketBlastAnims[0][weaponTable[player.activeMember][activeSlot[player.activeMember]][3]];
                                            }
                                            playOnce(shot[11], shot[7], 1);
                                            rectIndex = spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][1];
                                            shaking = true;
                                            shakeTick = 0;
                                            shakeOffset = 0;
                                        }
                                        if (shot[19] == 0
                                                && bosses[j].hp[0] <= 0) {
                                            setState(bosses[j].hitBox, 2);
                                            bosses[j].paused = true;
                                            bosses[j].score = 0;
                                            bosses[j].moveFlags = 0;
                                            bosses[j].pending = -1;
                                        }
                                        startHitEffect(bosses[j],
                                            bosses[j].levelCounts[10],
                                            shot[3]
                                            + spriteDefs[shot[11]].collisionRects[rectIndex][0]
                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][2]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][0]) / 2),
                                            shot[4]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            + ((spriteDefs[shot[11]].collisionRects[rectIndex][3]
                                            - spriteDefs[shot[11]].collisionRects[rectIndex][1]) / 2),
                                            shot[18] );
                                    }
                                    if (shot[0] == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        // the shot ends once it is farther from its origin than its range allows
                        if (shot[0] > 0 && square(shot[3] - shot[1]) + square(shot[4] - shot[2]) > square(stats[type][3])) {
                            shot[0] = 0;
                            shot[14] = 0;
                        }
                        // The move step for each type. Terms multiplied by dirX[facing] move in
                        // the facing direction. Types 30, 32, 33, 35 to 38, 40, 41 and 44 to 46
                        // add their velocity unsigned. Types 2, 3 and 11 to 14 stay in place.
                        // Unlisted types do not animate.
                        switch (type) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            shot[3] -= shot[12] * dirX[facing];
                            shot[4] += shot[13];
                            moved = 1;
                            break;
                        case 2:
                        case 3:
                            moved = 1;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            shot[3] -= shot[12] * dirX[facing];
                            moved = 1;
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            moved = 1;
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 31:
                        case 34:
                        case 39:
                        case 42:
                        case 43:
                            moved = 1;
                            shot[3] -= shot[12] * dirX[facing];
                            shot[4] += shot[13];
                            break;
                        case 30:
                        case 32:
                        case 33:
                        case 36:
                        case 37:
                        case 38:
                        case 40:
                        case 44:
                        case 45:
                        case 46:
                            moved = 1;
                            shot[3] += shot[12];
                            shot[4] += shot[13];
                            break;
                        case 35:
                            moved = 1;
                            shot[3] += shot[12];
                            shot[4] += shot[13];
                            // Below y 640 (620 for type 41) the shot restarts: it gets a random x
                            // within 240 of cameraOffset[0], moves upward at the table speed, and
                            // switches to a fixed animation. The origin x is moved along with it,
                            // so the range check measures from the new spot.
                            if (shot[4] > 640) {
                                shot[13] = -stats[type][1];
                                shot[1] = shot[3] = GameUtil.randomInRange(cameraOffset[0], cameraOffset[0] + 240);
                                shot[7] = 63;
                            }
                            break;
                        case 41:
                            moved = 1;
                            shot[3] += shot[12];
                            shot[4] += shot[13];
                            if (shot[4] > 620) {
                                shot[13] = -stats[type][1];
                                shot[1] = shot[3] = GameUtil.randomInRange(cameraOffset[0], cameraOffset[0] + 240);
                                shot[7] = 65;
                            }
                            break;
                        default:
                            break;
                        }
                        // Animation step. Slot 8 counts ticks within a frame, and each frame row's
                        // entry 0 gives its length. The last row of the table holds a loop count,
                        // where 0 means loop forever. Slot 10 counts completed loops.
                        if (moved == 1 && shot[0] == 1) {
                            int lastFrame = spriteDefs[shot[11]].frameTable[shot[7]].length - 2;
                            if (shot[8] < spriteDefs[shot[11]].frameTable[shot[7]][shot[6]][0] - 1) {
                                shot[8]++;
                            } else {
                                shot[8] = 0;
                                if (shot[6] < lastFrame) {
                                    shot[6]++;
                                } else if (spriteDefs[shot[11]].frameTable[shot[7]][lastFrame + 1][0] == 0) {
                                    shot[6] = 0;
                                } else if (++shot[10] < spriteDefs[shot[11]].frameTable[shot[7]][lastFrame + 1][0]) {
                                    shot[6] = 0;
                                } else if (type == 31) {
                                    if (shot[16] != -1) {
                                        if (shot[16] > 0) {
                                            shot[16]--;
                                        } else {
                                            shot[0] = 0;
                                            shot[14] = 0;
                                        }
                                    } else {
                                        shot[0] = 0;
                                        shot[14] = 0;
                                    }
                                    if (shot[16] == 1) {
                                        shot[1] = shot[3];
                                        shot[2] += 0 - spriteDefs[shot[11]].collisionRects[rectIndex][1];
                                        shot[3] = shot[1];
                                        shot[4] = shot[2];
                                        shot[6] = 0;
                                        shot[7] = shot[7] + 1;
                                        shot[12] = stats[type][0];
                                        shot[13] = GameUtil.randomBelow(5) - 2;
                                        shot[16] = 0;
                                    }
                                } else {
                                    // Any other type ends once its last loop completes.
                                    shot[0] = 0;
                                    shot[14] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Hit-this-frame flags are cleared after every shot has run, so the guard lasts exactly
        // one call. Parts of kinds 47 to 56 are cleared, which covers the 51 and 52 that are
        // tested.
        if (enemies != null) {
            for (int j = 0; j < enemies.length; j++) {
                if (enemies[j] != null) {
                    enemies[j].hitThisFrame = false;
                }
                if (enemies[j].kind >= 47 && enemies[j].kind <= 56 && enemies[j].parts != null) {
                    for (int k = 0; k < enemies[j].parts.length; k++) {
                        if (enemies[j].parts[k] != null) {
                            enemies[j].parts[k].hitThisFrame = false;
                        }
                    }
                }
            }
        }
        if (monsters != null) {
            for (int j = 0; j < monsters.length; j++) {
                if (monsters[j] != null) {
                    monsters[j].hitThisFrame = false;
                }
            }
        }
    }

    private static int[] shotSlot = null;

    // Fills the entity's free projectile slots for its current attack and sets up their effects.
    private void fireShots(Entity entity) {
        JumpController hero = null;
        Party party = null;
        // Only type 0 is treated as a JumpController and only types 2 to 78 as a Party. Any other
        // type leaves both references null, and the method then does nothing.
        if (entity.kind >= 2 && entity.kind <= 78) {
            party = (Party) entity;
        }
        if (entity.kind == 0) {
            hero = (JumpController) entity;
        }
        if (hero != null || party != null) {
            // n counts the slots claimed during this call. The first block and the second block
            // share it, so slots claimed in the first block also count against the second block's
            // cap.
            int n = 0;
            // This block claims extra slots for the animation in shotType. Each claimed slot
            // uses one unit of equipped[..][0][8]. No more than equipped[..][0][9] slots are
            // claimed per call.
            if (entity.throwing) {
                int grenadeType = entity.shotType;
                // Slots are only filled on a frame whose frameTable entry [0] is 0. The stock must
                // be above zero and the slot row for this animation must exist.
                if (equipped[player.activeMember][0][8] > 0 && spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][0] == 0 && entity.shotSlots[grenadeType] != null) {
                    for (int i = 0; i < entity.shotSlots[grenadeType].length; ++i) {
                        // shotSlot is bound to the slot array itself, not to a copy, so every later
                        // write changes entity.shotSlots directly. A slot counts as free only
                        // while element 0 is 0. Occupied slots, and any slot past the per-call
                        // cap, are skipped without touching n.
                        if ((GameScreen.shotSlot = entity.shotSlots[grenadeType][i])[0] != 0 || n >= equipped[player.activeMember][0][9]) continue;
                        // Setting element 0 to 1 claims the slot, so later passes skip it until
                        // something clears it.
                        GameScreen.shotSlot[0] = 1;
                        GameScreen.shotSlot[1] = entity.x - spriteDefs[0].collisionRects[spriteDefs[0].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[hero.facing];
                        GameScreen.shotSlot[2] = entity.y - spriteDefs[0].collisionRects[spriteDefs[0].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                        // Elements 3 and 4 begin equal to the spawn point in 1 and 2.
                        GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                        GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                        GameScreen.shotSlot[5] = entity.facing;
                        GameScreen.shotSlot[6] = 0;
                        GameScreen.shotSlot[10] = 10;
                        // Integer math, multiplied before divided. For example,
                        // equipped[..][0][6] = 40 with baseStats[8] + bonusStats[8] = 25 gives 40 * 25
                        // / 50 = 20.
                        GameScreen.shotSlot[15] = equipped[player.activeMember][0][6] * (baseStats[8] + bonusStats[8]) / 50;
                        // Element 14 is a one-time latch. The initial value in element 12 is
                        // written only the first time this slot is ever filled. A reused slot
                        // keeps its earlier value.
                        if (GameScreen.shotSlot[14] == 0) {
                            GameScreen.shotSlot[12] = stats[grenadeType][2];
                            GameScreen.shotSlot[14] = 1;
                        }
                        GameScreen.shotSlot[11] = 94;
                        GameScreen.shotSlot[7] = grenadeAnims[equipped[player.activeMember][0][3]];
                        // The effect is queued with the ids just stored in elements 11 and 7, so
                        // those two must be set before this call.
                        playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                        GameScreen.shotSlot[19] = 1;
                        GameScreen.shotSlot[17] = 1;
                        ++counters[7];
                        // One unit of stock is spent for each slot filled here, not once per call.
                        --equipped[player.activeMember][0][8];
                        // Only animations 8, 9 and 10 set element 16. Any other grenadeType leaves whatever
                        // value the slot already held.
                        switch (grenadeType) {
                            case 8: {
                                GameScreen.shotSlot[16] = 1;
                                break;
                            }
                            case 9: {
                                GameScreen.shotSlot[16] = 2;
                                break;
                            }
                            case 10: {
                                GameScreen.shotSlot[16] = 2;
                                break;
                            }
                        }
                        ++n;
                    }
                }
            }
            // The second block fires the entity's main attack, chosen by shotType.
            if (entity.visible) {
                int shotType = entity.shotType;
                // A negative index ends the call. Anything the first block did in this call stays
                // in effect.
                if (shotType < 0) {
                    return;
                }
                // A player entity with no rounds left in weaponTable[..][20], and nothing fired yet
                // this turn, is hidden. Flag 21 is set and no slot is filled.
                if (entity.kind == 0 && weaponTable[player.activeMember][activeSlot[player.activeMember]][20] <= 0 && !shotFired && !chainFired) {
                    entity.visible = false;
                    shotFired = false;
                    chainFired = false;
                    player.itemFlags[21] = true;
                    return;
                }
                // spread is a signed spread offset. It starts near half the slot count and drops by
                // one for each slot filled, so the shots fan out around the middle. Five slots
                // with stats[shotType][5] = 5 give spread = 2, 1, 0, -1, -2.
                int spread = 0;
                if (shotType != 4 && shotType != 5) {
                    // Animation 24 starts its spread at 0, so its offsets run 0, -1, -2 and so on.
                    if (shotType == 24) {
                        spread = 0;
                    } else if (shotType == 29) {
                        // For animation 29, an even count halves as usual: 4 gives 2, 1, 0, -1. An
                        // odd count adds 3 first: 5 gives (5 + 3) / 2 = 4, so the offsets run 4,
                        // 3, 2, 1, 0.
                        if (stats[shotType][5] % 2 == 0) {
                            spread = stats[shotType][5] / 2;
                        } else {
                            spread = (stats[shotType][5] + 3) / 2;
                        }
                    } else {
                        spread = stats[shotType][5] / 2;
                    }
                } else {
                    // Animations 4 and 5 take their spread from the player's level value [10]. A
                    // value of 6 gives offsets 3, 2, 1.
                    spread = weaponTable[player.activeMember][activeSlot[player.activeMember]][10] / 2;
                }
                // aimIndex stores the aim index for this call: nextSlot for the player, history[12]
                // for others. Several cases add it to a base id in element 7.
                if (entity.kind == 0) {
                    entity.aimIndex = nextSlot;
                } else {
                    entity.aimIndex = entity.history[12];
                }
                if (spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][0] == 0) {
                    if (entity.kind == 0) {
                        // startMuzzleFlash runs once per call for the player, before any slot is
                        // filled.
                        startMuzzleFlash(player);
                        // the volley leaves: the weapon's charge (weaponTable[..][8] ticks) runs
                        chargeActive = true;
                    }
                    if (entity.shotSlots[shotType] != null) {
                    for (int i = 0; i < entity.shotSlots[shotType].length; ++i) {
                        // A free slot is used only while n is under the cap. For the player (type
                        // 0) the cap is weaponTable[..][10]. For other types it is stats[shotType][5].
                        if ((GameScreen.shotSlot = entity.shotSlots[shotType][i])[0] != 0 || (entity.kind != 0 || n >= weaponTable[player.activeMember][activeSlot[player.activeMember]][10]) && (entity.kind == 0 || n >= stats[shotType][5])) continue;
                        // The per-slot helper runs with the current spread before the slot is claimed
                        // and filled. Types 2 to 52 use aimSpread, and higher types use
                        // aimSpreadAtPlayer.
                        if (entity.kind == 0) {
                            aimPlayerShot(spread);
                        } else if (entity.kind > 1 && entity.kind <= 52) {
                            aimSpread(spread, entity);
                        } else {
                            aimSpreadAtPlayer(spread, entity);
                        }
                        GameScreen.shotSlot[0] = 1;
                        if (entity.kind == 0) {
                            // Math.abs of randomBelow(99) % 5 keeps the jitter index in 0 to 4,
                            // even if the remainder comes out negative.
                            GameScreen.shotSlot[1] = entity.x - offsetTable[player.equipType][currentSlot][0] * dirX[hero.facing] + jitter[Math.abs(GameUtil.randomBelow(99) % 5)];
                            GameScreen.shotSlot[2] = entity.y - offsetTable[player.equipType][currentSlot][1] + jitter[Math.abs(GameUtil.randomBelow(99) % 5)];
                            GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                            GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                            // In directions 0 and 12, shots with a negative spread offset go to
                            // the other side. The side value swaps 1 and 2.
                            if (nextSlot == 0 || nextSlot == 12) {
                                if (spread < 0) {
                                    GameScreen.shotSlot[5] = entity.facing == 2 ? 1 : 2;
                                } else {
                                    GameScreen.shotSlot[5] = entity.facing;
                                }
                            } else if (shotType == 4 || shotType == 5) {
                                // For animations 4 and 5, a shot whose currentSlot + spread falls outside 1
                                // to 11 goes to the other side.
                                if (currentSlot + spread <= 0 || currentSlot + spread >= 12) {
                                    GameScreen.shotSlot[5] = entity.facing == 2 ? 1 : 2;
                                } else {
                                    GameScreen.shotSlot[5] = entity.facing;
                                }
                            } else {
                                GameScreen.shotSlot[5] = entity.facing;
                            }
                            GameScreen.shotSlot[6] = 0;
                            GameScreen.shotSlot[10] = 10;
                            // The player's shotVx and shotVy are copied into elements 12 and 13 only
                            // on a slot's first use, under the element 14 latch.
                            if (GameScreen.shotSlot[14] == 0) {
                                GameScreen.shotSlot[12] = entity.shotVx;
                                GameScreen.shotSlot[13] = entity.shotVy;
                                GameScreen.shotSlot[14] = 1;
                            }
                        }
                        switch (shotType) {
                            case 0: 
                            case 1: {
                                GameScreen.shotSlot[11] = 90;
                                // Element 7 picks a frame from a block of 13 per level value [3].
                                // For example, level value 2 and currentSlot 4 give 13 + 26 + 4 = 43.
                                GameScreen.shotSlot[7] = 13 + weaponTable[player.activeMember][activeSlot[player.activeMember]][3] * 13 + currentSlot;
                                // A round is used only while gameFlags[96] is 0. Cases 0 and 1
                                // spend one round for each slot filled.
                                if (gameFlags[96] == 0) {
                                    --weaponTable[player.activeMember][activeSlot[player.activeMember]][20];
                                }
                                this.ejectCase(this.player, gameFlags[2], this.jitter[Math.abs(GameUtil.randomBelow(99) % 5)], this.jitter[Math.abs(GameUtil.randomBelow(99) % 5)]);
                                ++gameFlags[2];
                                // gameFlags[2] cycles through 0 to 10 and goes back to 0 after 10.
                                if (gameFlags[2] > 10) {
                                    gameFlags[2] = 0;
                                }
                                // Integer math in this order: level value [19] = 30 with a power
                                // sum of 50 gives 30 * 50 / 100 = 15, then 15 * 150 / 100 = 22.
                                // Dividing before the 150 scaling loses the remainder.
                                GameScreen.shotSlot[15] = weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * (baseStats[0] + bonusStats[0]) / 100 * 150 / 100;
                                ++counters[6];
                                // A chain shot needs level value [7] above 1 and [8] above 0.
                                // Otherwise the shot counts as a plain shot. The out-of-rounds
                                // check above reads both flags on later calls.
                                if (weaponTable[player.activeMember][activeSlot[player.activeMember]][7] > 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 2: 
                            case 3: {
                                // Each later slot is set back by n steps from heroShotSpacing, so the
                                // shots form a line. This overwrites the jittered spawn point set
                                // above.
                                GameScreen.shotSlot[1] = entity.x - offsetTable[player.equipType][currentSlot][0] * dirX[hero.facing] - n * heroShotSpacing[currentSlot][0] * dirX[player.facing];
                                GameScreen.shotSlot[2] = entity.y - offsetTable[player.equipType][currentSlot][1] - n * heroShotSpacing[currentSlot][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[11] = 91;
                                GameScreen.shotSlot[7] = 13 + weaponTable[player.activeMember][activeSlot[player.activeMember]][3] * 13 + currentSlot;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                // In cases 2 to 7, one round, one ejectCase and one counters[6]
                                // count are spent per volley, on the first slot only.
                                if (n == 0) {
                                    if (gameFlags[96] == 0) {
                                        --weaponTable[player.activeMember][activeSlot[player.activeMember]][20];
                                    }
                                    this.ejectCase(this.player, gameFlags[2], 0, 0);
                                    ++gameFlags[2];
                                    if (gameFlags[2] > 10) {
                                        gameFlags[2] = 0;
                                    }
                                    ++counters[6];
                                }
                                GameScreen.shotSlot[15] = weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * (baseStats[0] + bonusStats[0]) / 100 * 150 / 100;
                                if (weaponTable[player.activeMember][activeSlot[player.activeMember]][7] > 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 4: 
                            case 5: {
                                GameScreen.shotSlot[1] = entity.x - offsetTable[player.equipType][currentSlot][0] * dirX[hero.facing];
                                GameScreen.shotSlot[2] = entity.y - offsetTable[player.equipType][currentSlot][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[11] = 92;
                                // Element 7 here uses the aim index in delay, not the currentSlot.
                                GameScreen.shotSlot[7] = 13 + weaponTable[player.activeMember][activeSlot[player.activeMember]][3] * 13 + entity.aimIndex;
                                if (n == 0) {
                                    if (gameFlags[96] == 0) {
                                        --weaponTable[player.activeMember][activeSlot[player.activeMember]][20];
                                    }
                                    this.ejectCase(this.player, gameFlags[2], 0, 0);
                                    ++gameFlags[2];
                                    if (gameFlags[2] > 10) {
                                        gameFlags[2] = 0;
                                    }
                                    ++counters[6];
                                }
                                GameScreen.shotSlot[15] = weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * (baseStats[0] + bonusStats[0]) / 100 * 150 / 100;
                                if (weaponTable[player.activeMember][activeSlot[player.activeMember]][7] > 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 6: {
                                GameScreen.shotSlot[11] = 93;
                                // Row 1 of rocketAnims is used for animation 6, and row 0 for
                                // animation 7.
                                GameScreen.shotSlot[7] = rocketAnims[1][currentSlot];
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                if (n == 0) {
                                    if (gameFlags[96] == 0) {
                                        --weaponTable[player.activeMember][activeSlot[player.activeMember]][20];
                                    }
                                    ++counters[6];
                                }
                                GameScreen.shotSlot[15] = weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * (baseStats[0] + bonusStats[0]) / 100 * 150 / 100;
                                if (weaponTable[player.activeMember][activeSlot[player.activeMember]][7] > 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 7: {
                                GameScreen.shotSlot[11] = 93;
                                GameScreen.shotSlot[7] = rocketAnims[0][currentSlot];
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                if (n == 0) {
                                    if (gameFlags[96] == 0) {
                                        --weaponTable[player.activeMember][activeSlot[player.activeMember]][20];
                                    }
                                    ++counters[6];
                                }
                                GameScreen.shotSlot[15] = weaponTable[player.activeMember][activeSlot[player.activeMember]][19] * (baseStats[0] + bonusStats[0]) / 100 * 150 / 100;
                                if (weaponTable[player.activeMember][activeSlot[player.activeMember]][7] > 1 && weaponTable[player.activeMember][activeSlot[player.activeMember]][8] > 0) {
                                    chainFired = true;
                                    break;
                                }
                                shotFired = true;
                                break;
                            }
                            case 11: {
                                GameScreen.shotSlot[1] = entity.x;
                                GameScreen.shotSlot[2] = entity.y - (spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3] - spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3]) / 2;
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[11] = 95;
                                GameScreen.shotSlot[7] = 26;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                // An element 16 value of -1 is written by cases 11 to 14, 21 and
                                // 27 only. Each of these also starts the shake (shaking) and clears shakeTick
                                // and shakeOffset.
                                GameScreen.shotSlot[16] = -1;
                                this.shaking = true;
                                this.shakeTick = 0;
                                this.shakeOffset = 0;
                                break;
                            }
                            case 12: {
                                GameScreen.shotSlot[1] = entity.x;
                                GameScreen.shotSlot[2] = entity.y - (spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3] - spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3]) / 2;
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[11] = 95;
                                GameScreen.shotSlot[7] = 28;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                GameScreen.shotSlot[16] = -1;
                                this.shaking = true;
                                this.shakeTick = 0;
                                this.shakeOffset = 0;
                                break;
                            }
                            case 13: 
                            case 14: {
                                GameScreen.shotSlot[1] = entity.x;
                                GameScreen.shotSlot[2] = entity.y - (spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3] - spriteDefs[entity.kind].frameBounds[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][3]) / 2;
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[11] = 95;
                                GameScreen.shotSlot[7] = 23;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                GameScreen.shotSlot[16] = -1;
                                this.shaking = true;
                                this.shakeTick = 0;
                                this.shakeOffset = 0;
                                break;
                            }
                            case 15: {
                                // The frame row is 1 + history[12], not animIndex[0], so the
                                // spawn offset follows the aim index.
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                // If history[12] + spread falls outside 0 to 6, the shot goes to the
                                // other side.
                                if (entity.history[12] + spread < 0 || entity.history[12] + spread > 6) {
                                    GameScreen.shotSlot[5] = entity.facing == 2 ? 1 : 2;
                                } else {
                                    GameScreen.shotSlot[5] = entity.facing;
                                }
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                // Integer scaling: attack = 15 gives 15 * 7 / 10 = 10. Cases 18,
                                // 22, 26, 30, 34 and 44 use 5 / 10 instead, which gives 7.
                                GameScreen.shotSlot[15] = entity.attack * 7 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 8 + entity.aimIndex;
                                break;
                            }
                            case 16: 
                            case 17: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 0;
                                break;
                            }
                            case 18: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 1;
                                break;
                            }
                            case 19: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 36 + entity.aimIndex;
                                break;
                            }
                            case 20: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0] + GameUtil.randomBelow(5);
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 50;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 21: {
                                GameScreen.shotSlot[1] = entity.x;
                                GameScreen.shotSlot[2] = entity.y;
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[16] = -1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 95;
                                GameScreen.shotSlot[7] = 12;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 22: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 22 + entity.aimIndex;
                                break;
                            }
                            case 23: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0] + GameUtil.randomBelow(5);
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 52;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 24: {
                                // Each later slot is moved back by n times the enemyShotSpacing step for
                                // the aim index, so the shots form a line.
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing] - n * enemyShotSpacing[entity.history[12]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1] - n * enemyShotSpacing[entity.history[12]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 15 + entity.history[12];
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                GameScreen.shotSlot[15] = entity.attack;
                                break;
                            }
                            case 25: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 43 + entity.aimIndex;
                                break;
                            }
                            case 26: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 25;
                                break;
                            }
                            case 27: {
                                GameScreen.shotSlot[1] = entity.x;
                                GameScreen.shotSlot[2] = entity.y;
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[16] = -1;
                                GameScreen.shotSlot[11] = 95;
                                GameScreen.shotSlot[7] = entity.kind == 51 ? 15 : 16;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 28: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0] + GameUtil.randomBelow(5);
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 61;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 29: {
                                // Animation 29 reads frame row 3 + history[12], unlike the 1 +
                                // history[12] used by nearby cases.
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[3 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[3 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                if (entity.history[12] + spread < 0 || entity.history[12] + spread > 6) {
                                    GameScreen.shotSlot[5] = entity.facing == 1 ? 2 : 1;
                                } else {
                                    GameScreen.shotSlot[5] = entity.facing;
                                }
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 7 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 29 + entity.aimIndex;
                                break;
                            }
                            case 30: {
                                // This check keeps the frameTable lookups below within the row.
                                // The return ends the whole call, so no later slot is filled. This
                                // slot has already been claimed by element 0.
                                if (entity.frame >= spriteDefs[entity.kind].frameTable[1 + entity.history[12]].length) {
                                    return;
                                }
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + entity.aimIndex;
                                break;
                            }
                            case 31: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                // The side is chosen by which side of the player the entity is on,
                                // not by entity.facing.
                                GameScreen.shotSlot[5] = entity.x > this.player.x ? 1 : 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = 0;
                                    GameScreen.shotSlot[13] = 0;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 2;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 67;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 32: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[5] = entity.facing;
                                // The attackIds row passed to aimSweep depends on entity.facing.
                                // Element 7 below always reads row 0. gameFlags[88] selects the
                                // column.
                                if (entity.facing == 2) {
                                    this.aimSweep((Party) entity, this.attackIds[0][gameFlags[88]]);
                                } else {
                                    this.aimSweep((Party) entity, this.attackIds[1][gameFlags[88]]);
                                }
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + this.attackIds[0][gameFlags[88]];
                                // cycleIndex gets a fixed value for each case: 32 gives 0, 33 gives
                                // 1, up to 38 giving 4.
                                this.cycleIndex(0);
                                break;
                            }
                            case 33: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                GameScreen.shotSlot[5] = entity.facing;
                                if (entity.facing == 2) {
                                    this.aimSweep((Party) entity, this.attackIds[1][gameFlags[88]]);
                                } else {
                                    this.aimSweep((Party) entity, this.attackIds[0][gameFlags[88]]);
                                }
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + this.attackIds[1][gameFlags[88]];
                                this.cycleIndex(1);
                                break;
                            }
                            case 34: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[13] = -stats[shotType][1];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 73;
                                break;
                            }
                            case 35: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[13] = stats[shotType][1];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 62;
                                break;
                            }
                            case 36: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                // This tests element 5, which was just set from entity.facing, to
                                // choose row 2 or 3.
                                if (GameScreen.shotSlot[5] == 2) {
                                    this.aimSweep((Party) entity, this.attackIds[2][gameFlags[88]]);
                                } else {
                                    this.aimSweep((Party) entity, this.attackIds[3][gameFlags[88]]);
                                }
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + this.attackIds[2][gameFlags[88]];
                                this.cycleIndex(2);
                                break;
                            }
                            case 37: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[5] == 2) {
                                    this.aimSweep((Party) entity, this.attackIds[3][gameFlags[88]]);
                                } else {
                                    this.aimSweep((Party) entity, this.attackIds[2][gameFlags[88]]);
                                }
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + this.attackIds[3][gameFlags[88]];
                                this.cycleIndex(3);
                                break;
                            }
                            case 38: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                this.aimSweep((Party) entity, this.attackIds[4][gameFlags[88]]);
                                // The side is forced to 2 after aimSweep, so the slot ends with
                                // side 2 whatever entity.facing is.
                                GameScreen.shotSlot[5] = 2;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 70 + this.attackIds[4][gameFlags[88]];
                                this.cycleIndex(4);
                                break;
                            }
                            case 39: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[13] = -stats[shotType][1];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 63;
                                break;
                            }
                            case 40: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                // aimAtPlayer runs for each slot filled, not once per volley.
                                this.aimAtPlayer(entity);
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 66;
                                break;
                            }
                            case 41: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[13] = stats[shotType][1];
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 64;
                                break;
                            }
                            case 42: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = stats[shotType][0] + GameUtil.randomBelow(5);
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 53;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                            case 43: {
                                GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][0] * dirX[entity.facing];
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[1 + entity.history[12]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = entity.facing;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 54 + entity.aimIndex;
                                break;
                            }
                            case 44: {
                                // Types 15 to 20 always scale the x offset by dirX[2], whatever
                                // side they are on.
                                if (entity.kind >= 15 && entity.kind <= 20) {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[2];
                                } else {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                }
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack * 5 / 10;
                                // aimAlongFacing runs once for each slot filled, using the current
                                // aim index.
                                this.aimAlongFacing(entity, entity.history[12]);
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 1;
                                break;
                            }
                            case 45: {
                                if (entity.kind >= 15 && entity.kind <= 20) {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[2];
                                } else {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                }
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 2;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                this.aimAlongFacing(entity, entity.history[12]);
                                if (GameScreen.shotSlot[14] == 0) {
                                    GameScreen.shotSlot[12] = entity.shotVx;
                                    GameScreen.shotSlot[13] = entity.shotVy;
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[16] = 1;
                                GameScreen.shotSlot[17] = 1;
                                GameScreen.shotSlot[11] = 106;
                                // The frame id follows the aim index: history[12] = 3 gives 80.
                                GameScreen.shotSlot[7] = 77 + entity.history[12];
                                break;
                            }
                            case 46: {
                                if (entity.kind >= 15 && entity.kind <= 20) {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[2];
                                } else {
                                    GameScreen.shotSlot[1] = entity.x - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][0] * dirX[entity.facing];
                                }
                                GameScreen.shotSlot[2] = entity.y - spriteDefs[entity.kind].collisionRects[spriteDefs[entity.kind].frameTable[entity.animIndex[0]][entity.frame][1]][1];
                                GameScreen.shotSlot[3] = GameScreen.shotSlot[1];
                                GameScreen.shotSlot[4] = GameScreen.shotSlot[2];
                                GameScreen.shotSlot[5] = 1;
                                GameScreen.shotSlot[6] = 0;
                                GameScreen.shotSlot[10] = 10;
                                GameScreen.shotSlot[15] = entity.attack;
                                if (GameScreen.shotSlot[14] == 0) {
                                    // The sign of the initial element 12 value is negative when
                                    // the entity is to the right of the player's x.
                                    if (entity.x > this.player.x) {
                                        GameScreen.shotSlot[12] = -(stats[shotType][0] + GameUtil.randomBelow(5));
                                    } else {
                                        GameScreen.shotSlot[12] = stats[shotType][0] + GameUtil.randomBelow(5);
                                    }
                                    GameScreen.shotSlot[14] = 1;
                                }
                                GameScreen.shotSlot[11] = 106;
                                GameScreen.shotSlot[7] = 50;
                                this.playOnce(GameScreen.shotSlot[11], GameScreen.shotSlot[7], 1);
                                break;
                            }
                        }
                        // spread and n only advance after a slot is filled, so skipped slots leave
                        // gaps in neither the spread nor the count.
                        --spread;
                        ++n;
                    }
                    }
                }
            }
        }
    }

    // Keys reach the game here even while it is paused: updateState does not run then, so 5 lets
    // it run again, and the pause screen's handler (scene 22) takes the key.
    public final void pressKey(int keyCode) {
        lastKey = keyCode;
        if (paused && (keyCode == Canvas.KEY_NUM5 || keyCode == -5)) {
            paused = false;
        }
    }

    // The phone shows the game again: no key may stay held from before it was hidden. The game
    // waits on scene 22 until 5 is pressed.
    public final void onShow() {
        for (int i = -16; i < 64; i++) {
            setKeyState(i, 0);
        }
    }

    // The phone hides the game (a call, another application): the music stops and scene 22 holds
    // the game until the player comes back.
    public final void onHide() {
        if (sceneState[0] != 22) {
            pausedTrack = musicTrack;
            stopSound();
            setState(sceneState, 22);
            paused = true;
        }
    }

    private int pausedTrack = -1;

    // Scene 22: 5 returns to the scene the game was hidden in, with its music.
    private void handleSystemPause() {
        if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-5) == 1) {
            setKeyState(Canvas.KEY_NUM5, 0);
            setKeyState(-5, 0);
            setState(sceneState, sceneState[1]);
            if (pausedTrack >= 0) {
                playMusic(pausedTrack, -1, 1);
            }
            pausedTrack = -1;
        }
    }

    // Sub-state 38, "Bạn muốn thoát khỏi game?": the left soft key (or 5) leaves the game, the right
    // soft key goes back to the main menu.
    private void handleQuitConfirm() {
        if (keyState(-6) == 1 || keyState(Canvas.KEY_NUM5) == 1 || keyState(-5) == 1) {
            setKeyState(-6, 0);
            setKeyState(Canvas.KEY_NUM5, 0);
            setKeyState(-5, 0);
            renderer.stop();
        } else if (keyState(-7) == 1) {
            setKeyState(-7, 0);
            setState(subState, 0);
        }
    }

    // Sub-state 26, pause menu item 15: save the game. Screen 75 offers {save, back} with the
    // cursor on cursorPos; after saving, gameFlags[76] shows the message box until a key is pressed.
    private void handlePausePage() {
        if (gameFlags[76] == 0) {
            if (keyState(Canvas.KEY_NUM2) == 1 || keyState(-1) == 1 || keyState(Canvas.KEY_NUM8) == 1 || keyState(-2) == 1) {
                setKeyState(lastKey, 0);
                cursorPos = 1 - cursorPos;
                sendCommand(75, cursorPos, -1, -1, -1, -1, -1, -1);
            } else if (keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1) {
                setKeyState(lastKey, 0);
                if (cursorPos == 0) {
                    saveGame(0);
                    gameFlags[76] = 2;
                    sendCommand(74, -1, -1, -1, -1, -1, -1, 1);
                } else {
                    setState(subState, 1);
                }
            } else if (keyState(-7) == 1 || keyState(-11) == 1) {
                setKeyState(lastKey, 0);
                setState(subState, 1);
            }
        } else if (lastKey != 0 && keyState(lastKey) == 1) {
            setKeyState(lastKey, 0);
            gameFlags[76] = 0;
            setState(subState, 1);
        }
    }

    // Sub-state 27, the cheat offers (GameScreen2.drawDialog shows them by sceneIndex and the
    // dialog type in nextScene). OK on an offer starts the wait and grants it; back declines; any
    // key after the end goes back to where gameFlags[74] says.
    private void handleCheatDialog() {
        boolean ok = keyState(Canvas.KEY_NUM5) == 1 || keyState(-6) == 1 || keyState(-5) == 1;
        boolean back = keyState(-7) == 1 || keyState(-11) == 1;
        if (!ok && !back) {
            return;
        }
        setKeyState(Canvas.KEY_NUM5, 0);
        setKeyState(-6, 0);
        setKeyState(-5, 0);
        setKeyState(-7, 0);
        setKeyState(-11, 0);
        if (nextScene == 0) {
            if (ok && cutsceneFlags[sceneIndex] == 1) {
                // An offer gives once: taken before, it only says so.
                nextScene = 3;
                gamePhase = 2;
            } else if (ok) {
                grantOffer(sceneIndex);
                cutsceneFlags[sceneIndex] = 1;
                nextScene = 1;
                gamePhase = 1;
                timeoutArmed = true;
                timeoutStart = System.currentTimeMillis();
            } else {
                nextScene = 4;
            }
        } else if (nextScene != 1 || gamePhase == 2) {
            nextScene = 0;
            animationPaused = false;
            switch (gameFlags[74]) {
                case 1:
                    if (player.memberHp[player.activeMember][0] <= 0) {
                        gameFlags[5] = 2;
                    }
                    setState(sceneState, 7);
                    break;
                case 2:
                    setState(sceneState, 4);
                    setState(subState, 25);
                    break;
                case 3:
                case 5:
                    setState(sceneState, 4);
                    setState(subState, 17);
                    break;
                case 4:
                case 7:
                    setState(sceneState, 4);
                    setState(subState, 16);
                    break;
                case 6:
                    setState(sceneState, 4);
                    setState(subState, 15);
                    break;
            }
        }
    }

    // What each offer's text promises: 0 full ammunition and 10 000, 2 a stronger weapon, 5 a
    // revive with full health, 6 50 000.
    private void grantOffer(int offer) {
        int hero = player.activeMember;
        short[] weapon = weaponTable[hero][activeSlot[hero]];
        switch (offer) {
            case 0:
                gold += 10000;
                for (int h = 0; h < 3; h++) {
                    for (int s = 0; s < 2; s++) {
                        weaponTable[h][s][20] = weaponTable[h][s][5];
                        weaponTable[h][s][22] = weaponTable[h][s][12];
                    }
                }
                break;
            case 2:
                if (weapon[18] < 9) {
                    weapon[18]++;
                    weapon[19] = (short) (weapon[19] < 20 ? weapon[19] + 1 : weapon[19] * 105 / 100);
                }
                break;
            case 5:
                player.memberHp[hero][0] = player.memberHp[hero][1];
                // the hero is alive again: without the death flag (itemFlags[0]) the offer
                // would come back (tickDeathPrompt)
                for (int i = 0; i < player.itemFlags.length; i++) {
                    player.itemFlags[i] = false;
                }
                gameFlags[5] = 0;
                break;
            case 6:
                gold += 50000;
                break;
        }
    }

    // Ends the flash of the stage effects.
    private void setFadeLevel(int level) {
        gameFlags[20] = (short) level;
        gameFlags[114] = 0;
    }

    // Per shot type (shotType of the shooter): {x speed, y speed, thrown x speed, range in px,
    // 0, shots per volley}. The player's kinds 0..7 take speed and count from the weapon.
    public int[][] stats = new int[][] {
        { 0, 0, 0, 260, 0, 1 }, { 0, 0, 0, 280, 0, 1 },                          // 0, 1 bullets
        { 0, 0, 0, 240, 0, 1 }, { 0, 0, 0, 240, 0, 1 },                          // 2, 3 beam segments
        { 0, 0, 0, 200, 0, 1 }, { 0, 0, 0, 200, 0, 1 },                          // 4, 5 spread
        { 0, 0, 0, 300, 0, 1 }, { 0, 0, 0, 300, 0, 1 },                          // 6, 7 rockets
        { 0, 0, 6, 160, 0, 1 }, { 0, 0, 7, 180, 0, 1 }, { 0, 0, 8, 200, 0, 1 },  // 8-10 grenades
        { 0, 0, 0, 240, 0, 1 }, { 0, 0, 0, 240, 0, 1 }, { 0, 0, 0, 240, 0, 1 }, { 0, 0, 0, 240, 0, 1 }, // 11-14 blasts at the shooter
        { 7, 0, 0, 240, 0, 1 },                                                  // 15 aimed
        { 8, 0, 0, 240, 0, 1 }, { 8, 0, 0, 240, 0, 1 },                          // 16, 17 level
        { 6, 0, 0, 240, 0, 1 }, { 6, 0, 0, 260, 0, 1 },                          // 18 aimed, 19 aimed rocket
        { 4, 0, 0, 200, 0, 1 },                                                  // 20 bomb
        { 0, 0, 0, 240, 0, 1 },                                                  // 21 blast
        { 7, 0, 0, 240, 0, 3 },                                                  // 22 aimed fan
        { 4, 0, 0, 200, 0, 1 },                                                  // 23 bomb
        { 0, 0, 0, 240, 0, 3 },                                                  // 24 line along the aim
        { 6, 0, 0, 260, 0, 1 },                                                  // 25 aimed rocket
        { 7, 0, 0, 240, 0, 1 },                                                  // 26 level
        { 0, 0, 0, 240, 0, 1 },                                                  // 27 blast
        { 4, 0, 0, 200, 0, 1 },                                                  // 28 bomb
        { 7, 0, 0, 240, 0, 3 }, { 7, 0, 0, 240, 0, 1 },                          // 29 fan, 30 aimed
        { 6, 0, 0, 240, 0, 1 },                                                  // 31 mine, x speed of its launch
        { 6, 0, 0, 240, 0, 1 }, { 6, 0, 0, 240, 0, 1 },                          // 32, 33 sweeps
        { 0, 6, 0, 320, 0, 1 },                                                  // 34 dropped
        { 0, 10, 0, 900, 0, 1 },                                                 // 35 shell: up out of view, down elsewhere
        { 6, 0, 0, 240, 0, 1 }, { 6, 0, 0, 240, 0, 1 }, { 6, 0, 0, 240, 0, 1 },  // 36-38 sweeps
        { 0, 5, 0, 320, 0, 1 },                                                  // 39 dropped
        { 5, 0, 0, 280, 0, 1 },                                                  // 40 at the player
        { 0, 10, 0, 900, 0, 1 },                                                 // 41 shell
        { 4, 0, 0, 200, 0, 1 },                                                  // 42 bomb
        { 7, 0, 0, 240, 0, 3 },                                                  // 43 aimed fan
        { 6, 0, 0, 240, 0, 1 }, { 6, 0, 0, 240, 0, 3 },                          // 44, 45 along the facing
        { 4, 0, 0, 200, 0, 1 } };                                                // 46 bomb toward the player

    // Box of the shot under test, kept by the box test.
    public int[] shotBox = new int[4];
    // Player anims during which hits do not land: the knocked-down poses on foot (18..23, 27)
    // and in mode 1 (48..53, 57); the last of each group, getting up, also starts the short
    // invulnerability.
    public int[] knockdownAnims = new int[] { 18, 19, 20, 21, 22, 23, 27, 48, 49, 50, 51, 52, 53, 57 };
    // Blast anim (sprite set 95) of a grenade by its tier (equipped[..][0][4]).
    public int[] grenadeBlastAnims = new int[] { 21, 22, 22, 22, 22, 22, 22, 22 };
    // Blast anim (sprite set 95) of a rocket by weapon tier (weaponTable[..][3]): row 0 shot
    // type 7, row 1 shot type 6.
    public int[][] rocketBlastAnims = new int[][] {
        { 21, 21, 22, 22, 22, 22, 22, 22 },
        { 20, 21, 21, 22, 22, 22, 22, 22 } };
    // Knockback in px of a hit, by weapon kind.
    public int[] knockback = new int[] { 2, 3, 4, 4, 3, 3, 6, 6 };
    // Random spread of the player's shot origin, px.
    public int[] jitter = new int[] { -2, -1, 0, 1, 2 };
    // Damage rolled for the shot and target under test.
    public int hitDamage;
    // Turrets stopped, and the damage soaked while rage lasts.
    public int rage;
    // Spacing of the shots of a line, per aim slot of the player (13) and per aim index of an
    // enemy (7), {forward, down}, in the muzzle-point layout.
    public int[][] heroShotSpacing = lineSteps(13, 15, 16);
    public int[][] enemyShotSpacing = lineSteps(7, 30, 16);
    // Camera x the scroll rectangle has reached; the view never scrolls back past it.
    public int lastCameraX;
    // Experience of a kill: base, and the part added per level of the target.
    public int killXpBase = 10;
    public int killXpPerLevel = 2;

    private static int[][] lineSteps(int aims, int degrees, int spacing) {
        int[][] steps = new int[aims][2];
        for (int a = 0; a < aims; a++) {
            // aim 0 points straight up, the last one straight down
            int[] v = unitVectors[(30 - a * degrees / 15) % 24];
            steps[a][0] = spacing * v[0] >> 16;
            steps[a][1] = -(spacing * v[1] >> 16);
        }
        return steps;
    }

    // Speed of a shot of the entity's current attack along aim index `aim` (0 up, 3 level, 6
    // down, 30-degree steps), forward along the shot's side.
    private void aimShot(Entity e, int aim) {
        int speed = stats[e.shotType][0];
        int[] v = unitVectors[(30 - aim * 2) % 24];
        e.aimIndex = aim;
        e.shotVx = speed * v[0] >> 16;
        e.shotVy = speed * v[1] >> 16;
    }

    // Aim index folded back into 0..6: past straight up or down it comes back on the other
    // side, which the caller flips.
    private static int foldAim(int aim) {
        if (aim < 0) {
            aim = -aim;
        }
        return aim > 6 ? 12 - aim : aim;
    }

    // One shot of an enemy's volley (kinds 2 to 52): the script's aim (history[12]) moved by
    // the spread step.
    private void aimSpread(int spread, Entity e) {
        aimShot(e, foldAim(e.history[12] + spread));
    }

    // One shot of a boss or turret volley (kinds above 52): aimed at the player, the spread in
    // 15-degree steps.
    private void aimSpreadAtPlayer(int spread, Entity e) {
        int slot = aimAngleTo(e, player) / 15 + spread;
        if (slot < 0) {
            slot = -slot;
        }
        if (slot > 12) {
            slot = 24 - slot;
        }
        int speed = stats[e.shotType][0];
        int[] v = unitVectors[(30 - slot) % 24];
        e.aimIndex = slot / 2;
        e.shotVx = speed * v[0] >> 16;
        e.shotVy = speed * v[1] >> 16;
    }

    // One shot of a boss sweep along the aim index its sweep row gives.
    private void aimSweep(Party p, int aim) {
        aimShot(p, foldAim(aim));
    }

    // One shot straight at the player's centre; the shot's side is 2, so x speed carries the
    // sign.
    private void aimAtPlayer(Entity e) {
        int dx = player.x + offsetX(player) - e.x - offsetX(e);
        int dy = player.y + offsetY(player) - e.y - offsetY(e);
        int distance = GameUtil.isqrt(dx * dx + dy * dy);
        int speed = stats[e.shotType][0];
        if (distance == 0) {
            dx = -dirX[e.facing];
            dy = 0;
            distance = 1;
        }
        e.aimIndex = aimAngleTo(e, player) / 30;
        e.shotVx = speed * dx / distance;
        e.shotVy = speed * dy / distance;
    }

    // One shot along aim index `aim` on the entity's facing; the shot's side is 2, so x speed
    // carries the sign.
    private void aimAlongFacing(Entity e, short aim) {
        aimShot(e, foldAim(aim));
        e.shotVx = -dirX[e.facing] * e.shotVx;
    }

    // End blast (sprite set 95) of an enemy shot type: bombs and shells 22, rockets and mines
    // 21, everything else 20.
    private int hitEffectAnim(int type) {
        switch (type) {
            case 20:
            case 23:
            case 28:
            case 35:
            case 41:
            case 42:
            case 46:
                return 22;
            case 19:
            case 25:
            case 31:
            case 43:
            case 45:
                return 21;
            default:
                return 20;
        }
    }

    // Ground test of a shot at x, y in frame `row` of `anim` of its sprite set, over the frame's
    // hit rect. Mode 2 takes solid ground only (shots fly through platforms). 1000 hit, 3000
    // clear.
    private int measureHit(int mode, int x, int y, int spriteSet, int row, int anim) {
        Entity def = spriteDefs[spriteSet];
        if (def == null || def.collisionRects == null) {
            return 3000;
        }
        short[] rect = def.collisionRects[def.frameTable[anim][row][1]];
        return groundInBox(x + rect[0], x + rect[2], y - rect[1], y - rect[3], mode != 2) ? 1000 : 3000;
    }

    // Experience base of a kill: base plus perLevel for every level of the target; bosses (47
    // to 56) count five times.
    private int killExperience(Entity target, int base, int perLevel) {
        int level = target instanceof Party ? ((Party) target).level : 1;
        int xp = base + perLevel * level;
        return target.kind >= 47 && target.kind <= 56 ? xp * 5 : xp;
    }

    // Respawn pass: every fallen enemy and monster below kind 47, from index `first` on, fills
    // waits out its delay and comes back (tickRespawn).
    private void respawnEnemies(int first) {
        if (enemies != null) {
            for (int i = first; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].kind < 47) {
                    tickRespawn(enemies[i]);
                }
            }
        }
        if (monsters != null) {
            for (int i = first; i < monsters.length; i++) {
                if (monsters[i] != null && monsters[i].kind < 47) {
                    tickRespawn(monsters[i]);
                }
            }
        }
    }

    // Drops of the enemies, their parts and the monsters fall, land and are offered to the
    // player. The tutorial's drops carry no item (the drop table is read only once
    // progress[0][0] is 1), and the draw pass skips them there too.
    private void updateDrops() {
        if (progress[0][0] == 1 && enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] == null) {
                    continue;
                }
                moveDrops(enemies[i]);
                if (enemies[i].parts != null) {
                    for (int j = 0; j < enemies[i].parts.length; j++) {
                        if (enemies[i].parts[j] != null) {
                            moveDrops(enemies[i].parts[j]);
                        }
                    }
                }
            }
        }
        if (progress[0][0] == 1 && monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i] != null) {
                    moveDrops(monsters[i]);
                }
            }
        }
    }

    private void moveDrops(Party owner) {
        if (owner.drop != null) {
            updateDrop(owner.drop);
            if (owner.drop.itemFlags[2] && !owner.drop.collected) {
                collectPickup(owner.drop);
            }
        }
        if (owner.members != null) {
            for (int i = 0; i < owner.members.length; i++) {
                if (owner.members[i] != null) {
                    updateDrop(owner.members[i]);
                    if (owner.members[i].itemFlags[2] && !owner.members[i].collected) {
                        collectPickup(owner.members[i]);
                    }
                }
            }
        }
    }

    // Screen shake of a blast: the view jumps up and down by 3, then 2, then 1 px over
    // twelve ticks, through gameFlags[113], which every world draw adds to the camera y.
    private void updateShake() {
        if (!shaking) {
            return;
        }
        shakeTick++;
        if (shakeTick >= 12) {
            shaking = false;
            shakeTick = 0;
            shakeOffset = 0;
        } else {
            int amplitude = 3 - shakeTick / 4;
            shakeOffset = (shakeTick & 1) == 0 ? amplitude : -amplitude;
        }
        gameFlags[113] = (short) shakeOffset;
    }

    // The sprite the loading screen plays, by gameFlags[92]: 0 ordinary loads, 1 the first start.
    public int[] loadingSprites = new int[] { 160, 161 };
    // The tip shown on the loading screen, already wrapped ('#' + digit switches the colour).
    public StringBuffer[] tipLines = wrapText(LOADING_TIPS[0], 180);
    // Intro caption typing (GameScreen2.drawLines): last line shown, characters revealed of it,
    // and the pixels revealed per character.
    public int captionLine;
    public int captionChars;
    public int captionCharWidth = 8;
    // Start row (x 20 px) of each map, read from its map file.
    public int[] spawnPoint = new int[2];
    // The town people of maps 40 to 44 (rows {kind, facing, x, y, x0, y0, x1, y1, kiosk}, in
    // tiles), read from the map files, and the parties built from them.
    public short[][][] partyTables = new short[5][][];
    public Party[] parties;
    // Object lists of the map (GameScreen2.drawObjectList records): the fixed sky, the half-speed
    // background, the ground layer and the layer drawn over the actors.
    public short[][] skyImages;
    public short[][] backgroundTiles;
    public short[][] foregroundTiles;
    public short[][] overlays;
    // Plain sprites of the map: moving background objects, static decoration, sky objects fixed
    // to the screen, and strips that scroll left and wrap.
    public Entity[] backgroundSprites;
    public Entity[] decor;
    public Entity[] skySprites;
    public Entity[] scrollStrips;
    public int mapStyle;
    // The map in play has started.
    public boolean mapReady;
    public boolean exitOpened;
    public boolean bossShown;
    // Frames the timed exit has waited, and how many it waits (from the map file).
    public int[] exitTimer = new int[2];
    // Animations of sprite 93 by aim slot 0 to 12: row 0 for shot type 7, row 1 for type 6.
    public int[][] rocketAnims = new int[][] {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 },
        { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 } };
    // Animation of sprite 94 for each grenade kind (equipped[..][0][3]).
    public int[] grenadeAnims = new int[] { 0, 1, 2 };
    // Move speed (percent of 10 px) by weapon weight class (weapon row [11]): {while firing, else}.
    public int[][] moveSpeeds = new int[][] {
        { 4, 9 }, { 4, 9 }, { 4, 8 }, { 3, 8 }, { 3, 7 }, { 3, 7 }, { 2, 6 }, { 2, 6 } };
    public int scrollOffset;

    // Actor records of the map file, {list, kind, x, y, facing, bandLeft, bandRight} (tiles).
    private short[] actorRecords = new short[0];

    // Tips for the loading screen.
    private static final String[] LOADING_TIPS = new String[] {
        "Mẹo: phím #15#9 để bắn, phím #10#9 để ném lựu đạn.",
        "Mẹo: phím #18#9 để nằm xuống tránh đạn và nhặt đồ.",
        "Mẹo: phím #19#9 để nhào lộn về phía trước.",
        "Mẹo: phím #17#9 để đổi vũ khí khi có hai khẩu súng.",
        "Mẹo: về căn cứ để nâng cấp và mua vũ khí mới." };
    // Sprites every map uses besides the load groups: the hero's overlay, pickups, effects and
    // digits, muzzle flashes, shots and grenades, hit effects.
    private static final short[] OBJECT_KINDS = new short[] {
        1, 64, 65, 66, 67, 79, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 106 };
    private static final short[] KIOSK_KINDS = new short[] { 132, 133, 134, 154, 155, 156, 170, 171 };
    // The map list codes of actor records.
    private static final int ENEMIES = 0, MONSTERS = 1, TURRETS = 2, BOSSES = 3, COMPANIONS = 4,
            PICKUPS = 5, DECOR = 6, BACKGROUND = 7, SKY = 8, STRIPS = 9;
    // Shot types (shotType): 0 to 10 belong to the hero, 11 to 46 to the other actors.
    private static final int SHOT_TYPES = 47;

    {
        // The loading screen draws these from the very first loading frame, before any of them
        // is read; an empty definition plays nothing.
        for (int i = 0; i < loadingSprites.length; i++) {
            spriteDefs[loadingSprites[i]] = new Entity(loadingSprites[i]);
        }
    }

    // The menu title sprite (80): a fresh definition, then its tables.
    public final void loadMenuSprite() {
        spriteDefs[80] = new Entity(80);
        loadEntity(80);
    }

    public final void initMenuSprite() {
        initEntity(80);
    }

    public final void freeMemory() {
        System.gc();
    }

    /**
     * Drops the enemy kinds of the map in play (their definitions and the images nothing marked
     * still needs) and the enemy list. The 999 mark must be gone first.
     */
    public final void unloadEnemies() {
        if (mapEnemies != null && mapId < mapEnemies.length && mapEnemies[mapId] != null) {
            for (int i = 0; i < mapEnemies[mapId].length; i++) {
                if (spriteDefs[mapEnemies[mapId][i]] != null) {
                    releaseEntity(mapEnemies[mapId][i]);
                }
            }
        }
        enemies = null;
    }

    // Shows a wait scene's end: back to the scene that started it.
    public final void finishLoading() {
        sceneCounter[0] = 0;
        sceneCounter[1] = 0;
        setState(sceneState, sceneState[1]);
    }

    /**
     * Reveals one more character of the intro caption; once its last line is complete,
     * gameFlags[70] goes to 1 and the hold delay starts.
     */
    public final void updateTitle(String[] lines) {
        captionCharWidth = fonts[2].charWidth('w');
        captionChars++;
        if (captionChars * captionCharWidth >= fonts[2].stringWidth(lines[captionLine])) {
            if (captionLine < lines.length - 1) {
                captionLine++;
                captionChars = 0;
            } else {
                gameFlags[70] = 1;
            }
        }
    }

    /**
     * Chooses the loading screen: its figure (loadingSprites[mode]) is read if needed and set
     * playing at the bottom of the screen, and a new tip is picked.
     */
    public final void setLoadingMode(int mode) {
        if (mode < 0 || mode >= loadingSprites.length) {
            mode = 0;
        }
        gameFlags[92] = (short) mode;
        int id = loadingSprites[mode];
        if (spriteDefs[id] == null || spriteDefs[id].frameTable == null) {
            spriteDefs[id] = new Entity(id);
            loadEntity(id);
        }
        initEntity(id);
        if (spriteDefs[id].frameTable != null) {
            startAnimation(spriteDefs[id], 0, 0, 120, 60, 2, id, 0, 1, -1, 1, 0, 0, 0, 0);
        }
        tipLines = wrapText(LOADING_TIPS[GameUtil.randomBelow(LOADING_TIPS.length)], 180);
    }

    // Tile style of a map: the four maps of an area share one of styles 0 to 3; the town is 4.
    public final int mapStyleOf(byte id) {
        return id >= 40 ? 4 : id / 4 % 4;
    }

    // The area whose map list holds the map; the current area when none does.
    public final int areaOf(byte id) {
        for (int a = 0; a < areaMaps.length; a++) {
            for (int i = 0; i < areaMaps[a].length; i++) {
                if (areaMaps[a][i] == id) {
                    return a;
                }
            }
        }
        return areaId;
    }

    /**
     * Loads the tile set of the map in play (sprite 74 + its style) and drops the other styles'
     * tile sets.
     */
    public final void loadTiles() {
        spriteBase = mapStyleOf((byte) mapId);
        for (int s = 74; s <= 78; s++) {
            if (s != 74 + spriteBase && spriteDefs[s] != null) {
                releaseEntity(s);
            }
        }
        ensureSprite(74 + spriteBase);
    }

    /**
     * Reads the map file /data/map/m<id>.mid (GameUtil.loadShortTable):
     * row 0 {width, height, start row, exit frames}, rows 1 to 4 the sky, background, ground
     * layer and overlay object lists (6-short drawObjectList records), row 5 the ground
     * {x0, x1, topY, solid} (pixels), row 6 the actor records {list, kind, x, y, facing,
     * bandLeft, bandRight} (tiles), row 7 the town people (9-short partyTables rows).
     * A missing file gives a flat 2400 px field.
     */
    public final void loadMapData(int id) {
        short[][] rows = GameUtil.loadShortTable("/data/map/m" + id + ".mid");
        if (rows == null || rows.length < 6 || rows[0].length < 3) {
            rows = flatMap(2400);
        }
        mapWidth = rows[0][0];
        mapHeight = rows[0][1];
        mapStartRows[id] = rows[0][2];
        exitTimer[0] = 0;
        exitTimer[1] = rows[0].length > 3 ? rows[0][3] : 300;
        skyImages = new short[][] { rows[1] };
        backgroundTiles = new short[][] { rows[2].length > 0 ? rows[2] : null };
        foregroundTiles = new short[][] { rows[3] };
        overlays = new short[][] { rows[4] };
        groundTable = groundCells(rows[5]);
        actorRecords = rows.length > 6 ? rows[6] : new short[0];
        if (id >= 40 && id - 40 < partyTables.length) {
            partyTables[id - 40] = rows.length > 7 && rows[7].length >= 9 ? splitRecords(rows[7], 9) : null;
        }
        mapStyle = mapStyleOf((byte) id);
        spriteBase = mapStyle;
        levelWidth = mapWidth;
        setCameraBounds(0, mapWidth, mapHeight, 0);
    }

    // A plain field: ground strips (tile part 0, 240 x 40) along a solid ground 40 px high.
    private static short[][] flatMap(int width) {
        short[] strips = new short[(width / 240 + 1) * 6];
        for (int i = 0; i < strips.length; i += 6) {
            strips[i] = (short) (i / 6 * 12);
        }
        return new short[][] {
            { (short) width, 320, 2, 300 },
            {}, {}, strips, {},
            { 0, (short) width, 40, 1 },
            {}, {} };
    }

    /**
     * The ground rows {x0, x1, topY, solid} as the 20 px cells of groundTable ([row][column], row 0
     * at the bottom): a solid row fills its columns from y 0 up to topY with 1, a ledge puts 2 in
     * the cell just under topY. topY is a multiple of 20.
     */
    private short[][] groundCells(short[] rows) {
        int height = 0;
        for (int i = 0; i + 3 < rows.length; i += 4) {
            height = Math.max(height, rows[i + 2] / 20);
        }
        short[][] cells = new short[height][mapWidth / 20 + 1];
        for (int i = 0; i + 3 < rows.length; i += 4) {
            int top = rows[i + 2] / 20;
            int last = Math.min((rows[i + 1] - 1) / 20, mapWidth / 20);
            for (int c = Math.max(rows[i] / 20, 0); c <= last; c++) {
                if (rows[i + 3] == 1) {
                    for (int r = 0; r < top; r++) {
                        cells[r][c] = 1;
                    }
                } else if (top > 0 && cells[top - 1][c] == 0) {
                    cells[top - 1][c] = 2;
                }
            }
        }
        return cells;
    }

    private static short[][] splitRecords(short[] flat, int size) {
        short[][] records = new short[flat.length / size][size];
        for (int i = 0; i < records.length; i++) {
            System.arraycopy(flat, i * size, records[i], 0, size);
        }
        return records;
    }

    /**
     * Builds a map actor. Kind 0 is the hero (JumpController), any other kind a Party; both get
     * their effect, label and shot slots. (left, top, right, bottom) is the band it may move in.
     */
    public final Entity createActor(int kind, int x, int y, byte facing, int left, int top, int right, int bottom) {
        Entity e;
        if (kind == 0) {
            JumpController hero = new JumpController();
            hero.frameData = new int[40][16];
            e = hero;
        } else {
            Party party = new Party();
            party.itemFlags = new boolean[31];
            party.frameData = new int[33][16];
            // Kinds 47 to 56 drop several items as they break up.
            if (kind >= 47 && kind <= 56) {
                party.members = new Pickup[6];
            }
            // Present and shown; placeObjects arms it for combat.
            party.visible = true;
            party.itemFlags[2] = true;
            e = party;
        }
        e.kind = kind;
        e.facing = facing;
        MapObject.setPosition(e, x, y);
        Entity.fill4(e.moveArea, left, top, right, bottom);
        e.floatingValues = new short[10][9];
        e.shotSlots = newShotSlots(kind);
        e.alive = true;
        return e;
    }

    // Shot slots by type: the hero's 11 types, and for other kinds the types their scripts fire
    // (the argument of each -12 op).
    private int[][][] newShotSlots(int kind) {
        int[][][] slots = new int[SHOT_TYPES][][];
        if (kind == 0) {
            for (int t = 0; t <= 10; t++) {
                slots[t] = new int[10][20];
            }
            return slots;
        }
        if (actorTables != null && kind < actorTables.length && actorTables[kind] != null) {
            for (int r = 0; r < actorTables[kind].length; r++) {
                short[] row = actorTables[kind][r];
                for (int j = 0; row != null && j < row.length - 1; j++) {
                    if (row[j] == -12 && row[j + 1] >= 0 && row[j + 1] < SHOT_TYPES && slots[row[j + 1]] == null) {
                        slots[row[j + 1]] = new int[6][20];
                    }
                }
            }
        }
        return slots;
    }

    // Gives the hero its two child sprites (kind 1, the overlay that follows it).
    public final void addActor(JumpController actor) {
        for (int i = 0; i < actor.children.length; i++) {
            Entity child = new Entity(1);
            child.itemFlags = new boolean[3];
            child.facing = actor.facing;
            MapObject.setPosition(child, actor.x, actor.y);
            actor.children[i] = child;
        }
    }

    // The hero at rest and out of play: no move, no attack, no running effects.
    public final void resetPlayer() {
        for (int i = 0; i < player.itemFlags.length; i++) {
            player.itemFlags[i] = false;
        }
        player.alive = false;
        player.facing = 2;
        player.moveFlags = 0;
        player.pending = -1;
        player.animIndex[0] = 0;
        player.animIndex[1] = 0;
        player.frame = 0;
        player.frameId = 0;
        player.target = -1;
        player.score = 0;
        player.paused = false;
        player.visible = false;
        player.throwing = false;
        player.striking = false;
        player.velocityY = 0;
        player.speedIndex = 0;
        player.lockCount = 0;
        player.mode = 0;
        clearSlots(player);
        for (int i = 0; i < player.children.length; i++) {
            if (player.children[i] != null) {
                player.children[i].itemFlags[2] = false;
                player.children[i].target = -1;
                clearSlots(player.children[i]);
            }
        }
    }

    // Stops every running effect, floating label and shot of an entity.
    private static void clearSlots(Entity e) {
        if (e.frameData != null) {
            for (int i = 0; i < e.frameData.length; i++) {
                for (int j = 0; j < e.frameData[i].length; j++) {
                    e.frameData[i][j] = 0;
                }
            }
        }
        if (e.floatingValues != null) {
            for (int i = 0; i < e.floatingValues.length; i++) {
                e.floatingValues[i][0] = 0;
            }
        }
        if (e.shotSlots != null) {
            for (int t = 0; t < e.shotSlots.length; t++) {
                for (int i = 0; e.shotSlots[t] != null && i < e.shotSlots[t].length; i++) {
                    e.shotSlots[t][i][0] = 0;
                }
            }
        }
    }

    // Forgets every actor of the previous map before a new one is built.
    public final void clearEntities() {
        enemies = null;
        monsters = null;
        turrets = null;
        bosses = null;
        companions = null;
        mapPickups = null;
        decor = null;
        backgroundSprites = null;
        skySprites = null;
        scrollStrips = null;
        parties = null;
        gameFlags[4] = -1;
        gameFlags[57] = -1;
        if (player != null) {
            clearSlots(player);
        }
    }

    /**
     * Builds the actors of the map file: the enemy list always (empty if none), the other lists
     * only when they have members.
     */
    public final void spawnEnemies() {
        int[] counts = new int[10];
        for (int i = 0; i + 6 < actorRecords.length; i += 7) {
            if (actorRecords[i] >= 0 && actorRecords[i] < counts.length) {
                counts[actorRecords[i]]++;
            }
        }
        enemies = new Party[counts[ENEMIES]];
        monsters = counts[MONSTERS] > 0 ? new Party[counts[MONSTERS]] : null;
        turrets = counts[TURRETS] > 0 ? new Party[counts[TURRETS]] : null;
        bosses = counts[BOSSES] > 0 ? new Party[counts[BOSSES]] : null;
        companions = counts[COMPANIONS] > 0 ? new Party[counts[COMPANIONS]] : null;
        mapPickups = counts[PICKUPS] > 0 ? new Pickup[counts[PICKUPS]] : null;
        decor = counts[DECOR] > 0 ? new Entity[counts[DECOR]] : null;
        backgroundSprites = counts[BACKGROUND] > 0 ? new Entity[counts[BACKGROUND]] : null;
        skySprites = counts[SKY] > 0 ? new Entity[counts[SKY]] : null;
        scrollStrips = counts[STRIPS] > 0 ? new Entity[counts[STRIPS]] : null;
        int[] filled = new int[10];
        for (int i = 0; i + 6 < actorRecords.length; i += 7) {
            int list = actorRecords[i];
            int kind = actorRecords[i + 1];
            int x = actorRecords[i + 2] * 20;
            int y = actorRecords[i + 3] * 20;
            byte facing = (byte) actorRecords[i + 4];
            int left = actorRecords[i + 5] * 20;
            int right = actorRecords[i + 6] > actorRecords[i + 5] ? actorRecords[i + 6] * 20 : mapWidth;
            if (list < ENEMIES || list > STRIPS) {
                continue;
            }
            if (list <= COMPANIONS) {
                Party p = (Party) createActor(kind, x, y, facing, left, 0, right, mapHeight);
                switch (list) {
                    case ENEMIES:
                        enemies[filled[list]++] = p;
                        break;
                    case MONSTERS:
                        monsters[filled[list]++] = p;
                        break;
                    case TURRETS:
                        turrets[filled[list]++] = p;
                        break;
                    case BOSSES:
                        bosses[filled[list]++] = p;
                        break;
                    default:
                        companions[filled[list]++] = p;
                        break;
                }
            } else if (list == PICKUPS) {
                Pickup item = new Pickup();
                setUpSprite(item, kind, x, y, facing);
                mapPickups[filled[list]++] = item;
            } else {
                Entity s = new Entity(kind);
                setUpSprite(s, kind, x, y, facing);
                switch (list) {
                    case DECOR:
                        decor[filled[list]++] = s;
                        break;
                    case BACKGROUND:
                        backgroundSprites[filled[list]++] = s;
                        break;
                    case SKY:
                        skySprites[filled[list]++] = s;
                        break;
                    default:
                        scrollStrips[filled[list]++] = s;
                        break;
                }
            }
        }
        placeObjects(monsters);
        placeObjects(turrets);
        placeObjects(bosses);
        placeObjects(companions);
    }

    // A plain map sprite: shown, playing its animation 0 in a loop.
    private void setUpSprite(Entity e, int kind, int x, int y, byte facing) {
        e.kind = kind;
        e.facing = facing;
        e.itemFlags = new boolean[3];
        e.itemFlags[2] = true;
        if (e.frameData == null) {
            e.frameData = new int[1][16];
        }
        MapObject.setPosition(e, x, y);
        Entity.fill4(e.moveArea, 0, 0, mapWidth, mapHeight);
        e.alive = true;
    }

    /**
     * Puts a list of actors at their start for the map's difficulty: level, full hp, attack, AI
     * state 0, not attacking. On the timed-exit maps the exits and bosses stay hidden until the
     * exit opens.
     */
    public final void placeObjects(Party[] list) {
        if (list == null) {
            return;
        }
        int level = 1 + (mapDifficulty[mapId] + tierDifficulty[cursorState[0]]) / 4;
        boolean timedExit = mapId == 3 || mapId == 7 || mapId == 17 || mapId == 19 || mapId == 21 || mapId == 30;
        for (int i = 0; i < list.length; i++) {
            Party p = list[i];
            if (p == null) {
                continue;
            }
            p.level = level;
            p.hp[1] = hpOf(p.kind, level);
            p.hp[0] = p.hp[1];
            p.baseAttack = 4 + level * 2;
            p.attack = p.baseAttack;
            p.alive = true;
            p.itemFlags[0] = false;
            p.hitBox[0] = 0;
            p.hitBox[1] = 0;
            p.target = -1;
            p.score = 0;
            p.moveFlags = 0;
            p.pending = -1;
            p.paused = false;
            p.visible = false;
            p.levelCounts[5] = 0;
            if (timedExit && p.kind >= 47 && p.kind <= 56) {
                p.itemFlags[2] = false;
            }
        }
    }

    // Hit points by kind: soldiers, bosses (47 to 52), exits (53 to 56), the rest.
    private static int hpOf(int kind, int level) {
        if (kind < 47) {
            return 20 + 12 * level;
        }
        if (kind <= 52) {
            return 150 + 60 * level;
        }
        if (kind <= 56) {
            return 100 + 40 * level;
        }
        return 30 * level;
    }

    // The sprites every map uses (OBJECT_KINDS): definitions read once, images loaded when missing.
    public final void loadObjects() {
        for (int i = 0; i < OBJECT_KINDS.length; i++) {
            ensureSprite(OBJECT_KINDS[i]);
        }
    }

    /**
     * Leaving a map: its non-enemy actors go, and so do the shared object sprites, the kiosks and
     * the tile set, unless a load group still holds them.
     */
    public final void unloadObjects() {
        monsters = null;
        turrets = null;
        bosses = null;
        companions = null;
        mapPickups = null;
        decor = null;
        backgroundSprites = null;
        skySprites = null;
        scrollStrips = null;
        parties = null;
        for (int i = 0; i < OBJECT_KINDS.length; i++) {
            releaseIfUnused(OBJECT_KINDS[i]);
        }
        for (int i = 0; i < KIOSK_KINDS.length; i++) {
            releaseIfUnused(KIOSK_KINDS[i]);
        }
        for (int s = 74; s <= 78; s++) {
            releaseIfUnused(s);
        }
    }

    private void releaseIfUnused(int kind) {
        if (spriteDefs[kind] != null && indexOfInt(kind, loadedSets) == -1) {
            releaseEntity(kind);
        }
    }

    // Back from a menu: every actor on the map, with its drops and parts, has its sprite again.
    public final void reloadObjects() {
        reloadAll(enemies);
        reloadAll(monsters);
        reloadAll(turrets);
        reloadAll(bosses);
        reloadAll(companions);
        reloadAll(parties);
        reloadAll(mapPickups);
        reloadAll(decor);
        reloadAll(backgroundSprites);
        reloadAll(skySprites);
        reloadAll(scrollStrips);
        if (player != null) {
            ensureSprite(player.kind);
            reloadAll(player.children);
        }
    }

    private void reloadAll(Entity[] list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                continue;
            }
            ensureSprite(list[i].kind);
            if (list[i] instanceof Party) {
                Party p = (Party) list[i];
                if (p.drop != null) {
                    ensureSprite(p.drop.kind);
                }
                reloadAll(p.members);
                reloadAll(p.parts);
            }
        }
    }

    // The definition of a kind (read once, onto a fresh Entity) and its images.
    private void ensureSprite(int kind) {
        if (kind < 0 || kind >= spriteDefs.length) {
            return;
        }
        if (spriteDefs[kind] == null) {
            spriteDefs[kind] = new Entity(kind);
            loadEntity(kind);
        }
        initEntity(kind);
    }

    /**
     * A town person the hero can reach: the first time, its kiosk (partyTables column 8) is set
     * up in front of it; then the kiosk is tested against the hero and key 5.
     */
    private void activateParty(Party party) {
        if (party.drop == null) {
            int kiosk = kioskOf(party);
            if (kiosk <= 0) {
                return;
            }
            ensureSprite(kiosk);
            Pickup stand = new Pickup();
            setUpSprite(stand, kiosk, party.x, party.y, (byte) 2);
            party.drop = stand;
        }
        checkKiosk(party.drop);
    }

    private int kioskOf(Party party) {
        short[][] rows = mapId >= 40 && mapId - 40 < partyTables.length ? partyTables[mapId - 40] : null;
        for (int i = 0; rows != null && i < parties.length && i < rows.length; i++) {
            if (parties[i] == party && rows[i].length > 8) {
                return rows[i][8];
            }
        }
        return -1;
    }

    /**
     * A map begins: stage statistics cleared, no dialog, boss or held object, the scroll rect
     * from the map start, and the hero active.
     */
    public final void startPlay() {
        reset();
        gameFlags[4] = -1;
        gameFlags[5] = 0;
        gameFlags[56] = 0;
        gameFlags[57] = -1;
        busy = false;
        animationPaused = false;
        lastCameraX = 0;
        exitTimer[0] = 0;
        positions = cameraOffset;
        levelWidth = mapWidth;
        eventDone = false;
        mapReady = true;
        player.alive = true;
    }

    // The view follows the hero again after a menu used the camera offsets.
    public final void resetCamera() {
        int[] view = computeCamera(player);
        cameraOffset[0] = view[0];
        cameraOffset[1] = view[1];
        positions = cameraOffset;
    }

    /**
     * The first-visit offer of the tutorial town is up: it is shown only once, the tutorial is
     * over, the walk-in lock is released and the hero stops where he is.
     */
    public final void startCutscene() {
        gameFlags[1] = 1;
        progress[0][0] = 1;
        gameFlags[17] = 0;
        player.moveFlags &= 3;
        player.baseX = player.x;
    }

    // Main menu entries by carousel position: new game, continue, settings, help, about, exit.
    private byte[] mainMenuEntries = new byte[] { 0, 1, 2, 3, 4, 5 };
    // Pause menu entries by row: resume, settings, help, save, main menu.
    private byte[] pauseMenuEntries = new byte[] { 33, 2, 3, 15, 0 };
    // The upgrade shop's only page (menuCursor[2] is 0 there).
    private byte[] upgradePages = new byte[] { 11 };
    // Lucky-draw reel: screen y of each catalog row, 39 px apart.
    private int[] reelRowY = new int[] { 100, 139, 178, 217, 256, 295, 334, 373, 412, 451 };

    // The main menu comes up: entity 80 starts its menu loop and the entry under the cursor
    // becomes the chosen one.
    private void openMenu() {
        if (spriteDefs[80] != null) {
            resetScreen();
        }
        menuCursor[1] = menuCursor[0];
        menuCursor[0] = mainMenuEntries[menuCursor[2]];
    }

    // Page 0 of the stage results (screen 49): the stage total, the best total of the map, the
    // map, and the hero with his level.
    private void showResultsTotals(int screen) {
        if (lastStage < 0) {
            return;
        }
        sendCommand(screen, gameFlags[51], bestScores[lastStage], lastStage, player.activeMember,
                player.memberLevels[player.activeMember], -1, 0);
    }

    // Turns the stage results to page `page`: the map's two bonus objectives, each with 1 when it
    // was met, then the stage total and the best total.
    private void turnResultsPage(int page) {
        gameFlags[102] = (short) page;
        int a = stageGoals[lastStage << 1];
        int b = stageGoals[(lastStage << 1) + 1];
        sendCommand(49, a, unlocks[a], b, unlocks[b], gameFlags[51], bestScores[lastStage], page);
    }


    // x of the victory banner's reveal (scene 15).
    private int bannerX;

    // The entry of the stage map (index into stageArea) that shows the area.
    private int findStage(int area) {
        for (int i = 0; i < stageArea.length; i++) {
            if (stageArea[i] == area) {
                return i;
            }
        }
        return 0;
    }

    // The stage is over: the loading scene that follows starts from its first step, with a new
    // loading tip.
    private void finishStage() {
        sceneCounter[2] = 0;
        setLoadingMode(gameFlags[92]);
    }
}
