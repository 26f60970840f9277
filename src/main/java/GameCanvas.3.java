/*
 * A full-screen 320x240 canvas whose run loop repaints roughly every 55 ms for as long as the
 * static paused flag stays true, then destroys the application. stopGame clears that flag to end
 * the loop, and setScreenState switches the current screen and resets its per-screen timers.
 * Fixed-point helpers convert between screen and world coordinates. worldToScreen and
 * screenToWorld return their results through the shared static fields selectedIndex and screenY,
 * so callers must read those fields right after the call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static long bestTime;
    private static long bestScore;

    private static boolean paused;
    private static boolean debugEnabled;
    private static int tickCount;

    private static int cursorIndex;
    private static int cursorY2;

    private static GraphicsUtil[] sprites;
    private static int[] indexMap;

    private static int[] counters;
    private static int[] keyBuffer;

    private static byte[] dataBuffer;

    private static Graphics graphics;
    private static boolean canvasHidden;
    public static String message;
    private static long startTime2;
    private static long elapsedTime3;
    private static long elapsedMs;
    private static long frameStartTime;

    public static int screenState;
    /**
     * Holds the x result of the projection helpers; screenY holds the y result.
     */
    public static int selectedIndex;
    public static int screenY;
    private static int flashTimer;
    private static int bannerTimer;
    private static boolean fatalError;
    private static byte cameraMode;

    /**
     * rollDice runs before full-screen mode is requested.
     */
    public GameCanvas() {
        rollDice();
        setFullScreenMode(true);
    }

    // Inverse perspective projection of a screen point; the result goes to cursorIndex / tickCount.
    private static void screenToCursorWorld(int x, int y) {
        int scaledX = x << 8;
        long offsetY = (y << 8) - 156928;
        // The screen point (1520, 613) gives scaledX 389120 and offsetY 0, so depthX is 0 and the
        // world point is (0, 0), the same point worldToScreen(0, 0, 0) returns.
        long depthX = (scaledX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
        long worldY = offsetY * 672L / 627L;
        long worldX = depthX * 1056L / 1606L;
        tickCount = (int) worldY;
        cursorIndex = (int) worldX;
    }

    // Perspective projection of a world point (x, y, height) to screen coordinates.
    public static void worldToScreen(int x, int y, int z) {
        int scaledX = x * 1606 / 1056 >> 8;
        int scaledY = y * 627 / 672 >> 8;
        // The height term is multiplied by 627/1254, so a point at height z is raised by half its
        // scaled height.
        long projectedY = scaledY + 613 - (z * 627 / 672 >> 8) * 627 / 1254;
        long projectedX = 1520L + scaledX * (1621422L + 627L * ((scaledY << 1) + 627)) / 2013924L;
        screenY = (int) projectedY;
        selectedIndex = (int) projectedX;
    }

    // Inverse perspective projection of a screen point; the result goes to selectedIndex / screenY.
    public static void screenToWorld(int x, int y) {
        int scaledX = x << 8;
        long offsetY = (y << 8) - 156928;
        long depthX = (scaledX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
        long worldY = offsetY * 672L / 627L;
        long worldX = depthX * 1056L / 1606L;
        screenY = (int) worldY;
        selectedIndex = (int) worldX;
    }

    public final void run() {
        while (paused) {
            if (canvasHidden) {
                Thread.yield();
                continue;
            }

            // The mask is zero for counter values 0, 1, 32, 33, 64, 65, and so on, so collection
            // runs on those frames only and never while screenState is 4.
            if ((startTime2 & 30L) == 0L && screenState != 4) {
                System.gc();
            }

            Thread.yield();
            long now = System.currentTimeMillis();

            if (elapsedMs > 0L) {
                if (!debugEnabled)
                    bestTime = now;
                else {
                    bestScore = System.currentTimeMillis() - bestTime;
                }
            }

            // When more than 2000 ms pass between frames, the canvas runs a hide and show cycle.
            if (paused && System.currentTimeMillis() - elapsedTime3 > 2000L) {
                hideNotify();
                showNotify();
            }

            elapsedTime3 = now;
            // Clamping to now keeps a backward clock step from lengthening the sleep. If a frame
            // took 20 ms, the thread sleeps 35 ms, and always at least 1 ms.
            frameStartTime = Math.min(frameStartTime, now);
            try {
                Thread.sleep(Math.max(1L, 55L - (now - frameStartTime)));
            } catch (Exception e) {
            }

            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            ++startTime2;
        }

        // Runs only after the paused flag is cleared, for example by stopGame.
        GloftRF17.instance.destroyApp(true);
        GloftRF17.instance = null;
    }

    private static void stopGame() {
        try {
            // If the sleep throws, stopSound is skipped, but the flag is still cleared below.
            Thread.sleep(200L);
            stopSound();
        } catch (Exception e) {
        }

        paused = false;
    }

    public static void setScreenState(int state) {
        if (state == 13) {
            cursorY2 = 0;
        }

        if (state == 14) {
            fatalError = true;
            bannerTimer = 0;
        }

        screenState = state;
        flashTimer = 0;

        // Redraws while randomRange returns 13, then stores the value in keyBuffer[0], which must
        // already be allocated.
        if (state == 6) {
            for (int i = 0; i < 1; ++i) {
                int value;
                while ((value = randomRange(0, 4)) == 13) {
                }
                keyBuffer[0] = value;
            }
        }

        if (state == 5)
            cameraMode = -1;

    }

    private static final void fillScreen(int color) {

        // The clip is reset first so that a clip left from earlier drawing cannot limit the fill.
        GraphicsUtil.setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(color);
        GraphicsUtil.fillRect(graphics, 0, 0, 320, 240);
    }
}
