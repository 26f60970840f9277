/*
 * Builds and draws layered background scenery and moving particle effects, all from static state
 * shared across calls. buildFrames must run first: it turns eight ARGB pixel sources into
 * palette-indexed banks and a shaded pair of 12x4 tiles per palette color. startScroll then fills
 * two 56x25 grids from one bank and its partner. Each call of fillCache reveals the next bank into
 * those grids at random, up to 30 cells at a time, and switches banks after a deadline.
 * drawBankCells walks a grid along isometric step vectors to draw the tiles, while three particle
 * methods reuse the same edge arrays for dots and short lines.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static String statusText;
	private static int initialValue = 23;
	private static int offsetY;
	private static int kickStrength;
	private static int lastSelection;
	public static int selectedIndex;
	public static int screenY;
	private static int cursorIndex;
	/**
	 * Clock compared against the seed and gameSeed deadlines.
	 */
	private static long startTime;
	private static long startTime2;
	private static Graphics graphics;
	public static int gameState;
	private static GraphicsUtil currentScreen;
	private static Image cursorImage;
	private static StringBuffer logBuffer;
	protected static int cameraX2;
	protected static int cameraY2;
	private static Graphics offscreenGraphics2;
	/**
	 * Two tile layers indexed by row*180+column; 255 marks an empty cell.
	 */
	private static byte[][] dataA;
	/**
	 * Two transform bits per cell of dataA, four cells per byte, with the first cell in the top
	 * bits.
	 */
	private static byte[][] dataB;
	private static GraphicsUtil[] sprites;
	/**
	 * Eight banks of palette indices, -1 for transparent, each ending in a three-byte trailer of
	 * width, height and type; bank i pairs with bank i+4 or i-4.
	 */
	private static byte[][] heightMap;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	/**
	 * Time on the startTime scale after which fillCache may reveal the next bank.
	 */
	private static long seed;
	private static int heightMapWidth;
	private static int heightMapHeight;
	/**
	 * 56x25 grids indexed x+y*56, holding a palette index per cell or -1; A is filled from the
	 * current bank and B from its partner.
	 */
	private static byte[] frameDataA;
	private static byte[] frameDataB;
	/**
	 * Queues of cells still to reveal, each packed as (x << 8) | y; queuedA and queuedB count the
	 * live entries.
	 */
	private static short[] frameHeightMap;
	private static short[] frameHeightMapB;
	private static int queuedA;
	private static int queuedB;
	private static int minTick;
	private static int tickStep;
	/**
	 * Two 12x4 tiles per palette color, at indices 2c and 2c+1.
	 */
	private static Image[] isometricFrames;
	/**
	 * Template for a 24x4 shaded tile: each pixel names an entry of startTicks, which holds a
	 * brightness out of 256 or -1 for transparent. buildFrames drops both, so it can run only
	 * once.
	 */
	private static int[] cellColorMap;
	private static int[] startTicks;
	/**
	 * Deadline on the startTime scale before pickTile sets a new player target.
	 */
	private static long gameSeed;
	/**
	 * x, y pairs: point n sits at 2n and 2n+1.
	 */
	private static short[] pathPoints;
	/**
	 * Particle state shared by the effect methods: x, y, vertical speed, horizontal drift, and an
	 * RGB color in edgeWeights2. updateParticles treats positions as screen coordinates;
	 * drawLeaves and drawStreaks treat them as world coordinates.
	 */
	private static short[] edgeStarts;
	private static short[] edgeEnds;
	private static byte[] edgeFlags;
	private static byte[] edgeColors;
	private static int windOffset;
	private static int windTimer;
	private static int[] edgeWeights2;
	private static boolean needsLayoutRefresh;
	/**
	 * Number of particles drawLeaves moves; drawStreaks uses half of it.
	 */
	private static int blinkCounter;
	public static int cursorSteps;
	public static int cursorLimit;
	private static int lastSelection2;
	private static boolean blink;
	private static int stepsLeft;
	private static Random random;

	// Draws both 16x16 tile layers of the given cell range into the wrapping offscreen buffer.
	private static void drawCells(int startCol, int startRow, int endCol, int endRow) {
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
						offscreenGraphics2.drawRegion(sprites[cr].frames[sprites[cr].frameIndex()][fVal], 0, 0, 16, 16, fx, spx, spy, 0);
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
		int[] isometricPixels = new int[cellColorMap.length];
		Image[] isometricTiles = isometricFrames = new Image[paletteCount << 1];
		// Each palette color scales the template: red and blue are multiplied together under one
		// mask, green under another, and alpha is forced opaque. Color 0xFFFF8040 at brightness
		// 128 gives 0xFF7F4020.
		for (int f = 0; f < paletteCount; f++) {
			int ci = paletteArray[f];
			int[] cp = isometricPixels;
			int amt;
			for (int i = 0; i < cp.length; i++)
				if ((amt = startTicks[cellColorMap[i]]) != -1)
					cp[i] = -16777216 | ((ci & 16711935) * amt >> 8) & 16711935 | ((ci & 65280) * amt >> 8) & 65280;
				else
					cp[i] = 0;
			// cp has cellColorMap's length and must hold at least 24*4 values; the 24-pixel strip
			// is cut into two 12-pixel tiles.
			Image sprite = Image.createRGBImage(cp, 24, 4, true);
			for (int i = 0; i < 2; i++)
				isometricTiles[(f << 1) + i] = Image.createImage(sprite, i * 12, 0, 12, 4, 0);
		}
		cellColorMap = null;
		startTicks = null;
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
							GraphicsUtil.drawImagePart(graphics, isometricFrames[((bc & 255) << 1) + 1], x, rowY2, 20);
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
			if (GameData.stage > 11 || cameraY2 + 240 >= 393) {
				int pathStart;
				int pathCount;
				if (GameData.stage == 11) {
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
				Scene.player.targetX = pathPoints[rndVal << 1];
				Scene.player.targetY = pathPoints[(rndVal << 1) + 1];
				gameSeed = startTime + (long) randomRange(1, 5);
				Scene.player.start(0, true);
			} else {
				// Otherwise tries a random point in the current view and starts the player only
				// when selectedIndex and screenY, read after projectCoords, fall in the window. A
				// rejected point leaves the deadline unchanged, so the next call tries again.
				Scene.player.targetX = randomRange(cameraX2, cameraX2 + 320 - 1);
				Scene.player.targetY = randomRange(cameraY2, cameraY2 + 240 - 1);
				projectCoords(Scene.player.targetX, Scene.player.targetY);
				if (-528 < selectedIndex && selectedIndex < 528 && (-672 < screenY && screenY < -426)) {
					gameSeed = startTime + (long) randomRange(1, 5);
					Scene.player.start(0, true);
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
			} else if (isKeyHeld(0x40) || isKeyTapped(0x40)) {
				dcx = -1;
				dcy = -1;
				dcdx = -windOffset;
			} else if (isKeyHeld(0x4) || isKeyTapped(0x4)) {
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
			} else if (isKeyHeld(0x40) || isKeyTapped(0x40)) {
				dcx = 9;
				dcy = -15;
			} else if (isKeyHeld(0x4) || isKeyTapped(0x4)) {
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

}
