package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.ui.GameScreen;

import org.junit.Before;
import org.junit.Test;

import calrevo.ScriptRunner;
import testsupport.Emu;

/** The bag, equipment and spell rules, called as the shop, bag and spell screens call them. */
public class RulesTest {
    private GameScreen screen;

    @Before
    public void start() {
        Emu.init();
        ScriptRunner.initTables();
        screen = new GameScreen(null);
        GameScreen.player = new Hero(screen, 0, 0, (byte) 0);
        GameScreen.showHelp = false;
        BagStore.clearBag();
    }

    // The equipment shop checks checkAdd before storing each piece; without the bag expansion
    // (showHelp) ten entries fill the bag, and potions without a stack are refused then too.
    @Test
    public void buyingFillsTheBagUntilFullThenRefuses() {
        int bought = 0;
        while (BagStore.checkAdd((byte) 12, 1) != 5 && bought <= 10) {
            BagStore.setItemSlot((byte) 12, (byte) 0, true);
            bought++;
        }
        assertEquals(10, bought);
        assertEquals(10, BagStore.bagSize);
        assertEquals(5, BagStore.checkAdd((byte) 1, 1));
        assertFalse(BagStore.addCount((byte) 1, 1));
        assertEquals(10, BagStore.bagSize);
    }

    @Test
    public void aFullPotionStackRefusesMore() {
        assertTrue(BagStore.addCount((byte) 1, 99));
        assertEquals(2, BagStore.checkAdd((byte) 1, 1));
        assertFalse(BagStore.addCount((byte) 1, 1));
        assertEquals(99, BagStore.hpPotionCount);
        assertEquals(1, BagStore.bagSize);
    }

    // Selling (state 31) takes the sold units out of the stack and drops the entry when none remain.
    @Test
    public void sellingPotionsTakesThemFromTheStack() {
        BagStore.addCount((byte) 1, 10);
        screen.initSellList();
        screen.buildSellList();
        screen.sellItem(0, 3);
        assertEquals(7, BagStore.hpPotionCount);
        screen.sellItem(0, 7);
        assertEquals(0, BagStore.hpPotionCount);
        assertEquals(0, BagStore.bagSize);
    }

    // Armour 3 (护心): defence 90-100, effect 7 "all damage taken -4%". The rolled bonus is set to
    // constitution so that defence changes by the armour value alone.
    private int buyArmourAndWearIt() {
        BagStore.setItemSlot((byte) 12, (byte) 3, true);
        BagStore.itemStatKind[0] = 2;
        BagStore.useItem(0);
        return BagStore.equipValue[1];
    }

    @Test
    public void equippingMovesThePieceToItsSlotAndBackChangingTheStats() {
        int defence = CombatCalc.getDefense(GameScreen.player);
        int maxHp = CombatCalc.getMaxHp(GameScreen.player);
        int armour = buyArmourAndWearIt();
        int bonus = BagStore.equipStatBonus[1];
        assertEquals(0, BagStore.bagSize);
        assertTrue(BagStore.equipUsed[1]);
        assertEquals(12, BagStore.equipKind[1]);
        assertEquals(defence + armour, CombatCalc.getDefense(GameScreen.player));
        assertEquals(maxHp + 40 * bonus, CombatCalc.getMaxHp(GameScreen.player));

        assertTrue(BagStore.equipItem(1));
        assertFalse(BagStore.equipUsed[1]);
        assertEquals(1, BagStore.bagSize);
        assertEquals(12, BagStore.bagItemTypes[0]);
        assertEquals(armour, BagStore.itemValue[0]);
        assertEquals(defence, CombatCalc.getDefense(GameScreen.player));
        assertEquals(maxHp, CombatCalc.getMaxHp(GameScreen.player));
    }

    // A level-0 enemy's blow has no random part: (attack - defence) less the armour's 4%.
    @Test
    public void armourEffectLowersTheDamageTaken() {
        Sprite foe = new Sprite(screen);
        foe.side = 2;
        foe.attack = 1000;
        buyArmourAndWearIt();
        int blow = 1500 - CombatCalc.getDefense(GameScreen.player);
        assertEquals(blow * 96 / 100, CombatCalc.damage(foe, GameScreen.player));
    }

    // The spell screen learns a spell only when its prerequisite is learned and the points suffice.
    @Test
    public void learningASpellCostsItsPointsAndNeedsItsPrerequisite() {
        SpellBook.reset();
        GameScreen.player.skillPoints = 8;
        assertFalse(SpellBook.isUnlocked(4));
        SpellBook.learn((byte) 0);
        assertEquals(7, GameScreen.player.skillPoints);
        assertTrue(SpellBook.isLearned((byte) 0));
        assertTrue(SpellBook.isUnlocked(4));
        assertTrue(SpellBook.canAfford((byte) 4));
        SpellBook.learn((byte) 4);
        assertEquals(1, GameScreen.player.skillPoints);
        assertTrue(SpellBook.isLearned((byte) 4));
        assertFalse(SpellBook.canAfford((byte) 2));
    }
}
