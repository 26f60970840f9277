import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job: set up a friendly. Main menu row 0 opens the team board with the cursor on a team, each team
 * rated 0 to 99 for attack, midfield and defence from its own players; each side picks one, the
 * preview changes a kit, its menu strip opens the squad by a tap, where a substitute is swapped in,
 * and returns, the team set-up changes the formation, and Play loads the match with both picks,
 * that kit, that player and that formation.
 */
public class FriendlySetupTest {
    @Test
    public void friendlyLoadsTheTeamsPickedOnTheBoard() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.FIRE);
        assertTrue("team board", phone.waitFor("GameCanvas", "gameState", 103, 3000));
        phone.key(Phone.FIRE);
        phone.key(-250);
        phone.key(Phone.FIRE);
        assertTrue("match preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        int[] picks = (int[]) phone.object("teamOrder");
        assertEquals("home: the team under the cursor", 36, picks[0]);
        assertEquals("away: the first team of the previous board", 1, picks[1]);
        byte[][] ratings = (byte[][]) phone.object("teamRatings");
        for (byte[] team : ratings) {
            for (byte rating : team) {
                assertTrue("a rating from 0 to 99", rating >= 0 && rating <= 99);
            }
        }
        assertFalse("each team its own ratings", Arrays.equals(ratings[36], ratings[1]));

        byte[] kits = (byte[]) phone.object("dialogBytes");
        byte firstKit = kits[0];
        phone.key(Phone.RIGHT);
        assertTrue("the home side's other kit", kits[0] != firstKit);
        byte kit = kits[0];

        phone.tap(120, 204);
        assertTrue("squad", phone.waitFor("GameCanvas", "gameState", 51, 3000));
        String[] home = ((String[][]) phone.object("playerNames"))[0];
        String starter = home[1], substitute = home[12];
        phone.key(Phone.DOWN);
        // The first key after the tap only leaves the menu strip; the next picks row 1, and a
        // press on bench row 12 swaps the two players.
        phone.keys(Phone.FIRE, 2);
        phone.keys(Phone.DOWN, 11);
        phone.key(Phone.FIRE);
        assertEquals("the substitute on the pitch", substitute, home[1]);
        assertEquals(starter, home[12]);
        phone.tap(40, 204);
        assertTrue("back to the preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        phone.tap(200, 204);
        assertTrue("team set-up", phone.waitFor("GameCanvas", "gameState", 105, 3000));
        String[] formations = (String[]) phone.object("squadNames");
        assertEquals("the home side's formation, named by its lines", "4-3-3", formations[0]);
        phone.key(Phone.RIGHT);
        assertEquals("the next formation", "3-5-2", formations[0]);
        phone.key(Phone.SOFT_LEFT);
        assertTrue("match loaded", phone.waitFor("GameCanvas", "screenState", 10, 30000));
        String[] labels = (String[]) phone.object("teamCodes");
        String[] sides = (String[]) phone.object("matchTeamCodes");
        assertEquals(labels[36], sides[0]);
        assertEquals(labels[1], sides[1]);
        assertEquals("the match plays the chosen formation", 2, phone.canvas("homeScore"));
        assertEquals("and the chosen kit", kit, ((byte[]) phone.object("dialogBytes"))[0]);
        assertEquals("and the swapped player", substitute, ((String[][]) phone.object("playerNames"))[0][1]);
    }
}
