/*
 * Draws the in-match HUD and menu controls for a 320 by 240 drawing area, keeping nearly all UI
 * state in static fields that the drawing methods read and update as they run. Everything paints
 * through the shared static graphics context, while buildBadgeImages first renders team badges
 * into offscreen images that drawBadge later copies from. drawMenuButton both tests touch areas
 * and draws, so the highlight flags it sets in a call pick the frames drawn in that same call, and
 * the pending flags record which action a press chose. drawDialog runs a timed presentation
 * stepped by GameState.showStats, showing each team's name, squad, two stat labels and then its
 * line-up unit by unit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Value 4 turns on drawBonusPanel and reverses the vertical axis of the line-up projection in
     * drawDialog.
     */
    public static int screenState;
    public static boolean loaded;
    public static int gameState;
    public static String message;
    public static int selectedIndex;
    private static long startTime2;
    public static int activeSide2;
    public static long elapsedTime;
    private static long elapsedTime3;
    /**
     * While set, drawPlayerPanel hides its panel image, fill frame and label on team 1's turns.
     */
    public static boolean extraTime;
    public static boolean autoPlay3;
    static boolean autoPlay2;
    /**
     * Squad name per team index, shown by drawDialog after the team name.
     */
    public static String[] squadNames;
    /**
     * Team display name per team index; drawDialog indexes it with 0 or 1.
     */
    static String[] characterNames;
    private static boolean isHighlighted;
    public static int menuMode;
    /**
     * Match minute that drawBonusPanel compares against its two five-minute message windows.
     */
    public static int elapsedMinutes;
    public static String appName;
    public static int coinCount;
    public static int gameMode2;
    /**
     * Swaps which team drawDialog presents for rows 1 and 2.
     */
    public static boolean mirrored;
    private static boolean inBattle;
    /**
     * Left edge of the scrolling bonus message, moved 3 pixels left on each drawBonusPanel call.
     */
    private static int textX;
    private static int textWidth;
    private static String playerName;
    private static int cursorX;
    private static int animFrame;
    private static int panelHeight;
    private static int drawX;
    private static int drawY;
    /**
     * While set, drawMenuButton skips its whole touch test, so the highlight flags keep their
     * previous values.
     */
    private static boolean confirmPending;
    private static boolean exitRequested;
    static String blankLabel;
    /**
     * Action flags raised by drawMenuButton when hitButton reports a press on one of its areas;
     * drawMenuButton sets them but never clears them.
     */
    private static boolean pendingSoftLeft;
    private static boolean pendingSoftRight;
    private static boolean pendingBack;
    private static boolean pendingSelect;
    private static boolean pendingFire;
    private static boolean pendingConfirm;
    private static int touchY;
    private static int hitOffsetY;
    /**
     * Cleared at the start of each touch test and set when inArea hits the upper or lower area;
     * they choose the alternate overlay frames for types 0 and 11.
     */
    private static boolean upArrowHighlight;
    private static boolean downArrowHighlight;
    /**
     * Left and right counterparts, set when inArea hits a horizontal control; they nudge the arrow
     * outward or swap in overlay frame 74.
     */
    private static boolean dialogOpen;
    private static boolean confirmOpen;
    /**
     * One bit per currentRow, OR-ed in on each press; the byte cast keeps only rows 0 to 7.
     */
    private static byte confirmFlag;
    private static boolean needsUpdate;
    /**
     * Set to 2 by every touch that drawMenuButton registers.
     */
    private static int animFrame4;
    /**
     * Minutes reported in the bonus message; zero or less hides both the extra bar and the
     * message.
     */
    private static int bonusMinutes;
    /**
     * Latched true once the bonus message has scrolled fully off the left edge, which stops it
     * from being drawn again.
     */
    private static boolean bonusShown;
    /**
     * Per-team unit labels, indexed labels[team][unit] for the 11 units drawDialog lists.
     */
    public static String[][] labels;
    /**
     * Maps a badge id to an icon index, used instead of the raw id whenever gameMode2 is not 0.
     */
    private static byte[] iconIndex;
    private static Graphics graphics;
    private static byte[][] rawData;
    private static GameObject currentObject;
    private static int[][] valueGrid;
    private static int loadStep;
    private static int loadCount;
    private static byte[] buffer;
    private static int pageOffset;
    private static int pageIndex;
    private static Image overlayImage;
    private static Image backgroundImage;
    /**
     * Built at 28 by 21 by buildBadgeImages and copied from by drawBadge.
     */
    private static Image badgeImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Image panelImage;
    /**
     * 9 by 14 image holding one 7-pixel row per team, filled in by buildBadgeImages.
     */
    private static Image arrowImage;
    private static Graphics offscreenGraphics;
    private static int portraitShift;
    private static byte[][][] frameData;
    private static int panelScroll;
    private static int currentRow;
    /**
     * Two entries: the badge ids of the first and second team.
     */
    private static int[] badgeIds;
    private static int lineHeight;
    private static int coinOffset;
    private static boolean hasBonus2;
    private static int[] valueList;
    private static int baseOffset;
    /**
     * Projection inputs for drawDialog's line-up view; endX must differ from startX2 because the
     * mapping divides by their difference.
     */
    private static int viewWidth;
    private static int startX2;
    private static int startY2;
    private static int endX;
    private static int endY;
    /**
     * Element 2 serves as the text line height in drawDialog's scrolling and vertical centring.
     */
    private static byte[] m_spWnd;
    private static byte[] m_spWndH;
    /**
     * Unit records of six bytes each; byte 2 of a record is passed to getUnitLabel.
     */
    private static byte[] m_uData;
    /**
     * Per-team stats; entries 6 and 7 choose the two stat labels drawDialog shows.
     */
    private static byte[][] unitStats;

    /**
     * drawPlayerPanel shows this label by default, shortened by truncateText when longer than 13
     * characters.
     */
    public static void setPageTitle(String title) {
        GameCanvas.blankLabel = title;
    }

    /**
     * Draws the top bars while screenState is 4 and, inside two five-minute windows, a message
     * that scrolls from right to left once.
     */
    private static void drawBonusPanel() {
        if (4 != screenState) {
            return;
        }
        // The extra bar and the second cell below appear only while a bonus is active with
        // positive minutes.
        if (hasBonus2 && bonusMinutes > 0) {
            GraphicsUtil.menuSprites[4].drawBar(graphics, 54, 0, 140, 5, 0, 0, 0);
        }
        GraphicsUtil.menuSprites[4].drawBar(graphics, 52, 0, 99, 5, 0, 0, 0);
        GraphicsUtil.fillRect(graphics, 97, 7, 56, 14);
        GraphicsUtil.drawImage(graphics, GameCanvas.backgroundImage2, 117, 8 + backgroundImage2.getWidth(), 0, 0);
        if (hasBonus2 && bonusMinutes > 0) {
            // Grows by 2 on every call while the bonus is active, so it advances per frame rather
            // than being set to a value.
            coinOffset += 2;
            GraphicsUtil.fillRect(graphics, 163, 8, 42, 13);
            GraphicsUtil.drawImage(graphics, GameCanvas.backgroundImage2, 155, 24, 0, 0);
        }
        // Reaching minute 39 or 84 puts the message back at the right edge, one minute before its
        // window opens.
        if (elapsedMinutes == 39 || elapsedMinutes == 84) {
            textX = 320;
        }
        // The message shows only in minutes 40 to 44 and 85 to 89, and only until bonusShown is
        // set. Example: minute 42 makes both bracketed tests false, so drawing continues; minute
        // 50 makes both true and the method returns.
        if ((elapsedMinutes <= 39 || elapsedMinutes >= 45) && (elapsedMinutes <= 84 || elapsedMinutes >= 90) || bonusShown) {
            graphics.setColor(0);
            return;
        }
        // The text is built before the bonusMinutes test, so playerName is refreshed even when
        // nothing is drawn.
        playerName = String.valueOf(getString(460)) + bonusMinutes + getString(461);
        if (bonusMinutes <= 0) {
            graphics.setColor(0);
            return;
        }
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
        fillGradient(graphics, 0, 22, 320, 15, 0, 1846243, 0);
        graphics.setColor(16777215);
        GraphicsUtil.drawRect(graphics, 0, 21, 320, 1);
        GraphicsUtil.drawRect(graphics, 0, 37, 320, 1);
        GraphicsUtil.fillRect(graphics, 0, 22, 320, 15);
        // drawText returns the drawn width, which decides when the message has fully left the
        // screen.
        textWidth = drawText(graphics, playerName, textX, 29, 2, 17, 1);
        // Example: with a width of 200 and a start at 320, the test 320 − 3n + 200 < 0 first holds
        // on call 174, which resets textX and latches bonusShown.
        if ((textX -= 3) + textWidth < 0) {
            textX = 320;
            bonusShown = true;
        }
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
    }

    /**
     * Draws the bottom-right panel with a one-line label: the page title, or a unit label in the
     * early phases of map 1.
     */
    private static void drawPlayerPanel() {
        String string;
        if (menuMode == 3) return;
        GraphicsUtil.fillRect(graphics, 198, 198, 129, 37);
        // The panel is hidden while phase 0 shows a map cell owned by another team, during phase
        // 12, and on team 1's turns in extra time.
        if ((GameState.phase != 0 || Unit.mapData == null || Unit.mapData.cell.owner == GameState.activeTeam) && GameState.phase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            GraphicsUtil.drawImage(graphics, panelImage, 222, 231, 0, 0);
        }
        if ((GameState.phase != 0 || Unit.mapData == null || Unit.mapData.cell.owner == GameState.activeTeam) && GameState.phase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            graphics.setColor(7372220);
            GraphicsUtil.drawRect(graphics, 221, 202, 92, 15);
        }
        graphics.setColor(isHighlighted ? 7973102 : 16777215);
        // The outline uses the colour chosen above and, unlike the fill and label, is still drawn
        // on team 1's turns in extra time.
        if ((GameState.phase != 0 || Unit.mapData == null || Unit.mapData.cell.owner == GameState.activeTeam) && GameState.phase != 12) {
            GraphicsUtil.drawRect(graphics, 221, 231, 92, 3);
            GraphicsUtil.drawRect(graphics, 311, 202, 2, 30);
            GraphicsUtil.drawRect(graphics, 221, 202, 2, 30);
            GraphicsUtil.drawRect(graphics, 221, 201, 92, 2);
        }
        // One-way latch: autoPlay3 turns on once team A's score passes 107, and this method never
        // turns it off.
        if (!autoPlay3 && GameState.teamA.score > 107) {
            autoPlay3 = true;
        }
        string = blankLabel;
        if (GameState.mapId == 1 && GameState.phase < 4 && menuMode != 6 && menuMode != 2) {
            // Index of the newest unit across both teams, capped at 99, so the deepest read is
            // byte 596. With both counts at zero, n would be −1.
            int n = GameState.teamA.unitCount + GameState.teamB.unitCount - 1;
            if (n > 99) {
                n = 99;
            }
            string = GameCanvas.getUnitLabel(n, m_uData[n * 6 + 2]);
        }
        // Labels over 13 characters are shortened to fit the panel.
        if (string != null && string.length() > 13) {
            string = GameCanvas.truncateText(string, 13);
        }
        if ((GameState.phase != 0 || Unit.mapData == null || Unit.mapData.cell.owner == GameState.activeTeam) && GameState.phase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            GameCanvas.drawText(graphics, string, 265, 217, 2, 18, 1);
        }
    }

    /**
     * Fills a 21 by 14 cell, then places backgroundImage using the vertical input as a horizontal
     * position. Example: index 0 at y 226 gives srcY 212, so the image goes 28 minus its width
     * across and x down.
     */
    private static void drawPointer(Graphics g, int index, int x, int y) {
        GraphicsUtil.fillRect(g, x, y, 21, 14);
        int srcY = y - (index + 1) * 14;
        int destY = x;
        g.drawImage(backgroundImage, 240 - srcY - backgroundImage.getWidth(), destY, 0);
    }

    /**
     * Clears the whole 320 by 240 area before drawing a single pointer cell.
     */
    private static void drawPanelPointer(Graphics g, int index, int x, int y) {
        GraphicsUtil.fillRect(g, 0, 0, 320, 240);
        g.setColor(0);
        GameCanvas.drawPointer(g, index, x, y);
    }

    /**
     * Fills an area one pixel larger on every side than a 21 by 14 pointer cell, then resets the
     * colour to 0.
     */
    private static void prepareButtonCell(Graphics g, int x, int y) {
        GraphicsUtil.fillRect(g, x - 1, y - 1, 23, 16);
        g.setColor(0);
    }

    /**
     * Same clear as prepareButtonCell, plus a 22 by 15 outline in the given colour around the
     * cell.
     */
    private static void drawButtonFrame(Graphics g, int x, int y, int color) {
        GraphicsUtil.fillRect(g, x - 1, y - 1, 23, 16);
        g.setColor(color);
        GraphicsUtil.drawRectOutline(g, x - 1, y - 1, 22, 15);
    }

    /**
     * Shifts backgroundImage up by index + 1 rows of 7 pixels inside a 9 by 7 cell; index 0 draws
     * from y − 7.
     */
    private static void drawArrowCell(Graphics g, int index, int y) {
        GraphicsUtil.fillRect(g, 0, y, 9, 7);
        GraphicsUtil.drawImage(g, GameCanvas.backgroundImage, 0, y - (index + 1) * 7, 0);
    }

    /**
     * Flag 0x10 raises the badge by half a cell. Index 1 places the image at y plus its width, and
     * each further index moves it 14 pixels lower.
     */
    private static void drawBadge(int index, int x, int y, int flags) {
        if ((flags & 0x10) != 0) {
            y -= 7;
        }
        GraphicsUtil.fillRect(graphics, x, y, 21, 14);
        GraphicsUtil.drawImage(graphics, badgeImage, x, y + (index - 1) * 14 + badgeImage.getWidth(), 0, 0);
    }

    /**
     * Rebuilds the offscreen images used by drawBadge and the arrow cells; it must run before
     * drawBadge and is skipped in menuMode 2.
     */
    private static void buildBadgeImages() {
        if (menuMode == 2) {
            return;
        }
        badgeImage = Image.createImage(28, 21);
        offscreenGraphics = badgeImage.getGraphics();
        // In mode 0 the badge ids index the strip directly; in other modes they pass through
        // iconIndex first.
        if (gameMode2 == 0) {
            GameCanvas.drawPointer(offscreenGraphics, badgeIds[0], 0, 226);
            GameCanvas.drawPointer(offscreenGraphics, badgeIds[1], 0, 212);
        } else {
            GameCanvas.drawPointer(offscreenGraphics, iconIndex[badgeIds[0]], 0, 226);
            GameCanvas.drawPointer(offscreenGraphics, iconIndex[badgeIds[1]], 0, 212);
        }
        // offscreenGraphics is reassigned here, so all drawing on the badge image has to finish
        // first.
        arrowImage = Image.createImage(9, 14);
        offscreenGraphics = arrowImage.getGraphics();
        offscreenGraphics.setColor(3804419);
        GraphicsUtil.fillRect(offscreenGraphics, 0, 0, 9, 14);
        GraphicsUtil.drawRect(offscreenGraphics, 0, 0, 9, 14);
        // The first team's arrow goes in the top 7-pixel row and the second team's in the bottom
        // row.
        if (gameMode2 == 0) {
            GameCanvas.drawArrowCell(offscreenGraphics, badgeIds[0], 0);
            GameCanvas.drawArrowCell(offscreenGraphics, badgeIds[1], 7);
            return;
        }
        GameCanvas.drawArrowCell(offscreenGraphics, iconIndex[badgeIds[0]], 0);
        GameCanvas.drawArrowCell(offscreenGraphics, iconIndex[badgeIds[1]], 7);
    }

    /**
     * Tests touch for one control, then draws it by type: 0 and 11 as upper and lower overlay
     * frames, 1 as a left and right pair, 3 and 4 as a single side, 5 and 6 as a single vertical
     * sprite, 2 as a 1-to-3 selector, and 7 as a diagonal pair. Only types 0, 1, 3, 4, 5 and 6
     * have hit areas.
     */
    private static void drawMenuButton(int x, int y, int offset, int type, int variant) {
        // Touch handling for the button's hit areas before it is drawn.
        hitTest: {
            // The test is skipped in gameState 129 and whenever confirmPending is set; the
            // highlight flags then keep whatever the last completed test left.
            if ((gameState != 51 || !confirmPending) && gameState != 129) {
                int shift = 0;
                // In gameState 104 the hit areas sit 13 pixels closer to the centre than the drawn
                // arrows.
                if (gameState == 104) {
                    shift = 13;
                }
                if (!confirmPending) {
                    int reach = offset - shift;
                    int baseY = y + 3;
                    graphics.setColor(0);
                    int extraWidth = 0;
                    int height = 0;
                    int topShift = 0;
                    int bottomShift = 0;
                    // Cleared before testing so only the current touch can highlight a side.
                    upArrowHighlight = false;
                    downArrowHighlight = false;
                    dialogOpen = false;
                    confirmOpen = false;
                    switch (type) {
                        case 0:
                        case 5:
                        case 6: {
                            switch (gameState) {
                                case 51:
                                    extraWidth += 44;
                                    topShift += 5;
                                    bottomShift += 5;
                                    break;
                                default:
                                    break;
                            }
                            // Example in the default state with x 160, y 100 and offset 40: reach
                            // 40, baseY 103, width 40, left 140, so the lower area spans y 113 to
                            // 143 and the upper y 63 to 93. gameState 51 widens the areas to 84,
                            // cuts the height to 15 and moves both 5 pixels down.
                            int width = extraWidth + 30 + 10;
                            height += 30;
                            int left = 0 + (x - (width >> 1));
                            int bottomY = bottomShift + (baseY + reach - 30);
                            int topY = topShift + (baseY - reach);
                            switch (gameState) {
                                case 51:
                                    height -= 15;
                                    break;
                                // gameState 114 enlarges both areas by 20 by 10 and moves them 10
                                // pixels up and left; in that state inArea also raises
                                // pendingSelect or pendingBack.
                                case 114:
                                    width += 20;
                                    height += 10;
                                    left -= 10;
                                    bottomY -= 10;
                                    topY -= 10;
                                    break;
                                default:
                                    break;
                            }
                            // inArea only highlights. hitButton is tried only when inArea misses,
                            // and plays sound 14 and raises the soft-key flag. A highlight on the
                            // lower area still lets the upper area be tested.
                            if (GameCanvas.inArea(left, bottomY, width, height)) {
                                if (gameState == 114) {
                                    pendingSelect = true;
                                }
                                downArrowHighlight = true;
                                needsUpdate = true;
                                animFrame4 = 2;
                            } else if (GameCanvas.hitButton(left, bottomY, width, height)) {
                                GameCanvas.playSound(14);
                                needsUpdate = true;
                                animFrame4 = 2;
                                pendingSoftRight = true;
                                break hitTest;
                            }
                            if (GameCanvas.inArea(left, topY, width, height)) {
                                if (gameState == 114) {
                                    pendingBack = true;
                                }
                                upArrowHighlight = true;
                                needsUpdate = true;
                                animFrame4 = 2;
                                break hitTest;
                            }
                            if (GameCanvas.hitButton(left, topY, width, height)) {
                                GameCanvas.playSound(14);
                                needsUpdate = true;
                                animFrame4 = 2;
                                pendingSoftLeft = true;
                            }
                            break hitTest;
                        }
                        case 1:
                        case 4: {
                            // The right-hand area is 60 wide and lineHeight + 20 tall, with its
                            // left edge at x + reach − 30.
                            int left = x + reach - 15 - 15;
                            int top = baseY - 2 - hitOffsetY;
                            int areaHeight = 30 + lineHeight - 10;
                            if (GameCanvas.inArea(left, top, 60, areaHeight)) {
                                // In gameState 102 the touch picks currentRow: touchY below 116
                                // selects row 0, otherwise row 1.
                                if (gameState == 102) {
                                    if (touchY < 116) {
                                        currentRow = 0;
                                    } else {
                                        currentRow = 1;
                                    }
                                }
                                needsUpdate = true;
                                animFrame4 = 2;
                                confirmOpen = true;
                            } else if (GameCanvas.hitButton(left, top, 60, areaHeight)) {
                                // No press sound plays in menuMode 6 or 2 or under autoPlay2; in
                                // gameState 120, rows 3 and 4 use sound −1 instead of 14.
                                if (menuMode != 6 && !autoPlay2 && menuMode != 2) {
                                    if (gameState == 120 && (currentRow == 3 || currentRow == 4)) {
                                        GameCanvas.playSound(-1);
                                    } else {
                                        GameCanvas.playSound(14);
                                    }
                                }
                                needsUpdate = true;
                                animFrame4 = 2;
                                pendingFire = true;
                                confirmFlag = (byte)(confirmFlag | 1 << currentRow);
                                // Under autoPlay2 in gameStates 103, 104 and 51, sound 14 plays
                                // here even though the check above stayed silent.
                                if (autoPlay2 && (gameState == 103 || gameState == 104 || gameState == 51)) {
                                    GameCanvas.playSound(14);
                                    break hitTest;
                                }
                                if (exitRequested) {
                                    GameCanvas.playSound(14);
                                }
                                break hitTest;
                            }
                            // Type 4 ends after the right area; type 1 leaves the switch and also
                            // tests the left area, as type 3 does.
                            if (type != 4) {
                                break;
                            }
                            break hitTest;
                        }
                        case 3:
                            break;
                        default:
                            break hitTest;
                    }
                    // Left-hand hit area, shared by types 1 and 3.
                    int left = x - reach - 45 + 10;
                    int top = baseY - 2 - hitOffsetY;
                    int areaHeight = 30 + lineHeight - 10;
                    if (GameCanvas.inArea(left, top, 60, areaHeight)) {
                        if (gameState == 102) {
                            if (touchY < 116) {
                                currentRow = 0;
                            } else {
                                currentRow = 1;
                            }
                        }
                        dialogOpen = true;
                        needsUpdate = true;
                        animFrame4 = 2;
                    } else if (GameCanvas.hitButton(left, top, 60, areaHeight)) {
                        if (menuMode != 6 && !autoPlay2 && menuMode != 2) {
                            if (gameState == 120 && (currentRow == 3 || currentRow == 4)) {
                                GameCanvas.playSound(-1);
                            } else {
                                GameCanvas.playSound(14);
                            }
                        }
                        needsUpdate = true;
                        animFrame4 = 2;
                        pendingConfirm = true;
                        confirmFlag = (byte)(confirmFlag | 1 << currentRow);
                        if (autoPlay2 && (gameState == 103 || gameState == 104 || gameState == 51)) {
                            GameCanvas.playSound(14);
                        } else if (exitRequested) {
                            GameCanvas.playSound(14);
                        }
                    }
                }
            }
        }
        // Variant 0 always uses headSprite frame 32. Otherwise type picks the sprite and frame,
        // and other types such as 3 and 4 use fallbackSprite without a drawSprite call.
        GameObject s = null;
        if (variant == 0) {
            s = GameObject.headSprite;
            s.drawSprite(32, false);
        } else {
            switch (type) {
                case 1: {
                    s = GameObject.legSprite;
                    s.drawSprite(31, false);
                    break;
                }
                case 2: {
                    s = GameObject.footSprite;
                    s.drawSprite(53, false);
                    break;
                }
                case 11: {
                    s = GameObject.handSprite;
                    s.drawSprite(51, false);
                    break;
                }
                case 0: 
                case 5: 
                case 6: 
                case 7: {
                    s = GameObject.bodySprite;
                    s.drawSprite(29, false);
                    break;
                }
                default: {
                    s = GameObject.fallbackSprite;
                }
            }
        }
        // Type 7 keeps the sprite's current animation state; every other type resets it before
        // drawing.
        if (type != 7) {
            s.reset();
        }
        if (type == 1) {
            // A highlighted side is nudged 2 pixels outward; the left arrow is drawn flipped.
            if (dialogOpen) {
                s.sheet.drawSprite(graphics, x - offset - 2, y, true, false, s.animationPhase, 0);
            } else {
                s.sheet.drawSprite(graphics, x - offset, y, true, false, s.animationPhase, 0);
            }
            if (confirmOpen) {
                s.sheet.drawSprite(graphics, x + offset + 2, y, false, false, s.animationPhase, 0);
                return;
            }
            s.sheet.drawSprite(graphics, x + offset, y, false, false, s.animationPhase, 0);
            return;
        }
        if (type == 0 || type == 11) {
            // Frames 75 and 77 are the normal upper and lower pieces, and 76 and 78 the
            // highlighted ones.
            if (upArrowHighlight) {
                GameObject.overlays.sheet.drawFrameAt(graphics, 76, 0, x, y - offset + 7, 0, 0);
            } else {
                GameObject.overlays.sheet.drawFrameAt(graphics, 75, 0, x, y - offset + 7, 0, 0);
            }
            if (downArrowHighlight) {
                GameObject.overlays.sheet.drawFrameAt(graphics, 78, 0, x, y + offset - 25, 0, 0);
                return;
            }
            GameObject.overlays.sheet.drawFrameAt(graphics, 77, 0, x, y + offset - 25, 0, 0);
            return;
        }
        if (type == 7) {
            // Type 7 draws two sprites 14 pixels apart on each axis, the lower one flipped
            // vertically.
            s.sheet.drawSprite(graphics, x - 7, y - offset - 4, false, false, s.animationPhase, 0);
            s.sheet.drawSprite(graphics, x + 7, y - offset + 4, false, true, s.animationPhase, 0);
            return;
        }
        if (type == 2) {
            s.sheet.drawSprite(graphics, x - offset, y, false, false, s.animationPhase, 0);
            // The right side shows frame 54 at s.difficulty, flanked by the labels 1 and 3.
            s.sheet.drawFrameAt(graphics, 54, s.difficulty, x + offset, y, 0, 0);
            GameCanvas.drawText(graphics, "1", x - offset + 5, y + 1, 2, 2, 1);
            GameCanvas.drawText(graphics, "3", x + offset + 6, y + 1, 2, 2, 1);
            return;
        }
        if (type == 3 || type == 4) {
            // When the right area is highlighted, overlay frame 74 replaces the sprite at x +
            // offset.
            if (confirmOpen) {
                GameObject.overlays.sheet.drawFrameAt(graphics, 74, 0, x + offset, y, 0, 0);
                return;
            }
            int shiftX = type == 3 ? -offset : offset;
            boolean flipX = type == 3;
            s.sheet.drawSprite(graphics, x + shiftX, y, flipX, false, s.animationPhase, 0);
            return;
        }
        // Other types besides 5 and 6 draw nothing more; type 5 sits above the centre unflipped,
        // and type 6 sits below it, flipped.
        if (type != 5) if (type != 6) return;
        int shiftY = type == 5 ? -offset : offset;
        boolean flipY = type != 5;
        s.sheet.drawSprite(graphics, x, y + shiftY, false, flipY, s.animationPhase, 0);
    }

    /**
     * Always passes a non-zero variant, so the sprite is chosen by type.
     */
    private static void drawMenuItem(int x, int y, int offset, int type) {
        GameCanvas.drawMenuButton(x, y, offset, type, 1);
    }

    /**
     * Draws one frame of the timed presentation. Row 0 handles the scrolling intro text. Row 1
     * presents a team during showStats 14 to 287, and a second timeline for the other team runs as
     * row 2 during 316 to 587. A row of 2 passed in directly draws nothing.
     */
    private static void drawDialog(int row) {
        int n;
        if (row == 2) return;
        if (row != 0) {
            // Here n only selects the band background below; the same step value is computed again
            // later.
            if (GameState.showStats > 315 && GameState.showStats < 588) {
                n = GameState.showStats - 301 - 14;
            } else if (row == 1) {
                n = GameState.showStats - 14;
            } else {
                n = 0;
            }
            // Steps 24 to 43 get a gradient bottom band; other steps in range only clear the
            // screen.
            if (n >= 24 && n < 44) {
                GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
                graphics.setColor(16777215);
                GraphicsUtil.drawRect(graphics, 0, 188, 320, 2);
                GraphicsUtil.drawRect(graphics, 0, 220, 320, 2);
                GameCanvas.fillGradient(graphics, 0, 190, 320, 30, 0, 16777215, 0);
            } else if (GameState.showStats > 9 && GameState.showStats < 293 || GameState.showStats > 311 && GameState.showStats < 594) {
                GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
            }
            // The sweep line runs through both timelines, and resetAnimation fires exactly at 301,
            // between them.
            if (GameState.showStats > 9 && GameState.showStats < 301) {
                GameCanvas.drawSweepLine();
            }
            if (GameState.showStats - 301 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.showStats > 311) {
                GameCanvas.drawSweepLine();
            }
        }
        // A non-zero row outside 14 to 287 continues only inside 316 to 587, where it becomes row
        // 2.
        if ((GameState.showStats < 14 || GameState.showStats > 287) && row != 0) {
            if (GameState.showStats <= 315) return;
            if (GameState.showStats >= 588) return;
            row = 2;
        }
        // Row 0 draws only after showStats reaches 90: at 90 it resets the animation, and above it
        // scrolls text while animFrame is 7 to 74.
        if (row == 0) {
            if (GameState.showStats >= 18) {
                if (GameState.showStats < 90) return;
            }
            if (GameState.showStats == 90) {
                GameCanvas.resetAnimation();
                return;
            }
            if (GameState.showStats > 90 && animFrame > 6) {
                if (animFrame < 75) {
                    n = animFrame - 4;
                    appName = GameCanvas.drawWrappedTextSource(appName, 50, 295);
                    int n2 = GameCanvas.measureText(appName);
                    byte n3 = m_spWnd[2];
                    // The divisor is forced to 1 when measureText returns 2, which avoids division
                    // by zero.
                    int n4 = 62 / (n2 - 2 == 0 ? 1 : n2 - 2);
                    GraphicsUtil.fillRect(graphics, 0, 178, 320, panelHeight + 1 + 8);
                    graphics.setColor(16777215);
                    GraphicsUtil.drawRect(graphics, 0, 177, 320, 2);
                    GraphicsUtil.drawRect(graphics, 0, 179 + panelHeight + 1, 320, 2);
                    GameCanvas.fillGradient(graphics, 0, 179, 320, panelHeight + 1, 0, 1846243, 1);
                    cursorX = 183;
                    // n5 grows one pixel per tick for n3 ticks of every n4-tick period, then
                    // holds. Example with n3 12 and n4 20: n5 25 gives 5 + 12 = 17; n5 35 has
                    // remainder 15, which is at least 12, so it gives 12 + 12 = 24.
                    int n5 = n - 10;
                    if (n5 <= 0) {
                        n5 = 0;
                    } else if (n5 % n4 < n3) {
                        n5 = n5 % n4 + n5 / n4 * n3;
                    } else {
                        n5 = n5 / n4 * n3 + n3;
                    }
                    GameCanvas.drawWrappedText(appName, 50, 183 - n5, n3, 1, 0, 3, false, true);
                    GameCanvas.drawPortrait(182 - portraitShift + 20, 0);
                }
            }
            return;
        }
        // The team index is 2 − row, so row 1 shows team 1 and row 2 shows team 0; mirrored swaps
        // them.
        n = 2 - row;
        if (mirrored) {
            n = row - 1;
        }
        // Step timeline: 0 to 11 team name, 12 to 23 squad, 24 to 43 stat 6 label, 44 to 63 stat 7
        // label, and from 64 the line-up view.
        int step = row == 1 ? GameState.showStats - 14 : GameState.showStats - 301 - 14;
        if (step != 1) {
            if (step == 64) {
                GameCanvas.resetPanel();
            }
        }
        if (step < 64) {
            GameCanvas.drawPanel(93, 5, 134, 176);
            // List rows start at y 38 and advance 13 pixels; even rows get a stripe.
            int n6 = 8 + 30;
            GameCanvas.drawBadge(n, 105, 10, 0);
            GameCanvas.drawText(graphics, characterNames[n], 172, 12, 2, 2, 1);
            for (int i = 0; i < 11; ++i) {
                if (i % 2 == 0) {
                    graphics.setColor(6713241);
                    GraphicsUtil.drawRect(graphics, 93, n6 - 7, 134, 14);
                }
                Unit unit = GameState.teams[n].units[i];
                // Each line joins the unit-type string, string 443 and the label cut to 13
                // characters.
                GameCanvas.drawText(graphics, String.valueOf(getString(224 + unit.unitType)) + getString(443) + GameCanvas.truncateText(labels[n][i], 13), 105, n6 - 5, 2, 1, 1);
                n6 += 13;
            }
        } else {
            // From step 64 on, the view is reset and cleared on every frame before the line-up is
            // drawn.
            GameCanvas.setViewport(-13, 55, 260, 170);
            GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
            GameCanvas.resetPanel();
        }
        graphics.setColor(11980773);
        GraphicsUtil.drawRect(graphics, 0, 188, 320, 2);
        GraphicsUtil.drawRect(graphics, 0, 220, 320, 2);
        GameCanvas.fillGradient(graphics, 0, 190, 320, 30, 0, 6843799, 0);
        // Centres text around y 205, the middle of the band from 190 to 220, using the difference
        // of the two height tables.
        int n7 = 205 - (m_spWnd[2] - m_spWndH[2] >> 1);
        if (step >= 0 && step < 12) {
            GameCanvas.drawText(graphics, characterNames[n], 73, n7, 2, 1, 1);
        } else if (step >= 12 && step < 24) {
            GameCanvas.drawText(graphics, String.valueOf(getString(219)) + ": " + squadNames[n], 73, n7, 2, 1, 1);
        } else if (step >= 24 && step < 44) {
            GameCanvas.drawText(graphics, String.valueOf(getString(113)) + ": ", 73, n7, 2, 1, 1);
            // The second part starts 15 pixels past the measured width of the first, and
            // terrainBonus offsets into the strings from 106.
            GameCanvas.drawText(graphics, getString(106 + GameCanvas.terrainBonus(unitStats[n][6], 6)), 88 + GameCanvas.measureWidth(String.valueOf(getString(113)) + ": ", 2), n7, 2, 1, 1);
        } else if (step >= 44 && step < 64) {
            GameCanvas.drawText(graphics, getString(110 + GameCanvas.terrainBonus(unitStats[n][7], 7)), 73, n7, 2, 1, 1);
        }
        if (step >= 64) {
            fillGradient(graphics, 0, 7, 320, 15, 0, 11383733, 0);
            GameCanvas.drawBadge(n, 50, 8, 0);
            graphics.setColor(16777215);
            GraphicsUtil.drawRect(graphics, 0, 7, 320, 2);
            GraphicsUtil.drawRect(graphics, 0, 15 + 7, 320, 2);
            GameCanvas.drawText(graphics, characterNames[n], 90, 10, 2, 1, 1);
            GameCanvas.drawText(graphics, squadNames[n], 215, 10, 2, 4, 1);
            for (int i = 0; i < 11; ++i) {
                Unit unit;
                // Maps a unit's field position into the line-up view: playerX gives the vertical
                // position, reversed when screenState is 4, scaled between startX2 and endX.
                // playerY is scaled between startY2 and endY at that height. The result is
                // mirrored through 320 when drawn.
                int n8 = -16 + ((unit = GameState.teams[n].units[i]).playerX + 16) / 2;
                // One more unit appears every 19 steps, so all 11 are shown from step 254.
                int n9 = step < 64 ? -1 : (step - 64) / 19;
                int n10 = unit.playerY << 5;
                int n11 = -(n8 << 5);
                int n12 = ((screenState != 4 ? n11 : 528 - n11) * (endX - startX2) << 1) / 1056;
                drawX = ((n10 * ((endY * n12 + startY2 * (endX - startX2 - n12)) / (endX - startX2)) << 1) / 672 >> 1) + (viewWidth >> 1) + baseOffset;
                drawY = startX2 + n12;
                if (i <= n9) {
                    int n13 = drawY - 26;
                    if (unit.unitType == 0) {
                        n13 -= 7;
                    }
                    // The flag passed for the newest unit is true for 5 of every 10 ticks.
                    GameCanvas.drawUnitIcon(320 - (drawX + 45 + 6), n13, unit.unitType, n9 == i && (n == 0 ? GameState.showStats % 10 < 5 : (GameState.showStats - 301) % 10 < 5));
                    GameCanvas.drawText(graphics, GameCanvas.truncateText(labels[n][i], 7), 320 - (drawX + 45), n13 + 8, 2, 2, 1);
                }
                // Only the newest unit's full label goes into the bottom band.
                if (n9 != i) continue;
                GameCanvas.drawText(graphics, String.valueOf(getString(224 + unit.unitType)) + getString(443) + labels[n][i], 73, n7, 2, 1, 1);
            }
        }
        // Maps with mapId above 11 add the team badge and a portrait beside the bottom band until
        // step 287.
        if (GameState.mapId - 11 > 0 && step < 287) {
            GameCanvas.drawBadge(n, 49, n7 - 3, 0);
            GraphicsUtil.fillRect(graphics, 49, n7 - 4, 22, 15);
            graphics.setColor(0);
            GameCanvas.drawPortrait(190 - portraitShift + 20 + 10, 0);
        }
    }
}
