/*
 * Converts touch presses, releases and drags into the same synthetic key events and selection
 * changes that the keypad path uses, so one touch routine drives every menu and the in-world
 * scene. The single method first refreshes touch bookkeeping, then branches on screenState and,
 * for screenState 2, again on gameState, hit-testing fixed rectangles with isPressedIn, isTappedIn
 * and inRect before calling keyPressed, keyReleased, playSound or a sub-handler. All of its state
 * is static and shared with the rest of the class; later drawing and key handling read fields such
 * as currentRow, needsUpdate and moveToTouch. Every call ends by ticking the tap cooldown, the
 * forced-repaint counter and the frame counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose working state is almost entirely static, so every call reads and writes the same
 * touch, menu and scene fields no matter which instance makes it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String message;
    /**
     * Added to the Y of every code-grid cell in gameState 103; with the default 30 a cell in row 0
     * is hit-tested at 25 + 30 + 0 + 24 = 79.
     */
    private static int gridTopOffset = 30;
    /**
     * Height of the corner soft-key hit boxes; the bottom-right box starts at 240 minus this, and
     * gameState 106 leaves this strip out of its whole-area tap.
     */
    private static int softKeyHeight;
    /**
     * Read right after projectWithOffset as the projected point; callers subtract cameraX and
     * cameraY to compare it with touch coordinates.
     */
    public static int projectedX;
    public static int projectedY;
    /**
     * Read right after projectScreenCoords as the world position of a touched point, which then
     * becomes the walk target.
     */
    private static int unprojectedX;
    private static int unprojectedY;
    public static long currentTime;
    private static long startTime;
    public static long elapsedTime;
    private static long lastElapsedTime;
    public static int screenState;
    /**
     * When it equals 1, mode 0 also takes the stage 0 whole-area tap and press checks in the scene
     * branch; other modes take them regardless.
     */
    private static int touchState;
    private static Graphics graphics;
    private static int fadeStep;
    private static boolean hasBonus;
    private static boolean dialogShown;
    private static String[] textLines;
    public static boolean soundOn;
    private static int[] frameHeights;
    private static int[] itemStates;
    private static byte[] byteData;
    private static int[] scores;
    private static byte[] dataBuffer;
    /**
     * Cell of the code grid last touched in gameState 103; the code for it is read from codeTables
     * at column + row * 5.
     */
    private static int selectedGridRow;
    private static int selectedGridColumn;
    /**
     * Picks which row of codeTables the gameState 103 grid reads and hit-tests.
     */
    private static int boardIndex;
    private static int cursorAnim;
    private static int[] counters;
    private static int actionMode;
    public static boolean loaded;
    public static int gameState;
    private static int itemCount;
    private static int saveGroup;
    private static int scrollOffset;
    private static Image buttonImage;
    private static Screen currentScreen;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Image cloudImage;
    private static Graphics offscreenGraphics;
    private static int previousState;
    private static int textScrollSpeed;
    private static int listScrollSpeed;
    private static String[] menuLabels;
    public static byte[] byteBuffer;
    private static byte[] tempBuffer;
    private static boolean inBattle;
    private static int columnStart;
    private static int boxWidth;
    private static boolean celebrating;
    private static boolean drawBottom;
    private static boolean canContinue;
    private static int cursorX;
    private static int cursorY;
    private static int animFrame;
    private static int buttonIndex;
    private static int holdFrames;
    private static int drawY;
    private static boolean confirmSilent;
    private static int menuCursor;
    private static byte highlightFlag;
    private static int confirmState;
    private static int hoveredTab;
    /**
     * While set, gameStates 51, 104 and 105 return at once, so no row can change and no key is
     * sent until it clears.
     */
    private static boolean confirmPending;
    private static byte[] extraData;
    /**
     * Moves every gameState 103 grid cell 50 pixels left, the same shift a non-zero playMode
     * applies.
     */
    private static boolean gridShifted;
    /**
     * Row chosen by touch; in scrolled lists it includes listScroll or baseIndex, so it is an
     * index into the whole list rather than a slot on screen.
     */
    private static int currentRow;
    /**
     * Every gameState 101 hit sets this to the same value as currentRow.
     */
    private static int cursorOffset;
    /**
     * Last row that played the hover sound in gameState 51, so the sound plays once per newly
     * entered row instead of on every frame the finger stays there.
     */
    private static int lastHoveredRow;
    /**
     * Picked row of the gameState 103 list; in playMode 2 it is (row + firstVisible) % 16, so
     * screen row 3 with firstVisible 14 gives 1.
     */
    private static int listSelection;
    private static int firstVisible;
    /**
     * Stepped by the arrows in gameStates 102 and 129 and wrapped with wrapIndex over 5 values; a
     * change that survives wrapping is saved with syncSaveData(true).
     */
    private static int levelIndex;
    /**
     * Which teamOrder slot a grid pick fills when loaded is false.
     */
    private static int activeSide;
    /**
     * Codes chosen per side; lastTeamOrder keeps the previous pick so the selection sound plays
     * only when the code really changes, not on every frame of a press.
     */
    private static int[] teamOrder;
    private static int[] lastTeamOrder;
    private static boolean inMenu;
    private static int baseIndex;
    /**
     * While set, touch never starts a walk, and gameState 121 leaves listScrollSpeed as it is.
     */
    static boolean autoPlay;
    private static int levelOffset;
    /**
     * When set, gameStates 51 and 105 skip handleMainMenuInput, so only their own hit tests run.
     */
    private static boolean inputLocked;
    private static boolean selectionChanged;
    private static int[] colorTable;
    /**
     * Directional and action requests read at the end of the screenState 2 branch; each is cleared
     * there once it has been turned into a key press and release pair.
     */
    private static boolean pendingUp;
    private static boolean pendingDown;
    private static boolean pendingBack;
    private static boolean pendingSelect;
    private static boolean pendingRight;
    private static boolean pendingLeft;
    private static boolean isHighlighted;
    /**
     * Set while a mode 1, stage 0 press is held so its sound plays only on the first frame of the
     * hold; a mode 2, stage 0 tap clears it.
     */
    private static boolean tapHeld;
    public static boolean isNavigating;
    /**
     * Decides whether the player walks to targetX and targetY at the end of the screenState 4
     * branch; almost every hit box that fires an action clears it, so one tap never both acts and
     * walks.
     */
    public static boolean moveToTouch;
    /**
     * Touch point plus camera offset, stored next to the unprojected walk target.
     */
    private static int touchWorldX;
    private static int touchWorldY;
    private static int targetY;
    private static int targetX;
    /**
     * Set by a quick tap: under 400 ms, with no drag and the player at the end of its path; any
     * other finished touch away from the player clears it. Passed to every moveTo call.
     */
    public static boolean running;
    /**
     * Press and release points in touch space; a pressX of -1000 is treated as no press when the
     * walk target is chosen.
     */
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean buttonPressed;
    /**
     * Drag start point, used by the marker and mode 4 hit tests so they judge a touch by where it
     * began.
     */
    private static int dragStartX;
    private static int dragStartY;
    /**
     * Current drag point; when both values are positive it replaces the press point, and a dragX
     * of -1000 means there is no drag.
     */
    private static int dragX;
    private static int dragY;
    private static int frameCounter;
    /**
     * While non-zero, gameState 148 only handles its small dismiss box and returns before the tabs
     * are tested.
     */
    private static byte noticeShown;
    private static byte controlMode;
    private static boolean isTouching;
    /**
     * Set when a third consecutive tap on a gameState 103 list row lands while secretEnabled is
     * on.
     */
    private static boolean tripleTapped;
    private static int tapCount;
    private static int softKeyWidth;
    private static int listScrollY;
    private static int lineHeight;
    private static boolean leftKeyHover;
    private static boolean rightKeyHover;
    private static boolean confirmKeyHover;
    private static boolean backKeyHover;
    /**
     * Hit-box sizes around on-screen anchors, reset to 45, 20 and 65 on every screenState 4 pass;
     * a full box is 2 * 45 = 90 wide and 65 + 20 = 85 tall, ending 20 below the anchor.
     */
    private static int touchHalfWidth;
    private static int touchBelow;
    private static int touchAbove;
    /**
     * Point that the player hit box is built around; normally the player's screen position plus 8,
     * or the camera target's plus 15 in modes 4 to 7.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Second anchor, used for the target tap and the mode 4 tap; this method reads it but does not
     * set it.
     */
    private static int otherAnchorX;
    private static int otherAnchorY;
    /**
     * Screen position of the target, or of the focus when there is no target, recomputed each
     * frame in mode 0 and the other modes outside 1 to 8.
     */
    private static int focusScreenX;
    private static int focusScreenY;
    private static int playerScreenX;
    private static int playerScreenY;
    private static int menuButtonWidth;
    private static int menuButtonHeight;
    private static int itemCountMax;
    private static int menuX;
    private static int itemBaseY;
    private static int menuItemCount;
    private static int listWidth;
    private static int columnLeft;
    private static int columnRight;
    private static int rowTop;
    private static int rowStep;
    /**
     * How long the last touch lasted in milliseconds; under 400 counts as a quick tap for choosing
     * running.
     */
    private static long tapDuration;
    public static int markerX;
    public static int markerY;
    private static int itemTotal;
    public static boolean alternateView;
    public static boolean targetTapped;
    private static boolean upArrowHover;
    private static boolean downArrowHover;
    private static boolean dialogOpen;
    private static boolean closeHover;
    private static byte arrowHoverMask;
    private static int listScroll;
    private static int previousRow;
    /**
     * Counts frames the finger has been down outside the top-left soft key in mode 0; most tap
     * actions accept at most 1, so a longer hold is a walk rather than a tap. Every action that
     * fires resets it to 0.
     */
    private static int holdCount;
    public static boolean markerVisible;
    /**
     * Asks for a redraw; repaintFrames can force it true for a few more calls after the branch
     * that set it.
     */
    private static boolean needsUpdate;
    private static int repaintFrames;
    /**
     * Calls left before a target tap may send its key again; modes 1 and 2 restart it at 6 after
     * each tap.
     */
    private static int tapCooldown;
    public static int levelType;
    protected static int cameraX;
    protected static int cameraY;
    private static int[] hudValues;
    private static int[] colorTable2;
    private static int[] paletteColors;
    /**
     * Menu values stepped by arrows and wrapped with wrapIndex: difficultyLevel over 4 values,
     * difficultyIndex over 7, cardBudget over 5 and activeRow over 6.
     */
    static int difficultyLevel;
    private static int bonusLevel;
    static int difficultyIndex;
    static int cardBudget;
    static int activeRow;
    public static boolean isAutoAim;
    /**
     * While set, touches in the scene send -251 around the pads and on the player, and the focus
     * tap no longer sends its -252 pair.
     */
    private static boolean barActive;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int coinCount;
    public static int goldAmount;
    public static int cursorLimit;
    private static int lastCursor;
    public static int lastInput;
    public static int menuMode;
    private static byte[] playerChoices;
    public static int musicTrack;
    public static int gameMode;
    private static int consecutiveWins;
    private static int activeCount;
    private static int scrollLimit;
    public static int playMode;
    private static boolean listShown;
    private static boolean secretEnabled;
    private static boolean popupClosed;
    /**
     * Set in gameState 129 to currentRow for saveGroup 0 or to currentRow + 3 otherwise, and
     * appended to a fixed prefix to name the record store that is synced.
     */
    private static int saveSlot;
    private static boolean hasSave;
    public static boolean mirrored;
    private static boolean saveLocked;
    /**
     * Per-board grids of codes, five columns by six rows, flattened as column + row * 5; -1 marks
     * an empty cell that is never hit-tested.
     */
    private static byte[][] codeTables;
    private static int popupState;
    private static int selectedTab;

    // Translates the current touch state into key presses for the active screen.
    private void handleTouchInput() {
        // Touch bookkeeping is refreshed before any hit test reads the press, release or drag
        // fields below.
        updateTouchTargets();
        if (screenState != 6) {
            isInputBlocked();
        }
        // A live drag overrides the press point, so the hit tests below follow the finger rather
        // than where it first landed; both coordinates must be positive, so a value of -1000
        // leaves the press point unchanged.
        if (dragX > 0 && dragY > 0) {
            pressX = dragX;
            pressY = dragY;
        }
        int itemY = 0;
        // The right soft key fills the bottom-right corner; with a softKeyWidth of 60 and a
        // softKeyHeight of 30 it spans x 260 to 320 and y 210 to 240.
        int rightKeyX = 320 - softKeyWidth;
        int rightKeyY = 240 - softKeyHeight;
        int keyWidth = softKeyWidth;
        int keyHeight = softKeyHeight;
        // screenState 2 dispatches again on gameState, 4 works on the scene through Game, Scene
        // and Controls, and 8 and 10 only wait for a tap; other states take no touch here.
        switch (screenState) {
            case 2:
                switch (gameState) {
                    case 50:
                        // The three tap checks here only play feedback sounds; the key is sent by
                        // the press checks below, so one touch can sound on release and act on
                        // press.
                        if (isTappedIn(50, 200, 45, 35)) {
                            playSound(14);
                        }
                        if (isTappedIn(230, 200, 35, 35)) {
                            playSound(14);
                        }
                        // The right button stays inactive once lastCursor equals cursorLimit; note
                        // the tap sound and the press sound pick sound 3 for opposite controlMode
                        // values.
                        if (isTappedIn(265, 200, 35, 55) && lastCursor != cursorLimit) {
                            if (controlMode == 1) {
                                playSound(3);
                            } else {
                                playSound(14);
                            }
                        }
                        // Each press rectangle sends its key and leaves the switch, so at most one
                        // of the three keys fires per call.
                        if (inRect(pressX, pressY, 50, 200, 45, 35)) {
                            keyPressed(-255);
                            break;
                        }
                        if (inRect(pressX, pressY, 230, 200, 35, 35)) {
                            keyPressed(-244);
                            break;
                        }
                        if (inRect(pressX, pressY, 265, 200, 35, 55) && lastCursor != cursorLimit) {
                            if (controlMode == 0) {
                                playSound(3);
                            } else {
                                playSound(14);
                            }
                            keyPressed(-252);
                        }
                        break;
                    case 51: {
                        if (confirmPending) {
                            return;
                        }
                        // Twelve row boundaries rowStep apart; row n spans strictly between
                        // rowBounds[n] and rowBounds[n + 1], so a touch exactly on a boundary hits
                        // no row. With rowTop 40 and rowStep 30, row 2 takes y 101 to 129.
                        int[] rowBounds = {rowTop, rowTop + rowStep, rowTop + 2 * rowStep, rowTop + 3 * rowStep,
                                rowTop + 4 * rowStep, rowTop + 5 * rowStep, rowTop + 6 * rowStep, rowTop + 7 * rowStep,
                                rowTop + 8 * rowStep, rowTop + 9 * rowStep, rowTop + 10 * rowStep, rowTop + 11 * rowStep};
                        // On-screen slot of the selected row, since baseIndex is the first list
                        // index on screen.
                        int rowSlot = currentRow - baseIndex;
                        if (rowSlot > rowBounds.length) {
                            return;
                        }
                        // A release inside the row already selected confirms it before the hover
                        // logic can move the selection; popupClosed suppresses the key, but the
                        // touch is still consumed by the return.
                        if (releaseY > rowBounds[rowSlot] && releaseY < rowBounds[rowSlot + 1] && releaseX > columnLeft
                                && releaseX < columnRight) {
                            if (!popupClosed) {
                                keyPressed(-252);
                            }
                            return;
                        }
                        // While the finger is down, or on release, inside the column, the row
                        // under it becomes current; only the first six slots are tested, and the
                        // hover sound plays once per newly entered row.
                        if (pressX > columnLeft && pressX < columnRight && isTouching
                                || releaseX > columnLeft && releaseX < columnRight) {
                            for (int row = 0; row < 6; row++) {
                                if (pressY > rowBounds[row] && pressY < rowBounds[row + 1] && isTouching
                                        || releaseY > rowBounds[row] && releaseY < rowBounds[row + 1]) {
                                    currentRow = row + baseIndex;
                                    selectionChanged = true;
                                    if (lastHoveredRow != currentRow) {
                                        playSound(14);
                                        lastHoveredRow = currentRow;
                                    }
                                }
                            }
                        }
                        if (releaseY > rowBounds[rowSlot] && releaseY < rowBounds[rowSlot + 1] && releaseX > columnLeft
                                && releaseX < columnRight) {
                            if (!popupClosed) {
                                keyPressed(-252);
                            }
                            return;
                        }
                        if (!inputLocked) {
                            handleMainMenuInput();
                        }
                        break;
                    }
                    case 101:
                        // gameState 101 tests each button as a press first, which highlights it
                        // and asks for two repaint frames, then as a tap, which selects its row
                        // and sends -252. Every hit leaves the switch, so the first matching
                        // rectangle in this order wins; the main buttons map to rows 0, 2, 3, 4, 5
                        // and 8.
                        buttonPressed = false;
                        if (isPressedIn(5, 35, 180, 80)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            cursorOffset = 0;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(5, 116, 180, 96)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 2;
                            cursorOffset = 2;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 35, 128, 66)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 3;
                            cursorOffset = 3;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 168, 128, 44)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 4;
                            cursorOffset = 4;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 103, 128, 63)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 5;
                            cursorOffset = 5;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(275, 0, 45, 30)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 8;
                            cursorOffset = 8;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(5, 35, 180, 80)) {
                            currentRow = 0;
                            cursorOffset = 0;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 35, 128, 66)) {
                            currentRow = 3;
                            cursorOffset = 3;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(5, 116, 180, 96)) {
                            currentRow = 2;
                            cursorOffset = 2;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 168, 128, 44)) {
                            currentRow = 4;
                            cursorOffset = 4;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 103, 128, 63)) {
                            currentRow = 5;
                            cursorOffset = 5;
                            keyPressed(-252);
                            break;
                        }
                        // The bottom corner buttons are tested after the main taps, map to rows 7
                        // and 6, and set leftKeyHover or rightKeyHover while held.
                        if (isPressedIn(0, 205, 65, 35)) {
                            currentRow = 7;
                            cursorOffset = 7;
                            leftKeyHover = true;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(0, 205, 65, 35)) {
                            currentRow = 7;
                            cursorOffset = 7;
                            keyPressed(-252);
                            break;
                        }
                        if (isPressedIn(265, 200, 55, 40)) {
                            currentRow = 6;
                            cursorOffset = 6;
                            rightKeyHover = true;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(265, 200, 55, 40)) {
                            currentRow = 6;
                            cursorOffset = 6;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(275, 0, 45, 30)) {
                            currentRow = 8;
                            cursorOffset = 8;
                            keyPressed(-252);
                            break;
                        }
                        // No button is under the finger, so the highlight and both corner hover
                        // flags are dropped instead of lingering from an earlier frame.
                        needsUpdate = false;
                        rightKeyHover = false;
                        leftKeyHover = false;
                        break;
                    case 102: {
                        // Lists longer than six entries show four rows and get scroll arrows;
                        // shorter lists show every row, so visibleRows equals itemTotal and the
                        // arrow block is skipped.
                        int rowWidth = listWidth - 30;
                        int visibleRows = itemTotal > 6 ? 4 : itemTotal;
                        if (visibleRows != itemTotal) {
                            previousRow = currentRow;
                            upArrowHover = false;
                            downArrowHover = false;
                            needsUpdate = false;
                            // Scrolling wraps: the up arrow at scroll 0 jumps to itemTotal - 5 and
                            // the down arrow at itemTotal - 5 jumps back to 0, so with 9 items
                            // listScroll runs 0 to 4.
                            if (isPressedIn(180, 18, 60, 30)) {
                                upArrowHover = true;
                            } else if (isTappedIn(180, 18, 60, 30)) {
                                if (listScroll > 0) {
                                    playSound(14);
                                    listScroll--;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                } else {
                                    playSound(14);
                                    listScroll = itemTotal - 5;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                }
                            } else if (isPressedIn(180, 158, 60, 30)) {
                                downArrowHover = true;
                            } else if (isTappedIn(180, 158, 60, 30)) {
                                if (listScroll < itemTotal - 5) {
                                    playSound(14);
                                    listScroll++;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                } else {
                                    playSound(14);
                                    listScroll = 0;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                }
                            }
                        }
                        // First row Y depends on playMode and the screen that led here: 91 by
                        // default, or in playMode 0 either 73 after state 120 or 45 otherwise;
                        // rows are 29 pixels apart.
                        int rowY = 91;
                        if (playMode == 0) {
                            if (previousState == 120) {
                                rowY = 73;
                            } else {
                                rowY = 45;
                            }
                        }
                        boolean rowHit = false;
                        boolean decrease = false;
                        boolean increase = false;
                        int row = 0;
                        // A press highlights the row under the finger and stops; a tap selects the
                        // row and also checks whether it landed on the left or right arrow in it.
                        // The arrow boxes start 5 pixels above the row and are 30 + lineHeight - 7
                        // tall, e.g. 35 tall for a lineHeight of 12.
                        while (row < visibleRows) {
                            if (isPressedIn(30, rowY, rowWidth, 22)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = row + listScroll;
                                break;
                            }
                            if (!isTappedIn(30, rowY, rowWidth, 22)) {
                                rowY += 29;
                                row++;
                                continue;
                            }
                            int arrowHeight = 30 + lineHeight - 7;
                            if (isTappedIn(123, rowY - 5, 60, arrowHeight)) {
                                decrease = true;
                                increase = false;
                            } else if (isTappedIn(231, rowY - 5, 60, arrowHeight)) {
                                increase = true;
                                decrease = false;
                            }
                            currentRow = row + listScroll;
                            rowHit = true;
                            break;
                        }
                        // A tapped arrow steps the value of the selected row by one and wraps it
                        // with wrapIndex: levelIndex over 5, gameMode over 6, levelOffset over 2,
                        // difficultyIndex over 7, difficultyLevel over 4, bonusLevel over 3,
                        // cardBudget over 5 and activeRow over 6, while row 7 toggles isAutoAim.
                        // Only the first two rows save a change.
                        if (rowHit) {
                            if (currentRow == 0) {
                                int oldLevelIndex = levelIndex;
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --levelIndex;
                                    } else {
                                        value = ++levelIndex;
                                    }
                                    levelIndex = wrapIndex(value, 5);
                                }
                                // Compared with the value from before the step, so saving happens
                                // only when wrapping leaves a different index.
                                if (oldLevelIndex != levelIndex) {
                                    syncSaveData(true);
                                }
                            }
                            if (currentRow == 1) {
                                int oldGameMode = gameMode;
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --gameMode;
                                    } else {
                                        value = ++gameMode;
                                    }
                                    gameMode = wrapIndex(value, 6);
                                }
                                if (oldGameMode != gameMode) {
                                    syncSaveData(true);
                                }
                            } else if (currentRow == 2) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --levelOffset;
                                    } else {
                                        value = ++levelOffset;
                                    }
                                    levelOffset = wrapIndex(value, 2);
                                }
                            } else if (currentRow == 3) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --difficultyIndex;
                                    } else {
                                        value = ++difficultyIndex;
                                    }
                                    difficultyIndex = wrapIndex(value, 7);
                                }
                            } else if (currentRow == 4) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --difficultyLevel;
                                    } else {
                                        value = ++difficultyLevel;
                                    }
                                    difficultyLevel = wrapIndex(value, 4);
                                }
                            } else if (currentRow == 5) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --bonusLevel;
                                    } else {
                                        value = ++bonusLevel;
                                    }
                                    bonusLevel = wrapIndex(value, 3);
                                }
                            } else if (currentRow == 6) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --cardBudget;
                                    } else {
                                        value = ++cardBudget;
                                    }
                                    cardBudget = wrapIndex(value, 5);
                                }
                            } else if (currentRow == 7) {
                                if (decrease || increase) {
                                    isAutoAim = !isAutoAim;
                                }
                            } else if (currentRow == 8 && (decrease || increase)) {
                                int value;
                                if (decrease) {
                                    value = --activeRow;
                                } else {
                                    value = ++activeRow;
                                }
                                activeRow = wrapIndex(value, 6);
                            }
                        }
                        // The shared menu handler runs after any change made here, whether or not
                        // a row was tapped.
                        handleMainMenuInput();
                        break;
                    }
                    case 103:
                        // gameState 103 keeps repainting while the close button is hovered or the
                        // dialog is open.
                        if (!closeHover && !dialogOpen) {
                            needsUpdate = false;
                        } else {
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        if (hasTouchEnded()) {
                            handleTouchEnd();
                        }
                        // With the list shown, its four rows start at y 87 and are 26 apart; a
                        // release on a row confirms it with a full key press and release, but only
                        // in playMode 2 or with a non-zero saveSlot.
                        if (listShown) {
                            for (int row = 0; row < 4; row++) {
                                if (inRect(releaseX, releaseY, 23, 87 + row * 26, 274, 20) && (playMode == 2 || saveSlot != 0)) {
                                    // Counts taps on rows; the third one while secretEnabled sets
                                    // tripleTapped and restarts the count, and a press on a
                                    // different row sets the count back to 1.
                                    if (++tapCount == 3 && secretEnabled) {
                                        tripleTapped = true;
                                        tapCount = 0;
                                    }
                                    selectionChanged = true;
                                    keyPressed(-252);
                                    keyReleased(-252);
                                    // The history update and sound come after the synthetic key so
                                    // they follow the confirmed state; returning ends touch
                                    // handling for this call.
                                    updateTouchHistory();
                                    playSound(3);
                                    return;
                                }
                                // The press box is wider (x 20, width 280) than the release box.
                                // In playMode 2 the selection wraps modulo 16 from firstVisible;
                                // otherwise it moves only with a non-zero saveSlot and to a
                                // different row.
                                if (inRect(pressX, pressY, 20, 87 + row * 26, 280, 20)) {
                                    if (playMode == 2) {
                                        listSelection = (row + firstVisible) % 16;
                                        selectionChanged = true;
                                        return;
                                    }
                                    if (listSelection != row && saveSlot != 0) {
                                        tapCount = 1;
                                        listSelection = row;
                                        selectionChanged = true;
                                        repaintFrames = 2;
                                        return;
                                    }
                                }
                            }
                            // The top-left soft key highlights while pressed and sends -246 when
                            // tapped.
                            if (isPressedIn(0, 0, keyWidth, keyHeight)) {
                                backKeyHover = true;
                                playSound(3);
                                break;
                            }
                            if (isTappedIn(0, 0, keyWidth, keyHeight)) {
                                keyPressed(-246);
                            }
                            break;
                        }
                        // Without the list, the bottom-right key confirms with -252; confirmSilent
                        // suppresses its sound.
                        confirmKeyHover = false;
                        if (isPressedIn(rightKeyX, rightKeyY, keyWidth, keyHeight)) {
                            confirmKeyHover = true;
                        } else if (isTappedIn(rightKeyX, rightKeyY, keyWidth, keyHeight)) {
                            if (!confirmSilent) {
                                playSound(3);
                            }
                            keyPressed(-252);
                            break;
                        }
                        // Cells are 32 pixels apart horizontally and 21 vertically, starting at x
                        // 83 and y 49 + gridTopOffset, each hit-tested as 30 by 19. Column 2, row
                        // 1 sits at x 147, y 100 with the default offset, or at x 97 when shifted.
                        for (int gridRow = 0; gridRow < 6; gridRow++) {
                            for (int gridColumn = 0; gridColumn < 5; gridColumn++) {
                                byte code = codeTables[boardIndex][gridColumn + gridRow * 5];
                                boolean hidden;
                                if (playMode != 0) {
                                    hidden = code >= 43 && code < 52;
                                } else {
                                    hidden = false;
                                }
                                // Empty cells and, outside playMode 0, codes 43 to 51 are skipped,
                                // so neither can ever be picked.
                                if (code != -1 && !hidden) {
                                    int cellX = 8 + (gridColumn << 5) + 75;
                                    int cellY = 25 + gridTopOffset + gridRow * 21 + 24;
                                    if (playMode != 0 || gridShifted) {
                                        cellX -= 50;
                                    }
                                    if (isPressedIn(cellX, cellY, 30, 19) || isTappedIn(cellX, cellY, 30, 19)) {
                                        selectionChanged = true;
                                        repaintFrames = 2;
                                        selectedGridColumn = gridColumn;
                                        selectedGridRow = gridRow;
                                        // When loaded, the pick always fills slot 0 and menuCursor
                                        // moves to 1; if both playerChoices are equal afterwards,
                                        // slot 1 is selected again with its own code and
                                        // menuCursor returns to 0.
                                        if (loaded) {
                                            selectCode(0, codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5], activeSide);
                                            teamOrder[0] = codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5];
                                            menuCursor = 1;
                                            if (playerChoices[0] == playerChoices[1]) {
                                                menuCursor = 0;
                                                selectCode(1, teamOrder[1], 0);
                                            }
                                            if (lastTeamOrder[0] != teamOrder[0]) {
                                                lastTeamOrder[0] = teamOrder[0];
                                                playSound(14);
                                            }
                                            // This break leaves only the column loop; the
                                            // remaining grid rows are still tested.
                                            break;
                                        }
                                        selectCode(activeSide, codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5], activeSide);
                                        teamOrder[activeSide] = codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5];
                                        if (lastTeamOrder[activeSide] != teamOrder[activeSide]) {
                                            lastTeamOrder[activeSide] = teamOrder[activeSide];
                                            playSound(14);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // gameState 104 picks row 1 or 0 by which side box is pressed, and mirrored
                    // swaps which side gives row 1.
                    case 104:
                        if (confirmPending) {
                            return;
                        }
                        if (isPressedIn(5, 88, 100, 30)) {
                            if (!mirrored) {
                                currentRow = 1;
                            } else {
                                currentRow = 0;
                            }
                        } else if (isPressedIn(215, 88, 100, 30)) {
                            if (mirrored) {
                                currentRow = 1;
                            } else {
                                currentRow = 0;
                            }
                        }
                        handleMainMenuInput();
                        break;
                    case 105:
                        if (confirmPending) {
                            return;
                        }
                        // gameState 105 has two option boxes 35 pixels apart; a press selects one
                        // and asks for a repaint, and a miss on the first clears needsUpdate
                        // before the second is tested.
                        for (int option = 0; option < 2; option++) {
                            if (isPressedIn(110, 120 + option * 35 + 7, 200, 30)) {
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = option;
                                break;
                            }
                            needsUpdate = false;
                        }
                        if (!inputLocked) {
                            handleMainMenuInput();
                        }
                        break;
                    case 106:
                        // gameState 106: once popupClosed is set, the close box sends -244 and any
                        // other tap above the soft-key strip sends -246.
                        if (popupClosed) {
                            closeHover = false;
                            if (isPressedIn(265, 27, 45, 35)) {
                                closeHover = true;
                                break;
                            }
                            if (isTappedIn(265, 27, 45, 35)) {
                                keyPressed(-244);
                            } else if (isTappedIn(0, 0, 320, 240 - softKeyHeight)) {
                                keyPressed(-246);
                            }
                        }
                        // When handleMenuButtons leaves popupState at 2, the popup is marked
                        // closed and -246 is sent; any other state sets the flag back to false for
                        // the next call.
                        handleMenuButtons();
                        if (popupState == 2) {
                            popupClosed = true;
                            keyPressed(-246);
                            break;
                        }
                        popupClosed = false;
                        break;
                    case 112:
                    case 115:
                    case 123:
                    case 147:
                    case 149:
                        break;
                    case 113:
                        // Holding anywhere in the text area doubles textScrollSpeed from 2 to 4;
                        // the next call without a press restores 2.
                        if (inRect(pressX, pressY, 0, 10, 320, 210)) {
                            textScrollSpeed = 4;
                            break;
                        }
                        textScrollSpeed = 2;
                        break;
                    case 114:
                    case 126: {
                        handleTabInput();
                        // longList is true when half of scrollLimit (or 4 in playMode 1) is above
                        // 8, or when saveSlot is 4; a scrollLimit of 20 gives 10 and so a long
                        // list.
                        boolean longList = !((playMode == 1 ? 4 : scrollLimit >> 1) <= 8 && saveSlot != 4);
                        // The arrows work only with at least one active entry and either a win
                        // streak above 0 or a save present.
                        boolean canScroll = activeCount > 0 && (consecutiveWins > 0 || hasSave);
                        upArrowHover = false;
                        downArrowHover = false;
                        if (!canScroll) {
                            if (longList && (pendingUp || pendingDown) || closeHover || dialogOpen || pendingRight || !pendingLeft) {}
                            break;
                        }
                        // Down arrow at y 193, up arrow at y 41 in the same column; a tap sends
                        // -254 or -253 just like the directional keys.
                        if (isPressedIn(40, 193, 60, 25)) {
                            downArrowHover = true;
                        } else if (isPressedIn(40, 41, 60, 25)) {
                            upArrowHover = true;
                        }
                        if (isTappedIn(40, 193, 60, 25)) {
                            playSound(14);
                            buttonPressed = false;
                            keyPressed(-254);
                            needsUpdate = true;
                            repaintFrames = 2;
                            break;
                        }
                        if (isTappedIn(40, 41, 60, 25)) {
                            playSound(14);
                            buttonPressed = false;
                            keyPressed(-253);
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        break;
                    }
                    case 116:
                        handleTabInput();
                        break;
                    case 119:
                        if (inRect(pressX, pressY, 0, 35, 320, 160)) {
                            textScrollSpeed = 4;
                        } else {
                            textScrollSpeed = 2;
                        }
                        handleSubTabInput();
                        break;
                    case 120:
                        // gameState 120 with hasBonus: the small top-right box is highlighted
                        // while pressed and, when tapped, opens state 139 after storing 120 in
                        // previousState, which state 102 reads when placing its rows.
                        if (hasBonus) {
                            if (isPressedIn(220, 30, 45, 25)) {
                                highlightFlag = 1;
                            } else {
                                highlightFlag = 0;
                            }
                            if (isTappedIn(220, 30, 45, 25)) {
                                playSound(3);
                                dialogShown = true;
                                selectionChanged = true;
                                previousState = 120;
                                setScreen(139);
                            }
                        }
                        previousRow = currentRow;
                        upArrowHover = false;
                        downArrowHover = false;
                        if (!closeHover && !dialogOpen) {
                            needsUpdate = false;
                        } else {
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        // Scroll and row are wrapped into range: a negative scroll jumps to
                        // itemTotal - 5, one past the end goes back to 0 with the row, and with 8
                        // items a currentRow of -1 becomes 7 and 8 becomes 0.
                        if (listScroll < 0) {
                            listScroll = itemTotal - 5;
                        } else if (listScroll > itemTotal - 5) {
                            listScroll = 0;
                            currentRow = 0;
                        }
                        if (currentRow < 0) {
                            currentRow = itemTotal - 1;
                        } else if (currentRow >= itemTotal) {
                            currentRow = 0;
                        }
                        clampScroll(5, itemTotal);
                        buttonPressed = false;
                        handleSubTabInput();
                        break;
                    case 121:
                        handleSubTabInput();
                        upArrowHover = false;
                        downArrowHover = false;
                        // Unless autoPlay is on, holding inside the list area speeds
                        // listScrollSpeed from 1 to 4.
                        if (!autoPlay) {
                            if (isPressedIn(0, 45, 320, 140)) {
                                listScrollSpeed = 4;
                                break;
                            }
                            listScrollSpeed = 1;
                        }
                        break;
                    case 124:
                    case 139:
                        // States 124 and 139 share a two-button layout; taps are tested before
                        // presses, so the -252 confirm acts on the row chosen by presses on
                        // earlier frames, and the press checks then set row 0 or 1.
                        if (isTappedIn(40, 130, 110, 40)) {
                            keyPressed(-252);
                        } else if (isTappedIn(160, 130, 110, 40)) {
                            keyPressed(-252);
                        }
                        if (isPressedIn(40, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 0;
                            break;
                        }
                        if (isPressedIn(160, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 1;
                            break;
                        }
                        buttonPressed = false;
                        break;
                    case 129: {
                        // gameState 129: rows are 50 pixels apart from y 50 for saveGroup 0 (three
                        // rows) or 70 apart from y 70 otherwise (two rows); moving to a different
                        // row resets gameMode to 0 and levelIndex to 1.
                        int oldRow = currentRow;
                        if (saveGroup == 0) {
                            if (isPressedIn(10, 50, 190, 35)) {
                                if (currentRow != 0) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 0;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isPressedIn(10, 100, 190, 35)) {
                                if (currentRow != 1) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 1;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 50, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 0;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 100, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 1;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isPressedIn(10, 150, 190, 35)) {
                                if (currentRow != 2) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 2;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 150, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 2;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            }
                        } else if (isPressedIn(10, 70, 190, 35)) {
                            if (currentRow != 0) {
                                playSound(14);
                            }
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isPressedIn(10, 140, 190, 35)) {
                            if (currentRow != 1) {
                                playSound(14);
                            }
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 1;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isTappedIn(10, 70, 190, 35)) {
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isTappedIn(10, 140, 190, 35)) {
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 1;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        }
                        // saveSlot is currentRow in group 0 and currentRow + 3 otherwise, so group
                        // 1 rows 0 and 1 give slots 3 and 4; the matching record store is synced
                        // with a false flag before the settings are read.
                        int rowY = 75;
                        boolean changed = false;
                        boolean increase = false;
                        boolean decrease = false;
                        if (saveGroup == 0) {
                            saveSlot = currentRow;
                        } else {
                            saveSlot = currentRow + 3;
                        }
                        syncRecordStore(false, new StringBuffer().append("cl_sav").append(saveSlot).toString());
                        // A locked save with a win streak of 0 or more makes both setting rows
                        // read-only.
                        if (saveLocked && consecutiveWins >= 0) {
                            break;
                        }
                        // Two setting rows 75 pixels apart from y 75, each with a decrement box at
                        // x 210 and an increment box at x 275. Presses set bit setting or bit
                        // setting + 2 in arrowHoverMask, so pressing the increment of row 1 sets 1
                        // << 3 = 8.
                        for (int setting = 0; setting < 2; setting++) {
                            if (isPressedIn(210, rowY, 40, 30)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                arrowHoverMask |= 1 << setting;
                            } else if (isTappedIn(210, rowY, 40, 30)) {
                                increase = false;
                                decrease = true;
                                changed = true;
                            } else if (isPressedIn(275, rowY, 40, 30)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                arrowHoverMask |= 1 << setting + 2;
                            } else if (isTappedIn(275, rowY, 40, 30)) {
                                increase = true;
                                decrease = false;
                                changed = true;
                            }
                            // changed stays true once a tap sets it, so the loop stops after the
                            // first tapped arrow; levelIndex wraps over 5 and gameMode over 6, and
                            // only a real change is saved.
                            if (changed) {
                                if (setting == 0) {
                                    int oldLevelIndex = levelIndex;
                                    if (increase || decrease) {
                                        int value;
                                        if (increase) {
                                            value = ++levelIndex;
                                        } else {
                                            value = --levelIndex;
                                        }
                                        levelIndex = wrapIndex(value, 5);
                                        playSound(14);
                                    }
                                    if (oldLevelIndex != levelIndex) {
                                        syncSaveData(true);
                                    }
                                    break;
                                }
                                if (setting == 1) {
                                    int oldGameMode = gameMode;
                                    if (increase || decrease) {
                                        int value;
                                        if (increase) {
                                            value = ++gameMode;
                                        } else {
                                            value = --gameMode;
                                        }
                                        gameMode = wrapIndex(value, 6);
                                        playSound(14);
                                    }
                                    if (oldGameMode != gameMode) {
                                        syncSaveData(true);
                                    }
                                    break;
                                }
                            }
                            rowY += 75;
                        }
                        break;
                    }
                    case 131:
                        // Same two-button pattern as states 124 and 139, with both buttons shifted
                        // 5 pixels right.
                        if (isTappedIn(45, 130, 110, 40)) {
                            keyPressed(-252);
                        } else if (isTappedIn(165, 130, 110, 40)) {
                            keyPressed(-252);
                        }
                        if (isPressedIn(45, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 0;
                            break;
                        }
                        if (isPressedIn(165, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 1;
                            break;
                        }
                        buttonPressed = false;
                        break;
                    case 148: {
                        // A pending notice takes the whole touch: its dismiss box highlights
                        // through confirmState and clears noticeShown when tapped.
                        if (noticeShown != 0) {
                            if (isPressedIn(125, 147, 70, 18)) {
                                confirmState = 1;
                            } else {
                                confirmState = 0;
                            }
                            if (isTappedIn(125, 147, 70, 18)) {
                                noticeShown = 0;
                                playSound(3);
                            }
                            return;
                        }
                        int tabX = 5;
                        if (!inMenu) {
                            if (isPressedIn(5, 30, 155, 22)) {
                                hoveredTab = 0;
                            } else if (isPressedIn(160, 30, 155, 22)) {
                                hoveredTab = 1;
                            } else {
                                hoveredTab = -1;
                            }
                            for (int tab = 0; tab < 2; tab++) {
                                // tabX grows as it goes: 5 for tab 0, then 5 + 155 = 160 for tab
                                // 1, matching the hover boxes above.
                                if (isTappedIn(tabX += tab * 155, 30, 155, 22)) {
                                    if (selectedTab != tab) {
                                        playSound(14);
                                    }
                                    if (!inMenu) {
                                        selectedTab = tab;
                                    }
                                }
                            }
                        }
                        if (!inMenu) {
                            handleSubTabInput();
                        }
                        // Tab 0 leaves inMenu and hands the touch to handleSquadInput; tab 1 drops
                        // the press highlight and uses handleListInput.
                        if (selectedTab == 0) {
                            inMenu = false;
                            handleSquadInput();
                            break;
                        }
                        buttonPressed = false;
                        handleListInput();
                        break;
                    }
                    default: {
                        // Generic vertical menu: rows come from itemCountMax in state 101, from
                        // menuItemCount otherwise, and are fixed at 2 in state 129.
                        boolean shopMenu = gameState == 101;
                        int rows = shopMenu ? itemCountMax : menuItemCount;
                        needsUpdate = false;
                        if (gameState == 129) {
                            rows = 2;
                        }
                        int buttonX;
                        if (gameState == 139) {
                            buttonX = menuX - menuButtonWidth / 2;
                        } else if (gameState != 110) {
                            buttonX = menuX - 10;
                        } else {
                            buttonX = menuX;
                        }
                        if (gameState == 3) {
                            buttonX = menuX - 10;
                            itemY += 12;
                        }
                        int buttonWidth;
                        if (gameState == 3) {
                            buttonWidth = menuButtonWidth - 26;
                        } else {
                            buttonWidth = menuButtonWidth - 30;
                        }
                        int buttonHeight = menuButtonHeight;
                        // Short menus of under five rows start 30 pixels lower.
                        if (rows < 5) {
                            itemY += 30;
                        }
                        int item = 0;
                        while (item < rows) {
                            // State 3 lays buttons out in pairs: even items add 38 to Y and odd
                            // items share it, while X swings 155 right then back. With four rows
                            // the first pair sits at y 80 and the second at y 118, at menuX - 10
                            // and menuX + 145.
                            if (gameState == 3) {
                                if (hasBonus) {
                                    itemY += item % 2 == 0 ? item == 1 ? 40 : 38 : 0;
                                } else {
                                    itemY += item % 2 == 0 ? item == 1 ? 40 : 38 : 0;
                                }
                            } else {
                                // Other states place item n at itemBaseY + 35 * n minus the
                                // scroll, so with itemBaseY 60 and listScrollY 10 item 2 is at y
                                // 120.
                                itemY = itemBaseY + item * 35 - listScrollY;
                            }
                            buttonPressed = false;
                            if (gameState != 132 && gameState != 114 && gameState != 116
                                    && isPressedIn(buttonX, itemY, buttonWidth, buttonHeight)) {
                                // In state 101 scrollOffset is added so the row indexes the whole
                                // list, not the visible slot.
                                currentRow = item + (shopMenu ? scrollOffset : 0);
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                if (gameState == 129 && saveGroup == 0 && currentRow != 0) {
                                    currentRow++;
                                }
                                break;
                            }
                            // A tap selects the item (except in 129, which keeps its row),
                            // confirms with -252 and plays sound 3 unless the state is 121.
                            if (gameState != 132 && gameState != 114 && gameState != 104 && gameState != 116
                                    && isTappedIn(buttonX, itemY, buttonWidth, buttonHeight)) {
                                if (gameState != 129) {
                                    currentRow = item + (shopMenu ? scrollOffset : 0);
                                }
                                keyPressed(-252);
                                if (gameState != 121) {
                                    playSound(3);
                                }
                            }
                            // In these states each following button starts 15 pixels further left,
                            // so the hit boxes step left down the list.
                            if (gameState == 137 || gameState == 131 || gameState == 129 || gameState == 146) {
                                buttonX -= 15;
                            }
                            if (gameState == 3) {
                                if (hasBonus) {
                                    buttonX += item % 2 == 0 ? 155 : -155;
                                } else {
                                    buttonX += item % 2 != 0 ? -155 : 155;
                                }
                            }
                            item++;
                        }
                        break;
                    }
                }
                // Pending directions become full press and release pairs; in state 103 without the
                // list, left and right use -250 and -249 instead of -255 and -244, and up wins
                // over down in the same call.
                if (pendingLeft) {
                    if (gameState == 103 && !listShown) {
                        keyPressed(-250);
                        keyReleased(-250);
                    } else {
                        keyPressed(-255);
                        keyReleased(-255);
                    }
                    pendingLeft = false;
                }
                if (pendingRight) {
                    if (gameState == 103 && !listShown) {
                        keyPressed(-249);
                        keyReleased(-249);
                    } else {
                        keyPressed(-244);
                        keyReleased(-244);
                    }
                    pendingRight = false;
                }
                if (pendingUp) {
                    keyPressed(-253);
                    keyReleased(-253);
                    pendingUp = false;
                } else if (pendingDown) {
                    keyPressed(-254);
                    keyReleased(-254);
                    pendingDown = false;
                }
                if (pendingBack) {
                    pendingBack = false;
                    break;
                }
                if (pendingSelect) {
                    pendingSelect = false;
                }
                break;
            case 4:
                // Scene touch starts each call with the bottom-right highlight off; it comes back
                // on only while that corner is pressed.
                isHighlighted = false;
                // Before the game is initialized, modes 5, 6 and 7 reset the scene zone to its
                // start zone on every call.
                if (!Game.initialized && (Game.mode == 7 || Game.mode == 5 || Game.mode == 6)) {
                    Scene.zone = Scene.startZone;
                }
                if (isPressedIn(205, 190, 115, 50)) {
                    isHighlighted = true;
                }
                // In modes 11 to 13 the top-left box leaves the area: a tap stops sound, ignoring
                // any failure, loads area 2, plays a sound and ends scene handling for this call.
                if (Game.mode == 11 || Game.mode == 12 || Game.mode == 13) {
                    buttonPressed = false;
                    if (isPressedIn(0, 2, 80, 30)) {
                        buttonPressed = true;
                        break;
                    }
                    if (isTappedIn(0, 2, 80, 30)) {
                        buttonPressed = true;
                        Game.leaveArea();
                        try {
                            stopSound();
                        } catch (Exception ignored) {}
                        Game.loadArea(2, Game.areaData, 0, 1536);
                        playSound(14);
                        break;
                    }
                }
                // A release anywhere confirms with -252 in modes 11 to 13 and 9 when input is not
                // blocked and subMode is not 1; mode 1 skips the press half.
                if (inRect(releaseX, releaseY, 0, 0, 320, 240)
                        && (Game.mode == 11 || Game.mode == 12 || Game.mode == 13 || Game.mode == 9 && (Game.mode != 1 || Game.subMode != 0))
                        && !isInputBlocked() && Game.subMode != 1) {
                    if (Game.mode != 1) {
                        keyPressed(-252);
                    }
                    keyReleased(-252);
                    if (Game.mode == 12 && Game.timer < 300) {
                        playSound(3);
                    } else if (Game.mode == 9 && levelType == 2 && Game.timer > 54) {
                        playSound(14);
                    }
                }
                touchHalfWidth = 45;
                touchBelow = 20;
                touchAbove = 65;
                // Actor slots 1 to 10 are projected and hit-tested with a box 90 wide centred on
                // the actor, from 65 above to 20 below its point; modes 3 and 4 select the actor,
                // other modes activate it.
                for (int actorIndex = 1; actorIndex < 11; actorIndex++) {
                    if (Game.level.actors[actorIndex] != null && Game.level.state == -1 && Scene.player != null
                            || Game.mode == 4 || Game.mode == 3) {
                        projectWithOffset(Game.level.actors[actorIndex].x, Game.level.actors[actorIndex].y,
                                Game.level.actors[actorIndex].z);
                        if (inRect(pressX, pressY, projectedX - cameraX - touchHalfWidth, projectedY - cameraY - touchAbove,
                                2 * touchHalfWidth, touchAbove + touchBelow)) {
                            if (Game.mode != 4 && Game.mode != 3) {
                                Game.level.actors[actorIndex].activate();
                            } else {
                                Game.selectedActor = Game.level.actors[actorIndex];
                            }
                        }
                    }
                }
                anchorX = playerScreenX;
                anchorY = playerScreenY + 8;
                // In mode 0 each call with the finger down outside the top-left soft key adds a
                // hold frame and requests a walk; touching the soft key resets both.
                if (Scene.player != null && Game.mode == 0 && (menuMode != 6 || Game.eventId != 33)
                        && inRect(pressX, pressY, 0, 0, 320, 240) && !Game.cutscene) {
                    if (inRect(pressX, pressY, 0, 0, keyWidth, keyHeight)) {
                        holdCount = 0;
                        moveToTouch = false;
                    } else {
                        holdCount++;
                        moveToTouch = true;
                    }
                }
                // A short tap on the marker (box 90 by 45 centred on it, judged by the drag start
                // after the finger lifts) sends -245 and cancels walking, except in modes 5 to 7.
                if (markerVisible && inRect(dragStartX, dragStartY, markerX - touchHalfWidth, markerY - (touchHalfWidth >> 1),
                        touchHalfWidth << 1, touchHalfWidth) && !isTouching && Game.mode != 6 && Game.mode != 7
                        && Game.mode != 5 && holdCount <= 1) {
                    holdCount = 0;
                    keyPressed(-245);
                    moveToTouch = false;
                }
                // Walking is cancelled when the player already stands on the target outside mode
                // 0, during a cutscene or auto play, while the level state is -1, or while input
                // is blocked.
                if (Scene.player != null && Game.mode != 0 && targetX == Scene.player.x && targetY == Scene.player.y
                        || Game.cutscene || autoPlay || Game.level.state == -1 || isInputBlocked()) {
                    moveToTouch = false;
                }
                // Modes 4 to 7 anchor on the camera target instead, refreshing playerScreenX and
                // playerScreenY from it.
                if (Game.mode == 5 || Game.mode == 4 || Game.mode == 7 && Game.subMode > 5 || Game.mode == 6) {
                    projectWithOffset(cameraTargetX, cameraTargetY, 0);
                    playerScreenX = projectedX - cameraX;
                    playerScreenY = projectedY - cameraY;
                    anchorX = playerScreenX;
                    anchorY = playerScreenY + 15;
                }
                // A touch on the player itself (box 45 wide, 85 tall) within the first hold frame
                // is a tap on the player, not a walk.
                if (holdCount < 2 && inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove,
                        touchHalfWidth, touchAbove + touchBelow)) {
                    holdCount = 0;
                    moveToTouch = false;
                }
                // A touch on the player, or a press in one of three boxes along the bottom right
                // from x 203, 243 and 283, fires the context action that the mode chooses below.
                if ((Scene.target != null || Scene.player != null)
                        && (inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                touchAbove + touchBelow) && isTouching
                        || inRect(pressX, pressY, 283, 191, 323, 48) || inRect(pressX, pressY, 243, 191, 283, 48)
                        || inRect(pressX, pressY, 203, 191, 243, 48))
                        && Game.level != null) {
                    if (Game.mode != 5 && Game.mode != 6) {
                        // Mode 7 toggles subMode between 6 and 9 on a bottom-box press or a long
                        // hold, flipping alternateView and sending -251 or -245; a short touch on
                        // the player sends -245 instead.
                        if (Game.mode == 7) {
                            if (!inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                    touchAbove + touchBelow) || !isTouching || holdCount > 1) {
                                if (Game.canSwitch()) {
                                    if (Game.subMode == 6) {
                                        Game.setSubMode(9);
                                        keyPressed(-251);
                                        alternateView = true;
                                        Game.refresh();
                                    } else if (Game.subMode == 9) {
                                        keyPressed(-245);
                                        Game.setSubMode(6);
                                        alternateView = false;
                                    }
                                }
                            } else {
                                holdCount = 0;
                                keyPressed(-245);
                                moveToTouch = false;
                            }
                        } else if (barActive && !isDialogActive()) {
                            // With the bar active and no dialog, a short touch sends -251, except
                            // that a touch on the player during auto play or in mode 8 sends
                            // nothing.
                            if (holdCount <= 1) {
                                holdCount = 0;
                                if (!inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove,
                                        touchHalfWidth, touchAbove + touchBelow) || !isTouching || !autoPlay && Game.mode != 8) {
                                    keyPressed(-251);
                                }
                                moveToTouch = false;
                            }
                        } else if (canInteract() && Game.mode != 7 && Game.mode != 5 && Game.mode != 6) {
                            if (holdCount <= 1) {
                                holdCount = 0;
                                keyPressed(-251);
                                moveToTouch = false;
                            }
                        } else if (Game.level.state == 1) {
                            holdCount = 0;
                            if (Scene.target == null && Scene.player != null) {
                                keyPressed(-251);
                            } else {
                                keyPressed(-245);
                            }
                            moveToTouch = false;
                        }
                    } else if (inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                            touchAbove + touchBelow) && isTouching && holdCount <= 1) {
                        holdCount = 0;
                        keyPressed(-245);
                        moveToTouch = false;
                    }
                }
                // When the target's info kind is 0, releasing on the player after a short touch
                // sends a full -252 press and release.
                if (Scene.target != null && Scene.target.info.kind == 0
                        && inRect(releaseX, releaseY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                touchAbove + touchBelow) && !isTouching && holdCount <= 1) {
                    holdCount = 0;
                    keyPressed(-252);
                    keyReleased(-252);
                    moveToTouch = false;
                }
                // Mode 4: a tap on the second anchor or a press in the bottom-right block sends
                // -251 when the player holds no item (heldItem 0) and -252 otherwise.
                if (Game.mode == 4) {
                    if (inRect(dragStartX, dragStartY, otherAnchorX - touchHalfWidth, otherAnchorY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && !isTouching
                            || inRect(pressX, pressY, 203, 191, 117, 48)) {
                        if (Scene.player != null && Scene.player.heldItem == 0) {
                            keyPressed(-251);
                        } else {
                            keyPressed(-252);
                        }
                        moveToTouch = false;
                    }
                } else {
                    if ((touchState == 1 || Game.mode != 0) && !confirmKeyHover) {
                        // At stage 0, mode 2 turns any tap into -252 and returns at once; mode 1
                        // turns a press into -252 and plays its sound only on the first held
                        // frame.
                        if (Game.mode == 2 && Game.stage == 0 && isTappedIn(0, 0, 320, 240)) {
                            tapHeld = false;
                            isNavigating = true;
                            if (loaded) {
                                animFrame = 75;
                            }
                            keyPressed(-252);
                            return;
                        }
                        if (Game.mode == 1 && Game.stage == 0 && isPressedIn(0, 0, 320, 240)) {
                            if (!tapHeld && menuMode != 6) {
                                playSound(14);
                            }
                            keyPressed(-252);
                            tapHeld = true;
                            break;
                        }
                    }
                    // Tapping the second anchor with a target sends -252 unless tapCooldown is
                    // still running; modes 1 and 2 restart the cooldown at 6, so repeated taps
                    // within six calls send no key.
                    if (Scene.target != null && inRect(pressX, pressY, otherAnchorX - touchHalfWidth, otherAnchorY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && !isTouching) {
                        if (tapCooldown <= 0) {
                            keyPressed(-252);
                        }
                        if (Game.mode == 2 || Game.mode == 1) {
                            tapCooldown = 6;
                        }
                        moveToTouch = false;
                    }
                }
                // Only modes outside 1 to 8 track the target or focus on screen, and the target
                // wins over the focus.
                if (Game.mode != 3 && Game.mode != 1 && Game.mode != 2 && Game.mode != 5 && Game.mode != 4 && Game.mode != 8
                        && Game.mode != 6 && Game.mode != 7) {
                    if (Scene.target != null || Scene.focus != null) {
                        if (Scene.target != null) {
                            projectWithOffset(Scene.target.x, Scene.target.y, Scene.target.z);
                            focusScreenX = projectedX - cameraX;
                            focusScreenY = projectedY - cameraY;
                        } else if (Scene.focus != null) {
                            projectWithOffset(Scene.focus.x, Scene.focus.y, Scene.focus.z);
                            focusScreenX = projectedX - cameraX;
                            focusScreenY = projectedY - cameraY;
                        }
                    }
                    // Releasing on that box, or pressing the bottom-right block, marks
                    // targetTapped; a short touch is needed unless only a focus exists, and the
                    // -252 pair is sent only with the bar off and level state not 1.
                    if ((Scene.target != null || Scene.focus != null)
                            && (inRect(releaseX, releaseY, focusScreenX - touchHalfWidth, focusScreenY - touchAbove,
                                    2 * touchHalfWidth, touchAbove + touchBelow)
                            || inRect(pressX, pressY, 203, 191, 117, 48)) && !isTouching
                            && !Game.locked && (holdCount <= 1 || Scene.target == null && Scene.focus != null)) {
                        holdCount = 0;
                        if (!barActive && Game.level.state != 1) {
                            keyPressed(-252);
                            keyReleased(-252);
                        }
                        targetTapped = true;
                        moveToTouch = false;
                    }
                    // Pressing the action block with energy >> 8 under 40, i.e. raw energy below
                    // 10240, starts player action state 5, except during events 35, 36 and 38.
                    if (targetTapped && inRect(pressX, pressY, 203, 191, 117, 48) && Scene.player != null
                            && Scene.player.energy >> 8 < 40 && Game.eventId != 35 && Game.eventId != 36
                            && Game.eventId != 38) {
                        Scene.player.actionState = 5;
                        Scene.player.startAction();
                    }
                    if (targetTapped && inRect(pressX, pressY, focusScreenX - touchHalfWidth, focusScreenY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && (Scene.target != null || Scene.focus != null)
                            && Game.level.state == -1) {
                        keyPressed(-251);
                        moveToTouch = false;
                    }
                }
                // Both pads get the current camera offset before their positions are compared with
                // the touch below.
                Controls.leftPad.setOffset(cameraX, cameraY);
                Controls.rightPad.setOffset(cameraX, cameraY);
                // With the bar active outside mode 8, a press near either pad sends -251: 200 by
                // 190 starting 135 above the left pad, or 200 by 174 ending at the right pad's x.
                if ((inRect(pressX, pressY, Controls.leftPad.x - cameraX, Controls.leftPad.y - cameraY - 135, 200, 190)
                        || inRect(pressX, pressY, Controls.rightPad.x - cameraX - 200, Controls.rightPad.y - cameraY - 134, 200, 174))
                        && Game.level != null && barActive && Game.mode != 8) {
                    keyPressed(-251);
                    moveToTouch = false;
                }
                if (Game.mode == 8) {
                    // Mode 8 uses 75 by 87 boxes beside the pads. When levelType is not 99 and
                    // Game.flipped, -244 comes from the box left of the right pad; otherwise from
                    // the box right of the left pad's first box or the box above-left of the right
                    // pad, which the -255 check also tests, so one press can send both.
                    if (levelType != 99 && Game.flipped
                            ? inRect(pressX, pressY, Controls.rightPad.x - cameraX - 150, Controls.rightPad.y - cameraY, 75, 87)
                            : inRect(pressX, pressY, Controls.leftPad.x - cameraX + 75, Controls.leftPad.y - cameraY - 43, 75, 87)
                            || inRect(pressX, pressY, Controls.rightPad.x - cameraX - 75, Controls.rightPad.y - cameraY - 87, 75, 87)) {
                        keyPressed(-244);
                    }
                    if (inRect(pressX, pressY, Controls.leftPad.x - cameraX, Controls.leftPad.y - cameraY - 43, 75, 87)
                            || inRect(pressX, pressY, Controls.rightPad.x - cameraX - 75, Controls.rightPad.y - cameraY - 87, 75, 87)) {
                        keyPressed(-255);
                    }
                }
                if (Scene.player != null) {
                    // Action states 2 to 6 fetch a fixed text entry and stop walking; states 3 and
                    // 4 do both only while the player is active, and state 2 picks its entry by
                    // whether the zone is below 3.
                    switch (Scene.player.actionState) {
                        case 2:
                            if (Scene.zone < 3) {
                                if (Scene.player.active) {
                                    getText(519);
                                }
                            } else if (Scene.player.active) {
                                getText(523);
                            }
                            moveToTouch = false;
                            break;
                        case 3:
                            if (Scene.player.active) {
                                getText(520);
                                if (Game.mode == 8) {
                                    getText(521);
                                }
                                moveToTouch = false;
                            }
                            break;
                        case 4:
                            if (Scene.player.active) {
                                getText(521);
                                moveToTouch = false;
                            }
                            break;
                        case 5:
                            getText(525);
                            moveToTouch = false;
                            break;
                        case 6:
                            getText(522);
                            moveToTouch = false;
                            break;
                        default:
                            break;
                    }
                }
                // In modes 5 to 7, outside subModes 9 and 10, the touch around the anchor picks
                // one of eight direction codes, first match wins. With the anchor at 160,160, the
                // top-left sector is x 0 to 114 and y 0 to 34, and the left sector continues from
                // y 35.
                if (Game.subMode != 10 && Game.subMode != 9 && (Game.mode == 5 || Game.mode == 7 || Game.mode == 6)) {
                    if (dragX > 0 && dragY > 0) {
                        pressX = dragX;
                        pressY = dragY;
                    }
                    // Eight touch sectors around the player map to the direction keys.
                    if (inRect(pressX, pressY, 0, 0, anchorX - touchHalfWidth, anchorY - touchAbove - 3 * touchBelow)) {
                        keyPressed(-250);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, anchorY + 4 * touchBelow,
                            320 - anchorX - touchHalfWidth, 240 - touchAbove)) {
                        keyPressed(-247);
                    } else if (inRect(pressX, pressY, 0, anchorY - touchAbove - 3 * touchBelow, anchorX - touchHalfWidth,
                            touchAbove + 7 * touchBelow)) {
                        keyPressed(-255);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, anchorY - touchAbove - 3 * touchBelow,
                            320 - anchorX - touchHalfWidth, touchAbove + 7 * touchBelow)) {
                        keyPressed(-244);
                    } else if (inRect(pressX, pressY, 0, anchorY + 4 * touchBelow, anchorX - touchHalfWidth, 240 - anchorY)) {
                        keyPressed(-248);
                    } else if (inRect(pressX, pressY, anchorX - touchHalfWidth, anchorY + touchBelow, 2 * touchHalfWidth,
                            240 - touchAbove)) {
                        keyPressed(-254);
                    } else if (inRect(pressX, pressY, anchorX - touchHalfWidth, 0, 2 * touchHalfWidth, anchorY - touchAbove)) {
                        keyPressed(-253);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, 0, 320 - anchorX - touchHalfWidth,
                            anchorY - touchAbove - 3 * touchBelow)) {
                        keyPressed(-249);
                    }
                }
                // A finished touch away from the player chooses between running and walking for
                // the next move, outside the modes that skip walking.
                if (Scene.player != null && hasTouchEnded()
                        && !inRect(pressX, pressY, anchorX - touchHalfWidth, anchorY - touchAbove, 2 * touchHalfWidth,
                                touchAbove + touchBelow)
                        && Game.mode != 3 && Game.mode != 1 && Game.mode != 2 && Game.mode != 5 && Game.mode != 4
                        && Game.mode != 8 && Game.mode != 6 && Game.mode != 7) {
                    if (tapDuration < 400L && dragX < 0 && Scene.player.pathIndex == Scene.player.pathLength) {
                        running = true;
                    } else {
                        running = false;
                    }
                }
                // The walk target is the drag point if there is one, otherwise the press point;
                // each is shifted by the camera and passed through projectScreenCoords, whose
                // result becomes targetX and targetY.
                if (screenState == 4 && Scene.player != null && dragX != -1000) {
                    projectScreenCoords(cameraX + dragX, cameraY + dragY);
                    targetX = unprojectedX;
                    targetY = unprojectedY;
                    touchWorldX = dragX + cameraX;
                    touchWorldY = dragY + cameraY;
                } else if (screenState == 4 && Scene.player != null && pressX != -1000) {
                    projectScreenCoords(cameraX + pressX, cameraY + pressY);
                    targetX = unprojectedX;
                    targetY = unprojectedY;
                    touchWorldX = pressX + cameraX;
                    touchWorldY = pressY + cameraY;
                }
                // A free player that is its own target or not the focus moves: with a target of
                // non-zero kind in mode 0 it follows the pointer plus its delta, otherwise a
                // pending touch walk goes to the touched point, otherwise mode 0 follows the
                // pointer. With levelType 99, pointer moves wait until currentTime passes
                // Game.blockUntil with no pointer delta.
                if (Scene.player != null && !Scene.player.busy && (Scene.target == Scene.player || Scene.focus != Scene.player)) {
                    if (Scene.target != null && Scene.target.info.kind != 0 && Game.mode == 0) {
                        if (levelType == 99 && (currentTime <= Game.blockUntil || Controls.pointer.dx != 0
                                || Controls.pointer.dy != 0)) {
                            break;
                        }
                        Scene.player.moveTo(Controls.pointer.x + Controls.pointer.dx, Controls.pointer.y + Controls.pointer.dy,
                                running);
                        break;
                    }
                    if (moveToTouch && !isInputBlocked()) {
                        Scene.player.moveTo(targetX, targetY, running);
                        break;
                    }
                    if (Scene.target == null && Game.mode == 0 && (levelType != 99 || currentTime > Game.blockUntil
                            && Controls.pointer.dx == 0 && Controls.pointer.dy == 0)) {
                        Scene.player.moveTo(Controls.pointer.x, Controls.pointer.y, running);
                    }
                    break;
                }
                // Otherwise the player follows the pointer when another actor is the target and
                // the player is the focus, or when there is no target and the pointer moved in a
                // mode outside 1 to 8.
                if (Scene.target != null && Scene.player != null && Scene.target != Scene.player && Scene.focus == Scene.player
                        || Scene.target == null && Scene.player != null && Game.mode != 3 && Game.mode != 1
                        && Game.mode != 2 && Game.mode != 5 && Game.mode != 4 && Game.mode != 8 && Game.mode != 6
                        && Game.mode != 7
                        && (Controls.pointer.dx != 0 || Controls.pointer.dy != 0 || Controls.pointer.dy != 0)) {
                    Scene.player.moveTo(Controls.pointer.x, Controls.pointer.y, running);
                }
                break;
            case 8:
            case 10:
                // A tap plays sound 3 unless the music track is already playing, then blocks the
                // calling thread for 500 ms before sending -252.
                if (wasTapped()) {
                    if (!isSoundPlaying() || !isPlaying(musicTrack)) {
                        playSound(3);
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    keyPressed(-252);
                }
                break;
            default:
                break;
        }
        // The cooldown counts down once per call and stops at 0, so a target tap can send its key
        // again after six calls.
        if (tapCooldown > 0) {
            tapCooldown--;
        }
        // Post-decrement: with repaintFrames at 2 this call and the next force needsUpdate, and
        // the third call sees 0, takes it to -1 and resets it to 0.
        if (repaintFrames-- > 0) {
            needsUpdate = true;
        } else {
            repaintFrames = 0;
        }
        // Counts every call, whichever screen state handled the touch.
        frameCounter++;
    }
}
