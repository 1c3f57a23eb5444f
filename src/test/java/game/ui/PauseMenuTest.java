package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.GameDriver.NO_KEY;
import static testsupport.GameDriver.frame;
import static testsupport.GameDriver.frames;

import game.BagStore;
import game.GearSets;
import game.Hero;
import game.SpellBook;

import org.junit.Before;
import org.junit.Test;

import testsupport.GameDriver;

/** The pause menu (left soft key), the spell keys and the potion keys, played on the village field. */
public class PauseMenuTest {
   private Hero hero;

   // A new game from the main menu, the tutorial declined: the hero stands in the village, level 3.
   @Before
   public void start() throws Exception {
      GameDriver.startGame();
      hero = GameDriver.newGameInTheVillage();
   }

   // A key, then frames enough for a message box to open (it takes keys once fully open).
   private void press(int key) {
      frame(key);
      frames(8);
   }

   // Left soft key, then right to the wanted page (4 status ... 10 system).
   private void openMenuAt(int page) {
      press(-6);
      assertEquals(4, GameScreen.state);
      while (GameScreen.state < page) {
         press(-4);
      }
      assertEquals(page, GameScreen.state);
   }

   // Frames until the message box of a state has closed itself (or a key has closed it).
   private void closeBoxUntil(int state) {
      for (int i = 0; i < 80 && GameScreen.state != state; i++) {
         frame(i % 10 == 9 ? -5 : NO_KEY);
      }
      assertEquals(state, GameScreen.state);
   }

   // The pixels of the task page's text box (title and lines of the main task).
   private int[] taskText() {
      int[] pixels = new int[170 * 80];
      GameDriver.screen().getRGB(pixels, 0, 170, 47, 52, 170, 80);
      return pixels;
   }

   @Test
   public void statusPagePutsFreePointsIntoAnAttribute() {
      int points = hero.exp;
      int strength = hero.strength;
      assertTrue(points >= 2);
      openMenuAt(4);
      press(-5);
      press(-4);
      press(-4);
      press(-5);
      assertEquals(strength + 2, hero.strength);
      assertEquals(points - 2, hero.exp);
   }

   @Test
   public void bagUsesAPotionThenDiscardsTheStack() {
      BagStore.addCount((byte) 1, 3);
      hero.hp = 10;
      openMenuAt(5);
      press(-5);
      assertEquals(12, GameScreen.state);
      press(-5);
      closeBoxUntil(5);
      assertEquals(2, BagStore.hpPotionCount);
      assertTrue(hero.hp > 10);
      press(-5);
      press(-2);
      press(-5);
      closeBoxUntil(5);
      assertEquals(0, BagStore.hpPotionCount);
      assertEquals(0, BagStore.bagSize);
   }

   @Test
   public void weaponEquippedFromTheBagIsTakenOffOnTheEquipmentPage() {
      BagStore.setItemSlot((byte) 11, (byte) 0, true);
      openMenuAt(5);
      press(-5);
      press(-5);
      closeBoxUntil(5);
      assertTrue(BagStore.equipUsed[0]);
      assertEquals(0, BagStore.bagSize);
      press(-4);
      press(-5);
      assertEquals(20, GameScreen.state);
      press(-2);
      press(-5);
      closeBoxUntil(6);
      assertFalse(BagStore.equipUsed[0]);
      assertEquals(11, BagStore.bagItemTypes[0]);
   }

   @Test
   public void treasureSwitchedOnRestoresManaUntilSwitchedOff() {
      GearSets.obtainSlot((byte) 1);
      hero.mana = 0;
      openMenuAt(7);
      press(-2);
      press(-5);
      assertTrue(GearSets.isSlotEquipped((byte) 1));
      press(-7);
      frames(200);
      assertTrue(hero.mana > 0);
      openMenuAt(7);
      press(-2);
      press(-5);
      assertFalse(GearSets.isSlotEquipped((byte) 1));
   }

   @Test
   public void spellBookOpensTheTreeWhereASpellIsLearnedThenSetOnKey0AndCast() {
      BagStore.addItem((byte) 21);
      openMenuAt(5);
      press(-5);
      assertEquals(13, GameScreen.state);
      press(-5);
      press(-5);
      assertTrue(SpellBook.isLearned((byte) 0));
      closeBoxUntil(14);
      press(-7);
      press(-7);
      while (GameScreen.state < 8) {
         press(-4);
      }
      press(-5);
      assertEquals(22, GameScreen.state);
      press(-2);
      press(-5);
      closeBoxUntil(8);
      assertEquals(-1, SpellBook.equippedSlots[0]);
      assertEquals(0, SpellBook.equippedSlots[1]);
      press(-7);
      int mana = hero.mana;
      frame(48);
      assertEquals(mana - SpellBook.manaCosts[0], hero.mana);
      // The cooldown starts when the cast has played.
      for (int i = 0; i < 200 && SpellBook.cooldown[0] == 0; i++) {
         frame(NO_KEY);
      }
      assertTrue(SpellBook.cooldown[0] > 0);
   }

   @Test
   public void keys1And3DrinkAHealthAndAManaPotion() {
      BagStore.addCount((byte) 1, 2);
      BagStore.addCount((byte) 2, 2);
      hero.hp = 10;
      hero.mana = 0;
      press(49);
      press(51);
      assertTrue(hero.hp > 10);
      assertTrue(hero.mana > 0);
      assertEquals(1, BagStore.hpPotionCount);
      assertEquals(1, BagStore.mpPotionCount);
   }

   @Test
   public void tasksPageFollowsTheMainTask() {
      openMenuAt(9);
      int[] elder = taskText();
      press(-7);
      GameScreen2.setFlag(1, 4);
      openMenuAt(9);
      assertFalse(java.util.Arrays.equals(elder, taskText()));
   }

   @Test
   public void systemPageKeepsInstantSaveLockedAndGoesBackToTheTitle() {
      openMenuAt(10);
      // Instant save is a paid feature: its purchase page opens instead of the save slots.
      press(-5);
      assertEquals(26, GameScreen2.currentScreen);
      assertTrue(GameScreen.debugMode);
      // Leaving the page unpaid goes back to the field screen, on the system page.
      GameScreen2.queueScreen(6);
      frames(3);
      assertEquals(10, GameScreen.state);
      press(-2);
      press(-2);
      press(-2);
      press(-5);
      frames(3);
      assertEquals(2, GameScreen2.currentScreen);
   }
}
