import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Job: open the operator link. With URL-OPERATOR in the JAD, main menu row 8 hands it to the phone. */
public class LinksTest {
    @Test
    public void operatorRowOpensTheOperatorUrl() throws Exception {
        final List<String> messages = new Vector<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 8);
        phone.key(Phone.FIRE);
        boolean opened = false;
        for (int i = 0; i < 50 && !opened; i++) {
            Thread.sleep(100);
            opened = messages.toString().contains("http://localhost/operator");
        }
        assertTrue("platformRequest of URL-OPERATOR: " + messages, opened);
    }
}
