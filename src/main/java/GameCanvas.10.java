/*
 * Draws four full-screen menu screens of a 320x240 football game: a two-side comparison screen, a
 * formation screen with a miniature pitch, a scrolling squad list with a per-player attribute
 * panel, and a status screen with a short menu. The screens share no parameters; each reads
 * selections and tables kept in static fields (currentRow, highlightIndex, keyMap, tileData2,
 * saveSlot, playMode) that input handling changes between frames, and each ends by calling
 * handleInput. Most screens treat aiEnabled as a one-shot request to repaint their static panels,
 * and clear it once those are drawn. When playMode is 1 or 2 and confirmPending is set, a
 * confirmation band is drawn last so it covers the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String message;
    private static int scrollOffset;
    public static int cursorX;
    public static int cursorY;
    private static int frameDelay;
    private static long startTime;
    private static long lastFrameTime;
    private static long pauseStart;
    public static int gameMode;
    private static boolean paused;
    private static boolean running;
    private static AnimatedSprite activeSprite;
    private static Graphics graphics;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static GraphicsUtil renderer;
    private static String[] menuTexts;
    public static boolean loaded;
    private static boolean interrupted;
    private static int[] scoreTable;
    private static int[] scores;
    private static byte[][] layoutGrid;
    private static int tick;
    private static int[] counters;
    public static boolean initialized;
    public static int gameState;
    private static int dialogType;
    private static Image backgroundImage;
    private static Image bannerImage;
    private static String title;
    /**
     * Row of a second player selected for comparison; -1 means none, which turns off the
     * comparison bits and the second hexagon.
     */
    private static int highlightIndex;
    private static int boardSize;
    /**
     * Horizontal position of the scrolling name of the current row; moves left 3 pixels per frame
     * and wraps back to textMaxWidth.
     */
    private static int textX;
    private static int textWidth;
    private static int animFrames;
    public static int selectedIndex;
    /**
     * Per-row byte whose low bits pick a player: the low 4 bits index the name in labels, and the
     * low 5 bits index a 14-byte record in tileData2.
     */
    public static byte[] keyMap;
    private static boolean inputLocked;
    private static boolean textWrapped;
    private static int textHeight;
    private static int textMaxWidth;
    private static int lastKey;
    private static int pointerX;
    private static int pointerY;
    /**
     * Vertex arrays for the attribute hexagon; row 0 gets six points written in drawMatchResult
     * before drawPolygonShape runs.
     */
    private static int[][] fieldPolyX;
    private static int[][] fieldPolyY;
    /**
     * Bit w is set when the current row's value at record offset archiveB[w] is lower than the
     * highlighted row's value.
     */
    private static byte flags;
    /**
     * Used as 8.8 fixed-point factors: a value of 256 leaves the hexagon radius unchanged after
     * the shift right by 8.
     */
    private static int cameraZoom;
    private static int cameraAngle;
    /**
     * Output of projectPosition, read straight after each call.
     */
    private static int projectedX;
    private static int projectedY;
    private static int statsMode;
    private static int leftSelection;
    private static int menuCursor;
    private static boolean confirmPending;
    private static byte[] stringTable;
    private static boolean exitRequested;
    private static int frameCounter2;
    private static int currentRow;
    private static int activeSide;
    private static int[] currentPair;
    private static int baseIndex;
    private static StringBuffer logBuffer;
    static boolean autoPlay2;
    private static int flashTimer2;
    public static int lowerBound;
    public static String[] squadNames;
    private static boolean debugEnabled;
    private static boolean aiEnabled;
    private static int[] menuItems;
    /**
     * OR-ed with aiEnabled before that flag is cleared, so a full repaint request survives long
     * enough to redraw the menu list.
     */
    private static boolean needsUpdate;
    private static boolean bonusShown;
    private static short[] blockStarts;
    /**
     * Origin and scale for projectPosition; drawTeamSetup sets them before projecting players onto
     * its pitch.
     */
    private static int pitchOriginX;
    private static int pitchOriginY;
    private static int pitchScaleX;
    private static int pitchScaleY;
    private static byte[] hashA;
    private static byte[] footerBytes;
    private static byte[] archiveB;
    static String[] characterNames;
    public static String[][] labels;
    /**
     * Flat table of 14-byte player records; offsets 2, 3, 0, 1, 10 and 11 feed the six stat lines,
     * offset 4 picks a status icon, offset 5 holds ability bits and offset 7 role bits.
     */
    public static byte[] tileData2;
    private static byte[] iconIndex;
    private static int consecutiveWins;
    public static int playMode;
    private static int saveSlot;
    public static boolean mirrored;
    private static boolean flagBlink;
    private static int hoveredButton;

    /**
     * Draws the side-by-side comparison of the two teams: three panels, each side's name, portrait
     * and value label, and an animated figure for each side. The left column always shows the
     * active team (Team.activeTeamIndex) and the right column shows the other team.
     */
    private static void returnToMenu() {
        if (aiEnabled) {
            prepareScreen(true, debugEnabled);
            if (!debugEnabled) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
            }
        }
        drawPanel(5, 25, 100, 170);
        drawPanel(110, 25, 100, 170);
        drawPanel(215, 25, 100, 170);
        drawLabel(graphics, characterNames[Team.activeTeamIndex], 53, 63, 2, 2, 1);
        drawLabel(graphics, characterNames[1 - Team.activeTeamIndex], 267, 63, 2, 2, 1);
        // Only the first colour bar is drawn while exitRequested is set.
        for (int iter = 0; iter < (exitRequested ? 1 : 2); iter++) {
            drawColorBar(50 + iter * 210, 83, averageColor(currentPair[iter]));
        }
        // In playMode 0 the pair value is the portrait index itself; in other modes it is first
        // mapped through iconIndex.
        drawPointer(graphics, (playMode == 0 ? currentPair[0] : iconIndex[currentPair[Team.activeTeamIndex]]), 43, 37);
        drawPointer(graphics, (playMode == 0 ? currentPair[1] : iconIndex[currentPair[1 - Team.activeTeamIndex]]), 256, 37);
        drawOutlinedCell(graphics, 43, 37, 5791361);
        drawOutlinedCell(graphics, 256, 37, 5791361);
        AnimatedSprite.ballPanel.sheet.drawFrame(graphics, 123, 0, 160, 70, 0, 0);
        AnimatedSprite.ballPanel.sheet.drawFrame(graphics, 55, 0, 160, 125, 0, 0);
        if ((dialogType == 0 || dialogType == 1) && playMode != 0) {
            drawText(wrapText(getString(81 + saveSlot), 90), 158, 155, 15, 2, 1, -1);
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        drawValueBox(55, 95, 28, 1, 1);
        drawValueBox(265, 95, 28, 1, 1);
        // mirrored swaps which selection (leftSelection or menuCursor) is labelled on the left and
        // on the right.
        if (mirrored) {
            drawLabel(graphics, getString(177 + leftSelection), 55, 104, 2, 18, 1);
            drawLabel(graphics, getString(177 + menuCursor), 265, 104, 2, 18, 1);
        } else {
            drawLabel(graphics, getString(177 + menuCursor), 55, 104, 2, 18, 1);
            drawLabel(graphics, getString(177 + leftSelection), 265, 104, 2, 18, 1);
        }
        drawSideBar(8, 11055070);
        drawSideBar(219, 11055070);
        graphics.setColor(0);
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        AnimatedSprite.leftPanel.redraw = true;
        AnimatedSprite.leftPanel.reset();
        // Swing back and forth over an eight-step cycle
        int temp;
        // Over 400 frames the step runs 0,1,2,3,4 facing right, then 3,2,1 facing left; for
        // example frameCounter2 150 gives 350/50 = 7, which folds to 1 with the figure facing
        // left.
        if ((temp = (frameCounter2 + 200) % 400 / 50) > 4) {
            temp = 8 - temp;
            AnimatedSprite.leftPanel.facingLeft = true;
        } else {
            AnimatedSprite.leftPanel.facingLeft = false;
        }
        // The base animation is 64 for 30 of every 37 frames and 161 for the other 7, offset by
        // the swing step.
        AnimatedSprite.leftPanel.setAnimation((frameCounter2 % 37 < 30 ? 64 : 161) + temp, false);
        AnimatedSprite.leftPanel.sheet.drawFigure(graphics, 50, 170, false, false, AnimatedSprite.leftPanel.currentFrame, Team.activeTeamIndex);
        // The right figure is drawn with the opposite facing to the left one, so the two figures
        // mirror each other.
        AnimatedSprite.leftPanel.sheet.drawFigure(graphics, 270, 170, !AnimatedSprite.leftPanel.facingLeft, AnimatedSprite.leftPanel.upsideDown, AnimatedSprite.leftPanel.currentFrame, Team.otherTeamIndex);
        drawTitle(getString(16), 26);
        // The third flag goes false while a confirmation is pending, unless playMode is 6.
        drawSoftKeys(getString(3), (playMode != 6 ? true : false), playMode == 6 || !confirmPending);
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawText(getString(696), 160, 102, 9, 2, 0, -1);
        }
        handleInput();
    }

    /**
     * Connects the four points in order 1-2-3-4 and closes the shape with the edge from 4 back to
     * 1; the edges can be drawn in any order.
     */
    private static void drawOutlineQuad(Graphics g, int color, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        g.setColor(color);
        GraphicsUtil.drawLine(g, x1, y1, x4, y4);
        GraphicsUtil.drawLine(g, x1, y1, x2, y2);
        GraphicsUtil.drawLine(g, x2, y2, x3, y3);
        GraphicsUtil.drawLine(g, x3, y3, x4, y4);
    }

    /**
     * Draws the formation screen: a pitch with its markings, a marker for every starting player of
     * Team.mainMenuSelection who has no red card, and two rows of labelled values below the pitch.
     */
    private static void drawTeamSetup() {
        Team state = Team.mainMenuSelection;
        needsUpdate |= aiEnabled;
        prepareScreen(!debugEnabled, false);
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        drawFill();
        measureLabel(characterNames[0], 2);
        // lowerBound 5 gives frame 3, which draws nothing; lowerBound 7 gives 3 + (2 >> 1) = 4.
        int innerBox = 3 + (lowerBound - 5 >> 1);
        drawPanel(5, 24, 310, 170);
        graphics.setColor(4804958);
        GraphicsUtil.fillRect(graphics, 60, 29, 200, 95);
        if (innerBox != 3) {
            AnimatedSprite.pitchSprite.sheet.drawFrame(graphics, innerBox, 0, 158, 78, 0, 0);
        }
        Graphics panel = graphics;
        int white = 16777215;
        Graphics screen = panel;
        // Pitch border runs from (60,29) to (260,124), followed by the two penalty boxes; the
        // halfway line is at x = 160 and the centre circle has a 50-pixel diameter centred on
        // (160,77).
        drawOutlineQuad(panel, white, 60, 29, 60, 123 + 1, 259 + 1, 124, 259 + 1, 29);
        drawOutlineQuad(screen, white, 60, 52 + 1, 60, 96 + 1, 83 + 1, 97, 83 + 1, 53);
        drawOutlineQuad(screen, white, 236, 53, 236, 96 + 1, 259 + 1, 97, 259 + 1, 53);
        screen.setColor(white);
        GraphicsUtil.drawLine(screen, 160, 29, 160, 122 + 1);
        GraphicsUtil.drawArc(screen, 135, 52, 50, 50, 0, 360);
        pitchOriginX = 275;
        pitchOriginY = 104 + 1;
        pitchScaleY = 110;
        pitchScaleX = 205;
        for (int j = 0; j < 11; j = (j + 1)) {
            Player unit;
            int resId = (unit = state.players[j]).role;
            projectPosition(unit.posX, unit.posY);
            // Players with any red card value other than 0 are left off the pitch.
            if (state.players[j].redCard == 0) {
                drawPlayerMarker(projectedX - 178 - 55, projectedY - 43 - 45, resId, false);
            }
        }
        int i = 0;
        while (i < 2) {
            // The two rows sit at y 155 and 190; row 0 shows squadNames[0], and row 1 shows the
            // string picked by flashTimer2.
            int listTop = 120 + i * 35 + 35;
            String label;
            switch (i) {
                default:
                    label = getString(13);
                    break;
                case 0:
                    label = getString(12);
                    break;
            }
            drawLabel(graphics, label, 67, listTop - 20, 2, 2, 1);
            drawValueBox(205, listTop - 24, 60, 1, 2);
            drawLabel(graphics, (i == 0 ? squadNames[0] : getString(181 + flashTimer2)), 205, listTop - 20, 2, 2, 1);
            i = (i + 1);
        }
        // The " - " suffix with string 14 is added only when debugEnabled is false.
        drawTitle(new StringBuffer().append(getString(18)).append((debugEnabled ? "" : new StringBuffer().append(" - ").append(getString(14)).toString())).toString(), 26);
        drawSoftKeys(getString(189), true, !debugEnabled && !confirmPending);
        if (aiEnabled == true) {
            aiEnabled = false;
        }
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawText(getString(696), 160, 102, 9, 2, 0, -1);
        }
        handleInput();
    }

    /**
     * Draws the squad list: six rows starting at baseIndex, each with a role, a name, a percentage
     * and a status icon, plus a mini pitch and a right-hand panel chosen by boardSize (stats,
     * abilities or a hexagon chart).
     */
    private static void drawMatchResult() {
        prepareScreen(!debugEnabled, false);
        // The comparison bits are rebuilt on every frame, so a stale mask never remains after
        // highlightIndex is cleared.
        flags = 0;
        if (highlightIndex != -1) {
            int effector = 0 + currentRow * 14;
            int ineffector = 0 + highlightIndex * 14;
            for (int w = 0; w < 6; w++) {
                if (tileData2[effector + archiveB[w]] < tileData2[ineffector + archiveB[w]]) {
                    flags |= (1 << w);
                }
            }
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        drawFill();
        // Set here, so the panel branches below run on each call until the flag is cleared near
        // the end.
        aiEnabled = true;
        int y = 62;
        // The second side's data is shown only when autoPlay2 is set and hoveredButton is 2.
        if (autoPlay2 && hoveredButton == 2) {
            activeSide = 1;
        } else {
            activeSide = 0;
        }
        int teamIndex = activeSide;
        graphics.setColor(5659773);
        GraphicsUtil.fillRect(graphics, 5, 25, 175, 167);
        if (aiEnabled == true) {
            drawPanel(5, 40, 175, 167 - 30);
            drawPanel(185, 22, 130, 170);
            graphics.setColor(6843799);
            GraphicsUtil.fillRect(graphics, 187, 140, 130 - 4, 50);
            if (backgroundImage != null) {
                drawPointer(graphics, (playMode == 0 ? currentPair[teamIndex] : iconIndex[currentPair[teamIndex]]), 23, 42);
                drawOutlinedCell(graphics, 23, 42, 5791361);
            } else {
                drawPortraitPlaceholder(0, 23, 42, 0);
            }
            graphics.setColor(2147483647);
            drawLabel(graphics, characterNames[teamIndex], 80, 45, 2, 1, 1);
        }
        int twidth = measureLabel("99%", 2);
        for (int row = baseIndex; row < baseIndex + 6; row++) {
            int temp1 = keyMap[row] % 16;
            if (row == currentRow) {
                measureLabel(labels[0][temp1], 2);
            }
            if (aiEnabled) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                if (row % 2 == 0) {
                    graphics.setColor(6843799);
                    GraphicsUtil.fillRect(graphics, 5, y - 4, 175, 20);
                }
                // Rows from 11 on lie past the eleven player slots, so they get their own
                // background and never read Team.players.
                if (row >= 11) {
                    graphics.setColor(9606806);
                    GraphicsUtil.fillRect(graphics, 5, y - 4, 175, 20);
                } else if (Team.mainMenuSelection.players[row].redCard == 1) {
                    graphics.setColor(11084328);
                    GraphicsUtil.fillRect(graphics, 5 - scrollOffset, y - 4, 175 - 6 - 30, 20);
                } else if (Team.mainMenuSelection.players[row].yellowCards == 1) {
                    graphics.setColor(15378996);
                    GraphicsUtil.fillRect(graphics, 5 - scrollOffset, y - 4, 175 - 6 - 30, 20);
                }
                if (gameState == 51) {
                    if (row == highlightIndex) {
                        graphics.setColor(12460389);
                        GraphicsUtil.fillRect(graphics, 5, y - 4, 175, 20);
                    } else if (row == currentRow) {
                        graphics.setColor(8431311);
                        // The current row blinks while animFrames counts down, then stays filled
                        // once the count is held at 0.
                        if (animFrames % 2 == 0) {
                            GraphicsUtil.fillRect(graphics, 5, y - 4, 175, 20);
                        }
                        animFrames--;
                        if (animFrames < 0) {
                            animFrames = 0;
                        }
                    }
                }
                int iconane = 0;
                if (row >= 11) {
                    // Role icon comes from the role bits at record offset 7: if bits 0 to 2 are
                    // all clear it is 224, otherwise the first set bit decides; for example 4
                    // gives 224 + 3 = 227.
                    for (int i = 0; i < 4; i++) {
                        if ((tileData2[0 + row * 14 + 7] & 7) == 0 && i == 0) {
                            iconane = 224;
                            break;
                        }
                        if ((tileData2[0 + row * 14 + 7] & 1 << (i - 1)) != 0) {
                            iconane = 224 + (i);
                            break;
                        }
                    }
                } else {
                    iconane = 224 + Team.teams[teamIndex].players[row].role;
                }
                drawLabel(graphics, getString(iconane), 5, y + 1, 2, 1, 1);
                // Names too wide for the column scroll sideways
                if (row == currentRow && measureLabel(labels[0][temp1], 2) > 75) {
                    textHeight = 29;
                    textMaxWidth = 110;
                    textWrapped = true;
                    textWidth = drawLabel(graphics, labels[0][temp1].trim(), textX, y + 1, 2, 1, 1);
                    textX -= 3;
                    textWrapped = false;
                    // Once the text has fully passed the left edge at x 29, it restarts at 110 and
                    // bonusShown is set.
                    if ((textX + textWidth) < 29) {
                        textX = textMaxWidth;
                        bonusShown = true;
                    }
                } else {
                    textHeight = 29;
                    textMaxWidth = 110;
                    textWrapped = true;
                    drawLabel(graphics, labels[teamIndex][temp1].trim(), 30, y + 1, 2, 1, 1);
                    textWrapped = false;
                }
                logBuffer.delete(0, logBuffer.length());
                int stat = 0;
                if (row < 11) {
                    // Shows 99 minus fatigue clamped to 0..99, or a full 99 when keyMap[row] is
                    // above 10; results below 10 show as 0, so fatigue 95 gives 4, which is shown
                    // as 0.
                    if ((stat = 99 - (keyMap[row] > 10 ? 0 : clamp(Team.mainMenuSelection.players[row].fatigue, 0, 99))) > 99) {
                        stat = 99;
                    }
                    if (stat < 10) {
                        stat = 0;
                    }
                } else {
                    stat = 99;
                }
                // With statsMode 3, rows past the eleven show 99 minus their entry in scores
                // instead.
                if (row > 10 && scores != null && statsMode == 3) {
                    drawPercentage(166, y - 1, 99 - scores[row - 11]);
                } else {
                    drawPercentage(166, y - 1, stat);
                }
                // Places the icon left of the percentage column; a "99%" width of 20 gives 180 -
                // 20 - 9 = 151.
                int iconX = 180 - twidth - 4 - 12 + 7;
                y--;
                // A 10x10 clip window shows one 12-pixel cell of bannerImage, chosen by shifting
                // the image up 0, 12, 24, 36, 48 or 60 pixels.
                GraphicsUtil.setClip(graphics, iconX + 1, y + 1, 10, 10);
                byte stat2 = tileData2[0 + temp1 * 14 + 4];
                int iconh = bannerImage.getHeight();
                // Yellow cards take precedence: one card shifts by 48 and two or more by 60; next
                // comes the stringTable flag for rows past 10, and otherwise the record's offset-4
                // value.
                if ((row < 11) && (keyMap[row] < 11) && (Team.mainMenuSelection.players[row].yellowCards > 0)) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 12 * (Team.mainMenuSelection.players[row].yellowCards > 1 ? 5 : 4), Graphics.BOTTOM | Graphics.LEFT);
                } else if (((row - 11) > -1) && (stringTable[row - 11] == 1)) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 60, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 0) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 1) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 12, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 2) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 24, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 36, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Rows sit 21 pixels apart, but the decrement for the icon makes each drawn row 20
            // pixels lower than the one before.
            y += 23 - 2;
        }
        if (aiEnabled) {
            AnimatedSprite.elapsedTicks.sheet.drawFrame(graphics, 46, 0, 250, 167, 0, 0);
            setPitchView(160, 187, 88, 45);
            for (int l = 0; l < 11; l++) {
                if (aiEnabled || l == currentRow) {
                    Player unit;
                    int stepID;
                    // Role 1 is projected two units further along x.
                    if ((stepID = (unit = Team.teams[0].players[l]).role) == 1) {
                        projectPosition(unit.posX + 2, unit.posY);
                    } else {
                        projectPosition(unit.posX, unit.posY);
                    }
                    if (Team.teams[0].players[l].redCard == 0) {
                        drawPlayerMarker(projectedX + 48, projectedY - 46, stepID, l == currentRow);
                    }
                }
            }
        }
        int temp1 = (int) (keyMap[currentRow]) & 31;
        int temp2 = ((int) (temp1) * 14);
        if (aiEnabled == true) {
            if (boardSize == 0) {
                // The first line uses the alternate label 171 when currentRow is 0 or the row's
                // role bits are all clear.
                boolean force = currentRow != 0 && (tileData2[0 + currentRow * 14 + 7] & 7) != 0 ? false : true;
                for (int m = 0; m < 6; m++) {
                    if (m % 2 == 0) {
                        graphics.setColor(6843799);
                        GraphicsUtil.fillRect(graphics, 185, 21 + m * 15 + 26, 130, 15);
                    }
                    if (force && m == 0) {
                        drawLabel(graphics, getString(m + 171), 187, 21 + m * 15 + 28, 2, 1, 1);
                    } else {
                        drawLabel(graphics, getString(m + 165), 187, 21 + m * 15 + 28, 2, 1, 1);
                    }
                    int index = 0;
                    // Maps the six lines to record offsets: m 0 to 2, 1 to 3, 2 to 0 (no case), 3
                    // to 1, 4 to 10, 5 to 11.
                    switch (m) {
                        case 0:
                            index += 2;
                            break;
                        case 1:
                            index += 3;
                            break;
                        case 3:
                            index += 1;
                            break;
                        case 4:
                            index += 10;
                            break;
                        case 5:
                            index += 11;
                            break;
                    }
                    byte value = tileData2[temp2 + index];
                    // Values are capped at 99, and any value of 70 or more is drawn in style 2.
                    value = (value > 99 ? 99 : value);
                    drawLabel(graphics, new StringBuffer().append("").append(value).toString(), 303, 21 + m * 15 + 28, 2, 4, (value >= 70) ? 2 : 1);
                }
            } else if (boardSize == 1) {
                drawLabel(graphics, getString(173), 189, 51, 2, 1, 2);
                int iter = 0;
                // Lists one name per set bit of the five ability bits at record offset 5, each 15
                // pixels below the last.
                for (int m = 0; m < 5; m++) {
                    if ((tileData2[temp2 + 6 - 1] & 1 << m) != 0) {
                        drawLabel(graphics, getString(m + 229), 189, 71 + (iter++) * 15, 2, 1, 1);
                    }
                }
            } else if (boardSize == 2) {
                String string = "";
                for (int i = 0; i < 4; i++) {
                    if ((tileData2[0 + temp1 * 14 + 7] & 7) == 0 && i == 0) {
                        string = new StringBuffer().append(string).append(' ').append(getString(224)).toString();
                    } else if ((tileData2[0 + temp1 * 14 + 7] & 1 << (i - 1)) != 0) {
                        string = (getString(452) != string ? new StringBuffer().append(string).append(' ').toString() : string);
                        string = new StringBuffer().append(string).append(getString(224 + (i))).toString();
                    }
                }
                drawLabel(graphics, string, 190, 45, 2, 1, 1);
                int ballID = (0 + ((int) ((int) (keyMap[currentRow]) & 255 & 31) * 14));
                AnimatedSprite.ballPanel.sheet.drawFrame(graphics, 47, 0, 218, 70, 0, 0);
                int cx = 246;
                int cy = 98;
                int radius = 28;
                // Outline of the attribute hexagon around the centre point
                int[] xs = fieldPolyX[0];
                fieldPolyX[0][3] = cx;
                xs[0] = cx;
                fieldPolyY[0][0] = 67;
                fieldPolyX[0][1] = fieldPolyX[0][2] = cx + (radius * cameraAngle >> 8);
                fieldPolyY[0][1] = fieldPolyY[0][5] = cy - (radius * cameraZoom >> 8);
                fieldPolyY[0][2] = fieldPolyY[0][4] = cy + (radius * cameraZoom >> 8);
                fieldPolyY[0][3] = 129;
                fieldPolyX[0][4] = fieldPolyX[0][5] = cx - (radius * cameraAngle >> 8);
                drawLabel(graphics, getString(161), cx, 63, 2, 18, 1);
                drawLabel(graphics, getString(159), 271, 78, 2, 17, 1);
                drawLabel(graphics, getString(438), 271, 113, 2, 17, 1);
                drawLabel(graphics, getString(162), cx, 133, 2, 18, 1);
                drawLabel(graphics, getString(439), 221, 113, 2, 20, 1);
                drawLabel(graphics, getString(164), 221, 78, 2, 20, 1);
                // The current player's chart is drawn first, and the highlighted player's chart is
                // drawn over it in a second colour for comparison.
                drawPolygonShape(cx, cy, 1, tileData2, ballID, 1, 197631);
                if (highlightIndex != -1) {
                    ballID = (0 + ((int) ((int) (keyMap[highlightIndex]) & 255 & 31) * 14));
                    drawPolygonShape(cx, cy, 1, tileData2, ballID, 2, 14745636);
                }
            }
        }
        drawTab(250, 24, 43, 1);
        drawTab(88, 107, 95, 0);
        // The tab caption follows boardSize: 174, 175 or 176.
        drawLabel(graphics, getString(174 + boardSize), 250, 26, 2, 2, 1);
        if (gameState == 51) {
            drawTitle(getString(19), 26);
        } else {
            drawTitle(new StringBuffer().append(getString(515)).append(" - ").append(getString(286)).toString(), 26);
        }
        if (aiEnabled) {
            aiEnabled = false;
        }
        drawSoftKeys(getString(192), true, !debugEnabled && !confirmPending);
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawText(getString(696), 160, 102, 9, 2, 0, -1);
        }
        handleInput();
    }

    /**
     * Draws the status screen: a framed message whose text depends on currentRow, saveSlot,
     * flagBlink and consecutiveWins, then a one- or two-item menu and a soft key labelled by
     * saveSlot.
     */
    private static void drawStatusScreen() {
        needsUpdate |= aiEnabled;
        if (aiEnabled == true) {
            prepareScreen(true, debugEnabled);
            if (!debugEnabled) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
            }
            drawFrameRect(13, 115 + 8, 294, 68);
            if (currentRow == 0) {
                // saveSlot 0 to 2 selects string 256, and higher slots select 258.
                drawLabel(graphics, getString(256 + ((saveSlot <= 2 ? 0 : 1) * 2)), 160, 160, 2, 2, 0);
                if (flagBlink && (consecutiveWins >= 0)) {
                    drawLabel(graphics, getString(260), 160, 135, 2, 2, 0);
                    drawText(wrapText(getString(261), 274), 160, 161, 9, 2, 0, -1);
                }
            } else if (flagBlink && (consecutiveWins >= 0)) {
                // The portrait's y is 153 shifted by the difference between hashA[2] and
                // footerBytes[2], less 14.
                drawPointer(graphics, iconIndex[currentPair[0]], 119, 153 + hashA[2] - footerBytes[2] - 14);
                clearPanelCell(graphics, 119, 153 + hashA[2] - footerBytes[2] - 14);
                drawTeamEmblem(0, iconIndex[currentPair[0]], 0);
                drawLabel(graphics, characterNames[0], 156, 153, 2, 1, 0);
            } else {
                drawText(wrapText(getString(257 + ((saveSlot <= 2 ? 0 : 1) * 2)), 274), 160, 173, 9, 2, 0, -1);
            }
            aiEnabled = false;
        }
        // At gameState 110 only the first item remains, unless flagBlink is set and
        // consecutiveWins is not negative.
        if ((gameState == 110) && (flagBlink == false || consecutiveWins < 0)) {
            menuItems = new int[]{198};
        } else {
            menuItems = new int[]{198, 199};
        }
        if (needsUpdate) {
            drawMenuList(graphics, 154, 55, menuItems.length, currentRow, menuItems, 0);
        }
        int temp1;
        // Slots 0 to 4 map to strings 81 to 85 in turn (both branches reduce to 81 + saveSlot),
        // and any other slot uses 199.
        switch (saveSlot) {
            case 0:
                temp1 = 81;
                break;
            case 1:
            case 2:
                temp1 = 81 + saveSlot;
                break;
            case 3:
            case 4:
                temp1 = 84 + saveSlot - 3;
                break;
            default:
                temp1 = 199;
                break;
        }
        drawTitle(getString(286), 26);
        drawSoftKeys(getString(temp1), true, false);
        handleInput();
    }

}
