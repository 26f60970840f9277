import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: play a league round. Main menu row 2 opens the league slots; slot 3 starts a new league,
 * the board's pick takes the first place and the left soft key draws the other 31 teams and
 * lists round 1. The player's match is played at home, his score on the left of the scoreboard
 * (the test sets a short match clock and a 2-1 score), and the league table books it with the
 * simulated matches of every other team; DOWN scrolls the table, its third tab now opens the
 * ranking tables, and round 2 is played and booked the same way.
 */
public class LeagueTest {
    @Test
    public void leagueRoundUpdatesTheTable() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertTrue("slots", phone.waitFor("GameCanvas", "gameState", 129, 3000));
        phone.key(Phone.FIRE);
        assertTrue("new league", phone.waitFor("GameCanvas", "gameState", 123, 3000));
        phone.key(Phone.FIRE);
        assertTrue("team board", phone.waitFor("GameCanvas", "gameState", 103, 3000));
        Thread.sleep(500);
        phone.key(Phone.FIRE);
        int picked = ((byte[]) phone.object("iconIndex"))[0];
        phone.key(Phone.SOFT_LEFT);
        assertTrue("the draw", phone.waitFor("GameCanvas", "filledCount", 32, 3000));
        phone.key(Phone.SOFT_LEFT);
        assertTrue("league table", phone.waitFor("GameCanvas", "gameState", 114, 3000));
        byte[] teams = (byte[]) phone.object("iconIndex");
        assertEquals("the pick keeps its place", picked, teams[0]);
        assertEquals("32 different teams", 32, new java.util.HashSet<Byte>(java.util.Arrays.asList(box(teams))).size());
        assertArrayEquals("round 1: the first two places meet", new int[] {0, 1}, (int[]) phone.object("teamOrder"));
        phone.key(Phone.FIRE);
        assertTrue("match preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        phone.key(Phone.SOFT_LEFT);
        homeScoreOnTheLeft(phone);

        playTwoOne(phone);
        assertEquals("round 1 played", 1, phone.canvas("consecutiveWins"));
        byte[][] stats = (byte[][]) phone.object("cellStats");
        assertArrayEquals("points, won, drawn, lost, difference, goals", new byte[] {3, 1, 0, 0, 0, 1, 2},
                java.util.Arrays.copyOfRange(stats[0], 1, 8));
        assertEquals("the opponent lost", 1, stats[1][4]);
        for (int slot = 0; slot < 32; slot++) {
            assertEquals("every team played once", 1, stats[slot][2] + stats[slot][3] + stats[slot][4]);
        }
        int first = phone.canvas("scrollOffset");
        phone.key(Phone.DOWN);
        assertEquals("DOWN scrolls the 16-team table by a row", (first + 1) % 13, phone.canvas("scrollOffset"));
        // The middle of the third tab, which is drawn over the second tab's right part.
        phone.tap(250, 204);
        assertEquals("the third tab opens the goals table", 1, phone.canvas("activeCount"));
        assertEquals("the ranking panel", 0x666f99, phone.screen().getRGB(310, 60) & 0xffffff);
        // The tab's FIRE stays held until the next release.
        phone.tap(160, 120);

        phone.key(Phone.FIRE);
        assertTrue("round 2's preview", phone.waitFor("GameCanvas", "gameState", 104, 3000));
        phone.key(Phone.SOFT_LEFT);
        playTwoOne(phone);
        assertEquals("round 2 played", 2, phone.canvas("consecutiveWins"));
        for (int slot = 0; slot < 32; slot++) {
            assertEquals("every team played twice", 2, stats[slot][2] + stats[slot][3] + stats[slot][4]);
        }
    }

    /** Round 1 has the player at home: the scoreboard shows his score on the left, beside his name. */
    private static void homeScoreOnTheLeft(Phone phone) throws Exception {
        // A Play pressed while the preview was still loading is lost: press it again.
        for (int i = 0; i < 60 && phone.canvas("screenState") != 4; i++) {
            phone.key(phone.canvas("gameState") == 104 && phone.canvas("screenState") == 2 ? Phone.SOFT_LEFT : Phone.FIRE);
        }
        assertTrue("kick-off", phone.waitFor("GameState", "mode", 2, 120000));
        Thread.sleep(1000);
        Object[] sides = (Object[]) phone.object("GameState", "teams");
        Field score = sides[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        score.setInt(sides[0], 1);
        Thread.sleep(300);
        int one = phone.count(38, 6, 54, 24, 0x202020);
        score.setInt(sides[0], 0);
        score.setInt(sides[1], 1);
        Thread.sleep(300);
        int zero = phone.count(38, 6, 54, 24, 0x202020);
        assertTrue("the left score is the player's: a 1, then a 0", one > 0 && one < zero);
        score.setInt(sides[1], 0);
    }

    /** Plays the player's match to full time as a 2-1 win and goes back to the table. */
    private static void playTwoOne(Phone phone) throws Exception {
        Object[] sides = (Object[]) phone.object("GameState", "teams");
        Field score = sides[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        long end = System.currentTimeMillis() + 90000;
        // A FIRE sent in the last frames of play can be read by the full-time board: stop at the next screen.
        while (!(phone.canvas("gameState") == 106 && phone.canvas("screenState") == 2 && phone.canvas("matchPeriod") >= 2)
                && phone.canvas("gameState") != 114 && System.currentTimeMillis() < end) {
            if (phone.canvas("screenState") == 4) {
                // Each half lasts under a second of the phone's time.
                phone.set("matchDurationMs", 1800);
                if (phone.get("GameState", "mode") == 0) {
                    score.setInt(sides[0], 2);
                    score.setInt(sides[1], 1);
                }
            }
            // A Play pressed while the preview was still loading is lost: press it again.
            phone.key(phone.canvas("gameState") == 104 && phone.canvas("screenState") == 2 ? Phone.SOFT_LEFT : Phone.FIRE);
            phone.key(-251);
        }
        assertTrue("full time", phone.canvas("gameState") == 106 || phone.canvas("gameState") == 114);
        if (phone.canvas("gameState") == 106) {
            phone.key(Phone.FIRE);
        }
        assertTrue("the table again", phone.waitFor("GameCanvas", "gameState", 114, 3000));
    }

    private static Byte[] box(byte[] values) {
        Byte[] boxed = new Byte[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
