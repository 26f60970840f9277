import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: play by touch. A finger held on the pitch walks the controlled player there; once the
 * player has the ball, a tap on the action boxes at the bottom right shoots at the goal.
 */
public class TapShotTest {
    @Test
    public void tapShootsAfterATouchWalk() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.quickMatch();
        phone.tap(160, 60);

        boolean shot = false;
        long end = System.currentTimeMillis() + 150000;
        while (!shot && System.currentTimeMillis() < end) {
            Object owner = phone.object("Unit", "ballCarrier");
            // A restart of the player's side (a free kick, a throw-in) waits for his kick: a tap takes it too.
            if (owner != null && owner == phone.object("Unit", "controlledUnit")) {
                phone.tap(260, 215);
                shot = phone.get("GameObject", "ballMode") == 2 && phone.object("Unit", "lastToucher") == owner;
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the player's side shot by a tap", shot);
    }
}
