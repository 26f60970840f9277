import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: quick start. Main menu row 1 loads a match that runs its intro and kick-off into open play. */
public class QuickMatchTest {
    @Test
    public void quickStartRunsIntoOpenPlay() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("match screen", phone.waitFor("GameCanvas", "screenState", 4, 30000));
        assertTrue("kick-off", phone.waitFor("GameState", "mode", 2, 60000));
        assertTrue("open play", phone.waitFor("GameState", "mode", 0, 30000));
    }
}
