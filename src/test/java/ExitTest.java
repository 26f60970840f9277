import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: exit. Main menu row 7 asks for confirmation, and yes ends the MIDlet through the run loop. */
public class ExitTest {
    @Test
    public void confirmedExitEndsTheMidlet() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 7);
        phone.key(Phone.FIRE);
        assertTrue("confirmation", phone.waitFor("GameCanvas", "gameState", 124, 5000));
        phone.key(Phone.FIRE);
        boolean ended = false;
        for (int i = 0; i < 50 && !ended; i++) {
            Thread.sleep(100);
            ended = !phone.flag("paused");
        }
        assertTrue("run loop stopped", ended);
    }
}
