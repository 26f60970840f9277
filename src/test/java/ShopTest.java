import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job: spend the cash. The rewards shop (options tab) lists the locked teams; a tap on one is
 * refused below 3000 cash, and with enough it asks, takes 3000 and opens the team. The cash and
 * the unlock flags are saved and read back at the next start.
 */
public class ShopTest {
    @Test
    public void boughtTeamStaysOpenAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.atMainMenu("file");
        phone.keys(Phone.DOWN, 6);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitFor("GameCanvas", "gameState", 120, 5000));
        phone.tap(200, 215);
        assertTrue("rewards", phone.waitFor("GameCanvas", "gameState", 148, 3000));
        phone.tap(240, 40);
        phone.tap(250, 135);
        Thread.sleep(500);
        assertEquals("refused without the cash", 148, phone.canvas("gameState"));
        assertEquals(511, phone.canvas("unlockFlags"));

        phone.tap(160, 160);
        phone.set("cash", 3500);
        phone.tap(250, 135);
        assertTrue("asks to buy", phone.waitFor("GameCanvas", "gameState", 139, 3000));
        phone.key(Phone.FIRE);
        assertTrue("back in the shop", phone.waitFor("GameCanvas", "gameState", 148, 3000));
        assertEquals(500, phone.canvas("cash"));
        assertEquals("third team open", 511 & ~4, phone.canvas("unlockFlags"));

        String read = Phone.restart(home, ShopTest.class, "cash=");
        assertEquals("cash=500 unlockFlags=507", read);
    }

    /** The next start: boots to the main menu with the same record stores and reports what it read. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.atMainMenu("file");
        System.out.println("cash=" + phone.canvas("cash") + " unlockFlags=" + phone.canvas("unlockFlags"));
        System.exit(0);
    }
}
