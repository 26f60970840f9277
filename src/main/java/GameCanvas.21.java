/*
 * Draws the game's on-screen text, prompts, menus and a scaled map of unit positions on a 320x240
 * Canvas using GraphicsUtil sprite fonts and vector shapes, and turns raw key events into key
 * bitmasks. keyPressed and keyReleased keep currentKeys up to date and push each new mask into a
 * six-slot ring queue. The query methods test masks against counters that this code reads and
 * clears. Text is measured with per-glyph widths taken from the font sprite, then placed by the
 * alignment bits and drawn one glyph at a time. Sprite draws can be recorded as four-short entries
 * and stepped forwards or backwards through a 2580-short ring of past frames. All state is static,
 * so every instance shares it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String statusText;
    public static int selectedIndex;
    public static long currentStartTime;
    private static long lastFrameTime;
    public static int screenState;
    private static int initStage;
    private static Graphics graphics;
    static int pageIndex;
    private static String[] textLines;
    private static GameObject activeObject;
    private static int[][] layoutTable;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaOffsetX;
    private static int areaOffsetY;
    private static byte[] resourceData;
    public static boolean paused;
    public static int gameState;
    private static GraphicsUtil activeSprite;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image titleImage;
    private static Image overlayImage;
    public static int frameCount;
    private static boolean softLabelShown;
    private static boolean hintShown;
    private static boolean clipText;
    /**
     * Left and right edges used by drawStyledText when clipText is set; a glyph is drawn only if
     * it lies strictly inside them.
     */
    private static int clipLeft;
    private static int clipRight;
    public static boolean extraTime;
    private static int frameCounter2;
    private static StringBuffer textBuffer;
    public static String[] strings;
    /**
     * Key code of the key currently held, or -256 after a release; keyMask maps -256 to 0, so any
     * later press passes the repeat check in keyPressed.
     */
    private static int lastKeyCode;
    private static boolean leftKeyDown;
    private static boolean rightKeyDown;
    private static boolean leftKeyActive;
    private static InputStream resourceStream;
    private static short resourceCount;
    /**
     * Glyph index of '0' in each font sprite; the digits follow in order. upperCharOffset and
     * lowerCharOffset do the same for 'A' and 'a'.
     */
    private static int digitCharOffset;
    private static int upperCharOffset;
    private static int lowerCharOffset;
    /**
     * Width of the last string drawStyledText measured, which is also its return value.
     */
    private static int lastTextWidth;
    /**
     * Extra spacing in pixels added after each glyph, indexed by font id.
     */
    private static byte[] freeChar;
    /**
     * Line height per font id; fontDescents is subtracted from it to get the height above the
     * baseline, which is used for vertical centring.
     */
    private static byte[] fontHeights;
    private static byte[] fontDescents;
    /**
     * Ring of 2580 shorts holding past recorded frames. Each frame stores its length as its first
     * short and again as its last, so playbackStep can read a frame's size when walking forwards
     * or backwards.
     */
    private static short[] replaySteps;
    /**
     * replayStartIdx and replayEndIdx bound the part of the ring that playback may walk; stepping
     * stops when replayStepIdx reaches one of them.
     */
    public static int replayStartIdx;
    public static int replayEndIdx;
    private static int replayStepIdx;
    public static boolean lowerBarVisible;
    /**
     * Current frame: its length at index 0, two header values at 1 and 2, then four shorts per
     * sprite draw from index 3.
     */
    private static short[] frameRecord;
    private static int frameRecordLength;
    /**
     * When set, playbackStep moves forward one frame on every call after an 80 ms busy wait, and
     * ignores the step keys.
     */
    private static boolean idleKeyProtection;
    /**
     * Number of forward steps taken; a backward step is refused when it is zero or less.
     */
    private static int replayIdx;
    /**
     * Time of the last press for each key, indexed by the position of the key's highest bit as
     * given by ilog2.
     */
    private static long[] inputTimes;
    public static int keysTriggered;
    public static int keysPressed;
    private static int keysReleased;
    private static int keysRepeated;
    private static int keysPrevious;
    static int keysHeld;
    private static int currentKeys;
    /**
     * Six-slot ring of key-mask snapshots. tail is the next write slot and head the next read
     * slot, and head == tail means empty.
     */
    private static int[] inputQueue;
    private static long[] inputQueueTimes;
    private static byte inputQueueTail;
    private static byte inputQueueHead;
    private static int playerFillColor;
    private static int enemyFillColor;
    private static int playerBorderColor;
    private static int enemyBorderColor;
    /**
     * Flipped on every drawPlayerMarkers call, so the focus and cursor markers switch colour from
     * one frame to the next.
     */
    private static boolean blinkOn;

    /**
     * Sets the frame of the shared GameObject.suItem and draws it. In screenState 2 the frame is
     * iconType + 25. Otherwise left icons use frames 25 to 28 and right icons use 21 to 24; for
     * example iconType 1 on the left gives frame 26. Any iconType of 3 or more takes the last
     * frame of its range.
     */
    private static void drawItemIcon(int x, int y, int iconType, boolean isLeft) {
        GameObject item;

        if (screenState == 2) {
            (item = GameObject.suItem).setFrame(iconType + 25, true);
        } else {
            item = GameObject.suItem;
            if (iconType == 0) {
                item.setFrame(isLeft ? 25 : 21, false);
            } else if (iconType == 1) {
                item.setFrame(isLeft ? 26 : 22, false);
            } else if (iconType == 2) {
                item.setFrame(isLeft ? 27 : 23, false);
            } else {
                item.setFrame(isLeft ? 28 : 24, false);
            }
        }

        // Left icons get their animation reset on every call, except in screenState 2, where the
        // reset happens only in gameState 51 and only on two of every four values of frameCounter2
        // (frameCounter2 % 4 of 2 or 3).
        if (isLeft && (screenState != 2 || (frameCounter2 % 4 > 1 && gameState == 51))) {
            item.resetAnimation();
        }
        // Draws item.frameIndex, which setFrame and resetAnimation have just updated, so this must
        // come after them.
        item.sprite.draw(graphics, x, y, false, false, item.frameIndex, 0);
    }

    /**
     * Fills a panel and then draws a set of outlines and arcs over it. The fill comes first so the
     * outlines stay on top.
     */
    private static void drawSetupScreen() {
        graphics.setColor(4804958);
        GraphicsUtil.vectorFillShape(graphics, 49, 25, 222, 160);
        graphics.setColor(10066329);
        drawBox(49, 222, 160);

        GameObject.suItem.sprite.drawPart(graphics, 41, 0, 18, 6, 0, 0);
        drawBox(94, 132, 60);
        drawBox(133, 54, 18);

        GraphicsUtil.fillArc(graphics, 136, 76, 50, 22, 0, -180);
        GraphicsUtil.fillArc(graphics, 130, 158, 60, 54, 0, 360);
    }

    // Double outline starting at y = 25
    private static void drawBox(int x, int width, int height) {
        // The inner outline is moved in by one pixel on each side (x + 1, y 26, two pixels
        // narrower and shorter), so both outlines share a centre.
        GraphicsUtil.vectorDrawArc(graphics, x, 25, width, height);
        GraphicsUtil.vectorDrawArc(graphics, x + 1, 26, width - 2, height - 2);
    }

    /**
     * Returns 0 for null text and draws nothing. Otherwise it returns the pixel width that
     * drawStyledText measured.
     */
    private static int drawTextAligned(Graphics g, String text, int x, int y, int fontId,
            int alignment, int palette) {

        if (text == null) {
            return 0;
        }
        GraphicsUtil.fillBackground(g, 0, 0, 320, 240);
        return drawStyledText(g, text, 0, text.length(), x, y, alignment, fontId, palette);
    }

    /**
     * Does the same as drawTextAligned but always draws with font 2, whatever fontId is.
     */
    private static int drawTextDefaultFont(Graphics g, String text, int x, int y, int fontId,
            int alignment, int palette) {

        if (text == null) {
            return 0;
        }
        GraphicsUtil.fillBackground(g, 0, 0, 320, 240);
        return drawStyledText(g, text, 0, text.length(), x, y, alignment, 2, palette);
    }

    /**
     * Counts lines split by '^'. For example "ab^cd" finds '^' at 2, then the search from 3
     * returns -1, giving 2.
     */
    private static int countLines(String text) {
        int count = 1;
        int prevIdx = -1;

        while ((prevIdx = text.indexOf('^', prevIdx + 1)) > 0) {
            count++;
        }

        return count;
    }

    /**
     * A value of -1 skips the label block and draws only the tutorial prompt and string 348. Ids
     * 101, 102, 222 and 348 are drawn as centred soft-key labels. Any other id is drawn as a hint
     * at (8, 202) with bit 8 set, so the text sits above that point.
     */
    private static void drawInfoOverlay(int infoStrId) {
        GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
        graphics.setColor(11383733);
        if (infoStrId != -1) {
            if (infoStrId != 101 && infoStrId != 102 && infoStrId != 222 && infoStrId != 348) {
                hintShown = true;
                if (infoStrId == 348) {
                    drawTextAligned(graphics, getString(infoStrId), 160, 120, 2, 10, 1);
                } else {
                    drawTextAligned(graphics, getString(infoStrId), 8, 202, 2, 9, 1);
                }
            } else {
                softLabelShown = true;
                // Only 101 and 102 get a box behind the label. The box is a lighter colour while
                // the left key is both down and active, so it shows the press.
                if (infoStrId == 101 || infoStrId == 102) {
                    if (leftKeyDown && leftKeyActive) {
                        graphics.setColor(14277081);
                    } else {
                        graphics.setColor(16777215);
                    }
                    GraphicsUtil.vectorFillShape(graphics, 15, 215, 99, 22);
                }

                // Label centre x is labelX + 10: 63 for 101 or 102, and 170 for 222 or 348.
                int labelX = 53;
                if (infoStrId == 348 || infoStrId == 222) {
                    labelX = 160;
                }

                // The label baseline is 240 minus the margin. That gives 202, or 177 when
                // lowerBarVisible is set. Ids 101 and 102 use margin 7, which gives 233, and draw
                // with palette 0.
                int labelPalette = 1;
                int bottomMargin = 38;
                if (lowerBarVisible) {
                    bottomMargin += 25;
                }

                if (infoStrId == 101 || infoStrId == 102) {
                    labelPalette = 0;
                    bottomMargin = 7;
                }

                drawTextAligned(graphics, getString(infoStrId), labelX + 10, 240 - bottomMargin, 2, 10,
                        labelPalette);
            }
        }

        // While the tutorial runs, except in stateCode 41, a right-hand box and string 433 are
        // drawn. The box colour follows rightKeyDown in the same way as the left box.
        if (GameState.tutorialOn && GameState.stateCode != 41) {
            hintShown = true;
            if (rightKeyDown) {
                graphics.setColor(14277081);
            } else {
                graphics.setColor(16777215);
            }
            GraphicsUtil.vectorFillShape(graphics, 213, 215, 108, 22);
            drawTextAligned(graphics, getString(433), 267, 233, 2, 10, 0);
        }

        if (screenState != 9) {
            drawTextAligned(graphics, getString(348), 160, 253, 2, 2, 0);
        }
    }

    /**
     * Modes 11, 16 and 12 all draw the overlay with no label, which leaves only the tutorial
     * prompt and string 348. Other modes draw nothing.
     */
    private static void drawOverlay() {
        if (GameState.mode == 11) {
            drawInfoOverlay(-1);
        } else if (GameState.mode == 16) {
            drawInfoOverlay(-1);
        } else if (GameState.mode == 12) {
            drawInfoOverlay(-1);
        }
    }

    /**
     * Draws only on turn 0 or while extraTime is set. It collects up to three string ids for the
     * current subMode and lists them above a base line at y 207.
     */
    private static void drawIconMenu() {
        if (GameState.turnCount == 0 || extraTime) {
            int[] iconIndex = new int[]{0, 0, 0, 0};
            int count = 0;

            switch (GameState.subMode) {
                case 5:
                    if (GameState.hasBonusTurns()) {
                        iconIndex[count++] = 289;
                        iconIndex[count++] = 290;
                    }
                    break;
                case 6:
                    iconIndex[count++] = 299;
                    iconIndex[count++] = 300;
                    if (GameState.hasBonusTurns()) {
                        iconIndex[count++] = 294;
                    } else if (GameState.selected != -1) {
                        // The label for the selected unit is drawn once, and then the selection is
                        // cleared to -1 so later frames do not draw it again.
                        drawItemLabel(GameState.playerTeam.units[GameState.selected]);
                        GameState.selected = -1;
                    }
                    break;
                case 9:
                    iconIndex[count++] = 295;
                    iconIndex[count++] = 293;
            }

            if (count > 0) {
                // The header goes one line above the first entry. For count 2 it sits at 207 - 3 *
                // 15 = 162, and the entries follow at 177 and 192.
                drawTextAligned(graphics, getString(251), 5, 207 - (count + 1) * (10 + 5),
                        2, 1, 1);
                final int lineHeight = 10 + 5;

                for (int i = 0; i < count; ++i) {
                    drawTextAligned(graphics, getString(iconIndex[i]), 5,
                            207 + (i - count) * lineHeight, 2, 1, 1);
                }
            }
        }
    }

    /**
     * Strings longer than maxLen keep maxLen - 1 characters plus '.', so the result is exactly
     * maxLen long. For example "Keeper" with 4 gives "Kee.". A maxLen of 0 with non-empty text
     * makes substring throw.
     */
    private static String truncateText(String text, int maxLen) {

        if (text.length() <= maxLen) {
            return text;
        } else {
            String trimmed = text.substring(0, maxLen - 1);
            return trimmed + '.';
        }
    }

    // alignment bits: 4 = right, 2 = horizontal centre, 8 = above, 16 = vertical centre
    private static int drawStyledText(Graphics g, String text, int startIdx, int textLen, int x,
            int y, int alignment, int fontIdx, int palette) {

        // Font sprites start at index 19 of GraphicsUtil.sprites. setFrame(palette) is called
        // before any glyph is drawn so every glyph uses the chosen palette.
        GraphicsUtil font = GraphicsUtil.sprites[19 + fontIdx];
        font.setFrame(palette);

        int fontH = fontHeights[fontIdx];
        int fontL = fontHeights[fontIdx] - fontDescents[fontIdx];

        int textWidth;
        // The width is measured over the whole string before any drawing, because the alignment
        // below needs it. For example, a width of 60 centred on x 160 starts at 130.
        lastTextWidth = textWidth = textWidth(text, fontIdx);

        if ((alignment & 4) != 0) {
            x -= textWidth;
        } else if ((alignment & 2) != 0) {
            x -= textWidth >> 1;
        }

        if ((alignment & 8) != 0) {
            y -= fontH;
        } else if ((alignment & 16) != 0) {
            y -= fontL >> 1;
        }

        for (int i = 0; i < textLen; i++) {
            char c;

            // '$' draws frame 0 of sprite 17, offset by 7 pixels on each axis, and moves x on by a
            // fixed 17.
            if ((c = text.charAt(i)) == '$') {
                GraphicsUtil.sprites[17].drawFrame(g, 0, x + 7, y + 7, 0, 0, 0);
                x += 17;
            } else if (c != '~' && c != '|') {
                int glyph = charIndex(c);
                // 'U' and 'u' get one extra pixel of space before them. textWidth does not count
                // this pixel.
                if (c == 'U' || c == 'u') {
                    ++x;
                }

                if (glyph == -1) {
                    x += 4 + freeChar[fontIdx];
                } else {
                    int charW = charWidth(font, glyph) + freeChar[fontIdx];
                    // A glyph is drawn only if it fits strictly inside the screen and, when
                    // clipText is set, inside the clip edges. Skipped glyphs still move x on, so
                    // the visible glyphs stay where they would be.
                    if ((!clipText || (x > clipLeft && x + charW < clipRight)) && x + charW < 320
                            && x > 0 && y > 0 && y + fontH < 240 && x > 0) {
                        font.drawFrame(g, glyph, x, y, 0, 0, 0);
                    }
                    x += charW;
                }
            } else if (c == '|') {
                // '|' draws a small filled square with a one-pixel border in two fixed colours,
                // centred near x. It does not move x on.
                if (!clipText || (x - 3 > clipLeft && x - 3 + 6 < clipRight)) {
                    int textColor = 16740608;
                    int iconColor = 16753664;
                    int textY = y + 2;
                    int textX = x - 2;

                    graphics.setColor(iconColor);
                    GraphicsUtil.vectorFillShape(graphics, textX, textY, 3, 3);
                    graphics.setColor(textColor);
                    GraphicsUtil.vectorDrawLine(graphics, textX - 1, textY, textX - 1, textY + 2);
                    GraphicsUtil.vectorDrawLine(graphics, textX + 3, textY, textX + 3, textY + 2);
                    GraphicsUtil.vectorDrawLine(graphics, textX, textY - 1, textX + 2, textY - 1);
                    GraphicsUtil.vectorDrawLine(graphics, textX, textY + 3, textX + 2, textY + 3);
                }
            } else {
                // This branch is reached only for '~'. It draws a frame of the icon sprite and
                // does not move x on.
                boolean isTilde = c == '~';

                GameObject.iconObject.sprite.drawFrameLayer(g, isTilde ? 13 : 33, 0,
                        x + 2 + (isTilde ? 0 : 3), y + (isTilde ? 9 : 2), 0, 0, 0);
            }
        }

        return lastTextWidth;
    }

    /**
     * Letters and digits map into contiguous glyph ranges through the per-font offsets; for
     * example 'C' gives 2 + upperCharOffset. Any other character takes its position in the fixed
     * character table, or -1 if it is not there.
     */
    private static int charIndex(char c) {
        int index;
        if (c >= 'A' && c <= 'Z') {
            index = c - 65 + upperCharOffset;
        } else if (c >= 'a' && c <= 'z') {
            index = c - 97 + lowerCharOffset;
        } else if (c >= '0' && c <= '9') {
            index = c - 48 + digitCharOffset;
        } else {
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"\'%#*=©@АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеëжзийклмнопрстуфхцчшщъыьэюяѐё&".indexOf(c);
        }

        return index;
    }

    /**
     * Adds each glyph's width plus the font spacing, then subtracts one spacing so there is none
     * after the last glyph. For example, glyphs 5 and 6 wide with spacing 1 give 5+1+6+1-1 = 12.
     * Unknown characters count as 4 wide, and an empty string gives -freeChar.
     */
    private static int textWidth(String text, int fontIdx) {
        int width = 0;
        int length = text.length();
        GraphicsUtil font = GraphicsUtil.sprites[fontIdx + 19];

        for (int i = 0; i < length; ++i) {
            int glyph;
            if ((glyph = charIndex(text.charAt(i))) == -1) {
                width += 4 + freeChar[fontIdx];
            } else {
                width += charWidth(font, glyph) + freeChar[fontIdx];
            }
        }

        return width - freeChar[fontIdx];
    }

    /**
     * Each frame in frameOffsets has four values, and the third (index 4*n + 2) is read as the
     * glyph width.
     */
    private static int charWidth(GraphicsUtil font, int charIdx) {
        return font.frameOffsets[(charIdx << 2) + 2];
    }

    /**
     * Returns false only in screenState 4 when mode is 0, or subMode is 11, or mode is 1 with
     * subMode 0 and level at most 14. The && binds tighter than the ||, so the level test applies
     * only to the mode 1 case.
     */
    private static boolean isUiVisible() {
        boolean isUiVisible = true;
        if (screenState == 4
                && (GameState.mode == 0 || GameState.subMode == 11 || GameState.mode == 1
                        && GameState.subMode == 0 && GameState.level <= 14)) {
            isUiVisible = false;
        }

        return isUiVisible;
    }

    // Appends one sprite draw (four shorts) to the current frame record
    public static void queueSprite(int spriteId, int x, int y, boolean flipX, boolean flipY,
            int frame, int alpha) {

        // Sprites are recorded only when isUiVisible is false. No bounds check is done, so
        // frameRecord must have room for four more shorts.
        if (isUiVisible()) {
            return;
        }

        // The sprite id goes in the high byte and alpha in the low 8 bits. For example, sprite 3
        // with alpha 255 packs to 1023. A short holds sprite ids up to 127.
        frameRecord[frameRecordLength++] = (short) ((spriteId << 8) + alpha);
        // x and y are doubled and the flip flag goes in bit 0. For example, x 100 flipped stores
        // 201. This limits coordinates to the range a short can hold after doubling.
        frameRecord[frameRecordLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        frameRecord[frameRecordLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        frameRecord[frameRecordLength++] = (short) frame;
    }

    // Replays recorded frames from the ring buffer of 2580 shorts
    private static boolean playbackStep() {
        try {
            // When no step key is pressed (mask 68 is 64 for back and 4 for forward) and
            // auto-stepping is off, the current frame is drawn again unchanged.
            if (!idleKeyProtection && !isPressed(68) && !isInputActive(68)) {
                applyReplayHeader(frameRecord[1], frameRecord[2]);

                // The loop stops before the last short because that short is the frame's trailing
                // length copy, not part of a draw entry.
                for (int i = 3; i < frameRecordLength - 1; i += 4) {
                    int spriteId = frameRecord[i] >> 8;
                    int alpha = frameRecord[i] & 255;
                    int x = frameRecord[i + 1] >> 1;
                    int y = frameRecord[i + 2] >> 1;
                    boolean flipX = (frameRecord[i + 1] & 1) == 1;
                    boolean flipY = (frameRecord[i + 2] & 1) == 1;
                    short frame = frameRecord[i + 3];
                    GraphicsUtil.sprites[spriteId].draw(graphics, x, y, flipX, flipY, frame, alpha);
                }

                return false;
            }

            // Auto-stepping waits 80 ms in a busy loop, which sets the pace of playback.
            if (idleKeyProtection) {
                long endTime = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < endTime) {
                }
            }

            if (!idleKeyProtection && (isPressed(4) || isInputActive(4)) || idleKeyProtection) {
                // Reaching replayEndIdx ends playback. It also turns off auto-stepping and returns
                // true, the only path that returns true.
                if (replayStepIdx == replayEndIdx) {
                    idleKeyProtection = false;
                    return true;
                }

                frameRecordLength = replaySteps[replayStepIdx];
                ++replayIdx;
                // Frames that run past the end of the ring are copied in two parts. For example,
                // index 2570 with length 20 copies 10 shorts from 2570 and 10 from 0, then the
                // index wraps to 2590 - 2580 = 10.
                if (replayStepIdx + frameRecordLength < 2580) {
                    System.arraycopy(replaySteps, replayStepIdx, frameRecord, 0, frameRecordLength);
                } else {
                    int firstPart = 2580 - replayStepIdx;
                    System.arraycopy(replaySteps, replayStepIdx, frameRecord, 0, firstPart);
                    System.arraycopy(replaySteps, 0, frameRecord, firstPart, frameRecordLength - firstPart);
                }

                replayStepIdx += frameRecordLength;
                if (replayStepIdx >= 2580) {
                    replayStepIdx -= 2580;
                }
            } else if (!idleKeyProtection && (isPressed(64) || isInputActive(64))) {
                if (replayStepIdx == replayStartIdx) {
                    return false;
                }

                if (replayIdx <= 0) {
                    return false;
                }

                --replayIdx;
                int lengthIdx;
                // A backward step reads the trailing length copy of the previous frame, taken from
                // the short just before the current index and wrapped to 2579 when that index is
                // 0.
                if ((lengthIdx = replayStepIdx - 1) < 0) {
                    lengthIdx += 2580;
                }

                frameRecordLength = replaySteps[lengthIdx];
                if (replayStepIdx - frameRecordLength >= 0) {
                    System.arraycopy(replaySteps, replayStepIdx - frameRecordLength, frameRecord, 0,
                            frameRecordLength);
                } else {
                    // Wrapped frames are put back together. For example, index 5 with length 12
                    // copies shorts 0 to 4 into record slots 7 to 11 and copies 7 shorts from 2573
                    // into slots 0 to 6. The index then becomes 2573.
                    System.arraycopy(replaySteps, 0, frameRecord, frameRecordLength - replayStepIdx,
                            replayStepIdx);
                    System.arraycopy(replaySteps, 2580 - (frameRecordLength - replayStepIdx), frameRecord, 0,
                            frameRecordLength - replayStepIdx);
                }

                replayStepIdx -= frameRecordLength;
                if (replayStepIdx < 0) {
                    replayStepIdx += 2580;
                }
            }

            applyReplayHeader(frameRecord[1], frameRecord[2]);

            for (int i = 3; i < frameRecordLength - 1; i += 4) {
                int spriteId = frameRecord[i] >> 8;
                int alpha = frameRecord[i] & 255;
                int x = frameRecord[i + 1] >> 1;
                int y = frameRecord[i + 2] >> 1;
                boolean flipX = (frameRecord[i + 1] & 1) == 1;
                boolean flipY = (frameRecord[i + 2] & 1) == 1;
                short frame = frameRecord[i + 3];
                GraphicsUtil.sprites[spriteId].draw(graphics, x, y, flipX, flipY, frame, alpha);
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Clears every key counter and empties the input queue. clearInputCounters below does the same
     * but leaves the queue as it is.
     */
    static void resetInput() {
        keysTriggered = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        keysPrevious = 0;
        keysRepeated = 0;
        currentKeys = 0;

        for (int i = 0; i < 6; ++i) {
            inputQueue[i] = 0;
            inputQueueTimes[i] = 0L;
        }

        inputQueueHead = 0;
        inputQueueTail = 0;
    }

    private static void clearInputCounters() {
        keysTriggered = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        keysPrevious = 0;
        keysRepeated = 0;
        currentKeys = 0;
    }

    // Ring buffer of six key states; returns false when full
    private static boolean enqueueInput(int keys) {
        // One slot is always left empty so that a full queue can be told apart from an empty one,
        // which means it holds at most five snapshots. For example, tail 5 with head 0 is full. A
        // snapshot that arrives when the queue is full is dropped.
        if ((inputQueueTail + 1) % 6 == inputQueueHead) {
            return false;
        } else {
            inputQueue[inputQueueTail] = keys;
            inputQueueTail = (byte) ((inputQueueTail + 1) % 6);
            return true;
        }
    }

    static boolean isInputActive(int keyMask) {
        int mask = keyMask;
        // In screenState 2 with gameState 50, the masks 1, 4, 16 and 64 also match the bits that
        // keyMask gives to codes -253, -244, -254 and -255, so those keys count as the same
        // actions.
        if (screenState == 2 && gameState == 50) {
            if ((keyMask & 1) != 0) {
                mask = keyMask | 16384;
            }

            if ((keyMask & 4) != 0) {
                mask |= 32768;
            }

            if ((keyMask & 16) != 0) {
                mask |= 65536;
            }

            if ((keyMask & 64) != 0) {
                mask |= 131072;
            }
        }

        if ((keysTriggered & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isHeld(int keyMask) {
        if ((keysHeld & keyMask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isPressed(int keyMask) {
        int mask = keyMask;
        // This widening to the alternate key bits applies everywhere except screenState 4 in mode
        // 0. isReleased follows the same rule.
        if (screenState != 4 || GameState.mode != 0) {
            if ((keyMask & 1) != 0) {
                mask = keyMask | 16384;
            }

            if ((keyMask & 4) != 0) {
                mask |= 32768;
            }

            if ((keyMask & 16) != 0) {
                mask |= 65536;
            }

            if ((keyMask & 64) != 0) {
                mask |= 131072;
            }
        }

        if ((keysPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isReleased(int keyMask) {
        int mask = keyMask;
        if (screenState != 4 || GameState.mode != 0) {
            if ((keyMask & 1) != 0) {
                mask = keyMask | 16384;
            }

            if ((keyMask & 4) != 0) {
                mask |= 32768;
            }

            if ((keyMask & 16) != 0) {
                mask |= 65536;
            }

            if ((keyMask & 64) != 0) {
                mask |= 131072;
            }
        }

        if ((keysReleased & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A repeated event for the key already held is ignored. A different key first releases the
     * previous one, so only one key is ever tracked. Before initStage passes 3, only the key code
     * is recorded.
     */
    protected final void keyPressed(int keyCode) {
        if (lastKeyCode != keyCode) {
            keyReleased(lastKeyCode);
            lastKeyCode = keyCode;
            if (initStage <= 3) {
                return;
            }

            currentKeys |= keyMask(keyCode);
            if (keysTriggered == 0) {
                // 245760 is the sum of the four alternate key bits. A pending unit action is
                // cancelled when none of them is held.
                if (Unit.pendingAction != -1 && (currentKeys & 245760) == 0) {
                    Unit.pendingAction = -1;
                }

                enqueueInput(currentKeys);
                // The press time is stored under the highest set bit of the whole current mask,
                // the same index timeSinceKey reads.
                int bit = ilog2(currentKeys);
                inputTimes[bit] = currentStartTime;

                // Codes -6 and -7 are released at once, so each press queues a down snapshot and
                // then an up snapshot instead of staying held.
                switch (keyCode) {
                    case -7:
                    case -6:
                        keyReleased(keyCode);
                }
            } else {
                switch (keyCode) {
                    case -7:
                    case -6:
                        keyReleased(keyCode);
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        currentKeys &= ~keyMask(keyCode);
        lastKeyCode = -256;
        // Every release queues the new mask, even when keyPressed calls it for the -256 sentinel,
        // whose mask is 0.
        enqueueInput(currentKeys);
    }

    /**
     * Uses only the highest bit of keyMask. For example, mask 4 reads inputTimes[2].
     */
    public static long timeSinceKey(int keyMask) {
        return currentStartTime - inputTimes[ilog2(keyMask)];
    }

    /**
     * Maps each known key code to a single bit. Unknown codes give 0, so they change no key state.
     */
    private static int keyMask(int gameKeyCode) {
        switch (gameKeyCode) {
            case -254:
                return 65536;
            case -255:
                return 131072;
            case -253:
                return 16384;
            case -252:
                return 256;
            case -251:
                return 1024;
            case -250:
                return 128;
            case -249:
                return 2;
            case -248:
                return 32;
            case -247:
                return 8;
            case -246:
                return 2048;
            case -245:
                return 512;
            case -244:
                return 32768;
            case -7:
                return 4096;
            case -6:
                return 8192;
            default:
                return 0;
        }
    }

    private static void resetPalette() {
        playerFillColor = 16777215;
        playerBorderColor = 15395562;
        enemyFillColor = 16711680;
        enemyBorderColor = 16711680;
    }

    /**
     * Maps each active unit onto a small field centred at (160, 210). A position is shifted right
     * by 8 and then divided by 12. For example, posX 3072 gives 12, then 1, then x = 160. Negative
     * positions round down in the shift and toward zero in the division.
     */
    private static void drawPlayerMarkers() {
        graphics.setColor(Integer.MAX_VALUE);
        GraphicsUtil.fillBackground(graphics, 0, 0, 320, 240);
        GraphicsUtil.vectorDrawArc(graphics, 116, 182, 88, 56);
        GraphicsUtil.vectorDrawLine(graphics, 160, 182, 160, 238);
        GraphicsUtil.vectorDrawArc(graphics, 116, 195, 16, 30);
        GraphicsUtil.vectorDrawArc(graphics, 188, 195, 16, 30);
        GraphicsUtil.fillArc(graphics, 150, 200, 20, 20, 0, 360);

        for (int i = 0; i < 11; ++i) {
            Unit unit = GameState.enemyTeam.units[i];
            GameObject obj = unit;
            if (unit.state == 0 && obj != null) {
                int markerX = 160 + (obj.posX >> 8) / 12 - 1;
                int markerY = 210 + (obj.posY >> 8) / 12 - 1;
                graphics.setColor(enemyBorderColor);
                GraphicsUtil.vectorDrawArc(graphics, markerX - 1, markerY - 1, 3, 3);
                graphics.setColor(enemyFillColor);
                GraphicsUtil.vectorFillShape(graphics, markerX, markerY, 2, 2);
            }
        }

        // Player markers are drawn after enemy markers, so where they overlap the player's show on
        // top.
        for (int i = 0; i < 11; ++i) {
            Unit unit = GameState.playerTeam.units[i];
            GameObject obj = unit;
            if (unit.state == 0 && obj != null) {
                int markerX = 160 + (obj.posX >> 8) / 12 - 1;
                int markerY = 210 + (obj.posY >> 8) / 12 - 1;
                graphics.setColor(playerBorderColor);
                GraphicsUtil.vectorDrawArc(graphics, markerX - 1, markerY - 1, 3, 3);
                graphics.setColor(playerFillColor);
                GraphicsUtil.vectorFillShape(graphics, markerX, markerY, 2, 2);
            }
        }

        if (blinkOn) {
            blinkOn = false;
            graphics.setColor(16768134);
        } else {
            blinkOn = true;
            graphics.setColor(15310398);
        }

        // The focus marker and then the cursor marker are drawn last so they stay visible above
        // the unit markers. Their fill colours alternate with blinkOn.
        GameObject focus = GameObject.focusObject;
        int focusX = 160 + (focus.posX >> 8) / 12 - 1;
        int focusY = 210 + (focus.posY >> 8) / 12 - 1;
        GraphicsUtil.vectorFillShape(graphics, focusX - 1, focusY - 1, 4, 4);
        graphics.setColor(13193474);
        GraphicsUtil.vectorDrawArc(graphics, focusX - 2, focusY - 2, 5, 5);
        if (GameState.cursorUnit != null) {
            if (blinkOn) {
                graphics.setColor(4494062);
            } else {
                graphics.setColor(4486894);
            }

            int cursorX = 160 + (GameState.cursorUnit.posX >> 8) / 12 - 1;
            int cursorY = 210 + (GameState.cursorUnit.posY >> 8) / 12 - 1;
            GraphicsUtil.vectorFillShape(graphics, cursorX, cursorY, 4, 4);
            graphics.setColor(20172);
            GraphicsUtil.vectorDrawArc(graphics, cursorX - 1, cursorY - 1, 5, 5);
        }

    }

    /**
     * Reads two bytes in big-endian order. For example, bytes 01 02 give 258.
     */
    private static short readShortAt(byte[] data, int pos) {
        return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }

    /**
     * Reads four bytes in little-endian order, the reverse of readShortAt. For example, bytes 01
     * 00 00 00 give 1.
     */
    private static int readIntAt(byte[] data, int pos) {
        return (data[pos + 3] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos] & 255;
    }

    // Position of the highest set bit, found by binary search over thresholds
    private static int ilog2(int value) {
        // For example, 4 is below 65536 and below 256, so the limit drops to 16; it is below 16,
        // so the limit drops to 4; 4 >= 4 adds 2 and raises the limit to 8; 4 < 8, so the result
        // is 2. Zero and negative values give 0.
        int bit;
        int limit;
        if (value >= 65536) {
            bit = 16;
            limit = 16777216;
        } else {
            bit = 0;
            limit = 256;
        }

        int limit4;
        if (value >= limit) {
            bit += 8;
            limit4 = limit << 4;
        } else {
            limit4 = limit >> 4;
        }

        int limit2;
        if (value >= limit4) {
            bit += 4;
            limit2 = limit4 << 2;
        } else {
            limit2 = limit4 >> 2;
        }

        int limit1;
        if (value >= limit2) {
            bit += 2;
            limit1 = limit2 << 1;
        } else {
            limit1 = limit2 >> 1;
        }

        if (value >= limit1) {
            bit++;
        }

        return bit;
    }
}
