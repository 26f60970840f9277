/*
 * Draws several menu screens for a 320x240 canvas: an option list with on/off values, a seven-row
 * slot list, a two-tab main menu that hands off to the slot or entry list, a nine-row entry list
 * with a confirm overlay, and a framed prompt screen that moves to the next state on soft-key
 * input. The screens share static state. needsRedraw asks for a one-time repaint of the backdrop
 * and is then cleared, cameraX is the first visible row, currentRow is the selected row, and
 * colorTable is rebuilt on each call with the string ids for the rows. Each screen draws first and
 * then calls handleInput, so input for a frame is handled after that frame is painted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static String message;
	public static int resultValue;
	private static long startTime;
	private static long lastFrameTime;
	private static long elapsedTime;
	private static Graphics graphics;
	private static boolean fadeIn;
	private static boolean cheatMode;
	private static boolean hasBonus;
	private static boolean playerTurn;
	private static boolean loss;
	public static boolean soundOn;
	private static boolean isRunning;
	private static int[] frameOffsets;
	private static GameObject spriteBank;
	private static byte[] dataBuffer;
	private static int boardIndex;
	private static int[] counters;
	public static int currentState;
	private static int itemCount;
	private static boolean hasSave;
	private static Image cursorImage;
	private static boolean audioReady;
	private static int gameState;
	private static String playerName;
	private static int bannerX;
	private static int returnState;
	private static byte highlightFlag;
	private static int fouledPlayer;
	private static int confirmState;
	private static int confirmIndex;
	private static String commentary;
	private static int lastScorer;
	private static int bonusPoints;
	private static boolean exitRequested;
	/**
	 * Absolute index of the selected row, not its on-screen position.
	 */
	private static int currentRow;
	private static int levelIndex;
	private static boolean inMenu;
	private static boolean clearBackground;
	static boolean gameOver;
	private static int levelOffset;
	private static boolean debugEnabled;
	/**
	 * When set, the next draw call repaints the backdrop and fill behind the menu and then resets
	 * this flag to false.
	 */
	private static boolean needsRedraw;
	/**
	 * Rebuilt by each menu draw. Its entries are string ids for getString, and its length is the
	 * number of rows.
	 */
	private static int[] colorTable;
	private static boolean actionPending;
	private static byte actionState;
	private static int itemTotal;
	private static boolean upArrowHighlight;
	private static boolean downArrowHighlight;
	private static byte confirmFlag;
	/**
	 * Index of the first visible row. The screens draw rows from here onward, so row cameraX
	 * appears at the top.
	 */
	private static int cameraX;
	private static boolean needsUpdate;
	private static GraphicsUtil[] sprites;
	static int cardBudget;
	public static boolean isAutoAim;
	private static boolean isVibrateOn;
	private static boolean hintVisible;
	private static byte[] hashA;
	public static int menuMode;
	static String[] characterNames;
	private static boolean autoPlay;
	private static boolean hasBonus3;
	/**
	 * Per-level values that drawPrompt multiplies by 60 * 1000 to get timeLimit2 in milliseconds.
	 */
	private static byte[] timeLimits;
	private static int timeLimit2;
	private static boolean isFirstRound;
	private static boolean isSecondRound;
	public static int gameMode2;
	private static int saveSlot;
	/**
	 * When bit i is set, slot row i gets an extra sprite from GraphicsUtil.images[5].
	 */
	private static int unlockMask2;
	private static int menuChoice;
	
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
			drawSlotWithIcon(j1, 220, 30, 45, 25, 0, 657, -183, 10, GameObject.ballPanel.graphics, 125, 10, 0, false);
			drawLineColor(265, 30, 265, 55, j1);
			drawLineColor(220, 55, 265, 55, j1);
		}
		for(int l = 0, k2 = cameraX; k2 < j; k2++)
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
				drawMarker(218, (j2 + 1) - 5, 32, 1, 0);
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
		if(needsRedraw)
			needsRedraw = false;
		drawBanner(getString(286), 26);
		drawMessage(getString(33), true, false);
		drawScrollBar(j, k);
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
		GameObject.ballPanel.graphics.drawSprite(graphics, 138, 255, 0, 0, 0, 0);
		drawText(graphics, new StringBuffer().append(" ").append(bonusPoints).toString(), 310, 10, 2, 20, 1);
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
		GameObject.ballPanel.graphics.drawImage(graphics, l, 0, 160, 52, 0, 0);
		l = 77;
		if(downArrowHighlight)
			l = 78;
		GameObject.ballPanel.graphics.drawImage(graphics, l, 0, 160, 183, 0, 0);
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
					GraphicsUtil.images[5].drawSprite(graphics, 160, 19, 80 + slot * 28, 0, 0, 0);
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
				drawTextInBox(s3, 40, 120, 240, 27, 2);
			} else
				drawSlotSmall(0x78A0D0, 40, 120, 240, 50, header, 120, 10);
			drawSlot(j1, 125, 147, 70, 18, 0, -1, 10, 10);
			drawText(graphics, getString(494), 160, 151, 2, 2, 1);
		}
		if(needsRedraw)
			needsRedraw = false;
		drawScrollBar(4, 7);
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
				drawSlotWithIcon(k1, 20, 33, 0, 0, 0, colorTable[i], 17, 3, GameObject.ballPanel.graphics, j1, 8, 0, false);
				break;

			case 1: // '\001'
				drawIconAt(k1, 172, 33, 90, colorTable[i], 20, -5, GameObject.ballPanel.graphics, j1, 11, 0);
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
		drawScrollBar(colorTable.length, colorTable.length);
		handleInput();
	}
	
	/**
	 * Lists 9 entries whose ids run from 43 to 51. Each entry has a pointer, an optional extra
	 * sprite and a name, and an overlay with a confirm button is drawn while inMenu is set.
	 */
	private static void drawEntryList()
	{
		colorTable = new int[9];
		GameObject.ballPanel.graphics.drawSprite(graphics, 138, 255, 0, 0, 0, 0);
		drawText(graphics, new StringBuffer().append(" ").append(bonusPoints).toString(), 310, 10, 2, 20, 1);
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
			GameObject.ballPanel.graphics.drawImage(graphics, l, 0, 160, 52, 0, 0);
			l = 77;
			if(downArrowHighlight)
				l = 78;
			GameObject.ballPanel.graphics.drawImage(graphics, l, 0, 160, 183, 0, 0);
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
						GraphicsUtil.images[5].drawSprite(graphics, 160, 20, j1 + 12, 0, 0, 0);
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
						GameObject.ballPanel.graphics.drawImage(graphics, 63, 0, 205, j1 - 2, 0, 0);
						if(i == currentRow && actionPending)
							if(inMenu)
								flag = false;
							else
								flag = true;
						if(flag)
							GameObject.ballPanel.graphics.drawImage(graphics, 59, 0, 205, j1 - 2, 0, 0);
						int i2;
						// Sprite 128 marks the selected row while an action is pending, and sprite
						// 127 is used otherwise.
						if(currentRow == i && actionPending)
							i2 = 128;
						else
							i2 = 127;
						GameObject.elapsedTicks.graphics.drawImage(graphics, i2, 0, 250, j1 + 8, 0, 0);
					}
				}
				slot++;
			}

			if(needsRedraw)
				needsRedraw = false;
			drawBanner(getString(286), 26);
		}
		drawScrollBar(4, 9);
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
			drawCenteredText(wrapText(getString(689), 310), 160, 102, 9, 2, 0, -1);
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
				drawWrappedText(getString(311 + itemCount), 160, 96, hashA[2], 3, 1, -1, false, true);
			else
			if(gameOver)
				drawWrappedText(fitted, 14, 65 + k, hashA[2], 1, 0, -1, false, true);
			else
				drawWrappedText(fitted, 14, (65 - 10) + k, hashA[2], 1, 0, -1, false, true);
		}
		drawBanner("", 26);
		boolean showCursor = true;
		// The cursor is hidden when state 123 was reached from state 113.
		if(currentState == 123 && returnState == 113)
			showCursor = false;
		if(gameOver)
			drawMessage(getString(497), showCursor, true);
		else
			drawMessage(getString(308 + (!hasSave && !audioReady ? 0 : 1)), showCursor, true);
		// On confirm, slots 2 and 4 use boardIndex 2 and go to state 103. The exception is slot 4
		// with no save, which uses boardIndex 0 and goes to state 114.
		if(isCursorFrame(8448))
		{
			if(saveSlot == 2 || saveSlot == 4)
			{
				boardIndex = 2;
				if(!hasSave && saveSlot == 4)
				{
					boardIndex = 0;
					setState(114);
				} else
				{
					setState(103);
				}
			} else
			{
				boardIndex = 0;
				setState(103);
			}
			// A cardBudget of 4 is replaced by randomRange(0, 3).
			if(cardBudget == 4)
				cardBudget = randomRange(0, 3);
			// For example, a level value of 3 gives 3 * 60 * 1000 = 180000 ms.
			timeLimit2 = timeLimits[levelIndex] * 60 * 1000;
			if(gameMode2 == 0)
				isSecondRound = isFirstRound = levelOffset == 0;
			if(hasSave || audioReady)
				gameState = 123;
		} else
		if(isCursorFrame(4096))
		{
			// On back, an audioReady prompt clears the flag. It goes to state 129 with a repaint
			// when entered from state 139 or shown as state 123, and otherwise it returns to
			// returnState.
			if(audioReady)
			{
				if(returnState == 139 || currentState == 123)
				{
					audioReady = false;
					setState(129);
					needsRedraw = true;
				} else
				{
					audioReady = false;
					setState(returnState);
				}
			} else
			if(gameMode2 == 0 || gameOver && !exitRequested)
				setState(101);
			else
				setState(114);
		}
	}
	
}
