package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.GameDriver.NO_KEY;

import app.audio.Display;
import game.ui.GameScreen;
import game.ui.GameScreen2;

import org.junit.Before;
import org.junit.Test;

import testsupport.GameDriver;

/** The player on the field (area 0), driven by GameScreen's own key handler and update. */
public class HeroTest {
    private GameScreen game;
    private Hero hero;

    @Before
    public void start() throws Exception {
        GameDriver.startGame();
        game = GameScreen2.game;
        game.enterPendingState();
        // A new game, as GameScreen2 starts one, then an open spot of the field facing right.
        hero = GameDriver.onTheField(240, 400);
        hero.setFacing((byte) 3);
        hero.setStatus((byte) 0);
        for (int row = 0; row < game.map.blocked.length; row++) {
            for (int col = 0; col < game.map.blocked[row].length; col++) {
                game.map.blocked[row][col] = false;
            }
        }
    }

    // One field frame as GameScreen2's screen 6 runs it, with key held down (NO_KEY for none).
    private void frame(int key) {
        step(NO_KEY, key);
    }

    // A key press (Display.keyCode) on top of the held key, as Display reports the first frame.
    private void tap(int key) {
        step(key, key);
    }

    // GameScreen's key handler and update for one frame, without drawing.
    private void step(int pressed, int held) {
        Display.keyCode = pressed;
        Display.heldKeyCode = held;
        game.handleInput();
        game.updateFrame();
        game.update();
    }

    @Test
    public void walkKeyMovesTheHeroUntilASolidTile() {
        int startX = hero.posX;
        frame(-4);
        assertTrue(hero.posX > startX);
        // A wall of solid 12-px cells at x 300 to 311 across the whole map.
        for (int row = 0; row < game.map.blocked.length; row++) {
            game.map.blocked[row][25] = true;
        }
        for (int i = 0; i < 30; i++) {
            frame(-4);
        }
        assertTrue(hero.posX + hero.hitWidth <= 300);
        assertTrue(hero.posX + hero.hitWidth > 300 - 12);
    }

    // Blocked ahead by a wall that opens further along one side, the hero would slide through the
    // opening; a unit standing on that side keeps him where he is.
    @Test
    public void aBlockedHeroDoesNotSlideIntoAUnitBesideHim() {
        // Facing up under a wall that opens to the right, a unit at his right.
        int wallRow = (hero.posY - hero.hitHeight) / 12 - 1;
        for (int col = 0; col <= (hero.posX + hero.hitWidth) / 12; col++) {
            game.map.blocked[wallRow][col] = true;
        }
        Unit unit = new Unit(game, 0, 2, hero.posX + hero.hitWidth + 2, hero.posY);
        game.units[0] = unit;
        GameScreen.unitCount = 1;
        hero.setFacing((byte) 0);
        for (int i = 0; i < 10; i++) {
            frame(-1);
        }
        assertTrue(hero.posX + hero.hitWidth < unit.posX);
        // Facing right against a wall that opens below, a unit under him.
        int wallCol = (hero.posX + hero.hitWidth) / 12 + 1;
        for (int row = 0; row <= hero.posY / 12; row++) {
            game.map.blocked[row][wallCol] = true;
        }
        unit.posX = hero.posX;
        unit.posY = hero.posY + 2 + Unit.heights[unit.actionIndex];
        hero.setFacing((byte) 3);
        for (int i = 0; i < 10; i++) {
            frame(-4);
        }
        assertTrue(hero.posY < unit.posY - Unit.heights[unit.actionIndex]);
        GameScreen.unitCount = 0;
    }

    @Test
    public void meleeComboHitsAnEnemyInReach() {
        Enemy enemy = new Enemy((byte) 6, (byte) 0, 0, 0, (byte) 2, game);
        enemy.posX = hero.posX + hero.hitWidth + 4;
        enemy.posY = hero.posY;
        game.actors = new Sprite[] {enemy};
        int fullHp = enemy.hp;
        for (int swing = 0; swing < 5 && enemy.hp == fullHp; swing++) {
            for (int i = 0; i < 10; i++) {
                frame(NO_KEY);
            }
            frame(-5);
            for (int i = 0; i < 20 && hero.state == 2; i++) {
                frame(NO_KEY);
            }
        }
        assertTrue(enemy.hp < fullHp);
    }

    @Test
    public void spellCostsManaAndStartsItsCooldown() {
        // Spell 0 (heal) in the first slot, cast with '*'.
        SpellBook.equippedSlots[0] = 0;
        SpellBook.cooldown[0] = 0;
        hero.mana = CombatCalc.getMaxMp(hero);
        int mana = hero.mana;
        Display.keyCode = 42;
        Display.heldKeyCode = NO_KEY;
        game.handleInput();
        assertEquals(mana - CombatCalc.manaCost(0), hero.mana);
        for (int i = 0; i < 100 && hero.state != 0; i++) {
            frame(NO_KEY);
        }
        assertEquals(0, hero.state);
        assertTrue(SpellBook.cooldown[0] > 0);
        // A second cast is refused while the cooldown runs, and costs nothing.
        mana = hero.mana;
        assertTrue(!hero.castSpell((byte) 0, false));
        assertEquals(mana, hero.mana);
    }

    @Test
    public void theAttackBuffEndsWhenTheTutorialSessionIsCleared() {
        // Spell 6 gives buff 21 (attack) for 720 frames; the end of the tutorial ends it at once.
        SpellBook.cooldown[6] = 0;
        hero.mana = 1000;
        assertTrue(hero.castSpell((byte) 6, false));
        for (int i = 0; i < 100 && hero.state != 0; i++) {
            frame(NO_KEY);
        }
        assertEquals(21, hero.activeBuff);
        GameScreen2.endTutorial();
        frame(NO_KEY);
        assertEquals(0, hero.activeBuff);
    }

    @Test
    public void castRefusedWhileTheBoltFliesCostsNoMana() {
        // Spell 2 launches a bolt; a second cast is refused until the bolt is gone.
        SpellBook.cooldown[2] = 0;
        hero.mana = 1000;
        assertTrue(hero.castSpell((byte) 2, false));
        for (int i = 0; i < 20 && hero.state != 0; i++) {
            frame(NO_KEY);
        }
        SpellBook.cooldown[2] = 0;
        int mana = hero.mana;
        assertTrue(!hero.castSpell((byte) 2, false));
        assertEquals(mana, hero.mana);
    }

    @Test
    public void duringAComboTheHeroTurnsOnlyWhenTheSegmentEnds() {
        for (int i = 0; i < 10; i++) {
            frame(NO_KEY);
        }
        frame(-5);
        frame(NO_KEY);
        assertEquals(2, hero.state);
        frame(-1);
        assertEquals(2, hero.state);
        assertEquals(3, hero.direction);
        for (int i = 0; i < 20 && hero.state == 2; i++) {
            frame(NO_KEY);
        }
        assertEquals(0, hero.direction);
    }

    @Test
    public void aDoubleTapOnTheFacedKeyDashesPastTheEnemyAhead() {
        // A tap to the right, long before the double tap to the left: its window must have closed.
        tap(-4);
        for (int i = 0; i < 30; i++) {
            frame(NO_KEY);
        }
        tap(-3);
        for (int i = 0; i < 30; i++) {
            frame(NO_KEY);
        }
        Enemy enemy = new Enemy((byte) 6, (byte) 0, 0, 0, (byte) 2, game);
        enemy.posX = hero.posX - enemy.hitWidth - 5;
        enemy.posY = hero.posY;
        game.actors = new Sprite[] {enemy};
        tap(-3);
        frame(NO_KEY);
        tap(-3);
        assertEquals(4, hero.state);
        for (int i = 0; i < 20 && hero.state == 4; i++) {
            frame(NO_KEY);
        }
        assertTrue(hero.posX < enemy.posX);
    }

    @Test
    public void experiencePastTheThresholdRaisesTheLevel() {
        hero.addExpWithLog(Hero.expTable[0] - 1);
        assertEquals(0, hero.level);
        hero.addExpWithLog(1 + Hero.expTable[1]);
        assertEquals(2, hero.level);
        assertEquals(8, hero.exp);
        assertEquals(2, hero.skillPoints);
        assertEquals(CombatCalc.getMaxHp(hero), hero.hp);
    }

    @Test
    public void saveThenLoadGivesBackPositionLevelAndStats() {
        GameScreen.saveSlot = 1;
        hero.addExpWithLog(Hero.expTable[0] + 30);
        hero.posX = 123;
        hero.posY = 321;
        hero.strength = 9;
        hero.agility = 7;
        hero.hp = 17;
        hero.money = 4321;
        hero.saveState();
        Display.flushSave();
        hero.reset();
        hero.setLevel((byte) 0);
        hero.posX = 0;
        hero.posY = 0;
        hero.loadState();
        assertEquals(123, hero.posX);
        assertEquals(321, hero.posY);
        assertEquals(1, hero.level);
        assertEquals(30, hero.experience);
        assertEquals(9, hero.strength);
        assertEquals(7, hero.agility);
        assertEquals(17, hero.hp);
        assertEquals(4321, hero.money);
        assertEquals(4, hero.exp);
    }
}
