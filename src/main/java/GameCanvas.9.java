/*
 * Runs two screens of a game canvas, each called once per frame. Both draw into a shared static
 * off-screen Graphics, read key presses and write their results back into static fields that other
 * screens also read. updateOptionsMenu builds a two-column options menu, moves the selection and,
 * on confirm, either saves and changes state or opens the screen that the chosen item maps to.
 * updateUnitSelection draws either a paged slot list or a 6-by-5 unit grid with player panels,
 * then builds a status line and sets the soft keys. In both methods needsRedraw asks for a single
 * full repaint, and it is folded into fullRedraw before being cleared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String caption;
    public static int scoreValue;
    public static int menuValue;
    private static int tickCount;
    private static boolean paused;
    private static long startTime;
    private static long lastTime;
    private static boolean ready;
    private static Graphics bufferGraphics;
    private static boolean allowFirstOption;
    public static boolean optionEnabled;
    private static boolean initialized;
    private static int cursorRow;
    private static int cursorColumn;
    private static int groupIndex;
    private static int screenState;
    private static int[] valueTable;
    /**
     * Action codes for the options menu: the full menu reads index chosen + 1, and the four-item
     * menus read index chosen + 4.
     */
    private static byte[] menuActions;
    /**
     * Action codes read at index chosen in the pause menu and at chosen + 1 in the context menu.
     */
    private static final byte[] altMenuActions;
    public static boolean confirmed;
    private static int scrollOffset;
    private static int itemCount;
    private static Image backgroundImage;
    public static int lastMenuSelection;
    private static String infoText;
    private static int blinkCounter;
    public static byte[] savedSettings;
    public static byte[] currentSettings;
    public static int saveSlot;
    private static boolean menuChanged;
    private static boolean menuConfirmed;
    private static String dialogText;
    private static int textOffset;
    private static int softKeyLabel;
    private static boolean promptMode;
    public static boolean menuLocked;
    /**
     * Bit i is set when player 0's stat at statOrder[i] is higher than player 1's; it is rebuilt
     * on every full redraw of the unit selection screen.
     */
    private static byte advantageMask;
    private static boolean actionSelected;
    private static boolean lockedSelection;
    public static boolean alternateCursor;
    private static boolean singleSide;
    private static int frameCounter;
    /**
     * In the options menu this is an index into menuIcons; in the slot list it is the page number,
     * shown as the letter 65 + selection, so 0 shows 'A'.
     */
    private static int selection;
    private static int lastSelection;
    private static int highlightIndex;
    private static int markedIndex;
    private static int listOffset;
    private static int currentPlayer;
    private static int[] selectedUnits;
    static boolean inGameMenu;
    private static boolean overlayActive;
    private static int choiceValue;
    /**
     * One-shot request for a full repaint; each update method clears it after drawing the
     * background.
     */
    private static boolean needsRedraw;
    private static int[] menuIcons;
    private static boolean highlightEnabled;
    private static int visibleItemCount;
    private static int menuStartX;
    private static int drawnItemCount;
    /**
     * Collects needsRedraw with |=, so item and grid drawing also runs on the frame the background
     * is repainted; these methods never clear it.
     */
    private static boolean fullRedraw;
    public static int gameState;
    protected static int viewX;
    protected static int viewY;
    public static int modeFlags;
    public static int roundCount;
    public static int turnCount;
    public static int bonusCount;
    public static int levelCount;
    public static int menuContext;
    private static byte[] statOrder;
    private static String[] slotNames;
    static String[] playerNames;
    /**
     * Indexed [player][stat]; only rows 0 and 1 are compared.
     */
    private static byte[][] playerStats;
    /**
     * Unit per slot entry; -1 marks an empty slot, which is drawn as a grey box labelled with text
     * 454.
     */
    private static byte[] slotUnits;
    private static int currentEntry;
    private static int entryCount;
    public static int matchType;
    private static boolean listView;
    private static boolean highlightActive;
    private static int listMode;
    /**
     * Per group, a 6-row by 5-column grid flattened as col + row * 5; -1 marks an empty cell.
     */
    private static byte[][] unitGrid;
    /**
     * Per unit, three values shown under the player panel in three columns.
     */
    private static byte[][] unitStats;

    /**
     * One frame of the options menu: an optional repaint, item layout, then key handling that
     * updates selection and may dispatch an action.
     */
    private static void updateOptionsMenu() {
        // While locked, nothing is drawn and no input is read.
        if (menuLocked) {
            return;
        }
        menuChanged = false;
        menuConfirmed = false;
        // The flags are kept as 0/1 ints. inGame is 1 only for gameState 99.
        int inGame = gameState == 99 ? 1 : 0;
        // Zero only outside the game, with screenMode 0 and menuContext other than 6; any other
        // case gives the four-item menu.
        int reducedMenu = inGame == 0 && GameState.screenMode == 0 && menuContext != 6
                && (GameState.screenMode != 9 || !isSecondaryMode()) ? 0 : 1;
        int contextMenu = menuContext == 2 ? 1 : 0;
        int pauseMenu = inGame == 0 && !inGameMenu ? 0 : 1;
        // Must run before needsRedraw is cleared below, so the items are redrawn on the same frame
        // as the background.
        fullRedraw |= needsRedraw;
        if (needsRedraw) {
            centerView(viewX, viewY);
            drawBackground();
            drawBorders();
            Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
            drawPanelBackground();
            bufferGraphics.setColor(5791361);
            Sprite.fillRect(bufferGraphics, 5, 30, 310, 180);
            needsRedraw = false;
        }
        int[] labelIds;
        // Priority is pause, then context, then reduced menu, each giving the same four items;
        // only the plain case gives all seven. labelIds[i] is the text for menuIcons[i].
        if (pauseMenu != 0) {
            if (allowFirstOption) {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            } else {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            }
        } else if (contextMenu != 0) {
            if (allowFirstOption) {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            } else {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            }
        } else if (reducedMenu != 0) {
            if (allowFirstOption) {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            } else {
                labelIds = new int[]{11, 129, 130, 131};
                menuIcons = new int[]{190, 194, 197, 196};
            }
        } else {
            labelIds = new int[]{11, 126, 127, 128, 129, 130, 131};
            menuIcons = new int[]{190, 192, 193, 191, 194, 197, 196};
        }
        // length can grow by one below, while itemCount and visibleItemCount stay equal to the
        // number of icons.
        int length = menuIcons.length;
        itemCount = 0;
        for (int i = 0; i < menuIcons.length; i++) {
            itemCount++;
        }
        visibleItemCount = itemCount;
        // Even items go in the left column at x 20 and odd items in the right column at x 175. For
        // seven items itemY starts at 13, so the rows fall at 53, 91, 129 and 167; for four items
        // it starts at 43, giving rows at 83 and 121.
        if (fullRedraw) {
            int count = menuIcons.length;
            menuStartX = 20;
            int itemX = 20;
            int topOffset = 35;
            if (count < 5) {
                topOffset = 5;
            }
            int itemY = 48 - topOffset;
            drawnItemCount = count;
            Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
            // items are laid out in two columns, moving down one row every second item
            for (int i = 0; i < count; i++) {
                itemY += i % 2 == 0 ? i == 0 ? 40 : 38 : 0;
                int color = 16777215;
                // Both branches of the condition test the same index, so the highlight colour
                // depends only on selection and highlightEnabled.
                if ((allowFirstOption ? i == selection : i == selection) && highlightEnabled) {
                    color = 14277081;
                }
                int labelOffsetX = 0;
                int labelOffsetY = 0;
                // The label of icon 190 is moved 18 pixels left and 2 down, then shifted 2 right
                // like every other label.
                if (menuIcons[i] == 190) {
                    labelOffsetX -= 18;
                    labelOffsetY += 2;
                }
                // Frame 152 is the background for the selected item and 151 for the others.
                if (i == selection && highlightEnabled) {
                    Resources.instance.uiSprite.drawFrame(bufferGraphics, 152, itemX - 13, itemY, 0, 0, 0);
                } else {
                    Resources.instance.uiSprite.drawFrame(bufferGraphics, 151, itemX - 13, itemY, 0, 0, 0);
                }
                drawMenuItem(color, itemX - 13, itemY, 151, 0, 0, menuIcons[i], 25, 8, Resources.instance.uiSprite,
                        labelIds[i], labelOffsetX + 2, labelOffsetY, true);
                itemX += i % 2 == 0 ? 155 : -155;
            }
        }
        getText(286);
        setSoftKeys(getText(252), true, true);
        // When the first option is disallowed, the wrap arithmetic works on one more slot than
        // there are items; seven items give length 8, which flips the parity tests below.
        if (!allowFirstOption) {
            length++;
        }
        // handleNavigation with masks 64 and 4 runs first; the explicit mask checks after it then
        // apply the two-column wrap rules.
        selection = handleNavigation(64, 4, selection, length, true);
        // Mask 1 moves back one row, which is two items. scrollOffset wraps from 0 to itemCount -
        // 5, or to 0 when there are fewer than five items.
        if (isKeyPressed(1)) {
            if (scrollOffset == 0) {
                lastSelection = scrollOffset = itemCount < 5 ? 0 : itemCount - 5;
            } else {
                scrollOffset--;
            }
            // With length 7, selection 0 becomes -2 and wraps to 5, while selection 1 becomes -1
            // and is caught by the next test, landing on 6.
            if ((selection -= 2) < -1) {
                if (length % 2 == 0) {
                    selection = length - 1;
                } else {
                    selection = length - 2;
                }
            }
            if (selection == -1) {
                if (length % 2 == 0) {
                    selection = length - 2;
                } else {
                    selection = length - 1;
                }
            }
            // A disallowed first option is never left selected; the selection wraps to the bottom
            // row instead.
            if (selection == 0 && !allowFirstOption) {
                if (length % 2 == 0) {
                    selection = length - 1;
                } else {
                    selection = length - 2;
                }
            }
            lastSelection = selection;
        }
        // Mask 16 moves forward one row. scrollOffset returns to 0 after reaching itemCount - 5.
        if (isKeyPressed(16)) {
            if (scrollOffset == itemCount - 5) {
                scrollOffset = 0;
                lastSelection = 0;
            } else {
                scrollOffset++;
            }
            // With length 7, selection 5 lands exactly on 7 and goes to 0, or to 2 if the first
            // option is disallowed. Selection 6 overshoots to 8 and is sent to 1 by the next test.
            if ((selection += 2) == length) {
                if (length % 2 == 0) {
                    selection = 1;
                } else if (allowFirstOption) {
                    selection = 0;
                } else {
                    selection = 2;
                }
            }
            if (selection > length) {
                if (length % 2 == 0) {
                    if (allowFirstOption) {
                        selection = 0;
                    } else {
                        selection = 2;
                    }
                } else {
                    selection = 1;
                }
            }
            lastSelection = selection;
        }
        // Mask 64 wraps past the lower bound to the last slot; that bound is 0 when the first
        // option is allowed and 1 when it is not.
        if (isKeyPressed(64)) {
            if (selection < 0 && allowFirstOption || selection < 1 && !allowFirstOption) {
                selection = length - 1;
            }
            lastSelection = selection;
        }
        // Mask 4 wraps past the last icon to 0, and moves off index 0 when the first option is
        // disallowed.
        if (isKeyPressed(4)) {
            if (allowFirstOption && selection >= menuIcons.length) {
                selection = 0;
            }
            if (!allowFirstOption && selection == 0) {
                selection = 1;
            }
            lastSelection = selection;
        }
        int chosen = selection;
        // Mask 8448 confirms. lastMenuSelection is not updated in menuContext 6.
        if (isKeyPressed(8448)) {
            if (menuContext != 6) {
                lastMenuSelection = selection;
            }
            // Item 0 saves after a 50 ms pause, and any exception from the save is dropped. It
            // then switches to state 4 and returns before any action lookup. Event 20 is posted
            // only when a save slot is set, stageLevel is below 11 and the first setting byte
            // differs from the saved one.
            if (chosen == 0) {
                try {
                    Thread.sleep(50L);
                    persistState();
                } catch (Exception ignored) {}
                changeState(4);
                overlayActive = false;
                if (saveSlot != -1 && GameState.stageLevel < 11 && currentSettings[0] != savedSettings[0]) {
                    GameState.postEvent(20, GameState.eventSource, GameState.eventTarget, GameState.eventData);
                }
                return;
            }
            byte action = 0;
            // In the seven-item menu outside the context menu, the action comes from a table.
            // Otherwise only chosen > 0 reads menuActions[chosen + 4], so chosen 2 reads index 6.
            if (contextMenu == 0 && menuIcons.length != 4 && (menuIcons.length != 3 || allowFirstOption)) {
                if (chosen >= 0) {
                    action = pauseMenu != 0 ? altMenuActions[chosen]
                            : contextMenu != 0 ? altMenuActions[chosen + 1] : menuActions[chosen + 1];
                }
                // Item 1 ignores the table: it gives 51 in the plain menu and 120 in the others.
                if (chosen == 1) {
                    if (pauseMenu == 0 && contextMenu == 0 && reducedMenu == 0) {
                        action = 51;
                    } else {
                        action = 120;
                    }
                }
            } else if (chosen > 0) {
                action = menuActions[chosen + 4];
            }
            if (action == 107) {
                actionSelected = true;
            }
            // A negative selection opens no screen.
            if (chosen >= 0) {
                // In reduced or context-2 menus, icons 197 and 196 both open screen 124 and pass 0
                // or 1 through choiceValue; every other item opens its own action.
                if (reducedMenu == 0 && menuContext != 2 || menuIcons[chosen] != 196 && menuIcons[chosen] != 197) {
                    openScreen(action);
                } else {
                    if (menuIcons[chosen] == 197) {
                        choiceValue = 0;
                    } else if (menuIcons[chosen] == 196) {
                        choiceValue = 1;
                    }
                    openScreen(124);
                }
            }
            // These assignments run after openScreen, so for items 5 and 6 choiceValue ends as 0
            // or 1. In the pause menu it ends as chosen - 2; for example chosen 3 gives 1.
            if (chosen == 5 || chosen == 6) {
                choiceValue = chosen - 5;
            }
            if (pauseMenu != 0) {
                choiceValue = chosen - 2;
            }
        }
    }

    /**
     * One frame of unit selection: draws the list or grid view, composes the status line, sets the
     * soft keys and presents the buffer.
     */
    private static void updateUnitSelection() {
        // Reset each frame; the list view sets it to 693, and -1 means no label text is appended.
        softKeyLabel = -1;
        String text = "";
        fullRedraw |= needsRedraw;
        if (needsRedraw) {
            prepareScreen(true, overlayActive);
            advantageMask = 0;
            if (!overlayActive) {
                Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
                drawPanelBackground();
            }
            if (currentPlayer > 0 && matchType == 0) {
                // one bit for each stat in which the first player is ahead of the second
                for (int i = 0; i < 6; i++) {
                    // For example, if player 0 is ahead only at statOrder[0] and statOrder[2], the
                    // mask becomes 1 + 4 = 5.
                    if (playerStats[0][statOrder[i]] > playerStats[1][statOrder[i]]) {
                        advantageMask += 1 << i;
                    }
                }
            }
            if (!listView) {
                // The two-sided layout has a centre grid panel and one panel each side; otherwise
                // a wider grid panel has a single panel on the right.
                if (matchType == 0 && !singleSide) {
                    drawPanel(78, 40, 164, 175);
                    drawPanel(243, 40, 75, 175);
                    drawPanel(2, 40, 75, 175);
                } else {
                    drawPanel(5, 40, 200, 175);
                    drawPanel(210, 40, 105, 175);
                }
            }
        } else if (listView && !overlayActive) {
            drawPanelBackground();
        }
        if (listView) {
            drawPanel(5, 26, 310, 190);
            bufferGraphics.setColor(6843799);
            Sprite.fillRect(bufferGraphics, 5, 55, 310, 30);
            if (listMode == 4) {
                drawTitleBar(160, 30, 105, 1, 1);
            }
            // The title uses text 495 for listMode 3 or 4 and 206 otherwise, followed by the page
            // letter.
            drawText(bufferGraphics, new StringBuffer().append(getText(listMode > 2 && listMode <= 4 ? 495 : 206))
                    .append(" ").append((char) (65 + selection)).toString(), 160, 35, 2, 2, 1);
            softKeyLabel = 693;
            drawText(bufferGraphics, getText(243), 118, 65, 2, 2, 1);
            drawText(bufferGraphics, getText(435), 247, 65, 2, 2, 1);
            // listMode up to 2 pages by four entries; listMode 3 or 4 uses half of entryCount, so
            // 10 entries give pages of five.
            int perPage = 0;
            if (listMode <= 2) {
                perPage = 4;
            } else if (listMode <= 4) {
                perPage = entryCount >> 1;
            }
            // Four rows are drawn starting at listOffset and wrap within the page. With perPage 5,
            // selection 1 and listOffset 2, rows 2 to 5 show entries 7, 8, 9 and 5.
            for (int row = listOffset; row < 4 + listOffset; row++) {
                int entry = row % perPage + perPage * selection;
                // Odd rows get a shaded stripe; the current entry's fill is painted over it.
                if ((row - listOffset) % 2 == 1) {
                    bufferGraphics.setColor(6843799);
                    Sprite.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
                }
                if (entry == currentEntry) {
                    bufferGraphics.setColor(8431311);
                    Sprite.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
                }
                // markedIndex is compared with the entry's position within its page. The fill
                // shows only on even blinkCounter values, and never in listMode 0. The counter
                // drops once per flashing row and stops at 0, so the fill then stays on.
                if (entry % perPage == markedIndex || entry == highlightIndex && highlightActive) {
                    if (entry == highlightIndex && highlightActive) {
                        bufferGraphics.setColor(12460389);
                    } else if (entry % perPage == markedIndex) {
                        bufferGraphics.setColor(9161186);
                    }
                    if (blinkCounter % 2 == 0 && listMode != 0) {
                        Sprite.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
                    }
                    if (--blinkCounter < 0) {
                        blinkCounter = 0;
                    }
                }
                // the current entry's icon blinks
                if (entry != currentEntry || frameCounter % 10 < 5) {
                    if (slotUnits[entry] != -1) {
                        drawUnitIcon(bufferGraphics, slotUnits[entry], 36, 90 + (row - listOffset) * 27);
                    } else {
                        Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
                        bufferGraphics.setColor(8947848);
                        Sprite.fillRect(bufferGraphics, 36, 90 + (row - listOffset) * 27, 21, 14);
                    }
                    drawIconFrame(bufferGraphics, 36, 90 + (row - listOffset) * 27);
                }
                // The name column falls back to text 454 for empty slots; the status column shows
                // 436 for the current entry and 437 otherwise.
                drawText(bufferGraphics, new StringBuffer().append("")
                        .append(slotUnits[entry] != -1 ? slotNames[entry] : getText(454)).toString(), 118,
                        94 + (row - listOffset) * 27, 2, 2, 1);
                drawText(bufferGraphics, new StringBuffer().append("")
                        .append(entry == currentEntry ? getText(436) : getText(437)).toString(), 247,
                        94 + (row - listOffset) * 27, 2, 2, 1);
            }
            // Side arrows appear only for the paged modes, where perPage is not 4. listMode 4
            // draws a title bar earlier instead of title arrows.
            if (perPage != 4) {
                drawArrows(41, 132, 81, 0);
            }
            if (listMode != 4) {
                drawArrows(160, 30, 105, 1);
            }
        } else {
            // Grid view. Player panels are drawn only on a full redraw.
            Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
            if (fullRedraw) {
                // Two panels at x 28 and 270 in the two-sided layout; otherwise one panel at x
                // 253.
                for (int i = 0; i < (matchType == 0 && !singleSide ? 2 : 1); i++) {
                    int panelX;
                    if (matchType == 0 && !singleSide) {
                        if (i == 0) {
                            panelX = 28;
                        } else {
                            panelX = 270;
                        }
                    } else {
                        panelX = 253;
                    }
                    drawUnitIcon(bufferGraphics, selectedUnits[i], panelX, 105);
                    Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
                    // Under the level bar, three labels and unitStats values are centred 25 pixels
                    // apart around panelX + 10.
                    drawLevelBar(panelX + 10, 130, getUnitLevel(selectedUnits[i]));
                    int unit = selectedUnits[i];
                    int centerX = panelX + 10;
                    drawText(bufferGraphics, getText(709), centerX - 25, 153, 2, 2, 1);
                    drawText(bufferGraphics, getText(710), centerX, 153, 2, 2, 1);
                    drawText(bufferGraphics, getText(711), centerX + 25, 153, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(unitStats[unit][0]).toString(),
                            centerX - 25, 168, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(unitStats[unit][1]).toString(),
                            centerX, 168, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(unitStats[unit][2]).toString(),
                            centerX + 25, 168, 2, 2, 1);
                    // Locked units get frame 160 of sprites[5] over their icon.
                    if (isUnitLocked(selectedUnits[i])) {
                        Sprite.sprites[5].drawFrame(bufferGraphics, 160, panelX + 6, 107, 0, 0, 0);
                    }
                    drawIconBorder(bufferGraphics, panelX, 105, 5791361);
                    Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
                    drawPlayerMarker(i, selectedUnits[i], 0);
                    drawText(bufferGraphics, playerNames[i], panelX + 10, 85, 2, 2, 1);
                    Sprite.setClip(bufferGraphics, 0, 0, 320, 240);
                }
            }
            // The title strip is refilled every frame so the title text can be redrawn over it.
            bufferGraphics.setColor(5791361);
            if (matchType == 0 && !singleSide) {
                Sprite.fillRect(bufferGraphics, 78, 40, 164, 28);
            } else {
                Sprite.fillRect(bufferGraphics, 28, 40, 164, 28);
            }
            // No title bar for matchType 1 in listMode 1.
            if (matchType != 1 || listMode != 1) {
                if (matchType == 0 && !singleSide) {
                    drawTitleBar(161, 45, 50, 1, 0);
                } else {
                    drawTitleBar(111, 45, 50, 1, 0);
                }
            }
            if (fullRedraw) {
                // grid of 6 rows by 5 columns
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 5; col++) {
                        byte unit = unitGrid[groupIndex][col + row * 5];
                        boolean hidden;
                        // Outside matchType 0, units 43 to 51 are left out of the grid.
                        if (matchType != 0) {
                            hidden = unit >= 43 && unit < 52;
                        } else {
                            hidden = false;
                        }
                        if (unit != -1 && !hidden) {
                            // The icon position works out to x = 87 + 32 * col and y = 82 + 21 *
                            // row, with x moved 50 left in the single-panel layout; col 2, row 3
                            // gives x 151, y 145.
                            int iconX = 8 + (col << 5) + 75;
                            int iconY = 80 + row * 21;
                            iconX += 4;
                            iconY += 2;
                            if (matchType != 0 || singleSide) {
                                iconX -= 50;
                            }
                            drawUnitIcon(bufferGraphics, unit, iconX, iconY);
                            drawIconBorder(bufferGraphics, iconX, iconY, 5791361);
                            if (isUnitLocked(unit)) {
                                Sprite.sprites[5].drawFrame(bufferGraphics, 160, iconX + 6, iconY + 2, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            // Groups 0 to 14 use title text 483 + groupIndex, and larger groups reuse 483.
            String title = getText(483 + (groupIndex > 14 ? 0 : groupIndex));
            if (groupIndex == 1 && (matchType == 1 || matchType == 2)) {
                // In match types 1 and 2 the title of group 1 is trimmed and passed to replaceChar
                // with '1' and an empty string.
                title = replaceChar(title.trim(), '1', "");
            }
            if (matchType == 0 && !singleSide) {
                drawText(bufferGraphics, title, 161, 50, 2, 2, 1);
            } else {
                drawText(bufferGraphics, title, 111, 50, 2, 2, 1);
            }
            int frameCount = Resources.instance.uiSprite.getFrameCount(48);
            // The cursor shows for 6 of every 7 frames, and only while currentPlayer is 0 or 1.
            if (currentPlayer < 2 && frameCounter % 7 < 6) {
                int column = cursorColumn % 5;
                int row = cursorRow;
                // Works out to x = 83 + 32 * column and y = 77 + 21 * row, which is 4 left of and
                // 5 above the icon in that cell.
                int cursorX = 6 + (column << 5) + 4 - 2 + 75;
                if (matchType != 0 || singleSide) {
                    cursorX -= 50;
                }
                int cursorY = 77 + row * 21;
                if (currentPlayer == 0) {
                    // For player 0 the animation is 48, except animation 49 when listMode is
                    // non-zero and either matchType is not 1 or 2 or currentEntry is non-negative.
                    // listMode -1 always uses 48.
                    if (listMode != -1) {
                        Resources.instance.uiSprite.drawAnimation(bufferGraphics,
                                currentPlayer != 0 && !confirmed ? 49
                                        : matchType != 2 && matchType != 1 || currentEntry >= 0 ? listMode == 0 ? 48 : 49 : 48,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    } else {
                        Resources.instance.uiSprite.drawAnimation(bufferGraphics, 48, frameCounter % frameCount,
                                cursorX, cursorY, 0, 0);
                    }
                } else if (currentPlayer <= 1) {
                    // Player 1 uses animation 48 once confirmed; otherwise it uses 1 or 49
                    // depending on alternateCursor.
                    if (alternateCursor) {
                        Resources.instance.uiSprite.drawAnimation(bufferGraphics, confirmed ? 48 : 1,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    } else {
                        Resources.instance.uiSprite.drawAnimation(bufferGraphics, confirmed ? 48 : 49,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    }
                }
            }
        }
        // In screenState 40 a locked unit shows the player's name with text 403. Otherwise text
        // 297 is shown, which is omitted in matchType 2, followed by the soft-key label.
        if (screenState == 40) {
            if (isUnitLocked(selectedUnits[currentPlayer])) {
                text = new StringBuffer().append(playerNames[currentPlayer]).append(getText(403)).append("    ")
                        .append(getText(297)).toString();
            } else {
                text = new StringBuffer().append(text).append(matchType == 2 ? "" : getText(297)).append("   ")
                        .append(softKeyLabel != -1 ? getText(softKeyLabel) : "").toString();
            }
        } else if (promptMode) {
            text = new StringBuffer().append(text).append(getText(297)).append("   ")
                    .append(softKeyLabel != -1 ? getText(softKeyLabel) : "").toString();
        } else {
            if (listView) {
                // In the list view a non-zero listMode shows the label, 14 and 303 joined by
                // dashes when a label is set; listMode 0 shows 14 followed by a full stop.
                if (listMode != 0) {
                    text = new StringBuffer()
                            .append(softKeyLabel != -1
                            ? new StringBuffer().append(getText(softKeyLabel)).append(" - ").append(getText(14))
                            .append(" - ").append(getText(303)).toString() : "").append(text).toString();
                } else {
                    text = new StringBuffer().append(getText(14)).append(". ").append(text).toString();
                }
            } else if (listMode != 4 && listMode != 1) {
                if (listMode == 3) {
                    text = new StringBuffer().append(getText(297)).append(" ")
                            .append(softKeyLabel != -1 ? getText(softKeyLabel) : "").toString();
                } else if (listMode == 0) {
                    if (matchType == 0) {
                        text = new StringBuffer().append(text).append(getText(297)).toString();
                    } else if (matchType == 1) {
                        text = new StringBuffer().append(text).append(getText(304)).toString();
                    } else {
                        text = new StringBuffer().append(softKeyLabel != -1 ? getText(softKeyLabel) : "").append(text)
                                .toString();
                    }
                } else {
                    text = new StringBuffer().append(getText(297)).append("   ")
                            .append(softKeyLabel != -1 ? getText(softKeyLabel) : "").append(text).toString();
                }
            }
        }
        // In match types 1 and 2, every non-zero listMode prefixes the line with text 298.
        if (listMode != 0 && (matchType == 1 || matchType == 2)) {
            text = new StringBuffer().append(getText(298)).append("   ").append(text).toString();
        }
        setStatusLine(text, 26);
        if (needsRedraw) {
            needsRedraw = false;
        }
        // The confirm key is disabled whenever the grid cell under the cursor holds a locked unit,
        // in either view; lockedSelection records that result.
        boolean confirmEnabled = true;
        lockedSelection = false;
        if (isUnitLocked(unitGrid[groupIndex][cursorColumn + cursorRow * 5])) {
            confirmEnabled = false;
            lockedSelection = true;
        }
        // The left soft key is text 5 in the list view and text 2 in the grid.
        if (listView) {
            setSoftKeys(getText(5), true, confirmEnabled);
        } else {
            setSoftKeys(getText(2), true, confirmEnabled);
        }
        // Runs last, after all drawing and the soft-key update for this frame.
        flushScreen();
    }
}
