/*
 * Keeps the game's screen and progress state in static fields and acts as the canvas that draws
 * it. Paired load/save methods open a named record store, read or write record 1, and create that
 * record from current values when the store is empty. Drawing helpers fill bars, panels and
 * message frames on a fixed 320 by 240 area, and their colours depend on gameState.
 * processSelection runs a two-press row swap, and hideNotify/showNotify save state, reset touch
 * input and arrange a sound replay across visibility changes. Integers in stored records are
 * big-endian through writeInt and readInt.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static String message;

	public static int selectedIndex;

	private static long startTime2;

	private static long elapsedTime3;

	public static int screenState;

	private static Graphics graphics;

	private static boolean dialogShown;

	private static int[] scores;

	private static int[] counters;

	public static boolean loaded;

	public static int gameState;

	private static int scrollOffset;

	private static Image cursorImage;

	private static Image iconImage;

	public static int difficulty;

	private static int previousState;

	/**
	 * Row picked by the first press in processSelection; -1 means no row is picked yet.
	 */
	private static int highlightIndex;

	private static int boardSize;

	private static int animFrames;

	public static byte[] keyMap;

	public static byte[] cellFlags2;

	private static byte[] keyBuffer2;

	private static byte[] keyBuffer22;

	private static int textWidth;

	private static boolean celebrating;

	private static boolean drawBottom;

	private static int clipLeft;

	private static int clipRight;

	private static int bannerX;

	private static int columnCount;

	public static boolean gameRunning;

	private static boolean dirty2;

	private static boolean confirmPending;

	/**
	 * Flag per row at index 11 and above (row minus 11); the value 1 is handled together with
	 * screenGraphics entries whose scrollOffset is 2.
	 */
	private static byte[] benchFlags;

	private static int cash;

	private static boolean isFrozen;

	private static int frameCounter2;

	private static int currentRow;

	private static int cursorOffset;

	private static int dragIndex;

	private static int columnCursor;

	private static int levelIndex;

	private static int activeSide;

	private static int[] currentPair;

	private static boolean inMenu;

	private static int baseIndex;

	private static int levelOffset;

	private static boolean debugEnabled;

	private static boolean aiEnabled;

	/**
	 * Both coordinates are set to -1000 whenever the canvas is hidden or shown, which places any
	 * stale touch far off the 320 by 240 area.
	 */
	private static int touchX;

	private static int touchY;

	private static boolean actionPending;

	private static byte actionState;

	private static InputStream dataStream;

	private static short[] blockStarts;

	static int difficulty2;

	private static int bonusLevel;

	static int difficultyIndex;

	static int cardBudget;

	public static boolean isAutoAim;

	private static boolean isVibrateOn;

	private static boolean hintVisible;

	private static long[] timings;

	public static int lastInput;

	public static int menuMode;

	private static boolean autoPlay;

	private static boolean hasBonus3;

	public static int coinCount2;

	public static int gameMode;

	private static byte[] timeLimits;

	/**
	 * Set in processSelection as timeLimits[levelIndex] multiplied by 60000.
	 */
	private static int timeLimit2;

	private static byte[][] cellStats;

	private static byte[] iconIndex;

	private static int consecutiveWins;

	private static int cellCount;

	public static int gameMode2;

	private static int saveSlot;

	private static boolean hasBonus5;

	private static RecordStore recordStore;

	private static byte[] pathCells;

	private static int cursorSlot;

	public static int difficultyLevel;

	/**
	 * Flat record for the "game_sav" store: bytes 0-281 mirror savedState, 282 is lastSlot,
	 * 283-292 are pageMapping, 293 is difficultyLevel, 294-296 are option flags, 297-303 are mode
	 * and level values, and 310-311 are two more flags.
	 */
	private static byte[] saveData;

	private static byte[] savedState;

	private static int lastSlot;

	/**
	 * Ten bytes holding two entries per slot (marker, icon), so slots 0 to 4 fit.
	 */
	private static byte[] pageMapping;

	/**
	 * Five groups of 11 values, one group per team/side offset computed in syncRedCards and
	 * getCardCost.
	 */
	private static int[] cellFlags;

	private static boolean canvasHidden;

	private boolean resumePending = false;

	private int resumeScreen;

	/**
	 * Eight bits mirrored one byte per bit in the "lockachieve" store.
	 */
	private static int unlockMask2;

	private static RecordStore altRecordStore;

	private static int fillColor;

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
			keys[i] = readShortAt(cellStats[i], 5);
		}

		for (i = 0; i < 2; ++i) {
			for (int j = i == 0 ? 0 : 16; j < half + (i == 0 ? 0 : 16); ++j) {
				for (int k = j + 1; k < half + (i == 0 ? 0 : 10); ++k) {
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
			if (pathCells[i] == currentPair[0]) {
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
						// The bytes at 310 and 311 are not read back; whenever a record exists and
						// debugEnabled is false, both flags are set to true.
						autoPlay = true;
						hasBonus3 = true;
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
		pageMapping[(slot << 1) + 1] = iconIndex[currentPair[0]];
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
				// team's group before writing the record.
				for (int i = 0; i < 11; i++) {
					cellFlags[i + offset * 11] =
							GameState.mainMenuSelection.screenGraphics[i].scrollOffset;
					writeInt(buffer, ((i << 2) + offset * 11), cellFlags[i + offset * 11]);
				}
				recordStore.setRecord(1, buffer, 0, buffer.length);
			} else if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, buffer, 0);
				for (int i = 0; i < 11; i++) {
					cellFlags[i + offset * 11] = readInt(buffer, ((i << 2) + offset * 11));
				}

			} else {
				// Empty store: the cached group is written out and added as record 1, so the first
				// call in load mode seeds the store.
				for (int i = 0; i < 11; i++) {
					writeInt(buffer, ((i << 2) + offset * 11), cellFlags[i + offset * 11]);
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
		touchX = touchY = -1000;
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
		touchX = touchY = -1000;
		if (actionState == 0) {
			actionPending = false;
		}

		canvasHidden = false;
		// Input state is cleared on every show, and aiEnabled is set so the AI side resumes
		// straight away.
		resetState();
		aiEnabled = true;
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
			GraphicsUtil.drawBox(graphics, 0, 0, 200, 20);
			GraphicsUtil.drawBox(graphics, 0, 0, 320, 240);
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
			icon.draw(graphics, frame, x + iconX, y + iconY, 0 | (flip ? 2 : 0), 0, 0);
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
			icon.draw(graphics, subCol, left + iconX, x + iconY, 0, 0, 0);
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
		if (isKeyPressed(256)) {
			if (highlightIndex == -1) {
				playSound(3);
				highlightIndex = currentRow;
			} else if (highlightIndex != currentRow) {
				playSound(3);
				boolean swapped = false;
				// In debug mode a swap is refused when either row is below 11 and has scrollOffset
				// 2, or when the current row is a bench row flagged 1.
				if (debugEnabled && (currentRow < 11
						&& GameState.mainMenuSelection.screenGraphics[currentRow].scrollOffset == 2 || highlightIndex < 11
						&& GameState.mainMenuSelection.screenGraphics[highlightIndex].scrollOffset == 2)) {
					return;
				}

				if (debugEnabled && currentRow >= 11 && benchFlags[currentRow - 11] == 1) {
					return;
				}

				boolean allowed = true;
				// In gameMode2 1, or 2 with debug, a flagged bench row cannot trade places with a
				// row below 11.
				if (gameMode2 == 1 || gameMode2 == 2 && debugEnabled) {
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
					swapped = swapUnits(activeSide, highlightIndex, currentRow);
				}

				// After a swap between a row below 11 and a bench row, the 2 marker and the bench
				// flag move together: a marked row hands its mark to the bench slot (saved at
				// once), and a flagged bench slot hands it back.
				if (swapped && (gameMode2 == 1 || gameMode2 == 2) && !debugEnabled) {
					if (highlightIndex < 11) {
						if (currentRow >= 11) {
							if (GameState.mainMenuSelection.screenGraphics[highlightIndex].scrollOffset == 2) {
								benchFlags[currentRow - 11] = 1;
								GameState.mainMenuSelection.screenGraphics[highlightIndex].scrollOffset = 0;
								syncRedCards(true, gameMode2, saveSlot);
							} else if (benchFlags[currentRow - 11] == 1) {
								benchFlags[currentRow - 11] = 0;
								GameState.mainMenuSelection.screenGraphics[highlightIndex].scrollOffset = 2;
							}
						}
					} else if (highlightIndex >= 11) {
						if (GameState.mainMenuSelection.screenGraphics[currentRow].scrollOffset == 2) {
							benchFlags[highlightIndex - 11] = 1;
							GameState.mainMenuSelection.screenGraphics[currentRow].scrollOffset = 0;
						} else if (benchFlags[highlightIndex - 11] == 1) {
							benchFlags[highlightIndex - 11] = 0;
							GameState.mainMenuSelection.screenGraphics[currentRow].scrollOffset = 2;
						}
					}
				}

				if (swapped && scores != null) {
					if (highlightIndex < 11 && currentRow >= 11) {
						if (keyMap[highlightIndex] > 10) {
							// A bench score takes the swapped-in entry's pitchIndex clamped to
							// 0-99, but only when its keyMap value is above 10; 120 becomes 99,
							// anything else becomes 0.
							scores[currentRow - 11] = clamp(
									GameState.mainMenuSelection.screenGraphics[highlightIndex].pitchIndex,
									0, 99);
						} else {
							scores[currentRow - 11] = 0;
						}
					} else if (highlightIndex >= 11 && currentRow < 11) {
						if (keyMap[currentRow] > 10) {
							scores[highlightIndex - 11] = clamp(
									GameState.mainMenuSelection.screenGraphics[currentRow].pitchIndex,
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
				aiEnabled = true;
			}

			aiEnabled = true;
			return;
		}

		// Without key 256 the red-card group for the current mode and slot is reloaded so the
		// confirm check sees stored markers.
		syncRedCards(false, gameMode2, saveSlot);
		boolean hasSelectedCard = false;

		for (int i = 0; i < 11; i++) {
			if (GameState.mainMenuSelection.screenGraphics[i].scrollOffset == 2) {
				hasSelectedCard = true;
				break;
			}
		}

		// A marker on any of the first 11 rows keeps the screen for confirmation, but only in
		// gameMode2 1 or 2 and with debug off.
		confirmPending = hasSelectedCard && !debugEnabled && (gameMode2 == 1 || gameMode2 == 2);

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

}
