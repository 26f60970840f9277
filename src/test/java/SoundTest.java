import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job: sound. With the sound options off nothing plays; the effects option turned on plays the
 * menu's clip and turned off stops it, and in a match the half-time whistle plays. The headless
 * phone has no audio line, so a clip it starts never ends: the test stops it the way the phone
 * does, by hiding the game.
 */
public class SoundTest {
    @Test
    public void clipsPlayOnlyWithTheirOptionOn() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 6);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitFor("GameCanvas", "gameState", 120, 5000));
        assertNull("sound off: the menu's clip does not play", phone.object("player"));
        Thread.sleep(1000);
        tapEffects(phone, true);
        assertPlaying(phone, 3);
        tapEffects(phone, false);
        assertNull("effects off: the clip stops", phone.object("player"));
        tapEffects(phone, true);
        assertPlaying(phone, 3);

        phone.key(Phone.SOFT_RIGHT);
        assertTrue("menu", phone.waitFor("GameCanvas", "gameState", 101, 5000));
        Thread.sleep(500);
        phone.quickMatch();
        stopClip(phone);
        long end = System.currentTimeMillis() + 180000;
        while (phone.get("GameState", "mode") != 9 && System.currentTimeMillis() < end) {
            // A clip such as a restart's banner sound would keep the whistle from starting.
            if (phone.object("player") != null && phone.canvas("lastSoundIndex") != 11) {
                stopClip(phone);
            }
            phone.key(Phone.FIRE);
            phone.key(-251);
        }
        assertTrue("half time", phone.get("GameState", "mode") == 9);
        Thread.sleep(1000);
        assertPlaying(phone, 11);
    }

    /** Taps the right arrow of the sound effects row; a tap the screen missed is tried again. */
    private static void tapEffects(Phone phone, boolean on) throws Exception {
        for (int i = 0; i < 3; i++) {
            phone.tap(258, 187);
            for (int t = 0; t < 20 && (phone.object("player") != null) != on; t++) {
                Thread.sleep(100);
            }
            if ((phone.object("player") != null) == on) {
                return;
            }
        }
    }

    /** Hides and shows the game, which stops its clip, and resumes the match. */
    private static void stopClip(Phone phone) throws Exception {
        phone.call("hideNotify");
        assertNull("hiding the game stops the clip", phone.object("player"));
        phone.call("showNotify");
        Thread.sleep(500);
        phone.key(Phone.FIRE);
        assertTrue("resumed", phone.waitFor("GameCanvas", "screenState", 4, 3000));
    }

    private static void assertPlaying(Phone phone, int clip) throws Exception {
        assertEquals("clip", clip, phone.canvas("lastSoundIndex"));
        assertEquals("playing", Player.STARTED, ((Player) phone.object("player")).getState());
    }
}
