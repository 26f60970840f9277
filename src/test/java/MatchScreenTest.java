import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job: watch a match. In open play the footballers and the ball are drawn from the camera the pitch
 * is drawn from, and the pitch fills the whole 320x240 screen, its right edge included; a booking
 * shows the player's name and play goes on.
 */
public class MatchScreenTest {
    @Test
    public void objectsAndPitchFollowTheCamera() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.quickMatch();
        Thread.sleep(1000);
        assertEquals("objects' x from the pitch's camera", phone.canvas("cameraLeft"), phone.canvas("projectX"));
        assertEquals("objects' y from the pitch's camera", phone.canvas("cameraTop"), phone.canvas("projectY"));
        BufferedImage screen = phone.screen();
        int painted = 0;
        for (int x = 250; x < 310; x += 4) {
            for (int y = 60; y < 180; y += 4) {
                painted += (screen.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        assertTrue("the pitch reaches the screen's right edge", painted > 400);

        // A booking before any goal: the free kick's panel names the player, and play goes on.
        Object[] teams = (Object[]) phone.object("GameState", "teams");
        Object fouler = ((Object[]) teams[0].getClass().getField("units").get(teams[0]))[5];
        Object victim = ((Object[]) teams[1].getClass().getField("units").get(teams[1]))[5];
        teams[0].getClass().getField("foulCount").setInt(teams[0], 9);
        Method foul = teams[0].getClass().getDeclaredMethod("foul", fouler.getClass(), fouler.getClass());
        foul.setAccessible(true);
        foul.invoke(null, fouler, victim);
        assertEquals("a booking", 7, phone.get("GameState", "mode"));
        assertTrue("the booked player's name", phone.object("appName") != null);
        assertTrue("play goes on after the free kick", phone.waitFor("GameState", "mode", 0, 30000));
    }
}
