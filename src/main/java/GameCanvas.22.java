/*
 * Holds the shared state and static helpers for a game canvas: fixed-point distance and geometry
 * math, a bounded random helper, loading of team and unit records from a packed resource, a
 * per-turn event log, and sound playback. Data flows from readResource into bufferY, which
 * loadUnit, loadNames, loadLevels, findSkillSlot and decodeString then read at fixed offsets: team
 * records of 14 bytes from 92, unit records from 1380, and text from 17572. loadUnit fills
 * tileData2, labels, unitStats and sprite slots through GraphicsUtil.buildSprite, and
 * fillTurnRecord later reads tileData2 and labels to log turns. For sound, loadSounds splits a
 * resource into clips with MIME types, playSound drives one shared Player, and stopSound releases
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member is static, so all methods work on one shared game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String message;
    private static long startTime2;
    private static long elapsedTime3;
    private static String[] kitSoundPaths;
    private static int[] glyphCodes;
    private static int[] frameHeights;
    private static byte[][] defaultLayout;
    private static int[] counters;
    private static final byte[] keyTable2;
    public static int gameState;
    private static int itemCount;
    private static int dialogType;
    private static int scrollOffset;
    private static int finishTicks;
    private static Image backgroundImage;
    private static Image iconImage;
    private static Image iconImage2;
    private static Graphics backGraphics;
    private static Graphics offscreenGraphics;
    private static String title;
    public static int activeSide2;
    public static byte[] answerIndexes;
    public static byte[] cellFlags2;
    public static byte[] checksumB;
    private static byte[][] mapData;
    private static byte[][] shortsData;
    private static String statusText;
    private static byte flags;
    static boolean autoPlay2;
    public static int homeScore;
    public static int awayScore;
    public static boolean cheatEnabled;
    public static int gameMode3;
    public static int elapsedMinutes;
    private static int cursorCol;
    private static InputStream dataStream;
    private static short headerShort;
    private static short[] blockStarts;
    private static GraphicsUtil[] sprites;
    private static Image[] frameImages;
    /**
     * Passed to GraphicsUtil.buildSprite as the boolean bonusLevel == 1.
     */
    private static int bonusLevel;
    /**
     * Must be set before randomRange is first called.
     */
    private static Random random;
    public static short[][] cardCounts;
    private static int cardTotal;
    /**
     * Turn log with six bytes per entry and room for 100 entries. Byte 0 holds the event, 1 the
     * unit's class or index, 2 the side, 3 the minute or a marker, 4 cursorCol and 5 the partner's
     * index.
     */
    private static byte[] stateBytes;
    /**
     * Raw contents of resource /d. The first 92 bytes hold one byte per team record, followed by
     * 92 team records of 14 bytes (92 + 92 * 14 = 1380), and then the unit records.
     */
    private static byte[] bufferY;
    private static int[] blockSizes;
    private static String[] labels3;
    private static String[] longNames;
    static String[] characterNames;
    public static String[][] labels;
    public static String[] classNames;
    private static byte[][] unitStats;
    /**
     * Fourteen bytes per unit and 16 units per slot, so unit i of slot s starts at (s * 16 + i) *
     * 14. After loadUnit, byte 8 holds the unit's index and byte 9 its sprite slot.
     */
    public static byte[] tileData2;
    private static int[] unitLevels;
    private static byte[] dialogBytes;
    /**
     * While true, decodeString maps plain bytes into the U+0400 block. It is switched on only
     * around the decodeString calls for team and cell names.
     */
    private static boolean decodingWide;
    /**
     * playSound plays indexes 7, 8, 9, 12, 13 and 16 only while this is true.
     */
    private static boolean autoPlay;
    /**
     * playSound plays every index outside 7, 8, 9, 12, 13 and 16 only while this is true.
     */
    private static boolean hasBonus3;
    /**
     * One player shared by all sounds. It is null when nothing is loaded.
     */
    private static Player player;
    private static byte[][] soundData;
    /**
     * Index of the sound last started. stopSound is the only place that resets it to -1.
     */
    public static int coinCount2;
    private static String[] soundTypes;
    public static int gameMode;
    private static byte[][] cellStats;
    /**
     * Index of the team record for each cell. A value of -1 makes loadNames skip that cell.
     */
    private static byte[] iconIndex;
    private static int cellCount;
    private static byte[][] colorTable2;

    /*
     * Limits var to the range [min, max].
     */
    public static int clamp(int var, int min, int max) {
        // Tests max first. For example, clamp(5, 0, 3) gives 3 and clamp(-2, 0, 3) gives 0.
        return var > max ? max : var < min ? min : var;
    }

    /*
     * Returns a pseudo-random number between min and max, both included. The
     * bounds may be given in either order.
     */
    public static int randomRange(int min, int max) {
        if (max == min)
            return min;

        // Swapping the bounds lets callers pass them in either order.
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        // The remainder spans max - min + 1 values. For example, min 3 and max 5 give 0..2 and
        // then 3..5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /*
     * Approximates the length of the vector (dx, dy) from its larger and
     * smaller component (alpha max plus beta min).
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // min is the smaller magnitude, and the sum dx + dy already contains the larger one.
        int min = dx > dy ? dy : dx;
        // The result equals max plus about 3/8 of min. For example, dx 4 and dy 3 give 7 - 1 - 0 +
        // 0 = 6, where the true length is 5.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /*
     * Approximates the length of the vector (dx, dy) as about 0.96 * max +
     * 0.4 * min, computed with shifts in 8-bit fixed point.
     */
    public static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }
        int tmp;
        // Swaps so that dx holds the larger magnitude.
        if (dx < dy) {
            tmp = dx;
            dx = dy;
            dy = tmp;
        }

        // The dx terms add up to 246/256 and the dy terms to 102/256. For example, dx 4 and dy 3
        // give (984 + 306) >> 8 = 5.
        tmp = (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1)
                + (dy << 7) - (dy << 5) + (dy << 3) - (dy << 1);
        return tmp >> 8;
    }

    /*
     * Square root by Newton's iteration for a value with 8 fractional bits:
     * x_next = 1/2 (x_current + z / x_current). Stops once a step changes the
     * guess by less than 256.
     */
    public static int integerSqrt(int x) {
        // Zero returns at once, so the first division never divides by zero.
        if (x == 0)
            return 0;
        int guess = x;
        while (true) {
            // Shifting the quotient left by 8 keeps it in the same 8-bit fixed point as guess.
            int next = (guess + ((x / guess) << 8)) >> 1;
            int error;
            if (guess >= next) {
                error = guess - next;
            } else {
                error = next - guess;
            }
            // A step of less than 256, one whole unit, ends the loop. The guess from before that
            // step is returned, not next.
            if (error < 256)
                return guess;
            guess = next;
        }
    }

    /*
     * Length of the vector (dx, dy) from the fixed-point square root.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // (dx >> 8) * dx is dx squared divided by 256, so the sum keeps 8 fractional bits, which
        // matches integerSqrt. For example, dx = 3 << 8 = 768 gives 3 * 768 = 2304 = 9 << 8.
        return integerSqrt(((dx >> 8) * dx) + ((dy >> 8) * dy));
    }

    /*
     * Converts the offsets (x, y) to isometric axes and returns their
     * approximate length through approxDistance.
     */
    public static int toIsoDepth(int x, int y) {
        // depth + depth/2 + depth/4 scales depth by 1.75. For example, x 0 and y 672 give depth
        // 627 and axes (-313, 1096), which approxDistance turns into 1214.
        int depth = y * 627 / 672;
        return approxDistance(y * -313 / 672 + x * 1293 / 1056,
                depth + (depth >> 1) + (depth >> 2));
    }

    /*
     * Tells whether the line through (x, y) perpendicular to the segment from
     * (x1, y1) to (x2, y2) separates the two end points.
     */
    public static boolean sameSide(int x, int y, int x1, int y1, int x2, int y2) {
        int yMinusyy = y1 - y2;
        int xMinusxx = x1 - x2;
        // With this offset, z is the dot product of (x1 - x2, y1 - y2) with (x1 - x, y1 - y), and
        // z2 is the same product with (x2 - x, y2 - y).
        int offset = x2 * x - x1 * x + y2 * y - y1 * y;
        int z = xMinusxx * x1 + yMinusyy * y1 + offset;
        int z2 = xMinusxx * x2 + yMinusyy * y2 + offset;
        // The result is true when exactly one product is positive. For segment (0,0)-(10,0) and
        // point (5,3), z = 50 and z2 = -50, so it is true. A zero counts as not positive, so a
        // point level with (x1, y1) gives false and one level with (x2, y2) gives true.
        return (z > 0) ^ (z2 > 0);
    }

    /*
     * Function that determines if a point is near a line segment
     */
    public static boolean isNearSegment(int x, int y, int x1, int y1, int x2,
            int y2, int distFromLine) {

        // An end point is accepted here because the projection test below would reject a point
        // level with (x1, y1).
        if ((x == x1 && y == y1) // is it an endpoint?
                || (x == x2 && y == y2))
            return true;

        int yMinusyy = y1 - y2;
        int xMinusxx = x1 - x2;
        int x2y1 = x2 * y1;
        int xy2 = x1 * y2;
        int offset = x2 * x - x1 * x + y2 * y - y1 * y;
        // same test as sameSide
        int z = xMinusxx * x1 + yMinusyy * y1 + offset;
        int z2 = xMinusxx * x2 + yMinusyy * y2 + offset;
        boolean sameSide = (z > 0) ^ (z2 > 0);

        if (sameSide)// if not on the segment it can't be near...
        {
            /*
             * The cross product is the distance to the line times the length
             * of the segment, so it is compared with distFromLine times the
             * approximate length.
             */
            if (Math.abs((yMinusyy * x) - (xMinusxx * y) - x2y1 + xy2)
                    <= distFromLine * GameCanvas.approxDistance(xMinusxx,
                            yMinusyy))
                return true;
            else
                return false;
        }
        return false;
    }

    public static void incrementCount(int row, int col) {
        // There is no bounds check, so cardCounts must already cover row and col.
        cardCounts[row][col]++;
    }

    public static void fillTurnRecord(int what) {
        // Counts every call, including the ones dropped once the log is full.
        cardTotal++;
        Unit temp;
        // Picks the unit the entry describes: the shown unit in mode 99, else the active unit,
        // else the hint unit when the selected unit has class 0 and the hint's owner is on side
        // what, else the selected unit. The result must not be null, since temp.owner is read
        // below.
        if (gameMode3 == 99)
            temp = GameState.shownUnit;
        else if (Unit.activeUnit != null)
            temp = Unit.activeUnit;
        else if (Unit.selectedUnit != null && Unit.selectedUnit.classIndex == 0
                && Unit.showHint != null && Unit.showHint.owner.side == what)
            temp = Unit.showHint;
        else {
            temp = Unit.selectedUnit;
        }
        int slot;
        // Не более 100 записей, по 6 байт на запись
        if ((slot = GameState.firstSide.turnCount + GameState.secondSide.turnCount - 1) >= 100)
            return;
        stateBytes[slot * 6] = (byte) what;
        stateBytes[slot * 6 + 2] = (byte) temp.owner.side;
        // Modes 3 and 4 add 90 to the minute. Mode 99 stores -2 or -1 depending on autoPlay2. All
        // other modes store the minute as it is.
        if (gameMode3 == 3 || gameMode3 == 4)
            stateBytes[slot * 6 + 3] = (byte) (elapsedMinutes + 90);
        else if (gameMode3 == 99)
        {
            if (autoPlay2)
                stateBytes[slot * 6 + 3] = -2;
            else
                stateBytes[slot * 6 + 3] = -1;
        } else
            stateBytes[slot * 6 + 3] = (byte) (elapsedMinutes);
        stateBytes[slot * 6 + 4] = (byte) (cursorCol);
        // The limits are indexed by gameMode3 - 1. For example, mode 2 with 95 minutes stores 90
        // and a cursor of 0, and mode 4 stores 30 + 90 = 120.
        int interval[] = { 45, 90, 15, 30 };
        // Время, достигшее предела режима, записывается как сам предел
        if (gameMode3 >= 1 && gameMode3 <= 4
                && elapsedMinutes >= interval[gameMode3 - 1]) {
            stateBytes[slot * 6 + 3] = (byte) (interval[gameMode3 - 1] + (gameMode3 >= 3 ? 90 : 0));
            stateBytes[slot * 6 + 4] = 0;
        }
        // Определение класса персонажа
        if (temp.owner.side == 0) {
            stateBytes[slot * 6 + 5] = -1; // значение по умолчанию.
            for (int i = 0; i < 16; i++) {
                if (classNames[temp.classIndex] == labels[0][i]) {
                    stateBytes[slot * 6 + 1] = tileData2[i * 14 + 8];
                }
                if (Unit.partnerUnit != null && classNames[Unit.partnerUnit.classIndex] == labels[0][i]
                        && Unit.partnerUnit != temp) {
                    stateBytes[slot * 6 + 5] = tileData2[i * 14 + 8];
                }
            }
        } else
            stateBytes[slot * 6 + 1] = (byte) (temp.classIndex);
    }

    private static void loadDataBlock() {
        // Allocates a fresh buffer on every call, discarding any earlier contents.
        bufferY = new byte[119000];

        readResource("/d", bufferY);

        if (labels3 == null)
            labels3 = new String[92];

        for (int i = 0; i < 92; i++)
        {
            // Each label is the three bytes after a record's name offset and length, decoded with
            // the platform's default charset.
            labels3[i] = new String(bufferY, 92 + i * 14 + 3, 3);
        }
    }

    private static void loadNames() {
        // Allocated once, so cellCount must not grow after the first call.
        if (longNames == null)
            longNames = new String[cellCount];
        int offset;
        for (int i = 0; i < cellCount; i++) {
            // load a class name
            if (iconIndex[i] != -1) {
                // The first two bytes of a team record give the text offset, and the third gives
                // the length.
                offset = 92 + 14 * iconIndex[i];
                short nameOffset = GameCanvas.readShort(bufferY, offset);
                offset += 2;
                byte nLen = bufferY[offset];
                decodingWide = true;
                longNames[i] = decodeString(nameOffset, nLen);
                decodingWide = false;
            }
        }
    }

    private static void loadLevels() {
        if (bufferY == null)
            loadDataBlock();
        for (int i = 0; i < cellCount; i++) {
            // Reads from the first 92 bytes of the buffer, one byte per team record, using the
            // cell's record index.
            cellStats[i][0] = (byte) bufferY[iconIndex[i]];
        }
    }

    public static void refreshUnitAttributes() {
        for (int i = 0; i < 16; i++) {
            // Copies byte 9 of the first slot's 16 units, which loadUnit has just set to sprite
            // slot numbers.
            unitLevels[i] = tileData2[i * 14 + 9];
        }
    }

    private static int terrainBonus(int i, int terrain) {
        // For terrain 6, i values 0-3 give 0, 4-6 give 1, 7-10 give 2 and 11 or more give 3. For
        // terrain 7, i = 12 gives 2. Any other terrain gives 0.
        if (terrain == 6) {
            if (i < 7)
                return (i > 3 ? 1 : 0);
            else
                return (i > 10 ? 3 : 2);
        } else if (terrain == 7)
            return i / 5;
        return 0;
    }

    private static int averageColor(int i) {
        // Integer mean of the row's first three entries. Java bytes are signed, so entries above
        // 127 count as negative.
        return ((colorTable2[i][0] + colorTable2[i][1] + colorTable2[i][2]) / 3);
    }

    private static void initSlot(int slot) {
        int cnt = blockSizes[slot];
        mapData[slot] = new byte[cnt];
        shortsData[slot] = new byte[cnt];
        // Both arrays start as the identity order 0..cnt-1.
        for (byte i = 0; i < cnt; i++) {
            mapData[slot][i] = i;
            shortsData[slot][i] = i;
        }
        if (answerIndexes == null)
            answerIndexes = new byte[6 * 2];
        for (byte i = 0; i < 6; i++) {
            answerIndexes[i + slot * 6] = -1;
        }
        cellFlags2[slot] = checksumB[slot] = 3;
    }

    private static void loadUnit(int slot, int rowIndex, int team) {
        // Resets the slot's orders, answers and flags before the record is read.
        initSlot(slot);
        int offset = 92 + rowIndex * 14;
        if (bufferY == null)
            loadDataBlock();
        int i;
        short nameOffset = GameCanvas.readShort(bufferY, offset);
        offset += 2;
        byte nLen = bufferY[offset++];
        decodingWide = true;
        characterNames[slot] = decodeString(nameOffset, nLen);
        decodingWide = false;
        // Skips the three bytes that loadDataBlock reads into labels3, landing on the four packed
        // bytes.
        offset += 3;
        // four bytes, each holding two 4-bit values
        int skin = (bufferY[offset++] & 0xff);
        int h2 = skin >> 4;
        int h3 = skin & 0xf;
        int skinColorTable = (bufferY[offset++] & 0xff);
        int h4 = skinColorTable >> 4;
        int h5 = skinColorTable & 0xf;
        int paletteID1 = (bufferY[offset++] & 0xff);
        int h6 = paletteID1 >> 4;
        int h7 = paletteID1 & 0xf;
        int colorTable = (bufferY[offset++] & 0xff);
        int h8 = colorTable >> 4;
        int h9 = colorTable & 0xf;
        // Slot 0 scores go to the first side and all other slots to the second side.
        if (slot == 0) {
            homeScore = bufferY[offset++];
            GameState.firstSide.setScore(homeScore);
        }
        else {
            awayScore = bufferY[offset++];
            GameState.secondSide.setScore(awayScore);
        }

        // team 0 uses the high nibbles, the other team the low ones
        if (team == 0) {
            dialogBytes[slot] = (byte) h2;
            GraphicsUtil.buildSprite(slot, 19, h2, h4, h6, 19, 19, false,
                    bonusLevel == 1, h8, 0);
        } else {
            dialogBytes[slot] = (byte) h3;
            GraphicsUtil.buildSprite(slot, 19, h3, h5, h7, 19, 19, false,
                    bonusLevel == 1, h9, 0);
        }
        byte flags;
        int ind;
        byte elevCh = 0;
        byte terrainCh = 0;
        byte moveAllowed = 0;
        // 16 unit records of 11 bytes each, 14 bytes per unit in tileData2
        for (i = 0; i < 16; i++) {
            // Unit i of this slot starts at the same place as the (slot * 16 + i) * 14 layout.
            ind = (slot * 16) * 14 + i * 14;
            // read name
            int pos = 1380 + 11 * ((rowIndex << 4) + i);
            nameOffset = GameCanvas.readShort(bufferY, pos);
            pos += 2;
            int b0 = bufferY[pos] & 0xff;
            // The high nibble gives the name length, where 0 stands for 16, and the low nibble
            // ends up in tileData2 byte 7.
            nLen = (byte) (b0 >> 4);
            if (nLen == 0)
                nLen = 16;
            pos++;
            labels[slot][i] = decodeString(nameOffset, nLen);
            tileData2[ind + 2] = bufferY[pos];
            tileData2[ind + 3] = bufferY[++pos];
            tileData2[ind + 1] = bufferY[++pos];
            tileData2[ind] = bufferY[++pos];
            tileData2[ind + 12] = bufferY[++pos];
            // For example, byte 3 = 5 and byte 12 = 4 give 44, which is 4 remainder 8, so the
            // result is 5. A value of 40 gives 4 remainder 4, which also rounds up to 5.
            int speed = (tileData2[ind + 3] << 3) + tileData2[ind + 12];
            int rounded = speed / 9;
            if (speed % 9 >= 4)
                rounded++; // round up from a remainder of 4/9
            tileData2[ind + 13] = (byte) rounded;
            tileData2[ind + 10] = bufferY[++pos];
            tileData2[ind + 11] = bufferY[++pos];
            tileData2[ind + 7] = (byte) (b0 & 0xf);
            pos++;
            elevCh = (byte) ((bufferY[pos] >> 6) & 3);
            terrainCh = (byte) ((bufferY[pos] >> 2) & 3);
            moveAllowed = (byte) (bufferY[pos] & 3);
            // Source bits 7-6 stay at 7-6, bits 3-2 move to 5-4, and bits 1-0 move to 3-2. The
            // second loop below reads them back from these positions.
            tileData2[ind + 9] = (byte) (elevCh << 6 | terrainCh << 4
                    | moveAllowed << 2);

            byte props = bufferY[pos];
            // The stance is drawn at random only in game states 103, 104 and 110. Otherwise byte 4
            // keeps its earlier value.
            if (gameState == 103 || gameState == 110
                    || gameState == 104) {
                randomizeStance(slot, i);
            }
            tileData2[ind + 5] = (byte) (props & 0xf);
            pos++;
            tileData2[ind + 6] = bufferY[pos];
            tileData2[ind + 8] = (byte) (i);
        }
        int stats = bufferY[offset++];
        // Each 2-bit field is stored inverted. For example, 0x1B (fields 0, 1, 2, 3) gives 3, 2,
        // 1, 0.
        unitStats[slot][0] = (byte) (3 - ((stats >> 6) & 3));
        unitStats[slot][1] = (byte) (3 - ((stats >> 4) & 3));
        unitStats[slot][2] = (byte) (3 - ((stats >> 2) & 3));
        unitStats[slot][3] = (byte) (3 - (stats & 3));
        int h = bufferY[offset++];
        // Bits 5-4 go to entry 4 and bits 7-6 to entry 5. The masks keep a negative signed byte
        // from spilling into the fields.
        unitStats[slot][4] = (byte) (3 - ((h >> 4) & 3));
        unitStats[slot][5] = (byte) (3 - ((h >> 6) & 3));
        int h5b = bufferY[offset];
        unitStats[slot][6] = (byte) ((h5b >> 4) & 0xf);
        unitStats[slot][7] = (byte) ((h5b) & 0xf);
        int basePointer = 6;
        int count = 0;
        // Up to 22 distinct looks per slot. Sprite slots 6 + slot * 22 + k give 6..27 for slot 0
        // and 28..49 for slot 1, after the team sprites at 0-1 and the base sprites at 2-3.
        byte[][] preCompute = new byte[22][4];
        // units with equal look share one sprite
        for (i = 0; i < 16; i++) {
            ind = (slot * 16 + i) * 14;
            int flag = tileData2[ind + 9] & 0xff;
            elevCh = (byte) ((flag >> 2) & 3);
            terrainCh = (byte) ((flag >> 6 & 3) + 12);
            moveAllowed = (byte) ((flag >> 4 & 3) + 15);
            // When the field at bits 3-2 equals 2, the second color takes the same value as the
            // first.
            if (elevCh == 2)
                moveAllowed = terrainCh;
            flags = 0;
            // The checks run in priority order: bit 0x20 gives 5, 0x10 gives 4, bit 2 gives 3, bit
            // 4 gives 2, a zero byte 0 gives 1, and otherwise the value is 0.
            if ((tileData2[ind + 6] & 0x20) != 0)
                flags = 5;
            else if ((tileData2[ind + 6] & 0x10) != 0)
                flags = 4;
            else if ((tileData2[ind + 6] & 2) != 0)
                flags = 3;
            else if ((tileData2[ind + 6] & 4) != 0)
                flags = 2;
            else if ((tileData2[ind]) == 0)
                flags = 1;
            if (i == 0)
                GraphicsUtil
                        .buildSprite(slot + 2, 6, 6, 6, 6, terrainCh,
                                moveAllowed, elevCh == 1,
                                bonusLevel == 1, h8, flags);

            boolean found = false;
            for (int k = 1; k < count; k++) {
                if (preCompute[k][0] == moveAllowed
                        && preCompute[k][1] == terrainCh
                        && preCompute[k][2] == flags
                        && preCompute[k][3] == elevCh) {
                    found = true;
                    tileData2[ind + 9] = (byte) (basePointer
                            + slot * 22 + k);
                    break;
                }
            }
            if (!found) {
                preCompute[count][0] = moveAllowed;
                preCompute[count][1] = terrainCh;
                preCompute[count][2] = flags;
                preCompute[count][3] = elevCh;
                boolean b = bonusLevel == 1;
                if (team == 0)
                    GraphicsUtil.buildSprite(basePointer + slot * 22
                            + count, 19, h2, h4, h6, terrainCh,
                            moveAllowed, elevCh == 1, b, h8, flags);
                else
                    GraphicsUtil.buildSprite(basePointer + slot * 22
                            + count, 19, h3, h5, h7, terrainCh,
                            moveAllowed, elevCh == 1, b, h9, flags);
                // Overwrites the packed byte 9 with the sprite slot, so the packed bits are no
                // longer kept in tileData2.
                tileData2[ind + 9] = (byte) (basePointer + slot * 22 + count);
                count++;
            }
        }
        // Runs after the sprite slots are set, so unitLevels receives slot numbers.
        refreshUnitAttributes();
    }

    private static int findSkillSlot(int ridx) {
        int i;
        // Scans units 10 down to 0, so the highest matching index wins. Units 11-15 are never
        // checked.
        for (i = 10; i >= 0; i--) {
            int pos = 1380 + ((ridx << 4) + i) * 11;
            pos += 2;
            pos += 2;
            // Low nibble of record byte 4, the byte that loadUnit copies to tileData2 byte 3.
            byte o = (byte) (bufferY[pos] & 0xf);
            if (o == 4)
                return i;
        }
        // Returned when no checked unit has the value 4.
        return 8;
    }

    private static void randomizeStance(int slot, int rowIndex) {
        int i = slot * (16 * 14) + rowIndex * 14;
        // r runs from 1 to 100: 1-50 give 1, 51-70 give 0 and 71-100 give 2.
        int r = randomRange(1, 100);
        // 50% -> 1, 20% -> 0, 30% -> 2
        if (r <= 50) {
            tileData2[i + 4] = 1;
            return;
        } else if (r <= 70) {
            tileData2[i + 4] = 0;
            return;
        }
        tileData2[i + 4] = 2;
    }

    private static int readResource(String resource, byte[] buf) {
        try {
            // Uses an absolute resource path. A missing resource makes in null, and the read that
            // follows then throws, which ends in -1.
            InputStream in = resource.getClass()
                    .getResourceAsStream(resource);
            int nread = in.read(buf);
            in.close();
            return nread;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String decodeString(int offset, int len) {
        char[] cc = new char[len];
        // a leading '^' marks a string that is neither widened nor kept with its marker
        int kanji = (bufferY[offset + 17572] == '^' ? 1 : 0);
        int i = 0;
        for (i = 0; i < len; i++) {
            byte b = bufferY[offset + 17572 + i];
            if (b == '{')
                cc[i] = '.';
            else if (b == '|')
                cc[i] = 'C';
            else if (b == '}')
                cc[i] = ' ';
            else if (b == '[')
                cc[i] = '-';
            else if (b == ']')
                cc[i] = '/';
            else if (decodingWide && kanji == 0)
                cc[i] = (char) (0x400 | (b & 0xff)); // Cyrillic block
            else
                cc[i] = (char) (b & 0xff);
        }
        String s = new String(cc, 0, i);
        if (kanji != 0)
            s = s.substring(1, s.length());

        return s;
    }

    private static void loadSounds() {
        // A non-null player means sounds were already loaded and played, so the data is not read
        // again.
        if (player != null)
            return;
        InputStream in;
        try {
            in = "/s".getClass().getResourceAsStream("/s");
            DataInputStream de = new DataInputStream(in);
            byte[] b = new byte[4];
            de.read(b);
            // The header is a clip count followed by that many 4-byte offsets and then the clip
            // bytes.
            int nSound = readInt(b, 0);
            byte[] offsets = new byte[nSound << 2];
            de.readFully(offsets, 0, nSound << 2);
            soundData = new byte[nSound - 1 + 1][];
            soundTypes = new String[nSound - 1 + 1];
            for (int i = 0; i < nSound - 1; i++) {
                // The gap between consecutive offsets gives each clip's length. n offsets
                // therefore give n - 1 clips, and the last array entry stays null.
                int start = readInt(offsets, (i + 1) << 2)
                        - readInt(offsets, (i) << 2);
                soundData[i] = new byte[start];
                de.read(soundData[i], 0, start);
                // "RIFF" -> WAV
                if (soundData[i][0] == 0x52 && soundData[i][1] == 0x49
                        && soundData[i][2] == 0x46 && soundData[i][3] == 0x46)
                    try {
                        soundTypes[i] = "audio/wav";
                    } catch (Exception e) {
                    }
                // "#!AMR"
                else if (soundData[i][0] == 0x23 && soundData[i][1] == 0x21
                        && soundData[i][2] == 0x41 && soundData[i][3] == 0x4D
                        && soundData[i][4] == 0x52)
                    try {
                        soundTypes[i] = "audio/amr";
                    } catch (Exception e) {
                    }
                else
                    // MIDI
                    try {
                        soundTypes[i] = "audio/midi";
                    } catch (Exception e) {
                    }
            }
            de.close();
        } catch (Exception e) {
            return;
        }
        return;
    }

    private static boolean isInterruptingSound(int soundIndex) {
        // The set is 7, 8, 9, 12, 13 and 16.
        return ((soundIndex == 12 || soundIndex == 13 || soundIndex == 9
                || soundIndex == 7 || soundIndex == 9 || soundIndex == 8 || soundIndex == 16) ? true
                : false);
    }

    public static boolean isLoopingSound(int soundIndex) {
        // True for every index outside isInterruptingSound's set.
        return (isInterruptingSound(soundIndex) ? false : true);
    }

    static boolean isSoundPlaying() {
        if (player == null)
            return false;
        try {
            // Any exception from getState counts as not playing.
            return (player.getState() == Player.STARTED);
        } catch (Exception e) {
        }
        return false;

    }

    public static void playSound(int soundIndex) {
        if (soundIndex == -1)
            return;
        // With both flags off, nothing is played.
        if (autoPlay == false && hasBonus3 == false)
            return;
        if (autoPlay == false && isInterruptingSound(soundIndex) == true)
            return;
        if (hasBonus3 == false && isLoopingSound(soundIndex) == true)
            return;
        // soundData is read before the try, so loadSounds must have run first.
        if (((soundIndex < 0) || (soundIndex >= soundData.length)))
            return;
        try {
            // A sound that is still running is never cut off, so a new one starts only after it
            // ends or after stopSound.
            if (player != null)
                if (player.getState() == Player.STARTED)
                    return;
            if ((isLoopingSound(soundIndex) == true && isInterruptingSound(coinCount2) && isSoundPlaying()))
                return;
            // coinCount2 keeps its value after playback ends. Sound 12 therefore cannot follow
            // itself, and 7 and 8 cannot follow each other or themselves, until stopSound resets
            // it.
            if (soundIndex == 12 && soundIndex == coinCount2)
                return;
            if ((soundIndex == 7 || soundIndex == 8)
                    && (coinCount2 == 7 || coinCount2 == 8))
                return;
            // Closes the previous player before a new one is built, so only one player exists at a
            // time.
            stopSound();
            InputStream in = new ByteArrayInputStream(soundData[soundIndex]);
            player = Manager.createPlayer(in, soundTypes[soundIndex]);
            in.close();
            player.realize();
            // Set before start, so the index is recorded even if start throws.
            coinCount2 = soundIndex;
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        if (player == null)
            return;
        // player is cleared even when stop or close throws, so the next playSound always builds a
        // new player.
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
            player = null;
        }
        // Resetting to -1 lifts the repeat checks in playSound.
        coinCount2 = -1;
    }

    public static int selectByLayout(int easy, int standard, int hard) {
        // Mode 0 returns the first value, mode 1 the second, and any other mode, including a
        // negative one, the third.
        if (gameMode == 0)
            return easy;
        if (gameMode == 1)
            return standard;
        return hard;
    }


}
