import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: learn the controls. The first friendly of a run is played as the tutorial: its welcome
 * message waits for the right soft key, and each lesson then opens its own message and exercise,
 * one after another up to the end message.
 */
public class TutorialTest {
    @Test
    public void firstFriendlyRunsTheTutorialLessons() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.FIRE, 3);
        assertTrue("match preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        phone.key(Phone.SOFT_LEFT);
        assertTrue("match loaded", phone.waitFor("GameCanvas", "screenState", 10, 30000));
        phone.key(Phone.FIRE);
        assertTrue("welcome message", phone.waitFor("GameState", "messageId", 405, 10000));
        assertEquals("tutorial mode", 6, phone.canvas("menuMode"));

        phone.key(Phone.SOFT_RIGHT);
        assertTrue("first lesson", phone.waitFor("GameState", "lessonId", 11, 5000));
        assertEquals(406, phone.get("GameState", "messageId"));
        for (int i = 0; i < 10 && phone.get("GameState", "lessonId") != 33; i++) {
            phone.key(Phone.SOFT_RIGHT);
            Thread.sleep(500);
        }
        assertEquals("third lesson", 33, phone.get("GameState", "lessonId"));
        assertEquals(408, phone.get("GameState", "messageId"));

        // The later lessons end by themselves once the player's side has kept the ball or scored.
        long end = System.currentTimeMillis() + 240000;
        while (phone.get("GameState", "lessonId") != 41 && System.currentTimeMillis() < end) {
            if (phone.flag("GameState", "messageShown")) {
                phone.key(Phone.SOFT_RIGHT);
            }
            Thread.sleep(300);
        }
        assertEquals("end message", 416, phone.get("GameState", "messageId"));
        phone.key(Phone.SOFT_RIGHT);
        assertTrue("the match goes on as a plain match", phone.waitFor("GameCanvas", "menuMode", 0, 5000));
    }
}
