import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Job: open the support link. With URL-SUPPORT in the JAD, the options show its box; a tap asks
 * for confirmation and yes hands the URL to the phone.
 */
public class SupportLinkTest {
    @Test
    public void supportBoxOpensTheSupportUrl() throws Exception {
        List<String> messages = Phone.messages();
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 6);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitFor("GameCanvas", "gameState", 120, 5000));
        // The box takes taps once the options screen has drawn its first frames.
        Thread.sleep(500);
        phone.tap(242, 42);
        assertTrue("confirmation", phone.waitFor("GameCanvas", "gameState", 139, 5000));
        phone.key(Phone.FIRE);
        assertTrue("platformRequest of URL-SUPPORT: " + messages, Phone.waitForMessage(messages, "http://localhost/support"));
    }
}
