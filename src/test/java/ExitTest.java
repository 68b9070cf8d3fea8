/*
 * Runs the game to its main menu, confirms the sixth item, then waits until the MIDlet bridge no
 * longer reports a gameMidlet. It then expects canvas state 29 and the emulator launcher as the
 * current MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Driver.toMainMenu();
        Driver.mainMenuSelect(5);
        Driver.app.keyPressed(Driver.FIRE); // 退出游戏
        Driver.until(new Driver.Check() {
            public boolean ok() {
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof gameMidlet);
            }
        });
        assertEquals(29, Driver.state()); // the canvas is hidden
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }
}
