/*
 * Drives the player-controlled Sprite: walking with collision and a sideways slide around
 * obstacles, a melee combo whose frame number decides hits, spells with launched, thrown and
 * particle-burst effects, buffs, regeneration, pickups, on-screen messages and levelling. Input
 * reaches handleInput and act, tick advances the attack and resolves hits, and animate advances
 * poses. The many update methods advance timers that the matching draw methods read in the same
 * frame, so each effect is a field pair of a flag and a counter. Static fields such as weaponTier,
 * armorTier, lastAttackFrame, spellIndex, comboCount and the message queue are shared by every
 * instance and survive reset. Every public draw method except drawMessages returns at once while
 * GameScreen2.getFlag(13) is above 0.
 */
package game;

import app.audio.Display;
import app.render.SpriteDrawer;
import app.codes.ImageLoader;
import game.ui.GameScreen;
import game.ui.GameScreen2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import calrevo.ScriptRunner;

public final class Hero extends Sprite {
    /**
     * Shared by all instances and saved with the hero. It selects the reach tables (clamped to
     * index 4), the swing and afterimage animations (48 per tier), the weapon overlay (42 per
     * tier, 3 in spell poses) and the wide-hit frame in tick. Set it through setWeaponTier so that
     * weaponLevel and lastAttackFrame follow it; a direct write leaves those two at the old tier's
     * values.
     */
    public static byte weaponTier;
    /**
     * Shared and saved like weaponTier, but nothing is derived from it: bodySet turns it into a
     * body sprite set, and pickHeroTileVariant uses the values 1, 3, 4 and 5 to tint tiles.
     */
    private static byte armorTier;
    /**
     * Last direction handed to handleInput, or -1. setFacing resets it to -1, so it keeps a value
     * only while an attack declines the turn.
     */
    public byte inputDir = -1;
    public int deathCount;
    /**
     * tick sets this back to 0 when the attack chain passes lastAttackFrame.
     */
    public byte doubleTapStep;
    public byte doubleTapKey;
    /**
     * Raised by animate in phase 1 of state 4 and cleared by drawFlash after one draw, so the
     * flash shows for a single frame per push.
     */
    private boolean showHitFlash;
    /**
     * Sideways correction from computeStepOffset, rebuilt on every updatePosition and added to the
     * move; at most one of slideX and slideY is non-zero, chosen by the facing.
     */
    private byte slideX;
    private byte slideY;
    /**
     * Remaining scripted steps. Each updatePosition lowers it by one; at 0 the hero goes idle and
     * a running script continues. 0 means no scripted walk.
     */
    private int walkSteps;
    /**
     * Extra max health gained through gainBonus in steps of 500; it is saved and cleared by reset,
     * and CombatCalc.getMaxHp reads it from the hero.
     */
    public int maxHealthBonus = 0;
    /**
     * These are the attack frames that end a combo segment in tick. Index 4 (frame 13) also
     * triggers the afterimage in updateAfterimage.
     */
    public static final int[] comboSegmentEnds = {0, 4, 7, 10, 13};
    /**
     * Lets the attack run past the next segment end in tick; tick clears it after one use, so each
     * further segment needs it set again before that segment's last frame.
     */
    public boolean skipReset = false;
    /**
     * weaponTier + 1 capped at 5, derived in setWeaponTier; its only use is to compute
     * lastAttackFrame.
     */
    private static int weaponLevel = 1;
    /**
     * afterimageX, afterimageY and afterimageDir are a snapshot taken by updateAfterimage on frame
     * 13, so the afterimage stays where the hero was while the hero moves on.
     */
    private int afterimageX;
    private int afterimageY;
    private int afterimageDir;
    /**
     * True while the afterimage runs; updateAfterimage clears it when afterimageFrame wraps from 7
     * back to 0.
     */
    private boolean afterimageShown = false;
    /**
     * Gains one per level in gainExp; saved and cleared by reset.
     */
    public int skillPoints = 0;
    /**
     * Experience inside the current level. gainExp subtracts the threshold of each level it
     * grants, so after a granted level-up this is below expTable[level].
     */
    public int experience;
    /**
     * Idle pose 0 or 1 and walk pose 0 to 5, advanced by animate and added to the body and overlay
     * base tiles in drawBody and drawBodyFrame.
     */
    public int idleFrame;
    public int walkFrame;
    /**
     * Counts animate calls in state 0 modulo 2, so idleFrame changes on every second call.
     */
    private int idleCounter;
    /**
     * Afterimage frame 0 to 7, advanced by updateAfterimage and added to the afterimage animation
     * base in drawAfterimage.
     */
    private int afterimageFrame;
    /**
     * Phase 0, 1 or 2 of the push in state 4: phase 0 draws the body, phase 1 hides it and raises
     * the flash, phase 2 applies the jump. animate advances it and returns to state 0 when it
     * wraps to 0.
     */
    private int pushPhase;
    /**
     * Ticks spent in the current spell state. animate raises it and sets it back to 0 when the
     * state ends; drawBody, drawBodyFrame and pickHeroTileVariant read it to pick casting frames,
     * the second overlay tile and single-tick flashes.
     */
    public int stateTimer;
    /**
     * Six burst particles. drawParticles draws a particle while its alive flag is false; stepSpell
     * sets every flag true, advanceParticles clears them one at a time to release them, and
     * drawParticles sets the flag true again once the particle's animation is done.
     */
    private Particle[] particles = new Particle[6];
    /**
     * Projectile state for castType 2 spells, holding spell, direction, position and speed;
     * releaseSpell writes it and updateLaunch moves it.
     */
    private Particle launchedObject;
    /**
     * weaponTier clamped to 4, the last index of reachLengths and reachWidths.
     */
    private int tierIndex;
    /**
     * Per-offset flags of computeStepOffset. lowBlocked and highBlocked fail only the offset being
     * tried, while lowEdgeHit and highEdgeHit close that side for every larger offset in the same
     * search.
     */
    private boolean lowBlocked;
    private boolean highBlocked;
    private boolean lowEdgeHit;
    private boolean highEdgeHit;
    /**
     * Scratch rectangle that map.getObjectRect fills during the slide search.
     */
    private int[] probeRect;
    /**
     * Horizontal shadow shift, recomputed on every drawShadow call: 3 by default, -3 facing left,
     * and 3 + spriteWidth / 2 + 3 facing right.
     */
    private int shadowOffsetX;
    /**
     * Highest attackFrame the chain may reach, kept in step with weaponTier by setWeaponTier. The
     * initial 3 matches tier 0.
     */
    private static int lastAttackFrame = 3;
    /**
     * Jump vector found by tryPush and applied by animate in phase 2 of state 4. Each facing sets
     * only one of the two, so at most one is non-zero.
     */
    private int pushDx;
    private int pushDy;
    /**
     * tryPush refuses until this reaches 20 and sets it to 0 after a successful push.
     */
    public int ticksSincePush;
    /**
     * Facing back toward the actor just jumped past, set by tryPush, or -1. autoAim, when status
     * is not 5, tries it first and then sets it back to -1.
     */
    private byte pendingDir;
    /**
     * Static scratch rectangle for the solid-object landing check in tryPush.
     */
    private static int[] landingRect = new int[4];
    /**
     * Tint variant for the tile being drawn, written by pickHeroTileVariant, pickEffectTileVariant
     * and drawSparks and passed straight to getTintedImage or drawAnimatedIcon; -1 keeps the plain
     * tile.
     */
    private byte tileVariant;
    private int backSwingAnim;
    private int frontSwingAnim;
    private int afterimageAnim;
    /**
     * overlayTile, currentTile and overlayX are scratch values of drawBodyFrame: the tile ids
     * being drawn and the screen x of the weapon overlay.
     */
    private int overlayTile;
    private int overlayAnim;
    private int currentTile;
    private int overlayX;
    /**
     * Current spell, shared by all instances and used to index every SpellBook table. castSpell
     * changes it only when no cast is running, so it stays fixed for the draw and step methods
     * during a cast.
     */
    public static byte spellIndex;
    /**
     * particleTicks counts advanceParticles calls since the burst started; tickParity and tickHalf
     * are its remainder and quotient by 2, which pick the particle to release.
     */
    private int particleTicks;
    private int tickParity;
    private int tickHalf;
    /**
     * True from castSpell until stepSpell ends the cast; the spell draw and step methods return at
     * once while it is false.
     */
    private boolean casting;
    /**
     * stepFrame is the counter of the layer being drawn. frontStep and backStep count stepSpell
     * calls for the front and back layers; frontStep also limits particle damage in tick and times
     * the halo and dimming in drawSpell.
     */
    private byte stepFrame;
    private byte frontStep;
    private byte backStep;
    /**
     * True from the stepSpell call at burstStart until the cast ends; it gates particle drawing,
     * release and damage.
     */
    private boolean particleActive;
    /**
     * Screen positions of the six particles, drawn without camera conversion. stepSpell spreads
     * them over two columns 120 pixels apart and three rows 106 pixels apart.
     */
    private int[][] particleTarget;
    /**
     * Draw order of the particles, a permutation of 0 to 5 set to the identity by reset and
     * shuffled by stepSpell.
     */
    private int[] particleOrder;
    private int castTransform;
    private int castAnim;
    /**
     * Ticks left on the active buff; stepSpell sets it to 720 and updateBuff counts it down.
     */
    public int buffTimeLeft;
    private boolean targetAhead;
    /**
     * bubbleTimer counts updateBubble calls since the bubble appeared. bubbleType is -1 for none,
     * 1 for a lethal hit, 2 for a critical hit and 3 for a backstab, as pickBubble sets it.
     */
    public int bubbleTimer;
    public byte bubbleType;
    private Image bubbleImage;
    private int bubbleImageX;
    private int bubbleIconX;
    /**
     * Index in screen.actors of the thrown spell's target, or -1 when no live actor is on screen.
     */
    private int targetIdx;
    /**
     * launching is true from releaseSpell until updateLaunch retires the projectile; launchTick
     * counts its frames, launchOffX and launchOffY hold the sweep offset at which it struck, and
     * launchHit stops its movement after a hit.
     */
    private boolean launching;
    private int launchTick;
    private int launchOffX;
    private int launchOffY;
    private boolean launchHit;
    private int launchFrame;
    private int launchAnimBase;
    private int launchTile;
    private int launchAnim;
    /**
     * Scratch values for the hit sweep in updateLaunch.
     */
    private boolean hitFlag;
    private int probeOffX;
    private int probeOffY;
    private int hitX;
    private int hitY;
    /**
     * thrownTick counts the thrown effect's frames, thrownActive is true while it plays, and
     * thrownX, thrownY are the map position where it is drawn.
     */
    private int thrownTick;
    private boolean thrownActive;
    private int thrownX;
    private int thrownY;
    /**
     * buffIconFrame alternates between 0 and 1 through toggleBuffIcon; buffIconTile and
     * buffIconVariant are scratch values of drawBuffIcon.
     */
    private int buffIconFrame;
    private int buffIconTile;
    private int buffIconVariant;
    private int shuffleIdx;
    /**
     * While true, drawBurst draws frame burstFrame of the burst image and updateBurst advances it,
     * clearing the flag after frame 1.
     */
    public boolean burstActive;
    int burstFrame;
    private int burstW;
    private int burstH;
    private int sparkX;
    private int sparkY;
    /**
     * sparkTimer counts updateSparks calls while sparkType is positive; sparkType selects the icon
     * in drawSparks and returns to 0 after four calls.
     */
    int sparkTimer;
    public byte sparkType;
    /**
     * True once registerHit has counted a hit in this tick; tick clears it and restarts
     * comboTimer.
     */
    private boolean hitThisTick;
    /**
     * Hits counted across ticks, shared by all instances. registerHit adds at most one per tick,
     * tick clears it after more than 30 ticks without a hit, and drawCombo shows it from 3 up.
     */
    private static int comboCount;
    /**
     * Scratch for the target's body rectangle returned by bodyRect, reused on every attack test.
     */
    private int[] targetRect;
    /**
     * Vertical shifts of the up and down attack areas in layoutAttackArea: offsetDown raises the
     * up area above the hit box, and offsetUp sets how far above the hit box the down area starts.
     */
    private int offsetUp;
    private int offsetDown;
    /**
     * Per-direction count of actors each attack area would cover, rebuilt on every autoAim call.
     */
    private byte[] votes;
    /**
     * These hold the attack area length and width for weapon tiers 0 to 4, read by layoutAttackArea. Both
     * tables need five entries.
     */
    private static final int[] reachLengths = {30, 33, 33, 39, 42};
    private static final int[] reachWidths = {12, 15, 18, 21, 24};
    /**
     * Frame with extra hit rules for the current weaponTier, recomputed on every tick; 100 means
     * none.
     */
    private int wideHitFrame;
    /**
     * Set true at the start of hit resolution and cleared by registerHit; tick reads it to apply
     * charge healing and the bubble only after a tick that hit.
     */
    private boolean nothingHit;
    /**
     * Ticks since the last counted hit; above 30, tick clears comboCount.
     */
    private int comboTimer;
    /**
     * Set when comboCount rises; drawCombo draws the larger digit strip once and clears it.
     */
    private boolean freshCombo;
    private Image comboIcon;
    private Image comboDigits;
    private int comboDigitW;
    private int comboDigitH;
    /**
     * chargeAmount is health waiting to be added and shown; chargeReady means the last amount was
     * committed and the next addCharge starts a new one; chargeFrame animates the display for
     * seven steps.
     */
    private int chargeAmount;
    private boolean chargeReady;
    private int chargeFrame;
    private int chargeDigitW;
    private int chargeDigitH;
    private int plusW;
    private int plusH;
    /**
     * Static queue of up to four messages, newest in slot 0. msgCount is how many slots are shown;
     * addMessage pushes into it and fadeMessages ages and expires entries.
     */
    private static byte msgCount = 0;
    private static byte[] msgAge = new byte[4];
    private static byte[] msgType = new byte[4];
    private static String[] msgText = new String[4];
    private static int[] msgColor = new int[4];
    private static int[] msgValue = new int[4];
    private static String[] msgSuffix = new String[4];
    /**
     * Calls since the last regeneration from equipment-set slots 0 and 1.
     */
    private int regenHealthTick;
    private int regenManaTick;
    /**
     * MIDP system face, plain style and small size, set by drawMessages and replaced by
     * Display.font afterwards.
     */
    private static Font msgFont = Font.getFont(0, 0, 8);
    private String msgPrefix;
    private String msgBody;
    /**
     * floatTimer 0 to 4 selects the floating icon frame, floatKind selects its tint, and
     * floatVariant is scratch for that tint.
     */
    private int floatTimer;
    private boolean floatActive;
    private byte floatKind;
    private byte floatVariant;
    /**
     * shieldSub halves the rate at which shieldFrame advances; shieldFrame selects the shield
     * animation and ends invulnerability once it passes 8.
     */
    private int shieldFrame;
    private int shieldSub;
    /**
     * While true, act and castSpell do nothing and drawShield draws the shield. gainExp sets it,
     * and updateInvulnerable clears it after 18 calls.
     */
    public boolean invulnerable;
    /**
     * Actor index and drop slot of the last bag-full tip, so checkPickups requests the tip only
     * once per drop.
     */
    private int tipActor;
    private int tipSlot;
    /**
     * Margin in pixels around the hit box within which a drop point is picked up.
     */
    private int pickupRange;
    /**
     * Experience needed to leave each level, indexed by the current level: 60 entries for levels 0
     * to 59. Leaving level 1 needs 150.
     */
    public static final int[] expTable = {100, 150, 200, 270, 350, 440, 550, 680, 820, 970, 1150, 1400, 1700, 2100, 2600, 3200,
        3900, 4700, 5600, 6600, 7800, 9100, 10500, 12000, 13600, 15400, 17300,
        19400, 21600, 24000, 26500, 29000, 31600, 34300, 37000, 39800, 42800,
        46000, 49400, 53000, 56800, 61000, 65200, 69600, 74200, 79000, 84000,
        89200, 94600, 100200, 106000, 112000, 118300, 124900, 131800, 139000,
        146500, 154300, 162400, 172000};
    /**
     * hintBlink advances while a unit is ahead and sets how many dots drawTargetHint shows; hintX
     * and hintY are the hint box's screen corner.
     */
    private int hintBlink;
    private int hintX;
    private int hintY;

    /**
     * This fills particleOrder with 0 to 5 and gives each slot a fresh Particle. particleOrder must
     * already be allocated.
     */
    public final void reset() {
        // The draw order starts as the identity each time, and each slot gets a new Particle
        // object, which drops any burst that was in progress.
        for (int i = 0; i < 6; ++i) {
            this.particleOrder[i] = i;
            this.particles[i] = new Particle();
        }

        this.launchedObject = new Particle();
        // Money, both experience counters, skill points, the max health bonus and the death count
        // start at 0; level and attributes are not touched here.
        this.money = 0;
        this.exp = 0;
        this.skillPoints = 0;
        this.experience = 0;
        this.maxHealthBonus = 0;
        this.deathCount = 0;
    }

    /**
     * Arrays and flags are set before reset because reset writes particleOrder and particles.
     * chargeReady starts true so that the first addCharge begins a new amount, and pendingDir,
     * tileVariant and bubbleType start at -1 for none. The hero starts facing up with a movement
     * vector built for that facing.
     */
    public Hero(GameScreen screen, int x, int y, byte type) {
        super(screen);
        this.launchedObject = new Particle();
        this.lowBlocked = false;
        this.highBlocked = false;
        this.lowEdgeHit = false;
        this.highEdgeHit = false;
        this.probeRect = new int[4];
        this.shadowOffsetX = 3;
        this.pendingDir = -1;
        this.tileVariant = -1;
        this.overlayTile = 0;
        this.overlayAnim = -1;
        this.particleTarget = new int[6][2];
        this.particleOrder = new int[6];
        this.castTransform = 0;
        this.bubbleType = -1;
        this.bubbleImage = null;
        this.hitFlag = false;
        this.targetRect = new int[4];
        this.offsetUp = 20;
        this.offsetDown = 20;
        this.votes = new byte[4];
        this.chargeReady = true;
        this.invulnerable = false;
        this.pickupRange = 10;
        this.reset();
        // Box sizes are set after reset: a 20 by 55 sprite with a 15 by 10 hit box whose bottom
        // edge is posY.
        this.spriteWidth = 20;
        this.spriteHeight = 55;
        this.hitHeight = 10;
        this.hitWidth = 15;
        this.setTile(0, 0);
        this.direction = 0;
        this.setMoveVector((byte) 0);
        this.side = 1;
        this.label = "马小帅";
    }

    /**
     * Each persisted field goes to its own key in GameScreen.saveSlot, and loadState reads the
     * same keys, so a key changed here must change there too. The static weaponTier and armorTier
     * are saved along with the instance fields; animation, spell, buff and combo state are not
     * saved.
     */
    public final void saveState() {
        Display.writeRecord(this.posX, 102116, GameScreen.saveSlot);
        Display.writeRecord(this.posY, 102308, GameScreen.saveSlot);
        Display.writeRecord(this.direction, 102497, GameScreen.saveSlot);
        Display.writeRecord(this.element, 102545, GameScreen.saveSlot);
        Display.writeRecord(this.money, 102596, GameScreen.saveSlot);
        Display.writeRecord(this.experience, 102788, GameScreen.saveSlot);
        Display.writeRecord(this.level, 102977, GameScreen.saveSlot);
        Display.writeRecord(this.maxHp, 103028, GameScreen.saveSlot);
        Display.writeRecord(this.hp, 103220, GameScreen.saveSlot);
        Display.writeRecord(this.maxMana, 103412, GameScreen.saveSlot);
        Display.writeRecord(this.mana, 103604, GameScreen.saveSlot);
        Display.writeRecord(this.attack, 103796, GameScreen.saveSlot);
        Display.writeRecord(this.defense, 103988, GameScreen.saveSlot);
        Display.writeRecord(this.strength, 104180, GameScreen.saveSlot);
        Display.writeRecord(this.constitution, 104372, GameScreen.saveSlot);
        Display.writeRecord(this.agility, 104564, GameScreen.saveSlot);
        Display.writeRecord(this.intellect, 104756, GameScreen.saveSlot);
        Display.writeRecord(this.exp, 104948, GameScreen.saveSlot);
        Display.writeRecord(this.skillPoints, 105140, GameScreen.saveSlot);
        Display.writeRecord(this.maxHealthBonus, 105332, GameScreen.saveSlot);
        Display.writeRecord(weaponTier, 105521, GameScreen.saveSlot);
        Display.writeRecord(armorTier, 105569, GameScreen.saveSlot);
        Display.writeRecord(this.deathCount, 105620, GameScreen.saveSlot);
    }

    /**
     * Reads the keys written by saveState; direction, element and level are narrowed back to byte.
     */
    public final void loadState() {
        this.posX = Display.readRecord(102116, GameScreen.saveSlot);
        this.posY = Display.readRecord(102308, GameScreen.saveSlot);
        this.direction = (byte) Display.readRecord(102497, GameScreen.saveSlot);
        // The direction key is read a second time to rebuild speed and nudge for the restored
        // facing; setting direction alone would keep the vector of the facing before the load.
        this.setMoveVector((byte) Display.readRecord(102497, GameScreen.saveSlot));
        this.element = (byte) Display.readRecord(102545, GameScreen.saveSlot);
        this.money = Display.readRecord(102596, GameScreen.saveSlot);
        this.experience = Display.readRecord(102788, GameScreen.saveSlot);
        this.level = (byte) Display.readRecord(102977, GameScreen.saveSlot);
        this.maxHp = Display.readRecord(103028, GameScreen.saveSlot);
        this.hp = Display.readRecord(103220, GameScreen.saveSlot);
        this.maxMana = Display.readRecord(103412, GameScreen.saveSlot);
        this.mana = Display.readRecord(103604, GameScreen.saveSlot);
        this.attack = Display.readRecord(103796, GameScreen.saveSlot);
        this.defense = Display.readRecord(103988, GameScreen.saveSlot);
        this.strength = Display.readRecord(104180, GameScreen.saveSlot);
        this.constitution = Display.readRecord(104372, GameScreen.saveSlot);
        this.agility = Display.readRecord(104564, GameScreen.saveSlot);
        this.intellect = Display.readRecord(104756, GameScreen.saveSlot);
        this.exp = Display.readRecord(104948, GameScreen.saveSlot);
        this.skillPoints = Display.readRecord(105140, GameScreen.saveSlot);
        this.maxHealthBonus = Display.readRecord(105332, GameScreen.saveSlot);
        // Restoring weaponTier through setWeaponTier recomputes weaponLevel and lastAttackFrame along
        // with it.
        setWeaponTier((byte) Display.readRecord(105521, GameScreen.saveSlot));
        // armorTier is restored directly, since nothing is derived from it.
        armorTier = (byte) Display.readRecord(105569, GameScreen.saveSlot);
        this.deathCount = Display.readRecord(105620, GameScreen.saveSlot);
    }

    /**
     * This also derives weaponLevel (weaponTier + 1, capped at 5) and lastAttackFrame (3 per weaponLevel below
     * 5, and 16 at 5). Tier 2 gives weaponLevel 3 and lastAttackFrame 9; tier 7 gives weaponLevel 5 and
     * lastAttackFrame 16.
     */
    public static void setWeaponTier(byte tier) {
        weaponTier = tier;
        if ((weaponLevel = tier + 1) > 5) {
            weaponLevel = 5;
        }

        if (weaponLevel < 5) {
            lastAttackFrame = weaponLevel * 3;
            return;
        }
        lastAttackFrame = 16;
    }

    /**
     * This places the melee hit box on the given side, in attackArea as [x, y, w, h]. Sizes come
     * from the tables by weaponTier, clamped to index 4. Sideways facings swap width and height: at
     * tier 0, facing up gives 12 wide and 30 tall, and facing left gives 30 wide and 12 tall.
     */
    private void layoutAttackArea(byte dir) {
        this.tierIndex = weaponTier > 4 ? 4 : weaponTier;
        switch (dir) {
            // Up: centred on the sprite and ending offsetDown above the hit box. Tier 0 at posX
            // 100, posY 200 gives x 100 + 10 - 6 = 104 and y 200 - 10 - 30 - 20 = 140, an area 12
            // wide and 30 tall.
            case 0:
                this.attackArea[2] = reachWidths[this.tierIndex];
                this.attackArea[3] = reachLengths[this.tierIndex];
                this.attackArea[0] = this.posX + this.spriteWidth / 2 - this.attackArea[2] / 2;
                this.attackArea[1] = this.posY - this.hitHeight - this.attackArea[3] - this.offsetDown;
                return;
            // Down: same x, with y starting offsetUp above the hit box top. Tier 0 at posY 200
            // gives y 200 - 10 - 20 = 170 and height 30, so the area reaches y 200 and covers the
            // hero's own feet.
            case 1:
                this.attackArea[2] = reachWidths[this.tierIndex];
                this.attackArea[3] = reachLengths[this.tierIndex];
                this.attackArea[0] = this.posX + this.spriteWidth / 2 - this.attackArea[2] / 2;
                this.attackArea[1] = this.posY - this.hitHeight - this.offsetUp;
                return;
            // Left: ends at posX and is centred on half the sprite height. Tier 0 at posX 100,
            // posY 200 gives x 70 and y 200 - 27 - 6 = 167, an area 30 wide and 12 tall.
            case 2:
                this.attackArea[3] = reachWidths[this.tierIndex];
                this.attackArea[2] = reachLengths[this.tierIndex];
                this.attackArea[0] = this.posX - this.attackArea[2];
                this.attackArea[1] = this.posY - this.spriteHeight / 2 - this.attackArea[3] / 2;
                return;
            // Right: starts at the right edge of the hit box, posX + hitWidth, with the same
            // vertical centring as left.
            case 3:
                this.attackArea[3] = reachWidths[this.tierIndex];
                this.attackArea[2] = reachLengths[this.tierIndex];
                this.attackArea[0] = this.posX + this.hitWidth;
                this.attackArea[1] = this.posY - this.spriteHeight / 2 - this.attackArea[3] / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Unlike setWeaponTier, only the static field changes; bodySet and pickHeroTileVariant read it
     * at draw time, so the next frame shows the new armour.
     */
    public static void setArmorTier(byte tier) {
        armorTier = tier;
    }

    /**
     * These are the direction codes used throughout: 0 up, 1 down, 2 left, 3 right. The speed
     * comes from CombatCalc.stepSize() cast to byte, and the nudge is a fixed 2 pixels.
     */
    private void setMoveVector(byte dir) {
        // Values outside 0 to 3 leave speed and nudge as they were. stepSize is read on each call,
        // so a changed step size applies at the next facing change or refreshMoveVector.
        switch (dir) {
            case 0:
                this.nudgeX = 0;
                this.speedX = 0;
                this.speedY = (byte) -CombatCalc.stepSize();
                this.nudgeY = -2;
                return;
            case 1:
                this.nudgeX = 0;
                this.speedX = 0;
                this.speedY = (byte) CombatCalc.stepSize();
                this.nudgeY = 2;
                return;
            case 2:
                this.speedX = (byte) -CombatCalc.stepSize();
                this.nudgeX = -2;
                this.nudgeY = 0;
                this.speedY = 0;
                return;
            case 3:
                this.speedX = (byte) CombatCalc.stepSize();
                this.nudgeX = 2;
                this.nudgeY = 0;
                this.speedY = 0;
                break;
            default:
                break;
        }
    }

    /** Recomputes the movement vector for the current facing (after a scene entry or a revive). */
    public final void refreshMoveVector() {
        this.setMoveVector(this.direction);
    }

    /**
     * The vector is rebuilt only on a real change of facing. inputDir is cleared either way,
     * marking the pending input as used.
     */
    public final void setFacing(byte dir) {
        if (this.direction != dir) {
            this.direction = dir;
            this.setMoveVector(dir);
        }

        this.inputDir = -1;
    }

    /**
     * In state 2 a pressed direction only reaches setFacing, so the hero turns without moving; -1
     * does nothing. Other states turn at once.
     */
    public final void handleInput(byte dir) {
        this.inputDir = dir;
        if (this.state == 2) {
            if (this.inputDir != -1) {
                // During an attack the turn is taken only when attackFrame equals an entry of
                // comboSegmentEnds (0, 4, 7, 10 or 13); on any other frame inputDir keeps the
                // press and the hero keeps its facing.
                for (int i = 0; i < comboSegmentEnds.length; ++i) {
                    if (this.attackFrame == comboSegmentEnds[i]) {
                        this.setFacing(this.inputDir);
                    }
                }
                return;
            }
        } else {
            this.setFacing(dir);
        }
    }

    /**
     * This is one movement step. Collision tests set colliding, a blocked hero may slide sideways
     * by computeStepOffset, and then moveX/moveY plus the slide are applied. It also counts
     * walkSteps down; when it reaches 0, the hero returns to state 0.
     */
    private void updatePosition() {
        // blocked starts false; the clip calls that follow may raise it, and only when it is true
        // after them is a sideways slide tried.
        this.blocked = false;
        this.computeMove(false);
        this.clipAgainstTiles();
        this.clipAgainstObjects();

        // Actors in states 3, 5, 6, 7 and 8 are skipped here, as in every actor loop in this
        // class; actors in all other states block movement.
        for (int i = 0; i < this.screen.actors.length; ++i) {
            Sprite other = this.screen.actors[i];
            switch (other.state) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    this.clipAgainstRect(other.posX, other.posY, other.hitWidth, other.hitHeight);
                    break;
            }
        }

        // Units block with the size of their current action, taken from Unit.widths and
        // Unit.heights.
        for (int i = 0; i < GameScreen.unitCount; ++i) {
            this.clipAgainstRect(this.screen.units[i].posX, this.screen.units[i].posY, Unit.widths[this.screen.units[i].actionIndex], Unit.heights[this.screen.units[i].actionIndex]);
        }

        // clampToFloor runs before and after the move; in its area it clears blocked, so no slide
        // is tried there, and keeps the hit box below y 410.
        this.clampToFloor();
        this.slideY = 0;
        this.slideX = 0;
        // when blocked, try to slide sideways around the obstacle
        if (this.blocked) {
            switch (this.direction) {
                case 0:
                case 1:
                    this.slideX = (byte) this.computeStepOffset();
                    this.slideY = 0;
                    break;
                case 2:
                case 3:
                    this.slideX = 0;
                    this.slideY = (byte) this.computeStepOffset();
                    break;
                default:
                    break;
            }
        }

        // Whatever move the clip calls left in moveX and moveY is applied together with the slide
        // in one step.
        this.posX += this.moveX + this.slideX;
        this.posY += this.moveY + this.slideY;
        this.clampToFloor();
        // walkSteps, set by setWalkSteps, only advances when updatePosition runs, which act and
        // tick call.
        if (this.walkSteps > 0) {
            --this.walkSteps;
            if (this.walkSteps == 0) {
                this.setState((byte) 0);
                if (this.screen.scriptRunning) {
                    this.screen.continueScript();
                }
            }
        }
    }

    /**
     * Acts only while flags 1, 3 and 17 equal 12, 22 and 0. The hit box top may not rise above y
     * 410: posY 415 with hitHeight 10 has its top at 405 and is moved to 420. blocked is cleared
     * as well, which suppresses the sideways slide.
     */
    private void clampToFloor() {
        if (GameScreen2.getFlag(1) == 12 && GameScreen2.getFlag(3) == 22 && GameScreen2.getFlag(17) == 0) {
            this.blocked = false;
            if (this.posY - this.hitHeight < 410) {
                this.posY = 410 + this.hitHeight;
            }
        }
    }

    /**
     * This is movement for one input tick. It is ignored while invulnerable, during status 5,
     * during status or pending status 1, in state 4, and in spell states 20 and above. An idle
     * hero (state 0) becomes walking (state 1) before moving. States other than 0 and 1 only turn.
     */
    public final void act(byte dir) {
        if (this.invulnerable) {
            return;
        }
        if (this.status == 5) {
            return;
        }
        // A stunned hero (status or pendingStun 1) ignores input completely, turns included.
        if (this.status != 1 && this.pendingStun != 1) {
            if (this.state >= 20) {
                return;
            }
            if (this.state == 4) {
                return;
            }

            // Input is handled before the state test, so in states other than 0 and 1 the hero can
            // still turn but does not move.
            this.handleInput(dir);
            if (this.state != 0 && this.state != 1) {
                return;
            }
            // Starting from idle switches to walking first, so the walk animation and the move
            // begin on the same step.
            if (this.state == 0) {
                this.setState((byte) 1);
            }

            this.updatePosition();
        }
    }

    /**
     * When the hero is blocked head-on, this searches sideways in 2-pixel steps up to 48 pixels
     * for a spot where the hero's box is free. The spot must be clear of actors, units, solid
     * objects and blocked 12-pixel tiles, and a box one pixel further along the facing must also
     * be clear. It returns the signed sideways offset, capped at CombatCalc.stepSize(). It returns
     * 0 while attacking (state 2) or when no spot is found. With a step size of 4, a gap 10 pixels
     * to the left gives -4, and a gap 2 pixels to the right gives 2.
     */
    private int computeStepOffset() {
        // Edge flags open once per search; the block flags are reset for each candidate offset
        // inside the loop.
        this.highEdgeHit = false;
        this.lowEdgeHit = false;
        this.highBlocked = false;
        this.lowBlocked = false;
        for (int i = 0; i < this.probeRect.length; ++i) {
            this.probeRect[i] = 0;
        }

        if (this.state != 2) {
            // Offsets 2, 4, up to 48 are tried in order, low side before high side at each
            // distance, so the nearest free spot wins and the low side (left or up) wins a tie.
            for (int step = 2; step <= 48; step += 2) {
                this.lowBlocked = false;
                this.highBlocked = false;
                switch (this.direction) {
                    case 0:
                    case 1:
                        if (!this.lowEdgeHit) {
                            // Reaching the map's left edge closes the low side for all larger
                            // offsets.
                            if (this.posX - step <= 0) {
                                this.lowEdgeHit = true;
                                this.lowBlocked = true;
                            }

                            if (!this.lowBlocked) {
                                actorsLeft:
                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    Sprite other = this.screen.actors[j];
                                    switch (other.state) {
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            break;
                                        default:
                                            // If the shifted box itself overlaps an actor, this
                                            // side is closed: going further would pass through the
                                            // actor.
                                            if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.lowEdgeHit = true;
                                                this.lowBlocked = true;
                                                break actorsLeft;
                                            }

                                            // The box moved one more pixel along the facing (-1
                                            // up, +1 down) must also be free, otherwise the hero
                                            // could slide but still not move on; a hit here fails
                                            // only this offset.
                                            if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight + (this.direction == 0 ? -1 : 1), this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.lowBlocked = true;
                                                break actorsLeft;
                                            }
                                            break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                for (int j = 0; j < GameScreen.unitCount; ++j) {
                                    // Units are tested in the same two ways, with boxes taken from
                                    // their action size and their bottom edge at posY.
                                    if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.lowEdgeHit = true;
                                        this.lowBlocked = true;
                                        break;
                                    }

                                    if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight + (this.direction == 0 ? -1 : 1), this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.lowBlocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                // Only object types 1 and 2 block. The break below leaves the
                                // switch, not the loop, so later objects are still checked; the
                                // flags only ever become true, so the outcome is the same.
                                for (int j = 0; j < this.screen.map.objectTypes.length; ++j) {
                                    switch (this.screen.map.objectTypes[j]) {
                                        case 1:
                                        case 2:
                                            this.screen.map.getObjectRect(this.probeRect, j);
                                            if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.lowEdgeHit = true;
                                                this.lowBlocked = true;
                                                break;
                                            }

                                            if (GameScreen.intersects(this.posX - step, this.posY - this.hitHeight + (this.direction == 0 ? -1 : 1), this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.lowBlocked = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                // Tile test on 12-pixel tiles: the row is the box top when facing
                                // up and the feet when facing down, and the columns are those of
                                // the shifted left and right edges. posX 100, step 6 and hitWidth
                                // 15 check columns 7 and 9.
                                int row = (this.direction == 0 ? this.posY - this.hitHeight : this.posY) / 12;
                                if (!this.screen.map.blocked[row][(this.posX - step) / 12] && !this.screen.map.blocked[row][(this.posX + this.hitWidth - step) / 12]) {
                                    // The row one pixel beyond must be free as well; if it is not,
                                    // only this offset fails and the search goes on.
                                    int probeRow = (this.direction == 0 ? this.posY - this.hitHeight - 1 : this.posY + 1) / 12;
                                    if (!this.screen.map.blocked[probeRow][(this.posX - step) / 12] && !this.screen.map.blocked[probeRow][(this.posX + this.hitWidth - step) / 12]) {
                                        // The result is capped at one step: with stepSize 4, a gap
                                        // 10 pixels away returns -4, and the hero keeps sliding on
                                        // later steps.
                                        if (step > CombatCalc.stepSize()) {
                                            return -CombatCalc.stepSize();
                                        }

                                        return -step;
                                    }

                                    this.lowBlocked = true;
                                } else {
                                    // The shifted box stands on a blocked tile, which closes the
                                    // low side.
                                    this.lowEdgeHit = true;
                                }
                            }
                        }

                        if (!this.highEdgeHit) {
                            // The high side stops at the map's right edge, measured from the box's
                            // right edge.
                            if (this.posX + this.hitWidth + step >= this.screen.map.width) {
                                this.highEdgeHit = true;
                                this.highBlocked = true;
                            }

                            if (!this.highBlocked) {
                                actorsRight:
                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    Sprite other = this.screen.actors[j];
                                    switch (other.state) {
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            break;
                                        default:
                                            if (GameScreen.intersects(this.posX + step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.highEdgeHit = true;
                                                this.highBlocked = true;
                                                break actorsRight;
                                            }

                                            if (GameScreen.intersects(this.posX + step, this.direction == 0 ? this.posY - this.hitHeight - 1 : this.posY - this.hitHeight + 1, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.highBlocked = true;
                                                break actorsRight;
                                            }
                                            break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                for (int j = 0; j < GameScreen.unitCount; ++j) {
                                    if (GameScreen.intersects(this.posX + step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.highEdgeHit = true;
                                        this.highBlocked = true;
                                        break;
                                    }

                                    if (GameScreen.intersects(this.posX + step, this.direction == 0 ? this.posY - this.hitHeight - 1 : this.posY - this.hitHeight + 1, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.highBlocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                for (int j = 0; j < this.screen.map.objectTypes.length; ++j) {
                                    switch (this.screen.map.objectTypes[j]) {
                                        case 1:
                                        case 2:
                                            this.screen.map.getObjectRect(this.probeRect, j);
                                            if (GameScreen.intersects(this.posX + step, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.highEdgeHit = true;
                                                this.highBlocked = true;
                                                break;
                                            }

                                            if (GameScreen.intersects(this.posX + step, this.direction == 0 ? this.posY - this.hitHeight - 1 : this.posY - this.hitHeight + 1, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.highBlocked = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                int row = (this.direction == 0 ? this.posY - this.hitHeight : this.posY) / 12;
                                // Same tile test as the low side, with the columns shifted right
                                // by the offset.
                                if (!this.screen.map.blocked[row][(this.posX + step) / 12] && !this.screen.map.blocked[row][(this.posX + this.hitWidth + step) / 12]) {
                                    int probeRow = (this.direction == 0 ? this.posY - this.hitHeight - 1 : this.posY + 1) / 12;
                                    if (!this.screen.map.blocked[probeRow][(this.posX + step) / 12] && !this.screen.map.blocked[probeRow][(this.posX + this.hitWidth + step) / 12]) {
                                        if (step > CombatCalc.stepSize()) {
                                            return CombatCalc.stepSize();
                                        }

                                        return step;
                                    }

                                    this.highBlocked = true;
                                    break;
                                }

                                this.highEdgeHit = true;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (!this.lowEdgeHit) {
                            // Facing sideways, the low side is upward, and the hero's full sprite
                            // height must stay below the map top.
                            if (this.posY - step <= this.spriteHeight) {
                                this.lowEdgeHit = true;
                                this.lowBlocked = true;
                            }

                            if (!this.lowBlocked) {
                                actorsUp:
                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    Sprite other = this.screen.actors[j];
                                    switch (other.state) {
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            break;
                                        default:
                                            if (GameScreen.intersects(this.posX, this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.lowEdgeHit = true;
                                                this.lowBlocked = true;
                                                break actorsUp;
                                            }

                                            // For sideways facings the extra probe box sits one
                                            // pixel along the facing: left for 2, right for 3.
                                            if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.lowBlocked = true;
                                                break actorsUp;
                                            }
                                            break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                for (int j = 0; j < GameScreen.unitCount; ++j) {
                                    if (GameScreen.intersects(this.posX, this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.lowEdgeHit = true;
                                        this.lowBlocked = true;
                                        break;
                                    }

                                    if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.lowBlocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                for (int j = 0; j < this.screen.map.objectTypes.length; ++j) {
                                    switch (this.screen.map.objectTypes[j]) {
                                        case 1:
                                        case 2:
                                            this.screen.map.getObjectRect(this.probeRect, j);
                                            if (GameScreen.intersects(this.posX, this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.lowEdgeHit = true;
                                                this.lowBlocked = true;
                                                break;
                                            }

                                            if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight - step, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.lowBlocked = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (!this.lowBlocked) {
                                // The tile test covers three columns, posX / 12, the next one and
                                // (posX + hitWidth) / 12, at the shifted box's top and bottom
                                // rows. posX 100 with hitWidth 15 gives columns 8, 9 and 9.
                                if (!this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][this.posX / 12] && !this.screen.map.blocked[(this.posY - step) / 12][this.posX / 12] && !this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][this.posX / 12 + 1] && !this.screen.map.blocked[(this.posY - step) / 12][this.posX / 12 + 1] && !this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][(this.posX + this.hitWidth) / 12] && !this.screen.map.blocked[(this.posY - step) / 12][(this.posX + this.hitWidth) / 12]) {
                                    // The second tile test repeats the check for a box 2 pixels
                                    // further along the facing.
                                    int probeX = this.posX + (this.direction == 2 ? -2 : 2);
                                    if (!this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][probeX / 12] && !this.screen.map.blocked[(this.posY - step) / 12][probeX / 12] && !this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][probeX / 12 + 1] && !this.screen.map.blocked[(this.posY - step) / 12][probeX / 12 + 1] && !this.screen.map.blocked[(this.posY - this.hitHeight - step) / 12][(probeX + this.hitWidth) / 12] && !this.screen.map.blocked[(this.posY - step) / 12][(probeX + this.hitWidth) / 12]) {
                                        if (step > CombatCalc.stepSize()) {
                                            return -CombatCalc.stepSize();
                                        }

                                        return -step;
                                    }

                                    this.lowBlocked = true;
                                } else {
                                    this.lowEdgeHit = true;
                                }
                            }
                        }

                        if (!this.highEdgeHit) {
                            // The downward search stops at the map's bottom edge.
                            if (this.posY + step >= this.screen.map.height) {
                                this.highEdgeHit = true;
                                this.highBlocked = true;
                            }

                            if (!this.highBlocked) {
                                actorsDown:
                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    Sprite other = this.screen.actors[j];
                                    switch (other.state) {
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            break;
                                        default:
                                            if (GameScreen.intersects(this.posX, this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.highEdgeHit = true;
                                                this.highBlocked = true;
                                                break actorsDown;
                                            }

                                            if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, other.posX, other.posY - other.hitHeight, other.hitWidth, other.hitHeight)) {
                                                this.highBlocked = true;
                                                break actorsDown;
                                            }
                                            break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                for (int j = 0; j < GameScreen.unitCount; ++j) {
                                    if (GameScreen.intersects(this.posX, this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.highEdgeHit = true;
                                        this.highBlocked = true;
                                        break;
                                    }

                                    if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, this.screen.units[j].posX, this.screen.units[j].posY - Unit.heights[this.screen.units[j].actionIndex], Unit.widths[this.screen.units[j].actionIndex], Unit.heights[this.screen.units[j].actionIndex])) {
                                        this.highBlocked = true;
                                        break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                for (int j = 0; j < this.screen.map.objectTypes.length; ++j) {
                                    switch (this.screen.map.objectTypes[j]) {
                                        case 1:
                                        case 2:
                                            this.screen.map.getObjectRect(this.probeRect, j);
                                            if (GameScreen.intersects(this.posX, this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.highEdgeHit = true;
                                                this.highBlocked = true;
                                                break;
                                            }

                                            if (GameScreen.intersects(this.posX + (this.direction == 2 ? -1 : 1), this.posY - this.hitHeight + step, this.hitWidth, this.hitHeight, this.probeRect[0], this.probeRect[1], this.probeRect[2], this.probeRect[3])) {
                                                this.highBlocked = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (!this.highBlocked) {
                                if (!this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][this.posX / 12] && !this.screen.map.blocked[(this.posY + step) / 12][this.posX / 12] && !this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][this.posX / 12 + 1] && !this.screen.map.blocked[(this.posY + step) / 12][this.posX / 12 + 1] && !this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][(this.posX + this.hitWidth) / 12] && !this.screen.map.blocked[(this.posY + step) / 12][(this.posX + this.hitWidth) / 12]) {
                                    int probeX = this.posX + (this.direction == 2 ? -2 : 2);
                                    if (!this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][probeX / 12] && !this.screen.map.blocked[(this.posY + step) / 12][probeX / 12] && !this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][probeX / 12 + 1] && !this.screen.map.blocked[(this.posY + step) / 12][probeX / 12 + 1] && !this.screen.map.blocked[(this.posY - this.hitHeight + step) / 12][(probeX + this.hitWidth) / 12] && !this.screen.map.blocked[(this.posY + step) / 12][(probeX + this.hitWidth) / 12]) {
                                        if (step > CombatCalc.stepSize()) {
                                            return CombatCalc.stepSize();
                                        }

                                        return step;
                                    }

                                    this.highBlocked = true;
                                    break;
                                }

                                this.highEdgeHit = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Reached while attacking, or when every offset up to 48 fails on both sides.
        return 0;
    }

    /**
     * Maps attackFrame to one of six body poses: 0 stays 0, frames 1 to 3 give 1, 4 to 6 give 2, 7
     * to 9 give 3, 10 to 12 give 4, and 13 and above give 5, so each combo segment holds one pose.
     */
    private int attackPose() {
        if (this.attackFrame == 0) {
            return 0;
        }
        if (this.attackFrame > 15) {
            return 5;
        }
        return (this.attackFrame - 1) / 3 + 1;
    }

    /**
     * armorTier 0 and 1 share set 0. armorTier n from 2 on uses set n - 1, so armorTier 3 uses set 2.
     */
    private static int bodySet() {
        if (armorTier < 2) {
            return 0;
        }
        return armorTier - 1;
    }

    /**
     * Idle uses shadow image 2 and other states image 1; both are placed with image 1's height so
     * that the shadow's bottom sits 5 pixels below posY.
     */
    public final void drawShadow() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        this.shadowOffsetX = 3;
        // Facing right moves the shadow further left to follow the mirrored body: 3 + 10 + 3 = 16
        // with spriteWidth 20.
        switch (this.direction) {
            case 2:
                this.shadowOffsetX = -3;
                break;
            case 3:
                this.shadowOffsetX += this.spriteWidth / 2 + 3;
                break;
            default:
                break;
        }

        if (this.state == 0) {
            // Anchor 17 is TOP | HCENTER in MIDP Graphics. Idle uses shadow sprite 2, shifted half
            // a width left when facing right. Other states use sprite 1, shifted by shadowOffsetX.
            Display.graphics.drawImage(GameScreen2.spriteSd.getImage(2), Tables.toScreenX(this.posX + this.spriteWidth / 2) - (this.direction == 3 ? this.spriteWidth / 2 : 0), Tables.toScreenY(this.posY + 5 - GameScreen2.spriteSd.getImage(1).getHeight()), 17);
            return;
        }
        Display.graphics.drawImage(GameScreen2.spriteSd.getImage(1), Tables.toScreenX(this.posX + this.spriteWidth / 2) - this.shadowOffsetX, Tables.toScreenY(this.posY + 5 - GameScreen2.spriteSd.getImage(1).getHeight()), 17);
    }

    /**
     * This is the per-tick animation step. Idle toggles between 2 frames every second call, and
     * walking cycles through 6 frames. State 4 runs 3 phases: phase 1 raises the hit flash, phase
     * 2 applies pushDx/pushDy from tryPush, and the hero then returns to state 0. Spell states 20
     * to 23 end when stateTimer passes the spell's duration. State 24 ends once invulnerability
     * runs out.
     */
    public final void animate() {
        switch (this.state) {
            // idleFrame changes only when idleCounter wraps to 0, every second call.
            case 0:
                ++this.idleCounter;
                this.idleCounter %= 2;
                if (this.idleCounter == 0) {
                    ++this.idleFrame;
                    this.idleFrame %= 2;
                    return;
                }
                break;
            case 1:
                ++this.walkFrame;
                this.walkFrame %= 6;
                // With flag 6 above 0 the hero keeps walking along its facing without input,
                // through act.
                if (GameScreen2.getFlag(6) > 0) {
                    this.act(this.direction);
                    return;
                }
                break;
            case 4:
                // The call in phase 1 raises the flash, the call in phase 2 moves by pushDx and
                // pushDy, and the wrap back to 0 ends state 4; drawBody shows nothing while the
                // phase is 1.
                switch (this.pushPhase) {
                    case 1:
                        this.showHitFlash = true;
                        break;
                    case 2:
                        this.posX += this.pushDx;
                        this.posY += this.pushDy;
                        break;
                    default:
                        break;
                }

                ++this.pushPhase;
                this.pushPhase %= 3;
                if (this.pushPhase == 0) {
                    this.setState((byte) 0);
                }
                break;
            // Cases 20, 21 and 23, and 22 behave alike: with a duration of 10 the state ends on
            // the eleventh call, when stateTimer reaches 11.
            case 20:
                ++this.stateTimer;
                if (this.stateTimer > SpellBook.duration[spellIndex]) {
                    this.stateTimer = 0;
                    this.setState((byte) 0);
                    return;
                }
                break;
            case 21:
            case 23:
                ++this.stateTimer;
                if (this.stateTimer > SpellBook.duration[spellIndex]) {
                    this.stateTimer = 0;
                    this.setState((byte) 0);
                    return;
                }
                break;
            case 22:
                ++this.stateTimer;
                if (this.stateTimer > SpellBook.duration[spellIndex]) {
                    this.stateTimer = 0;
                    this.setState((byte) 0);
                    return;
                }
                break;
            case 24:
                // State 24 is the level-up pose set by gainExp; it lasts as long as
                // invulnerability.
                if (!this.invulnerable) {
                    this.setState((byte) 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void drawBody() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        // Body tiles come in sets of 42 per bodySet: three facings of 14 tiles, each with six
        // attack poses, two idle frames and six walk frames. Up starts at 442, left at 456 and
        // down at 470; right reuses left with transform 2.
        switch (this.state) {
            case 0:
                switch (this.direction) {
                    case 0:
                        // armorTier 3 (set 2) idle facing up on idleFrame 1 draws 448 + 1 + 84 =
                        // 533.
                        this.drawBodyFrame(448 + this.idleFrame + 42 * bodySet(), 0);
                        return;
                    case 1:
                        this.drawBodyFrame(476 + this.idleFrame + 42 * bodySet(), 0);
                        return;
                    case 2:
                        this.drawBodyFrame(462 + this.idleFrame + 42 * bodySet(), 0);
                        return;
                    case 3:
                        this.drawBodyFrame(462 + this.idleFrame + 42 * bodySet(), 2);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (this.direction) {
                    case 0:
                        this.drawBodyFrame(450 + this.walkFrame + 42 * bodySet(), 0);
                        return;
                    case 1:
                        this.drawBodyFrame(478 + this.walkFrame + 42 * bodySet(), 0);
                        return;
                    case 2:
                        this.drawBodyFrame(464 + this.walkFrame + 42 * bodySet(), 0);
                        return;
                    case 3:
                        this.drawBodyFrame(464 + this.walkFrame + 42 * bodySet(), 2);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (this.direction) {
                    case 0:
                        this.drawBodyFrame(442 + this.attackPose() + 42 * bodySet(), 0);
                        return;
                    case 1:
                        this.drawBodyFrame(470 + this.attackPose() + 42 * bodySet(), 0);
                        return;
                    case 2:
                        this.drawBodyFrame(456 + this.attackPose() + 42 * bodySet(), 0);
                        return;
                    case 3:
                        this.drawBodyFrame(456 + this.attackPose() + 42 * bodySet(), 2);
                        break;
                    default:
                        break;
                }
                return;
            // The push shows the first walk frame of the facing; in phase 1 nothing is drawn, so
            // the body disappears for the tick in which the flash is shown.
            case 4: {
                int tile = 0;
                switch (this.direction) {
                    case 0:
                        tile = 450 + 42 * bodySet();
                        break;
                    case 1:
                        tile = 478 + 42 * bodySet();
                        break;
                    case 2:
                    case 3:
                        tile = 464 + 42 * bodySet();
                        break;
                    default:
                        break;
                }

                switch (this.pushPhase) {
                    case 0:
                        this.drawBodyFrame(tile, this.direction == 3 ? 2 : 0);
                        return;
                    case 1:
                        return;
                    case 2:
                        this.drawBodyFrame(tile, this.direction == 3 ? 2 : 0);
                        return;
                    default:
                        return;
                }
            }
            // Spell poses use 8 tiles per set from 384: up 384, sides 385, down 386, and 387 to
            // 391 for the other spell states.
            case 20:
                switch (this.direction) {
                    case 0:
                        this.drawBodyFrame(384 + 8 * bodySet(), 0);
                        return;
                    case 1:
                        this.drawBodyFrame(386 + 8 * bodySet(), 0);
                        return;
                    case 2:
                        this.drawBodyFrame(385 + 8 * bodySet(), 0);
                        return;
                    case 3:
                        this.drawBodyFrame(385 + 8 * bodySet(), 2);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
            case 23: {
                int frame = 0;
                // States 21 and 23 show their second frame only while 0 < stateTimer < duration,
                // so the first and last ticks show the first frame.
                int base = this.state == 23 ? 390 : 387;
                if (this.stateTimer > 0 && this.stateTimer < SpellBook.duration[spellIndex]) {
                    frame = 1;
                }
                this.drawBodyFrame(base + frame + 8 * bodySet(), 0);
                return;
            }
            case 22:
            case 24:
                this.drawBodyFrame(389 + 8 * bodySet(), 0);
                return;
            default:
                return;
        }
    }

    public final void drawFlash() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (this.showHitFlash) {
            // The draws below read spriteEsp.image, so this get must come first.
            GameScreen2.spriteEsp.getImage(22);
            // Image 22 is drawn with a transform chosen by facing: 5 up, 6 down, 0 left, 2 right;
            // up and down are placed 20 pixels left of posX, the sides spriteWidth left.
            switch (this.direction) {
                case 0:
                    Display.drawTransformed(GameScreen2.spriteEsp.image, Tables.toScreenX(this.posX - 20), Tables.toScreenY(this.posY - this.spriteHeight), 5);
                    break;
                case 1:
                    Display.drawTransformed(GameScreen2.spriteEsp.image, Tables.toScreenX(this.posX - 20), Tables.toScreenY(this.posY - this.spriteHeight), 6);
                    break;
                case 2:
                    Display.drawTransformed(GameScreen2.spriteEsp.image, Tables.toScreenX(this.posX - this.spriteWidth), Tables.toScreenY(this.posY - this.spriteHeight), 0);
                    break;
                case 3:
                    Display.drawTransformed(GameScreen2.spriteEsp.image, Tables.toScreenX(this.posX - this.spriteWidth), Tables.toScreenY(this.posY - this.spriteHeight), 2);
                    break;
                default:
                    break;
            }

            this.showHitFlash = false;
        }
    }

    /**
     * From 20 ticks after the last push on, this looks for a live actor directly in front: centres less than 25
     * pixels apart across the facing, and a gap of 0 to 15 pixels ahead. It computes pushDx/pushDy
     * to land just past the actor on the far side. The jump is cancelled if the landing box
     * overlaps another actor, leaves the map, meets a solid object or covers a blocked tile. On
     * success, pendingDir points back at the passed actor for autoAim.
     */
    public final boolean tryPush() {
        if (this.ticksSincePush < 20) {
            return false;
        }
        this.pushDy = 0;
        this.pushDx = 0;
        switch (this.direction) {
            // Up: the actor's feet must be between hitHeight and hitHeight + 14 pixels above the
            // hero's. The hero's feet land one pixel above the actor's hit box: posY 200, actor at
            // 185, both hitHeight 10 gives pushDy 185 - 10 - 200 - 1 = -26 and new feet at 174.
            case 0:
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            if (Math.abs(other.posX + other.spriteWidth / 2 - (this.posX + this.spriteWidth / 2)) < 25 && this.posY - other.posY >= this.hitHeight && this.posY - other.posY < 15 + this.hitHeight) {
                                this.pushDy = other.posY - other.hitHeight - this.posY - 1;
                                if (GameScreen2.tutorialStep == GameScreen2.stepPush) {
                                    GameScreen2.pushTarget = i;
                                }

                                // The landing box is checked against each other actor in the
                                // array, and an overlap cancels this jump. The actor loop does not
                                // stop at a match, so the last qualifying actor in array order
                                // decides.
                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    if (i != j && GameScreen.intersects(this.posX + this.pushDx, this.posY + this.pushDy - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.actors[j].posX, this.screen.actors[j].posY - this.screen.actors[j].hitHeight, this.screen.actors[j].hitWidth, this.screen.actors[j].hitHeight)) {
                                        this.pushDy = 0;
                                        this.pushDx = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            // Down: the hero's hit box top lands one pixel below the actor's feet. posY 200, actor
            // at 215, hitHeight 10 gives pushDy 26, new feet at 226 and a hit box from 216 to 226.
            case 1:
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            if (Math.abs(other.posX + other.spriteWidth / 2 - (this.posX + this.spriteWidth / 2)) < 25 && other.posY - this.posY >= other.hitHeight && other.posY - this.posY < 15 + other.hitHeight) {
                                this.pushDy = other.posY - this.posY + this.hitHeight + 1;
                                if (GameScreen2.tutorialStep == GameScreen2.stepPush) {
                                    GameScreen2.pushTarget = i;
                                }

                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    if (i != j && GameScreen.intersects(this.posX + this.pushDx, this.posY + this.pushDy - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.actors[j].posX, this.screen.actors[j].posY - this.screen.actors[j].hitHeight, this.screen.actors[j].hitWidth, this.screen.actors[j].hitHeight)) {
                                        this.pushDy = 0;
                                        this.pushDx = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            // Left: the hero's right edge lands one pixel left of the actor's left edge, pushDx =
            // other.posX - posX - hitWidth - 1.
            case 2:
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            if (Math.abs(other.posY - other.spriteHeight / 2 - (this.posY - this.spriteHeight / 2)) < 25 && this.posX - other.posX >= other.hitWidth && this.posX - other.posX < 15 + other.hitWidth) {
                                this.pushDx = other.posX - this.posX - this.hitWidth - 1;
                                if (GameScreen2.tutorialStep == GameScreen2.stepPush) {
                                    GameScreen2.pushTarget = i;
                                }

                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    if (i != j && GameScreen.intersects(this.posX + this.pushDx, this.posY + this.pushDy - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.actors[j].posX, this.screen.actors[j].posY - this.screen.actors[j].hitHeight, this.screen.actors[j].hitWidth, this.screen.actors[j].hitHeight)) {
                                        this.pushDy = 0;
                                        this.pushDx = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            // Right: the hero's left edge lands one pixel right of the actor's right edge.
            case 3:
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            if (Math.abs(other.posY - other.spriteHeight / 2 - (this.posY - this.spriteHeight / 2)) < 25 && other.posX - this.posX >= this.hitWidth && other.posX - this.posX < 15 + this.hitWidth) {
                                this.pushDx = other.posX - this.posX + other.hitWidth + 1;
                                if (GameScreen2.tutorialStep == GameScreen2.stepPush) {
                                    GameScreen2.pushTarget = i;
                                }

                                for (int j = 0; j < this.screen.actors.length; ++j) {
                                    if (i != j && GameScreen.intersects(this.posX + this.pushDx, this.posY + this.pushDy - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.actors[j].posX, this.screen.actors[j].posY - this.screen.actors[j].hitHeight, this.screen.actors[j].hitWidth, this.screen.actors[j].hitHeight)) {
                                        this.pushDy = 0;
                                        this.pushDx = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }

        if (this.pushDx == 0 && this.pushDy == 0) {
            return false;
        }
        // The landing spot must lie inside the map, with the full sprite height above the feet
        // still below the top.
        if (this.posX + this.pushDx > 0 && this.posX + this.pushDx + this.hitWidth < this.screen.map.width && this.posY + this.pushDy < this.screen.map.height && this.posY + this.pushDy - this.spriteHeight > 0) {
            for (int i = 0; i < this.screen.map.objectTypes.length; ++i) {
                switch (this.screen.map.objectTypes[i]) {
                    case 1:
                    case 2:
                        this.screen.map.getObjectRect(landingRect, i);
                        if (GameScreen.intersects(this.posX + this.pushDx, this.posY - this.hitHeight + this.pushDy, this.hitWidth, this.hitHeight, landingRect[0], landingRect[1], landingRect[2], landingRect[3])) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Every 12-pixel tile the landing hit box touches must be open; a box from x 100 to
            // 115 covers columns 8 and 9.
            for (int col = 0; col <= (this.posX + this.hitWidth + this.pushDx) / 12 - (this.posX + this.pushDx) / 12; ++col) {
                for (int row = 0; row <= (this.posY + this.pushDy) / 12 - (this.posY - this.hitHeight + this.pushDy) / 12; ++row) {
                    if (this.screen.map.blocked[(this.posY - this.hitHeight + this.pushDy) / 12 + row][(this.posX + this.pushDx) / 12 + col]) {
                        return false;
                    }
                }
            }

            // pendingDir faces back at the passed actor: a jump upward leaves it below, so
            // pendingDir is 1 (down).
            if (this.pushDy < 0) {
                this.pendingDir = 1;
            } else if (this.pushDy > 0) {
                this.pendingDir = 0;
            } else if (this.pushDx < 0) {
                this.pendingDir = 3;
            } else if (this.pushDx > 0) {
                this.pendingDir = 2;
            }

            this.ticksSincePush = 0;
            // In the push tutorial step, pushTimer opens the window in which pickBubble watches
            // for a backstab on pushTarget.
            if (GameScreen2.tutorialStep == GameScreen2.stepPush) {
                GameScreen2.pushTimer = 10;
            }

            return true;
        }
        return false;
    }

    /**
     * This picks the variant index passed to getTintedImage for one hero tile; -1 keeps the
     * tile as is. Later rules overwrite earlier ones, so the weapon-tier rules win over the armor-tier
     * rules.
     */
    private void pickHeroTileVariant(int tile) {
        this.tileVariant = -1;
        // armorTier 1 maps the listed tiles to variants 0 to 3; armorTier 3 tints four tile ranges
        // with variant 4.
        if (armorTier == 1) {
            switch (tile) {
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 27:
                case 29:
                case 40:
                case 206:
                case 207:
                case 208:
                case 221:
                case 236:
                    this.tileVariant = 3;
                    break;
                case 9:
                case 37:
                case 38:
                case 39:
                case 234:
                case 235:
                    this.tileVariant = 1;
                    break;
                case 10:
                case 11:
                case 28:
                case 33:
                case 216:
                    this.tileVariant = 0;
                    break;
                case 15:
                    this.tileVariant = 2;
                    break;
                default:
                    break;
            }
        } else if (armorTier == 3) {
            if (tile >= 81 && tile <= 84) {
                this.tileVariant = 4;
            } else if (tile >= 60 && tile <= 69) {
                this.tileVariant = 4;
            } else if (tile == 86) {
                this.tileVariant = 4;
            } else if (tile >= 41 && tile <= 46) {
                this.tileVariant = 4;
            }
        }

        if (weaponTier == 3 && tile == 72) {
            this.tileVariant = 5;
        }

        // armorTier 4 and 5 use the same tile groups: one group gets 6 or 9, tiles 85, 59, 62, 47
        // and 48 get 7 or 10, and tile 56 gets 8 or 11. Tier 5 also tints further tiles with 12.
        if (armorTier == 4) {
            if (tile >= 81 && tile <= 84) {
                this.tileVariant = 6;
            } else if (tile == 86) {
                this.tileVariant = 6;
            } else if (tile >= 60 && tile <= 69 && tile != 62) {
                this.tileVariant = 6;
            } else if (tile >= 41 && tile <= 46) {
                this.tileVariant = 6;
            } else if (tile == 85 || tile == 59 || tile == 62 || tile == 47 || tile == 48) {
                this.tileVariant = 7;
            }

            if (tile == 56) {
                this.tileVariant = 8;
            }
        }

        if (armorTier == 5) {
            if (tile >= 81 && tile <= 84) {
                this.tileVariant = 9;
            } else if (tile == 86) {
                this.tileVariant = 9;
            } else if (tile >= 60 && tile <= 69 && tile != 62) {
                this.tileVariant = 9;
            } else if (tile >= 41 && tile <= 46) {
                this.tileVariant = 9;
            } else if (tile == 85 || tile == 59 || tile == 62 || tile == 47 || tile == 48) {
                this.tileVariant = 10;
            }

            if (tile == 56) {
                this.tileVariant = 11;
            } else if (tile >= 143 && tile <= 149) {
                this.tileVariant = 12;
            } else if (tile >= 137 && tile <= 138) {
                this.tileVariant = 12;
            } else if (tile >= 128 && tile <= 134) {
                this.tileVariant = 12;
            }

            switch (tile) {
                case 196:
                case 199:
                case 200:
                    this.tileVariant = 12;
                    break;
                default:
                    break;
            }
        }

        if (weaponTier == 5 && tile >= 151 && tile <= 170) {
            this.tileVariant = 13;
        }

        // This returns before the spell rules, so flashRequested overrides every other variant and
        // also sets flashDrawn.
        if (this.flashRequested) {
            this.tileVariant = 21;
            this.flashDrawn = true;
            return;
        }
        // During spell states single ticks flash: variant 23 on the listed stateTimer values for
        // spells 0, 3, 5, 6, 8, 9 and 10, and variant 22 on ticks 2, 4, 6 and 8 for spell 7. On
        // other ticks the armour and weapon choice stays.
        if (this.state >= 20 && this.state <= 23) {
            switch (spellIndex) {
                case 0:
                    switch (this.stateTimer) {
                        case 4:
                        case 8:
                            this.tileVariant = 23;
                            return;
                        default:
                            return;
                    }
                case 3:
                case 9:
                case 10:
                    if (this.stateTimer == 4 || this.stateTimer == SpellBook.duration[spellIndex] - 4) {
                        this.tileVariant = 23;
                    }
                    return;
                case 5:
                case 6:
                    if (this.stateTimer == 6) {
                        this.tileVariant = 23;
                    }
                    return;
                case 7:
                    switch (this.stateTimer) {
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            this.tileVariant = 22;
                            return;
                        default:
                            return;
                    }
                case 8:
                    if (this.stateTimer == 9) {
                        this.tileVariant = 23;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    public final void drawSwingBack() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        // This back layer exists only when facing up; drawSwingFront draws the swing for the other
        // three facings.
        if (this.state == 2 && this.direction == 0) {
            // attackFrame is capped at 15, so the index stays within the 16 frames per facing.
            // Each weapon tier adds 48, which is 16 frames for each of 3 facing groups. Tier 1 at
            // attackFrame 7 selects 151.
            this.backSwingAnim = 96 + (this.attackFrame > 15 ? 15 : this.attackFrame) + weaponTier * 48;
            heroAnim.select(this.backSwingAnim);
            // Tiles are drawn last to first. The low 12 bits of an entry are the tile id and bits
            // 12 to 14 its transform, the same packing used by every frame loop here.
            for (int i = heroAnim.frame.count - 1; i >= 0; --i) {
                int tile = heroAnim.frame.tiles[i] & 0xfff;
                this.pickHeroTileVariant(tile);
                ImageLoader.heroTiles.getTintedImage(tile, this.tileVariant);
                SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.posX - heroAnim.anchorX()), Tables.toScreenY(this.posY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, 0);
            }
        }
    }

    public final void drawSwingFront() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (this.state != 2) {
            return;
        }
        if (this.direction == 0) {
            return;
        }
        // Down uses animations from 128 and the sides from 112, plus 48 per weapon tier; tier 1
        // facing down at attackFrame 5 selects 128 + 5 + 48 = 181.
        if (this.direction == 1) {
            this.frontSwingAnim = 128 + (this.attackFrame > 15 ? 15 : this.attackFrame) + weaponTier * 48;
        } else {
            this.frontSwingAnim = 112 + (this.attackFrame > 15 ? 15 : this.attackFrame) + weaponTier * 48;
        }

        heroAnim.select(this.frontSwingAnim);
        for (int i = heroAnim.frame.count - 1; i >= 0; --i) {
            int tile = heroAnim.frame.tiles[i] & 0xfff;
            this.pickHeroTileVariant(tile);
            ImageLoader.heroTiles.getTintedImage(tile, this.tileVariant);
            // Facing right mirrors the side animation with transform 2 and places it from the
            // right: x = posX - (frameWidth - anchorX) + spriteWidth / 2.
            if (this.direction == 3) {
                SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.posX - (heroAnim.frameWidth() - heroAnim.anchorX())) + this.spriteWidth / 2, Tables.toScreenY(this.posY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, 2);
            } else {
                SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.posX - heroAnim.anchorX()), Tables.toScreenY(this.posY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, 0);
            }
        }
    }

    /**
     * This draws the afterimage left at the position that updateAfterimage saved, for 8 frames of
     * afterimageFrame. front selects the second group of 8. Frames are counted from tier 4
     * ((weaponTier - 4) * 48). Frame 13, which triggers the snapshot, survives tick only when lastAttackFrame
     * is 16, which happens from tier 4 on.
     */
    public final void drawAfterimage(boolean front) {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.afterimageShown) {
            return;
        }
        this.afterimageAnim = -1;
        // Each facing has a back and a front group of 8: up 0 and 8, sides 16 and 24, down 32 and
        // 40. Tier 4 facing down, front, afterimageFrame 3 selects 43.
        switch (this.afterimageDir) {
            case 0:
                if (front) {
                    this.afterimageAnim = 8 + this.afterimageFrame + (weaponTier - 4) * 48;
                    break;
                }
                this.afterimageAnim = 0 + this.afterimageFrame + (weaponTier - 4) * 48;
                break;
            case 1:
                if (front) {
                    this.afterimageAnim = 40 + this.afterimageFrame + (weaponTier - 4) * 48;
                    break;
                }
                this.afterimageAnim = 32 + this.afterimageFrame + (weaponTier - 4) * 48;
                break;
            case 2:
            case 3:
                if (front) {
                    this.afterimageAnim = 24 + this.afterimageFrame + (weaponTier - 4) * 48;
                    break;
                }
                this.afterimageAnim = 16 + this.afterimageFrame + (weaponTier - 4) * 48;
                break;
            default:
                break;
        }

        heroAnim.select(this.afterimageAnim);
        for (int i = heroAnim.frame.count - 1; i >= 0; --i) {
            int tile = heroAnim.frame.tiles[i] & 0xfff;
            this.pickHeroTileVariant(tile);
            ImageLoader.heroTiles.getTintedImage(tile, this.tileVariant);
            if (this.afterimageDir == 3) {
                SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.afterimageX - (heroAnim.frameWidth() - heroAnim.anchorX())) + this.spriteWidth / 2, Tables.toScreenY(this.afterimageY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, 2);
            } else {
                SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.afterimageX - heroAnim.anchorX()), Tables.toScreenY(this.afterimageY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, 0);
            }
        }
    }

    /**
     * On reaching frame 13, the position and facing are stored once and the camera is marked
     * dirty. The afterimage then lasts 8 calls, until afterimageFrame wraps to 0.
     */
    public final void updateAfterimage() {
        // The snapshot is taken only when no afterimage is running, but the camera is marked dirty
        // on every call that sees frame 13.
        if (this.attackFrame == comboSegmentEnds[4]) {
            if (!this.afterimageShown) {
                this.afterimageShown = true;
                this.afterimageX = this.posX;
                this.afterimageY = this.posY;
                this.afterimageDir = this.direction;
            }

            GameScreen.markCameraDirty();
        }

        if (this.afterimageShown) {
            ++this.afterimageFrame;
            this.afterimageFrame %= 8;
            if (this.afterimageFrame == 0) {
                this.afterimageShown = false;
            }
        }
    }

    public final void tick() {
        if (this.state == 2) {
            // Tier 1 (lastAttackFrame 6): frames run 1 to 4, and 4 resets to 0 unless skipReset is
            // set; with it the chain goes on to 5 and 6, and 7, equal to lastAttackFrame + 1, is
            // passed over by the loop and reset by the check below.
            ++this.attackFrame;
            int i = 1;
            while (i < comboSegmentEnds.length) {
                // Frames 4, 7, 10 and 13 close a combo segment. Reaching one resets attackFrame to
                // 0 unless skipReset is set; skipReset lets the chain continue once and is then
                // cleared. A threshold equal to lastAttackFrame + 1 is left to the check below, which
                // also clears doubleTapStep.
                if (this.attackFrame != comboSegmentEnds[i] || this.attackFrame == lastAttackFrame + 1) {
                    ++i;
                    continue;
                }
                if (this.skipReset) {
                    this.skipReset = false;
                } else {
                    this.attackFrame = 0;
                }
                break;
            }

            // lastAttackFrame caps the chain. Tier 0 allows frames up to 3, tier 1 up to 6, tier 2 up
            // to 9, tier 3 up to 12, and tier 4 and above up to 16.
            if (this.attackFrame > lastAttackFrame) {
                this.attackFrame = 0;
                this.doubleTapStep = 0;
            }

            // attackFrame 0 ends the attack in the same tick, whichever check reset it.
            if (this.attackFrame == 0) {
                this.setState((byte) 0);
            }

            // The hero takes one collision-checked step along its facing on frames 1 and 13.
            if (this.attackFrame == 1 || this.attackFrame == 13) {
                this.updatePosition();
            }
        }

        // Hit resolution runs whenever actors exist, in every state; outside an attack attackFrame
        // is 0, which deals no hits.
        if (this.screen.actors != null) {
            // This is the wide-hit frame: 7 on weapon tier 2, 10 on tier 3, and 13 from tier 4.
            // attackFrame never reaches 100, so tiers 0 and 1 have no such frame.
            this.wideHitFrame = weaponTier == 2 ? 7 : weaponTier == 3 ? 10 : weaponTier > 3 ? 13 : 100;
            // nothingHit stays true unless registerHit clears it. Charge healing and the hit bubble are
            // therefore applied only on a tick that hit something.
            this.nothingHit = true;
            if (this.attackFrame == this.wideHitFrame) {
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            // Frame 13 hits every live actor within radius 60 of the player,
                            // whatever the facing, unless it evades, and always rolls flags.
                            // Frames 7 and 10 as wide-hit frames use tryAttack and takeHit(true).
                            if (this.attackFrame == 13) {
                                if (GameScreen.withinRadius(GameScreen.player, other, 60) && !other.checkMiss(CombatCalc.hitChance(this, other))) {
                                    this.rollHitFlags(other);
                                    other.takeHit(true);
                                    this.registerHit(other);
                                    Display.playSound(GameScreen2.attackSound, true);
                                }
                                break;
                            }
                            if (this.tryAttack(other)) {
                                other.takeHit(true);
                                this.registerHit(other);
                                Display.playSound(GameScreen2.attackSound, true);
                            }
                            break;
                    }
                }

                // Charge healing and the bubble pick run once per hitting tick, after all actors
                // have been tested.
                if (!this.nothingHit) {
                    this.commitCharge();
                    this.pickBubble();
                }
            } else {
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            // Outside the trigger frame, frame 1 hits with takeHit(true) and
                            // frames 4, 7 and 10 hit with takeHit(false). Other frames deal no
                            // melee hits.
                            if (this.attackFrame != 4 && this.attackFrame != 7 && this.attackFrame != 10) {
                                if (this.attackFrame == 1 && this.tryAttack(other)) {
                                    other.takeHit(true);
                                    this.registerHit(other);
                                    Display.playSound(GameScreen2.attackSound, true);
                                }
                                break;
                            }
                            if (this.tryAttack(other)) {
                                other.takeHit(false);
                                this.registerHit(other);
                                Display.playSound(GameScreen2.attackSound, true);
                            }
                            break;
                    }
                }

                if (!this.nothingHit) {
                    this.commitCharge();
                    this.pickBubble();
                }
            }

            // registerHit sets hitThisTick, so comboTimer counts the ticks since the last hit. After
            // more than 30 ticks without a hit, the shared combo count drops to 0.
            if (this.hitThisTick) {
                this.hitThisTick = false;
                this.comboTimer = 0;
            } else {
                ++this.comboTimer;
            }

            if (this.comboTimer > 30 && comboCount > 0) {
                comboCount = 0;
            }
        }

        // Burst damage: while particles are active and frontStep is before the spell's tail, each
        // particleTicks value divisible by 3 (0, 3, 6 ...) hits every live actor overlapping the
        // 240 by 320 view at the camera.
        if (this.particleActive && this.frontStep < SpellBook.duration[spellIndex] - SpellBook.tailFrames[spellIndex] && this.particleTicks % 3 == 0) {
            for (int i = 0; i < this.screen.actors.length; ++i) {
                Sprite other = this.screen.actors[i];
                switch (other.state) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        if (GameScreen.intersects(GameScreen.cameraX, GameScreen.cameraY, 240, 320, other.posX, other.posY - other.spriteHeight, other.spriteWidth, other.spriteHeight)) {
                            other.requestFlash();
                            other.addPopup((byte) 2, CombatCalc.spellDamage(spellIndex, this, other));
                            this.registerHit(other);
                        }
                        break;
                }
            }
        }

        // The camera is marked dirty on every tick, attacking or not.
        GameScreen.markCameraDirty();
    }

    /**
     * This advances the attack like tick, but without hits or segment resets. Past lastAttackFrame it
     * ends the attack and plays the screen effect.
     */
    public final void tickWithoutHits() {
        if (this.state != 2) {
            return;
        }
        ++this.attackFrame;
        if (this.attackFrame > lastAttackFrame) {
            this.attackFrame = 0;
            this.setState((byte) 0);
            // The screen's script continues once the attack ends; doubleTapStep and skipReset are
            // left as they are.
            this.screen.continueScript();
        }
    }

    /**
     * This draws the hero frame for a body animation with transform 0 or 2. Tile 237 is replaced by the
     * weapon overlay chosen here from state, facing and weaponTier: 42 tiles per tier for normal
     * poses, 3 per tier for spell poses.
     */
    private void drawBodyFrame(int anim, int transform) {
        this.overlayAnim = -1;
        // Spell states draw an overlay only in 22, 23 and 24; state 23 uses its second tile while
        // 0 < stateTimer <= duration.
        if (this.state >= 20) {
            switch (this.state) {
                case 22:
                case 24:
                    this.overlayAnim = 424 + 3 * weaponTier;
                    break;
                case 23:
                    this.overlayAnim = 425 + 3 * weaponTier + (this.stateTimer > 0 && this.stateTimer <= SpellBook.duration[spellIndex] ? 1 : 0);
                    break;
                default:
                    break;
            }
        } else {
            // Normal overlays follow the body layout at 42 per weapon tier: up from 652, sides
            // from 666, down from 680. Tier 2 idle facing up on idleFrame 1 selects 658 + 1 + 84 =
            // 743.
            switch (this.direction) {
                case 0:
                    switch (this.state) {
                        case 0:
                            this.overlayAnim = 658 + this.idleFrame + 42 * weaponTier;
                            break;
                        case 1:
                            this.overlayAnim = 660 + this.walkFrame + 42 * weaponTier;
                            break;
                        case 2:
                            this.overlayAnim = 652 + this.attackPose() + 42 * weaponTier;
                            break;
                        case 4:
                            this.overlayAnim = 660 + 42 * weaponTier;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (this.state) {
                        case 0:
                            this.overlayAnim = 686 + this.idleFrame + 42 * weaponTier;
                            break;
                        case 1:
                            this.overlayAnim = 688 + this.walkFrame + 42 * weaponTier;
                            break;
                        case 2:
                            this.overlayAnim = 680 + this.attackPose() + 42 * weaponTier;
                            break;
                        case 4:
                            this.overlayAnim = 688 + 42 * weaponTier;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (this.state) {
                        case 0:
                            this.overlayAnim = 672 + this.idleFrame + 42 * weaponTier;
                            break;
                        case 1:
                            this.overlayAnim = 674 + this.walkFrame + 42 * weaponTier;
                            break;
                        case 2:
                            this.overlayAnim = 666 + this.attackPose() + 42 * weaponTier;
                            break;
                        case 4:
                            this.overlayAnim = 674 + 42 * weaponTier;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // The overlay is selected first and kept in heroAnim.overlay; the loop below reads the
        // frame from select(anim), so the overlay must be selected before the body.
        if (this.overlayAnim == -1) {
            heroAnim.overlay = null;
        } else {
            heroAnim.overlay = heroAnim.select(this.overlayAnim);
        }

        heroAnim.select(anim);
        this.currentTile = 0;
        // The whole screen is opened while the body is drawn, and popClip restores the caller's
        // clip afterwards.
        this.pushClip();
        for (int i = heroAnim.frame.count - 1; i >= 0; --i) {
            this.currentTile = heroAnim.frame.tiles[i] & 0xfff;
            this.pickHeroTileVariant(this.currentTile);
            ImageLoader.heroTiles.getTintedImage(this.currentTile, this.tileVariant);
            // tile 237 is the anchor for the weapon overlay
            if (this.currentTile == 237) {
                // Facing right mirrors the overlay with the body's formula, using the overlay
                // width; shakeOffset moves body and overlay together but not the swing layers.
                this.overlayX = transform == 0 ? Tables.toScreenX(this.posX - heroAnim.overlayAnchorX())
                        : Tables.toScreenX(this.posX - ((heroAnim.overlay != null ? heroAnim.overlay.width : -1) - heroAnim.overlayAnchorX())) + this.spriteWidth / 2 + this.shakeOffset;
                int overlayY = Tables.toScreenY(this.posY - heroAnim.overlayAnchorY());
                for (int j = heroAnim.overlay.count - 1; j >= 0; --j) {
                    this.overlayTile = heroAnim.overlay.tiles[j] & 0xfff;
                    this.pickHeroTileVariant(this.overlayTile);
                    ImageLoader.heroTiles.getTintedImage(this.overlayTile, this.tileVariant);
                    SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.overlay.xs[j], heroAnim.overlay.ys[j], this.overlayX, overlayY, heroAnim.overlay.width, heroAnim.overlay.height, heroAnim.overlay.tiles[j] >> 12 & 7, transform);
                }
            } else {
                if (transform == 0) {
                    SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.posX - heroAnim.anchorX()) + this.shakeOffset, Tables.toScreenY(this.posY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, transform);
                }
                if (transform == 2) {
                    SpriteDrawer.draw(ImageLoader.heroTiles.image, heroAnim.frame.xs[i], heroAnim.frame.ys[i], Tables.toScreenX(this.posX - (heroAnim.frameWidth() - heroAnim.anchorX())) + this.spriteWidth / 2 + this.shakeOffset, Tables.toScreenY(this.posY - heroAnim.anchorY()), heroAnim.frame.width, heroAnim.frame.height, heroAnim.frame.tiles[i] >> 12 & 7, transform);
                }
            }
        }
        this.popClip();
    }

    /**
     * Holds one saved clip, so pushClip and popClip must be paired without nesting.
     */
    private final int[] savedClip = new int[4];

    /**
     * Saves the current clip and opens the whole 240 x 320 screen for the body draw; popClip puts
     * the saved clip back.
     */
    private void pushClip() {
        this.savedClip[0] = Display.graphics.getClipX();
        this.savedClip[1] = Display.graphics.getClipY();
        this.savedClip[2] = Display.graphics.getClipWidth();
        this.savedClip[3] = Display.graphics.getClipHeight();
        Display.graphics.setClip(0, 0, 240, 320);
    }

    private void popClip() {
        Display.graphics.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
    }

    /**
     * Particles are drawn in particleOrder, which stepSpell shuffles, so overlapping bursts stack in
     * random order.
     */
    public final void drawParticles() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.particleActive) {
            return;
        }
        // Only particles whose alive flag is false are drawn; the flag is set true again when a
        // particle's animation finishes.
        for (int i = 0; i < 6; ++i) {
            Particle particle = this.particles[this.particleOrder[i]];
            int x = this.particleTarget[this.particleOrder[i]][0];
            int y = this.particleTarget[this.particleOrder[i]][1];
            if (!particle.alive) {
                // flash-mode particles fly in from the screen edge over the first three frames
                if (SpellBook.flashMode[spellIndex] == 1 && particle.frame < 3) {
                    // Target x 100 moves from 240 at frame 0 to 193, then 146, and reaches 100 at
                    // frame 3; y moves toward 240 the same way.
                    x += (240 - x) * (3 - particle.frame) / 3;
                    y += (240 - y) * (3 - particle.frame) / 3;
                }

                // Flash mode holds animation frame 0 during the fly-in and then plays frame - 3;
                // other spells clamp the frame to effectFrames - 1 so the last frame lingers.
                int frame = SpellBook.flashMode[spellIndex] == 1 ? (particle.frame < 3 ? 0 : particle.frame - 3) : (particle.frame >= SpellBook.effectFrames[spellIndex] - 1 ? SpellBook.effectFrames[spellIndex] - 1 : particle.frame);
                effectAnim.select(SpellBook.burstAnim[spellIndex] + frame);
                for (int j = effectAnim.frame.count - 1; j >= 0; --j) {
                    int tile = effectAnim.frame.tiles[j] & 0xfff;
                    ImageLoader.effectTiles.getTintedImage(tile, (byte) -1);
                    SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[j], effectAnim.frame.ys[j], x, y, effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[j] >> 12 & 7, 0);
                }

                ++particle.frame;
                // In flash mode the screen flash colour is set as a particle lands at frame 3.
                if (particle.frame == 3 && SpellBook.flashMode[spellIndex] == 1) {
                    GameScreen.flashColor = 16777215;
                }

                // With effectFrames 4 a particle is drawn for frames 0 to 6, seven calls, and then
                // parked.
                if (particle.frame > SpellBook.effectFrames[spellIndex] + 2) {
                    particle.frame = 0;
                    particle.alive = true;
                }
            }
        }
    }

    public final void advanceParticles() {
        if (!this.particleActive) {
            return;
        }
        ++this.particleTicks;
        this.tickParity = this.particleTicks % 2;
        this.tickHalf = this.particleTicks / 2;
        // One more particle is released every second tick. Indices 1 to 5 start at particleTicks 2, 4,
        // 6, 8 and 10. Index 0 is released by stepSpell.
        if (this.tickParity == 0 && this.tickHalf < 6) {
            this.particles[this.tickHalf].alive = false;
        }
    }

    /**
     * If the roll succeeds and status is not already 2, status becomes 2.
     */
    public final void tryCurse(int chance) {
        if (this.status != 2 && GameScreen.chance(chance)) {
            this.setStatus((byte) 2);
        }
    }

    /**
     * Lowers each SpellBook cooldown by one per call, stopping at 0; castSpell refuses a spell
     * while its cooldown is above 0.
     */
    public static void tickCooldowns() {
        for (int i = 0; i < SpellBook.cooldown.length; ++i) {
            if (SpellBook.cooldown[i] > 0) {
                SpellBook.cooldown[i]--;
            }
        }
    }

    /**
     * This casts spell index. The cast is refused when index is negative, while invulnerable,
     * during status or pending status 1 or status 2, outside state 0, on cooldown, for a negative
     * duration, or when mana is short. Spells with buffId below 0 also need Tables.isCombatArea().
     */
    public final boolean castSpell(byte index, boolean held) {
        if (index < 0) {
            return false;
        }
        // Right after the index check, a spell with buffId below 0 is refused outside combat
        // areas, before invulnerability or state are looked at.
        if (!Tables.isCombatArea() && SpellBook.buffId[index] < 0) {
            return false;
        }
        if (this.invulnerable) {
            return false;
        }
        if (this.status != 1 && this.pendingStun != 1) {
            if (this.state != 0) {
                return false;
            }
            if (SpellBook.cooldown[index] > 0) {
                return false;
            }
            if (this.status == 2) {
                return false;
            }
            if (SpellBook.duration[index] < 0) {
                return false;
            }
            if (this.mana < CombatCalc.manaCost(index)) {
                return false;
            }
            // A thrown spell (castType 1) needs the previous throw finished, and a launched spell
            // (castType 2) the previous projectile gone.
            switch (SpellBook.castType[index]) {
                case 1:
                    if (this.thrownActive) {
                        return false;
                    }
                    break;
                case 2:
                    if (this.launching) {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            // Mana is spent and the sound plays even when a running cast keeps its spell in the
            // step below.
            this.mana -= CombatCalc.manaCost(index);
            Display.playSound(GameScreen2.magicSound, false);
            // A spell already running keeps spellIndex. A new cast switches the spell only when
            // none is active.
            if (!this.casting) {
                spellIndex = index;
                this.casting = true;
                this.setState(SpellBook.castState[spellIndex]);
            }

            // In the skill tutorial, each accepted cast is counted; stepSpell reads the count.
            if (ScriptRunner.registers[2] == 1 && GameScreen2.tutorialStep == GameScreen2.stepSkill) {
                GameScreen2.skillUses++;
            }

            return true;
        }
        return false;
    }

    /**
     * Starts a scripted walk of the given number of steps; updatePosition counts them down and, at
     * 0, idles the hero and continues the script. Passing 0 stops a walk before it finishes.
     */
    public final void setWalkSteps(int steps) {
        this.walkSteps = steps;
    }

    public final void releaseSpell() {
        if (!this.casting) {
            return;
        }
        // Every spell except a launched one turns the hero to face down.
        if (SpellBook.castType[spellIndex] != 2) {
            this.setFacing((byte) 1);
        }

        if (SpellBook.castType[spellIndex] == 1 && !this.thrownActive) {
            this.thrownActive = true;
            this.targetIdx = -1;
            // The target is the live on-screen actor with the smallest |dx| + |dy| from the hero;
            // the first on-screen actor is the starting candidate, and ties keep the earlier
            // index.
            for (int i = 0; i < this.screen.actors.length; ++i) {
                Sprite other = this.screen.actors[i];
                switch (other.state) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        if (other.isOnScreen(Sprite.Animation.frame.width, Sprite.Animation.frame.height)) {
                            if (this.targetIdx == -1) {
                                this.targetIdx = i;
                                break;
                            }
                            if (Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY) < Math.abs(this.screen.actors[this.targetIdx].posX - this.posX) + Math.abs(this.screen.actors[this.targetIdx].posY - this.posY)) {
                                this.targetIdx = i;
                            }
                        }
                        break;
                }
            }

            // Damage is dealt at release through the target's popup, before the thrown effect is
            // drawn.
            if (this.targetIdx > -1) {
                this.screen.actors[this.targetIdx].requestFlash();
                this.screen.actors[this.targetIdx].addPopup((byte) 2, CombatCalc.spellDamage(spellIndex, this, this.screen.actors[this.targetIdx]));
                if (!this.screen.actors[this.targetIdx].provoked) {
                    this.screen.actors[this.targetIdx].provoked = true;
                }

                this.registerHit(this.screen.actors[this.targetIdx]);
            }

            // The effect is drawn at the target with random jitter, or 20 pixels right of and
            // below the hero when nothing is on screen.
            this.thrownX = Display.random(0, 20) + (this.targetIdx < 0 ? this.posX + 20 : this.screen.actors[this.targetIdx].posX);
            this.thrownY = Display.random(-10, 5) + (this.targetIdx < 0 ? this.posY + 20 : this.screen.actors[this.targetIdx].posY);
        }

        // Launched spells start at the player's position plus a per-direction offset and move at
        // the spell's speed along the facing.
        if (SpellBook.castType[spellIndex] == 2) {
            this.launching = true;
            // launchedObject carries the spell, the direction, the x/y position and the x/y velocity.
            this.launchedObject.spell = spellIndex;
            this.launchedObject.direction = this.direction;
            this.launchedObject.x = GameScreen.player.posX + SpellBook.launchX[spellIndex][this.direction];
            this.launchedObject.y = GameScreen.player.posY + SpellBook.launchY[spellIndex][this.direction];
            switch (this.direction) {
                case 0:
                    this.launchedObject.speedX = 0;
                    this.launchedObject.speedY = -SpellBook.speed[spellIndex];
                    return;
                case 1:
                    this.launchedObject.speedX = 0;
                    this.launchedObject.speedY = SpellBook.speed[spellIndex];
                    return;
                case 2:
                    this.launchedObject.speedY = 0;
                    this.launchedObject.speedX = -SpellBook.speed[spellIndex];
                    return;
                case 3:
                    this.launchedObject.speedY = 0;
                    this.launchedObject.speedX = SpellBook.speed[spellIndex];
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawSpell(boolean front) {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.casting) {
            return;
        }
        // A negative animation base for a layer means the spell has no such layer.
        if (front && SpellBook.frontAnim[spellIndex] < 0 || !front && SpellBook.backAnim[spellIndex] < 0) {
            return;
        }
        this.castTransform = 0;
        // The front and back layers have their own step counters (frontStep and backStep), each
        // advanced by stepSpell.
        int base = front ? SpellBook.frontAnim[spellIndex] : SpellBook.backAnim[spellIndex];
        this.stepFrame = front ? this.frontStep : this.backStep;
        byte frame;
        // loop between loopStart frames until the tail of the skill
        if (SpellBook.loopStart[spellIndex] > -1) {
            // Loop example with loopStart 2, duration 12 and tailFrames 3: steps 0 to 2 play
            // frames 0 to 2, steps 3 to 9 alternate frames 4 and 3, and steps 10 to 12 play 5, 6
            // and 7.
            if (this.stepFrame > SpellBook.loopStart[spellIndex] && this.stepFrame <= SpellBook.duration[spellIndex] - SpellBook.tailFrames[spellIndex]) {
                frame = (byte) (SpellBook.loopStart[spellIndex] + this.stepFrame % 2 + 1);
            } else if (this.stepFrame > SpellBook.duration[spellIndex] - SpellBook.tailFrames[spellIndex]) {
                frame = (byte) (SpellBook.loopStart[spellIndex] + 2 + this.stepFrame - (SpellBook.duration[spellIndex] - SpellBook.tailFrames[spellIndex]));
            } else {
                frame = this.stepFrame;
            }
        } else {
            frame = this.stepFrame;
        }

        this.castAnim = base + frame;
        effectAnim.select(this.castAnim);
        for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
            int tile = effectAnim.frame.tiles[i] & 0xfff;
            this.pickEffectTileVariant(tile);
            ImageLoader.effectTiles.getTintedImage(tile, this.tileVariant);
            // Launched spells rotate the cast effect with transforms 0, 1, 6 and 5 for up, down,
            // left and right, placed by projectileOffset for the facing.
            if (SpellBook.castType[spellIndex] == 2) {
                switch (this.direction) {
                    case 0:
                        this.castTransform = 0;
                        break;
                    case 1:
                        this.castTransform = 1;
                        break;
                    case 2:
                        this.castTransform = 6;
                        break;
                    case 3:
                        this.castTransform = 5;
                        break;
                    default:
                        break;
                }

                SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + SpellBook.projectileOffset[this.direction][0] - effectAnim.anchorX()), Tables.toScreenY(this.posY + SpellBook.projectileOffset[this.direction][1] - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, this.castTransform);
            } else {
                SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + SpellBook.offsetX[spellIndex] - effectAnim.anchorX()), Tables.toScreenY(this.posY + SpellBook.offsetY[spellIndex] - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 0);
                // Between mirrorFrom and mirrorTo the effect is drawn three more times, shifted
                // one frame width left, one height up, and both, with transforms 2, 3 and 4,
                // giving a four-part image around the offset point.
                if ((front ? this.frontStep : this.backStep) >= SpellBook.mirrorFrom[spellIndex] && (front ? this.frontStep : this.backStep) <= SpellBook.mirrorTo[spellIndex]) {
                    SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + SpellBook.offsetX[spellIndex] - effectAnim.anchorX() - effectAnim.frame.width), Tables.toScreenY(this.posY + SpellBook.offsetY[spellIndex] - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 2);
                    SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + SpellBook.offsetX[spellIndex] - effectAnim.anchorX() - effectAnim.frame.width), Tables.toScreenY(this.posY + SpellBook.offsetY[spellIndex] - effectAnim.anchorY() - effectAnim.frame.height), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 3);
                    SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + SpellBook.offsetX[spellIndex] - effectAnim.anchorX()), Tables.toScreenY(this.posY + SpellBook.offsetY[spellIndex] - effectAnim.anchorY() - effectAnim.frame.height), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 4);
                }
            }
        }

        // Burst spells draw the halo on frontStep 0 and 1 with true and on 2 with false, and keep
        // the map dimmed only during frontStep 0 and 1.
        if (SpellBook.burstAnim[spellIndex] > 0) {
            switch (this.frontStep) {
                case 0:
                case 1:
                    GameScreen.drawHalo(Tables.toScreenX(this.posX + 8), Tables.toScreenY(this.posY - 48), true);
                    break;
                case 2:
                    GameScreen.drawHalo(Tables.toScreenX(this.posX + 8), Tables.toScreenY(this.posY - 48), false);
                    break;
                default:
                    break;
            }

            if (this.frontStep >= 0 && this.frontStep < 2) {
                this.screen.map.dim();
                return;
            }
            this.screen.map.undim();
        }
    }

    public final void stepSpell(boolean front) {
        if (!this.casting) {
            return;
        }
        if (front && SpellBook.frontAnim[spellIndex] < 0 || !front && SpellBook.backAnim[spellIndex] < 0) {
            return;
        }
        if (front) {
            ++this.frontStep;
        } else {
            ++this.backStep;
        }

        // The cast ends when the back-layer counter passes duration if the spell has a back layer,
        // and otherwise when the front counter does. Both counters, the particles and casting are
        // then reset together.
        if ((SpellBook.backAnim[spellIndex] > -1 ? this.backStep : this.frontStep) > SpellBook.duration[spellIndex]) {
            // Ending spell 3 in the tutorial after three counted casts or two tutorial kills
            // completes the tutorial.
            if (ScriptRunner.registers[2] == 1 && (GameScreen2.skillUses >= 3 || GameScreen2.tutorialKills >= 2) && spellIndex == 3) {
                GameScreen2.tutorialStep = GameScreen2.stepDone;
            }

            Display.stopSound();
            this.backStep = 0;
            this.frontStep = 0;
            this.casting = false;
            this.particleActive = false;
            this.particleTicks = 0;
            // Cooldown = ((baseCooldown - sumEffect(2)) << 3) * (100 - set power 2) / 100, floored
            // at 0 and stored in both cooldown and cooldownMax. Base 5, effect 1 and power 20 give
            // 32 * 80 / 100 = 25.
            SpellBook.cooldown[spellIndex] = SpellBook.cooldownMax[spellIndex] = (CombatCalc.tempValue = (SpellBook.baseCooldown[spellIndex] - CombatCalc.sumEffect(2) << 3) * (100 - GearSets.getSetPower(2)) / 100) < 0 ? 0 : CombatCalc.tempValue;
            // eventSeen clears the running cooldown but leaves cooldownMax as computed.
            SpellBook.cooldown[spellIndex] = GameScreen.eventSeen ? 0 : SpellBook.cooldown[spellIndex];
            // Buffs 21 to 23 last 720 calls of updateBuff. Buffs 31 and 32 heal once by the
            // spell's amount.
            switch (SpellBook.buffId[spellIndex]) {
                case 21:
                case 22:
                case 23:
                    this.activeBuff = SpellBook.buffId[spellIndex];
                    this.buffTimeLeft = 720;
                    this.addMessage((byte) 5, SpellBook.names[spellIndex], spellIndex);
                    break;
                case 31:
                case 32:
                    this.addHealth(SpellBook.amount[spellIndex]);
                    this.addMessage((byte) 5, SpellBook.names[spellIndex], spellIndex);
                    break;
                default:
                    break;
            }
        }

        // The burst starts when frontStep reaches burstStart. Target i sits in column i % 2 and
        // row i / 2: i = 3 gets x 120 + random(0, 96) and y 106 + random(24, 106).
        if (SpellBook.burstAnim[spellIndex] > -1 && this.frontStep == SpellBook.burstStart[spellIndex] && !this.particleActive) {
            this.particleActive = true;
            this.shuffleIdx = 0;
            for (int i = 0; i < 6; ++i) {
                this.particleTarget[i][0] = Display.random(0, 96) + 120 * (i % 2);
                this.particleTarget[i][1] = Display.random(24, 106) + 106 * (i / 2);
                this.shuffleIdx = Display.random(0, 5);
                // swap draw order entries without a temporary
                if (this.shuffleIdx != i) {
                    this.particleOrder[i] = this.particleOrder[this.shuffleIdx] - this.particleOrder[i];
                    this.particleOrder[this.shuffleIdx] = this.particleOrder[this.shuffleIdx] - this.particleOrder[i];
                    this.particleOrder[i] = this.particleOrder[i] + this.particleOrder[this.shuffleIdx];
                }

                // Every particle is parked here and only particle 0 is released at once;
                // advanceParticles releases the rest.
                this.particles[i].alive = true;
                this.particles[i].frame = 0;
            }

            this.particles[0].alive = false;
        }
    }

    /**
     * The buff clears when buffTimeLeft, set to 720 by stepSpell, reaches 0.
     */
    public final void updateBuff() {
        if (this.activeBuff == 0) {
            return;
        }
        --this.buffTimeLeft;
        if (this.buffTimeLeft <= 0) {
            this.activeBuff = 0;
        }
    }

    public final void drawBubble() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        if (this.bubbleType == -1) {
            return;
        }
        // Types 1, 2 and 3 use esp images 12, 21 and 2, drawn right-aligned at y 50 with image 1
        // at the screen's right edge.
        switch (this.bubbleType) {
            case 1:
                this.bubbleImage = GameScreen2.spriteEsp.getImage(12);
                break;
            case 2:
                this.bubbleImage = GameScreen2.spriteEsp.getImage(21);
                break;
            case 3:
                this.bubbleImage = GameScreen2.spriteEsp.getImage(2);
                break;
            default:
                break;
        }

        this.bubbleImageX = 240 - this.bubbleImage.getWidth() - GameScreen2.spriteEsp.getImage(1).getWidth();
        this.bubbleIconX = 240 - GameScreen2.spriteEsp.getImage(1).getWidth();
        // bubbleTimer 0 dims the map; timers 0 and 1 draw title image 23 or a halo with false,
        // timer 2 draws title image 24 or a halo with true, and from 3 the map is undimmed. Type 3
        // adds no effect here.
        switch (this.bubbleTimer) {
            case 0:
            case 1:
            case 2:
                if (this.bubbleTimer == 0) {
                    this.screen.map.dim();
                }

                if (this.bubbleTimer < 2) {
                    switch (this.bubbleType) {
                        case 1:
                            Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(23), 120, Tables.toScreenY(this.posY - this.spriteHeight / 2), 3);
                            break;
                        case 2:
                            GameScreen.drawHalo(Tables.toScreenX(this.posX + this.spriteWidth / 2), Tables.toScreenY(this.posY - this.spriteHeight / 2), false);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (this.bubbleType) {
                    case 1:
                        Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(24), 120, Tables.toScreenY(this.posY - this.spriteHeight / 2), 3);
                        break;
                    case 2:
                        GameScreen.drawHalo(Tables.toScreenX(this.posX + this.spriteWidth / 2), Tables.toScreenY(this.posY - this.spriteHeight / 2), true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                this.screen.map.undim();
                break;
        }

        Display.graphics.drawImage(this.bubbleImage, this.bubbleImageX, 50, 20);
        Display.graphics.drawImage(GameScreen2.spriteEsp.getImage(1), this.bubbleIconX, 50, 20);
        this.bubbleImage = null;
    }

    /**
     * A bubble lasts 9 calls. Each call clears the crit, lethal-hit and backstab flags on all actors,
     * so a new bubble needs fresh rolls.
     */
    public final void updateBubble() {
        if (this.bubbleType == -1) {
            return;
        }
        ++this.bubbleTimer;
        for (int i = 0; i < this.screen.actors.length; ++i) {
            this.screen.actors[i].criticalHit = false;
            this.screen.actors[i].lethalHit = false;
            this.screen.actors[i].powerUp = false;
        }

        if (this.bubbleTimer > 8) {
            this.bubbleTimer = 0;
            this.bubbleType = -1;
        }
    }

    public final void drawLaunched() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.launching) {
            return;
        }
        // Frame = launchTick mod animLength; direction rows are animStride apart, and right uses
        // the left row (2) mirrored. animBase 50, stride 4, facing right, tick 5 and length 4 give
        // 50 + 8 + 1 = 59.
        this.launchFrame = this.launchTick % SpellBook.animLength[this.launchedObject.spell];
        this.launchAnimBase = SpellBook.animBase[this.launchedObject.spell] + (this.launchedObject.direction == 3 ? 2 : this.launchedObject.direction) * SpellBook.animStride[this.launchedObject.spell];
        this.launchAnim = this.launchAnimBase + this.launchFrame;
        effectAnim.select(this.launchAnim);
        this.launchTile = 0;
        for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
            this.launchTile = effectAnim.frame.tiles[i] & 0xfff;
            this.pickEffectTileVariant(this.launchTile);
            ImageLoader.effectTiles.getTintedImage(this.launchTile, this.tileVariant);
            SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.launchedObject.x + this.launchOffX - effectAnim.anchorX()), Tables.toScreenY(this.launchedObject.y + this.launchOffY - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, this.launchedObject.direction == 3 ? 2 : 0);
        }
    }

    public final void updateLaunch() {
        if (!this.launching) {
            return;
        }
        // Until it hits, each tick sweeps every offset from 0 to speed ahead of the bolt and stops
        // at the first actor struck, so a fast bolt cannot jump over a thin target.
        if (!this.launchHit) {
            this.hitFlag = false;
            this.probeOffX = 0;
            this.probeOffY = 0;
            this.hitX = 0;
            this.hitY = 0;
            for (int step = 0; step <= SpellBook.speed[this.launchedObject.spell]; ++step) {
                actorsLoop:
                for (int i = 0; i < this.screen.actors.length; ++i) {
                    Sprite other = this.screen.actors[i];
                    switch (other.state) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            this.probeOffX = this.launchedObject.direction == 2 ? -step : this.launchedObject.direction == 3 ? step : 0;
                            this.probeOffY = this.launchedObject.direction == 0 ? -step : this.launchedObject.direction == 1 ? step : 0;
                            this.hitX = this.launchedObject.x + this.probeOffX;
                            // The bolt's box is boltWidth across and boltLength along its path;
                            // only its leading boltTip pixels are tested against the actor's body
                            // above its hit box.
                            this.hitY = this.launchedObject.y - (this.launchedObject.speedY == 0 ? SpellBook.boltWidth[this.launchedObject.spell] : SpellBook.boltLength[this.launchedObject.spell]) + this.probeOffY;
                            switch (this.launchedObject.direction) {
                                case 0:
                                    if (GameScreen.intersects(this.hitX, this.hitY, SpellBook.boltWidth[this.launchedObject.spell], SpellBook.boltTip[this.launchedObject.spell], other.posX, other.posY - other.spriteHeight, other.spriteWidth, other.spriteHeight - other.hitHeight)) {
                                        this.hitFlag = true;
                                    }
                                    break;
                                case 1:
                                    if (GameScreen.intersects(this.hitX, this.hitY + SpellBook.boltLength[this.launchedObject.spell] - SpellBook.boltTip[this.launchedObject.spell], SpellBook.boltWidth[this.launchedObject.spell], SpellBook.boltTip[this.launchedObject.spell], other.posX, other.posY - other.spriteHeight, other.spriteWidth, other.spriteHeight - other.hitHeight)) {
                                        this.hitFlag = true;
                                    }
                                    break;
                                case 2:
                                    if (GameScreen.intersects(this.hitX, this.hitY, SpellBook.boltTip[this.launchedObject.spell], SpellBook.boltWidth[this.launchedObject.spell], other.posX, other.posY - other.spriteHeight, other.spriteWidth, other.spriteHeight - other.hitHeight)) {
                                        this.hitFlag = true;
                                    }
                                    break;
                                case 3:
                                    if (GameScreen.intersects(this.hitX + SpellBook.boltLength[this.launchedObject.spell] - SpellBook.boltTip[this.launchedObject.spell], this.hitY, SpellBook.boltTip[this.launchedObject.spell], SpellBook.boltWidth[this.launchedObject.spell], other.posX, other.posY - other.spriteHeight, other.spriteWidth, other.spriteHeight - other.hitHeight)) {
                                        this.hitFlag = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // On a hit the sweep offset is kept so the bolt is drawn where it
                            // struck; the actor is flashed and provoked, and damage goes through
                            // its popup.
                            if (this.hitFlag) {
                                this.launchOffX = this.probeOffX;
                                this.launchOffY = this.probeOffY;
                                this.launchHit = true;
                                other.requestFlash();
                                if (!other.provoked) {
                                    other.provoked = true;
                                }

                                this.registerHit(other);
                                other.addPopup((byte) 2, CombatCalc.spellDamage(spellIndex, this, other));
                            } else {
                                this.launchOffY = 0;
                                this.launchOffX = 0;
                            }

                            if (!this.launchHit) {
                                break;
                            }
                            break actorsLoop;
                    }
                }

                if (this.launchHit) {
                    break;
                }
            }

            // The bolt moves only until it hits; afterwards it stays at the struck spot.
            this.launchedObject.x += this.launchedObject.speedX;
            this.launchedObject.y += this.launchedObject.speedY;
        }

        ++this.launchTick;
        // The bolt ends once launchTick passes animLength and it has hit or left the 240 by 320
        // view.
        if ((!GameScreen.intersects(this.launchedObject.x, this.launchedObject.speedY > 0 ? this.launchedObject.y - SpellBook.boltLength[this.launchedObject.spell] : this.launchedObject.y, this.launchedObject.speedX == 0 ? SpellBook.boltWidth[this.launchedObject.spell] : SpellBook.boltLength[this.launchedObject.spell], this.launchedObject.speedY == 0 ? SpellBook.boltWidth[this.launchedObject.spell] : SpellBook.boltLength[this.launchedObject.spell], GameScreen.cameraX, GameScreen.cameraY, 240, 320) || this.launchHit) && this.launchTick > SpellBook.animLength[this.launchedObject.spell]) {
            this.launchTick = 0;
            this.launching = false;
            this.launchHit = false;
        }
    }

    public final void drawThrown() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.thrownActive) {
            return;
        }
        effectAnim.select(SpellBook.animBase[spellIndex] + this.thrownTick);
        for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
            int tile = effectAnim.frame.tiles[i] & 0xfff;
            this.pickEffectTileVariant(tile);
            ImageLoader.effectTiles.getTintedImage(tile, this.tileVariant);
            SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.thrownX - effectAnim.anchorX()), Tables.toScreenY(this.thrownY - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 0);
        }
    }

    public final void updateThrown() {
        if (!this.thrownActive) {
            return;
        }
        ++this.thrownTick;
        // thrownTick runs from 0 up to animLength; passing animLength ends the thrown effect.
        if (this.thrownTick > SpellBook.animLength[spellIndex]) {
            this.thrownTick = 0;
            this.thrownActive = false;
        }
    }

    private void pickEffectTileVariant(int tile) {
        this.tileVariant = -1;
        // Spell-specific tints: tiles 25 to 28 for spell 10, tiles 36 to 38 for spells 3, 8 and
        // 10, and tiles 244 and 245 for spell 4. All other cases keep -1.
        switch (tile) {
            case 25:
            case 26:
            case 27:
            case 28:
                if (spellIndex == 10) {
                    this.tileVariant = 27;
                }
                return;
            case 36:
            case 37:
            case 38:
                switch (spellIndex) {
                    case 3:
                    case 8:
                        this.tileVariant = 25;
                        return;
                    case 10:
                        this.tileVariant = 26;
                        break;
                    default:
                        break;
                }
                return;
            case 244:
                if (spellIndex == 4) {
                    this.tileVariant = 28;
                }
                return;
            case 245:
                if (spellIndex == 4) {
                    this.tileVariant = 29;
                }
                return;
            default:
                break;
        }
    }

    public final void drawBuffIcon() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        // Buffs 21 to 23 show effect animation 32 or 33, alternated by toggleBuffIcon, and buff 23
        // tints tiles 58 and 59 with variant 24. The icon sits 17 pixels left of the anchor and 12
        // below the feet, shifted half a width left when facing right.
        if (this.activeBuff >= 21 && this.activeBuff <= 23) {
            effectAnim.select(32 + this.buffIconFrame);
            this.buffIconTile = 0;
            this.buffIconVariant = -1;
            for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
                this.buffIconTile = effectAnim.frame.tiles[i] & 0xfff;
                if (this.activeBuff == 23) {
                    switch (this.buffIconTile) {
                        case 58:
                        case 59:
                            this.buffIconVariant = 24;
                            break;
                        default:
                            this.buffIconVariant = -1;
                            break;
                    }
                }

                ImageLoader.effectTiles.getTintedImage(this.buffIconTile, (byte) this.buffIconVariant);
                SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX - effectAnim.anchorX() + (this.direction == 3 ? -this.spriteWidth / 2 : 0) - 17), Tables.toScreenY(this.posY - effectAnim.anchorY() + 12), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 0);
            }
        }
    }

    public final void toggleBuffIcon() {
        if (this.activeBuff >= 21 && this.activeBuff <= 23) {
            ++this.buffIconFrame;
            this.buffIconFrame %= 2;
        }
    }

    /**
     * spriteEsp 0 holds two frames side by side, and burstFrame picks which half is drawn.
     */
    public final void drawBurst() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        if (!this.burstActive) {
            return;
        }
        GameScreen2.spriteEsp.getImage(0);
        this.burstW = GameScreen2.spriteEsp.image.getWidth() / 2;
        this.burstH = GameScreen2.spriteEsp.image.getHeight();
        Display.drawRegion(GameScreen2.spriteEsp.image, Tables.toScreenX(this.posX + this.spriteWidth / 2 - this.burstW / 2), Tables.toScreenY(this.posY - this.spriteHeight / 2 - this.burstH / 2), this.burstFrame * this.burstW, 0, this.burstW, this.burstH);
    }

    public final void updateBurst() {
        if (!this.burstActive) {
            return;
        }
        // startShake is called on each of the two burst ticks, and updateParticlesAndShake keeps
        // updating the shake while burstActive holds.
        this.startShake();
        ++this.burstFrame;
        if (this.burstFrame > 1) {
            this.burstFrame = 0;
            this.burstActive = false;
        }
    }

    public final void updateSparks() {
        // A positive sparkType lasts four calls, sparkTimer 0 to 3, then both return to 0.
        if (this.sparkType <= 0) {
            return;
        }
        ++this.sparkTimer;
        if (this.sparkTimer > 3) {
            this.sparkTimer = 0;
            this.sparkType = 0;
        }
    }

    public final void drawSparks() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        if (this.sparkType <= 0) {
            return;
        }
        this.tileVariant = -1;
        // Spark types map to icon variants 60 to 64, with types 16, 18 and 21 sharing the icons of
        // 6, 8 and 5; any other type passes -1.
        switch (this.sparkType) {
            case 4:
                this.tileVariant = 63;
                break;
            case 5:
            case 21:
                this.tileVariant = 64;
                break;
            case 6:
            case 16:
                this.tileVariant = 60;
                break;
            case 7:
                this.tileVariant = 61;
                break;
            case 8:
            case 18:
                this.tileVariant = 62;
                break;
            default:
                break;
        }

        this.sparkX = this.sparkTimer % 2 == 0 ? this.posX + this.spriteWidth / 2 - (this.direction == 3 ? this.spriteWidth / 2 : 0) : this.posX + this.spriteWidth / 2 - (this.direction == 3 ? this.spriteWidth / 2 : 0);
        this.sparkY = this.posY - this.spriteHeight / 2;
        // sparkTimer is passed as the icon frame, so the icon animates over its four calls.
        this.screen.drawAnimatedIcon(this.sparkX, this.sparkY, this.tileVariant, this.sparkTimer);
    }

    /**
     * This returns true when the target is ahead (relation 1 or 2) and its body overlaps the attack area.
     * A target facing the same way is always hit. Otherwise the hit lands only if the target does
     * not resist. Evade, backstab and crit are rolled only on frames 1 and 2, and also on the
     * wide-hit frame when the target does not share the facing.
     */
    private boolean tryAttack(Sprite target) {
        // The area is laid out for the current facing on each call, overwriting attackArea.
        if (this.relativeDirection(target, this.direction) == 1 || this.relativeDirection(target, this.direction) == 2) {
            this.layoutAttackArea(this.direction);
            this.targetRect = target.bodyRect(this.targetRect);
            if (GameScreen.intersects(this.attackArea[0], this.attackArea[1], this.attackArea[2], this.attackArea[3], this.targetRect[0], this.targetRect[1], this.targetRect[2], this.targetRect[3])) {
                if (this.direction == target.direction) {
                    if (this.attackFrame <= 2) {
                        this.rollHitFlags(target);
                    }

                    return true;
                }

                if (!target.checkMiss(CombatCalc.hitChance(this, target))) {
                    if (this.attackFrame <= 2 || this.attackFrame == this.wideHitFrame) {
                        this.rollHitFlags(target);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The lethal hit is rolled first. Without one, a hit in line from behind is a backstab.
     * Crit is rolled only when neither applies. The flags stay on the target until updateBubble
     * clears them.
     */
    private void rollHitFlags(Sprite target) {
        if (GameScreen.chance(CombatCalc.lethalChance(target))) {
            target.lethalHit = true;
        }

        if (!target.lethalHit) {
            this.targetAhead = false;
            switch (this.relativeDirection(target, this.direction)) {
                case 1:
                case 2:
                    this.targetAhead = true;
                    break;
                default:
                    break;
            }

            // hitting a target from behind counts as a backstab
            if (target.direction == this.direction && this.targetAhead) {
                target.powerUp = true;
            }
        }

        if (!target.powerUp && !target.lethalHit) {
            if (GameScreen.chance(CombatCalc.critChance(this, target))) {
                target.criticalHit = true;
            }
        }
    }

    /**
     * This first honours pendingDir from a jump, but only if an actor covered by that attack area faces
     * the same way. Otherwise it counts, per direction, how many actors the attack area would cover. Each
     * layoutAttackArea call overwrites attackArea.
     */
    public final void autoAim() {
        if (this.status == 5) {
            return;
        }
        if (this.pendingDir >= 0) {
            for (int i = 0; i < this.screen.actors.length; ++i) {
                Sprite other = this.screen.actors[i];
                switch (other.state) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        // A pending facing is honoured only for an actor ahead in that direction
                        // that faces the same way, so a hit on it counts as a backstab in
                        // rollHitFlags unless it is lethal.
                        if (this.relativeDirection(other, this.pendingDir) != 1 && this.relativeDirection(other, this.pendingDir) != 2 || other.direction != this.pendingDir) {
                            break;
                        }
                        this.layoutAttackArea(this.pendingDir);
                        this.targetRect = other.bodyRect(this.targetRect);
                        if (GameScreen.intersects(this.attackArea[0], this.attackArea[1], this.attackArea[2], this.attackArea[3], this.targetRect[0], this.targetRect[1], this.targetRect[2], this.targetRect[3])) {
                            this.setFacing(this.pendingDir);
                            this.pendingDir = -1;
                            return;
                        }
                        break;
                }
            }
        }

        this.pendingDir = -1;
        for (int i = 0; i < this.votes.length; ++i) {
            this.votes[i] = 0;
        }

        for (int i = 0; i < this.screen.actors.length; ++i) {
            Sprite other = this.screen.actors[i];
            switch (other.state) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    // Each live actor adds a vote to every direction whose attack area covers its
                    // body.
                    for (byte dir = 0; dir < 4; ++dir) {
                        if (this.relativeDirection(other, dir) == 1 || this.relativeDirection(other, dir) == 2) {
                            this.layoutAttackArea(dir);
                            this.targetRect = other.bodyRect(this.targetRect);
                            if (GameScreen.intersects(this.attackArea[0], this.attackArea[1], this.attackArea[2], this.attackArea[3], this.targetRect[0], this.targetRect[1], this.targetRect[2], this.targetRect[3])) {
                                ++this.votes[dir];
                            }
                        }
                    }
                    break;
            }
        }

        // Ties keep the lowest direction index, and the hero turns only if its current facing
        // covers nobody: votes {0, 2, 2, 0} while facing right turn it down.
        byte best = 0;
        for (byte dir = 1; dir < 4; ++dir) {
            if (this.votes[dir] > this.votes[best]) {
                best = dir;
            }
        }

        if (best > -1 && this.votes[best] > 0 && best != this.direction && this.votes[this.direction] == 0) {
            this.setFacing(best);
        }
    }

    /**
     * Equipment-set regeneration, once per update.
     */
    public final void updateRegen() {
        this.tickHealthRegen();
        this.tickManaRegen();
    }

    /**
     * Releases the spell particles and runs the burst's shake: shakeOffset jumps while the burst
     * runs and returns to 0 after it.
     */
    public final void updateParticlesAndShake() {
        this.advanceParticles();
        if (this.burstActive) {
            this.updateShake();
        } else {
            this.stopShake();
        }
    }

    /**
     * Clears what no save holds before a save is loaded or play ends: the message queue, the combo
     * count and the spell cooldowns.
     */
    public static void resetProgress() {
        clearMessages();
        comboCount = 0;
        for (int i = 0; i < SpellBook.cooldown.length; ++i) {
            SpellBook.cooldown[i] = 0;
        }
    }

    /**
     * Clears the shared combo count at once instead of waiting for the idle ticks in tick.
     */
    public final void resetCombo() {
        this.comboTimer = 0;
        comboCount = 0;
    }

    /**
     * One bubble is shown, for the first flagged actor in array order. Per actor, a lethal hit wins
     * over backstab and backstab wins over crit. Bubble types are 1 for a lethal hit, 3 for backstab
     * and 2 for critical.
     */
    public final void pickBubble() {
        for (int i = 0; i < this.screen.actors.length; ++i) {
            Sprite other = this.screen.actors[i];
            switch (other.state) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    if (other.lethalHit) {
                        this.bubbleType = 1;
                        this.bubbleTimer = 0;
                        return;
                    }

                    if (other.powerUp) {
                        this.bubbleType = 3;
                        this.bubbleTimer = 0;
                        // In the tutorial, a backstab on the actor just pushed, while pushTimer is
                        // running, advances the tutorial step.
                        if (ScriptRunner.registers[2] == 1 && GameScreen2.pushTimer > 0 && GameScreen2.pushTarget == i) {
                            GameScreen2.tutorialStep = GameScreen2.stepBackstab;
                            return;
                        }
                        return;
                    }

                    if (other.criticalHit) {
                        this.bubbleType = 2;
                        this.bubbleTimer = 0;
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * comboCount rises at most once per tick, because hitThisTick is cleared at the end of tick.
     * The count is static and shared.
     */
    private void registerHit(Sprite target) {
        this.nothingHit = false;
        if (!this.hitThisTick) {
            this.hitThisTick = true;
            ++comboCount;
            this.freshCombo = true;
        }

        // Every hit, not only the first in a tick, loads the target panel for its actor.
        this.screen.loadTargetPanel(target);
    }

    public final void drawCombo() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        // The counter shows from 3 hits and is hidden while a bubble is up.
        if (comboCount < 3) {
            return;
        }
        if (this.bubbleType != -1) {
            return;
        }
        this.comboIcon = GameScreen2.spriteEsp.getImage(3);
        Display.graphics.drawImage(this.comboIcon, 198, 50, 20);
        // A fresh count uses digit strip 16 ending at x 198, moved left by countDigits(comboCount)
        // digit widths; otherwise strip 17 with digits 2 pixels tighter, centred on the icon's
        // height. Each strip holds ten digit cells.
        if (this.freshCombo) {
            this.comboDigits = GameScreen2.spriteEsp.getImage(16);
            this.comboDigitW = this.comboDigits.getWidth() / 10;
            this.comboDigitH = this.comboDigits.getHeight();
            GameScreen.drawNumber(this.comboDigits, comboCount, 198 - this.screen.countDigits(comboCount) * this.comboDigitW, 50, this.comboDigitW, this.comboDigitH, this.comboDigitW);
            this.freshCombo = false;
        } else {
            this.comboDigits = GameScreen2.spriteEsp.getImage(17);
            this.comboDigitW = this.comboDigits.getWidth() / 10;
            this.comboDigitH = this.comboDigits.getHeight();
            GameScreen.drawNumber(this.comboDigits, comboCount, 198 - this.screen.countDigits(comboCount) * (this.comboDigitW - 1), 50 + (GameScreen2.spriteEsp.getImage(3).getHeight() - this.comboDigitH) / 2, this.comboDigitW, this.comboDigitH, this.comboDigitW - 2);
        }

        this.comboIcon = null;
        this.comboDigits = null;
    }

    /**
     * Works only on a successful roll. If the last amount was committed, a new amount starts at 0,
     * restarting the display if one was still shown. amount / 5 is added with integer division, so
     * 12 adds 2 and 4 adds 0.
     */
    public final void addCharge(int amount, int chance) {
        if (GameScreen.chance(chance)) {
            if (this.chargeReady) {
                this.chargeReady = false;
                if (this.chargeAmount > 0) {
                    this.chargeFrame = 0;
                }

                this.chargeAmount = 0;
            }

            this.chargeAmount += amount / 5;
        }
    }

    /**
     * Heals by the pending amount, capped at max health, and marks it committed; chargeAmount
     * stays so drawCharge can still show it.
     */
    private void commitCharge() {
        this.chargeReady = true;
        this.hp += this.chargeAmount;
        if (this.hp > CombatCalc.getMaxHp(this)) {
            this.hp = CombatCalc.getMaxHp(this);
        }
    }

    public final void drawCharge() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        if (this.chargeAmount == 0) {
            return;
        }
        Image digits = GameScreen2.spriteEsp.getImage(9);
        this.chargeDigitW = digits.getWidth() / 10;
        this.chargeDigitH = digits.getHeight();
        Image plus = GameScreen2.spriteEsp.getImage(19);
        this.plusW = plus.getWidth();
        this.plusH = plus.getHeight() / 5;
        // The number rises and settles: chargeFrame 0, 1 and 2 offset it by 0, 3 and 6 pixels,
        // frame 3 by 3, and frames 4 to 6 by 0.
        int y = Tables.toScreenY(this.posY - this.spriteHeight / 2 - this.chargeDigitH) + 3 * this.chargeFrame;
        if (this.chargeFrame > 2) {
            switch (this.chargeFrame) {
                case 3:
                    y = Tables.toScreenY(this.posY - this.spriteHeight / 2 - this.chargeDigitH) + 3;
                    break;
                default:
                    y = Tables.toScreenY(this.posY - this.spriteHeight / 2 - this.chargeDigitH);
                    break;
            }
        }

        // The number is centred on the sprite, and the plus sign sits to its left, centred on the
        // digit height.
        GameScreen.drawNumber(digits, this.chargeAmount, Tables.toScreenX(this.posX + this.spriteWidth / 2 - this.screen.countDigits(this.chargeAmount) * this.chargeDigitW / 2), y, this.chargeDigitW, this.chargeDigitH, this.chargeDigitW);
        // The plus sign is row 4 of a strip 5 rows high; plusH << 2 is its top.
        Display.drawRegion(plus, Tables.toScreenX(this.posX + this.spriteWidth / 2 - this.screen.countDigits(this.chargeAmount) * this.chargeDigitW / 2) - this.plusW, y + (this.chargeDigitH - this.plusH) / 2, 0, this.plusH << 2, this.plusW, this.plusH);
        // Both drawCharge and updateChargeTimer advance chargeFrame, and either one clears the
        // amount after frame 6.
        ++this.chargeFrame;
        if (this.chargeFrame > 6) {
            this.chargeAmount = 0;
            this.chargeFrame = 0;
        }
    }

    public final void updateChargeTimer() {
        if (this.chargeAmount == 0) {
            return;
        }
        ++this.chargeFrame;
        if (this.chargeFrame > 6) {
            this.chargeAmount = 0;
            this.chargeFrame = 0;
        }
    }

    /**
     * Empties all four static message slots; resetProgress calls it.
     */
    public static void clearMessages() {
        msgCount = 0;
        for (int i = 0; i < 4; ++i) {
            msgAge[i] = 0;
            msgType[i] = 0;
            msgText[i] = null;
            msgColor[i] = 0;
            msgValue[i] = 0;
            msgSuffix[i] = null;
        }
    }

    /**
     * The newest message goes to slot 0, older ones shift down, and the fourth is dropped. The
     * count caps at 4. For type 5, index is the spell index and selects the value and suffix
     * shown.
     */
    public final void addMessage(byte type, String text, int index) {
        // Slots always shift down by one, so once four are shown the oldest is dropped.
        if (++msgCount > 4) {
            msgCount = 4;
        }

        for (int i = 3; i > 0; --i) {
            msgAge[i] = msgAge[i - 1];
            msgType[i] = msgType[i - 1];
            msgText[i] = msgText[i - 1];
            msgColor[i] = msgColor[i - 1];
            msgValue[i] = msgValue[i - 1];
            msgSuffix[i] = msgSuffix[i - 1];
        }

        msgAge[0] = 0;
        msgType[0] = type;
        msgText[0] = text;
        // Value -1 and an empty suffix are the defaults; only type 5 with spell 0, 5, 6, 7 or 8
        // fills them.
        msgValue[0] = -1;
        msgSuffix[0] = "";
        switch (type) {
            case 1:
                msgColor[0] = 16122884;
                return;
            case 2:
                msgColor[0] = 16377091;
                return;
            case 3:
                msgColor[0] = 14532493;
                return;
            case 4:
                // For type 4, the colour is chosen by index: above 14 or remainder 3 mod 4 first,
                // then remainders 2, 1 and 0.
                if (index > 14 || index % 4 == 3) {
                    msgColor[0] = 8135617;
                    return;
                }

                if (index % 4 == 2) {
                    msgColor[0] = 14206739;
                    return;
                }

                if (index % 4 == 1) {
                    msgColor[0] = 1297210;
                    return;
                }

                msgColor[0] = 16777215;
                return;
            case 5:
                msgColor[0] = 16122884;
                // Spells 0 and 5 show their heal amount; spells 6, 7 and 8 show buffed minus base
                // attack, defense or agility, each with its own suffix character.
                switch (index) {
                    case 0:
                    case 5:
                        msgValue[0] = SpellBook.amount[index];
                        msgSuffix[0] = "血";
                        return;
                    case 6:
                        msgValue[0] = CombatCalc.getAttack(this) - CombatCalc.getBaseAttack();
                        msgSuffix[0] = "攻";
                        return;
                    case 7:
                        msgValue[0] = CombatCalc.getDefense(this) - CombatCalc.getBaseDefense();
                        msgSuffix[0] = "防";
                        return;
                    case 8:
                        msgValue[0] = CombatCalc.getAgility(this, true) - CombatCalc.getAgility(this, false);
                        msgSuffix[0] = "敏";
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * This restores 40 percent of max health, so a max of 250 gives 100. freeItems skips the stock
     * check and the removal. It is refused during status or pending status 1.
     */
    public final boolean useHealItem() {
        if (this.status != 1 && this.pendingStun != 1) {
            // With GameScreen.bossDefeated set, the potion stock is neither checked nor reduced.
            if (BagStore.hpPotionCount <= 0 && !GameScreen.bossDefeated) {
                return false;
            }
            if (!GameScreen.bossDefeated) {
                BagStore.reduceCount((byte) 1, 1);
            }

            this.addHealth(CombatCalc.getMaxHp(this) * 40 / 100);
            return true;
        }
        return false;
    }

    /**
     * Same rules as useHealItem for mana: 40 percent of max mana, so a max of 150 restores 60.
     */
    public final boolean useEnergyItem() {
        if (this.status != 1 && this.pendingStun != 1) {
            if (BagStore.mpPotionCount <= 0 && !GameScreen.bossDefeated) {
                return false;
            }
            if (!GameScreen.bossDefeated) {
                BagStore.reduceCount((byte) 2, 1);
            }

            this.addMana(CombatCalc.getMaxMp(this) * 40 / 100);
            return true;
        }
        return false;
    }

    /**
     * Every gain is capped at CombatCalc.getMaxMp, which is read after the addition.
     */
    private void addMana(int amount) {
        this.mana += amount;
        if (this.mana > CombatCalc.getMaxMp(this)) {
            this.mana = CombatCalc.getMaxMp(this);
        }
    }

    /**
     * This raises max health by 500 (maxHealthBonus) and heals up to 500, capped at max.
     */
    public final void gainBonus() {
        this.maxHealthBonus += 500;
        this.addHealth(500);
    }

    private void addHealth(int amount) {
        this.hp += amount;
        if (this.hp > CombatCalc.getMaxHp(this)) {
            this.hp = CombatCalc.getMaxHp(this);
        }
    }

    /**
     * While GearSets.isSlotEquipped(0) holds, this restores getSetPower(0) every 8 * slotIntervals[0] + 1
     * calls; an interval of 3 means every 25 calls.
     */
    public final void tickHealthRegen() {
        if (!GearSets.isSlotEquipped((byte) 0)) {
            return;
        }
        ++this.regenHealthTick;
        if (this.regenHealthTick > 8 * GearSets.slotIntervals[0]) {
            this.regenHealthTick = 0;
            this.addHealth(GearSets.getSetPower(0));
        }
    }

    /**
     * This works like tickHealthRegen, using set slot 1 and restoring mana.
     */
    public final void tickManaRegen() {
        if (!GearSets.isSlotEquipped((byte) 1)) {
            return;
        }
        ++this.regenManaTick;
        if (this.regenManaTick > 8 * GearSets.slotIntervals[1]) {
            this.regenManaTick = 0;
            this.addMana(GearSets.getSetPower(1));
        }
    }

    public final void drawMessages() {
        Display.graphics.setFont(msgFont);
        this.msgBody = "";

        for (int i = 0; i < msgCount; ++i) {
            // Types 1 and 2 add their word after the text, type 5 uses the cast prefix and adds
            // value and suffix, and other types show the text alone.
            this.msgPrefix = "得到:|";
            switch (msgType[i]) {
                case 1:
                    this.msgBody = "经验";
                    break;
                case 2:
                    this.msgBody = "金钱";
                    break;
                case 5:
                    this.msgPrefix = "施放:|";
                    this.msgBody = new StringBuffer().append("增加|").append(msgValue[i]).append(msgSuffix[i]).toString();
                    break;
                default:
                    this.msgBody = "";
                    break;
            }

            // outline drawn by offset copies, then the colored text on top
            GameScreen.drawColoredText(new StringBuffer().append(this.msgPrefix).append(msgText[i]).append("|").append(this.msgBody).toString(), 0, 320 - GameScreen2.spriteSi.getImage(0).getWidth() - 1 - Display.fontHeight * (i + 1), "|", 10657436, 0, 20);
            GameScreen.drawColoredText(new StringBuffer().append(this.msgPrefix).append(msgText[i]).append("|").append(this.msgBody).toString(), 2, 320 - GameScreen2.spriteSi.getImage(0).getWidth() - 1 - Display.fontHeight * (i + 1), "|", 10657436, 0, 20);
            GameScreen.drawColoredText(new StringBuffer().append(this.msgPrefix).append(msgText[i]).append("|").append(this.msgBody).toString(), 1, 320 - GameScreen2.spriteSi.getImage(0).getWidth() - 1 - Display.fontHeight * (i + 1) - 1, "|", 10657436, 0, 20);
            GameScreen.drawColoredText(new StringBuffer().append(this.msgPrefix).append(msgText[i]).append("|").append(this.msgBody).toString(), 1, 320 - GameScreen2.spriteSi.getImage(0).getWidth() - 1 - Display.fontHeight * (i + 1) + 1, "|", 10657436, 0, 20);
            GameScreen.drawColoredText(new StringBuffer().append(this.msgPrefix).append(msgText[i]).append("|").append(this.msgBody).toString(), 1, 320 - GameScreen2.spriteSi.getImage(0).getWidth() - 1 - Display.fontHeight * (i + 1), "|", 16777215, msgColor[i], 20);
        }

        // The shared font is restored so later text is drawn in Display.font.
        Display.graphics.setFont(Display.font);
    }

    /**
     * Each shown message ages one step per call; past 50 the count drops by one, hiding the
     * highest slot, which holds the oldest message.
     */
    public static void fadeMessages() {
        for (int i = 0; i < msgCount; ++i) {
            msgAge[i]++;
            if (msgAge[i] > 50) {
                msgAge[i] = 0;
                --msgCount;
            }
        }
    }

    public final void updateInvulnerable() {
        if (!this.invulnerable) {
            return;
        }
        // shieldFrame advances every second call and passes 8 on the 18th call, which ends
        // invulnerability.
        ++this.shieldSub;
        if (this.shieldSub > 1) {
            this.shieldSub = 0;
            ++this.shieldFrame;
        }

        if (this.shieldFrame > 8) {
            this.shieldSub = 0;
            this.shieldFrame = 0;
            this.invulnerable = false;
        }
    }

    public final void drawFloatingIcon() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.floatActive) {
            return;
        }
        effectAnim.select(0 + this.floatTimer);
        for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
            int tile = effectAnim.frame.tiles[i] & 0xfff;
            this.floatVariant = -1;
            switch (this.floatKind) {
                case 1:
                    // Kind 1 tints tile t with variant 75 + (t - 91), so tile 93 uses 77.
                    this.floatVariant = (byte) (75 + (tile - 91));
                    break;
                default:
                    break;
            }

            ImageLoader.effectTiles.getTintedImage(tile, this.floatVariant);
            SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX - effectAnim.anchorX()), Tables.toScreenY(this.posY - this.spriteHeight / 2 - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 3);
        }

        // The icon plays animations 0 to 4 over five draws and then stops.
        ++this.floatTimer;
        if (this.floatTimer >= 5) {
            this.floatTimer = 0;
            this.floatActive = false;
        }
    }

    public final void showFloatingIcon(byte kind) {
        this.floatKind = kind;
        this.floatActive = true;
        this.floatTimer = 0;
    }

    public final void drawShield() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!this.invulnerable) {
            return;
        }
        // Shield animations 5 to 13 follow shieldFrame, centred on the body; facing right drops
        // the half-width shift.
        effectAnim.select(5 + this.shieldFrame);
        for (int i = effectAnim.frame.count - 1; i >= 0; --i) {
            int tile = effectAnim.frame.tiles[i] & 0xfff;
            ImageLoader.effectTiles.getImage(tile);
            SpriteDrawer.draw(ImageLoader.effectTiles.image, effectAnim.frame.xs[i], effectAnim.frame.ys[i], Tables.toScreenX(this.posX + (this.direction == 3 ? 0 : this.spriteWidth / 2) - effectAnim.anchorX()), Tables.toScreenY(this.posY - this.spriteHeight / 2 - effectAnim.anchorY()), effectAnim.frame.width, effectAnim.frame.height, effectAnim.frame.tiles[i] >> 12 & 7, 0);
        }
    }

    public final void gainExp(int amount) {
        // Level 60 is the cap, and experience gained there is dropped.
        if (this.level == 60) {
            return;
        }
        this.experience += amount;
        if (this.experience >= expTable[this.level]) {
            if (this.level < 60) {
                int levels = 1;
                int rest = this.experience;
                // Counts levels gained: level 1 with 350 experience subtracts 150 (200 left, which
                // meets 200) and then 200 (0 left, below 270), giving 2 levels. The loop stops at
                // level 59, so the result never passes 60.
                for (int lv = this.level; lv < 59 && (rest -= expTable[lv]) >= expTable[lv + 1]; ++lv) {
                    ++levels;
                }

                // levels beyond 30 need the unlocked version
                if (this.level + levels > 30 && !GameScreen.doorOpened) {
                    // The experience just added stays, but no level is granted while the prompt is
                    // shown.
                    GameScreen.dialog.showItemPrompt(28);
                    return;
                }

                // Levelling refills health and mana and grants 4 exp and 1 skill point per level
                // gained.
                this.level += levels;
                this.hp = CombatCalc.getMaxHp(this);
                this.mana = CombatCalc.getMaxMp(this);
                this.exp += levels * 4;
                this.skillPoints += levels;
                // Subtracts the thresholds of the levels just passed, newest first: in the
                // example, 200 and then 150, leaving 0.
                for (int i = 0; i < levels; ++i) {
                    this.experience -= expTable[this.level - 1 - i];
                }

                // The level-up pose is state 24. animate leaves that state only after
                // updateInvulnerable clears invulnerable, so both must be set together.
                this.invulnerable = true;
                this.setFacing((byte) 1);
                this.setState((byte) 24);
            }
        }
    }

    public final void addExpWithLog(int amount) {
        this.gainExp(amount);
        // The message text is the amount as a string.
        this.addMessage((byte) 1, new StringBuffer().append("").append(amount).toString(), -1);
    }

    public final void checkPickups() {
        if (this.screen.actors == null) {
            return;
        }
        for (int i = 0; i < this.screen.actors.length; ++i) {
            // Each actor has two drop slots. A drop is in reach when its point lies within
            // pickupRange pixels of the hero's hit box on both axes.
            for (int slot = 0; slot < 2; ++slot) {
                Sprite owner = this.screen.actors[i];
                if (owner.dropLife[slot] > 0 && this.posX <= owner.dropX[slot] + this.pickupRange && this.posX + this.hitWidth >= owner.dropX[slot] - this.pickupRange && this.posY - this.hitHeight <= owner.dropY[slot] + this.pickupRange && this.posY >= owner.dropY[slot] - this.pickupRange) {
                    // takeMoney runs first, and owner.money is read after it for the amount added
                    // and shown.
                    if (owner.dropLife[slot] >= 0 && owner.dropMoney[slot]) {
                        owner.takeMoney(slot);
                        this.money += owner.money;
                        this.addMessage((byte) 2, new StringBuffer().append("").append(owner.money).toString(), -1);
                    }

                    if (owner.dropLife[slot] >= 0) {
                        switch (owner.dropPotion[slot]) {
                            case 1:
                                // Potion pickups pause while pickupState is 5 or the matching full
                                // state (2 for potion 1, 3 for potion 2); checkAdd's result either
                                // adds the item or records that state.
                                if (BagStore.pickupState != 5 && BagStore.pickupState != 2) {
                                    switch (BagStore.checkAdd((byte) 1, 1)) {
                                        case 1:
                                            if (BagStore.addCount((byte) 1, 1)) {
                                                this.addMessage((byte) 3, ItemCatalog.itemNames[0], -1);
                                                owner.takeItem(slot);
                                            }
                                            break;
                                        case 2:
                                            BagStore.pickupState = 2;
                                            break;
                                        case 5:
                                            BagStore.pickupState = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2:
                                if (BagStore.pickupState != 5 && BagStore.pickupState != 3) {
                                    switch (BagStore.checkAdd((byte) 2, 1)) {
                                        case 1:
                                            if (BagStore.addCount((byte) 2, 1)) {
                                                this.addMessage((byte) 3, ItemCatalog.itemNames[1], -1);
                                                owner.takeItem(slot);
                                            }
                                            break;
                                        case 3:
                                            BagStore.pickupState = 3;
                                            break;
                                        case 5:
                                            BagStore.pickupState = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 3:
                                if (BagStore.pickupState != 5) {
                                    if (BagStore.addItem((byte) 7)) {
                                        this.addMessage((byte) 3, ItemCatalog.itemNames[6], -1);
                                        owner.takeItem(slot);
                                        break;
                                    }
                                    BagStore.pickupState = 5;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Equipment is taken unless checkAdd for item 14 reports 5, which records the
                    // full state.
                    if (owner.dropLife[slot] >= 0 && BagStore.pickupState != 5) {
                        if (BagStore.checkAdd((byte) 14, 1) == 5) {
                            BagStore.pickupState = 5;
                        } else {
                            owner.takeEquipment(slot);
                        }
                    }

                    // show the "bag full" tip once per drop
                    if (BagStore.pickupState != 1) {
                        if (this.tipActor != i || this.tipSlot != slot) {
                            this.tipActor = i;
                            this.tipSlot = slot;
                            this.screen.requestState(11);
                            return;
                        }
                        BagStore.pickupState = 1;
                    }
                }
            }
        }
    }

    /**
     * Sets all four attributes to level + 3, so level 5 gives 8, and refills health and mana from
     * the new values.
     */
    public final void setLevel(byte value) {
        this.level = value;
        this.constitution = value + 3;
        this.strength = value + 3;
        this.intellect = value + 3;
        this.agility = value + 3;
        this.hp = CombatCalc.getMaxHp(this);
        this.mana = CombatCalc.getMaxMp(this);
    }

    /**
     * Only an idle or walking hero probes, with the hit box moved 2 pixels along the facing.
     * Returns the typeId of the first touched unit whose talkBlocks entry is not negative, else
     * -1.
     */
    public final int findUnitAhead() {
        if (this.state == 0 || this.state == 1) {
            for (int i = 0; i < GameScreen.unitCount; ++i) {
                boolean touching;
                switch (this.direction) {
                    case 0:
                        touching = GameScreen.intersects(this.posX, this.posY - this.hitHeight - 2, this.hitWidth, this.hitHeight, this.screen.units[i].posX, this.screen.units[i].posY - Unit.heights[this.screen.units[i].actionIndex], Unit.widths[this.screen.units[i].actionIndex], Unit.heights[this.screen.units[i].actionIndex]);
                        break;
                    case 1:
                        touching = GameScreen.intersects(this.posX, this.posY - this.hitHeight + 2, this.hitWidth, this.hitHeight, this.screen.units[i].posX, this.screen.units[i].posY - Unit.heights[this.screen.units[i].actionIndex], Unit.widths[this.screen.units[i].actionIndex], Unit.heights[this.screen.units[i].actionIndex]);
                        break;
                    case 2:
                        touching = GameScreen.intersects(this.posX - 2, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.units[i].posX, this.screen.units[i].posY - Unit.heights[this.screen.units[i].actionIndex], Unit.widths[this.screen.units[i].actionIndex], Unit.heights[this.screen.units[i].actionIndex]);
                        break;
                    case 3:
                        touching = GameScreen.intersects(this.posX + 2, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, this.screen.units[i].posX, this.screen.units[i].posY - Unit.heights[this.screen.units[i].actionIndex], Unit.widths[this.screen.units[i].actionIndex], Unit.heights[this.screen.units[i].actionIndex]);
                        break;
                    default:
                        touching = false;
                        break;
                }

                if (touching && Unit.talkBlocks[this.screen.units[i].typeId] >= 0) {
                    return this.screen.units[i].typeId;
                }
            }
        }

        return -1;
    }

    /**
     * Probes 4 pixels along the facing against 24 by 24 chest boxes whose bottom edge is the
     * chest's posY. Returns the index into GameScreen2.chests, 999 for an unopened chest that
     * cannot be taken now, or -1.
     */
    public final int findChestAhead() {
        if (this.state == 0 || this.state == 1) {
            for (int i = 0; i < GameScreen2.chestCount; ++i) {
                int chest = GameScreen2.chests[i].id;
                boolean touching;
                switch (this.direction) {
                    case 0:
                        touching = GameScreen.intersects(this.posX, this.posY - this.hitHeight - 4, this.hitWidth, this.hitHeight, Chest.posX[chest], Chest.posY[chest] - 24, 24, 24);
                        break;
                    case 1:
                        touching = GameScreen.intersects(this.posX, this.posY - this.hitHeight + 4, this.hitWidth, this.hitHeight, Chest.posX[chest], Chest.posY[chest] - 24, 24, 24);
                        break;
                    case 2:
                        touching = GameScreen.intersects(this.posX - 4, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, Chest.posX[chest], Chest.posY[chest] - 24, 24, 24);
                        break;
                    case 3:
                        touching = GameScreen.intersects(this.posX + 4, this.posY - this.hitHeight, this.hitWidth, this.hitHeight, Chest.posX[chest], Chest.posY[chest] - 24, 24, 24);
                        break;
                    default:
                        touching = false;
                        break;
                }

                if (touching && !Chest.opened[chest]) {
                    // 999 marks a chest that cannot be opened yet
                    switch (Chest.kinds[chest]) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Kinds 2 to 6 need bagSize below 100; kinds 7, 8 and 9 need room for
                            // the chest's amount of item 1, 2 or 3.
                            if (BagStore.bagSize < 100) {
                                return i;
                            }
                            return 999;
                        case 7:
                            if (BagStore.canIncrease((byte) 1, Chest.amounts[chest])) {
                                return i;
                            }
                            return 999;
                        case 8:
                            if (BagStore.canIncrease((byte) 2, Chest.amounts[chest])) {
                                return i;
                            }
                            return 999;
                        case 9:
                            if (BagStore.canIncrease((byte) 3, Chest.amounts[chest])) {
                                return i;
                            }
                            return 999;
                        case 10:
                            return i;
                        default:
                            return i;
                    }
                }
            }
        }

        return -1;
    }

    public final void drawTargetHint() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        // The hint sits 20 pixels above the head, moved half a width left when facing left.
        this.hintX = Tables.toScreenX(this.posX - 5 - (this.direction == 2 ? this.spriteWidth / 2 : 0));
        this.hintY = Tables.toScreenY(this.posY - this.spriteHeight - 20);
        if (this.findUnitAhead() >= 0) {
            GameScreen.drawRoundBox(this.hintX, this.hintY, 18, 12, 6, 0, 16777215);
            Display.graphics.setColor(0);
            // Dots fill in with hintBlink % 4: 0 shows none, 1 the left dot, 2 left and middle, 3
            // all three.
            if (this.hintBlink % 4 > 2) {
                Display.graphics.drawLine(this.hintX + 9 + 5, this.hintY + 6, this.hintX + 9 + 5, this.hintY + 6);
            }

            if (this.hintBlink % 4 > 1) {
                Display.graphics.drawLine(this.hintX + 9, this.hintY + 6, this.hintX + 9, this.hintY + 6);
            }

            if (this.hintBlink % 4 > 0) {
                Display.graphics.drawLine(this.hintX + 9 - 5, this.hintY + 6, this.hintX + 9 - 5, this.hintY + 6);
            }

            ++this.hintBlink;
        }
    }
}
