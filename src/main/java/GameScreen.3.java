public final class GameScreen extends GameScreen3 {

    private void updateFrame() {
        readInput();
        updateTimer();
        applyInput();
        // Only recomputed while key bits 4 or 8 are held; otherwise offsets[0] keeps last frame's
        // value and only the countdown below changes it.
        if ((gameState.keyState & 12) != 0) {
            if (gameState.flags[6]) {
                // Branch order sets priority: the first matching flag wins, so flags[17] is
                // checked ahead of 24, 17, 18 and 12 only when none of the listed states hold.
                if ((gameState.visible || gameState.flags[19] || gameState.collidable || gameState.active2 || gameState.flags[21]) && !gameState.flags[17]) {
                    // Integer math truncates at each step: with a stat total of 30, 4*30/100 is 1,
                    // then *10/10 leaves 1; max(...,1) keeps the result from dropping to 0 for
                    // small totals.
                    gameState.offsets[0] = Math.max(4 * (levelStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
                } else if (gameState.flags[24]) {
                    gameState.offsets[0] = Entity.defaultDepth;
                } else if (gameState.flags[17]) {
                    // No max(...,1) here, so a stat total below 8 yields 0 (14*7/100 = 0).
                    gameState.offsets[0] = 14 * (levelStats[10] + bonusStats[10]) / 100;
                } else if (gameState.flags[18]) {
                    gameState.offsets[0] = 4;
                } else if (!gameState.flags[12]) {
                    // With a total of 100 this gives 9*100/100 = 9; totals below 12 fall to 0
                    // before the floor lifts them to 1.
                    gameState.offsets[0] = Math.max(9 * (levelStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
                } else {
                    gameState.offsets[0] = 0;
                }
            } else if (gameState.flags[27]) {
                gameState.offsets[0] = Entity.defaultLayer;
            } else if (vars[87] == 1 && (gameState.visible || gameState.flags[19] || gameState.collidable || gameState.active2 || gameState.flags[21])) {
                // Column 0 of itemStats is the base used while one of the listed states is active,
                // column 1 otherwise; the row comes from column 11 of the player's current
                // animation frame.
                gameState.offsets[0] = Math.max(itemStats[animData[gameState.playerIndex][frameIndex[gameState.playerIndex]][11]][0] * (levelStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
            } else if (vars[87] == 1) {
                gameState.offsets[0] = Math.max(itemStats[animData[gameState.playerIndex][frameIndex[gameState.playerIndex]][11]][1] * (levelStats[10] + bonusStats[10]) / 100 * 10 / 10, 1);
            }

        }

        // Counts offsets[0] down by one per frame for player index 0, stopping at 1 rather than 0.
        if (gameState.playerIndex == 0 && gameState.offsets[0] > 1) {
            gameState.offsets[0]--;
        }

        updateStatusFlags();
        levelUp();
        // Camera and scroll rect are frozen entirely while vars[17] is 1 or 2.
        if (vars[17] != 1 && vars[17] != 2) {
            // These stages keep a fixed camera; it also stays put while flags[0] is set or vars[5]
            // is 1.
            if (stage != 3 && stage != 7 && stage != 17 && stage != 19 && stage != 21 && stage != 23 && stage != 30 && stage != 31 && stage != 39 && !gameState.flags[0] && vars[5] != 1) {
                updateCamera(gameState, 0, 0);
            }

            // Listed stages get a rect exactly one screen (240) wide at the camera; all others
            // scroll forward only.
            if (stage != 1 && stage != 4 && stage != 11 && stage != 15 && stage != 16 && stage != 25 && stage != 34 && stage != 38) {
                // The rect advances only when the camera has not moved back past lastCameraX, so
                // earlier ground is never reopened.
                if (stage < 40 && cameraPos[0] >= lastCameraX) {
                    // Within 250 px (240 screen + 10 margin) of the map end, lastCameraX stops
                    // updating and the rect starts 48 px behind the camera, clamped at 0.
                    if (lastCameraX > mapWidth - 240 - 10) {
                        setRect(cameraPos[0] - 48 < 0 ? 0 : cameraPos[0] - 48, mapWidth, mapHeight, 0);
                    } else {
                        lastCameraX = cameraPos[0];
                        setRect(cameraPos[0], mapWidth, mapHeight, 0);
                    }
                }
            } else {
                setRect(cameraPos[0], cameraPos[0] + 240, mapHeight, 0);
            }
        }

        // Monsters take their turn before objects and the player state update so the player reacts
        // to this frame's monster moves.
        if (monsters != null && !paused) {
            for (int i = 0; i < monsters.length; i++) {
                applyActorTurn(monsters[i]);
            }
        }
        updateObjects();
        chooseDirection();
        updateCharacterState();
        updateAnimationFrames();
        computeOffsets((Entity) gameState);
        updateReload();
        // The scripted turn runs once per trigger: scripting is cleared before the turn so it is
        // not repeated next frame.
        if ((gameState.visible && !waiting && !locked && scripting) || gameState.active2) {
            scripting = false;
            applyActorTurn(gameState);
            // Column 20 of the current frame at or below 0 ends the scripted action and releases
            // the waiting and locked holds.
            if (animData[gameState.playerIndex][frameIndex[gameState.playerIndex]][20] <= 0) {
                gameState.flags[21] = true;
                gameState.visible = false;
                waiting = false;
                locked = false;
            }
        }

        stepTurn(0);

        // Everything below draws back to front, so the order of the blocks is the layering order.
        Screen.fillBlack(); //clear screen

        //draw the sky
        cameraPos[1] = -10;
        Screen.fillBand(0, 0, 240, 320, screen.backdrops[spriteBase]);
        Screen.drawObjectList(skyImages[0], images, 0, cameraPos[1] + vars[113], sprites[spriteBase + 74].tileGrid, 240, 310, spriteBase + 74);

        //draw tokens
        if (tokens != null) {
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i] != null) {
                    screen.drawActor(tokens[i], images, sprites[tokens[i].levelIndex].tileGrid, sprites[tokens[i].levelIndex].tileData, sprites[tokens[i].levelIndex].frameTable, 0, cameraPos[1] + vars[113], 0, 0, 240, 310);
                    advanceAnimation((Entity) tokens[i]);
                }
            }
        }

        //draw background tiles
        for (int i = 0; i < mapWidth / 480 + 1; i++) {
            // Only the tile under the view and the next one are drawn; e.g. camera x 500 gives
            // 250/240 = 1, so tiles 1 and 2.
            if (backgroundTiles[0] != null && (i == (cameraPos[0] >> 1) / 240 || i == (cameraPos[0] >> 1) / 240 + 1)) {
                Screen.drawObjectList(backgroundTiles[0], images, (cameraPos[0] >> 1) - i * 240, cameraPos[1] + vars[113], sprites[spriteBase + 74].tileGrid, 240, 310, spriteBase + 74);
            }
        }

        for (int j = 0; j < foregroundTiles.length; j++) {
            if (foregroundTiles[j] != null) {
                Screen.drawObjectList(foregroundTiles[j], images, cameraPos[0], cameraPos[1] + vars[113], sprites[spriteBase + 74].tileGrid, 240, 310, spriteBase + 74);
            }
        }

        if (effects != null) {  //draw effects, scrolling left and wrapping around
            for (int i = 0; i < effects.length; i++) {
                // Effects scroll 20 px left per frame independent of the camera.
                effects[i].posX -= 20;
                // Once an effect is fully off the left edge it moves behind the last one, so n
                // effects of width w cycle over n*w px with no gap.
                if (effects[i].posX <= 0 - sprites[effects[i].levelIndex].tileGrid[0][3]) {
                    effects[i].posX = sprites[effects[i].levelIndex].tileGrid[0][3] * (effects.length - 1);
                }
                screen.drawActor(effects[i], images, sprites[effects[i].levelIndex].tileGrid, sprites[effects[i].levelIndex].tileData, sprites[effects[i].levelIndex].frameTable, 0, cameraPos[1] + vars[113], 0, 0, 240, 310);
            }
        }

        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                // flags[2] marks on-screen state and gates updating of projectiles, pickups and
                // traps; other lists rely on it being set elsewhere.
                if (isOnScreen(projectiles[i])) {
                    projectiles[i].flags[2] = true;
                } else {
                    projectiles[i].flags[2] = false;
                }
                if (projectiles[i].flags[2]) {
                    prepareSprite((Entity) projectiles[i]);
                    advanceAnimation((Entity) projectiles[i]);
                }
            }
        }

        // Drawn after projectiles so the fill with colour vars[20] hides them but not the pickups
        // and later layers.
        if (vars[114] == 1) {
            Screen.clearScreen(vars[20]);
        }

        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (isOnScreen(pickups[i])) {
                    pickups[i].flags[2] = true;
                } else {
                    pickups[i].flags[2] = false;
                }
                if (pickups[i].alive) {
                    if (pickups[i].flags[2]) {
                        prepareSprite((Entity) pickups[i]);
                    }
                }
            }
            // vars[57] holds the index of a tracked pickup, -1 meaning none; leaving the screen
            // drops tracking and clears player flags 22 and 23.
            if (vars[57] != -1) {
                if (pickups[vars[57]].flags[2]) {
                    updateSprites(pickups[vars[57]]);
                } else {
                    gameState.flags[22] = false;
                    gameState.flags[23] = false;
                    vars[57] = -1;
                }
            }
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].alive) {
                    if (items[i].flags[2]) {
                        prepareSprite((Entity) items[i]);
                        applyActorTurn((Entity) items[i]);
                        if (items[i].direction != -1) {
                            steerTowardTarget((Entity) items[i]);
                        }
                        advanceAnimation((Entity) items[i]);
                    }
                }
            }
        }

        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].alive) {
                    if (monsters[i].flags[2]) {
                        updateActor(monsters[i], i);
                        advanceAnimation((Entity) monsters[i]);
                        // Only level indexes up to 56 move; 15 through 20 move horizontally only,
                        // the rest steer toward a target.
                        if (monsters[i].direction != -1 && monsters[i].levelIndex <= 56) {
                            if (monsters[i].levelIndex >= 15 && monsters[i].levelIndex <= 20) {
                                updateHorizontalMotion((Entity) monsters[i]);
                            } else {
                                steerTowardTarget((Entity) monsters[i]);
                            }
                        }
                    }
                }
            }
        }

        Party actor;
        
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].alive) {
                    if (actors[i].flags[2]) {
                        updateActor(actors[i], i);

                        if (actors[i].direction != -1 && actors[i].levelIndex <= 56) {
                            if (actors[i].levelIndex >= 15 && actors[i].levelIndex <= 20) {
                                updateHorizontalMotion((Entity) actors[i]);
                            } else {
                                steerTowardTarget((Entity) actors[i]);
                            }
                        }

                        advanceAnimation((Entity) actors[i]);

                        // Effect slots 10 to 12 are advanced here under the actor; slots 0 to 9
                        // are drawn later above the player.
                        for (int j = 10; j < 13; j++) {
                            // Column 8 above 0 with column 9 at 0 is the condition every sequence
                            // slot must meet before it is advanced.
                            if (actors[i].frameData[j][8] > 0 && actors[i].frameData[j][9] == 0) {
                                advanceSequence(actors[i].frameData[j], actors[i].posX, actors[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                            }
                        }

                    }
                }
                
                // Runs for every actor, dead or off screen, unlike the update above.
                updateSlideState(actors[i]);

                // Below 47 an actor has one selected entity; 47 to 56 carries a members array
                // instead.
                if (actors[i].levelIndex < 47) {
                    if (flags[0][0] == 1) {
                        if (actors[i].selected != null) {
                            applyPickup(actors[i].selected);
                            if (actors[i].selected.activeFlags[2]) {
                                advanceAnimation(actors[i].selected);
                                selectWeapon(actors[i].selected);
                                // A selected entity is dropped once ready, so it is processed
                                // again only after being reassigned.
                                if (actors[i].selected.ready) {
                                    actors[i].selected = null;
                                }
                            }
                        }
                    }
                } else if (actors[i].levelIndex <= 56) {
                    if (flags[0][0] == 1) {
                        if (actors[i].members != null) {
                            for (int j = 0; j < actors[i].members.length; j++) {
                                if (actors[i].members[j] != null) {
                                    applyPickup(actors[i].members[j]);
                                    if (actors[i].members[j].activeFlags[2]) {
                                        advanceAnimation(actors[i].members[j]);
                                        selectWeapon(actors[i].members[j]);
                                        if (actors[i].members[j].ready) {
                                            actors[i].members[j] = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (actors[i].parts != null) {
                    for (int j = 0; j < actors[i].parts.length; j++) {
                        if (actors[i].parts[j] != null) {

                            advanceAnimation((Entity) actors[i].parts[j]);
                            
                            if (flags[0][0] == 1) {
                                updateSlideState(actors[i].parts[j]);
                                if (actors[i].parts[j].selected != null) {
                                    applyPickup(actors[i].parts[j].selected);
                                    if (actors[i].parts[j].selected.activeFlags[2]) {
                                        advanceAnimation(actors[i].parts[j].selected);
                                        selectWeapon(actors[i].parts[j].selected);
                                        if (actors[i].parts[j].selected.ready) {
                                            actors[i].parts[j].selected = null;
                                        }
                                    }
                                }
                            }

                            // Parts use a lower limit of 51 than actors (56) for movement.
                            if (actors[i].parts[j].direction != -1 && actors[i].parts[j].levelIndex <= 51) {
                                if (actors[i].parts[j].levelIndex >= 15 && actors[i].parts[j].levelIndex <= 20) {
                                    updateHorizontalMotion((Entity) actors[i].parts[j]);
                                } else {
                                    steerTowardTarget((Entity) actors[i].parts[j]);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (flags[0][0] == 1) {
                    updateSlideState(monsters[i]);
                    if (monsters[i].selected != null) {
                        applyPickup(monsters[i].selected);
                        if (monsters[i].selected.activeFlags[2]) {
                            advanceAnimation(monsters[i].selected);
                            selectWeapon(monsters[i].selected);
                            if (monsters[i].selected.ready) {
                                monsters[i].selected = null;
                            }
                        }
                    }
                }
            }
        }
        
        if (traps != null) {
            for (int i = 0; i < traps.length; i++) {
                if (isOnScreen(traps[i])) {
                    traps[i].flags[2] = true;
                } else {
                    traps[i].flags[2] = false;
                }
                if (traps[i].alive) {
                    if (traps[i].flags[2]) {
                        prepareSprite((Entity) traps[i]);
                        applyPickup(traps[i]);
                        advanceAnimation((Entity) traps[i]);
                    }
                }
            }
        }

        if (decor != null) {
            for (int i = 0; i < decor.length; i++) {
                if (decor[i].alive) {
                    if (decor[i].flags[2]) {
                        prepareSprite((Entity) decor[i]);
                    }
                }
                advanceAnimation((Entity) decor[i]);
            }
        }

        if (gameState != null && images[gameState.levelIndex] != null) {
            // Children are drawn from index 1 down to 0 so child 0 lands on top, then the player
            // over both.
            for (int i = 1; i >= 0; i--) {
                if (gameState.children[i].activeFlags[2]) {
                    screen.drawActor(gameState.children[i], images, sprites[gameState.children[i].levelIndex].tileGrid, sprites[gameState.children[i].levelIndex].tileData, sprites[gameState.children[i].levelIndex].frameTable, cameraPos[0], cameraPos[1] + vars[113], 0, 0, 240, 310);
                }
            }
            
            screen.drawActor(gameState, images, sprites[gameState.levelIndex].tileGrid, sprites[gameState.levelIndex].tileData, sprites[gameState.levelIndex].frameTable, cameraPos[0], cameraPos[1] + vars[113], 0, 0, 240, 310);
        }


        for (int i = 0; i < overlays.length; i++) {
            Screen.drawObjectList(overlays[i], images, cameraPos[0], cameraPos[1] + vars[113], sprites[spriteBase + 74].tileGrid, 240, 310, spriteBase + 74);
        }

        if (shooters != null) {
            for (int i = 0; i < shooters.length; i++) {
                if (shooters[i].alive) {
                    if (shooters[i].flags[2]) {
                        prepareSprite((Entity) shooters[i]);
                        
                        actor = shooters[i];
                        
                        int width = sprites[actor.levelIndex].frameBounds[actor.frame][2] - sprites[actor.levelIndex].frameBounds[actor.frame][0];
                        int height = sprites[actor.levelIndex].frameBounds[actor.frame][3] - sprites[actor.levelIndex].frameBounds[actor.frame][1];

                        int hitX;
                        if (actor.facing == 1) {
                            hitX = actor.posX - sprites[actor.levelIndex].frameBounds[actor.frame][2];
                        } else {
                            hitX = actor.posX + sprites[actor.levelIndex].frameBounds[actor.frame][0];
                        }

                        int hitY = actor.posY - sprites[actor.levelIndex].frameBounds[actor.frame][1];

                        // damage grows with the level gap (capped at 7) and is kept within 1..9999
                        int rawDamage = actor.layer2 * (10
                                + (actor.level - gameState.levels[gameState.playerIndex] > 7 ? 7
                                        : (actor.level - gameState.levels[gameState.playerIndex] < 0 ? 0 : actor.level - gameState.levels[gameState.playerIndex]))) * GameUtil.randomInRange(90, 110) / 1000;
                        // Damage is always clamped to 1..9999.
                        int damage = rawDamage < 1 ? 1 : rawDamage > 9999 ? 9999 : rawDamage;

                        // While flags[0][0] is 0 every hit does exactly 1 damage.
                        if (flags[0][0] == 0) {
                            damage = 1;
                        }

                        // A return value of 1000 means the hit landed on the player.
                        if (resolveHit(gameState, actor.bounds, hitX, hitY, width, height, damage, 1, 0, gameState.bonusStats[gameState.playerIndex][0]) == 1000) {
                            setSpriteSlot(gameState.posX + 10, gameState.posY - sprites[0].frameBounds[gameState.frame][1] + 8, gameState, vars[52], 6, 105, 8, damage);

                            // vars[52] cycles through 9 down to 5 for the damage number slot,
                            // wrapping back to 9.
                            vars[52]--;

                            if (vars[52] < 5) {
                                vars[52] = 9;
                            }

                            // After a landed hit the shooter stops: attack cleared, paused, timer
                            // and input reset and direction set to -1 so it no longer moves.
                            vars[84] = 0;
                            actor.hitBox[0] = 0;
                            applyAction(actor.actionType, 2);
                            actor.paused = true;
                            actor.actionTimer = 0;
                            actor.keyState = 0;
                            actor.direction = -1;
                            playSound(13, damage);
                        }
                        
                        advanceAnimation((Entity) shooters[i]);
                    }
                }
            }
        }

        // Actors, monsters, player then items: this order sets which sprites overlap which.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                drawEntityEffects(actors[i], cameraPos[0], cameraPos[1] + vars[113]);
                updateSprites((Entity) actors[i]);
                // Only level indexes 51 to 53 draw their parts here.
                if (actors[i].levelIndex >= 51 && actors[i].levelIndex <= 53 && actors[i].parts != null) {
                    for (int j = 0; j < actors[i].parts.length; j++) {
                        if (actors[i].parts[j] != null) {
                            drawEntityEffects(actors[i].parts[j], cameraPos[0], cameraPos[1] + vars[113]);
                            updateSprites((Entity) actors[i].parts[j]);
                        }
                    }
                }
            }
        }

        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                drawEntityEffects(monsters[i], cameraPos[0], cameraPos[1] + vars[113]);
                updateSprites((Entity) monsters[i]);
            }
        }
        
        drawEntityEffects(gameState, cameraPos[0], cameraPos[1] + vars[113]);
        updateSprites(gameState);
        
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                drawEntityEffects(items[i], cameraPos[0], cameraPos[1] + vars[113]);
                updateSprites((Entity) items[i]);
            }
        }
        
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i].alive) {
                    if (pickups[i].flags[2]) {
                        for (int j = 0; j < pickups[i].frameData.length; j++) {
                            if (pickups[i].frameData[j] != null) {
                                if (pickups[i].frameData[j][8] > 0 && pickups[i].frameData[j][9] == 0) {
                                    advanceSequence(pickups[i].frameData[j], pickups[i].posX, pickups[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].alive) {
                    if (actors[i].flags[2]) {
                        for (int j = 0; j < 10; j++) {
                            if (actors[i].frameData[j][8] > 0 && actors[i].frameData[j][9] == 0) {
                                advanceSequence(actors[i].frameData[j], actors[i].posX, actors[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                            }
                        }
                        if (actors[i].levelIndex >= 51 && actors[i].levelIndex <= 53 && actors[i].parts != null) {
                            for (int j = 0; j < actors[i].parts.length; j++) {
                                if (actors[i].parts[j] != null) {
                                    if (actors[i].parts[j].alive) {
                                        if (actors[i].parts[j].flags[2]) {
                                            // Bound uses the parent's frameData length while
                                            // indexing the part's, so both arrays must be at least
                                            // as long.
                                            for (int k = 0; k < actors[i].frameData.length; k++) {
                                                if (actors[i].parts[j].frameData[k][8] > 0 && actors[i].parts[j].frameData[k][9] == 0) {
                                                    advanceSequence(actors[i].parts[j].frameData[k], actors[i].parts[j].posX, actors[i].parts[j].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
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
                    if (monsters[i].flags[2]) {
                        for (int j = 0; j < monsters[i].frameData.length; j++) {
                            if (monsters[i].frameData[j][8] > 0 && monsters[i].frameData[j][9] == 0) {
                                advanceSequence(monsters[i].frameData[j], monsters[i].posX, monsters[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                            }
                        }
                    }
                }
            }
        }
        
        if (shooters != null) {
            for (int i = 0; i < shooters.length; i++) {
                if (shooters[i].flags[2]) {
                    for (int j = 0; j < shooters[i].frameData.length; j++) {
                        if (shooters[i].frameData[j] != null) {
                            if (shooters[i].frameData[j][8] > 0 && shooters[i].frameData[j][9] == 0) {
                                advanceSequence(shooters[i].frameData[j], shooters[i].posX, shooters[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                            }
                        }
                    }
                }
            }
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].alive) {
                    if (items[i].flags[2]) {
                        for (int j = 0; j < items[i].frameData.length; j++) {
                            if (items[i].frameData[j] != null) {
                                if (items[i].frameData[j][8] > 0 && items[i].frameData[j][9] == 0) {
                                    advanceSequence(items[i].frameData[j], items[i].posX, items[i].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                                }
                            }
                        }
                    }
                }
            }
        }

        //draw player stuff

        if (gameState != null && images[gameState.levelIndex] != null) {
            for (int i = 0; i < gameState.frameData.length; i++) {
                if (gameState.frameData[i] != null && gameState.frameData[i][8] > 0 && gameState.frameData[i][9] == 0) {
                    advanceSequence(gameState.frameData[i], gameState.posX, gameState.posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                }
            }
            // Only slot 0 of child 1 is advanced.
            for (int i = 0; i < 1; i++) {
                if (gameState.children[1].frameData[i] != null) {
                    if (gameState.children[1].frameData[i][8] > 0 && gameState.children[1].frameData[i][9] == 0) {
                        advanceSequence(gameState.children[1].frameData[i], gameState.children[1].posX, gameState.children[1].posY, cameraPos[0], cameraPos[1] + vars[113], true, 310);
                    }
                }
            }
        }

        // Stage-wide sequence chosen by vars[89], drawn at map origin above all entities.
        advanceSequence(sprites[spriteBase + 74].frameData[vars[89]], 0, 0, cameraPos[0], cameraPos[1] + vars[113], true, 310);
        
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].levelIndex >= 51 && actors[i].levelIndex <= 53 && actors[i].parts != null) {
                    for (int j = 0; j < actors[i].parts.length; j++) {
                        if (actors[i].parts[j] != null) {
                            for (int k = 0; k < actors[i].parts[j].tileMap.length; k++) {
                                drawTile(actors[i].parts[j].tileMap[k]);
                            }
                        }
                    }
                }
                for (int j = 0; j < actors[i].tileMap.length; j++) {
                    drawTile(actors[i].tileMap[j]);
                }
            }
        }
        
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                for (int j = 0; j < monsters[i].tileMap.length; j++) {
                    drawTile(monsters[i].tileMap[j]);
                }
            }
        }

        //draw tiles
        for (int i = 0; i < gameState.tileMap.length; i++) {
            drawTile(gameState.tileMap[i]);
        }
        
        // Animations for player and active children advance only after all drawing, so this frame
        // shows the pre-advance frame.
        advanceAnimation(gameState);
        for (int i = 0; i < gameState.children.length; i++) {
            if (gameState.children[i].activeFlags[2]) {
                advanceAnimation(gameState.children[i]);
            }
        }

        advanceSequenceFrame(gameState);
        // Pending flags are cleared last so every step above saw this frame's values.
        clearPendingFlags();
    }

}
