/*
 * Drives PurchasePage one frame at a time with set key codes. Each test starts with offer 21 shown
 * and slot 0 of key 112961 cleared. It then checks showHelp, that saved slot and
 * BagStore.checkAdd, which returns 5 unpaid and 1 after payment for a bag size of 10.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.billing.PaymentListener;
import app.core.billing.PaymentService;
import app.core.res.ResourceSet;
import game.BagStore;
import game.ui.GameScreen;
import game.ui.GameScreen2;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import testsupport.Emu;

/** The mall's purchase page (offer 21, the tenfold bag) against the billing service. */
public class PurchasePageTest {
   private static final int NO_KEY = 268435455;
   private PurchasePage page;

   /** Test-only billing service: every send is answered as paid. */
   private static final class PaidService implements PaymentService {
      private final PaymentListener listener;

      PaidService(PaymentListener listener) {
         this.listener = listener;
      }

      public void start(Object context) {
      }

      /**
       * Answers at once: the page's handleKey(1) runs inside send, so the paid test needs no
       * waiting between presses.
       */
      public void send(int fee) {
         listener.handleKey(1);
      }

      public String read(int section, int key) {
         return "";
      }
   }

   @Before
   public void start() {
      Emu.init();
      Display.graphics = Image.createImage(240, 320).getGraphics();
      GameScreen2.spriteTitle = new ResourceSet("ttl", 43, 21);
      GameScreen.showHelp = false;
      GameScreen.showMenu = false;
      // Clears the slot the paid test expects to become 1, so each test starts unpaid whatever an
      // earlier test saved.
      Display.writeRecord(0, 112961, 0);
      page = new PurchasePage(null, null);
      page.show("offer", 21);
   }

   private void render(int key) {
      Display.key = key;
      page.render();
   }

   @Test
   public void unpaidAnswerKeepsTheBagLimit() throws Exception {
      // With no paying controller set here, these presses and waits end with showHelp still false
      // and nothing saved.
      render(-6);
      Thread.sleep(1500);
      render(NO_KEY);
      render(-6);
      render(-6);
      Thread.sleep(1500);
      render(-6);
      render(-7);
      assertFalse(GameScreen.showHelp);
      assertEquals(0, Display.readRecord(112961, 0));
      BagStore.bagSize = 10;
      assertEquals(5, BagStore.checkAdd((byte) 0, 0));
   }

   @Test
   public void paidAnswerUnlocksOnlyThatFeatureAndSavesIt() {
      // Replaces the controller, so two presses of key -6 are enough to finish the purchase.
      PurchasePage.controller = new PaidService(page);
      render(-6);
      render(-6);
      assertTrue(GameScreen.showHelp);
      assertFalse(GameScreen.showMenu);
      assertEquals(1, Display.readRecord(112961, 0));
      assertEquals(0, Display.readRecord(112977, 0));
      BagStore.bagSize = 10;
      assertEquals(1, BagStore.checkAdd((byte) 0, 0));
   }
}
