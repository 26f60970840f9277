/*
 * Declares the state of a final MIDP Canvas subclass that also implements Runnable, so one object
 * can be shown on screen and also be run by a thread. Nearly every field is static, so each value
 * lasts as long as the loaded class and is the same for every instance and every thread that
 * touches it. Fields start at the Java defaults (0, false, null), except frameDelay, mapRows and
 * started. Every image, array, stream, Player and RecordStore reference must therefore be assigned
 * before it is used. The public and package-private statics can be changed from other classes, so
 * any code here that reads them cannot assume they still hold what this class last wrote.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Being final, the class cannot be extended, so its protected members can be reached only from the
 * same package, exactly like package-private ones. A concrete class that implements Runnable must
 * have a run() method, and Canvas supplies none, so run() belongs to this class. Passing an
 * instance to a Thread runs that method on the new thread, while the platform calls paint and the
 * key methods on its own event thread.
 */
public final class GameCanvas extends Canvas implements Runnable {


    /**
     * Screen 139, when previousState is 120, starts a NetworkTask thread only if this is non-null
     * and not equal to "0".
     */
  /**
   * Holds a MIDlet property read at loading step 1 of screen 1; a value that is present and not
   * "0" sets hasBonus.
   */
    /**
     * Public and static, so any class can read or replace this text at any time. It is null until
     * something assigns it, so code that draws or measures it must allow for null.
     */
    public static String message;

  /**
   * Holds the second MIDlet property read at that step; a value that is present and not "0" sets
   * hasFocus.
   */
    public static String dialogText;

    /**
     * Besides mapRows, this is the only numeric static given a starting value: it holds 30 from
     * class load. Because it is private and not final, only code inside this class can change it
     * later.
     */
    private static int frameDelay = 30;

	/**
	 * Only read by the settings list (gameState 102), where 6 + mapRows sets the label column:
	 * with 23 the column is 29, and after the +5 and -12 adjustments labels start at x 22.
	 */
    /**
     * Starts at 23 rather than 0. This int is separate from the byte[][] mapRows2, so allocating
     * or resizing that array does not change this count.
     */
    private static int mapRows = 23;

    private static int menuIndex;

    private static int kickStrength;

    private static int lastSelection;

    /**
     * Read right after projectWithOffset as the projected point; callers subtract cameraX and
     * cameraY to compare it with touch coordinates.
     */
	/**
	 * Public field that the cases of renderState never read; its meaning lies outside this method.
	 */
    /**
     * Holds the x result of the projection helpers; screenY holds the y result.
     */
    public static int selectedIndex;

    public static int screenY;

    /**
     * Read right after projectScreenCoords as the world position of a touched point, which then
     * becomes the walk target.
     */
    private static int cursorIndex;

    private static int tickCount;

    private static boolean paused;

	/**
	 * Clock compared against the seed and gameSeed deadlines.
	 */
	/**
	 * Public start timestamp with no use in renderState.
	 */
  /**
   * Counts frames spent on the match screen. The tutorial message checks compare it with
   * GameState.messageTime.
   */
    public static long startTime;

    private static long startTime2;

  /**
   * Milliseconds since the previous paint, capped at 166 before it is passed to
   * GameObject.updateTime.
   */
    public static long elapsedTime;

    private static long elapsedTime2;

    private static long frameStartTime;

    private static long elapsedTime3;

    /**
     * Value 4 turns on drawBonusPanel and reverses the vertical axis of the line-up projection in
     * drawDialog.
     */
    /**
     * Read by drawScoreboard, which draws only in state 4, and by map 9, which redraws the map and
     * view overlay in state 5; map 16 calls setScreenState(2) before leaving.
     */
	/**
	 * In gameState 101 the bottom message and banner are drawn only while screenState is not 2.
	 * The progress screen sets it to 2 when resuming and to 4 otherwise.
	 */
  /**
   * Chooses the branch of paint that runs. The values handled are 1 to 6, 8 and 10 to 14; any
   * other value draws nothing.
   */
    public static int screenState;

    private static boolean dirty3;

  /**
   * Frame counter that paint raises by one after the screen branch. Loading screens use it as the
   * number of their current step, and other screens use flashTimer % 10 to blink text.
   */
    private static int flashTimer;

    private static boolean returnToMenu;

    private static boolean debugFlag;

    private static GameObject leftPanel;

    /**
     * A Graphics stored in a field is only as usable as its target. The one passed to paint() is
     * guaranteed only for the length of that call, while one obtained from Image.getGraphics()
     * keeps drawing into its mutable image for as long as that image exists.
     */
    private static Graphics graphics;

    private static boolean animating;

  /**
   * Reentry guard. It is set on entry to paint and cleared before every exit, including the early
   * returns on the match screen.
   */
    private static boolean inGame;

    private static int fadeStep;

    private static GraphicsUtil hudRenderer;

    private static boolean fadeIn;

    private static boolean cheatMode;

    private static boolean hasBonus;

    private static boolean dialogShown;

    private static int bannerTimer;

    private static boolean fatalError;

    /**
     * Set to a randomRange(0, 1) result when a variant is chosen on screen 131.
     */
    /**
     * Package-private and static, so any class in the same package can read or write it directly
     * without a getter. Its value can therefore change outside this class between two reads made
     * here.
     */
    static int dialogResult;

  /**
   * Number of matches set up so far. While it is below 4, a random weather request gives no
   * weather.
   */
    private static int menuCounter;

    /**
     * The six entries pair up by position with overlayAltFiles; each alternate path is the primary
     * path with "1" appended, so "/o1" pairs with "/o11".
     */
    /**
     * Array fields such as this one start as null. Indexing one, or reading its length, before the
     * array is allocated throws NullPointerException. Assigning a new array later replaces the
     * whole object rather than growing the old one.
     */
    private static String[] menuPaths;

    private static String[] kitSoundPaths;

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

  /**
   * Retry counter for the wait steps that repeat themselves: step 2 of screen 5 and step 5 of
   * screen 6.
   */
    private static int blinkPhase;

    public static boolean soundOn;

    private static boolean hasFocus;

    /**
     * The four arrays below are filled per "cup" image slot by loadImage, indexed by the digit in
     * the file name.
     */
    private static byte[][] tileData;

    private static int[][] colorGrid;

    private static int[] frameHeights;

    private static int[] frameOffsets;

	/**
	 * Not read by renderState; sprites are drawn through GameObject.menuSprite and
	 * GameObject.elapsedTicks.
	 */
    private static GameObject spriteBank;

    private static int[][] imageRows;

    private static int imageWidth;

    private static int imageHeight;

    /**
     * String offsets: entry i spans data from itemStates[i] to itemStates[i + 1], with
     * itemStates[0] left at 0.
     */
    private static int[] itemStates;

    private static byte[] data;

    private static int[] scores;

    private static byte[][] layoutGrid;

    private static byte[][] defaultLayout;

    /**
     * Source of the slot contents that restoreFrom copies into iconIndex, one byte per slot.
     */
    private static byte[] dataBuffer;

    private static int cursorX2;

    private static int cursorY3;

    /**
     * Picks which row of codeTables the gameState 103 grid reads and hit-tests.
     */
    /**
     * Picks the row of codeTables that the cursor reads from; screen 103 cycles it through 0..3,
     * or through only 0..1 or 2..3 for some saveSlot values.
     */
    private static int boardIndex;

    private static int animFrame3;

    private static int animTick;

    private static int cursorAnim;

    private static int[] counters = new int[4];

    private static int actionMode;

    private static byte[] buffer;

    /**
     * Action codes read at index chosen in the pause menu and at chosen + 1 in the context menu.
     */
    /**
     * Being final, this must be assigned exactly once, and it is, in the static block below; the
     * array's contents can still be changed through the reference.
     */
    /**
     * Public, static and final: other classes can read and write its elements, but no class can
     * replace the array itself once class initialization has assigned it.
     */
    /**
     * A blank static final. Java requires it to be assigned exactly once while the class
     * initializes. After that the reference is fixed, though the bytes inside the array can still
     * be written.
     */
    private static final byte[] keyTable2;

    public static boolean loaded;

    /**
     * Screen number that handleInput switches on; a number with no case here makes handleInput do
     * nothing.
     */
	/**
	 * Selects the case renderState runs each frame. The values are sparse (3, 50, 51, 101 to 149),
	 * and any value without a case draws nothing, though frameCounter still advances.
	 */
    public static int gameState;

    /**
     * Set to 101 by the reset path of screen 124.
     */
    public static int nextState;

    private static int itemCount;

    private static boolean hasSave;

    private static int dialogType;

    private static int scrollOffset;

    private static int finishTicks;

    private static GraphicsUtil dialog;

    /**
     * Each Image field stays null until assigned. Graphics.drawImage throws NullPointerException
     * for a null image, so every draw of these fields depends on the image having been created
     * first.
     */
    private static Image buttonImage;

    private static GraphicsUtil currentScreen;

    private static Image backgroundImage;

    /**
     * Built at 28 by 21 by buildBadgeImages and copied from by drawBadge.
     */
    private static Image cursorImage;

    private static Image backgroundImage2;

    private static Image iconImage;

    private static Image panelImage;

    private static Image panelImage2;

    private static Image iconImage2;

    private static Image arrowImage;

    private static Image cloudImage;

    private static Image badgeImage;

    /**
     * 9 by 14 image holding one 7-pixel row per team, filled in by buildBadgeImages.
     */
    private static Image backgroundImage3;

    /**
     * Five separate Graphics references are declared here and below. Each one draws only into the
     * surface it was taken from, so which field a routine uses decides where its output lands.
     * Clip and translation set on one Graphics do not carry over to the others.
     */
    private static Graphics backGraphics;

    private static Graphics offscreenGraphics;

    private static Graphics bufferGraphics;

    private static Graphics clipGraphics;

    public static int difficulty;

    private static boolean audioReady;

    /**
     * Return target for the shared screens: 102 goes back to 120 when this is 120, and 139
     * branches on 3, 110, 120, 147 and 148; screen 101 writes 101 into it on every pass.
     */
	/**
	 * Holds the screen that came before, and several screens read it to choose their content. With
	 * 120, the settings list shrinks to two entries and its message loses its last flag. With 148
	 * or 110, the confirm screen swaps its message and body text.
	 */
    private static int previousState;

    private static String title;


	/**
	 * Row picked by the first press in processSelection; -1 means no row is picked yet.
	 */
    /**
     * Row of a second player selected for comparison; -1 means none, which turns off the
     * comparison bits and the second hexagon.
     */
    private static int highlightIndex;

    private static int colCount;

    private static int scrollOffset2;

    private static String[] labels2;

    /**
     * Always kept in 0..2; adding 2 mod 3 steps it backwards without going negative, for example 0
     * becomes 2.
     */
    private static int boardSize;

    private static int ballHeight;

	/**
	 * The fields from here through activeSubTab are not read by renderState unless a case below
	 * uses them.
	 */
    private static int ballSpin;

    private static int animFrames;

    private static int[] colors;

    private static int[] dice;

    public static int activeSide2;

    /**
     * Screen 124 rewrites 32 entries as k % 16, so the array must hold at least 32 bytes.
     */
    /**
     * Per-row byte whose low bits pick a player: the low 4 bits index the name in labels, and the
     * low 5 bits index a 14-byte record in tileData2.
     */
  // 16 slots per team: 11 on the pitch followed by 5 on the bench
    public static byte[] formation;

    /**
     * Six entries per team: entries k and k+3 (k = 0..2) name two roster slots whose display order
     * is swapped, and -1 in the first entry skips that pair.
     */
    /**
     * Screen 124 fills every entry with -1, but only for k below 32, so any entries past index 31
     * are left as they were.
     */
    public static byte[] answerIndexes;

    /**
     * Per-team value subtracted from 14 to get the number of roster rows drawn.
     */
  /**
   * Per-team counter that swapUnits needs to be nonzero before a bench move and that resetRow
   * decrements for each substitution it commits, picking one of three packedData slots per team.
   */
    public static byte[] cellFlags2;

    public static byte[] checksumB;

    private static byte[] tempBytes;

    private static byte[] workBytes;

    private static byte[][] mapData;

    private static byte[][] shortsData;

    public static int cameraTarget2;

    private static Unit activeSprite;

    private static int cursorRow;

    /**
     * Y of the first scrolling row: held at 85 for the first 20 draws, then moved up one pixel per
     * draw.
     */
    private static int menuY;

    private static int cursorY;

    private static boolean inBattle;

    private static String statusText;

    private static int columnStart;

    private static int boxWidth;

    private static int boxHeight;

    /**
     * Left edge of the scrolling bonus message, moved 3 pixels left on each drawBonusPanel call.
     */
    /**
     * Horizontal position of the scrolling name of the current row; moves left 3 pixels per frame
     * and wraps back to textMaxWidth.
     */
    private static int textX;

    private static int textWidth;

    private static boolean celebrating;

    private static boolean drawBottom;

    private static String playerName;

    private static boolean canContinue;

    /**
     * Left and right edges used by drawStyledText when clipText is set; a glyph is drawn only if
     * it lies strictly inside them.
     */
    private static int clipLeft;

    private static int clipRight;

    private static int bannerX;

    private static int columnCount;

    private static boolean dirty;

    private static int cursorX;

    private static String pendingName;

    public static boolean gameRunning;

    private static boolean dirty2;

    /**
     * Declared as byte, so it holds only -128 to 127. Arithmetic on it is done as int and needs a
     * cast to store the result back, and a stored value of 128 wraps to -128.
     */
    private static byte cameraMode;

    private static int cursorY2;

    /**
     * Groups of 8-byte records from parseSection section 0.
     */
    /**
     * A three-level byte array can be ragged: each inner array may have its own length or be null.
     * Code walking it must therefore take the length of each level rather than assume one size.
     */
    private static byte[][][] levelData;

    private static int[] keyBuffer;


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

    public static int dialogIndex;

    /**
     * Vertex arrays for the attribute hexagon; row 0 gets six points written in drawMatchResult
     * before drawPolygonShape runs.
     */
    private static int[][] animFrames2;

    private static int[][] playerVelocities;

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
    private static int drawX;

    private static int drawY;

    public static int matchLength;

	/**
	 * Shared animation counter for the save-result screens. Case 112 divides it by 4 and case 113
	 * divides it by 2 to index an 8-step jitter table. Case 113 also treats values above 72000009
	 * as "intro skipped".
	 */
    private static int animFrame2;

	/**
	 * In case 101, values 124, 101 or 113 make the returning screen restart sound 12. Cases 114
	 * and 126 compare it with 139 to bring back savedRow.
	 */
    private static int confirmIndex;

    private static boolean pendingSave;

    private static boolean inBattle2;

    private static int leftSelection;

    private static int menuCursor;

    private static int fouledPlayer;

    private static int confirmState;

    private static int dragDirection;

    private static int scoreTimer;

    private static String scoreText;

    private static int scoreIndex;

    private static boolean soundEnabled;

    private static boolean hudVisible;

    /**
     * While set, drawMenuButton skips its whole touch test, so the highlight flags keep their
     * previous values.
     */
    /**
     * While set, gameStates 51, 104 and 105 return at once, so no row can change and no key is
     * sent until it clears.
     */
    private static boolean confirmPending;

    private static byte[] scratchBytes;

    private static int cash;

    private static boolean isExtraAllowed;

    private static boolean isFrozen;

    private static int lockTime;

	/**
	 * Incremented once at the end of every renderState call, whatever the state. The progress
	 * screen shows its blinking caption while frameCounter % 10 is below 5, which is 5 frames on
	 * and 5 off.
	 */
    private static int frameCounter;

    private static boolean menuOpen;

    private static boolean exitRequested;

    private static boolean isLocked;

    private static int frameCounter2;

    /**
     * Row chosen by touch; in scrolled lists it includes listScroll or baseIndex, so it is an
     * index into the whole list rather than a slot on screen.
     */
    /**
     * Cursor row shared by most screens; it is reset only where a screen sets it, so a new screen
     * starts on whatever row the last one left.
     */
	/**
	 * Absolute index of the selected row, not its on-screen position.
	 */
	/**
	 * Index of the highlighted row on list and button screens. It is set to -1 on resume, and -1
	 * matches no loop index, so nothing is highlighted until input changes it.
	 */
    private static int currentRow;

    /**
     * Every gameState 101 hit sets this to the same value as currentRow.
     */
    private static int cursorOffset;

    private static int dragIndex;

    private static int columnCursor;

    private static int firstVisible;

    /**
     * Stepped by the arrows in gameStates 102 and 129 and wrapped with wrapIndex over 5 values; a
     * change that survives wrapping is saved with syncSaveData(true).
     */
    private static int levelIndex;

    /**
     * Which teamOrder slot a grid pick fills when loaded is false.
     */
    private static int activeSide;

    private static int[] currentPair;

    private static int[] bonusOrder;

    private static boolean inMenu;

    private static boolean clearBackground;

    private static int selectedSlot;

    private static int pointsEarned;

    public static String messageText;

    private static int baseIndex;

    private static boolean isMuted;

    /**
     * StringBuffer methods are synchronized, so an append made from the Runnable thread and one
     * made from the event thread cannot interleave inside a single call. Sequences of several
     * calls still can interleave.
     */
    private static StringBuffer logBuffer;

    /**
     * While set, touch never starts a walk, and gameState 121 leaves listScrollSpeed as it is.
     */
    static boolean autoPlay2;

    private static int levelOffset;

    private static int flashTimer2;

    public static int lowerBound;

    private static int blinkTimer;

    /**
     * Squad name per team index, shown by drawDialog after the team name.
     */
    public static String[] squadNames;

    private static boolean debugEnabled;

    private static int lineupIndex;

    public static int homeScore;

    public static int awayScore;

    private static boolean aiEnabled;

	/**
	 * Rebuilt by each menu draw. Its entries are string ids for getString, and its length is the
	 * number of rows.
	 */
    private static int[] colorTable;

    private static int cursorX3;

    private static int cursorY4;

    private static int[] indexMap;

    /**
     * Action flags raised by drawMenuButton when hitButton reports a press on one of its areas;
     * drawMenuButton sets them but never clears them.
     */
    private static boolean pendingSoftLeft;

    private static boolean pendingSoftRight;

    private static boolean pendingBack;

    private static boolean pendingSelect;

    private static boolean isHighlighted;

    private static boolean wasHelpOpen;

    public static boolean isGameRunning;

    public static boolean cheatEnabled;

    private static int savedX;

    private static int savedY;

    private static int lastSelectedX;

    private static int lastSelectedY;

    public static boolean gridVisible;

    private static int horizonY;

    /**
     * Last pointer position, tested directly with isTouchIn by the non-pre-start sub-tab hover
     * check.
     */
	/**
	 * Both coordinates are set to -1000 whenever the canvas is hidden or shown, which places any
	 * stale touch far off the 320 by 240 area.
	 */
    /**
     * -1000 marks no touch in this and the other position fields below.
     */
    /**
     * Press and release points in touch space; a pressX of -1000 is treated as no press when the
     * walk target is chosen.
     */
	/**
	 * Touch-down point in screen coordinates; pointerReleased sets it to -1000, so touchedIn fails
	 * for every box until the next press.
	 */
    private static int pressX;

    private static int pressY;


	/**
	 * Last release point; handleTouch decides taps from this, not from the press point.
	 */
    private static int lastX;

    private static int lastY;

	/**
	 * Marks that the highlighted entry is being pressed. In cases 101, 124 and 139 it makes the
	 * currentRow entry use the pressed offset, icon or tile.
	 */
    private static boolean actionPending;

    /**
     * Drag start point, used by the marker and mode 4 hit tests so they judge a touch by where it
     * began.
     */
    private static int aiMinX;

    private static int aiMaxX;

    private static int aiMinY;

    private static int aiMaxY;

    private static int touchFrames;

    private static int frameCount;

    private static byte actionState;

	/**
	 * Written every frame by the progress screen: 1 while blink is set, 0 otherwise.
	 */
    private static byte controlMode;

    private static boolean isTouching;

    private static boolean levelComplete;

    private static int hitCount;

    private static int canvasWidth;

    private static int hitOffsetY;

    private static int lineHeight;

    private static boolean centerTapped;

    private static boolean gameLost;

    private static boolean altIcon;

    private static boolean tiebreak;

    private static int buttonWidth;

    private static int buttonHeight;

    private static int halfHeight;

    /**
     * Point that the player hit box is built around; normally the player's screen position plus 8,
     * or the camera target's plus 15 in modes 4 to 7.
     */
    private static int anchorX;

    private static int anchorY;

    private static int anchorMaxX;

    private static int anchorMaxY;

    private static int hudX;

    private static int hudY;

    private static int ghostDx;

    private static int ghostDy;

    private static int buttonX;

    private static int buttonY;

    private static int itemCountMax;

    private static int menuX;

    private static int itemBaseY;

    private static int itemCount2;

    private static int itemAreaTop;

    private static int columnLeft;

    private static int columnRight;

    private static int columnStart2;

    private static int columnStep;


	/**
	 * Set to the milliseconds between the last two releases, and zeroed by a drag while
	 * screenState is 4.
	 */
    /**
     * Declared long, wide enough for a millisecond clock reading such as
     * System.currentTimeMillis(). An int would overflow after 2^31 ms, about 24.8 days, long
     * before the wall-clock value itself would fit.
     */
    private static long lastRedrawTime;

    private static long lastReleaseTime;

    public static int markerX;

    public static int markerY;

    private static int itemTotal;

    public static boolean isFlipped;

    public static boolean isDragging;

    private static boolean flagA;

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
    /**
     * Converted by floorLog2 into the option number on screen 120, and cleared to 0 after each
     * toggle there.
     */
	/**
	 * Bit mask read per slot in case 129. Bit i sets dialogOpen and bit i+2 sets confirmOpen for
	 * slot i, and the whole mask is reset to 0 after both slots are drawn, so the bits last for
	 * one frame.
	 */
    private static byte confirmFlag;


	/**
	 * First visible row of the list window kept by scrollToCursor; cameraZ keeps the cursor row
	 * from the previous call.
	 */
	/**
	 * Index of the first visible row. The screens draw rows from here onward, so row cameraX
	 * appears at the top.
	 */
    private static int cameraX;

    private static int cameraY;

    private static int cameraZ;

    private static boolean swipeFlag;

    private static int fadeLevel;

    public static boolean isHovering;

    /**
     * Asks for a redraw; repaintFrames can force it true for a few more calls after the branch
     * that set it.
     */
    /**
     * OR-ed with aiEnabled before that flag is cleared, so a full repaint request survives long
     * enough to redraw the menu list.
     */
	/**
	 * Combined with screenDirty by OR in several cases, so a pending repaint also forces the slot
	 * drawing. renderState itself never clears it.
	 */
    private static boolean needsUpdate;

    /**
     * Set to 2 by every touch that drawMenuButton registers.
     */
    private static int animFrame4;

    private static int animStep;

    private static int animTotal;

    private static int animDelay;

    private static int animRepeat;

    private static int animLoops;

    private static int animOffset;

    /**
     * Round counter advanced by nextRound; rounds 2 and 4 show a clock that starts at 45 and 15
     * minutes.
     */
    public static int gameMode3;

    private static long elapsedMs;

    private static long startMs;

    /**
     * Match minute that drawBonusPanel compares against its two five-minute message windows.
     */
    public static int elapsedMinutes;

    /**
     * Seconds part of the game clock, always a multiple of 5 after updateGameTimer recomputes it.
     */
    private static int cursorCol;

    private static int lastSeconds;

    private static int timeLimit;

    /**
     * Minutes reported in the bonus message; zero or less hides both the extra bar and the
     * message.
     */
    private static int bonusMinutes;

    private static int elapsedSeconds;

    private static int coinOffset;

    private static long bestTime;

    private static long bestScore;

    private static boolean hasBonus2;

    private static boolean finished;

    /**
     * Latched true once the bonus message has scrolled fully off the left edge, which stops it
     * from being drawn again.
     */
    private static boolean bonusShown;

    private static int maxX;

    private static int maxY;

    /**
     * These two are the only protected fields. Since the class is final and can have no subclass,
     * they are visible exactly to the same package, just like the package-private statics.
     */
    protected static int cameraX2;

    protected static int cameraY2;

    private static int velocityX;

    private static int velocityY;

    /**
     * 0 means automatic follow, 1 lock-on to cameraTarget, and 2 a scripted pan started by panTo.
     */
    private static int cameraState;

    private static boolean returning;

    private static boolean instantCamera;

    private static GameObject cameraTarget;

    private static boolean followingTarget;

    /**
     * Camera top-left the current mode is moving towards, in the same units as cameraX2 and
     * cameraY2.
     */
    private static int desiredX;

    private static int desiredY;

    /**
     * In pan mode this holds the per-step speed in 8.8 fixed point; in follow modes updateCamera
     * reuses it for the offset between the projected point and the target's anchor.
     */
    private static int speedX;

    private static int speedY;

    /**
     * Step multiplier for pans, so a pan's position is always start plus speed times steps rather
     * than an accumulated sum.
     */
    private static int stepScale;

    private static int startX;

    private static int startY;

    public static boolean cameraActive;

    private static int returnFrames;

    private static boolean targetMoved;

    private static Image imgSplash;

    private static Graphics offscreenGraphics2;

    /**
     * Tile bounds of the view that were last drawn into the back buffer, used to redraw only newly
     * exposed strips.
     */
    private static int dirtyLeft;

    private static int dirtyTop;

    private static int dirtyRight;

    private static int dirtyBottom;

	/**
	 * Set when leaving the progress screen and when entering it through state 107.
	 */
    private static boolean needsFullRedraw;

    private static String currentResource;

    /**
     * A stream kept in a static field stays open until close() is called on it, whether or not a
     * read has finished. A read returning -1 marks the end of the data.
     */
    private static InputStream dataStream;

    /**
     * Bytes consumed from dataStream since it was opened, so readBlock knows the current file
     * position.
     */
    private static int bytesRead;

    /**
     * A short holds -32768 to 32767. A count or offset above 32767 would wrap negative when cast
     * into this field or into blockStarts below.
     */
    private static short headerShort;

    /**
     * Entry offset table for the current block; entry i spans hudValues[i] to hudValues[i + 1].
     */
    private static int[] hudValues;

    private static short blockCount;

    /**
     * First entry number held by each block, read from the main file's header.
     */
    /**
     * Each entry is a short, so starts past 32767 cannot be stored without wrapping. The array
     * length itself is separate from blockCount, and nothing in the language keeps the two in
     * step.
     */
    private static short[] blockStarts;

    private static int currentBlock;

    private static byte[] skipBuffer;

	/**
	 * Two tile layers indexed by row*180+column; 255 marks an empty cell.
	 */
    private static byte[][] dataA;

	/**
	 * Two transform bits per cell of dataA, four cells per byte, with the first cell in the top
	 * bits.
	 */
    private static byte[][] dataB;

    private static int[] lastHits;

    private static GraphicsUtil[] sprites;

    static byte[] bitmapData;

    /**
     * Like keyTable2, these final arrays are assigned once during class initialization. Their
     * references cannot change afterwards, but their elements remain writable from inside this
     * class.
     */
    private static String[] sounds;

    private static String[] soundTypes;

    private static final int[] shotCounts;

    private static final int[] foulCounts;

    private static byte[][] glyphRows;

    private static int glyphIndex;

    private static int glyphCount;

    private static int glyphWidth;

    private static long loadStartTime;

  /**
   * Percentage shown by drawProgress. Screen 5 raises it toward flashTimer/31, and screen 14 adds
   * one to it each frame.
   */
    private static int loadProgress;

    private static int loadTotal;

    private static byte[] packBuffer;

    private static byte[] packIndex;

    private static short[] frameStarts;

    private static short[] frameLengths;

    private static int frameX;

    private static int frameY;

    private static int frameW;

    private static int frameH;

    private static Image[] images;

    private static int[] imageIds;

    private static int[] imageCache;

    private static long lastFrameTime;

    private static short[] moduleData;

    static int moduleCount;

    private static int moduleIndex;

    static int animCount;

    static int[] animStarts;

    static int frameTotal;

    static int moduleTotal;

    private static short[] animFrameIds;

    private static short[] animDurations;

    private static byte[] moduleFlags;

    private static byte[] frameFlags;

    private static int drawOffsetX;

    private static int drawOffsetY;

    private static int[] palette;

    private static boolean paletteLoaded;

    private static int paletteIndex;

    private static int paletteSize;

    private static int clipX;

    private static int clipY;

    private static int clipW;

    static boolean resourcesLoaded;

    /**
     * A public array reference. Other classes can both swap in a new array and overwrite single
     * elements, and a copy of the reference taken earlier keeps pointing at the old array after a
     * swap.
     */
    public static int[] settings;

    public static int language;

    private static boolean vibrationOn;

    private static boolean settingsChanged;

    public static String versionText;

    private static boolean textReady;

    private static int textLine;

    private static int textLineCount;

    private static int textScroll;

    private static StringBuffer textBuffer;

    private static int textLength;

    public static boolean showHelp;

    public static boolean showAbout;

    private static boolean helpOpened;

    public static boolean showCredits;

    private static boolean creditsOpened;

    static String infoMessage;

    private static int infoX;

    private static int infoY;

    private static int infoWidth;

    private static int infoHeight;

    private static int infoPage;

    private static int infoPageCount;

    private static int infoLine;

    private static int infoLineCount;

    private static int[] lineBreaks;

    private static int lineBreakCount;

    public static int playerTeam;

    private static boolean teamChosen;

    public static int opponentTeam;

    private static int teamCursor;

    private static boolean teamLocked;

    public static int roundWins;

    public static int roundLosses;

    public static int roundDraws;

    public static int totalRounds;

    public static int bestStreak;

    public static int currentStreak;

    public static boolean matchOver;

    public static boolean matchWon;

    private static int resultX;

    private static int resultY;

    private static int resultTimer;

    private static int resultStep;


	/**
	 * Flat record for the "game_sav" store: bytes 0-281 mirror savedState, 282 is lastSlot,
	 * 283-292 are pageMapping, 293 is difficultyLevel, 294-296 are option flags, 297-303 are mode
	 * and level values, and 310-311 are two more flags.
	 */
    private static byte[] saveData;

    private static byte[] optionData;

    private static byte[] progressData;

    public static boolean unlocked;

    public static int unlockLevel;

    private static int unlockTimer;

    private static int unlockStep;

    private static short[] pathX;

    public static int pathLength;

    public static int pathIndex;

    private static int pathStep;

    public static boolean pathReady;

    private static short[] pathY;

    private static int pathTimer;

    private static boolean pathActive;

    public static boolean replayMode;

    private static int replayIndex;

    private static long[] replayTimes;

    public static int replayStart;

    public static int replayEnd;

    private static int replayX;

    private static int replayY;

    private static int replayStep;

    static int replayCount;

    private static int replayFrame;

    private static int[] replayKeys;

    private static long[] recordTimes;

    private static byte recordMode;

    private static byte recordState;

    public static int recordX;

    public static int recordY;

    private static int recordIndex;

    private static int recordCount;

    private static int recordStep;

    private static int recordTimer;

    public static int[] recordValues;

    private static boolean recordSaved;

    /**
     * Must be set before randomRange is first called.
     */
    /**
     * java.util.Random produces the same sequence from the same seed. The separate int randomSeed
     * has no effect on this generator unless code passes it to the constructor or to setSeed.
     */
    private static Random random;

    private static int randomSeed;

    public static byte[] levelFlags;

    public static short[][] levelTable;

    private static int levelTableSize;

    private static byte[] tileTypes;

    private static byte[] tileAttribs;

    private static int[] tileColors;

    private static byte[] rowData;

    private static byte[] columnData;

    private static String[] menuTexts;

    private static String[] helpTexts;

    private static String[] infoTexts;

    static String[] optionTexts;

    public static String[][] textTable;

    private static String[] textLines;

    private static byte[][] textBytes;

    public static byte[] textFlags;

    private static int[] textOffsets;

    private static byte[] charWidths;

    private static boolean musicOn;

    private static boolean musicPlaying;

    private static boolean musicPaused;

    /**
     * One player shared by all sounds. It is null when nothing is loaded.
     */
    /**
     * A media Player holds device resources until close() is called on it. It moves through the
     * UNREALIZED, REALIZED, PREFETCHED and STARTED states, and calling start() on a closed Player
     * throws IllegalStateException.
     */
    private static Player player;

    private static byte[][] soundData;

    public static int volume;

    /**
     * These four final arrays each hold six entries, the same count as overlayFiles and
     * overlayAltFiles.
     */
    private static final String[] soundNames;

    private static int soundIndex;

    public static int currentSound;

    private static byte[] soundFlags;

    private static int soundLoop;

    private static boolean soundLoaded;

    private static boolean soundPending;

    private static byte[][] mapLayers;

    private static byte[] mapCells;

    private static byte[] mapItems;

    private static short[] mapObjects;

    private static byte[] mapWalls;

    private static byte[] mapFloors;

    private static short[][][] mapTiles;

    private static short[] objectX;

    private static short[] objectY;

    private static short[] objectType;

    /**
     * Width and height are bytes, so the largest positive size each can hold is 127. Multiplying
     * them for a cell count is done in int, so the product itself does not wrap.
     */
    private static byte mapWidth;

    private static byte mapHeight;

    private static int viewX;

    private static int viewY;

    /**
     * Projection inputs for drawDialog's line-up view; endX must differ from startX2 because the
     * mapping divides by their difference.
     */
    private static int viewWidth;

    private static int viewHeight;

    private static byte[] visibleCells;

    private static int visibleCount;

    private static byte viewMode;

    private static boolean viewChanged;

    private static int scrollSpeed;

    public static int currentLevel;

    private static boolean levelLoaded;

    private static boolean levelStarted;

    private static boolean levelFailed;

    private static int levelTime;

    private static int levelScore;

    private static int levelMoves;

    private static int levelBonus;

    private static int levelStars;

    private static boolean levelUnlocked;

    private static int unlockedLevels;

    private static int totalLevels;

    private static int levelPage;

    private static int[] levelScores;

    private static byte[] levelStates;

    public static boolean hasSaveData;

    /**
     * A RecordStore handle stays null until RecordStore.openRecordStore returns one. Each open
     * should be matched by closeRecordStore, because the store counts opens and stays open until
     * every one has been closed.
     */
    private static RecordStore saveStore;

    private static byte[] saveBuffer;

    private static boolean saveDirty;

    private static byte[][] saveSlots;

    private static byte[] slotFlags;

    private static int slotCount;

    public static int currentSlot;

    private static byte[] readBuffer;

    private static byte[] writeBuffer;

    private static int bufferPos;

    private static byte[] recordBytes;

    private static int[] recordIds;

    private static boolean storeOpen;

    /**
     * Unlike almost every other field, this flag belongs to each instance, so two GameCanvas
     * objects would each keep their own value. The explicit false is the same as the default.
     */
    private boolean started = false;

    /**
     * Per-instance int that starts at 0. Being private and non-static, it can be changed only
     * through this object's own code.
     */
    private int threadState;

    private static int loopCount;

    /**
     * Set by a quick tap: under 400 ms, with no drag and the player at the end of its path; any
     * other finished touch away from the player clears it. Passed to every moveTo call.
     */
	/**
	 * Public flag with no use in renderState.
	 */
    public static boolean running;

    /**
     * A second RecordStore handle, independent of saveStore. Each handle is opened and closed on
     * its own, and closing one has no effect on the other.
     */
    private static RecordStore settingsStore;

    private static int storeSize;

    private static int storeUsed;

    private static int storeVersion;

    private static int storeRecords;

    private static int storeIndex;

    private static byte[][] cacheKeys;

    private static byte[][] cacheValues;

    private static int cacheSize;

    private static int cacheIndex;

    private static byte cacheMode;

    private static boolean cacheValid;

    private static int promptX;

    private static int promptY;

    private static boolean promptShown;

    private static int promptTimer;

    private static boolean promptAccepted;

    private static int promptChoice;

    private static boolean promptClosed;

    private static int exitTimer;

    private static int exitStep;

    private static boolean exitConfirmed;

    private static int exitChoice;

    private static byte[][] exitData;

    /**
     * Canvas key codes are ints, and the codes for keys without a standard meaning differ between
     * devices. Canvas.getGameAction turns a code into a portable action such as UP, DOWN or FIRE.
     */
    private static int lastKey;

    private static int lastKeyState;

    private static int bannerX_;

    private static int panelWidth;

    private static long lastTime;

    private static boolean loading;

    private static boolean keyLocked;

    private static int loadStep;

    private static int textIndex;

    public static boolean demoMode;

    /**
     * A jagged array whose rows have different lengths (16, 19, 8 and 8), so any loop over a row
     * must use that row's own length, not a shared constant.
     */
    private static byte[][] altGrid;

    private static boolean matchStarted;

    private static int menuScroll;

    public static int selectedOption;

    private static int menuDirection;

    private static int menuTimer;

    private static String[] menuLabels;

    private static int labelCount;

    private static int textOffsetX;

    private static int textOffsetY;

    public static int selectedTeam;

    private static byte[] packedData;

    public static int activePlayer;

    /**
     * Created eagerly during class loading, so an exception thrown by its constructor would
     * surface as an ExceptionInInitializerError and leave GameCanvas unusable.
     */
    private static Unit gameData;

    private static int scoreHome;

    private static int scoreAway;

    private static boolean halfTime;

    private static int lastScorer;

    private static int possessionTeam;

    private static int possessionTime;

    private static boolean goalScored;

    private static boolean replayActive;

    private static boolean penaltyMode;

    public static int eventTimer;

    private static int messageTimer;

    private static boolean whistleBlown;

    private static int phaseTimer;

    private static int cameraSpeed;

    private static int[][] fieldPolyY;

    private static byte weather;

    private static int scrollX;

    private static int scrollY;

    /**
     * While set, drawPlayerPanel hides its panel image, fill frame and label on team 1's turns.
     */
    public static boolean extraTime;

    private static boolean penaltyShootout;

    private static int half;

    private static byte shootoutRound;

    private static int shooterIndex;

    private static int shootoutScore;

    private static int keeperIndex;

    private static String inputText;

    private static int cursorPosition;

    public static boolean textEntryActive;

    private static boolean textChanged;


	/**
	 * Flag per row at index 11 and above (row minus 11); the value 1 is handled together with
	 * screenGraphics entries whose scrollOffset is 2.
	 */
    private static byte[] benchFlags;

    private static int inputKey;

    private static boolean upPressed;

    private static boolean downPressed;

    private static boolean firePressed;

    private static int keyRepeat;

    private static int zoomLevel;

    private static int tournamentRound;

    /**
     * Entry 0 is the team whose pairing is tracked; buildPairTable stores that team's current
     * opponent in entry 1.
     */
    /**
     * Two entries: the badge ids of the first and second team.
     */
    /**
     * Codes chosen per side; lastTeamOrder keeps the previous pick so the selection sound plays
     * only when the code really changes, not on every frame of a press.
     */
   /**
    * Index 0 holds the player's or home team and index 1 the opponent; screen 104 maps both
    * through teamSlots.
    */
    /**
     * Two entries indexed by activeSide 0 and 1; in free play they hold codeTables values
     * directly, and in tournament modes they are used as indexes into iconIndex.
     */
    private static int[] teamOrder;

    private static boolean namesLoaded;

    private static int leagueIndex;

    public static int leagueRound;

    public static int leagueSeason;

    private static boolean firstMatch;

    private static int shadowOffset;

    private static int shadowSize;

    public static boolean cupMode;

    /**
     * Current drag point; when both values are positive it replaces the press point, and a dragX
     * of -1000 means there is no drag.
     */
    private static int dragX;

    private static int dragY;

    private static int aimAngle;

    private static int aimPower;

    private static byte shotType;

    private static byte passType;

    private static boolean aiming;

    private static int powerTimer;

    private static int powerMax;

    private static int powerStep;

    private static int barHeight;

    private static boolean leftPressed;

    private static boolean rightPressed;

    private static boolean softLeftPressed;

    private static boolean softRightPressed;

    private static int barX;

    private static int barY;

    private static int radarX;

    private static int radarScale;

    private static int radarWidth;

    private static int radarHeight;

    private static int radarMargin;

    public static boolean radarVisible;

    public static boolean replaySaved;

    private static boolean cornerKick;

    private static boolean goalKick;

    private static boolean throwIn;

    private static boolean freeKick;

    private static byte setPieceTeam;

    private static int setPieceX;

    private static int setPieceY;

    private static int setPieceTimer;

    private static boolean offside;

    private static int offsideTimer;

    static boolean gameOver;

    private static boolean resultShown;

    private static int resultPage;

    private static int winnerIndex;

    private static int trophyFrame;

    private static int fireworkTimer;

    private static int creditsOffset;

    private static int creditsTimer;

    private static long pauseStart;

    private static long pausedTotal;

    static byte[] keyMap2;

    private static final String[] soundLayers;

	/**
	 * Eight banks of palette indices, -1 for transparent, each ending in a three-byte trailer of
	 * width, height and type; bank i pairs with bank i+4 or i-4.
	 */
    /**
     * Sized to match maxImages, which is also 8; changing one without the other lets a count run
     * past the array's end.
     */
    private static byte[][] heightMap;

    private static int imageCount;

    private static int loadedCount;

    private static int maxImages;

    private static long loadStart;

	/**
	 * 56x25 grids indexed x+y*56, holding a palette index per cell or -1; A is filled from the
	 * current bank and B from its partner.
	 */
    /**
     * Four parallel arrays of 1400 entries each; the position fields are short, so a stored
     * coordinate must stay within -32768 to 32767.
     */
    private static byte[] frameDataA;

    private static byte[] frameDataB;

	/**
	 * Queues of cells still to reveal, each packed as (x << 8) | y; queuedA and queuedB count the
	 * live entries.
	 */
    private static short[] frameHeightMap;

    private static short[] frameHeightMapB;

    private static int windX;

    private static int windY;

    private static long lastParticleTime;

	/**
	 * x, y pairs: point n sits at 2n and 2n+1.
	 */
    private static short[] pathPoints;

    static int crowdFrame;

    private static int crowdSpeed;

    static int crowdRows;

    static int[] scoreTable;

    static int crowdColumns;

    static int crowdDensity;

	/**
	 * Particle state shared by the effect methods: x, y, vertical speed, horizontal drift, and an
	 * RGB color in edgeWeights2. updateParticles treats positions as screen coordinates;
	 * drawLeaves and drawStreaks treat them as world coordinates.
	 */
    /**
     * Five parallel arrays of 60 entries each, with trailHead as the shared index that starts at
     * -1.
     */
    private static short[] edgeStarts;

    private static short[] edgeEnds;

    private static byte[] edgeFlags;

    private static byte[] edgeColors;

    private static int[] edgeWeights2;

    private static int trailHead;

    public static int[] eventSlots;

    public static boolean highScoreChanged;

    private static boolean musicEnabled;

    private static boolean nameEntered;

    private static int keyboardX;

    private static int keyboardY;

    private static boolean canvasHidden;

  private static int pauseState;

  private static long pauseTime;

  private static long lastKeyTime;

  /**
   * Next sprite for step 1 of screens 13 and 14 to load. It runs from 0 to 22 and is reset to 0
   * afterwards.
   */
  private static int resourceIndex;

  private static boolean tutorialShown;

  private static byte[][] layerData;

  private static GameObject introObject;

  private static int scenP;

  private static int scenH;

  private static int[] spriteOffsets;

  private static int[] spriteSizes;

  private static int menuSelection;

  private static int[] menuItems;

  private static int menuTop;

  private static byte[] optionFlags;

  public static int gameResult;

  private static int menuCount;

  private static Image bannerImage;

  private static Image overlayImage;

  private static Graphics barGraphics;

  private static int fontHeight;

  private static int textY;

  private static byte[] savedOrder;

  private static byte[] awayOrder;

  private static byte[][] lineupData;

  private static Unit focusUnit;

  private static int focusIndex;

  private static boolean showGrid;

  private static int hintOffsetX;

  private static int hintOffsetY;

  private static int musicTrack;

  private static boolean needsClear;

  private static int loadTicks;

  private static int[][] statTable;

  private static byte[] trackFlags;

  private static int loadFlag;

  private static int introStep;

  private static int roundNumber;

  private static int[] nextPair;

  public static int bonusCount;

  private static int[] homeStats;

  private static int[] awayStats;

  private static int targetScreenX;

  private static int targetScreenY;

  private static int receiverScreenX;

  private static int receiverScreenY;

  private static int controlledScreenX;

  private static int controlledScreenY;

  public static int totalScore;

  private static int[] shotTable;

	/**
	 * Template for a 24x4 shaded tile: each pixel names an entry of startTicks, which holds a
	 * brightness out of 256 or -1 for transparent. buildFrames drops both, so it can run only
	 * once.
	 */
  private static int[] colorTable3;

  private static int[] paletteColors;

  /**
   * Weather on the match screen: 1 draws rain and 2 draws snow. A value of 3 is replaced by a
   * random choice when the match is set up.
   */
  static int difficulty2;

  /**
   * Index into menuPaths, kitSoundPaths, scoreTable, soundNames, soundLayers and the three-entry
   * groups of keyMap2. The title load sets it to 6, and match set-up replaces 6 with a random
   * value.
   */
  static int difficultyIndex;

  /**
   * The title load sets this to 4, and the ground-sprite step of match set-up replaces 4 with a
   * random value.
   */
  static int groundType;

  /**
   * Palette row copied into GraphicsUtil.sharedColors[77]. Match set-up replaces a value of 5 with
   * a random one.
   */
  static int activeRow;

    /**
     * Phase of the blink cycle in updateScene: -1 idle, 0 counting blinkCounter up to blinkTarget,
     * 1 holding at the target, 2 counting back down until the counter reaches 2, then idle again.
     */
  private static int blinkState;

	/**
	 * Number of particles drawLeaves moves; drawStreaks uses half of it.
	 */
  private static int blinkCounter;

  private static int blinkTarget;

  private static boolean hudDirty;

  public static boolean autoPlay3;

  public static boolean showHud;

  private static boolean hintVisible;

  private static int[] taskFlags;

  private static int spinFrame;

  /**
   * Horizontal position of the power-bar marker. It sweeps 9 pixels per frame between barBaseY and
   * barBaseY + 110.
   */
  public static int barPosition;

  private static boolean barDirection;

  /**
   * Used as the horizontal origin of the power bar; bannerX_ is passed as its vertical origin.
   */
  public static int barBaseY;

    /**
     * While set, touches in the scene send -251 around the pads and on the player, and the focus
     * tap no longer sends its -252 pair.
     */
  private static boolean barActive;

  public static int coinCount;

  public static int modeParam;

  public static int coinTarget;

  public static boolean repaintHud;

    /**
     * Line height per font id; fontDescents is subtracted from it to get the height above the
     * baseline, which is used for vertical centring.
     */
    /**
     * Element 2 serves as the text line height in drawDialog's scrolling and vertical centring.
     */
	/**
	 * Only element 2 is read here. It is added to banner and text y positions and passed as the
	 * line step to drawTextBlock, so changing it moves text on many screens at once.
	 */
    /**
     * Indexed by slot index minus 19 in createScreen; rowOffsets[2] sets panelHeight in
     * initScreens.
     */
  private static byte[] rowOffsets;

  private static byte[] rowHeights;

  private static int moneyAmount;

  private static int scoreAmount;

    /**
     * Ring of 2580 shorts holding past recorded frames. Each frame stores its length as its first
     * short and again as its last, so playbackStep can read a frame's size when walking forwards
     * or backwards.
     */
  private static short[] historyBuffer;

  /**
   * Key bit mask used last frame. pressedKeys holds the bits that went down this frame, and
   * releasedKeys the bits that came up.
   */
  public static int lastInput;

  public static int pressedKeys;

  private static int keysReleased;

  /**
   * Frames since the last first press; lastKeyMask holds that press while it waits for a repeat.
   */
  private static int repeatTicks;

  private static int lastKeyMask;

  /**
   * Nonzero for exactly one frame: the frame in which the same key mask is pressed again four
   * frames or fewer after a first press.
   */
  static int heldKeys;

  private static int currentKeys;

    /**
     * Six-slot ring of key-mask snapshots. tail is the next write slot and head the next read
     * slot, and head == tail means empty.
     */
  /**
   * Ring buffer of six key states. Paint reads one entry per frame at inputTail; when inputHead
   * equals inputTail the buffer is empty and currentInput is read instead.
   */
  private static int[] inputQueue;

  private static byte inputQueueTail;

  private static byte inputQueueHead;

  public static int menuMode;

    /**
     * Wrap bound for homeScore on screen 105.
     */
  private static int fileCount;

  public static byte[] fileContent;

  private static String[] labels3;

  private static String[] labels4;

  private static boolean titleReady;

  private static boolean menuReady;

  public static int playerCount;

  private static int pendingSfx;

  public static int matchIndex;

    /**
     * Used only when gmHome != 0, to turn a selectedTeams entry into an index into nationNames.
     */
    /**
     * Team id held by each slot, or -1 when the slot is empty.
     */
    /**
     * Index of the team record for each cell. A value of -1 makes loadNames skip that cell.
     */
    /**
     * Maps a badge id to an icon index, used instead of the raw id whenever gameMode2 is not 0.
     */
    /**
     * Slot table where -1 marks an empty slot; screen 103 searches it for the first -1 when
     * placing a pick.
     */
  private static byte[] iconIndex;

  public static int playMode;

    /**
     * Set in gameState 129 to currentRow for saveGroup 0 or to currentRow + 3 otherwise, and
     * appended to a fixed prefix to name the record store that is synced.
     */
    /**
     * Suffix of the "cl_sav" record store name; -1 in free play, 0..2 for playMode 1 slots and
     * 3..4 for the slots chosen with dialogType 1.
     */
  private static int saveSlot;

  public static int tutorialCount;

    public static long lastUpdate;

    /**
     * Palettes from the last loadImage call, one row per palette; pixel decoding always uses row
     * 0.
     */
    private static int[][] scene;

    private static byte[][] logoFrames;

    private static Image logoImage;

    private static Image img;

    private static Image img2;

    private static Graphics g2;

    private static Graphics g;

    private static Graphics g4;

	/**
	 * When set, the next draw call repaints the backdrop and fill behind the menu and then resets
	 * this flag to false.
	 */
    /**
     * One-shot request for a full repaint; each update method clears it after drawing the
     * background.
     */
	/**
	 * Set when a screen needs its backdrop repainted. Most cases repaint once, then clear the flag
	 * so later frames draw only the changing parts.
	 */
    private static boolean needsRedraw;

    private static int[] laneCounts;

    private static Image[] frameImages;

    public static String appName;

    static String blankLabel;

    private static short[] glyphWidths;

    /**
     * Strength per team id; a slot's cellStats[slot][0] is recopied from here whenever a team is
     * placed in it.
     */
    /**
     * Raw contents of resource /d. The first 92 bytes hold one byte per team record, followed by
     * 92 team records of 14 bytes (92 + 92 * 14 = 1380), and then the unit records.
     */
    private static byte[] bufferY;

    private static byte[] archiveA;

    private static byte[] archiveB;

    /**
     * Per-team unit labels, indexed labels[team][unit] for the 11 units drawDialog lists.
     */
    public static String[][] labels;

    /**
     * Fourteen bytes per unit and 16 units per slot, so unit i of slot s starts at (s * 16 + i) *
     * 14. After loadUnit, byte 8 holds the unit's index and byte 9 its sprite slot.
     */
    /**
     * Flat table of 14-byte player records; offsets 2, 3, 0, 1, 10 and 11 feed the six stat lines,
     * offset 4 picks a status icon, offset 5 holds ability bits and offset 7 role bits.
     */
    /**
     * Fixed records of 14 bytes, 16 per team, so a team spans 224 bytes.
     */
    public static byte[] tileData2;

   /**
    * Indexed by durationIndex; half of the entry is the divisor in the rating formula, so an entry
    * below 2 makes that divisor zero.
    */
    /**
     * Entries are multiplied by 60 * 1000, so a value of 5 gives a timeLimit2 of 300000.
     */
	/**
	 * Per-level values that drawPrompt multiplies by 60 * 1000 to get timeLimit2 in milliseconds.
	 */
	/**
	 * Indexed by levelIndex to print the numeric first setting in the settings list and in the
	 * dialog column.
	 */
    private static byte[] timeLimits;

    /**
     * Per knockout round r, entry r-3 is where that round's pairs start in pairIndex and entry r-2
     * is where its winners go.
     */
    private static byte[] archiveD;

    private static short[] levelStride;

    /**
     * Per-board grids of codes, five columns by six rows, flattened as column + row * 5; -1 marks
     * an empty cell that is never hit-tested.
     */
   /**
    * Rows are groups; a cell is read at column + row * 5, and -1 marks an empty cell.
    */
    /**
     * One table per boardIndex, addressed as cursorY3 + cursorX2 * 5, so each cursorX2 step covers
     * five entries.
     */
    /**
     * Per group, a 6-row by 5-column grid flattened as col + row * 5; -1 marks an empty cell.
     */
    /**
     * Four 32-byte tables interleaved from the first four records of parseSection section 1;
     * paletteCopy holds their first 31 bytes.
     */
    private static byte[][] codeTables;

    private static byte[][] paletteCopy;

  private static byte[][] dataBlocks;

  private static boolean showStats;

  private static boolean centerText;

  private static boolean refreshDialog;

    /**
     * Turn log with six bytes per entry and room for 100 entries. Byte 0 holds the event, 1 the
     * unit's class or index, 2 the side, 3 the minute or a marker, 4 cursorCol and 5 the partner's
     * index.
     */
    /**
     * Unit records of six bytes each; byte 2 of a record is passed to getUnitLabel.
     */
   /**
    * Six bytes per goal, with goalCount valid entries. Byte 0 is the scoring side (0 means teamA)
    * and must equal byte 2 to count. Byte 1 is the scorer's unit index. Byte 5 is the assister,
    * where -1 or 0 means no assist.
    */
  private static byte[] stateBytes;

    /**
     * Team display name per team index; drawDialog indexes it with 0 or 1.
     */
  static String[] characterNames;

    /**
     * Round index as used here: 0–2 are group rounds, 3–6 knockout rounds; prepareRound plays
     * nothing from 7 on.
     */
  private static int consecutiveWins;

    // Four bytes per match: first team, second team, first score, second score.
  private static byte[] menuEntries;

  private static int scrollLimit;

  private static boolean hasBonus5;

  private static int bannerColor;

    /**
     * Set while the map-1 intro slide or result box is on screen so the shared pass skips
     * drawPlayerPanel for that frame; it is reset right after that check.
     */
  private static boolean helpOpen;


  private static int baseOffset;


  private static int startX2;


  private static int startY2;


  private static int endX;


  private static int endY;

    /**
     * Per-team stats; entries 6 and 7 choose the two stat labels drawDialog shows.
     */
  private static byte[][] unitStats;

    /**
     * The same flag as playerIsHome, under which the round code, the drawers and the match set-up
     * keep it.
     */
  public static boolean mirrored;


  private static boolean hasSecondPage;

	private static int scrollStep;

	private static long lastTick;

	public static long frameTime;

	public static boolean menuLocked;

	private static boolean showHints;

	private static boolean showTimer;

	private static boolean fastMode;

	private static boolean hintShown;

    /**
     * When set, gameStates 51 and 105 skip handleMainMenuInput, so only their own hit tests run.
     */
	private static boolean inputLocked;

	private static int panelX;

	private static int panelY;

	/**
	 * When true, leaving the progress screen goes to screen state 2 and gameState 3 instead of
	 * screen state 4, and the flag is cleared so this happens once.
	 */
	private static boolean resumeRequested;

	private static String commentary;

	private static boolean hasContinue;

	/**
	 * Shared scratch array of string ids for the current screen's options. Each case assigns its
	 * own array before reading it, so contents never carry over between screens.
	 */
	private static int[] optionIds;

	private static int[] rowValues;

	private static boolean gameWon;

    /**
     * Cleared at the start of each touch test and set when inArea hits the upper or lower area;
     * they choose the alternate overlay frames for types 0 and 11.
     */
	private static boolean upArrowHighlight;

    /**
     * Passed to GraphicsUtil.buildLookPalette as the boolean bonusLevel == 1.
     */
	private static int bonusLevel;

	static int cardBudget;

	private static boolean needsLayoutRefresh;

	public static boolean isAutoAim;

	/**
	 * Start of the progress range on the gameState 50 screen. The bar width is measured from here
	 * to lastSelection2, relative to cursorLimit, on a scale that wraps at 2580.
	 */
	public static int cursorSteps;

	public static int cursorLimit;

	/**
	 * Current position for the progress bar. State 107 copies cursorSteps into it before switching
	 * to 50, so the bar starts empty.
	 */
	private static int lastSelection2;

	/**
	 * Toggled by key 256 on the progress screen and forced true when leaving it. It chooses
	 * between sprite 114 at x 274 and sprite 113 at x 276, and sets controlMode to match.
	 */
	private static boolean blink;

    /**
     * Index of the sound last started. stopSound is the only place that resets it to -1.
     */
	public static int coinCount2;

	public static int gameMode;

    // Per team: [0] strength, [1] points, [2] wins, [3] draws, [4] losses,
    // [5..6] score difference as a short, [7] score total.
    /**
     * Per-cell rows of stats; screen 139 zeroes columns 5 and 6 for every cell in one case.
     */
	/**
	 * Only column 2 of the currentTile row is printed, in the info column of case 129.
	 */
	private static byte[][] cellStats;

	private static int activeCount;

    /**
     * Slot whose matches are not simulated but copied from the Match player scores.
     */
	private static int currentTile;

	private static boolean hasScore;

	private static boolean flagBlink;


	/**
	 * Ten bytes holding two entries per slot (marker, icon), so slots 0 to 4 fit.
	 */
    /**
     * Two bytes per slot: a 1 at 2 * slot and the icon of teamOrder[0] at 2 * slot + 1, written on
     * screen 113.
     */
	/**
	 * Holds two bytes per row, indexed as row*2 and row*2+1. The first byte decides whether a unit
	 * is shown (1) or a text block (anything else), and the second is the unit id passed to
	 * loadUnit and drawPointer. Case 125 steps over 5 rows, so it reads up to index 9.
	 */
	private static byte[] pageMapping;

	private static int savedRow;

	/**
	 * buttonIconA is the normal value passed to the yes/no slots in cases 124 and 139; case 124
	 * swaps in buttonIconB for the pressed slot.
	 */
	private static int buttonIconA;

	private static int buttonIconB;

	/**
	 * Picks which panel the tabbed screen (gameState 106) draws: 0 stats, 1 list items, 2 roster.
	 * Any other value draws only the tab bar and frame.
	 */
	private static int listChoice;

	private static int activeSubTab;

    public static String caption;

    public static int scoreValue;

    public static int menuValue;

    private static boolean ready;

    private static boolean allowFirstOption;

    public static boolean optionEnabled;

    public static boolean initialized;

    private static int tableBlock;

    private static int tableColumn;

    private static int[] valueTable;

    /**
     * Action codes for the options menu: the full menu reads index chosen + 1, and the four-item
     * menus read index chosen + 4.
     */
    private static byte[] menuActions;

    public static boolean confirmed;

    public static int lastMenuSelection;

    private static String infoText;

    private static boolean menuChanged;

    private static boolean menuConfirmed;

    private static int textOffset;

    private static int softKeyLabel;

    private static boolean promptMode;

    /**
     * Bit i is set when player 0's stat at statOrder[i] is higher than player 1's; it is rebuilt
     * on every full redraw of the unit selection screen.
     */
    private static byte advantageMask;

    private static boolean actionSelected;

    private static boolean lockedSelection;

    public static boolean alternateCursor;

    private static boolean singleSide;

    /**
     * In the options menu this is an index into menuIcons; in the slot list it is the page number,
     * shown as the letter 65 + selection, so 0 shows 'A'.
     */
    private static int selection;

    private static int markedIndex;

    private static int listOffset;

    private static int currentPlayer;

    static boolean inGameMenu;

    private static boolean overlayActive;

    private static int choiceValue;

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

    public static int modeFlags;

    public static int roundCount;

    public static int turnCount;

    public static int levelCount;

    private static byte[] statOrder;

    private static String[] slotNames;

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
     * Per unit, three values shown under the player panel in three columns.
     */
    private static byte[][] colorTable2;

    private static boolean vibrationEnabled;

    private static GraphicsUtil renderer;

    private static boolean interrupted;

    private static int tick;

    private static boolean textWrapped;

    private static int textHeight;

    private static int textMaxWidth;

    private static int pointerX;

    private static int pointerY;

    private static int statsMode;

    /**
     * Origin and scale for projectPosition; drawTeamSetup sets them before projecting players onto
     * its pitch.
     */
    private static int pitchOriginX;

    private static int pitchOriginY;

    private static int pitchScaleX;

    private static int pitchScaleY;

    private static int hoveredButton;

	public static int resultValue;

	private static boolean playerTurn;

	private static boolean loss;

	private static boolean isRunning;

	private static byte highlightFlag;

	private static boolean isVibrateOn;

    /**
     * playSound plays indexes 7, 8, 9, 12, 13 and 16 only while this is true.
     */
	private static boolean autoPlay;

    /**
     * playSound plays every index outside 7, 8, 9, 12, 13 and 16 only while this is true.
     */
	private static boolean hasBonus3;


	/**
	 * Set in processSelection as timeLimits[levelIndex] multiplied by 60000.
	 */
    /**
     * Real-time length of a full 90-minute game clock, in milliseconds.
     */
	private static int timeLimit2;

	private static boolean isFirstRound;

	private static boolean isSecondRound;


	/**
	 * Eight bits mirrored one byte per bit in the "lockachieve" store.
	 */
	/**
	 * When bit i is set, slot row i gets an extra sprite from GraphicsUtil.images[5].
	 */
	private static int unlockMask2;

	private static int menuChoice;

    private static boolean drawMenuFrame;

    private static GameObject hud;

    private static Graphics screenGraphics;

    public static boolean isSoundEnabled2;

    private static byte[] keyBuffer2;

    public static boolean withTime;

    public static int viewportWidth;


    public static int cameraTargetX;


    public static int cameraTargetY;

    /**
     * When entries 0 and 1 are equal, side 1 is loaded again with variant 1 after the normal
     * loads.
     */
    private static byte[] dialogBytes;

    /**
     * Ten running values recomputed after each non-free-play result and kept in -100..100.
     */
    private static byte[] extraFlags;

    /**
     * Result code for the currentTile team: 3 win, 2 draw, 1 loss.
     */
    /**
     * 3 for a win, 2 for a draw and 1 for a loss of sideA, used to choose which of three counters
     * in savedState to raise.
     */
    private static byte finalGain;

    private static boolean blockedMove;

    /**
     * Slot count, treated as a multiple of four: each four consecutive slots form one group.
     */
    private static int cellCount;

    private static boolean flagB;

    private static boolean hasBonus4;

    private static boolean isFiring;

    private static int selectedTeamIdx;

    private static int filledCount;

    private static int isBonusBoard;

    /**
     * One bit per slot, toggled with XOR when a purchase is confirmed on screen 139.
     */
    private static int unlockFlags;


    public static boolean isPlayerTurn;

    private static int cursorSlot;

    /**
     * Three counters per team index at 3 * index, 3 * index + 1 and 3 * index + 2 for win, draw
     * and loss.
     */
    private static byte[] savedState;

    private static int lastSlot;

    private static boolean isReadyToBuy;

    private static boolean isConfirming;

    private static boolean isSelectPressed;

    /**
     * Main menu item last tapped; a tap on the same item again plays no sound.
     */
    private static int activeTab;

    private static boolean isActionPending;

    private static int hoveredSubTab;

    private static boolean isMenuPending;

    private static int lastStarCount;

   private static int timerValue;

   public static int viewState;

   private static boolean resumed;

   private static int[] matchCounters;

   /**
    * Copied row by row into teamGrid when saveSlot is 0; rows may be shorter than teamGrid rows,
    * and the remaining cells are then set to -1.
    */
   private static byte[][] defaultGrid;

   private static int savedGroup;

   private static int displayGroup;

   private static int selectionMode;

   private static int[] offsets;

   private static byte[] inputBuffer;

   public static boolean practiceMode;

   private static boolean keyPressed;

   private static int menuItemCount;

   private static int saveStatus;

   private static int saveProgress;

   public static int selectedUnit;

   private static int panelOffset;

   private static int textVisibleCount;

   private static int transitionTimer;

   private static boolean inAnimation;

   private static boolean redrawNeeded;

   private static int pageIndex;

   private static int spriteVisible;

   private static int homeVariant;

   private static int awayVariant;

   private static byte[] roundResults;

   private static int currentOption;

   private static int currentColumn;

   private static int activeSlot;

   private static int bannerState;

   public static int progressValue;

   private static int selectedFrameIndex;

   public static boolean highlightOn;

   private static boolean shouldReloadMenu;

   private static int loadState;

   public static int roundIndex;

   private static long matchTime;

   private static boolean inTransition;

   private static GraphicsUtil[] effects;

   public static boolean eventPending;

   public static int eventType;

   public static boolean eventShown;

    /**
     * Indexed [team][stat]; stats 10 and 11 are the denominators of the percentage stats 8 and 9.
     */
   public static short[][] teamStats;

   private static int goalCount;

   private static String[] menuLines;

   private static boolean tieCheckPhase2;

   private static boolean tieCheckPhase4;

   /**
    * Entering screen 103 in a competition sets every entry to -1.
    */
   private static byte[] teamSlots;

   /**
    * seasonGoals, seasonAssists and seasonRatings are indexed by teamA unit index; ratings are
    * stored times 100 as a running mean.
    */
   private static short[] seasonGoals;

   private static short[] seasonAssists;

   private static short[] seasonRatings;

   private static byte seasonGoalsFor;

   private static byte seasonGoalsAgainst;

   private static int gamesPlayed;

   private static int savedPosition;

   private static boolean unsavedChanges;

   public static int competitionType;

   private static int teamMorale;

   private static int roundCounter;

   private static boolean twoLegged;

   private static int previousScoreA;

   private static int previousScoreB;

    /**
     * Set when the player's team plays first (at home) in the next pairing: the league's
     * prepareFixtures and the cup's buildPairTable write it. It flips the previousHigher test in
     * evaluatePair, swaps which team drawDialog presents for rows 1 and 2, and places the home
     * side's score on the left.
     */
   public static boolean playerIsHome;

   private static boolean continueAvailable;

   private static int lastPosition;

   private static int pendingEntry;

   private static byte[] entryTeams;


	/**
	 * Five groups of 11 values, one group per team/side offset computed in syncRedCards and
	 * getCardCost.
	 */
   /**
    * Holds 11 flags per block with block offsets 0 to 4, so it needs at least 55 entries.
    */
   private static int[] cellFlags;

   private static int menuAnim;

   private static int playerTeamSlot;

   private static int randomGroup;


	private static boolean altPressed;


	public static int mapId;


	public static int subMapId;


	private static int bonusA;


	private static int bonusB;


	public static int turnCounter;

    /**
     * Added to the Y of every code-grid cell in gameState 103; with the default 30 a cell in row 0
     * is hit-tested at 25 + 30 + 0 + 24 = 79.
     */
    private static int gridTopOffset = 30;

    /**
     * Height of the corner soft-key hit boxes; the bottom-right box starts at 240 minus this, and
     * gameState 106 leaves this strip out of its whole-area tap.
     */
    private static int softKeyHeight;

    private static long lastElapsedTime;

    /**
     * When it equals 1, mode 0 also takes the stage 0 whole-area tap and press checks in the scene
     * branch; other modes take them regardless.
     */
    private static int touchState;

    private static byte[] byteData;

    /**
     * Cell of the code grid last touched in gameState 103; the code for it is read from codeTables
     * at column + row * 5.
     */
    private static int selectedGridRow;

    private static int selectedGridColumn;

    private static int saveGroup;

    private static int textScrollSpeed;

    private static int listScrollSpeed;

    public static byte[] byteBuffer;

    private static byte[] tempBuffer;

    private static boolean confirmSilent;

    private static int hoveredTab;

    private static byte[] extraData;

    /**
     * Moves every gameState 103 grid cell 50 pixels left, the same shift a non-zero playMode
     * applies.
     */
    private static boolean gridShifted;

    /**
     * Last row that played the hover sound in gameState 51, so the sound plays once per newly
     * entered row instead of on every frame the finger stays there.
     */
    private static int lastHoveredRow;

    /**
     * Picked row of the gameState 103 list; in playMode 2 it is (row + firstVisible) % 16, so
     * screen row 3 with firstVisible 14 gives 1.
     */
    private static int listSelection;

    private static int[] lastTeamOrder;

    private static boolean selectionChanged;

    /**
     * Directional and action requests read at the end of the screenState 2 branch; each is cleared
     * there once it has been turned into a key press and release pair.
     */
    private static boolean pendingUp;

    private static boolean pendingDown;

    private static boolean pendingRight;

    private static boolean pendingLeft;

    /**
     * Set while a mode 1, stage 0 press is held so its sound plays only on the first frame of the
     * hold; a mode 2, stage 0 tap clears it.
     */
    private static boolean tapHeld;

    public static boolean isNavigating;

    /**
     * Decides whether the player walks to targetX and targetY at the end of the screenState 4
     * branch; almost every hit box that fires an action clears it, so one tap never both acts and
     * walks.
     */
    public static boolean moveToTouch;

    /**
     * Touch point plus camera offset, stored next to the unprojected walk target.
     */
    private static int touchWorldX;

    private static int touchWorldY;

    private static int targetY;

    private static int targetX;

    private static boolean buttonPressed;

    /**
     * While non-zero, gameState 148 only handles its small dismiss box and returns before the tabs
     * are tested.
     */
    private static byte noticeShown;

    /**
     * Set when a third consecutive tap on a gameState 103 list row lands while secretEnabled is
     * on.
     */
    private static boolean tripleTapped;

    private static int tapCount;

    private static int softKeyWidth;

    private static int listScrollY;

    private static boolean leftKeyHover;

    private static boolean rightKeyHover;

    private static boolean confirmKeyHover;

    private static boolean backKeyHover;

    /**
     * Hit-box sizes around on-screen anchors, reset to 45, 20 and 65 on every screenState 4 pass;
     * a full box is 2 * 45 = 90 wide and 65 + 20 = 85 tall, ending 20 below the anchor.
     */
    private static int touchHalfWidth;

    private static int touchBelow;

    private static int touchAbove;

    /**
     * Second anchor, used for the target tap and the mode 4 tap; this method reads it but does not
     * set it.
     */
    private static int otherAnchorX;

    private static int otherAnchorY;

    /**
     * Screen position of the target, or of the focus when there is no target, recomputed each
     * frame in mode 0 and the other modes outside 1 to 8.
     */
    private static int focusScreenX;

    private static int focusScreenY;

    private static int playerScreenX;

    private static int playerScreenY;

    private static int menuButtonWidth;

    private static int menuButtonHeight;

    private static int listWidth;

    private static int rowTop;

    private static int rowStep;

    /**
     * How long the last touch lasted in milliseconds; under 400 counts as a quick tap for choosing
     * running.
     */
    private static long tapDuration;

    public static boolean alternateView;

    public static boolean targetTapped;

    private static boolean upArrowHover;

    private static boolean downArrowHover;

    private static boolean closeHover;

    private static byte arrowHoverMask;

    private static int listScroll;

    private static int previousRow;

    /**
     * Counts frames the finger has been down outside the top-left soft key in mode 0; most tap
     * actions accept at most 1, so a longer hold is a walk rather than a tap. Every action that
     * fires resets it to 0.
     */
    private static int holdCount;

    public static boolean markerVisible;

    private static int repaintFrames;

    /**
     * Calls left before a target tap may send its key again; modes 1 and 2 restart it at 6 after
     * each tap.
     */
    private static int tapCooldown;

    public static int levelType;

    /**
     * Menu values stepped by arrows and wrapped with wrapIndex: difficultyLevel over 4 values,
     * difficultyIndex over 7, cardBudget over 5 and activeRow over 6.
     */
    public static int difficultyLevel;

    public static int goldAmount;

    private static int lastCursor;

    private static byte[] playerChoices;

    private static boolean listShown;

    private static boolean secretEnabled;

    private static boolean popupClosed;

    private static boolean saveLocked;

    private static int popupState;

    private static int selectedTab;

    private static Image img0;

    private static Image img1;

    public static boolean cameraAtTarget;

    private static Image[] spriteImages;

	private static int initialValue = 23;

	private static int offsetY;

	/**
	 * Time on the startTime scale after which fillCache may reveal the next bank.
	 */
	private static long seed;

	private static int heightMapWidth;

	private static int heightMapHeight;

	private static int queuedA;

	private static int queuedB;

	private static int minTick;

	private static int tickStep;

	/**
	 * Two 12x4 tiles per palette color, at indices 2c and 2c+1.
	 */
	private static Image[] isometricFrames;

	/**
	 * Deadline on the startTime scale before pickTile sets a new player target.
	 */
	private static long gameSeed;

	private static int windOffset;

	private static int windTimer;

	private static int stepsLeft;

   private static int sceneState;

   private static long lastTickTime;

   private static Graphics gfx;

   private static int overlayState;

   private static boolean menuBarDrawn;

   protected static int projectX;

   protected static int projectY;

   private static int frameSkip;

   private static int swapIndex;

   static boolean effectActive;

   public static int[] cellState;

   public static boolean arrowVisible;

    /**
     * Current frame: its length at index 0, two header values at 1 and 2, then four shorts per
     * sprite draw from index 3.
     */
   private static short[] frameRecord;

   private static int frameRecordLength;

    private static boolean clickLatch;

    private static boolean bannerPending;

    private static int menuType;

    private static boolean stateFlag;

    private static byte[] stringTable;

    public static boolean showMessage;

    /**
     * Set by the mapId cases of updateScene to opt into the shared scoreboard, bonus and player
     * panel pass; it is cleared at the start of every frame that reaches the switch.
     */
    private static boolean drawScene;

    /**
     * Alternates between 0 and 1 on every frame the spin marker is drawn, and is passed as the
     * second argument to drawAnimFrame.
     */
    private static int barFlip;

    /**
     * Reused by drawTimer for both clock strings, so it is emptied before each string is built.
     */
    private static StringBuffer timerBuffer = new StringBuffer();

    /**
     * Horizontal anchor of the sliding cloud image in the map-1 intro; it keeps its last value
     * during the frames where no slide rule applies.
     */
    private static int slideOffset;

    public static boolean introDone;

    public static int introTimer;

    private static byte[][] rawData;

    private static GameObject currentObject;

    private static int[][] valueGrid;

    private static int loadCount;

    private static int pageOffset;

    private static int portraitShift;

    private static byte[][][] frameData;

    private static int panelScroll;

    private static int[] valueList;

    private static GameObject activeObject;

    private static int[][] layoutTable;

    private static int areaX;

    private static int areaY;

    private static int areaWidth;

    private static int areaHeight;

    private static int areaOffsetX;

    private static int areaOffsetY;

    public static byte[] resourceData;

    private static Image titleImage;

    private static boolean softLabelShown;

    private static boolean clipText;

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
     * replayStartIdx and replayEndIdx bound the part of the ring that playback may walk; stepping
     * stops when replayStepIdx reaches one of them.
     */
    public static int replayStartIdx;

    public static int replayEndIdx;

    private static int replayStepIdx;

    public static boolean lowerBarVisible;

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

    private static long[] inputQueueTimes;

    private static int playerFillColor;

    private static int enemyFillColor;

    private static int playerBorderColor;

    private static int enemyBorderColor;

    /**
     * Flipped on every drawPlayerMarkers call, so the focus and cursor markers switch colour from
     * one frame to the next.
     */
    private static boolean blinkOn;

    private static int cardTotal;

    private static int[] blockSizes;

    private static String[] longNames;

    public static String[] classNames;

    private static int[] unitLevels;

    /**
     * While true, decodeString maps plain bytes into the U+0400 block. It is switched on only
     * around the decodeString calls for team and cell names.
     */
    private static boolean decodingWide;

    private static Image itemImage;

    private static int selectedMenu;

    private static int menuPage;

    private static int menuSubPage;

    private static int rotationCount;

    private static int moveCount;

    private static String errorText;

    private static GameObject[] entities;

    /**
     * Bracket positions: after the group stage, the 16-entry half chosen by bracketSide % 2 holds
     * group winners and runners-up, and knockout winners are written at the offsets kept in
     * archiveD; resetState marks every position -1.
     */
    private static byte[] pairIndex;

    /**
     * Rows are {value, tag}: the tag's high byte is a team slot and its low byte a code or counter
     * index.
     */
    private static short[][][] levelData2;

    private static short[] rankCounts;

    private static short[] scoresB;

    private static short[] extraStats;

    /**
     * Amounts added to score total [7] in a match taken from Match: firstGain to the currentTile
     * team, flipsB to its opponent.
     */
    private static byte firstGain;

    private static byte flipsB;

    /**
     * Number of matches recorded in menuEntries this round.
     */
    private static int counter;

    public static int gameMode1;

    private static boolean swapMode;

    private static int bracketSide;

    private static int gameMode2;

    private static int[] keyTable;

    private static byte[] keySequence;

	private static int cursorDepth;

	private static int layoutLeft;

	private static int layoutTop;

	private static int layoutWidth;

	private static int layoutHeight;

	private static int layoutStep;

	private static int layoutMargin;

	private static int layoutIndex;

	private static int softKeyTextId;

	private static int groupIndex;

	private static int timeSettingIndex;

	private static int[] currentMatch;

	public static int gameScene;

	private static int previousScene;

	private static boolean scrollUpActive;

	private static boolean scrollDownActive;

	private static byte[] playerData;

	private static byte[] matchMinutes;

	private static int matchDuration;

	private static byte[] bracket;

	private static short[] bracketLayout;

	private static byte[] savedFlags;

	private static short[][][] rankings;

	private static short[] teamRecords;

	private static short[] teamScores;

	private static short[] playerRecords;

	private static int round;

	private static int rankingCategory;

	private static byte[] fixtures;

	private static byte savedOption;

	private static boolean progressFlag;

	private static int teamCount;

	private static int bracketView;

	private static int gameType;

	private static boolean bonusEnabled;

	private static int resumeStep;

	private static int resumeSubStep;

	private static RecordStore recordStore;

	private static boolean saveLoaded;

	private static byte[][] schedule;

	private static byte[] scheduleBuffer;


	private static long[] timings;


	private static byte[] pathCells;


	private boolean resumePending = false;


	private int resumeScreen;


	private static RecordStore altRecordStore;


	private static int fillColor;

    public static String statusMessage;

    public static int gameSubMode;

    private static int areaX2;

    private static int areaY2;

    private static int areaWidth2;

    private static int areaHeight2;

    private static byte[] resourceBytes;

    /**
     * Draw counter shared by both panels; it is only incremented here, so after the first 20 draws
     * every panel scrolls at once.
     */
    private static int scrollTicks;

    private static boolean confirmRequested;

    private static boolean isPreStart;

    private static boolean hoverActive;

    private static byte selectionState;

    private static int listSize;

    private static byte confirmHoverState;

    /**
     * Index of the first visible list row; four rows are visible, so row r on screen is item
     * listTop + r.
     */
    private static int listTop;

    /**
     * Set to 2 by every input change in this class.
     */
    private static int redrawFrames;

    public static int displayMode;

    public static int gmHome;

    private static int rosterTeam;

    private static int reserveValue;

    public static boolean homeOnLeft;

    private static int savedIndex;

    /**
     * Index of the main menu item under the pointer, or -1 when there is none.
     */
    private static int hoveredMenu;

    /**
     * 1 while the pointer hovers the top-right button, which moves that button's sprite row from
     * 118 to 79.
     */
    private static byte backPressed;

    private static boolean rowHovered;

    private static int selectedSubTab;

  public static int mode;

  private static int tableRow;

  private static int setupState;

  private static boolean pendingAction;

  private static Image backImage;

  private static Image frontImage;

  private static Image spriteImage;

  private static boolean pendingUpdate;

  private static int delay;

  private static int step;

  private static int phase;

  private static int level;

  public static boolean active;

  private static boolean touchHandled;

  private static boolean repaintNeeded;

  public static int menuLayout;

  public static int subState;

  private static int rowCount;

  public static byte[] entryData;

  private static byte[] pairTable;

  private static byte[] pairOffsets;

  private static short[] pairLengths;

  private static byte[] slots;

  private static int stage;

  private static int targetSlot;

  private static byte lockMode;

  private static boolean restricted;

  private static int saveIndex;

  private static byte[] slotOrder;

  private static int selectedButton;

/*
 * Holds all of the game's shared state in static fields of one Canvas subclass, plus a static
 * initializer that gives every field its starting value when the class first loads. Nothing is
 * per-instance, so every part of the program that touches these fields reads and writes the same
 * copy, and the values last as long as the class stays loaded. The initializer runs top to bottom,
 * so a value built from another field, such as barY from barHeight, needs that field assigned
 * above it. Many arrays come in groups of equal length, such as two, six, 32, 60 or 1400 entries.
 * Several references start as null, and several indexes start at -1, until other code fills them.
 */


/**
 * Extending Canvas gives this class a MIDP drawing surface and key events, and implementing
 * Runnable lets an instance be handed to a Thread. Every field is static, so creating a second
 * instance does not reset or duplicate any of the state below.
 */

    static {
        int[] ratingLevels = {50, 65, 80};
        menuIndex = 33;
        bannerX_ = 2;
        panelWidth = 195;
        int[] chanceLevels = {15, 40, 90};
        paused = true;
        startTime = 0L;
        lastTime = 0L;
        screenState = 1;
        dirty3 = true;
        frameCounter = 0;
        vibrationOn = true;
        debugFlag = false;
        loading = false;
        keyLocked = false;
        exitRequested = false;
        loadStep = 0;
        // The primary and alternate paths follow the same position pattern as stadiumFiles: each
        // "/o1" slot lines up with a "/1" stadium file, and each "/o2" slot with a "/3".
        menuPaths = new String[]{"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
        kitSoundPaths = new String[]{"/o11", "/o21", "/o21", "/o11", "/o21", "/o11"};
        // Several values appear more than once, including 101, 102, 183, 213, 348, 356 and the run
        // 405 to 414, so a forward search by value finds only the first copy. The order of entries
        // matters to any code that reads them by position.
        glyphCodes = new int[]{14, 190, 191, 192, 193, 194, 195, 196, 197, 252, 320, 101, 530, 531, 532, 529, 552, 553, 559,
                540, 556, 561, 557, 445, 448, 449, 447, 446, 441, 440, 433, 442, 443, 444, 456, 457, 458, 460, 461, 237,
                238, 321, 322, 323, 324, 325, 222, 217, 397, 398, 399, 213, 356, 379, 380, 381, 382, 383, 384, 385, 386,
                268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 8, 358, 360, 212, 213, 214, 215, 216, 218, 219, 387,
                388, 389, 390, 391, 392, 393, 394, 395, 396, 187, 188, 189, 159, 160, 161, 162, 163, 164, 165, 166, 168,
                167, 169, 170, 171, 172, 174, 175, 176, 173, 16, 17, 18, 19, 12, 13, 181, 182, 183, 184, 185, 186, 33,
                92, 93, 94, 95, 96, 97, 656, 253, 254, 224, 225, 226, 227, 183, 361, 362, 363, 364, 365, 366, 256, 257,
                258, 259, 260, 261, 262, 263, 265, 266, 267, 430, 367, 368, 369, 370, 228, 229, 230, 231, 232, 233, 234,
                235, 236, 438, 439, 452, 348, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419,
                420, 421, 422, 423, 424, 425, 426, 427, 428, 102, 353, 354, 349, 657, 658, 250, 431, 348, 405, 406, 407,
                408, 410, 411, 412, 413, 414, 409, 427, 128, 129, 130, 131, 132, 133, 105, 106, 107, 108, 109, 110, 111,
                112, 371, 372, 373, 374, 375, 376, 377, 378, 143, 144, 145, 113, 251, 299, 300, 289, 290, 294, 295, 293,
                91, 286, 15, 355, 356, 357, 567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577, 578, 579, 580, 581,
                359, 98, 99, 100, 101, 102, 103, 692, 694, 698, 699, 701, 717, 700, 480, 702, 703, 704, 464, 81, 82, 83,
                84, 85, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343, 344,
                345, 346, 526};
        // Starts at the first slot of textIds.
        textIndex = 0;
        demoMode = false;
        menuOpen = false;
        int[][] formationSlots = {{4, 5, 0, 10, 1, 52, 56, 60, 69, 53}, {6, 8, 33, 30, 37, 57, 61, 54, 58, 55}};
        // Row 0 has 13 real values followed by -1 padding, row 1 has 19 values, and rows 2 and 3
        // are all -1. Read in order, the 13 values of row 0 and then the 19 of row 1 equal
        // defaultOrder entry for entry.
        altGrid = new byte[][]{{1, 5, 10, 0, 6, 8, 7, 21, 14, 16, 2, 19, 11, -1, -1, -1},
                {40, 41, 42, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39},
                {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}};
        // Holds the same 32 distinct values as defaultOrder in a shuffled order: every number from
        // 0 to 42 except 3, 4, 9, 12, 13, 15, 17, 18, 20, 22 and 23.
        data = new byte[]{25, 2, 31, 35, 19, 11, 26, 39, 27, 8, 37, 41, 32, 28, 5, 10, 21, 29, 6, 30, 24, 1, 40, 38, 7, 14,
                36, 33, 0, 34, 16, 42};
        // Four zero-filled ints.
        scores = new int[4];
        animTick = 0;
        // The final field's single assignment.
        keyTable2 = new byte[]{4, 120, 124, 124};
        // The full pause menu reads its screens at chosen + 1: resume, squad, tactics, controls
        // (help), options, and restart and quit, which both ask on 124.
        menuActions = new byte[]{0, 4, 51, 105, 121, 120, 124, 124};
        matchStarted = false;
        // currentScreen and nextScreen both start at 101, and previousScreen starts at -1, which
        // no array index can equal.
        gameState = 101;
        itemCount = 0;
        menuScroll = 0;
        selectedOption = 0;
        confirmPending = false;
        nextState = 101;
        previousState = -1;
        menuDirection = 1;
        menuTimer = 0;
        menuLabels = null;
        labelCount = 0;
        textOffsetX = 0;
        textOffsetY = 0;
        int[] highlightColors = {16772608, 4052227, 685011, 16714244};
        // teamColors and colorBuffer both hold six ints; colorBuffer starts zero-filled.
        colors = new int[]{1649895, 0, 16714244, 16715520, 16776704, 4052227};
        dice = new int[6];
        // Starts at -1, like activePlayer, lastScorer, shooterIndex and keeperIndex below, so none
        // of them matches a real array position until it is set.
        selectedTeam = -1;
        // Both sides start with the same value, 3, in formations and in tactics.
        cellFlags2 = new byte[]{3, 3};
        checksumB = new byte[]{3, 3};
        packedData = new byte[6];
        // Only the outer arrays exist here: both rows of lineups and substitutes are null until
        // other code assigns them, so reading an element before that throws NullPointerException.
        mapData = new byte[2][];
        shortsData = new byte[2][];
        activePlayer = -1;
        gameData = new Unit();
        scoreHome = 0;
        scoreAway = 0;
        cursorY = 0;
        halfTime = false;
        lastScorer = -1;
        possessionTeam = 0;
        possessionTime = 0;
        goalScored = false;
        replayActive = false;
        penaltyMode = false;
        eventTimer = 0;
        messageTimer = 0;
        messageText = null;
        gameRunning = true;
        whistleBlown = false;
        cameraMode = 0;
        phaseTimer = 0;
        keyBuffer = new int[1];
        cameraX = 0;
        cameraY = 0;
        cameraSpeed = 0;
        difficulty = 0;
        // Both tables are 3 rows of 6 ints, created zero-filled.
        animFrames2 = new int[3][6];
        fieldPolyY = new int[3][6];
        weather = 0;
        cameraZoom = 128;
        cameraAngle = 222;
        scrollX = 0;
        scrollY = 0;
        int[][] cameraOffsets = {{0, -2, -25, -30}, {0, 0, 0, 0}, {0, 10, 0, -10}, {0, 0, 0, 0}, {0, 0, 10, 5}, {0, 0, 0, 0}};
        int[][] zeroOffsets = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        // The match, scoring and set-piece fields from here on start at zero, false, or -1.
        matchLength = 5;
        int[] skinTones = {16763806, 15461355, 15987847};
        extraTime = false;
        penaltyShootout = false;
        // half counts from 1, unlike most counters here, which start at 0.
        half = 1;
        shootoutRound = 0;
        shooterIndex = -1;
        shootoutScore = 0;
        keeperIndex = -1;
        // The text starts empty while cursorPosition starts at -1, before index 0.
        inputText = "";
        cursorPosition = -1;
        textEntryActive = false;
        textChanged = false;
        // Five zero bytes.
        benchFlags = new byte[5];
        blinkTimer = 0;
        inputKey = 0;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        keyRepeat = 0;
        zoomLevel = 1;
        tournamentRound = 0;
        currentPair = new int[2];
        teamOrder = new int[2];
        // The round code reads the player's pairing as currentPair and currentMatch.
        currentPair = currentMatch = teamOrder;
        messageText = "";
        System.currentTimeMillis();
        new StringBuffer("");
        StringBuffer[] buffers = {new StringBuffer(""), new StringBuffer(""), new StringBuffer("")};
        logBuffer = new StringBuffer();
        soundEnabled = false;
        soundIndex = 0;
        flashTimer2 = 2;
        lowerBound = 5;
        blinkTimer = 5;
        // Both name slots start null, with namesLoaded false.
        squadNames = new String[2];
        namesLoaded = false;
        leagueIndex = 0;
        leagueRound = 0;
        leagueSeason = 0;
        firstMatch = true;
        shadowOffset = -4;
        shadowSize = 8;
        indexMap = new int[17];
        cupMode = false;
        horizonY = -256;
        // All eight aiming and target coordinates start at -1000.
        pressX = -1000;
        pressY = -1000;
        lastX = -1000;
        lastY = -1000;
        dragX = -1000;
        dragY = -1000;
        aiMinX = -1000;
        aiMinY = -1000;
        aimAngle = 0;
        aimPower = 0;
        shotType = 0;
        passType = 0;
        aiming = false;
        powerTimer = 0;
        // If a value climbs from 0 by powerStep, it goes 45 then 50, so it never lands exactly on
        // powerMax (48); a check for reaching the maximum needs >= rather than ==.
        powerMax = 48;
        powerStep = 5;
        barHeight = 10;
        leftPressed = false;
        rightPressed = false;
        softLeftPressed = false;
        softRightPressed = false;
        barX = 174;
        // Depends on barHeight being assigned two lines above; with barHeight at 10, barY starts
        // at 33. Reordering these lines would give barY = 23.
        barY = 23 + barHeight;
        // Radar placement and size values; radarVisible starts false.
        radarX = 290;
        radarScale = 2;
        radarWidth = 142;
        radarHeight = 60;
        radarMargin = 20;
        radarVisible = false;
        replaySaved = false;
        cornerKick = false;
        goalKick = false;
        throwIn = false;
        freeKick = false;
        setPieceTeam = 0;
        setPieceX = 0;
        setPieceY = 0;
        setPieceTimer = 0;
        offside = false;
        offsideTimer = 0;
        gameOver = false;
        resultShown = false;
        resultTimer = 0;
        resultPage = 0;
        winnerIndex = 0;
        trophyFrame = 0;
        fireworkTimer = 0;
        creditsOffset = 0;
        creditsTimer = 0;
        pauseStart = 0L;
        pausedTotal = 0L;
        // As with lineups, the rows of teamSprites and teamPalettes and both TeamData slots start
        // null; only paletteSizes holds usable zeros.
        dataA = new byte[2][];
        dataB = new byte[2][];
        lastHits = new int[2];
        sprites = new GraphicsUtil[2];
        // Eighteen byte values in the range 0 to 5.
        keyMap2 = new byte[]{2, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2};
        // Every pitch entry is the same path, while the stadium paths alternate between "/1" and
        // "/3".
        soundNames = new String[]{"/2", "/2", "/2", "/2", "/2", "/2"};
        soundLayers = new String[]{"/1", "/3", "/3", "/1", "/3", "/1"};
        // All six offsets start at zero in both axes.
        shotCounts = new int[]{0, 0, 0, 0, 0, 0};
        foulCounts = new int[]{0, 0, 0, 0, 0, 0};
        heightMap = new byte[8][];
        imageCount = 0;
        loadedCount = 0;
        maxImages = 8;
        loadStart = 0L;
        // Allocates 1400 entries in each of the four particle arrays up front, so their memory is
        // claimed once at class load.
        frameDataA = new byte[1400];
        frameDataB = new byte[1400];
        frameHeightMap = new short[1400];
        frameHeightMapB = new short[1400];
        // Wind starts at -3 on x and 1 on y.
        windX = -3;
        windY = 1;
        lastParticleTime = 0L;
        // Sixty-eight short values; the largest, 2737, fits easily in a short.
        pathPoints = new short[]{880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010,
                1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514,
                2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722,
                143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786};
        crowdFrame = 0;
        crowdSpeed = 2;
        // crowdRows is 6, the same as the length of crowdMood, whose entries all start at 1.
        crowdRows = 6;
        scoreTable = new int[]{1, 1, 1, 1, 1, 1};
        crowdColumns = 4;
        crowdDensity = 5;
        // Sixty slots per trail array; with trailHead at -1, no slot has been written yet.
        edgeStarts = new short[60];
        edgeEnds = new short[60];
        edgeFlags = new byte[60];
        edgeColors = new byte[60];
        edgeWeights2 = new int[60];
        trailHead = -1;
        // Forty zero-filled ints; highScoreChanged starts false.
        eventSlots = new int[40];
        highScoreChanged = false;
        musicEnabled = true;
        playerName = null;
        nameEntered = false;
        // Keyboard position and input flags; the name buffer starts empty and playerName starts
        // null.
        keyboardX = 205;
        keyboardY = 183;
        keyboardColumn = 0;
        nameInput = new StringBuffer();
        keyboardRow = 0;
        capsLock = false;
        showHud = true;
        showCursor = true;
        allowInput = true;
        inputEnabled = true;
        inputTitle = null;
        int[] charMap = {10, 91, 7, 109, 15, 46, 69, 7, 235, 10, 70, 18, 109, 109, 71, 109, 71, 12, 70, 0, 72, 6, 43, 94,
                33, 71, 7, 91, 8, 71, 69, 70, 110, 73};
        // Ten score slots, with scoreCount at 0.
        taskFlags = new int[10];
        scoreCount = 0;
        autoSave = true;
        barBaseY = 203;
        teamLocked = false;
        saveSize = 67584;
        // positions of '0', 'A' and the end of 'Z' in the font's character set
        digitCharOffset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(48);
        // 'A' is the first character of the string, so this is 0. In the same string '0' (char 48)
        // sits at 52, because the 26 capitals and the 26 lower-case letters come before it. Each
        // lookup repeats the full literal, so an edit to one copy must be made to all three or the
        // indexes will disagree.
        upperCharOffset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(65);
        // The +1 makes this an exclusive end: 'Z' is at 25, so the value is 26, and the capitals
        // span indexes 0 up to but not including 26. If 'Z' were ever removed, indexOf would give
        // -1 and this would become 0.
        lowerCharOffset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(90) + 1;
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .length();
        // Three option slots start at 0, and the defaults and limits arrays are zero-filled.
        freeChar = new byte[]{0, 0, 0};
        rowOffsets = new byte[3];
        rowHeights = new byte[3];
        optionsChanged = false;
        // 228 zero-filled shorts.
        frameRecord = new short[228];
        showIntro = true;
        introFrame = 0;
        // Eighteen zero longs, with the count, active index and flag bits all at 0.
        inputTimes = new long[18];
        timerCount = 0;
        activeTimer = 0;
        timerFlags = 0;
        // playerStats and statTimes both have six entries.
        inputQueue = new int[6];
        inputQueueTimes = new long[6];
        // maxSubstitutes starts at 4, and the substitution and injury counts for both sides start
        // at 0.
        maxSubstitutes = 4;
        subsUsedHome = 0;
        subsUsedAway = 0;
        injuryHome = 0;
        injuryAway = 0;
        int[] kitColors = {16777215, 3768765, 2711789, 15528950, 15223644, 4892379, 6381939, 11427422, 15590204, 10066329,
                12734179, 16747583, 5273577, 2763406, 1514066, 3095966, 7961074, 2636961, 11255221, 16777215, 16777215,
                16777215};
        // Forty-four zero ints.
        recordValues = new int[44];
        // The no-argument constructor picks its own seed, so sequences differ between runs;
        // randomSeed starts at 0 separately.
        random = new Random();
        randomSeed = 0;
        // Two rows of 12 shorts.
        teamStats = new short[2][12];
        // Six hundred log bytes, with two lengths.
        stateBytes = new byte[600];
        // The match report's scorers tab (drawListItems) reads the goal log as rowData.
        rowData = stateBytes;
        blockSizes = new int[]{16, 16};
        labels4 = new String[2];
        characterNames = new String[2];
        // Two rows of 16 name slots, all null until filled, like the coach, club and position
        // names above.
        labels = new String[2][16];
        positionNames = new String[11];
        // Two rows of 8 kit bytes.
        unitStats = new byte[2][8];
        tileData2 = new byte[448];
        // drawListItems finds the player's scorers in these squad records as entryData.
        entryData = tileData2;
        // The report's roster shows the substitutes fresh, 99%, as the squad screen shows the bench.
        reserveValue = 99;
        unitLevels = new int[16];
        dialogBytes = new byte[2];
        sfxEnabled = true;
        musicLoaded = true;
        // Starts at -1, so no sound index matches until one is set.
        volume = -1;
        soundTimer = 0;
        String[] soundFiles = {"sfx_shoot.mid ", "sfx_pass.mid ", "sfx_hit_goalpost.mid ", "sfx_menu_confirm.mid ",
                "sfx_whistle_long.mid ", "sfx_whistle_medium.mid ", "sfx_whistle_short.mid ", "m_outro.mid ",
                "m_outro_alt.mid ", "m_normal_intro.mid ", "m_normal_intro_alt.mid ", "sfx_crowd_score.mid ",
                "m_title.mid ", "m_championship.mid ", "sfx_menu_scroll.mid ", "sfx_tackle.mid ",
                "m_music_confirmation.mid "};
        saveInterval = 300000;
        // The league and club tables from here on start zeroed, with empty fixtures and every
        // season and cup flag false.
        leagueData = new byte[693];
        // clubData, clubPoints and clubGoals all have 32 rows, the same count as clubTextIds and
        // defaultOrder below.
        cellStats = new byte[32][8];
        bracket = new byte[32];
        // The round code keeps the bracket under the names pairIndex and pairTable; the knockout
        // runs of 16, 8, 4 and 2 entries start at pairOffsets (archiveD).
        pairTable = pairIndex = bracket;
        pairLengths = new short[]{0, 2, 4, 8, 16};
        // drawBracket's layout: per level from the first knockout round, the side offset in the
        // bracket and start row (1, 2, 4, 8) and the row spacing (18 rescales to 19 px).
        bracketLayout = new short[]{1, 2, 4, 8, 18, 36, 72, 144, 288};
        iconIndex = new byte[32];
        // The teams of the slots, under the names the round code and setScreen read.
        slots = teamSlots = iconIndex;
        extraFlags = new byte[10];
        teamRecords = new short[16];
        teamScores = new short[16];
        playerRecords = new short[11];
        // The round code counts into these tables under its own names, and the result screen
        // adds the player's scorers, assists and ratings to them as seasonGoals, seasonAssists
        // and seasonRatings.
        seasonGoals = rankCounts = teamRecords;
        seasonAssists = scoresB = teamScores;
        seasonRatings = extraStats = playerRecords;
        savedFlags = extraFlags;
        // A competition match clears five result bytes when it starts.
        roundResults = new byte[5];
        leagueWeek = 0;
        leagueMatch = 0;
        cupRound = 0;
        cupMatch = 0;
        menuEntries = new byte[64];
        // The league lists its round's pairings in the same table the fixtures screen draws.
        fixtures = menuEntries;
        fixtureIndex = 0;
        fixtureCount = 0;
        tableScroll = 0;
        tablePage = 0;
        seasonOver = false;
        cupOver = false;
        promoted = false;
        seasonCount = 0;
        transferBudget = 6;
        transferIndex = 0;
        transferOffer = 0;
        // 511 has its nine lowest bits set and every higher bit clear.
        unlockFlags = 511;
        // Thirty-two ids, rising from 52 to 74 and then 81, 83 and 85 to 91.
        clubTextIds = new int[]{52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 81,
                83, 85, 86, 87, 88, 89, 90, 91};
        // The Star League (slot 4) draws its clubs from these as keyTable.
        keyTable = GameCanvas.clubTextIds;
        // The 32 values here are the real squadSlots entries laid end to end, row 0 first and then
        // row 1, and also the values of playerOrder in a different sequence.
        slotOrder = new byte[]{1, 5, 10, 0, 6, 8, 7, 21, 14, 16, 2, 19, 11, 40, 41, 42, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                33, 34, 35, 36, 37, 38, 39};
        // The Euro League (slot 3) draw steps through these teams as keySequence; under the name
        // slotOrder the season's end reads the ranking sortUnits writes (pathCells).
        keySequence = slotOrder;
        slotOrder = pathCells = new byte[32];
        useDefaultOrder = true;
        // Save-record state starts empty: savedData is null and the record id and size are 0.
        savedData = null;
        recordId = 0;
        recordSize = 0;
        // saveBuffer and loadBuffer have the same 312-byte size, with bufferPos at 0.
        saveData = new byte[312];
        savedState = new byte[312];
        bufferPos = 0;
        // Ten settings bytes and 55 zero-filled achievement ints.
        pageMapping = new byte[10];
        cellFlags = new int[55];
        // Every achievement starts locked (a set bit is a locked one); fadeImage starts null.
        unlockMask2 = 255;
        int[] speedLevels = {30, 30, 30, 50, 20, 20, 20};
        fadeImage = null;
        // All four frame edges start with the same colour value.
        frameColorTop = 13226216;
        frameColorBottom = 13226216;
        frameColorLeft = 13226216;
        frameColorRight = 13226216;
        // Both indexes start at -1. pointerX starts at 0 but pointerY starts at -1, so the two
        // pointer coordinates do not share a starting value.
        hoverIndex = -1;
        pressIndex = -1;
        cacheIndex = 0;
        cacheMode = -1;
        // Each row holds three values between 60 and 95, well inside the byte range of -128 to
        // 127.
        colorTable2 = new byte[][]{{79, 81, 80}, {79, 76, 74}, {83, 79, 76}, {74, 73, 76}, {73, 75, 74}, {81, 81, 81},
                {82, 83, 81}, {82, 85, 84}, {76, 73, 74}, {73, 76, 71}, {79, 81, 83}, {85, 77, 73}, {72, 71, 71},
                {87, 76, 74}, {84, 78, 81}, {73, 71, 73}, {74, 77, 76}, {74, 74, 78}, {70, 69, 74}, {86, 84, 82},
                {74, 78, 76}, {66, 76, 77}, {79, 77, 76}, {73, 72, 74}, {86, 83, 79}, {84, 82, 83}, {79, 75, 74},
                {77, 81, 77}, {71, 71, 65}, {74, 75, 68}, {61, 64, 67}, {79, 77, 72}, {89, 75, 79}, {75, 72, 75},
                {67, 72, 68}, {75, 74, 77}, {74, 78, 70}, {78, 77, 74}, {77, 71, 68}, {71, 71, 64}, {68, 71, 63},
                {76, 78, 74}, {71, 73, 72}, {92, 85, 85}, {95, 88, 85}, {90, 85, 87}, {89, 91, 86}, {90, 89, 87},
                {89, 83, 89}, {86, 88, 87}, {89, 84, 86}, {92, 87, 83}, {81, 76, 79}, {86, 84, 80}, {81, 78, 76},
                {86, 79, 79}, {80, 76, 73}, {80, 77, 81}, {82, 81, 83}, {79, 75, 79}, {92, 83, 82}, {79, 80, 79},
                {89, 83, 83}, {74, 72, 71}, {72, 74, 73}, {74, 74, 74}, {74, 79, 72}, {85, 80, 81}, {87, 86, 85},
                {77, 74, 74}, {74, 75, 76}, {71, 75, 78}, {75, 68, 70}, {77, 69, 76}, {74, 65, 70}, {75, 67, 70},
                {72, 72, 73}, {77, 73, 74}, {79, 74, 73}, {72, 62, 67}, {70, 63, 71}, {74, 71, 68}, {69, 72, 72},
                {70, 70, 68}, {68, 71, 70}, {69, 68, 62}, {60, 66, 67}, {75, 72, 73}, {72, 71, 70}, {71, 71, 67},
                {76, 74, 74}, {79, 79, 76}};
        // Both drag-start coordinates start at -1.
        dragStartX = -1;
        dragStartY = -1;
    }

/*
 * A full-screen 320x240 canvas whose run loop repaints roughly every 55 ms for as long as the
 * static paused flag stays true, then destroys the application. stopGame clears that flag to end
 * the loop, and setScreenState switches the current screen and resets its per-screen timers.
 * Fixed-point helpers convert between screen and world coordinates. worldToScreen and
 * screenToWorld return their results through the shared static fields selectedIndex and screenY,
 * so callers must read those fields right after the call.
 */

    /**
     * rollDice runs before full-screen mode is requested.
     */
    public GameCanvas() {
        rollDice();
        setFullScreenMode(true);
    }

    // Inverse perspective projection of a screen point; the result goes to cursorIndex / tickCount.
    private static void screenToCursorWorld(int x, int y) {
        int scaledX = x << 8;
        long offsetY = (y << 8) - 156928;
        // The screen point (1520, 613) gives scaledX 389120 and offsetY 0, so depthX is 0 and the
        // world point is (0, 0), the same point worldToScreen(0, 0, 0) returns.
        long depthX = (scaledX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
        long worldY = offsetY * 672L / 627L;
        long worldX = depthX * 1056L / 1606L;
        tickCount = (int) worldY;
        cursorIndex = (int) worldX;
    }

    // Perspective projection of a world point (x, y, height) to screen coordinates.
    public static void worldToScreen(int x, int y, int z) {
        int scaledX = x * 1606 / 1056 >> 8;
        int scaledY = y * 627 / 672 >> 8;
        // The height term is multiplied by 627/1254, so a point at height z is raised by half its
        // scaled height.
        long projectedY = scaledY + 613 - (z * 627 / 672 >> 8) * 627 / 1254;
        long projectedX = 1520L + scaledX * (1621422L + 627L * ((scaledY << 1) + 627)) / 2013924L;
        screenY = (int) projectedY;
        selectedIndex = (int) projectedX;
    }

    // Inverse perspective projection of a screen point; the result goes to selectedIndex / screenY.
    public static void screenToWorld(int x, int y) {
        int scaledX = x << 8;
        long offsetY = (y << 8) - 156928;
        long depthX = (scaledX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
        long worldY = offsetY * 672L / 627L;
        long worldX = depthX * 1056L / 1606L;
        screenY = (int) worldY;
        selectedIndex = (int) worldX;
    }

    public final void run() {
        while (paused) {
            if (canvasHidden) {
                Thread.yield();
                continue;
            }

            // The mask is zero for counter values 0, 1, 32, 33, 64, 65, and so on, so collection
            // runs on those frames only and never while screenState is 4.
            if ((startTime2 & 30L) == 0L && screenState != 4) {
                System.gc();
            }

            Thread.yield();
            long now = System.currentTimeMillis();

            if (elapsedMs > 0L) {
                if (!debugEnabled)
                    bestTime = now;
                else {
                    bestScore = System.currentTimeMillis() - bestTime;
                }
            }

            // When more than 2000 ms pass between frames, the canvas runs a hide and show cycle.
            if (paused && System.currentTimeMillis() - elapsedTime3 > 2000L) {
                hideNotify();
                showNotify();
            }

            elapsedTime3 = now;
            // Clamping to now keeps a backward clock step from lengthening the sleep. If a frame
            // took 20 ms, the thread sleeps 35 ms, and always at least 1 ms.
            frameStartTime = Math.min(frameStartTime, now);
            try {
                Thread.sleep(Math.max(1L, 55L - (now - frameStartTime)));
            } catch (Exception e) {
            }

            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            ++startTime2;
        }

        // Runs only after the paused flag is cleared, for example by stopGame.
        GloftRF17.instance.destroyApp(true);
        GloftRF17.instance = null;
    }

    private static void stopGame() {
        try {
            // If the sleep throws, stopSound is skipped, but the flag is still cleared below.
            Thread.sleep(200L);
            stopSound();
        } catch (Exception e) {
        }

        paused = false;
    }

    public static void setScreenState(int state) {
        if (state == 13) {
            cursorY2 = 0;
        }

        if (state == 14) {
            fatalError = true;
            bannerTimer = 0;
        }

        screenState = state;
        flashTimer = 0;

        // Redraws while randomRange returns 13, then stores the value in keyBuffer[0], which must
        // already be allocated.
        if (state == 6) {
            for (int i = 0; i < 1; ++i) {
                int value;
                while ((value = randomRange(0, 4)) == 13) {
                }
                keyBuffer[0] = value;
            }
        }

        if (state == 5)
            cameraMode = -1;

    }

    private static final void clearScreen(int color) {

        // The clip is reset first so that a clip left from earlier drawing cannot limit the fill.
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(color);
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
    }

/*
 * Runs every screen of the game from one paint call. Each frame measures the time since the last
 * one, takes one key state from a small queue and works out which keys were pressed, released or
 * double-pressed, then branches on screenState. The loading screens (1, 5, 6, 13 and 14) do one
 * step per frame, chosen by flashTimer, which paint raises by one at the end of each frame, so
 * heavy resource work is spread over many repaints while a progress screen is drawn. The match
 * screen (4) runs input, game update, camera, drawing, hint, HUD and power bar in that order.
 * Nearly all state is shared through static fields of this class and of GameState, Unit and
 * GameObject.
 */


// Main canvas of the game. The paint routine advances the timing and input state
// and then runs the step of whichever screen is active.

  
  /**
   * Runs one frame. Time and input are updated before the screen branch, so every branch sees this
   * frame's pressed keys. flashTimer is raised only after the branch, so each loading step reads
   * the step number it was scheduled for. The early returns on the match screen skip that increase
   * and also skip the sound and vibration updates.
   */
  protected final void paint(Graphics g)
  {
    // A repaint that arrives while a frame is still running returns at once instead of running a
    // second frame over the same static state.
    if (inGame) return;
    inGame = true;
    long currentTimeMillis = System.currentTimeMillis();
    
    // The gap between frames is capped, so a 400 ms stall passes only 166 to
    // GameObject.updateTime.
    if ((elapsedTime = currentTimeMillis - elapsedTime2) > 166) elapsedTime = 166L;
    elapsedTime2 = currentTimeMillis;
    GameObject.advanceTicks((int)elapsedTime);
    graphics = g;
    // The team board and the scene drawers draw through their own references to the same target.
    bufferGraphics = gfx = g;
    
    // take the next queued key state, or the live one when the queue is empty
    int hAux;
    if (inputQueueTail == inputQueueHead) {
      hAux = currentKeys;
    } else {
      // Reading an entry moves inputTail forward modulo 6. With head 2 and tail 5, this frame
      // reads slot 5 and the tail wraps to 0.
      hAux = inputQueue[inputQueueHead];inputQueueHead = ((byte)((inputQueueHead + 1) % 6));
    }
    
    // Edges are found against last frame's state. For example, last 0110 and now 0011 give pressed
    // 0001 and released 0100.
    pressedKeys = (~lastInput & hAux);
    keysReleased = (lastInput & ~hAux);
    lastInput = hAux;
    repeatTicks += 1;
    
    // the same key pressed twice within a few frames counts as held
    if (pressedKeys != 0) {
      // A new double-press window starts when nothing is waiting, when five or more frames have
      // passed, or when a different mask is pressed. Otherwise the repeat is reported in heldKeys
      // and the waiting mask is cleared, so a third press starts a new window.
      if ((lastKeyMask == 0) || (repeatTicks >= 5) || (lastKeyMask != pressedKeys)) {
        repeatTicks = 0;
        heldKeys = 0;
        lastKeyMask = pressedKeys;
      } else {
        heldKeys = pressedKeys;
        lastKeyMask = 0;
      }
    } else if (heldKeys != 0) {
      heldKeys = 0;
    }
    // Taps become key presses once per frame; the match frame runs this step itself.
    if (screenState != 4) {
      handleTouchInput();
    }
    
    switch (screenState) {
    case 1: 
      finishTicks = 5;
      
      clearScreen(0);
      // On frame 0 this screen only loads the splash image and its animated object, then ends the
      // frame. Later frames draw them and run the step given by flashTimer. Any exception just
      // ends the frame.
      if (flashTimer == 0) {
        try {
          buttonImage = Image.createImage("/l1");
          leftPanel = GameObject.create();
          leftPanel.spriteSheet.load("/ml");
          leftPanel.setFrame(0, true);
          
          System.gc();
          break;
        } catch (Exception e) {
          break;
        }
      }
      // The image is centred horizontally by (320 - width) >> 1, so a 200-pixel-wide image is
      // placed at x 60; the y passed is (240 + height) >> 1.
      GraphicsUtil.drawImage(graphics, buttonImage, 320 - buttonImage.getWidth() >> 1, 240 + buttonImage.getHeight() >> 1, 36);
      leftPanel.advanceFrame();
      try {
        switch (flashTimer) {
        case 1: 
          fadeIn = true;
          loadResourceIndex();
          try
          {
            // The file holds a count byte followed by 67 bytes per entry, so a count of 3 reads
            // 201 bytes into fileContent. A missing or short file is ignored.
            DataInputStream dIn = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
            fileCount = dIn.readByte();
            fileContent = new byte[fileCount * 67];
            dIn.readFully(fileContent);
            dIn.close();
          }
          catch (Exception e) {}
          hasBonus = false;
          // Each flag is set only when its property exists and is not the string "0".
          message = ((MIDlet)GloftRF17.instance).getAppProperty("URL-SUPPORT");
          if ((message != null) && (!message.equals("0"))) {
            hasBonus = true;
          }
          cheatMode = false;
          dialogText = ((MIDlet)GloftRF17.instance).getAppProperty("URL-OPERATOR");
          if ((dialogText != null) && (!dialogText.equals("0"))) {
            cheatMode = true;
          }
          
          break;
        case 2: 
        case 3: 
          break;
        case 5: 
          GameObject.initLevel();
          
          break;
        case 7: 
          // Only when a game is already running does this step update the menu and pitch and reset
          // GameState.
          if (gameRunning) {
            updateOptionsMenu();
            renderState();
            updateGameTimer();
            GameState.resetAll();
          }
          
          System.gc();
          
          break;
        case 9: 
          loadSprite(5);
          // Right after the sprite loads, object 29's sprite is pointed at the bank entry named by
          // its spriteIndex, and its current animation is set again.
          GameObject.objects[29].spriteSheet = GraphicsUtil.spriteBanks[GameObject.objects[29].kind];
          GameObject.objects[29].setFrame(GameObject.objects[29].animationIndex, true);
          
          break;
        case 11: 
          loadSprite(19);
          
          break;
        case 13: 
          loadSprite(20);
          
          break;
        case 15: 
          loadSprite(21);
          
          break;
        case 17: 
          loadSounds();
          
          break;
        case 19: 
          // Last step of the splash: it drops the splash image, ends the fade and moves to screen
          // 12, which goes straight on to screen 13.
          buttonImage = null;
          fadeIn = false;
          setScreenState(12);
          loadFlag = 1;
          
          break;
        // Steps with no work of their own only run System.gc and sleep 50 ms, which puts pauses
        // between the resource loads.
        default: 
          System.gc();Thread.sleep(50L);
          break;
        }
        break;
      } catch (Exception e) {
        break;
      }
    case 2: 
      renderState();
      break;
    case 3: 
      // Sets up the match and moves to the match screen at once. The start sound plays only when
      // playMode is 0, the game is not loaded, menuMode is neither 2 nor 6 and autoPlay2 is off.
      initLevel();
      setScreenState(4);
      if ((playMode == 0) && (!loaded) && (menuMode != 2) && (menuMode != 6) && (!autoPlay2)) {
        if (pendingSfx == 0) {
          if (randomRange(0, 1) == 0) {
            playSound(9);
            pendingSfx = 9;
          } else {
            playSound(9);
            pendingSfx = 9;
          }
          
        }
        else if (pendingSfx == 9)
        {
          playSound(9);
          pendingSfx = 9;
        } else if (pendingSfx == 9)
        {
          playSound(9);
          pendingSfx = 9;
        }
        
      }
      
      if (autoPlay2) {
        animating = true;
      }
      clearScreen(0);
      break;
    case 4: 
    {
      // Counts frames on this screen. The tutorial message code compares this count with
      // GameState.messageTime.
      startTime += 1L;
      // When menuMode is 6, key 8192 does one of two things. If difficulty is 2 or more, it saves
      // progress, sets nextState to 131 and returns at once. Otherwise it clears menuMode and
      // restarts through screen 3.
      if (menuMode == 6) {
        if (isPressed(8192)) {
          GameState.messageShown = false;
          if (difficulty >= 2) {
            saveProgress();
            nextState = 131;
            GameState.messageShown = true;
            // Every early return clears inGame first. Without that, the guard at the top of paint
            // would block every later frame.
            inGame = false;
            return;
          }
          menuMode = 0;
          setScreenState(3);
        }
        
      }
      else if ((isPressed(8192)) && (GameState.mode != 11) && (GameState.mode != 12) && (GameState.mode != 13) && (GameState.mode != 16) && (GameState.mode != 9) && ((GameState.mode != 1) || (GameState.subPhase != 0)) && (GameState.subPhase != 1)) {
        // Outside tutorial mode the same key saves the game and leaves for menu 3. This happens in
        // any GameState.mode except 9, 11, 12, 13 and 16, and never at step 1 or at step 0 of mode
        // 1. A failed save is ignored.
        try {
          saveGame();
        }
        catch (Exception e) {}
        setScreenState(2);
        setScreen(3);
        // While debugEnabled is set, the end of paint adds one to every player's age each frame.
        debugEnabled = true;
        inGame = false;
        return;
      }
      
      if ((menuMode == 6) && (!GameState.messageShown) && (isPressed(8192)) && (GameState.mode == 0)) {
        setScreenState(2);
        setScreen(3);
        debugEnabled = true;
        inGame = false;
        GameState.messageShown = true;
        // ANDing with 0xFFFFDFFF clears bit 0x2000, the 8192 tested above, so later checks in this
        // frame do not see the press again.
        pressedKeys &= 0xFFFFDFFF;
        break;
      }
      // In these modes, tutorial lessons advance by themselves while no message is shown.
      // GameState.advance may switch to screen 5, and then the frame stops here.
      if ((!GameState.messageShown) && (menuMode == 6) && ((GameState.mode == 0) || ((GameState.mode == 2) && (GameState.subPhase == 5)) || (GameState.mode == 1) || (GameState.mode == 10))) {
        GameState.advance();
        if (screenState == 5) {
          inGame = false;
          return;
        }
      }
      // a tutorial message is on screen: draw the field frozen with the message box over it
      if ((GameState.messageShown) && (screenState != 5)) {
        if (((startTime > GameState.messageTime) && (isPressed(4096)) && (GameState.messageId != 416) && (GameState.messageId != 405)) || ((isPressed(4096)) && (menuMode == 6) && ((GameState.messageId == 416) || (GameState.messageId == 405))))
        {
          if (isPressed(8192)) {
            break;
          }
          if (GameState.messageId == 416) {
            menuMode = 0;
            setScreenState(3);
          } else {
            GameState.messageShown = false;
            
            GameState.messageClosedAt = startTime;
            resetKeys();
          }
        }
        
        // In tutorial mode the view is shifted up 7 pixels, both here and in the normal frame
        // below.
        int offsetY = 0;
        if (menuMode == 6) {
          offsetY = -7;
        }
        
        drawMapAt(cameraX2, cameraY2 + offsetY);
        renderScene();
        updateGameTimer();
        // The weather overlay is drawn over the pitch: rain for difficulty2 1 and snow for 2.
        if (difficulty2 == 1) {
          drawStreaks();
        } else if (difficulty2 == 2) {
          drawLeaves();
        }
        int softKeys;
        // Lesson 41 gets soft-key set 102; every other lesson gets 101.
        if (GameState.lessonId == 41) {
          softKeys = 102;
        } else {
          softKeys = 101;
        }
        drawInfoOverlay(softKeys);
        
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        
        // Cycles through 0 to 15, one step per frame.
        spinFrame += 1;
        if (spinFrame > 15) {
          spinFrame = 0;
        }
        
        String s = null;
        if (GameState.messageId != -1) {
          s = getString(GameState.messageId);
        }
        // Text starts 10 pixels right of iconImage2 and is wrapped to leave 10 pixels at the right
        // edge, so a 40-pixel icon gives a wrap width of 260.
        int textLeft = iconImage2.getWidth() + 10;
        if (s != null)
        {
          String sa = wrapText(s, 320 - textLeft - 10);
          int lines = countLines(sa);
          
          // Centres the text block in a 75-pixel area, using 12 pixels per line plus 8. For 2
          // lines: (75 - (8*3 + 8)) >> 1 = 21, so the text is drawn from y 154.
          int textTop = 75 - (8 * (lines + 1) + (lines << 2)) >> 1;
          int br = 16777215;
          int bg = 2147483647;
          // The message box is the band from y 120 to 205, framed by two lines. The clip covers
          // 119 to 213, so both lines fall inside it.
          GraphicsUtil.setClip(graphics, 0, 119, 320, 95);
          graphics.setColor(br);
          GraphicsUtil.drawLine(graphics, 0, 120, 320, 120);
          GraphicsUtil.drawLine(graphics, 0, 205, 320, 205);
          int ba = 0;
          
          fillGradient(graphics, 0, 121, 320, 84, ba, bg, 0);
          
          drawTextBlock(sa, textLeft, textTop + 133, 9, 1, 0, -1);
          
          drawPanel(205 - hintOffsetY, 0);
        }
        
        drawHud();
        break;
      }
      // In the normal frame, input, the game step and the camera all run before any drawing, so
      // the picture shows this frame's update.
      handleTouchInput();
      updateGame();
      updateCamera(false);
      // A receiver left in state 0 that is not busy is told to stop.
      if ((Unit.passReceiver != null) && (Unit.passReceiver.team.possessionState == 0) && (!Unit.passReceiver.busy)) {
        Unit.passReceiver.stopMoving();
      }
      int offsetY = 0;
      if (menuMode == 6) {
        offsetY = -7;
      }
      drawMapAt(cameraX2, cameraY2 + offsetY);
      
      // inBattle is true only around the projection and the unit drawing; it is false while the
      // prompt text between them is drawn.
      inBattle = true;
      
      // remember where the controlled unit, the target and the receiver appear on screen
      if ((screenState == 4) && (Unit.controlledUnit != null)) {
        // screenX and screenY are read right after each project call and made relative to the
        // camera. The receiver is tracked only while the home side has nothing selected.
        if (Unit.controlledUnit != null) {
          worldToScreen(Unit.controlledUnit.worldX, Unit.controlledUnit.worldY, Unit.controlledUnit.worldZ);
          controlledScreenX = (selectedIndex - cameraX2);
          controlledScreenY = (screenY - cameraY2);
        }
        if (GameState.passTarget != null) {
          worldToScreen(GameState.passTarget.worldX, GameState.passTarget.worldY, GameState.passTarget.worldZ);
          targetScreenX = (selectedIndex - cameraX2);
          targetScreenY = (screenY - cameraY2);
        }
        
        if ((screenState == 4) && (Unit.passReceiver != null) && (GameState.userTeam.selected == -1)) {
          worldToScreen(Unit.passReceiver.worldX, Unit.passReceiver.worldY, Unit.passReceiver.worldZ);
          receiverScreenX = (selectedIndex - cameraX2);
          receiverScreenY = (screenY - cameraY2);
        }
      }
      inBattle = false;
      
      // The blinking prompt appears in mode 2, and in mode 1 at step 5, when side is 0. flashTimer
      // % 10 < 5 keeps it visible for five frames out of every ten.
      if (((flashTimer == 1) || (GameState.mode != 0)) && (
        ((GameState.mode == 2) && (GameState.activeTeam == 0)) || (
        (GameState.mode == 1) && (GameState.subPhase == 5) && (GameState.activeTeam == 0)))) {
        dirty3 = true;
        if (flashTimer % 10 < 5) {
          drawText(graphics, getString(348), 160, 150, 2, 2, 1);
        }
      }
      
      inBattle = true;
      
      renderScene();
      updateGameTimer();
      inBattle = false;
      // The hint needs hintVisible and a cursorIndex other than 99. It is never drawn in menuMode
      // 2 or 6. In modes 5, 6 and 7 it is drawn only when GameState.side is not 0.
      if ((hintVisible) && (cursorIndex != 99) && (((GameState.mode == 0) && (menuMode != 5)) || ((GameState.mode <= 7) && (GameState.mode > 0)) || ((GameState.mode == 8) && (GameState.subPhase == 9))) && (menuMode != 2) && (menuMode != 6) && ((GameState.subPhase > 4) || (GameState.phaseTicks <= 8)) && ((GameState.mode != 7) && (GameState.mode != 5) && (GameState.mode != 6) || (GameState.activeTeam != 0)))
      {
        drawIconMenu();
      }
      
      if (((GameState.mode == 0) || (GameState.mode == 1) || (GameState.mode == 2) || (GameState.subPhase > 5) || (GameState.phaseTicks >= 10010)) && (((GameState.subPhase != 0) || (Unit.opponent == null) || (Unit.opponent.team.side == GameState.activeTeam)) && (GameState.subPhase != 12)))
      {
        // The selection marker follows the controlled unit. The partner marker follows
        // GameState.passTarget, and only while showHud is on and the mode is neither 5 nor 8.
        GameObject.selectionMarker.drawUnitMarker(graphics, cameraX2, cameraY2, Unit.controlledUnit);
        if ((showHud) && (GameState.mode != 8) && (GameState.mode != 5) && (!autoPlay2))
        {
          GameObject.partnerMarker.drawUnitMarker(graphics, cameraX2, cameraY2, GameState.passTarget);
        }
      }
      drawHud();
      
      // The power bar runs while aiming (mode 0 with cursorIndex not 99, or freeAim). It also
      // needs a ready controlled unit with no active receiver, or extraTime, and a non-empty
      // allowed range.
      barActive = (((GameState.mode == 0) && (cursorIndex != 99)) || (GameState.freeAim)) && ((((Unit.passReceiver == null) || (Unit.passReceiver.team.possessionState == 0)) && (Unit.controlledUnit != null) && (Unit.controlledUnit.isReady())) || extraTime) && (Unit.rangeMin != Unit.rangeMax);
      // In tutorial mode the bar is shown only for lessons 11 and 29.
      if ((menuMode == 6) && (GameState.lessonId != 11) && (GameState.lessonId != 29)) {
        barActive = false;
      }
      
      if (!barActive) {
        // While the bar is hidden in mode 0, the marker is parked 57 pixels in and set to move
        // right, so the next bar starts from there.
        if (GameState.mode == 0) {
          barDirection = true;
          barPosition = (barBaseY + 57);
        }
      } else {
        // power bar: the valid window is left open, the rest is blacked out, and the marker sweeps back and forth
        int barW = currentScreen.heights[2] - 2;
        // Bar length in pixels: 115, or 69 when GameState.isWide() and compact both hold.
        barHeight = 115;
        if ((GameState.isWide()) && (GameState.compact)) {
          barHeight -= 46;
        }
        // A zero range is forced to 1 so the divisions below stay defined.
        int range = Unit.rangeMax - Unit.rangeMin;
        if (range == 0) {
          range = 1;
        }
        // The open window covers 24576 units of the range, starting at -12288. With rangeMin
        // -24576 and rangeMax 24576 (a range of 49152), delta2 = 24576*115/49152 = 57 and start =
        // barBaseY + 12288*115/49152 = barBaseY + 28.
        int delta2 = 24576 * barHeight / range;
        int start = barBaseY + (-12288 - Unit.rangeMin) * barHeight / range;
        if ((GameState.isWide()) && (GameState.compact)) {
          start += 23;
        }
        int length;
        // The window is cut off at the far end (barBaseY + 115). If it begins before barBaseY, it
        // is shortened by the overhang and moved to barBaseY.
        if (start + delta2 <= barBaseY + 115) {
          length = delta2;
        } else {
          length = barBaseY + 115 - start;
        }
        if (start < barBaseY) {
          length = start + length - barBaseY;
          start = barBaseY;
        }
        // At least 2 pixels stay open, and the window start is capped at the end of the bar.
        int gap = length < 2 ? 2 : length;
        int left = start - barBaseY > 115 ? 115 + barBaseY : start;
        
        GraphicsUtil.setClip(graphics, barBaseY, bannerX_, currentScreen.widths[2], currentScreen.heights[2]);
        
        currentScreen.drawModule(graphics, 2, barBaseY, bannerX_, 0);
        
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        
        graphics.setColor(0);
        // Two black fills cover the bar from its inner edge up to the window, and from the
        // window's end to the end of the module. In the example above, offsets 1 to 27 and 85
        // onward are blacked out.
        GraphicsUtil.fillRect(graphics, barBaseY + 1, bannerX_ + 1, left - barBaseY - 1, barW);
        GraphicsUtil.fillRect(graphics, left + gap, bannerX_ + 1, barBaseY + currentScreen.widths[2] - (left + gap + 1), barW);
        
        byte knobWidth = currentScreen.widths[4];
        // The marker module is centred on barPosition; a 7-pixel knob is drawn from barPosition -
        // 4.
        currentScreen.drawModule(graphics, 4, barPosition - (knobWidth + 1) / 2, bannerX_, 0);
        
        // The marker stops when Unit.kickStage is 3 or the controlled unit's action is 4, unless the
        // mode is not 0 and the step is not 10.
        if ((Unit.kickStage != 3) && ((Unit.controlledUnit == null) || (Unit.controlledUnit.action != 4)) || (GameState.mode != 0) && (GameState.subPhase != 10)) {
          // With barBaseY 10, a marker at 117 moves to 126, is clamped to 120 and turns back. On
          // reaching 10 it turns forward again.
          barPosition += (barDirection ? 9 : -9);
          if (barPosition >= barBaseY + 110) {
            barPosition = (barBaseY + 110);
            barDirection = false;
          } else if (barPosition <= barBaseY) {
            barPosition = barBaseY;
            barDirection = true;
          }
        }
      }
      
      updateScene();
      // A pending effect is drawn at coinCount, modeParam for one frame in modes 3 to 7, and
      // repaintHud is then cleared.
      if (repaintHud) {
        if ((GameState.mode == 5) || (!GameState.isIdle()))
          hudDirty = true;
        if ((screenState == 4) && ((GameState.mode == 5) || (GameState.mode == 4) || (GameState.mode == 7) || (GameState.mode == 6) || (GameState.mode == 3)))
        {
          GameObject.effect.drawX = coinCount;
          GameObject.effect.drawY = modeParam;
          repaintHud = false;
          GameObject.effect.draw(graphics, cameraX2, cameraY2);
          GameObject.effect.advanceFrame();
        }
      }
      // In mode 0 with cheatEnabled, animation 39 of the effect object is drawn at savedX, savedY
      // every frame.
      if ((GameState.mode == 0) && (cheatEnabled)) {
        GameObject.effect.setFrame(39, false);
        GameObject.effect.drawX = savedX;
        GameObject.effect.drawY = savedY;
        GameObject.effect.draw(graphics, cameraX2, cameraY2);
        GameObject.effect.advanceFrame();
      }
      graphics.setColor(16711680);
      if ((!GameState.messageShown) && (menuMode == 6) && ((GameState.mode == 0) || ((GameState.mode == 2) && (GameState.subPhase == 5)) || (GameState.mode == 1) || (GameState.mode == 10))) {
        int softKeys;
        // The tutorial soft-key set depends on difficulty: 101 below 2, and 102 otherwise.
        if (difficulty < 2) {
          softKeys = 101;
        } else {
          softKeys = 102;
        }
        drawInfoOverlay(softKeys);
      }
      
      break;
    }
    case 5: 
      // Screen 5 loads resources one step per frame and ends back at the menu. dirty2, lockTime
      // and isFrozen are cleared on every frame of it.
      dirty2 = false;lockTime = 0;isFrozen = false;
      try {
        taskFlags[0] = 7;
        
        switch (flashTimer) {
        case 1: 
          // Step 1 frees the previous images and creates hudRenderer from "/mbg" if none exists.
          releaseImages();
          panelImage2 = null;
          overlayImage = null;
          cursorImage = null;
          if (hudRenderer == null) {
            hudRenderer = new GraphicsUtil();
            hudRenderer.type = 26;
            hudRenderer.load("/mbg");
          }
          
          break;
        case 2: 
          // When no game is running this step repeats itself. flashTimer is stepped back while
          // blinkPhase is 0 to 5, so step 2 runs seven times in a row before blinkPhase resets and
          // the sequence goes on. Strings are reloaded on each pass.
          if (!gameRunning) {
            System.gc();Thread.sleep(50L);
            if (blinkPhase <= 5) {
              flashTimer -= 1;
              blinkPhase += 1;
            } else {
              blinkPhase = 0;
            }
          }
          if (!gameRunning) {
            mapRows2 = null;
            System.gc();
            loadResourceIndex();
          }
          break;
        case 3: 
          // Allocates the working arrays: 4 rows of 256 ints, and 7 entries each for layers,
          // colours, frame offsets and frame heights.
          imageRows = null;
          
          imageRows = new int[4][256];
          
          layerData = new byte[7][];
          
          colorGrid = new int[7][];
          
          frameOffsets = new int[7];
          
          frameHeights = new int[7];
          
          break;
        case 4: 
        case 9: 
        case 13: 
        case 15: 
        case 19: 
        case 21: 
          break;
        case 5: 
          // When a game is running, GameState is advanced and a new GameState is started before
          // the teams are built.
          if (gameRunning) {
            GameState.advance();
            new GameState().start();
          }
          
          syncRedCards(false, playMode, saveSlot);
          // falls through
        default: 
          System.gc();Thread.sleep(50L);
          break;
        case 7: 
          System.gc();Thread.sleep(50L);
          loadDataBlock();
          
          break;
        case 11: 
          // The background path comes from string 555 of the string table.
          backgroundImage = Image.createImage(getString(555));
          
          break;
        case 23: 
          bannerImage = loadImage(getString(561), 0);
          
          break;
        case 25: 
          imageRows = null;
          
          break;
        case 27: 
        {
          // The file "/a" is read into a 900-byte buffer and animations 0 and 1 are decoded from
          // it. Screen 13 decodes 2 to 8 from the same file.
          byte[] b = new byte[900];
          readResource("/a", b);
          loadAnimation(b, 0);
          loadAnimation(b, 1);
          break;
        }
        case 29: 
          // Resets the match flags to their defaults before the sequence ends.
          menuMode = 0;GameState.matchType = 11;GameState.halfTime = false;GameState.overtime = false;GameState.newMatch = true;
          
          break;
        case 31: 
          // Final step. With a game running, it returns to the menu named by nextState and frees
          // the dialog and splash objects. Otherwise it clears the cooldown of the first 11
          // players of both teams and resets difficulty and the menu position fields.
          debugEnabled = false;
          if (fatalError) {
            fatalError = false;
            playSound(12);
          }
          if (gameRunning) {
            setScreenState(2);
            setScreen(nextState);
            dialog.release();
            dialog = null;
            playSound(12);
            gameRunning = false;
            buttonImage = null;
            if (leftPanel != null) {
              leftPanel.spriteSheet.release();
              leftPanel = null;
            }
            System.gc();
            break;
          }
          
          if ((GameState.userTeam != null) && (GameState.userTeam.units[0] != null)) {
            for (int i = 0; i < 11; i++) {
              Unit lg = GameState.userTeam.units[i];
              GameState.rivalTeam.units[i].cooldown = 0;
              lg.cooldown = 0;
            }
          }
          
          setScreenState(2);
          setScreen(nextState);
          
          difficulty = 0;
          scrollOffset = 0;
          introStep = 0;
          loadFlag = 0;
          
          break;
        }
        
        if (gameRunning)
        {
          loadTicks += 1;
        }
        // Progress follows flashTimer out of 31: step 15 gives 48 percent, and step 26 jumps to
        // 100. When the computed value is not ahead of the current one, the current one only rises
        // by one.
        if (fatalError)
        {
          int percent = (int)((double)flashTimer / 31 * 100.0);
          if (flashTimer == 26) {
            loadProgress = 100;
          }
          else if (percent > loadProgress) {
            loadProgress = percent;
          } else {
            loadProgress += 1;
          }
        }
      } catch (Exception e) {}
      if (flashTimer != 0)
      {
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        if (gameRunning) {
          drawNotice();
        } else if (fatalError) {
          clearScreen(13488317);
          drawLoadingScreen();
        } else {
          if (needsClear) {
            clearScreen(13488317);
            needsClear = false;
          }
          drawTipBackground();
          if (nextState == 106) {
            drawBackdrop(false, false);
          }
          // A cameraMode of -1 means no tip has been chosen yet. The random value picks which
          // string from 321 onward is shown.
          if (cameraMode == -1) {
            cameraMode = ((byte)randomRange(0, 4));
          }
          drawText(graphics, getString(250), 160, 74 + rowOffsets[2] / 2 - 15 + 2, 2, 2, 0);
          graphics.setColor(5265777);
          GraphicsUtil.fillRect(graphics, 80, 74 + rowOffsets[2] / 2 - 15 + 2 + 13, 160, 2);
          
          // random loading tip
          String tip = wrapText(getString(321 + cameraMode), 288);
          // Fewer lines are pushed down 9 pixels each, centring the tip: one line starts at y 88 +
          // 18 + 16 = 122.
          drawTextBlock(tip, 160, 88 + (3 - countLines(tip)) * 9 + 16, 9, 2, 0, -1);
          
          if (flashTimer != 0)
          {
            drawProgressBar(87, 161, 146, flashTimer, 30);
          }
        }
      }
      
      break;
    case 6: 
      // Screen 6 saves first, every frame, unless a current save exists for playerCount. It then
      // sets up the match one step per frame.
      if (!hasSave(playerCount) || !isSaveCurrent()) {
        try {
          saveGame();
        }
        catch (Exception e) {}
      }
      // Keys are discarded on every frame of this screen, so presses made during loading do not
      // reach the match.
      resetKeys();
      switch (flashTimer) {
      case 1: 
        if (hudRenderer != null) {
          hudRenderer.release();
          hudRenderer = null;
        }
        if (dialog != null) {
          dialog.release();
          dialog = null;
        }
        menuCounter += 1;
        
        Unit.cpuDecisionTimer = 0;
        autoPlay3 = false;
        
        // The values 6 for difficultyIndex and 5 for activeRow mean "pick at random" and are
        // replaced here.
        if (difficultyIndex == 6) {
          difficultyIndex = randomRange(0, 5);
        }
        if (menuMode == 2) {
          difficulty2 = 0;
        }
        else if (difficulty2 == 3) {
          // For the first three matches there is no weather. After that, a roll of 1 gives rain, a
          // roll divisible by 5 gives snow and anything else gives none: a roll of 5 gives snow.
          if (menuCounter < 4) {
            difficulty2 = 0;
          } else {
            int roll = randomRange(0, 9);
            difficulty2 = (roll != 1 ? roll % 5 == 0 ? 2 : 0 : 1);
            if (difficulty2 == 0) {
              activeRow = 0;
            }
          }
        }
        if (activeRow == 5) {
          activeRow = (randomRange(0, 1) == 0 ? 0 : randomRange(0, 4));
        }
        
        buildIcons();
        
        // The two side labels come from labels3, indexed by currentPair directly when playMode is
        // 0, and through iconIndex otherwise.
        if (playMode == 0) {
          labels4[0] = labels3[teamOrder[0]];
          labels4[1] = labels3[teamOrder[1]];
        }
        else {
          labels4[0] = labels3[iconIndex[teamOrder[0]]];
          labels4[1] = labels3[iconIndex[teamOrder[1]]];
        }
        
        moneyAmount = randomRange(1, 5);
        // The score amount depends on the weather: random(20, 30) with none, random(0, 5) with
        // rain and random(6, 19) with snow.
        scoreAmount = (difficulty2 == 0 ? randomRange(20, 30) : difficulty2 == 1 ? randomRange(0, 5) : randomRange(6, 19));
        
        releaseImages();
        setupMatch();
        
        // Copies both team scores and sets the away score on the away team again.
        homeScore = GameState.userTeam.formation;
        awayScore = GameState.rivalTeam.formation;
        GameState.rivalTeam.applyFormation(awayScore);
        
        break;
      case 2: 
        loadField();
        
        break;
      case 3: 
        // Creates a 256x336 offscreen image and keeps its Graphics in offscreenGraphics2.
        offscreenGraphics2 = (imgSplash = Image.createImage(256, 336)).getGraphics();
        
        break;
      case 5: 
        try
        {
          System.gc();Thread.sleep(50L);
        } catch (Exception e) {}
        // Same wait as step 2 of screen 5: this step runs seven times before blinkPhase resets.
        if (blinkPhase <= 5) {
          flashTimer -= 1;
          blinkPhase += 1;
          break;
        }
        blinkPhase = 0;
        break;
      case 6: 
      case 7: 
      case 11: 
      case 31: 
        break;
      case 9: 
      {
        if (sprites[1] == null) {
          sprites[1] = new GraphicsUtil();
        }
        int fieldWidth;
        // "/o1" selects resource 22 and a 320-pixel field; any other path selects resource 23 and
        // 352 pixels. lastHits[1] gets the width in 16-pixel units, 20 or 22.
        if (menuPaths[difficultyIndex] == "/o1") {
          sprites[1].type = 22;
          fieldWidth = 320;
        } else {
          sprites[1].type = 23;
          fieldWidth = 352;
        }
        // autoPlay switches to the kitSoundPaths entry. The palette comes from the third entry of
        // this difficultyIndex's group in keyMap2.
        sprites[1].load(soundOn ? kitSoundPaths[difficultyIndex] : menuPaths[difficultyIndex]);
        sprites[1].selectPalette(keyMap2[(difficultyIndex * 3 + 2)]);
        lastHits[1] = (fieldWidth / 16);
        
        break;
      }
      case 10: 
        // blinkState is -1 or 1. With -1 the counter starts at 2; with 1 it starts at the random
        // target of 40 to 60.
        blinkState = (randomRange(0, 9) < 5 ? -1 : 1);
        blinkTarget = randomRange(40, 60);
        blinkCounter = (blinkState == -1 ? 2 : blinkTarget);
        
        break;
      case 13: 
        GraphicsUtil.spriteBanks[1].load("/g");
        
        if (groundType == 4) {
          groundType = randomRange(0, 3);
        }
        GraphicsUtil.spriteBanks[3].load("/g1");
        
        GameObject.rightGoalNet.setFrame(1, true);
        GameObject.leftGoalNet.setFrame(0, true);
        GraphicsUtil.spriteBanks[15].load("/r");
        GraphicsUtil.spriteBanks[16].load("/c");
        // The extra bank 14 sprite "/t3" is loaded only when scoreTable marks this difficultyIndex
        // with 1.
        if (scoreTable[difficultyIndex] == 1) {
          GraphicsUtil.spriteBanks[14].load("/t3");
        }
        
        GraphicsUtil.spriteBanks[11].load("/t1");
        
        // Objects drawn from the reloaded banks 1, 3, 14, 15 and 16 have their current animation
        // set again.
        for (int i = 0; i < GameObject.objectCount; i++)
        {
          if ((GameObject.objects[i].kind == 3) || (GameObject.objects[i].kind == 1) || (GameObject.objects[i].kind == 15) || (GameObject.objects[i].kind == 16) || (GameObject.objects[i].kind == 14))
          {
            GameObject.objects[i].setFrame(GameObject.objects[i].animationIndex, true);
          }
        }
        
        break;
      case 15: 
        if (currentScreen == null) {
          currentScreen = new GraphicsUtil();
        }
        currentScreen.type = 50;
        currentScreen.load("/m7");
        if (sprites[0] == null) {
          sprites[0] = new GraphicsUtil();
        }
        sprites[0].type = 21;
        sprites[0].load("/po");
        
        // The palette comes from the middle entry of the difficultyIndex group, shifted by 6 in
        // snow; difficultyIndex 2 reads keyMap2[7].
        int k = keyMap2[(difficultyIndex * 3 + 1)];
        if (difficulty2 == 2) {
          k += 6;
        }
        sprites[0].selectPalette(k);
        lastHits[0] = 8;
        break;
      case 17: 
        historyBuffer = new short[2580];
        // The recorder's cursors start again with the empty ring; left where the last match put
        // them, they point at zero lengths and the recorder never finds room.
        cursorSteps = cursorLimit = 0;
        pathReady = false;
        
        GraphicsUtil.spriteBanks[1].cacheImages();
        
        // Colour slot 77 takes the first colour of palette row activeRow from bank 2.
        GraphicsUtil.sharedColors[77] = GraphicsUtil.spriteBanks[2].palettes[activeRow][0];
        
        break;
      case 19: 
      {
        // The palette image is read only for menuMode 0, 3 and 6.
        if ((menuMode != 0) && (menuMode != 3) && (menuMode != 6)) {
          break;
        }
        // read the run-length encoded palette image "/t"
        try
        {
          String CELL_FN_IMG = "/t";
          DataInputStream dIn = new DataInputStream(CELL_FN_IMG.getClass().getResourceAsStream(CELL_FN_IMG));
          // Header layout: 8 bytes skipped, then width and height, then 10 bytes and one more byte
          // skipped, then the colour count.
          dIn.skipBytes(8);
          int width = readShort(dIn);
          int height = readShort(dIn);
          dIn.skipBytes(10);
          
          dIn.readUnsignedByte();
          int colorCount = dIn.readUnsignedByte();
          
          // bits needed for a palette index, and the mask for them
          int pixelBits = colorCount - 1;
          int bitMask = 1;
          int colorDepth = 0;
          while (pixelBits != 0) {
            pixelBits >>= 1;
            bitMask <<= 1;
            colorDepth++;
          }
          bitMask--;
          
          int[] colors = new int[colorCount];
          int maxAlphaValue = 0;
          // Colours whose top byte is zero are marked -1. Others keep bits 8 to 15, and the
          // largest of these is tracked.
          for (int i = 0; i < colorCount; i++) {
            int color;
            int alphaValue;
            if (((color = readInt(dIn)) & 0xFF000000) == 0) {
              alphaValue = -1;
            }
            else {
              alphaValue = color >> 8 & 0xFF;
              if (maxAlphaValue < alphaValue) {
                maxAlphaValue = alphaValue;
              }
            }
            colors[i] = alphaValue;
          }
          
          // Values are scaled so the largest becomes 256: a value of 64 with a maximum of 128
          // becomes 128.
          paletteColors = new int[colorCount];
          for (int i = 0; i < colorCount; i++) {
            if (colors[i] == -1) {
              paletteColors[i] = -1;
            } else {
              paletteColors[i] = (colors[i] << 8) / maxAlphaValue;
            }
          }
          
          dIn.skipBytes(4);
          
          int pulseAux = 0;
          int total;
          colorTable3 = new int[total = width * height];
          
          // Each byte holds a palette index in its low colorDepth bits and a repeat count above
          // them. The inner loop writes run + 1 pixels, so with depth 3 the byte 45 writes index 5
          // six times.
          while (pulseAux < total) {
            int pixel;
            int run = (pixel = dIn.readUnsignedByte() & 0xFF) >> colorDepth;
            while (run-- >= 0) {
              colorTable3[(pulseAux++)] = (pixel & bitMask);
            }
          }
          dIn.close();
        }
        catch (Exception e) {}
        // Each frame is an int array of pixels followed by width, height and a trailing 1. Frames
        // 0, 2, 4 and 6 are empty 0x0 frames, and slots 3 and 7 stay null.
        int[][] imageData = new int[8][];
        
        imageData[0] = new int[3];imageData[0][0] = 0;imageData[0][1] = 0;imageData[0][2] = 1;
        
        imageData[1] = new int[297];
        imageData[1][294] = 14;
        imageData[1][295] = 21;
        imageData[1][296] = 1;
        // Frame 1 takes the left 14x21 block of cursorImage, and frame 5 the block starting at x
        // 14.
        cursorImage.getRGB(imageData[1], 0, 14, 0, 0, 14, 21);
        
        imageData[2] = new int[3];imageData[2][0] = 0;imageData[2][1] = 0;imageData[2][2] = 1;
        
        imageData[4] = new int[3];imageData[4][0] = 0;imageData[4][1] = 0;imageData[4][2] = 1;
        
        imageData[5] = new int[297];
        imageData[5][294] = 14;
        imageData[5][295] = 21;
        imageData[5][296] = 1;
        cursorImage.getRGB(imageData[5], 0, 14, 14, 0, 14, 21);
        
        imageData[6] = new int[3];imageData[6][0] = 0;imageData[6][1] = 0;imageData[6][2] = 1;
        
        buildFrames(imageData);
        
        startScroll(0, 2);
        
        break;
      }
      case 21: 
        cloudImage = loadImage("/m4", 0);
        break;
      case 23: 
        panelImage2 = loadImage("/m2", 0);
        break;
      case 25: 
        try {
          int stage = difficultyIndex;
          
          // Entries at shotCounts[stage] and two after it come from the first pack. The second
          // pack gives the entries at foulCounts[stage] and two after it. Any failure ends the
          // step.
          loadResource(soundNames[stage]);
          
          dataA[0] = readPackEntry(shotCounts[stage]);
          dataB[0] = readPackEntry(shotCounts[stage] + 2);
          
          closeStream();
          
          loadResource(soundLayers[stage]);
          
          dataA[1] = readPackEntry(foulCounts[stage]);
          dataB[1] = readPackEntry(foulCounts[stage] + 2);
          
          closeStream();
          
          maxX = 2559;
          maxY = 719;
          
          System.gc();Thread.sleep(50L);
          break;
        }
        catch (Exception e) {
          break;
        }
      case 27: 
        iconImage2 = loadImage("/ma", 0);
        
        hintOffsetX = scenP;
        hintOffsetY = scenH;
        
        break;
      case 29: 
        arrowImage = loadImage("/m3", 0);
        
        break;
      case 35: 
        bannerImage = loadImage("/mb", 0);
        
        break;
      case 37: 
        // Three small images are created, and their Graphics are kept and pre-painted once here;
        // the clock strip's gradients fall outside its translated clip and drawTimer paints it.
        backgroundImage2 = Image.createImage(42, 28);
        panelImage = Image.createImage(30, 90);
        iconImage = Image.createImage(14, 89);
        backGraphics = backgroundImage2.getGraphics();
        // drawTimer draws the clock strip at y 212 to 240, which is the image's 28 rows.
        backGraphics.translate(0, -212);
        
        barGraphics = panelImage.getGraphics();barGraphics.setClip(0, 0, 30, 90);barGraphics.setColor(6253730);barGraphics.fillRect(0, 0, 30, 90);barGraphics.setColor(14147813);barGraphics.drawLine(0, 89, 29, 89);barGraphics.drawLine(29, 0, 29, 89);
        
        offscreenGraphics = iconImage.getGraphics();offscreenGraphics.setClip(0, 0, 14, 89);offscreenGraphics.setColor(16758292);offscreenGraphics.fillRect(0, 0, 14, 4);offscreenGraphics.setColor(15461614);offscreenGraphics.fillRect(0, 4, 14, 89);
        
        backGraphics.setClip(0, 0, 28, 42);fillGradient(backGraphics, 0, 268, 42, 28, 0, 14147813, 1);fillGradient(backGraphics, 0, 0, 42, 28, 0, 14147813, 1);
        
        break;
      case 39: 
        // the first plain match starts with the tutorial
        if ((tutorialCount < 1) && (playMode == 0) && (!loaded) && (menuMode == 0) && (!autoPlay2) && (!tutorialShown)) {
          GameState.matchType = 2;
          menuMode = 6;
          GameState.variant = tutorialCount;
          tutorialCount += 1;
          setTutorial(true);
          tutorialShown = true;
        }
        // A loaded game goes straight to match start on screen 3. Otherwise screen 10 waits for
        // key 256.
        if (loaded) {
          menuMode = 0;
          setScreenState(3);
        } else {
          setScreenState(10);
        }
        // Set to 38 so the increase at the end of paint brings it back to 39.
        flashTimer = 38;
        
        break;
      default: 
        try
        {
          System.gc();Thread.sleep(50L);
          break;
        } catch (Exception e) {
          break;
        }
      }
      drawSummary();
      break;
    case 8: 
      // Screen 8 draws the dialog animation and a blinking prompt over a strip. Key 256 returns to
      // the menu named by nextState and frees the dialog.
      dialog.selectPalette(0);
      dialog.drawFrame(graphics, 0, 124, 47, 0, 0, 0);
      
      GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
      
      graphics.setColor(3355443);
      GraphicsUtil.fillRect(graphics, 0, 240 - rowOffsets[2] - 19 + rowHeights[2] - 2, 320, 16);
      
      if (flashTimer % 10 < 5) {
        drawText(graphics, getString(348), 160, 212, 2, 2, 0);
      }
      
      if (isPressed(256)) {
        setScreenState(2);
        setScreen(nextState);
        dialog.release();
        dialog = null;
        
        resetKeys();
      }
      
      break;
    case 10: 
      // Key 256 drops levelData and starts the match through screen 3.
      if (isPressed(256)) {
        levelData = null;
        
        setScreenState(3);
        System.currentTimeMillis();
      }
      
      drawSummary();
      if (flashTimer % 10 < 5) {
        drawText(graphics, getString(348), 160, 222, 2, 2, 0);
        graphics.setColor(16777215);
        GraphicsUtil.fillRect(graphics, 0, 220, 320, 20);
        drawText(graphics, getString(348), 160, 225, 2, 2, 0);
      }
      
      break;
    case 11: 
      clearScreen(0);
      // Shows string 490 until flashTimer passes 36, then moves to screen 13 with both ready flags
      // set.
      if (flashTimer <= 36) {
        drawTextBlock(wrapText(getString(490), 280), 160, 100, 9, 2, 0, -1);
        break;
      }
      if (flashTimer > 36) {
        setScreenState(13);
        titleReady = true;
        menuReady = true;
      }
      break;
    case 12: 
      setScreenState(13);
      
      buttonImage = null;
      System.gc();
      
      break;
    case 13: 
      try {
        switch (flashTimer) {
        case 1: 
          try {
            Thread.sleep(50L);
          } catch (InterruptedException e) {}
          // load one sprite per frame, staying on this step until all are loaded
          if (resourceIndex < 22) {
            flashTimer -= 1;
            loadSprite(resourceIndex++);
            break;
          }
          // After the 22nd sprite, finishLoading runs and flashTimer jumps to 24, so the next
          // frame runs step 25.
          initScreens();
          resourceIndex = 0;
          flashTimer = 24;
          break;
        case 25: 
        {
          byte[] b = new byte[900];
          readResource("/a", b);
          loadAnimation(b, 2);
          loadAnimation(b, 3);
          loadAnimation(b, 4);
          loadAnimation(b, 5);
          loadAnimation(b, 6);
          loadAnimation(b, 7);
          loadAnimation(b, 8);
          // Both order arrays hold 0 to 15 in each half, and all 12 bench slots start empty as -1.
          formation = new byte[32];
          awayOrder = new byte[32];
          answerIndexes = new byte[12];
          for (byte i = 0; i < 16; i++) {
            formation[i + 16] = i;
            awayOrder[i + 16] = i;
            awayOrder[i] = i;
            formation[i] = i;
          }
          for (byte i = 0; i < 6; i++) {
            answerIndexes[i + 6] = -1;
            answerIndexes[i] = -1;
          }
          break;
        }
        case 27: 
          if (dialog == null) {
            dialog = new GraphicsUtil();
          }
          // Title-load defaults. difficultyIndex 6 and groundType 4 are the random-choice values
          // that match set-up replaces later.
          dialog.type = 25;
          dialog.load(getString(565));
          setTutorial(false);
          resetOptions();
          roundNumber = 1;
          matchIndex = 0;
          difficultyIndex = 6;
          difficulty2 = 0;
          moduleIndex = 2;
          groundType = 4;
          matchIndex = 0;
          activeRow = 0;
          bonusCount = 0;
          setSound(false);
          setVibration(false);
          setMusic(false);
          break;
        case 29: 
          // Hands over to screen 5, which continues loading and ends at the menu.
          setScreenState(5);
          loadFlag = 1;
          break;
        default: 
          System.gc();Thread.sleep(50L);
          break;
        }
        if (gameRunning) {
          loadTicks += 1;
        }
      } catch (Exception e) {}
      drawNotice();
      break;
    case 14: 
      try {
        switch (flashTimer) {
        case 1: 
          try {
            Thread.sleep(50L);
          } catch (InterruptedException e) {}
          if (resourceIndex < 22) {
            flashTimer -= 1;
            loadSprite(resourceIndex++);
            break;
          }
          initScreens();
          resourceIndex = 0;
          flashTimer = 24;
          break;
        case 25: 
          // Screen 14 uses the same sprite loop and then goes to screen 5 with menu 101. Its
          // progress simply rises by one each frame.
          nextState = 101;
          setScreenState(5);
          setScreen(101);
          break;
        default: 
          System.gc();Thread.sleep(50L);
          break;
        }
        loadProgress += 1;
      } catch (Exception e) {}
      drawLoadingScreen();
      break;
    default: 
      break;
    }
    
    // Runs after the branch, so it sees a state that was set during this frame.
    if (screenState == 3) {
      clearScreen(0);
    }
    flashTimer += 1;
    // While debugEnabled is on, each of the 11 players of both teams gets one older per frame.
    if (debugEnabled) {
      for (int i = 0; i < 11; i++) {
        GameState.userTeam.units[i].age += 1L;
        GameState.rivalTeam.units[i].age += 1L;
      }
    }
    // inGame is cleared before the sound and vibration updates, which run on every frame that
    // reaches the end.
    inGame = false;
    updateSound();
    updateVibration();
    // A tap is seen by one frame's hit tests only; a held press counts its frames here.
    updateTouchHistory();
  }

/*
 * Static state and helpers for a J2ME canvas. A string table is read from resource "/o" into an
 * offset array and one byte blob, served by GetString and optionally cut down by unpackImages into
 * per-id arrays. Palette images are decoded by loadImage from three run-length formats, and sprite
 * slots in GraphicsUtil.spriteBanks are filled by createScreen, then bound to GameObjects by
 * initScreens. A packed blob is split by parseSection, message and list screens are drawn and
 * scrolled, and swapPlayers keeps stats, names, units and key tables in step. loadResourceIndex
 * must run before GetString, createScreen before initScreens, and releaseImages drops most of
 * these references.
 */


/**
 * Every field and helper is static, so methods pass data through shared fields rather than
 * arguments, and there is one copy of this state per class loader.
 */

    /**
     * Always fills the background, and returns there while bannerTimer is 0; otherwise it clears
     * and draws a box, the label from string 320 and a progress bar driven by bannerTimer.
     */
    private static void drawLoadingScreen() {
        clearScreen(13488317);
        if (bannerTimer == 0) {
            return;
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        // dirty2 forces one extra background fill after the clear, then resets so later calls skip
        // it.
        if (dirty2) {
            clearScreen(13488317);
            dirty2 = false;
        }
        drawFrame(19, 99, 282, 42);
        drawText(graphics, getString(320), 160, 114, 2, 18, 0);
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
            if (GraphicsUtil.spriteBanks[1] != null) {
                GraphicsUtil.spriteBanks[1].release();
            }
            if (GraphicsUtil.spriteBanks[3] != null) {
                GraphicsUtil.spriteBanks[3].release();
            }
            if (GraphicsUtil.spriteBanks[15] != null) {
                GraphicsUtil.spriteBanks[15].release();
            }
            if (GraphicsUtil.spriteBanks[16] != null) {
                GraphicsUtil.spriteBanks[16].release();
            }
            if (GraphicsUtil.spriteBanks[11] != null) {
                GraphicsUtil.spriteBanks[11].release();
            }
            if (GraphicsUtil.spriteBanks[14] != null) {
                GraphicsUtil.spriteBanks[14].release();
            }
            if (currentScreen != null) {
                currentScreen.release();
            }
            GraphicsUtil.currentSheet = null;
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
                heightMap[i] = null;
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
        if (spriteBank == null || spriteBank.kind != 20) {
            spriteBank = new GameObject();
            spriteBank.kind = 20;
            spriteBank.spriteSheet = new GraphicsUtil();
            spriteBank.spriteSheet.type = 20;
            spriteBank.spriteSheet.load(getString(563));
        }
        // Index 0 selects state 1 and advances the animation each call; any other index selects
        // state 0. index is also passed on to draw.
        if (index == 0) {
            spriteBank.setFrame(1, false);
            spriteBank.advanceFrame();
        } else {
            spriteBank.setFrame(0, true);
        }
        spriteBank.spriteSheet.drawSprite(graphics, 160, 90, false, false, spriteBank.partIndex, index);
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
            // The first load in mode 5 has no palettes to reuse yet.
            if (scene == null) {
                scene = new int[palSize][palColors];
            }
            // In mode 5 the existing scene arrays are reused rather than reallocated, so they must
            // already hold palSize rows of palColors entries.
            if (screenState != 5) {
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
                if (screenState != 5) {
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
            if (screenState != 5 && screenState != 6) {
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
        in.readFully(data, 0, data.length);
        in.close();
    }

    /**
     * Works in two modes: after unpackImages it reads mapRows2, otherwise it slices data between
     * itemStates[ii] and itemStates[ii + 1]. For example, offsets 40 and 55 decode 15 bytes as
     * UTF-8. A zero-length entry or any out-of-range index returns null.
     */
    public static String getString(int ii) {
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
    private static void loadSprite(int screenIndex2) {
        if (screenIndex2 != 20) {
            if (GraphicsUtil.spriteBanks == null) {
                GraphicsUtil.spriteBanks = new GraphicsUtil[25];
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
            GraphicsUtil.spriteBanks[screenIndex2] = new GraphicsUtil();
            GraphicsUtil.spriteBanks[screenIndex2].type = screenIndex2;
            if (!(screenIndex2 + 528 == 531
                    || screenIndex2 + 528 == 529
                    || screenIndex2 + 528 == 543
                    || screenIndex2 + 528 == 544
                    || screenIndex2 + 528 == 542)) {
                if (screenIndex2 + 528 != 539) {
                    GraphicsUtil.spriteBanks[screenIndex2].load(getString(screenIndex2 + 528));
                    // For indices 19 and up, ii = index - 19. rowOffsets[ii] is frameData[0], plus
                    // 3 only for index 21, and rowHeights keeps that extra. For example, index 21
                    // with frameData[0] = 9 gives rowOffsets[2] = 12 and rowHeights[2] = 3.
                    if (screenIndex2 >= 19) {
                        if (screenIndex2 != 17) {
                            if (screenIndex2 != 18) {
                                int ii = screenIndex2 - 22 + 3;
                                rowOffsets[ii] = (byte) (GraphicsUtil.spriteBanks[screenIndex2].heights[0] + ((screenIndex2 - 22 + 3 == 2 ? 1 : 0) * 3));
                                rowHeights[ii] = (byte) (rowOffsets[ii] - GraphicsUtil.spriteBanks[screenIndex2].heights[0]);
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
        for (int i = 0; i < GameObject.objectCount; i++) {
            GameObject.objects[i].spriteSheet = GraphicsUtil.spriteBanks[GameObject.objects[i].kind];
            // These types are the slots created without a file (plus 20, which has no slot), so
            // they are not put into their nextState.
            if (GameObject.objects[i].kind != 3
                    && GameObject.objects[i].kind != 1
                    && GameObject.objects[i].kind != 15
                    && GameObject.objects[i].kind != 16
                    && GameObject.objects[i].kind != 14
                    && GameObject.objects[i].kind != 20) {
                GameObject.objects[i].setFrame(GameObject.objects[i].animationIndex, true);
            }
        }
    }

    /**
     * The first short is the entry count n, followed by n offsets, so data begins at byte 2n + 2.
     * Section k > 0 starts there plus offset k - 1. For example, with n = 9 the base is 20, and
     * section 3 adds the short at byte 6.
     */
    private static void loadAnimation(byte[] data2, int sectionIndex) {
        // the header holds a table of section offsets after its entry count
        int offset = (readShort(data2, 0) << 1) + 2;
        if (sectionIndex != 0) {
            offset += readShort(data2, ((sectionIndex - 1) << 1) + 2);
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
            // Slot 0's board is this first grid, copied back over codeTables on screen 103.
            defaultGrid = paletteCopy;
            // Slots 2 and 4 pick from boards 2 and 3, which altGrid leaves empty; they are this
            // grid's boards 2 and 3.
            altGrid[2] = paletteCopy[2];
            altGrid[3] = paletteCopy[3];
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
                matchMinutes = section;
            } else if (sectionIndex == 5) {
                archiveD = section;
                pairOffsets = section;
            } else if (sectionIndex == 6) {
                buffer = section;
                // Slot 0's fixed draw, which the round code restores as dataBuffer.
                dataBuffer = section;
            }
        } else if (sectionIndex == 8) {
            // A count followed by that many shorts, read with readShortAt.
            byte count = data2[offset++];
            levelStride = new short[count];
            for (int i6 = 0; i6 < count; i6++) {
                levelStride[i6] = readShort(data2, offset);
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
    private static int stepWrapped(int idx, int idx2, int value, int count, boolean redraw) {
        if (isPressed(idx) || isPressed(idx2)) {
            if (isPressed(idx)) {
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
            text = new StringBuffer().append(text.substring(0, index)).append(((MIDlet) GloftRF17.instance).getAppProperty("MIDlet-Version")).append(text.substring(index + 1)).toString();
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        if (gameState != 113) {
            if (gameState == 121) {
                drawPanel(5, 30, 310, 170);
                drawDivider(35);
                drawDivider(190);
            } else {
                drawPanel(5, 30, 310, 170);
            }
        }
        GraphicsUtil.setClip(graphics, 15, 55, 290, 180);
        graphics.setColor(2147483647);
        int i;
        // Screen 119 draws the cached list from drawItemList; others wrap the text at 260 px,
        // centred at x 160, or left-aligned at x 33 on screen 121.
        if (gameState == 119) {
            i = drawItemList(text, menuY);
        } else {
            // With autoPlay2 set, scrollOffset2 is zeroed, so screen 121 stops scrolling.
            if (autoPlay2) {
                scrollOffset2 = 0;
            }
            i = drawText(wrapText(text, 260), gameState != 121 ? 160 : 33, menuY, 12, gameState != 121 ? 2 : 1, 0, -1, false, true);
        }
        // Screens 119 and 113 move up by colCount per call, and 121 by scrollOffset2, restarting
        // at 142 after passing -100.
        if (gameState == 119 || gameState == 113) {
            menuY -= colCount;
        } else if (gameState == 121) {
            menuY -= scrollOffset2;
            if (menuY < -100) {
                menuY = 142;
            }
        }
        // When the bottom of the last line is above 65 the list restarts at 225. For example, 10
        // lines at menuY = -56 end at 64, which triggers it.
        if (menuY + (i * 12) < 65) {
            if (gameState == 119 || gameState == 113) {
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
            if (gameState == 119 || gameState == 113) {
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
                    drawText(graphics, labels2[i3].substring(1, labels2[i3].length()), 160, y, 2, 2, 1);
                } else {
                    drawText(graphics, labels2[i3], 160, y, 2, 2, 1);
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
        GraphicsUtil.fillRect(graphics, 166, y, 5, 12);
        int[] hOffsets = {0, 2, 5, 7, 10};
        int iranksel = percent / 20;
        graphics.setColor(colors[iranksel + 1]);
        GraphicsUtil.fillRect(graphics, 167, y + 1, 3, 10);
        graphics.setColor(colors[1]);
        GraphicsUtil.fillRect(graphics, 167, y + 1, 3, 10 - hOffsets[iranksel]);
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
            byte b = tileData2[offset1 + i];
            tileData2[offset1 + i] = tileData2[offset2 + i];
            tileData2[offset2 + i] = b;
        }
        // On team 0 with exitRequested, moving a player from a slot above 10 first clears
        // scrollOffset on the active team's unit at pid1.
        if (team == 0 && exitRequested && pid2 > 10) {
            GameState.userTeam.units[pid1].cardStatus = 0;
        }
        String temp223 = labels[team][pid1];
        labels[team][pid1] = labels[team][pid2];
        labels[team][pid2] = temp223;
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
                GameState.teams[team].units[pid2].slot = pid2;
                GameState.teams[team].units[pid1].slot = pid1;
                GameState.swapUnits(temp222, temp224);
                // The unit moved into slot 0 becomes leader, with camera angle 14, scale 1024,
                // type 1 and the slot-1 sprite. The unit moved out becomes type 0 with the slot-0
                // sprite.
                if (pid1 == 0) {
                    GameState.teams[team].goalkeeper = GameState.teams[team].units[0];
                    Unit temp225 = GameState.teams[team].goalkeeper;
                    temp225.cameraAngle = 14;
                    temp225.scale = 1024;
                    GameState.teams[team].units[pid1].kind = 1;
                    GameState.teams[team].units[pid1].spriteSheet = GraphicsUtil.spriteBanks[1];
                    GameState.teams[team].units[pid2].kind = 0;
                    GameState.teams[team].units[pid2].spriteSheet = GraphicsUtil.spriteBanks[0];
                }
                if (exitRequested) {
                    // Finds the positions holding pid1 and pid2 in this team's 16-entry block and
                    // swaps the values at those positions.
                    byte x1 = -1;
                    byte x2 = -1;
                    for (byte i2 = 0; i2 < 16; i2++) {
                        if (formation[(team << 4) + i2] == pid1) {
                            x1 = i2;
                        }
                        if (formation[(team << 4) + i2] == pid2) {
                            x2 = i2;
                        }
                    }
                    byte b2 = formation[(team << 4) + x1];
                    formation[(team << 4) + x1] = formation[(team << 4) + x2];
                    formation[(team << 4) + x2] = b2;
                }
            } else {
                byte x12 = -1;
                byte x22 = -1;
                // In mode 2 the key table is left alone unless exitRequested is set.
                if (screenState != 2 || exitRequested) {
                    for (byte i3 = 0; i3 < 16; i3++) {
                        if (formation[(team << 4) + i3] == pid1) {
                            x12 = i3;
                        }
                        if (formation[(team << 4) + i3] == pid2) {
                            x22 = i3;
                        }
                    }
                    byte b3 = formation[(team << 4) + x12];
                    formation[(team << 4) + x12] = formation[(team << 4) + x22];
                    formation[(team << 4) + x22] = b3;
                }
                // Only pid1's unit is refreshed here, taking its frame from elapsedMinutes.
                if (temp222.cardStatus == 1) {
                    temp222.cardStatus = 0;
                }
                temp222.substituteOn(elapsedMinutes);
            }
            // Setting lastFatigueMinute one below elapsedMinutes before update runs on whichever unit was
            // first in slot pid1.
            temp222.lastFatigueMinute = elapsedMinutes - 1;
            temp222.updateFatigue(elapsedMinutes);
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

/*
 * Draws the game's canvas screens and keeps the squad swap logic they show, all through static
 * fields shared by every method. Each team has 16 formation slots: 0–10 on the pitch and 11–15 on
 * the bench. swapUnits and resetRow edit those slots and the substitution records, while the
 * drawing helpers paint windows, scrolling lists, marquee text and progress bars into the shared
 * graphics, which must be set before any draw call. Text uses '^' as its line separator: wrapText
 * inserts it, measureText and drawText split on it. Scroll positions such as menuY, textX and
 * bannerX persist between calls, so each repaint moves the content one step.
 */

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
      if ((second >= 11) && ((cellFlags2[team] == 0) || (formation[(base + second)] >= 32) || (GameState.teams[team].units[first].cardStatus != 0))) {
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
            if (GameState.userTeam.units[first].cardStatus == 1) {
              GameState.userTeam.units[first].cardStatus = 0;
            }
          }
          activeSide2 = team;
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
        GameState.userTeam.units[first].reset();
        GameState.userTeam.units[second].reset();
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
    // A round lists at most half as many matches as the competition has slots (cellCount).
    scrollLimit = cellCount;
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    drawPanel(5, 25, 310, 168);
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
    drawText(graphics, str, 160, 35, 2, 2, 1);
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
          GraphicsUtil.fillRect(graphics, 5, cursorY - 1, 310, 16);
          drawText(graphics, getString(206) + " " + (char)(65 + (row >> 1)), 45, cursorY + 3, 2, 1, 1);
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
        if ((menuEntries[((row << 2) + side)] != teamOrder[0]) || (frameCounter2 % 10 < 5))
        {
          drawPointer(graphics, iconIndex[menuEntries[((row << 2) + side)]], 45, cursorY);
          clearPanelCell(graphics, 45, cursorY);
        }
        drawText(graphics, labels3[iconIndex[menuEntries[((row << 2) + side)]]], 80, cursorY + 3, 2, 1, 1);
        if ((menuEntries[((row << 2) + (1 - side))] != teamOrder[0]) || (frameCounter2 % 10 < 5))
        {
          drawPointer(graphics, iconIndex[menuEntries[((row << 2) + (1 - side))]], 254, cursorY);
          clearPanelCell(graphics, 254, cursorY);
        }
        drawText(graphics, labels3[iconIndex[menuEntries[((row << 2) + (1 - side))]]], 240, cursorY + 3, 2, 4, 1);
        if (gameState == 115) {
          drawText(graphics, menuEntries[((row << 2) + 2 + side)] + getString(448) + menuEntries[((row << 2) + 3 - side)], 161, cursorY + 3, 2, 2, 1);
        } else {
          drawText(graphics, getString(449), 160, cursorY + 3, 2, 2, 1);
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
    if ((record = GameState.userTeam.score + GameState.rivalTeam.score - 1) > 99) {
      record = 99;
    }
    // When bytes 0 and 2 of the record differ, byte 2 decides the label and getString(430) is
    // appended; otherwise byte 0 decides. A zero selects the side-0 player label and sets
    // columnStart to 0.
    if (stateBytes[(record * 6)] != stateBytes[(record * 6 + 2)])
    {
      if (stateBytes[(record * 6 + 2)] == 0)
      {
        columnStart = 0;
        statusText = getUnitLabel(record, columnStart);
      }
      else
      {
        columnStart = 1;
        statusText = labels[1][stateBytes[(record * 6 + 1)]];
      }
      statusText += getString(430);
    }
    else if (stateBytes[(record * 6)] == 0)
    {
      columnStart = 0;
      statusText = getUnitLabel(record, columnStart);
    }
    else
    {
      columnStart = 1;
      statusText = labels[1][stateBytes[(record * 6 + 1)]];
    }
    // Byte 4 at 30 or more rounds the minute up: byte 3 = 44 with byte 4 = 30 gives " 45'".
    if (stateBytes[(record * 6 + 4)] >= 30)
    {
      statusText += " " + (stateBytes[(record * 6 + 3)] + 1) + "'";
      return;
    }
    statusText += " " + stateBytes[(record * 6 + 3)] + "'";
  }

  
  /**
   * Finds the squad index whose tileData2 byte 8 equals byte 1 of the record. It returns that
   * player's label plus a space for the home side, blankLabel for the other side, and "" when no
   * player among the 16 matches.
   */
  private static String getUnitLabel(int record, int side)
  {
    for (int i = 0; i < 16; i++) {
      if (stateBytes[(record * 6 + 1)] == tileData2[(0 + i * 14 + 8)])
      {
        if (side == GameState.userTeam.side) {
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
    GraphicsUtil.setClip(graphics, 5, y, boxWidth, boxHeight);
    if (variant == 1)
    {
      GraphicsUtil.drawImage(graphics, panelImage2, 5, y + panelImage2.getHeight(), 0);
      return;
    }
    GraphicsUtil.drawImage(graphics, iconImage2, 5, y + iconImage2.getHeight(), 0);
  }

  
  private static void drawBackdrop(boolean overlayOnly, boolean scanlines)
  {
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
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
        GraphicsUtil.drawLine(graphics, 0, y, 320, y);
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
      GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, frame + frameOffset, 0, 2, -1, 0, 0);
    }
    if (showRight)
    {
      int frame = 6;
      if (altIcon) {
        frame = 7;
      }
      GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, frame + frameOffset, 0, 268, 214, 0, 0);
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
    GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, frame, 0, x, y + 2, 0, 0);
    
    // centerText is raised only for this one drawString call and cleared straight after, so other
    // text is not affected.
    centerText = true;
    textWidth = drawText(graphics, text, textX, y + height / 2, 2, anchor, 1);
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
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    clipLeft = 0;
    clipRight = 318;
    graphics.setColor(bannerColor);
    GraphicsUtil.fillRect(graphics, 0, 221, 320, height - 7);
    textWidth = drawText(graphics, text, bannerX, 214 + height / 2 + 3 + 1, 2, 17, 0);
    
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
      GraphicsUtil.fillRect(g, x, y, x + width > 320 ? 320 - x : width, height);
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
        
        GraphicsUtil.drawLine(g, column, y, column, y + height > 240 ? 240 : y + height);
      }
    }
  }

  
  private static int drawTextBlock(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines)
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
              drawText(graphics, line, x, y, 2, 1, 0);
            } else {
              drawText(graphics, line, x, y, 2, 1, 0);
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
          drawText(graphics, line, x, y, 2, anchor, style);
        } else if ((y >= cursorX) && (y <= cursorX + lineHeight * (maxLines - 1))) {
          drawText(graphics, line, x, y, 2, anchor, style);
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
      GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    } else {
      GraphicsUtil.setClip(graphics, 0, 320 - 130, 320, 40);
    }
    if (dirty2)
    {
      clearScreen(10855847);
      dirty2 = false;
    }
    if (refreshDialog)
    {
      clearScreen(15132641);
      if (dialog == null) {
        dialog = new GraphicsUtil();
      }
      dialog.type = 25;
      dialog.load(getString(565));
      dialog.selectPalette(0);
      dialog.drawFrame(graphics, 0, 124, 47, 0, 0, 0);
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
      return measureLabel(text, 2);
    }
    for (; pos < text.length(); pos++) {
      if ((text.charAt(pos) == '^') || (pos == text.length() - 1))
      {
        String str = "";
        if (lineStart < pos) {
          str = text.substring(lineStart, text.charAt(pos) == '^' ? pos : pos + 1);
        }
        int lineWidth = measureLabel(str, 2);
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
      if ((measureLabel(text.substring(lineStart, lineEnd), 2) < maxWidth) && (text.charAt(lineEnd) != '^'))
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
        // The next line starts just after the break character, or at the split character of a
        // word that did not fit.
        lineEnd = (lineStart = lineEnd + (text.charAt(lineEnd) == ' ' || text.charAt(lineEnd) == '^' ? 1 : 0)) + 1;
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
    drawTipBackground();
    refreshDialog = false;
    drawText(graphics, getString(250), 160, 74 + rowOffsets[2] / 2 - 15 + 2, 2, 2, 0);
    graphics.setColor(5265777);
    GraphicsUtil.fillRect(graphics, 80, 74 + rowOffsets[2] / 2 - 15 + 7 + 13, 160, 2);
    
    int tip = keyBuffer[0];
    String str = wrapText(getString(tip + 321), 288);
    drawTextBlock(str, 158, 88 + (3 - countLines(str)) * 9 + 16, 9, 2, 0, -1);
    // The two character names are shown only for negative flashTimer, outside gameMode3 10 and
    // menuModes 2 and 6, and only once the first name is set.
    if ((gameMode3 != 10) && (menuMode != 2) && (menuMode != 6) && (flashTimer < 0) && (characterNames[0] != null)) {
      drawText(graphics, characterNames[0] + " " + getString(431) + " " + characterNames[1], 160, 139, 2, 2, 0);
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
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    // While the game runs, the bar is 16 pixels high inside a black border one pixel wider on each
    // side; otherwise it is a thin grey bar with its fill inset by one pixel each side.
    if (gameRunning)
    {
      graphics.setColor(0);
      GraphicsUtil.fillRect(graphics, x - 1, y - 1, width + 2, 20);
      
      graphics.setColor(16777215);
      if (value > max) {
        value = max;
      }
      GraphicsUtil.fillRect(graphics, x, y + 1, value * width / max, 16);
      return;
    }
    graphics.setColor(8359057);
    GraphicsUtil.fillRect(graphics, x, y, width, 8);
    GraphicsUtil.fillRect(graphics, x - 1, y + 1, width + 2, 6);
    graphics.setColor(16777215);
    if (value > max) {
      value = max;
    }
    GraphicsUtil.fillRect(graphics, x + 1, y + 1, value * width / max - 2, 6);
  }

/*
 * Draws the animated panels, menu rows, framed boxes and a stat chart for a 320 by 240 screen, all
 * through the shared static graphics field. Most panel routines are called once per frame and
 * advance the shared animFrame counter themselves, so the counter's value picks which phase of a
 * slide or fade is drawn. buttonIndex and holdFrames grow during those phases to shrink a bar or
 * move content, and resetAnimation must run before a new animation so the phases begin again from
 * frame zero. The score and answer panels read Match state and take their row spacing from
 * rowOffsets. drawMenuList chooses its positions and sprites from gameState.
 */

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
      if (GameState.subPhase == 0 && GameState.mode >= 3 && GameState.mode <= 8
          && gameMode3 != 99 && animFrame == 7) {
        playSound(6);
      }
      graphics.setColor(16777215);
      GraphicsUtil.fillRect(graphics, 0, 36 + buttonIndex - 2, 320, 2);
      GraphicsUtil.fillRect(graphics, 0, (36 + buttonIndex) + 40 -
          (buttonIndex << 1), 320, 2);
      fillGradient(graphics, 0, 36 + buttonIndex, 320, 40 - (buttonIndex << 1), 0,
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

  private static void drawIntroText() {
    helpOpen = true;
    if (GameState.mode != 1 && menuMode != 2) {
      // panelHeight was set back at the end of the previous call, so this scales it from there:
      // with rowOffsets[2] = 10 it goes from 36 to 27.
      panelHeight = panelHeight * 3 / 4;
    }
    if (menuMode != 2) {
      GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
      drawSlideBar((GameState.mode == 2) ? (175 + 0) : 174, panelHeight,
          54);
      if (animFrame > 6 && animFrame < 49) {
        // With matchState 2 and panelHeight 27 this gives 175 + 13 + 0 + 1 - 0 = 189; state 1
        // moves the row up 6 pixels, to make room for statusText below it.
        int rowY = 175 + (panelHeight >> 1) +
            ((GameState.mode == 2) ? 0 : -1) + 1 -
            ((GameState.mode == 1) ? 6 : 0);

        drawBadge(GameState.homeIndex, 83, rowY, 16);
        drawBadge(GameState.awayIndex, 216, rowY, 16);
        drawText(graphics, labels4[GameState.homeIndex], 73, rowY, 2, 20, 1);
        drawText(graphics, labels4[GameState.awayIndex], 250, rowY, 2, 17, 1);
        // While a goal is shown, the scoring side's number blinks
        if (GameState.mode != 1 || GameState.activeTeam == GameState.homeIndex || GameState.phaseTicks % 6 < 3) {
          // playerIsHome swaps which side's goal count goes in the left column; the test above leaves
          // it visible three frames out of every six while the other team's goal is shown.
          GameState lb = playerIsHome ? GameState.userTeam : GameState.rivalTeam;
          drawText(graphics, "" + lb.score, 152, rowY, 2, 20, 1);
        }
        if (GameState.mode != 1 || GameState.activeTeam == GameState.awayIndex || GameState.phaseTicks % 6 < 3) {
          GameState lb = playerIsHome ? GameState.rivalTeam : GameState.userTeam;
          drawText(graphics, "" + lb.score, 169, rowY, 2, 17, 1);
        }
        drawText(graphics, "-", 160, rowY, 2, 18, 1);
        if (GameState.mode == 1) {
          int textY = rowY + rowOffsets[2];
          drawText(graphics, statusText, 160, textY, 2, 2, 1);
        }
      }
      // Only reached when menuMode is not 2; in that mode the height is neither scaled nor
      // restored.
      panelHeight = rowOffsets[2] * 3 + 6;
    }
  }

  private static void advanceDialog() {
    helpOpen = true;
    buildPath();
    int lines;
    if (GameState.subPhase != 3) {
      // The panel grows only for text longer than three lines; otherwise it keeps the height left
      // by the previous call.
      appName = fitText(appName, 53, 295);
      if ((lines = countLines(appName)) > 3) {
        panelHeight = rowOffsets[2] * lines + 6;
      }
    }
    drawSlideBar(158, panelHeight + 6,
        70);
    if (animFrame > 6 && animFrame < 65) {
      // The answer rows are drawn only for event type 12 with a chosen side whose two counters
      // differ; every other case shows the wrapped appName text.
      if (activeSide2 == -1 || checksumB[activeSide2] == cellFlags2[activeSide2] || GameState.subPhase != 12) {
        // appName is rewrapped and stored again on every frame. Lines are 9 pixels apart, so a
        // 36-pixel panel with two lines starts (36 - 18) / 2 = 9 pixels down.
        int lineCount = countLines(appName = fitText(appName = wrapText(appName, 247), 53, 295));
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
      if (GameState.subPhase == 2) {
        drawPanel(154 + panelHeight - boxHeight + 10, 1);
      } else {
        drawPanel(154 + panelHeight - boxHeight + 10, 0);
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
        GameObject.menuSprite.spriteSheet.drawSprite(
            graphics, icon, 0, baseX + 17, listY + 1, 0, 0);
      }
      if (gameState == 129 || gameState == 131) {
        GameObject.menuSprite.spriteSheet.drawSprite(graphics, icon, 0, baseX + 5,
            listY + 1, 0, 0);
      }
      if (gameState != 139 && gameState != 129 && gameState != 3000 &&
          gameState != 131) {
        GameObject.menuSprite.spriteSheet.drawSprite(graphics, icon, 0, baseX, listY + 1, 0,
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
          drawStyledText(graphics1, s2, 0, s2.length(), x2, y2, 2, 2, 1);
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
        fillGradient(graphics, 0, y + 1 + buttonIndex, 320,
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

  private static void projectPosition(int tileX, int tileY) {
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

/*
 * Draws and drives one frame of whichever screen the game is on, from menus and settings lists to
 * the result, confirmation and intro screens. renderState switches on gameState, and each case
 * paints its screen through shared drawing helpers, reads the keys it needs and usually ends by
 * calling handleInput. All state is held in static fields, so screens talk to each other only
 * through these fields, such as currentRow, actionPending, optionIds, screenDirty and needsUpdate.
 * The usual sequence in a case is: repaint the backdrop once when screenDirty is set and clear it,
 * then draw the per-frame content. frameCounter is bumped after every case, and the blinking text
 * on the progress screen depends on it.
 */

/**
 * Every field is static, so the cases in renderState share one set of state whatever canvas
 * instance is current; a value left behind by one screen is still there when the next screen reads
 * it.
 */

    /**
     * Runs one frame for the current gameState: it draws that state's screen, reads the keys it
     * handles directly, and usually finishes with handleInput. Some cases change gameState or
     * screen state, and the new screen is drawn on a later call. frameCounter is incremented after
     * the switch on every call.
     */
    private static void renderState() {
        int begin;
        int autoPlayerIndex;

        // The value gameState 3 also sets isExtraAllowed on every frame before the menu update.
        switch (gameState) {
            case 3:
                isExtraAllowed = true;
                // The menu update reads the same flag as allowFirstOption.
                allowFirstOption = isExtraAllowed;
                updateOptionsMenu();
                break;
            // Progress screen: it steps left or right automatically from difficulty2, lets key 256
            // toggle blink, and leaves on key 4096. Otherwise it draws two arrow buttons, a
            // progress bar and a toggle sprite.
            case 50:
                // Playback walks the ring the match recorder fills, from its oldest record
                // (cursorSteps) to its write cursor (cursorLimit), starting where screen 107 put it.
                replayStartIdx = cursorSteps;
                replayEndIdx = cursorLimit;
                replayStepIdx = lastSelection2;
                playbackStep();
                lastSelection2 = replayStepIdx;
                stepsLeft = replayIdx;
                // The layout refresh runs once per request; clearing the flag stops it from
                // repeating every frame.
                if (needsLayoutRefresh) {
                    initParticles();
                    needsLayoutRefresh = false;
                }
                // difficulty2 2 steps left and 1 steps right on every frame while this screen is
                // up; other values do not move it.
                if (difficulty2 == 2) {
                    drawLeaves();
                } else if (difficulty2 == 1) {
                    drawStreaks();
                }
                if (isKeyHeld(256)) {
                    blink = !blink;
                }
                // Exit key. The sound and the 500 ms sleep happen only if inGame is set, and they
                // block this frame before the flag is cleared. The breaks skip all drawing for
                // this frame, because the next screen takes over.
                if (isKeyHeld(4096)) {
                    if (inGame) {
                        playSound(3);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        inGame = false;
                    }
                    blink = true;
                    needsFullRedraw = true;
                    GameState.ballPanel = true;
                    if (resumeRequested) {
                        setScreenState(2);
                        setScreen(3);
                        currentRow = -1;
                        actionPending = false;
                        debugEnabled = true;
                        resumeRequested = false;
                        break;
                    }
                    setScreenState(4);
                    break;
                }
                // Vertical anchor for the whole lower strip; the buttons, bar and toggle are all
                // placed relative to 200 plus this value.
                begin = rowOffsets[2] + 2;
                if (resumeRequested) {
                    drawFrame(true, false);
                } else {
                    drawInfoOverlay(348);
                }
                if (frameCounter % 10 < 5) {
                    drawText(graphics, getString(191), 10, 33, 0, 17, 1);
                }
                // i 0 is the left button tied to key 64 and i 1 the right button tied to key 4. A
                // key that is held or just released lights its button and clears blink, but sound
                // 14 plays only while the key is held, not on release.
                for (int i = 0; i < 2; i++) {
                    boolean touchOrKey = false;
                    if (((!isKeyHeld(64) && !isReleased(64)) || i != 0) && ((!isKeyHeld(4) && !isReleased(4)) || i != 1)) {
                        touchOrKey = false;
                    } else {
                        graphics.setColor(251, 207, 2);
                        blink = false;
                        touchOrKey = true;
                        if (isKeyHeld(64) || isKeyHeld(4)) {
                            playSound(14);
                        }
                    }
                    if (i == 0) {
                        if (touchOrKey) {
                            GameObject.menuSprite.spriteSheet.drawSprite(graphics, 116, 0, 71, (begin - 10) + 200, 0, 0);
                        } else {
                            GameObject.menuSprite.spriteSheet.drawSprite(graphics, 112, 0, 71, (begin - 10) + 200, 0, 0);
                        }
                    } else if (touchOrKey) {
                        GameObject.menuSprite.spriteSheet.drawSprite(graphics, 115, 0, 229, (begin - 10) + 200, 0, 0);
                    } else {
                        GameObject.menuSprite.spriteSheet.drawSprite(graphics, 111, 0, 229, (begin - 10) + 200, 0, 0);
                    }
                }
                graphics.setColor(16777215);
                GraphicsUtil.drawRect(graphics, 89, ((begin + 1) - 6) + 200, 136, 15);
                graphics.setColor(4766717);
                // Turns positions on a wrapping 2580 scale into a bar width. For example, with
                // cursorSteps 2500, lastSelection2 100 and cursorLimit 200, the current span is
                // 100+2580-2500 = 180 and the total span is 200+2580-2500 = 280, so the fill is
                // 180*135/280 = 86 pixels wide out of 135.
                int mapCursorSteps = cursorSteps;
                int currCursorSteps = lastSelection2 - mapCursorSteps;
                int totalCursor = cursorLimit - mapCursorSteps;
                if (currCursorSteps < 0) {
                    currCursorSteps = (lastSelection2 + 2580) - mapCursorSteps;
                }
                if (totalCursor <= 0) {
                    totalCursor = (cursorLimit + 2580) - mapCursorSteps;
                }
                GraphicsUtil.fillRect(graphics, 90, (begin + 2) - 6 + 200, (currCursorSteps * 135) / totalCursor, 14);
                graphics.setColor(16711680);
                // Only one of the two toggle sprites is drawn each frame; the break ends the case
                // early when blink is set.
                if (blink) {
                    controlMode = 1;
                    GameObject.menuSprite.spriteSheet.drawSprite(graphics, 114, 0, 274, (begin - 10) + 200, 0, 0);
                    break;
                }
                controlMode = 0;
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 113, 0, 276, (begin - 10) + 200, 0, 0);
                break;
            // Result screen: the result is always drawn, but the menu strip is skipped while
            // debugEnabled is set, and it uses layout 1 or 2 for teamSide 0 or 1.
            case 51:
                drawMatchResult();
                if (!debugEnabled) {
                    if (activeSide == 0) {
                        drawMainMenu(1);
                        break;
                    }
                    if (activeSide == 1) {
                        drawMainMenu(2);
                    }
                }
                break;
            case 101:
                // When coming back with confirmIndex 124, 101 or 113, the current sound is stopped
                // and sound 12 started, unless pendingCoins is already 12. returnToMenu stays set,
                // so this repeats each frame until soundOn is true.
                if (returnToMenu) {
                    if ((confirmIndex == 124 || confirmIndex == 101 || confirmIndex == 113) && coinCount2 != 12) {
                        try {
                            Thread.sleep(50L);
                            stopSound();
                        } catch (Exception e2) {
                        }
                        playSound(12);
                    }
                    if (soundOn) {
                        returnToMenu = false;
                    }
                }
                // optionIds has six entries, so the index never reaches 8 and finishTicks always
                // ends at 6.
                optionIds = new int[]{27, 26, 29, 28, 32, 497};
                finishTicks = 0;
                for (int i2 = 0; i2 < optionIds.length; i2++) {
                    if (cheatMode || i2 != 8) {
                        finishTicks++;
                    }
                }
                needsUpdate |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                }
                if (needsUpdate) {
                    drawFill();
                    GameObject.menuSprite.spriteSheet.drawFrame(graphics, 112, 70, 18, 0, 0, 0);
                }
                // Six fixed slots, each at its own position. The slot for currentRow, while
                // pressed, shifts by 2 in both offsets. Slots 0 and 2 to 4 are repainted only when
                // needsUpdate is set, while slot 5 is drawn every frame.
                for (int i3 = 0; i3 < 6; i3++) {
                    int fillColor2 = 5659773;
                    int py = 0;
                    int px2 = 30;
                    if (i3 == currentRow && actionPending) {
                        px2 = 32;
                        py = 2;
                    }
                    switch (i3) {
                        case 0:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 11, px2 + 5, 169, 82, 0, optionIds[i3], 15, 12, GameObject.menuSprite.spriteSheet, 115, 84, 58, false);
                                break;
                            }
                            break;
                        case 1:
                            if (!needsUpdate) {
                            }
                            break;
                        case 2:
                            if (needsUpdate) {
                                GraphicsUtil.setClip(graphics, py + 11, px2 + 78 + 12, 169, 92);
                                drawSlotWithIcon(fillColor2, py + 11, px2 + 78 + 12, 169, 92, 0, optionIds[i3], 15, 11, GameObject.menuSprite.spriteSheet, 116, 84, 63, false);
                                break;
                            }
                            break;
                        case 3:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 185, px2 + 5, 123, 66, 0, optionIds[i3], 10, 6, GameObject.menuSprite.spriteSheet, 117, 61, 43, false);
                                break;
                            }
                            break;
                        case 4:
                            if (needsUpdate) {
                                drawSlotWithIcon(fillColor2, py + 185, px2 + 138, 123, 44, 0, optionIds[i3], 10, 5, GameObject.menuSprite.spriteSheet, 150, 61, 31, false);
                                break;
                            }
                            break;
                        case 5:
                            drawSlotWithIcon(fillColor2, py + 185, px2 + 74, 123, 61, 0, optionIds[i3], 8, 6, GameObject.menuSprite.spriteSheet, 133, 61, 41, false);
                            break;
                    }
                    // Draws the small corner marker in every pass of the slot loop. Its tile sits
                    // 2 lower when currentRow is 8.
                    if (cheatMode) {
                        int XPack = 7;
                        if (currentRow == 8) {
                            XPack = 7 + 2;
                        }
                        graphics.setColor(16713007);
                        GraphicsUtil.fillRect(graphics, 288, 2, 30, 20);
                        GameObject.menuSprite.spriteSheet.drawFrame(graphics, 1, 288 + 4, XPack + 2, 0, 0, 0);
                    }
                }
                // Inside case 101 gameState is always 101, so this reduces to screenState not
                // being 2; in that state the message and banner are left out.
                if (screenState != 2 || gameState != 101) {
                    if (needsRedraw) {
                        drawMessage(getString(0), false, true);
                        needsRedraw = false;
                    }
                    drawBanner(getString(286), rowOffsets[2] + 14);
                }
                // Bottom corner sprites: the left one changes from 96 to 97 when gameWon, and the
                // right one from 124 to 126 when gameLost.
                int player1ID = 96;
                int player2ID = 124;
                if (gameWon) {
                    player1ID = 96 + 1;
                }
                if (gameLost) {
                    player2ID = 124 + 2;
                }
                GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, player1ID, 0, 0, 214, 0, 0);
                GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, player2ID, 0, 268, 214, 0, 0);
                handleInput();
                break;
            // Settings list: it shows 9 entries in four visible rows with scroll arrows, or 2
            // entries in two rows, and each row has a label from optionIds and a value taken from
            // the matching setting field.
            case 102:
                needsUpdate |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, debugEnabled);
                }
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
                // With 9 entries, y = 103 - (10*15)/2 = 28, rowCount is 4 and the list scrolls.
                // With 2 entries, y = 103 - 45/2 = 81 and both rows fit without arrows.
                int itemCount2 = playMode == 0 ? 9 : 2;
                if (previousState == 120) {
                    itemCount2 = 2;
                }
                int[] objs = {118, 119, 120, 121, 122, 123, 124, 125, 126};
                optionIds = objs;
                int y = 103 - (((itemCount2 + 1) * 15) / 2);
                int rowCount = itemCount2 > 6 ? 4 : 2;
                boolean scrollable = rowCount != itemCount2;
                graphics.setColor(5659773);
                GraphicsUtil.fillRect(graphics, 10, 28, 300, 147);
                if (scrollable) {
                    int topArrowSprite = 75;
                    if (upArrowHighlight) {
                        topArrowSprite = 75 + 1;
                    }
                    GameObject.menuSprite.spriteSheet.drawSprite(graphics, topArrowSprite, 0, 207, 25, 0, 0);
                    int bottomArrowSprite = 77;
                    if (downArrowHighlight) {
                        bottomArrowSprite = 77 + 1;
                    }
                    GameObject.menuSprite.spriteSheet.drawSprite(graphics, bottomArrowSprite, 0, 207, 160, 0, 0);
                }
                // Draws the rows from cameraX to cameraX+rowCount-1, so cameraX+rowCount must not
                // exceed 9. For 9 entries the first row lands at 28+3-19-12 plus (29*3)/2 = 43,
                // giving y 0+43 = 43, 72, 101 and 130. For 2 entries the rows sit at 53 and 82.
                for (int i4 = cameraX; i4 < cameraX + rowCount; i4++) {
                    int basey = y + 3 + ((i4 - cameraX) * 29) - 19;
                    if (gameState == 102) {
                        basey -= 12;
                    }
                    int x2 = 6 + mapRows;
                    if (scrollable) {
                        basey += (29 * (7 - rowCount)) / 2;
                    }
                    // Stripe colour follows the absolute entry index, not the screen row, so each
                    // entry keeps its colour while the list scrolls.
                    if (i4 % 2 == 0) {
                        graphics.setColor(5791361);
                        GraphicsUtil.fillRect(graphics, 10, basey, 300, 30);
                    } else {
                        graphics.setColor(6975636);
                        GraphicsUtil.fillRect(graphics, 10, basey, 300, 30);
                    }
                    drawMenuItem(211, basey + 3, 61, 1);
                    int texty = basey + ((rowOffsets[2] / 2) + 6);
                    int x22 = x2 + 5;
                    drawText(graphics, getString(optionIds[i4]), (x22 - 4) - 8, texty, 2, 17, 1);
                    String str = "";
                    // Each setting maps to a string id by offset. For several of them one value
                    // (menuIndex 6, difficulty2 3, bonusLevel 2, cardBudget 4, activeRow 5) falls
                    // back to the shared entry 127, and activeRow 4 maps to 150.
                    switch (i4) {
                        case 0:
                            str = new StringBuffer().append(timeLimits[levelIndex]).append(" ").append(getString(104)).toString();
                            break;
                        case 1:
                            str = getString(137 + gameMode);
                            break;
                        case 2:
                            str = getString(237 + levelOffset);
                            break;
                        case 3:
                            str = getString(difficultyIndex == 6 ? 127 : 128 + difficultyIndex);
                            break;
                        case 4:
                            str = getString(difficulty2 == 3 ? 127 : 143 + difficulty2);
                            break;
                        case 5:
                            str = getString(bonusLevel == 2 ? 127 : 146 + bonusLevel);
                            break;
                        case 6:
                            str = getString(cardBudget == 4 ? 127 : 148 + cardBudget);
                            break;
                        case 7:
                            str = getString(253 + (isAutoAim ? 0 : 1));
                            break;
                        case 8:
                            if (activeRow == 4) {
                                autoPlayerIndex = 150;
                            } else if (activeRow == 5) {
                                autoPlayerIndex = 127;
                            } else {
                                autoPlayerIndex = 152 + activeRow;
                            }
                            str = getString(autoPlayerIndex);
                            break;
                    }
                    drawText(graphics, str, 211, texty, 2, 18, 1);
                }
                // Both branches end with the same message call; on a dirty frame the message is
                // drawn twice and the flag ends cleared either way.
                if (needsRedraw) {
                    needsRedraw = false;
                    drawMessage(getString(1), true, previousState != 120);
                }
                drawBanner(getString(286), 26);
                drawMessage(getString(1), true, previousState != 120);
                needsRedraw = false;
                // The highlighted row moves within the current entry count, and itemCount is
                // refreshed afterwards so handleInput sees the same count.
                currentRow = stepWrapped(1, 16, currentRow, itemCount2, true);
                itemCount = itemCount2;
                // The touch step sizes this list by itemTotal and listWidth and scrolls it by
                // listScroll.
                itemTotal = itemCount2;
                listWidth = 300;
                cameraX = listScroll;
                handleInput();
                drawMainMenu(3);
                break;
            case 103:
                updateUnitSelection();
                break;
            case 104:
                returnToMenu();
                drawMainMenu(0);
                break;
            case 105:
                drawTeamSetup();
                if (!debugEnabled) {
                    drawMainMenu(2);
                }
                break;
            // Tabbed screen: it builds the icon images the first time either one is missing, draws
            // the panel for listChoice, and adds a points banner when applicable.
            case 106:
                if (cursorImage == null || backgroundImage3 == null) {
                    buildIcons();
                }
                columnCount = -1;
                if (needsRedraw) {
                    drawBackdrop(true, debugEnabled);
                    needsRedraw = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawPanel(5, 22, 310, 170);
                drawTabBar(listChoice);
                switch (listChoice) {
                    case 0:
                        drawStatsPanel();
                        break;
                    case 1:
                        drawListItems();
                        break;
                    case 2:
                        drawRosterPanel();
                        break;
                }
                // columnCount is set to -1 and then to 302 unless gameOver, so every later frame
                // starts from the same value.
                if (!gameOver) {
                    columnCount = 302;
                }
                // The '%' in the string is replaced by the earned points, for example 25 gives
                // that template with 25 in place of the marker.
                if (gameMode3 != 1 && pointsEarned > 0 && matchStarted) {
                    drawBanner(replaceFirstOccurrence(getString(697), '%', new StringBuffer().append("").append(pointsEarned).toString()), rowOffsets[2] + 10);
                }
                drawMessage(getString(8), false, true);
                handleInput();
                break;
            // Transition state: it resets the progress bar start to the current position and
            // switches to the progress screen without drawing.
            case 107:
                needsFullRedraw = true;
                lastSelection2 = cursorSteps;
                setScreen(50);
                break;
            case 108:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                // Four entries, the last one reusing string 0; the list is laid out from (154,
                // 76).
                optionIds = new int[]{187, 188, 189, 0};
                drawMenuList(graphics, 154, 76, 4, currentRow, optionIds, 0);
                drawMessage(getString(11), true, true);
                handleInput();
                break;
            case 110:
                drawStatusScreen();
                break;
            // These states only process input and draw nothing themselves.
            case 111:
            case 122:
                handleInput();
                break;
            // Save-wait screen. Both branches of str2 resolve to entry 81 + saveSlot, and the text
            // block wobbles horizontally by table offsets of -2 to 2, changing every 4 frames for
            // a 32-frame cycle.
            case 112:
                if (!debugEnabled) {
                    drawFill();
                }
                animFrame2++;
                byte[] animPxis = {0, 1, 2, 1, 0, -1, -2, -1};
                drawMessage(getString(240), false, true);
                String str2 = saveSlot == 0 ? getString(81) : getString(81 + saveSlot);
                fillRectWhite(5, 68, 310, 104);
                drawTextBlock(new StringBuffer().append(getString(456)).append(str2).append(getString(457)).toString(), 160 + animPxis[(animFrame2 / 4) % 8], 80, 20, 2, 0, -1);
                handleInput();
                break;
            // Save-result screen in two phases. From frame 9 until the intro is skipped it shows
            // the result text with a jitter that changes every 2 frames, and unlocks an
            // achievement picked by saveSlot. After that it shows the continue caption and
            // message.
            case 113:
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!debugEnabled) {
                    drawFill();
                }
                drawPanel(15, 41, 290, 180);
                byte[] dis = {0, 1, 2, 1, 0, -1, -2, -1};
                if (animFrame2 < 36000009 && animFrame2 >= 9) {
                    drawMenuScreen(0);
                    switch (saveSlot) {
                        case 0:
                            unlockAchievement(3);
                            break;
                        case 2:
                            unlockAchievement(4);
                            break;
                        case 3:
                            unlockAchievement(5);
                            break;
                        case 4:
                            unlockAchievement(6);
                            break;
                    }
                    drawText(new StringBuffer().append(getString(81 + saveSlot)).append(getString(458)).toString(), 160 + dis[(animFrame2 / 2) % 8], 61, rowOffsets[2], 2, 0, -1, false, true);
                    // During frames 9 to 29 sound 7 is started again each frame; the randomRange
                    // result is not used.
                    if (animFrame2 < 30) {
                        randomRange(0, 1);
                        playSound(7);
                    }
                }
                // Skipping by key 8448 or reaching the threshold adds 72000009 once. From then on
                // animFrame2 stays above 72000009, so the first-phase block is never entered
                // again. For example, a skip at frame 40 leaves the counter at 72000049, and after
                // the increment below the "continue" message is used.
                if (animFrame2 > 72000009 || isKeyHeld(8448)) {
                    drawMessage(getString(319), 36);
                    // Sounds 7 and 8 are stopped before music 12 starts, and 12 is not restarted
                    // while it is already pending.
                    if (coinCount2 == 7 || coinCount2 == 8) {
                        try {
                            Thread.sleep(50L);
                            stopSound();
                        } catch (Exception e4) {
                        }
                    }
                    if (!isSoundPlaying() && coinCount2 != 12) {
                        playSound(12);
                    }
                    if (animFrame2 < 72000009) {
                        animFrame2 += 72000009;
                        resetAnimation();
                    }
                }
                animFrame2++;
                if (animFrame2 > 72000009) {
                    drawMessage(getString(36), false, true);
                } else {
                    drawMessage(getString(239), false, true);
                }
                handleInput();
                break;
            // Match summary screen, shared by two states. Only 114 changes confirmIndex from 139
            // to 101 when currentRow is brought back from savedRow.
            case 114:
            case 126:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    if (confirmIndex == 139) {
                        currentRow = savedRow;
                        if (gameState == 114) {
                            confirmIndex = 101;
                        }
                    }
                    resetAnimation();
                }
                columnCount = -1;
                if (!debugEnabled) {
                    drawFill();
                }
                // Hand-over: the drawers read the group on show, the ranking category, the round,
                // the player's slot and the slot count under their own names.
                groupIndex = currentRow;
                rankingCategory = activeCount;
                round = consecutiveWins;
                selectedTeam = currentTile;
                teamCount = cellCount;
                // The panel choice: if consecutiveWins > 0, activeCount > 0 or hasScore, and
                // hasContinue, the second stats panel is shown. Otherwise a board is shown when
                // activeCount is 3 or more and gameMode2 is not 2, and the ranking panel in all
                // other cases.
                // The drawers blink the player's team by the menu's frame counter, which they read
                // as blinkCounter; the match keeps its weather particle count under that name.
                int particles = blinkCounter;
                blinkCounter = frameCounter;
                // The panel choice and the tab bar read the round as activeCount, the ranking
                // category as consecutiveWins and the save flag as hasScore; the key handler
                // gets its names back below.
                activeCount = round;
                consecutiveWins = rankingCategory;
                hasScore = hasSave;
                if (consecutiveWins <= 0 || (activeCount <= 0 && !hasScore) || !hasContinue) {
                    if (activeCount >= 3 && playMode != 2) {
                        drawBracket();
                    } else {
                        drawStandings();
                    }
                } else {
                    // UP and DOWN move columnCursor over the first of the seven rows shown.
                    scrollOffset = columnCursor;
                    drawRankingTable();
                }
                blinkCounter = particles;
                // saveSlot 2 picks message 6, saveSlot 3 or 4 picks message 7, and every other
                // slot picks message 5.
                int userId2 = 0;
                if (saveSlot == 2) {
                    userId2 = 0 + 1;
                } else if (saveSlot >= 3 && saveSlot <= 4) {
                    userId2 = 0 + 2;
                }
                drawMessage(getString(5 + userId2), true, playMode != 6);
                if (hasContinue) {
                    drawTopBar(2);
                } else {
                    drawTopBar(0);
                }
                activeCount = rankingCategory;
                consecutiveWins = round;
                handleInput();
                break;
            case 115:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                drawSelectList();
                drawBanner("", rowOffsets[2] + 14);
                drawMessage(getString(9), false, true);
                handleInput();
                break;
            // columnCount is reset to -1 before drawing the player list. The banner adds the text
            // for columnCount only if the value is no longer -1 when the banner string is built.
            case 116:
                columnCount = -1;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!debugEnabled) {
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFill();
                }
                drawSelectList();
                drawBanner(new StringBuffer().append(getString(14)).append("   ").append(columnCount != -1 ? getString(columnCount) : "").toString(), rowOffsets[2] + 13);
                int userId4 = 0;
                // saveSlot 0 to 2 uses message 6; higher slots use message 7.
                if (saveSlot <= 2) {
                    userId4 = 0;
                } else {
                    userId4 = 1;
                }
                drawMessage(getString(6 + userId4), true, true);
                // The tab bar reads the round as activeCount, as on 114 and 126.
                int category = activeCount;
                activeCount = consecutiveWins;
                drawTopBar(1);
                activeCount = category;
                handleInput();
                break;
            // Music 12 restarts whenever nothing is playing, so it loops on this screen. The
            // backdrop and message frame draws only on the first dirty frame, and the banner and
            // frame draw on the other frames.
            case 119:
                if (!isSoundPlaying()) {
                    playSound(12);
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                        drawFill();
                    }
                    drawMessage(getString(36), true, false);
                    needsRedraw = false;
                } else {
                    drawBanner(getString(526), 26);
                    drawFrame(true, false);
                }
                drawMessage(getString(319), 36);
                drawTabButtons(activeSubTab);
                handleInput();
                break;
            case 120:
                drawOptionMenu();
                drawTabButtons(activeSubTab);
                break;
            case 121:
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
                drawBanner(getString(526), 26);
                drawMessage(getString(95), true, false);
                if (!gameOver) {
                    drawMessage(getString(349), 94);
                } else {
                    drawMessage(getString(699), 94);
                }
                drawTabButtons(activeSubTab);
                handleInput();
                break;
            case 123:
                drawPrompt();
                break;
            // Yes/no screen. Its message depends on menuMode and lineupIndex: menuMode 2 shows 196
            // for lineupIndex 1, otherwise 197. lineupIndex 0 with menuMode 6 shows 197. All other
            // cases show 195 + lineupIndex.
            case 124:
                needsUpdate |= needsRedraw;
                if (needsRedraw) {
                    graphics.setColor(16777215);
                    GraphicsUtil.fillRect(graphics, 39, 39, 242, 162);
                    drawPanel(40, 40, 240, 160);
                    needsRedraw = false;
                }
                if (menuMode == 2) {
                    if (lineupIndex == 1) {
                        drawMessage(getString(196), false, true);
                    } else {
                        drawMessage(getString(197), false, true);
                    }
                } else if (lineupIndex == 0 && menuMode == 6) {
                    drawMessage(getString(197), false, true);
                } else {
                    drawMessage(getString(195 + lineupIndex), false, true);
                }
                optionIds = new int[]{237, 238};
                if (needsUpdate) {
                    // Two buttons 120 pixels apart, at x 50 and 170; the pressed one uses tile 154
                    // and buttonIconB.
                    for (int i8 = 0; i8 < 2; i8++) {
                        int choiceValue = 0;
                        if (actionPending && i8 == currentRow) {
                            choiceValue = buttonIconB;
                        } else {
                            choiceValue = buttonIconA;
                        }
                        if (i8 == currentRow && actionPending) {
                            GameObject.menuSprite.spriteSheet.drawFrame(graphics, 154, 50 + (i8 * 120), 140, 0, 0, 0);
                        } else {
                            GameObject.menuSprite.spriteSheet.drawFrame(graphics, 153, 50 + (i8 * 120), 140, 0, 0, 0);
                        }
                        drawSlot(choiceValue, 50 + (i8 * 120), 140, 100, 25, 0, optionIds[i8], 40, 8);
                    }
                    if (debugEnabled) {
                        String str3 = lineupIndex == 0 ? wrapText(getString(694), 160) : wrapText(getString(698), 170);
                        // The wrapped text is centred vertically on y 83 at 12 pixels per line;
                        // three lines start at 83 - 18 = 65.
                        drawTextBlock(str3, 160, 83 - ((countLines(str3) * 12) / 2), 12, 2, 1, -1);
                    } else {
                        String str5 = wrapText(getString(698), 200);
                        drawTextBlock(str5, 160, 83 - ((countLines(str5) * 12) / 2), 12, 2, 1, -1);
                    }
                }
                handleInput();
                break;
            // Unit browser: it shows the unit of the current row, or a text block when that row's
            // first pageMapping byte is not 1. Keys 64 and 4 move through five rows and reload the
            // unit.
            case 125:
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        drawFill();
                    }
                }
                graphics.setColor(8962934);
                GraphicsUtil.drawLine(graphics, 35, 61, 289, 61);
                GraphicsUtil.drawLine(graphics, 36, 60, 288, 60);
                GraphicsUtil.drawLine(graphics, 35, 61, 31, 65);
                GraphicsUtil.drawLine(graphics, 34, 61, 31, 64);
                GraphicsUtil.drawLine(graphics, 31, 65, 31, 196);
                GraphicsUtil.drawLine(graphics, 30, 66, 30, 195);
                GraphicsUtil.drawLine(graphics, 31, 196, 35, 200);
                GraphicsUtil.drawLine(graphics, 31, 197, 34, 200);
                GraphicsUtil.drawLine(graphics, 289, 61, 293, 65);
                GraphicsUtil.drawLine(graphics, 290, 61, 293, 64);
                GraphicsUtil.drawLine(graphics, 293, 65, 293, 196);
                GraphicsUtil.drawLine(graphics, 294, 66, 294, 195);
                GraphicsUtil.drawLine(graphics, 293, 196, 289, 200);
                GraphicsUtil.drawLine(graphics, 293, 197, 290, 200);
                GraphicsUtil.drawLine(graphics, 35, 200, 289, 200);
                GraphicsUtil.drawLine(graphics, 36, 201, 288, 201);
                graphics.setColor(5525841);
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                int fillColor3 = 2003762994;
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                graphics.setColor(fillColor3);
                GraphicsUtil.fillRect(graphics, 36, 62, 252, 124);
                GraphicsUtil.fillRect(graphics, 32, 66, 260, 116);
                GraphicsUtil.fillTriangle(graphics, 36, 62, 32, 66, 36, 66);
                GraphicsUtil.fillTriangle(graphics, 32, 182, 36, 182, 36, 186);
                GraphicsUtil.fillTriangle(graphics, 288, 62, 288, 66, 292, 66);
                GraphicsUtil.fillTriangle(graphics, 288, 186, 288, 182, 292, 182);
                GraphicsUtil.drawLine(graphics, 36, 62, 288, 62);
                GraphicsUtil.drawLine(graphics, 37, 61, 287, 61);
                GraphicsUtil.drawLine(graphics, 36, 62, 32, 66);
                GraphicsUtil.drawLine(graphics, 35, 62, 32, 65);
                GraphicsUtil.drawLine(graphics, 32, 66, 32, 182);
                GraphicsUtil.drawLine(graphics, 31, 67, 31, 181);
                GraphicsUtil.drawLine(graphics, 32, 182, 36, 186);
                GraphicsUtil.drawLine(graphics, 32, 183, 35, 186);
                GraphicsUtil.drawLine(graphics, 288, 62, 292, 66);
                GraphicsUtil.drawLine(graphics, 289, 62, 292, 65);
                GraphicsUtil.drawLine(graphics, 292, 66, 292, 182);
                GraphicsUtil.drawLine(graphics, 293, 67, 293, 181);
                GraphicsUtil.drawLine(graphics, 292, 182, 288, 186);
                GraphicsUtil.drawLine(graphics, 292, 183, 289, 186);
                GraphicsUtil.drawLine(graphics, 36, 186, 288, 186);
                GraphicsUtil.drawLine(graphics, 37, 187, 287, 187);
                graphics.setColor(5525841);
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                String nPlayerName = getString(81 + currentRow);
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 20, 0, 39, 176, 0, 0);
                GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 17, 0, 79, 178, 0, 0);
                drawText(graphics, nPlayerName, 160, 185, 2, 2, 0);
                drawMenuButton(160, 180, 105, 1, 0);
                drawX = 50;
                // currentRow << 1 is currentRow * 2, the first byte of the row's pair; for row 3
                // the flag is at index 6 and the unit id at index 7.
                int useNet6 = pageMapping[currentRow << 1] == 1 ? 0 : 1;
                if (useNet6 == 1) {
                    graphics.setColor(16777215);
                    drawTextBlock(wrapText(getString(255), 246), 160, 71, 9, 2, 0, -1);
                } else {
                    loadUnit(0, pageMapping[(currentRow << 1) + 1], 0);
                    String rWeek = new StringBuffer().append(characterNames[0]).append(" ").append(getString(103)).toString();
                    drawPointer(graphics, pageMapping[(currentRow << 1) + 1], 149, 71);
                    drawText(graphics, rWeek, 160, 89, 2, 2, 0);
                }
                drawMenuScreen(useNet6);
                if (isKeyHeld(64) || isKeyHeld(4)) {
                    currentRow = stepWrapped(64, 4, currentRow, 5, true);
                    loadUnit(0, pageMapping[(currentRow << 1) + 1], 0);
                }
                if (needsRedraw) {
                    drawMessage(getString(95), true, false);
                    needsRedraw = false;
                }
                handleInput();
                break;
            // Choice dialog: dialogType 0 lists strings 81 to 83 and dialogType 1 lists 84 and 85.
            // Any other value keeps the previous optionIds. The right column shows either an info
            // block or two setting values.
            case 129:
                int bid = dialogType == 0 ? 81 : 84;
                needsUpdate |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!debugEnabled) {
                        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                        drawFill();
                    }
                    needsRedraw = false;
                }
                if (dialogType == 0) {
                    optionIds = new int[]{bid, bid + 1, bid + 2};
                } else if (dialogType == 1) {
                    optionIds = new int[]{bid, bid + 1};
                }
                if (needsUpdate) {
                    graphics.setColor(5396091);
                    GraphicsUtil.fillRect(graphics, 210, 25, 105, 185);
                    graphics.setColor(6843799);
                    GraphicsUtil.fillRect(graphics, 210, 25, 105, 20);
                    drawText(graphics, getString(25), 160, 5, 2, 2, 0);
                    if (dialogType == 0) {
                        // Rows sit at y 50, 100 and 150 for three choices, or 70 and 140 for two.
                        // The row for currentRow uses the lighter colour, and each row gets right
                        // and bottom edge lines in its fill colour.
                        for (int i11 = 0; i11 < 3; i11++) {
                            int lColor = 6843799;
                            if (i11 != currentRow) {
                                lColor = 5396091;
                            }
                            switch (i11) {
                                case 0:
                                    drawSlotWithIcon(lColor, 10, 50, 190, 35, 0, optionIds[i11], 35, 15, GameObject.menuSprite.spriteSheet, 122, 0, 1, false);
                                    drawLineColor(200, 50, 200, 85, lColor);
                                    drawLineColor(10, 85, 200, 85, lColor);
                                    break;
                                case 1:
                                    drawSlotWithIcon(lColor, 10, 100, 190, 35, 0, optionIds[i11], 35, 15, GameObject.menuSprite.spriteSheet, 124, 0, 1, false);
                                    drawLineColor(200, 100, 200, 135, lColor);
                                    drawLineColor(10, 135, 200, 135, lColor);
                                    break;
                                case 2:
                                    drawSlotWithIcon(lColor, 10, 150, 190, 35, 0, optionIds[i11], 35, 15, GameObject.menuSprite.spriteSheet, 137, 0, 1, false);
                                    drawLineColor(200, 150, 200, 185, lColor);
                                    drawLineColor(10, 185, 200, 185, lColor);
                                    break;
                            }
                        }
                    } else {
                        for (int i12 = 0; i12 < 2; i12++) {
                            int lColor2 = 6843799;
                            if (i12 != currentRow) {
                                lColor2 = 5396091;
                            }
                            switch (i12) {
                                case 0:
                                    drawSlotWithIcon(lColor2, 10, 70, 190, 35, 0, optionIds[i12], 35, 15, GameObject.menuSprite.spriteSheet, 122, 0, 1, false);
                                    drawLineColor(200, 70, 200, 105, lColor2);
                                    drawLineColor(10, 105, 200, 105, lColor2);
                                    break;
                                case 1:
                                    drawSlotWithIcon(lColor2, 10, 140, 190, 35, 0, optionIds[i12], 35, 15, GameObject.menuSprite.spriteSheet, 124, 0, 1, false);
                                    drawLineColor(200, 140, 200, 175, lColor2);
                                    drawLineColor(10, 175, 200, 175, lColor2);
                                    break;
                            }
                        }
                    }
                    int[] optl = {118, 119};
                    // saveSlot above 2 moves both body strings down by 2 (714/715 to 712/713), and
                    // saveSlot 3 or 4 changes the heading from 6 to 7.
                    if (flagBlink && activeCount >= 0) {
                        int playerCountOffset = saveSlot > 2 ? 2 : 0;
                        int usedBod = 0;
                        if (saveSlot > 2 && saveSlot <= 4) {
                            usedBod = 0 + 1;
                        }
                        drawText(graphics, getString(6 + usedBod), 213, 30, 2, 1, 1);
                        drawTextBlock(wrapText(getString(714 - playerCountOffset), 100), 262, 52, rowOffsets[2], 18, 1, -1);
                        drawTextBlock(wrapText(getString(715 - playerCountOffset), 100), 262, 138, rowOffsets[2], 18, 1, -1);
                        drawText(graphics, new StringBuffer().append(" ").append(cellStats[currentTile][2]).toString(), 262, 198, 2, 2, 1);
                    } else {
                        drawText(graphics, getString(708), 211, 30, 2, 1, 1);
                        // Only indices 0 and 1 run, so the value text comes from the first two
                        // cases of the switch. Labels of 8 characters or more are drawn in a
                        // wrapping text box, and shorter ones are drawn as a single line.
                        for (int i15 = 0; i15 < 2; i15++) {
                            // The two flags come from the bits for this slot in confirmFlag and
                            // are set just before this slot's drawMenuItem.
                            dialogOpen = (confirmFlag & (1 << i15)) > 0;
                            confirmOpen = (confirmFlag & (1 << (i15 + 2))) > 0;
                            drawMenuItem(262, 80 + (i15 * 70), 31, 1);
                            drawText(graphics, getString(optl[i15]), 262, 60 + (i15 * 70), 2, 18, 1);
                            String nm2 = "";
                            switch (i15) {
                                case 0:
                                    nm2 = new StringBuffer().append(timeLimits[levelIndex]).append(" ").append(getString(104)).toString();
                                    break;
                                case 1:
                                    nm2 = getString(137 + gameMode);
                                    break;
                                case 2:
                                    nm2 = getString(237 + levelOffset);
                                    break;
                                case 3:
                                    nm2 = getString(difficultyIndex == 6 ? 127 : 128 + difficultyIndex);
                                    break;
                                case 4:
                                    nm2 = getString(difficulty2 == 3 ? 127 : 143 + difficulty2);
                                    break;
                                case 5:
                                    nm2 = getString(bonusLevel == 2 ? 127 : 146 + bonusLevel);
                                    break;
                                case 6:
                                    nm2 = getString(cardBudget == 4 ? 127 : 148 + cardBudget);
                                    break;
                                case 7:
                                    nm2 = getString(253 + (isAutoAim ? 0 : 1));
                                    break;
                                case 8:
                                    if (activeRow == 4) {
                                        autoPlayerIndex = 150;
                                    } else if (activeRow == 5) {
                                        autoPlayerIndex = 127;
                                    } else {
                                        autoPlayerIndex = 152 + activeRow;
                                    }
                                    nm2 = getString(autoPlayerIndex);
                                    break;
                            }
                            if (nm2.length() >= 8) {
                                drawTextLine(nm2, 231, 75 + (i15 * 70), 60, 26, 17);
                            } else {
                                drawText(graphics, nm2, 262, 90 + (i15 * 70), 2, 18, 1);
                            }
                        }
                        dialogOpen = false;
                        confirmOpen = false;
                        confirmFlag = 0;
                    }
                }
                drawMessage(getString(28 + dialogType), true, true);
                handleInput();
                break;
            // Three-option menu. Here input is handled before the row is moved, which is the
            // opposite order from the settings list.
            case 131:
                if (needsRedraw) {
                    drawBackdrop(!debugEnabled, debugEnabled);
                    if (!debugEnabled) {
                        drawFill();
                    }
                    needsRedraw = false;
                    drawMessage(getString(32), true, false);
                }
                int[] objsV = {98, 99, 100};
                optionIds = objsV;
                drawMenuList(graphics, 70, 80, 3, currentRow, optionIds, 0);
                handleInput();
                currentRow = stepWrapped(1, 16, currentRow, 3, true);
                drawBanner(getString(286), 26);
                drawFrame(true, false);
                break;
            // Confirmation screen. fadeIn forces one full clear even while debugEnabled is set,
            // and it is reset at once so the clear is not repeated.
            case 139:
                if (needsRedraw) {
                    drawBackdrop(!debugEnabled, false);
                    needsRedraw = false;
                    if (!debugEnabled || fadeIn) {
                        fadeIn = false;
                        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    }
                    drawFill();
                    graphics.setColor(16777215);
                    GraphicsUtil.fillRect(graphics, 39, 39, 242, 162);
                    drawPanel(40, 40, 240, 160);
                }
                optionIds = new int[]{237, 238};
                for (int i16 = 0; i16 < 2; i16++) {
                    int choiceValue2 = buttonIconA;
                    int cImg = 0;
                    if (actionPending && i16 == currentRow) {
                        cImg = 154;
                    } else {
                        cImg = 153;
                    }
                    drawSlotWithIcon(choiceValue2, 50 + (i16 * 120), 140, 0, 0, 0, optionIds[i16], 40, 8, GameObject.menuSprite.spriteSheet, cImg, 0, 0, false);
                }
                drawBanner(getString(15), 26);
                // The message comes from string 657 when actionMode is 3 after state 120, from the
                // stored commentary text after state 148, and from 480 otherwise.
                if (actionMode == 3 && previousState == 120) {
                    drawMessage(getString(657), false, false);
                } else if (previousState == 148) {
                    drawMessage(commentary, false, false);
                } else {
                    drawMessage(getString(480), false, false);
                }
                // The body defaults to 692 and is replaced by 261 after state 110 or 691 after
                // state 148; it is centred the same way as the yes/no screen.
                String str6 = wrapText(getString(692), 180);
                if (previousState == 110) {
                    str6 = wrapText(getString(261), 180);
                } else if (previousState == 148) {
                    str6 = wrapText(getString(691), 180);
                } else if (actionMode == 101 && previousState == 120) {
                    str6 = wrapText(getString(692), 180);
                }
                drawTextBlock(str6, 160, 83 - ((countLines(str6) * 12) / 2), 12, 2, 1, -1);
                // After state 148 the scorer portrait is drawn with sprite 43 + lastScorer; -1
                // means no scorer and nothing is drawn.
                if (previousState == 148 && lastScorer != -1) {
                    drawPointer(graphics, 43 + lastScorer, 149, 45);
                }
                handleInput();
                break;
            // Two-option menu. The list is repainted only while needsUpdate is set, but banner,
            // message and input run every frame.
            case 146:
                needsUpdate |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFill();
                    drawMessage(getString(25), true, false);
                    needsRedraw = false;
                }
                optionIds = new int[]{27, 39};
                if (needsUpdate) {
                    drawMenuList(graphics, 70, 60, optionIds.length, currentRow, optionIds, 0);
                }
                drawBanner(getString(0), 26);
                drawMessage(getString(25), true, false);
                handleInput();
                break;
            case 147:
                drawEntryList();
                break;
            case 148:
                drawMainMenu();
                drawTabButtons(activeSubTab);
                break;
            case 149:
                drawSlotList();
                break;
            default:
                break;
        }
        // Runs after every state, including the early breaks and unknown states, so the blink
        // timing keeps a steady rate.
        frameCounter++;
    }

/*
 * Runs two screens of a game canvas, each called once per frame. Both draw into a shared static
 * off-screen Graphics, read key presses and write their results back into static fields that other
 * screens also read. updateOptionsMenu builds a two-column options menu, moves the selection and,
 * on confirm, either saves and changes state or opens the screen that the chosen item maps to.
 * updateUnitSelection draws either a paged slot list or a 6-by-5 unit grid with player panels,
 * then builds a status line and sets the soft keys. In both methods needsRedraw asks for a single
 * full repaint, and it is folded into fullRedraw before being cleared.
 */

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
        int reducedMenu = inGame == 0 && GameState.mode == 0 && menuMode != 6
                && (GameState.mode != 9 || !canAdvance()) ? 0 : 1;
        int contextMenu = menuMode == 2 ? 1 : 0;
        int pauseMenu = inGame == 0 && !inGameMenu ? 0 : 1;
        // Must run before needsRedraw is cleared below, so the items are redrawn on the same frame
        // as the background.
        fullRedraw |= needsRedraw;
        if (needsRedraw) {
            drawMapAt(cameraX2, cameraY2);
            drawBackground();
            renderScene();
            GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
            drawFill();
            bufferGraphics.setColor(5791361);
            GraphicsUtil.fillRect(bufferGraphics, 5, 30, 310, 180);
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
            GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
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
                    GameObject.menuSprite.spriteSheet.drawFrame(bufferGraphics, 152, itemX - 13, itemY, 0, 0, 0);
                } else {
                    GameObject.menuSprite.spriteSheet.drawFrame(bufferGraphics, 151, itemX - 13, itemY, 0, 0, 0);
                }
                drawSlotWithIcon(color, itemX - 13, itemY, 151, 0, 0, menuIcons[i], 25, 8, GameObject.menuSprite.spriteSheet,
                        labelIds[i], labelOffsetX + 2, labelOffsetY, true);
                itemX += i % 2 == 0 ? 155 : -155;
            }
        }
        getString(286);
        drawMessage(getString(252), true, true);
        // When the first option is disallowed, the wrap arithmetic works on one more slot than
        // there are items; seven items give length 8, which flips the parity tests below.
        if (!allowFirstOption) {
            length++;
        }
        // handleNavigation with masks 64 and 4 runs first; the explicit mask checks after it then
        // apply the two-column wrap rules.
        selection = stepWrapped(64, 4, selection, length, true);
        // Mask 1 moves back one row, which is two items. scrollOffset wraps from 0 to itemCount -
        // 5, or to 0 when there are fewer than five items.
        if (isPressed(1)) {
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
        if (isPressed(16)) {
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
        if (isPressed(64)) {
            if (selection < 0 && allowFirstOption || selection < 1 && !allowFirstOption) {
                selection = length - 1;
            }
            lastSelection = selection;
        }
        // Mask 4 wraps past the last icon to 0, and moves off index 0 when the first option is
        // disallowed.
        if (isPressed(4)) {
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
        if (isPressed(8448)) {
            if (menuMode != 6) {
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
                setScreenState(4);
                overlayActive = false;
                // Back in play: the pause menu is closed until the next pause.
                debugEnabled = false;
                if (saveSlot != -1 && GameState.mode < 11 && answerIndexes[0] != formation[0]) {
                    GameState.setMode(20, GameState.activeTeam, GameState.restartX, GameState.restartY);
                }
                return;
            }
            byte action = 0;
            // In the seven-item menu outside the context menu, the action comes from a table.
            // Otherwise only chosen > 0 reads menuActions[chosen + 4], so chosen 2 reads index 6.
            if (contextMenu == 0 && menuIcons.length != 4 && (menuIcons.length != 3 || allowFirstOption)) {
                if (chosen >= 0) {
                    action = pauseMenu != 0 ? keyTable2[chosen]
                            : contextMenu != 0 ? keyTable2[chosen + 1] : menuActions[chosen + 1];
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
                if (reducedMenu == 0 && menuMode != 2 || menuIcons[chosen] != 196 && menuIcons[chosen] != 197) {
                    setScreen(action);
                } else {
                    if (menuIcons[chosen] == 197) {
                        choiceValue = 0;
                    } else if (menuIcons[chosen] == 196) {
                        choiceValue = 1;
                    }
                    setScreen(124);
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
            drawBackdrop(true, overlayActive);
            advantageMask = 0;
            if (!overlayActive) {
                GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
                drawFill();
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
            drawFill();
        }
        if (listView) {
            drawPanel(5, 26, 310, 190);
            bufferGraphics.setColor(6843799);
            GraphicsUtil.fillRect(bufferGraphics, 5, 55, 310, 30);
            if (listMode == 4) {
                drawMenuButton(160, 30, 105, 1, 1);
            }
            // The title uses text 495 for listMode 3 or 4 and 206 otherwise, followed by the page
            // letter.
            drawText(bufferGraphics, new StringBuffer().append(getString(listMode > 2 && listMode <= 4 ? 495 : 206))
                    .append(" ").append((char) (65 + selection)).toString(), 160, 35, 2, 2, 1);
            softKeyLabel = 693;
            drawText(bufferGraphics, getString(243), 118, 65, 2, 2, 1);
            drawText(bufferGraphics, getString(435), 247, 65, 2, 2, 1);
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
                    GraphicsUtil.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
                }
                if (entry == currentEntry) {
                    bufferGraphics.setColor(8431311);
                    GraphicsUtil.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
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
                        GraphicsUtil.fillRect(bufferGraphics, 5, 83 + (row - listOffset) * 27, 310, 27);
                    }
                    if (--blinkCounter < 0) {
                        blinkCounter = 0;
                    }
                }
                // the current entry's icon blinks
                if (entry != currentEntry || frameCounter % 10 < 5) {
                    if (slotUnits[entry] != -1) {
                        drawPointer(bufferGraphics, slotUnits[entry], 36, 90 + (row - listOffset) * 27);
                    } else {
                        GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
                        bufferGraphics.setColor(8947848);
                        GraphicsUtil.fillRect(bufferGraphics, 36, 90 + (row - listOffset) * 27, 21, 14);
                    }
                    clearPanelCell(bufferGraphics, 36, 90 + (row - listOffset) * 27);
                }
                // The name column falls back to text 454 for empty slots; the status column shows
                // 436 for the current entry and 437 otherwise.
                drawText(bufferGraphics, new StringBuffer().append("")
                        .append(slotUnits[entry] != -1 ? slotNames[entry] : getString(454)).toString(), 118,
                        94 + (row - listOffset) * 27, 2, 2, 1);
                drawText(bufferGraphics, new StringBuffer().append("")
                        .append(entry == currentEntry ? getString(436) : getString(437)).toString(), 247,
                        94 + (row - listOffset) * 27, 2, 2, 1);
            }
            // Side arrows appear only for the paged modes, where perPage is not 4. listMode 4
            // draws a title bar earlier instead of title arrows.
            if (perPage != 4) {
                drawMenuItem(41, 132, 81, 0);
            }
            if (listMode != 4) {
                drawMenuItem(160, 30, 105, 1);
            }
        } else {
            // Grid view. Player panels are drawn only on a full redraw.
            GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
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
                    drawPointer(bufferGraphics, teamOrder[i], panelX, 105);
                    GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
                    // Under the level bar, three labels and unitStats values are centred 25 pixels
                    // apart around panelX + 10.
                    drawProgressBar(panelX + 10, 130, averageColor(teamOrder[i]));
                    int unit = teamOrder[i];
                    int centerX = panelX + 10;
                    drawText(bufferGraphics, getString(709), centerX - 25, 153, 2, 2, 1);
                    drawText(bufferGraphics, getString(710), centerX, 153, 2, 2, 1);
                    drawText(bufferGraphics, getString(711), centerX + 25, 153, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(colorTable2[unit][0]).toString(),
                            centerX - 25, 168, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(colorTable2[unit][1]).toString(),
                            centerX, 168, 2, 2, 1);
                    drawText(bufferGraphics, new StringBuffer().append("").append(colorTable2[unit][2]).toString(),
                            centerX + 25, 168, 2, 2, 1);
                    // Locked units get frame 160 of sprites[5] over their icon.
                    if (isLevelUnlocked(teamOrder[i])) {
                        GraphicsUtil.spriteBanks[5].drawFrame(bufferGraphics, 160, panelX + 6, 107, 0, 0, 0);
                    }
                    drawOutlinedCell(bufferGraphics, panelX, 105, 5791361);
                    GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
                    loadUnit(i, teamOrder[i], 0);
                    drawText(bufferGraphics, characterNames[i], panelX + 10, 85, 2, 2, 1);
                    GraphicsUtil.setClip(bufferGraphics, 0, 0, 320, 240);
                }
            }
            // The title strip is refilled every frame so the title text can be redrawn over it.
            bufferGraphics.setColor(5791361);
            if (matchType == 0 && !singleSide) {
                GraphicsUtil.fillRect(bufferGraphics, 78, 40, 164, 28);
            } else {
                GraphicsUtil.fillRect(bufferGraphics, 28, 40, 164, 28);
            }
            // No title bar for matchType 1 in listMode 1.
            if (matchType != 1 || listMode != 1) {
                if (matchType == 0 && !singleSide) {
                    drawMenuButton(161, 45, 50, 1, 0);
                } else {
                    drawMenuButton(111, 45, 50, 1, 0);
                }
            }
            if (fullRedraw) {
                // grid of 6 rows by 5 columns
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 5; col++) {
                        byte unit = codeTables[boardIndex][col + row * 5];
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
                            drawPointer(bufferGraphics, unit, iconX, iconY);
                            drawOutlinedCell(bufferGraphics, iconX, iconY, 5791361);
                            if (isLevelUnlocked(unit)) {
                                GraphicsUtil.spriteBanks[5].drawFrame(bufferGraphics, 160, iconX + 6, iconY + 2, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            // Groups 0 to 14 use title text 483 + groupIndex, and larger groups reuse 483.
            String title = getString(483 + (boardIndex > 14 ? 0 : boardIndex));
            if (boardIndex == 1 && (matchType == 1 || matchType == 2)) {
                // In match types 1 and 2 the title of group 1 is trimmed and passed to replaceChar
                // with '1' and an empty string.
                title = replaceFirstOccurrence(title.trim(), '1', "");
            }
            if (matchType == 0 && !singleSide) {
                drawText(bufferGraphics, title, 161, 50, 2, 2, 1);
            } else {
                drawText(bufferGraphics, title, 111, 50, 2, 2, 1);
            }
            int frameCount = GameObject.menuSprite.spriteSheet.getFrameCount(48);
            // The cursor shows for 6 of every 7 frames, and only while currentPlayer is 0 or 1.
            if (currentPlayer < 2 && frameCounter % 7 < 6) {
                int column = tableColumn % 5;
                int row = tableBlock;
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
                        GameObject.menuSprite.spriteSheet.drawSprite(bufferGraphics,
                                currentPlayer != 0 && !confirmed ? 49
                                        : matchType != 2 && matchType != 1 || currentEntry >= 0 ? listMode == 0 ? 48 : 49 : 48,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    } else {
                        GameObject.menuSprite.spriteSheet.drawSprite(bufferGraphics, 48, frameCounter % frameCount,
                                cursorX, cursorY, 0, 0);
                    }
                } else if (currentPlayer <= 1) {
                    // Player 1 uses animation 48 once confirmed; otherwise it uses 1 or 49
                    // depending on alternateCursor.
                    if (alternateCursor) {
                        GameObject.menuSprite.spriteSheet.drawSprite(bufferGraphics, confirmed ? 48 : 1,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    } else {
                        GameObject.menuSprite.spriteSheet.drawSprite(bufferGraphics, confirmed ? 48 : 49,
                                frameCounter % frameCount, cursorX, cursorY, 0, 0);
                    }
                }
            }
        }
        // In screenState 40 a locked unit shows the player's name with text 403. Otherwise text
        // 297 is shown, which is omitted in matchType 2, followed by the soft-key label.
        if (screenState == 40) {
            if (isLevelUnlocked(teamOrder[currentPlayer])) {
                text = new StringBuffer().append(characterNames[currentPlayer]).append(getString(403)).append("    ")
                        .append(getString(297)).toString();
            } else {
                text = new StringBuffer().append(text).append(matchType == 2 ? "" : getString(297)).append("   ")
                        .append(softKeyLabel != -1 ? getString(softKeyLabel) : "").toString();
            }
        } else if (promptMode) {
            text = new StringBuffer().append(text).append(getString(297)).append("   ")
                    .append(softKeyLabel != -1 ? getString(softKeyLabel) : "").toString();
        } else {
            if (listView) {
                // In the list view a non-zero listMode shows the label, 14 and 303 joined by
                // dashes when a label is set; listMode 0 shows 14 followed by a full stop.
                if (listMode != 0) {
                    text = new StringBuffer()
                            .append(softKeyLabel != -1
                            ? new StringBuffer().append(getString(softKeyLabel)).append(" - ").append(getString(14))
                            .append(" - ").append(getString(303)).toString() : "").append(text).toString();
                } else {
                    text = new StringBuffer().append(getString(14)).append(". ").append(text).toString();
                }
            } else if (listMode != 4 && listMode != 1) {
                if (listMode == 3) {
                    text = new StringBuffer().append(getString(297)).append(" ")
                            .append(softKeyLabel != -1 ? getString(softKeyLabel) : "").toString();
                } else if (listMode == 0) {
                    if (matchType == 0) {
                        text = new StringBuffer().append(text).append(getString(297)).toString();
                    } else if (matchType == 1) {
                        text = new StringBuffer().append(text).append(getString(304)).toString();
                    } else {
                        text = new StringBuffer().append(softKeyLabel != -1 ? getString(softKeyLabel) : "").append(text)
                                .toString();
                    }
                } else {
                    text = new StringBuffer().append(getString(297)).append("   ")
                            .append(softKeyLabel != -1 ? getString(softKeyLabel) : "").append(text).toString();
                }
            }
        }
        // In match types 1 and 2, every non-zero listMode prefixes the line with text 298.
        if (listMode != 0 && (matchType == 1 || matchType == 2)) {
            text = new StringBuffer().append(getString(298)).append("   ").append(text).toString();
        }
        drawBanner(text, 26);
        if (needsRedraw) {
            needsRedraw = false;
        }
        // The confirm key is disabled whenever the grid cell under the cursor holds a locked unit,
        // in either view; lockedSelection records that result.
        boolean confirmEnabled = true;
        lockedSelection = false;
        if (isLevelUnlocked(codeTables[boardIndex][tableColumn + tableBlock * 5])) {
            confirmEnabled = false;
            lockedSelection = true;
        }
        // The left soft key is text 5 in the list view and text 2 in the grid.
        if (listView) {
            drawMessage(getString(5), true, confirmEnabled);
        } else {
            drawMessage(getString(2), true, confirmEnabled);
        }
        // Runs last, after all drawing and the soft-key update for this frame.
        flushScreen();
        handleInput();
    }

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

    /**
     * Draws the side-by-side comparison of the two teams: three panels, each side's name, portrait
     * and value label, and an animated figure for each side. The left column always shows the
     * active team (Team.activeTeamIndex) and the right column shows the other team.
     */
    private static void returnToMenu() {
        if (aiEnabled) {
            drawBackdrop(true, debugEnabled);
            if (!debugEnabled) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
            }
        }
        drawPanel(5, 25, 100, 170);
        drawPanel(110, 25, 100, 170);
        drawPanel(215, 25, 100, 170);
        drawText(graphics, characterNames[GameState.homeIndex], 53, 63, 2, 2, 1);
        drawText(graphics, characterNames[1 - GameState.homeIndex], 267, 63, 2, 2, 1);
        // Only the first colour bar is drawn while exitRequested is set.
        for (int iter = 0; iter < (exitRequested ? 1 : 2); iter++) {
            drawProgressBar(50 + iter * 210, 83, averageColor(teamOrder[iter]));
        }
        // In playMode 0 the pair value is the portrait index itself; in other modes it is first
        // mapped through iconIndex.
        drawPointer(graphics, (playMode == 0 ? teamOrder[0] : iconIndex[teamOrder[GameState.homeIndex]]), 43, 37);
        drawPointer(graphics, (playMode == 0 ? teamOrder[1] : iconIndex[teamOrder[1 - GameState.homeIndex]]), 256, 37);
        drawOutlinedCell(graphics, 43, 37, 5791361);
        drawOutlinedCell(graphics, 256, 37, 5791361);
        GameObject.menuSprite.spriteSheet.drawSprite(graphics, 123, 0, 160, 70, 0, 0);
        GameObject.menuSprite.spriteSheet.drawSprite(graphics, 55, 0, 160, 125, 0, 0);
        if ((dialogType == 0 || dialogType == 1) && playMode != 0) {
            drawTextBlock(wrapText(getString(81 + saveSlot), 90), 158, 155, 15, 2, 1, -1);
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        drawMenuButton(55, 95, 28, 1, 1);
        drawMenuButton(265, 95, 28, 1, 1);
        // playerIsHome swaps which selection (leftSelection or menuCursor) is labelled on the left and
        // on the right.
        if (playerIsHome) {
            drawText(graphics, getString(177 + leftSelection), 55, 104, 2, 18, 1);
            drawText(graphics, getString(177 + menuCursor), 265, 104, 2, 18, 1);
        } else {
            drawText(graphics, getString(177 + menuCursor), 55, 104, 2, 18, 1);
            drawText(graphics, getString(177 + leftSelection), 265, 104, 2, 18, 1);
        }
        fillPanel(8, 11055070);
        fillPanel(219, 11055070);
        graphics.setColor(0);
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        GameObject.displayUnit.loopAnimation = true;
        GameObject.displayUnit.advanceFrame();
        // Swing back and forth over an eight-step cycle
        int temp;
        // Over 400 frames the step runs 0,1,2,3,4 facing right, then 3,2,1 facing left; for
        // example frameCounter2 150 gives 350/50 = 7, which folds to 1 with the figure facing
        // left.
        if ((temp = (frameCounter2 + 200) % 400 / 50) > 4) {
            temp = 8 - temp;
            GameObject.displayUnit.flippedX = true;
        } else {
            GameObject.displayUnit.flippedX = false;
        }
        // The base animation is 64 for 30 of every 37 frames and 161 for the other 7, offset by
        // the swing step.
        GameObject.displayUnit.setFrame((frameCounter2 % 37 < 30 ? 64 : 161) + temp, false);
        GameObject.displayUnit.spriteSheet.drawSprite(graphics, 50, 170, false, false, GameObject.displayUnit.partIndex, GameState.homeIndex);
        // The right figure is drawn with the opposite facing to the left one, so the two figures
        // mirror each other.
        GameObject.displayUnit.spriteSheet.drawSprite(graphics, 270, 170, !GameObject.displayUnit.flippedX, GameObject.displayUnit.flippedY, GameObject.displayUnit.partIndex, GameState.awayIndex);
        drawBanner(getString(16), 26);
        // The third flag goes false while a confirmation is pending, unless playMode is 6.
        drawMessage(getString(3), (playMode != 6 ? true : false), playMode == 6 || !confirmPending);
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawTextBlock(getString(696), 160, 102, 9, 2, 0, -1);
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
     * Team.userTeam who has no red card, and two rows of labelled values below the pitch.
     */
    private static void drawTeamSetup() {
        GameState state = GameState.userTeam;
        needsUpdate |= aiEnabled;
        drawBackdrop(!debugEnabled, false);
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        drawFill();
        measureLabel(characterNames[0], 2);
        // lowerBound 5 gives frame 3, which draws nothing; lowerBound 7 gives 3 + (2 >> 1) = 4.
        int innerBox = 3 + (lowerBound - 5 >> 1);
        drawPanel(5, 24, 310, 170);
        graphics.setColor(4804958);
        GraphicsUtil.fillRect(graphics, 60, 29, 200, 95);
        if (innerBox != 3) {
            GameObject.roadSign.spriteSheet.drawSprite(graphics, innerBox, 0, 158, 78, 0, 0);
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
            Unit unit;
            int resId = (unit = state.units[j]).formationRole;
            projectPosition(unit.posX, unit.posY);
            // Players with any red card value other than 0 are left off the pitch.
            if (state.units[j].cardStatus == 0) {
                drawItemIcon(drawX - 178 - 55, drawY - 43 - 45, resId, false);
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
            drawText(graphics, label, 67, listTop - 20, 2, 2, 1);
            drawMenuButton(205, listTop - 24, 60, 1, 2);
            drawText(graphics, (i == 0 ? squadNames[0] : getString(181 + flashTimer2)), 205, listTop - 20, 2, 2, 1);
            i = (i + 1);
        }
        // The " - " suffix with string 14 is added only when debugEnabled is false.
        drawBanner(new StringBuffer().append(getString(18)).append((debugEnabled ? "" : new StringBuffer().append(" - ").append(getString(14)).toString())).toString(), 26);
        drawMessage(getString(189), true, !debugEnabled && !confirmPending);
        if (aiEnabled == true) {
            aiEnabled = false;
        }
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawTextBlock(getString(696), 160, 102, 9, 2, 0, -1);
        }
        handleInput();
    }

    /**
     * Draws the squad list: six rows starting at baseIndex, each with a role, a name, a percentage
     * and a status icon, plus a mini pitch and a right-hand panel chosen by boardSize (stats,
     * abilities or a hexagon chart).
     */
    private static void drawMatchResult() {
        drawBackdrop(!debugEnabled, false);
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
                drawPointer(graphics, (playMode == 0 ? teamOrder[teamIndex] : iconIndex[teamOrder[teamIndex]]), 23, 42);
                drawOutlinedCell(graphics, 23, 42, 5791361);
            } else {
                drawBadge(0, 23, 42, 0);
            }
            graphics.setColor(2147483647);
            drawText(graphics, characterNames[teamIndex], 80, 45, 2, 1, 1);
        }
        int twidth = measureLabel("99%", 2);
        for (int row = baseIndex; row < baseIndex + 6; row++) {
            int temp1 = formation[row] % 16;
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
                } else if (GameState.userTeam.units[row].cardStatus == 1) {
                    graphics.setColor(11084328);
                    GraphicsUtil.fillRect(graphics, 5 - scrollOffset, y - 4, 175 - 6 - 30, 20);
                } else if (GameState.userTeam.units[row].yellowCards == 1) {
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
                    iconane = 224 + GameState.teams[teamIndex].units[row].formationRole;
                }
                drawText(graphics, getString(iconane), 5, y + 1, 2, 1, 1);
                // Names too wide for the column scroll sideways
                if (row == currentRow && measureLabel(labels[0][temp1], 2) > 75) {
                    textHeight = 29;
                    textMaxWidth = 110;
                    textWrapped = true;
                    textWidth = drawText(graphics, labels[0][temp1].trim(), textX, y + 1, 2, 1, 1);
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
                    drawText(graphics, labels[teamIndex][temp1].trim(), 30, y + 1, 2, 1, 1);
                    textWrapped = false;
                }
                logBuffer.delete(0, logBuffer.length());
                int stat = 0;
                if (row < 11) {
                    // Shows 99 minus fatigue clamped to 0..99, or a full 99 when keyMap[row] is
                    // above 10; results below 10 show as 0, so fatigue 95 gives 4, which is shown
                    // as 0.
                    if ((stat = 99 - (formation[row] > 10 ? 0 : clamp(GameState.userTeam.units[row].fatigueLevel, 0, 99))) > 99) {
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
                    drawRatingBar(166, y - 1, 99 - scores[row - 11]);
                } else {
                    drawRatingBar(166, y - 1, stat);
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
                if ((row < 11) && (formation[row] < 11) && (GameState.userTeam.units[row].yellowCards > 0)) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 12 * (GameState.userTeam.units[row].yellowCards > 1 ? 5 : 4), Graphics.BOTTOM | Graphics.LEFT);
                } else if (((row - 11) > -1) && (benchFlags[row - 11] == 1)) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 60, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 0) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 1) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 12, Graphics.BOTTOM | Graphics.LEFT);
                } else if (stat2 == 2) {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 24, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    GraphicsUtil.drawImage(graphics, bannerImage, iconX, y + iconh - 36, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            // Rows sit 21 pixels apart, but the decrement for the icon makes each drawn row 20
            // pixels lower than the one before.
            y += 23 - 2;
        }
        if (aiEnabled) {
            GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 46, 0, 250, 167, 0, 0);
            setViewport(160, 187, 88, 45);
            for (int l = 0; l < 11; l++) {
                if (aiEnabled || l == currentRow) {
                    Unit unit;
                    int stepID;
                    // Role 1 is projected two units further along x.
                    if ((stepID = (unit = GameState.teams[0].units[l]).formationRole) == 1) {
                        projectPosition(unit.posX + 2, unit.posY);
                    } else {
                        projectPosition(unit.posX, unit.posY);
                    }
                    if (GameState.teams[0].units[l].cardStatus == 0) {
                        drawItemIcon(drawX + 48, drawY - 46, stepID, l == currentRow);
                    }
                }
            }
        }
        int temp1 = (int) (formation[currentRow]) & 31;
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
                        drawText(graphics, getString(m + 171), 187, 21 + m * 15 + 28, 2, 1, 1);
                    } else {
                        drawText(graphics, getString(m + 165), 187, 21 + m * 15 + 28, 2, 1, 1);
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
                    drawText(graphics, new StringBuffer().append("").append(value).toString(), 303, 21 + m * 15 + 28, 2, 4, (value >= 70) ? 2 : 1);
                }
            } else if (boardSize == 1) {
                drawText(graphics, getString(173), 189, 51, 2, 1, 2);
                int iter = 0;
                // Lists one name per set bit of the five ability bits at record offset 5, each 15
                // pixels below the last.
                for (int m = 0; m < 5; m++) {
                    if ((tileData2[temp2 + 6 - 1] & 1 << m) != 0) {
                        drawText(graphics, getString(m + 229), 189, 71 + (iter++) * 15, 2, 1, 1);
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
                drawText(graphics, string, 190, 45, 2, 1, 1);
                int ballID = (0 + ((int) ((int) (formation[currentRow]) & 255 & 31) * 14));
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 47, 0, 218, 70, 0, 0);
                int cx = 246;
                int cy = 98;
                int radius = 28;
                // Outline of the attribute hexagon around the centre point
                int[] xs = animFrames2[0];
                animFrames2[0][3] = cx;
                xs[0] = cx;
                fieldPolyY[0][0] = 67;
                animFrames2[0][1] = animFrames2[0][2] = cx + (radius * cameraAngle >> 8);
                fieldPolyY[0][1] = fieldPolyY[0][5] = cy - (radius * cameraZoom >> 8);
                fieldPolyY[0][2] = fieldPolyY[0][4] = cy + (radius * cameraZoom >> 8);
                fieldPolyY[0][3] = 129;
                animFrames2[0][4] = animFrames2[0][5] = cx - (radius * cameraAngle >> 8);
                drawText(graphics, getString(161), cx, 63, 2, 18, 1);
                drawText(graphics, getString(159), 271, 78, 2, 17, 1);
                drawText(graphics, getString(438), 271, 113, 2, 17, 1);
                drawText(graphics, getString(162), cx, 133, 2, 18, 1);
                drawText(graphics, getString(439), 221, 113, 2, 20, 1);
                drawText(graphics, getString(164), 221, 78, 2, 20, 1);
                // The current player's chart is drawn first, and the highlighted player's chart is
                // drawn over it in a second colour for comparison.
                drawStatChart(cx, cy, 1, tileData2, ballID, 1, 197631);
                if (highlightIndex != -1) {
                    ballID = (0 + ((int) ((int) (formation[highlightIndex]) & 255 & 31) * 14));
                    drawStatChart(cx, cy, 1, tileData2, ballID, 2, 14745636);
                }
            }
        }
        drawMenuItem(250, 24, 43, 1);
        drawMenuItem(88, 107, 95, 0);
        // The tab caption follows boardSize: 174, 175 or 176.
        drawText(graphics, getString(174 + boardSize), 250, 26, 2, 2, 1);
        if (gameState == 51) {
            drawBanner(getString(19), 26);
        } else {
            drawBanner(new StringBuffer().append(getString(515)).append(" - ").append(getString(286)).toString(), 26);
        }
        if (aiEnabled) {
            aiEnabled = false;
        }
        drawMessage(getString(192), true, !debugEnabled && !confirmPending);
        if (((playMode == 1) || (playMode == 2)) && confirmPending) {
            fillBand(60, 2147483647);
            drawTextBlock(getString(696), 160, 102, 9, 2, 0, -1);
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
            drawBackdrop(true, debugEnabled);
            if (!debugEnabled) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawFill();
            }
            fillRectWhite(13, 115 + 8, 294, 68);
            if (currentRow == 0) {
                // saveSlot 0 to 2 selects string 256, and higher slots select 258.
                drawText(graphics, getString(256 + ((saveSlot <= 2 ? 0 : 1) * 2)), 160, 160, 2, 2, 0);
                if (flagBlink && (consecutiveWins >= 0)) {
                    drawText(graphics, getString(260), 160, 135, 2, 2, 0);
                    drawTextBlock(wrapText(getString(261), 274), 160, 161, 9, 2, 0, -1);
                }
            } else if (flagBlink && (consecutiveWins >= 0)) {
                // The portrait's y is 153 shifted by the difference between hashA[2] and
                // footerBytes[2], less 14.
                drawPointer(graphics, iconIndex[teamOrder[0]], 119, 153 + rowOffsets[2] - rowHeights[2] - 14);
                clearPanelCell(graphics, 119, 153 + rowOffsets[2] - rowHeights[2] - 14);
                loadUnit(0, iconIndex[teamOrder[0]], 0);
                drawText(graphics, characterNames[0], 156, 153, 2, 1, 0);
            } else {
                drawTextBlock(wrapText(getString(257 + ((saveSlot <= 2 ? 0 : 1) * 2)), 274), 160, 173, 9, 2, 0, -1);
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
        drawBanner(getString(286), 26);
        drawMessage(getString(temp1), true, false);
        handleInput();
    }

/*
 * Draws several menu screens for a 320x240 canvas: an option list with on/off values, a seven-row
 * slot list, a two-tab main menu that hands off to the slot or entry list, a nine-row entry list
 * with a confirm overlay, and a framed prompt screen that moves to the next state on soft-key
 * input. The screens share static state. needsRedraw asks for a one-time repaint of the backdrop
 * and is then cleared, cameraX is the first visible row, currentRow is the selected row, and
 * colorTable is rebuilt on each call with the string ids for the rows. Each screen draws first and
 * then calls handleInput, so input for a frame is handled after that frame is painted.
 */

	
	/**
	 * Shows 2 rows when menuMode is 2 or 6 or the game is over, 6 rows when gameState is 3, and 9
	 * rows otherwise. At most 5 rows are visible, so 9 rows need scrolling while 2 fit.
	 */
	private static void drawOptionMenu()
	{
		needsUpdate = true;
		needsUpdate |= needsRedraw;
		if(needsRedraw)
		{
			GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
			drawFill();
		}
		boolean flag = menuMode == 2 || menuMode == 6 || gameOver;
		int k = 9;
		int j = 5;
		if(flag)
			k = 2;
		else
		if(gameState == 3)
			k = 6;
		// scrolling is only needed when there are more rows than fit on screen
		boolean flag2 = j < k;
		// Rows 4 and up get fixed ids. Other rows use 91 + i, shifted by 3 in the short mode, so
		// row 0 becomes id 94.
		colorTable = new int[k];
		itemTotal = k;
		for(int i = 0; i < k; i++)
			if(gameState == 3)
				if(i == 4)
					colorTable[4] = 656;
				else
				if(i == 5)
					colorTable[5] = 95;
				else
					colorTable[i] = 91 + i + (flag ? 3 : 0);
			else
			if(i == 4)
				colorTable[4] = 656;
			else
			if(i == 5)
				colorTable[5] = 239;
			else
			if(i == 6)
				colorTable[6] = 95;
			else
			if(i == 7)
				colorTable[7] = 96;
			else
			if(i == 8)
				colorTable[8] = 97;
			else
				colorTable[i] = 91 + i + (flag ? 3 : 0);

		if(flag)
		{
			colorTable[0] = 94;
			colorTable[1] = 656;
		}
		// When every row fits, all rows are shown and cameraX is reset so the list cannot stay
		// scrolled past its top.
		if(!flag2)
		{
			j = k;
			cameraX = 0;
		}
		// Centres the block vertically. For 5 visible rows, i1 = 90, l1 = 105 - 45 + 12 = 72 and
		// i2 = 67. For 2 rows, l1 = 99 and i2 = 94.
		int i1 = j * 18;
		int l1 = 0x69 - i1 / 2 + 12;
		int i2 = l1 - 5;
		// highlightFlag lightens the border of this extra panel.
		if(hasBonus)
		{
			graphics.setColor(0x6A7094);
			GraphicsUtil.fillRect(graphics, 6, 27, 308, 35);
			int j1 = 0x78A0D0;
			if(highlightFlag != 0)
				j1 = 0xC8D0D8;
			drawSlotWithIcon(j1, 220, 30, 45, 25, 0, 657, -183, 10, GameObject.menuSprite.spriteSheet, 125, 10, 0, false);
			drawLineColor(265, 30, 265, 55, j1);
			drawLineColor(220, 55, 265, 55, j1);
		}
		// Each row's arrows are hit-tested under that row as currentRow; the cursor is put back
		// after the rows.
		int savedRow = currentRow;
		for(int l = 0, k2 = cameraX; k2 < cameraX + j; k2++)
		{
			if(!needsUpdate && k2 != currentRow)
				continue;
			// l counts only the rows drawn, so each visible row sits 28 pixels below the previous
			// one whatever cameraX is.
			int j2 = i2 + 4 + l * 28;
			if(needsUpdate)
			{
				// Stripes follow the absolute row index, so an item keeps its colour while the
				// list scrolls.
				if(k2 % 2 == 0)
				{
					graphics.setColor(0x585E81);
					GraphicsUtil.fillRect(graphics, 6, (i2 - 3 + l * 28) - 5, 308, 35);
				} else
				{
					graphics.setColor(0x6A7094);
					GraphicsUtil.fillRect(graphics, 6, (i2 - 3 + l * 28) - 5, 308, 35);
				}
				currentRow = k2;
				drawMenuButton(218, (j2 + 1) - 5, 32, 1, 0);
				j2 += 10;
				drawText(graphics, getString(colorTable[k2]), 38, j2 - 5, 2, 17, 1);
				// Picks id 253 when the row's setting is on and 254 when it is off. In the short
				// mode rows 0 and 1 read autoPlay and hasBonus3 in place of isAutoAim and
				// isVibrateOn.
				boolean flag4 = k2 == 0 && (flag ? autoPlay : isAutoAim) || k2 == 1 && (flag ? hasBonus3 : isVibrateOn) || k2 == 2 && hintVisible || k2 == 3 && autoPlay || k2 == 4 && hasBonus3;
				drawText(graphics, getString(253 + (flag4 ? 0 : 1)), 211, j2 - 5, 2, 18, 1);
			}
			l++;
		}
		currentRow = savedRow;
		if(needsRedraw)
			needsRedraw = false;
		drawBanner(getString(286), 26);
		drawMessage(getString(33), true, false);
		scrollToCursor(j, k);
		handleInput();
	}

	
	/**
	 * Lists 7 slots with 4 visible from cameraX. Each slot i has name id 672 + 2i, and the id
	 * after it is used as the header while an action is pending.
	 */
	private static void drawSlotList()
	{
		needsUpdate = true;
		needsUpdate |= needsRedraw;
		if(needsRedraw)
		{
			drawBackdrop(!debugEnabled, debugEnabled);
			drawBackground();
			if(!debugEnabled)
			{
				GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
				drawFill();
			}
		}
		GameObject.menuSprite.spriteSheet.drawFrame(graphics, 138, 255, 0, 0, 0, 0);
		drawText(graphics, new StringBuffer().append(" ").append(cash).toString(), 310, 10, 2, 20, 1);
		int header = 286;
		// For example, with currentRow 2 the header id is 672 + 4 + 1 = 677.
		if(actionPending)
			header = 672 + (currentRow << 1) + 1;
		drawBanner(getString(header), 26);
		colorTable = new int[7];
		graphics.setColor(0x565C7D);
		GraphicsUtil.fillRect(graphics, 0, 58, 320, 137);
		int l = 75;
		// Sprite frames 75/76 draw the up arrow and 77/78 the down arrow; the second frame of each
		// pair is the highlighted one.
		if(upArrowHighlight)
			l = 76;
		GameObject.menuSprite.spriteSheet.drawSprite(graphics, l, 0, 160, 52, 0, 0);
		l = 77;
		if(downArrowHighlight)
			l = 78;
		GameObject.menuSprite.spriteSheet.drawSprite(graphics, l, 0, 160, 183, 0, 0);
		for(int slot = 0, i = cameraX; i < cameraX + 4; i++)
		{
			if(!needsUpdate && i != currentRow)
				continue;
			if(needsUpdate)
			{
				// A selected row with a pending action is drawn light grey, and the other rows
				// alternate between two blues.
				if(i == currentRow && actionPending)
					graphics.setColor(0xCBCBCB);
				else
				if(i % 2 != 0)
					graphics.setColor(0x686D97);
				else
					graphics.setColor(0x565C7D);
				int color;
				// A fouledPlayer of -1 matches no row, so every marker stays grey.
				if(fouledPlayer != -1 && i == fouledPlayer)
					color = 0x80A6CF;
				else
					color = 0x909090;
				GraphicsUtil.fillRect(graphics, 0, 71 + slot * 28, 320, 28);
				boolean unlocked = (unlockMask2 & 1 << i) == 0;
				if(!unlocked)
					GraphicsUtil.spriteBanks[5].drawFrame(graphics, 160, 19, 80 + slot * 28, 0, 0, 0);
				drawText(graphics, getString(672 + (i << 1)), 36, 80 + slot * 28, 2, 1, 1);
				drawSlot(color, 295, 75 + slot * 28, 20, 20, 0, -1, 0, 0);
				drawText(graphics, "?", 302, 80 + slot * 28, 2, 1, 1);
			}
			slot++;
		}

		if(actionPending && actionState != 0)
		{
			int j1 = 0x909090;
			// A nonzero confirmState lightens the button.
			if(confirmState != 0)
				j1 = 0xCBCBCB;
			String s3;
			// Headers longer than 30 characters are wrapped inside the box, and shorter ones are
			// passed to drawSlotSmall by id.
			if((s3 = getString(header)).length() > 30)
			{
				drawSlotSmall(0x78A0D0, 40, 120, 240, 50, -1, 120, 10);
				drawTextLine(s3, 40, 120, 240, 27, 2);
			} else
				drawSlotSmall(0x78A0D0, 40, 120, 240, 50, header, 120, 10);
			drawSlot(j1, 125, 147, 70, 18, 0, -1, 10, 10);
			drawText(graphics, getString(494), 160, 151, 2, 2, 1);
		}
		if(needsRedraw)
			needsRedraw = false;
		scrollToCursor(4, 7);
		handleInput();
	}

	
	/**
	 * Draws two tabs with ids 688 and 671. The tab matching menuChoice or confirmIndex uses icon
	 * 157. Then the list for the chosen tab is drawn below.
	 */
	private static void drawMainMenu()
	{
		needsUpdate = true;
		needsUpdate |= needsRedraw;
		if(needsRedraw)
		{
			drawBackdrop(!debugEnabled, debugEnabled);
			drawBackground();
			if(!debugEnabled)
			{
				GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
				drawFill();
			}
		}
		// Paints over the whole screen right after the backdrop, so the tabs and list sit on a
		// flat colour.
		graphics.setColor(0xC9D0E8);
		GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
		colorTable = (new int[] {
			688, 671
		});
		int k1;
		for(int i = 0; i < 2; i++)
		{
			k1 = 0x565C7D;
			int j1;
			if(i == menuChoice || i == confirmIndex)
				j1 = 157;
			else
				j1 = 158;
			switch(i)
			{
			case 0: // '\0'
				drawSlotWithIcon(k1, 20, 33, 0, 0, 0, colorTable[i], 17, 3, GameObject.menuSprite.spriteSheet, j1, 8, 0, false);
				break;

			case 1: // '\001'
				drawIconAt(k1, 172, 33, 90, colorTable[i], 20, -5, GameObject.menuSprite.spriteSheet, j1, 11, 0);
				break;
			}
		}

		if(needsRedraw)
			needsRedraw = false;
		drawMessage(getString(239), true, false);
		// Both list methods replace colorTable and call handleInput themselves. The scroll bar
		// below therefore sees 7 or 9 rows, and input is handled twice in this frame.
		if(menuChoice == 0)
			drawSlotList();
		else
			drawEntryList();
		if(!inMenu)
			drawFrame(true, false);
		scrollToCursor(colorTable.length, colorTable.length);
		handleInput();
	}

	
	/**
	 * Lists 9 entries whose ids run from 43 to 51. Each entry has a pointer, an optional extra
	 * sprite and a name, and an overlay with a confirm button is drawn while inMenu is set.
	 */
	private static void drawEntryList()
	{
		colorTable = new int[9];
		GameObject.menuSprite.spriteSheet.drawFrame(graphics, 138, 255, 0, 0, 0, 0);
		drawText(graphics, new StringBuffer().append(" ").append(cash).toString(), 310, 10, 2, 20, 1);
		needsUpdate = true;
		needsUpdate |= needsRedraw;
		if(needsRedraw)
		{
			drawBackdrop(!debugEnabled, debugEnabled);
			drawBackground();
			if(!debugEnabled)
			{
				GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
				drawFill();
			}
		}
		if(!inMenu)
		{
			graphics.setColor(0x565C7D);
			GraphicsUtil.fillRect(graphics, 0, 58, 320, 137);
			int l = 75;
			if(upArrowHighlight)
				l = 76;
			GameObject.menuSprite.spriteSheet.drawSprite(graphics, l, 0, 160, 52, 0, 0);
			l = 77;
			if(downArrowHighlight)
				l = 78;
			GameObject.menuSprite.spriteSheet.drawSprite(graphics, l, 0, 160, 183, 0, 0);
			for(int slot = 0, i = cameraX; i < cameraX + 4; i++)
			{
				if(!needsUpdate && i != currentRow)
					continue;
				boolean flag = false;
				int j1 = 66 + slot * 28;
				if(needsUpdate)
				{
					if(i % 2 != 0)
						graphics.setColor(0x6A7094);
					else
						graphics.setColor(0x585E81);
					GraphicsUtil.fillRect(graphics, 0, 71 + slot * 28, 320, 28);
					drawPointer(graphics, i + 43, 14, j1 + 10);
					drawOutlinedCell(graphics, 14, j1 + 10, 0x585E81);
					if(isLevelUnlocked(i + 43))
						GraphicsUtil.spriteBanks[5].drawFrame(graphics, 160, 20, j1 + 12, 0, 0, 0);
					// The name drawn is whatever characterNames[0] holds after loadUnit(0, i + 43,
					// 0) for this row, so this call has to stay before the read.
					loadUnit(0, i + 43, 0);
					// Keeps the selected entry's name and index in commentary and lastScorer.
					if(i == currentRow)
					{
						commentary = characterNames[0];
						lastScorer = i;
					}
					drawText(graphics, characterNames[0], 40, j1 + 17, 2, 17, 1);
					if(isLevelUnlocked(i + 43))
					{
						GameObject.menuSprite.spriteSheet.drawSprite(graphics, 63, 0, 205, j1 - 2, 0, 0);
						if(i == currentRow && actionPending)
							if(inMenu)
								flag = false;
							else
								flag = true;
						if(flag)
							GameObject.menuSprite.spriteSheet.drawSprite(graphics, 59, 0, 205, j1 - 2, 0, 0);
						int i2;
						// Sprite 128 marks the selected row while an action is pending, and sprite
						// 127 is used otherwise.
						if(currentRow == i && actionPending)
							i2 = 128;
						else
							i2 = 127;
						GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, i2, 0, 250, j1 + 8, 0, 0);
					}
				}
				slot++;
			}

			if(needsRedraw)
				needsRedraw = false;
			drawBanner(getString(286), 26);
		}
		scrollToCursor(4, 9);
		handleInput();
		if(inMenu)
		{
			if(needsRedraw)
				needsRedraw = false;
			// A one-shot clear of the bottom 30-pixel band, reset as soon as it is used.
			if(clearBackground)
			{
				GraphicsUtil.setClip(graphics, 0, 210, 320, 30);
				drawFill();
				clearBackground = false;
			}
			fillBand(90, Integer.MAX_VALUE);
			// Text 689 is wrapped to 310 pixels, and button 690 sits below it.
			drawTextBlock(wrapText(getString(689), 310), 160, 102, 9, 2, 0, -1);
			int j1 = 0x78A0D0;
			if(confirmFlag != 0)
				j1 = 0xC8D0D8;
			drawSlot(j1, 115, 148, 100, 25, 0, 690, 40, 8);
			drawLineColor(215, 148, 215, 173, j1);
			drawLineColor(115, 173, 215, 173, j1);
			// The highlight is drawn for one frame only, because the flag is cleared right after
			// drawing.
			confirmFlag = 0;
			handleInput();
		}
	}

	
	/**
	 * Builds the prompt text and framed box only when needsRedraw is set, then draws the softkey
	 * labels. Confirm starts play and back leaves, and both choose the next state from saveSlot,
	 * hasSave, audioReady and returnState.
	 */
	private static void drawPrompt()
	{
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		if(needsRedraw)
		{
			drawBackdrop(true, debugEnabled);
			needsRedraw = false;
			if(!debugEnabled)
				drawFill();
			String prompt;
			if(!hasSave && !audioReady)
			{
				if(gameOver)
					prompt = getString(716);
				else
					prompt = getString(311 + itemCount);
			} else
			{
				// saveSlot 4 shares the text of slot 3. For example, with itemCount 0 both use id
				// 314.
				int i = saveSlot;
				if(saveSlot == 4)
					i--;
				prompt = getString(311 + itemCount + i);
			}
			String fitted = (fitText(prompt, 5 + (!hasSave && !audioReady ? 5 : 18), 295));
			countLines(fitted);
			int height = !hasSave && !audioReady ? 140 : 170;
			// The shift binds after the subtractions. A height of 140 gives y = (50 >> 1) + 26 =
			// 51, and a height of 170 gives y = 36.
			drawFramedRect(5, (240 - height - 50 >> 1) + 26, 310, height + 9, 0x686D97);
			int k = 0;
			// Slots 0 and 2 move the text up 20 pixels, and the other slots keep it in place.
			if(saveSlot == 0 || saveSlot == 2)
				k = -20;
			else
			if(saveSlot == 3 || saveSlot == 4)
				k = 0;
			else
			if(saveSlot == 1)
				k = 0;
			if(!hasSave && !audioReady && !gameOver)
				drawText(getString(311 + itemCount), 160, 96, rowOffsets[2], 3, 1, -1, false, true);
			else
			if(gameOver)
				drawText(fitted, 14, 65 + k, rowOffsets[2], 1, 0, -1, false, true);
			else
				drawText(fitted, 14, (65 - 10) + k, rowOffsets[2], 1, 0, -1, false, true);
		}
		drawBanner("", 26);
		boolean showCursor = true;
		// The cursor is hidden when state 123 was reached from state 113.
		if(gameState == 123 && previousState == 113)
			showCursor = false;
		if(gameOver)
			drawMessage(getString(497), showCursor, true);
		else
			drawMessage(getString(308 + (!hasSave && !audioReady ? 0 : 1)), showCursor, true);
		// On confirm, slots 2 and 4 use boardIndex 2 and go to state 103. The exception is slot 4
		// with no save, which uses boardIndex 0 and goes to state 114.
		if(isPressed(8448))
		{
			if(saveSlot == 2 || saveSlot == 4)
			{
				boardIndex = 2;
				if(!hasSave && saveSlot == 4)
				{
					boardIndex = 0;
					setScreen(114);
				} else
				{
					setScreen(103);
				}
			} else
			{
				boardIndex = 0;
				setScreen(103);
			}
			// A cardBudget of 4 is replaced by randomRange(0, 3).
			if(cardBudget == 4)
				cardBudget = randomRange(0, 3);
			// For example, a level value of 3 gives 3 * 60 * 1000 = 180000 ms.
			timeLimit2 = timeLimits[levelIndex] * 60 * 1000;
			if(playMode == 0)
				isSecondRound = isFirstRound = levelOffset == 0;
			if(hasSave || audioReady)
				actionMode = 123;
		} else
		if(isPressed(4096))
		{
			// On back, an audioReady prompt clears the flag. It goes to state 129 with a repaint
			// when entered from state 139 or shown as state 123, and otherwise it returns to
			// returnState.
			if(audioReady)
			{
				if(previousState == 139 || gameState == 123)
				{
					audioReady = false;
					setScreen(129);
					needsRedraw = true;
				} else
				{
					audioReady = false;
					setScreen(previousState);
				}
			} else
			if(playMode == 0 || gameOver && !exitRequested)
				setScreen(101);
			else
				setScreen(114);
		}
	}

/*
 * Turns key presses into screen changes for a menu-driven game built on a MIDP Canvas and RMS
 * record stores. handleInput switches on gameState. Each case tests key bits with keyPressed or
 * keyHeld, moves cursor fields with wrapIndex or stepWrapped, and on a confirm calls helpers such
 * as loadUnit, syncRecordStore or syncSaveData before it passes the next screen number to
 * setScreen or setScreenState. All state is static and shared with the rest of the class.
 * currentRow is reused as the cursor on almost every screen. previousState records where the
 * shared screens 102, 120 and 139 should return to.
 */

/**
 * Every field is static, so the class holds one global set of game state that this input handler
 * changes and that other static code in the class reads.
 */

    // Handles key input for the screen given by gameState.
    private static void handleInput() {
        // Every case handles only the screen it names; a case that returns and a case that breaks
        // end the same way, because nothing follows the switch.
        switch (gameState) {
            case 15: {
                // 8448 is 256 | 8192, the two bits that other screens also test on their own.
                if (isPressed(8448)) {
                    // Row 0 on this screen turns hasBonus2 on and any other row turns it off,
                    // before the main menu is shown.
                    autoPlay = (currentRow == 0);
                    setScreen(101);
                    return;
                }
                break;
            }
            // Screen 51 shows a 16-row list through a window of six rows that starts at baseIndex.
            case 51: {
                if (isPressed(4096)) {
                    if (confirmPending) {
                        confirmPending = false;
                    }
                    else if (playMode == 0) {
                        setScreen(debugEnabled ? 3 : 103);
                    }
                    else if (playMode == 1 || playMode == 2) {
                        setScreen(debugEnabled ? 3 : 114);
                    }
                }
                if (isPressed(16)) {
                    if (confirmPending) {
                        return;
                    }
                    // When the cursor is on the last visible row, baseIndex + 5, moving down first
                    // shifts the window; 10 is the last start because 10 + 6 = 16, so past it the
                    // window goes back to 0. Example: baseIndex 3 and currentRow 8 become 4 and 9.
                    if (currentRow == baseIndex + 6 - 1) {
                        if (baseIndex == 10) {
                            baseIndex = 0;
                        }
                        else {
                            ++baseIndex;
                        }
                    }
                    // ballHeight 71 and aiEnabled are set again after every cursor move on this
                    // list.
                    currentRow = wrapIndex(++currentRow, 16);
                    ballHeight = 71;
                    needsRedraw = true;
                }
                else if (isPressed(1)) {
                    if (confirmPending) {
                        return;
                    }
                    // Mirror of the downward case: at the window top the window moves up one, and
                    // from 0 it jumps to the last start, 10.
                    if (currentRow == baseIndex) {
                        if (baseIndex == 0) {
                            baseIndex = 10;
                        }
                        else {
                            --baseIndex;
                        }
                    }
                    currentRow = wrapIndex(--currentRow, 16);
                    ballHeight = 71;
                    needsRedraw = true;
                }
                else if (isPressed(64)) {
                    if (confirmPending) {
                        return;
                    }
                    // Adding 2 mod 3 steps back through 0..2 (0 to 2, 1 to 0, 2 to 1); the next
                    // branch steps forward.
                    boardSize = (boardSize + 2) % 3;
                    needsRedraw = true;
                }
                else if (isPressed(4)) {
                    if (confirmPending) {
                        return;
                    }
                    boardSize = (boardSize + 1) % 3;
                    needsRedraw = true;
                }
                // A selection runs only while no button is hovered; with debugEnabled the 8192 bit
                // alone does not trigger it.
                if (((isPressed(8192) && !debugEnabled) || isPressed(256)) && !isSelectPressed) {
                    processSelection();
                }
                // Only a positive highlightIndex is cleared to -1, so a highlight at 0 stays.
                if (isPressed(512) && highlightIndex > 0) {
                    highlightIndex = -1;
                    needsRedraw = true;
                }
                // Button bar shared in similar form by screens 102, 104 and 105; isSelectPressed
                // is cleared afterwards so the same press is not handled again on the next pass.
                if (isPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            // The 5 / 5 pair is the preset that screen 105 gives flashTimer2 value
                            // 2.
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Main menu; the flags below are cleared on every pass, before any choice is made.
            case 101: {
                activeSubTab = 0;
                hoveredSubTab = 0;
                previousState = 101;
                actionMode = 101;
                withTime = false;
                audioReady = false;
                hasSave = false;
                isLocked = false;
                // A choice runs in two steps: the first 8448 press sets isFrozen and stores
                // flashTimer in lockTime, and the action runs only once flashTimer has moved more
                // than 2 past it, for example at 43 when lockTime is 40; this method never changes
                // flashTimer itself.
                if (isFrozen) {
                    if (flashTimer - lockTime > 2) {
                        isFrozen = false;
                        difficulty = currentRow;
                        isPlayerTurn = true;
                        autoPlay2 = false;
                        // Free play: playMode 0 and saveSlot -1, so no numbered "cl_sav" slot is
                        // selected.
                        if (currentRow == 0) {
                            setScreen(103);
                            playMode = 0;
                            saveSlot = -1;
                            playSound(3);
                            return;
                        }
                        // Rows 3 and 2 both open slot screen 129; dialogType 0 gives it three rows
                        // that map to saveSlot 0..2, and dialogType 1 gives two rows that map to
                        // 3..4.
                        if (currentRow == 3) {
                            dialogType = 0;
                            setScreen(129);
                            playSound(3);
                            needsUpdate = true;
                            animFrame4 = 2;
                            currentRow = 0;
                            return;
                        }
                        if (currentRow == 2) {
                            consecutiveWins = 0;
                            playMode = 2;
                            // The chained assignment sets both round flags to false.
                            isSecondRound = (isFirstRound = false);
                            dialogType = 1;
                            setScreen(129);
                            playSound(3);
                            needsUpdate = true;
                            animFrame4 = 2;
                            currentRow = 0;
                            return;
                        }
                        if (currentRow == 4) {
                            exitRequested = true;
                            menuMode = 2;
                            drawBottom = true;
                            isAutoAim = false;
                            setScreen(103);
                            playSound(3);
                            return;
                        }
                        // Timed free play; timeLimits[0] is in minutes, so a value of 3 gives 3 *
                        // 60 * 1000 = 180000, and teamOrder[1] is fixed to 1.
                        if (currentRow == 5) {
                            autoPlay2 = true;
                            playMode = 0;
                            animFrame3 = 0;
                            timeLimit2 = timeLimits[0] * 60 * 1000;
                            isSecondRound = (isFirstRound = true);
                            setScreen(123);
                            playSound(3);
                            saveSlot = -1;
                            withTime = true;
                            teamOrder[1] = 1;
                            return;
                        }
                        // Options screen 120 starts with cameraX at 0, which that screen uses as
                        // its saved cursor.
                        if (currentRow == 6) {
                            setScreen(120);
                            playSound(3);
                            cameraX = 0;
                            isLocked = true;
                            return;
                        }
                        // Sleeps 500 ms on the calling thread before switching to screen 124 with
                        // lineupIndex 1.
                        if (currentRow == 7) {
                            try {
                                Thread.sleep(500L);
                            }
                            catch (Exception ex) {}
                            lineupIndex = 1;
                            setScreen(124);
                            playSound(3);
                            playSound(3);
                            return;
                        }
                        // Quick start: resets the session fields and loads both sides; because
                        // playMode is set to 0 first, the later loadUnit calls use teamOrder
                        // directly and not iconIndex.
                        if (currentRow == 1) {
                            loaded = true;
                            dirty = true;
                            playMode = 0;
                            resetAnimation();
                            menuMode = 0;
                            initSlot(0);
                            initSlot(1);
                            levelIndex = 0;
                            isSecondRound = (isFirstRound = true);
                            levelOffset = 1;
                            bonusLevel = 0;
                            cardBudget = 0;
                            activeRow = 0;
                            difficultyIndex = 6;
                            difficulty2 = 0;
                            flashTimer2 = 2;
                            viewportWidth = (blinkTimer = 5);
                            menuCursor = 1;
                            // Side 0 uses variant leftSelection and side 1 uses menuCursor, which
                            // was just set to 1.
                            loadUnit(0, teamOrder[0], leftSelection);
                            loadUnit(1, teamOrder[1], menuCursor);
                            if (dialogBytes[0] == dialogBytes[1]) {
                                loadUnit(1, teamOrder[1], menuCursor = 1);
                            }
                            loadUnit(0, (playMode == 0) ? teamOrder[0] : iconIndex[teamOrder[0]], leftSelection);
                            loadUnit(1, (playMode == 0) ? teamOrder[1] : iconIndex[teamOrder[1]], menuCursor);
                            processSelection();
                            playSound(3);
                            // Runs after processSelection, so the selection state is already
                            // updated when the opening moves are picked.
                            pickOpeningMoves();
                            return;
                        }
                        // Reached only with cheatMode; stops sound and starts GameLoop on a new
                        // thread, and any exception just returns with the menu state unchanged.
                        if (currentRow == 8 && cheatMode) {
                            try {
                                stopSound();
                                try {
                                    new Thread(new PlatformRequestSecondary()).start();
                                    return;
                                }
                                catch (Exception ex) {
                                    return;
                                }
                            }
                            catch (Exception ex) {
                                return;
                            }
                        }
                        if (currentRow == 7) {
                            lineupIndex = 1;
                            setScreen(124);
                            playSound(3);
                            return;
                        }
                        break;
                    }
                    break;
                }
                else {
                    // Moving down wraps cursorOffset within finishTicks but raises currentRow
                    // without a wrap; with cheatMode off row 8 is stepped over, so 7 goes straight
                    // to 9.
                    if (isPressed(16)) {
                        cursorOffset = wrapIndex(++cursorOffset, finishTicks);
                        ++currentRow;
                        if (!cheatMode) {
                            if (currentRow == 8) {
                                ++currentRow;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else if (isPressed(1)) {
                        // Moving up mirrors this, so 9 goes straight to 7 when cheatMode is off.
                        cursorOffset = wrapIndex(--cursorOffset, finishTicks);
                        --currentRow;
                        if (!cheatMode) {
                            if (currentRow == 8) {
                                --currentRow;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        // The first confirm press only arms the delay; the menu action itself runs
                        // on a later pass through the isFrozen branch.
                        if (isPressed(8448) && !isFrozen) {
                            needsRedraw = true;
                            isFrozen = true;
                            lockTime = flashTimer;
                            return;
                        }
                        break;
                    }
                }
            }
            // Screen 102 keeps previousState 120 when opened from the options, and then key 4096
            // behaves differently.
            case 102: {
                // When opened from options, 4096 without a hovered button runs processSelection,
                // so the return to 120 just below is taken only while a button is hovered.
                if ((isPressed(256) && isPressed(256) && previousState != 120) || (previousState != 120 && isPressed(8192)) || (previousState == 120 && isPressed(4096) && !isSelectPressed)) {
                    processSelection();
                }
                else if (isPressed(4096)) {
                    cameraX = 0;
                    if (previousState == 120) {
                        setScreen(previousState);
                        return;
                    }
                    // With a non-zero playMode and no options origin, 4096 leaves the screen
                    // unchanged.
                    if (playMode == 0) {
                        setScreen(103);
                    }
                }
                if (isPressed(8448) && isSelectPressed) {
                    // Here button 1 opens screen 51 for side 0 and button 0 opens 104; button 3
                    // has no action on this screen.
                    if (hoveredButton == 1) {
                        activeSide = 0;
                        setScreen(51);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Selection board. Tournament modes 1 and 2 run the slot-filling logic first, and all
            // modes then share the confirm, back, move and board-switch handling.
            case 103: {
                if (playMode == 1 || playMode == 2) {
                    // 2048 flips flagB; turning it off in playMode 1 with saveSlot 0 empties
                    // filledCount, and turning it on resets the drag and cursor fields.
                    if (isPressed(2048)) {
                        needsRedraw = true;
                        if (!(flagB = !flagB) && playMode == 1 && saveSlot == 0) {
                            filledCount = 0;
                        }
                        if (saveSlot == 0) {
                            restoreFrom(-1, cellCount);
                        }
                        textX = 320;
                        if (flagB) {
                            hasBonus4 = false;
                            dragIndex = -1;
                            currentRow = 0;
                            firstVisible = 0;
                            columnCursor = 0;
                        }
                    }
                    // When every one of cellCount slots is filled, the slot in currentTile becomes
                    // teamOrder[0] and play continues: slots above 2 go to confirmSelection and
                    // the rest to updateMoveSelection.
                    if (isPressed(8192) || (isPressed(256) && saveSlot == 0)) {
                        needsRedraw = true;
                        if (filledCount == cellCount) {
                            teamOrder[0] = currentTile;
                            if (saveSlot > 2) {
                                confirmSelection();
                            }
                            else {
                                updateMoveSelection();
                            }
                        }
                        else {
                            // On the first fill in flagB view with nothing picked up, a random
                            // slot from randomRange(0, cellCount - 1) takes dragIndex and counts
                            // as filled.
                            if (filledCount == 0 && flagB && !hasBonus4) {
                                currentTile = randomRange(0, cellCount - 1);
                                iconIndex[currentTile] = (byte)dragIndex;
                                ++filledCount;
                            }
                            // Slot 0 restores from the highlighted entry, read from iconIndex in
                            // flagB view or from codeTables otherwise; other slots call
                            // fillRemaining.
                            if (saveSlot == 0) {
                                if (flagB) {
                                    restoreFrom(iconIndex[columnCursor + firstVisible], cellCount);
                                }
                                else {
                                    restoreFrom(codeTables[boardIndex][tableColumn + tableBlock * 5], cellCount);
                                }
                            }
                            else {
                                fillRemaining(true, cellCount);
                            }
                            dragIndex = -1;
                            if (!flagB) {
                                setFlag(true);
                                firstVisible = currentTile;
                            }
                        }
                    }
                }
                // Key 256 confirms in every mode; 8192 confirms only in free play.
                if (isPressed(256) || (isPressed(8192) && playMode == 0)) {
                    needsRedraw = true;
                    // In quick start, when isLevelUnlocked is false for both teamOrder entries,
                    // the same reset as main menu row 1 runs and the game opens screen 104.
                    if (loaded && !isLevelUnlocked(teamOrder[0]) && !isLevelUnlocked(teamOrder[1])) {
                        loaded = true;
                        resetAnimation();
                        menuMode = 0;
                        initSlot(0);
                        initSlot(1);
                        levelIndex = 0;
                        isSecondRound = (isFirstRound = true);
                        levelOffset = 1;
                        bonusLevel = 0;
                        cardBudget = 0;
                        activeRow = 0;
                        difficultyIndex = 6;
                        difficulty2 = 0;
                        flashTimer2 = 2;
                        viewportWidth = (blinkTimer = 5);
                        menuCursor = 1;
                        loadUnit(0, teamOrder[0], leftSelection);
                        loadUnit(1, teamOrder[1], menuCursor);
                        if (dialogBytes[0] == dialogBytes[1]) {
                            loadUnit(1, teamOrder[1], menuCursor = 1);
                        }
                        setScreen(104);
                    }
                    else if (playMode == 1 || playMode == 2) {
                        // step is the number of slots per row: 4 for slots 0..2, or half of
                        // cellCount otherwise (16 when cellCount is 32); a slot number is
                        // currentRow * step + columnCursor, so row 1 and column 2 with step 4 is
                        // slot 6.
                        final int step = (saveSlot <= 2) ? 4 : (cellCount >> 1);
                        if (flagB && gameState == 103) {
                            // Drag and drop in flagB view: the first press picks up the slot under
                            // the cursor (only when hitCount is positive), a press on another slot
                            // swaps the two when levelComplete is set, and a press on the same
                            // slot drops it.
                            if (dragIndex == -1 && saveSlot != 0) {
                                if (hitCount > 0) {
                                    dragIndex = currentRow * step + columnCursor;
                                }
                                hasBonus4 = true;
                                levelComplete = true;
                                hitCount = 0;
                            }
                            else if (dragIndex != currentRow * step + columnCursor && hasBonus4) {
                                if (levelComplete) {
                                    swapSlots((byte)dragIndex, (byte)(currentRow * step + columnCursor));
                                    levelComplete = (hasBonus4 = false);
                                    animFrames = 10;
                                    dragIndex = -1;
                                }
                            }
                            else if (dragIndex == currentRow * step + columnCursor) {
                                dragIndex = -1;
                            }
                        }
                        else if (gameState == 103) {
                            setFlag(true);
                            dragIndex = codeTables[boardIndex][tableColumn + tableBlock * 5];
                            currentRow = 0;
                            hasBonus4 = false;
                            int freeSlot = 0;
                            while (freeSlot < cellCount && iconIndex[freeSlot] != -1) {
                                ++freeSlot;
                            }
                            if (freeSlot != cellCount) {
                                swapSlots((byte)dragIndex, (byte)freeSlot);
                                currentRow = freeSlot / step;
                                columnCursor = freeSlot % step;
                                // In wide rows the visible window follows the column of the placed
                                // slot.
                                if (step > 4) {
                                    firstVisible = columnCursor;
                                }
                            }
                            dragIndex = -1;
                            if (saveSlot == 0) {
                                restoreFrom(layoutGrid[tableBlock][tableColumn], cellCount);
                            }
                        }
                        loadNames();
                    }
                    else if (!isLevelUnlocked(codeTables[boardIndex][tableColumn + tableBlock * 5])) {
                        counters[activeSide << 1] = tableBlock;
                        counters[(activeSide << 1) + 1] = tableColumn;
                        teamOrder[activeSide] = codeTables[boardIndex][tableColumn + tableBlock * 5];
                        // After side 0 picks, side 1 becomes active (unless menuMode is 2) and
                        // starts from the same cursor cell; after side 1 picks, both units are
                        // loaded and screen 104 opens.
                        if (activeSide == 0) {
                            if (menuMode != 2 && menuMode != 2) {
                                ++activeSide;
                                applyTypeConfig(lastStarCount);
                                counters[2] = tableBlock;
                                counters[3] = tableColumn;
                                loadUnit(activeSide, teamOrder[1], 0);
                            }
                            if (playMode == 0) {
                                bannerX = clipRight;
                                dirty = true;
                            }
                        }
                        else {
                            menuCursor = 1;
                            loadUnit(0, teamOrder[0], leftSelection);
                            loadUnit(1, teamOrder[1], menuCursor);
                            if (dialogBytes[0] == dialogBytes[1]) {
                                loadUnit(1, teamOrder[1], menuCursor = 1);
                            }
                            setScreen(104);
                        }
                    }
                    // menuMode 2, set by main menu row 4 or by screen 131, skips side 1 and goes
                    // to screen state 6 once side 0 has a pick for which isLevelUnlocked is false.
                    if (menuMode == 2 && !isLevelUnlocked(teamOrder[0])) {
                        exitRequested = false;
                        setScreenState(6);
                        return;
                    }
                }
                else if (isPressed(4096)) {
                    needsRedraw = true;
                    if (loaded) {
                        drawMenuFrame = true;
                        setScreen(101);
                    }
                    else if (exitRequested) {
                        exitRequested = false;
                        setScreen(101);
                    }
                    else if (playMode != 0 && (!autoPlay2 || exitRequested)) {
                        if (exitRequested) {
                            setScreen(131);
                        }
                        else if (!flagB) {
                            setScreen(129);
                        }
                    }
                    else {
                        setScreen(101);
                    }
                    // setFlag(false) is called only outside tournament modes, so flagB view
                    // survives a back press in modes 1 and 2.
                    if (playMode != 1 && playMode != 2) {
                        setFlag(false);
                    }
                    return;
                }
                else if (isPressed(85)) {
                    if (playMode == 0) {
                        bannerX = clipRight;
                        dirty = true;
                    }
                    if (flagB) {
                        if (saveSlot <= 2) {
                            // Rows of four: currentRow steps through cellCount / 4 rows with the
                            // wrap argument false, and firstVisible is the row start, so row 3
                            // gives 12.
                            firstVisible = (currentRow = stepWrapped(64, 4, currentRow, cellCount >> 2, false)) << 2;
                            columnCursor = stepWrapped(1, 16, columnCursor, 4, true);
                        }
                        else {
                            // Two rows of cellCount / 2 slots; firstVisible is a window start kept
                            // inside the current row, so with 32 cells row 1 covers 16..31, and
                            // moving the window below 16 wraps it to 31.
                            currentRow = stepWrapped(64, 4, currentRow, 2, true);
                            if (isPressed(68)) {
                                // 68 is 64 | 4; when the row changes, the window keeps its offset
                                // in the row, so firstVisible 5 becomes 21 on row 1 with 32 cells.
                                firstVisible = currentRow * (cellCount >> 1) + firstVisible % (cellCount >> 1);
                            }
                            // With the cursor on the window's first slot, key 1 moves the window
                            // left by one and wraps within the row.
                            if (isPressed(1) && firstVisible == columnCursor + currentRow * (cellCount >> 1)) {
                                --firstVisible;
                                if (firstVisible < currentRow * (cellCount >> 1)) {
                                    firstVisible = (currentRow + 1) * (cellCount >> 1) - 1;
                                }
                            }
                            else if (isPressed(16) && (firstVisible == columnCursor + currentRow * (cellCount >> 1) - 3 || firstVisible == columnCursor + currentRow * (cellCount >> 1) + 13) && ++firstVisible > (currentRow + 1) * (cellCount >> 1) - 1) {
                                firstVisible = currentRow * (cellCount >> 1);
                            }
                            columnCursor = stepWrapped(1, 16, columnCursor, cellCount >> 1, true);
                        }
                    }
                    else if (activeSide < 2) {
                        playSound(14);
                        needsRedraw = true;
                        return;
                    }
                }
                else if (isPressed(130) && activeSide < 2) {
                    needsRedraw = true;
                    bannerX = clipRight;
                    if (isPressed(2)) {
                        if ((saveSlot == 4 || saveSlot == 2) && boardIndex == 3) {
                            boardIndex = 2;
                        }
                        else if ((saveSlot == 0 || saveSlot == 3) && boardIndex == 1) {
                            boardIndex = 0;
                        }
                        else if (boardIndex == 3) {
                            boardIndex = 0;
                        }
                        else {
                            ++boardIndex;
                        }
                        tableColumn = (tableBlock = 0);
                    }
                    else if (isPressed(128)) {
                        if ((saveSlot == 4 || saveSlot == 2) && boardIndex == 2) {
                            boardIndex = 3;
                        }
                        else if ((saveSlot == 0 || saveSlot == 3) && boardIndex == 0) {
                            boardIndex = 1;
                        }
                        else if (boardIndex == 0) {
                            boardIndex = 3;
                        }
                        else {
                            --boardIndex;
                        }
                        tableColumn = (tableBlock = 0);
                    }
                    // Quick start always edits side 0; otherwise the active side gets the entry at
                    // the reset cursor of the new board.
                    if (loaded) {
                        loadUnit(0, codeTables[boardIndex][tableColumn + tableBlock * 5], 0);
                        teamOrder[0] = codeTables[boardIndex][tableColumn + tableBlock * 5];
                        return;
                    }
                    loadUnit(activeSide, codeTables[boardIndex][tableColumn + tableBlock * 5], 0);
                    teamOrder[activeSide] = codeTables[boardIndex][tableColumn + tableBlock * 5];
                    break;
                }
                break;
            }
            // Screen 104 without a hovered button: 8448 runs processSelection, and 4096 goes back
            // (clearing confirmPending first if it is set).
            case 104: {
                if (isPressed(8448) && !isSelectPressed) {
                    processSelection();
                }
                else if (isPressed(4096)) {
                    if (confirmPending) {
                        confirmPending = false;
                        setScreen(104);
                    }
                    else if (playMode == 0) {
                        setScreen(103);
                    }
                    else {
                        if (playMode != 1 && playMode != 2) {
                            break;
                        }
                        setScreen(114);
                    }
                }
                else if (isPressed(68)) {
                    // Row 0 flips side 0's variant leftSelection and row 1 flips side 1's
                    // menuCursor between 0 and 1; both units are then reloaded, and in tournament
                    // modes teamOrder is used as a slot index into iconIndex.
                    if (currentRow == 0) {
                        if (isPressed(64)) {
                            leftSelection = wrapIndex(leftSelection - 1, 2);
                        }
                        else {
                            leftSelection = wrapIndex(leftSelection + 1, 2);
                        }
                    }
                    else if (currentRow == 1) {
                        if (isPressed(64)) {
                            menuCursor = wrapIndex(menuCursor - 1, 2);
                        }
                        else {
                            menuCursor = wrapIndex(menuCursor + 1, 2);
                        }
                    }
                    loadUnit(0, (playMode == 0) ? teamOrder[0] : iconIndex[teamOrder[0]], leftSelection);
                    loadUnit(1, (playMode == 0) ? teamOrder[1] : iconIndex[teamOrder[1]], menuCursor);
                    break;
                }
                else if (isPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 2) {
                        if (autoPlay2) {
                            activeSide = 1;
                            setScreen(51);
                        }
                        else {
                            viewportWidth = 5;
                            blinkTimer = 5;
                            setScreen(105);
                        }
                    }
                    else if (hoveredButton == 1) {
                        activeSide = 0;
                        setScreen(51);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Team settings for sideA; 2048 flips isMuted on every pass that sees it.
            case 105: {
                if (isPressed(2048)) {
                    isMuted = !isMuted;
                }
                final GameState team = GameState.userTeam;
                // 12544 is 8192 | 4096 | 256; on any of these without a hovered button the
                // handicaps are written first. Preset 2 copies cursorX3 and cursorY4. Otherwise
                // shift binds looser than minus, so viewportWidth 7 and blinkTimer 3 give (5 - 7)
                // << 1 = -4 and (3 - 5) << 1 = -4.
                if (isPressed(12544) && !isSelectPressed) {
                    if (flashTimer2 == 2) {
                        team.tacticLineHeight = cursorX3;
                        team.tacticWidth = cursorY4;
                    }
                    else {
                        team.tacticLineHeight = 5 - viewportWidth << 1;
                        team.tacticWidth = blinkTimer - 5 << 1;
                    }
                    if (isPressed(8448) && !debugEnabled) {
                        processSelection();
                    }
                    else if (isPressed(4096)) {
                        if (debugEnabled) {
                            setScreen(3);
                        }
                        if (playMode == 0) {
                            setScreen(debugEnabled ? 3 : 103);
                        }
                        else {
                            setScreen(debugEnabled ? 3 : 114);
                        }
                    }
                }
                // Row 0 cycles homeScore within fileCount and applies it through selectStyle.
                if (currentRow == 0) {
                    if (isPressed(68)) {
                        if (isPressed(4)) {
                            homeScore = wrapIndex(++homeScore, fileCount);
                        }
                        else {
                            homeScore = wrapIndex(--homeScore, fileCount);
                        }
                        team.applyFormation(homeScore);
                        needsRedraw = true;
                    }
                }
                else if (currentRow == 1) {
                    // Row 1 steps the preset 0..4; each preset gives viewportWidth and blinkTimer
                    // values that add up to 10, from 0 / 10 to 10 / 0.
                    flashTimer2 = stepWrapped(64, 4, flashTimer2, 5, true);
                    if (flashTimer2 == 4) {
                        blinkTimer = 0;
                        viewportWidth = 10;
                    }
                    else if (flashTimer2 == 3) {
                        blinkTimer = 3;
                        viewportWidth = 7;
                    }
                    else if (flashTimer2 == 2) {
                        blinkTimer = (viewportWidth = 5);
                    }
                    else if (flashTimer2 == 1) {
                        viewportWidth = 3;
                        blinkTimer = 7;
                    }
                    else if (flashTimer2 == 0) {
                        viewportWidth = 0;
                        blinkTimer = 10;
                    }
                }
                // The row cursor moves between 0 and 1 after the row's own keys are handled, so a
                // key acts on the row that was current before the move.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                // Button 1 opens screen 51 with activeSide left as it was; button 2 has no action
                // here.
                if (isPressed(8448) && isSelectPressed) {
                    if (hoveredButton == 3) {
                        setScreen(102);
                    }
                    else if (hoveredButton == 1) {
                        setScreen(51);
                    }
                    else if (hoveredButton == 0) {
                        setScreen(104);
                    }
                    isSelectPressed = false;
                    return;
                }
                break;
            }
            // Result screen; the menuOpen block runs once per result (screen 139 sets menuOpen
            // before showing 106) and never in free play or when gameMode3 is 1.
            case 106: {
                if (menuOpen && gameMode3 != 1 && playMode != 0) {
                    menuOpen = false;
                    if (GameState.userTeam.score > GameState.rivalTeam.score) {
                        finalGain = 3;
                    }
                    else if (GameState.userTeam.score == GameState.rivalTeam.score) {
                        finalGain = 2;
                    }
                    else {
                        finalGain = 1;
                    }
                    // evaluatePair books the player's goals and the opponent's as firstGain and
                    // flipsB.
                    firstGain = (byte) GameState.userTeam.score;
                    flipsB = (byte) GameState.rivalTeam.score;
                    if (extraFlags == null) {
                        extraFlags = new byte[10];
                    }
                    // First result: each entry is randomRange(-1, 1) * 100. Later results take a
                    // running mean, (val * 100 + old * n) / (n + 1); with n 2, old 50 and val 1
                    // that is 200 / 3 = 66. Values stay within -100..100, so the byte cast keeps
                    // them.
                    for (int k = 0; k < 10; ++k) {
                        if (consecutiveWins == 0) {
                            extraFlags[k] = (byte)(randomRange(-1, 1) * 100);
                        }
                        else {
                            final byte val = (byte)randomRange(-1, 1);
                            extraFlags[k] = (byte)((val * 100 + extraFlags[k] * consecutiveWins) / (consecutiveWins + 1));
                        }
                    }
                    // 3 - finalGain gives offset 0 for a win, 1 for a draw and 2 for a loss, so a
                    // win for icon 4 raises savedState[12].
                    if ((savedState[3 * iconIndex[teamOrder[0]] + 3 - finalGain] & 0xFF) < 255) {
                        ++savedState[3 * iconIndex[teamOrder[0]] + 3 - finalGain];
                    }
                    // playMode 1 progress. Slot 2 uses hasBonus5 so that some stages take two
                    // results: the first sets the flag and the second moves on. For example, 2
                    // wins with no flag sets the flag and stays at 2, while 1 win with the flag
                    // drops to 0 and keeps the flag.
                    if (playMode == 1) {
                        // The results list (115) names the round played, a knockout round from 3
                        // on, when showStats is set.
                        showStats = consecutiveWins >= 3;
                        prepareRound();
                        if (saveSlot == 2) {
                            if (consecutiveWins == 0 && hasBonus5) {
                                consecutiveWins += 3;
                                hasBonus5 = false;
                            }
                            else if (consecutiveWins == 2 || (consecutiveWins < 2 && consecutiveWins >= 0 && hasBonus5)) {
                                if (hasBonus5) {
                                    --consecutiveWins;
                                }
                                hasBonus5 = true;
                            }
                            else if (consecutiveWins > 2 && consecutiveWins < 6 && !hasBonus5) {
                                hasBonus5 = true;
                            }
                            else {
                                ++consecutiveWins;
                                hasBonus5 = false;
                            }
                        }
                        else {
                            ++consecutiveWins;
                        }
                        // With isBonusBoard 1, the count jumps from 3 to 4.
                        if (consecutiveWins == 3 && isBonusBoard == 1) {
                            ++consecutiveWins;
                        }
                        // Progress is saved only below 7 and only while blockedMove is false.
                        if (consecutiveWins < 7 && !blockedMove) {
                            syncRecordStore(true, "cl_sav" + saveSlot);
                        }
                    }
                    else {
                        ++consecutiveWins;
                        // updateStandings books the matches of the round just played, which it
                        // reads as round.
                        round = consecutiveWins;
                        updateStandings();
                        syncRecordStore(true, "cl_sav" + saveSlot);
                    }
                }
                // A tap on the tab bar sends FIRE with isMenuPending set: it opens that tab below.
                isConfirming = isMenuPending;
                // Confirm: in gameMode3 1 the sides swap (turnSide 0 becomes 1, and both flipped
                // flags invert) and a new phase starts in place, with no setScreen call.
                if (isPressed(8448) && !isConfirming) {
                    listChoice = 0;
                    isFiring = false;
                    selectedTeamIdx = 0;
                    if (gameMode3 == 1) {
                        GameState.kickOffSide = 1 - GameState.kickOffSide;
                        GameState.userTeam.attacksRight = !GameState.userTeam.attacksRight;
                        GameState.rivalTeam.attacksRight = !GameState.rivalTeam.attacksRight;
                        setScreenState(4);
                        GameState.setMode(2, GameState.kickOffSide, 0, 1536);
                        nextRound();
                        return;
                    }
                    // Free play counts the result against teamOrder[0] directly at 3 * team + 0, 1
                    // or 2; it then also reaches the final else below, which opens 101 again and
                    // plays sound 12.
                    if (playMode == 0) {
                        setScreen(101);
                        if (GameState.userTeam.score > GameState.rivalTeam.score && (savedState[3 * teamOrder[0]] & 0xFF) < 255) {
                            ++savedState[3 * teamOrder[0]];
                        }
                        else if (GameState.userTeam.score == GameState.rivalTeam.score && (savedState[3 * teamOrder[0] + 1] & 0xFF) < 255) {
                            ++savedState[3 * teamOrder[0] + 1];
                        }
                        else if ((savedState[3 * teamOrder[0] + 2] & 0xFF) < 255) {
                            ++savedState[3 * teamOrder[0] + 2];
                        }
                    }
                    if (playMode == 1) {
                        // A run ends after 6 rounds on slot 1 and after 7 on the other slots;
                        // before that, screen 115 opens.
                        final int lastRound = (saveSlot == 1) ? 6 : 7;
                        if (consecutiveWins == lastRound) {
                            updateMoveSelection();
                        }
                        else {
                            setScreen(115);
                        }
                    }
                    else if (playMode == 2) {
                        confirmSelection();
                    }
                    else {
                        setScreen(101);
                        playSound(12);
                    }
                    syncSaveData(true);
                }
                else if (isPressed(8448) && isConfirming) {
                    isConfirming = false;
                    isMenuPending = false;
                    // The tapped tab: 0 stats, 1 scorers, 2 roster (isFiring).
                    listChoice = activeSubTab;
                    isFiring = listChoice == 2;
                }
                // On the roster tab RIGHT steps selectedTeamIdx, the side drawRosterPanel shows as
                // rosterTeam.
                rosterTeam = selectedTeamIdx;
                // While isFiring, bit 4 steps selectedTeamIdx through 0..1 and resets
                // frameCounter; outside gameMode3 1 it also plays sound 14 and returns.
                if (isFiring) {
                    selectedTeamIdx = stepWrapped(4, 4, selectedTeamIdx, 2, true);
                    if (isPressed(4)) {
                        frameCounter = 0;
                        if (gameMode3 != 1) {
                            playSound(14);
                            return;
                        }
                    }
                }
                break;
            }
            // Screens 111 and 122 run one call on every pass and return, so they act as hand-off
            // states.
            case 111: {
                updateMoveSelection();
                return;
            }
            case 112: {
                if (isPressed(8448)) {
                    // The cells for the current mode and slot are cleared before the red cards are
                    // written back, so the written data matches the cleared state.
                    clearCellsFor(playMode, saveSlot);
                    syncRedCards(true, playMode, saveSlot);
                    drawMenuFrame = true;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 113: {
                if (isPressed(8192)) {
                    lastSlot = saveSlot;
                    // The cleared slot is recorded in pageMapping before its "cl_sav" store is
                    // deleted.
                    pageMapping[lastSlot << 1] = 1;
                    pageMapping[(lastSlot << 1) + 1] = iconIndex[teamOrder[0]];
                    deleteStore("cl_sav" + saveSlot);
                    // Slots 0..2 return to the main menu and the others go to 123; for 123, a
                    // playing sound is given 100 ms before it is stopped, then sound 9 starts.
                    setScreen((saveSlot <= 2) ? 101 : 123);
                    if (((saveSlot <= 2) ? 101 : 123) == 123) {
                        if (isSoundPlaying()) {
                            try {
                                Thread.sleep(100L);
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                        randomRange(0, 1);
                        playSound(9);
                    }
                    spriteBank = null;
                    updateTouchHistory();
                    resetAnimation();
                    actionPending = false;
                    return;
                }
                break;
            }
            // Screens 126 and 114 share this handler; only tab 1 checks which of the two is
            // active.
            case 126:
            case 114: {
                if (isPressed(8448) && !isActionPending) {
                    // Random match settings: roll 1 gives difficulty2 1, rolls 0 and 5 (roll % 5
                    // == 0) give 2, and any other roll gives 0; bonusLevel is 1 whenever
                    // difficulty2 is non-zero.
                    cardBudget = randomRange(0, 3);
                    difficultyIndex = randomRange(0, 6);
                    final int roll = randomRange(0, 9);
                    difficulty2 = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0);
                    bonusLevel = (difficulty2 > 0) ? 1 : 0;
                    if (hasContinue) {
                        hasContinue = false;
                    }
                    if (playMode == 2) {
                        prepareFixtures();
                    }
                    else if (playMode == 1 && consecutiveWins > 3) {
                        buildPairTable();
                    }
                    // The cup's knockout rounds settle a draw, as the Continue tab sets them up.
                    if (playMode == 1) {
                        isFirstRound = isSecondRound = consecutiveWins > 2 && (saveSlot != 2 || hasBonus5 || consecutiveWins == 6);
                    }
                    setScreen(104);
                }
                else if (isPressed(4096)) {
                    setScreen(101);
                    if (activeCount > 0) {
                        activeCount = 0;
                        hasContinue = false;
                    }
                }
                // With activeCount above 0 the cursor moves through seven columns, 0..6, wrapped
                // by hand.
                if (activeCount > 0) {
                    if (isPressed(1)) {
                        columnCursor = ((columnCursor <= 0) ? 6 : --columnCursor);
                    }
                    else if (isPressed(16)) {
                        columnCursor = ((columnCursor >= 6) ? 0 : ++columnCursor);
                    }
                }
                else if (playMode == 1) {
                    // In playMode 1 rows step through cellCount / 4 without wrapping; otherwise
                    // there are two rows of cellCount / 2 - 3 columns, 13 when cellCount is 32.
                    currentRow = stepWrapped(64, 4, currentRow, cellCount >> 2, false);
                }
                else {
                    currentRow = stepWrapped(64, 4, currentRow, 2, true);
                    columnCursor = stepWrapped(1, 16, columnCursor, (cellCount >> 1) - 3, true);
                }
                if (isPressed(8448) && isActionPending) {
                    // The tab bar keeps the tapped tab as selectedTab.
                    activeTab = selectedTab;
                    // Tab 2 cycles activeCount through 0..3 and hasContinue follows whether it is
                    // non-zero; the sound also plays when the count wraps back to 0 while
                    // hasContinue is still set.
                    if (activeTab == 2) {
                        activeCount = ++activeCount % 4;
                        columnCursor = 0;
                        if (activeCount != 0 || hasContinue) {
                            playSound(14);
                        }
                        if (activeCount == 0) {
                            hasContinue = false;
                        }
                        else {
                            hasContinue = true;
                        }
                    }
                    else if (activeTab == 1) {
                        if (gameState == 114) {
                            if (playMode == 1) {
                                // Both round flags become true after more than 2 wins, unless slot
                                // 2 has neither hasBonus5 nor exactly 6 wins.
                                isFirstRound = (isSecondRound = (consecutiveWins > 2 && (saveSlot != 2 || hasBonus5 || consecutiveWins == 6)));
                                if (consecutiveWins == 7) {
                                    ++consecutiveWins;
                                    updateMoveSelection();
                                }
                                else {
                                    setScreen(116);
                                    buildPairTable();
                                    inBattle = (consecutiveWins >= 3);
                                    // The fixtures list reads the knockout flag as showStats.
                                    showStats = inBattle;
                                }
                            }
                            else if (consecutiveWins == (cellCount >> 1) - 1) {
                                ++consecutiveWins;
                                confirmSelection();
                            }
                            else {
                                setScreen(116);
                                prepareFixtures();
                            }
                            // firstSide is 0 when isPlayerTurn is set and 1 otherwise, and
                            // secondSide is always the other one.
                            GameState.awayIndex = 1 - (GameState.homeIndex = (isPlayerTurn ? 0 : 1));
                        }
                        else {
                            // On screen 126 tab 1 goes to screen 112 when blockedMove is set, and
                            // otherwise continues to updateMoveSelection.
                            activeCount = 0;
                            if (blockedMove) {
                                setScreen(112);
                            }
                            else {
                                updateMoveSelection();
                            }
                        }
                        if (activeCount > 0) {
                            activeCount = 0;
                            hasContinue = false;
                        }
                    }
                    else if (activeTab == 3) {
                        // previousState 110 makes screen 139 take its tournament-reset branch on
                        // yes and return to confirmIndex on no.
                        setScreen(139);
                        previousState = 110;
                    }
                    else if (activeTab == 0 && hasContinue) {
                        hasContinue = false;
                        activeCount = 0;
                    }
                    isActionPending = false;
                    return;
                }
                break;
            }
            case 115: {
                if (isPressed(8448)) {
                    currentRow = 0;
                    // Early playMode 1 rounds without hasBonus5 rebuild the pair table and go to
                    // 126 before the save handling below.
                    if (consecutiveWins < 3 && playMode == 1 && !hasBonus5) {
                        buildPairTable();
                        setScreen(126);
                        return;
                    }
                    try {
                        // With blockedMove on slots 0 and 1 the save store is deleted, and a
                        // failed delete is ignored.
                        if (blockedMove && (saveSlot == 1 || saveSlot == 0)) {
                            RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                        }
                    }
                    catch (Exception ex) {}
                    if (playMode == 1) {
                        updateMoveSelection();
                        return;
                    }
                    setScreen(114);
                    break;
                }
                break;
            }
            case 116: {
                if (isPressed(4096)) {
                    setScreen(101);
                }
                else if (isPressed(8448) && !isActionPending) {
                    // Same random match settings as screens 114 and 126, rolled again on each new
                    // confirm.
                    cardBudget = randomRange(0, 3);
                    difficultyIndex = randomRange(0, 6);
                    final int roll = randomRange(0, 9);
                    difficulty2 = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0);
                    bonusLevel = (difficulty2 > 0) ? 1 : 0;
                    setScreen(104);
                }
                if (isPressed(8448) && isActionPending) {
                    // The tab bar keeps the tapped tab as selectedTab.
                    activeTab = selectedTab;
                    // Tab 2 returns to 114 and cycles activeCount there; tab 0 just returns to
                    // 114.
                    if (activeTab == 2) {
                        setScreen(114);
                        activeCount = ++activeCount % 4;
                        columnCursor = 0;
                        if (activeCount != 0 || hasContinue) {
                            playSound(14);
                        }
                        if (activeCount == 0) {
                            hasContinue = false;
                        }
                        else {
                            hasContinue = true;
                        }
                    }
                    else if (activeTab == 3) {
                        setScreen(139);
                        previousState = 110;
                    }
                    else if (activeTab == 0) {
                        setScreen(114);
                    }
                    isActionPending = false;
                    return;
                }
                break;
            }
            case 119: {
                if (isPressed(4096)) {
                    pendingName = null;
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                }
                if (isPressed(8448) && isMenuPending) {
                    // cameraY keeps the cursor across these screens: leaving stores cameraX in
                    // cameraY, and returning to 120 copies cameraY back into both cameraX and
                    // currentRow.
                    if (activeSubTab == 0) {
                        pendingName = null;
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                    }
                    else if (activeSubTab == 2) {
                        playSound(3);
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 120: {
                // special is 1 in menuMode 2 or 6 or with autoPlay2, and then every option number
                // is raised by 3, so the first three toggles cannot be reached.
                final int special = (menuMode == 2 || menuMode == 6 || autoPlay2) ? 1 : 0;
                int option = floorLog2(confirmFlag);
                if (menuMode == 2 || menuMode == 6 || autoPlay2) {
                    option += 3;
                }
                if (isPressed(68)) {
                    if (option == 0) {
                        isAutoAim = !isAutoAim;
                    }
                    else if (option == 1) {
                        isVibrateOn = !isVibrateOn;
                    }
                    else if (option == 2) {
                        hintVisible = !hintVisible;
                    }
                    else if (option == 3) {
                        // Option 3 flips hasBonus2; turning it on plays sound 13 or 12 depending
                        // on isExtraAllowed, and turning it off stops sound.
                        if (autoPlay = !autoPlay) {
                            if (isExtraAllowed) {
                                playSound(13);
                            }
                            else {
                                playSound(12);
                            }
                        }
                        else {
                            try {
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else if (option == 4) {
                        // Option 4 flips autoPlay, stops sound when it turns on, and plays sound 3
                        // either way.
                        if (hasBonus3 = !hasBonus3) {
                            try {
                                stopSound();
                            }
                            catch (Exception ex) {}
                        }
                        playSound(3);
                    }
                    // confirmFlag is cleared and the settings are saved after every toggle.
                    confirmFlag = 0;
                    syncSaveData(true);
                }
                // Options above 4 are navigation entries: 5 opens 148 (or 121 when previousState
                // is 3), 6 opens 121, 7 opens 102 with previousState 120 so that it comes back
                // here, and 8 opens 119 with colCount 2.
                if (option > 4 && (isPressed(8448) || (isPressed(8448) && special != 0)) && !isMenuPending) {
                    syncSaveData(true);
                    if (previousState == 3) {
                        if (option < 5 && special == 0) {
                            setScreen(debugEnabled ? 3 : 101);
                        }
                        else if (option == 5) {
                            cameraY = cameraX;
                            playSound(3);
                            setScreen(121);
                        }
                    }
                    else if (option < 5 && special == 0) {
                        setScreen(debugEnabled ? 3 : 101);
                    }
                    else if (option == 5) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (option == 6) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    // With special set and row 1 current, the screen goes to 121 after any of the
                    // moves above.
                    if (special != 0 && currentRow == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    else if (option == 7) {
                        cameraY = cameraX;
                        setScreen(102);
                        previousState = 120;
                    }
                    else if (option == 8) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                }
                else if (isPressed(8448) && isMenuPending) {
                    // Tab bar: subtabs 2, 1 and 3 store the cursor and open 148, 121 and 119.
                    if (activeSubTab == 2) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        setScreen(121);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                    isMenuPending = false;
                }
                // The back key saves first, then leaves for screen 3 with debugEnabled or for the
                // main menu otherwise.
                if (isPressed(4096)) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                    return;
                }
                break;
            }
            case 121: {
                if (isPressed(4096)) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                }
                if (isPressed(8448) && isMenuPending) {
                    // Same tab routing as the other settings screens, except that subtab 0 reopens
                    // 120 with the saved cursor.
                    if (activeSubTab == 0) {
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                        playSound(3);
                    }
                    else if (activeSubTab == 2) {
                        cameraY = cameraX;
                        setScreen(148);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        setScreen(119);
                        colCount = 2;
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 122: {
                confirmSelection();
                return;
            }
            case 124: {
                if (isPressed(8448)) {
                    if (currentRow == 0) {
                        // Row 0 with lineupIndex 0 waits 800 ms, resets, refills keyMap with 0..15
                        // twice over 32 entries, clears answerIndexes and queues screen 101 in
                        // nextState.
                        if (lineupIndex == 0) {
                            try {
                                Thread.sleep(800L);
                            }
                            catch (Exception ex) {}
                            reset();
                            for (int k = 0; k < 32; ++k) {
                                formation[k] = (byte)(k % 16);
                                if (k < answerIndexes.length) {
                                    answerIndexes[k] = -1;
                                }
                            }
                            nextState = 101;
                            debugEnabled = false;
                        }
                        else if (lineupIndex == 1 && isPressed(8448)) {
                            stopGame();
                        }
                    }
                    else if (gameState == 124) {
                        // Row 1 leaves only when lastX, touchX and aiMinX each plus 55 is at most
                        // 320.
                        if (lastX + 55 <= 320 && pressX + 55 <= 320 && aiMinX + 55 <= 320) {
                            setScreen(debugEnabled ? 3 : 101);
                        }
                    }
                    else {
                        setScreen(debugEnabled ? 3 : 101);
                    }
                    // Every 8448 press on this screen plays sound 3 and blocks for 700 ms,
                    // whichever branch ran.
                    playSound(3);
                    try {
                        Thread.sleep(700L);
                    }
                    catch (Exception ex) {}
                }
                // Stepping currentRow after the press means a press acts on the row that was
                // shown.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                break;
            }
            case 125: {
                // 4352 is 4096 | 256; either bit releases spriteBank.
                if (isPressed(4352)) {
                    spriteBank = null;
                    return;
                }
                break;
            }
            case 129: {
                // Rows wrap within 3 for dialogType 0 and within 2 otherwise, and the save flags
                // are cleared on every pass.
                currentRow = stepWrapped(1, 16, currentRow, (dialogType == 0) ? 3 : 2, true);
                audioReady = (hasSave = false);
                if (isPressed(8448)) {
                    consecutiveWins = 0;
                    // dialogType 0 picks a playMode 1 slot equal to the row, with the bonus board
                    // only for slot 1; dialogType 1 maps rows to slots 3 and 4 and sets up 32
                    // cells and a pair matrix for playMode 2.
                    if (dialogType == 0) {
                        playMode = 1;
                        if ((saveSlot = currentRow) == 1) {
                            isBonusBoard = 1;
                        }
                        else {
                            isBonusBoard = 0;
                        }
                    }
                    else {
                        isBonusBoard = 0;
                        saveSlot = currentRow + 3;
                        if (currentRow == -1) {
                            playMode = 1;
                        }
                        else {
                            playMode = 2;
                            cellCount = 32;
                            // The schedule code counts the teams as teamCount.
                            teamCount = cellCount;
                            cursorSlot = 0;
                            allocateSchedule();
                        }
                    }
                    // The round code reads the mode and the slot as gameMode1 and gameMode2,
                    // setScreen as competitionType and the loader and drawers as gameType.
                    gameMode1 = competitionType = playMode;
                    gameMode2 = gameType = saveSlot;
                    // flagBlink is cleared just before syncRecordStore and tested right after it,
                    // so a true value here comes from that call.
                    flagBlink = false;
                    syncRecordStore(false, "cl_sav" + saveSlot);
                    // Hand-back: the loader reports a found save as saveLoaded, with the round, the
                    // player's slot and the slot count under its own names.
                    if (saveLoaded) {
                        flagBlink = true;
                        consecutiveWins = round;
                        currentTile = selectedTeam;
                        cellCount = teamCount;
                    }
                    if (flagBlink && consecutiveWins >= 0) {
                        if (flagBlink && consecutiveWins >= 0) {
                            // A found save resumes: slots up to 2 go to updateMoveSelection and
                            // the others to confirmSelection, then each of the 11 sideA players
                            // gets its cost from getCardCost.
                            if (saveSlot <= 2) {
                                updateMoveSelection();
                            }
                            else {
                                confirmSelection();
                            }
                            loadUnit(0, iconIndex[currentTile], 0);
                            if (playMode == 1 || playMode == 2) {
                                syncRedCards(false, playMode, saveSlot);
                                for (int l = 0; l < 11; ++l) {
                                    GameState.userTeam.units[l].cardStatus = getCardCost(l, playMode, saveSlot);
                                }
                            }
                        }
                    }
                    else {
                        // A new run: slot 1 uses 16 cells and slots 0 and 2 use 32; slots 3 and 4
                        // use 32 - (isBonusBoard << 4), which is 16 when isBonusBoard is 1.
                        cellCount = 32;
                        if (saveSlot <= 2) {
                            cellCount = ((saveSlot == 1) ? 16 : 32);
                            resetState();
                            hasBonus5 = (inBattle = false);
                        }
                        else {
                            hasSave = true;
                            itemCount = 3;
                            cellCount = 32 - (isBonusBoard << 4);
                            allocateSchedule();
                            clearTeamIds();
                            resetStats();
                            buildSchedule();
                        }
                        setScreen(123);
                        itemCount = 3;
                        audioReady = true;
                        itemCount = 3;
                        clearCounters();
                    }
                }
                if (isPressed(4096)) {
                    // Backing out resets saveSlot to 0.
                    saveSlot = 0;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 131: {
                // menuMode and exitRequested are cleared on every pass, so they keep the values
                // set below only after a confirm.
                menuMode = 0;
                exitRequested = false;
                if (isPressed(8448)) {
                    loadUnit(0, 1, 0);
                    loadUnit(1, 1, 1);
                    // Row 1 picks side 0 on screen 103 in menuMode 2; any other row sets menuMode
                    // 6, uses the row as GameState.variant and goes to screen state 6 at
                    // difficulty 3.
                    if (currentRow == 1) {
                        exitRequested = true;
                        menuMode = 2;
                        drawBottom = true;
                        isAutoAim = false;
                        setScreen(103);
                    }
                    else {
                        exitRequested = false;
                        menuMode = 6;
                        drawBottom = true;
                        GameState.variant = currentRow;
                        difficulty = 3;
                        setScreenState(6);
                    }
                    dialogResult = randomRange(0, 1);
                    // lessonGoalsNeeded is 2 for variant 0 and 1 for any other variant.
                    if (GameState.variant == 0) {
                        GameState.lessonGoalsNeeded = 2;
                    }
                    else {
                        GameState.lessonGoalsNeeded = 1;
                    }
                    return;
                }
                if (isPressed(4096)) {
                    exitRequested = false;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 139: {
                if (isPressed(8448)) {
                    // Row 0 confirms; what it does depends on previousState.
                    if (currentRow == 0) {
                        playSound(3);
                        if (previousState == 148) {
                            actionPending = true;
                            // Purchase: 3000 is taken from cash and bit selectedSlot of unlockMask
                            // is toggled (slot 3 XORs in 8), then the lock info and cash are
                            // saved.
                            cash -= 3000;
                            unlockFlags ^= 1 << selectedSlot;
                            needsUpdate = true;
                            animFrame4 = 2;
                            syncUnlockInfo(true);
                            syncCashPack(true);
                            setScreen(148);
                        }
                        else if (previousState == 120) {
                            if (message != null && !message.equals("0")) {
                                try {
                                    stopSound();
                                    try {
                                        new Thread(new PlatformRequestPrimary()).start();
                                    }
                                    catch (Exception ex) {}
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else {
                            // Tournament reset: clears the cells, rewrites the red cards, rebuilds
                            // the slot layout, deletes the "cl_sav" store and returns to slot
                            // selection.
                            if (previousState == 110) {
                                clearCellsFor(playMode, saveSlot);
                                syncRedCards(true, playMode, saveSlot);
                                cellCount = (saveSlot == 1) ? 16 : 32;
                                resetState();
                                hasBonus5 = (inBattle = false);
                                try {
                                    if (saveSlot == 0) {
                                        RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                                    }
                                    else {
                                        RecordStore.deleteRecordStore("cl_sav" + saveSlot);
                                    }
                                }
                                catch (Exception ex) {}
                                gameMode = 0;
                                levelIndex = 0;
                                setScreen(129);
                                return;
                            }
                            if (saveSlot == 2) {
                                if (consecutiveWins >= 3 && !hasBonus5) {
                                    // (row << 2) + col covers each of cellCount / 4 rows of 4, so
                                    // every cell has stats columns 5 and 6 zeroed.
                                    for (int row = 0; row < cellCount / 4; ++row) {
                                        for (int col = 0; col < 4; ++col) {
                                            cellStats[(row << 2) + col][5] = 0;
                                            cellStats[(row << 2) + col][6] = 0;
                                        }
                                    }
                                }
                            }
                            // Records a 0 to 3 result for sideA and sets menuOpen, so screen 106
                            // handles this result once.
                            clearCellsFor(playMode, saveSlot);
                            syncRedCards(true, playMode, saveSlot);
                            resetBoards();
                            GameState.userTeam.score = (pointsEarned = 0);
                            GameState.rivalTeam.score = 3;
                            gameMode3 = 99;
                            setupRound();
                            buildIcons();
                            menuOpen = true;
                            setScreen(106);
                        }
                    }
                    else {
                        // Row 1 returns to the screen that opened the dialog; the previousState
                        // 148 case plays sound 3 twice unless confirmIndex is 139.
                        if (previousState == 148) {
                            setScreen(148);
                            if (confirmIndex != 139) {
                                playSound(3);
                            }
                        }
                        else if (previousState == 3) {
                            setScreen(3);
                        }
                        else if (previousState == 110) {
                            setScreen(confirmIndex);
                        }
                        else if (previousState == 120) {
                            setScreen(120);
                        }
                        else {
                            setScreen(105);
                        }
                        playSound(3);
                    }
                }
                else if (isPressed(4096)) {
                    // The back key returns to 114 for the tournament-reset dialog, leaves the
                    // screen unchanged when opened from 147, and otherwise opens 105.
                    if (previousState == 110) {
                        setScreen(114);
                    }
                    else {
                        if (previousState == 147) {
                            break;
                        }
                        setScreen(105);
                    }
                    playSound(3);
                }
                else if (isPressed(16) || isPressed(1)) {
                    // Moving with 16 or 1 sets dialogShown before the row step below.
                    dialogShown = true;
                }
                // Row stepping always runs, then the method returns.
                currentRow = stepWrapped(1, 16, currentRow, 2, true);
                return;
            }
            case 146: {
                // Entering screen 146 forces menuMode and saveSlot to 0 on every pass.
                menuMode = (saveSlot = 0);
                if (isPressed(16)) {
                    currentRow = wrapIndex(++currentRow, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(1)) {
                    currentRow = wrapIndex(--currentRow, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(8448)) {
                    isPlayerTurn = true;
                    autoPlay2 = false;
                    // Row 0 starts free play like main menu row 0; row 1 opens screen 137.
                    if (currentRow == 0) {
                        setScreen(103);
                        playMode = 0;
                        saveSlot = -1;
                        return;
                    }
                    if (currentRow == 1) {
                        setScreen(137);
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    drawMenuFrame = true;
                    setScreen(101);
                    return;
                }
                break;
            }
            case 147: {
                // -252 is a key mask used as it stands; the chosen row becomes selectedSlot before
                // the 139 dialog opens.
                if (isPressed(-252) && !inMenu) {
                    selectedSlot = currentRow;
                    previousState = 147;
                    setScreen(139);
                }
                if (isPressed(4096) && !inMenu) {
                    if (!inMenu) {
                        setScreen(148);
                    }
                    cameraX = 0;
                    return;
                }
                break;
            }
            case 148: {
                if (isPressed(-252) && !isMenuPending) {
                    if (menuChoice != 0 && menuChoice == 1) {}
                }
                else if (isReleased(-252) && !isMenuPending && menuChoice == 1 && isReadyToBuy && cash >= 3000) {
                    isReadyToBuy = false;
                    selectedSlot = lastScorer;
                    previousState = 148;
                    setScreen(139);
                }
                // The back key is ignored while inMenu is set.
                if (isPressed(4096) && !inMenu) {
                    syncSaveData(true);
                    cameraX = 0;
                    if (debugEnabled) {
                        setScreen(3);
                    }
                    else {
                        drawMenuFrame = true;
                        setScreen(101);
                        drawMenuFrame = true;
                    }
                    return;
                }
                if (isPressed(8448) && isMenuPending) {
                    // Each tab jump also clears inMenu, so the back key works again on this
                    // screen.
                    if (activeSubTab == 0) {
                        setScreen(120);
                        flagA = true;
                        currentRow = (cameraX = cameraY);
                        playSound(3);
                        inMenu = false;
                    }
                    else if (activeSubTab == 1) {
                        cameraY = cameraX;
                        playSound(3);
                        inMenu = false;
                        setScreen(121);
                    }
                    else if (activeSubTab == 3) {
                        cameraY = cameraX;
                        if (!autoPlay) {
                            playSound(3);
                        }
                        setScreen(119);
                        colCount = 2;
                        inMenu = false;
                    }
                    isMenuPending = false;
                    return;
                }
                break;
            }
            case 149: {
                // The back key returns to the shop screen 148 with cameraX reset to 0.
                if (isPressed(4096)) {
                    setScreen(148);
                    cameraX = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

/*
 * Screen-state controller for a two-team match game, with all state held in static fields shared
 * with Team, Unit, GameObject and Effect. setScreen is the central transition: it records the
 * screen being left, resets cursors and timers, then runs the setup for the target screen. That
 * setup covers filling the team-selection grid, deleting or writing saves, and tallying goals,
 * assists and ratings after a match. initLevel calls resetBoards, then places units and objects
 * for a new match according to matchType, practiceMode, demoMode and pitchTypes[fatigueLevel]. reset
 * clears per-round unit states, and canAdvance decides whether play may move past phases 2 and 4.
 * Callers must set competitionType, saveSlot, matchType and chosenTeams before entering the
 * screens that read them.
 */

/**
 * Every field is static, so all instances share one game state, and it persists across screen
 * changes.
 */

   public static void setScreen(int nextScreen) {
      // The 30 ms sleep runs before the sound is stopped; any exception from either call is
      // swallowed.
      if (autoPlay2 && gameState == 120 && nextScreen == 3 && isSoundPlaying() && coinCount2 == 16) {
         try {
            Thread.sleep(30L);
            stopSound();
         } catch (Exception ex) {}
      }

      if (nextScreen == 101) {
         matchStarted = false;
      }

      if (nextScreen == 137 || nextScreen == 101) {
         displayGroup = 0;
      }

      transitionTimer = 180;
      // Animation is reset unless the screen being left or the one being entered is 3.
      if (gameState != 3 && nextScreen != 3) {
         resetAnimation();
      }

      if (gameState == 103) {
         inTransition = false;
         inAnimation = false;
         progressValue = 5;
         selectedFrameIndex = 5;
         bannerState = 2;
      }

      previousState = gameState;
      gameState = nextScreen;
      needsRedraw = true;
      // The preview, team set-up, squad and status screens read this repaint request as aiEnabled.
      aiEnabled = true;
      frameCount = 0;
      currentRow = 0;
      currentOption = 0;
      // Entering screen 3 starts the row cursor at -1 rather than 0.
      if (gameState == 3) {
         menuAnim = 0;
         currentRow = -1;
         shouldReloadMenu = false;
      }

      loadState = 0;
      currentColumn = 0;
      textScroll = 0;
      textVisibleCount = 176;
      panelOffset = 90;
      spriteVisible = 0;
      blinkTimer = 0;
      // menuLines survives only a transition into screen 103.
      if (gameState != 103) {
         menuLines = null;
      }

      if (nextScreen == 103) {
         // A competition restarts its round counter, empties every team slot and sets
         // savedPosition to -2.
         if (competitionType != 0) {
            roundCounter = 0;

            for (int i = 0; i < teamSlots.length; i++) {
               teamSlots[i] = -1;
               savedPosition = -2;
            }
         }

         flagB = false;
         if (competitionType != 0 || demoMode) {
            tableBlock = 0;
         }

         // Runs for friendlies (competitionType 0) and demos. The inner test holds only when
         // demoMode is set, because otherwise competitionType is 0 here, so gridColumn is reset
         // only in demo mode.
         if (competitionType == 0 || demoMode) {
            if (competitionType != 0 || demoMode) {
               tableColumn = 0;
            }

            // pick a random opponent that is neither the player's team nor already taken
            int[] teams = teamOrder;
            int excluded = getTableValue(playerTeamSlot);
            byte candidate;
            // candidate starts at -1, which forces at least one random group pick. Each pass reads
            // the cell at gridColumn + gridRow * 5 of gridGroup. The loop repeats while that cell
            // is empty, is the player's team or is already used. It ends only once some group
            // yields a usable team at that cell.
            for (candidate = -1; candidate == -1 || candidate == excluded || isLevelUnlocked(candidate); candidate = codeTables[boardIndex][tableColumn + tableBlock * 5]) {
               applyTypeConfig(randomGroup = randomRange(0, 9));
            }

            teams[1] = candidate;
            teamOrder[0] = getTableValue(playerTeamSlot);
            selectionMode = 3;
         } else if (saveSlot != 2 && saveSlot != 4) {
            if (saveSlot == 0) {
               for (int i = 0; i < defaultGrid.length; i++) {
                  for (int j = 0; j < defaultGrid[i].length; j++) {
                     codeTables[i][j] = defaultGrid[i][j];
                  }
               }

               // Padding with -1 keeps cells from an earlier, longer copy out of the grid.
               for (int i = 0; i < codeTables.length; i++) {
                  for (int j = defaultGrid[i].length; j < codeTables[i].length; j++) {
                     codeTables[i][j] = -1;
                  }
               }

               tableColumn = 0;
               selectionMode = 1;
            } else if (saveSlot == 3) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     codeTables[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < codeTables.length; i++) {
                  for (int j = altGrid[i].length; j < codeTables[i].length; j++) {
                     codeTables[i][j] = -1;
                  }
               }

               tableColumn = 0;
               selectionMode = 1;
            } else if (saveSlot == 1) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     codeTables[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < codeTables.length; i++) {
                  for (int j = altGrid[i].length; j < codeTables[i].length; j++) {
                     codeTables[i][j] = -1;
                  }
               }

               tableColumn = 0;
               selectionMode = 0;
            }
         } else {
            for (int i = 0; i < altGrid.length; i++) {
               for (int j = 0; j < altGrid[i].length; j++) {
                  codeTables[i][j] = altGrid[i][j];
               }
            }

            for (int i = 0; i < codeTables.length; i++) {
               for (int j = altGrid[i].length; j < codeTables[i].length; j++) {
                  codeTables[i][j] = -1;
               }
            }

            tableColumn = 2;
            selectionMode = 3;
         }

         if (competitionType != 0) {
            savedGroup = boardIndex;
            displayGroup = boardIndex;
         }

         activeSlot = 0;
         // Any saveSlot other than 0 reloads altGrid here. That includes the -1 set on screen 101,
         // so friendlies also select from altGrid.
         if (practiceMode) {
            if (saveSlot != 0) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     codeTables[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < codeTables.length; i++) {
                  for (int j = altGrid[i].length; j < codeTables[i].length; j++) {
                     codeTables[i][j] = -1;
                  }
               }
            }

            // Practice mode makes slot 1 active and assigns no side here.
            activeSlot = 1;
         } else {
            if (saveSlot != 0) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     codeTables[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < codeTables.length; i++) {
                  for (int j = altGrid[i].length; j < codeTables[i].length; j++) {
                     codeTables[i][j] = -1;
                  }
               }
            }

            // A non-demo competition sets both chosen teams to the team under the cursor, and side
            // 0 is then assigned that team with variant 0.
            if (competitionType != 0 && !demoMode) {
               teamOrder[0] = teamOrder[1] = codeTables[boardIndex][tableColumn + tableBlock * 5];
            }

            loadUnit(activeSlot, teamOrder[0], 0);
         }
      } else if (nextScreen == 112) {
         // Deletes the save store for the current slot; a failure such as a missing store is
         // ignored.
         try {
            RecordStore.deleteRecordStore("cl_sav" + saveSlot);
         } catch (Exception ex) {
         }
      } else if (nextScreen == 106 && gameMode3 != 1) {
         playSound(12);
         // The post-match tally is skipped when gameMode3 is 1.
         resultPage = 0;

         // tally goals and assists from the goal log (six bytes per goal)
         int count = goalCount;
         for (int i = 0; i < count; i++) {
            // A goal is credited only when byte 0 equals byte 2 and both the scorer and assister
            // indices are below 11. Side 0 credits teamA and any other side credits rivalTeam. Because
            // assister 0 is treated as no assist, unit 0 never gains an assist.
            if (stateBytes[i * 6] == stateBytes[i * 6 + 2] && stateBytes[i * 6 + 1] < 11 && stateBytes[i * 6 + 5] < 11) {
               if (stateBytes[i * 6] == 0) {
                  // Season totals advance only in a competition. Goals for and per-unit season
                  // goals and assists come from teamA goals; rivalTeam goals only add to goals
                  // against.
                  if (competitionType != 0) {
                     seasonGoalsFor++;
                     seasonGoals[stateBytes[i * 6 + 1]]++;
                     if (stateBytes[i * 6 + 5] != -1 && stateBytes[i * 6 + 5] != 0) {
                        seasonAssists[stateBytes[i * 6 + 5]]++;
                     }
                  }

                  GameState.userTeam.units[stateBytes[i * 6 + 1]].goals++;
                  if (stateBytes[i * 6 + 5] != -1 && stateBytes[i * 6 + 5] != 0) {
                     GameState.userTeam.units[stateBytes[i * 6 + 5]].assists++;
                  }
               } else {
                  if (competitionType != 0) {
                     seasonGoalsAgainst++;
                  }

                  GameState.rivalTeam.units[stateBytes[i * 6 + 1]].goals++;
                  if (stateBytes[i * 6 + 5] != -1 && stateBytes[i * 6 + 5] != 0) {
                     GameState.rivalTeam.units[stateBytes[i * 6 + 5]].assists++;
                  }
               }
            }
         }

         // rate each player between 3 and 10
         for (int team = 0; team < 2; team++) {
            for (int block = 0; block < 11; block++) {
               GameState teamObj = team == 0 ? GameState.userTeam : GameState.rivalTeam;
               // The rating uses integer division throughout and is clamped to 3..10 below.
               // Example: an entry of 20 gives timeRange 10. Then ballsWon 60 gives 60/30 = 2, passesCompleted
               // 40 gives 40/40 = 1, tacklesAndSaves 20 gives 20/20 = 1, one goal gives 1, no assists give
               // 0, and a teamA win adds 1. The total 6+2+1+1+1+0+1 = 12 is clamped to 10.
               int timeRange = timeLimits[levelIndex] / 2;
               teamObj.units[block].rating = 6
                     + 0 / (timeRange * 3)
                     + teamObj.units[block].ballsWon / (timeRange * 3)
                     + teamObj.units[block].passesCompleted / (timeRange << 2)
                     + teamObj.units[block].tacklesAndSaves / (timeRange << 1)
                     + (teamObj.units[block].goals + 1) / 2
                     + (teamObj.units[block].assists + 1) / 2
                     + (teamObj == GameState.userTeam ? 1 : -1) * (GameState.userTeam.score > GameState.rivalTeam.score ? 1 : (GameState.userTeam.score < GameState.rivalTeam.score ? -1 : 0));
               if (teamObj.units[block].rating < 3) {
                  teamObj.units[block].rating = 3;
               } else if (teamObj.units[block].rating > 10) {
                  teamObj.units[block].rating = 10;
               }

               if (competitionType != 0 && team == 0) {
                  // Running mean over gamesPlayed earlier games; gamesPlayed itself is not
                  // incremented here. Example: a stored 700 after 3 games and a rating of 8 give
                  // (800 + 2100) / 4 = 725.
                  seasonRatings[block] = (short)((teamObj.units[block].rating * 100 + seasonRatings[block] * gamesPlayed) / (gamesPlayed + 1));
               }
            }
         }

         // Morale becomes 7 after a teamA win, 5 after a loss and 6 after a draw.
         teamMorale = 6 + (GameState.userTeam.score > GameState.rivalTeam.score ? 1 : (GameState.userTeam.score < GameState.rivalTeam.score ? -1 : 0));
      } else if (nextScreen != 114 && nextScreen != 126) {
         // Returning to screen 101 restores friendly defaults: no save slot (-1), home side 0,
         // fresh 2x16 name table, and no games played.
         if (nextScreen == 101) {
            practiceMode = false;
            labels = null;
            labels = new String[2][16];
            currentRow = 0;
            demoMode = false;
            competitionType = 0;
            saveSlot = -1;
            GameState.homeIndex = 0;
            GameState.awayIndex = 1;
            continueAvailable = false;
            gamesPlayed = 0;
            menuMode = 0;
            menuScroll = 0;
            scrollOffset = 0;
         } else if (nextScreen == 146) {
            backgroundImage = null;
            iconImage = null;
            currentRow = 0;
            demoMode = false;
            competitionType = 0;
            GameState.homeIndex = 0;
            GameState.awayIndex = 1;
         } else if (nextScreen == 3) {
            currentRow = 0;
            scrollOffset = 0;
            menuScroll = 0;
            loadState = 0;
            menuItemCount = 3;
         } else if (nextScreen == 130) {
            pageIndex = 0;
         } else if (nextScreen == 125) {
            if (pendingEntry == 0) {
               GraphicsUtil.buildLookPalette(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
            } else {
               currentRow = pendingEntry;
               loadUnit(0, entryTeams[(currentRow << 1) + 1], 0);
            }
         } else if (nextScreen == 104 && competitionType != 0) {
            homeVariant = 0;
            awayVariant = 0;
            loadUnit(0, teamSlots[teamOrder[0]], homeVariant);
            loadUnit(1, teamSlots[teamOrder[1]], awayVariant);
            if (dialogBytes[0] == dialogBytes[1]) {
               awayVariant = 1;
               loadUnit(1, teamSlots[teamOrder[1]], 1);
            }
         } else if (nextScreen == 110) {
            unsavedChanges = false;
            syncRecordStore(false, "cl_sav" + saveSlot);
            if (continueAvailable && gamesPlayed >= 0) {
               currentRow = 1;
            }
         } else if (nextScreen != 105 && nextScreen != 51 && nextScreen != 109) {
            if (nextScreen != 104 && nextScreen == 113) {
               try {
                  RecordStore.deleteRecordStore("cl_sav" + saveSlot);
               } catch (Exception ex) {
               }

               saveStatus = 2;
            }
         } else {
            needsRedraw = true;
         }
      } else {
         // Hand-over: the round and the player's slot are consecutiveWins and currentTile.
         gamesPlayed = consecutiveWins;
         savedPosition = currentTile;
         // Screens 114 and 126 restore the cursor; 114 first saves with a true flag unless
         // gamesPlayed is 7 and saveSlot is at most 2.
         if (nextScreen == 114 && (gamesPlayed != 7 || saveSlot > 2)) {
            syncRecordStore(true, "cl_sav" + saveSlot);
         }

         // competitionType 1 packs four positions per row, and other types sixteen per row, with
         // the column taken modulo 16. Example: savedPosition 37 gives row 9 for type 1, and row 2
         // with column 5 otherwise. A savedPosition of -2 gives row -1 and column -2.
         if (competitionType == 1) {
            currentRow = savedPosition >> 2;
         } else {
            currentRow = savedPosition >> 4;
            currentColumn = (gamesPlayed == 0 ? savedPosition : lastPosition) % 16;
         }

         buildSortedTables();
         rankings = levelData2;
         menuTimer = 0;
      }

      if (nextScreen == 119) {
         title = wrapText(getString(319), 260);
      }

      // On screen 121 the panel offset is 133 with autoPlay and 100 without it.
      if (gameState == 121) {
         if (autoPlay2) {
            panelOffset = 133;
         } else {
            panelOffset = 100;
         }
      }
   }

   /**
    * Draws two random cells from the first four grid groups until they hold two different,
    * non-empty, unused teams. It never returns if fewer than two such teams exist. Side 1 takes
    * variant 1 unless that matches side 0's kit colour, in which case it falls back to variant 0.
    */
   private static void pickOpeningMoves() {
      do {
         selectionMode = 3;
         teamOrder[0] = codeTables[randomRange(0, 3)][randomRange(0, 24)];
         teamOrder[1] = codeTables[randomRange(0, 3)][randomRange(0, 24)];
      } while (teamOrder[0] == teamOrder[1]
         || isLevelUnlocked(teamOrder[0])
         || isLevelUnlocked(teamOrder[1])
         || teamOrder[0] == -1
         || teamOrder[1] == -1);

      loadUnit(0, teamOrder[0], 0);
      loadUnit(1, teamOrder[1], 1);
      awayVariant = 1;
      if (dialogBytes[0] == dialogBytes[1]) {
         awayVariant = 0;
         loadUnit(1, teamOrder[1], 0);
      }

      activeSlot = 1;
   }

   /**
    * Errors, including a store that does not exist, are ignored.
    */
   private static void deleteStore(String storeName) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception ex) {
      }
   }

   /**
    * Picks a block of 11 cellFlags by player and unit type. Player 1 maps type 0 to block 1 and
    * type 2 to block 2; player 2 maps type 3 to block 3 and type 4 to block 4. Every other
    * combination uses block 0. For example, player 2 with type 4 clears indices 44 to 54. Any
    * teamA unit in state 2 returns to state 0, whatever the player. The loop runs to 16, but only
    * the first 11 iterations act.
    */
   private static void clearCellsFor(int playerIndex, int unitType) {
      int offset = 0;
      if (playerIndex == 1) {
         if (unitType == 0) {
            offset = 1;
         } else if (unitType == 2) {
            offset = 2;
         }
      } else if (playerIndex == 2) {
         if (unitType == 3) {
            offset = 3;
         } else if (unitType == 4) {
            offset = 4;
         }
      }

      for (int i = 0; i < 16; i++) {
         if (i < 11) {
            cellFlags[i + offset * 11] = 0;
            if (GameState.userTeam.units[i].cardStatus == 2) {
               GameState.userTeam.units[i].cardStatus = 0;
            }
         }
      }
   }

   private static void setFlag(boolean value) {
      flagB = value;
   }

   /**
    * Counts halvings until n is at most 1; for example, 10 becomes 5, then 2, then 1, returning 3.
    * Any n of 1 or less, including negatives, returns 0.
    */
   private static int floorLog2(int n) {
      int result = 0;

      while (n > 1) {
         n >>= 1;
         result++;
      }

      return result;
   }

   private static void resetBoards() {
      GameState.userTeam.kind = 0;
      GameState.rivalTeam.kind = 1;
      // matchType 3 makes both teams kind 1, and matchType 2 restores teamA's last position from
      // savedX and savedY.
      if (menuMode == 3) {
         GameState.userTeam.kind = 1;
      } else if (menuMode == 2) {
         GameState.userTeam.lastX = savedX;
         GameState.userTeam.lastY = savedY;
      }

      GameState.kickOffSide = GameState.homeIndex = playerIsHome ? 0 : 1;
      GameState.awayIndex = 1 - GameState.homeIndex;
      GameState.userTeam.attacksRight = playerIsHome;
      GameState.rivalTeam.attacksRight = !playerIsHome;
      // The report's score line puts the home side's score on the left, as its columns do.
      homeOnLeft = playerIsHome;
      GameState.matchOver = false;
      GameState.turnCount = 0;

      for (int i = 0; i < 12; i++) {
         teamStats[0][i] = 0;
         teamStats[1][i] = 0;
      }

      // The previous scores are captured before zeroing, because canAdvance compares two-legged
      // results against them.
      previousScoreA = GameState.userTeam.score;
      previousScoreB = GameState.rivalTeam.score;
      GameState.userTeam.score = 0;
      GameState.rivalTeam.score = 0;
      goalCount = 0;
      GameState.cheatState = null;
      GameState.titleText = null;
      Unit.lastKicker = null;
      GameState.winnerIndex = -1;

      // Every unit of both teams has its value, its state via reset() and its actionTicks cleared.
      for (int i = 0; i < 2; i++) {
         for (int j = 0; j < 11; j++) {
            GameState.teams[i].units[j].setMatchStats(0);
            GameState.teams[i].units[j].reset();
            GameState.teams[i].units[j].actionTicks = 0;
         }
      }
   }

   private static void initLevel() {
      // Must run first: it sets the sides, human flags and scores that the placement below reads.
      resetBoards();
      matchCounters = new int[5];
      matchTime = 0L;
      pauseTime = 0L;
      if (!demoMode) {
         matchStarted = true;
      }

      for (int i = 0; i < 2; i++) {
         GameState.teams[i].foulCount = 0;
         GameState.teams[i].cardCount = 0;
      }

      GameState.lockTeams = false;
      GameState.cpuLineOffset = difficulty < 2 ? -2 : -1;
      if (menuMode == 4) {
         GameObject.resetPosition(83968, 0);
         updateCamera(true);
         GameState.focusIndex = 0;
      } else {
         if (menuMode != 2 && menuMode != 6) {
            GameState.resetAll();
            GameState.focusIndex = -1;
            GameState.focusIndex2 = -1;
            // Practice mode releases the sprite sheet image and requests garbage collection before
            // spawning two units.
            if (practiceMode) {
               if (GameObject.weatherBoard != null && GameObject.weatherBoard.spriteSheet != null) {
                  GameObject.weatherBoard.spriteSheet.release();
               }

               System.gc();
               GameState.setMode(2, GameState.kickOffSide, 0, 1536);
            } else if (!demoMode) {
               panTo(true, 598, 140, 0, -1);
               updateCamera(true);
               startScroll(0, 2);
               GameState.setMode(11, GameState.kickOffSide, 0, 1536);
               GameObject.resetPosition(0, 0);
            } else {
               GameState.kickoffDone = false;
               GameState.goalTimer = 0;
               worldToScreen(100352, 0, 0);
               panTo(true, selectedIndex, screenY, 0, -1);
               updateCamera(true);
            }

            // Both teams' first 11 units get start positions and a speed tier chosen by whether
            // the current pitch type is 0. The home/away split follows playerIsHome.
            for (int i = 0; i < 11; i++) {
               Unit home = playerIsHome ? GameState.userTeam.units[i] : GameState.rivalTeam.units[i];
               home.worldX = scoreTable[difficultyIndex] == 0 ? -1280 : 1280;
               home.worldY = scoreTable[difficultyIndex] == 0 ? -106496 : -103936;
               home.speedTier = scoreTable[difficultyIndex] == 0 ? 4 : 5;
               home.setActive(true);
               home.isHidden = false;
               Unit away = playerIsHome ? GameState.rivalTeam.units[i] : GameState.userTeam.units[i];
               away.worldX = scoreTable[difficultyIndex] == 0 ? 1280 : 3840;
               away.worldY = scoreTable[difficultyIndex] == 0 ? -106496 : -103936;
               away.speedTier = scoreTable[difficultyIndex] == 0 ? 4 : 5;
               away.setActive(true);
               away.isHidden = false;
            }
         } else if (competitionType == 1 && saveSlot == 0) {
            GameState.setMode(2, 0, 0, 1536);
         } else {
            GameState.setMode(2, GameState.kickOffSide, 0, 1536);
         }

         gameMode3 = 0;
         nextRound();
         initParticles();
         resetCamera();
         GameObject first = GameObject.leftGoalNet;
         first.setFrame(scoreTable[difficultyIndex] == 0 ? 2 : 3, false);
         first.worldX = scoreTable[difficultyIndex] == 0 ? -8960 : -147968;
         first.worldY = scoreTable[difficultyIndex] == 0 ? -89088 : -75776;
         // targetX and targetY are read after moveCamera, so each object takes anchorX and anchorY
         // as they stand after its own call.
         worldToScreen(first.worldX, first.worldY, 0);
         first.drawX = selectedIndex;
         first.drawY = screenY;
         GameObject second = GameObject.rightGoalNet;
         second.setFrame(scoreTable[difficultyIndex] == 0 ? 0 : 1, false);
         second.worldX = scoreTable[difficultyIndex] == 0 ? 7680 : -133888;
         second.worldY = scoreTable[difficultyIndex] == 0 ? -89088 : -91136;
         worldToScreen(second.worldX, second.worldY, 0);
         second.drawX = selectedIndex;
         second.drawY = screenY;
      }

      // Demo mode overrides the set-up above: phase 99, teamA human, side 0, and eight spawned
      // units.
      if (demoMode) {
         gameMode3 = 99;
         GameState.shootoutKicks = 0;
         GameState.kickOffSide = 0;
         GameState.userTeam.attacksRight = true;
         GameState.rivalTeam.attacksRight = false;
         GameObject.resetPosition(100352, 256);
         updateCamera(true);
         GameState.setMode(8, GameState.kickOffSide, 100608, 1024);
      }

      eventTimer = 0;
      eventType = 0;
      eventShown = false;
      eventPending = false;
      // Clears every fourth eventSlots entry (indices 0 to 36), so the array needs at least 37
      // entries.
      if ((menuMode == 0 || menuMode == 3) && !demoMode && !practiceMode) {
         for (int i = 0; i < 10; i++) {
            eventSlots[i << 2] = -1;
         }

         for (int i = 0; i < 11; i++) {
            GameState.userTeam.units[i].lastScorer = -1;
            GameState.rivalTeam.units[i].lastScorer = -1;
         }
      }
   }

   public static void reset() {
      // Restores screen state, scroll position, pending options and input before clearing units.
      setScreenState(5);
      scrollTo(cameraX, cameraY);
      applyPendingOptionUpdate();
      setInputState(false, false);
      resumed = true;
      Unit.controlSwitchTime = 0L;
      Unit.chargeTicks = 0;
      if (competitionType == 1 || competitionType == 2) {
         for (int i = 0; i < 5; i++) {
            roundResults[i] = 0;
         }
      }

      for (int i = 0; i < 16; i++) {
         clearSlot(0, i);
         if (i < 11) {
            // Outside competition types 1 and 2, both teams' unit states are zeroed. Inside them,
            // teamA units keep any state other than 1, while rivalTeam units are always zeroed.
            if (competitionType != 1 && competitionType != 2) {
               Unit unit = GameState.userTeam.units[i];
               GameState.rivalTeam.units[i].cardStatus = 0;
               unit.cardStatus = 0;
            } else {
               if (GameState.userTeam.units[i].cardStatus == 1) {
                  GameState.userTeam.units[i].cardStatus = 0;
               }

               GameState.rivalTeam.units[i].cardStatus = 0;
            }

            GameState.userTeam.units[i].setMatchStats(0);
            GameState.rivalTeam.units[i].setMatchStats(0);
         }
      }

      selectedUnit = -1;
      roundIndex = 0;
      replayFrame = 0;
   }

   /**
    * Phases 2 and 4 pass when their tie check is off, or when a single-leg match is not level. In
    * a two-legged tie they pass only when this score is not the mirror of the previous one.
    * Example: after a previous 2-1 (teamA 2, rivalTeam 1), a rivalTeam 2 to teamA 1 result returns false.
    * Phases 99 and 100 always pass, and any other phase returns false.
    */
   public static boolean canAdvance() {
      boolean result = false;
      tieCheckPhase2 = isFirstRound;
      tieCheckPhase4 = isSecondRound;
      if (gameMode3 == 2) {
         result = !tieCheckPhase2 || GameState.userTeam.score != GameState.rivalTeam.score && !twoLegged || twoLegged && (GameState.rivalTeam.score != previousScoreA || GameState.userTeam.score != previousScoreB);
      } else if (gameMode3 == 4) {
         result = !tieCheckPhase4 || GameState.userTeam.score != GameState.rivalTeam.score && !twoLegged || twoLegged && (GameState.rivalTeam.score != previousScoreA || GameState.userTeam.score != previousScoreB);
      } else if (gameMode3 == 99) {
         result = true;
      } else if (gameMode3 == 100) {
         result = true;
      }

      return result;
   }

/*
 * Turns end-of-turn scoring and touch input into game state changes for a 320 by 240 screen that
 * is drawn rotated. The pointer callbacks convert device coordinates to screen coordinates and
 * keep the press, drag and release points in shared static fields, with -1000 marking a point that
 * is not set. hasPendingTap runs handleTouch once a release point exists. handleTouch tests the
 * stored points against fixed boxes and answers most button taps by calling keyPressed and
 * keyReleased with soft-key codes, so touch and keys reach the same handlers. endTurn pays cash
 * from the two sides' elapsedTicks, checks achievement conditions, then either sets nextState to
 * 106 or hands play to the other side; isLeading decides who is ahead.
 */

	public static void endTurn() {
		// The sound is restarted unless one is already playing while coinCount2 is 5; a failing
		// stopSound is ignored so playSound(3) still runs.
		if (!isSoundPlaying() || coinCount2 != 5) {
			try {
				stopSound();
			} catch (Exception e) {
			}
			playSound(3);
		}
		// The report's scorers tab lists one goal-log entry per goal of either side.
		rowCount = GameState.userTeam.score + GameState.rivalTeam.score;
		if (canAdvance()) {
			for (int slot = 0; slot < 16; ++slot) {
				// The loop counts to 16, but only slots 0 to 10 are touched, so screenGraphics
				// needs just 11 entries.
				if (slot < 11 && GameState.userTeam.units[slot].cardStatus == 1) {
					GameState.userTeam.units[slot].cardStatus = 0;
					// In a competition the player sent off is suspended (2) for the next match.
					GameState.userTeam.units[slot].cardStatus = playMode == 1 || playMode == 2 ? 2 : 0;
				}
			}
			if (matchStarted) {
				// Payout: 200 if the main side has more elapsedTicks than the rival, 50 if fewer,
				// 100 on a tie; for example 3 against 1 adds 200 to cash.
				if (GameState.userTeam.score > GameState.rivalTeam.score) {
					pointsEarned = 200;
				} else if (GameState.userTeam.score < GameState.rivalTeam.score) {
					pointsEarned = 50;
				} else {
					pointsEarned = 100;
				}
				cash += pointsEarned;
				syncCashPack(true);
			}
			if (playMode == 1 || playMode == 2) {
				// The save is keyed by the slot, which this call reads as difficulty2 (the weather
				// otherwise): the slot is handed over and the weather put back.
				int weather = difficulty2;
				difficulty2 = saveSlot;
				syncRedCards(true, playMode, difficulty2);
				difficulty2 = weather;
				// The players kept on the bench (benchFlags) have served their match.
				benchFlags = new byte[5];
			}
			menuOpen = true;
			// In gameState 139 the reset and all achievement checks are skipped.
			if (gameState != 139) {
				reset();
				// The card-count row comes from activeTeamIndex when playerIsHome and from screenState
				// otherwise.
				if (!autoPlay2 && teamStats[playerIsHome ? GameState.homeIndex : GameState.awayIndex][4] == 0) {
					unlockAchievement(1);
				}
				if (gameMode == 5 && isLeading() && !autoPlay2) {
					unlockAchievement(0);
				}
				// With elapsedTicks 2 and 1, lastEntry is 18 and entries 0 to 18 are read at
				// entry*6+1 and entry*6+2, so stateBytes must hold at least 111 bytes.
				int lastEntry = 6 * (GameState.userTeam.score + GameState.rivalTeam.score);
				for (int entry = 0; entry <= lastEntry; entry++) {
					if (stateBytes[entry * 6 + 2] == 0) {
						for (int idx = 0; idx < 16; idx++) {
							// tileData2 is read as 14-byte records starting at offset 8; only the
							// first matching record is counted.
							if (stateBytes[entry * 6 + 1] == tileData2[8 + idx * 14 + 0]) {
								if (idx < 17) {
									indexMap[idx]++;
								}
								break;
							}
						}
					}
				}
				int repeated = 0;
				// Index 0 of indexMap is not checked, so indexMap needs 17 entries and any record
				// counted more than twice unlocks achievement 2.
				for (int k = 1; k < 17; k++) {
					if (indexMap[k] > 2) {
						repeated = 1;
					}
				}
				if (repeated != 0 && menuMode != 6 && !autoPlay2) {
					unlockAchievement(2);
				}
			}
			nextState = 106;
			// The counter stops at 255 instead of growing further.
			if (turnCounter < 255) {
				turnCounter++;
			}
		} else if (gameMode3 == 4) {
			// Mode 99 makes isLeading use its strict comparison, where a tie never counts as
			// leading.
			gameMode3 = 99;
			GameState.shootoutKicks = 0;
			GameState.kickOffSide = 0;
			GameState.userTeam.attacksRight = true;
			GameState.rivalTeam.attacksRight = false;
			activeSide2 = -1;
			GameState.setMode(8, GameState.kickOffSide, 101120, 0);
		} else if (gameMode3 == 1) {
			setScreen(106);
			setScreenState(2);
		} else {
			// lastTapTime toggles between 0 and 1 and both hud flags flip, handing the next round
			// to the other side.
			GameState.kickOffSide = 1 - GameState.kickOffSide;
			GameState.userTeam.attacksRight = !GameState.userTeam.attacksRight;
			GameState.rivalTeam.attacksRight = !GameState.rivalTeam.attacksRight;
			GameState.setMode(2, GameState.kickOffSide, 0, 1536);
			nextRound();
		}
		if (!isLoopingSound(coinCount2)) {
			try {
				// When confirmIndex is 105, the closing stopSound is skipped.
				if (confirmIndex != 105) {
					stopSound();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean isLeading() {
		if (gameMode3 == 99) {
			if (hasBonus5) {
				if (GameState.userTeam.score + bonusA > GameState.rivalTeam.score + bonusB) {
					return true;
				}
			} else if (GameState.userTeam.score > GameState.rivalTeam.score) {
				return true;
			}
		} else {
			// With bonuses, a tie in the totals is broken by the side's own ticks against the
			// other's bonus: main 2 plus bonusA 1 against rival 1 plus bonusB 2 ties at 3, and
			// when not playerIsHome 2 > 2 fails, so the result is false.
			if (!hasBonus5 && GameState.userTeam.score > GameState.rivalTeam.score || hasBonus5
					&& (GameState.userTeam.score + bonusA > GameState.rivalTeam.score + bonusB || GameState.userTeam.score
							+ bonusA == GameState.rivalTeam.score + bonusB && (playerIsHome && bonusA > GameState.rivalTeam.score || !playerIsHome
							&& GameState.userTeam.score > bonusB))) {
				return true;
			}
		}
		return false;
	}

	private boolean isInputBlocked() {
		if (!celebrating && !drawBottom) {
			return false;
		} else {
			// The soft button at the bottom right is canvasWidth wide and menuIndex high; rightX
			// aligns it with the 320-pixel edge.
			int rightX = 320 - canvasWidth;
			int buttonWidth = canvasWidth;
			int buttonHeight = menuIndex;
			int closeX = 0;
			if (screenState == 4) {
				closeX = 283;
			}
			// The highlight flags are cleared on every call, so they reflect only the current
			// touch.
			altIcon = false;
			tiebreak = false;
			gameWon = false;
			isGameRunning = false;
			if (screenState == 4) {
				if (drawBottom) {
					// The close box spans x 283 to 320 in the top-right corner; a press only
					// highlights it, and the action runs on release.
					if (isPressedIn(closeX, 0, 37, 37)) {
						altPressed = false;
						altIcon = true;
						cheatEnabled = false;
					} else if (isTappedIn(closeX, 0, 37, 37)) {
						setScreenState(2);
						setScreen(3);
						actionMode = 3;
						currentRow = -1;
						actionPending = false;
						try {
							stopSound();
						} catch (Exception e) {
						}
						playSound(3);
						debugEnabled = true;
						return true;
					}
					if (menuMode == 6) {
						// The two bottom boxes are 105 wide at x 0 and x 215 and cover y 207 to
						// 240.
						if (isPressedIn(0, 207, 105, 33)) {
							altPressed = true;
							altIcon = true;
						} else if (isPressedIn(215, 207, 105, 33)) {
							tiebreak = true;
						}
						if (isTappedIn(0, 207, 105, 33)) {
							GameState.messageShown = false;
							if (difficulty >= 2) {
								playSound(3);
								reset();
								nextState = 101;
								GameState.messageShown = true;
								inGame = false;
								return true;
							}
							menuMode = 0;
							setScreenState(3);
						} else if (isTappedIn(215, 207, 105, 33) && GameState.lessonId != 41) {
							if (!GameState.messageShown) {
								GameState.messageShown = true;
								keyPressed(-7);
							} else {
								playSound(3);
							}
							if (!GameState.messageShown && menuMode == 6
									&& (GameState.mode == 0 || GameState.mode == 2 && GameState.subPhase == 5 || GameState.mode == 1 || GameState.mode == 10)) {
								GameState.advance();
								if (screenState == 5) {
									inGame = false;
									return true;
								}
							}
							// A new game starts only if screenState did not become 5 during
							// advance and either time passed timeLimit with lastAction not 416 or
							// 405, or menu mode 6 ended on one of those actions.
							if (GameState.messageShown && screenState != 5
									&& (startTime > GameState.messageTime && GameState.messageId != 416 && GameState.messageId != 405 || menuMode == 6
											&& (GameState.messageId == 416 || GameState.messageId == 405))) {
								if (GameState.messageId == 416) {
									menuMode = 0;
									setScreenState(3);
								} else {
									GameState.messageShown = false;
									GameState.messageClosedAt = startTime;
									resetKeys();
								}
							}
						}
					}
				}
			} else if (gameState != 103 && drawBottom) {
				if (screenState != 4 && gameState != 3 && gameState != 124 && gameState != 101 && gameState != 50) {
					int buttonY = 240 - menuIndex;
					if (isPressedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
						altIcon = true;
					} else if (isTappedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
						playSound(3);
						try {
							// The 500 ms pause runs before soft key -6 is sent; an interrupted
							// sleep is ignored.
							Thread.sleep(500L);
						} catch (Exception e) {
						}
						keyPressed(-6);
						keyReleased(-6);
						return true;
					}
				}
			} else if (flagB && drawBottom) {
				int buttonY = 240 - menuIndex;
				if (isPressedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
					altIcon = true;
				} else if (isTappedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
					playSound(3);
					keyPressed(-6);
					keyReleased(-6);
					return true;
				}
			}
			if (gameState != 103 && celebrating) {
				if (screenState != 4 && gameState != 3 && gameState != 124 && gameState != 101) {
					if (gameState == 148 && actionState == 1) {
						return false;
					}
					// The top-left box uses the same size as the bottom-right soft button.
					if (isPressedIn(0, 0, buttonWidth, buttonHeight)) {
						tiebreak = true;
					} else if (isTappedIn(0, 0, buttonWidth, buttonHeight)) {
						if (!inMenu) {
							playSound(3);
						}
						keyPressed(-7);
						return true;
					}
				}
			} else if ((filledCount >= cellCount || !flagB) && screenState != 4) {
				if (isPressedIn(0, 0, buttonWidth, buttonHeight)) {
					tiebreak = true;
				} else if (isTappedIn(0, 0, buttonWidth, buttonHeight) && celebrating) {
					if (gameState == 123 && confirmIndex == 113) {
						return false;
					}
					if (gameState != 101 && gameState != 106) {
						playSound(3);
					}
					keyPressed(-7);
					keyReleased(-7);
					return true;
				}
			}
			// While either button is held down, the area checks below are skipped.
			if (altIcon || tiebreak) {
				return false;
			} else {
				if (GameState.mode == 1 && GameState.subPhase == 0 && screenState == 4 && menuMode != 6 && isTappedIn(0, 35, 320, 205)) {
					keyPressed(-6);
				}
				boolean hintVisible = false;
				if (hintShown) {
					hintVisible = true;
				}
				// The boxes below are strict, so a release exactly at y 205 falls in neither the
				// upper nor the lower area.
				if (!hintVisible && celebrating && screenState == 2 && gameState == 50 && isTappedIn(0, 205, 320, 205)) {
					updateTouchHistory();
					dirty3 = true;
				}
				if (!hintVisible && celebrating && screenState == 2 && gameState == 50 && isTappedIn(0, 0, 320, 205)) {
					updateTouchHistory();
					dirty3 = true;
					keyPressed(-7);
				}
				if (celebrating && GameState.mode == 16 && screenState == 4 && isTappedIn(0, 35, 320, 205)) {
					dirty3 = true;
					keyPressed(-7);
					updateTouchHistory();
				}
				return false;
			}
		}
	}

	// true if the release point lies inside the given box
	private static boolean isTappedIn(int x, int y, int width, int height) {
		return inRegion(lastX, lastY, x, y, x + width, y + height);
	}

	private static boolean inRect(int px, int py, int x, int y, int width, int height) {
		return inRegion(px, py, x, y, x + width, y + height);
	}

	/**
	 * Because containment is strict, a release on the row or column 0 or on the 320 and 240 edges
	 * does not count.
	 */
	private static boolean releasedOnScreen() {
		return inRegion(lastX, lastY, 0, 0, 320, 240);
	}

	// true if the current touch-down point lies inside the given box
	private static boolean isPressedIn(int x, int y, int width, int height) {
		return inRegion(pressX, pressY, x, y, x + width, y + height);
	}

	// strict containment: points on the border are outside
	private static boolean inRegion(int px, int py, int left, int top, int right, int bottom) {
		boolean inside;
		if (px > left && py > top && px < right && py < bottom) {
			inside = true;
		} else {
			inside = false;
		}
		return inside;
	}

	private boolean hasPendingTap() {
		// True only when a release point exists and handleTouch did not use it as a button tap.
		boolean pending = false;
		if (lastX != -1000 && lastY != -1000) {
			if (!isInputBlocked()) {
				pending = true;
			}
		}
		return pending;
	}

	// the display is rotated: the device y becomes x and the device x is flipped into y
	protected final void pointerDragged(int x, int y) {
		int rotatedX = y;
		int rotatedY = 240 - x;
		dragX = rotatedX;
		dragY = rotatedY;
		if (screenState == 4 && Unit.controlledUnit != null) {
			lastRedrawTime = 0L;
		}
	}

	protected final void pointerPressed(int x, int y) {
		int rotatedX = y;
		// For example, a device press at (40, 100) becomes screen point (100, 200).
		int rotatedY = 240 - x;
		pressX = rotatedX;
		pressY = rotatedY;
		// The press also seeds aiMinX and aiMinY and restarts touchFrames and fadeLevel at 0 for
		// the new hold.
		aiMinX = rotatedX;
		aiMinY = rotatedY;
		touchFrames = 0;
		fadeLevel = 0;
		// The touch step counts this hold in holdCount, so a new touch starts as a tap.
		holdCount = 0;
	}

	protected final void pointerReleased(int x, int y) {
		// Releases at 1000 and 1300 ms leave lastRedrawTime at 300.
		lastRedrawTime = System.currentTimeMillis() - lastReleaseTime;
		lastReleaseTime = System.currentTimeMillis();
		int rotatedX = y;
		int rotatedY = 240 - x;
		pressX = -1000;
		pressY = -1000;
		dragY = -1000;
		dragX = -1000;
		touchFrames = 0;
		fadeLevel = 0;
		lastX = rotatedX;
		lastY = rotatedY;
		// The pending key (lastKeyCode) goes to keyReleased, then -256 is stored in its place.
		keyReleased(lastKeyCode);
		lastKeyCode = -256;
		frameCount = 0;
	}

	private static void scrollToCursor(int visibleCount, int total) {
		// Keeps currentRow inside a window of visibleCount rows starting at cameraX; selecting the
		// last row pins the window to the end, e.g. 4 visible of 10 gives cameraX 6.
		if (currentRow == total - 1) {
			cameraX = total - visibleCount;
		} else if (currentRow < cameraX || currentRow > cameraX + visibleCount - 1) {
			// When moving up past the window the start moves back one row; otherwise the cursor
			// becomes the bottom row, e.g. row 5 with 4 visible gives cameraX 2.
			if (cameraZ > currentRow) {
				--cameraX;
			} else {
				cameraX = currentRow - visibleCount + 1;
			}
		}
		cameraZ = currentRow;
	}

/*
 * Converts touch presses, releases and drags into the same synthetic key events and selection
 * changes that the keypad path uses, so one touch routine drives every menu and the in-world
 * scene. The single method first refreshes touch bookkeeping, then branches on screenState and,
 * for screenState 2, again on gameState, hit-testing fixed rectangles with isPressedIn, isTappedIn
 * and inRect before calling keyPressed, keyReleased, playSound or a sub-handler. All of its state
 * is static and shared with the rest of the class; later drawing and key handling read fields such
 * as currentRow, needsUpdate and moveToTouch. Every call ends by ticking the tap cooldown, the
 * forced-repaint counter and the frame counter.
 */

/**
 * Canvas whose working state is almost entirely static, so every call reads and writes the same
 * touch, menu and scene fields no matter which instance makes it.
 */

    // Translates the current touch state into key presses for the active screen.
    private void handleTouchInput() {
        // Touch bookkeeping is refreshed before any hit test reads the press, release or drag
        // fields below.
        updateTouchTargets();
        if (screenState != 6) {
            isInputBlocked();
        }
        // A live drag overrides the press point, so the hit tests below follow the finger rather
        // than where it first landed; both coordinates must be positive, so a value of -1000
        // leaves the press point unchanged.
        if (dragX > 0 && dragY > 0) {
            pressX = dragX;
            pressY = dragY;
        }
        int itemY = 0;
        // The right soft key fills the bottom-right corner; with a softKeyWidth of 60 and a
        // softKeyHeight of 30 it spans x 260 to 320 and y 210 to 240.
        int rightKeyX = 320 - softKeyWidth;
        int rightKeyY = 240 - softKeyHeight;
        int keyWidth = softKeyWidth;
        int keyHeight = softKeyHeight;
        // screenState 2 dispatches again on gameState, 4 works on the scene through Game, Scene
        // and Controls, and 8 and 10 only wait for a tap; other states take no touch here.
        switch (screenState) {
            case 2:
                switch (gameState) {
                    case 50:
                        // The three tap checks here only play feedback sounds; the key is sent by
                        // the press checks below, so one touch can sound on release and act on
                        // press.
                        if (isTappedIn(50, 200, 45, 35)) {
                            playSound(14);
                        }
                        if (isTappedIn(230, 200, 35, 35)) {
                            playSound(14);
                        }
                        // The right button stays inactive once lastCursor equals cursorLimit; note
                        // the tap sound and the press sound pick sound 3 for opposite controlMode
                        // values.
                        if (isTappedIn(265, 200, 35, 55) && lastCursor != cursorLimit) {
                            if (controlMode == 1) {
                                playSound(3);
                            } else {
                                playSound(14);
                            }
                        }
                        // Each press rectangle sends its key and leaves the switch, so at most one
                        // of the three keys fires per call.
                        if (inRect(pressX, pressY, 50, 200, 45, 35)) {
                            keyPressed(-255);
                            break;
                        }
                        if (inRect(pressX, pressY, 230, 200, 35, 35)) {
                            keyPressed(-244);
                            break;
                        }
                        if (inRect(pressX, pressY, 265, 200, 35, 55) && lastCursor != cursorLimit) {
                            if (controlMode == 0) {
                                playSound(3);
                            } else {
                                playSound(14);
                            }
                            keyPressed(-252);
                        }
                        break;
                    case 51: {
                        if (confirmPending) {
                            return;
                        }
                        // Twelve row boundaries rowStep apart; row n spans strictly between
                        // rowBounds[n] and rowBounds[n + 1], so a touch exactly on a boundary hits
                        // no row. With rowTop 40 and rowStep 30, row 2 takes y 101 to 129.
                        int[] rowBounds = {rowTop, rowTop + rowStep, rowTop + 2 * rowStep, rowTop + 3 * rowStep,
                                rowTop + 4 * rowStep, rowTop + 5 * rowStep, rowTop + 6 * rowStep, rowTop + 7 * rowStep,
                                rowTop + 8 * rowStep, rowTop + 9 * rowStep, rowTop + 10 * rowStep, rowTop + 11 * rowStep};
                        // On-screen slot of the selected row, since baseIndex is the first list
                        // index on screen.
                        int rowSlot = currentRow - baseIndex;
                        if (rowSlot > rowBounds.length) {
                            return;
                        }
                        // A release inside the row already selected confirms it before the hover
                        // logic can move the selection; popupClosed suppresses the key, but the
                        // touch is still consumed by the return.
                        if (lastY > rowBounds[rowSlot] && lastY < rowBounds[rowSlot + 1] && lastX > columnLeft
                                && lastX < columnRight) {
                            if (!popupClosed) {
                                keyPressed(-252);
                            }
                            return;
                        }
                        // While the finger is down, or on release, inside the column, the row
                        // under it becomes current; only the first six slots are tested, and the
                        // hover sound plays once per newly entered row.
                        if (pressX > columnLeft && pressX < columnRight && isTouching
                                || lastX > columnLeft && lastX < columnRight) {
                            for (int row = 0; row < 6; row++) {
                                if (pressY > rowBounds[row] && pressY < rowBounds[row + 1] && isTouching
                                        || lastY > rowBounds[row] && lastY < rowBounds[row + 1]) {
                                    currentRow = row + baseIndex;
                                    selectionChanged = true;
                                    if (lastHoveredRow != currentRow) {
                                        playSound(14);
                                        lastHoveredRow = currentRow;
                                    }
                                }
                            }
                        }
                        if (lastY > rowBounds[rowSlot] && lastY < rowBounds[rowSlot + 1] && lastX > columnLeft
                                && lastX < columnRight) {
                            if (!popupClosed) {
                                keyPressed(-252);
                            }
                            return;
                        }
                        if (!inputLocked) {
                            handleMainMenuInput();
                        }
                        break;
                    }
                    case 101:
                        // gameState 101 tests each button as a press first, which highlights it
                        // and asks for two repaint frames, then as a tap, which selects its row
                        // and sends -252. Every hit leaves the switch, so the first matching
                        // rectangle in this order wins; the main buttons map to rows 0, 2, 3, 4, 5
                        // and 8.
                        buttonPressed = false;
                        if (isPressedIn(5, 35, 180, 80)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            cursorOffset = 0;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(5, 116, 180, 96)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 2;
                            cursorOffset = 2;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 35, 128, 66)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 3;
                            cursorOffset = 3;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 168, 128, 44)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 4;
                            cursorOffset = 4;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(186, 103, 128, 63)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 5;
                            cursorOffset = 5;
                            buttonPressed = true;
                            break;
                        }
                        if (isPressedIn(275, 0, 45, 30)) {
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 8;
                            cursorOffset = 8;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(5, 35, 180, 80)) {
                            currentRow = 0;
                            cursorOffset = 0;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 35, 128, 66)) {
                            currentRow = 3;
                            cursorOffset = 3;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(5, 116, 180, 96)) {
                            currentRow = 2;
                            cursorOffset = 2;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 168, 128, 44)) {
                            currentRow = 4;
                            cursorOffset = 4;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(186, 103, 128, 63)) {
                            currentRow = 5;
                            cursorOffset = 5;
                            keyPressed(-252);
                            break;
                        }
                        // The bottom corner buttons are tested after the main taps, map to rows 7
                        // and 6, and set leftKeyHover or rightKeyHover while held.
                        if (isPressedIn(0, 205, 65, 35)) {
                            currentRow = 7;
                            cursorOffset = 7;
                            leftKeyHover = true;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(0, 205, 65, 35)) {
                            currentRow = 7;
                            cursorOffset = 7;
                            keyPressed(-252);
                            break;
                        }
                        if (isPressedIn(265, 200, 55, 40)) {
                            currentRow = 6;
                            cursorOffset = 6;
                            rightKeyHover = true;
                            buttonPressed = true;
                            break;
                        }
                        if (isTappedIn(265, 200, 55, 40)) {
                            currentRow = 6;
                            cursorOffset = 6;
                            keyPressed(-252);
                            break;
                        }
                        if (isTappedIn(275, 0, 45, 30)) {
                            currentRow = 8;
                            cursorOffset = 8;
                            keyPressed(-252);
                            break;
                        }
                        // No button is under the finger, so the highlight and both corner hover
                        // flags are dropped instead of lingering from an earlier frame.
                        needsUpdate = false;
                        rightKeyHover = false;
                        leftKeyHover = false;
                        break;
                    case 102: {
                        // Lists longer than six entries show four rows and get scroll arrows;
                        // shorter lists show every row, so visibleRows equals itemTotal and the
                        // arrow block is skipped.
                        int rowWidth = listWidth - 30;
                        int visibleRows = itemTotal > 6 ? 4 : itemTotal;
                        if (visibleRows != itemTotal) {
                            previousRow = currentRow;
                            upArrowHover = false;
                            downArrowHover = false;
                            needsUpdate = false;
                            // Scrolling wraps: the up arrow at scroll 0 jumps to itemTotal - 5 and
                            // the down arrow at itemTotal - 5 jumps back to 0, so with 9 items
                            // listScroll runs 0 to 4.
                            if (isPressedIn(180, 18, 60, 30)) {
                                upArrowHover = true;
                            } else if (isTappedIn(180, 18, 60, 30)) {
                                if (listScroll > 0) {
                                    playSound(14);
                                    listScroll--;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                } else {
                                    playSound(14);
                                    listScroll = itemTotal - 5;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                }
                            } else if (isPressedIn(180, 158, 60, 30)) {
                                downArrowHover = true;
                            } else if (isTappedIn(180, 158, 60, 30)) {
                                if (listScroll < itemTotal - 5) {
                                    playSound(14);
                                    listScroll++;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                } else {
                                    playSound(14);
                                    listScroll = 0;
                                    selectionChanged = true;
                                    buttonPressed = false;
                                    needsUpdate = true;
                                    repaintFrames = 2;
                                }
                            }
                        }
                        // First row Y depends on playMode and the screen that led here: 91 by
                        // default, or in playMode 0 either 73 after state 120 or 45 otherwise;
                        // rows are 29 pixels apart.
                        int rowY = 91;
                        if (playMode == 0) {
                            if (previousState == 120) {
                                rowY = 73;
                            } else {
                                rowY = 45;
                            }
                        }
                        boolean rowHit = false;
                        boolean decrease = false;
                        boolean increase = false;
                        int row = 0;
                        // A press highlights the row under the finger and stops; a tap selects the
                        // row and also checks whether it landed on the left or right arrow in it.
                        // The arrow boxes start 5 pixels above the row and are 30 + lineHeight - 7
                        // tall, e.g. 35 tall for a lineHeight of 12.
                        while (row < visibleRows) {
                            if (isPressedIn(30, rowY, rowWidth, 22)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = row + listScroll;
                                break;
                            }
                            if (!isTappedIn(30, rowY, rowWidth, 22)) {
                                rowY += 29;
                                row++;
                                continue;
                            }
                            int arrowHeight = 30 + lineHeight - 7;
                            if (isTappedIn(123, rowY - 5, 60, arrowHeight)) {
                                decrease = true;
                                increase = false;
                            } else if (isTappedIn(231, rowY - 5, 60, arrowHeight)) {
                                increase = true;
                                decrease = false;
                            }
                            currentRow = row + listScroll;
                            rowHit = true;
                            break;
                        }
                        // A tapped arrow steps the value of the selected row by one and wraps it
                        // with wrapIndex: levelIndex over 5, gameMode over 6, levelOffset over 2,
                        // difficultyIndex over 7, difficultyLevel over 4, bonusLevel over 3,
                        // cardBudget over 5 and activeRow over 6, while row 7 toggles isAutoAim.
                        // Only the first two rows save a change.
                        if (rowHit) {
                            if (currentRow == 0) {
                                int oldLevelIndex = levelIndex;
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --levelIndex;
                                    } else {
                                        value = ++levelIndex;
                                    }
                                    levelIndex = wrapIndex(value, 5);
                                }
                                // Compared with the value from before the step, so saving happens
                                // only when wrapping leaves a different index.
                                if (oldLevelIndex != levelIndex) {
                                    syncSaveData(true);
                                }
                            }
                            if (currentRow == 1) {
                                int oldGameMode = gameMode;
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --gameMode;
                                    } else {
                                        value = ++gameMode;
                                    }
                                    gameMode = wrapIndex(value, 6);
                                }
                                if (oldGameMode != gameMode) {
                                    syncSaveData(true);
                                }
                            } else if (currentRow == 2) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --levelOffset;
                                    } else {
                                        value = ++levelOffset;
                                    }
                                    levelOffset = wrapIndex(value, 2);
                                }
                            } else if (currentRow == 3) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --difficultyIndex;
                                    } else {
                                        value = ++difficultyIndex;
                                    }
                                    difficultyIndex = wrapIndex(value, 7);
                                }
                            } else if (currentRow == 4) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --difficultyLevel;
                                    } else {
                                        value = ++difficultyLevel;
                                    }
                                    difficultyLevel = wrapIndex(value, 4);
                                }
                            } else if (currentRow == 5) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --bonusLevel;
                                    } else {
                                        value = ++bonusLevel;
                                    }
                                    bonusLevel = wrapIndex(value, 3);
                                }
                            } else if (currentRow == 6) {
                                if (decrease || increase) {
                                    int value;
                                    if (decrease) {
                                        value = --cardBudget;
                                    } else {
                                        value = ++cardBudget;
                                    }
                                    cardBudget = wrapIndex(value, 5);
                                }
                            } else if (currentRow == 7) {
                                if (decrease || increase) {
                                    isAutoAim = !isAutoAim;
                                }
                            } else if (currentRow == 8 && (decrease || increase)) {
                                int value;
                                if (decrease) {
                                    value = --activeRow;
                                } else {
                                    value = ++activeRow;
                                }
                                activeRow = wrapIndex(value, 6);
                            }
                        }
                        // The shared menu handler runs after any change made here, whether or not
                        // a row was tapped.
                        handleMainMenuInput();
                        break;
                    }
                    case 103:
                        // gameState 103 keeps repainting while the close button is hovered or the
                        // dialog is open.
                        if (!closeHover && !dialogOpen) {
                            needsUpdate = false;
                        } else {
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        if (hasPendingTap()) {
                            handleTouchEnd();
                        }
                        // With the list shown, its four rows start at y 87 and are 26 apart; a
                        // release on a row confirms it with a full key press and release, but only
                        // in playMode 2 or with a non-zero saveSlot.
                        if (listShown) {
                            for (int row = 0; row < 4; row++) {
                                if (inRect(lastX, lastY, 23, 87 + row * 26, 274, 20) && (playMode == 2 || saveSlot != 0)) {
                                    // Counts taps on rows; the third one while secretEnabled sets
                                    // tripleTapped and restarts the count, and a press on a
                                    // different row sets the count back to 1.
                                    if (++tapCount == 3 && secretEnabled) {
                                        tripleTapped = true;
                                        tapCount = 0;
                                    }
                                    selectionChanged = true;
                                    keyPressed(-252);
                                    keyReleased(-252);
                                    // The history update and sound come after the synthetic key so
                                    // they follow the confirmed state; returning ends touch
                                    // handling for this call.
                                    updateTouchHistory();
                                    playSound(3);
                                    return;
                                }
                                // The press box is wider (x 20, width 280) than the release box.
                                // In playMode 2 the selection wraps modulo 16 from firstVisible;
                                // otherwise it moves only with a non-zero saveSlot and to a
                                // different row.
                                if (inRect(pressX, pressY, 20, 87 + row * 26, 280, 20)) {
                                    if (playMode == 2) {
                                        listSelection = (row + firstVisible) % 16;
                                        selectionChanged = true;
                                        return;
                                    }
                                    if (listSelection != row && saveSlot != 0) {
                                        tapCount = 1;
                                        listSelection = row;
                                        selectionChanged = true;
                                        repaintFrames = 2;
                                        return;
                                    }
                                }
                            }
                            // The top-left soft key highlights while pressed and sends -246 when
                            // tapped.
                            if (isPressedIn(0, 0, keyWidth, keyHeight)) {
                                backKeyHover = true;
                                playSound(3);
                                break;
                            }
                            if (isTappedIn(0, 0, keyWidth, keyHeight)) {
                                keyPressed(-246);
                            }
                            break;
                        }
                        // Without the list, the bottom-right key confirms with -252; confirmSilent
                        // suppresses its sound.
                        confirmKeyHover = false;
                        if (isPressedIn(rightKeyX, rightKeyY, keyWidth, keyHeight)) {
                            confirmKeyHover = true;
                        } else if (isTappedIn(rightKeyX, rightKeyY, keyWidth, keyHeight)) {
                            if (!confirmSilent) {
                                playSound(3);
                            }
                            keyPressed(-252);
                            break;
                        }
                        // Cells are 32 pixels apart horizontally and 21 vertically, starting at x
                        // 83 and y 49 + gridTopOffset, each hit-tested as 30 by 19. Column 2, row
                        // 1 sits at x 147, y 100 with the default offset, or at x 97 when shifted.
                        for (int tableBlock = 0; tableBlock < 6; tableBlock++) {
                            for (int tableColumn = 0; tableColumn < 5; tableColumn++) {
                                byte code = codeTables[boardIndex][tableColumn + tableBlock * 5];
                                boolean hidden;
                                if (playMode != 0) {
                                    hidden = code >= 43 && code < 52;
                                } else {
                                    hidden = false;
                                }
                                // Empty cells and, outside playMode 0, codes 43 to 51 are skipped,
                                // so neither can ever be picked.
                                if (code != -1 && !hidden) {
                                    int cellX = 8 + (tableColumn << 5) + 75;
                                    int cellY = 25 + gridTopOffset + tableBlock * 21 + 24;
                                    if (playMode != 0 || gridShifted) {
                                        cellX -= 50;
                                    }
                                    if (isPressedIn(cellX, cellY, 30, 19) || isTappedIn(cellX, cellY, 30, 19)) {
                                        selectionChanged = true;
                                        repaintFrames = 2;
                                        selectedGridColumn = tableColumn;
                                        selectedGridRow = tableBlock;
                                        // When loaded, the pick always fills slot 0 and menuCursor
                                        // moves to 1; if both playerChoices are equal afterwards,
                                        // slot 1 is selected again with its own code and
                                        // menuCursor returns to 0.
                                        if (loaded) {
                                            loadUnit(0, codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5], activeSide);
                                            teamOrder[0] = codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5];
                                            menuCursor = 1;
                                            if (playerChoices[0] == playerChoices[1]) {
                                                menuCursor = 0;
                                                loadUnit(1, teamOrder[1], 0);
                                            }
                                            if (lastTeamOrder[0] != teamOrder[0]) {
                                                lastTeamOrder[0] = teamOrder[0];
                                                playSound(14);
                                            }
                                            // This break leaves only the column loop; the
                                            // remaining grid rows are still tested.
                                            break;
                                        }
                                        loadUnit(activeSide, codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5], activeSide);
                                        teamOrder[activeSide] = codeTables[boardIndex][selectedGridColumn + selectedGridRow * 5];
                                        if (lastTeamOrder[activeSide] != teamOrder[activeSide]) {
                                            lastTeamOrder[activeSide] = teamOrder[activeSide];
                                            playSound(14);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // gameState 104 picks row 1 or 0 by which side box is pressed, and playerIsHome
                    // swaps which side gives row 1.
                    case 104:
                        if (confirmPending) {
                            return;
                        }
                        if (isPressedIn(5, 88, 100, 30)) {
                            if (!playerIsHome) {
                                currentRow = 1;
                            } else {
                                currentRow = 0;
                            }
                        } else if (isPressedIn(215, 88, 100, 30)) {
                            if (playerIsHome) {
                                currentRow = 1;
                            } else {
                                currentRow = 0;
                            }
                        }
                        handleMainMenuInput();
                        break;
                    case 105:
                        if (confirmPending) {
                            return;
                        }
                        // gameState 105 has two option boxes 35 pixels apart; a press selects one
                        // and asks for a repaint, and a miss on the first clears needsUpdate
                        // before the second is tested.
                        for (int option = 0; option < 2; option++) {
                            if (isPressedIn(110, 120 + option * 35 + 7, 200, 30)) {
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = option;
                                break;
                            }
                            needsUpdate = false;
                        }
                        if (!inputLocked) {
                            handleMainMenuInput();
                        }
                        break;
                    case 106:
                        // The report's tab bar (drawTabBar) takes its taps as the other tab bars do.
                        handleSubTabInput();
                        // gameState 106: once popupClosed is set, the close box sends -244 and any
                        // other tap above the soft-key strip sends -246.
                        if (popupClosed) {
                            closeHover = false;
                            if (isPressedIn(265, 27, 45, 35)) {
                                closeHover = true;
                                break;
                            }
                            if (isTappedIn(265, 27, 45, 35)) {
                                keyPressed(-244);
                            } else if (isTappedIn(0, 0, 320, 240 - softKeyHeight)) {
                                keyPressed(-246);
                            }
                        }
                        // When handleMenuButtons leaves popupState at 2, the popup is marked
                        // closed and -246 is sent; any other state sets the flag back to false for
                        // the next call.
                        handleMenuButtons();
                        if (popupState == 2) {
                            popupClosed = true;
                            keyPressed(-246);
                            break;
                        }
                        popupClosed = false;
                        break;
                    case 112:
                    case 115:
                    case 123:
                    case 147:
                    case 149:
                        break;
                    case 113:
                        // Holding anywhere in the text area doubles textScrollSpeed from 2 to 4;
                        // the next call without a press restores 2.
                        if (inRect(pressX, pressY, 0, 10, 320, 210)) {
                            textScrollSpeed = 4;
                            break;
                        }
                        textScrollSpeed = 2;
                        break;
                    case 114:
                    case 126: {
                        // The tab bar's taps read the round as activeCount, as its drawer does.
                        int category = activeCount;
                        activeCount = consecutiveWins;
                        handleTabInput();
                        activeCount = category;
                        // longList is true when half of scrollLimit (or 4 in playMode 1) is above
                        // 8, or when saveSlot is 4; a scrollLimit of 20 gives 10 and so a long
                        // list.
                        boolean longList = !((playMode == 1 ? 4 : scrollLimit >> 1) <= 8 && saveSlot != 4);
                        // The arrows work only with at least one active entry and either a win
                        // streak above 0 or a save present.
                        boolean canScroll = activeCount > 0 && (consecutiveWins > 0 || hasSave);
                        upArrowHover = false;
                        downArrowHover = false;
                        if (!canScroll) {
                            if (longList && (pendingUp || pendingDown) || closeHover || dialogOpen || pendingRight || !pendingLeft) {}
                            break;
                        }
                        // Down arrow at y 193, up arrow at y 41 in the same column; a tap sends
                        // -254 or -253 just like the directional keys.
                        if (isPressedIn(40, 193, 60, 25)) {
                            downArrowHover = true;
                        } else if (isPressedIn(40, 41, 60, 25)) {
                            upArrowHover = true;
                        }
                        if (isTappedIn(40, 193, 60, 25)) {
                            playSound(14);
                            buttonPressed = false;
                            keyPressed(-254);
                            needsUpdate = true;
                            repaintFrames = 2;
                            break;
                        }
                        if (isTappedIn(40, 41, 60, 25)) {
                            playSound(14);
                            buttonPressed = false;
                            keyPressed(-253);
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        break;
                    }
                    case 116:
                        int shownCategory = activeCount;
                        activeCount = consecutiveWins;
                        handleTabInput();
                        activeCount = shownCategory;
                        break;
                    case 119:
                        if (inRect(pressX, pressY, 0, 35, 320, 160)) {
                            textScrollSpeed = 4;
                        } else {
                            textScrollSpeed = 2;
                        }
                        handleSubTabInput();
                        break;
                    case 120:
                        // gameState 120 with hasBonus: the small top-right box is highlighted
                        // while pressed and, when tapped, opens state 139 after storing 120 in
                        // previousState, which state 102 reads when placing its rows.
                        if (hasBonus) {
                            if (isPressedIn(220, 30, 45, 25)) {
                                highlightFlag = 1;
                            } else {
                                highlightFlag = 0;
                            }
                            if (isTappedIn(220, 30, 45, 25)) {
                                playSound(3);
                                dialogShown = true;
                                selectionChanged = true;
                                previousState = 120;
                                setScreen(139);
                            }
                        }
                        previousRow = currentRow;
                        upArrowHover = false;
                        downArrowHover = false;
                        if (!closeHover && !dialogOpen) {
                            needsUpdate = false;
                        } else {
                            needsUpdate = true;
                            repaintFrames = 2;
                        }
                        // Scroll and row are wrapped into range: a negative scroll jumps to
                        // itemTotal - 5, one past the end goes back to 0 with the row, and with 8
                        // items a currentRow of -1 becomes 7 and 8 becomes 0.
                        if (listScroll < 0) {
                            listScroll = itemTotal - 5;
                        } else if (listScroll > itemTotal - 5) {
                            listScroll = 0;
                            currentRow = 0;
                        }
                        if (currentRow < 0) {
                            currentRow = itemTotal - 1;
                        } else if (currentRow >= itemTotal) {
                            currentRow = 0;
                        }
                        scrollToCursor(5, itemTotal);
                        buttonPressed = false;
                        handleSubTabInput();
                        break;
                    case 121:
                        handleSubTabInput();
                        upArrowHover = false;
                        downArrowHover = false;
                        // Unless autoPlay is on, holding inside the list area speeds
                        // listScrollSpeed from 1 to 4.
                        if (!autoPlay2) {
                            if (isPressedIn(0, 45, 320, 140)) {
                                listScrollSpeed = 4;
                                break;
                            }
                            listScrollSpeed = 1;
                        }
                        break;
                    case 124:
                    case 139:
                        // States 124 and 139 share a two-button layout; taps are tested before
                        // presses, so the -252 confirm acts on the row chosen by presses on
                        // earlier frames, and the press checks then set row 0 or 1.
                        if (isTappedIn(40, 130, 110, 40)) {
                            keyPressed(-252);
                        } else if (isTappedIn(160, 130, 110, 40)) {
                            keyPressed(-252);
                        }
                        if (isPressedIn(40, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 0;
                            break;
                        }
                        if (isPressedIn(160, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 1;
                            break;
                        }
                        buttonPressed = false;
                        break;
                    case 129: {
                        // gameState 129: rows are 50 pixels apart from y 50 for saveGroup 0 (three
                        // rows) or 70 apart from y 70 otherwise (two rows); moving to a different
                        // row resets gameMode to 0 and levelIndex to 1.
                        int oldRow = currentRow;
                        if (saveGroup == 0) {
                            if (isPressedIn(10, 50, 190, 35)) {
                                if (currentRow != 0) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 0;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isPressedIn(10, 100, 190, 35)) {
                                if (currentRow != 1) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 1;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 50, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 0;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 100, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 1;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isPressedIn(10, 150, 190, 35)) {
                                if (currentRow != 2) {
                                    playSound(14);
                                }
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 2;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            } else if (isTappedIn(10, 150, 190, 35)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                currentRow = 2;
                                if (oldRow != currentRow) {
                                    gameMode = 0;
                                    levelIndex = 1;
                                }
                            }
                        } else if (isPressedIn(10, 70, 190, 35)) {
                            if (currentRow != 0) {
                                playSound(14);
                            }
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isPressedIn(10, 140, 190, 35)) {
                            if (currentRow != 1) {
                                playSound(14);
                            }
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 1;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isTappedIn(10, 70, 190, 35)) {
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 0;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        } else if (isTappedIn(10, 140, 190, 35)) {
                            buttonPressed = true;
                            needsUpdate = true;
                            repaintFrames = 2;
                            currentRow = 1;
                            if (oldRow != currentRow) {
                                gameMode = 0;
                                levelIndex = 1;
                            }
                        }
                        // saveSlot is currentRow in group 0 and currentRow + 3 otherwise, so group
                        // 1 rows 0 and 1 give slots 3 and 4; the matching record store is synced
                        // with a false flag before the settings are read.
                        int rowY = 75;
                        boolean changed = false;
                        boolean increase = false;
                        boolean decrease = false;
                        if (saveGroup == 0) {
                            saveSlot = currentRow;
                        } else {
                            saveSlot = currentRow + 3;
                        }
                        syncRecordStore(false, new StringBuffer().append("cl_sav").append(saveSlot).toString());
                        // A locked save with a win streak of 0 or more makes both setting rows
                        // read-only.
                        if (saveLocked && consecutiveWins >= 0) {
                            break;
                        }
                        // Two setting rows 75 pixels apart from y 75, each with a decrement box at
                        // x 210 and an increment box at x 275. Presses set bit setting or bit
                        // setting + 2 in arrowHoverMask, so pressing the increment of row 1 sets 1
                        // << 3 = 8.
                        for (int setting = 0; setting < 2; setting++) {
                            if (isPressedIn(210, rowY, 40, 30)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                arrowHoverMask |= 1 << setting;
                            } else if (isTappedIn(210, rowY, 40, 30)) {
                                increase = false;
                                decrease = true;
                                changed = true;
                            } else if (isPressedIn(275, rowY, 40, 30)) {
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                arrowHoverMask |= 1 << setting + 2;
                            } else if (isTappedIn(275, rowY, 40, 30)) {
                                increase = true;
                                decrease = false;
                                changed = true;
                            }
                            // changed stays true once a tap sets it, so the loop stops after the
                            // first tapped arrow; levelIndex wraps over 5 and gameMode over 6, and
                            // only a real change is saved.
                            if (changed) {
                                if (setting == 0) {
                                    int oldLevelIndex = levelIndex;
                                    if (increase || decrease) {
                                        int value;
                                        if (increase) {
                                            value = ++levelIndex;
                                        } else {
                                            value = --levelIndex;
                                        }
                                        levelIndex = wrapIndex(value, 5);
                                        playSound(14);
                                    }
                                    if (oldLevelIndex != levelIndex) {
                                        syncSaveData(true);
                                    }
                                    break;
                                }
                                if (setting == 1) {
                                    int oldGameMode = gameMode;
                                    if (increase || decrease) {
                                        int value;
                                        if (increase) {
                                            value = ++gameMode;
                                        } else {
                                            value = --gameMode;
                                        }
                                        gameMode = wrapIndex(value, 6);
                                        playSound(14);
                                    }
                                    if (oldGameMode != gameMode) {
                                        syncSaveData(true);
                                    }
                                    break;
                                }
                            }
                            rowY += 75;
                        }
                        break;
                    }
                    case 131:
                        // Same two-button pattern as states 124 and 139, with both buttons shifted
                        // 5 pixels right.
                        if (isTappedIn(45, 130, 110, 40)) {
                            keyPressed(-252);
                        } else if (isTappedIn(165, 130, 110, 40)) {
                            keyPressed(-252);
                        }
                        if (isPressedIn(45, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 0;
                            break;
                        }
                        if (isPressedIn(165, 130, 110, 40)) {
                            buttonPressed = true;
                            currentRow = 1;
                            break;
                        }
                        buttonPressed = false;
                        break;
                    case 148: {
                        // A pending notice takes the whole touch: its dismiss box highlights
                        // through confirmState and clears noticeShown when tapped.
                        if (noticeShown != 0) {
                            if (isPressedIn(125, 147, 70, 18)) {
                                confirmState = 1;
                            } else {
                                confirmState = 0;
                            }
                            if (isTappedIn(125, 147, 70, 18)) {
                                noticeShown = 0;
                                playSound(3);
                            }
                            return;
                        }
                        int tabX = 5;
                        if (!inMenu) {
                            if (isPressedIn(5, 30, 155, 22)) {
                                hoveredTab = 0;
                            } else if (isPressedIn(160, 30, 155, 22)) {
                                hoveredTab = 1;
                            } else {
                                hoveredTab = -1;
                            }
                            for (int tab = 0; tab < 2; tab++) {
                                // tabX grows as it goes: 5 for tab 0, then 5 + 155 = 160 for tab
                                // 1, matching the hover boxes above.
                                if (isTappedIn(tabX += tab * 155, 30, 155, 22)) {
                                    if (selectedTab != tab) {
                                        playSound(14);
                                    }
                                    if (!inMenu) {
                                        selectedTab = tab;
                                        // The shop draws and handles its tabs as menuChoice.
                                        menuChoice = tab;
                                    }
                                }
                            }
                        }
                        if (!inMenu) {
                            handleSubTabInput();
                        }
                        // Tab 0 leaves inMenu and hands the touch to handleSquadInput; tab 1 drops
                        // the press highlight and uses handleListInput.
                        if (selectedTab == 0) {
                            inMenu = false;
                            handleSquadInput();
                            break;
                        }
                        buttonPressed = false;
                        handleListInput();
                        break;
                    }
                    default: {
                        // Generic vertical menu: rows come from itemCountMax in state 101, from
                        // menuItemCount otherwise, and are fixed at 2 in state 129.
                        boolean shopMenu = gameState == 101;
                        int rows = shopMenu ? itemCountMax : menuItemCount;
                        needsUpdate = false;
                        if (gameState == 129) {
                            rows = 2;
                        }
                        int buttonX;
                        if (gameState == 139) {
                            buttonX = menuX - menuButtonWidth / 2;
                        } else if (gameState != 110) {
                            buttonX = menuX - 10;
                        } else {
                            buttonX = menuX;
                        }
                        if (gameState == 3) {
                            buttonX = menuX - 10;
                            itemY += 12;
                        }
                        int buttonWidth;
                        if (gameState == 3) {
                            buttonWidth = menuButtonWidth - 26;
                        } else {
                            buttonWidth = menuButtonWidth - 30;
                        }
                        int buttonHeight = menuButtonHeight;
                        // Short menus of under five rows start 30 pixels lower.
                        if (rows < 5) {
                            itemY += 30;
                        }
                        int item = 0;
                        while (item < rows) {
                            // State 3 lays buttons out in pairs: even items add 38 to Y and odd
                            // items share it, while X swings 155 right then back. With four rows
                            // the first pair sits at y 80 and the second at y 118, at menuX - 10
                            // and menuX + 145.
                            if (gameState == 3) {
                                if (hasBonus) {
                                    itemY += item % 2 == 0 ? item == 1 ? 40 : 38 : 0;
                                } else {
                                    itemY += item % 2 == 0 ? item == 1 ? 40 : 38 : 0;
                                }
                            } else {
                                // Other states place item n at itemBaseY + 35 * n minus the
                                // scroll, so with itemBaseY 60 and listScrollY 10 item 2 is at y
                                // 120.
                                itemY = itemBaseY + item * 35 - listScrollY;
                            }
                            buttonPressed = false;
                            if (gameState != 132 && gameState != 114 && gameState != 116
                                    && isPressedIn(buttonX, itemY, buttonWidth, buttonHeight)) {
                                // In state 101 scrollOffset is added so the row indexes the whole
                                // list, not the visible slot.
                                currentRow = item + (shopMenu ? scrollOffset : 0);
                                buttonPressed = true;
                                needsUpdate = true;
                                repaintFrames = 2;
                                if (gameState == 129 && saveGroup == 0 && currentRow != 0) {
                                    currentRow++;
                                }
                                break;
                            }
                            // A tap selects the item (except in 129, which keeps its row),
                            // confirms with -252 and plays sound 3 unless the state is 121.
                            if (gameState != 132 && gameState != 114 && gameState != 104 && gameState != 116
                                    && isTappedIn(buttonX, itemY, buttonWidth, buttonHeight)) {
                                if (gameState != 129) {
                                    currentRow = item + (shopMenu ? scrollOffset : 0);
                                }
                                keyPressed(-252);
                                if (gameState != 121) {
                                    playSound(3);
                                }
                            }
                            // In these states each following button starts 15 pixels further left,
                            // so the hit boxes step left down the list.
                            if (gameState == 137 || gameState == 131 || gameState == 129 || gameState == 146) {
                                buttonX -= 15;
                            }
                            if (gameState == 3) {
                                if (hasBonus) {
                                    buttonX += item % 2 == 0 ? 155 : -155;
                                } else {
                                    buttonX += item % 2 != 0 ? -155 : 155;
                                }
                            }
                            item++;
                        }
                        break;
                    }
                }
                // Pending directions become full press and release pairs; in state 103 without the
                // list, left and right use -250 and -249 instead of -255 and -244, and up wins
                // over down in the same call.
                if (pendingLeft) {
                    if (gameState == 103 && !listShown) {
                        keyPressed(-250);
                        keyReleased(-250);
                    } else {
                        keyPressed(-255);
                        keyReleased(-255);
                    }
                    pendingLeft = false;
                }
                if (pendingRight) {
                    if (gameState == 103 && !listShown) {
                        keyPressed(-249);
                        keyReleased(-249);
                    } else {
                        keyPressed(-244);
                        keyReleased(-244);
                    }
                    pendingRight = false;
                }
                if (pendingUp) {
                    keyPressed(-253);
                    keyReleased(-253);
                    pendingUp = false;
                } else if (pendingDown) {
                    keyPressed(-254);
                    keyReleased(-254);
                    pendingDown = false;
                }
                if (pendingBack) {
                    pendingBack = false;
                    break;
                }
                if (pendingSelect) {
                    pendingSelect = false;
                }
                break;
            case 4:
                // Scene touch starts each call with the bottom-right highlight off; it comes back
                // on only while that corner is pressed.
                isHighlighted = false;
                // Before the game is initialized, modes 5, 6 and 7 reset the scene zone to its
                // start zone on every call.
                if (!GameState.initialized && (GameState.mode == 7 || GameState.mode == 5 || GameState.mode == 6)) {
                    Unit.zone = Unit.startZone;
                }
                if (isPressedIn(205, 190, 115, 50)) {
                    isHighlighted = true;
                }
                // In modes 11 to 13 the top-left box leaves the area: a tap stops sound, ignoring
                // any failure, loads area 2, plays a sound and ends scene handling for this call.
                if (GameState.mode == 11 || GameState.mode == 12 || GameState.mode == 13) {
                    buttonPressed = false;
                    if (isPressedIn(0, 2, 80, 30)) {
                        buttonPressed = true;
                        break;
                    }
                    if (isTappedIn(0, 2, 80, 30)) {
                        buttonPressed = true;
                        GameState.skipIntro();
                        try {
                            stopSound();
                        } catch (Exception ignored) {}
                        GameState.setMode(2, GameState.kickOffSide, 0, 1536);
                        playSound(14);
                        break;
                    }
                }
                // A release anywhere confirms with -252 in modes 11 to 13 and 9 when input is not
                // blocked and subMode is not 1; mode 1 skips the press half.
                if (inRect(lastX, lastY, 0, 0, 320, 240)
                        && (GameState.mode == 11 || GameState.mode == 12 || GameState.mode == 13 || GameState.mode == 9 && (GameState.mode != 1 || GameState.subPhase != 0))
                        && !isInputBlocked() && GameState.subPhase != 1) {
                    if (GameState.mode != 1) {
                        keyPressed(-252);
                    }
                    keyReleased(-252);
                    if (GameState.mode == 12 && GameState.phaseTicks < 300) {
                        playSound(3);
                    } else if (GameState.mode == 9 && levelType == 2 && GameState.phaseTicks > 54) {
                        playSound(14);
                    }
                }
                touchHalfWidth = 45;
                touchBelow = 20;
                touchAbove = 65;
                // Actor slots 1 to 10 are projected and hit-tested with a box 90 wide centred on
                // the actor, from 65 above to 20 below its point; modes 3 and 4 select the actor,
                // other modes activate it.
                for (int actorIndex = 1; actorIndex < 11; actorIndex++) {
                    if (GameState.userTeam.units[actorIndex] != null && (GameState.userTeam.possessionState == -1 && Unit.controlledUnit != null
                            || GameState.mode == 4 || GameState.mode == 3)) {
                        worldToScreen(GameState.userTeam.units[actorIndex].worldX, GameState.userTeam.units[actorIndex].worldY,
                                GameState.userTeam.units[actorIndex].worldZ);
                        if (inRect(pressX, pressY, selectedIndex - cameraX2 - touchHalfWidth, screenY - cameraY2 - touchAbove,
                                2 * touchHalfWidth, touchAbove + touchBelow)) {
                            if (GameState.mode != 4 && GameState.mode != 3) {
                                GameState.userTeam.units[actorIndex].activate();
                            } else {
                                GameState.passTarget = GameState.userTeam.units[actorIndex];
                            }
                        }
                    }
                }
                anchorX = playerScreenX;
                anchorY = playerScreenY + 8;
                // In mode 0 each call with the finger down outside the top-left soft key adds a
                // hold frame and requests a walk; touching the soft key resets both.
                if (Unit.controlledUnit != null && GameState.mode == 0 && (menuMode != 6 || GameState.lessonId != 33)
                        && inRect(pressX, pressY, 0, 0, 320, 240) && !GameState.cutscene) {
                    if (inRect(pressX, pressY, 0, 0, keyWidth, keyHeight)) {
                        holdCount = 0;
                        moveToTouch = false;
                    } else {
                        holdCount++;
                        moveToTouch = true;
                    }
                }
                // A short tap on the marker (box 90 by 45 centred on it, judged by the drag start
                // after the finger lifts) sends -245 and cancels walking, except in modes 5 to 7.
                if (markerVisible && inRect(aiMinX, aiMinY, markerX - touchHalfWidth, markerY - (touchHalfWidth >> 1),
                        touchHalfWidth << 1, touchHalfWidth) && !isTouching && GameState.mode != 6 && GameState.mode != 7
                        && GameState.mode != 5 && holdCount <= 1) {
                    holdCount = 0;
                    keyPressed(-245);
                    moveToTouch = false;
                }
                // Walking is cancelled when the player already stands on the target outside mode
                // 0, during a cutscene or auto play, while the level state is -1, or while input
                // is blocked.
                if (Unit.controlledUnit != null && GameState.mode != 0 && targetX == Unit.controlledUnit.worldX && targetY == Unit.controlledUnit.worldY
                        || GameState.cutscene || autoPlay2 || GameState.userTeam.possessionState == -1 || isInputBlocked()) {
                    moveToTouch = false;
                }
                // Modes 4 to 7 anchor on the camera target instead, refreshing playerScreenX and
                // playerScreenY from it.
                if (GameState.mode == 5 || GameState.mode == 4 || GameState.mode == 7 && GameState.subPhase > 5 || GameState.mode == 6) {
                    worldToScreen(cameraTargetX, cameraTargetY, 0);
                    playerScreenX = selectedIndex - cameraX2;
                    playerScreenY = screenY - cameraY2;
                    anchorX = playerScreenX;
                    anchorY = playerScreenY + 15;
                }
                // A touch on the player itself (box 45 wide, 85 tall) within the first hold frame
                // is a tap on the player, not a walk.
                if (holdCount < 2 && inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove,
                        touchHalfWidth, touchAbove + touchBelow)) {
                    holdCount = 0;
                    moveToTouch = false;
                }
                // A touch on the player, or a press in one of three boxes along the bottom right
                // from x 203, 243 and 283, fires the context action that the mode chooses below.
                if ((Unit.ballCarrier != null || Unit.controlledUnit != null)
                        && (inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                touchAbove + touchBelow) && isTouching
                        || inRect(pressX, pressY, 283, 191, 323, 48) || inRect(pressX, pressY, 243, 191, 283, 48)
                        || inRect(pressX, pressY, 203, 191, 243, 48))
                        && GameState.userTeam != null) {
                    if (GameState.mode != 5 && GameState.mode != 6) {
                        // Mode 7 toggles subMode between 6 and 9 on a bottom-box press or a long
                        // hold, flipping alternateView and sending -251 or -245; a short touch on
                        // the player sends -245 instead.
                        if (GameState.mode == 7) {
                            if (!inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                    touchAbove + touchBelow) || !isTouching || holdCount > 1) {
                                if (GameState.offersShotOptions()) {
                                    if (GameState.subPhase == 6) {
                                        GameState.setSubPhase(9);
                                        keyPressed(-251);
                                        alternateView = true;
                                        GameState.pickRestartPassTarget();
                                    } else if (GameState.subPhase == 9) {
                                        keyPressed(-245);
                                        GameState.setSubPhase(6);
                                        alternateView = false;
                                    }
                                }
                            } else {
                                holdCount = 0;
                                keyPressed(-245);
                                moveToTouch = false;
                            }
                        } else if (barActive && !isDialogActive()) {
                            // With the bar active and no dialog, a short touch sends -251, except
                            // that a touch on the player during auto play or in mode 8 sends
                            // nothing.
                            if (holdCount <= 1) {
                                holdCount = 0;
                                if (!inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove,
                                        touchHalfWidth, touchAbove + touchBelow) || !isTouching || !autoPlay2 && GameState.mode != 8) {
                                    keyPressed(-251);
                                }
                                moveToTouch = false;
                            }
                        } else if (canInteract() && GameState.mode != 7 && GameState.mode != 5 && GameState.mode != 6) {
                            if (holdCount <= 1) {
                                holdCount = 0;
                                keyPressed(-251);
                                moveToTouch = false;
                            }
                        } else if (GameState.userTeam.possessionState == 1) {
                            holdCount = 0;
                            if (Unit.ballCarrier == null && Unit.controlledUnit != null) {
                                keyPressed(-251);
                            } else {
                                keyPressed(-245);
                            }
                            moveToTouch = false;
                        }
                    } else if (inRect(pressX, pressY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                            touchAbove + touchBelow) && isTouching && holdCount <= 1) {
                        holdCount = 0;
                        keyPressed(-245);
                        moveToTouch = false;
                    }
                }
                // When the target's info kind is 0, releasing on the player after a short touch
                // sends a full -252 press and release.
                if (Unit.ballCarrier != null && Unit.ballCarrier.team.kind == 0
                        && inRect(lastX, lastY, anchorX - (touchHalfWidth >> 1), anchorY - touchAbove, touchHalfWidth,
                                touchAbove + touchBelow) && !isTouching && holdCount <= 1) {
                    holdCount = 0;
                    keyPressed(-252);
                    keyReleased(-252);
                    moveToTouch = false;
                }
                // Mode 4: a tap on the second anchor or a press in the bottom-right block sends
                // -251 when the player holds no item (holdingBall 0) and -252 otherwise.
                if (GameState.mode == 4) {
                    if (inRect(aiMinX, aiMinY, otherAnchorX - touchHalfWidth, otherAnchorY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && !isTouching
                            || inRect(pressX, pressY, 203, 191, 117, 48)) {
                        if (Unit.controlledUnit != null && Unit.controlledUnit.holdingBall == 0) {
                            keyPressed(-251);
                        } else {
                            keyPressed(-252);
                        }
                        moveToTouch = false;
                    }
                } else {
                    if ((touchState == 1 || GameState.mode != 0) && !confirmKeyHover) {
                        // At stage 0, mode 2 turns any tap into -252 and returns at once; mode 1
                        // turns a press into -252 and plays its sound only on the first held
                        // frame.
                        if (GameState.mode == 2 && GameState.activeTeam == 0 && isTappedIn(0, 0, 320, 240)) {
                            tapHeld = false;
                            isNavigating = true;
                            if (loaded) {
                                animFrame = 75;
                            }
                            keyPressed(-252);
                            return;
                        }
                        if (GameState.mode == 1 && GameState.activeTeam == 0 && isPressedIn(0, 0, 320, 240)) {
                            if (!tapHeld && menuMode != 6) {
                                playSound(14);
                            }
                            keyPressed(-252);
                            tapHeld = true;
                            break;
                        }
                    }
                    // Tapping the second anchor with a target sends -252 unless tapCooldown is
                    // still running; modes 1 and 2 restart the cooldown at 6, so repeated taps
                    // within six calls send no key.
                    if (Unit.ballCarrier != null && inRect(pressX, pressY, otherAnchorX - touchHalfWidth, otherAnchorY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && !isTouching) {
                        if (tapCooldown <= 0) {
                            keyPressed(-252);
                        }
                        if (GameState.mode == 2 || GameState.mode == 1) {
                            tapCooldown = 6;
                        }
                        moveToTouch = false;
                    }
                }
                // Only modes outside 1 to 8 track the target or focus on screen, and the target
                // wins over the focus.
                if (GameState.mode != 3 && GameState.mode != 1 && GameState.mode != 2 && GameState.mode != 5 && GameState.mode != 4 && GameState.mode != 8
                        && GameState.mode != 6 && GameState.mode != 7) {
                    if (Unit.ballCarrier != null || Unit.passReceiver != null) {
                        if (Unit.ballCarrier != null) {
                            worldToScreen(Unit.ballCarrier.worldX, Unit.ballCarrier.worldY, Unit.ballCarrier.worldZ);
                            focusScreenX = selectedIndex - cameraX2;
                            focusScreenY = screenY - cameraY2;
                        } else if (Unit.passReceiver != null) {
                            worldToScreen(Unit.passReceiver.worldX, Unit.passReceiver.worldY, Unit.passReceiver.worldZ);
                            focusScreenX = selectedIndex - cameraX2;
                            focusScreenY = screenY - cameraY2;
                        }
                    }
                    // Releasing on that box, or pressing the bottom-right block, marks
                    // targetTapped; a short touch is needed unless only a focus exists, and the
                    // -252 pair is sent only with the bar off and level state not 1.
                    if ((Unit.ballCarrier != null || Unit.passReceiver != null)
                            && (inRect(lastX, lastY, focusScreenX - touchHalfWidth, focusScreenY - touchAbove,
                                    2 * touchHalfWidth, touchAbove + touchBelow)
                            || inRect(pressX, pressY, 203, 191, 117, 48)) && !isTouching
                            && !GameState.locked && (holdCount <= 1 || Unit.ballCarrier == null && Unit.passReceiver != null)) {
                        holdCount = 0;
                        if (!barActive && GameState.userTeam.possessionState != 1) {
                            keyPressed(-252);
                            keyReleased(-252);
                        }
                        targetTapped = true;
                        moveToTouch = false;
                    }
                    // Pressing the action block with energy >> 8 under 40, i.e. raw energy below
                    // 10240, starts player action state 5, except during events 35, 36 and 38.
                    if (targetTapped && inRect(pressX, pressY, 203, 191, 117, 48) && Unit.controlledUnit != null
                            && Unit.controlledUnit.energy >> 8 < 40 && GameState.lessonId != 35 && GameState.lessonId != 36
                            && GameState.lessonId != 38) {
                        Unit.controlledUnit.action = 5;
                        Unit.controlledUnit.startAction();
                    }
                    if (targetTapped && inRect(pressX, pressY, focusScreenX - touchHalfWidth, focusScreenY - touchAbove,
                            2 * touchHalfWidth, touchAbove + touchBelow) && (Unit.ballCarrier != null || Unit.passReceiver != null)
                            && GameState.userTeam.possessionState == -1) {
                        keyPressed(-251);
                        moveToTouch = false;
                    }
                }
                // Both pads get the current camera offset before their positions are compared with
                // the touch below.
                GameObject.leftGoalNet.updateOnScreen(cameraX2, cameraY2);
                GameObject.rightGoalNet.updateOnScreen(cameraX2, cameraY2);
                // With the bar active outside mode 8, a press near either pad sends -251: 200 by
                // 190 starting 135 above the left pad, or 200 by 174 ending at the right pad's x.
                if ((inRect(pressX, pressY, GameObject.leftGoalNet.drawX - cameraX2, GameObject.leftGoalNet.drawY - cameraY2 - 135, 200, 190)
                        || inRect(pressX, pressY, GameObject.rightGoalNet.drawX - cameraX2 - 200, GameObject.rightGoalNet.drawY - cameraY2 - 134, 200, 174))
                        && GameState.userTeam != null && barActive && GameState.mode != 8) {
                    keyPressed(-251);
                    moveToTouch = false;
                }
                if (GameState.mode == 8) {
                    // Mode 8 uses 75 by 87 boxes beside the pads. When levelType is not 99 and
                    // Game.flipped, -244 comes from the box left of the right pad; otherwise from
                    // the box right of the left pad's first box or the box above-left of the right
                    // pad, which the -255 check also tests, so one press can send both.
                    if (levelType != 99 && GameState.penaltyAtLeft
                            ? inRect(pressX, pressY, GameObject.rightGoalNet.drawX - cameraX2 - 150, GameObject.rightGoalNet.drawY - cameraY2, 75, 87)
                            : inRect(pressX, pressY, GameObject.leftGoalNet.drawX - cameraX2 + 75, GameObject.leftGoalNet.drawY - cameraY2 - 43, 75, 87)
                            || inRect(pressX, pressY, GameObject.rightGoalNet.drawX - cameraX2 - 75, GameObject.rightGoalNet.drawY - cameraY2 - 87, 75, 87)) {
                        keyPressed(-244);
                    }
                    if (inRect(pressX, pressY, GameObject.leftGoalNet.drawX - cameraX2, GameObject.leftGoalNet.drawY - cameraY2 - 43, 75, 87)
                            || inRect(pressX, pressY, GameObject.rightGoalNet.drawX - cameraX2 - 75, GameObject.rightGoalNet.drawY - cameraY2 - 87, 75, 87)) {
                        keyPressed(-255);
                    }
                }
                if (Unit.controlledUnit != null) {
                    // Action states 2 to 6 fetch a fixed text entry and stop walking; states 3 and
                    // 4 do both only while the player is active, and state 2 picks its entry by
                    // whether the zone is below 3.
                    switch (Unit.controlledUnit.action) {
                        case 2:
                            if (Unit.zone < 3) {
                                if (Unit.controlledUnit.active) {
                                    getString(519);
                                }
                            } else if (Unit.controlledUnit.active) {
                                getString(523);
                            }
                            moveToTouch = false;
                            break;
                        case 3:
                            if (Unit.controlledUnit.active) {
                                getString(520);
                                if (GameState.mode == 8) {
                                    getString(521);
                                }
                                moveToTouch = false;
                            }
                            break;
                        case 4:
                            if (Unit.controlledUnit.active) {
                                getString(521);
                                moveToTouch = false;
                            }
                            break;
                        case 5:
                            getString(525);
                            moveToTouch = false;
                            break;
                        case 6:
                            getString(522);
                            moveToTouch = false;
                            break;
                        default:
                            break;
                    }
                }
                // In modes 5 to 7, outside subModes 9 and 10, the touch around the anchor picks
                // one of eight direction codes, first match wins. With the anchor at 160,160, the
                // top-left sector is x 0 to 114 and y 0 to 34, and the left sector continues from
                // y 35.
                if (GameState.subPhase != 10 && GameState.subPhase != 9 && (GameState.mode == 5 || GameState.mode == 7 || GameState.mode == 6)) {
                    if (dragX > 0 && dragY > 0) {
                        pressX = dragX;
                        pressY = dragY;
                    }
                    // Eight touch sectors around the player map to the direction keys.
                    if (inRect(pressX, pressY, 0, 0, anchorX - touchHalfWidth, anchorY - touchAbove - 3 * touchBelow)) {
                        keyPressed(-250);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, anchorY + 4 * touchBelow,
                            320 - anchorX - touchHalfWidth, 240 - touchAbove)) {
                        keyPressed(-247);
                    } else if (inRect(pressX, pressY, 0, anchorY - touchAbove - 3 * touchBelow, anchorX - touchHalfWidth,
                            touchAbove + 7 * touchBelow)) {
                        keyPressed(-255);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, anchorY - touchAbove - 3 * touchBelow,
                            320 - anchorX - touchHalfWidth, touchAbove + 7 * touchBelow)) {
                        keyPressed(-244);
                    } else if (inRect(pressX, pressY, 0, anchorY + 4 * touchBelow, anchorX - touchHalfWidth, 240 - anchorY)) {
                        keyPressed(-248);
                    } else if (inRect(pressX, pressY, anchorX - touchHalfWidth, anchorY + touchBelow, 2 * touchHalfWidth,
                            240 - touchAbove)) {
                        keyPressed(-254);
                    } else if (inRect(pressX, pressY, anchorX - touchHalfWidth, 0, 2 * touchHalfWidth, anchorY - touchAbove)) {
                        keyPressed(-253);
                    } else if (inRect(pressX, pressY, anchorX + touchHalfWidth, 0, 320 - anchorX - touchHalfWidth,
                            anchorY - touchAbove - 3 * touchBelow)) {
                        keyPressed(-249);
                    }
                }
                // A finished touch away from the player chooses between running and walking for
                // the next move, outside the modes that skip walking.
                if (Unit.controlledUnit != null && hasPendingTap()
                        && !inRect(pressX, pressY, anchorX - touchHalfWidth, anchorY - touchAbove, 2 * touchHalfWidth,
                                touchAbove + touchBelow)
                        && GameState.mode != 3 && GameState.mode != 1 && GameState.mode != 2 && GameState.mode != 5 && GameState.mode != 4
                        && GameState.mode != 8 && GameState.mode != 6 && GameState.mode != 7) {
                    if (tapDuration < 400L && dragX < 0 && Unit.controlledUnit.pathIndex == Unit.controlledUnit.pathLength) {
                        running = true;
                    } else {
                        running = false;
                    }
                }
                // The walk target is the drag point if there is one, otherwise the press point;
                // each is shifted by the camera and passed through projectScreenCoords, whose
                // result becomes targetX and targetY.
                if (screenState == 4 && Unit.controlledUnit != null && dragX != -1000) {
                    screenToCursorWorld(cameraX2 + dragX, cameraY2 + dragY);
                    targetX = cursorIndex;
                    targetY = tickCount;
                    touchWorldX = dragX + cameraX2;
                    touchWorldY = dragY + cameraY2;
                } else if (screenState == 4 && Unit.controlledUnit != null && pressX != -1000) {
                    screenToCursorWorld(cameraX2 + pressX, cameraY2 + pressY);
                    targetX = cursorIndex;
                    targetY = tickCount;
                    touchWorldX = pressX + cameraX2;
                    touchWorldY = pressY + cameraY2;
                }
                // A free player that is its own target or not the focus moves: with a target of
                // non-zero kind in mode 0 it follows the pointer plus its delta, otherwise a
                // pending touch walk goes to the touched point, otherwise mode 0 follows the
                // pointer. With levelType 99, pointer moves wait until currentTime passes
                // Game.blockUntil with no pointer delta.
                if (Unit.controlledUnit != null && !Unit.controlledUnit.busy && (Unit.ballCarrier == Unit.controlledUnit || Unit.passReceiver != Unit.controlledUnit)) {
                    if (Unit.ballCarrier != null && Unit.ballCarrier.team.kind != 0 && GameState.mode == 0) {
                        if (levelType == 99 && (startTime <= GameState.blockUntil || GameObject.ballObject.velX != 0
                                || GameObject.ballObject.velY != 0)) {
                            break;
                        }
                        Unit.controlledUnit.moveTo(GameObject.ballObject.worldX + GameObject.ballObject.velX, GameObject.ballObject.worldY + GameObject.ballObject.velY,
                                running);
                        break;
                    }
                    if (moveToTouch && !isInputBlocked()) {
                        Unit.controlledUnit.moveTo(targetX, targetY, running);
                        break;
                    }
                    if (Unit.ballCarrier == null && GameState.mode == 0 && (levelType != 99 || startTime > GameState.blockUntil
                            && GameObject.ballObject.velX == 0 && GameObject.ballObject.velY == 0)) {
                        Unit.controlledUnit.moveTo(GameObject.ballObject.worldX, GameObject.ballObject.worldY, running);
                    }
                    break;
                }
                // Otherwise the player follows the pointer when another actor is the target and
                // the player is the focus, or when there is no target and the pointer moved in a
                // mode outside 1 to 8.
                if (Unit.ballCarrier != null && Unit.controlledUnit != null && Unit.ballCarrier != Unit.controlledUnit && Unit.passReceiver == Unit.controlledUnit
                        || Unit.ballCarrier == null && Unit.controlledUnit != null && GameState.mode != 3 && GameState.mode != 1
                        && GameState.mode != 2 && GameState.mode != 5 && GameState.mode != 4 && GameState.mode != 8 && GameState.mode != 6
                        && GameState.mode != 7
                        && (GameObject.ballObject.velX != 0 || GameObject.ballObject.velY != 0 || GameObject.ballObject.velY != 0)) {
                    Unit.controlledUnit.moveTo(GameObject.ballObject.worldX, GameObject.ballObject.worldY, running);
                }
                break;
            case 8:
            case 10:
                // A tap plays sound 3 unless the music track is already playing, then blocks the
                // calling thread for 500 ms before sending -252.
                if (releasedOnScreen()) {
                    if (!isSoundPlaying() || !isInterruptingSound(coinCount2)) {
                        playSound(3);
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    keyPressed(-252);
                }
                break;
            default:
                break;
        }
        // The cooldown counts down once per call and stops at 0, so a target tap can send its key
        // again after six calls.
        if (tapCooldown > 0) {
            tapCooldown--;
        }
        // Post-decrement: with repaintFrames at 2 this call and the next force needsUpdate, and
        // the third call sees 0, takes it to -1 and resets it to 0.
        if (repaintFrames-- > 0) {
            needsUpdate = true;
        } else {
            repaintFrames = 0;
        }
        // Counts every call, whichever screen state handled the touch.
        frameCounter++;
    }

/*
 * Runs the per-frame work of the game screen: touch position tracking, the match clock, updating
 * game objects and HUD columns, a three-mode camera, drawing the tile map through a wrapping back
 * buffer, and reading numbered entries from chunked resource files. All of it runs on shared
 * static state, so the camera fields written by panTo, lockOnTarget and resetCamera are read later
 * by updateCamera, and drawMapAt draws from the camera position that updateCamera produced.
 * Resource reading needs loadResource to be called first; readBlock then seeks within the file by
 * tracking bytesRead, reopening the stream whenever it has to go backwards.
 */

    /**
     * isTouching reflects the count from earlier frames, so a touch must have been held more than
     * 3 frames before it counts; touchFrames is not reset here. The last, drag and AI positions
     * are cleared to the sentinel every call, so each must be reported again on the next frame.
     */
    private static void updateTouchHistory() {
        if (touchFrames > 3) {
            isTouching = true;
        } else {
            isTouching = false;
        }
        if (pressX != -1000) {
            ++touchFrames;
        }
        lastX = -1000;
        lastY = -1000;
        aiMinX = -1000;
        aiMinY = -1000;
        dragY = -1000;
        dragX = -1000;
    }

    /**
     * False when there is no focus unit; otherwise the focus unit's worldX passed through
     * playfield.offsetOf must be below -7.
     */
    private static boolean isFlickedLeft() {
        if (Unit.passReceiver != null && GameState.userTeam.offsetOf(Unit.passReceiver.worldX) < -7) {
            return true;
        }
        return false;
    }

    /**
     * Needs the focus unit's X offset above 10 and its Y offset outside -6 to 6, so a mostly
     * horizontal movement does not count.
     */
    private static boolean isSwipingRight() {
        if (Unit.passReceiver != null && GameState.userTeam.offsetOf(Unit.passReceiver.worldX) > 10 && (GameState.userTeam.offsetOf(Unit.passReceiver.worldY) > 6 || GameState.userTeam.offsetOf(Unit.passReceiver.worldY) < -6)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the point the touch animation aims at. A fresh touch becomes the anchor and resets
     * animOffset. A drag within 70 on both axes of that anchor overrides it and returns early,
     * leaving lastX unchanged; for example, with the anchor at (100,100) a drag at (150,130) is
     * taken, but one at (200,100) is not.
     */
    private static void updateTouchTargets() {
        animTotal = lastX;
        animDelay = lastY;
        animRepeat = lastX;
        animLoops = lastY;
        if (pressX != -1000 && pressY != -1000) {
            animRepeat = pressX;
            animLoops = pressY;
            animTotal = pressX;
            animDelay = pressY;
            animOffset = 0;
        }
        if (dragX != -1000 && dragY != -1000 && GameCanvas.abs(animRepeat - dragX) < 70 && GameCanvas.abs(animLoops - dragY) < 70) {
            animTotal = dragX;
            animDelay = dragY;
            ++animOffset;
            return;
        }
        // A release snaps back to the anchor when the drag lasted fewer than 50 frames and stayed
        // near it; otherwise it keeps the last aimed point.
        if (lastX != -1000 && lastY != -1000) {
            if (animOffset < 50 && GameCanvas.abs(animRepeat - lastX) < 70 && GameCanvas.abs(animLoops - lastY) < 70) {
                lastX = animRepeat;
                lastY = animLoops;
            } else {
                lastX = animTotal;
                lastY = animDelay;
            }
            animOffset = 0;
        }
    }

    /**
     * Prepares the next round: the clock restarts from zero elapsed time, and the round's limit is
     * built from a random bonus.
     */
    private static void nextRound() {
        ++gameMode3;
        elapsedMs = 0L;
        // Display offset for the round, matching the minutes added back at the end of
        // updateGameTimer.
        elapsedMinutes = gameMode3 == 2 ? 45 : (gameMode3 == 4 ? 15 : 0);
        cursorCol = 0;
        hasBonus2 = false;
        finished = false;
        bonusShown = false;
        coinOffset = 0;
        bonusMinutes = GameCanvas.randomRange(2, gameMode3 == 1 ? 3 : 5);
        if (levelOffset == 1 && playMode == 0 && !loaded) {
            bonusMinutes = 0;
        }
        elapsedSeconds = 0;
        // For example, round 1 with bonusMinutes 3 gives a limit of 48 minutes; rounds 3 and up
        // always get 15.
        timeLimit = gameMode3 <= 2 ? 45 + bonusMinutes : 15;
    }

    private static void updateGameTimer() {
        // The timer is redrawn only when the seconds have moved more than 14 from the last drawn
        // value or have wrapped to 0.
        if (cursorCol > lastSeconds + 14 || cursorCol == 0 || cursorCol + 14 < lastSeconds) {
            GameCanvas.drawTimer();
            lastSeconds = cursorCol;
        }
        // While paused by flashTimer or a non-zero phase, startMs is kept at the current time so
        // the paused span is never added to elapsedMs.
        if (flashTimer == 1 || GameState.mode != 0) {
            if (GameState.mode == 9 && (elapsedMinutes == timeLimit || elapsedMinutes >= 90 + bonusMinutes && GameState.phaseTicks >= 300) && !GameCanvas.isSoundPlaying()) {
                GameCanvas.playSound(11);
            }
            bestTime = 0L;
            bestScore = 0L;
            startMs = System.currentTimeMillis();
            return;
        }
        if (menuMode == 2 || menuMode == 6) {
            return;
        }
        if (gameMode3 == 99) {
            return;
        }
        if (!finished) {
            long now = System.currentTimeMillis();
            // When both are positive, bestScore milliseconds are added to startMs, so that span is
            // left out of the clock.
            if (bestTime > 0L && bestScore > 0L) {
                startMs += bestScore;
                bestTime = 0L;
                bestScore = 0L;
            }
            elapsedMs += now - startMs;
            startMs = now;
            // scale real time to game time, rounded down to 5 second steps
            cursorCol = (int)(5400L * elapsedMs / (long)timeLimit2);
            if (cursorCol % 5 != 0) {
                cursorCol -= cursorCol % 5;
            }
            elapsedMinutes = cursorCol / 60;
            cursorCol %= 60;
        }
        // Past the regular length, the remaining time is kept as a countdown. For example, limit
        // 48 at 46:20 gives bonusMinutes 2 and elapsedSeconds 40; a non-positive result clamps
        // both to 0.
        if (elapsedMinutes >= (gameMode3 <= 2 ? 45 : 15)) {
            hasBonus2 = true;
            bonusMinutes = timeLimit - elapsedMinutes;
            elapsedSeconds = (60 - cursorCol) % 60;
            if (elapsedSeconds == 0) {
                ++bonusMinutes;
            }
            if (bonusMinutes <= 0) {
                bonusMinutes = elapsedSeconds = 0;
            }
        }
        if (elapsedMinutes >= timeLimit) {
            GameCanvas.drawTimer();
            boolean endMatch = false;
            // The match may end at the limit when the hero is within 67584 of centre or phase is
            // 4. Beyond either side, it also depends on the facingLeft flags of the partner's and
            // companion's tiles, or on the lead tile in phase 3.
            if (GameObject.ballObject.worldX <= 67584 && GameObject.ballObject.worldX >= -67584 || GameState.mode == 4) {
                endMatch = true;
            } else if (GameObject.ballObject.worldX > 67584) {
                if (Unit.ballCarrier != null && !GameState.teams[Unit.ballCarrier.team.side].attacksRight && Unit.supportRunner != null && !GameState.teams[Unit.supportRunner.team.side].attacksRight || GameState.mode != 0 && GameState.mode == 3 && !GameState.teams[Unit.ballCarrier.team.side].attacksRight) {
                    endMatch = true;
                }
            } else if (GameObject.ballObject.worldX < -67584 && (Unit.ballCarrier != null && GameState.teams[Unit.ballCarrier.team.side].attacksRight && Unit.supportRunner != null && GameState.teams[Unit.supportRunner.team.side].attacksRight || GameState.mode != 0 && GameState.mode == 3 && GameState.teams[GameState.activeTeam].attacksRight)) {
                endMatch = true;
            }
            if (GameObject.ballMode == 6 || GameObject.ballMode == 10) {
                endMatch = true;
            }
            // Ending also needs either no partner and no spare, or a partner whose animStep is not
            // 13. Once finished is set, the clock stops recomputing and stays at the limit with 0
            // seconds.
            if (endMatch && (Unit.ballCarrier == null && Unit.keeperWithBall == null || Unit.ballCarrier != null && Unit.ballCarrier.action != 13)) {
                GameState.setMode(9, GameState.activeTeam, GameObject.ballObject.worldX, GameObject.ballObject.worldY);
                finished = true;
            }
            elapsedMinutes = timeLimit;
            cursorCol = 0;
        }
        // The round's display offset is added after all the comparisons above, which work in
        // round-local minutes. Each unfinished tick rebuilds elapsedMinutes from elapsedMs, and
        // once it is past the limit it is reset to timeLimit, so the offset does not pile up.
        if (gameMode3 == 2) {
            elapsedMinutes += 45;
        } else if (gameMode3 == 4) {
            elapsedMinutes += 15;
        }
        // HUD columns get the new minutes only in the first 15 seconds of each minute. The
        // visibility tests match the tick tests in updateGame, so hidden columns are skipped in
        // menu modes 2 and 6.
        if (cursorCol < 15) {
            if (menuMode == 4) {
                GameState.rivalTeam.goalkeeper.updateFatigue(elapsedMinutes);
                return;
            }
            for (int i = 10; i >= 0; --i) {
                if (menuMode != 6 || GameState.lessonId < 33 || GameState.userTeam.units[i].isHidden) {
                    GameState.userTeam.units[i].updateFatigue(elapsedMinutes);
                }
                if (menuMode != 2 && (menuMode != 6 || i == 0 || GameState.mode != 0 || GameState.lessonId >= 33 && i == 9)) {
                    GameState.rivalTeam.units[i].updateFatigue(elapsedMinutes);
                } else if (i == 0) {
                    GameState.rivalTeam.goalkeeper.updateFatigue(elapsedMinutes);
                }
            }
        }
    }

    /**
     * Objects update first, from the last to the first and only while lifeState is 0, then units.
     * Once GameState reports finished, only hero physics keep running; otherwise the frame, the
     * playfield, the overlay and the columns are refreshed before hero physics.
     */
    private static void updateGame() {
        for (int i = GameObject.objectCount - 1; i >= 0; --i) {
            GameObject obj;
            if ((obj = GameObject.objects[i]).layer != 0) continue;
            obj.stepPhysics();
        }
        Unit.updateAll();
        if (GameState.isFinished()) {
            GameObject.ballObject.updateState();
            return;
        }
        GameState.prepareFrame();
        GameState.userTeam.refresh();
        GameState.rivalTeam.refresh();
        for (int i = 10; i >= 0; --i) {
            if (menuMode != 6 || GameState.lessonId < 33 || GameState.userTeam.units[i].isHidden || GameState.lessonId == 40) {
                GameState.userTeam.units[i].tick();
            }
            if (menuMode != 2 && (menuMode != 6 || i == 0 || GameState.mode != 0 || GameState.lessonId >= 33 && i == 9)) {
                GameState.rivalTeam.units[i].tick();
            } else if (i == 0) {
                GameState.rivalTeam.goalkeeper.tick();
            }
        }
        GameObject.ballObject.updateState();
    }

    /**
     * Returns to automatic follow; instantCamera makes the next updateCamera jump to the target
     * instead of easing there.
     */
    public static void resetCamera() {
        cameraState = 0;
        instantCamera = true;
    }

    /**
     * returning must be set after panTo, because panTo clears it. When the pan arrives and
     * returnFrames more updates have passed, updateCamera switches to lock-on at cameraTarget.
     */
    public static void followTarget(GameObject target, int x, int y, int frames) {
        cameraTarget = target;
        returnFrames = frames;
        GameCanvas.panTo(false, x, y, 3, -1);
        returning = true;
    }

    public static void lockOnTarget(boolean instant, GameObject target) {
        cameraState = 1;
        instantCamera = instant;
        cameraTarget = target;
        followingTarget = false;
    }

    /**
     * Direction 0 to 7 moves the aim point 53 sideways and/or 20 vertically; -1 or any other value
     * leaves it as given. The point is turned into a top-left by subtracting half of a 320 by 240
     * view, then limited to 0..maxX and 0..maxY.
     */
    public static void panTo(boolean instant, int x, int y, int speed, int direction) {
        // shift the target point ahead in the given direction
        switch (direction) {
            case 0: {
                x -= 53;
                y -= 20;
                break;
            }
            case 1: {
                y -= 20;
                break;
            }
            case 2: {
                x += 53;
                y -= 20;
                break;
            }
            case 3: {
                x += 53;
                break;
            }
            case 4: {
                x += 53;
                y += 20;
                break;
            }
            case 5: {
                y += 20;
                break;
            }
            case 6: {
                x -= 53;
                y += 20;
                break;
            }
            case 7: {
                x -= 53;
            }
        }
        cameraState = 2;
        instantCamera = instant;
        returning = false;
        // Speeds are recomputed only for a new destination, so repeated calls with the same point
        // do not restart a running pan.
        if (desiredX != x - 160 || desiredY != y - 120) {
            desiredX = x - 160;
            desiredY = y - 120;
            desiredX = GameCanvas.clamp(desiredX, 0, maxX);
            desiredY = GameCanvas.clamp(desiredY, 0, maxY);
            int d1 = Math.abs(desiredX - cameraX2);
            int d2 = Math.abs(desiredY - cameraY2);
            // The longer axis moves at speed pixels per step, capped at its distance, in 8.8 fixed
            // point, and the shorter axis is scaled so both arrive together. Example: from (0,0)
            // to (100,50) at speed 3 gives speedX 768 and speedY 384, so 3 and 1.5 pixels per
            // step. A zero distance on one axis gives that axis speed 0.
            if (d1 == 0 || d2 == 0) {
                speedX = GameCanvas.clamp(speed, 0, d1) << 8;
                speedY = GameCanvas.clamp(speed, 0, d2) << 8;
            } else if (d1 > d2) {
                speedX = GameCanvas.clamp(speed, 0, d1) << 8;
                speedY = speedX * d2 / d1;
            } else {
                speedY = GameCanvas.clamp(speed, 0, d2) << 8;
                speedX = speedY * d1 / d2;
            }
            if (desiredX < cameraX2) {
                speedX = -speedX;
            }
            if (desiredY < cameraY2) {
                speedY = -speedY;
            }
            stepScale = 1;
            startX = cameraX2;
            startY = cameraY2;
        }
    }

    /**
     * snap, or a pending instantCamera, jumps straight to the destination and forces a full map
     * redraw. Mode 2 advances the scripted pan, and modes 0 and 1 ease towards the target with
     * dampDelta.
     */
    public static void updateCamera(boolean snap) {
        if (instantCamera) {
            snap = true;
            instantCamera = false;
        }
        if (cameraState == 0) {
            // The partner is followed once idle for more than 2 ticks or outside phase 0, and a
            // spare unit is always followed if present; otherwise the hero is.
            if (Unit.ballCarrier != null && (Unit.possessionTicks > 2 || GameState.mode != 0) || Unit.keeperWithBall != null) {
                cameraTarget = Unit.ballCarrier != null ? (GameObject)Unit.ballCarrier : Unit.keeperWithBall;
                followingTarget = true;
            } else {
                cameraTarget = GameObject.ballObject;
                followingTarget = false;
            }
        }
        if (cameraState == 0 || cameraState == 1) {
            int x = cameraTarget.worldX;
            int y = cameraTarget.worldY;
            if (cameraState == 0) {
                if (GameState.mode == 5 || GameState.mode == 0) {
                    y = GameCanvas.clamp(y, -89600, 89600);
                }
                if (GameState.mode == 3) {
                    return;
                }
                // x is never altered, so targetMoved is true only when the phase clamp changed y;
                // the lead offset is then skipped.
                if (y == cameraTarget.worldY && x == cameraTarget.worldX) {
                    targetMoved = false;
                } else {
                    targetMoved = true;
                }
            }
            // projectWithOffset leaves the projected screen point in selectedIndex and screenY,
            // which the following lines read.
            GameCanvas.worldToScreen(x, y, 0);
            speedX = selectedIndex - cameraTarget.drawX;
            speedY = screenY - cameraTarget.drawY;
            desiredX = selectedIndex - 160;
            desiredY = screenY - 120;
            // When following a unit, the view is pushed ahead of its facing direction, by 53 or 26
            // depending on def.facingLeft for the sideways cases.
            if (followingTarget && !targetMoved) {
                Unit unit;
                switch ((unit = (Unit)cameraTarget).dir) {
                    case 0: {
                        desiredY -= 20;
                        break;
                    }
                    case 1: {
                        desiredX += 53;
                        desiredY -= 20;
                        break;
                    }
                    case 2: {
                        desiredX += unit.team.attacksRight ? 53 : 26;
                        break;
                    }
                    case 3: {
                        desiredX += unit.team.attacksRight ? 53 : 26;
                        desiredY += 20;
                        break;
                    }
                    case 4: {
                        desiredY += 20;
                        break;
                    }
                    case 5: {
                        desiredX -= 53;
                        desiredY += 20;
                        break;
                    }
                    case 6: {
                        desiredX -= unit.team.attacksRight ? 26 : 53;
                        break;
                    }
                    case 7: {
                        desiredX -= unit.team.attacksRight ? 26 : 53;
                        desiredY -= 20;
                    }
                }
            }
        }
        if (snap) {
            needsFullRedraw = true;
            cameraX2 = desiredX;
            cameraY2 = desiredY;
            velocityX = 0;
            velocityY = 0;
        } else if (cameraState == 2) {
            cameraAtTarget = false;
            // The pan's position is computed from the start point and step count, so rounding
            // never builds up. Example: speedX 768 at stepScale 2 is startX + 6.
            int x = startX + (speedX * stepScale >> 8);
            int y = startY + (speedY * stepScale >> 8);
            // When sameSide holds for the next step, the camera lands exactly on the destination
            // instead of taking that step.
            if (GameCanvas.sameSide(desiredX, desiredY, cameraX2, cameraY2, x, y)) {
                cameraX2 = desiredX;
                cameraY2 = desiredY;
            } else if (cameraX2 == desiredX && cameraY2 == desiredY) {
                cameraAtTarget = true;
                if (returning && --returnFrames <= 0) {
                    // A return delay that has run out normally hands over to lock-on. With
                    // scoreTable[difficultyIndex] 1 in phase 11, it starts a new instant pan to a
                    // fixed point instead.
                    if (scoreTable[difficultyIndex] == 1 && GameState.mode == 11) {
                        GameCanvas.panTo(true, 52, 655, 6, -1);
                    } else {
                        cameraState = 1;
                        returning = false;
                        if (GameState.mode == 1) {
                            instantCamera = true;
                        }
                    }
                }
            } else {
                cameraX2 = x;
                cameraY2 = y;
                stepScale += GameObject.elapsedTicks;
            }
        } else {
            int dx = desiredX - cameraX2;
            int dy = desiredY - cameraY2;
            int x = GameCanvas.dampDelta(dx, speedX);
            int y = GameCanvas.dampDelta(dy, speedY);
            // A step against the previous frame's direction is dropped for one frame, which stops
            // the camera from jittering back and forth around the target.
            if (velocityX > 0 && x < 0 || velocityX < 0 && x > 0) {
                x = 0;
            }
            if (velocityY > 0 && y < 0 || velocityY < 0 && y > 0) {
                y = 0;
            }
            cameraX2 += x;
            cameraY2 += y;
            velocityX = x;
            velocityY = y;
        }
        cameraX2 = GameCanvas.clamp(cameraX2, 0, maxX);
        cameraY2 = GameCanvas.clamp(cameraY2, 0, maxY);
        // The viewport anchor is chosen from four fixed regions of the map, based on where the
        // camera ends up.
        if (cameraX2 < 716 && cameraY2 > 613) {
            GameObject.viewport.drawX = 560;
            GameObject.viewport.drawY = 927;
        } else if (cameraX2 < 1520) {
            GameObject.viewport.drawX = 873;
            GameObject.viewport.drawY = 300;
        } else if (cameraX2 < 2323 && cameraY2 < 613) {
            GameObject.viewport.drawX = 2166;
            GameObject.viewport.drawY = 300;
        } else {
            GameObject.viewport.drawX = 2480;
            GameObject.viewport.drawY = 927;
        }
    }

    /**
     * A distance no larger than |speed| is returned whole so the camera lands exactly. Otherwise
     * the step is 1, 2 or 4 by distance (under 16, up to 50, over 50) plus |speed|, in the
     * direction of delta. Example: delta 30 with speed 5 or -5 gives 7.
     */
    private static int dampDelta(int delta, int speed) {
        if (Math.abs(delta) > Math.abs(speed)) {
            int step;
            if (delta > 0) {
                step = delta < 16 ? 1 : (delta > 50 ? 4 : 2);
                delta = speed > 0 ? step + speed : step - speed;
            } else {
                step = delta > -16 ? -1 : (delta < -50 ? -4 : -2);
                delta = speed < 0 ? step + speed : step - speed;
            }
        }
        return delta;
    }

    /**
     * Tiles are 16 pixels, so left, top, right and bottom are the tile indices covered by the 320
     * by 240 view.
     */
    private static void drawMapAt(int x, int y) {
        // renderScene draws the objects from the camera the pitch is drawn from
        projectX = x;
        projectY = y;
        int left = x >> 4;
        int top = y >> 4;
        int right = x + 320 >> 4;
        int bottom = y + 240 >> 4;
        if (GameState.mode == 11 || GameState.mode == 12 || GameState.mode == 13) {
            graphics.setColor(0);
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
        }
        if (needsFullRedraw) {
            needsFullRedraw = false;
            GameCanvas.drawRegion(left, top, right, bottom);
            dirtyLeft = left;
            dirtyTop = top;
            dirtyRight = right;
            dirtyBottom = bottom;
        } else {
            int from;
            int to;
            // Only the newly exposed columns are drawn. Example: with columns 0 to 20 drawn and x
            // moving to 20, left becomes 1 and right 21, so only column 21 is drawn.
            if (dirtyLeft != left || dirtyRight != right) {
                if (dirtyLeft < left || dirtyRight < right) {
                    from = dirtyRight + 1;
                    to = right;
                } else {
                    from = left;
                    to = dirtyLeft - 1;
                }
                GameCanvas.drawRegion(from, top, to, bottom);
                dirtyLeft = left;
                dirtyRight = right;
            }
            if (dirtyTop != top || dirtyBottom != bottom) {
                if (dirtyTop < top || dirtyBottom < bottom) {
                    from = dirtyBottom + 1;
                    to = bottom;
                } else {
                    from = top;
                    to = dirtyTop - 1;
                }
                GameCanvas.drawRegion(left, from, right, to);
                dirtyTop = top;
                dirtyBottom = bottom;
            }
        }
        // positions inside the wrapping back buffer
        int wrapX = x % 336;
        int wrapY = y % 256;
        int wrapX2 = (x + 320) % 336;
        int wrapY2 = (y + 240) % 256;
        int edge = 240 - wrapY;
        int edge2 = 240 - wrapY2;
        if (wrapX2 > wrapX) {
            if (edge > edge2) {
                GameCanvas.drawClippedRegion(edge + 16 - 240, wrapX, 240, 320, 0, 0);
            } else {
                GameCanvas.drawClippedRegion(edge2 + 16, wrapX, 240 - edge2, 320, 0, 0);
                GameCanvas.drawClippedRegion(0, wrapX, edge2, 320, 240 - edge2, 0);
            }
        } else if (edge > edge2) {
            GameCanvas.drawClippedRegion(edge + 16 - 240, wrapX, 240, 320 - wrapX2, 0, 0);
            GameCanvas.drawClippedRegion(edge + 16 - 240, 0, 240, wrapX2, 0, 320 - wrapX2);
        } else {
            GameCanvas.drawClippedRegion(edge2 + 16, wrapX, 240 - edge2, 320 - wrapX2, 0, 0);
            GameCanvas.drawClippedRegion(0, wrapX, edge2, 320 - wrapX2, 240 - edge2, 0);
            GameCanvas.drawClippedRegion(edge2 + 16, 0, 240 - edge2, wrapX2, 0, 320 - wrapX2);
            GameCanvas.drawClippedRegion(0, 0, edge2, wrapX2, 240 - edge2, 320 - wrapX2);
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        // The buffer keeps a tile row along its x (leftward from 240) and a column along its y:
        // each 16x16 cell goes to its landscape place, column along the screen's x.
        for (int col = left; col <= right; col++) {
            for (int row = top; row <= bottom; row++) {
                graphics.drawRegion(imgSplash, 240 - ((row << 4) & 255), (col << 4) % 336, 16, 16, 0, (col << 4) - x, (row << 4) - y, 0);
            }
        }
    }

    /**
     * The clip is reset to the full screen and then narrowed to a width by height rectangle at
     * (dstX, dstY). imgSplash is drawn shifted so its point (srcX, srcY) lands on that corner.
     */
    private static void drawClippedRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        graphics.clipRect(dstX, dstY, width, height);
        graphics.drawImage(imgSplash, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Reopening is skipped when the same name is already loaded. The file starts with
     * little-endian 16-bit values: the total entry count, the block count, and then each block's
     * first entry number. After that comes block 0's offset table.
     */
    private static void loadResource(String resource) throws IOException {
        if (currentResource != null && resource.compareTo(currentResource) == 0) {
            return;
        }
        if (dataStream != null) {
            GameCanvas.closeStream();
        }
        currentResource = resource;
        dataStream = GameCanvas.openResource(resource);
        headerShort = (short)GameCanvas.readUnsignedShort();
        blockCount = (short)GameCanvas.readUnsignedShort();
        blockStarts = new short[blockCount];
        for (int i = 0; i < blockCount; ++i) {
            blockStarts[i] = (short)GameCanvas.readUnsignedShort();
        }
        currentBlock = 0;
        GameCanvas.loadBlockOffsets();
    }

    /**
     * The entry count is the next block's start minus this one's, or the total minus this start
     * for the last block. count + 1 little-endian 32-bit offsets are read so every entry has an
     * end. Example: starts {0,100} with a total of 250 give 100 entries in block 0 and 150 in
     * block 1.
     */
    private static void loadBlockOffsets() throws IOException {
        int count;
        if (currentBlock == blockCount - 1) {
            count = headerShort - blockStarts[currentBlock];
        } else {
            count = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
        }
        hudValues = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            hudValues[i] = GameCanvas.readUnsignedByte() & 0xFF | (GameCanvas.readUnsignedByte() & 0xFF) << 8 | (GameCanvas.readUnsignedByte() & 0xFF) << 16 | (GameCanvas.readUnsignedByte() & 0xFF) << 24;
        }
    }

    /**
     * bytesRead counts from the start of the stream, so it must return to 0 whenever the stream is
     * dropped.
     */
    private static void closeStream() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        bytesRead = 0;
        System.gc();
    }

    /**
     * Scanning down from the last block finds the block whose first entry is not above offset.
     */
    private static byte[] readPackEntry(int offset) throws IOException {
        int block = blockCount - 1;
        while (block >= 0 && blockStarts[block] > offset) {
            --block;
        }
        if (currentBlock != block) {
            currentBlock = block;
            GameCanvas.closeStream();
            // Block 0 lives in the main file, so its header is read again to bring bytesRead to
            // the same position it had at first load. Other blocks are separate resources named
            // with "." and the block number.
            if (currentBlock == 0) {
                dataStream = GameCanvas.openResource(currentResource);
                GameCanvas.readUnsignedShort();
                GameCanvas.readUnsignedShort();
                for (int j = 0; j < blockCount; ++j) {
                    GameCanvas.readUnsignedShort();
                }
            } else {
                dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
            }
            GameCanvas.loadBlockOffsets();
        } else if (dataStream == null) {
            if (currentBlock == 0) {
                dataStream = GameCanvas.openResource(currentResource);
            } else {
                dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
            }
        }
        // Offsets are file positions counted like bytesRead. length excludes one leading byte per
        // entry, which is read and dropped below. Example: offsets 40 and 50 skip to 40, drop one
        // byte and return 9 bytes; equal offsets give -1 and null.
        offset -= blockStarts[currentBlock];
        int skipOffset = hudValues[offset];
        int length = hudValues[offset + 1] - hudValues[offset] - 1;
        if (bytesRead != skipOffset) {
            // the stream can only move forward, so reopen it to go back
            if (bytesRead > skipOffset) {
                GameCanvas.closeStream();
                if (currentBlock == 0) {
                    dataStream = GameCanvas.openResource(currentResource);
                } else {
                    dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
                }
            } else {
                skipOffset -= bytesRead;
            }
            GameCanvas.skipBytes2(skipOffset);
        }
        GameCanvas.readUnsignedByte();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        GameCanvas.readFully(data, 0, data.length);
        return data;
    }

    /**
     * The stream can only be consumed, so skipping reads into a 256-byte scratch buffer that is
     * reused across calls. Example: 600 is read as 256, 256 and 88, and bytesRead advances through
     * readFully.
     */
    private static void skipBytes2(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            GameCanvas.readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            GameCanvas.readFully(skipBuffer, 0, count);
        }
    }

    /**
     * End of stream returns -1 without counting; callers mask with 0xFF, which turns it into 255.
     */
    private static int readUnsignedByte() throws IOException {
        int ch;
        if ((ch = dataStream.read()) >= 0) {
            ++bytesRead;
        }
        return ch;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() throws IOException {
        return GameCanvas.readUnsignedByte() & 0xFF | (GameCanvas.readUnsignedByte() & 0xFF) << 8;
    }

    /**
     * read may return fewer bytes than asked, so it loops until len bytes are in; bytesRead is
     * then advanced once by the full length.
     */
    private static int readFully(byte[] b, int off, int len) throws IOException {
        int pos = 0;
        int remaining = len;
        while (remaining > 0) {
            int read = dataStream.read(b, pos, remaining);
            remaining -= read;
            pos += read;
        }
        bytesRead += len;
        return len;
    }

    /*
     * Open an input stream for the specified resource (data file enclosed in JAR
     * file).
     */
    private static InputStream openResource(String resource) {
        // resource.getClass() is String's class, so the name is looked up through
        // String.class.getResourceAsStream.
        return new DataInputStream(resource.getClass().getResourceAsStream(resource));
    }

/*
 * Builds and draws layered background scenery and moving particle effects, all from static state
 * shared across calls. buildFrames must run first: it turns eight ARGB pixel sources into
 * palette-indexed banks and a shaded pair of 12x4 tiles per palette color. startScroll then fills
 * two 56x25 grids from one bank and its partner. Each call of fillCache reveals the next bank into
 * those grids at random, up to 30 cells at a time, and switches banks after a deadline.
 * drawBankCells walks a grid along isometric step vectors to draw the tiles, while three particle
 * methods reuse the same edge arrays for dots and short lines.
 */

	// Draws both 16x16 tile layers of the given cell range into the wrapping offscreen buffer.
	private static void drawRegion(int startCol, int startRow, int endCol, int endRow) {
		for (int cr = 0; cr < 2; cr++) {
			// si walks the 180-wide grid. After a row it has advanced endCol-startCol+1, and sdf
			// tops this up to 180 so the next row starts at startCol again. Rows map to buffer x,
			// counted leftward from 240, and columns map to buffer y, wrapping at 256 and 336. For
			// startRow 3 and startCol 5: si=545, spx=192, spy=80.
			int si = (startRow * 180) + startCol;
			int sdf = (179 - endCol) + startCol;
			int sxo = (startRow << 4) % 256;
			int syo = (startCol << 4) % 336;
			for (int y = startRow; y <= endRow; y++) {
				int sx = syo;
				for (int x = startCol; x <= endCol; x++) {
					if ((dataA[cr][si] & 0xFF) != 255) {
						int fx = 0;
						int fVal = (dataA[cr][si] & 0xFF);
						// two transform bits per cell, packed four cells to a byte
						if ((int) (dataB[cr][si >> 2] & 0xFF) >> (3 - (si & 3) << 1) != 0) {
							// In MIDP Sprite terms, transform 1 is TRANS_MIRROR_ROT180, 2 is
							// TRANS_MIRROR and 3 is TRANS_ROT180, so the two bits flip the tile
							// vertically, horizontally or both.
							if (((int) (dataB[cr][si >> 2] & 0xFF) >> (3 - (si & 3) << 1) & 1) != 0)
								fx = 1;
							if (((int) (dataB[cr][si >> 2] & 0xFF) >> (3 - (si & 3) << 1) & 2) != 0)
								fx |= 2;
						}
						int spy = sx;
						int spx = 240 - sxo;
						offscreenGraphics2.setClip(spx, spy, 16, 16);
						offscreenGraphics2.drawRegion(sprites[cr].frames[sprites[cr].preparePaletteImages()][fVal], 0, 0, 16, 16, fx, spx, spy, 0);
					}
					sx += 16;
					if (sx >= 336)
						sx -= 336;
					si++;
				}
				si += sdf;
				sxo += 16;
				if (sxo >= 256)
					sxo -= 256;
			}
		}
	}

	/**
	 * Converts each non-null source, an ARGB pixel array ending in width, height and type, into a
	 * byte bank carrying those values as its trailer. One palette of up to 64 colors is shared by
	 * all eight sources; afterwards, shaded tiles are built for every palette color.
	 */
	private static void buildFrames(int[][] sources) {
		int[] paletteArray = new int[64];
		int paletteCount = 0;
		for (int i = 0; i < 8; i++)
			if (sources[i] != null) {
				heightMapWidth = sources[i][sources[i].length - 3];
				heightMapHeight = sources[i][sources[i].length - 2];
				heightMap[i] = new byte[(heightMapWidth * heightMapHeight) + 3];
				heightMap[i][(heightMapWidth * heightMapHeight)] = (byte) heightMapWidth;
				heightMap[i][(heightMapWidth * heightMapHeight) + 1] = (byte) heightMapHeight;
				heightMap[i][(heightMapWidth * heightMapHeight) + 2] = (byte) sources[i][sources[i].length - 1];
				for (int y = 0; y < heightMapHeight; y++)
					for (int x = 0; x < heightMapWidth; x++) {
						int cTry;
						// pixels with any alpha get a palette index, fully transparent ones -1
						if (((cTry = sources[i][x + (y * heightMapWidth)]) & ~0xFFFFFF) != 0x0) {
							if (paletteCount == 0x0) {
								paletteArray[paletteCount] = cTry;
								heightMap[i][x + (y * heightMapWidth)] = (byte) paletteCount++;
							} else {
								int o = 0x0;
								for (; o < paletteCount && paletteArray[o] != cTry; o++)
									;
								if (o < paletteArray.length) {
									if (o >= paletteCount)
										paletteArray[(o = paletteCount++)] = cTry;
									heightMap[i][x + (y * heightMapWidth)] = (byte) o;
								}
							}
						} else {
							heightMap[i][x + (y * heightMapWidth)] = (byte) -1;
						}
					}
			}
		int[] isometricPixels = new int[colorTable3.length];
		Image[] isometricTiles = isometricFrames = new Image[paletteCount << 1];
		// Each palette color scales the template: red and blue are multiplied together under one
		// mask, green under another, and alpha is forced opaque. Color 0xFFFF8040 at brightness
		// 128 gives 0xFF7F4020.
		for (int f = 0; f < paletteCount; f++) {
			int ci = paletteArray[f];
			int[] cp = isometricPixels;
			int amt;
			for (int i = 0; i < cp.length; i++)
				if ((amt = paletteColors[colorTable3[i]]) != -1)
					cp[i] = -16777216 | ((ci & 16711935) * amt >> 8) & 16711935 | ((ci & 65280) * amt >> 8) & 65280;
				else
					cp[i] = 0;
			// cp has cellColorMap's length and must hold at least 24*4 values; the 24-pixel strip
			// is cut into two 12-pixel tiles.
			Image sprite = Image.createRGBImage(cp, 24, 4, true);
			for (int i = 0; i < 2; i++)
				isometricTiles[(f << 1) + i] = Image.createImage(sprite, i * 12, 0, 12, 4, 0);
		}
		colorTable3 = null;
		paletteColors = null;
	}

	/**
	 * Runs once the seed deadline passes, or while no bank size is set. If the next bank has type
	 * 1, each call reveals up to 30 random queued cells into grid A, or into grid B when someFlag
	 * is set, and removes each cell from its queue by shifting the tail down. Cells beyond the
	 * bank's size are cleared to -1. Only when the queue is empty does the bank become current,
	 * with a deadline 50 later and queues refilled by setBankSize.
	 */
	private static void fillCache(boolean someFlag) {
		if (startTime >= seed || (heightMapWidth == 0 || heightMapHeight == 0)) {
			int hmIdx2;
			if ((hmIdx2 = nextBank()) < 0) {
				return;
			}
			byte[] heightMap0 = heightMap[hmIdx2];
			byte type = heightMap[hmIdx2][heightMap[hmIdx2].length - 1];
			byte[] heightMap2 = heightMap0;
			byte hmW2 = heightMap0[heightMap0.length - 3];
			byte hmH2 = heightMap2[heightMap2.length - 2];
			boolean ok = false;
			if (type == 1) {
				for (int i = 0; i < 30; i++) {
					if (someFlag) {
						if (queuedB <= 0) {
							ok = true;
							break;
						}
						int rnd = randomRange(0, queuedB - 1);
						int x = frameHeightMapB[rnd] >> 8 & 255;
						int y = (frameHeightMapB[rnd] & 255);
						if (x < hmW2 && y < hmH2)
							setCell(x, y, heightMap2[x + (y * hmW2)], frameDataB);
						else
							setCell(x, y, -1, frameDataB);
						for (int i2 = rnd + 1; i2 < queuedB; i2++)
							frameHeightMapB[i2 - 1] = frameHeightMapB[i2];
						queuedB--;
					} else {
						if (queuedA <= 0) {
							ok = true;
							break;
						}
						int rnd = randomRange(0, queuedA - 1);
						int x = frameHeightMap[rnd] >> 8 & 255;
						int y = frameHeightMap[rnd] & 255;
						if (x < hmW2 && y < hmH2)
							setCell(x, y, heightMap2[x + (y * hmW2)], frameDataA);
						else
							setCell(x, y, -1, frameDataA);
						for (int i2 = rnd + 1; i2 < queuedA; i2++)
							frameHeightMap[i2 - 1] = frameHeightMap[i2];
						queuedA--;
					}
				}
			}
			if (ok) {
				seed = startTime + 50;
				scrollX = hmIdx2;
				setBankSize(heightMap[scrollX]);
				if (someFlag)
					scrollX -= 4;
			}
		}
	}

	/**
	 * Makes targetBank current and sets the deadline. Fills grid A from the bank and grid B from
	 * its partner over the full 56x25 area, with -1 outside the bank's size. The partner is read
	 * with the current bank's width, so it is assumed to share that size.
	 */
	static void startScroll(int targetBank, int unused) {
		seed = startTime + 50;
		scrollY = targetBank;
		// With scrollSpeed 2, nextBank alternates: for target 2 it returns 3 while scrollX is 2,
		// then returns 2 once scrollX becomes 3.
		scrollSpeed = 2;
		scrollX = scrollY;
		byte[] hm1 = heightMap[scrollX];
		byte[] hm2 = heightMap[(scrollX + 4) < 8 ? (scrollX + 4) : (scrollX - 4)];
		byte[] heightMap = hm1;
		setBankSize(hm1);
		for (int y = 0; y < 25; y++)
			for (int x = 0; x < 56; x++) {
				int srcX = x;
				int srcY = y;
				if (srcX < heightMapWidth && srcY < heightMapHeight) {
					setCell(x, y, heightMap[srcX + (srcY * heightMapWidth)], frameDataA);
					setCell(x, y, hm2[srcX + (srcY * heightMapWidth)], frameDataB);
				} else {
					setCell(x, y, -1, frameDataA);
					setCell(x, y, -1, frameDataB);
				}
			}
	}

	/**
	 * Takes the current size from a bank's trailer. Then queues every cell of the box spanning
	 * both the current and the next bank, and likewise for the next bank's partner, so cells the
	 * new bank no longer covers are cleared too. For current 10x8 and next 12x6, the box is 12x8
	 * with 96 entries, and entry 13 becomes (1 << 8) | 1. The queues must hold mW*mH entries.
	 */
	private static void setBankSize(byte[] hd) {
		heightMapWidth = hd[hd.length - 3];
		heightMapHeight = hd[hd.length - 2];
		int hdA = nextBank();
		byte[] h;
		if ((h = heightMap[hdA]) != null) {
			int mW = h[h.length - 3];
			int mH = h[h.length - 2];
			mW = (mW < heightMapWidth) ? heightMapWidth : mW;
			mH = (mH < heightMapHeight) ? heightMapHeight : mH;
			queuedA = mW * mH;
			for (int i = 0; i < queuedA; i++)
				frameHeightMap[i] = (short) ((i % mW << 8) | (i / mW & 255));
		}
		if ((h = heightMap[(hdA + 4) < 8 ? (hdA + 4) : (hdA - 4)]) != null) {
			int mW = h[h.length - 3];
			int mH = h[h.length - 2];
			mW = (mW < heightMapWidth) ? heightMapWidth : mW;
			mH = (mH < heightMapHeight) ? heightMapHeight : mH;
			queuedB = mW * mH;
			for (int i = 0; i < queuedB; i++)
				frameHeightMapB[i] = (short) ((i % mW << 8) | (i / mW & 255));
		}
	}

	private static int nextBank() {
		if (scrollX < scrollY + scrollSpeed - 1) {
			return scrollX + 1;
		}
		return scrollY;
	}

	private static void setCell(int x, int y, int bankIdx, byte[] dest) {
		if (bankIdx != -1)
			bankIdx = (randomRange(0, 1) << 8) | bankIdx;
		dest[x + y * 56] = (byte) bankIdx;
	}

	/**
	 * Walks the 56x25 grid, moving the draw position by (stepX, stepY) per cell and by (rowStepX,
	 * rowStepY) per row. Mode 1 adds minTick and tickStep to its step and is the only mode that
	 * draws, using the second tile of each color.
	 */
	private static void drawBankCells(int startX, int startY, int bankOffset, byte[] bankData) {
		try {
			int stepX;
			int stepY;
			int rowStepX;
			int rowStepY;
			if (bankOffset == 1) {
				stepX = 3 + minTick;
				stepY = -5 + tickStep;
				rowStepX = 5;
				rowStepY = 0;
			} else if (bankOffset == 2) {
				stepX = 3;
				stepY = -5;
				rowStepX = 3;
				rowStepY = 3;
			} else {
				stepX = 6;
				stepY = 2;
				rowStepX = -3;
				rowStepY = 3;
			}
			int rowX = startX;
			int rowY = startY;
			int offset = 0;
			for (int y = 0; y < 25; y++) {
				int x = rowX;
				int rowY2 = rowY;
				for (int c2 = 0; c2 < 56; c2++) {
					byte bc;
					if ((bc = bankData[c2 + offset]) != -1) {
						// Cells left of the screen, or low enough that y+30 reaches 240, are
						// skipped but still advance the position. A cell at x 320 or beyond, or
						// above the top band, ends the row. In mode 2 from (0, 100), cell 2 lands
						// at (6, 90) and row 1 starts at (3, 103).
						if (x + 12 < 0 || rowY2 + 30 >= 240) {
							x += stepX;
							rowY2 += stepY;
							continue;
						}
						if (x >= 320 || rowY2 + 4 < 30) {
							break;
						}
						if (bankOffset == 1) {
							GraphicsUtil.drawImage(graphics, isometricFrames[((bc & 255) << 1) + 1], x, rowY2, 20);
						}
					}
					x += stepX;
					rowY2 += stepY;
				}
				rowX += rowStepX;
				rowY += rowStepY;
				offset += 56;
			}
		} catch (Exception e) {
		}
	}

	private static void pickTile() {
		if (startTime >= gameSeed) {
			// When stage exceeds 11, or the view's bottom reaches 393, picks a random path point
			// from a group chosen by stage or camera x. With cameraX2 at 1000, points 3 to 11 are
			// eligible, so point 5 reads pathPoints[10] and [11].
			if (GameState.mode > 11 || cameraY2 + 240 >= 393) {
				int pathStart;
				int pathCount;
				if (GameState.mode == 11) {
					pathStart = 0;
					pathCount = 3;
				} else if (cameraX2 < 716) {
					pathStart = 24;
					pathCount = 8;
				} else if (cameraX2 < 1520) {
					pathStart = 3;
					pathCount = 9;
				} else if (cameraX2 < 2323) {
					pathStart = 18;
					pathCount = 6;
				} else {
					pathStart = 12;
					pathCount = 6;
				}
				int rndVal = randomRange(pathStart, pathStart + pathCount - 1);
				Unit.controlledUnit.targetX = pathPoints[rndVal << 1];
				Unit.controlledUnit.targetY = pathPoints[(rndVal << 1) + 1];
				gameSeed = startTime + (long) randomRange(1, 5);
				Unit.controlledUnit.walkToMapPoint(0, true);
			} else {
				// Otherwise tries a random point in the current view and starts the player only
				// when selectedIndex and screenY, read after projectCoords, fall in the window. A
				// rejected point leaves the deadline unchanged, so the next call tries again.
				Unit.controlledUnit.targetX = randomRange(cameraX2, cameraX2 + 320 - 1);
				Unit.controlledUnit.targetY = randomRange(cameraY2, cameraY2 + 240 - 1);
				screenToWorld(Unit.controlledUnit.targetX, Unit.controlledUnit.targetY);
				if (-528 < selectedIndex && selectedIndex < 528 && (-672 < screenY && screenY < -426)) {
					gameSeed = startTime + (long) randomRange(1, 5);
					Unit.controlledUnit.walkToMapPoint(0, true);
				}
			}
		}
	}

	/**
	 * nextInt() % 100 spans -99 to 99, so x ranges -316 to 316, y -237 to 237, vertical speed 1 to
	 * 11 and drift -1 to 7.
	 */
	private static void initParticles() {
		for (int i = 0; i != 60; i++) {
			edgeStarts[i] = (short) (((random.nextInt() % 100) * 320) / 100);
			edgeEnds[i] = (short) (((random.nextInt() % 100) * 240) / 100);
			edgeFlags[i] = (byte) (6 + (((random.nextInt() % 100) * 6) / 100));
			edgeColors[i] = (byte) (3 + (((random.nextInt() % 100) * 5) / 100));
			edgeWeights2[i] = randomRange(0, 16777215);
		}
	}

	private static void updateParticles() {
		needsLayoutRefresh = true;
		int rnd = 0;
		// When the timer runs out it restarts at 121 to 279 calls, and the wind offset becomes -9
		// to 9.
		if (GameCanvas.windTimer > 1) {
			GameCanvas.windTimer--;
		} else {
			GameCanvas.windTimer = 200 + (((random.nextInt() % 100) * 80) / 100);
			GameCanvas.windOffset = (random.nextInt() % 100) / 10;
		}
		for (int i = 0; i != 60; i++) {
			// One random int feeds nine particles, one decimal digit each, and a digit may be
			// negative. A 9 raises the drift and anything below 2 lowers it; the drift is kept
			// within 0 to 5, and 6 is pulled back to 4.
			if (i % 9 == 0) {
				rnd = random.nextInt();
			}
			edgeEnds[i] += edgeFlags[i];
			if (edgeEnds[i] > 240) {
				edgeEnds[i] = 0;
			}
			edgeStarts[i] += edgeColors[i] + GameCanvas.windOffset;
			if (edgeStarts[i] > 320) {
				edgeStarts[i] = 0;
			}
			if (edgeStarts[i] < 0) {
				edgeStarts[i] += 320;
			}
			int digit = rnd % 10;
			rnd /= 10;
			if (digit > 8) {
				edgeColors[i]++;
			}
			if (digit < 2) {
				edgeColors[i]--;
			}
			if (edgeColors[i] < 0) {
				edgeColors[i] = 0;
			}
			if (edgeColors[i] > 5) {
				edgeColors[i] = 4;
			}
			graphics.setColor(edgeWeights2[i]);
			int w = randomRange(1, 4);
			int h = randomRange(1, 4);
			GraphicsUtil.fillRect(graphics, edgeStarts[i], edgeEnds[i], w, h);
		}
	}

	private static void drawLeaves() {
		if (windTimer > 1) {
			windTimer--;
		} else {
			windTimer = 200 + (((random.nextInt() % 100) * 80) / 100);
			windOffset = (random.nextInt() % 100) / 10;
		}
		graphics.setColor(0xFFFFFFFF);
		int dcx;
		int dcy;
		int dcdx;
		// In state 50 without blink, key bits 0x40 and 0x4 move particles in opposite directions.
		// Motion stops at either cursor bound or when no steps remain; in other states, particles
		// drift by +1 plus the wind.
		if (gameState == 50 && !blink) {
			if (lastSelection2 == cursorLimit || lastSelection2 == cursorSteps || stepsLeft <= 0) {
				dcx = 0;
				dcy = 0;
				dcdx = 0;
			} else if (isKeyHeld(0x40) || isInputActive(0x40)) {
				dcx = -1;
				dcy = -1;
				dcdx = -windOffset;
			} else if (isKeyHeld(0x4) || isInputActive(0x4)) {
				dcx = 1;
				dcy = 1;
				dcdx = windOffset;
			} else {
				dcx = 0;
				dcy = 0;
				dcdx = 0;
			}
		} else {
			dcx = 1;
			dcy = 1;
			dcdx = windOffset;
		}
		for (int i = 0; i < blinkCounter; i++) {
			// The drift's sign picks the horizontal direction, and half the wind is added with an
			// arithmetic shift, so -9 gives -5.
			if (edgeColors[i] > 0) {
				edgeStarts[i] += dcx;
			} else {
				edgeStarts[i] -= dcx;
			}
			edgeStarts[i] += dcdx >> 1;
			edgeEnds[i] += dcy;
			// These loops wrap the particle into the camera's 320x240 window by whole screen
			// sizes.
			for (; edgeEnds[i] < cameraY2; edgeEnds[i] += 240) {
			}
			for (; edgeEnds[i] > cameraY2 + 240; edgeEnds[i] -= 240) {
			}
			for (; edgeStarts[i] > cameraX2 + 320; edgeStarts[i] -= 320) {
			}
			for (; edgeStarts[i] < cameraX2; edgeStarts[i] += 320) {
			}
			GraphicsUtil.fillRect(graphics, edgeStarts[i] - cameraX2, edgeEnds[i] - cameraY2, 1, 1);
			int fx = edgeStarts[i] + 28;
			int fy = edgeEnds[i] + 36;
			// The second dot, offset by (28, 36), wraps once: at cameraX2+300, fx is cameraX2+328
			// and becomes cameraX2+8.
			if (fx > cameraX2 + 320) {
				fx -= 320;
			}
			if (fy > cameraY2 + 240) {
				fy -= 240;
			}
			GraphicsUtil.fillRect(graphics, fx - cameraX2, fy - cameraY2, 2, 2);
		}
	}

	/**
	 * Draws the first half of the blinkCounter particles as grey lines ending two pixels left and
	 * five down. They move 9 left and 15 down per call, or are reversed or stopped under the same
	 * key rules as drawLeaves.
	 */
	private static void drawStreaks() {
		graphics.setColor(0xDBDBDB);
		int n = blinkCounter >> 1;
		int dcx;
		int dcy;
		if (gameState == 50 && !blink) {
			if (lastSelection2 == cursorLimit || lastSelection2 == cursorSteps || stepsLeft <= 0) {
				dcx = 0;
				dcy = 0;
			} else if (isKeyHeld(0x40) || isInputActive(0x40)) {
				dcx = 9;
				dcy = -15;
			} else if (isKeyHeld(0x4) || isInputActive(0x4)) {
				dcx = -9;
				dcy = 15;
			} else {
				dcx = 0;
				dcy = 0;
			}
		} else {
			dcx = -9;
			dcy = 15;
		}
		for (int i = 0; i < n; i++) {
			edgeStarts[i] += dcx;
			edgeEnds[i] += dcy;
			for (; edgeEnds[i] < cameraY2; edgeEnds[i] += 240) {
			}
			for (; edgeEnds[i] > cameraY2 + 240; edgeEnds[i] -= 240) {
			}
			for (; edgeStarts[i] > cameraX2 + 320; edgeStarts[i] -= 320) {
			}
			for (; edgeStarts[i] < cameraX2; edgeStarts[i] += 320) {
			}
			GraphicsUtil.drawLine(graphics, edgeStarts[i] - cameraX2, edgeEnds[i] - cameraY2, edgeStarts[i] - cameraX2 - 2, edgeEnds[i] - cameraY2 + 5);
		}
	}

/*
 * Draws one frame of a pitch scene to the shared static Graphics and then advances the scene.
 * renderScene filters the object list by screen and sub-screen, updates each object,
 * insertion-sorts the visible ones by screen Y into GameObject.drawOrder, reorders a few entries
 * and draws them with a cursor marker, a ring around the ball, trail copies and name labels. It
 * then steps animations and appends a small per-frame record to a circular history of 2580 shorts.
 * drawItemLabel, drawEffects and drawMenuBar draw labels, up to ten cell-driven sprites and a
 * corner icon box. All positions are drawn as world coordinates minus projectX and projectY.
 */

   private static void renderScene() {
      if (gameRunning) {
         return;
      }
      // When rendering is not paused a record starts at length 3: slot 0 is reserved for the
      // length and slots 1 and 2 hold the camera offset. The history step below adds one more slot
      // before storing it.
      if (!isUiVisible()) {
         frameRecordLength = 3;
         frameRecord[1] = (short) projectX;
         frameRecord[2] = (short) projectY;
      }
      // drawOrder is rebuilt from empty on every call.
      GameObject.drawCount = 0;
      int savedBallX = 0;
      int savedBallY = 0;
      for (int i = 0; i < GameObject.objectCount; i++) {
         GameObject obj = GameObject.objects[i];

         // Kind 3 objects are never sorted or drawn here, and the animation loop below never steps
         // them either.
         if (obj.layer == 3) continue;
         if ((obj == GameObject.leftPlayer || obj == GameObject.rightPlayer) && GameState.mode != 11) continue;
         if (obj == GameObject.displayUnit && GameState.subPhase != 12) continue;

         if (obj.kind == 15) {
            if ((GameState.mode != 9 || gameMode3 != 100) && GameState.mode != 13) {
               if (GameState.subPhase != 1 && GameState.subPhase != 2 && GameState.subPhase != 12) continue;
            }
         }

         if (obj.kind == 16) {
            if (GameState.mode != 11 && GameState.mode != 13 && GameState.mode != 1 && GameState.mode != 9) {
               if (GameState.subPhase != 2 && GameState.subPhase != 12) continue;
               if (GameState.subPhase == 2 && GameState.activeTeam == GameState.userTeam.side && GameState.ballOwner == null) continue;
            }
            if (GameState.mode == 11 && scoreTable[difficultyIndex] != 0) continue;
         }

         // update runs before the visibility test and the sort, which read visible and posY.
         obj.updateOnScreen(projectX, projectY);

         if ((obj.visible) || obj.kind == 2) {
            if (obj.layer == 2) {
               obj.draw(gfx, projectX, projectY);
            } else {
               // This object is sorted and drawn at GameObject.targetX/targetY. Its own posX/posY
               // are saved and, after the loop, written back to GameObject.ball.
               if (obj.kind == 2) {
                  savedBallX = obj.drawX;
                  savedBallY = obj.drawY;
                  obj.drawX = GameObject.shadowScreenX;
                  obj.drawY = GameObject.shadowScreenY;
                  if (Unit.ballHeld) obj.drawY--;
               }

               if (menuMode == 2 && obj.kind == 0) {
                  // The cast assumes every spriteX 0 object is a Unit.
                  Unit u = (Unit) obj;
                  if (obj == GameObject.displayUnit || u.team.side == 1 && u.slot != 0) continue;
               }

               // Insertion sort by posY, so lower objects are drawn later and appear on top. A new
               // object goes before entries with equal posY. Example: posY [10, 30, 50] plus a new
               // 30 gives insertIdx 1 and [10, new 30, 30, 50].
               int insertIdx = 0;
               for (; insertIdx < GameObject.drawCount; ++insertIdx) {
                  if (GameObject.drawOrder[insertIdx].drawY >= obj.drawY) break;
               }
               for (int shift = GameObject.drawCount; shift > insertIdx; --shift) {
                  GameObject.drawOrder[shift] = GameObject.drawOrder[shift - 1];
               }
               GameObject.drawOrder[insertIdx] = obj;
               GameObject.drawCount++;
            }
         }
      }

      GameObject.ballObject.drawX = savedBallX;
      GameObject.ballObject.drawY = savedBallY;

      // Swap the last type-3 object with the earliest type-0 object in draw order
      int ballIndex = -1;
      // ballIndex ends at the last spriteX 3 entry. swapIndex is a static field that this loop
      // only sets from -1 or lowers.
      for (int i = 0; i < GameObject.drawCount; ++i) {
         if (GameObject.drawOrder[i].kind == 3) {
            ballIndex = i;
         }
         if (GameObject.drawOrder[i].kind == 0 && (swapIndex > i || swapIndex == -1)) {
            swapIndex = i;
         }
      }
      if (swapIndex != -1 && ballIndex != -1) {
         GameObject temp = GameObject.drawOrder[ballIndex];
         GameObject.drawOrder[ballIndex] = GameObject.drawOrder[swapIndex];
         GameObject.drawOrder[swapIndex] = temp;
      }

      // Far from the centre, place the ball before or after the type-3 object depending on its side
      if (GameObject.ballObject.worldX > 135168 || GameObject.ballObject.worldX < -135168) {
         int ballIdx = -1;
         int shadowIdx = -1;
         for (int i = 0; i < GameObject.drawCount; ++i) {
            GameObject obj = GameObject.drawOrder[i];
            if (obj.kind == 3) ballIdx = i;
            else if (obj.kind == 2) shadowIdx = i;
         }
         if (ballIdx != -1 && shadowIdx != -1) {
            // Example: ballIdx 2 and shadowIdx 5 with ballOnLeft false moves entries 2..4 up to
            // 3..5 and writes GameObject.ball at index 2.
            if (ballIdx < shadowIdx) {
               if (!GameObject.isOutsideGoal()) {
                  for (int i = shadowIdx; i > ballIdx; --i) {
                     GameObject.drawOrder[i] = GameObject.drawOrder[i - 1];
                  }
                  GameObject.drawOrder[ballIdx] = GameObject.ballObject;
               }
            } else if (GameObject.isOutsideGoal()) {
               for (int i = shadowIdx; i < ballIdx; ++i) {
                  GameObject.drawOrder[i] = GameObject.drawOrder[i + 1];
               }
               GameObject.drawOrder[ballIdx] = GameObject.ballObject;
            }
         }
      }

      // Cursor marker
      if (barActive) {
         // The marker sits at one fixed x on the team's side. extraTime forces the same x and
         // frame as a home team.
         int tx = extraTime ? 135168 : (GameState.userTeam.attacksRight ? 135168 : -135168);
         // Maps barPosition - barBaseY linearly over 115 steps onto minY..maxY, multiplying before
         // dividing. Example: minY 0, maxY 1150 and an offset of 23 give ty = 1150*23/115 = 230.
         int ty = Unit.rangeMin + (Unit.rangeMax - Unit.rangeMin) * (barPosition - barBaseY) / 115;
         GameObject.cursor.setFrame(extraTime ? 33 : (GameState.userTeam.attacksRight ? 33 : 34), true);
         worldToScreen(tx, ty, 0);
         // The cursor is drawn at selectedIndex and screenY, not at a position from its own
         // update.
         GameObject.cursor.drawX = selectedIndex;
         GameObject.cursor.drawY = screenY;
         GameObject.cursor.draw(gfx, projectX, projectY);
      }

      // Ring marker around the ball
      if (GameState.showsRestartRing()) {
         GameState.drawPending = false;
         // The ellipse is 2*radius wide and radius high, centred horizontally on the ball, with
         // its top radius/2 above it.
         int indX = GameObject.ballObject.drawX - projectX - GameState.radius;
         int indY = GameObject.ballObject.drawY - projectY - (GameState.radius >> 1);
         gfx.setColor(0xFFEA00);
         GraphicsUtil.drawArc(gfx, indX, indY, (GameState.radius << 1), GameState.radius, 0, 360);
         GraphicsUtil.drawArc(gfx, indX - 1, indY, (GameState.radius << 1) + 2, GameState.radius, 0, 360);
         if (GameState.angle < 354) {
            GraphicsUtil.fillArc(gfx, indX, indY, (GameState.radius << 1), GameState.radius, GameState.angle, 5);
         }
         // The sweep advances 20 degrees per frame, 0, 20 … 320, 340, then back to 0.
         GameState.angle = (GameState.angle >= 339 ? 0 : GameState.angle + 20);
      }

      for (int i = 0; i < GameObject.drawCount; ++i) {
         GameObject obj = GameObject.drawOrder[i];
         // Trail drawing applies to spriteX 2 objects and also runs whenever effectActive is set.
         if (obj.kind == 2 && ((GameObject.moving && arrowVisible && Unit.lastToucher.team.possessionState == 0) || effectActive)) {
            GameObject.drawingBallTrail = true;

            // Position and animation fields are saved so that drawing the trail leaves the object
            // unchanged. They are restored after the loop.
            int ox = obj.worldX, oy = obj.worldY, oz = obj.worldZ;
            int saveY = obj.frameStep, saveZ = obj.tickCounter;

            // Draw the ball at each stored trail position
            for (int i2 = 0; i2 < GameObject.sampleCount && GameObject.ballMode != 7; i2++) {
               int pidx = i2;
               // positions holds one stride-sized record per trail point, with x, y and z in its
               // first three slots.
               obj.worldX = GameObject.trailOutput[pidx * GameObject.sampleStride];
               obj.worldY = GameObject.trailOutput[pidx * GameObject.sampleStride + 1];
               obj.worldZ = GameObject.trailOutput[pidx * GameObject.sampleStride + 2];

               boolean special = (GameObject.ballMode == 9 && (Unit.lastToucher.kickFlags & 4) != 0) ||
                                 (GameObject.ballMode == 1 && (Unit.lastToucher.kickFlags & 2) != 0) ||
                                 (GameObject.ballMode == 2 && (Unit.lastToucher.kickFlags & 2) != 0) ||
                                 (Unit.lastShooter != null && (Unit.lastShooter.kickFlags & 16) != 0) ||
                                 effectActive;

               if (special) {
                  // Older points get higher frame numbers. Example: count 4 gives frames 4, 3, 2,
                  // 1 for i2 = 0..3, or 11, 10, 9, 8 in the special case.
                  obj.setFrame(8 + GameObject.sampleCount - i2 - 1, true);
               } else {
                  obj.setFrame(1 + GameObject.sampleCount - i2 - 1, true);
               }

               obj.updateOnScreen(projectX, projectY);
               obj.draw(gfx, projectX, projectY);
            }

            obj.worldX = ox; obj.worldY = oy; obj.worldZ = oz;
            obj.setFrame(0, true);
            obj.frameStep = saveY; obj.tickCounter = saveZ;
            obj.updateOnScreen(projectX, projectY);

            GameObject.drawingBallTrail = false;
         }
         // Every entry, including one that just drew its trail, is drawn here at its own position.
         GameObject.drawOrder[i].draw(gfx, projectX, projectY);
      }

      // On screens 3 to 7 with subScreen 5 to 10 the banner unit is labelled; otherwise
      // backgroundImage2 is.
      boolean hasSkullBg = (GameState.mode == 4 || GameState.mode == 5 || GameState.mode == 3 || GameState.mode == 7 || GameState.mode == 6) && GameState.subPhase >= 5 && GameState.subPhase < 11;
      if (hasSkullBg && GameState.activePlayer != null) {
         drawItemLabel(GameState.activePlayer);
      } else if (!hasSkullBg && Unit.labelledUnit != null) {
         drawItemLabel(Unit.labelledUnit);
      }

      if (effectActive) {
         GameObject.effectOverlay.draw(gfx, projectX, projectY);
         GameObject.effectOverlay.advanceFrame();
         // Clearing effectActive also ends the forced trail drawing and the special trail frames.
         if (GameObject.effectOverlay.animationEnded) effectActive = false;
      }

      if (animating) {
         for (int i = 0; i < GameObject.objectCount; ++i) {
            GameObject o1 = GameObject.objects[i];
            if (o1.kind == 2) {
               // Speed is capped at 1024, so thr runs from 10 down to -6. Stepping happens only
               // when thr < 8, which means speed of at least 192. It then steps once every thr+1
               // calls, or every call when thr <= 0. Example: thr 3 steps on the fourth call.
               // frameSkip still counts while thr >= 8, and it is shared by all spriteX 2 objects.
               int speed = Math.abs(o1.velX) + Math.abs(o1.velY) + Math.abs(o1.velZ);
               if (speed > 1024) speed = 1024;
               int thr = 10 - (speed >> 6);
               if (frameSkip++ >= thr && thr < 8) {
                  frameSkip = 0;
                  o1.advanceFrame();
               }
            } else if (o1.layer != 3) {
               o1.advanceFrame();
            }
         }
      }

      // Append this frame's record to the circular history buffer
      if (!isUiVisible()) {
         int ds;
         // ds is the free space from the write cursor cursorLimit forward to the read cursor
         // cursorSteps. When hintShown is false the first branch is skipped and the count wraps.
         // Example: cursorLimit 2570 and cursorSteps 5 give 2580-2570+5 = 15.
         if (cursorSteps >= cursorLimit && pathReady) {
            ds = cursorSteps - cursorLimit;
         } else {
            ds = 2580 - cursorLimit + cursorSteps;
         }
         frameRecordLength++;
         // Drops the oldest records until the new one fits. historyBuffer[cursorSteps] is that
         // record's leading length, so adding it skips the whole record, and the cursor wraps at
         // 2580.
         while (ds <= frameRecordLength) {
            ds += historyBuffer[cursorSteps];
            if ((cursorSteps += historyBuffer[cursorSteps]) >= 2580) {
               cursorSteps -= 2580;
            }
         }
         // The length is stored at both ends of the record. Example: length 4 gives [4, projectX,
         // projectY, 4].
         frameRecord[0] = (short) frameRecordLength;
         frameRecord[frameRecordLength - 1] = (short) frameRecordLength;
         // A record that would reach the end is split. Example: cursorLimit 2578 and length 4
         // write two slots at 2578–2579 and two at 0–1, leaving cursorLimit at 2. Exactly reaching
         // 2580 also takes this branch, with an empty second copy and cursorLimit 0.
         if (cursorLimit + frameRecordLength < 2580) {
            System.arraycopy(frameRecord, 0, historyBuffer, cursorLimit, frameRecordLength);
            cursorLimit += frameRecordLength;
         } else {
            int rem = 2580 - cursorLimit;
            System.arraycopy(frameRecord, 0, historyBuffer, cursorLimit, rem);
            System.arraycopy(frameRecord, rem, historyBuffer, 0, frameRecordLength - rem);
            cursorLimit = frameRecordLength - rem;
         }
         // From now on ds is measured as a filled buffer.
         pathReady = true;
      }

      if (GameState.mode == 11 || GameState.mode == 1 || GameState.dicePending) {
         GameObject.dice.advanceFrame();
      }
   }

   /**
    * Draws the unit's name from labels[teamId][slot]. Units whose team state is 0 get no label.
    */
   private static void drawItemLabel(Unit u) {
      if (u.team.possessionState == 0) return;
      int y = 0;
      // The label is placed 44 pixels above the unit's projected position.
      y += u.drawY - projectY - 44;

      // After game over the name goes in a fixed framed panel at the lower right instead of
      // following the unit.
      if (gameOver) {
         GraphicsUtil.drawImage(gfx, panelImage, 222, 231, 0, 0);
         gfx.setColor(0x707DBC);
         GraphicsUtil.fillRect(gfx, 221, 202, 88, 15);
         drawText(gfx, labels[u.team.side][u.slot], 265, (217), 2, 18, 1);
         GraphicsUtil.fillRect(gfx, 221, 231, 92, 3);
         GraphicsUtil.fillRect(gfx, 221+90, 202, 2, 30);
         GraphicsUtil.fillRect(gfx, 221, 202, 2, 30);
         GraphicsUtil.fillRect(gfx, 221, 201, 88, 2);
         return;
      }

      drawText(gfx, labels[u.team.side][u.slot], u.drawX - projectX, y, 2, 18, 1);
   }

   /**
    * Draws up to ten sprites described by cellState, which holds four ints per cell. Slot 0 is
    * packed: bits 6–7 are the animation and the low 6 bits the frame index, and a negative value
    * marks an unused cell. Slot 1 is a counter and slots 2 and 3 are world x and y.
    */
   private static void drawEffects() {
      GraphicsUtil sprite = GraphicsUtil.spriteBanks[11];
      // Read as an unsigned byte. The counter advances to lastFrame - 1 and then stays there.
      int lastFrame = sprite.pieceCounts[0] & 0xff;

      for (int i = 0; i < 10; i++) {
         int off = i << 2;
         if (cellState[off] < 0) continue;

         int sx = cellState[off + 2] - projectX;
         int sy = cellState[off + 3] - projectY;

         // Cells more than 20 pixels outside the 320x240 view are skipped, and their counters do
         // not advance.
         if (sx + 20 < 0 || sx - 20 > 320 || sy + 20 < 0 || sy - 20 > 240) {
            continue;
         }

         int anim = (cellState[off] >> 6) & 0x03;
         int fidx = cellState[off] & 0x3F;

         if (cellState[off + 1] < lastFrame - 1) {
            cellState[off + 1]++;
         }

         sprite.draw(gfx, fidx, cellState[off + 1], sx, sy, anim, 0, 0);
      }
   }

   /**
    * Sets menuBarDrawn and draws the top-right box with an icon. Icon 48 is used while altIcon is
    * set and altPressed is not, otherwise icon 50.
    */
   private static void drawMenuBar() {
      menuBarDrawn = true;
      int iconIdx = 50;
      if (altIcon && !altPressed) iconIdx = 48;

      GraphicsUtil.setClip(gfx, 260, 0, 60, 40);
      GraphicsUtil.spriteBanks[4].draw(gfx, iconIdx, 0, 293, 24, 2, 0, 0);

      if (GameState.mode == 11 || GameState.mode == 12 || GameState.mode == 13) {
         // On screens 11 to 13 a HUD cell is added, 106 while actionPending is set and 105
         // otherwise.
         GameObject.interfaceSprite.spriteSheet.drawSprite(gfx, 105 + (actionPending ? 1 : 0), 0, 0, 4, 0, 0);
      }
   }

/*
 * Draws the per-frame overlay layer of a match screen onto a 320x240 canvas through the shared
 * static graphics context. updateScene reads GameState.mapId and subPhase to choose which banners,
 * dialog boxes, intro slides, penalty tallies and HUD pieces to draw. It then runs a shared tail
 * that adds the scoreboard, bonus panel, player panel, menu bar and power bar. drawFlashEffect
 * paints a pulsing grid while a transition runs and then steps that transition; drawPowerBar
 * scales a bar image by Unit power or spin level; drawScoreboard and drawTimer lay out score and
 * clock text. All state is static and shared, graphics must be set before any of these run, and
 * GameState.phaseTicks is compared against fixed thresholds to time each phase.
 */

    /**
     * Draws one overlay frame. Menu modes 6 and 2 take early-return paths that draw only bars and
     * panels. Every other mode goes through the mapId switch, which draws map-specific content and
     * sets drawScene, and then through the shared tail. Map 16 also returns early, after it hands
     * control to screen 107.
     */
    private static void updateScene() {
        // The blink cycle runs only when difficulty2 is nonzero. A cycle can start or reverse only
        // on frames where startTime is a multiple of timeLimit2 / 1800, so timeLimit2 must be at
        // least 1800 to keep that divisor above zero.
        if (difficulty2 != 0) {
            // From idle, a 15 percent roll starts the count toward a target from randomRange(40,
            // 60).
            if (blinkState == -1 && (startTime % (long) (timeLimit2 / 1800) == 0L) && (randomRange(0, 100) < 15)) {
                blinkState = 0;
                blinkTarget = randomRange(40, 60);
            }
            // Once the count holds at its target, a 10 percent roll on the same gated frames
            // starts the countdown.
            if (blinkState == 1 && (startTime % (long) (timeLimit2 / 1800) == 0L) && (randomRange(0, 100) < 10)) {
                blinkState = 2;
            }
            // Example: a target of 45 reached from 0 takes 45 frames and then holds at state 1.
            // The countdown stops at 2 rather than 0, so each later rise starts from 2 and takes
            // target minus 2 frames.
            if (blinkState == 0) {
                if (blinkCounter < blinkTarget) {
                    blinkCounter++;
                } else {
                    blinkState = 1;
                }
            } else if (blinkState == 2) {
                if (blinkCounter > 2) {
                    blinkCounter--;
                } else {
                    blinkState = -1;
                }
            }
            // Side content is skipped on maps 11, 12, 13 and 16, on map 1 up to subPhase 4, and on
            // map 9 whenever canAdvance() is true. needsLayoutRefresh makes updateMenu run once,
            // before the first side draw after the flag is set.
            if ((GameState.mode != 11) && (GameState.mode != 12) && (GameState.mode != 13) && (GameState.mode != 16) && ((GameState.mode != 1) || (GameState.subPhase > 4)) && ((GameState.mode != 9) || !canAdvance())) {
                if (needsLayoutRefresh) {
                    initParticles();
                    needsLayoutRefresh = false;
                }
                if (difficulty2 == 1) {
                    drawStreaks();
                } else if (difficulty2 == 2) {
                    drawLeaves();
                }
            }
        }
        // Menu mode 6 draws only the menu bar, the player panel (unless hidden) and the power bar,
        // and it skips both the map switch and the shared tail.
        if (menuMode == 6) {
            graphics.setColor(0);
            GraphicsUtil.setClip(graphics, 0, 216, 320, 24);
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            drawMenuBar();
            if (!GameState.hidePanel) {
                drawPlayerPanel();
            }
            drawPowerBar();
            return;
        }
        // Menu mode 2 leaves out the player panel and power bar on maps 3 and 5. On maps 3 to 5 it
        // plays sound 6 only on the frame where subPhase is 0 and phaseTicks is exactly 8.
        if (menuMode == 2) {
            if ((GameState.mode != 5) && (GameState.mode != 3)) {
                drawPlayerPanel();
                drawPowerBar();
            }
            drawMenuBar();
            switch (GameState.mode) {
                case 3:
                case 4:
                case 5:
                    if (GameState.subPhase == 0 && GameState.phaseTicks == 8) {
                        playSound(6);
                    }
                    break;
            }
            return;
        }
        // Each case must opt back in. Map 8 and maps 11 to 13 never set drawScene, and map 9 sets
        // it only when phaseTicks is 1, so the shared panels for those maps depend on the later
        // else-branches or do not appear.
        drawScene = false;
        switch (GameState.mode) {
            case 1:
                if (GameState.subPhase == 2) {
                    getString(214);
                    advanceDialog();
                } else {
                    // In sub-phase 0 the view follows the last touched unit, but only when that
                    // unit's team is not the controlled team.
                    if (GameState.subPhase == 0 && Unit.lastToucher != null && Unit.lastToucher.team.side != GameState.activeTeam) {
                        lockOnTarget(false, Unit.lastToucher);
                    }
                    drawBackground();
                    // Once phaseTicks passes 8, the HUD, a centred prompt string and the scoreboard
                    // are drawn over the background.
                    if (GameState.subPhase <= 4 && GameState.phaseTicks > 8) {
                        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                        drawHud();
                        drawText(graphics, getString(222), 0xa0, 230, 2, 18, 1);
                        drawScoreboard(graphics);
                    }
                    if (GameState.subPhase <= 4 && GameState.phaseTicks <= 85) {
                        helpOpen = true;
                        // buildStatusText runs once, on the frame where phaseTicks is exactly 50.
                        // That is also the first frame on which the intro text replaces the cloud
                        // slide.
                        if (GameState.phaseTicks == 50) {
                            buildStatusText();
                        }
                        if (GameState.phaseTicks < 50) {
                            // The cloud slide enters from x 480 in steps of 54 (phaseTicks 3 gives
                            // 318), holds at 160 from 5 to 23, and moves left 54 per step from 24
                            // to 34 (34 gives -380). From 35 to 49 it keeps that last value, and
                            // it is drawn 39 pixels left of slideOffset.
                            if (GameState.phaseTicks < 5) {
                                slideOffset = 480 - GameState.phaseTicks * 54;
                            } else if (GameState.phaseTicks < 24) {
                                slideOffset = 160;
                            } else if (GameState.phaseTicks < 35) {
                                slideOffset = 160 - (GameState.phaseTicks - 24) * 54;
                            }
                            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                            GraphicsUtil.drawImage(graphics, cloudImage, slideOffset - 39, 80, 20);
                        } else {
                            drawIntroText();
                        }
                        if (GameState.phaseTicks == 85) {
                            appName = null;
                            dialogIndex = 367;
                            int i = (GameState.userTeam.score + GameState.rivalTeam.score - 1) * 6;
                            if (stateBytes[i] != stateBytes[i + 2]) {
                                dialogIndex = 375;
                            } else {
                                dialogIndex += randomRange(0, 3);
                            }
                            appName = getString(dialogIndex);
                            resetAnimation();
                        }
                    } else if (GameState.subPhase <= 4 && GameState.phaseTicks < 200) {
                        helpOpen = true;
                        drawSlideBar(163, panelHeight + 6, 0x37);
                        if (animFrame > 6 && animFrame < 50) {
                            if (animFrame < 30) {
                                GraphicsUtil.setClip(graphics, 0, 163, 320, panelHeight - 2 + 6);
                                graphics.setColor(16772390);
                                cursorX = 168;
                                drawTextBlock(wrapText(appName, 270), 50, 168, 9, 1, 1, 3);
                            } else {
                                drawBadge(columnStart, 53, 182, 16);
                                drawText(graphics, statusText, 84, 182, 2, 17, 1);
                            }
                            drawPanel(170 + panelHeight - boxHeight, 0);
                        }
                    }
                }
                drawScene = true;
                break;
            case 2:
                if (GameState.subPhase == 4 || GameState.subPhase == 5) {
                    drawIntroText();
                }
                drawScene = true;
                break;
            // Maps 3 to 7 and 20 share one pattern: on certain sub-phases, and only when no
            // transition is running, advanceDialog is called. On sub-phase 0 after phaseTicks 8, a
            // banner with a map-specific string is drawn.
            case 3:
                if ((GameState.subPhase == 5 || GameState.subPhase == 12) && !GameState.transitioning) {
                    getString(275);
                    advanceDialog();
                }
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8) {
                    drawBanner(getString(215));
                }
                drawScene = true;
                break;
            case 4:
                if ((GameState.subPhase == 3 || GameState.subPhase == 12) && !GameState.transitioning) {
                    new StringBuffer().append(getString(268)).append(' ').append(getString(269)).toString();
                    advanceDialog();
                }
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8) {
                    drawBanner(getString(212));
                }
                drawScene = true;
                break;
            case 5:
                if ((GameState.subPhase == 3 || GameState.subPhase == 12) && !GameState.transitioning) {
                    getString(213);
                    advanceDialog();
                }
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8) {
                    drawBanner(getString(213));
                }
                drawScene = true;
                drawPlayerMarkers();
                break;
            case 6:
                if ((GameState.subPhase == 1 || GameState.subPhase == 12) && !GameState.transitioning) {
                    getString(214);
                    advanceDialog();
                }
                if (GameState.subPhase == 2) {
                    advanceDialog();
                }
                drawPlayerMarkers();
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8) {
                    drawBanner(getString(217));
                }
                drawScene = true;
                break;
            case 7:
                if ((GameState.subPhase == 1 || GameState.subPhase == 12 || GameState.subPhase == 2) && !GameState.transitioning) {
                    getString(214);
                    advanceDialog();
                }
                // When lastFouler is set and its status is nonzero, its label becomes appName. A
                // 12x12 clip just right of that text shows one strip of bannerImage. Each
                // arrowLevel step moves the image up 12 pixels, so level 0 shows image rows 36 to
                // 47 and level 1 shows rows 48 to 59.
                if (GameState.subPhase == 1 && !GameState.transitioning && GameState.lastFouler != null && GameState.lastFouler.cardStatus != 0) {
                    appName = labels[GameState.lastFouler.team.side][GameState.lastFouler.slot];
                    advanceDialog();
                    if (animFrame > 6 && animFrame < 65) {
                        int i = measureLabel(appName, 2);
                        GraphicsUtil.setClip(graphics, i + 59, 175, 12, 12);
                        GraphicsUtil.drawImage(graphics, bannerImage, i + 59, 139 - GameState.lastFouler.yellowCards * 12, 20);
                    }
                }
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8) {
                    drawBanner(getString(218));
                }
                // There is no break here: map 7 falls into default after updateAnim, and that is
                // how drawScene gets set for it.
                drawPlayerMarkers();
            default:
                drawScene = true;
                break;
            case 8:
                // In gameMode3 99 the map-8 banner is shown only while GameState.shootoutKicks is 0; the
                // tally panel below takes its place otherwise.
                if (GameState.subPhase == 0 && GameState.phaseTicks > 8 && (gameMode3 != 99 || (gameMode3 == 99 && GameState.shootoutKicks == 0))) {
                    graphics.setColor(0);
                    drawBanner(getString(216));
                    if (bannerPending) {
                        bannerPending = false;
                    }
                }
                if ((GameState.subPhase == 2 || GameState.subPhase == 12) && !GameState.transitioning) {
                    advanceDialog();
                }
                // On sub-phase 5 with team 1 controlled, an arrow sprite is placed relative to
                // home player 0. For direction -1 the offsets are x -1280 and y -7680, and for
                // direction 1 they are x -1280 and y +5120. The x offset flips to +1280 when the
                // active team is not on the left side, outside mode 99. selectedIndex and screenY
                // are read right after moveCamera and become the sprite position.
                if (GameState.subPhase == 5 && GameState.activeTeam == 1) {
                    GameObject unit = GameState.userTeam.units[0];
                    if (GameState.penaltyDiveDirection == -1) {
                        worldToScreen(unit.worldX - 1280, unit.worldY - 7680, 0);
                        if (gameMode3 != 99 && !GameState.activePlayer.team.attacksRight) {
                            worldToScreen(unit.worldX + 1280, unit.worldY - 7680, 0);
                        }
                        GameObject.pitchMarker.drawX = selectedIndex;
                        GameObject.pitchMarker.drawY = screenY;
                        if (GameObject.pitchMarker.animationIndex != 37) {
                            GameObject.pitchMarker.setFrame(37, true);
                        }
                        GameObject.pitchMarker.draw(graphics, cameraX2, cameraY2);
                        GameObject.pitchMarker.advanceFrame();
                    } else if (GameState.penaltyDiveDirection == 1) {
                        worldToScreen(unit.worldX - 1280, unit.worldY + 5120, 0);
                        if (gameMode3 != 99 && !GameState.activePlayer.team.attacksRight) {
                            worldToScreen(unit.worldX + 1280, unit.worldY + 5120, 0);
                        }
                        GameObject.pitchMarker.drawX = selectedIndex;
                        GameObject.pitchMarker.drawY = screenY;
                        if (GameObject.pitchMarker.animationIndex != 38) {
                            GameObject.pitchMarker.setFrame(38, true);
                        }
                        GameObject.pitchMarker.draw(graphics, cameraX2, cameraY2);
                        GameObject.pitchMarker.advanceFrame();
                    }
                }
                // The tally panel is a framed box with five vertical dividers 28 pixels apart, the
                // two team portraits in its left column, and one mark per attempt.
                if (gameMode3 == 99 && GameState.shootoutKicks != 0 && GameState.subPhase == 0) {
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    drawFramedRect(68, 130, 0xB8, 56, 5659773);
                    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                    graphics.setColor(6843799);
                    GraphicsUtil.fillRect(graphics, 68, 112, 0xB8, 18);
                    graphics.setColor(0xFFFFFF);
                    GraphicsUtil.drawLine(graphics, 70, 158, 248, 158);
                    for (int i = 0; i < 5; i++) {
                        GraphicsUtil.drawLine(graphics, 112 + i * 28, 133, 112 + i * 28, 182);
                    }
                    drawBadge(0, 80, 138, 0);
                    clearPanelCell(graphics, 80, 138);
                    drawBadge(1, 80, 165, 0);
                    clearPanelCell(graphics, 80, 165);
                    drawText(graphics, getString(216), 0xa0, 121, 2, 18, 1);
                    // one mark per attempt, two rows per column
                    for (int i = 0; i < (GameState.shootoutKicks - 1) % 10 + 1; i++) {
                        // The mark count is (paused - 1) % 10 + 1, so paused 1 to 10 gives 1 to 10
                        // marks and paused 11 restarts at 1. Mark i sits in column i / 2 and row i
                        // % 2; for example, i = 3 is drawn at x 154, y 172. Anim 32 is used when
                        // penaltyScored[i] is true and 31 otherwise.
                        GameObject.pitchMarker.setFrame(GameState.penaltyScored[i] ? 32 : 31, false);
                        GameObject.pitchMarker.spriteSheet.drawSprite(graphics, 126 + 28 * (i / 2), 144 + 28 * (i % 2), false, false, GameObject.pitchMarker.partIndex, 0);
                    }
                }
                break;
            // On map 9 the HUD appears after phaseTicks 30 when canAdvance() holds. Intro text runs
            // below 59, and resetAnimation fires on exactly 59. From 60 on, the wrapped appName is
            // shown while animFrame is 7 to 74.
            case 9:
                if (canAdvance() && GameState.phaseTicks > 30) {
                    drawHud();
                }
                if (GameState.phaseTicks == 1) {
                    drawScene = true;
                }
                if (screenState == 5) {
                    drawMapAt(cameraX2, cameraY2);
                    renderScene();
                }
                if (GameState.phaseTicks < 59) {
                    drawIntroText();
                    break;
                } else if (GameState.phaseTicks == 59) {
                    resetAnimation();
                    break;
                } else {
                    drawSlideBar(154, panelHeight + 6 + 4, 80);
                    if (animFrame > 6 && animFrame < 75) {
                        drawTextBlock(wrapText(appName, 260), 53, 159, 9, 1, 1, -1);
                        drawPanel(150 + panelHeight - boxHeight + 10, 0);
                    }
                    // The prompt blinks on a 10-tick cycle: it is visible while startTime % 10 is
                    // 0 to 4 and hidden from 5 to 9.
                    if (startTime % (long) 10 < (long) 5) {
                        drawText(graphics, getString(222), 0xa0, 219, 2, 2, 1);
                    }
                    break;
                }
            // Maps 11 to 13 all end with drawDialog(mapId - 11), which selects dialog 0, 1 or 2.
            // Maps 11 and 13 draw the background and sprites first.
            case 11:
            case 12:
            case 13:
                if (GameState.mode == 11 || GameState.mode == 13) {
                    drawBackground();
                    // On map 13 the two sprites show while phaseTicks lies strictly between i and i
                    // + 190. i is 0 when scoreTable[difficultyIndex] is 0 and 55 otherwise, which
                    // gives frames 56 to 244 for the later start.
                    int i = scoreTable[difficultyIndex] == 0 ? 0 : 55;
                    if (GameState.mode == 11) {
                        fillCache(false);
                        drawBankCells(564 - cameraX2, 150 - cameraY2, 2, frameDataA);
                        fillCache(false);
                        drawBankCells(779 - cameraX2, 58 - cameraY2, 2, frameDataB);
                    } else if (GameState.phaseTicks > i && GameState.phaseTicks < i + 140 + 50) {
                        // playerIsHome swaps which sprite selection is used at the first and second
                        // positions.
                        if (playerIsHome) {
                            startScroll(1, 2);
                        } else {
                            startScroll(5, 2);
                        }
                        drawBankCells(GameState.firstX - cameraX2, GameState.firstY - cameraY2, 1, frameDataA);
                        if (playerIsHome) {
                            startScroll(5, 2);
                        } else {
                            startScroll(1, 2);
                        }
                        drawBankCells(GameState.secondX - cameraX2, GameState.secondY - cameraY2, 1, frameDataA);
                    }
                    drawMenuBar();
                    GraphicsUtil.setClip(graphics, 0, 30, 320, 180);
                    if (GameState.mode != 13) {
                        drawHud();
                    }
                    // On map 11, up to phaseTicks 70, the matchup panel shows both upper-cased
                    // character names with their portraits, plus a slot label when playMode is
                    // nonzero and menuType is 0 or 1.
                    if (GameState.mode == 11 && GameState.phaseTicks <= 70) {
                        drawPanel(10, 40, 300, 150);
                        GameObject.menuSprite.spriteSheet.drawSprite(graphics, 55, 0, 0xa0, 105, 0, 0);
                        if ((menuType == 0 || menuType == 1) && playMode != 0) {
                            drawText(graphics, getString(81 + saveSlot), 15, 55, 2, 1, 1);
                        }
                        drawText(graphics, characterNames[GameState.homeIndex].toUpperCase(), 70, 115, 2, 2, 1);
                        drawBadge(GameState.homeIndex, 60, 95, 0);
                        drawText(graphics, characterNames[GameState.awayIndex].toUpperCase(), 0xfa, 115, 2, 2, 1);
                        drawBadge(GameState.awayIndex, 0xf0, 95, 0);
                        GameObject board = GameObject.weatherBoard;
                        // introDone latches. The first frame sets the board animation from
                        // difficulty2 and starts a 100-frame countdown. Later frames only
                        // decrement introTimer, and the board draws while the value before the
                        // decrement was positive.
                        if (!introDone) {
                            board.setFrame(difficulty2 + 1, true);
                            introDone = true;
                            introTimer = 100;
                        }
                        if (introTimer-- > 0) {
                            // A board whose animId is 0 gets a compact layout near the top. Any
                            // other id draws the row at y 177 with the difficulty label,
                            // moneyAmount, scoreAmount and the board frame between them.
                            if (board.animationIndex == 0) {
                                GraphicsUtil.spriteBanks[14].drawSprite(graphics, board.animationIndex, board.frameStep, 0x8F, 30, 0, 0);
                                drawText(graphics, getString(128 + difficultyIndex), 0xe8, 0x2d, 2, 18, 0);
                            } else {
                                drawText(graphics, getString(128 + difficultyIndex), 63, 177, 2, 18, 1);
                                GraphicsUtil.spriteBanks[14].drawSprite(graphics, board.animationIndex, board.frameStep, 122, 143, 0, 0);
                                drawText(graphics, getString(143 + difficulty2), 125, 177, 2, 17, 1);
                                drawText(graphics, " " + moneyAmount + " " + getString(700), 187, 177, 2, 17, 1);
                                drawText(graphics, scoreAmount + " C", 0x126, 177, 2, 20, 1);
                                graphics.setColor(0xFFFFFF);
                                GraphicsUtil.resetState(graphics);
                            }
                        }
                    }
                }
                drawDialog(GameState.mode - 11);
                // Once introDone is set, the footer string gets a white strip behind it and a
                // different final argument to drawText.
                if (introDone) {
                    graphics.setColor(0xFFFFFF);
                    GraphicsUtil.fillRect(graphics, 0, 220, 320, 20);
                    drawText(graphics, getString(348), 0xa0, 225, 2, 2, 0);
                    break;
                }
                drawText(graphics, getString(348), 0xa0, 225, 2, 2, 1);
                break;
            // Map 16 picks frameBufferA or frameBufferB, and the draw mode, from the sign of
            // tracked.x combined with kickoffSide. Once phaseTicks reaches 60, or earlier if
            // isKeyHeld(4352) is true, it plays sound 3, switches to screen state 2 and screen
            // 107, and jumps to map 1 sub-phase 4 with fadeLevel reset. It returns before the
            // shared tail.
            case 16:
                drawBackground();
                int side;
                if (GameObject.ballObject.worldX > 0) {
                    side = GameState.kickOffSide;
                } else {
                    side = 1 - GameState.kickOffSide;
                }
                fillCache(side != 0);
                drawBankCells(564 - cameraX2, 150 - cameraY2, 2, side == 0 ? frameDataA : frameDataB);
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawHud();
                drawInfoOverlay(222);
                if (GameState.phaseTicks < 60 && !isKeyHeld(4352)) {
                    break;
                }
                playSound(3);
                clickLatch = false;
                setScreenState(2);
                setScreen(107);
                resetAnimation();
                GameState.mode = 1;
                fadeLevel = 0;
                GameState.subPhase = 4;
                return;
            case 20:
                if (GameState.subPhase != 5 && GameState.subPhase != 12 || GameState.transitioning) {
                    break;
                }
                getString(275);
                advanceDialog();
                break;
        }
        // f requires that the carrier's team has controlType 0 and that the active unit is
        // controlled while Unit.nearestToBallSlot differs from Unit.controlledSlot. Its else-branch
        // runs only in mode 99, so there f can be true only through trainingMode.
        boolean f = (GameState.mode == 0 && (gameMode3 != 99)) || GameState.trainingMode;
        f = f && Unit.passReceiver != null && Unit.passReceiver.team.kind == 0;
        f = f && Unit.controlledUnit != null && Unit.controlledUnit.isControlled() && Unit.nearestToBallSlot != Unit.controlledSlot;
        if (drawScene) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (gameMode3 != 99) {
                // The marker sprite is drawn only while markerState is 1 or 10 and markerHidden is
                // false.
                if ((GameObject.ballMode == 1 || GameObject.ballMode == 10) && !GameObject.rolling) {
                    worldToScreen(GameObject.landingX, GameObject.landingY, 0);
                    GameObject.pitchMarker.drawX = selectedIndex;
                    GameObject.pitchMarker.drawY = screenY;
                    GameObject.pitchMarker.setFrame(20, true);
                    GameObject.pitchMarker.draw(graphics, cameraX2, cameraY2);
                }
                drawScoreboard(graphics);
                drawBonusPanel();
                if (!helpOpen) {
                    drawPlayerPanel();
                }
                helpOpen = false;
                // The notice sprite is kept at screen x 160, y 42 by adding the camera offset. Its
                // text is chosen by its animId, and showMessage clears once the animation reports
                // done.
                if (isVibrateOn && showMessage) {
                    GameObject.notice.drawX = cameraX2 + 0xa0;
                    GameObject.notice.drawY = 42 + cameraY2;
                    GameObject.notice.advanceFrame();
                    drawText(graphics, getString(326 + GameObject.notice.animationIndex), 0xa0, 60, 2, 18, 1);
                    if (GameObject.notice.animationEnded) {
                        showMessage = false;
                    }
                }
                // The distance is rounded to the nearest ten before dividing: 124 gives 12 and 125
                // gives 13.
                if (GameState.hasDistance()) {
                    drawText(graphics, new StringBuffer().append((GameState.getDistance() + 5) / 10).append(" \u0645").toString(), 0xa0, 65, 2, 18, 1);
                }
            } else if (f) {
                drawPlayerPanel();
            }
        } else if (GameState.mode == 8 && GameState.subPhase > 3) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (gameMode3 != 99) {
                drawScoreboard(graphics);
                drawBonusPanel();
            }
            drawPlayerPanel();
        } else if ((GameState.mode == 7 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 5 || GameState.mode == 4) && GameState.subPhase > 5) {
            drawScoreboard(graphics);
            drawBonusPanel();
            drawPlayerPanel();
        }
        // The menu bar is always drawn, the power bar is skipped on maps 7 and 5, and the
        // full-screen clip is restored so later drawing is not cut off.
        drawMenuBar();
        if (GameState.mode != 7 && GameState.mode != 5) {
            drawPowerBar();
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    }

    /**
     * While a transition runs, this paints a 21 by 16 grid of black squares centred on 16-pixel
     * cells, enough to cover 336 by 256 pixels, and then advances the transition. A tick of 0
     * paints nothing but still steps.
     */
    private static void drawBackground() {
        if (GameState.transitioning) {
            graphics.setColor(0, 0, 0);
            int tick;
            // grid of squares that grow and shrink with the transition tick
            if ((tick = GameState.transitionTick) > 0) {
                // The square size follows a 16-tick triangle. tick % 16 from 0 to 7 gives 0 to 14
                // in steps of 2, and 8 to 15 gives 16 down to 2; for example, tick 11 gives 32 -
                // 22 = 10. Each square is shifted by half its size so it grows around its cell
                // centre.
                int size = tick % 16 < 8 ? tick % 16 << 1 : 32 - (tick % 16 << 1);
                for (int col = 0; col < 21; col++) {
                    for (int row = 0; row < 16; row++) {
                        GraphicsUtil.fillRect(graphics, (col << 4) + 8 - (size >> 1), (row << 4) + 8 - (size >> 1), size, size);
                    }
                }
            }
            GameState.stepTransition();
        }
    }

    private static void drawPowerBar() {
        // The bar appears in power modes 2, 3 and 7, in mode 5 at level 3 or more, while the
        // active unit's action is 3 or 4, or until startTime reaches powerShownUntil.
        if ((Unit.powerMode == 5 && Unit.powerLevel >= 3) || Unit.powerMode == 7 || Unit.powerMode == 2 || Unit.powerMode == 3 || (Unit.controlledUnit != null && (Unit.controlledUnit.action == 3 || Unit.controlledUnit.action == 4)) || startTime < Unit.powerShownUntil) {
            // For actions 3 and 4 the bar is hidden once the unit reaches x 32768 or beyond when
            // its team is not on the left side, or x -32768 or below when it is.
            if ((Unit.controlledUnit != null) && ((Unit.controlledUnit.action == 3) || (Unit.controlledUnit.action == 4))) {
                if (!Unit.controlledUnit.team.attacksRight) {
                    if (Unit.controlledUnit.worldX >= 32768) {
                        return;
                    }
                } else if (Unit.controlledUnit.worldX <= -32768) {
                    return;
                }
            }
            byte fullWidth = currentScreen.widths[1];
            // The divisor is 15 in power mode 7 and 12 in every other mode.
            int divisor = ((Unit.powerMode != 2) && (Unit.powerMode == 7)) ? 15 : 12;
            int fillWidth;
            // On maps 5 to 7 outside training, the fill follows spinLevel: (fullWidth - 27) *
            // spinLevel / 12, capped at fullWidth + 15, minus 5, and 0 when powerLevel is 0. For
            // fullWidth 110 and spin 6 that gives 41, then 36. Otherwise the fill is fullWidth *
            // powerLevel / divisor, so 110 at level 6 gives 55.
            if (!GameState.trainingMode && ((GameState.mode == 7) || (GameState.mode == 5) || (GameState.mode == 6))) {
                fillWidth = ((fullWidth - 27) * Unit.spinLevel) / 12;
                if (fillWidth > (fullWidth + 15)) {
                    fillWidth = fullWidth + 15;
                }
                fillWidth -= 5;
                if (Unit.powerLevel == 0) {
                    fillWidth = 0;
                }
            } else {
                fillWidth = (fullWidth * Unit.powerLevel) / divisor;
            }
            // The bar is revealed by clipping: cell 1 is drawn whole, but only its leftmost
            // fillWidth pixels fall inside the clip.
            GraphicsUtil.setClip(graphics, barX, barY, fillWidth, currentScreen.heights[1]);
            currentScreen.drawModule(graphics, 1, barX, barY, 0);
            // A nonzero spin adds a gradient shadow strip below the bar and a marker from sheet 4
            // at the same spin offset minus 5, using the same cap as the fill.
            if (Unit.spinLevel != 0) {
                int spinOffset = ((fullWidth - 27) * Unit.spinLevel) / 12;
                if (spinOffset > (fullWidth + 15)) {
                    spinOffset = fullWidth + 15;
                }
                int markerX = barX + spinOffset - 5;
                int shadowColor = 2695209;
                GraphicsUtil.setClip(graphics, barX - 2 - 1, barY + 12 - 1, 111, 6);
                fillGradient(graphics, barX - 2, barY + 12, 110, 5, 0, shadowColor, 0);
                GraphicsUtil.spriteBanks[4].drawSprite(graphics, 42, barFlip, markerX, barY - 9, 0, 0);
                barFlip = barFlip == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Draws only in screenState 4, and playerIsHome decides whether the home score sits on the left.
     * Positions widen for two-digit scores: txtLen1 is 9 or 13 and txtLen2 is 14 or 18. For
     * example, left 3 and right 12 put the left score at x 47, " - 12" at x 63 and the away label
     * at x 83.
     */
    private static void drawScoreboard(Graphics graphics) {
        int rightScore;
        int leftScore;
        if (4 == screenState) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (playerIsHome) {
                leftScore = GameState.userTeam.score;
                rightScore = GameState.rivalTeam.score;
            } else {
                rightScore = GameState.userTeam.score;
                leftScore = GameState.rivalTeam.score;
            }
            int txtLen1 = leftScore > 9 ? 13 : 9;
            int txtLen2 = rightScore > 9 ? 18 : 14;
            GraphicsUtil.spriteBanks[4].draw(graphics, 53, 0, 27, 5, 0, 0, 0);
            drawText(graphics, labels4[GameState.homeIndex], 14, 15, 2, 17, 1);
            drawText(graphics, new StringBuffer().append("").append(leftScore).toString(), 27 + (txtLen1 >> 1) + 13 + 3, 15, 2, 18, 0);
            drawText(graphics, new StringBuffer().append(" - ").append(rightScore).toString(), txtLen1 + 53 + (txtLen2 >> 1) - 11 + 3, 15, 2, 18, 0);
            drawText(graphics, labels4[GameState.awayIndex], txtLen1 + 53 + (txtLen2 >> 1) - 11 + 23, 15, 2, 17, 1);
            graphics.setColor(0);
        }
    }

    /**
     * Draws two clocks into backGraphics. The bonus clock appears only when hasBonus2 is set, as
     * "0", then bonusMinutes - 1 floored at 0, a colon and two-digit elapsedSeconds; bonusMinutes
     * 3 and 7 seconds give 02:07.
     */
    public static void drawTimer() {
        backGraphics.setClip(0, 212, 42, 28);
        fillGradient(backGraphics, 5, 212, 84, 14, 0, 0xFFFFFF, 0);
        fillGradient(backGraphics, 7, 226, 84, 14, 0, 9079436, 0);
        if (hasBonus2) {
            timerBuffer.delete(0, timerBuffer.length());
            timerBuffer.append(new StringBuffer().append('0').append(String.valueOf(bonusMinutes - 1 < 0 ? 0 : bonusMinutes - 1)).append(':').toString());
            if (elapsedSeconds < 10) {
                timerBuffer.append('0');
            }
            timerBuffer.append(elapsedSeconds);
            drawText(backGraphics, timerBuffer.toString(), 21, 231, 2, 18, 0);
        }
        timerBuffer.delete(0, timerBuffer.length());
        // The match clock stops at 45:00 in gameMode3 1 and at 90:00 otherwise once elapsedMinutes
        // reaches that limit. Below the limit it shows elapsedMinutes and cursorCol, each padded
        // to two digits, so 7 and 5 give 07:05.
        if (elapsedMinutes >= (gameMode3 == 1 ? 45 : 90)) {
            timerBuffer.append(new StringBuffer().append(String.valueOf(gameMode3 == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(String.valueOf(0)).toString());
        } else {
            if (elapsedMinutes < 10)
                timerBuffer.append('0');
            timerBuffer.append(elapsedMinutes);
            timerBuffer.append(':');
            if (cursorCol < 10)
                timerBuffer.append('0');
            timerBuffer.append(cursorCol);
        }
        drawText(backGraphics, timerBuffer.toString(), 21, 219, 2, 18, 0);
    }

/*
 * Draws the in-match HUD and menu controls for a 320 by 240 drawing area, keeping nearly all UI
 * state in static fields that the drawing methods read and update as they run. Everything paints
 * through the shared static graphics context, while buildBadgeImages first renders team badges
 * into offscreen images that drawBadge later copies from. drawMenuButton both tests touch areas
 * and draws, so the highlight flags it sets in a call pick the frames drawn in that same call, and
 * the pending flags record which action a press chose. drawDialog runs a timed presentation
 * stepped by GameState.phaseTicks, showing each team's name, squad, two stat labels and then its
 * line-up unit by unit.
 */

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
            GraphicsUtil.spriteBanks[4].draw(graphics, 54, 0, 140, 5, 0, 0, 0);
        }
        GraphicsUtil.spriteBanks[4].draw(graphics, 52, 0, 99, 5, 0, 0, 0);
        GraphicsUtil.setClip(graphics, 97, 7, 56, 14);
        GraphicsUtil.drawImage(graphics, GameCanvas.backgroundImage2, 117, 8 + backgroundImage2.getHeight(), Graphics.BOTTOM | Graphics.LEFT, 0);
        if (hasBonus2 && bonusMinutes > 0) {
            // Grows by 2 on every call while the bonus is active, so it advances per frame rather
            // than being set to a value.
            coinOffset += 2;
            GraphicsUtil.setClip(graphics, 163, 8, 42, 13);
            GraphicsUtil.drawImage(graphics, GameCanvas.backgroundImage2, 155, 24, Graphics.BOTTOM | Graphics.LEFT, 0);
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
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        fillGradient(graphics, 0, 22, 320, 15, 0, 1846243, 0);
        graphics.setColor(16777215);
        GraphicsUtil.fillRect(graphics, 0, 21, 320, 1);
        GraphicsUtil.fillRect(graphics, 0, 37, 320, 1);
        GraphicsUtil.setClip(graphics, 0, 22, 320, 15);
        // drawText returns the drawn width, which decides when the message has fully left the
        // screen.
        textWidth = drawText(graphics, playerName, textX, 29, 2, 17, 1);
        // Example: with a width of 200 and a start at 320, the test 320 − 3n + 200 < 0 first holds
        // on call 174, which resets textX and latches bonusShown.
        if ((textX -= 3) + textWidth < 0) {
            textX = 320;
            bonusShown = true;
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
    }

    /**
     * Draws the bottom-right panel with a one-line label: the page title, or a unit label in the
     * early phases of map 1.
     */
    private static void drawPlayerPanel() {
        String string;
        if (menuMode == 3) return;
        GraphicsUtil.setClip(graphics, 198, 198, 129, 37);
        // The panel is hidden while phase 0 shows a map cell owned by another team, during phase
        // 12, and on team 1's turns in extra time.
        if ((GameState.subPhase != 0 || Unit.lastToucher == null || Unit.lastToucher.team.side == GameState.activeTeam) && GameState.subPhase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            GraphicsUtil.drawImage(graphics, panelImage, 222, 231, 0, 0);
        }
        if ((GameState.subPhase != 0 || Unit.lastToucher == null || Unit.lastToucher.team.side == GameState.activeTeam) && GameState.subPhase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            graphics.setColor(7372220);
            GraphicsUtil.fillRect(graphics, 221, 202, 92, 15);
        }
        graphics.setColor(isHighlighted ? 7973102 : 16777215);
        // The outline uses the colour chosen above and, unlike the fill and label, is still drawn
        // on team 1's turns in extra time.
        if ((GameState.subPhase != 0 || Unit.lastToucher == null || Unit.lastToucher.team.side == GameState.activeTeam) && GameState.subPhase != 12) {
            GraphicsUtil.fillRect(graphics, 221, 231, 92, 3);
            GraphicsUtil.fillRect(graphics, 311, 202, 2, 30);
            GraphicsUtil.fillRect(graphics, 221, 202, 2, 30);
            GraphicsUtil.fillRect(graphics, 221, 201, 92, 2);
        }
        // One-way latch: autoPlay3 turns on once team A's score passes 107, and this method never
        // turns it off.
        if (!autoPlay3 && GameState.userTeam.score > 107) {
            autoPlay3 = true;
        }
        string = blankLabel;
        if (GameState.mode == 1 && GameState.subPhase < 4 && menuMode != 6 && menuMode != 2) {
            // Index of the newest unit across both teams, capped at 99, so the deepest read is
            // byte 596. With both counts at zero, n would be −1.
            int n = GameState.userTeam.score + GameState.rivalTeam.score - 1;
            if (n > 99) {
                n = 99;
            }
            string = GameCanvas.getUnitLabel(n, stateBytes[n * 6 + 2]);
        }
        // Labels over 13 characters are shortened to fit the panel.
        if (string != null && string.length() > 13) {
            string = GameCanvas.truncateText(string, 13);
        }
        if ((GameState.subPhase != 0 || Unit.lastToucher == null || Unit.lastToucher.team.side == GameState.activeTeam) && GameState.subPhase != 12 && (!extraTime || GameState.activeTeam != 1)) {
            GameCanvas.drawText(graphics, string, 265, 217, 2, 18, 1);
        }
    }

    /**
     * Fills a 21 by 14 cell, then places backgroundImage using the vertical input as a horizontal
     * position. Example: index 0 at y 226 gives srcY 212, so the image goes 28 minus its width
     * across and x down.
     */
    private static void drawPointer(Graphics g, int index, int x, int y) {
        GraphicsUtil.setClip(g, x, y, 21, 14);
        int srcY = y - (index + 1) * 14;
        int destY = x;
        g.drawImage(backgroundImage, 240 - srcY - backgroundImage.getWidth(), destY, 0);
    }

    /**
     * Clears the whole 320 by 240 area before drawing a single pointer cell.
     */
    private static void drawPanelPointer(Graphics g, int index, int x, int y) {
        GraphicsUtil.setClip(g, 0, 0, 320, 240);
        g.setColor(0);
        GameCanvas.drawPointer(g, index, x, y);
    }

    /**
     * Fills an area one pixel larger on every side than a 21 by 14 pointer cell, then resets the
     * colour to 0.
     */
    private static void clearPanelCell(Graphics g, int x, int y) {
        GraphicsUtil.setClip(g, x - 1, y - 1, 23, 16);
        g.setColor(0);
    }

    /**
     * Same clear as prepareButtonCell, plus a 22 by 15 outline in the given colour around the
     * cell.
     */
    private static void drawOutlinedCell(Graphics g, int x, int y, int color) {
        GraphicsUtil.setClip(g, x - 1, y - 1, 23, 16);
        g.setColor(color);
        GraphicsUtil.drawRect(g, x - 1, y - 1, 22, 15);
    }

    /**
     * Shifts backgroundImage up by index + 1 rows of 7 pixels inside a 9 by 7 cell; index 0 draws
     * from y − 7.
     */
    private static void drawArrowCell(Graphics g, int index, int y) {
        GraphicsUtil.setClip(g, 0, y, 9, 7);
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
        GraphicsUtil.setClip(graphics, x, y, 21, 14);
        GraphicsUtil.drawImage(graphics, cursorImage, x, y + (index - 1) * 14 + cursorImage.getWidth(), 0, 0);
    }

    /**
     * Rebuilds the offscreen images used by drawBadge and the arrow cells; it must run before
     * drawBadge and is skipped in menuMode 2.
     */
    private static void buildIcons() {
        if (menuMode == 2) {
            return;
        }
        cursorImage = Image.createImage(28, 21);
        offscreenGraphics = cursorImage.getGraphics();
        // In mode 0 the badge ids index the strip directly; in other modes they pass through
        // iconIndex first.
        if (playMode == 0) {
            GameCanvas.drawPointer(offscreenGraphics, teamOrder[0], 0, 226);
            GameCanvas.drawPointer(offscreenGraphics, teamOrder[1], 0, 212);
        } else {
            GameCanvas.drawPointer(offscreenGraphics, iconIndex[teamOrder[0]], 0, 226);
            GameCanvas.drawPointer(offscreenGraphics, iconIndex[teamOrder[1]], 0, 212);
        }
        // offscreenGraphics is reassigned here, so all drawing on the badge image has to finish
        // first.
        backgroundImage3 = Image.createImage(9, 14);
        offscreenGraphics = backgroundImage3.getGraphics();
        offscreenGraphics.setColor(3804419);
        GraphicsUtil.setClip(offscreenGraphics, 0, 0, 9, 14);
        GraphicsUtil.fillRect(offscreenGraphics, 0, 0, 9, 14);
        // The first team's arrow goes in the top 7-pixel row and the second team's in the bottom
        // row.
        if (playMode == 0) {
            GameCanvas.drawArrowCell(offscreenGraphics, teamOrder[0], 0);
            GameCanvas.drawArrowCell(offscreenGraphics, teamOrder[1], 7);
            return;
        }
        GameCanvas.drawArrowCell(offscreenGraphics, iconIndex[teamOrder[0]], 0);
        GameCanvas.drawArrowCell(offscreenGraphics, iconIndex[teamOrder[1]], 7);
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
                            if (GameCanvas.isPressedIn(left, bottomY, width, height)) {
                                if (gameState == 114) {
                                    pendingSelect = true;
                                }
                                downArrowHighlight = true;
                                needsUpdate = true;
                                animFrame4 = 2;
                            } else if (GameCanvas.isTappedIn(left, bottomY, width, height)) {
                                GameCanvas.playSound(14);
                                needsUpdate = true;
                                animFrame4 = 2;
                                pendingSoftRight = true;
                                break hitTest;
                            }
                            if (GameCanvas.isPressedIn(left, topY, width, height)) {
                                if (gameState == 114) {
                                    pendingBack = true;
                                }
                                upArrowHighlight = true;
                                needsUpdate = true;
                                animFrame4 = 2;
                                break hitTest;
                            }
                            if (GameCanvas.isTappedIn(left, topY, width, height)) {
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
                            if (GameCanvas.isPressedIn(left, top, 60, areaHeight)) {
                                // In gameState 102 the touch picks currentRow: touchY below 116
                                // selects row 0, otherwise row 1.
                                if (gameState == 102) {
                                    if (pressY < 116) {
                                        currentRow = 0;
                                    } else {
                                        currentRow = 1;
                                    }
                                }
                                needsUpdate = true;
                                animFrame4 = 2;
                                confirmOpen = true;
                            } else if (GameCanvas.isTappedIn(left, top, 60, areaHeight)) {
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
                                pendingRight = true;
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
                    if (GameCanvas.isPressedIn(left, top, 60, areaHeight)) {
                        if (gameState == 102) {
                            if (pressY < 116) {
                                currentRow = 0;
                            } else {
                                currentRow = 1;
                            }
                        }
                        dialogOpen = true;
                        needsUpdate = true;
                        animFrame4 = 2;
                    } else if (GameCanvas.isTappedIn(left, top, 60, areaHeight)) {
                        if (menuMode != 6 && !autoPlay2 && menuMode != 2) {
                            if (gameState == 120 && (currentRow == 3 || currentRow == 4)) {
                                GameCanvas.playSound(-1);
                            } else {
                                GameCanvas.playSound(14);
                            }
                        }
                        needsUpdate = true;
                        animFrame4 = 2;
                        pendingLeft = true;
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
            s.setFrame(32, false);
        } else {
            switch (type) {
                case 1: {
                    s = GameObject.pairArrowSprite;
                    s.setFrame(31, false);
                    break;
                }
                case 2: {
                    s = GameObject.selectorArrowSprite;
                    s.setFrame(53, false);
                    break;
                }
                case 11: {
                    s = GameObject.handSprite;
                    s.setFrame(51, false);
                    break;
                }
                case 0: 
                case 5: 
                case 6: 
                case 7: {
                    s = GameObject.verticalArrowSprite;
                    s.setFrame(29, false);
                    break;
                }
                default: {
                    s = GameObject.sideArrowSprite;
                }
            }
        }
        // Type 7 keeps the sprite's current animation state; every other type resets it before
        // drawing.
        if (type != 7) {
            s.advanceFrame();
        }
        if (type == 1) {
            // A highlighted side is nudged 2 pixels outward; the left arrow is drawn flipped.
            if (dialogOpen) {
                s.spriteSheet.drawSprite(graphics, x - offset - 2, y, true, false, s.partIndex, 0);
            } else {
                s.spriteSheet.drawSprite(graphics, x - offset, y, true, false, s.partIndex, 0);
            }
            if (confirmOpen) {
                s.spriteSheet.drawSprite(graphics, x + offset + 2, y, false, false, s.partIndex, 0);
                return;
            }
            s.spriteSheet.drawSprite(graphics, x + offset, y, false, false, s.partIndex, 0);
            return;
        }
        if (type == 0 || type == 11) {
            // Frames 75 and 77 are the normal upper and lower pieces, and 76 and 78 the
            // highlighted ones.
            if (upArrowHighlight) {
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 76, 0, x, y - offset + 7, 0, 0);
            } else {
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 75, 0, x, y - offset + 7, 0, 0);
            }
            if (downArrowHighlight) {
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 78, 0, x, y + offset - 25, 0, 0);
                return;
            }
            GameObject.menuSprite.spriteSheet.drawSprite(graphics, 77, 0, x, y + offset - 25, 0, 0);
            return;
        }
        if (type == 7) {
            // Type 7 draws two sprites 14 pixels apart on each axis, the lower one flipped
            // vertically.
            s.spriteSheet.drawSprite(graphics, x - 7, y - offset - 4, false, false, s.partIndex, 0);
            s.spriteSheet.drawSprite(graphics, x + 7, y - offset + 4, false, true, s.partIndex, 0);
            return;
        }
        if (type == 2) {
            s.spriteSheet.drawSprite(graphics, x - offset, y, false, false, s.partIndex, 0);
            // The right side shows frame 54 at s.difficulty, flanked by the labels 1 and 3.
            s.spriteSheet.drawSprite(graphics, 54, s.frameStep, x + offset, y, 0, 0);
            GameCanvas.drawText(graphics, "1", x - offset + 5, y + 1, 2, 2, 1);
            GameCanvas.drawText(graphics, "3", x + offset + 6, y + 1, 2, 2, 1);
            return;
        }
        if (type == 3 || type == 4) {
            // When the right area is highlighted, overlay frame 74 replaces the sprite at x +
            // offset.
            if (confirmOpen) {
                GameObject.menuSprite.spriteSheet.drawSprite(graphics, 74, 0, x + offset, y, 0, 0);
                return;
            }
            int shiftX = type == 3 ? -offset : offset;
            boolean flipX = type == 3;
            s.spriteSheet.drawSprite(graphics, x + shiftX, y, flipX, false, s.partIndex, 0);
            return;
        }
        // Other types besides 5 and 6 draw nothing more; type 5 sits above the centre unflipped,
        // and type 6 sits below it, flipped.
        if (type != 5) if (type != 6) return;
        int shiftY = type == 5 ? -offset : offset;
        boolean flipY = type != 5;
        s.spriteSheet.drawSprite(graphics, x, y + shiftY, false, flipY, s.partIndex, 0);
    }

    /**
     * Always passes a non-zero variant, so the sprite is chosen by type.
     */
    private static void drawMenuItem(int x, int y, int offset, int type) {
        GameCanvas.drawMenuButton(x, y, offset, type, 1);
    }

    /**
     * Draws one frame of the timed presentation. Row 0 handles the scrolling intro text. Row 1
     * presents a team during phaseTicks 14 to 287, and a second timeline for the other team runs as
     * row 2 during 316 to 587. A row of 2 passed in directly draws nothing.
     */
    private static void drawDialog(int row) {
        int n;
        if (row == 2) return;
        if (row != 0) {
            // Here n only selects the band background below; the same step value is computed again
            // later.
            if (GameState.phaseTicks > 315 && GameState.phaseTicks < 588) {
                n = GameState.phaseTicks - 301 - 14;
            } else if (row == 1) {
                n = GameState.phaseTicks - 14;
            } else {
                n = 0;
            }
            // Steps 24 to 43 get a gradient bottom band; other steps in range only clear the
            // screen.
            if (n >= 24 && n < 44) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                graphics.setColor(16777215);
                GraphicsUtil.fillRect(graphics, 0, 188, 320, 2);
                GraphicsUtil.fillRect(graphics, 0, 220, 320, 2);
                GameCanvas.fillGradient(graphics, 0, 190, 320, 30, 0, 16777215, 0);
            } else if (GameState.phaseTicks > 9 && GameState.phaseTicks < 293 || GameState.phaseTicks > 311 && GameState.phaseTicks < 594) {
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            }
            // The sweep line runs through both timelines, and resetAnimation fires exactly at 301,
            // between them.
            if (GameState.phaseTicks > 9 && GameState.phaseTicks < 301) {
                GameCanvas.drawSweepLine();
            }
            if (GameState.phaseTicks - 301 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.phaseTicks > 311) {
                GameCanvas.drawSweepLine();
            }
        }
        // A non-zero row outside 14 to 287 continues only inside 316 to 587, where it becomes row
        // 2.
        if ((GameState.phaseTicks < 14 || GameState.phaseTicks > 287) && row != 0) {
            if (GameState.phaseTicks <= 315) return;
            if (GameState.phaseTicks >= 588) return;
            row = 2;
        }
        // Row 0 draws only after phaseTicks reaches 90: at 90 it resets the animation, and above it
        // scrolls text while animFrame is 7 to 74.
        if (row == 0) {
            if (GameState.phaseTicks >= 18) {
                if (GameState.phaseTicks < 90) return;
            }
            if (GameState.phaseTicks == 90) {
                GameCanvas.resetAnimation();
                return;
            }
            if (GameState.phaseTicks > 90 && animFrame > 6) {
                if (animFrame < 75) {
                    n = animFrame - 4;
                    appName = GameCanvas.fitText(appName, 50, 295);
                    int n2 = GameCanvas.measureText(appName);
                    byte n3 = rowOffsets[2];
                    // The divisor is forced to 1 when measureText returns 2, which avoids division
                    // by zero.
                    int n4 = 62 / (n2 - 2 == 0 ? 1 : n2 - 2);
                    GraphicsUtil.setClip(graphics, 0, 178, 320, panelHeight + 1 + 8);
                    graphics.setColor(16777215);
                    GraphicsUtil.fillRect(graphics, 0, 177, 320, 2);
                    GraphicsUtil.fillRect(graphics, 0, 179 + panelHeight + 1, 320, 2);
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
                    GameCanvas.drawText(appName, 50, 183 - n5, n3, 1, 0, 3, false, true);
                    GameCanvas.drawPanel(182 - portraitShift + 20, 0);
                }
            }
            return;
        }
        // The team index is 2 − row, so row 1 shows team 1 and row 2 shows team 0; playerIsHome swaps
        // them.
        n = 2 - row;
        if (playerIsHome) {
            n = row - 1;
        }
        // Step timeline: 0 to 11 team name, 12 to 23 squad, 24 to 43 stat 6 label, 44 to 63 stat 7
        // label, and from 64 the line-up view.
        int step = row == 1 ? GameState.phaseTicks - 14 : GameState.phaseTicks - 301 - 14;
        if (step != 1) {
            if (step == 64) {
                GameCanvas.drawSetupScreen();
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
                    GraphicsUtil.fillRect(graphics, 93, n6 - 7, 134, 14);
                }
                Unit unit = GameState.teams[n].units[i];
                // Each line joins the unit-type string, string 443 and the label cut to 13
                // characters.
                GameCanvas.drawText(graphics, String.valueOf(getString(224 + unit.formationRole)) + getString(443) + GameCanvas.truncateText(labels[n][i], 13), 105, n6 - 5, 2, 1, 1);
                n6 += 13;
            }
        } else {
            // From step 64 on, the view is reset and cleared on every frame before the line-up is
            // drawn.
            GameCanvas.setViewport(-13, 55, 260, 170);
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            GameCanvas.drawSetupScreen();
        }
        graphics.setColor(11980773);
        GraphicsUtil.fillRect(graphics, 0, 188, 320, 2);
        GraphicsUtil.fillRect(graphics, 0, 220, 320, 2);
        GameCanvas.fillGradient(graphics, 0, 190, 320, 30, 0, 6843799, 0);
        // Centres text around y 205, the middle of the band from 190 to 220, using the difference
        // of the two height tables.
        int n7 = 205 - (rowOffsets[2] - rowHeights[2] >> 1);
        if (step >= 0 && step < 12) {
            GameCanvas.drawText(graphics, characterNames[n], 73, n7, 2, 1, 1);
        } else if (step >= 12 && step < 24) {
            GameCanvas.drawText(graphics, String.valueOf(getString(219)) + ": " + squadNames[n], 73, n7, 2, 1, 1);
        } else if (step >= 24 && step < 44) {
            GameCanvas.drawText(graphics, String.valueOf(getString(113)) + ": ", 73, n7, 2, 1, 1);
            // The second part starts 15 pixels past the measured width of the first, and
            // terrainBonus offsets into the strings from 106.
            GameCanvas.drawText(graphics, getString(106 + GameCanvas.terrainBonus(unitStats[n][6], 6)), 88 + GameCanvas.measureLabel(String.valueOf(getString(113)) + ": ", 2), n7, 2, 1, 1);
        } else if (step >= 44 && step < 64) {
            GameCanvas.drawText(graphics, getString(110 + GameCanvas.terrainBonus(unitStats[n][7], 7)), 73, n7, 2, 1, 1);
        }
        if (step >= 64) {
            fillGradient(graphics, 0, 7, 320, 15, 0, 11383733, 0);
            GameCanvas.drawBadge(n, 50, 8, 0);
            graphics.setColor(16777215);
            GraphicsUtil.fillRect(graphics, 0, 7, 320, 2);
            GraphicsUtil.fillRect(graphics, 0, 15 + 7, 320, 2);
            GameCanvas.drawText(graphics, characterNames[n], 90, 10, 2, 1, 1);
            GameCanvas.drawText(graphics, squadNames[n], 215, 10, 2, 4, 1);
            for (int i = 0; i < 11; ++i) {
                Unit unit;
                // Maps a unit's field position into the line-up view: playerX gives the vertical
                // position, reversed when screenState is 4, scaled between startX2 and endX.
                // playerY is scaled between startY2 and endY at that height. The result is
                // mirrored through 320 when drawn.
                int n8 = -16 + ((unit = GameState.teams[n].units[i]).posX + 16) / 2;
                // One more unit appears every 19 steps, so all 11 are shown from step 254.
                int n9 = step < 64 ? -1 : (step - 64) / 19;
                int n10 = unit.posY << 5;
                int n11 = -(n8 << 5);
                int n12 = ((screenState != 4 ? n11 : 528 - n11) * (endX - startX2) << 1) / 1056;
                drawX = ((n10 * ((endY * n12 + startY2 * (endX - startX2 - n12)) / (endX - startX2)) << 1) / 672 >> 1) + (viewWidth >> 1) + baseOffset;
                drawY = startX2 + n12;
                if (i <= n9) {
                    int n13 = drawY - 26;
                    if (unit.formationRole == 0) {
                        n13 -= 7;
                    }
                    // The flag passed for the newest unit is true for 5 of every 10 ticks.
                    GameCanvas.drawItemIcon(320 - (drawX + 45 + 6), n13, unit.formationRole, n9 == i && (n == 0 ? GameState.phaseTicks % 10 < 5 : (GameState.phaseTicks - 301) % 10 < 5));
                    GameCanvas.drawText(graphics, GameCanvas.truncateText(labels[n][i], 7), 320 - (drawX + 45), n13 + 8, 2, 2, 1);
                }
                // Only the newest unit's full label goes into the bottom band.
                if (n9 != i) continue;
                GameCanvas.drawText(graphics, String.valueOf(getString(224 + unit.formationRole)) + getString(443) + labels[n][i], 73, n7, 2, 1, 1);
            }
        }
        // Maps with mapId above 11 add the team badge and a portrait beside the bottom band until
        // step 287.
        if (GameState.mode - 11 > 0 && step < 287) {
            GameCanvas.drawBadge(n, 49, n7 - 3, 0);
            GraphicsUtil.setClip(graphics, 49, n7 - 4, 22, 15);
            graphics.setColor(0);
            GameCanvas.drawPanel(190 - portraitShift + 20 + 10, 0);
        }
    }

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

    /**
     * Sets the frame of the shared GameObject.itemIcon and draws it. In screenState 2 the frame is
     * iconType + 25. Otherwise left icons use frames 25 to 28 and right icons use 21 to 24; for
     * example iconType 1 on the left gives frame 26. Any iconType of 3 or more takes the last
     * frame of its range.
     */
    private static void drawItemIcon(int x, int y, int iconType, boolean isLeft) {
        GameObject item;

        if (screenState == 2) {
            (item = GameObject.itemIcon).setFrame(iconType + 25, true);
        } else {
            item = GameObject.itemIcon;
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
            item.advanceFrame();
        }
        // Draws item.animationIndex, which setFrame and resetAnimation have just updated, so this must
        // come after them.
        item.spriteSheet.drawSprite(graphics, x, y, false, false, item.partIndex, 0);
    }

    /**
     * Fills a panel and then draws a set of outlines and arcs over it. The fill comes first so the
     * outlines stay on top.
     */
    private static void drawSetupScreen() {
        graphics.setColor(4804958);
        GraphicsUtil.fillRect(graphics, 49, 25, 222, 160);
        graphics.setColor(10066329);
        drawBox(49, 222, 160);

        GameObject.itemIcon.spriteSheet.drawSprite(graphics, 41, 0, 18, 6, 0, 0);
        drawBox(94, 132, 60);
        drawBox(133, 54, 18);

        GraphicsUtil.drawArc(graphics, 136, 76, 50, 22, 0, -180);
        GraphicsUtil.drawArc(graphics, 130, 158, 60, 54, 0, 360);
    }

    // Double outline starting at y = 25
    private static void drawBox(int x, int width, int height) {
        // The inner outline is moved in by one pixel on each side (x + 1, y 26, two pixels
        // narrower and shorter), so both outlines share a centre.
        GraphicsUtil.drawRect(graphics, x, 25, width, height);
        GraphicsUtil.drawRect(graphics, x + 1, 26, width - 2, height - 2);
    }

    /**
     * Returns 0 for null text and draws nothing. Otherwise it returns the pixel width that
     * drawStyledText measured.
     */
    private static int drawText(Graphics g, String text, int x, int y, int fontId,
            int alignment, int palette) {

        if (text == null) {
            return 0;
        }
        GraphicsUtil.setClip(g, 0, 0, 320, 240);
        return drawStyledText(g, text, 0, text.length(), x, y, alignment, fontId, palette);
    }

    /**
     * Does the same as drawTextAligned but always draws with font 2, whatever fontId is.
     */
    private static int drawStringOutlined(Graphics g, String text, int x, int y, int fontId,
            int alignment, int palette) {

        if (text == null) {
            return 0;
        }
        GraphicsUtil.setClip(g, 0, 0, 320, 240);
        return drawStyledText(g, text, 0, text.length(), x, y, alignment, 2, palette);
    }

    /**
     * Counts lines split by '^'. For example "ab^cd" finds '^' at 2, then the search from 3
     * returns -1, giving 2.
     */
    private static int countLines(String text) {
        int count = 1;
        int prevIdx = -1;

        while ((prevIdx = text.indexOf('^', prevIdx + 1)) >= 0) {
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
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(11383733);
        if (infoStrId != -1) {
            if (infoStrId != 101 && infoStrId != 102 && infoStrId != 222 && infoStrId != 348) {
                hintShown = true;
                if (infoStrId == 348) {
                    drawText(graphics, getString(infoStrId), 160, 120, 2, 10, 1);
                } else {
                    drawText(graphics, getString(infoStrId), 8, 202, 2, 9, 1);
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
                    GraphicsUtil.fillRect(graphics, 15, 215, 99, 22);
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

                drawText(graphics, getString(infoStrId), labelX + 10, 240 - bottomMargin, 2, 10,
                        labelPalette);
            }
        }

        // While the tutorial runs, except in stateCode 41, a right-hand box and string 433 are
        // drawn. The box colour follows rightKeyDown in the same way as the left box.
        if (GameState.tutorialOn && GameState.lessonId != 41) {
            hintShown = true;
            if (rightKeyDown) {
                graphics.setColor(14277081);
            } else {
                graphics.setColor(16777215);
            }
            GraphicsUtil.fillRect(graphics, 213, 215, 108, 22);
            drawText(graphics, getString(433), 267, 233, 2, 10, 0);
        }

        if (screenState != 9) {
            drawText(graphics, getString(348), 160, 222, 2, 2, 0);
        }
    }

    /**
     * Modes 11, 16 and 12 all draw the overlay with no label, which leaves only the tutorial
     * prompt and string 348. Other modes draw nothing.
     */
    private static void drawHud() {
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
        if (GameState.activeTeam == 0 || extraTime) {
            int[] iconIndex = new int[]{0, 0, 0, 0};
            int count = 0;

            switch (GameState.subPhase) {
                case 5:
                    if (GameState.offersShotOptions()) {
                        iconIndex[count++] = 289;
                        iconIndex[count++] = 290;
                    }
                    break;
                case 6:
                    iconIndex[count++] = 299;
                    iconIndex[count++] = 300;
                    if (GameState.offersShotOptions()) {
                        iconIndex[count++] = 294;
                    } else if (GameState.selected != -1) {
                        // The label for the selected unit is drawn once, and then the selection is
                        // cleared to -1 so later frames do not draw it again.
                        drawItemLabel(GameState.userTeam.units[GameState.selected]);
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
                drawText(graphics, getString(251), 5, 207 - (count + 1) * (10 + 5),
                        2, 1, 1);
                final int lineHeight = 10 + 5;

                for (int i = 0; i < count; ++i) {
                    drawText(graphics, getString(iconIndex[i]), 5,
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
        GraphicsUtil font = GraphicsUtil.spriteBanks[19 + fontIdx];
        font.selectPalette(palette);

        int fontH = rowOffsets[fontIdx];
        int fontL = rowOffsets[fontIdx] - rowHeights[fontIdx];

        int textWidth;
        // The width is measured over the whole string before any drawing, because the alignment
        // below needs it. For example, a width of 60 centred on x 160 starts at 130.
        lastTextWidth = textWidth = measureLabel(text, fontIdx);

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
                GraphicsUtil.spriteBanks[17].drawFrame(g, 0, x + 7, y + 7, 0, 0, 0);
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
                    GraphicsUtil.fillRect(graphics, textX, textY, 3, 3);
                    graphics.setColor(textColor);
                    GraphicsUtil.drawLine(graphics, textX - 1, textY, textX - 1, textY + 2);
                    GraphicsUtil.drawLine(graphics, textX + 3, textY, textX + 3, textY + 2);
                    GraphicsUtil.drawLine(graphics, textX, textY - 1, textX + 2, textY - 1);
                    GraphicsUtil.drawLine(graphics, textX, textY + 3, textX + 2, textY + 3);
                }
            } else {
                // This branch is reached only for '~'. It draws a frame of the icon sprite and
                // does not move x on.
                boolean isTilde = c == '~';

                GameObject.ballShadowMarker.spriteSheet.draw(g, isTilde ? 13 : 33, 0,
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
     * Unknown characters count as 4 wide (the icon '$' as the 17 it is drawn), and an empty string
     * gives -freeChar.
     */
    private static int measureLabel(String text, int fontIdx) {
        int width = 0;
        int length = text.length();
        GraphicsUtil font = GraphicsUtil.spriteBanks[fontIdx + 19];

        for (int i = 0; i < length; ++i) {
            int glyph;
            if ((glyph = charIndex(text.charAt(i))) == -1) {
                width += (text.charAt(i) == '$' ? 17 : 4) + freeChar[fontIdx];
            } else {
                width += charWidth(font, glyph) + freeChar[fontIdx];
            }
        }

        return width - freeChar[fontIdx];
    }

    /**
     * Each frame in partBounds has four values, and the third (index 4*n + 2) is read as the
     * glyph width.
     */
    private static int charWidth(GraphicsUtil font, int charIdx) {
        return font.partBounds[(charIdx << 2) + 2];
    }

    /**
     * Returns false only in screenState 4 when mode is 0, or subMode is 11, or mode is 1 with
     * subMode 0 and level at most 14. The && binds tighter than the ||, so the level test applies
     * only to the mode 1 case.
     */
    private static boolean isUiVisible() {
        boolean isUiVisible = true;
        if (screenState == 4
                && (GameState.mode == 0 || GameState.subPhase == 11 || GameState.mode == 1
                        && GameState.subPhase == 0 && GameState.phaseTicks <= 14)) {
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
                drawMapAt(frameRecord[1], frameRecord[2]);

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
                    GraphicsUtil.spriteBanks[spriteId].drawSprite(graphics, x, y, flipX, flipY, frame, alpha);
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

                frameRecordLength = historyBuffer[replayStepIdx];
                ++replayIdx;
                // Frames that run past the end of the ring are copied in two parts. For example,
                // index 2570 with length 20 copies 10 shorts from 2570 and 10 from 0, then the
                // index wraps to 2590 - 2580 = 10.
                if (replayStepIdx + frameRecordLength < 2580) {
                    System.arraycopy(historyBuffer, replayStepIdx, frameRecord, 0, frameRecordLength);
                } else {
                    int firstPart = 2580 - replayStepIdx;
                    System.arraycopy(historyBuffer, replayStepIdx, frameRecord, 0, firstPart);
                    System.arraycopy(historyBuffer, 0, frameRecord, firstPart, frameRecordLength - firstPart);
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

                frameRecordLength = historyBuffer[lengthIdx];
                if (replayStepIdx - frameRecordLength >= 0) {
                    System.arraycopy(historyBuffer, replayStepIdx - frameRecordLength, frameRecord, 0,
                            frameRecordLength);
                } else {
                    // Wrapped frames are put back together. For example, index 5 with length 12
                    // copies shorts 0 to 4 into record slots 7 to 11 and copies 7 shorts from 2573
                    // into slots 0 to 6. The index then becomes 2573.
                    System.arraycopy(historyBuffer, 0, frameRecord, frameRecordLength - replayStepIdx,
                            replayStepIdx);
                    System.arraycopy(historyBuffer, 2580 - (frameRecordLength - replayStepIdx), frameRecord, 0,
                            frameRecordLength - replayStepIdx);
                }

                replayStepIdx -= frameRecordLength;
                if (replayStepIdx < 0) {
                    replayStepIdx += 2580;
                }
            }

            drawMapAt(frameRecord[1], frameRecord[2]);

            for (int i = 3; i < frameRecordLength - 1; i += 4) {
                int spriteId = frameRecord[i] >> 8;
                int alpha = frameRecord[i] & 255;
                int x = frameRecord[i + 1] >> 1;
                int y = frameRecord[i + 2] >> 1;
                boolean flipX = (frameRecord[i + 1] & 1) == 1;
                boolean flipY = (frameRecord[i + 2] & 1) == 1;
                short frame = frameRecord[i + 3];
                GraphicsUtil.spriteBanks[spriteId].drawSprite(graphics, x, y, flipX, flipY, frame, alpha);
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Clears every key counter and empties the input queue. clearInputCounters below does the same
     * but leaves the queue as it is.
     */
    static void resetKeys() {
        lastInput = 0;
        pressedKeys = 0;
        keysReleased = 0;
        heldKeys = 0;
        lastKeyMask = 0;
        repeatTicks = 0;
        currentKeys = 0;

        for (int i = 0; i < 6; ++i) {
            inputQueue[i] = 0;
            inputQueueTimes[i] = 0L;
        }

        inputQueueHead = 0;
        inputQueueTail = 0;
    }

    private static void clearInputCounters() {
        lastInput = 0;
        pressedKeys = 0;
        keysReleased = 0;
        heldKeys = 0;
        lastKeyMask = 0;
        repeatTicks = 0;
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

        if ((lastInput & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isKeyHeld(int keyMask) {
        if ((heldKeys & keyMask) != 0) {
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

        if ((pressedKeys & mask) != 0) {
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
            if (flashTimer <= 3) {
                return;
            }

            currentKeys |= keyMask(keyCode);
            if (lastInput == 0) {
                // 245760 is the sum of the four alternate key bits. A pending unit action is
                // cancelled when none of them is held.
                if (Unit.pendingAction != -1 && (currentKeys & 245760) == 0) {
                    Unit.pendingAction = -1;
                }

                enqueueInput(currentKeys);
                // The press time is stored under the highest set bit of the whole current mask,
                // the same index timeSinceKey reads.
                int bit = ilog2(currentKeys);
                inputTimes[bit] = startTime;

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
        return startTime - inputTimes[ilog2(keyMask)];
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
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        GraphicsUtil.drawRect(graphics, 116, 182, 88, 56);
        GraphicsUtil.drawLine(graphics, 160, 182, 160, 238);
        GraphicsUtil.drawRect(graphics, 116, 195, 16, 30);
        GraphicsUtil.drawRect(graphics, 188, 195, 16, 30);
        GraphicsUtil.drawArc(graphics, 150, 200, 20, 20, 0, 360);

        for (int i = 0; i < 11; ++i) {
            Unit unit = GameState.rivalTeam.units[i];
            GameObject obj = unit;
            if (unit.cardStatus == 0 && obj != null) {
                int markerX = 160 + (obj.worldX >> 8) / 12 - 1;
                int markerY = 210 + (obj.worldY >> 8) / 12 - 1;
                graphics.setColor(enemyBorderColor);
                GraphicsUtil.drawRect(graphics, markerX - 1, markerY - 1, 3, 3);
                graphics.setColor(enemyFillColor);
                GraphicsUtil.fillRect(graphics, markerX, markerY, 2, 2);
            }
        }

        // Player markers are drawn after enemy markers, so where they overlap the player's show on
        // top.
        for (int i = 0; i < 11; ++i) {
            Unit unit = GameState.userTeam.units[i];
            GameObject obj = unit;
            if (unit.cardStatus == 0 && obj != null) {
                int markerX = 160 + (obj.worldX >> 8) / 12 - 1;
                int markerY = 210 + (obj.worldY >> 8) / 12 - 1;
                graphics.setColor(playerBorderColor);
                GraphicsUtil.drawRect(graphics, markerX - 1, markerY - 1, 3, 3);
                graphics.setColor(playerFillColor);
                GraphicsUtil.fillRect(graphics, markerX, markerY, 2, 2);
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
        GameObject focus = GameObject.ballObject;
        int focusX = 160 + (focus.worldX >> 8) / 12 - 1;
        int focusY = 210 + (focus.worldY >> 8) / 12 - 1;
        GraphicsUtil.fillRect(graphics, focusX - 1, focusY - 1, 4, 4);
        graphics.setColor(13193474);
        GraphicsUtil.drawRect(graphics, focusX - 2, focusY - 2, 5, 5);
        if (GameState.passTarget != null) {
            if (blinkOn) {
                graphics.setColor(4494062);
            } else {
                graphics.setColor(4486894);
            }

            int cursorX = 160 + (GameState.passTarget.worldX >> 8) / 12 - 1;
            int cursorY = 210 + (GameState.passTarget.worldY >> 8) / 12 - 1;
            GraphicsUtil.fillRect(graphics, cursorX, cursorY, 4, 4);
            graphics.setColor(20172);
            GraphicsUtil.drawRect(graphics, cursorX - 1, cursorY - 1, 5, 5);
        }

    }

    /**
     * Reads two bytes in big-endian order. For example, bytes 01 02 give 258.
     */
    private static short readShort(byte[] data, int pos) {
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

/*
 * Holds the shared state and static helpers for a game canvas: fixed-point distance and geometry
 * math, a bounded random helper, loading of team and unit records from a packed resource, a
 * per-turn event log, and sound playback. Data flows from readResource into bufferY, which
 * loadUnit, loadNames, loadLevels, findSkillSlot and decodeString then read at fixed offsets: team
 * records of 14 bytes from 92, unit records from 1380, and text from 17572. loadUnit fills
 * tileData2, labels, unitStats and sprite slots through GraphicsUtil.buildLookPalette, and
 * fillTurnRecord later reads tileData2 and labels to log turns. For sound, loadSounds splits a
 * resource into clips with MIME types, playSound drives one shared Player, and stopSound releases
 * it.
 */


/**
 * Every member is static, so all methods work on one shared game state.
 */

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
        teamStats[row][col]++;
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
            temp = GameState.activePlayer;
        else if (Unit.ballCarrier != null)
            temp = Unit.ballCarrier;
        else if (Unit.lastToucher != null && Unit.lastToucher.slot == 0
                && Unit.lastShooter != null && Unit.lastShooter.team.side == what)
            temp = Unit.lastShooter;
        else {
            temp = Unit.lastToucher;
        }
        int slot;
        // Не более 100 записей, по 6 байт на запись
        if ((slot = GameState.userTeam.score + GameState.rivalTeam.score - 1) >= 100)
            return;
        // The full-time tally reads the logged goals as goalCount.
        goalCount++;
        stateBytes[slot * 6] = (byte) what;
        stateBytes[slot * 6 + 2] = (byte) temp.team.side;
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
        if (temp.team.side == 0) {
            stateBytes[slot * 6 + 5] = -1; // значение по умолчанию.
            for (int i = 0; i < 16; i++) {
                if (classNames[temp.slot] == labels[0][i]) {
                    stateBytes[slot * 6 + 1] = tileData2[i * 14 + 8];
                }
                if (Unit.assistProvider != null && classNames[Unit.assistProvider.slot] == labels[0][i]
                        && Unit.assistProvider != temp) {
                    stateBytes[slot * 6 + 5] = tileData2[i * 14 + 8];
                }
            }
        } else
            stateBytes[slot * 6 + 1] = (byte) (temp.slot);
    }

    private static void loadDataBlock() {
        // Allocates a fresh buffer on every call, discarding any earlier contents.
        bufferY = new byte[119000];
        // The ranking table reads the player records under the name playerData.
        playerData = bufferY;

        readResource("/d", bufferY);

        if (labels3 == null)
            labels3 = new String[92];

        for (int i = 0; i < 92; i++)
        {
            // Each label is the three bytes after a record's name offset and length, decoded with
            // the platform's default charset.
            labels3[i] = new String(bufferY, 92 + i * 14 + 3, 3);
            // The last three bytes of a team record are its three ratings.
            System.arraycopy(bufferY, 92 + i * 14 + 11, colorTable2[i], 0, 3);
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
            // cell's record index; an empty cell (-1) is skipped, as in loadNames.
            if (iconIndex[i] != -1)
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
            GameState.userTeam.applyFormation(homeScore);
        }
        else {
            awayScore = bufferY[offset++];
            GameState.rivalTeam.applyFormation(awayScore);
        }

        // team 0 uses the high nibbles, the other team the low ones
        if (team == 0) {
            dialogBytes[slot] = (byte) h2;
            GraphicsUtil.buildLookPalette(slot, 19, h2, h4, h6, 19, 19, false,
                    bonusLevel == 1, h8, 0);
        } else {
            dialogBytes[slot] = (byte) h3;
            GraphicsUtil.buildLookPalette(slot, 19, h3, h5, h7, 19, 19, false,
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
                        .buildLookPalette(slot + 2, 6, 6, 6, 6, terrainCh,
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
                    GraphicsUtil.buildLookPalette(basePointer + slot * 22
                            + count, 19, h2, h4, h6, terrainCh,
                            moveAllowed, elevCh == 1, b, h8, flags);
                else
                    GraphicsUtil.buildLookPalette(basePointer + slot * 22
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
            // read may stop short of the end, so it is repeated until the buffer is full or the
            // stream ends.
            int nread = 0;
            for (int n; nread < buf.length && (n = in.read(buf, nread, buf.length - nread)) > 0; nread += n) {}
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
            de.readFully(b);
            // The header is a clip count followed by that many 4-byte offsets and then the clip
            // bytes.
            int nSound = readIntAt(b, 0);
            byte[] offsets = new byte[nSound << 2];
            de.readFully(offsets, 0, nSound << 2);
            soundData = new byte[nSound - 1 + 1][];
            soundTypes = new String[nSound - 1 + 1];
            for (int i = 0; i < nSound - 1; i++) {
                // The gap between consecutive offsets gives each clip's length. n offsets
                // therefore give n - 1 clips, and the last array entry stays null.
                int start = readIntAt(offsets, (i + 1) << 2)
                        - readIntAt(offsets, (i) << 2);
                soundData[i] = new byte[start];
                de.readFully(soundData[i], 0, start);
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

/*
 * Runs a tournament of teams held in numbered slots. fillRemaining or restoreFrom put team ids
 * into iconIndex, swapSlots rearranges them, and each slot's strength is copied from bufferY into
 * cellStats. buildPairTable lists the coming round's pairings in menuEntries and finds the
 * opponent of teamOrder[0]. prepareRound then plays that round through evaluatePair, which
 * simulates matches between other teams and takes the currentTile team's result from the Match
 * scores. Rounds 0–2 are a round robin inside groups of four slots whose top two teams fill
 * pairIndex; rounds 3–6 are knockout rounds, and buildSortedTables turns the accumulated
 * statistics into three ranked tables.
 */

    // Plays one match and returns 3 if the first team wins, 2 on a draw and 1 if it loses.
    private static byte evaluatePair(int first, int second) {
        // Neither team is currentTile, so the match is simulated from strengths; the branch
        // further down copies the Match scores instead.
        if (first != currentTile && second != currentTile) {
            int[] strengths;
            (strengths = new int[2])[0] = cellStats[first][0];
            strengths[1] = cellStats[second][0];
            int average = (strengths[0] + strengths[1]) / 2;
            // Equal strengths make the first team the stronger side.
            int stronger = strengths[0] >= strengths[1] ? 0 : 1;
            int margin;
            // Expected goals are the stronger side's lead over the average divided by three, at
            // least 1: strengths 40 and 20 give average 30 and margin (40 - 30) / 3 = 3.
            if ((margin = (strengths[stronger] - average) / 3) == 0) {
                margin = 1;
            }
            int strongGoals;
            if ((strongGoals = margin + randomRange(-2, 2)) < 0) {
                strongGoals = 0;
            }
            int weakGoals = randomRange(0, 2);
            // From round 3 on a tie is not allowed, so a simulated draw goes to the stronger side.
            if (consecutiveWins > 2 && weakGoals == strongGoals) {
                strongGoals++;
            }
            // The difference is kept big-endian in bytes 5 and 6; the new value is cut back to 16
            // bits when stored.
            short firstDiff = readShort(cellStats[first], 5);
            int newFirstDiff;
            if (stronger == 0) {
                newFirstDiff = firstDiff + (strongGoals - weakGoals);
            } else {
                newFirstDiff = firstDiff + (weakGoals - strongGoals);
            }
            cellStats[first][5] = (byte) (newFirstDiff >> 8);
            cellStats[first][6] = (byte) newFirstDiff;
            // Byte addition, so the total wraps past 127.
            cellStats[first][7] += stronger == 0 ? strongGoals : weakGoals;
            short secondDiff = readShort(cellStats[second], 5);
            int newSecondDiff;
            if (stronger == 0) {
                newSecondDiff = secondDiff + (weakGoals - strongGoals);
            } else {
                newSecondDiff = secondDiff + (strongGoals - weakGoals);
            }
            cellStats[second][5] = (byte) (newSecondDiff >> 8);
            cellStats[second][6] = (byte) newSecondDiff;
            cellStats[second][7] += stronger == 0 ? weakGoals : strongGoals;
            // Compares the goal sum already stored in this match slot with the new sum, XOR
            // playerIsHome, and must run before the slot is overwritten. After prepareRound sets the
            // slot to -1 the old sum is -2, so the result equals playerIsHome.
            boolean previousHigher = menuEntries[(counter << 2) + 2] + menuEntries[(counter << 2) + 3]
                    > (byte) strongGoals + (byte) weakGoals ^ playerIsHome;
            menuEntries[counter << 2] = (byte) first;
            menuEntries[(counter << 2) + 1] = (byte) second;
            menuEntries[(counter << 2) + 2] = (byte) (stronger == 0 ? strongGoals : weakGoals);
            menuEntries[(counter << 2) + 3] = (byte) (stronger == 0 ? weakGoals : strongGoals);
            counter++;
            // In this mode a knockout result follows the first team's accumulated difference:
            // positive wins, negative loses, and zero wins only when previousHigher is true.
            if (gameMode2 == 2 && consecutiveWins >= 3 && hasBonus5) {
                if (readShort(cellStats[first], 5) <= 0 && (readShort(cellStats[first], 5) != 0 || !previousHigher)) {
                    return 1;
                }
                return 3;
            }
            if (strongGoals > weakGoals) {
                return (byte) (stronger == 0 ? 3 : 1);
            }
            if (strongGoals == weakGoals) {
                return 2;
            }
            return (byte) (stronger == 0 ? 1 : 3);
        }
        // The currentTile side always gets player1's score, so the two stored scores are exchanged
        // when that team plays second.
        menuEntries[counter << 2] = (byte) first;
        menuEntries[(counter << 2) + 1] = (byte) second;
        short firstDiff = readShort(cellStats[first], 5);
        int newFirstDiff;
        if (first == currentTile) {
            menuEntries[(counter << 2) + 2] = (byte) GameState.userTeam.score;
            menuEntries[(counter << 2) + 3] = (byte) GameState.rivalTeam.score;
            newFirstDiff = firstDiff + (GameState.userTeam.score - GameState.rivalTeam.score);
        } else {
            menuEntries[(counter << 2) + 3] = (byte) GameState.userTeam.score;
            menuEntries[(counter << 2) + 2] = (byte) GameState.rivalTeam.score;
            newFirstDiff = firstDiff + (GameState.rivalTeam.score - GameState.userTeam.score);
        }
        cellStats[first][5] = (byte) (newFirstDiff >> 8);
        cellStats[first][6] = (byte) newFirstDiff;
        cellStats[first][7] += first == currentTile ? firstGain : flipsB;
        short secondDiff = readShort(cellStats[second], 5);
        int newSecondDiff;
        if (first == currentTile) {
            newSecondDiff = secondDiff + (GameState.rivalTeam.score - GameState.userTeam.score);
        } else {
            newSecondDiff = secondDiff + (GameState.userTeam.score - GameState.rivalTeam.score);
        }
        cellStats[second][5] = (byte) (newSecondDiff >> 8);
        cellStats[second][6] = (byte) newSecondDiff;
        cellStats[second][7] += first == currentTile ? flipsB : firstGain;
        counter++;
        if (gameMode2 == 2 && consecutiveWins >= 3 && hasBonus5) {
            if (readShort(cellStats[first], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // finalGain is from the currentTile team's view; 4 - finalGain turns it to the first
        // team's view, so a win (3) while playing second returns 1.
        return (byte) (first == currentTile ? finalGain : 4 - finalGain);
    }

    /**
     * Plays round consecutiveWins and books the results. The 64 bytes of menuEntries (16 matches)
     * are set to -1 first so every round starts with an empty list.
     */
    private static void prepareRound() {
        counter = 0;
        for (int i = 0; i < 64; i++) {
            menuEntries[i] = -1;
        }
        if (consecutiveWins < 3) {
            // Two matches per group per round form a full round robin: round 0 pairs members (0,1)
            // and (2,3), round 1 (0,2) and (1,3), round 2 (0,3) and (1,2).
            for (int group = 0; group < cellCount / 4; group++) {
                byte firstResult = evaluatePair(group << 2, (group << 2) + consecutiveWins + 1);
                // A result r bumps the first team's field 5 - r (3 wins, 2 draws, 1 losses) and
                // the opponent's field r + 1; a win earns 3 points, a draw 1 each.
                cellStats[group << 2][5 - firstResult]++;
                cellStats[(group << 2) + consecutiveWins + 1][firstResult + 1]++;
                if (firstResult == 3) {
                    cellStats[group << 2][1] += 3;
                } else if (firstResult == 2) {
                    cellStats[group << 2][1]++;
                    cellStats[(group << 2) + consecutiveWins + 1][1]++;
                } else {
                    cellStats[(group << 2) + consecutiveWins + 1][1] += 3;
                }
                byte secondResult = evaluatePair((group << 2) + (4 - consecutiveWins) / 2,
                        (group << 2) + 3 - consecutiveWins / 2);
                cellStats[(group << 2) + (4 - consecutiveWins) / 2][5 - secondResult]++;
                cellStats[(group << 2) + 3 - consecutiveWins / 2][secondResult + 1]++;
                if (secondResult == 3) {
                    cellStats[(group << 2) + (4 - consecutiveWins) / 2][1] += 3;
                } else if (secondResult == 2) {
                    cellStats[(group << 2) + (4 - consecutiveWins) / 2][1]++;
                    cellStats[(group << 2) + 3 - consecutiveWins / 2][1]++;
                } else {
                    cellStats[(group << 2) + 3 - consecutiveWins / 2][1] += 3;
                }
            }
            // Groups are ranked after the last group round, or already after round 0 in mode 2
            // with hasBonus5.
            if (consecutiveWins == 2 && gameMode2 != 2 || consecutiveWins == 0 && gameMode2 == 2 && hasBonus5) {
                for (int group = 0; group < cellCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] differences = new short[4];
                    for (int member = 0; member < 4; member++) {
                        points[member] = cellStats[(group << 2) + member][1];
                        differences[member] = readShort(cellStats[(group << 2) + member], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    // Rank the group by points, then by score difference.
                    for (int i = 0; i < 4; i++) {
                        for (int k = i + 1; k < 4; k++) {
                            if (points[i] < points[k] || points[i] == points[k] && differences[i] < differences[k]) {
                                byte pointsSwap = points[i];
                                points[i] = points[k];
                                points[k] = pointsSwap;
                                byte orderSwap = order[i];
                                order[i] = order[k];
                                order[k] = orderSwap;
                                short differenceSwap = differences[i];
                                differences[i] = differences[k];
                                differences[k] = differenceSwap;
                            }
                        }
                    }
                    // Only in the currentTile group: a team finishing third or fourth level with
                    // second on points and difference takes second place, and blockedMove records
                    // whether it ended outside the top two.
                    if (group << 2 <= currentTile && currentTile <= (group << 2) + 3) {
                        if (order[3] + (group << 2) == currentTile) {
                            if (points[3] == points[1] && differences[3] == differences[1]) {
                                byte orderSwap = order[3];
                                order[3] = order[1];
                                order[1] = orderSwap;
                            }
                        } else if (order[2] + (group << 2) == currentTile && points[2] == points[1]
                                && differences[2] == differences[1]) {
                            byte orderSwap = order[2];
                            order[2] = order[1];
                            order[1] = orderSwap;
                        }
                        if (order[0] + (group << 2) != currentTile && order[1] + (group << 2) != currentTile) {
                            blockedMove = true;
                        } else {
                            blockedMove = false;
                        }
                    }
                    pairIndex[(bracketSide % 2 << 4) + (group << 1)] = (byte) (order[0] + (group << 2));
                    pairIndex[(bracketSide % 2 << 4) + (group << 1) + 1] = (byte) (order[1] + (group << 2));
                }
                // Runners-up of the first cellCount / 8 groups are exchanged with the entry
                // cellCount / 4 positions on. With 32 slots positions 1 and 8 swap, so pairs read
                // two at a time give group 0's winner against group 4's winner and the two
                // runners-up against each other.
                for (int i = 0; i < cellCount / 8; i++) {
                    byte runnerUp = pairIndex[(bracketSide % 2 << 4) + (i << 1) + 1];
                    pairIndex[(bracketSide % 2 << 4) + (i << 1) + 1] = pairIndex[(bracketSide % 2 << 4) + (i << 1) + cellCount / 4];
                    pairIndex[(bracketSide % 2 << 4) + (i << 1) + cellCount / 4] = runnerUp;
                }
                return;
            }
        } else if (consecutiveWins < 7) {
            blockedMove = true;
            // Round 3 plays 2^3 = 8 matches, halving each round to one in round 6; winners are
            // packed at archiveD[round - 2], where the next round's pairs start.
            for (int match = 0; match < powerOfTwo(2, 6 - consecutiveWins); match++) {
                if (evaluatePair(pairIndex[archiveD[consecutiveWins - 3] + (match << 1)],
                        pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1]) == 3) {
                    pairIndex[archiveD[consecutiveWins - 2] + match] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1)];
                    if (pairIndex[archiveD[consecutiveWins - 3] + (match << 1)] == teamOrder[0]) {
                        blockedMove = false;
                    }
                } else {
                    pairIndex[archiveD[consecutiveWins - 2] + match] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1];
                    if (pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1] == teamOrder[0]) {
                        blockedMove = false;
                    }
                }
            }
            // The currentTile team's win, draw or loss count comes straight from the Match scores,
            // not from evaluatePair's return value.
            int difference = GameState.userTeam.score - GameState.rivalTeam.score;
            int result = 1;
            if (difference == 0) {
                result = 2;
            } else if (difference > 0) {
                result = 3;
            }
            cellStats[currentTile][5 - result]++;
        }
    }

    /**
     * Lists the coming round's pairings without playing them, leaving the score bytes at -1, and
     * stores the opponent of teamOrder[0] in teamOrder[1]. It uses the same positions as
     * prepareRound, so both must see the same consecutiveWins and pairIndex.
     */
    private static void buildPairTable() {
        counter = 0;
        for (int i = 0; i < 64; i++) {
            menuEntries[i] = -1;
        }
        if (consecutiveWins < 3) {
            for (int group = 0; group < cellCount >> 2; group++) {
                menuEntries[counter << 2] = (byte) (group << 2);
                menuEntries[(counter << 2) + 1] = (byte) ((group << 2) + consecutiveWins + 1);
                counter++;
                menuEntries[counter << 2] = (byte) ((group << 2) + (4 - consecutiveWins) / 2);
                menuEntries[(counter << 2) + 1] = (byte) ((group << 2) + 3 - consecutiveWins / 2);
                counter++;
            }
            // cellCount / 2 matches in all; the search stops at the first one containing
            // teamOrder[0], setting playerIsHome to !hasBonus5 when it plays first and to hasBonus5
            // when it plays second.
            for (int match = 0; match < cellCount >> 1; match++) {
                if (menuEntries[match << 2] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[(match << 2) + 1];
                    playerIsHome = !hasBonus5;
                    return;
                }
                if (menuEntries[(match << 2) + 1] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[match << 2];
                    playerIsHome = hasBonus5;
                    return;
                }
            }
            return;
        }
        if (consecutiveWins < 7) {
            for (int match = 0; match < powerOfTwo(2, 6 - consecutiveWins); match++) {
                menuEntries[counter << 2] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1)];
                menuEntries[(counter << 2) + 1] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1];
                if (menuEntries[counter << 2] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[(counter << 2) + 1];
                    playerIsHome = !hasBonus5;
                } else if (menuEntries[(counter << 2) + 1] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[counter << 2];
                    playerIsHome = hasBonus5;
                }
                counter++;
            }
        }
    }

    // The base is ignored; the result is always two to the given exponent.
    private static int powerOfTwo(int base, int exponent) {
        // An exponent of zero or below returns 1.
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Back to round 0, with every team's statistics zeroed, strength included, and all bracket
     * positions marked empty.
     */
    private static void resetState() {
        consecutiveWins = 0;
        for (int team = 0; team < cellStats.length; team++) {
            for (int field = 0; field < 8; field++) {
                cellStats[team][field] = 0;
            }
        }
        for (int i = 0; i < pairIndex.length; i++) {
            pairIndex[i] = -1;
        }
    }

    /**
     * In swapMode source and target are slots whose contents are exchanged; otherwise source is a
     * team id moved into slot target, emptying any slot that held it. currentTile follows the
     * moved team and any drag ends.
     */
    private static void swapSlots(byte source, byte target) {
        byte previous = iconIndex[target];
        if (swapMode) {
            // Two empty slots: nothing changes and dragIndex is left as it was.
            if (iconIndex[target] == -1 && iconIndex[source] == -1) {
                return;
            }
            iconIndex[target] = iconIndex[source];
            iconIndex[source] = previous;
            if (iconIndex[source] != -1) {
                cellStats[source][0] = bufferY[iconIndex[source]];
            }
            if (currentTile == source || currentTile == target) {
                currentTile = currentTile == source ? target : source;
            }
        } else {
            // filledCount bookkeeping: moving a placed team onto an occupied slot frees one slot,
            // placing a new team into an empty slot fills one, and other cases leave the count
            // alone, which is why previous becomes 0 once the team is found.
            for (int slot = 0; slot < cellCount; slot++) {
                if (iconIndex[slot] == source) {
                    iconIndex[slot] = -1;
                    previous = 0;
                    if (slot == currentTile) {
                        currentTile = target;
                    }
                    if (iconIndex[target] != -1) {
                        filledCount--;
                    }
                }
            }
            iconIndex[target] = source;
            if (filledCount == 0) {
                currentTile = target;
            }
            if (previous == -1) {
                filledCount++;
            }
        }
        if (iconIndex[target] != -1) {
            cellStats[target][0] = bufferY[iconIndex[target]];
        }
        dragIndex = -1;
    }

    /**
     * Reloads the first count slots from dataBuffer and makes the slot holding team the
     * currentTile, the last match winning if it appears twice. currentRow is its group, so slot 9
     * gives row 2. filledCount is set only for a positive team id.
     */
    private static void restoreFrom(int team, int count) {
        for (int slot = 0; slot < count; slot++) {
            iconIndex[slot] = dataBuffer[slot];
            if (iconIndex[slot] == team) {
                currentTile = slot;
            }
        }
        currentRow = currentTile / 4;
        loadLevels();
        loadNames();
        if (team > 0) {
            filledCount = cellCount;
        }
    }

    private static void fillRemaining(boolean flag, int count) {
        // Special draw for 16 slots forcing team ids 13 and 23 in. If the currentTile slot (slot 0
        // when currentTile is negative) already holds one, the other goes to a random slot from 4
        // up.
        if (gameMode2 == 1 && cursorAnim == 7 && animTick == 0 && count == 16) {
            int fixed;
            int firstSlot;
            int secondSlot = (firstSlot = randomRange((fixed = iconIndex[currentTile >= 0 ? currentTile : 0] != 13
                    && iconIndex[currentTile >= 0 ? currentTile : 0] != 23 ? 0 : 1) != 0 ? 4 : 0,
                    count - 1)) < count - 1 ? firstSlot + 1 : firstSlot - 1;
            if (fixed != 0) {
                iconIndex[firstSlot] = (byte) (iconIndex[currentTile >= 0 ? currentTile : 0] == 13 ? 23 : 13);
            } else {
                iconIndex[firstSlot] = 13;
                // Otherwise 13 goes to a random slot and 23 is redrawn until it lands in a
                // different group of four than firstSlot.
                for (; firstSlot / 4 == secondSlot / 4; secondSlot = randomRange(1, count - 1)) {}
                iconIndex[secondSlot] = 23;
            }
        }
        int keyPosition = 0;
        // Random start for reading codeTables[2] in sequence; reading returns to index 0 after
        // position 30.
        int tablePosition = randomRange(0, codeTables[2].length);
        int spareIndex = 0;
        for (int slot = 0; slot < count; slot++) {
            if (iconIndex[slot] == -1) {
                int pick;
                int team;
                // Random modes draw pick from 0 to 31 and read codeTables[0] (modes 1/1),
                // codeTables[2] in order (modes 1/2) or keyTable; all other modes step through
                // keySequence two entries at a time.
                if (gameMode1 == 1 && (gameMode2 == 2 || gameMode2 == 1) || gameMode1 == 2 && gameMode2 == 4) {
                    pick = randomRange(0, 31);
                    if (gameMode1 == 1 && gameMode2 == 1) {
                        team = codeTables[0][pick];
                    } else if (gameMode1 == 1 && gameMode2 == 2) {
                        if (tablePosition < 30) {
                            team = codeTables[2][tablePosition];
                            tablePosition++;
                        } else {
                            tablePosition = 0;
                            team = codeTables[2][0];
                        }
                    } else {
                        team = keyTable[pick];
                    }
                } else {
                    keyPosition += 2;
                    pick = keyPosition % keySequence.length;
                    team = keySequence[pick];
                }
                int attempts = 0;
                while (true) {
                    boolean retry = false;
                    int other = 0;
                    while (other < count) {
                        // A candidate is rejected when any slot already holds it, when it is -1,
                        // or when isLevelUnlocked returns true for it.
                        if (iconIndex[other] != team && team != -1 && !isLevelUnlocked(team)) {
                            other++;
                            continue;
                        }
                        if (gameMode1 == 1 && (gameMode2 == 2 || gameMode2 == 1) || gameMode1 == 2 && gameMode2 == 4) {
                            // Replacements come from codeTables[3] in order for modes 1/2; random
                            // modes redraw for the first four attempts, then step pick by one
                            // modulo 31; the keySequence mode takes the next entry.
                            if (gameMode1 == 1 && gameMode2 == 2) {
                                team = codeTables[3][spareIndex];
                                spareIndex++;
                                retry = true;
                            } else {
                                if (attempts > 3) {
                                    pick = (pick + 1) % 31;
                                } else {
                                    pick = randomRange(0, 31);
                                }
                                if (gameMode1 == 1 && gameMode2 == 1) {
                                    team = codeTables[0][pick];
                                } else {
                                    team = keyTable[pick];
                                }
                                retry = true;
                                attempts++;
                            }
                        } else {
                            keyPosition++;
                            pick = keyPosition % keySequence.length;
                            team = keySequence[pick];
                            retry = true;
                            attempts++;
                        }
                        break;
                    }
                    if (!retry) {
                        iconIndex[slot] = (byte) team;
                        // filledCount is set only after the loop, so a fill that starts with no
                        // filled slots redraws currentTile for every slot it fills and keeps the
                        // last draw.
                        if (filledCount == 0) {
                            currentTile = randomRange(0, count - 1);
                        }
                        break;
                    }
                }
            } else if (gameMode1 == 2 && gameMode2 != 4) {
                for (int position = 0; position < keySequence.length; position++) {
                    if (keySequence[position] == iconIndex[slot]) {
                        keyPosition = position;
                        break;
                    }
                }
            }
        }
        loadLevels();
        loadNames();
        filledCount = cellCount;
    }

    /**
     * Zeroes the four counter arrays that buildSortedTables appends to its tables.
     */
    private static void clearCounters() {
        for (int i = 0; i < rankCounts.length; i++) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < scoresB.length; i++) {
            scoresB[i] = 0;
        }
        for (int i = 0; i < extraStats.length; i++) {
            extraStats[i] = 0;
        }
        for (int i = 0; i < extraFlags.length; i++) {
            extraFlags[i] = 0;
        }
    }

    /**
     * Builds three {value, tag} tables and sorts each by value. When includesOwn is set, the
     * ownSlot team's normal rows are left out and rows from rankCounts, scoresB and extraStats,
     * tagged with ownSlot, are added.
     */
    private static void buildSortedTables() {
        // Modes above 2 cover only the half of the slots at currentRow; includesOwn is set when
        // currentTile lies in that half.
        int teamCount = gameMode2 <= 2 ? cellCount : cellCount >> 1;
        int half = gameMode2 <= 2 ? 0 : cellCount >> 1;
        int ownSlot = currentTile;
        int includesOwn = 1;
        if (half != 0) {
            ownSlot = currentTile % half;
            includesOwn = currentRow == currentTile / half ? 1 : 0;
        }
        int[] sizes;
        (sizes = new int[3])[0] = (teamCount << 1) + (includesOwn != 0 ? 14 : 0);
        sizes[1] = teamCount + (includesOwn != 0 ? 15 : 0);
        sizes[2] = 10 + (includesOwn != 0 ? 11 : 0);
        (levelData2 = new short[3][][])[0] = new short[sizes[0]][2];
        levelData2[1] = new short[sizes[1]][2];
        levelData2[2] = new short[sizes[2]][2];
        for (int entry = 0; entry < sizes[0]; entry++) {
            // From ownSlot on, rows take the team one position later, entry / 2 + 1, so the own
            // team is skipped.
            if (entry >> 1 >= ownSlot && includesOwn != 0) {
                if (entry >> 1 >= ownSlot && entry < (teamCount << 1) - 2) {
                    if (entry % 2 == 0) {
                        levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry + 2 >> 1)][7] / 3
                                + cellStats[currentRow * half + (entry + 2 >> 1)][7] % 3);
                        levelData2[0][entry][1] = 10;
                    } else {
                        levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry + 2 >> 1)][7] / 3);
                        levelData2[0][entry][1] = 9;
                    }
                    levelData2[0][entry][1] |= entry + 2 >> 1 << 8;
                } else if (entry >= (teamCount << 1) - 2) {
                    levelData2[0][entry][1] = (short) (entry - ((teamCount << 1) - 2));
                    levelData2[0][entry][1] |= ownSlot << 8;
                    levelData2[0][entry][0] = rankCounts[entry - (teamCount << 1) + 2];
                }
            } else {
                // Score total [7] splits into two rows: total / 3 plus the remainder with code 10,
                // and total / 3 with code 9; a total of 8 gives 4 and 2.
                if (entry % 2 == 0) {
                    levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry >> 1)][7] / 3
                            + cellStats[currentRow * half + (entry >> 1)][7] % 3);
                    levelData2[0][entry][1] = 10;
                } else {
                    levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry >> 1)][7] / 3);
                    levelData2[0][entry][1] = 9;
                }
                levelData2[0][entry][1] |= entry >> 1 << 8;
            }
        }
        // One row per team, valued at half, rounded up, of a table-0 even row, which is read
        // before table 0 is sorted; the last 16 rows take scoresB when includesOwn is set.
        for (byte entry = 0; entry < sizes[1]; entry++) {
            if (entry >= ownSlot && includesOwn != 0) {
                if (entry >= ownSlot && entry < teamCount - 1) {
                    levelData2[1][entry][1] = (short) findSkillSlot(entry + 1);
                    levelData2[1][entry][1] |= entry + 1 << 8;
                    levelData2[1][entry][0] = (short) (levelData2[0][entry + 1 << 1][0] / 2
                            + levelData2[0][entry + 1 << 1][0] % 2);
                } else if (entry >= teamCount - 1) {
                    levelData2[1][entry][1] = (short) (entry - (teamCount - 1));
                    levelData2[1][entry][1] |= ownSlot << 8;
                    levelData2[1][entry][0] = scoresB[entry - (teamCount - 1)];
                }
            } else {
                levelData2[1][entry][1] = (short) findSkillSlot(entry);
                levelData2[1][entry][1] |= entry << 8;
                levelData2[1][entry][0] = (short) (levelData2[0][entry << 1][0] / 2 + levelData2[0][entry << 1][0] % 2);
            }
        }
        for (int table = 0; table < 3; table++) {
            // Filled on the last pass, after tables 0 and 1 are sorted: rows 0–4 copy the tags of
            // the top table-0 rows and rows 5–9 of the top table-1 rows, skipping tags of ownSlot,
            // each valued extraFlags plus 800.
            if (table == 2) {
                int source = 0;
                for (byte entry = 0; entry < sizes[2]; entry++) {
                    if (entry < 10) {
                        levelData2[2][entry][0] = (short) (extraFlags[entry] + 800);
                        if (entry == 5) {
                            source = 0;
                        }
                        // Tag bits 8–15 hold the team slot; source restarts at row 5 to read table
                        // 1 from its top.
                        for (; (levelData2[entry < 5 ? 0 : 1][source][1] >> 8 & 0xff) == ownSlot; source++) {}
                        levelData2[2][entry][1] = levelData2[entry < 5 ? 0 : 1][source][1];
                        source++;
                    } else {
                        levelData2[2][entry][1] = (short) (entry - 10);
                        levelData2[2][entry][1] |= ownSlot << 8;
                        levelData2[2][entry][0] = extraStats[entry - 10];
                    }
                }
            }
            // Sort the table by its first value, highest first.
            for (int i = 0; i < sizes[table]; i++) {
                for (int k = i + 1; k < sizes[table]; k++) {
                    // Whole row arrays are swapped, so each value keeps its tag.
                    if (levelData2[table][i][0] < levelData2[table][k][0]) {
                        short[] swap = levelData2[table][i];
                        levelData2[table][i] = levelData2[table][k];
                        levelData2[table][k] = swap;
                    }
                }
            }
        }
    }

/*
 * Keeps a whole tournament in static fields and draws it on a 320×240 canvas: a scrolling ranking
 * table, the group standings and the knockout bracket. It also saves and loads that state, plus
 * nine unlock flags, through MIDP record stores. For league play it builds a round-robin table,
 * lists the next round's pairings with the player's opponent, and adds each round's results to the
 * standings. The drawing methods need graphics to be set first. schedule must be allocated before
 * it is built, and it must be built before fixtures or standings use it.
 */

	// Draws seven rows of the ranking table for the current category
	private static void drawRankingTable() {
		// Up to gameType 2 all teams sit in one table at offset 0; above that the teams are
		// halved, e.g. teamCount 32 gives 16 per group, with the second group starting at teamIds
		// index 16.
		int groupSize = gameType <= 2 ? teamCount : teamCount >> 1;
		int groupOffset = gameType <= 2 ? 0 : teamCount >> 1;
		drawPanel(5, 45, 310, 170);
		graphics.setColor(6713241);
		GraphicsUtil.fillRect(graphics, 5, 45, 310, 21);
		int upFrame = 75;
		if (scrollUpActive) {
			upFrame = 76;
		}
		GameObject.menuSprite.spriteSheet.drawSprite(graphics, upFrame, 0, 70, 52, 0, 0);
		int downFrame = 77;
		if (scrollDownActive) {
			downFrame = 78;
		}
		GameObject.menuSprite.spriteSheet.drawSprite(graphics, downFrame, 0, 70, 200, 0, 0);
		// rankingCategory is 1-based, so category 1 takes text 247 and row set 0 of rankings.
		String[] headers = { getString(241), getString(243), getString(247 + rankingCategory - 1) };
		softKeyTextId = 302;
		for (int i = 0; i < 3; i++) {
			drawText(graphics, headers[i], 127 + i * 72, 53, 2, 2, 0);
		}
		for (int row = 0; row < 7; row++) {
			int y = 65 + row * 18;
			// Each ranking entry holds the value in [0] and packs team and player into [1]: the
			// high byte is the team and the low byte the player, so 0x0305 gives team 3, player 5.
			int team = rankings[rankingCategory - 1][row + scrollOffset][1] >> 8 & 0xff;
			if (row % 2 != 0) {
				graphics.setColor(6713241);
				GraphicsUtil.fillRect(graphics, 5, y + 2, 310, 18);
			}
			// the selected team blinks
			if (groupIndex * groupSize + team != selectedTeam || blinkCounter % 10 < 5) {
				// Drawn unless this is the selected team, and even then during the first 5 of
				// every 10 blinkCounter ticks.
				drawPointer(graphics, iconIndex[groupIndex * groupOffset + team], 30, 60 + row * 18 + 8);
				drawText(graphics, labels3[iconIndex[groupIndex * groupOffset + team]], 56, 63 + row * 18 + 8, 2, 1, 0);
			}
			drawText(graphics, "" + (row + 1 + scrollOffset), 127, y + 6, 2, 2, 0);
			byte teamId = iconIndex[groupIndex * groupOffset + team];
			int player = rankings[rankingCategory - 1][row + scrollOffset][1] & 0xff;
			// Player records are 11 bytes each, 16 per team, from offset 1380; team 2, player 3
			// gives 1380 + 35 × 11 = 1765. A name id comes first, then a byte whose high nibble
			// goes to getPlayerName.
			int offset = 1380 + ((teamId << 4) + player) * 11;
			short nameId = readShort(playerData, offset);
			offset += 2;
			drawText(graphics, "" + decodeString(nameId, (playerData[offset] & 0xff) >> 4), 199, y + 6, 2, 2, 0);
			String value = String.valueOf(rankings[rankingCategory - 1][row + scrollOffset][0]);
			if (rankingCategory == 3) {
				// third category is shown with two decimals
				int fraction = rankings[rankingCategory - 1][row + scrollOffset][0] % 100;
				value = (rankings[rankingCategory - 1][row + scrollOffset][0] / 100) + "."
						+ (fraction / 10 == 0 ? "0" : "") + fraction;
			}
			drawText(graphics, value, 270, y + 6, 2, 2, 0);
		}
	}

	// Draws the standings of the current group, sorted by points and then by goal difference
	private static void drawStandings() {
		// competitionType 1 uses groups of 4; otherwise each group holds half the teams.
		int count = playMode == 1 ? 4 : teamCount >> 1;
		byte[] order = new byte[count];
		for (int i = 0; i < count; i++) {
			order[i] = (byte) i;
		}
		byte[] points = new byte[count];
		short[] goalDiff = new short[count];
		for (int i = 0; i < count; i++) {
			points[i] = cellStats[groupIndex * count + i][1];
			goalDiff[i] = readShort(cellStats[groupIndex * count + i], 5);
		}
		// Exchange sort in descending order. Points, order and goalDiff are swapped together so
		// order[i] still names the team behind row i.
		for (int i = 0; i < count; i++) {
			for (int j = i + 1; j < count; j++) {
				if (points[i] < points[j] || points[i] == points[j] && goalDiff[i] < goalDiff[j]) {
					byte tempPoints = points[i];
					points[i] = points[j];
					points[j] = tempPoints;
					byte tempOrder = order[i];
					order[i] = order[j];
					order[j] = tempOrder;
					short tempDiff = goalDiff[i];
					goalDiff[i] = goalDiff[j];
					goalDiff[j] = tempDiff;
				}
			}
		}
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		drawPanel(5, 37, 310, 155);
		if (round > 0) {
			softKeyTextId = 302;
		}
		int frames = GameObject.interfaceSprite.spriteSheet.getFrameCount(20);
		GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 20, frameCounter % frames, 5, 147, 0, 0);
		GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 17, 0, 78, 149, 0, 0);
		// 65 + groupIndex makes the group letter: 'A' for group 0, 'B' for group 1.
		drawText(graphics, getString(gameType > 2 ? 29 : 206) + " " + (char) (65 + groupIndex), 45,
				55, 2, 1, 1);
		drawMenuButton(160, 49, 125, 1, 1);
		graphics.setColor(0);
		// Column headers use texts 201–205 at x 147 to 267; i = 0 is skipped so the first column
		// has no header.
		for (int i = 0; i < 6; i++) {
			if (i != 0) {
				drawText(graphics, getString(i + 200), 117 + i * 30, 55, 2, 2, 1);
			}
		}
		// UP and DOWN move columnCursor over the first rows the four shown rows can start at.
		scrollOffset = wrapIndex(columnCursor, count - 3);
		// scroll so that the selected team is visible
		if (playMode == 2 && blinkCounter == 1) {
			// Runs only while blinkCounter equals 1 and moves the view to the selected team's
			// sorted position.
			for (int i = 0; i < count; i++) {
				if (selectedTeam == groupIndex * count + order[i]) {
					scrollOffset = i;
					break;
				}
			}
			// Clamped so the four visible rows stay inside the group: with count 16 and the team
			// at position 14 the offset becomes 12 and rows 13–16 show. With count 4 the offset is
			// always 0.
			if (scrollOffset > count - 4) {
				scrollOffset = count - 4;
			}
		}
		for (int row = 0; row < 4; row++) {
			int y = 39 + row * 26 + 44;
			if (row % 2 != 1) {
				graphics.setColor(6843799);
				GraphicsUtil.fillRect(graphics, 5, y - 9, 310, 25);
			}
			if (groupIndex * count + order[row + scrollOffset] != selectedTeam || blinkCounter % 10 < 5) {
				drawPointer(graphics, iconIndex[groupIndex * count + order[row + scrollOffset]], 67, y - 4);
			}
			// Team names are left out once round passes 14 with gameType above 4; icons are still
			// drawn.
			if ((round <= 14 || gameType <= 4)
					&& (groupIndex * count + order[row + scrollOffset] != selectedTeam || blinkCounter % 10 < 5)) {
				drawText(graphics, labels3[iconIndex[groupIndex * count + order[row + scrollOffset]]], 93, y - 2, 2, 1, 1);
			}
			drawText(graphics, "" + (row + 1 + scrollOffset), 45, y - 2, 2, 2, 1);
			// Columns 1–4 print single bytes of the team's stats. Bytes 5–6 hold a short and are
			// printed separately.
			for (int column = 1; column < 5; column++) {
				drawText(graphics, "" + cellStats[groupIndex * count + order[row + scrollOffset]][column], 117 + column * 30,
						y - 2, 2, 2, 1);
			}
			short diff = readShort(cellStats[groupIndex * count + order[row + scrollOffset]], 5);
			drawText(graphics, "" + diff, 267, y - 2, 2, 2, 1);
		}
		// Arrows appear when more teams exist than the four visible rows.
		if (count > 8 || gameType == 4) {
			drawMenuItem(160, 113, 90, 0);
		}
	}

	// Draws the knockout bracket with the team names on both sides
	private static void drawBracket() {
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		drawFramedRect(1, 25, 318, 169, 5659773);
		// View 0 shows 8 teams per side 19 px apart; view 1 shows 4 per side 38 px apart. top
		// centres the list: 104 − 7·19/2 − 7 = 31 for view 0 and 104 − 3·38/2 − 7 = 40 for view 1.
		int view = bracketView % 2;
		int top = 104 - (8 / (view + 1) - 1) * (19 + view * 19) / 2 - 7;
		for (int i = 0; i < 8 / (view + 1); i++) {
			int y = top + (view == 1 ? 17 : 7) + i * (19 + view * 19);
			int leftX = 62 + view * 10;
			GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
			// View 0 reads bracket[0..15], left 0–7 and right 8–15; view 1 reads bracket[16..23],
			// left 16–19 and right 20–23.
			drawText(graphics, labels3[iconIndex[bracket[(view << 4) + i]]], leftX - 18, y + 3, 2, 1, 1);
			if (bracket[(view << 4) + i] != currentMatch[0] || blinkCounter % 10 < 5) {
				drawPointer(graphics, iconIndex[bracket[(view << 4) + i]], leftX + 10, y);
			}
			int rightX = 259 - view * 10;
			GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
			drawText(graphics, labels3[iconIndex[bracket[(view << 4) + i + 8 / (view + 1)]]], rightX - 1, y + 3, 2, 1, 1);
			if (bracket[(view << 4) + i + 8 / (view + 1)] != currentMatch[0] || blinkCounter % 10 < 5) {
				drawPointer(graphics, iconIndex[bracket[(view << 4) + i + 8 / (view + 1)]], rightX - 30, y);
			}
		}
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		// Level 4 is the first round and level 1 the final; 2 << level − 1 gives 16, 8, 4 and 2
		// slots. View 1 skips level 4 because those teams are not listed.
		for (int level = 4; level > 0; level--) {
			if (bracketView != 1 || level != 4) {
				for (int slot = 0; slot < 2 << level - 1; slot++) {
					int lineOffset = slot % 4 <= 1 ? 1 : -1;
					int side = slot % 2;
					int direction = (side << 1) - 1;
					// A level's line is coloured once round exceeds 6 − level, so level 4 from
					// round 3 and the final from round 6. The player's team (currentMatch[0]) gets
					// its own colour.
					if (round > 6 - level) {
						if (level == 1) {
							if (bracket[side + 28] == currentMatch[0]) {
								graphics.setColor(16723968);
							} else {
								graphics.setColor(255);
							}
						} else if (bracket[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * bracketLayout[level - 1] + slot / 2] == currentMatch[0]) {
							graphics.setColor(16723968);
						} else {
							graphics.setColor(255);
						}
					} else {
						graphics.setColor(10329501);
					}
					// bracketLayout holds a start offset per level at index 4 − level and a
					// spacing at index 8 − level. The × 19 / 18 step rescales to the 19 px row
					// pitch, e.g. 36 becomes 38.
					int slotY = 10 * (bracketLayout[4 - level] - 1) + slot / 2 * bracketLayout[4 + (4 - level)];
					int nextSlotY = 10 * (bracketLayout[4 - (level - 1)] - 1) + slot / 2 / 2 * bracketLayout[4 + (4 - (level - 1))];
					int scaledY = slotY * 19 * 10 / 18 / 10;
					int scaledNextY = nextSlotY * 19 * 10 / 18 / 10;
					// Each connector is drawn twice, 1 px apart, for thickness; lineOffset sends
					// the second line down for slots 0–1 of every four and up otherwise.
					for (int k = 0; k < 2; k++) {
						GraphicsUtil.drawLine(graphics, 62 + side * 197 - direction * 35 - 10 * (4 - level) * direction + direction, top + 16 + scaledY + k * lineOffset,
								62 + side * 197 - direction * 35 - 10 * (4 - level + 1) * direction, top + 16 + scaledY + k * lineOffset);
					}
					int finalOffset = 0;
					if (bracketView == 1) {
						finalOffset = 9;
					}
					// The centre final line is split at x 160 into two colours once its level has
					// been played; finalOffset lowers it 9 px in view 1.
					for (int k = 0; k < 2; k++) {
						if (round > 6 - level) {
							graphics.setColor(16723968);
							GraphicsUtil.drawLine(graphics, 135, k + 120 + finalOffset, 160, k + 120 + finalOffset);
							graphics.setColor(255);
							GraphicsUtil.drawLine(graphics, 160, k + 120 + finalOffset, 185, k + 120 + finalOffset);
						} else {
							GraphicsUtil.drawLine(graphics, 135, k + 120 + finalOffset, 185, k + 120 + finalOffset);
						}
					}
					if (level != 1) {
						// The base 16 + (4 − level)(10 − 2(4 − level)) gives 16, 24 and 28, the
						// next level's entries. The joining line is coloured only if this slot's
						// team reappears there, that is, if it advanced, and that round is over.
						if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketLayout[level - 2] + slot / 2 / 2]
								== bracket[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * bracketLayout[level - 1] + slot / 2]
								&& round > 6 - level + 1) {
							if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketLayout[level - 2] + slot / 2 / 2] == currentMatch[0]) {
								graphics.setColor(16723968);
							} else {
								graphics.setColor(255);
							}
						} else {
							graphics.setColor(10329501);
						}
						for (int k = 0; k < 2; k++) {
							GraphicsUtil.drawLine(graphics, 62 + side * 197 - direction * 35 - 10 * (4 - level + 1) * direction + k * direction, top + 16 + scaledY,
									62 + side * 197 - direction * 35 - 10 * (4 - level + 1) * direction + k * direction, top + 16 + scaledNextY);
						}
					}
				}
			}
		}
		// Clipped to a 20×22 box so only that part of frame 55 shows.
		GraphicsUtil.setClip(graphics, 150, 60, 20, 22);
		GameObject.menuSprite.spriteSheet.drawSprite(graphics, 55, 0, 160, 61, 0, 0);
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		softKeyTextId = 302;
	}

	// Writes the unlock flags to the "lockinfo" store when saving, otherwise reads them (or creates the record)
	private static void syncUnlockInfo(boolean save) {
		// One byte per flag in record 1. The save path uses setRecord, so it relies on the record
		// having been created by an earlier load with an empty store. Any exception is dropped and
		// the flags stay as they were.
		try {
			byte[] data = new byte[9];
			recordStore = RecordStore.openRecordStore("lockinfo", true);
			if (save) {
				for (int i = 0; i < 9; i++) {
					if ((unlockFlags & 1 << i) != 0) {
						data[i] = 1;
					} else {
						data[i] = 0;
					}
				}
				recordStore.setRecord(1, data, 0, data.length);
				return;
			}
			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, data, 0);
				unlockFlags = 0;
				for (int i = 0; i < 9; i++) {
					if (data[i] == 1) {
						unlockFlags |= 1 << i;
					}
				}
				return;
			}
			for (int i = 0; i < 9; i++) {
				if ((unlockFlags & 1 << i) != 0) {
					data[i] = 1;
				} else {
					data[i] = 0;
				}
			}
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			// The store is closed on every path, the early returns included.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static boolean isLevelUnlocked(int id) {
		// Ids 43–51 map to flag bits 0–8, so id 45 checks bit 2; any other id is locked.
		if (id >= 43 && id < 52 && (unlockFlags & 1 << id - 43) != 0) {
			return true;
		}
		return false;
	}

	// Serializes the tournament state into the save buffer
	private static void fillSaveBuffer() {
		// Hand-over from the names the slot screen and the match keep them under.
		round = consecutiveWins;
		selectedTeam = currentTile;
		teamCount = cellCount;
		// The 426-byte layout holds the header in bytes 0–2, then stats 3–258 (32 × 8), bracket
		// 259–290, settings 291–292, team ids 293–324, flags 325–339, and three short tables from
		// 340, 372 and 404.
		saveBuffer[0] = (byte) round;
		saveBuffer[1] = (byte) selectedTeam;
		saveBuffer[2] = (byte) teamCount;
		for (int i = 0; i < 32; i++) {
			System.arraycopy(cellStats[i], 0, saveBuffer, 3 + (i << 3), 8);
		}
		System.arraycopy(bracket, 0, saveBuffer, 259, 32);
		saveBuffer[291] = (byte) timeSettingIndex;
		saveBuffer[292] = (byte) difficulty;
		for (int i = 0; i < 32; i++) {
			saveBuffer[i + 293] = iconIndex[i];
		}
		if (progressFlag) {
			saveBuffer[325] = 1;
		} else {
			saveBuffer[325] = 0;
		}
		saveBuffer[326] = savedOption;
		saveBuffer[327] = (byte) (bonusEnabled ? 1 : 0);
		saveBuffer[328] = (byte) resumeStep;
		saveBuffer[329] = (byte) resumeSubStep;
		for (int i = 0; i < 10; i++) {
			saveBuffer[i + 330] = savedFlags[i];
		}
		for (int i = 0; i < 16; i++) {
			// Shorts are stored low byte first: 300 becomes 44, 1.
			saveBuffer[340 + (i << 1)] = (byte) teamRecords[i];
			saveBuffer[340 + (i << 1) + 1] = (byte) (teamRecords[i] >> 8);
		}
		for (int i = 0; i < 16; i++) {
			saveBuffer[372 + (i << 1)] = (byte) teamScores[i];
			saveBuffer[372 + (i << 1) + 1] = (byte) (teamScores[i] >> 8);
		}
		for (int i = 0; i < 11; i++) {
			saveBuffer[404 + (i << 1)] = (byte) playerRecords[i];
			saveBuffer[404 + (i << 1) + 1] = (byte) (playerRecords[i] >> 8);
		}
	}

	// Saves the tournament to the named record store, or loads it from there
	private static void syncRecordStore(boolean save, String storeName) {
		try {
			// The buffer is allocated per call and dropped afterwards. An existing store has
			// record 1 overwritten; a new store gets it added.
			saveBuffer = new byte[426];
			if (save) {
				if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
					fillSaveBuffer();
					recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
				} else {
					fillSaveBuffer();
					recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
				}
			} else {
				try {
					// The store is opened without create, so a missing store leaves saveLoaded
					// false and nothing else changes.
					recordStore = RecordStore.openRecordStore(storeName, false);
				} catch (Exception e) {
					saveLoaded = false;
					return;
				}
				if (recordStore.getNumRecords() > 0) {
					recordStore.getRecord(1, saveBuffer, 0);
					round = saveBuffer[0];
					// The saved team also becomes the player's side of the current match.
					currentMatch[0] = selectedTeam = saveBuffer[1];
					teamCount = saveBuffer[2];
					for (int i = 0; i < 32; i++) {
						System.arraycopy(saveBuffer, 3 + (i << 3), cellStats[i], 0, 8);
					}
					System.arraycopy(saveBuffer, 259, bracket, 0, 32);
					timeSettingIndex = saveBuffer[291];
					// Stored in milliseconds: a 5-minute setting gives 300000.
					matchDuration = matchMinutes[timeSettingIndex] * 60 * 1000;
					difficulty = saveBuffer[292];
					for (int i = 0; i < 32; i++) {
						iconIndex[i] = saveBuffer[i + 293];
					}
					progressFlag = saveBuffer[325] == 1;
					savedOption = saveBuffer[326];
					bonusEnabled = saveBuffer[327] == 1;
					resumeStep = saveBuffer[328];
					resumeSubStep = saveBuffer[329];
					for (int i = 0; i < 10; i++) {
						savedFlags[i] = saveBuffer[i + 330];
					}
					for (int i = 0; i < 16; i++) {
						// The low byte is masked so it is not sign-extended, while the high byte
						// keeps its sign. Bytes 0xFF, 0xFF rebuild −1 and bytes 44, 1 rebuild 300.
						teamRecords[i] = (short) (saveBuffer[340 + (i << 1)] & 0xff);
						teamRecords[i] |= saveBuffer[340 + (i << 1) + 1] << 8;
					}
					for (int i = 0; i < 16; i++) {
						teamScores[i] = (short) (saveBuffer[372 + (i << 1)] & 0xff);
						teamScores[i] |= saveBuffer[372 + (i << 1) + 1] << 8;
					}
					for (int i = 0; i < 11; i++) {
						playerRecords[i] = (short) (saveBuffer[404 + (i << 1)] & 0xff);
						playerRecords[i] |= saveBuffer[404 + (i << 1) + 1] << 8;
					}
					// The round-robin table is not saved; it is rebuilt from the loaded teamCount,
					// allocated before it is built.
					if (gameType > 2) {
						allocateSchedule();
						buildSchedule();
					}
					// A successful load goes to scene 5, menu page 2.
					gameScene = 5;
					previousScene = 5;
					menuPage = 2;
					saveLoaded = true;
				}
			}
			recordStore.closeRecordStore();
			saveBuffer = null;
		} catch (Exception e) {
		}
	}

	private static void allocateSchedule() {
		// One square table of half teamCount, used for both groups; updateStandings and
		// prepareFixtures shift the second group by 16.
		schedule = new byte[teamCount >> 1][teamCount >> 1];
		scheduleBuffer = new byte[teamCount];
	}

	private static void resetStats() {
		round = 0;
		// Only the first teamCount rows are cleared, along with the round.
		for (int i = 0; i < teamCount; i++) {
			for (int j = 0; j < 8; j++) {
				cellStats[i][j] = 0;
			}
		}
	}

	private static void clearTeamIds() {
		for (int i = 0; i < teamCount; i++) {
			// −1 marks a slot with no team assigned.
			iconIndex[i] = -1;
		}
	}

	// Builds the round-robin table: schedule[a][b] is the round in which team a meets team b
	private static void buildSchedule() {
		// Rounds run from 1 to size − 1, and only cells with row < column get a round. Team 0
		// meets team i in round i. Each later cell starts one past the cell above, wraps past size
		// − 1, and skips rounds in which team row already met an earlier team. For size 4 this
		// gives round 1: 0–1 and 2–3, round 2: 0–2 and 1–3, round 3: 0–3 and 1–2.
		int size = teamCount >> 1;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				schedule[i][j] = 0;
			}
		}
		for (byte i = 1; i < size; i++) {
			schedule[0][i] = i;
		}
		for (byte row = 1; row < size - 1; row++) {
			for (int column = row + 1; column < size; column++) {
				byte roundNumber = (byte) (schedule[row - 1][column] + 1);
				int found = 0;
				while (found == 0) {
					if (roundNumber > size - 1) {
						roundNumber -= size - 1;
					}
					int taken = 0;
					for (int k = 0; k < row; k++) {
						if (schedule[k][row] == roundNumber) {
							taken = 1;
							roundNumber++;
							break;
						}
					}
					if (taken == 0) {
						found = 1;
					}
				}
				schedule[row][column] = roundNumber;
			}
		}
	}

	// Collects the pairings of the next round and finds the player's opponent
	private static void prepareFixtures() {
		// Four bytes per match, of which only the first two are filled. teamCount / 2 matches per
		// round across both groups need teamCount × 2 bytes.
		for (int i = 0; i < teamCount << 1; i++) {
			fixtures[i] = -1;
		}
		int count = 0;
		for (int group = 0; group < 2; group++) {
			for (int home = 0; home < teamCount >> 1; home++) {
				for (int away = 0; away < teamCount >> 1; away++) {
					if (schedule[home][away] == round + 1) {
						// Second-group teams are numbered from 16, matching teamStats and teamIds.
						// Each pairing appears once, because only upper-triangle cells hold a
						// round.
						fixtures[count << 2] = (byte) (group == 0 ? home : home + 16);
						fixtures[(count << 2) + 1] = (byte) (group == 0 ? away : away + 16);
						if (fixtures[count << 2] == currentMatch[0]) {
							currentMatch[1] = fixtures[(count << 2) + 1];
							playerIsHome = true;
						} else if (fixtures[(count << 2) + 1] == currentMatch[0]) {
							currentMatch[1] = fixtures[count << 2];
							playerIsHome = false;
						}
						count++;
					}
				}
			}
		}
		// If the player's team is in no pairing, currentMatch[1] keeps its previous value.
		loadUnit(1, iconIndex[currentMatch[1]], 0);
	}

	// Adds the results of the current round to the standings
	private static void updateStandings() {
		matchIndex = 0;
		// evaluatePair lists the round's results from the first row, counting them as counter.
		counter = 0;
		int size = teamCount >> 1;
		for (int group = 0; group < 2; group++) {
			int base = group == 0 ? 0 : 16;
			for (int home = 0; home < size; home++) {
				for (int away = 0; away < size; away++) {
					// Takes the matches whose round equals round, while prepareFixtures lists
					// round + 1, so round must be advanced after play before this is called.
					if (schedule[home][away] == round) {
						byte result = evaluatePair(home + base, away + base);
						// Result 3 is a home win and 2 a draw; other results count as an away win.
						// With 5 − result and result + 1, a home win adds to home column 2 and
						// away column 4, a draw to column 3 for both, and result 1 to home column
						// 4 and away column 2.
						cellStats[home + base][5 - result]++;
						cellStats[away + base][result + 1]++;
						// 3 points for a win, 1 each for a draw
						if (result == 3) {
							cellStats[home + base][1] += 3;
						} else if (result == 2) {
							cellStats[home + base][1]++;
							cellStats[away + base][1]++;
						} else {
							cellStats[away + base][1] += 3;
						}
					}
				}
			}
		}
	}

/*
 * Keeps the game's screen and progress state in static fields and acts as the canvas that draws
 * it. Paired load/save methods open a named record store, read or write record 1, and create that
 * record from current values when the store is empty. Drawing helpers fill bars, panels and
 * message frames on a fixed 320 by 240 area, and their colours depend on gameState.
 * processSelection runs a two-press row swap, and hideNotify/showNotify save state, reset touch
 * input and arrange a sound replay across visibility changes. Integers in stored records are
 * big-endian through writeInt and readInt.
 */

	private static void sortUnits() {
		// Two-key descending exchange sort: pathCells starts as the identity 0..cellCount-1 and is
		// permuted in step with the sort keys, so it ends up listing cell indices in ranked order.
		int half = cellCount >> 1;
		byte[] values = new byte[cellCount];
		short[] keys = new short[cellCount];

		int i;
		for (i = 0; i < cellCount; ++i) {
			pathCells[i] = (byte) i;
			values[i] = cellStats[i][1];
			// Secondary key is the short read from cellStats[i] starting at byte 5; it only
			// decides order when the primary bytes are equal.
			keys[i] = readShort(cellStats[i], 5);
		}

		for (i = 0; i < 2; ++i) {
			for (int j = i == 0 ? 0 : 16; j < half + (i == 0 ? 0 : 16); ++j) {
				for (int k = j + 1; k < half + (i == 0 ? 0 : 16); ++k) {
					byte tmp;
					// A later entry moves ahead when its primary byte is larger, or when the bytes
					// tie and its secondary key is larger; for primaries 3 and 7, the 7 is swapped
					// to the front.
					if (values[j] < values[k] || values[j] == values[k] && keys[j] < keys[k]) {
						tmp = values[j];
						values[j] = values[k];
						values[k] = (byte) tmp;
						tmp = pathCells[j];
						pathCells[j] = pathCells[k];
						pathCells[k] = (byte) tmp;
						short key = keys[j];
						keys[j] = keys[k];
						keys[k] = (short) key;
					}
				}
			}
		}

		// Finds where the cell in currentPair[0] landed after sorting; if it is not present,
		// cursorSlot keeps its old value.
		for (i = 0; i < cellCount; ++i) {
			if (pathCells[i] == teamOrder[0]) {
				cursorSlot = i;
			}
		}

	}

	private static void packSaveData() {
		int i;
		// When previousState is 120 the first 294 bytes keep whatever saveData already held, and
		// only the options and later fields are refreshed.
		if (previousState != 120) {
			for (i = 0; i < 282; ++i) {
				saveData[i] = savedState[i];
			}

			// Each value is cast to a byte, so only values from -128 to 127 come back unchanged on
			// load; 200 would read back as -56.
			saveData[282] = (byte) lastSlot;
			System.arraycopy(pageMapping, 0, saveData, 283, 10);
			saveData[293] = (byte) difficultyLevel;
		}

		saveData[294] = (byte) (isAutoAim ? 1 : 0);
		saveData[295] = (byte) (isVibrateOn ? 1 : 0);
		saveData[296] = (byte) (hintVisible ? 1 : 0);
		// With debugEnabled set, bytes 297 onward are left as they were, which matches the load
		// path that skips those bytes in the same case.
		if (debugEnabled) {
			return;
		}

		saveData[297] = (byte) gameMode;
		saveData[298] = (byte) levelIndex;
		saveData[299] = (byte) difficultyIndex;
		saveData[300] = (byte) difficulty2;
		saveData[301] = (byte) bonusLevel;
		saveData[302] = (byte) cardBudget;
		saveData[303] = (byte) levelOffset;
		int flag;
		if (autoPlay) {
			flag = 1;
		} else {
			flag = 0;
		}

		saveData[310] = (byte) flag;
		if (hasBonus3) {
			flag = 1;
		} else {
			flag = 0;
		}

		saveData[311] = (byte) flag;
	}

	private static void syncSaveData(boolean save) {
		try {
			if (save) {
				// The store is created if absent; record 1 must already exist for setRecord to
				// work, and any exception stops the sync silently.
				recordStore = RecordStore.openRecordStore("game_sav", true);
				packSaveData();
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} else {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				if (recordStore.getNumRecords() > 0) {
					// Reads into the shared saveData buffer, which must be at least as long as the
					// stored record.
					recordStore.getRecord(1, saveData, 0);

					int i;
					for (i = 0; i < 282; ++i) {
						savedState[i] = saveData[i];
					}

					lastSlot = saveData[282];
					System.arraycopy(saveData, 283, pageMapping, 0, 10);
					difficultyLevel = saveData[293];
					isAutoAim = saveData[294] == 1;
					isVibrateOn = saveData[295] == 1;
					hintVisible = saveData[296] == 1;
					if (!debugEnabled) {
						gameMode = saveData[297];
						levelIndex = saveData[298];
						difficultyIndex = saveData[299];
						difficulty2 = saveData[300];
						bonusLevel = saveData[301];
						cardBudget = saveData[302];
						levelOffset = saveData[303];
						autoPlay = saveData[310] == 1;
						hasBonus3 = saveData[311] == 1;
					}
				} else {
					// First run: the current in-memory values are packed and become record 1, so
					// later saves can use setRecord.
					packSaveData();
					recordStore.addRecord(saveData, 0, saveData.length);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	private static void recordChoice() {
		// Each slot owns the byte pair at slot*2: a marker of 1 and the icon of the current first
		// cell; slot 2 writes bytes 4 and 5. The whole save is then written at once.
		int slot = saveSlot;
		pageMapping[slot << 1] = 1;
		pageMapping[(slot << 1) + 1] = iconIndex[teamOrder[0]];
		lastSlot = slot;
		syncSaveData(true);
	}

	private static void syncRedCards(boolean save, int team, int side) {
		try {
			recordStore = RecordStore.openRecordStore("record_redcard", true);
			// 220 bytes is room for 55 four-byte ints, one per cellFlags entry.
			byte[] buffer = new byte[220];
			int offset = 0;

			// pick the stored section for this team and side
			if (team == 1) {
				if (side == 0) offset = 1;
				else if (side == 2) offset = 2;
			} else if (team == 2) {
				if (side == 3) offset = 3;
				else if (side == 4) offset = 4;
			}

			if (save) {
				// Save copies the scrollOffset of the first 11 screenGraphics entries into this
				// team's group of the stored record before writing it back.
				recordStore.getRecord(1, buffer, 0);
				for (int i = 0; i < 11; i++) {
					cellFlags[i + offset * 11] =
							GameState.userTeam.units[i].cardStatus;
					writeInt(buffer, ((i << 2) + offset * 44), cellFlags[i + offset * 11]);
				}
				recordStore.setRecord(1, buffer, 0, buffer.length);
			} else if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, buffer, 0);
				for (int i = 0; i < 11; i++) {
					cellFlags[i + offset * 11] = readInt(buffer, ((i << 2) + offset * 44));
				}

			} else {
				// Empty store: the cached group is written out and added as record 1, so the first
				// call in load mode seeds the store.
				for (int i = 0; i < 11; i++) {
					writeInt(buffer, ((i << 2) + offset * 44), cellFlags[i + offset * 11]);
				}
				recordStore.addRecord(buffer, 0, buffer.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				// Runs even after a failure, so the store handle opened above is closed on every
				// path.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static int getCardCost(int index, int team, int side) {
		// Uses the same team/side to offset mapping as syncRedCards and only reads the cached
		// array, so a load through syncRedCards must come first; team 2, side 4, index 3 reads
		// entry 3 + 44 = 47.
		int offset = 0;

		if (team == 1) {
			if (side == 0) offset = 1;
			else if (side == 2) offset = 2;
		} else if (team == 2) {
			if (side == 3) offset = 3;
			else if (side == 4) offset = 4;
		}

		return cellFlags[index + offset * 11];
	}

	protected final void hideNotify() {
		updateTouchHistory();
		// Touch state is dropped before anything else so input from before the hide cannot carry
		// over.
		pressX = pressY = -1000;
		if (actionState == 0) {
			actionPending = false;
		}

		canvasHidden = true;
		lastInput = 0;
		boolean inMatch = screenState == 2 && gameState == 50;
		// The whole condition is true only when screenState is 4, because the match case is
		// excluded by inMatch.
		if ((screenState == 4 || screenState == 2 && gameState == 50) && !inMatch) {
			setScreenState(2);
			setScreen(3);
			debugEnabled = true;
		}

		if (screenState == 2 && gameState == 120) {
			syncSaveData(true);
		}

		try {
			// Remembers coinCount2 for replay in showNotify when it is 7, 9, 11 or 13, or while in
			// screen 2 with gameState 101; stopSound is inside the try so its failure is ignored.
			if (coinCount2 == 13 || coinCount2 == 11 || coinCount2 == 9 || coinCount2 == 7) {
				resumePending = true;
				resumeScreen = coinCount2;
			}

			if (screenState == 2 && gameState == 101) {
				resumePending = true;
				resumeScreen = coinCount2;
			}

			stopSound();
		} catch (Exception e) {
		}

		if (gameState == 139 && previousState == 3) {
			dialogShown = true;
		}

	}

	protected final void showNotify() {
		updateTouchHistory();
		pressX = pressY = -1000;
		if (actionState == 0) {
			actionPending = false;
		}

		canvasHidden = false;
		// Input state is cleared on every show, and aiEnabled is set so the AI side resumes
		// straight away.
		resetKeys();
		needsRedraw = true;
		if ((screenState == 5 || screenState == 10) && !gameRunning) {
			dirty2 = true;
		}

		// Returning to gameState 101 restarts its cursors, freeze flag and scroll from zero.
		if (gameState == 101) {
			dragIndex = 0;
			currentRow = 0;
			frameCounter2 = 0;
			cursorOffset = 0;
			columnCursor = 0;
			baseIndex = 0;
			isFrozen = false;
		}

		if (gameState == 101) {
			scrollOffset = 0;
		}

		if (screenState == 1) {
			currentRow = 1;
		}

		if (screenState == 2 && (gameState == 124 || gameState == 139 || gameState == 53)
				&& currentRow == 0
				|| screenState == 9) {
			currentRow = 1;
		}

		// Only resumeScreen 13 is replayed, and not on screens 4, 6 or 10 or in gameState 3;
		// resumePending is cleared regardless, so a pending replay is tried at most once.
		if (autoPlay && resumePending) {
			if (resumeScreen == 13 && screenState != 6 && screenState != 4 && gameState != 3
					&& screenState != 10) {
				playSound(resumeScreen);
			}

			resumePending = false;
		}

		if (gameState == 139 && previousState == 3) {
			dialogShown = true;
		}

	}

	private static void unlockAchievement(int bit) {
		// XOR runs only when the bit is set, so this call can only clear bits, never set them.
		if ((unlockMask2 & 1 << bit) != 0) {
			unlockMask2 ^= 1 << bit;
		}

		// A mask with only bit 7 left (128) is reset to 0; for example mask 129 with bit 0 becomes
		// 128 and then 0.
		if (unlockMask2 == 128) {
			unlockMask2 = 0;
		}

		syncAchievements(true);
	}

	private static void syncAchievements(boolean save) {
		try {
			byte[] data = new byte[8];
			altRecordStore = RecordStore.openRecordStore("lockachieve", true);
			int i;
			if (save) {
				for (i = 0; i < 8; ++i) {
					if ((unlockMask2 & 1 << i) != 0) {
						data[i] = 1;
					} else {
						data[i] = 0;
					}
				}

				altRecordStore.setRecord(1, data, 0, data.length);
			} else if (altRecordStore.getNumRecords() > 0) {
				altRecordStore.getRecord(1, data, 0);
				// Load rebuilds the mask from scratch, setting bit i only where byte i is exactly
				// 1.
				unlockMask2 = 0;

				for (i = 0; i < 8; ++i) {
					if (data[i] == 1) {
						unlockMask2 |= 1 << i;
					}
				}
			} else {
				for (i = 0; i < 8; ++i) {
					if ((unlockMask2 & 1 << i) != 0) {
						data[i] = 1;
					} else {
						data[i] = 0;
					}
				}

				altRecordStore.addRecord(data, 0, data.length);
			}

			altRecordStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	private static void syncCashPack(boolean save) {
		try {
			altRecordStore = RecordStore.openRecordStore("cash_pack", true);
			byte[] data = new byte[4];
			if (save) {
				// Save adds the record when the store is empty and otherwise overwrites record 1,
				// so it works on first use as well.
				writeInt(data, 0, cash);
				if (altRecordStore.getNumRecords() == 0) {
					altRecordStore.addRecord(data, 0, data.length);
				} else {
					altRecordStore.setRecord(1, data, 0, data.length);
				}
			} else if (altRecordStore.getNumRecords() > 0) {
				altRecordStore.getRecord(1, data, 0);
				// Load keeps the current cash when the store is empty and stores that value as the
				// first record.
				cash = readInt(data, 0);
			} else {
				writeInt(data, 0, cash);
				altRecordStore.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				altRecordStore.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	private static void writeInt(byte[] buffer, int offset, int value) {
		// Big-endian: 258 is written as 0, 0, 1, 2.
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >> 16);
		buffer[offset + 2] = (byte) (value >> 8);
		buffer[offset + 3] = (byte) value;
	}

	private static int readInt(byte[] buffer, int offset) {
		// Each byte is masked with 255 before shifting so negative bytes do not sign-extend; a
		// byte of -1 adds 255, not -1.
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16
				| (buffer[offset + 2] & 255) << 8
				| buffer[offset + 3] & 255;
	}

	private static void drawFill() {
		graphics.setColor(fillColor);
		// Clears the full 320 by 240 area that the other drawing code uses as its screen size.
		GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
	}

	private static void drawMessage(String text, boolean showCelebration, boolean showBottom) {
		// The caller's flags are stored before the gameState overrides below, so these fields keep
		// the requested values while drawFrame receives the adjusted ones.
		celebrating = showCelebration;
		drawBottom = showBottom;
		// In gameState 3 and 124 no background boxes are drawn.
		if (gameState != 3 && gameState != 124) {
			GraphicsUtil.setClip(graphics, 0, 0, 200, 20);
			GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		}

		String trimmed = text.trim();

		setTextLines(trimmed, 0);
		// Title text is centred at x 160 in gameState 3 and at x 154 otherwise; gameState 124 and
		// 129 draw no title.
		if (gameState != 124) {
			if (gameState == 3) {
				drawText(graphics, trimmed, 160, 5, 2, 2, 0);
			} else if (gameState != 129) {
				drawText(graphics, trimmed, 154, 5, 2, 2, 0);
			}
		}

		if (gameState == 124) {
			showBottom = false;
		}

		if (gameState == 3) {
			showCelebration = false;
		}

		// drawFrame is skipped while inMenu is set, after the flags above have been adjusted.
		if (!inMenu) {
			drawFrame(showCelebration, showBottom);
		}

	}

	private static void drawPanel(int x, int y, int w, int h) {
		if (gameState == 124) {
			graphics.setColor(6843799);
		} else {
			graphics.setColor(5791361);
		}

		GraphicsUtil.fillRect(graphics, x, y, w, h);
	}

	private static void drawDivider(int y) {
		graphics.setColor(8685722);
		// 5-pixel band from x 5 to x 315 at the given y.
		GraphicsUtil.fillRect(graphics, 5, y, 310, 5);
	}

	private static void drawSlot(int cell, int i, int x, int y, int w, int h,
			int pathType, int dirX, int dirY) {
		// Passes 0 for the icon column and -1 as the anchor, so drawSlotBody uses its default text
		// alignment.
		drawSlotIndexed(cell, i, x, y, w, h, pathType, dirX, dirY, null,
				0, 0, -1);
	}

	private static void drawSlotSmall(int cell, int i, int x, int y, int w,
			int pathType, int dirX, int dirY) {
		// Its height argument is 0, which lands in drawSlotBody's slant position and forces the
		// flat branch; the anchor is 2.
		drawSlotIndexed(cell, i, x, y, w, 0, pathType, dirX, dirY, null,
				0, 0, 2);
	}

	private static void drawSlotWithIcon(int cell, int i, int x, int y, int w, int h,
			int pathType, int dirX, int dirY,
			GraphicsUtil icon, int subCol, int iconX,
			int iconY, boolean flip) {
		// The final boolean lands in drawSlotBody's highlight position, and flip is always false.
		drawSlotBody(cell, i, x, y, w, h, pathType, dirX, dirY, icon, subCol, iconX,
				iconY, flip, false, -1);
	}

	private static void drawSlotIndexed(int cell, int i, int x, int y, int w, int h,
			int pathType, int dirX, int dirY,
			GraphicsUtil icon, int subCol, int iconX,
			int mode) {
		// Its iconX argument becomes drawSlotBody's iconY, with iconX fixed at 0; highlight and
		// flip are false.
		drawSlotBody(cell, i, x, y, w, h, pathType, dirX, dirY, icon, subCol, 0, iconX,
				false, false, mode);
	}

	private static void drawRowItem(int cell, int i, int x, int y, int pathType,
			int dirX, int dirY, GraphicsUtil icon,
			int subCol, int iconX, boolean flip) {
		// Passes 0 for the two values after y, so drawSlotBody gets height 0 and slant 0 and takes
		// the flat branch; here the flip argument reaches flip.
		drawSlotBody(cell, i, x, y, 0, 0, pathType, dirX, dirY, icon, subCol, 0, iconX,
				false, flip, -1);
	}

	private static void drawSlotBody(int color, int x, int y, int width, int height,
			int slant, int textId, int textX, int textY,
			GraphicsUtil icon, int frame, int iconX, int iconY,
			boolean highlight, boolean flip, int anchor) {
		graphics.setColor(color);
		// A non-zero slant draws a bar with angled ends: a triangle of width slant on each side
		// and a rectangle between that is 2*slant narrower than width.
		if (slant != 0) {
			// slanted ends on both sides of the bar
			GraphicsUtil.fillTriangle(graphics, x, y + height, x + slant, y + height, x + slant, y);
			GraphicsUtil.fillRect(graphics, x + slant, y - 1, width - (slant << 1), height + 1);
			GraphicsUtil.fillTriangle(graphics, x + (width - slant), y + height, x + width, y,
					x + (width - slant), y);
		} else {
			// In the flat branch the passed colour is used only for the listed gameStates; every
			// other state uses one fixed colour.
			if (gameState != 129 && gameState != 148 && gameState != 120 && gameState != 119
					&& gameState != 121 && gameState != 104 && gameState != 51
					&& gameState != 102 && gameState != 105) {
				graphics.setColor(5659773);
			} else {
				graphics.setColor(color);
			}

			if (gameState != 3 && gameState != 124) {
				GraphicsUtil.fillRect(graphics, x, y, width, height);
			}

			if (highlight) {
				graphics.setColor(8235473);
				// Highlight marks a square of side height at the bar's left end.
				GraphicsUtil.fillRect(graphics, x, y, height, height);
			}
		}

		if (icon != null) {
			// A flip value of true passes 2 in the transform argument to icon.draw.
			icon.drawFrame(graphics, frame, x + iconX, y + iconY, 0 | (flip ? 2 : 0), 0, 0);
		}

		if (textId != -1) {
			// An anchor of -1 means alignment value 1 is used; any other value is passed to
			// drawText as given.
			if (anchor == -1) {
				if (gameState != 101 && gameState != 3) {
					drawText(graphics, getString(textId), x + textX, y + textY, 2, 1, 1);
					return;
				}

				drawText(graphics, getString(textId), x + textX, y + textY, 2, 1, 1);
				return;
			}

			if (gameState != 101 && gameState != 3) {
				drawText(graphics, getString(textId), x + textX, y + textY, 2, anchor, 1);
				return;
			}

			drawText(graphics, getString(textId), x + textX, y + textY, 2, anchor, 1);
		}
	}

	private static void drawIconAt(int cell, int i, int x, int y, int pathType, int dirX,
			int dirY, GraphicsUtil icon, int subCol,
			int iconX, int iconY) {
		int left = i;
		int color = cell;
		// Later statements can replace this colour, and when no icon or text is drawn nothing is
		// painted.
		graphics.setColor(color);
		if (gameState == 129 || gameState == 148 || gameState == 120
				|| gameState == 119 || gameState == 121
				|| gameState == 104 || gameState == 51 || gameState == 102 || gameState == 105) {

			graphics.setColor(color);
		} else {
			graphics.setColor(5659773);
		}

		if (icon != null) {
			icon.drawFrame(graphics, subCol, left + iconX, x + iconY, 0, 0, 0);
		}

		// A text id of -1 draws no text; otherwise the string goes into a box offset by dirX and
		// dirY from the icon origin.
		if (pathType != -1) {
			drawTextBox(getString(pathType), left + dirX, x + dirY, y, 26, 17, 1, 2);
		}

	}

	private static void drawTextLine(String text, int x, int y, int width, int height,
			int color) {
		if (text != null) {
			String line = text;
			if (text != null) {
				drawTextBox(line, x, y, width, height, color, 1, 2);
			}

		}
	}

	private static void processSelection() {
		// Key 256 drives a two-press swap: the first press picks the current row, a press on
		// another row tries to swap the two, and a press on the same row cancels.
		if (isPressed(256)) {
			if (highlightIndex == -1) {
				playSound(3);
				highlightIndex = currentRow;
			} else if (highlightIndex != currentRow) {
				playSound(3);
				boolean swapped = false;
				// In debug mode a swap is refused when either row is below 11 and has scrollOffset
				// 2, or when the current row is a bench row flagged 1.
				if (debugEnabled && (currentRow < 11
						&& GameState.userTeam.units[currentRow].cardStatus == 2 || highlightIndex < 11
						&& GameState.userTeam.units[highlightIndex].cardStatus == 2)) {
					return;
				}

				if (debugEnabled && currentRow >= 11 && benchFlags[currentRow - 11] == 1) {
					return;
				}

				boolean allowed = true;
				// In gameMode2 1, or 2 with debug, a flagged bench row cannot trade places with a
				// row below 11.
				if (playMode == 1 || playMode == 2 && debugEnabled) {
					if (highlightIndex < 11) {
						if (currentRow >= 11 && benchFlags[currentRow - 11] == 1) {
							allowed = false;
						}
					} else if (highlightIndex >= 11 && currentRow < 11
							&& benchFlags[highlightIndex - 11] == 1) {
						allowed = false;
					}
				}

				if (allowed) {
					// swapUnits keeps a starter whose state is not 0 (in a match, one sent off) on
					// the pitch; a suspended starter (2) may go to the bench, so his mark is lifted
					// for the call and put back for the hand-over to benchFlags below.
					int starter = Math.min(highlightIndex, currentRow);
					boolean suspended = Math.max(highlightIndex, currentRow) >= 11 && starter < 11
							&& GameState.userTeam.units[starter].cardStatus == 2;
					if (suspended) {
						GameState.userTeam.units[starter].cardStatus = 0;
					}
					swapped = swapUnits(activeSide, highlightIndex, currentRow);
					if (suspended) {
						GameState.userTeam.units[starter].cardStatus = 2;
					}
				}

				// After a swap between a row below 11 and a bench row, the 2 marker and the bench
				// flag move together: a marked row hands its mark to the bench slot (saved at
				// once), and a flagged bench slot hands it back.
				if (swapped && (playMode == 1 || playMode == 2) && !debugEnabled) {
					if (highlightIndex < 11) {
						if (currentRow >= 11) {
							if (GameState.userTeam.units[highlightIndex].cardStatus == 2) {
								benchFlags[currentRow - 11] = 1;
								GameState.userTeam.units[highlightIndex].cardStatus = 0;
								syncRedCards(true, playMode, saveSlot);
							} else if (benchFlags[currentRow - 11] == 1) {
								benchFlags[currentRow - 11] = 0;
								GameState.userTeam.units[highlightIndex].cardStatus = 2;
							}
						}
					} else if (highlightIndex >= 11) {
						if (GameState.userTeam.units[currentRow].cardStatus == 2) {
							benchFlags[highlightIndex - 11] = 1;
							GameState.userTeam.units[currentRow].cardStatus = 0;
						} else if (benchFlags[highlightIndex - 11] == 1) {
							benchFlags[highlightIndex - 11] = 0;
							GameState.userTeam.units[currentRow].cardStatus = 2;
						}
					}
				}

				if (swapped && scores != null) {
					if (highlightIndex < 11 && currentRow >= 11) {
						if (formation[highlightIndex] > 10) {
							// A bench score takes the swapped-in entry's fatigueLevel clamped to
							// 0-99, but only when its keyMap value is above 10; 120 becomes 99,
							// anything else becomes 0.
							scores[currentRow - 11] = clamp(
									GameState.userTeam.units[highlightIndex].fatigueLevel,
									0, 99);
						} else {
							scores[currentRow - 11] = 0;
						}
					} else if (highlightIndex >= 11 && currentRow < 11) {
						if (formation[currentRow] > 10) {
							scores[highlightIndex - 11] = clamp(
									GameState.userTeam.units[currentRow].fatigueLevel,
									0, 99);
						} else {
							scores[highlightIndex - 11] = 0;
						}
					}
				}

				highlightIndex = -1;
				if (swapped) {
					// Ten frames of animation follow a successful swap; the picked row is cleared
					// whether or not the swap went through.
					animFrames = 10;
				}
			} else if (highlightIndex == currentRow) {
				playSound(3);
				highlightIndex = -1;
				needsRedraw = true;
			}

			needsRedraw = true;
			return;
		}

		// Without key 256 the red-card group for the current mode and slot is reloaded so the
		// confirm check sees stored markers.
		syncRedCards(false, playMode, saveSlot);
		boolean hasSelectedCard = false;

		for (int i = 0; i < 11; i++) {
			if (GameState.userTeam.units[i].cardStatus == 2) {
				hasSelectedCard = true;
				break;
			}
		}

		// A marker on any of the first 11 rows keeps the screen for confirmation, but only in
		// gameMode2 1 or 2 and with debug off.
		confirmPending = hasSelectedCard && !debugEnabled && (playMode == 1 || playMode == 2);

		if (!confirmPending) {
			menuMode = 0;
			highlightIndex = -1;
			baseIndex = 0;
			// In slot 2, after at least 3 consecutive wins and without hasBonus5, bytes 5 and 6 of
			// each cell's stats are zeroed, in groups of four cells.
			if (saveSlot == 2 && consecutiveWins >= 3 && !hasBonus5) {
				for (int i = 0; i < cellCount / 4; i++) {
					for (int j = 0; j < 4; j++) {
						cellStats[(i << 2) + j][5] = 0;
						cellStats[(i << 2) + j][6] = 0;
					}
				}
			}

			try {
				// Blocks the calling thread for half a second before the screen changes.
				Thread.sleep(500L);
			} catch (Exception e) {
			}

			setScreenState(6);
			boardSize = 0;
		}

		// Runs on every call without key 256, confirm or not; a limit of 3 gives 180000.
		timeLimit2 = timeLimits[levelIndex] * 60 * 1000;
	}

/*
 * Draws and handles touch input for the main menu strip, the tab bars, the scrolling selection
 * lists and the match statistics and roster panels. All state is static and shared: draw methods
 * read the selected and hovered indexes that the input handlers write, and every handler that
 * changes something sets hoverActive, needsUpdate or needsRedraw and redrawFrames = 2 to ask for
 * repainting. Tap handlers store the new selection before calling keyPressed(-252), so the key
 * path sees the updated field. The panels scroll through the shared menuY counter, which starts
 * moving once scrollTicks reaches 20 and wraps back to 197.
 */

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
            int len0 = characterNames[0].length();
            int len1 = characterNames[1].length();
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
                        drawSlotWithIcon(color, xStep * i + yOffset, 195, 72, 19, 0, iconIds[i], 20, 6, GameObject.menuSprite.spriteSheet, rowColor, 0, 3, false);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 15, 6, GameObject.menuSprite.spriteSheet, rowColor, 0, 3, false);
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
                        drawRowItem(color, xStep * i + yOffset - shift, 195 + dy, 72, -1, 13, 3, GameObject.menuSprite.spriteSheet,
                                rowColor, 3, highlight );
                        // Example with short names: the label x is 75 + 9 + 40 + 5 + 21 = 150.
                        drawText(graphics, characterNames[0], xStep * i + 9 + yOffset + labelOffset+21, 201, 2, 2, 1);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 13, 6, GameObject.menuSprite.spriteSheet, rowColor, 0, 3, false);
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
                        drawRowItem(color, xStep * i + yOffset - shift, 196 + dy, 100, 718, 6, 7, GameObject.menuSprite.spriteSheet,
                                rowColor, 3, highlight );
                        drawRowItem(color, xStep * i + yOffset - shift, 195 + dy, 72, -1, 13, 3, GameObject.menuSprite.spriteSheet,
                                rowColor, 3, highlight );
                        drawText(graphics, characterNames[1], xStep * i + 9 + yOffset + labelOffset+21, 201, 2, 2, 1);
                    } else {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 4, 6, GameObject.menuSprite.spriteSheet, rowColor, 0, 3, false);
                    }
                    break;
                case 3:
                    // The fourth item appears only when gmHome is 0.
                    if (gmHome == 0) {
                        drawSlotWithIcon(color, i * 80 + xStep, 195, 72, 19, 0, iconIds[i], 11, 6, GameObject.menuSprite.spriteSheet, rowColor, 0, 3, false);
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
        if (isPressedIn(baseX, 197, stride, 15)) {
            hoveredMenu = 0;
        } else if (isPressedIn(baseX + stride, 197, stride, 15)) {
            hoveredMenu = 1;
        } else if (isPressedIn(baseX + (stride << 1), 197, stride, 15)) {
            hoveredMenu = 2;
        } else if (count == 4 && isPressedIn(baseX + stride * 3, 197, stride, 15)) {
            hoveredMenu = 3;
        } else {
            hoveredMenu = -1;
        }

        for (int k = 0; k < count; ++k) {
            if (isTappedIn(baseX + stride * k, 197, stride, 15)) {
                // The click sound plays only when the tap picks a different item.
                if (activeTab != k) {
                    playSound(14);
                }
                hoverActive = true;
                needsUpdate = true;
                redrawFrames = 2;
                activeTab = k;
                // The key handlers of these screens read the tapped item as hoveredButton.
                hoveredButton = k;
                isSelectPressed = true;
                // replayMode is already set here, so the key handler acts on the tapped item.
                keyPressed(-252);
                keyReleased(-252);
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
                        drawSlotIndexed(13226216, 70, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.menuSprite.spriteSheet, rowColor,
                                3, 2);
                    } else {
                        drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.menuSprite.spriteSheet,
                                rowColor, 3, 2);
                    }
                    break;

                case 1:
                    if (isPreStart) {
                        drawIconAt(13226216, 170, 206, 60, iconIds[i], 5, - 1, GameObject.menuSprite.spriteSheet, rowColor, 0, 3);
                    } else {
                        drawIconAt(13226216, i * 80 + 4, 206, 60, iconIds[i], 5, - 1, GameObject.menuSprite.spriteSheet, rowColor, 0,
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
                    drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.menuSprite.spriteSheet,
                            rowColor, 3, 2);
                    break;
                case 3:
                    if (isPreStart) {
                        drawSlotSmall(13226216, i * 80 - 3, 209, 0, 0, -1, 0, 0);
                        break;
                    }
                    drawSlotIndexed(13226216, i * 80 + 4, 206, 72, 19, 0, iconIds[i], 36, 6, GameObject.menuSprite.spriteSheet, rowColor,
                            3, 2);
                    // Tab 3 also draws an extra slot at x 325.
                    drawSlotIndexed(13226216, 325, 209, 0, 0, 0, -1, 0, 0, GameObject.menuSprite.spriteSheet, rowColor, 0, 2);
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
            if (isPressedIn(65, 205, 80, 25)) {
                hoveredSubTab = 0;
            } else if (isPressedIn(165, 205, 80, 25)) {
                hoveredSubTab = 1;
            } else {
                hoveredSubTab = selectedSubTab;
            }
            for (int i = 0; i < 2; ++i) {
                if (isTappedIn(65 + i * 110, 205, 80, 25)) {
                    if (selectedSubTab != i) {
                        playSound(14);
                    }
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    selectedSubTab = i;
                    // The screens' key handlers route by activeSubTab.
                    activeSubTab = i;
                    isMenuPending = true;
                    keyPressed(-252);
                    keyReleased(-252);
                }
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                // Hover cells are 80 px wide starting at i*80, checked against the raw press
                // position.
                if (inRect(pressX, pressY, i * 80, 205, 80, 25)) {
                    hoveredSubTab = i;
                }
                // A press outside the 320 px strip at y 205 sends the hover back to the selected
                // tab.
                if (!inRect(pressX, pressY, 0, 205, 320, 25)) {
                    hoveredSubTab = selectedSubTab;
                }
                // Tap boxes start at i*90 (0, 90, 180, 270).
                if (isTappedIn(i * 90, 205, 80, 25)) {
                    if (selectedSubTab != i) {
                        playSound(14);
                    }
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    selectedSubTab = i;
                    // The screens' key handlers route by activeSubTab.
                    activeSubTab = i;
                    isMenuPending = true;
                    keyPressed(-252);
                    keyReleased(-252);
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
                    drawRowItem(color, 40, 213, 0, iconIds[i], 19, -13, GameObject.menuSprite.spriteSheet, rowColor, 0, true);
                    break;
                case 1:
                    drawRowItem(color, 180, 213, 0, iconIds[i], 17, -13, GameObject.menuSprite.spriteSheet, rowColor, 0, true);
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
            drawSlotWithIcon(buttonIconB, 260, 0, 100, 20, 9, -1, 7, 2, GameObject.menuSprite.spriteSheet, yPos, 30, 1, false);
        } else {
            drawSlotWithIcon(buttonIconA, 260, 0, 100, 20, 9, -1, 7, 2, GameObject.menuSprite.spriteSheet, yPos, 30, 1, false);
        }
    }

    /**
     * Hit-tests the top-bar items and the top-right button.
     */
    private void handleTabInput() {
        int xBase = 0;
        if (isPressedIn(40, 197, 100, 15)) {
            hoveredTab = 0;
        } else if (isPressedIn(180, 197, 100, 15)) {
            hoveredTab = 1;
        } else {
            hoveredTab = -1;
        }

        // The third item is tappable only when activeCount != 0, matching drawTopBar. The boxes
        // start at 40, 180 and 196, where drawTopBar draws the third item over the second's box;
        // a tap on both is the third's, tested last.
        for (int i = 0; i < (activeCount == 0 ? 2 : 3); ++i) {
            switch (i) {
                case 0:
                    xBase = 40;
                    break;
                case 1:
                    xBase = 100;
                    break;
                case 2:
                    xBase = 36;
                    break;
            }
            if (isTappedIn(80 * i + xBase, 197, 100, 15)) {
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
        if (isPressedIn(260, 0, 80, 20)) {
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
        if (isTappedIn(260, 0, 80, 20)) {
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
        if (isPressedIn(130, 57, 60, btnHeight)) {
            upArrowHighlight = true;
            hoverActive = false;
            needsRedraw = true;
            redrawFrames = 2;
        } else if (isTappedIn(130, 57, 60, btnHeight)) {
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
        } else if (isPressedIn(130, 181, 60, btnHeight)) {
            downArrowHighlight = true;
            hoverActive = false;
            needsRedraw = true;
            redrawFrames = 2;
        } else if (isTappedIn(130, 181, 60, btnHeight)) {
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
        scrollToCursor(4, listSize);
        // Five hover boxes 28 px apart at x 275 map to list items listTop + 0..4, and -1 means
        // none.
        if (isPressedIn(275, 73, 40, 24)) {
            fouledPlayer = 0 + listTop;
        } else if (isPressedIn(275, 101, 40, 24)) {
            fouledPlayer = 1 + listTop;
        } else if (isPressedIn(275, 129, 40, 24)) {
            fouledPlayer = 2 + listTop;
        } else if (isPressedIn(275, 157, 40, 24)) {
            fouledPlayer = 3 + listTop;
        } else if (isPressedIn(275, 185, 40, 24)) {
            fouledPlayer = 4 + listTop;
        } else {
            fouledPlayer = -1;
        }
        for (int i = 0; i < 4; ++i) {
            // Tap boxes at y 73, 101, 129 and 157 match the first four hover boxes.
            int y = 73 + i * 28;
            if (isTappedIn(275, y, 40, 24)) {
                selectedIndex = i + listTop;
                hoverActive = true;
                needsUpdate = true;
                redrawFrames = 2;
                // selectionState 1 records that a row was picked by tap.
                selectionState = 1;
                playSound(3);
                break;
            } else {
                if (isTappedIn(275, y, 40, 24)) {
                    playSound(3);
                    selectedIndex = i + listTop;
                    hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    syncUnlockInfo(true);
                    return;
                }
                // Every row before the tapped one, or every row when none is tapped, clears
                // needsUpdate.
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
            if (isPressedIn(130, 57, 60, btnHeight) && !confirmOpen) {
                upArrowHighlight = true;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else if (isTappedIn(130, 57, 60, btnHeight) && !confirmOpen) {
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
            } else if (isPressedIn(130, 181, 60, btnHeight) && !confirmOpen) {
                downArrowHighlight = true;
                hoverActive = false;
                needsRedraw = true;
                redrawFrames = 2;
            } else if (isTappedIn(130, 181, 60, btnHeight) && !confirmOpen) {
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
            scrollToCursor(4, listSize);
        }

        // Cleared each call; only a hovered unlocked row or the hovered confirmation box sets it
        // again below.
        hoverActive = false;

        for (int row = 0; row < 4; ++row) {
            int y = 71 + row * 28;

            // Pointer over a row
            if (!confirmOpen && isPressedIn(205, y, 90, 24)) {
                // Hovering changes the selection too. Example: listTop 2 and row 1 give
                // selectedIndex 3, so level 46 is checked.
                selectedIndex = row + listTop;
                if (isLevelUnlocked(43 + selectedIndex)) {
                    if (!confirmOpen) hoverActive = true;
                    needsUpdate = true;
                    redrawFrames = 2;
                    rowHovered = true;
                    // The shop's key handler buys on the release only while this is set.
                    isReadyToBuy = true;
                }
                continue;
            }

            // Row tapped
            if (!confirmOpen && isTappedIn(205, y, 90, 24)) {
                if (!confirmOpen) {
                    if (confirmOpen) {
                        confirmOpen = false;
                        needsRedraw = true;
                    }
                    selectedIndex = row + listTop;
                    // The list draws and buys the entry at currentRow.
                    currentRow = selectedIndex;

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
            if (confirmOpen && isPressedIn(115, 148, 90, 24)) {
                hoverActive = true;
                needsRedraw = true;
                confirmHoverState = 1;
                continue;
            }

            // Confirmation button tapped
            if (confirmOpen && isTappedIn(115, 148, 90, 24)) {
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
        GraphicsUtil.fillRect(graphics, 5, 22, 310, 35);
        int selA = gmHome == 0 ? teamOrder[GameState.homeIndex] : iconIndex[teamOrder[GameState.homeIndex]];
        GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 38, 0, 0, 51, 0, 0);
        // Mode 1 draws team badges. Other modes draw a pointer graphic and a cell, with the name
        // text alignment changed to 2.
        if (displayMode == 1) {
            drawBadge(GameState.homeIndex, 100, 36, 0);
            drawText(graphics, labels3[selA], 73, 56 + rowOffsets[2] - 23, 2, 1, 1);
        } else {
            drawPointer(graphics, selA, 99, 34);
            drawOutlinedCell(graphics, 99, 34, 5791361);
            drawText(graphics, labels3[selA], 73, 56 + rowOffsets[2] - 23, 2, 2, 1);
        }
        int selB = gmHome == 0 ? teamOrder[GameState.awayIndex] : iconIndex[teamOrder[GameState.awayIndex]];
        if (displayMode == 1) {
            drawBadge(1 - GameState.homeIndex, 200, 36, 0);
            drawText(graphics, labels3[selB], 247, 56 + rowOffsets[2] - 23, 2, 4, 1);
        } else {
            drawPointer(graphics, selB, 199, 34);
            clearPanelCell(graphics, 199, 34);
            drawText(graphics, labels3[selB], 247, 56 + rowOffsets[2] - 23, 2, 2, 1);
        }
        // The left score is the home score when homeOnLeft is set, and the right one is the other
        // side, with getString(447) between them.
        drawText(graphics, "" + (homeOnLeft ? GameState.userTeam.score : GameState.rivalTeam.score) + " " + getString(447) + " "
                + (homeOnLeft ? GameState.rivalTeam.score : GameState.userTeam.score), 160, 56 + rowOffsets[0] - 23 + 3, 2, 2, 1);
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
                GraphicsUtil.fillRect(graphics, 5, 81 + i * 13 - 23, 310, 13);
            }
            int valueA = teamStats[GameState.homeIndex][rowIndex];
            int valueB = teamStats[GameState.awayIndex][rowIndex];
            // Stats 8 and 9 are shown as the percentage of stats 10 and 11, and as 0 when the
            // denominator is 0. Example: 6 of 8 gives 75, and integer division makes 2 of 3 show
            // 66.
            if (rowIndex == 8 || rowIndex == 9) {
                valueA = teamStats[GameState.homeIndex][rowIndex + 2] == 0 ? 0 : 100 * teamStats[GameState.homeIndex][rowIndex] / teamStats[GameState.homeIndex][rowIndex + 2];
                valueB = teamStats[GameState.awayIndex][rowIndex + 2] == 0 ? 0 : 100 * teamStats[GameState.awayIndex][rowIndex] / teamStats[GameState.awayIndex][rowIndex + 2];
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
        GraphicsUtil.fillRect(graphics, 5, 22, 310, 35);
        GameObject.interfaceSprite.spriteSheet.drawSprite(graphics, 37, 0, 5, 32, 0, 0);
        drawText(graphics, characterNames[rosterTeam], 160, 38, 2, 2, 1);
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
                GraphicsUtil.fillRect(graphics, 5, menuY - 2 + k * 13 + 3, 310, 13);
            }
            drawText(graphics, "" + (k + 1), 27, menuY + k * 13 + 3, 2, 1, 1);
            // Rows 0..10 use the team's screenGraphics entry for row k, which is the unswapped
            // slot, while the name column uses the swapped order.
            drawText(graphics, k < 11 ? getString(224 + GameState.teams[rosterTeam].units[k].formationRole) : getString(450), 47, menuY + k * 13 + 3, 2, 1, 1);
            drawText(graphics, labels[rosterTeam][order[k]], 160, menuY + k * 13 + 3, 2, 2, 1);
            drawText(graphics, "" + (k < 11 ? GameState.teams[rosterTeam].units[k].stamina : reserveValue) + getString(451), 293, menuY + k * 13 + 3, 2, 4, 1);
        }
    }

/*
 * Drives a menu canvas: it draws a striped list of rows from rowData, tab buttons with hover and
 * tap handling, a clipped progress bar, and a slot-pairing flow. All of these share static state
 * rather than passing values. graphics is the target for every draw call. hoveredButton and
 * selectedButton link touch input to button drawing. stage, currentSlot, targetSlot and slots
 * carry the pairing flow from updateMoveSelection to confirmSelection. applyTypeConfig and
 * getTableValue both write tableRow, tableBlock and tableColumn, and getTableValue then reads
 * valueTable with them.
 */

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
        GraphicsUtil.fillRect(graphics, 5, 81 + row * 13, 310, 13);
      }
      // When byte 2 is 0, byte 1 is matched against byte 8 of each 14-byte entryData record, and
      // the name at the first matching index of names[0] is used. If none of the 16 records match,
      // no name is added. Otherwise byte 1 indexes names[1] directly.
      if (rowData[(row * 6 + 2)] == 0)
        for (int i = 0; i < 16; i++)
        {
          if (rowData[(row * 6 + 1)] != entryData[(0 + i * 14 + 8)])
            continue;
          str = new StringBuffer().append(str).append(labels[0][i]).append(" ").toString();
          break;
        }
      else
          str = new StringBuffer().append(str).append(labels[1][rowData[(row * 6 + 1)]]).append(" ").toString();
      // Byte 3 set to -1 appends text 216, and -2 appends nothing. Any other value is appended
      // with an apostrophe, so 45 yields "Name  45'".
      if (rowData[(row * 6 + 3)] == -1)
        str = new StringBuffer().append(str).append(getString(216)).toString();
      else if (rowData[(row * 6 + 3)] != -2)
          str = new StringBuffer().append(str).append(" ").append(rowData[(row * 6 + 3)]).append("'").toString();
      // When byte 0 differs from byte 2, the row moves to Teams.changedSide and gets text 430 in
      // parentheses.
      if (rowData[(row * 6)] != rowData[(row * 6 + 2)])
      {
        side = (byte)GameState.awayIndex;
        str = new StringBuffer().append(str).append("(").append(getString(430)).append(")").toString();
      }
      // Rows on the player side are anchored at x 32 with alignment 1, and all others at x 291
      // with alignment 4.
      drawText(graphics, str, side == GameState.homeIndex ? 32 : 291, 83 + row * 13, 2, side == GameState.homeIndex ? 1 : 4, 1);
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
          drawIconAt(color, 85, 197, 60, labels[button], 5, -5, GameObject.menuSprite.spriteSheet, frame, 0, 0);
        else
          drawIconAt(color, 30, 197, 57, labels[button], 5, -5, GameObject.menuSprite.spriteSheet, frame, 0, 0);
        break;
      case 1:
        if (menuLayout == 1)
          drawSlotWithIcon(color, 175, 197, 0, 0, 0, labels[button], 22, 3, GameObject.menuSprite.spriteSheet, frame, 0, 0, false);
        else
          drawSlotWithIcon(color, 120, 197, 0, 0, 0, labels[button], 22, 3, GameObject.menuSprite.spriteSheet, frame, 0, 0, false);
        break;
      case 2:
        // In layout 1 the third position draws a blank button at x 156 (2 * 80 - 4) in place of a
        // labelled one.
        if (menuLayout == 1)
          drawSlot(color, 0 + button * 80 - 4, 195, 0, 0, 0, -1, 0, 0);
        else
          drawSlotWithIcon(color, 210, 197, 0, 0, 0, labels[button], 15, 3, GameObject.menuSprite.spriteSheet, frame, 0, 0, false);
      }
    }
  }

  private void handleMenuButtons()
  {
    // Layout 1 has two 80x17 buttons at x 81 and 171, and the other layout has three at x 25, 115
    // and 205, all at y 195. hoveredButton is -1 when none is under the pointer.
    if (menuLayout == 1)
    {
      if (isPressedIn(81, 195, 80, 17))
        hoveredButton = 0;
      else if (isPressedIn(171, 195, 80, 17))
        hoveredButton = 1;
      else
        hoveredButton = -1;
      for (int i1 = 0; i1 < 2; i1++)
        if (isTappedIn(25 + i1 * 90 + 56, 195, 80, 17))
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
      if (isPressedIn(25, 195, 80, 17))
        hoveredButton = 0;
      else if (isPressedIn(115, 195, 80, 17))
        hoveredButton = 1;
      else if (isPressedIn(205, 195, 80, 17))
        hoveredButton = 2;
      else
        hoveredButton = -1;
      for (int i1 = 0; i1 < 3; i1++)
        if (isTappedIn(25 + i1 * 90, 195, 80, 17))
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
    GameObject.menuSprite.spriteSheet.drawFrame(graphics, 119, x, y, 0, 0, 0);
    // The clip width scales the 53-pixel bar, so 50 percent shows 26 pixels, starting 26 pixels
    // left of x. Frame 120 shows only inside that clip, over frame 119.
    GraphicsUtil.setClip(graphics, x - 26, y, percent * 53 / 100, 10);
    GameObject.menuSprite.spriteSheet.drawFrame(graphics, 120, x, y, 0, 0, 0);
    // The full 320x240 clip is restored so that later drawing is not cut off.
    GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
  }

  // Stages 0-2 pair slots by fixed rules; stages 3-6 look the partner up in the pair table
  private static void updateMoveSelection()
  {
    // Hand-over: the slot screen and the match keep the round, the player's slot, the save slot
    // and the knocked-out flag as consecutiveWins, currentTile, saveSlot and blockedMove, and
    // the second leg pending in slot 2 as hasBonus5.
    stage = consecutiveWins;
    currentSlot = currentTile;
    saveIndex = saveSlot;
    restricted = blockedMove;
    lockMode = (byte) (blockedMove ? 1 : 0);
    unlocked = hasBonus5;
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
        setScreen(112);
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
        setScreen(112);
        return;
      }
      stage = -1;
      setScreen(113);
      recordChoice();
      syncRecordStore(true, new StringBuffer().append("cl_sav").append(saveIndex).toString());
      syncSaveData(true);
      return;
    }
    // The partner becomes selection[1] and its unit is loaded; key mask 8192 or 256 advances to
    // state 114.
    currentPair[1] = targetSlot;
    loadUnit(1, slots[currentPair[1]], 0);
    if ((isPressed(8192)) || (isPressed(256)))
      setScreen(114);
  }

  private static void confirmSelection()
  {
    // Hand-over: the round, the slot count and the player's slot are consecutiveWins, cellCount
    // and currentTile where the slot screen and the match keep them.
    round = stage = consecutiveWins;
    slotCount = cellCount;
    currentSlot = currentTile;
    // The last stage is slotCount / 2 - 1, so 16 slots end at stage 7.
    if (stage == (slotCount >> 1) - 1)
    {
      sortUnits();
      // The player's final place, which sortUnits finds as cursorSlot.
      lastSlot = cursorSlot;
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
          currentPair[0] = i1;
          currentSlot = i1;
          break;
        }
      // Clears counters, the board, the stage and the pending flags before the next round.
      clearCounters();
      resetStats();
      stage = 0;
      setupState = 0;
      pendingAction = false;
      pendingUpdate = false;
      // Hand-back: the new season's round and the player's slot.
      consecutiveWins = stage;
      currentTile = currentSlot;
      // lastSlot 0 goes straight to state 113. 14 or 15 set setupState to -1, and 16 or 17 set it
      // to 2. Any other value keeps 0 and goes to state 123.
      if (lastSlot == 0)
      {
        setupState = 1;
        setScreen(113);
        recordChoice();
        return;
      }
      if ((lastSlot == 14) || (lastSlot == 15))
        setupState = -1;
      if ((lastSlot == 16) || (lastSlot == 17))
        setupState = 2;
      setScreen(123);
      return;
    }
    // Stage 0 builds a path where the other stages sort units, and both then continue to state
    // 114.
    if (stage == 0)
    {
      prepareFixtures();
      setScreen(114);
      return;
    }
    sortUnits();
    setScreen(114);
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
    // tableRow is the board the grid shows (boardIndex).
    boardIndex = tableRow;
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
    boardIndex = tableRow;
    return codeTables[tableRow][(tableColumn + tableBlock * 5)];
  }

    /**
     * Reads back what earlier runs saved: the options (game_sav), the cash (cash_pack), the
     * unlock flags (lockinfo) and the achievements (lockachieve). Runs at title load, after the
     * defaults are set.
     */
    private static void resetOptions() {
        syncSaveData(false);
        syncCashPack(false);
        syncUnlockInfo(false);
        syncAchievements(false);
    }

    // The sound setters silence what plays when called with false; the flags set in the options
    // decide what playSound starts.
    private static void setSound(boolean on) {
        if (!on && !isInterruptingSound(coinCount2)) {
            stopSound();
        }
    }

    private static void setMusic(boolean on) {
        if (!on && isInterruptingSound(coinCount2)) {
            stopSound();
        }
    }

    private static void setVibration(boolean on) {
        vibrationOn = on && isVibrateOn;
    }

    // Runs at the end of every frame: a clip whose option was switched off stops at once.
    private static void updateSound() {
        if (coinCount2 >= 0 && ((!autoPlay && isInterruptingSound(coinCount2)) || (!hasBonus3 && !isInterruptingSound(coinCount2)))) {
            stopSound();
        }
    }

    // Runs at the end of every frame: a pending vibration request is passed to the phone once.
    private static void updateVibration() {
        if (vibrationOn) {
            vibrationOn = false;
            Display.getDisplay(GloftRF17.instance).vibrate(200);
        }
    }

    // Saves the options and the progress kept in game_sav.
    private static void saveGame() throws Exception {
        syncSaveData(true);
    }

    private static void persistState() {
        syncSaveData(true);
    }

    private static void saveProgress() {
        syncSaveData(true);
    }

    // A save exists for a slot when its marker byte in pageMapping is set.
    private static boolean hasSave(int slot) {
        return slot >= 0 && slot < 5 && pageMapping[slot << 1] == 1;
    }

    // The stored choices are current while checksumB and cellFlags2 agree.
    private static boolean isSaveCurrent() {
        return !checksumMatches();
    }

    // Ends the drawing of a screen: the next drawer starts with the full clip.
    private static void flushScreen() {
        graphics.setClip(0, 0, 320, 240);
    }

    // Set by the boot from the GL-BRAND application property ("1" turns it on).
    public static boolean glBrand;
    // Read by GameObject: when set, a computer penalty taker keeps its shot height.
    static boolean flagRaised;
    // Written by GameObject when a shot goes out over the end line inside the goal width.
    static boolean ballReset;

    // After a goal in a normal match the crowd cheers.
    static void endPlay() {
        playSound(11);
    }

    // Match set-up step 1: both loaded sides take the squads chosen on the set-up screens. Slot i
    // of a side plays the player that the side's order puts there.
    private static void setupMatch() {
        for (int side = 0; side < 2; side++) {
            GameState team = GameState.teams[side];
            for (int i = 0; i < 11; i++) {
                Unit unit = team.units[i];
                unit.slot = i;
                unit.reset();
            }
            team.setSide(side);
        }
        // The goal log finds the scorer of team 0 by name, in slot order.
        classNames = labels[0];
        GameState.newMatch = true;
    }

    // Match set-up step 2: the pitch tiles and the stadium packs of the chosen stage.
    private static void loadField() {
        if (sprites[0] == null) {
            sprites[0] = new GraphicsUtil();
        }
        if (sprites[1] == null) {
            sprites[1] = new GraphicsUtil();
        }
    }

    // Splits a '^'-separated text into textLines, starting at the given line.
    private static void setTextLines(String text, int start) {
        int count = start + countLines(text);
        textLines = new String[count];
        int from = 0;
        for (int i = start; i < count; i++) {
            int end = text.indexOf('^', from);
            textLines[i] = end < 0 ? text.substring(from) : text.substring(from, end);
            from = end + 1;
        }
    }

    // The substitution panel reads the per-side substitution records; they start empty.
    private static void buildPath() {
        if (answerIndexes == null) {
            answerIndexes = new byte[12];
            for (int i = 0; i < 12; i++) {
                answerIndexes[i] = -1;
            }
        }
    }

    // Quitting a match: the list view returns to the row that was on top before the match.
    private static void scrollTo(int top, int saved) {
        cameraX = saved;
        cameraY = saved;
    }

    // Options changed on the pause menu during the match are kept.
    private static void applyPendingOptionUpdate() {
        syncSaveData(true);
    }

    // The soft-key highlights are cleared.
    private static void setInputState(boolean left, boolean right) {
        leftKeyHover = left;
        rightKeyHover = right;
    }

    // Slot i of a side goes back to the player the side's order first put there.
    private static void clearSlot(int side, int i) {
        if (mapData[side] != null && shortsData[side] != null && i < mapData[side].length) {
            shortsData[side][i] = mapData[side][i];
        }
    }

    // A forfeited match shows its 0:3 result with no match statistics.
    private static void setupRound() {
        for (int i = 0; i < stateBytes.length; i++) {
            stateBytes[i] = 0;
        }
    }

    // A release on the close box of the team board (gameState 103) goes back, as on screen 106.
    private void handleTouchEnd() {
        closeHover = false;
        if (isTappedIn(265, 27, 45, 35)) {
            keyPressed(-244);
        }
    }

    // A message box of the match (tutorial or announcement) is open.
    private static boolean isDialogActive() {
        return GameState.messageShown;
    }

    // The controlled player has the ball, so a tap plays it.
    private static boolean canInteract() {
        return Unit.controlledUnit != null && Unit.ballCarrier == Unit.controlledUnit;
    }

    // Title load and match load set whether the match runs as the tutorial.
    private static void setTutorial(boolean on) {
        GameState.tutorialOn = on;
    }

    // Fields that the static initializer sets under its own names.
    private static int activeTimer;
    private static boolean allowInput;
    private static boolean autoSave;
    private static boolean capsLock;
    private static int[] clubTextIds;
    private static boolean cupOver;
    private static int cupRound;
    private static int dragStartX;
    private static int dragStartY;
    private static RecordStore fadeImage;
    private static byte fixtureCount;
    private static int frameColorBottom;
    private static int frameColorLeft;
    private static int frameColorRight;
    private static int frameColorTop;
    private static int hoverIndex;
    private static int injuryAway;
    private static int injuryHome;
    private static boolean inputEnabled;
    private static String inputTitle;
    private static int introFrame;
    private static int keyboardColumn;
    private static int keyboardRow;
    private static byte[] leagueData;
    private static byte leagueMatch;
    private static byte leagueWeek;
    private static byte maxSubstitutes;
    private static boolean musicLoaded;
    private static StringBuffer nameInput;
    private static String[] positionNames;
    private static int pressIndex;
    private static boolean promoted;
    private static int recordId;
    private static int saveInterval;
    private static int saveSize;
    private static RecordStore savedData;
    private static int scoreCount;
    private static int seasonCount;
    private static boolean seasonOver;
    private static boolean sfxEnabled;
    private static boolean showCursor;
    private static boolean showIntro;
    private static int subsUsedAway;
    private static byte subsUsedHome;
    private static int tablePage;
    private static int timerCount;
    private static int timerFlags;
    private static int transferBudget;
    private static int transferIndex;
    private static int transferOffer;
    private static boolean useDefaultOrder;
    private static boolean optionsChanged;
    private static int soundTimer;
    private static int cupMatch;
    private static int fixtureIndex;
    private static int tableScroll;
    private static int recordSize;

    // The loading-tip backdrop: the panel, then the decoration or the menu sprite.
    private static void drawTipBackground() {
    drawFill();
    if (dialog == null)
    {
      if (!debugEnabled)
      {
        GraphicsUtil.fillTriangle(graphics, 287, 236, 331, 125, 355, 125);
        GraphicsUtil.fillTriangle(graphics, 343, 151, 287, 237, 310, 237);
        GraphicsUtil.fillTriangle(graphics, 288, 237, 321, 156, 338, 159);
      }
      else
      {
        GraphicsUtil.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
        GraphicsUtil.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
        GraphicsUtil.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
      }
      if (!debugEnabled) {}
    }
    else
    {
      hudRenderer.drawFrame(graphics, 0, 124, 50, 0, 0, 0);
    }
    }
}
