package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.audio.Display;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import testsupport.Emu;

/** The screen controller driven frame by frame, as Display's loop drives it while no purchase page is up. */
public class GameScreen2Test {
   private static final int NO_KEY = 268435455;
   private GameScreen2 screens;

   @Before
   public void start() throws Exception {
      Emu.init();
      Display.graphics = Image.createImage(240, 320).getGraphics();
      screens = new GameScreen2(null);
      for (int step = 0; step <= 20; step += 10) {
         screens.initState(step);
      }
   }

   private void frame(int key) {
      Display.key = key;
      Display.keyCode = key;
      screens.changeScreen();
      screens.paintScreen(Display.graphics);
   }

   // The intro ignores keys until it has played (about 60 frames); one key then opens the menu.
   private void toMainMenu() {
      for (int i = 0; i < 150; i++) {
         frame(NO_KEY);
      }
      frame(-5);
      for (int i = 0; i < 100 && GameScreen2.currentScreen != 2; i++) {
         frame(NO_KEY);
      }
   }

   @Test
   public void titleWaitsForAKeyThenOpensTheMainMenu() {
      for (int i = 0; i < 300; i++) {
         frame(NO_KEY);
      }
      assertEquals(0, GameScreen2.currentScreen);
      toMainMenu();
      assertEquals(2, GameScreen2.currentScreen);
   }

   @Test
   public void newGameFromTheMainMenuEntersTheMapWithTheHero() {
      toMainMenu();
      frame(-5);
      for (int i = 0; i < 600 && GameScreen2.currentScreen != 6; i++) {
         frame(NO_KEY);
      }
      assertEquals(6, GameScreen2.currentScreen);
      assertNotNull(GameScreen2.game.map.blocked);
      assertTrue(GameScreen2.game.map.columns > 0);
      assertNotNull(GameScreen.player);
      assertTrue(GameScreen.player.posX >= 0 && GameScreen.player.posX < GameScreen2.game.map.width);
   }

   @Test
   public void settingsScreenSetsTheVolumeTheSoundPlayerReads() {
      toMainMenu();
      Display.scrollOffset = 0;
      // Entry 4 of the main menu; each move animates for two frames.
      for (int i = 0; i < 4; i++) {
         frame(-2);
         frame(NO_KEY);
         frame(NO_KEY);
      }
      frame(-5);
      for (int i = 0; i < 8; i++) {
         frame(NO_KEY);
      }
      assertEquals(9, GameScreen2.currentScreen);
      frame(-4);
      assertEquals(40, Display.scrollOffset);
      frame(-4);
      frame(-4);
      assertEquals(80, Display.scrollOffset);
      frame(-3);
      assertEquals(40, Display.scrollOffset);
   }
}
