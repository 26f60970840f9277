import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: decide a draw on penalties. A quick-start match decides a draw: a level score at full time
 * goes to extra time, and a level score after extra time to a shoot-out, whose kicks alternate
 * until one side is ahead. The test keeps the score level in open play and at the end of each
 * half (not while a goal is shown) until the shoot-out starts.
 */
public class ShootOutTest {
    @Test
    public void drawGoesToExtraTimeAndAShootOutWithAWinner() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("match screen", phone.waitFor("GameCanvas", "screenState", 4, 30000));

        Object[] teams = (Object[]) phone.object("GameState", "teams");
        Field score = teams[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        boolean extraTime = false;
        long end = System.currentTimeMillis() + 480000;
        while (!(phone.canvas("matchPeriod") == 99 && phone.flag("GameState", "matchOver"))
                && System.currentTimeMillis() < end) {
            int mode = phone.get("GameState", "mode");
            if (phone.canvas("matchPeriod") != 99 && (mode == 0 || mode == 9)) {
                score.setInt(teams[0], 0);
                score.setInt(teams[1], 0);
            }
            extraTime |= phone.canvas("matchPeriod") == 4;
            phone.key(Phone.FIRE);
            phone.key(-251);
        }
        assertTrue("extra time", extraTime);
        assertEquals("shoot-out", 99, phone.canvas("matchPeriod"));
        int[] kicks = (int[]) phone.object("GameState", "kicks");
        int[] goals = (int[]) phone.object("GameState", "shootGoals");
        assertTrue("kicks alternate", Math.abs(kicks[0] - kicks[1]) <= 1 && kicks[0] >= 3);
        assertTrue("a winner", goals[0] != goals[1]);
        assertTrue("result", phone.waitFor("GameCanvas", "screenState", 2, 15000));
        assertEquals(106, phone.canvas("gameState"));
    }
}
