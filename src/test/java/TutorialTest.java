import org.junit.Test;

import static org.junit.Assert.*;

// The tutorial offered on the map: its hero choice, its table (孙尚香, 诸葛亮), its end.
public class TutorialTest {
    @Test
    public void tutorialRound() throws Exception {
        StoryTest.toMapQuestion();
        Driver.key(Driver.FIRE); // yes
        Driver.untilState(20);
        assertEquals(2, LandlordGame.gameMode);
        // Wait for subState 1 before dismissing the hero prompt.
        Driver.until(new Driver.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Driver.get(Driver.app, "subState")).intValue() == 1;
            }
        });
        Driver.skipMessages(); // 请选择你要操纵的英雄
        Driver.key(Driver.FIRE);
        assertEquals(0, LandlordGame.seats[1].heroIndex);
        Driver.skipMessages(); // 你选择的英雄是
        Driver.key(Driver.FIRE); // the heroes at the table
        Driver.untilState(2);
        assertEquals(10, LandlordGame.seats[0].heroIndex);
        assertEquals(4, LandlordGame.seats[2].heroIndex);
        StoryTest.playToResult();
        // After the tutorial's result, FIRE leads back to the mode choice with the end message
        // queued first.
        Driver.resultKey(Driver.FIRE);
        assertEquals(10, Driver.state()); // back to the mode choice
        assertEquals("新手教程结束!", ((MessageBox) MessageBox.queue.elementAt(0)).text);
    }
}
