/*
 * Static state and helpers for a J2ME canvas. A string table is read from resource "/o" into an
 * offset array and one byte blob, served by GetString and optionally cut down by unpackImages into
 * per-id arrays. Palette images are decoded by loadImage from three run-length formats, and sprite
 * slots in GraphicsUtil.slots are filled by createScreen, then bound to GameObjects by
 * initScreens. A packed blob is split by parseSection, message and list screens are drawn and
 * scrolled, and swapPlayers keeps stats, names, units and key tables in step. loadResourceIndex
 * must run before GetString, createScreen before initScreens, and releaseImages drops most of
 * these references.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and helper is static, so methods pass data through shared fields rather than
 * arguments, and there is one copy of this state per class loader.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String statusText;
    public static int selectedIndex;
    public static long lastUpdate;
    private static long startTime2;
    private static long elapsedTime3;
    public static int gameMode;
    private static GameObject leftPanel;
    private static Graphics graphics;
    private static boolean fadeIn;
    private static int bannerTimer;
    private static boolean fatalError;
    /**
     * Ids that unpackImages copies into mapRows2; each must be below 718, because mapRows2 has 718
     * slots.
     */
    private static int[] glyphCodes;
    /**
     * Per-id UTF-8 bytes kept after unpackImages; once it is non-null, GetString reads only from
     * here.
     */
    private static byte[][] mapRows2;
    public static boolean soundOn;
    /**
     * The four arrays below are filled per "cup" image slot by loadImage, indexed by the digit in
     * the file name.
     */
    private static byte[][] tileData;
    private static int[][] colorGrid;
    private static int[] frameHeights;
    private static int[] frameOffsets;
    private static GameObject spriteBank;
    /**
     * Palettes from the last loadImage call, one row per palette; pixel decoding always uses row
     * 0.
     */
    private static int[][] scene;
    private static int scenP;
    private static int scenH;
    /**
     * String offsets: entry i spans data from itemStates[i] to itemStates[i + 1], with
     * itemStates[0] left at 0.
     */
    private static int[] itemStates;
    private static byte[] data;
    private static int[] scores;
    private static byte[][] logoFrames;
    private static byte[] buffer;
    private static final byte[] keyTable2;
    public static int screenIndex;
    private static GraphicsUtil currentScreen;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Image panelImage;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image img;
    private static Image img2;
    private static Graphics backGraphics;
    private static Graphics g2;
    private static Graphics g;
    private static Graphics g4;
    private static int colCount;
    private static int scrollOffset2;
    private static String[] labels2;
    private static int[] colors;
    private static int[] dice;
    public static byte[] cellFlags2;
    public static byte[] checksumB;
    private static byte[] packedData;
    private static byte[] keyBuffer22;
    private static Unit activeSprite;
    private static int menuY;
    private static String playerName;
    private static boolean dirty2;
    /**
     * Groups of 8-byte records from parseSection section 0.
     */
    private static byte[][][] levelData;
    private static int panelHeight;
    private static byte[] benchFlags;
    static boolean autoPlay2;
    private static boolean exitRequested;
    private static boolean needsRedraw;
    private static int[] laneCounts;
    public static int elapsedMinutes;
    private static Image imgSplash;
    private static Graphics offscreenGraphics2;
    private static InputStream dataStream;
    private static byte[][] dataA;
    private static byte[][] dataB;
    private static GraphicsUtil[] sprites;
    private static byte[][] bankData;
    private static Image[] frameImages;
    public static String appName;
    static String blankLabel;
    /**
     * Indexed by slot index minus 19 in createScreen; rowOffsets[2] sets panelHeight in
     * initScreens.
     */
    private static byte[] rowOffsets;
    private static byte[] rowHeights;
    private static short[] glyphWidths;
    private static byte[] bufferY;
    private static byte[] archiveA;
    private static byte[] archiveB;
    public static String[][] playerNames;
    /**
     * Fixed records of 14 bytes, 16 per team, so a team spans 224 bytes.
     */
    public static byte[] playerStats;
    private static byte[] timeLimits;
    private static byte[] archiveD;
    private static short[] levelStride;
    /**
     * Four 32-byte tables interleaved from the first four records of parseSection section 1;
     * paletteCopy holds their first 31 bytes.
     */
    private static byte[][] codeTables;
    private static byte[][] paletteCopy;

    /**
     * Always fills the background, and returns there while bannerTimer is 0; otherwise it clears
     * and draws a box, the label from string 320 and a progress bar driven by bannerTimer.
     */
    private static void drawLoadingScreen() {
        fillBackground(13488317);
        if (bannerTimer == 0) {
            return;
        }
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
        // dirty2 forces one extra background fill after the clear, then resets so later calls skip
        // it.
        if (dirty2) {
            fillBackground(13488317);
            dirty2 = false;
        }
        drawBox(19, 99, 282, 42);
        drawLabel(graphics, GetString(320), 160, 114, 2, 18, 0);
        if (bannerTimer != 0) {
            drawProgressBar(87, 128, 146, bannerTimer, 104);
        }
    }

    /**
     * Drops references to images, graphics contexts, strings and decoded data, and releases the
     * sprite slots that createScreen leaves unloaded, then runs System.gc and sleeps 50 ms.
     * sprites, dataA and dataB need at least 2 entries and bankData 8. Because the catch is empty,
     * any exception silently skips the remaining steps.
     */
    private static void releaseImages() {
        try {
            for (int i = 0; i < 2; i++) {
                sprites[i] = null;
                dataA[i] = null;
                dataB[i] = null;
            }
            tileData = null;
            colorGrid = null;
            frameHeights = null;
            frameOffsets = null;
            if (GraphicsUtil.slots[1] != null) {
                GraphicsUtil.slots[1].release();
            }
            if (GraphicsUtil.slots[3] != null) {
                GraphicsUtil.slots[3].release();
            }
            if (GraphicsUtil.slots[15] != null) {
                GraphicsUtil.slots[15].release();
            }
            if (GraphicsUtil.slots[16] != null) {
                GraphicsUtil.slots[16].release();
            }
            if (GraphicsUtil.slots[11] != null) {
                GraphicsUtil.slots[11].release();
            }
            if (GraphicsUtil.slots[14] != null) {
                GraphicsUtil.slots[14].release();
            }
            if (currentScreen != null) {
                currentScreen.release();
            }
            GraphicsUtil.frameCache = null;
            frameImages = null;
            logoFrames = null;
            iconImage2 = null;
            arrowImage = null;
            logoImage = null;
            img2 = null;
            img = null;
            g4 = null;
            panelImage = null;
            backgroundImage2 = null;
            imgSplash = null;
            offscreenGraphics2 = null;
            backgroundImage2 = null;
            iconImage = null;
            g2 = null;
            backGraphics = null;
            panelImage = null;
            g = null;
            bufferY = null;
            glyphWidths = null;
            blankLabel = null;
            appName = null;
            playerName = null;
            for (int i = 0; i < 8; i++) {
                bankData[i] = null;
            }
            System.gc();
            Thread.sleep(50L);
        } catch (Exception e1) {
        }
    }

    /**
     * Copies each id in glyphCodes out of the shared blob into its own array, then drops data and
     * itemStates. After this GetString serves only those ids, and any other id yields "MIS:" plus
     * its number. For example, itemStates[5] = 100 and itemStates[6] = 112 copy 12 bytes for id 5.
     * loadResourceIndex must have run first.
     */
    private static void unpackImages() {
        try {
            mapRows2 = new byte[718][];
            for (int i = 0; i < glyphCodes.length; i++) {
                int code = glyphCodes[i];
                int len = itemStates[code + 1] - itemStates[code];
                mapRows2[code] = new byte[len];
                System.arraycopy(data, itemStates[code], mapRows2[code], 0, len);
            }
            data = null;
            itemStates = null;
            System.gc();
        } catch (Exception e1) {
        }
    }

    /**
     * Builds spriteBank lazily, rebuilding it whenever its type is not 20. The sprite file is
     * named by string 563.
     */
    private static void drawMenuScreen(int index) {
        if (spriteBank == null || spriteBank.type != 20) {
            spriteBank = new GameObject();
            spriteBank.type = 20;
            spriteBank.sprite = new GraphicsUtil();
            spriteBank.sprite.spriteId = 20;
            spriteBank.sprite.load(GetString(563));
        }
        // Index 0 selects state 1 and advances the animation each call; any other index selects
        // state 0. index is also passed on to draw.
        if (index == 0) {
            spriteBank.setState(1, false);
            spriteBank.setAnimation();
        } else {
            spriteBank.setState(0, true);
        }
        spriteBank.sprite.draw(graphics, 160, 90, false, false, spriteBank.activeSide, index);
    }

    /**
     * Decodes a paletted resource into an ARGB Image, or returns null. The header skips 8 bytes,
     * then reads a little-endian width and height, skips 10 bytes, and reads palSize (palette
     * count) and palColors (entries per palette).
     */
    private static Image loadImage(String file, int imgIdx) {
        try {
            // file.getClass() is String.class, so a name starting with '/' is looked up as an
            // absolute resource path.
            DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(file));
            in.skipBytes(8);
            int width = readShort(in);
            int height = readShort(in);
            in.skipBytes(10);
            int[] src = new int[width * height];
            int palSize = in.readUnsignedByte();
            int palColors = in.readUnsignedByte();
            int bitDepth = palColors - 1;
            int bitShift = 0;
            int andMask = 1;
            // Counts the bits needed for an index below palColors. For example, palColors = 16
            // gives bitDepth 15, so the loop runs 4 times: bitShift 4 and andMask 16, which
            // becomes 15 below.
            while (bitDepth != 0) {
                bitDepth >>= 1;
                andMask <<= 1;
                bitShift++;
            }
            andMask -= 1;
            // In mode 5 the existing scene arrays are reused rather than reallocated, so they must
            // already hold palSize rows of palColors entries.
            if (gameMode != 5) {
                scene = null;
                scene = new int[palSize][];
            }
            // A 13-character name with "cup" at positions 1 to 3 selects a slot from character 4:
            // '1' minus 49 gives 0, '2' gives 1, and so on.
            if (file.length() == 13 && file.substring(1, 4).equals("cup")) {
                int ii = file.charAt(4) - 49;
                colorGrid[ii] = new int[palSize * palColors];
                frameHeights[ii] = palColors;
            }
            for (int i = 0; i < palSize; i++) {
                if (gameMode != 5) {
                    scene[i] = new int[palColors];
                }
                for (int j = 0; j < palColors; j++) {
                    int color = readInt(in);
                    // fully transparent entries become 0
                    if ((color & 0xFF000000) == 0) {
                        color = 0;
                    }
                    scene[i][j] = color;
                    if (file.length() == 13 && file.substring(1, 4).equals("cup")) {
                        colorGrid[file.charAt(4) - 49][(i * palColors) + j] = color;
                    }
                }
            }
            // signature picks the pixel encoding; count is used only as the raw byte count for
            // "cup" files.
            int signature = readShort(in);
            int count = readShort(in);
            // "cup" images keep their raw pixel data instead of building an image
            if (file.length() == 13 && file.substring(1, 4).equals("cup")) {
                int ii2 = file.charAt(4) - 49;
                frameOffsets[ii2] = bitShift;
                tileData[ii2] = new byte[count];
                in.readFully(tileData[ii2]);
                in.close();
                return null;
            }
            // An unknown signature leaves src all zero, which createRGBImage with alpha turns into
            // a fully transparent image.
            int i2 = 0;
            int pixelCount = width * height;
            if (signature == 25840) {
                // run length packed into the high bits, palette index in the low bits
                while (i2 < pixelCount) {
                    int idx = in.readUnsignedByte() & 255;
                    int color2 = scene[0][idx & andMask];
                    int amount = idx >> bitShift;
                    int amount2 = amount;
                    // Runs amount + 1 times, so zero high bits still write one pixel. With
                    // bitShift 4, the byte 0x35 writes palette entry 5 four times.
                    while (amount >= 0) {
                        src[i2] = color2;
                        amount = amount2 - 1;
                        i2++;
                        amount2 = amount;
                    }
                }
            } else if (signature == 10225) {
                // bytes above 127 start a run of one palette index
                while (i2 < pixelCount) {
                    int idx2 = in.readUnsignedByte() & 255;
                    if (idx2 > 127) {
                        // The next byte is the palette index, repeated idx2 - 128 times; a byte of
                        // exactly 128 consumes an index and writes nothing.
                        int color3 = scene[0][in.readUnsignedByte() & 255];
                        int idx3 = idx2 - 128;
                        while (idx3 > 0) {
                            src[i2] = color3;
                            idx3--;
                            i2++;
                        }
                    } else {
                        src[i2] = scene[0][idx2];
                        i2++;
                    }
                }
            } else if (signature == 22258) {
                // bytes above 127 start a literal block, others a repeated index
                while (i2 < pixelCount) {
                    int idx4 = in.readUnsignedByte() & 255;
                    if (idx4 > 127) {
                        // The following idx5 bytes are each a separate palette index.
                        int idx5 = idx4 - 128;
                        while (idx5 > 0) {
                            src[i2] = scene[0][in.readUnsignedByte() & 255];
                            idx5--;
                            i2++;
                        }
                    } else {
                        // A count byte of 0 still consumes one index byte but writes no pixels.
                        int color4 = scene[0][in.readUnsignedByte() & 255];
                        while (idx4 > 0) {
                            src[i2] = color4;
                            idx4--;
                            i2++;
                        }
                    }
                }
            }
            // Modes 5 and 6 keep the palettes in scene for later use; other modes free them.
            if (gameMode != 5 && gameMode != 6) {
                scene = null;
            }
            in.close();
            // scenP and scenH record the size of the last non-"cup" image decoded.
            scenP = width;
            scenH = height;
            Image im = Image.createRGBImage(src, width, height, true);
            System.gc();
            return im;
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * The index file holds one ignored byte, a little-endian entry count, then that many end
     * offsets, followed by the blob. itemStates[count] is the total blob length, which sizes data.
     */
    private static void loadResourceIndex() throws IOException {
        DataInputStream in = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
        in.readByte();
        int count = readInt(in);
        itemStates = new int[count + 1];
        for (int i = 1; i < count + 1; i++) {
            itemStates[i] = readInt(in);
        }
        data = new byte[itemStates[count]];
        in.read(data, 0, data.length);
        in.close();
    }

    /**
     * Works in two modes: after unpackImages it reads mapRows2, otherwise it slices data between
     * itemStates[ii] and itemStates[ii + 1]. For example, offsets 40 and 55 decode 15 bytes as
     * UTF-8. A zero-length entry or any out-of-range index returns null.
     */
    public static String GetString(int ii) {
        try {
            if (mapRows2 != null) {
                if (mapRows2[ii] != null) {
                    return new String(mapRows2[ii], "UTF-8");
                }
                return new StringBuffer().append("MIS:").append(ii).toString();
            }
            int count = itemStates[ii + 1] - itemStates[ii];
            return count == 0 ? null : new String(data, itemStates[ii], count, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Slot indices map to string ids index + 528, which name the sprite files. Index 20 is never
     * created. Without fatalError and fadeIn, indices 5, 19 and 21 are skipped; with fatalError,
     * 21 is still skipped.
     */
    private static void createScreen(int screenIndex2) {
        if (screenIndex2 != 20) {
            if (GraphicsUtil.slots == null) {
                GraphicsUtil.slots = new GraphicsUtil[25];
            }
            if (!fatalError && !fadeIn && screenIndex2 + 528 == 533) {
                return;
            }
            if (!fatalError) {
                if (!fadeIn) {
                    if (screenIndex2 + 528 == 547) {
                        return;
                    }
                    if (screenIndex2 + 528 == 548) {
                        return;
                    }
                    if (screenIndex2 + 528 == 549) {
                        return;
                    }
                }
            }
            if (fatalError) {
                if (screenIndex2 + 528 == 549) {
                    return;
                }
            }
            // Slots are created even when no file is loaded: indices 1, 3, 11, 14, 15 and 16 get
            // an empty GraphicsUtil. These are the same slots releaseImages frees.
            GraphicsUtil.slots[screenIndex2] = new GraphicsUtil();
            GraphicsUtil.slots[screenIndex2].spriteId = screenIndex2;
            if (!(screenIndex2 + 528 == 531
                    || screenIndex2 + 528 == 529
                    || screenIndex2 + 528 == 543
                    || screenIndex2 + 528 == 544
                    || screenIndex2 + 528 == 542)) {
                if (screenIndex2 + 528 != 539) {
                    GraphicsUtil.slots[screenIndex2].load(GetString(screenIndex2 + 528));
                    // For indices 19 and up, ii = index - 19. rowOffsets[ii] is frameData[0], plus
                    // 3 only for index 21, and rowHeights keeps that extra. For example, index 21
                    // with frameData[0] = 9 gives rowOffsets[2] = 12 and rowHeights[2] = 3.
                    if (screenIndex2 >= 19) {
                        if (screenIndex2 != 17) {
                            if (screenIndex2 != 18) {
                                int ii = screenIndex2 - 22 + 3;
                                rowOffsets[ii] = (byte) (GraphicsUtil.slots[screenIndex2].frameData[0] + ((screenIndex2 - 22 + 3 == 2 ? 1 : 0) * 3));
                                rowHeights[ii] = (byte) (rowOffsets[ii] - GraphicsUtil.slots[screenIndex2].frameData[0]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must follow createScreen. Each GameObject gets the slot matching its type; a type with no
     * slot gets null. With rowOffsets[2] = 12, panelHeight is 12 * 3 + 6 = 42.
     */
    private static void initScreens() {
        panelHeight = (rowOffsets[2] * 3) + 6;
        for (int i = 0; i < GameObject.count; i++) {
            GameObject.objects[i].sprite = GraphicsUtil.slots[GameObject.objects[i].type];
            // These types are the slots created without a file (plus 20, which has no slot), so
            // they are not put into their nextState.
            if (GameObject.objects[i].type != 3
                    && GameObject.objects[i].type != 1
                    && GameObject.objects[i].type != 15
                    && GameObject.objects[i].type != 16
                    && GameObject.objects[i].type != 14
                    && GameObject.objects[i].type != 20) {
                GameObject.objects[i].setState(GameObject.objects[i].nextState, true);
            }
        }
    }

    /**
     * The first short is the entry count n, followed by n offsets, so data begins at byte 2n + 2.
     * Section k > 0 starts there plus offset k - 1. For example, with n = 9 the base is 20, and
     * section 3 adds the short at byte 6.
     */
    private static void parseSection(byte[] data2, int sectionIndex) {
        // the header holds a table of section offsets after its entry count
        int offset = (readShortAt(data2, 0) << 1) + 2;
        if (sectionIndex != 0) {
            offset += readShortAt(data2, ((sectionIndex - 1) << 1) + 2);
        }
        if (sectionIndex == 0) {
            // Counts and lengths here are signed bytes read in order, each followed by its
            // payload.
            byte count = data2[offset++];
            levelData = new byte[count][][];
            for (int i = 0; i < count; i++) {
                byte frames = data2[offset++];
                levelData[i] = new byte[frames][];
                for (int j = 0; j < frames; j++) {
                    levelData[i][j] = new byte[8];
                    System.arraycopy(data2, offset, levelData[i][j], 0, 8);
                    offset += 8;
                }
            }
        } else if (sectionIndex == 1) {
            byte count = data2[offset++];
            logoFrames = new byte[count][];
            for (int i2 = 0; i2 < count; i2++) {
                byte len = data2[offset++];
                logoFrames[i2] = new byte[len];
                System.arraycopy(data2, offset, logoFrames[i2], 0, len);
                offset += len;
            }
            // The first four records must each hold at least 32 bytes. Block t of record r becomes
            // bytes 8r to 8r + 7 of table t; for example, codeTables[2][10] = logoFrames[1][18].
            // The 32-byte arrays replace the 31-byte rows allocated just before.
            byte[] c1 = new byte[32];
            byte[] c2 = new byte[32];
            byte[] c3 = new byte[32];
            byte[] c4 = new byte[32];
            codeTables = new byte[4][31];
            for (int i3 = 0; i3 < 4; i3++) {
                for (int j2 = 0; j2 < 8; j2++) {
                    c1[j2 + (i3 << 3)] = logoFrames[i3][j2];
                    c2[j2 + (i3 << 3)] = logoFrames[i3][j2 + 8];
                    c3[j2 + (i3 << 3)] = logoFrames[i3][j2 + 16];
                    c4[j2 + (i3 << 3)] = logoFrames[i3][j2 + 24];
                }
            }
            codeTables[0] = c1;
            codeTables[1] = c2;
            codeTables[2] = c3;
            codeTables[3] = c4;
            logoFrames = null;
            paletteCopy = new byte[4][31];
            // Copies only the first 31 bytes of each 32-byte code table.
            for (int i4 = 0; i4 < paletteCopy.length; i4++) {
                for (int j3 = 0; j3 < paletteCopy[i4].length; j3++) {
                    paletteCopy[i4][j3] = codeTables[i4][j3];
                }
            }
        } else if (sectionIndex >= 2 && sectionIndex <= 7) {
            // One length-prefixed block per section; sections 2 to 6 go to archiveA, archiveB,
            // timeLimits, archiveD and buffer.
            byte len = data2[offset++];
            byte[] section = new byte[len];
            System.arraycopy(data2, offset, section, 0, len);
            if (sectionIndex == 2) {
                archiveA = section;
            } else if (sectionIndex == 3) {
                archiveB = section;
            } else if (sectionIndex == 4) {
                timeLimits = section;
            } else if (sectionIndex == 5) {
                archiveD = section;
            } else if (sectionIndex == 6) {
                buffer = section;
            }
        } else if (sectionIndex == 8) {
            // A count followed by that many shorts, read with readShortAt.
            byte count = data2[offset++];
            levelStride = new short[count];
            for (int i6 = 0; i6 < count; i6++) {
                levelStride[i6] = readShortAt(data2, offset);
                offset += 2;
            }
        }
    }

    /**
     * Little-endian, unlike DataInputStream.readShort: the bytes 0x34 0x12 give 0x1234, and the
     * result is always 0 to 65535.
     */
    private static int readShort(DataInputStream in) throws IOException {
        return (in.readByte() & 255) | ((in.readByte() & 255) << 8);
    }

    /**
     * Little-endian 32-bit; a top byte of 0x80 or more yields a negative int.
     */
    private static int readInt(DataInputStream in) throws IOException {
        return (in.readByte() & 255) | ((in.readByte() & 255) << 8) | ((in.readByte() & 255) << 16) | ((in.readByte() & 255) << 24);
    }

    /**
     * Adding count once wraps a single step out of range: -1 becomes count - 1 and count becomes
     * 0. Anything below -count stays negative. It also always flags a redraw.
     */
    private static int wrapIndex(int idx, int count) {
        needsRedraw = true;
        return (idx + count) % count;
    }

    /**
     * When idx or idx2 is blocked, value moves one step (down if idx is blocked, else up) and
     * wraps. For example, value 0 with count 5 and idx blocked becomes 4. needsRedraw then takes
     * the caller's redraw flag instead of the true that wrapIndex set.
     */
    private static int stepIndex(int idx, int idx2, int value, int count, boolean redraw) {
        if (isBlocked(idx) || isBlocked(idx2)) {
            if (isBlocked(idx)) {
                value--;
            } else {
                value++;
            }
            value = wrapIndex(value, count);
            needsRedraw = redraw;
        }
        return value;
    }

    /**
     * Replaces the first '%' in text with the MIDlet-Version application property, draws the frame
     * for the current screen, then moves menuY to scroll the text one step per call.
     */
    private static void drawMessage(String text, int buttons) {
        int index;
        if (text != null && (index = text.indexOf('%')) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(((MIDlet) GloftRF17.app).getAppProperty("MIDlet-Version")).append(text.substring(index + 1)).toString();
        }
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
        if (screenIndex != 113) {
            if (screenIndex == 121) {
                drawPanel(5, 30, 310, 170);
                drawDivider(35);
                drawDivider(190);
            } else {
                drawPanel(5, 30, 310, 170);
            }
        }
        GraphicsUtil.fillRect(graphics, 15, 55, 290, 180);
        graphics.setColor(2147483647);
        int i;
        // Screen 119 draws the cached list from drawItemList; others wrap the text at 260 px,
        // centred at x 160, or left-aligned at x 33 on screen 121.
        if (screenIndex == 119) {
            i = drawItemList(text, menuY);
        } else {
            // With autoPlay2 set, scrollOffset2 is zeroed, so screen 121 stops scrolling.
            if (autoPlay2) {
                scrollOffset2 = 0;
            }
            i = drawWrappedText(wrapText(text, 260), screenIndex != 121 ? 160 : 33, menuY, 12, screenIndex != 121 ? 2 : 1, 0, -1, false, true);
        }
        // Screens 119 and 113 move up by colCount per call, and 121 by scrollOffset2, restarting
        // at 142 after passing -100.
        if (screenIndex == 119 || screenIndex == 113) {
            menuY -= colCount;
        } else if (screenIndex == 121) {
            menuY -= scrollOffset2;
            if (menuY < -100) {
                menuY = 142;
            }
        }
        // When the bottom of the last line is above 65 the list restarts at 225. For example, 10
        // lines at menuY = -56 end at 64, which triggers it.
        if (menuY + (i * 12) < 65) {
            if (screenIndex == 119 || screenIndex == 113) {
                menuY = 225;
            }
        }
    }

    /**
     * Builds labels2 once from the text split on '^' and caches it. Later calls draw the cached
     * labels whatever text they get, until labels2 is reset to null.
     */
    private static int drawItemList(String text, int y) {
        int start;
        if (labels2 == null) {
            if (screenIndex == 119 || screenIndex == 113) {
                String wrappedText = wrapText(text, 260);
                int i = 0;
                int len = wrappedText.length();
                // count the '^'-separated lines
                for (int count2 = 0; count2 < len; count2++) {
                    count2 = wrappedText.indexOf('^', count2);
                    i++;
                    if (count2 == -1) {
                        break;
                    }
                }
                String[] lab = new String[i];
                int start2 = 0;
                int idx2 = 0;
                int i2 = 0;
                start = start2;
                while (idx2 < len) {
                    start2 = wrappedText.indexOf('^', start2);
                    // When indexOf finds no further '^' it returns -1, which is below start, so
                    // the last piece runs to the end of the text.
                    if (start2 < start) {
                        start2 = len;
                    }
                    lab[i2] = wrappedText.substring(start, start2);
                    start = start2 + 1;
                    i2++;
                    start2 = start;
                    idx2 = start;
                }
                labels2 = lab;
            }
        }
        // Each label sits 12 px below the previous one. Only labels from y 53 to 185 are drawn,
        // and a leading '-' is stripped.
        for (int i3 = 0; i3 < labels2.length; i3++) {
            y += 12;
            if (y >= 53) {
                if (y > 185) {
                    break;
                }
                if (labels2[i3].indexOf(45) == 0) {
                    drawLabel(graphics, labels2[i3].substring(1, labels2[i3].length()), 160, y, 2, 2, 1);
                } else {
                    drawLabel(graphics, labels2[i3], 160, y, 2, 2, 1);
                }
            }
        }
        // Returns the full label count, visible or not, which drawMessage uses to detect the end
        // of the list.
        return labels2.length;
    }

    /**
     * The x argument is not used; the bar is always at x 166. The rank is percent / 20, so percent
     * must be 0 to 99 to index the five hOffsets, and colors needs six entries. For example, 65
     * gives rank 3: the bottom 7 px are colors[4] and the top 3 px colors[1].
     */
    private static void drawRatingBar(int x, int y, int percent) {
        graphics.setColor(colors[0]);
        GraphicsUtil.drawRect(graphics, 166, y, 5, 12);
        int[] hOffsets = {0, 2, 5, 7, 10};
        int iranksel = percent / 20;
        graphics.setColor(colors[iranksel + 1]);
        GraphicsUtil.drawRect(graphics, 167, y + 1, 3, 10);
        graphics.setColor(colors[1]);
        GraphicsUtil.drawRect(graphics, 167, y + 1, 3, 10 - hOffsets[iranksel]);
    }

    private static void rollDice() {
        // Each of the six dice is rerolled until non-zero.
        for (int i = 0; i < 6; i++) {
            int roll = randomRange(0, 9);
            while (roll == 0) {
                roll = randomRange(0, 9);
            }
            dice[i] = roll;
        }
    }

    /**
     * Swaps two players of one team across their 14-byte stat records, names, Unit objects and
     * key-table entries. Only the Unit swap is limited to slots below 11.
     */
    static void swapPlayers(int team, int pid1, int pid2) {
        int offset1 = (team * 224) + (pid1 * 14);
        int offset2 = (team * 224) + (pid2 * 14);
        for (int i = 0; i < 14; i++) {
            byte b = playerStats[offset1 + i];
            playerStats[offset1 + i] = playerStats[offset2 + i];
            playerStats[offset2 + i] = b;
        }
        // On team 0 with exitRequested, moving a player from a slot above 10 first clears
        // scrollOffset on the active team's unit at pid1.
        if (team == 0 && exitRequested && pid2 > 10) {
            GameState.activeTeam.units[pid1].scrollOffset = 0;
        }
        String temp223 = playerNames[team][pid1];
        playerNames[team][pid1] = playerNames[team][pid2];
        playerNames[team][pid2] = temp223;
        if (pid1 < 11) {
            Unit temp222 = GameState.teams[team].units[pid1];
            // When both players have units, the Units trade places, their slotIndex is updated to
            // their new slot, and GameState.swapUnits is told.
            if (pid2 < 11) {
                Unit temp224 = GameState.teams[team].units[pid2];
                activeSprite = new Unit();
                activeSprite = temp224;
                GameState.teams[team].units[pid2] = temp222;
                GameState.teams[team].units[pid1] = activeSprite;
                GameState.teams[team].units[pid2].slotIndex = pid2;
                GameState.teams[team].units[pid1].slotIndex = pid1;
                GameState.swapUnits(temp222, temp224);
                // The unit moved into slot 0 becomes leader, with camera angle 14, scale 1024,
                // type 1 and the slot-1 sprite. The unit moved out becomes type 0 with the slot-0
                // sprite.
                if (pid1 == 0) {
                    GameState.teams[team].leader = GameState.teams[team].units[0];
                    Unit temp225 = GameState.teams[team].leader;
                    temp225.cameraAngle = 14;
                    temp225.scale = 1024;
                    GameState.teams[team].units[pid1].type = 1;
                    GameState.teams[team].units[pid1].sprite = GraphicsUtil.slots[1];
                    GameState.teams[team].units[pid2].type = 0;
                    GameState.teams[team].units[pid2].sprite = GraphicsUtil.slots[0];
                }
                if (exitRequested) {
                    // Finds the positions holding pid1 and pid2 in this team's 16-entry block and
                    // swaps the values at those positions.
                    byte x1 = -1;
                    byte x2 = -1;
                    for (byte i2 = 0; i2 < 16; i2++) {
                        if (keyBuffer22[(team << 4) + i2] == pid1) {
                            x1 = i2;
                        }
                        if (keyBuffer22[(team << 4) + i2] == pid2) {
                            x2 = i2;
                        }
                    }
                    byte b2 = keyBuffer22[(team << 4) + x1];
                    keyBuffer22[(team << 4) + x1] = keyBuffer22[(team << 4) + x2];
                    keyBuffer22[(team << 4) + x2] = b2;
                }
            } else {
                byte x12 = -1;
                byte x22 = -1;
                // In mode 2 the key table is left alone unless exitRequested is set.
                if (gameMode != 2 || exitRequested) {
                    for (byte i3 = 0; i3 < 16; i3++) {
                        if (keyBuffer22[(team << 4) + i3] == pid1) {
                            x12 = i3;
                        }
                        if (keyBuffer22[(team << 4) + i3] == pid2) {
                            x22 = i3;
                        }
                    }
                    byte b3 = keyBuffer22[(team << 4) + x12];
                    keyBuffer22[(team << 4) + x12] = keyBuffer22[(team << 4) + x22];
                    keyBuffer22[(team << 4) + x22] = b3;
                }
                // Only pid1's unit is refreshed here, taking its frame from elapsedMinutes.
                if (temp222.scrollOffset == 1) {
                    temp222.scrollOffset = 0;
                }
                temp222.setFrame(elapsedMinutes);
            }
            // Setting animFrame3 one below elapsedMinutes before update runs on whichever unit was
            // first in slot pid1.
            temp222.animFrame3 = elapsedMinutes - 1;
            temp222.update(elapsedMinutes);
        }
    }

    /**
     * Returns false when the first two bytes of checksumB and cellFlags2 are equal, and true when
     * either pair differs.
     */
    public static boolean checksumMatches() {
        if (checksumB[0] == cellFlags2[0] && checksumB[1] == cellFlags2[1]) {
            return false;
        }
        return true;
    }
}
