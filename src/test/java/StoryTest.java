import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

// Story mode: the map, stage 0 (桃园) chosen, its script and round, the goal check after it.
public class StoryTest {
    // 开始游戏 → 剧情模式: the map, its first-time intro skipped, the tutorial question asked
    static void toMapQuestion() throws Exception {
        Driver.toMainMenu();
        Driver.mainMenu(0);
        Driver.key(Driver.FIRE); // 剧情模式
        assertEquals(12, Driver.state());
        Driver.key(Driver.SOFT2); // 跳过 the intro
        assertEquals("是否进行新手教程？", GameCanvas.popupText);
        assertEquals(1, GameCanvas.getFlagValue("new"));
    }

    /**
     * Plays until the result is shown: phase 6 and resultHidden false. TutorialTest uses it too.
     */
    static void playToResult() throws Exception {
        Driver.playUntil(new Driver.Check() {
            public boolean ok() throws Exception {
                return LandlordGame.phase == 6 && !((Boolean) Driver.get(Driver.engine(), "resultHidden")).booleanValue();
            }
        });
    }

    @Test
    public void firstStageFromTheMapToItsGoalCheck() throws Exception {
        toMapQuestion();
        Driver.key(Driver.SOFT2); // no tutorial
        assertNull(GameCanvas.popupText);
        assertEquals(0, GameCanvas.menuIndex);
        Driver.key(Driver.FIRE); // 桃园: the chapter text
        Driver.key(Driver.FIRE);
        Driver.untilState(14);
        // The story carousel offers only stage 0's heroes.
        assertArrayEquals(LandlordGame.stageHeroes[0], ((Menu) Driver.get(GameCanvas.class, "heroMenu")).items);
        Driver.carousel(Driver.FIRE); // 刘备
        Driver.untilState(2);
        // Seat 1, the human, gets the chosen hero. Seats 0 and 2 and the limit of 3 match stage 0
        // in TableRulesTest.stagesSeatTheirOpponents.
        assertEquals(1, LandlordGame.seats[0].heroIndex);
        assertEquals(0, LandlordGame.seats[1].heroIndex);
        assertEquals(2, LandlordGame.seats[2].heroIndex);
        assertEquals(3, LandlordGame.roundLimit);
        final Vector dialogs = (Vector) Driver.get(Driver.app, "pendingDialogs");
        // Dialogs arrive some frames after the table opens, so wait for the first before reading
        // its speaker.
        Driver.until(new Driver.Check() {
            public boolean ok() {
                return !dialogs.isEmpty();
            }
        });
        assertEquals("刘备", ((DialogLine) dialogs.elementAt(0)).speaker);
        playToResult();
        Driver.resultKey(Driver.SOFT2); // the goal: 2 wins of 3 rounds
        // One round of three played, with the goal neither met nor out of reach, so a key starts
        // another round.
        assertEquals(1, LandlordGame.roundsPlayed);
        assertEquals(0, LandlordGame.outcome); // 任务未完成
        assertEquals(1, Driver.get(LandlordGame.class, "subPhase"));
        Driver.key(Driver.SOFT2); // the next round
        assertTrue(LandlordGame.phase < 3);
    }
}
