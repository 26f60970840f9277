/*
 * Runs the per-frame work of the game screen: touch position tracking, the match clock, updating
 * game objects and HUD columns, a three-mode camera, drawing the tile map through a wrapping back
 * buffer, and reading numbered entries from chunked resource files. All of it runs on shared
 * static state, so the camera fields written by panTo, lockOnTarget and resetCamera are read later
 * by updateCamera, and drawMapAt draws from the camera position that updateCamera produced.
 * Resource reading needs loadResource to be called first; readBlock then seeks within the file by
 * tracking bytesRead, reopening the stream whenever it has to go backwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static String message;
    private static int frameDelay = 30;
    public static int selectedIndex;
    public static int screenY;
    private static long lastTick;
    private static int flashTimer;
    private static Graphics graphics;
    private static byte[][] tileData;
    private static int[][] colorGrid;
    private static byte[] data;
    private static byte[] buffer;
    public static boolean loaded;
    public static int gameState;
    public static int nextState;
    private static Image img0;
    private static Image img1;
    private static Image img2;
    public static byte[] keyMap;
    private static Unit activeSprite;
    private static boolean drawBottom;
    private static boolean canContinue;
    private static boolean dirty;
    private static boolean dirty2;
    private static byte cameraMode;
    private static boolean started;
    private static boolean inBattle2;
    private static int levelOffset;
    /**
     * -1000 marks no touch in this and the other position fields below.
     */
    private static int touchX;
    private static int touchY;
    private static int lastX;
    private static int lastY;
    private static int aiMinX;
    private static int aiMaxX;
    private static int dragX;
    private static int dragY;
    private static int touchFrames;
    private static boolean isTouching;
    private static int animTotal;
    private static int animDelay;
    private static int animRepeat;
    private static int animLoops;
    private static int animOffset;
    /**
     * Round counter advanced by nextRound; rounds 2 and 4 show a clock that starts at 45 and 15
     * minutes.
     */
    public static int gameMode3;
    private static long elapsedMs;
    private static long startMs;
    public static int elapsedMinutes;
    /**
     * Seconds part of the game clock, always a multiple of 5 after updateGameTimer recomputes it.
     */
    private static int cursorCol;
    private static int lastSeconds;
    private static int timeLimit;
    private static int bonusMinutes;
    private static int elapsedSeconds;
    private static int coinOffset;
    private static long bestTime;
    private static long bestScore;
    private static boolean hasBonus2;
    private static boolean finished;
    private static boolean bonusShown;
    private static int maxX;
    private static int maxY;
    protected static int cameraX2;
    protected static int cameraY2;
    private static int velocityX;
    private static int velocityY;
    /**
     * 0 means automatic follow, 1 lock-on to cameraTarget, and 2 a scripted pan started by panTo.
     */
    private static int cameraState;
    private static boolean returning;
    private static boolean instantCamera;
    private static GameObject cameraTarget;
    private static boolean followingTarget;
    /**
     * Camera top-left the current mode is moving towards, in the same units as cameraX2 and
     * cameraY2.
     */
    private static int desiredX;
    private static int desiredY;
    /**
     * In pan mode this holds the per-step speed in 8.8 fixed point; in follow modes updateCamera
     * reuses it for the offset between the projected point and the target's anchor.
     */
    private static int speedX;
    private static int speedY;
    /**
     * Step multiplier for pans, so a pan's position is always start plus speed times steps rather
     * than an accumulated sum.
     */
    private static int stepScale;
    private static int startX;
    private static int startY;
    public static boolean cameraAtTarget;
    private static int returnFrames;
    private static boolean targetMoved;
    private static Image imgSplash;
    /**
     * Tile bounds of the view that were last drawn into the back buffer, used to redraw only newly
     * exposed strips.
     */
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    private static boolean needsFullRedraw;
    private static String currentResource;
    private static InputStream dataStream;
    /**
     * Bytes consumed from dataStream since it was opened, so readBlock knows the current file
     * position.
     */
    private static int bytesRead;
    private static short headerShort;
    /**
     * Entry offset table for the current block; entry i spans hudValues[i] to hudValues[i + 1].
     */
    private static int[] hudValues;
    private static short blockCount;
    /**
     * First entry number held by each block, read from the main file's header.
     */
    private static short[] blockStarts;
    private static int currentBlock;
    private static byte[] skipBuffer;
    private static Sprite[] sprites;
    private static Image[] spriteImages;
    static int difficultyIndex;
    static int[] scoreTable;
    public static int menuMode;
    /**
     * Real-time length of a full 90-minute game clock, in milliseconds.
     */
    private static int timeLimit2;
    public static int gameMode2;

    /**
     * isTouching reflects the count from earlier frames, so a touch must have been held more than
     * 3 frames before it counts; touchFrames is not reset here. The last, drag and AI positions
     * are cleared to the sentinel every call, so each must be reported again on the next frame.
     */
    private static void updateTouchHistory() {
        if (touchFrames > 3) {
            isTouching = true;
        } else {
            isTouching = false;
        }
        if (touchX != -1000) {
            ++touchFrames;
        }
        lastX = -1000;
        lastY = -1000;
        aiMinX = -1000;
        aiMaxX = -1000;
        dragY = -1000;
        dragX = -1000;
    }

    /**
     * False when there is no focus unit; otherwise the focus unit's worldX passed through
     * playfield.offsetOf must be below -7.
     */
    private static boolean isFlickedLeft() {
        if (Unit.focus != null && GameState.playfield.offsetOf(Unit.focus.worldX) < -7) {
            return true;
        }
        return false;
    }

    /**
     * Needs the focus unit's X offset above 10 and its Y offset outside -6 to 6, so a mostly
     * horizontal movement does not count.
     */
    private static boolean isSwipingRight() {
        if (Unit.focus != null && GameState.playfield.offsetOf(Unit.focus.worldX) > 10 && (GameState.playfield.offsetOf(Unit.focus.worldY) > 6 || GameState.playfield.offsetOf(Unit.focus.worldY) < -6)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the point the touch animation aims at. A fresh touch becomes the anchor and resets
     * animOffset. A drag within 70 on both axes of that anchor overrides it and returns early,
     * leaving lastX unchanged; for example, with the anchor at (100,100) a drag at (150,130) is
     * taken, but one at (200,100) is not.
     */
    private static void updateTouchTargets() {
        animTotal = lastX;
        animDelay = lastY;
        animRepeat = lastX;
        animLoops = lastY;
        if (touchX != -1000 && touchY != -1000) {
            animRepeat = touchX;
            animLoops = touchY;
            animTotal = touchX;
            animDelay = touchY;
            animOffset = 0;
        }
        if (dragX != -1000 && dragY != -1000 && GameCanvas.abs(animRepeat - dragX) < 70 && GameCanvas.abs(animLoops - dragY) < 70) {
            animTotal = dragX;
            animDelay = dragY;
            ++animOffset;
            return;
        }
        // A release snaps back to the anchor when the drag lasted fewer than 50 frames and stayed
        // near it; otherwise it keeps the last aimed point.
        if (lastX != -1000 && lastY != -1000) {
            if (animOffset < 50 && GameCanvas.abs(animRepeat - lastX) < 70 && GameCanvas.abs(animLoops - lastY) < 70) {
                lastX = animRepeat;
                lastY = animLoops;
            } else {
                lastX = animTotal;
                lastY = animDelay;
            }
            animOffset = 0;
        }
    }

    /**
     * Prepares the next round: the clock restarts from zero elapsed time, and the round's limit is
     * built from a random bonus.
     */
    private static void nextRound() {
        ++gameMode3;
        elapsedMs = 0L;
        // Display offset for the round, matching the minutes added back at the end of
        // updateGameTimer.
        elapsedMinutes = gameMode3 == 2 ? 45 : (gameMode3 == 4 ? 15 : 0);
        cursorCol = 0;
        hasBonus2 = false;
        finished = false;
        bonusShown = false;
        coinOffset = 0;
        bonusMinutes = GameCanvas.randomRange(2, gameMode3 == 1 ? 3 : 5);
        if (levelOffset == 1 && gameMode2 == 0 && !loaded) {
            bonusMinutes = 0;
        }
        elapsedSeconds = 0;
        // For example, round 1 with bonusMinutes 3 gives a limit of 48 minutes; rounds 3 and up
        // always get 15.
        timeLimit = gameMode3 <= 2 ? 45 + bonusMinutes : 15;
    }

    private static void updateGameTimer() {
        // The timer is redrawn only when the seconds have moved more than 14 from the last drawn
        // value or have wrapped to 0.
        if (cursorCol > lastSeconds + 14 || cursorCol == 0 || cursorCol + 14 < lastSeconds) {
            GameCanvas.drawTimer();
            lastSeconds = cursorCol;
        }
        // While paused by flashTimer or a non-zero phase, startMs is kept at the current time so
        // the paused span is never added to elapsedMs.
        if (flashTimer == 1 || GameState.phase != 0) {
            if (GameState.phase == 9 && (elapsedMinutes == timeLimit || elapsedMinutes >= 90 + bonusMinutes && GameState.countdown >= 300) && !GameCanvas.isSoundPlaying()) {
                GameCanvas.playSound(11);
            }
            bestTime = 0L;
            bestScore = 0L;
            startMs = System.currentTimeMillis();
            return;
        }
        if (menuMode == 2 || menuMode == 6) {
            return;
        }
        if (gameMode3 == 99) {
            return;
        }
        if (!finished) {
            long now = System.currentTimeMillis();
            // When both are positive, bestScore milliseconds are added to startMs, so that span is
            // left out of the clock.
            if (bestTime > 0L && bestScore > 0L) {
                startMs += bestScore;
                bestTime = 0L;
                bestScore = 0L;
            }
            elapsedMs += now - startMs;
            startMs = now;
            // scale real time to game time, rounded down to 5 second steps
            cursorCol = (int)(5400L * elapsedMs / (long)timeLimit2);
            if (cursorCol % 5 != 0) {
                cursorCol -= cursorCol % 5;
            }
            elapsedMinutes = cursorCol / 60;
            cursorCol %= 60;
        }
        // Past the regular length, the remaining time is kept as a countdown. For example, limit
        // 48 at 46:20 gives bonusMinutes 2 and elapsedSeconds 40; a non-positive result clamps
        // both to 0.
        if (elapsedMinutes >= (gameMode3 <= 2 ? 45 : 15)) {
            hasBonus2 = true;
            bonusMinutes = timeLimit - elapsedMinutes;
            elapsedSeconds = (60 - cursorCol) % 60;
            if (elapsedSeconds == 0) {
                ++bonusMinutes;
            }
            if (bonusMinutes <= 0) {
                bonusMinutes = elapsedSeconds = 0;
            }
        }
        if (elapsedMinutes >= timeLimit) {
            GameCanvas.drawTimer();
            boolean endMatch = false;
            // The match may end at the limit when the hero is within 67584 of centre or phase is
            // 4. Beyond either side, it also depends on the facingLeft flags of the partner's and
            // companion's tiles, or on the lead tile in phase 3.
            if (GameObject.hero.worldX <= 67584 && GameObject.hero.worldX >= -67584 || GameState.phase == 4) {
                endMatch = true;
            } else if (GameObject.hero.worldX > 67584) {
                if (Unit.partner != null && !GameState.tiles[Unit.partner.def.typeId].facingLeft && Unit.companion != null && !GameState.tiles[Unit.companion.def.typeId].facingLeft || GameState.phase != 0 && GameState.phase == 3 && !GameState.tiles[Unit.partner.typeIndex].facingLeft) {
                    endMatch = true;
                }
            } else if (GameObject.hero.worldX < -67584 && (Unit.partner != null && GameState.tiles[Unit.partner.def.typeId].facingLeft && Unit.companion != null && GameState.tiles[Unit.companion.def.typeId].facingLeft || GameState.phase != 0 && GameState.phase == 3 && GameState.tiles[GameState.leadIndex].facingLeft)) {
                endMatch = true;
            }
            if (GameObject.kind == 6 || GameObject.kind == 10) {
                endMatch = true;
            }
            // Ending also needs either no partner and no spare, or a partner whose animStep is not
            // 13. Once finished is set, the clock stops recomputing and stays at the limit with 0
            // seconds.
            if (endMatch && (Unit.partner == null && Unit.spare == null || Unit.partner != null && Unit.partner.animStep != 13)) {
                GameState.playEffect(9, GameState.effectId, GameObject.hero.worldX, GameObject.hero.worldY);
                finished = true;
            }
            elapsedMinutes = timeLimit;
            cursorCol = 0;
        }
        // The round's display offset is added after all the comparisons above, which work in
        // round-local minutes. Each unfinished tick rebuilds elapsedMinutes from elapsedMs, and
        // once it is past the limit it is reset to timeLimit, so the offset does not pile up.
        if (gameMode3 == 2) {
            elapsedMinutes += 45;
        } else if (gameMode3 == 4) {
            elapsedMinutes += 15;
        }
        // HUD columns get the new minutes only in the first 15 seconds of each minute. The
        // visibility tests match the tick tests in updateGame, so hidden columns are skipped in
        // menu modes 2 and 6.
        if (cursorCol < 15) {
            if (menuMode == 4) {
                GameState.overlay.hudRenderer.setTimer(elapsedMinutes);
                return;
            }
            for (int i = 10; i >= 0; --i) {
                if (menuMode != 6 || GameState.stageTick < 33 || GameState.playfield.columns[i].hidden) {
                    GameState.playfield.columns[i].setTimer(elapsedMinutes);
                }
                if (menuMode != 2 && (menuMode != 6 || i == 0 || GameState.phase != 0 || GameState.stageTick >= 33 && i == 9)) {
                    GameState.overlay.columns[i].setTimer(elapsedMinutes);
                } else if (i == 0) {
                    GameState.overlay.hudRenderer.setTimer(elapsedMinutes);
                }
            }
        }
    }

    /**
     * Objects update first, from the last to the first and only while lifeState is 0, then units.
     * Once GameState reports finished, only hero physics keep running; otherwise the frame, the
     * playfield, the overlay and the columns are refreshed before hero physics.
     */
    private static void updateGame() {
        for (int i = GameObject.objectCount - 1; i >= 0; --i) {
            GameObject obj;
            if ((obj = GameObject.objects[i]).lifeState != 0) continue;
            obj.update();
        }
        Unit.updateAll();
        if (GameState.isFinished()) {
            GameObject.hero.updatePhysics();
            return;
        }
        GameState.prepareFrame();
        GameState.playfield.refresh();
        GameState.overlay.refresh();
        for (int i = 10; i >= 0; --i) {
            if (menuMode != 6 || GameState.stageTick < 33 || GameState.playfield.columns[i].hidden || GameState.stageTick == 40) {
                GameState.playfield.columns[i].tick();
            }
            if (menuMode != 2 && (menuMode != 6 || i == 0 || GameState.phase != 0 || GameState.stageTick >= 33 && i == 9)) {
                GameState.overlay.columns[i].tick();
            } else if (i == 0) {
                GameState.overlay.hudRenderer.tick();
            }
        }
        GameObject.hero.updatePhysics();
    }

    /**
     * Returns to automatic follow; instantCamera makes the next updateCamera jump to the target
     * instead of easing there.
     */
    public static void resetCamera() {
        cameraState = 0;
        instantCamera = true;
    }

    /**
     * returning must be set after panTo, because panTo clears it. When the pan arrives and
     * returnFrames more updates have passed, updateCamera switches to lock-on at cameraTarget.
     */
    public static void followTarget(GameObject target, int x, int y, int frames) {
        cameraTarget = target;
        returnFrames = frames;
        GameCanvas.panTo(false, x, y, 3, -1);
        returning = true;
    }

    public static void lockOnTarget(boolean instant, GameObject target) {
        cameraState = 1;
        instantCamera = instant;
        cameraTarget = target;
        followingTarget = false;
    }

    /**
     * Direction 0 to 7 moves the aim point 53 sideways and/or 20 vertically; -1 or any other value
     * leaves it as given. The point is turned into a top-left by subtracting half of a 320 by 240
     * view, then limited to 0..maxX and 0..maxY.
     */
    public static void panTo(boolean instant, int x, int y, int speed, int direction) {
        // shift the target point ahead in the given direction
        switch (direction) {
            case 0: {
                x -= 53;
                y -= 20;
                break;
            }
            case 1: {
                y -= 20;
                break;
            }
            case 2: {
                x += 53;
                y -= 20;
                break;
            }
            case 3: {
                x += 53;
                break;
            }
            case 4: {
                x += 53;
                y += 20;
                break;
            }
            case 5: {
                y += 20;
                break;
            }
            case 6: {
                x -= 53;
                y += 20;
                break;
            }
            case 7: {
                x -= 53;
            }
        }
        cameraState = 2;
        instantCamera = instant;
        returning = false;
        // Speeds are recomputed only for a new destination, so repeated calls with the same point
        // do not restart a running pan.
        if (desiredX != x - 160 || desiredY != y - 120) {
            desiredX = x - 160;
            desiredY = y - 120;
            desiredX = GameCanvas.clamp(desiredX, 0, maxX);
            desiredY = GameCanvas.clamp(desiredY, 0, maxY);
            int d1 = Math.abs(desiredX - cameraX2);
            int d2 = Math.abs(desiredY - cameraY2);
            // The longer axis moves at speed pixels per step, capped at its distance, in 8.8 fixed
            // point, and the shorter axis is scaled so both arrive together. Example: from (0,0)
            // to (100,50) at speed 3 gives speedX 768 and speedY 384, so 3 and 1.5 pixels per
            // step. A zero distance on one axis gives that axis speed 0.
            if (d1 == 0 || d2 == 0) {
                speedX = GameCanvas.clamp(speed, 0, d1) << 8;
                speedY = GameCanvas.clamp(speed, 0, d2) << 8;
            } else if (d1 > d2) {
                speedX = GameCanvas.clamp(speed, 0, d1) << 8;
                speedY = speedX * d2 / d1;
            } else {
                speedY = GameCanvas.clamp(speed, 0, d2) << 8;
                speedX = speedY * d1 / d2;
            }
            if (desiredX < cameraX2) {
                speedX = -speedX;
            }
            if (desiredY < cameraY2) {
                speedY = -speedY;
            }
            stepScale = 1;
            startX = cameraX2;
            startY = cameraY2;
        }
    }

    /**
     * snap, or a pending instantCamera, jumps straight to the destination and forces a full map
     * redraw. Mode 2 advances the scripted pan, and modes 0 and 1 ease towards the target with
     * dampDelta.
     */
    public static void updateCamera(boolean snap) {
        if (instantCamera) {
            snap = true;
            instantCamera = false;
        }
        if (cameraState == 0) {
            // The partner is followed once idle for more than 2 ticks or outside phase 0, and a
            // spare unit is always followed if present; otherwise the hero is.
            if (Unit.partner != null && (Unit.idleTicks > 2 || GameState.phase != 0) || Unit.spare != null) {
                cameraTarget = Unit.partner != null ? (GameObject)Unit.partner : Unit.spare;
                followingTarget = true;
            } else {
                cameraTarget = GameObject.hero;
                followingTarget = false;
            }
        }
        if (cameraState == 0 || cameraState == 1) {
            int x = cameraTarget.worldX;
            int y = cameraTarget.worldY;
            if (cameraState == 0) {
                if (GameState.phase == 5 || GameState.phase == 0) {
                    y = GameCanvas.clamp(y, -89600, 89600);
                }
                if (GameState.phase == 3) {
                    return;
                }
                // x is never altered, so targetMoved is true only when the phase clamp changed y;
                // the lead offset is then skipped.
                if (y == cameraTarget.worldY && x == cameraTarget.worldX) {
                    targetMoved = false;
                } else {
                    targetMoved = true;
                }
            }
            // projectWithOffset leaves the projected screen point in selectedIndex and screenY,
            // which the following lines read.
            GameCanvas.projectWithOffset(x, y, 0);
            speedX = selectedIndex - cameraTarget.anchorX;
            speedY = screenY - cameraTarget.anchorY;
            desiredX = selectedIndex - 160;
            desiredY = screenY - 120;
            // When following a unit, the view is pushed ahead of its facing direction, by 53 or 26
            // depending on def.facingLeft for the sideways cases.
            if (followingTarget && !targetMoved) {
                Unit unit;
                switch ((unit = (Unit)cameraTarget).facing) {
                    case 0: {
                        desiredY -= 20;
                        break;
                    }
                    case 1: {
                        desiredX += 53;
                        desiredY -= 20;
                        break;
                    }
                    case 2: {
                        desiredX += unit.def.facingLeft ? 53 : 26;
                        break;
                    }
                    case 3: {
                        desiredX += unit.def.facingLeft ? 53 : 26;
                        desiredY += 20;
                        break;
                    }
                    case 4: {
                        desiredY += 20;
                        break;
                    }
                    case 5: {
                        desiredX -= 53;
                        desiredY += 20;
                        break;
                    }
                    case 6: {
                        desiredX -= unit.def.facingLeft ? 26 : 53;
                        break;
                    }
                    case 7: {
                        desiredX -= unit.def.facingLeft ? 26 : 53;
                        desiredY += 20;
                    }
                }
            }
        }
        if (snap) {
            needsFullRedraw = true;
            cameraX2 = desiredX;
            cameraY2 = desiredY;
            velocityX = 0;
            velocityY = 0;
        } else if (cameraState == 2) {
            cameraAtTarget = false;
            // The pan's position is computed from the start point and step count, so rounding
            // never builds up. Example: speedX 768 at stepScale 2 is startX + 6.
            int x = startX + (speedX * stepScale >> 8);
            int y = startY + (speedY * stepScale >> 8);
            // When sameSide holds for the next step, the camera lands exactly on the destination
            // instead of taking that step.
            if (GameCanvas.sameSide(desiredX, desiredY, cameraX2, cameraY2, x, y)) {
                cameraX2 = desiredX;
                cameraY2 = desiredY;
            } else if (cameraX2 == desiredX && cameraY2 == desiredY) {
                cameraAtTarget = true;
                if (returning && --returnFrames <= 0) {
                    // A return delay that has run out normally hands over to lock-on. With
                    // scoreTable[difficultyIndex] 1 in phase 11, it starts a new instant pan to a
                    // fixed point instead.
                    if (scoreTable[difficultyIndex] == 1 && GameState.phase == 11) {
                        GameCanvas.panTo(true, 52, 655, 6, -1);
                    } else {
                        cameraState = 1;
                        returning = false;
                        if (GameState.phase == 1) {
                            instantCamera = true;
                        }
                    }
                }
            } else {
                cameraX2 = x;
                cameraY2 = y;
                stepScale += GameObject.stepGain;
            }
        } else {
            int dx = desiredX - cameraX2;
            int dy = desiredY - cameraY2;
            int x = GameCanvas.dampDelta(dx, speedX);
            int y = GameCanvas.dampDelta(dy, speedY);
            // A step against the previous frame's direction is dropped for one frame, which stops
            // the camera from jittering back and forth around the target.
            if (velocityX > 0 && x < 0 || velocityX < 0 && x > 0) {
                x = 0;
            }
            if (velocityY > 0 && y < 0 || velocityY < 0 && y > 0) {
                y = 0;
            }
            cameraX2 += x;
            cameraY2 += y;
            velocityX = x;
            velocityY = y;
        }
        cameraX2 = GameCanvas.clamp(cameraX2, 0, maxX);
        cameraY2 = GameCanvas.clamp(cameraY2, 0, maxY);
        // The viewport anchor is chosen from four fixed regions of the map, based on where the
        // camera ends up.
        if (cameraX2 < 716 && cameraY2 > 613) {
            GameObject.viewport.anchorX = 560;
            GameObject.viewport.anchorY = 927;
        } else if (cameraX2 < 1520) {
            GameObject.viewport.anchorX = 873;
            GameObject.viewport.anchorY = 300;
        } else if (cameraX2 < 2323 && cameraY2 < 613) {
            GameObject.viewport.anchorX = 2166;
            GameObject.viewport.anchorY = 300;
        } else {
            GameObject.viewport.anchorX = 2480;
            GameObject.viewport.anchorY = 927;
        }
    }

    /**
     * A distance no larger than |speed| is returned whole so the camera lands exactly. Otherwise
     * the step is 1, 2 or 4 by distance (under 16, up to 50, over 50) plus |speed|, in the
     * direction of delta. Example: delta 30 with speed 5 or -5 gives 7.
     */
    private static int dampDelta(int delta, int speed) {
        if (Math.abs(delta) > Math.abs(speed)) {
            int step;
            if (delta > 0) {
                step = delta < 16 ? 1 : (delta > 50 ? 4 : 2);
                delta = speed > 0 ? step + speed : step - speed;
            } else {
                step = delta > -16 ? -1 : (delta < -50 ? -4 : -2);
                delta = speed < 0 ? step + speed : step - speed;
            }
        }
        return delta;
    }

    /**
     * Tiles are 16 pixels, so left, top, right and bottom are the tile indices covered by the 320
     * by 240 view.
     */
    private static void drawMapAt(int x, int y) {
        int left = x >> 4;
        int top = y >> 4;
        int right = x + 320 >> 4;
        int bottom = y + 240 >> 4;
        if (GameState.phase == 11 || GameState.phase == 12 || GameState.phase == 13) {
            graphics.setColor(0);
            Sprite.setClip(graphics, 0, 0, 320, 240);
            Sprite.fillRect(graphics, 0, 0, 320, 240);
        }
        if (needsFullRedraw) {
            needsFullRedraw = false;
            GameCanvas.drawRegion(left, top, right, bottom);
            dirtyLeft = left;
            dirtyTop = top;
            dirtyRight = right;
            dirtyBottom = bottom;
        } else {
            int from;
            int to;
            // Only the newly exposed columns are drawn. Example: with columns 0 to 20 drawn and x
            // moving to 20, left becomes 1 and right 21, so only column 21 is drawn.
            if (dirtyLeft != left || dirtyRight != right) {
                if (dirtyLeft < left || dirtyRight < right) {
                    from = dirtyRight + 1;
                    to = right;
                } else {
                    from = left;
                    to = dirtyLeft - 1;
                }
                GameCanvas.drawRegion(from, top, to, bottom);
                dirtyLeft = left;
                dirtyRight = right;
            }
            if (dirtyTop != top || dirtyBottom != bottom) {
                if (dirtyTop < top || dirtyBottom < bottom) {
                    from = dirtyBottom + 1;
                    to = bottom;
                } else {
                    from = top;
                    to = dirtyTop - 1;
                }
                GameCanvas.drawRegion(left, from, right, to);
                dirtyTop = top;
                dirtyBottom = bottom;
            }
        }
        // positions inside the wrapping back buffer
        int wrapX = x % 336;
        int wrapY = y % 256;
        int wrapX2 = (x + 320) % 336;
        int wrapY2 = (y + 240) % 256;
        int edge = 240 - wrapY;
        int edge2 = 240 - wrapY2;
        if (wrapX2 > wrapX) {
            if (edge > edge2) {
                GameCanvas.drawClippedRegion(edge + 16 - 240, wrapX, 240, 320, 0, 0);
            } else {
                GameCanvas.drawClippedRegion(edge2 + 16, wrapX, 240 - edge2, 320, 0, 0);
                GameCanvas.drawClippedRegion(0, wrapX, edge2, 320, 240 - edge2, 0);
            }
        } else if (edge > edge2) {
            GameCanvas.drawClippedRegion(edge + 16 - 240, wrapX, 240, 320 - wrapX2, 0, 0);
            GameCanvas.drawClippedRegion(edge + 16 - 240, 0, 240, wrapX2, 0, 320 - wrapX2);
        } else {
            GameCanvas.drawClippedRegion(edge2 + 16, wrapX, 240 - edge2, 320 - wrapX2, 0, 0);
            GameCanvas.drawClippedRegion(0, wrapX, edge2, 320 - wrapX2, 240 - edge2, 0);
            GameCanvas.drawClippedRegion(edge2 + 16, 0, 240 - edge2, wrapX2, 0, 320 - wrapX2);
            GameCanvas.drawClippedRegion(0, 0, edge2, wrapX2, 240 - edge2, 320 - wrapX2);
        }
        Sprite.setClip(graphics, 0, 0, 320, 240);
    }

    /**
     * The clip is reset to the full screen and then narrowed to a width by height rectangle at
     * (dstX, dstY). imgSplash is drawn shifted so its point (srcX, srcY) lands on that corner.
     */
    private static void drawClippedRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        Sprite.setClip(graphics, 0, 0, 320, 240);
        graphics.clipRect(dstX, dstY, width, height);
        graphics.drawImage(imgSplash, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Reopening is skipped when the same name is already loaded. The file starts with
     * little-endian 16-bit values: the total entry count, the block count, and then each block's
     * first entry number. After that comes block 0's offset table.
     */
    private static void loadResource(String resource) throws IOException {
        if (currentResource != null && resource.compareTo(currentResource) == 0) {
            return;
        }
        if (dataStream != null) {
            GameCanvas.closeStream();
        }
        currentResource = resource;
        dataStream = GameCanvas.openResource(resource);
        headerShort = (short)GameCanvas.readUnsignedShort();
        blockCount = (short)GameCanvas.readUnsignedShort();
        blockStarts = new short[blockCount];
        for (int i = 0; i < blockCount; ++i) {
            blockStarts[i] = (short)GameCanvas.readUnsignedShort();
        }
        currentBlock = 0;
        GameCanvas.loadBlockOffsets();
    }

    /**
     * The entry count is the next block's start minus this one's, or the total minus this start
     * for the last block. count + 1 little-endian 32-bit offsets are read so every entry has an
     * end. Example: starts {0,100} with a total of 250 give 100 entries in block 0 and 150 in
     * block 1.
     */
    private static void loadBlockOffsets() throws IOException {
        int count;
        if (currentBlock == blockCount - 1) {
            count = headerShort - blockStarts[currentBlock];
        } else {
            count = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
        }
        hudValues = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            hudValues[i] = GameCanvas.readUnsignedByte() & 0xFF | (GameCanvas.readUnsignedByte() & 0xFF) << 8 | (GameCanvas.readUnsignedByte() & 0xFF) << 16 | (GameCanvas.readUnsignedByte() & 0xFF) << 24;
        }
    }

    /**
     * bytesRead counts from the start of the stream, so it must return to 0 whenever the stream is
     * dropped.
     */
    private static void closeStream() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        bytesRead = 0;
        System.gc();
    }

    /**
     * Scanning down from the last block finds the block whose first entry is not above offset.
     */
    private static byte[] readBlock(int offset) throws IOException {
        int block = blockCount - 1;
        while (block >= 0 && blockStarts[block] > offset) {
            --block;
        }
        if (currentBlock != block) {
            currentBlock = block;
            GameCanvas.closeStream();
            // Block 0 lives in the main file, so its header is read again to bring bytesRead to
            // the same position it had at first load. Other blocks are separate resources named
            // with "." and the block number.
            if (currentBlock == 0) {
                dataStream = GameCanvas.openResource(currentResource);
                GameCanvas.readUnsignedShort();
                GameCanvas.readUnsignedShort();
                for (int j = 0; j < blockCount; ++j) {
                    GameCanvas.readUnsignedShort();
                }
            } else {
                dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
            }
            GameCanvas.loadBlockOffsets();
        } else if (dataStream == null) {
            if (currentBlock == 0) {
                dataStream = GameCanvas.openResource(currentResource);
            } else {
                dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
            }
        }
        // Offsets are file positions counted like bytesRead. length excludes one leading byte per
        // entry, which is read and dropped below. Example: offsets 40 and 50 skip to 40, drop one
        // byte and return 9 bytes; equal offsets give -1 and null.
        offset -= blockStarts[currentBlock];
        int skipOffset = hudValues[offset];
        int length = hudValues[offset + 1] - hudValues[offset] - 1;
        if (bytesRead != skipOffset) {
            // the stream can only move forward, so reopen it to go back
            if (bytesRead > skipOffset) {
                GameCanvas.closeStream();
                if (currentBlock == 0) {
                    dataStream = GameCanvas.openResource(currentResource);
                } else {
                    dataStream = GameCanvas.openResource(currentResource + "." + currentBlock);
                }
            } else {
                skipOffset -= bytesRead;
            }
            GameCanvas.skipBytes2(skipOffset);
        }
        GameCanvas.readUnsignedByte();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        GameCanvas.readFully(data, 0, data.length);
        return data;
    }

    /**
     * The stream can only be consumed, so skipping reads into a 256-byte scratch buffer that is
     * reused across calls. Example: 600 is read as 256, 256 and 88, and bytesRead advances through
     * readFully.
     */
    private static void skipBytes2(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            GameCanvas.readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            GameCanvas.readFully(skipBuffer, 0, count);
        }
    }

    /**
     * End of stream returns -1 without counting; callers mask with 0xFF, which turns it into 255.
     */
    private static int readUnsignedByte() throws IOException {
        int ch;
        if ((ch = dataStream.read()) >= 0) {
            ++bytesRead;
        }
        return ch;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() throws IOException {
        return GameCanvas.readUnsignedByte() & 0xFF | (GameCanvas.readUnsignedByte() & 0xFF) << 8;
    }

    /**
     * read may return fewer bytes than asked, so it loops until len bytes are in; bytesRead is
     * then advanced once by the full length.
     */
    private static int readFully(byte[] b, int off, int len) throws IOException {
        int pos = 0;
        int remaining = len;
        while (remaining > 0) {
            int read = dataStream.read(b, pos, remaining);
            remaining -= read;
            pos += read;
        }
        bytesRead += len;
        return len;
    }

    /*
     * Open an input stream for the specified resource (data file enclosed in JAR
     * file).
     */
    private static InputStream openResource(String resource) {
        // resource.getClass() is String's class, so the name is looked up through
        // String.class.getResourceAsStream.
        return new DataInputStream(resource.getClass().getResourceAsStream(resource));
    }
}
