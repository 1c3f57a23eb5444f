/*
 * Runs the game's screen state machine on MIDP graphics. Each paintScreen call switches on
 * currentScreen to do one of several things: draw the animated title intro, the main menu, the
 * help pages, the volume panel, the loading screen or the save-slot picker, or drive the in-game
 * GameScreen through its input, update, draw and script steps. Screen changes are stored by
 * queueScreen in pendingScreen and applied by changeScreen, which tears down the screen being left
 * and prepares the one being entered. initState loads resources in three stages chosen by step /
 * 10. A slide-bar dialog (openBox, handleMenuKey, confirmSelection) keeps its state in static
 * fields, and when it closes it turns the highlighted row into the next in-game state. The class
 * also builds the per-area lists of enemies, NPCs, units and chests, and shows purchase prompts
 * through a PurchasePage.
 */
package game.ui;

import app.audio.Display;
import app.core.audio.LinkOpener;
import app.audio.PurchasePage;
import app.audio.SoundPlayer;
import app.core.audio.TextBlock;
import app.codes.AnimationSheet;
import app.codes.ImageLoader;
import app.codes.TileMap;
import app.core.events.ScreenHandler;
import app.render.SpriteDrawer;
import app.core.res.PaletteSet;
import app.core.res.ResourceSet;
import game.BagStore;
import game.BossEnemy;
import game.CombatCalc;
import game.CreatureTable;
import game.Enemy;
import game.EquipSets;
import game.GearSets;
import game.Hero;
import game.Chest;
import game.ItemCatalog;
import game.ItemSlots;
import game.ShoeCatalog;
import game.SpellBook;
import game.Sprite;
import game.Tables;
import game.Unit;
import game.UnlockRules;
import game.WeaponSlots;
import calrevo.ScriptRunner;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the title intro (0), main menu (2), help (3), in-game (6), loading (8), the volume
 * panel (9), save loading (10), save-slot picker (11), empty-slot dialog (12) and exit (100). A
 * screen switch is requested with queueScreen and takes effect only when changeScreen runs.
 */
public final class GameScreen2 implements ScreenHandler {
   /**
    * Appended to the end of every purchase prompt text built in showItemPrompt.
    */
   private String serviceHotline = "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000";
   /**
    * Created once in initState stage 2. runPurchasePage skips drawing while it is null, but
    * showItemPrompt calls it directly, so prompts need stage 2 to have run first.
    */
   private PurchasePage purchasePage = null;
   /**
    * Cleared on each applied screen switch, started again once the new screen is set up, and
    * painted last in every paintScreen call, so it draws over every screen.
    */
   private DoorSlots doorSlots;
   /**
    * Index of the screen paintScreen draws. It is -1 after construction until changeScreen applies
    * the first queued screen. showItemPrompt also writes its prompt id here.
    */
   public static int currentScreen;
   /**
    * A value of -1 means no switch is waiting. changeScreen moves any value of 0 or more into
    * currentScreen and sets this back to -1.
    */
   private static int pendingScreen = -1;
   /**
    * Screen left by the last applied switch. The help and volume panels return to it on key -7,
    * which is how both can be opened from the menu and still go back to it.
    */
   static int previousScreen = -1;
   /**
    * Frame counter shared by several screens and reset to 0 on every switch. It drives the title
    * prompt blink, the loading-screen timeline from 0 to 27, and the menu backdrop blink, which
    * increments it in drawMenuList.
    */
   public static int animTick;
   /**
    * Cycles 0 to 4 on the help screen, where half of it (0 to 2 pixels) nudges the two side arrows
    * in and out.
    */
   public static int bounceOffset;
   /**
    * Highlighted main menu row, 0 to 6. Moving past either end wraps through Display.wrapIncrement
    * and Display.wrapDecrement.
    */
   private int menuIndex;
   /**
    * In-game screen, created lazily in initState stage 0 or 2. Almost every static helper here
    * dereferences it, so they all need initState to have run.
    */
   public static GameScreen game;
   /**
    * Status, notice, tips and intro blocks are parsed in initState stage 0 from textData entries
    * 0, 1, 20 and 2.
    */
   public static TextBlock statusText;
   public static TextBlock mainTaskText;
   public static TextBlock sideTaskText;
   public static TextBlock noticeText;
   public static TextBlock tipsText;
   public static TextBlock introText;
   /**
    * The 14 help pages. They are built from textData entries 3 to 16 when screen 3 is entered, and
    * set back to null when screen 3 is left.
    */
   private static TextBlock[] helpTexts;
   /**
    * Resource sets created in initState stage 0. The loading screen unloads fp, title, esp, ui,
    * ic, si and fc at tick 20, and changeScreen unloads spriteTitle when the menu leads to any
    * screen other than help or volume.
    */
   public static ResourceSet spriteFp;
   public static ResourceSet spriteTitle;
   public static ResourceSet textData;
   public static ResourceSet spriteSd;
   public static ResourceSet spriteEsp;
   public static ResourceSet spriteUi;
   public static ResourceSet spriteIc;
   public static ResourceSet spriteSi;
   public static ResourceSet dialogScripts;
   public static ResourceSet spriteFc;
   public static ResourceSet sayScripts;
   public static ResourceSet taskScripts;
   /**
    * Sound players created in initState stage 1. The title and country players are built inside
    * try blocks, so a failure there leaves them at their previous value, which is null on the
    * first load.
    */
   public static SoundPlayer chooseSound;
   private static SoundPlayer countrySound;
   private static SoundPlayer titleSound;
   public static SoundPlayer okSound;
   public static SoundPlayer attackSound;
   public static SoundPlayer magicSound;
   private static SoundPlayer country2Sound;
   /**
    * queueScreen sets this to true. changeScreen skips its teardown and setup only when it finds
    * this false.
    */
   private static boolean firstRun = true;
   /**
    * These are mutable: resetGameData and endTutorial overwrite tutorialStep and pushTarget.
    */
   public static int tutorialStep = 0;
   /**
    * Tutorial stage numbers 1 to 5. Like tutorialStep, they are plain static ints rather than
    * constants.
    */
   public static int stepAttack = 1;
   public static int stepPush = 2;
   public static int stepBackstab = 3;
   public static int stepSkill = 4;
   public static int stepDone = 5;
   /**
    * Target of the tutorial push step. -1 means none. resetGameData sets this to -1 and puts
    * pushTimer, tutorialKills and skillUses back to 0.
    */
   public static int pushTarget = -1;
   public static int pushTimer = 0;
   public static int tutorialKills = 0;
   public static int skillUses = 0;
   /**
    * Frames spent on screen 10. Step 1 restores the save, and the counter goes back to 0 once the
    * saved scene is entered or a new game is started instead.
    */
   private int loadStep;
   /**
    * Set when a save is restored on screen 10. enterScene uses it once: it writes 1 to register 19
    * for that entry and 0 for every later one.
    */
   private boolean freshLoad;
   /**
    * X positions for title image 33 during slide poses 0 to 3. Each pose is held for two frames
    * because the pose is slideFrame / 2. Poses 4 and 5 then use introHeroX and introGroundX.
    */
   private static int[] introSweepX = {-87, 43, 74, 109};
   private static int[] introHeroX = {82, 54};
   private static int[] introGroundX = {48, 17};
   /**
    * Title intro flags. showBottom turns on after introFrame 5, showSlide at introFrame 12,
    * showLogo once slideFrame reaches 12, flashing once logoFrame reaches 18, introDone at
    * flashFrame 20, and started on the first key press after that.
    */
   private boolean introDone;
   private boolean showBottom;
   private boolean showSlide;
   private boolean showLogo;
   private boolean flashing;
   private boolean flashNow;
   private boolean started;
   /**
    * Frame counters for the intro parts. Each one advances only while its own flag is set.
    */
   private int introFrame;
   private int slideFrame;
   private int logoFrame;
   private int flashFrame;
   /**
    * Counts frames after the player presses a key on the finished intro. It drives the logo lift,
    * the bottom image shift, the slide-out and the rising menu, which hands over to screen 2 at
    * exitFrame 12.
    */
   private int exitFrame;
   /**
    * Scratch image offset for the menu row being drawn. It is rewritten for every row, so its
    * value carries no meaning between calls.
    */
   private int menuImageIndex;
   /**
    * Current help page (0 to 13), the 7-line screen shown within it, and that page's screen count
    * from updateHelpPageCount.
    */
   private int helpPage;
   private int helpScroll;
   private int helpPageCount;
   /**
    * Volume level 0 to 2, which setVolume maps to Display.volume 0, 40 or 80. It also places the
    * level marker at x 122, 136 or 150.
    */
   int volumeIndex;
   /**
    * Set when the menu highlight moves. It blocks menu input until drawMenuList has played its
    * two-frame blink and cleared it.
    */
   private boolean menuMoving;
   /**
    * Blink phase 0 or 1 while menuMoving. It returns to 0 when the blink ends.
    */
   private int blinkFrame;
   private int previousMenuIndex;
   /**
    * Slides the menu backdrop between 0 (main menu) and 4 (help or volume panel), one step per
    * drawMenuList call. panelMoving stays true until the end value is reached, and both panels
    * ignore keys while it is set.
    */
   int panelOffset;
   private boolean panelMoving = true;
   /**
    * Set to 1 for rows at or past 2 and at or past 3. Subtracting them skips the two image numbers
    * that rows 2 and 3 would otherwise take, since those rows use images 40 and 7.
    */
   private int skipTwo;
   private int skipThree;
   // Positions of the walking figure on the loading screen
   private static int[][] loadingPath = {{81, 111}, {110, 122}, {120, 154}, {107, 180}, {81, 190}, {54, 181}, {41, 153},
         {52, 122}};
   /**
    * The runtime array type is Enemy[]. Storing any Sprite that is not an Enemy therefore throws
    * ArrayStoreException. addNpc fills the slots in order from npcCount.
    */
   public static Sprite[] npcList = new Enemy[10];
   public static int npcCount;
   /**
    * Five slots. loadChests fills one slot per chest whose area matches the current area, so
    * no area may match more than five.
    */
   public static Chest[] chests = new Chest[5];
   /**
    * Number of filled slots at the front of chests.
    */
   public static int chestCount;
   /**
    * Filled by the assignment inside the paletteLimit initializer, so it is set as soon as the
    * class initializes.
    */
   public static PaletteSet[] palettes;
   /**
    * Initializing this constant also assigns palettes as a side effect of the assignment
    * expression. The constant holds the table length minus four, so the last four entries fall at
    * or past this limit.
    */
   public static final int paletteLimit = (GameScreen2.palettes = new PaletteSet[]{new PaletteSet(new int[]{4346969, 6847876, 10597563, 16627968},
         new int[]{5140777, 7908671, 16627968, 11588745}),
         new PaletteSet(new int[]{8522499, 10422784, 15216675, 16733256},
         new int[]{2057219, 2523395, 5100824, 7336764}),
         new PaletteSet(new int[]{10778122, 11838859}, new int[]{8238402, 10406509}),
         new PaletteSet(new int[]{3089166, 5324321, 7164971, 10778122, 6717131, 11838859},
         new int[]{1977360, 3756574, 5140777, 6717131, 8238402, 10406509}),
         new PaletteSet(new int[]{395547, 1383228, 3089166, 2569051, 5321499, 3887513, 7164971, 6717131, 12222721,
         12883529, 12231035},
         new int[]{395547, 1447193, 1383228, 2893874, 2569051, 3683392, 4406603, 3887513, 6445936, 6717131, 10524337}),
         new PaletteSet(6277375, 9994424),
         new PaletteSet(new int[]{3089166, 7164971, 5321499, 12231035, 12222721, 15132390, 12883529},
         new int[]{395291, 6388353, 4873308, 12832981, 6588056, 16120831, 10269884}),
         new PaletteSet(new int[]{5321499, 12883529, 3088410, 13942114, 10422784, 16775864, 16581377},
         new int[]{4873308, 10269884, 3620670, 11715536, 38047, 16120831, 129789}),
         new PaletteSet(new int[]{5321499, 12222721, 12231035, 15132390},
         new int[]{4873308, 10269884, 12222721, 16120831}),
         new PaletteSet(new int[]{3089166, 395547, 7164971, 5321499, 12231035, 12222721, 15132390, 12883529},
         new int[]{2166272, 2166272, 14834176, 10961408, 16761241, 16606464, 16120831, 16751450}),
         new PaletteSet(new int[]{5321499, 12883529, 3088410, 13942114, 10422784, 16775864, 16581377},
         new int[]{10961408, 16751450, 7812619, 16757891, 38047, 16120831, 129789}),
         new PaletteSet(new int[]{5321499, 12222721, 12231035, 15132390},
         new int[]{10961408, 16606464, 16761241, 16120831}),
         new PaletteSet(new int[]{395547, 4873308, 9743019, 11715536, 10269884},
         new int[]{2166272, 10961408, 16747840, 16757891, 16751450}),
         new PaletteSet(new int[]{1610416, 5820648, 4108495, 28311, 3562916, 5607348, 9630463},
         new int[]{14053120, 16641329, 16233224, 11555077, 11229440, 13286695, 16708753}),
         new PaletteSet(new int[]{3158064, 16045733}, new int[]{16045733, 3158064}),
         new PaletteSet(14532493, 16771194),
         new PaletteSet(new int[]{2566678, 6186072, 4146491, 11319716},
         new int[]{1383971, 5267818, 3490122, 10006468}),
         new PaletteSet(new int[]{2566678, 4146491, 6186072, 11319716, 1842704, 2264334, 2764582, 4277564, 12905821},
         new int[]{1383971, 3490122, 5267818, 10006468, 593940, 2264334, 1186335, 1449508, 12905821}),
         new PaletteSet(new int[]{2566678, 4146491, 6186072, 11319716, 2264334, 12905821},
         new int[]{1383971, 3490122, 5267818, 10006468, 2264334, 12905821}),
         new PaletteSet(new int[]{1579277, 2303520, 3488305, 6713186, 4277564},
         new int[]{593940, 1383971, 2831678, 5924725, 3490122}),
         new PaletteSet(new int[]{5125153, 3875350, 7098417}, new int[]{8616313, 6972259, 16777215}),
         new PaletteSet(15725820), new PaletteSet(16707840), new PaletteSet(16777215),
         new PaletteSet(new int[]{16777071, 14548992, 16764418, 16747776, 16728576},
         new int[]{12972030, 3098009, 11202558, 5990554, 5990554}),
         new PaletteSet(new int[]{16740864, 16777071, 16728576}, new int[]{3711208, 9500920, 4749552}),
         new PaletteSet(new int[]{16740864, 16777071, 16728576}, new int[]{4888607, 12442196, 3298327}),
         new PaletteSet(new int[]{7249076, 11325661, 11397115, 7581121, 16777215, 8569561, 9956351, 9614014},
         new int[]{11839854, 14537388, 16509101, 12693107, 16777215, 14271618, 16768919, 12498066}),
         new PaletteSet(new int[]{16773376, 15554560, 12799757}, new int[]{10027007, 5427451, 4206519}),
         new PaletteSet(new int[]{16773376, 16758784, 15554560}, new int[]{7855615, 10027007, 3158264}),
         new PaletteSet(new int[]{13189464, 10559266, 14696287, 11549484, 5246481, 7217703, 15879023},
         new int[]{6963657, 5840801, 8732894, 6432688, 2756176, 4203118, 10901483}),
         new PaletteSet(new int[]{10838278, 15445512, 16106541, 16765440, 14122504, 16767797},
         new int[]{7866021, 13568235, 14757365, 16187647, 10225879, 16332287}),
         new PaletteSet(new int[]{9641822, 16585351, 16742873}, new int[]{6168467, 10162941, 11172351}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930, 15840588},
         new int[]{4529842, 4921047, 10033383, 13048039, 13271788, 10705889}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376},
         new int[]{16146659, 16284403, 16364533, 16502006}),
         new PaletteSet(new int[]{4460551, 5246481, 6755093, 16579317, 15351869, 16221369, 12069422, 14672061,
         15083050, 11905411, 13199199, 10559266, 9578789, 11180206, 7166801},
         new int[]{7481761, 4922475, 3344450, 16184054, 3410496, 3412300, 11047334, 11159779, 3280718, 9776605,
         9130142, 9794030, 15187402, 10590963, 13475501}),
         new PaletteSet(new int[]{16216564, 16147186, 16214771, 16355830, 16502006, 16286196, 16284403, 16360436,
         16364276, 16146931, 16354037, 16358134, 16146668, 16285922, 16146915},
         new int[]{10516977, 10649329, 10187248, 12098548, 11241458, 14799353, 12954613, 10252785, 11834868,
         12494069, 13679350, 13350134, 14008567, 14404088, 15128826}),
         new PaletteSet(new int[]{12799757, 15554560, 16773376, 16758784, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new PaletteSet(new int[]{12799757, 15554560, 16773376, 16758784, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new PaletteSet(new int[]{661882, 1002450, 2133482, 4766975, 6219519},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new PaletteSet(new int[]{661882, 1002450, 2133482, 6219519, 4766975, 7413994, 10115326},
         new int[]{5441903, 7409344, 10171846, 13860342, 11225300, 12205539, 13856245}),
         new PaletteSet(new int[]{661882, 1002450, 2133482, 6219519, 4766975, 7413994, 10115326},
         new int[]{1470739, 4244254, 8051248, 13562474, 11071574, 3201669, 6681002}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376},
         new int[]{1470739, 4244254, 8051248, 13562474}),
         new PaletteSet(new int[]{15554560, 12799757, 16773376, 16758784},
         new int[]{1470739, 13562474, 8051248, 4244254}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new PaletteSet(new int[]{3156237, 1380615, 2495496, 4078357, 6447406, 4409886, 4173605},
         new int[]{4594945, 2426880, 3935488, 5582085, 7884819, 5913096, 6068495}),
         new PaletteSet(new int[]{1967879, 3418124, 2431755, 4203282, 4867869, 3153675, 3287309, 6578474, 3220747,
         1709319, 3878932, 8946247, 4804640, 4669208, 5326382},
         new int[]{3277568, 4922625, 3805441, 5708292, 6371337, 4593153, 4791553, 7950351, 4725249, 2886656, 5448709,
         10055972, 6307593, 6172934, 6895632}),
         new PaletteSet(new int[]{1444871, 1509127, 3221771, 2167815, 2957067, 5985829, 2692874, 6182436, 4208915,
         1181703, 3748111, 3089162, 4866584, 4735256, 8286782, 8419138, 7235121, 5657122, 9274191, 9274191, 11115628},
         new int[]{2557440, 2687488, 4726273, 3542016, 4462081, 7489037, 4132353, 7620109, 5712644, 2163200, 5317635,
         4593921, 6370310, 6238982, 9527581, 9660192, 8606996, 7160331, 8606996, 7160331, 10318633, 6698760,
         11832642}),
         new PaletteSet(new int[]{986119, 853767, 2431755, 1115911, 2627850, 3154443, 1970951, 11577201, 3946772,
         3617299, 3286794, 4934684, 11445615, 4143380, 4934940, 7237176, 6974772, 5064733, 3153419, 3550733, 6968353},
         new int[]{1770752, 1507584, 3805441, 2097408, 4067329, 4593409, 3279616, 12163142, 5516293, 5121284,
         4791297, 6438152, 12097093, 5647109, 6438408, 8608792, 8412182, 6633737, 4592897, 5055234, 8340748}),
         new PaletteSet(new int[]{1579271, 2363399, 986631, 1640199, 3552528, 6380330, 3802887, 4801304, 2433032,
         2894091, 3550479, 2959630, 1151019, 3812366, 5426448},
         new int[]{2756352, 3737856, 1771008, 2884096, 5056515, 7817999, 5309697, 6305030, 3806720, 4398337, 5054979,
         4464130, 2587152, 5382403, 7321098}),
         new PaletteSet(new int[]{14153003, 613941, 1151019, 1216810, 613938, 5491730, 1151530, 14022187, 5622802,
         1216553},
         new int[]{13885720, 1395475, 2587152, 2653199, 1395472, 7320842, 2587919, 13689368, 7451914, 2652687}),
         new PaletteSet(new int[]{1312265, 8275997, 14394401, 11822889, 16571743, 16773036, 2559507, 6162954, 5432039,
         3434155, 3842022, 11729661},
         new int[]{2559507, 3024419, 5986387, 8813922, 9866868, 14208946, 2040326, 6162954, 5432039, 3434155,
         3842022, 11729661}),
         new PaletteSet(new int[]{3343107, 6162954, 8265245, 10597563, 4346969, 3088908},
         new int[]{2040326, 3088908, 5067552, 12104098, 8682087, 4346969}),
         new PaletteSet(new int[]{6162954, 8265245, 6847876, 10597563},
         new int[]{3088908, 5067552, 8682087, 12104098}),
         new PaletteSet(new int[]{3343107, 6162954, 11822889, 14394401, 8080141, 11807529, 8265245, 15907382,
         14373921, 16554335, 16773036, 3809554, 8275997, 16571743, 12943897, 4327175},
         new int[]{1771776, 10387565, 11441278, 5584676, 14011316, 7163450, 3809554, 14009780, 7164985, 12759703,
         11443326, 10389357, 7954502, 15788767, 10521196, 3875347}),
         new PaletteSet(new int[]{3024419, 3683632, 6824960, 4533002, 8813922, 4802113, 13980167, 13947072, 8542222,
         10645027},
         new int[]{2496261, 3936768, 3024419, 12135939, 7487762, 5386759, 4802113, 3218951, 6642757, 6905928}),
         new PaletteSet(new int[]{3343107, 6162954, 8265245}, new int[]{2040326, 3088908, 5067552}),
         new PaletteSet(new int[]{3343107, 6162954, 8265245}, new int[]{3024419, 3683632, 5067552}),
         new PaletteSet(7098417, 13738070),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{1470739, 4244254, 8051248, 11071574, 13562474}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{16146659, 16284403, 16364533, 16502006, 16443128}),
         new PaletteSet(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{4529842, 4921047, 10033383, 13048039, 13271788}), new PaletteSet(3158064, 16711680),
         new PaletteSet(new int[]{5344894, 1792073, 1392181, 1392437, 4291950, 1792073, 5410431},
         new int[]{11308082, 7558656, 5390336, 5521408, 10190115, 7558656, 11308596}),
         new PaletteSet(new int[]{5344894, 1792073, 1392181, 1392437, 4291950, 1792073, 5410431},
         new int[]{8935268, 5382445, 3807520, 3873057, 7817043, 5382445, 8935524}),
         new PaletteSet(new int[]{1346659, 601390, 546360, 4045969}, new int[]{10512640, 3421697, 6175232, 14129442}),
         new PaletteSet(new int[]{3041502, 3729663}, new int[]{12010761, 14411679}),
         new PaletteSet(new int[]{10559266, 16770878}, new int[]{1002450, 6219519}),
         new PaletteSet(new int[]{10559266, 16770878}, new int[]{1470739, 16770878}),
         new PaletteSet(new int[]{12953, 7523583}, new int[]{10027017, 16187250}),
         new PaletteSet(new int[]{10559266, 16770878}, new int[]{15083050, 16770878}),
         new PaletteSet(new int[]{10559266, 16770878}, new int[]{4791916, 14290928}),
         new PaletteSet(new int[]{46847, 58879, 6749183, 12254719}, new int[]{15307059, 15320371, 16249169, 16776348}),
         new PaletteSet(new int[]{33023, 46847, 58879}, new int[]{14435355, 15307059, 15320371}),
         new PaletteSet(new int[]{18131, 33023, 46847, 60159}, new int[]{12653061, 14435355, 15307059, 16249169}),
         new PaletteSet(new int[]{27135, 5962751}, new int[]{15034153, 16249169}),
         new PaletteSet(new int[]{1392437, 4291950, 1792073, 5410431}, new int[]{4936003, 7897452, 5792076, 8884347}),
         new PaletteSet(new int[]{1833203, 1882615, 5620731, 3768052, 12975612},
         new int[]{16304128, 16269312, 16287744, 14155776, 16514355}),
         new PaletteSet(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
         new PaletteSet(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
         new PaletteSet(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
         new PaletteSet(new int[]{10812, 4892}, new int[]{10812, 4892})}).length - 4;
   /**
    * 0 while the slide bar opens, 2 while it is fully open, and 1 while it closes. openBox moves
    * through these states, and confirmSelection is the usual way from 2 to 1.
    */
   private static byte dialogState;
   /**
    * Frames the bar has been fully open. confirmSelection and getSelectedOr ignore keys until this
    * passes 1, and auto-close fires once it passes 20.
    */
   public static int dialogTimer;
   /**
    * Current half-height of the slide bar in pixels. It grows or shrinks by 10 per frame inside
    * drawSlideBar.
    */
   private static int dialogHeight;
   /**
    * Text shown by state 15 and other message states. Many dialog actions in openBox set it just
    * before requesting those states.
    */
   public static String message;
   /**
    * Set when the shop's bag-full check (state 29) shows the expand prompt. The next entry into
    * screen 6 requests state 27 and clears it, so the shop reopens after the prompt.
    */
   private boolean reopenShop;
   /**
    * Highlighted dialog row, starting at 0. It becomes -1 when the dialog is cancelled with key
    * -7, and it is reset to 0 each time a dialog finishes closing.
    */
   private static int dialogChoice;

   /**
    * The ScreenHandler event callback has an empty body, so no events are handled here.
    */
   public final void onEvent(int event) {
   }

   /**
    * Writes promptId into currentScreen before matching it. While ids 21 to 31 are current,
    * paintScreen matches none of its cases, so only doorSlots paints. Those ids pass their text to
    * purchasePage and return true. Any other id returns false, but currentScreen has already been
    * overwritten.
    */
   public final boolean showItemPrompt(int promptId) {
      currentScreen = promptId;
      // Each matched case builds a fixed prompt text with serviceHotline appended.
      String text = "";
      int matched = 0;
      switch (currentScreen) {
      case 21:
         text = "\u60a8\u7684\u9053\u5177\u680f\u53c8\u6ee1\u4e86\uff0c\u56de\u6751\u53d8\u5356\u9053\u5177\u8def\u7a0b\u9065\u8fdc\uff0c\u6254\u6389\u53c8\u592a\u8fc7\u53ef\u60dc\uff0c\u8fd8\u662f\u8d76\u5feb\u5f00\u901a\u9053\u5177\u680f\u6269\u5145\u529f\u80fd\u5427\uff0c\u8fd9\u5c06\u589e\u52a0\u60a8\u6574\u657410\u500d\u7684\u9053\u5177\u680f\u6570\u91cf\uff0c\u8ba9\u60a8\u4e0d\u518d\u4e3a\u6574\u7406\u9053\u5177\u800c\u53d1\u6101\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5b9e\u73b0\u6b64\u529f\u80fd\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 22:
         text = "\u7acb\u5373\u5f00\u542f\u201c\u56db\u500d\u6389\u5b9d\u201d\u529f\u80fd\uff0c\u63d0\u5347\u5404\u7c7b\u7269\u54c1\u7684\u6389\u843d\u51e0\u7387\uff0c\u540c\u65f6\u4e5f\u8ba9\u60a8\u7684\u9876\u7ea7\u88c5\u5907\u83b7\u53d6\u51e0\u7387\u8d85\u7ea7\u63d0\u5347\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u63d0\u5347\u56db\u500d\u6389\u5b9d\u51e0\u7387\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 23:
         text = "\u60a8\u8fd8\u5728\u4e3a\u7f13\u6162\u7684\u5347\u7ea7\u901f\u5ea6\u53d1\u6101\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u56db\u500d\u7ecf\u9a8c\u201d\u5427\uff0c\u6c38\u4e45\u63d0\u5347\u56db\u500d\u6218\u6597\u7ecf\u9a8c\uff0c\u5f3a\u529b\u52a0\u5feb\u60a8\u7684\u5347\u7ea7\u901f\u5ea6\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u63d0\u5347\u56db\u500d\u6218\u6597\u7ecf\u9a8c\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 24:
         text = "\u60a8\u8fd8\u5728\u4e3a\u6253\u602a\u4e2d\u7a81\u7136\u7684\u836f\u54c1\u8017\u5c3d\u95ee\u9898\u800c\u70e6\u607c\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u6cd5\u74f6\u8840\u74f6\u65e0\u9650\u201d\u5427\uff0c\u53ea\u9700\u652f\u4ed82\u5143\uff0c\u5373\u53ef\u6c38\u4e45\u6027\u62e5\u6709\u65e0\u9650\u91cf\u8840\u74f6\u548c\u6cd5\u74f6\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 25:
         text = "\u5982\u679c\u60a8\u5728\u6218\u6597\u4e2d\u662f\u504f\u597d\u6cd5\u672f\u653b\u51fb\u7684\u73a9\u5bb6\uff0c\u4f55\u4e0d\u5f00\u542f\u201c\u77ac\u95f4\u65bd\u6cd5\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u7684\u6cd5\u672f\u653b\u51fb\u65e0\u9700\u7b49\u5f85\u51b7\u5374\u65f6\u95f4\uff0c\u4ece\u800c\u66f4\u52a0\u6d41\u7545\u81ea\u5982\u7684\u6218\u6597\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5f00\u542f\u201c\u77ac\u95f4\u65bd\u6cd5\u201d\u529f\u80fd\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 26:
         text = "\u7acb\u523b\u5f00\u542f\u5373\u65f6\u5b58\u6863\u529f\u80fd\uff0c\u8ba9\u60a8\u4e0d\u518d\u4e3a\u5bfb\u627e\u91ce\u5916\u8bb0\u5f55\u70b9\u800c\u53d1\u6101\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5b9e\u73b0\u6b64\u5373\u65f6\u5b58\u6863\u529f\u80fd\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 27:
         text = "\u60a8\u8fd8\u5728\u627f\u53d7\u5f80\u8fd4\u4e8e\u6e38\u620f\u5404\u4e2a\u4e16\u754c\u7684\u5954\u6ce2\u52b3\u788c\u4e4b\u82e6\u5417\uff1f\u8d76\u5feb\u5f00\u542f\u9a7f\u7ad9\u529f\u80fd\u5427\uff0c\u5b83\u80fd\u8ba9\u60a8\u5feb\u901f\u7a7f\u68ad\u4e8e\u6574\u4e2a\u6e38\u620f\u4e16\u754c\uff0c\u7701\u65f6\u53c8\u7701\u529b\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5b9e\u73b0\u6b64\u9a7f\u7ad9\u529f\u80fd\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 28:
         text = "\u5f53\u524d\u7b49\u7ea7\u5df2\u6ee1\uff0c\u5982\u679c\u60a8\u8981\u7ee7\u7eed\u4f53\u9a8c\u5347\u7ea7\u7684\u4e50\u8da3\uff0c\u8bf7\u7acb\u5373\u5f00\u901a\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e\u529f\u80fd\uff0c\u5f00\u653e\u540e\u7684\u7b49\u7ea7\u4e0a\u9650\u53ef\u8fbe\u523060\u7ea7\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5f00\u653e\u7b49\u7ea7\u4e0a\u9650\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 29:
         text = "\u5982\u679c\u60a8\u5df2\u7ecf\u538c\u5026\u4e86\u65e0\u804a\u7684\u6253\u602a\u7ec3\u7ea7\uff0c\u4f55\u4e0d\u7acb\u5373\u9009\u62e9\u201c\u8fde\u5347\u4e94\u7ea7\u201d\uff0c\u77ac\u95f4\u63d0\u5347\u81ea\u8eab\u5c5e\u6027\uff0c\u53bb\u76f4\u63a5\u4f53\u9a8c\u4e0d\u8d25\u7684\u738b\u8005\u611f\u53d7\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u7acb\u5373\u8fde\u5347\u4e94\u7ea7\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 30:
         text = "\u6e38\u620f\u4e2d\u7684\u5c5e\u6027\u5206\u914d\u65b9\u5f0f\u5bf9\u60a8\u7684\u6218\u6597\u65b9\u5f0f\u5f71\u54cd\u5de8\u5927\uff0c\u5982\u679c\u60a8\u60f3\u4e00\u6b21\u6027\u4f53\u9a8c\u591a\u79cd\u6218\u6597\u65b9\u5f0f\uff0c\u53ef\u5f00\u542f\u201c\u6d17\u5c5e\u6027\u5206\u914d\u70b9\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u5728\u8840\u653b\u3001\u6cd5\u653b\u3001\u654f\u653b\u95f4\u81ea\u7531\u5207\u6362\u6218\u6597\u65b9\u5f0f\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u6c38\u4e45\u5f00\u542f\u201c\u6d17\u5c5e\u6027\u5206\u914d\u70b9\u201d\u529f\u80fd\u3002" + this.serviceHotline;
         matched = 1;
         break;
      case 31:
         text = "\u4e70\u4e1c\u897f\uff0c\u94b1\u4e0d\u591f\uff1f\u4e0d\u8981\u7d27\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5373\u53ef\u7acb\u5373\u83b7\u5f97\u4e94\u4e07\u91d1\u5e01\u3002" + this.serviceHotline;
         matched = 1;
         break;
      default:
         break;
      }

      // matched works as a boolean. It is set to 1 only by the cases 21 to 31.
      if (matched != 0) {
         this.purchasePage.show(text, promptId);
         return true;
      }
      return false;
   }

   /**
    * Restarts the music for the current screen. On screen 6 it does so only in chapters 1 and 35,
    * and only while Tables.isCombatArea() is false.
    */
   public static void restartMusic() {
      // Screens 0 and 2 share the title track. Screen 6 defers to playAreaMusic. Every other
      // screen leaves the music as it is.
      switch (currentScreen) {
      case 0:
      case 2:
         Display.playMusic(titleSound);
         return;
      case 6:
         switch (GameScreen.state) {
         case 1:
         case 35:
            if (!Tables.isCombatArea()) {
               playAreaMusic();
            }
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Starting at -1 means paintScreen draws nothing of its own until a queued screen is applied.
    * Only doorSlots paints before then.
    */
   public GameScreen2(Display display) {
      currentScreen = -1;
      this.doorSlots = new DoorSlots(this);
   }

   /**
    * step / 10 picks the stage. Steps 0 to 9 load tiles, sheets and text. Steps 10 to 19 load
    * sounds, the enemy animation sheet and the script tables. Steps 20 to 29 create the purchase
    * page and call Display.onInitDone. Each call runs its whole stage, so two calls in the same
    * decade repeat it.
    */
   public final void initState(int step) throws IOException {
      switch (step / 10) {
      case 0:
         if (game == null) {
            game = new GameScreen(this);
         }

         // Stage 0 creates game if needed and lets it enter any pending state before the shared
         // tile sets are loaded.
         game.enterPendingState();
         (ImageLoader.heroTiles = new ResourceSet("rl", 238, 79)).load();
         (ImageLoader.monsterTiles = new ResourceSet("mnp", 246, 246)).load();
         (ImageLoader.unitTiles = new ResourceSet("np", 58, 19)).load();
         TileMap.initialize();
         spriteFp = new ResourceSet("fp", 26, 13);
         spriteTitle = new ResourceSet("ttl", 43, 21);
         spriteSd = new ResourceSet("sd", 9, 9);
         spriteEsp = new ResourceSet("esp", 25, 25);
         spriteUi = new ResourceSet("ui", 14, 14);
         spriteIc = new ResourceSet("ic", 34, 17);
         spriteSi = new ResourceSet("si", 11, 11);
         spriteFc = new ResourceSet("fc", 16, 1);
         dialogScripts = new ResourceSet("dlg", 84, 0);
         sayScripts = new ResourceSet("say", 48, 0);
         taskScripts = new ResourceSet("tsk", 25, 0);
         textData = new ResourceSet("txt", 0, 0);
         // The text blocks are built from textData entries before textData.load() is called at the
         // end of this stage. The block for entry 17 is created but not stored.
         statusText = new TextBlock(textData.getData(0));
         new TextBlock(textData.getData(17));
         noticeText = new TextBlock(textData.getData(1));
         tipsText = new TextBlock(textData.getData(20));
         introText = new TextBlock(textData.getData(2));
         textData.load();
         return;
      case 1:
         loadTitleSound();
         loadCountrySound();
         chooseSound = new SoundPlayer("choose");
         okSound = new SoundPlayer("ok");
         attackSound = new SoundPlayer("att1");
         magicSound = new SoundPlayer("mgc1");
         country2Sound = new SoundPlayer("country2");
         Enemy.Animation = new AnimationSheet("mnd", 408);
         ScriptRunner.initTables();
         // Script 0 is loaded here. The sounds and tables above must already exist because the
         // script can use them.
         game.loadScript(0);
         return;
      case 2:
         // Stage 2 creates game again if it is still null, so it also works when stage 0 has not
         // run in this instance.
         if (game == null) {
            game = new GameScreen(this);
         }

         if (this.purchasePage == null) {
            this.purchasePage = new PurchasePage(this, game);
         }

         Display.onInitDone();
         break;
      default:
         break;
      }
   }

   /**
    * Any exception is swallowed, so a missing or unplayable track leaves titleSound unset rather
    * than stopping initialization.
    */
   private static void loadTitleSound() {
      try {
         titleSound = new SoundPlayer("title");
      } catch (Exception e) {
      }
   }

   private static void loadCountrySound() {
      try {
         countrySound = new SoundPlayer("country");
      } catch (Exception e) {
      }
   }

   /**
    * Register 3 holds the area number. Areas 5, 6 and 15 to 20 switch to the second country track
    * once register 1 is at least 10 and register 7 is 0. Areas 35, 36 and 38 keep the current
    * music. Every other case plays the country track. For example, area 16 with register 1 at 12
    * and register 7 at 0 gets country2, but with register 1 at 9 it falls through to country.
    */
   public static void playAreaMusic() {
      switch (ScriptRunner.registers[3]) {
      case 5:
      case 6:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
         if (ScriptRunner.registers[1] >= 10 && ScriptRunner.registers[7] == 0) {
            Display.playMusic(country2Sound);
            return;
         }
         break;
      case 35:
      case 36:
      case 38:
         return;
      default:
         break;
      }
      Display.playMusic(countrySound);
   }

   /**
    * Runs the switch in a fixed order: move the pending screen to current, tear down what belongs
    * to the screen left, clear doorSlots, set up the screen entered, then start doorSlots. The
    * screen 2 branch starts doorSlots itself and returns. Screen 6 returns early without starting
    * doorSlots when register 13 is above 0.
    */
   public final void changeScreen() {
      if (pendingScreen < 0) {
         return;
      }
      previousScreen = currentScreen;
      currentScreen = pendingScreen;
      pendingScreen = -1;
      // queueScreen is the only writer besides this line, and it always sets firstRun to true, so
      // every switch queued through it reaches the setup below.
      if (!firstRun) {
         firstRun = true;
         return;
      }
      animTick = 0;
      bounceOffset = 0;
      // Going from the menu to help or volume keeps spriteTitle loaded, because those panels
      // redraw the menu backdrop from it. Every other exit from the menu unloads it.
      switch (previousScreen) {
      case 2:
         switch (currentScreen) {
         case 3:
         case 9:
            break;
         default:
            spriteTitle.unload();
            break;
         }
         break;
      case 3:
         helpTexts = null;
         break;
      // Leaving the loading screen empties the image cache that it filled while preparing the
      // area.
      case 8:
         ImageLoader.clearCache();
         break;
      default:
         break;
      }

      this.doorSlots.clear();
      switch (currentScreen) {
      case 0:
         Display.playMusic(titleSound);
         break;
      case 2:
         // Entering the menu drops all units, chests and NPCs from the last scene. On a return
         // from help or volume, menuIndex is kept so the same row stays highlighted.
         clearUnits();
         clearChests();
         clearNpcList();
         switch (previousScreen) {
         case 3:
         case 9:
            this.doorSlots.start();
            return;
         default:
            this.menuIndex = 0;
            this.doorSlots.start();
            return;
         }
      case 3:
         this.helpScroll = 0;
         this.helpPage = 0;
         // Builds pages 0 to 13 from textData entries 3 to 16. A page whose parse throws stays
         // null. The string built in the catch block is discarded. updateHelpPageCount then reads
         // page 0, so entry 3 must parse.
         helpTexts = new TextBlock[14];
         for (int i = 0; i < 14; i++) {
            try {
               helpTexts[i] = new TextBlock(textData.getData(i + 3));
            } catch (Exception e) {
               new StringBuffer().append("txtHelp[").append(i).append("] init error!").toString();
            }
         }
         textData.load();
         this.panelMoving = true;
         this.updateHelpPageCount();
         break;
      case 6:
         // Register 13 above 0 leaves screen 6 without any state request, and it also skips
         // doorSlots.start below.
         if (ScriptRunner.registers[13] > 0) {
            return;
         }
         // Register 2 equal to 1 marks the tutorial set by resetGameData, so script 2 runs instead
         // of the normal state requests.
         if (ScriptRunner.registers[2] == 1) {
            game.runScript(2, true);
            break;
         }
         // Coming back from help or volume keeps the current in-game state. Any other entry
         // requests state 1. States 10, 27 and 70 are then requested in that order when their
         // flags are set, and each flag is cleared after use.
         if (previousScreen != 3 && previousScreen != 9) {
            game.requestState(1);
         }
         if (GameScreen.debugMode) {
            game.requestState(10);
            GameScreen.debugMode = false;
         }
         if (this.reopenShop) {
            game.requestState(27);
            this.reopenShop = false;
         }
         if (GameScreen.mallTipOpen) {
            game.requestState(70);
            GameScreen.mallTipOpen = false;
         }
         break;
      case 7:
         this.menuIndex = 0;
         break;
      case 8:
         animTick = 0;
         break;
      case 9:
         this.panelMoving = true;
         break;
      default:
         break;
      }

      this.doorSlots.start();
   }

   /**
    * Only records the request. A later call before the next changeScreen replaces it, so only the
    * last screen queued in a frame is applied.
    */
   public static void queueScreen(int screen) {
      firstRun = true;
      pendingScreen = screen;
   }

   /**
    * Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the text at x 6 on the line at y 301.
    */
   public static void drawTextLeft(String text, int color) {
      Display.graphics.setColor(color);
      Display.graphics.drawString(text, 6, 301, 20);
   }

   /**
    * Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the text ends at x 234, mirroring
    * drawTextLeft.
    */
   public static void drawTextRight(String text, int color) {
      Display.graphics.setColor(color);
      Display.graphics.drawString(text, 234, 301, 24);
   }

   /**
    * Resets the game and starts script 0 without queueing a screen. Any screen change comes from
    * what the script does.
    */
   private static void startNewGame() {
      game.reset();
      game.runScript(0, true);
   }

   /**
    * Sets up a new game. Register 2 = 1 is what makes screen 6 call runScript(2) on entry, and
    * endTutorial sets it back to 0. The level is set to 60 and register 1 is reset.
    */
   public static void resetGameData() {
      // The map and saved registers are cleared before the bag is rebuilt, so nothing from an
      // earlier game remains.
      game.map.clear();
      GearSets.resetSetStates();
      GameScreen.clearSavedRegisters();
      BagStore.initBag();
      clearUnits();
      ScriptRunner.registers[2] = 1;
      tutorialStep = 0;
      pushTarget = -1;
      pushTimer = 0;
      tutorialKills = 0;
      skillUses = 0;
      // firstSlot is read before the four setItemSlot calls, so it holds the index where the first
      // of the new items lands. useItem is then applied at that same index four times.
      byte firstSlot = BagStore.bagSize;
      BagStore.setItemSlot((byte) 14, (byte) 16, true);
      BagStore.setItemSlot((byte) 13, (byte) 16, true);
      BagStore.setItemSlot((byte) 11, (byte) 15, true);
      BagStore.setItemSlot((byte) 12, (byte) 15, true);
      ItemSlots.resetUnlocked();
      ShoeCatalog.resetShoes();
      WeaponSlots.resetUnlocked();
      EquipSets.resetUnlocks();
      for (int i = 0; i < 4; i++) {
         BagStore.useItem(firstSlot);
      }
      Unit.clearEffectTypes();
      Chest.clearOpened();
      SpellBook.reset();
      // The new hero starts with spells 5, 6 and 9 learned, after SpellBook.reset has cleared any
      // others.
      SpellBook.learn((byte) 5);
      SpellBook.learn((byte) 6);
      SpellBook.learn((byte) 9);
      GameScreen.player.setLevel((byte) 60);
      // Register 1 is reset only after the items are used and the level is set. Script 1 then
      // starts the new game with it at 0.
      ScriptRunner.registers[1] = 0;
      game.runScript(1, true);
   }

   public static int getFlag(int index) {
      return ScriptRunner.registers[index];
   }

   public static void setFlag(int index, int value) {
      ScriptRunner.registers[index] = value;
   }

   /**
    * Ends the tutorial started by resetGameData: it clears register 2, sets tutorialStep to -1 and
    * removes the hero's gear and progress.
    */
   public static void endTutorial() {
      ScriptRunner.registers[2] = 0;
      tutorialStep = -1;

      // Each round equips bag index i and then removes the last bag slot. This repeats five times
      // over indices 0 to 4.
      for (int i = 0; i < 5; ++i) {
         BagStore.equipItem(i);
         BagStore.removeSlot(BagStore.bagSize - 1);
      }

      // Money, spells and level go back to their starting values, so the tutorial's level 60 hero
      // does not carry over.
      GameScreen.player.money = 0;
      SpellBook.reset();
      GameScreen.player.reset();
      GameScreen.player.setLevel((byte) 0);
      GameScreen.player.buffTimeLeft = 0;
   }

   /**
    * Draws one frame of currentScreen and handles its keys. The screens label lets menu rows 2 and
    * 3 leave case 2 at once, which skips drawMenuList for that frame. doorSlots paints last over
    * every screen.
    */
   public final void paintScreen(Graphics graphics) {
      screens: switch (currentScreen) {
      case 0: {
         Display.clearScreen(1442819);
         Display.graphics.fillRect(0, 160, 240, 320);
         // lift is the clamp of exitFrame - 5 to the range 0..3, times 15. For example, exitFrame
         // 7 gives 2 * 15 = 30, and exitFrame 8 or later stays at the maximum of 45, which
         // drawMenuList starts from.
         int lift = (this.exitFrame - 5 > 0 ? this.exitFrame - 5 > 3 ? 3 : this.exitFrame - 5 : 0) * 15;
         Display.graphics.drawImage(spriteTitle.getImage(1), 0, 126 - lift, 20);
         Display.drawMirrored(spriteTitle.getImage(1), spriteTitle.getImage(1).getWidth(), 126 - lift, 20);
         // Image 2 shows for three frames and hides for three, as introFrame / 3 alternates
         // between even and odd.
         if (this.introFrame / 3 % 2 == 0) {
            Display.graphics.drawImage(spriteTitle.getImage(2), 0, 142 - lift, 20);
            Display.drawMirrored(spriteTitle.getImage(2), spriteTitle.getImage(2).getWidth(), 142 - lift, 20);
         }

         // Flash sequence by flashFrame: hero tiles at the left on frames 1 and 2, white flashes
         // on 3 and 6, the same tiles at the right on 11 and 12, flashes on 13 and 16, and the
         // intro is marked done on frame 20.
         if (this.flashing) {
            switch (this.flashFrame) {
            case 1:
               Display.graphics.drawImage(ImageLoader.heroTiles.getImage(75), 35, 80, 20);
               break;
            case 2:
               Display.graphics.drawImage(ImageLoader.heroTiles.getImage(73), 35, 80, 20);
               break;
            case 3:
            case 6:
               this.flashNow = true;
               break;
            case 11:
               Display.graphics.drawImage(ImageLoader.heroTiles.getImage(75), 188, 80, 20);
               break;
            case 12:
               Display.graphics.drawImage(ImageLoader.heroTiles.getImage(73), 188, 80, 20);
               break;
            case 13:
            case 16:
               this.flashNow = true;
               break;
            case 20:
               this.introDone = true;
               break;
            default:
               break;
            }
            ++this.flashFrame;
         }

         // After the key press, the slide images move 20 pixels per exitFrame. The hero and ground
         // move left and the sweep image moves right.
         int shift = this.exitFrame * 20;
         if (this.showSlide) {
            switch (this.slideFrame / 2) {
            case 0:
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[0], 143, 20);
               break;
            case 1:
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[1], 143, 20);
               break;
            case 2:
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[2], 143, 20);
               break;
            case 3:
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[3], 143, 20);
               break;
            case 4:
               Display.graphics.drawImage(spriteTitle.getImage(3), introHeroX[0], 136, 20);
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[3], 143, 20);
               break;
            case 5:
               Display.graphics.drawImage(spriteTitle.getImage(41), introGroundX[0], 190, 20);
               Display.graphics.drawImage(spriteTitle.getImage(3), introHeroX[1], 136, 20);
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[3], 143, 20);
               break;
            default:
               Display.graphics.drawImage(spriteTitle.getImage(3), introHeroX[1] - shift, 136, 20);
               Display.graphics.drawImage(spriteTitle.getImage(41), introGroundX[1] - shift, 190, 20);
               Display.graphics.drawImage(spriteTitle.getImage(33), introSweepX[3] + shift, 143, 20);
               this.showLogo = true;
               break;
            }
            ++this.slideFrame;
         }

         // The bottom curtain and image drop 15 pixels per frame once started is set and exitFrame
         // passes 4. Before that they stay in place.
         int bottomShift = this.started ? (this.exitFrame - 4 > 0 ? this.exitFrame - 4 : 0) * 15 : 0;
         // introFrame - 5 is capped at 5, so the top curtain shrinks from 160 to 70 pixels (160 -
         // 5 * 18) and the bottom one to 90 (160 - 5 * 14). Early frames give a negative value, so
         // both curtains start taller than 160.
         drawCurtain(160 - (this.introFrame - 5 < 6 ? this.introFrame - 5 : 5) * 18, true);
         drawCurtain(160 - (this.introFrame - 5 < 6 ? this.introFrame - 5 : 5) * 14 - bottomShift, false);
         if (this.showLogo) {
            // Poses 0 and 1 drop the logo in from above: y is 2 * (16 - h) / 3 and then (16 - h) /
            // 3, where h is its height, before it settles at 16. For h = 60 that is -29, then -14,
            // then 16.
            switch (this.logoFrame / 2) {
            case 0:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, (-spriteTitle.getImage(38).getHeight() + 16 << 1) / 3, 17);
               break;
            case 1:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, (-spriteTitle.getImage(38).getHeight() + 16) / 3, 17);
               break;
            case 2:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               break;
            case 3:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               break;
            // A bar of the backdrop color covers image 39 and narrows each pose with widths 84,
            // 59, 42 and 22, staying centered on x 120, so the image shows from the middle
            // outward.
            case 4:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90, 17);
               fillLogoBar(11434305, 78, 91, 84, 15);
               break;
            case 5:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90, 17);
               fillLogoBar(11434305, 91, 91, 59, 15);
               break;
            case 6:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90, 17);
               fillLogoBar(11434305, 99, 91, 42, 15);
               break;
            case 7:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90, 17);
               fillLogoBar(11434305, 109, 91, 22, 15);
               break;
            default:
               Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16, 17);
               Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90, 17);
               break;
            }
            ++this.logoFrame;
            if (this.logoFrame / 2 > 8) {
               this.flashing = true;
            }
         }

         if (this.showBottom) {
            Display.graphics.drawImage(spriteTitle.getImage(5), 120, 320 - spriteTitle.getImage(5).getHeight() + bottomShift, 17);
         }

         // The whole screen goes white at introFrame 11, the frame after the curtains stop, and on
         // every frame the flash sequence sets flashNow.
         if (this.introFrame - 5 == 6 || this.flashNow) {
            Display.clearScreen(16777215);
            this.flashNow = false;
         }

         // The menu rises 40 pixels per frame after exitFrame 6. At rise 6, menuY would be 240, so
         // it is clamped to 206 and the menu screen is queued. That puts row 0 at y 114, where
         // drawMenuList draws it.
         int rise = this.exitFrame - 6 > 0 ? this.exitFrame - 6 : 0;
         int menuY = rise * 40;
         if (320 - menuY < 114) {
            menuY = 206;
            queueScreen(2);
         }

         if (rise > 0) {
            for (int item = 0; item < 7; item++) {
               this.menuImageIndex = item;
               // When record (1, 0) is positive, rows 0 and 1 swap images, matching the swapped
               // actions in the menu handler.
               if (Display.readRecord(1, 0) > 0 && (item == 0 || item == 1)) {
                  this.menuImageIndex = (item + 1) % 2;
               }
               Display.graphics.drawImage(spriteTitle.getImage(26 + this.menuImageIndex), 120, 320 - menuY + item * 28, 17);
            }
         }

         ++this.introFrame;
         if (this.introFrame > 5) {
            this.showBottom = true;
         }

         if (this.introFrame - 5 == 7) {
            this.showSlide = true;
         }

         if (this.introDone) {
            // Any keyCode other than NO_KEY starts the exit animation.
            if (Display.keyCode != Display.NO_KEY && !this.started) {
               this.started = true;
            }

            if (!this.started) {
               // While waiting for a key, image 0 shows for ticks 0 to 3 of each 8-tick cycle, so
               // it blinks.
               if (animTick < 4) {
                  Display.graphics.drawImage(spriteTitle.getImage(0), 120, 260, 17);
               }

               // animTick is pre-incremented, then masked with & 7 and assigned back, so it cycles
               // through 0 to 7.
               animTick = ++animTick & 7;
               break;
            }

            ++this.exitFrame;
         }
         break;
      }
      case 2: {
         int chosen = -1;
         // Keys are read only while the highlight is not moving. Codes 50, 53 and 56 are the MIDP
         // key codes for number keys 2, 5 and 8.
         if (!this.menuMoving) {
            switch (Display.keyCode) {
            case -6:
            case -5:
            case 53:
               // Rows 3 and 2 open web pages whose query id joins three values read from
               // PurchasePage.controller, and then leave case 2 without drawing the menu this
               // frame.
               if ((chosen = this.menuIndex) == 3) {
                  LinkOpener.open("http://games.example/mc/GameCenter.aspx?id=" + PurchasePage.controller.read(7, 5)
                        + PurchasePage.controller.read(7, 6) + PurchasePage.controller.read(7, 7));
                  break screens;
               }
               if (chosen == 2) {
                  LinkOpener.open("http://games.example/mc/GamePush.aspx?id=" + PurchasePage.controller.read(7, 5)
                        + PurchasePage.controller.read(7, 6) + PurchasePage.controller.read(7, 7));
                  break screens;
               }
               // Confirming any other row plays okSound, and the switch below acts on chosen.
               Display.playSound(okSound, false);
               break;
            case -2:
            case 56:
               this.previousMenuIndex = this.menuIndex;
               this.menuIndex = Display.wrapIncrement(this.menuIndex, 7, true);
               this.menuMoving = true;
               Display.playSound(chooseSound, true);
               break;
            case -1:
            case 50:
               this.previousMenuIndex = this.menuIndex;
               this.menuIndex = Display.wrapDecrement(this.menuIndex, 7, true);
               this.menuMoving = true;
               Display.playSound(chooseSound, true);
               break;
            default:
               break;
            }
         }

         // 0 and 1 lead to the slot picker (11) or to startNewGame, depending on record (1, 0). 4
         // goes to screen 9, 5 to help, and 6 to exit (100).
         switch (chosen) {
         case 0:
            // With a positive record (1, 0), row 0 opens the slot picker and row 1 starts a new
            // game. Without it the two rows swap roles, as their images do.
            if (Display.readRecord(1, 0) > 0) {
               queueScreen(11);
               break;
            }
            startNewGame();
            break;
         case 1:
            if (Display.readRecord(1, 0) > 0) {
               startNewGame();
               break;
            }
            queueScreen(11);
            break;
         case 4:
            queueScreen(9);
            break;
         case 5:
            queueScreen(3);
            break;
         case 6:
            queueScreen(100);
            break;
         default:
            break;
         }
         this.drawMenuList();
         break;
      }
      case 3:
         this.drawHelpScreen();
         break;
      case 6:
         // Steps one in-game frame in a fixed order: input, frame update, drawing, applying any
         // pending state, game update, and one script tick.
         game.handleInput();
         game.updateFrame();
         game.drawState();
         game.enterPendingState();
         game.update();
         game.tickScript();
         break;
      case 8:
         this.loadingScreenDraw();
         break;
      case 9:
         // The menu backdrop keeps sliding while panelMoving is true. Controls are drawn and read
         // only after it settles at offset 4.
         this.drawMenuList();
         if (!this.panelMoving) {
            Display.graphics.drawImage(spriteTitle.getTintedImage(28, 59), 120, 2, 17);
            Display.graphics.drawImage(spriteTitle.getImage(37), 55, 172, 20);
            Display.graphics.drawImage(spriteTitle.getImage(36), 122 + 14 * this.volumeIndex, 175, 20);
            drawSoftkeyIcons();
            switch (Display.keyCode) {
            case -7:
               // Returning to previousScreen sets panelMoving so that the menu slides the panel
               // back down.
               queueScreen(previousScreen);
               this.panelMoving = true;
               Display.playSound(okSound, false);
               break;
            case -4:
            case 54:
               this.volumeIndex = Display.wrapIncrement(this.volumeIndex, 3, false);
               // setVolume also plays chooseSound, so one key press requests that sound twice.
               setVolume(this.volumeIndex);
               Display.playSound(chooseSound, true);
               break;
            case -3:
            case 52:
               this.volumeIndex = Display.wrapDecrement(this.volumeIndex, 3, false);
               setVolume(this.volumeIndex);
               Display.playSound(chooseSound, true);
               break;
            default:
               break;
            }
         }
         break;
      case 10:
         // loadStep counts frames. Step 1 restores the save, and later steps wait until no action
         // is queued before entering the saved area. The save for slot GameScreen.saveSlot
         // must exist; otherwise a new game starts.
         ++this.loadStep;
         // Record 112529 for the current slot must be positive. Otherwise the else branch starts a
         // new game.
         if (Display.readRecord(112529, GameScreen.saveSlot) > 0) {
            switch (this.loadStep) {
            case 1:
               // Progress, status and buff time are cleared before loadSaveSlot restores the saved
               // data, so values from the previous session do not remain.
               Hero.resetProgress();
               GameScreen.player.setStatus((byte) 0);
               GameScreen.player.buffTimeLeft = 0;
               game.loadSaveSlot();
               this.freshLoad = true;
               Enemy.rareEquipmentOut = false;
               game.runScript(3, true);
               break;
            default:
               // Later steps wait until no script is running. After that, the area's load-block
               // script, if any, runs, and the hero enters the saved area at the restored
               // position.
               if (!game.scriptRunning) {
                  if (Tables.loadBlocks[ScriptRunner.registers[3]] >= 0) {
                     game.runScript(Tables.loadBlocks[Display.readRecord(100916, GameScreen.saveSlot)], true);
                  }
                  // enterScene with immediate set to true applies the switch to the loading screen
                  // before this frame ends.
                  this.enterScene(Display.readRecord(100916, GameScreen.saveSlot), GameScreen.player.posX,
                        GameScreen.player.posY, GameScreen.player.direction, true);
                  this.loadStep = 0;
               }
               break;
            }
         } else {
            startNewGame();
            this.loadStep = 0;
         }
         // The script is ticked on every frame of screen 10 so the script started at step 1 can
         // finish while loadStep waits.
         game.tickScript();
         break;
      case 11:
         // There are three save slots and they wrap. Confirming an empty slot opens the empty-slot
         // dialog (12). A used slot goes to screen 10 to load.
         game.drawSaveSlots();
         switch (Display.keyCode) {
         case -7:
            queueScreen(2);
            break;
         case -6:
         case -5:
         case 53:
            if (Display.readRecord(112529, GameScreen.saveSlot) == 0) {
               queueScreen(12);
               break;
            }
            queueScreen(10);
            break;
         case -2:
         case 56:
            GameScreen.saveSlot = Display.wrapIncrement(GameScreen.saveSlot, 3, true);
            break;
         case -1:
         case 50:
            GameScreen.saveSlot = Display.wrapDecrement(GameScreen.saveSlot, 3, true);
            break;
         default:
            break;
         }
         break;
      case 12:
         // The dialog text is drawn only while openBox reports the bar fully open. The row picked
         // is acted on in openBox's closing branch: 0 goes to screen 10 and 1 or cancel goes back
         // to 11.
         game.drawSaveSlots();
         if (this.openBox(160, 55, false)) {
            GameScreen.drawColoredText("\u8be5\u5b58\u6863\u4e3a\u7a7a\uff01", 120, 110, 17, 16777215);
            this.drawTwoLines("\u65b0\u6e38\u620f", "\u53d6\u6d88");
         }
         handleMenuKey(2, true);
         break;
      case 100:
         Display.exitApp();
         break;
      default:
         break;
      }

      this.doorSlots.paint();
   }

   /**
    * A black band grows inward from the top or bottom edge, with three one-pixel lines spaced two
    * pixels apart past its edge. For example, a top height of 70 fills rows 0 to 69 and draws
    * lines at 72, 74 and 76.
    */
   private static void drawCurtain(int height, boolean top) {
      Display.graphics.setColor(0);
      if (top) {
         Display.graphics.fillRect(0, 0, 240, height);
         Display.graphics.drawLine(0, height + 2, 240, height + 2);
         Display.graphics.drawLine(0, height + 4, 240, height + 4);
         Display.graphics.drawLine(0, height + 6, 240, height + 6);
         return;
      }
      Display.graphics.fillRect(0, 320 - height, 240, height);
      Display.graphics.drawLine(0, 320 - height - 2, 240, 320 - height - 2);
      Display.graphics.drawLine(0, 320 - height - 4, 240, 320 - height - 4);
      Display.graphics.drawLine(0, 320 - height - 6, 240, 320 - height - 6);
   }

   // Only the color, x and width are used; the bar always sits at y 91 with height 15
   private static void fillLogoBar(int color, int x, int y, int width, int height) {
      Display.graphics.setColor(color);
      Display.graphics.fillRect(x, 91, width, 15);
   }

   /**
    * The number of 7-line screens is lineCount / 7 rounded up, with a minimum of 1. For example,
    * 15 lines gives 2 + 1 = 3, 14 lines gives 2, and 3 lines gives 1. It also resets the scroll to
    * the first screen.
    */
   private void updateHelpPageCount() {
      this.helpScroll = 0;
      this.helpPageCount = helpTexts[this.helpPage].lineCount / 7;
      if (helpTexts[this.helpPage].lineCount < 7) {
         this.helpPageCount = 1;
         return;
      }
      if (helpTexts[this.helpPage].lineCount % 7 > 0) {
         ++this.helpPageCount;
      }
   }

   private void drawHelpScreen() {
      // The backdrop slides in first. The page, arrows and keys appear only once panelMoving is
      // false.
      this.drawMenuList();
      if (this.panelMoving) {
         return;
      }
      drawSoftkeyIcons();
      // Image 22 is drawn at both top corners, mirrored on the left. bounceOffset / 2 moves the
      // pair 0 to 2 pixels toward the center and back.
      Display.drawMirrored(spriteTitle.getImage(22), 17 - bounceOffset / 2, 2, 20);
      Display.graphics.drawImage(spriteTitle.getImage(22), 240 - spriteTitle.getImage(22).getWidth() - 17 + bounceOffset / 2, 2, 20);
      Display.graphics.drawImage(spriteTitle.getImage(8 + this.helpPage), 120, 2, 17);
      GameScreen.drawScrollBar(this.helpScroll, 230, 100, 150, this.helpPageCount);
      int lineHeight = Display.fontHeight + 2;
      for (int line = this.helpScroll * 7; line < (this.helpScroll + 1) * 7 && line != helpTexts[this.helpPage].lineCount; line++) {
         GameScreen.drawColoredText(helpTexts[this.helpPage].getLine(line), 10, 100 + lineHeight * (line - this.helpScroll * 7), 20, 16777215);
      }
      switch (Display.keyCode) {
      case -7:
         queueScreen(previousScreen);
         this.panelMoving = true;
         Display.playSound(okSound, false);
         break;
      case -4:
      case 54:
         // Changing page calls updateHelpPageCount, so the scroll returns to the page's first
         // screen.
         this.helpPage = Display.wrapIncrement(this.helpPage, 14, true);
         this.updateHelpPageCount();
         Display.playSound(chooseSound, true);
         break;
      case -3:
      case 52:
         this.helpPage = Display.wrapDecrement(this.helpPage, 14, true);
         this.updateHelpPageCount();
         Display.playSound(chooseSound, true);
         break;
      case -2:
      case 56:
         this.helpScroll = Display.wrapIncrement(this.helpScroll, this.helpPageCount, false);
         Display.playSound(chooseSound, true);
         break;
      case -1:
      case 50:
         this.helpScroll = Display.wrapDecrement(this.helpScroll, this.helpPageCount, false);
         Display.playSound(chooseSound, true);
         break;
      default:
         break;
      }
      // bounceOffset is pre-incremented, then reduced modulo 5, so it cycles through 0 to 4.
      bounceOffset = ++bounceOffset % 5;
   }

   private static void drawSoftkeyIcons() {
      // The two softkey icons sit at the bottom right, with image 34 directly above image 35.
      Display.graphics.drawImage(spriteTitle.getImage(35), 240 - spriteTitle.getImage(35).getWidth(), 320 - spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(spriteTitle.getImage(34), 240 - spriteTitle.getImage(34).getWidth(),
            320 - spriteTitle.getImage(35).getHeight() - spriteTitle.getImage(34).getHeight(), 20);
   }

   /**
    * Levels 0, 1 and 2 map to Display.volume 0, 40 and 80. Other values leave the volume
    * unchanged, and chooseSound plays in every case.
    */
   private static void setVolume(int level) {
      switch (level) {
      case 0:
         Display.volume = 0;
         break;
      case 1:
         Display.volume = 40;
         break;
      case 2:
         Display.volume = 80;
         break;
      default:
         break;
      }
      Display.playSound(chooseSound, true);
   }

   private void drawMenuList() {
      Display.clearScreen(1442819);
      Display.graphics.fillRect(0, 160, 240, 320);
      // The backdrop starts 45 pixels up, where the intro's lift ends, and rises 17 more per panel
      // step. At offset 4 it is 113 pixels up.
      int lift = 45 + this.panelOffset * 17;
      Display.graphics.drawImage(spriteTitle.getImage(1), 0, 126 - lift, 20);
      Display.drawMirrored(spriteTitle.getImage(1), spriteTitle.getImage(1).getWidth(), 126 - lift, 20);
      if (animTick / 3 % 2 == 0) {
         Display.graphics.drawImage(spriteTitle.getImage(2), 0, 142 - lift, 20);
         Display.drawMirrored(spriteTitle.getImage(2), spriteTitle.getImage(2).getWidth(), 142 - lift, 20);
      }

      drawCurtain(30, true);
      // The rows are drawn only on screen 2 once the backdrop has stopped moving, so they never
      // appear on the help or volume panels.
      if (!this.panelMoving && currentScreen == 2) {
         for (int item = 0; item < 7; ++item) {
            this.menuImageIndex = item;
            // Rows 0 and 1 use images 26 and 27, swapped when a save record exists. Rows 4 to 6
            // subtract the two skipped numbers. For example, row 5 uses 26 + 5 - 1 - 1 = 29.
            if (item >= 2) {
               this.skipTwo = 1;
            } else {
               this.skipTwo = 0;
            }

            if (item >= 3) {
               this.skipThree = 1;
            } else {
               this.skipThree = 0;
            }

            if (item == 3) {
               Display.graphics.drawImage(spriteTitle.getImage(7), 120, 114 + item * 28, 17);
            } else if (item == 2) {
               Display.graphics.drawImage(spriteTitle.getImage(40), 120, 114 + item * 28, 17);
            } else {
               if (Display.readRecord(1, 0) > 0 && (item == 0 || item == 1)) {
                  this.menuImageIndex = (item + 1) % 2;
               }

               if (item != 2 && item != 3) {
                  Display.graphics.drawImage(spriteTitle.getImage(26 + this.menuImageIndex - this.skipTwo - this.skipThree), 120, 114 + item * 28, 17);
               }
            }
         }

         // After a move, the previous row is drawn tinted. Blink frame 0 clears the whole screen
         // to black and draws image 23 at the new row. Frame 1 draws image 24 eleven pixels
         // higher. After the second frame the move ends and keys are read again.
         if (this.menuMoving) {
            this.menuImageIndex = this.previousMenuIndex;
            int fromTwo = 0;
            int fromThree = 0;
            if (this.previousMenuIndex >= 2) {
               fromTwo = 1;
            }
            if (this.previousMenuIndex >= 3) {
               fromThree = 1;
            }
            if (Display.readRecord(1, 0) > 0 && (this.previousMenuIndex == 0 || this.previousMenuIndex == 1)) {
               this.menuImageIndex = (this.previousMenuIndex + 1) % 2;
            }
            if (this.previousMenuIndex == 3) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(7, 23), 120, 114 + 28 * this.previousMenuIndex, 17);
            }
            if (this.previousMenuIndex == 2) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(40, 23), 120, 114 + 28 * this.previousMenuIndex, 17);
            }
            if (this.previousMenuIndex != 2 && this.previousMenuIndex != 3) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(26 + this.menuImageIndex - fromTwo - fromThree, 20), 120, 114 + 28 * this.previousMenuIndex, 17);
            }
            switch (this.blinkFrame) {
            case 0:
               Display.clearScreen(0);
               Display.graphics.drawImage(spriteTitle.getImage(23), 0, 114 + 28 * this.menuIndex, 20);
               break;
            case 1:
               Display.graphics.drawImage(spriteTitle.getImage(24), 0, 103 + 28 * this.menuIndex, 20);
               break;
            default:
               break;
            }
            ++this.blinkFrame;
            if (this.blinkFrame > 1) {
               this.blinkFrame = 0;
               this.menuMoving = false;
            }
         } else {
            // When the highlight is still, the current row is redrawn tinted over its plain image,
            // using the same image numbers as the row loop.
            this.menuImageIndex = this.menuIndex;
            int fromTwo = 0;
            int fromThree = 0;
            if (this.menuIndex >= 2) {
               fromTwo = 1;
            }
            if (this.menuIndex >= 3) {
               fromThree = 1;
            }
            if (Display.readRecord(1, 0) > 0 && (this.menuIndex == 0 || this.menuIndex == 1)) {
               this.menuImageIndex = (this.menuIndex + 1) % 2;
            }
            if (this.menuIndex == 3) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(7, 23), 120, 114 + 28 * this.menuIndex, 17);
            }
            if (this.menuIndex == 2) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(40, 23), 120, 114 + 28 * this.menuIndex, 17);
            }
            if (this.menuIndex != 2 && this.menuIndex != 3) {
               Display.graphics.drawImage(spriteTitle.getTintedImage(26 + this.menuImageIndex - fromTwo - fromThree, 20), 120, 114 + 28 * this.menuIndex, 17);
            }
         }
      }

      // The logo rises 30 pixels per panel step, reaching 120 pixels above its menu position at
      // offset 4.
      int drop = this.panelOffset * 30;
      Display.graphics.drawImage(spriteTitle.getImage(38), 120, 16 - drop, 17);
      Display.graphics.drawImage(spriteTitle.getImage(39), 120, 90 - drop, 17);
      // The menu screens advance animTick here, and it drives the backdrop blink above.
      ++animTick;
      // Help and volume push panelOffset up to 4, and every other screen pulls it down to 0.
      // panelMoving clears at either end.
      if (currentScreen != 3 && currentScreen != 9) {
         --this.panelOffset;
         if (this.panelOffset < 0) {
            this.panelOffset = 0;
            this.panelMoving = false;
         }
      } else {
         ++this.panelOffset;
         if (this.panelOffset > 4) {
            this.panelOffset = 4;
            this.panelMoving = false;
            return;
         }
      }
   }

   /**
    * value is capped at max before scaling, and max must not be 0 because it is a divisor. The
    * fill width is value * 148 / max, so value 50 with max 200 gives 37 pixels. The lower
    * one-pixel strip is drawn over the bottom row of the fill in a second color.
    */
   public static void drawProgressBar(int value, int max, int x, int y, int width) {
      if (value > max) {
         value = max;
      }

      Display.graphics.setColor(4796426);
      Display.graphics.fillRect(47, 196, 150, 5);
      Display.graphics.setColor(8420135);
      Display.graphics.fillRect(48, 197, 148, 3);
      Display.graphics.setColor(16776960);
      Display.graphics.fillRect(48, 197, value * 148 / max, 3);
      Display.graphics.setColor(16737792);
      Display.graphics.fillRect(48, 199, value * 148 / max, 1);
   }

   /**
    * Draws one frame of a 27-tick timeline. Tick 1 loads the map, chests and actors. At tick 20
    * the sheets are released. At tick 27 the game screen is queued with its music. animTick is
    * incremented only after the tick-1 work, so that work runs on the second call.
    */
   private void loadingScreenDraw() {
      Display.clearScreen(852481);
      Display.drawFlipped(spriteTitle.getImage(1), 0, 30 - spriteTitle.getImage(1).getHeight(), 20);
      Display.drawTransformed(spriteTitle.getImage(1), spriteTitle.getImage(1).getWidth(), 30 - spriteTitle.getImage(1).getHeight(), 3);
      Display.graphics.drawImage(spriteTitle.getImage(1), 0, 290, 20);
      Display.drawMirrored(spriteTitle.getImage(1), spriteTitle.getImage(1).getWidth(), 290, 20);
      // The walking figure moves to the next of the 8 path points every 2 ticks, 30 pixels to the
      // right of the listed x.
      Display.graphics.drawImage(spriteTitle.getImage(25), loadingPath[animTick / 2 % 8][0] + 30, loadingPath[animTick / 2 % 8][1], 20);
      String dots = " ";
      // Zero to three dots follow the loading text, changing every 2 ticks in a 4-step cycle.
      switch (animTick / 2 % 4) {
      case 1:
         dots = ".";
         break;
      case 2:
         dots = "..";
         break;
      case 3:
         dots = "...";
         break;
      default:
         break;
      }

      GameScreen.drawColoredText("\u8f7d\u5165\u4e2d" + dots, 76, 220, 20, 13762578);
      // The percentage is 100 * animTick / 26. Tick 13 shows 50% and tick 26 shows 100%. The
      // screen switches at the next tick, so higher values are not shown.
      GameScreen.drawColoredText(100 * animTick / 26 + "%", 178, 220, 20, 13762578);
      // Frame index is the first downward frame of creature 6 plus animTick modulo that creature's
      // move frame count, so the enemy walks in place.
      int frameIndex = CreatureTable.downFrames[6] + animTick % CreatureTable.moveFrameCounts[6];
      Enemy.Animation.select(frameIndex);
      for (int part = Enemy.Animation.frame.count - 1; part >= 0; part--) {
         // The low 12 bits of tiles[part] are the tile number. Bits 12 to 14 are the transform passed
         // to SpriteDrawer (0 to 7). Parts are drawn from last to first.
         int tile = Enemy.Animation.frame.tiles[part] & 0xfff;
         // The value returned by getImage is not kept. The draw below reads monsterTiles.image
         // instead.
         ImageLoader.monsterTiles.getImage(tile);
         SpriteDrawer.draw(ImageLoader.monsterTiles.image, Enemy.Animation.frame.xs[part], Enemy.Animation.frame.ys[part],
               110 - Enemy.Animation.anchorX(), 205 - Enemy.Animation.anchorY(), Enemy.Animation.frame.width,
               Enemy.Animation.frame.height, Enemy.Animation.frame.tiles[part] >> 12 & 7, 0);
      }

      // The same pattern as above: the logo is fetched, and then spriteTitle.image is drawn
      // centered at x 120.
      spriteTitle.getImage(38);
      Display.graphics.drawImage(spriteTitle.image, 120, 40, 17);

      // Any exception from loading the map or its objects is swallowed, so the timeline still
      // reaches tick 27 and hands over to the game screen.
      try {
         if (animTick == 1) {
            game.map.load();
            UnlockRules.checkUnlocks();
            if (!game.scriptRunning) {
               game.runScript(3, true);
            }
            loadChests();
            this.loadMapObjects();
         }
      } catch (Exception e) {
      }

      if (++animTick == 20) {
         // At tick 20 the tile map is finished, the title and UI sheets are unloaded, and the
         // garbage collector is asked to run before play begins.
         TileMap.finishLoading();
         ImageLoader.clearCache();
         spriteFp.unload();
         spriteTitle.unload();
         spriteEsp.unload();
         spriteUi.unload();
         spriteIc.unload();
         spriteSi.unload();
         spriteFc.unload();
         System.gc();
      }

      // Area music starts only while Tables.isCombatArea() is false. Otherwise the music is stopped.
      if (animTick == 27) {
         // animTick is reset because the game screen and later loads start their counts from 0.
         animTick = 0;
         queueScreen(6);
         if (!Tables.isCombatArea()) {
            playAreaMusic();
         } else {
            Display.stopSound();
         }

         // A script paused by enterScene resumes here, after the area has loaded.
         if (game.scriptRunning) {
            game.continueScript();
         }
      }
   }

   /**
    * Clears all 10 slots so that addNpc starts again from index 0.
    */
   public static void clearNpcList() {
      for (int i = 0; i < npcList.length; ++i) {
         npcList[i] = null;
      }

      npcCount = 0;
   }

   /**
    * Each NPC's attackTimer starts at its own index, so NPCs are staggered. There is no capacity
    * check against the 10 slots.
    */
   public static void addNpc(byte type, int x, int y, byte direction) {
      // npcCount is both the slot written and the attackTimer value, then it is incremented. The
      // third call, for example, fills slot 2 with a timer of 2.
      npcList[npcCount] = new Enemy(type, (byte) 0, x, y, direction, game);
      npcList[npcCount].attackTimer = npcCount;
      ++npcCount;
   }

   /**
    * Register 13 above 0 leaves no actors. Register 6 above 0 keeps the current actors. Areas 22
    * and 39 get one boss each. Any other area gets one enemy for each cell in map.enemyCells.
    */
   public final void loadMapObjects() {
      if (ScriptRunner.registers[13] > 0) {
         game.map.enemyCount = 0;
         // An empty list, not none: the hero's checks walk it on every frame of the cut-scene.
         game.actors = new Sprite[0];
         return;
      }
      if (ScriptRunner.registers[6] > 0) {
         return;
      }
      // The two boss areas override the map's enemy count with 1 so the array below has room for
      // exactly the boss.
      if (ScriptRunner.registers[3] == 22 || ScriptRunner.registers[3] == 39) {
         game.map.enemyCount = 1;
      }

      game.actors = new Sprite[game.map.enemyCount];
      if (ScriptRunner.registers[3] == 22 || ScriptRunner.registers[3] == 39) {
         try {
            switch (ScriptRunner.registers[3]) {
            case 22:
               game.actors[0] = new BossEnemy(game, 204, 405, (byte) 3);
               break;
            case 39:
               game.actors[0] = new BossEnemy(game, 130, 180, (byte) 4);
               break;
            default:
               break;
            }
         } catch (Exception e) {
            // A failure while building the boss is printed and swallowed, which leaves actors[0]
            // null.
            e.printStackTrace();
            e.getMessage();
         }
      } else {
         for (int slot = 0; slot < game.actors.length; slot++) {
            // The enemy type is the tile value at the enemy's cell minus 21.
            byte type = (byte) (game.map.tileAt(game.map.enemyCells[slot]) - 21);
            byte direction = (byte) Display.random(0, 3);
            // Cells are numbered row * columns + column. With 20 columns, cell 47 is row 2, column
            // 7.
            int row = game.map.enemyCells[slot] / game.map.columns;
            int column = game.map.enemyCells[slot] % game.map.columns;
            // The player covers the rows of posY and posY - hitHeight and the columns of posX and
            // posX + hitWidth. An enemy spawns on its own cell unless both its row and its column
            // hit the player's box.
            if (GameScreen.player.posY / 24 != row && (GameScreen.player.posY - GameScreen.player.hitHeight) / 24 != row
                  || GameScreen.player.posX / 24 != column && (GameScreen.player.posX + GameScreen.player.hitWidth) / 24 != column) {
               game.actors[slot] = new Enemy(type, (byte) 0, row, column, direction, game);
            } else {
               // The player stands on this cell, so spawn at the neighbouring cell instead
               game.actors[slot] = new Enemy(type, (byte) 0, game.map.enemyCells[slot > 0 ? slot - 1 : slot + 1] / game.map.columns,
                     game.map.enemyCells[slot > 0 ? slot - 1 : slot + 1] % game.map.columns, direction, game);
            }
         }
      }
      // Cleared after every spawn, including the boss areas.
      Enemy.rareEquipmentOut = false;
   }

   /**
    * Clears every entry of game.units and resets GameScreen.unitCount, so addUnit starts again at
    * index 0.
    */
   public static void clearUnits() {
      for (int i = 0; i < game.units.length; ++i) {
         game.units[i] = null;
      }

      GameScreen.unitCount = 0;
   }

   /**
    * Appends to game.units without a capacity check.
    */
   public static void addUnit(int typeId, int orientation, int x, int y) {
      // The unit is written at GameScreen.unitCount, and then the count moves on.
      game.units[GameScreen.unitCount] = new Unit(game, typeId, orientation, x, y);
      ++GameScreen.unitCount;
   }

   private static void clearChests() {
      // Clears all five slots before the count resets, so no chest from the previous area stays
      // reachable.
      for (int i = 0; i < chests.length; ++i) {
         chests[i] = null;
      }

      chestCount = 0;
   }

   /**
    * Rebuilds the chest list from the chests whose area equals the current area (register 3).
    */
   private static void loadChests() {
      // The lists are cleared first, so calling this twice for the same area does not duplicate
      // chests.
      clearChests();

      // Chest.posX.length sets the loop bound, so Chest.areas must be at least as long. A chest is
      // kept when its area equals register 3.
      for (int i = 0; i < Chest.posX.length; ++i) {
         if (Chest.areas[i] == ScriptRunner.registers[3]) {
            chests[chestCount] = new Chest((byte) i);
            ++chestCount;
         }
      }
   }

   /**
    * Draws the purchase page when it exists. Before initState stage 2 this does nothing.
    */
   public final void runPurchasePage() {
      if (this.purchasePage == null) {
         return;
      }
      this.purchasePage.render();
   }

   /**
    * Steps the shared slide-bar dialog one frame and returns true only while it is fully open,
    * which is when callers draw its contents. The top argument is not read, because the bar is
    * centered at y 160. With autoClose set, the bar closes by itself after 20 open frames.
    */
   public final boolean openBox(int top, int height, boolean autoClose) {
      switch (dialogState) {
      case 0:
         // When the bar finishes opening it stays open. If register 6 is above 0, the running
         // script is resumed so it can drive the dialog.
         if (drawSlideBar(160, height, (byte) 0)) {
            dialogState = 2;
            if (ScriptRunner.registers[6] > 0) {
               game.continueScript();
            }
         }
         break;
      case 1:
         if (drawSlideBar(160, height, (byte) 1)) {
            // Runs once, on the frame the bar finishes closing. The action depends on the screen
            // and, for screen 6, on GameScreen.state. dialogChoice is -1 after a cancel and
            // otherwise the highlighted row.
            dialog: switch (currentScreen) {
            case 6:
               switch (GameScreen.state) {
               case 11:
                  // State 11: if the bag check says it is full, the expand prompt (21) is shown.
                  // Otherwise a pickup is allowed and play resumes.
                  this.reopenShop = false;
                  if (GameScreen.isReadyToAdvance()) {
                     this.showItemPrompt(21);
                     break;
                  }
                  BagStore.pickupState = 1;
                  game.requestState(1);
                  break;
               case 12:
                  // A cancel in the bag item menu goes back to state 5. Row 0 uses the item and
                  // row 1 drops it.
                  if (dialogChoice == -1) {
                     game.requestState(5);
                     break;
                  }
                  switch (dialogChoice) {
                  case 0:
                     // Bag item types: 1 and 2 are consumed unless the player's action is 1. Type 3 goes
                     // to state 17. Type 4 grants a bonus and removes its slot. Types 5 to 7, and
                     // 11 to 14 once itemIdentified is set, fall through to equipping. Other types do
                     // nothing.
                     switch (BagStore.bagItemTypes[game.index]) {
                     case 1:
                        if (GameScreen.player.status == 1) {
                           message = "\u7729\u6655\u72b6\u6001\uff0c\u4e0d\u53ef\u4f7f\u7528";
                        } else {
                           message = "\u4f7f\u7528\u6210\u529f";
                           GameScreen.player.useHealItem();
                        }
                        game.clampIndex();
                        game.requestState(15);
                        break dialog;
                     case 2:
                        if (GameScreen.player.status == 1) {
                           message = "\u7729\u6655\u72b6\u6001\uff0c\u4e0d\u53ef\u4f7f\u7528";
                        } else {
                           message = "\u4f7f\u7528\u6210\u529f";
                           GameScreen.player.useEnergyItem();
                        }
                        game.clampIndex();
                        game.requestState(15);
                        break dialog;
                     case 3:
                        game.requestState(17);
                        break dialog;
                     case 4:
                        GameScreen.player.gainBonus();
                        message = "\u4f7f\u7528\u6210\u529f";
                        BagStore.removeSlot(game.index);
                        game.clampIndex();
                        game.requestState(15);
                        break dialog;
                     case 5:
                     case 6:
                     case 7:
                        break;
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                        // For types 11 to 14, the first use costs one item of type 3 and sets
                        // itemIdentified. Without a type-3 item it only shows a message.
                        if (!BagStore.itemIdentified[game.index]) {
                           if (BagStore.hasItem((byte) 3)) {
                              message = "\u4f7f\u7528\u4e86|" + ItemCatalog.itemNames[2];
                              BagStore.itemIdentified[game.index] = true;
                              BagStore.reduceCount((byte) 3, 1);
                              game.clampIndex();
                              game.requestState(15);
                              break dialog;
                           }
                           message = "\u9700\u8981|" + ItemCatalog.itemNames[2];
                           game.requestState(15);
                           break dialog;
                        }
                        break;
                     default:
                        break dialog;
                     }
                     // Reached by types 5 to 7 and by identified types 11 to 14. The item at
                     // game.index is used as equipment, and the message state (15) follows.
                     message = "\u88c5\u5907\u6210\u529f";
                     BagStore.useItem(game.index);
                     game.clampIndex();
                     game.requestState(15);
                     break;
                  case 1:
                     switch (BagStore.bagItemTypes[game.index]) {
                     // Types 5 to 7 cannot be dropped, so row 1 just returns to the item list.
                     case 5:
                     case 6:
                     case 7:
                        game.requestState(5);
                        break;
                     default:
                        // A type-14 item in row 2 cannot be dropped while register 9 is 0.
                        if (BagStore.bagItemTypes[game.index] == 14 && BagStore.itemRow[game.index] == 2
                              && ScriptRunner.registers[9] == 0) {
                           message = "\u4e0d\u80fd\u4e22\u5f03";
                           game.requestState(15);
                           break;
                        }
                        message = "\u4e22\u5f03\u6210\u529f";
                        // Types 1 to 3 are reduced by 100 instead of having their slot removed.
                        // Every other type loses its slot.
                        if (BagStore.bagItemTypes[game.index] >= 1 && BagStore.bagItemTypes[game.index] <= 3) {
                           BagStore.reduceCount(BagStore.bagItemTypes[game.index], 100);
                        } else {
                           BagStore.removeSlot(game.index);
                        }
                        game.clampIndex();
                        game.requestState(15);
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 15:
                  game.requestState(5);
                  break;
               case 18:
                  game.requestState(17);
                  break;
               case 20:
                  if (dialogChoice == -1) {
                     // Cancel in the equipment menu returns to state 6. Row 0 lists items of the
                     // same type, and row 1 unequips the item into the bag.
                     game.requestState(6);
                     break;
                  }
                  switch (dialogChoice) {
                  case 0:
                     game.filterByType(game.index);
                     if (game.candidateCount == 0) {
                        message = "\u65e0\u540c\u7c7b\u88c5\u5907";
                        game.requestState(21);
                        break;
                     }
                     game.requestState(19);
                     break;
                  case 1:
                     if (BagStore.equipItem(game.index)) {
                        message = "\u5df2\u7ecf\u5378\u4e0b";
                        game.requestState(21);
                        break;
                     }
                     message = "|\u80cc\u5305|\u5df2\u6ee1";
                     game.requestState(21);
                     break;
                  default:
                     break;
                  }
                  break;
               case 21:
                  game.requestState(6);
                  break;
               case 22:
                  // Spells are swapped only when the choice is a row and not a cancel. State 8
                  // follows in both cases.
                  if (dialogChoice >= 0) {
                     SpellBook.swapSlots(game.index, (byte) dialogChoice);
                  }
                  game.requestState(8);
                  break;
               case 23:
                  game.requestState(14);
                  break;
               case 25:
                  game.requestState(16);
                  break;
               case 28:
                  // Buying takes price * quantity from the money. For example, a price of 30 with
                  // quantity 4 costs 120. Shop indices 0 to 2 add to bag item types 1 to 3.
                  if (game.quantity > 0) {
                     GameScreen.player.money -= ItemCatalog.itemPrices[game.index] * game.quantity;
                     switch (game.index) {
                     case 0:
                        BagStore.addCount((byte) 1, game.quantity);
                        break;
                     case 1:
                        BagStore.addCount((byte) 2, game.quantity);
                        break;
                     case 2:
                        BagStore.addCount((byte) 3, game.quantity);
                        break;
                     default:
                        break;
                     }
                  }
                  game.requestState(27);
                  break;
               case 29:
                  this.reopenShop = false;
                  // The shop checks the bag first. If it is full, the expand prompt is shown and
                  // reopenShop brings the shop back on the next entry to screen 6.
                  if (GameScreen.isReadyToAdvance()) {
                     this.reopenShop = true;
                     this.showItemPrompt(21);
                     break;
                  }
                  game.requestState(27);
                  break;
               case 31:
                  // The sell list is rebuilt before selling so that game.index refers to the
                  // current list.
                  game.initSellList();
                  game.buildSellList();
                  if (game.quantity > 0) {
                     game.sellItem(game.index, game.quantity);
                  }
                  game.requestState(30);
                  break;
               case 32:
                  game.requestState(1);
                  break;
               case 33:
                  game.requestState(1);
                  break;
               case 34:
                  game.requestState(1);
                  break;
               case 37:
                  game.requestState(38);
                  break;
               case 38:
                  game.requestState(65);
                  break;
               case 39:
                  // Revives with full HP and MP. Choice 0 increments deathCount and halves money, and
                  // play continues. Choice 1 resets progress and returns to the main menu.
                  GameScreen.player.hp = CombatCalc.getMaxHp(GameScreen.player);
                  // Money is halved with integer division, so 501 becomes 250.
                  GameScreen.player.mana = CombatCalc.getMaxMp(GameScreen.player);
                  GameScreen.player.setStatus((byte) 0);
                  GameScreen.player.buffTimeLeft = 0;
                  GameScreen.player.refreshMoveVector();
                  GameScreen.player.setState((byte) 0);
                  GameScreen.player.magicResist = false;
                  switch (dialogChoice) {
                  case 0:
                     GameScreen.player.deathCount++;
                     GameScreen.player.money /= 2;
                     game.requestState(40);
                     break;
                  case 1:
                     GameScreen.player.sparkType = 0;
                     game.targetPanelShown = false;
                     game.targetPanelTimer = 0;
                     Hero.resetProgress();
                     GameScreen.player.deathFrame = 0;
                     queueScreen(2);
                     break;
                  default:
                     break;
                  }
                  break;
               case 40:
                  game.requestState(1);
                  break;
               case 41:
                  // A running script resumes first. A pending main-task update then takes over
                  // from the default state 1.
                  if (game.scriptRunning) {
                     game.continueScript();
                  }
                  if (game.mainTaskPending) {
                     game.notifyMainTaskUpdated();
                     break;
                  }
                  game.requestState(1);
                  break;
               case 42:
                  if (game.scriptRunning) {
                     game.continueScript();
                  }
                  game.requestState(1);
                  break;
               case 49:
                  game.requestState(1);
                  // Along with returning to state 1, register 11 is set to 30.
                  ScriptRunner.registers[11] = 30;
                  break;
               case 50:
                  switch (dialogChoice) {
                  case -1:
                  case 1:
                     game.requestState(1);
                     break;
                  case 0:
                     game.requestState(65);
                     break;
                  default:
                     break;
                  }
                  break;
               case 53:
                  game.requestState(65);
                  break;
               case 62:
                  game.requestState(1);
                  break;
               case 63:
                  game.requestState(1);
                  break;
               case 64:
                  // In state 64, row 0 lists matching items or shows a message. Row 1 and cancel
                  // both fall through to state 6.
                  if (dialogChoice != -1) {
                     switch (dialogChoice) {
                     case 0:
                        game.filterByType(game.index);
                        if (game.candidateCount == 0) {
                           message = "\u65e0\u88c5\u5907";
                           game.requestState(21);
                           break dialog;
                        }
                        game.requestState(19);
                        break dialog;
                     case 1:
                        break;
                     default:
                        break dialog;
                     }
                  }
                  game.requestState(6);
                  break;
               case 66:
                  switch (dialogChoice) {
                  case -1:
                  case 1:
                     game.requestState(1);
                     break;
                  case 0:
                     game.requestState(65);
                     break;
                  default:
                     break;
                  }
                  break;
               case 67:
                  game.requestState(26);
                  break;
               case 68:
                  switch (dialogChoice) {
                  case -1:
                  case 1:
                     game.requestState(65);
                     break;
                  case 0:
                     game.requestState(37);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 12:
               // Empty-slot dialog: row 0 goes to screen 10, which starts a new game because the
               // slot is empty. Row 1 or cancel returns to the slot picker.
               switch (dialogChoice) {
               case -1:
               case 1:
                  queueScreen(11);
                  break;
               case 0:
                  queueScreen(10);
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            // Every closed dialog resets the bar, timer and choice, so the next one opens from
            // zero height with row 0 highlighted. A running script is then resumed.
            dialogState = 0;
            dialogHeight = 0;
            dialogTimer = 0;
            dialogChoice = 0;
            if (game.scriptRunning) {
               game.continueScript();
            }
         }
         break;
      case 2:
         drawSlideBar(160, height, (byte) 2);
         // While open, the bar is drawn still and the timer counts. With autoClose it starts
         // closing on the 21st open frame.
         ++dialogTimer;
         if (autoClose && dialogTimer > 20) {
            dialogTimer = 0;
            dialogState = 1;
         }
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Moves an open dialog to closing and plays okSound. The timer check ignores keys for the first
    * two open frames, so the key that opened the dialog does not also close it.
    */
   public static boolean confirmSelection() {
      if (dialogState == 2 && dialogTimer > 1) {
         dialogState = 1;
         Display.playSound(okSound, false);
         return true;
      }
      return false;
   }

   /**
    * Returns -9999 until the dialog has been open for two frames. That value matches no key case
    * in handleMenuKey, so early key presses are ignored.
    */
   public static int getSelectedOr(int keyCode) {
      if (dialogState == 2 && dialogTimer > 1) {
         return keyCode;
      }
      return -9999;
   }

   /**
    * Draws the two rows only while the bar is fully open. The arrow is centered on the highlighted
    * row, since (fontHeight - 9) / 2 offsets a 9-pixel arrow within the font height.
    */
   public final void drawTwoLines(String first, String second) {
      if (dialogState != 2) {
         return;
      }
      GameScreen.drawColoredText(first, 90, 140, 20, 16777215);
      GameScreen.drawColoredText(second, 90, 180, 20, 16777215);
      switch (dialogChoice) {
      case 0:
         drawArrow(70, 140 + (Display.fontHeight - 9) / 2, false, 16777215);
         return;
      case 1:
         drawArrow(70, 180 + (Display.fontHeight - 9) / 2, false, 16777215);
         break;
      default:
         break;
      }
   }

   /**
    * The arrow sits 4 pixels below the top of row dialogChoice, so its position follows the
    * highlighted row.
    */
   public final void drawThreeLines(int top, int spacing, String first, String second, String third) {
      GameScreen.drawColoredText(first, 90, top + 0, 20, 16777215);
      GameScreen.drawColoredText(second, 90, top + spacing, 20, 16777215);
      GameScreen.drawColoredText(third, 90, top + (spacing << 1), 20, 16777215);
      drawArrow(70, top + 4 + spacing * dialogChoice, false, 16777215);
   }

   public static void setMessage(String text) {
      message = text;
   }

   public static void drawMessageCentered(int highlightColor) {
      // The width is measured on the whole message, with any '|' characters included, before
      // drawColoredText splits it on '|'.
      int stringWidth = Display.font.stringWidth(message);
      GameScreen.drawColoredText(message, (240 - stringWidth) / 2, (320 - Display.fontHeight) / 2, "|", 16777215, highlightColor, 20);
   }

   public static void handleMenuKey(int count, boolean cancellable) {
      // Keys are ignored while register 6 is above 0, because the running script drives the dialog
      // then.
      if (ScriptRunner.registers[6] > 0) {
         return;
      }
      switch (getSelectedOr(Display.keyCode)) {
      case -7:
         if (!cancellable) {
            return;
         }
         // Cancel sets the choice to -1 only when confirmSelection accepts the key. The closing
         // branch of openBox then sees -1.
         if (confirmSelection()) {
            dialogChoice = -1;
         }
         break;
      case -6:
      case -5:
      case 53:
         confirmSelection();
         return;
      case -2:
      case 56:
         // Moves the highlight within count rows. For the empty-slot dialog, count is 2.
         dialogChoice = Display.wrapIncrement(dialogChoice, count, true);
         Display.playSound(chooseSound, true);
         return;
      case -1:
      case 50:
         dialogChoice = Display.wrapDecrement(dialogChoice, count, true);
         Display.playSound(chooseSound, true);
         return;
      default:
         break;
      }
   }

   /**
    * Draws a 9-pixel-tall, 6-pixel-wide arrow: a filled triangle with a vertical line on its flat
    * side. pointLeft chooses which way it faces.
    */
   public static void drawArrow(int x, int y, boolean pointLeft, int color) {
      Display.graphics.setColor(color);
      if (pointLeft) {
         Display.graphics.fillTriangle(x, y + 4, x + 5, y, x + 5, y + 9);
         Display.graphics.drawLine(x - 1 + 6, y, x - 1 + 6, y + 9);
         return;
      }
      Display.graphics.drawLine(x, y, x, y + 9);
      Display.graphics.fillTriangle(x + 1, y, x + 6, y + 4, x + 1, y + 9);
   }

   // mode 0 opens the bar, mode 1 closes it, mode 2 keeps it still; returns true once opening or closing is done
   private static boolean drawSlideBar(int centerY, int height, byte mode) {
      // Two black bands grow from centerY up and down by dialogHeight, each edged by two colored
      // lines, with ui image 12 at opposite corners.
      Display.graphics.setColor(0);
      Display.graphics.fillRect(0, centerY - 2 - dialogHeight, 240, dialogHeight + 2);
      Display.graphics.fillRect(0, centerY, 240, dialogHeight + 2);
      Display.graphics.setColor(14155773);
      Display.graphics.drawLine(0, centerY - 1 - dialogHeight, 240, centerY - 1 - dialogHeight);
      Display.graphics.drawLine(0, centerY + 1 + dialogHeight, 240, centerY + 1 + dialogHeight);
      Display.graphics.setColor(36303);
      Display.graphics.drawLine(0, centerY - 2 - dialogHeight, 240, centerY - 2 - dialogHeight);
      Display.graphics.drawLine(0, centerY + 2 + dialogHeight, 240, centerY + 2 + dialogHeight);
      Display.graphics.drawImage(spriteUi.getImage(12), 0, centerY - dialogHeight - spriteUi.getImage(12).getHeight(), 20);
      Display.drawTransformed(spriteUi.getImage(12), 240 - spriteUi.getImage(12).getWidth(), centerY + dialogHeight + 1, 3);
      // Opening grows the bar by 10 per frame until it reaches height - 2. For height 55 that is
      // 10, 20, 30, 40, 50, then 60, which is clamped to 53 on the sixth frame. Closing shrinks it
      // by 10 per frame down to 0.
      if (mode == 0) {
         dialogHeight += 10;
      } else if (mode == 1) {
         dialogHeight -= 10;
      }

      if (dialogHeight >= height - 2 && mode == 0) {
         dialogHeight = height - 2;
         return true;
      }
      if (dialogHeight <= 0 && mode == 1) {
         dialogHeight = 0;
         return true;
      }
      return false;
   }

   /**
    * Sets register 3 to the area and register 4 to Tables.areaMaps for it, places the hero, and
    * queues the loading screen. When immediate is true, the switch is applied now instead of on
    * the next changeScreen.
    */
   public final void enterScene(int area, int x, int y, byte facing, boolean immediate) {
      // Pausing the script here lets loadingScreenDraw resume it at tick 27, after the new area is
      // loaded.
      GameScreen.blackout = false;
      game.pauseScript();
      ScriptRunner.registers[3] = area;
      ScriptRunner.registers[4] = Tables.areaMaps[area];
      GameScreen.player.setState((byte) 0);
      GameScreen.player.setFacing(facing);
      GameScreen.player.posX = x;
      GameScreen.player.posY = y;
      GameScreen.player.refreshMoveVector();
      // Register 19 is 1 only on the first entry after a save is restored on screen 10. Every
      // other entry writes 0.
      if (this.freshLoad) {
         this.freshLoad = false;
         ScriptRunner.registers[19] = 1;
      } else {
         ScriptRunner.registers[19] = 0;
      }

      // Without immediate, the loading screen starts at the next changeScreen. With it, the switch
      // is applied before this method returns.
      queueScreen(8);
      if (immediate) {
         this.changeScreen();
      }
   }

   /**
    * Opens the same page as main menu row 3, using the same id built from three controller values.
    */
   public final void openGameCenter() {
      LinkOpener.open("http://games.example/mc/GameCenter.aspx?id=" + PurchasePage.controller.read(7, 5)
            + PurchasePage.controller.read(7, 6) + PurchasePage.controller.read(7, 7));
   }
}
