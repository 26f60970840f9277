import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job: open the operator link. With URL-OPERATOR in the JAD, main menu row 8 hands it to the phone. */
public class LinksTest {
    @Test
    public void operatorRowOpensTheOperatorUrl() throws Exception {
        List<String> messages = Phone.messages();
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 8);
        phone.key(Phone.FIRE);
        assertTrue("platformRequest of URL-OPERATOR: " + messages, Phone.waitForMessage(messages, "http://localhost/operator"));
    }
}
