import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job: options. Main menu row 6 opens them, a tap on a row's arrow changes its value, the back key
 * returns to the menu, and the value is saved in game_sav and read back at the next start. The
 * match settings (the friendly preview's Settings tab) change and keep their values the same way.
 */
public class OptionsTest {
    @Test
    public void changedOptionIsStillSetAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.atMainMenu("file");
        phone.keys(Phone.DOWN, 6);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitFor("GameCanvas", "gameState", 120, 5000));
        assertFalse(phone.flag("isAutoAim"));
        // The right arrow of the Auto aim row.
        phone.tap(258, 75);
        Thread.sleep(300);
        assertTrue("auto aim on", phone.flag("isAutoAim"));
        phone.key(Phone.SOFT_RIGHT);
        assertTrue("back at the menu", phone.waitFor("GameCanvas", "gameState", 101, 5000));

        Thread.sleep(500);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.key(-250);
        phone.key(Phone.FIRE);
        assertTrue("match preview", phone.waitFor("GameCanvas", "gameState", 104, 5000));
        phone.tap(280, 204);
        assertTrue("match settings", phone.waitFor("GameCanvas", "gameState", 102, 3000));
        Thread.sleep(500);
        assertEquals(0, phone.canvas("levelIndex"));
        // The right arrow of the Match length row.
        phone.tap(260, 50);
        assertEquals("match length", 1, phone.canvas("levelIndex"));

        String read = Phone.restart(home, OptionsTest.class, "isAutoAim=");
        assertEquals("isAutoAim=true levelIndex=1", read);
    }

    /** The next start: boots to the main menu with the same record stores and reports the option. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.atMainMenu("file");
        System.out.println("isAutoAim=" + phone.flag("isAutoAim") + " levelIndex=" + phone.canvas("levelIndex"));
        System.exit(0);
    }
}
