/*
 * Declares the state of a final MIDP Canvas subclass that also implements Runnable, so one object
 * can be shown on screen and also be run by a thread. Nearly every field is static, so each value
 * lasts as long as the loaded class and is the same for every instance and every thread that
 * touches it. Fields start at the Java defaults (0, false, null), except frameDelay, mapRows and
 * started. Every image, array, stream, Player and RecordStore reference must therefore be assigned
 * before it is used. The public and package-private statics can be changed from other classes, so
 * any code here that reads them cannot assume they still hold what this class last wrote.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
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
     * Public and static, so any class can read or replace this text at any time. It is null until
     * something assigns it, so code that draws or measures it must allow for null.
     */
    public static String message;
    public static String dialogText;
    /**
     * Besides mapRows, this is the only numeric static given a starting value: it holds 30 from
     * class load. Because it is private and not final, only code inside this class can change it
     * later.
     */
    private static int frameDelay = 30;
    /**
     * Starts at 23 rather than 0. This int is separate from the byte[][] mapRows2, so allocating
     * or resizing that array does not change this count.
     */
    private static int mapRows = 23;
    private static int menuIndex;
    private static int kickStrength;
    private static int lastSelection;
    public static int selectedIndex;
    public static int screenY;
    private static int cursorIndex;
    private static int tickCount;
    private static boolean paused;
    public static long startTime;
    private static long startTime2;
    public static long elapsedTime;
    private static long elapsedTime2;
    private static long frameStartTime;
    private static long elapsedTime3;
    public static int screenState;
    private static boolean dirty3;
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
     * Package-private and static, so any class in the same package can read or write it directly
     * without a getter. Its value can therefore change outside this class between two reads made
     * here.
     */
    static int dialogResult;
    private static int menuCounter;
    /**
     * Array fields such as this one start as null. Indexing one, or reading its length, before the
     * array is allocated throws NullPointerException. Assigning a new array later replaces the
     * whole object rather than growing the old one.
     */
    private static String[] menuPaths;
    private static String[] kitSoundPaths;
    private static int[] glyphCodes;
    private static byte[][] mapRows2;
    private static int blinkPhase;
    public static boolean soundOn;
    private static boolean hasFocus;
    private static byte[][] tileData;
    private static int[][] colorGrid;
    private static int[] frameHeights;
    private static int[] frameOffsets;
    private static GameObject spriteBank;
    private static int[][] imageRows;
    private static int imageWidth;
    private static int imageHeight;
    private static int[] itemStates;
    private static byte[] data;
    private static int[] scores;
    private static byte[][] layoutGrid;
    private static byte[][] defaultLayout;
    private static byte[] dataBuffer;
    private static int cursorX2;
    private static int cursorY3;
    private static int boardIndex;
    private static int animFrame3;
    private static int animTick;
    private static int cursorAnim;
    private static int[] counters;
    private static int actionMode;
    private static byte[] buffer;
    /**
     * A blank static final. Java requires it to be assigned exactly once while the class
     * initializes. After that the reference is fixed, though the bytes inside the array can still
     * be written.
     */
    private static final byte[] keyTable2;
    public static boolean loaded;
    public static int gameState;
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
    private static Image cursorImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Image panelImage;
    private static Image panelImage2;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image cloudImage;
    private static Image badgeImage;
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
    private static int previousState;
    private static String title;
    private static int highlightIndex;
    private static int colCount;
    private static int scrollOffset2;
    private static String[] labels2;
    private static int boardSize;
    private static int ballHeight;
    private static int ballSpin;
    private static int animFrames;
    private static int[] colors;
    private static int[] dice;
    public static int activeSide2;
    public static byte[] keyMap;
    public static byte[] answerIndexes;
    public static byte[] cellFlags2;
    public static byte[] checksumB;
    private static byte[] tempBytes;
    private static byte[] workBytes;
    private static byte[][] mapData;
    private static byte[][] shortsData;
    public static int cameraTarget2;
    private static Unit activeSprite;
    private static int cursorRow;
    private static int menuY;
    private static int cursorY;
    private static boolean inBattle;
    private static String statusText;
    private static int columnStart;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textWidth;
    private static boolean celebrating;
    private static boolean drawBottom;
    private static String playerName;
    private static boolean canContinue;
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
     * A three-level byte array can be ragged: each inner array may have its own length or be null.
     * Code walking it must therefore take the length of each level rather than assume one size.
     */
    private static byte[][][] levelData;
    private static int[] keyBuffer;
    private static int animFrame;
    private static int buttonIndex;
    private static int holdFrames;
    private static int panelHeight;
    public static int dialogIndex;
    private static int[][] animFrames2;
    private static int[][] playerVelocities;
    private static byte flags;
    private static int cameraZoom;
    private static int cameraAngle;
    private static int drawX;
    private static int drawY;
    public static int matchLength;
    private static int animFrame2;
    private static int confirmIndex;
    private static boolean pendingSave;
    private static boolean inBattle2;
    private static int leftSelection;
    private static int menuCursor;
    private static byte fouledPlayer;
    private static int confirmState;
    private static int dragDirection;
    private static int scoreTimer;
    private static String scoreText;
    private static int scoreIndex;
    public static boolean soundEnabled;
    private static boolean hudVisible;
    private static boolean confirmPending;
    private static byte[] scratchBytes;
    private static int cash;
    private static boolean isExtraAllowed;
    private static boolean isFrozen;
    private static int lockTime;
    private static int frameCounter;
    private static boolean menuOpen;
    private static boolean exitRequested;
    private static boolean isLocked;
    private static int frameCounter2;
    private static int currentRow;
    private static int cursorOffset;
    private static int dragIndex;
    private static int columnCursor;
    private static int firstVisible;
    private static int levelIndex;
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
    static boolean autoPlay2;
    private static int levelOffset;
    private static int flashTimer2;
    public static int lowerBound;
    private static int blinkTimer;
    public static String[] squadNames;
    private static boolean debugEnabled;
    private static int lineupIndex;
    public static int homeScore;
    public static int awayScore;
    private static boolean aiEnabled;
    private static int[] colorTable;
    private static int cursorX3;
    private static int cursorY4;
    private static int[] indexMap;
    private static boolean pendingSoftLeft;
    private static boolean pendingSoftRight;
    private static boolean pendingBack;
    private static boolean pendingSelect;
    private static boolean pendingFire;
    private static boolean pendingConfirm;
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
    private static int touchX;
    private static int touchY;
    private static int lastX;
    private static int lastY;
    private static boolean actionPending;
    private static int aiMinX;
    private static int aiMaxX;
    private static int aiMinY;
    private static int aiMaxY;
    private static int touchFrames;
    private static int frameCount;
    private static byte actionState;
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
    private static boolean dialogOpen;
    private static boolean confirmOpen;
    private static byte confirmFlag;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static boolean swipeFlag;
    private static int fadeLevel;
    public static boolean isHovering;
    private static boolean needsUpdate;
    private static int animFrame4;
    private static int animStep;
    private static int animTotal;
    private static int animDelay;
    private static int animRepeat;
    private static int animLoops;
    private static int animOffset;
    public static int gameMode3;
    private static long elapsedMs;
    private static long startMs;
    public static int elapsedMinutes;
    private static int cursorCol;
    private static int lastSeconds;
    private static int timeLimit;
    private static int bonusMinutes;
    private static int elapsedSeconds;
    private static int coinOffset;
    private static long bestTime;
    private static long bestScore;
    private static boolean hasBonus2;
    private static boolean finished;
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
    private static int cameraState;
    private static boolean returning;
    private static boolean instantCamera;
    private static GameObject cameraTarget;
    private static boolean followingTarget;
    private static int desiredX;
    private static int desiredY;
    private static int speedX;
    private static int speedY;
    private static int stepScale;
    private static int startX;
    private static int startY;
    public static boolean cameraActive;
    private static int returnFrames;
    private static boolean targetMoved;
    private static Image imgSplash;
    private static Graphics offscreenGraphics2;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    private static boolean needsFullRedraw;
    private static String currentResource;
    /**
     * A stream kept in a static field stays open until close() is called on it, whether or not a
     * read has finished. A read returning -1 marks the end of the data.
     */
    private static InputStream dataStream;
    private static int bytesRead;
    /**
     * A short holds -32768 to 32767. A count or offset above 32767 would wrap negative when cast
     * into this field or into blockStarts below.
     */
    private static short headerShort;
    private static int[] hudValues;
    private static short blockCount;
    /**
     * Each entry is a short, so starts past 32767 cannot be stored without wrapping. The array
     * length itself is separate from blockCount, and nothing in the language keeps the two in
     * step.
     */
    private static short[] blockStarts;
    private static int currentBlock;
    private static byte[] skipBuffer;
    private static byte[][] dataA;
    private static byte[][] dataB;
    private static int[] lastHits;
    private static GraphicsUtil[] sprites;
    static byte[] bitmapData;
    /**
     * Like keyTable2, these final arrays are assigned once during class initialization. Their
     * references cannot change afterwards, but their elements remain writable from inside this
     * class.
     */
    private static final String[] sounds;
    private static final String[] soundTypes;
    private static final int[] timingData;
    private static final int[] timingData2;
    private static byte[][] glyphRows;
    private static int glyphIndex;
    private static int glyphCount;
    private static int glyphWidth;
    private static long loadStartTime;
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
    public static boolean vibrationOn;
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
    public static String[] textLines;
    private static byte[][] textBytes;
    public static byte[] textFlags;
    private static int[] textOffsets;
    private static byte[] charWidths;
    private static boolean musicOn;
    private static boolean musicPlaying;
    private static boolean musicPaused;
    /**
     * A media Player holds device resources until close() is called on it. It moves through the
     * UNREALIZED, REALIZED, PREFETCHED and STARTED states, and calling start() on a closed Player
     * throws IllegalStateException.
     */
    private static Player player;
    private static byte[][] soundData;
    public static int volume;
    private static String[] soundNames;
    private static int soundIndex;
    public static int currentSound;
    private static byte[] soundFlags;
    private static int soundLoop;
    private static boolean soundLoaded;
    private static boolean soundPending;
    /**
     * Public, static and final: other classes can read and write its elements, but no class can
     * replace the array itself once class initialization has assigned it.
     */
    public static final byte[] lookupTable;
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
    private static boolean running;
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
}
