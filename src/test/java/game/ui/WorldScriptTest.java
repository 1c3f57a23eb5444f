package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.audio.Display;
import calrevo.ScriptRunner;
import game.BagStore;
import game.BossEnemy;
import game.Chest;
import game.Enemy;
import game.GearSets;
import game.Hero;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import testsupport.Emu;

/** The shipped world script (cat entry 0) and maps, played through the screens as the game runs them. */
public class WorldScriptTest {
   private static final int NO_KEY = 268435455;
   private GameScreen2 screens;
   private GameScreen game;
   private Hero hero;

   // A new game from the main menu, the tutorial declined: the hero stands in the village.
   @Before
   public void start() throws Exception {
      Emu.init();
      Display.graphics = Image.createImage(240, 320).getGraphics();
      screens = new GameScreen2(null);
      for (int step = 0; step <= 20; step += 10) {
         screens.initState(step);
      }
      game = GameScreen2.game;
      game.actionQueued = false;
      GameScreen2.queueScreen(2);
      frames(2);
      frame(-5);
      until(35);
      confirmUntil(54);
      frame(-4);
      frame(-5);
      until(35);
      confirmUntil(1);
      afterLoading();
      hero = GameScreen.player;
      assertEquals(6, ScriptRunner.registers[3]);
      assertEquals(3, hero.level);
      // The level-up glow keeps the fire key off the hero for a while.
      for (int i = 0; i < 300 && hero.invulnerable; i++) {
         frame(NO_KEY);
      }
   }

   private void frame(int key) {
      Display.key = key;
      Display.keyCode = key;
      Display.pendingKeyCode = key;
      screens.changeScreen();
      screens.paintScreen(Display.graphics);
   }

   private void frames(int n) {
      for (int i = 0; i < n; i++) {
         frame(NO_KEY);
      }
   }

   // Plays frames until the game shows the field screen in the given state.
   private void until(int state) {
      for (int i = 0; i < 400 && !(GameScreen2.currentScreen == 6 && GameScreen.chapter == state); i++) {
         frame(NO_KEY);
      }
      assertEquals(state, GameScreen.chapter);
   }

   // Presses fire every few frames (pages of text, message boxes) until the state is reached.
   private void confirmUntil(int state) {
      for (int i = 0; i < 60 && GameScreen.chapter != state; i++) {
         frames(12);
         if (GameScreen.chapter != state) {
            frame(-5);
         }
      }
      frames(3);
      assertEquals(state, GameScreen.chapter);
   }

   // Stands the hero just above a unit (x, feet y), facing down, and presses fire.
   private void talkTo(int x, int y) {
      hero.posX = x + 2;
      hero.posY = y - 17;
      hero.setDirection((byte) 1);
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
      assertTrue(GearSets.isSlotActive((byte) 0));
   }

   // Through the loading screen that a scene change has queued, back to the field.
   private void afterLoading() {
      for (int i = 0; i < 5 && GameScreen2.currentScreen != 8; i++) {
         frame(NO_KEY);
      }
      until(1);
   }

   // Onto a script block's tile event (the village's east exit), then through the loading screen.
   private void stepOn(int row, int col, int area) {
      hero.posX = col * 24 + 2;
      hero.posY = row * 24 + 12;
      afterLoading();
      assertEquals(area, ScriptRunner.registers[3]);
   }

   @Test
   public void shopkeeperSellsAPotion() {
      hero.money = 1000;
      int count = BagStore.categoryCount1;
      talkTo(300, 300);
      confirmUntil(26);
      frames(3);
      frame(-5);
      until(27);
      frames(3);
      frame(-5);
      until(28);
      frames(15);
      frame(-5);
      until(27);
      assertEquals(500, hero.money);
      assertEquals(count + 1, BagStore.categoryCount1);
   }

   @Test
   public void shopkeeperBuysBackAPotion() {
      BagStore.addCount((byte) 1, 2);
      int money = hero.money;
      talkTo(300, 300);
      confirmUntil(26);
      frames(3);
      frame(-4);
      frame(-5);
      until(30);
      frames(3);
      frame(-5);
      until(31);
      frames(15);
      frame(-5);
      until(30);
      assertTrue(hero.money > money);
      assertEquals(1, BagStore.categoryCount1);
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
      assertFalse(BagStore.itemNew[weapon]);
      int money = hero.money;
      talkTo(320, 170);
      confirmUntil(24);
      frames(3);
      frame(-5);
      until(16);
      frames(3);
      frame(-5);
      until(25);
      assertTrue(BagStore.itemNew[weapon]);
      assertEquals(money, hero.money);
   }

   @Test
   public void saveAtTheStoneThenLoadTheSlot() {
      GameScreen.frameCounter = 0;
      hero.money = 777;
      hero.posX = 220;
      hero.posY = 280;
      frame(-5);
      until(65);
      frames(3);
      frame(-5);
      until(68);
      frames(15);
      frame(-5);
      until(38);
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
      // The main menu of the other tests expects no save.
      Display.saveInt(0, 1, 0);
      Display.saveInt(0, 112529, 0);
      Display.flushSave();
   }

   @Test
   public void continueFromTheMainMenuLoadsTheLastSave() {
      GameScreen.frameCounter = 0;
      hero.money = 555;
      game.requestState(65);
      frames(3);
      frame(-5);
      until(68);
      frames(15);
      frame(-5);
      until(38);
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
      Display.saveInt(0, 1, 0);
      Display.saveInt(0, 112529, 0);
      Display.flushSave();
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
      hero.setDirection((byte) 0);
      frame(-5);
      confirmUntil(1);
      assertTrue(Chest.opened[21]);
      assertTrue(BagStore.hasItem((byte) 4));
   }

   @Test
   public void aFieldEnemyFallsAndDrops() {
      stepOn(7, 18, 0);
      Enemy enemy = (Enemy) game.actors[0];
      assertTrue(enemy.statusIndex != ((Enemy) game.actors[1]).statusIndex);
      boolean dropped = false;
      for (int kill = 0; kill < 30 && !dropped; kill++) {
         int exp = hero.experience;
         int level = hero.level;
         enemy.setState((byte) 0);
         enemy.hp = 1;
         hero.hp = 5000;
         enemy.posX = hero.posX + hero.hitWidth + 2;
         enemy.posY = hero.posY;
         hero.setDirection((byte) 3);
         frames(8);
         for (int i = 0; i < 40 && enemy.state != 3; i++) {
            frame(i % 8 == 0 ? -5 : NO_KEY);
         }
         assertEquals(3, enemy.state);
         assertTrue(hero.experience > exp || hero.level > level);
         dropped = enemy.buffMaxes[0] > 0 || enemy.buffMaxes[1] > 0;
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
}
