/*
 * Draws and drives one frame of whichever screen the game is on, from menus and settings lists to
 * the result, confirmation and intro screens. renderState switches on gameState, and each case
 * paints its screen through shared drawing helpers, reads the keys it needs and usually ends by
 * calling handleInput. All state is held in static fields, so screens talk to each other only
 * through these fields, such as currentRow, actionPending, optionIds, screenDirty and needsUpdate.
 * The usual sequence in a case is: repaint the backdrop once when screenDirty is set and clear it,
 * then draw the per-frame content. frameCounter is bumped after every case, and the blinking text
 * on the progress screen depends on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the cases in renderState share one set of state whatever canvas
 * instance is current; a value left behind by one screen is still there when the next screen reads
 * it.
 */
public final class GameCanvas extends Canvas implements Runnable{
	public static String statusText;
	/**
	 * Only read by the settings list (gameState 102), where 6 + mapRows sets the label column:
	 * with 23 the column is 29, and after the +5 and -12 adjustments labels start at x 22.
	 */
	private static int mapRows = 23;
	private static int scrollOffset;
	private static int scrollLimit;
	/**
	 * Public field that the cases of renderState never read; its meaning lies outside this method.
	 */
	public static int selectedIndex;
	private static int scrollStep;
	private static boolean paused;
	/**
	 * Public start timestamp with no use in renderState.
	 */
	public static long startTime;
	private static long lastTick;
	private static long frameTime;
	private static long elapsedTime;
	/**
	 * In gameState 101 the bottom message and banner are drawn only while screenState is not 2.
	 * The progress screen sets it to 2 when resuming and to 4 otherwise.
	 */
	public static int screenState;
	private static boolean inGame;
	private static boolean returnToMenu;
	private static boolean menuLocked;
	private static Graphics graphics;
	private static boolean showHints;
	private static boolean showTimer;
	private static boolean showGrid;
	private static boolean cheatMode;
	private static boolean fastMode;
	private static boolean fadeIn;
	private static boolean hintShown;
	/**
	 * Public flag with no use in renderState.
	 */
	public static boolean running;
	private static boolean inputLocked;
	/**
	 * Not read by renderState; sprites are drawn through GameObject.ballPanel and
	 * GameObject.elapsedTicks.
	 */
	private static GameObject spriteBank;
	private static int animTick;
	private static int animStep;
	private static int[] scoreTable;
	private static int actionMode;
	private static byte[] levelData;
	/**
	 * Selects the case renderState runs each frame. The values are sparse (3, 50, 51, 101 to 149),
	 * and any value without a case draws nothing, though frameCounter still advances.
	 */
	public static int gameState;
	private static int dialogType;
	private static int finishTicks;
	private static Image cursorImage;
	private static Image panelImage;
	private static Image backgroundImage3;
	/**
	 * Holds the screen that came before, and several screens read it to choose their content. With
	 * 120, the settings list shrinks to two entries and its message loses its last flag. With 148
	 * or 110, the confirm screen swaps its message and body text.
	 */
	private static int previousState;
	private static int ballHeight;
	/**
	 * The fields from here through activeSubTab are not read by renderState unless a case below
	 * uses them.
	 */
	private static int ballSpin;
	private static int animFrames;
	private static byte[] mapData;
	private static int drawX;
	private static int menuTop;
	private static int columnCount;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	/**
	 * Shared animation counter for the save-result screens. Case 112 divides it by 4 and case 113
	 * divides it by 2 to index an 8-step jitter table. Case 113 also treats values above 72000009
	 * as "intro skipped".
	 */
	private static int animFrame2;
	/**
	 * In case 101, values 124, 101 or 113 make the returning screen restart sound 12. Cases 114
	 * and 126 compare it with 139 to bring back savedRow.
	 */
	private static int confirmIndex;
	/**
	 * When true, leaving the progress screen goes to screen state 2 and gameState 3 instead of
	 * screen state 4, and the flag is cleared so this happens once.
	 */
	private static boolean resumeRequested;
	private static String commentary;
	private static int lastScorer;
	private static boolean hasContinue;
	private static byte[] benchFlags;
	private static boolean isExtraAllowed;
	/**
	 * Incremented once at the end of every renderState call, whatever the state. The progress
	 * screen shows its blinking caption while frameCounter % 10 is below 5, which is 5 frames on
	 * and 5 off.
	 */
	private static int frameCounter;
	/**
	 * Index of the highlighted row on list and button screens. It is set to -1 on resume, and -1
	 * matches no loop index, so nothing is highlighted until input changes it.
	 */
	private static int currentRow;
	private static int levelIndex;
	private static int teamSide;
	private static int pointsEarned;
	private static StringBuffer logBuffer;
	static boolean gameOver;
	private static int levelOffset;
	private static boolean debugEnabled;
	private static int lineupIndex;
	/**
	 * Set when a screen needs its backdrop repainted. Most cases repaint once, then clear the flag
	 * so later frames draw only the changing parts.
	 */
	private static boolean screenDirty;
	/**
	 * Shared scratch array of string ids for the current screen's options. Each case assigns its
	 * own array before reading it, so contents never carry over between screens.
	 */
	private static int[] optionIds;
	private static int[] rowValues;
	/**
	 * Marks that the highlighted entry is being pressed. In cases 101, 124 and 139 it makes the
	 * currentRow entry use the pressed offset, icon or tile.
	 */
	private static boolean actionPending;
	/**
	 * Written every frame by the progress screen: 1 while blink is set, 0 otherwise.
	 */
	private static byte controlMode;
	private static boolean gameWon;
	private static boolean gameLost;
	private static int itemCount;
	private static boolean upArrowHighlight;
	private static boolean downArrowHighlight;
	private static boolean dialogOpen;
	private static boolean confirmOpen;
	/**
	 * Bit mask read per slot in case 129. Bit i sets dialogOpen and bit i+2 sets confirmOpen for
	 * slot i, and the whole mask is reset to 0 after both slots are drawn, so the bits last for
	 * one frame.
	 */
	private static byte confirmFlag;
	private static int cameraX;
	/**
	 * Combined with screenDirty by OR in several cases, so a pending repaint also forces the slot
	 * drawing. renderState itself never clears it.
	 */
	private static boolean needsUpdate;
	public static int gameMode3;
	public static int playerCount;
	/**
	 * Set when leaving the progress screen and when entering it through state 107.
	 */
	private static boolean needsFullRedraw;
	private static GraphicsUtil[] sprites;
	static int difficulty2;
	private static int bonusLevel;
	static int menuIndex;
	static int cardBudget;
	static int activeRow;
	private static boolean needsLayoutRefresh;
	public static boolean isAutoAim;
	/**
	 * Only element 2 is read here. It is added to banner and text y positions and passed as the
	 * line step to drawTextBlock, so changing it moves text on many screens at once.
	 */
	private static byte[] hashA;
	/**
	 * Start of the progress range on the gameState 50 screen. The bar width is measured from here
	 * to lastSelection2, relative to cursorLimit, on a scale that wraps at 2580.
	 */
	public static int cursorSteps;
	public static int cursorLimit;
	/**
	 * Current position for the progress bar. State 107 copies cursorSteps into it before switching
	 * to 50, so the bar starts empty.
	 */
	private static int lastSelection2;
	/**
	 * Toggled by key 256 on the progress screen and forced true when leaving it. It chooses
	 * between sprite 114 at x 274 and sprite 113 at x 276, and sets controlMode to match.
	 */
	private static boolean blink;
	public static int menuMode;
	static String[] characterNames;
	private static boolean soundOn;
	public static int pendingCoins;
	public static int gameMode;
	/**
	 * Indexed by levelIndex to print the numeric first setting in the settings list and in the
	 * dialog column.
	 */
	private static byte[] timeLimits;
	/**
	 * Only column 2 of the currentTile row is printed, in the info column of case 129.
	 */
	private static byte[][] cellStats;
	private static int activeCount;
	private static int consecutiveWins;
	private static int currentTile;
	public static int gameMode2;
	private static int saveSlot;
	private static boolean hasScore;
	private static boolean flagBlink;
	/**
	 * Holds two bytes per row, indexed as row*2 and row*2+1. The first byte decides whether a unit
	 * is shown (1) or a text block (anything else), and the second is the unit id passed to
	 * loadUnit and drawPointer. Case 125 steps over 5 rows, so it reads up to index 9.
	 */
	private static byte[] pageMapping;
	private static boolean autoPlay;
	private static int savedRow;
	/**
	 * buttonIconA is the normal value passed to the yes/no slots in cases 124 and 139; case 124
	 * swaps in buttonIconB for the pressed slot.
	 */
	private static int buttonIconA;
	private static int buttonIconB;
	/**
	 * Picks which panel the tabbed screen (gameState 106) draws: 0 stats, 1 list items, 2 roster.
	 * Any other value draws only the tab bar and frame.
	 */
	private static int listChoice;
	private static int activeSubTab;


    /**
     * Runs one frame for the current gameState: it draws that state's screen, reads the keys it
     * handles directly, and usually finishes with handleInput. Some cases change gameState or
     * screen state, and the new screen is drawn on a later call. frameCounter is incremented after
     * the switch on every call.
     */
    private static void renderState() {
        int begin;
        int autoPlayerIndex;

        // The value gameState 3 also sets isExtraAllowed on every frame before the menu update.
        switch (gameState) {
            case 3:
                isExtraAllowed = true;
                updateMenu();
                break;
            // Progress screen: it steps left or right automatically from difficulty2, lets key 256
            // toggle blink, and leaves on key 4096. Otherwise it draws two arrow buttons, a
            // progress bar and a toggle sprite.
            case 50:
                updateBackground();
                // The layout refresh runs once per request; clearing the flag stops it from
                // repeating every frame.
                if (needsLayoutRefresh) {
                    refreshLayout();
                    needsLayoutRefresh = false;
                }
                // difficulty2 2 steps left and 1 steps right on every frame while this screen is
                // up; other values do not move it.
                if (difficulty2 == 2) {
                    stepLeft();
                } else if (difficulty2 == 1) {
                    stepRight();
                }
                if (isKeyHeld(256)) {
                    blink = !blink;
                }
                // Exit key. The sound and the 500 ms sleep happen only if inGame is set, and they
                // block this frame before the flag is cleared. The breaks skip all drawing for
                // this frame, because the next screen takes over.
                if (isKeyHeld(4096)) {
                    if (inGame) {
                        playSound(3);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        inGame = false;
                    }
                    blink = true;
                    needsFullRedraw = true;
                    GameState.ballPanel = true;
                    if (resumeRequested) {
                        setScreenState(2);
                        setScreen(3);
                        currentRow = -1;
                        actionPending = false;
                        debugEnabled = true;
                        resumeRequested = false;
                        break;
                    }
                    setScreenState(4);
                    break;
                }
                // Vertical anchor for the whole lower strip; the buttons, bar and toggle are all
                // placed relative to 200 plus this value.
                begin = hashA[2] + 2;
                if (resumeRequested) {
                    drawFrame(true, false);
                } else {
                    drawHeader(348);
                }
                if (frameCounter % 10 < 5) {
                    drawText(graphics, getString(191), 10, 33, 0, 17, 1);
                }
                // i 0 is the left button tied to key 64 and i 1 the right button tied to key 4. A
                // key that is held or just released lights its button and clears blink, but sound
                // 14 plays only while the key is held, not on release.
                for (int i = 0; i < 2; i++) {
                    boolean touchOrKey = false;
                    if (((!isKeyHeld(64) && !wasKeyReleased(64)) || i != 0) && ((!isKeyHeld(4) && !wasKeyReleased(4)) || i != 1)) {
                        touchOrKey = false;
                    } else {
                        graphics.setColor(251, 207, 2);
                        blink = false;
                        touchOrKey = true;
                        if (isKeyHeld(64) || isKeyHeld(4)) {
                            playSound(14);
                        }
                    }
                    if (i == 0) {
                        if (touchOrKey) {
                            GameObject.ballPanel.screenGraphics.drawSprite(graphics, 116, 0, 71, (begin - 10) + 200, 0, 0);
                        } else {
                            GameObject.ballPanel.screenGraphics.drawSprite(graphics, 112, 0, 71, (begin - 10) + 200, 0, 0);
                        }
                    } else if (touchOrKey) {
                        GameObject.ballPanel.screenGraphics.drawSprite(graphics, 115, 0, 229, (begin - 10) + 200, 0, 0);
                    } else {
                        GameObject.ballPanel.screenGraphics.drawSprite(graphics, 111, 0, 229, (begin - 10) + 200, 0, 0);
                    }
                }
                graphics.setColor(16777215);
                GraphicsUtil.drawRect(graphics, 89, ((begin + 1) - 6) + 200, 136, 15);
                graphics.setColor(4766717);
                // Turns positions on a wrapping 2580 scale into a bar width. For example, with
                // cursorSteps 2500, lastSelection2 100 and cursorLimit 200, the current span is
                // 100+2580-2500 = 180 and the total span is 200+2580-2500 = 280, so the fill is
                // 180*135/280 = 86 pixels wide out of 135.
                int mapCursorSteps = cursorSteps;
                int currCursorSteps = lastSelection2 - mapCursorSteps;
                int totalCursor = cursorLimit - mapCursorSteps;
                if (currCursorSteps < 0) {
                    currCursorSteps = (lastSelection2 + 2580) - mapCursorSteps;
                }
                if (totalCursor <= 0) {
                    totalCursor = (cursorLimit + 2580) - mapCursorSteps;
                }
                GraphicsUtil.fillRect(graphics, 90, (begin + 2) - 6 + 200, (currCursorSteps * 135) / totalCursor, 14);
                graphics.setColor(16711680);
                // Only one of the two toggle sprites is drawn each frame; the break ends the case
                // early when blink is set.
                if (blink) {
                    controlMode = 1;
                    GameObject.ballPanel.screenGraphics.drawSprite(graphics, 114, 0, 274, (begin - 10) + 200, 0, 0);
                    break;
                }
                controlMode = 0;
                GameObject.ballPanel.screenGraphics.drawSprite(graphics, 113, 0, 276, (begin - 10) + 200, 0, 0);
                break;
            // Result screen: the result is always drawn, but the menu strip is skipped while
            // debugEnabled is set, and it uses layout 1 or 2 for teamSide 0 or 1.
            case 51:
                drawMatchResult();
                if (!debugEnabled) {
                    if (teamSide == 0) {
                        drawMainMenu(1);
                        break;
                    }
                    if (teamSide == 1) {
                        drawMainMenu(2);
                    }
                }
                break;
            case 101:
                // When coming back with confirmIndex 124, 101 or 113, the current sound is stopped
                // and sound 12 started, unless pendingCoins is already 12. returnToMenu stays set,
                // so this repeats each frame until soundOn is true.
                if (returnToMenu) {
                    if ((confirmIndex == 124 || confirmIndex == 101 || confirmIndex == 113) && pendingCoins != 12) {
                        try {
                            Thread.sleep(50L);
                            stopSound();
                        } catch (Exception e2) {
                        }
                        playSound(12);
                    }
                    if (soundOn) {
                        returnToMenu = false;
                    }
                }
                // optionIds has six entries, so the index never reaches 8 and finishTicks always
                // ends at 6.
                optionIds = new int[]{27, 26, 29, 28, 32, 497};
                finishTicks = 0;
                for (int i2 = 0; i2 < optionIds.length; i2++) {
                    if (cheatMode || i2 != 8) {
                        finishTicks++;
                    }
                }
                needsUpdate |= screenDirty;
                if (screenDirty) {
                    drawBackdrop(true, false);
                }
                if (needsUpdate) {
                    drawFill();
                    GameObject.ballPanel.screenGraphics.drawTile(graphics, 112, 70, 18, 0, 0, 0);
                }
                // Six fixed slots, each at its own position. The slot for currentRow, while
                // pressed, shifts by 2 in both offsets. Slots 0 and 2 to 4 are repainted only when
                // needsUpdate is set, while slot 5 is drawn every frame.
                for (int i3 = 0; i3 < 6; i3++) {
                    int fillColor2 = 5659773;
                    int py = 0;
                    int px2 = 30;
                    if (i3 == currentRow && actionPending) {
                        px2 = 32;
                        py = 2;
                    }
                    switch (i3) {
                        case 0:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 11, px2 + 5, 169, 82, 0, optionIds[i3], 15, 12, GameObject.ballPanel.screenGraphics, 115, 84, 58, false);
                                break;
                            }
                            break;
                        case 1:
                            if (!needsUpdate) {
                            }
                            break;
                        case 2:
                            if (needsUpdate) {
                                GraphicsUtil.fillBackground(graphics, py + 11, px2 + 78 + 12, 169, 92);
                                drawSlotWithIcon(fillColor2, py + 11, px2 + 78 + 12, 169, 92, 0, optionIds[i3], 15, 11, GameObject.ballPanel.screenGraphics, 116, 84, 63, false);
                                break;
                            }
                            break;
                        case 3:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 185, px2 + 5, 123, 66, 0, optionIds[i3], 10, 6, GameObject.ballPanel.screenGraphics, 117, 61, 43, false);
                                break;
                            }
                            break;
                        case 4:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 185, px2 + 138, 123, 44, 0, optionIds[i3], 10, 5, GameObject.ballPanel.screenGraphics, 150, 61, 31, false);
                                break;
                            }
                            break;
                        case 5:
                            drawSlotWithIcon(fillColor2, py + 185, px2 + 74, 123, 61, 0, optionIds[i3], 8, 6, GameObject.ballPanel.screenGraphics, 133, 61, 41, false);
                            break;
                    }
                    // Draws the small corner marker in every pass of the slot loop. Its tile sits
                    // 2 lower when currentRow is 8.
                    if (cheatMode) {
                        int XPack = 7;
                        if (currentRow == 8) {
                            XPack = 7 + 2;
                        }
                        graphics.setColor(16713007);
                        GraphicsUtil.fillRect(graphics, 288, 2, 30, 20);
                        GameObject.ballPanel.screenGraphics.drawTile(graphics, 1, 288 + 4, XPack + 2, 0, 0, 0);
                    }
                }
                // Inside case 101 gameState is always 101, so this reduces to screenState not
                // being 2; in that state the message and banner are left out.
                if (screenState != 2 || gameState != 101) {
                    if (screenDirty) {
                        drawMessage(getString(0), false, true);
                        screenDirty = false;
                    }
                    drawBanner(getString(286), hashA[2] + 14);
                }
                // Bottom corner sprites: the left one changes from 96 to 97 when gameWon, and the
                // right one from 124 to 126 when gameLost.
                int player1ID = 96;
                int player2ID = 124;
                if (gameWon) {
                    player1ID = 96 + 1;
                }
                if (gameLost) {
                    player2ID = 124 + 2;
                }
                GameObject.elapsedTicks.screenGraphics.drawSprite(graphics, player1ID, 0, 0, 214, 0, 0);
                GameObject.elapsedTicks.screenGraphics.drawSprite(graphics, player2ID, 0, 268, 214, 0, 0);
                handleInput();
                break;
            // Settings list: it shows 9 entries in four visible rows with scroll arrows, or 2
            // entries in two rows, and each row has a label from optionIds and a value taken from
            // the matching setting field.
            case 102:
                needsUpdate |= screenDirty;
                if (screenDirty) {
                    drawBackdrop(true, debugEnabled);
                }
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                drawFill();
                // With 9 entries, y = 103 - (10*15)/2 = 28, rowCount is 4 and the list scrolls.
                // With 2 entries, y = 103 - 45/2 = 81 and both rows fit without arrows.
                int itemCount2 = gameMode2 == 0 ? 9 : 2;
                if (previousState == 120) {
                    itemCount2 = 2;
                }
                int[] objs = {118, 119, 120, 121, 122, 123, 124, 125, 126};
                optionIds = objs;
                int y = 103 - (((itemCount2 + 1) * 15) / 2);
                int rowCount = itemCount2 > 6 ? 4 : 2;
                boolean scrollable = rowCount != itemCount2;
                graphics.setColor(5659773);
                GraphicsUtil.fillRect(graphics, 10, 28, 300, 147);
                if (scrollable) {
                    int topArrowSprite = 75;
                    if (upArrowHighlight) {
                        topArrowSprite = 75 + 1;
                    }
                    GameObject.ballPanel.screenGraphics.drawSprite(graphics, topArrowSprite, 0, 207, 25, 0, 0);
                    int bottomArrowSprite = 77;
                    if (downArrowHighlight) {
                        bottomArrowSprite = 77 + 1;
                    }
                    GameObject.ballPanel.screenGraphics.drawSprite(graphics, bottomArrowSprite, 0, 207, 160, 0, 0);
                }
                // Draws the rows from cameraX to cameraX+rowCount-1, so cameraX+rowCount must not
                // exceed 9. For 9 entries the first row lands at 28+3-19-12 plus (29*3)/2 = 43,
                // giving y 0+43 = 43, 72, 101 and 130. For 2 entries the rows sit at 53 and 82.
                for (int i4 = cameraX; i4 < cameraX + rowCount; i4++) {
                    int basey = y + 3 + ((i4 - cameraX) * 29) - 19;
                    if (gameState == 102) {
                        basey -= 12;
                    }
                    int x2 = 6 + mapRows;
                    if (scrollable) {
                        basey += (29 * (7 - rowCount)) / 2;
                    }
                    // Stripe colour follows the absolute entry index, not the screen row, so each
                    // entry keeps its colour while the list scrolls.
                    if (i4 % 2 == 0) {
                        graphics.setColor(5791361);
                        GraphicsUtil.fillRect(graphics, 10, basey, 300, 30);
                    } else {
                        graphics.setColor(6975636);
                        GraphicsUtil.fillRect(graphics, 10, basey, 300, 30);
                    }
                    drawMenuItem(211, basey + 3, 61, 1);
                    int texty = basey + ((hashA[2] / 2) + 6);
                    int x22 = x2 + 5;
                    drawText(graphics, getString(optionIds[i4]), (x22 - 4) - 8, texty, 2, 17, 1);
                    String str = "";
                    // Each setting maps to a string id by offset. For several of them one value
                    // (menuIndex 6, difficulty2 3, bonusLevel 2, cardBudget 4, activeRow 5) falls
                    // back to the shared entry 127, and activeRow 4 maps to 150.
                    switch (i4) {
                        case 0:
                            str = new StringBuffer().append(timeLimits[levelIndex]).append(" ").append(getString(104)).toString();
                            break;
                        case 1:
                            str = getString(137 + gameMode);
                            break;
                        case 2:
                            str = getString(237 + levelOffset);
                            break;
                        case 3:
                            str = getString(menuIndex == 6 ? 127 : 128 + menuIndex);
                            break;
                        case 4:
                            str = getString(difficulty2 == 3 ? 127 : 143 + difficulty2);
                            break;
                        case 5:
                            str = getString(bonusLevel == 2 ? 127 : 146 + bonusLevel);
                            break;
                        case 6:
                            str = getString(cardBudget == 4 ? 127 : 148 + cardBudget);
                            break;
                        case 7:
                            str = getString(253 + (isAutoAim ? 0 : 1));
                            break;
                        case 8:
                            if (activeRow == 4) {
                                autoPlayerIndex = 150;
                            } else if (activeRow == 5) {
                                autoPlayerIndex = 127;
                            } else {
                                autoPlayerIndex = 152 + activeRow;
                            }
                            str = getString(autoPlayerIndex);
                            break;
                    }
                    drawText(graphics, str, 211, texty, 2, 18, 1);
                }
                // Both branches end with the same message call; on a dirty frame the message is
                // drawn twice and the flag ends cleared either way.
                if (screenDirty) {
                    screenDirty = false;
                    drawMessage(getString(1), true, previousState != 120);
                }
                drawBanner(getString(286), 26);
                drawMessage(getString(1), true, previousState != 120);
                screenDirty = false;
                // The highlighted row moves within the current entry count, and itemCount is
                // refreshed afterwards so handleInput sees the same count.
                currentRow = stepWrapped(1, 16, currentRow, itemCount2, true);
                itemCount = itemCount2;
                handleInput();
                drawMainMenu(3);
                break;
            case 103:
                drawSelectList();
                break;
            case 104:
                drawDialogScreen();
                drawMainMenu(0);
                break;
            case 105:
                drawStatusScreen();
                if (!debugEnabled) {
                    drawMainMenu(2);
                }
                break;
            // Tabbed screen: it builds the icon images the first time either one is missing, draws
            // the panel for listChoice, and adds a points banner when applicable.
            case 106:
                if (cursorImage == null || backgroundImage3 == null) {
                    buildIcons();
                }
                columnCount = -1;
                if (screenDirty) {
                    drawBackdrop(true, debugEnabled);
                    screenDirty = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                drawPanel(5, 22, 310, 170);
                drawTabBar(listChoice);
                switch (listChoice) {
                    case 0:
                        drawStatsPanel();
                        break;
                    case 1:
                        drawListItems();
                        break;
                    case 2:
                        drawRosterPanel();
                        break;
                }
                // columnCount is set to -1 and then to 302 unless gameOver, so every later frame
                // starts from the same value.
                if (!gameOver) {
                    columnCount = 302;
                }
                // The '%' in the string is replaced by the earned points, for example 25 gives
                // that template with 25 in place of the marker.
                if (gameMode3 != 1 && pointsEarned > 0 && autoPlay) {
                    drawBanner(replaceFirstOccurrence(getString(697), '%', new StringBuffer().append("").append(pointsEarned).toString()), hashA[2] + 10);
                }
                drawMessage(getString(8), false, true);
                handleInput();
                break;
            // Transition state: it resets the progress bar start to the current position and
            // switches to the progress screen without drawing.
            case 107:
                needsFullRedraw = true;
                lastSelection2 = cursorSteps;
                setScreen(50);
                break;
            case 108:
                if (screenDirty) {
                    drawBackdrop(true, false);
                    screenDirty = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                // Four entries, the last one reusing string 0; the list is laid out from (154,
                // 76).
                optionIds = new int[]{187, 188, 189, 0};
                drawMenuList(graphics, 154, 76, 4, currentRow, optionIds, 0);
                drawMessage(getString(11), true, true);
                handleInput();
                break;
            case 110:
                drawIntroScreen();
                break;
            // These states only process input and draw nothing themselves.
            case 111:
            case 122:
                handleInput();
                break;
            // Save-wait screen. Both branches of str2 resolve to entry 81 + saveSlot, and the text
            // block wobbles horizontally by table offsets of -2 to 2, changing every 4 frames for
            // a 32-frame cycle.
            case 112:
                if (!debugEnabled) {
                    drawFill();
                }
                animFrame2++;
                byte[] animPxis = {0, 1, 2, 1, 0, -1, -2, -1};
                drawMessage(getString(240), false, true);
                String str2 = saveSlot == 0 ? getString(81) : getString(81 + saveSlot);
                fillRectWhite(5, 68, 310, 104);
                drawTextBlock(new StringBuffer().append(getString(456)).append(str2).append(getString(457)).toString(), 160 + animPxis[(animFrame2 / 4) % 8], 80, 20, 2, 0, -1);
                handleInput();
                break;
            // Save-result screen in two phases. From frame 9 until the intro is skipped it shows
            // the result text with a jitter that changes every 2 frames, and unlocks an
            // achievement picked by saveSlot. After that it shows the continue caption and
            // message.
            case 113:
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                if (screenDirty) {
                    drawBackdrop(true, false);
                    screenDirty = false;
                }
                if (!debugEnabled) {
                    drawFill();
                }
                drawPanel(15, 41, 290, 180);
                byte[] dis = {0, 1, 2, 1, 0, -1, -2, -1};
                if (animFrame2 < 36000009 && animFrame2 >= 9) {
                    drawMenuScreen(0);
                    switch (saveSlot) {
                        case 0:
                            unlockAchievement(3);
                            break;
                        case 2:
                            unlockAchievement(4);
                            break;
                        case 3:
                            unlockAchievement(5);
                            break;
                        case 4:
                            unlockAchievement(6);
                            break;
                    }
                    drawTextEffect(new StringBuffer().append(getString(81 + saveSlot)).append(getString(458)).toString(), 160 + dis[(animFrame2 / 2) % 8], 61, hashA[2], 2, 0, -1, false, true);
                    // During frames 9 to 29 sound 7 is started again each frame; the randomRange
                    // result is not used.
                    if (animFrame2 < 30) {
                        randomRange(0, 1);
                        playSound(7);
                    }
                }
                // Skipping by key 8448 or reaching the threshold adds 72000009 once. From then on
                // animFrame2 stays above 72000009, so the first-phase block is never entered
                // again. For example, a skip at frame 40 leaves the counter at 72000049, and after
                // the increment below the "continue" message is used.
                if (animFrame2 > 72000009 || isKeyHeld(8448)) {
                    drawCaption(getString(319), 36);
                    // Sounds 7 and 8 are stopped before music 12 starts, and 12 is not restarted
                    // while it is already pending.
                    if (pendingCoins == 7 || pendingCoins == 8) {
                        try {
                            Thread.sleep(50L);
                            stopSound();
                        } catch (Exception e4) {
                        }
                    }
                    if (!isSoundPlaying() && pendingCoins != 12) {
                        playSound(12);
                    }
                    if (animFrame2 < 72000009) {
                        animFrame2 += 72000009;
                        resetTimers();
                    }
                }
                animFrame2++;
                if (animFrame2 > 72000009) {
                    drawMessage(getString(36), false, true);
                } else {
                    drawMessage(getString(239), false, true);
                }
                handleInput();
                break;
            // Match summary screen, shared by two states. Only 114 changes confirmIndex from 139
            // to 101 when currentRow is brought back from savedRow.
            case 114:
            case 126:
                if (screenDirty) {
                    drawBackdrop(true, false);
                    screenDirty = false;
                    if (confirmIndex == 139) {
                        currentRow = savedRow;
                        if (gameState == 114) {
                            confirmIndex = 101;
                        }
                    }
                    resetTimers();
                }
                columnCount = -1;
                if (!debugEnabled) {
                    drawFill();
                }
                // The panel choice: if consecutiveWins > 0, activeCount > 0 or hasScore, and
                // hasContinue, the second stats panel is shown. Otherwise a board is shown when
                // activeCount is 3 or more and gameMode2 is not 2, and the ranking panel in all
                // other cases.
                if (consecutiveWins <= 0 || (activeCount <= 0 && !hasScore) || !hasContinue) {
                    if (activeCount >= 3 && gameMode2 != 2) {
                        drawBoard();
                    } else {
                        drawRankingPanel();
                    }
                } else {
                    drawStatsPanel2();
                }
                // saveSlot 2 picks message 6, saveSlot 3 or 4 picks message 7, and every other
                // slot picks message 5.
                int userId2 = 0;
                if (saveSlot == 2) {
                    userId2 = 0 + 1;
                } else if (saveSlot >= 3 && saveSlot <= 4) {
                    userId2 = 0 + 2;
                }
                drawMessage(getString(5 + userId2), true, gameMode2 != 6);
                if (hasContinue) {
                    drawTopBar(2);
                } else {
                    drawTopBar(0);
                }
                handleInput();
                break;
            case 115:
                if (screenDirty) {
                    drawBackdrop(true, false);
                    screenDirty = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                drawPlayerList();
                drawBanner("", hashA[2] + 14);
                drawMessage(getString(9), false, true);
                handleInput();
                break;
            // columnCount is reset to -1 before drawing the player list. The banner adds the text
            // for columnCount only if the value is no longer -1 when the banner string is built.
            case 116:
                columnCount = -1;
                if (screenDirty) {
                    drawBackdrop(true, false);
                    screenDirty = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                drawPlayerList();
                drawBanner(new StringBuffer().append(getString(14)).append("   ").append(columnCount != -1 ? getString(columnCount) : "").toString(), hashA[2] + 13);
                int userId4 = 0;
                // saveSlot 0 to 2 uses message 6; higher slots use message 7.
                if (saveSlot <= 2) {
                    userId4 = 0;
                } else {
                    userId4 = 1;
                }
                drawMessage(getString(6 + userId4), true, true);
                drawTopBar(1);
                handleInput();
                break;
            // Music 12 restarts whenever nothing is playing, so it loops on this screen. The
            // backdrop and message frame draws only on the first dirty frame, and the banner and
            // frame draw on the other frames.
            case 119:
                if (!isSoundPlaying()) {
                    playSound(12);
                }
                if (screenDirty) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                        drawFill();
                    }
                    drawMessage(getString(36), true, false);
                    screenDirty = false;
                } else {
                    drawBanner(getString(526), 26);
                    drawFrame(true, false);
                }
                drawCaption(getString(319), 36);
                drawTabButtons(activeSubTab);
                handleInput();
                break;
            case 120:
                drawOptionMenu();
                drawTabButtons(activeSubTab);
                break;
            case 121:
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                drawFill();
                drawBanner(getString(526), 26);
                drawMessage(getString(95), true, false);
                if (!gameOver) {
                    drawCaption(getString(349), 94);
                } else {
                    drawCaption(getString(699), 94);
                }
                drawTabButtons(activeSubTab);
                handleInput();
                break;
            case 123:
                drawPrompt();
                break;
            // Yes/no screen. Its message depends on menuMode and lineupIndex: menuMode 2 shows 196
            // for lineupIndex 1, otherwise 197. lineupIndex 0 with menuMode 6 shows 197. All other
            // cases show 195 + lineupIndex.
            case 124:
                needsUpdate |= screenDirty;
                if (screenDirty) {
                    graphics.setColor(16777215);
                    GraphicsUtil.fillRect(graphics, 39, 39, 242, 162);
                    drawPanel(40, 40, 240, 160);
                    screenDirty = false;
                }
                if (menuMode == 2) {
                    if (lineupIndex == 1) {
                        drawMessage(getString(196), false, true);
                    } else {
                        drawMessage(getString(197), false, true);
                    }
                } else if (lineupIndex == 0 && menuMode == 6) {
                    drawMessage(getString(197), false, true);
                } else {
                    drawMessage(getString(195 + lineupIndex), false, true);
                }
                optionIds = new int[]{237, 238};
                if (needsUpdate) {
                    // Two buttons 120 pixels apart, at x 50 and 170; the pressed one uses tile 154
                    // and buttonIconB.
                    for (int i8 = 0; i8 < 2; i8++) {
                        int choiceValue = 0;
                        if (actionPending && i8 == currentRow) {
                            choiceValue = buttonIconB;
                        } else {
                            choiceValue = buttonIconA;
                        }
                        if (i8 == currentRow && actionPending) {
                            GameObject.ballPanel.screenGraphics.drawTile(graphics, 154, 50 + (i8 * 120), 140, 0, 0, 0);
                        } else {
                            GameObject.ballPanel.screenGraphics.drawTile(graphics, 153, 50 + (i8 * 120), 140, 0, 0, 0);
                        }
                        drawSlot(choiceValue, 50 + (i8 * 120), 140, 100, 25, 0, optionIds[i8], 40, 8);
                    }
                    if (debugEnabled) {
                        String str3 = lineupIndex == 0 ? wrapText(getString(694), 160) : wrapText(getString(698), 170);
                        // The wrapped text is centred vertically on y 83 at 12 pixels per line;
                        // three lines start at 83 - 18 = 65.
                        drawTextBlock(str3, 160, 83 - ((textLength(str3) * 12) / 2), 12, 2, 1, -1);
                    } else {
                        String str5 = wrapText(getString(698), 200);
                        drawTextBlock(str5, 160, 83 - ((textLength(str5) * 12) / 2), 12, 2, 1, -1);
                    }
                }
                handleInput();
                break;
            // Unit browser: it shows the unit of the current row, or a text block when that row's
            // first pageMapping byte is not 1. Keys 64 and 4 move through five rows and reload the
            // unit.
            case 125:
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                if (screenDirty) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        drawFill();
                    }
                }
                graphics.setColor(8962934);
                GraphicsUtil.drawLine(graphics, 35, 61, 289, 61);
                GraphicsUtil.drawLine(graphics, 36, 60, 288, 60);
                GraphicsUtil.drawLine(graphics, 35, 61, 31, 65);
                GraphicsUtil.drawLine(graphics, 34, 61, 31, 64);
                GraphicsUtil.drawLine(graphics, 31, 65, 31, 196);
                GraphicsUtil.drawLine(graphics, 30, 66, 30, 195);
                GraphicsUtil.drawLine(graphics, 31, 196, 35, 200);
                GraphicsUtil.drawLine(graphics, 31, 197, 34, 200);
                GraphicsUtil.drawLine(graphics, 289, 61, 293, 65);
                GraphicsUtil.drawLine(graphics, 290, 61, 293, 64);
                GraphicsUtil.drawLine(graphics, 293, 65, 293, 196);
                GraphicsUtil.drawLine(graphics, 294, 66, 294, 195);
                GraphicsUtil.drawLine(graphics, 293, 196, 289, 200);
                GraphicsUtil.drawLine(graphics, 293, 197, 290, 200);
                GraphicsUtil.drawLine(graphics, 35, 200, 289, 200);
                GraphicsUtil.drawLine(graphics, 36, 201, 288, 201);
                graphics.setColor(5525841);
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                int fillColor3 = 2003762994;
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                graphics.setColor(fillColor3);
                GraphicsUtil.fillRect(graphics, 36, 62, 252, 124);
                GraphicsUtil.fillRect(graphics, 32, 66, 260, 116);
                GraphicsUtil.fillTriangle(graphics, 36, 62, 32, 66, 36, 66);
                GraphicsUtil.fillTriangle(graphics, 32, 182, 36, 182, 36, 186);
                GraphicsUtil.fillTriangle(graphics, 288, 62, 288, 66, 292, 66);
                GraphicsUtil.fillTriangle(graphics, 288, 186, 288, 182, 292, 182);
                GraphicsUtil.drawLine(graphics, 36, 62, 288, 62);
                GraphicsUtil.drawLine(graphics, 37, 61, 287, 61);
                GraphicsUtil.drawLine(graphics, 36, 62, 32, 66);
                GraphicsUtil.drawLine(graphics, 35, 62, 32, 65);
                GraphicsUtil.drawLine(graphics, 32, 66, 32, 182);
                GraphicsUtil.drawLine(graphics, 31, 67, 31, 181);
                GraphicsUtil.drawLine(graphics, 32, 182, 36, 186);
                GraphicsUtil.drawLine(graphics, 32, 183, 35, 186);
                GraphicsUtil.drawLine(graphics, 288, 62, 292, 66);
                GraphicsUtil.drawLine(graphics, 289, 62, 292, 65);
                GraphicsUtil.drawLine(graphics, 292, 66, 292, 182);
                GraphicsUtil.drawLine(graphics, 293, 67, 293, 181);
                GraphicsUtil.drawLine(graphics, 292, 182, 288, 186);
                GraphicsUtil.drawLine(graphics, 292, 183, 289, 186);
                GraphicsUtil.drawLine(graphics, 36, 186, 288, 186);
                GraphicsUtil.drawLine(graphics, 37, 187, 287, 187);
                graphics.setColor(5525841);
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                String nPlayerName = getString(81 + currentRow);
                GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                GameObject.elapsedTicks.screenGraphics.drawSprite(graphics, 20, 0, 39, 176, 0, 0);
                GameObject.elapsedTicks.screenGraphics.drawSprite(graphics, 17, 0, 79, 178, 0, 0);
                drawText(graphics, nPlayerName, 160, 185, 2, 2, 0);
                drawMenuButton(160, 180, 105, 1, 0);
                drawX = 50;
                // currentRow << 1 is currentRow * 2, the first byte of the row's pair; for row 3
                // the flag is at index 6 and the unit id at index 7.
                int useNet6 = pageMapping[currentRow << 1] == 1 ? 0 : 1;
                if (useNet6 == 1) {
                    graphics.setColor(16777215);
                    drawTextBlock(wrapText(getString(255), 246), 160, 71, 9, 2, 0, -1);
                } else {
                    loadUnit(0, pageMapping[(currentRow << 1) + 1], 0);
                    String rWeek = new StringBuffer().append(characterNames[0]).append(" ").append(getString(103)).toString();
                    drawPointer(graphics, pageMapping[(currentRow << 1) + 1], 149, 71);
                    drawText(graphics, rWeek, 160, 89, 2, 2, 0);
                }
                drawMenuScreen(useNet6);
                if (isKeyHeld(64) || isKeyHeld(4)) {
                    currentRow = stepWrapped(64, 4, currentRow, 5, true);
                    loadUnit(0, pageMapping[(currentRow << 1) + 1], 0);
                }
                if (screenDirty) {
                    drawMessage(getString(95), true, false);
                    screenDirty = false;
                }
                handleInput();
                break;
            // Choice dialog: dialogType 0 lists strings 81 to 83 and dialogType 1 lists 84 and 85.
            // Any other value keeps the previous optionIds. The right column shows either an info
            // block or two setting values.
            case 129:
                int bid = dialogType == 0 ? 81 : 84;
                needsUpdate |= screenDirty;
                if (screenDirty) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                        drawFill();
                    }
                    screenDirty = false;
                }
                if (dialogType == 0) {
                    optionIds = new int[]{bid, bid + 1, bid + 2};
                } else if (dialogType == 1) {
                    optionIds = new int[]{bid, bid + 1};
                }
                if (needsUpdate) {
                    graphics.setColor(5396091);
                    GraphicsUtil.fillRect(graphics, 210, 25, 105, 185);
                    graphics.setColor(6843799);
                    GraphicsUtil.fillRect(graphics, 210, 25, 105, 20);
                    drawText(graphics, getString(25), 160, 5, 2, 2, 0);
                    if (dialogType == 0) {
                        // Rows sit at y 50, 100 and 150 for three choices, or 70 and 140 for two.
                        // The row for currentRow uses the lighter colour, and each row gets right
                        // and bottom edge lines in its fill colour.
                        for (int i11 = 0; i11 < 3; i11++) {
                            int lColor = 6843799;
                            if (i11 != currentRow) {
                                lColor = 5396091;
                            }
                            switch (i11) {
                                case 0:
                                    drawSlotWithIcon(lColor, 10, 50, 190, 35, 0, optionIds[i11], 35, 15, GameObject.ballPanel.screenGraphics, 122, 0, 1, false);
                                    drawLineColor(200, 50, 200, 85, lColor);
                                    drawLineColor(10, 85, 200, 85, lColor);
                                    break;
                                case 1:
                                    drawSlotWithIcon(lColor, 10, 100, 190, 35, 0, optionIds[i11], 35, 15, GameObject.ballPanel.screenGraphics, 124, 0, 1, false);
                                    drawLineColor(200, 100, 200, 135, lColor);
                                    drawLineColor(10, 135, 200, 135, lColor);
                                    break;
                                case 2:
                                    drawSlotWithIcon(lColor, 10, 150, 190, 35, 0, optionIds[i11], 35, 15, GameObject.ballPanel.screenGraphics, 137, 0, 1, false);
                                    drawLineColor(200, 150, 200, 185, lColor);
                                    drawLineColor(10, 185, 200, 185, lColor);
                                    break;
                            }
                        }
                    } else {
                        for (int i12 = 0; i12 < 2; i12++) {
                            int lColor2 = 6843799;
                            if (i12 != currentRow) {
                                lColor2 = 5396091;
                            }
                            switch (i12) {
                                case 0:
                                    drawSlotWithIcon(lColor2, 10, 70, 190, 35, 0, optionIds[i12], 35, 15, GameObject.ballPanel.screenGraphics, 122, 0, 1, false);
                                    drawLineColor(200, 70, 200, 105, lColor2);
                                    drawLineColor(10, 105, 200, 105, lColor2);
                                    break;
                                case 1:
                                    drawSlotWithIcon(lColor2, 10, 140, 190, 35, 0, optionIds[i12], 35, 15, GameObject.ballPanel.screenGraphics, 124, 0, 1, false);
                                    drawLineColor(200, 140, 200, 175, lColor2);
                                    drawLineColor(10, 175, 200, 175, lColor2);
                                    break;
                            }
                        }
                    }
                    int[] optl = {118, 119};
                    // saveSlot above 2 moves both body strings down by 2 (714/715 to 712/713), and
                    // saveSlot 3 or 4 changes the heading from 6 to 7.
                    if (flagBlink && activeCount >= 0) {
                        int playerCountOffset = saveSlot > 2 ? 2 : 0;
                        int usedBod = 0;
                        if (saveSlot > 2 && saveSlot <= 4) {
                            usedBod = 0 + 1;
                        }
                        drawText(graphics, getString(6 + usedBod), 213, 30, 2, 1, 1);
                        drawTextBlock(wrapText(getString(714 - playerCountOffset), 100), 262, 52, hashA[2], 18, 1, -1);
                        drawTextBlock(wrapText(getString(715 - playerCountOffset), 100), 262, 138, hashA[2], 18, 1, -1);
                        drawText(graphics, new StringBuffer().append(" ").append(cellStats[currentTile][2]).toString(), 262, 198, 2, 2, 1);
                    } else {
                        drawText(graphics, getString(708), 211, 30, 2, 1, 1);
                        // Only indices 0 and 1 run, so the value text comes from the first two
                        // cases of the switch. Labels of 8 characters or more are drawn in a
                        // wrapping text box, and shorter ones are drawn as a single line.
                        for (int i15 = 0; i15 < 2; i15++) {
                            // The two flags come from the bits for this slot in confirmFlag and
                            // are set just before this slot's drawMenuItem.
                            dialogOpen = (confirmFlag & (1 << i15)) > 0;
                            confirmOpen = (confirmFlag & (1 << (i15 + 2))) > 0;
                            drawMenuItem(262, 80 + (i15 * 70), 31, 1);
                            drawText(graphics, getString(optl[i15]), 262, 60 + (i15 * 70), 2, 18, 1);
                            String nm2 = "";
                            switch (i15) {
                                case 0:
                                    nm2 = new StringBuffer().append(timeLimits[levelIndex]).append(" ").append(getString(104)).toString();
                                    break;
                                case 1:
                                    nm2 = getString(137 + gameMode);
                                    break;
                                case 2:
                                    nm2 = getString(237 + levelOffset);
                                    break;
                                case 3:
                                    nm2 = getString(menuIndex == 6 ? 127 : 128 + menuIndex);
                                    break;
                                case 4:
                                    nm2 = getString(difficulty2 == 3 ? 127 : 143 + difficulty2);
                                    break;
                                case 5:
                                    nm2 = getString(bonusLevel == 2 ? 127 : 146 + bonusLevel);
                                    break;
                                case 6:
                                    nm2 = getString(cardBudget == 4 ? 127 : 148 + cardBudget);
                                    break;
                                case 7:
                                    nm2 = getString(253 + (isAutoAim ? 0 : 1));
                                    break;
                                case 8:
                                    if (activeRow == 4) {
                                        autoPlayerIndex = 150;
                                    } else if (activeRow == 5) {
                                        autoPlayerIndex = 127;
                                    } else {
                                        autoPlayerIndex = 152 + activeRow;
                                    }
                                    nm2 = getString(autoPlayerIndex);
                                    break;
                            }
                            if (nm2.length() >= 8) {
                                drawTextBox(nm2, 231, 75 + (i15 * 70), 60, 26, 17);
                            } else {
                                drawText(graphics, nm2, 262, 90 + (i15 * 70), 2, 18, 1);
                            }
                        }
                        dialogOpen = false;
                        confirmOpen = false;
                        confirmFlag = 0;
                    }
                }
                drawMessage(getString(28 + dialogType), true, true);
                handleInput();
                break;
            // Three-option menu. Here input is handled before the row is moved, which is the
            // opposite order from the settings list.
            case 131:
                if (screenDirty) {
                    drawBackdrop(!debugEnabled, debugEnabled);
                    if (!debugEnabled) {
                        drawFill();
                    }
                    screenDirty = false;
                    drawMessage(getString(32), true, false);
                }
                int[] objsV = {98, 99, 100};
                optionIds = objsV;
                drawMenuList(graphics, 70, 80, 3, currentRow, optionIds, 0);
                handleInput();
                currentRow = stepWrapped(1, 16, currentRow, 3, true);
                drawBanner(getString(286), 26);
                drawFrame(true, false);
                break;
            // Confirmation screen. fadeIn forces one full clear even while debugEnabled is set,
            // and it is reset at once so the clear is not repeated.
            case 139:
                if (screenDirty) {
                    drawBackdrop(!debugEnabled, false);
                    screenDirty = false;
                    if (!debugEnabled || fadeIn) {
                        fadeIn = false;
                        GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    }
                    drawFill();
                    graphics.setColor(16777215);
                    GraphicsUtil.fillRect(graphics, 39, 39, 242, 162);
                    drawPanel(40, 40, 240, 160);
                }
                optionIds = new int[]{237, 238};
                for (int i16 = 0; i16 < 2; i16++) {
                    int choiceValue2 = buttonIconA;
                    int cImg = 0;
                    if (actionPending && i16 == currentRow) {
                        cImg = 154;
                    } else {
                        cImg = 153;
                    }
                    drawSlotWithIcon(choiceValue2, 50 + (i16 * 120), 140, 0, 0, 0, optionIds[i16], 40, 8, GameObject.ballPanel.screenGraphics, cImg, 0, 0, false);
                }
                drawBanner(getString(15), 26);
                // The message comes from string 657 when actionMode is 3 after state 120, from the
                // stored commentary text after state 148, and from 480 otherwise.
                if (actionMode == 3 && previousState == 120) {
                    drawMessage(getString(657), false, false);
                } else if (previousState == 148) {
                    drawMessage(commentary, false, false);
                } else {
                    drawMessage(getString(480), false, false);
                }
                // The body defaults to 692 and is replaced by 261 after state 110 or 691 after
                // state 148; it is centred the same way as the yes/no screen.
                String str6 = wrapText(getString(692), 180);
                if (previousState == 110) {
                    str6 = wrapText(getString(261), 180);
                } else if (previousState == 148) {
                    str6 = wrapText(getString(691), 180);
                } else if (actionMode == 101 && previousState == 120) {
                    str6 = wrapText(getString(692), 180);
                }
                drawTextBlock(str6, 160, 83 - ((textLength(str6) * 12) / 2), 12, 2, 1, -1);
                // After state 148 the scorer portrait is drawn with sprite 43 + lastScorer; -1
                // means no scorer and nothing is drawn.
                if (previousState == 148 && lastScorer != -1) {
                    drawPointer(graphics, 43 + lastScorer, 149, 45);
                }
                handleInput();
                break;
            // Two-option menu. The list is repainted only while needsUpdate is set, but banner,
            // message and input run every frame.
            case 146:
                needsUpdate |= screenDirty;
                if (screenDirty) {
                    drawBackdrop(true, false);
                    GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
                    drawFill();
                    drawMessage(getString(25), true, false);
                    screenDirty = false;
                }
                optionIds = new int[]{27, 39};
                if (needsUpdate) {
                    drawMenuList(graphics, 70, 60, optionIds.length, currentRow, optionIds, 0);
                }
                drawBanner(getString(0), 26);
                drawMessage(getString(25), true, false);
                handleInput();
                break;
            case 147:
                drawEntryList();
                break;
            case 148:
                drawSummaryScreen();
                drawTabButtons(activeSubTab);
                break;
            case 149:
                drawSlotList();
                break;
            default:
                break;
        }
        // Runs after every state, including the early breaks and unknown states, so the blink
        // timing keeps a steady rate.
        frameCounter++;
    }
}
