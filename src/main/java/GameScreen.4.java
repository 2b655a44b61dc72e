// This excerpt is part 4 of 7 of the GameScreen class. It holds the state-machine update
// method, which steps through the current scene sequence and decides the next action.
// Members used here and declared in other parts:
//   public GameScreen(GameScreen2 owner)
//   private boolean checkTimer()
//   private void applyPartyStep(Party party, int step)
//   private short computeDamage(Entity e, int[] table, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
//   private void updateSprites(Entity e)
//   private void applyActorTurn(Entity e)
public final class GameScreen extends GameScreen3
{

    // Advances the current scene; the loading scenes spread their work over numbered frames.
    private void updateScene() {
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
                    for (int i1 = 0; i1 < this.pendingImages.length; i1++) {
                        this.pendingImages[i1] = null;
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
                    for (int i1 = 0; i1 < this.pendingImages.length; i1++) {
                        this.pendingImages[i1] = null;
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
                        gameVars[23] = -1;
                        gameVars[24] = -1;
                        break;
                    case 3:
                        entities[81] = new Entity(81);
                        entities[81].kind = 81;
                        break;
                    case 6:
                        loadEntity(81);
                        break;
                    case 10:
                        initEntity(81);
                        break;
                    case 15:
                        entities[81].animState[0] = 3;
                        entities[81].x = 120;
                        entities[81].y = 160;
                        setAnimation(81, entities[81].animState[0], 1);
                        break;
                    case 17:
                        dropTable = ArrayLoader.loadList("/data/array/drop_Array.mid");
                        break;
                    case 20:
                        actorTables = ArrayLoader.loadSet("/data/array/other_Actor.mid");
                        break;
                    case 25:
                        playerTable = ArrayLoader.load("/data/array/player_Actor.mid");
                        break;
                    case 28:
                        setLoadingMode(1);
                        break;
                    default:
                        break;
                }
                // Scene 2 runs 31 calls, with a limit of 30, before it starts the entity 81
                // animation and hands over to scene 5.
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    setState(sceneState, 5);
                    // The animation uses gameVars[48] as its index and is placed at 120, 160, the
                    // same position set at frame 15.
                    startAnimation(entities[81], 0, gameVars[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                    setAnimation(81, gameVars[48], 1);
                    return;
                }
                break;
            case 4:
                // Sub-state 20 waits until the animation on entity 80 reports 0 at animData[0][8]
                // before opening the menu. Until then it leaves through the break with no change.
                if (subState[0] == 20) {
                    if (entities[80].animData[0][8] == 0) {
                        setState(subState, 0);
                        if (gameVars[0] == 1) {
                            menuVars[2] = 1;
                        } else {
                            menuVars[2] = 0;
                        }
                        openMenu();
                        return;
                    }
                    break;
                }
                if (subState[0] == 14) {
                    // Sub-state 14 waits the same way on entity 152, then moves to sub-state 6
                    // with a freshly found stage.
                    if (entities[152].animData[0][8] == 0) {
                        setState(sceneState, 4);
                        setState(subState, 6);
                        menuVars[2] = 0;
                        currentStage[currentSlot[0]] = findStage(areaId);
                        // The stage index is recomputed just above, so both stageArea lookups use
                        // the stage found for areaId.
                        if (stageArea[currentStage[currentSlot[0]]] != 10 && stageInfo[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][2] == 1) {
                            textVars[10] = 0;
                            // The text block height is 18 per wrapped line plus 134. A description
                            // that wraps to 3 lines gives 188. This is skipped for area 10 and for
                            // areas whose stageInfo flag at index 2 is not 1.
                            textVars[11] = GameScreen2.lineCount(descriptions[stageArea[currentStage[currentSlot[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                        }
                        sendEvent(47, player.slot, gameVars[46], -1, -1, -1, -1, -1);
                        return;
                    }
                    break;
                }
                // Sub-state 0 only raises gameVars[77] on every call and changes no state.
                if (subState[0] == 0) {
                    gameVars[77] = 1;
                    return;
                }
                // The end-of-stage branch runs only when the owner has no selection, shown by -1.
                if (subState[0] == 7 && owner.selection == -1) {
                    if (mapId >= 40 && mapId <= 44) {
                        if (currentStage[currentSlot[0]] != 0) {
                            // For maps 40 to 44, clearing the last map of the area's list, with a
                            // non-zero current stage, sets gameVars[26] to 1 and goes to scene 27.
                            // Any other result goes to scene 16.
                            if (clearedMap == areaMaps[areaId][areaMaps[areaId].length - 1]) {
                                gameVars[26] = 1;
                                setState(sceneState, 27);
                                finishStage();
                                // The area total is rebuilt from zero as the sum of mapScores over
                                // every map in the gameVars[73] area list. It is not added onto
                                // the old value.
                                areaTotals[gameVars[73]] = 0;
                                for (int i1 = 0; i1 < areaMaps[gameVars[73]].length; i1++) {
                                    areaTotals[gameVars[73]] += mapScores[areaMaps[gameVars[73]][i1]];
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
                        // Map 3 with gameVars[117] at 1 is treated as a full clear once, because
                        // the flag is cleared here.
                        if (mapId == 3 && gameVars[117] == 1) {
                            gameVars[117] = 0;
                            gameVars[26] = 1;
                            setState(sceneState, 27);
                            finishStage();
                            areaTotals[gameVars[73]] = 0;
                            for (int i1 = 0; i1 < areaMaps[gameVars[73]].length; i1++) {
                                areaTotals[gameVars[73]] += mapScores[areaMaps[gameVars[73]][i1]];
                            }
                            return;
                        }
                        gameVars[26] = 0;
                        setState(sceneState, 27);
                        finishStage();
                        return;
                    }
                    gameVars[26] = 0;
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
                        dropTable = ArrayLoader.loadList("/data/array/drop_Array.mid");
                        break;
                    case 4:
                        actorTables = ArrayLoader.loadSet("/data/array/other_Actor.mid");
                        break;
                    case 5:
                        playerTable = ArrayLoader.load("/data/array/player_Actor.mid");
                        break;
                    case 6:
                        gameVars[23] = -1;
                        gameVars[24] = -1;
                        loadImageSet(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 7:
                        loadImageSet(0);
                        markLoaded(loadedSets, setIds[0]);
                        break;
                    case 11:
                        loadImageSet(8);
                        markLoaded(loadedSets, setIds[8]);
                        break;
                    case 13:
                        loadImageSet(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 15:
                        loadHud();
                        markLoaded(loadedSets, 80);
                        break;
                    case 17:
                        initHud();
                        break;
                    case 19:
                        // Slot 0 of actorTables is overwritten with the player table, which was
                        // loaded at frame 5, so this has to stay after that frame.
                        actorTables[0] = playerTable;
                        break;
                    case 24:
                        // Every actor slot list that is not empty gets -1 at its first entry. Only
                        // list 0 also gets the fixed values 0, 3, 2, 1.
                        for (int i1 = 0; i1 < actorSlots.length; i1++) {
                            if (actorSlots[i1].length > 0) {
                                actorSlots[i1][0][0] = -1;
                                switch (i1) {
                                    case 0:
                                        actorSlots[i1][0][1] = 0;
                                        actorSlots[i1][0][2] = 3;
                                        actorSlots[i1][0][3] = 2;
                                        actorSlots[i1][0][4] = 1;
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
                        player = (Player) createActor(0, spawnPoint[0], spawnPoint[1], (byte) 2, 0, mapHeight, mapWidth, mapHeight);
                        addActor(player);
                        break;
                    case 30:
                        resetPlayer();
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
                    startAnimation(entities[80], 0, 0, 0, 320, 2, 80, 0, 1, -1, 1, 0, 0, 0, 0);
                    setAnimation(80, 0, 1);
                    return;
                }
                break;
            case 6:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        gameVars[23] = -1;
                        gameVars[24] = -1;
                        break;
                    case 2:
                        unmarkLoaded(loadedSets, setIds[6]);
                        unloadImageSet(6);
                        break;
                    case 4:
                        unmarkLoaded(loadedSets, setIds[0]);
                        unloadImageSet(0);
                        break;
                    case 5:
                        freeMemory();
                        break;
                    case 15:
                        freeMemory();
                        break;
                    case 16:
                        entities[81] = new Entity(81);
                        entities[81].kind = 81;
                        break;
                    case 18:
                        loadEntity(81);
                        break;
                    case 22:
                        initEntity(81);
                        break;
                    case 24:
                        entities[81].animState[0] = 3;
                        entities[81].x = 120;
                        entities[81].y = 160;
                        setAnimation(81, entities[81].animState[0], 1);
                        break;
                    case 30:
                        setLoadingMode(1);
                        break;
                    case 35:
                        // gameVars[48] and the frame are cleared before the animation restarts, so
                        // scene 5 and scene 2 always start entity 81 from index 0.
                        gameVars[48] = 0;
                        entities[81].frame = 0;
                        startAnimation(entities[81], 0, gameVars[48], 120, 160, 2, 81, 0, 1, -1, 1, 0, 0, 0, 0);
                        setAnimation(81, gameVars[48], 1);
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
                    if (mapId >= 40 && gameVars[5] == 0 && parties != null) {
                        for (int i1 = 0; i1 < parties.length; i1++) {
                            // A party is activated only when it is visible, its flag at index 2 is
                            // set and gameVars[17] is neither 1 nor 2.
                            if (parties[i1].visible && parties[i1].flags[2] && gameVars[17] != 1 && gameVars[17] != 2) {
                                activateParty(parties[i1]);
                            }
                        }
                    }
                } else if (!exitOpened) {
                    if (checkTimer()) {
                        exitTimer[0]++;
                        // The exit opens only when exitTimer[0] goes strictly above exitTimer[1].
                        // When it does, every object with a kind from 53 to 56 is shown at once
                        // and the timer is cleared.
                        if (exitTimer[0] > exitTimer[1]) {
                            for (int i1 = 0; i1 < objects.length; i1++) {
                                if (objects[i1].kind >= 53 && objects[i1].kind <= 56) {
                                    exitShown = true;
                                    objects[i1].visible = true;
                                    objects[i1].flags[2] = true;
                                    exitOpened = true;
                                    exitTimer[0] = 0;
                                }
                            }
                        }
                    } else {
                        // While checkTimer() returns false, the exit objects are kept hidden with
                        // flag 2 off. The timer is left as it is and not cleared.
                        for (int i1 = 0; i1 < objects.length; i1++) {
                            if (objects[i1].kind >= 53 && objects[i1].kind <= 56) {
                                objects[i1].visible = false;
                                objects[i1].flags[2] = false;
                            }
                        }
                    }
                }
                updateControls();
                // The map, enemies and effects update only while gameVars[5] is 0. Controls are
                // updated on every call.
                if (gameVars[5] == 0) {
                    updateMap(mapId);
                    updateEnemies();
                    updateEffects();
                }
                // This check runs after the map update, so state changed this frame can start the
                // cutscene right away. Setting paused and moving to scene 4 with sub-state 27
                // stops further scene-7 updates until the cutscene returns.
                if (progress[0][0] == 0 && mapId == 42 && gameVars[1] == 0 && gameVars[17] == 3) {
                    cutsceneIndex = 0;
                    prepareCutscene();
                    // A cutscene flag of 1 starts at step 2 in mode 3. Any other value starts at
                    // step 1.
                    if (cutsceneFlags[cutsceneIndex] == 1) {
                        cutsceneMode = 3;
                        cutsceneStep = 2;
                    } else {
                        cutsceneStep = 1;
                    }
                    gameVars[74] = 1;
                    sendEvent(74, cutsceneIndex, -1, -1, -1, -1, -1, -1);
                    startCutscene();
                    setState(sceneState, 4);
                    setState(subState, 27);
                    paused = true;
                    return;
                }
                break;
            case 13:
                sceneCounter[3] = 100;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[1]);
                        unloadImageSet(1);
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
                        unloadImageSet(2);
                        break;
                    case 7:
                        // The enemy table is loaded only once and then reused. Frame 33 and every
                        // later quarter loop index it by mapId, so it must be non-null before
                        // then.
                        if (mapEnemies == null) {
                            mapEnemies = ArrayLoader.load("/data/array/enemydis_240.mid");
                        }
                        break;
                    case 9:
                        freeMemory();
                        break;
                    case 15:
                        loadImageSet(7);
                        markLoaded(loadedSets, setIds[7]);
                        break;
                    case 17:
                        if (mapId > 39) {
                            loadImageSet(3);
                            markLoaded(loadedSets, setIds[3]);
                        }
                        break;
                    case 19:
                        sendEvent(4, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                        sendEvent(60, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                        // The two events carry the player's slot and that slot's value.
                        break;
                    case 21:
                        loadMarked(loadedSets);
                        break;
                    case 25:
                        if (mapId > 39) {
                            loadImageSet(3);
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
                            loadImageSet(4);
                            markLoaded(loadedSets, setIds[4]);
                        }
                        loadMapData(mapId);
                        gameVars[20] = 0;
                        mapReady = false;
                        // This runs after loadMapData in the same frame, so the camera setup and
                        // the clamp read the mapWidth and mapHeight values present once that call
                        // has finished. Here the camera starts at x 0. The reload scene 28 passes
                        // viewOrigin[0] instead.
                        setupCamera(0, mapWidth, mapHeight, viewOrigin[1]);
                        Player.clamp(player.area, 0, 0, mapWidth, mapHeight);
                        break;
                    case 31:
                        // Play is unpaused and sceneCounter[4] is cleared before the player is
                        // moved.
                        paused = false;
                        sceneCounter[4] = 0;
                        spawnPoint[0] = 60;
                        // The start row is scaled by 20. A start row of 7 gives a spawn y of 140.
                        // The spawn x is always 60 here.
                        spawnPoint[1] = mapStartRows[mapId] * 20;
                        Entity.moveTo(player, spawnPoint[0], spawnPoint[1]);
                        // viewOrigin is taken from the player only after the move, so it matches
                        // the new spawn position.
                        viewOrigin = viewOriginOf(player);
                        break;
                    case 33:
                        // The entity objects must exist before the staged loadEntity calls at
                        // frames 37 to 43 and the initEntity calls at frames 55 to 67 touch them,
                        // so this frame has to stay earlier than both groups. The 999 mark goes in
                        // after every enemy slot for the map has been created.
                        for (int i1 = 0; i1 < mapEnemies[mapId].length; i1++) {
                            entities[mapEnemies[mapId][i1]] = new Entity(mapEnemies[mapId][i1]);
                            entities[mapEnemies[mapId][i1]].kind = mapEnemies[mapId][i1];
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
                        for (int i1 = 0; i1 < mapEnemies[mapId].length / 4; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 39:
                        for (int i1 = mapEnemies[mapId].length / 4; i1 < mapEnemies[mapId].length / 2; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 41:
                        for (int i1 = mapEnemies[mapId].length / 2; i1 < mapEnemies[mapId].length * 3 / 4; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 43:
                        for (int i1 = mapEnemies[mapId].length * 3 / 4; i1 < mapEnemies[mapId].length; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 45:
                        freeMemory();
                        break;
                    case 55:
                        for (int i1 = 0; i1 < mapEnemies[mapId].length / 4; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 57:
                        for (int i1 = mapEnemies[mapId].length / 4; i1 < mapEnemies[mapId].length / 2; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 59:
                        for (int i1 = mapEnemies[mapId].length / 2; i1 < mapEnemies[mapId].length * 3 / 4; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 67:
                        for (int i1 = mapEnemies[mapId].length * 3 / 4; i1 < mapEnemies[mapId].length; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 69:
                        if (mapId >= 40) {
                            // Party tables are indexed from map 40 onward, so map 40 uses table 0.
                            // Maps below 40 never build parties here, and parties keeps whatever
                            // it held before.
                            int i1 = mapId - 40;
                            if (partyTables[i1] != null) {
                                parties = new Party[partyTables[i1].length];
                                for (int i2 = 0; i2 < parties.length; i2++) {
                                    // Party table rows hold the actor id in column 0 and its
                                    // byte-sized type in column 1. Columns 2 to 7 are multiplied
                                    // by 20 before being passed on, so a column value of 3 becomes
                                    // 60.
                                    parties[i2] = (Party) createActor(partyTables[i1][i2][0], partyTables[i1][i2][2] * 20, partyTables[i1][i2][3] * 20,
                                            (byte) partyTables[i1][i2][1], partyTables[i1][i2][4] * 20, partyTables[i1][i2][5] * 20,
                                            partyTables[i1][i2][6] * 20, partyTables[i1][i2][7] * 20);
                                }
                            }
                        }
                        break;
                    case 71:
                        // Only the two lowest status bits survive a map load. Every higher bit is
                        // cleared.
                        player.status &= 3;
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
                        spawnCount = (mapDifficulty[mapId] + slotBonus[currentSlot[0]]) / 10 + 1;
                        break;
                    case 73:
                        exitOpened = false;
                        bossShown = false;
                        exitShown = false;
                        gameVars[19] = 0;
                        gameVars[116] = 0;
                        break;
                    case 75:
                        spawnEnemies();
                        break;
                    case 77:
                        placeObjects(objects);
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
                        player.animData = new int[40][16];
                        // Maps in this list get player mode 1 and one of the two alternate
                        // animations below. Every other map gets mode 0 and animation 93 with the
                        // eighth argument at 0.
                        if (mapId != 1 && mapId != 3 && mapId != 4 && mapId != 7 && mapId != 11 && mapId != 15 && mapId != 16
                                && mapId != 17 && mapId != 19 && mapId != 21 && mapId != 23 && mapId != 25 && mapId != 30
                                && mapId != 31 && mapId != 34 && mapId != 38) {
                            player.mode = 0;
                            startAnimation(player.parts[1], 0, 93, 0, 0, 2, 79, 0, 0, -1, 0, 1, 0, 0, 0);
                            break;
                        }
                        player.mode = 1;
                        // Among the mode-1 maps, this smaller list switches to animation 92. The
                        // rest keep 93 with the eighth argument at 1.
                        if (mapId != 3 && mapId != 4 && mapId != 15 && mapId != 16 && mapId != 17 && mapId != 19 && mapId != 31) {
                            startAnimation(player.parts[1], 0, 93, 0, 0, 2, 79, 0, 1, -1, 0, 1, 0, 0, 0);
                            break;
                        }
                        startAnimation(player.parts[1], 0, 92, 0, 0, 2, 79, 0, 1, -1, 0, 1, 0, 0, 0);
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
                    player.active = false;
                    startPlay();
                    setState(sceneState, 7);
                    // Music starts only after the scene has switched to 7, so the track chosen for
                    // the map plays once loading is complete.
                    playMusic(musicForMap(mapId), -1, 1);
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
                        unloadImageSet(6);
                        break;
                    case 2:
                        freeMemory();
                        break;
                    case 12:
                        freeMemory();
                        break;
                    case 13:
                        loadMarked(loadedSets);
                        break;
                    case 15:
                        loadImageSet(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 18:
                        loadImageSet(1);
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
                    menuVars[2] = 0;
                    sendEvent(51, 0, -1, -1, -1, -1, -1, -1);
                    setState(sceneState, 4);
                    setState(subState, 11);
                    return;
                }
                break;
            case 15:
                // bannerX grows by the text width on every call, and only while gameVars[47] is 0,
                // because the && stops the assignment once the flag is set. The first time the sum
                // passes 240 the flag is set, the event is sent once and the banner stops moving.
                if (gameVars[47] == 0 && (bannerX += textWidth("Chi\u1ebfn th\u1eafng")) > 240) {
                    gameVars[47] = 1;
                    sendEvent(52, gameVars[47], -1, -1, -1, -1, -1, -1);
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
                        unloadImageSet(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadImageSet(4);
                        break;
                    case 9:
                        freeMemory();
                        break;
                    case 16:
                        freeMemory();
                        break;
                    case 20:
                        loadImageSet(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 22:
                        loadImageSet(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 24:
                        sendEvent(47, player.slot, gameVars[46], -1, -1, -1, -1, -1);
                        break;
                    case 25:
                        loadMarked(loadedSets);
                        break;
                    case 35:
                        // The map is moved to the area's current progress entry only when a stage
                        // is active. A current stage of 0 keeps mapId as it is.
                        if (currentStage[currentSlot[0]] != 0) {
                            mapId = areaMaps[areaId][areaProgress[currentSlot[0]][areaId][0]];
                        }
                        break;
                    case 37:
                        menuVars[2] = 0;
                        if (currentStage[currentSlot[0]] != 0) {
                            currentStage[currentSlot[0]] = findStage(areaId);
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
                    // gameVars[26] chooses between the rank screen path, sub-state 24, and the
                    // stage description path, sub-state 6. A gameVars[79] value other than 0 or 1
                    // leaves the scene unchanged apart from the music.
                    if (gameVars[26] == 0) {
                        if (gameVars[79] == 1) {
                            // The area progress counter goes up by one only when gameVars[79] is
                            // 1, and that flag is then cleared so the increment happens once per
                            // pass.
                            areaProgress[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][0]++;
                            if (areaProgress[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][0] > 2) {
                                rankIndex = 2;
                                for (int i1 = 0; i1 < rankValues.length; i1++) {
                                    // The loop counts down from index 2, so rankValues ends as
                                    // {p-2, p-1, p}, where p is the area progress. For p = 5 this
                                    // gives {3, 4, 5}, and rankIndex 2 selects p itself.
                                    rankValues[2 - i1] = areaProgress[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][0] - i1;
                                }
                            } else {
                                // For a progress of 2 or less the progress is used directly as the
                                // rank index, and the other entries are filled with -1 by
                                // fillArray.
                                rankIndex = areaProgress[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][0];
                                fillArray(rankValues, areaMaps[stageArea[currentStage[currentSlot[0]]]].length, -1);
                            }
                            gameVars[79] = 0;
                            sendEvent(48, rankValues[rankIndex], areaProgress[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][1], rankIndex, stageArea[currentStage[currentSlot[0]]], player.slot, -1,
                                    -1);
                            setState(sceneState, 4);
                            setState(subState, 24);
                        } else if (gameVars[79] == 0) {
                            if (stageArea[currentStage[currentSlot[0]]] != 10 && stageInfo[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][2] == 1) {
                                textVars[10] = 0;
                                textVars[11] = GameScreen2.lineCount(descriptions[stageArea[currentStage[currentSlot[0]]]], 65280, 134, fonts[2]) * 18 + 134;
                            }
                            setState(sceneState, 4);
                            setState(subState, 6);
                        }
                    } else if (gameVars[26] == 1) {
                        if (stageArea[currentStage[currentSlot[0]]] != 10 && stageInfo[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][2] == 1) {
                            textVars[10] = 0;
                            textVars[11] = GameScreen2.lineCount(descriptions[stageArea[currentStage[currentSlot[0]]]], 65280, 134, fonts[2]) * 18 + 134;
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
                        unloadImageSet(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadImageSet(4);
                        break;
                    case 9:
                        loadImageSet(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 12:
                        freeMemory();
                        break;
                    case 16:
                        freeMemory();
                        break;
                    case 18:
                        loadMarked(loadedSets);
                        break;
                    case 20:
                        loadImageSet(2);
                        // Here markLoaded receives the literal 2, while the other scenes pass
                        // setIds[2] for this image set.
                        markLoaded(loadedSets, 2);
                        break;
                    case 24:
                        loadHud();
                        markLoaded(loadedSets, 80);
                        break;
                    case 27:
                        initHud();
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
                    // The menu flag mirrors gameVars[0]. It is 1 only when gameVars[0] is 1, and 0
                    // for every other value.
                    if (gameVars[0] == 1) {
                        menuVars[2] = 1;
                    } else {
                        menuVars[2] = 0;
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
                        for (int i1 = 0; i1 < mapEnemies[mapId].length / 4; i1++) {
                            if (entities[mapEnemies[mapId][i1]] != null) {
                                for (int i2 = 0; i2 < entityImages[mapEnemies[mapId][i1]].length; i2++) {
                                    // An enemy image is dropped only if it is neither in
                                    // keptImages nor in a set still marked as loaded. The 999 mark
                                    // is removed first, so it no longer counts as marked during
                                    // these checks. Enemies whose entity slot is null are skipped.
                                    if (!isKept(entityImages[mapEnemies[mapId][i1]][i2], keptImages) && !isMarked(entityImages[mapEnemies[mapId][i1]][i2], loadedSets)) {
                                        images[entityImages[mapEnemies[mapId][i1]][i2]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        for (int i1 = mapEnemies[mapId].length / 4; i1 < mapEnemies[mapId].length / 2; i1++) {
                            if (entities[mapEnemies[mapId][i1]] != null) {
                                for (int i2 = 0; i2 < entityImages[mapEnemies[mapId][i1]].length; i2++) {
                                    if (!isKept(entityImages[mapEnemies[mapId][i1]][i2], keptImages) && !isMarked(entityImages[mapEnemies[mapId][i1]][i2], loadedSets)) {
                                        images[entityImages[mapEnemies[mapId][i1]][i2]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        for (int i1 = mapEnemies[mapId].length / 2; i1 < mapEnemies[mapId].length * 3 / 4; i1++) {
                            if (entities[mapEnemies[mapId][i1]] != null) {
                                for (int i2 = 0; i2 < entityImages[mapEnemies[mapId][i1]].length; i2++) {
                                    if (!isKept(entityImages[mapEnemies[mapId][i1]][i2], keptImages) && !isMarked(entityImages[mapEnemies[mapId][i1]][i2], loadedSets)) {
                                        images[entityImages[mapEnemies[mapId][i1]][i2]] = null;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        for (int i1 = mapEnemies[mapId].length * 3 / 4; i1 < mapEnemies[mapId].length; i1++) {
                            if (entities[mapEnemies[mapId][i1]] != null) {
                                for (int i2 = 0; i2 < entityImages[mapEnemies[mapId][i1]].length; i2++) {
                                    if (!isKept(entityImages[mapEnemies[mapId][i1]][i2], keptImages) && !isMarked(entityImages[mapEnemies[mapId][i1]][i2], loadedSets)) {
                                        images[entityImages[mapEnemies[mapId][i1]][i2]] = null;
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
                        loadImageSet(3);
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
                    // gameVars[115] picks the exit path. Values 1 and 2 go to scene 4 with
                    // different sub-states, and 3 goes back to scene 7. Any other value resets the
                    // counter and stays in scene 19, which starts the frame sequence over on the
                    // next call.
                    if (gameVars[115] == 1) {
                        setState(sceneState, 4);
                        setState(subState, 1);
                        sendEvent(10, 0, -1, -1, -1, -1, -1, -1);
                        return;
                    }
                    if (gameVars[115] == 2) {
                        sendEvent(1, player.slot, 0, -1, -1, -1, -1, -1);
                        sendEvent(58, player.slot, -1, -1, -1, -1, -1, 0);
                        setState(sceneState, 4);
                        setState(subState, 18);
                        return;
                    }
                    if (gameVars[115] == 3) {
                        gameVars[6] = 2;
                        menuCursor = 0;
                        player.frozen = false;
                        fillArray(menuItems, menuItemCount, -1);
                        sendEvent(6, 0, -1, -1, -1, -1, -1, -1);
                        sendEvent(58, -1, -1, -1, -1, -1, -1, 2);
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
                        unloadImageSet(3);
                        break;
                    case 3:
                        freeMemory();
                        break;
                    case 5:
                        loadObjects();
                        break;
                    case 7:
                        for (int i1 = 0; i1 < mapEnemies[mapId].length / 4; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 9:
                        for (int i1 = mapEnemies[mapId].length / 4; i1 < mapEnemies[mapId].length / 2; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 11:
                        for (int i1 = mapEnemies[mapId].length / 2; i1 < mapEnemies[mapId].length * 3 / 4; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 13:
                        for (int i1 = mapEnemies[mapId].length * 3 / 4; i1 < mapEnemies[mapId].length; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 15:
                        markLoaded(loadedSets, 999);
                        reloadObjects();
                        break;
                    case 17:
                        loadMarked(loadedSets);
                        break;
                    case 19:
                        freeMemory();
                        break;
                    default:
                        break;
                }
                // Scene 20 always ends in scene 7, whatever the value of gameVars[115], and it
                // clears that value to 0 afterwards.
                if (sceneCounter[2] > sceneCounter[3]) {
                    sceneCounter[2] = 0;
                    if (gameVars[115] == 1) {
                        sendEvent(4, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                        sendEvent(60, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                    } else if (gameVars[115] == 2) {
                        sendEvent(60, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                        menuVars[2] = 0;
                        // For exit path 2 the view is scrolled by -7 before the camera is reset.
                        scrollView(-7, 0);
                        resetCamera();
                    } else if (gameVars[115] == 3) {
                        gameVars[5] = 0;
                        player.frozen = false;
                    }
                    paused = false;
                    gameVars[115] = 0;
                    playMusic(tracks[0][0], -1, 1);
                    setState(sceneState, 7);
                    return;
                }
                break;
            case 24:
                // Scene 24 finishes in a single call. It resets the pause, counters, scroll and
                // camera, then goes straight to scene 7.
                paused = false;
                sceneCounter[4] = 0;
                player.status &= 3;
                sceneCounter[2] = 0;
                scrollOffset = 0;
                resetCamera();
                sendEvent(4, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                sendEvent(60, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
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
                        unloadImageSet(3);
                        break;
                    case 7:
                        unmarkLoaded(loadedSets, setIds[4]);
                        unloadImageSet(4);
                        break;
                    case 10:
                        freeMemory();
                        break;
                    case 13:
                        // gameVars[26] chooses which image set loads, 5 when it is 0 and 6
                        // otherwise, and frame 35 uses the same flag to choose which event is
                        // sent.
                        if (gameVars[26] == 0) {
                            loadImageSet(5);
                            markLoaded(loadedSets, setIds[5]);
                            break;
                        }
                        loadImageSet(6);
                        markLoaded(loadedSets, setIds[6]);
                        break;
                    case 25:
                        loadMarked(loadedSets);
                        break;
                    case 35:
                        if (gameVars[26] == 0) {
                            sendEvent(49, -1, -1, -1, -1, -1, -1, -1);
                            // The game is saved with slot argument 0 only on the path where
                            // gameVars[26] is 0.
                            saveGame(0);
                            break;
                        }
                        sendEvent(50, -1, -1, -1, -1, -1, -1, -1);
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
                    // gameVars[11] is set after the state change to sub-state 23.
                    gameVars[11] = 1;
                    return;
                }
                break;
            case 28:
                sceneCounter[3] = 40;
                sceneCounter[2]++;
                switch (sceneCounter[2]) {
                    case 1:
                        unmarkLoaded(loadedSets, setIds[5]);
                        unloadImageSet(5);
                        break;
                    case 3:
                        loadObjects();
                        break;
                    case 6:
                        freeMemory();
                        break;
                    case 12:
                        loadImageSet(4);
                        markLoaded(loadedSets, setIds[4]);
                        break;
                    case 14:
                        loadImageSet(3);
                        markLoaded(loadedSets, setIds[3]);
                        break;
                    case 16:
                        sendEvent(4, player.slot, slotValues[player.slot], -1, -1, -1, -1, -1);
                        break;
                    case 17:
                        loadMarked(loadedSets);
                        break;
                    case 19:
                        loadTiles();
                        break;
                    case 21:
                        loadMapData(mapId);
                        gameVars[20] = 0;
                        mapReady = false;
                        setupCamera(viewOrigin[0], mapWidth, mapHeight, viewOrigin[1]);
                        Player.clamp(player.area, 0, 0, mapWidth, mapHeight);
                        break;
                    case 23:
                        paused = false;
                        sceneCounter[4] = 0;
                        spawnPoint[0] = 60;
                        spawnPoint[1] = mapStartRows[mapId] * 20;
                        Entity.moveTo(player, spawnPoint[0], spawnPoint[1]);
                        viewOrigin = viewOriginOf(player);
                        break;
                    case 25:
                        for (int i1 = 0; i1 < mapEnemies[mapId].length; i1++) {
                            entities[mapEnemies[mapId][i1]] = new Entity(mapEnemies[mapId][i1]);
                            entities[mapEnemies[mapId][i1]].kind = mapEnemies[mapId][i1];
                            // markLoaded runs once for each enemy here, while scene 13 calls it
                            // once after its loop.
                            markLoaded(loadedSets, 999);
                        }
                        break;
                    case 27:
                        for (int i1 = 0; i1 < mapEnemies[mapId].length / 4; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 29:
                        for (int i1 = mapEnemies[mapId].length / 4; i1 < mapEnemies[mapId].length / 2; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 31:
                        for (int i1 = mapEnemies[mapId].length / 2; i1 < mapEnemies[mapId].length * 3 / 4; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 33:
                        for (int i1 = mapEnemies[mapId].length * 3 / 4; i1 < mapEnemies[mapId].length; i1++) {
                            loadEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 35:
                        // Unlike scene 13, this reload initialises every enemy in a single frame,
                        // and it does so only after all four load slices have run.
                        for (int i1 = 0; i1 < mapEnemies[mapId].length; i1++) {
                            initEntity(mapEnemies[mapId][i1]);
                        }
                        break;
                    case 37:
                        if (mapId >= 40) {
                            int i1 = mapId - 40;
                            if (partyTables[i1] != null) {
                                parties = new Party[partyTables[i1].length];
                                for (int i2 = 0; i2 < parties.length; i2++) {
                                    parties[i2] = (Party) createActor(partyTables[i1][i2][0], partyTables[i1][i2][2] * 20, partyTables[i1][i2][3] * 20,
                                            (byte) partyTables[i1][i2][1], partyTables[i1][i2][4] * 20, partyTables[i1][i2][5] * 20,
                                            partyTables[i1][i2][6] * 20, partyTables[i1][i2][7] * 20);
                                }
                            }
                        }
                        break;
                    case 38:
                        player.animData = new int[40][16];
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
                    playMusic(musicForMap(mapId), -1, 1);
                    setState(sceneState, 7);
                    // Map 42 with progress[0][0] at 0 sets gameVars[17] to 1 after the reload.
                    // Scene 7 checks for a value of 3 on that same map before starting its
                    // cutscene.
                    if (progress[0][0] == 0 && mapId == 42) {
                        gameVars[17] = 1;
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
                        unloadImageSet(6);
                        break;
                    case 7:
                        freeMemory();
                        break;
                    case 12:
                        loadMarked(loadedSets);
                        break;
                    case 14:
                        loadImageSet(2);
                        markLoaded(loadedSets, setIds[2]);
                        break;
                    case 16:
                        loadImageSet(1);
                        markLoaded(loadedSets, setIds[1]);
                        break;
                    case 18:
                        sendEvent(47, player.slot, gameVars[46], -1, -1, -1, -1, -1);
                        break;
                    case 35:
                        // Unlike scene 16, this always moves mapId to the area's current progress
                        // entry and re-finds the stage, whatever the current stage is.
                        mapId = areaMaps[areaId][areaProgress[currentSlot[0]][areaId][0]];
                        break;
                    case 37:
                        menuVars[2] = 0;
                        currentStage[currentSlot[0]] = findStage(areaId);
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
                    if (stageArea[currentStage[currentSlot[0]]] != 10 && stageInfo[currentSlot[0]][stageArea[currentStage[currentSlot[0]]]][2] == 1) {
                        textVars[10] = 0;
                        textVars[11] = GameScreen2.lineCount(descriptions[stageArea[currentStage[currentSlot[0]]]], 65280, 134, fonts[2]) * 18 + 134;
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
                    // Frames 16 and 18 both call loadMarked.
                    case 16:
                    case 18:
                        loadMarked(loadedSets);
                        break;
                    case 35:
                        gameVars[5] = 0;
                        gameVars[47] = 0;
                        // This centres the text in a 240-wide area. A text width of 200 gives a
                        // bannerX of 20. If the text is wider than 240 the value is negative.
                        bannerX = (240 - textWidth("Ch\u1ed1ng kh\u1ee7ng b\u1ed1 ho\u00e0n to\u00e0n chi\u1ebfn th\u1eafng!"))
                                / 2;
                        sendEvent(52, gameVars[47], -1, -1, -1, -1, -1, -1);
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
}
