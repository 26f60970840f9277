/*
 * Draws the game's canvas screens and keeps the squad swap logic they show, all through static
 * fields shared by every method. Each team has 16 formation slots: 0–10 on the pitch and 11–15 on
 * the bench. swapUnits and resetRow edit those slots and the substitution records, while the
 * drawing helpers paint windows, scrolling lists, marquee text and progress bars into the shared
 * graphics, which must be set before any draw call. Text uses '^' as its line separator: wrapText
 * inserts it, measureText and drawText split on it. Scroll positions such as menuY, textX and
 * bannerX persist between calls, so each repaint moves the content one step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static String message;
  public static int elapsedMinutes;
  private static int tickCount;
  private static long startTime2;
  private static long elapsedTime3;
  public static int gameMode3;
  private static int flashTimer;
  private static Graphics graphics;
  private static Renderer hudRenderer;
  private static byte[][] dataBlocks;
  public static boolean loaded;
  private static Resources spriteBank;
  private static byte[] buffer;
  public static boolean soundOn;
  public static int gameState;
  private static Renderer dialog;
  private static Image panelImage2;
  private static Image iconImage2;
  private static String title;
  public static int activeSide;
  // 16 slots per team: 11 on the pitch followed by 5 on the bench
  public static byte[] formation;
  public static byte[] answerIndexes;
  /**
   * Per-team counter that swapUnits needs to be nonzero before a bench move and that resetRow
   * decrements for each substitution it commits, picking one of three packedData slots per team.
   */
  public static byte[] cellFlags2;
  private static byte[] packedData;
  private static int cursorRow;
  private static int menuY;
  private static int cursorY;
  private static boolean showStats;
  private static String statusText;
  private static int columnStart;
  private static int boxWidth;
  private static int boxHeight;
  private static int textX;
  private static int textWidth;
  private static boolean centerText;
  private static int clipLeft;
  private static int clipRight;
  private static int bannerX;
  private static int cursorX;
  private static String pendingName;
  public static boolean gameRunning;
  private static boolean dirty2;
  private static int cursorY2;
  private static byte[][][] levelData;
  private static int[] keyBuffer;
  private static boolean isLocked;
  private static int frameCounter2;
  private static int[] currentPair;
  private static boolean debugEnabled;
  private static boolean refreshDialog;
  private static boolean altIcon;
  private static boolean tiebreak;
  public static int selectedIndex;
  public static int screenState;
  private static boolean bonusShown;
  protected static int cameraX2;
  protected static int cameraY2;
  static String blankLabel;
  private static byte[] rowOffsets;
  public static int menuMode;
  private static byte[] cardRecords;
  private static String[] labels3;
  static String[] characterNames;
  public static String[][] labels;
  public static byte[] tileData2;
  private static byte[] iconIndex;
  private static int consecutiveWins;
  private static byte[] menuEntries;
  private static int scrollLimit;
  public static int playMode;
  private static int difficulty2;
  private static boolean hasBonus5;
  private static int bannerColor;

  /**
   * Swaps formation slots first and second of a team and returns whether the move was allowed. At
   * least one slot must be on the pitch (below 11), and both or neither must be keepers. The slots
   * are ordered first < second so only second can be a bench slot.
   */
  static boolean swapUnits(int team, int first, int second)
  {
    if ((first != second) && ((first < 11) || (second < 11)))
    {
      if (first > second)
      {
        int tmp = first;
        first = second;
        second = tmp;
      }
      // Each team owns 16 consecutive formation bytes, so team 1 starts at index 16.
      int base = team << 4;
      // A bench move is refused when the team's counter is zero, when the bench slot is marked
      // used (resetRow writes 43–47 there, all at least 32), or when the player in the pitch slot
      // has a nonzero status.
      if ((second >= 11) && ((cellFlags2[team] == 0) || (formation[(base + second)] >= 32) || (Team.teams[team].players[first].status != 0))) {
        return false;
      }
      // Player records in tileData2 are 14 bytes long; a zero in the low three bits of byte 7
      // marks a keeper.
      int firstIsKeeper = (tileData2[(0 + first * 14 + 7)] & 0x7) == 0 ? 1 : 0;
      int secondIsKeeper = (tileData2[(0 + second * 14 + 7)] & 0x7) == 0 ? 1 : 0;
      if (firstIsKeeper != 0)
      {
        if (secondIsKeeper == 0) {
          return false;
        }
      }
      else if (secondIsKeeper != 0) {
        return false;
      }
      // Teams other than 1 swap players directly unless debugEnabled is set; all other cases keep
      // the bench links in formation consistent.
      if ((team != 1) && (!debugEnabled))
      {
        swapPlayers(team, first, second);
      }
      else
      {
        if ((team == 1) || (second >= 11))
        {
          // Counts bench slots already holding a pitch index (under 11) or marked used (32 or
          // more), stopping once three are found.
          byte usedBench = 0;
          for (int i = 0; i < 5; i++)
          {
            if ((formation[(base + 11 + i)] < 11) || (formation[(base + 11 + i)] >= 32)) {
              usedBench++;
            }
            if (usedBench > 2) {
              break;
            }
          }
          // With three substitutions used, a pitch player still in his own slot cannot be swapped
          // for a bench player.
          if ((usedBench > 2) && (formation[(base + first)] < 11) && (formation[(base + second)] > 10)) {
            return false;
          }
          byte slot;
          // If the pitch slot currently points to another bench slot, that earlier pairing is
          // undone first: the bench slot gets its own index back. Slot keeps the old value for the
          // test below.
          if (((slot = formation[(base + first)]) > 10) && (slot != second))
          {
            formation[(base + first)] = formation[(base + slot)];
            formation[(base + slot)] = slot;
          }
          // When both slots hold pitch players, their positions are swapped; otherwise the two
          // formation entries are exchanged, which links the bench slot to the pitch slot.
          if ((slot != second) && (formation[(base + second)] < 11))
          {
            swapPlayers(team, formation[(base + first)], formation[(base + second)]);
          }
          else
          {
            byte tmp = formation[(base + first)];
            formation[(base + first)] = formation[(base + second)];
            formation[(base + second)] = tmp;
            if (Team.home.players[first].state == 1) {
              Team.home.players[first].state = 0;
            }
          }
          activeSide = team;
          return true;
        }
        // Both slots are on the pitch here, and team is 0, so indices need no base. After the
        // player swap, any bench slot that pointed at one pitch slot is pointed at the other so
        // the pairing follows the player.
        byte firstSlot = formation[first];
        byte secondSlot = formation[second];
        swapPlayers(0, first, second);
        if (firstSlot >= 11)
        {
          formation[firstSlot] = (byte)second;
          formation[second] = firstSlot;
          formation[first] = (secondSlot >= 11 ? secondSlot : (byte)first);
        }
        if (secondSlot >= 11)
        {
          formation[secondSlot] = (byte)first;
          formation[first] = secondSlot;
          formation[second] = (firstSlot >= 11 ? firstSlot : (byte)second);
        }
        Team.home.players[first].reset();
        Team.home.players[second].reset();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Commits pending substitutions for a team and restores formation to the identity mapping. Bench
   * slots holding a pitch index are written to packedData and answerIndexes and then marked used
   * as i + 43; other unused bench slots get i + 11 back. Pitch slots holding a bench index go into
   * answerIndexes.
   */
  public static void resetRow(int team)
  {
    int remaining = cellFlags2[team];
    int base = team << 4;
    for (int i = 0; i < 5; i++) {
      if (formation[(base + 11 + i)] < 11)
      {
        // The write position rises as the counter falls: with the counter at 3, the first entry
        // goes to packedData[team*3] and answerIndexes[team*6 + 3].
        packedData[(team * 3 + 3 - cellFlags2[team])] = formation[(base + 11 + i)];
        answerIndexes[(team * 6 + 6 - cellFlags2[team])] = formation[(base + 11 + i)];
        cellFlags2[team]--;
        formation[(base + 11 + i)] = (byte)(i + 43);
      }
      else if (formation[(base + 11 + i)] < 32)
      {
        formation[(base + 11 + i)] = (byte)(i + 11);
      }
    }
    for (int i = 0; i < 11; i++)
    {
      if (formation[(base + i)] > 10)
      {
        // remaining is the counter from before the first loop, so pitch entries fill
        // answerIndexes[team*6 + 0..2] while bench entries fill team*6 + 3..5.
        answerIndexes[(team * 6 + 3 - remaining)] = formation[(base + i)];
        remaining--;
      }
      formation[(base + i)] = (byte)i;
    }
  }
  
  /**
   * Paints a framed, auto-scrolling list of fixtures. Each entry is four bytes in menuEntries (two
   * team indices, then two scores), and a -1 marks the end. menuY moves up by one pixel per call
   * and jumps back to 128 once the list has scrolled past.
   */
  private static void drawSelectList()
  {
    Renderer.setClip(graphics, 0, 0, 320, 240);
    drawWindow(5, 25, 310, 168);
    String str;
    if (playMode == 1)
    {
      int offset;
      if ((gameState != 115) || ((difficulty2 == 2) && (hasBonus5))) {
        offset = 3;
      } else {
        offset = 4;
      }
      if (!showStats) {
        str = getString(207);
      } else {
        str = getString(208 + consecutiveWins - offset);
      }
    }
    else
    {
      str = getString(29);
    }
    drawString(graphics, str, 160, 35, 2, 2, 1);
    // Counts the entries to show, capped at scrollLimit / 2.
    for (cursorRow = 0; (cursorRow < scrollLimit >> 1) && 
      (menuEntries[(cursorRow << 2)] != -1); cursorRow++) {}
    cursorY = menuY;
    for (int row = 0; row < cursorRow; row++)
    {
      // In playMode 1 without stats, every second row is preceded by a group header labelled A, B,
      // C… from row / 2, which adds 20 pixels to the row position.
      if ((row % 2 == 0) && (!showStats) && (playMode == 1))
      {
        cursorY += 16;
        if ((cursorY > 38 + rowOffsets[2]) && (cursorY < 158 - rowOffsets[2]))
        {
          graphics.setColor(6843799);
          Renderer.fillRect(graphics, 5, cursorY - 1, 310, 16);
          drawString(graphics, getString(206) + " " + (char)(65 + (row >> 1)), 45, cursorY + 3, 2, 1, 1);
        }
        cursorY += 4;
      }
      cursorY += 18;
      // Rows are painted only inside the window's inner band, between y 50 and 168.
      if ((cursorY > 50) && (cursorY < 168))
      {
        int side = 0;
        // side picks which of the two teams is shown on the left. The scores use indices 2 + side
        // and 3 - side, so each score stays next to its team.
        if (difficulty2 == 2) {
          if (gameState == 115) {
            side = (hasBonus5) && (consecutiveWins >= 3) ? 0 : ((consecutiveWins == 1) && (!hasBonus5)) || (consecutiveWins == 2) || (consecutiveWins == 7) ? 0 : 1;
          } else {
            side = (!hasBonus5) || (consecutiveWins >= 6) ? 0 : 1;
          }
        }
        // The entry equal to currentPair[0] blinks: its logo is drawn only while frameCounter2 %
        // 10 is below 5, so five frames on and five off.
        if ((menuEntries[((row << 2) + side)] != currentPair[0]) || (frameCounter2 % 10 < 5))
        {
          drawTeamLogo(graphics, iconIndex[menuEntries[((row << 2) + side)]], 45, cursorY);
          drawLogoFrame(graphics, 45, cursorY);
        }
        drawString(graphics, labels3[iconIndex[menuEntries[((row << 2) + side)]]], 80, cursorY + 3, 2, 1, 1);
        if ((menuEntries[((row << 2) + (1 - side))] != currentPair[0]) || (frameCounter2 % 10 < 5))
        {
          drawTeamLogo(graphics, iconIndex[menuEntries[((row << 2) + (1 - side))]], 254, cursorY);
          drawLogoFrame(graphics, 254, cursorY);
        }
        drawString(graphics, labels3[iconIndex[menuEntries[((row << 2) + (1 - side))]]], 240, cursorY + 3, 2, 4, 1);
        if (gameState == 115) {
          drawString(graphics, menuEntries[((row << 2) + 2 + side)] + getString(448) + menuEntries[((row << 2) + 3 - side)], 161, cursorY + 3, 2, 2, 1);
        } else {
          drawString(graphics, getString(449), 160, cursorY + 3, 2, 2, 1);
        }
      }
    }
    menuY -= 1;
    if (playMode == 2)
    {
      if (menuY < -210) {
        menuY = 128;
      }
    }
    else if ((playMode == 1) && (cursorRow < 16))
    {
      // Example: with 8 rows, the list resets once menuY falls below 35 - 4*27 = -73.
      if (menuY < 35 - cursorRow / 2 * 27) {
        menuY = 128;
      }
    }
    else if (menuY + cursorRow * (showStats ? 2 : playMode == 1 ? 3 : 2) * 21 / 2 < 14) {
      menuY = 128;
    }
  }
  
  /**
   * Builds statusText from the six-byte record of the latest goal, indexed by total goals minus
   * one and capped at 99. A label is followed by a minute in the form " 12'". Because the index is
   * total goals minus one, at least one goal must have been counted.
   */
  public static void buildStatusText()
  {
    int record;
    if ((record = Team.home.goals + Team.away.goals - 1) > 99) {
      record = 99;
    }
    // When bytes 0 and 2 of the record differ, byte 2 decides the label and getString(430) is
    // appended; otherwise byte 0 decides. A zero selects the side-0 player label and sets
    // columnStart to 0.
    if (cardRecords[(record * 6)] != cardRecords[(record * 6 + 2)])
    {
      if (cardRecords[(record * 6 + 2)] == 0)
      {
        columnStart = 0;
        statusText = getUnitLabel(record, columnStart);
      }
      else
      {
        columnStart = 1;
        statusText = labels[1][cardRecords[(record * 6 + 1)]];
      }
      statusText += getString(430);
    }
    else if (cardRecords[(record * 6)] == 0)
    {
      columnStart = 0;
      statusText = getUnitLabel(record, columnStart);
    }
    else
    {
      columnStart = 1;
      statusText = labels[1][cardRecords[(record * 6 + 1)]];
    }
    // Byte 4 at 30 or more rounds the minute up: byte 3 = 44 with byte 4 = 30 gives " 45'".
    if (cardRecords[(record * 6 + 4)] >= 30)
    {
      statusText += " " + (cardRecords[(record * 6 + 3)] + 1) + "'";
      return;
    }
    statusText += " " + cardRecords[(record * 6 + 3)] + "'";
  }
  
  /**
   * Finds the squad index whose tileData2 byte 8 equals byte 1 of the record. It returns that
   * player's label plus a space for the home side, blankLabel for the other side, and "" when no
   * player among the 16 matches.
   */
  private static String getUnitLabel(int record, int side)
  {
    for (int i = 0; i < 16; i++) {
      if (cardRecords[(record * 6 + 1)] == tileData2[(0 + i * 14 + 8)])
      {
        if (side == Team.home.sideIndex) {
          return labels[side][i] + " ";
        }
        return blankLabel;
      }
    }
    return "";
  }
  
  private static void drawPanel(int y, int variant)
  {
    // The clip keeps the image inside the boxWidth × boxHeight panel at x 5.
    Renderer.setClip(graphics, 5, y, boxWidth, boxHeight);
    if (variant == 1)
    {
      Renderer.drawImage(graphics, panelImage2, 5, y + panelImage2.getHeight(), 0);
      return;
    }
    Renderer.drawImage(graphics, iconImage2, 5, y + iconImage2.getHeight(), 0);
  }
  
  private static void drawBackdrop(boolean overlayOnly, boolean scanlines)
  {
    Renderer.setClip(graphics, 0, 0, 320, 240);
    if ((!overlayOnly) && (debugEnabled))
    {
      drawMapAt(cameraX2, cameraY2);
      renderScene();
    }
    if (scanlines)
    {
      // Draws a white line on every even row, 120 lines over the 240-pixel height.
      for (int y = 0; y < 240; y += 2)
      {
        graphics.setColor(16777215);
        Renderer.drawLine(graphics, 0, y, 320, y);
      }
    }
  }
  
  /**
   * Paints the corner soft-key icons. The left frame is 8, or 9 when tiebreak is set; states 103,
   * 123, 129 and a locked screen use 131 or 132 instead. The right frame is 6 or 7, and state 124
   * with debugEnabled shifts every frame by 3.
   */
  private static void drawFrame(boolean showLeft, boolean showRight)
  {
    int frameOffset = 0;
    if ((gameState == 124) && (debugEnabled)) {
      frameOffset += 3;
    }
    if (gameState == 3) {
      showRight = false;
    }
    if (showLeft)
    {
      int frame;
      if ((gameState != 103) && (gameState != 123) && (gameState != 129) && 
        (!isLocked)) {
        frame = 8;
      } else {
        frame = 131;
      }
      if (tiebreak)
      {
        if ((gameState != 103) && (gameState != 123) && (gameState != 129) && 
          (!isLocked)) {
          frame = 9;
        } else {
          frame = 132;
        }
      }
      Resources.instance.sprite.paintFrame(graphics, frame + frameOffset, 0, 2, -1, 0, 0);
    }
    if (showRight)
    {
      int frame = 6;
      if (altIcon) {
        frame = 7;
      }
      Resources.instance.sprite.paintFrame(graphics, frame + frameOffset, 0, 268, 214, 0, 0);
    }
  }
  
  /**
   * Draws a boxed marquee: the sprite frame is 17 for widths over 90 and 15 otherwise. The text
   * starts at textX, which moves left by step each call (1 in state 148, else 3). Once the text's
   * right end passes x + 4, it restarts at clipRight and bonusShown is set.
   */
  private static void drawTextBox(String text, int x, int y, int width, int height, int anchor, int color, int flags)
  {
    int step = 3;
    if (gameState == 148) {
      step = 1;
    }
    clipLeft = (x + 1);
    clipRight = (x + width - 2);
    int frame = 15;
    if (width > 72)
    {
      if (width > 90) {
        frame = 17;
      } else {
        frame = 15;
      }
    }
    Resources.instance.sprite.paintFrame(graphics, frame, 0, x, y + 2, 0, 0);
    
    // centerText is raised only for this one drawString call and cleared straight after, so other
    // text is not affected.
    centerText = true;
    textWidth = drawString(graphics, text, textX, y + height / 2, 2, anchor, 1);
    centerText = false;
    
    textX -= step;
    if (textX + textWidth < x + 4)
    {
      textX = clipRight;
      
      bonusShown = true;
    }
  }
  
  /**
   * Scrolls text along a bar at the foot of the screen by 3 pixels per call. It restarts at x 318
   * once fully off the left edge and then sets bonusShown.
   */
  private static void drawBanner(String text, int height)
  {
    Renderer.setClip(graphics, 0, 0, 320, 240);
    clipLeft = 0;
    clipRight = 318;
    graphics.setColor(bannerColor);
    Renderer.fillRect(graphics, 0, 221, 320, height - 7);
    textWidth = drawString(graphics, text, bannerX, 214 + height / 2 + 3 + 1, 2, 17, 0);
    
    bannerX -= 3;
    if (bannerX + textWidth < 0)
    {
      bannerX = clipRight;
      
      bonusShown = true;
    }
  }
  
  /**
   * Mode 0 fills a solid rectangle cut at the 320-pixel screen edge. Other modes draw one vertical
   * line per column, ramping each channel from 0 up toward color. Example: width 100, red 200
   * gives red 100 at column offset 50. The channel split assumes color has no bits above 24.
   */
  private static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int color, int mode)
  {
    if (mode == 0)
    {
      g.setColor(color);
      Renderer.fillRect(g, x, y, x + width > 320 ? 320 - x : width, height);
    }
    else
    {
      int red = color >> 16;
      int green = color >> 8 & 0xFF;
      int blue = color & 0xFF;
      for (int column = x; column < (x + width > 320 ? 320 : x + width); column++)
      {
        int offset = column - x;
        g.setColor(0 + red * offset / width, 0 + green * offset / width, 0 + blue * offset / width);
        
        Renderer.drawLine(g, column, y, column, y + height > 240 ? 240 : y + height);
      }
    }
  }
  
  private static int drawTextPlain(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines)
  {
    return drawText(text, x, y, lineHeight, anchor, style, maxLines, false, false);
  }
  
  /**
   * Draws '^'-separated lines starting at y, one lineHeight apart, and returns the number of
   * lines, counting those outside the visible bands. Anchor bit 4 right-aligns and bit 2 centres
   * the fitted x, which is kept at 25 or more and used only when state 119 fits its title once
   * into pendingName.
   */
  private static int drawText(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines, boolean shadow, boolean rawSpacing)
  {
    int width = measureText(text);
    int fitX = x;
    if ((anchor & 0x4) != 0) {
      fitX = x - width;
    } else if ((anchor & 0x2) != 0) {
      fitX = x - (width >> 1);
    }
    if (fitX < 25) {
      fitX = 25;
    }
    if (gameState == 119) {
      text = title;
    }
    if ((pendingName == null) && 
      (gameState == 119)) {
      pendingName = fitText(text, fitX, 295);
    }
    if (!rawSpacing) {
      // Spacing grows by a third unless rawSpacing is set: 9 becomes 12.
      lineHeight = lineHeight * 4 / 3;
    }
    if (text == null) {
      return 0;
    }
    int length = text.length();
    int start = 0;
    int lines = 0;
    int highlighted = 0;
    while (start < length)
    {
      int end;
      if ((end = text.indexOf('^', start)) == -1) {
        end = length;
      }
      if ((y > 0) && (y < 240))
      {
        String line = text.substring(start, end);
        if ((gameState == 119) || (gameState == 121) || (gameState == 113) || (gameState == -1))
        {
          // highlighted counts the earlier lines starting with '-', so the value 1 picks the
          // second such line of a text longer than 150 characters, which gets the MIDlet-Version
          // property appended.
          if ((highlighted == 1) && (gameState != 121) && (text.length() > 150) && 
            (line != null) && (!line.equals("")) && (line.trim().charAt(0) == '-'))
          {
            line = line + " " + ((MIDlet)GloftRF17.instance).getAppProperty("MIDlet-Version");
          }
          graphics.setColor(16777215);
          // A leading '-' turns the line yellow and is dropped from what is drawn.
          if ((line.length() != 0) && (line.charAt(0) == '-'))
          {
            graphics.setColor(16776960);
            
            line = line.substring(1, line.length());
          }
        }
        if ((gameState == 119) || (gameState == 113) || (gameState == -1)) {
          if ((y >= 52) && (y <= 225 - (rowOffsets[2] << 1)))
          {
            if ((gameState == 119) || (gameState == 113)) {
              drawStringOutlined(graphics, line, x, y, 2, 2, 1);
            } else if (gameState == 121) {
              drawStringOutlined(graphics, line, x, y, 2, 1, 0);
            } else if (gameState == -1) {
              drawString(graphics, line, x, y, 2, 1, 0);
            } else {
              drawString(graphics, line, x, y, 2, 1, 0);
            }
          }
        }
        else if (gameState == 121)
        {
          if ((y >= 75) && (y <= 175)) {
            drawStringOutlined(graphics, line, x, y, 2, 1, 1);
          }
        }
        else if (maxLines == -1) {
          drawString(graphics, line, x, y, 2, anchor, style);
        } else if ((y >= cursorX) && (y <= cursorX + lineHeight * (maxLines - 1))) {
          drawString(graphics, line, x, y, 2, anchor, style);
        }
      }
      // Counted after drawing, so the current line's dash affects only the lines after it.
      if ((gameState == 119) || (gameState == 121) || (gameState == 113) || (gameState == -1))
      {
        String line = text.substring(start, end);
        if ((line != null) && (!line.equals("")) && (line.trim().charAt(0) == '-')) {
          highlighted++;
        }
      }
      y += lineHeight;
      start = end + 1;
      lines++;
    }
    return lines;
  }
  
  /**
   * Does nothing while cursorY2 is 0. The dialog renderer is created only once and reused, and it
   * is repainted only when refreshDialog is set, which is then cleared. The bar shows cursorY2 out
   * of 58.
   */
  private static void drawNotice()
  {
    if (cursorY2 == 0) {
      return;
    }
    if (refreshDialog) {
      Renderer.setClip(graphics, 0, 0, 320, 240);
    } else {
      Renderer.setClip(graphics, 0, 320 - 130, 320, 40);
    }
    if (dirty2)
    {
      fillScreen(10855847);
      dirty2 = false;
    }
    if (refreshDialog)
    {
      fillScreen(15132641);
      if (dialog == null) {
        dialog = new Renderer();
      }
      dialog.lineSpacing = 25;
      dialog.setText(getString(565));
      dialog.setScroll(0);
      dialog.paint(graphics, 0, 124, 47, 0, 0, 0);
      refreshDialog = false;
    }
    if (cursorY2 != 0) {
      drawProgressBar(0, 216, 320, cursorY2, 58);
    }
  }
  
  /**
   * Returns "" for null. Text that would run past x 295 is rewrapped to the width left from x.
   */
  private static String fitText(String text, int x, int limit)
  {
    String str = "";
    if (text == null) {
      return str;
    }
    if (x + measureText(text) > 295) {
      text = wrapText(text, 295 - x);
    }
    return text;
  }
  
  /**
   * Returns the pixel width of the widest '^'-separated segment in font 2, or the plain width when
   * there is no '^'.
   */
  private static int measureText(String text)
  {
    int pos = 0;
    int lineStart = 0;
    int widest = 0;
    if (text.indexOf('^') == -1) {
      return stringWidth(text, 2);
    }
    for (; pos < text.length(); pos++) {
      if ((text.charAt(pos) == '^') || (pos == text.length() - 1))
      {
        String str = "";
        if (lineStart < pos) {
          str = text.substring(lineStart, pos);
        }
        int lineWidth = stringWidth(str, 2);
        if (widest < lineWidth) {
          widest = lineWidth;
        }
        lineStart = pos + 1;
      }
    }
    return widest;
  }
  
  /**
   * Rewraps text to maxWidth pixels and returns it with '^' breaks. Text must be at least two
   * characters long, because scanning starts at index 1.
   */
  private static String wrapText(String text, int maxWidth)
  {
    int lineStart = 0;
    int lineEnd = 1;
    String result = "";
    int pos = 0;
    // collapse single line breaks that touch a space
    while (pos < text.length())
    {
      // A lone '^' touching a space is removed, since the space already separates the words; one
      // between two non-spaces is kept and skipped. Double '^^' paragraph breaks are never
      // touched.
      if ((pos != 0) && (pos != text.length() - 1) && 
        (text.charAt(pos - 1) != '^') && (text.charAt(pos) == '^') && (text.charAt(pos + 1) != '^'))
      {
        String head = text.substring(0, pos);
        String tail = text.substring(pos + 1, text.length());
        String separator = "";
        if ((text.charAt(pos - 1) != ' ') && (text.charAt(pos + 1) != ' '))
        {
          separator = "^";
          pos++;
        }
        text = head + separator + tail;
        continue;
      }
      pos++;
    }
    do
    {
      // The line grows one character at a time while it is narrower than maxWidth and no break is
      // reached.
      if ((stringWidth(text.substring(lineStart, lineEnd), 2) < maxWidth) && (text.charAt(lineEnd) != '^'))
      {
        lineEnd++;
      }
      else
      {
        if (text.charAt(lineEnd) != '^')
        {
          if (text.charAt(lineEnd) == ' ') {
            lineEnd--;
          }
          // On overflow, it backs up to the last space, but only while the line still contains a
          // space, so a single long word is split where it overflowed.
          for (; (lineEnd >= 0) && (text.charAt(lineEnd) != ' ') && (text.substring(lineStart, lineEnd).indexOf(' ') != -1); lineEnd--) {}
        }
        result = result + text.substring(lineStart, lineEnd) + "^";
        // The next line starts just after the break character.
        lineEnd = (lineStart = lineEnd + 1) + 1;
      }
    } while (lineEnd < text.length());
    int length = text.length();
    return result + text.substring(lineStart, length);
  }
  
  /**
   * Draws the tip screen while flashTimer is nonzero. The tip is string keyBuffer[0] + 321,
   * wrapped to 288 pixels. The tip moves down 9 pixels for each line it has below three, so short
   * tips stay centred. A progress bar of flashTimer out of 38 appears while flashTimer is below
   * 38.
   */
  private static void drawSummary()
  {
    if (flashTimer == 0) {
      return;
    }
    drawFill();
    if (dialog == null)
    {
      if (!debugEnabled)
      {
        Renderer.fillTriangle(graphics, 287, 236, 331, 125, 355, 125);
        Renderer.fillTriangle(graphics, 343, 151, 287, 237, 310, 237);
        Renderer.fillTriangle(graphics, 288, 237, 321, 156, 338, 159);
      }
      else
      {
        Renderer.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
        Renderer.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
        Renderer.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
      }
      if (!debugEnabled) {}
    }
    else
    {
      hudRenderer.paint(graphics, 0, 124, 50, 0, 0, 0);
    }
    refreshDialog = false;
    drawString(graphics, getString(250), 160, 74 + rowOffsets[2] / 2 - 15 + 2, 2, 2, 0);
    graphics.setColor(5265777);
    Renderer.fillRect(graphics, 80, 74 + rowOffsets[2] / 2 - 15 + 7 + 13, 160, 2);
    
    int tip = keyBuffer[0];
    String str = wrapText(getString(tip + 321), 288);
    drawTextPlain(str, 158, 88 + (3 - countLines(str)) * 9 + 16, 9, 2, 0, -1);
    // The two character names are shown only for negative flashTimer, outside gameMode3 10 and
    // menuModes 2 and 6, and only once the first name is set.
    if ((gameMode3 != 10) && (menuMode != 2) && (menuMode != 6) && (flashTimer < 0) && (characterNames[0] != null)) {
      drawString(graphics, characterNames[0] + " " + getString(431) + " " + characterNames[1], 160, 139, 2, 2, 0);
    }
    if (flashTimer < 38) {
      drawProgressBar(69, 155, 181, flashTimer, 38);
    }
    if ((levelData != null) && (tip < levelData.length) && (levelData[tip] != null)) {
      return;
    }
  }
  
  /**
   * Fills value / max of the bar, with value capped at max. Example: value 19, max 38, width 181
   * gives 90 pixels.
   */
  private static void drawProgressBar(int x, int y, int width, int value, int max)
  {
    Renderer.setClip(graphics, 0, 0, 320, 240);
    // While the game runs, the bar is 16 pixels high inside a black border one pixel wider on each
    // side; otherwise it is a thin grey bar with its fill inset by one pixel each side.
    if (gameRunning)
    {
      graphics.setColor(0);
      Renderer.fillRect(graphics, x - 1, y - 1, width + 2, 20);
      
      graphics.setColor(16777215);
      if (value > max) {
        value = max;
      }
      Renderer.fillRect(graphics, x, y + 1, value * width / max, 16);
      return;
    }
    graphics.setColor(8359057);
    Renderer.fillRect(graphics, x, y, width, 8);
    Renderer.fillRect(graphics, x - 1, y + 1, width + 2, 6);
    graphics.setColor(16777215);
    if (value > max) {
      value = max;
    }
    Renderer.fillRect(graphics, x + 1, y + 1, value * width / max - 2, 6);
  }
}
