import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: start the game. The boot and loading screens run into the main menu, and keys move its rows. */
public class StartTest {
    @Test
    public void bootReachesTheMainMenuAndKeysMoveItsRows() throws Exception {
        Phone phone = Phone.start();
        assertTrue("menu screen", phone.waitFor("GameCanvas", "screenState", 2, 30000));
        assertEquals(101, phone.canvas("gameState"));
        Thread.sleep(500);
        int row = phone.canvas("currentRow");
        phone.key(Phone.DOWN);
        assertEquals(row + 1, phone.canvas("currentRow"));
        phone.key(Phone.UP);
        assertEquals(row, phone.canvas("currentRow"));
    }
}
