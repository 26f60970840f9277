import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: play a match. Main menu row 1 loads a match that runs its intro (the line-ups wait for a key
 * and say so) and kick-off into open play, with the match clock in the top bar;
 * the left soft key pauses it, and so does the phone hiding the game, and Resume goes on; both
 * halves run to full time (a draw goes on to extra time and penalties), the result shows, the
 * match pays cash and a key returns to the main menu.
 */
public class QuickMatchTest {
    @Test
    public void quickStartMatchRunsToItsResult() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("match screen", phone.waitFor("GameCanvas", "screenState", 4, 30000));
        assertTrue("line-ups", phone.waitFor("GameState", "mode", 12, 60000));
        // The prompt shows once the first line-up has slid in.
        boolean prompt = false;
        for (int i = 0; i < 50 && !prompt; i++) {
            Thread.sleep(100);
            prompt = phone.count(95, 220, 225, 240, 0x202020) > 100;
        }
        assertTrue("the line-up's key prompt at the foot", prompt);
        assertTrue("kick-off", phone.waitFor("GameState", "mode", 2, 60000));
        assertTrue("open play", phone.waitFor("GameState", "mode", 0, 30000));
        Thread.sleep(500);
        assertTrue("the clock's white box in the top bar", phone.count(120, 8, 154, 22, 0xffffff) > 150);
        assertTrue("the clock's digits", phone.count(120, 8, 154, 22, 0x202020) > 40);

        phone.key(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitFor("GameCanvas", "gameState", 3, 3000));
        phone.key(Phone.FIRE);
        assertTrue("resumed", phone.waitFor("GameCanvas", "screenState", 4, 3000));
        phone.call("hideNotify");
        assertTrue("paused when the phone hides the game", phone.waitFor("GameCanvas", "gameState", 3, 3000));
        phone.call("showNotify");
        Thread.sleep(500);
        phone.key(Phone.FIRE);
        assertTrue("resumed again", phone.waitFor("GameCanvas", "screenState", 4, 3000));

        // Restarts of the player's side wait for a pass or a shot, so both keys are kept going.
        boolean halfTime = false, result = false, loading = false;
        long end = System.currentTimeMillis() + 480000;
        while (phone.canvas("gameState") != 101 && System.currentTimeMillis() < end) {
            phone.key(Phone.FIRE);
            phone.key(-251);
            // A key sent while the board loads is read as it shows: watch the board load first.
            for (int i = 0; i < 10 || loading && i < 60; i++) {
                boolean board = phone.canvas("screenState") == 2 && phone.canvas("gameState") == 106;
                loading = phone.canvas("gameState") == 106 && !board;
                halfTime |= board && phone.canvas("matchPeriod") == 1;
                result |= board && phone.canvas("matchPeriod") >= 2;
                Thread.sleep(100);
            }
        }
        assertTrue("half time", halfTime);
        assertTrue("full-time result", result);
        assertEquals("back at the main menu", 101, phone.canvas("gameState"));
        assertTrue("the match paid its cash", phone.canvas("cash") >= 50);
        assertNull("sound off: the match played no clip", phone.object("player"));
    }
}
