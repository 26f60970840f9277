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
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main canvas of the game. The paint routine advances the timing and input state
// and then runs the step of whichever screen is active.
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Holds a MIDlet property read at loading step 1 of screen 1; a value that is present and not
   * "0" sets hasBonus.
   */
  public static String message;
  /**
   * Holds the second MIDlet property read at that step; a value that is present and not "0" sets
   * hasFocus.
   */
  public static String dialogText;
  private static int frameDelay = 30;
  private static int pauseState;
  private static int bannerX_;
  public static int screenX;
  public static int screenY;
  private static int scrollX;
  private static int scrollY;
  private static boolean soundEnabled;
  /**
   * Counts frames spent on the match screen. The tutorial message checks compare it with
   * GameState.messageTime.
   */
  public static long elapsedTime3;
  private static long pauseTime;
  /**
   * Milliseconds since the previous paint, capped at 166 before it is passed to
   * GameObject.updateTime.
   */
  public static long elapsedTime;
  private static long startTime2;
  private static long lastKeyTime;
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
  private static boolean animating;
  private static GameObject leftPanel;
  private static Graphics graphics;
  private static boolean inBattle;
  /**
   * Reentry guard. It is set on entry to paint and cleared before every exit, including the early
   * returns on the match screen.
   */
  private static boolean inGame;
  /**
   * Next sprite for step 1 of screens 13 and 14 to load. It runs from 0 to 22 and is reset to 0
   * afterwards.
   */
  private static int resourceIndex;
  private static GraphicsUtil hudRenderer;
  private static boolean fadeIn;
  private static boolean hasFocus;
  private static boolean hasBonus;
  /**
   * Percentage shown by drawProgress. Screen 5 raises it toward flashTimer/31, and screen 14 adds
   * one to it each frame.
   */
  private static int loadProgress;
  private static boolean fatalError;
  /**
   * Number of matches set up so far. While it is below 4, a random weather request gives no
   * weather.
   */
  private static int menuCounter;
  private static String[] menuPaths;
  private static String[] kitSoundPaths;
  private static byte[][] mapRows2;
  /**
   * Retry counter for the wait steps that repeat themselves: step 2 of screen 5 and step 5 of
   * screen 6.
   */
  private static int blinkPhase;
  public static boolean autoPlay;
  private static boolean tutorialShown;
  private static byte[][] layerData;
  private static int[][] colorGrid;
  private static int[] frameHeights;
  private static int[] frameOffsets;
  private static GameObject introObject;
  private static int[][] imageRows;
  private static int defaultHintX;
  private static int defaultHintY;
  private static int[] spriteOffsets;
  private static int[] spriteSizes;
  private static int menuSelection;
  private static int[] menuItems;
  private static int menuTop;
  private static byte[] optionFlags;
  private static final byte[] defaultOptions;
  public static boolean loaded;
  public static int gameResult;
  public static int nextState;
  private static int menuScroll;
  private static int scrollOffset;
  private static int menuCount;
  private static GraphicsUtil dialog;
  private static Image buttonImage;
  private static GraphicsUtil currentScreen;
  private static Image backgroundImage;
  private static Image cursorImage;
  private static Image fieldImage;
  private static Image gaugeImage;
  private static Image panelImage;
  private static Image panelImage2;
  private static Image iconImage2;
  private static Image arrowImage;
  private static Image iconImage;
  private static Image bannerImage;
  private static Image overlayImage;
  private static Graphics backGraphics;
  private static Graphics offscreenGraphics;
  private static Graphics barGraphics;
  public static int difficulty;
  private static int fontHeight;
  private static int textX;
  private static int textY;
  public static byte[] homeOrder;
  public static byte[] benchSlots;
  private static byte[] savedOrder;
  private static byte[] awayOrder;
  private static byte[][] lineupData;
  private static Unit focusUnit;
  private static int focusIndex;
  private static boolean showGrid;
  private static int hintOffsetX;
  private static int hintOffsetY;
  private static boolean vibrationOn;
  private static boolean musicOn;
  private static int musicTrack;
  public static boolean gameRunning;
  private static boolean needsClear;
  private static byte cameraMode;
  private static int loadTicks;
  private static byte[][][] levelData;
  private static int[][] statTable;
  private static boolean replayMode;
  public static boolean extraTime;
  private static byte[] trackFlags;
  private static boolean dirty2;
  private static boolean isFrozen;
  private static int lockTime;
  private static int loadFlag;
  private static int introStep;
  private static int roundNumber;
  private static int[] currentPair;
  private static int[] nextPair;
  static boolean autoPlay2;
  private static int bonusCount;
  private static boolean debugEnabled;
  public static int homeScore;
  public static int awayScore;
  private static int[] homeStats;
  private static int[] awayStats;
  public static boolean cheatEnabled;
  private static int savedX;
  private static int savedY;
  private static int targetScreenX;
  private static int targetScreenY;
  private static int receiverScreenX;
  private static int receiverScreenY;
  private static int controlledScreenX;
  private static int controlledScreenY;
  public static int totalScore;
  public static int cursorIndex;
  public static int bestScore;
  private static int maxX;
  private static int maxY;
  protected static int cameraX2;
  protected static int cameraY2;
  private static Image imgSplash;
  private static Graphics offscreenGraphics2;
  private static int[] shotTable;
  private static byte[][] dataA;
  private static byte[][] dataB;
  private static int[] lastHits;
  private static GraphicsUtil[] sprites;
  static byte[] keyMap2;
  private static final String[] soundNames;
  private static final String[] soundLayers;
  private static final int[] shotCounts;
  private static final int[] foulCounts;
  private static int[] colorTable3;
  private static int[] paletteColors;
  /**
   * Weather on the match screen: 1 draws rain and 2 draws snow. A value of 3 is replaced by a
   * random choice when the match is set up.
   */
  static int difficulty2;
  private static int formation;
  /**
   * Index into menuPaths, kitSoundPaths, scoreTable, soundNames, soundLayers and the three-entry
   * groups of keyMap2. The title load sets it to 6, and match set-up replaces 6 with a random
   * value.
   */
  static int difficultyIndex;
  static int[] scoreTable;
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
  private static int blinkState;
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
  private static int barHeight;
  private static boolean barActive;
  public static int coinCount;
  public static int modeParam;
  public static int coinTarget;
  public static boolean repaintHud;
  private static byte[] rowOffsets;
  private static byte[] rowHeights;
  private static int moneyAmount;
  private static int scoreAmount;
  private static short[] glyphWidths;
  /**
   * Key bit mask used last frame. pressedKeys holds the bits that went down this frame, and
   * releasedKeys the bits that came up.
   */
  public static int lastInput;
  public static int pressedKeys;
  private static int releasedKeys;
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
  private static int currentInput;
  /**
   * Ring buffer of six key states. Paint reads one entry per frame at inputTail; when inputHead
   * equals inputTail the buffer is empty and currentInput is read instead.
   */
  private static int[] inputQueue;
  private static byte inputHead;
  private static byte inputTail;
  public static int menuMode;
  private static int fileCount;
  public static byte[] fileContent;
  private static String[] labels3;
  private static String[] labels4;
  private static boolean titleReady;
  private static boolean menuReady;
  public static int playerCount;
  private static int pendingSfx;
  public static int matchIndex;
  private static byte[] iconIndex;
  public static int playMode;
  private static int saveSlot;
  public static int tutorialCount;
  private static int finishTicks;
  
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
    if ((elapsedTime = currentTimeMillis - startTime2) > 166) elapsedTime = 166L;
    startTime2 = currentTimeMillis;
    GameObject.updateTime((int)elapsedTime);
    graphics = g;
    
    // take the next queued key state, or the live one when the queue is empty
    int hAux;
    if (inputHead == inputTail) {
      hAux = currentInput;
    } else {
      // Reading an entry moves inputTail forward modulo 6. With head 2 and tail 5, this frame
      // reads slot 5 and the tail wraps to 0.
      hAux = inputQueue[inputTail];inputTail = ((byte)((inputTail + 1) % 6));
    }
    
    // Edges are found against last frame's state. For example, last 0110 and now 0011 give pressed
    // 0001 and released 0100.
    pressedKeys = (~lastInput & hAux);
    releasedKeys = (lastInput & ~hAux);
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
          leftPanel.sprite.load("/ml");
          leftPanel.setAnimation(0, true);
          
          System.gc();
          break;
        } catch (Exception e) {
          break;
        }
      }
      // The image is centred horizontally by (320 - width) >> 1, so a 200-pixel-wide image is
      // placed at x 60; the y passed is (240 + height) >> 1.
      GraphicsUtil.drawImage(graphics, buttonImage, 320 - buttonImage.getWidth() >> 1, 240 + buttonImage.getHeight() >> 1, 36);
      leftPanel.nextFrame();
      try {
        switch (flashTimer) {
        case 1: 
          fadeIn = true;
          loadStrings();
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
          hasFocus = false;
          dialogText = ((MIDlet)GloftRF17.instance).getAppProperty("URL-OPERATOR");
          if ((dialogText != null) && (!dialogText.equals("0"))) {
            hasFocus = true;
          }
          
          break;
        case 2: 
        case 3: 
          break;
        case 5: 
          GameObject.initObjects();
          
          break;
        case 7: 
          // Only when a game is already running does this step update the menu and pitch and reset
          // GameState.
          if (gameRunning) {
            updateMenu();
            paintMenu();
            drawPitch();
            GameState.resetAll();
          }
          
          System.gc();
          
          break;
        case 9: 
          loadSprite(5);
          // Right after the sprite loads, object 29's sprite is pointed at the bank entry named by
          // its spriteIndex, and its current animation is set again.
          GameObject.objects[29].sprite = GraphicsUtil.spriteBank[GameObject.objects[29].spriteIndex];
          GameObject.objects[29].setAnimation(GameObject.objects[29].animation, true);
          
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
          setState(12);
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
      paintMenu();
      break;
    case 3: 
      // Sets up the match and moves to the match screen at once. The start sound plays only when
      // playMode is 0, the game is not loaded, menuMode is neither 2 nor 6 and autoPlay2 is off.
      initMatch();
      setState(4);
      if ((playMode == 0) && (!loaded) && (menuMode != 2) && (menuMode != 6) && (!autoPlay2)) {
        if (pendingSfx == 0) {
          if (random(0, 1) == 0) {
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
      elapsedTime3 += 1L;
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
          setState(3);
        }
        
      }
      else if ((isPressed(8192)) && (GameState.mode != 11) && (GameState.mode != 12) && (GameState.mode != 13) && (GameState.mode != 16) && (GameState.mode != 9) && ((GameState.mode != 1) || (GameState.step != 0)) && (GameState.step != 1)) {
        // Outside tutorial mode the same key saves the game and leaves for menu 3. This happens in
        // any GameState.mode except 9, 11, 12, 13 and 16, and never at step 1 or at step 0 of mode
        // 1. A failed save is ignored.
        try {
          saveGame();
        }
        catch (Exception e) {}
        setState(2);
        setMenu(3);
        // While debugEnabled is set, the end of paint adds one to every player's age each frame.
        debugEnabled = true;
        inGame = false;
        return;
      }
      
      if ((menuMode == 6) && (!GameState.messageShown) && (isPressed(8192)) && (GameState.mode == 0)) {
        setState(2);
        setMenu(3);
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
      if ((!GameState.messageShown) && (menuMode == 6) && ((GameState.mode == 0) || ((GameState.mode == 2) && (GameState.step == 5)) || (GameState.mode == 1) || (GameState.mode == 10))) {
        GameState.advance();
        if (screenState == 5) {
          inGame = false;
          return;
        }
      }
      // a tutorial message is on screen: draw the field frozen with the message box over it
      if ((GameState.messageShown) && (screenState != 5)) {
        if (((elapsedTime3 > GameState.messageTime) && (isPressed(8192)) && (GameState.messageId != 416) && (GameState.messageId != 405)) || ((isPressed(8192)) && (menuMode == 6) && ((GameState.messageId == 416) || (GameState.messageId == 405))))
        {
          if (isPressed(8192)) {
            break;
          }
          if (GameState.messageId == 416) {
            menuMode = 0;
            setState(3);
          } else {
            GameState.messageShown = false;
            
            GameState.messageClosedAt = elapsedTime3;
            resetKeys();
          }
        }
        
        // In tutorial mode the view is shifted up 7 pixels, both here and in the normal frame
        // below.
        int offsetY = 0;
        if (menuMode == 6) {
          offsetY = -7;
        }
        
        moveCamera(cameraX2, cameraY2 + offsetY);
        drawUnits();
        drawPitch();
        // The weather overlay is drawn over the pitch: rain for difficulty2 1 and snow for 2.
        if (difficulty2 == 1) {
          drawRain();
        } else if (difficulty2 == 2) {
          drawSnow();
        }
        int softKeys;
        // Lesson 41 gets soft-key set 102; every other lesson gets 101.
        if (GameState.lesson == 41) {
          softKeys = 102;
        } else {
          softKeys = 101;
        }
        drawSoftKeys(softKeys);
        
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
          int lines = lineCount(sa);
          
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
          
          drawPanel(graphics, 0, 121, 320, 84, ba, bg, 0);
          
          drawText(sa, textLeft, textTop + 133, 9, 1, 0, -1);
          
          drawHintIcon(205 - hintOffsetY, 0);
        }
        
        drawHud();
        break;
      }
      // In the normal frame, input, the game step and the camera all run before any drawing, so
      // the picture shows this frame's update.
      handleInput();
      updateGame();
      updateCamera(false);
      // A receiver left in state 0 that is not busy is told to stop.
      if ((Unit.receiver != null) && (Unit.receiver.info.state == 0) && (!Unit.receiver.busy)) {
        Unit.receiver.stop();
      }
      int offsetY = 0;
      if (menuMode == 6) {
        offsetY = -7;
      }
      moveCamera(cameraX2, cameraY2 + offsetY);
      
      // inBattle is true only around the projection and the unit drawing; it is false while the
      // prompt text between them is drawn.
      inBattle = true;
      
      // remember where the controlled unit, the target and the receiver appear on screen
      if ((screenState == 4) && (Unit.controlled != null)) {
        // screenX and screenY are read right after each project call and made relative to the
        // camera. The receiver is tracked only while the home side has nothing selected.
        if (Unit.controlled != null) {
          project(Unit.controlled.worldX, Unit.controlled.worldY, Unit.controlled.worldZ);
          controlledScreenX = (screenX - cameraX2);
          controlledScreenY = (screenY - cameraY2);
        }
        if (GameState.target != null) {
          project(GameState.target.worldX, GameState.target.worldY, GameState.target.worldZ);
          targetScreenX = (screenX - cameraX2);
          targetScreenY = (screenY - cameraY2);
        }
        
        if ((screenState == 4) && (Unit.receiver != null) && (GameState.home.selected == -1)) {
          project(Unit.receiver.worldX, Unit.receiver.worldY, Unit.receiver.worldZ);
          receiverScreenX = (screenX - cameraX2);
          receiverScreenY = (screenY - cameraY2);
        }
      }
      inBattle = false;
      
      // The blinking prompt appears in mode 2, and in mode 1 at step 5, when side is 0. flashTimer
      // % 10 < 5 keeps it visible for five frames out of every ten.
      if (((flashTimer == 1) || (GameState.mode != 0)) && (
        ((GameState.mode == 2) && (GameState.side == 0)) || (
        (GameState.mode == 1) && (GameState.step == 5) && (GameState.side == 0)))) {
        dirty3 = true;
        if (flashTimer % 10 < 5) {
          drawString(graphics, getString(348), 160, 150, 2, 2, 1);
        }
      }
      
      inBattle = true;
      
      drawUnits();
      drawPitch();
      inBattle = false;
      // The hint needs hintVisible and a cursorIndex other than 99. It is never drawn in menuMode
      // 2 or 6. In modes 5, 6 and 7 it is drawn only when GameState.side is not 0.
      if ((hintVisible) && (cursorIndex != 99) && (((GameState.mode == 0) && (menuMode != 5)) || ((GameState.mode <= 7) && (GameState.mode > 0)) || ((GameState.mode == 8) && (GameState.step == 9))) && (menuMode != 2) && (menuMode != 6) && ((GameState.step > 4) || (GameState.phaseTime <= 8)) && ((GameState.mode != 7) && (GameState.mode != 5) && (GameState.mode != 6) || (GameState.side != 0)))
      {
        drawHint();
      }
      
      if (((GameState.mode == 0) || (GameState.mode == 1) || (GameState.mode == 2) || (GameState.step > 5) || (GameState.phaseTime >= 10010)) && (((GameState.step != 0) || (Unit.opponent == null) || (Unit.opponent.info.side == GameState.side)) && (GameState.step != 12)))
      {
        // The selection marker follows the controlled unit. The partner marker follows
        // GameState.target, and only while showHud is on and the mode is neither 5 nor 8.
        GameObject.selectionMarker.drawAt(graphics, cameraX2, cameraY2, Unit.controlled);
        if ((showHud) && (GameState.mode != 8) && (GameState.mode != 5) && (!autoPlay2))
        {
          GameObject.partnerMarker.drawAt(graphics, cameraX2, cameraY2, GameState.target);
        }
      }
      drawHud();
      
      // The power bar runs while aiming (mode 0 with cursorIndex not 99, or freeAim). It also
      // needs a ready controlled unit with no active receiver, or extraTime, and a non-empty
      // allowed range.
      barActive = (((GameState.mode == 0) && (cursorIndex != 99)) || (GameState.freeAim)) && ((((Unit.receiver == null) || (Unit.receiver.info.state == 0)) && (Unit.controlled != null) && (Unit.controlled.isReady())) || extraTime) && (Unit.rangeMin != Unit.rangeMax);
      // In tutorial mode the bar is shown only for lessons 11 and 29.
      if ((menuMode == 6) && (GameState.lesson != 11) && (GameState.lesson != 29)) {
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
        int barW = currentScreen.moduleHeights[2] - 2;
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
        
        GraphicsUtil.setClip(graphics, barBaseY, bannerX_, currentScreen.moduleWidths[2], currentScreen.moduleHeights[2]);
        
        currentScreen.drawModule(graphics, 2, barBaseY, bannerX_, 0);
        
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        
        graphics.setColor(0);
        // Two black fills cover the bar from its inner edge up to the window, and from the
        // window's end to the end of the module. In the example above, offsets 1 to 27 and 85
        // onward are blacked out.
        GraphicsUtil.fillRect(graphics, barBaseY + 1, bannerX_ + 1, left - barBaseY - 1, barW);
        GraphicsUtil.fillRect(graphics, left + gap, bannerX_ + 1, barBaseY + currentScreen.moduleWidths[2] - (left + gap + 1), barW);
        
        byte knobWidth = currentScreen.moduleWidths[4];
        // The marker module is centred on barPosition; a 7-pixel knob is drawn from barPosition -
        // 4.
        currentScreen.drawModule(graphics, 4, barPosition - (knobWidth + 1) / 2, bannerX_, 0);
        
        // The marker stops when Unit.phase is 3 or the controlled unit's action is 4, unless the
        // mode is not 0 and the step is not 10.
        if ((Unit.phase != 3) && ((Unit.controlled == null) || (Unit.controlled.action != 4)) || (GameState.mode != 0) && (GameState.step != 10)) {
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
      
      drawScore();
      // A pending effect is drawn at coinCount, modeParam for one frame in modes 3 to 7, and
      // repaintHud is then cleared.
      if (repaintHud) {
        if ((GameState.mode == 5) || (!GameState.isIdle()))
          hudDirty = true;
        if ((screenState == 4) && ((GameState.mode == 5) || (GameState.mode == 4) || (GameState.mode == 7) || (GameState.mode == 6) || (GameState.mode == 3)))
        {
          GameObject.effect.posX = coinCount;
          GameObject.effect.posY = modeParam;
          repaintHud = false;
          GameObject.effect.draw(graphics, cameraX2, cameraY2);
          GameObject.effect.nextFrame();
        }
      }
      // In mode 0 with cheatEnabled, animation 39 of the effect object is drawn at savedX, savedY
      // every frame.
      if ((GameState.mode == 0) && (cheatEnabled)) {
        GameObject.effect.setAnimation(39, false);
        GameObject.effect.posX = savedX;
        GameObject.effect.posY = savedY;
        GameObject.effect.draw(graphics, cameraX2, cameraY2);
        GameObject.effect.nextFrame();
      }
      graphics.setColor(16711680);
      if ((!GameState.messageShown) && (menuMode == 6) && ((GameState.mode == 0) || ((GameState.mode == 2) && (GameState.step == 5)) || (GameState.mode == 1) || (GameState.mode == 10))) {
        int softKeys;
        // The tutorial soft-key set depends on difficulty: 101 below 2, and 102 otherwise.
        if (difficulty < 2) {
          softKeys = 101;
        } else {
          softKeys = 102;
        }
        drawSoftKeys(softKeys);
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
            hudRenderer.resourceId = 26;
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
            loadStrings();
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
          
          initTeams(false, playMode, saveSlot);
          // falls through
        default: 
          System.gc();Thread.sleep(50L);
          break;
        case 7: 
          System.gc();Thread.sleep(50L);
          loadTeams();
          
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
            setState(2);
            setMenu(nextState);
            dialog.release();
            dialog = null;
            playSound(12);
            gameRunning = false;
            buttonImage = null;
            if (leftPanel != null) {
              leftPanel.sprite.release();
              leftPanel = null;
            }
            System.gc();
            break;
          }
          
          if ((GameState.home != null) && (GameState.home.players[0] != null)) {
            for (int i = 0; i < 11; i++) {
              Unit lg = GameState.home.players[i];
              GameState.away.players[i].cooldown = 0;
              lg.cooldown = 0;
            }
          }
          
          setState(2);
          setMenu(nextState);
          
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
          drawLoading();
        } else if (fatalError) {
          clearScreen(13488317);
          drawProgress();
        } else {
          if (needsClear) {
            clearScreen(13488317);
            needsClear = false;
          }
          drawTipBackground();
          if (nextState == 106) {
            drawTeams(false, false);
          }
          // A cameraMode of -1 means no tip has been chosen yet. The random value picks which
          // string from 321 onward is shown.
          if (cameraMode == -1) {
            cameraMode = ((byte)random(0, 4));
          }
          drawString(graphics, getString(250), 160, 74 + rowOffsets[2] / 2 - 15 + 2, 2, 2, 0);
          graphics.setColor(5265777);
          GraphicsUtil.fillRect(graphics, 80, 74 + rowOffsets[2] / 2 - 15 + 2 + 13, 160, 2);
          
          // random loading tip
          String tip = wrapText(getString(321 + cameraMode), 288);
          // Fewer lines are pushed down 9 pixels each, centring the tip: one line starts at y 88 +
          // 18 + 16 = 122.
          drawText(tip, 160, 88 + (3 - lineCount(tip)) * 9 + 16, 9, 2, 0, -1);
          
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
        
        Unit.turnTimer = 0;
        autoPlay3 = false;
        
        // The values 6 for difficultyIndex and 5 for activeRow mean "pick at random" and are
        // replaced here.
        if (difficultyIndex == 6) {
          difficultyIndex = random(0, 5);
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
            int roll = random(0, 9);
            difficulty2 = (roll != 1 ? roll % 5 == 0 ? 2 : 0 : 1);
            if (difficulty2 == 0) {
              activeRow = 0;
            }
          }
        }
        if (activeRow == 5) {
          activeRow = (random(0, 1) == 0 ? 0 : random(0, 4));
        }
        
        buildIcons();
        
        // The two side labels come from labels3, indexed by currentPair directly when playMode is
        // 0, and through iconIndex otherwise.
        if (playMode == 0) {
          labels4[0] = labels3[currentPair[0]];
          labels4[1] = labels3[currentPair[1]];
        }
        else {
          labels4[0] = labels3[iconIndex[currentPair[0]]];
          labels4[1] = labels3[iconIndex[currentPair[1]]];
        }
        
        moneyAmount = random(1, 5);
        // The score amount depends on the weather: random(20, 30) with none, random(0, 5) with
        // rain and random(6, 19) with snow.
        scoreAmount = (difficulty2 == 0 ? random(20, 30) : difficulty2 == 1 ? random(0, 5) : random(6, 19));
        
        releaseImages();
        setupMatch();
        
        // Copies both team scores and sets the away score on the away team again.
        homeScore = GameState.home.score;
        awayScore = GameState.away.score;
        GameState.away.setScore(awayScore);
        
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
          sprites[1].resourceId = 22;
          fieldWidth = 320;
        } else {
          sprites[1].resourceId = 23;
          fieldWidth = 352;
        }
        // autoPlay switches to the kitSoundPaths entry. The palette comes from the third entry of
        // this difficultyIndex's group in keyMap2.
        sprites[1].load(autoPlay ? kitSoundPaths[difficultyIndex] : menuPaths[difficultyIndex]);
        sprites[1].selectPalette(keyMap2[(difficultyIndex * 3 + 2)]);
        lastHits[1] = (fieldWidth / 16);
        
        break;
      }
      case 10: 
        // blinkState is -1 or 1. With -1 the counter starts at 2; with 1 it starts at the random
        // target of 40 to 60.
        blinkState = (random(0, 9) < 5 ? -1 : 1);
        blinkTarget = random(40, 60);
        blinkCounter = (blinkState == -1 ? 2 : blinkTarget);
        
        break;
      case 13: 
        GraphicsUtil.spriteBank[1].load("/g");
        
        if (groundType == 4) {
          groundType = random(0, 3);
        }
        GraphicsUtil.spriteBank[3].load("/g1");
        
        GameObject.leftIndicator.setAnimation(1, true);
        GameObject.rightIndicator.setAnimation(0, true);
        GraphicsUtil.spriteBank[15].load("/r");
        GraphicsUtil.spriteBank[16].load("/c");
        // The extra bank 14 sprite "/t3" is loaded only when scoreTable marks this difficultyIndex
        // with 1.
        if (scoreTable[difficultyIndex] == 1) {
          GraphicsUtil.spriteBank[14].load("/t3");
        }
        
        GraphicsUtil.spriteBank[11].load("/t1");
        
        // Objects drawn from the reloaded banks 1, 3, 14, 15 and 16 have their current animation
        // set again.
        for (int i = 0; i < GameObject.objectCount; i++)
        {
          if ((GameObject.objects[i].spriteIndex == 3) || (GameObject.objects[i].spriteIndex == 1) || (GameObject.objects[i].spriteIndex == 15) || (GameObject.objects[i].spriteIndex == 16) || (GameObject.objects[i].spriteIndex == 14))
          {
            GameObject.objects[i].setAnimation(GameObject.objects[i].animation, true);
          }
        }
        
        break;
      case 15: 
        if (currentScreen == null) {
          currentScreen = new GraphicsUtil();
        }
        currentScreen.resourceId = 50;
        currentScreen.load("/m7");
        if (sprites[0] == null) {
          sprites[0] = new GraphicsUtil();
        }
        sprites[0].resourceId = 21;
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
        glyphWidths = new short[2580];
        
        GraphicsUtil.spriteBank[1].prepare();
        
        // Colour slot 77 takes the first colour of palette row activeRow from bank 2.
        GraphicsUtil.sharedColors[77] = GraphicsUtil.spriteBank[2].palettes[activeRow][0];
        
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
          int width = readInt(dIn);
          int height = readInt(dIn);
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
            if (((color = readColor(dIn)) & 0xFF000000) == 0) {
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
        
        setCursorFrames(imageData);
        
        setCursor(0, 2);
        
        break;
      }
      case 21: 
        iconImage = loadImage("/m4", 0);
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
          openPack(soundNames[stage]);
          
          dataA[0] = readPackEntry(shotCounts[stage]);
          dataB[0] = readPackEntry(shotCounts[stage] + 2);
          
          closePack();
          
          openPack(soundLayers[stage]);
          
          dataA[1] = readPackEntry(foulCounts[stage]);
          dataB[1] = readPackEntry(foulCounts[stage] + 2);
          
          closePack();
          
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
        
        hintOffsetX = defaultHintX;
        hintOffsetY = defaultHintY;
        
        break;
      case 29: 
        arrowImage = loadImage("/m3", 0);
        
        break;
      case 35: 
        bannerImage = loadImage("/mb", 0);
        
        break;
      case 37: 
        // Three small images are created, and their Graphics are kept and pre-painted once here.
        fieldImage = Image.createImage(28, 42);
        panelImage = Image.createImage(30, 90);
        gaugeImage = Image.createImage(14, 89);
        backGraphics = fieldImage.getGraphics();
        
        barGraphics = panelImage.getGraphics();barGraphics.setClip(0, 0, 30, 90);barGraphics.setColor(6253730);barGraphics.fillRect(0, 0, 30, 90);barGraphics.setColor(14147813);barGraphics.drawLine(0, 89, 29, 89);barGraphics.drawLine(29, 0, 29, 89);
        
        offscreenGraphics = gaugeImage.getGraphics();offscreenGraphics.setClip(0, 0, 14, 89);offscreenGraphics.setColor(16758292);offscreenGraphics.fillRect(0, 0, 14, 4);offscreenGraphics.setColor(15461614);offscreenGraphics.fillRect(0, 4, 14, 89);
        
        backGraphics.setClip(0, 0, 28, 42);drawPanel(backGraphics, 0, 268, 42, 28, 0, 14147813, 1);drawPanel(backGraphics, 0, 0, 42, 28, 0, 14147813, 1);
        
        break;
      case 39: 
        // the first plain match starts with the tutorial
        if ((tutorialCount < 1) && (playMode == 0) && (!loaded) && (menuMode == 0) && (!autoPlay2) && (!tutorialShown)) {
          GameState.matchType = 2;
          menuMode = 6;
          GameState.tutorialIndex = tutorialCount;
          tutorialCount += 1;
          setTutorial(true);
          tutorialShown = true;
        }
        // A loaded game goes straight to match start on screen 3. Otherwise screen 10 waits for
        // key 256.
        if (loaded) {
          menuMode = 0;
          setState(3);
        } else {
          setState(10);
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
      flushScreen();
      break;
    case 8: 
      // Screen 8 draws the dialog animation and a blinking prompt over a strip. Key 256 returns to
      // the menu named by nextState and frees the dialog.
      dialog.selectPalette(0);
      dialog.drawAnimation(graphics, 0, 124, 47, 0, 0, 0);
      
      GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
      
      graphics.setColor(3355443);
      GraphicsUtil.fillRect(graphics, 0, 240 - rowOffsets[2] - 19 + rowHeights[2] - 2, 320, 16);
      
      if (flashTimer % 10 < 5) {
        drawString(graphics, getString(348), 160, 212, 2, 2, 0);
      }
      
      if (isPressed(256)) {
        setState(2);
        setMenu(nextState);
        dialog.release();
        dialog = null;
        
        resetKeys();
      }
      
      break;
    case 10: 
      // Key 256 drops levelData and starts the match through screen 3.
      if (isPressed(256)) {
        levelData = null;
        
        setState(3);
        System.currentTimeMillis();
      }
      
      flushScreen();
      if (flashTimer % 10 < 5) {
        drawString(graphics, getString(348), 160, 222, 2, 2, 0);
        graphics.setColor(16777215);
        GraphicsUtil.fillRect(graphics, 0, 220, 320, 20);
        drawString(graphics, getString(348), 160, 225, 2, 2, 0);
      }
      
      break;
    case 11: 
      clearScreen(0);
      // Shows string 490 until flashTimer passes 36, then moves to screen 13 with both ready flags
      // set.
      if (flashTimer <= 36) {
        drawText(wrapText(getString(490), 280), 160, 100, 9, 2, 0, -1);
        break;
      }
      if (flashTimer > 36) {
        setState(13);
        titleReady = true;
        menuReady = true;
      }
      break;
    case 12: 
      setState(13);
      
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
          finishLoading();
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
          homeOrder = new byte[32];
          awayOrder = new byte[32];
          benchSlots = new byte[12];
          for (byte i = 0; i < 16; i++) {
            homeOrder[i + 16] = i;
            awayOrder[i + 16] = i;
            awayOrder[i] = i;
            homeOrder[i] = i;
          }
          for (byte i = 0; i < 6; i++) {
            benchSlots[i + 6] = -1;
            benchSlots[i] = -1;
          }
          break;
        }
        case 27: 
          if (dialog == null) {
            dialog = new GraphicsUtil();
          }
          // Title-load defaults. difficultyIndex 6 and groundType 4 are the random-choice values
          // that match set-up replaces later.
          dialog.resourceId = 25;
          dialog.load(getString(565));
          setTutorial(false);
          resetOptions();
          roundNumber = 1;
          matchIndex = 0;
          difficultyIndex = 6;
          difficulty2 = 0;
          formation = 2;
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
          setState(5);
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
      drawLoading();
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
          finishLoading();
          resourceIndex = 0;
          flashTimer = 24;
          break;
        case 25: 
          // Screen 14 uses the same sprite loop and then goes to screen 5 with menu 101. Its
          // progress simply rises by one each frame.
          nextState = 101;
          setState(5);
          setMenu(101);
          break;
        default: 
          System.gc();Thread.sleep(50L);
          break;
        }
        loadProgress += 1;
      } catch (Exception e) {}
      drawProgress();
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
        GameState.home.players[i].age += 1L;
        GameState.away.players[i].age += 1L;
      }
    }
    // inGame is cleared before the sound and vibration updates, which run on every frame that
    // reaches the end.
    inGame = false;
    updateSound();
    updateVibration();
  }
}
