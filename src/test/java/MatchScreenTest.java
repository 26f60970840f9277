import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Job: watch a match. In open play the footballers and the ball are drawn from the camera the pitch
 * is drawn from, and the pitch fills the whole 320x240 screen, its right edge included.
 */
public class MatchScreenTest {
    @Test
    public void objectsAndPitchFollowTheCamera() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.quickMatch();
        Thread.sleep(1000);
        assertEquals("objects' x from the pitch's camera", phone.canvas("cameraX2"), phone.canvas("projectX"));
        assertEquals("objects' y from the pitch's camera", phone.canvas("cameraY2"), phone.canvas("projectY"));
        BufferedImage screen = phone.screen();
        int painted = 0;
        for (int x = 250; x < 310; x += 4) {
            for (int y = 60; y < 180; y += 4) {
                painted += (screen.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        assertTrue("the pitch reaches the screen's right edge", painted > 400);
    }
}
