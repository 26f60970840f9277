/*
 * Turns key presses into screen changes for a menu-driven game built on a MIDP Canvas and RMS
 * record stores. handleInput switches on gameState. Each case tests key bits with keyPressed or
 * keyHeld, moves cursor fields with wrapIndex or stepWrapped, and on a confirm calls helpers such
 * as loadUnit, syncRecordStore or syncSaveData before it passes the next screen number to
 * setScreen or setScreenState. All state is static and shared with the rest of the class.
 * currentRow is reused as the cursor on almost every screen. previousState records where the
 * shared screens 102, 120 and 139 should return to.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the class holds one global set of game state that this input handler
 * changes and that other static code in the class reads.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Screen 139, when previousState is 120, starts a NetworkTask thread only if this is non-null
     * and not equal to "0".
     */
    public static String message;
    private static int scrollOffset;
    public static int selectedIndex;
    public static int screenY;
    public static long startTime;
    private static long startTime2;
    private static long elapsedTime2;
    private static long elapsedTime3;
    public static int screenState;
    private static int flashTimer;
    private static boolean drawMenuFrame;
    private static GameObject hud;
    private static Graphics screenGraphics;
    private static boolean cheatMode;
    private static boolean dialogShown;
    /**
     * Set to a randomRange(0, 1) result when a variant is chosen on screen 131.
     */
    static int dialogResult;
    private static int menuCounter;
    public static boolean isSoundEnabled2;
    private static boolean hasFocus;
    private static GameObject spriteBank;
    private static byte[] data;
    private static byte[][] layoutGrid;
    private static byte[] dataBuffer;
    private static int cursorX2;
    private static int cursorY3;
    /**
     * Picks the row of codeTables that the cursor reads from; screen 103 cycles it through 0..3,
     * or through only 0..1 or 2..3 for some saveSlot values.
     */
    private static int boardIndex;
    private static int animFrame3;
    private static int animTick;
    private static int cursorAnim;
    private static int[] counters;
    private static int actionMode;
    private static final byte[] keyTable2;
    public static boolean loaded;
    /**
     * Screen number that handleInput switches on; a number with no case here makes handleInput do
     * nothing.
     */
    public static int gameState;
    /**
     * Set to 101 by the reset path of screen 124.
     */
    public static int nextState;
    private static int itemCount;
    private static boolean hasSave;
    private static int dialogType;
    private static int finishTicks;
    private static Image cursorImage;
    private static Image iconImage;
    public static int difficulty;
    private static boolean audioReady;
    /**
     * Return target for the shared screens: 102 goes back to 120 when this is 120, and 139
     * branches on 3, 110, 120, 147 and 148; screen 101 writes 101 into it on every pass.
     */
    private static int previousState;
    private static int highlightIndex;
    private static int colCount;
    private static int scrollOffset2;
    /**
     * Always kept in 0..2; adding 2 mod 3 steps it backwards without going negative, for example 0
     * becomes 2.
     */
    private static int boardSize;
    private static int ballHeight;
    private static int animFrames;
    /**
     * Screen 124 rewrites 32 entries as k % 16, so the array must hold at least 32 bytes.
     */
    public static byte[] keyMap;
    /**
     * Screen 124 fills every entry with -1, but only for k below 32, so any entries past index 31
     * are left as they were.
     */
    public static byte[] answerIndexes;
    public static byte[] cellFlags2;
    private static byte[] keyBuffer2;
    private static Unit activeSprite;
    private static int menuY;
    private static int cursorY;
    private static boolean inBattle;
    private static int columnStart;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static boolean drawBottom;
    private static String playerName;
    private static int clipRight;
    private static int bannerX;
    private static int columnCount;
    private static boolean dirty;
    private static String pendingName;
    private static int animFrame2;
    private static int confirmIndex;
    private static int leftSelection;
    private static int menuCursor;
    private static int lastScorer;
    public static boolean withTime;
    private static boolean hasContinue;
    private static boolean confirmPending;
    private static int cash;
    private static boolean isExtraAllowed;
    private static boolean isFrozen;
    private static int lockTime;
    private static int frameCounter;
    private static boolean menuOpen;
    private static boolean exitRequested;
    private static boolean isLocked;
    /**
     * Cursor row shared by most screens; it is reset only where a screen sets it, so a new screen
     * starts on whatever row the last one left.
     */
    private static int currentRow;
    private static int cursorOffset;
    private static int dragIndex;
    private static int columnCursor;
    private static int firstVisible;
    private static int levelIndex;
    private static int activeSide;
    /**
     * Two entries indexed by activeSide 0 and 1; in free play they hold codeTables values
     * directly, and in tournament modes they are used as indexes into iconIndex.
     */
    private static int[] teamOrder;
    private static boolean inMenu;
    private static int selectedSlot;
    private static int pointsEarned;
    private static int baseIndex;
    private static boolean isMuted;
    static boolean autoPlay2;
    private static int levelOffset;
    private static int flashTimer2;
    public static int viewportWidth;
    private static int blinkTimer;
    private static boolean debugEnabled;
    private static int lineupIndex;
    public static int homeScore;
    private static boolean aiEnabled;
    private static int cursorX3;
    private static int cursorY4;
    private static int touchX;
    private static int lastX;
    private static boolean actionPending;
    private static int aiMinX;
    private static boolean levelComplete;
    private static int hitCount;
    private static boolean flagA;
    /**
     * Converted by floorLog2 into the option number on screen 120, and cleared to 0 after each
     * toggle there.
     */
    private static byte confirmFlag;
    private static int cameraX;
    private static int cameraY;
    private static boolean needsUpdate;
    private static int animFrame4;
    public static int gameMode3;
    protected static int cameraX2;
    private static GraphicsUtil[] sprites;

    static int difficulty2;
    private static int bonusLevel;
    static int difficultyIndex;
    static int cardBudget;
    static int activeRow;
    public static boolean isAutoAim;
    private static boolean isVibrateOn;
    private static boolean hintVisible;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int menuMode;
    /**
     * Wrap bound for homeScore on screen 105.
     */
    private static int fileCount;
    /**
     * When entries 0 and 1 are equal, side 1 is loaded again with variant 1 after the normal
     * loads.
     */
    private static byte[] dialogBytes;
    private static boolean hasBonus2;
    private static boolean autoPlay;
    public static int gameMode;
    /**
     * Entries are multiplied by 60 * 1000, so a value of 5 gives a timeLimit2 of 300000.
     */
    private static byte[] timeLimits;
    private static int timeLimit2;
    private static boolean isFirstRound;
    private static boolean isSecondRound;
    /**
     * Per-cell rows of stats; screen 139 zeroes columns 5 and 6 for every cell in one case.
     */
    private static byte[][] cellStats;
    /**
     * Slot table where -1 marks an empty slot; screen 103 searches it for the first -1 when
     * placing a pick.
     */
    private static byte[] iconIndex;
    /**
     * Ten running values recomputed after each non-free-play result and kept in -100..100.
     */
    private static byte[] extraFlags;
    private static int consecutiveWins;
    private static int activeCount;
    private static int currentTile;
    /**
     * 3 for a win, 2 for a draw and 1 for a loss of sideA, used to choose which of three counters
     * in savedState to raise.
     */
    private static byte finalGain;
    private static boolean blockedMove;
    private static int cellCount;
    public static int playMode;
    private static boolean flagB;
    private static boolean hasBonus4;
    private static boolean isFiring;
    private static int selectedTeamIdx;
    private static int filledCount;
    private static int isBonusBoard;
    /**
     * Suffix of the "cl_sav" record store name; -1 in free play, 0..2 for playMode 1 slots and
     * 3..4 for the slots chosen with dialogType 1.
     */
    private static int saveSlot;
    private static boolean hasBonus5;
    /**
     * One bit per slot, toggled with XOR when a purchase is confirmed on screen 139.
     */
    private static int unlockMask;

    public static boolean isPlayerTurn;
    private static boolean flagBlink;
    private static int cursorSlot;
    /**
     * Three counters per team index at 3 * index, 3 * index + 1 and 3 * index + 2 for win, draw
     * and loss.
     */
    private static byte[] savedState;
    private static int lastSlot;
    /**
     * Two bytes per slot: a 1 at 2 * slot and the icon of teamOrder[0] at 2 * slot + 1, written on
     * screen 113.
     */
    private static byte[] pageMapping;
    /**
     * One table per boardIndex, addressed as cursorY3 + cursorX2 * 5, so each cursorX2 step covers
     * five entries.
     */
    private static byte[][] codeTables;
    private static boolean isReadyToBuy;
    private static int listChoice;
    private static boolean isConfirming;
    private static int hoveredButton;
    private static boolean isSelectPressed;
    private static int activeTab;
    private static boolean isActionPending;
    private static int activeSubTab;
    private static int hoveredSubTab;
    private static boolean isMenuPending;
    private static int menuChoice;
    private static int lastStarCount;

    // Handles key input for the screen given by gameState.
    private static void handleInput() {
        // Every case handles only the screen it names; a case that returns and a case that breaks
        // end the same way, because nothing follows the switch.
        switch (gameState) {
            case 15: {
                // 8448 is 256 | 8192, the two bits that other screens also test on their own.
                if (keyPressed(8448)) {
                    // Row 0 on this screen turns hasBonus2 on and any other row turns it off,
                    // before the main menu is shown.
                    hasBonus2 = (currentRow == 0);
                    setScreen(101);
                    return;
                }
                break;
            }
            // Screen 51 shows a 16-row list through a window of six rows that starts at baseIndex.
            case 51: {
                if (keyPressed(4096)) {
                    if (confirmPending) {
                        confirmPending = false;
                    }
                    else if (playMode == 0) {
                        setScreen(debugEnabled ? 3 : 103);
                    }
                    else if (playMode == 1 || playMode == 2) {
                        setScreen(debugEnabled ? 3 : 114);
                    }
                }
                if (keyPressed(16)) {
                    if (confirmPending) {
                        return;
                    }
                    // When the cursor is on the last visible row, baseIndex + 5, moving down first
                    // shifts the window; 10 is the last start because 10 + 6 = 16, so past it the
                    // window goes back to 0. Example: baseIndex 3 and currentRow 8 become 4 and 9.
                    if (currentRow == baseIndex + 6 - 1) {
                        if (baseIndex == 10) {
                            baseIndex = 0;
                        }
                        else {
                            ++baseIndex;
                        }
                    }
                    // ballHeight 71 and aiEnabled are set again after every cursor move on this
                    // list.
                    currentRow = wrapIndex(++currentRow, 16);
                    ballHeight = 71;
                    aiEnabled = true;
                }
                else if (keyPressed(1)) {
                    if (confirmPending) {
                        return;
                    }
                    // Mirror of the downward case: at the window top the window moves up one, and
                    // from 0 it jumps to the last start, 10.
                    if (currentRow == baseIndex) {
                        if (baseIndex == 0) {
                            baseIndex = 10;
                        }
                        else {
                            --baseIndex;
                        }
                    }
                    currentRow = wrapIndex(--currentRow, 16);
                    ballHeight = 71;
                    aiEnabled = true;
                }
                else if (keyPressed(64)) {
                    if (confirmPending) {
                        return;
                    }
                    // Adding 2 mod 3 steps back through 0..2 (0 to 2, 1 to 0, 2 to 1); the next
                    // branch steps forward.
                    boardSize = (boardSize + 2) % 3;
                    aiEnabled = true;
                }
                else if (keyPressed(4)) {
                    if (confirmPending) {
                        return;
                    }
                    boardSize = (boardSize + 1) % 3;
                    aiEnabled = true;
                }
                // A selection runs only while no button is hovered; with debugEnabled the 8192 bit
                // alone does not trigger it.
                if (((keyPressed(8192) && !debugEnabled) || keyPressed(256)) && !isSelectPressed) {
                    processSelection();
                }
                // Only a positive highlightIndex is cleared to -1, so a highlight at 0 stays.
                if (keyPressed(512) && highlightIndex > 0) {
                    highlightIndex = -1;
                    aiEnabled = true;
                }
                // Button bar shared in similar form by screens 102, 104 and 105; isSelectPressed
                // is cleared afterwards so the same press is not handled again on the next pass.
                if (keyPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            // The 5 / 5 pair is the preset that screen 105 gives flashTimer2 value
                            // 2.
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Main menu; the flags below are cleared on every pass, before any choice is made.
            case 101: {
                activeSubTab = 0;
                hoveredSubTab = 0;
                previousState = 101;
                actionMode = 101;
                withTime = false;
                audioReady = false;
                hasSave = false;
                isLocked = false;
                // A choice runs in two steps: the first 8448 press sets isFrozen and stores
                // flashTimer in lockTime, and the action runs only once flashTimer has moved more
                // than 2 past it, for example at 43 when lockTime is 40; this method never changes
                // flashTimer itself.
                if (isFrozen) {
                    if (flashTimer - lockTime > 2) {
                        isFrozen = false;
                        difficulty = currentRow;
                        isPlayerTurn = true;
                        autoPlay2 = false;
                        // Free play: playMode 0 and saveSlot -1, so no numbered "cl_sav" slot is
                        // selected.
                        if (currentRow == 0) {
                            setScreen(103);
                            playMode = 0;
                            saveSlot = -1;
                            playSound(3);
                            return;
                        }
                        // Rows 3 and 2 both open slot screen 129; dialogType 0 gives it three rows
                        // that map to saveSlot 0..2, and dialogType 1 gives two rows that map to
                        // 3..4.
                        if (currentRow == 3) {
                            dialogType = 0;
                            setScreen(129);
                            playSound(3);
                            needsUpdate = true;
                            animFrame4 = 2;
                            currentRow = 0;
                            return;
                        }
                        if (currentRow == 2) {
                            consecutiveWins = 0;
                            playMode = 2;
                            // The chained assignment sets both round flags to false.
                            isSecondRound = (isFirstRound = false);
                            dialogType = 1;
                            setScreen(129);
                            playSound(3);
                            needsUpdate = true;
                            animFrame4 = 2;
                            currentRow = 0;
                            return;
                        }
                        if (currentRow == 4) {
                            exitRequested = true;
                            menuMode = 2;
                            drawBottom = true;
                            isAutoAim = false;
                            setScreen(103);
                            playSound(3);
                            return;
                        }
                        // Timed free play; timeLimits[0] is in minutes, so a value of 3 gives 3 *
                        // 60 * 1000 = 180000, and teamOrder[1] is fixed to 1.
                        if (currentRow == 5) {
                            autoPlay2 = true;
                            playMode = 0;
                            animFrame3 = 0;
                            timeLimit2 = timeLimits[0] * 60 * 1000;
                            isSecondRound = (isFirstRound = true);
                            setScreen(123);
                            playSound(3);
                            saveSlot = -1;
                            withTime = true;
                            teamOrder[1] = 1;
                            return;
                        }
                        // Options screen 120 starts with cameraX at 0, which that screen uses as
                        // its saved cursor.
                        if (currentRow == 6) {
                            setScreen(120);
                            playSound(3);
                            cameraX = 0;
                            isLocked = true;
                            return;
                        }
                        // Sleeps 500 ms on the calling thread before switching to screen 124 with
                        // lineupIndex 1.
                        if (currentRow == 7) {
                            try {
                                Thread.sleep(500L);
                            }
                            catch (Exception ex) {}
                            lineupIndex = 1;
                            setScreen(124);
                            playSound(3);
                            playSound(3);
                            return;
                        }
                        // Quick start: resets the session fields and loads both sides; because
                        // playMode is set to 0 first, the later loadUnit calls use teamOrder
                        // directly and not iconIndex.
                        if (currentRow == 1) {
                            loaded = true;
                            dirty = true;
                            playMode = 0;
                            resetCursorAnim();
                            menuMode = 0;
                            initSlot(0);
                            initSlot(1);
                            levelIndex = 0;
                            isSecondRound = (isFirstRound = true);
                            levelOffset = 1;
                            bonusLevel = 0;
                            cardBudget = 0;
                            activeRow = 0;
                            difficultyIndex = 6;
                            difficulty2 = 0;
                            flashTimer2 = 2;
                            viewportWidth = (blinkTimer = 5);
                            menuCursor = 1;
                            // Side 0 uses variant leftSelection and side 1 uses menuCursor, which
                            // was just set to 1.
                            loadUnit(0, teamOrder[0], leftSelection);
                            loadUnit(1, teamOrder[1], menuCursor);
                            if (dialogBytes[0] == dialogBytes[1]) {
                                loadUnit(1, teamOrder[1], menuCursor = 1);
                            }
                            loadUnit(0, (playMode == 0) ? teamOrder[0] : iconIndex[teamOrder[0]], leftSelection);
                            loadUnit(1, (playMode == 0) ? teamOrder[1] : iconIndex[teamOrder[1]], menuCursor);
                            processSelection();
                            playSound(3);
                            // Runs after processSelection, so the selection state is already
                            // updated when the opening moves are picked.
                            pickOpeningMoves();
                            return;
                        }
                        // Reached only with cheatMode; stops sound and starts GameLoop on a new
                        // thread, and any exception just returns with the menu state unchanged.
                        if (currentRow == 8 && cheatMode) {
                            try {
                                stopSound();
                                try {
                                    new Thread(new GameLoop()).start();
                                    return;
                                }
                                catch (Exception ex) {
                                    return;
                                }
                            }
                            catch (Exception ex) {
                                return;
                            }
                        }
                        if (currentRow == 7) {
                            lineupIndex = 1;
                            setScreen(124);
                            playSound(3);
                            return;
                        }
                        break;
                    }
                    break;
                }
                else {
                    // Moving down wraps cursorOffset within finishTicks but raises currentRow
                    // without a wrap; with cheatMode off row 8 is stepped over, so 7 goes straight
                    // to 9.
                    if (keyPressed(16)) {
                        cursorOffset = wrapIndex(++cursorOffset, finishTicks);
                        ++currentRow;
                        if (!cheatMode) {
                            if (currentRow == 8) {
                                ++currentRow;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else if (keyPressed(1)) {
                        // Moving up mirrors this, so 9 goes straight to 7 when cheatMode is off.
                        cursorOffset = wrapIndex(--cursorOffset, finishTicks);
                        --currentRow;
                        if (!cheatMode) {
                            if (currentRow == 8) {
                                --currentRow;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        // The first confirm press only arms the delay; the menu action itself runs
                        // on a later pass through the isFrozen branch.
                        if (keyPressed(8448) && !isFrozen) {
                            aiEnabled = true;
                            isFrozen = true;
                            lockTime = flashTimer;
                            return;
                        }
                        break;
                    }
                }
            }
            // Screen 102 keeps previousState 120 when opened from the options, and then key 4096
            // behaves differently.
            case 102: {
                // When opened from options, 4096 without a hovered button runs processSelection,
                // so the return to 120 just below is taken only while a button is hovered.
                if ((keyPressed(256) && keyPressed(256) && previousState != 120) || (previousState != 120 && keyPressed(8192)) || (previousState == 120 && keyPressed(4096) && !isSelectPressed)) {
                    processSelection();
                }
                else if (keyPressed(4096)) {
                    cameraX = 0;
                    if (previousState == 120) {
                        setScreen(previousState);
                        return;
                    }
                    // With a non-zero playMode and no options origin, 4096 leaves the screen
                    // unchanged.
                    if (playMode == 0) {
                        setScreen(103);
                    }
                }
                if (keyPressed(8448) && isSelectPressed) {
                    // Here button 1 opens screen 51 for side 0 and button 0 opens 104; button 3
                    // has no action on this screen.
                    if (hoveredButton == 1) {
                        activeSide = 0;
                        setScreen(51);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Selection board. Tournament modes 1 and 2 run the slot-filling logic first, and all
            // modes then share the confirm, back, move and board-switch handling.
            case 103: {
                if (playMode == 1 || playMode == 2) {
                    // 2048 flips flagB; turning it off in playMode 1 with saveSlot 0 empties
                    // filledCount, and turning it on resets the drag and cursor fields.
                    if (keyPressed(2048)) {
                        aiEnabled = true;
                        if (!(flagB = !flagB) && playMode == 1 && saveSlot == 0) {
                            filledCount = 0;
                        }
                        if (saveSlot == 0) {
                            restoreFrom(-1, cellCount);
                        }
                        textX = 320;
                        if (flagB) {
                            hasBonus4 = false;
                            dragIndex = -1;
                            currentRow = 0;
                            firstVisible = 0;
                            columnCursor = 0;
                        }
                    }
                    // When every one of cellCount slots is filled, the slot in currentTile becomes
                    // teamOrder[0] and play continues: slots above 2 go to confirmSelection and
                    // the rest to updateMoveSelection.
                    if (keyPressed(8192) || (keyPressed(256) && saveSlot == 0)) {
                        aiEnabled = true;
                        if (filledCount == cellCount) {
                            teamOrder[0] = currentTile;
                            if (saveSlot > 2) {
                                confirmSelection();
                            }
                            else {
                                updateMoveSelection();
                            }
                        }
                        else {
                            // On the first fill in flagB view with nothing picked up, a random
                            // slot from randomRange(0, cellCount - 1) takes dragIndex and counts
                            // as filled.
                            if (filledCount == 0 && flagB && !hasBonus4) {
                                currentTile = randomRange(0, cellCount - 1);
                                iconIndex[currentTile] = (byte)dragIndex;
                                ++filledCount;
                            }
                            // Slot 0 restores from the highlighted entry, read from iconIndex in
                            // flagB view or from codeTables otherwise; other slots call
                            // fillRemaining.
                            if (saveSlot == 0) {
                                if (flagB) {
                                    restoreFrom(iconIndex[columnCursor + firstVisible], cellCount);
                                }
                                else {
                                    restoreFrom(codeTables[boardIndex][cursorY3 + cursorX2 * 5], cellCount);
                                }
                            }
                            else {
                                fillRemaining(true, cellCount);
                            }
                            dragIndex = -1;
                            if (!flagB) {
                                setFlag(true);
                                firstVisible = currentTile;
                            }
                        }
                    }
                }
                // Key 256 confirms in every mode; 8192 confirms only in free play.
                if (keyPressed(256) || (keyPressed(8192) && playMode == 0)) {
                    aiEnabled = true;
                    // In quick start, when isLevelUnlocked is false for both teamOrder entries,
                    // the same reset as main menu row 1 runs and the game opens screen 104.
                    if (loaded && !isLevelUnlocked(teamOrder[0]) && !isLevelUnlocked(teamOrder[1])) {
                        loaded = true;
                        resetCursorAnim();
                        menuMode = 0;
                        initSlot(0);
                        initSlot(1);
                        levelIndex = 0;
                        isSecondRound = (isFirstRound = true);
                        levelOffset = 1;
                        bonusLevel = 0;
                        cardBudget = 0;
                        activeRow = 0;
                        difficultyIndex = 6;
                        difficulty2 = 0;
                        flashTimer2 = 2;
                        viewportWidth = (blinkTimer = 5);
                        menuCursor = 1;
                        loadUnit(0, teamOrder[0], leftSelection);
                        loadUnit(1, teamOrder[1], menuCursor);
                        if (dialogBytes[0] == dialogBytes[1]) {
                            loadUnit(1, teamOrder[1], menuCursor = 1);
                        }
                        setScreen(104);
                    }
                    else if (playMode == 1 || playMode == 2) {
                        // step is the number of slots per row: 4 for slots 0..2, or half of
                        // cellCount otherwise (16 when cellCount is 32); a slot number is
                        // currentRow * step + columnCursor, so row 1 and column 2 with step 4 is
                        // slot 6.
                        final int step = (saveSlot <= 2) ? 4 : (cellCount >> 1);
                        if (flagB && gameState == 103) {
                            // Drag and drop in flagB view: the first press picks up the slot under
                            // the cursor (only when hitCount is positive), a press on another slot
                            // swaps the two when levelComplete is set, and a press on the same
                            // slot drops it.
                            if (dragIndex == -1 && saveSlot != 0) {
                                if (hitCount > 0) {
                                    dragIndex = currentRow * step + columnCursor;
                                }
                                hasBonus4 = true;
                                levelComplete = true;
                                hitCount = 0;
                            }
                            else if (dragIndex != currentRow * step + columnCursor && hasBonus4) {
                                if (levelComplete) {
                                    swapSlots((byte)dragIndex, (byte)(currentRow * step + columnCursor));
                                    levelComplete = (hasBonus4 = false);
                                    animFrames = 10;
                                    dragIndex = -1;
                                }
                            }
                            else if (dragIndex == currentRow * step + columnCursor) {
                                dragIndex = -1;
                            }
                        }
                        else if (gameState == 103) {
                            setFlag(true);
                            dragIndex = codeTables[boardIndex][cursorY3 + cursorX2 * 5];
                            currentRow = 0;
                            hasBonus4 = false;
                            int freeSlot = 0;
                            while (freeSlot < cellCount && iconIndex[freeSlot] != -1) {
                                ++freeSlot;
                            }
                            if (freeSlot != cellCount) {
                                swapSlots((byte)dragIndex, (byte)freeSlot);
                                currentRow = freeSlot / step;
                                columnCursor = freeSlot % step;
                                // In wide rows the visible window follows the column of the placed
                                // slot.
                                if (step > 4) {
                                    firstVisible = columnCursor;
                                }
                            }
                            dragIndex = -1;
                            if (saveSlot == 0) {
                                restoreFrom(layoutGrid[cursorX2][cursorY3], cellCount);
                            }
                        }
                        loadNames();
                    }
                    else if (!isLevelUnlocked(codeTables[boardIndex][cursorY3 + cursorX2 * 5])) {
                        counters[activeSide << 1] = cursorX2;
                        counters[(activeSide << 1) + 1] = cursorY3;
                        teamOrder[activeSide] = codeTables[boardIndex][cursorY3 + cursorX2 * 5];
                        // After side 0 picks, side 1 becomes active (unless menuMode is 2) and
                        // starts from the same cursor cell; after side 1 picks, both units are
                        // loaded and screen 104 opens.
                        if (activeSide == 0) {
                            if (menuMode != 2 && menuMode != 2) {
                                ++activeSide;
                                applyTypeConfig(lastStarCount);
                                counters[2] = cursorX2;
                                counters[3] = cursorY3;
                                loadUnit(activeSide, teamOrder[1], 0);
                            }
                            if (playMode == 0) {
                                bannerX = clipRight;
                                dirty = true;
                            }
                        }
                        else {
                            menuCursor = 1;
                            loadUnit(0, teamOrder[0], leftSelection);
                            loadUnit(1, teamOrder[1], menuCursor);
                            if (dialogBytes[0] == dialogBytes[1]) {
                                loadUnit(1, teamOrder[1], menuCursor = 1);
                            }
                            setScreen(104);
                        }
                    }
                    // menuMode 2, set by main menu row 4 or by screen 131, skips side 1 and goes
                    // to screen state 6 once side 0 has a pick for which isLevelUnlocked is false.
                    if (menuMode == 2 && !isLevelUnlocked(teamOrder[0])) {
                        exitRequested = false;
                        setScreenState(6);
                        return;
                    }
                }
                else if (keyPressed(4096)) {
                    aiEnabled = true;
                    if (loaded) {
                        drawMenuFrame = true;
                        setScreen(101);
                    }
                    else if (exitRequested) {
                        exitRequested = false;
                        setScreen(101);
                    }
                    else if (playMode != 0 && (!autoPlay2 || exitRequested)) {
                        if (exitRequested) {
                            setScreen(131);
                        }
                        else if (!flagB) {
                            setScreen(129);
                        }
                    }
                    else {
                        setScreen(101);
                    }
                    // setFlag(false) is called only outside tournament modes, so flagB view
                    // survives a back press in modes 1 and 2.
                    if (playMode != 1 && playMode != 2) {
                        setFlag(false);
                    }
                    return;
                }
                else if (keyPressed(85)) {
                    if (playMode == 0) {
                        bannerX = clipRight;
                        dirty = true;
                    }
                    if (flagB) {
                        if (saveSlot <= 2) {
                            // Rows of four: currentRow steps through cellCount / 4 rows with the
                            // wrap argument false, and firstVisible is the row start, so row 3
                            // gives 12.
                            firstVisible = (currentRow = stepWrapped(64, 4, currentRow, cellCount >> 2, false)) << 2;
                            columnCursor = stepWrapped(1, 16, columnCursor, 4, true);
                        }
                        else {
                            // Two rows of cellCount / 2 slots; firstVisible is a window start kept
                            // inside the current row, so with 32 cells row 1 covers 16..31, and
                            // moving the window below 16 wraps it to 31.
                            currentRow = stepWrapped(64, 4, currentRow, 2, true);
                            if (keyPressed(68)) {
                                // 68 is 64 | 4; when the row changes, the window keeps its offset
                                // in the row, so firstVisible 5 becomes 21 on row 1 with 32 cells.
                                firstVisible = currentRow * (cellCount >> 1) + firstVisible % (cellCount >> 1);
                            }
                            // With the cursor on the window's first slot, key 1 moves the window
                            // left by one and wraps within the row.
                            if (keyPressed(1) && firstVisible == columnCursor + currentRow * (cellCount >> 1)) {
                                --firstVisible;
                                if (firstVisible < currentRow * (cellCount >> 1)) {
                                    firstVisible = (currentRow + 1) * (cellCount >> 1) - 1;
                                }
                            }
                            else if (keyPressed(16) && (firstVisible == columnCursor + currentRow * (cellCount >> 1) - 3 || firstVisible == columnCursor + currentRow * (cellCount >> 1) + 13) && ++firstVisible > (currentRow + 1) * (cellCount >> 1) - 1) {
                                firstVisible = currentRow * (cellCount >> 1);
                            }
                            columnCursor = stepWrapped(1, 16, columnCursor, cellCount >> 1, true);
                        }
                    }
                    else if (activeSide < 2) {
                        playSound(14);
                        aiEnabled = true;
                        return;
                    }
                }
                else if (keyPressed(130) && activeSide < 2) {
                    aiEnabled = true;
                    bannerX = clipRight;
                    if (keyPressed(2)) {
                        if ((saveSlot == 4 || saveSlot == 2) && boardIndex == 3) {
                            boardIndex = 2;
                        }
                        else if ((saveSlot == 0 || saveSlot == 3) && boardIndex == 1) {
                            boardIndex = 0;
                        }
                        else if (boardIndex == 3) {
                            boardIndex = 0;
                        }
                        else {
                            ++boardIndex;
                        }
                        cursorY3 = (cursorX2 = 0);
                    }
                    else if (keyPressed(128)) {
                        if ((saveSlot == 4 || saveSlot == 2) && boardIndex == 2) {
                            boardIndex = 3;
                        }
                        else if ((saveSlot == 0 || saveSlot == 3) && boardIndex == 0) {
                            boardIndex = 1;
                        }
                        else if (boardIndex == 0) {
                            boardIndex = 3;
                        }
                        else {
                            --boardIndex;
                        }
                        cursorY3 = (cursorX2 = 0);
                    }
                    // Quick start always edits side 0; otherwise the active side gets the entry at
                    // the reset cursor of the new board.
                    if (loaded) {
                        loadUnit(0, codeTables[boardIndex][cursorY3 + cursorX2 * 5], 0);
                        teamOrder[0] = codeTables[boardIndex][cursorY3 + cursorX2 * 5];
                        return;
                    }
                    loadUnit(activeSide, codeTables[boardIndex][cursorY3 + cursorX2 * 5], 0);
                    teamOrder[activeSide] = codeTables[boardIndex][cursorY3 + cursorX2 * 5];
                    break;
                }
                break;
            }
            // Screen 104 without a hovered button: 8448 runs processSelection, and 4096 goes back
            // (clearing confirmPending first if it is set).
            case 104: {
                if (keyPressed(8448) && !isSelectPressed) {
                    processSelection();
                }
                else if (keyPressed(4096)) {
                    if (confirmPending) {
                        confirmPending = false;
                        setScreen(104);
                    }
                    else if (playMode == 0) {
                        setScreen(103);
                    }
                    else {
                        if (playMode != 1 && playMode != 2) {
                            break;
                        }
                        setScreen(114);
                    }
                }
                else if (keyPressed(68)) {
                    // Row 0 flips side 0's variant leftSelection and row 1 flips side 1's
                    // menuCursor between 0 and 1; both units are then reloaded, and in tournament
                    // modes teamOrder is used as a slot index into iconIndex.
                    if (currentRow == 0) {
                        if (keyPressed(64)) {
                            leftSelection = wrapIndex(leftSelection - 1, 2);
                        }
                        else {
                            leftSelection = wrapIndex(leftSelection + 1, 2);
                        }
                    }
                    else if (currentRow == 1) {
                        if (keyPressed(64)) {
                            menuCursor = wrapIndex(menuCursor - 1, 2);
                        }
                        else {
                            menuCursor = wrapIndex(menuCursor + 1, 2);
                        }
                    }
                    loadUnit(0, (playMode == 0) ? teamOrder[0] : iconIndex[teamOrder[0]], leftSelection);
                    loadUnit(1, (playMode == 0) ? teamOrder[1] : iconIndex[teamOrder[1]], menuCursor);
                    break;
                }
                else if (keyPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 1) {
                        activeSide = 0;
                        setScreen(51);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Team settings for sideA; 2048 flips isMuted on every pass that sees it.
            case 105: {
                if (keyPressed(2048)) {
                    isMuted = !isMuted;
                }
                final GameState team = GameState.sideA;
                // 12544 is 8192 | 4096 | 256; on any of these without a hovered button the
                // handicaps are written first. Preset 2 copies cursorX3 and cursorY4. Otherwise
                // shift binds looser than minus, so viewportWidth 7 and blinkTimer 3 give (5 - 7)
                // << 1 = -4 and (3 - 5) << 1 = -4.
                if (keyPressed(12544) && !isSelectPressed) {
                    if (flashTimer2 == 2) {
                        team.handicapA = cursorX3;
                        team.handicapB = cursorY4;
                    }
                    else {
                        team.handicapA = 5 - viewportWidth << 1;
                        team.handicapB = blinkTimer - 5 << 1;
                    }
                    if (keyPressed(8448) && !debugEnabled) {
                        processSelection();
                    }
                    else if (keyPressed(4096)) {
                        if (debugEnabled) {
                            setScreen(3);
                        }
                        if (playMode == 0) {
                            setScreen(debugEnabled ? 3 : 103);
                        }
                        else {
                            setScreen(debugEnabled ? 3 : 114);
                        }
                    }
                }
                // Row 0 cycles homeScore within fileCount and applies it through selectStyle.
                if (currentRow == 0) {
                    if (keyPressed(68)) {
                        if (keyPressed(4)) {
                            homeScore = wrapIndex(++homeScore, fileCount);
                        }
                        else {
                            homeScore = wrapIndex(--homeScore, fileCount);
                        }
                        team.selectStyle(homeScore);
                        aiEnabled = true;
                    }
                }
                else if (currentRow == 1) {
                    // Row 1 steps the preset 0..4; each preset gives viewportWidth and blinkTimer
                    // values that add up to 10, from 0 / 10 to 10 / 0.
                    flashTimer2 = stepWrapped(64, 4, flashTimer2, 5, true);
                    if (flashTimer2 == 4) {
                        blinkTimer = 0;
                        viewportWidth = 10;
                    }
                    else if (flashTimer2 == 3) {
                        blinkTimer = 3;
                        viewportWidth = 7;
                    }
                    else if (flashTimer2 == 2) {
                        blinkTimer = (viewportWidth = 5);
                    }
                    else if (flashTimer2 == 1) {
                        viewportWidth = 3;
                        blinkTimer = 7;
                    }
                    else if (flashTimer2 == 0) {
                        viewportWidth = 0;
                        blinkTimer = 10;
                    }
                }
                // The row cursor moves between 0 and 1 after the row's own keys are handled, so a
                // key acts on the row that was current before the move.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                // Button 1 opens screen 51 with activeSide left as it was; button 2 has no action
                // here.
                if (keyPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 1) {
                        setScreen(51);
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Result screen; the menuOpen block runs once per result (screen 139 sets menuOpen
            // before showing 106) and never in free play or when gameMode3 is 1.
            case 106: {
                if (menuOpen && gameMode3 != 1 && playMode != 0) {
                    menuOpen = false;
                    if (GameState.sideA.score > GameState.sideB.score) {
                        finalGain = 3;
                    }
                    else if (GameState.sideA.score == GameState.sideB.score) {
                        finalGain = 2;
                    }
                    else {
                        finalGain = 1;
                    }
                    if (extraFlags == null) {
                        extraFlags = new byte[10];
                    }
                    // First result: each entry is randomRange(-1, 1) * 100. Later results take a
                    // running mean, (val * 100 + old * n) / (n + 1); with n 2, old 50 and val 1
                    // that is 200 / 3 = 66. Values stay within -100..100, so the byte cast keeps
                    // them.
                    for (int k = 0; k < 10; ++k) {
                        if (consecutiveWins == 0) {
                            extraFlags[k] = (byte)(randomRange(-1, 1) * 100);
                        }
                        else {
                            final byte val = (byte)randomRange(-1, 1);
                            extraFlags[k] = (byte)((val * 100 + extraFlags[k] * consecutiveWins) / (consecutiveWins + 1));
                        }
                    }
                    // 3 - finalGain gives offset 0 for a win, 1 for a draw and 2 for a loss, so a
                    // win for icon 4 raises savedState[12].
                    if (savedState[3 * iconIndex[teamOrder[0]] + 3 - finalGain] < 255) {
                        ++savedState[3 * iconIndex[teamOrder[0]] + 3 - finalGain];
                    }
                    // playMode 1 progress. Slot 2 uses hasBonus5 so that some stages take two
                    // results: the first sets the flag and the second moves on. For example, 2
                    // wins with no flag sets the flag and stays at 2, while 1 win with the flag
                    // drops to 0 and keeps the flag.
                    if (playMode == 1) {
                        prepareRound();
                        if (saveSlot == 2) {
                            if (consecutiveWins == 0 && hasBonus5) {
                                consecutiveWins += 3;
                                hasBonus5 = false;
                            }
                            else if (consecutiveWins == 2 || (consecutiveWins < 2 && consecutiveWins >= 0 && hasBonus5)) {
                                if (hasBonus5) {
                                    --consecutiveWins;
                                }
                                hasBonus5 = true;
                            }
                            else if (consecutiveWins > 2 && consecutiveWins < 6 && !hasBonus5) {
                                hasBonus5 = true;
                            }
                            else {
                                ++consecutiveWins;
                                hasBonus5 = false;
                            }
                        }
                        else {
                            ++consecutiveWins;
                        }
                        // With isBonusBoard 1, the count jumps from 3 to 4.
                        if (consecutiveWins == 3 && isBonusBoard == 1) {
                            ++consecutiveWins;
                        }
                        // Progress is saved only below 7 and only while blockedMove is false.
                        if (consecutiveWins < 7 && !blockedMove) {
                            syncRecordStore(true, "cl_sav" + saveSlot);
                        }
                    }
                    else {
                        ++consecutiveWins;
                        computeCellStats();
                        syncRecordStore(true, "cl_sav" + saveSlot);
                    }
                }
                // Confirm: in gameMode3 1 the sides swap (turnSide 0 becomes 1, and both flipped
                // flags invert) and a new phase starts in place, with no setScreen call.
                if (keyPressed(8448) && !isConfirming) {
                    listChoice = 0;
                    isFiring = false;
                    selectedTeamIdx = 0;
                    if (gameMode3 == 1) {
                        GameState.turnSide = 1 - GameState.turnSide;
                        GameState.sideA.flipped = !GameState.sideA.flipped;
                        GameState.sideB.flipped = !GameState.sideB.flipped;
                        setScreenState(4);
                        GameState.startPhase(2, GameState.turnSide, 0, 1536);
                        nextRound();
                        return;
                    }
                    // Free play counts the result against teamOrder[0] directly at 3 * team + 0, 1
                    // or 2; it then also reaches the final else below, which opens 101 again and
                    // plays sound 12.
                    if (playMode == 0) {
                        setScreen(101);
                        if (GameState.sideA.score > GameState.sideB.score && savedState[3 * teamOrder[0]] < 255) {
                            ++savedState[3 * teamOrder[0]];
                        }
                        else if (GameState.sideA.score == GameState.sideB.score && savedState[3 * teamOrder[0] + 1] < 255) {
                            ++savedState[3 * teamOrder[0] + 1];
                        }
                        else if (savedState[3 * teamOrder[0] + 2] < 255) {
                            ++savedState[3 * teamOrder[0] + 2];
                        }
                    }
                    if (playMode == 1) {
                        // A run ends after 6 rounds on slot 1 and after 7 on the other slots;
                        // before that, screen 115 opens.
                        final int lastRound = (saveSlot == 1) ? 6 : 7;
                        if (consecutiveWins == lastRound) {
                            updateMoveSelection();
                        }
                        else {
                            setScreen(115);
                        }
                    }
                    else if (playMode == 2) {
                        confirmSelection();
                    }
                    else {
                        setScreen(101);
                        playSound(12);
                    }
                    syncSaveData(true);
                }
                else if (keyPressed(8448) && isConfirming) {
                    isConfirming = false;
                }
                // While isFiring, bit 4 steps selectedTeamIdx through 0..1 and resets
                // frameCounter; outside gameMode3 1 it also plays sound 14 and returns.
                if (isFiring) {
                    selectedTeamIdx = stepWrapped(4, 4, selectedTeamIdx, 2, true);
                    if (keyPressed(4)) {
                        frameCounter = 0;
                        if (gameMode3 != 1) {
                            playSound(14);
                            return;
                        }
                    }
                }
                break;
            }
            // Screens 111 and 122 run one call on every pass and return, so they act as hand-off
            // states.
            case 111: {
                updateMoveSelection();
                return;
            }
            case 112: {
                if (keyPressed(8448)) {
                    // The cells for the current mode and slot are cleared before the red cards are
                    // written back, so the written data matches the cleared state.
                    clearCellsFor(playMode, saveSlot);
                    syncRedCards(true, playMode, saveSlot);
                    drawMenuFrame = true;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 113: {
                if (keyPressed(8192)) {
                    lastSlot = saveSlot;
                    // The cleared slot is recorded in pageMapping before its "cl_sav" store is
                    // deleted.
                    pageMapping[lastSlot << 1] = 1;
                    pageMapping[(lastSlot << 1) + 1] = iconIndex[teamOrder[0]];
                    deleteStore("cl_sav" + saveSlot);
                    // Slots 0..2 return to the main menu and the others go to 123; for 123, a
                    // playing sound is given 100 ms before it is stopped, then sound 9 starts.
                    setScreen((saveSlot <= 2) ? 101 : 123);
                    if (((saveSlot <= 2) ? 101 : 123) == 123) {
                        if (isSoundPlaying()) {
                            try {
                                Thread.sleep(100L);
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                        randomRange(0, 1);
                        playSound(9);
                    }
                    spriteBank = null;
                    updateTouchHistory();
                    resetAnimTick();
                    actionPending = false;
                    return;
                }
                break;
            }
            // Screens 126 and 114 share this handler; only tab 1 checks which of the two is
            // active.
            case 126:
            case 114: {
                if (keyPressed(8448) && !isActionPending) {
                    // Random match settings: roll 1 gives difficulty2 1, rolls 0 and 5 (roll % 5
                    // == 0) give 2, and any other roll gives 0; bonusLevel is 1 whenever
                    // difficulty2 is non-zero.
                    cardBudget = randomRange(0, 3);
                    difficultyIndex = randomRange(0, 6);
                    final int roll = randomRange(0, 9);
                    difficulty2 = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0);
                    bonusLevel = (difficulty2 > 0) ? 1 : 0;
                    if (hasContinue) {
                        hasContinue = false;
                    }
                    if (playMode == 2) {
                        buildPath();
                    }
                    else if (playMode == 1 && consecutiveWins > 3) {
                        buildPairTable();
                    }
                    setScreen(104);
                }
                else if (keyPressed(4096)) {
                    setScreen(101);
                    if (activeCount > 0) {
                        activeCount = 0;
                        hasContinue = false;
                    }
                }
                // With activeCount above 0 the cursor moves through seven columns, 0..6, wrapped
                // by hand.
                if (activeCount > 0) {
                    if (keyPressed(1)) {
                        columnCursor = ((columnCursor <= 0) ? 6 : --columnCursor);
                    }
                    else if (keyPressed(16)) {
                        columnCursor = ((columnCursor >= 6) ? 0 : ++columnCursor);
                    }
                }
                else if (playMode == 1) {
                    // In playMode 1 rows step through cellCount / 4 without wrapping; otherwise
                    // there are two rows of cellCount / 2 - 3 columns, 13 when cellCount is 32.
                    currentRow = stepWrapped(64, 4, currentRow, cellCount >> 2, false);
                }
                else {
                    currentRow = stepWrapped(64, 4, currentRow, 2, true);
                    columnCursor = stepWrapped(1, 16, columnCursor, (cellCount >> 1) - 3, true);
                }
                if (keyPressed(8448) && isActionPending) {
                    // Tab 2 cycles activeCount through 0..3 and hasContinue follows whether it is
                    // non-zero; the sound also plays when the count wraps back to 0 while
                    // hasContinue is still set.
                    if (activeTab == 2) {
                        activeCount = ++activeCount % 4;
                        columnCursor = 0;
                        if (activeCount != 0 || hasContinue) {
                            playSound(14);
                        }
                        if (activeCount == 0) {
                            hasContinue = false;
                        }
                        else {
                            hasContinue = true;
                        }
                    }
                    else if (activeTab == 1) {
                        if (gameState == 114) {
                            if (playMode == 1) {
                                // Both round flags become true after more than 2 wins, unless slot
                                // 2 has neither hasBonus5 nor exactly 6 wins.
                                isFirstRound = (isSecondRound = (consecutiveWins > 2 && (saveSlot != 2 || hasBonus5 || consecutiveWins == 6)));
                                if (consecutiveWins == 7) {
                                    ++consecutiveWins;
                                    updateMoveSelection();
                                }
                                else {
                                    setScreen(116);
                                    buildPairTable();
                                    inBattle = (consecutiveWins >= 3);
                                }
                            }
                            else if (consecutiveWins == (cellCount >> 1) - 1) {
                                ++consecutiveWins;
                                confirmSelection();
                            }
                            else {
                                setScreen(116);
                                buildPath();
                            }
                            // firstSide is 0 when isPlayerTurn is set and 1 otherwise, and
                            // secondSide is always the other one.
                            GameState.secondSide = 1 - (GameState.firstSide = (isPlayerTurn ? 0 : 1));
                        }
                        else {
                            // On screen 126 tab 1 goes to screen 112 when blockedMove is set, and
                            // otherwise continues to updateMoveSelection.
                            activeCount = 0;
                            if (blockedMove) {
                                setScreen(112);
                            }
                            else {
                                updateMoveSelection();
                            }
                        }
                        if (activeCount > 0) {
                            activeCount = 0;
                            hasContinue = false;
                        }
                    }
                    else if (activeTab == 3) {
                        // previousState 110 makes screen 139 take its tournament-reset branch on
                        // yes and return to confirmIndex on no.
                        setScreen(139);
                        previousState = 110;
                    }
                    else if (activeTab == 0 && hasContinue) {
                        hasContinue = false;
                        activeCount = 0;
                    }
                    isActionPending = false;
                    return;
                }
                break;
            }
            case 115: {
                if (keyPressed(8448)) {
                    currentRow = 0;
                    // Early playMode 1 rounds without hasBonus5 rebuild the pair table and go to
                    // 126 before the save handling below.
                    if (consecutiveWins < 3 && playMode == 1 && !hasBonus5) {
                        buildPairTable();
                        setScreen(126);
                        return;
                    }
                    try {
                        // With blockedMove on slots 0 and 1 the save store is deleted, and a
                        // failed delete is ignored.
                        if (blockedMove && (saveSlot == 1 || saveSlot == 0)) {
                            RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                        }
                    }
                    catch (Exception ex) {}
                    if (playMode == 1) {
                        updateMoveSelection();
                        return;
                    }
                    setScreen(114);
                    break;
                }
                break;
            }
            case 116: {
                if (keyPressed(4096)) {
                    setScreen(101);
                }
                else if (keyPressed(8448) && !isActionPending) {
                    // Same random match settings as screens 114 and 126, rolled again on each new
                    // confirm.
                    cardBudget = randomRange(0, 3);
                    difficultyIndex = randomRange(0, 6);
                    final int roll = randomRange(0, 9);
                    difficulty2 = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0);
                    bonusLevel = (difficulty2 > 0) ? 1 : 0;
                    setScreen(104);
                }
                if (keyPressed(8448) && isActionPending) {
                    // Tab 2 returns to 114 and cycles activeCount there; tab 0 just returns to
                    // 114.
                    if (activeTab == 2) {
                        setScreen(114);
                        activeCount = ++activeCount % 4;
                        columnCursor = 0;
                        if (activeCount != 0 || hasContinue) {
                            playSound(14);
                        }
                        if (activeCount == 0) {
                            hasContinue = false;
                        }
                        else {
                            hasContinue = true;
                        }
                    }
                    else if (activeTab == 3) {
                        setScreen(139);
                        previousState = 110;
                    }
                    else if (activeTab == 0) {
                        setScreen(114);
                    }
                    isActionPending = false;
                    return;
                }
                break;
            }
            case 119: {
                if (keyPressed(4096)) {
                    pendingName = null;
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                }
                if (keyPressed(8448) && isMenuPending) {
                    // cameraY keeps the cursor across these screens: leaving stores cameraX in
                    // cameraY, and returning to 120 copies cameraY back into both cameraX and
                    // currentRow.
                    if (activeSubTab == 0) {
                        pendingName = null;
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                    }
                    else if (activeSubTab == 2) {
                        playSound(3);
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 120: {
                // special is 1 in menuMode 2 or 6 or with autoPlay2, and then every option number
                // is raised by 3, so the first three toggles cannot be reached.
                final int special = (menuMode == 2 || menuMode == 6 || autoPlay2) ? 1 : 0;
                int option = floorLog2(confirmFlag);
                if (menuMode == 2 || menuMode == 6 || autoPlay2) {
                    option += 3;
                }
                if (keyPressed(68)) {
                    if (option == 0) {
                        isAutoAim = !isAutoAim;
                    }
                    else if (option == 1) {
                        isVibrateOn = !isVibrateOn;
                    }
                    else if (option == 2) {
                        hintVisible = !hintVisible;
                    }
                    else if (option == 3) {
                        // Option 3 flips hasBonus2; turning it on plays sound 13 or 12 depending
                        // on isExtraAllowed, and turning it off stops sound.
                        if (hasBonus2 = !hasBonus2) {
                            if (isExtraAllowed) {
                                playSound(13);
                            }
                            else {
                                playSound(12);
                            }
                        }
                        else {
                            try {
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else if (option == 4) {
                        // Option 4 flips autoPlay, stops sound when it turns on, and plays sound 3
                        // either way.
                        if (autoPlay = !autoPlay) {
                            try {
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                        playSound(3);
                    }
                    // confirmFlag is cleared and the settings are saved after every toggle.
                    confirmFlag = 0;
                    syncSaveData(true);
                }
                // Options above 4 are navigation entries: 5 opens 148 (or 121 when previousState
                // is 3), 6 opens 121, 7 opens 102 with previousState 120 so that it comes back
                // here, and 8 opens 119 with colCount 2.
                if (option > 4 && (keyPressed(8448) || (keyPressed(8448) && special != 0)) && !isMenuPending) {
                    syncSaveData(true);
                    if (previousState == 3) {
                        if (option < 5 && special == 0) {
                            setScreen(debugEnabled ? 3 : 101);
                        }
                        else if (option == 5) {
                            cameraY = cameraX;
                            playSound(3);
                            setScreen(121);
                        }
                    }
                    else if (option < 5 && special == 0) {
                        setScreen(debugEnabled ? 3 : 101);
                    }
                    else if (option == 5) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (option == 6) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    // With special set and row 1 current, the screen goes to 121 after any of the
                    // moves above.
                    if (special != 0 && currentRow == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    else if (option == 7) {
                        cameraY = cameraX;
                        setScreen(102);
                        previousState = 120;
                    }
                    else if (option == 8) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                }
                else if (keyPressed(8448) && isMenuPending) {
                    // Tab bar: subtabs 2, 1 and 3 store the cursor and open 148, 121 and 119.
                    if (activeSubTab == 2) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                    isMenuPending = false;
                }
                // The back key saves first, then leaves for screen 3 with debugEnabled or for the
                // main menu otherwise.
                if (keyPressed(4096)) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                    return;
                }
                break;
            }
            case 121: {
                if (keyPressed(4096)) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                }
                if (keyPressed(8448) && isMenuPending) {
                    // Same tab routing as the other settings screens, except that subtab 0 reopens
                    // 120 with the saved cursor.
                    if (activeSubTab == 0) {
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                        playSound(3);
                    }
                    else if (activeSubTab == 2) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 122: {
                confirmSelection();
                return;
            }
            case 124: {
                if (keyPressed(8448)) {
                    if (currentRow == 0) {
                        // Row 0 with lineupIndex 0 waits 800 ms, resets, refills keyMap with 0..15
                        // twice over 32 entries, clears answerIndexes and queues screen 101 in
                        // nextState.
                        if (lineupIndex == 0) {
                            try {
                                Thread.sleep(800L);
                            }
                            catch (Exception ex) {}
                            reset();
                            for (int k = 0; k < 32; ++k) {
                                keyMap[k] = (byte)(k % 16);
                                if (k < answerIndexes.length) {
                                    answerIndexes[k] = -1;
                                }
                            }
                            nextState = 101;
                            debugEnabled = false;
                        }
                        else if (lineupIndex == 1 && keyPressed(8448)) {
                            stopGame();
                        }
                    }
                    else if (gameState == 124) {
                        // Row 1 leaves only when lastX, touchX and aiMinX each plus 55 is at most
                        // 320.
                        if (lastX + 55 <= 320 && touchX + 55 <= 320 && aiMinX + 55 <= 320) {
                            setScreen(debugEnabled ? 3 : 101);
                        }
                    }
                    else {
                        setScreen(debugEnabled ? 3 : 101);
                    }
                    // Every 8448 press on this screen plays sound 3 and blocks for 700 ms,
                    // whichever branch ran.
                    playSound(3);
                    try {
                        Thread.sleep(700L);
                    }
                    catch (Exception ex) {}
                }
                // Stepping currentRow after the press means a press acts on the row that was
                // shown.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                break;
            }
            case 125: {
                // 4352 is 4096 | 256; either bit releases spriteBank.
                if (keyPressed(4352)) {
                    spriteBank = null;
                    return;
                }
                break;
            }
            case 129: {
                // Rows wrap within 3 for dialogType 0 and within 2 otherwise, and the save flags
                // are cleared on every pass.
                currentRow = stepWrapped(1, 16, currentRow, (dialogType == 0) ? 3 : 2, true);
                audioReady = (hasSave = false);
                if (keyPressed(8448)) {
                    consecutiveWins = 0;
                    // dialogType 0 picks a playMode 1 slot equal to the row, with the bonus board
                    // only for slot 1; dialogType 1 maps rows to slots 3 and 4 and sets up 32
                    // cells and a pair matrix for playMode 2.
                    if (dialogType == 0) {
                        playMode = 1;
                        if ((saveSlot = currentRow) == 1) {
                            isBonusBoard = 1;
                        }
                        else {
                            isBonusBoard = 0;
                        }
                    }
                    else {
                        isBonusBoard = 0;
                        saveSlot = currentRow + 3;
                        if (currentRow == -1) {
                            playMode = 1;
                        }
                        else {
                            playMode = 2;
                            cellCount = 32;
                            cursorSlot = 0;
                            allocPairMatrix();
                        }
                    }
                    // flagBlink is cleared just before syncRecordStore and tested right after it,
                    // so a true value here comes from that call.
                    flagBlink = false;
                    syncRecordStore(false, "cl_sav" + saveSlot);
                    if (flagBlink && consecutiveWins >= 0) {
                        if (flagBlink && consecutiveWins >= 0) {
                            // A found save resumes: slots up to 2 go to updateMoveSelection and
                            // the others to confirmSelection, then each of the 11 sideA players
                            // gets its cost from getCardCost.
                            if (saveSlot <= 2) {
                                updateMoveSelection();
                            }
                            else {
                                confirmSelection();
                            }
                            loadUnit(0, iconIndex[currentTile], 0);
                            if (playMode == 1 || playMode == 2) {
                                syncRedCards(false, playMode, saveSlot);
                                for (int l = 0; l < 11; ++l) {
                                    GameState.sideA.players[l].cost = getCardCost(l, playMode, saveSlot);
                                }
                            }
                        }
                    }
                    else {
                        // A new run: slot 1 uses 16 cells and slots 0 and 2 use 32; slots 3 and 4
                        // use 32 - (isBonusBoard << 4), which is 16 when isBonusBoard is 1.
                        cellCount = 32;
                        if (saveSlot <= 2) {
                            cellCount = ((saveSlot == 1) ? 16 : 32);
                            resetState();
                            hasBonus5 = (inBattle = false);
                        }
                        else {
                            hasSave = true;
                            itemCount = 3;
                            cellCount = 32 - (isBonusBoard << 4);
                            allocPairMatrix();
                            clearTiles();
                            resetBoard();
                            buildPairMatrix();
                        }
                        setScreen(123);
                        itemCount = 3;
                        audioReady = true;
                        itemCount = 3;
                        clearCounters();
                    }
                }
                if (keyPressed(4096)) {
                    // Backing out resets saveSlot to 0.
                    saveSlot = 0;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 131: {
                // menuMode and exitRequested are cleared on every pass, so they keep the values
                // set below only after a confirm.
                menuMode = 0;
                exitRequested = false;
                if (keyPressed(8448)) {
                    loadUnit(0, 1, 0);
                    loadUnit(1, 1, 1);
                    // Row 1 picks side 0 on screen 103 in menuMode 2; any other row sets menuMode
                    // 6, uses the row as GameState.variant and goes to screen state 6 at
                    // difficulty 3.
                    if (currentRow == 1) {
                        exitRequested = true;
                        menuMode = 2;
                        drawBottom = true;
                        isAutoAim = false;
                        setScreen(103);
                    }
                    else {
                        exitRequested = false;
                        menuMode = 6;
                        drawBottom = true;
                        GameState.variant = currentRow;
                        difficulty = 3;
                        setScreenState(6);
                    }
                    dialogResult = randomRange(0, 1);
                    // variantLevel is 2 for variant 0 and 1 for any other variant.
                    if (GameState.variant == 0) {
                        GameState.variantLevel = 2;
                    }
                    else {
                        GameState.variantLevel = 1;
                    }
                    return;
                }
                if (keyPressed(4096)) {
                    exitRequested = false;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 139: {
                if (keyPressed(8448)) {
                    // Row 0 confirms; what it does depends on previousState.
                    if (currentRow == 0) {
                        playSound(3);
                        if (previousState == 148) {
                            actionPending = true;
                            // Purchase: 3000 is taken from cash and bit selectedSlot of unlockMask
                            // is toggled (slot 3 XORs in 8), then the lock info and cash are
                            // saved.
                            cash -= 3000;
                            unlockMask ^= 1 << selectedSlot;
                            needsUpdate = true;
                            animFrame4 = 2;
                            saveLockInfo(true);
                            syncCashPack(true);
                            setScreen(148);
                        }
                        else if (previousState == 120) {
                            if (message != null && !message.equals("0")) {
                                try {
                                    stopSound();
                                    try {
                                        new Thread(new NetworkTask()).start();
                                    }
                                    catch (Exception ex) {}
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else {
                            // Tournament reset: clears the cells, rewrites the red cards, rebuilds
                            // the slot layout, deletes the "cl_sav" store and returns to slot
                            // selection.
                            if (previousState == 110) {
                                clearCellsFor(playMode, saveSlot);
                                syncRedCards(true, playMode, saveSlot);
                                cellCount = (saveSlot == 1) ? 16 : 32;
                                resetState();
                                hasBonus5 = (inBattle = false);
                                try {
                                    if (saveSlot == 0) {
                                        RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                                    }
                                    else {
                                        RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                                    }
                                }
                                catch (Exception ex) {}
                                gameMode = 0;
                                levelIndex = 0;
                                setScreen(129);
                                return;
                            }
                            if (saveSlot == 2) {
                                if (consecutiveWins >= 3 && !hasBonus5) {
                                    // (row << 2) + col covers each of cellCount / 4 rows of 4, so
                                    // every cell has stats columns 5 and 6 zeroed.
                                    for (int row = 0; row < cellCount / 4; ++row) {
                                        for (int col = 0; col < 4; ++col) {
                                            cellStats[(row << 2) + col][5] = 0;
                                            cellStats[(row << 2) + col][6] = 0;
                                        }
                                    }
                                }
                            }
                            // Records a 0 to 3 result for sideA and sets menuOpen, so screen 106
                            // handles this result once.
                            clearCellsFor(playMode, saveSlot);
                            syncRedCards(true, playMode, saveSlot);
                            resetBoards();
                            GameState.sideA.score = (pointsEarned = 0);
                            GameState.sideB.score = 3;
                            gameMode3 = 99;
                            setupRound();
                            buildIcons();
                            menuOpen = true;
                            setScreen(106);
                        }
                    }
                    else {
                        // Row 1 returns to the screen that opened the dialog; the previousState
                        // 148 case plays sound 3 twice unless confirmIndex is 139.
                        if (previousState == 148) {
                            setScreen(148);
                            if (confirmIndex != 139) {
                                playSound(3);
                            }
                        }
                        else if (previousState == 3) {
                            setScreen(3);
                        }
                        else if (previousState == 110) {
                            setScreen(confirmIndex);
                        }
                        else if (previousState == 120) {
                            setScreen(120);
                        }
                        else {
                            setScreen(105);
                        }
                        playSound(3);
                    }
                }
                else if (keyPressed(4096)) {
                    // The back key returns to 114 for the tournament-reset dialog, leaves the
                    // screen unchanged when opened from 147, and otherwise opens 105.
                    if (previousState == 110) {
                        setScreen(114);
                    }
                    else {
                        if (previousState == 147) {
                            break;
                        }
                        setScreen(105);
                    }
                    playSound(3);
                }
                else if (keyPressed(16) || keyPressed(1)) {
                    // Moving with 16 or 1 sets dialogShown before the row step below.
                    dialogShown = true;
                }
                // Row stepping always runs, then the method returns.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                return;
            }
            case 146: {
                // Entering screen 146 forces menuMode and saveSlot to 0 on every pass.
                menuMode = (saveSlot = 0);
                if (keyPressed(16)) {
                    currentRow = wrapIndex(++currentRow, 2);
                    aiEnabled = true;
                    return;
                }
                if (keyPressed(1)) {
                    currentRow = wrapIndex(--currentRow, 2);
                    aiEnabled = true;
                    return;
                }
                if (keyPressed(8448)) {
                    isPlayerTurn = true;
                    autoPlay2 = false;
                    // Row 0 starts free play like main menu row 0; row 1 opens screen 137.
                    if (currentRow == 0) {
                        setScreen(103);
                        playMode = 0;
                        saveSlot = -1;
                        return;
                    }
                    if (currentRow == 1) {
                        setScreen(137);
                        return;
                    }
                    break;
                }
                if (keyPressed(4096)) {
                    drawMenuFrame = true;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 147: {
                // -252 is a key mask used as it stands; the chosen row becomes selectedSlot before
                // the 139 dialog opens.
                if (keyPressed(-252) && !inMenu) {
                    selectedSlot = currentRow;
                    previousState = 147;
                    setScreen(139);
                }
                if (keyPressed(4096) && !inMenu) {
                    if (!inMenu) {
                        setScreen(148);
                    }
                    cameraX = 0;
                    return;
                }
                break;
            }
            case 148: {
                if (keyPressed(-252) && !isMenuPending) {
                    if (menuChoice != 0 && menuChoice == 1) {}
                }
                else if (keyHeld(-252) && !isMenuPending && menuChoice == 1 && isReadyToBuy && cash >= 3000) {
                    isReadyToBuy = false;
                    selectedSlot = lastScorer;
                    previousState = 148;
                    setScreen(139);
                }
                // The back key is ignored while inMenu is set.
                if (keyPressed(4096) && !inMenu) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                    return;
                }
                if (keyPressed(8448) && isMenuPending) {
                    // Each tab jump also clears inMenu, so the back key works again on this
                    // screen.
                    if (activeSubTab == 0) {
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                        playSound(3);
                        inMenu = false;
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        playSound(3);
                        inMenu = false;
                        setScreen(121);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        if (!hasBonus2) {
                            playSound(3);
                        }
                        setScreen(119);
                        colCount = 2;
                        inMenu = false;
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 149: {
                // The back key returns to the shop screen 148 with cameraX reset to 0.
                if (keyPressed(4096)) {
                    setScreen(148);
                    cameraX = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
}
