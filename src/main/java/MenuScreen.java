/*
 * Drives the game's menus as a table-driven state machine. Fixed arrays describe 15 menus and 82
 * items, and menuItemOrder holds each menu's item ids as one contiguous segment located by
 * menuFirstIndex. handleKey turns the current key code into pending targets (focusedMenu,
 * cursorPos, scrollOffset). updateState commits them on each call and, during a menu switch, runs
 * the chosen row's effect through executeAction. paint draws only the committed menu. A history
 * stack lets back return to earlier menus, closing with an empty history restores the screen state
 * saved on entry, and initMenus must run first because every lookup reads the tables it fills.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    public static final int LINE_HEIGHT = GameCanvas.lineHeight(); // height of one list row
    public static final int CHAR_UNIT = GameCanvas.lineHeight(); // character cell size
    /**
     * Used as the vertical centre in paintMenu: the default top and menuX are both computed from
     * it.
     */
    public static int SCREEN_CENTER_X;
    public static int SCREEN_CENTER_Y;
    /**
     * Copied into menuWidth on every paint, before the scripted-prompt case takes 10 off it.
     */
    public static int MENU_BASE_WIDTH; // base menu width
    public static int ICON_WIDTH; // offset of toggle rows
    public static int ARROW_WIDTH; // offset of value rows and page arrows
    public static int TITLE_WIDTH; // width of the menu title text
    public static int PROMPT_HEIGHT;
    public static int BOX_STYLE_A; // prompt box width, layouts 1 and 3
    public static int BOX_STYLE_B; // prompt box height, layouts 1 and 3
    public static int BOX_STYLE_C; // prompt box width, layout 2
    public static int BOX_STYLE_D; // prompt box height, layout 2

    /* ===== menu definition tables ===== */
    public static final short[] menuTitleIds = new short[15]; // title string per menu
    /**
     * 0 to 2 are lists four rows high (1 clears history on entry, 2 stops music), 3 is the paged
     * prompt box, 4 the end-of-level stats, 5 a list sized to all its rows and 6 the paged level
     * list; menuMaxHeight and paintMenu switch on it.
     */
    public static final byte[] menuTypes = new byte[15]; // 当前的类型是什么.
    /**
     * Segments are stored in menu id order, so menu m owns the slots from menuFirstIndex[m] up to
     * menuFirstIndex[m+1]; every insert or removal moves the starts of all higher menus, and menu
     * 14's segment ends at itemOrderCount.
     */
    public static final byte[] menuFirstIndex = new byte[15]; // 本menu的第一个元素，在menuItemOrder中的位置。

    /* ===== item definition tables ===== */
    public static final short[] itemStringIds = new short[82];   // string resource of every item
    /**
     * 0 plain text, 1 on/off toggle, 2 paged prompt text, 3 label with a number, 4 numbered level
     * entry, 5 an entry that must first be confirmed in menu 13; itemHeightOf and paintItem switch
     * on it.
     */
    public static final byte[] itemTypes = new byte[82];   //所有的button的类型。
    /**
     * Bit 1 makes the cursor skip the row, bit 2 shows a toggle as on (string 23, else 24), bit 4
     * centres the row's text; hasItemFlag needs every tested bit set.
     */
    public static final byte[] itemFlags = new byte[82];   //所有的button的当前状态标志，

    /**
     * -1 runs the action in place, -2 goes back through history, -3 closes and runs the action
     * during the switch, and other values name a menu to open; type 5 entries keep their
     * confirmation title string here, and rows 49 to 55 keep stat values.
     */
    public static final byte[] itemValues = new byte[82]; // target menu id or stat value of every item

    /* ===== item ordering table ===== */
    public static final byte[] menuItemOrder = new byte[10 * 10]; // 里面存储的是itemid. 依照menu_id来区分。

    /**
     * Slots of menuItemOrder in use; also the end of menu 14's segment.
     */
    private static int itemOrderCount = 0; // number of ordered entries

    /* ===== navigation history ===== */
    public static final byte[] historyMenu = new byte[8];
    public static final byte[] historyCursor = new byte[8];
    public static final byte[] historyScroll = new byte[8];
    /**
     * Depth of the three parallel history arrays; entry depth - 1 is the top, and pushHistory
     * stops at 7 entries.
     */
    public static int historyDepth = 0;

    /* ===== runtime menu state ===== */
    public static int currentMenu = 0; // current menu id
    /**
     * Committed cursor: paintItem highlights the row at this index and pushHistory saves it.
     */
    public static int savedCursor = 0; // cursor index in menu
    /**
     * cursorPos and scrollOffset are the pending cursor and window, which updateState copies into
     * savedCursor and firstVisibleRow.
     */
    public static int focusedMenu = currentMenu; // menu to switch to
    public static int cursorPos = savedCursor;
    /**
     * 1 accepts keys and commits cursor moves; updateState sets 2 when focusedMenu differs from
     * currentMenu, and handleKey ignores keys until the entering transition sets it back to 1.
     */
    public static int menuState = 1;
    /**
     * 0 idle, 1 entering (the next update returns menuState to 1), 2 leaving (the next update runs
     * the row's action and commits the pending menu).
     */
    public static int transitionState = 0;

    /**
     * GameCanvas screen state restored when the menus close with an empty history; 5 means the
     * menus were entered from the menu screen itself, which changes what back does.
     */
    public static int savedScreenMode = 0;
    public static int stateTimer = 0; // restarts on every menu switch
    /**
     * Backgrounds, boxes and unselected rows are drawn only while it is 0 or 1, so resetting it
     * gives one full redraw and later frames repaint only the parts that change.
     */
    public static int frameCounter = 0; // restarts when the menu needs a full redraw

    public static int firstVisibleRow = 0; // index of the first visible row
    public static int scrollOffset = 0; // pending index of the first visible row

    public static int currentItemId = -1; // string id of the current prompt text
    /**
     * Takes TITLE_WIDTH as it is at class initialization; later changes reach it only through
     * showPromptMenu.
     */
    public static int promptWidth = TITLE_WIDTH; // prompt text width
    /**
     * Set by showPromptMenu from the layout; it is the height of a type 2 row and part of menu
     * type 3's height limit.
     */
    public static int promptHeight = PROMPT_HEIGHT; // prompt text height
    public static int selectedIndex = 0; // selected page of the prompt text
    public static int itemCount = 0; // page count of the prompt text
    /**
     * 0 takes the title size, 1 and 3 box style A/B, 2 box style C/D; layout 1 also draws a
     * full-screen gradient, sets no left key and never shows string 28 on the last page.
     */
    public static int layoutMode = 0; // prompt layout
    /**
     * Bit 4 moves the paged text left and bit 8 right by half promptWidth; paintItem adds 0x10
     * whenever it draws.
     */
    public static int drawFlags = 0x11; // wrapped text draw flags

    /* ===== generated prompt state ===== */
    public static int pendingItem = -1; // next prompt text while a script runs
    /**
     * While set, updateStats runs on every update and rewrites the score; the stats level types
     * keep setting it again.
     */
    public static boolean dirtyFlag = false; // stats need a refresh

    /**
     * Makes updateStats blink the record marker on item 77.
     */
    public static boolean newRecord = false; // a new record was set

    /**
     * Shown once by a select key during phase 8 and then set back to -1.
     */
    public static int pendingMessage = -1; // message shown after the level end stats

    /* ===== paged lists ===== */
    public static int drawGroup = 16;
    public static int iconPage = 0; // first entry of the shown value page (0, 8 or 16)
    public static int pageStart = 0; // first visible level index

    /**
     * Left and right page through the level list only when this exceeds 8.
     */
    public static int totalCount = 1; // number of selectable levels

    /**
     * Set by enterItemMenu; a select in menu 13 runs this item's action.
     */
    public static int screenTarget = 0; // item confirmed by the confirmation menu

    /**
     * Computed in paintMenu: menuX comes from menuHeight and menuY from menuWidth, and drawing
     * calls take menuY before menuX.
     */
    public static int menuX, menuY;
    public static int menuWidth, menuHeight;
    /**
     * Set by back handling so the next menu switch skips executeAction and, with an empty history,
     * leaves the menus for savedScreenMode.
     */
    public static boolean closeRequested = false;
    /**
     * When false, stepping past either end returns an index outside the menu instead of wrapping.
     */
    public static boolean enableFlag = true; // cursor wraps around
    /**
     * Read once by initMenus: true sends items 5 and 6 on to menu 2, false makes them close the
     * menus.
     */
    public static boolean toggleFlag = false;

    public static int boxPadding = LINE_HEIGHT;

    public static void yieldThread()
    {
        Thread.yield();
    }

    /**
     * Empties the order table; it must precede the setItemData calls so every menu starts as an
     * empty segment at slot 0.
     */
    private static final void resetOrder()
    {
        itemOrderCount = 0;
        for (int i = 0; i < 15; i++) {
            menuFirstIndex[i] = 0;
        }
    }

    /**
     * During initMenus nothing is inserted yet, so copying the next menu's start (or
     * itemOrderCount for menu 14) leaves this menu empty; once rows exist, the same call would
     * empty menu i and hand its rows to menu i - 1.
     */
    private static final void setItemData(int i, int j, int k)
    {
        menuTitleIds[i] = (short) j; // title string id
        menuTypes[i] = (byte) k; // menu type
        menuFirstIndex[i] = i >= 14 ? (byte) itemOrderCount : menuFirstIndex[i + 1];
    }

    private static final void setItemEntry(int i, int j, int k, int l)
    {
        setItemFull(i, j, k, l, 0);
    }

    /**
     * Fills all four item tables for one id; the flags replace any earlier bits.
     */
    private static final void setItemFull(int itemId, int stringId, int itemType, int itemValue, int flags)
    {
        itemStringIds[itemId] = (short) stringId; // string resource id
        itemTypes[itemId] = (byte) itemType; // button type
        setItemFlagBits(itemId, flags); // runtime state flags
        itemValues[itemId] = (byte) itemValue; // action/menu target
    }

    /**
     * Appends itemId at the end of menuId's segment: later slots shift one right and every higher
     * menu's start moves up one. Example: menu 0 holds 5 items from slot 0 and menu 1 starts at 5;
     * inserting into menu 0 writes slot 5 and moves menu 1 and all later menus up by one. One item
     * id may sit in several menus, as 16 and 18 do in menus 3 and 4.
     */
    private static final void insertOrderItem(int itemId, int menuId)
    {
        int insertAt = menuFirstIndex[menuId] + itemCountOf(menuId);
        for (int pos = itemOrderCount; pos > insertAt; pos--) {
            menuItemOrder[pos] = menuItemOrder[pos - 1];
        }
        for (int k = menuId + 1; k < 15; k++) {
            menuFirstIndex[k]++;
        }
        menuItemOrder[insertAt] = (byte) itemId;
        itemOrderCount++;
    }

    /**
     * Deletes itemId from menuId's segment by shifting the rest of the table one slot left and
     * moving the starts of higher menus down; the loop bound re-reads the shrinking count on every
     * pass.
     */
    private static final void removeOrderItem(int itemId, int menuId)
    {
        for (int index = menuFirstIndex[menuId]; index < menuFirstIndex[menuId] + itemCountOf(menuId); index++) {
            if (menuItemOrder[index] == itemId) {
                for (int k = index; k < itemOrderCount - 1; k++) {
                    menuItemOrder[k] = menuItemOrder[k + 1];
                }
                for (int k = menuId + 1; k < 15; k++) {
                    menuFirstIndex[k]--;
                }
                itemOrderCount--;
            }
        }
    }

    /**
     * Removes the segment's first item as many times as the menu held rows, leaving it empty while
     * other menus keep their rows.
     */
    private static final void clearMenuItems(int i)
    {
        int j = itemCountOf(i); // length
        for (int k = 0; k < j; k++) {
            removeOrderItem(itemAt(i, 0), i);
        }
    }

    private static final int nextVisibleIndex(int menuId, int idx)
    {
        return wrapVisibleIndex(menuId, idx, 0);
    }

    /**
     * Steps forward from idx, skipping rows whose item has flag 1; past the end it wraps to 0 when
     * enableFlag is set. Example: 5 rows, idx 4, row 0 enabled gives 0. A menu whose rows all
     * carry flag 1 must not be stepped while wrapping is on, since then no row ends the loop.
     */
    private static final int wrapVisibleIndex(int menuId, int idx, int extra)
    {
        int count = itemCountOf(menuId);
        do {
            if (++idx >= count) {
                // Returns count, one past the last row.
                if (!enableFlag) return idx; // disable-wrap behavior
                idx -= count;
            }
        } while (hasItemFlag(itemAt(menuId, idx), 1));
        return idx; // next enabled item
    }

    private static final int prevVisibleIndex(int menuId, int idx)
    {
        return wrapPrevIndex(menuId, idx, 0);
    }

    /**
     * Mirror of wrapVisibleIndex going up: before row 0 it wraps to count - 1, or returns -1 when
     * wrapping is off.
     */
    private static final int wrapPrevIndex(int menuId, int idx, int extra)
    {
        int count = itemCountOf(menuId);
        do {
            if (--idx < 0) {
                if (!enableFlag) return idx; // disable-wrap behavior

                idx += count;
            }
        } while (hasItemFlag(itemAt(menuId, idx), 1));
        return idx; // previous enabled item
    }


    /**
     * Menu 14 is last in the table, so its end is itemOrderCount rather than the start of the next
     * menu.
     */
    private static final int itemCountOf(int menuId)
    {
        return menuId == 14 ? itemOrderCount - menuFirstIndex[menuId] : menuFirstIndex[menuId + 1] - menuFirstIndex[menuId];
    }

    /**
     * index is relative to the menu's segment start; callers keep it within 0 to count - 1.
     */
    private static final int itemAt(int menuId, int index)
    {
        return menuItemOrder[menuFirstIndex[menuId] + index];
    }

    /**
     * Returns -1 when every row has flag 1, as in menu 13, whose only row is item 81.
     */
    private static final int firstEnabledIndex(int menuId)
    {
        int count = itemCountOf(menuId);
        for (int index = 0; index < count; index++) {
            if (!hasItemFlag(itemAt(menuId, index), 1)) {

                return index;
            }
        }
        return -1;
    }

    /**
     * Sets the pending window after an up move. Reaching or passing the window top scrolls to the
     * cursor; a cursor that grew past savedCursor has wrapped to the bottom, so the window ends on
     * it. Example: 4 rows fit and the cursor wraps from 0 to 9, so scrollOffset = 9 - 3 = 6.
     */
    private static final void clampScrollUp()
    {
        frameCounter = 0;

        if (cursorPos <= scrollOffset) {
            scrollOffset = cursorPos;
            return;
        }
        if (cursorPos > savedCursor) {
            int i = cursorPos - (visibleRowsFrom(currentMenu, firstVisibleRow) - 1);
            scrollOffset = i < 0 ? 0 : i;
        }
    }

    /**
     * After a down move. A cursor below savedCursor has wrapped to the top, so the window goes
     * back to computeScrollLimit; otherwise the window slides so the cursor is the last visible
     * row, never above firstVisibleRow. Example: window at 0, 4 rows fit, cursor 2 to 4 gives 4 -
     * 3 = 1; cursor 1 to 2 gives -1, clamped to 0, and the window stays at 0.
     */
    private static final void clampScrollDown()
    {
        frameCounter = 0;
        if (cursorPos < savedCursor) {
            // cursor wrapped around to the top
            scrollOffset = computeScrollLimit(currentMenu);

            return;
        }
        int i = cursorPos - (visibleRowsFrom(currentMenu, firstVisibleRow) - 1);
        if (i < 0)
            i = 0;
        if (i >= firstVisibleRow) {
            scrollOffset = i;
        }
    }


    /**
     * First window row that still shows the first enabled row, clamped at 0: with 4 rows fitting
     * and the first enabled row at 5 it is 5 - 3 = 2, and it is 0 when row 0 is enabled or no row
     * is.
     */
    private static final int computeScrollLimit(int i)
    {
        int j = visibleRowsFrom(i, 0);
        int k = firstEnabledIndex(i) - (j - 1);
        return k < 0 ? 0 : k;
    }


    // number of rows starting at j that fit into the menu height
    private static final int visibleRowsFrom(int i, int j)
    {
        int k = 0;   // height used so far
        int l = 0;   // rows counted
        // Counts rows from j while their summed heights stay within menuMaxHeight(i) and rows
        // remain; the first row that would overflow ends the count. Example: a type 0 menu (4 *
        // LINE_HEIGHT) of plain rows fits 4; a type 3 menu's single prompt row fits, since its
        // limit adds two lines to promptHeight.
        int i1 = itemAt(i, j);
        int j1 = menuMaxHeight(i);
        int k1 = itemCountOf(i);    // how many elements in this menu.
        do {
            if (k + itemHeightOf(i1) > j1)
                break;

            k += itemHeightOf(i1);
            l++;
            j++;
            i1 = itemAt(i, j);
            if (j >= k1)
                break;
        } while (true);
        return l;
    }

    /**
     * Overwrites the whole flag byte, so setting one bit clears the others.
     */
    private static final void setItemFlagBits(int i, int j)
    {
        itemFlags[i] = (byte) j;
    }

    /**
     * True only when every bit of j is set in the item's flags.
     */
    private static final boolean hasItemFlag(int i, int j)
    {
        return (itemFlags[i] & j) == j;
    }

    /**
     * Writes pending state only; currentMenu changes when updateState sees the difference, and -1
     * is ignored. Menus 4 and 7 and type 2 menus stop or release audio first, type 1 menus clear
     * history so they act as roots, and clearing keyCode consumes the key that opened the menu.
     */
    public static final void enterMenu(int menuId)
    {
        if (menuId != -1) {
            if (menuId == 4)
                GameCanvas.stopMusic();
            if (menuId == 7)
                GameCanvas.releasePlayer();
            if (menuTypes[menuId] == 2)
                GameCanvas.stopMusic();
            if (menuTypes[menuId] == 1)
                clearHistory(); // clear navigation history

            focusedMenu = menuId; // target menu id
            cursorPos = firstEnabledIndex(menuId);
            scrollOffset = computeScrollLimit(menuId);
            stateTimer = 0;
            frameCounter = 0;
            GameCanvas.instance.stateTimer = 0;
            GameCanvas.keyCode = 0; // acknowledge key

        }
    }

    /**
     * Entry from another screen: records the screen to return to, starts an empty history and
     * commits the target menu at once rather than waiting for updateState, so the first paint
     * already shows it. transitionState 1 lets the next update set menuState to 1.
     */
    public static final void pushAndEnter(int menuId)
    {
        savedScreenMode = GameCanvas.instance.screenState; // screen to return to
        clearHistory();
        enterMenu(menuId);
        currentMenu = focusedMenu;
        savedCursor = cursorPos;
        firstVisibleRow = scrollOffset;
        transitionState = 1;
        frameCounter = 0;
        GameCanvas.instance.screenState = 5; // render menu state
        refreshItems();
    }

    /**
     * Menu 13 gets the item's value as its title string, and screenTarget remembers the item so a
     * select there runs its action; item 80 is reset to a plain row with string 27.
     */
    public static final void enterItemMenu(int itemId)
    {
        screenTarget = itemId;
        menuTitleIds[13] = (short) itemValues[itemId];
        itemTypes[80] = 0;
        itemStringIds[80] = 27;
        enterMenu(13);
    }

    /**
     * menuId is a level type (16, 17, 18 or 20) that chooses the stat rows; type 16 shows a
     * message instead of stats. Example: type 17 builds rows 49, 50, 54, 81, 56, 57, 77, 80 and
     * leaves the cursor on row 7, item 80.
     */
    public static final void openMenu(int menuId)
    {
        // Builds and opens stats menu 12 at the end of a level. baseScore keeps the score before
        // the bonus, so updateStats can set the score to base plus bonus repeatedly without adding
        // it twice.
        dirtyFlag = true;
        newRecord = false;
        // For mainType 20 with levelType 20, finishing certain levels raises the open counts; only
        // the first matching branch runs.
        if (LevelManager.mainType == 20 && LevelManager.levelType == 20) {
            // Each step raises puzzlesOpen to a fixed floor and queues a message for after the
            // stats. The less-than test stops it from firing a second time.
            if (LevelManager.levelNumber + 1 == 4 && LevelManager.puzzlesOpen < 10) {
                LevelManager.puzzlesOpen = 10;
                pendingMessage = 103;
            } else if (LevelManager.levelNumber + 1 == 16 && LevelManager.puzzlesOpen < 16) {
                LevelManager.puzzlesOpen = 16;
                pendingMessage = 106;
            } else if (LevelManager.levelNumber + 1 == 19 && LevelManager.puzzlesOpen < 27) {
                LevelManager.puzzlesOpen = 27;
                pendingMessage = 106;
            } else if (LevelManager.levelNumber + 1 == 23 && LevelManager.puzzlesOpen < 45) {
                LevelManager.puzzlesOpen = 45;
                pendingMessage = 106;
            } else if (LevelManager.levelNumber + 1 == 30 && LevelManager.puzzlesOpen < 60) {
                LevelManager.puzzlesOpen = 60;
                pendingMessage = 106;
            } else if (LevelManager.levelNumber + 1 == 25 && LevelManager.timeTrialsOpen < 20) {
                // timeTrialNumber advances only when it stood one below the old timeTrialsOpen.
                if (LevelManager.timeTrialNumber + 1 == LevelManager.timeTrialsOpen)
                    LevelManager.timeTrialNumber++;
                LevelManager.timeTrialsOpen = 20;
                pendingMessage = 104;
            } else if (LevelManager.levelNumber + 1 == 34 && LevelManager.endlessOpen != 127) {
                LevelManager.endlessOpen = 127;
                pendingMessage = 105;
            }
        } else if (LevelManager.mainType == 127 && LevelManager.levelType == 16) {
            if (LevelManager.puzzleNumber + 1 >= LevelManager.puzzlesOpen && LevelManager.puzzlesOpen < 60)

                pendingMessage = 108;

        }
        // Menu 12 is rebuilt from nothing on each call; record marker 77 and item 80 start without
        // a string, and updateStats fills them in later.
        clearMenuItems(12);
        itemStringIds[77] = -1;
        itemTypes[80] = 0;
        itemStringIds[80] = -1;
        itemValues[49] = 0;
        itemValues[50] = 0;
        itemValues[51] = 0;
        itemValues[52] = 0;
        itemValues[54] = 0;
        itemValues[55] = 0;
        levelBonus = 0;
        baseScore = LevelManager.score;
        switch (menuId) {
            case 16:
                // Type 16 ends here with a layout 2 message and no stats rows: positive moves give
                // message 109, otherwise 110 plus randomInt(5).
                if (LevelManager.moves > 0)

                    showMessage(109, 2);

                else
                    showMessage(110 + GameCanvas.randomInt(5), 2);

                return;

            case 17:
                insertOrderItem(49, 12);
                insertOrderItem(50, 12);
                insertOrderItem(54, 12);
                insertOrderItem(81, 12);
                break;

            case 18:
                insertOrderItem(49, 12);
                insertOrderItem(50, 12);
                insertOrderItem(51, 12);
                insertOrderItem(55, 12);
                insertOrderItem(81, 12);
                break;

            case 20:
                insertOrderItem(49, 12);
                insertOrderItem(50, 12);
                insertOrderItem(51, 12);
                // The power-up row appears only when the player has any.
                if (LevelManager.player.powerUps > 0)

                    insertOrderItem(52, 12);
                insertOrderItem(81, 12);
                break;

            default:
                break;
        }
        // Bonus, total, record marker and item 80 follow every stat set, so item 80 is always the
        // last row.
        insertOrderItem(56, 12);
        insertOrderItem(57, 12);
        insertOrderItem(77, 12);
        insertOrderItem(80, 12);
        pushAndEnter(12);
        // Set after pushAndEnter so the pending and committed cursors both start on the last row,
        // replacing the first enabled row pushAndEnter picked.
        savedCursor = cursorPos = itemCountOf(12) - 1;
    }

    /**
     * A prompt with draw flags 17.
     */
    public static final void showMessage(int stringId, int variant)
    {
        showPromptMenu(stringId, variant, 17);
    }

    /**
     * Rebuilds menu 14 as a single paged-text row showing string i, sized by layout j, with k as
     * its wrap draw flags, and restarts at the first page. From inside the menu screen outside
     * phase 8 the current menu is pushed so back returns to it; otherwise pushAndEnter opens it
     * with a fresh history.
     */
    public static final void showPromptMenu(int i, int j, int k)
    {
        currentItemId = i; // prompt text string id
        layoutMode = j; // prompt layout mode
        drawFlags = k; // wrapped text draw flags
        selectedIndex = 0;
        switch (j) {
            case 0:
                promptWidth = TITLE_WIDTH;
                promptHeight = PROMPT_HEIGHT;

                break;

            case 1:
                promptWidth = BOX_STYLE_A;
                promptHeight = BOX_STYLE_B;

                break;

            case 2:
                promptWidth = BOX_STYLE_C;
                promptHeight = BOX_STYLE_D;

                break;

            case 3:
                promptWidth = BOX_STYLE_A;
                promptHeight = BOX_STYLE_B;

                break;

            default:
                break;
        }
        itemCount = GameCanvas.countLinesAtHeight(i, promptWidth, promptHeight); // wrapped page count
        clearMenuItems(14);
        insertOrderItem(78, 14);
        itemStringIds[78] = (short) i;
        itemTypes[78] = 2;
        if (GameCanvas.instance.screenState == 5 && LevelManager.phase != 8) {
            pushHistory();
            enterMenu(14);
        } else {
            pushAndEnter(14);
        }
    }

    /**
     * Previous prompt page, stopping at page 0; a one-page prompt ignores it.
     */
    private static final void moveSelectionUp()
    {
        if (itemCount <= 1) {
            // not long enough
            return;
        }
        if (--selectedIndex < 0) {
            selectedIndex = 0;
        }
        frameCounter = 0;
    }

    /**
     * Next prompt page, stopping at the last page, itemCount - 1.
     */
    private static final void moveSelectionDown()
    {
        if (itemCount <= 1) {
            return;
        }
        if (++selectedIndex > itemCount - 1) {
            selectedIndex = itemCount - 1;
        }
        frameCounter = 0;
    }

    /**
     * Cycles iconPage backwards through 16, 8, 0: from 0 it reaches -8 and wraps to 16.
     */
    private static final void pageLeft()
    {
        iconPage -= 8;
        if (iconPage < 0) {
            iconPage = 16;
        }
        frameCounter = 0;
    }

    /**
     * Forward: 16 + 8 = 24 exceeds 16 and wraps to 0.
     */
    private static final void pageRight()
    {
        iconPage += 8;
        if (iconPage > 16) {
            iconPage = 0;
        }
        frameCounter = 0;
    }


    public static final void setupPagedList(int i)
    {
        // For example, puzzleNumber 13 with totalCount 14 gives page start 8, cursor 5, level
        // rows 66-71 and 2 blank 81 rows. The menu always has 8 rows, and the blanks carry flag 1,
        // so the cursor skips them.
        drawGroup = i;
        pageStart = 0;
        totalCount = LevelManager.puzzlesOpen; // number of selectable levels

        pageStart = LevelManager.puzzleNumber / 8 * 8; // first visible level index
        // This runs from executeAction while updateState switches to menu 10, before the pending
        // cursor is committed, so it replaces the first enabled row enterMenu chose.
        cursorPos = LevelManager.puzzleNumber % 8;
        // Rows on this page: a full 8, or whatever remains on the last page.
        int j = pageStart + 8 <= totalCount ? 8 : totalCount - pageStart;
        clearMenuItems(10);
        for (int k = 0; k < 8; k++)
            insertOrderItem(k < j ? 66 + k : 81, 10);

    }

    /**
     * Previous page, wrapping from the first page to the last. Example: totalCount 14 at pageStart
     * 0 gives -8, which wraps to 13 / 8 * 8 = 8; that page has 14 - 8 = 6 rows, so a cursor at 7
     * moves to 5 and rows 6 and 7 become blank 81 rows.
     */
    private static final void scrollPageUp()
    {

        pageStart -= 8;
        if (pageStart < 0)  // wrap to the last page
        {
            pageStart = (totalCount - 1) / 8 * 8;
        }
        int basicCnt = pageStart + 8 <= totalCount ? 8 : totalCount - pageStart;
        clearMenuItems(10);
        for (int j = 0; j < 8; j++) {

            insertOrderItem(j < basicCnt ? 66 + j : 81, 10);

        }

        if (cursorPos >= basicCnt)
            cursorPos = basicCnt - 1;  // keep the cursor on the page
        frameCounter = 0;
    }

    /**
     * Next page, wrapping to page 0 once pageStart reaches totalCount: with 14 levels, 8 + 8 = 16
     * ≥ 14 gives 0.
     */
    private static final void scrollPageDown()
    {
        pageStart += 8;
        if (pageStart >= totalCount) { // wrap to the first page
            pageStart = 0;
        }

        int basicCnt = pageStart + 8 <= totalCount ? 8 : totalCount - pageStart;
        clearMenuItems(10);
        for (int j = 0; j < 8; j++) {
            insertOrderItem(j < basicCnt ? 66 + j : 81, 10);
        }
        if (cursorPos >= basicCnt)
            cursorPos = basicCnt - 1;
        frameCounter = 0;
    }

    /**
     * Saves the committed menu, cursor and window. It stops at 7 entries, skips when the top
     * already holds this menu, and a type 1 menu empties the stack first so it becomes the bottom
     * entry.
     */
    public static final void pushHistory()
    {
        if (historyDepth >= 7) {
            return;
            // History stack full
        }
        if (currentMenu == peekHistory())
        {
            // prevent saving the same menu twice
            return;
        }
        if (menuTypes[currentMenu] == 1) {
            clearHistory();
            // History stack reset
        }
        historyMenu[historyDepth] = (byte) currentMenu;
        historyCursor[historyDepth] = (byte) savedCursor;
        historyScroll[historyDepth] = (byte) firstVisibleRow;
        historyDepth += 1;
    }

    /**
     * Restores the top entry as pending state only; updateState then switches to it. With an empty
     * history nothing changes, so a focusedMenu already set by the caller, such as -3, stays.
     */
    public static final void popHistory()
    {

        if (historyDepth <= 0) {
            return;
            // History empty
        }
        historyDepth -= 1;
        focusedMenu = historyMenu[historyDepth];
        cursorPos = historyCursor[historyDepth];
        scrollOffset = historyScroll[historyDepth];
        GameCanvas.instance.stateTimer = 0; // screen state timer
    }

    /**
     * -1 for an empty history; paintMenu uses it to tell whether a type 2 menu was opened from
     * menu 4.
     */
    private static final int peekHistory()
    {
        return historyDepth > 0 && historyDepth <= 8 ? historyMenu[historyDepth - 1] : -1;

    }


    public static final void clearHistory()
    {
        historyDepth = 0;
        // History cleared
    }


    /**
     * Handles GameCanvas.keyCode once per call and clears it at the end: 2 and 4 move, 5 and 3
     * page or flip toggles, 14 goes back, 1 and 13 select, and other keys do nothing. Only
     * menuState 1 takes input, so keys during a switch are dropped; results go into pending state
     * for updateState.
     */
    public static void handleKey(boolean redirected)
    {
        if (currentMenu == 4) {
            if (GameCanvas.pendingMusic == 8) {
                if (GameCanvas.soundEnabled) {
                    if (GameCanvas.player != null && GameCanvas.player.getState() != 400)
                        GameCanvas.stopMusic();
                }
            }
            // In menu 4, select on item 21 is rewritten to back and handled by a nested call,
            // which also clears keyCode.
            if (GameCanvas.keyCode == 13 || GameCanvas.keyCode == 1)
                if (itemAt(currentMenu, savedCursor) == 21) {
                    // the resume item acts like the back key
                    GameCanvas.keyCode = 14;
                    handleKey(true);
                    return;
                }
        }
        SECTION_1:
        switch (menuState) {
            default:
                break;

            case 1: // steady state input
                closeRequested = false;
                int type = itemAt(currentMenu, savedCursor);
                switch (GameCanvas.keyCode) {
                    // Select keys leave this switch and fall into the select handling after it.
                    case 1:
                    case 13:
                        break;

                    case 2: // up
                        // Type 3 prompts turn pages instead of moving rows; type 4 stats and
                        // confirmation menu 13 ignore up and down.
                        if (menuTypes[currentMenu] == 3) {
                            moveSelectionUp();
                            break SECTION_1;
                        } else if (menuTypes[currentMenu] == 4 || currentMenu == 13) {
                            break SECTION_1;

                        } else {
                            cursorPos = prevVisibleIndex(currentMenu, savedCursor);
                            clampScrollUp();
                            break SECTION_1;
                        }

                    case 4: // down
                        if (menuTypes[currentMenu] == 3) {
                            moveSelectionDown();
                            break SECTION_1;
                        } else if (menuTypes[currentMenu] == 4 || currentMenu == 13) {
                            break SECTION_1;

                        } else {
                            cursorPos = nextVisibleIndex(currentMenu, savedCursor);
                            clampScrollDown();
                            break SECTION_1;
                        }
                    // Menu 11 flips value pages, and a level list longer than 8 flips level pages;
                    // on a toggle row (type 1) both keys fall through to select and flip it, while
                    // other rows ignore them.
                    case 5: // left
                    case 3: // right
                        if (currentMenu == 11) {
                            if (GameCanvas.keyCode == 5)
                                pageLeft();
                            else if (GameCanvas.keyCode == 3)
                                pageRight();
                            break SECTION_1;
                        }
                        if (currentMenu == 10 && totalCount > 8) {
                            if (GameCanvas.keyCode == 5)
                                scrollPageUp();
                            else if (GameCanvas.keyCode == 3)
                                scrollPageDown();
                            break SECTION_1;
                        }
                        if (itemTypes[type] != 1) {
                            break SECTION_1;

                        }
                        break;

                    // Leaving menu 4 requests music again: resumeTrack while track 8 is pending,
                    // the pending track otherwise; menu 13 does the same when the menus were
                    // entered from screen state 6.
                    case 14: // back
                        if (currentMenu == 4) {
                            if (GameCanvas.pendingMusic == 8)
                                GameCanvas.requestMusic(GameCanvas.resumeTrack);
                            else
                                GameCanvas.requestMusic(GameCanvas.pendingMusic);
                        }
                        if (currentMenu == 13) {
                            if (savedScreenMode == 6) {
                                if (GameCanvas.pendingMusic == 8)
                                    GameCanvas.requestMusic(GameCanvas.resumeTrack);
                                else
                                    GameCanvas.requestMusic(GameCanvas.pendingMusic);
                            }
                        }
                        // Back on menus 0, 1 and 2 asks to quit through confirmation item 15, and
                        // on menu 7 through item 22, instead of closing.
                        if (currentMenu == 0 || currentMenu == 1 || currentMenu == 2) {
                            closeRequested = true;
                            pushHistory();
                            enterItemMenu(15);
                            break SECTION_1;
                        }

                        if (currentMenu == 7) {
                            closeRequested = true;
                            pushHistory();
                            enterItemMenu(22);
                            break SECTION_1;
                        }

                        // With no history and menus entered from another screen, back means close
                        // (focusedMenu -3). During a script outside menu 4, or in level type 15
                        // outside mainType 20 with no script, pause menu 4 opens instead; type 4
                        // menus, and type 3 menus in phase 8, cancel the close by restoring
                        // focusedMenu.
                        if (historyDepth == 0 && savedScreenMode != 5) {
                            focusedMenu = -3;
                            if (GameCanvas.scriptActive && currentMenu != 4) {
                                closeRequested = true;
                                pushHistory();
                                GameCanvas.releasePlayer();
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception exception) {
                                }

                                enterMenu(4);

                                break SECTION_1;
                            }
                            if (menuTypes[currentMenu] == 4 || LevelManager.phase == 8 && menuTypes[currentMenu] == 3) {

                                focusedMenu = currentMenu;
                                break SECTION_1;

                            } else if (LevelManager.mainType != 20 && LevelManager.levelType == 15 && !GameCanvas.scriptActive) {
                                closeRequested = true;
                                pushHistory();
                                GameCanvas.releasePlayer();
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception exception) {
                                }

                                enterMenu(4);
                                break SECTION_1;
                            }
                        }
                        // closeRequested makes updateState skip the row's action; popHistory on an
                        // empty stack leaves focusedMenu at -3, so the menus close.
                        closeRequested = true;
                        popHistory();
                        break SECTION_1;

                    default:
                        break SECTION_1;
                }
                // Select in a prompt box outside layout 1 and phase 8. During a script key 13 ends
                // it. Key 1 turns pages and after the last page runs back (action 21); if a script
                // queued pendingItem, that prompt is shown first and the next one read with
                // readParam, with scriptPos stepped back one before the read and forward again
                // when it returns -1.
                if (menuTypes[currentMenu] == 3) {
                    if (layoutMode != 1) {

                        if (LevelManager.phase != 8) {

                            if (GameCanvas.scriptActive) {

                                if (GameCanvas.keyCode == 13) {

                                    GameCanvas.instance.endScript();

                                    savedScreenMode = 4;
                                    break;
                                }

                            }
                            if (GameCanvas.keyCode == 1) {
                                if (selectedIndex < itemCount - 1) {
                                    moveSelectionDown();
                                    break;
                                }
                                // a running script continues with its next prompt
                                if (pendingItem != -1 && GameCanvas.scriptActive) {
                                    popHistory();
                                    showPromptMenu(pendingItem, 0, 20);
                                    GameCanvas.scriptPos--;
                                    pendingItem = GameCanvas.instance.readParam();
                                    if (pendingItem == -1)
                                        GameCanvas.scriptPos++;
                                }
                                executeAction(21);
                                break;
                            }
                        }
                    }
                }
                // Confirmation: only the select keys run the remembered item; every key ends here.
                if (currentMenu == 13) {
                    if (GameCanvas.keyCode == 13 || GameCanvas.keyCode == 1)
                        executeAction(screenTarget);
                    break;
                }

                // Stats: the first select while dirtyFlag is clear only sets it, so updateStats
                // computes, and the key goes no further.
                if (menuTypes[currentMenu] == 4)
                    if (!dirtyFlag) {
                        dirtyFlag = true;
                        break;
                    }
                // Each select in phase 8 takes the first step that applies: a new game after the
                // ending, the queued message, the next page, then leaving; level type 18 stores
                // endlessScore, saves and opens menu 7 with phase 6, and other types mark the
                // level complete and go back.
                if (LevelManager.phase == 8) {
                    if (LevelManager.endingShown) {
                        GameCanvas.instance.startNewGame();
                        break;
                    }
                    if (pendingMessage != -1) {
                        showMessage(pendingMessage, 0);
                        pendingMessage = -1;
                        break;
                    }
                    if (selectedIndex < itemCount - 1) {
                        moveSelectionDown();
                        break;
                    }
                    if (LevelManager.levelType == 18) {
                        LevelManager.endlessScore = LevelManager.score;
                        GameCanvas.saveGame();
                        pushAndEnter(7);
                        LevelManager.phase = 6;

                        break;
                    }
                    savedScreenMode = 4;

                    LevelManager.setLevelComplete();
                    executeAction(21);
                    break;
                }
                // Dispatch by the row's value: -2 back, -3 close with the action run by
                // updateState during the switch, type 5 confirm first, another menu id push and
                // open it (updateState then also runs the row's action, which is how items 8 and
                // 32 fill the level list), and otherwise run the action now.
                if (itemValues[type] == -2) {
                    popHistory();
                } else if (itemValues[type] == -3) {
                    focusedMenu = -3;
                } else {
                    if (itemTypes[type] == 5) {
                        pushHistory();
                        enterItemMenu(type);
                        break;
                    }
                    if (itemValues[type] != currentMenu && itemValues[type] != -1) {
                        pushHistory();
                        enterMenu(itemValues[type]);
                        break;
                    }
                    executeAction(type);
                    break;
                }
                break;
        }
        // Every path that reaches here consumes the key.
        GameCanvas.keyCode = 0;
    }

    /**
     * Commits pending state and advances the switch on each call. In menuState 1 a new focusedMenu
     * starts a leaving transition; otherwise a moved cursor is committed with its window. i is
     * read before any commit, so the action run during a switch belongs to the row the key was
     * pressed on.
     */
    public static void updateState()
    {
        int i = itemAt(currentMenu, savedCursor);
        switch (menuState) {

            case 1: // steady state
                if (currentMenu != focusedMenu) {
                    menuState = 2;
                    transitionState = 2;
                    stateTimer = 0;
                }

                if (menuState == 1)
                    if (savedCursor != cursorPos) {
                        savedCursor = cursorPos;
                        firstVisibleRow = scrollOffset;
                        frameCounter = 0;
                    }
                break;

            default:
                break;
        }
        switch (transitionState) {
            case 1: // entering transition
                // In this file stateTimer is only set to 0 or incremented, so this test passes on
                // the first update in either transition state.
                if (stateTimer >= 0) {
                    stateTimer = 0;
                    transitionState = 0;
                    menuState = 1;
                }
                break;

            case 2: // exiting transition
                if (stateTimer >= 0) {
                    stateTimer = 0;
                    // Closing: with closeRequested and an empty history the canvas returns to
                    // savedScreenMode and music is requested; otherwise the row's action runs
                    // (items with value -3). Both states stay at 2 here until pushAndEnter resets
                    // them on the next entry.
                    if (focusedMenu == -3) {
                        if (closeRequested && historyDepth == 0) {
                            GameCanvas.instance.screenState = savedScreenMode;
                            GameCanvas.keyCode = 0;
                            GameCanvas.requestMusic(GameCanvas.pendingMusic);
                        } else
                            executeAction(i);
                        break;
                    }
                    // Switching menus: the row's action runs first unless back set closeRequested,
                    // and only then the pending menu, cursor and window become current, so an
                    // action that sets cursorPos decides where the cursor lands.
                    if (focusedMenu != -3)
                        if (!closeRequested)
                            executeAction(i);
                    currentMenu = focusedMenu;
                    savedCursor = cursorPos;
                    firstVisibleRow = scrollOffset;
                    frameCounter = 0;
                    transitionState = 1;
                }
                break;
            default:
                break;
        }
        // refreshItems runs after the counters so the next paint sees rebuilt rows.
        stateTimer++;
        frameCounter++;
        refreshItems();
    }

    /**
     * Runs an item's effect by item id; most cases start a level or change screens and return.
     * Type 5 items act only from confirmation menu 13. Cases that break (7 without saved progress,
     * and 27) reach the end, which clears saved progress and starts mainType 20 at level type 15,
     * number 0.
     */
    public static void executeAction(int actionId)
    {
        if (itemTypes[actionId] == 5 && currentMenu != 13)
            return;
        switch (actionId) {
            case 5:
                GameCanvas.soundEnabled = true;
                GameCanvas.gotoTitle();
                return;

            case 6:
                GameCanvas.soundEnabled = false;
                GameCanvas.releasePlayer();
                GameCanvas.gotoTitle();
                return;

            case 7:
                // With savedNumber 0 or less and savedType 20 or 127, a new game starts instead of
                // menu 5 opening.
                if (LevelManager.savedNumber <= 0 && (LevelManager.savedType == 20 || LevelManager.savedType == 127))
                    break;
                pushHistory();
                enterMenu(5);
                return;

            case 8:
            case 32:
                setupPagedList(16);
                return;

            // Item 9 starts trial 0 only when timeTrialNumber is 0; otherwise it does nothing here
            // and its target menu 6 offers items 28 and 29. Case 29 resets to trial 0 with score
            // 0, and case 28 starts at timeTrialNumber with lastScoreSaved.
            case 9:
                if (LevelManager.timeTrialNumber > 0)
                    return;
                // fall through
            case 29:
                LevelManager.timeTrialNumber = 0;
                LevelManager.lastScoreSaved = 0;
                // fall through
            case 28:
                LevelManager.mainType = 127;
                LevelManager.startLevel(17, LevelManager.timeTrialNumber, LevelManager.lastScoreSaved);
                GameCanvas.instance.screenState = 4;
                return;

            case 10:
                LevelManager.mainType = 127;
                LevelManager.startLevel(18, 0, 0);
                GameCanvas.instance.screenState = 4;
                return;

            case 13:
                showMessage(174, 1);
                return;

            case 14:
                showPromptMenu(173, 1, 20);
                return;

            case 15:
                GameCanvas.instance.midlet.exitGame();
                return;

            // Turning sound on plays track 0 in level type 14 and track 8 elsewhere; turning it
            // off releases the player only while track 8 is current and stops the music otherwise.
            case 16:
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                if (GameCanvas.soundEnabled) {
                    if (LevelManager.levelType == 14) {
                        GameCanvas.requestMusic(0);
                        return;
                    }
                    // resumeTrack keeps the pending track, and back requests it again while track 8
                    // is pending.
                    if (GameCanvas.pendingMusic != 8)
                        GameCanvas.resumeTrack = GameCanvas.pendingMusic;
                    GameCanvas.requestMusic(8);
                    return;
                }
                if (GameCanvas.currentTrack == 8)
                    GameCanvas.releasePlayer();
                else
                    GameCanvas.stopMusic();
                return;

            case 18:
                GameCanvas.tutorialOn = !GameCanvas.tutorialOn;
                GameCanvas.saveGame();
                return;

            case 19:
                GameCanvas.deleteSave();
                closeRequested = true;
                popHistory();
                return;

            // Back: pop history, or with none return to savedScreenMode, requesting the pending
            // music again when leaving menu 4.
            case 21: // back
                if (historyDepth > 0) {
                    popHistory();
                } else {
                    GameCanvas.instance.screenState = savedScreenMode;
                    if (currentMenu == 4) {
                        GameCanvas.requestMusic(GameCanvas.pendingMusic);
                    }
                }
                GameCanvas.keyCode = 0;
                return;

            case 22:
                GameCanvas.gotoTitle();
                return;

            case 23:
            // A restart keeps lastScore as the starting score; a running script restarts at
            // position 0.
            case 30: // restart the level
                LevelManager.startLevel(LevelManager.levelType, LevelManager.levelNumber, LevelManager.lastScore);
                GameCanvas.instance.screenState = 4;
                if (GameCanvas.scriptActive) {
                    GameCanvas.scriptRunnable = true;
                    GameCanvas.scriptPos = 0;
                }
                return;

            case 24:
            case 25: // next level
                // With mainType 20 the next level comes from nextType and nextNumber; otherwise
                // levelNumber is incremented and reused with the current type and score.
                if (LevelManager.mainType == 20) {
                    LevelManager.startLevel(LevelManager.nextType, LevelManager.nextNumber, LevelManager.score);
                } else {
                    LevelManager.startLevel(LevelManager.levelType, ++LevelManager.levelNumber, LevelManager.score);
                }
                GameCanvas.instance.screenState = 4;
                return;

            case 26:
                LevelManager.mainType = 20;
                // A savedType of Integer.MAX_VALUE is replaced by 20 before the saved level
                // starts.
                if (LevelManager.savedType == Integer.MAX_VALUE)
                    LevelManager.savedType = 20;
                LevelManager.startLevel(LevelManager.savedType, LevelManager.savedNumber, LevelManager.savedLastScore);
                GameCanvas.instance.screenState = 4;
                return;

            case 27:
                break;

            case 31:
                GameCanvas.gotoTitle();
                return;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48: {
                // Items 35 to 48 start level type 15 at actionId - 35: item 38 starts level 3.
                int level = actionId - 35;
                LevelManager.mainType = 127;
                GameCanvas.scriptActive = false;
                LevelManager.startLevel(15, level, 0);
                GameCanvas.instance.screenState = 4;
                return;
            }

            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75: // level picked from the paged list
                // A level row maps to pageStart plus its offset: with pageStart 8, item 69 starts
                // puzzle 11, shown as 12.
                LevelManager.puzzleNumber = (byte) (pageStart + actionId - 66);
                LevelManager.mainType = 127;
                LevelManager.startLevel(16, LevelManager.puzzleNumber, 0);
                GameCanvas.instance.screenState = 4;
                return;

            case 80:
                executeAction(21);
                return;

            default:
                return;
        }
        // Reached only through break: case 7 without saved progress, and case 27.
        LevelManager.savedNumber = 0;
        LevelManager.savedLastScore = 0;
        LevelManager.mainType = 20;

        LevelManager.startLevel(15, 0, 0);
        GameCanvas.instance.screenState = 4;

    }


    /**
     * Row height limit by menu type, shared by visibleRowsFrom, computeMenuHeight and paintMenu.
     * Type 5 fits every row, type 3 fits the prompt page plus two lines outside layout 1, and
     * unknown types get 0.
     */
    private static final int menuMaxHeight(int menuId)
    {

        System.out.println("---->Menus_m_menu_type[Menus_menu_id] = " + menuTypes[menuId]);
        switch (menuTypes[menuId])
        {
            case 0:
            case 1:
            case 2:
                return 4 * LINE_HEIGHT;

            case 3: // prompt box
                return promptHeight + ((layoutMode == 1) ? 0 : 2 * LINE_HEIGHT);

            case 4:
                return 10 * CHAR_UNIT;

            case 5:
                return itemCountOf(menuId) * CHAR_UNIT; // item lines

            case 6:
                return 8 * LINE_HEIGHT;

            default:
                return 0;
        }
    }

    /**
     * Height of the rows that fit plus the wrapped title: row heights are summed until the limit
     * is reached or the rows run out, then clamped. Example: a type 0 menu with 6 plain rows and a
     * 2-line title gives 4 * LINE_HEIGHT + 2 * LINE_HEIGHT + 1.
     */
    public static int computeMenuHeight(int menuId)
    {
        System.out.println("id=" + menuId);
        int height = 0;
        int index = 0;
        int itemId = itemAt(menuId, index);
        int maxHeight = menuMaxHeight(menuId);
        while (height < maxHeight) {
            height += itemHeightOf(itemId);
            if (index == itemCountOf(menuId) - 1)
                break;
            itemId = itemAt(menuId, ++index);
        }
        System.out.println("Menus_height=" + height + ",Menus_max_height=" + maxHeight);
        if (height > maxHeight) {
            height = maxHeight;
        }
        if (menuTitleIds[menuId] != -1) {
            // add the wrapped title
            height += GameCanvas.wrapLines(menuTitleIds[menuId], TITLE_WIDTH) * LINE_HEIGHT + 1;
        }
        System.out.println("Menus_height=" + height + ",Menus_max_height=" + maxHeight);
        return height;
    }

    /**
     * Paged text takes promptHeight and value rows CHAR_UNIT; changing these changes how many rows
     * visibleRowsFrom fits.
     */
    public static int itemHeightOf(int itemId)
    {
        int i = itemTypes[itemId];

        switch (i) {
            case 2: // paged text
                return promptHeight;

            case 3: // value row
                return CHAR_UNIT;

            default:
                return LINE_HEIGHT;
        }
    }

    /**
     * Draws the committed menu only; pending changes appear after updateState.
     */
    public static void paint(Graphics g)
    {
        paintMenu(g, currentMenu);
    }

    /* ===== drawing ===== */
    public static void paintMenu(Graphics g, int menuId)
    {
        // Lays out and draws a menu: its type sets the box position, background and soft keys,
        // then arrows, title and the visible rows from firstVisibleRow are drawn. Backgrounds are
        // drawn only while frameCounter is 0 or 1, and later frames leave them in place.
        int itemTotal = itemCountOf(menuId);
        // By default the whole menu height is centred on SCREEN_CENTER_X; most types below replace
        // this.
        int top = SCREEN_CENTER_X - (computeMenuHeight(menuId)) / 2;
        short centerY = GameCanvas.centerX;
        int initialTop = top;
        MenuScreen.menuWidth = MENU_BASE_WIDTH;
        // The box is the row limit plus 44 pixels; menuX depends on menuHeight and menuY on
        // menuWidth.
        MenuScreen.menuHeight = MenuScreen.menuMaxHeight(menuId) + 44;
        MenuScreen.menuX = SCREEN_CENTER_X - (MenuScreen.menuHeight / 2);
        MenuScreen.menuY = centerY - (MenuScreen.menuWidth / 2);
        // Default soft-key values; the type cases below change them.
        int leftKey = 1;
        int rightKey = 0;
        if (MenuScreen.historyDepth == 0 && savedScreenMode == 4)

            rightKey = 0;

        if (currentMenu == 2) {

            rightKey = 0;
        }

        System.out.println("-->type = " + menuTypes[menuId]);

        switch (menuTypes[menuId]) {

            case 0:
            case 1:
                if (frameCounter > 1)
                    break;
                GameCanvas.drawFramed(g, menuY, menuX, menuWidth, menuHeight);  // background
                break;
            case 2:
                // A type 2 menu opened from menu 4 is centred on GameCanvas.centerY; otherwise its
                // rows are centred in the box by count times lineHeight.
                if (peekHistory() == 4) {
                    top = GameCanvas.centerY - (computeMenuHeight(menuId)) / 2;
                    menuX = GameCanvas.centerY - (menuHeight / 2);

                } else {
                    top = menuX + (menuHeight / 2) - itemTotal * GameCanvas.lineHeight() / 2;
                }
                if (frameCounter > 1)
                    break;
                GameCanvas.drawFramed(g, menuY, menuX, menuWidth, menuHeight);
                break;

            case 3:
                // prompt dialog menu
                top = GameCanvas.centerY - (layoutMode == 1 ? BOX_STYLE_B / 2 : computeMenuHeight(menuId) / 2);
                menuX = GameCanvas.centerY - (menuHeight / 2);
                if (LevelManager.levelType == 15)
                    leftKey = 2;

                if (layoutMode == 1) {
                    if (frameCounter <= 1)
                        GameCanvas.fillGradientPacked(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16044941, 15122803, 3, true);
                    leftKey = -1;
                    break;
                }
                if (savedScreenMode == 4)
                    rightKey = 3;
                if (LevelManager.phase == 8)
                    rightKey = -1;
                if (GameCanvas.scriptActive) {
                    menuWidth -= 10;
                    menuHeight -= 32;
                    menuX = 2;
                    top = menuX + (menuHeight / 2) - (computeMenuHeight(menuId) / 2);
                    menuY = centerY - (menuWidth / 2);
                    if (frameCounter > 1)
                        break;
                    GameCanvas.drawBorderedBox(g, menuY, menuX, menuWidth, menuHeight);
                    break;
                }
                if (layoutMode == 3 || layoutMode == 2) {

                    if (layoutMode == 3) {
                        top = GameCanvas.centerY - (computeMenuHeight(menuId) / 2);
                        menuX = GameCanvas.centerY - (menuHeight / 2);
                    }
                    if (frameCounter <= 1)
                        LevelManager.render(g);

                    if (layoutMode == 2) {
                        top = SCREEN_CENTER_Y - (computeMenuHeight(menuId) / 2);

                        menuX = SCREEN_CENTER_Y - (menuHeight / 2);
                        GameCanvas.drawTextCentered(g, layoutMode == 3 ? 115 : 64, GameCanvas.centerX, 10, 17, false, 9005646);
                    }
                    leftKey = 1;
                    rightKey = -1;
                    break;
                }
                if (frameCounter > 1)
                    break;
                GameCanvas.drawFramed(g, menuY, menuX, menuWidth, menuHeight);
                break;

            // Stats: level type 18 gets a framed box fitted to computeMenuHeight plus 44; other
            // types draw string 64 near the top instead of a box.
            case 4:
                rightKey = -1;
                top = SCREEN_CENTER_Y - (computeMenuHeight(menuId) / 2);
                if (LevelManager.levelType == 18) {
                    top = GameCanvas.centerY - (computeMenuHeight(menuId) / 2);
                    menuHeight = computeMenuHeight(menuId) + 44;
                    menuX = GameCanvas.centerY - (menuHeight / 2);

                }
                if (frameCounter > 1)
                    break;
                if (LevelManager.levelType == 18) {
                    GameCanvas.drawFramed(g, menuY, menuX, menuWidth, menuHeight);
                    break;
                }
                GameCanvas.drawTextCentered(g, 64, GameCanvas.centerX, GameCanvas.spriteOffset / 2, 17, false, 9005646);
                break;

            // Value pages and the level list are centred on GameCanvas.centerY; menu 11 passes -1
            // as its left key.
            case 5:
            case 6:
                top = GameCanvas.centerY - (computeMenuHeight(menuId) / 2);

                menuX = GameCanvas.centerY - (menuHeight / 2);
                leftKey = menuId != 11 ? 1 : -1;
                if (frameCounter > 1)
                    break;
                GameCanvas.drawFramed(g, menuY, menuX, menuWidth, menuHeight);
                break;

            default:
                break;
        }
        // itemY walks down as the title and rows are drawn, while top stays in place for the
        // arrows.
        int itemY = top;
        // top arrow
        if (currentMenu == 2 || currentMenu == 9 || firstVisibleRow > 0 && menuTypes[currentMenu] != 3 || menuTypes[currentMenu] == 3 && selectedIndex > 0) {
            // Up arrow: always for menus 2 and 9, for lists scrolled past row 0, and for prompts
            // past page 0.
            GameCanvas.drawSprite(g, 221, centerY - GameCanvas.spriteFrames[221][2] / 2, top - GameCanvas.spriteFrames[221][3] / 2 - LINE_HEIGHT / 2);
        }

        // bottom arrow
        if (currentMenu == 2 || currentMenu == 9 || itemCountOf(menuId) > firstVisibleRow + visibleRowsFrom(menuId, firstVisibleRow) && menuTypes[currentMenu] != 3 || menuTypes[currentMenu] == 3) {
            // On a prompt's last page outside layout 1, string 28 replaces the down arrow just
            // below the box, one pixel higher and in layout 3 a further cellSize higher; otherwise
            // the down arrow is drawn.
            if (menuTypes[currentMenu] == 3 && selectedIndex >= itemCount - 1 && layoutMode != 1) {
                top--;
                if (layoutMode == 3)
                    top -= GameCanvas.cellSize;
                GameCanvas.drawTextCentered(g, 28, centerY, top + computeMenuHeight(menuId), 17, true, 9005646);
            }
            else if (menuTypes[currentMenu] != 3 || selectedIndex < itemCount - 1) {
                GameCanvas.drawSprite(g, 222, centerY - GameCanvas.spriteFrames[222][2] / 2, top - GameCanvas.spriteFrames[221][3] / 2 + computeMenuHeight(menuId) + LINE_HEIGHT / 2);
            }
        }

        // Left and right arrows mark the pageable value and level lists, ARROW_WIDTH apart around
        // the centre.
        if (currentMenu == 11 || currentMenu == 10 && totalCount > 8) {
            GameCanvas.drawSprite(g, 220, centerY - ARROW_WIDTH / 2, itemY + GameCanvas.spriteFrames[220][3] / 2);
            GameCanvas.drawSprite(g, 219, (centerY - GameCanvas.spriteFrames[219][2]) + ARROW_WIDTH / 2, itemY + GameCanvas.spriteFrames[219][3] / 2);
        }

        // textCentered is set for the title; paintItem sets it again for each row and back to 0
        // afterwards.
        if (menuTitleIds[menuId] != -1) {

            GameCanvas.textCentered = 1;

            GameCanvas.drawWrappedText(g, menuTitleIds[menuId], centerY, itemY, TITLE_WIDTH, 50, 17);
            itemY += GameCanvas.countWrappedLines(menuTitleIds[menuId], TITLE_WIDTH) * LINE_HEIGHT + 1;
        }

        // paint from the first visible row
        int index = firstVisibleRow;
        // Rows are drawn from firstVisibleRow for as many as visibleRowsFrom fits, each moving
        // itemY down by its own height; item 58, the first row of menu 11, is drawn 10 pixels
        // higher, and so are the rows after it.
        int itemId = itemAt(menuId, index);
        int visible = visibleRowsFrom(menuId, firstVisibleRow);
        for (int row = index; row < itemTotal && row - firstVisibleRow < visible; row++) {
            if (itemId == 58)
                itemY -= 10;

            MenuScreen.paintItem(g, itemId, centerY, itemY);
            itemY += itemHeightOf(itemId);
            index++;
            itemId = itemAt(menuId, index);
        }

        GameCanvas.setSoftKeyLeft(g, leftKey);
        GameCanvas.setSoftKeyRight(g, rightKey);

    }


    /**
     * Draws a highlight w wide and cellSize high, centred on x; flags 4 and 8 shift it right or
     * left by half w. A flat fill is used for prompts during a script, a gradient clipped to the
     * row for stats outside level type 18 and for prompt layouts 2 and 3, and a panel cut from the
     * menu box otherwise; the gradient branch leaves its clip set in g.
     */
    public static void paintBox(Graphics g, int x, int y, int w, int h, int flags)
    {
        if (flags == 4) {
            x += w / 2;
        } else if (flags == 8) {
            x -= w / 2;
        }
        if ((menuTypes[currentMenu] == 3) && GameCanvas.scriptActive) {

            GameCanvas.resetClip(g);
            g.setColor(16119237);

            g.fillRect(x - w / 2, y, w, GameCanvas.cellSize);
        } else if ((menuTypes[currentMenu] == 4) && LevelManager.levelType != 18 || menuTypes[currentMenu] == 3 && (layoutMode == 3 || layoutMode == 2)) {

            g.setClip(x - w / 2, y, w, GameCanvas.cellSize + 1);

            GameCanvas.fillGradientPacked(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 8244448, 10413561, 3, true);

        } else {
            GameCanvas.drawPanel(g, menuY, menuX, menuWidth, menuHeight, x - w / 2, y, w, GameCanvas.cellSize);
        }
    }

    /**
     * Draws row i at x, y and highlights it when it is the row under savedCursor. Unselected rows
     * are drawn only on full redraws, except item 77, which is drawn every frame so its blink
     * shows.
     */
    public static void paintItem(Graphics g, int i, int x, int y)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int cursor = itemAt(currentMenu, savedCursor);

        GameCanvas.textCentered = hasItemFlag(i, 4) ? 1 : 0;
        switch (itemTypes[i]) {
            case 0:
            case 5:
                // Item 77 draws string 63 once updateStats has given it a string, then its own
                // text as well.
                if (i == 77 && itemStringIds[i] != -1) {
                    GameCanvas.drawTextCentered(g, 63, x, y, 17, false, 9005646);
                }

                if (itemStringIds[i] == -1) {
                    break;
                }
                GameCanvas.resetTextBuffer();
                if (i == cursor) {
                    // the selected item
                    GameCanvas.drawTextCentered(g, itemStringIds[i], x, y, 17, true, 9005646);
                } else {
                    if ((frameCounter <= 1 || i == 77))
                        GameCanvas.drawTextCentered(g, itemStringIds[i], x, y, 17, false, 9005646);
                }
                break;


            case 1:
                // toggle row
                if (itemStringIds[i] == -1)
                    break;
                GameCanvas.drawTextCentered(g, itemStringIds[i], x - ICON_WIDTH / 2, y, 20, false, 9005646);
                if (i == cursor) {
                    // The box is always textWidth(23) wide, placed for whichever value string (23
                    // on, 24 off) is showing.
                    paintBox(g, x + ICON_WIDTH / 2 - GameCanvas.textWidth(hasItemFlag(i, 2) ? 23 : 24) / 2, y, GameCanvas.textWidth(23), GameCanvas.lineHeight(), 17);
                    GameCanvas.drawTextCentered(g, hasItemFlag(i, 2) ? 23 : 24, x + ICON_WIDTH / 2 - GameCanvas.textWidth(hasItemFlag(i, 2) ? 23 : 24) / 2, y, 17, true, 9005646);
                } else {
                    paintBox(g, x + ICON_WIDTH / 2 - GameCanvas.textWidth(hasItemFlag(i, 2) ? 23 : 24) / 2, y, GameCanvas.textWidth(23), GameCanvas.lineHeight(), 17);
                    GameCanvas.drawTextCentered(g, hasItemFlag(i, 2) ? 23 : 24, x + ICON_WIDTH / 2 - GameCanvas.textWidth(hasItemFlag(i, 2) ? 23 : 24) / 2, y, 17, false, 9005646);
                }
                break;

            case 2:
                // paged text
                if (itemStringIds[i] == -1)
                    break;
                // drawFlags bits 4 and 8 move the page by half promptWidth, like paintBox's flags.
                if ((MenuScreen.drawFlags & 4) == 4)
                    x -= promptWidth / 2;
                if ((MenuScreen.drawFlags & 8) == 8)
                    x += promptWidth / 2;
                if (frameCounter > 1)
                    break;
                GameCanvas.drawWrappedPage(g, itemStringIds[i], x, y, promptWidth, promptHeight, drawFlags | 0x10, selectedIndex);
                break;


            case 3:
                // label with a number
                if (itemStringIds[i] == -1)
                    break;
                // The label sits left of centre and the number right of centre, each by half
                // ARROW_WIDTH.
                GameCanvas.drawTextCentered(g, itemStringIds[i], x - MenuScreen.ARROW_WIDTH / 2, y, 20, false, 9005646);
                int value = 0;
                switch (i) {

                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 55:
                        value = itemValues[i];
                        break;
                    case 54:
                        value = itemValues[i];
                        break;

                    case 56:
                        value = levelBonus;
                        break;

                    case 57:
                        value = levelBonus + baseScore;
                        break;

                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                        // Rows 58 to 65 show scoreValues of the current page: on page 8, item 60
                        // shows entry 10.
                        value = LevelManager.scoreValues[iconPage + (i - 58)];
                        break;

                    default:
                        break;
                }

                GameCanvas.drawLabeledNumber(g, value, x + ARROW_WIDTH / 2, y, 24, 9005646);
                break;
            case 4:
                // numbered level entry
                int curId = pageStart + (i - 66) + 1;
                // Shown numbers start at 1: pageStart 8 and item 66 show 9; sprite 232 marks
                // entries whose levelUnlocked slot, curId - 1, is set.
                if (i == cursor) {
                    MenuScreen.paintBox(g, x, y, GameCanvas.textWidth(itemStringIds[i]), GameCanvas.lineHeight(), 1);
                    GameCanvas.drawNumberedCentered(g, itemStringIds[i], curId, x, y, 17, true, 9005646);
                } else if (frameCounter <= 1)
                    GameCanvas.drawNumberedCentered(g, itemStringIds[i], curId, x, y, 17, false, 9005646);

                if (LevelManager.levelUnlocked[curId - 1])
                    GameCanvas.drawSprite(g, 232, x - ARROW_WIDTH / 2, y);
                break;

            default:
                break;
        }
        GameCanvas.textCentered = 0;
    }


    /**
     * Fills every table and opens menu 1; it must run before handleKey, updateState or paint.
     * Menus get title and type first, all still empty, then items, then the order table, where
     * each insert appends to its menu.
     */
    public static final void initMenus()
    {
        resetOrder();

        /* ===== menus: id, title, type ===== */
        setItemData(0, -1, 1);
        setItemData(1, 30, 1);
        setItemData(2, -1, 1);
        setItemData(4, -1, 5);
        setItemData(3, 35, 0);
        setItemData(5, 31, 0);
        setItemData(6, 33, 0);
        setItemData(7, -1, 2);
        setItemData(8, 39, 0);
        setItemData(9, 54, 0);

        /* ===== items: id, string, type, target ===== */
        setItemEntry(0, 3, 0, 1);
        setItemEntry(1, 4, 0, 1);
        setItemEntry(2, 5, 0, 1);
        setItemEntry(3, 6, 0, 1);
        setItemEntry(4, 7, 0, 1);
        // Items 5 and 6 take their target from toggleFlag at this moment: 2 opens menu 2, -3
        // closes.
        setItemEntry(5, 23, 0, toggleFlag ? 2 : -3);
        setItemEntry(6, 24, 0, toggleFlag ? 2 : -3);
        setItemEntry(7, 31, 0, -1);
        setItemEntry(8, 32, 0, 10);
        setItemEntry(9, 33, 0, 6);
        setItemEntry(10, 34, 0, -1);
        setItemEntry(12, 35, 0, 3);
        setItemEntry(76, 39, 0, 8);
        setItemEntry(34, 54, 0, 9);
        setItemEntry(11, 38, 0, 11);
        setItemEntry(13, 36, 0, -1);
        // Type 5 entries keep a confirmation title string in their value slot (46 for item 15)
        // instead of a menu id.
        setItemEntry(15, 40, 5, 46);
        setItemFull(16, 41, 1, -1, 2);
        setItemFull(18, 54, 1, -1, 2);
        setItemEntry(19, 43, 5, 45);
        setItemEntry(20, 44, 0, -2);
        setItemEntry(21, 47, 0, -3);
        setItemEntry(22, 48, 5, 49);
        setItemEntry(23, 50, 5, 51);
        setItemEntry(24, 52, 0, -3);
        setItemEntry(25, 52, 5, 62);
        setItemEntry(32, 53, 0, 10);
        setItemEntry(26, 55, 0, -3);
        setItemEntry(27, 56, 5, 57);
        setItemEntry(28, 55, 0, -3);
        setItemEntry(29, 56, 5, 59);
        setItemEntry(30, 50, 0, -3);
        setItemEntry(31, 48, 0, -3);
        setItemEntry(14, 37, 0, -1);
        setItemEntry(35, 79, 0, -3);
        setItemEntry(36, 80, 0, -3);
        setItemEntry(37, 81, 0, -3);
        setItemEntry(38, 82, 0, -3);
        setItemEntry(39, 83, 0, -3);
        setItemEntry(40, 84, 0, -3);
        setItemEntry(41, 85, 0, -3);
        setItemEntry(42, 86, 0, -3);
        setItemEntry(43, 87, 0, -3);
        setItemEntry(44, 88, 0, -3);
        setItemEntry(45, 89, 0, -3);
        setItemEntry(46, 90, 0, -3);
        setItemEntry(47, 91, 0, -3);
        // Item 81 is the blank filler row: no string and flag 1, so the cursor never stops on it.
        setItemFull(81, -1, 0, -1, 1);
        setItemEntry(80, 27, 0, -1);
        setItemEntry(79, 44, 0, -2);
        // Menus 10 to 14 are defined after the items but before any insert, so each still gets an
        // empty segment.
        setItemData(14, -1, 3);
        setItemEntry(78, -1, 0, -1);
        setItemData(12, -1, 4);
        setItemEntry(49, 94, 3, -1);
        setItemEntry(50, 95, 3, -1);
        setItemEntry(51, 96, 3, -1);
        setItemEntry(52, 97, 3, -1);
        setItemEntry(53, 98, 0, -1);
        setItemEntry(54, 99, 3, -1);
        setItemEntry(55, 100, 3, -1);
        setItemEntry(56, 101, 3, -1);
        setItemEntry(57, 102, 3, -1);
        setItemEntry(77, 63, 0, -1);
        setItemData(13, -1, 2);
        setItemData(11, 31, 5);
        setItemEntry(58, -1, 3, -1);
        setItemEntry(59, -1, 3, -1);
        setItemEntry(60, -1, 3, -1);
        setItemEntry(61, -1, 3, -1);
        setItemEntry(62, -1, 3, -1);
        setItemEntry(63, -1, 3, -1);
        setItemEntry(64, -1, 3, -1);
        setItemEntry(65, -1, 3, -1);
        setItemData(10, 32, 6);
        setItemEntry(66, 9, 4, -3);
        setItemEntry(67, 9, 4, -3);
        setItemEntry(68, 9, 4, -3);
        setItemEntry(69, 9, 4, -3);
        setItemEntry(70, 9, 4, -3);
        setItemEntry(71, 9, 4, -3);
        setItemEntry(72, 9, 4, -3);
        setItemEntry(73, 9, 4, -3);
        setItemEntry(74, 9, 4, -3);
        setItemEntry(75, 9, 4, -3);

        /* ===== item order: item, menu ===== */
        insertOrderItem(0, 0);
        insertOrderItem(1, 0);
        insertOrderItem(2, 0);
        insertOrderItem(3, 0);
        insertOrderItem(4, 0);
        insertOrderItem(5, 1);
        insertOrderItem(6, 1);
        insertOrderItem(7, 2);
        insertOrderItem(8, 2);
        insertOrderItem(9, 2);
        insertOrderItem(10, 2);
        insertOrderItem(12, 2);
        insertOrderItem(76, 2);
        insertOrderItem(11, 2);
        insertOrderItem(13, 2);
        insertOrderItem(15, 2);
        insertOrderItem(16, 3);
        insertOrderItem(18, 3);
        insertOrderItem(19, 3);
        insertOrderItem(21, 4);
        insertOrderItem(16, 4);
        insertOrderItem(18, 4);
        insertOrderItem(23, 4);
        insertOrderItem(22, 4);
        insertOrderItem(26, 5);
        insertOrderItem(27, 5);
        insertOrderItem(28, 6);
        insertOrderItem(29, 6);
        insertOrderItem(30, 7);
        insertOrderItem(22, 7);
        insertOrderItem(35, 9);
        insertOrderItem(36, 9);
        insertOrderItem(37, 9);
        insertOrderItem(38, 9);
        insertOrderItem(39, 9);
        insertOrderItem(40, 9);
        insertOrderItem(41, 9);
        insertOrderItem(42, 9);
        insertOrderItem(45, 9);
        insertOrderItem(14, 8);
        insertOrderItem(34, 8);
        insertOrderItem(78, 14);
        insertOrderItem(81, 13);
        insertOrderItem(81, 11);
        insertOrderItem(58, 11);
        insertOrderItem(59, 11);
        insertOrderItem(60, 11);
        insertOrderItem(61, 11);
        insertOrderItem(62, 11);
        insertOrderItem(63, 11);
        insertOrderItem(64, 11);
        insertOrderItem(65, 11);
        insertOrderItem(66, 10);
        insertOrderItem(67, 10);
        insertOrderItem(68, 10);
        insertOrderItem(69, 10);
        insertOrderItem(70, 10);
        insertOrderItem(71, 10);
        insertOrderItem(72, 10);
        insertOrderItem(73, 10);
        insertOrderItem(74, 10);
        insertOrderItem(75, 10);

        // The starting state is committed directly so the first paint shows menu 1;
        // savedScreenMode 3 is where closing returns.
        currentMenu = 1;
        // place the cursor on the first enabled item
        savedCursor = firstEnabledIndex(currentMenu);
        firstVisibleRow = computeScrollLimit(currentMenu);
        focusedMenu = currentMenu;
        cursorPos = savedCursor;
        scrollOffset = firstVisibleRow;
        savedScreenMode = 3;

        refreshItems();


    }


    public static final void refreshItems()
    {

        // Runs every update. Toggles follow the sound and tutorial settings; menus 2, 4 and 7 are
        // rebuilt so optional rows match progress and level type.
        setItemFlagBits(16, (GameCanvas.soundEnabled ? 2 : 0));
        setItemFlagBits(18, (GameCanvas.tutorialOn ? 2 : 0));
        switch (currentMenu) {
            default:
                break;

            case 2:
                clearMenuItems(2);
                insertOrderItem(7, 2);
                if (LevelManager.puzzlesOpen > 0)
                    insertOrderItem(8, 2);

                if (LevelManager.timeTrialsOpen > 0)
                    insertOrderItem(9, 2);

                if (LevelManager.endlessOpen > 0)
                    insertOrderItem(10, 2);

                insertOrderItem(12, 2);
                insertOrderItem(76, 2);
                insertOrderItem(11, 2);
                insertOrderItem(13, 2);
                insertOrderItem(15, 2);
                break;

            case 4: // pause menu
                clearMenuItems(4);
                insertOrderItem(21, 4);
                insertOrderItem(16, 4);
                insertOrderItem(18, 4);
                insertOrderItem(23, 4);

                // Menu 4's extra rows depend on the level: 32 for mainType 127 with type 16, 76
                // for mainType 127 with type 15, 25 for mainType 20 with types 16 and 17.
                if (LevelManager.mainType == 127 && LevelManager.levelType == 16)
                    insertOrderItem(32, 4);
                if (LevelManager.mainType == 127 && LevelManager.levelType == 15)
                    insertOrderItem(76, 4);

                if (LevelManager.mainType == 20 && (LevelManager.levelType == 16 || LevelManager.levelType == 17))
                    insertOrderItem(25, 4);
                insertOrderItem(22, 4);
                break;

            case 7:
                clearMenuItems(7);
                insertOrderItem(30, 7);
                if (LevelManager.mainType == 20 && (LevelManager.levelType == 16 || LevelManager.levelType == 17))
                    insertOrderItem(24, 7);

                if (LevelManager.mainType == 127 && LevelManager.levelType == 16)
                    insertOrderItem(32, 7);

                insertOrderItem(22, 7);
                break;

            case 11:
                // title and values of the shown page (0, 8 or 16)
                if (iconPage == 0)
                    menuTitleIds[11] = 31;
                if (iconPage == 8)
                    menuTitleIds[11] = 33;
                if (iconPage == 16)
                    menuTitleIds[11] = 34;
                // Row strings come from scoreNames for the shown page; rows whose string is 8 get
                // flag 4, which centres them and clears any other bit.
                for (int i = 0; i < 8; i++) {
                    itemStringIds[58 + i] = (short) LevelManager.scoreNames[iconPage + i];
                    setItemFlagBits(58 + i, (itemStringIds[58 + i] == 8 ? 4 : 0));
                }
                break;

            case 12:
                updateStats(LevelManager.levelType);
                break;

        }
    }

    /**
     * Fills menu 12's values and applies the bonus to LevelManager.score; i is the level type.
     * Without dirtyFlag nothing happens before stateTimer reaches 10.
     */
    public static final void updateStats(int i)
    {

        if (stateTimer < 10 && !dirtyFlag)
            return;
        // Copies the level's counters into item values 49 to 55 and gives item 80 string 28.
        if (dirtyFlag) {
            itemValues[49] = (byte) LevelManager.creaturesCleared;
            itemValues[50] = LevelManager.maxDropSize;
            itemValues[51] = (byte) LevelManager.gemsCaught;
            itemValues[52] = LevelManager.player.powerUps;
            itemValues[54] = (byte) LevelManager.moves;
            itemValues[55] = LevelManager.levelNumber;

            itemStringIds[80] = 28;
        }
        // level score by level type
        switch (i) {
            default:
                break;
            case 16:
                levelBonus = 0;
                dirtyFlag = true;
                break;
            case 17:
                // Example: 10 cleared, drop size 3 and 2 moves give 50 + 75 + 100 = 225.
                levelBonus = (itemValues[49] * 5) + ((itemValues[50] * 25) + (itemValues[54] * 50));
                dirtyFlag = true;
                break;
            case 18:
                // Adds 5000 per levelNumber: 4 cleared, drop 2, 3 gems and level 1 give 20 + 50 +
                // 30 + 5000 = 5100.
                levelBonus = (itemValues[49] * 5) + ((itemValues[50] * 25) + (itemValues[51] * 10) + (itemValues[55] * 5000));
                dirtyFlag = true;
                break;
            case 20:
                // Power-ups count 50 each instead of the level number.
                levelBonus = (itemValues[49] * 5) + ((itemValues[50] * 25) + (itemValues[51] * 10) + (itemValues[52] * 50));
                dirtyFlag = true;
                break;
        }
        // recordScore is asked only when the total changes, keyed by 20 for any mainType 20 level
        // and by the level type otherwise; its result sets newRecord.
        if (dirtyFlag && LevelManager.score != levelBonus + baseScore) {
            LevelManager.score = levelBonus + baseScore;
            newRecord = LevelManager.recordScore(LevelManager.mainType == 20 ? 20 : LevelManager.levelType);
        }
        // Marker string 63 shows while the canvas stateTimer % 6 is 0 to 2 and is hidden for 3 to
        // 5.
        if (newRecord)
            if (GameCanvas.instance.stateTimer % 6 < 3) // blink

                itemStringIds[77] = 63;

            else if (itemStringIds[77] != -1) {
                itemStringIds[77] = -1;
                frameCounter = 0; // one full redraw erases the marker
            }
    }

    /**
     * Bonus of the current stats, shown by item 56 and added to baseScore for item 57.
     */
    private static int levelBonus = 0;
    /**
     * Score before the bonus, captured by openMenu.
     */
    private static int baseScore = 0;
}
