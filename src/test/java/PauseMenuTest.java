import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: pause and quit a match. The left soft key pauses open play; the keys move over the pause
 * menu's seven items in two columns, and its Quit asks on the yes/no screen, and yes ends the
 * match at the main menu, from where a second match plays.
 */
public class PauseMenuTest {
    @Test
    public void quitFromThePauseMenuReturnsToTheMainMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.quickMatch();
        phone.key(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitFor("GameCanvas", "gameState", 3, 3000));
        Thread.sleep(500);
        // Up from Resume wraps to the foot of the right column, an item of the menu, and down
        // from there back to Resume.
        phone.key(Phone.UP);
        assertTrue("an item", phone.canvas("selection") < 7);
        phone.key(Phone.DOWN);
        assertEquals(0, phone.canvas("selection"));
        // Quit is the last item of the left column.
        phone.keys(Phone.DOWN, 3);
        assertEquals(6, phone.canvas("selection"));
        phone.key(Phone.FIRE);
        assertTrue("asks", phone.waitFor("GameCanvas", "gameState", 124, 3000));
        Thread.sleep(500);
        phone.key(Phone.FIRE);
        assertTrue("main menu", phone.waitFor("GameCanvas", "gameState", 101, 10000));
        assertEquals("menu screen", 2, phone.canvas("screenState"));

        // A second match records its frames in a new ring and plays on.
        Thread.sleep(1000);
        phone.quickMatch();
        Thread.sleep(4000);
        phone.key(Phone.SOFT_LEFT);
        assertTrue("the second match runs and pauses", phone.waitFor("GameCanvas", "gameState", 3, 3000));
    }
}
