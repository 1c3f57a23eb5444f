package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.GameDriver.NO_KEY;
import static testsupport.GameDriver.afterLoading;
import static testsupport.GameDriver.confirmUntil;
import static testsupport.GameDriver.frame;
import static testsupport.GameDriver.frames;
import static testsupport.GameDriver.newGameToTheScene;
import static testsupport.GameDriver.until;

import app.audio.Display;
import calrevo.ScriptRunner;
import game.BagStore;
import game.BossEnemy;
import game.Chest;
import game.Enemy;
import game.GearSets;
import game.Hero;

import org.junit.Before;
import org.junit.Test;

import testsupport.GameDriver;

/** The shipped world script (cat entry 0) and maps, played through the screens as the game runs them. */
public class WorldScriptTest {
   private GameScreen game;
   private Hero hero;

   // A new game from the main menu, the tutorial declined: the hero stands in the village.
   @Before
   public void start() throws Exception {
      GameDriver.startGame();
      game = GameScreen2.game;
      hero = GameDriver.newGameInTheVillage();
   }

   // Stands the hero just above a unit (x, feet y), facing down, and presses fire.
   private void talkTo(int x, int y) {
      hero.posX = x + 2;
      hero.posY = y - 17;
      hero.setFacing((byte) 1);
      hero.setState((byte) 0);
      frame(-5);
   }

   @Test
   public void theEldersChoiceLeadsToDifferentLines() {
      talkTo(120, 200);
      confirmUntil(43);
      frame(-4);
      frames(3);
      frame(-5);
      frames(3);
      // No: block 108's lines, then back on the field with nothing given.
      until(35);
      confirmUntil(1);
      assertEquals(0, ScriptRunner.registers[10]);
      talkTo(120, 200);
      confirmUntil(43);
      frames(3);
      frame(-5);
      int money = hero.money;
      confirmUntil(1);
      assertEquals(1, ScriptRunner.registers[10]);
      assertEquals(money + 1000, hero.money);
      assertEquals(4, ScriptRunner.registers[1]);
      // The spell book (the spell tree) and magic treasure 0 come with the reward.
      assertEquals(21, BagStore.bagItemTypes[BagStore.bagSize - 1]);
      assertTrue(GearSets.isSlotObtained((byte) 0));
   }

   // Onto a script block's tile event (the village's east exit), then through the loading screen.
   private void stepOn(int row, int col, int area) {
      hero.posX = col * 24 + 2;
      hero.posY = row * 24 + 12;
      afterLoading();
      assertEquals(area, ScriptRunner.registers[3]);
   }

   // Talks to the shopkeeper: the hero buys the first item on offer (27, 28), or sells his first (30, 31).
   private void tradeAtTheShop(boolean selling) {
      int list = selling ? 30 : 27;
      talkTo(300, 300);
      confirmUntil(26);
      frames(3);
      if (selling) {
         frame(-4);
      }
      frame(-5);
      until(list);
      frames(3);
      frame(-5);
      until(list + 1);
      frames(15);
      frame(-5);
      until(list);
   }

   @Test
   public void shopkeeperSellsAPotion() {
      hero.money = 1000;
      int count = BagStore.hpPotionCount;
      tradeAtTheShop(false);
      assertEquals(500, hero.money);
      assertEquals(count + 1, BagStore.hpPotionCount);
   }

   @Test
   public void shopkeeperBuysBackAPotion() {
      BagStore.addCount((byte) 1, 2);
      int money = hero.money;
      tradeAtTheShop(true);
      assertTrue(hero.money > money);
      assertEquals(1, BagStore.hpPotionCount);
   }

   @Test
   public void appraiserAppraisesTheEldersWeaponFreeTheFirstTime() {
      talkTo(120, 200);
      confirmUntil(43);
      frames(3);
      frame(-5);
      confirmUntil(1);
      int weapon = BagStore.bagSize - 2;
      assertEquals(11, BagStore.bagItemTypes[weapon]);
      assertFalse(BagStore.itemIdentified[weapon]);
      int money = hero.money;
      talkTo(320, 170);
      confirmUntil(24);
      frames(3);
      frame(-5);
      until(16);
      frames(3);
      frame(-5);
      until(25);
      assertTrue(BagStore.itemIdentified[weapon]);
      assertEquals(money, hero.money);
   }

   // On the save slots (65): the first slot, confirmed in its box (68), until the saved message (38).
   private void saveInTheFirstSlot() {
      frames(3);
      frame(-5);
      until(68);
      frames(15);
      frame(-5);
      until(38);
   }

   // The main menu of the other tests expects no save.
   private void forgetTheSave() {
      Display.writeRecord(0, 1, 0);
      Display.writeRecord(0, 112529, 0);
      Display.flushSave();
   }

   @Test
   public void saveAtTheStoneThenLoadTheSlot() {
      GameScreen.saveSlot = 0;
      hero.money = 777;
      hero.posX = 220;
      hero.posY = 280;
      frame(-5);
      until(65);
      saveInTheFirstSlot();
      until(65);
      frame(-7);
      until(1);
      hero.money = 0;
      hero.posX = 100;
      GameScreen2.queueScreen(11);
      frames(3);
      frame(-5);
      frames(3);
      until(1);
      assertEquals(777, hero.money);
      assertEquals(220, hero.posX);
      assertEquals(6, ScriptRunner.registers[3]);
      forgetTheSave();
   }

   @Test
   public void continueFromTheMainMenuLoadsTheLastSave() {
      GameScreen.saveSlot = 0;
      hero.money = 555;
      game.requestState(65);
      saveInTheFirstSlot();
      // The system menu's "main menu"; with a save, the first entry is "continue".
      GameScreen2.queueScreen(2);
      frames(3);
      hero.money = 0;
      frame(-5);
      frames(3);
      assertEquals(11, GameScreen2.currentScreen);
      frame(-5);
      afterLoading();
      assertEquals(555, hero.money);
      assertEquals(6, ScriptRunner.registers[3]);
      forgetTheSave();
   }

   @Test
   public void theFieldStationsVillageRideStaysLockedWithoutItsPurchase() {
      stepOn(7, 18, 0);
      hero.posX = 410;
      hero.posY = 470;
      frame(-5);
      confirmUntil(59);
      assertEquals(1, ScriptRunner.registers[105]);
      // The lower left entry is the village (paid feature 27).
      frame(-2);
      frame(-5);
      assertEquals(27, GameScreen2.currentScreen);
      assertFalse(GameScreen.chestOpened);
      assertEquals(0, ScriptRunner.registers[3]);
   }

   @Test
   public void theFieldChestGivesItsItem() {
      stepOn(7, 18, 0);
      hero.posX = 314;
      hero.posY = 432;
      hero.setFacing((byte) 0);
      frame(-5);
      confirmUntil(1);
      assertTrue(Chest.opened[21]);
      assertTrue(BagStore.hasItem((byte) 4));
   }

   @Test
   public void aFieldEnemyFallsAndDrops() {
      stepOn(7, 18, 0);
      Enemy enemy = (Enemy) game.actors[0];
      assertTrue(enemy.creatureType != ((Enemy) game.actors[1]).creatureType);
      boolean dropped = false;
      for (int kill = 0; kill < 30 && !dropped; kill++) {
         int exp = hero.experience;
         int level = hero.level;
         enemy.setState((byte) 0);
         enemy.hp = 1;
         hero.hp = 5000;
         enemy.posX = hero.posX + hero.hitWidth + 2;
         enemy.posY = hero.posY;
         hero.setFacing((byte) 3);
         frames(8);
         for (int i = 0; i < 40 && enemy.state != 3; i++) {
            frame(i % 8 == 0 ? -5 : NO_KEY);
         }
         assertEquals(3, enemy.state);
         assertTrue(hero.experience > exp || hero.level > level);
         dropped = enemy.dropLife[0] > 0 || enemy.dropLife[1] > 0;
      }
      assertTrue(dropped);
   }

   @Test
   public void theBossesFallThenTheGateOpensAndTheEndingShows() {
      stepOn(7, 18, 0);
      stepOn(2, 9, 22);
      assertEquals(1, game.map.objectTypes[0]);
      ((BossEnemy) game.actors[0]).hp = 0;
      frames(40);
      assertEquals(1, ScriptRunner.registers[17]);
      game.requestState(1);
      stepOn(22, 5, 0);
      stepOn(2, 9, 22);
      // Block 3 opened the gate: it no longer blocks the cells under it.
      assertEquals(0, game.map.objectTypes[0]);
      stepOn(2, 10, 39);
      ((BossEnemy) game.actors[0]).hp = 0;
      until(35);
      confirmUntil(55);
   }

   // Pixels near one colour (each channel within 0x20, for smoothed text) in a part of the last frame drawn.
   private int pixels(int rgb, int x, int y, int width, int height) {
      int[] argb = new int[width * height];
      GameDriver.screen().getRGB(argb, 0, width, x, y, width, height);
      int count = 0;
      for (int i = 0; i < argb.length; i++) {
         boolean near = true;
         for (int shift = 0; shift < 24; shift += 8) {
            near &= Math.abs((argb[i] >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 0x20;
         }
         count += near ? 1 : 0;
      }
      return count;
   }

   @Test
   public void aNewGameOpensWithTheCutSceneThatTheRightSoftKeyEnds() {
      newGameToTheScene();
      // "跳过" in red stands where the HUD would be drawn.
      assertTrue(pixels(0xFF0000, 200, 300, 40, 20) > 0);
      frame(-7);
      until(35);
      assertEquals(0, ScriptRunner.registers[13]);
      assertEquals(0, ScriptRunner.registers[3]);
      assertEquals(1, ScriptRunner.registers[2]);
      assertEquals(0, pixels(0xFF0000, 200, 300, 40, 20));
   }

   @Test
   public void leftAloneTheCutSceneEndsByItselfAndScrollsAgainInTheNextNewGame() {
      newGameToTheScene();
      frames(120);
      // The animation is over and the text has scrolled up to y 200; the scene still waits.
      assertEquals(0, ScriptRunner.registers[14]);
      assertTrue(pixels(0xFFFFFF, 0, 200, 240, 100) > 0);
      assertEquals(1, ScriptRunner.registers[13]);
      until(35);
      assertEquals(0, ScriptRunner.registers[13]);
      assertEquals(0, ScriptRunner.registers[3]);
      newGameToTheScene();
      // The white text starts at y 300 again.
      assertEquals(0, pixels(0xFFFFFF, 0, 200, 240, 100));
   }
}
