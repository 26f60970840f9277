/*
 * Keeps a whole tournament in static fields and draws it on a 320×240 canvas: a scrolling ranking
 * table, the group standings and the knockout bracket. It also saves and loads that state, plus
 * nine unlock flags, through MIDP record stores. For league play it builds a round-robin table,
 * lists the next round's pairings with the player's opponent, and adds each round's results to the
 * standings. The drawing methods need graphics to be set first. schedule must be allocated before
 * it is built, and it must be built before fixtures or standings use it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static String message;
	public static int gameMode;
	private static long startTime;
	private static long lastTime;
	private static int frameCounter;
	private static Graphics graphics;
	private static int cursorX;
	private static int cursorY;
	private static int cursorDepth;
	public static byte[] resourceData;
	private static int layoutLeft;
	private static int layoutTop;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutStep;
	private static int layoutMargin;
	private static int layoutIndex;
	private static String statusText;
	private static int softKeyTextId;
	private static int blinkCounter;
	private static int groupIndex;
	private static int scrollOffset;
	private static int timeSettingIndex;
	private static int[] currentMatch;
	private static int menuPage;
	public static int gameScene;
	private static int previousScene;
	private static boolean scrollUpActive;
	private static boolean scrollDownActive;
	private static InputStream resourceStream;
	static int[] valueTable;
	private static byte[] playerData;
	private static String[] teamNames;
	public static int difficulty;
	private static byte[] matchMinutes;
	private static int matchDuration;
	private static byte[][] teamStats;
	private static byte[] bracket;
	private static short[] bracketLayout;
	private static byte[] teamIds;
	private static byte[] savedFlags;
	private static short[][][] rankings;
	private static short[] teamRecords;
	private static short[] teamScores;
	private static short[] playerRecords;
	private static int round;
	private static int rankingCategory;
	private static int selectedTeam;
	private static byte[] fixtures;
	private static int matchIndex;
	private static byte savedOption;
	private static boolean progressFlag;
	private static int teamCount;
	public static int competitionType;
	private static int bracketView;
	private static int gameType;
	private static boolean bonusEnabled;
	private static int resumeStep;
	private static int resumeSubStep;
	private static int unlockFlags;
	public static boolean playerIsHome;
	private static RecordStore recordStore;
	private static byte[] saveBuffer;
	private static boolean saveLoaded;
	private static byte[][] schedule;
	private static byte[] scheduleBuffer;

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
		Resources.interfaceSprites.sprite.drawFrame(graphics, upFrame, 0, 70, 52, 0, 0);
		int downFrame = 77;
		if (scrollDownActive) {
			downFrame = 78;
		}
		Resources.interfaceSprites.sprite.drawFrame(graphics, downFrame, 0, 70, 200, 0, 0);
		// rankingCategory is 1-based, so category 1 takes text 247 and row set 0 of rankings.
		String[] headers = { getText(241), getText(243), getText(247 + rankingCategory - 1) };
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
				drawTeamIcon(graphics, teamIds[groupIndex * groupOffset + team], 30, 60 + row * 18 + 8);
				drawText(graphics, teamNames[teamIds[groupIndex * groupOffset + team]], 56, 63 + row * 18 + 8, 2, 1, 0);
			}
			drawText(graphics, "" + (row + 1 + scrollOffset), 127, y + 6, 2, 2, 0);
			byte teamId = teamIds[groupIndex * groupOffset + team];
			int player = rankings[rankingCategory - 1][row + scrollOffset][1] & 0xff;
			// Player records are 11 bytes each, 16 per team, from offset 1380; team 2, player 3
			// gives 1380 + 35 × 11 = 1765. A name id comes first, then a byte whose high nibble
			// goes to getPlayerName.
			int offset = 1380 + ((teamId << 4) + player) * 11;
			short nameId = readShort(playerData, offset);
			offset += 2;
			drawText(graphics, "" + getPlayerName(nameId, (playerData[offset] & 0xff) >> 4), 199, y + 6, 2, 2, 0);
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
		int count = competitionType == 1 ? 4 : teamCount >> 1;
		byte[] order = new byte[count];
		for (int i = 0; i < count; i++) {
			order[i] = (byte) i;
		}
		byte[] points = new byte[count];
		short[] goalDiff = new short[count];
		for (int i = 0; i < count; i++) {
			points[i] = teamStats[groupIndex * count + i][1];
			goalDiff[i] = readShort(teamStats[groupIndex * count + i], 5);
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
		int frames = Resources.animationSprites.sprite.getFrameCount(20);
		Resources.animationSprites.sprite.drawFrame(graphics, 20, frameCounter % frames, 5, 147, 0, 0);
		Resources.animationSprites.sprite.drawFrame(graphics, 17, 0, 78, 149, 0, 0);
		// 65 + groupIndex makes the group letter: 'A' for group 0, 'B' for group 1.
		drawText(graphics, getText(gameType > 2 ? 29 : 206) + " " + (char) (65 + groupIndex), 45,
				55, 2, 1, 1);
		drawLabelBar(160, 49, 125, 1, 1);
		graphics.setColor(0);
		// Column headers use texts 201–205 at x 147 to 267; i = 0 is skipped so the first column
		// has no header.
		for (int i = 0; i < 6; i++) {
			if (i != 0) {
				drawText(graphics, getText(i + 200), 117 + i * 30, 55, 2, 2, 1);
			}
		}
		// scroll so that the selected team is visible
		if (competitionType == 2 && blinkCounter == 1) {
			// Runs only while blinkCounter equals 1 and moves the view to the selected team's
			// sorted position.
			for (int i = 0; i < count; i++) {
				if (selectedTeam == order[i]) {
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
				drawTeamIcon(graphics, teamIds[groupIndex * count + order[row + scrollOffset]], 67, y - 4);
			}
			// Team names are left out once round passes 14 with gameType above 4; icons are still
			// drawn.
			if ((round <= 14 || gameType <= 4)
					&& (groupIndex * count + order[row + scrollOffset] != selectedTeam || blinkCounter % 10 < 5)) {
				drawText(graphics, teamNames[teamIds[groupIndex * count + order[row + scrollOffset]]], 93, y - 2, 2, 1, 1);
			}
			drawText(graphics, "" + (row + 1 + scrollOffset), 45, y - 2, 2, 2, 1);
			// Columns 1–4 print single bytes of the team's stats. Bytes 5–6 hold a short and are
			// printed separately.
			for (int column = 1; column < 5; column++) {
				drawText(graphics, "" + teamStats[groupIndex * count + order[row + scrollOffset]][column], 117 + column * 30,
						y - 2, 2, 2, 1);
			}
			short diff = readShort(teamStats[groupIndex * count + order[row + scrollOffset]], 5);
			drawText(graphics, "" + diff, 267, y - 2, 2, 2, 1);
		}
		// Arrows appear when more teams exist than the four visible rows.
		if (count > 8 || gameType == 4) {
			drawScrollArrows(160, 113, 90, 0);
		}
	}

	// Draws the knockout bracket with the team names on both sides
	private static void drawBracket() {
		GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
		fillBox(1, 25, 318, 169, 5659773);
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
			drawText(graphics, teamNames[teamIds[bracket[(view << 4) + i]]], leftX - 18, y + 3, 2, 1, 1);
			if (bracket[(view << 4) + i] != currentMatch[0] || blinkCounter % 10 < 5) {
				drawTeamIcon(graphics, teamIds[bracket[(view << 4) + i]], leftX + 10, y);
			}
			int rightX = 259 - view * 10;
			GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
			drawText(graphics, teamNames[teamIds[bracket[(view << 4) + i + 8 / (view + 1)]]], rightX - 1, y + 3, 2, 1, 1);
			if (bracket[(view << 4) + i + 8 / (view + 1)] != currentMatch[0] || blinkCounter % 10 < 5) {
				drawTeamIcon(graphics, teamIds[bracket[(view << 4) + i + 8 / (view + 1)]], rightX - 30, y);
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
		Resources.interfaceSprites.sprite.drawFrame(graphics, 55, 0, 160, 61, 0, 0);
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
		}
	}

	private static boolean isUnlocked(int id) {
		// Ids 43–51 map to flag bits 0–8, so id 45 checks bit 2; any other id is locked.
		if (id >= 43 && id < 52 && (unlockFlags & 1 << id - 43) != 0) {
			return true;
		}
		return false;
	}

	// Serializes the tournament state into the save buffer
	private static void fillSaveBuffer() {
		// The 426-byte layout holds the header in bytes 0–2, then stats 3–258 (32 × 8), bracket
		// 259–290, settings 291–292, team ids 293–324, flags 325–339, and three short tables from
		// 340, 372 and 404.
		saveBuffer[0] = (byte) round;
		saveBuffer[1] = (byte) selectedTeam;
		saveBuffer[2] = (byte) teamCount;
		for (int i = 0; i < 32; i++) {
			System.arraycopy(teamStats[i], 0, saveBuffer, 3 + (i << 3), 8);
		}
		System.arraycopy(bracket, 0, saveBuffer, 259, 32);
		saveBuffer[291] = (byte) timeSettingIndex;
		saveBuffer[292] = (byte) difficulty;
		for (int i = 0; i < 32; i++) {
			saveBuffer[i + 293] = teamIds[i];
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
	private static void accessSaveData(boolean save, String storeName) {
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
						System.arraycopy(saveBuffer, 3 + (i << 3), teamStats[i], 0, 8);
					}
					System.arraycopy(saveBuffer, 259, bracket, 0, 32);
					timeSettingIndex = saveBuffer[291];
					// Stored in milliseconds: a 5-minute setting gives 300000.
					matchDuration = matchMinutes[timeSettingIndex] * 60 * 1000;
					difficulty = saveBuffer[292];
					for (int i = 0; i < 32; i++) {
						teamIds[i] = saveBuffer[i + 293];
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
				teamStats[i][j] = 0;
			}
		}
	}

	private static void clearTeamIds() {
		for (int i = 0; i < teamCount; i++) {
			// −1 marks a slot with no team assigned.
			teamIds[i] = -1;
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
		loadOpponent(1, teamIds[currentMatch[1]], 0);
	}

	// Adds the results of the current round to the standings
	private static void updateStandings() {
		matchIndex = 0;
		int size = teamCount >> 1;
		for (int group = 0; group < 2; group++) {
			int base = group == 0 ? 0 : 16;
			for (int home = 0; home < size; home++) {
				for (int away = 0; away < size; away++) {
					// Takes the matches whose round equals round, while prepareFixtures lists
					// round + 1, so round must be advanced after play before this is called.
					if (schedule[home][away] == round) {
						byte result = matchResult(home + base, away + base);
						// Result 3 is a home win and 2 a draw; other results count as an away win.
						// With 5 − result and result + 1, a home win adds to home column 2 and
						// away column 4, a draw to column 3 for both, and result 1 to home column
						// 4 and away column 2.
						teamStats[home + base][5 - result]++;
						teamStats[away + base][result + 1]++;
						// 3 points for a win, 1 each for a draw
						if (result == 3) {
							teamStats[home + base][1] += 3;
						} else if (result == 2) {
							teamStats[home + base][1]++;
							teamStats[away + base][1]++;
						} else {
							teamStats[away + base][1] += 3;
						}
					}
				}
			}
		}
	}
}
