import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

// Starts the real gameMidlet in MicroEmulator (headless), presses its keys, plays the human seat.
final class Driver {
    /**
     * These codes go straight to keyPressed. 35 is the '#' key code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;
    static GameCanvas app;

    interface Check {
        boolean ok() throws Exception;
    }

    // the game at "是否启动声音？", the script a.ms run
    static GameCanvas boot() throws Exception {
        // Booted once per JVM. Later calls reuse the same game.
        if (app == null) {
            // The 320x240 device matches the images made by screen().
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "320", "240", "gameMidlet"});
            app = gameMidlet.app;
            // Boot counts as done once every line of a.ms has been run.
            until(new Check() {
                public boolean ok() throws Exception {
                    return ((Vector) get(GameCanvas.class, "scriptLines")).isEmpty();
                }
            });
        }
        return app;
    }

    // booted, then the game loop ended: the test alone drives the game objects
    static GameCanvas offline() throws Exception {
        boot();
        set(GameCanvas.class, "running", Boolean.FALSE);
        until(new Check() {
            public boolean ok() {
                return gameMidlet.midlet == null;
            }
        });
        return app;
    }

    // sound off, two logos, "请按任意键!", a key: the main menu
    static void toMainMenu() throws Exception {
        boot();
        key(SOFT2);
        untilState(1);
        key(FIRE);
    }

    // main menu item: 0 开始游戏 1 秘籍攻略 2 英雄榜 3 游戏设置 4 游戏关于 5 退出游戏
    static void mainMenu(int item) throws Exception {
        mainMenuSelect(item);
        key(FIRE);
    }

    static void mainMenuSelect(int item) throws Exception {
        Menu menu = (Menu) get(GameCanvas.class, "mainMenu");
        // Left and right always wrap in the main menu. An item out of range would loop forever.
        while (menu.selected != item) {
            key(menu.selected < item ? RIGHT : LEFT);
        }
    }

    // 开始游戏 → 自由模式 → the hero carousel
    static void toHeroSelect() throws Exception {
        mainMenu(0);
        untilState(10);
        keys(RIGHT, FIRE);
        untilState(14);
    }

    // a carousel step is taken once its five-frame turn has ended
    static void carousel(int code) throws Exception {
        until(new Check() {
            public boolean ok() throws Exception {
                Sprite s = (Sprite) get(app, "heroSelectSprite");
                // A key sent mid-turn would be taken while the carousel is still moving.
                return s.frameCursor == s.frameCount - 1;
            }
        });
        key(code);
    }

    static int state() throws Exception {
        return ((Byte) get(GameCanvas.class, "state")).intValue();
    }

    static void untilState(final int s) throws Exception {
        until(new Check() {
            public boolean ok() throws Exception {
                return state() == s;
            }
        });
    }

    static void until(Check check) throws Exception {
        // Polls every 10 ms for up to 120 s. A failure reports the state and errorText.
        for (long end = System.currentTimeMillis() + 120000; !check.ok(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + state() + ", error " + get(GameCanvas.class, "errorText"));
            }
        }
    }

    // press and release; returns once the game loop took the key and painted after it
    static void key(int code) throws Exception {
        // Read before the press. frameCounter > frame + 1 means a whole frame was painted after
        // the key was taken.
        final int frame = GameCanvas.frameCounter;
        app.keyPressed(code);
        app.keyReleased(code);
        until(new Check() {
            public boolean ok() throws Exception {
                return !((Boolean) get(GameCanvas.class, "keyPending")).booleanValue() && GameCanvas.frameCounter > frame + 1;
            }
        });
    }

    // messages and bubbles skipped, as a key does
    static void skipMessages() throws Exception {
        while (!MessageBox.queue.isEmpty() || Hero.messages != null && !Hero.messages.isEmpty()) {
            // Pressed without release, repeated until both queues are empty.
            app.keyPressed(POUND);
            Thread.sleep(20);
        }
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static LandlordGame engine() throws Exception {
        return (LandlordGame) get(app, "gameEngine");
    }

    // One answer of the human seat at the running table, or a short wait: bubbles and dialogs are skipped,
    // questions confirmed, asked-for discards made; with 'play' it bids nothing, passes or leads one card,
    // and goes on from a result.
    static void step(boolean play) throws Exception {
        // Branch order is priority: messages and dialogs first, then the result panel, popups,
        // discards, bidding, then play.
        if (!MessageBox.queue.isEmpty() || !Hero.messages.isEmpty() || !((Vector) get(app, "pendingDialogs")).isEmpty()) {
            app.keyPressed(POUND);
        } else if (play && LandlordGame.phase == 6 && !((Boolean) get(engine(), "resultHidden")).booleanValue()) {
            resultKey(SOFT2); // 继续
        } else if (GameCanvas.popupText != null) {
            key(FIRE);
        } else if (LandlordGame.waitingForHuman) {
            // Raise as many cards as seat 1 is asked to discard, then confirm.
            raise(LandlordGame.discardCounts[1]);
            key(FIRE);
        } else if (play && LandlordGame.phase == 3 && LandlordGame.turnSeat == 1 && ((Integer) get(LandlordGame.class, "subPhase")).intValue() == 1) {
            key(FIRE);
        } else if (play && LandlordGame.phase == 5 && LandlordGame.turnSeat == 1 && !((Boolean) get(engine(), "awaitingPlay")).booleanValue()
                && ((Integer) get(engine(), "passState")).intValue() != 1) {
            // A lead is owed when mustLead is set or both other seats have passed. Otherwise FIRE
            // with nothing raised passes.
            if (((Boolean) get(engine(), "mustLead")).booleanValue() || LandlordGame.players[0].lead.kind == 0 && LandlordGame.players[2].lead.kind == 0) {
                raise(1);
            }
            key(FIRE);
        }
        Thread.sleep(20);
    }

    // a key on the result panel, once its score effects have run
    static void resultKey(int code) throws Exception {
        until(new Check() {
            public boolean ok() throws Exception {
                return ((Vector) get(LandlordGame.class, "effects")).isEmpty();
            }
        });
        key(code);
    }

    static void playUntil(Check check) throws Exception {
        // A whole game can take long, so the limit is 180 s.
        for (long end = System.currentTimeMillis() + 180000; !check.ok(); step(true)) {
            if (System.currentTimeMillis() > end) {
                fail("table stuck in phase " + LandlordGame.phase);
            }
        }
    }

    // the human's turn to play in a free game (hero 2 张飞), started if need be
    static void humanToPlay() throws Exception {
        // A free game already at the table (state 2) is reused.
        if (app == null || state() != 2) {
            if (app == null) {
                toMainMenu();
            }
            toHeroSelect();
            // Two steps right from the carousel start reach hero 2.
            carousel(RIGHT);
            carousel(RIGHT);
            carousel(FIRE);
            untilState(2);
        }
        playUntil(new Check() {
            public boolean ok() throws Exception {
                return LandlordGame.phase == 5 && LandlordGame.turnSeat == 1 && !LandlordGame.waitingForHuman && MessageBox.queue.isEmpty()
                        && Hero.messages.isEmpty() && GameCanvas.popupText == null && !((Boolean) get(LandlordGame.class, "pendingActive")).booleanValue();
            }
        });
    }

    // raise n cards of the human hand (up raises the card at the cursor)
    static void raise(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // UP raises the card at the cursor and RIGHT moves on, so n cards from the cursor are
            // raised.
            keys(UP, RIGHT);
        }
    }

    // An engine of the test's own (offline), seats 0, 1, 2 given these heroes, free mode.
    static LandlordGame table(int left, int human, int right) throws Exception {
        // Mode 0 is free mode.
        LandlordGame.gameMode = 0;
        LandlordGame.assignHero(0, left);
        LandlordGame.assignHero(1, human);
        LandlordGame.assignHero(2, right);
        // startStage runs before the engine is built.
        LandlordGame.startStage(-1, -1);
        return new LandlordGame();
    }

    // one frame of an offline engine; what a key would skip is skipped
    static void tick(LandlordGame g) {
        // Dismissed directly, since no loop is running to take keys.
        while (!Hero.messages.isEmpty()) {
            ((MessageBox) Hero.messages.elementAt(0)).dismiss();
        }
        while (!MessageBox.queue.isEmpty()) {
            ((MessageBox) MessageBox.queue.elementAt(0)).dismiss();
        }
        // Advanced by hand because the loop is stopped, and timed effects count these frames.
        GameCanvas.frameCounter++;
        g.paint(screen(), true, 0, 0);
    }

    static Graphics screen() {
        // A fresh 320x240 image on every call.
        return Image.createImage(320, 240).getGraphics();
    }

    // hand of a seat: the given values, suits in turn, sorted
    static PlayerState hand(PlayerState p, int... values) {
        p.reset();
        for (int i = 0; i < values.length; i++) {
            p.hand[i].value = values[i];
            // Jokers alternate kind 1 and 0 by index. Other cards take suit i % 4.
            p.hand[i].kind = values[i] == 16 ? 1 - i % 2 : i % 4;
        }
        p.cardCount = values.length;
        p.sort();
        p.countRanks();
        return p;
    }

    // private members of the game: static ones when 'on' is a Class
    static Object get(Object on, String name) throws Exception {
        // Passing a Class reads a static field, so null is used as the receiver.
        return field(on, name).get(on instanceof Class ? null : on);
    }

    static void set(Object on, String name, Object value) throws Exception {
        field(on, name).set(on instanceof Class ? null : on, value);
    }

    static Object call(Object on, String name, Object... args) throws Exception {
        Method[] ms = (on instanceof Class ? (Class) on : on.getClass()).getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            // Matched by name and argument count only, so the first overload with that count wins.
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(on instanceof Class ? null : on, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object on, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = (on instanceof Class ? (Class) on : on.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
