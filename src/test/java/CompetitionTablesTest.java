import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job: play a competition over several matches and read its tables. A new cup (main menu row 3,
 * slot 0) shows the group table and no third tab before a round is played. After the first
 * group match, in which the picked team's striker scores (the test logs his goal as the goal code
 * does and sets a short clock and a 2-1 score), each tap on the third tab steps the ranking
 * tables goals, assists, ratings and back to the group table; the striker's goal is in the goals
 * table. After the three group rounds the screen shows the bracket, and after the round of 16 the
 * winners stand in its quarter-final slots.
 */
public class CompetitionTablesTest {
    private static final int RANKINGS_HEADER = 0x666f99, BRACKET_FRAME = 0x565c7d;

    @Test
    public void rankingTabsAndBracket() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertTrue("slots", phone.waitFor("GameCanvas", "gameState", 129, 3000));
        // A DOWN the menu read late would highlight slot 1, the cup without a round of 16.
        assertTrue("slot 0", phone.pressUntil(Phone.UP, "currentRow", 0));
        phone.key(Phone.FIRE);
        assertTrue("new cup", phone.waitFor("GameCanvas", "gameState", 123, 3000));
        phone.key(Phone.FIRE);
        assertTrue("team board", phone.waitFor("GameCanvas", "gameState", 103, 3000));
        // FIRE shows the draw, RIGHT highlights its second group, FIRE picks and confirms it.
        for (int press = 0; press < 5 && !phone.flag("tournamentDrawView"); press++) {
            phone.key(Phone.FIRE);
            Thread.sleep(300);
        }
        assertTrue("the group", phone.pressUntil(Phone.RIGHT, "currentRow", 1));
        assertTrue("group standings", phone.pressUntil(Phone.FIRE, "gameState", 114));
        phone.tap(280, 204);
        assertEquals("no third tab before a round is played", 0, phone.canvas("activeCount"));

        int me = ((int[]) phone.object("teamOrder"))[0];
        for (int round = 0; round < 4; round++) {
            assertTrue("preview", phone.pressUntil(Phone.FIRE, "gameState", 104));
            phone.key(Phone.SOFT_LEFT);
            play(phone, round == 0);
            assertTrue("results", phone.pressUntil(Phone.FIRE, "gameState", 115));
            assertTrue("standings", phone.pressUntil(Phone.FIRE, "gameState", round < 2 ? 126 : 114));
            Thread.sleep(300);
            if (round == 0) {
                assertEquals("the group table", 0, phone.screen().getRGB(3, 100) & 0xffffff);
                for (int category = 1; category <= 4; category++) {
                    phone.tap(280, 204);
                    assertEquals("goals, assists, ratings, standings", category % 4, phone.canvas("activeCount"));
                    assertEquals("the ranking panel", category < 4, (phone.screen().getRGB(310, 60) & 0xffffff) == RANKINGS_HEADER);
                }
                // The tab's FIRE stays held until the next release.
                phone.tap(160, 120);
                int scorer = ((byte[]) phone.object("stateBytes"))[1];
                short[][] goals = ((short[][][]) phone.object("rankings"))[0];
                boolean found = false;
                for (short[] row : goals) {
                    found |= row[0] == 1 && row[1] == (phone.canvas("currentTile") << 8 | scorer);
                }
                assertTrue("the striker's goal in the goals table", found);
            } else if (round >= 2) {
                assertEquals("the bracket", BRACKET_FRAME, phone.screen().getRGB(3, 100) & 0xffffff);
                byte[] bracket = (byte[]) phone.object("bracket");
                assertEquals("the group winner in the round of 16", true, holds(bracket, 0, 16, me));
                assertEquals("the winner in the quarter-final", round == 3, holds(bracket, 16, 24, me));
            }
        }
    }

    private static boolean holds(byte[] slots, int from, int to, int team) {
        for (int i = from; i < to; i++) {
            if (slots[i] == team) {
                return true;
            }
        }
        return false;
    }

    /** Plays the player's match to full time as a 2-1 win; the first goal can be the striker's. */
    private static void play(Phone phone, boolean strikerScores) throws Exception {
        Object[] sides = (Object[]) phone.object("GameState", "teams");
        Field score = sides[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        ClassLoader loader = sides[0].getClass().getClassLoader();
        Method logGoal = loader.loadClass("GameCanvas").getMethod("fillTurnRecord", int.class);
        Field owner = loader.loadClass("Unit").getField("ballCarrier");
        long end = System.currentTimeMillis() + 90000;
        // A FIRE sent in the last frames of play can be read by the full-time board: stop at the next screen.
        while (!(phone.canvas("gameState") == 106 && phone.canvas("screenState") == 2 && phone.canvas("matchPeriod") >= 2)
                && phone.canvas("gameState") != 115 && System.currentTimeMillis() < end) {
            if (phone.canvas("screenState") == 4) {
                // Each half lasts under a second of the phone's time.
                phone.set("matchDurationMs", 1800);
                if (phone.get("GameState", "mode") == 0) {
                    if (strikerScores) {
                        // As the goal code: the score goes up, then the goal is logged for the
                        // side of the unit on the ball.
                        Object held = owner.get(null);
                        owner.set(null, ((Object[]) sides[0].getClass().getField("units").get(sides[0]))[9]);
                        score.setInt(sides[0], 1);
                        score.setInt(sides[1], 0);
                        logGoal.invoke(null, 0);
                        owner.set(null, held);
                        strikerScores = false;
                    }
                    score.setInt(sides[0], 2);
                    score.setInt(sides[1], 1);
                    // No keys in open play, where FIRE tackles and fouls could send a player off.
                    Thread.sleep(200);
                    continue;
                }
            }
            // A Play pressed while the preview was still loading is lost: press it again.
            phone.key(phone.canvas("gameState") == 104 && phone.canvas("screenState") == 2 ? Phone.SOFT_LEFT : Phone.FIRE);
            phone.key(-251);
        }
        assertTrue("full time", phone.canvas("gameState") == 106 || phone.canvas("gameState") == 115);
    }
}
