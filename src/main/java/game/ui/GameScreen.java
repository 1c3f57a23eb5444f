/*
 * Runs the in-game screen as a state machine keyed by the static state field. requestState queues
 * a state number, and enterPendingState cleans up after the state being left and builds the lists
 * or text the new one needs. update and updateFrame advance the world only in state 1, drawState
 * paints the page for the current state, and handleInput sends Display.keyCode to that state's
 * handler. Menu pages share index, candidates, sellList and the static title, subtitle and
 * description strings: the build methods fill them and the draw methods read them on later frames.
 * Dialogue runs through scriptLoader, which loadScript must create before runScript,
 * continueScript or any notify method is called.
 */
package game.ui;

import game.Hero;
import game.Unit;
import game.BagStore;
import game.GearSets;
import game.CombatCalc;
import game.Sprite;
import game.SpellBook;
import game.BossEnemy;
import game.EquipSets;
import game.Chest;
import game.ItemCatalog;
import game.ItemSlots;
import game.MaterialCatalog;
import game.ShoeCatalog;
import game.SkillTables;
import game.Tables;
import game.WeaponSlots;

import app.audio.Display;
import app.audio.TextUtil;
import app.core.audio.TextBlock;
import app.codes.ImageLoader;
import app.codes.TileMap;

import calrevo.ScriptLoader;
import calrevo.ScriptRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen painter and menu input for the in-game UI. drawState() picks what to paint from the
 * static state value. Most states repaint a base page first and then overlay a dialog only once
 * dialog.openBox() reports the box is ready.
 *
 * Screen-state controller driven by the static state value, with the player, dialog and flags
 * shared through static fields. Most states read Display.keyCode, and each negative key code is
 * paired with a digit key code so that both trigger the same action.
 *
 * Screen state lives mostly in static fields, so every instance shares the cursor, scroll and
 * unlock state.
 */
public final class GameScreen {

   /**
    * Set to the current time when a save is written in state 37, so the slot can store year,
    * month, day, hour and minute.
    */
   private Calendar calendar;
   /**
    * Shared by every instance. drawState, update, updateFrame and handleInput all switch on it,
    * and within this file only enterPendingState writes it, copying from queuedState.
    */
   public static int state;
   /**
    * The state that was left on the last switch, or -1 before the first one. Setup code compares
    * it with known states to decide whether to keep the cursor, the lists and the loaded text.
    */
   private int previousState = -1;
   /**
    * Written by requestState and consumed by enterPendingState, which resets it to -1. A second
    * request before the switch replaces the first, so only the last request in a frame takes
    * effect.
    */
   private int queuedState = -1;
   /**
    * Cycles 0 to 4 in drawMinimap to blink the player dot and the unit outlines. It is reset to 0
    * on every switch that runs setup.
    */
   private int minimapBlink;
   /**
    * Frame counter of the animated currency icon, kept in 0 to 11 by drawCurrencyIcon and reset on
    * every switch that runs setup.
    */
   private int coinFrame;

   /**
    * The companion screen passed to the constructor. Its openBox and drawTwoLines calls draw the
    * pop-up boxes that most states place over their base page.
    */
   public static GameScreen2 dialog;
   /** The running screen; CombatCalc, GearSets and EquipSets reach the game through it. */
   public static GameScreen instance;
   /**
    * Built in state 3. The minimap, camera, tile events and paintFrame all read it, so none of
    * those may run before state 3 has been entered.
    */
   public TileMap map;
   /**
    * Created in state 3 together with the map. It is static so that the static helpers, such as
    * isInputBlocked and tryDoubleTap, can reach it.
    */
   public static Hero player;
   /**
    * update and updateFrame test this for null before looping. paintFrame and runActors test
    * map.enemyCount instead, so it must be set whenever the map reports enemies.
    */
   public Sprite[] actors;
   /**
    * Loops read units up to the static unitCount, so unitCount must stay within 0..10. It
    * applies to whichever instance is updating.
    */
   public Unit[] units = new Unit[10];
   public static int unitCount = 0;
   /**
    * Set when state 9 opens to one plus the number of active side tasks. It bounds both the rows
    * drawn on the task page and the cursor wrap.
    */
   private int taskTabCount;
   public static boolean blackout;

   /**
    * Which of the four stat rows the assignment cursor is on. The state-4 up and down keys wrap it
    * in 0 to 3, and starting assignment resets it to 0.
    */
   private int statRow;
   /**
    * The list cursor shared by every menu page, the shop and the sell list. The setup case for
    * each page in enterPendingState decides whether it is kept or reset to 0, so a page switch may
    * carry a stale value.
    */
   public int index;
   /**
    * Chooses which title and body pair of the main-task text is shown. It is derived from flag 1
    * when state 9 opens.
    */
   private int mainTaskPage = 0;
   /**
    * When set, updateCamera places the camera 3 pixels higher for one update and then clears the
    * flag. While quaking, update sets it every other tick, which makes the view shake.
    */
   private static boolean cameraDirty;
   /**
    * True while the second row of the status page is in point-assignment mode. Left and right then
    * move points between exp and statBonus instead of switching pages.
    */
   private boolean assigningStats;
   /**
    * A colour that floods the whole frame once. paintFrame clears the screen with it after the
    * world layers and sets it back to -1, and -1 means no flash.
    */
   public static int flashColor = -1;
   private Sprite swapSprite;
   public static int cameraX;
   public static int cameraY;

   /**
    * Sprite frame numbers of the five shop tab icons in tab order, indexed by shopTab.
    */
   private int[] shopTabFrames = new int[] {9, 10, 2, 3, 4};
   /**
    * Five two-character category names stored end to end. drawShopPage cuts out characters
    * shopTab*2 to shopTab*2+2.
    */
   private String categoryNames = "道具衣服武器饰品鞋子";
   /**
    * Selected shop category, 0 to 4. Tab 0 is the item stock and tabs 1 to 4 are the equipment
    * kinds.
    */
   private int shopTab;
   /**
    * Output of wrapText from the most recent build method, drawn by every info panel. A build must
    * run before its page is drawn, since the array starts out null.
    */
   private static String[] descriptionLines = null;
   /**
    * Scratch buffer that appendInfo joins with '|'. Each build method sets it to null first so
    * that text from an earlier build does not carry over.
    */
   private static String infoText = null;
   /**
    * Item name shown at the top of the info panel. The build methods set it and the draw methods
    * read it on later frames.
    */
   private static String titleText = null;
   private static String subtitleText = null;

   /**
    * Outline and fill colours of the title, chosen by the build methods from the item's grade.
    * They keep their values until the next build.
    */
   private static int titleOutlineColor;
   private static int titleColor;

   /**
    * Bag slot numbers collected by the appraisal setup or by filterByType. Only the first
    * candidateCount entries are valid, and clearCandidates sets the rest to -1. The constructor
    * sizes the array to 100.
    */
   private byte[] candidates;
   /**
    * Number of valid entries at the front of candidates. A byte, so it must stay below 128.
    */
   public byte candidateCount = 0;
   /**
    * Cursor into candidates on the appraisal pages, wrapped in 0 to candidateCount-1 by the up and
    * down keys.
    */
   private int appraiseIndex;
   /**
    * Bag slot numbers of the items that can be sold, sized to bagSize by initSellList. On the sell
    * pages index is a position in this list, not a bag slot.
    */
   private byte[] sellList;
   /**
    * Number of valid entries at the front of sellList, rebuilt by buildSellList after every sale.
    */
   private byte sellCount;
   /**
    * Cursor into candidates on the replacement list of state 19. It starts at 0 each time that
    * state opens.
    */
   private int replaceIndex;
   /**
    * The seven row labels of the status page. The first two are drawn at x 100 and the rest at x
    * 56.
    */
   private static String[] statLabels = new String[] {"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："};


   /**
    * Fixed at 9 in the constructor. Used as the width of one digit when money badges are
    * right-aligned and when the status slash is placed.
    */
   private final int badgeDigitWidth;
   /**
    * Working copy of the talisman count while appraising by charm. Only when the player leaves
    * state 17 is the number used taken from the bag.
    */
   private int charmCount;
   /**
    * Amount chosen in the quantity dialog. handleQuantityInput keeps it between 1 and the computed
    * maximum, and the cancel key sets it to 0.
    */
   public byte quantity;

   /**
    * Points added for now to strength, constitution, agility and intellect during assignment.
    * finishStatAssign either adds them to the player or gives them back to exp.
    */
   private int[] statBonus = new int[4];

   /**
    * Set to 2 when a heal item is used. paintFrame highlights the left half of the potion panel
    * while it is above 0 and counts it down once per paint.
    */
   private int healFlash;
   /**
    * The energy-item counterpart of healFlash, which highlights the right half of the potion
    * panel.
    */
   private int energyFlash;
   /**
    * One counter per spell slot, set to 2 on a successful cast. The ring loop in paintFrame turns
    * the slot border white while it counts down.
    */
   private int[] spellFlash = new int[3];

   /**
    * Cycles 0 to 6 while the player has unspent points. The points icon is drawn while it is below
    * 4.
    */
   private int pointsBlink;
   /**
    * While true, loadTargetPanel may copy a new target. Loading clears it, and update sets it
    * again 26 updates later.
    */
   public boolean targetPanelFree = true;
   /**
    * Counts updates while the target panel is shown; update resets it to 0 when the panel hides.
    */
   public int targetPanelTimer;
   public boolean targetPanelShown;
   /**
    * A copy of the target taken once by loadTargetPanel. It is not refreshed while the panel is
    * shown, so the bar shows the hp the target had when it was loaded.
    */
   private String targetName;
   private byte targetBadge;
   private int targetHp;
   private int targetMaxHp;
   private int targetLevel;

   private ScriptLoader scriptLoader;
   /**
    * Alternates between 0 and 1 to animate the next-page arrow in drawDialogPanel.
    */
   private int nextArrowFrame;
   /**
    * Intro counter of the dialog panel: ticks 0 to 5 slide it up, 6 to 10 shake it, and 11 means
    * ready. parseScript resets it to 0, while the choice states set it straight to 11 so the panel
    * starts in place.
    */
   private int panelTicks;
   /**
    * How many quarter-width steps the portrait image has moved in so far, from 0 to 4.
    */
   private int portraitStep;
   /**
    * Which line of dialogScript is shown. Each line is one entry with its own two-digit group
    * prefix.
    */
   private int entryIndex;
   /**
    * The two-digit prefix of the current entry. Group 0 draws the portrait image once the panel is
    * ready.
    */
   private int groupType;
   /**
    * True while the portrait slides in. drawDialogPanel and advanceLine both hold back input and
    * text until it clears.
    */
   private boolean portraitSliding;
   /**
    * First wrapped line of the page on screen. It steps by 2 because drawText shows two lines.
    */
   private int pageLine = 0;
   private int entryOffset = 0;
   private byte[] lineLengths = null;
   /**
    * Text of the current entry without its two-digit prefix.
    */
   private String entryText = null;
   /**
    * Lines of the loaded script, one entry per line. It is cleared when state 35 is left for a
    * different state.
    */
   private TextBlock dialogScript;
   /**
    * enterPendingState runs cleanup and setup only while this is true, and requestState always
    * sets it back to true.
    */
   private boolean needsRefresh = true;
   /**
    * Swap space for the unit sort in updateFrame.
    */
   private Unit swapUnit;
   /**
    * While true, updateCamera leaves the camera alone and updateFrame moves it by panDx and panDy
    * each frame until panSteps runs out.
    */
   private boolean panning;
   /**
    * Pixels moved per pan step. startPan copies it into panDx or panDy with the sign of the
    * direction.
    */
   private int panSpeed = 4;
   private int panSteps = 0;

   /**
    * Camera movement per frame while panning, set by startPan from the direction.
    */
   private int panDx;
   private int panDy;
   /**
    * The last event word found under the hero. Its low ten bits select the script block.
    */
   private int tileEvent;
   /**
    * Top-left corner of the last triangle drawn by drawArrow.
    */
   private int arrowX = 0;
   private int arrowY = 0;
   /**
    * Width of a spell icon. It is read again on each HUD paint and used for both sides of a slot.
    */
   private int spellSlotSize;
   private int skillIconWidth;
   private int levelCap;
   /**
    * Held only while drawAnimatedIcon runs, and cleared right after drawing.
    */
   private Image overlayImage;
   private int overlayWidth;
   private int overlayHeight;




   /**
    * Clip window and starting y of the intro text that is drawn while flag 13 is set.
    */
   private int scrollClipHeight = 280;
   private int scrollClipTop = 200;
   private int scrollStartY = 300;



   /**
    * Counts frames of the intro overlay while flag 14 is set. Above 20 the backdrop starts to
    * slide, and above 65 the intro ends.
    */
   private int introFrame;
   /**
    * Set once the intro overlay has finished. The note display in paintFrame runs only after this.
    */
   private boolean introDone;
   /**
    * World x of the intro backdrop before it slides.
    */
   private int backdropX = 231;
   private int buttonOffset = 0;
   /**
    * Field initializers run in declaration order. This reads backdropX from above and yields 261.
    */
   private int overlayX = backdropX + 30;
   private int overlayY = 25;
   /**
    * Frame counter of the three-note display, wrapping from 12 back to 0.
    */
   private int beatStep;
   /**
    * x positions of the six possible notes. They pair by index with beatPitches, which gives each
    * note's y.
    */
   private final int[] beatNotes = new int[] {164, 179, 224, 293, 357, 356};
   private final int[] beatPitches = new int[] {40, 107, 166, 152, 150, 77};
   /**
    * Three different indexes into beatNotes, or -1 in each entry when cleared.
    */
   private int[] beatChoice = new int[3];
   /**
    * Size of the highlight region on the mall page, set by handleMallInput.
    */
   private static int markWidth;
   private static int markHeight;
   private static int wrappedLineCount;
   private static int wrappedHeight;
   /**
    * Vertical offset of the mall text. drawMallPage decrements it each frame, and changing page
    * resets it to 0.
    */
   public static int mallScroll;
   /**
    * Zero-based save slot chosen in state 65 and kept in 0 to 2 by the up and down keys. Saving,
    * loading and the slot list all use it.
    */
   public static int saveSlot;

   /**
    * Height of the prompt boxes in states 50 and 68. The text line is drawn 5 pixels below 160
    * minus this.
    */
   private int promptBoxHeight = 60;
   /**
    * Screen positions of the four station menu choices in a 2-by-2 grid, indexed by flag 8.
    */
   private final int[][] buttonPositions = new int[][] {
           {20, 270},
           {120, 270},
           {20, 295},
           {120, 295}
   };
   /**
    * Area numbers of the five stations. drawStationMenu and the state 57 to 61 handler index it
    * the same way, and Tables.labels gives each area's name.
    */
   private final int[] stationAreas = new int[] {6, 24, 0, 34, 13};
   /**
    * Frames since defeat. The defeat box waits until it passes 6.
    */
   private int defeatFrames;
   private int defeatBoxHeight = 60;
   /**
    * Set by setNotice before state 36 opens. The setup for state 36 wraps it, so it must not be
    * null by then.
    */
   private String noticeMessage;
   /**
    * Scroll counter shared by the notice scroll in state 36 and the intro text in paintFrame.
    * reset and the state-36 setup set it back to 0.
    */
   private int textScroll;
   /**
    * Number of wrapped lines of noticeMessage, which decides when the notice scroll has finished.
    */
   private int noticeLineCount;
   /**
    * Read once at construction, so Display.fontHeight must already be set when a GameScreen is
    * built.
    * Used as the line spacing of the scrolling message in state 36, so it also sets how long that
    * scroll runs.
    */
   private int noticeLineSpacing = Display.fontHeight + 5;
   /**
    * Scratch values for drawCurrencyIcon and drawItemIcon, overwritten on every call.
    */
   private int iconTransform;
   private int iconId;
   private int stackCount;
    /**
     * Counts drawListCursor calls to blink the selection box.
     */
    private int cursorBlink;
   /**
    * Scratch vector for wrapText. It is created and dropped on every call.
    */
   private static Vector wrapLines = null;
   /**
    * Scratch values for countDigits, so countDigits reads and writes this instance's fields.
    */
   private int digitResult;
   private int digitRemainder;
   /**
    * Animation counter of the event markers, advanced once per paint while markers are shown.
    */
   private int markerTick;
   /**
    * Offscreen picture of the open map cells. It is built when state 2 opens and released when it
    * is left.
    */
   private static Image minimapImage;
   /**
    * Graphics of minimapImage. beginOffscreen points Display.graphics at it while the image is
    * being filled.
    */
   private static Graphics offscreenGraphics;
   /**
    * Where beginOffscreen stores the live Display.graphics. drawMinimapImage puts it back.
    */
   private Graphics canvasGraphics;
   /**
    * While true, update marks the camera dirty every other tick. startQuake and stopQuake switch
    * it.
    */
   private boolean quaking;
   private int quakeTick;
   /**
    * Camera position from the previous updateCamera call. The difference to the new position is
    * passed to the map scroller.
    */
   private static int lastCameraX;
   private static int lastCameraY;
   /**
    * Set when the save list is opened from the system page, so that Back returns there instead of
    * to play.
    */
   private boolean fromSystemTab = false;
   public static boolean debugMode;

   /**
    * Size of one digit in the 12-glyph strip, read again on each HUD paint.
    */
   private int potionDigitWidth;
   private int potionDigitHeight;
   /**
    * Top-left corner of the spell bar, which sits one pixel in from the bottom-left of the screen.
    */
   private int spellBarLeft;
   private int spellBarTop;
   /**
    * True from runScript until endScript. While set, state 1 ignores movement keys and tile events
    * do not fire.
    */
   public boolean scriptRunning = false;
   /**
    * Script block of the last runScript call. continueScript passes it to map.endEvents.
    */
   private int effectBlock;
   /**
    * Counts frames since the dialog panel became ready. handleChoice ignores keys until it reaches
    * 2.
    */
   private int panelFrames;
   /**
    * Wrapped lines of the current entry, built by splitLines. An open colour code is closed at the
    * end of one line and reopened at the start of the next.
    */
   private String[] entryLines = new String[0];
   /**
    * Step of the eight-frame marker loop in drawText, and the point where the marker is drawn.
    */
   private int cartFrame;
   private int[] cartPosition = new int[2];
   /**
    * Colour of the message in state 41.
    */
   private int highlightColor = 16711680;
   boolean mainTaskPending;
    /**
     * Emptied when state 6 is left.
     */
    private Vector eventQueue = new Vector();
   /**
    * Persistent unlocks. saveFlags writes them to slot 0, loadSaveSlot reads them back from slot
    * 0, and the mall page uses them to decide whether each prompt opens and whether to draw the
    * owned mark.
    */
   public static boolean showHelp = false;
   public static boolean showMenu = false;
   public static boolean expBoostUnlocked = false;
   public static boolean bossDefeated = false;
   public static boolean eventSeen = false;
   public static boolean bossDefeated2 = false;
   public static boolean chestOpened = false;
   public static boolean doorOpened = false;
   public static boolean bossDefeated3 = false;
   public static boolean attrReassignUnlocked = false;
    private static boolean endingSeen = false;
   /**
    * Scratch layout values used by the skill pages.
    */
   private int lineHeight;
   private int labelY;
   /**
    * Set from mallPage on every handleMallInput call. They give the prompt the confirm key opens
    * and where the highlight is drawn.
    */
   private static int mallTipId;
   private static int mallPage;
   private static int mallMarkX;
   private static int mallMarkY;
   private static int mallMarkSrcX;
   private static int mallMarkSrcY;
   /**
    * Whether the last confirm on the mall page opened a prompt.
    */
   public static boolean mallTipOpen;
   /**
    * Height of the tutorial tip box in states 32 to 34.
    */
   private int tipBoxHeight = 45;
   /**
    * Height of the shortcut box in state 22.
    */
   private int shortcutBoxHeight = 50;
   /**
    * Row spacing of the shortcut choices. It reads Display.fontHeight at construction.
    */
   private int shortcutRowHeight = Display.fontHeight + 2;
   /**
    * 160 minus the box height plus 5, which is 115. This matches the text y that other boxes
    * opened at 160 use.
    */
   private int shortcutTop = 160 - shortcutBoxHeight + 5;
   /**
    * Size of the last halo corner image, stored by drawHalo.
    */
   private static int haloWidth;
   private static int haloHeight;
   private static int haloOverlap = 3;
   /**
    * Position in SpellBook.skillIndex on the skill tree page. Entries of -1 separate the groups.
    */
   private int skillCursor;

    /**
     * Sets this as the shared instance and stores the dialog, then queues state 3. The map and
     * player are built by the first enterPendingState. candidates gets its 100 entries here.
     */
    public GameScreen(GameScreen2 screen) {
      this.badgeDigitWidth = 9;
      dialog = screen;
      instance = this;
      requestState(3);
      this.candidates = new byte[100];
      this.calendar = Calendar.getInstance();
   }

    // Switches to the state queued by requestState: cleans up the state being left, then sets up the new one.
    public final void enterPendingState() {
      // A negative queuedState means no state is queued.
      if (queuedState < 0) {
         // Returns without changing anything, so calling this every frame is harmless.
         return;
      }
      // From here on previousState holds the state being left and state holds the new one. The setup
      // cases compare against previousState to decide whether to keep index and lists.
      previousState = GameScreen.state;
      state = queuedState;
      // Cleared at once so that the same request is not applied twice.
      queuedState = -1;
      // The new state is already in place. When needsRefresh is false, only the flag is restored
      // and neither cleanup nor setup runs.
      if (!needsRefresh) {
         needsRefresh = true;
         return;
      }
      // Both animation counters restart on every real switch.
      minimapBlink = 0;
      coinFrame = 0;
      // Cleanup for the state being left. It runs before setup, so a state that re-enters itself
      // still drops its resources and then builds them again.
      switch (previousState) {
         // Leaving the minimap drops the offscreen image and both graphics references, then asks
         // the VM to collect garbage.
         case 2:
            minimapImage = null;
            canvasGraphics = null;
            offscreenGraphics = null;
            System.gc();
            break;
         case 6:
            eventQueue.removeAllElements();
            System.gc();
            break;
         // Both task texts are released when the task page closes, and its setup reads them again.
         case 9:
            GameScreen2.mainTaskText = null;
            GameScreen2.sideTaskText = null;
            break;
         case 35:
            // Entering state 35 from state 35 keeps dialogScript and flag 109.
            if (previousState != state) {
               dialogScript = null;
               GameScreen2.setFlag(109, 0);
            }
            break;
         default:
            break;
      }

      // Setup for the new state. States without a case here need no preparation.
      switch (state) {
         case 1:
            break;
         case 2: {
            // The minimap uses two pixels per map cell, and the marker position centres it on the
            // 240 by 320 screen. For example, a 60 by 40 map gives a 120 by 80 image drawn at 60,
            // 120.
            int markerX = (240 - (this.map.blocked[0].length << 1)) / 2;
            int markerY = (320 - (this.map.blocked.length << 1)) / 2;
            int mapWidth = this.map.blocked[0].length << 1;
            int mapHeight = this.map.blocked.length << 1;
            minimapImage = Image.createImage(mapWidth, mapHeight);
            offscreenGraphics = minimapImage.getGraphics();
            offscreenGraphics.setFont(Display.font);
            canvasGraphics = null;
            // Drawing is redirected into the image. beginOffscreen saves the canvas graphics and
            // points Display.graphics at offscreenGraphics, so the fills below land in
            // minimapImage.
            this.beginOffscreen();
            Display.graphics.setColor(10244887);
            Display.graphics.fillRect(0, 0, mapWidth, mapHeight);
            Display.graphics.setColor(16772769);

            // a 2x2 dot for every map cell that is false
            for (int row = 0; row < this.map.blocked.length; ++row) {
               for (int col = 0; col < this.map.blocked[0].length; ++col) {
                  if (!this.map.blocked[row][col]) {
                     Display.graphics.fillRect(col << 1, row << 1, 2, 2);
                  }
               }
            }

            // Restores the canvas and draws the finished image once. drawMinimap draws it again
            // every frame after this.
            this.drawMinimapImage(markerX, markerY);
            break;
         }
         // The first state: it builds the map and the hero, then queues the play state.
         case 3:
            this.map = new TileMap(this);
            player = new Hero(this, 0, 0, (byte)0);
            this.requestState(1);
            break;
         // Status page. Coming from the sell page drops sellList, pending stat points are cleared,
         // and coming from play opens on the second row when unspent points remain.
         case 4:
            if (previousState == 30) {
               sellList = null;
            }

            clearStatBonus();
            index = 0;
            if (previousState == 1) {
               ImageLoader.clearCache();
               if (player.exp > 0) {
                  index = 1;
               }
            }
            break;
         // Bag page. The cursor resets only when arriving from the status or equipment page, so
         // coming back from an item dialog keeps the selection.
         case 5:
            if (previousState == 4 || previousState == 6) {
               index = 0;
            }

            buildItemInfo((byte)index);
            break;
         // Equipment page. The cursor resets only when arriving from the bag or treasure page,
         // then the info of that slot is built.
         case 6:
            if (previousState == 5 || previousState == 7) {
               index = 0;
            }

            buildEquipInfo(index);
            break;
         // The treasure page always opens on its first entry.
         case 7:
            index = 0;
            buildTreasureInfo(index);
            break;
         // Spell page. The cursor is kept unless arriving from the treasure or task page.
         case 8:
            if (previousState == 7 || previousState == 9) {
               index = 0;
            }

            buildSkillInfo();
            break;
         case 9:
            index = 0;

            // Both texts are read again each time the page opens. A read failure leaves them null,
            // and the task page draws them without checking.
            try {
               GameScreen2.sideTaskText = new TextBlock(GameScreen2.textData.getData(19));
               GameScreen2.mainTaskText = new TextBlock(GameScreen2.textData.getData(18));
            } catch (Exception e) {
               // the texts stay unset when the bundle cannot be read
            }

            // Flag 1 values 4 to 15 give a page two lower. Values 16 and 17 share page 14, and 18
            // and 19 give 15 and 16. Any other value leaves mainTaskPage as it was.
            switch (GameScreen2.getFlag(1)) {
               case 0:
               case 1:
               case 2:
               case 3:
                  // For the early chapters the page depends on side progress. Pages 17 and 18 win
                  // when their flag is 0 and the matching unit's top effect type is 3, otherwise
                  // page 1 once treasure slot 0 is obtained, else page 0.
                  if (GameScreen2.getFlag(10) == 0 && Unit.topEffectTypes[1] == 3) {
                     mainTaskPage = 17;
                  } else if (GameScreen2.getFlag(9) == 0 && Unit.topEffectTypes[0] == 3) {
                     mainTaskPage = 18;
                  } else if (GearSets.isSlotObtained((byte)0)) {
                     mainTaskPage = 1;
                  } else {
                     mainTaskPage = 0;
                  }
                  break;
               case 4:
                  mainTaskPage = 2;
                  break;
               case 5:
                  mainTaskPage = 3;
                  break;
               case 6:
                  mainTaskPage = 4;
                  break;
               case 7:
                  mainTaskPage = 5;
                  break;
               case 8:
                  mainTaskPage = 6;
                  break;
               case 9:
                  mainTaskPage = 7;
                  break;
               case 10:
                  mainTaskPage = 8;
                  break;
               case 11:
                  mainTaskPage = 9;
                  break;
               case 12:
                  mainTaskPage = 10;
                  break;
               case 13:
                  mainTaskPage = 11;
                  break;
               case 14:
                  mainTaskPage = 12;
                  break;
               case 15:
                  mainTaskPage = 13;
                  break;
               case 16:
               case 17:
                  mainTaskPage = 14;
                  break;
               case 18:
                  mainTaskPage = 15;
                  break;
               case 19:
                  mainTaskPage = 16;
                  break;
               default:
                  break;
            }

            // Tab 0 is the main task, and collectActiveSlots adds one tab per active side task.
            taskTabCount = 1 + Unit.collectActiveSlots();
            break;
         case 10:
            // The system page always opens on its first option.
            index = 0;
            break;
         case 12:
            break;
         case 13:
            // skillCursor is kept only when coming back from state 14.
            if (previousState != 14) {
               skillCursor = 0;
            }
            break;
         // Builds the detail text of the selected skill. Its type and description become separate
         // lines, wrapped at 160 pixels.
         case 14:
            infoText = null;
            appendInfo(SpellBook.skillTypes[getSelectedSkillId()]);
            appendInfo(SpellBook.skillDescriptions[getSelectedSkillId()]);
            descriptionLines = wrapText(infoText, '|', 160);
            break;
         case 16:
         case 17:
            // state and GameScreen.state are the same static field, so this is true only for
            // state 17 entered from 12.
            if (GameScreen.state == 17 && previousState == 12) {
               charmCount = BagStore.talismanCount;
            }

            // Coming back from the result message keeps the candidate list and the cursor, so the
            // player stays on the same item.
            if (previousState == 18 || previousState == 25) {
               break;
            }

            appraiseIndex = 0;
            clearCandidates();
            // collect the bag slots holding item types 11 to 14 that are not marked new
            int slot = 0;

            while (slot < BagStore.bagSize) {
               if (BagStore.bagItemTypes[slot] >= 11 && BagStore.bagItemTypes[slot] <= 14 && !BagStore.itemIdentified[slot]) {
                  candidates[candidateCount] = (byte)slot;
                  ++candidateCount;
               }

               ++slot;
            }

            // With no candidates, candidates[0] is -1 and buildItemInfo returns at once, leaving
            // the text from before.
            buildItemInfo(candidates[appraiseIndex]);
            break;
         // The replacement list uses candidates as filled by filterByType before this state was
         // requested. The cursor starts on the first entry.
         case 19:
            replaceIndex = 0;
            buildItemInfo(candidates[replaceIndex]);
            break;
         case 21:
            // Only the replacement list (19) has chosen an item; 20 and 64 arrive with none.
            if (previousState == 19) {
               BagStore.useItem(candidates[replaceIndex]);
            }

            // After equipping, the equipment info is rebuilt, and hp and mana are lowered to their
            // maxima in case the new gear reduced them.
            buildEquipInfo(index);
            if (player.hp > CombatCalc.getMaxHp(player)) {
               player.hp = CombatCalc.getMaxHp(player);
            }

            if (player.mana > CombatCalc.getMaxMp(player)) {
               player.mana = CombatCalc.getMaxMp(player);
            }
            break;
         case 24:
         case 26:
         case 43:
         case 46:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            // Each of these dialog-panel states starts the panel at tick 11, so it appears already
            // in place, and resets the choice in flag 8 to its first option.
            portraitSliding = false;
            panelTicks = 11;
            groupType = 0;
            panelFrames = 0;
            GameScreen2.setFlag(8, 0);
            break;
         case 27:
            // Opening the shop from the counter resets tab and cursor and builds the info text.
            // Coming back from the quantity dialog or its message keeps them.
            if (previousState != 28 && previousState != 29) {
               index = 0;
               shopTab = 0;
               buildShopInfo();
            }
            break;
         case 28:
         case 31:
            // The quantity always starts at 1.
            quantity = 1;
            break;
         case 30:
            // The sell list is built again from the bag. The cursor resets only when coming from
            // the counter, and clampAndShow pulls it back if the list got shorter.
            if (previousState == 26) {
               index = 0;
            }

            initSellList();
            buildSellList();
            clampAndShow();
            break;
         case 32:
            // Each tutorial tip state records which step is in progress. The push and skill steps
            // also reset the kill count.
            GameScreen2.tutorialStep = GameScreen2.stepAttack;
            break;
         case 33:
            GameScreen2.tutorialStep = GameScreen2.stepPush;
            GameScreen2.tutorialKills = 0;
            break;
         case 34:
            GameScreen2.tutorialKills = 0;
            GameScreen2.tutorialStep = GameScreen2.stepSkill;
            break;
         case 35:
            break;
         case 36:
            textScroll = 0;
            // Wrapping to 170 pixels gives the line count, which decides how long the scroll runs
            // before the script continues. drawState wraps the text to the same width.
            byte[] lineData = TextUtil.wrap(noticeMessage, 170, 6);
            noticeLineCount = lineData[0];
            break;
         case 37:
            // These states only set the text that their message box shows.
            GameScreen2.setMessage("保存中……");
            break;
         case 38:
            GameScreen2.setMessage("保存成功");
            break;
         case 39:
            // The defeat sequence counts its frames from 0.
            defeatFrames = 0;
            break;
         case 40:
            GameScreen2.setMessage("金钱减半");
            break;
         case 49:
            GameScreen2.setMessage("条件未达，该场景尚未开放");
            break;
         case 62:
            GameScreen2.setMessage("此驿站筹建中");
            break;
         default:
            break;
      }
    }

    // Queues a state; enterPendingState switches to it.
    public final void requestState(int state) {
        // Nothing changes until enterPendingState runs, and a second call before then replaces the
        // first.
        needsRefresh = true;
        queuedState = state;
    }

    // Runs the actors above the player's y when the flag is set, else the others.
    private void runActors(boolean inFront) {
        // Nothing is drawn while flag 13 is set or the map has no enemies. paintFrame calls this
        // once with false and once with true, and the two tests cover every actor, so each actor
        // is drawn once per frame on the correct side of the hero.
        if (GameScreen2.getFlag(13) > 0) {
            return;
        } else if (map.enemyCount == 0) {
            return;
        } else {
            int i;
            if (inFront) {
                for(i = 0; i < actors.length; ++i) {
                    if (actors[i].posY - actors[i].hitHeight > player.posY) {
                        actors[i].drawBody();

                        actors[i].drawStatus(actors[i].creatureType);
                        actors[i].drawHitFlash();
                        actors[i].drawHurtFlash();

                    }
                }

            } else {
                for(i = 0; i < actors.length; ++i) {
                    if (actors[i].posY - actors[i].hitHeight <= player.posY) {
                        actors[i].drawBody();
                        actors[i].drawStatus(actors[i].creatureType);
                        actors[i].drawHitFlash();
                        actors[i].drawHurtFlash();
                    }
                }

            }
        }
    }

    /**
     * Same split as runActors, applied to npcList[0..npcCount) and without the flag 13 check.
     */
    private static void runNpcs(boolean inFront) {
        if (GameScreen2.npcCount <= 0) {
            return;
        } else {
            int i;
            if (inFront) {
                for(i = 0; i < GameScreen2.npcCount; ++i) {
                    if (GameScreen2.npcList[i].posY - GameScreen2.npcList[i].hitHeight > player.posY) {
                        GameScreen2.npcList[i].drawBody();

                        GameScreen2.npcList[i].drawStatus(GameScreen2.npcList[i].creatureType);
                        GameScreen2.npcList[i].drawHitFlash();
                        GameScreen2.npcList[i].drawHurtFlash();
                    }
                }

            } else {
                for(i = 0; i < GameScreen2.npcCount; ++i) {
                    if (GameScreen2.npcList[i].posY - GameScreen2.npcList[i].hitHeight <= player.posY) {
                        GameScreen2.npcList[i].drawBody();
                        GameScreen2.npcList[i].drawStatus(GameScreen2.npcList[i].creatureType);
                        GameScreen2.npcList[i].drawHitFlash();
                        GameScreen2.npcList[i].drawHurtFlash();
                    }
                }

            }
        }
    }

    /**
     * Same split for units, taking the height of each unit's current action from
     * Unit.heights instead of hitHeight.
     */
    private void runUnits(boolean inFront) {
        int i;
        if (inFront) {
            // Only the first unitCount entries are drawn, in the posY order that updateFrame
            // sorted them into.
            for(i = 0; i < unitCount; ++i) {
                if (units[i].posY - Unit.heights[units[i].actionIndex] > player.posY) {
                    units[i].drawBody();
                    units[i].drawHint();
                    units[i].drawEffects();
                }
            }

        } else {
            for(i = 0; i < unitCount; ++i) {
                if (units[i].posY - Unit.heights[units[i].actionIndex] <= player.posY) {
                    units[i].drawBody();
                    units[i].drawHint();
                    units[i].drawEffects();
                }
            }

        }
    }

    /**
     * Per-frame world step for state 1. It moves the camera, sorts actors, NPCs and units by posY,
     * lets each actor act, and releases the hero's spell. Other states do nothing here.
     */
    public final void updateFrame() {
        switch(GameScreen.state) {
            case 1:
                // The camera follows the hero first, and any scripted pan is added on top.
                this.updateCamera();
                // The camera drifts by panDx, panDy for panSteps frames, on top of updateCamera.
                // continueScript fires on the frame the count reaches zero. For example, panDx 4 with 10
                // steps moves 40 pixels.
                if (panning && panSteps > 0) {
                    cameraX += panDx;
                    cameraY += panDy;
                    --panSteps;
                    if (panSteps <= 0) {
                        continueScript();
                    }
                }

                // sort actors and NPCs by y
                if (actors != null) {
                    // An exchange sort into ascending posY, so the draw passes that follow paint
                    // lower sprites over higher ones.
                    for(int first = 0; first < actors.length - 1; ++first) {
                        for(int second = first + 1; second < actors.length; ++second) {
                            if (actors[first].posY > actors[second].posY) {
                                // swapSprite serves only as swap space here.
                                swapSprite = actors[first];
                                actors[first] = actors[second];
                                actors[second] = swapSprite;
                            }
                        }
                    }
                }

                // NPCs are sorted the same way, limited to the npcCount entries in use.
                for(int first = 0; first < GameScreen2.npcCount - 1; ++first) {
                    for(int second = first + 1; second < GameScreen2.npcCount; ++second) {
                        if (GameScreen2.npcList[first].posY > GameScreen2.npcList[second].posY) {
                            swapSprite = GameScreen2.npcList[first];
                            GameScreen2.npcList[first] = GameScreen2.npcList[second];
                            GameScreen2.npcList[second] = swapSprite;
                        }
                    }
                }

                // units are sorted by posY like the actors and NPCs above
                for(int first = 0; first < unitCount - 1; ++first) {
                    for(int second = first + 1; second < unitCount; ++second) {
                        if (units[first].posY > units[second].posY) {
                        this.swapUnit = units[first];
                        units[first] = units[second];
                        units[second] = this.swapUnit;
                        }
                    }
                }

                // takeTurn runs after sorting, so actors act in ascending posY order.
                if (actors != null) {
                    for(int i = 0; i < actors.length; ++i) {
                        actors[i].takeTurn();
                    }
                }

                // Runs after every actor has taken its turn.
                player.releaseSpell();
                break;
            default:
                break;
        }
    }



  /**
   * Each tick updates actor shots and animation, then the hero, then actor effects, drops and
   * status, then NPCs and counters. Input, tile events, tutorial progress, units, the defeat
   * check, flash flags and the map follow in that order.
   */
  public final void update() {
    // Only state 1 advances the world, and every other state leaves it frozen.
    switch (state) {

      case 1:
        player.toggleBuffIcon();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateShots();
          }
        }

        player.updateAfterimage();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].animate();
            actors[i].updatePopups();
            actors[i].updateHitFlash();
            actors[i].updateHurtFlash();
          }
        }

        // The hero's spell is stepped for both layers, false first and then true.
        player.stepSpell(false);
        player.stepSpell(true);
        player.animate();
        player.updateInvulnerable();
        player.updateBuff();
        player.updateBurst();
        player.updatePopups();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateEffect();
          }
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateDrops();
          }
        }

        player.updateThrown();
        player.updateLaunch();
        player.updateBubble();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateStatus();
          }
        }

        player.updateStatus();
        player.updateChargeTimer();
        player.updateRegen();
        if (targetPanelShown) {

          // Blinking lasts 26 updates counted from targetPanelTimer 0, and the timer is rewound for the
          // next blink.
          targetPanelTimer++;
          if (targetPanelTimer > 25) {
            // The panel is free again, so the next hit loads its target.
            targetPanelFree = true;
            targetPanelTimer = 0;
            targetPanelShown = false;
          }
        }

        Hero.fadeMessages();
        // The blink counter for unspent points advances only while points remain. The status page
        // advances the same counter when it is drawn.
        if (player.exp > 0) {

          pointsBlink++;
          pointsBlink %= 7;
        }

        // Only the first npcCount NPCs move.
        for (int i = 0; i < GameScreen2.npcCount; i++) {

          GameScreen2.npcList[i].step();
          GameScreen2.npcList[i].updateHitFlash();
          GameScreen2.npcList[i].updateHurtFlash();
        }

        // Flag 108 counts state-1 updates.
        GameScreen2.setFlag(108, GameScreen2.getFlag(108) + 1);
        if (player.state != 2) {

          // The world timer stops in state 2, and ticksSincePush stops in state 4.
          player.runTicks++;
        }

        if (player.state != 4) {

          player.ticksSincePush++;
        }

        // Flag 6 makes the hero run tickWithoutHits instead of tick.
        if (GameScreen2.getFlag(6) > 0) {

          player.tickWithoutHits();

        } else {

          player.tick();
        }

        // An inputDir of -1 means no direction is queued.
        if (player.inputDir != -1) {

          player.handleInput(player.inputDir);
        }

        // Once doubleTapStep is set to 1, it counts 2, 3, 4, 5 and then resets to 0 on the fourth
        // update. A value of 5 or more resets on the next update, and zero or negative values are
        // left alone.
        if (player.doubleTapStep > 0) {

          player.doubleTapStep++;
        }

        if (player.doubleTapStep > 4) {

          player.doubleTapStep = 0;
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].animateStatusIcon();
          }
        }

        // While flag 11 is set, script register 11 goes down by one each tick.
        if (GameScreen2.getFlag(11) > 0) {

          ScriptRunner.registers[11]--;
        }

        player.animateStatusIcon();
        player.updateSparks();
        player.pickBubble();
        player.updateParticlesAndShake();
        // Cooldowns are ticked once per update, so they run only while the game is in state 1.
        Hero.tickCooldowns();
        // Pickups are checked only in states 0 and 1.
        if (player.state == 1 || player.state == 0) {

          player.checkPickups();
        }

        // Tile type 0 events are checked first, and type 2 only when no type 0 event fired this
        // tick. Type 1 events fire only on the confirm key in handleInput.
        if (!checkTileEvent(0)) {

          checkTileEvent(2);
        }

        // A nonzero register 2 puts the tutorial in charge. Each step moves on when its condition
        // is met, and the last one runs script block 10.
        if (ScriptRunner.registers[2] != 0) {

          if (GameScreen2.tutorialStep == GameScreen2.stepDone) {

            Hero.clearMessages();
            runScript(10, true);

          } else {

            // The attack step ends after the first kill and opens the tip of state 33.
            if (GameScreen2.tutorialStep == GameScreen2.stepAttack && GameScreen2.tutorialKills > 0) {

              requestState(33);
              Display.resetKeys();

            } else if (GameScreen2.tutorialStep == GameScreen2.stepSkill) {

              // Because && binds tighter than ||, two kills end the skill step at once, while
              // three skill uses also need the hero in state 0 with no bubble.
              if (GameScreen2.tutorialKills >= 2 || GameScreen2.skillUses >= 3
                && player.state == 0
                && player.bubbleType == -1) {

                map.clearEvents();
                Hero.clearMessages();
                runScript(10, true);
              }
            } else if (GameScreen2.tutorialStep == GameScreen2.stepBackstab || GameScreen2.tutorialKills >= 2) {

              requestState(34);
              Display.resetKeys();
            }
            // The push timer counts down only during the push step.
            if (GameScreen2.tutorialStep == GameScreen2.stepPush && GameScreen2.pushTimer > 0) {

              GameScreen2.pushTimer--;
            }
          }
        }

        // Only the first unitCount of the 10 slots are live, so unitCount must never exceed
        // 10. It is static and shared by every instance.
        for (int i = 0; i < unitCount; i++) {

          units[i].updateWalk();
          units[i].updateEffectTimer();
        }

        // requestState(39) is asked for every update while register 2 and flag 13 are at most 0,
        // the map kind is nonzero, and the hero has no hp left.
        if (ScriptRunner.registers[2] <= 0 && GameScreen2.getFlag(13) <= 0 && map.mapKind != 0
          && player.hp <= 0) {

          // Only a request is made, and enterPendingState switches to the defeat state later.
          requestState(39);
        }

        // The hero's flash request is cleared once it reports the flash drawn. The actors follow
        // the same rule below.
        if (player.flashDrawn) {

          player.flashRequested = false;
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            if (actors[i].flashDrawn) {

              actors[i].flashRequested = false;
            }
          }
        }

        // The map updates last, after every sprite has moved.
        map.update();
        if (quaking) {

          // While quaking holds, the camera is marked dirty on every second update, when
          // quakeTick is odd.
          if (quakeTick % 2 == 1) {

            cameraDirty = true;
          }

          quakeTick++;
        }
        break;

      default:
        break;
    }
  }

  public final void stopPan() {
    // Gives the camera back to updateCamera, which centres on the hero on its next call.
    panning = false;
  }

  public final void startPan(int direction, int steps) {
    // steps is the number of frames to move. updateFrame calls continueScript when the count
    // reaches zero.
    panning = true;
    panSteps = steps;
    // Direction 0 moves up, 1 down, 2 left and 3 right, by panSpeed pixels per step. Any other
    // value keeps the previous panDx and panDy but still starts auto movement.
    switch (direction) {
      case 0:
        panDx = 0;
        panDy = -panSpeed;
        break;

      case 1:
        panDx = 0;
        panDy = panSpeed;
        break;

      case 2:
        panDx = -panSpeed;
        panDy = 0;
        break;

      case 3:
        panDx = panSpeed;
        panDy = 0;
        break;

      default:
        break;
    }
    // scriptLoader must already be set, because every move disables it.
    scriptLoader.disable();
  }

  // Fires the event on the tile under the hero when that tile has the given type.
  private boolean checkTileEvent(int tileType) {
    // No events fire while flag 2 is set or a script is already running, so one event cannot start
    // another.
    if (GameScreen2.getFlag(2) > 0)
      return false;
    if (scriptRunning) {
      return false;
    }
    // Tile coordinates use 24-pixel tiles. The column comes from the hero's horizontal centre and
    // the row from posY minus half the height. For example, posX 100, width 20, posY 130 and
    // height 20 give column 4 and row 5. That is eventTriggers index 5 * columns + 4. Note that
    // eventAt takes the row first.
    if (map.eventAt((player.posY - player.hitHeight / 2) / 24,
      (player.posX + player.hitWidth / 2) / 24) != -1
      && map.eventTriggers[(player.posY - player.hitHeight / 2) / 24 * map.columns
      + (player.posX + player.hitWidth / 2) / 24] == tileType) {
      tileEvent = map.eventAt((player.posY - player.hitHeight / 2) / 24,
        (player.posX + player.hitWidth / 2) / 24);

      if (tileEvent != -1) {
        // Only the low ten bits pick the script block, while markTriggered gets the whole word.
        runScript(tileEvent & 0x3FF, true);
        TileMap.markTriggered(tileEvent);
        return true;
      }
    }
    return false;
  }


  /**
   * Turns skillCursor into a skill id. A cursor sitting on a -1 separator falls back to the entry
   * at position 0.
   */
  private int getSelectedSkillId() {

    if (SpellBook.skillIndex[skillCursor] == -1) {

      return SpellBook.skillIndex[0];
    }

    return SpellBook.skillIndex[skillCursor];
  }

  /**
   * Draws a 6-pixel triangle beside skill icon index on the side dir gives: 0 above pointing down,
   * 1 below pointing up, 2 to the left pointing right, 3 to the right pointing left. Other values
   * set only the colour.
   */
  private void drawArrow(int index, int dir) {

    arrowX = 0;
    arrowY = 0;
    // The width of icon 0 is used for every icon, so all skill icons are assumed to be square and
    // the same size.
    skillIconWidth = GameScreen2.spriteSi.getImage(0).getWidth();
    Display.graphics.setColor(12230749);
    switch (dir) {
      case 0:
        arrowX = SpellBook.skillPositions[index][0] + (skillIconWidth >> 1) - 3;
        arrowY = SpellBook.skillPositions[index][1] - 6;
        Display.graphics.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY, arrowX + 3, arrowY + 6);
        break;

      case 1:
        arrowX = SpellBook.skillPositions[index][0] + (skillIconWidth >> 1) - 3;
        arrowY = SpellBook.skillPositions[index][1] + skillIconWidth + 6;
        Display.graphics.fillTriangle(arrowX + 3, arrowY, arrowX, arrowY + 6, arrowX + 6, arrowY + 6);
        break;

      case 2:
        arrowX = SpellBook.skillPositions[index][0] - 6;
        arrowY = SpellBook.skillPositions[index][1] + (skillIconWidth >> 1) - 3;
        Display.graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 6, arrowX + 6, arrowY + 3);
        break;

      case 3:
        arrowX = SpellBook.skillPositions[index][0] + skillIconWidth;
        arrowY = SpellBook.skillPositions[index][1] + (skillIconWidth >> 1) - 3;
        Display.graphics.fillTriangle(arrowX, arrowY + 3, arrowX + 6, arrowY, arrowX + 6, arrowY + 6);
        break;

      default:
        break;
    }
  }

  /**
   * Paints the skill tree page: the point count, the selected skill's name and highlight box, the
   * lines and arrows between fixed icon positions, and each icon dimmed unless it is learned or
   * unlocked.
   */
  private void drawSkillTree() {

    drawFrame(0, false);
    lineHeight = Display.fontHeight;
    // The point count is right-aligned near x 230, taking fontHeight as the width of a digit. With
    // a 12-pixel font and 3 digits it starts at 230 - 36 - 12 = 182.
    drawOutlinedText(Display.graphics, "" + player.skillPoints,
      230 - countDigits(player.skillPoints) * lineHeight - lineHeight, 1, 20, 3158064,
      16045733);

    drawCurrencyIcon(230 - countDigits(player.skillPoints) * lineHeight
      - GameScreen2.spriteFp.getImage(15).getWidth() - (lineHeight << 1), 1, false);
    drawLeftKeyLabel(9);
    drawRightKeyLabel(8);
    labelY = 28;
    drawOutlinedText(Display.graphics, SpellBook.names[getSelectedSkillId()], 120, labelY, 17, 16045733,
      4796426);
    // The highlight box is 2 pixels larger than the icon on every side.
    drawRoundBox(SpellBook.skillPositions[getSelectedSkillId()][0] - 2,
      SpellBook.skillPositions[getSelectedSkillId()][1] - 2, 27, 27, 5, 16137765, 15852298);

    // Connecting lines of the skill tree
    skillIconWidth = GameScreen2.spriteSi.getImage(0).getWidth();
    Display.graphics.setColor(12230749);
    Display.graphics.drawLine(SpellBook.skillPositions[0][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[0][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[0][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[4][1] + (skillIconWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[4][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[4][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[6][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[4][1] + (skillIconWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[4][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[4][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[4][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[3][1] + (skillIconWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[1][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[3][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[3][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[3][1] + (skillIconWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[2][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[2][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[2][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[3][1] + (skillIconWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[8][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[5][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[5][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[5][1] + (skillIconWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[5][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[10][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[10][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[10][1] + (skillIconWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[5][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[5][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[5][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[10][1] + (skillIconWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[6][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[6][1] + (skillIconWidth >> 1),
      SpellBook.skillPositions[6][0] + (skillIconWidth >> 1),
      SpellBook.skillPositions[10][1] + (skillIconWidth >> 1));
    // Each call places one arrow beside the icon that a connecting line reaches.
    drawArrow(4, 3);
    drawArrow(7, 0);
    drawArrow(1, 0);
    drawArrow(8, 0);
    drawArrow(3, 2);
    drawArrow(3, 0);
    drawArrow(5, 2);
    drawArrow(6, 2);
    drawArrow(9, 0);
    drawArrow(10, 2);
    drawArrow(10, 0);
    int col = 0, row = 0;

    for (int skill = 0; skill < SpellBook.names.length; skill++) {

      boolean learned = SpellBook.isLearned((byte) skill);
      boolean unlocked = SpellBook.isUnlocked(skill);
      drawSpellIcon(skill, SpellBook.skillPositions[skill][0], SpellBook.skillPositions[skill][1],
        learned || unlocked);

      // A learned skill also gets a mark drawn 4 pixels inside its icon.
      if (learned) {

        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(25), SpellBook.skillPositions[skill][0] + 4,
          SpellBook.skillPositions[skill][1] + 4, 20);
      }
    }
  }


  /**
   * Detail page of the skill selected on the tree. The learn label shows only while the skill is
   * unlearned, and the bottom row shows either the cost or a learned notice. descriptionLines come
   * from the setup of state 14.
   */
  private void drawSkillDetail() {

    drawFrame(0, false);
    if (!SpellBook.isLearned((byte) getSelectedSkillId())) {

      drawLeftKeyLabel(10);
    }
    drawRightKeyLabel(8);
    lineHeight = Display.fontHeight;
    drawOutlinedText(Display.graphics, "" + player.skillPoints,
      230 - countDigits(player.skillPoints) * lineHeight - lineHeight, 1, 20, 3158064,
      16045733);

    drawCurrencyIcon(230 - countDigits(player.skillPoints) * lineHeight
      - GameScreen2.spriteFp.getImage(15).getWidth() - (lineHeight << 1), 1, false);
    drawSpellIcon(getSelectedSkillId(), 40, 40, true);
    drawOutlinedText(Display.graphics, SpellBook.names[getSelectedSkillId()], 120, 40, 17, 16045733,
      4796426);

    // Description lines are 19 pixels apart, starting at y 80.
    for (int line = 0; line < descriptionLines.length; line++) {

      drawColoredText(descriptionLines[line], 40, 80 + line * 19, 20, 8348216);
    }

    if (SpellBook.isLearned((byte) getSelectedSkillId())) {

      drawColoredText("\u3010  \u5df2\u7ecf\u4e60\u5f97  \u3011", 120, 260, 17, 8348216);

    } else {

      drawColoredText("\u3010\u4fee\u70bc\u9700\u8981", 40, 260, 20, 8348216);
      drawColoredText(SpellBook.pointCosts[getSelectedSkillId()] + "\u3011",
        200 - Display.fontHeight, 260, 20, 8348216);
      // The coin icon sits three font widths left of the cost.
      drawCurrencyIcon(200 - Display.fontHeight * 3, 260, false);
    }
  }

  private void drawShopPage() {
    // All five tabs are drawn dimmed, then the selected one is drawn bright over a highlight
    // frame.
    drawFrame(0, true);
    for (int tab = 0; tab < 5; tab++) {

      Display.graphics.drawImage(GameScreen2.spriteFp.getTintedImage(shopTabFrames[tab], 127), 15 + (tab << 5), 5, 20);
    }

    Display.graphics.drawImage(GameScreen2.spriteFp.getImage(16), 2 + 32 * shopTab, 0, 20);
    // shopTab must stay in 0..4 to index shopTabFrames and to cut a two-character name out of
    // categoryNames.
    Display.graphics.drawImage(GameScreen2.spriteFp.getImage(shopTabFrames[shopTab]), 15 + (shopTab << 5), 5, 20);
    // Each category name is two characters long
    drawOutlinedText(Display.graphics, categoryNames.substring(shopTab << 1, shopTab + 1 << 1), 46,
      28, 20, 15916703, 4728856);
    drawLeftKeyLabel(12);
    drawRightKeyLabel(8);
    drawListCursor(index);

    switch (shopTab) {
      case 0:
        // Tab 0 shows the three shop items. The equipment tabs show four rows, one per level.
        for (int row = 0; row < 3; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(ItemCatalog.itemImageIds[row]), 11,
            53 + row * 45, 20);
        }
        break;

      case 1:
        for (int row = 0; row < 4; row++) {

          // Rows 0 and 1 share one icon and rows 2 and 3 share another.
          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(row >= 2 ? 33 : 32), 11, 53 + row * 45, 20);
        }
        break;

      case 2:
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(30), 11, 53 + row * 45, 20);
        }
        break;

      case 3:
        for (int row = 0; row < 4; row++) {

          // Tab 3 uses the four consecutive icons 26 to 29.
          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(row + 26), 11, 53 + row * 45, 20);
        }
        break;

      case 4:
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(31), 11, 53 + row * 45, 20);
        }
        break;

      default:
        break;
    }

    drawOutlinedText(Display.graphics, titleText, 135, 54, 17, titleColor, titleOutlineColor);
    drawColoredText(subtitleText, 55, 73, 20, 16045733);

    for (int line = 0; line < descriptionLines.length; line++) {

      drawColoredText(descriptionLines[line], 55, 92 + line * 19, 20, 16045733);
    }

    // Gold is right-aligned to x 230 minus 14, using badgeDigitWidth as the per-digit width.
    drawNumberBadge(player.money, 230 - countDigits(player.money) * badgeDigitWidth - 14, 30);
    if (shopTab == 0) {

      // Tab 0 shows the catalogue price in a badge at a fixed position.
      drawNumberBadge(ItemCatalog.itemPrices[index], 160, 255);

    } else {

      // For slots other than the first, the badge shows sellPrices[index * 4] doubled. For
      // example, index 2 shows element 8 times 2. The value index * 4 must stay inside the table.
      drawNumberBadge(SkillTables.sellPrices[index << 2] << 1, 160, 255);
    }
  }


  /**
   * Draws an effect tile centred on world point x, y. tick picks tile 40 or 39, switching every
   * two ticks, and mirrors it on even ticks, while frame is passed as the tint. For tick 5, 5 % 4
   * is 1 so tile 40 is used, and 5 is odd so it is drawn unmirrored.
   */
  public final void drawAnimatedIcon(int x, int y, int frame, int tick) {

    if (tick % 4 < 2) {

      overlayImage = ImageLoader.effectTiles.getTintedImage(40, (byte) frame);

    } else {

      overlayImage = ImageLoader.effectTiles.getTintedImage(39, (byte) frame);
    }

    overlayWidth = overlayImage.getWidth();
    overlayHeight = overlayImage.getHeight();
    if (tick % 2 == 0) {

      Display.drawMirrored(overlayImage, Tables.toScreenX(x - overlayWidth / 2),
        Tables.toScreenY(y - overlayHeight / 2), 20);

    } else {

      Display.graphics.drawImage(overlayImage, Tables.toScreenX(x - overlayWidth / 2),
        Tables.toScreenY(y - overlayHeight / 2), 20);
    }
    // The reference is dropped so the image is not kept between calls.
    overlayImage = null;
  }


  public final void reset() {
    // Returns the screen to plain play: clears messages and the note display, restarts the intro
    // counters, clears flag 14 and queues state 1.
    Hero.clearMessages();
    clearBeatChoice();
    introFrame = 0;
    introDone = false;
    // The cut-scene text scrolls from its start again (the notice state shares the counter).
    textScroll = 0;
    beatStep = 0;
    GameScreen2.setFlag(14, 0);
    requestState(1);
  }

  private void clearBeatChoice() {
    int[] choices = beatChoice;
    int[] sameChoices = beatChoice;
    // All three choices become -1, so the next beat cycle picks new notes.
    beatChoice[2] = -1;
    sameChoices[1] = -1;
    choices[0] = -1;
  }


	public final void drawState() {
		// Each case paints the whole frame for its state. Dialog states paint their base page
		// first, so the box appears on top of it.
		switch (GameScreen.state) {
		case 1:
			this.paintFrame();
			return;
		case 2:
			this.drawMinimap();
			return;
		case 4:
			this.drawStatusPage();
			return;
		case 5:
			this.drawBagPage();
			return;
		case 6:
			this.drawEquipmentPage();
			return;
		case 7:
			this.drawTreasurePage();
			return;
		case 8:
			this.drawSkillPage();
			return;
		case 9:
			this.drawTaskPage();
			return;
		case 10:
			this.drawSystemPage();
			return;
		case 11:
			this.paintFrame();

			// Pickup states 2, 3 and 5 each show a two-colour message, and '|' switches the
			// colour.
			if (dialog.openBox(160, 20, true)) {

				switch (BagStore.pickupState) {
				case 2:
					this.drawColoredText("|" + ItemCatalog.itemNames[0] + "|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					return;

				case 3:
					this.drawColoredText("|" + ItemCatalog.itemNames[1] + "|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					break;

				case 5:
					this.drawColoredText("|背包|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					return;

				default:
					break;
				}

			}
			return;

		case 12:
			this.drawBagPage();

			if (dialog.openBox(160, 40, false)) {

				// The first label depends on the item type: 4 or below gives use, unidentified 11
				// to 14 gives appraise, anything else gives equip. Types 5 to 7 get back instead
				// of discard as the second label.
				dialog.drawTwoLines(((BagStore.bagItemTypes[index] <= 4) ? "使用"
				:(((BagStore.bagItemTypes[index] <= 14)
				&& (BagStore.bagItemTypes[index] >= 11)
				&& !BagStore.itemIdentified[index])
				? "鉴定"
				: "装备")),
				((BagStore.bagItemTypes[index] >= 5)
				&& (BagStore.bagItemTypes[index] <= 7) ? "返回"
				: "丢弃"));
			}
			return;

		case 13:
			this.drawSkillTree();
			return;

		case 14:
			this.drawSkillDetail();
			return;

		case 15:
			// Message states paint their base page and, once the box is open, the text set by
			// setMessage in colour 0xFF0000.
			this.drawBagPage();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 16:
			this.drawAppraiseByGold();
			return;

		case 17:
			this.drawAppraiseByCharm();
			return;

		case 18:
			this.drawAppraiseByCharm();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 19:
			this.drawTitledPage("选择要替换的装备", this.replaceIndex);
			// The replacement list draws the candidate icons and the info panel of the selected
			// one.
			this.drawReplaceList();
			return;

		case 20:
			this.drawEquipmentPage();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawTwoLines("替换", "卸下");
			}
			return;

		case 21:
			this.drawEquipmentPage();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 22:
			this.drawSkillPage();

			if (dialog.openBox(160, this.shortcutBoxHeight, false)) {

				// Asks which of the *, 0 and # keys the selected spell should use.
				this.drawColoredText("快捷键设置为：", 120, this.shortcutTop, 17, 16777215);

				dialog.drawThreeLines(this.shortcutTop + this.shortcutRowHeight,
						this.shortcutRowHeight, "【*】键", "【0】键", "【#】键");
			}
			return;

		case 23:
			this.drawSkillDetail();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 24:
			// Appraisal offer with appraise or back. The handler reads the choice from flag 8.
			this.drawConfirmDialog("鉴定", "返回");
			return;

		case 25:
			this.drawAppraiseByGold();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 26:
			// The shop counter, drawn over the game view with three choices.
			this.paintFrame();

			if (this.drawDialogPanel(false)) {

				this.drawColoredText("购买", 50, 264, 20, 1577229);
				this.drawColoredText("售出", 100, 264, 20, 1577229);
				this.drawColoredText("返回", 150, 264, 20, 1577229);

				// getFlag(8) selects one of the three labels at x = 50, 100 and 150. The cursor
				// sits 10 px left of its label, so a value of 1 puts it at x = 90.
				GameScreen2.drawArrow(50 + 50 * GameScreen2.getFlag(8) - 10, 267, false, 1577229);
			}
			return;

		case 27:
			this.drawShopPage();
			return;

		case 28:
			// Buying quantity. index is the catalogue row of shop tab 0.
			this.drawQuantityDialog(this.index, false);
			return;

		case 29:
			this.drawShopPage();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 30:
			this.drawSellList();
			return;

		case 31:
			// When selling, the item type minus 1 is the catalogue index, which matches itemPrices
			// for types 1 to 3.
			this.drawQuantityDialog(BagStore.bagItemTypes[sellList[index]] - 1, true);
			return;

		case 32:
		case 33:
		case 34:
			this.paintFrame();

			if (dialog.openBox(160, this.tipBoxHeight, false)) {
				// state is checked again here to choose which hint text to show in the shared
				// tip box.
				switch (GameScreen.state) {
				case 32:
					this.drawWrappedLines(
							"按【2】、【4】、【6】、【8】键进行移动，按【5】键进行攻击",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					return;
				case 33:
					this.drawWrappedLines(
							"面对敌人时，可双击方向键穿越至敌人身后进行背击",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					return;
				case 34:
					this.drawWrappedLines(
							"在战斗中，按【*】【0】【#】键可施放对应法术",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					break;
				default:
					break;
				}
			}
			return;

		case 35:
			this.paintFrame();

			if (this.drawDialogPanel(true)) {
				this.drawText();
			}
			return;

		case 36:
			drawBackground();

			// The clip keeps the notice text between y 85 and y 315.
			Display.graphics.setClip(0, 85, 240, 230);

			// Short messages are centred. The test takes each character as fontHeight wide, so
			// with a 12-pixel font up to 14 characters count as short.
			if (this.noticeMessage.length() * Display.fontHeight < 170) {
				this.drawColoredText(this.noticeMessage, 120,
						(320 - Display.fontHeight) / 2, 17, 0);
			} else {
				// longer text scrolls upward line by line
				this.drawWrappedLines(this.noticeMessage, 35,
						230 - 5 * this.textScroll, 170, 6,
						this.noticeLineSpacing, 0);
			}

			Display.graphics.setClip(0, 0, 240, 320);
			// textScroll counts frames and moves the wrapped text up 5 px per frame.
			this.textScroll++;

			// The action fires only after the last line has scrolled past. For example, with
			// noticeLineSpacing 17 and noticeLineCount 4 that is (145 + 68) / 5 = 42 frames. It also requires
			// scriptRunning to be set.
			if (this.textScroll > (145 + this.noticeLineSpacing * this.noticeLineCount) / 5 && this.scriptRunning) {
				this.continueScript();
			}
			return;

		case 37:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {

				// The record writes run only on a frame where dialogTimer is 1, while the message
				// is drawn on every frame the box is open.
				if (GameScreen2.dialogTimer == 1) {

					// write the save record: header, timestamp, then game state
					Display.writeRecord(1, 1, 0);
					// saveSlot is the zero-based save slot, which state 68 shows to the player
					// as saveSlot + 1.
					Display.writeRecord(1, 112529, saveSlot);

					this.calendar.setTime(new Date());

					// Calendar fields 1, 2, 5, 11 and 12 are year, month, day of month, hour of
					// day and minute. The month is zero-based, which is why 1 is added.
					Display.writeRecord(this.calendar.get(1), 112580, saveSlot);
					Display.writeRecord(this.calendar.get(2) + 1, 112769, saveSlot);
					Display.writeRecord(this.calendar.get(5), 112817, saveSlot);
					Display.writeRecord(this.calendar.get(11), 112865, saveSlot);
					Display.writeRecord(this.calendar.get(12), 112913, saveSlot);

					// Each store writes its own records, and loadSaveSlot reads them back in this
					// same order.
					BagStore.saveBag();
					GearSets.saveSetStates();
					WeaponSlots.saveUnlocked();
					EquipSets.saveUnlocks();
					ItemSlots.saveUnlocked();
					ShoeCatalog.saveShoes();
					SpellBook.saveSlots();

					// Each flag goes under its own record key in the chosen slot, and loadSaveSlot
					// reads every flag back from the same key.
					Display.writeRecord(GameScreen2.getFlag(1), 100724, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(3), 100916, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(29), 101105, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(30), 101153, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(7), 101201, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(31), 101249, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(10), 101345, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(9), 101297, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(21), 101393, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(22), 101441, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(23), 101489, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(24), 101537, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(25), 101585, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(26), 101633, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(16), 101729, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(15), 101681, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(17), 101777, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(18), 101825, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(27), 101873, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(28), 101921, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(104), 101969, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(105), 102017, saveSlot);
					Display.writeRecord(GameScreen2.getFlag(106), 102065, saveSlot);

					player.saveState();

					Chest.saveOpened();
					Unit.saveEffectTypes();

					// Flushed once, after all writes.
					Display.flushSave();
				}
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 38:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 39:
			this.paintFrame();
			// defeatFrames counts frames since defeat. For the first 6 frames the screen alternates
			// between setting flashColor and blinking the player, and after that the defeat popup
			// opens.
			this.defeatFrames++;

			// From the seventh frame the defeat box opens with its two choices, and the handler
			// passes them to handleMenuKey.
			if (this.defeatFrames > 6) {

				this.defeatBoxHeight = 60;

				if (!dialog.openBox(160, this.defeatBoxHeight, false)) {
					return;
				}

				this.drawColoredText("游   戏   失   败   ！", 120, 160
						- this.defeatBoxHeight + 5, 17, 16777215);

				dialog.drawTwoLines("原地复活", "回主菜单");
			} else {

				// blink while the defeat popup is pending
				if (this.defeatFrames % 2 == 0) {
					flashColor = 16711680;
				} else {
					player.requestFlash();
				}
			}
			return;

		case 40:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 41:
			// Reward messages use highlightColor instead of the fixed red.
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessageCentered(this.highlightColor);
			}
			return;

		case 42:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 43:
			// A yes or no question over the game view. The handler decides what each answer does.
			this.drawConfirmDialog("是", "否");
			return;

		case 44:
			// Dialogue over the skill pages. handleAdvance moves the text on and resumes the
			// script at the end.
			this.drawSkillTree();

			if (this.drawDialogPanel(true)) {
				this.drawText();
			}
			return;

		case 45:
			this.drawSkillDetail();

			if (this.drawDialogPanel(true)) {
				this.drawText();
			}
			return;

		case 46:
			this.drawConfirmDialog("是", "否");
			return;

		case 47:
		case 48:
		case 56:
			// Dialogue over the game view. Each state goes somewhere different when the text ends.
			this.paintFrame();

			if (this.drawDialogPanel(true)) {
				this.drawText();
			}
			return;

		case 49:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 50:
			this.paintFrame();

			// The height is set again every frame before the box opens.
			this.promptBoxHeight = 60;

			if (dialog.openBox(160, this.promptBoxHeight, false)) {
				this.drawColoredText("打BOSS前是否保存？", 120, 160 - this.promptBoxHeight + 5, 17, 16777215);
				dialog.drawTwoLines("保存", "返回");
			}
			return;

		case 53:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {
				this.drawColoredText("暂时不能保存", 120,
						(320 - Display.fontHeight) / 2, 17, 16777215);
			}
			return;

		case 54:
			this.drawConfirmDialog("是", "否");
			return;

		case 55:
			// End screen: clears to black and shows a return label, and any key leaves through
			// leaveOnAnyKey.
			Display.clearScreen(0);
			this.drawColoredText("未完待续…", 120, 160, 17, 16777215);
			this.drawOutlinedText(Display.graphics, "回主菜单",
					240 - ((Display.fontHeight + 1) << 2),
					320 - (Display.fontHeight + 1), 20, 16711680, 16777215);
			return;

		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			// The five station states share one menu and differ only in which stations are listed.
			this.drawStationMenu();
			return;

		case 62:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessageCentered(16711680);
			}
			return;

		case 63:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				// A two-line message, one line above the centre and one below it.
				this.drawColoredText("物品栏已满，不", 10, 160 - (Display.fontHeight + 2), 20, 16777215);
				this.drawColoredText("能触发剧情！", 10, 162, 20, 16777215);
			}
			return;

		case 64:
			// The menu for an empty equipment slot, with equip or back.
			this.drawEquipmentPage();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawTwoLines("装备", "返回");
			}
			return;

		case 65:
			this.drawSaveSlots();
			return;

		case 66:
			this.paintFrame();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawTwoLines("存档", "取消");
			}
			return;

		case 67:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				this.drawColoredText("无可卖物品！", 120,
						(320 - Display.fontHeight) / 2, 17, 16777215);
			}
			return;

		case 68:
			this.drawSaveSlots();

			this.promptBoxHeight = 60;

			if (dialog.openBox(160, this.promptBoxHeight, false)) {

				this.drawColoredText("存为：存档" + (saveSlot + 1) + "？",
						120, 160 - this.promptBoxHeight + 5,
						17, 16777215);

				dialog.drawTwoLines("储存", "取消");
			}
			return;

		case 70:
			// The mall page. handleMallInput updates its marker before this draws.
			this.drawMallPage();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs for state 70 on every frame. It first sets the tip id and marker geometry for the
	 * current mall page, then handles keys: back leaves to play, confirm opens the page's prompt
	 * unless its unlock is already set, and up or down change page and restart the scroll.
	 */
	private void handleMallInput() {
		markWidth = 75;
		markHeight = 22;
		switch (mallPage) {
		case 0:
			mallTipId = 22;
			// The marker moves 35 pixels down the list per page, at 43, 78, 113, 148, 183, 218 and
			// 253, matching the row positions drawMallPage uses.
			mallMarkX = 2;
			mallMarkY = 43;
			mallMarkSrcX = 0;
			mallMarkSrcY = 0;
			break;
		case 1:
			mallTipId = 23;
			mallMarkX = 2;
			mallMarkY = 78;
			mallMarkSrcX = 0;
			mallMarkSrcY = 33;
			break;
		case 2:
			mallTipId = 29;
			mallMarkX = 2;
			mallMarkY = 113;
			mallMarkSrcX = 0;
			mallMarkSrcY = 66;
			break;
		case 3:
			mallTipId = 24;
			mallMarkX = 2;
			mallMarkY = 148;
			mallMarkSrcX = 0;
			mallMarkSrcY = 99;
			break;
		case 4:
			mallTipId = 25;
			mallMarkX = 2;
			mallMarkY = 183;
			mallMarkSrcX = 0;
			mallMarkSrcY = 132;
			break;
		case 5:
			mallTipId = 30;
			mallMarkX = 2;
			mallMarkY = 218;
			mallMarkSrcX = 0;
			mallMarkSrcY = 166;
			break;
		case 6:
			mallTipId = 31;
			mallMarkX = 2;
			mallMarkY = 253;
			mallMarkSrcX = 0;
			mallMarkSrcY = 199;
			break;
		default:
			break;
		}
		switch (Display.keyCode) {
		case -7:
			requestState(1);
			mallScroll = 0;
			return;

		case -6:
			// Each tip opens only while its flag is unset. Otherwise mallTipOpen is cleared so
			// nothing stays open.
			switch (mallTipId) {
			case 22:
				if (!showMenu) {
					mallTipOpen = true;
					dialog.showItemPrompt(22);
				} else {
					mallTipOpen = false;
				}
				break;
			case 23:
				if (!expBoostUnlocked) {
					mallTipOpen = true;
					dialog.showItemPrompt(23);
				} else {
					mallTipOpen = false;
				}
				break;
			case 24:
				if (!bossDefeated) {
					mallTipOpen = true;
					dialog.showItemPrompt(24);
				} else {
					mallTipOpen = false;
				}
				break;
			case 25:
				if (!eventSeen) {
					mallTipOpen = true;
					dialog.showItemPrompt(25);
				} else {
					mallTipOpen = false;
				}
				break;
			case 29:
				// Tip 29 is available only below level 60 and before bossDefeated3.
				if (!bossDefeated3 && player.level < 60) {
					mallTipOpen = true;
					dialog.showItemPrompt(29);
				} else {
					mallTipOpen = false;
				}
				break;
			case 30:
				if (!attrReassignUnlocked) {
					mallTipOpen = true;
					dialog.showItemPrompt(30);
				} else {
					mallTipOpen = false;
				}
				break;
			case 31:
				if (!endingSeen) {
					mallTipOpen = true;
					dialog.showItemPrompt(31);
				} else {
					mallTipOpen = false;
				}
				break;
			default:
				break;
			}
			return;

		case -2:
		case 56:
			// Clamped to the last page (6). Pressing down there does not reset mallScroll.
			if (mallPage >= 6) {
				mallPage = 6;
				return;
			}
			mallPage++;
			mallScroll = 0;
			break;

		case -1:
		case 50:
			if (mallPage <= 0) {
				mallPage = 0;
				return;
			}
			mallPage--;
			mallScroll = 0;
			return;

		default:
			break;
		}
	}

   // Draws text char by char, wrapping at maxWidth and stopping at maxHeight;
   // records the wrapped line count and the total text height.
public static void drawWrappedText(String text, Graphics graphics, int x, int y, int maxWidth, int maxHeight, int extra1, int extra2, int color)
   {
      graphics.setColor(color);
      int length = text.length();
      // Characters are drawn one at a time with drawChar, so the width is checked per character
      // against the font's charWidth.
      int charIndex = 0;
      int curX = x;
      int curY = y;
      Font font;
      int lineHeight = (font = Display.font).getHeight();
      // These two statics are outputs: wrappedLineCount counts wrapped lines and wrappedHeight ends as the
      // text height, which drawMallPage reads right after this call.
      wrappedLineCount = 0;
      wrappedHeight = 0;
      while (charIndex < length)
      {
         char ch;
         if ((ch = text.charAt(charIndex)) == '\n')
         {
            curX = x;
            curY += lineHeight;
            charIndex++;
            continue;
         }
         else if (ch == '\t')
         {
            // A tab moves right by two space widths.
            curX += font.charWidth(' ') << 1;
            charIndex++;
            continue;
         }

         // A character goes on the current line only while its right edge stays left of x +
         // maxWidth. Otherwise the text wraps, unless curY plus twice the baseline reaches y +
         // maxHeight, which ends the drawing.
         if (curX + font.charWidth(ch) < x + maxWidth)
         {
            graphics.drawChar(ch, curX, curY, 20);
            charIndex++;
            curX += font.charWidth(ch);
            continue;
         }
         else if (curY + 2 * font.getBaselinePosition() >= y + maxHeight)
         {
            break;
         }
         else
         {
            // Only automatic wraps are counted; a '\n' moves down without incrementing wrappedLineCount.
            wrappedLineCount++;
            curY += lineHeight;
            int lineStartX = x;
            graphics.drawChar(ch, lineStartX, curY, 20);
            charIndex++;
            curX = lineStartX + font.charWidth(ch);
            continue;
         }
      }
      // For example, two wraps give three lines, so the height is three font heights. A text
      // broken only by '\n' still counts as one line.
      wrappedHeight = (wrappedLineCount + 1) * font.getHeight();
   }

   /**
    * Draws the mall page: the frame, seven entry labels from one strip image, the highlight on the
    * current page, then the current entry's text, clipped to the right-hand box and scrolled by
    * mallScroll.
    */
   private void drawMallPage()
   {
      drawBackground();
      Display.graphics.setColor(4993803);
      for (int i = 0; i < 2; i++)
      {
         // Two nested rectangles form a 2-pixel border from y 25 to y 295.
         Display.graphics.drawRect(i + 0, i + 25, 240 - (i << 1), 270 - (i << 1));
      }
      Display.graphics.drawImage(GameScreen2.spriteFp.getImage(6), 240 - GameScreen2.spriteFp.getImage(6).getWidth(), 295 - GameScreen2.spriteFp.getImage(6).getHeight(), 20);
      // Text box at 77, 37, 160 wide and 244 tall. The clip set below matches it.
      drawRoundBox(77, 37, 160, 244, 8, 11636057, 8348216);
      drawLeftKeyLabel(7);
      drawRightKeyLabel(8);
      for (int i = 0; i < 7; i++)
      {
         // Each label is a 76 by 23 slice of image 0, taken 23 pixels apart in the source. On
         // screen the rows are 35 pixels apart, starting at y 43.
         Display.drawRegion(GameScreen2.spriteFp.getImage(0), 2, 55 + i * 33 - 12 + (i << 1), 0, i * 23, 76, 23);
      }
      Display.drawRegion(GameScreen2.spriteFp.getImage(0), 88, 8, 0, 161, 57, 15);
      // The highlight is cut from image 1 at the source row handleMallInput chose.
      Display.drawRegion(GameScreen2.spriteFp.getImage(1), mallMarkX, mallMarkY, 0, mallMarkSrcY, markWidth, markHeight);
      Display.graphics.setClip(77, 37, 160, 244);
     // mallPage picks one of seven entries, 0 to 6. Each draws its text at an offset that moves
     // with mallScroll, and shows the marker at 129,240 when that entry's flag is set.
     switch (mallPage)
{
case 0:
    // The text starts 100 pixels below the box top plus mallScroll and is 150 pixels wide.
    drawWrappedText("\u7acb\u5373\u5f00\u542f\u201c\u56db\u500d\u6389\u5b9d\u201d\u529f\u80fd\uff0c\u63d0\u5347\u5404\u7c7b\u7269\u54c1\u7684\u6389\u843d\u51e0\u7387\uff0c\u540c\u65f6\u4e5f\u8ba9\u60a8\u7684\u9876\u7ea7\u88c5\u5907\u83b7\u53d6\u51e0\u7387\u8d85\u7ea7\u63d0\u5347\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (showMenu) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 1:
    drawWrappedText("\u60a8\u8fd8\u5728\u4e3a\u7f13\u6162\u7684\u5347\u7ea7\u901f\u5ea6\u53d1\u6101\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u56db\u500d\u7ecf\u9a8c\u201d\u5427\uff0c\u6c38\u4e45\u63d0\u5347\u56db\u500d\u6218\u6597\u7ecf\u9a8c\uff0c\u5f3a\u529b\u52a0\u5feb\u60a8\u7684\u5347\u7ea7\u901f\u5ea6\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (expBoostUnlocked) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 2:
    drawWrappedText("\u5982\u679c\u60a8\u5df2\u7ecf\u538c\u5026\u4e86\u65e0\u804a\u7684\u6253\u602a\u7ec3\u7ea7\uff0c\u4f55\u4e0d\u7acb\u5373\u9009\u62e9\u201c\u8fde\u5347\u4e94\u7ea7\u201d\uff0c\u77ac\u95f4\u63d0\u5347\u81ea\u8eab\u5c5e\u6027\uff0c\u53bb\u76f4\u63a5\u4f53\u9a8c\u4e0d\u8d25\u7684\u738b\u8005\u611f\u53d7\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (bossDefeated3) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 3:
    drawWrappedText("\u60a8\u8fd8\u5728\u4e3a\u6253\u602a\u4e2d\u7a81\u7136\u7684\u836f\u54c1\u8017\u5c3d\u95ee\u9898\u800c\u70e6\u607c\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u6cd5\u74f6\u8840\u74f6\u65e0\u9650\u201d\u5427\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (bossDefeated) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 4:
    drawWrappedText("\u5982\u679c\u60a8\u5728\u6218\u6597\u4e2d\u662f\u504f\u597d\u6cd5\u672f\u653b\u51fb\u7684\u73a9\u5bb6\uff0c\u4f55\u4e0d\u5f00\u542f\u201c\u77ac\u95f4\u65bd\u6cd5\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u7684\u6cd5\u672f\u653b\u51fb\u65e0\u9700\u7b49\u5f85\u51b7\u5374\u65f6\u95f4\uff0c\u4ece\u800c\u66f4\u52a0\u6d41\u7545\u81ea\u5982\u7684\u6218\u6597\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (eventSeen) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 5:
    drawWrappedText("\u6e38\u620f\u4e2d\u7684\u5c5e\u6027\u5206\u914d\u65b9\u5f0f\u5bf9\u60a8\u7684\u6218\u6597\u65b9\u5f0f\u5f71\u54cd\u5de8\u5927\uff0c\u5982\u679c\u60a8\u60f3\u4e00\u6b21\u6027\u4f53\u9a8c\u591a\u79cd\u6218\u6597\u65b9\u5f0f\uff0c\u53ef\u5f00\u542f\u201c\u6d17\u5c5e\u6027\u5206\u914d\u70b9\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u5728\u8840\u653b\u3001\u6cd5\u653b\u3001\u654f\u653b\u95f4\u81ea\u7531\u5207\u6362\u6218\u6597\u65b9\u5f0f\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (attrReassignUnlocked) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
case 6:
    drawWrappedText("\u4e70\u4e1c\u897f\uff0c\u94b1\u4e0d\u591f\uff1f\u7acb\u523b\u83b7\u53d6\u4e94\u4e07\u91d1\u5e01\uff0c\u6210\u4e3a\u8d85\u7ea7\u5bcc\u7fc1\u3002", Display.graphics, 85, 43 + mallScroll + 100, 150, 234, 0, 0, 15128470);
    if (endingSeen) Display.drawRegion(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, markWidth, markHeight);
    break;
}
      // After the clip is reset the offset steps down one pixel. With wrappedHeight 60 it falls
      // from 0 to -160 before restarting at 134, which puts the top of the text at 277, near the
      // bottom of the box.
      Display.graphics.setClip(0, 0, 240, 320);
      // Scroll the text upward and restart once it has fully passed
      if (--mallScroll == -wrappedHeight - 100)
      {
         // The reset uses wrappedHeight from this frame's drawWrappedText call, so each entry's
         // length sets its own scroll span.
         mallScroll = 134;
      }
   }

   /**
    * Lists the three save slots with the selected one outlined. A slot whose header record is 0
    * shows the empty label. Otherwise it shows the level, the area name, the date and time padded
    * to two digits, and one more counter.
    */
   public final void drawSaveSlots()
   {
      drawFrame(0, false);
      drawLeftKeyLabel(7);
      drawRightKeyLabel(8);
      drawOutlinedText(Display.graphics, "\u8bf7\u9009\u62e9\u5b58\u6863", 120, 0, 17, 15916703, 4861962);
      for (int i = 0; i < 3; i++)
      {
         // The selected slot gets a 2-pixel outer highlight box behind its own box.
         if (i == saveSlot)
         {
            drawRoundBox(4, 73 + i * 60, 232, 52, 5, 11636057, 16776960);
         }
         drawRoundBox(6, 75 + i * 60, 228, 48, 5, 11636057, i == saveSlot ? 9060108 : 8348216);
         // Saving writes 1 to the header record, so a 0 there marks a slot that was never saved.
         if (Display.readRecord(112529, i) == 0)
         {
            drawColoredText("\u65e0\u5b58\u6863", 120, 99 - Display.fontHeight / 2 + i * 60, 17, 15916703);
         }
         else
         {
            drawColoredText(new StringBuffer().append(Display.readRecord(102977, i)).append("\u7ea7").toString(), 10, 100 + i * 60, 20, 15916703);
            drawColoredText(Tables.labels[Display.readRecord(100916, i)], 60, 100 + i * 60, 20, 15916703);
            // Month, day, hour and minute are each padded with a leading zero below 10, so 3/7 at
            // 9:05 prints as 03/07   09:05.
            drawColoredText(new StringBuffer().append(Display.readRecord(112769, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112769, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112769, i)).toString()).append("/").append(Display.readRecord(112817, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112817, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112817, i)).toString()).append("   ").append(Display.readRecord(112865, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112865, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112865, i)).toString()).append(":").append(Display.readRecord(112913, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112913, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112913, i)).toString()).append("    \u6b7b\u4ea1\uff1a").append(Display.readRecord(105620, i)).append("\u6b21").toString(), 10, 80 + i * 60, 20, 15916703);
         }
      }
   }

   /**
    * Two-choice panel over the game view. Flag 8 decides which label the arrow points at: 0 for
    * the left one and anything else for the right.
    */
   private void drawConfirmDialog(String line1, String line2)
   {
      paintFrame();
      if (drawDialogPanel(false))
      {
         drawColoredText(line1, 50, 264, 20, 1577229);
         drawColoredText(line2, 130, 264, 20, 1577229);
         GameScreen2.drawArrow((GameScreen2.getFlag(8) == 0 ? 50 : 130) - 10, 267, false, 1577229);
      }
   }

   /**
    * Shows the four stations other than the current one. For state 57 the rows read stationAreas
    * entries 1 to 4, and for state 61 they read entries 0 to 3.
    */
   private void drawStationMenu()
   {
      paintFrame();
      if (drawDialogPanel(false))
      {
         for (int row = 0; row < 4; row++)
         {
            // Pick option labels cyclically out of five, starting after the current state
            int slot = state - 57 + 1 + row > 4 ? state - 57 + 1 + row - 5 : state - 57 + 1 + row;
            drawColoredText(Tables.labels[stationAreas[slot]], buttonPositions[row][0], buttonPositions[row][1], 20, 1577229);
         }
         // The arrow sits 8 pixels left of the choice that flag 8 selects.
         GameScreen2.drawArrow(buttonPositions[GameScreen2.getFlag(8)][0] - 8, buttonPositions[GameScreen2.getFlag(8)][1] + 3, false, 1577229);
         drawOutlinedText(Display.graphics, "\u8fd4\u56de", 240 - (Display.fontHeight + 1 << 1), 320 - (Display.fontHeight + 1), 20, 1577229, 16777215);
      }
   }

   public final void setNotice(int i)
   {
      // Must be called before state 36 opens, since its setup wraps noticeMessage.
      noticeMessage = GameScreen2.noticeText.getLine(i);
   }

   // Restores the game state from the selected save slot
   public final void loadSaveSlot() {
        // The stores load in the same order that the save wrote them.
        BagStore.loadBag();
        GearSets.loadSetStates();
        WeaponSlots.loadUnlocked();
        EquipSets.loadUnlocks();
        ItemSlots.loadUnlocked();
        ShoeCatalog.loadShoes();
        SpellBook.loadSlots();
        // saveSlot is the chosen save slot. Each flag is read from that slot under its own
        // record key.
        GameScreen2.setFlag(1, Display.readRecord(100724, saveSlot));
        GameScreen2.setFlag(3, Display.readRecord(100916, saveSlot));
        GameScreen2.setFlag(29, Display.readRecord(101105, saveSlot));
        GameScreen2.setFlag(30, Display.readRecord(101153, saveSlot));
        GameScreen2.setFlag(7, Display.readRecord(101201, saveSlot));
        GameScreen2.setFlag(31, Display.readRecord(101249, saveSlot));
        GameScreen2.setFlag(10, Display.readRecord(101345, saveSlot));
        GameScreen2.setFlag(9, Display.readRecord(101297, saveSlot));
        GameScreen2.setFlag(21, Display.readRecord(101393, saveSlot));
        GameScreen2.setFlag(22, Display.readRecord(101441, saveSlot));
        GameScreen2.setFlag(23, Display.readRecord(101489, saveSlot));
        GameScreen2.setFlag(24, Display.readRecord(101537, saveSlot));
        GameScreen2.setFlag(25, Display.readRecord(101585, saveSlot));
        GameScreen2.setFlag(26, Display.readRecord(101633, saveSlot));
        GameScreen2.setFlag(16, Display.readRecord(101729, saveSlot));
        GameScreen2.setFlag(15, Display.readRecord(101681, saveSlot));
        GameScreen2.setFlag(17, Display.readRecord(101777, saveSlot));
        GameScreen2.setFlag(18, Display.readRecord(101825, saveSlot));
        GameScreen2.setFlag(27, Display.readRecord(101873, saveSlot));
        GameScreen2.setFlag(28, Display.readRecord(101921, saveSlot));
        GameScreen2.setFlag(104, Display.readRecord(101969, saveSlot));
        GameScreen2.setFlag(105, Display.readRecord(102017, saveSlot));
        GameScreen2.setFlag(106, Display.readRecord(102065, saveSlot));
        // The player's own records load after the flags.
        player.loadState();
        Chest.loadOpened();
        Unit.loadEffectTypes();
        // These unlocks are read from slot 0 whatever saveSlot is, matching saveFlags, which
        // writes them to slot 0.
        showHelp = Display.readRecord(112961, 0) > 0;
        showMenu = Display.readRecord(112977, 0) > 0;
        expBoostUnlocked = Display.readRecord(112993, 0) > 0;
        bossDefeated = Display.readRecord(113009, 0) > 0;
        eventSeen = Display.readRecord(113025, 0) > 0;
        bossDefeated2 = Display.readRecord(113041, 0) > 0;
        chestOpened = Display.readRecord(113057, 0) > 0;
        doorOpened = Display.readRecord(113073, 0) > 0;
        bossDefeated3 = Display.readRecord(113089, 0) > 0;
        attrReassignUnlocked = Display.readRecord(113105, 0) > 0;
        endingSeen = Display.readRecord(113121, 0) > 0;
    }

    /**
     * Clears the same 23 flags that loadSaveSlot restores; the two lists must be changed together.
     * The unlock booleans are left as they are.
     */
    public static void clearSavedRegisters() {
        GameScreen2.setFlag(1, 0);
        GameScreen2.setFlag(3, 0);
        GameScreen2.setFlag(29, 0);
        GameScreen2.setFlag(30, 0);
        GameScreen2.setFlag(7, 0);
        GameScreen2.setFlag(31, 0);
        GameScreen2.setFlag(10, 0);
        GameScreen2.setFlag(9, 0);
        GameScreen2.setFlag(21, 0);
        GameScreen2.setFlag(22, 0);
        GameScreen2.setFlag(23, 0);
        GameScreen2.setFlag(24, 0);
        GameScreen2.setFlag(25, 0);
        GameScreen2.setFlag(26, 0);
        GameScreen2.setFlag(16, 0);
        GameScreen2.setFlag(15, 0);
        GameScreen2.setFlag(17, 0);
        GameScreen2.setFlag(18, 0);
        GameScreen2.setFlag(27, 0);
        GameScreen2.setFlag(28, 0);
        GameScreen2.setFlag(104, 0);
        GameScreen2.setFlag(105, 0);
        GameScreen2.setFlag(106, 0);
    }

    private void drawSystemPage() {
        drawMainTab(6);
        // The highlight box is centred on each 40-pixel row, placed (22 - fontHeight) / 2 above
        // the text so the text sits in its middle.
        drawRoundBox(80, 98 - (22 - Display.fontHeight) / 2 + 40 * index, 80, 22, 5, 16756540, 9060108);
        for (int i = 0; i < 4; i++) {
            if (index == i) {
                Display.graphics.setColor(16771194);
            } else {
                Display.graphics.setColor(14532493);
            }
            // Each menu label is four characters of the combined string
            Display.graphics.drawSubstring("\u5373\u65f6\u5b58\u6863\u6e38\u620f\u5e2e\u52a9\u7cfb\u7edf\u8bbe\u7f6e\u56de\u4e3b\u83dc\u5355",i << 2, 4, 120, 100 + i * 40, 17);
        }
    }

    private void drawTaskPage() {
        drawMainTab(5);
        // taskTabCount is the number of tabs. Tab 0 is the main line; every other tab is a side line.
        for (int i = 0; i < taskTabCount; i++) {
            // Every tab is drawn first as unselected, then the selected one is drawn again with
            // swapped colours.
            drawSelectBar(2, 50 + i * 25, false);
            drawOutlinedText(Display.graphics, i == 0 ? "\u4e3b\u7ebf" : "\u652f\u7ebf", 4, 51 + i * 25, 20, 5915425, 16045733);
        }
        drawSelectBar(2, 50 + 25 * index, true);
        drawOutlinedText(Display.graphics, index == 0 ? "\u4e3b\u7ebf" : "\u652f\u7ebf", 4, 51 + 25 * index, 20, 16045733, 5915425);
        if (index == 0) {
            // Main-line texts come in pairs: mainTaskPage * 2 is the title, the next index is the
            // body.
            drawColoredText(GameScreen2.mainTaskText.getLine(mainTaskPage << 1), 47, 52, 20, 16045733);
            drawWrappedLines(GameScreen2.mainTaskText.getLine((mainTaskPage << 1) + 1), 47, 52 + Display.fontHeight + 2, 170, 6, Display.fontHeight + 2, 16045733);
            return;
        }
        drawOutlinedText(Display.graphics, GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6), 135, 52, 17, 16045733, 4796426);
        drawColoredText("\u5730\u70b9", 47, 52 + Display.fontHeight, 20, 16045733);
        drawColoredText(GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6 + 1), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight, 20, 16045733);
        drawColoredText("\u4eba\u7269", 47, 52 + (Display.fontHeight << 1), 20, 16045733);
        drawColoredText(GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6 + 2), 47 + Display.fontHeight * 5 / 2, 52 + (Display.fontHeight << 1), 20, 16045733);
        drawColoredText("\u5956\u52b1", 47, 52 + Display.fontHeight * 6, 20, 16045733);
        drawColoredText(GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6 + 4), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight * 6, 20, 16045733);
        drawColoredText(GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6 + 5), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight * 7, 20, 16045733);
        drawWrappedLines(GameScreen2.sideTaskText.getLine(Unit.activeSlots[index - 1] * 6 + 3), 47, 52 + Display.fontHeight * 3, 170, 6, Display.fontHeight, 16045733);
    }

    private void drawCurrencyIcon(int x, int y, boolean animate) {
        // With animate set, the icon steps through four transforms, three calls each. Otherwise it
        // is drawn plain, and coinFrame advances only on animated calls.
        if (animate) {
            // Cycle through four transforms, three frames each
            iconTransform = 0;
            // coinFrame / 3 is 0..3 because the modulo below keeps coinFrame in 0..11. A quotient
            // of 0 falls through with iconTransform 0.
            switch (coinFrame / 3) {
                case 1:
                    iconTransform = 5;
                    break;
                case 2:
                    iconTransform = 3;
                    break;
                case 3:
                    iconTransform = 6;
                    break;
            }
            Display.drawTransformed(GameScreen2.spriteFp.getImage(15), x, y, iconTransform);
            coinFrame++;
            coinFrame %= 12;

        } else {
            Display.graphics.drawImage(GameScreen2.spriteFp.getImage(15), x, y, 20);
        }
    }

    // Menu detail pages: spells, magic treasures, equipped gear and bag items, with their icons,
    // info text panels and list selection.
    private void buildSkillInfo() {
        infoText = null;
        // A negative slot means no spell is equipped there.
        if ( SpellBook.equippedSlots[index] < 0 ) {
            appendInfo("没有法术");
        } else {
            appendInfo(SpellBook.skillTypes[SpellBook.equippedSlots[index]]);
            appendInfo(SpellBook.skillDescriptions[SpellBook.equippedSlots[index]]);
            // Damage level and mana cost come from the spell's own tables and are shown as
            // separate lines.
            appendInfo("法术伤害  " + SpellBook.priorities[SpellBook.equippedSlots[index]] + "级");
            appendInfo("法值消耗  " + SpellBook.manaCosts[SpellBook.equippedSlots[index]]);
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }

    private static void drawSpellIcon (int id, int x, int y, boolean enabled) {
        // A tint of -1 draws the icon unchanged and 127 draws it dimmed.
        Display.graphics.drawImage(GameScreen2.spriteSi.getTintedImage(id + 0, enabled ? -1 : 127), x, y, 20);
    }

    private void drawSkillPage() {
        // Spell page: up to five equipped spells per page, the point count, key glyphs on the
        // first page and the selected spell's text.
        drawMainTab(4);
        drawListCursor(index);

        int unitSize = Display.fontHeight;
        drawOutlinedText(Display.graphics, player.skillPoints+"", 230 - countDigits(player.skillPoints) * unitSize - unitSize, 30, 20, 3158064, 16045733);
        // The same right-aligned point display as the skill tree, and the coin animates only while
        // points remain.
        drawCurrencyIcon(230 - countDigits(player.skillPoints) * unitSize
                - GameScreen2.spriteFp.getImage(15).getWidth() - (unitSize << 1), 27,
                player.skillPoints > 0);

        int i;
        int glyph;
        int y;
        if ( SpellBook.slotCount > 0 ) {
            // A page starts at index rounded down to a multiple of five, so index 7 shows slots 5
            // to 9.
            for (i = index / 5 * 5; 
                        i < index / 5 * 5 + 5 && i < SpellBook.equippedSlots.length; 
                        i++) {
                if ( SpellBook.equippedSlots[i] >= 0 ) {
                    y = 53 + i % 5 * 45;
                    drawSpellIcon(SpellBook.equippedSlots[i], 11, y, true);
                }
            }
        }
        // Only the first page shows glyphs beside the first three slots: *, 0 and #, the keys that
        // cast those slots in play.
        if ( index / 5 < 1 ) {
            for (glyph = 0; glyph < 3; glyph++) {
                switch (glyph) {
                case 0:
                    drawKeyGlyph(GameScreen2.spriteUi.getImage(9), 42, 11, 53, 16045733);
                    break;
                case 1:
                    drawKeyGlyph(GameScreen2.spriteUi.getImage(9), 48, 11, 98, 16045733);
                    break;
                default:
                    drawKeyGlyph(GameScreen2.spriteUi.getImage(9), 35, 11, 143, 16045733);
                }
            }
        }

        // The name is drawn only for a filled slot, while the description lines still come from
        // buildSkillInfo.
        if (SpellBook.equippedSlots[index] >= 0) {
            drawOutlinedText(Display.graphics, SpellBook.names[SpellBook.equippedSlots[index]], 135, 54, 17,
                    16045733, 4796426);
        }

        for (int line = 0; line < descriptionLines.length; line++) {
            drawColoredText(descriptionLines[line], 55, 73 + line * 19, 20, 16045733);
        }
    }

    private void drawTreasurePage() {
        drawMainTab(3);
        drawListCursor(index);
        // Five treasures per page, each dimmed until it is obtained. Entries past the end of the
        // table are skipped.
        for (int i = index / 5 * 5; i < index / 5 * 5 + 5; i++) {
            if (i < GearSets.setNames.length) {
                int y = 53 + i % 5 * 45;
                boolean activated = GearSets.isSlotObtained((byte) i);
                Display.graphics.drawImage(GameScreen2.spriteIc.getTintedImage(GearSets.setBonus[i], 
                        activated ? -1 : 127), 11, y, 20);
            }
        }

        drawOutlinedText(Display.graphics, GearSets.setNames[index], 135, 54, 17, 16045733, 4796426);
        drawColoredText("法宝", 55, 73, 20, 16045733);

        for (int i = 0; i < descriptionLines.length; i++) {
            drawColoredText(descriptionLines[i], 55, 92 + i * 19, 20, 16045733);
        }

        // An obtained treasure shows whether it is switched on, and one not yet obtained shows a
        // plain notice.
        if (GearSets.isSlotObtained((byte) index)) {
            drawColoredText("状态", 55, 258, 20, 16045733);
            drawRoundBox(55 + Display.fontHeight * 5 / 2, 254, Display.fontHeight * 3, Display.fontHeight + 4, 5,
                    16756540, 9060108);
            drawColoredText(GearSets.isSlotEquipped((byte) index) ? "开启" : "关闭", 55 + Display.fontHeight * 3, 258,
                    20, 16773120);
        } else {
            drawColoredText("未获得", 55, 258, 20, 16045733);
        }
    }

    private void buildTreasureInfo(int i) {
        infoText = null;
        // A treasure's text is its single description entry, wrapped at 160 pixels.
        appendInfo(GearSets.slotDescriptions[i]);
        descriptionLines = wrapText(infoText, '|', 160);
    }

    private void drawEquipmentPage() {
        drawMainTab(2);
        drawListCursor(index);
        // Five equipment slots. A used slot shows its item's icon and an empty one a fixed
        // placeholder. The info panel relies on buildEquipInfo having run for the current index.
        for (int i = 0; i < 5; i++) {
            if (BagStore.equipUsed[i]) {
                drawItemIcon(BagStore.equipKind[i], BagStore.equipRow[i], 11, 53 + i * 45, true, true);
            } else {
                int y = 57 + i * 45;
                Display.graphics.drawImage(GameScreen2.spriteIc.getImage(i + 21), 14, y, 20);
            }
        }

        int i = index;
        if (BagStore.equipUsed[i]) {
            // titleColor goes in the first colour position and titleOutlineColor in the second, the
            // order the fixed-colour calls use.
            drawOutlinedText(Display.graphics, titleText, 135, 54, 17, titleColor, titleOutlineColor);
            drawColoredText(subtitleText, 55, 73, 20, 16045733);

            for (int j = 0; j < descriptionLines.length; j++) {
                drawColoredText(descriptionLines[j], 55, 92 + j * 19, 20, 16045733);
            }
        } else {
            for (int j = 0; j < descriptionLines.length; j++) {
                drawColoredText(descriptionLines[j], 135, 92 + j * 19, 17, 16045733);
            }
        }
    }

    private void drawItemIcon(byte kind, int luck, int x, int y, boolean visible, boolean noCount) {
        // With an empty bag nothing is drawn unless noCount is true, which the equipment page
        // passes.
        if (BagStore.bagSize <= 0 && !noCount) {
            return;
        }
        if (kind <= 0) {
            return;
        }
        iconId = -1;
        stackCount = -1;
        if (kind <= 7) {
            iconId = ItemCatalog.itemImageIds[kind - 1];
            switch (kind) {
            case 1:
                stackCount = BagStore.hpPotionCount;
                break;
            case 2:
                stackCount = BagStore.mpPotionCount;
                break;
            case 3:
                stackCount = BagStore.talismanCount;
                break;
            default:
                break;
            }
        } else if (kind <= 14) {
            switch (kind) {
            case 11:
                iconId = 30;
                break;
            case 12:
                // Kind 12 switches to its second icon once the row passes 7.
                iconId = (luck > 7) ? 33 : 32;
                break;
            case 13:
                iconId = 31;
                break;
            case 14:
                // Kind 14 moves to the next icon every four rows, capped at 29. Row 9 gives 26 + 2
                // = 28.
                iconId = 26 + luck / 4;
                if (iconId > 29) {
                    iconId = 29;
                }
                break;
            default:
                break;
            }
        } else if (kind <= 26) {
            iconId = MaterialCatalog.materialKinds[kind - 21];
        }

        Display.graphics.drawImage(GameScreen2.spriteIc.getImage(iconId), 11, y, 20);
        if (stackCount > 0) {
            // Stack count drawn with the 12-glyph digit strip
            int w = GameScreen2.spriteUi.getImage(9).getWidth() / 12;
            int height = GameScreen2.spriteUi.getImage(9).getHeight();
            // The white box is sized by the digit count, with each digit taking w + 1 pixels.
            drawBoxedNumber(GameScreen2.spriteUi.getImage(9), stackCount, 11, y, w, height, w + 1, 16777215);
        }
    }

    private static void appendInfo( String s ) {
        // Entries are joined with '|', the separator wrapText breaks on, so each entry starts a
        // new line.
        if ( infoText == null ) {
            infoText = s;
        } else {
            infoText = infoText + "|" + s;
        }
    }

    private void buildEquipInfo(int slot) {
        // Fills the title, subtitle, colours and wrapped text for one equipment slot. Kinds 5 to 7
        // use catalogue text, and 11 to 14 list their value and any extra bonuses. An empty slot
        // gets a single line, which the page centres.
        if (BagStore.equipUsed[slot]) {
            infoText = null;
            if (BagStore.equipKind[slot] >= 5 && BagStore.equipKind[slot] <= 7) {
                titleText = ItemCatalog.itemNames[BagStore.equipKind[slot] - 1];
                subtitleText = ItemCatalog.itemTypes[BagStore.equipKind[slot] - 1];
                appendInfo(ItemCatalog.itemEffects[BagStore.equipKind[slot] - 1]);
                appendInfo(ItemCatalog.itemNotes[BagStore.equipKind[slot] - 1]);
            }
            else if ( BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 ) {
                switch (BagStore.equipKind[slot]) {
                case 11:
                    titleText = WeaponSlots.weaponNames[BagStore.equipRow[slot]];
                    break;
                case 12:
                    titleText = EquipSets.names[BagStore.equipRow[slot]];
                    break;
                case 13:
                    titleText = ShoeCatalog.shoeNames[BagStore.equipRow[slot]];
                    break;
                case 14:
                    titleText = ItemSlots.itemNames[BagStore.equipRow[slot]];
                }
                // Rows come four to a level, so row 9 is level 3.
                int level = BagStore.equipRow[slot] / 4 + 1;
                subtitleText = level + "级装备";
                switch (BagStore.equipKind[slot]) {
                case 11:
                    appendInfo("攻+" + BagStore.equipValue[slot]);
                    break;
                case 12:
                    appendInfo("防+" + BagStore.equipValue[slot]);
                    break;
                case 13:
                    appendInfo("敏捷+" + BagStore.equipValue[slot]);
                    break;
                case 14:
                    appendInfo("法+" + BagStore.equipValue[slot]);
                }
                // equipStatBonus is the bonus amount and equipStatKind picks the stat. Other
                // equipStatKind values add no line.
                if (BagStore.equipStatBonus[slot] > 0) {
                    switch (BagStore.equipStatKind[slot]) {
                    case 1:
                        appendInfo("力量+" + BagStore.equipStatBonus[slot]);
                        break;
                    case 2:
                        appendInfo("体质+" + BagStore.equipStatBonus[slot]);
                        break;
                    case 3:
                        appendInfo("精神+" + BagStore.equipStatBonus[slot]);
                        break;
                    }
                }
                if (BagStore.equipEffect[slot] != 0) {
                    // An amount of 0 is left out, so only the name and unit show.
                    appendInfo(SkillTables.effectNames[BagStore.equipEffect[slot]]
                            + (BagStore.equipEffectAmount[slot] > 0 ? (BagStore.equipEffectAmount[slot] + "") : "")
                            + SkillTables.effectUnits[BagStore.equipEffect[slot]]);
                }
                if (BagStore.equipAttribute[slot] != 0) {
                    appendInfo(SkillTables.attributeNames[BagStore.equipAttribute[slot]]
                            + (BagStore.equipAttributeAmount[slot] > 0 ? (BagStore.equipAttributeAmount[slot] + "") : "")
                            + SkillTables.attributeUnits[BagStore.equipAttribute[slot]]);
                }
            }
            // Title colours follow the equipment grade
            if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    (BagStore.equipRow[slot] > 14 || BagStore.equipRow[slot] % 4 == 3)) {
                // Top grade: row % 4 is 3, or the row is above 14. Row 7 lands here, while row 10
                // falls through to the next branch.
                titleOutlineColor = 3407964;
                titleColor = 13867775;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    BagStore.equipRow[slot] % 4 == 2) {
                titleOutlineColor = 6044929;
                titleColor = 16770048;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    BagStore.equipRow[slot] % 4 == 1) {
                titleOutlineColor = 1521152;
                titleColor = 9174832;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14) {
                titleOutlineColor = 0;
                titleColor = 16777215;
            } else {
                titleOutlineColor = 4796426;
                titleColor = 14532493;
            }
            descriptionLines = wrapText(infoText, '|', 160);
        } else {
            infoText = null;
            appendInfo("未装备");
            descriptionLines = wrapText(infoText, '|', 160);
        }
    }

    /**
     * For shopTab 1-4 only every fourth table entry is read, the lowest grade of level index +
     * 1: index 2 reads entry 8 and shows level 3.
     */
    private void buildShopInfo() {
        // Shop info always starts from empty text.
        infoText = null;
        switch (shopTab) {
        case 0:
            titleText = ItemCatalog.itemNames[index];
            subtitleText = ItemCatalog.itemTypes[index];
            appendInfo(ItemCatalog.itemEffects[index]);
            appendInfo(ItemCatalog.itemNotes[index]);
            break;
        case 1:
            titleText = EquipSets.names[4 * index];
            appendInfo("防+" + EquipSets.maxDefense[4 * index]);
            break;
        case 2:
            titleText = WeaponSlots.weaponNames[4 * index];
            appendInfo("攻+" + WeaponSlots.weaponMaxAttack[4 * index]);
            break;
        case 3:
            titleText = ItemSlots.itemNames[4 * index];
            appendInfo("法+" + ItemSlots.itemMaxMagic[4 * index]);
            break;
        case 4:
            titleText = ShoeCatalog.shoeNames[4 * index];
            appendInfo("敏捷+" + ShoeCatalog.shoeMaxAgility[4 * index]);
        }
        // Tab 0 uses the catalogue colours. The equipment tabs use the white of the lowest grade
        // and put the level in the subtitle.
        if ( shopTab == 0 ) {
            titleOutlineColor = 4796426;
            titleColor = 14532493;
        } else {
            titleOutlineColor = 0;
            titleColor = 16777215;
            subtitleText = (index + 1) + "级装备";
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }



    private void buildItemInfo(byte bagSlot) {
        // Returns early, leaving the text from before, for a negative slot, an empty bag or an
        // empty slot. Otherwise it fills the same fields as buildEquipInfo, but for a bag slot.
        if (bagSlot < 0) {
            return;
        }
        if (BagStore.bagSize <= 0) {
            return;
        }
        if (BagStore.bagItemTypes[bagSlot] <= 0) {
            return;
        }

        infoText = null;
        if (BagStore.bagItemTypes[bagSlot] > 0 && BagStore.bagItemTypes[bagSlot] <= 7) {
            titleText = ItemCatalog.itemNames[BagStore.bagItemTypes[bagSlot] - 1];
            subtitleText = ItemCatalog.itemTypes[BagStore.bagItemTypes[bagSlot] - 1];
            appendInfo(ItemCatalog.itemEffects[BagStore.bagItemTypes[bagSlot] - 1]);
            appendInfo(ItemCatalog.itemNotes[BagStore.bagItemTypes[bagSlot] - 1]);
        }
        else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14) {
            switch (BagStore.bagItemTypes[bagSlot]) {
            case 11:
                titleText = WeaponSlots.weaponNames[BagStore.itemRow[bagSlot]];
                break;
            case 12:
                titleText = EquipSets.names[BagStore.itemRow[bagSlot]];
                break;
            case 13:
                titleText = ShoeCatalog.shoeNames[BagStore.itemRow[bagSlot]];
                break;
            case 14:
                titleText = ItemSlots.itemNames[BagStore.itemRow[bagSlot]];
            }
            int level = BagStore.itemRow[bagSlot] / 4 + 1;
            subtitleText = level + "级装备";
            // Unidentified gear shows only its name, level and one not-appraised line. The value
            // and bonuses stay hidden.
            if (!BagStore.itemIdentified[bagSlot]) {
                appendInfo("未鉴定");
            } else {
                switch (BagStore.bagItemTypes[bagSlot]) {
                case 11:
                    appendInfo("攻+" + BagStore.itemValue[bagSlot]);
                    break;
                case 12:
                    appendInfo("防+" + BagStore.itemValue[bagSlot]);
                    break;
                case 13:
                    appendInfo("敏捷+" + BagStore.itemValue[bagSlot]);
                    break;
                case 14:
                    appendInfo("法+" + BagStore.itemValue[bagSlot]);
                }
                // itemStatBonus is the bonus amount and itemStatKind picks the stat. Other
                // itemStatKind values add no line.
                if (BagStore.itemStatBonus[bagSlot] > 0) {
                    switch (BagStore.itemStatKind[bagSlot]) {
                    case 1:
                        appendInfo("力量+" + BagStore.itemStatBonus[bagSlot]);
                        break;
                    case 2:
                        appendInfo("体质+" + BagStore.itemStatBonus[bagSlot]);
                        break;
                    case 3:
                        appendInfo("精神+" + BagStore.itemStatBonus[bagSlot]);
                    }
                }
                if (BagStore.itemEffect[bagSlot] != 0) {
                    appendInfo(SkillTables.effectNames[BagStore.itemEffect[bagSlot]]
                            + (BagStore.itemEffectAmount[bagSlot] > 0 ?
                                    (BagStore.itemEffectAmount[bagSlot] + "") : "")
                            + SkillTables.effectUnits[BagStore.itemEffect[bagSlot]]);
                }
                if (BagStore.itemAttribute[bagSlot] != 0) {
                    appendInfo(SkillTables.attributeNames[BagStore.itemAttribute[bagSlot]]
                            + (BagStore.itemAttributeAmount[bagSlot] > 0 ?
                                    (BagStore.itemAttributeAmount[bagSlot] + "") : "")
                            + SkillTables.attributeUnits[BagStore.itemAttribute[bagSlot]]);
                }
            }
        } else {
            // Other types are looked up as materials at type - 21, so type 21 reads entry 0.
            titleText = MaterialCatalog.materialNames[BagStore.bagItemTypes[bagSlot] - 21];
            subtitleText = "任务类";
            appendInfo(MaterialCatalog.materialDescriptions[BagStore.bagItemTypes[bagSlot] - 21]);
        }

        // Title colours follow the equipment grade
        if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                (BagStore.itemRow[bagSlot] > 14 || BagStore.itemRow[bagSlot] % 4 == 3)) {
            titleOutlineColor = 3407964;
            titleColor = 13867775;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                BagStore.itemRow[bagSlot] % 4 == 2) {
            titleOutlineColor = 6044929;
            titleColor = 16770048;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                BagStore.itemRow[bagSlot] % 4 == 1) {
            titleOutlineColor = 1521152;
            titleColor = 9174832;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14) {
            titleOutlineColor = 0;
            titleColor = 16777215;
        } else {
            titleOutlineColor = 4796426;
            titleColor = 14532493;
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }

    private static void drawItemInfo(byte bagSlot) {
        // Draws the panel built by the last build call. The slot is checked only to skip empty
        // ones, and nothing is rebuilt here.
        if (bagSlot < 0) {
            return;
        }
        if (BagStore.bagSize <= 0) {
            return;
        }
        if (BagStore.bagItemTypes[bagSlot] <= 0) {
            return;
        }
        drawOutlinedText(Display.graphics, titleText, 135, 54, 17, titleColor, titleOutlineColor);
        drawColoredText(subtitleText, 55, 73, 20, 16045733);
        for (int i = 0; i < descriptionLines.length; i++) {
            drawColoredText(descriptionLines[i], 55, 92 + i * 19, 20, 16045733);
        }
    }

    private void clearCandidates() {
        // Every entry becomes -1, so an out-of-range read of candidates finds no slot.
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = -1;
        }

        candidateCount = 0;
    }

    /**
     * Tab to type code: 0 gives 11, 1 gives 12, 2 gives 14, 3 gives 13, 4 gives 5. Tab 4 collects
     * every type 5-7 whether identified or not. The others need an exact type match and itemIdentified
     * set. buffer must hold at least bagSize entries.
     */
    public final void filterByType(int tab) {
        clearCandidates();
        int typeCode = -1;
        switch (tab) {
        case 0:
            typeCode = 11;
            break;
        case 1:
            typeCode = 12;
            break;
        case 2:
            typeCode = 14;
            break;
        case 3:
            typeCode = 13;
            break;
        case 4:
            typeCode = 5;
        }

        for (int i = 0; i < BagStore.bagSize; i++) {
            // Type 5 stands for the whole 5 to 7 range. Those slots are taken without checking
            // identification.
            if (typeCode >= 5 && typeCode <= 7) {
                if (BagStore.bagItemTypes[i] >= 5 && BagStore.bagItemTypes[i] <= 7) {
                    candidates[candidateCount] = (byte) i;
                    candidateCount++;
                }
            } else if (BagStore.itemIdentified[i] && typeCode == BagStore.bagItemTypes[i]) {
                candidates[candidateCount] = (byte) i;
                candidateCount++;
            }
        }
    }

    private void drawAppraiseList() {
        // Five candidates per page, from the page that holds appraiseIndex. Rows past
        // candidateCount stay empty, and with no candidates drawItemInfo gets -1 and draws
        // nothing.
        for (int i = appraiseIndex / 5 * 5; i < appraiseIndex / 5 * 5 + 5; i++) {
            if (i < candidateCount) {
                int y = 53 + i % 5 * 45;
                drawItemIcon(BagStore.bagItemTypes[candidates[i]], BagStore.itemRow[candidates[i]], 11, y, true, false);
            }
        }

        drawItemInfo(candidates[appraiseIndex]);
    }

    private void drawAppraiseByCharm() {
        drawAppraiseCost(true);
        drawAppraiseList();
    }

    private void drawAppraiseByGold() {
        // Gold appraisal shows the fee row, the list and the player's money.
        drawAppraiseCost(false);
        drawAppraiseList();
        drawNumberBadge(player.money, 230 - countDigits(player.money) * badgeDigitWidth - 14, 30);
    }

    private void drawReplaceList() {
        for (int i = replaceIndex / 5 * 5; i < replaceIndex / 5 * 5 + 5; i++) {
            // The lower bound keeps a negative replaceIndex off candidates.
            if (i < candidateCount && i >= 0) {
                int y = 53 + i % 5 * 45;
                drawItemIcon(BagStore.bagItemTypes[candidates[i]], BagStore.itemRow[candidates[i]], 11, y, true, false);
            }
        }

        drawItemInfo(candidates[replaceIndex]);
    }

    private void drawBagPage() {
        drawMainTab(1);
        drawListCursor(index);
        // The page number is index / 5 + 1, so index 7 shows page 2.
        drawOutlinedText(Display.graphics, "第" + (index / 5 + 1) + "页", 46 + ((Display.fontHeight + 2) << 1), 28, 20, 15916703, 4728856);

        for (int i = index / 5 * 5; i < index / 5 * 5 + 5; i++) {
            int y = 53 + i % 5 * 45;
            // No bagSize check here, so bagItemTypes and itemRow must have entries for all
            // five rows of the page.
            drawItemIcon(BagStore.bagItemTypes[i], BagStore.itemRow[i], 11, y, true, false);
        }

        // The info panel shows the text built when the cursor last moved.
        drawItemInfo((byte) index);
    }

    /**
     * Must run before buildSellList whenever bagSize changes, since the rebuild can write up to
     * bagSize entries.
     */
    public final void initSellList() {
        sellList = null;
        // Every entry starts at -1, and buildSellList fills the front.
        sellList = new byte[BagStore.bagSize];
        for (int i = 0; i < sellList.length; i++) {
            sellList[i] = -1;
        }
        sellCount = 0;
    }

    /**
     * Lists the bag slots that can be sold: types 1-3 and equipment types 11-14. Type 14 with
     * quality 2 is kept out while flag 9 is 0. Only the first sellCount entries are valid; later
     * ones may hold slots from an earlier build.
     */
    public final void buildSellList() {
        // The count restarts, so entries after the new count may keep slots from an earlier build.
        sellCount = 0;
        for (int i = 0; i < BagStore.bagSize; i++) {
            if (BagStore.bagItemTypes[i] == 14 && BagStore.itemRow[i] == 2 && GameScreen2.getFlag(9) == 0) {
                continue;
            }

            if ((BagStore.bagItemTypes[i] >= 1 && BagStore.bagItemTypes[i] <= 3) ||
                    (BagStore.bagItemTypes[i] >= 11 && BagStore.bagItemTypes[i] <= 14)) {
                sellList[sellCount] = (byte) i;
                sellCount++;
            }
        }
    }

    /**
     * Sells the listed entry at list position index; this parameter hides the field, which is left
     * for clampAndShow. Types 1-3 pay half the catalogue price per unit, halved before
     * multiplying: price 25 and count 3 give 12 * 3 = 36. Equipment pays sellPrices for its
     * quality, ignores count and frees its bag slot.
     */
    public final void sellItem(int index, int count) {
        if (BagStore.bagItemTypes[sellList[index]] >= 1 && BagStore.bagItemTypes[sellList[index]] <= 3) {
            player.money += ItemCatalog.itemPrices[BagStore.bagItemTypes[sellList[index]] - 1] / 2 * count;
            BagStore.reduceCount(BagStore.bagItemTypes[sellList[index]], count);
        } else {
            player.money += SkillTables.sellPrices[BagStore.itemRow[sellList[index]]];
            BagStore.removeSlot(sellList[index]);
        }

        // The list is built again because a sale can empty a slot or a stack. Then the cursor is
        // clamped and the panel refreshed.
        buildSellList();
        clampAndShow();
    }

    private void clampAndShow() {
        // Nothing happens on an empty list, so sellList is not read.
        if (sellCount <= 0) {
            return;
        }
        // Pulls the cursor back onto the last entry, e.g. sellCount 4 with index 4 gives index 3.
        if (index > sellCount - 1 && sellCount > 0) {
            index = sellCount - 1;
        }

        buildItemInfo(sellList[index]);
    }


    /**
     * 显示出售页面
     * 
     * @param id
     *            出售物品的索引
     * @param selling
     *            是否选出后画的界面
     */
    private void drawQuantityDialog(int id, boolean selling)
    {
        int price;
        if (selling)// 选择出售数量时
        drawSellList();
        else
        drawShopPage();
        // When openBox returns false, no price, arrows or totals are drawn this frame.
        if (!dialog.openBox(160, 50, false)) return;
        int x = 120 - ((Display.fontHeight+5) << 1);
        // Selling halves the price with integer division, so a price of 25 sells for 12.
        price = selling ? (ItemCatalog.itemPrices[id]/2) : ItemCatalog.itemPrices[id];
        drawColoredText("价格:  |" + price, x, 120, "|", 0xFFFFFF, 0xFFF000, 20);
        // Each arrow moves 3 pixels outward on the frame a left or right key is pressed.
        final int leftNudge = Display.keyCode == -3 || Display.keyCode == '4' ? -3 : 0;// 左箭头
        final int rightNudge = Display.keyCode == -4 || Display.keyCode == '6' ? 3 : 0;// 右箭头
        GameScreen2.drawArrow(54 + leftNudge, 155, true, 0xFFFFFF);
        GameScreen2.drawArrow(180 + rightNudge, 155, false, 0xFFFFFF);

        // The item icon comes from the catalogue entry at id.
        Display.graphics.drawImage(GameScreen2.spriteIc.getImage(ItemCatalog.itemImageIds[id]), 100, 145, 20);
        drawColoredText("" + quantity, 135, (320 - Display.fontHeight) / 2, 20, 0xFFFFFF);
        // The total is price times quantity, so 12 times 3 shows 36.
        drawColoredText("共计:  |" + price * quantity, x, 210 - Display.fontHeight - 10, "|", 0xFFFFFF, 0xFFF000, 20);
    }

    /**
     * 出售列表页面
     */
    private void drawSellList()
    {
        drawFrame(0, true);
        drawOutlinedText(Display.graphics, "选择要出售的物品", 120, 1, 17, 0xF2DE9F, 0x482818);
        drawLeftKeyLabel(11);
        drawRightKeyLabel(8);

        drawListCursor(index);
        // Five rows per page. The loop starts at index rounded down to a multiple of five.
        int count = 5;
        for (int i = index / count * count; i < index / count * count + count; i++)
        {
            // sellCount is the number of filled entries in sellList. Rows past it on the last
            // page stay empty.
            if (i < sellCount)
            {
                drawItemIcon(BagStore.bagItemTypes[sellList[i]],BagStore.itemRow[sellList[i]] , 11, 53 + i % 5 * 45, true, false);
            }
        }
        // sellList[index] is read only when the list has at least one entry.
        if (sellCount > 0)
        {
            drawItemInfo(sellList[index]);
            
            // Item types 1 to 3 sell for half of itemPrices[type - 1]. Any other type shows
            // sellPrices at its row instead.
            if(BagStore.bagItemTypes[sellList[index]]>=1&&BagStore.bagItemTypes[sellList[index]]<=3){
                drawNumberBadge(ItemCatalog.itemPrices[BagStore.bagItemTypes[sellList[index]]-1] / 2, 160, 255);
            }else{
                drawNumberBadge(SkillTables.sellPrices[BagStore.itemRow[sellList[index]]] , 160, 255);
            }
        }
        // 显示金钱
        drawNumberBadge(player.money, 230 - countDigits(player.money) * badgeDigitWidth - 14, 30);
    }


    /**
     * 画出选择列表的箭头指示
     * 
     * @param i
     *            当前第i行
     */
    private void drawListCursor(int i)
    {
        // Counts paint calls. Each list page calls this once per frame, which drives the blink.
        cursorBlink++;
        // The cursor colour toggles every two frames: cursorBlink % 4 is 0–1 for one colour and 2–3
        // for the other.
        drawRoundBox(8, 50 + i % 5 * 45, 30, 30, 5, 0xFFFF00, cursorBlink % 4 < 2 ? 0xFFAF3C : 0x30D4FC);

        // The five row frames are drawn after the cursor box and are 2 pixels smaller on each
        // side, so the cursor's rim stays visible around the selected row.
        for (int j = 0; j < 5; j++)
            drawRoundBox(10, 52 + j * 45, 26, 26, 5, 0xB18D59, 0x7F6238);

        // Image 22 is four columns wide, and its fourth column holds the arrows.
        int w = GameScreen2.spriteFp.getImage(22).getWidth() / 4;
        int h = GameScreen2.spriteFp.getImage(22).getHeight();

        // 画箭头
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 18, 43, w * 3, 0, w, h / 2);
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 18, 266, w * 3, h / 2, w, h / 2);
    }

    /**
     * 画圆角矩形
     * 
     * @param x
     *            矩形的左上角x坐标
     * @param y
     *            矩形的左上角y坐标
     * @param w
     *            矩形的宽度
     * @param h
     *            矩形的高度
     * @param r
     *            圆角的度
     * @param outer
     *            边框颜色
     * @param top
     *            填充颜色
     */
    public static void drawRoundBox(int x, int y, int w, int h, int r, int outer, int top)
    {
        // The fill goes first and the outline second, so the border stays on top.
        Display.graphics.setColor(top);
        Display.graphics.fillRoundRect(x, y, w, h, r, r);
        Display.graphics.setColor(outer);
        Display.graphics.drawRoundRect(x, y, w, h, r, r);
    }

    /**
     * 列出选择列表，及显示信息的功能
     * 
     * @param name
     *            选择列表的功能名称
     * @param value
     *            当前选择的值
     */
    private void drawTitledPage(String name, int value)
    {
        // A titled list page: frame, key labels, title and the list cursor at value.
        drawFrame(0, true);
        drawLeftKeyLabel(7);
        drawRightKeyLabel(8);

        drawOutlinedText(Display.graphics, name, 120, 0, 17, 0xF2DE9F, 0x482818);
        drawListCursor(value);
    }

    /**
     * 显示鉴定费用
     * 
     * @param magic
     *            是否使用天机符鉴定
     */
    private void drawAppraiseCost(boolean magic)
    {
        drawTitledPage("选择要鉴定的装备", appraiseIndex);
        // The cost row sits at 280 minus badgeDigitWidth minus 8, which is 263.
        int y = 280 - badgeDigitWidth - 8;
        if (!magic)// 如果不采用法宝鉴定
        {
            // The 2000-gold fee is right-aligned. Four digits at 9 pixels give x = 228 - 36 - 17 =
            // 175, and the label is placed four font widths further left.
            int x = 228 - countDigits(2000) * badgeDigitWidth - 14 - 3;
            drawColoredText("鉴定费用", x - (Display.fontHeight << 2) - 2, y, 20, 0xDDBF8D);
            drawNumberBadge(2000, x, y);
        } else
        {// 采用法宝
            // Charm appraisal shows the working charmCount, not the count stored in the bag.
            drawColoredText("天机符", 136, y, 20, 0xDDBF8D);
            drawColoredText("" + charmCount, 136 + (Display.fontHeight << 2), y, 20, 0xDDBF8D);
        }
    }

    /**
     * 画背景颜色
     */
    private static void drawBackground()
    {
        // Fills the 240 by 320 screen, then draws image 21 at the bottom and a flipped copy at the
        // top.
        Display.graphics.setColor(0xE6D796);
        Display.graphics.fillRect(0, 0, 240, 320);
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(21), 0, 320 - GameScreen2.spriteFp.getImage(21).getHeight(), 20);
        Display.drawFlipped(GameScreen2.spriteFp.getImage(21), 0, 0, 20);
    }

    private void drawFrame(int tab, boolean box)
    {
        drawBackground();
        // 画框
        Display.graphics.setColor(0x4C330B);
        // Two nested rectangles form a 2-pixel border from y 25 to y 295.
        for (int j = 0; j < 2; j++)
            Display.graphics.drawRect(j, j + 25, 240 - (j << 1), 270 - (j << 1));

        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(6), 240 - GameScreen2.spriteFp.getImage(6).getWidth(), 295 - GameScreen2.spriteFp.getImage(6).getHeight(), 20);
        // 显示背景框
        if (box) drawRoundBox(42 - (tab != 6 ? 0 : 17), 50, 186, 230, 8, 0xB18D59, 0x7F6238);
    }

    // 左下角文本
    private void drawLeftKeyLabel(int label)
    {
        final int labelHeight = Display.fontHeight +1;
        // Every label in this string is two characters, so entry n is chars 2n to 2n+2. With the
        // shift precedence, label + 1 << 1 is (label + 1) * 2. For example, 7 gives "确定" and 11
        // gives "卖出". Valid label is 0 to 12.
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(label << 1, (label + 1 << 1)), 5, 320 - labelHeight - 1, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 右下角的返回文字
     * 
     * @param label
     */
    private void drawRightKeyLabel(int label)
    {
        final int labelHeight = Display.fontHeight+1;
        final int labelWidth = (Display.fontHeight+1) << 1;
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(16, 18), 240 - labelWidth - 5, 320 - labelHeight - 1, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 在顶端画出菜单
     * 
     * @param tab
     *            选中索引
     */
    private void drawMainTab(int tab)
    {
        // 显示菜单
        drawFrame(tab, true);
        // Every main tab page uses the same key labels.
        drawLeftKeyLabel(7);
        drawRightKeyLabel(8);
        // 菜单底框
        for (int j = 0; j < 7; j++)
            Display.graphics.drawImage(GameScreen2.spriteFp.getTintedImage(j + 8, 127), 15 + (j << 5), 5, 20);
        // 选中框
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(16), 2 + tab * 32, 0, 20);
        // The selected icon is drawn again untinted, at the same position as its dimmed copy.
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(tab + 8), 15 + tab * 32, 5, 20);
        // 手绘文字
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(tab << 1, (tab + 1 << 1)), 46 - (tab != 6 ? 0 : 17), 28, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 画标签文本
     */
    private void drawLabel(String text, int x, int y)
    {
        // Every status label uses this one colour.
        drawColoredText(text, x, y, 20, 0xDDBF8D);
    }

    private void drawHighlightText(String text, int x, int y)
    {
        drawColoredText(text, 150, y, 20, 0xFFE87A);
    }

    /**
     * 画斜杠
     * 
     * @param x
     * @param y
     */
    private void drawSlash(int x, int y)
    {
        drawColoredText("/", x, y, 20, 0xDDBF8D);
    }

    /**
     * 画出数字的背景框
     * 
     * @param num
     *            数值
     * @param x
     * @param y
     */
    private static void drawNumberBadge(int num, int x, int y)
    {
        // A 14-pixel-wide column of image 22 sits to the left of the number, so the number starts
        // at x + 14.
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), x, 4 + y, 28, 0, 14, 100);
        drawOutlinedText(Display.graphics, "" + num, x + 14, y, 20, 0x303030, 0xF4D6A5);
    }


    private void drawStatusPage()
    {
        // Status page with three rows: stats, point assignment and a text page.
        drawMainTab(0);
        // ----------------------显示货币-------------------------
        // 数量
        drawNumberBadge(player.money, 230 - countDigits(player.money) * badgeDigitWidth - 14, 30);
        // Three page buttons on the left, each 25 pixels apart.
        for (int i = 0; i < 3; i++)
        {
            drawSelectBar(2, 50 + i * 25, false);
            drawOutlinedText(Display.graphics, "" + (i + 1), 15, 52 + i * 25, 20, 0x303030, 0xF4D6A5);
        }
        // 当前选中项
        drawSelectBar(2, 50 + 25 * index, true);
        // The number of the selected button is drawn with its two colours swapped.
        drawOutlinedText(Display.graphics, "" + (index + 1), 15, 52 + 25 * index, 20, 0xF4D6A5, 0x303030);
        if (player.exp > 0)
        {
            // While unspent points remain, the icon shows for 4 of every 7 frames because
            // pointsBlink cycles 0 to 6.
            if (pointsBlink < 4) Display.graphics.drawImage(GameScreen2.spriteUi.getImage(0), 10, 79, 20);
            pointsBlink++;
            pointsBlink %= 7;
        }

        switch (index)
        {
            case 0:
                Display.graphics.drawImage(GameScreen2.spriteFp.getImage(7), 49, 52, 20);
                drawOutlinedText(Display.graphics, player.label, 106, 53, 20, 0xF2DE9F, 0x482818);
                // The first two labels are drawn further right than the other five.
                int wideLabelX = 100;	// x轴标签
                int labelX = 56;
                for (int i = 0; i < 7; i++)
                {
                	drawLabel(statLabels[i], (i < 2 ? wideLabelX : labelX), 70 + i * 18);
                }

	            // At level 60 the bar is drawn full. Otherwise expTable is indexed by the current
	            // level.
	            if(player.level == 60)
	            	GameScreen2.drawProgressBar(1, 1, 47, 196, 150);
	            else 
	            	GameScreen2.drawProgressBar(player.experience, Hero.expTable[player.level], 47, 196, 150);//当前经验/升级所需经验
                drawLabel("下一级", 56, 214);
                drawLabel("" + player.level, 165, 70);
                // One character per element from a four-character string, so element must be 0 to
                // 3.
                drawLabel("无水火木".substring(player.element, player.element+1), 165, 88);
	             
                drawLabel("" + player.hp, 115, 106);
                // The slash is placed four digit widths to the right of 115: 115 + 36 + 5 = 156.
                drawSlash(115+(badgeDigitWidth<<2)+5,106);
                drawLabel("" + CombatCalc.getMaxHp(player), 165, 106);
                drawLabel("" + player.mana, 115, 124);
                drawSlash(115+(badgeDigitWidth<<2)+5, 124);
                drawLabel("" + CombatCalc.getMaxMp(player), 165, 124);
                // activeBuff values 21, 22 and 23 show attack, defence and agility in red.
                if (player.activeBuff == 21)
                	drawColoredText("" + CombatCalc.getAttack(player), 115, 142, 20, 0xFF0000);
                else
                	drawLabel("" + CombatCalc.getAttack(player), 115, 142);
                if (player.activeBuff == 22)
                	 drawColoredText("" + CombatCalc.getDefense(player), 115, 160, 20, 0xFF0000);
                else
                	drawLabel("" + CombatCalc.getDefense(player), 115, 160);

                // At level 60 both the current and the needed experience read as an infinity sign.
                drawLabel(player.level == 60 ? "∞" : ("" + player.experience), 115, 178);
                if(player.level == 60)
                	drawLabel("∞", 115, 215);
                else
                	drawLabel("" + Hero.expTable[player.level], 115, 215);
                break;
            case 1:
                drawOutlinedText(Display.graphics, "支配点数："+player.exp, 95, 67, 20, 0xF4D6A5, 0x49300A);
                drawLabel("[确定]", 115, 89);
                drawLabel("进行点数分配", 95, 105);
                // Four stat names, two characters each, cut from one string.
                for (int i = 0; i < 4; i++)
                	drawLabel("力量体质敏捷精神".substring(i << 1, i + 1 << 1), 80, 133 + i * 30);
                // Each value is the base stat plus the pending bonus, so the player sees the
                // result before confirming.
                drawLabel(""+(CombatCalc.getStrength()+statBonus[0]), 150, 134);
                drawLabel(""+(CombatCalc.getConstitution()+statBonus[1]), 150, 164);
                if (player.activeBuff == 23)
                	drawColoredText(""+(CombatCalc.getAgility(player, true)+statBonus[2]), 150, 194, 20, 0xFF0000);
                else
                	drawLabel(""+(CombatCalc.getAgility(player, true)+statBonus[2]), 150, 194);
                drawLabel(""+(CombatCalc.getIntellect()+statBonus[3]), 150, 224);
                
                // 正在调整的属性行
                if (assigningStats)
                {
                	// statRow selects one of the four stat rows, 30 px apart, matching the
                	// text rows at 134 + 30 × i.
                	Display.drawRegion(GameScreen2.spriteFp.getImage(22), 124, 137 + statRow * 30, 14, 0, 14, 100);
                	Display.drawRegion(GameScreen2.spriteFp.getImage(22), 184, 137 + statRow * 30, 0, 0, 14, 100);

                	// The highlight box covers the row's value, so the switch below draws the
                	// value again on top of it.
                	drawRoundBox(141, 135 + statRow * 30, 40, 16, 5, 0xFFAF3C, 0x8A3F0C);

                	// Redraws only the selected value over the highlight box. A statRow
                	// outside 0 to 3 leaves the box empty.
                	switch (statRow)
                    {
                        case 0:
                        	drawHighlightText(""+(CombatCalc.getStrength()+statBonus[0]), 150, 134);
                            break;
                        case 1:
                        	drawHighlightText(""+(CombatCalc.getConstitution()+statBonus[1]), 150, 164);
                            break;
                        case 2:
                        	drawHighlightText(""+(CombatCalc.getAgility(player, true)+statBonus[2]), 150, 194);
                            break;
                        case 3:
                        	drawHighlightText(""+(CombatCalc.getIntellect()+statBonus[3]), 150, 224);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameScreen2.statusText.lineCount; i++)
                {
                    if (i == 0)
                    	drawOutlinedText(Display.graphics, GameScreen2.statusText.getLine(i), 135, 54, 17, 0xF4D6A5, 0x49300A);
                    else
                    	drawColoredText(GameScreen2.statusText.getLine(i), 52, 54 + (Display.fontHeight+10) * i, 20, 0xF4D6A5);
                }
        }
    }

    /**
     * 画出选择框，横坐标固定为2
     */
    private static void drawSelectBar(int x, int y, boolean select)
    {
        if (select)
        	Display.graphics.setColor(0x7F6238);
        else
        	Display.graphics.setColor(0xDDBF8D);
        // Bar width comes from Layout.barWidth. The selected bar is filled darker.
        Display.graphics.fillRoundRect(2, y, Layout.barWidth, 22, 5, 5);
        Display.graphics.setColor(0xB18D59);
        Display.graphics.drawRoundRect(2, y, Layout.barWidth, 22, 5, 5);

        // 三角
        if (select)
        	Display.graphics.setColor(0x7F6238);
        else
        	Display.graphics.setColor(0xDDBF8D);
        
        // A small tab on the bar's right end, 1 pixel shorter when unselected.
        Display.graphics.fillRect(2 + Layout.barWidth - 1, y + 11 - 3+1, 5+(select?0:-1), 6);
        Display.graphics.setColor(0xB18D59);
        Display.graphics.drawLine(2 + Layout.barWidth, y + 11 - 3+1, 2 + Layout.barWidth+3+ (select?0:-1), y + 11 - 3+1);
        Display.graphics.drawLine(2 + Layout.barWidth, y + 11 + 3+1, 2 + Layout.barWidth+3+ (select?0:-1), y + 11 + 3+1);
    }

    /**
     * 显示有颜色的文本
     * 
     * @param s
     * @param x
     * @param y
     * @param token
     * @param oldColor
     * @param newColor
     * @param anchor
     * @return 去除颜色标识之后的字符串
     */
    public static String drawColoredText(String s, int x, int y, String token, int oldColor, int newColor, int anchor)
    {
        // Each token switches between oldColor and newColor, starting with oldColor. For "a|b|c"
        // the pieces a, b and c get old, new and old, and the return value is "abc".
        String piece = null;
        String plain = "";
        int index = s.indexOf(token);
        // 颜色位置是否在分隔符的左边
        boolean firstColor = true;
        while (index >= 0)
        {
            Display.graphics.setColor(firstColor ? oldColor : newColor);
            firstColor = !firstColor;
            if (index > 0)
            {
                piece = s.substring(0, index);
                Display.graphics.drawString(piece, x, y, anchor);
                plain += piece;
                x += Display.font.stringWidth(piece);
            }
            // Only one character is skipped at the token's position, so the token must be one
            // character long.
            s = s.substring(index + 1, s.length());
            index = s.indexOf(token);
        }
        Display.graphics.setColor(firstColor ? oldColor : newColor);
        Display.graphics.drawString(s, x, y, anchor);
        plain += s;
        return plain;
    }

    private static void setColorByCode(int base_color, char code)
    {
        // The codes g, y, p and w pick fixed colours. Any other code, including the first space,
        // keeps base_color.
        Display.graphics.setColor(base_color);
        switch (code)
        {
            case 'g':
            	Display.graphics.setColor(0x00FF00);
                return;
            case 'y':
            	Display.graphics.setColor(0xE5F307);
                return;
            case 'p':
            	Display.graphics.setColor(0xB307F3);
                return;
            case 'w':
            	Display.graphics.setColor(0xFFFFFF);
                return;
        }
    }

    public static void drawScrollBar(int position, int x, int y, int height, int total)
    {
        int w = GameScreen2.spriteFp.getImage(22).getWidth() / 4;
        int h = GameScreen2.spriteFp.getImage(22).getHeight() / 2;

        // Arrow caps are drawn at y 100 and at 250 - h, and the track runs between them.
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 230, 100, w * 3, 0, w, h);
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 230, 250 - h, w * 3, h, w, h);

        Display.graphics.setColor(0x492F0A);
        Display.graphics.fillRect(232, 102 + h, 4, 146 - (h << 1));

        Display.graphics.setColor(0x624211);
        Display.graphics.fillRect(235, 102 + h, 1, 146 - (h << 1));

        // A total of 0 is treated as 1, which avoids a division by zero.
        if (total == 0) total = 1;

        Display.graphics.setColor(0xE5D695);
        // The thumb offset is track height times position over total. With h = 8 the track is 130
        // px, so position 3 of total 10 gives 39 px down and a thumb 136 / 10 = 13 px tall.
        Display.graphics.fillRect(232, 102 + h + ((146 - (h << 1)) * position) / total, 4, 136 / total);

        Display.graphics.setColor(0xBCA05E);
        Display.graphics.fillRect(235, 102 + h + ((146 - (h << 1)) * position) / total, 1, 136 / total);

    }

    /**
     * 画出数字
     */
    private void drawBoxedNumber(Image image, int num, int x, int y, int charW, int charH, int numW, int color)
    {
        Display.graphics.setColor(color);
        // The box is 1 pixel wider than the digits on every side.
        Display.graphics.fillRect(x, y, countDigits(num) * numW + 2, charH + 2);
        drawNumber(image, num, x + 1, y + 1, charW, charH, numW);
    }

    /**
     * 画出图标
     * 
     * @param strip
     *            图标图片
     * @param key
     *            图标对应的字符
     * @param color
     *            图标背景颜色
     */
    private static void drawKeyGlyph(Image strip, int key, int x, int y, int color)
    {
        // The strip holds 12 glyphs: digits 0 to 9, then # at 10 and * at 11. key is a character
        // code, and other keys draw only the background box.
        int w = strip.getWidth() / 12;
        int h = strip.getHeight();
        Display.graphics.setColor(color);
        Display.graphics.fillRect(x, y, w + 2, h + 2);
        switch (key)
        {
            case '0':
            	Display.drawRegion(strip, x + 1, y + 1, 0, 0, w, h);
                break;
            case '#':
            	Display.drawRegion(strip, x + 1, y + 1, w * 10, 0, w, h);
                break;
            case '*':
                Display.drawRegion(strip, x + 1, y + 1, w * 11, 0, w, h);
                break;
        }
    }

	
	// Splits the text at '|' or '\n' and wherever a line grows wider than 160 pixels.
	private static String[] wrapText(String text, char delimiter, int limit) {
		int index = 0;
		int lineStart = 0;
		int lineWidth = 0;
		int length = text.length();
		// Lines are collected in the vector and copied into an array at the end.
		if(wrapLines == null) {
			wrapLines = new Vector();
		}

		wrapLines.removeAllElements();

		char ch;
		for(index = 0; index < length; ++index) {
			ch = text.charAt(index);
			// The width includes the current character, so a line breaks before the character that
			// would pass 160 pixels, and that character starts the next line.
			lineWidth += Display.font.charWidth(ch);
			// A separator starts a new line and is not kept.
			if(ch == '|' || ch == '\n') {
				wrapLines.addElement(text.substring(lineStart, index));
				lineStart = index + 1;
				lineWidth = 0;
			} else if(lineWidth > 160) {
				wrapLines.addElement(text.substring(lineStart, index));
				lineStart = index;
				lineWidth = Display.font.charWidth(ch);
			}
		}

		// The text after the last break is always added, so an empty text still gives one empty
		// line.
		wrapLines.addElement(text.substring(lineStart, index));
		String[] lines = new String[wrapLines.size()];

		for(int i = 0; i < lines.length; ++i) {
			lines[i] = (String)wrapLines.elementAt(i);
		}

		// The vector is dropped after every call.
		wrapLines.removeAllElements();
		wrapLines = null;
		System.gc();
		return lines;
	}

	public static void drawColoredText(String text, int x, int y, int anchor, int color) {
		// Plain single-colour text with no token handling.
		Display.graphics.setColor(color);
		Display.graphics.drawString(text, x, y, anchor);
	}

	public static void drawNumber(Image digits, int value, int x, int y, int digitWidth, int digitHeight, int spacing) {
		// Negative values are drawn as 0.
		if(value < 0) {
			value = 0;
		}

		String number = value + "";

		for(int i = 0; i < number.length(); ++i) {
			// Each digit is cut from the strip at digit × digitWidth and placed spacing pixels to
			// the right of the last one.
			Display.drawRegion(digits, x, y, Integer.parseInt(number.charAt(i) + "") * digitWidth, 0, digitWidth, digitHeight);
			x += spacing;
		}

	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		// The text is drawn four times in outlineColor, one pixel left, right, up and down, then
		// once in color on top.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		// Edges count as inside, so a point at rx + rw still matches.
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

	public final int countDigits(int value) {
		// Uses the absolute value, so -45 gives 2, and 0 gives 1 through the check below.
		this.digitResult = 0;
		this.digitRemainder = Math.abs(value);

		while(this.digitRemainder > 0) {
			this.digitRemainder /= 10;
			++this.digitResult;
		}

		if(this.digitResult == 0) {
			return 1;
		}

		return this.digitResult;
	}

	private static void drawWrappedLines(String text, int x, int y, int width, int height, int lineSpacing, int color) {
		Display.graphics.setColor(color);
		// TextUtil.wrap returns the line count in element 0 and the character count of each line
		// after it. Lines are drawn with drawSubstring, lineSpacing apart.
		byte[] breaks = TextUtil.wrap(text, width, 6);
		int offset = 0;
		int lineY = y;

		for(int line = 1; line <= breaks[0]; ++line) {
			Display.graphics.drawSubstring(text, offset, breaks[line], x, lineY, 20);
			lineY += lineSpacing;
			offset += breaks[line];
		}

	}

	/**
	 * Paints the play view from back to front: ground, intro overlay, event markers, chests,
	 * drops, shadows, sprites behind the hero, the hero, sprites in front, upper map objects,
	 * flash, note display and popups. The HUD or the skip label comes last.
	 */
	private void paintFrame() {
		// While blackout is set, the frame is only cleared to black and nothing else is drawn.
		if(blackout) 
			Display.clearScreen(0);
		else {
			this.map.drawGround(0, 0);
			if(GameScreen2.getFlag(13) != 0) {
				// Once introFrame passes 20, the backdrop slides right 2 pixels per frame, so
				// frame 30 moves it 20 pixels.
				Display.graphics.drawImage(TileMap.backdrops.getImage(11), Tables.toScreenX(this.backdropX + (this.introFrame > 20?2 * (this.introFrame - 20):0)), Tables.toScreenY(0), 20);
				if(this.introFrame <= 20) {
					// Up to frame 20 the overlay image is cut off from the bottom. At frame 5 it
					// shows 15/20 of its height.
					Display.drawRegion(TileMap.overlays.getImage(21), Tables.toScreenX(this.overlayX), Tables.toScreenY(this.overlayY), 0, 0, TileMap.overlays.getImage(21).getWidth(), TileMap.overlays.getImage(21).getHeight() * (20 - this.introFrame) / 20);
					if(GameScreen2.getFlag(14) > 0) {
						// The animated icon follows the overlay's shrinking bottom edge.
						this.drawAnimatedIcon(this.overlayX + TileMap.overlays.getImage(21).getWidth() / 2, this.overlayY + TileMap.overlays.getImage(21).getHeight() * (20 - this.introFrame) / 20, -1, this.introFrame);
					}
				}

				if(!this.introDone) {
					if(GameScreen2.getFlag(14) > 0) {
						++this.introFrame;
					}

					// This runs once: introDone stays true afterwards, flag 14 is cleared and the
					// effect plays a single time.
					if(this.introFrame > 65) {
						GameScreen2.setFlag(14, 0);
						this.introDone = true;
						this.continueScript();
					}
				}
			}

			// Markers are drawn only for events in state 2, animated by markerTick.
			if(GameScreen2.getFlag(13) <= 0 && this.map.showMarkers) {
				for(int tile = 0; tile < TileMap.markerVisible.length; ++tile) {
					if(TileMap.markerVisible[tile] && this.map.eventStates[tile] == 2) {
						// The tile index maps to a 24-pixel grid position, and the +23 puts the
						// sprite's bottom on the tile's last row. The frame is markerTick/2 % 4, so
						// each of the 4 frames shows for 2 paints.
						Display.drawRegion(GameScreen2.spriteUi.getImage(7), Tables.toScreenX(tile % this.map.columns * 24), Tables.toScreenY(tile / this.map.columns * 24 - GameScreen2.spriteUi.getImage(7).getHeight() + 23), this.markerTick / 2 % 4 * (GameScreen2.spriteUi.getImage(7).getWidth() / 4), 0, GameScreen2.spriteUi.getImage(7).getWidth() / 4, 100);
					}
				}

				++this.markerTick;
			}

			if(GameScreen2.getFlag(13) <= 0 && this.map.enemyCount != 0) {
				// Chests are drawn only on maps with enemies and outside the intro.
				for(int i = 0; i < GameScreen2.chestCount; ++i) {
					GameScreen2.chests[i].draw();
				}
			}

			player.drawBuffIcon();
			// Drops, actor effects, shots and popups are drawn only in combat areas.
			if(GameScreen2.getFlag(13) <= 0 && Tables.isCombatArea() && this.map.enemyCount != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].drawDrops();
				}
			}

			player.drawShadow();
			if(GameScreen2.getFlag(13) <= 0 && this.map.enemyCount != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					// Actors in states 5, 6 and 7 draw no shadow or overlay.
					switch(this.actors[i].state) {
					case 5:
					case 6:
					case 7:
						break;
					default:
						this.actors[i].drawShadow();
						this.actors[i].drawOverlay();
					}
				}
			}

			if(GameScreen2.npcCount > 0) {
				for(int i = 0; i < GameScreen2.npcCount; ++i) {
					// NPCs in state 5 are skipped the same way.
					if(GameScreen2.npcList[i].state != 5) {
                        GameScreen2.npcList[i].drawShadow();
                        GameScreen2.npcList[i].drawOverlay();
					}
				}
			}

			for(int i = 0; i < unitCount; ++i) {
				this.units[i].drawShadow();
			}

			// Everything behind the hero is drawn first, then the hero's layers, then everything
			// in front, which gives the scene its depth.
			player.drawAfterimage(false);
			this.runActors(false);
			this.runUnits(false);
			runNpcs(false);
			// Lower map objects come after the sprites behind the hero and before the hero.
			this.map.drawLowerObjects();
			player.drawSwingBack();
			player.drawSpell(false);
			player.drawBody();
			player.drawTargetHint();
			player.drawShield();
			player.drawFloatingIcon();
			player.drawSparks();
			player.drawBurst();
			player.drawStatus((byte)-1);

			
			if(GameScreen2.getFlag(13) <= 0 && Tables.isCombatArea() && this.map.enemyCount != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].drawEffect();
				}
			}

			if(GameScreen2.getFlag(13) <= 0 && Tables.isCombatArea() && this.map.enemyCount != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].drawShots();
				}
			}

			this.runActors(true);
			runNpcs(true);
			this.runUnits(true);
			// Upper map objects cover everything except the flash, particles, popups and HUD drawn
			// after them.
			this.map.drawUpperObjects();
			player.drawSwingFront();
			player.drawAfterimage(true);
			player.drawFlash();
			player.drawSpell(true);
			player.drawThrown();
			player.drawLaunched();
			// The flash covers the world layers drawn so far, but not the particles and HUD drawn
			// after it.
			if(flashColor != -1) {
				Display.clearScreen(flashColor);
				flashColor = -1;
			}

			player.drawParticles();
			if(GameScreen2.getFlag(13) != 0) {
				if (this.introDone){
					int noteX;
					int choice;
					// This test is true only at step 0, so a new set of three different notes is
					// picked once per 13-step cycle. The while loops draw again until the picks
					// differ.
					if(this.beatStep < 4 && this.beatStep % 4 == 0) {
						this.clearBeatChoice();
						if(this.beatChoice[0] < 0) {
							this.beatChoice[0] = Display.random(0, this.beatNotes.length - 1);
						}
						
						while(this.beatChoice[1] < 0 || this.beatChoice[1] == this.beatChoice[0]) {
							this.beatChoice[1] = Display.random(0, this.beatNotes.length - 1);
						}
						
						while(this.beatChoice[2] < 0 || this.beatChoice[2] == this.beatChoice[0] || this.beatChoice[2] == this.beatChoice[1]) {
							this.beatChoice[2] = Display.random(0, this.beatNotes.length - 1);
						}
					}
					
					for(choice = 0; choice < this.beatChoice.length; ++choice) {
						if(this.beatChoice[0] >= 0 && this.beatChoice[1] >= 0 && this.beatChoice[2] >= 0) {
							noteX = this.beatNotes[this.beatChoice[choice]];
							int pitch = this.beatPitches[this.beatChoice[choice]];
							int step = this.beatStep;
							Display.drawTransformed(GameScreen2.spriteTitle.getImage(23 + step % 2), Tables.toScreenX(noteX - GameScreen2.spriteTitle.getImage(23 + step % 2).getHeight() / 2), Tables.toScreenY(pitch - GameScreen2.spriteTitle.getImage(23 + step % 2).getWidth()), 5);
							// Steps 0 to 2 dim the map. Step 3 restores it and clears the choices,
							// so nothing is drawn from step 4 until the cycle restarts after step
							// 12.
							if(step % 4 < 3) {
								this.map.dim();
							} else {
								this.map.undim();
								this.clearBeatChoice();
							}
						}
					}
					
					++this.beatStep;
					if(this.beatStep > 12) {
						this.beatStep = 0;
					}
				}
			}

			if(GameScreen2.getFlag(13) <= 0 && this.map.enemyCount != 0 && Tables.isCombatArea()) {
				for(int ii = 0; ii < this.actors.length; ++ii) {
					this.actors[ii].drawPopups();
				}
			}

			player.drawCharge();
			player.drawPopups();
			player.drawCombo();
			player.drawBubble();
			if(GameScreen2.getFlag(13) != 0) {
				// The scrolling text is clipped to start at y = scrollClipTop.
				Display.graphics.setClip(0, this.scrollClipTop, 240, this.scrollClipHeight);

				for(int line = 0; line < GameScreen2.introText.lineCount; ++line) {
					drawColoredText(GameScreen2.introText.getLine(line), 120, this.scrollStartY + line * Display.fontHeight - this.textScroll, 17, this.map.darkBackground?16777215:0);
				}

				Display.graphics.setClip(0, 0, 240, 320);
				// The text scrolls up 1 pixel per frame until its first line reaches scrollClipTop.
				// With the defaults, 300 - 200 gives 100 frames.
				if(this.scrollStartY - this.textScroll > this.scrollClipTop) {
					++this.textScroll;
				}
			}

			if(GameScreen2.getFlag(13) > 0) {
				// During the intro only the skip label is drawn, and otherwise the full HUD.
				drawOutlinedText(Display.graphics, "跳过", 240 - (Display.fontHeight + 1 << 1), 320 - (Display.fontHeight + 1), 20, 16711680, 16777215);
			} else {
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(10), 0, 0, 20);
				// The bars are 54 pixels wide when full, so hp 50 of 200 gives 13 pixels.
				drawBar(36, 7, 16774303, 16728650, CombatCalc.getMaxHp(player), player.hp, 54);
				drawBar(36, 14, 5416431, 2053012, CombatCalc.getMaxMp(player), player.mana, 54);
				if(player.level == 60) {
					drawBar(41, 23, 3997530, 42521, 1, 1, 44);
				} else {
					drawBar(41, 23, 3997530, 42521, Hero.expTable[player.level], player.experience, 44);
				}

				if(player.element != 0) {
					// The element strip holds three icons. Elements 1 to 3 pick one and element 0
					// draws none.
					Display.drawRegion(GameScreen2.spriteUi.getImage(1), 8, 10, GameScreen2.spriteUi.getImage(1).getWidth() / 3 * (player.element - 1), 0, GameScreen2.spriteUi.getImage(1).getWidth() / 3, GameScreen2.spriteUi.getImage(1).getHeight());
				}

				// Single-digit levels are moved a little to the right.
				drawNumber(GameScreen2.spriteUi.getImage(9), player.level, 30 + (player.level < 10?GameScreen2.spriteUi.getImage(9).getWidth() / 10 - 1:0), 22, GameScreen2.spriteUi.getImage(9).getWidth() / 12, GameScreen2.spriteUi.getImage(9).getHeight(), GameScreen2.spriteUi.getImage(9).getWidth() / 12);
				player.drawStatusHud();
				int panelX;
				// The target panel shows only in combat areas while targetPanelShown is set, and
				// update hides it after 26 updates.
				if(Tables.isCombatArea() && this.targetPanelShown) {
					panelX = 240 - GameScreen2.spriteUi.getImage(8).getWidth();
					Display.graphics.drawImage(GameScreen2.spriteUi.getImage(8), panelX, 0, 20);
					drawNumber(GameScreen2.spriteUi.getImage(9), this.targetLevel, panelX + 14 + (this.targetLevel < 10?GameScreen2.spriteUi.getImage(9).getWidth() / 12:0), 22, GameScreen2.spriteUi.getImage(9).getWidth() / 12, GameScreen2.spriteUi.getImage(9).getHeight(), GameScreen2.spriteUi.getImage(9).getWidth() / 12);
					if(this.targetBadge != 0) {
						Display.drawRegion(GameScreen2.spriteUi.getImage(1), panelX + 8, 4, GameScreen2.spriteUi.getImage(1).getWidth() / 3 * (this.targetBadge - 1), 0, GameScreen2.spriteUi.getImage(1).getWidth() / 3, GameScreen2.spriteUi.getImage(1).getHeight());
					}

					drawBar(panelX + 26, 23, 16774303, 16728650, this.targetMaxHp, this.targetHp, 81);
					drawColoredText(this.targetName, panelX + 66, 2, 17, 15128470);
				}

				player.drawMessages();
				// The same points icon as on the status page, sharing pointsBlink.
				if(player.exp > 0 && this.pointsBlink < 4) {
					Display.graphics.drawImage(GameScreen2.spriteUi.getImage(0), 0, 277, 20);
				}
				
				int width = GameScreen2.spriteUi.getImage(3).getWidth();
				int height = GameScreen2.spriteUi.getImage(3).getHeight();
				// Image 11 is hidden while register 2 is 1.
				if (ScriptRunner.registers[2] !=1)
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(11), 240 - GameScreen2.spriteUi.getImage(11).getWidth(), 320 - GameScreen2.spriteUi.getImage(11).getHeight(), 20);
				// The potion panel sits to the right of the three spell slots. With 20-pixel icons
				// it starts at (2 + 20) × 3 - 2 = 64.
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(3), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - height, 20);
				this.potionDigitWidth = GameScreen2.spriteUi.getImage(9).getWidth() / 12;
				this.potionDigitHeight = GameScreen2.spriteUi.getImage(9).getHeight();
				// Potion counts are boxed numbers at the bottom of each half of the panel.
				if(BagStore.hpPotionCount > 0) {
					this.drawBoxedNumber(GameScreen2.spriteUi.getImage(9), BagStore.hpPotionCount, (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - this.potionDigitHeight - 2, this.potionDigitWidth, this.potionDigitHeight, this.potionDigitWidth, 16777215);
				}

				if(BagStore.mpPotionCount > 0) {
					this.drawBoxedNumber(GameScreen2.spriteUi.getImage(9), BagStore.mpPotionCount, (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2 + width / 2, 320 - this.potionDigitHeight - 2, this.potionDigitWidth, this.potionDigitHeight, this.potionDigitWidth, 16777215);
				}

				if(this.healFlash > 0) {
					// Image 3 is split into a left and a right half. healFlash and energyFlash
					// each highlight one half and count down once per paint.
					Display.drawRegion(GameScreen2.spriteUi.getImage(4), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - height, 0, 0, width / 2, height);
					--this.healFlash;
				}

				if(this.energyFlash > 0) {
					Display.drawRegion(GameScreen2.spriteUi.getImage(4), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2 + width / 2, 320 - height, width / 2, 0, width / 2, height);
					--this.energyFlash;
				}

				this.spellSlotSize = GameScreen2.spriteSi.getImage(0).getWidth();
				this.spellBarLeft = 1;
				this.spellBarTop = 320 - this.spellSlotSize - 1;

				// Three slots, each 2 pixels wider than an icon. An empty slot is filled black.
				for(int slot = 0; slot < 3; ++slot) {
					int remaining;
					if(SpellBook.equippedSlots[slot] == -1) {
						remaining = 0;
						Display.graphics.setColor(0);
						Display.graphics.fillRect(this.spellBarLeft + (this.spellSlotSize + 2) * slot, this.spellBarTop, this.spellSlotSize, this.spellSlotSize);
					} else {
						remaining = SpellBook.cooldown[SpellBook.equippedSlots[slot]];
						int total = SpellBook.cooldownMax[SpellBook.equippedSlots[slot]];
						// The slot is ready when its counter equals its timer. Otherwise the icon
						// is dimmed and the part below spellSlotSize*remaining/total is redrawn
						// undimmed. For example, a size of 20 with 5 of 20 remaining leaves the
						// bottom 15 pixels bright.
						if(SpellBook.cooldownMax[SpellBook.equippedSlots[slot]] == SpellBook.cooldown[SpellBook.equippedSlots[slot]]) {
							Display.graphics.drawImage(GameScreen2.spriteSi.getImage(0 + SpellBook.equippedSlots[slot]), this.spellBarLeft + (this.spellSlotSize + 2) * slot, this.spellBarTop, 20);
						} else {
							Display.graphics.drawImage(GameScreen2.spriteSi.getTintedImage(0 + SpellBook.equippedSlots[slot], 127), this.spellBarLeft + (this.spellSlotSize + 2) * slot, this.spellBarTop, 20);
							Display.drawRegion(GameScreen2.spriteSi.getImage(0 + SpellBook.equippedSlots[slot]), this.spellBarLeft + (this.spellSlotSize + 2) * slot, this.spellBarTop + this.spellSlotSize * remaining / total, 0, this.spellSlotSize * remaining / total, this.spellSlotSize, this.spellSlotSize - this.spellSlotSize * remaining / total);
						}
					}

					// Two rings per slot: white while spellFlash counts down, grey while remaining
					// is above 0, and two framing colours otherwise. spellFlash drops once per
					// ring, so a flash of 2 lasts one frame.
					for(int ring = 0; ring < 2; ++ring) {
						if(this.spellFlash[slot] > 0) {
							Display.graphics.setColor(16777215);
							--this.spellFlash[slot];
						} else if(remaining > 0) {
							Display.graphics.setColor(9474191);
						} else {
							Display.graphics.setColor(ring == 1?14009227:10777684);
						}

						Display.graphics.drawRect(this.spellBarLeft - 1 + ring + (this.spellSlotSize + 2) * slot, this.spellBarTop - 1 + ring, this.spellSlotSize - (ring << 1), this.spellSlotSize + 1 - (ring << 1));
					}
				}

				Image keyImage = GameScreen2.spriteUi.getTintedImage(9, this.spellFlash[0] > 0?23:127);
				drawKeyGlyph(keyImage, 42, this.spellBarLeft + 0, this.spellBarTop, 16045733);
				drawKeyGlyph(GameScreen2.spriteUi.getTintedImage(9, this.spellFlash[1] > 0?23:127), 48, this.spellBarLeft + (this.spellSlotSize + 2), this.spellBarTop, 16045733);
				drawKeyGlyph(GameScreen2.spriteUi.getTintedImage(9, this.spellFlash[2] > 0?23:127), 35, this.spellBarLeft + (this.spellSlotSize + 2 << 1), this.spellBarTop, 16045733);
			}

		}
	}

	private void beginOffscreen() {
		// Must be paired with drawMinimapImage, which puts the saved graphics back. Until then
		// every Display.graphics call draws into the minimap image.
		this.canvasGraphics = Display.graphics;
		Display.graphics = offscreenGraphics;
	}

    // Puts back the canvas graphics that beginOffscreen saved, then draws the minimap image on it.
    private void drawMinimapImage(final int x, final int y) {
        if ((Display.graphics = canvasGraphics) == null) {
            return;
        }
        Display.graphics.drawImage(minimapImage, x, y, 20);
    }

    private void drawMinimap() {
        // Sprite positions map to left + (pos / 12) × 2, so posX 130 lands 20 pixels from the left
        // edge.
        final int left = (240 - map.blocked[0].length * 2) / 2;
        // The map is centred and moved down one font height to leave room for the name.
        final int top = (320 - map.blocked.length * 2) / 2 + Display.fontHeight;
        final int mapWidth = map.blocked[0].length * 2;
        final int mapHeight = map.blocked.length * 2;
        int boxWidth = mapWidth + 20;
        int boxLeft = left - 10;
        // Widen the frame when the map's name does not fit above the minimap.
        if (mapWidth + 20 < Tables.labels[GameScreen2.getFlag(3)].length() * (Display.fontHeight + 1)) {
            // Each character takes fontHeight + 1 px. With a 12 px font, a 10-character name needs
            // 130 px.
            boxWidth = Tables.labels[GameScreen2.getFlag(3)].length() * (Display.fontHeight + 1);
            boxLeft = (240 - boxWidth) / 2;
        }
        Display.graphics.setColor(10244887);
        // The background box also covers the name line above the map.
        Display.graphics.fillRect(boxLeft, top - 10 - Display.fontHeight, boxWidth, mapHeight + 20 + Display.fontHeight);
        beginOffscreen();
        // drawMinimapImage leaves canvasGraphics as Display.graphics, so all drawing after this call
        // goes to that target.
        drawMinimapImage(left, top);
        drawColoredText(Tables.labels[GameScreen2.getFlag(3)], 120, top - 10 - Display.fontHeight + 2, 17, 16777215);
    
        for (int i = 0; i < unitCount; ++i) {
            Display.graphics.setColor(13390591);
            // Units are 3-pixel dots, one pixel inside the 4-pixel outline used for marked units.
            Display.graphics.fillRect(left + (units[i].posX / 12 << 1) + 1, top + (units[i].posY / 12 << 1) + 1, 3, 3);
            final int kind = units[i].typeId;
            int marked = 0;
            // A unit is outlined when its bottom effect type is 1 to 3, or, failing that, when its
            // top effect type is 1 to 3.
            switch (Unit.bottomEffectTypes[kind]) {
                case 3:
                case 2:
                case 1: {
                    marked = 1;
                    break;
                }
                default: {
                    switch (Unit.topEffectTypes[kind]) {
                        case 1:
                        case 2:
                        case 3: {
                            marked = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            // minimapBlink cycles 0–4, so the outline shows only on frames 3 and 4.
            if (marked != 0 && minimapBlink > 2) {
                Display.graphics.setColor(1820690);
                Display.graphics.drawRect(left + (units[i].posX / 12 << 1), top + (units[i].posY / 12 << 1), 4, 4);
            }
        }
    
        for (int j = 0; j < map.objectCount; ++j) {
            // In areas 35 and 36, objects whose own flag is 1 are hidden. flagOffsets gives the
            // first flag of the area.
            switch (GameScreen2.getFlag(3)) {
                case 36:
                case 35: {
                    if (GameScreen2.getFlag(Tables.flagOffsets[GameScreen2.getFlag(3)] + j) == 1) {
                        continue;
                    }
                    break;
                }
            }
            Display.graphics.setColor(658160);
            Display.graphics.fillRect(left + (map.objectX[j] / 12 << 1), top + (map.objectY[j] / 12 << 1), 4, 4);
        }
    
        // The player dot shows on four of every five frames.
        if (minimapBlink < 4) {
            Display.graphics.setColor(13697024);
            Display.graphics.fillRect(left + (player.posX / 12 << 1), top + (player.posY / 12 << 1), 4, 4);
        }
        ++minimapBlink;
        minimapBlink %= 5;
    }

    public static void markCameraDirty() {
        // Setting a flag that is already set changes nothing, and updateCamera clears it.
        if (!GameScreen.cameraDirty) {
            GameScreen.cameraDirty = true;
        }
    }

    public final void startQuake() {
        // update then marks the camera dirty every other tick until stopQuake is called.
        quaking = true;
    }

    public final void stopQuake() {
        quaking = false;
    }

    public final void updateCamera() {
        if (panning) {
            return;
        }
        // Centres the camera on the hero, 120 pixels from the left and 160 pixels plus half the
        // sprite height from the top, then clamps it to the map edges.
        cameraX = player.posX - 120;
        // A dirty camera sits 3 px higher for one update only; the flag is cleared below.
        final int raise = cameraDirty ? 3 : 0;
        cameraY = player.posY - 160 - player.spriteHeight / 2 - raise;
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The edge clamps keep the 3-pixel raise while the dirty flag is set.
        if (cameraY < 0) {
            if (cameraDirty) {
                cameraY = -3;
            }
            else {
                cameraY = 0;
            }
        }
        if (cameraX > map.width - 240) {
            cameraX = map.width - 240;
        }
        if (cameraY > map.height - 320) {
            if (cameraDirty) {
                cameraY = map.height - 320 - 3;
            }
            else {
                cameraY = map.height - 320;
            }
        }
        cameraDirty = false;
        // Movement since the last call is passed on, so changes made while panning reach the
        // scroller on the first call after panning stops.
        map.scroller.scrollX(cameraX - lastCameraX);
        map.scroller.scrollY(cameraY - lastCameraY);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    // Draws one corner image four times, mirrored, to form a frame around (x, y).
    public static void drawHalo(final int x, final int y, boolean selected) {
        // Image 11 is drawn when selected and 10 otherwise. The mirrored copies overlap the
        // original by haloOverlap px.
        haloWidth = GameScreen2.spriteEsp.getImage((selected ? 11 : 10)).getWidth();
        haloHeight = GameScreen2.spriteEsp.getImage((selected ? 11 : 10)).getHeight();
        Display.graphics.drawImage(GameScreen2.spriteEsp.getImage(selected ? 11 : 10), x, y, 20);
        Display.drawMirrored(GameScreen2.spriteEsp.getImage((selected ? 11 : 10)), x - haloWidth + haloOverlap, y, 20);
        Display.drawFlipped(GameScreen2.spriteEsp.getImage((selected ? 11 : 10)), x, y - haloHeight + haloOverlap, 20);
        Display.drawTransformed(GameScreen2.spriteEsp.getImage((selected ? 11 : 10)), x - haloWidth + haloOverlap, y - haloHeight + haloOverlap, 3);
    }

    private void handleQuantityInput(final boolean selling) {
        // Works out the largest allowed quantity, then right and left change the amount by 1, and
        // up and down by 10. Selling is capped at the count owned. Buying is capped at 99 minus
        // what is held and at what the money buys.
        int maxQty;
        if (selling) {
            switch (BagStore.bagItemTypes[sellList[index]]) {
                case 1: {
                    maxQty = BagStore.hpPotionCount;
                    break;
                }
                case 2: {
                    maxQty = BagStore.mpPotionCount;
                    break;
                }
                case 3: {
                    maxQty = BagStore.talismanCount;
                    break;
                }
                default: {
                    maxQty = 0;
                    break;
                }
            }
        }
        else {
            switch (index) {
                case 0: {
                    maxQty = 99 - BagStore.hpPotionCount;
                    break;
                }
                case 1: {
                    maxQty = 99 - BagStore.mpPotionCount;
                    break;
                }
                case 2: {
                    maxQty = 99 - BagStore.talismanCount;
                    break;
                }
                default: {
                    maxQty = 0;
                    break;
                }
            }
            // Limit the amount to what the player can afford.
            final int affordable = GameScreen.player.money / ItemCatalog.itemPrices[index];
            // For a price of 30 and 100 gold, at most 3 can be bought, even if the stack has room
            // for more.
            maxQty = ((affordable < maxQty) ? affordable : maxQty);
        }
        switch (GameScreen2.getSelectedOr(Display.keyCode)) {
            case 54:
            case -4: {
                // Raised by one, then lowered to maxQty if it went past it.
                if (++quantity > maxQty) {
                    quantity = (byte)maxQty;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                return;
            }
            case 53:
            case -5:
            case -6: {
                GameScreen2.confirmSelection();
                return;
            }
            case 52:
            case -3: {
                if (--quantity < 1) {
                    quantity = 1;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                return;
            }
            case 50:
            case -1: {
                // 95 plus 10 with a cap of 99 gives 99.
                if ((quantity += 10) > maxQty) {
                    quantity = (byte)maxQty;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                return;
            }
            case 56:
            case -2: {
                // A quantity below 11 drops to 1, not below it.
                if ((quantity -= 10) < 1) {
                    quantity = 1;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                return;
            }
            // The back key calls confirmSelection like the confirm keys, then sets quantity to 0.
            case -7: {
                GameScreen2.confirmSelection();
                quantity = 0;
                break;
            }
        }
    }


    // Routes the current key input to the handler of the active screen state.
    public final void handleInput() {
        // Handlers read Display.keyCode, the key pressed this frame. State 1 also reads
        // heldKeyCode for continuous moves and attacks.
        switch(state) {
        case 1:
            // During the intro only the back key works, and it runs script block 123.
            if(GameScreen2.getFlag(13) > 0) {
                if(Display.keyCode == -7)
                    runScript(123, true);
                return;
            }
            // Keys are ignored while flag 6 is set, a script is running or the hero is in state 4.
            if(GameScreen2.getFlag(6) <= 0 && !scriptRunning && player.state != 4) {
                switch(Display.keyCode) {
                case -7:
                    // The mall opens from play only when register 2 is not 1 and flag 13 is not 1.
                    if(ScriptRunner.registers[2] != 1 && GameScreen2.getFlag(13) != 1) {
                        mallPage = 0;
                        requestState(70);
                    }
                    return;

                case -6:
                    if(ScriptRunner.registers[2] == 1)
                        return;
                    requestState(4);
                    Display.playSound(GameScreen2.okSound, false);
                    break;

                case -5:
                case 53:
                    // Confirm does nothing while the hero is invulnerable, has status 1 or has a
                    // stun pending.
                    if(player.invulnerable || player.status == 1 || player.pendingStun == 1)
                        return;
                    // findUnitAhead must return a non-negative index before it is used to
                    // read talkBlocks. An obstacle with a negative block falls through to
                    // the item pickup.
                    if(player.findUnitAhead() >= 0 && Unit.talkBlocks[player.findUnitAhead()] >= 0) {
                        runScript(Unit.talkBlocks[player.findUnitAhead()], true);
                        return;
                    }
                    // mainTaskPending is cleared on every interaction, so it stays set only after a level-1
                    // pickup whose value is 0.
                    mainTaskPending = false;
                    int panelIndex;
                    boolean found;
                    if((panelIndex = player.findChestAhead()) >= 0) {
                        // 999 leads to pickup state 5, whose message in state 11 is the bag-full
                        // text.
                        if(panelIndex == 999) {
                            BagStore.pickupState = 5;
                            requestState(11);
                        } else {
                            // Marks the chest opened and, when it has a flag, sets that flag to 1
                            // before giving the reward.
                            Chest.opened[GameScreen2.chests[panelIndex].id] = true;
                            if(Chest.openFlags[GameScreen2.chests[panelIndex].id] >= 0)
                                GameScreen2.setFlag(Chest.openFlags[GameScreen2.chests[panelIndex].id], 1);
                            // kinds chooses the reward kind. Levels 2-5 map to onReward codes
                            // 14, 13, 11 and 12, and levels 7-9 map to counts 1-3. The byte casts
                            // wrap any value above 127 to a negative number.
                            switch(Chest.kinds[GameScreen2.chests[panelIndex].id]) {
                            case 1:
                                notifyObtainedTreasure((byte)Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                switch(Chest.amounts[GameScreen2.chests[panelIndex].id]) {
                                case 0:
                                    mainTaskPending = true;
                                    Unit.setTopEffect(3, (byte)3);
                                    break;
                                }
                                break;

                            case 2:
                                onReward((byte)14, (byte)Chest.amounts[GameScreen2.chests[panelIndex].id], true);
                                break;

                            case 3:
                                onReward((byte)13, (byte)Chest.amounts[GameScreen2.chests[panelIndex].id], true);
                                break;

                            case 4:
                                onReward((byte)11, (byte)Chest.amounts[GameScreen2.chests[panelIndex].id], true);
                                break;

                            case 5:
                                onReward((byte)12, (byte)Chest.amounts[GameScreen2.chests[panelIndex].id], true);
                                break;

                            case 6:
                                notifyObtained((byte)Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                break;

                            case 7:
                                notifyObtainedWithCount((byte)1, Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                break;

                            case 8:
                                notifyObtainedWithCount((byte)2, Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                break;

                            case 9:
                                notifyObtainedWithCount((byte)3, Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                break;

                            case 10:
                                addSilver(Chest.amounts[GameScreen2.chests[panelIndex].id]);
                                break;
                            }
                        }
                        found = true;
                    } else {
                        found = false;
                    }
                    // Without a pickup or tile event the pending key is still handled below.
                    if(!found && !checkTileEvent(1))
                        break;
                    return;

                case -4:
                case 54:
                    // Direction keys first check isInputBlocked, then go to tryDoubleTap. The
                    // actual step comes from heldKeyCode below.
                    if(isInputBlocked())
                        return;
                    tryDoubleTap((byte)3);
                    break;

                case -3:
                case 52:
                    if(isInputBlocked())
                        return;
                    tryDoubleTap((byte)2);
                    break;

                case -2:
                case 56:
                    if(isInputBlocked())
                        return;
                    tryDoubleTap((byte)1);
                    break;

                case -1:
                case 50:
                    if(isInputBlocked())
                        return;
                    tryDoubleTap((byte)0);
                    break;

                // Keys 35, 42 and 48 use equipped slots 2, 0 and 1. spellFlash[i] is set to 2 only when
                // the item is actually used.
                case 35:
                    if(player.castSpell(SpellBook.equippedSlots[2], false))
                        spellFlash[2] = 2;
                    break;

                case 42:
                    if(player.castSpell(SpellBook.equippedSlots[0], false))
                        spellFlash[0] = 2;
                    break;

                case 48:
                    if(player.castSpell(SpellBook.equippedSlots[1], false))
                        spellFlash[1] = 2;
                    break;

                case 49:
                    // Key 1 uses a heal item and key 3 an energy item. On success the HUD slot
                    // flashes and an icon floats over the hero.
                    if(player.useHealItem()) {
                        healFlash = 2;
                        player.showFloatingIcon((byte)1);
                    }
                    break;

                case 51:
                    if(player.useEnergyItem()) {
                        energyFlash = 2;
                        player.showFloatingIcon((byte)2);
                    }
                    break;

                case 57:
                    // Key 9 opens the minimap everywhere except area 22.
                    switch(GameScreen2.getFlag(3)) {
                    default:
                        requestState(2);
                        break;

                    case 22:
                        break;
                    }
                    break;

                default:
                    break;
                }
                // Held keys drive continuous actions: attacking on confirm and moving on the
                // direction keys.
                switch(Display.heldKeyCode) {
                case -5:
                case 53:
                    if(!Tables.isCombatArea() || player.invulnerable)
                        break;
                    if(player.status == 1 || player.pendingStun == 1)
                        break;
                    // Fire is ignored until runTicks reaches 6, even when every other condition
                    // passes.
                    if(player.runTicks < 6)
                        break;
                    // From state 1 or 0 the hero aims and starts an attack.
                    if(player.state == 1 || player.state == 0) {
                        player.autoAim();
                        player.setState((byte)2);
                        break;
                    }
                    if(player.state == 2 && !player.skipReset) {
                        // Finds the first threshold bracket that holds attackFrame. Both branches
                        // break, so only that bracket is tested. skipReset is set only when
                        // Hero.weaponTier has reached the bracket index, and an attackFrame of 0 or 1 never
                        // matches.
                        for(int idx = 1; idx < Hero.comboSegmentEnds.length; idx++)
                            if(player.attackFrame >= Hero.comboSegmentEnds[idx - 1] && player.attackFrame < Hero.comboSegmentEnds[idx] && player.attackFrame > 1) {
                                if(Hero.weaponTier >= idx) {
                                    player.skipReset = true;
                                    break;
                                }
                                break;
                            }

                    }
                    break;

                case -4:
                case 54:
                    player.act((byte)3);
                    break;

                case -3:
                case 52:
                    player.act((byte)2);
                    break;

                case -2:
                case 56:
                    player.act((byte)1);
                    break;

                case -1:
                case 50:
                    player.act((byte)0);
                    break;

                default:
                    // With no held key the hero goes back to state 0, unless it is in one of the
                    // listed states, which end by themselves.
                    switch(player.state) {
                    case 2:
                    case 4:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        break;

                    default:
                        if(player.state != 0)
                            player.setState((byte)0);
                        break;
                    }
                    break;
                }
            }
            return;

        case 2:
            switch(Display.keyCode) {
            // The back key and any other key both return to play.
            case -7:
                requestState(1);
                break;

            default:
                // Any key, on either code, returns to state 1; only NO_KEY on keyCode is
                // ignored.
                if(Display.keyCode != Display.NO_KEY)
                    requestState(1);
                break;
            }
            return;

        // States 4 to 10 form a ring of pages. -4/54 moves forward (4, 5, 6, 7, 8, 9, 10, back to
        // 4) and -3/52 moves back. In state 4 these keys adjust stats instead while assigningStats is set.
        case 4:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                // When assigningStats is set, this key ends stat assignment through finishStatAssign(false)
                // and stays on the page. Otherwise it leaves for state 1.
                if(assigningStats) {
                    finishStatAssign(false);
                    Display.playSound(GameScreen2.okSound, false);
                } else {
                    requestState(1);
                    // Each exit to state 1 or 26 in the menu pages shows the country page when
                    // Tables.isCombatArea() is false.
                    if(!Tables.isCombatArea())
                        GameScreen2.playAreaMusic();
                }
                return;

            case -4:
            case 54:
                // statRow (0..3) indexes statBonus. Each point moved between exp and
                // statBonus keeps their sum unchanged, and with no exp left nothing is added.
                if(assigningStats) {
                    int pending = statRow;
                    if(player.exp > 0) {
                        statBonus[pending]++;
                        player.exp--;
                    }
                } else {
                    requestState(5);
                }
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                if(assigningStats) {
                    int pending = statRow;
                    if(statBonus[pending] > 0) {
                        statBonus[pending]--;
                        player.exp++;
                    } else if(attrReassignUnlocked) {
                        switch(pending) {
                        case 0:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.strength > 3) {
                                player.strength--;
                                player.exp++;
                            }
                            break;

                        case 1:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.constitution > 3) {
                                player.constitution--;
                                player.exp++;
                            }
                            break;

                        case 2:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.agility > 3) {
                                player.agility--;
                                player.exp++;
                            }
                            break;

                        case 3:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.intellect > 3) {
                                player.intellect--;
                                player.exp++;
                            }
                            break;

                        default:
                            break;
                        }
                    }
                } else {
                    requestState(10);
                }
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                // Up and down wrap over the four stat rows while assigning, or over the three
                // pages otherwise.
                if(assigningStats)
                    statRow = Display.wrapIncrement(statRow, 4, true);
                else
                    index = Display.wrapIncrement(index, 3, true);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                if(assigningStats)
                    statRow = Display.wrapDecrement(statRow, 4, true);
                else
                    index = Display.wrapDecrement(index, 3, true);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            default:
                // Confirm is handled only on page 1. It commits the pending points, or starts
                // assignment when points remain or reassignment is unlocked.
                switch(index) {
                case 0:
                default:
                    break;

                case 1:
                    switch(Display.keyCode) {
                    default:
                        break;

                    case -6:
                    case -5:
                    case 53:
                        if(assigningStats) {
                            finishStatAssign(true);
                        } else if(player.exp > 0 || attrReassignUnlocked) {
                            statRow = 0;
                            assigningStats = true;
                        }
                        Display.playSound(GameScreen2.okSound, false);
                        break;
                    }
                    break;
                }
                break;
            }
            return;

        case 5:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                selectItemAction();
                break;

            case -4:
            case 54:
                requestState(6);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(4);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                moveForward();
                break;

            case -1:
            case 50:
                moveBackward();
                break;
            }
            return;

        case 6:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                // An occupied slot opens the replace or remove menu, and an empty one the equip
                // menu.
                if(BagStore.equipUsed[index]) {
                    requestState(20);
                    Display.playSound(GameScreen2.chooseSound, true);
                } else {
                    requestState(64);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;

            case -4:
            case 54:
                requestState(7);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(5);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, 5, true);
                buildEquipInfo(index);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, 5, true);
                buildEquipInfo(index);
                Display.playSound(GameScreen2.chooseSound, true);
                break;
            }
            return;

        case 7:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                // Only obtained treasures can be switched on or off.
                if(GearSets.isSlotObtained((byte)index)) {
                    if(GearSets.isSlotEquipped((byte)index))
                        GearSets.unequipSlot((byte)index);
                    else
                        GearSets.equipSlot((byte)index);
                    Display.playSound(GameScreen2.okSound, false);
                }
                break;

            case -4:
            case 54:
                requestState(8);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(6);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, GearSets.setNames.length, true);
                buildTreasureInfo(index);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, GearSets.setNames.length, true);
                buildTreasureInfo(index);
                Display.playSound(GameScreen2.chooseSound, true);
                break;
            }
            return;

        case 8:
            switch(Display.keyCode) {
            case -6:
            case -5:
            case 53:
                if(SpellBook.equippedSlots[index] != -1) {
                    requestState(22);
                    Display.playSound(GameScreen2.okSound, false);
                }
                break;

            case -4:
            case 54:
                requestState(9);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(7);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                // The spell list has at least three rows even when fewer slots exist.
                index = Display.wrapIncrement(index, SpellBook.slotCount >= 3 ? SpellBook.slotCount : 3, true);
                buildSkillInfo();
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, SpellBook.slotCount >= 3 ? SpellBook.slotCount : 3, true);
                buildSkillInfo();
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;
            }
            return;

        case 9:
            switch(Display.keyCode) {
            case -4:
            case 54:
                requestState(10);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(8);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                // The row count for this page is held in taskTabCount.
                index = Display.wrapIncrement(index, taskTabCount, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, taskTabCount, true);
                break;

            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;
            }
            return;

        case 10:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                switch(index) {
                case 0:
                    // Saving is refused while bossDefeated2 is false: a prompt opens instead and
                    // debugMode stays set.
                    debugMode = false;
                    if(!bossDefeated2) {
                        debugMode = true;
                        dialog.showItemPrompt(26);
                        return;
                    }
                    fromSystemTab = true;
                    requestState(65);
                    break;

                case 1:
                    GameScreen2.queueScreen(3);
                    // The help and settings screens belong to GameScreen2, and queueScreen hands
                    // over to them.
                    dialog.panelOffset = 4;
                    break;

                case 2:
                    GameScreen2.queueScreen(9);
                    dialog.panelOffset = 4;
                    break;

                case 3:
                    GameScreen2.queueScreen(2);
                    break;
                }
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -4:
            case 54:
                requestState(4);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                requestState(9);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, 4, true);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, 4, true);
                Display.playSound(GameScreen2.chooseSound, true);
                break;
            }
            return;

        case 11:
            switch(Display.keyCode) {
            case -5:
            case 53:
                GameScreen2.confirmSelection();
                break;
            }
            return;

        case 12:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 13:
            handleSkillTreeInput();
            return;

        case 14:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(13);
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -6:
            case -5:
            case 53:
                // Learning needs the linked skill, or its combo alternative, learned first, then
                // enough points. Every outcome shows a message in state 23.
                if(!SpellBook.isLearned((byte)getSelectedSkillId()))
                    if(!SpellBook.isUnlocked(getSelectedSkillId())) {
                        GameScreen2.setMessage((new StringBuffer()).append("需习得|").append(SpellBook.names[SpellBook.linkIds[getSelectedSkillId()]]).append("|").append(SpellBook.comboIds[getSelectedSkillId()] != -1 ? (new StringBuffer()).append("或|").append(SpellBook.names[SpellBook.comboIds[getSelectedSkillId()]]).toString() : "").toString());
                        requestState(23);
                    } else if(!SpellBook.canAfford((byte)getSelectedSkillId())) {
                        GameScreen2.setMessage("修为点不足");
                        requestState(23);
                    } else {
                        GameScreen2.setMessage((new StringBuffer()).append("学会了|").append(SpellBook.names[getSelectedSkillId()]).toString());
                        SpellBook.learn((byte)getSelectedSkillId());
                        requestState(23);
                        Display.playSound(GameScreen2.okSound, false);
                    }
                break;
            }
            return;

        case 15:
            if(GameScreen2.getFlag(6) <= 0 && GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 16:
            switch(Display.keyCode) {
            case -7:
                // Leaving appraisal calls continueScript only when flag 9 is 0, then returns to
                // state 1 like the other pages.
                if(GameScreen2.getFlag(9) == 0)
                    continueScript();
                requestState(1);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                // With no candidates, confirm and the cursor keys do nothing, so candidates is never
                // read.
                if(candidateCount > 0) {
                    Display.playSound(GameScreen2.okSound, false);
                    // An item whose itemIdentified flag is already set is not charged. Otherwise the
                    // 2000-gold check applies whenever flag 9 is nonzero, and gold is taken only
                    // when flag 9 is positive. With flag 9 at 0, appraisal is free.
                    if(!BagStore.itemIdentified[candidates[appraiseIndex]])
                        if(player.money < 2000 && GameScreen2.getFlag(9) != 0) {
                            GameScreen2.setMessage("金钱不足");
                            requestState(25);
                        } else {
                            BagStore.itemIdentified[candidates[appraiseIndex]] = true;
                            if(GameScreen2.getFlag(9) > 0)
                                player.money -= 2000;
                            buildItemInfo(candidates[appraiseIndex]);
                            GameScreen2.setMessage("鉴定成功");
                            requestState(25);
                        }
                    else {
                        GameScreen2.setMessage("不需要鉴定");
                        requestState(25);
                    }
                }
                break;

            case -2:
            case 56:
                if(candidateCount > 0) {
                    appraiseIndex = Display.wrapIncrement(appraiseIndex, candidateCount, true);
                    buildItemInfo(candidates[appraiseIndex]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;

            case -1:
            case 50:
                if(candidateCount > 0) {
                    appraiseIndex = Display.wrapDecrement(appraiseIndex, candidateCount, true);
                    buildItemInfo(candidates[appraiseIndex]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;
            }
            return;

        case 17:
            switch(Display.keyCode) {
            case -7:
                // On exit, category 3 is reduced by talismanCount minus the charms left. For
                // example, with talismanCount at 5 and charmCount at 3, two are removed.
                BagStore.reduceCount((byte)3, BagStore.talismanCount - charmCount);
                requestState(5);
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -6:
            case -5:
            case 53:
                if(candidateCount > 0) {
                    Display.playSound(GameScreen2.okSound, false);
                    if(!BagStore.itemIdentified[candidates[appraiseIndex]])
                        if(charmCount > 0) {
                            BagStore.itemIdentified[candidates[appraiseIndex]] = true;
                            charmCount--;
                            buildItemInfo(candidates[appraiseIndex]);
                            GameScreen2.setMessage("鉴定成功");
                            requestState(18);
                        } else {
                            GameScreen2.setMessage((new StringBuffer()).append("没有|").append(ItemCatalog.itemNames[2]).toString());
                            requestState(18);
                        }
                    else {
                        GameScreen2.setMessage("不需要鉴定");
                        requestState(18);
                    }
                }
                break;

            case -2:
            case 56:
                if(candidateCount > 0) {
                    appraiseIndex = Display.wrapIncrement(appraiseIndex, candidateCount, true);
                    buildItemInfo(candidates[appraiseIndex]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;

            case -1:
            case 50:
                if(candidateCount > 0) {
                    appraiseIndex = Display.wrapDecrement(appraiseIndex, candidateCount, true);
                    buildItemInfo(candidates[appraiseIndex]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;
            }
            return;

        case 18:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 19:
            switch(Display.keyCode) {
            case -7:
                requestState(6);
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -6:
            case -5:
            case 53:
                // Confirm equips the selected candidate: the setup of state 21 uses the item at
                // replaceIndex.
                GameScreen2.setMessage("装备成功");
                requestState(21);
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -2:
            case 56:
                replaceIndex = Display.wrapIncrement(replaceIndex, candidateCount, true);
                buildItemInfo(candidates[replaceIndex]);
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                replaceIndex = Display.wrapDecrement(replaceIndex, candidateCount, true);
                buildItemInfo(candidates[replaceIndex]);
                Display.playSound(GameScreen2.chooseSound, true);
                break;
            }
            return;

        case 20:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 21:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 22:
            GameScreen2.handleMenuKey(3, true);
            return;

        case 23:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 24:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                // Flag 8 holds 0 for appraise and 1 for back.
                switch(GameScreen2.getFlag(8)) {
                case 0:
                    requestState(16);
                    break;

                case 1:
                    requestState(1);
                    break;
                }
                return;

            case -4:
            case -3:
            case 52:
            case 54:
                // Both directions step the same way, since with two choices a decrement wraps just
                // as an increment does.
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
                break;
            }
            return;

        case 25:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 26:
            switch(Display.keyCode) {
            default:
                break;

            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                // Flag 8 chooses buy, sell or back.
                switch(GameScreen2.getFlag(8)) {
                case 0:
                    requestState(27);
                    break;

                case 1:
                    // The index list is rebuilt before entering the use page. When sellCount is
                    // 0, state 67 is opened instead of the empty list.
                    initSellList();
                    buildSellList();
                    if(sellCount == 0)
                        requestState(67);
                    else
                        requestState(30);
                    break;

                case 2:
                    requestState(1);
                    break;
                }
                return;

            case -4:
            case 54:
                GameScreen2.setFlag(8, Display.wrapIncrement(GameScreen2.getFlag(8), 3, true));
                break;

            case -3:
            case 52:
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 3, true));
                break;
            }
            return;

        case 27:
            switch(Display.keyCode) {
            case -7:
                requestState(26);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                Display.playSound(GameScreen2.okSound, false);
                switch(shopTab) {
                case 0:
                    // shopTab 0 sells the three stock items. An accepted add moves to the
                    // quantity page (state 28). The "full" code differs per item (2, 3, 4) and 5
                    // means the bag is full. Any other result leaves the state at 27.
                    if(player.money < ItemCatalog.itemPrices[index]) {
                        GameScreen2.setMessage("金额不足");
                        break;
                    }
                    switch(index) {
                    case 0:
                        switch(BagStore.checkAdd((byte)1, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 2:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;

                    case 1:
                        switch(BagStore.checkAdd((byte)2, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 3:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;

                    case 2:
                        switch(BagStore.checkAdd((byte)3, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 4:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;
                    }
                    return;

                default:
                    // The price is twice the sellPrices entry at index << 2. index is 0..3
                    // here, so the entries read are 0, 4, 8 and 12. The deduction further down
                    // must use the same formula.
                    if(player.money < 2 * SkillTables.sellPrices[index << 2]) {
                        GameScreen2.setMessage("金额不足");
                        break;
                    }
                    // The bag-full check always uses type 12, whichever shopTab is selected, and
                    // it runs before any gold is taken.
                    if(BagStore.checkAdd((byte)12, 1) == 5) {
                        GameScreen2.setMessage("|背包|已满");
                        break;
                    }
                    // shopTab 1-4 stores the item under types 12, 11, 14 and 13 respectively.
                    switch(shopTab) {
                    case 1:
                        BagStore.setItemSlot((byte)12, (byte)(index << 2), true);
                        break;

                    case 2:
                        BagStore.setItemSlot((byte)11, (byte)(index << 2), true);
                        break;

                    case 3:
                        BagStore.setItemSlot((byte)14, (byte)(index << 2), true);
                        break;

                    case 4:
                        BagStore.setItemSlot((byte)13, (byte)(index << 2), true);
                        break;
                    }
                    player.money -= 2 * SkillTables.sellPrices[index << 2];
                    GameScreen2.setMessage("购买成功");
                    break;
                }
                requestState(29);
                break;

            case -4:
            case 54:
                // Changing tab moves the cursor back to the first row and rebuilds the info text.
                shopTab = Display.wrapIncrement(shopTab, 5, true);
                index = 0;
                buildShopInfo();
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -3:
            case 52:
                shopTab = Display.wrapDecrement(shopTab, 5, true);
                index = 0;
                buildShopInfo();
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -2:
            case 56:
                // Tab 0 has three rows and the other tabs four.
                switch(shopTab) {
                case 0:
                    index = Display.wrapIncrement(index, 3, true);
                    buildShopInfo();
                    break;

                default:
                    index = Display.wrapIncrement(index, 4, true);
                    buildShopInfo();
                    break;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                break;

            case -1:
            case 50:
                switch(shopTab) {
                case 0:
                    index = Display.wrapDecrement(index, 3, true);
                    buildShopInfo();
                    break;

                default:
                    index = Display.wrapDecrement(index, 4, true);
                    buildShopInfo();
                    break;
                }
                Display.playSound(GameScreen2.chooseSound, true);
                break;
            }
            return;

        case 28:
            handleQuantityInput(false);
            return;

        case 29:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 30:
            switch(Display.keyCode) {
            case -7:
                requestState(26);
                if(!Tables.isCombatArea())
                    GameScreen2.playAreaMusic();
                break;

            case -6:
            case -5:
            case 53:
                // sellCount is the number of listed items, so every key here is ignored when the
                // list is empty.
                if(sellCount <= 0)
                    break;
                // Equipment is sold one at a time straight away, while stackable types 1 to 3 open
                // the quantity dialog.
                if(BagStore.bagItemTypes[sellList[index]] < 1 || BagStore.bagItemTypes[sellList[index]] > 3) {
                    sellItem(index, 1);
                } else {
                    requestState(31);
                }
                Display.playSound(GameScreen2.okSound, false);
                break;

            case -2:
            case 56:
                if(sellCount > 0) {
                    index = Display.wrapIncrement(index, sellCount, true);
                    buildItemInfo(sellList[index]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;

            case -1:
            case 50:
                if(sellCount > 0) {
                    index = Display.wrapDecrement(index, sellCount, true);
                    buildItemInfo(sellList[index]);
                    Display.playSound(GameScreen2.chooseSound, true);
                }
                break;
            }
            return;

        case 31:
            handleQuantityInput(true);
            return;

        case 32:
        case 33:
        case 34:
            switch(GameScreen2.getSelectedOr(Display.keyCode)) {
            default:
                break;

            case -6:
            case -5:
            case 53:
                GameScreen2.confirmSelection();
                break;
            }
            return;

        case 35:
            // When the last line is passed, a running script resumes, and otherwise the game
            // returns to play.
            if(advanceLine()) {
                if(scriptRunning) {
                    continueScript();
                } else {
                    requestState(1);
                }
            }
            return;

        case 36:
            // The key is ignored until textScroll exceeds 5, the same way a NO_KEY result is
            // ignored elsewhere.
            int keyCode = textScroll <= 5 ? Display.NO_KEY : Display.keyCode;
            if(keyCode != Display.NO_KEY && scriptRunning)
                continueScript();
            return;

        case 39:
            GameScreen2.handleMenuKey(2, false);
            return;

        case 40:
        case 41:
        case 42:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 43:
            // The second answer runs script block 108, and the first resumes the current script.
            handleChoice(108);
            return;

        case 44:
        case 45:
            handleAdvance();
            return;

        case 46:
            handleChoice(119);
            return;

        case 47:
            if(advanceLine())
                requestState(26);
            return;

        case 48:
            if(advanceLine())
                requestState(24);
            return;

        case 49:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 50:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 53:
            if(GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY)
                GameScreen2.confirmSelection();
            return;

        case 54:
            handleYesNo();
            return;

        case 55:
            leaveOnAnyKey();
            return;

        case 56:
            openStationAfterText();
            return;

        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            switch(Display.keyCode) {
            default:
                break;

            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                // The row is 1 + (state - 57) + flag 8, with 5 subtracted when it passes 4.
                // Chapter is 57..61 and flag 8 is 0..3, so the sum is 1..8 and the result stays
                // within the five stationAreas entries. For example, state 60 with flag 8 at 3
                // gives 7, then 2, which reads stationAreas[2] = 0.
                switch(stationAreas[1 + (state - 57) + GameScreen2.getFlag(8) <= 4 ? 1 + (state - 57) + GameScreen2.getFlag(8) : (1 + (state - 57) + GameScreen2.getFlag(8)) - 5]) {
                case 0:
                    if(GameScreen2.getFlag(105) == 0)
                        requestState(62);
                    else
                        runScript(222, true);
                    return;

                case 6:
                    if(chestOpened)
                        runScript(219, true);
                    else
                        dialog.showItemPrompt(27);
                    return;

                case 13:
                    if(GameScreen2.getFlag(104) == 0)
                        requestState(62);
                    else
                        runScript(221, true);
                    return;

                case 24:
                    if(GameScreen2.getFlag(1) > 13)
                        runScript(220, true);
                    else
                        requestState(62);
                    return;

                case 34:
                    if(GameScreen2.getFlag(106) == 0)
                        requestState(62);
                    else
                        runScript(223, true);
                    return;
                }
                break;

            case -4:
            case 54:
                GameScreen2.setFlag(8, Display.wrapIncrement(GameScreen2.getFlag(8), 4, true));
                break;

            case -3:
            case 52:
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 4, true));
                break;

            case -2:
            case -1:
            case 50:
            case 56:
                // Up and down jump between the two rows of the 2-by-2 grid, so choice 1 becomes 3
                // and 3 becomes 1.
                GameScreen2.setFlag(8, (GameScreen2.getFlag(8) + 2) % 4);
                break;
            }
            return;

        case 62:
            confirmIfSelected();
            return;

        case 63:
            confirmIfSelected();
            return;

        case 64:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 65:
            handleSaveSlotInput();
            return;

        case 66:
            GameScreen2.handleMenuKey(2, false);
            return;

        case 67:
            confirmIfSelected();
            return;

        case 68:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 70:
            handleMallInput();
            return;

        default:
            return;
        }
    }

    

    private static void confirmIfSelected() {
        // Confirms only when getSelectedOr gives something other than NO_KEY.
        if (GameScreen2.getSelectedOr(Display.keyCode) != Display.NO_KEY) {
            GameScreen2.confirmSelection();
        }
    }

    /**
     * Areas 22, 38 and 39 refuse saving with state 53. Elsewhere confirm opens the save prompt for
     * the chosen slot.
     */
    private void handleSaveSlotInput() {
        switch (Display.keyCode) {
        case -7: 
            if (fromSystemTab) {
                requestState(10);
                fromSystemTab = false;
                return;
            }
            requestState(1);
            break;
        case -6: 
        case -5: 
        case 53: 
            switch (GameScreen2.getFlag(3)) {
            case 22: 
            case 38: 
            case 39: 
                requestState(53);
                return;
            default:
                requestState(68);
                return;
            }
        case -1: 
        case 50: 
            saveSlot = Display.wrapDecrement(saveSlot, 3, true);
            return;
        case -2: 
        case 56: 
            saveSlot = Display.wrapIncrement(saveSlot, 3, true);
            return;
        default: 
            break;
        }
    }


    

    /**
     * Any key queues screen 2 of GameScreen2.
     */
    private static void leaveOnAnyKey() {
        if (Display.keyCode != Display.NO_KEY) {
            GameScreen2.queueScreen(2);
        }
    }

    /**
     * Confirm resumes the script whatever choice flag 8 holds, while left and right switch the
     * choice.
     */
    private void handleYesNo() {
        switch (Display.keyCode) {
        case -6: 
        case -5: 
        case 53: 
            continueScript();
            break;
        case -3: 
        case 52: 
        case 54: 
            GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
            return;
        case -4: 
            GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
            return;
        default:
            
            break;
        }
    }

    /**
     * Once the text has finished, opens the station menu state that matches the current area.
     * Other areas stay in this state.
     */
    private void openStationAfterText() {
        if (advanceLine()) {
            switch (GameScreen2.getFlag(3)) {
            case 0: 
                requestState(59);
                return;
            case 6: 
                requestState(57);
                return;
            case 13: 
                requestState(61);
                break;
            case 24: 
                requestState(58);
                return;
            case 34: 
                requestState(60);
                return;
            default:
                
                break;
            }
        }
    }
    

    private void handleAdvance() {
        // The script resumes only after the last page has been passed.
        if (advanceLine()) {
            continueScript();
        }
    }

    /**
     * choice is the script block run for the second option, while the first option resumes the
     * current script.
     */
    private void handleChoice(int choice) {
        // Keys are ignored during the first two ready frames of the panel.
        if (panelFrames < 2) {
            return;
        }
        switch (Display.keyCode) {
        case -6: 
        case -5: 
        case 53: 
            switch (GameScreen2.getFlag(8)) {
            case 0: 
                continueScript();
                return;
            case 1: 
                runScript(choice, true);
                return;
            default:
                
                return;
            }
        case -3: 
        case 52: 
        case 54: 
            GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
            return;
        case -4: 
            GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
            return;
        default:
            
            break;
        }
    }
    

    private void handleSkillTreeInput() {
        if (GameScreen2.getFlag(6) > 0) {
            return;
        }
        switch (Display.keyCode) {
        case -7:
            requestState(5);
            Display.playSound(GameScreen2.okSound, false);
            return;
        case -6:
        case -5:
        case 53:
            requestState(14);
            Display.playSound(GameScreen2.okSound, false);
            return;
        case -4:
        case 54:
            // Right jumps to the first entry after the next -1 separator.
            if (SpellBook.skillIndex[skillCursor] != -1) {
                for (int i = skillCursor; i < SpellBook.skillIndex.length; i++) {
                    if (SpellBook.skillIndex[i] == -1) {
                        skillCursor = i + 1;
                        break;
                    }
                }
            }
            Display.playSound(GameScreen2.chooseSound, true);
            break;
        case -3:
        case 52:
            if (SpellBook.skillIndex[skillCursor] != -1) {
                int gap = 0;
                // Left walks back and stops at index 0 or after the second -1 it meets, which is
                // the start of the previous group.
                // Skill id 0 is a real skill, not a marker.
                for (int i = skillCursor; i >= 0; i--) {
                    if (i == 0) {
                        skillCursor = 0;
                        break;
                    }
                    if (SpellBook.skillIndex[i] == -1) {
                        if (gap > 0) {
                            skillCursor = i + 1;
                            break;
                        }
                        gap++;
                    }
                }
            }
            Display.playSound(GameScreen2.chooseSound, true);
            return;
        case -2:
        case 56: 
            // Down moves one entry and steps past a separator if it lands on one.
            skillCursor = Display.wrapIncrement(skillCursor, SpellBook.skillIndex.length, true);
            if (SpellBook.skillIndex[skillCursor] == -1) {
                skillCursor++;
            }
            Display.playSound(GameScreen2.chooseSound, true);
            return;
        case -1:
        case 50: 
            skillCursor = Display.wrapDecrement(skillCursor, SpellBook.skillIndex.length, true);
            if (SpellBook.skillIndex[skillCursor] == -1) {
                skillCursor--;
            }
            Display.playSound(GameScreen2.chooseSound, true);
            return;
        default:
            
            break;
        }
    }
    

    public final void clampIndex() {
        // Keeps the bag cursor on the last slot after the bag shrinks. An empty bag leaves it
        // unchanged.
        if (index > BagStore.bagSize - 1 && BagStore.bagSize > 0) {
            index = BagStore.bagSize - 1;
        }
    }

    public final void selectItemAction() {
        // Types below 21 open the item menu and type 21 opens state 13. Other types do nothing.
        if (BagStore.bagSize == 0) {
            return;
        }
        if (BagStore.bagItemTypes[index] == 0) {
            return;
        }
        if (BagStore.bagItemTypes[index] < 21) {
            requestState(12);
            Display.playSound(GameScreen2.okSound, false);
            return;
        }
        if (BagStore.bagItemTypes[index] == 21) {
            requestState(13);
            Display.playSound(GameScreen2.okSound, false);
        }
    }

    

    public final void moveBackward() {
        // Moves the bag cursor back, wrapping from 0 to 99 over the 100 slots, then rebuilds the
        // info.
        int prev = this.index;
        if (--prev < 0) {
            prev = 99;
        }
        this.index = prev;
        buildItemInfo((byte) this.index);
        Display.playSound(GameScreen2.chooseSound, true);
    }

    

    public final void moveForward() {
        // Moves forward over the same 100 slots.
        index = Display.wrapIncrement(index, 100, true);
        buildItemInfo((byte) index);
        Display.playSound(GameScreen2.chooseSound, true);
    }
    

    private void clearStatBonus() {
        for (int i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
    }

    private void finishStatAssign(boolean commit) {
        if (commit) {
            // Max hp and mana are read before and after the points are applied, and the difference
            // is added to current hp and mana. If max hp goes from 100 to 120, current hp rises by
            // 20.
            int oldHp = CombatCalc.getMaxHp(player);
            int oldMp = CombatCalc.getMaxMp(player);
            player.strength += statBonus[0];
            player.constitution += statBonus[1];
            player.agility += statBonus[2];
            player.intellect += statBonus[3];
            player.hp += CombatCalc.getMaxHp(player) - oldHp;
            player.mana += CombatCalc.getMaxMp(player) - oldMp;
        } else {
            // Cancelled: hand the spent points back.
            for (int i = 0; i < statBonus.length; i++) {
                if (statBonus[i] > 0) {
                    player.exp += statBonus[i];
                }
            }
        }
        // Both paths clear the pending bonuses and assigningStats.
        clearStatBonus();
        assigningStats = false;
    }
    

    private static boolean isInputBlocked() {
        // Blocked when the hero is locked, in state 1, has status 1, is in state 5, or has spent
        // 20 ticks or more in its current state.
        if (player.locked) {
            return true;
        }
        if (player.state != 1 && player.status != 1) {
            if (player.state == 5) {
                return true;
            }
            if (player.stateTicks >= 20) {
                return true;
            }
            return false;
        }
        return true;
    }
    

    // Repeating the same command within four steps switches the player into state 4.
    private static void tryDoubleTap(byte command) {
        // The first press only arms the detector, and only when the hero already faces that way. A
        // second press of the same key while the step is below 4 tries the push and, if it
        // succeeds, enters state 4.
        if (player.doubleTapStep == 0) {
            if (player.direction == command) {
                player.doubleTapKey = command;
                player.doubleTapStep++;
                return;
            }
        } else if (player.doubleTapStep < 4 && player.doubleTapKey == command && player.tryPush()) {
            player.setState((byte) 4);
            player.doubleTapStep = 0;
            return;
        }
    }
    

    private static void drawBar(int x, int y, int colorA, int colorB, int total, int value, int width) {
        // Draws two 1-pixel rows scaled to value / total of the width and capped at full. Zero or
        // negative values draw nothing, and total must be positive whenever value is.
        if (value <= 0) {
            return;
        }
        int shown = value > total ? total : value;
        Display.graphics.setColor(colorA);
        Display.graphics.drawRect(x, y, width * shown / total, 1);
        Display.graphics.setColor(colorB);
        Display.graphics.drawRect(x, y + 1, width * shown / total, 1);
    }

    

    public final void loadTargetPanel(Sprite source) {
        // Copies the target only when the panel is free, so later hits on any target leave the
        // panel unchanged until update frees it again.
        if (targetPanelFree) {
            targetName = source.label;
            targetBadge = source.element;
            targetHp = source.hp;
            targetMaxHp = source.maxHp;
            targetLevel = source.level;
            targetPanelShown = true;
            targetPanelFree = false;
            targetPanelTimer = 0;
        }
    }

    

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges count as overlapping, since each test uses >=.
        if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    

    public static boolean withinRadius(Sprite first, Sprite second, int radius) {
        // Compares the squared distance between centres with radius * radius, so no square root is
        // needed.
        // The vertical centre is posY minus half the height.
        if (Math.abs(first.posX + first.spriteWidth / 2 - second.posX - second.spriteWidth / 2) * Math.abs(first.posX + first.spriteWidth / 2 - second.posX - second.spriteWidth / 2) + Math.abs(first.posY - first.spriteHeight / 2 - (second.posY - second.spriteHeight / 2)) * Math.abs(first.posY - first.spriteHeight / 2 - (second.posY - second.spriteHeight / 2)) <= radius * radius) {
            return true;
        }
        return false;
    }

    

    public static boolean chance(int percent) {
        // With percent 30, the result is true when the roll is below 30.
        if (Display.random(0, 99) < percent) {
            return true;
        }
        return false;
    }

    public final void tickScript() {
        // The loader advances only while a script is running.
        if (scriptRunning) {
            scriptLoader.tick();
        }
    }


    

    /**
     * scriptLoader is created here on first use. pauseScript, continueScript and runScript use it
     * without a null check, so this must run first.
     */
    public final void loadScript(int unused) {
        if (scriptLoader == null) {
            scriptLoader = new ScriptLoader(this);
        }
        scriptLoader.load(0);
    }

    public final void endScript() {
        // Stops ticking, disables the loader if one exists, and returns to play when runScript has
        // set flag 5.
        scriptRunning = false;
        if (scriptLoader != null) {
            scriptLoader.disable();
        }
        if (GameScreen2.getFlag(5) == 1) {
            requestState(1);
        }
    }

    

    public final void pauseScript() {
        // Stops the loader from advancing until continueScript enables it again.
        scriptLoader.disable();
    }

    /**
     * Runs the map event with the action stored by runScript, but only when flag 107 is above 0.
     */
    public final void continueScript() {
        scriptLoader.enable();
        if (GameScreen2.getFlag(107) > 0) {
            map.endEvents(effectBlock);
        }
    }

    /**
     * flag 5 is set so that endScript returns to state 1. The block is started and enabled, then
     * ticked once after scriptRunning is set.
     */
    public final void runScript(int action, boolean flag) {
        // action is kept so that continueScript can close the matching map events.
        this.effectBlock = action;
        GameScreen2.setFlag(5, 1);
        scriptLoader.startBlock(action);
        scriptLoader.enable();
        scriptRunning = true;
        scriptLoader.tick();
    }
    

    /**
     * Intro panel animation. For the first 5 ticks the panel slides up from y 320 in fifths of its
     * height: a 60-pixel panel at tick 3 sits at 320 - 36 = 284. It returns true only once
     * panelTicks has reached 11 and the slide of image 33 has finished.
     */
    private boolean drawDialogPanel(boolean skippable) {
        // Each getImage call whose result is not kept comes just before code that reads
        // spriteFp.image, so the order of these calls must be kept.
        GameScreen2.spriteFp.getImage(21);
        int top = 0;
        if (panelTicks <= 5) {
            top = 320 - GameScreen2.spriteFp.image.getHeight() * panelTicks / 5;
        } else {
            // Ticks 6 to 10 cycle the top by 0, -2 and +2 to shake the panel. panelTicks stops at
            // 11, where (11 - 5) % 3 is 0, so the panel settles at rest.
            switch ((panelTicks - 5) % 3) {
            case 0: 
                top = 320 - GameScreen2.spriteFp.image.getHeight();
                break;
            case 1: 
                top = 320 - GameScreen2.spriteFp.image.getHeight() - 2;
                break;
            case 2: 
                top = 320 - GameScreen2.spriteFp.image.getHeight() + 2;
                break;
            default:
                
                break;
            }
        }
        if (panelTicks >= 11 && groupType == 0) {
            // When portraitSliding, image 33 enters from the left over 4 frames, starting one full width off
            // screen and moving a quarter width per frame.
            Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(33), 0 - (portraitSliding ? GameScreen2.spriteTitle.getImage(33).getWidth() * (4 - portraitStep) / 4 : 0), 165, 20);
            if (portraitSliding) {
                portraitStep++;
                if (portraitStep >= 4) {
                    portraitSliding = false;
                }
            }
        }
        Display.graphics.drawImage(GameScreen2.spriteFp.image, 0, top, 20);
        Display.graphics.setColor(4927755);
        for (int k = 0; k < 2; k++) {
            Display.graphics.drawRect(k + 0, top + k, 240 - (k << 1), GameScreen2.spriteFp.image.getHeight() - (k << 1) - 2);
        }
        GameScreen2.spriteFp.getImage(6);
        Display.drawTransformed(GameScreen2.spriteFp.image, 0, top + 1, 20, 3);
        Display.graphics.drawImage(GameScreen2.spriteFp.image, 240 - GameScreen2.spriteFp.image.getWidth(), top + GameScreen2.spriteFp.getImage(21).getHeight() - GameScreen2.spriteFp.getImage(6).getHeight() - 1, 20);
        // Returns false during the intro, so callers draw no text until the panel has settled.
        if (panelTicks < 11) {
            panelTicks++;
            return false;
        }
        if (portraitSliding) {
            return false;
        }
        if (skippable) {
            GameScreen2.spriteFp.getImage(5);
            int halfWidth = GameScreen2.spriteFp.image.getWidth() / 2;
            int height = GameScreen2.spriteFp.image.getHeight();
            Display.drawRegion(GameScreen2.spriteFp.image, 3, 320 - height - 2, halfWidth * nextArrowFrame, 0, halfWidth, height);
            nextArrowFrame++;
            nextArrowFrame %= 2;
        }
        // Flag 12 adds a skip label in the corner.
        if (GameScreen2.getFlag(12) > 0) {
            drawOutlinedText(Display.graphics, "\u8df3\u8fc7", 240 - (Display.fontHeight + 2 << 1), 320 - (Display.fontHeight + 2), 20, 16711680, 16777215);
        }
        // Counts ready frames for handleChoice.
        panelFrames++;
        return true;
    }
    

    /**
     * If reading fails, dialogScript keeps its previous value and is parsed again.
     */
    public final void loadDialogue(int entry) {
        // The three loaders differ only in which script bank they read.
        try {
            dialogScript = new TextBlock(GameScreen2.dialogScripts.getData(entry));
            GameScreen2.dialogScripts.load();
        } catch (Exception e) {
        }
        parseScript();
    }
    

    public final void loadSpeech(int entry) {
        try {
            dialogScript = new TextBlock(GameScreen2.sayScripts.getData(entry));
            GameScreen2.sayScripts.load();
        } catch (Exception e) {
        }
        parseScript();
    }
    

    public final void loadTaskText(int entry) {
        try {
            dialogScript = new TextBlock(GameScreen2.taskScripts.getData(entry));
            GameScreen2.taskScripts.load();
        } catch (Exception e) {
        }
        parseScript();
    }


    /**
     * Each script entry starts with two digits giving the group type, followed by the text. Group
     * type 0 turns on portraitSliding, so the image 33 slide plays before input is taken.
     */
    private void parseScript() {
        pageLine = 0;
        entryOffset = 0;
        entryIndex = 0;
        // substring(2) drops the two-digit group prefix.
        entryText = dialogScript.getLine(entryOffset).substring(2);
        // lineLengths[0] holds the line count. lineLengths[1..n] hold the lengths of the lines in
        // order.
        lineLengths = TextUtil.wrap(entryText, 204, 1);
        entryLines = new String[lineLengths[0]];
        splitLines();
        groupType = Integer.parseInt(dialogScript.getLine(entryIndex).substring(0, 2));
        portraitSliding = groupType == 0;
        panelTicks = 0;
        portraitStep = 0;
    }

    

    private void drawText() {
        // Shows at most two wrapped lines starting at pageLine, 23 pixels apart.
        for (int i = 0; i < 2 && pageLine + i < lineLengths[0]; i++) {
            String line;
            // A line may end in "face" or "cart" plus two digits: a portrait or an animated marker.
            if ((line = entryLines[pageLine + i]).length() > 6) {
                if (line.substring(line.length() - 6, line.length() - 2).equals("face")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    Display.graphics.drawImage(GameScreen2.spriteFc.getImage(0 + Integer.parseInt(line.substring(line.length() - 2, line.length()))), 18 + Display.fontHeight * 5, 264, 20);
                    // A face line ends the page, so its portrait takes the place of any second
                    // line.
                    return;
                }
                if (line.substring(line.length() - 6, line.length() - 2).equals("cart")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    switch (Integer.parseInt(line.substring(line.length() - 2, line.length()))) {
                    case 0: 
                        // The marker follows an eight-frame loop around a point near 110, 280,
                        // moving one step per paint.
                        switch (cartFrame % 8) {
                        case 0: 
                            cartPosition[0] = 110;
                            cartPosition[1] = 270;
                            break;
                        case 1: 
                            cartPosition[0] = 115;
                            cartPosition[1] = 275;
                            break;
                        case 2: 
                            cartPosition[0] = 120;
                            cartPosition[1] = 280;
                            break;
                        case 3: 
                            cartPosition[0] = 115;
                            cartPosition[1] = 285;
                            break;
                        case 4: 
                            cartPosition[0] = 110;
                            cartPosition[1] = 290;
                            break;
                        case 5: 
                            cartPosition[0] = 105;
                            cartPosition[1] = 285;
                            break;
                        case 6: 
                            cartPosition[0] = 100;
                            cartPosition[1] = 280;
                            break;
                        case 7: 
                            cartPosition[0] = 105;
                            cartPosition[1] = 275;
                            break;
                        default:
                            
                            break;
                        }
                        Display.graphics.drawImage(GameScreen2.spriteUi.getImage(2), cartPosition[0], cartPosition[1], 20);
                        cartFrame++;
                        break;
                    default:
                        
                        break;
                    }
                    return;
                }
            }

            // Without flag 109 the pieces alternate between two fixed colours. With it, each '|'
            // is followed by a code letter that setColorByCode turns into a colour.
            if (GameScreen2.getFlag(109) == 0) {
                drawColoredText(line, 18, 264 + i * 23, "|", 1577229, 1537539, 20);
            } else {
                int color = 1577229;
                String sep = "|";
                int y = 264 + i * 23;
                int x = 18;
                String rest = line;
                int indexOf = rest.indexOf(sep);
                char code = ' ';
                while (indexOf >= 0) {
                    setColorByCode(color, code);
                    if (indexOf > 0) {
                        String piece = rest.substring(0, indexOf);
                        Display.graphics.drawString(piece, x, y, 20);
                        x += Display.font.stringWidth(piece);
                    }
                    // A '|' that ends the line (splitLines closes an open code with one) has no
                    // code after it.
                    if (indexOf + 1 >= rest.length()) {
                        rest = "";
                        break;
                    }
                    code = rest.substring(indexOf + 1, indexOf + 2).toCharArray()[0];
                    indexOf = (rest = rest.substring(indexOf + 2, rest.length())).indexOf(sep);
                }
                setColorByCode(color, code);
                Display.graphics.drawString(rest, x, y, 20);
            }
        }
    }
    

    private void splitLines() {
        int offset = 0;
        int length = entryText.length();
        // Line i starts after the lengths of lines 0 to i-1 and the last line runs to the end of
        // the text. With lineLengths {3,5,4,...} the lines are [0,5), [5,9) and [9,length).
        for (int i = 0; i < lineLengths[0]; i++) {
            if (i == 0) {
                offset = this.entryOffset;
            } else {
                offset += lineLengths[i];
            }
            int end;
            if (i + 1 >= lineLengths[0]) {
                end = length;
            } else {
                end = offset + lineLengths[i + 1];
            }
            this.entryLines[i] = entryText.substring(offset, end);
        }
        // An odd count of '|' means a colour code runs across the break: close it and reopen it on the next line.
        for (int i = 0; i < this.entryLines.length; i++) {
            String piece = this.entryLines[i];
            String sep = "|";
            int count = 0;
            // Counts the '|' characters in the line.
            for (int k = 0; piece.indexOf(sep, k) >= 0; k = piece.indexOf(sep, k) + 1) {
                count++;
            }
            if (count % 2 == 1) {
                StringBuffer buffer = new StringBuffer();
                this.entryLines[i] = buffer.append(this.entryLines[i]).append("|").toString();
                // The last line only gets the closing '|', because no following line exists to
                // reopen the code on.
                // With flag 109 the character after the last '|' is the open colour code, so it is
                // reopened too.
                if (i < this.entryLines.length - 1) {
                    int last = piece.lastIndexOf(sep);
                    this.entryLines[i + 1] = new StringBuffer().append("|").append(GameScreen2.getFlag(109) != 0 && last + 1 < piece.length() ? piece.substring(last + 1, last + 2) : "").append(this.entryLines[i + 1]).toString();
                }
            }
        }
    }

    

    /**
     * Pages two lines per confirm key. It returns true only when the last page of the last entry
     * is passed, and ignores keys while the intro runs or portraitSliding is set.
     */
    private boolean advanceLine() {
        // Keys count only once the panel is ready and the portrait has stopped.
        if (panelTicks >= 11 && !portraitSliding) {
            switch (Display.keyCode) {
            case -6: 
            case -5: 
            case 53: 
                // Line lengths start at index 1 of lineLengths, so the two lines just shown are at
                // pageLine + 1 and pageLine + 2.
                for (int k = 1; k <= 2; k++) {
                    if (pageLine + k < lineLengths[0]) {
                        entryOffset += lineLengths[pageLine + k];
                    }
                }
                pageLine += 2;
                // All lines of this entry have been shown, so the next entry is loaded, or true is
                // returned after the last one.
                if (pageLine >= lineLengths[0]) {
                    entryIndex++;
                    if (entryIndex < dialogScript.lineCount) {
                        // Later entries reset the text and group type but not panelTicks or portraitSliding,
                        // so the intro does not replay.
                        entryText = dialogScript.getLine(entryIndex).substring(2);
                        groupType = Integer.parseInt(dialogScript.getLine(entryIndex).substring(0, 2));
                        entryOffset = 0;
                        lineLengths = TextUtil.wrap(entryText, 204, 1);
                        pageLine = 0;
                        entryLines = new String[lineLengths[0]];
                        splitLines();
                        break;
                    }
                    return true;
                } else {
                    
                    break;
                }
            default:
                
                break;
            }
            return false;
        }
        return false;
    }
    

    /**
     * Searches only the first unitCount units and returns the first match, or -1.
     */
    public final int findUnitIndex(int typeId) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].typeId == typeId) {
                return i;
            }
        }
        return -1;
    }

    public static int findNpcIndex(int id) {
        // Returns the first of the npcCount NPCs whose attackTimer equals id, or -1.
        for (int i = 0; i < GameScreen2.npcCount; i++) {
            if (GameScreen2.npcList[i].attackTimer == id) {
                return i;
            }
        }
        return -1;
    }
    

    public final void onReward(byte kind, byte id, boolean flag) {
        // Adds the item and shows its name by kind. Then, like every notify method below, it opens
        // a message state and disables the script loader.
        BagStore.setItemSlot(kind, id, flag);
        switch (kind) {
        case 11: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(WeaponSlots.weaponNames[id]).toString());
            break;
        case 12: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(EquipSets.names[id]).toString());
            break;
        case 13: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(ShoeCatalog.shoeNames[id]).toString());
            break;
        case 14: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(ItemSlots.itemNames[id]).toString());
            break;
        default:
            
            break;
        }
        requestState(41);
        scriptLoader.disable();
    }

    public final void addSilver(int amount) {
        // Adds amount to money without any upper cap.
        player.money += amount;
        GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|\u94f6\u5b50").append(amount).append("\u4e24").toString());
        requestState(41);
        scriptLoader.disable();
    }

	public final void notifyObtained(byte itemId) {
		// Only ids 4 to 7 and 21 to 26 set a message. Other ids are added without a new message,
		// but state 41 still opens.
		BagStore.addItem(itemId);

		if (itemId >= 4 && itemId <= 7) {
			GameScreen2.setMessage("\u5f97\u5230|" + ItemCatalog.itemNames[itemId - 1]);
		} else if (itemId >= 21 && itemId <= 26) {
			GameScreen2.setMessage("\u5f97\u5230|" + MaterialCatalog.materialNames[itemId - 21]);
		}

		requestState(41);
		scriptLoader.disable();
	}

	public final void notifyObtainedWithCount(byte itemId, int n) {
		// The name comes from the catalogue at itemId - 1, followed by X and the count.
		BagStore.addCount(itemId, n);

		GameScreen2.setMessage("\u5f97\u5230|" + ItemCatalog.itemNames[itemId - 1] + "X" + n);
		requestState(41);
		scriptLoader.disable();
	}

	public final void notifyObtainedTreasure(byte slot) {
		GearSets.obtainSlot(slot);
		GameScreen2.setMessage("\u5f97\u5230|" + GearSets.setNames[slot]);
		requestState(41);
		scriptLoader.disable();
	}

	public final void notifyExperience(int amount) {
		player.gainExp(amount);
		GameScreen2.setMessage("\u5f97\u5230\u7ecf\u9a8c|" + amount);
		requestState(41);
		scriptLoader.disable();
	}

	public final void notifySceneOpened(int sceneIdx) {
		// Sets the scene's flag to 2 and names it in the message. Scene 0 uses label 9 and scene 1
		// label 6.
		int labelIndex = -1;
		GameScreen2.setFlag(Tables.sceneFlags[sceneIdx], 2);
		switch (sceneIdx) {
			case 0:
				labelIndex = 9;
				break;
			case 1:
				labelIndex = 6;
				break;
		}
		GameScreen2.setMessage("\u573a\u666f|" + Tables.labels[labelIndex] + "|\u5df2\u5f00\u653e");
		requestState(42);
		scriptLoader.disable();
	}

	public final void notifyMainTaskUpdated() {
		// Shows the main-task update message in state 42.
		GameScreen2.setMessage("|\u4e3b\u7ebf|\u4efb\u52a1\u66f4\u65b0");
		requestState(42);
		scriptLoader.disable();
	}

	public final void notifyLost(byte itemId) {
		// Removes the material and names it from the material table at itemId - 21.
		BagStore.removeItem(itemId);
		GameScreen2.setMessage("\u5931\u53bb|" + MaterialCatalog.materialNames[itemId - 21]);
		requestState(42);
		scriptLoader.disable();
	}

	public final void showDialog() {
		// Creates a BossEnemy at world point 204, 395, with 3 as its last argument.
		new BossEnemy(this, 204, 395, (byte) 3);
	}

	public final void openBossGate() {
		// Sets event 22 to state 2 and changes map object 0.
		map.setEventState(22, 2);
		map.setObject(0, 42, 0);
	}

	public static void reportLevelFlag() {
		// Flag 107 becomes 1 once the bag size reaches 100, and continueScript reads this flag.
		GameScreen2.setFlag(107, BagStore.bagSize >= 100 ? 1 : 0);
	}

	public static void saveFlags() {
		// Each flag is stored at its own record offset, then the record is flushed.
		Display.writeRecord((showHelp ? 1 : 0), 112961, 0);
		Display.writeRecord((showMenu ? 1 : 0), 112977, 0);
		Display.writeRecord((expBoostUnlocked ? 1 : 0), 112993, 0);
		Display.writeRecord((bossDefeated ? 1 : 0), 113009, 0);
		Display.writeRecord((eventSeen ? 1 : 0), 113025, 0);
		Display.writeRecord((bossDefeated2 ? 1 : 0), 113041, 0);
		Display.writeRecord((chestOpened ? 1 : 0), 113057, 0);
		Display.writeRecord((doorOpened ? 1 : 0), 113073, 0);
		Display.writeRecord((bossDefeated3 ? 1 : 0), 113089, 0);
		Display.writeRecord((attrReassignUnlocked ? 1 : 0), 113105, 0);
		Display.writeRecord((endingSeen ? 1 : 0), 113121, 0);
		Display.flushSave();
	}

	/**
	 * True in state 29 when the HUD message ends with the given suffix, or when the bag holds at
	 * least 10 while showHelp is still false.
	 */
	public static boolean isReadyToAdvance() {
		// GameScreen2.message must not be null when this runs in state 29.
		if (state == 29 && GameScreen2.message.endsWith("\u5df2\u6ee1")) {
			return true;
		}
		if (BagStore.bagSize >= 10 && !showHelp) {
			return true;
		}
		return false;
	}

	public static void expandInventory() {
		// Sets showHelp, which saveFlags stores and isReadyToAdvance checks.
		showHelp = true;
	}

	public static void resetProgress() {
		// Sets the level to 30 and refills hp and mana for that level. Experience toward the next
		// level restarts at 0.
		player.level = 30;
		player.hp = CombatCalc.getMaxHp(player);
		player.mana = CombatCalc.getMaxMp(player);
		player.experience = 0;
	}

	/**
	 * Level is capped at 60. For example, at level 58 with amount 5, amount becomes 2, level
	 * becomes 60, exp rises by 8 and skillPoints by 2. At 60 or above, nothing changes.
	 */
	public static void addProgress(int amount) {
		if (player.level >= 60) {
			return;
		} else if (player.level + amount > 60) {
			amount = 60 - player.level;
		}
		player.level += amount;
		player.hp = CombatCalc.getMaxHp(player);
		player.mana = CombatCalc.getMaxMp(player);
		player.exp += amount * 4;
		player.skillPoints += amount;
	}

	public static void addGold(int amount) {
		// Adds amount to money without any cap, like addSilver but with no message.
		player.money += amount;
	}
}
