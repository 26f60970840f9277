/*
 * Draws one frame of a pitch scene to the shared static Graphics and then advances the scene.
 * renderScene filters the object list by screen and sub-screen, updates each object,
 * insertion-sorts the visible ones by screen Y into GameObject.drawOrder, reorders a few entries
 * and draws them with a cursor marker, a ring around the ball, trail copies and name labels. It
 * then steps animations and appends a small per-frame record to a circular history of 2580 shorts.
 * drawItemLabel, drawEffects and drawMenuBar draw labels, up to ten cell-driven sprites and a
 * corner icon box. All positions are drawn as world coordinates minus projectX and projectY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static String statusText;
   public static int selectedIndex;
   public static int screenY;
   private static int sceneState;
   private static long lastTickTime;
   private static int frameCounter;
   private static Graphics gfx;
   private static boolean animating;
   private static int overlayState;
   private static Image panelImage;
   private static Image overlayImage;
   private static boolean menuBarDrawn;
   public static boolean gameRunning;
   public static boolean extraTime;
   static boolean gameOver;
   private static boolean actionPending;
   private static boolean altIcon;
   private static boolean altPressed;
   public static int gameMode3;
   protected static int projectX;
   protected static int projectY;
   static int difficultyIndex;
   static int[] scoreTable;
   private static int frameSkip;
   private static int swapIndex;
   static boolean effectActive;
   public static int[] cellState;
   public static boolean arrowVisible;
   public static int barPosition;
   public static int barBaseY;
   private static boolean barActive;
   private static short[] historyBuffer;
   public static int cursorSteps;
   public static int cursorLimit;
   public static boolean hintShown;
   private static short[] frameRecord;
   private static int recordLength;
   public static int menuMode;
   public static String[][] labels;

   private static void renderScene() {
      if (gameRunning) {
         return;
      }
      // When rendering is not paused a record starts at length 3: slot 0 is reserved for the
      // length and slots 1 and 2 hold the camera offset. The history step below adds one more slot
      // before storing it.
      if (!isRenderPaused()) {
         recordLength = 3;
         frameRecord[1] = (short) projectX;
         frameRecord[2] = (short) projectY;
      }
      // drawOrder is rebuilt from empty on every call.
      GameObject.drawCount = 0;
      int savedBallX = 0;
      int savedBallY = 0;
      for (int i = 0; i < GameObject.objectCount; i++) {
         GameObject obj = GameObject.objects[i];

         // Kind 3 objects are never sorted or drawn here, and the animation loop below never steps
         // them either.
         if (obj.kind == 3) continue;
         if ((obj == GameObject.leftPlayer || obj == GameObject.rightPlayer) && GameState.screen != 11) continue;
         if (obj == GameObject.goalkeeper && GameState.subScreen != 12) continue;

         if (obj.spriteX == 15) {
            if ((GameState.screen != 9 || gameMode3 != 100) && GameState.screen != 13) {
               if (GameState.subScreen != 1 && GameState.subScreen != 2 && GameState.subScreen != 12) continue;
            }
         }

         if (obj.spriteX == 16) {
            if (GameState.screen != 11 && GameState.screen != 13 && GameState.screen != 1 && GameState.screen != 9) {
               if (GameState.subScreen != 2 && GameState.subScreen != 12) continue;
               if (GameState.subScreen == 2 && GameState.selectedTeam == GameState.team.teamId && GameState.ballOwner == null) continue;
            }
            if (GameState.screen == 11 && scoreTable[difficultyIndex] != 0) continue;
         }

         // update runs before the visibility test and the sort, which read visible and posY.
         obj.update(projectX, projectY);

         if ((obj.visible) || obj.spriteX == 2) {
            if (obj.kind == 2) {
               obj.draw(gfx, projectX, projectY);
            } else {
               // This object is sorted and drawn at GameObject.targetX/targetY. Its own posX/posY
               // are saved and, after the loop, written back to GameObject.ball.
               if (obj.spriteX == 2) {
                  savedBallX = obj.posX;
                  savedBallY = obj.posY;
                  obj.posX = GameObject.targetX;
                  obj.posY = GameObject.targetY;
                  if (Unit.facingLeft) obj.posY--;
               }

               if (menuMode == 2 && obj.spriteX == 0) {
                  // The cast assumes every spriteX 0 object is a Unit.
                  Unit u = (Unit) obj;
                  if (obj == GameObject.goalkeeper || u.team.teamId == 1 && u.slot != 0) continue;
               }

               // Insertion sort by posY, so lower objects are drawn later and appear on top. A new
               // object goes before entries with equal posY. Example: posY [10, 30, 50] plus a new
               // 30 gives insertIdx 1 and [10, new 30, 30, 50].
               int insertIdx = 0;
               for (; insertIdx < GameObject.drawCount; ++insertIdx) {
                  if (GameObject.drawOrder[insertIdx].posY >= obj.posY) break;
               }
               for (int shift = GameObject.drawCount; shift > insertIdx; --shift) {
                  GameObject.drawOrder[shift] = GameObject.drawOrder[shift - 1];
               }
               GameObject.drawOrder[insertIdx] = obj;
               GameObject.drawCount++;
            }
         }
      }

      GameObject.ball.posX = savedBallX;
      GameObject.ball.posY = savedBallY;

      // Swap the last type-3 object with the earliest type-0 object in draw order
      int ballIndex = -1;
      // ballIndex ends at the last spriteX 3 entry. swapIndex is a static field that this loop
      // only sets from -1 or lowers.
      for (int i = 0; i < GameObject.drawCount; ++i) {
         if (GameObject.drawOrder[i].spriteX == 3) {
            ballIndex = i;
         }
         if (GameObject.drawOrder[i].spriteX == 0 && (swapIndex > i || swapIndex == -1)) {
            swapIndex = i;
         }
      }
      if (swapIndex != -1 && ballIndex != -1) {
         GameObject temp = GameObject.drawOrder[ballIndex];
         GameObject.drawOrder[ballIndex] = GameObject.drawOrder[swapIndex];
         GameObject.drawOrder[swapIndex] = temp;
      }

      // Far from the centre, place the ball before or after the type-3 object depending on its side
      if (GameObject.ball.x > 135168 || GameObject.ball.x < -135168) {
         int ballIdx = -1;
         int shadowIdx = -1;
         for (int i = 0; i < GameObject.drawCount; ++i) {
            GameObject obj = GameObject.drawOrder[i];
            if (obj.spriteX == 3) ballIdx = i;
            else if (obj.spriteX == 2) shadowIdx = i;
         }
         if (ballIdx != -1 && shadowIdx != -1) {
            // Example: ballIdx 2 and shadowIdx 5 with ballOnLeft false moves entries 2..4 up to
            // 3..5 and writes GameObject.ball at index 2.
            if (ballIdx < shadowIdx) {
               if (!GameObject.ballOnLeft()) {
                  for (int i = shadowIdx; i > ballIdx; --i) {
                     GameObject.drawOrder[i] = GameObject.drawOrder[i - 1];
                  }
                  GameObject.drawOrder[ballIdx] = GameObject.ball;
               }
            } else if (GameObject.ballOnLeft()) {
               for (int i = shadowIdx; i < ballIdx; ++i) {
                  GameObject.drawOrder[i] = GameObject.drawOrder[i + 1];
               }
               GameObject.drawOrder[ballIdx] = GameObject.ball;
            }
         }
      }

      // Cursor marker
      if (barActive) {
         // The marker sits at one fixed x on the team's side. extraTime forces the same x and
         // frame as a home team.
         int tx = extraTime ? 135168 : (GameState.team.isHome ? 135168 : -135168);
         // Maps barPosition - barBaseY linearly over 115 steps onto minY..maxY, multiplying before
         // dividing. Example: minY 0, maxY 1150 and an offset of 23 give ty = 1150*23/115 = 230.
         int ty = Unit.minY + (Unit.maxY - Unit.minY) * (barPosition - barBaseY) / 115;
         GameObject.cursor.setFrame(extraTime ? 33 : (GameState.team.isHome ? 33 : 34), true);
         projectWithOffset(tx, ty, 0);
         // The cursor is drawn at selectedIndex and screenY, not at a position from its own
         // update.
         GameObject.cursor.posX = selectedIndex;
         GameObject.cursor.posY = screenY;
         GameObject.cursor.draw(gfx, projectX, projectY);
      }

      // Ring marker around the ball
      if (GameState.hasAnnouncement()) {
         GameState.drawPending = false;
         // The ellipse is 2*radius wide and radius high, centred horizontally on the ball, with
         // its top radius/2 above it.
         int indX = GameObject.ball.posX - projectX - GameState.radius;
         int indY = GameObject.ball.posY - projectY - (GameState.radius >> 1);
         gfx.setColor(0xFFEA00);
         GraphicsUtil.drawArc(gfx, indX, indY, (GameState.radius << 1), GameState.radius, 0, 360);
         GraphicsUtil.drawArc(gfx, indX - 1, indY, (GameState.radius << 1) + 2, GameState.radius, 0, 360);
         if (GameState.angle < 354) {
            GraphicsUtil.drawArcBar(gfx, indX, indY, (GameState.radius << 1), GameState.radius, GameState.angle, 5);
         }
         // The sweep advances 20 degrees per frame, 0, 20 … 320, 340, then back to 0.
         GameState.angle = (GameState.angle >= 339 ? 0 : GameState.angle + 20);
      }

      for (int i = 0; i < GameObject.drawCount; ++i) {
         GameObject obj = GameObject.drawOrder[i];
         // Trail drawing applies to spriteX 2 objects and also runs whenever effectActive is set.
         if (obj.spriteX == 2 && ((GameObject.cameraX2 && arrowVisible && Unit.mapData.team.state == 0) || effectActive)) {
            GameObject.dimmed = true;

            // Position and animation fields are saved so that drawing the trail leaves the object
            // unchanged. They are restored after the loop.
            int ox = obj.x, oy = obj.y, oz = obj.z;
            int saveY = obj.animFrame, saveZ = obj.animTimer;

            // Draw the ball at each stored trail position
            for (int i2 = 0; i2 < GameObject.count && GameObject.mode != 7; i2++) {
               int pidx = i2;
               // positions holds one stride-sized record per trail point, with x, y and z in its
               // first three slots.
               obj.x = GameObject.positions[pidx * GameObject.stride];
               obj.y = GameObject.positions[pidx * GameObject.stride + 1];
               obj.z = GameObject.positions[pidx * GameObject.stride + 2];

               boolean special = (GameObject.mode == 9 && (Unit.mapData.buttons & 4) != 0) ||
                                 (GameObject.mode == 1 && (Unit.mapData.buttons & 2) != 0) ||
                                 (GameObject.mode == 2 && (Unit.mapData.buttons & 2) != 0) ||
                                 (Unit.focusUnit != null && (Unit.focusUnit.buttons & 16) != 0) ||
                                 effectActive;

               if (special) {
                  // Older points get higher frame numbers. Example: count 4 gives frames 4, 3, 2,
                  // 1 for i2 = 0..3, or 11, 10, 9, 8 in the special case.
                  obj.setFrame(8 + GameObject.count - i2 - 1, true);
               } else {
                  obj.setFrame(1 + GameObject.count - i2 - 1, true);
               }

               obj.update(projectX, projectY);
               obj.draw(gfx, projectX, projectY);
            }

            obj.x = ox; obj.y = oy; obj.z = oz;
            obj.setFrame(0, true);
            obj.animFrame = saveY; obj.animTimer = saveZ;
            obj.update(projectX, projectY);

            GameObject.dimmed = false;
         }
         // Every entry, including one that just drew its trail, is drawn here at its own position.
         GameObject.drawOrder[i].draw(gfx, projectX, projectY);
      }

      // On screens 3 to 7 with subScreen 5 to 10 the banner unit is labelled; otherwise
      // backgroundImage2 is.
      boolean hasSkullBg = (GameState.screen == 4 || GameState.screen == 5 || GameState.screen == 3 || GameState.screen == 7 || GameState.screen == 6) && GameState.subScreen >= 5 && GameState.subScreen < 11;
      if (hasSkullBg && GameState.banner != null) {
         drawItemLabel(GameState.banner);
      } else if (!hasSkullBg && Unit.backgroundImage2 != null) {
         drawItemLabel(Unit.backgroundImage2);
      }

      if (effectActive) {
         GameObject.stage.draw(gfx, projectX, projectY);
         GameObject.stage.step();
         // Clearing effectActive also ends the forced trail drawing and the special trail frames.
         if (GameObject.stage.finished) effectActive = false;
      }

      if (animating) {
         for (int i = 0; i < GameObject.objectCount; ++i) {
            GameObject o1 = GameObject.objects[i];
            if (o1.spriteX == 2) {
               // Speed is capped at 1024, so thr runs from 10 down to -6. Stepping happens only
               // when thr < 8, which means speed of at least 192. It then steps once every thr+1
               // calls, or every call when thr <= 0. Example: thr 3 steps on the fourth call.
               // frameSkip still counts while thr >= 8, and it is shared by all spriteX 2 objects.
               int speed = Math.abs(o1.velX) + Math.abs(o1.velY) + Math.abs(o1.velZ);
               if (speed > 1024) speed = 1024;
               int thr = 10 - (speed >> 6);
               if (frameSkip++ >= thr && thr < 8) {
                  frameSkip = 0;
                  o1.step();
               }
            } else if (o1.kind != 3) {
               o1.step();
            }
         }
      }

      // Append this frame's record to the circular history buffer
      if (!isRenderPaused()) {
         int ds;
         // ds is the free space from the write cursor cursorLimit forward to the read cursor
         // cursorSteps. When hintShown is false the first branch is skipped and the count wraps.
         // Example: cursorLimit 2570 and cursorSteps 5 give 2580-2570+5 = 15.
         if (cursorSteps >= cursorLimit && hintShown) {
            ds = cursorSteps - cursorLimit;
         } else {
            ds = 2580 - cursorLimit + cursorSteps;
         }
         recordLength++;
         // Drops the oldest records until the new one fits. historyBuffer[cursorSteps] is that
         // record's leading length, so adding it skips the whole record, and the cursor wraps at
         // 2580.
         while (ds <= recordLength) {
            ds += historyBuffer[cursorSteps];
            if ((cursorSteps += historyBuffer[cursorSteps]) >= 2580) {
               cursorSteps -= 2580;
            }
         }
         // The length is stored at both ends of the record. Example: length 4 gives [4, projectX,
         // projectY, 4].
         frameRecord[0] = (short) recordLength;
         frameRecord[recordLength - 1] = (short) recordLength;
         // A record that would reach the end is split. Example: cursorLimit 2578 and length 4
         // write two slots at 2578–2579 and two at 0–1, leaving cursorLimit at 2. Exactly reaching
         // 2580 also takes this branch, with an empty second copy and cursorLimit 0.
         if (cursorLimit + recordLength < 2580) {
            System.arraycopy(frameRecord, 0, historyBuffer, cursorLimit, recordLength);
            cursorLimit += recordLength;
         } else {
            int rem = 2580 - cursorLimit;
            System.arraycopy(frameRecord, 0, historyBuffer, cursorLimit, rem);
            System.arraycopy(frameRecord, rem, historyBuffer, 0, recordLength - rem);
            cursorLimit = recordLength - rem;
         }
         // From now on ds is measured as a filled buffer.
         hintShown = true;
      }

      if (GameState.screen == 11 || GameState.screen == 1 || GameState.dicePending) {
         GameObject.dice.step();
      }
   }

   /**
    * Draws the unit's name from labels[teamId][slot]. Units whose team state is 0 get no label.
    */
   private static void drawItemLabel(Unit u) {
      if (u.team.state == 0) return;
      int y = 0;
      // The label is placed 44 pixels above the unit's projected position.
      y += u.posY - projectY - 44;

      // After game over the name goes in a fixed framed panel at the lower right instead of
      // following the unit.
      if (gameOver) {
         GraphicsUtil.drawImage(gfx, panelImage, 222, 231, 0, 0);
         gfx.setColor(0x707DBC);
         GraphicsUtil.fillRect(gfx, 221, 202, 88, 15);
         drawText(gfx, labels[u.team.teamId][u.slot], 265, (217), 2, 18, 1);
         GraphicsUtil.fillRect(gfx, 221, 231, 92, 3);
         GraphicsUtil.fillRect(gfx, 221+90, 202, 2, 30);
         GraphicsUtil.fillRect(gfx, 221, 202, 2, 30);
         GraphicsUtil.fillRect(gfx, 221, 201, 88, 2);
         return;
      }

      drawText(gfx, labels[u.team.teamId][u.slot], u.posX - projectX, y, 2, 18, 1);
   }

   /**
    * Draws up to ten sprites described by cellState, which holds four ints per cell. Slot 0 is
    * packed: bits 6–7 are the animation and the low 6 bits the frame index, and a negative value
    * marks an unused cell. Slot 1 is a counter and slots 2 and 3 are world x and y.
    */
   private static void drawEffects() {
      GraphicsUtil sprite = GraphicsUtil.sprites[11];
      // Read as an unsigned byte. The counter advances to lastFrame - 1 and then stays there.
      int lastFrame = sprite.data[0] & 0xff;

      for (int i = 0; i < 10; i++) {
         int off = i << 2;
         if (cellState[off] < 0) continue;

         int sx = cellState[off + 2] - projectX;
         int sy = cellState[off + 3] - projectY;

         // Cells more than 20 pixels outside the 320x240 view are skipped, and their counters do
         // not advance.
         if (sx + 20 < 0 || sx - 20 > 320 || sy + 20 < 0 || sy - 20 > 240) {
            continue;
         }

         int anim = (cellState[off] >> 6) & 0x03;
         int fidx = cellState[off] & 0x3F;

         if (cellState[off + 1] < lastFrame - 1) {
            cellState[off + 1]++;
         }

         sprite.draw(gfx, fidx, cellState[off + 1], sx, sy, anim, 0, 0);
      }
   }

   /**
    * Sets menuBarDrawn and draws the top-right box with an icon. Icon 48 is used while altIcon is
    * set and altPressed is not, otherwise icon 50.
    */
   private static void drawMenuBar() {
      menuBarDrawn = true;
      int iconIdx = 50;
      if (altIcon && !altPressed) iconIdx = 48;

      GraphicsUtil.fillBox(gfx, 260, 0, 60, 40);
      GraphicsUtil.sprites[4].draw(gfx, iconIdx, 0, 293, 24, 2, 0, 0);

      if (GameState.screen == 11 || GameState.screen == 12 || GameState.screen == 13) {
         // On screens 11 to 13 a HUD cell is added, 106 while actionPending is set and 105
         // otherwise.
         GameObject.hud.graphics.drawCell(gfx, 105 + (actionPending ? 1 : 0), 0, 0, 4, 0, 0);
      }
   }
}
