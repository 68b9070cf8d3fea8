/*
 * Runs the whole game screen of a J2ME MIDlet. One thread spins in run, ticking every 120 ms: it
 * executes pending script lines, turns the last key press into a change of the static state byte,
 * and then repaints, while paint draws whichever screen that byte selects. Scripts are resource
 * files of '|'-separated lines, each a three-digit command followed by comma-separated arguments.
 * runScript executes them until a command raises scriptWaiting, and dialogs, popups, timers,
 * credits and banners lower it again. Menus report choices through menuSelected, which moves
 * between the main menu, mode select, stage map, hero pickers, tutorial, rankings and purchase
 * view, loading images on entry and nulling them on exit. Flags, stage, rankings, unlocks and
 * credits go to one record-store record in a fixed field order that saveGame and loadGame must
 * both follow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable whose run loop drives every tick. Most fields are static, so the
 * static helpers below and other classes read and write them without holding an instance.
 */
public final class GameCanvas extends GameCanvas2 implements Runnable {
   /**
    * Screen id used by paint, run and keyPressed. -1 is the sound prompt, 0 the logos, 1 the main
    * menu, and 2 to 4, 8 and 9 the game scene (3 with the pause menu). 5 and 11 are loading, 6
    * about, 7 volume setup, 10 mode select, 12 the stage map, 13, 14 and 20 hero pickers, 15
    * banner text, 16 stories, 17 the guide, 18 ranking, 19 help, 22 the purchase view, 25 credits
    * and 29 paused.
    */
   private static byte state = -1;
   /**
    * Screen restored when the volume setup, banner text or credits finish; enterMap and the guide
    * entry also record the state they were entered from here.
    */
   private byte returnState;
   /**
    * State remembered by hideNotify before it switches to 29; the first key handled in state 29
    * puts it back.
    */
   private static int pausedState = -10;
   /**
    * Item id waiting on the yes/no popup, or -1 when none. Stage items use (index + 1) * 11 and
    * heroes their menu position, so ids below 20 are treated as heroes when billing completes.
    */
   private static int pendingPurchase = 0;
   /**
    * Five stage flags and (next line) 17 hero flags. The first constructor creates them with only
    * stage 0 and heroes 0 to 2 unlocked; loadGame overwrites them and saveGame writes them in
    * index order.
    */
   static boolean[] stageUnlocked = null;
   static boolean[] heroUnlocked = null;
   /**
    * Story paragraph per stage, shown in the map's chapter box by LandlordGame.stage, so it needs
    * one entry for each of the five stages.
    */
   private String[] battleTexts = new String[]{
      "\u5218\u5907\u3001\u5173\u7fbd\u548c\u5f20\u98de\u4e09\u4f4d\u4ec1\u4eba\u5fd7\u58eb\uff0c\u4e3a\u4e86\u5171\u540c\u5e72\u4e00\u756a\u5927\u4e8b\u4e1a\u7684\u76ee\u6807\uff0c\u610f\u6c14\u76f8\u6295\uff0c\u8a00\u884c\u76f8\u4f9d\uff0c\u9009\u5728\u4e00\u4e2a\u6843\u82b1\u76db\u5f00\u7684\u5b63\u8282\u3001\u9009\u5728\u4e00\u4e2a\u6843\u82b1\u7eda\u70c2\u7684\u56ed\u6797\uff0c\u4e3e\u9152\u7ed3\u4e49\u3002",
      "\u8463\u5353\u4e13\u6a2a\u6b8b\u66b4\uff0c\u72ec\u63fd\u5927\u6743\uff0c\u4e45\u6000\u7be1\u9006\u4e4b\u5fc3\uff0c\u5176\u4e49\u5b50\u5415\u5e03\u9a81\u52c7\u975e\u5e38\u3002\u5982\u4f55\u4ece\u4e8c\u4eba\u4e2d\u89e3\u6551\u8c82\u8749\uff0c\u643a\u7f8e\u5973\u4e00\u8d77\u4e00\u7edf\u4e71\u4e16\uff1f",
      "\u534e\u96c4\u5f15\u5175\u4e0a\u5173\uff1b\u5175\u4e34\u57ce\u4e0b\uff0c\u5f62\u52bf\u5341\u5206\u5371\u6025\u3002\u5148\u950b\u5b59\u575a\u201c\u4f24\u611f\u4e0d\u5df2\u201d\uff0c\u76df\u4e3b\u8881\u7ecd\u8fd9\u65f6\u4e5f\u675f\u624b\u65e0\u7b56\uff0c\u53ea\u597d\u53ec\u96c6\u5927\u5bb6\u5f00\u4f1a\uff0c\u5546\u8bae\u9000\u654c\u4e4b\u7b56\u3002",
      "\u5927\u6c5f\u4e1c\u53bb\uff0c\u6d6a\u6dd8\u5c3d\uff0c\u5343\u53e4\u98ce\u6d41\u4eba\u7269\u3002 \u6545\u5792\u897f\u8fb9\uff0c\u4eba\u9053\u662f\uff0c\u4e09\u56fd\u5468\u90ce\u8d64\u58c1\u3002 \u4e71\u77f3\u7a7f\u7a7a\uff0c\u60ca\u6d9b\u62cd\u5cb8\uff0c\u5377\u8d77\u5343\u5806\u96ea\uff0c\u6c5f\u5c71\u5982\u753b\uff0c\u4e00\u65f6\u591a\u5c11\u8c6a\u6770.............",
      "\u4e1c\u6c49\u672b\u5e74\uff0c\u9b4f\u3001\u8700\u3001\u5434\u4e09\u5206\u5929\u4e0b\u3002\u5357\u86ee\u53c8\u6765\u72af\u4e2d\u539f\uff0c\u4e09\u5927\u52bf\u529b\u5982\u4f55\u4e3a\u4fdd\u536b\u4e2d\u539f\u8d21\u732e\u81ea\u5df1\u7684\u4e00\u4efd\u529b\u91cf\uff1f\u64d2\u5b5f\u83b7\uff0c\u5e73\u5357\u86ee\u3002"};
   /**
    * Chapter title per stage, drawn centred in the sliding banner on the map.
    */
   private String[] chapterTitles = new String[]{"\u7b2c\u4e00\u7ae0\uff1a\u6843\u6e90\u4e09\u7ed3\u4e49", "\u7b2c\u4e8c\u7ae0\uff1a\u4e09\u620f\u8c82\u8749", "\u7b2c\u4e09\u7ae0\uff1a\u6e29\u9152\u65a9\u534e\u96c4", "\u7b2c\u56db\u7ae0\uff1a\u8d64\u58c1\u4e4b\u6218", "\u7b2c\u4e94\u7ae0\uff1a\u5357\u86ee\u5165\u4fb5"};
   /**
    * Main menu labels; menuSelected acts on their positions 0 to 5, so reordering them changes
    * which action an entry triggers.
    */
   private static String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u79d8\u7c4d\u653b\u7565", "\u82f1\u96c4\u699c", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   /**
    * Pause menu labels handled by position in the pauseMenu branch of menuSelected.
    */
   private static String[] pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4eba\u7269\u4ecb\u7ecd", "\u82f1\u96c4\u699c", "\u5f3a\u884c\u9000\u51fa"};
   private static String[] modeNames = new String[]{"\u81ea\u7531\u6a21\u5f0f", "\u5267\u60c5\u6a21\u5f0f"};
   private static String[] guideItems = new String[]{"\u8bbe\u7f6e", "\u6b66\u5c06\u4ecb\u7ecd", "\u6e38\u620f\u52a8\u753b"};
   /**
    * The two seat numbers, as strings, that a skill can target; openTargetMenu rewrites this array
    * in place, and menuSelected and paint parse the entries back into seats.
    */
   private static String[] targetChoices = null;
   private static Menu mainMenu;
   static Menu pauseMenu;
   private static Menu subMenu;
   private static Menu modeMenu;
   private static Menu heroMenu;
   /**
    * Non-null while a skill target is being chosen; while set, keys go to this menu instead of the
    * game engine and Hero messages are not painted.
    */
   static Menu targetMenu = null;
   private static Menu guideMenu = null;
   private static Menu storyMenu;
   private static TextView aboutView;
   private static TextView rankView;
   private static TextView helpView;
   private Image setupImage = null;
   /**
    * Volume chosen on the setup screen, 0 to 5 with wrap-around; 0 switches music off, and paint
    * reveals setupCursor * 5 pixels of the level bar.
    */
   private int setupCursor = 0;
   private static Image[] frameImages;
   private static Image[] titleImages;
   private static Image[] barImages = null;
   private static Image infoRectImage;
   private static Image mainMenuBg;
   private static Image lockImage = null;
   private static Image[] sceneBgImages = null;
   /**
    * Hero objects added by script command 003, removed by 015 and cleared by resetScene;
    * drawDialog looks portraits up here.
    */
   private static Vector sceneObjects = new Vector();
   /**
    * Lines of the script being run, indexed by scriptPos; runScript clears it once scriptPos
    * passes the end.
    */
   private static Vector scriptLines = new Vector();
   /**
    * Named integer variables defined by script command 008. setFlagValue only updates existing
    * names, and saveGame writes one value pair per entry in list order.
    */
   private static Vector flagVars = new Vector();
   /**
    * Number of used slots in the image cache arrays; resetScene sets it back to zero.
    */
   private static byte imageCount;
   /**
    * Number of used slots in the animation data cache; resetScene sets it back to zero.
    */
   private static byte animDataCount;
   private static String[] animDataNames = new String[10];
   private static AnimationData[] animData = new AnimationData[10];
   /**
    * Incremented once per run tick; paint uses its parity to pace the main-menu prompt wave.
    */
   static int frameCounter;
   private Sprite mainMenuSprite = null;
   private Sprite heroSelectSprite = null;
   private Sprite cancelSprite = null;
   private Sprite okSprite = null;
   private Image systemFontImage = null;
   private Image[] logoImages;
   /**
    * Tick countdown, set to 5 when the constructor runs, a stage script loads or command 011
    * starts play, and decremented once per run tick.
    */
   static int introFrames;
   /**
    * Set and cleared by script command 030; while true, keyPressed drops every key unless the game
    * is in the paused state 29.
    */
   private static boolean scriptWaitFlag = false;
   /**
    * Path of the music now playing; playMusic skips a request for the same path, and setting it to
    * null forces the next request to restart playback.
    */
   private String currentMusic;
   /**
    * False until the first key press on the main menu or hero picker; the main menu shows the
    * blinking prompt instead of the menu while it is false.
    */
   private boolean inputReady;
   /**
    * Index of the prompt character drawn raised in the main-menu wave; advances every second frame
    * and wraps past twice the prompt length.
    */
   private int blinkPhase;
   private int logoIndex;
   /**
    * Frames the logo screen has shown; every 20 frames logoIndex moves on, and after logoFrames *
    * 20 frames the main menu starts.
    */
   private int logoTicks;
   private int logoFrames;
   private String[] tips = new String[]{"\u6bcf\u4e2a\u4eba\u7269\u90fd\u6709\u4e0d\u540c\u7684\u6280\u80fd\uff0c\u591a\u591a\u4f53\u4f1a\u54e6\uff01",
      "\u6512\u591f\u79ef\u5206\u624d\u80fd\u8fdb\u5165\u4e0b\u4e00\u5173",
      "\u6280\u80fd\u4e0d\u540c\u79ef\u5206\u6512\u7684\u901f\u5ea6\u4e5f\u4f1a\u4e0d\u540c",
      "\u563f\u563f\uff01\u7ec8\u6781BOSS\u5c06\u4f1a\u8ba9\u4f60\u4f53\u4f1a\u5230\u4ec0\u4e48\u53eb\u5f3a\u5927"};
   /**
    * Index into tips picked at random when a script loads; tipLines holds that tip wrapped for the
    * loading screen.
    */
   private int tipIndex;
   private String[] tipLines;
   private static Vector pendingList = new Vector();
   private boolean tipShown;
   /**
    * Colour filled over the whole game scene each frame, or -1 for none; script command 025 sets
    * it.
    */
   private int overlayColor;
   private Image cinematicImage;
   private static TextView popupView;
   /**
    * Extra script lines that runScript executes in the same tick after the current one; set by
    * command 013.
    */
   private int scriptSkip;
   /**
    * When active, scriptTimer counts ticks down in run, and reaching zero clears scriptWaiting and
    * resumes the script; set by command 009.
    */
   private boolean scriptTimerActive;
   private int scriptTimer;
   /**
    * Credits text and its upward scroll in pixels, used by state 25; scrolling runs at 5 pixels
    * per frame while fire is held and 2 otherwise.
    */
   private String creditText;
   private int creditScroll;
   /**
    * Text of the state-15 banner from script command 035. preTextShowing, preTextFalling,
    * preTextHeight and preTextScroll drive the box growing, the text scrolling and the box
    * shrinking; preTextDone returns to the previous state.
    */
   private String preText;
   private boolean preTextShowing;
   private boolean preTextFalling;
   private int preTextHeight;
   private int preTextScroll;
   private boolean preTextDone;
   /**
    * Slots in the per-scene image cache; resetScene reallocates both arrays at this size.
    */
   private static int imageCacheSize = 3;
   private static String[] imageNames = new String[imageCacheSize];
   private static Image[] images = new Image[imageCacheSize];
   /**
    * Script path written into the save record. currentScript is set only for numbered script files
    * and is copied here when command 011 starts play.
    */
   private static String savedScript = "/a.ms";
   private static String currentScript = "/a.ms";
   private LandlordGame gameEngine = null;
   /**
    * Ranking score per hero, 17 entries; saved and loaded, and shown sorted on the ranking screen.
    */
   public static int[] heroRanking = null;
   /**
    * Chapter banner on the map: scrollActive enables it, scrollPhase steps through slide in, wait,
    * slide out and follow-up, scrollSpeed is the per-frame step and scrollY the banner top.
    */
   private boolean scrollActive = false;
   private int scrollPhase = 0;
   private int scrollSpeed = 0;
   private int scrollY = 0;
   private Image[] modeImages = null;
   private Sprite autoSprite = null;
   private Sprite playSprite = null;
   /**
    * keyPressed stores only the latest key here, so of several presses between two ticks just the
    * last reaches the state machine in run.
    */
   private static boolean keyPending;
   private static int pendingKey;
   /**
    * Becomes true once more than two run ticks pass with no new key press and is cleared when a
    * key is handled.
    */
   static boolean keyRepeat;
   private static int idleTicks;
   /**
    * Starts false; the sound prompt's key 6 sets it and key 7 clears it, and playMusic does
    * nothing while it is false.
    */
   private static boolean musicEnabled;
   private static MusicPlayer bgmPlayer;
   /**
    * While true, menuSelected ignores choices from heroMenu; openHeroSelect sets it from its
    * locked argument.
    */
   private static boolean heroSelectLocked = false;
   /**
    * True when startNewGame found a save record; command 011 clears it again.
    */
   private boolean savedFlag;
   /**
    * Command numbers after which runScript keeps executing following lines in the same tick
    * instead of waiting for the next one.
    */
   private int[] chainedCommands;
   /**
    * Loop condition of run; once false, run leaves its loop and ends the MIDlet.
    */
   private static boolean running = true;
   /**
    * Iterations of run; every 16th iteration calls System.gc.
    */
   private static long loopCount = 0L;
   /**
    * DialogLine queue from script command 001; the head is drawn by drawDialog and advanced by
    * keyPressed, and emptying it resumes the script.
    */
   private Vector pendingDialogs;
   /**
    * Cache for drawWrappedText: the last text parsed, its characters with markup removed, and one
    * colour per character, or -1 for default.
    */
   private static String lastWrapText = "";
   private static char[] charBuf = null;
   private static int[] colorTable;
   /**
    * The span-open, span-close and digit placeholder characters; drawWrappedText removes all three
    * from the drawn text.
    */
   private static char[] markerChars = new char[]{'{', '}', '#'};
   /**
    * RGB colours for drawWrappedText spans, indexed by the digit after '{'; a '{' without a digit
    * uses entry 0.
    */
   static int[] textColors = new int[]{16739328, 851712, 16773120, 16773120, 3077641, 20735, 20735, 16711680, 16711680, 16777215};
   private Image mapImage;
   private Sprite mapPointSprite;
   private Image mapPointImage;
   /**
    * x, y pairs of the five stage markers on the map; stage i uses entries 2i and 2i + 1.
    */
   private static int[] hotspotCoords = new int[]{182, 82, 118, 75, 195, 158, 120, 150, 150, 190};
   private String[] introLines;
   private static String[] stageNames = new String[]{"\u6843\u56ed", "\u51e4\u4eea\u4ead", "\u6c5c\u6c34\u5173", "\u8d64\u58c1", "\u5357\u86ee"};
   /**
    * Selected stage on the map, but while the intro text scrolls it holds that text's top y
    * instead; paint and enterMap switch between both uses.
    */
   static int menuIndex = 0;
   /**
    * True while the new-game intro text scrolls over the map; keys then only allow skipping it
    * with key 7.
    */
   private boolean introActive;
   /**
    * Sub-step of the current screen: banner progress on the map, tutorial step in state 20, or
    * whether an ending plays in state 16.
    */
   private int subState;
   private Image nameImage;
   private Image[] autoUiImages;
   /**
    * Suppresses the back button in drawMenuBackground; set when the hero list is opened read-only
    * from the pause menu or guide.
    */
   private static boolean hideBackButton = false;
   /**
    * Frame counter reused by the tutorial's opening delay and by the intro's pause before it
    * scrolls off.
    */
   private int tutorialTimer;
   private int loadIndex;
   private int loadTimer;
   private Sprite overlaySprite;
   /**
    * Screen shake: shakeOffsetX is the horizontal scene offset, shakeStep counts frames up to
    * shakeTarget, and shakeStrength is added or subtracted each frame.
    */
   private static int shakeTimeX = 0;
   private static int shakeOffsetX = 0;
   private static int shakeStep;
   private static int shakeTarget;
   private static boolean shakeActive = false;
   private static int shakeStrength;
   /**
    * 1 while the letterbox bars of a cut-scene are drawn; paint drops it to 0 when the closing
    * bars reach height 0.
    */
   int cinematicMode;
   /**
    * Bar height grows or shrinks by barSpeed each frame, clamped to maxBarHeight, a quarter of the
    * screen height; barDirection 0 opens and 1 closes.
    */
   private int maxBarHeight;
   private int barHeight;
   private int barSpeed;
   private int barDirection;
   /**
    * Striped wipe state: slideMode 1 closes and 2 opens, slidePos is the stripe offset, slideDelta
    * its per-frame change and slideSlices the intended stripe width.
    */
   private int slidePos;
   private int slideDelta;
   private int slideMode;
   private int slideSlices;
   /**
    * Index of the script line "011", or -1; the loading bar uses it as its total so the bar fills
    * as the script reaches the line that starts play.
    */
   private int startCommandIndex;
   /**
    * False while a wipe runs; keyPressed ignores all keys until drawTransition sets it back.
    */
   private boolean transitionDone;
   /**
    * Answer to the yes/no popup: 0 pending, 1 confirmed, 2 cancelled with key 7; popupText
    * non-null means the popup is shown.
    */
   public static int popupResult = 0;
   public static String popupText = null;
   /**
    * 1 stops runScript from advancing; dialogs, popups, timers, credits, banners and command 034
    * set it.
    */
   static int scriptWaiting;
   /**
    * Index of the next script line; loadScript may set it to -1 so runScript's following increment
    * lands on 0.
    */
   private int scriptPos;
   /**
    * Set when an image fails to load; paint then prints errorText at the top left every frame.
    */
   private static boolean errorShown = false;
   private static String errorText = null;
   /**
    * Speaker name for the next dialog line, taken from a non-numeric speaker argument or from the
    * hero data.
    */
   private String pendingName;

   /**
    * Loads the shared resources, the first script and the default unlocks, then starts at the
    * sound prompt. Static arrays are created only when null, so a second construction keeps
    * earlier progress.
    */
   public GameCanvas() {
      // Command numbers whose lines run together with the line after them in one tick; see
      // isChainedCommand and runScript.
      this.chainedCommands = new int[]{0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
      this.mapImage = null;
      this.mapPointSprite = null;
      this.mapPointImage = null;
      this.introLines = null;
      this.introActive = false;
      this.subState = 0;
      this.nameImage = null;
      this.autoUiImages = null;
      this.tutorialTimer = 0;
      this.transitionDone = true;
      this.currentMusic = "";
      this.logoFrames = 2;
      this.tipIndex = 0;
      this.overlayColor = -1;
      // Letterbox bars grow to a quarter of the screen; for a 320-pixel-high screen that is 80
      // pixels.
      this.maxBarHeight = GameCanvas2.screenHeight / 4;
      this.slideSlices = 15;
      this.startCommandIndex = -1;
      this.pendingDialogs = new Vector();
      this.preTextHeight = 0;
      this.preTextScroll = 0;
      Billing.init();
      bgmPlayer = new MusicPlayer("/b3.mid");
      mainMenuBg = loadImage("/mainmenu.png");
      // loadScript sets state to 5 and fills scriptLines; state is forced back to -1 further down
      // so play starts at the sound prompt while the script waits in the list.
      this.loadScript("/a.ms");
      Hero.loadData("/sprite.dat");
      new ResourceReader("/goods.dat");
      Skill.skillReader = new ResourceReader("/skill.dat");
      if (frameImages == null) {
         frameImages = new Image[2];
         for (int i = 0; i < frameImages.length; i++) {
            // For i = 0 this builds "/r61.png", which loadImage turns into "/image/r61.png"; frame
            // piece 0 is the corner and piece 1 the edge used by drawPanel and drawFrame.
            frameImages[i] = loadImage(new StringBuffer("/r6").append(i + 1).append(".png").toString());
         }
      }

      if (titleImages == null) {
         titleImages = new Image[2];
         for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = loadImage(new StringBuffer("/rB3").append(i + 1).append(".png").toString());
         }
      }

      resetInputFlags();
      // Overrides the 5 set by loadScript above so the first screen is the sound prompt.
      state = -1;
      running = true;
      this.loadTimer = 0;
      this.loadIndex = -1;
      introFrames = 5;
      this.transitionDone = true;
      // Rankings start at zero for all 17 heroes unless an earlier instance already created them.
      if (heroRanking == null) {
         heroRanking = new int[17];
         for (int i = 0; i < heroRanking.length; i++) {
            heroRanking[i] = 0;
         }
      }

      idleTicks = 0;
      pendingPurchase = -1;
      // Default unlocks on first run: stage 0 and heroes 0, 1 and 2.
      if (stageUnlocked == null) {
         stageUnlocked = new boolean[5];
         for (int i = 0; i < 5; i++) {
            stageUnlocked[i] = false;
         }

         stageUnlocked[0] = true;
         heroUnlocked = new boolean[17];
         for (int i = 0; i < heroUnlocked.length; i++) {
            heroUnlocked[i] = false;
         }

         heroUnlocked[0] = true;
         heroUnlocked[1] = true;
         heroUnlocked[2] = true;
      }

      heroSelectLocked = false;
   }

   /**
    * Only the left and right flags are cleared; firePressed keeps its value until keyReleased.
    */
   private static void resetInputFlags() {
      GameCanvas2.rightPressed = false;
      GameCanvas2.leftPressed = false;
   }

   /**
    * Enters the main menu and drops the game engine reference so the next command 011 creates a
    * fresh one.
    */
   public final void startMainMenu() {
      this.initMainMenu();
      state = 1;
      this.gameEngine = null;
   }

   /**
    * Creates the main menu once and reuses it, but rebuilds the animated sprite each time; music
    * changes to the main-menu track.
    */
   private void initMainMenu() {
      if (mainMenu == null) {
         mainMenu = new Menu(0, 0, "\u4e3b\u83dc\u5355", mainMenuItems, 1);
      }

      mainMenu.canWrap = false;
      mainMenu.cancelOnBack = false;
      mainMenu.shadowed = false;
      this.mainMenuSprite = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
      this.mainMenuSprite.loop = true;
      mainMenu.height_spacing = 25;
      mainMenu.y = GameCanvas2.screenHeight - 45;
      mainMenu.visible = true;
      this.playMusic("/b1.mid");
      // volume 5 is set only when music is on, because playMusic did nothing otherwise.
      if (musicEnabled) {
         bgmPlayer.setVolume(5);
      }

      if (mainMenuBg == null) {
         mainMenuBg = loadImage("/mainmenu.png");
      }
   }

   /**
    * Opens the two-entry mode menu. returnTo -1 keeps the current state as the menu's exit target,
    * any other value becomes the target; 1 also rebuilds the main-menu sprite for returning there.
    */
   public final void openModeSelect(int returnTo) {
      modeMenu = new Menu(0, 0, "\u6a21\u5f0f\u9009\u62e9", modeNames, 2);
      modeMenu.height_spacing = 25;
      modeMenu.x = (GameCanvas2.screenWidth - modeMenu.width) >> 1;
      modeMenu.y = (GameCanvas2.screenHeight - modeMenu.height) >> 1;
      modeMenu.visible = true;
      modeMenu.nextState = state;
      if (returnTo != -1) {
         modeMenu.nextState = (byte) returnTo;
      }

      if (returnTo == 1) {
         this.mainMenuSprite = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
         this.mainMenuSprite.loop = true;
      }

      state = 10;
      if (this.modeImages == null) {
         this.modeImages = new Image[2];
         this.modeImages[0] = loadImage("/modselect.png");
         this.modeImages[1] = loadImage("/modbk.png");
      }

      if (this.autoSprite == null) {
         this.autoSprite = new Sprite("/ani_auto.png", "/ani_auto.act", 1);
      }

      if (this.playSprite == null) {
         this.playSprite = new Sprite("/ani_play.png", "/ani_play.act", 1);
      }

      // Animation 1 marks the highlighted option and 0 the other; run swaps them when the
      // selection changes.
      this.autoSprite.setAnimation(1);
      this.autoSprite.loopFrame = 1;
      this.playSprite.setAnimation(0);
      this.playSprite.loopFrame = 1;
   }

   /**
    * Offers the two seats other than seat as targets. Seat 1 gives "0" and "2"; seats outside 0 to
    * 2 leave the previous entries.
    */
   public static void openTargetMenu(int seat) {
      if (targetChoices == null) {
         targetChoices = new String[2];
      }

      switch (seat) {
         case 0:
            targetChoices[0] = "1";
            targetChoices[1] = "2";
            break;
         case 1:
            targetChoices[0] = "0";
            targetChoices[1] = "2";
            break;
         case 2:
            targetChoices[0] = "0";
            targetChoices[1] = "1";
            break;
         default:
            break;
      }

      // The target menu is built once and kept; later calls only reposition and show it.
      if (targetMenu == null) {
         targetMenu = new Menu(0, 0, "\u4e3b\u83dc\u5355", targetChoices, 2);
      }

      targetMenu.height_spacing = 25;
      targetMenu.x = (GameCanvas2.screenWidth - targetMenu.width) >> 1;
      targetMenu.y = (GameCanvas2.screenHeight - targetMenu.height) >> 1;
      targetMenu.visible = true;
      targetMenu.nextState = state;
   }

   /**
    * Touch input is not handled except that dragging or releasing clears the left and right flags.
    */
   public final void pointerDragged(int x, int y) {
      resetInputFlags();
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
      resetInputFlags();
   }

   /**
    * Runs on the platform event thread. It either feeds the key to a modal element (message box,
    * dialog, hero message) or stores it for run to act on during the next tick.
    */
   public final void keyPressed(int key) {
      key = GameCanvas2.mapKeyCode(key);
      // In the game state, number keys 7 and 3 are dropped entirely.
      if (state == 2) {
         if (key == KEY_NUM7) {
            return;
         }

         if (key == KEY_NUM3) {
            return;
         }
      }

      if (!this.transitionDone) {
         return;
      }

      // introFrames alone blocks nothing: if both queues are empty the key falls through to the
      // checks below.
      if (introFrames > 0 || MessageBox.queue.size() > 0 || this.pendingDialogs.size() > 0) {
         if (MessageBox.queue.size() > 0) {
            MessageBox box = (MessageBox) MessageBox.queue.elementAt(0);
            // First press fast-forwards a message box to its last tick; a press after that
            // dismisses it.
            if (box.elapsed < box.displayTime) {
               box.elapsed = box.displayTime - 1;
               return;
            }

            box.dismiss();
            return;
         }

         if (this.pendingDialogs.size() > 0) {
            DialogLine line = (DialogLine) this.pendingDialogs.elementAt(0);
            boolean allDone = true;
            for (int i = 0; i < line.parts.length; i++) {
               if (!line.parts[i].done) {
                  allDone = false;
                  break;
               }
            }

            // When every part of the head dialog is done it is removed, and removing the last one
            // clears scriptWaiting and runs the script at once rather than on the next tick.
            if (allDone) {
               this.pendingDialogs.removeElementAt(0);
               if (this.pendingDialogs.size() <= 0) {
                  scriptWaiting = 0;
                  this.runScript();
               }
            }

            // Multi-part dialogs show two parts at a time: each press completes the current part,
            // then the next, then moves the window one part on.
            if (line.choiceIndex < line.parts.length - 1) {
               if (!line.parts[line.choiceIndex].done) {
                  line.parts[line.choiceIndex].select();
                  return;
               }

               if (!line.parts[line.choiceIndex + 1].done) {
                  line.parts[line.choiceIndex + 1].select();
                  return;
               }

               line.choiceIndex++;
               return;
            }

            if (line.parts.length == 1) {
               line.parts[line.choiceIndex].select();
            }

            return;
         }
      }

      // Hero messages get the same two-press handling as message boxes.
      if (Hero.messages != null && Hero.messages.size() > 0) {
         MessageBox box = (MessageBox) Hero.messages.elementAt(0);
         if (box.elapsed < box.displayTime) {
            box.elapsed = box.displayTime - 1;
            return;
         }

         box.dismiss();
         return;
      }

      if (scriptWaitFlag && state != 29) {
         return;
      }

      keyPending = true;
      pendingKey = key;
      // Sets the held-key flags used by the engine; key 3 or 4 sets left or right, and 5, 6 or 5
      // on the keypad sets fire.
      if (this.slideMode != 1 && this.slidePos >= 0) {
         switch (key) {
            case 1:
            case KEY_NUM2:
               return;
            case 2:
            case KEY_NUM8:
               return;
            case 3:
            case KEY_NUM4:
               GameCanvas2.leftPressed = true;
               return;
            case 4:
            case KEY_NUM6:
               GameCanvas2.rightPressed = true;
               return;
            case 5:
            case 6:
            case KEY_NUM5:
               GameCanvas2.firePressed = true;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Draws one animated button per pause entry, the ok sprite for the selected one. Rows are 33
    * pixels apart from (screenHeight - 88) / 2 + 16, for example 132, 165, 198 and 231 on a
    * 320-pixel screen.
    */
   private void drawPauseMenu(Graphics g) {
      if (pauseMenu == null) {
         return;
      }

      this.cancelSprite.update();
      this.okSprite.update();
      for (int i = 0; i < pauseMenu.items.length; i++) {
         if (i == pauseMenu.selected) {
            this.okSprite.draw(g, GameCanvas2.screenWidth >> 1, ((GameCanvas2.screenHeight - 88) >> 1) + i * 33 + 16);
         } else {
            this.cancelSprite.draw(g, GameCanvas2.screenWidth >> 1, ((GameCanvas2.screenHeight - 88) >> 1) + i * 33 + 16);
         }
      }

      // The entry labels appear only after the ok sprite's opening animation finishes.
      if (this.okSprite.finished) {
         pauseMenu.draw(g);
      }
   }

   /**
    * Switches the background music to path. Repeating the current path, music off or no player all
    * leave it unchanged.
    */
   private void playMusic(String path) {
      if (this.currentMusic != null && this.currentMusic.equals(path)) {
         return;
      }

      if (!musicEnabled) {
         return;
      }

      if (bgmPlayer == null) {
         return;
      }

      // The old player is stopped and its inner player closed before a new MusicPlayer is built,
      // so only one exists at a time.
      bgmPlayer.stop();
      bgmPlayer.player.close();
      bgmPlayer.player = null;
      bgmPlayer = null;
      bgmPlayer = new MusicPlayer(path);
      bgmPlayer.setVolume(MusicPlayer.volume);
      // play(-1) is used for all background music; the shared MusicPlayer.volume is applied first.
      bgmPlayer.play(-1);
      this.currentMusic = path;
   }

   /**
    * Keys 5, 6 and keypad 5 confirm everywhere this is used: popups, purchases and billing sends.
    */
   private static boolean isConfirmKey(int key) {
      switch (key) {
         case 5:
         case 6:
         case KEY_NUM5:
            return true;
         default:
            return false;
      }
   }

   /**
    * Returns a text resource as a string, or null when the resource is missing or shorter than its
    * header.
    */
   private static String readText(String path) {
      byte[] data = readResource(path);
      if (data == null) {
         return null;
      }

      String text = null;
      try {
         // the first 6 bytes are a header
         text = new String(data, 6, data.length - 6, "UTF-8");
      } catch (Exception e) {
         System.out.println(new StringBuffer("!").append(path).toString());
      }

      return text;
   }

   /**
    * Counts '|' to size the array, then fills it field by field. "001a|002b|" gives two lines;
    * text after the last '|' is dropped.
    */
   private String[] readScriptLines(String path) {
      String[] lines = null;
      String text = readText(path);
      if (text == null) {
         return null;
      }

      try {
         int count = 0;
         for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
               count++;
            }
         }

         lines = new String[count];
         splitFields(text, lines, null, null, null, '|');
         return lines;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return lines;
   }

   /**
    * Opens the hero picker. Mode 1 lists the current stage's heroes, other modes all 17 ids; mode
    * 0 is free play, 2 read-only browsing and 3 the tutorial. withMusic starts the picker music
    * and locked blocks selections.
    */
   private void openHeroSelect(boolean withMusic, boolean locked, int mode) {
      if (mode != 1) {
         String[] ids = new String[17];
         for (int i = 0; i < heroUnlocked.length; i++) {
            ids[i] = new StringBuffer().append(i).toString();
         }

         heroMenu = new Menu(0, 0, "\u9009\u62e9", ids, 3);
      } else {
         heroMenu = new Menu(0, 0, "\u9009\u62e9", LandlordGame.stageHeroes[LandlordGame.stage], 3);
      }

      heroMenu.canWrap = false;
      heroMenu.cancelOnBack = false;
      heroMenu.shadowed = false;
      heroMenu.height_spacing = 25;
      heroMenu.y = GameCanvas2.screenHeight - 45;
      heroMenu.visible = true;
      // The picker returns to the state that was current when it opened.
      heroMenu.nextState = state;
      heroMenu.mode = (byte) mode;
      this.heroSelectSprite = new Sprite("/select.png", "/select.act", 1);
      this.heroSelectSprite.loopFrame = 4;
      this.heroSelectSprite.frameCursor = 4;
      this.heroSelectSprite.frameDelay = 1;
      // Lock icons are enabled for free play and browsing; the story list only contains the
      // stage's own heroes.
      if (mode == 0 || mode == 2) {
         this.heroSelectSprite.showLocks = true;
      }

      // Frame 4 is the resting frame: it shows the last item on the left, item 0 centred and item
      // 1 on the right, matching a selection of 0.
      int part = this.heroSelectSprite.animations[this.heroSelectSprite.animIndex].frames[4];
      this.heroSelectSprite.frameParts[part].parts[0][0] = parseInt(heroMenu.items[heroMenu.items.length - 1]);
      this.heroSelectSprite.frameParts[part].parts[1][0] = parseInt(heroMenu.items[0]);
      this.heroSelectSprite.frameParts[part].parts[2][0] = parseInt(heroMenu.items[1]);
      state = 14;
      heroSelectLocked = locked;
      // Background and button images are shared with the other menu screens and loaded only when
      // no screen has kept them.
      if (sceneBgImages == null) {
         sceneBgImages = new Image[2];
         sceneBgImages[0] = loadImage("/scence_bg.png");
         sceneBgImages[1] = loadImage("/scence_ok.png");
      }

      if (this.nameImage == null) {
         this.nameImage = loadImage("/name.png");
      }

      if (this.autoUiImages == null) {
         this.autoUiImages = new Image[2];
         for (int i = 0; i < this.autoUiImages.length; i++) {
            this.autoUiImages[i] = loadImage(new StringBuffer("/autoui").append(i).append(".png").toString());
         }
      }

      if (lockImage == null) {
         lockImage = loadImage("/lock.png");
      }

      if (withMusic) {
         this.playMusic("/b2.mid");
      }
   }

   /**
    * Fills the three hero slots of the five sprite frames for the scroll animation, based on the
    * selection before heroMenu.handleKey runs. Frames 0 and 1 show the old layout and frames 2 to
    * 4 the layout shifted one step.
    */
   private void updateHeroPreview(boolean forward) {
      int size = heroMenu.items.length;
      int selected = heroMenu.selected;
      if (forward) {
         for (int slot = 0; slot < 5; slot++) {
            int part = this.heroSelectSprite.animations[this.heroSelectSprite.animIndex].frames[slot];
            // Old layout: previous, selected, next, wrapping at both ends of the list.
            if (slot < 2) {
               int prev = selected - 1 >= 0 ? selected - 1 : size - 1;
               this.heroSelectSprite.frameParts[part].parts[0][0] = parseInt(heroMenu.items[prev]);
               this.heroSelectSprite.frameParts[part].parts[1][0] = parseInt(heroMenu.items[selected]);
               int next = selected + 1 > size - 1 ? 0 : selected + 1;
               this.heroSelectSprite.frameParts[part].parts[2][0] = parseInt(heroMenu.items[next]);
            } else {
               this.heroSelectSprite.frameParts[part].parts[0][0] = parseInt(heroMenu.items[selected]);
               int next = selected + 1 > size - 1 ? 0 : selected + 1;
               this.heroSelectSprite.frameParts[part].parts[1][0] = parseInt(heroMenu.items[next]);
               // Two steps ahead with wrap: for 17 items and selected 16, next is 0 and after is
               // 1; for selected 15, after is 0.
               int after = selected + 2 <= size - 1 ? selected + 2 : (selected + 1 > size - 1 ? 1 : 0);
               this.heroSelectSprite.frameParts[part].parts[2][0] = parseInt(heroMenu.items[after]);
            }
         }

         return;
      }

      for (int slot = 0; slot < 5; slot++) {
         int part = this.heroSelectSprite.animations[this.heroSelectSprite.animIndex].frames[slot];
         if (slot < 2) {
            int prev = selected - 1 >= 0 ? selected - 1 : size - 1;
            this.heroSelectSprite.frameParts[part].parts[0][0] = parseInt(heroMenu.items[prev]);
            this.heroSelectSprite.frameParts[part].parts[1][0] = parseInt(heroMenu.items[selected]);
            int next = selected + 1 > size - 1 ? 0 : selected + 1;
            this.heroSelectSprite.frameParts[part].parts[2][0] = parseInt(heroMenu.items[next]);
         } else {
            // Two steps back with wrap: for 17 items and selected 0 it gives 15 and 16; for
            // selected 1 it gives 16 and 0.
            int before = selected - 2 >= 0 ? selected - 2 : (selected - 1 >= 0 ? size - 1 : size - 2);
            this.heroSelectSprite.frameParts[part].parts[0][0] = parseInt(heroMenu.items[before]);
            int prev = selected - 1 >= 0 ? selected - 1 : size - 1;
            this.heroSelectSprite.frameParts[part].parts[1][0] = parseInt(heroMenu.items[prev]);
            this.heroSelectSprite.frameParts[part].parts[2][0] = parseInt(heroMenu.items[selected]);
         }
      }
   }

   /**
    * Passes releases to the engine only during play without a target menu, then clears the
    * matching held-key flag.
    */
   public final void keyReleased(int key) {
      key = GameCanvas2.mapKeyCode(key);
      if (state == 2 && targetMenu == null && this.gameEngine != null) {
         this.gameEngine.keyReleased(key);
      }

      switch (key) {
         case 1:
         case KEY_NUM2:
            return;
         case 2:
         case KEY_NUM8:
            return;
         case 3:
         case KEY_NUM4:
            GameCanvas2.leftPressed = false;
            return;
         case 4:
         case KEY_NUM6:
            GameCanvas2.rightPressed = false;
            return;
         case 5:
         case 6:
         case KEY_NUM5:
            GameCanvas2.firePressed = false;
            break;
         default:
            break;
      }
   }

   /**
    * Writes the save record: script path, credits, every flag's value pair, stage, 17 rankings, 5
    * stage unlocks and 17 hero unlocks. Errors are printed and the game goes on.
    */
   public static void saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(savedScript);
         out.writeInt(Billing.credits);
         // The number of flag pairs follows flagVars, so saving and loading must see the same
         // flags in the same order or every later field shifts.
         for (int i = 0; i < flagVars.size(); i++) {
            FlagVar flag = (FlagVar) flagVars.elementAt(i);
            out.writeInt(flag.value);
            out.writeInt(flag.savedValue);
         }

         out.writeInt(LandlordGame.stage);
         for (int i = 0; i < heroRanking.length; i++) {
            out.writeInt(heroRanking[i]);
         }

         for (int i = 0; i < stageUnlocked.length; i++) {
            out.writeBoolean(stageUnlocked[i]);
         }

         for (int i = 0; i < heroUnlocked.length; i++) {
            out.writeBoolean(heroUnlocked[i]);
         }

         RecordStore store = RecordStore.openRecordStore("DDZ_NAME", true);
         try {
            // The store holds a single record: record 1 is replaced when present, otherwise added.
            if (store.getNumRecords() > 0) {
               store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
               store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
         } finally {
            store.closeRecordStore();
         }
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Splits text at separator and hands the fields round-robin to the non-null arrays, which must
    * be given left to right. With two arrays, "a|1|b|2|" fills first {a, b} and second {1, 2};
    * text after the last separator is ignored.
    */
   public static void splitFields(String text, String[] first, String[] second, String[] third, String[] fourth, char separator) {
      int columns = 4;
      if (second == null && third == null && fourth == null) {
         columns = 1;
      } else if (third == null && fourth == null) {
         columns = 2;
      } else if (fourth == null) {
         columns = 3;
      }

      int column = 0;
      int start = 0;
      int row = 0;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == separator) {
            switch (column) {
               case 0:
                  first[row] = new String(text.substring(start, i));
                  break;
               case 1:
                  second[row] = new String(text.substring(start, i));
                  break;
               case 2:
                  third[row] = new String(text.substring(start, i));
                  break;
               case 3:
                  fourth[row] = new String(text.substring(start, i));
                  break;
               default:
                  break;
            }

            // After filling the last active column the next field starts a new row.
            if (++column >= columns) {
               column = 0;
               row++;
            }

            start = i + 1;
         }
      }
   }

   /**
    * Reads the save record into the static progress fields in the order saveGame wrote it. Returns
    * false when there is no record or any read fails; a failure part-way leaves the earlier fields
    * already overwritten.
    */
   private static boolean loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("DDZ_NAME", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         savedScript = in.readUTF();
         Billing.credits = in.readInt();
         // Flag pairs are read for the flags defined at this moment, so script 008 lines must have
         // run before loading.
         for (int i = 0; i < flagVars.size(); i++) {
            FlagVar flag = (FlagVar) flagVars.elementAt(i);
            flag.value = in.readInt();
            flag.savedValue = in.readInt();
         }

         LandlordGame.stage = in.readInt();
         for (int i = 0; i < heroRanking.length; i++) {
            heroRanking[i] = in.readInt();
         }

         for (int i = 0; i < stageUnlocked.length; i++) {
            stageUnlocked[i] = in.readBoolean();
         }

         for (int i = 0; i < heroUnlocked.length; i++) {
            heroUnlocked[i] = in.readBoolean();
         }

         in.close();
         bytes.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Draws one frame for the current state and then, in this order, the hero message, message box,
    * yes/no popup, wipe, overlay sprite and any image error on top. Some screens also advance
    * timers or change state here, so the frame rate affects their timing.
    */
   public final void paint(Graphics g) {
      g.setFont(GameCanvas2.font);
      // During a closing wipe (slideMode 1) the screen is not cleared and the scene is not
      // redrawn, so the last picture stays under the stripes.
      if (this.slideMode != 1) {
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      switch (state) {
         // Sound prompt: run treats key 6 as yes, key 7 as no, and 5 or keypad 5 as keeping the
         // default off.
         case -1: {
            String question = "\u662f\u5426\u542f\u52a8\u58f0\u97f3\uff1f";
            g.setColor(16777215);
            g.drawString(question, (GameCanvas2.screenWidth - stringWidth(question)) / 2, GameCanvas2.screenHeight / 2, 0);
            g.drawString("\u662f", 5, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 5, 0);
            String defaultNo = "\u9ed8\u8ba4\u5426";
            g.drawString(defaultNo, (GameCanvas2.screenWidth - stringWidth(defaultNo)) / 2, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 5, 0);
            g.drawString("\u5426", GameCanvas2.screenWidth - GameCanvas2.charWidth - 5, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 5, 0);
            break;
         }
         case 0:
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            if (this.logoImages[this.logoIndex] != null) {
               g.drawImage(
                  this.logoImages[this.logoIndex],
                  (GameCanvas2.screenWidth - this.logoImages[this.logoIndex].getWidth()) / 2,
                  (GameCanvas2.screenHeight - this.logoImages[this.logoIndex].getHeight()) / 2,
                  0
               );
            }

            // Each logo stays 20 frames; with two logos the main menu starts at frame 40 and the
            // logo images are released.
            this.logoTicks++;
            if (this.logoTicks % 20 == 0) {
               this.logoIndex++;
            }

            if (this.logoTicks >= this.logoFrames * 20) {
               this.startMainMenu();
               for (int i = 0; i < this.logoImages.length; i++) {
                  this.logoImages[i] = null;
               }
            }
            break;
         case 1:
            if (this.slideMode != 1 && mainMenuBg != null) {
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               drawImageAt(g, mainMenuBg, 0, 0);
               // Before the first key only the wave prompt shows; afterwards the menu and an
               // animated sprite whose animation follows the selected entry.
               if (mainMenu != null && this.inputReady) {
                  mainMenu.draw(g);
                  this.mainMenuSprite.setAnimation(mainMenu.selected);
                  Sprite sprite = this.mainMenuSprite;
                  // Advances the sprite by hand: a frame step every frameDelay ticks, then
                  // handleEnd deals with the last frame.
                  if (sprite.visible) {
                     sprite.tickCount++;
                     if (sprite.tickCount % sprite.frameDelay == 0) {
                        sprite.frameCursor++;
                        sprite.tickCount = 0;
                     }

                     sprite.handleEnd();
                  }

                  this.mainMenuSprite.draw(g, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 30);
                  break;
               }

               String prompt = "\u8bf7\u6309\u4efb\u610f\u952e!";
               // One character of the prompt is raised half a line at a time. For a six-character
               // prompt, phases 0 to 9 draw it, 10 to 12 draw nothing and 13 wraps to 0.
               if (this.blinkPhase < (prompt.length() << 1) - 2) {
                  for (int i = 0; i < prompt.length(); i++) {
                     if (this.blinkPhase == i) {
                        drawOutlinedText(
                           g,
                           String.valueOf(prompt.charAt(i)),
                           (GameCanvas2.screenWidth - stringWidth(prompt)) / 2 + GameCanvas2.charWidth * i,
                           GameCanvas2.screenHeight - (GameCanvas2.fontHeight << 1) - GameCanvas2.fontHeight / 2,
                           16711935,
                           0
                        );
                     } else {
                        drawOutlinedText(
                           g,
                           String.valueOf(prompt.charAt(i)),
                           (GameCanvas2.screenWidth - stringWidth(prompt)) / 2 + GameCanvas2.charWidth * i,
                           GameCanvas2.screenHeight - (GameCanvas2.fontHeight << 1),
                           16711935,
                           0
                        );
                     }
                  }
               }

               if (frameCounter % 2 == 0) {
                  this.blinkPhase++;
               }

               if (this.blinkPhase > prompt.length() << 1) {
                  this.blinkPhase = 0;
               }
            }
            break;
         case 2:
         case 3:
         case 4:
         case 8:
         case 9:
            // Game scene, skipped while a closing wipe freezes the screen.
            if (this.slideMode != 1) {
               if (shakeActive) {
                  // Alternately adds and subtracts the strength, so the offset goes s, 0, s, 0 and
                  // stops at 0 once the step count passes shakeTarget on an even step.
                  if (shakeStep % 2 == 0) {
                     shakeOffsetX += shakeStrength;
                  } else {
                     shakeOffsetX -= shakeStrength;
                  }

                  if (++shakeStep > shakeTarget && shakeStep % 2 == 0) {
                     shakeStrength = 0;
                     shakeActive = false;
                     shakeStep = 0;
                     shakeTarget = 0;
                  }
               } else {
                  shakeTimeX = 0;
                  shakeOffsetX = 0;
               }

               // The engine's second argument is true only with no wipe, no queued dialog and no
               // pause menu.
               this.gameEngine.paint(g, this.slideMode == 0 && this.pendingDialogs.size() <= 0 && pauseMenu == null, 0, shakeOffsetX);
               // Target picker: a frame with the acting hero's skill text, the two candidate
               // names, and a marker beside the selected one.
               if (targetMenu != null) {
                  drawFrame(g, 5, (GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5) >> 1, GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight * 5);
                  drawWrappedText(
                     g,
                     new StringBuffer("{").append(LandlordGame.seats[1].skillName).append("\uff1a}").append(LandlordGame.seats[1].skillDescription).toString(),
                     15,
                     (GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5 + GameCanvas2.fontHeight) >> 1,
                     GameCanvas2.screenWidth - 30
                  );
                  for (int i = 0; i < 2; i++) {
                     int seat = parseInt(targetMenu.items[i]);
                     drawOutlinedText(
                        g,
                        LandlordGame.seats[seat].displayName,
                        (GameCanvas2.screenWidth - stringWidth(LandlordGame.seats[seat].displayName)) >> 1,
                        ((GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5) >> 1) + GameCanvas2.lineHeight * 3 + GameCanvas2.fontHeight * i,
                        16777215,
                        0
                     );
                     if (targetMenu.selected == i) {
                        drawImageAligned(
                           g,
                           this.gameEngine.selectorImage,
                           GameCanvas2.charWidth << 2,
                           ((GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5) >> 1) + GameCanvas2.lineHeight * 3 + GameCanvas2.fontHeight * i,
                           6
                        );
                     }
                  }
               }

               // letterbox bars of a cut-scene
               if (this.cinematicMode == 1) {
                  int width = GameCanvas2.screenWidth;
                  if (this.cinematicImage != null) {
                     // With an image the bars are the image at the top and its flipped copy at the
                     // bottom, shifted by barHeight; without one they are black rectangles.
                     drawImageAligned(g, this.cinematicImage, 0, 0 - this.cinematicImage.getHeight() + this.barHeight, 0);
                     drawImageAligned(g, this.cinematicImage, 0, 0 + GameCanvas2.screenHeight - this.barHeight, 1);
                  } else {
                     g.setColor(0);
                     g.fillRect(0, 0, width, this.barHeight);
                     g.fillRect(0, 0 + GameCanvas2.screenHeight - this.barHeight, width, this.maxBarHeight);
                  }

                  if (this.barDirection == 0) {
                     this.barHeight += this.barSpeed;
                  }

                  if (this.barDirection == 1) {
                     this.barHeight -= this.barSpeed;
                  }

                  // Growth stops at maxBarHeight; shrinking below 0 ends the cut-scene.
                  if (this.barHeight > this.maxBarHeight) {
                     this.barHeight = this.maxBarHeight;
                  }

                  if (this.barHeight < 0) {
                     this.barHeight = 0;
                     this.cinematicMode = 0;
                  }

                  drawOutlinedText(g, "\u7ee7\u7eed", GameCanvas2.screenWidth - stringWidth("\u7ee7\u7eed") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 16777215);
               }

               if (this.overlayColor != -1) {
                  g.setColor(this.overlayColor);
                  g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               }

               // Dialog and pause menu are drawn after the overlay colour so they stay visible on
               // top of it.
               this.drawDialog(g);
               this.drawPauseMenu(g);
            }
            break;
         case 5:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setColor(16711680);
            // Loading screen: progress is scriptPos out of the line count, or out of the "011"
            // line index when the script has one.
            if (flagVars != null && scriptLines.size() > 0) {
               int total = scriptLines.size() - 1;
               if (this.startCommandIndex != -1) {
                  total = this.startCommandIndex;
               }

               this.drawLoadingBar(g, this.scriptPos, total, "\u52a0\u8f7d\u8d44\u6e90\u4e2d:");
            }
            break;
         case 6:
            aboutView.draw(g);
            break;
         case 7:
            // Volume screen: three clipped views of one image; the middle one reveals setupCursor
            // * 5 pixels, so level 3 shows 15.
            g.setClip((GameCanvas2.screenWidth - 69) / 2, GameCanvas2.screenHeight / 2, 69, 16);
            drawImageAt(g, this.setupImage, (GameCanvas2.screenWidth - 69) / 2, GameCanvas2.screenHeight / 2);
            g.setClip((GameCanvas2.screenWidth - 69) / 2 + 46, GameCanvas2.screenHeight / 2, this.setupCursor * 5, 16);
            drawImageAt(g, this.setupImage, (GameCanvas2.screenWidth - 69) / 2 - 23, GameCanvas2.screenHeight / 2);
            g.setClip(0, GameCanvas2.screenHeight - 20, 15, 16);
            drawImageAt(g, this.setupImage, -92, GameCanvas2.screenHeight - 20);
            break;
         // Mode select: the text and highlight image follow the menu selection, with the two
         // character sprites at y 168.
         case 10:
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            drawImageAt(g, this.modeImages[1], 0, GameCanvas2.screenHeight - this.modeImages[1].getHeight());
            this.autoSprite.update();
            this.playSprite.update();
            switch (modeMenu.selected) {
               case 0:
                  drawWrappedText(
                     g,
                     "{5\u5267\u60c5\u6a21\u5f0f\uff1a}\u4e09\u56fd\u70fd\u70df\u71c3\u6c14\uff0c\u5982\u4f55\u653b\u57ce\u63a0\u5730\uff0c\u7edf\u4e00\u4e71\u4e16\uff0c\u4e00\u5207\u7686\u5728\u4f60\u7684\u638c\u63e1\u4e4b\u4e2d",
                     10,
                     GameCanvas2.screenHeight - (GameCanvas2.fontHeight << 2) + 11,
                     GameCanvas2.screenWidth - 20
                  );
                  drawImageAligned(g, this.modeImages[0], 0, -26, 0);
                  break;
               case 1:
                  drawWrappedText(
                     g,
                     "{5\u81ea\u7531\u6a21\u5f0f\uff1a}\u81ea\u7531\u9009\u62e9\u89d2\u8272\u548c\u5bf9\u624b\uff0c \u6bcf\u4e2a\u6b66\u5c06\u90fd\u6709\u81ea\u5df1\u7684\u7279\u6b8a\u6280\u80fd",
                     10,
                     GameCanvas2.screenHeight - (GameCanvas2.fontHeight << 2) + 11,
                     GameCanvas2.screenWidth - 20
                  );
                  drawImageAligned(g, this.modeImages[0], 0, -26, 2);
                  break;
               default:
                  break;
            }

            this.autoSprite.draw(g, 0, 168);
            this.playSprite.draw(g, GameCanvas2.screenWidth, 168);
            break;
         case 11:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            // On the second frame in this state the new game is started and the loading screen
            // takes over.
            if (this.loadTimer == 1) {
               state = 5;
               this.startNewGame();
            }

            this.loadTimer++;
            this.drawLoadingBar(g, 0, 100, "\u52a0\u8f7d\u8d44\u6e90\u4e2d:");
            break;
         case 12: {
            drawImageAt(g, this.mapImage, (GameCanvas2.screenWidth - this.mapImage.getWidth()) >> 1, (GameCanvas2.screenHeight - this.mapImage.getHeight()) >> 1);
            this.mapPointSprite.update();
            // A confirmed yes/no popup on the map starts the tutorial; any other answer only
            // clears the popup.
            if (popupResult > 0 && popupText != null) {
               if (popupResult == 1) {
                  this.startTutorial();
                  LandlordGame.gameMode = 2;
                  popupText = null;
                  return;
               }

               popupText = null;
            }

            // While the intro scrolls, menuIndex holds a y position, so it is set to 0 for marker
            // drawing and restored afterwards.
            int savedIndex = menuIndex;
            if (this.introActive) {
               menuIndex = 0;
            }

            // Unlocked stages play the shared animation frame; locked ones show frame 0 of
            // animation 1; the selected marker gets the highlight image on top.
            int frame = this.mapPointSprite.frameCursor;
            for (int i = 0; i < hotspotCoords.length >> 1; i++) {
               if (stageUnlocked[i]) {
                  this.mapPointSprite.frameCursor = frame;
                  this.mapPointSprite.setAnimation(0);
                  this.mapPointSprite.draw(g, hotspotCoords[i << 1], hotspotCoords[(i << 1) + 1]);
               } else {
                  this.mapPointSprite.frameCursor = 0;
                  this.mapPointSprite.setAnimation(1);
                  this.mapPointSprite.draw(g, hotspotCoords[i << 1], hotspotCoords[(i << 1) + 1]);
               }

               if (i == menuIndex) {
                  drawImageAt(
                     g,
                     this.mapPointImage,
                     hotspotCoords[i << 1] - this.mapPointImage.getWidth() / 2,
                     hotspotCoords[(i << 1) + 1] - this.mapPointImage.getHeight() / 2
                  );
               }
            }

            this.mapPointSprite.frameCursor = frame;
            this.mapPointSprite.setAnimation(0);
            drawOutlinedText(g, stageNames[menuIndex], (GameCanvas2.screenWidth - stringWidth(stageNames[menuIndex])) >> 1, 275, 0, 3077641);
            if (this.introActive) {
               // while the intro text scrolls, menuIndex holds its y position
               menuIndex = savedIndex;
               // The text rises 4 pixels per frame; once its top is above y 40 it pauses 100
               // frames before moving again.
               if (savedIndex < 40) {
                  if (this.tutorialTimer > 100) {
                     menuIndex -= 4;
                  } else {
                     this.tutorialTimer++;
                  }
               } else {
                  menuIndex -= 4;
                  this.tutorialTimer = 0;
               }

               // Only lines above screenHeight - 60 and not above the top are drawn.
               for (int i = 0; i < this.introLines.length && menuIndex + i * GameCanvas2.lineHeight <= GameCanvas2.screenHeight - 60; i++) {
                  if (menuIndex + i * GameCanvas2.lineHeight >= 0) {
                     drawOutlinedText(g, this.introLines[i], GameCanvas2.charWidth + 5, menuIndex + i * GameCanvas2.fontHeight, 0, 16776960);
                  }
               }

               // When the last line has scrolled off, the intro ends, the "new" flag is set, the
               // tutorial question is asked and the game is saved.
               if (menuIndex < -(this.introLines.length - 1) * GameCanvas2.lineHeight) {
                  menuIndex = 0;
                  this.introActive = false;
                  setFlagValue("new", 1);
                  this.introLines = null;
                  this.tutorialTimer = 0;
                  showMessage("\u662f\u5426\u8fdb\u884c\u65b0\u624b\u6559\u7a0b\uff1f");
                  saveGame();
               }

               drawOutlinedText(g, "\u8df3\u8fc7", GameCanvas2.screenWidth - stringWidth("\u8df3\u8fc7") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 16777215);
            }

            if (this.scrollActive) {
               switch (this.scrollPhase) {
                  // Slide in: speed halves each frame, from 20 the banner moves 20, 10, 5, 2 and 1
                  // to y 38, then waits.
                  case 0:
                     this.scrollY += this.scrollSpeed;
                     this.scrollSpeed >>= 1;
                     if (this.scrollSpeed <= 0) {
                        this.scrollPhase = 1;
                        this.scrollSpeed = 1;
                     }
                     break;
                  // Waiting: the stage story is shown in a framed box under the banner until run
                  // moves to phase 2 or 4.
                  case 1:
                     g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                     g.setColor(9470022);
                     g.fillRect(5, GameCanvas2.screenHeight - (GameCanvas2.lineHeight << 2) - 40, GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight << 2);
                     drawFramedBox(g, infoRectImage, 5, GameCanvas2.screenHeight - (GameCanvas2.lineHeight << 2) - 40, GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight << 2, 25, 0);
                     g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                     drawWrappedText(g, this.battleTexts[LandlordGame.stage], 15, GameCanvas2.screenHeight - (GameCanvas2.lineHeight << 2) - 30, GameCanvas2.screenWidth - 30);
                     break;
                  // Slide out: speed doubles from 1, so after ten frames the banner has moved 1023
                  // pixels up and speed 1024 reaches the 600 limit, giving phase 3 or 5.
                  case 2:
                  case 4:
                     this.scrollY -= this.scrollSpeed;
                     this.scrollSpeed <<= 1;
                     if (this.scrollSpeed >= 600) {
                        this.scrollSpeed = 0;
                        this.scrollPhase++;
                     }
                     break;
                  // After confirming, map images are dropped and the story hero picker opens.
                  case 3:
                     this.openHeroSelect(true, false, 1);
                     this.mapImage = null;
                     if (this.modeImages != null) {
                        for (int i = 0; i < this.modeImages.length; i++) {
                           this.modeImages[i] = null;
                        }
                     }

                     this.modeImages = null;
                     this.scrollActive = false;
                     break;
                  // After backing out, map resources are released and mode select reopens.
                  case 5:
                     this.mapImage = null;
                     if (this.mapPointSprite != null) {
                        this.mapPointSprite.release();
                     }

                     this.mapPointSprite = null;
                     this.mapPointImage = null;
                     this.openModeSelect(1);
                     this.scrollActive = false;
                     break;
                  default:
                     break;
               }

               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               g.setColor(9470022);
               g.fillRect(GameCanvas2.charWidth + 2, this.scrollY + 2, GameCanvas2.screenWidth - (GameCanvas2.charWidth << 1) - 4, (GameCanvas2.lineHeight << 1) - 4);
               drawFramedBox(g, infoRectImage, GameCanvas2.charWidth, this.scrollY, GameCanvas2.screenWidth - (GameCanvas2.charWidth << 1), GameCanvas2.lineHeight << 1, 25, 0);
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               drawOutlinedText(
                  g,
                  this.chapterTitles[LandlordGame.stage],
                  (GameCanvas2.screenWidth - stringWidth(this.chapterTitles[LandlordGame.stage])) >> 1,
                  this.scrollY + (GameCanvas2.lineHeight >> 1),
                  0,
                  16777215
               );
            }
            break;
         }
         // Picker with a per-step title; the hero name strip is 27 pixels per hero id, shifted so
         // the selected id's row shows through the clip.
         case 13:
            if (heroMenu != null) {
               drawMenuBackground(g, true, true);
               String title = "";
               switch (this.subState) {
                  case 0:
                     title = "{4\u73a9\u5bb6\u9009\u62e9\uff1a}";
                     break;
                  case 1:
                     title = "{4\u5de6\u8fb9\u9009\u62e9\uff1a}";
                     break;
                  case 2:
                     title = "{4\u53f3\u8fb9\u9009\u62e9\uff1a}";
                     break;
                  default:
                     break;
               }

               int left = (GameCanvas2.screenWidth - stringWidth(new StringBuffer(String.valueOf(title)).append("\u8bf8\u845b\u4eae").toString())) >> 1;
               drawWrappedText(g, title, left, 12, GameCanvas2.screenWidth - 20);
               g.setClip(left, 10, GameCanvas2.screenWidth, 25);
               drawImageAt(g, this.nameImage, left + stringWidth(title) - (GameCanvas2.charWidth << 1), 10 - 27 * parseInt(heroMenu.items[heroMenu.selected]));
               this.heroSelectSprite.update();
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               drawImageAligned(g, this.autoUiImages[0], 0, 35, 0);
               drawImageAligned(g, this.autoUiImages[0], GameCanvas2.screenWidth - this.autoUiImages[0].getWidth(), 35, 2);
               this.heroSelectSprite.visible = true;
               this.heroSelectSprite.draw(g, GameCanvas2.screenWidth >> 1, 133);
               drawImageAligned(g, this.autoUiImages[1], 0, 30, 0);
               drawImageAligned(g, this.autoUiImages[1], GameCanvas2.screenWidth - this.autoUiImages[1].getWidth(), 30, 2);
               // Skill text comes from the hero's data column 2 and the unlock text from text
               // column 3.
               Skill record = new Skill(Hero.dataReader.getInt(parseInt(heroMenu.items[heroMenu.selected]), 2));
               drawWrappedText(g, new StringBuffer("{5").append(record.title).append("\uff1a}").append(record.description).toString(), 10, 35 + this.autoUiImages[1].getHeight(), GameCanvas2.screenWidth - 20);
               drawWrappedText(
                  g,
                  new StringBuffer("{5\u89e3\u9501\u6761\u4ef6\uff1a}").append(Hero.dataReader.getText(3, parseInt(heroMenu.items[heroMenu.selected]))).toString(),
                  10,
                  35 + this.autoUiImages[1].getHeight() + (GameCanvas2.fontHeight << 1),
                  GameCanvas2.screenWidth - 60
               );
            }
            break;
         // Hero picker used for free play, stages and browsing; it matches state 13 except for the
         // title and its height.
         case 14:
            if (heroMenu != null) {
               drawMenuBackground(g, true, true);
               String title = "{4\u9009\u62e9\u6b66\u5c06\uff1a}";
               int left = (GameCanvas2.screenWidth - stringWidth(new StringBuffer(String.valueOf(title)).append("\u8bf8\u845b\u4eae").toString())) >> 1;
               drawWrappedText(g, title, left, 6, GameCanvas2.screenWidth - 20);
               g.setClip(left, 6, GameCanvas2.screenWidth, 25);
               drawImageAt(g, this.nameImage, left + stringWidth(title) - (GameCanvas2.charWidth << 1), 6 - 27 * parseInt(heroMenu.items[heroMenu.selected]));
               this.heroSelectSprite.update();
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               drawImageAligned(g, this.autoUiImages[0], 0, 35, 0);
               drawImageAligned(g, this.autoUiImages[0], GameCanvas2.screenWidth - this.autoUiImages[0].getWidth(), 35, 2);
               this.heroSelectSprite.draw(g, GameCanvas2.screenWidth >> 1, 133);
               drawImageAligned(g, this.autoUiImages[1], 0, 30, 0);
               drawImageAligned(g, this.autoUiImages[1], GameCanvas2.screenWidth - this.autoUiImages[1].getWidth(), 30, 2);
               Skill record = new Skill(Hero.dataReader.getInt(parseInt(heroMenu.items[heroMenu.selected]), 2));
               drawWrappedText(g, new StringBuffer("{5").append(record.title).append("\uff1a}").append(record.description).toString(), 10, 35 + this.autoUiImages[1].getHeight(), GameCanvas2.screenWidth - 20);
               drawWrappedText(
                  g,
                  new StringBuffer("{5\u89e3\u9501\u6761\u4ef6\uff1a}").append(Hero.dataReader.getText(3, parseInt(heroMenu.items[heroMenu.selected]))).toString(),
                  10,
                  35 + this.autoUiImages[1].getHeight() + (GameCanvas2.fontHeight << 1),
                  GameCanvas2.screenWidth - 60
               );
            }
            break;
         case 15: {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            // Banner text: once done, the previous state returns and the script resumes.
            if (this.preTextDone) {
               state = this.returnState;
               scriptWaiting = 0;
            }

            String[] lines = wrapText(this.preText, GameCanvas2.screenWidth - GameCanvas2.charWidth * 3, '\n');
            if (this.preTextShowing) {
               // The box grows 3 pixels per frame until its height passes twice the font height,
               // then is clamped there while the text scrolls up 2 pixels per frame.
               this.preTextScroll += 2;
               if (this.preTextFalling) {
                  this.preTextHeight -= 3;
                  if (this.preTextHeight < 0) {
                     this.preTextDone = true;
                     this.preTextShowing = false;
                  }
               } else {
                  this.preTextHeight += 3;
               }

               int top = (GameCanvas2.screenHeight >> 1) - this.preTextHeight - 20;
               g.setColor(16777215);
               g.fillRect(-1, top, GameCanvas2.screenWidth + 2, this.preTextHeight * 3);
               g.setClip(0, top + 3, GameCanvas2.screenWidth, this.preTextHeight * 3 - 5);
               if (this.preTextHeight > GameCanvas2.fontHeight << 1) {
                  this.preTextHeight = GameCanvas2.fontHeight << 1;
                  g.setColor(16776960);
                  for (int i = 0; i < lines.length; i++) {
                     int width = GameCanvas2.font.stringWidth(lines[i]);
                     drawOutlinedText(
                        g,
                        lines[i],
                        (GameCanvas2.screenWidth - width) >> 1,
                        top + (this.preTextHeight << 2) - GameCanvas2.fontHeight + (GameCanvas2.fontHeight + 2) * i - this.preTextScroll,
                        16575715,
                        5310036
                     );
                  }

                  // When the scroll has passed the box and all lines, the box starts shrinking and
                  // preTextDone is set once its height goes below 0.
                  if (this.preTextScroll >= this.preTextHeight * 3 + (GameCanvas2.fontHeight + 2) * lines.length) {
                     this.preTextFalling = true;
                  }
               }
            }

            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setColor(-1);
            if (!this.preTextDone) {
               g.drawString("\u8df3\u8fc7", GameCanvas2.screenWidth - ((GameCanvas2.charWidth + 2) << 1), GameCanvas2.screenHeight - GameCanvas2.fontHeight - GameCanvas2.fontHeight / 2, 0);
            }
            break;
         }
         case 16:
            switch (this.subState) {
               case 0:
                  drawMenuBackground(g, true, true);
                  drawOutlinedText(g, "\u6545\u4e8b\u52a8\u753b", (GameCanvas2.screenWidth - stringWidth("\u6545\u4e8b\u52a8\u753b")) >> 1, GameCanvas2.lineHeight >> 1, 0, 3077641);
                  storyMenu.draw(g);
                  // An ending counts as unlocked when the flag "lev" plus the selected index is
                  // above 0.
                  if (getFlagValue(new StringBuffer("lev").append(storyMenu.selected).toString()) > 0) {
                     drawOutlinedText(g, "\u5df1\u89e3\u9501", (GameCanvas2.screenWidth - stringWidth("\u5df1\u89e3\u9501")) >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 16777215);
                     break;
                  }

                  drawOutlinedText(g, "\u672a\u89e3\u9501", (GameCanvas2.screenWidth - stringWidth("\u672a\u52a8\u753b")) >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 2794480);
                  break;
               case 1:
                  LandlordGame.paintEnding(g, true);
                  break;
               default:
                  break;
            }
            break;
         case 17:
            drawMenuBackground(g, true, true);
            drawOutlinedText(g, "\u653b\u7565\u79d8\u7c4d", (GameCanvas2.screenWidth - stringWidth("\u653b\u7565\u79d8\u7c4d")) >> 1, GameCanvas2.lineHeight >> 1, 0, 3077641);
            this.cancelSprite.update();
            this.okSprite.update();
            // Guide entries drawn like the pause menu; labels are 68 by 16 cuts of the font image,
            // the right column for the selected row and the left for others.
            for (int i = 0; i < guideMenu.items.length; i++) {
               if (i == guideMenu.selected) {
                  this.okSprite.draw(g, GameCanvas2.screenWidth >> 1, ((GameCanvas2.screenHeight - 100) >> 1) + i * 33 + 22);
               } else {
                  this.cancelSprite.draw(g, GameCanvas2.screenWidth >> 1, ((GameCanvas2.screenHeight - 100) >> 1) + i * 33 + 22);
               }

               if (this.okSprite.finished) {
                  if (i == guideMenu.selected) {
                     drawImageClipped(g, this.systemFontImage, 68, i * 17, 68, 16, (GameCanvas2.screenWidth - 68) >> 1, ((GameCanvas2.screenHeight - 100) >> 1) + i * 33);
                  } else {
                     drawImageClipped(g, this.systemFontImage, 0, i * 17, 68, 16, (GameCanvas2.screenWidth - 68) >> 1, ((GameCanvas2.screenHeight - 100) >> 1) + i * 33);
                  }
               }
            }
            break;
         case 18: {
            rankView.draw(g);
            // Three columns: name, score and a title chosen from fixed score thresholds.
            int column = (GameCanvas2.screenWidth - (GameCanvas2.charWidth << 1)) / 3;
            drawOutlinedText(g, "\u59d3\u540d", GameCanvas2.charWidth, GameCanvas2.fontHeight << 1, 0, 3077641);
            drawOutlinedText(g, "\u5206\u6570", GameCanvas2.charWidth + column + 10, GameCanvas2.fontHeight << 1, 0, 3077641);
            drawOutlinedText(g, "\u58f0\u671b", 10 + (column << 1), GameCanvas2.fontHeight << 1, 0, 3077641);
            for (int row = 0; row < rankView.height_rows && row + rankView.firstRow <= rankView.lines.length - 1; row++) {
               int hero = parseInt(rankView.lines[row + rankView.firstRow]);
               int y = GameCanvas2.lineHeight * (row + 1) + 40;
               drawOutlinedText(g, Hero.dataReader.getText(0, hero), GameCanvas2.charWidth, y, 0, 16776960);
               drawOutlinedText(g, String.valueOf(heroRanking[hero]), (GameCanvas2.charWidth << 1) + column, y, 0, 16777215);
               // A score of 450 is under 500 but not 300, so the third title is shown.
               if (heroRanking[hero] < 100) {
                  drawOutlinedText(g, "\u65e0\u540d\u5c0f\u5352", 10 + (column << 1) - 5, y, 0, 15397597);
               } else if (heroRanking[hero] < 300) {
                  drawOutlinedText(g, "\u504f\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 13614814);
               } else if (heroRanking[hero] < 500) {
                  drawOutlinedText(g, "\u7834\u864f\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 11445439);
               } else if (heroRanking[hero] < 800) {
                  drawOutlinedText(g, "\u524d\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 16433298);
               } else if (heroRanking[hero] < 1000) {
                  drawOutlinedText(g, "\u864e\u7259\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 14260374);
               } else if (heroRanking[hero] < 2000) {
                  drawOutlinedText(g, "\u536b\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 15166219);
               } else if (heroRanking[hero] < 3500) {
                  drawOutlinedText(g, " \u9aa0\u9a91\u5c06\u519b ", 10 + (column << 1) - 5, y, 0, 10110472);
               } else if (heroRanking[hero] < 5000) {
                  drawOutlinedText(g, "\u5927\u5c06\u519b", 10 + (column << 1) - 5, y, 0, 3114398);
               } else {
                  drawOutlinedText(g, "\u4e00\u4ee3\u67ad\u96c4", 10 + (column << 1) - 5, y, 0, 16384768);
               }
            }
            break;
         }
         case 19:
            if (helpView != null) {
               helpView.draw(g);
            }
            break;
         case 20:
            drawMenuBackground(g, true, false);
            if (this.subState < 2) {
               String title = "{4\u9009\u62e9\u6b66\u5c06\uff1a}";
               int left = (GameCanvas2.screenWidth - stringWidth(new StringBuffer(String.valueOf(title)).append("\u8bf8\u845b\u4eae").toString())) >> 1;
               drawWrappedText(g, title, left, 12, GameCanvas2.screenWidth - 20);
               g.setClip(left, 10, GameCanvas2.screenWidth, 25);
               drawImageAt(g, this.nameImage, left + stringWidth(title), 10 - 27 * parseInt(heroMenu.items[heroMenu.selected]));
               this.heroSelectSprite.update();
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               drawImageAligned(g, this.autoUiImages[0], 0, 35, 0);
               drawImageAligned(g, this.autoUiImages[0], GameCanvas2.screenWidth - this.autoUiImages[0].getWidth(), 35, 2);
               this.heroSelectSprite.draw(g, GameCanvas2.screenWidth >> 1, 133);
               drawImageAligned(g, this.autoUiImages[1], 0, 30, 0);
               drawImageAligned(g, this.autoUiImages[1], GameCanvas2.screenWidth - this.autoUiImages[1].getWidth(), 30, 2);
               Skill record = new Skill(Hero.dataReader.getInt(parseInt(heroMenu.items[heroMenu.selected]), 2));
               drawWrappedText(g, new StringBuffer("{5").append(record.title).append("\uff1a}").append(record.description).toString(), 10, 35 + this.autoUiImages[1].getHeight(), GameCanvas2.screenWidth - 20);
               drawWrappedText(
                  g,
                  new StringBuffer("{5\u89e3\u9501\u6761\u4ef6\uff1a}").append(Hero.dataReader.getText(3, parseInt(heroMenu.items[heroMenu.selected]))).toString(),
                  10,
                  35 + this.autoUiImages[1].getHeight() + (GameCanvas2.fontHeight << 1),
                  GameCanvas2.screenWidth - 60
               );
            }

            // Tutorial: four frames after opening a popup asks for a hero; after a hero is chosen,
            // step 2 lists the skills of heroes 0 and 4.
            switch (this.subState) {
               case 0:
                  if (this.tutorialTimer < 4) {
                     this.tutorialTimer++;
                     break;
                  }

                  showPopup(-1, "\u65b0\u624b\u6559\u7a0b\u5f00\u542f\uff1a\u8bf7\u9009\u62e9\u4f60\u8981\u64cd\u7eb5\u7684\u82f1\u96c4\uff1a", 25, 0);
                  this.subState = 1;
                  this.tutorialTimer = 0;
                  break;
               case 2:
                  drawOutlinedText(g, "\u540c\u5c40\u6b66\u5c06", (GameCanvas2.screenWidth - stringWidth("\u540c\u5c40\u6b66\u5bb6")) >> 1, GameCanvas2.lineHeight >> 1, 0, 16777215);
                  drawWrappedText(
                     g,
                     "{5\u6b66\u5c06\u6709\u5404\u81ea\u6280\u80fd\uff0c\u65bd\u653e\u9636\u6bb5\u4e0d\u540c\uff0c}{7\u4e3b\u52a8\u6280\u80fd\u9700\u70b9\u51fb\u53f3\u4e0b\u89d2\u65bd\u653e}",
                     10,
                     35,
                     GameCanvas2.screenWidth - 20
                  );
                  for (int i = 0; i < 2; i++) {
                     g.setColor(0);
                     g.drawRect(5, 15 + GameCanvas2.lineHeight * 3 + i * ((GameCanvas2.lineHeight << 1) + 10), GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight << 1);
                     Skill record = new Skill(Hero.dataReader.getInt(i << 2, 2));
                     drawWrappedText(
                        g,
                        new StringBuffer("{5").append(Hero.dataReader.getText(0, i << 2)).append("} ").append(record.title).append("\uff1a").append(record.description).toString(),
                        10,
                        18 + GameCanvas2.lineHeight * 3 + i * ((GameCanvas2.lineHeight << 1) + 10),
                        GameCanvas2.screenWidth - 20
                     );
                  }
                  break;
               default:
                  break;
            }
            break;
         case 22:
            if (popupView != null) {
               popupView.draw(g);
            }
            break;
         case 25: {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            // The returned value counts line breaks, and the state ends once the scroll exceeds
            // screen height plus that many lines.
            int lineCount = drawWrappedText(g, this.creditText, GameCanvas2.charWidth << 1, GameCanvas2.screenHeight - this.creditScroll, GameCanvas2.screenWidth - GameCanvas2.charWidth * 5);
            if (GameCanvas2.firePressed) {
               this.creditScroll += 5;
            } else {
               this.creditScroll += 2;
            }

            if (this.creditScroll > GameCanvas2.screenHeight + lineCount * GameCanvas2.lineHeight) {
               state = this.returnState;
               scriptWaiting = 0;
            }
            break;
         }
         // Paused screen after hideNotify; any key resumes.
         case 29: {
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setColor(16777215);
            String prompt = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
            g.drawString(prompt, (GameCanvas2.screenWidth - GameCanvas2.font.stringWidth(prompt)) / 2, GameCanvas2.screenHeight / 2, 0);
            break;
         }
         default:
            break;
      }

      // Hero messages are shown only while a game with seats exists and no target menu is open.
      if (this.gameEngine != null && LandlordGame.seats != null && Hero.messages.size() > 0 && targetMenu == null) {
         ((MessageBox) Hero.messages.elementAt(0)).paintMessage(g);
      }

      if (MessageBox.queue.size() > 0) {
         ((MessageBox) MessageBox.queue.elementAt(0)).paintMessage(g);
      }

      // The yes/no popup is drawn over every screen except the paused one, with its text wrapped
      // to at most screenWidth - 20.
      if (state != 29 && popupText != null) {
         drawPanel(g, 5, (GameCanvas2.screenHeight - GameCanvas2.lineHeight * 3) >> 1, GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight * 3, 0);
         int width = stringWidth(popupText) > GameCanvas2.screenWidth - 20 ? GameCanvas2.screenWidth - 20 : stringWidth(popupText);
         drawWrappedText(g, popupText, (GameCanvas2.screenWidth - width) >> 1, (GameCanvas2.screenHeight - GameCanvas2.lineHeight * 3 + GameCanvas2.fontHeight) >> 1, width);
         g.setColor(0);
         g.drawString("\u786e\u5b9a", 20, ((GameCanvas2.screenHeight + GameCanvas2.lineHeight) >> 1) - 5, 0);
         g.drawString("\u53d6\u6d88", GameCanvas2.screenWidth - 20 - stringWidth("\u53d6\u6d88"), ((GameCanvas2.screenHeight + GameCanvas2.lineHeight) >> 1) - 5, 0);
      }

      this.drawTransition(g);
      if (this.overlaySprite != null) {
         this.overlaySprite.draw(g, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      }

      if (errorShown) {
         g.setColor(16744192);
         g.drawString(errorText, 1, GameCanvas2.lineHeight, 20);
      }
   }

   /**
    * Draws the lock image over locked heroes; ids from 17 up are ignored.
    */
   public static void drawLockIcon(Graphics g, int hero, int x, int y) {
      if (hero >= 17) {
         return;
      }

      if (lockImage != null && !heroUnlocked[hero]) {
         g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         drawImageAt(g, lockImage, x, y);
      }
   }

   /**
    * Draws the common menu backdrop with ok and back buttons. Without the scene images it falls
    * back to a flat colour and text buttons; hideBackButton always hides the back button.
    */
   public static void drawMenuBackground(Graphics g, boolean showBack, boolean showOk) {
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      if (sceneBgImages == null) {
         g.setColor(10121788);
         g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         if (showOk) {
            g.setColor(0);
            g.fillRect(GameCanvas2.charWidth >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight - 3, GameCanvas2.charWidth * 3, GameCanvas2.lineHeight);
            drawOutlinedText(g, "\u786e\u5b9a", GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight - 3, 0, 16777215);
         }

         if (showBack && !hideBackButton) {
            g.setColor(0);
            g.fillRect(GameCanvas2.screenWidth - stringWidth("\u8fd4\u56de") - GameCanvas2.charWidth - (GameCanvas2.charWidth >> 1), GameCanvas2.screenHeight - GameCanvas2.lineHeight - 3, GameCanvas2.charWidth * 3, GameCanvas2.lineHeight);
            drawOutlinedText(g, "\u8fd4\u56de", GameCanvas2.screenWidth - stringWidth("\u8fd4\u56de") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight - 3, 0, 16777215);
         }

         return;
      }

      drawImageAt(g, sceneBgImages[0], 0, 0);
      if (showOk) {
         // Button cuts from the second image: the back button is its left 24 by 23 pixels and ok
         // the 23 by 23 pixels from x 24, at the bottom corners.
         drawImageClipped(g, sceneBgImages[1], 24, 0, 23, 23, GameCanvas2.screenWidth - 23, GameCanvas2.screenHeight - 23);
      }

      if (showBack && !hideBackButton) {
         drawImageClipped(g, sceneBgImages[1], 0, 0, 24, 23, 0, GameCanvas2.screenHeight - 23);
      }
   }

   /**
    * Scroll indicator: a knob on a track image at the right edge. total of 1 or less draws
    * nothing, and the last position snaps the knob to the track's bottom.
    */
   public static void drawProgressBar(Graphics g, int position, int total) {
      if (total <= 1) {
         return;
      }

      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      g.drawImage(barImages[0], GameCanvas2.screenWidth - barImages[0].getWidth(), GameCanvas2.lineHeight + 15, 0);
      int step = 0;
      if (total > 0) {
         // Step per position: track height minus 14 minus knob height, divided by total; for a
         // 200-pixel track, 20-pixel knob and 10 positions that is 16 pixels.
         step = (barImages[0].getHeight() - 14 - barImages[1].getHeight()) / total;
      }

      if (position == total) {
         drawImageAt(g, barImages[1], GameCanvas2.screenWidth - barImages[0].getWidth() + 1, GameCanvas2.lineHeight + 8 + barImages[0].getHeight() - barImages[1].getHeight());
      } else {
         drawImageAt(g, barImages[1], GameCanvas2.screenWidth - barImages[0].getWidth() + 1, GameCanvas2.lineHeight + 23 + position * step);
      }

      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Linear search of chainedCommands; a command parsed as -1 is never chained.
    */
   private boolean isChainedCommand(int command) {
      for (int i = 0; i < this.chainedCommands.length; i++) {
         if (command == this.chainedCommands[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Main loop on its own thread. It waits until 120 ms have passed since the previous tick, then
    * runs script lines, the script timer and the stored key, repaints synchronously, and repeats
    * until running is false. On exit it hands a fixed URL to platformRequest and destroys the
    * MIDlet.
    */
   public final void run() {
      long lastTick = 0L;
      while (running) {
         if ((loopCount & 15L) == 0L) {
            System.gc();
         }

         Thread.yield();
         // Busy-waits with yields; the first test also ends the wait if the clock has gone back
         // below lastTick. On the first pass lastTick is 0, so there is no wait.
         while (System.currentTimeMillis() >= lastTick && System.currentTimeMillis() < lastTick + 120L) {
            Thread.yield();
         }

         lastTick = System.currentTimeMillis();
         if (introFrames > 0) {
            introFrames--;
         }

         this.runScript();
         // The timer counts down once per tick; reaching zero clears scriptWaiting and runs the
         // script immediately.
         if (this.scriptTimerActive && this.scriptTimer > 0) {
            this.scriptTimer--;
            if (this.scriptTimer <= 0) {
               this.scriptTimerActive = false;
               this.scriptTimer = 0;
               scriptWaiting = 0;
               this.runScript();
            }
         }

         if (keyPending) {
            int key = pendingKey;
            // A purchase question takes priority: confirm opens the purchase view and key 7
            // declines; other keys leave it pending.
            if (pendingPurchase >= 0) {
               if (isConfirmKey(key)) {
                  openPurchase(pendingPurchase);
                  popupResult = 1;
                  pendingPurchase = -1;
                  popupText = null;
               } else if (key == 7) {
                  popupResult = 2;
                  pendingPurchase = -1;
                  popupText = null;
               }
            } else if (state != 29 && popupText != null) {
               switch (key) {
                  case 5:
                  case 6:
                  case KEY_NUM5:
                     popupResult = 1;
                     break;
                  case 7:
                     popupResult = 2;
                     break;
                  default:
                     break;
               }

               if (this.gameEngine != null) {
                  this.gameEngine.busy = false;
               }
            } else {
               stateSwitch:
               switch (state) {
                  case -1:
                     if (key != 7 && key != 6 && key != 5 && key != KEY_NUM5) {
                        break;
                     }

                     switch (key) {
                        case 6:
                           musicEnabled = true;
                           break;
                        case 7:
                           musicEnabled = false;
                           break;
                        default:
                           break;
                     }

                     state = 0;
                     this.logoIndex = 0;
                     this.logoTicks = 0;
                     // Logo images are loaded through createImage, without the "/image" prefix and
                     // the image decoding used elsewhere.
                     if (this.logoImages == null) {
                        this.logoImages = new Image[this.logoFrames];
                        for (int i = 0; i < this.logoImages.length; i++) {
                           this.logoImages[i] = createImage(new StringBuffer("/logo").append(i).append(".png").toString());
                        }
                     }
                     break;
                  // Main menu: the first key only sets inputReady; keys 1, 2, keypad 2 and keypad
                  // 8 are ignored; a false return from handleKey also ends the handling.
                  case 1:
                     if (mainMenu != null && this.inputReady) {
                        if (key == 1 || key == 2 || key == KEY_NUM2 || key == KEY_NUM8) {
                           break;
                        }

                        if (!mainMenu.handleKey(key)) {
                           if (!this.inputReady) {
                              this.inputReady = !this.inputReady;
                           }
                           break;
                        }
                     }

                     // Restarts the menu sprite for the newly selected entry, except animation 7.
                     if (mainMenu != null && this.mainMenuSprite != null && this.mainMenuSprite.animIndex != 7) {
                        this.mainMenuSprite.frameCursor = 0;
                     }

                     this.inputReady = true;
                     break;
                  case 2:
                     // Key 6 opens the pause menu only while LandlordGame.phase is 5; otherwise
                     // keys go to the target menu or the engine.
                     if (key == 6 && LandlordGame.phase == 5) {
                        pauseMenu = new Menu((GameCanvas2.screenWidth - stringWidth("\u7ee7\u7eed\u6e38\u620f")) >> 1, ((GameCanvas2.screenHeight - 100) >> 1) - 12, null, pauseMenuItems, 0);
                        pauseMenu.visible = false;
                        pauseMenu.cancelOnBack = false;
                        pauseMenu.height_spacing = 33;
                        state = 3;
                        if (this.cancelSprite == null) {
                           this.cancelSprite = new Sprite("/systemMenu_cancel.png", "/systemMenu.act", 1);
                        }

                        if (this.okSprite == null) {
                           this.okSprite = new Sprite("/systemMenu_ok.png", "/systemMenu.act", 1);
                        }

                        this.cancelSprite.loopFrame = 21;
                        this.cancelSprite.setAnimation(0);
                        this.cancelSprite.frameCursor = 0;
                        this.cancelSprite.frameDelay = 1;
                        this.cancelSprite.finished = false;
                        this.okSprite.loopFrame = 21;
                        this.okSprite.setAnimation(0);
                        this.okSprite.frameCursor = 0;
                        this.okSprite.frameDelay = 1;
                        this.okSprite.finished = false;
                        break;
                     }

                     if (targetMenu != null) {
                        targetMenu.handleKey(key);
                        break;
                     }

                     this.gameEngine.keyPressed(key);
                     break;
                  // A false return from the pause menu's handleKey closes it and resumes play.
                  case 3:
                     if (pauseMenu != null && !pauseMenu.handleKey(key)) {
                        subMenu = null;
                        pauseMenu = null;
                        state = 2;
                        this.setupImage = null;
                     }
                     break;
                  case 6:
                     if (aboutView != null && !aboutView.handleKey(key)) {
                        state = aboutView.nextState;
                        aboutView = null;
                        this.playMusic("/b1.mid");
                     }
                     break;
                  case 7:
                     switch (key) {
                        case 3:
                        case KEY_NUM4:
                           this.setupCursor--;
                           if (this.setupCursor < 0) {
                              this.setupCursor = 5;
                           }
                           break;
                        case 4:
                        case KEY_NUM6:
                           this.setupCursor++;
                           if (this.setupCursor > 5) {
                              this.setupCursor = 0;
                           }
                           break;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                           // Confirming level 0 turns music off; any other level turns it on if
                           // needed and sets the volume to the level.
                           if (this.setupCursor == 0) {
                              musicEnabled = false;
                              bgmPlayer.stop();
                              this.currentMusic = null;
                           } else {
                              if (!musicEnabled) {
                                 musicEnabled = true;
                                 this.playMusic("/b1.mid");
                              }

                              bgmPlayer.setVolume(this.setupCursor);
                           }

                           this.setupImage = null;
                           state = this.returnState;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 10:
                     // Mode select only reacts to left, right, confirm and key 7; the rest are
                     // dropped before reaching the menu.
                     if (key != 3 && key != 4 && key != KEY_NUM4 && key != KEY_NUM6 && key != 5 && key != 6 && key != KEY_NUM5 && key != 7) {
                        break;
                     }

                     // Leaving mode select goes back to the main menu and frees the mode and scene
                     // images.
                     if (modeMenu != null && !modeMenu.handleKey(key)) {
                        state = modeMenu.nextState;
                        this.initMainMenu();
                        if (this.modeImages != null) {
                           for (int i = 0; i < this.modeImages.length; i++) {
                              this.modeImages[i] = null;
                           }
                        }

                        this.modeImages = null;
                        if (sceneBgImages != null) {
                           for (int i = 0; i < sceneBgImages.length; i++) {
                              sceneBgImages[i] = null;
                           }
                        }

                        sceneBgImages = null;
                     }

                     if (modeMenu != null) {
                        if (modeMenu.selected == 0) {
                           this.autoSprite.setAnimation(1);
                           this.autoSprite.frameCursor = 0;
                           this.playSprite.setAnimation(0);
                           this.playSprite.frameCursor = 0;
                           break;
                        }

                        if (modeMenu.selected == 1) {
                           this.playSprite.setAnimation(1);
                           this.playSprite.frameCursor = 0;
                           this.autoSprite.setAnimation(0);
                           this.autoSprite.frameCursor = 0;
                        }
                     }
                     break;
                  case 12:
                     switch (this.subState) {
                        case 0:
                           // During the intro only key 7 acts, ending it the same way as when it
                           // finishes scrolling.
                           if (this.introActive) {
                              if (key == 7) {
                                 menuIndex = 0;
                                 this.introLines = null;
                                 this.introActive = false;
                                 setFlagValue("new", 1);
                                 this.tutorialTimer = 0;
                                 showMessage("\u662f\u5426\u8fdb\u884c\u65b0\u624b\u6559\u7a0b\uff1f");
                                 saveGame();
                              }
                              break;
                           }

                           // Fixed neighbour moves between the five markers; from stage 4, key 2
                           // or keypad 8 jumps to stage 1.
                           switch (menuIndex) {
                              case 0:
                                 if (key == 3 || key == KEY_NUM4) {
                                    menuIndex++;
                                 } else if (key == 2 || key == KEY_NUM8) {
                                    menuIndex += 2;
                                 } else if (key == 4 || key == KEY_NUM6) {
                                    menuIndex++;
                                 } else if (key == 1 || key == KEY_NUM2) {
                                    menuIndex--;
                                 }
                                 break;
                              case 1:
                                 if (key == 3 || key == KEY_NUM4) {
                                    menuIndex--;
                                 } else if (key == 2 || key == KEY_NUM8) {
                                    menuIndex += 2;
                                 } else if (key == 4 || key == KEY_NUM6) {
                                    menuIndex--;
                                 } else if (key == 1 || key == KEY_NUM2) {
                                    menuIndex -= 2;
                                 }
                                 break;
                              case 2:
                                 if (key == 3 || key == KEY_NUM4) {
                                    menuIndex++;
                                 } else if (key == 2 || key == KEY_NUM8) {
                                    menuIndex += 2;
                                 } else if (key == 4 || key == KEY_NUM6) {
                                    menuIndex++;
                                 } else if (key == 1 || key == KEY_NUM2) {
                                    menuIndex -= 2;
                                 }
                                 break;
                              case 3:
                                 if (key == 3 || key == KEY_NUM4) {
                                    menuIndex--;
                                 } else if (key == 2 || key == KEY_NUM8) {
                                    menuIndex++;
                                 } else if (key == 4 || key == KEY_NUM6) {
                                    menuIndex--;
                                 } else if (key == 1 || key == KEY_NUM2) {
                                    menuIndex -= 2;
                                 }
                                 break;
                              case 4:
                                 if (key == 3 || key == KEY_NUM4) {
                                    menuIndex--;
                                 } else if (key == 2 || key == KEY_NUM8) {
                                    menuIndex = 1;
                                 } else if (key == 4 || key == KEY_NUM6) {
                                    menuIndex -= 2;
                                 } else if (key == 1 || key == KEY_NUM2) {
                                    menuIndex--;
                                 }
                                 break;
                              default:
                                 break;
                           }

                           // Out-of-range results wrap, for example -1 becomes the last stage and
                           // one past the last becomes 0.
                           if (!this.introActive) {
                              if (menuIndex > LandlordGame.stageHeroes.length - 1) {
                                 menuIndex = 0;
                              } else if (menuIndex < 0) {
                                 menuIndex = LandlordGame.stageHeroes.length - 1;
                              }
                           }

                           // Only 5 or keypad 5 selects a stage; key 7 goes back to mode select.
                           if (key != KEY_NUM5 && key != 5) {
                              if (key == 7) {
                                 this.openModeSelect(1);
                              }
                              break;
                           }

                           // An unlocked stage starts the banner at speed 20; a locked one asks to
                           // buy it with item id (index + 1) * 11, so stage 1 uses 22.
                           if (stageUnlocked[menuIndex]) {
                              if (infoRectImage == null) {
                                 infoRectImage = loadImage("/inforect.png");
                              }

                              LandlordGame.stage = menuIndex;
                              this.scrollActive = true;
                              this.scrollSpeed = 20;
                              this.scrollPhase = 0;
                              this.scrollY = 0;
                              this.subState = 1;
                              break;
                           }

                           showMessage("\u6b64\u5173\u5361\u5e76\u672a\u89e3\u9501\uff0c\u662f\u5426\u4ed8\u8d39\u89e3\u9501\uff1f");
                           pendingPurchase = (menuIndex + 1) * 11;
                           break;
                        case 1:
                           // In the banner, confirm resets the round counters and slides it out
                           // toward the hero picker; key 7 slides it out back to mode select.
                           if (key != KEY_NUM5 && key != 5) {
                              if (key == 7) {
                                 this.scrollPhase = 4;
                              }
                              break;
                           }

                           this.scrollPhase = 2;
                           this.subState = 2;
                           LandlordGame.roundLimit = 0;
                           LandlordGame.roundsPlayed = 0;
                           LandlordGame.roundsWon = 0;
                           LandlordGame.outcome = 0;
                           LandlordGame.turnSeat = -1;
                           LandlordGame.lordSeat = -1;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 14:
                     // Keys count only after the scroll animation reaches its last frame, so a new
                     // move cannot start mid-animation.
                     if (heroMenu != null && this.heroSelectSprite.frameCursor == this.heroSelectSprite.frameCount - 1 && this.inputReady) {
                        if (key == 1 || key == KEY_NUM2 || key == 2 || key == KEY_NUM8) {
                           break;
                        }

                        if (key == 3 || key == KEY_NUM4) {
                           this.heroSelectSprite.setAnimation(1);
                           this.updateHeroPreview(false);
                           this.heroSelectSprite.frameCursor = 0;
                        } else if (key == 4 || key == KEY_NUM6) {
                           this.heroSelectSprite.setAnimation(0);
                           this.updateHeroPreview(true);
                           this.heroSelectSprite.frameCursor = 0;
                        }

                        // A false return from handleKey closes the picker. Free play and browsing
                        // return to the saved state (reopening mode select for 10); story mode
                        // returns to the map when the saved state is 12.
                        if (!heroMenu.handleKey(key)) {
                           hideBackButton = false;
                           heroSelectLocked = false;
                           switch (LandlordGame.gameMode) {
                              case 0:
                              case 2:
                                 state = heroMenu.nextState;
                                 heroMenu = null;
                                 if (this.heroSelectSprite != null) {
                                    this.heroSelectSprite.release();
                                 }

                                 if (state == 10) {
                                    this.playMusic("/b1.mid");
                                 }

                                 lockImage = null;
                                 this.heroSelectSprite = null;
                                 this.autoUiImages = null;
                                 this.nameImage = null;
                                 if (state == 10) {
                                    this.openModeSelect(1);
                                 }
                                 break stateSwitch;
                              case 1:
                                 state = heroMenu.nextState;
                                 heroMenu = null;
                                 if (this.heroSelectSprite != null) {
                                    this.heroSelectSprite.release();
                                 }

                                 this.heroSelectSprite = null;
                                 this.autoUiImages = null;
                                 this.nameImage = null;
                                 lockImage = null;
                                 if (state == 12) {
                                    this.enterMap();
                                 }

                                 if (state == 12) {
                                    this.playMusic("/b1.mid");
                                 }
                                 break stateSwitch;
                              default:
                                 break;
                           }
                        }
                     }

                     this.inputReady = true;
                     break;
                  case 16:
                     // Backing out of the story list first stops a playing ending (subState 1) and
                     // only then leaves the list.
                     if (storyMenu != null && !storyMenu.handleKey(key)) {
                        LandlordGame.releaseEndingResources();
                        if (this.subState > 0) {
                           this.subState--;
                           break;
                        }

                        state = storyMenu.nextState;
                        storyMenu = null;
                     }
                     break;
                  case 17:
                     if (guideMenu != null && !guideMenu.handleKey(key)) {
                        state = guideMenu.nextState;
                        guideMenu = null;
                        this.playMusic("/b1.mid");
                        if (sceneBgImages != null) {
                           for (int i = 0; i < sceneBgImages.length; i++) {
                              sceneBgImages[i] = null;
                           }

                           sceneBgImages = null;
                        }

                        if (barImages != null) {
                           for (int i = 0; i < barImages.length; i++) {
                              barImages[i] = null;
                           }

                           barImages = null;
                        }
                     }
                     break;
                  case 18:
                     if (rankView != null && !rankView.handleKey(key)) {
                        // Leaving the ranking returns to its saved state; the main-menu music
                        // restarts unless that state is the pause menu (3).
                        if ((state = rankView.nextState) != 3) {
                           this.playMusic("/b1.mid");
                        }

                        rankView = null;
                     }
                     break;
                  case 19:
                     if (helpView != null && !helpView.handleKey(key)) {
                        state = helpView.nextState;
                        helpView = null;
                     }
                     break;
                  // Tutorial picker: left and right scroll as in the normal picker; up and down
                  // are ignored.
                  case 20:
                     if (key != 1 && key != KEY_NUM2 && key != 2 && key != KEY_NUM8) {
                        if (key == 3 || key == KEY_NUM4) {
                           this.heroSelectSprite.setAnimation(1);
                           this.updateHeroPreview(false);
                           this.heroSelectSprite.frameCursor = 0;
                        } else if (key == 4 || key == KEY_NUM6) {
                           this.heroSelectSprite.setAnimation(0);
                           this.updateHeroPreview(true);
                           this.heroSelectSprite.frameCursor = 0;
                        }

                        if (!heroMenu.handleKey(key)) {
                           hideBackButton = false;
                           heroSelectLocked = false;
                        }
                     }
                     break;
                  case 22:
                     if (popupView != null) {
                        if (!popupView.handleKey(key)) {
                           state = popupView.nextState;
                           popupView = null;
                        }

                        // Confirm in the purchase view sends a billing message. The first branch
                        // uses the alternate code while Billing.inProgress is set; on success it
                        // saves and replaces the view text with progress counts.
                        if (isConfirmKey(key)) {
                           if (Billing.inProgress) {
                              if (Billing.send(Billing.altPortCode, Billing.altPort, false)) {
                                 Billing.inProgress = false;
                                 saveGame();
                                 showPopup(-1, "\u53d1\u9001\u6210\u529f!", 20, 0);
                                 String note;
                                 if (Billing.itemId < 20) {
                                    note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u6b66\u5c06, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
                                       .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
                                       .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
                                       .toString();
                                 } else {
                                    note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u5173\u5361, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
                                       .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
                                       .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
                                       .toString();
                                 }

                                 String withPrice = new StringBuffer(String.valueOf(note)).append("|").append(Billing.priceNote()).toString();
                                 String text = new StringBuffer(String.valueOf(withPrice)).append("|\u60a8\u5df2\u7ecf\u53d1\u9001").append(Billing.sentCount)
                                    .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(Billing.totalNeeded - Billing.sentCount)
                                    .append("\u6761\u77ed\u4fe1").toString();
                                 popupView.lines = wrapText(text, GameCanvas2.screenWidth - GameCanvas2.charWidth * 3, '|');
                              }
                              break;
                           }

                           // Main send: on success the game is saved and the view text updated
                           // with counts of messages sent and still needed.
                           if (Billing.send(Billing.portCode, Billing.port, true)) {
                              saveGame();
                              showPopup(-1, "\u53d1\u9001\u6210\u529f!", 20, 0);
                              showPopup(-1, "\u6e38\u620f\u5df2\u4fdd\u5b58!", 20, 0);
                              String note;
                              if (Billing.itemId < 20) {
                                 note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u6b66\u5c06, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
                                    .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
                                    .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
                                    .toString();
                              } else {
                                 note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u5173\u5361, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
                                    .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
                                    .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
                                    .toString();
                              }

                              String withPrice = new StringBuffer(String.valueOf(note)).append("|").append(Billing.priceNote()).toString();
                              String text = new StringBuffer(String.valueOf(withPrice)).append("|\u60a8\u5df2\u7ecf\u53d1\u9001").append(Billing.sentCount)
                                 .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(Billing.totalNeeded - Billing.sentCount)
                                 .append("\u6761\u77ed\u4fe1").toString();
                              popupView.lines = wrapText(text, GameCanvas2.screenWidth - GameCanvas2.charWidth * 3, '|');
                              // Once credits cover the item cost they are charged and the item
                              // unlocked: ids below 20 are heroes, others stage itemId / 11 - 1,
                              // so 33 unlocks stage 2 plus that stage's heroes and its ending
                              // flag.
                              if (Billing.credits >= Billing.itemCost) {
                                 Billing.credits -= Billing.itemCost;
                                 if (Billing.itemId < 20) {
                                    heroUnlocked[Billing.itemId] = true;
                                 } else {
                                    stageUnlocked[Billing.itemId / 11 - 1] = true;
                                    switch (Billing.itemId) {
                                       case 22:
                                          heroUnlocked[5] = true;
                                          heroUnlocked[12] = true;
                                          heroUnlocked[14] = true;
                                          heroUnlocked[15] = true;
                                          showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5415\u5e03\u3001\u8463\u5353\u3001\u5f20\u8fbd \u3001\u8c82\u8749!", 20, 0);
                                          setFlagValue("lev1", 1);
                                          break;
                                       case 33:
                                          heroUnlocked[4] = true;
                                          heroUnlocked[6] = true;
                                          heroUnlocked[9] = true;
                                          heroUnlocked[11] = true;
                                          heroUnlocked[13] = true;
                                          showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u8bf8\u845b\u4eae\u3001\u534e\u96c4\u3001\u8bb8\u891a\u3001\u5c0f\u4e54\u3001\u5468\u745c!", 20, 0);
                                          setFlagValue("lev2", 1);
                                          break;
                                       case 44:
                                          heroUnlocked[7] = true;
                                          heroUnlocked[8] = true;
                                          heroUnlocked[10] = true;
                                          showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5b59\u6743\u3001\u5b59\u5c1a\u9999\u3001\u590f\u4faf\u60c7!", 20, 0);
                                          setFlagValue("lev3", 1);
                                          break;
                                       case 55:
                                          heroUnlocked[16] = true;
                                          showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5b5f\u83b7!", 20, 0);
                                          setFlagValue("lev4", 1);
                                          break;
                                       default:
                                          break;
                                    }
                                 }

                                 state = popupView.nextState;
                                 popupView = null;
                                 saveGame();
                              }
                              break;
                           }

                           showPopup(-1, "\u53d1\u9001\u5931\u8d25!", 20, 0);
                        }
                     }
                     break;
                  // Any key leaves the paused state, and music resumes when enabled with a
                  // non-zero volume.
                  case 29:
                     state = (byte) pausedState;
                     if (bgmPlayer != null && musicEnabled && MusicPlayer.volume != 0) {
                        bgmPlayer.play(-1);
                        bgmPlayer.setVolume(MusicPlayer.volume);
                     }
                     break;
                  default:
                     break;
               }
            }

            // The stored key is consumed once per tick whether or not a state used it.
            keyPending = false;
            idleTicks = 0;
            keyRepeat = false;
         } else if (pendingKey != -2000) {
            if (idleTicks > 2) {
               keyRepeat = true;
            }

            idleTicks++;
         }

         frameCounter++;
         this.repaint();
         this.serviceRepaints();
         loopCount++;
      }

      // Reached only after running becomes false; the platform request may fail, and the MIDlet is
      // destroyed either way.
      String url = "http://wap.portal.example";
      try {
         gameMidlet.midlet.platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }

      gameMidlet.midlet.destroyApp(true);
      gameMidlet.midlet = null;
   }

   /**
    * Draws text with a one-pixel outline: four offset copies in outlineColor, then the text itself
    * in color. A null text draws nothing.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
      if (text == null) {
         return;
      }

      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 0);
      g.drawString(text, x + 1, y, 0);
      g.drawString(text, x, y - 1, 0);
      g.drawString(text, x, y + 1, 0);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   /**
    * Removes every delimiter from src, appending suffix where each one was; with an empty suffix
    * "a{b}" becomes "ab".
    */
   private static String joinWithSuffix(String src, char delimiter, String suffix) {
      Vector parts = new Vector();
      int sliceStart = 0;
      for (int i = 0; i < src.length(); i++) {
         if (src.charAt(i) == delimiter) {
            String slice = src.substring(sliceStart, i);
            parts.addElement(new StringBuffer(String.valueOf(slice)).append(suffix).toString());
            sliceStart = i + 1;
         }
      }

      parts.addElement(src.substring(sliceStart, src.length()));
      String result = new String();
      for (int i = 0; i < parts.size(); i++) {
         result = new StringBuffer(String.valueOf(result)).append((String) parts.elementAt(i)).toString();
      }

      parts.removeAllElements();
      return result;
   }

   // "{n" starts a span coloured with textColors[n], "}" ends it
   public static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth) {
      // A width of 0 or less means the screen width minus two character widths.
      if (maxWidth <= 0) {
         maxWidth = GameCanvas2.screenWidth - (GameCanvas2.charWidth << 1);
      }

      // Lines break at half a character inside maxWidth, leaving room for the character that
      // crosses it.
      int limit = maxWidth - (GameCanvas2.charWidth >> 1);
      Vector markers = new Vector();
      if (text == null) {
         return 0;
      }

      // Markup is parsed only when the text differs from the previous call; the shared static
      // charBuf and colorTable are then reused as they are.
      if (!lastWrapText.equals(text)) {
         lastWrapText = text;
         for (int i = 0; i < markerChars.length; i++) {
            lastWrapText.indexOf(markerChars[i]);
         }

         charBuf = text.toCharArray();
         colorTable = new int[charBuf.length + 1];
         for (int i = 0; i < colorTable.length; i++) {
            colorTable[i] = -1;
         }

         for (int i = 0; i < charBuf.length; i++) {
            if (charBuf[i] == markerChars[0] || charBuf[i] == markerChars[1]) {
               int colorIndex = -1;
               int digit;
               // A digit after '{' picks the colour and is replaced by '#' so it is stripped with
               // the braces.
               if (charBuf[i] == markerChars[0] && (digit = charBuf[i + 1] - 48) >= 0 && digit <= 9) {
                  colorIndex = digit;
                  charBuf[i + 1] = markerChars[2];
               }

               markers.addElement(new int[]{i, colorIndex});
            }
         }

         // Maps each span from marker positions to positions in the stripped text. For
         // "{5abc}def": open 0, close 5, start 0 - 0 - 1 + 1 = 0, end 0 + 5 - 0 - 1 - 1 = 3, so
         // "abc" gets textColors[5].
         int digits = 0;
         for (int i = 0; i < markers.size(); i += 2) {
            int[] open = (int[]) markers.elementAt(i);
            int[] close = (int[]) markers.elementAt(i + 1);
            int hasDigit = 0;
            if (open[1] >= 0 && open[1] <= 9) {
               hasDigit = 1;
               digits++;
            }

            // Earlier markers (i of them) and digits before this one shift the start left;
            // hasDigit cancels the count of this span's own digit.
            int start = open[0] - i - digits + hasDigit;
            int end = start + close[0] - open[0] - 1 - hasDigit;
            for (int k = start; k < end; k++) {
               if (open[1] >= 0) {
                  colorTable[k] = textColors[open[1]];
               } else {
                  colorTable[k] = textColors[0];
               }
            }
         }

         String stripped = new String(charBuf);
         for (int i = 0; i < markerChars.length; i++) {
            stripped = joinWithSuffix(stripped, markerChars[i], "");
         }

         charBuf = stripped.toCharArray();
      }

      // A sentinel after the last character forces the final run to be drawn.
      colorTable[charBuf.length] = -100;
      int line = 0;
      StringBuffer buffer = new StringBuffer();
      int color = colorTable[0];
      int offsetX = 0;
      for (int i = 0; i < charBuf.length; i++) {
         boolean newLine = false;
         // Newline, tab and backslash end the line and are not drawn.
         if (charBuf[i] != '\n' && charBuf[i] != '\t' && charBuf[i] != '\\') {
            buffer.append(charBuf[i]);
            int width = offsetX + stringWidth(buffer.toString());
            // Characters collect while the next one has the same colour and the width stays under
            // the limit; a colour change draws the run and continues on the same line.
            if (color == colorTable[i + 1]) {
               if (width < limit) {
                  continue;
               }

               newLine = true;
            }
         } else {
            newLine = true;
         }

         // Characters outside any span (-1) are drawn in colour 0.
         if (color != -1) {
            g.setColor(color);
            g.drawString(buffer.toString(), x + offsetX, y + line * GameCanvas2.fontHeight, 0);
         } else {
            g.setColor(0);
            g.drawString(buffer.toString(), x + offsetX, y + line * GameCanvas2.fontHeight, 0);
         }

         offsetX += stringWidth(buffer.toString());
         buffer = new StringBuffer();
         color = colorTable[i + 1];
         if (newLine) {
            line++;
            offsetX = 0;
         }
      }

      // Returns the number of line breaks, so a text fitting on one line returns 0.
      return line;
   }

   /**
    * Draws the loading tip and a percentage label; done is scaled to the screen width minus 20 and
    * clamped to that width.
    */
   private void drawLoadingBar(Graphics g, int done, int total, String label) {
      int full = GameCanvas2.screenWidth - 20;
      // For a 240-pixel screen, full is 220; 30 of 60 fills 110, which is 50 percent.
      int filled = done * full / total;
      if (filled > full) {
         filled = full;
      }

      if (this.tipLines != null) {
         g.setColor(16777215);
         for (int i = 0; i < this.tipLines.length; i++) {
            g.drawString(this.tipLines[i], (GameCanvas2.screenWidth - stringWidth(this.tipLines[i])) / 2, GameCanvas2.screenHeight / 2 + GameCanvas2.fontHeight * i, 0);
         }
      }

      if (label != null) {
         // Reaching 100 percent starts an opening wipe.
         int percent = filled * 100 / full;
         if (percent == 100) {
            this.setTransition(2, 2);
         }

         // "{ " has no digit, so the percentage is drawn in textColors[0].
         String text = new StringBuffer(String.valueOf(label)).append("{ ").append(percent).append("%}").toString();
         drawWrappedText(g, text, GameCanvas2.screenWidth - stringWidth(text), GameCanvas2.screenHeight - GameCanvas2.lineHeight, GameCanvas2.screenWidth);
      }
   }

   /**
    * Draws the source rectangle at (srcX, srcY) of width by height to (x, y) by clipping and
    * offsetting the whole image, then restores the full-screen clip.
    */
   public static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Draws a whole image with a drawRegion transform: 0 none, 1 mirrored and turned 180 degrees, 2
    * mirrored, 3 turned 180, 5 turned 90 and 6 turned 270 degrees, anchored top-left.
    */
   public static void drawImageAligned(Graphics g, Image image, int x, int y, int transform) {
      drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform, false);
   }

   /**
    * Draws image at x, y top-left; a null image is skipped.
    */
   public static void drawImageAt(Graphics g, Image image, int x, int y) {
      if (image != null) {
         g.drawImage(image, x, y, 0);
      }
   }

   /**
    * Draws a region starting at srcX on row 0 with a transform, and draws nothing when the sizes
    * exceed the image.
    */
   private static void drawTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, boolean flag) {
      if (image != null && width - srcX <= image.getWidth() && height <= image.getHeight()) {
         g.drawRegion(image, srcX, 0, width, height, transform, x, y, 0);
      }
   }

   /**
    * Checked region draw with transform; regions outside the image or with negative offsets are
    * skipped, and drawing errors are printed.
    */
   public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
      if (image != null && width - srcX <= image.getWidth() && height - srcY <= image.getHeight() && srcX >= 0 && srcY >= 0) {
         try {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Draws digits from a strip of 9-pixel cells, one clipped cell per character, placed 9 pixels
    * apart.
    */
   public static void drawDigitString(Graphics g, Image image, String digits, int x, int y, int unused) {
      if (image == null) {
         return;
      }

      for (int i = 0; i < digits.length(); i++) {
         // A one-character string's hashCode is its character code, so '1' (49) gives cell 0 and
         // '3' cell 2; '+', '-', '*' and '/' are mapped to cells 5 to 8.
         int hashCode = digits.substring(i, i + 1).hashCode();
         int cellX = i * 9 + x;
         int cell = hashCode - 49;
         if (hashCode == 43) {
            cell = 5;
         }

         if (hashCode == 45) {
            cell = 6;
         }

         if (hashCode == 42) {
            cell = 7;
         }

         if (hashCode == 47) {
            cell = 8;
         }

         g.setClip(cellX, y, 9, image.getHeight());
         drawImageAt(g, image, cellX - cell * 9, y);
      }

      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Draws a border from a strip in three equal columns: corner, horizontal edge and vertical
    * edge. tile is the piece size; edges repeat between the corners and the corners come last.
    */
   private static void drawFramedBox(Graphics g, Image image, int x, int y, int width, int height, int tile, int unused) {
      g.setClip(x - 1, y - 1, width + 2, height + 2);
      // Boxes under 50 pixels high use half their height as tile, and narrow boxes at most half
      // their width.
      if (height < 50) {
         tile = height >> 1;
      }

      if (width < tile << 1) {
         tile = width >> 1 > tile ? tile : width >> 1;
      }

      // Length between the corners, or 0 when the corners overlap; for tile 25, width 200 and
      // height 80 that gives 150 and 30, so 7 columns and 2 rows of edge pieces are drawn.
      int innerHeight = height - (tile << 1) > tile ? height - (tile << 1) : (height - (tile << 1) <= 0 ? 0 : tile);
      int innerWidth = width - (tile << 1) > tile ? width - (tile << 1) : (width - (tile << 1) <= 0 ? 0 : tile);
      int rows = innerHeight / tile;
      int columns = innerWidth / tile;
      for (int i = 0; i <= rows; i++) {
         g.setClip(x - 1, y - 1, width + 2, height + 2);
         g.clipRect(x + 2 - (tile >> 1), y + tile + i * tile, tile, tile);
         drawTransformed(g, image, 2 * image.getWidth() / 3, 0, tile, tile, x + 2 - (tile >> 1), y + tile + i * tile, 0, false);
         g.setClip(x - 1, y - 1, width + 2, height + 2);
         g.clipRect(x + width - 3 - (tile >> 1), y + tile + i * tile, tile, tile);
         drawTransformed(g, image, 2 * image.getWidth() / 3, 0, tile, tile, x + width - 3 - (tile >> 1), y + tile + i * tile, 2, false);
      }

      for (int i = 0; i <= columns; i++) {
         g.setClip(x - 1, y - 1, width + 2, height + 2);
         g.clipRect(x + tile + i * tile, y + 2 - (tile >> 1), tile, tile);
         drawTransformed(g, image, image.getWidth() / 3, 0, tile, tile, x + tile + i * tile, y + 2 - (tile >> 1), 0, false);
         g.setClip(x - 1, y - 1, width + 2, height + 2);
         g.clipRect(x + tile + i * tile, y + height - 2 - (tile >> 1), tile, tile);
         drawTransformed(g, image, image.getWidth() / 3, 0, tile, tile, x + tile + i * tile, y + height - 2 - (tile >> 1), 3, false);
      }

      g.setClip(x - 1, y - 1, width + 2, height + 2);
      g.clipRect(x, y, tile, tile);
      g.drawImage(image, x, y, 0);
      g.setClip(x - 1, y - 1, width + 2, height + 2);
      g.clipRect(x + width - tile, y, tile, tile);
      drawTransformed(g, image, 0, 0, tile, tile, x + width - tile, y, 2, false);
      g.setClip(x - 1, y - 1, width + 2, height + 2);
      g.clipRect(x, y + height - tile, tile, tile);
      drawTransformed(g, image, 0, 0, tile, tile, x, y + height - tile, 6, false);
      g.setClip(x - 1, y - 1, width + 2, height + 2);
      g.clipRect(x + width - tile, y + height - tile, tile, tile);
      drawTransformed(g, image, 0, 0, tile, tile, x + width - tile, y + height - tile, 7, false);
   }

   /**
    * Framed white panel from the frame images: fill, repeated edges rotated 270 and 90 for the
    * sides, plain and flipped for top and bottom, then the four corners. Nothing is drawn when the
    * corner image is missing.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
      if (frameImages[0] == null) {
         return;
      }

      Image[] frames = frameImages;
      int cornerWidth = frames[0].getWidth();
      int cornerHeight = frames[0].getHeight();
      g.setColor(16777215);
      g.fillRect(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
      int edgeWidth = frames[1].getWidth();
      int edgeHeight = frames[1].getHeight();
      g.setClip(x, y + cornerWidth, width, height - (cornerWidth << 1));
      // Side edges are clipped between the top and bottom corners; the loop covers height / edge
      // width + 1 pieces.
      for (int i = 0; i < height / edgeWidth + 1; i++) {
         drawImageAligned(g, frames[1], x, y + edgeWidth * i, 6);
         drawImageAligned(g, frames[1], x + width - edgeHeight, y + edgeWidth * i, 5);
      }

      g.setClip(x + cornerWidth, y, width - (cornerWidth << 1), height);
      for (int i = 0; i < width / edgeWidth + 1; i++) {
         drawImageAligned(g, frames[1], x + edgeWidth * i, y, 0);
         drawImageAligned(g, frames[1], x + edgeWidth * i, y + height - edgeHeight, 1);
      }

      g.setClip(x, y, width, height);
      drawImageAligned(g, frames[0], x, y, 0);
      drawImageAligned(g, frames[0], x + width - cornerWidth, y, 2);
      drawImageAligned(g, frames[0], x, y + height - cornerWidth, 1);
      drawImageAligned(g, frames[0], x + width - cornerWidth, y + height - cornerWidth, 3);
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Same construction as drawPanel with a fixed fill colour and side edges pulled one pixel
    * outward; used by dialogs and the target picker.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      if (frameImages == null) {
         return;
      }

      g.setColor(16510670);
      g.fillRect(x + 3, y + 5, width - 6, height - 9);
      int cornerWidth = frameImages[0].getWidth();
      int cornerHeight = frameImages[0].getHeight();
      int edgeWidth = frameImages[1].getWidth();
      int edgeHeight = frameImages[1].getHeight();
      g.setClip(x, y + cornerHeight, width, height - (cornerHeight << 1));
      for (int i = 0; i < height / edgeWidth + 1; i++) {
         drawImageAligned(g, frameImages[1], x - 1, y + edgeWidth * i, 6);
         drawImageAligned(g, frameImages[1], x + width - edgeHeight + 1, y + edgeWidth * i, 5);
      }

      g.setClip(x + cornerWidth, y, width - (cornerWidth << 1), height);
      for (int i = 0; i < width / edgeWidth + 1; i++) {
         drawImageAligned(g, frameImages[1], x + edgeWidth * i, y, 0);
         drawImageAligned(g, frameImages[1], x + edgeWidth * i, y + height - edgeHeight, 1);
      }

      g.setClip(x, y, width, height);
      drawImageAligned(g, frameImages[0], x, y, 0);
      drawImageAligned(g, frameImages[0], x + width - cornerWidth, y, 2);
      drawImageAligned(g, frameImages[0], x, y + height - cornerHeight, 1);
      drawImageAligned(g, frameImages[0], x + width - cornerWidth, y + height - cornerHeight, 3);
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Resets every flag, loads the save if there is one, and starts the intro text when the "new"
    * flag is still 0.
    */
   private void startNewGame() {
      this.savedFlag = false;
      for (int i = 0; i < flagVars.size(); i++) {
         FlagVar flag = (FlagVar) flagVars.elementAt(i);
         flag.value = 0;
         flag.savedValue = 0;
      }

      // A loaded save drops the main menu and its sprite; otherwise they are kept.
      this.savedFlag = loadGame();
      if (this.savedFlag) {
         if (this.mainMenuSprite != null) {
            this.mainMenuSprite.release();
            this.mainMenuSprite = null;
         }

         mainMenu = null;
      }

      this.scriptPos = 0;
      menuIndex = 0;
      if (getFlagValue("new") == 0) {
         this.introActive = true;
         if (this.introLines == null) {
            int width = GameCanvas2.screenWidth - GameCanvas2.charWidth * 3;
            this.introLines = wrapText(
               "\u8bdd\u8bf4\u5929\u4e0b\u5927\u52bf\uff0c\u5206\u4e45\u5fc5\u5408\uff0c\u5408\u4e45\u5fc5\u5206\u3002\u4e1c\u6c49\u672b\u5e74\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u5404\u5730\u4e49\u519b\u7eb7\u7eb7\u5f00\u6218\uff0c\u9891\u7e41\u6218\u4e89\u9677\u4eba\u6c11\u751f\u6d3b\u4e8e\u6c34\u706b\u4e4b\u4e2d\u3002\u5982\u4f55\u987a\u5e94\u5386\u53f2\u6f6e\u6d41\uff0c\u5b8c\u6210\u82f1\u96c4\u9738\u4e1a\uff0c\u4e00\u7edf\u4e09\u56fd\uff1f\u53c8\u80fd\u591f\u514d\u5f97\u751f\u7075\u6d82\u70ad\uff0c\u9ece\u6c11\u53d7\u82e6\uff1f\u4e00\u5207\u7686\u5728\u4f60\u7684\u638c\u63e1\u4e4b\u4e2d\uff01",
               width,
               '\n'
            );
         }

         // The intro starts one line above the bottom of the screen, stored in menuIndex.
         menuIndex = GameCanvas2.screenHeight - GameCanvas2.lineHeight;
      }
   }

   /**
    * Receives choices from every menu and dispatches on which menu it is; most branches load
    * images for the next screen, switch state and start music.
    */
   public final void menuSelected(Menu menu, int index) {
      if (menu.equals(mainMenu)) {
         switch (index) {
            case 0:
               // Start: mode select returns to the current state, the main menu is freed, and
               // startNewGame loads the save.
               this.openModeSelect(-1);
               if (this.mainMenuSprite != null) {
                  this.mainMenuSprite.release();
                  this.mainMenuSprite = null;
               }

               mainMenu = null;
               this.startNewGame();
               return;
            // Guide: loads its images and button sprites, restarts their opening animation, and
            // remembers the return state.
            case 1:
               if (this.systemFontImage == null) {
                  this.systemFontImage = loadImage("/systemFont.png");
               }

               if (this.cancelSprite == null) {
                  this.cancelSprite = new Sprite("/systemMenu_cancel.png", "/systemMenu.act", 1);
               }

               if (this.okSprite == null) {
                  this.okSprite = new Sprite("/systemMenu_ok.png", "/systemMenu.act", 1);
               }

               if (sceneBgImages == null) {
                  sceneBgImages = new Image[2];
                  sceneBgImages[0] = loadImage("/scence_bg.png");
                  sceneBgImages[1] = loadImage("/scence_ok.png");
               }

               if (guideMenu == null) {
                  guideMenu = new Menu(0, 0, "\u4e3b\u83dc\u5355", guideItems, 1);
                  guideMenu.canWrap = false;
                  guideMenu.cancelOnBack = false;
                  guideMenu.shadowed = false;
                  guideMenu.height_spacing = 25;
                  guideMenu.y = GameCanvas2.screenHeight - 45;
                  guideMenu.visible = true;
                  guideMenu.nextState = 1;
               }

               this.cancelSprite.loopFrame = 21;
               this.cancelSprite.setAnimation(0);
               this.cancelSprite.frameCursor = 0;
               this.cancelSprite.frameDelay = 1;
               this.cancelSprite.finished = false;
               this.okSprite.loopFrame = 21;
               this.okSprite.setAnimation(0);
               this.okSprite.frameCursor = 0;
               this.okSprite.frameDelay = 1;
               this.okSprite.finished = false;
               this.returnState = state;
               state = 17;
               this.playMusic("/b3.mid");
               return;
            // Ranking from the main menu returns to state 1.
            case 2:
               rankView = new TextView("\u82f1\u96c4\u699c", buildRankingList(), 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
               rankView.nextState = 1;
               rankView.drawLines = false;
               state = 18;
               if (sceneBgImages == null) {
                  sceneBgImages = new Image[2];
                  sceneBgImages[0] = loadImage("/scence_bg.png");
                  sceneBgImages[1] = loadImage("/scence_ok.png");
               }

               if (barImages == null) {
                  barImages = new Image[2];
                  barImages[0] = loadImage("/barImg0.png");
                  barImages[1] = loadImage("/barImg1.png");
               }

               this.playMusic("/b3.mid");
               return;
            // Volume setup starts at level 1 and returns to the main menu.
            case 3:
               this.returnState = state;
               state = 7;
               this.setupCursor = 1;
               if (this.setupImage == null) {
                  this.setupImage = loadImage("/setup.png");
               }
               return;
            // About text comes from a resource and returns to state 1 when closed.
            case 4: {
               String about = readText("/about.ms");
               aboutView = new TextView("\u5173\u4e8e", about, 0, 40, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
               aboutView.nextState = 1;
               state = 6;
               this.playMusic("/b3.mid");
               if (sceneBgImages == null) {
                  sceneBgImages = new Image[2];
                  sceneBgImages[0] = loadImage("/scence_bg.png");
                  sceneBgImages[1] = loadImage("/scence_ok.png");
               }

               if (barImages == null) {
                  barImages = new Image[2];
                  barImages[0] = loadImage("/barImg0.png");
                  barImages[1] = loadImage("/barImg1.png");
               }
               return;
            }
            case 5:
               this.playMusic("/b5.mid");
               mainMenu = null;
               gameMidlet.midlet.exitGame();
               return;
            case 6:
               running = false;
               break;
            default:
               break;
         }

         return;
      }

      if (menu.equals(null)) {
         switch (index) {
            case 0:
               if (getFlagValue("st") != 0) {
                  saveGame();
                  showPopup(-1, "\u4fdd\u5b58\u5b8c\u6bd5!", 10, 0);
                  return;
               }

               showPopup(-1, "\u65e0\u6cd5\u4fdd\u5b58!", 10, 0);
               return;
            case 1:
               this.returnState = state;
               state = 7;
               return;
            case 2:
               this.returnToMainMenu();
               return;
            default:
               return;
         }
      }

      if (menu.equals(pauseMenu)) {
         switch (index) {
            case 0:
               subMenu = null;
               pauseMenu = null;
               state = 2;
               return;
            // Hero browsing from the pause menu is locked (view only) and returns to the game
            // state.
            case 1:
               this.openHeroSelect(false, true, 2);
               hideBackButton = true;
               subMenu = null;
               pauseMenu = null;
               heroMenu.nextState = 2;
               return;
            case 2:
               rankView = new TextView("\u82f1\u96c4\u699c", buildRankingList(), 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
               rankView.nextState = state;
               rankView.drawLines = false;
               state = 18;
               if (sceneBgImages == null) {
                  sceneBgImages = new Image[2];
                  sceneBgImages[0] = loadImage("/scence_bg.png");
                  sceneBgImages[1] = loadImage("/scence_ok.png");
               }

               if (barImages == null) {
                  barImages = new Image[2];
                  barImages[0] = loadImage("/barImg0.png");
                  barImages[1] = loadImage("/barImg1.png");
                  return;
               }
               break;
            // Quit to mode select: saves, resets and unloads the engine, releases all three seats,
            // and plays the menu music.
            case 3:
               saveGame();
               this.gameEngine.resetGame();
               this.openModeSelect(1);
               subMenu = null;
               pauseMenu = null;
               this.gameEngine.unloadGame();
               if (LandlordGame.seats != null) {
                  for (int i = 0; i < LandlordGame.seats.length; i++) {
                     LandlordGame.seats[i].release();
                     LandlordGame.seats[i] = null;
                  }
               }

               this.playMusic("/b1.mid");
               return;
            default:
               return;
         }
      } else {
         if (menu.equals(modeMenu)) {
            switch (index) {
               // Index 0 starts story mode on the map; index 1 starts free play in the hero
               // picker.
               case 0:
                  modeMenu = null;
                  LandlordGame.gameMode = 1;
                  this.enterMap();
                  mainMenuBg = null;
                  mainMenu = null;
                  if (this.mainMenuSprite != null) {
                     this.mainMenuSprite.release();
                  }

                  this.mainMenuSprite = null;
                  return;
               case 1:
                  this.openHeroSelect(true, false, 0);
                  mainMenuBg = null;
                  mainMenu = null;
                  if (this.mainMenuSprite != null) {
                     this.mainMenuSprite.release();
                  }

                  this.mainMenuSprite = null;
                  if (this.modeImages != null) {
                     for (int i = 0; i < this.modeImages.length; i++) {
                        this.modeImages[i] = null;
                     }
                  }

                  this.modeImages = null;
                  LandlordGame.gameMode = 0;
                  return;
               default:
                  return;
            }
         }

         if (menu.equals(heroMenu)) {
            // Locked pickers (browsing) ignore selection.
            if (heroSelectLocked) {
               return;
            }

            switch (heroMenu.mode) {
               // Free play: only unlocked heroes start a game; a locked one asks to buy it, using
               // the selected menu position as the item id.
               case 0: {
                  int hero = parseInt(heroMenu.items[index]);
                  if (heroUnlocked[hero]) {
                     LandlordGame.assignHero(1, hero);
                     // pick two random opponents different from the player
                     do {
                        if (LandlordGame.seats[0] == null) {
                           int pick;
                           // Opponents are drawn with randomRange(0, 17), giving 0 to 16, and
                           // redrawn until they differ from the player and each other; unlock
                           // state is not checked.
                           if ((pick = randomRange(0, heroUnlocked.length)) != hero) {
                              LandlordGame.assignHero(0, pick);
                           }
                        } else {
                           int pick;
                           if (LandlordGame.seats[2] == null && (pick = randomRange(0, heroUnlocked.length)) != hero && pick != LandlordGame.seats[0].heroIndex) {
                              LandlordGame.assignHero(2, pick);
                           }
                        }
                     } while (LandlordGame.seats[0] == null || LandlordGame.seats[2] == null);

                     if (this.heroSelectSprite != null) {
                        this.heroSelectSprite.release();
                     }

                     this.heroSelectSprite = null;
                     this.autoUiImages = null;
                     lockImage = null;
                     this.nameImage = null;
                     this.loadStageScript();
                     LandlordGame.startStage(-1, -1);
                     return;
                  }

                  showMessage("\u6b64\u82f1\u96c4\u672a\u89e3\u9501!\uff0c\u662f\u5426\u4ed8\u8d39\u89e3\u9501\uff1f");
                  pendingPurchase = heroMenu.selected;
                  return;
               }
               // Story mode: loads the stage script and starts the stage with the chosen hero,
               // freeing picker images.
               case 1:
                  this.loadStageScript();
                  LandlordGame.startStage(LandlordGame.stage, parseInt(heroMenu.items[index]));
                  if (this.heroSelectSprite != null) {
                     this.heroSelectSprite.release();
                     this.heroSelectSprite = null;
                  }

                  heroMenu = null;
                  this.autoUiImages = null;
                  lockImage = null;
                  return;
               case 2:
                  return;
               // Tutorial: the first pick puts the hero in seat 1 and shows a popup; the next pick
               // starts the tutorial game with heroes 10 and 4 in seats 0 and 2 and autoPlay on.
               case 3: {
                  int hero = parseInt(heroMenu.items[index]);
                  switch (this.subState) {
                     case 1:
                        LandlordGame.assignHero(1, hero);
                        showPopup(
                           -1,
                           new StringBuffer("\u4f60\u9009\u62e9\u7684\u82f1\u96c4\u662f\uff1a").append(LandlordGame.seats[1].displayName)
                              .append("\n\u6280\u80fd\u4e3a\uff1a").append(LandlordGame.seats[1].skillName)
                              .append("\n\u56de\u8f66\u7ee7\u7eed\u54e6!").toString(),
                           30,
                           0
                        );
                        this.heroSelectSprite.setSeatLabels(-1, hero, -1);
                        this.subState = 2;
                        return;
                     case 2:
                        this.loadStageScript();
                        LandlordGame.assignHero(0, 10);
                        LandlordGame.assignHero(2, 4);
                        LandlordGame.startStage(-1, -1);
                        LandlordGame.autoPlay = true;
                        return;
                     default:
                        return;
                  }
               }
               default:
                  break;
            }

            return;
         }

         if (menu.equals(targetMenu)) {
            LandlordGame.targetSeat = (byte) parseInt(targetChoices[targetMenu.selected]);
            // Reactions: if the target's skill is 1 or 13 and unused, or skill 5 when the actor's
            // skill is 15, it takes over with a 4 in 10 chance (randomRange(0, 10) > 5) or always
            // under autoPlay, and becomes the pending action.
            if (LandlordGame.seats[LandlordGame.pendingSeat].skillIndex != 15) {
               if ((LandlordGame.seats[LandlordGame.targetSeat].skillIndex == 1 || LandlordGame.seats[LandlordGame.targetSeat].skillIndex == 13)
                  && !LandlordGame.seats[LandlordGame.targetSeat].skillUsed
                  && (LandlordGame.autoPlay || randomRange(0, 10) > 5)) {
                  LandlordGame.pendingType = LandlordGame.seats[LandlordGame.targetSeat].skillIndex;
                  LandlordGame.pendingSeat = LandlordGame.targetSeat;
                  LandlordGame.actionStep = 2;
                  targetMenu = null;
                  return;
               }
            } else if (LandlordGame.seats[LandlordGame.targetSeat].skillIndex == 5 && (LandlordGame.autoPlay || randomRange(0, 10) > 5)) {
               LandlordGame.pendingType = LandlordGame.seats[LandlordGame.targetSeat].skillIndex;
               LandlordGame.pendingSeat = LandlordGame.targetSeat;
               LandlordGame.actionStep = 2;
               targetMenu = null;
               return;
            }

            // Otherwise the pending skill is applied to the target, mostly by setting discard
            // counts; type 4 needs at least four cards in the target's hand and cancels the action
            // otherwise.
            if (LandlordGame.pendingType == 7) {
               LandlordGame.waitingForHuman = true;
               LandlordGame.discardCounts[LandlordGame.pendingSeat] = 2;
               LandlordGame.discardCounts[LandlordGame.targetSeat] = 4;
            } else if (LandlordGame.pendingType == 15) {
               this.gameEngine.restrictCount = 1;
               this.gameEngine.restrictSeat = LandlordGame.targetSeat;
            } else if (LandlordGame.pendingType == 16) {
               LandlordGame.discardCounts[LandlordGame.targetSeat] = 7;
            } else if (LandlordGame.pendingType == 0) {
               LandlordGame.waitingForHuman = true;
               LandlordGame.discardCounts[LandlordGame.pendingSeat] = 2;
            } else if (LandlordGame.pendingType == 4) {
               if (LandlordGame.players[LandlordGame.targetSeat].cardCount < 4) {
                  showPopup(
                     -1,
                     new StringBuffer(String.valueOf(LandlordGame.seats[LandlordGame.targetSeat].displayName))
                        .append("\u53ea\u52694\u5f20\u724c\uff0c\u6ca1\u529e\u6cd5\u5bf9\u5176\u4f7f\u7528\u4e86").toString(),
                     20,
                     0
                  );
                  LandlordGame.actionStep = 0;
                  return;
               }

               LandlordGame.discardCounts[LandlordGame.targetSeat] = 3;
            }

            targetMenu = null;
            return;
         }

         if (menu.equals(guideMenu)) {
            switch (index) {
               case 0: {
                  String help = readText("/help.ms");
                  helpView = new TextView("\u89c4\u5219\u8bf4\u660e", help, 0, GameCanvas2.lineHeight, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
                  helpView.nextState = state;
                  state = 19;
                  if (sceneBgImages == null) {
                     sceneBgImages = new Image[2];
                     sceneBgImages[0] = loadImage("/scence_bg.png");
                     sceneBgImages[1] = loadImage("/scence_ok.png");
                  }

                  if (barImages == null) {
                     barImages = new Image[2];
                     barImages[0] = loadImage("/barImg0.png");
                     barImages[1] = loadImage("/barImg1.png");
                  }
                  return;
               }
               // Hero browsing from the guide returns to the guide (state 17) and hides the back
               // button.
               case 1:
                  this.openHeroSelect(false, true, 2);
                  LandlordGame.gameMode = 0;
                  heroMenu.nextState = 17;
                  hideBackButton = true;
                  return;
               // Story list of five entries; state 16 with subState 0 shows the list.
               case 2: {
                  String[] stories = new String[]{"\u6843\u56ed\u7ed3\u4e49", "\u4e09\u620f\u8c82\u8749", "\u6e29\u9152\u65a9\u534e\u96c4", "\u8d64\u58c1\u4e4b\u6218", "\u5357\u86ee\u5165\u4fb5"};
                  storyMenu = new Menu(GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, "\u6545\u4e8b\u52a8\u753b", stories, 5);
                  storyMenu.canWrap = true;
                  storyMenu.cancelOnBack = true;
                  storyMenu.shadowed = true;
                  storyMenu.width = 80;
                  storyMenu.height_spacing = 35;
                  storyMenu.x = (GameCanvas2.screenWidth - storyMenu.width) >> 1;
                  storyMenu.y = (GameCanvas2.screenHeight - storyMenu.height - 50) >> 1;
                  storyMenu.visible = true;
                  storyMenu.nextState = 17;
                  state = 16;
                  this.subState = 0;
                  break;
               }
               default:
                  break;
            }

            return;
         }

         if (menu.equals(storyMenu)) {
            if (getFlagValue(new StringBuffer("lev").append(index).toString()) <= 0) {
               showPopup(-1, "\u8be5\u5173\u8fc7\u5173\u52a8\u753b\u76ee\u524d\u6ca1\u6709\u89e3\u9501", 20, 0);
               return;
            }

            // An unlocked ending starts playing only from the list view; subState 1 marks it as
            // playing.
            if (this.subState == 0) {
               this.subState = 1;
               LandlordGame.showEnding(index, 0);
            }
         }
      }
   }

   // hero ids ordered by ranking score, separated by '|'
   private static String buildRankingList() {
      // Builds a '|'-joined list of hero ids by swapping positions whenever scores[i] is below
      // heroRanking[k]; with no trailing separator, scores [2,3,1,4] give "3|1|0|2".
      int[] ids = new int[heroRanking.length];
      int[] scores = new int[heroRanking.length];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = i;
         scores[i] = heroRanking[i];
      }

      for (int i = 0; i < scores.length - 1; i++) {
         for (int k = i + 1; k < scores.length; k++) {
            if (scores[i] < heroRanking[k]) {
               int id = ids[i];
               ids[i] = ids[k];
               ids[k] = id;
               int score = scores[i];
               scores[i] = scores[k];
               scores[k] = score;
            }
         }
      }

      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < ids.length - 1; i++) {
         buffer.append(ids[i]);
         buffer.append('|');
      }

      buffer.append(ids[ids.length - 1]);
      return buffer.toString();
   }

   /**
    * Opens the stage map, loading the map images once. The selection starts at the intro position
    * or the last stage of the unlocked run from stage 0, and the banner is reset.
    */
   public final void enterMap() {
      if (this.mapImage == null) {
         this.mapImage = loadMapImage("/map.png");
      }

      if (this.mapPointImage == null) {
         this.mapPointImage = loadImage("/map_point.png");
      }

      if (this.mapPointSprite == null) {
         this.mapPointSprite = new Sprite("/map_point.png", "/map_point.act", 1);
      }

      this.mapPointSprite.frameDelay = 1;
      this.mapPointSprite.loop = true;
      this.returnState = state;
      state = 12;
      menuIndex = this.introActive ? GameCanvas2.screenHeight - GameCanvas2.lineHeight : (lastUnlockedStage() < 0 ? 0 : lastUnlockedStage());
      this.scrollActive = false;
      this.scrollPhase = 0;
      this.scrollSpeed = 0;
      this.subState = 0;
   }

   /**
    * Returns the last index of the unbroken run of unlocked stages from 0: [T,T,F,T,F] gives 1,
    * and all locked or null gives -1.
    */
   private static int lastUnlockedStage() {
      int last = -1;
      if (stageUnlocked != null) {
         for (int i = 0; i < stageUnlocked.length; i++) {
            if (!stageUnlocked[i]) {
               return last;
            }

            last = i;
         }

         return last;
      }

      return last;
   }

   /**
    * Sets up the tutorial hero picker over heroes 0, 1 and 2 with the picker images and map
    * resources, returning to mode select, and enters state 20.
    */
   private void startTutorial() {
      if (this.nameImage == null) {
         this.nameImage = loadImage("/name.png");
      }

      if (this.autoUiImages == null) {
         this.autoUiImages = new Image[2];
         for (int i = 0; i < this.autoUiImages.length; i++) {
            this.autoUiImages[i] = loadImage(new StringBuffer("/autoui").append(i).append(".png").toString());
         }
      }

      if (sceneBgImages == null) {
         sceneBgImages = new Image[2];
         sceneBgImages[0] = loadImage("/scence_bg.png");
         sceneBgImages[1] = loadImage("/scence_ok.png");
      }

      if (this.mapPointImage == null) {
         this.mapPointImage = loadImage("/map_point.png");
      }

      if (this.mapImage == null) {
         this.mapImage = loadMapImage("/map.png");
      }

      if (this.mapPointSprite == null) {
         this.mapPointSprite = new Sprite("/map_point.png", "/map_point.act", 1);
      }

      if (lockImage == null) {
         lockImage = loadImage("/lock.png");
      }

      this.mapPointSprite.frameDelay = 1;
      this.mapPointSprite.loop = true;
      String[] ids = new String[]{"0", "1", "2"};
      heroMenu = new Menu(0, 0, null, ids, 3);
      heroMenu.canWrap = false;
      heroMenu.cancelOnBack = false;
      heroMenu.shadowed = false;
      heroMenu.height_spacing = 25;
      heroMenu.visible = true;
      heroMenu.nextState = 10;
      heroMenu.mode = 3;
      this.heroSelectSprite = new Sprite("/select.png", "/select.act", 1);
      this.heroSelectSprite.loopFrame = 4;
      this.heroSelectSprite.frameCursor = 4;
      this.heroSelectSprite.frameDelay = 1;
      // Resting frame shows hero 2 on the left, 0 centred and 1 on the right.
      int part = this.heroSelectSprite.animations[this.heroSelectSprite.animIndex].frames[4];
      this.heroSelectSprite.frameParts[part].parts[0][0] = 2;
      this.heroSelectSprite.frameParts[part].parts[1][0] = 0;
      this.heroSelectSprite.frameParts[part].parts[2][0] = 1;
      state = 20;
      this.subState = 0;
      this.tutorialTimer = 0;
      LandlordGame.gameMode = 2;
      this.playMusic("/b2.mid");
   }

   /**
    * Loads the script for the chosen mode, shows the loading screen and frees mode select and map
    * resources. Free play and tutorial use "/b.ms"; story mode uses the stage number, so stage 2
    * reads "/2.ms".
    */
   private void loadStageScript() {
      this.loadTimer = 0;
      state = 5;
      this.loadIndex = -1;
      introFrames = 5;
      switch (LandlordGame.gameMode) {
         case 0:
            this.loadScript("/b.ms");
            break;
         case 1:
            this.loadScript(new StringBuffer("/").append(LandlordGame.stage).append(".ms").toString());
            break;
         case 2:
            this.loadScript("/b.ms");
            break;
         default:
            break;
      }

      if (this.modeImages != null) {
         for (int i = 0; i < this.modeImages.length; i++) {
            this.modeImages[i] = null;
         }
      }

      this.modeImages = null;
      if (this.autoSprite != null) {
         this.autoSprite.release();
      }

      this.autoSprite = null;
      if (this.playSprite != null) {
         this.playSprite.release();
      }

      this.playSprite = null;
      this.mapPointImage = null;
      if (this.mapPointSprite != null) {
         this.mapPointSprite.release();
      }

      this.mapPointSprite = null;
      if (sceneBgImages != null) {
         for (int i = 0; i < sceneBgImages.length; i++) {
            sceneBgImages[i] = null;
         }

         sceneBgImages = null;
      }
   }

   /**
    * Clears menus, scene caches and scripts, then shows the main menu.
    */
   private void returnToMainMenu() {
      subMenu = null;
      pauseMenu = null;
      resetScene();
      sceneObjects.removeAllElements();
      scriptLines.removeAllElements();
      this.startMainMenu();
   }

   /**
    * Starts a shake unless one is running; an odd step count is raised by one so the offset ends
    * at 0, so 3 steps run like 4.
    */
   public static void startShake(int steps, int strength) {
      if (shakeActive) {
         return;
      }

      shakeStrength = strength;
      shakeActive = true;
      shakeStep = 0;
      if (steps % 2 == 0) {
         shakeTarget = steps;
         return;
      }

      shakeTarget = steps + 1;
   }

   /**
    * Starts letterbox bars; the bar image is loaded only on the first call and kept for later
    * ones. Speed 0 means 4 pixels per frame, direction 0 opens from 0 and 1 closes from the
    * maximum.
    */
   public final void startCinematic(int mode, int direction, int speed, String imagePath) {
      if (this.cinematicImage == null) {
         this.cinematicImage = loadMapImage(imagePath);
      }

      this.cinematicMode = mode;
      this.barDirection = direction;
      if (speed == 0) {
         speed = 4;
      }

      this.barSpeed = speed;
      if (direction == 0) {
         this.barHeight = 0;
      }

      if (direction == 1) {
         this.barHeight = this.maxBarHeight;
      }
   }

   /**
    * Starts a striped wipe. Mode 2 opens from -slideSlices; other modes start at 0 for a positive
    * delta or at the fully open offset for a negative one. Keys are blocked until it ends.
    */
   private void setTransition(int mode, int delta) {
      this.slideMode = mode;
      this.slideDelta = delta;
      if (this.slideMode != 2) {
         if (this.slideDelta > 0) {
            this.slidePos = 0;
         }

         if (this.slideDelta < 0) {
            int slices = GameCanvas2.screenWidth / this.slideSlices;
            this.slidePos = GameCanvas2.screenWidth / slices + slices;
         }
      } else {
         this.slidePos = -this.slideSlices;
      }

      this.transitionDone = false;
   }

   /**
    * Draws black stripes and moves them by slideDelta. On a 240-pixel screen there are 16 stripes
    * of 15 pixels; mode 2 starts at width 30 - i and shrinks 2 per frame until slidePos exceeds
    * 31.
    */
   private void drawTransition(Graphics g) {
      if (this.slideMode <= 0) {
         return;
      }

      int slices = GameCanvas2.screenWidth / this.slideSlices;
      int sliceWidth = GameCanvas2.screenWidth / slices;
      int height = GameCanvas2.screenHeight;
      for (int i = 0; i < slices; i++) {
         g.setColor(0);
         int x = i * sliceWidth;
         if (this.slideMode == 2) {
            g.fillRect(x, 0, sliceWidth - this.slidePos - i, height);
         } else {
            g.fillRect(x, 0, sliceWidth - this.slidePos + i, height);
         }
      }

      this.slidePos += this.slideDelta;
      // A closing wipe that runs past 0 turns straight into an opening one.
      if (this.slideMode == 1 && this.slidePos < 0) {
         this.slidePos = 0;
         this.slideMode = 0;
         this.setTransition(2, 2);
      }

      if (this.slidePos > sliceWidth + slices) {
         this.slidePos = sliceWidth + slices;
         this.slideMode = 0;
         this.transitionDone = true;
      }
   }

   /**
    * Reads a resource fully: once to count its bytes, then again into an array of that size. A
    * missing resource is caught and returns null.
    */
   public static byte[] readResource(String path) {
      int size = 0;
      byte[] data = null;
      try {
         InputStream in = "".getClass().getResourceAsStream(path);
         while (in.read() != -1) {
            size++;
         }

         in.close();
         InputStream in2 = "".getClass().getResourceAsStream(path);
         data = new byte[size];
         in2.read(data);
         in2.close();
         return data;
      } catch (Exception e) {
         System.out.println(new StringBuffer("Error:  ").append(path).toString());
      }

      return data;
   }

   /**
    * Shows a yes/no popup with popupResult reset; the text is trimmed.
    */
   public static void showMessage(String text) {
      popupResult = 0;
      popupText = null;
      popupText = text.trim();
   }

   /**
    * Loads "/script" plus path, shows the loading screen with a random tip and appends the lines
    * to scriptLines. Only a numeric file name sets currentScript: "/2.ms" does and "/a.ms" does
    * not.
    */
   private void loadScript(String path) {
      state = 5;
      // randomRange(0, 4) already stays within 0 to 3; the clamp keeps the index valid anyway.
      this.tipIndex = randomRange(0, this.tips.length);
      if (this.tipIndex >= this.tips.length) {
         this.tipIndex = this.tips.length - 1;
      }

      String tip = this.tips[this.tipIndex];
      int width = GameCanvas2.screenWidth - 30;
      this.tipLines = wrapText(tip, width, '\n');
      this.startCommandIndex = -1;
      currentScript = null;
      int dot;
      if ((dot = path.indexOf(".")) > 1 && parseInt(path.substring(1, dot)) >= 0) {
         currentScript = path;
      }

      String[] lines;
      if ((lines = this.readScriptLines(new StringBuffer("/script").append(path).toString())) == null) {
         return;
      }

      try {
         resetInputFlags();
         // Loading while a script is under way clears it and sets scriptPos to -1, so runScript's
         // increment after the loading command lands on the new first line.
         if (this.scriptPos != 0) {
            this.scriptPos = -1;
            scriptLines.removeAllElements();
         }

         for (int i = 0; i < lines.length; i++) {
            // Records the line that starts play, for the loading bar.
            if (lines[i].equals("011")) {
               this.startCommandIndex = i;
            }

            scriptLines.addElement(lines[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // a script line is a 3-digit command followed by comma-separated arguments
   private void executeScriptLine(String line) {
      // Runs one script line. The first three characters are the command number and the rest is
      // read with getScriptArg; unknown commands do nothing.
      if (line == null || line.length() == 0) {
         return;
      }

      switch (parseInt(line.substring(0, 3))) {
         // 001: queues a dialog line and pauses the script. A numeric speaker is a hero id whose
         // name comes from the hero data; other text is the name itself and uses hero 0.
         case 1: {
            String speaker = getScriptArg(line, 1);
            int heroId;
            if ((heroId = parseInt(speaker)) == -1) {
               this.pendingName = speaker;
               heroId = 0;
            }

            String text = getScriptArg(line, 2);
            int arg3 = this.getScriptIntArg(line, 3);
            int arg4 = this.getScriptIntArg(line, 4);
            if (this.pendingName == null) {
               this.pendingName = Hero.dataReader.getText(0, heroId);
            }

            // Arguments 4 and 3 are passed in that order.
            DialogLine dialog = new DialogLine(this.pendingName, text, arg4, arg3);
            this.pendingDialogs.addElement(dialog);
            this.pendingName = null;
            scriptWaiting = 1;
            return;
         }
         // 002: timed message box with text and display time.
         case 2:
            showPopup(-1, getScriptArg(line, 1), this.getScriptIntArg(line, 2), 0);
            return;
         // 003: adds a Hero by id to the scene; arguments 2 to 4 are read but not used here.
         case 3: {
            int id = this.getScriptIntArg(line, 1);
            this.getScriptIntArg(line, 2);
            this.getScriptIntArg(line, 3);
            this.getScriptIntArg(line, 4);
            Hero hero = new Hero(id);
            sceneObjects.addElement(hero);
            return;
         }
         // 004: condition "name" op "number" with op one of <, =, > or !, tried in that order.
         // "st=1" holds when flag st is 1; a missing operator or empty condition counts as false.
         case 4: {
            String condition;
            boolean met;
            if ((condition = getScriptArg(line, 1)) != null && !condition.equals("")) {
               String[] operators = new String[]{"<", "=", ">", "!"};
               int operator = 0;
               int position = 0;
               for (int i = 0; i < operators.length; i++) {
                  if ((position = condition.indexOf(operators[i])) >= 0) {
                     operator = i;
                     break;
                  }
               }

               if (position < 0) {
                  met = false;
               } else {
                  int left = getFlagValue(condition.substring(0, position));
                  int right = parseInt(condition.substring(position + 1, condition.length()));
                  switch (operator) {
                     case 0:
                        met = left < right;
                        break;
                     case 1:
                        met = left == right;
                        break;
                     case 2:
                        met = left > right;
                        break;
                     case 3:
                        met = left != right;
                        break;
                     default:
                        met = true;
                        break;
                  }
               }
            } else {
               met = false;
            }

            // A true condition just continues; a false one skips to the next 005 line, with no
            // nesting.
            if (met) {
               return;
            }

            // skip ahead to the next command 005
            for (int pos = this.scriptPos; pos < scriptLines.size(); pos++) {
               String next = (String) scriptLines.elementAt(pos);
               if (parseInt(next.substring(0, 3)) == 5) {
                  return;
               }

               this.scriptPos++;
            }

            return;
         }
         // 006: opens the purchase view for an item id.
         case 6:
            openPurchase(this.getScriptIntArg(line, 1));
            return;
         // 007: sets an existing flag; unknown names are ignored.
         case 7:
            setFlagValue(getScriptArg(line, 1), this.getScriptIntArg(line, 2));
            return;
         // 008: defines a flag with a start value; the save record depends on these definitions.
         case 8: {
            FlagVar flag = new FlagVar();
            flag.name = getScriptArg(line, 1);
            flag.value = this.getScriptIntArg(line, 2);
            flagVars.addElement(flag);
            return;
         }
         // 009: waits the given number of ticks.
         case 9:
            this.scriptTimerActive = true;
            this.scriptTimer = this.getScriptIntArg(line, 1);
            scriptWaiting = 1;
            return;
         // 010: shows the loading screen with a new tip and resets the scene caches.
         case 10: {
            getScriptArg(line, 1);
            state = 5;
            this.tipIndex = randomRange(0, this.tips.length);
            if (this.tipIndex >= this.tips.length) {
               this.tipIndex = this.tips.length - 1;
            }

            String tip = this.tips[this.tipIndex];
            int width = GameCanvas2.screenWidth - 30;
            this.tipLines = wrapText(tip, width, '\n');
            resetScene();
            mainMenuBg = null;
            this.tipShown = false;
            return;
         }
         // 011: starts play. Keeps a numbered script as the saved one, enters state 2 and creates
         // the engine if needed.
         case 11:
            this.playMusic("/b4.mid");
            if (currentScript != null) {
               savedScript = currentScript;
            }

            introFrames = 5;
            if (this.savedFlag) {
               this.savedFlag = false;
            }

            state = 2;
            if (this.gameEngine == null) {
               this.gameEngine = new LandlordGame();
            }
            return;
         // 012: loads another script and continues there.
         case 12:
            this.loadScript(getScriptArg(line, 1));
            return;
         // 013: runs the given number of following lines in the same tick.
         case 13:
            this.scriptSkip = this.getScriptIntArg(line, 1);
            return;
         case 14:
            return;
         // 015: mode 0 removes every scene hero with the id; i-- keeps the shifted element from
         // being skipped.
         case 15: {
            int id = this.getScriptIntArg(line, 1);
            int mode = this.getScriptIntArg(line, 2);
            for (int i = 0; i < sceneObjects.size(); i++) {
               Hero hero = (Hero) sceneObjects.elementAt(i);
               if (mode == 0 && hero.heroIndex == id) {
                  sceneObjects.removeElementAt(i--);
               }
            }
            return;
         }
         // 016: ends the script.
         case 16:
            this.scriptPos = 0;
            scriptLines.removeAllElements();
            return;
         // 017: returns to the main menu.
         case 17:
            this.getScriptIntArg(line, 1);
            this.returnToMainMenu();
            return;
         // 018: heroes with status 0 or 1 are set to status 2.
         case 18:
            this.getScriptIntArg(line, 1);
            this.getScriptIntArg(line, 2);
            this.getScriptIntArg(line, 3);
            for (int i = 0; i < sceneObjects.size(); i++) {
               Hero hero = (Hero) sceneObjects.elementAt(i);
               if (hero.status == 0 || hero.status == 1) {
                  hero.status = 2;
               }
            }
            return;
         // 019: starts a wipe with mode and delta.
         case 19:
            this.setTransition(this.getScriptIntArg(line, 1), this.getScriptIntArg(line, 2));
            return;
         case 20:
            startShake(this.getScriptIntArg(line, 1), this.getScriptIntArg(line, 2));
            return;
         case 21:
            saveGame();
            return;
         // 023: shows an overlay sprite. Only the first call creates it, later ones only switch
         // animation, and an empty path removes it.
         case 23: {
            String imagePath = getScriptArg(line, 1);
            String actPath = getScriptArg(line, 2);
            int frames = this.getScriptIntArg(line, 3);
            int animation = this.getScriptIntArg(line, 4);
            if (imagePath != null && !imagePath.equals("")) {
               if (this.overlaySprite == null) {
                  this.overlaySprite = new Sprite(imagePath, actPath, frames);
               }

               this.overlaySprite.setAnimation(animation);
               return;
            }

            this.overlaySprite = null;
            break;
         }
         // 024: letterbox bars with mode, direction and speed, using "/win0.png".
         case 24:
            this.startCinematic(this.getScriptIntArg(line, 1), this.getScriptIntArg(line, 2), this.getScriptIntArg(line, 3), "/win0.png");
            return;
         // 025: overlay colour: -1 none, 0 black, 1 white, 2 red.
         case 25:
            switch (this.getScriptIntArg(line, 1)) {
               case -1:
                  this.overlayColor = -1;
                  return;
               case 0:
                  this.overlayColor = 0;
                  return;
               case 1:
                  this.overlayColor = 16777215;
                  return;
               case 2:
                  this.overlayColor = 16711680;
                  break;
               default:
                  break;
            }
            return;
         case 26:
            loadGame();
            return;
         // 027: starts an action on every scene hero with the id.
         case 27: {
            int id = this.getScriptIntArg(line, 1);
            int action = this.getScriptIntArg(line, 2);
            this.getScriptIntArg(line, 3);
            this.getScriptIntArg(line, 4);
            this.getScriptIntArg(line, 5);
            for (int i = 0; i < sceneObjects.size(); i++) {
               Hero hero = (Hero) sceneObjects.elementAt(i);
               if (hero.heroIndex == id) {
                  hero.start(action, true);
               }
            }
            return;
         }
         case 28:
            return;
         // 029: credits; backslashes become line breaks. returnState is kept when it is already
         // 25.
         case 29:
            this.creditText = getScriptArg(line, 1).replace('\\', '\n');
            this.creditScroll = 0;
            scriptWaiting = 1;
            if (this.returnState != 25) {
               this.returnState = state;
            }

            state = 25;
            return;
         // 030: turns the key block on or off.
         case 30:
            if (this.getScriptIntArg(line, 1) > 0) {
               scriptWaitFlag = true;
               return;
            }

            scriptWaitFlag = false;
            return;
         case 31: {
            int id = this.getScriptIntArg(line, 1);
            this.getScriptIntArg(line, 2);
            for (int i = 0; i < sceneObjects.size() && ((Hero) sceneObjects.elementAt(i)).heroIndex != id; i++) {
            }
            return;
         }
         // 032: stores a random value from min to max - 1 in the flag "rnd", if that flag exists.
         case 32:
            setFlagValue("rnd", randomRange(this.getScriptIntArg(line, 1), this.getScriptIntArg(line, 2)));
            return;
         case 33:
            this.playMusic(getScriptArg(line, 1));
            return;
         case 34:
            this.getScriptIntArg(line, 1);
            scriptWaiting = 1;
            return;
         // 035: shows the banner text in state 15 and waits until it has played.
         case 35:
            this.preText = getScriptArg(line, 1);
            this.preTextFalling = false;
            this.preTextScroll = 0;
            this.preTextHeight = 0;
            this.preTextShowing = true;
            scriptWaiting = 1;
            this.returnState = state;
            state = 15;
            break;
         default:
            return;
      }
   }

   /**
    * Executes the line at scriptPos when the script is not waiting, plus any lines requested by
    * 013 and following chained lines. It is synchronized because both run and keyPressed call it.
    */
   private synchronized void runScript() {
      if (scriptLines.size() > 0 && scriptWaiting == 0) {
         String line = (String) scriptLines.elementAt(this.scriptPos);
         this.executeScriptLine(line);
         this.scriptPos++;
         // Lines queued by 013 run right away, skipping indexes outside the script.
         while (this.scriptSkip > 0) {
            if (this.scriptPos >= 0 && this.scriptPos < scriptLines.size()) {
               line = (String) scriptLines.elementAt(this.scriptPos);
               this.executeScriptLine(line);
            }

            this.scriptPos++;
            this.scriptSkip--;
         }

         // After a chained command the next line always runs, and chaining goes on while each
         // executed line is chained. In the loading state only one line runs per tick, so the bar
         // advances step by step.
         if (line != null && line.length() > 0 && state != 5) {
            boolean chained = this.isChainedCommand(parseInt(line.substring(0, 3)));
            while (chained) {
               if (this.scriptPos >= 0 && this.scriptPos < scriptLines.size()) {
                  String next = (String) scriptLines.elementAt(this.scriptPos);
                  this.executeScriptLine(next);
                  chained = this.isChainedCommand(parseInt(next.substring(0, 3)));
               } else {
                  chained = false;
               }

               this.scriptPos++;
               this.scriptSkip--;
            }
         }

         // Past the end the script is cleared and scriptPos returns to 0.
         if (this.scriptPos >= scriptLines.size()) {
            this.scriptPos = 0;
            scriptLines.removeAllElements();
         }
      }
   }

   /**
    * Prepares a billing item and opens the purchase view in state 22, remembering the current
    * state. It stops early if Billing.prepare fails; a unit price above 1 uses the paid text,
    * otherwise the free text with counts.
    */
   private static void openPurchase(int item) {
      String title = "\u529f\u80fd\u4ed8\u8d39";
      Billing.inProgress = true;
      Billing.itemId = item;
      if (!Billing.prepare()) {
         return;
      }

      String text;
      if (Billing.unitPrice > 1) {
         Billing.inProgress = false;
         String note;
         if (Billing.itemId < 20) {
            note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u6b66\u5c06, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
               .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
               .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
               .toString();
         } else {
            note = new StringBuffer("\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u6fc0\u6d3b\u4e00\u4e2a\u5173\u5361, \u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c")
               .append(Billing.unitPrice).append("\u5143/\u6761\uff0c\u5171").append(Billing.totalNeeded)
               .append("\u6761\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.")
               .toString();
         }

         text = new StringBuffer(String.valueOf(note)).append("|").append(Billing.priceNote()).toString();
      } else {
         String note = new StringBuffer("\u4e3a\u4e86\u60a8\u80fd\u66f4\u597d\u7684\u4f53\u9a8c\u5230\u6e38\u620f\u7684\u7cbe\u5f69\uff0c\u6b22\u8fce\u60a8\u53d1\u9001\u514d\u8d39\u77ed\u4fe1\uff0c\u4f53\u9a8c\u6e38\u620f\u6781\u6781\u54c1\u9053\u5177\u548c\u670d\u52a1\u3002\u5ba2\u670d\u7535\u8bdd\uff1a12300000000.|")
            .append(Billing.priceNote()).toString();
         text = new StringBuffer(String.valueOf(note)).append("|\u60a8\u5df2\u7ecf\u53d1\u9001").append(Billing.credits)
            .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(Billing.totalNeeded - Billing.credits)
            .append("\u6761\u77ed\u4fe1\u3002").append("|\u672c\u6761\u514d\u8d39").toString();
         // The free variant starts the sent count from the current credits.
         Billing.sentCount = Billing.credits;
      }

      popupView = new TextView(title, text, 0, GameCanvas2.fontHeight, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 1);
      popupView.nextState = state;
      state = 22;
      if (barImages == null) {
         barImages = new Image[2];
         barImages[0] = loadImage("/barImg0.png");
         barImages[1] = loadImage("/barImg1.png");
      }
   }

   /**
    * Sets every flag with that name; it never creates one.
    */
   public static void setFlagValue(String name, int value) {
      for (int i = 0; i < flagVars.size(); i++) {
         FlagVar flag = (FlagVar) flagVars.elementAt(i);
         if (flag.name.equals(name)) {
            flag.value = value;
         }
      }
   }

   /**
    * Returns the first flag with that name, or 0 when none exists.
    */
   public static int getFlagValue(String name) {
      for (int i = 0; i < flagVars.size(); i++) {
         FlagVar flag = (FlagVar) flagVars.elementAt(i);
         if (flag.name.equals(name)) {
            return flag.value;
         }
      }

      return 0;
   }

   /**
    * Argument index counts from 1 after the command digits: for "007new,1", 1 gives "new" and 2
    * gives "1"; out of range gives null.
    */
   private static String getScriptArg(String line, int index) {
      index--;
      String[] args = wrapText(line.substring(3, line.length()), -1, ',');
      if (index >= 0 && index < args.length) {
         return args[index];
      }

      return null;
   }

   /**
    * Numeric argument; a missing one is 0 and a non-numeric one -1, following parseInt.
    */
   private int getScriptIntArg(String line, int index) {
      try {
         return parseInt(getScriptArg(line, index));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Resets the per-scene caches to empty (3 image slots, 20 animation slots) and clears scene
    * objects and the pending list.
    */
   private static void resetScene() {
      imageCount = 0;
      imageNames = null;
      images = null;
      imageNames = new String[imageCacheSize];
      images = new Image[imageCacheSize];
      animDataCount = 0;
      animDataNames = null;
      animData = null;
      animDataNames = new String[20];
      animData = new AnimationData[20];
      sceneObjects.removeAllElements();
      pendingList.removeAllElements();
   }

   /**
    * Queues a timed message box. displayTime 0 means 40 ticks; lines are wrapped to screen width
    * minus three characters, and the widest line is stored in maxWidth.
    */
   public static void showPopup(int unused, String text, int displayTime, int unused2) {
      MessageBox box = new MessageBox();
      box.anchor = -1;
      box.displayTime = displayTime;
      box.text = text.trim();
      box.speed = 2;
      box.scrollOffset = 0;
      box.kind = 0;
      if (displayTime == 0) {
         box.displayTime = 40;
      }

      int width = GameCanvas2.screenWidth - GameCanvas2.charWidth * 3;
      box.lines = wrapText(box.text, width, '\n');
      for (int i = 0; i < box.lines.length; i++) {
         int lineWidth;
         if ((lineWidth = stringWidth(box.lines[i])) > box.maxWidth) {
            box.maxWidth = lineWidth;
         }
      }

      // Every popup pauses the script while it is queued.
      scriptWaiting = 1;
      MessageBox.queue.addElement(box);
   }

   /**
    * Returns the cached image for path, loading it on first use into the next free slot; the cache
    * has imageCacheSize slots until resetScene.
    */
   public static Image getCachedImage(String path) {
      int found = -1;
      for (int i = 0; i < imageCount; i++) {
         if (path.compareTo(imageNames[i]) == 0) {
            found = i;
            break;
         }
      }

      if (found == -1) {
         imageNames[imageCount] = path;
         Image image = loadImageSafe(path);
         images[imageCount] = image;
         imageCount++;
         return image;
      }

      return images[found];
   }

   /**
    * Returns cached animation data, or reads and caches it; a missing file returns null and is not
    * cached.
    */
   public static AnimationData getAnimationData(String path) {
      for (int i = 0; i < animDataCount; i++) {
         if (path.compareTo(animDataNames[i]) == 0) {
            return animData[i];
         }
      }

      byte[] data;
      if ((data = readResource(path)) != null) {
         AnimationData anim;
         if (path.equals("/sprite/role.act")) {
            anim = new AnimationData(data, false);
         } else {
            anim = new AnimationData(data, false);
         }

         animDataNames[animDataCount] = path;
         animData[animDataCount] = anim;
         animDataCount++;
         return animData[animDataCount - 1];
      }

      return null;
   }

   /**
    * Image from the "/image" folder, or null for a null path or any load error.
    */
   public static Image loadImage(String path) {
      if (path == null) {
         return null;
      }

      return loadImageSafe(new StringBuffer("/image").append(path).toString());
   }

   /**
    * Image from the "/map" folder, with the same null handling.
    */
   public static Image loadMapImage(String path) {
      if (path == null) {
         return null;
      }

      return loadImageSafe(new StringBuffer("/map").append(path).toString());
   }

   /**
    * Loads with decodeImage; failures are printed and flagged for paint, and null is returned.
    */
   public static Image loadImageSafe(String path) {
      try {
         return decodeImage(path);
      } catch (Exception e) {
         System.out.println(new StringBuffer(String.valueOf(path)).append("!!").toString());
         errorShown = true;
         errorText = new StringBuffer(String.valueOf(path)).append(": error?").toString();
         return null;
      }
   }

   /**
    * Loads a plain image file; on error it flags the failure like loadImageSafe and returns null.
    */
   private static Image createImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println(new StringBuffer(String.valueOf(path)).append("!!").toString());
         errorShown = true;
         errorText = new StringBuffer(String.valueOf(path)).append(": error?").toString();
         return null;
      }
   }

   // stored images lack the PNG signature with the IHDR chunk head and the IEND chunk
   private static Image decodeImage(String path) {
      // Rebuilds a loadable image by writing the fixed 16-byte header, the resource bytes and the
      // 8-byte trailer into one buffer.
      InputStream in = "".getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataInputStream data = new DataInputStream(in);
      byte[] bytes = null;
      byte[] header = new byte[16];
      header[0] = -119;
      header[1] = 80;
      header[2] = 78;
      header[3] = 71;
      header[4] = 13;
      header[5] = 10;
      header[6] = 26;
      header[7] = 10;
      header[11] = 13;
      header[12] = 73;
      header[13] = 72;
      header[14] = 68;
      header[15] = 82;
      byte[] trailer = new byte[]{73, 69, 78, 68, -82, 66, 96, -126};
      try {
         // Reads as many bytes as available reports; a missing resource fails here, bytes stays
         // null and the next line throws into loadImageSafe.
         byte[] body = new byte[data.available()];
         data.read(body, 0, body.length);
         data.close();
         out.write(header);
         out.write(body);
         out.write(trailer);
         bytes = out.toByteArray();
      } catch (Exception e) {
      }

      return Image.createImage(bytes, 0, bytes.length);
   }

   /**
    * Draws the head dialog: the speaker's scene portrait sliding in, the text frame, the name
    * label and up to two text parts.
    */
   private void drawDialog(Graphics g) {
      if (this.pendingDialogs != null && this.pendingDialogs.size() != 0) {
         DialogLine line;
         if ((line = (DialogLine) this.pendingDialogs.elementAt(0)) != null) {
            ResourceReader reader = Hero.dataReader;
            String speaker = line.speaker;
            int heroIndex = -1;
            // Searches every cell of the hero text table for the speaker name; the column index
            // where it is found is the hero id.
            if (reader.table != null) {
               search:
               for (int i = 0; i < reader.table.length; i++) {
                  for (int k = 0; k < reader.table[i].length; k++) {
                     if (reader.table[i][k].equals(speaker)) {
                        heroIndex = k;
                        break search;
                     }
                  }
               }
            }

            int portraitIndex;
            if (heroIndex != -1) {
               Hero hero = null;
               for (int i = 0; i < sceneObjects.size(); i++) {
                  Hero candidate = (Hero) sceneObjects.elementAt(i);
                  if (candidate.heroIndex == heroIndex) {
                     hero = candidate;
                     break;
                  }
               }

               if (hero != null && hero.portrait != null) {
                  // Slide: the first step is half the portrait width, then it halves each frame; a
                  // 64-pixel portrait moves 32, 16, 8, 4, 2 and 1 pixels and stops.
                  if (line.slideStep == -1) {
                     line.slideStep = hero.portrait.getWidth() / 2;
                  }

                  g.drawImage(hero.portrait, line.textX, line.boxY - hero.portrait.getHeight(), 0);
                  line.textX -= line.slideStep;
                  if (line.slideStep > 0) {
                     line.slideStep /= 2;
                  }
               }

               portraitIndex = heroIndex;
            } else {
               portraitIndex = -1;
            }

            drawFrame(g, 0, line.boxY, line.boxWidth, line.boxHeight);
            int labelY = line.boxY - (GameCanvas2.fontHeight << 1);
            int labelWidth = stringWidth(line.speaker) + (GameCanvas2.charWidth << 1);
            int labelHeight = GameCanvas2.fontHeight << 1;
            // The name label goes to the right when the dialog has more than six lines and a
            // portrait hero was found, otherwise to the left.
            if (line.lineCount > 6 && portraitIndex != -1) {
               drawFrame(g, line.boxWidth - labelWidth, labelY, labelWidth, labelHeight);
               drawOutlinedText(g, line.speaker, line.boxWidth - labelWidth + GameCanvas2.charWidth, line.boxY - GameCanvas2.fontHeight - GameCanvas2.fontHeight / 2, 4911103, line.color);
            } else {
               drawFrame(g, 0, labelY, labelWidth, labelHeight);
               drawOutlinedText(g, line.speaker, 0 + GameCanvas2.charWidth, line.boxY - GameCanvas2.fontHeight - GameCanvas2.fontHeight / 2, 4911103, line.color);
            }

            // The second part is drawn only after the first is done, and drawComplete runs once
            // both are done; single-part dialogs work the same with one part.
            if (line.choiceIndex < line.parts.length - 1) {
               line.parts[line.choiceIndex].draw(g, 0 + line.offset, line.boxY + line.offset);
               if (line.parts[line.choiceIndex].done) {
                  line.parts[line.choiceIndex + 1].draw(g, 0 + line.offset, line.boxY + line.offset + GameCanvas2.fontHeight);
               }

               if (line.parts[line.choiceIndex].done && line.parts[line.choiceIndex + 1].done) {
                  line.drawComplete(g);
               }
            } else if (line.parts.length == 1) {
               line.parts[line.choiceIndex].draw(g, 0 + line.offset, line.boxY + line.offset);
               if (line.parts[line.choiceIndex].done) {
                  line.drawComplete(g);
               }
            }

            for (int i = 3; i < sceneObjects.size(); i++) {
               sceneObjects.elementAt(i);
            }
         }
      }
   }

   /**
    * Parses an integer: null or empty gives 0 and text that does not parse gives -1, so callers
    * cannot tell -1 in the data from bad text.
    */
   public static int parseInt(String text) {
      if (text != null && !text.equals("")) {
         try {
            return Integer.valueOf(text);
         } catch (Exception e) {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Wraps text at '\n' and at maxWidth.
    */
   public static String[] splitLines(String text, int maxWidth) {
      return wrapText(text, maxWidth, '\n');
   }

   /**
    * Splits text at separator, at '\n' and wherever the accumulated character width reaches
    * maxWidth. -1 means no width limit (9999) and 0 means screen width minus one character.
    */
   public static String[] wrapText(String text, int maxWidth, char separator) {
      if (maxWidth == -1) {
         maxWidth = 9999;
      }

      if (maxWidth == 0) {
         maxWidth = GameCanvas2.screenWidth - GameCanvas2.charWidth;
      }

      int start = 0;
      int width = 0;
      Vector parts = new Vector();
      // The appended separator flushes the last piece, so "ab" gives ["ab"] and "" gives one empty
      // string; a null text is taken as the word null.
      String source = new StringBuffer(String.valueOf(text)).append(separator).toString();
      for (int i = 0; i < source.length(); i++) {
         // On a width break the current character starts the next piece; a separator is dropped
         // but a '\n' that is not the separator stays at the start of the next piece.
         if ((width += GameCanvas2.font.charWidth(source.charAt(i))) >= maxWidth || source.charAt(i) == separator || source.charAt(i) == '\n') {
            parts.addElement(new String(source.substring(start, i)));
            start = i;
            if (source.charAt(i) == separator) {
               start++;
            }

            width = 0;
         }
      }

      String[] lines = new String[parts.size()];
      for (int i = 0; i < parts.size(); i++) {
         lines[i] = (String) parts.elementAt(i);
      }

      parts.removeAllElements();
      return lines;
   }

   /**
    * Returns a value from min to max - 1, using the absolute remainder of nextInt plus min; max 0
    * or an empty range gives 0.
    */
   public static int randomRange(int min, int max) {
      if (max != 0 && max - min != 0) {
         return Math.abs(GameCanvas2.random.nextInt() % (max - min)) + min;
      }

      return 0;
   }

   /**
    * Width of text in the shared font; null is 0.
    */
   public static int stringWidth(String text) {
      if (text == null) {
         return 0;
      }

      return GameCanvas2.font.stringWidth(text);
   }

   /**
    * When the display is hidden, the current state is saved, the paused state shown and music
    * stopped; returning is handled by the next key press.
    */
   public final void hideNotify() {
      if (gameMidlet.display != null && state != 29) {
         pausedState = state;
         state = 29;
         if (bgmPlayer != null) {
            bgmPlayer.stop();
         }
      }
   }

   /**
    * Nothing happens on show; the game stays paused until a key is pressed.
    */
   public final void showNotify() {
   }
}
