/*
 * Holds a fixed table of eighteen equipment kinds as parallel arrays of name, drop-level range,
 * defense range, effect, effect amount and attribute. It also keeps one unlock flag per kind,
 * which can be saved to or loaded from the Display records of the current save slot, or reset to
 * the built-in defaults.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public class EquipSets implements EquipConstants {
   private static int recordIndex;
   public static final String[] names = new String[]{
	  "\u5e03\u8863", "\u884c\u8005\u8863", "\u5fa1\u98ce\u8863", "\u62a4\u5fc3", "\u5e03\u886b", "\u9752\u845b\u886b", "\u7d2b\u4e91\u886b", "\u6708\u5f71", "\u725b\u76ae\u7532", "\u8f6f\u9cde\u7532",
	  "\u5929\u8695\u7532", "\u65e0\u6781", "\u91cd\u94e0", "\u4e94\u9f99\u94e0", "\u9526\u7eb9\u94e0", "\u9f99\u9cde", "\u5929\u7fbd", "\u51e4\u9e23"
   };
   /**
    * Eighteen entries, parallel to names. The -1 entries sit exactly at the indexes that start
    * unlocked; maxDropLevels has -1 at the same places.
    */
   public static final byte[] minDropLevels = new byte[]{-1, 5, 5, 10, -1, 15, 15, 20, -1, -1, 25, 30, -1, 35, 35, 40, 50, 50};
   /**
    * Pairs with minDropLevels as a range; index 1 runs from 5 to 15.
    */
   public static byte[] maxDropLevels = new byte[]{-1, 15, 15, 60, -1, 25, 25, 60, -1, -1, 35, 60, -1, 45, 45, 60, 60, 60};
   public static boolean[] unlocked = new boolean[]{true, false, false, false, true, false, false, false, true, true, false, false, true, false, false, false, false, false};
   /**
    * Only the copy source for resetUnlocks; unlocked starts with the same values.
    */
   private static boolean[] unlockedDefault = new boolean[]{true, false, false, false, true, false, false, false, true, true, false, false, true, false, false, false, false, false};
   /**
    * Pairs with maxDefense as a range; indexes 0, 4, 8 and 12 have equal bounds.
    */
   public static final int[] minDefense = new int[]{30, 50, 70, 90, 70, 110, 150, 190, 150, 210, 270, 330, 270, 350, 430, 510, 600, 600};
   public static final int[] maxDefense = new int[]{30, 60, 80, 100, 70, 130, 170, 210, 150, 240, 300, 360, 270, 390, 470, 550, 650, 650};
   /**
    * Parallel to effectAmounts; every entry with effect 0 has amount 0.
    */
   public static final byte[] effects = new byte[]{0, 0, 6, 7, 0, 0, 6, 7, 0, 0, 6, 7, 0, 0, 6, 7, 5, 7};
   public static final byte[] effectAmounts = new byte[]{0, 0, 5, 4, 0, 0, 10, 8, 0, 0, 15, 12, 0, 0, 20, 16, 35, 20};
   public static final byte[] attributes = new byte[]{0, 0, 0, 9, 0, 0, 0, 12, 0, 0, 0, 7, 0, 0, 0, 10, 13, 14};

   // Stores the unlock flags in the record of the current save slot
   public static void saveUnlocks() {
      for(int i = 0; i < 18; ++i) {
         // Eighteen records per saveSlot value; saveSlot 2 and index 3 give record 39.
         recordIndex = i + GameScreen.instance.saveSlot * 18;
         // loadUnlocks reads the same store key, so the two must stay in step.
         Display.writeRecord(unlocked[i] ? 1 : 0, 96737, recordIndex);
      }
   }

   public static void loadUnlocks() {
      for(int i = 0; i < 18; ++i) {
         recordIndex = i + GameScreen.instance.saveSlot * 18;
         // Any stored value other than 1 reads as locked.
         unlocked[i] = Display.readRecord(96737, recordIndex) == 1;
      }
   }

   public static void resetUnlocks() {
      // A fresh array, so references taken to the old unlocked array keep their old flags.
      unlocked = new boolean[unlockedDefault.length];
      System.arraycopy(unlockedDefault, 0, unlocked, 0, unlockedDefault.length);
   }
}
