/*
 * Plays free mode through the UI with Driver, which sends keys to the running canvas and reads its
 * state numbers. The seven tests share one game and run in name order, so each starts where the
 * last one ended or calls humanToPlay to get back to the table. Between them they cover a locked
 * hero offer, the pause menu, hiding the canvas, a single table key, a hero skill, a full round
 * and a save and load.
 */
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Free mode with hero 2 张飞 against two random heroes; the tests go on at the same table, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeGameTest {
    @Test
    public void a_lockedHeroOfferAnswersUnpaid() throws Exception {
        Driver.toMainMenu();
        Driver.toHeroSelect();
        Driver.carousel(Driver.LEFT); // 16 孟获, locked
        Driver.carousel(Driver.FIRE);
        assertEquals("此英雄未解锁!，是否付费解锁？", GameCanvas.popupText);
        Driver.key(Driver.FIRE);
        assertEquals(22, Driver.state());
        Driver.key(Driver.FIRE); // send the SMS
        // Billing.send answers false unless a test sets answerPaid, so the queued message is the
        // failure and hero 16 stays locked.
        assertEquals("发送失败!", ((MessageBox) MessageBox.queue.elementAt(0)).text);
        assertFalse(GameCanvas.heroUnlocked[16]);
        Driver.skipMessages();
        // Backing out passes through the carousel (14), the mode choice (10) and the main menu (1)
        // in turn.
        Driver.key(Driver.SOFT2);
        assertEquals(14, Driver.state());
        Driver.carousel(Driver.SOFT2);
        assertEquals(10, Driver.state());
        Driver.key(Driver.SOFT2);
        assertEquals(1, Driver.state());
    }

    @Test
    public void b_pauseMenu() throws Exception {
        Driver.humanToPlay();
        Driver.key(Driver.SOFT1);
        assertEquals(3, Driver.state());
        Driver.keys(Driver.DOWN, Driver.DOWN, Driver.FIRE); // 英雄榜
        assertEquals(18, Driver.state());
        Driver.key(Driver.SOFT2);
        assertEquals(3, Driver.state());
        Driver.keys(Driver.UP, Driver.UP, Driver.FIRE); // 继续游戏
        assertEquals(2, Driver.state());
        assertNull(GameCanvas.pauseMenu);
    }

    @Test
    public void c_hiddenPausesAndAKeyResumes() throws Exception {
        Driver.humanToPlay();
        // Showing another Displayable hides the canvas, and the test waits for state 29 before
        // putting the canvas back; the first key then returns to play in phase 5, the phase in
        // which bidding ends.
        gameMidlet.display.setCurrent(new Form("call"));
        Driver.untilState(29);
        gameMidlet.display.setCurrent(Driver.app);
        Driver.key(Driver.FIRE);
        assertEquals(2, Driver.state());
        assertEquals(5, LandlordGame.phase);
    }

    @Test
    public void d_keyAtTheTableActsOnce() throws Exception { // mend: keyReleased went to keyPressed
        Driver.humanToPlay();
        int cursor = ((Integer) Driver.get(LandlordGame.class, "handCursor")).intValue();
        Driver.key(Driver.RIGHT);
        // One key must move the cursor exactly one place, wrapping by the hand's card count: with
        // the cursor on card 16 of 17, it expects 0.
        assertEquals((cursor + 1) % LandlordGame.players[1].cardCount, ((Integer) Driver.get(LandlordGame.class, "handCursor")).intValue());
    }

    @Test
    public void e_heroSkillInPlay() throws Exception { // 咆哮: discard three cards
        Driver.humanToPlay();
        assertFalse(LandlordGame.seats[1].skillUsed);
        int cards = LandlordGame.players[1].cardCount;
        Driver.key(Driver.SOFT2);
        assertTrue(LandlordGame.seats[1].skillUsed);
        // The skill's discard stays pending and runs frame by frame, so the wait steps the engine
        // until pendingActive clears before it checks the card count.
        Driver.until(new Driver.Check() {
            public boolean ok() throws Exception {
                Driver.step(false);
                return !((Boolean) Driver.get(LandlordGame.class, "pendingActive")).booleanValue();
            }
        });
        assertEquals(cards - 3, LandlordGame.players[1].cardCount);
    }

    @Test
    public void f_freeRoundToResult() throws Exception {
        Driver.humanToPlay();
        Driver.playUntil(new Driver.Check() {
            public boolean ok() throws Exception {
                return LandlordGame.phase == 6 && !((Boolean) Driver.get(Driver.engine(), "resultHidden")).booleanValue();
            }
        });
        // previousLordSeat keeps the landlord, because lordSeat now holds the seat that went out.
        // Each seat has won exactly when it sits on the same side as that seat: with landlord 0
        // and seat 2 out, seats 1 and 2 win and seat 0 loses.
        int lord = ((Integer) Driver.get(Driver.engine(), "previousLordSeat")).intValue();
        int out = LandlordGame.lordSeat; // the seat that went out opens the next deal
        assertEquals(0, LandlordGame.players[out].cardCount);
        for (int seat = 0; seat < 3; seat++) {
            assertEquals((seat == lord) == (out == lord), LandlordGame.players[seat].won);
        }
        PlayerState.bottomCount = 1; // a computer seat's last play on the table
        Driver.resultKey(Driver.SOFT2); // 继续: a new deal
        assertTrue(LandlordGame.phase < 3);
        assertEquals(0, PlayerState.bottomCount); // the table is cleared
    }

    @Test
    public void g_saveAndLoad() throws Exception {
        Driver.humanToPlay();
        // The values are set, saved by the forced quit, zeroed in memory, then expected back once
        // the start item loads, so matching values show they came from storage.
        GameCanvas.heroRanking[9] = 777;
        GameCanvas.stageUnlocked[2] = true;
        Driver.keys(Driver.SOFT1, Driver.UP, Driver.FIRE); // 强行退出 saves
        assertEquals(10, Driver.state());
        GameCanvas.heroRanking[9] = 0;
        GameCanvas.stageUnlocked[2] = false;
        Driver.key(Driver.SOFT2);
        assertEquals(1, Driver.state());
        Driver.mainMenu(0); // 开始游戏 loads
        assertEquals(10, Driver.state());
        assertEquals(777, GameCanvas.heroRanking[9]);
        assertTrue(GameCanvas.stageUnlocked[2]);
    }
}
