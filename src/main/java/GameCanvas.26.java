/*
 * Draws and handles touch input for the main menu strip, the tab bars, the scrolling selection
 * lists and the match statistics and roster panels. All state is static and shared: draw methods
 * read the selected and hovered indexes that the input handlers write, and every handler that
 * changes something sets hoverActive, needsUpdate or needsRedraw and redrawFrames = 2 to ask for
 * repainting. Tap handlers store the new selection before calling keyPressed(-252), so the key
 * path sees the updated field. The panels scroll through the shared menuY counter, which starts
 * moving once scrollTicks reaches 20 and wraps back to 197.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static String statusMessage;
    public static int gameMode;
    public static int gameSubMode;
    private static long lastFrameTime;
    public static long startTime;
    private static long elapsedTime;
    public static int frameCounter;
    private static Graphics graphics;
    private static byte[] dataBuffer;
    private static Image backgroundImage;
    private static Image overlayImage;
    /**
     * Six entries per team: entries k and k+3 (k = 0..2) name two roster slots whose display order
     * is swapped, and -1 in the first entry skips that pair.
     */
    public static byte[] answerIndexes;
    /**
     * Per-team value subtracted from 14 to get the number of roster rows drawn.
     */
    public static byte[] cellFlags2;
    /**
     * Y of the first scrolling row: held at 85 for the first 20 draws, then moved up one pixel per
     * draw.
     */
    private static int menuY;
    private static String infoText;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaX2;
    private static int areaY2;
    private static int areaWidth2;
    private static int areaHeight2;
    private static int fouledPlayer;
    private static byte[] resourceBytes;
    private static int cash;
    /**
     * Draw counter shared by both panels; it is only incremented here, so after the first 20 draws
     * every panel scrolls at once.
     */
    private static int scrollTicks;
    private static int selectedIndex;
    private static int[] selectedTeams;
    private static boolean confirmOpen;
    private static boolean confirmRequested;
    static boolean autoPlay2;
    private static boolean isPreStart;
    private static boolean needsRedraw;
    private static int[] colorTable;
    /**
     * Last pointer position, tested directly with isTouchIn by the non-pre-start sub-tab hover
     * check.
     */
    private static int pressX;
    private static int pressY;
    private static boolean hoverActive;
    private static byte selectionState;
    private static int lineHeight;
    private static int listSize;
    private static boolean upArrowHighlight;
    private static boolean downArrowHighlight;
    private static byte confirmHoverState;
    /**
     * Index of the first visible list row; four rows are visible, so row r on screen is item
     * listTop + r.
     */
    private static int listTop;
    private static int cursorY2;
    private static boolean needsUpdate;
    /**
     * Set to 2 by every input change in this class.
     */
    private static int redrawFrames;
    public static int displayMode;
    private static byte[] textOffsets;
    /**
     * Indexed [team][stat]; stats 10 and 11 are the denominators of the percentage stats 8 and 9.
     */
    public static short[][] matchStats;
    private static String[] nationNames;
    static String[] teamNames;
    public static String[][] playerNames;
    /**
     * Used only when gmHome != 0, to turn a selectedTeams entry into an index into nationNames.
     */
    private static byte[] teamMapping;
    private static int activeCount;
    public static int gmHome;
    private static int rosterTeam;
    private static int reserveValue;
    public static boolean homeOnLeft;
    private static int savedIndex;
    private static int buttonIconA;
    private static int buttonIconB;
    /**
     * Index of the main menu item under the pointer, or -1 when there is none.
     */
    private static int hoveredMenu;
    private static int hoveredTab;
    /**
     * 1 while the pointer hovers the top-right button, which moves that button's sprite row from
     * 118 to 79.
     */
    private static byte backPressed;
    private static boolean rowHovered;
    /**
     * Main menu item last tapped; a tap on the same item again plays no sound.
     */
    private static int replayMode;
    private static boolean isSelectPressed;
    private static int selectedTab;
    private static boolean isActionPending;
    private static int selectedSubTab;
    private static int hoveredSubTab;
    private static boolean isMenuPending;

    /**
     * Draws the bottom menu strip at y 195. Under autoPlay2 only three items are drawn, and items
     * 1 and 2 are labelled with the two team names. Example: autoPlay2 with an 8-character home
     * name gives xStep 75 + 24 = 99 and yOffset 10, so item 1 sits at 99 + 10 - 18 = 91.
     */
    private static void drawMainMenu(int selected) {
        int[] iconIds = {705, 706, 707, 708};
        // With three items, case 3 is never reached under autoPlay2.
        int count = autoPlay2 ? 3 : 4;
        for (int i = 0; i < count; i++) {
            int color = 13226216;
            // An item is highlighted when it is either the selected item or the hovered one.
            int rowColor = (i == selected || i == hoveredMenu) ? 155 : 156;
            int yOffset = 40;
            int len0 = teamNames[0].length();
            int len1 = teamNames[1].length();
            // xStep is the per-item stride under autoPlay2 (75) and an x offset otherwise (5 or
            // 44), because the two layouts compute positions differently.
            int xStep = (gmHome == 0 && !autoPlay2) ? 5 : autoPlay2 ? 75 : 44;
            // Names of eight or more characters widen the stride and pull the row start from 40 to
            // 10.
            if (autoPlay2 && (len0 >= 8 || len1 >= 8)) {
                xStep += 24;
                yOffset = 10;
            }
            switch (i) {
                case 0:
                    if (autoPlay2) {
                        drawSlotWithIcon(color, xStep * i + yOffset, 195, 72, 19, 0, iconIds[i], 20, 6, GameObject.gr.sgr, rowColor, 0, 3, false);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 15, 6, GameObject.gr.sgr, rowColor, 0, 3, false);
                    }
                    break;
                case 1:
                    if (autoPlay2) {
                        int shift = 0;
                        int dy = 0;
                        int labelOffset = 5;
                        boolean highlight = false;
                        // A long home name shifts the item left and pulls the label in; its
                        // highlighted state uses colours 157/158 and drops the row 16 px.
                        if (len0 >= 8) {
                            shift += 18;
                            labelOffset -= 3;
                            if (i == selected || i == hoveredMenu) {
                                rowColor = 157;
                                highlight = true;
                                dy += 16;
                            } else {
                                rowColor = 158;
                            }
                        }
                        drawRowItem(color, xStep * i + yOffset - shift, 195 + dy, 72, -1, 13, 3, GameObject.gr.sgr,
                                rowColor, 3, highlight );
                        // Example with short names: the label x is 75 + 9 + 40 + 5 + 21 = 150.
                        drawText(graphics, teamNames[0], xStep * i + 9 + yOffset + labelOffset+21, 201, 2, 2, 1);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 13, 6, GameObject.gr.sgr, rowColor, 0, 3, false);
                    }
                    break;
                case 2:
                    if (autoPlay2) {
                        int shift = 0;
                        int dy = 0;
                        int labelOffset = 5;
                        boolean highlight = false;
                        if (len1 >= 8) {
                            shift += 6;
                            labelOffset += 10;
                            if (i == selected || i == hoveredMenu) {
                                rowColor = 157;
                                highlight = true;
                                dy += 16;
                            } else {
                                rowColor = 158;
                            }
                        }
                        // The away item draws an extra row item with icon 718 one pixel lower,
                        // then the plain slot on top of it.
                        drawRowItem(color, xStep * i + yOffset - shift, 196 + dy, 100, 718, 6, 7, GameObject.gr.sgr,
                                rowColor, 3, highlight );
                        drawRowItem(color, xStep * i + yOffset - shift, 195 + dy, 72, -1, 13, 3, GameObject.gr.sgr,
                                rowColor, 3, highlight );
                        drawText(graphics, teamNames[1], xStep * i + 9 + yOffset + labelOffset+21, 201, 2, 2, 1);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 4, 6, GameObject.gr.sgr, rowColor, 0, 3, false);
                    }
                    break;
                case 3:
                    // The fourth item appears only when gmHome is 0.
                    if (gmHome == 0) {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 11, 6, GameObject.gr.sgr, rowColor, 0, 3, false);
                    }
                    break;
            }
            if (!autoPlay2) {
                drawSlot(13355979, 324, 195, 90, 18, 7, -1, 0, 0);
            }
        }
    }

    /**
     * Hit-tests the menu strip at y 197 with 15 px tall boxes. Example: gmHome != 0 with autoPlay2
     * gives baseX 41 + 38 = 79 and stride 75, so the boxes start at 79, 154 and 229. The fourth
     * box exists only under the same condition that lets drawMainMenu show a fourth item.
     */
    private void handleMainMenuInput() {
        int baseX = gmHome != 0 ? 41 : 0;
        int stride;
        if (autoPlay2) {
            baseX += 38;
            stride = 75;
        } else {
            stride = 80;
        }
        int count = (gmHome == 0 && !autoPlay2) ? 4 : 3;

        // The first matching box wins; -1 clears the hover highlight.
        if (isHovered(baseX, 197, stride, 15)) {
            hoveredMenu = 0;
        } else if (isHovered(baseX + stride, 197, stride, 15)) {
            hoveredMenu = 1;
        } else if (isHovered(baseX + (stride << 1), 197, stride, 15)) {
            hoveredMenu = 2;
        } else if (count == 4 && isHovered(baseX + stride * 3, 197, stride, 15)) {
            hoveredMenu = 3;
        } else {
            hoveredMenu = -1;
        }

        for (int k = 0; k < count; ++k) {
            if (isTapped(baseX + stride * k, 197, stride, 15)) {
                // The click sound plays only when the tap picks a different item.
                if (replayMode != k) {
                    playSound(14);
                }
                hoverActive = true;
                needsUpdate = true;
                redrawFrames = 2;
                replayMode = k;
                isSelectPressed = true;
                // replayMode is already set here, so the key handler acts on the tapped item.
                keyPressed(-252);
            }
        }
    }

    /**
     * Draws the four sub-tabs at y 206, 80 px apart (x 4, 84, 164, 244). In pre-start mode the
     * first two tabs move to x 70 and 170, and tabs 2 and 3 become small slots.
     */
    private static void drawTabBar(int selected) {
        int[] iconIds = {33, 95, 239, 97};
        for (int i = 0; i < 4; ++i) {
            int rowColor = (i == selected || i == hoveredSubTab) ? 155 : 156;
            switch (i) {
                case 0:
                    if (isPreStart) {
                        drawSlotIndexed(13226216, 70, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.gr.sgr, rowColor,
                                3, 2);
                    } else {
                        drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.gr.sgr,
                                rowColor, 3, 2);
                    }
                    break;

                case 1:
                    if (isPreStart) {
                        drawIconAt(13226216, 170, 206, 60, iconIds[i], 5, - 1, GameObject.gr.sgr, rowColor, 0, 3);
                    } else {
                        drawIconAt(13226216, i * 80 + 4, 206, 60, iconIds[i], 5, - 1, GameObject.gr.sgr, rowColor, 0,
                                3);
                    }
                    break;
                case 2:
                    if (isPreStart) {
                        drawSlotSmall(13226216, i * 80 - 1, 209, 0, 0, -1, 0, 0);
                        // The break ends this case here, so the full tab is not also drawn in
                        // pre-start mode.
                        break;
                    }
                    drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.gr.sgr,
                            rowColor, 3, 2);
                    break;
                case 3:
                    if (isPreStart) {
                        drawSlotSmall(13226216, i * 80 - 3, 209, 0, 0, -1, 0, 0);
                        break;
                    }
                    drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.gr.sgr, rowColor,
                            3, 2);
                    // Tab 3 also draws an extra slot at x 325.
                    drawSlotIndexed(13226216, 325, 209, 0, 0, 0, -1, 0, 0, GameObject.gr.sgr, rowColor, 0, 2);
                    break;
            }
        }
    }

    /**
     * Keeps hoveredSubTab and selectedSubTab in step with the pointer. When the pointer is over no
     * tab, the hover index falls back to the selection, so the selected tab stays highlighted.
     */
    private void handleSubTabInput() {
        if (isPreStart) {
            // The pre-start hover boxes start at x 65 and 165, and the tap boxes at 65 + i*110 (65
            // and 175).
            if (isHovered(65, 205, 80, 25)) {
                hoveredSubTab = 0;
            } else if (isHovered(165, 205, 80, 25)) {
                hoveredSubTab = 1;
            } else {
                hoveredSubTab = selectedSubTab;
            }
            for (int i = 0; i < 2; ++i) {
                if (isTapped(65 + i * 110, 205, 80, 25)) {
                    if (selectedSubTab != i) {
                        playSound(14);
                    }
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    selectedSubTab = i;
                    isMenuPending = true;
                    keyPressed(-252);
                }
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                // Hover cells are 80 px wide starting at i*80, checked against the raw press
                // position.
                if (isTouchIn(pressX, pressY, i * 80, 205, 80, 25)) {
                    hoveredSubTab = i;
                }
                // A press outside the 320 px strip at y 205 sends the hover back to the selected
                // tab.
                if (!isTouchIn(pressX, pressY, 0, 205, 320, 25)) {
                    hoveredSubTab = selectedSubTab;
                }
                // Tap boxes start at i*90 (0, 90, 180, 270).
                if (isTapped(i * 90, 205, 80, 25)) {
                    if (selectedSubTab != i) {
                        playSound(14);
                    }
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    selectedSubTab = i;
                    isMenuPending = true;
                    keyPressed(-252);
                }
            }
        }
    }

    /**
     * Draws the top bar: two row items at x 40 and 180, a third slot at x 196 only when
     * activeCount != 0, and the button at x 260, y 0. Case 3 draws nothing in the loop.
     */
    private static void drawTopBar(int selected) {
        int[] iconIds = {5, 76, 242};
        for (int i = 0; i < 4; ++i) {
            int color = 5528958;
            int rowColor = (i == selected || i == hoveredTab) ? 157 : 158;
            switch (i) {
                case 0:
                    drawRowItem(color, 40, 213, 0, iconIds[i], 19, -13, GameObject.gr.sgr, rowColor, 0, true);
                    break;
                case 1:
                    drawRowItem(color, 180, 213, 0, iconIds[i], 17, -13, GameObject.gr.sgr, rowColor, 0, true);
                    break;
                case 2:
                    if (activeCount != 0) {
                        drawSlot(color, i * 100 - 4, 197, 107, 18, 7, iconIds[i], 7, 4);
                    }
                    break;
            }
        }
        // Sprite row 118 normally, or 79 while backPressed marks a hover.
        int yPos = 118;
        if (backPressed != 0) {
            yPos = 79;
        }
        // The alternate icon shows only while tab 3 is selected and the hover flag is set.
        if (selectedTab == 3 && hoverActive) {
            drawSlotWithIcon(buttonIconB, 260, 0, 100, 20, 9, -1, 7, 2, GameObject.gr.sgr, yPos, 30, 1, false);
        } else {
            drawSlotWithIcon(buttonIconA, 260, 0, 100, 20, 9, -1, 7, 2, GameObject.gr.sgr, yPos, 30, 1, false);
        }
    }

    /**
     * Hit-tests the top-bar items and the top-right button.
     */
    private void handleTabInput() {
        int xBase = 0;
        if (isHovered(40, 197, 100, 15)) {
            hoveredTab = 0;
        } else if (isHovered(180, 197, 100, 15)) {
            hoveredTab = 1;
        } else {
            hoveredTab = -1;
        }

        // The third item is tappable only when activeCount != 0, matching drawTopBar. Since xBase
        // stays 100 for i = 2, the boxes start at 40, 180 and 260.
        for (int i = 0; i < (activeCount == 0 ? 2 : 3); ++i) {
            switch (i) {
                case 0:
                    xBase = 40;
                    break;
                case 1:
                    xBase = 100;
                    break;
            }
            if (isTapped(80 * i + xBase, 197, 100, 15)) {
                if (selectedTab != i) {
                    playSound(14);
                }
                hoverActive = true;
                needsUpdate = true;
                redrawFrames = 2;
                selectedTab = i;
                isActionPending = true;
                keyPressed(-252);
            }
        }
        // Hovering the top-right button selects tab 3, saves selectedIndex into savedIndex and
        // marks backPressed. It then returns before the tap test below.
        if (isHovered(260, 0, 80, 20)) {
            playSound(3);
            hoverActive = true;
            needsUpdate = true;
            redrawFrames = 2;
            selectedTab = 3;
            savedIndex = selectedIndex;
            backPressed = 1;
            return;
        }
        // Tapping the button clears backPressed and sends the key only after selectedTab is set to
        // 3.
        if (isTapped(260, 0, 80, 20)) {
            playSound(14);
            hoverActive = true;
            needsUpdate = true;
            redrawFrames = 2;
            selectedTab = 3;
            isActionPending = true;
            keyPressed(-252);
            backPressed = 0;
            return;
        }
        // Reached whenever the pointer is not on the top-right button, so the hover flag and the
        // button's hover sprite are reset each call.
        hoverActive = false;
        backPressed = 0;
    }

    /**
     * Handles an 8-item list shown four rows at a time. Arrow boxes sit at y 57 and 181 and are
     * lineHeight + 12 px tall (30 px when lineHeight is 18). Scrolling past either end wraps
     * around.
     */
    private static void handleSquadInput() {
        listSize = 8;
        cursorY2 = selectedIndex;
        upArrowHighlight = false;
        downArrowHighlight = false;
        int btnHeight = 30 + lineHeight - 18;
        if (isHovered(130, 57, 60, btnHeight)) {
            upArrowHighlight = true;
            hoverActive = false;
            needsRedraw = true;
            redrawFrames = 2;
        } else if (isTapped(130, 57, 60, btnHeight)) {
            if (listTop != 0) {
                playSound(14);
                selectedIndex = --listTop;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else {
                playSound(14);
                // Scrolling up from the top wraps to the last full page, listTop 4.
                selectedIndex = listTop = listSize - 4;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            }
        } else if (isHovered(130, 181, 60, btnHeight)) {
            downArrowHighlight = true;
            hoverActive = false;
            needsRedraw = true;
            redrawFrames = 2;
        } else if (isTapped(130, 181, 60, btnHeight)) {
            // The down limit is 2 in pre-start mode and 6 otherwise.
            int maxIndex = isPreStart ? 2 : 6;
            if (listTop < maxIndex) {
                playSound(14);
                selectedIndex = ++listTop;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else {
                playSound(14);
                listTop = 0;
                selectedIndex = 0;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            }
        }
        // The clamp keeps listTop within 0..4. Example: listTop 4 and a down tap give 5, which the
        // clamp turns back into 0 with selectedIndex 0.
        if (listTop < 0) {
            listTop = listSize - 4;
        } else if (listTop > listSize - 4) {
            listTop = 0;
            selectedIndex = 0;
        }
        // selectedIndex wraps to 7 below 0 and to 0 at 8 or more.
        if (selectedIndex < 0) {
            selectedIndex = listSize - 1;
        } else if (selectedIndex >= listSize) {
            selectedIndex = 0;
        }
        // Rows are drawn before the row hit tests, so the hover state found below shows on the
        // next draw.
        drawRows(4, listSize);
        // Five hover boxes 28 px apart at x 275 map to list items listTop + 0..4, and -1 means
        // none.
        if (isHovered(275, 73, 40, 24)) {
            fouledPlayer = 0 + listTop;
        } else if (isHovered(275, 101, 40, 24)) {
            fouledPlayer = 1 + listTop;
        } else if (isHovered(275, 129, 40, 24)) {
            fouledPlayer = 2 + listTop;
        } else if (isHovered(275, 157, 40, 24)) {
            fouledPlayer = 3 + listTop;
        } else if (isHovered(275, 185, 40, 24)) {
            fouledPlayer = 4 + listTop;
        } else {
            fouledPlayer = -1;
        }
        for (int i = 0; i < 4; ++i) {
            // Tap boxes at y 73, 101, 129 and 157 match the first four hover boxes.
            int y = 73 + i * 28;
            if (isTapped(275, y, 40, 24)) {
                selectedIndex = i + listTop;
                hoverActive = true;
                needsUpdate = true;
                redrawFrames = 2;
                // selectionState 1 records that a row was picked by tap.
                selectionState = 1;
                playSound(3);
            } else {
                if (isTapped(275, y, 40, 24)) {
                    playSound(3);
                    selectedIndex = i + listTop;
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    saveLockInfo(true);
                    return;
                }
                // Every row that is not tapped clears needsUpdate.
                needsUpdate = false;
            }
        }
    }

    /**
     * Handles a list with top positions 0..5, plus a purchase confirmation. While confirmOpen is
     * set, the arrows and row drawing are skipped, and only the confirmation box at (115, 148)
     * answers.
     */
    private void handleListInput() {
        if (!confirmOpen) {
            cursorY2 = selectedIndex;
            upArrowHighlight = false;
            downArrowHighlight = false;
            int btnHeight = 30 + lineHeight - 18;
            if (isHovered(130, 57, 60, btnHeight) && !confirmOpen) {
                upArrowHighlight = true;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else if (isTapped(130, 57, 60, btnHeight) && !confirmOpen) {
                if (listTop != 0) {
                    playSound(14);
                    selectedIndex = --listTop;
                    hoverActive = false;
                    needsRedraw = true;
                    redrawFrames = 2;
                } else {
                    playSound(14);
                    // Scrolling up from the top wraps to position 5, and going down past 5 wraps
                    // to 0.
                    listTop = 5;
                    selectedIndex = 5;
                    hoverActive = false;
                    needsRedraw = true;
                    redrawFrames = 2;
                }
            } else if (isHovered(130, 181, 60, btnHeight) && !confirmOpen) {
                downArrowHighlight = true;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else if (isTapped(130, 181, 60, btnHeight) && !confirmOpen) {
                if (listTop < 5) {
                    playSound(14);
                    selectedIndex = ++listTop;
                    hoverActive = false;
                    needsRedraw = true;
                    redrawFrames = 2;
                } else {
                    playSound(14);
                    listTop = 0;
                    selectedIndex = 0;
                    hoverActive = false;
                    needsRedraw = true;
                    redrawFrames = 2;
                }
            }
            if (selectedIndex < 0) {
                selectedIndex = listSize - 1;
            }
            drawRows(4, listSize);
        }

        // Cleared each call; only a hovered unlocked row or the hovered confirmation box sets it
        // again below.
        hoverActive = false;

        for (int row = 0; row < 4; ++row) {
            int y = 71 + row * 28;

            // Pointer over a row
            if (!confirmOpen && isHovered(205, y, 90, 24)) {
                // Hovering changes the selection too. Example: listTop 2 and row 1 give
                // selectedIndex 3, so level 46 is checked.
                selectedIndex = row + listTop;
                if (isLevelUnlocked(43 + selectedIndex)) {
                    if (!confirmOpen) hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    rowHovered = true;
                }
                continue;
            }

            // Row tapped
            if (!confirmOpen && isTapped(205, y, 90, 24)) {
                if (!confirmOpen) {
                    if (confirmOpen) {
                        confirmOpen = false;
                        needsRedraw = true;
                    }
                    selectedIndex = row + listTop;

                    if (isLevelUnlocked(43 + selectedIndex)) {
                        playSound(3);
                        // With cash of 3000 or more, the key press and release go through alone.
                        // Below that, the confirmation is opened as well.
                        if (cash >= 3000) {
                            keyPressed(-252);
                            keyReleased(-252);
                        } else {
                            keyPressed(-252);
                            keyReleased(-252);
                            confirmOpen = true;
                            confirmRequested = true;
                            needsRedraw = true;
                        }
                    }
                }
                continue;
            }

            // Pointer over the confirmation button
            if (confirmOpen && isHovered(115, 148, 90, 24)) {
                hoverActive = true;
                needsRedraw = true;
                confirmHoverState = 1;
                continue;
            }

            // Confirmation button tapped
            if (confirmOpen && isTapped(115, 148, 90, 24)) {
                playSound(3);
                confirmOpen = false;
                needsRedraw = true;
                continue;
            }

            needsUpdate = false;
        }
    }

    /**
     * Fills the header band and draws the two teams with the score between them. The displayed
     * nation comes straight from selectedTeams when gmHome is 0, or through teamMapping otherwise.
     */
    private static void drawTeamComparison() {
        graphics.setColor(6713241);
        DrawUtil.fillRect(graphics, 5, 22, 310, 35);
        int selA = gmHome == 0 ? selectedTeams[GameState.homeIndex] : teamMapping[selectedTeams[GameState.homeIndex]];
        GameObject.hud.sgr.drawSprite(graphics, 38, 0, 0, 51, 0, 0);
        // Mode 1 draws team badges. Other modes draw a pointer graphic and a cell, with the name
        // text alignment changed to 2.
        if (displayMode == 1) {
            drawBadge(GameState.homeIndex, 100, 36, 0);
            drawText(graphics, nationNames[selA], 73, 56 + textOffsets[2] - 23, 2, 1, 1);
        } else {
            drawPointer(graphics, selA, 99, 34);
            drawOutlinedCell(graphics, 99, 34, 5791361);
            drawText(graphics, nationNames[selA], 73, 56 + textOffsets[2] - 23, 2, 2, 1);
        }
        int selB = gmHome == 0 ? selectedTeams[GameState.awayIndex] : teamMapping[selectedTeams[GameState.awayIndex]];
        if (displayMode == 1) {
            drawBadge(1 - GameState.homeIndex, 200, 36, 0);
            drawText(graphics, nationNames[selB], 247, 56 + textOffsets[2] - 23, 2, 4, 1);
        } else {
            drawPointer(graphics, selB, 199, 34);
            clearPanelCell(graphics, 199, 34);
            drawText(graphics, nationNames[selB], 247, 56 + textOffsets[2] - 23, 2, 2, 1);
        }
        // The left score is the home score when homeOnLeft is set, and the right one is the other
        // side, with getString(447) between them.
        drawText(graphics, "" + (homeOnLeft ? GameState.home.score : GameState.away.score) + " " + getString(447) + " "
                + (homeOnLeft ? GameState.away.score : GameState.home.score), 160, 56 + textOffsets[0] - 23 + 3, 2, 2, 1);
    }

    /**
     * Draws the header and ten stat rows, or none under autoPlay2. Odd rows get a stripe at y 58 +
     * 13i.
     */
    private static void drawStatsPanel() {
        drawTeamComparison();
        int rows = 10;
        if (autoPlay2) {
            rows = 0;
        }
        // Example with 10 rows: after 20 draws menuY falls by one per draw and resets to 197 once
        // menuY + 130 < 85, that is, at -46.
        if (++scrollTicks < 20) {
            menuY = 85;
        } else if (--menuY + rows * 13 < 85) {
            menuY = 197;
        }
        for (int i = 0; i < rows; ++i) {
            int rowIndex = i;
            String label = getString(i + 268);
            if (i % 2 != 0) {
                graphics.setColor(6713241);
                DrawUtil.fillRect(graphics, 5, 81 + i * 13 - 23, 310, 13);
            }
            int valueA = matchStats[GameState.homeIndex][rowIndex];
            int valueB = matchStats[GameState.awayIndex][rowIndex];
            // Stats 8 and 9 are shown as the percentage of stats 10 and 11, and as 0 when the
            // denominator is 0. Example: 6 of 8 gives 75, and integer division makes 2 of 3 show
            // 66.
            if (rowIndex == 8 || rowIndex == 9) {
                valueA = matchStats[GameState.homeIndex][rowIndex + 2] == 0 ? 0 : 100 * matchStats[GameState.homeIndex][rowIndex] / matchStats[GameState.homeIndex][rowIndex + 2];
                valueB = matchStats[GameState.awayIndex][rowIndex + 2] == 0 ? 0 : 100 * matchStats[GameState.awayIndex][rowIndex] / matchStats[GameState.awayIndex][rowIndex + 2];
            }
            // Rows above 7 get a "%" suffix and the others a space.
            drawText(graphics, "" + valueA + (rowIndex > 7 ? "%" : " "), 27, 83 + i * 13 - 23, 2, 1, 1);
            drawText(graphics, "" + valueB + (rowIndex > 7 ? "%" : " "), 293, 83 + i * 13 - 23, 2, 4, 1);
            drawText(graphics, label, 160, 83 + i * 13 - 23, 2, 2, 1);
        }
    }

    /**
     * Draws one team's roster in a scrolling window. Rows are clipped to y 62..174, and the order
     * is adjusted by the team's swap pairs. The first 11 rows show a position label and a per-slot
     * value, and the rest show getString(450) and reserveValue.
     */
    private static void drawRosterPanel() {
        graphics.setColor(6713241);
        DrawUtil.fillRect(graphics, 5, 22, 310, 35);
        GameObject.hud.sgr.drawSprite(graphics, 37, 0, 5, 32, 0, 0);
        drawText(graphics, teamNames[rosterTeam], 160, 38, 2, 2, 1);
        drawBadge(rosterTeam, 26, 36, 0);
        drawMenuButton(175, 36, 105, 4, 0);
        // Example: with a cellFlags2 value of 0 there are 14 rows, and the scroll wraps when menuY
        // drops below 85 - 182, that is, at -98.
        int rows = 14 - cellFlags2[rosterTeam];
        if (++scrollTicks < 20) {
            menuY = 85;
        } else if (--menuY + rows * 13 < 85) {
            menuY = 197;
        }
        // Starts as the identity order 0..15, so with no swaps row k shows player k.
        byte[] order = new byte[16];
        for (int k = 0; k < 16; ++k) {
            order[k] = (byte) k;
        }
        // Apply the team's three position swaps to the display order
        for (int k = 0; k < 3; ++k) {
            // Only the first index of a pair is tested for -1. Example: entries k = 2 and k+3 = 9
            // swap order[2] and order[9], so row 3 shows player 9.
            if (answerIndexes[rosterTeam * 6 + k] != -1) {
                byte tmp = order[answerIndexes[rosterTeam * 6 + k]];
                order[answerIndexes[rosterTeam * 6 + k]] = order[answerIndexes[rosterTeam * 6 + k + 3]];
                order[answerIndexes[rosterTeam * 6 + k + 3]] = tmp;
            }
        }
        for (int k = 0; k < rows; ++k) {
            // Rows scrolled outside the 62..174 band are skipped entirely, stripe included.
            if (menuY + k * 13 < 62 || menuY + k * 13 > 174) continue;
            if (k % 2 != 0) {
                graphics.setColor(6713241);
                DrawUtil.fillRect(graphics, 5, menuY - 2 + k * 13 + 3, 310, 13);
            }
            drawText(graphics, "" + (k + 1), 27, menuY + k * 13 + 3, 2, 1, 1);
            // Rows 0..10 use the team's screenGraphics entry for row k, which is the unswapped
            // slot, while the name column uses the swapped order.
            drawText(graphics, k < 11 ? getString(224 + GameState.teams[rosterTeam].screenGraphics[k].showStats) : getString(450), 47, menuY + k * 13 + 3, 2, 1, 1);
            drawText(graphics, playerNames[rosterTeam][order[k]], 160, menuY + k * 13 + 3, 2, 2, 1);
            drawText(graphics, "" + (k < 11 ? GameState.teams[rosterTeam].screenGraphics[k].leftKeyDown : reserveValue) + getString(451), 293, menuY + k * 13 + 3, 2, 4, 1);
        }
    }

}
