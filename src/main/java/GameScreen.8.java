public class GameScreen extends BaseCanvas {

    /* ============================================================
     * Input handler for the two-page item menu.
     *   keys   --  page id for each menu option (may be null)
     *   input  --  [0] active page, [1] previous page, [2] selected option
     * ============================================================ */
    public final void handleInput(byte[] keys, int[] input)
    {
        // Page switching runs only in sub-state 0, so an open dialog keeps the current page until
        // it is closed. The values of state[101] mean different things on page 8 and page 9.
        if(this.state[101]==0)
        {
            if(this.keyDown(-7)==1)
            {
                // Clearing a key after handling it makes each press act once, not on every call
                // while the flag stays set.
                this.setKey(-7,0);
                this.playEvent(this.soundQueue,24);
            }
            // Keys -3 and 52 step the option backward and wrap from 0 to the last option.
            if(this.keyDown(-3)==1||this.keyDown(52)==1)
            {
                // previous option
                if(input[2]>0)input[2]--; else input[2]=this.menuOptions.length-1;
                // Entering the party page starts its cursor at row 0 and calls shiftIndex with its
                // own item count. Both pages share partyOrder as the display list, so it must be
                // rebuilt on every switch.
                if(input[2]==0)
                {
                    this.shiftIndex(
                        //displayList
                        this.partyOrder,
                        //itemCount
                        this.partyCount,
                        //direction
                        -1);
                    this.partyCursor=0;
                    this.setSpriteSlot(21,
                        0,-1,-1,
                        -1,-1,-1,-1);
                    this.setSpriteSlot(58,-1,-1,-1,
                        -1,-1,-1,
                        1);
                    this.setSpriteSlot(78,
                        this.gameState.upgradeLevel,
                        -1,-1,-1,-1,-1,-1);
                }
                else
                    if(input[2]==1)
                    {
                        // Entering the store page does the same with storeCount, so partyOrder
                        // then indexes storeItems.
                        this.storeCursor=0;
                        this.shiftIndex(
                            //displayList
                            this.partyOrder,
                            //itemCount
                            this.storeCount,
                            //direction
                            -1);
                        this.setSpriteSlot(24,
                            0,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                    }
                this.setKey(-3,0);
                this.setKey(52,0);
            }
            // Keys -4 and 54 step the option forward and wrap from the last option to 0.
            if(this.keyDown(-4)==1||this.keyDown(54)==1)
            {
                // next option
                if(input[2]<this.menuOptions.length-1)input[2]++; else input[2]=0;
                if(input[2]==0)
                {
                    this.shiftIndex(
                        //displayList
                        this.partyOrder,
                        //itemCount
                        this.partyCount,
                        //direction
                        -1);
                    this.partyCursor=0;
                    this.setSpriteSlot(21,
                        0,-1,-1,
                        -1,-1,-1,-1);
                    this.setSpriteSlot(58,-1,-1,-1,
                        -1,-1,-1,
                        1);
                    this.setSpriteSlot(78,
                        this.gameState.upgradeLevel,
                        -1,-1,-1,-1,-1,-1);
                }
                else
                    if(input[2]==1)
                    {
                        this.storeCursor=0;
                        this.shiftIndex(
                            //displayList
                            this.partyOrder,
                            //itemCount
                            this.storeCount,
                            //direction
                            -1);
                        this.setSpriteSlot(24,
                            0,
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                    }
                this.setKey(-4,0);
                this.setKey(54,0);
            }
            // input[1] always receives the page from before this call, even when keys is null and
            // input[0] does not change.
            input[1]=input[0];
            if(keys!=null)
                input[0]=keys[input[2]];
        }
        else if(this.state[101]==9)
        {
            // Closes the party detail view opened by key 48. The store page uses states 3 and 4
            // for its detail views, not 9.
            if(this.keyDown(-7)==1||this.keyDown(48)==1)
            {
                this.setKey(-7,0);
                this.setKey(48,0);
                this.state[101]=0;
            }
        }
        // This runs after the page switch above, so a page chosen in this call already gets its
        // keys handled. A dialog closed at the top in this call is now in state 0 and its keys are
        // read again here.
        switch(input[0])
        {
            case 8:
                if(this.state[101]==0)
                {
                    // At the top row the cursor stays put and shiftIndex is called with direction
                    // 0.
                    if(this.keyDown(50)==1||this.keyDown(-1)==1)
                    {
                        if(this.partyCursor>0)
                            this.partyCursor--;
                        else
                            this.shiftIndex(
                                //displayList
                                this.partyOrder,
                                //itemCount
                                this.partyCount,
                                //direction
                                0);
                        this.setSpriteSlot(21,
                            this.partyCursor,-1,-1,
                            -1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,-1,-1,
                            -1,-1,-1,
                            1);
                        this.setSpriteSlot(78,
                            this.gameState.upgradeLevel,
                            -1,-1,-1,-1,-1,-1);
                        this.setKey(50,0);
                        this.setKey(-1,0);
                        break;
                    }
                    if(this.keyDown(56)==1||this.keyDown(-2)==1)
                    {
                        // When the display list holds no more rows than items, the cursor is
                        // bounded by the list length. Otherwise it is bounded by the item count.
                        // Past either bound, shiftIndex is called with direction 1.
                        if(this.partyOrder.length<=this.partyCount&&this.partyCursor<this.partyOrder.length-1)
                            this.partyCursor++;
                        else
                            if(
                                this.partyOrder.length>this.partyCount
                                &&this.partyCursor<this.partyCount-1)
                                this.partyCursor++;
                            else
                                this.shiftIndex(
                                    //displayList
                                    this.partyOrder,
                                    //itemCount
                                    this.partyCount,
                                    //direction
                                    1);
                        this.setSpriteSlot(21,
                            this.partyCursor,-1,-1,
                            -1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,-1,-1,
                            -1,-1,-1,
                            1);
                        this.setSpriteSlot(78,
                            this.gameState.upgradeLevel,
                            -1,-1,-1,-1,-1,-1);
                        this.setKey(56,0);
                        this.setKey(-2,0);
                        break;
                    }
                    if(this.keyDown(48)==1)
                    {
                        this.setSpriteSlot(7,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            1);
                        this.setSpriteSlot(61,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            1);
                        this.state[101]=9;
                        this.setKey(48,0);
                        break;
                    }
                    // Purchase input is ignored while busy is set, or when the party list is
                    // empty.
                    if((this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)&&!this.busy)
                    {
                        if(this.partyCount>0)
                        {
                            // Items with type [10] up to 10 cost [11]. Higher types cost [11]*10,
                            // so a base of 50 costs 500. A nonzero state[50] skips the check, and
                            // later the charge too.
                            if(
                                (
                                    this.partyItems[this.partyOrder[this.partyCursor]][10]<=10
                                    &&this.state[50]==0
                                    &&this.gold<this.partyItems[this.partyOrder[this.partyCursor]][11])
                                    ||(
                                        this.partyItems[this.partyOrder[this.partyCursor]][10]>10
                                        &&this.state[50]==0
                                        &&this.gold<this.partyItems[
                                            this.partyOrder[
                                                this.partyCursor]][11]*10))
                            {
                                this.state[101]=6;
                                this.setSpriteSlot(23,
                                    this.partyCursor,-1,-1,-1,-1,-1,
                                    this.state[101]);
                                this.setSpriteSlot(61,
                                    this.partyCursor,-1,-1,-1,-1,-1,
                                    1);
                            }
                            else
                                if((this.partyItems[
                                    this.partyOrder[
                                        this.partyCursor]][10]<=10
                                    &&this.storeCount>=this.storeLimit))
                                {
                                    // State 7 lets the player go on to buy more storage. State 8
                                    // means the limit has already reached the array size.
                                    if(this.storeLimit<this.storeItems.length)
                                    {
                                        this.state[101]=7;
                                        this.setSpriteSlot(23,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            this.state[101]);
                                        this.setSpriteSlot(61,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            1);
                                    }
                                    else
                                    {
                                        this.state[101]=8;
                                        this.setSpriteSlot(23,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            this.state[101]);
                                        this.setSpriteSlot(61,
                                            this.partyCursor,-1,-1,-1,-1,-1,
                                            1);
                                    }
                                }
                                else
                                {
                                    // The item is copied into selected so it survives once its row
                                    // is removed from partyItems.
                                    this.state[101]=1;
                                    for(int i1=0;i1<this.selected.length;i1++)
                                        this.selected[i1]=
                                            this.partyItems[
                                                this.partyOrder[
                                                    this.partyCursor]][i1];
                                    this.setSpriteSlot(22,
                                        this.gameState.heroIndex,-1,-1,-1,
                                        -1,-1,-1);
                                    this.setSpriteSlot(61,-1,-1,-1,-1,-1,-1,
                                        2);
                                }
                        }
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-5,0);
                        break;
                    }
                }
                else if(this.state[101]==1)
                {
                    if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                    {
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-5,0);
                        // After a successful purchase, state 2 offers equip or store. Only plain
                        // items reach state 2.
                        if(this.selected[10]<=10)
                        {
                            this.state[101]=2;
                            if(this.state[50]==0)
                                this.gold-=this.selected[11];
                            // The bought row is marked empty, then every later row shifts up by
                            // one. The old last row is marked empty and the count drops.
                            this.partyItems[
                                this.partyOrder[
                                    this.partyCursor]][0]=-1;
                            for(int i1=this.partyOrder[this.partyCursor];i1<this.partyCount-1;i1++)
                            {
                                for(int i2=0;i2<this.partyItems[i1].length;i2++)
                                    this.partyItems[i1][i2]=this.partyItems[i1+1][i2];
                            }
                            this.partyItems[this.partyCount-1][0]=-1;
                            this.partyCount--;
                        }
                        else
                        {
                            // Special items go straight to state 5. The cost is ten times the
                            // base, the same rule as the affordability check.
                            if(this.state[50]==0)
                                this.gold-=this.selected[11]*10;
                            this.state[101]=5;
                            switch(this.selected[10])
                            {
                                case 18:
                                    // selected keeps the upgradeLevel from before the increment in
                                    // slot 0.
                                    this.selected[0]=(short)this.gameState.upgradeLevel;
                                    // selected[10] is taken from the party row before that row is
                                    // overwritten by the shift below.
                                    this.selected[10]=
                                        this.partyItems[
                                            this.partyOrder[
                                                this.partyCursor]][10];
                                    this.gameState.upgradeLevel++;
                                    this.partyItems[
                                        this.partyOrder[
                                            this.partyCursor]][0]=-1;
                                    for(int i1=this.partyOrder[this.partyCursor];i1<this.partyCount-1;i1++)
                                    {
                                        for(int i2=0;i2<this.partyItems[i1].length;i2++)
                                            this.partyItems[i1][i2]=this.partyItems[i1+1][i2];
                                    }
                                    this.partyCount--;
                                    // This must follow the increment, so the ratio is new level
                                    // over old level. With priceTable entries of 10 then 15, a
                                    // price of 200 becomes 200*15/10 = 300. The product is
                                    // computed in int and then narrowed to short.
                                    for(int i1=0;i1<this.partyCount;i1++)
                                        this.partyItems[i1][11]=(short)(
                                            this.partyItems[i1][11]*this.priceTable[this.gameState.upgradeLevel]/this.priceTable[this.gameState.upgradeLevel-1]);
                                    break;
                                case 16:
                                    // Each expansion adds 5 slots and raises level, but only while
                                    // storeLimit is below the storage array length.
                                    if(this.storeLimit<this.storeItems.length)
                                    {
                                        this.storeLimit+=5;
                                        this.level++;
                                    }
                                    // The search runs from the end, and only the first match is
                                    // repriced. The break below stops at it.
                                    for(int i1=this.partyCount-1;i1>=0;i1--)
                                        if(this.partyItems[i1][10]==16)
                                        {
                                            // Cubic price growth. At level 2: (1000 + 8*1000) =
                                            // 9000, times the table entry, divided by 10. With an
                                            // entry of 10, the price is 9000.
                                            this.partyItems[i1][11]=(short)((1000+this.level*this.level*this.level*1000)*this.priceTable[this.gameState.upgradeLevel]/10);
                                            // From level 4 on, the expansion item is removed from
                                            // the party list, so it cannot be bought again.
                                            if(this.level>=4)
                                            {
                                                this.partyItems[i1][0]=-1;
                                                for(int i2=i1;i2<this.partyCount-1;i2++)
                                                {
                                                    for(int i3=0;i3<this.partyItems[i2].length;i3++)
                                                        this.partyItems[i2][i3]=this.partyItems[i2+1][i3];
                                                }
                                                this.partyItems[this.partyCount-1][0]=-1;
                                                this.partyCount--;
                                            }
                                            break;
                                        }
                                    break;
                                case 12:
                                    // Slot 8 becomes a percentage of slot 5. A base of 50 with
                                    // bonuses summing to 20 gives 50*20/100 = 10.
                                    this.equipped[this.gameState.heroIndex][0][8]=(short)(this.equipped[this.gameState.heroIndex][0][5]*(this.bonusA[12]+this.bonusB[12])/100);
                                    break;
                            }
                        }
                        // Rebuilds the display order after any removal. This runs even when
                        // nothing was removed.
                        this.compactList(
                            //displayList
                            this.partyOrder,
                            //itemCount
                            this.partyCount);
                        // If the last row was removed, the cursor would point one past the end, so
                        // it steps back.
                        if(this.partyCursor==this.partyCount)
                            this.partyCursor--;
                        this.setSpriteSlot(23,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            this.state[101]);
                        this.setSpriteSlot(61,-1,-1,-1,-1,-1,-1,
                            4);
                        break;
                    }
                    // Cancel before paying returns to the list and leaves the item in partyItems.
                    if(this.keyDown(-7)==1)
                    {
                        this.setKey(-7,0);
                        this.state[101]=0;
                        this.setSpriteSlot(21,
                            this.partyCursor,-1,-1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                            1);
                        this.setSpriteSlot(78,
                            this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                        break;
                    }
                }
                else if(this.state[101]==2)
                {
                    if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                    {
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-5,0);
                        if(this.selected[10]<=10)
                        {
                            // Equipping needs heroGold of the active hero to be at least
                            // selected[2]. Otherwise the item goes to storage (state 4).
                            if(this.gameState.heroGold[this.gameState.heroIndex]>=this.selected[2])
                            {
                                this.state[101]=3;
                                switch(this.selected[10])
                                {
                                    case 9:
                                        // If the slot is empty ([0] == -1), the item is copied in.
                                        // Otherwise it is swapped, and the displaced item goes to
                                        // storage.
                                        if(this.equipped[this.gameState.heroIndex][1][0]==-1)
                                        {
                                            for(int i1=0;i1<this.equipped[this.gameState.heroIndex][1].length;i1++)
                                                this.equipped[this.gameState.heroIndex][1][i1]=this.selected[i1];
                                        }
                                        else
                                        {
                                            // The old row is copied to a temporary array before it
                                            // is overwritten, so storage gets the previous item
                                            // and not the new one.
                                            short[] gs1=new short[this.equipped[this.gameState.heroIndex][1].length];
                                            for(int i1=0;i1<this.equipped[this.gameState.heroIndex][1].length;i1++)
                                            {
                                                gs1[i1]=this.equipped[this.gameState.heroIndex][1][i1];
                                                this.equipped[this.gameState.heroIndex][1][i1]=this.selected[i1];
                                                // This writes at storeCount without a bound check.
                                                // The purchase check above ensured storeCount was
                                                // below storeLimit.
                                                this.storeItems[this.storeCount][i1]=gs1[i1];
                                            }
                                            // Slot 23 holds a copy of the item type. The store
                                            // page uses it to pick the detail view and the refund
                                            // column.
                                            this.storeItems[this.storeCount][23]=gs1[10];
                                            this.storeCount++;
                                        }
                                        break;
                                    case 10:
                                        if(this.equipped[this.gameState.heroIndex][2][0]==-1)
                                        {
                                            for(int i1=0;i1<this.equipped[this.gameState.heroIndex][2].length;i1++)
                                                this.equipped[this.gameState.heroIndex][2][i1]=this.selected[i1];
                                        }
                                        else
                                        {
                                            short[] gs1=new short[this.equipped[this.gameState.heroIndex][2].length];
                                            for(int i1=0;i1<this.equipped[this.gameState.heroIndex][2].length;i1++)
                                            {
                                                gs1[i1]=this.equipped[this.gameState.heroIndex][2][i1];
                                                this.equipped[this.gameState.heroIndex][2][i1]=this.selected[i1];
                                                this.storeItems[this.storeCount][i1]=gs1[i1];
                                            }
                                            this.storeItems[this.storeCount][23]=gs1[10];
                                            this.storeCount++;
                                        }
                                        break;
                                    // Slot 0 is always swapped. Whatever it held, empty or not, is
                                    // written to storage.
                                    case 8:
                                        short[] gs=new short[this.equipped[this.gameState.heroIndex][0].length];
                                        for(int i1=0;i1<this.equipped[this.gameState.heroIndex][0].length;i1++)
                                        {
                                            gs[i1]=this.equipped[this.gameState.heroIndex][0][i1];
                                            this.equipped[this.gameState.heroIndex][0][i1]=this.selected[i1];
                                            this.storeItems[this.storeCount][i1]=gs[i1];
                                        }
                                        this.storeItems[this.storeCount][23]=gs[10];
                                        this.storeCount++;
                                        break;
                                }
                                // Stats are recomputed only after an equip, not when the item goes
                                // to storage.
                                this.recalcStats();
                            }
                            else
                            {
                                // If the hero does not qualify, the bought item goes to storage
                                // instead, so the purchase is not lost.
                                this.state[101]=4;
                                for(int i1=0;i1<this.selected.length;i1++)
                                    this.storeItems[this.storeCount][i1]=this.selected[i1];
                                this.storeItems[this.storeCount][23]=this.selected[10];
                                this.storeCount++;
                            }
                        }
                        this.setSpriteSlot(23,
                            this.partyCursor,-1,-1,-1,-1,-1,
                            this.state[101]);
                        this.setSpriteSlot(61,-1,-1,-1,-1,-1,-1,
                            2);
                        break;
                    }
                    // Cancelling the equip prompt still keeps the item, because it has already
                    // been paid for and removed from the party list.
                    if(this.keyDown(-7)==1)
                    {
                        this.setKey(-7,0);
                        for(int i1=0;i1<this.selected.length;i1++)
                            this.storeItems[this.storeCount][i1]=this.selected[i1];
                        this.storeItems[this.storeCount][23]=this.selected[10];
                        this.storeCount++;
                        this.state[101]=0;
                        this.setSpriteSlot(21,
                            this.partyCursor,-1,-1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                            1);
                        this.setSpriteSlot(78,
                            this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                        break;
                    }
                }
                else if(!(this.state[101]==3||this.state[101]==5||this.state[101]==8))
                {
                    if(this.state[101]==6)
                    {
                        if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                        {
                            this.setKey(53,0);
                            this.setKey(-6,0);
                            this.setKey(-5,0);
                            // From insufficient gold, confirm hands off through actionId 6 and
                            // state[74] = 7 instead of returning to the list.
                            this.actionId=6;
                            this.state[74]=7;
                            this.setSpriteSlot(74,
                                this.actionId,-1,-1,-1,-1,-1,-1);
                            this.playEvent(this.soundQueue,4);
                            this.playEvent(this.sfxIds,27);
                            break;
                        }
                        if(this.keyDown(-7)==1)
                        {
                            this.setKey(-7,0);
                            this.state[101]=0;
                            this.setSpriteSlot(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.setSpriteSlot(78,
                                this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                    }
                    else if(this.state[101]==4)
                    {
                        if(this.keyDown(-7)==1)
                        {
                            this.setKey(53,0);
                            this.setKey(-6,0);
                            this.setKey(-5,0);
                            this.setKey(-7,0);
                            this.state[101]=0;
                            this.setSpriteSlot(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.setSpriteSlot(78,
                                this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                        if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                        {
                            this.setKey(53,0);
                            this.setKey(-6,0);
                            this.setKey(-5,0);
                            this.setKey(-7,0);
                            this.state[101]=0;
                            // From state 4, confirm hands off through actionId 2 and state[74] =
                            // 4, and the menu resets to state 0 first.
                            this.actionId=2;
                            this.state[74]=4;
                            this.setSpriteSlot(74,
                                this.actionId,-1,-1,-1,-1,-1,-1);
                            this.playEvent(this.soundQueue,4);
                            this.playEvent(this.sfxIds,27);
                            break;
                        }
                    }
                    else if(this.state[101]==7)
                    {
                        if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                        {
                            this.setKey(53,0);
                            this.setKey(-6,0);
                            this.setKey(-5,0);
                            // Moves to the purchase confirm for a storage expansion. The first row
                            // of type 16 is loaded into selected. The search covers the whole
                            // array, not just partyCount rows. If none is found, selected keeps
                            // its previous contents.
                            this.state[101]=1;
                            for(int i1=0;i1<this.partyItems.length;i1++)
                            {
                                if(this.partyItems[i1][10]==16)
                                {
                                    for(int i2=0;i2<this.selected.length;i2++)
                                        this.selected[i2]=this.partyItems[i1][i2];
                                    break;
                                }
                            }
                            this.setSpriteSlot(22,
                                this.gameState.heroIndex,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(61,-1,-1,-1,-1,-1,-1,
                                2);
                            break;
                        }
                        if(this.keyDown(-7)==1)
                        {
                            this.setKey(-7,0);
                            this.state[101]=0;
                            this.setSpriteSlot(21,
                                this.partyCursor,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                                1);
                            this.setSpriteSlot(78,
                                this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                            break;
                        }
                    }
                }
                else if(
                    this.keyDown(53)==1||
                    this.keyDown(-6)==1||
                    this.keyDown(-5)==1||this.keyDown(-7)==1)
                {
                    this.setKey(53,0);
                    this.setKey(-6,0);
                    this.setKey(-5,0);
                    this.setKey(-7,0);
                    this.state[101]=0;
                    this.setSpriteSlot(21,
                        this.partyCursor,-1,-1,-1,-1,-1,-1);
                    this.setSpriteSlot(58,-1,-1,-1,-1,-1,-1,
                        1);
                    this.setSpriteSlot(78,
                        this.gameState.upgradeLevel,-1,-1,-1,-1,-1,-1);
                    break;
                }
                break;
            case 9:
                // The store page uses the same cursor and scroll rules as the party page, with
                // storeCount and storeCursor.
                if(this.state[101]==0)
                {
                    if(this.keyDown(50)==1||this.keyDown(-1)==1)
                    {
                        if(this.storeCursor>0)
                            this.storeCursor--;
                        else
                            this.shiftIndex(
                                //displayList
                                this.partyOrder,
                                //itemCount
                                this.storeCount,
                                //direction
                                0);
                        this.setSpriteSlot(24,
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        this.setKey(50,0);
                        this.setKey(-1,0);
                        break;
                    }
                    if(this.keyDown(56)==1||this.keyDown(-2)==1)
                    {
                        if(this.partyOrder.length<=this.storeCount&&this.storeCursor<this.partyOrder.length-1)
                            this.storeCursor++;
                        else
                            if(this.partyOrder.length>this.storeCount&&this.storeCursor<this.storeCount-1)
                                this.storeCursor++;
                            else
                                this.shiftIndex(
                                    //displayList
                                    this.partyOrder,
                                    //itemCount
                                    this.storeCount,
                                    //direction
                                    1);
                        this.setSpriteSlot(24,
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        this.setKey(56,0);
                        this.setKey(-2,0);
                        break;
                    }
                    if(this.keyDown(48)==1)
                    {
                        this.setKey(48,0);
                        // The detail view depends on the stored type copy: below 8 opens one view,
                        // 8 to 10 another. Types 11 and up open nothing, and the state stays 0.
                        if(this.storeItems[this.partyOrder[this.storeCursor]][23]<8)
                        {
                            this.setSpriteSlot(3,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                1);
                            this.setSpriteSlot(59,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                1);
                            this.state[101]=3;
                        }
                        else
                            if(this.storeItems[this.partyOrder[this.storeCursor]][23]<11)
                            {
                                this.setSpriteSlot(7,
                                    //storeCursor
                                    this.storeCursor,-1,-1,-1,-1,-1,
                                    2);
                                this.setSpriteSlot(61,
                                    //storeCursor
                                    this.storeCursor,-1,-1,-1,-1,-1,
                                    3);
                                this.state[101]=4;
                            }
                        break;
                    }
                    if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                    {
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-5,0);
                        // The sell confirm opens only when storage has items.
                        if(this.storeCount>0)
                        {
                            this.setSpriteSlot(25,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(61,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                3);
                            this.state[101]=1;
                            break;
                        }
                    }
                }
                else if(this.state[101]==1)
                {
                    if(this.keyDown(-7)==1)
                    {
                        this.setKey(-7,0);
                        this.state[101]=0;
                        this.setSpriteSlot(24,
                            //storeCursor
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        break;
                    }
                    if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1)
                    {
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-5,0);
                        this.state[101]=2;
                        // The refund column depends on the type. Types 8, 9 and 10 use slots 7, 4
                        // and 5, and types 0 to 7 use slot 17. Any other type refunds nothing but
                        // is still removed.
                        if(this.storeCount>0)
                        {
                            switch(this.storeItems[this.partyOrder[this.storeCursor]][23])
                            {
                                case 8:
                                    if(this.state[50]==0)
                                        this.gold+=this.storeItems[this.partyOrder[this.storeCursor]][7];
                                    break;
                                case 9:
                                    if(this.state[50]==0)
                                        this.gold+=this.storeItems[this.partyOrder[this.storeCursor]][4];
                                    break;
                                case 10:
                                    if(this.state[50]==0)
                                        this.gold+=this.storeItems[this.partyOrder[this.storeCursor]][5];
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    if(this.state[50]==0)
                                        this.gold+=this.storeItems[this.partyOrder[this.storeCursor]][17];
                                    break;
                            }
                            this.setSpriteSlot(26,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,-1);
                            this.setSpriteSlot(61,
                                //storeCursor
                                this.storeCursor,-1,-1,-1,-1,-1,
                                3);
                            // Rows after the sold one shift up. The old last row is then marked
                            // empty, and the count drops.
                            if(this.partyOrder[this.storeCursor]<this.storeCount)
                            {
                                for(int i1=this.partyOrder[this.storeCursor];i1<this.storeCount-1;i1++)
                                {
                                    for(int i2=0;i2<this.storeItems[i1].length;i2++)
                                        this.storeItems[i1][i2]=this.storeItems[i1+1][i2];
                                }
                            }
                            this.storeItems[this.storeCount-1][0]=-1;
                            this.storeCount--;
                        }
                        this.compactList(
                            //displayList
                            this.partyOrder,
                            //itemCount
                            this.storeCount);
                        // If the last row was sold, the cursor steps back. With an empty store it
                        // becomes -1.
                        if(this.storeCursor==this.storeCount)
                            this.storeCursor--;
                        break;
                    }
                }
                else if(this.state[101]==2)
                {
                    if(this.keyDown(53)==1||this.keyDown(-6)==1||this.keyDown(-5)==1||this.keyDown(-7)==1)
                    {
                        this.setKey(53,0);
                        this.setKey(-6,0);
                        this.setKey(-7,0);
                        this.setKey(-5,0);
                        this.state[101]=0;
                        // After the sale message, the list is rebuilt with direction 0 before it
                        // is redrawn.
                        this.shiftIndex(
                                //displayList
                                this.partyOrder,
                                //itemCount
                                this.storeCount,
                                //direction
                                0);
                        this.setSpriteSlot(24,
                            //storeCursor
                            this.storeCursor,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,-1);
                        this.setSpriteSlot(58,-1,
                            //storeCount
                            this.storeCount,
                            -1,-1,-1,-1,
                            2);
                        break;
                    }
                }
                else if((this.state[101]==3||this.state[101]==4)&&(this.keyDown(-7)==1||this.keyDown(48)==1))
                {
                    this.setKey(-7,0);
                    this.setKey(48,0);
                    this.state[101]=0;
                    break;
                }
                break;
        }
    }

}
