/*
 * Holds all of the game's shared state in static fields of one Canvas subclass, plus a static
 * initializer that gives every field its starting value when the class first loads. Nothing is
 * per-instance, so every part of the program that touches these fields reads and writes the same
 * copy, and the values last as long as the class stays loaded. The initializer runs top to bottom,
 * so a value built from another field, such as barY from barHeight, needs that field assigned
 * above it. Many arrays come in groups of equal length, such as two, six, 32, 60 or 1400 entries.
 * Several references start as null, and several indexes start at -1, until other code fills them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Extending Canvas gives this class a MIDP drawing surface and key events, and implementing
 * Runnable lets an instance be handed to a Thread. Every field is static, so creating a second
 * instance does not reset or duplicate any of the state below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int baseOffset;
    private static int stepSize;
    private static int panelWidth;
    private static boolean firstRun;
    public static long startTime;
    private static long lastTime;
    public static int gameSpeed;
    private static boolean redrawNeeded;
    private static int frameCounter;
    private static boolean vibrationOn;
    private static boolean paused;
    private static boolean loading;
    private static boolean keyLocked;
    private static boolean exitRequested;
    private static int loadStep;
    /**
     * The six entries pair up by position with overlayAltFiles; each alternate path is the primary
     * path with "1" appended, so "/o1" pairs with "/o11".
     */
    private static String[] overlayFiles;
    private static String[] overlayAltFiles;
    private static int[] textIds;
    private static int textIndex;
    public static boolean demoMode;
    private static boolean menuOpen;
    /**
     * A jagged array whose rows have different lengths (16, 19, 8 and 8), so any loop over a row
     * must use that row's own length, not a shared constant.
     */
    private static byte[][] squadSlots;
    private static byte[] playerOrder;
    private static int[] keyStates;
    private static int animTick;
    /**
     * Being final, this must be assigned exactly once, and it is, in the static block below; the
     * array's contents can still be changed through the reference.
     */
    private static final byte[] headerBytes;
    public static boolean matchStarted;
    public static int currentScreen;
    private static int menuIndex;
    private static int menuScroll;
    public static int selectedOption;
    private static boolean confirmPending;
    private static int nextScreen;
    private static int previousScreen;
    private static int menuDirection;
    private static int menuTimer;
    private static String[] menuLabels;
    private static int labelCount;
    private static int textOffsetX;
    private static int textOffsetY;
    private static int[] teamColors;
    private static int[] colorBuffer;
    public static int selectedTeam;
    public static byte[] formations;
    public static byte[] tactics;
    private static byte[] kitSettings;
    private static byte[][] lineups;
    private static byte[][] substitutes;
    public static int activePlayer;
    /**
     * Created eagerly during class loading, so an exception thrown by its constructor would
     * surface as an ExceptionInInitializerError and leave GameCanvas unusable.
     */
    private static GameData gameData;
    private static int scoreHome;
    private static int scoreAway;
    private static int matchTime;
    private static boolean halfTime;
    private static int lastScorer;
    private static int possessionTeam;
    private static int possessionTime;
    private static boolean goalScored;
    private static boolean replayActive;
    private static boolean penaltyMode;
    private static int eventTimer;
    private static int messageTimer;
    private static String messageText;
    public static boolean showHud;
    private static boolean whistleBlown;
    private static byte matchPhase;
    private static int phaseTimer;
    private static int[] storeIds;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    public static int difficulty;
    private static int[][] statTable;
    private static int[][] statTotals;
    private static byte weather;
    private static int viewX;
    private static int viewY;
    private static int scrollX;
    private static int scrollY;
    public static int matchLength;
    private static boolean extraTime;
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
    private static byte[] nameBuffer;
    private static int blinkTimer;
    private static int inputKey;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean firePressed;
    private static int keyRepeat;
    private static int zoomLevel;
    private static int tournamentRound;
    private static int[] goals;
    private static int[] shots;
    public static String statusText;
    private static StringBuffer textBuffer;
    static boolean soundEnabled;
    private static int soundIndex;
    private static int musicVolume;
    public static int volume;
    private static int savedVolume;
    public static String[] teamNames;
    private static boolean namesLoaded;
    private static int leagueIndex;
    public static int leagueRound;
    public static int leagueSeason;
    private static boolean firstMatch;
    private static int shadowOffset;
    private static int shadowSize;
    private static int[] fixtureList;
    public static boolean cupMode;
    private static int ballHeightLimit;
    private static int arrowX;
    private static int arrowY;
    private static int targetX;
    private static int targetY;
    private static int passX;
    private static int passY;
    private static int shotX;
    private static int shotY;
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
    public static boolean gameOver;
    private static boolean resultShown;
    private static int resultTimer;
    private static int resultPage;
    private static int winnerIndex;
    private static int trophyFrame;
    private static int fireworkTimer;
    private static int creditsOffset;
    private static int creditsTimer;
    private static long pauseStart;
    private static long pausedTotal;
    private static byte[][] teamSprites;
    private static byte[][] teamPalettes;
    private static int[] paletteSizes;
    private static TeamData[] teams;
    static byte[] positionRoles;
    /**
     * These four final arrays each hold six entries, the same count as overlayFiles and
     * overlayAltFiles.
     */
    private static final String[] pitchFiles;
    private static final String[] stadiumFiles;
    private static final int[] pitchOffsetsX;
    private static final int[] pitchOffsetsY;
    /**
     * Sized to match maxImages, which is also 8; changing one without the other lets a count run
     * past the array's end.
     */
    private static byte[][] imageData;
    private static int imageCount;
    private static int loadedCount;
    private static int maxImages;
    private static long loadStart;
    /**
     * Four parallel arrays of 1400 entries each; the position fields are short, so a stored
     * coordinate must stay within -32768 to 32767.
     */
    private static byte[] particleTypes;
    private static byte[] particleLife;
    private static short[] particleX;
    private static short[] particleY;
    private static int windX;
    private static int windY;
    private static long lastParticleTime;
    private static short[] crowdPath;
    static int crowdFrame;
    private static int crowdSpeed;
    static int crowdRows;
    static int[] crowdMood;
    static int crowdColumns;
    static int crowdDensity;
    /**
     * Five parallel arrays of 60 entries each, with trailHead as the shared index that starts at
     * -1.
     */
    private static short[] trailX;
    private static short[] trailY;
    private static byte[] trailType;
    private static byte[] trailAge;
    private static int[] trailColor;
    private static int trailHead;
    public static int[] highScores;
    public static boolean highScoreChanged;
    private static boolean musicEnabled;
    public static String playerName;
    private static boolean nameEntered;
    private static int keyboardX;
    private static int keyboardY;

    static {
        int[] ratingLevels = {50, 65, 80};
        baseOffset = 33;
        stepSize = 2;
        panelWidth = 195;
        int[] chanceLevels = {15, 40, 90};
        firstRun = true;
        startTime = 0L;
        lastTime = 0L;
        gameSpeed = 1;
        redrawNeeded = true;
        frameCounter = 0;
        vibrationOn = true;
        paused = false;
        loading = false;
        keyLocked = false;
        exitRequested = false;
        loadStep = 0;
        // The primary and alternate paths follow the same position pattern as stadiumFiles: each
        // "/o1" slot lines up with a "/1" stadium file, and each "/o2" slot with a "/3".
        overlayFiles = new String[]{"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
        overlayAltFiles = new String[]{"/o11", "/o21", "/o21", "/o11", "/o21", "/o11"};
        // Several values appear more than once, including 101, 102, 183, 213, 348, 356 and the run
        // 405 to 414, so a forward search by value finds only the first copy. The order of entries
        // matters to any code that reads them by position.
        textIds = new int[]{14, 190, 191, 192, 193, 194, 195, 196, 197, 252, 320, 101, 530, 531, 532, 529, 552, 553, 559,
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
        squadSlots = new byte[][]{{1, 5, 10, 0, 6, 8, 7, 21, 14, 16, 2, 19, 11, -1, -1, -1},
                {40, 41, 42, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39},
                {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}};
        // Holds the same 32 distinct values as defaultOrder in a shuffled order: every number from
        // 0 to 42 except 3, 4, 9, 12, 13, 15, 17, 18, 20, 22 and 23.
        playerOrder = new byte[]{25, 2, 31, 35, 19, 11, 26, 39, 27, 8, 37, 41, 32, 28, 5, 10, 21, 29, 6, 30, 24, 1, 40, 38, 7, 14,
                36, 33, 0, 34, 16, 42};
        // Four zero-filled ints.
        keyStates = new int[4];
        animTick = 0;
        // The final field's single assignment.
        headerBytes = new byte[]{4, 120, 124, 124};
        matchStarted = false;
        // currentScreen and nextScreen both start at 101, and previousScreen starts at -1, which
        // no array index can equal.
        currentScreen = 101;
        menuIndex = 0;
        menuScroll = 0;
        selectedOption = 0;
        confirmPending = false;
        nextScreen = 101;
        previousScreen = -1;
        menuDirection = 1;
        menuTimer = 0;
        menuLabels = null;
        labelCount = 0;
        textOffsetX = 0;
        textOffsetY = 0;
        int[] highlightColors = {16772608, 4052227, 685011, 16714244};
        // teamColors and colorBuffer both hold six ints; colorBuffer starts zero-filled.
        teamColors = new int[]{1649895, 0, 16714244, 16715520, 16776704, 4052227};
        colorBuffer = new int[6];
        // Starts at -1, like activePlayer, lastScorer, shooterIndex and keeperIndex below, so none
        // of them matches a real array position until it is set.
        selectedTeam = -1;
        // Both sides start with the same value, 3, in formations and in tactics.
        formations = new byte[]{3, 3};
        tactics = new byte[]{3, 3};
        kitSettings = new byte[6];
        // Only the outer arrays exist here: both rows of lineups and substitutes are null until
        // other code assigns them, so reading an element before that throws NullPointerException.
        lineups = new byte[2][];
        substitutes = new byte[2][];
        activePlayer = -1;
        gameData = new GameData();
        scoreHome = 0;
        scoreAway = 0;
        matchTime = 0;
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
        showHud = true;
        whistleBlown = false;
        matchPhase = 0;
        phaseTimer = 0;
        storeIds = new int[1];
        cameraX = 0;
        cameraY = 0;
        cameraSpeed = 0;
        difficulty = 0;
        // Both tables are 3 rows of 6 ints, created zero-filled.
        statTable = new int[3][6];
        statTotals = new int[3][6];
        weather = 0;
        viewX = 128;
        viewY = 222;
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
        nameBuffer = new byte[5];
        blinkTimer = 0;
        inputKey = 0;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        keyRepeat = 0;
        zoomLevel = 1;
        tournamentRound = 0;
        goals = new int[2];
        shots = new int[2];
        statusText = "";
        System.currentTimeMillis();
        new StringBuffer("");
        StringBuffer[] buffers = {new StringBuffer(""), new StringBuffer(""), new StringBuffer("")};
        textBuffer = new StringBuffer();
        soundEnabled = false;
        soundIndex = 0;
        musicVolume = 2;
        volume = 5;
        savedVolume = 5;
        // Both name slots start null, with namesLoaded false.
        teamNames = new String[2];
        namesLoaded = false;
        leagueIndex = 0;
        leagueRound = 0;
        leagueSeason = 0;
        firstMatch = true;
        shadowOffset = -4;
        shadowSize = 8;
        fixtureList = new int[17];
        cupMode = false;
        ballHeightLimit = -256;
        // All eight aiming and target coordinates start at -1000.
        arrowX = -1000;
        arrowY = -1000;
        targetX = -1000;
        targetY = -1000;
        passX = -1000;
        passY = -1000;
        shotX = -1000;
        shotY = -1000;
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
        teamSprites = new byte[2][];
        teamPalettes = new byte[2][];
        paletteSizes = new int[2];
        teams = new TeamData[2];
        // Eighteen byte values in the range 0 to 5.
        positionRoles = new byte[]{2, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2};
        // Every pitch entry is the same path, while the stadium paths alternate between "/1" and
        // "/3".
        pitchFiles = new String[]{"/2", "/2", "/2", "/2", "/2", "/2"};
        stadiumFiles = new String[]{"/1", "/3", "/3", "/1", "/3", "/1"};
        // All six offsets start at zero in both axes.
        pitchOffsetsX = new int[]{0, 0, 0, 0, 0, 0};
        pitchOffsetsY = new int[]{0, 0, 0, 0, 0, 0};
        imageData = new byte[8][];
        imageCount = 0;
        loadedCount = 0;
        maxImages = 8;
        loadStart = 0L;
        // Allocates 1400 entries in each of the four particle arrays up front, so their memory is
        // claimed once at class load.
        particleTypes = new byte[1400];
        particleLife = new byte[1400];
        particleX = new short[1400];
        particleY = new short[1400];
        // Wind starts at -3 on x and 1 on y.
        windX = -3;
        windY = 1;
        lastParticleTime = 0L;
        // Sixty-eight short values; the largest, 2737, fits easily in a short.
        crowdPath = new short[]{880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010,
                1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514,
                2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722,
                143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786};
        crowdFrame = 0;
        crowdSpeed = 2;
        // crowdRows is 6, the same as the length of crowdMood, whose entries all start at 1.
        crowdRows = 6;
        crowdMood = new int[]{1, 1, 1, 1, 1, 1};
        crowdColumns = 4;
        crowdDensity = 5;
        // Sixty slots per trail array; with trailHead at -1, no slot has been written yet.
        trailX = new short[60];
        trailY = new short[60];
        trailType = new byte[60];
        trailAge = new byte[60];
        trailColor = new int[60];
        trailHead = -1;
        // Forty zero-filled ints; highScoreChanged starts false.
        highScores = new int[40];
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
        showKeyboard = true;
        showCursor = true;
        allowInput = true;
        inputEnabled = true;
        inputTitle = null;
        int[] charMap = {10, 91, 7, 109, 15, 46, 69, 7, 235, 10, 70, 18, 109, 109, 71, 109, 71, 12, 70, 0, 72, 6, 43, 94,
                33, 71, 7, 91, 8, 71, 69, 70, 110, 73};
        // Ten score slots, with scoreCount at 0.
        scoreTable = new int[10];
        scoreCount = 0;
        autoSave = true;
        saveVersion = 203;
        saveLoaded = false;
        saveSize = 67584;
        // positions of '0', 'A' and the end of 'Z' in the font's character set
        digitCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(48);
        // 'A' is the first character of the string, so this is 0. In the same string '0' (char 48)
        // sits at 52, because the 26 capitals and the 26 lower-case letters come before it. Each
        // lookup repeats the full literal, so an edit to one copy must be made to all three or the
        // indexes will disagree.
        upperCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(65);
        // The +1 makes this an exclusive end: 'Z' is at 25, so the value is 26, and the capitals
        // span indexes 0 up to but not including 26. If 'Z' were ever removed, indexOf would give
        // -1 and this would become 0.
        upperCharEnd = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .indexOf(90) + 1;
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451&"
                .length();
        // Three option slots start at 0, and the defaults and limits arrays are zero-filled.
        optionValues = new byte[]{0, 0, 0};
        optionDefaults = new byte[3];
        optionLimits = new byte[3];
        optionsChanged = false;
        // 228 zero-filled shorts.
        fixtureResults = new short[228];
        showIntro = true;
        introFrame = 0;
        // Eighteen zero longs, with the count, active index and flag bits all at 0.
        timers = new long[18];
        timerCount = 0;
        activeTimer = 0;
        timerFlags = 0;
        // playerStats and statTimes both have six entries.
        playerStats = new int[6];
        statTimes = new long[6];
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
        palette = new int[44];
        // The no-argument constructor picks its own seed, so sequences differ between runs;
        // randomSeed starts at 0 separately.
        random = new Random();
        randomSeed = 0;
        // Two rows of 12 shorts.
        teamRatings = new short[2][12];
        // Six hundred log bytes, with two lengths.
        matchLog = new byte[600];
        logLengths = new int[2];
        coachNames = new String[2];
        clubNames = new String[2];
        // Two rows of 16 name slots, all null until filled, like the coach, club and position
        // names above.
        rosterNames = new String[2][16];
        positionNames = new String[11];
        // Two rows of 8 kit bytes.
        teamKits = new byte[2][8];
        playerAttributes = new byte[448];
        tableOrder = new int[16];
        teamIds = new byte[2];
        sfxEnabled = true;
        musicLoaded = true;
        // Starts at -1, so no sound index matches until one is set.
        currentSound = -1;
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
        clubData = new byte[32][8];
        clubPoints = new byte[32];
        clubGoals = new byte[32];
        cupBracket = new byte[10];
        cupHomeScores = new short[16];
        cupAwayScores = new short[16];
        squadValues = new short[11];
        leagueWeek = 0;
        leagueMatch = 0;
        cupRound = 0;
        cupMatch = 0;
        fixtureTable = new byte[64];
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
        unlockedMask = 511;
        // Thirty-two ids, rising from 52 to 74 and then 81, 83 and 85 to 91.
        clubTextIds = new int[]{52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 81,
                83, 85, 86, 87, 88, 89, 90, 91};
        // The 32 values here are the real squadSlots entries laid end to end, row 0 first and then
        // row 1, and also the values of playerOrder in a different sequence.
        defaultOrder = new byte[]{1, 5, 10, 0, 6, 8, 7, 21, 14, 16, 2, 19, 11, 40, 41, 42, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                33, 34, 35, 36, 37, 38, 39};
        useDefaultOrder = true;
        // Save-record state starts empty: savedData is null and the record id and size are 0.
        savedData = null;
        recordId = 0;
        recordSize = 0;
        // saveBuffer and loadBuffer have the same 312-byte size, with bufferPos at 0.
        saveBuffer = new byte[312];
        loadBuffer = new byte[312];
        bufferPos = 0;
        // Ten settings bytes and 55 zero-filled achievement ints.
        settingsBuffer = new byte[10];
        achievementFlags = new int[55];
        // 255 is the largest value an 8-bit alpha channel can hold; fadeImage starts null.
        fadeAlpha = 255;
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
        pointerX = 0;
        pointerY = -1;
        // Each row holds three values between 60 and 95, well inside the byte range of -128 to
        // 127.
        clubSkills = new byte[][]{{79, 81, 80}, {79, 76, 74}, {83, 79, 76}, {74, 73, 76}, {73, 75, 74}, {81, 81, 81},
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
}
