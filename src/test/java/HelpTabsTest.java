import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: read the help and reach the rewards. The options screen's tab bar opens help (121) and the
 * rewards shop (148) by a tap, and the back key returns to the main menu.
 */
public class HelpTabsTest {
    @Test
    public void optionTabsOpenHelpAndRewards() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 6);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitFor("GameCanvas", "gameState", 120, 3000));
        phone.tap(130, 215);
        assertTrue("help", phone.waitFor("GameCanvas", "gameState", 121, 3000));
        phone.tap(200, 215);
        assertTrue("rewards", phone.waitFor("GameCanvas", "gameState", 148, 3000));
        phone.key(Phone.SOFT_RIGHT);
        assertTrue("main menu", phone.waitFor("GameCanvas", "gameState", 101, 3000));
    }
}
