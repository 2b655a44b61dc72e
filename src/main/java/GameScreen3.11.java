public class GameScreen3 extends BaseScreen
{

	public final void updateMenu()
	{
		if( state[ 99 ] == 0 ) // Menu
		{
			// Each handled key is cleared so one press acts only once.
			if( isKeyPressed( '2' ) == 1 || isKeyPressed( -1 ) == 1 ) // Up
			{
				setKey( '2', 0 );
				setKey( -1, 0 );
				// Clamps to 0..2 with no wrap-around, matching the three entries per category
				// group below.
				menuCursor = --menuCursor < 0 ? 0 : menuCursor;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
			}
			else if( isKeyPressed( '8' ) == 1 || isKeyPressed( -2 ) == 1 ) // Down
			{
				setKey( '8', 0 );
				setKey( -2, 0 );
				menuCursor = ++menuCursor > 2 ? 2 : menuCursor;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
			}
			else if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );

				// Select Parts Category.
				if( game.activeIndex == 0 )
				{
					if( menuCursor == 0 )
					{
						state[ 98 ] = 0;
					}
					else if( menuCursor == 1 )
					{
						state[ 98 ] = 1;
					}
					else if( menuCursor == 2 )
					{
						state[ 98 ] = 5;
					}
				}
				else if( game.activeIndex == 1 )
				{
					if( menuCursor == 0 )
					{
						state[ 98 ] = 0;
					}
					else if( menuCursor == 1 )
					{
						state[ 98 ] = 2;
					}
					else if( menuCursor == 2 )
					{
						state[ 98 ] = 3;
					}
				}
				else if( game.activeIndex == 2 )
				{
					if( menuCursor == 0 )
					{
						state[ 98 ] = 4;
					}
					else if( menuCursor == 1 )
					{
						state[ 98 ] = 6;
					}
					else if( menuCursor == 2 )
					{
						state[ 98 ] = 7;
					}
				}

				// Checked before selection starts because the later buy steps write partSlots[
				// slotCount ] and then increment it.
				if( slotCount >= maxSlots )
				{
					// Full Slots.
					state[ 99 ] = 2;
					sendCommand( 33, -1, -1, -1, -1, -1, -1, state[ 99 ] );
				}
				else
				{
					// Selection.
					state[ 99 ] = 3;

					// Reset selections.
					fillSelection( selected, itemTable.length, -1 );

					// Sends the phase value from before it is reset to 1 below.
					sendCommand( 34, state[ 91 ], -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, state[ 98 ], -1, -1, -1, -1, -1, -1 );

					state[ 91 ] = 1;

					// Backup stats before buy.
					for( int i = 0; i < itemTable.length; i++ )
					{
						// rowBackup needs at least itemTable.length entries; it holds column 23 of
						// every row.
						rowBackup[ i ] = itemTable[ i ][ 23 ];
					}

				}

				refreshView();
			}
			else if( isKeyPressed( -7 ) == 1 )
			{
				setKey( -7, 0 );
				state[ 99 ] = 0; // Quick exit.
				startSequence( seqA, 24 );
			}
		}
		else if( state[ 99 ] == 1 ) // Continue QE
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -7 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -7, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 0;
			}
		}
		else if( state[ 99 ] == 2 ) // Continue FS
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -7 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -7, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 0;
			}
		}
		else if( state[ 99 ] == 3 )
		{
			// Confirm is accepted only once advancePhase has held at phase 6, which has no branch
			// there and waits for this key.
			if( state[ 91 ] == 6 )
			{
				if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
				{
					setKey( -6, 0 );
					setKey( -5, 0 );
					setKey( '5', 0 );
					sendCommand( 35, -1, -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, state[ 98 ], -1, -1, -1, -1, -1, -1 );
					state[ 91 ] = 7;
					state[ 94 ] = 10;
					state[ 99 ] = 4;
				}
			}
			// Runs every frame whether or not a key was pressed, so the transition keeps counting.
			advancePhase();

		}
		else if( state[ 99 ] == 4 )
		{
			// Phase returns to 0 only after the closing steps 7..12 in advancePhase have finished.
			if( state[ 91 ] == 0 ) // Limit selections
			{
				// Selected hot index 
				selected[ 1 ] = ( state[ 95 ] );
				sendCommand( 36, game.activeIndex, partIndex[ game.activeIndex ], -1, -1, -1, -1, -1 );
				sendCommand( 69, game.activeIndex, partIndex[ game.activeIndex ], state[ 98 ], -1, -1, -1, -1 );

				state[ 99 ] = 5;
			}
			advancePhase();

		}
		else if( state[ 99 ] == 5 ) // View Item
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 6;

				sendCommand( 37, -1, -1, -1, -1, -1, -1, -1 );
				sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next

			}
			else if( isKeyPressed( -7 ) == 1 )
			{
				setKey( -7, 0 );
				state[ 99 ] = 12;

				sendCommand( 42, game.activeIndex, -1, -1, -1, -1, -1, -1 );
				sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
			}
		}
		else if( state[ 99 ] == 6 ) // Inspect Item
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );

				// Price is ((col17 * weightTable[col3]) * 15 / 100 * levelScale / 10) * 2,
				// truncating at each division; e.g. 100 * 3 = 300, *15/100 = 45, *10/10 = 45,
				// doubled = 90. It must stay identical to the deduction on line 207. When state[
				// 50 ] is nonzero the funds check is skipped.
				if( state[ 50 ] == 0 && funds < ( ( ( itemTable[ selected[ 1 ] ][ 17 ] * weightTable[ itemTable[ selected[ 1 ] ][ 3 ] ] ) * 15 / 100 ) * levelScale[ game.levelIndex ] / 10 ) << 1 )
				{
					state[ 99 ] = 7;

					sendCommand( 38, -1, -1, -1, -1, -1, -1, -1 ); // Require more Gold.
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next

				}
				else
				{
					// Same price expression as line 197; change both together.
					funds -= ( ( ( itemTable[ selected[ 1 ] ][ 17 ] * weightTable[ itemTable[ selected[ 1 ] ][ 3 ] ] ) * 15 / 100 ) * levelScale[ game.levelIndex ] / 10 ) << 1;
					state[ 99 ] = 9;

					sendCommand( 40, -1, -1, -1, -1, -1, -1, -1 );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
			}
			else if( isKeyPressed( -7 ) == 1 )
			{
				setKey( -7, 0 );
				state[ 99 ] = 5;
			}
		}
		else if( state[ 99 ] == 7 ) // Info Equip Failed
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				// Close message.
				targetPhase = 6;
				state[ 74 ] = 5;

				sendCommand( 74, targetPhase, -1, -1, -1, -1, -1, -1 );
				startSequence( seqA, 4 );
				startSequence( seqB, 27 );
			}
		}
		else if( state[ 99 ] == 8 )
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 ) // Yes
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );

				// Rollback
				state[ 99 ] = 0;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup

				startSequence( seqA, 24 );
			}
			else if( isKeyPressed( -7 ) == 1 ) // No
			{
				// Cancel 
				state[ 99 ] = 0;
				setKey( -7, 0 );
			}
		}
		else if( state[ 99 ] == 9 ) // Deal
		{

			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );

				// Without enough gold for column 21, the item goes to a free slot unequipped
				// (state 11); funds were already deducted on line 207.
				if( game.gold[ game.activeIndex ] >= itemTable[ selected[ 1 ] ][ 21 ] )
				{
					// Trade.
					if( partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ][ 1 ] != itemTable[ selected[ 1 ] ][ 1 ] )
					{
						// Reloads only when column 1 changes between the equipped and the bought
						// part.
						loadSound( itemTable[ selected[ 1 ] ][ 1 ] );

					}
					// Holds the old equipped row before it is overwritten so it can go to the free
					// slot. Rows of itemTable must be at least as long as the partStats row.
					short[] ss = new short[ partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ].length ];

					// Swap the equipped part with the bought one; the old part goes to a free slot.
					for( int i = 0; i < partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ].length; i++ )
					{
						ss[ i ] = partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ][ i ];

						partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ][ i ] = itemTable[ selected[ 1 ] ][ i ];

						partSlots[ slotCount ][ i ] = ss[ i ];
					}

					// Column 23 of a stored slot mirrors column 1.
					partSlots[ slotCount ][ 23 ] = partSlots[ slotCount ][ 1 ];


					// Column 1 is narrowed to a byte here.
					game.animFrame = (byte)partStats[ game.activeIndex ][ partIndex[ game.activeIndex ] ][ 1 ];
					lastAnim = game.animFrame;

					// Increment Slots
					slotCount++;

					state[ 99 ] = 10;
					// Runs after the swap so stats reflect the new part.
					recalcStats();

					sendCommand( 41, -1, -1, -1, -1, -1, -1, state[ 99 ] );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
				else
				{
					state[ 99 ] = 11;
					// Transfer to Free Slot
					for( int i = 0; i < partSlots[ slotCount ].length; i++ )
					{
						partSlots[ slotCount ][ i ] = itemTable[ selected[ 1 ] ][ i ];
					}

					partSlots[ slotCount ][ 23 ] = partSlots[ slotCount ][ 1 ];

					// Increment Slots
					slotCount++;

					sendCommand( 41, -1, -1, -1, -1, -1, -1, state[ 99 ] );
					sendCommand( 65, -1, -1, -1, -1, -1, -1, 1 ); // Option: next
				}
			}
			else if( isKeyPressed( -7 ) == 1 )
			{
				// Cancelling still stores the paid-for item in a free slot rather than discarding
				// it.
				setKey( -7, 0 );
				// Transfer to Free Slot
				for( int i = 0; i < partSlots[ slotCount ].length; i++ )
				{
					partSlots[ slotCount ][ i ] = itemTable[ selected[ 1 ] ][ i ];
				}

				partSlots[ slotCount ][ 23 ] = partSlots[ slotCount ][ 1 ];

				// Increment Slots
				slotCount++;

				state[ 99 ] = 0; // Continue
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
		}
		else if( state[ 99 ] == 10 ) // Info Equip + next
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -7 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -7, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 0;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
		}
		else if( state[ 99 ] == 11 ) // Info Equip + quit
		{
			if( isKeyPressed( -7 ) == 1 )
			{
				setKey( -7, 0 );
				state[ 99 ] = 0;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );

				state[ 99 ] = 0; // Quit
				// Close message.
				targetPhase = 2;
				state[ 74 ] = 3;

				sendCommand( 74, targetPhase, -1, -1, -1, -1, -1, -1 );
				startSequence( seqA, 4 );
				startSequence( seqB, 27 );
			}
		}
		else if( state[ 99 ] == 12 ) // Return
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 0;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( isKeyPressed( -7 ) == 1 )
			{
				setKey( -7, 0 );
				state[ 99 ] = 5;

			}
		}
		else if( state[ 99 ] == 13 ) // Info Part QE
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				state[ 99 ] = 0;
				sendCommand( 31, game.activeIndex, menuCursor, -1, -1, -1, -1, -1 );
				sendCommand( 66, game.activeIndex, -1, -1, -1, -1, -1, -1 ); // Restore backup
			}
			else if( isKeyPressed( -7 ) == 1 ) // No
			{
				setKey( -7, 0 );
				state[ 99 ] = 0; // Continue
				startSequence( seqA, 24 );
			}
		}
		else if( state[ 99 ] == 14 ) // Info Part FS
		{
			if( isKeyPressed( -6 ) == 1 || isKeyPressed( -5 ) == 1 || isKeyPressed( '5' ) == 1 )
			{
				setKey( -6, 0 );
				setKey( -5, 0 );
				setKey( '5', 0 );
				// Full Slots.
				if( slotCount >= maxSlots )
				{
					// Full Slots.
					state[ 99 ] = 2;
					sendCommand( 33, -1, -1, -1, -1, -1, -1, state[ 99 ] );
				}
				else
				{
					// Selection.
					state[ 99 ] = 3;

					// Reset selections.
					fillSelection( selected, itemTable.length, -1 );

					sendCommand( 34, state[ 91 ], -1, -1, -1, -1, -1, -1 );
					sendCommand( 68, state[ 98 ], -1, -1, -1, -1, -1, -1 );

					state[ 91 ] = 1;

					// Backup stats before buy.
					for( int i = 0; i < itemTable.length; i++ )
					{
						rowBackup[ i ] = itemTable[ i ][ 23 ];
					}

				}
			}
			else if( isKeyPressed( -7 ) == 1 ) // Quit
			{
				setKey( -7, 0 );
				state[ 99 ] = 0;
			}
		}
	}

	/**
	 * Advances the shop transition by one frame. state[ 93 ] counts frames within a phase and
	 * resets on each step. Phase 1 lasts 19 frames because the counter must exceed 18. state[ 94 ]
	 * rises 1, 3, 5, 7, 10, 15 through phases 1..6, then falls 10, 7, 5, 3, 1, 0 through phases
	 * 7..12. Phases 0 and 6 never change here.
	 */
	private void advancePhase()
	{
		// Transition.
		if( state[ 91 ] == 1 )
		{
			state[ 94 ] = 1;
			if( ++state[ 93 ] > 18 )
			{
				state[ 91 ] = 2;
				state[ 93 ] = 0;
				state[ 94 ] = 3;
			}
		}
		else if( state[ 91 ] == 2 )
		{
			if( ++state[ 93 ] > 10 )
			{
				state[ 91 ] = 3;
				state[ 93 ] = 0;
				state[ 94 ] = 5;
			}
		}
		else if( state[ 91 ] == 3 )
		{
			if( ++state[ 93 ] > 7 )
			{
				state[ 91 ] = 4;
				state[ 93 ] = 0;
				state[ 94 ] = 7;
			}
		}
		else if( state[ 91 ] == 4 )
		{
			if( ++state[ 93 ] > 5 )
			{
				state[ 91 ] = 5;
				state[ 93 ] = 0;
				state[ 94 ] = 10;
			}
		}
		else if( state[ 91 ] == 5 )
		{
			if( ++state[ 93 ] > 3 )
			{
				state[ 91 ] = 6;
				state[ 93 ] = 0;
				state[ 94 ] = 15;
				// Reports reaching phase 6, where input is awaited.
				sendCommand( 34, state[ 91 ], -1, -1, -1, -1, -1, -1 );
			}
		}
		else if( state[ 91 ] == 7 ) // Info
		{
			if( ++state[ 93 ] > 3 )
			{
				state[ 91 ] = 8;
				state[ 93 ] = 0;
				state[ 94 ] = 7;
			}
		}
		else if( state[ 91 ] == 8 )
		{
			if( ++state[ 93 ] > 5 )
			{
				state[ 91 ] = 9;
				state[ 93 ] = 0;
				state[ 94 ] = 5;
			}
		}
		else if( state[ 91 ] == 9 )
		{
			if( ++state[ 93 ] > 7 )
			{
				state[ 91 ] = 10;
				state[ 93 ] = 0;
				state[ 94 ] = 3;
			}
		}
		else if( state[ 91 ] == 10 )
		{
			if( ++state[ 93 ] > 10 )
			{
				state[ 91 ] = 11;
				state[ 93 ] = 0;
				state[ 94 ] = 1;
			}
		}
		else if( state[ 91 ] == 11 )
		{
			if( ++state[ 93 ] > 33 )
			{
				state[ 91 ] = 12;
				state[ 93 ] = 0;
				state[ 94 ] = 0;
			}
		}
		else if( state[ 91 ] == 12 ) // Delay
		{
			// 51 idle frames before returning to phase 0, which releases state 4 of the menu.
			if( ++state[ 93 ] > 50 )
			{
				state[ 91 ] = 0;
				state[ 93 ] = 0;
				state[ 94 ] = 0;
			}
		}
	}

}
