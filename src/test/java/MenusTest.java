/*
 * Checks the main menu and each page it opens, using key presses sent by Driver and private fields
 * read by reflection. The first test to run starts the game. Every test must end back in state 1,
 * because the next one begins where it left off.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

// The main menu and the pages it opens; each test starts and ends at the main menu.
public class MenusTest {
    @Before
    public void atMainMenu() throws Exception {
        // Driver.app stays set between tests, so the game starts only once per run.
        if (Driver.app == null) {
            Driver.toMainMenu();
        }
        assertEquals(1, Driver.state());
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        assertNull("a resource failed to load", Driver.get(GameCanvas.class, "errorText"));
        // inputReady must be true before keys are sent. RIGHT moves the menu selection and the
        // main menu sprite's animation index together.
        assertTrue(((Boolean) Driver.get(Driver.app, "inputReady")).booleanValue());
        Menu menu = (Menu) Driver.get(GameCanvas.class, "mainMenu");
        assertEquals(6, menu.items.length);
        Driver.mainMenuSelect(0);
        Driver.key(Driver.RIGHT);
        assertEquals(1, menu.selected);
        assertEquals(1, ((Sprite) Driver.get(Driver.app, "mainMenuSprite")).animIndex);
        Driver.key(Driver.LEFT);
        assertEquals(0, menu.selected);
    }

    @Test
    public void rankingListsHeroesByScore() throws Exception {
        // Three hero scores are planted. The view's lines are hero indexes in falling score order,
        // so 12 (1200), 5 (300) and 2 (40) come first, and DOWN scrolls firstRow by one.
        GameCanvas.heroRanking[5] = 300;
        GameCanvas.heroRanking[12] = 1200;
        GameCanvas.heroRanking[2] = 40;
        Driver.mainMenu(2);
        assertEquals(18, Driver.state());
        TextView view = (TextView) Driver.get(GameCanvas.class, "rankView");
        assertEquals(17, view.lines.length);
        assertEquals("12", view.lines[0]);
        assertEquals("5", view.lines[1]);
        assertEquals("2", view.lines[2]);
        Driver.key(Driver.DOWN);
        assertEquals(1, view.firstRow);
        Driver.key(Driver.SOFT2);
        assertEquals(1, Driver.state());
    }

    @Test
    public void guidePages() throws Exception {
        Driver.mainMenu(1);
        assertEquals(17, Driver.state());
        Driver.key(Driver.FIRE); // 规则说明
        assertEquals(19, Driver.state());
        TextView help = (TextView) Driver.get(GameCanvas.class, "helpView");
        assertTrue(help.lines[0].startsWith("【牌】"));
        Driver.key(Driver.SOFT2);
        assertEquals(17, Driver.state());
        // In the hero carousel opened from the guide, FIRE keeps state 14 and only the selection
        // moves. The animation page then refuses its first entry with a queued message.
        Driver.keys(Driver.RIGHT, Driver.FIRE); // 武将介绍: the carousel, locked for choice
        assertEquals(14, Driver.state());
        Driver.carousel(Driver.RIGHT);
        Driver.carousel(Driver.FIRE);
        assertEquals(14, Driver.state());
        assertEquals(1, ((Menu) Driver.get(GameCanvas.class, "heroMenu")).selected);
        Driver.carousel(Driver.SOFT2);
        assertEquals(17, Driver.state());
        Driver.keys(Driver.RIGHT, Driver.FIRE); // 游戏动画: none unlocked yet
        assertEquals(16, Driver.state());
        Driver.key(Driver.FIRE);
        assertEquals("该关过关动画目前没有解锁", ((MessageBox) MessageBox.queue.elementAt(0)).text);
        Driver.skipMessages();
        Driver.key(Driver.SOFT2);
        assertEquals(17, Driver.state());
        Driver.key(Driver.SOFT2);
        assertEquals(1, Driver.state());
    }

    @Test
    public void settingsSetTheVolume() throws Exception {
        Driver.mainMenu(3);
        assertEquals(7, Driver.state());
        // Two RIGHTs and FIRE close the page at once and store volume 3 with music on; the second
        // visit turns music off.
        Driver.keys(Driver.RIGHT, Driver.RIGHT, Driver.FIRE);
        assertEquals(1, Driver.state());
        assertEquals(3, MusicPlayer.volume);
        assertEquals(Boolean.TRUE, Driver.get(GameCanvas.class, "musicEnabled"));
        Driver.mainMenu(3);
        Driver.keys(Driver.LEFT, Driver.FIRE); // 0: music off
        assertEquals(1, Driver.state());
        assertEquals(Boolean.FALSE, Driver.get(GameCanvas.class, "musicEnabled"));
    }

    @Test
    public void aboutPage() throws Exception {
        Driver.mainMenu(4);
        assertEquals(6, Driver.state());
        assertEquals("《三国斗地主》", ((TextView) Driver.get(GameCanvas.class, "aboutView")).lines[0]);
        Driver.key(Driver.SOFT2);
        assertEquals(1, Driver.state());
    }
}
