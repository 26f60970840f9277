/*
 * Drives a menu canvas: it draws a striped list of rows from rowData, tab buttons with hover and
 * tap handling, a clipped progress bar, and a slot-pairing flow. All of these share static state
 * rather than passing values. graphics is the target for every draw call. hoveredButton and
 * selectedButton link touch input to button drawing. stage, currentSlot, targetSlot and slots
 * carry the pairing flow from updateMoveSelection to confirmSelection. applyTypeConfig and
 * getTableValue both write tableRow, tableBlock and tableColumn, and getTableValue then reads
 * valueTable with them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static String message;
  public static int mode;
  private static long lastTime;
  public static long frameTime;
  private static long elapsedTime;
  private static Graphics graphics;
  private static int tableBlock;
  private static int tableColumn;
  private static int tableRow;
  private static int setupState;
  private static boolean pendingAction;
  private static Image backImage;
  private static Image frontImage;
  private static Image spriteImage;
  private static boolean pendingUpdate;
  private static int scrollX;
  private static int scrollY;
  private static int cursorX;
  private static int cursorY;
  private static int frameCount;
  private static int tick;
  private static int delay;
  private static int step;
  private static int phase;
  private static int level;
  private static int[] selection;
  public static boolean active;
  private static boolean touchHandled;
  private static boolean repaintNeeded;
  private static int touchState;
  public static int menuLayout;
  public static int subState;
  protected static int viewState;
  private static int rowCount;
  private static byte[] rowData;
  public static String[][] names;
  public static byte[] entryData;
  private static byte[] pairTable;
  private static byte[] pairOffsets;
  private static short[] pairLengths;
  private static byte[] slots;
  private static int stage;
  private static int currentSlot;
  private static int targetSlot;
  private static byte lockMode;
  private static boolean restricted;
  private static int slotCount;
  private static int saveIndex;
  private static boolean unlocked;
  private static byte[] slotOrder;
  private static int lastSlot;
  private static byte[][] valueTable;
  private static int hoveredButton;
  private static int selectedButton;
  private static boolean buttonPressed;

  // Each row of rowData holds six bytes
  private static void drawListItems()
  {
    // The comparison is drawn first so the rows are painted over it.
    drawTeamComparison();
    int count = rowCount;
    for (int row = 0; row < count; row++)
    {
      // Byte 2 picks both the names table and the drawing side; it is copied into side so that the
      // byte 0 check below can override it.
      byte side = rowData[(row * 6 + 2)];
      String str = "";
      // Only odd rows get a filled band, which stripes every other 13-pixel row starting at y 81.
      if (row % 2 != 0)
      {
        graphics.setColor(6713241);
        Renderer.fillRect(graphics, 5, 81 + row * 13, 310, 13);
      }
      // When byte 2 is 0, byte 1 is matched against byte 8 of each 14-byte entryData record, and
      // the name at the first matching index of names[0] is used. If none of the 16 records match,
      // no name is added. Otherwise byte 1 indexes names[1] directly.
      if (rowData[(row * 6 + 2)] == 0)
        for (int i = 0; i < 16; i++)
        {
          if (rowData[(row * 6 + 1)] != entryData[(0 + i * 14 + 8)])
            continue;
          str = new StringBuffer().append(str).append(names[0][i]).append(" ").toString();
          break;
        }
      else
          str = new StringBuffer().append(str).append(names[1][rowData[(row * 6 + 1)]]).append(" ").toString();
      // Byte 3 set to -1 appends text 216, and -2 appends nothing. Any other value is appended
      // with an apostrophe, so 45 yields "Name  45'".
      if (rowData[(row * 6 + 3)] == -1)
        str = new StringBuffer().append(str).append(getText(216)).toString();
      else if (rowData[(row * 6 + 3)] != -2)
          str = new StringBuffer().append(str).append(" ").append(rowData[(row * 6 + 3)]).append("'").toString();
      // When byte 0 differs from byte 2, the row moves to Teams.changedSide and gets text 430 in
      // parentheses.
      if (rowData[(row * 6)] != rowData[(row * 6 + 2)])
      {
        side = (byte)Teams.changedSide;
        str = new StringBuffer().append(str).append("(").append(getText(430)).append(")").toString();
      }
      // Rows on the player side are anchored at x 32 with alignment 1, and all others at x 291
      // with alignment 4.
      drawText(graphics, str, side == Teams.playerSide ? 32 : 291, 83 + row * 13, 2, side == Teams.playerSide ? 1 : 4, 1);
    }
  }

  private static void drawTabButtons(int highlighted)
  {
    // Button 3 falls to the default case and draws nothing, so this three-entry array is never
    // read past index 2.
    int[] labels = { 702, 703, 704 };
    for (int button = 0; button < 4; button++)
    {
      int color = 16777215;
      // Frame 155 marks a highlighted or hovered button, and 156 marks the rest.
      int frame = (button != highlighted) && (button != hoveredButton) ? 156 : 155;
      switch (button)
      {
      default:
        break;
      case 0:
        if (menuLayout == 1)
          drawLabel(color, 85, 197, 60, labels[button], 5, -5, GameObject.current.sprites, frame, 0, 0);
        else
          drawLabel(color, 30, 197, 57, labels[button], 5, -5, GameObject.current.sprites, frame, 0, 0);
        break;
      case 1:
        if (menuLayout == 1)
          drawButton(color, 175, 197, 0, 0, 0, labels[button], 22, 3, GameObject.current.sprites, frame, 0, 0, false);
        else
          drawButton(color, 120, 197, 0, 0, 0, labels[button], 22, 3, GameObject.current.sprites, frame, 0, 0, false);
        break;
      case 2:
        // In layout 1 the third position draws a blank button at x 156 (2 * 80 - 4) in place of a
        // labelled one.
        if (menuLayout == 1)
          drawBlankButton(color, 0 + button * 80 - 4, 195, 0, 0, 0, -1, 0, 0);
        else
          drawButton(color, 210, 197, 0, 0, 0, labels[button], 15, 3, GameObject.current.sprites, frame, 0, 0, false);
      }
    }
  }

  private void handleMenuButtons()
  {
    // Layout 1 has two 80x17 buttons at x 81 and 171, and the other layout has three at x 25, 115
    // and 205, all at y 195. hoveredButton is -1 when none is under the pointer.
    if (menuLayout == 1)
    {
      if (isHovered(81, 195, 80, 17))
        hoveredButton = 0;
      else if (isHovered(171, 195, 80, 17))
        hoveredButton = 1;
      else
        hoveredButton = -1;
      for (int i1 = 0; i1 < 2; i1++)
        if (isTapped(25 + i1 * 90 + 56, 195, 80, 17))
        {
          // The sound plays only when the tap changes the selection.
          if (selectedButton != i1)
            playSound(14);
          touchHandled = true;
          repaintNeeded = true;
          touchState = 2;
          selectedButton = i1;
          buttonPressed = true;
          // The tap is passed on as key code -252 after selectedButton and the flags are set, so
          // key handling sees the new selection.
          keyPressed(-252);
        }
    }
    else
    {
      if (isHovered(25, 195, 80, 17))
        hoveredButton = 0;
      else if (isHovered(115, 195, 80, 17))
        hoveredButton = 1;
      else if (isHovered(205, 195, 80, 17))
        hoveredButton = 2;
      else
        hoveredButton = -1;
      for (int i1 = 0; i1 < 3; i1++)
        if (isTapped(25 + i1 * 90, 195, 80, 17))
        {
          if (selectedButton != i1)
            playSound(14);
          touchHandled = true;
          repaintNeeded = true;
          touchState = 2;
          selectedButton = i1;
          buttonPressed = true;
          keyPressed(-252);
        }
    }
  }

  private static void drawProgressBar(int x, int y, int percent)
  {
    GameObject.current.sprites.drawFrame(graphics, 119, x, y, 0, 0, 0);
    // The clip width scales the 53-pixel bar, so 50 percent shows 26 pixels, starting 26 pixels
    // left of x. Frame 120 shows only inside that clip, over frame 119.
    Renderer.setClip(graphics, x - 26, y, percent * 53 / 100, 10);
    GameObject.current.sprites.drawFrame(graphics, 120, x, y, 0, 0, 0);
    // The full 320x240 clip is restored so that later drawing is not cut off.
    Renderer.setClip(graphics, 0, 0, 320, 240);
  }

  // Stages 0-2 pair slots by fixed rules; stages 3-6 look the partner up in the pair table
  private static void updateMoveSelection()
  {
    // Pairs each even slot with the next one, so 4 and 5 pair.
    if (stage == 0)
      targetSlot = currentSlot + (currentSlot % 2 == 0 ? 1 : -1);
    else if (stage == 1)
    {
      // Swaps the halves of each group of four: slot 5 (5 % 4 / 2 = 0) pairs with 7, and slot 6
      // pairs with 4.
      if (currentSlot % 4 / 2 == 0)
        targetSlot = ((byte)(currentSlot + 2));
      else
        targetSlot = ((byte)(currentSlot - 2));
    }
    else if (stage == 2)
      targetSlot = ((byte)((currentSlot >> 2 << 2) + 3 - currentSlot % 4));
    else if (stage < 7)
    {
      // With restricted set, stages 3-6 go to state 112 unless saveIndex is 2 and unlocked is
      // true.
      if ((restricted) && ((saveIndex != 2) || ((saveIndex == 2) && (!unlocked))))
      {
        setState(112);
        return;
      }
      int i1 = 0;
      // Scans this stage's run of pairTable, of length pairLengths[7 - stage], for currentSlot.
      // The partner is the adjacent entry: the next one for an even position, the previous one for
      // an odd position.
      while ((i1 < pairLengths[(7 - stage)]) && (pairTable[(pairOffsets[(stage - 3)] + i1)] != currentSlot))
        i1++;
      targetSlot = pairTable[(pairOffsets[(stage - 3)] + i1 + (i1 % 2 == 0 ? 1 : -1))];
    }
    else if (stage == 7)
    {
      // Stage 7 ends the flow. With lockMode 1 it goes to state 112; otherwise it resets stage to
      // -1, records the choice and saves under "cl_sav" plus saveIndex, such as cl_sav2.
      if (lockMode == 1)
      {
        setState(112);
        return;
      }
      stage = -1;
      setState(113);
      recordChoice();
      syncRecordStore(true, new StringBuffer().append("cl_sav").append(saveIndex).toString());
      syncSaveData(true);
      return;
    }
    // The partner becomes selection[1] and its unit is loaded; key mask 8192 or 256 advances to
    // state 114.
    selection[1] = targetSlot;
    loadUnit(1, slots[selection[1]], 0);
    if ((isKeyPressed(8192)) || (isKeyPressed(256)))
      setState(114);
  }

  private static void confirmSelection()
  {
    // The last stage is slotCount / 2 - 1, so 16 slots end at stage 7.
    if (stage == (slotCount >> 1) - 1)
    {
      sortUnits();
      // Slots at slotOrder 14 and 15 trade units with 17 and 16. The current unit is remembered by
      // value and found again, so the selection follows it to its new slot.
      byte first = slots[slotOrder[14]];
      byte second = slots[slotOrder[15]];
      byte current = slots[currentSlot];
      slots[slotOrder[14]] = slots[slotOrder[17]];
      slots[slotOrder[15]] = slots[slotOrder[16]];
      slots[slotOrder[17]] = first;
      slots[slotOrder[16]] = second;
      for (int i1 = 0; i1 < slotCount; i1++)
        if (current == slots[i1])
        {
          selection[0] = i1;
          currentSlot = i1;
          break;
        }
      // Clears counters, the board, the stage and the pending flags before the next round.
      clearCounters();
      resetBoard();
      stage = 0;
      setupState = 0;
      pendingAction = false;
      pendingUpdate = false;
      // lastSlot 0 goes straight to state 113. 14 or 15 set setupState to -1, and 16 or 17 set it
      // to 2. Any other value keeps 0 and goes to state 123.
      if (lastSlot == 0)
      {
        setupState = 1;
        setState(113);
        recordChoice();
        return;
      }
      if ((lastSlot == 14) || (lastSlot == 15))
        setupState = -1;
      if ((lastSlot == 16) || (lastSlot == 17))
        setupState = 2;
      setState(123);
      return;
    }
    // Stage 0 builds a path where the other stages sort units, and both then continue to state
    // 114.
    if (stage == 0)
    {
      buildPath();
      setState(114);
      return;
    }
    sortUnits();
    setState(114);
  }

  private static void applyTypeConfig(int type)
  {
    // Only sets the shared indices. Readers use them as valueTable[tableRow][tableColumn +
    // tableBlock * 5], so each block spans five columns; type 2 gives row 1, index 2 + 15 = 17.
    switch (type)
    {
    case 0:
      tableRow = 1;
      tableBlock = 2;
      tableColumn = 4;
      break;
    case 1:
      tableRow = 0;
      tableBlock = 0;
      tableColumn = 4;
      break;
    case 2:
      tableRow = 1;
      tableBlock = 3;
      tableColumn = 2;
      break;
    case 3:
      tableRow = 1;
      tableBlock = 3;
      tableColumn = 1;
      break;
    case 4:
      tableRow = 1;
      tableBlock = 3;
      tableColumn = 0;
      break;
    case 5:
      tableRow = 0;
      tableBlock = 1;
      tableColumn = 0;
      break;
    case 6:
      tableRow = 0;
      tableBlock = 2;
      tableColumn = 0;
      break;
    case 7:
      tableRow = 0;
      tableBlock = 0;
      tableColumn = 2;
      break;
    case 8:
      tableRow = 0;
      tableBlock = 3;
      tableColumn = 0;
      break;
    case 9:
      tableRow = 0;
      tableBlock = 3;
      tableColumn = 4;
      break;
    default:
      tableRow = 0;
      tableBlock = 1;
      tableColumn = 0;
    }
  }

  private static int getTableValue(int type)
  {
    // Overwrites the same shared indices with its own mapping, so a later read sees these values
    // and not the ones from applyTypeConfig. Types 0 and 1 map alike.
    switch (type)
    {
    case 0:
      tableRow = 1;
      tableBlock = 3;
      tableColumn = 0;
      break;
    case 1:
      tableRow = 1;
      tableBlock = 3;
      tableColumn = 0;
      break;
    case 2:
      tableRow = 0;
      tableBlock = 2;
      tableColumn = 0;
      break;
    case 3:
      tableRow = 0;
      tableBlock = 1;
      tableColumn = 0;
      break;
    case 4:
      tableRow = 0;
      tableBlock = 0;
      tableColumn = 2;
      break;
    case 5:
      tableRow = 0;
      tableBlock = 3;
      tableColumn = 2;
      break;
    case 6:
      tableRow = 0;
      tableBlock = 3;
      tableColumn = 4;
      break;
    case 7:
      tableRow = 0;
      tableBlock = 4;
      tableColumn = 0;
      break;
    case 8:
      tableRow = 0;
      tableBlock = 0;
      tableColumn = 1;
      break;
    default:
      tableRow = 0;
      tableBlock = 1;
      tableColumn = 0;
    }
    // Type 6 reads valueTable[0][4 + 15] = [0][19], type 7 reads [0][20], and the default case
    // reads [0][5].
    return valueTable[tableRow][(tableColumn + tableBlock * 5)];
  }
}
