import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job: play a cup over several matches. Main menu row 3 opens the slots; slot 0 starts a new cup,
 * the board's confirm shows its fixed draw, the player picks group B's first team and plays it in
 * the group round's first match (the test sets a short match clock and a 2-1 score). The group
 * standings book that win and the simulated matches of every other pairing; the slot is saved,
 * and the next start continues it at round 2 with the standings kept, until the quit question
 * deletes it. A player of the picked team sent off in that match (the test gives him the second
 * yellow's state, in rain) is suspended for the next match, also after the restart, and a league
 * slot's save of its own squad keeps him so.
 */
public class CupTest {
    @Test
    public void cupRoundIsSavedAndContinuedAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.atMainMenu("file");
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertTrue("slots", phone.waitFor("GameCanvas", "gameState", 129, 3000));
        phone.key(Phone.FIRE);
        assertTrue("new cup", phone.waitFor("GameCanvas", "gameState", 123, 3000));
        phone.key(Phone.FIRE);
        assertTrue("team board", phone.waitFor("GameCanvas", "gameState", 103, 3000));
        Thread.sleep(500);
        phone.key(Phone.FIRE);
        assertTrue("the draw", phone.flag("tournamentDrawView"));
        phone.pressUntil(Phone.RIGHT, "currentRow", 1);
        assertTrue("picked", phone.pressUntil(Phone.FIRE, "filledCount", 32));
        phone.key(Phone.FIRE);
        assertTrue("group standings", phone.waitFor("GameCanvas", "gameState", 114, 3000));
        assertEquals("the picked team's slot", 4, phone.canvas("currentTile"));
        assertArrayEquals("its first opponent", new int[] {4, 5}, (int[]) phone.object("teamOrder"));
        // A quick match earlier in the session leaves its draws to be settled.
        phone.set("isFirstRound", true);
        phone.key(Phone.FIRE);
        assertTrue("match preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        assertFalse("a group match's draw stands", phone.flag("isFirstRound"));
        phone.key(Phone.SOFT_LEFT);

        Object[] teams = (Object[]) phone.object("GameState", "teams");
        Field score = teams[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        Object sentOff = ((Object[]) teams[0].getClass().getField("units").get(teams[0]))[5];
        long end = System.currentTimeMillis() + 90000;
        // A FIRE sent in the last frames of play can be read by the full-time board: stop at the next screen.
        while (!(phone.canvas("gameState") == 106 && phone.canvas("screenState") == 2 && phone.canvas("matchPeriod") >= 2)
                && phone.canvas("gameState") != 115 && System.currentTimeMillis() < end) {
            if (phone.canvas("screenState") == 4) {
                // Each half lasts under a second of the phone's time.
                phone.set("matchDurationMs", 1800);
                if (phone.get("GameState", "mode") == 0) {
                    score.setInt(teams[0], 2);
                    score.setInt(teams[1], 1);
                    // Sent off as GameState.foul does on a second yellow; rain is weather 1.
                    sentOff.getClass().getField("yellowCards").setInt(sentOff, 2);
                    sentOff.getClass().getField("cardStatus").setInt(sentOff, 1);
                    phone.set("difficulty2", 1);
                }
            }
            // A Play pressed while the preview was still loading is lost: press it again.
            phone.key(phone.canvas("gameState") == 104 && phone.canvas("screenState") == 2 ? Phone.SOFT_LEFT : Phone.FIRE);
            phone.key(-251);
        }
        assertEquals("suspended for the next match", 2, sentOff.getClass().getField("cardStatus").getInt(sentOff));
        String[] labels = (String[]) phone.object("teamCodes");
        String[] sides = (String[]) phone.object("matchTeamCodes");
        assertEquals("the match played the picked team", labels[4], sides[0]);
        assertEquals(labels[5], sides[1]);
        assertTrue("full time", phone.canvas("gameState") == 106 || phone.canvas("gameState") == 115);
        byte[][] stats = (byte[][]) phone.object("cellStats");
        assertArrayEquals("points, won, drawn, lost, difference, goals", new byte[] {3, 1, 0, 0, 0, 1, 2},
                java.util.Arrays.copyOfRange(stats[4], 1, 8));
        assertEquals("the opponent lost", 1, stats[5][4]);
        for (int slot = 0; slot < 32; slot++) {
            assertEquals("every team played once", 1, stats[slot][2] + stats[slot][3] + stats[slot][4]);
        }
        if (phone.canvas("gameState") == 106) {
            phone.key(Phone.FIRE);
        }
        assertTrue("results", phone.waitFor("GameCanvas", "gameState", 115, 3000));
        phone.key(Phone.FIRE);
        assertTrue("standings", phone.waitFor("GameCanvas", "gameState", 126, 3000));
        assertEquals("the player's group on show", 1, phone.canvas("groupIndex"));
        // A league slot (3) saves its own group of the red-card record, none suspended, beside the cup slot's.
        java.lang.reflect.Method saveCards = teams[0].getClass().getClassLoader().loadClass("GameCanvas")
                .getDeclaredMethod("syncRedCards", boolean.class, int.class, int.class);
        saveCards.setAccessible(true);
        sentOff.getClass().getField("cardStatus").setInt(sentOff, 0);
        saveCards.invoke(null, true, 2, 3);

        String read = Phone.restart(home, CupTest.class, "round=");
        assertEquals("round=1 slot=4 opponent=6 points=3 goals=2 suspended=00000200000 then a new cup 123", read);
    }

    /** The next start: continues slot 0, reports it, then quits the cup and opens the slot again. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.atMainMenu("file");
        Thread.sleep(1000);
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        phone.waitFor("GameCanvas", "gameState", 129, 3000);
        phone.key(Phone.FIRE);
        phone.waitFor("GameCanvas", "gameState", 114, 3000);
        byte[][] stats = (byte[][]) phone.object("cellStats");
        String report = "round=" + phone.canvas("consecutiveWins") + " slot=" + phone.canvas("currentTile") + " opponent="
                + ((int[]) phone.object("teamOrder"))[1] + " points=" + stats[4][1] + " goals=" + stats[4][7] + " suspended=";
        Object team = phone.object("GameState", "userTeam");
        for (Object unit : (Object[]) team.getClass().getField("units").get(team)) {
            report += unit.getClass().getField("cardStatus").getInt(unit);
        }
        // The quit button (top right) asks; yes deletes the slot and returns to the slots.
        phone.tap(290, 10);
        phone.waitFor("GameCanvas", "gameState", 139, 3000);
        phone.keys(Phone.FIRE, 2);
        phone.waitFor("GameCanvas", "gameState", 129, 3000);
        phone.key(Phone.FIRE);
        phone.waitFor("GameCanvas", "gameState", 123, 3000);
        System.out.println(report + " then a new cup " + phone.canvas("gameState"));
        System.exit(0);
    }
}
