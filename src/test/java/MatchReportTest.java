import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: the match report counts the match. A quick-start match on a short clock (matchDurationMs, the
 * real length of 90 minutes) is left to the computer until half time; the report's rows, which
 * drawStatsPanel reads from teamStats, count each side's goals as its score and its shots, and a
 * tap on its tab bar opens the scorers.
 */
public class MatchReportTest {
    @Test
    public void halfTimeReportCountsGoalsAndShots() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.quickMatch();
        phone.set("matchDurationMs", 90000);
        long end = System.currentTimeMillis() + 240000;
        while (!(phone.canvas("screenState") == 2 && phone.canvas("gameState") == 106)
                && System.currentTimeMillis() < end) {
            if (phone.get("GameState", "mode") != 0) {
                phone.key(Phone.FIRE);
            } else {
                Thread.sleep(200);
            }
        }
        assertEquals("half-time report", 1, phone.canvas("matchPeriod"));
        short[][] stats = (short[][]) phone.object("teamStats");
        Object[] teams = (Object[]) phone.object("GameState", "teams");
        Field score = teams[0].getClass().getDeclaredField("score");
        score.setAccessible(true);
        for (int side = 0; side < 2; side++) {
            assertEquals("goals of side " + side, score.getInt(teams[side]), stats[side][0]);
            assertTrue("shots of side " + side, stats[side][1] >= stats[side][0]);
        }
        assertTrue("shots were counted", stats[0][1] + stats[1][1] > 0);

        Thread.sleep(1000);
        phone.tap(130, 220);
        assertEquals("a tap on the second tab opens the scorers", 1, phone.canvas("listChoice"));
        assertEquals("one scorer row a goal", stats[0][0] + stats[1][0], phone.canvas("rowCount"));
    }
}
