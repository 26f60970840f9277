/*
 * Draws the animated panels, menu rows, framed boxes and a stat chart for a 320 by 240 screen, all
 * through the shared static graphics field. Most panel routines are called once per frame and
 * advance the shared animFrame counter themselves, so the counter's value picks which phase of a
 * slide or fade is drawn. buttonIndex and holdFrames grow during those phases to shrink a bar or
 * move content, and resetAnimation must run before a new animation so the phases begin again from
 * frame zero. The score and answer panels read Match state and take their row spacing from
 * rowOffsets. drawMenuList chooses its positions and sprites from gameState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static String message;

  public static int selectedIndex;

  private static long startTime2;

  private static Graphics graphics;

  private static int fadeStep;

  private static boolean cheatMode;

  public static boolean soundOn;

  private static int[][] colorGrid;

  private static int[] frameOffsets;

  private static Resources spriteBank;

  private static int[] scores;

  public static int gameState;

  private static int dialogType;

  private static int scrollOffset;

  private static Image iconImage;

  private static Image arrowImage;

  private static int previousState;

  public static int activeSide2;

  public static byte[] answerIndexes;

  public static byte[] cellFlags2;

  public static byte[] checksumB;

  private static String statusText;

  private static int boxHeight;

  /**
   * Frame counter shared by drawBanner, drawSlideBar and drawSweepLine; each call adds one, and
   * resetAnimation sets it back to zero.
   */
  private static int animFrame;

  /**
   * Inset in pixels from each edge of the animated bars; it grows during the closing frames, so
   * the bar's inner height, height minus twice this value, shrinks towards zero.
   */
  private static int buttonIndex;

  private static int holdFrames;

  /**
   * Current panel height; each panel routine scales or grows it for drawing, then sets it back to
   * rowOffsets[2] * 3 + 6.
   */
  private static int panelHeight;

  private static int[][] animFrames2;

  private static int[][] fieldPolyY;

  private static int cameraZoom;

  private static int cameraAngle;

  private static int drawX;

  private static int drawY;

  private static int currentRow;

  private static int dragIndex;

  private static boolean actionPending;

  private static int menuX;

  private static int itemBaseY;

  private static int itemCount2;

  public static int gameMode3;

  protected static int cameraY2;

  private static int[] colorTable3;

  private static int[] paletteColors;

  public static String appName;

  private static boolean helpOpen;

  private static int baseOffset;

  private static int viewY;

  private static int viewWidth;

  private static int viewHeight;

  private static int startX2;

  private static int startY2;

  private static int endX;

  private static int endY;

  private static byte[] rowOffsets;

  private static byte[] rowHeights;

  public static int menuMode;

  private static byte[] archiveA;

  private static byte[] archiveB;

  private static String[] labels4;

  public static String[][] labels;

  private static byte[][] unitStats;

  private static int consecutiveWins;

  public static boolean mirrored;

  private static boolean hasSecondPage;

  /**
   * Nothing is drawn for calls 0 to 6, but the counter still advances. From frame 41 to 45
   * buttonIndex rises by 4 per call, so after those five frames it reaches 20 and the bar's inner
   * height, 40 - 2 * 20, is zero.
   */
  private static void drawBanner(String text) {
    GraphicsUtil.setClip(graphics, 0, 35, 320, 43);
    if (animFrame > 6) {
      // The animFrame == 7 test plays the sound only on the first visible frame, not on every
      // later call.
      if (Match.eventType == 0 && Match.matchState >= 3 && Match.matchState <= 8
          && gameMode3 != 99 && animFrame == 7) {
        playSound(6);
      }
      graphics.setColor(16777215);
      GraphicsUtil.fillRect(graphics, 0, 36 + buttonIndex - 2, 320, 2);
      GraphicsUtil.fillRect(graphics, 0, (36 + buttonIndex) + 40 -
          (buttonIndex << 1), 320, 2);
      fillShadedRect(graphics, 0, 36 + buttonIndex, 320, 40 - (buttonIndex << 1), 0,
          Integer.MAX_VALUE, 0);
      GraphicsUtil.setClip(graphics, 0, 19, 320, 240);
      // The arrow sits against a 32-pixel right margin, and the text is placed at half of the
      // arrow's left edge.
      int x = 288 - arrowImage.getWidth();
      if (animFrame < 40) {
        GraphicsUtil.drawImage(
            graphics, arrowImage, x, 33 + arrowImage.getHeight(), 0);
      }
      if (animFrame < 41) {
        drawText(graphics, text, x >> 1, 56, 2, 18, 0);
      }
      if (animFrame > 40 && animFrame < 46) {
        buttonIndex += 4;
      }
      if (animFrame > 45) {
        holdFrames += 160;
      }
    }
    animFrame++;
  }

  private static void drawScores() {
    helpOpen = true;
    if (Match.matchState != 1) {
      // panelHeight was set back at the end of the previous call, so this scales it from there:
      // with rowOffsets[2] = 10 it goes from 36 to 27.
      panelHeight = panelHeight * 3 / 4;
    }
    if (menuMode != 2) {
      GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
      drawSlideBar((Match.matchState == 2) ? (175 + 0) : 174, panelHeight,
          54);
      if (animFrame > 6 && animFrame < 49) {
        // With matchState 2 and panelHeight 27 this gives 175 + 13 + 0 + 1 - 0 = 189; state 1
        // moves the row up 6 pixels, to make room for statusText below it.
        int rowY = 175 + (panelHeight >> 1) +
            ((Match.matchState == 2) ? 0 : -1) + 1 -
            ((Match.matchState == 1) ? 6 : 0);

        drawBadge(Match.homeTeam, 83, rowY, 16);
        drawBadge(Match.awayTeam, 216, rowY, 16);
        drawText(graphics, labels4[Match.homeTeam], 73, rowY, 2, 20, 1);
        drawText(graphics, labels4[Match.awayTeam], 250, rowY, 2, 17, 1);
        // While a goal is shown, the scoring side's number blinks
        if (Match.matchState != 1 || Match.scoringTeam == Match.homeTeam || Match.frameCounter % 6 < 3) {
          // mirrored swaps which side's goal count goes in the left column; the test above leaves
          // it visible three frames out of every six while the other team's goal is shown.
          Match lb = mirrored ? Match.sideA : Match.sideB;
          drawText(graphics, "" + lb.goals, 152, rowY, 2, 20, 1);
        }
        if (Match.matchState != 1 || Match.scoringTeam == Match.awayTeam || Match.frameCounter % 6 < 3) {
          Match lb = mirrored ? Match.sideB : Match.sideA;
          drawText(graphics, "" + lb.goals, 169, rowY, 2, 17, 1);
        }
        drawText(graphics, "-", 160, rowY, 2, 18, 1);
        if (Match.matchState == 1) {
          int textY = rowY + rowOffsets[2];
          drawText(graphics, statusText, 160, textY, 2, 2, 1);
        }
      }
      // Only reached when menuMode is not 2; in that mode the height is neither scaled nor
      // restored.
      panelHeight = rowOffsets[2] * 3 + 6;
    }
  }

  private static void drawAnswerLine() {
    helpOpen = true;
    buildPath();
    int lines;
    if (Match.eventType != 3) {
      // The panel grows only for text longer than three lines; otherwise it keeps the height left
      // by the previous call.
      appName = layoutText(appName, 53, 295);
      if ((lines = countLines(appName)) > 3) {
        panelHeight = rowOffsets[2] * lines + 6;
      }
    }
    drawSlideBar(158, panelHeight + 6,
        70);
    if (animFrame > 6 && animFrame < 65) {
      // The answer rows are drawn only for event type 12 with a chosen side whose two counters
      // differ; every other case shows the wrapped appName text.
      if (activeSide2 == -1 || checksumB[activeSide2] == cellFlags2[activeSide2] || Match.eventType != 12) {
        // appName is rewrapped and stored again on every frame. Lines are 9 pixels apart, so a
        // 36-pixel panel with two lines starts (36 - 18) / 2 = 9 pixels down.
        int lineCount = countLines(appName = layoutText(appName = wrapText(appName, 247), 53, 295));
        int y = (panelHeight - lineCount * 9) / 2;
        drawTextBlock(appName, 53, y + 158, 9, 1, 1, -1);
      } else {
        int side = activeSide2;
        // Before frame 35 mode 3 selects the first colour, a downward-pointing marker and answer
        // indexes three further along; after that mode 0 draws an upward marker.
        int mode = (animFrame < 35) ? 3 : 0;
        int i = side;
        drawBadge(side, 53, 173, 0);
        graphics.setColor(13421772);
        // One row is drawn per unit of diff; when diff is zero or negative the loop draws nothing.
        // shift is 10 for two rows, 20 for one and 0 otherwise.
        int diff = checksumB[i] - cellFlags2[i];
        int shift = 0;
        if (diff == 2) {
          shift += 10;
        } else if (diff == 1) {
          shift += 20;
        }
        for (int k = 0; k < checksumB[i] - cellFlags2[i]; ++k) {
          GraphicsUtil.setClip(graphics, 53, 160, 267, panelHeight + 6);
          graphics.setColor((mode == 3) ? 14745636 : 39168);
          // For k = 0 and diff = 2 this gives 178 + (-10) / 2 + 3 = 176, since Java division
          // rounds towards zero.
          int ty = 178 + (k * 3 - diff + 1) * 10 / 2 + 3;
          GraphicsUtil.fillTriangle(
              graphics, 191, ty - ((mode == 0) ? 0 : 5), 200,
              ty - ((mode == 0) ? 0 : 5), 195,
              ty - ((mode == 0) ? 5 : 0));
          drawText(graphics,
              labels[i]
                  [answerIndexes[i * 6 + k + mode + 3 - checksumB[i]]], 78,
              144 + rowHeights[2] + (k * 3 + diff + 1) * 10 / 2 + 10 + shift,
              2, 9, 1);
        }
      }
      if (Match.eventType == 2) {
        drawPortrait(154 + panelHeight - boxHeight + 10, 1);
      } else {
        drawPortrait(154 + panelHeight - boxHeight + 10, 0);
      }
    }
    panelHeight = rowOffsets[2] * 3 + 6;
  }

  /**
   * Rows are drawn 35 pixels apart from listY. menuX, itemBaseY and itemCount2 are kept in fields
   * so other code can use the list geometry. The extra parameter is not read.
   */
  private static void drawMenuList(Graphics graphics, int listX, int listY, int rowCount,
                                   int dragPos, int[] indices, int extra) {
    if (gameState == 137 || gameState == 101 || gameState == 131 ||
        gameState == 146) {
      menuX = listX;
    }
    int baseX;
    if (gameState == 124) {
      if (gameState == 124 && (previousState == 3 || previousState == 101)) {
        menuX = listX - 55;
        baseX = listX - 55;
      } else {
        menuX = listX - 100;
        baseX = listX - 100;
      }
    } else if (gameState == 110) {
      menuX = listX - 89;
      baseX = listX - 60;
    } else if (gameState != 129 && gameState != 131) {
      menuX = listX;
      baseX = 72;
    } else {
      baseX = listX - 30;
      menuX = listX - 45;
    }
    itemBaseY = listY;
    itemCount2 = rowCount;
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    // Only states 101, 3 and 137 start at scrollOffset. State 137 clears the offset just below, so
    // in that state the list still begins at row 0.
    int flag = ((gameState == 101 || gameState == 3 || gameState == 137) ? 1 :
        0);
    if (gameState != 101 && gameState != 3) {
      scrollOffset = 0;
    }
    int row;
    for (row = 0 + ((flag != 0) ? scrollOffset : 0);
         row < rowCount; ++row) {
      // Hidden rows are skipped without advancing the row position
      if (!cheatMode && gameState == 101 && row == 8) {
        continue;
      }
      if (gameState == 129 && dialogType == 0 && row == 1) {
        continue;
      }
      if (gameState == 110 && (!hasSecondPage || consecutiveWins < 0) &&
          row > 0) {
        continue;
      }
      if (dragIndex != dragPos) {
        dragIndex = dragPos;
      }
      int icon;
      // The highlighted sprite is chosen only when the row is the current one and an action is
      // pending. Row 8 in state 101 and the states 124, 139 and 110 use their own sprite pairs,
      // and those last states also mark out row 0.
      if (row == currentRow && actionPending) {
        icon = 108;
      } else {
        icon = 107;
      }
      if (gameState == 101 && row == 8) {
        if (row == currentRow && actionPending) {
          icon = 95;
        } else {
          icon = 94;
        }
      }
      if (gameState == 124 || gameState == 139 || gameState == 110) {
        if (row == currentRow && actionPending) {
          if (row == 0) {
            icon = 119;
          } else {
            icon = 121;
          }
        } else if (row == 0) {
          icon = 118;
        } else {
          icon = 120;
        }
      }
      // The sprite's x offset from baseX depends on the state: +17 for 139 and 3000, +5 for 129
      // and 131, and none otherwise.
      if (gameState == 139 || gameState == 3000) {
        Resources.instance.screenGraphics.drawSprite(
            graphics, icon, 0, baseX + 17, listY + 1, 0, 0);
      }
      if (gameState == 129 || gameState == 131) {
        Resources.instance.screenGraphics.drawSprite(graphics, icon, 0, baseX + 5,
            listY + 1, 0, 0);
      }
      if (gameState != 139 && gameState != 129 && gameState != 3000 &&
          gameState != 131) {
        Resources.instance.screenGraphics.drawSprite(graphics, icon, 0, baseX, listY + 1, 0,
            0);
      }
      int textY = listY + 1 + rowOffsets[2] / 2 + 3;
      int textX = listX;
      // baseX is declared outside the loop, so in these states every drawn row moves the next
      // sprite 16 pixels left. From baseX 72, row 0 has its text at 136 and row 1 has its sprite
      // at 56 and its text at 120.
      if (gameState == 137 || gameState == 101 || gameState == 131 ||
          gameState == 129 || gameState == 110 || gameState == 146) {
        textX = baseX + 64;
        baseX -= 16;
        if (gameState == 110) {
          textX += 4;
        }
      }
      if (gameState == 101 && row == 8) {
        String s1 = getString(indices[row]);
        int y2 = textY;
        int x2 = textX + 2;
        String s2 = s1;
        Graphics graphics1 = graphics;
        // A null string for row 8 is skipped; the other rows go to drawText unchecked.
        if (s2 != null) {
          drawTextRange(graphics1, s2, 0, s2.length(), x2, y2, 2, 2, 1);
        }
      } else if (gameState == 129 || gameState == 131) {
        // States 129 and 131 put the text at a fixed x of 155 whatever listX is.
        drawText(graphics, getString(indices[row]), 155, textY, 2,
            (gameState == 101 || gameState == 146) ? 2 : 2, 1);
      } else {
        drawText(graphics, getString(indices[row]), textX + 1, textY, 2,
            (gameState == 101 || gameState == 146) ? 2 : 2, 1);
      }
      listY += 35;
    }
  }

  /**
   * The rectangle is filled first so the 3-pixel border drawn over it stays visible.
   */
  private static void fillRectWhiteHelper(int x, int y, int w, int h, int color) {
    graphics.setColor(color);
    GraphicsUtil.fillRect(graphics, x, y, w, h);
    drawFrame(x, y, w, h);
  }

  private static void fillBand(int y, int color) {
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    graphics.setColor(color);
    // The band always starts at y 90 and runs one pixel in from each side; the parameter named y
    // is its height.
    GraphicsUtil.fillRect(graphics, 1, 90, 318, y);
    drawFrame(1, 90, 318, y);
  }

  private static void drawLineColor(int x1, int y1, int x2, int y2, int color) {
    graphics.setColor(color);
    // Both ends are drawn one pixel right and one pixel down from the given points.
    GraphicsUtil.drawLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
  }

  private static void drawFrame(int x, int y, int w, int h) {
    graphics.setColor(5659773);
    GraphicsUtil.fillRect(graphics, x, y, w, 3);
    GraphicsUtil.fillRect(graphics, x, y, 3, h);
    GraphicsUtil.fillRect(graphics, x, y + h - 3, w, 3);
    GraphicsUtil.fillRect(graphics, x + w - 3, y, 3, h);
    // The inner outline lies one pixel inside the edges, within the 3-pixel border just filled.
    int x1 = x + 1;
    int y1 = y + 1;
    int x2 = x + w - 2;
    int y2 = y + h - 2;
    graphics.setColor(5659773);
    GraphicsUtil.drawLine(graphics, x1, y1, x2, y1);
    GraphicsUtil.drawLine(graphics, x1, y1, x1, y2);
    GraphicsUtil.drawLine(graphics, x2, y1, x2, y2);
    GraphicsUtil.drawLine(graphics, x1, y2, x2, y2);
  }

  private static void fillRectWhite(int x, int y, int w, int h) {
    fillRectWhiteHelper(x, y, w, h, 16777215);
  }

  private static void drawFramedRect(int x, int y, int w, int h, int color) {
    fillRectWhiteHelper(x, y, w, h, color);
  }

  // Draws a six-cornered stat outline centred at (246, 98)
  private static void drawStatChart(int x, int y, int z, byte[] data, int offset,
                                    int index, int color) {
    byte[] src = data;
    byte[] map;
    // Arrays that are unitStats[0] or unitStats[1] are read through archiveA and all others
    // through archiveB. The map's first six entries, each added to offset, pick the six values.
    if (data == unitStats[0] || src == unitStats[1]) {
      map = archiveA;
    } else {
      map = archiveB;
    }
    byte v1 = src[map[0] + offset];
    byte v2 = src[map[1] + offset];
    byte v3 = src[map[2] + offset];
    byte v4 = src[map[3] + offset];
    byte v5 = src[map[4] + offset];
    byte v6 = src[map[5] + offset];
    animFrames2[index][0] = 246;
    // Each value becomes a radius of value * 25 / 100, so 100 gives 25 pixels. Vertices go
    // clockwise from the top: v1, v4, v5, v2, v6, v3. The top and bottom points use the radius
    // directly. The four side points scale it by cameraAngle / 256 across and cameraZoom / 256
    // down; with cameraAngle 222 a radius of 25 moves x by 21.
    fieldPolyY[index][0] = 98 - v1 * 25 / 100;
    animFrames2[index][1] = 246 +
        (v4 * 25 / 100 * cameraAngle >> 8);
    fieldPolyY[index][1] = 98 -
        (v4 * 25 / 100 * cameraZoom >> 8);
    animFrames2[index][2] = 246 +
        (v5 * 25 / 100 * cameraAngle >> 8);
    fieldPolyY[index][2] = 98 +
        (v5 * 25 / 100 * cameraZoom >> 8);
    animFrames2[index][3] = 246;
    fieldPolyY[index][3] = 98 + v2 * 25 / 100;
    animFrames2[index][4] = 246 -
        (v6 * 25 / 100 * cameraAngle >> 8);
    fieldPolyY[index][4] = 98 +
        (v6 * 25 / 100 * cameraZoom >> 8);
    animFrames2[index][5] = 246 -
        (v3 * 25 / 100 * cameraAngle >> 8);
    fieldPolyY[index][5] = 98 -
        (v3 * 25 / 100 * cameraZoom >> 8);
    graphics.setColor(color);
    // The vertex count comes from animFrames2[0].length, and the modulo joins the last vertex back
    // to the first. Each edge is drawn a second time one pixel higher, so the outline is two
    // pixels thick.
    for (int k = 0; k < animFrames2[0].length; ++k) {
      GraphicsUtil.drawLine(graphics,
          animFrames2[index][k % animFrames2[0].length],
          fieldPolyY[index][k % animFrames2[0].length],
          animFrames2[index][(k + 1) % animFrames2[0].length],
          fieldPolyY[index][(k + 1) % animFrames2[0].length]);
      GraphicsUtil.drawLine(graphics,
          animFrames2[index][k % animFrames2[0].length],
          fieldPolyY[index][k % animFrames2[0].length] - 1,
          animFrames2[index][(k + 1) % animFrames2[0].length],
          fieldPolyY[index][(k + 1) % animFrames2[0].length] - 1);
    }
  }

  /**
   * Integer.MIN_VALUE negates to itself, so that one input stays negative.
   */
  public static int abs(int value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * Frames 0 to 3 bring a 70-pixel line in from the right. From holdFrames 0 it steps to 133 and
   * then 266 and stops there, because 320 - 266 - 1 is not above 53. Frame 5 sets holdFrames to
   * 53. From 272 to 275 the line moves right from there. Other frames draw nothing but still
   * count.
   */
  private static void drawSweepLine() {
    if (animFrame < 4 && animFrame >= 0) {
      GraphicsUtil.setClip(graphics, 0, 201, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      GraphicsUtil.drawLine(
          graphics, 320 - holdFrames, 202, 320 - holdFrames + 70, 202);
      if (320 - holdFrames - 1 > 53) {
        holdFrames += 133;
      }
    } else if (animFrame > 4 && animFrame < 6) {
      holdFrames = 53;
    } else if (animFrame < 276 && animFrame >= 272) {
      GraphicsUtil.setClip(graphics, 0, 201, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      GraphicsUtil.drawLine(graphics, holdFrames, 202,
          holdFrames + 70, 202);
      if (holdFrames < 320) {
        holdFrames += 133;
      }
    }
    ++animFrame;
  }

  private static void drawSlideBar(int y, int height, int limit) {
    // Past limit + 20 the method returns before the counter advances, so animFrame stays at that
    // frame.
    if (animFrame > limit + 20) {
      return;
    }
    // step is one eighth of the height. Adding it on the five frames from limit - 5 to limit - 1
    // closes a 36-pixel bar: buttonIndex reaches 20 and the inner height, 36 - 1 - 40, drops below
    // zero, so the fill stops.
    int step = (height >> 1) / 4;
    GraphicsUtil.setClip(graphics, 0, y, 320, height + 1);
    graphics.setColor(10289013);
    if (animFrame > 6) {
      if (height - 1 - (buttonIndex << 1) > 0) {
        fillShadedRect(graphics, 0, y + 1 + buttonIndex, 320,
            height - 1 - (buttonIndex << 1), 0, 6843799, 0);
      }
      // The two edge lines are drawn only while the inner height is above 10 pixels.
      if (height - 1 - (buttonIndex << 1) > 10) {
        graphics.setColor(11980260);
        GraphicsUtil.fillRect(graphics, 0, (y + 1 + buttonIndex) - 2,
            320, 2);
        GraphicsUtil.fillRect(graphics,
            0, y + 1 + buttonIndex + height - 1 -
            (buttonIndex << 1), 320, 2);
      }
      if (animFrame > limit - 6 && animFrame < limit) {
        buttonIndex += step;
      }
      if (animFrame > limit) {
        holdFrames += 160;
      }
    }
    ++animFrame;
  }

  private static void setViewport(int x, int y, int w, int h) {
    baseOffset = x;
    viewY = y;
    viewWidth = w;
    viewHeight = h;
    // The four start and end fields are set from the stored y, width and height; the end y is 5
    // pixels above the viewport's bottom.
    startX2 = viewY;
    startY2 = viewWidth;
    endX = viewY + viewHeight - 5;
    endY = viewWidth;
  }

  private static void computeTilePosition(int tileX, int tileY) {
    // Tiles are 32 pixels in a 1056 by 672 area that is scaled into the viewport, with tile 0 at
    // its centre. With viewWidth 320 and tileX 11, x = 352 * 320 / 1056 = 106, plus 160, plus
    // baseOffset.
    int px = tileX << 5;
    int py = tileY << 5;
    drawX = px * viewWidth / 1056 + (viewWidth >> 1) +
        baseOffset;
    drawY = py * viewHeight / 672 +
        (viewHeight >> 1) + viewY;
  }

  /**
   * Resets the three counters the animated panels share, so the next panel starts at its first
   * frame with no inset or offset.
   */
  public static void resetAnimation() {
    animFrame = 0;
    holdFrames = 0;
    buttonIndex = 0;
  }

  /**
   * Only the first match is replaced; if the character is absent the source string is returned as
   * it was.
   */
  public static String replaceFirstOccurrence(String source, char target, String replacement) {
    StringBuffer buffer = new StringBuffer(source);
    int index;
    if ((index = source.indexOf(target)) != -1) {
      buffer.deleteCharAt(index);
      return buffer.insert(index, replacement).toString();
    }
    return source;
  }

  private static void fillPanel(int x, int color) {
    graphics.setColor(color);
    // The panel is always 93 by 71 pixels at y 118, so only x and the colour change.
    GraphicsUtil.fillRect(graphics, x, 118, 93, 71);
  }
}
