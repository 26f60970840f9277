import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: replay a goal. After a goal the left soft key opens the goal view, which leads to the
 * replay; it plays the recorded frames forward (right) and back (left); a double press of the right
 * soft key goes back to the match.
 */
public class ReplayTest {
    @Test
    public void goalIsReplayedForwardAndBack() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("match screen", phone.waitFor("GameCanvas", "screenState", 4, 30000));

        // The player stays idle in open play and takes the restarts, until one side scores.
        long end = System.currentTimeMillis() + 300000;
        while (!(phone.get("GameState", "mode") == 1 && phone.get("GameState", "subPhase") == 0)
                && System.currentTimeMillis() < end) {
            if (phone.get("GameState", "mode") != 0) {
                phone.key(Phone.FIRE);
            } else {
                Thread.sleep(200);
            }
        }
        phone.key(Phone.SOFT_LEFT);
        assertTrue("goal view", phone.waitFor("GameState", "mode", 16, 3000));
        assertTrue("replay", phone.waitFor("GameCanvas", "gameState", 50, 10000));
        Thread.sleep(500);

        phone.keys(Phone.RIGHT, 5);
        int forward = phone.canvas("replayIdx");
        assertTrue("steps forward", forward > 0);
        phone.keys(Phone.LEFT, 3);
        assertTrue("steps back", phone.canvas("replayIdx") < forward);
        phone.doublePress(Phone.SOFT_RIGHT);
        assertTrue("back in the match", phone.waitFor("GameCanvas", "screenState", 4, 3000));
    }
}
