/*
 * Runs one table of a three-seat card game: it shuffles and deals a 54-card deck, holds a bidding
 * round for the landlord seat, which takes the three bottom cards, then runs alternating plays,
 * scoring and, in stage mode, per-stage goals, unlocks and endings. Nearly all state is static and
 * shared with GameCanvas, Hero and PlayerState. paint is the per-frame entry point: it draws the
 * table, calls update to advance a phase machine, then calls drawPhase for the deal and bidding
 * visuals. Hero skills interrupt that machine through a pending action, which update resolves step
 * by step through actionStep before normal play resumes. keyPressed and keyReleased feed input for
 * seat 1, whose hand is drawn face up along the bottom, while seats 0 and 2 play through
 * PlayerState's chooseLead and tryBeat.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LandlordGame {
   /**
    * Main state of the machine in update: 0 setup, 1 a pause that walks turnSeat once round the
    * table, 2 deal, 3 bidding, 4 bottom cards handed over, 5 play, 6 result screens.
    */
   public static int phase = 0;
   /**
    * Phase that phase 1 switches to once turnSeat has come back to cycleStartSeat; set by
    * enterPhase.
    */
   private static int nextPhase = 0;
   /**
    * Per-seat running totals used by stage mode; startStage seeds them per stage (30, 20 or 50)
    * and the stage goals in keyPressed test them against zero.
    */
   private static int[] stageScores = null;
   public static final String[][] stageHeroes = {{"0", "1", "2"}, {"0", "1", "2", "3"}, {"0", "2", "3", "5"},
         {"0", "3", "4", "6", "9", "11"}, {"0", "2", "3", "7", "8", "10"}};
   private static int subPhase = 0;
   /**
    * Speech lines picked by random rolls: indexes 0..3 go with a play (roll below 4 out of
    * randomRange(0, 20)), and indexes 4..7 are appended after a pass (roll below 8 out of
    * randomRange(4, 20)).
    */
   private static String[] taunts = {"\u5c31\u8fd9\u4e48\u70b9\u672c\u4e8b\u5417?",
         "\u5355\u67aa\u5339\u9a6c\u4e5f\u6562\u6765\u6218?", "\u770b\u6211\u7684\u6740\u624b\u950f",
         "\u54ea\u91cc\u6765\u56de\u54ea\u91cc\u53bb!", "\u770b\u4f60\u7684\u4e86!",
         "\u5389\u5bb3,\u8ba9\u4f60\u4e00\u56de", "\u54ce,\u5929\u547d\u4e0d\u53ef\u4e3a\u554a!",
         "\u80fd\u8ba9\u6211\u4e00\u4e0b\u5417?"};
   /**
    * One goal text per stage index 0..4, appended to the stage-mode result message in paintResult.
    */
   private static String[] stageGoals = {"\u5728\u4e09\u8f6e\u6e38\u620f\u4e2d\uff0c\u81f3\u5c11\u83b7\u5f972\u628a\u80dc\u5229\uff0c\u624d\u80fd\u8fc7\u5173\uff0c\u83b7\u5f97\u5144\u5f1f\u8ba4\u540c",
         "\u4e3a\u4e86\u80fd\u5f97\u5230\u8c82\u8749\uff0c\u4e00\u5b9a\u8981\u51fb\u8d25\u8463\u5353\u6216\u5415\u5e03\uff0c10\u8f6e\u5185\u4f7f\u8463\u5353\u6216\u5415\u5e03\u5176\u4e2d\u4e00\u65b9\u5206\u6570\u964d\u4f4e\u4e3a0\u3002\u65b9\u53ef\u8fc7\u5173",
         "\u8f85\u4f50\u5173\u7fbd\uff0c\u6218\u80dc\u534e\u96c4,15\u5206\u949f\u4e4b\u5185\uff0c\u4f7f\u534e\u96c4\u4f53\u529b\u753120\u964d\u4e3a0",
         "\u9009\u62e9\u4e00\u56fd\u5bf9\u6297\uff0c\u9b4f\u5bf9\u5434\uff0c\u9b4f\u5bf9\u8700\u300215\u8f6e\u4e4b\u5185\u4f7f\u5bf9\u65b9\u5206\u503c\u4ece50\u964d\u4e3a0",
         "\u572820\u8f6e\u5185\u81f3\u5c11\u80dc\u5b5f\u83b7\u4e03\u573a"};
   /**
    * Current stage index; startStage runs the stage-specific setup only when this is not -1 and
    * gameMode is 1.
    */
   public static int stage = 0;
   /**
    * Game mode: 0 adds each result to GameCanvas.heroRanking and offers continue or main menu, 1
    * runs stages with goals, 2 returns to mode selection after its first result.
    */
   public static int gameMode = 0;
   private static Image background = null;
   private static Image tableImage = null;
   private Image cardSheet = null;
   private Image cardBackLarge = null;
   private Image cardBackAlt = null;
   private Image sideCardBack = null;
   public static Image chatFrame = null;
   private static Image lordIcon = null;
   private Image lordPanel = null;
   private Image[] callImages = null;
   public Image selectorImage = null;
   private Image numberSheet = null;
   private Image[] buttonImages = null;
   /**
    * The 54 card records, refilled by shuffleDeck each round; during dealing deck[i] goes to seat
    * i % 3, and slots 51..53 stay behind as the bottom cards for the landlord.
    */
   private Card[] deck = null;
   static PlayerState[] players = null;
   static Hero[] seats = null;
   /**
    * Per-seat flags, set to false on every resetRound.
    */
   private static boolean[] seatFlags = null;
   public static final int pileX = GameCanvas2.screenWidth - 85 - 20;
   static int layoutWidth = 120;
   static int layoutHeight = 140;
   static int layoutRows = 3;
   static int cardGapWide = 10;
   static int cardGapNarrow = 12;
   /** How far a selected card is raised above the hand row (180). */
   private static int moveStep = 5;
   /**
    * Landlord of the round just finished; finishRound* copy lordSeat here before overwriting it,
    * so the result table can still mark the landlord's row.
    */
   private int previousLordSeat;
   public static int lordSeat;
   public static int turnSeat;
   /**
    * Who has passed in the current trick: -1 nobody, 0/1/2 the landlord seat that passed (that
    * seat's play method then returns -1 and its turn is skipped), 3 after seat 1 leads to an empty
    * table.
    */
   private int passState;
   /**
    * Set when seat 1 presses confirm in phase 5; update consumes it by calling playSeatOne once.
    */
   private boolean awaitingPlay;
   /**
    * Bombs played this round; settleScore doubles the stake once per bomb, and the panel shows
    * bombCount + 1 as the multiplier.
    */
   private int bombCount;
   private Hand sideBoardA;
   private Hand sideBoardB;
   /**
    * Per-slot screen positions and flags for every hand: index [1] of a primaryPos row is the y,
    * where 180 - moveStep means raised, and index [2] is a visibility flag; state counts seat 1's
    * raised cards, and selection counts bottom cards shown in the panel.
    */
   private static PositionTable table;
   /**
    * Cursor over seat 1's hand counted from the left of the screen; since slot 0 is drawn
    * rightmost, the card under the cursor is slot cardCount - 1 - handCursor (17 cards, cursor 0
    * gives slot 16).
    */
   private static int handCursor = 0;
   /**
    * Cards dealt so far; update adds 3 per step, and drawPhase gives out the three newest ones.
    */
   private int dealCount = 0;
   /**
    * Highlighted bid option, 0 (pass) to 3, while seat 1 bids.
    */
   private int bidCursor = 0;
   /**
    * Highest bid so far and the base stake of the round; a bid above 2 ends bidding at once.
    */
   private static int bidScore = 0;
   /**
    * Bidding turns taken this round; once it passes 2 and some bid stands, bidding ends.
    */
   private int callAttempts = 0;
   /**
    * Frame counter for short pauses: AI seats wait up to 5 updates before playing, and phase 6
    * waits 10 before showing the result.
    */
   private int waitTicks = 0;
   private boolean resultHidden = true;
   private static Sprite overlayAnim = null;
   private static Image resultImage = null;
   /**
    * When true, AI seats always take up a counter-skill instead of rolling for it.
    */
   public static boolean autoPlay = false;
   static int lordPanelX = 57;
   static int lordPanelY = 7;
   /**
    * Start time of stage 2, which must be cleared within 900000 ms (15 minutes); elapsedTime holds
    * the measured span for the result text.
    */
   private static long stageStartTime = 0L;
   private static long elapsedTime = 0L;
   private Random rng = new Random();
   /**
    * Game moment that skills are matched against via Hero.triggerPhase: 0 dealing, 1 after the
    * deal, 2 bidding, 3 landlord chosen, 4 play, 5 result.
    */
   private static int currentTrigger = -1;
   /**
    * Skill index of the action being resolved, or -1; applyPendingAction and steps 4..8 of update
    * switch on it.
    */
   public static int pendingType = -1;
   /**
    * Seat that cast the pending action; steps 6..8 visit every other seat and stop when they reach
    * this one.
    */
   public static int pendingSeat = -1;
   /**
    * True while update is resolving a skill; normal phase handling waits until step 9 clears it.
    */
   private static boolean pendingActive = false;
   /**
    * Queue of full-screen animations; paint plays only the head and drops it when it finishes.
    */
   private Vector animations = null;
   private Vector reserveCards = null;
   /**
    * Pauses update until seat 1 raises exactly discardCounts[1] cards and confirms; also makes
    * paint show the discard label.
    */
   public static boolean waitingForHuman = false;
   /** Score popups: {seat, score delta, x, y, frames left}. */
   private static Vector effects = null;
   /**
    * When set, settleScore doubles markSeat's total score after the round's stake is applied.
    */
   private boolean markedSeatActive = false;
   private int markSeat = 0;
   /**
    * Set by skill 14; at settlement a losing seat with skill 14 also gets a -3 score popup.
    */
   private boolean springPending = false;
   /**
    * Set by skill 1; while set, a losing seat with skill index 1 keeps its score and loss count
    * unchanged.
    */
   private boolean doubleCardLock = false;
   /**
    * True while update is doing automatic work, which hides seat 1's cursor unless a discard is
    * awaited.
    */
   public boolean busy = false;
   /**
    * Set when play opens on seat 1, so seat 1 cannot pass and must lead.
    */
   private boolean mustLead = false;
   private Image currentPointImage = null;
   /**
    * Seat that was to act when enterPhase was called; phase 1 ends when turnSeat wraps back to it.
    */
   private byte cycleStartSeat = 0;
   private static int endingKind = 0;
   private static Image endBackground = null;
   private Image[] endImages = null;
   /**
    * Key bitmasks from GameCanvas2.mapKeyCode: heldKeys gathers presses, releasedKeys collects
    * releases to clear at the end of paint, and firstKey is the first press seen since that clear.
    */
   private static int firstKey = 0;
   private static int heldKeys = 0;
   private static int releasedKeys = 0;
   /**
    * Guards the ending cinematic so one key press starts it only once.
    */
   private boolean resultShown = false;
   /**
    * Card count a skill needs, kept for the warning popup when seat 1 holds too few.
    */
   private static byte neededCardCount = 0;
   /**
    * Stage-mode round budget and counters; roundsPlayed and roundsWon rise in finishRoundWin/Lose
    * for stages 0, 1, 3 and 4 only, and stage 2 is timed instead.
    */
   public static int roundLimit = 0;
   public static int roundsPlayed = 0;
   public static int roundsWon = 0;
   /**
    * Stage result: 0 goal not reached yet, 1 failed, 2 cleared.
    */
   public static int outcome = 0;
   /**
    * Seat whose play is shown in the middle row; only 0 or 2 is stored, because seat 1's plays are
    * not copied there.
    */
   private byte lastPlayedSeat = 0;
   /**
    * Per-seat number of cards a skill makes that seat lose, give or swap; steps 6..8 of the
    * pending action act on nonzero entries.
    */
   public static int[] discardCounts = null;

   /**
    * Loads the card, pointer, panel and button images, then resetGame builds the deck, hands,
    * position table and queues. roundsWon is cleared only here and in neither reset method, so it
    * runs across rounds until a new game object is made.
    */
   public LandlordGame() {
      turnSeat = -1;
      lordSeat = -1;
      passState = -1;
      awaitingPlay = false;
      bombCount = 0;
      if(cardSheet == null) {
         cardSheet = GameCanvas.loadImage("/card.png");
      }

      if(cardBackLarge == null) {
         cardBackLarge = GameCanvas.loadImage("/card_b1.png");
      }

      if(cardBackAlt == null) {
         cardBackAlt = GameCanvas.loadImage("/card_b2.png");
      }

      if(sideCardBack == null) {
         sideCardBack = GameCanvas.loadImage("/vcard.png");
      }

      if(selectorImage == null) {
         selectorImage = GameCanvas.loadImage("/point.png");
      }

      if(chatFrame == null) {
         chatFrame = GameCanvas.loadImage("/say.png");
      }

      if(lordIcon == null) {
         lordIcon = GameCanvas.loadImage("/lord.png");
      }

      if(lordPanel == null) {
         lordPanel = GameCanvas.loadImage("/lordCard.png");
      }

      if(currentPointImage == null) {
         currentPointImage = GameCanvas.loadImage("/currentpoint.png");
      }

      if(numberSheet == null) {
         numberSheet = GameCanvas.loadImage("/num.png");
      }

      if(buttonImages == null) {
         buttonImages = new Image[2];
         buttonImages[0] = GameCanvas.loadImage("/gamebutton.png");
         buttonImages[1] = GameCanvas.loadImage("/gamebuttonfont.png");
      }

      roundsWon = 0;
      this.resetGame();
   }

   /**
    * Seats the heroes and seeds scores for a game. Each existing player's won, losses, score and
    * wins is zeroed, so totals carry between rounds but not between stages. In stage mode, stage
    * stageIndex sets fixed opponents, starting scores and roundLimit. Otherwise a random scene is
    * picked, loaded only if no image is held yet. resetRound then clears the per-round flags.
    */
   public static void startStage(int stageIndex, int heroIndex) {
      if(seats == null) {
         seats = new Hero[3];
      }

      if(players == null) {
         players = new PlayerState[3];

         for(int seat = 0; seat < players.length; ++seat) {
            players[seat] = new PlayerState();
         }
      } else {
         for(int seat = 0; seat < players.length; ++seat) {
            players[seat].won = false;
            players[seat].prevWon = false;
            players[seat].losses = 0;
            players[seat].score = 0;
            players[seat].wins = 0;
         }
      }

      // Stage mode loads the background and table images for the stage and zeroes stageScores
      // before the per-stage values below are set.
      if(stage != -1 && gameMode == 1) {
         stage = stageIndex;
         background = null;
         tableImage = null;
         background = GameCanvas.loadMapImage("/bg" + stage + ".png");
         tableImage = GameCanvas.loadMapImage("/table" + stage + ".png");
         if(stageScores == null) {
            stageScores = new int[3];
         }

         for(int seat = 0; seat < 3; ++seat) {
            stageScores[seat] = 0;
         }

         switch(stage) {
         case 0:
            // Stage 0 seats heroes 0, 1 and 2 around the table with the chosen hero in seat 1;
            // heroIndex 0 gives (1, 0, 2), 1 gives (0, 1, 2) and any other gives (1, 2, 0).
            if(heroIndex == 0) {
               assignHero(0, 1);
               assignHero(1, 0);
               assignHero(2, 2);
            } else if(heroIndex == 1) {
               assignHero(0, 0);
               assignHero(1, 1);
               assignHero(2, 2);
            } else {
               assignHero(0, 1);
               assignHero(1, 2);
               assignHero(2, 0);
            }

            roundLimit = 3;
            break;
         case 1:
            // Stage 1 seats heroes 12 and 15 against the player with 30 points each; the goal test
            // in keyPressed clears the stage when either of those totals reaches 0 within 10
            // rounds.
            assignHero(0, 12);
            stageScores[0] = 30;
            assignHero(2, 15);
            stageScores[2] = 30;
            assignHero(1, heroIndex);
            roundLimit = 10;
            break;
         case 2:
            assignHero(0, 1);
            assignHero(2, 13);
            stageScores[2] = 20;
            assignHero(1, heroIndex);
            // Stage 2 is timed, not counted: roundLimit 0 makes the result text report elapsed
            // minutes instead of rounds left.
            stageStartTime = System.currentTimeMillis();
            roundLimit = 0;
            break;
         case 3:
            // Stage 3 picks the two opponents from the chosen hero: 3 or 6 face hero 9 plus the
            // other of 3/6, and 0, 4, 9 or 11 face hero 3 plus a paired hero. Any other index
            // leaves seats 0 and 2 as they were.
            if(heroIndex == 3 || heroIndex == 6) {
               assignHero(0, 9);
               if(heroIndex == 3) {
                  assignHero(2, 6);
               } else {
                  assignHero(2, 3);
               }
            } else if(heroIndex == 0 || heroIndex == 4 || heroIndex == 9 || heroIndex == 11) {
               assignHero(0, 3);
               switch(heroIndex) {
               case 0:
                  assignHero(2, 4);
                  break;
               case 4:
                  assignHero(2, 0);
                  break;
               case 9:
                  assignHero(2, 11);
                  break;
               case 11:
                  assignHero(2, 9);
                  break;
               default:
                  break;
               }
            }

            stageScores[0] = 50;
            assignHero(1, heroIndex);
            // Both opponents' running scores are raised to at least 50 so the stage starts from
            // that floor.
            if(players[0].score < 50) {
               players[0].score = 50;
            }

            if(players[2].score < 50) {
               players[2].score = 50;
            }

            roundLimit = 15;
            break;
         case 4:
            // Stage 4 always puts hero 16 in seat 2 and picks seat 0 from the chosen hero; the
            // goal is seat 2 reaching 7 losses within 20 rounds.
            if(heroIndex == 0 || heroIndex == 2 || heroIndex == 1) {
               if(heroIndex == 0) {
                  assignHero(0, 2);
               } else {
                  assignHero(0, 0);
               }
            } else if(heroIndex != 8 && heroIndex != 10) {
               if(heroIndex == 3) {
                  assignHero(0, 7);
               } else {
                  assignHero(0, 3);
               }
            } else if(heroIndex == 8) {
               assignHero(0, 10);
            } else {
               assignHero(0, 8);
            }

            assignHero(1, heroIndex);
            assignHero(2, 16);
            roundLimit = 20;
            break;
         default:
            break;
         }
      } else {
         // Outside stage mode a random scene index from GameCanvas.randomRange(0, 4) selects
         // matching bg and table images; images already loaded are kept.
         int sceneIndex = GameCanvas.randomRange(0, 4);
         if(background == null) {
            background = GameCanvas.loadMapImage("/bg" + sceneIndex + ".png");
         }

         if(tableImage == null) {
            tableImage = GameCanvas.loadMapImage("/table" + sceneIndex + ".png");
         }
      }

      resetRound();
   }

   /**
    * Clears everything that must not leak into the next deal: outcome, phase, bid, skill trigger,
    * any pending action and the human wait, and re-arms each seat's one-per-round skill.
    */
   private static void resetRound() {
      outcome = 0;
      phase = 0;
      subPhase = 0;
      bidScore = 0;
      currentTrigger = -1;
      waitingForHuman = false;
      pendingType = -1;
      pendingSeat = -1;
      pendingActive = false;
      autoPlay = false;

      for(int seat = 0; seat < seats.length; ++seat) {
         seats[seat].skillUsed = false;
         Hero.messages.removeAllElements();
      }

      if(seatFlags == null) {
         seatFlags = new boolean[3];
      }

      for(int seat = 0; seat < seats.length; ++seat) {
         seatFlags[seat] = false;
      }

   }

   /**
    * Replaces the hero in one seat and disposes the old one, creating the seat and player arrays
    * on first use. Seat 0 uses animation 0 and seat 2 animation 1, and seat 1 gets none because
    * paint never draws seat 1's hero.
    */
   public static void assignHero(int seat, int heroIndex) {
      if(seats == null) {
         seats = new Hero[3];
      }

      if(players == null) {
         players = new PlayerState[3];

         for(int k = 0; k < players.length; ++k) {
            players[k] = new PlayerState();
         }
      }

      switch(seat) {
      case 0:
         if(seats[0] != null) {
            seats[0].dispose();
         }

         seats[0] = null;
         seats[0] = new Hero(heroIndex);
         seats[0].setAnimation(0);
         break;
      case 1:
         if(seats[1] != null) {
            seats[1].dispose();
         }

         seats[1] = null;
         seats[1] = new Hero(heroIndex);
         break;
      case 2:
         if(seats[2] != null) {
            seats[2].dispose();
         }

         seats[2] = null;
         seats[2] = new Hero(heroIndex);
         seats[2].setAnimation(1);
         break;
      default:
         break;
      }

      // Rewinds the hero's frame cursor so its animation starts from the first frame.
      seats[seat].frameCursor = 0;
   }

   /**
    * Returns the table to a clean deal: fresh discard counts, a new PositionTable and a new
    * 54-card deck, emptied queues for flying, pending and reserve cards and score popups, and no
    * restriction. Each PlayerState is reset through its own reset(). Player totals are then
    * whatever reset() leaves them as.
    */
   public final void resetGame() {
      passState = -1;
      discardCounts = new int[3];
      awaitingPlay = false;
      pendingActive = false;
      bombCount = 0;
      if(sideBoardA == null) {
         sideBoardA = new Hand();
      }

      if(sideBoardB == null) {
         sideBoardB = new Hand();
      }

      if(players == null) {
         players = new PlayerState[3];
      }

      for(int seat = 0; seat < 3; ++seat) {
         if(players[seat] == null) {
            players[seat] = new PlayerState();
         }

         players[seat].reset();
      }

      table = null;
      if(table == null) {
         table = new PositionTable();
      }

      deck = null;
      if(deck == null) {
         deck = new Card[54];

         for(int k = 0; k < deck.length; ++k) {
            deck[k] = new Card();
         }
      }

      flyingCards = null;
      if(flyingCards == null) {
         flyingCards = new Vector();
      }

      flyingCards.removeAllElements();
      // A timer of -1 keeps the flying-card display from counting down until discardFromSeat or
      // collectSelected sets it to 30.
      cardFlyTimer = -1;
      nextPhase = 0;
      resetRound();
      if(reserveCards == null) {
         reserveCards = new Vector();
      }

      reserveCards.removeAllElements();
      if(pendingCards == null) {
         pendingCards = new Vector();
      }

      pendingCards.removeAllElements();
      if(flyingCards == null) {
         flyingCards = new Vector();
      }

      flyingCards.removeAllElements();
      if(effects == null) {
         effects = new Vector();
      }

      table.reset();
      effects.removeAllElements();
      markedSeatActive = false;
      restrictCount = 0;
      restrictSeat = 0;
   }

   /**
    * Readies seat 1's hand row and the bottom-card flags for a new deal. On the first round
    * lordSeat is -1 and a random seat is chosen; afterwards finishRound* has left there the seat
    * that went out first, and that seat opens the bidding as turnSeat.
    */
   private void prepareRound() {
      table.hudSlots[2] = 1;

      for(int k = 0; k < 3; ++k) {
         table.gridPos[k][2] = 0;
      }

      if(lordSeat == -1) {
         lordSeat = GameCanvas.randomRange(0, 3);
      }

      turnSeat = lordSeat;
      bombCount = 0;
      springPending = false;
      markedSeatActive = false;
      doubleCardLock = false;
      dealCount = 0;
   }

   /**
    * Refills the deck in order and then mixes it. Rank r takes indexes 4r..4r+3 with kinds 0..3
    * and value r + 3, so index 0 is value 3 and index 51 value 15; 52 and 53 are value 16 with
    * kinds 1 and 0. Value 17 is kept for empty slots by markCardBlank.
    */
   private void shuffleDeck() {
      int value = 3;

      for(int rank = 0; rank <= 12; ++rank) {
         deck[rank << 2].kind = 0;
         deck[rank << 2].value = value;
         deck[(rank << 2) + 1].kind = 1;
         deck[(rank << 2) + 1].value = value;
         deck[(rank << 2) + 2].kind = 2;
         deck[(rank << 2) + 2].value = value;
         deck[(rank << 2) + 3].kind = 3;
         deck[(rank << 2) + 3].value = value;
         ++value;
      }

      deck[52].kind = 1;
      deck[52].value = 16;
      deck[53].kind = 0;
      deck[53].value = 16;
      Card temp = new Card();

      // Each position is swapped with a random one: nextInt() % 54 lies in -53..53, and taking its
      // absolute value gives an index in 0..53.
      for(int k = 0; k < 54; ++k) {
         int random = rng.nextInt() % 54;
         int other = random > 0 ? random : -random;
         temp.kind = deck[k].kind;
         temp.value = deck[k].value;
         deck[k].kind = deck[other].kind;
         deck[k].value = deck[other].value;
         deck[other].kind = temp.kind;
         deck[other].value = temp.value;
      }

   }

   /**
    * Applies the round's stake to every seat and reports whether seat 1 ended on the winning side.
    * Example: bid 2 and two bombs give stake 8. If the landlord wins it gains 16 and each farmer
    * loses 8. If the farmers win, each gains 8 and the landlord loses 16.
    */
   private boolean settleScore(int winner) {
      int stake = bidScore;
      int doubling = this.bombCount;

      // every bomb or rocket doubles the stake
      while(doubling > 0) {
         --doubling;
         stake <<= 1;
      }

      if(winner == lordSeat) {
         for(int seat = 0; seat < 3; ++seat) {
            if(winner == seat) {
               players[seat].score += stake << 1;
               players[seat].wins++;
               players[seat].won = true;
            } else if(seats[seat].skillIndex != 1 || !doubleCardLock) {
               players[seat].score -= stake;
               players[seat].losses++;
               players[seat].won = false;
               if(seats[seat].skillIndex == 14 && springPending) {
                  effects.addElement(new int[]{seat, -3, 0, 0, 5});
               }
            }
         }
      } else {
         for(int seat = 0; seat < 3; ++seat) {
            if(lordSeat == seat) {
               players[seat].won = false;
               if(seats[seat].skillIndex != 1 || !doubleCardLock) {
                  players[seat].score -= stake << 1;
                  players[seat].losses++;
                  if(seats[seat].skillIndex == 14 && springPending) {
                     effects.addElement(new int[]{seat, -3, 0, 0, 5});
                  }
               }
            } else {
               players[seat].score += stake;
               players[seat].wins++;
               players[seat].won = true;
            }
         }
      }

      // The marked seat's whole running score doubles, not just this round's change.
      if(markedSeatActive) {
         players[markSeat].score <<= 1;
      }

      // Free play adds seat 1's running score to the ranking total of its hero.
      if(gameMode == 0) {
         GameCanvas.heroRanking[seats[1].heroIndex] += players[1].score;
      }

      // Seat 1 is on the winning side when it is the winning landlord, or when a farmer won and
      // seat 1 is not the landlord.
      if(winner == lordSeat) {
         return winner == 1;
      }

      return 1 != lordSeat;
   }

   /**
    * True while any seated hero is showing, which blocks input, logic and phase drawing until key
    * 7 dismisses it.
    */
   private static boolean isHeroShowing() {
      if(seats == null) {
         return false;
      } else {
         for(int seat = 0; seat < 3; ++seat) {
            if(seats[seat].showing) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Draws a button label as an image cell when the label is found in the fixed lookup string,
    * otherwise as outlined text. The cell's x is the label's character offset times 35/2, so each
    * two-character label owns a 35-pixel cell; offset 12 gets a double-width 70-pixel cell.
    */
   private void drawMenuLabel(Graphics gfx, String label, int x, int y) {
      int index;
      if((index = "\u8fc7\u724c\u83dc\u5355\u51fa\u724c\u4e22\u724c\u7ee7\u7eed\u6280\u80fd\u56de\u4e3b\u83dc\u5355".indexOf(label)) == -1) {
         GameCanvas.drawOutlinedText(gfx, label, x, y, 0, 16777215);
      } else if(index == 12) {
         GameCanvas.drawImageClipped(gfx, this.buttonImages[1], index * 35 / 2, 0, 70, 16, x, y + 3);
      } else {
         GameCanvas.drawImageClipped(gfx, this.buttonImages[1], index * 35 / 2, 0, 35, 16, x, y + 3);
      }
   }

   /**
    * Draws one frame and, when runLogic is set, advances the game by one update. The table layer
    * is drawn in a fixed order: background, side heroes, table, names, markers, side hands, middle
    * row, seat 1's hand and picks, bid panel, animations, hero panels and flying cards. Then come
    * the result screen, the logic step, the phase visuals and the input labels.
    */
   public final void paint(Graphics gfx, boolean runLogic, int offsetX, int offsetY) {
      // The table is drawn in every phase except the ending screens of phase 6, which start at
      // subPhase 2.
      if(phase != 6 || phase == 6 && subPhase < 2) {
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         gfx.drawImage(background, offsetX, offsetY, 0);
         // All three heroes advance their animation each frame, but only seats 0 and 2 are drawn;
         // seat 0 is anchored at the left edge and seat 2 at the right.
         seats[0].update();
         seats[0].draw(gfx, offsetX, offsetY + 180);
         seats[1].update();
         seats[2].update();
         seats[2].draw(gfx, offsetX + GameCanvas2.screenWidth, offsetY + 180);
         gfx.drawImage(tableImage, offsetX, offsetY + GameCanvas2.screenHeight - tableImage.getHeight() - 25, 0);
         if(this.buttonImages != null) {
            gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            GameCanvas.drawImageAt(gfx, this.buttonImages[0], 0, GameCanvas2.screenHeight - this.buttonImages[0].getHeight());
         }

         GameCanvas.drawOutlinedText(gfx, seats[0].displayName, 110, 115, 0, 16777215);
         GameCanvas.drawOutlinedText(gfx, seats[2].displayName, GameCanvas2.screenWidth - 110 - GameCanvas.stringWidth(seats[2].displayName), 115, 0, 16777215);
         // The landlord icon appears only in phases 4 and 5, once bidding has fixed lordSeat; each
         // seat has its own fixed spot.
         if(phase > 3 && phase < 6) {
            switch(lordSeat) {
            case 0:
               GameCanvas.drawImageClipped(gfx, lordIcon, 0, 0, 17, 22, 95, 130);
               break;
            case 1:
               GameCanvas.drawImageClipped(gfx, lordIcon, 0, 0, 17, 22, 60, 216);
               break;
            case 2:
               GameCanvas.drawImageClipped(gfx, lordIcon, 0, 0, 17, 22, 210, 130);
               break;
            default:
               break;
            }
         }

         // The second icon cell marks the seat under a play restriction while restrictCount is
         // positive.
         if(this.restrictCount > 0) {
            switch(this.restrictSeat) {
            case 0:
               GameCanvas.drawImageClipped(gfx, lordIcon, 17, 0, 20, 22, 35, 130);
               break;
            case 1:
               GameCanvas.drawImageClipped(gfx, lordIcon, 17, 0, 20, 22, GameCanvas2.screenWidth - 85, 216);
               break;
            case 2:
               GameCanvas.drawImageClipped(gfx, lordIcon, 17, 0, 20, 22, GameCanvas2.screenWidth - 55, 130);
               break;
            default:
               break;
            }
         }

         // The pointer image holds two cells; the one at source x 22 is drawn on the side of the
         // seat that is to act (left for seat 0, right for seat 2), and seat 1 shows the first
         // cell on both sides.
         if(this.currentPointImage != null) {
            switch(turnSeat) {
            case 0:
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 22, 0, 24, 36, 0, 137);
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 0, 0, 22, 36, GameCanvas2.screenWidth - 22, 137);
               break;
            case 2:
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 0, 0, 22, 36, 0, 137);
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 22, 0, 24, 36, GameCanvas2.screenWidth - 22, 137);
               break;
            default:
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 0, 0, 22, 36, 0, 137);
               GameCanvas.drawImageClipped(gfx, this.currentPointImage, 0, 0, 22, 36, GameCanvas2.screenWidth - 22, 137);
               break;
            }
         }

         // Side hands are drawn as a vertical stack, 14 pixels per slot, skipping blank slots
         // (value 17). A slot whose [2] flag is set shows its face; otherwise a card back is
         // drawn. Faces come from cardSheet at column (value - 3) * 26 and row kind * 36, so value
         // 10 kind 2 is cut from (182, 72). Value 16 uses row 144 with its column taken from kind.
         for(int slot = 0; slot < PlayerState.maxHandSize; ++slot) {
            if(players[0].hand[slot].value != 17) {
               if(table.leftPos[slot][2] != 0) {
                  if(players[0].hand[slot].value == 16) {
                     GameCanvas.drawImageClipped(gfx, this.cardSheet, players[0].hand[slot].kind * 26, 144, 26, 36, 5, 10 + slot * 14);
                  } else {
                     GameCanvas.drawImageClipped(gfx, this.cardSheet, (players[0].hand[slot].value - 3) * 26, players[0].hand[slot].kind * 36, 26, 36, 5, 10 + slot * 14);
                  }
               } else {
                  GameCanvas.drawImageAt(gfx, this.sideCardBack, table.leftPos[slot][0], table.leftPos[slot][1]);
               }
            }

            if(players[2].hand[slot].value != 17) {
               if(table.rightPos[slot][2] != 0) {
                  if(players[2].hand[slot].value == 16) {
                     GameCanvas.drawImageClipped(gfx, this.cardSheet, players[2].hand[slot].kind * 26, 144, 26, 36, GameCanvas2.screenWidth - 26 - 5, 10 + slot * 14);
                  } else {
                     GameCanvas.drawImageClipped(gfx, this.cardSheet, (players[2].hand[slot].value - 3) * 26, players[2].hand[slot].kind * 36, 26, 36, GameCanvas2.screenWidth - 26 - 5, 10 + slot * 14);
                  }
               } else {
                  GameCanvas.drawImageAligned(gfx, this.sideCardBack, table.rightPos[slot][0], table.rightPos[slot][1], 2);
               }
            }
         }

         // Two-digit counts start 5 pixels further left so both widths end near the same edge.
         if(players[0].cardCount >= 10) {
            gfx.drawString((new StringBuffer()).append(players[0].cardCount).toString(), 3, 148, 0);
         } else {
            gfx.drawString((new StringBuffer()).append(players[0].cardCount).toString(), 8, 148, 0);
         }

         if(players[2].cardCount >= 10) {
            gfx.drawString((new StringBuffer()).append(players[2].cardCount).toString(), GameCanvas2.screenWidth - 19, 148, 0);
         } else {
            gfx.drawString((new StringBuffer()).append(players[2].cardCount).toString(), GameCanvas2.screenWidth - 14, 148, 0);
         }

         // The middle row starts at x 55 for seat 0 and is right-aligned for seat 2, based on how
         // many cards it holds.
         int playedX = 0;
         if(this.lastPlayedSeat == 0) {
            playedX = 55;
         } else if(this.lastPlayedSeat == 2) {
            playedX = GameCanvas2.screenWidth - cardGapNarrow * PlayerState.bottomCount - 26 - 55;
         }

         for(int k = 0; k < PlayerState.bottomCount; ++k) {
            if(PlayerState.bottomCards[k].value != 17) {
               if(PlayerState.bottomCards[k].value == 16) {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, PlayerState.bottomCards[k].kind * 26, 144, 26, 36, playedX + cardGapNarrow * k, 78);
               } else {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, (PlayerState.bottomCards[k].value - 3) * 26, PlayerState.bottomCards[k].kind * 36, 26, 36, playedX + cardGapNarrow * k, 78);
               }
            }
         }

         // Centres seat 1's row: (screenWidth - cardGapWide * cardCount - 13) / 2, since >> binds
         // after the subtraction; with width 240 and 17 cards that is (240 - 170 - 13) >> 1 = 28.
         int handX = GameCanvas2.screenWidth - cardGapWide * players[1].cardCount - 13 >> 1;
         int pickX = GameCanvas2.screenWidth - cardGapWide * players[1].pickCount - 13 >> 1;

         // Slots are walked from last to first and drawn at handX + gap * (cardCount - 1 - slot),
         // so slot 0 lands rightmost and is painted last, on top.
         for(int slot = PlayerState.maxHandSize - 1; slot >= 0; --slot) {
            if(slot <= players[1].cardCount - 1 && players[1].hand[slot].value != 17) {
               if(players[1].hand[slot].value == 16) {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, players[1].hand[slot].kind * 26, 144, 26, 36, handX + cardGapWide * (players[1].cardCount - 1 - slot), table.primaryPos[slot][1]);
               } else {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, (players[1].hand[slot].value - 3) * 26, players[1].hand[slot].kind * 36, 26, 36, handX + cardGapWide * (players[1].cardCount - 1 - slot), table.primaryPos[slot][1]);
               }
            }

            if(slot <= players[1].pickCount && players[1].pickCount > 0 && players[1].pickCount > slot && players[1].picked[players[1].pickCount - 1 - slot].value != 17) {
               if(players[1].picked[slot].value == 16) {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, players[1].picked[slot].kind * 26, 144, 26, 36, pickX + cardGapWide * (players[1].pickCount - 1 - slot), table.secondaryPos[slot][1]);
               } else {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, (players[1].picked[slot].value - 3) * 26, players[1].picked[slot].kind * 36, 26, 36, pickX + cardGapWide * (players[1].pickCount - 1 - slot), table.secondaryPos[slot][1]);
               }
            }
         }

         if(this.lordPanel != null) {
            // The bid panel is centred; it shows the bid and bombCount + 1 as the current
            // multiplier.
            lordPanelX = GameCanvas2.screenWidth - this.lordPanel.getWidth() >> 1;
            gfx.setClip(lordPanelX, 0, this.lordPanel.getWidth(), this.lordPanel.getHeight());
            GameCanvas.drawImageAt(gfx, this.lordPanel, lordPanelX, 0);
            GameCanvas.drawOutlinedText(gfx, String.valueOf(bidScore), lordPanelX + 125, 8, 0, 16777215);
            GameCanvas.drawOutlinedText(gfx, String.valueOf(this.bombCount + 1), lordPanelX + 125, 28, 0, 16777215);
         }

         if(table != null) {
            // Up to three bottom cards appear in the panel as table.selection counts them in
            // during the deal; they are face down until their gridPos flag is set, and their faces
            // come from deck[51..53].
            for(int k = 0; k < table.selection && k < 3; ++k) {
               if(table.gridPos[k][2] == 0) {
                  GameCanvas.drawImageClipped(gfx, this.cardBackLarge, 0, 0, 26, 36, lordPanelX + 20 + k * 31, lordPanelY);
               } else if(this.deck[k + 51].value == 16) {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, this.deck[k + 51].kind * 26, 144, 26, 36, lordPanelX + 20 + k * 31, lordPanelY);
               } else {
                  GameCanvas.drawImageClipped(gfx, this.cardSheet, (this.deck[k + 51].value - 3) * 26, this.deck[k + 51].kind * 36, 26, 36, lordPanelX + 20 + k * 31, lordPanelY);
               }
            }
         }

         // Only the head of the animation queue plays; a bomb animation shakes the screen each
         // frame it runs, and a finished one is released and dequeued.
         if(this.animations != null && !this.animations.isEmpty()) {
            Sprite anim;
            (anim = (Sprite)this.animations.elementAt(0)).update();
            anim.draw(gfx, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1);
            if(anim.shakeOnPlay) {
               GameCanvas.startShake(6, 6);
            }

            if(anim.finished) {
               anim.release();
               this.animations.removeElementAt(0);
            }
         }

         if(GameCanvas.targetMenu == null) {
            seats[0].paintPanel(gfx);
            seats[1].paintPanel(gfx);
            seats[2].paintPanel(gfx);
         }

         this.drawFlyingCards(gfx);
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      // The score table is drawn once the phase 6 delay in update has cleared resultHidden.
      if(phase == 6 && !resultHidden) {
         this.paintResult(gfx);
      }

      // While a popup waits for an answer, logic and phase drawing stop for the frame; the table
      // above has already been drawn.
      if(GameCanvas.popupText != null && GameCanvas.popupResult == 0) {
         return;
      }

      if(runLogic) {
         this.update();
      }

      this.drawPhase(gfx);
      if(GameCanvas.pauseMenu != null) {
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         GameCanvas.drawOutlinedText(gfx, "\u786e\u5b9a", GameCanvas2.charWidth >> 1, GameCanvas2.screenHeight - GameCanvas2.fontHeight, 0, 16777215);
         GameCanvas.drawOutlinedText(gfx, "\u8fd4\u56de", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u8fd4\u56de") - (GameCanvas2.charWidth >> 1), GameCanvas2.screenHeight - GameCanvas2.fontHeight, 0, 16777215);
      } else if((phase == 5 || phase == 4 || phase == 1) && (waitingForHuman || !this.busy) && players[1].cardCount > 0) {
         // selector bobs up and down with the frame counter
         int bob;
         // Offset over the 6-frame cycle: counter % 6 of 3, 4, 5 gives 3, 2, 1 and 0, 1, 2 gives
         // 0, -1, -2.
         if(GameCanvas.frameCounter % 6 >= 3) {
            bob = 6 - GameCanvas.frameCounter % 6;
         } else {
            bob = -GameCanvas.frameCounter % 6;
         }

         // Held left or right keys also move the cursor here at the key-repeat rate, besides the
         // single steps taken in keyPressed.
         if(GameCanvas.keyRepeat && GameCanvas2.leftPressed) {
            --handCursor;
         } else if(GameCanvas.keyRepeat && GameCanvas2.rightPressed) {
            ++handCursor;
         }

         // The cursor wraps at both ends of the hand.
         if(handCursor < 0) {
            handCursor = players[1].cardCount - 1;
         } else if(handCursor > players[1].cardCount - 1) {
            handCursor = 0;
         }

         int handX = GameCanvas2.screenWidth - cardGapWide * players[1].cardCount - 13 >> 1;
         // The clip is narrowed to the pointer image so only the pointer is painted, 22 pixels
         // above the card's current y plus the bob.
         gfx.setClip(handX + cardGapWide * handCursor - 5, table.primaryPos[handCursor][1] - 22 + bob, this.selectorImage.getWidth(), this.selectorImage.getHeight());
         GameCanvas.drawImageAt(gfx, this.selectorImage, handX + cardGapWide * handCursor - 5, table.primaryPos[handCursor][1] - 22 + bob);
         // During a forced discard only the discard label shows; otherwise the menu label shows,
         // plus the skill and play/pass labels when it is seat 1's turn in phase 5.
         if(waitingForHuman) {
            this.drawMenuLabel(gfx, "\u4e22\u724c", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u4e22\u724c") >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
         } else {
            this.drawMenuLabel(gfx, "\u83dc\u5355", GameCanvas2.charWidth >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
            if(phase == 5 && turnSeat == 1) {
               // The skill label appears only while seat 1's skill is unused and is triggered by
               // play (trigger 4).
               if(!seats[1].skillUsed && seats[turnSeat].triggerPhase == 4) {
                  this.drawMenuLabel(gfx, "\u6280\u80fd", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u6280\u80fd") - (GameCanvas2.charWidth >> 1), GameCanvas2.screenHeight - GameCanvas2.lineHeight);
               }

               String label;
               // With no card raised the centre label offers a pass, unless a discard is awaited
               // or seat 1 must lead; any raised card turns it into the play label.
               if(table.state <= 0) {
                  if(!waitingForHuman && !this.mustLead) {
                     label = "\u8fc7\u724c";
                  } else {
                     label = "\u51fa\u724c";
                  }
               } else {
                  label = "\u51fa\u724c";
               }

               this.drawMenuLabel(gfx, label, GameCanvas2.screenWidth - GameCanvas.stringWidth(label) >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
            }
         }
      }

      // Releases seen this frame are removed from heldKeys and firstKey is cleared, but only while
      // no hero is showing.
      if(!isHeroShowing()) {
         if(releasedKeys != 0) {
            heldKeys &= ~releasedKeys;
            releasedKeys = 0;
         }

         firstKey = 0;
      }
   }

   /**
    * Draws the deal and bidding visuals and performs their hand changes, so it waits on the same
    * queued messages and hero displays that block update. paint calls update before this, so in
    * phase 2 it sees dealCount after its increase.
    */
   private void drawPhase(Graphics gfx) {
      if(!MessageBox.queue.isEmpty()) {
         return;
      }

      if(!Hero.messages.isEmpty()) {
         return;
      }

      if(isHeroShowing()) {
         return;
      }

      switch(phase) {
      case 2:
         if(this.dealCount > 0) {
            if(this.dealCount <= 51) {
               // dealCount rises by 3 per update, so base indexes the three cards just dealt. Card
               // i goes to seat i % 3, slot i / 3, from deck[i]. dealCount 6 gives cards 3, 4 and
               // 5, which are slot 1 of seats 0, 1 and 2. Dealing up to 51 gives 17 cards each.
               int base = this.dealCount - 3;

               for(int k = 0; k < 3; ++k) {
                  int slot = (base + k) / 3;
                  int seat = (base + k) % 3;
                  players[seat].hand[slot].kind = this.deck[slot * 3 + seat].kind;
                  players[seat].hand[slot].value = this.deck[slot * 3 + seat].value;
                  ++players[seat].cardCount;
               }

               return;
            }

            // At dealCount 54 the three bottom cards appear face down in the panel one by one, and
            // the last step makes every card in seat 1's hand visible.
            for(int k = 0; k < 3; ++k) {
               switch(k + 51) {
               case 51:
                  table.gridPos[0][2] = 0;
                  ++table.selection;
                  break;
               case 52:
                  table.gridPos[1][2] = 0;
                  ++table.selection;
                  break;
               default:
                  table.gridPos[2][2] = 0;
                  ++table.selection;
                  table.hudSlots[2] = 0;
                  refreshSeatOne();
                  break;
               }
            }
         }

         return;
      case 3:
         // Seat 1 picks from four bid options, 55 pixels apart; the highlighted one uses
         // callImages[0] and the text row at option * 28, the rest callImages[1] and the row 14
         // pixels lower.
         if(subPhase == 1) {
            if(turnSeat == 1) {
               for(int option = 0; option < 4; ++option) {
                  if(option == this.bidCursor) {
                     GameCanvas.drawImageAt(gfx, this.callImages[0], 55 + option * 55, 130);
                     GameCanvas.drawImageClipped(gfx, this.callImages[2], 0, option * 28, 27, 15, 55 + option * 55 + 12, 135);
                  } else {
                     GameCanvas.drawImageAt(gfx, this.callImages[1], 57 + option * 55, 130);
                     GameCanvas.drawImageClipped(gfx, this.callImages[2], 0, option * 28 + 14, 27, 15, 55 + option * 55 + 12, 135);
                  }
               }

               return;
            }
            break;
         }

         // Bidding is over, so the landlord receives deck[51..53] on top of its 17 cards, with
         // each rank counted as it arrives. The bottom cards turn face up, the hand is re-sorted
         // and the bid images are freed before play begins.
         if(subPhase == 2) {
            int lord = lordSeat;

            // the landlord takes the three bottom cards
            for(int k = 0; k < 3; ++k) {
               players[lord].hand[players[lord].cardCount].kind = this.deck[k + 51].kind;
               players[lord].hand[players[lord].cardCount].value = this.deck[k + 51].value;
               ++players[lord].rankCounts[players[lord].hand[players[lord].cardCount].value];
               ++players[lord].cardCount;
               table.gridPos[k][2] = 1;
            }

            players[lord].sort();
            if(this.callImages != null) {
               for(int k = 0; k < this.callImages.length; ++k) {
                  this.callImages[k] = null;
               }

               this.callImages = null;
            }

            this.enterPhase(4);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Starts resolving a skill for seat at step 0; update then drives actionStep until it reaches
    * 9.
    */
   private static void setPendingAction(int seat, int type) {
      pendingSeat = seat;
      pendingActive = true;
      pendingType = type;
      actionStep = 0;
   }

   /**
    * Queues kind 0 (the sequence animation) or kind 1 (the bomb animation, which shakes the
    * screen); any other kind adds nothing.
    */
   private void addAnimation(int kind) {
      Sprite anim = null;
      if(this.animations == null) {
         this.animations = new Vector();
      }

      switch(kind) {
      case 0:
         anim = new Sprite("/sequence.png", "/sequence.act", 1);
         break;
      case 1:
         anim = new Sprite("/bomb.png", "/bomb.act", 1);
         anim.shakeOnPlay = true;
         break;
      default:
         break;
      }

      if(anim != null) {
         this.animations.addElement(anim);
      }

   }

   /**
    * Applies a skill's main effect once, at step 5 of the pending action, after targetSeat is
    * chosen. Most cases only set discardCounts so that steps 6..8 of update act on the other
    * seats, or flag seat 1 to pick cards itself. Cases that touch the deck must run before
    * dealing, since dealing copies deck slots into hands.
    */
   private void applyPendingAction() {
      switch(pendingType) {
      case 0:
         // When seat 1 cast it, the cards seat 1 chose earlier (kept in pendingCards) go to the
         // target, which then loses 2 cards to the flying display.
         if(pendingSeat == 1) {
            for(int k = 0; k < this.pendingCards.size(); ++k) {
               Card card = (Card)this.pendingCards.elementAt(k);
               players[targetSeat].hand[players[targetSeat].cardCount].kind = card.kind;
               players[targetSeat].hand[players[targetSeat].cardCount].value = card.value;
               ++players[targetSeat].cardCount;
            }

            discardCounts[targetSeat] = 2;
            this.discardFromSeat(targetSeat, 2, 0);
            discardCounts[targetSeat] = 0;
         } else {
            // When an AI seat cast it, the caster gives up 2 cards into pendingCards, which go to
            // the target; the target owes 2 in return, and if it is seat 1 the game waits for its
            // pick.
            discardCounts[pendingSeat] = 2;
            this.discardFromSeat(pendingSeat, 2, 1);
            discardCounts[pendingSeat] = 0;
            if(targetSeat == 1) {
               waitingForHuman = true;
            }

            for(int k = 0; k < this.pendingCards.size(); ++k) {
               Card card = (Card)this.pendingCards.elementAt(k);
               players[targetSeat].hand[players[targetSeat].cardCount].kind = card.kind;
               players[targetSeat].hand[players[targetSeat].cardCount].value = card.value;
               ++players[targetSeat].cardCount;
            }

            discardCounts[targetSeat] = 2;
         }

         players[targetSeat].sort();
         players[pendingSeat].sort();
         this.pendingCards.removeAllElements();
         return;
      case 1:
         doubleCardLock = true;
         return;
      case 2:
         // Seat 1 must pick 3 cards itself; an AI caster discards 3 straight away.
         if(pendingSeat == 1) {
            waitingForHuman = true;
            discardCounts[1] = 3;
            return;
         }

         this.discardFromSeat(pendingSeat, 3, 0);
         return;
      case 3:
         // Seat 1 casting this reveals the three bottom cards face up.
         if(pendingSeat == 1) {
            table.gridPos[0][2] = 1;
            table.gridPos[1][2] = 1;
            table.gridPos[2][2] = 1;
            return;
         }
         break;
      case 4:
         // An AI caster takes 3 random cards from a target that holds at least 4; the move itself
         // runs when step 6..8 reaches the target.
         if(pendingSeat != 1 && players[targetSeat].cardCount >= 4) {
            discardCounts[targetSeat] = 3;
            return;
         }
         break;
      case 5:
         // Records that the caster opens the next bidding. enterPhase(2) clears the flag when
         // dealing starts, so only an action resolved after that point affects the following
         // enterPhase(3).
         hasPendingCall = true;
         pendingCallSeat = pendingSeat;
         return;
      case 6:
         // Seat 1 loses 2 random cards: two distinct slots are raised and then collected as if the
         // player had picked them.
         if(pendingSeat == 1) {
            table.reset();
            int[] chosen = new int[]{-1, -1};

            for(int k = 0; k < 2; ++k) {
               int index = pickFreeIndex(0, players[pendingSeat].cardCount, chosen, k);
               table.primaryPos[index][1] = 180 - moveStep;
               chosen[k] = index;
            }

            players[pendingSeat].sort();
            discardCounts[pendingSeat] = 2;
            this.collectSelected(pendingSeat, 0);
            discardCounts[pendingSeat] = 0;
            return;
         }

         discardCounts[pendingSeat] = 2;
         this.discardFromSeat(pendingSeat, 2, 0);
         discardCounts[pendingSeat] = 0;
         return;
      case 7:
         // An AI caster discards 2 and the target owes 4.
         if(pendingSeat != 1) {
            discardCounts[pendingSeat] = 2;
            this.discardFromSeat(pendingSeat, 2, 0);
            discardCounts[pendingSeat] = 0;
            discardCounts[targetSeat] = 4;
            return;
         }
         break;
      case 8:
         // Seat 1 casting this makes each opponent lose 1 card, except one holding an unused skill
         // 1 or 13, which may counter on a roll above 5; counters are queued as "3+skill+seat"
         // from slot 2 downward. With fewer than 2 counters, slot 0 stores a resume command and
         // seat 1 must pick 3 cards.
         if(pendingSeat == 1) {
            int queued = 0;
            if(pendingCommands == null) {
               pendingCommands = new String[3];
            }

            for(int seat = 0; seat < 3; ++seat) {
               if(seat != 1) {
                  if(seats[seat].skillIndex != 1 && seats[seat].skillIndex != 13 || seats[seat].skillUsed) {
                     discardCounts[seat] = 1;
                  } else {
                     boolean counter = GameCanvas.randomRange(0, 10) > 5;
                     seats[seat].skillUsed = true;
                     if(counter) {
                        pendingCommands[2 - queued] = "3+" + seats[seat].skillIndex + '+' + seat;
                        ++queued;
                     }
                  }
               }
            }

            if(queued < 2) {
               pendingCommands[0] = "" + actionStep + '+' + pendingType + '+' + pendingSeat;
               waitingForHuman = true;
               discardCounts[1] = 3;
               return;
            }
            break;
         }

         // An AI caster discards 3 and seat 1 owes 1.
         this.discardFromSeat(pendingSeat, 3, 0);
         discardCounts[pendingSeat] = 0;
         discardCounts[1] = 1;
         return;
      case 9:
         // Moves the first two value-15 cards to deck[pendingSeat] and deck[pendingSeat + 3];
         // because deck[i] is dealt to seat i % 3, both land in the caster's hand. For caster 2
         // that is deck[2] and deck[5], its slots 0 and 1.
         for(int first = 0; first < deck.length; ++first) {
            if(deck[first].value == 15) {
               for(int second = first + 1; second < deck.length; ++second) {
                  if(deck[second].value == 15) {
                     Card temp;
                     (temp = new Card()).kind = deck[first].kind;
                     temp.value = deck[first].value;
                     deck[first].kind = deck[pendingSeat].kind;
                     deck[first].value = deck[pendingSeat].value;
                     deck[pendingSeat].kind = temp.kind;
                     deck[pendingSeat].value = temp.value;
                     temp.kind = deck[second].kind;
                     temp.value = deck[second].value;
                     deck[second].kind = deck[pendingSeat + 3].kind;
                     deck[second].value = deck[pendingSeat + 3].value;
                     deck[pendingSeat + 3].kind = temp.kind;
                     deck[pendingSeat + 3].value = temp.value;
                     return;
                  }
               }

               return;
            }
         }

         return;
      case 10:
         markedSeatActive = true;
         markSeat = pendingSeat;
         return;
      case 11:
         {
            Card temp = new Card();
            // Swaps the caster's lowest cards with the bottom cards in deck[51..53], scanning
            // ranks from 3 upward and stopping after three swaps. The hand's sort direction, read
            // from its first and last card, sets the scan order so the lowest cards are met first.
            int deckSlot = 51;
            boolean descending = players[pendingSeat].hand[0].value > players[pendingSeat].hand[players[pendingSeat].cardCount - 1].value;

            for(int rank = 3; rank < 17; ++rank) {
               if(descending) {
                  for(int k = players[pendingSeat].cardCount - 1; k >= 0; --k) {
                     if(players[pendingSeat].hand[k].value == rank) {
                        temp.kind = deck[deckSlot].kind;
                        temp.value = deck[deckSlot].value;
                        deck[deckSlot].kind = players[pendingSeat].hand[k].kind;
                        deck[deckSlot].value = players[pendingSeat].hand[k].value;
                        players[pendingSeat].hand[k].kind = temp.kind;
                        players[pendingSeat].hand[k].value = temp.value;
                        if(++deckSlot >= 54) {
                           break;
                        }
                     }
                  }
               } else {
                  for(int k = 0; k < players[pendingSeat].cardCount; ++k) {
                     if(players[pendingSeat].hand[k].value == rank) {
                        temp.kind = deck[deckSlot].kind;
                        temp.value = deck[deckSlot].value;
                        deck[deckSlot].kind = players[pendingSeat].hand[k].kind;
                        deck[deckSlot].value = players[pendingSeat].hand[k].value;
                        players[pendingSeat].hand[k].kind = temp.kind;
                        players[pendingSeat].hand[k].value = temp.value;
                        if(++deckSlot >= 54) {
                           break;
                        }
                     }
                  }
               }

               if(deckSlot >= 54) {
                  break;
               }
            }

            players[pendingSeat].sort();
            players[pendingSeat].countRanks();
            return;
         }
      case 12:
         // A caster that won the last round gets a +5 score popup; case 13 gives +3 when it won
         // the round before.
         if(players[pendingSeat].won) {
            effects.addElement(new int[]{pendingSeat, 5, 0, 0, 5});
            return;
         }
         break;
      case 13:
         if(players[pendingSeat].prevWon) {
            effects.addElement(new int[]{pendingSeat, 3, 0, 0, 5});
            return;
         }
         break;
      case 14:
         // Same move as case 9 but for value-16 cards, and it also flags springPending for
         // settlement.
         springPending = true;

         for(int first = 0; first < deck.length; ++first) {
            if(deck[first].value == 16) {
               for(int second = first + 1; second < deck.length; ++second) {
                  if(deck[second].value == 16) {
                     Card temp;
                     (temp = new Card()).kind = deck[first].kind;
                     temp.value = deck[first].value;
                     deck[first].kind = deck[pendingSeat].kind;
                     deck[first].value = deck[pendingSeat].value;
                     deck[pendingSeat].kind = temp.kind;
                     deck[pendingSeat].value = temp.value;
                     temp.kind = deck[second].kind;
                     temp.value = deck[second].value;
                     deck[second].kind = deck[pendingSeat + 3].kind;
                     deck[second].value = deck[pendingSeat + 3].value;
                     deck[pendingSeat + 3].kind = temp.kind;
                     deck[pendingSeat + 3].value = temp.value;
                     return;
                  }
               }

               return;
            }
         }

         return;
      case 15:
         // An AI caster restricts the target, so the target's next play turn is skipped once by
         // enterPlayPhase.
         if(pendingSeat != 1) {
            restrictCount = 1;
            restrictSeat = targetSeat;
            return;
         }
         break;
      case 16:
         discardCounts[pendingSeat] = 0;
         // An AI caster trades 7 random cards with the target when steps 6..8 reach it.
         if(pendingSeat != 1) {
            discardCounts[targetSeat] = 7;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Advances the game by one logic step. It returns at once while messages are queued, seat 1
    * owes a discard, the target menu is open or a hero is showing. A pending skill is worked one
    * step per call and blocks everything else. Otherwise, a skill matching currentTrigger fires
    * before the phase is handled.
    */
   private void update() {
      if(!MessageBox.queue.isEmpty()) {
         return;
      }

      if(!Hero.messages.isEmpty()) {
         return;
      }

      if(waitingForHuman) {
         return;
      }

      if(GameCanvas.targetMenu != null) {
         return;
      }

      if(isHeroShowing()) {
         return;
      }

      this.busy = false;
      if(pendingActive) {
         // A popup answer steers the steps: at step 1 yes goes on to step 2 and no ends at step 9.
         // At step 5 a yes means seat 1 accepted a counter, so seat 1's own skill replaces the
         // pending one from step 2.
         if(GameCanvas.popupResult > 0) {
            if(actionStep == 1) {
               if(GameCanvas.popupResult == 1) {
                  actionStep = 2;
               } else {
                  actionStep = 9;
               }
            } else if(actionStep == 5 && GameCanvas.popupResult == 1) {
               actionStep = 2;
               pendingType = seats[1].skillIndex;
               pendingSeat = 1;
            }

            GameCanvas.popupText = null;
            GameCanvas.popupResult = 0;
         }

         switch(actionStep) {
         case 0:
            actionStep = 1;
            break;
         case 1:
            // Seat 1 is asked whether to use the skill; for seats 0 and 2 the answer is set to
            // yes, which the next call handles.
            if(pendingSeat != 0 && pendingSeat != 2) {
               GameCanvas.showMessage("\u662f\u5426\u4f7f\u7528{0" + seats[pendingSeat].skillName + "}\uff1f");
               break;
            }

            GameCanvas.popupResult = 1;
            break;
         case 2:
            // Announces the skill and clears every seat's discard count and the pending cards and
            // commands, so nothing from an earlier action leaks in. Some skill types also queue
            // score popups here.
            GameCanvas.showPopup(-1, "\u6280\u80fd\uff1a" + seats[pendingSeat].skillName, 16, 0);
            actionStep = 3;

            for(int seat = 0; seat < 3; ++seat) {
               discardCounts[seat] = 0;
            }

            this.pendingCards.removeAllElements();
            this.pendingCommands = null;
            switch(pendingType) {
            case 6:
               effects.addElement(new int[]{pendingSeat, 3, 0, 0, 5});
               break;
            case 9:
               for(int seat = 0; seat < seats.length; ++seat) {
                  if(seats[seat].displayName.equals("\u5c0f\u4e54")) {
                     effects.addElement(new int[]{pendingSeat, 2, 0, 0, 5});
                     break;
                  }
               }
               break;
            case 12:
               for(int seat = 0; seat < seats.length; ++seat) {
                  if(seats[seat].displayName.equals("\u8c82\u8749")) {
                     effects.addElement(new int[]{pendingSeat, 2, 0, 0, 5});
                     break;
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 3:
            // Plays the caster's skill animation before any effect is applied.
            seats[pendingSeat].start(0, false);
            actionStep = 4;
            break;
         case 4:
            if(this.pendingCommands != null) {
               // replay a queued counter-skill, encoded as "step+type+seat"
               boolean exhausted = true;

               // Slots are scanned from 2 down; one queued command is restored per call, and the
               // array is dropped once all are null, so the next call falls through to targeting.
               for(int slot = 2; slot >= 0; --slot) {
                  if(this.pendingCommands[slot] == null) {
                     continue;
                  }

                  String[] parts = GameCanvas.wrapText(this.pendingCommands[slot], -1, '+');
                  actionStep = (byte)GameCanvas.parseInt(parts[0]);
                  pendingType = GameCanvas.parseInt(parts[1]);
                  pendingSeat = GameCanvas.parseInt(parts[2]);
                  this.pendingCommands[slot] = null;
                  exhausted = false;
                  break;
               }

               if(exhausted) {
                  this.pendingCommands = null;
               }
               break;
            }

            actionStep = 5;
            // Seat 1 chooses the target for skills that need one through the target menu, which
            // holds update off until it closes.
            if(pendingSeat == 1) {
               if(pendingType != 0 && pendingType != 7 && pendingType != 4 && pendingType != 15 && pendingType != 16) {
                  break;
               }

               GameCanvas.openTargetMenu(pendingSeat);
               break;
            }

            // An AI caster targets the landlord, or, if it is the landlord, one of the other two
            // seats chosen by a random roll below 5 out of randomRange(0, 10).
            if(pendingType == 0 || pendingType == 4 || pendingType == 7 || pendingType == 15 || pendingType == 16) {
               byte target;
               if(lordSeat != pendingSeat) {
                  target = (byte)lordSeat;
               } else {
                  switch(pendingSeat) {
                  case 0:
                     target = (byte)(GameCanvas.randomRange(0, 10) < 5 ? 1 : 2);
                     break;
                  case 1:
                     target = (byte)(GameCanvas.randomRange(0, 10) < 5 ? 0 : 2);
                     break;
                  case 2:
                     target = (byte)(GameCanvas.randomRange(0, 10) < 5 ? 1 : 0);
                     break;
                  default:
                     target = 1;
                     break;
                  }
               }

               targetSeat = target;
            }

            // The target may answer: skill 5 may counter type 15, and an unused skill 1 or 13 may
            // counter the card-taking types 0, 4, 7, 8 and 16. An AI target does so on a roll
            // above 5 or always under autoPlay, which replaces the pending skill with its own from
            // step 2. Seat 1 is asked instead and its skill is marked used.
            if(pendingType != 0 && pendingType != 7 && pendingType != 4 && pendingType != 8 && pendingType != 16) {
               if(pendingType == 15 && seats[targetSeat].skillIndex == 5) {
                  if(targetSeat != 1) {
                     if(autoPlay || GameCanvas.randomRange(0, 10) > 5) {
                        pendingType = seats[targetSeat].skillIndex;
                        pendingSeat = targetSeat;
                        actionStep = 2;
                     }
                     break;
                  }

                  GameCanvas.showMessage("\u662f\u5426\u4f7f\u7528{0" + seats[targetSeat].skillName + "}\uff1f");
                  seats[targetSeat].skillUsed = true;
               }
               break;
            }

            if(seats[targetSeat].skillIndex != 1 && seats[targetSeat].skillIndex != 13 || seats[targetSeat].skillUsed) {
               break;
            }

            if(targetSeat != 1) {
               if(autoPlay || GameCanvas.randomRange(0, 10) > 5) {
                  pendingType = seats[targetSeat].skillIndex;
                  pendingSeat = targetSeat;
                  actionStep = 2;
               }
               break;
            }

            GameCanvas.showMessage("\u662f\u5426\u4f7f\u7528{0" + seats[targetSeat].skillName + "}\uff1f");
            seats[targetSeat].skillUsed = true;
            break;
         case 5:
            // steps 6..8 visit the seats in turn, starting after the caster
            actionStep = (byte)((pendingSeat + 1 > 2 ? 0 : pendingSeat + 1) + 6);
            this.applyPendingAction();
            break;
         case 6:
         case 7:
         case 8:
            {
               // Acts on the seat for this step if it owes cards. Seat 1 owing cards for types 0,
               // 2, 7 or 8 pauses for a manual pick. Then the step wraps from 8 to 6, and reaching
               // the caster's own seat ends at step 9. Caster 1: seat 2, then seat 0, then step 7
               // equals seat 1, so 9.
               int seat = actionStep - 6;
               if(discardCounts[seat] > 0) {
                  if(actionStep == 7 && (pendingType == 0 || pendingType == 2 || pendingType == 7 || pendingType == 8)) {
                     waitingForHuman = true;
                     break;
                  }

                  switch(pendingType) {
                  case 0:
                     this.discardFromSeat(seat, discardCounts[seat], 0);
                     discardCounts[seat] = 0;
                     break;
                  case 4:
                     {
                        // Three distinct random cards move from this seat to the end of the
                        // caster's hand; the blanked slots sort away when the hand is re-sorted.
                        int[] chosen = new int[]{-1, -1, -1};

                        for(int k = 0; k < 3; ++k) {
                           int index = pickFreeIndex(0, players[seat].cardCount, chosen, k);
                           players[pendingSeat].hand[players[pendingSeat].cardCount + k].kind = players[seat].hand[index].kind;
                           players[pendingSeat].hand[players[pendingSeat].cardCount + k].value = players[seat].hand[index].value;
                           markCardBlank(players[seat].hand[index]);
                           chosen[k] = index;
                        }

                        players[seat].cardCount -= 3;
                        players[pendingSeat].cardCount += 3;
                        players[seat].sort();
                        players[pendingSeat].sort();
                        discardCounts[seat] = 0;
                        break;
                     }
                  case 7:
                     this.discardFromSeat(seat, discardCounts[seat], 0);
                     discardCounts[seat] = 0;
                     break;
                  case 8:
                     this.discardFromSeat(seat, discardCounts[seat], 0);
                     discardCounts[seat] = 0;
                     break;
                  case 16:
                     swapRandomCards(pendingSeat, seat, 7);
                     discardCounts[seat] = 0;
                     break;
                  default:
                     break;
                  }
               }

               if(++actionStep > 8) {
                  actionStep = 6;
               }

               if(pendingSeat == actionStep - 6) {
                  actionStep = 9;
               }
               break;
            }
         case 9:
            pendingActive = false;
            break;
         default:
            break;
         }

         // Marks update busy for every pending step, so seat 1's cursor stays hidden during the
         // resolution.
         this.busy = true;
         return;
      }

      // Fires a seat's own skill when its trigger matches the current game moment. Skills 1 and 13
      // are skipped because they only answer other skills, and seat 1 in play (trigger 4) is
      // skipped because it uses key 7. The phase 1 walk round the table gives every seat this
      // check once.
      if(phase > 0 && seats[turnSeat].skillIndex != 1 && seats[turnSeat].skillIndex != 13 && (turnSeat != 1 || currentTrigger != 4) && seats[turnSeat].triggerPhase == currentTrigger && !seats[turnSeat].skillUsed) {
         setPendingAction(turnSeat, seats[turnSeat].skillIndex);
         seats[turnSeat].skillUsed = true;
         return;
      }

      switch(phase) {
      case 0:
         // Setup runs in one step and hands over to dealing through the phase 1 walk, with trigger
         // 0 set so dealing-time skills get their turn first.
         this.busy = true;
         this.prepareRound();
         this.shuffleDeck();
         this.enterPhase(2);
         currentTrigger = 0;
         table.selection = 0;
         return;
      case 1:
         // Moves turnSeat one seat per update; after three steps it is back at cycleStartSeat and
         // the stored next phase begins.
         if(++turnSeat > 2) {
            turnSeat = 0;
         }

         if(turnSeat == this.cycleStartSeat) {
            phase = nextPhase;
            return;
         }
         break;
      case 2:
         this.busy = true;
         this.dealCount += 3;
         // After the 54th card, update moves on to bidding while the AI hands count their ranks.
         if(this.dealCount > 54) {
            this.enterPhase(3);
            currentTrigger = 1;
            players[0].countRanks();
            players[2].countRanks();
            return;
         }
         break;
      case 3:
         // AI seats act only every 8th frame, which paces their bids; seat 1 acts through
         // keyPressed.
         if(turnSeat != 1 && GameCanvas.frameCounter % 8 != 0) {
            break;
         }

         this.busy = true;
         switch(subPhase) {
         case 0:
            currentTrigger = 2;
            subPhase = 1;
            return;
         case 1:
            if(turnSeat != 1) {
               // An AI bid compares the three hands' ranks. decideCall always leaves a bid of at
               // least 1, because its callAttempts check never fails, so every AI turn becomes the
               // new landlord.
               int seatOneRank = players[1].rank();
               int seatZeroRank = players[0].rank();
               int seatTwoRank = players[2].rank();
               if(turnSeat == 0) {
                  if(this.decideCall(0, seatOneRank, seatZeroRank, seatTwoRank)) {
                     lordSeat = turnSeat;
                  }

                  ++this.callAttempts;
               } else if(turnSeat == 2) {
                  if(this.decideCall(2, seatOneRank, seatZeroRank, seatTwoRank)) {
                     lordSeat = turnSeat;
                  }

                  ++this.callAttempts;
               }

               subPhase = 0;
               // Bidding ends on a bid of 3, with the bidder as landlord, or once more than two
               // turns have passed with some bid standing. Example: seat 0 bids 1, then seats 1
               // and 2 pass; after three attempts bidScore is 1 and seat 0 stays landlord.
               if(bidScore > 0 && this.callAttempts > 2 || bidScore > 2) {
                  subPhase = 2;
                  if(bidScore > 2) {
                     lordSeat = turnSeat;
                     return;
                  }
               } else if(++turnSeat > 2) {
                  turnSeat = 0;
               }
            }
            break;
         default:
            break;
         }
         return;
      case 4:
         // Play starts after another walk round the table; farmers holding an unused skill 3 get a
         // +2 score popup.
         this.enterPhase(5);

         for(int seat = 0; seat < seats.length; ++seat) {
            if(seats[seat].skillIndex == 3 && !seats[seat].skillUsed && seat != lordSeat) {
               effects.addElement(new int[]{seat, 2, 0, 0, 5});
            }
         }

         this.busy = true;
         return;
      case 5:
         currentTrigger = 4;
         this.busy = false;
         switch(turnSeat) {
         case 0:
            // An AI seat waits five updates before acting.
            if(Hero.messages.isEmpty() && this.waitTicks < 5) {
               ++this.waitTicks;
               break;
            }

            // playSeatZero returns 0 when its play emptied the hand and ended the round; any other
            // result hands the turn to seat 1.
            if(this.passState != 1) {
               if(this.playSeatZero() == 0) {
                  this.awaitingPlay = false;
                  this.enterPhase(6);
                  break;
               }

               this.enterPlayPhase(5, 1);
               break;
            }

            if(this.playSeatZero() == 0) {
               this.awaitingPlay = false;
               this.enterPhase(6);
               break;
            }

            this.enterPlayPhase(5, 1);
            break;
         case 1:
            if(this.passState != 1) {
               // Seat 1 acts only after confirm sets awaitingPlay. Result 1 passes the turn to
               // seat 2, 2 means the round ended, and 0 leaves the turn with seat 1, since a pass
               // has already moved the turn inside playSeatOne.
               if(this.awaitingPlay) {
                  int result;
                  if((result = this.playSeatOne()) == 1) {
                     this.enterPlayPhase(5, 2);
                  } else if(result == 2) {
                     this.enterPhase(6);
                     this.awaitingPlay = false;
                     break;
                  }

                  this.awaitingPlay = false;
                  break;
               }
               break;
            }

            // A landlord seat 1 that passed is skipped: playSeatOne returns -1 at once and the
            // turn goes on. passState stays until an AI seat leads a new trick.
            this.playSeatOne();
            this.enterPlayPhase(5, 2);
            break;
         case 2:
            if(Hero.messages.isEmpty() && this.waitTicks < 5) {
               ++this.waitTicks;
               break;
            }

            if(this.passState != 1) {
               if(this.playSeatTwo() == 0) {
                  this.awaitingPlay = false;
                  this.enterPhase(6);
                  break;
               }

               this.enterPlayPhase(5, 0);
               break;
            }

            if(this.playSeatTwo() == 0) {
               this.awaitingPlay = false;
               this.enterPhase(6);
               break;
            }

            this.enterPlayPhase(5, 0);
            break;
         default:
            break;
         }
         return;
      case 6:
         this.busy = true;
         // A failed stage's overlay animation keeps running on the ending screen.
         if(subPhase == 2 && outcome == 1 && overlayAnim != null) {
            overlayAnim.update();
         }

         // Waits 10 updates after the round ends before the result table is shown.
         if(this.waitTicks < 10 && subPhase == 0) {
            ++this.waitTicks;
            return;
         }

         this.waitTicks = 0;
         this.resultHidden = false;
         break;
      default:
         break;
      }
   }

   /**
    * Gives the turn to seat and stays in phase 5, skipping the walk that enterPhase adds. A
    * restricted seat loses that turn: one restriction is used up, its lead and played cards are
    * cleared so others play as if it passed, a speech is queued, and the next seat moves up.
    */
   private void enterPlayPhase(int newPhase, int seat) {
      this.waitTicks = 0;
      subPhase = 0;
      phase = 5;
      turnSeat = seat;
      if(phase == 5 && restrictSeat == seat && restrictCount > 0) {
         --restrictCount;
         players[seat].lead.kind = 0;
         players[seat].lead.value = 0;
         players[seat].pickCount = 0;

         for(int k = 0; k < players[seat].picked.length; ++k) {
            markCardBlank(players[seat].picked[k]);
         }

         showSpeech("\u88ab\u9650\u5236\u4e86\uff0c\u90c1\u95f7\uff01", 12, seat);
         if(++turnSeat > 2) {
            turnSeat = 0;
         }
      }

   }

   /**
    * Starts the one-cycle walk of phase 1 before next, with setup for it. Dealing resets the deal
    * counter and the bidding-opener flag, bidding loads its images and may hand the opening to a
    * chosen seat, and bottom handover makes the landlord act. Play makes seat 1 lead if it is to
    * act, and the result sets trigger 5. The walk starts and ends at the current turnSeat.
    */
   private void enterPhase(int next) {
      phase = 1;
      nextPhase = next;
      subPhase = 0;
      this.waitTicks = 0;
      switch(next) {
      case 2:
         this.hasPendingCall = false;
         this.dealCount = 0;
         break;
      case 3:
         if(this.callImages == null) {
            this.callImages = new Image[3];

            for(int k = 0; k < this.callImages.length; ++k) {
               this.callImages[k] = GameCanvas.loadImage("/jiaofen" + (k + 1) + ".png");
            }
         }

         this.callAttempts = 0;
         if(this.hasPendingCall) {
            turnSeat = this.pendingCallSeat;
         }
         break;
      case 4:
         turnSeat = lordSeat;
         waitingForHuman = false;
         currentTrigger = 3;
         break;
      case 5:
         if(turnSeat == 1) {
            this.mustLead = true;
         }
         break;
      case 6:
         currentTrigger = 5;
         this.waitTicks = 0;
         break;
      default:
         break;
      }

      this.cycleStartSeat = (byte)turnSeat;
   }

   /**
    * Swaps count random cards between two hands, with count capped at the smaller hand: 7
    * requested against hands of 9 and 5 swaps 5. Indexes within each hand are distinct, and both
    * hands are re-sorted and recounted afterwards.
    */
   private static void swapRandomCards(int seatA, int seatB, int count) {
      count = Math.min(count, Math.min(players[seatA].cardCount, players[seatB].cardCount));
      int[] indicesA = new int[count];
      int[] indicesB = new int[count];

      for(int k = 0; k < count; ++k) {
         indicesA[k] = -1;
         indicesB[k] = -1;
      }

      for(int k = 0; k < count; ++k) {
         indicesA[k] = pickFreeIndex(0, players[seatA].cardCount, indicesA, k);
         indicesB[k] = pickFreeIndex(0, players[seatB].cardCount, indicesB, k);
      }

      Card temp = new Card();

      for(int k = 0; k < count; ++k) {
         temp.kind = players[seatB].hand[indicesB[k]].kind;
         temp.value = players[seatB].hand[indicesB[k]].value;
         players[seatB].hand[indicesB[k]].kind = players[seatA].hand[indicesA[k]].kind;
         players[seatB].hand[indicesB[k]].value = players[seatA].hand[indicesA[k]].value;
         players[seatA].hand[indicesA[k]].kind = temp.kind;
         players[seatA].hand[indicesA[k]].value = temp.value;
      }

      players[seatA].sort();
      players[seatA].countRanks();
      players[seatB].sort();
      players[seatB].countRanks();
   }

   /**
    * Draws randomRange(0, upper) until the value matches none of taken[0..filled]. Callers fill
    * taken with -1 first, so slot filled still holds -1 when compared. The loop only ends if some
    * value in that range is still free.
    */
   private static int pickFreeIndex(int lower, int upper, int[] taken, int filled) {
      int index;
      do {
         index = GameCanvas.randomRange(0, upper);

         for(int k = 0; k <= filled; ++k) {
            if(taken[k] == index) {
               index = -1;
               break;
            }
         }
      } while(index == -1);

      return index;
   }

   /**
    * Prepares the ending display for stage kind in three steps: 0 loads the overlay for kind 0
    * (looping and faster) and the result image for any kind, 1 starts the first cinematic for kind
    * 0 only, and 2 starts the second cinematic. Every step loads the corner frame image once.
    */
   public static void showEnding(int kind, int step) {
      switch(step) {
      case 0:
         endingKind = kind;
         switch(kind) {
         case 0:
            overlayAnim = new Sprite("/win" + endingKind + ".png", "/win" + endingKind + ".act", 1);
            overlayAnim.frameDelay = 2;
            overlayAnim.setAnimation(0);
            overlayAnim.loopFrame = 100;
            if(endingKind == 0) {
               overlayAnim.loop = true;
               overlayAnim.loopFrame = 0;
               overlayAnim.frameDelay = 1;
            }
            break;
         default:
            break;
         }

         resultImage = GameCanvas.loadMapImage("/win" + endingKind + ".png");
         break;
      case 1:
         if(endingKind == 0) {
            gameMidlet.app.startCinematic(1, 0, 0, null);
         }
         break;
      case 2:
         gameMidlet.app.startCinematic(1, 1, 0, null);
         break;
      default:
         break;
      }

      if(endBackground == null) {
         endBackground = GameCanvas.loadImage("/endbk.png");
      }

   }

   /**
    * Draws the ending screen. Kind 0 fills the screen with a solid colour and hides the label, and
    * kind 3 draws its image centred directly. The corner frame is drawn four times with alignment
    * modes 0..3, the overlay animation is advanced, and a back or continue label is drawn as
    * showBack selects.
    */
   public static void paintEnding(Graphics gfx, boolean showBack) {
      boolean drawResult = resultImage != null;
      boolean showLabel = true;
      switch(endingKind) {
      case 0:
         showLabel = false;
         gfx.setColor(15517933);
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         gfx.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         break;
      case 3:
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         gfx.drawImage(resultImage, GameCanvas2.screenWidth - resultImage.getWidth() >> 1, GameCanvas2.screenHeight - resultImage.getHeight() >> 1, 0);
         drawResult = false;
         break;
      default:
         break;
      }

      if(drawResult) {
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         gfx.drawImage(resultImage, GameCanvas2.screenWidth - resultImage.getWidth() >> 1, GameCanvas2.screenHeight - resultImage.getHeight() >> 1, 0);
      }

      if(endBackground != null) {
         GameCanvas.drawImageAligned(gfx, endBackground, 0, 0, 0);
         GameCanvas.drawImageAligned(gfx, endBackground, GameCanvas2.screenWidth - endBackground.getWidth(), 0, 2);
         GameCanvas.drawImageAligned(gfx, endBackground, 0, GameCanvas2.screenHeight - endBackground.getHeight(), 1);
         GameCanvas.drawImageAligned(gfx, endBackground, GameCanvas2.screenWidth - endBackground.getWidth(), GameCanvas2.screenHeight - endBackground.getHeight(), 3);
      }

      if(overlayAnim != null) {
         overlayAnim.update();
         overlayAnim.draw(gfx, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1);
      }

      if(showBack) {
         showLabel = true;
      }

      if(showLabel) {
         String label;
         if(showBack) {
            label = "\u8fd4\u56de";
         } else {
            label = "\u7ee7\u7eed";
         }

         GameCanvas.drawOutlinedText(gfx, label, 240 - GameCanvas.stringWidth(label) - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 16777215);
      }
   }

   /**
    * Draws the round result and moves score popups along. The first call only loads the two panel
    * images and returns, so the table shows from the next frame. The stage message and ending
    * screens are drawn for subPhase 1 and 2 in stage mode.
    */
   private void paintResult(Graphics gfx) {
      if(endImages == null) {
         endImages = new Image[2];
         endImages[0] = GameCanvas.loadImage("/endmsg.png");
         endImages[1] = GameCanvas.loadImage("/endlog.png");
         return;
      }

      if(GameCanvas.targetMenu != null) {
         return;
      }

      gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      if(subPhase == 0) {
         int logOffset = 0;
         int panelX = GameCanvas2.screenWidth - endImages[0].getWidth() >> 1;
         int panelY = GameCanvas2.screenHeight - endImages[0].getHeight() >> 1;
         // The banner image stacks two 32-pixel-high variants; for a loss it is shifted up 34
         // pixels so the clip shows the lower one.
         if(!players[1].won) {
            logOffset = 34;
         }

         GameCanvas.drawImageAt(gfx, endImages[0], panelX, panelY);
         gfx.setClip(panelX + (endImages[0].getWidth() >> 1), panelY, 91, 32);
         GameCanvas.drawImageAt(gfx, endImages[1], panelX + (endImages[0].getWidth() >> 1), panelY - logOffset);
         int columnX = panelX + 20;
         gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

         // One 24-pixel row per seat with four 50-pixel columns: name, role, running score, and
         // stage total in stage mode or the running score again otherwise. Losers are drawn in the
         // second colour.
         for(int seat = 0; seat < players.length; ++seat) {
            int rowY = panelY + 58 + (24 - GameCanvas2.fontHeight >> 1);
            int color = 16777215;
            if(!players[seat].won) {
               color = 3077641;
            }

            GameCanvas.drawOutlinedText(gfx, seats[seat].displayName, columnX + (50 - GameCanvas.stringWidth(seats[seat].displayName) >> 1), rowY + seat * 24, 0, color);
            if(seat == previousLordSeat) {
               GameCanvas.drawOutlinedText(gfx, "\u5730\u4e3b", columnX + 50 + (50 - GameCanvas.stringWidth("\u5730\u4e3b") >> 1), rowY + seat * 24, 0, color);
            } else {
               GameCanvas.drawOutlinedText(gfx, "\u519c\u6c11", columnX + 50 + (50 - GameCanvas.stringWidth("\u519c\u6c11") >> 1), rowY + seat * 24, 0, color);
            }

            GameCanvas.drawOutlinedText(gfx, String.valueOf(players[seat].score), columnX + 100 + (50 - GameCanvas.stringWidth(String.valueOf(players[seat].score)) >> 1), rowY + seat * 24, 0, color);
            if(gameMode != 2 && gameMode != 0) {
               GameCanvas.drawOutlinedText(gfx, String.valueOf(stageScores[seat]), columnX + 150 + (50 - GameCanvas.stringWidth(String.valueOf(stageScores[seat])) >> 1), rowY + seat * 24, 0, color);
            } else {
               GameCanvas.drawOutlinedText(gfx, String.valueOf(players[seat].score), columnX + 150 + (50 - GameCanvas.stringWidth(String.valueOf(players[seat].score)) >> 1), rowY + seat * 24, 0, color);
            }
         }

         switch(gameMode) {
         case 0:
            this.drawMenuLabel(gfx, "\u7ee7\u7eed", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u7ee7\u7eed") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
            this.drawMenuLabel(gfx, "\u56de\u4e3b\u83dc\u5355", GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
            break;
         case 1:
            this.drawMenuLabel(gfx, "\u7ee7\u7eed", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u7ee7\u7eed") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
            break;
         case 2:
            GameCanvas.drawOutlinedText(gfx, "\u4efb\u610f\u952e\u56de\u6a21\u5f0f\u9009\u62e9\u83dc\u5355", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u4efb\u610f\u952e\u56de\u6a21\u5f0f\u9009\u62e9\u83dc\u5355") >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight, 0, 16777215);
            break;
         default:
            break;
         }
      }

      switch(gameMode) {
      case 1:
         switch(subPhase) {
         case 1:
            {
               GameCanvas.drawFrame(gfx, 5, GameCanvas2.screenHeight - GameCanvas2.lineHeight * 6 >> 1, GameCanvas2.screenWidth - 10, GameCanvas2.lineHeight * 6);
               String title = null;
               String body = null;
               switch(outcome) {
               case 0:
                  {
                     title = "{0\u4efb\u52a1\u672a\u5b8c\u6210}";
                     // Counted stages report rounds left; the timed stage reports elapsed time as
                     // minutes, a dot and unpadded seconds, so 65000 ms prints 1.5.
                     if(roundLimit > 0) {
                        String note = "\u518d\u63a5\u518d\u52b1\uff0c\u8fd8\u6709" + (roundLimit - roundsPlayed) + "\u6b21\u673a\u4f1a\n";
                        body = note + "{0\u8fc7\u5173\u6761\u4ef6\uff1a}" + stageGoals[stage];
                        break;
                     }

                     String note = "\u518d\u63a5\u518d\u52b1\uff0c\u60a8\u5df1\u7ecf\u5386" + (elapsedTime / 1000L / 60L) + "." + (elapsedTime / 1000L % 60L) + "\u5206\u949f\n";
                     body = note + "{0\u8fc7\u5173\u6761\u4ef6\uff1a}" + stageGoals[stage];
                     break;
                  }
               case 1:
                  {
                     title = "{0\u4efb\u52a1\u5931\u8d25}\n";
                     String lament = "\u5509\uff01\u672a\u80fd\u507f\u613f\u554a\uff01";
                     switch(stage) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        lament = lament + "{0\u8d25\u5317}\n";
                        break;
                     case 4:
                        lament = lament + "{0\u5357\u86ee\u6b3a\u538b\u767e\u59d3}\n";
                        break;
                     default:
                        break;
                     }

                     body = lament + "{0\u8fc7\u5173\u6761\u4ef6\uff1a}" + stageGoals[stage];
                     break;
                  }
               case 2:
                  title = "{0\u4efb\u52a1\u5b8c\u6210}";
                  body = "\u606d\u559c\u4f60\u5b8c\u6210\u4e86\u6b64\u5173\u5361\u4efb\u52a1\uff0c\u592a\u68d2\u4e86! ^!^\n";
                  switch(stage) {
                  case 0:
                     body = body + "{0\u89e3\u9501\u6b66\u5c06\uff1a}\u66f9\u64cd";
                     break;
                  case 1:
                     body = body + "{0\u89e3\u9501\u6b66\u5c06\uff1a}\u5415\u5e03\u3001\u8463\u5353\u3001\u5f20\u8fbd \u3001\u8c82\u8749";
                     break;
                  case 2:
                     body = body + "{0\u89e3\u9501\u6b66\u5c06\uff1a}\u8bf8\u845b\u4eae\u3001\u534e\u96c4\u3001\u8bb8\u891a\u3001\u5c0f\u4e54\u3001\u5468\u745c";
                     break;
                  case 3:
                     body = body + "{0\u89e3\u9501\u6b66\u5c06\uff1a}\u5b59\u6743\u3001\u5b59\u5c1a\u9999\u3001\u590f\u4faf\u60c7";
                     break;
                  case 4:
                     body = body + "{0\u89e3\u9501\u6b66\u5c06\uff1a}\u5b5f\u83b7";
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }

               GameCanvas.drawWrappedText(gfx, title, GameCanvas2.screenWidth - GameCanvas.stringWidth(title) >> 1, GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5 >> 1, GameCanvas2.screenWidth - GameCanvas2.charWidth * 5);
               GameCanvas.drawWrappedText(gfx, body, 15, (GameCanvas2.screenHeight - GameCanvas2.lineHeight * 5 >> 1) + GameCanvas2.lineHeight, GameCanvas2.screenWidth - 30);
               this.drawMenuLabel(gfx, "\u7ee7\u7eed", GameCanvas2.screenWidth - GameCanvas.stringWidth("\u7ee7\u7eed") - GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
               this.drawMenuLabel(gfx, "\u56de\u4e3b\u83dc\u5355", GameCanvas2.charWidth, GameCanvas2.screenHeight - GameCanvas2.lineHeight);
               break;
            }
         case 2:
            // Stages other than 0 that did not fail, or any case while a cinematic runs, show the
            // ending screen; otherwise the game returns to the map and releases its heroes.
            if(stage != 0 && outcome != 1 || gameMidlet.app.cinematicMode != 0) {
               paintEnding(gfx, false);
               break;
            }

            gameMidlet.app.enterMap();
            this.unloadGame();
            if(seats != null) {
               for(int seat = 0; seat < seats.length; ++seat) {
                  seats[seat].release();
                  seats[seat] = null;
               }

               seats = null;
               return;
            }
            return;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Each popup is placed beside its seat's row on first sight (x still 0), then rises 8 pixels
      // per frame. When its frame count reaches 0 its delta is added to the running score, and in
      // stage mode to the stage total, before it is removed. keyPressed ignores result input until
      // this queue is empty.
      for(int k = 0; k < effects.size(); ++k) {
         int[] effect;
         if((effect = (int[])effects.elementAt(k))[2] == 0) {
            effect[2] = (GameCanvas2.screenWidth - endImages[0].getWidth() >> 1) + 28 + 140;
            effect[3] = (GameCanvas2.screenHeight - endImages[0].getHeight() >> 1) + 55 + 22 * effect[0];
         }

         if(effect[1] > 0) {
            GameCanvas.drawDigitString(gfx, numberSheet, "+" + effect[1], effect[2], effect[3], 9);
         } else {
            GameCanvas.drawDigitString(gfx, numberSheet, "" + effect[1], effect[2], effect[3], 9);
         }

         if(effect[4] == 0) {
            players[effect[0]].score += effect[1];
            if(gameMode == 1) {
               stageScores[effect[0]] += effect[1];
            }

            effects.removeElementAt(k--);
         } else {
            effect[3] -= 8;
            effect[4]--;
            effects.setElementAt(effect, k);
         }
      }

      gfx.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Collects a release only while some key is held; paint clears those keys from heldKeys at the
    * end of the frame.
    */
   public final void keyReleased(int keyCode) {
      if(isHeroShowing()) {
         return;
      }

      int mask = GameCanvas2.mapKeyCode(keyCode);
      if(heldKeys != 0) {
         releasedKeys |= mask;
      }
   }

   /**
    * Routes seat 1's input by phase: bidding, result screens, or play and forced discards. While a
    * hero is showing, only key 7 works, and it hides all heroes.
    */
   public final void keyPressed(int keyCode) {
      if(isHeroShowing()) {
         if(keyCode == 7) {
            for(int seat = 0; seat < 3; ++seat) {
               seats[seat].showing = false;
            }
         }

         return;
      }

      int mask = GameCanvas2.mapKeyCode(keyCode);
      heldKeys |= mask;
      if(firstKey == 0) {
         firstKey = mask;
      }

      if(phase == 3) {
         switch(keyCode) {
         case 3:
         case Canvas.KEY_NUM4:
            // Moving the bid cursor skips options 1..bidScore, since a bid must beat the current
            // one, while 0 (pass) stays reachable. With bidScore 2, moving right from 0 skips 1
            // and 2 and lands on 3; moving past 3 wraps to 0.
            --this.bidCursor;

            while(this.bidCursor > 0 && this.bidCursor <= bidScore) {
               --this.bidCursor;
            }

            if(this.bidCursor < 0) {
               this.bidCursor = 3;
            }
            return;
         case 4:
         case Canvas.KEY_NUM6:
            ++this.bidCursor;

            while(this.bidCursor > 0 && this.bidCursor <= bidScore) {
               ++this.bidCursor;
            }

            if(this.bidCursor > 3) {
               this.bidCursor = 0;
            }
            return;
         case 5:
         case Canvas.KEY_NUM5:
            // Confirming counts an attempt and takes the landlord seat only when the chosen bid
            // beats the current one; the end rule matches the one update applies to AI bids.
            if(turnSeat == 1) {
               ++this.callAttempts;
               if(bidScore < this.bidCursor) {
                  bidScore = this.bidCursor;
                  lordSeat = turnSeat;
               }

               if(bidScore > 0 && this.callAttempts > 2 || bidScore > 2) {
                  subPhase = 2;
                  if(bidScore > 2) {
                     lordSeat = turnSeat;
                  }
                  return;
               }

               if(++turnSeat > 2) {
                  turnSeat = 0;
               }
            }
            return;
         default:
            break;
         }
         return;
      }

      if(phase == 6) {
         if(this.resultHidden) {
            return;
         }

         // Result input waits until the result is visible and every score popup has been applied.
         if(!effects.isEmpty()) {
            return;
         }

         // Stores this round's win flag for skill 13, which checks the previous round.
         for(int seat = 0; seat < seats.length; ++seat) {
            players[seat].prevWon = players[seat].won;
         }

         switch(gameMode) {
         case 0:
            for(int seat = 0; seat < seats.length; ++seat) {
               if(seats[seat].skillIndex == 13) {
                  players[seat].prevWon = players[seat].won;
                  break;
               }
            }

            // Key 7 takes the action drawn at the right-hand label and deals again; key 6 takes
            // the left-hand label and goes to the main menu, releasing the heroes. Either way the
            // game is saved.
            if(keyCode == 7) {
               resetRound();
               this.resetGame();
               GameCanvas.saveGame();
            } else if(keyCode == 6) {
               this.unloadGame();
               gameMidlet.app.startMainMenu();
               GameCanvas.saveGame();
               if(seats != null) {
                  for(int seat = 0; seat < seats.length; ++seat) {
                     seats[seat].release();
                     seats[seat] = null;
                  }

                  seats = null;
               }
            }

            if(endImages != null) {
               for(int k = 0; k < endImages.length; ++k) {
                  endImages[k] = null;
               }

               endImages = null;
            }
            return;
         case 1:
            switch(subPhase) {
            case 0:
               if(keyCode == 7) {
                  // Each stage sets outcome from its goal. Stage 0: after 2 rounds, 2 wins clear
                  // it, 1 continues and 0 fails; stage 1 clears when an opponent total hits 0;
                  // stage 2 must clear within 15 minutes; stage 3 needs seat 0's total at 0 within
                  // 15 rounds; stage 4 needs 7 losses by seat 2 within 20 rounds.
                  switch(stage) {
                  case 0:
                     if(roundsPlayed < 2) {
                        outcome = 0;
                     } else if(roundsPlayed == 2) {
                        if(roundsWon > 1) {
                           outcome = 2;
                        } else if(roundsWon != 0) {
                           outcome = 0;
                        } else {
                           outcome = 1;
                        }
                     } else if(roundsWon > 1) {
                        outcome = 2;
                     } else {
                        outcome = 1;
                     }
                     break;
                  case 1:
                     if(roundsPlayed < 10 || stageScores[0] <= 0 || stageScores[2] <= 0) {
                        if(stageScores[0] > 0 && stageScores[2] > 0) {
                           outcome = 0;
                        } else {
                           outcome = 2;
                        }
                     } else {
                        outcome = 1;
                     }
                     break;
                  case 2:
                     if((elapsedTime = System.currentTimeMillis() - stageStartTime) < 900000L) {
                        if(stageScores[2] <= 0) {
                           outcome = 2;
                        } else {
                           outcome = 0;
                        }
                     } else {
                        outcome = 1;
                     }
                     break;
                  case 3:
                     if(roundsPlayed < 15 || stageScores[0] <= 0) {
                        if(stageScores[0] <= 0) {
                           outcome = 2;
                        } else {
                           outcome = 0;
                        }
                     } else {
                        outcome = 1;
                     }
                     break;
                  case 4:
                     if(roundsPlayed < 20 || players[2].losses >= 7) {
                        if(players[2].losses >= 7) {
                           outcome = 2;
                        } else {
                           outcome = 0;
                        }
                     } else {
                        outcome = 1;
                     }
                     break;
                  default:
                     break;
                  }

                  subPhase = 1;
                  this.resultShown = false;
                  // A failed stage loads the lose overlay and points the menu back at this stage.
                  if(outcome == 1) {
                     overlayAnim = new Sprite("/lose.png", "/lose.act", 1);
                     overlayAnim.frameDelay = 1;
                     overlayAnim.setAnimation(0);
                     overlayAnim.loopFrame = 5;
                     GameCanvas.menuIndex = stage;
                     return;
                  }

                  // A cleared stage unlocks the next one. The hero unlocks, popup and save happen
                  // only the first time, guarded by the stored "lev" flag for the stage.
                  if(outcome == 2) {
                     showEnding(stage, 0);
                     if(stage < 4) {
                        GameCanvas.stageUnlocked[stage + 1] = true;
                     }

                     if(GameCanvas.getFlagValue("lev" + stage) == 0) {
                        GameCanvas.setFlagValue("lev" + stage, 1);
                        GameCanvas.menuIndex = stage + 1;
                        switch(stage) {
                        case 0:
                           GameCanvas.heroUnlocked[3] = true;
                           break;
                        case 1:
                           GameCanvas.heroUnlocked[5] = true;
                           GameCanvas.heroUnlocked[12] = true;
                           GameCanvas.heroUnlocked[14] = true;
                           GameCanvas.heroUnlocked[15] = true;
                           GameCanvas.showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5415\u5e03\u3001\u8463\u5353\u3001\u5f20\u8fbd \u3001\u8c82\u8749!", 20, 0);
                           break;
                        case 2:
                           GameCanvas.heroUnlocked[4] = true;
                           GameCanvas.heroUnlocked[6] = true;
                           GameCanvas.heroUnlocked[9] = true;
                           GameCanvas.heroUnlocked[11] = true;
                           GameCanvas.heroUnlocked[13] = true;
                           GameCanvas.showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u8bf8\u845b\u4eae\u3001\u534e\u96c4\u3001\u8bb8\u891a\u3001\u5c0f\u4e54\u3001\u5468\u745c!", 20, 0);
                           break;
                        case 3:
                           GameCanvas.heroUnlocked[7] = true;
                           GameCanvas.heroUnlocked[8] = true;
                           GameCanvas.heroUnlocked[10] = true;
                           GameCanvas.showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5b59\u6743\u3001\u5b59\u5c1a\u9999\u3001\u590f\u4faf\u60c7!", 20, 0);
                           break;
                        case 4:
                           GameCanvas.heroUnlocked[16] = true;
                           GameCanvas.showPopup(-1, "\u89e3\u9501\u6b66\u5c06:\u5b5f\u83b7!", 20, 0);
                           break;
                        default:
                           break;
                        }

                        GameCanvas.saveGame();
                        return;
                     }
                     return;
                  }
               }
               return;
            case 1:
               // When the goal is not reached yet, key 7 deals the next round and key 6 leaves to
               // the main menu; a settled stage moves on to the ending with key 7.
               if(outcome == 0) {
                  if(keyCode == 7) {
                     this.resetGame();
                     return;
                  }

                  if(keyCode == 6) {
                     gameMidlet.app.startMainMenu();
                     this.unloadGame();
                     if(seats != null) {
                        for(int seat = 0; seat < seats.length; ++seat) {
                           seats[seat].release();
                           seats[seat] = null;
                        }

                        seats = null;
                        return;
                     }
                  }
                  return;
               }

               if(keyCode == 7) {
                  subPhase = 2;
                  if(endImages != null) {
                     for(int k = 0; k < endImages.length; ++k) {
                        endImages[k] = null;
                     }

                     endImages = null;
                  }

                  showEnding(stage, 1);
                  return;
               }
               return;
            case 2:
               // Stage 0, or any failed stage, starts the closing cinematic on the first key 7;
               // other stages go back to the map.
               if(stage == 0) {
                  if(keyCode == 7 && !this.resultShown) {
                     showEnding(stage, 2);
                     this.resultShown = true;
                     return;
                  }
                  return;
               }

               if(outcome == 1) {
                  if(keyCode == 7 && !this.resultShown) {
                     showEnding(stage, 2);
                     this.resultShown = true;
                     return;
                  }
                  return;
               }

               if(keyCode == 7) {
                  gameMidlet.app.enterMap();
                  this.unloadGame();
                  if(seats != null) {
                     for(int seat = 0; seat < seats.length; ++seat) {
                        seats[seat].release();
                        seats[seat] = null;
                     }

                     seats = null;
                     return;
                  }
               }
               return;
            default:
               return;
            }
         case 2:
            // Mode 2 clears the hero ranking, tears the game down and returns to mode selection
            // with a closing popup.
            autoPlay = false;

            for(int k = 0; k < GameCanvas.heroRanking.length; ++k) {
               GameCanvas.heroRanking[k] = 0;
            }

            this.resetGame();
            this.unloadGame();
            gameMidlet.app.openModeSelect(1);
            GameCanvas.saveGame();
            if(seats != null) {
               for(int seat = 0; seat < seats.length; ++seat) {
                  seats[seat].release();
                  seats[seat] = null;
               }

               seats = null;
            }

            if(endImages != null) {
               for(int k = 0; k < endImages.length; ++k) {
                  endImages[k] = null;
               }

               endImages = null;
            }

            GameCanvas.showPopup(-1, "\u65b0\u624b\u6559\u7a0b\u7ed3\u675f!", 30, 0);
            return;
         default:
            break;
         }
         return;
      }

      if(phase == 5 || waitingForHuman) {
         switch(keyCode) {
         case 1:
         case Canvas.KEY_NUM2:
            if(handCursor >= players[1].cardCount) {
               // Up raises the card under the cursor by moveStep and counts it in table.state;
               // down lowers it again, and each move only applies when the card is in the opposite
               // position. With the cursor past the hand, slot 0 is used.
               if(table.primaryPos[0][1] != 180 - moveStep) {
                  table.primaryPos[0][1] -= moveStep;
                  ++table.state;
                  return;
               }
               break;
            }

            if(table.primaryPos[players[1].cardCount - 1 - handCursor][1] != 180 - moveStep) {
               table.primaryPos[players[1].cardCount - 1 - handCursor][1] -= moveStep;
               ++table.state;
               return;
            }
            break;
         case 2:
         case Canvas.KEY_NUM8:
            if(handCursor >= players[1].cardCount) {
               if(table.primaryPos[0][1] == 180 - moveStep) {
                  table.primaryPos[0][1] += moveStep;
                  --table.state;
                  return;
               }
               break;
            }

            if(table.primaryPos[players[1].cardCount - 1 - handCursor][1] == 180 - moveStep) {
               table.primaryPos[players[1].cardCount - 1 - handCursor][1] += moveStep;
               --table.state;
               return;
            }
            break;
         case 3:
         case Canvas.KEY_NUM4:
            if(--handCursor < 0) {
               handCursor = players[1].cardCount - 1;
               return;
            }
            break;
         case 4:
         case Canvas.KEY_NUM6:
            if(++handCursor > players[1].cardCount - 1) {
               handCursor = 0;
               return;
            }
            break;
         case 5:
         case Canvas.KEY_NUM5:
            // A forced discard needs exactly discardCounts[1] raised cards. The cards go to
            // pendingCards only for skill types 0 and 4 while the action is at step 5, when seat 1
            // is giving cards away; in every other case they go to the flying display.
            if(waitingForHuman) {
               if(checkDiscardCount(1)) {
                  waitingForHuman = false;
                  if(pendingType != 0 && pendingType != 4) {
                     this.collectSelected(1, 0);
                  } else if(actionStep == 5) {
                     this.collectSelected(1, 1);
                  } else {
                     this.collectSelected(1, 0);
                  }

                  discardCounts[1] = 0;
                  return;
               }

               GameCanvas.showPopup(-1, "\u53ea\u53ef\u4ee5\u4e22" + discardCounts[1] + "\u5f20\u724c\u554a", 10, 0);
               return;
            }

            // Confirm in phase 5 only arms awaitingPlay; update then checks the raised cards
            // through playSeatOne.
            if(phase == 5 && turnSeat == 1) {
               this.awaitingPlay = true;
               this.mustLead = false;
               return;
            }
            break;
         case 6:
            return;
         case 7:
            // Seat 1 may fire a play-time skill once per round on its own turn; skills that spend
            // 2 or 3 cards are refused with a popup when the hand is too small.
            if(turnSeat == 1 && currentTrigger == 4 && !seats[1].skillUsed && seats[turnSeat].triggerPhase == 4) {
               byte skill = seats[1].skillIndex;
               int handSize = players[1].cardCount;
               boolean enough;
               switch(skill) {
               case 0:
               case 6:
               case 7:
                  neededCardCount = 2;
                  enough = handSize >= 2;
                  break;
               case 2:
               case 8:
               case 11:
               case 16:
                  neededCardCount = 3;
                  enough = handSize >= 3;
                  break;
               default:
                  enough = true;
                  break;
               }

               if(!enough) {
                  GameCanvas.showPopup(-1, "\u597d\u50cf\u6ca1\u6709" + neededCardCount + "\u5f20\u724c\u54e6\uff01", 10, 0);
                  return;
               }

               setPendingAction(turnSeat, seats[turnSeat].skillIndex);
               seats[turnSeat].skillUsed = true;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Drops the scene, ending overlay and ending images held in static fields so they can be
    * reclaimed.
    */
   public static void releaseEndingResources() {
      background = null;
      tableImage = null;
      if(overlayAnim != null) {
         overlayAnim.release();
      }

      overlayAnim = null;
      resultImage = null;
      endBackground = null;
   }

   /**
    * Resets the table and drops every large image this object or the statics hold; callers also
    * release the heroes themselves afterwards.
    */
   public final void unloadGame() {
      this.resetGame();
      background = null;
      tableImage = null;
      if(overlayAnim != null) {
         overlayAnim.release();
      }

      overlayAnim = null;
      resultImage = null;
      endBackground = null;
      if(endImages != null) {
         for(int k = 0; k < endImages.length; ++k) {
            endImages[k] = null;
         }

         endImages = null;
      }

   }

   /**
    * Ends a round won by seat 1's side and sets up the result screen. lordSeat becomes the first
    * seat with an empty hand, so that seat opens the next deal's bidding. In stage mode each
    * seat's running score is added to its stage total. The round counts toward roundsPlayed and
    * roundsWon on counted stages.
    */
   private void finishRoundWin() {
      phase = 6;
      previousLordSeat = lordSeat;
      // the seat that went out first opens the next deal
      if(players[0].cardCount == 0) {
         lordSeat = 0;
      } else if(players[1].cardCount == 0) {
         lordSeat = 1;
      } else {
         lordSeat = 2;
      }

      if(endImages == null) {
         endImages = new Image[2];
         endImages[0] = GameCanvas.loadImage("/endmsg.png");
         endImages[1] = GameCanvas.loadImage("/endlog.png");
      }

      subPhase = 0;
      waitTicks = 0;
      resultHidden = true;
      if(stage != -1 && gameMode == 1) {
         for(int seat = 0; seat < 3; ++seat) {
            stageScores[seat] += players[seat].score;
         }
      }

      switch(stage) {
      case 0:
      case 1:
      case 3:
      case 4:
         ++roundsPlayed;
         ++roundsWon;
         break;
      default:
         break;
      }
   }

   /**
    * Ends a round lost by seat 1's side, the same way as finishRoundWin except that roundsWon is
    * not raised.
    */
   private void finishRoundLose() {
      phase = 6;
      previousLordSeat = lordSeat;
      // the seat that went out first opens the next deal
      if(players[0].cardCount == 0) {
         lordSeat = 0;
      } else if(players[1].cardCount == 0) {
         lordSeat = 1;
      } else {
         lordSeat = 2;
      }

      if(endImages == null) {
         endImages = new Image[2];
         endImages[0] = GameCanvas.loadImage("/endmsg.png");
         endImages[1] = GameCanvas.loadImage("/endlog.png");
      }

      subPhase = 0;
      waitTicks = 0;
      resultHidden = true;
      if(stage != -1 && gameMode == 1) {
         for(int seat = 0; seat < 3; ++seat) {
            stageScores[seat] += players[seat].score;
         }
      }

      switch(stage) {
      case 0:
      case 1:
      case 3:
      case 4:
         ++roundsPlayed;
         break;
      default:
         break;
      }
   }

   /**
    * Queues a speech bubble for seat, or a full-width message when seat is -1; a duration of 0
    * becomes 10. Text is wrapped to the bubble's inner width (frame width minus 16) and its widest
    * line is recorded. Anything in Hero.messages pauses update and drawPhase until it is gone.
    */
   private static void showSpeech(String text, int duration, int seat) {
      MessageBox box;
      (box = new MessageBox()).anchor = seat;
      box.displayTime = duration;
      box.text = text.trim();
      box.speed = 2;
      box.scrollOffset = 0;
      box.kind = 1;
      if(duration == 0) {
         box.displayTime = 10;
      }

      if(seat != -1) {
         box.lines = GameCanvas.splitLines(box.text, chatFrame.getWidth() - 16);
      } else {
         box.lines = GameCanvas.splitLines(box.text, GameCanvas2.screenWidth - GameCanvas2.charWidth * 3);
      }

      for(int k = 0; k < box.lines.length; ++k) {
         int width;
         if((width = GameCanvas.stringWidth(box.lines[k])) > box.maxWidth) {
            box.maxWidth = width;
         }
      }

      Hero.messages.addElement(box);
   }

   /**
    * Picks an AI bid and returns whether it was placed. The choice depends only on the three
    * ranks, not on which seat bids: choice 2 or 0 draws from randomRange(1, 4), and the other
    * cases draw from randomRange(0, 4). A draw at or below the current bid raises it by one; a
    * higher draw becomes the bid.
    */
   private boolean decideCall(int seat, int seatOneRank, int seatZeroRank, int seatTwoRank) {
      int choice = -1;
      if(seatOneRank >= seatTwoRank) {
         if(seatOneRank <= seatZeroRank) {
            choice = 1;
         }
      } else if(seatTwoRank >= seatZeroRank) {
         choice = 2;
      } else {
         choice = 0;
      }

      if(choice == 2) {
         int bid;
         if((bid = GameCanvas.randomRange(1, 4)) <= bidScore) {
            ++bidScore;
         } else {
            bidScore = bid;
         }

         showSpeech("\u53eb" + bidScore + "\u5206", 12, seat);
         return true;
      }

      if(choice == 0) {
         int bid;
         if((bid = GameCanvas.randomRange(1, 4)) <= bidScore) {
            ++bidScore;
         } else {
            bidScore = bid;
         }

         showSpeech("\u53eb" + bidScore + "\u5206", 12, seat);
         return true;
      }

      if(GameCanvas.randomRange(0, 2) == 0) {
         int bid;
         if((bid = GameCanvas.randomRange(0, 4)) <= bidScore) {
            ++bidScore;
         } else {
            bidScore = bid;
         }

         // callAttempts is never negative, so a zero bid is always lifted to 1 and the refusal
         // below is not reached.
         if(callAttempts >= 0 && bidScore == 0) {
            bidScore = 1;
         }

         if(bidScore == 0) {
            showSpeech("\u4e0d\u53eb\u5206", 12, seat);
            return false;
         }

         showSpeech("\u53eb" + bidScore + "\u5206", 12, seat);
         return true;
      }

      int bid;
      if((bid = GameCanvas.randomRange(0, 4)) <= bidScore) {
         ++bidScore;
      } else {
         bidScore = bid;
      }

      if(callAttempts >= 0 && bidScore == 0) {
         bidScore = 1;
      }

      if(bidScore == 0) {
         showSpeech("\u4e0d\u53eb\u5206", 12, seat);
         return false;
      }

      showSpeech("\u53eb" + bidScore + "\u5206", 12, seat);
      return true;
   }

   /**
    * Clears the middle row and copies seat's played cards into it. Seat 1 leaves it empty, since
    * its own picked row already shows them.
    */
   private void showPlayedCards(boolean unused, int seat) {
      PlayerState.bottomCount = 0;

      for(int k = 0; k < players[seat].picked.length; ++k) {
         markCardBlank(PlayerState.bottomCards[k]);
      }

      if(seat == 1) {
         return;
      }

      lastPlayedSeat = (byte)seat;
      PlayerState.bottomCount = players[seat].pickCount;

      for(int k = 0; k < players[seat].pickCount; ++k) {
         PlayerState.bottomCards[k].kind = players[seat].picked[k].kind;
         PlayerState.bottomCards[k].value = players[seat].picked[k].value;
      }
   }

   /**
    * Plays seat 0's turn. Returns -1 when seat 0 is a landlord that passed this trick, 0 when its
    * play emptied the hand (after settling and ending the round), and 1 otherwise. It answers seat
    * 2's lead when there is one, since seat 2 plays just before it, and otherwise seat 1's. When
    * both leads are empty it leads a new trick.
    */
   private int playSeatZero() {
      if(passState == 0) {
         return -1;
      }

      players[0].pickCount = 0;

      for(int k = 0; k < players[0].picked.length; ++k) {
         markCardBlank(players[0].picked[k]);
      }

      // Leading clears passState, so a landlord that passed earlier plays again from the next
      // trick; chooseLead fills pickCount, and that many cards come off the count.
      if(players[2].lead.kind == 0 && players[1].lead.kind == 0) {
         passState = -1;
         players[0].chooseLead();
         players[0].sort();
         players[0].cardCount -= players[0].pickCount;
         if(players[0].lead.kind == 4) {
            ++bombCount;
            this.addAnimation(1);
         } else if(players[0].lead.kind >= 5 && players[0].lead.kind <= 12) {
            this.addAnimation(0);
         } else {
            int roll;
            if((roll = GameCanvas.randomRange(0, 20)) < 4) {
               showSpeech(taunts[roll], 12, 0);
            }
         }

         this.showPlayedCards(true, 0);
         if(players[0].cardCount <= 0) {
            if(this.settleScore(0)) {
               this.finishRoundWin();
            } else {
               this.finishRoundLose();
            }

            return 0;
         }

         return 1;
      }

      if(players[2].lead.kind != 0) {
         // With seat 1 as landlord and passed, seat 0 does not beat its partner's lead above value
         // 2 and passes instead.
         if(lordSeat == 1 && passState == 1 && players[2].lead.value > 2) {
            players[0].lead.kind = 0;
            int roll;
            if((roll = GameCanvas.randomRange(4, 20)) < 8) {
               showSpeech("\u8fc7\u724c!" + taunts[roll], 12, 0);
            } else {
               showSpeech("\u8fc7\u724c!!!", 12, 0);
            }

            return 1;
         }

         // tryBeat gets 1 when seat 1 is landlord and 3 otherwise; on failure seat 0 passes, and a
         // landlord seat 0 is then skipped for the rest of the trick.
         if(!players[0].tryBeat(players[2].lead, lordSeat == 1 ? 1 : 3)) {
            if(lordSeat == 0) {
               passState = 0;
            }

            players[0].lead.kind = 0;
            int roll;
            if((roll = GameCanvas.randomRange(4, 20)) < 8) {
               showSpeech("\u8fc7\u724c!" + taunts[roll], 12, 0);
            } else {
               showSpeech("\u8fc7\u724c!!!", 12, 0);
            }

            return 1;
         }

         // Lead kind 4 is a bomb, which raises the stake and plays the bomb animation; kinds 5..12
         // play the sequence animation.
         if(players[0].lead.kind == 4) {
            ++bombCount;
            this.addAnimation(1);
         } else if(players[0].lead.kind >= 5 && players[0].lead.kind <= 12) {
            this.addAnimation(0);
         } else {
            int roll;
            if((roll = GameCanvas.randomRange(0, 20)) < 4) {
               showSpeech(taunts[roll], 12, 0);
            }
         }

         players[0].sort();
         players[0].cardCount -= players[0].pickCount;
         this.showPlayedCards(true, 0);
         if(players[0].cardCount <= 0) {
            if(this.settleScore(0)) {
               this.finishRoundWin();
            } else {
               this.finishRoundLose();
            }

            return 0;
         }
      } else {
         // With seat 2 as landlord and passed, seat 0 leaves a partner's lead above value 13
         // alone.
         if(lordSeat == 2 && passState == 2 && players[1].lead.value > 13) {
            players[0].lead.kind = 0;
            int roll;
            if((roll = GameCanvas.randomRange(4, 20)) < 8) {
               showSpeech("\u8fc7\u724c!" + taunts[roll], 12, 0);
            } else {
               showSpeech("\u8fc7\u724c!!!", 12, 0);
            }

            return 1;
         }

         if(!players[0].tryBeat(players[1].lead, lordSeat == 1 ? 1 : 3)) {
            if(lordSeat == 0) {
               passState = 0;
            }

            players[0].lead.kind = 0;
            int roll;
            if((roll = GameCanvas.randomRange(4, 20)) < 8) {
               showSpeech("\u8fc7\u724c!" + taunts[roll], 12, 0);
            } else {
               showSpeech("\u8fc7\u724c!!!", 12, 0);
            }

            return 1;
         }

         if(players[0].lead.kind == 4) {
            ++bombCount;
            this.addAnimation(1);
            showSpeech("\u706b\u7bad\u6765\u4e86!", 12, 0);
         } else if(players[0].lead.kind >= 5 && players[0].lead.kind <= 12) {
            this.addAnimation(0);
            showSpeech("\u987a\u98ce\u987a\u6c34\u554a!", 12, 0);
         } else {
            int roll;
            if((roll = GameCanvas.randomRange(0, 20)) < 4) {
               showSpeech(taunts[roll], 12, 0);
            }
         }

         players[0].sort();
         players[0].cardCount -= players[0].pickCount;
         this.showPlayedCards(true, 0);
         if(players[0].cardCount <= 0) {
            if(this.settleScore(0)) {
               this.finishRoundWin();
            } else {
               this.finishRoundLose();
            }

            return 0;
         }
      }

      return 1;
   }

   // marks a card slot as empty
   private static void markCardBlank(Card card) {
      card.kind = 4;
      card.value = 17;
   }

   /**
    * Checks seat 1's raised cards and plays them. Returns 0 for a pass, a refused selection or a
    * forced lead, 1 after a valid play, 2 when the play ended the round and -1 when seat 1 is a
    * landlord that passed. With nothing raised it passes and hands the turn to seat 2, unless seat
    * 1 must lead or both others have no lead.
    */
   private int playSeatOne() {
      if(table.state == 0) {
         if(!mustLead) {
            if(passState != 1) {
               players[1].pickCount = 0;

               for(int k = 0; k < players[1].picked.length; ++k) {
                  markCardBlank(players[1].picked[k]);
               }

               if(table.state != 0) {
                  for(int k = 0; k < players[1].cardCount; ++k) {
                     if(table.primaryPos[k][1] == 180 - moveStep) {
                        table.primaryPos[k][1] += moveStep;
                     }
                  }

                  table.state = 0;
                  showSpeech("\u8fc7\u724c!!!", 12, 0);
               } else {
                  if(players[0].lead.kind == 0 && players[2].lead.kind == 0) {
                     showSpeech("\u8bf7\u51fa\u724c", 20, 1);
                     return 0;
                  }

                  showSpeech("\u8fc7\u724c!!!", 16, 1);
                  players[1].lead.kind = 0;
                  if(lordSeat == 1) {
                     passState = 1;
                  }
               }

               this.enterPlayPhase(5, 2);
               return 0;
            }
         } else {
            GameCanvas.showPopup(-1, "\u60a8\u662f\u5730\u4e3b\uff01\u8bf7\u51fa\u724c", 20, 0);
         }

         return 0;
      }

      if(passState == 1) {
         return -1;
      }

      players[1].pickCount = 0;

      for(int k = 0; k < players[1].picked.length; ++k) {
         markCardBlank(players[1].picked[k]);
      }

      players[1].selectedCount = 0;

      // Raised cards are collected in hand order into selected; checkSelection sets lead from them
      // and returns 0 for a shape it rejects.
      for(int k = 0; k < players[1].cardCount; ++k) {
         if(table.primaryPos[k][1] == 180 - moveStep) {
            players[1].selected[players[1].selectedCount].kind = players[1].hand[k].kind;
            players[1].selected[players[1].selectedCount].value = players[1].hand[k].value;
            players[1].selectedCount++;
         }
      }

      if(players[1].checkSelection() != 0) {
         boolean beats;
         if(players[0].lead.kind != 0) {
            // A play beats the standing lead when it has the same kind and a higher value, or when
            // it is a bomb (kind 4) over another kind. A value-16 kind-1 lead can only be met by
            // value 16 whose first selected card has kind 1. Seat 0's lead is checked before seat
            // 2's.
            beats = players[1].lead.kind != players[0].lead.kind ? players[1].lead.kind == 4
                  : (players[0].lead.value == 16 && players[0].lead.kind == 1 ? players[1].lead.value == 16 && players[1].selected[0].kind == 1
                  : players[1].lead.value > players[0].lead.value);
         } else if(players[2].lead.kind != 0) {
            beats = players[1].lead.kind != players[2].lead.kind ? players[1].lead.kind == 4
                  : (players[2].lead.value == 16 && players[2].lead.kind == 1 ? players[1].lead.value == 16 && players[1].selected[0].kind == 1
                  : players[1].lead.value > players[2].lead.value);
         } else {
            // A lead to an empty table always stands and sets passState to 3.
            passState = 3;
            beats = true;
         }

         if(!beats) {
            for(int k = 0; k < players[1].cardCount; ++k) {
               if(table.primaryPos[k][1] == 180 - moveStep) {
                  table.primaryPos[k][1] += moveStep;
               }
            }

            table.state = 0;
            GameCanvas.showPopup(-1, "\u51fa\u724c\u597d\u50cf\u5c0f\u4e86", 20, 0);
            return 0;
         }

         for(int k = 0; k < players[1].cardCount; ++k) {
            if(table.primaryPos[k][1] == 180 - moveStep) {
               players[1].picked[players[1].pickCount].kind = players[1].hand[k].kind;
               players[1].picked[players[1].pickCount].value = players[1].hand[k].value;
               players[1].pickCount++;
            }
         }

         if(players[1].lead.kind == 4) {
            ++bombCount;
            this.addAnimation(1);
         } else if(players[1].lead.kind >= 5 && players[1].lead.kind <= 12) {
            this.addAnimation(0);
         }

         // Played slots are lowered, blanked and counted; sort then moves the blanks away, and
         // cardCount drops by the number removed.
         int removed = 0;
         players[1].pickCount = 0;

         for(int k = 0; k < players[1].cardCount; ++k) {
            if(table.primaryPos[k][1] == 180 - moveStep) {
               table.primaryPos[k][2] = 0;
               table.primaryPos[k][1] += moveStep;
               markCardBlank(players[1].hand[k]);
               ++removed;
               players[1].pickCount++;
            }

            table.primaryPos[k][2] = 1;
         }

         refreshSeatOne();
         players[1].cardCount -= removed;
         table.state = 0;
         players[1].sort();
         this.showPlayedCards(true, 1);
         if(players[1].cardCount <= 0) {
            if(this.settleScore(1)) {
               this.finishRoundWin();
            } else {
               this.finishRoundLose();
            }

            return 2;
         }

         return 1;
      }

      for(int k = 0; k < players[1].cardCount; ++k) {
         if(table.primaryPos[k][1] == 180 - moveStep) {
            table.primaryPos[k][1] += moveStep;
         }
      }

      table.state = 0;
      GameCanvas.showPopup(-1, "\u51fa\u7684\u724c\u597d\u50cf\u4e0d\u5bf9\u554a\uff01", 20, 0);
      return 0;
   }

   /**
    * Plays seat 2's turn with the same return values as playSeatZero. Seat 2 answers seat 1, which
    * plays just before it, and falls back to seat 0's lead when seat 1 passed; with both empty it
    * leads.
    */
   private int playSeatTwo() {
      if(passState == 2) {
         return -1;
      }

      players[2].pickCount = 0;

      for(int k = 0; k < players[2].picked.length; ++k) {
         markCardBlank(players[2].picked[k]);
      }

      if(players[1].lead.kind == 0 && players[0].lead.kind == 0) {
         passState = -1;
         players[2].chooseLead();
         players[2].sort();
         players[2].cardCount -= players[2].pickCount;
         if(players[2].lead.kind == 4) {
            ++bombCount;
            this.addAnimation(1);
            showSpeech("\u70b8\u5f39", 12, 2);
         } else if(players[2].lead.kind >= 5 && players[2].lead.kind <= 12) {
            this.addAnimation(0);
            showSpeech("\u987a\u5b50", 12, 2);
         }

         this.showPlayedCards(true, 2);
         if(players[2].cardCount <= 0) {
            if(this.settleScore(2)) {
               this.finishRoundWin();
            } else {
               this.finishRoundLose();
            }

            return 0;
         }

         return 1;
      }

      if(players[1].lead.kind != 0) {
         // With seat 0 as landlord and passed, seat 2 passes on its partner's lead above value 2.
         if(lordSeat == 0 && passState == 0 && players[1].lead.value > 2) {
            players[2].lead.kind = 0;
            showSpeech("\u8fc7\u724c!!!", 12, 2);
            return 1;
         }

         // tryBeat gets 1 when seat 0 is landlord and 3 otherwise; a landlord seat 2 that cannot
         // beat marks itself passed for the trick.
         if(players[2].tryBeat(players[1].lead, lordSeat == 0 ? 1 : 3)) {
            if(players[2].lead.kind == 4) {
               ++bombCount;
               this.addAnimation(1);
            } else if(players[2].lead.kind >= 5 && players[2].lead.kind <= 12) {
               this.addAnimation(0);
            }

            players[2].sort();
            players[2].cardCount -= players[2].pickCount;
            this.showPlayedCards(true, 2);
            if(players[2].cardCount <= 0) {
               if(this.settleScore(2)) {
                  this.finishRoundWin();
               } else {
                  this.finishRoundLose();
               }

               return 0;
            }
         } else {
            players[2].lead.kind = 0;
            int roll;
            if((roll = GameCanvas.randomRange(4, 20)) < 8) {
               showSpeech("\u8fc7\u724c!" + taunts[roll], 12, 2);
            } else {
               showSpeech("\u8fc7\u724c!!!", 12, 2);
            }

            if(lordSeat == 2) {
               passState = 2;
            }
         }
      } else {
         // With seat 1 as landlord and passed, seat 2 passes on a partner's lead above value 13.
         if(lordSeat == 1 && passState == 1 && players[0].lead.value > 13) {
            players[2].lead.kind = 0;
            showSpeech("\u8fc7\u724c!!!", 12, 2);
            return 1;
         }

         if(players[2].tryBeat(players[0].lead, lordSeat == 0 ? 1 : 3)) {
            if(players[2].lead.kind == 4) {
               ++bombCount;
               this.addAnimation(1);
            } else if(players[2].lead.kind >= 5 && players[2].lead.kind <= 12) {
               this.addAnimation(0);
            }

            players[2].sort();
            players[2].cardCount -= players[2].pickCount;
            this.showPlayedCards(true, 2);
            if(players[2].cardCount <= 0) {
               if(this.settleScore(2)) {
                  this.finishRoundWin();
               } else {
                  this.finishRoundLose();
               }

               return 0;
            }
         } else {
            players[2].lead.kind = 0;
            showSpeech("\u8fc7\u724c!!!", 12, 2);
            if(lordSeat == 2) {
               passState = 2;
            }
         }
      }

      return 1;
   }

   /**
    * True when seat 1 has exactly discardCounts[1] cards raised; on a mismatch every raised card
    * is lowered and the raised count is reset, so the player picks again.
    */
   private static boolean checkDiscardCount(int seat) {
      int raised = 0;
      int[][] positions = table.primaryPos;

      for(int k = 0; k < players[1].cardCount; ++k) {
         if(positions[k][1] == 180 - moveStep) {
            ++raised;
         }
      }

      if(raised != discardCounts[1]) {
         for(int k = 0; k < players[1].cardCount; ++k) {
            if(positions[k][1] == 180 - moveStep) {
               positions[k][1] += moveStep;
            }
         }

         table.state = 0;
         return false;
      }

      return true;
   }

   /**
    * Takes count cards from seat's hand by a fixed preference and queues them for display
    * (destination 0) or for hand-over (destination 1); all count entries are queued, including any
    * that stayed unfilled. Removed slots are blanked or filled from the last card, and cardCount
    * drops with each one. A 30-frame flying display starts.
    */
   private void discardFromSeat(int seat, int count, int destination) {
      cardFlyActive = true;
      cardFlyTimer = 30;
      Card[] taken = new Card[count];

      for(int k = 0; k < count; ++k) {
         taken[k] = new Card();
      }

      int takenCount = 0;
      players[seat].countRanks();
      int singles = 0;
      int singleStart = 17;
      int pairStart = 17;

      // Scans ranks 10 down to 3, counting singles and keeping the lowest rank held once and the
      // lowest held twice. For ranks 3×1, 5×2, 7×1 and 9×1 that gives singles 3, singleStart 3 and
      // pairStart 5. 17 means none was found, and is reset to 3.
      for(int rank = 10; rank >= 3; --rank) {
         switch(players[seat].rankCounts[rank]) {
         case 1:
            ++singles;
            singleStart = rank;
            break;
         case 2:
            pairStart = rank;
            break;
         default:
            break;
         }
      }

      if(singleStart > 13) {
         singleStart = 3;
      }

      if(pairStart > 13) {
         pairStart = 3;
      }

      int run = 1;
      done: {
         // When the singles fit in count, every single below rank 14 is taken. Otherwise singles
         // that sit in a run shorter than 5 are taken, so longer runs stay whole; pairs get the
         // same treatment afterwards.
         if(singles <= count) {
            for(int k = singleStart; k < players[seat].cardCount; ++k) {
               if(players[seat].hand[k].value < 14 && players[seat].rankCounts[players[seat].hand[k].value] == 1) {
                  taken[takenCount].kind = players[seat].hand[k].kind;
                  taken[takenCount].value = players[seat].hand[k].value;
                  markCardBlank(players[seat].hand[k]);
                  ++takenCount;
                  --singles;
                  players[seat].cardCount--;
                  if(takenCount == count) {
                     break done;
                  }
               }
            }
         } else {
            for(int k = singleStart; k < players[seat].cardCount; ++k) {
               if(players[seat].rankCounts[players[seat].hand[k].value] == 1) {
                  ++run;
               } else if(run < 5) {
                  for(int inner = singleStart; inner < players[seat].cardCount; ++inner) {
                     if(players[seat].hand[inner].value < 14) {
                        if(players[seat].hand[inner].value == k) {
                           taken[takenCount].kind = players[seat].hand[inner].kind;
                           taken[takenCount].value = players[seat].hand[inner].value;
                           players[seat].hand[inner].kind = players[seat].hand[players[seat].cardCount - 1].kind;
                           players[seat].hand[inner].value = players[seat].hand[players[seat].cardCount - 1].value;
                           markCardBlank(players[seat].hand[players[seat].cardCount - 1]);
                           ++takenCount;
                           ++singleStart;
                           --singles;
                           players[seat].cardCount--;
                        }

                        if(takenCount == count) {
                           break done;
                        }
                     }
                  }

                  k += run;
                  run = 0;
               }
            }
         }

         int pairRun = 1;
         if(singles <= count) {
            for(int k = pairStart; k < players[seat].cardCount; ++k) {
               if(players[seat].hand[k].value < 14 && players[seat].rankCounts[players[seat].hand[k].value] == 1) {
                  taken[takenCount].kind = players[seat].hand[k].kind;
                  taken[takenCount].value = players[seat].hand[k].value;
                  players[seat].hand[k].kind = players[seat].hand[players[seat].cardCount - 1].kind;
                  players[seat].hand[k].value = players[seat].hand[players[seat].cardCount - 1].value;
                  markCardBlank(players[seat].hand[players[seat].cardCount - 1]);
                  ++takenCount;
                  players[seat].cardCount--;
                  if(takenCount == count) {
                     break done;
                  }
               }
            }
         } else {
            for(int k = pairStart; k < players[seat].cardCount; ++k) {
               if(players[seat].hand[k].value < 14) {
                  if(players[seat].rankCounts[players[seat].hand[k].value] == 1) {
                     ++pairRun;
                  } else if(pairRun < 5) {
                     for(int inner = pairStart; inner < players[seat].cardCount; ++inner) {
                        if(players[seat].hand[inner].value == k) {
                           taken[takenCount].kind = players[seat].hand[inner].kind;
                           taken[takenCount].value = players[seat].hand[inner].value;
                           players[seat].hand[inner].kind = players[seat].hand[players[seat].cardCount - 1].kind;
                           players[seat].hand[inner].value = players[seat].hand[players[seat].cardCount - 1].value;
                           markCardBlank(players[seat].hand[players[seat].cardCount - 1]);
                           ++takenCount;
                           players[seat].cardCount--;
                           if(takenCount == count) {
                              break done;
                           }

                           taken[takenCount].kind = players[seat].hand[inner + 1].kind;
                           taken[takenCount].value = players[seat].hand[inner + 1].value;
                           players[seat].hand[inner + 1].kind = players[seat].hand[players[seat].cardCount - 1].kind;
                           players[seat].hand[inner + 1].value = players[seat].hand[players[seat].cardCount - 1].value;
                           markCardBlank(players[seat].hand[players[seat].cardCount - 1]);
                           ++takenCount;
                           ++pairStart;
                           players[seat].cardCount--;
                           if(takenCount == count) {
                              break done;
                           }
                        }
                     }

                     k += pairRun;
                     pairRun = 0;
                  }
               }
            }
         }

         // If still short, the hand is re-sorted and recounted, and any card below rank 14 whose
         // rank is not held four times is taken, so four-of-a-kinds stay whole.
         if(takenCount < count) {
            players[seat].sort();
            players[seat].countRanks();

            for(int k = 0; k < players[seat].cardCount; ++k) {
               if(players[seat].hand[k].value < 14 && players[seat].rankCounts[players[seat].hand[k].value] != 4) {
                  taken[takenCount].kind = players[seat].hand[k].kind;
                  taken[takenCount].value = players[seat].hand[k].value;
                  players[seat].hand[k].kind = players[seat].hand[players[seat].cardCount - 1].kind;
                  players[seat].hand[k].value = players[seat].hand[players[seat].cardCount - 1].value;
                  markCardBlank(players[seat].hand[players[seat].cardCount - 1]);
                  ++takenCount;
                  players[seat].rankCounts[taken[takenCount - 1].value]--;
                  players[seat].cardCount--;
                  if(takenCount == count) {
                     break done;
                  }
               }
            }
         }

         players[seat].sort();
      }

      players[seat].sort();

      for(int k = 0; k < count; ++k) {
         switch(destination) {
         case 0:
            flyingCards.addElement(taken[k]);
            break;
         case 1:
            pendingCards.addElement(taken[k]);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Removes the cards seat has raised in its position table, re-sorts and recounts the hand and
    * clears the raised count. The taken cards go to the flying display (destination 0) or to
    * pendingCards (destination 1). taken is sized by discardCounts[seat], so callers set that
    * count to the number of raised cards first.
    */
   private void collectSelected(int seat, int destination) {
      int[][] positions = null;
      int removed = 0;
      cardFlyActive = true;
      cardFlyTimer = 30;
      switch(seat) {
      case 0:
         positions = table.leftPos;
         break;
      case 1:
         positions = table.primaryPos;
         break;
      case 2:
         positions = table.rightPos;
         break;
      default:
         break;
      }

      if(flyingCards == null) {
         flyingCards = new Vector();
      }

      Card[] taken = new Card[discardCounts[seat]];

      for(int k = 0; k < discardCounts[seat]; ++k) {
         taken[k] = new Card();
      }

      int takenCount = 0;

      // Each raised slot is lowered and blanked; every slot still held ends with its [2] flag set
      // so it is drawn.
      for(int k = 0; k < players[seat].cardCount; ++k) {
         if(positions[k][1] == 180 - moveStep) {
            positions[k][2] = 0;
            positions[k][1] += moveStep;
            taken[takenCount].kind = players[seat].hand[k].kind;
            taken[takenCount].value = players[seat].hand[k].value;
            ++takenCount;
            markCardBlank(players[seat].hand[k]);
            ++removed;
         }

         positions[k][2] = 1;
      }

      players[seat].cardCount -= removed;
      players[seat].sort();
      players[seat].countRanks();
      table.state = 0;

      for(int k = 0; k < removed; ++k) {
         switch(destination) {
         case 0:
            flyingCards.addElement(taken[k]);
            break;
         case 1:
            pendingCards.addElement(taken[k]);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Counts down the 30-frame flying display and shows the cards in a framed row at a quarter of
    * the screen width; when the timer passes zero the list is emptied and the display turns off.
    */
   private void drawFlyingCards(Graphics gfx) {
      if(!cardFlyActive) {
         return;
      }

      --cardFlyTimer;
      if(cardFlyTimer < 0) {
         cardFlyActive = false;
         flyingCards.removeAllElements();
      }

      if(flyingCards.size() > 0) {
         GameCanvas.drawFrame(gfx, (GameCanvas2.screenWidth >> 2) - 10, (GameCanvas2.screenHeight >> 1) - 5, cardGapNarrow * flyingCards.size() + 26 + 10, 56);
      }

      for(int k = 0; k < flyingCards.size(); ++k) {
         Card card;
         if((card = (Card)flyingCards.elementAt(k)).value == 16) {
            GameCanvas.drawImageClipped(gfx, cardSheet, card.kind * 26, 144, 26, 36, (GameCanvas2.screenWidth >> 2) + cardGapNarrow * k, (GameCanvas2.screenHeight >> 1) + 5);
         } else {
            GameCanvas.drawImageClipped(gfx, cardSheet, (card.value - 3) * 26, card.kind * 36, 26, 36, (GameCanvas2.screenWidth >> 2) + cardGapNarrow * k, (GameCanvas2.screenHeight >> 1) + 5);
         }
      }
   }

   /**
    * Sorts seat 1's hand and marks every held slot as visible, so cards that moved during sorting
    * are drawn.
    */
   private static void refreshSeatOne() {
      players[1].sort();

      for(int k = 0; k < players[1].cardCount; ++k) {
         table.primaryPos[k][2] = 1;
      }

   }

   /**
    * Queued counter-skill commands, encoded as "step+type+seat"
    */
   private String[] pendingCommands = null;
   /** Current step of the skill being resolved */
   public static byte actionStep = 0;
   /** Target seat for the pending action */
   public static byte targetSeat = 0;
   /** Countdown for "limit next" action */
   public int restrictCount = 0;
   /** Seat being limited by the turn-limit effect */
   public int restrictSeat = 0;
   /** Whether a seat will open the bidding */
   private boolean hasPendingCall = false;
   /** Seat that opens the bidding */
   private int pendingCallSeat = -1;
   /** Cards taken from a seat, waiting to be handed over */
   private Vector pendingCards = null;
   /** True while cards are flying */
   private boolean cardFlyActive = false;
   /** Animation timer for flying cards */
   private int cardFlyTimer = 0;
   /** Display list while cards are flying */
   private Vector flyingCards = null;

}
