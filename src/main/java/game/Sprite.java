/*
 * Models one actor on the map: its stats, position, motion state, status ailments, floating damage
 * numbers and hit effects, with shared animation sheets loaded by the first instance. Movement
 * runs in steps: computeMove picks moveX and moveY from the state and clamps them to the map, then
 * clipAgainstRect, clipAgainstObjects and clipAgainstTiles may each shorten that move and set
 * blocked on contact. Combat runs through takeHit and attackPlayer, which get damage from
 * CombatCalc, scale it in applyModifiers, apply it through addPopup and then roll the ailment
 * chances. setState and setStatus pass a pending stun between them, updateStatus counts ailments
 * down, and the draw methods read the same fields.
 */
package game;

import app.audio.Display;
import app.codes.AnimationSheet;
import game.ui.GameScreen2;
import game.ui.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrevo.ScriptRunner;

public class Sprite {

    /**
     * Shared by every sprite: the constructor creates each sheet only while its field is still
     * null, so the first sprite built loads them and later sprites reuse them.
     */
    public static AnimationSheet heroAnim;
    public static AnimationSheet effectAnim;
    public static AnimationSheet Animation;
    public int maxHp = 25;
    public int hp = 25;
    public int maxMana = 20;
    public int mana = 20;
    public int attack = 8;
    public int defense = 5;
    public int strength = 3;
    public int constitution = 3;
    public int agility = 3;
    public int intellect = 3;
    public byte level = 0;
    public int expLimit = 100;
    public int exp = 0;
    // the experience a kill of this sprite gives
    public int killExp;
    public byte element;
    public String label;
    public boolean magicResist;
    public boolean hidden;
    public boolean locked;
    // damage modifiers: powerUp and criticalHit double the damage, lethalHit takes all remaining hp
    public boolean powerUp;
    public boolean lethalHit;
    public boolean criticalHit;
    /**
     * Kind of actor that the code branches on: side 1 clears its damage modifiers after each use,
     * picks its own popup art and clears runTicks on leaving state 2; sides 2 to 4 reset
     * stateTicks and set respawnTimer on entering state 5; side 2 alone reads CreatureTable for
     * hit effects and icon heights.
     */
    byte side;
    public int posX;
    public int posY;
    /**
     * Facing as the clip methods read it: 0 up, 1 down, 2 left, 3 right. Facing 3 also shifts the
     * hit and hurt flashes half a sprite width left.
     */
    public byte direction;
    /**
     * State before the last setState call; side 1 uses it to clear runTicks when it leaves state
     * 2.
     */
    private byte prevState;
    /**
     * Motion state: computeMove moves by speed in states 0 and 1 and by nudge in state 2, tryStun
     * does nothing in states 3, 5 to 8 and 20 to 23, and entering state 5 sets respawnTimer for
     * sides 2 to 4.
     */
    public byte state;
    /**
     * Per-tick move that computeMove copies into moveX/moveY: the speed pair in states 0 and 1,
     * the nudge pair in state 2.
     */
    byte speedX;
    byte speedY;
    byte nudgeX;
    byte nudgeY;
    /**
     * Horizontal draw offset: -3 or 3 while shaking, reset to 0 by stopShake.
     */
    public int shakeOffset;
    private boolean shaking;
    /**
     * Ailment code: 0 none, 1 set by a pending stun, 3 by tryPoison, 4 by tryBleed, 5 by
     * tryFreeze. Status 2 only has its own icon here. setStatus also arms statusTimer.
     */
    public byte status;
    public byte auxStatus = 0;
    /**
     * Pending move for this tick: computeMove fills and clamps it, the clip methods shorten it.
     */
    public int moveX;
    public int moveY;
    /**
     * Draw size, used for map clamping, icon and popup placement; the hit size below is the
     * collision box whose bottom edge is posY.
     */
    public int spriteWidth;
    public int spriteHeight;
    public int hitWidth;
    public int hitHeight;
    public int[] attackArea = new int[4];
    /**
     * Set to true by the clip methods when a move is cut short on contact.
     */
    public boolean blocked;
    public boolean flashRequested;
    public boolean flashDrawn = false;
    /**
     * Set by computeMove when the move was clamped to that map edge; clipAgainstTiles skips the
     * tile test on a flagged side. The top edge has no flag.
     */
    private boolean atLeftEdge;
    private boolean atRightEdge;
    private boolean atBottomEdge;
    public GameScreen screen;
    /**
     * 12 when computeMove is asked for a margin, else 0; it keeps the sprite that far inside the
     * map.
     */
    private int edgeMargin;
    /**
     * Scratch rectangle (x, top, width, height) that getObjectRect fills for each object in turn.
     */
    private int[] objectRect = new int[4];
    // ring buffer of floating damage/status popups
    private int popupCapacity = 15;
    private int[] popupValues = new int[popupCapacity];
    private byte[] popupTypes = new byte[popupCapacity];
    private int[] popupAges = new int[popupCapacity];
    /**
     * Index of the newest popup. Starting at capacity - 1 makes the first addPopup wrap to slot 0,
     * e.g. (14 + 1) % 15 = 0.
     */
    private int popupHead = popupCapacity - 1;
    /**
     * Number of live popups, at most popupCapacity; the live ones are the popupCount slots ending
     * at popupHead.
     */
    public int popupCount;
    private Image popupImage;
    private int digitWidth;
    private int digitHeight;
    private int popupIndex;
    private int popupFrame;
    private int agingIndex;
    private int poisonDamage;
    /**
     * Bleed damage per tick: half the hit that caused it, at least 1.
     */
    private int bleedDamage = 0;
    /**
     * Counts down once per updateStatus call; setStatus sets it to phaseDelays[status - 1] * 8 -
     * 1, and the HUD shows it divided by 8.
     */
    private int statusTimer;
    /**
     * frame, frameTick, attackFrame, hurtFrame and deathFrame are zeroed by every setState call.
     */
    public byte frame;
    public byte frameTick;
    public byte frameMax;
    public byte attackFrame;
    public byte attackMax;
    public byte hurtFrame;
    public byte deathFrame;
    public byte spareFrame;
    /**
     * Set when sides 2 to 4 enter state 5, scaled by two gear-set powers; see setState.
     */
    int respawnTimer;
    public int stateTicks;
    public int runTicks;
    /**
     * 1 after a successful tryStun; the next setState turns it into status 1 and state 0, and any
     * setStatus call clears it.
     */
    public byte pendingStun = 0;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private int iconOffset = 0;
    private int iconX;
    private int iconY;
    private int iconFrame;
    private int timerDigitWidth;
    private int timerDigitHeight;
    public int bonus;
    /**
     * Flash started by takeHit: hitFlash for direct hits runs frames 0 and 1, hurtFlash for other
     * hits runs frames 0 to 2.
     */
    private boolean hitFlash;
    public boolean hurtFlash;
    public int hurtFlashFrame;
    /**
     * Index into CreatureTable for the hit-effect kind and chance used by effectChance.
     */
    public byte creatureType;
    /**
     * Set by the first takeHit; this class never clears it.
     */
    boolean provoked;
    /**
     * Two drop slots held as parallel arrays, index 0 and 1.
     */
    public int[] dropX = new int[2];
    public int[] dropY = new int[2];
    public int[] dropLife = new int[2];
    public boolean[] dropMoney = new boolean[2];
    public byte[] dropPotion = new byte[2];
    private int hitFlashFrame;
    private int lastDamage;
    private int flashWidth;
    private int flashHeight;
    /**
     * Animation counters of the subclasses: the walk, attack, idle and death frames, then the
     * sub-ticks of attack, death, walk and idle. setState zeroes them.
     */
    public int walkStep;
    public int attackStep;
    public int idleStep;
    public int deathStep;
    public int attackTick;
    public int deathTick;
    public int walkTick;
    public int idleTick;
    // think/chooseAttack cooldown; an NPC keeps its slot index here, its script id
    public int attackTimer;
    public int walkDx;
    public int walkDy;
    // physical and magic resist halve the damage taken (CombatCalc); visible marks melee attackers
    public boolean physicalResist;
    public boolean visible;
    // money a kill drops (Enemy) or the hero's purse
    public int money;
    // buff state 21, 22 or 23 while a buff spell runs
    public int activeBuff;

    /**
     * Only stores the screen and loads the shared sheets if needed; stats start at the field
     * defaults, e.g. 25 hp and 20 mana.
     */
    public Sprite(GameScreen screen) {
        this.screen = screen;
        if (heroAnim == null) {
            heroAnim = new AnimationSheet("rd", 904);
        }
        if (effectAnim == null) {
            effectAnim = new AnimationSheet("mgd", 206);
        }
    }

    /**
     * Only sets the flag; shakeOffset does not change until updateShake runs.
     */
    public final void startShake() {
        if (!shaking) {
            shaking = true;
        }
    }

    /**
     * Each call while shaking sets shakeOffset to -3 when Display.random(0, 1) returns 0 and to 3
     * otherwise, so the sprite jitters between two spots.
     */
    public final void updateShake() {
        if (shaking) {
            shakeOffset = Display.random(0, 1) == 0 ? -3 : 3;
        }
    }

    /**
     * Clearing the offset as well as the flag puts the sprite back at its true position.
     */
    public final void stopShake() {
        if (shaking) {
            shaking = false;
            shakeOffset = 0;
        }
    }

    /**
     * Sorts other into one of four quadrants around this sprite and maps dir 0 to 3 through that
     * quadrant's table to a value from 1 to 4. Other counts as left when its horizontal centre is
     * strictly left of this centre, and as above when its posY is above the top of this hit box.
     * For example, other left and above with dir 0 gives 1. A dir outside 0 to 3 returns -1. Ties
     * fall to the right and below branches.
     */
    public final byte relativeDirection(Sprite other, byte dir) {
        if (other.posX + other.spriteWidth / 2 < posX + spriteWidth / 2) {
            if (other.posY < posY - hitHeight) {
                switch (dir) {
                    case 0:
                        return 1;
                    case 1:
                        return 4;
                    case 2:
                        return 2;
                    case 3:
                        return 3;
                    default:
                        break;
                }
            } else {
                switch (dir) {
                    case 0:
                        return 3;
                    case 1:
                        return 2;
                    case 2:
                        return 1;
                    case 3:
                        return 4;
                    default:
                        break;
                }
            }
        } else if (other.posY < posY - hitHeight) {
            switch (dir) {
                case 0:
                    return 2;
                case 1:
                    return 3;
                case 2:
                    return 4;
                case 3:
                    return 1;
                default:
                    break;
            }
        } else {
            switch (dir) {
                case 0:
                    return 4;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 2;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Grid cells here are 24 pixels and posY is the bottom edge, so row 2, col 3 gives posX 72 and
     * posY 71, the last pixel row of that cell.
     */
    public final void setTile(int row, int col) {
        posX = col * 24;
        posY = row * 24 + 23;
    }

    /**
     * Setting one flag and clearing the other together keeps a new request from being seen as
     * already drawn.
     */
    public final void requestFlash() {
        flashRequested = true;
        flashDrawn = false;
    }

    /**
     * States other than 0, 1 and 2 keep whatever moveX/moveY held before, so a leftover move is
     * still clamped.
     */
    public final void computeMove(boolean withMargin) {
        switch (state) {
            case 0:
            case 1:
                moveX = speedX;
                moveY = speedY;
                break;
            case 2:
                moveX = nudgeX;
                moveY = nudgeY;
                break;
            default:
                break;
        }
        // The flags describe only this call's move, so they are cleared before any clamp can set
        // them.
        atBottomEdge = false;
        atRightEdge = false;
        atLeftEdge = false;
        edgeMargin = withMargin ? 12 : 0;
        // The left clamp lands posX exactly on the margin; e.g. posX 20, moveX -15, margin 12
        // gives 20 - 15 - 12 = -7, so moveX becomes -8 and posX ends at 12. Using <= flags the
        // edge even when the move only touches it.
        if (posX + moveX - edgeMargin <= 0) {
            moveX = -posX + edgeMargin;
            atLeftEdge = true;
        }
        // Checked after the left clamp, so on a map narrower than the sprite plus margins the
        // right clamp wins; posX ends at width - spriteWidth - margin.
        if (posX + moveX + edgeMargin >= screen.map.width - spriteWidth) {
            moveX = screen.map.width - spriteWidth - posX - edgeMargin;
            atRightEdge = true;
        }
        // posY is the bottom edge, so the top limit is spriteHeight plus the margin; this clamp
        // sets no edge flag.
        if (posY + moveY - edgeMargin < spriteHeight) {
            moveY = spriteHeight - posY + edgeMargin;
        }
        // posY ends at height - 1 - margin, the last row allowed.
        if (posY + moveY + edgeMargin >= screen.map.height - 1) {
            moveY = screen.map.height - posY - 1 - edgeMargin;
            atBottomEdge = true;
        }
    }

    /**
     * Sweeps the move one pixel at a time and stops one pixel short of the first contact. The hit
     * box is (posX, posY - hitHeight, hitWidth, hitHeight), so posY is the bottom edge; the
     * rectangle is also given by its bottom edge. Direction 0 moves up, 1 down, 2 left, 3 right.
     * If the move points the other way, nothing is checked. A contact counts only while the box is
     * still wholly on the near side, so an overlap that already exists is not pulled back. Returns
     * true and sets blocked on contact.
     */
    public final boolean clipAgainstRect(int rectX, int rectBottom, int rectWidth, int rectHeight) {
        switch (direction) {
            case 0:
                // Steps from 0 down to moveY inclusive, so a moveY of 0 still tests step 0.
                for (int step = 0; step >= moveY; step--) {
                    // The second test holds only while the box top is at or below the rectangle's
                    // bottom edge, since rectBottom - rectHeight + rectHeight is rectBottom.
                    if (GameScreen.intersects(posX, posY - hitHeight + step, hitWidth, hitHeight, rectX, rectBottom - rectHeight, rectWidth, rectHeight)
                            && posY - hitHeight + step >= rectBottom - rectHeight + rectHeight) {
                        blocked = true;
                        // One step back toward the start; a contact at step 0 makes moveY 1, a
                        // one-pixel move down.
                        moveY = step + 1;
                        return true;
                    }
                }
                break;
            case 1:
                for (int step = 0; step <= moveY; step++) {
                    // Mirror of the upward sweep: the box bottom must still be at or above the
                    // rectangle's top, and moveY = step - 1 keeps it one pixel short.
                    if (GameScreen.intersects(posX, posY - hitHeight + step, hitWidth, hitHeight, rectX, rectBottom - rectHeight, rectWidth, rectHeight)
                            && posY - hitHeight + hitHeight + step <= rectBottom - rectHeight) {
                        blocked = true;
                        moveY = step - 1;
                        return true;
                    }
                }
                break;
            case 2:
                for (int step = 0; step >= moveX; step--) {
                    // Leftward sweep: the box left edge must still be at or right of the
                    // rectangle's right edge.
                    if (GameScreen.intersects(posX + step, posY - hitHeight, hitWidth, hitHeight, rectX, rectBottom - rectHeight, rectWidth, rectHeight)
                            && posX + step >= rectX + rectWidth) {
                        blocked = true;
                        moveX = step + 1;
                        return true;
                    }
                }
                break;
            case 3:
                for (int step = 0; step <= moveX; step++) {
                    // Rightward sweep: the box right edge must still be at or left of the
                    // rectangle's left edge.
                    if (GameScreen.intersects(posX + step, posY - hitHeight, hitWidth, hitHeight, rectX, rectBottom - rectHeight, rectWidth, rectHeight)
                            && posX + hitWidth + step <= rectX) {
                        blocked = true;
                        moveX = step - 1;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Same pixel sweep and contact test as clipAgainstRect, run against every map object of type 1
     * or 2. Steps form the outer loop and objects the inner one, so the nearest contact over all
     * objects wins, and the method returns at that first contact after setting moveX or moveY and
     * blocked. Other object types are ignored.
     */
    public final void clipAgainstObjects() {
        switch (direction) {
            case 0:
                for (int step = 0; step >= moveY; step--) {
                    for (int obj = 0; obj < screen.map.objectTypes.length; obj++) {
                        // Only types 1 and 2 block; every other type falls to default and is
                        // skipped.
                        switch (screen.map.objectTypes[obj]) {
                            case 1:
                            case 2:
                                // objectRect[1] is used as the top edge here, unlike
                                // clipAgainstRect, which is given the bottom edge.
                                screen.map.getObjectRect(objectRect, obj);
                                if (GameScreen.intersects(posX, posY - hitHeight + step, hitWidth, hitHeight, objectRect[0], objectRect[1], objectRect[2], objectRect[3])
                                        && posY - hitHeight + step >= objectRect[1] + objectRect[3]) {
                                    moveY = step + 1;
                                    blocked = true;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            case 1:
                for (int step = 0; step <= moveY; step++) {
                    for (int obj = 0; obj < screen.map.objectTypes.length; obj++) {
                        switch (screen.map.objectTypes[obj]) {
                            case 1:
                            case 2:
                                screen.map.getObjectRect(objectRect, obj);
                                if (GameScreen.intersects(posX, posY - hitHeight + step, hitWidth, hitHeight, objectRect[0], objectRect[1], objectRect[2], objectRect[3])
                                        && posY - hitHeight + hitHeight + step <= objectRect[1]) {
                                    moveY = step - 1;
                                    blocked = true;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            case 2:
                for (int step = 0; step >= moveX; step--) {
                    for (int obj = 0; obj < screen.map.objectTypes.length; obj++) {
                        switch (screen.map.objectTypes[obj]) {
                            case 1:
                            case 2:
                                screen.map.getObjectRect(objectRect, obj);
                                if (GameScreen.intersects(posX + step, posY - hitHeight, hitWidth, hitHeight, objectRect[0], objectRect[1], objectRect[2], objectRect[3])
                                        && posX + step >= objectRect[0] + objectRect[2]) {
                                    moveX = step + 1;
                                    blocked = true;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            case 3:
                for (int step = 0; step <= moveX; step++) {
                    for (int obj = 0; obj < screen.map.objectTypes.length; obj++) {
                        switch (screen.map.objectTypes[obj]) {
                            case 1:
                            case 2:
                                screen.map.getObjectRect(objectRect, obj);
                                if (GameScreen.intersects(posX + step, posY - hitHeight, hitWidth, hitHeight, objectRect[0], objectRect[1], objectRect[2], objectRect[3])
                                        && posX + hitWidth + step <= objectRect[0]) {
                                    moveX = step - 1;
                                    blocked = true;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // tiles are 12 pixels wide
    public final void clipAgainstTiles() {
        // Tests only the tiles at the end of the move against map.blocked[row][col] in 12-pixel
        // tiles, across every tile column (or row) the hit box spans. A blocked tile pulls the
        // moving edge back to the first free pixel beside it; a row or column index beyond the
        // grid ends the check with the move unchanged.
        switch (direction) {
            case 0:
                {
                    // A zero move has no target row to test; the upward case has no edge flag, so
                    // only this check applies.
                    if (moveY == 0) {
                        return;
                    }
                    // Covers every column the hit box touches; e.g. posX 30 and hitWidth 16 give
                    // 46 / 12 - 30 / 12 = 1, so columns 2 and 3.
                    for (int col = 0; col <= (posX + hitWidth) / 12 - posX / 12; col++) {
                        if ((posY - hitHeight + moveY) / 12 >= screen.map.blocked.length || posX / 12 + col >= screen.map.blocked[0].length) {
                            return;
                        }
                        if (screen.map.blocked[(posY - hitHeight + moveY) / 12][posX / 12 + col]) {
                            // The top lands on the first row below the blocked tile; e.g. top 50
                            // with moveY -6 reaches 44 in tile row 3 (36 to 47), so moveY becomes
                            // 48 - 50 = -2.
                            moveY = ((posY - hitHeight + moveY) / 12 + 1) * 12 - (posY - hitHeight);
                            blocked = true;
                            return;
                        }
                    }
                    return;
                }
            case 1:
                // Skipped when computeMove already clamped the move to the bottom edge.
                if (moveY != 0 && !atBottomEdge) {
                    for (int col = 0; col <= (posX + hitWidth) / 12 - posX / 12; col++) {
                        if ((posY + moveY) / 12 >= screen.map.blocked.length || posX / 12 + col >= screen.map.blocked[0].length) {
                            return;
                        }
                        if (screen.map.blocked[(posY + moveY) / 12][posX / 12 + col]) {
                            // The bottom lands one pixel above the blocked row; e.g. posY 33 with
                            // moveY 5 reaches 38 in row 3, so moveY becomes 36 - 33 - 1 = 2 and
                            // posY ends at 35.
                            moveY = (posY + moveY) / 12 * 12 - posY - 1;
                            blocked = true;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 2:
                if (moveX != 0 && !atLeftEdge) {
                    // Covers every row from the box top (posY - hitHeight) to its bottom (posY).
                    for (int row = 0; row <= posY / 12 - (posY - hitHeight) / 12; row++) {
                        if ((posY - hitHeight) / 12 + row >= screen.map.blocked.length || (posX + moveX) / 12 >= screen.map.blocked[0].length) {
                            return;
                        }
                        if (screen.map.blocked[(posY - hitHeight) / 12 + row][(posX + moveX) / 12]) {
                            // The left edge lands on the first column right of the tile, e.g.
                            // posX 40 with moveX -6 meets tile 24 to 35, so moveX becomes -4 and
                            // posX ends at 36.
                            moveX = ((posX + moveX) / 12 + 1) * 12 - posX;
                            blocked = true;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 3:
                if (moveX != 0 && !atRightEdge) {
                    for (int row = 0; row <= posY / 12 - (posY - hitHeight) / 12; row++) {
                        if ((posY - hitHeight) / 12 + row >= screen.map.blocked.length || (posX + hitWidth + moveX) / 12 >= screen.map.blocked[0].length) {
                            return;
                        }
                        if (screen.map.blocked[(posY - hitHeight) / 12 + row][(posX + hitWidth + moveX) / 12]) {
                            // The right edge lands one pixel left of the blocked column; e.g.
                            // right edge 30 with moveX 8 reaches 38 in column 3, so moveX becomes
                            // 36 - 30 - 1 = 5.
                            moveX = (posX + hitWidth + moveX) / 12 * 12 - (posX + hitWidth) - 1;
                            blocked = true;
                            return;
                        }
                    }
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Runs on the sprite that takes the damage, so hp is the target's own. A lethal hit equals all
     * remaining hp, which addPopup then subtracts to leave 0; otherwise powerUp or criticalHit
     * doubles the damage once, so 7 becomes 14 even with both set.
     */
    private int applyModifiers(int damage) {
        if (lethalHit) {
            damage = hp;
        } else if (powerUp || criticalHit) {
            damage <<= 1;
        }
        // Side 1 loses all three flags after every hit so they last one hit; other sides keep
        // them.
        if (side == 1) {
            lethalHit = false;
            powerUp = false;
            criticalHit = false;
        }
        return damage;
    }

    /**
     * Damage is applied here: a positive value comes off hp the moment its popup is pushed, while
     * 0 or the -1 of a miss leaves hp alone.
     */
    public final void addPopup(byte type, int value) {
        popupHead++;
        popupHead %= popupCapacity;
        // Once 15 popups are live the count stays put and the new entry overwrites the oldest
        // slot.
        if (popupCount < popupCapacity) popupCount++;
        popupTypes[popupHead] = type;
        popupValues[popupHead] = value;
        if (popupValues[popupHead] > 0) {
            hp -= popupValues[popupHead];
        }
    }

    /**
     * Skipped when flag 13 is set, outside a combat area, or with no live popups. Entries are
     * drawn oldest first, each raised 3 pixels per age step, with the number centred over the
     * sprite and a marker from image 19 drawn to its left.
     */
    public final void drawPopups() {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (!Tables.isCombatArea()) {
            return;
        }
        if (popupCount == 0) {
            return;
        }
        popupFrame = 0;
        // Walks the window ending at popupHead, wrapping negative indexes; e.g. head 2 and count 5
        // give n from -2 to 2, the slots 13, 14, 0, 1 and 2.
        for (int n = popupHead - popupCount + 1; n <= popupHead; n++) {
            popupIndex = n < 0 ? n + popupCapacity : n;
            // Each type picks a digit strip and, for types 1, 2, 4 and 5, the row of image 19 to
            // draw; type 3 uses no row.
            switch (popupTypes[popupIndex]) {
                case 1:
                    popupImage = GameScreen2.spriteEsp.getImage(18);
                    popupFrame = side == 1 ? 0 : 3;
                    break;
                case 2:
                    popupImage = GameScreen2.spriteEsp.getImage(side == 1 ? 8 : 7);
                    popupFrame = side == 1 ? 0 : 3;
                    break;
                case 3:
                    popupImage = GameScreen2.spriteEsp.getImage(side == 1 ? 14 : 13);
                    break;
                case 4:
                    popupImage = GameScreen2.spriteEsp.getImage(5);
                    popupFrame = 2;
                    break;
                case 5:
                    popupImage = GameScreen2.spriteEsp.getImage(6);
                    popupFrame = 1;
                    break;
                default:
                    break;
            }
            // Each strip holds ten digits side by side, so one digit is a tenth of the width.
            digitWidth = popupImage.getWidth() / 10;
            digitHeight = popupImage.getHeight();
            // Type 3 is the miss popup from checkMiss; it is drawn as a whole image, not as a
            // number.
            if (popupTypes[popupIndex] == 3) {
                Display.graphics.drawImage(popupImage, Tables.toScreenX(posX + spriteWidth / 2), Tables.toScreenY(posY - spriteHeight / 2 - digitHeight) - 3 * popupAges[popupIndex], Graphics.TOP | Graphics.HCENTER);
            } else if (popupValues[popupIndex] > 0) {
                // Image 19 is five rows tall and popupFrame picks the row. Type 1 centres on the
                // real digit count and every other type assumes 3 digits; e.g. digit width 8 and
                // value 125 shift the number 12 pixels left of the centre.
                Display.drawRegion(GameScreen2.spriteEsp.getImage(19),
                        Tables.toScreenX(posX + spriteWidth / 2 - (popupTypes[popupIndex] == 1 ? screen.countDigits(popupValues[popupIndex]) : 3) * digitWidth / 2) - GameScreen2.spriteEsp.getImage(19).getWidth(),
                        Tables.toScreenY(posY - spriteHeight - digitHeight) - 3 * popupAges[popupIndex] + (digitHeight - GameScreen2.spriteEsp.getImage(19).getHeight() / 5) / 2, 0,
                        GameScreen2.spriteEsp.getImage(19).getHeight() / 5 * popupFrame, GameScreen2.spriteEsp.getImage(19).getWidth(), GameScreen2.spriteEsp.getImage(19).getHeight() / 5);
                GameScreen.drawNumber(popupImage, popupValues[popupIndex], Tables.toScreenX(posX + spriteWidth / 2 - (popupTypes[popupIndex] == 1 ? screen.countDigits(popupValues[popupIndex]) : 3) * digitWidth / 2),
                        Tables.toScreenY(posY - spriteHeight - digitHeight) - 3 * popupAges[popupIndex], digitWidth, digitHeight, digitWidth);
            }
        }
        // Drops the reference to the last strip used.
        popupImage = null;
    }

    /**
     * Ages every live popup by one. Each call ages all of them, so the oldest is always the first
     * to expire and the window stays contiguous.
     */
    public final void updatePopups() {
        for (int n = popupHead - popupCount + 1; n <= popupHead; n++) {
            agingIndex = n < 0 ? n + popupCapacity : n;
            popupAges[agingIndex]++;
            // An entry expires when its age passes 14, so it shows for ages 0 to 14, at most 42
            // pixels above its start.
            if (popupAges[agingIndex] > popupCapacity - 1) {
                popupValues[agingIndex] = 0;
                popupAges[agingIndex] = 0;
                popupCount--;
            }
        }
    }

    /**
     * Skipped while already poisoned, and only tried while hp is above 10 percent of
     * CombatCalc.getMaxHp; e.g. max 50 needs hp of at least 6. takeHit calls this after the hit's
     * damage is taken, so the new hp is what counts.
     */
    public final void tryPoison(int chance) {
        if (status != 3 && hp > CombatCalc.getMaxHp(this) * 10 / 100 && GameScreen.chance(chance)) {
            setStatus((byte) 3);
        }
    }

    public final void tryBleed(int damage, int chance) {
        if (status != 4 && GameScreen.chance(chance)) {
            // Stored only when a new bleed starts, so a running bleed keeps its first amount; e.g.
            // a hit of 7 bleeds 3, a hit of 1 rounds to 0 and is raised to 1.
            bleedDamage = damage / 2;
            if (bleedDamage <= 0) {
                bleedDamage = 1;
            }
            setStatus((byte) 4);
        }
    }

    /**
     * A frozen sprite in state 1 is put back to state 0; any pending stun is applied by that same
     * setState call.
     */
    public final void tryFreeze(int chance) {
        if (status != 5 && GameScreen.chance(chance)) {
            setStatus((byte) 5);
            switch (state) {
                case 1:
                    setState((byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A stun is never tried at 1 hp or less, nor in the states listed below.
     */
    public final void tryStun(int chance) {
        if (hp <= 1) {
            return;
        }
        switch (state) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 20:
            case 21:
            case 22:
            case 23:
                return;
            default:
                // Only arms pendingStun; the stun itself starts at the next setState, which this
                // method calls at once in states 0 and 1, while other states wait for their own
                // next change.
                if (status != 1 && GameScreen.chance(chance)) {
                    pendingStun = 1;
                    switch (state) {
                        case 0:
                        case 1:
                            setState((byte) 0);
                            break;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    /**
     * Clearing pendingStun here means the stun branch in setState, which calls this with 1,
     * consumes it, and any other new ailment also cancels a waiting stun.
     */
    public final void setStatus(byte status) {
        this.status = status;
        pendingStun = 0;
        if (status != 0) {
            // Timer is 8 ticks per delay unit, less one; e.g. a delay of 5 gives 39. Status 0
            // leaves the timer as it was.
            statusTimer = (TimingConfig.phaseDelays[status - 1] << 3) - 1;
        }
    }

    /**
     * Resets every frame, step and tick counter so the new state's animation starts from frame 0.
     */
    public final void setState(byte newState) {
        prevState = state;
        deathFrame = 0;
        hurtFrame = 0;
        attackFrame = 0;
        frame = 0;
        frameTick = 0;
        walkStep = attackStep = idleStep = deathStep = attackTick = deathTick = walkTick = idleTick = 0;
        state = newState;
        // A pending stun overrides the requested state with 0 and starts status 1.
        switch (pendingStun) {
            case 1:
                state = 0;
                setStatus((byte) 1);
                break;
            default:
                break;
        }
        // The side checks below test the requested newState, not the state left after a stun
        // override.
        switch (side) {
            case 1:
                if (prevState == 2) {
                    runTicks = 0;
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
                stateTicks = 0;
                switch (newState) {
                    case 5:
                        // Higher set-3 power shortens and set-4 power lengthens the wait; e.g.
                        // powers 25 and 10 give 240 * 85 / 100 = 204.
                        respawnTimer = 240 * (100 - GearSets.getSetPower(3) + GearSets.getSetPower(4)) / 100;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Called once per tick while an ailment runs. A stun holds the state at 0 on every call;
     * poison and bleed deal damage every 8 ticks; every ailment then counts statusTimer down and
     * clears at 0. With a timer of 39, damage lands at 32, 24, 16 and 8, four ticks in all, and
     * the status ends on the 39th call.
     */
    public final void updateStatus() {
        if (status == 0) {
            return;
        }
        switch (status) {
            case 1:
                if (state != 0) {
                    setState((byte) 0);
                }
                break;
            case 3:
            case 4:
                {
                    // damage ticks every 8 frames
                    if (status != 3 && status != 4 || statusTimer % 8 != 0) {
                        break;
                    }
                    switch (status) {
                        case 3:
                            // Poison takes 10 percent of max hp but never the last point; e.g. max
                            // 40 and hp 3 give 4, capped to 2.
                            poisonDamage = CombatCalc.getMaxHp(this) * 10 / 100;
                            if (hp - poisonDamage < 1) {
                                poisonDamage = hp - 1;
                            }
                            if (poisonDamage > 0) {
                                addPopup((byte) 5, poisonDamage);
                            }
                            break;
                        case 4:
                            if (bleedDamage > 0) {
                                addPopup((byte) 4, bleedDamage);
                            }
                            break;
                        default:
                            break;
                    }
                    // Damage-over-time stops once hp has fallen to 1 or less.
                    if (hp <= 1) {
                        setStatus((byte) 0);
                    }
                    break;
                }
            default:
                break;
        }
        statusTimer--;
        if (statusTimer <= 0) {
            setStatus((byte) 0);
        }
    }

    /**
     * Returns true on a miss, when the roll fails; the -1 value draws the miss image and leaves hp
     * alone.
     */
    public final boolean checkMiss(int chance) {
        if (!GameScreen.chance(chance)) {
            addPopup((byte) 3, -1);
            return true;
        }
        return false;
    }

    /**
     * Places and draws the icon for the current status, in world space above the sprite or, when
     * inWorld is false, at x 2 just below UI image 10. The offset starts from creature kind and
     * facing, e.g. kind 1 facing up gets 4, and side 1 in the world replaces it outright. Most
     * icons are two-frame strips chosen by iconFrame; status 2 draws a whole image plus up to four
     * lines from its centre.
     */
    private void drawStatusIcon(boolean inWorld, byte creature) {
        iconY = 0;
        iconX = 0;
        iconOffset = 0;
        iconHeight = 0;
        iconWidth = 0;
        switch (creature) {
            case 0:
            case 2:
                switch (direction) {
                    case 2:
                        iconOffset = -15;
                        break;
                    case 3:
                        iconOffset = 15;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (direction) {
                    case 2:
                        iconOffset = -15;
                        break;
                    case 3:
                        iconOffset = 15;
                        break;
                    default:
                        iconOffset = 4;
                        break;
                }
                break;
            case 9:
            case 10:
            case 11:
                iconOffset = -3;
                switch (direction) {
                    case 2:
                        iconOffset += 10;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // In the world, side 1 drops the creature offset and moves left half a width only when
        // facing 3; other sides add a third-width shift left, for flying kinds facing 2 and for
        // non-flying kinds facing 3.
        if (inWorld) {
            if (side == 1) {
                iconOffset = direction == 3 ? -spriteWidth / 2 : 0;
            } else {
                switch (direction) {
                    case 2:
                        if (CreatureTable.isFlying[creature]) {
                            iconOffset += -spriteWidth / 3;
                        }
                        break;
                    case 3:
                        if (!CreatureTable.isFlying[creature]) {
                            iconOffset += -spriteWidth / 3 - (creature == 12 ? -20 : 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        iconX = 0;
        iconY = 0;
        // Side 2 takes its icon height from CreatureTable; every other side uses its draw height.
        int iconBase = side == 2 ? CreatureTable.iconHeights[creature] : spriteHeight;
        switch (status) {
            case 1:
                {
                    GameScreen2.spriteEsp.getImage(4);
                    iconWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
                    iconHeight = GameScreen2.spriteEsp.image.getHeight();
                    iconX = inWorld ? Tables.toScreenX(posX + (spriteWidth - iconWidth) / 2 + iconOffset) : 2;
                    iconY = inWorld ? Tables.toScreenY(posY - iconBase - iconHeight) : GameScreen2.spriteUi.getImage(10).getHeight();
                    Display.drawRegion(GameScreen2.spriteEsp.image, iconX, iconY, iconWidth * iconFrame, 0, iconWidth, iconHeight);
                    return;
                }
            // Lines appear one per iconFrame step, so frames 0 to 4 show from none to four lines.
            case 2:
                {
                    GameScreen2.spriteEsp.getImage(15);
                    iconWidth = GameScreen2.spriteEsp.image.getWidth();
                    iconHeight = GameScreen2.spriteEsp.image.getHeight();
                    iconX = inWorld ? Tables.toScreenX(posX + (spriteWidth - iconWidth) / 2 + iconOffset) : 2;
                    iconY = inWorld ? Tables.toScreenY(posY - iconBase - iconHeight) : GameScreen2.spriteUi.getImage(10).getHeight();
                    Display.graphics.drawImage(GameScreen2.spriteEsp.image, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    Display.graphics.setColor(16711698);
                    int centerX = iconX + iconWidth / 2;
                    int centerY = iconY + iconHeight / 2;
                    if (iconFrame > 0) {
                        Display.graphics.drawLine(centerX, centerY, centerX + iconWidth / 2, centerY - iconHeight / 2);
                    }
                    if (iconFrame > 1) {
                        Display.graphics.drawLine(centerX, centerY, centerX - iconWidth / 2, centerY + iconHeight / 2);
                    }
                    if (iconFrame > 2) {
                        Display.graphics.drawLine(centerX, centerY, centerX - iconWidth / 2, centerY - iconHeight / 2);
                    }
                    if (iconFrame > 3) {
                        Display.graphics.drawLine(centerX, centerY, centerX + iconWidth / 2, centerY + iconHeight / 2);
                        return;
                    }
                    break;
                }
            case 3:
                GameScreen2.spriteEsp.image = GameScreen2.spriteEsp.getImage(24);
                iconWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
                iconHeight = GameScreen2.spriteEsp.image.getHeight();
                iconX = inWorld ? Tables.toScreenX(posX + (spriteWidth - iconWidth) / 2 + iconOffset) : 2;
                iconY = inWorld ? Tables.toScreenY(posY - iconBase - iconHeight) : GameScreen2.spriteUi.getImage(10).getHeight();
                Display.drawRegion(GameScreen2.spriteEsp.image, iconX, iconY, iconWidth * iconFrame, 0, iconWidth, iconHeight);
                break;
            case 4:
                {
                    GameScreen2.spriteEsp.getImage(20);
                    iconWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
                    iconHeight = GameScreen2.spriteEsp.image.getHeight();
                    iconX = inWorld ? Tables.toScreenX(posX + (spriteWidth - iconWidth) / 2 + iconOffset) : 2;
                    iconY = inWorld ? Tables.toScreenY(posY - iconBase - iconHeight) : GameScreen2.spriteUi.getImage(10).getHeight();
                    Display.drawRegion(GameScreen2.spriteEsp.image, iconX, iconY, iconWidth * iconFrame, 0, iconWidth, iconHeight);
                    return;
                }
            case 5:
                {
                    GameScreen2.spriteEsp.getImage(23);
                    iconWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
                    iconHeight = GameScreen2.spriteEsp.image.getHeight();
                    iconX = inWorld ? Tables.toScreenX(posX + (spriteWidth - iconWidth) / 2 + iconOffset) : 2;
                    iconY = inWorld ? Tables.toScreenY(posY - iconBase - iconHeight) : GameScreen2.spriteUi.getImage(10).getHeight();
                    Display.drawRegion(GameScreen2.spriteEsp.image, iconX, iconY, iconWidth * iconFrame, 0, iconWidth, iconHeight);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * World-space icon; hidden while flag 13 is set or no ailment runs.
     */
    public final void drawStatus(byte creature) {
        if (GameScreen2.getFlag(13) > 0) {
            return;
        }
        if (status == 0) {
            return;
        }
        drawStatusIcon(true, creature);
    }

    /**
     * Status 2 cycles frames 0 to 4 to match its four lines; every other status alternates 0 and
     * 1.
     */
    public final void animateStatusIcon() {
        if (status == 0) {
            return;
        }
        iconFrame++;
        if (status == 2) {
            iconFrame %= 5;
            return;
        }
        iconFrame %= 2;
    }

    /**
     * HUD version: the icon in the corner, then the remaining time in 8-tick units beside it.
     */
    public final void drawStatusHud() {
        if (status == 0) {
            return;
        }
        drawStatusIcon(false, (byte) -1);
        GameScreen2.spriteEsp.getTintedImage(18, (byte) 65);
        timerDigitWidth = GameScreen2.spriteEsp.image.getWidth() / 10;
        timerDigitHeight = GameScreen2.spriteEsp.image.getHeight();
        int hudTop = GameScreen2.spriteUi.getImage(10).getHeight();
        // Shows whole 8-tick units left; e.g. a timer of 39 shows 4.
        GameScreen.drawNumber(GameScreen2.spriteEsp.image, statusTimer / 8, 30, hudTop + 3, timerDigitWidth, timerDigitHeight, timerDigitWidth);
    }

    /**
     * This and the other empty non-final methods below do nothing in this class and can be
     * overridden.
     */
    public void animate() {}

    public void updateShots() {}

    public void drawEffect() {}

    public void drawOverlay() {}

    public void drawShots() {}

    /**
     * The box of width by height has its bottom edge on posY.
     */
    public final boolean isOnScreen(int width, int height)
    {
        // Simple visibility test against camera viewport in logical coords.
        if(GameScreen.intersects(posX, posY - height, width, height, GameScreen.cameraX, GameScreen.cameraY, 240, 320))
            return true;
        return false;
    }

    public void drawDrops() {}

    public void drawBody() {}

    public void setRemainingSteps(int steps) {}

    public void updateDrops() {}

    public void setFacing(byte dir) {}

    public void step() {}

    public void takeTurn() {}

    public void onHurt() {}

    public void startFlash() {}

    public void draw() {}

    public void drawBack() {}

    public void drawFront() {}

    public void takeEquipment(int slot) {}

    public void takeMoney(int slot) {}

    public void takeItem(int slot) {}

    public void updateEffect() {}

    public void drawShadow() {}

    /**
     * Returns false here, taking no action on the two inputs.
     */
    public boolean handleInput(int first, int second) {
        return false;
    }

    /**
     * Returns the array it is given, unchanged.
     */
    public int[] bodyRect(int[] rect) {
        return rect;
    }

    /**
     * The player hits this sprite: damage from CombatCalc is scaled by this sprite's own modifier
     * flags, shown and applied through addPopup, then added to the player's charge. The four
     * ailments are then rolled with the player's attribute totals, and the flash, provoked flag
     * and shake start.
     */
    public final void takeHit(boolean direct) {
        lastDamage = 1;
        lastDamage = applyModifiers(CombatCalc.damage(GameScreen.player, this));
        // Type 1 is the emphasised popup, used for a direct hit with a modifier flag still set
        // after applyModifiers.
        addPopup(direct && (powerUp || criticalHit || lethalHit) ? (byte) 1 : (byte) 2, lastDamage);
        GameScreen.player.addCharge(lastDamage, CombatCalc.sumAttribute(15));
        // These rolls run after the damage is applied, so poison checks the new hp and bleed uses
        // this hit's damage.
        tryPoison(CombatCalc.sumAttribute(4));
        tryStun(CombatCalc.sumAttribute(3));
        tryFreeze(CombatCalc.sumAttribute(1));
        tryBleed(lastDamage, CombatCalc.sumAttribute(2));
        if (!provoked) {
            provoked = true;
        }
        if (direct) {
            hitFlash = true;
            hitFlashFrame = 0;
        } else {
            hurtFlash = true;
            hurtFlashFrame = 0;
        }
        startShake();
    }

    /**
     * Draws the flash centred on the sprite from frame hitFlashFrame of tinted sheet image 0, half
     * its width per frame.
     */
    public final void drawHitFlash() {
        if (!hitFlash) {
            return;
        }
        GameScreen2.spriteEsp.getTintedImage(0, (byte) 80);
        flashWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
        flashHeight = GameScreen2.spriteEsp.image.getHeight();
        Display.drawRegion(GameScreen2.spriteEsp.image, Tables.toScreenX(posX + spriteWidth / 2 - flashWidth / 2 - (direction == 3 ? spriteWidth / 2 : 0)), Tables.toScreenY(posY - spriteHeight / 2 - flashHeight / 2), hitFlashFrame * flashWidth, 0,
                flashWidth, flashHeight);
    }

    /**
     * Frames 0 and 1 are shown, then the flash ends and the frame resets.
     */
    public final void updateHitFlash() {
        if (!hitFlash) {
            return;
        }
        hitFlashFrame++;
        if (hitFlashFrame > 1) {
            hitFlashFrame = 0;
            hitFlash = false;
        }
    }

    public final void drawHurtFlash() {
        if (!hurtFlash) {
            return;
        }
        GameScreen2.spriteEsp.getTintedImage(0, (byte) 80);
        flashWidth = GameScreen2.spriteEsp.image.getWidth() / 2;
        flashHeight = GameScreen2.spriteEsp.image.getHeight();
        Display.drawRegion(GameScreen2.spriteEsp.image, Tables.toScreenX(posX + spriteWidth / 2 - flashWidth / 2 - (direction == 3 ? spriteWidth / 2 : 0)), Tables.toScreenY(posY - spriteHeight / 2 - flashHeight / 2), hurtFlashFrame * flashWidth, 0,
                flashWidth, flashHeight);
    }

    /**
     * Frames 0, 1 and 2 are shown, then the flash ends and the frame resets.
     */
    public final void updateHurtFlash() {
        if (!hurtFlash) {
            return;
        }
        hurtFlashFrame++;
        if (hurtFlashFrame > 2) {
            hurtFlashFrame = 0;
            hurtFlash = false;
        }
    }

    /**
     * While register 2 is 1, damage becomes a random value below 10 and no status effects are
     * tried. Each effect's chance is 0 when CombatCalc.hasAttribute for its attribute is true.
     */
    public final void attackPlayer() {
        // The critical roll sets the player's flag, so the next line's applyModifiers doubles the
        // damage.
        if (GameScreen.chance(CombatCalc.critChance(this, GameScreen.player))) {
            GameScreen.player.criticalHit = true;
        }
        lastDamage = 1;
        // The cast reaches the private applyModifiers on the player object, so the player's own
        // modifier flags scale the damage.
        lastDamage = ((Sprite) GameScreen.player).applyModifiers(CombatCalc.damage(this, GameScreen.player));
        if (ScriptRunner.registers[2] == 1) {
            lastDamage = Display.randomBelow(10);
        }
        GameScreen.player.addPopup((byte) 2, lastDamage);
        if (ScriptRunner.registers[2] == 1) {
            return;
        }
        // Each ailment's chance comes from this sprite's creature table entry, so only the single
        // matching effect can trigger.
        GameScreen.player.tryPoison(CombatCalc.hasAttribute(10) ? 0 : effectChance((byte) 4));
        GameScreen.player.tryBleed(lastDamage, CombatCalc.hasAttribute(12) ? 0 : effectChance((byte) 2));
        GameScreen.player.tryStun(CombatCalc.hasAttribute(8) ? 0 : effectChance((byte) 3));
        GameScreen.player.tryFreeze(CombatCalc.hasAttribute(7) ? 0 : effectChance((byte) 1));
        GameScreen.player.tryCurse(CombatCalc.hasAttribute(9) ? 0 : effectChance((byte) 20));
    }

    /**
     * Returns the table chance only for a side-2 sprite whose creature lists this effect; any
     * other sprite or effect gets 0, so a creature carries at most one hit effect.
     */
    private int effectChance(byte effect) {
        if (side == 2 && CreatureTable.hitEffects[creatureType] == effect) {
            return CreatureTable.hitEffectChances[creatureType];
        }
        return 0;
    }
}
