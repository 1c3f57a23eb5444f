/*
 * Drives GameScreen2 frame by frame through GameDriver's static frame helpers, from the title to
 * the main menu and on into new game, settings, more games, help and exit. Menu entries are
 * reached by choose, which moves the cursor down one step per entry with a down press and two idle
 * frames, then fires. For the link and exit tests, startMidlet wraps the emulator installed in
 * MIDletBridge in a Host and creates the MIDlet under it. The Host records link requests and the
 * exit call, and end restores the wrapped emulator so later tests run against the original device.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.GameDriver.NO_KEY;
import static testsupport.GameDriver.frame;
import static testsupport.GameDriver.frames;

import app.audio.Display;
import app.core.audio.TextBlock;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import testsupport.GameDriver;

/** The screen controller driven frame by frame, as Display's loop drives it while no purchase page is up. */
public class GameScreen2Test {
   private GameScreen2 screens;
   /**
    * Stays null unless the test called startMidlet.
    */
   private Host host;

   /** Test-only host around the emulator: records the links the MIDlet asks it to open, and its exit. */
   private static final class Host implements MicroEmulator {
      private final MicroEmulator device;
      private final List<String> links = new ArrayList<String>();
      private boolean exited;

      Host(MicroEmulator device) {
         this.device = device;
      }

      public RecordStoreManager getRecordStoreManager() {
         return device.getRecordStoreManager();
      }

      public Launcher getLauncher() {
         return device.getLauncher();
      }

      public String getAppProperty(String name) {
         return device.getAppProperty(name);
      }

      public InputStream getResourceAsStream(String name) {
         return device.getResourceAsStream(name);
      }

      /**
       * Only records the exit and does not pass it on, so the emulator keeps running and the test
       * can read the flag.
       */
      public void notifyDestroyed(MIDletContext context) {
         exited = true;
      }

      /**
       * Deliberately does nothing, so the MIDlet's context is left in place.
       */
      public void destroyMIDletContext(MIDletContext context) {
      }

      public int checkPermission(String permission) {
         return device.checkPermission(permission);
      }

      public boolean platformRequest(String url) {
         links.add(url);
         // Returns false after recording the URL, so no link is actually opened.
         return false;
      }
   }

   @Before
   public void start() throws Exception {
      screens = GameDriver.startGame();
   }

   @After
   public void end() {
      if (host != null) {
         // Puts back the emulator that was there before startMidlet, so the next test does not run
         // under this test's Host.
         MIDletBridge.setMicroEmulator(host.device);
      }
   }

   // The running MIDlet, under a host that records what it asks of the device.
   private void startMidlet() {
      host = new Host(MIDletBridge.getMicroEmulator());
      MIDletBridge.setMicroEmulator(host);
      // The Host is installed before the MIDlet is created, so whatever it asks of the emulator
      // reaches the Host.
      new STA();
   }

   // Moves the main menu's cursor down to the entry (each move animates for two frames) and fires.
   private void choose(int entry) {
      for (int i = 0; i < entry; i++) {
         frame(-2);
         frame(NO_KEY);
         frame(NO_KEY);
      }
      frame(-5);
   }

   // The intro ignores keys until it has played (about 60 frames); one key then opens the menu.
   private void toMainMenu() {
      // 150 frames is well past the roughly 60 frames the intro plays, so the following fire press
      // is not ignored.
      frames(150);
      frame(-5);
      // Waits up to 100 frames for the menu's opening transition to reach screen 2.
      for (int i = 0; i < 100 && GameScreen2.currentScreen != 2; i++) {
         frame(NO_KEY);
      }
   }

   @Test
   public void titleWaitsForAKeyThenOpensTheMainMenu() {
      frames(300);
      // Even after 300 frames with no key, the title is still on screen 0.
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
      Display.volume = 0;
      // Entry 4 is settings; the 8 frames that follow let screen 9 open.
      choose(4);
      frames(8);
      assertEquals(9, GameScreen2.currentScreen);
      frame(-4);
      // Each right press raises the volume by 40 from 0.
      assertEquals(40, Display.volume);
      frame(-4);
      frame(-4);
      // Two more presses from 40 end at 80, not 120.
      assertEquals(80, Display.volume);
      frame(-3);
      // A left press lowers the volume by 40.
      assertEquals(40, Display.volume);
   }

   @Test
   public void moreGamesEntriesOpenTheirLinks() {
      startMidlet();
      toMainMenu();
      choose(2);
      // Entry 2 opens the more-games list and choose(1) fires on its second entry. The menu ends
      // back on screen 2, and both requests are recorded, the push page first.
      choose(1);
      assertEquals(2, GameScreen2.currentScreen);
      assertEquals(2, host.links.size());
      // indexOf > 0 requires the text to appear somewhere after the URL's first character.
      assertTrue(host.links.get(0).indexOf("GamePush.aspx?id=") > 0);
      assertTrue(host.links.get(1).indexOf("GameCenter.aspx?id=") > 0);
   }

   @Test
   public void helpShowsAllFourteenPagesThenGoesBack() throws Exception {
      toMainMenu();
      choose(5);
      frames(10);
      assertEquals(3, GameScreen2.currentScreen);
      Field page = GameScreen2.class.getDeclaredField("helpPage");
      Field texts = GameScreen2.class.getDeclaredField("helpTexts");
      page.setAccessible(true);
      texts.setAccessible(true);
      // Checks 14 pages; each must be the current page and have a non-empty first line before the
      // right press moves to the next one.
      for (int i = 0; i < 14; i++) {
         assertEquals(i, page.getInt(screens));
         TextBlock text = ((TextBlock[]) texts.get(null))[i];
         assertTrue(text.lineCount > 0 && text.getLine(0).length() > 0);
         frame(-4);
      }
      // Pressing right on the last page wraps back to page 0.
      assertEquals(0, page.getInt(screens));
      // Leaving with -7 returns to the main menu after a 10-frame transition.
      frame(-7);
      frames(10);
      assertEquals(2, GameScreen2.currentScreen);
   }

   @Test
   public void exitEndsTheMidlet() {
      startMidlet();
      toMainMenu();
      // Entry 6 is exit; within 3 frames the MIDlet's exit call has reached the Host.
      choose(6);
      frames(3);
      assertTrue(host.exited);
   }
}
