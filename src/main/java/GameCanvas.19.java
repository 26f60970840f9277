/*
 * Draws the per-frame overlay layer of a match screen onto a 320x240 canvas through the shared
 * static graphics context. updateScene reads GameState.mapId and subMapId to choose which banners,
 * dialog boxes, intro slides, penalty tallies and HUD pieces to draw. It then runs a shared tail
 * that adds the scoreboard, bonus panel, player panel, menu bar and power bar. drawFlashEffect
 * paints a pulsing grid while a transition runs and then steps that transition; drawPowerBar
 * scales a bar image by Unit power or spin level; drawScoreboard and drawTimer lay out score and
 * clock text. All state is static and shared, graphics must be set before any of these run, and
 * GameState.showStats is compared against fixed thresholds to time each phase.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String message;
    public static String dialogText;
    private static int frameDelay = 30;
    private static int mapRows = 23;
    private static int offsetY;
    private static int scrollOffset;
    private static int lastSelection;
    public static int selectedIndex;
    public static int screenY;
    private static int lastTick;
    private static int tickCount;
    public static long startTime;
    private static long startTime2;
    private static long elapsedTime2;
    private static long elapsedTime3;
    /**
     * Read by drawScoreboard, which draws only in state 4, and by map 9, which redraws the map and
     * view overlay in state 5; map 16 calls setScreenState(2) before leaving.
     */
    public static int screenState;
    private static boolean clickLatch;
    private static boolean bannerPending;
    private static GameObject leftPanel;
    private static Graphics graphics;
    private static int fadeStep;
    private static GraphicsUtil hudRenderer;
    private static boolean fadeIn;
    private static boolean cheatMode;
    private static boolean hasBonus;
    private static int bannerTimer;
    private static int menuCounter;
    private static String[] kitSoundPaths;
    private static int blinkPhase;
    public static boolean soundOn;
    private static byte[][] tileData;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] dataBuffer;
    private static int animFrame3;
    private static byte[] buffer;
    public static boolean loaded;
    public static int nextState;
    private static int menuType;
    private static GraphicsUtil dialog;
    private static GraphicsUtil currentScreen;
    private static Image cursorImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Image cloudImage;
    private static Image bannerImage;
    private static Image backgroundImage3;
    private static Graphics backGraphics;
    private static Graphics offscreenGraphics;
    public static int difficulty;
    private static boolean stateFlag;
    private static int ballHeight;
    private static int ballSpin;
    public static int activeSide2;
    public static byte[] keyMap;
    private static byte[] keyBuffer2;
    private static byte[][] mapData;
    public static int cameraTarget2;
    private static boolean inBattle;
    private static String statusText;
    private static int columnStart;
    private static int boxHeight;
    private static String playerName;
    private static boolean canContinue;
    private static boolean dirty;
    private static int cursorX;
    public static boolean gameRunning;
    private static int animFrame;
    private static int panelHeight;
    public static int dialogIndex;
    private static boolean inBattle2;
    private static byte[] stringTable;
    private static int[] bonusOrder;
    private static int[] colorTable;
    public static int markerY;
    private static int fadeLevel;
    public static int gameMode3;
    public static int elapsedMinutes;
    private static int cursorCol;
    private static int bonusMinutes;
    private static int elapsedSeconds;
    private static boolean hasBonus2;
    protected static int cameraX2;
    protected static int cameraY2;
    private static GraphicsUtil[] sprites;
    private static byte[] frameBufferA;
    private static byte[] frameBufferB;
    private static int[] colorTable3;
    static int difficulty2;
    static int difficultyIndex;
    static int[] scoreTable;
    private static boolean needsLayoutRefresh;
    /**
     * Phase of the blink cycle in updateScene: -1 idle, 0 counting blinkCounter up to blinkTarget,
     * 1 holding at the target, 2 counting back down until the counter reaches 2, then idle again.
     */
    private static int blinkState;
    private static int blinkCounter;
    private static int blinkTarget;
    public static boolean showMessage;
    /**
     * Set by the mapId cases of updateScene to opt into the shared scoreboard, bonus and player
     * panel pass; it is cleared at the start of every frame that reaches the switch.
     */
    private static boolean drawScene;
    public static String appName;
    /**
     * Set while the map-1 intro slide or result box is on screen so the shared pass skips
     * drawPlayerPanel for that frame; it is reset right after that check.
     */
    private static boolean helpOpen;
    private static int barX;
    private static int barY;
    /**
     * Alternates between 0 and 1 on every frame the spin marker is drawn, and is passed as the
     * second argument to drawAnimFrame.
     */
    private static int barFlip;
    /**
     * Reused by drawTimer for both clock strings, so it is emptied before each string is built.
     */
    private static StringBuffer timerBuffer;
    /**
     * Horizontal anchor of the sliding cloud image in the map-1 intro; it keeps its last value
     * during the frames where no slide rule applies.
     */
    private static int slideOffset;
    private static boolean isVibrateOn;
    public static int coinCount;
    public static int goldAmount;
    public static boolean introDone;
    public static int introTimer;
    private static int moneyAmount;
    private static int scoreAmount;
    public static int lastInput;
    public static int menuMode;
    private static byte[] stateBytes;
    private static String[] labels4;
    static String[] characterNames;
    public static String[][] labels;
    private static int timeLimit2;
    public static int playMode;
    private static int saveSlot;
    public static boolean mirrored;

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
            // Side content is skipped on maps 11, 12, 13 and 16, on map 1 up to subMapId 4, and on
            // map 9 whenever canAdvance() is true. needsLayoutRefresh makes updateMenu run once,
            // before the first side draw after the flag is set.
            if ((GameState.mapId != 11) && (GameState.mapId != 12) && (GameState.mapId != 13) && (GameState.mapId != 16) && ((GameState.mapId != 1) || (GameState.subMapId > 4)) && ((GameState.mapId != 9) || !canAdvance())) {
                if (needsLayoutRefresh) {
                    updateMenu();
                    needsLayoutRefresh = false;
                }
                if (difficulty2 == 1) {
                    drawMenuContent();
                } else if (difficulty2 == 2) {
                    drawSideBar();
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
        // plays sound 6 only on the frame where subMapId is 0 and showStats is exactly 8.
        if (menuMode == 2) {
            if ((GameState.mapId != 5) && (GameState.mapId != 3)) {
                drawPlayerPanel();
                drawPowerBar();
            }
            drawMenuBar();
            switch (GameState.mapId) {
                case 3:
                case 4:
                case 5:
                    if (GameState.subMapId == 0 && GameState.showStats == 8) {
                        playSound(6);
                    }
                    break;
            }
            return;
        }
        // Each case must opt back in. Map 8 and maps 11 to 13 never set drawScene, and map 9 sets
        // it only when showStats is 1, so the shared panels for those maps depend on the later
        // else-branches or do not appear.
        drawScene = false;
        switch (GameState.mapId) {
            case 1:
                if (GameState.subMapId == 2) {
                    getString(214);
                    advanceDialog();
                } else {
                    // In sub-phase 0 the view follows the last touched unit, but only when that
                    // unit's team is not the controlled team.
                    if (GameState.subMapId == 0 && Unit.lastTouched != null && Unit.lastTouched.team.id != GameState.controlledTeam) {
                        trackUnit(Unit.lastTouched);
                    }
                    drawBackground();
                    // Once showStats passes 8, the HUD, a centred prompt string and the scoreboard
                    // are drawn over the background.
                    if (GameState.subMapId <= 4 && GameState.showStats > 8) {
                        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                        drawHud();
                        drawText(graphics, getString(222), 0xa0, 230, 2, 18, 1);
                        drawScoreboard(graphics);
                    }
                    if (GameState.subMapId <= 4 && GameState.showStats <= 85) {
                        helpOpen = true;
                        // buildStatusText runs once, on the frame where showStats is exactly 50.
                        // That is also the first frame on which the intro text replaces the cloud
                        // slide.
                        if (GameState.showStats == 50) {
                            buildStatusText();
                        }
                        if (GameState.showStats < 50) {
                            // The cloud slide enters from x 480 in steps of 54 (showStats 3 gives
                            // 318), holds at 160 from 5 to 23, and moves left 54 per step from 24
                            // to 34 (34 gives -380). From 35 to 49 it keeps that last value, and
                            // it is drawn 39 pixels left of slideOffset.
                            if (GameState.showStats < 5) {
                                slideOffset = 480 - GameState.showStats * 54;
                            } else if (GameState.showStats < 24) {
                                slideOffset = 160;
                            } else if (GameState.showStats < 35) {
                                slideOffset = 160 - (GameState.showStats - 24) * 54;
                            }
                            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                            GraphicsUtil.drawImage(graphics, cloudImage, slideOffset - 39, 80, 20);
                        } else {
                            drawIntroText();
                        }
                        if (GameState.showStats == 85) {
                            appName = null;
                            dialogIndex = 367;
                            int i = (GameState.homeTeam.score + GameState.awayTeam.score - 1) * 6;
                            if (stateBytes[i] != stateBytes[i + 2]) {
                                dialogIndex = 375;
                            } else {
                                dialogIndex += randomRange(0, 3);
                            }
                            appName = getString(dialogIndex);
                            resetAnimation();
                        }
                    } else if (GameState.subMapId <= 4 && GameState.showStats < 200) {
                        helpOpen = true;
                        drawMessageBox(163, panelHeight + 6, 0x37);
                        if (animFrame > 6 && animFrame < 50) {
                            if (animFrame < 30) {
                                GraphicsUtil.setClip(graphics, 0, 163, 320, panelHeight - 2 + 6);
                                graphics.setColor(16772390);
                                cursorX = 168;
                                drawTextBlock(wrapText(appName, 270), 50, 168, 9, 1, 1, 3);
                            } else {
                                drawPortrait(columnStart, 53, 182, 16);
                                drawText(graphics, statusText, 84, 182, 2, 17, 1);
                            }
                            drawScrollMarker(170 + panelHeight - boxHeight, 0);
                        }
                    }
                }
                drawScene = true;
                break;
            case 2:
                if (GameState.subMapId == 4 || GameState.subMapId == 5) {
                    drawIntroText();
                }
                drawScene = true;
                break;
            // Maps 3 to 7 and 20 share one pattern: on certain sub-phases, and only when no
            // transition is running, advanceDialog is called. On sub-phase 0 after showStats 8, a
            // banner with a map-specific string is drawn.
            case 3:
                if ((GameState.subMapId == 5 || GameState.subMapId == 12) && !GameState.transitioning) {
                    getString(275);
                    advanceDialog();
                }
                if (GameState.subMapId == 0 && GameState.showStats > 8) {
                    drawBanner(getString(215));
                }
                drawScene = true;
                break;
            case 4:
                if ((GameState.subMapId == 3 || GameState.subMapId == 12) && !GameState.transitioning) {
                    new StringBuffer().append(getString(268)).append(' ').append(getString(269)).toString();
                    advanceDialog();
                }
                if (GameState.subMapId == 0 && GameState.showStats > 8) {
                    drawBanner(getString(212));
                }
                drawScene = true;
                break;
            case 5:
                if ((GameState.subMapId == 3 || GameState.subMapId == 12) && !GameState.transitioning) {
                    getString(213);
                    advanceDialog();
                }
                if (GameState.subMapId == 0 && GameState.showStats > 8) {
                    drawBanner(getString(213));
                }
                drawScene = true;
                updateAnim();
                break;
            case 6:
                if ((GameState.subMapId == 1 || GameState.subMapId == 12) && !GameState.transitioning) {
                    getString(214);
                    advanceDialog();
                }
                if (GameState.subMapId == 2) {
                    advanceDialog();
                }
                updateAnim();
                if (GameState.subMapId == 0 && GameState.showStats > 8) {
                    drawBanner(getString(217));
                }
                drawScene = true;
                break;
            case 7:
                if ((GameState.subMapId == 1 || GameState.subMapId == 12 || GameState.subMapId == 2) && !GameState.transitioning) {
                    getString(214);
                    advanceDialog();
                }
                // When a kicker is set and its status is nonzero, its label becomes appName. A
                // 12x12 clip just right of that text shows one strip of bannerImage. Each
                // arrowLevel step moves the image up 12 pixels, so level 0 shows image rows 36 to
                // 47 and level 1 shows rows 48 to 59.
                if (GameState.subMapId == 1 && !GameState.transitioning && GameState.kicker != null && GameState.kicker.status != 0) {
                    appName = labels[GameState.kicker.team.id][GameState.kicker.number];
                    advanceDialog();
                    if (animFrame > 6 && animFrame < 65) {
                        int i = textWidthOf(appName, 2);
                        GraphicsUtil.setClip(graphics, i + 59, 175, 12, 12);
                        GraphicsUtil.drawImage(graphics, bannerImage, i + 59, 139 - GameState.kicker.arrowLevel * 12, 20);
                    }
                }
                if (GameState.subMapId == 0 && GameState.showStats > 8) {
                    drawBanner(getString(218));
                }
                // There is no break here: map 7 falls into default after updateAnim, and that is
                // how drawScene gets set for it.
                updateAnim();
            default:
                drawScene = true;
                break;
            case 8:
                // In gameMode3 99 the map-8 banner is shown only while GameState.paused is 0; the
                // tally panel below takes its place otherwise.
                if (GameState.subMapId == 0 && GameState.showStats > 8 && (gameMode3 != 99 || (gameMode3 == 99 && GameState.paused == 0))) {
                    graphics.setColor(0);
                    drawBanner(getString(216));
                    if (bannerPending) {
                        bannerPending = false;
                    }
                }
                if ((GameState.subMapId == 2 || GameState.subMapId == 12) && !GameState.transitioning) {
                    advanceDialog();
                }
                // On sub-phase 5 with team 1 controlled, an arrow sprite is placed relative to
                // home player 0. For direction -1 the offsets are x -1280 and y -7680, and for
                // direction 1 they are x -1280 and y +5120. The x offset flips to +1280 when the
                // active team is not on the left side, outside mode 99. selectedIndex and screenY
                // are read right after moveCamera and become the sprite position.
                if (GameState.subMapId == 5 && GameState.controlledTeam == 1) {
                    GameObject unit = GameState.homeTeam.players[0];
                    if (GameState.direction == -1) {
                        moveCamera(unit.x - 1280, unit.y - 7680, 0);
                        if (gameMode3 != 99 && !GameState.activePlayer.team.leftSide) {
                            moveCamera(unit.x + 1280, unit.y - 7680, 0);
                        }
                        GameObject.packedData.posX = selectedIndex;
                        GameObject.packedData.posY = screenY;
                        if (GameObject.packedData.animId != 37) {
                            GameObject.packedData.setAnim(37, true);
                        }
                        GameObject.packedData.draw(graphics, cameraX2, cameraY2);
                        GameObject.packedData.update();
                    } else if (GameState.direction == 1) {
                        moveCamera(unit.x - 1280, unit.y + 5120, 0);
                        if (gameMode3 != 99 && !GameState.activePlayer.team.leftSide) {
                            moveCamera(unit.x + 1280, unit.y + 5120, 0);
                        }
                        GameObject.packedData.posX = selectedIndex;
                        GameObject.packedData.posY = screenY;
                        if (GameObject.packedData.animId != 38) {
                            GameObject.packedData.setAnim(38, true);
                        }
                        GameObject.packedData.draw(graphics, cameraX2, cameraY2);
                        GameObject.packedData.update();
                    }
                }
                // The tally panel is a framed box with five vertical dividers 28 pixels apart, the
                // two team portraits in its left column, and one mark per attempt.
                if (gameMode3 == 99 && GameState.paused != 0 && GameState.subMapId == 0) {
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
                    drawPortrait(0, 80, 138, 0);
                    clearPanelCell(graphics, 80, 138);
                    drawPortrait(1, 80, 165, 0);
                    clearPanelCell(graphics, 80, 165);
                    drawText(graphics, getString(216), 0xa0, 121, 2, 18, 1);
                    // one mark per attempt, two rows per column
                    for (int i = 0; i < (GameState.paused - 1) % 10 + 1; i++) {
                        // The mark count is (paused - 1) % 10 + 1, so paused 1 to 10 gives 1 to 10
                        // marks and paused 11 restarts at 1. Mark i sits in column i / 2 and row i
                        // % 2; for example, i = 3 is drawn at x 154, y 172. Anim 32 is used when
                        // penaltyScored[i] is true and 31 otherwise.
                        GameObject.packedData.setAnim(GameState.penaltyScored[i] ? 32 : 31, false);
                        GameObject.packedData.sprite.drawFrame(graphics, 126 + 28 * (i / 2), 144 + 28 * (i % 2), false, false, GameObject.packedData.spriteFrame, 0);
                    }
                }
                break;
            // On map 9 the HUD appears after showStats 30 when canAdvance() holds. Intro text runs
            // below 59, and resetAnimation fires on exactly 59. From 60 on, the wrapped appName is
            // shown while animFrame is 7 to 74.
            case 9:
                if (canAdvance() && GameState.showStats > 30) {
                    drawHud();
                }
                if (GameState.showStats == 1) {
                    drawScene = true;
                }
                if (screenState == 5) {
                    drawMapAt(cameraX2, cameraY2);
                    drawViewOverlay();
                }
                if (GameState.showStats < 59) {
                    drawIntroText();
                    break;
                } else if (GameState.showStats == 59) {
                    resetAnimation();
                    break;
                } else {
                    drawMessageBox(154, panelHeight + 6 + 4, 80);
                    if (animFrame > 6 && animFrame < 75) {
                        drawTextBlock(wrapText(appName, 260), 53, 159, 9, 1, 1, -1);
                        drawScrollMarker(150 + panelHeight - boxHeight + 10, 0);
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
                if (GameState.mapId == 11 || GameState.mapId == 13) {
                    drawBackground();
                    // On map 13 the two sprites show while showStats lies strictly between i and i
                    // + 190. i is 0 when scoreTable[difficultyIndex] is 0 and 55 otherwise, which
                    // gives frames 56 to 244 for the later start.
                    int i = scoreTable[difficultyIndex] == 0 ? 0 : 55;
                    if (GameState.mapId == 11) {
                        setDrawMode(false);
                        drawSprite(564 - cameraX2, 150 - cameraY2, 2, frameBufferA);
                        setDrawMode(false);
                        drawSprite(779 - cameraX2, 58 - cameraY2, 2, frameBufferB);
                    } else if (GameState.showStats > i && GameState.showStats < i + 140 + 50) {
                        // mirrored swaps which sprite selection is used at the first and second
                        // positions.
                        if (mirrored) {
                            selectSprite(1, 2);
                        } else {
                            selectSprite(5, 2);
                        }
                        drawSprite(GameState.firstX - cameraX2, GameState.firstY - cameraY2, 1, frameBufferA);
                        if (mirrored) {
                            selectSprite(5, 2);
                        } else {
                            selectSprite(1, 2);
                        }
                        drawSprite(GameState.secondX - cameraX2, GameState.secondY - cameraY2, 1, frameBufferA);
                    }
                    drawMenuBar();
                    GraphicsUtil.setClip(graphics, 0, 30, 320, 180);
                    if (GameState.mapId != 13) {
                        drawHud();
                    }
                    // On map 11, up to showStats 70, the matchup panel shows both upper-cased
                    // character names with their portraits, plus a slot label when playMode is
                    // nonzero and menuType is 0 or 1.
                    if (GameState.mapId == 11 && GameState.showStats <= 70) {
                        drawPanel(10, 40, 300, 150);
                        GameObject.panelArt.sprite.drawAnimFrame(graphics, 55, 0, 0xa0, 105, 0, 0);
                        if ((menuType == 0 || menuType == 1) && playMode != 0) {
                            drawText(graphics, getString(81 + saveSlot), 15, 55, 2, 1, 1);
                        }
                        drawText(graphics, characterNames[GameState.homeIndex].toUpperCase(), 70, 115, 2, 2, 1);
                        drawPortrait(GameState.homeIndex, 60, 95, 0);
                        drawText(graphics, characterNames[GameState.awayIndex].toUpperCase(), 0xfa, 115, 2, 2, 1);
                        drawPortrait(GameState.awayIndex, 0xf0, 95, 0);
                        GameObject board = GameObject.weatherBoard;
                        // introDone latches. The first frame sets the board animation from
                        // difficulty2 and starts a 100-frame countdown. Later frames only
                        // decrement introTimer, and the board draws while the value before the
                        // decrement was positive.
                        if (!introDone) {
                            board.setAnim(difficulty2 + 1, true);
                            introDone = true;
                            introTimer = 100;
                        }
                        if (introTimer-- > 0) {
                            // A board whose animId is 0 gets a compact layout near the top. Any
                            // other id draws the row at y 177 with the difficulty label,
                            // moneyAmount, scoreAmount and the board frame between them.
                            if (board.animId == 0) {
                                GraphicsUtil.sheets[14].drawAnimFrame(graphics, board.animId, board.animStep, 0x8F, 30, 0, 0);
                                drawText(graphics, getString(128 + difficultyIndex), 0xe8, 0x2d, 2, 18, 0);
                            } else {
                                drawText(graphics, getString(128 + difficultyIndex), 63, 177, 2, 18, 1);
                                GraphicsUtil.sheets[14].drawAnimFrame(graphics, board.animId, board.animStep, 122, 143, 0, 0);
                                drawText(graphics, getString(143 + difficulty2), 125, 177, 2, 17, 1);
                                drawText(graphics, " " + moneyAmount + " " + getString(700), 187, 177, 2, 17, 1);
                                drawText(graphics, scoreAmount + " C", 0x126, 177, 2, 20, 1);
                                graphics.setColor(0xFFFFFF);
                                GraphicsUtil.resetState(graphics);
                            }
                        }
                    }
                }
                drawDialog(GameState.mapId - 11);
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
            // tracked.x combined with kickoffSide. Once showStats reaches 60, or earlier if
            // isKeyHeld(4352) is true, it plays sound 3, switches to screen state 2 and screen
            // 107, and jumps to map 1 sub-phase 4 with fadeLevel reset. It returns before the
            // shared tail.
            case 16:
                drawBackground();
                int side;
                if (GameObject.tracked.x > 0) {
                    side = GameState.kickoffSide;
                } else {
                    side = 1 - GameState.kickoffSide;
                }
                setDrawMode(side != 0);
                drawSprite(564 - cameraX2, 150 - cameraY2, 2, side == 0 ? frameBufferA : frameBufferB);
                GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
                drawHud();
                drawMessageLine(222);
                if (GameState.showStats < 60 && !isKeyHeld(4352)) {
                    break;
                }
                playSound(3);
                clickLatch = false;
                setScreenState(2);
                setScreen(107);
                resetAnimation();
                GameState.mapId = 1;
                fadeLevel = 0;
                GameState.subMapId = 4;
                return;
            case 20:
                if (GameState.subMapId != 5 && GameState.subMapId != 12 || GameState.transitioning) {
                    break;
                }
                getString(275);
                advanceDialog();
                break;
        }
        // f requires that the carrier's team has controlType 0 and that the active unit is
        // controlled while Unit.selectedIndex differs from Unit.controlledIndex. Its else-branch
        // runs only in mode 99, so there f can be true only through trainingMode.
        boolean f = (GameState.mapId == 0 && (gameMode3 != 99)) || GameState.trainingMode;
        f = f && Unit.carrier != null && Unit.carrier.team.controlType == 0;
        f = f && Unit.active != null && Unit.active.isControlled() && Unit.selectedIndex != Unit.controlledIndex;
        if (drawScene) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (gameMode3 != 99) {
                // The marker sprite is drawn only while markerState is 1 or 10 and markerHidden is
                // false.
                if ((GameObject.markerState == 1 || GameObject.markerState == 10) && !GameObject.markerHidden) {
                    moveCamera(GameObject.markerPosX, GameObject.markerPosY, 0);
                    GameObject.packedData.posX = selectedIndex;
                    GameObject.packedData.posY = screenY;
                    GameObject.packedData.setAnim(20, true);
                    GameObject.packedData.draw(graphics, cameraX2, cameraY2);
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
                    GameObject.notice.posX = cameraX2 + 0xa0;
                    GameObject.notice.posY = 42 + cameraY2;
                    GameObject.notice.update();
                    drawText(graphics, getString(326 + GameObject.notice.animId), 0xa0, 60, 2, 18, 1);
                    if (GameObject.notice.animDone) {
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
        } else if (GameState.mapId == 8 && GameState.subMapId > 3) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (gameMode3 != 99) {
                drawScoreboard(graphics);
                drawBonusPanel();
            }
            drawPlayerPanel();
        } else if ((GameState.mapId == 7 || GameState.mapId == 3 || GameState.mapId == 6 || GameState.mapId == 5 || GameState.mapId == 4) && GameState.subMapId > 5) {
            drawScoreboard(graphics);
            drawBonusPanel();
            drawPlayerPanel();
        }
        // The menu bar is always drawn, the power bar is skipped on maps 7 and 5, and the
        // full-screen clip is restored so later drawing is not cut off.
        drawMenuBar();
        if (GameState.mapId != 7 && GameState.mapId != 5) {
            drawPowerBar();
        }
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
    }

    /**
     * While a transition runs, this paints a 21 by 16 grid of black squares centred on 16-pixel
     * cells, enough to cover 336 by 256 pixels, and then advances the transition. A tick of 0
     * paints nothing but still steps.
     */
    private static void drawFlashEffect() {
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
        if ((Unit.powerMode == 5 && Unit.powerLevel >= 3) || Unit.powerMode == 7 || Unit.powerMode == 2 || Unit.powerMode == 3 || (Unit.active != null && (Unit.active.action == 3 || Unit.active.action == 4)) || startTime < Unit.powerShownUntil) {
            // For actions 3 and 4 the bar is hidden once the unit reaches x 32768 or beyond when
            // its team is not on the left side, or x -32768 or below when it is.
            if ((Unit.active != null) && ((Unit.active.action == 3) || (Unit.active.action == 4))) {
                if (!Unit.active.team.leftSide) {
                    if (Unit.active.x >= 32768) {
                        return;
                    }
                } else if (Unit.active.x <= -32768) {
                    return;
                }
            }
            byte fullWidth = currentScreen.cellWidths[1];
            // The divisor is 15 in power mode 7 and 12 in every other mode.
            int divisor = ((Unit.powerMode != 2) && (Unit.powerMode == 7)) ? 15 : 12;
            int fillWidth;
            // On maps 5 to 7 outside training, the fill follows spinLevel: (fullWidth - 27) *
            // spinLevel / 12, capped at fullWidth + 15, minus 5, and 0 when powerLevel is 0. For
            // fullWidth 110 and spin 6 that gives 41, then 36. Otherwise the fill is fullWidth *
            // powerLevel / divisor, so 110 at level 6 gives 55.
            if (!GameState.trainingMode && ((GameState.mapId == 7) || (GameState.mapId == 5) || (GameState.mapId == 6))) {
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
            GraphicsUtil.setClip(graphics, barX, barY, fillWidth, currentScreen.cellHeights[1]);
            currentScreen.drawCell(graphics, 1, barX, barY, 0);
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
                GraphicsUtil.sheets[4].drawAnimFrame(graphics, 42, barFlip, markerX, barY - 9, 0, 0);
                barFlip = barFlip == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Draws only in screenState 4, and mirrored decides whether the home score sits on the left.
     * Positions widen for two-digit scores: txtLen1 is 9 or 13 and txtLen2 is 14 or 18. For
     * example, left 3 and right 12 put the left score at x 47, " - 12" at x 63 and the away label
     * at x 83.
     */
    private static void drawScoreboard(Graphics graphics) {
        int rightScore;
        int leftScore;
        if (4 == screenState) {
            GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
            if (mirrored) {
                leftScore = GameState.homeTeam.score;
                rightScore = GameState.awayTeam.score;
            } else {
                rightScore = GameState.homeTeam.score;
                leftScore = GameState.awayTeam.score;
            }
            int txtLen1 = leftScore > 9 ? 13 : 9;
            int txtLen2 = rightScore > 9 ? 18 : 14;
            GraphicsUtil.sheets[4].paintFrame(graphics, 53, 0, 27, 5, 0, 0, 0);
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
        backGraphics.setClip(0, 0, 28, 56);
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

}
