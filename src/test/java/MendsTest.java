/*
 * Reproduces single game slips on tables built by Driver.table, with the engine kept offline for
 * the whole class. Each test sets the exact hands and fields its case needs, calls private engine
 * methods by reflection, and checks the resulting card counts, seats and positions.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Each slip mended in the game (gaps.md section 4) fails here before its mend.
// Slip 1 (a released key acted once more at the table): FreeGameTest.d_keyAtTheTableActsOnce.
public class MendsTest {
    @BeforeClass
    public static void offline() throws Exception {
        Driver.offline();
    }

    @Test
    public void humanBidThatStaysHighestMakesTheHumanLandlord() throws Exception {
        LandlordGame g = Driver.table(1, 0, 2);
        LandlordGame.lordSeat = 1;
        TableRulesTest.toHumanBid(g);
        // After the human's bid prompt, lordSeat 0 and bidScore 1 with two attempts already made
        // turn this into the third call. Key 4 moves the cursor past the taken 1 to 2 and key 5
        // calls it. The human then holds the highest bid and must become landlord, with 20 cards
        // and the first turn.
        LandlordGame.lordSeat = 0; // as if seats 2 and 0 called before, seat 0 last with 1
        TableRulesTest.set("bidScore", 1);
        Driver.set(g, "callAttempts", Integer.valueOf(2));
        g.keyPressed(4);
        g.keyPressed(5); // the third call: 2
        assertEquals(2, TableRulesTest.sub());
        assertEquals(1, LandlordGame.lordSeat);
        while (LandlordGame.phase != 5) {
            Driver.tick(g);
        }
        assertEquals(20, LandlordGame.players[1].cardCount);
        assertEquals(1, LandlordGame.turnSeat);
    }

    @Test(timeout = 10000)
    public void skill16SwapsNoMoreCardsThanAHandHolds() throws Exception { // hung with fewer than 7
        Driver.table(16, 0, 2);
        Driver.hand(LandlordGame.players[0], 3, 4, 5, 6, 7);
        Driver.hand(LandlordGame.players[2], 8, 8, 9, 9, 10, 10, 11, 11, 12, 12);
        Driver.call(LandlordGame.class, "swapRandomCards", Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(7));
        assertEquals(5, LandlordGame.players[0].cardCount);
        assertEquals(10, LandlordGame.players[2].cardCount);
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            assertTrue(LandlordGame.players[0].hand[i].value >= 8); // all five went over
            sum += LandlordGame.players[0].hand[i].value;
        }
        for (int i = 0; i < 10; i++) {
            sum += LandlordGame.players[2].hand[i].value;
        }
        assertEquals(25 + 100, sum);
    }

    @Test
    public void skill6WithACardAlreadyRaisedDiscardsTwo() throws Exception { // overflowed collectSelected
        LandlordGame g = Driver.table(1, 6, 2);
        Driver.hand(LandlordGame.players[1], 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 3, 4, 5, 6);
        PositionTable table = (PositionTable) Driver.get(LandlordGame.class, "table");
        // Row 3 is raised to 175 while table.state counts one raised card. The skill must still
        // discard exactly two cards, 17 to 15, and lower every row to 180.
        table.primaryPos[3][1] = 175; // raised before the skill
        table.state = 1;
        LandlordGame.pendingSeat = 1;
        LandlordGame.pendingType = 6;
        Driver.call(g, "applyPendingAction");
        assertEquals(15, LandlordGame.players[1].cardCount);
        for (int i = 0; i < 17; i++) {
            assertEquals(180, table.primaryPos[i][1]);
        }
    }

    @Test
    public void lastAllowedRoundStillChecksTheGoal() throws Exception { // "10轮内" includes the 10th
        assertEquals(2, TableRulesTest.goal(1, 10, 0, 30, 0, 0));
        assertEquals(2, TableRulesTest.goal(3, 15, 0, 0, 0, 0));
        assertEquals(2, TableRulesTest.goal(4, 20, 0, 0, 0, 7));
    }
}
