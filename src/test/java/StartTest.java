import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: start the game. The boot and loading screens run into the main menu, and keys and taps move and choose its rows. */
public class StartTest {
    @Test
    public void bootReachesTheMainMenuAndKeysAndTapsWork() throws Exception {
        Phone phone = Phone.start();
        assertTrue("menu screen", phone.waitFor("GameCanvas", "screenState", 2, 30000));
        assertEquals(101, phone.canvas("gameState"));
        Thread.sleep(500);
        int row = phone.canvas("currentRow");
        phone.key(Phone.DOWN);
        assertEquals(row + 1, phone.canvas("currentRow"));
        phone.key(Phone.UP);
        assertEquals(row, phone.canvas("currentRow"));
        // A tap on the Tournament tile opens the save-slot screen.
        phone.tap(245, 90);
        assertEquals(129, phone.canvas("gameState"));
    }
}
