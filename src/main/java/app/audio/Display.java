package app.audio;

import app.core.events.ScreenHandler;
import game.ui.GameScreen2;
import game.ui.STA;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and main loop, and the static helpers every file calls: keys, drawing on
 * graphics, numbers, the save store and sound.
 */
public class Display extends Canvas implements Runnable {
   /** keyCode, heldKeyCode and key hold this when no key is pressed. */
   public static final int NO_KEY = 268435455;
   private static final int FRAME_MILLIS = 50;
   /**
    * The save is one record: key = (offset << 4) | width, width 1 or 4, and index i lies at
    * offset + i * width. The highest key, 113121, ends at byte 7070.
    */
   private static final String SAVE_STORE = "save";
   private static final byte[] save = new byte[7071];

   /** Where the painters draw this frame; GameScreen swaps in an off-screen Graphics. */
   public static Graphics graphics;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /** The width and height of one CJK character cell. */
   public static int fontHeight = font.getHeight();
   /** The key pressed this frame; NO_KEY while input is held back. */
   public static int keyCode = NO_KEY;
   /** The key held down, which drives walking and repeated fire. */
   public static int heldKeyCode = NO_KEY;
   /** The key pressed this frame even while input is held back (the purchase page reads it). */
   public static int key = NO_KEY;
   /** The sound volume: the settings screen sets 0, 40 or 80. */
   public static int volume;

   private static final Random random = new Random();
   private static Thread loop;
   private static boolean busy;
   private static boolean inputEnabled = true;
   private static int pressed = NO_KEY;

   private final ScreenHandler handler;
   private final Image screen;

   static {
      try {
         RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
         if (store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            System.arraycopy(data, 0, save, 0, Math.min(data.length, save.length));
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public Display() {
      setFullScreenMode(true);
      this.screen = Image.createImage(240, 320);
      this.handler = new GameScreen2(this);
   }

   /** Starts the loop thread: the loading stages, then one frame every FRAME_MILLIS. */
   public void start() {
      loop = new Thread(this);
      loop.start();
   }

   /** Ends the loop and the sound. */
   public static void end() {
      loop = null;
      stopSound();
   }

   public void run() {
      try {
         // Stage step / 10; GameScreen2 ends stage 2 with onInitDone.
         for (int step = 0; step <= 20; step += 10) {
            this.handler.initState(step);
         }
         while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            graphics = this.screen.getGraphics();
            key = pressed;
            pressed = NO_KEY;
            keyCode = inputEnabled ? key : NO_KEY;
            // The purchase page (runPurchasePage) runs only while busy: leaving it keeps its state.
            if (busy) {
               this.handler.runPurchasePage();
            } else {
               this.handler.changeScreen();
               this.handler.paintScreen(graphics);
            }
            keyCode = NO_KEY;
            key = NO_KEY;
            repaint();
            serviceRepaints();
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (left > 0) {
               Thread.sleep(left);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   protected void paint(Graphics g) {
      g.drawImage(this.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   protected void keyPressed(int code) {
      pressed = code;
      if (inputEnabled) {
         heldKeyCode = code;
      }
   }

   protected void keyReleased(int code) {
      heldKeyCode = NO_KEY;
   }

   /** Loading is done: the title screen comes next. */
   public static void onInitDone() {
      GameScreen2.queueScreen(0);
   }

   public static void exitApp() {
      end();
      STA.resource.notifyDestroyed();
   }

   /** While busy only the purchase page (runPurchasePage) runs, instead of the screens. */
   public static void setBusy(boolean value) {
      busy = value;
   }

   /** While off, keyCode and heldKeyCode stay NO_KEY; key still reports presses. */
   public static void setInputEnabled(boolean enabled) {
      inputEnabled = enabled;
      heldKeyCode = NO_KEY;
   }

   public static void resetKeys() {
      keyCode = NO_KEY;
      heldKeyCode = NO_KEY;
   }

   /** Fills the screen and leaves rgb as the current colour. */
   public static void clearScreen(int rgb) {
      graphics.setColor(rgb);
      graphics.fillRect(0, 0, 240, 320);
   }

   /** Resets the clip to the screen from y top down. */
   public static void resetClip(int top) {
      graphics.setClip(0, top, 240, 320 - top);
   }

   /**
    * Draws the w x h part of img at (sx, sy) with its top-left at (x, y). It clips, so w and h may
    * reach past the image.
    */
   public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x, y, w, h);
      graphics.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /** Draws img turned by a MIDP Sprite transform (3 is TRANS_ROT180) with its top-left at (x, y). */
   public static void drawTransformed(Image img, int x, int y, int transform) {
      drawTransformed(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
   }

   public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }

   /** Draws img mirrored left to right (TRANS_MIRROR). */
   public static void drawMirrored(Image img, int x, int y, int anchor) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
   }

   /** Draws img flipped upside down (TRANS_MIRROR_ROT180). */
   public static void drawFlipped(Image img, int x, int y, int anchor) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
   }

   /** A random number from lo to hi, both included. */
   public static int random(int lo, int hi) {
      return lo + random.nextInt(hi - lo + 1);
   }

   /** A random number from 0 to n - 1. */
   public static int randomBelow(int n) {
      return random.nextInt(n);
   }

   /** value + 1; past count - 1 it wraps to 0 or stays at count - 1. */
   public static int wrapIncrement(int value, int count, boolean wrap) {
      if (value + 1 < count) {
         return value + 1;
      }
      return wrap ? 0 : count - 1;
   }

   /** value - 1; below 0 it wraps to count - 1 or stays at 0. */
   public static int wrapDecrement(int value, int count, boolean wrap) {
      if (value > 0) {
         return value - 1;
      }
      return wrap ? count - 1 : 0;
   }

   /** Reads index of key from the save; a width-1 value comes back sign-extended. */
   public static int readRecord(int key, int index) {
      int width = key & 15;
      int at = (key >> 4) + index * width;
      int value = save[at];
      for (int i = 1; i < width; i++) {
         value = value << 8 | save[at + i] & 255;
      }
      return value;
   }

   /** Writes index of key into the save (big-endian when the width is 4); flushSave stores it. */
   public static void writeRecord(int value, int key, int index) {
      int width = key & 15;
      int at = (key >> 4) + index * width;
      for (int i = width - 1; i >= 0; i--) {
         save[at + i] = (byte) value;
         value >>= 8;
      }
   }

   /** Writes the save into its record store. */
   public static void flushSave() {
      try {
         RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, save, 0, save.length);
         } else {
            store.addRecord(save, 0, save.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Plays sound once. Callers pass true for cursor and hit cues and false for confirm and cast;
    * both play the same way. A null or failing sound is skipped.
    */
   public static void playSound(SoundPlayer sound, boolean cue) {
      if (sound == null) {
         return;
      }
      try {
         SoundPlayer.release();
         if (sound.prepare()) {
            sound.playOnce();
         }
      } catch (Exception e) {
      }
   }

   /** Loops music until another sound replaces it. A null or failing sound is skipped. */
   public static void playMusic(SoundPlayer music) {
      if (music == null) {
         return;
      }
      try {
         SoundPlayer.release();
         if (music.prepare()) {
            music.playLooped();
         }
      } catch (Exception e) {
      }
   }

   public static void stopSound() {
      try {
         SoundPlayer.release();
      } catch (Exception e) {
      }
   }
}
