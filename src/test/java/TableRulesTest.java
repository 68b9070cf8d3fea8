/*
 * Tests the table rules on a LandlordGame built by Driver.table and ticked frame by frame, with
 * the class kept offline. Private engine fields are read and written by reflection through
 * Driver.get and Driver.set, and private methods run through Driver.call. The static helpers sub,
 * set, toHumanBid and goal are also called from MendsTest, so their behaviour must stay as it is.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Bidding, the landlord, the score and the stage goals, on an engine driven frame by frame.
public class TableRulesTest {
    @BeforeClass
    public static void offline() throws Exception {
        Driver.offline();
    }

    /**
     * Reads the private static subPhase. In phase 3 with turnSeat 1, the value 1 is the human's
     * bid prompt, and 2 follows a call of 3.
     */
    static int sub() throws Exception {
        return ((Integer) Driver.get(LandlordGame.class, "subPhase")).intValue();
    }

    static void set(String name, int value) throws Exception {
        Driver.set(LandlordGame.class, name, Integer.valueOf(value));
    }

    // ticks until the human is asked for a bid
    static void toHumanBid(LandlordGame g) throws Exception {
        for (int i = 0; !(LandlordGame.phase == 3 && LandlordGame.turnSeat == 1 && sub() == 1); i++) {
            // The 300-tick bound makes a table that never asks the human fail instead of looping
            // forever.
            assertTrue("no bid asked", i < 300);
            Driver.tick(g);
        }
    }

    @Test
    public void callsRiseUntilTheLandlordTakesTheBottomCards() throws Exception {
        LandlordGame g = Driver.table(1, 0, 2);
        LandlordGame.lordSeat = 1; // the human opens
        toHumanBid(g);
        // The bottom three cards are read from deck indexes 51 to 53 before any call, because the
        // landlord's hand must later contain them.
        Card[] deck = (Card[]) Driver.get(g, "deck");
        int[] bottom = {deck[51].value, deck[52].value, deck[53].value};
        g.keyPressed(4); // cursor to 1
        g.keyPressed(5); // call 1
        int last = 1;
        for (int i = 0; LandlordGame.phase != 5; i++) {
            assertTrue(i < 300);
            // Each computer call arrives as a message whose second character is its digit. Every
            // call must beat the one before, starting from the human's 1, and the last one must
            // end up as bidScore for a computer landlord.
            for (int k = 0; k < Hero.messages.size(); k++) {
                String said = ((MessageBox) Hero.messages.elementAt(k)).text;
                int bid = said.charAt(1) - '0';
                assertTrue(said, said.startsWith("叫") && bid > last);
                last = bid;
            }
            Driver.tick(g);
        }
        int lord = LandlordGame.lordSeat;
        assertTrue(lord != 1);
        assertEquals(last, Driver.get(LandlordGame.class, "bidScore"));
        assertEquals(lord, LandlordGame.turnSeat);
        for (int seat = 0; seat < 3; seat++) {
            assertEquals(seat == lord ? 20 : 17, LandlordGame.players[seat].cardCount);
        }
        int found = 0;
        for (int i = 0; i < 20; i++) {
            int v = LandlordGame.players[lord].hand[i].value;
            for (int k = 0; k < 3; k++) {
                // A matched bottom value is set to -1 so that two equal cards in the hand can't
                // both match one bottom card. The hand must also be in ascending order.
                if (bottom[k] == v) {
                    bottom[k] = -1;
                    found++;
                    break;
                }
            }
            assertTrue(i == 0 || LandlordGame.players[lord].hand[i - 1].value <= v);
        }
        assertEquals(3, found);
    }

    @Test
    public void humanBidCursorSkipsTakenCallsAndThreeEndsTheBidding() throws Exception {
        LandlordGame g = Driver.table(1, 0, 2);
        LandlordGame.lordSeat = 1;
        toHumanBid(g);
        set("bidScore", 1);
        // With 1 already called, the cursor skips to 2 and a second key reaches 3. Calling 3 ends
        // the bidding at once, with the human as landlord.
        g.keyPressed(4);
        assertEquals(2, Driver.get(g, "bidCursor"));
        g.keyPressed(4);
        g.keyPressed(5);
        assertEquals(3, Driver.get(LandlordGame.class, "bidScore"));
        assertEquals(2, sub());
        assertEquals(1, LandlordGame.lordSeat);
    }

    @Test
    public void humanPlayMustBeatTheLastLead() throws Exception {
        LandlordGame g = Driver.table(1, 0, 2);
        // humanPlays returns 1 when the raised cards are accepted and 0 when they are refused.
        // Against a lead of kind 2, value 8, a pair of 9s passes and a pair of 7s is too small.
        // Against kind 4, value 6, four 5s are refused while two 16s pass.
        assertEquals(0, humanPlays(g, 2, 8, 7, 7)); // a smaller pair
        assertEquals("出牌好像小了", ((MessageBox) MessageBox.queue.lastElement()).text);
        assertEquals(0, humanPlays(g, 2, 8, 9)); // another kind
        assertEquals(0, humanPlays(g, 2, 8, 9, 10)); // no pattern
        assertEquals("出的牌好像不对啊！", ((MessageBox) MessageBox.queue.lastElement()).text);
        assertEquals(1, humanPlays(g, 2, 8, 9, 9));
        assertEquals(1, humanPlays(g, 2, 8, 4, 4, 4, 4)); // a bomb beats any kind
        assertEquals(0, humanPlays(g, 4, 6, 5, 5, 5, 5));
        assertEquals(1, humanPlays(g, 4, 6, 16, 16));
    }

    // seat 0 led kind/value; the human raises 'cards' out of a hand that has two 3s more
    private static int humanPlays(LandlordGame g, int kind, int value, int... cards) throws Exception {
        // The hand is the played cards plus two 3s. Rows from index 2 on are raised to 175,
        // leaving the first two rows down, and table.state holds the raised count. Seat 2's lead
        // kind 0 leaves seat 0's lead as the one to beat.
        int[] hand = Arrays.copyOf(cards, cards.length + 2);
        hand[cards.length] = hand[cards.length + 1] = 3;
        Driver.hand(LandlordGame.players[1], hand);
        LandlordGame.players[0].lead.kind = kind;
        LandlordGame.players[0].lead.value = value;
        LandlordGame.players[2].lead.kind = 0;
        PositionTable table = (PositionTable) Driver.get(LandlordGame.class, "table");
        table.reset();
        for (int i = 2; i < hand.length; i++) {
            table.primaryPos[i][1] = 175;
        }
        table.state = cards.length;
        return ((Integer) Driver.call(g, "playSeatOne")).intValue();
    }

    @Test
    public void aBombDoublesTheStake() throws Exception {
        // With bidScore 3, the bomb doubles the stake to 6: each other seat loses 6 and landlord
        // seat 0 gains 12. heroRanking[2], for the hero passed second to Driver.table, moves by
        // the same -6.
        LandlordGame g = Driver.table(0, 2, 4);
        set("bidScore", 3);
        LandlordGame.lordSeat = 0;
        Driver.hand(LandlordGame.players[0], 7, 7, 7, 7);
        Driver.hand(LandlordGame.players[1], 3, 5, 9);
        Driver.hand(LandlordGame.players[2], 4, 6, 10);
        int ranking = GameCanvas.heroRanking[2];
        assertEquals(0, Driver.call(g, "playSeatZero")); // the bomb goes out: the round is over
        assertEquals(1, Driver.get(g, "bombCount"));
        assertEquals(6, LandlordGame.phase);
        assertEquals(12, LandlordGame.players[0].score);
        assertEquals(-6, LandlordGame.players[1].score);
        assertEquals(-6, LandlordGame.players[2].score);
        assertEquals(ranking - 6, GameCanvas.heroRanking[2]);
    }

    @Test
    public void skillsOneTenAndFourteenInTheScore() throws Exception {
        LandlordGame g = Driver.table(14, 10, 1); // 突袭, 枭姬, 武圣
        // Skill 14 is applied after the shuffle and places a 16 at deck indexes 0 and 3. Skills 10
        // and 1 then go to seats 1 and 2 before settleScore(1) runs with seat 1 as landlord at bid
        // 1.
        Driver.call(g, "shuffleDeck");
        skill(g, 0, 14);
        Card[] deck = (Card[]) Driver.get(g, "deck");
        assertEquals(16, deck[0].value); // dealt as seat 0's first two cards
        assertEquals(16, deck[3].value);
        skill(g, 1, 10);
        skill(g, 2, 1);
        set("bidScore", 1);
        LandlordGame.lordSeat = 1;
        LandlordGame.players[1].score = 5;
        assertEquals(Boolean.TRUE, Driver.call(g, "settleScore", Integer.valueOf(1)));
        assertEquals(14, LandlordGame.players[1].score); // (5 + 2) doubled
        assertEquals(0, LandlordGame.players[2].score); // 武圣 loses nothing
        assertEquals(-1, LandlordGame.players[0].score);
        // Seat 0's further loss of 3 lands only while the result is painted, so eight frames are
        // drawn before -4 is expected.
        for (int i = 0; i < 8; i++) {
            Driver.call(g, "paintResult", Driver.screen());
        }
        assertEquals(-4, LandlordGame.players[0].score); // 突袭 lost: 3 more
    }

    private static void skill(LandlordGame g, int seat, int type) throws Exception {
        // Applies a skill directly by setting pendingSeat and pendingType and calling
        // applyPendingAction, with no frames in between.
        LandlordGame.pendingSeat = seat;
        LandlordGame.pendingType = type;
        Driver.call(g, "applyPendingAction");
    }

    // the goal check on a key after a stage round: 0 go on, 1 failed, 2 passed
    static int goal(int stage, int played, int won, int score0, int score2, int losses2) throws Exception {
        // Starts the stage in story mode (gameMode 1), then overwrites the stage scores, seat 2's
        // losses and the round counters. Phase 6 with the result shown lets key 7 reach the goal
        // check, whose verdict is read from outcome.
        LandlordGame.gameMode = 1;
        LandlordGame.startStage(stage, 0);
        LandlordGame g = new LandlordGame();
        int[] scores = (int[]) Driver.get(LandlordGame.class, "stageScores");
        scores[0] = score0;
        scores[2] = score2;
        LandlordGame.players[2].losses = losses2;
        LandlordGame.roundsPlayed = played;
        LandlordGame.roundsWon = won;
        LandlordGame.phase = 6;
        Driver.set(g, "resultHidden", Boolean.FALSE);
        g.keyPressed(7);
        return LandlordGame.outcome;
    }

    @Test
    public void stageGoals() throws Exception {
        // Stage 0 needs 2 wins in 3 rounds, so after 2 rounds with no win it fails early because 2
        // wins can no longer be reached. Passing unlocks stage 1, hero 3 and flag lev0.
        assertEquals(0, goal(0, 1, 1, 0, 0, 0)); // 3 rounds, 2 wins
        assertEquals(1, goal(0, 2, 0, 0, 0, 0));
        assertEquals(0, goal(0, 2, 1, 0, 0, 0));
        assertEquals(1, goal(0, 3, 1, 0, 0, 0));
        assertFalse(GameCanvas.stageUnlocked[1]);
        assertEquals(2, goal(0, 2, 2, 0, 0, 0));
        assertTrue(GameCanvas.stageUnlocked[1]);
        assertTrue(GameCanvas.heroUnlocked[3]);
        assertEquals(1, GameCanvas.getFlagValue("lev0"));
        assertEquals(0, goal(1, 5, 0, 30, 30, 0)); // 10 rounds: 吕布 or 董卓 to 0
        assertEquals(2, goal(1, 5, 0, 0, 30, 0));
        assertEquals(1, goal(1, 10, 0, 30, 30, 0));
        assertEquals(0, goal(3, 5, 0, 50, 0, 0)); // 15 rounds: 50 to 0
        assertEquals(2, goal(3, 5, 0, -2, 0, 0));
        assertEquals(1, goal(3, 15, 0, 50, 0, 0));
        assertEquals(0, goal(4, 5, 0, 0, 0, 6)); // 20 rounds: 7 wins over 孟获
        assertEquals(2, goal(4, 5, 0, 0, 0, 7));
        assertEquals(1, goal(4, 20, 0, 0, 0, 6));
        assertEquals(0, goal(2, 0, 0, 0, 20, 0)); // 15 minutes: 华雄 20 to 0
        assertEquals(2, goal(2, 0, 0, 0, 0, 0));
        // Stage 2 is timed: moving its start time back 16 minutes, past the 15 allowed, makes the
        // next check fail.
        Driver.set(LandlordGame.class, "stageStartTime", Long.valueOf(System.currentTimeMillis() - 16 * 60000));
        assertEquals(1, outcomeAgain(2));
    }

    // stage 2 keeps its clock from startStage: the check once more without a new start
    private static int outcomeAgain(int stage) throws Exception {
        LandlordGame g = new LandlordGame();
        LandlordGame.stage = stage;
        LandlordGame.phase = 6;
        Driver.set(g, "resultHidden", Boolean.FALSE);
        g.keyPressed(7);
        return LandlordGame.outcome;
    }

    @Test
    public void stagesSeatTheirOpponents() throws Exception {
        // seat 0, seat 2, round limit, their stage scores
        int[][] expect = {{1, 2, 3, 0, 0}, {12, 15, 10, 30, 30}, {1, 13, 0, 0, 20}, {3, 4, 15, 50, 0}, {2, 16, 20, 0, 0}};
        // Each stage's heroes at seats 0 and 2, its round limit and its two stage scores must
        // match that stage's row; stage 2's round limit is 0, and its goal is checked by time
        // instead.
        LandlordGame.gameMode = 1;
        for (int stage = 0; stage < 5; stage++) {
            LandlordGame.startStage(stage, 0);
            int[] scores = (int[]) Driver.get(LandlordGame.class, "stageScores");
            assertArrayEquals(expect[stage], new int[]{LandlordGame.seats[0].heroIndex, LandlordGame.seats[2].heroIndex,
                    LandlordGame.roundLimit, scores[0], scores[2]});
        }
    }
}
