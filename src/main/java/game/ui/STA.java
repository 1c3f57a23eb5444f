package game.ui;

import app.audio.Display;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full-screen and starts its loop.
 */
public final class STA extends MIDlet {
   /** The running MIDlet; the purchase page hands it to the payment service. */
   public static STA resource;
   private Display display;

   public STA() {
      resource = this;
   }

   protected void startApp() {
      if (this.display == null) {
         this.display = new Display();
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.display);
         this.display.start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      Display.end();
   }
}
