/**
 * Per-frame scene drawing for this screen, dispatched on state[0]. Many branches also mutate
 * screenFlags, textX/textY and animation frames, so call it once per frame and not just to
 * repaint.
 */
public final class GameScreen extends GameScreen3 {

    public final void updateScene() {
        switch (state[0]) {
            case -1:
                // loading has caught up with its target
                if (loadState[0] >= loadState[1]) {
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
                // loadState[2] and loadState[3] over the object chosen by screenFlags[92].
                screen.drawLoadingScreen(objects[objectSlots[screenFlags[92]]], fonts[2], palette, loadState[2], loadState[3]);
                break;
            case 3:
                Renderer.drawBand(0, 0, 240, 320, 0);
                if (screenFlags[66] == 0) {
                    advanceSequence(objects[81].sequences[0], 0, 0, 0, 0, true, 320);
                    screen.drawAnimation(objects[81], images, objects[81].tileGrid, objects[81].tileData, objects[81].frameTable, cameraOffsets[0], cameraOffsets[1], 0, 0, 240, 320);
                    advanceAnimation(objects[81]);
                }
                // Frames 15, 57 and 100 are hold points. The animation only keeps advancing while
                // screenFlags[66] is 0, so setting it to 1, 2 or 3 here freezes the frame while
                // that title text plays.
                if (objects[81].frame == 15) {
                    screenFlags[66] = 1;
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 8, 2, 0, 0, 240, 320);
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 1, 2, 0, 0, 240, 320);
                    Renderer.drawScrollText(titleImages[0], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, textX, textY, textAnchor);
                    if (screenFlags[70] == 0) {
                        // While screenFlags[70] is 0 the title text is still scrolling. Only after
                        // updateTitle moves it to 1 does the delay counter below start.
                        updateTitle(titleImages[0]);
                    } else if (screenFlags[70] == 1) {
                        screenFlags[67]++;
                    }
                    // Once screenFlags[70] reaches 1, screenFlags[67] counts frames. After 33
                    // further frames the hold is released: the flags and text offsets are cleared
                    // and the frame is stepped past the hold point, so this block does not fire
                    // again.
                    if (screenFlags[67] > 32) {
                        screenFlags[67] = 0;
                        screenFlags[66] = 0;
                        screenFlags[70] = 0;
                        textX = 0;
                        textY = 0;
                        objects[81].frame++;
                    }
                } else if (objects[81].frame == 57) {
                    screenFlags[66] = 2;
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 14, 2, 0, 0, 240, 320);
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 7, 2, 0, 0, 240, 320);
                    Renderer.drawScrollText(titleImages[1], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, textX, textY, textAnchor);
                    if (screenFlags[70] == 0) {
                        updateTitle(titleImages[1]);
                    } else if (screenFlags[70] == 1) {
                        screenFlags[67]++;
                    }
                    if (screenFlags[67] > 32) {
                        screenFlags[67] = 0;
                        screenFlags[66] = 0;
                        screenFlags[70] = 0;
                        textX = 0;
                        textY = 0;
                        objects[81].frame++;
                    }
                } else if (objects[81].frame == 100) {
                    screenFlags[66] = 3;
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 10, 2, 0, 0, 240, 320);
                    screen.drawAnimationLayer(images, objects[81].tileData, objects[81].tileGrid, 120, 160, 81, 3, 2, 0, 0, 240, 320);
                    Renderer.drawScrollText(titleImages[2], 2, 140, 0, 140, 240, 160, fonts[2], 18, 16777215, textX, textY, textAnchor);
                    if (screenFlags[70] == 0) {
                        updateTitle(titleImages[2]);
                    } else if (screenFlags[70] == 1) {
                        screenFlags[67]++;
                    }
                    if (screenFlags[67] > 32) {
                        screenFlags[67] = 0;
                        screenFlags[66] = 0;
                        screenFlags[70] = 0;
                        textX = 0;
                        textY = 0;
                        objects[81].frame++;
                    }
                }
                // When the current frame's table entry starts with -1 the sequence has run out.
                // screenFlags[48] is bumped and the sprite is advanced to that next sequence, so
                // the intro moves on without input.
                if (objects[81].frameTable[objects[81].animIndex[0]][objects[81].frame][0] == -1) {
                    screenFlags[48]++;
                    advanceSprite(objects[81], 0, screenFlags[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                    setLastFrameDuration(81, screenFlags[48], 1);
                }
                // These black bands cover the top 15 and bottom 25 rows of the 240x320 screen.
                // They are drawn after the animation so they mask whatever it drew there.
                Renderer.drawBand(0, 0, 240, 15, 0);
                Renderer.drawBand(0, 295, 240, 25, 0);
                // Leaving the intro: the state is handed on, the sequence counter and hold flag
                // are reset, and the moving flag is cleared. Without clearing it, the transition
                // would repeat on the next frame.
                if (objects[81].moving) {
                    handleSequence(state, 5);
                    screenFlags[48] = 0;
                    screenFlags[66] = 0;
                    resetScene();
                    objects[81].moving = false;
                }
                // The skip label is drawn last, so it sits on top of the bands at the bottom right
                // corner.
                if (screenFlags[0] == 1) {
                    screen.drawString("B\u1ecf qua", 237, 317, 40, fonts[2], 11255484, 0, 0, 240, 320, false);
                    break;
                }
                break;
            case 4:
                // The menu sub-screen is chosen by subState[0]. Sub-states 8, 9, 19 and 22, and
                // any value not listed, draw nothing here.
                switch (subState[0]) {
                    case 0:
                        screen.drawMainMenu(objects[80], fonts[2], spriteSet[2], screenFlags[77]);
                        break;
                    case 1:
                        if (screenFlags[37] == 0) {
                            screen.drawMapPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                            break;
                        } else if (screenFlags[37] == 1) {
                            screen.drawObjectScreen(images, objects[166].tileGrid, objects[166].tileData, 166);
                            break;
                        }
                        break;
                    case 2:
                        screen.drawOptionList(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], fonts[2], screenFlags[63]);
                        break;
                    case 3:
                        screen.drawChoiceList(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[63]);
                        break;
                    case 4:
                        screen.drawTeamPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 6:
                        screen.drawWeaponPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], (int) weaponIds[playerIndex[currentPlayer[0]]]);
                        // The scroll text is only shown when no overlay is active (screenFlags[46]
                        // is 0), the weapon id is not 10, and column 2 of the current player's
                        // weapon table row is 1.
                        if (screenFlags[46] == 0 && weaponIds[playerIndex[currentPlayer[0]]] != 10 && weaponTable[currentPlayer[0]][weaponIds[playerIndex[currentPlayer[0]]]][2] == 1) {
                            screen.drawScrollText(weaponIcons[weaponIds[playerIndex[currentPlayer[0]]]], 95, 290, 95, 190, 134, 100, fonts[2], 18, 65280, textColor);
                        }
                        if (screenFlags[46] == 0) {
                            Renderer.drawRectColor(weaponSprites[weaponIds[playerIndex[currentPlayer[0]]]], playerIndex[currentPlayer[0]], uiData[47].strings[25 + weaponIds[playerIndex[currentPlayer[0]]]][3], uiData[47].strings[25 + weaponIds[playerIndex[currentPlayer[0]]]][4]);
                            break;
                        }
                        break;
                    case 7:
                        screen.drawHelp();
                        break;
                    case 8:
                    case 9:
                    case 19:
                    case 22:
                        break;
                    case 10:
                        screen.drawObjectCaption(images, objects[165].tileGrid, objects[165].tileData, fonts[2]);
                        break;
                    case 11:
                        screen.drawStatusPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 12:
                        screen.drawItemPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 13:
                        screen.drawSkillPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 14:
                        screen.drawEquipPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 15:
                        // Only layer value 11 draws the upgrade panel; any other value leaves this
                        // sub-state blank.
                        switch (entityLayer[spriteSet[2]]) {
                            case 11:
                                screen.drawUpgradePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[105], screenFlags[103]);
                                break;
                        }
                        break;
                    case 16:
                        // Counter value 8 draws the buy list and 9 the sell list; any other value
                        // draws nothing.
                        switch (counter[spriteSet[2]]) {
                            case 8:
                                screen.drawBuyList(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[101]);
                                break;
                            case 9:
                                screen.drawSellList(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[101]);
                                break;
                        }
                        break;
                    case 17:
                        screen.drawTable(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[99], rowTable, screenFlags[94], colorTable);
                        break;
                    case 18:
                    case 21:
                        // Panel choice depends on the health value of the selected sprite set
                        // entry. Values other than 34, 36, 37 and 39 draw nothing.
                        switch (health[spriteSet[2]]) {
                            case 34:
                                screen.drawShopPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                                break;
                            case 36:
                                screen.drawTradePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                                break;
                            case 37:
                                screen.drawCraftPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                                break;
                            case 39:
                                screen.drawRecipePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[107]);
                                break;
                        }
                        break;
                    case 20:
                        Renderer.drawBand(0, 0, 240, 320, 0);
                        advanceSequence(objects[80].sequences[0], 0, 0, 0, 0, true, 320);
                        break;
                    case 23:
                        screen.drawMessagePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[26]);
                        break;
                    case 24:
                        screen.drawQuestPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        break;
                    case 25:
                        screen.drawStatsPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[100]);
                        break;
                    case 26:
                        screen.drawSavePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], screenFlags[76]);
                        break;
                    case 27:
                        screen.drawScrollPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], xOffset);
                        break;
                    case 38:
                        Renderer.drawQuitConfirm();
                        break;
                }
                // This returns, so the menu path never reaches the code after the outer switch.
                return;
            case 7:
                if (screenFlags[5] == 0) {
                    // With screenFlags[5] at 0, the full HUD with notices and alerts is drawn only
                    // while hudDrawn is false. Once state 1 sets hudDrawn, this state draws
                    // nothing until something else clears it.
                    if (!hudDrawn) {
                        updateFrame();
                        if (screenFlags[71] == 1) {
                            screen.drawNotice(fonts[2], textColor);
                        }
                        if (screen.leftAlertVisible) {
                            screen.drawAlert(fonts[2], textColor, 0);
                        }
                        if (screen.rightAlertVisible) {
                            screen.drawAlert(fonts[2], textColor, 1);
                        }
                        // The warning is drawn only while cursorX is in the inclusive range 40 to
                        // 44.
                        if (cursorX >= 40 && cursorX <= 44) {
                            screen.drawWarning();
                        }
                        screen.drawHudPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                        screen.drawHud(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], hud, screenFlags[4]);
                        return;
                    }
                } else if (screenFlags[5] == 4) {
                    break;
                } else if (screenFlags[5] == 1) {
                    // The dialog state redraws the HUD under the dialog, then sets hudDrawn. That
                    // stops state 0 from repainting the full HUD afterwards.
                    updateFrame();
                    if (screenFlags[71] == 1) {
                        screen.drawNotice(fonts[2], textColor);
                    }
                    screen.drawHudPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                    screen.drawHud(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], hud, screenFlags[4]);
                    screen.drawDialog(images, objects[172].tileGrid, objects[172].tileData, 172, screenFlags[64], fonts[2], textColor);
                    hudDrawn = true;
                    return;
                } else if (screenFlags[5] == 2) {
                    updateFrame();
                    if (screenFlags[71] == 1) {
                        screen.drawNotice(fonts[2], textColor);
                    }
                    screen.drawHudPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                    screen.drawHud(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], hud, screenFlags[4]);
                    screen.drawPausePanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1]);
                    return;
                }
                break;
            case 15:
                screen.drawSpeedPanel(uiData, images, objects, gameState, cameraOffsets[0], cameraOffsets[1], speeds);
                return;
            case 18:
                return;
            case 21:
                Renderer.stop(fonts[2]);
                return;
            case 22:
                Renderer.drawSoundSetting(fonts[2]);
                return;
            default:
                return;
        }
    }
}
