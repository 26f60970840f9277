import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game in MicroEmulator's headless mode (its own MIDlet class loader, as on the phone)
 * and drives it the way a player does: key codes of the phone, read back through the canvas state.
 */
final class Phone {
    static final int UP = -253, DOWN = -254, LEFT = -255, RIGHT = -244, FIRE = -252, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final ClassLoader loader;
    private final Object canvas;

    private Phone(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Starts the MIDlet GloftRF17 from target/classes with the properties of GloftRF17.jad. */
    static Phone start() throws Exception {
        return start("memory");
    }

    /** Starts it with record stores in memory, or with "file" in ~/.microemulator, kept between starts. */
    static Phone start(String recordStores) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", recordStores, "--resizableDevice", "320", "240",
                "--propertiesjad", "GloftRF17.jad", "--appclasspath", "target/classes", "GloftRF17"});
        MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet.getClass().getClassLoader();
        Object canvas = null;
        for (int i = 0; i < 100 && canvas == null; i++) {
            canvas = Display.getDisplay(midlet).getCurrent();
            Thread.sleep(50);
        }
        return new Phone(loader, canvas);
    }

    /** Starts the game and waits until its main menu takes keys. */
    static Phone atMainMenu() throws Exception {
        return atMainMenu("memory");
    }

    static Phone atMainMenu(String recordStores) throws Exception {
        Phone phone = start(recordStores);
        if (!phone.waitFor("GameCanvas", "screenState", 2, 30000)) {
            throw new AssertionError("main menu not reached");
        }
        Thread.sleep(500);
        return phone;
    }

    /**
     * Starts the game again in a new JVM with the same home folder (file record stores): runs the
     * main method of the test class, which boots to the menu and prints a line, and returns the
     * last printed line that starts with the prefix.
     */
    static String restart(File home, Class<?> main, String prefix) throws Exception {
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true",
                "-Dsun.reflect.inflationThreshold=2147483647",
                "-cp", System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        String line, read = null;
        while ((line = out.readLine()) != null) {
            if (line.startsWith(prefix)) {
                read = line;
            }
        }
        restart.waitFor();
        return read;
    }

    /** Starts a quick match from the main menu (row 1) and waits for its kick-off and open play. */
    void quickMatch() throws Exception {
        key(DOWN);
        key(FIRE);
        // The walk-out and line-up run about a minute of frames before the kick-off.
        org.junit.Assert.assertTrue("kick-off", waitFor("GameState", "mode", 2, 120000));
        org.junit.Assert.assertTrue("open play", waitFor("GameState", "mode", 0, 30000));
    }

    /** Presses a key several times. */
    void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    int get(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    boolean flag(String field) throws Exception {
        return flag("GameCanvas", field);
    }

    boolean flag(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    Object object(String field) throws Exception {
        return object("GameCanvas", field);
    }

    Object object(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets an int field of the canvas; the shop test hands the player cash this way. */
    void set(String field, int value) throws Exception {
        Field f = loader.loadClass("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    void set(String field, boolean value) throws Exception {
        Field f = loader.loadClass("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    int canvas(String field) throws Exception {
        return get("GameCanvas", field);
    }

    /** Presses and releases one key, leaving the game a few frames to read it. */
    void key(int code) throws Exception {
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method release = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        // The game drops a press in the first frames of a screen state and while its frames have
        // not yet read the last release (a slow frame, such as a screen's loading, holds them up).
        // Menus are waited for; a press in a loading or match state keeps its old timing.
        for (int i = 0; i < 100 && (get("GameCanvas", "screenState") == 2 && get("GameCanvas", "flashTimer") <= 3
                || get("GameCanvas", "lastInput") != 0
                || get("GameCanvas", "inputQueueHead") != get("GameCanvas", "inputQueueTail")); i++) {
            Thread.sleep(20);
        }
        press.invoke(canvas, code);
        Thread.sleep(150);
        release.invoke(canvas, code);
        Thread.sleep(250);
    }

    /** Presses a soft key (it releases itself) twice within a few frames: the game reads a held key. */
    void doublePress(int code) throws Exception {
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        press.invoke(canvas, code);
        // The second press counts once the frames have read the first press and its release.
        for (int i = 0; i < 50 && get("GameCanvas", "inputQueueHead") != get("GameCanvas", "inputQueueTail"); i++) {
            Thread.sleep(10);
        }
        press.invoke(canvas, code);
        Thread.sleep(300);
    }

    /**
     * Taps a point of the 320x240 canvas through the phone's display, which hands pointer events to
     * the canvas between frames. The phone's touch panel is portrait, so it reports the point turned
     * a quarter turn: canvas (x, y) arrives as (240 - y, x).
     */
    void tap(int x, int y) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(240 - y, x);
        Thread.sleep(200);
        display.pointerReleased(240 - y, x);
        Thread.sleep(400);
    }

    /** The phone's display as the player sees it. */
    BufferedImage screen() {
        java.awt.Image shown = ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /** Counts the pixels of one colour in a box of the display. */
    int count(int x0, int y0, int x1, int y1, int rgb) {
        BufferedImage shown = screen();
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                n += (shown.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Calls one of the canvas's own no-argument methods, as the phone does with hideNotify. */
    void call(String method) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    /** Collects the messages the emulator shows, such as the URL a platformRequest hands it. */
    static java.util.List<String> messages() {
        final java.util.List<String> messages = new java.util.Vector<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        return messages;
    }

    /** Waits up to five seconds for a message that contains the text. */
    static boolean waitForMessage(java.util.List<String> messages, String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (messages.toString().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Presses the key until the canvas shows the value: a key a screen reads as it redraws is lost. */
    boolean pressUntil(int key, String field, int value) throws Exception {
        // A screen that saves or builds its tables takes a while to answer a press it has read.
        for (int press = 0; press < 4 && canvas(field) != value; press++) {
            key(key);
            waitFor("GameCanvas", field, value, 3000);
        }
        return canvas(field) == value;
    }

    /** Waits up to the given time for a static int field to hold a value. */
    boolean waitFor(String className, String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (get(className, field) == value) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
