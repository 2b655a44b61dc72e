public final class GameScreen extends GameScreen3 {

    private static int[] cachedIndexes = null;

    /**
     * Advances every live shot owned by the entity one tick: it tests each shot against its
     * targets, applies damage, turns spent shots into their end effect, moves them and steps their
     * animation. The shot arrays are stored as tileData2[type][index]. A null tileData2 or a null
     * row is skipped.
     */
    private void updateSprites(Entity entity) {
        int moved = 0; // set once a shot has been advanced by the switch below
        if (entity.tileData2 == null) {
            return;
        }
        for (int type = 0; type < entity.tileData2.length; type++) {
            if (entity.tileData2[type] != null) {
                for (int index = 0; index < entity.tileData2[type].length; index++) {
                    // Each shot's int array is loaded into the static cachedIndexes, and every
                    // later step reads and writes through it. The same field therefore always
                    // refers to the shot being processed, and the method must not run
                    // re-entrantly. Only shots whose slot 0 equals 1 are processed.
                    if ((cachedIndexes = entity.tileData2[type][index])[0] == 1) {
                        // The facing is captured before the type switch below, so the move step
                        // uses the facing the shot had at the start of the tick.
                        int facing = cachedIndexes[5];
                        // This is the collision-rect index for the shot's current object type,
                        // animation and frame. Every branch that changes slot 11, slot 7 or slot 6
                        // recomputes it, because the hit boxes passed to checkCollision further
                        // down read from this value.
                        short rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                        // Entities other than kind 0 and kinds 57 to 59 fire at the player and
                        // companions. Kind 0 and kinds 57 to 59 go to the else branch, where only
                        // kind 0 gets the special handling and all of them are tested against
                        // enemies, bullets, items and mines.
                        if (entity.kind != 0 && (entity.kind < 57 || entity.kind > 59)) {
                            // For this fixed set of types, a result below 3000 from measureHit
                            // turns the shot straight into its end effect before any hit test. Any
                            // remaining pierce count is cleared first, so the conversion below can
                            // fire.
                            if ((type == 19 || type == 20 || type == 23 || type == 25 || type == 28 || type == 35 || type == 39
                                    || type == 41 || type == 42 || type == 43 || type == 45 || type == 46)
                                    && measureHit(2, cachedIndexes[3], cachedIndexes[4], cachedIndexes[11], cachedIndexes[6], cachedIndexes[7]) < 3000) {
                                if (cachedIndexes[16] > 0) {
                                    cachedIndexes[16] = 0;
                                }
                                // Conversion to an end effect: the origin and position move to the
                                // centre of the current hit rect. The shot becomes object type 95
                                // with a fresh animation, and slot 16 becomes -1 so it is never
                                // counted down or converted again.
                                if (cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                    cachedIndexes[1] = cachedIndexes[3] + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                    cachedIndexes[2] = cachedIndexes[4] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                            - (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2;
                                    cachedIndexes[3] = cachedIndexes[1];
                                    cachedIndexes[4] = cachedIndexes[2];
                                    cachedIndexes[6] = 0;
                                    cachedIndexes[12] = 0;
                                    cachedIndexes[13] = 0;
                                    cachedIndexes[19] = 0;
                                    cachedIndexes[11] = 95;
                                    cachedIndexes[16] = -1;
                                    // hitEffectAnim must be called after slot 11 is set to 95,
                                    // because the frame table lookup two lines down is indexed
                                    // under type 95.
                                    cachedIndexes[7] = hitEffectAnim(type);
                                    setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                    rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                    dirty = true;
                                    frameTick = 0;
                                }
                            }
                            int rawDamage;
                            // Damage to the player is the shot power in slot 15 times (10 + level
                            // gap) times a random 90 to 110 percent, divided by 1000. The gap is
                            // the entity's level minus the current party's level, clamped to 0..7,
                            // so the multiplier runs from 10 to 17. The result is then clamped to
                            // 1..9999. For example, power 50 with a gap of 3 and a roll of 100
                            // gives 50 * 13 * 100 / 1000 = 65.
                            int damage = (rawDamage = cachedIndexes[15] * (10 + (((Actor) entity).level - state.partyLevels[state.currentParty] > 7 ? 7
                                    : ((Actor) entity).level - state.partyLevels[state.currentParty] < 0 ? 0 : ((Actor) entity).level - state.partyLevels[state.currentParty]))
                                    * GameUtil.randomInRange(90, 110) / 1000) < 1 ? 1 : rawDamage > 9999 ? 9999 : rawDamage;
                            // When gameOptions[0][0] is 0, every hit on the player deals exactly
                            // 1, whatever the computed value.
                            if (gameOptions[0][0] == 0) {
                                damage = 1;
                            }
                            // The hit box depends on facing. For facing 2 it extends from x plus
                            // the left edge of the rect. Otherwise it is mirrored, starting at x
                            // minus the right edge. Width and height come from the rect's edges. A
                            // hit is reported as a return value of exactly 1000.
                            if (checkCollision(state, hitGrid,
                                    cachedIndexes[5] == 2
                                        ? cachedIndexes[3] + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                        : cachedIndexes[3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                    cachedIndexes[4] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                    objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                    objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                    damage, 2, 0,
                                    state.partyVitals[state.currentParty][0]) == 1000) {
                                // The damage number pops up at a random spot near the player: x
                                // within 10 of posX, and y between 28 and 40 below posY.
                                setSpriteSlot(GameUtil.randomInRange(state.posX - 10, state.posX + 10), state.posY + GameUtil.randomInRange(28, 40),
                                        state, spriteSlots[52], 6, 105, 8, damage);
                                // Slot 52 cycles 9, 8, 7, 6, 5 and then back to 9, so successive
                                // popups use different sprite slots.
                                spriteSlots[52]--;
                                if (spriteSlots[52] < 5) {
                                    spriteSlots[52] = 9;
                                }
                                onPlayerHit(type, damage);
                                // A shot that is not already an end effect loses all pierce count
                                // when it hits the player, so it always ends or converts here.
                                if (cachedIndexes[11] != 95) {
                                    cachedIndexes[16] = 0;
                                }
                                if (cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                    cachedIndexes[1] = cachedIndexes[3] + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                    // The y centre here subtracts the bottom edge (index 3) and
                                    // adds half the height. This differs from the pre-hit
                                    // conversion above, which subtracts the top edge and half the
                                    // height.
                                    cachedIndexes[2] = cachedIndexes[4] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2;
                                    cachedIndexes[3] = cachedIndexes[1];
                                    cachedIndexes[4] = cachedIndexes[2];
                                    cachedIndexes[6] = 0;
                                    cachedIndexes[12] = 0;
                                    cachedIndexes[13] = 0;
                                    cachedIndexes[19] = 0;
                                    cachedIndexes[16] = -1;
                                    // Type 31 is in this list but not in the pre-hit list above.
                                    // Types outside the list become object 79 with animation 0.
                                    // Listed types become object 95 with a type-specific hit
                                    // animation.
                                    if (type != 19 && type != 20 && type != 23 && type != 25 && type != 28 && type != 31 && type != 35
                                            && type != 39 && type != 41 && type != 42 && type != 43 && type != 45 && type != 46) {
                                        cachedIndexes[11] = 79;
                                        cachedIndexes[7] = 0;
                                    } else {
                                        cachedIndexes[11] = 95;
                                        cachedIndexes[7] = hitEffectAnim(type);
                                        dirty = true;
                                        frameTick = 0;
                                        frameStep = 0;
                                    }
                                    setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                    rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                }
                            }
                            // Companions are tested only when flags[2] is set. The damage argument
                            // passed here is 0.
                            if (companions != null) {
                                for (int j = 0; j < companions.length; j++) {
                                    if (companions[j].flags[2] && checkCollision(companions[j], hitGrid,
                                            cachedIndexes[5] == 2
                                                ? cachedIndexes[3] + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                : cachedIndexes[3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                            cachedIndexes[4] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            0, 2, cachedIndexes[19],
                                            companions[j].velocity[0]) == 1000) {
                                        // A shot with pierce count left loses one per companion
                                        // hit. At 0 it is deactivated (slots 0 and 14 cleared). At
                                        // -1, meaning already an end effect, it is left alone.
                                        if (cachedIndexes[16] != -1) {
                                            if (cachedIndexes[16] > 0) {
                                                cachedIndexes[16]--;
                                            } else {
                                                cachedIndexes[0] = 0;
                                                cachedIndexes[14] = 0;
                                            }
                                        }
                                        // Unlisted types spawn a small effect (object 79,
                                        // animation 3) on the companion. The listed types instead
                                        // convert in place below.
                                        if (type != 19 && type != 20 && type != 23 && type != 25 && type != 28 && type != 35
                                                && type != 39 && type != 41 && type != 42 && type != 43 && type != 45 && type != 46) {
                                            spawnSprite(companions[j], spriteSlots[90], 3, cachedIndexes[3], cachedIndexes[4], 2, 79, 0, 1, -1, 1, 0, 0, 0, 0);
                                            setLastFrameDuration(79, 3, 1);
                                        }
                                        // Slot 90 cycles 0 to 5, so up to six of these effects can
                                        // be alive at once.
                                        spriteSlots[90]++;
                                        if (spriteSlots[90] > 5) {
                                            spriteSlots[90] = 0;
                                        }
                                        if ((type == 19 || type == 20 || type == 23 || type == 25 || type == 28 || type == 35
                                                || type == 39 || type == 41 || type == 42 || type == 43 || type == 45 || type == 46)
                                                && cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                            cachedIndexes[1] = cachedIndexes[3] + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                    + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                            cachedIndexes[2] = cachedIndexes[4] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                                    + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2;
                                            cachedIndexes[3] = cachedIndexes[1];
                                            cachedIndexes[4] = cachedIndexes[2];
                                            cachedIndexes[6] = 0;
                                            cachedIndexes[12] = 0;
                                            cachedIndexes[13] = 0;
                                            cachedIndexes[19] = 0;
                                            cachedIndexes[16] = -1;
                                            cachedIndexes[11] = 95;
                                            cachedIndexes[7] = hitEffectAnim(type);
                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                            dirty = true;
                                            frameTick = 0;
                                            frameStep = 0;
                                        }
                                    }
                                    // When a shot ends, the remaining companions are not tested,
                                    // so one shot never registers past its last allowed hit.
                                    if (cachedIndexes[0] == 0) {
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
                                if (measureHit(2, cachedIndexes[3], cachedIndexes[4], cachedIndexes[11], cachedIndexes[6], cachedIndexes[7]) < 3000) {
                                    if (type > 5 && type <= 10 && cachedIndexes[16] != -1) {
                                        if (cachedIndexes[16] > 0) {
                                            // A type 10 shot in animation 4 keeps its count except
                                            // on frame 7, so the count drops at most once per play
                                            // of that animation.
                                            if (type != 10 || cachedIndexes[7] != 4 || cachedIndexes[6] == 7) {
                                                cachedIndexes[16]--;
                                            }
                                        } else {
                                            cachedIndexes[0] = 0;
                                            cachedIndexes[14] = 0;
                                        }
                                    }
                                    // With exactly 1 pierce left, type 9 and type 10 in animation
                                    // 3 switch to their next animation (slot 7 plus 1) at the
                                    // centre of the current rect, instead of ending.
                                    if (cachedIndexes[16] == 1) {
                                        if (type == 9 || type == 10 && cachedIndexes[7] == 3) {
                                            cachedIndexes[1] = cachedIndexes[3]
                                                    + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                    + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                            // This adjusts the stored y origin by the rect's top
                                            // edge and full height rather than recomputing it from
                                            // the position, so it depends on slot 2's previous
                                            // value.
                                            cachedIndexes[2] += 0 - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                                    - (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]);
                                            cachedIndexes[3] = cachedIndexes[1];
                                            cachedIndexes[4] = cachedIndexes[2];
                                            cachedIndexes[6] = 0;
                                            cachedIndexes[13] = 1;
                                            cachedIndexes[7] = cachedIndexes[7] + 1;
                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                        }
                                    } else if (cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                        cachedIndexes[1] = cachedIndexes[3]
                                                + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                        cachedIndexes[2] = cachedIndexes[4]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2;
                                        cachedIndexes[3] = cachedIndexes[1];
                                        cachedIndexes[4] = cachedIndexes[2];
                                        cachedIndexes[6] = 0;
                                        cachedIndexes[12] = 0;
                                        cachedIndexes[13] = 0;
                                        cachedIndexes[19] = 0;
                                        cachedIndexes[11] = 95;
                                        cachedIndexes[16] = -1;
                                        // The end-effect animation depends on the shot type. Types
                                        // 8 to 10 use the current party's lookup entry. Types 6
                                        // and 7 use row 1 and row 0 of animTable, indexed by the
                                        // equipped weapon's entry 3. Any other type keeps whatever
                                        // slot 7 held.
                                        if (type >= 8 && type <= 10) {
                                            cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                        } else if (type == 6) {
                                            cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                        } else if (type == 7) {
                                            cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                        }
                                        dirty = true;
                                        setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                        rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                        frameTick = 0;
                                        frameStep = 0;
                                    }
                                }
                                // A type 9 shot holding its last pierce converts on reaching frame
                                // 16, whether or not it hit anything.
                                if (type == 9 && cachedIndexes[16] == 1 && cachedIndexes[6] == 16) {
                                    cachedIndexes[16] = 0;
                                    if (cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                        cachedIndexes[1] = cachedIndexes[3]
                                                + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2;
                                        cachedIndexes[2] = cachedIndexes[4]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                                + (objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3] - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2;
                                        cachedIndexes[3] = cachedIndexes[1];
                                        cachedIndexes[4] = cachedIndexes[2];
                                        cachedIndexes[6] = 0;
                                        cachedIndexes[12] = 0;
                                        cachedIndexes[13] = 0;
                                        cachedIndexes[19] = 0;
                                        cachedIndexes[11] = 95;
                                        cachedIndexes[16] = -1;
                                        cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                        setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                        rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                        dirty = true;
                                        frameTick = 0;
                                        frameStep = 0;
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
                                    if (rollSuccess()) {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - enemies[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - enemies[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - enemies[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        cachedIndexes[18] = 1;
                                    } else {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - enemies[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - enemies[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - enemies[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        cachedIndexes[18] = 0;
                                    }
                                    // Only enemies that are blocked, have flags[2] set and were
                                    // not already hit this frame are tested. The damage sent is
                                    // clamped to 1..9999.
                                    if (enemies[j].blocked && enemies[j].flags[2]) {
                                        if (!enemies[j].hitThisFrame && checkCollision(enemies[j],
                                                    hitGrid,
                                                    cachedIndexes[5] == 2
                                                        ? cachedIndexes[3]
                                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                        : cachedIndexes[3]
                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                                    cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                                    objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                                    objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                                    hitDamage > 9999 ? 9999
                                                        : hitDamage < 1 ? 1 : hitDamage,
                                                    2,
                                                    cachedIndexes[19],
                                                    enemies[j].velocity[0]) == 1000) {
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
                                                spriteSlots[4] = (short) j;
                                            }
                                            if (cachedIndexes[16] != -1) {
                                                if (cachedIndexes[16] > 0) {
                                                    // Type 10 keeps its pierce count on enemy hits.
                                                    // Types 2 and 3 never end on a hit, even at count 0.
                                                    if (type != 10) {
                                                        cachedIndexes[16]--;
                                                    }
                                                } else if (type != 2 && type != 3) {
                                                    cachedIndexes[0] = 0;
                                                    cachedIndexes[14] = 0;
                                                }
                                            }
                                            if (cachedIndexes[16] == 1) {
                                                if (type == 9) {
                                                    cachedIndexes[1] = cachedIndexes[3]
                                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                    cachedIndexes[2] = cachedIndexes[4]
                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                    cachedIndexes[3] = cachedIndexes[1];
                                                    cachedIndexes[4] = cachedIndexes[2];
                                                    cachedIndexes[6] = 0;
                                                    cachedIndexes[13] = 2;
                                                    cachedIndexes[7] = cachedIndexes[7] + 1;
                                                    setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                                    rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                                }
                                            } else if (cachedIndexes[16] == 0 && cachedIndexes[17] == 1) {
                                                cachedIndexes[1] = cachedIndexes[3]
                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                cachedIndexes[2] = cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                cachedIndexes[3] = cachedIndexes[1];
                                                cachedIndexes[4] = cachedIndexes[2];
                                                cachedIndexes[6] = 0;
                                                cachedIndexes[12] = 0;
                                                cachedIndexes[13] = 0;
                                                cachedIndexes[19] = 0;
                                                cachedIndexes[11] = 95;
                                                cachedIndexes[16] = -1;
                                                if (type >= 8 && type <= 10) {
                                                    cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                                } else if (type == 6) {
                                                    cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                                } else if (type == 7) {
                                                    cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                                }
                                                setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                                rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                                dirty = true;
                                                frameTick = 0;
                                                frameStep = 0;
                                            }
                                            // Knockback, death handling and hit popups apply only
                                            // when slot 19 is 0.
                                            if (cachedIndexes[19] == 0) {
                                                if (targetKind >= 2 && targetKind <= 56) {
                                                    if (targetKind < 47) {
                                                        // A living enemy below kind 47 with a non-zero
                                                        // targets[2] is pushed back along its facing, scaled
                                                        // by the weight of the equipped weapon. It is then
                                                        // clamped to its range from targets[0] to targets[0]
                                                        // + targets[2].
                                                        if (enemies[j].velocity[0] > 0 && enemies[j].targets[2] > 0) {
                                                            enemies[j].posX -= speeds[cachedIndexes[5]]
                                                                        * weights[weaponTable[state.currentParty][weaponIndex[state.currentParty]][1]];
                                                            if (enemies[j].posX < enemies[j].targets[0]) {
                                                                enemies[j].posX = enemies[j].targets[0];
                                                            } else if (enemies[j].posX > enemies[j].targets[0] + enemies[j].targets[2]) {
                                                                enemies[j].posX = enemies[j].targets[0] + enemies[j].targets[2];
                                                            }
                                                        } else {
                                                            // Kills by types 8 to 10 are counted in stats[2].
                                                            if (type >= 8 && type <= 10) {
                                                                stats[2]++;
                                                            }
                                                            // A kill has a 20 percent chance of spawning one of
                                                            // six random effects (animations 29 to 34) at the
                                                            // enemy's centre, which removes the enemy from play.
                                                            // Otherwise the enemy is paused and its score and
                                                            // direction are reset.
                                                            if (GameUtil.randomBelow(100) < 20) {
                                                                int effect = GameUtil.randomBelow(6);
                                                                spawnSprite(objectTypes[effectTypeBase + 74],
                                                                        spriteSlots[89],
                                                                        effect + 29,
                                                                        enemies[j].posX - speeds[enemies[j].slot]
                                                                        * objectTypes[enemies[j].kind].frameBounds[enemies[j].frame][0],
                                                                        enemies[j].posY - objectTypes[enemies[j].kind].frameBounds[enemies[j].frame][1]
                                                                            + ((objectTypes[enemies[j].kind].frameBounds[enemies[j].frame][3]
                                                                                        - objectTypes[enemies[j].kind].frameBounds[enemies[j].frame][1]) / 2),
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
                                                                setLastFrameDuration(95, effect + 29, 1);
                                                                enemies[j].flags[0] = true;
                                                                enemies[j].blocked = false;
                                                                enemies[j].velocity[0] = 0;
                                                                dirty = true;
                                                                frameTick = 0;
                                                                frameStep = 0;
                                                            } else {
                                                                playEffect(enemies[j].hitBox, 2);
                                                                enemies[j].paused = true;
                                                                enemies[j].score = 0;
                                                                enemies[j].direction = 0;
                                                                enemies[j].targetDirection = -1;
                                                            }
                                                        }
                                                    } else if (enemies[j].velocity[0] <= 0) {
                                                        playEffect(enemies[j].hitBox, 2);
                                                        enemies[j].paused = true;
                                                        enemies[j].score = 0;
                                                        enemies[j].direction = 0;
                                                        enemies[j].targetDirection = -1;
                                                        if (type >= 8 && type <= 10) {
                                                            stats[2]++;
                                                        }
                                                    }
                                                }
                                                // A normal hit shows a popup at the centre of the
                                                // rect. A critical hit shows a different popup at
                                                // the shot's raw position.
                                                if (targetKind <= 56) {
                                                    if (cachedIndexes[18] == 0) {
                                                        setSpriteSlot(cachedIndexes[3]
                                                                + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                    + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                                cachedIndexes[4]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                                    enemies[j],
                                                                    enemies[j].frameCounts[9],
                                                                6,
                                                                105,
                                                                8,
                                                                hitDamage );
                                                    } else {
                                                        setSpriteSlot(cachedIndexes[3], cachedIndexes[4], enemies[j], enemies[j].frameCounts[9], 3, 13, 12, hitDamage);
                                                    }
                                                    drawEffectAt(enemies[j],
                                                            enemies[j].frameCounts[10],
                                                            cachedIndexes[3]
                                                                + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                    + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                            cachedIndexes[4]
                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                            cachedIndexes[18] );
                                                }
                                                // Slot 9 cycles 0 to 8, and slot 10 steps 0, 3, 6, 9
                                                // and then back to 0, so consecutive hits on the
                                                // same enemy use different popup and effect slots.
                                                enemies[j].frameCounts[9]++;
                                                if (enemies[j].frameCounts[9] > 8) {
                                                    enemies[j].frameCounts[9] = 0;
                                                }
                                                enemies[j].frameCounts[10] += 3;
                                                if (enemies[j].frameCounts[10] > 9) {
                                                    enemies[j].frameCounts[10] = 0;
                                                }
                                            }
                                        }
                                        // Enemies of kind 51 or 52 also have their non-null parts
                                        // tested. Each part gets its own damage roll and
                                        // hit-this-frame flag.
                                        if (enemies[j].kind >= 51 && enemies[j].kind <= 52 && enemies[j].parts != null) {
                                            for (int k = 0; k < enemies[j].parts.length; k++) {
                                                if (enemies[j].parts[k] != null && enemies[j].parts[k].blocked
                                                        && enemies[j].parts[k].flags[2]) {
                                                    if (rollSuccess()) {
                                                        hitDamage = cachedIndexes[15]
                                                                * (10 + (state.partyLevels[state.currentParty] - enemies[j].parts[k].level > 0 ? 0
                                                                        : state.partyLevels[state.currentParty] - enemies[j].parts[k].level < -7 ? -7
                                                                        : state.partyLevels[state.currentParty] - enemies[j].parts[k].level))
                                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                                        cachedIndexes[18] = 1;
                                                    } else {
                                                        hitDamage = cachedIndexes[15]
                                                                * (10 + (state.partyLevels[state.currentParty] - enemies[j].parts[k].level > 0 ? 0
                                                                        : state.partyLevels[state.currentParty] - enemies[j].parts[k].level < -7 ? -7
                                                                        : state.partyLevels[state.currentParty] - enemies[j].parts[k].level))
                                                                * GameUtil.randomInRange(90, 110) / 1000;
                                                        cachedIndexes[18] = 0;
                                                    }
                                                    if (!enemies[j].parts[k].hitThisFrame && checkCollision(enemies[j].parts[k],
                                                                hitGrid,
                                                                cachedIndexes[5] == 2
                                                                    ? cachedIndexes[3]
                                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                    : cachedIndexes[3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                                                cachedIndexes[4]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                                                objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                                                objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                                                hitDamage > 9999 ? 9999
                                                                    : hitDamage < 1 ? 1 : hitDamage,
                                                                2,
                                                                cachedIndexes[19],
                                                                enemies[j].parts[k].velocity[0]) == 1000) {
                                                        if (type == 2 || type == 3) {
                                                            enemies[j].parts[k].hitThisFrame = true;
                                                        }
                                                        if (cachedIndexes[16] != -1) {
                                                            if (cachedIndexes[16] > 0) {
                                                                if (type != 10) {
                                                                    cachedIndexes[16]--;
                                                                }
                                                            } else if (type != 2 && type != 3) {
                                                                cachedIndexes[0] = 0;
                                                                cachedIndexes[14] = 0;
                                                            }
                                                        }
                                                        if (cachedIndexes[16] == 1) {
                                                            if (type == 9) {
                                                                // The x centre here adds the rect's right edge
                                                                // (index 2), not the left edge used elsewhere.
                                                                cachedIndexes[1] = cachedIndexes[3]
                                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                                cachedIndexes[2] = cachedIndexes[4]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                                cachedIndexes[3] = cachedIndexes[1];
                                                                cachedIndexes[4] = cachedIndexes[2];
                                                                cachedIndexes[6] = 0;
                                                                cachedIndexes[13] = 2;
                                                                cachedIndexes[7] = cachedIndexes[7] + 1;
                                                                setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                                                rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                                            }
                                                        } else if (cachedIndexes[16] == 0
                                                                && cachedIndexes[17] == 1
                                                                && type > 5) {
                                                            cachedIndexes[1] = cachedIndexes[3]
                                                                    + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                            cachedIndexes[2] = cachedIndexes[4]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                            cachedIndexes[3] = cachedIndexes[1];
                                                            cachedIndexes[4] = cachedIndexes[2];
                                                            cachedIndexes[6] = 0;
                                                            cachedIndexes[12] = 0;
                                                            cachedIndexes[13] = 0;
                                                            cachedIndexes[19] = 0;
                                                            cachedIndexes[11] = 95;
                                                            cachedIndexes[16] = -1;
                                                            if (type >= 8 && type <= 10) {
                                                                cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                                            } else if (type == 6) {
                                                                cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                                            } else if (type == 7) {
                                                                cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                                            }
                                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                                            dirty = true;
                                                            frameTick = 0;
                                                            frameStep = 0;
                                                        }
                                                        if (cachedIndexes[19] == 0) {
                                                            // Parts are knocked back whenever velocity[0] > 0,
                                                            // with no targets[2] check.
                                                            if (enemies[j].parts[k].kind >= 2 && enemies[j].parts[k].kind < 47
                                                                    && enemies[j].parts[k].kind < 47) {
                                                                if (enemies[j].parts[k].velocity[0] > 0) {
                                                                    enemies[j].parts[k].posX -= speeds[cachedIndexes[5]]
                                                                                * weights[weaponTable[state.currentParty][weaponIndex[state.currentParty]][1]];
                                                                    if (enemies[j].parts[k].posX < enemies[j].parts[k].targets[0]) {
                                                                        enemies[j].parts[k].posX = enemies[j].parts[k].targets[0];
                                                                    } else if (enemies[j].parts[k].posX > enemies[j].parts[k].targets[0] + enemies[j].parts[k].targets[2]) {
                                                                        enemies[j].parts[k].posX = enemies[j].parts[k].targets[0] + enemies[j].parts[k].targets[2];
                                                                    }
                                                                } else {
                                                                    if (type >= 8 && type <= 10) {
                                                                        stats[2]++;
                                                                    }
                                                                    if (GameUtil.randomBelow(100) < 20) {
                                                                        int effect = GameUtil.randomBelow(6);
                                                                        spawnSprite(objectTypes[effectTypeBase + 74],
                                                                                spriteSlots[89],
                                                                                effect + 29,
                                                                                enemies[j].parts[k].posX
                                                                                - speeds[enemies[j].parts[k].slot]
                                                                                * objectTypes[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frame][0],
                                                                                enemies[j].parts[k].posY
                                                                                    - objectTypes[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frame][1]
                                                                                    + ((objectTypes[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frame][3]
                                                                                                - objectTypes[enemies[j].parts[k].kind].frameBounds[enemies[j].parts[k].frame][1]) / 2),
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
                                                                        setLastFrameDuration(95, effect + 29, 1);
                                                                        enemies[j].parts[k].flags[0] = true;
                                                                        enemies[j].parts[k].blocked = false;
                                                                        enemies[j].parts[k].velocity[0] = 0;
                                                                        dirty = true;
                                                                        frameTick = 0;
                                                                        frameStep = 0;
                                                                    } else {
                                                                        playEffect(enemies[j].parts[k].hitBox, 2);
                                                                        enemies[j].parts[k].paused = true;
                                                                        enemies[j].parts[k].score = 0;
                                                                        enemies[j].parts[k].direction = 0;
                                                                        enemies[j].parts[k].targetDirection = -1;
                                                                    }
                                                                }
                                                            }
                                                            // Popups are shown for parts of kind up to 47.
                                                            if (enemies[j].parts[k].kind <= 47) {
                                                                if (cachedIndexes[18] == 0) {
                                                                    setSpriteSlot(cachedIndexes[3]
                                                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                                            cachedIndexes[4]
                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                    + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                                                enemies[j].parts[k],
                                                                                enemies[j].parts[k].frameCounts[9],
                                                                            6,
                                                                            105,
                                                                            8,
                                                                            hitDamage );
                                                                } else {
                                                                    setSpriteSlot(cachedIndexes[3],
                                                                            cachedIndexes[4],
                                                                            enemies[j].parts[k],
                                                                            enemies[j].parts[k].frameCounts[9],
                                                                            3,
                                                                            13,
                                                                            12,
                                                                            hitDamage );
                                                                }
                                                                drawEffectAt(enemies[j].parts[k],
                                                                        enemies[j].parts[k].frameCounts[10],
                                                                        cachedIndexes[3]
                                                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                                        cachedIndexes[4]
                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                                            cachedIndexes[18] );
                                                            }
                                                            enemies[j].parts[k].frameCounts[9]++;
                                                            if (enemies[j].parts[k].frameCounts[9] > 8) {
                                                                enemies[j].parts[k].frameCounts[9] = 0;
                                                            }
                                                            enemies[j].parts[k].frameCounts[10] += 3;
                                                            if (enemies[j].parts[k].frameCounts[10] > 9) {
                                                                enemies[j].parts[k].frameCounts[10] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Once the shot ends, the remaining enemies are not tested.
                                    if (cachedIndexes[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            // Bullets use the same rules as enemies. Knockback is not clamped
                            // here, kinds 2 to 51 are affected, and only the non-critical popup is
                            // shown.
                            if (bullets != null) {
                                for (int j = 0; j < bullets.length; j++) {
                                    int targetKind = bullets[j].kind;
                                    if (rollSuccess()) {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - bullets[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - bullets[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - bullets[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        cachedIndexes[18] = 1;
                                    } else {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - bullets[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - bullets[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - bullets[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        cachedIndexes[18] = 0;
                                    }
                                    if (bullets[j].blocked
                                            && bullets[j].flags[2]
                                            && !bullets[j].hitThisFrame
                                            && checkCollision(
                                                    bullets[j],
                                            hitGrid,
                                            cachedIndexes[5] == 2
                                            ? cachedIndexes[3]
                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            : cachedIndexes[3]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                            cachedIndexes[4]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                            : hitDamage < 1 ? 1 : hitDamage,
                                                            2,
                                                            cachedIndexes[19],
                                                            bullets[j].velocity[0]) == 1000) {
                                        if (type == 2 || type == 3) {
                                            bullets[j].hitThisFrame = true;
                                        }
                                        if (cachedIndexes[16] != -1) {
                                            if (cachedIndexes[16] > 0) {
                                                if (type != 10) {
                                                    cachedIndexes[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                cachedIndexes[0] = 0;
                                                cachedIndexes[14] = 0;
                                            }
                                        }
                                        if (cachedIndexes[16] == 1) {
                                            if (type == 9) {
                                                cachedIndexes[1] = cachedIndexes[3]
                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                cachedIndexes[2] = cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                cachedIndexes[3] = cachedIndexes[1];
                                                cachedIndexes[4] = cachedIndexes[2];
                                                cachedIndexes[6] = 0;
                                                cachedIndexes[13] = 2;
                                                cachedIndexes[7] = cachedIndexes[7] + 1;
                                                setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            }
                                        } else if (cachedIndexes[16] == 0
                                                && cachedIndexes[17] == 1
                                                && type > 5) {
                                            cachedIndexes[1] = cachedIndexes[3]
                                                    + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                            cachedIndexes[2] = cachedIndexes[4]
                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                            cachedIndexes[3] = cachedIndexes[1];
                                            cachedIndexes[4] = cachedIndexes[2];
                                            cachedIndexes[6] = 0;
                                            cachedIndexes[12] = 0;
                                            cachedIndexes[13] = 0;
                                            cachedIndexes[19] = 0;
                                            cachedIndexes[11] = 95;
                                            cachedIndexes[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                            } else if (type == 6) {
                                                cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            } else if (type == 7) {
                                                cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            }
                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                            dirty = true;
                                            frameTick = 0;
                                            frameStep = 0;
                                        }
                                        if (cachedIndexes[19] == 0) {
                                            if (targetKind >= 2 && targetKind <= 51) {
                                                if (targetKind < 47) {
                                                    if (bullets[j].velocity[0] > 0) {
                                                        bullets[j].posX -= speeds[cachedIndexes[5]]
                                                                    * weights[weaponTable[state.currentParty][weaponIndex[state.currentParty]][1]];
                                                    } else if (GameUtil.randomBelow(100) < 20) {
                                                        int effect = GameUtil.randomBelow(6);
                                                        spawnSprite(objectTypes[effectTypeBase + 74],
                                                                    spriteSlots[89],
                                                                    effect + 29,
                                                                    bullets[j].posX - speeds[bullets[j].slot]
                                                                        * objectTypes[bullets[j].kind].frameBounds[bullets[j].frame][0],
                                                                    bullets[j].posY - objectTypes[bullets[j].kind].frameBounds[bullets[j].frame][1]
                                                                        + ((objectTypes[bullets[j].kind].frameBounds[bullets[j].frame][3]
                                                                                    - objectTypes[bullets[j].kind].frameBounds[bullets[j].frame][1]) / 2),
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
                                                        setLastFrameDuration(95, effect + 29, 1);
                                                        bullets[j].flags[0] = true;
                                                        bullets[j].blocked = false;
                                                        bullets[j].velocity[0] = 0;
                                                        dirty = true;
                                                        frameTick = 0;
                                                        frameStep = 0;
                                                    } else {
                                                        playEffect(bullets[j].hitBox, 2);
                                                        bullets[j].paused = true;
                                                        bullets[j].score = 0;
                                                        bullets[j].direction = 0;
                                                        bullets[j].targetDirection = -1;
                                                    }
                                                } else if (bullets[j].velocity[0] <= 0) {
                                                    playEffect(bullets[j].hitBox, 2);
                                                    bullets[j].paused = true;
                                                    bullets[j].score = 0;
                                                    bullets[j].direction = 0;
                                                    bullets[j].targetDirection = -1;
                                                }
                                            }
                                            if (targetKind <= 56) {
                                                if (cachedIndexes[18] == 0) {
                                                    setSpriteSlot(cachedIndexes[3]
                                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                                + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                            cachedIndexes[4]
                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                            bullets[j],
                                                            bullets[j].frameCounts[9],
                                                        6,
                                                        105,
                                                        8,
                                                        hitDamage );
                                                }
                                                drawEffectAt(
                                                        bullets[j],
                                                        bullets[j].frameCounts[10],
                                                    cachedIndexes[3]
                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                                    cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                    cachedIndexes[18] );
                                            }
                                            bullets[j].frameCounts[9]++;
                                            if (bullets[j].frameCounts[9] > 8) {
                                                bullets[j].frameCounts[9] = 0;
                                            }
                                            // A bullet's effect slot cycles 0 to 3.
                                            bullets[j].frameCounts[10]++;
                                            if (bullets[j].frameCounts[10] > 3) {
                                                bullets[j].frameCounts[10] = 0;
                                            }
                                        }
                                    }
                                    if (cachedIndexes[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            if (items != null) {
                                for (int j = 0; j < items.length; j++) {
                                    if (rollSuccess()) {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - items[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - items[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - items[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        cachedIndexes[18] = 1;
                                    } else {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - items[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - items[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - items[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        cachedIndexes[18] = 0;
                                    }
                                    // Items and mines need only flags[2] to be tested. They have
                                    // no hit-this-frame guard.
                                    if (items[j].flags[2]
                                            && checkCollision(items[j],
                                            hitGrid,
                                            cachedIndexes[5] == 2
                                            ? cachedIndexes[3]
                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            : cachedIndexes[3]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                                cachedIndexes[4]
                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                            : hitDamage < 1 ? 1 : hitDamage,
                                                        2,
                                                        cachedIndexes[19],
                                                        items[j].velocity[0]) == 1000) {
                                        if (cachedIndexes[16] != -1) {
                                            if (cachedIndexes[16] > 0) {
                                                if (type != 10) {
                                                    cachedIndexes[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                cachedIndexes[0] = 0;
                                                cachedIndexes[14] = 0;
                                            }
                                        }
                                        if (cachedIndexes[16] == 1) {
                                            if (type == 9) {
                                                cachedIndexes[1] = cachedIndexes[3]
                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                cachedIndexes[2] = cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                cachedIndexes[3] = cachedIndexes[1];
                                                cachedIndexes[4] = cachedIndexes[2];
                                                cachedIndexes[6] = 0;
                                                cachedIndexes[13] = 2;
                                                cachedIndexes[7] = cachedIndexes[7] + 1;
                                                setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            }
                                        } else if (cachedIndexes[16] == 0
                                                && cachedIndexes[17] == 1
                                                && type > 5) {
                                            cachedIndexes[1] = cachedIndexes[3]
                                                    + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                            cachedIndexes[2] = cachedIndexes[4]
                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                            cachedIndexes[3] = cachedIndexes[1];
                                            cachedIndexes[4] = cachedIndexes[2];
                                            cachedIndexes[6] = 0;
                                            cachedIndexes[12] = 0;
                                            cachedIndexes[13] = 0;
                                            cachedIndexes[19] = 0;
                                            cachedIndexes[11] = 95;
                                            cachedIndexes[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                            } else if (type == 6) {
                                                cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            } else if (type == 7) {
                                                cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            }
                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                            dirty = true;
                                            frameTick = 0;
                                            frameStep = 0;
                                        }
                                        // Each item stopped this way increments killCount.
                                        if (cachedIndexes[19] == 0
                                                && items[j].velocity[0] <= 0) {
                                            playEffect(items[j].hitBox, 2);
                                            items[j].paused = true;
                                            items[j].score = 0;
                                            items[j].direction = 0;
                                            items[j].targetDirection = -1;
                                            killCount++;
                                        }
                                        drawEffectAt( items[j],
                                            items[j].frameCounts[10],
                                            cachedIndexes[3]
                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                            cachedIndexes[4]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                                cachedIndexes[18] );
                                    }
                                    if (cachedIndexes[0] == 0) {
                                        break;
                                    }
                                }
                            }
                            if (mines != null) {
                                for (int j = 0; j < mines.length; j++) {
                                    if (rollSuccess()) {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - mines[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - mines[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - mines[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000 << 1;
                                        cachedIndexes[18] = 1;
                                    } else {
                                        hitDamage = cachedIndexes[15]
                                                * (10 + (state.partyLevels[state.currentParty] - mines[j].level > 0 ? 0
                                                        : state.partyLevels[state.currentParty] - mines[j].level < -7 ? -7
                                                        : state.partyLevels[state.currentParty] - mines[j].level))
                                                * GameUtil.randomInRange(90, 110) / 1000;
                                        cachedIndexes[18] = 0;
                                    }
                                    if (mines[j].flags[2]
                                            && checkCollision(mines[j],
                                            hitGrid,
                                            cachedIndexes[5] == 2
                                            ? cachedIndexes[3]
                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            : cachedIndexes[3]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2],
                                                cachedIndexes[4]
                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0],
                                            objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1],
                                            hitDamage > 9999 ? 9999
                                                : hitDamage < 1 ? 1 : hitDamage,
                                                        2,
                                                        cachedIndexes[19],
                                                        mines[j].velocity[0]) == 1000) {
                                        if (cachedIndexes[16] != -1) {
                                            if (cachedIndexes[16] > 0) {
                                                if (type != 10) {
                                                    cachedIndexes[16]--;
                                                }
                                            } else if (type != 2 && type != 3) {
                                                cachedIndexes[0] = 0;
                                                cachedIndexes[14] = 0;
                                            }
                                        }
                                        if (cachedIndexes[16] == 1) {
                                            if (type == 9) {
                                                cachedIndexes[1] = cachedIndexes[3]
                                                        + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                                cachedIndexes[2] = cachedIndexes[4]
                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                        - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                                cachedIndexes[3] = cachedIndexes[1];
                                                cachedIndexes[4] = cachedIndexes[2];
                                                cachedIndexes[6] = 0;
                                                cachedIndexes[13] = 2;
                                                cachedIndexes[7] = cachedIndexes[7] + 1;
                                                setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            }
                                        } else if (cachedIndexes[16] == 0
                                                && cachedIndexes[17] == 1
                                                && type > 5) {
                                            cachedIndexes[1] = cachedIndexes[3]
                                                    + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2);
                                            cachedIndexes[2] = cachedIndexes[4]
                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                        + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                                                    - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2);
                                            cachedIndexes[3] = cachedIndexes[1];
                                            cachedIndexes[4] = cachedIndexes[2];
                                            cachedIndexes[6] = 0;
                                            cachedIndexes[12] = 0;
                                            cachedIndexes[13] = 0;
                                            cachedIndexes[19] = 0;
                                            cachedIndexes[11] = 95;
                                            cachedIndexes[16] = -1;
                                            if (type >= 8 && type <= 10) {
                                                cachedIndexes[7] = spriteLookup[enemyTable[state.currentParty][0][4]];
                                            } else if (type == 6) {
                                                cachedIndexes[7] = animTable[1][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            } else if (type == 7) {
                                                cachedIndexes[7] = animTable[0][weaponTable[state.currentParty][weaponIndex[state.currentParty]][3]];
                                            }
                                            setLastFrameDuration(cachedIndexes[11], cachedIndexes[7], 1);
                                            rectIndex = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][1];
                                            dirty = true;
                                            frameTick = 0;
                                            frameStep = 0;
                                        }
                                        if (cachedIndexes[19] == 0
                                                && mines[j].velocity[0] <= 0) {
                                            playEffect(mines[j].hitBox, 2);
                                            mines[j].paused = true;
                                            mines[j].score = 0;
                                            mines[j].direction = 0;
                                            mines[j].targetDirection = -1;
                                        }
                                        drawEffectAt(mines[j],
                                            mines[j].frameCounts[10],
                                            cachedIndexes[3]
                                            + objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]
                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][2]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][0]) / 2),
                                            cachedIndexes[4]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            + ((objectTypes[cachedIndexes[11]].collisionRects[rectIndex][3]
                                            - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1]) / 2),
                                            cachedIndexes[18] );
                                    }
                                    if (cachedIndexes[0] == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        // the shot ends once it is farther from its origin than its range allows
                        if (cachedIndexes[0] > 0 && square(cachedIndexes[3] - cachedIndexes[1]) + square(cachedIndexes[4] - cachedIndexes[2]) > square(spanTable[type][3])) {
                            cachedIndexes[0] = 0;
                            cachedIndexes[14] = 0;
                        }
                        // The move step for each type. Terms multiplied by speeds[facing] move in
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
                            cachedIndexes[3] -= cachedIndexes[12] * speeds[facing];
                            cachedIndexes[4] += cachedIndexes[13];
                            moved = 1;
                            break;
                        case 2:
                        case 3:
                            moved = 1;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            cachedIndexes[3] -= cachedIndexes[12] * speeds[facing];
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
                            cachedIndexes[3] -= cachedIndexes[12] * speeds[facing];
                            cachedIndexes[4] += cachedIndexes[13];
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
                            cachedIndexes[3] += cachedIndexes[12];
                            cachedIndexes[4] += cachedIndexes[13];
                            break;
                        case 35:
                            moved = 1;
                            cachedIndexes[3] += cachedIndexes[12];
                            cachedIndexes[4] += cachedIndexes[13];
                            // Below y 640 (620 for type 41) the shot restarts: it gets a random x
                            // within 240 of spawnRange[0], moves upward at the table speed, and
                            // switches to a fixed animation. The origin x is moved along with it,
                            // so the range check measures from the new spot.
                            if (cachedIndexes[4] > 640) {
                                cachedIndexes[13] = -spanTable[type][1];
                                cachedIndexes[1] = cachedIndexes[3] = GameUtil.randomInRange(spawnRange[0], spawnRange[0] + 240);
                                cachedIndexes[7] = 63;
                            }
                            break;
                        case 41:
                            moved = 1;
                            cachedIndexes[3] += cachedIndexes[12];
                            cachedIndexes[4] += cachedIndexes[13];
                            if (cachedIndexes[4] > 620) {
                                cachedIndexes[13] = -spanTable[type][1];
                                cachedIndexes[1] = cachedIndexes[3] = GameUtil.randomInRange(spawnRange[0], spawnRange[0] + 240);
                                cachedIndexes[7] = 65;
                            }
                            break;
                        default:
                            break;
                        }
                        // Animation step. Slot 8 counts ticks within a frame, and each frame row's
                        // entry 0 gives its length. The last row of the table holds a loop count,
                        // where 0 means loop forever. Slot 10 counts completed loops.
                        if (moved == 1 && cachedIndexes[0] == 1) {
                            int lastFrame = objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]].length - 2;
                            if (cachedIndexes[8] < objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][cachedIndexes[6]][0] - 1) {
                                cachedIndexes[8]++;
                            } else {
                                cachedIndexes[8] = 0;
                                if (cachedIndexes[6] < lastFrame) {
                                    cachedIndexes[6]++;
                                } else if (objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][lastFrame + 1][0] == 0) {
                                    cachedIndexes[6] = 0;
                                } else if (++cachedIndexes[10] < objectTypes[cachedIndexes[11]].frameTable[cachedIndexes[7]][lastFrame + 1][0]) {
                                    cachedIndexes[6] = 0;
                                } else if (type == 31) {
                                    if (cachedIndexes[16] != -1) {
                                        if (cachedIndexes[16] > 0) {
                                            cachedIndexes[16]--;
                                        } else {
                                            cachedIndexes[0] = 0;
                                            cachedIndexes[14] = 0;
                                        }
                                    } else {
                                        cachedIndexes[0] = 0;
                                        cachedIndexes[14] = 0;
                                    }
                                    if (cachedIndexes[16] == 1) {
                                        cachedIndexes[1] = cachedIndexes[3];
                                        cachedIndexes[2] += 0 - objectTypes[cachedIndexes[11]].collisionRects[rectIndex][1];
                                        cachedIndexes[3] = cachedIndexes[1];
                                        cachedIndexes[4] = cachedIndexes[2];
                                        cachedIndexes[6] = 0;
                                        cachedIndexes[7] = cachedIndexes[7] + 1;
                                        cachedIndexes[12] = spanTable[type][0];
                                        cachedIndexes[13] = GameUtil.randomBelow(5) - 2;
                                        cachedIndexes[16] = 0;
                                    }
                                } else {
                                    // Any other type ends once its last loop completes.
                                    cachedIndexes[0] = 0;
                                    cachedIndexes[14] = 0;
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
        if (bullets != null) {
            for (int j = 0; j < bullets.length; j++) {
                if (bullets[j] != null) {
                    bullets[j].hitThisFrame = false;
                }
            }
        }
    }
}
