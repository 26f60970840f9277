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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static String message;

	private static int menuIndex;

	private static int kickStrength;

	public static int selectedIndex;

	public static int screenY;

	public static long startTime;

	private static long startTime2;

	public static long elapsedTime;

	private static long elapsedTime2;

	private static long elapsedTime3;

	public static int screenState;

	private static boolean dirty3;

	private static GameObject leftPanel;

	private static Graphics graphics;

	private static boolean inGame;

	private static int fadeStep;

	private static int bannerTimer;

	public static boolean soundOn;

	private static int[] frameHeights;

	private static int[] scores;

	private static byte[][] layoutGrid;

	private static byte[] dataBuffer;

	private static int[] counters;

	private static int actionMode;

	public static int gameState;

	public static int nextState;

	private static Image buttonImage;

	private static Image iconImage;

	private static Graphics barGraphics;

	public static int difficulty;

	public static int activeSide2;

	private static byte[] keyBuffer2;

	private static boolean celebrating;

	private static boolean drawBottom;

	private static boolean dirty;

	private static int[][] animFrames2;

	private static int confirmIndex;

	private static boolean hintShown;

	private static int cash;

	private static boolean menuOpen;

	private static int currentRow;

	private static int[] bonusOrder;

	private static boolean inMenu;

	private static int pointsEarned;

	static boolean autoPlay2;

	private static boolean debugEnabled;

	private static int[] indexMap;

	public static boolean isGameRunning;

	public static boolean cheatEnabled;

	private static int horizonY;

	/**
	 * Touch-down point in screen coordinates; pointerReleased sets it to -1000, so touchedIn fails
	 * for every box until the next press.
	 */
	private static int touchX;

	private static int touchY;

	/**
	 * Last release point; handleTouch decides taps from this, not from the press point.
	 */
	private static int lastX;

	private static int lastY;

	private static boolean actionPending;

	private static int aiMinX;

	private static int aiMinY;

	private static int dragX;

	private static int dragY;

	private static int touchFrames;

	private static int frameCount;

	private static byte actionState;

	private static int canvasWidth;

	private static boolean gameWon;

	private static boolean altIcon;

	private static boolean tiebreak;

	/**
	 * Set to the milliseconds between the last two releases, and zeroed by a drag while
	 * screenState is 4.
	 */
	private static long lastRedrawTime;

	private static long lastReleaseTime;

	/**
	 * First visible row of the list window kept by scrollToCursor; cameraZ keeps the cursor row
	 * from the previous call.
	 */
	private static int cameraX;

	private static int cameraZ;

	private static boolean altPressed;

	private static int fadeLevel;

	public static int gameMode3;

	public static int mapId;

	public static int subMapId;

	public static int menuMode;

	public static short[][] cardCounts;

	private static byte[] stateBytes;

	public static byte[] tileData2;

	public static int coinCount2;

	public static int gameMode;

	private static int cellCount;

	public static int playMode;

	private static boolean flagB;

	private static int filledCount;

	private static int difficulty2;

	private static boolean hasBonus5;

	private static int bonusA;

	private static int bonusB;

	public static boolean mirrored;

	public static int turnCounter;

	private static boolean hasScore;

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
		if (canAdvance()) {
			for (int slot = 0; slot < 16; ++slot) {
				// The loop counts to 16, but only slots 0 to 10 are touched, so screenGraphics
				// needs just 11 entries.
				if (slot < 11 && Match.mainMenuSelection.screenGraphics[slot].scrollOffset == 1) {
					Match.mainMenuSelection.screenGraphics[slot].scrollOffset = 0;
				}
			}
			if (hasScore) {
				// Payout: 200 if the main side has more elapsedTicks than the rival, 50 if fewer,
				// 100 on a tie; for example 3 against 1 adds 200 to cash.
				if (Match.mainMenuSelection.elapsedTicks > Match.rival.elapsedTicks) {
					pointsEarned = 200;
				} else if (Match.mainMenuSelection.elapsedTicks < Match.rival.elapsedTicks) {
					pointsEarned = 50;
				} else {
					pointsEarned = 100;
				}
				cash += pointsEarned;
				syncCashPack(true);
			}
			if (playMode == 1 || playMode == 2) {
				syncRedCards(true, playMode, difficulty2);
			}
			menuOpen = true;
			// In gameState 139 the reset and all achievement checks are skipped.
			if (gameState != 139) {
				reset();
				// The card-count row comes from activeTeamIndex when mirrored and from screenState
				// otherwise.
				if (!autoPlay2 && cardCounts[mirrored ? Match.activeTeamIndex : Match.screenState][4] == 0) {
					unlockAchievement(1);
				}
				if (gameMode == 5 && isLeading() && !autoPlay2) {
					unlockAchievement(0);
				}
				// With elapsedTicks 2 and 1, lastEntry is 18 and entries 0 to 18 are read at
				// entry*6+1 and entry*6+2, so stateBytes must hold at least 111 bytes.
				int lastEntry = 6 * (Match.mainMenuSelection.elapsedTicks + Match.rival.elapsedTicks);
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
			Match.paused = 0;
			Match.lastTapTime = 0;
			Match.mainMenuSelection.hud = true;
			Match.rival.hud = false;
			activeSide2 = -1;
			Match.setState(8, Match.lastTapTime, 101120, 0);
		} else if (gameMode3 == 1) {
			setScreen(106);
			setScreenState(2);
		} else {
			// lastTapTime toggles between 0 and 1 and both hud flags flip, handing the next round
			// to the other side.
			Match.lastTapTime = 1 - Match.lastTapTime;
			Match.mainMenuSelection.hud = !Match.mainMenuSelection.hud;
			Match.rival.hud = !Match.rival.hud;
			Match.setState(2, Match.lastTapTime, 0, 1536);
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
				if (Match.mainMenuSelection.elapsedTicks + bonusA > Match.rival.elapsedTicks + bonusB) {
					return true;
				}
			} else if (Match.mainMenuSelection.elapsedTicks > Match.rival.elapsedTicks) {
				return true;
			}
		} else {
			// With bonuses, a tie in the totals is broken by the side's own ticks against the
			// other's bonus: main 2 plus bonusA 1 against rival 1 plus bonusB 2 ties at 3, and
			// when not mirrored 2 > 2 fails, so the result is false.
			if (!hasBonus5 && Match.mainMenuSelection.elapsedTicks > Match.rival.elapsedTicks || hasBonus5
					&& (Match.mainMenuSelection.elapsedTicks + bonusA > Match.rival.elapsedTicks + bonusB || Match.mainMenuSelection.elapsedTicks
							+ bonusA == Match.rival.elapsedTicks + bonusB && (mirrored && bonusA > Match.rival.elapsedTicks || !mirrored
							&& Match.mainMenuSelection.elapsedTicks > bonusB))) {
				return true;
			}
		}
		return false;
	}

	private boolean handleTouch() {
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
					if (touchedIn(closeX, 0, 37, 37)) {
						altPressed = false;
						altIcon = true;
						cheatEnabled = false;
					} else if (releasedIn(closeX, 0, 37, 37)) {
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
						if (touchedIn(0, 207, 105, 33)) {
							altPressed = true;
							altIcon = true;
						} else if (touchedIn(215, 207, 105, 33)) {
							tiebreak = true;
						}
						if (releasedIn(0, 207, 105, 33)) {
							Match.unitCounts = false;
							if (difficulty >= 2) {
								playSound(3);
								reset();
								nextState = 101;
								Match.unitCounts = true;
								inGame = false;
								return true;
							}
							menuMode = 0;
							setScreenState(3);
						} else if (releasedIn(215, 207, 105, 33) && Match.lastKey != 41) {
							if (!Match.unitCounts) {
								Match.unitCounts = true;
								keyPressed(-7);
							} else {
								playSound(3);
							}
							if (!Match.unitCounts && menuMode == 6
									&& (Match.mapId == 0 || Match.mapId == 2 && Match.subMapId == 5 || Match.mapId == 1 || Match.mapId == 10)) {
								Match.advance();
								if (screenState == 5) {
									inGame = false;
									return true;
								}
							}
							// A new game starts only if screenState did not become 5 during
							// advance and either time passed timeLimit with lastAction not 416 or
							// 405, or menu mode 6 ended on one of those actions.
							if (Match.unitCounts && screenState != 5
									&& (startTime > Match.timeLimit && Match.lastAction != 416 && Match.lastAction != 405 || menuMode == 6
											&& (Match.lastAction == 416 || Match.lastAction == 405))) {
								if (Match.lastAction == 416) {
									menuMode = 0;
									setScreenState(3);
								} else {
									Match.unitCounts = false;
									Match.fieldPolyX = startTime;
									startNewGame();
								}
							}
						}
					}
				}
			} else if (gameState != 103 && drawBottom) {
				if (screenState != 4 && gameState != 3 && gameState != 124 && gameState != 101 && gameState != 50) {
					int buttonY = 240 - menuIndex;
					if (touchedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
						altIcon = true;
					} else if (releasedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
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
				if (touchedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
					altIcon = true;
				} else if (releasedIn(rightX, buttonY, buttonWidth, buttonHeight)) {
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
					if (touchedIn(0, 0, buttonWidth, buttonHeight)) {
						tiebreak = true;
					} else if (releasedIn(0, 0, buttonWidth, buttonHeight)) {
						if (!inMenu) {
							playSound(3);
						}
						keyPressed(-7);
						return true;
					}
				}
			} else if ((filledCount >= cellCount || !flagB) && screenState != 4) {
				if (touchedIn(0, 0, buttonWidth, buttonHeight)) {
					tiebreak = true;
				} else if (releasedIn(0, 0, buttonWidth, buttonHeight) && celebrating) {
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
				if (Match.mapId == 1 && Match.subMapId == 0 && screenState == 4 && menuMode != 6 && releasedIn(0, 35, 320, 205)) {
					keyPressed(-6);
				}
				boolean hintVisible = false;
				if (hintShown) {
					hintVisible = true;
				}
				// The boxes below are strict, so a release exactly at y 205 falls in neither the
				// upper nor the lower area.
				if (!hintVisible && celebrating && screenState == 2 && gameState == 50 && releasedIn(0, 205, 320, 205)) {
					updateTouchHistory();
					dirty3 = true;
				}
				if (!hintVisible && celebrating && screenState == 2 && gameState == 50 && releasedIn(0, 0, 320, 205)) {
					updateTouchHistory();
					dirty3 = true;
					keyPressed(-7);
				}
				if (celebrating && Match.mapId == 16 && screenState == 4 && releasedIn(0, 35, 320, 205)) {
					dirty3 = true;
					keyPressed(-7);
					updateTouchHistory();
				}
				return false;
			}
		}
	}

	// true if the release point lies inside the given box
	private static boolean releasedIn(int x, int y, int width, int height) {
		return inRegion(lastX, lastY, x, y, x + width, y + height);
	}

	private static boolean inBox(int px, int py, int x, int y, int width, int height) {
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
	private static boolean touchedIn(int x, int y, int width, int height) {
		return inRegion(touchX, touchY, x, y, x + width, y + height);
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
			if (!handleTouch()) {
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
		if (screenState == 4 && Unit.offscreenGraphics != null) {
			lastRedrawTime = 0L;
		}
	}

	protected final void pointerPressed(int x, int y) {
		int rotatedX = y;
		// For example, a device press at (40, 100) becomes screen point (100, 200).
		int rotatedY = 240 - x;
		touchX = rotatedX;
		touchY = rotatedY;
		// The press also seeds aiMinX and aiMinY and restarts touchFrames and fadeLevel at 0 for
		// the new hold.
		aiMinX = rotatedX;
		aiMinY = rotatedY;
		touchFrames = 0;
		fadeLevel = 0;
	}

	protected final void pointerReleased(int x, int y) {
		// Releases at 1000 and 1300 ms leave lastRedrawTime at 300.
		lastRedrawTime = System.currentTimeMillis() - lastReleaseTime;
		lastReleaseTime = System.currentTimeMillis();
		int rotatedX = y;
		int rotatedY = 240 - x;
		touchX = -1000;
		touchY = -1000;
		dragY = -1000;
		dragX = -1000;
		touchFrames = 0;
		fadeLevel = 0;
		lastX = rotatedX;
		lastY = rotatedY;
		// The pending horizonY value goes to keyReleased, then -256 is stored in its place.
		keyReleased(horizonY);
		horizonY = -256;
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

}
