package app.core.events;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * What app.audio.Display drives: the loading stages, then each frame's screen switch, paint and
 * overlay.
 */
public interface ScreenHandler {
   void initState(int step) throws IOException;

   void changeScreen();

   void paintScreen(Graphics graphics);

   void runPurchasePage();
}
