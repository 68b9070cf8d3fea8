/*
 * Starts the game as a MIDlet: the first startApp creates the shared GameCanvas, shows it and runs
 * it on its own thread; later calls only refresh the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMidlet extends MIDlet { // 程序入口
    static gameMidlet midlet;
    static Display display;
    static GameCanvas app;

    protected void startApp() {
        midlet = this;
        if (app == null) {
            display = Display.getDisplay(this);
            app = new GameCanvas();
            display.setCurrent(app);
            new Thread(app).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exitGame() { // 退出游戏
        destroyApp(true);
        notifyDestroyed();
    }
}
