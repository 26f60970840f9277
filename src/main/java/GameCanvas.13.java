/*
 * Screen-state controller for a two-team match game, with all state held in static fields shared
 * with Team, Unit, GameObject and Effect. setScreen is the central transition: it records the
 * screen being left, resets cursors and timers, then runs the setup for the target screen. That
 * setup covers filling the team-selection grid, deleting or writing saves, and tallying goals,
 * assists and ratings after a match. initLevel calls resetBoards, then places units and objects
 * for a new match according to matchType, practiceMode, demoMode and pitchTypes[pitchIndex]. reset
 * clears per-round unit states, and canAdvance decides whether play may move past phases 2 and 4.
 * Callers must set competitionType, saveSlot, matchType and chosenTeams before entering the
 * screens that read them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one game state, and it persists across screen
 * changes.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static String infoText;
   private static int timerValue;
   public static int anchorX;
   public static int anchorY;
   private static int tickCount;
   private static long startTime;
   private static long lastFrameTime;
   private static long frameDelay;
   public static int viewState;
   private static boolean resumed;
   private static Graphics graphics;
   public static boolean paused;
   private static byte[] buffer;
   private static int[] matchCounters;
   /**
    * Copied row by row into teamGrid when saveSlot is 0; rows may be shorter than teamGrid rows,
    * and the remaining cells are then set to -1.
    */
   private static byte[][] defaultGrid;
   private static int gridRow;
   private static int gridColumn;
   private static int gridGroup;
   private static int savedGroup;
   private static int displayGroup;
   private static int selectionMode;
   private static int[] offsets;
   private static byte[] inputBuffer;
   private static final byte[] lookupTable;
   public static boolean practiceMode;
   public static int gameState;
   public static int menuCursor;
   private static boolean soundEnabled;
   private static int scrollOffset;
   private static Image backgroundImage;
   private static Image logoImage;
   private static Image iconImage;
   public static int difficulty;
   private static boolean keyPressed;
   private static int menuItemCount;
   private static String title;
   private static int saveStatus;
   private static int saveProgress;
   public static byte[] saveData;
   public static int selectedUnit;
   private static int panelOffset;
   private static boolean loading;
   private static int loadStep;
   private static int textVisibleCount;
   private static boolean menuOpen;
   private static boolean dialogOpen;
   private static String messageText;
   private static boolean confirmPending;
   private static int transitionTimer;
   private static boolean inAnimation;
   private static boolean redrawNeeded;
   private static int pageIndex;
   private static int spriteVisible;
   private static int previousState;
   private static boolean vibrationOn;
   private static int homeVariant;
   private static int awayVariant;
   private static byte[] roundResults;
   private static int resultPage;
   private static int currentOption;
   private static int currentRow;
   private static int menuScroll;
   private static int frameCount;
   private static int currentColumn;
   private static int blinkTimer;
   private static int durationIndex;
   private static int activeSlot;
   /**
    * Index 0 holds the player's or home team and index 1 the opponent; screen 104 maps both
    * through teamSlots.
    */
   private static int[] chosenTeams;
   private static int textScroll;
   static boolean demoMode;
   private static int bannerState;
   public static int progressValue;
   private static int selectedFrameIndex;
   private static boolean autoPlay;
   private static boolean refreshScreen;
   private static int savedX;
   private static int savedY;
   public static boolean highlightOn;
   private static boolean shouldReloadMenu;
   private static int loadState;
   public static int matchPhase;
   public static int roundIndex;
   private static int replayFrame;
   private static long matchTime;
   private static long pauseTime;
   private static boolean inTransition;
   protected static int cameraX;
   protected static int cameraY;
   private static Effect[] effects;
   static int pitchIndex;
   static int[] pitchTypes;
   public static int[] eventSlots;
   public static boolean eventPending;
   public static int eventTimer;
   public static int eventType;
   public static boolean eventShown;
   public static int matchType;
   public static short[][] teamStats;
   private static int goalCount;
   /**
    * Six bytes per goal, with goalCount valid entries. Byte 0 is the scoring side (0 means teamA)
    * and must equal byte 2 to count. Byte 1 is the scorer's unit index. Byte 5 is the assister,
    * where -1 or 0 means no assist.
    */
   private static byte[] goalLog;
   private static String[] menuLines;
   public static String[][] playerNames;
   private static byte[] kitColors;
   public static int nextScene;
   /**
    * Indexed by durationIndex; half of the entry is the divisor in the rating formula, so an entry
    * below 2 makes that divisor zero.
    */
   private static byte[] matchDurations;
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
   private static int menuTimer;
   private static int savedPosition;
   private static boolean unsavedChanges;
   public static int competitionType;
   private static boolean stateFlag;
   private static int teamMorale;
   private static int roundCounter;
   private static int saveSlot;
   private static boolean twoLegged;
   private static int previousScoreA;
   private static int previousScoreB;
   public static boolean playerIsHome;
   private static boolean continueAvailable;
   private static int lastPosition;
   private static int pendingEntry;
   private static byte[] entryTeams;
   /**
    * Holds 11 flags per block with block offsets 0 to 4, so it needs at least 55 entries.
    */
   private static int[] cellFlags;
   private static boolean matchStarted;
   /**
    * Rows are groups; a cell is read at column + row * 5, and -1 marks an empty cell.
    */
   private static byte[][] teamGrid;
   private static byte[][] altGrid;
   private static int menuAnim;
   private static int playerTeamSlot;
   private static int randomGroup;

   public static void setScreen(int nextScreen) {
      // The 30 ms sleep runs before the sound is stopped; any exception from either call is
      // swallowed.
      if (autoPlay && gameState == 120 && nextScreen == 3 && isSoundPlaying() && nextScene == 16) {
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
      refreshScreen = true;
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

         stateFlag = false;
         if (competitionType != 0 || demoMode) {
            gridRow = 0;
         }

         // Runs for friendlies (competitionType 0) and demos. The inner test holds only when
         // demoMode is set, because otherwise competitionType is 0 here, so gridColumn is reset
         // only in demo mode.
         if (competitionType == 0 || demoMode) {
            if (competitionType != 0 || demoMode) {
               gridColumn = 0;
            }

            // pick a random opponent that is neither the player's team nor already taken
            int[] teams = chosenTeams;
            int excluded = teamAt(playerTeamSlot);
            byte candidate;
            // candidate starts at -1, which forces at least one random group pick. Each pass reads
            // the cell at gridColumn + gridRow * 5 of gridGroup. The loop repeats while that cell
            // is empty, is the player's team or is already used. It ends only once some group
            // yields a usable team at that cell.
            for (candidate = -1; candidate == -1 || candidate == excluded || isTeamUsed(candidate); candidate = teamGrid[gridGroup][gridColumn + gridRow * 5]) {
               selectGroup(randomGroup = randomRange(0, 9));
            }

            teams[1] = candidate;
            chosenTeams[0] = teamAt(playerTeamSlot);
            selectionMode = 3;
         } else if (saveSlot != 2 && saveSlot != 4) {
            if (saveSlot == 0) {
               for (int i = 0; i < defaultGrid.length; i++) {
                  for (int j = 0; j < defaultGrid[i].length; j++) {
                     teamGrid[i][j] = defaultGrid[i][j];
                  }
               }

               // Padding with -1 keeps cells from an earlier, longer copy out of the grid.
               for (int i = 0; i < teamGrid.length; i++) {
                  for (int j = defaultGrid[i].length; j < teamGrid[i].length; j++) {
                     teamGrid[i][j] = -1;
                  }
               }

               gridColumn = 0;
               selectionMode = 1;
            } else if (saveSlot == 3) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     teamGrid[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < teamGrid.length; i++) {
                  for (int j = altGrid[i].length; j < teamGrid[i].length; j++) {
                     teamGrid[i][j] = -1;
                  }
               }

               gridColumn = 0;
               selectionMode = 1;
            } else if (saveSlot == 1) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     teamGrid[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < teamGrid.length; i++) {
                  for (int j = altGrid[i].length; j < teamGrid[i].length; j++) {
                     teamGrid[i][j] = -1;
                  }
               }

               gridColumn = 0;
               selectionMode = 0;
            }
         } else {
            for (int i = 0; i < altGrid.length; i++) {
               for (int j = 0; j < altGrid[i].length; j++) {
                  teamGrid[i][j] = altGrid[i][j];
               }
            }

            for (int i = 0; i < teamGrid.length; i++) {
               for (int j = altGrid[i].length; j < teamGrid[i].length; j++) {
                  teamGrid[i][j] = -1;
               }
            }

            gridColumn = 2;
            selectionMode = 3;
         }

         if (competitionType != 0) {
            savedGroup = gridGroup;
            displayGroup = gridGroup;
         }

         activeSlot = 0;
         // Any saveSlot other than 0 reloads altGrid here. That includes the -1 set on screen 101,
         // so friendlies also select from altGrid.
         if (practiceMode) {
            if (saveSlot != 0) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     teamGrid[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < teamGrid.length; i++) {
                  for (int j = altGrid[i].length; j < teamGrid[i].length; j++) {
                     teamGrid[i][j] = -1;
                  }
               }
            }

            // Practice mode makes slot 1 active and assigns no side here.
            activeSlot = 1;
         } else {
            if (saveSlot != 0) {
               for (int i = 0; i < altGrid.length; i++) {
                  for (int j = 0; j < altGrid[i].length; j++) {
                     teamGrid[i][j] = altGrid[i][j];
                  }
               }

               for (int i = 0; i < teamGrid.length; i++) {
                  for (int j = altGrid[i].length; j < teamGrid[i].length; j++) {
                     teamGrid[i][j] = -1;
                  }
               }
            }

            // A non-demo competition sets both chosen teams to the team under the cursor, and side
            // 0 is then assigned that team with variant 0.
            if (competitionType != 0 && !demoMode) {
               chosenTeams[0] = chosenTeams[1] = teamGrid[gridGroup][gridColumn + gridRow * 5];
            }

            assignSide(activeSlot, chosenTeams[0], 0);
         }
      } else if (nextScreen == 112) {
         // Deletes the save store for the current slot; a failure such as a missing store is
         // ignored.
         try {
            RecordStore.deleteRecordStore("cl_sav" + saveSlot);
         } catch (Exception ex) {
         }
      } else if (nextScreen == 106 && matchPhase != 1) {
         startMusic(12);
         // The post-match tally is skipped when matchPhase is 1.
         resultPage = 0;

         // tally goals and assists from the goal log (six bytes per goal)
         int count = goalCount;
         for (int i = 0; i < count; i++) {
            // A goal is credited only when byte 0 equals byte 2 and both the scorer and assister
            // indices are below 11. Side 0 credits teamA and any other side credits teamB. Because
            // assister 0 is treated as no assist, unit 0 never gains an assist.
            if (goalLog[i * 6] == goalLog[i * 6 + 2] && goalLog[i * 6 + 1] < 11 && goalLog[i * 6 + 5] < 11) {
               if (goalLog[i * 6] == 0) {
                  // Season totals advance only in a competition. Goals for and per-unit season
                  // goals and assists come from teamA goals; teamB goals only add to goals
                  // against.
                  if (competitionType != 0) {
                     seasonGoalsFor++;
                     seasonGoals[goalLog[i * 6 + 1]]++;
                     if (goalLog[i * 6 + 5] != -1 && goalLog[i * 6 + 5] != 0) {
                        seasonAssists[goalLog[i * 6 + 5]]++;
                     }
                  }

                  Team.teamA.units[goalLog[i * 6 + 1]].goals++;
                  if (goalLog[i * 6 + 5] != -1 && goalLog[i * 6 + 5] != 0) {
                     Team.teamA.units[goalLog[i * 6 + 5]].assists++;
                  }
               } else {
                  if (competitionType != 0) {
                     seasonGoalsAgainst++;
                  }

                  Team.teamB.units[goalLog[i * 6 + 1]].goals++;
                  if (goalLog[i * 6 + 5] != -1 && goalLog[i * 6 + 5] != 0) {
                     Team.teamB.units[goalLog[i * 6 + 5]].assists++;
                  }
               }
            }
         }

         // rate each player between 3 and 10
         for (int team = 0; team < 2; team++) {
            for (int block = 0; block < 11; block++) {
               Team teamObj = team == 0 ? Team.teamA : Team.teamB;
               // The rating uses integer division throughout and is clamped to 3..10 below.
               // Example: an entry of 20 gives timeRange 10. Then statA 60 gives 60/30 = 2, statB
               // 40 gives 40/40 = 1, statC 20 gives 20/20 = 1, one goal gives 1, no assists give
               // 0, and a teamA win adds 1. The total 6+2+1+1+1+0+1 = 12 is clamped to 10.
               int timeRange = matchDurations[durationIndex] / 2;
               teamObj.units[block].rating = 6
                     + 0 / (timeRange * 3)
                     + teamObj.units[block].statA / (timeRange * 3)
                     + teamObj.units[block].statB / (timeRange << 2)
                     + teamObj.units[block].statC / (timeRange << 1)
                     + (teamObj.units[block].goals + 1) / 2
                     + (teamObj.units[block].assists + 1) / 2
                     + (teamObj == Team.teamA ? 1 : -1) * (Team.teamA.score > Team.teamB.score ? 1 : (Team.teamA.score < Team.teamB.score ? -1 : 0));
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
         teamMorale = 6 + (Team.teamA.score > Team.teamB.score ? 1 : (Team.teamA.score < Team.teamB.score ? -1 : 0));
      } else if (nextScreen != 114 && nextScreen != 126) {
         // Returning to screen 101 restores friendly defaults: no save slot (-1), home side 0,
         // fresh 2x16 name table, and no games played.
         if (nextScreen == 101) {
            practiceMode = false;
            playerNames = null;
            playerNames = new String[2][16];
            currentRow = 0;
            demoMode = false;
            competitionType = 0;
            saveSlot = -1;
            Team.homeSide = 0;
            Team.awaySide = 1;
            continueAvailable = false;
            gamesPlayed = 0;
            matchType = 0;
            menuScroll = 0;
            scrollOffset = 0;
         } else if (nextScreen == 146) {
            backgroundImage = null;
            iconImage = null;
            currentRow = 0;
            demoMode = false;
            competitionType = 0;
            Team.homeSide = 0;
            Team.awaySide = 1;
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
               Effect.start(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
            } else {
               currentRow = pendingEntry;
               assignSide(0, entryTeams[(currentRow << 1) + 1], 0);
            }
         } else if (nextScreen == 104 && competitionType != 0) {
            homeVariant = 0;
            awayVariant = 0;
            assignSide(0, teamSlots[chosenTeams[0]], homeVariant);
            assignSide(1, teamSlots[chosenTeams[1]], awayVariant);
            if (kitColors[0] == kitColors[1]) {
               awayVariant = 1;
               assignSide(1, teamSlots[chosenTeams[1]], 1);
            }
         } else if (nextScreen == 110) {
            unsavedChanges = false;
            updateRecordStore(false, "cl_sav" + saveSlot);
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
            refreshScreen = true;
         }
      } else {
         // Screens 114 and 126 restore the cursor; 114 first saves with a true flag unless
         // gamesPlayed is 7 and saveSlot is at most 2.
         if (nextScreen == 114 && (gamesPlayed != 7 || saveSlot > 2)) {
            updateRecordStore(true, "cl_sav" + saveSlot);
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

         refreshMenu();
         menuTimer = 0;
      }

      if (nextScreen == 119) {
         title = wrapText(getString(319), 260);
      }

      // On screen 121 the panel offset is 133 with autoPlay and 100 without it.
      if (gameState == 121) {
         if (autoPlay) {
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
         chosenTeams[0] = teamGrid[randomRange(0, 3)][randomRange(0, 24)];
         chosenTeams[1] = teamGrid[randomRange(0, 3)][randomRange(0, 24)];
      } while (chosenTeams[0] == chosenTeams[1]
         || isTeamUsed(chosenTeams[0])
         || isTeamUsed(chosenTeams[1])
         || chosenTeams[0] == -1
         || chosenTeams[1] == -1);

      assignSide(0, chosenTeams[0], 0);
      assignSide(1, chosenTeams[1], 1);
      awayVariant = 1;
      if (kitColors[0] == kitColors[1]) {
         awayVariant = 0;
         assignSide(1, chosenTeams[1], 0);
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
            if (Team.teamA.units[i].state == 2) {
               Team.teamA.units[i].state = 0;
            }
         }
      }
   }

   private static void setFlag(boolean value) {
      stateFlag = value;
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
      Team.teamA.kind = 0;
      Team.teamB.kind = 1;
      // matchType 3 makes both teams kind 1, and matchType 2 restores teamA's last position from
      // savedX and savedY.
      if (matchType == 3) {
         Team.teamA.kind = 1;
      } else if (matchType == 2) {
         Team.teamA.lastX = savedX;
         Team.teamA.lastY = savedY;
      }

      Team.sideIndex = Team.homeSide = playerIsHome ? 0 : 1;
      Team.awaySide = 1 - Team.homeSide;
      Team.teamA.isHuman = playerIsHome;
      Team.teamB.isHuman = !playerIsHome;
      Team.matchOver = false;
      Team.turnCount = 0;

      for (int i = 0; i < 12; i++) {
         teamStats[0][i] = 0;
         teamStats[1][i] = 0;
      }

      // The previous scores are captured before zeroing, because canAdvance compares two-legged
      // results against them.
      previousScoreA = Team.teamA.score;
      previousScoreB = Team.teamB.score;
      Team.teamA.score = 0;
      Team.teamB.score = 0;
      goalCount = 0;
      Team.cheatState = null;
      Team.titleText = null;
      Unit.ownerSlot = null;
      Team.winnerIndex = -1;

      // Every unit of both teams has its value, its state via reset() and its lastTick cleared.
      for (int i = 0; i < 2; i++) {
         for (int j = 0; j < 11; j++) {
            Team.teams[i].units[j].setValue(0);
            Team.teams[i].units[j].reset();
            Team.teams[i].units[j].lastTick = 0;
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
         Team.teams[i].counterA = 0;
         Team.teams[i].counterB = 0;
      }

      Team.lockTeams = false;
      Team.bonusLevel = difficulty < 2 ? -2 : -1;
      if (matchType == 4) {
         GameObject.setPosition(83968, 0);
         enableView(true);
         Team.focusIndex = 0;
      } else {
         if (matchType != 2 && matchType != 6) {
            Team.resetAll();
            Team.focusIndex = -1;
            Team.focusIndex2 = -1;
            // Practice mode releases the sprite sheet image and requests garbage collection before
            // spawning two units.
            if (practiceMode) {
               if (GameObject.spriteSheet != null && GameObject.spriteSheet.image != null) {
                  GameObject.spriteSheet.image.release();
               }

               System.gc();
               Team.spawnUnits(2, Team.sideIndex, 0, 1536);
            } else if (!demoMode) {
               setView(true, 598, 140, 0, -1);
               enableView(true);
               setViewMode(0, 2);
               Team.spawnUnits(11, Team.sideIndex, 0, 1536);
               GameObject.setPosition(0, 0);
            } else {
               Team.kickoffDone = false;
               Team.goalTimer = 0;
               moveCamera(100352, 0, 0);
               setView(true, anchorX, anchorY, 0, -1);
               enableView(true);
            }

            // Both teams' first 11 units get start positions and a speed tier chosen by whether
            // the current pitch type is 0. The home/away split follows playerIsHome.
            for (int i = 0; i < 11; i++) {
               Unit home = playerIsHome ? Team.teamA.units[i] : Team.teamB.units[i];
               home.posX = pitchTypes[pitchIndex] == 0 ? -1280 : 1280;
               home.posY = pitchTypes[pitchIndex] == 0 ? -106496 : -103936;
               home.speedTier = pitchTypes[pitchIndex] == 0 ? 4 : 5;
               home.setActive(true);
               home.isHidden = false;
               Unit away = playerIsHome ? Team.teamB.units[i] : Team.teamA.units[i];
               away.posX = pitchTypes[pitchIndex] == 0 ? 1280 : 3840;
               away.posY = pitchTypes[pitchIndex] == 0 ? -106496 : -103936;
               away.speedTier = pitchTypes[pitchIndex] == 0 ? 4 : 5;
               away.setActive(true);
               away.isHidden = false;
            }
         } else if (competitionType == 1 && saveSlot == 0) {
            Team.spawnUnits(2, 0, 0, 1536);
         } else {
            Team.spawnUnits(2, Team.sideIndex, 0, 1536);
         }

         matchPhase = 0;
         initPositions();
         updateLayout();
         GameObject first = GameObject.objectA;
         first.setFrame(pitchTypes[pitchIndex] == 0 ? 2 : 3, false);
         first.posX = pitchTypes[pitchIndex] == 0 ? -8960 : -147968;
         first.posY = pitchTypes[pitchIndex] == 0 ? -89088 : -75776;
         // targetX and targetY are read after moveCamera, so each object takes anchorX and anchorY
         // as they stand after its own call.
         moveCamera(first.posX, first.posY, 0);
         first.targetX = anchorX;
         first.targetY = anchorY;
         GameObject second = GameObject.objectB;
         second.setFrame(pitchTypes[pitchIndex] == 0 ? 0 : 1, false);
         second.posX = pitchTypes[pitchIndex] == 0 ? 7680 : -133888;
         second.posY = pitchTypes[pitchIndex] == 0 ? -89088 : -91136;
         moveCamera(second.posX, second.posY, 0);
         second.targetX = anchorX;
         second.targetY = anchorY;
      }

      // Demo mode overrides the set-up above: phase 99, teamA human, side 0, and eight spawned
      // units.
      if (demoMode) {
         matchPhase = 99;
         Team.phase = 0;
         Team.sideIndex = 0;
         Team.teamA.isHuman = true;
         Team.teamB.isHuman = false;
         GameObject.setPosition(100352, 256);
         enableView(true);
         Team.spawnUnits(8, Team.sideIndex, 100608, 1024);
      }

      eventTimer = 0;
      eventType = 0;
      eventShown = false;
      eventPending = false;
      // Clears every fourth eventSlots entry (indices 0 to 36), so the array needs at least 37
      // entries.
      if ((matchType == 0 || matchType == 3) && !demoMode && !practiceMode) {
         for (int i = 0; i < 10; i++) {
            eventSlots[i << 2] = -1;
         }

         for (int i = 0; i < 11; i++) {
            Team.teamA.units[i].lastScorer = -1;
            Team.teamB.units[i].lastScorer = -1;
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
      Unit.lastUpdate = 0L;
      Unit.pendingCount = 0;
      if (competitionType == 1 || competitionType == 2) {
         for (int i = 0; i < 5; i++) {
            roundResults[i] = 0;
         }
      }

      for (int i = 0; i < 16; i++) {
         clearSlot(0, i);
         if (i < 11) {
            // Outside competition types 1 and 2, both teams' unit states are zeroed. Inside them,
            // teamA units keep any state other than 1, while teamB units are always zeroed.
            if (competitionType != 1 && competitionType != 2) {
               Unit unit = Team.teamA.units[i];
               Team.teamB.units[i].state = 0;
               unit.state = 0;
            } else {
               if (Team.teamA.units[i].state == 1) {
                  Team.teamA.units[i].state = 0;
               }

               Team.teamB.units[i].state = 0;
            }

            Team.teamA.units[i].setValue(0);
            Team.teamB.units[i].setValue(0);
         }
      }

      selectedUnit = -1;
      roundIndex = 0;
      replayFrame = 0;
   }

   /**
    * Phases 2 and 4 pass when their tie check is off, or when a single-leg match is not level. In
    * a two-legged tie they pass only when this score is not the mirror of the previous one.
    * Example: after a previous 2-1 (teamA 2, teamB 1), a teamB 2 to teamA 1 result returns false.
    * Phases 99 and 100 always pass, and any other phase returns false.
    */
   public static boolean canAdvance() {
      boolean result = false;
      if (matchPhase == 2) {
         result = !tieCheckPhase2 || Team.teamA.score != Team.teamB.score && !twoLegged || twoLegged && (Team.teamB.score != previousScoreA || Team.teamA.score != previousScoreB);
      } else if (matchPhase == 4) {
         result = !tieCheckPhase4 || Team.teamA.score != Team.teamB.score && !twoLegged || twoLegged && (Team.teamB.score != previousScoreA || Team.teamA.score != previousScoreB);
      } else if (matchPhase == 99) {
         result = true;
      } else if (matchPhase == 100) {
         result = true;
      }

      return result;
   }
}
