package app.core.audio;

import game.ui.STA;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Opens a web link through the MIDlet's platformRequest; the host decides how to show it.
 */
public final class LinkOpener {
   private LinkOpener() {
   }

   public static void open(String url) {
      try {
         STA.resource.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
      }
   }
}
