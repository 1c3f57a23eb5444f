/*
 * Holds the attributes of 18 items in parallel tables indexed by item id, and which items are
 * unlocked. saveUnlocked and loadUnlocked move itemUnlocked to and from records under a fixed key,
 * each save slot using its own block of 18 starting at saveSlot times 18. resetUnlocked restores
 * the starting flags, which unlock ids 0, 4, 8 and 12.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public final class ItemSlots implements EquipmentTable {
   /**
    * Scratch value shared by the save and load loops.
    */
   private static int recordIndex;
   public static final String[] itemNames = new String[]{"\u94c3\u5760", "\u94dc\u7eb9\u5760", "\u788e\u82b1\u5760", "\u534a\u6708", "\u8377\u5305", "\u6708\u9999\u5305", "\u5982\u610f\u5305", "\u4e91\u85d5", "\u94f6\u94fe", "\u73cd\u73e0\u94fe", "\u7d2b\u91d1\u94fe", "\u503e\u56fd", "\u9752\u7389", "\u767d\u7389", "\u8f6f\u7389", "\u65e0\u6687", "\u4e7e\u5764", "\u843d\u661f"};
   /**
    * -1 entries fall exactly on the ids unlocked by default: 0, 4, 8 and 12.
    */
   public static final byte[] itemMinDropLevels = new byte[]{-1, 5, 5, 10, -1, 15, 15, 20, -1, 25, 25, 30, -1, 35, 35, 40, 50, 50};
   /**
    * Not final, so other code may replace it; its -1 entries match itemMinDropLevels.
    */
   public static byte[] itemMaxDropLevels = new byte[]{-1, 15, 15, 60, -1, 25, 25, 60, -1, 35, 35, 60, -1, 45, 45, 60, 60, 60};
   public static boolean[] itemUnlocked = new boolean[]{true, false, false, false, true, false, false, false, true, false, false, false, true, false, false, false, false, false};
   private static boolean[] defaultUnlocked = new boolean[]{true, false, false, false, true, false, false, false, true, false, false, false, true, false, false, false, false, false};
   /**
    * Lower bound of the magic range, paired with itemMaxMagic; ids 0, 4, 8 and 12 have equal
    * bounds.
    */
   public static final int[] itemMinMagic = new int[]{100, 150, 200, 250, 200, 300, 400, 500, 400, 600, 800, 1000, 800, 1200, 1600, 2000, 2500, 2500};
   public static final int[] itemMaxMagic = new int[]{100, 170, 220, 270, 200, 340, 440, 540, 400, 660, 860, 1060, 800, 1280, 1680, 2080, 2600, 2600};
   /**
    * Effect kind per id, paired with the amount at the same id in itemEffectAmounts.
    */
   public static final byte[] itemEffects = new byte[]{0, 0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 2, 2};
   public static final byte[] itemEffectAmounts = new byte[]{0, 0, 5, 1, 0, 0, 10, 1, 0, 0, 15, 2, 0, 0, 20, 2, 3, 3};
   /**
    * Attribute kind per id, paired with itemAttributeAmounts.
    */
   public static final byte[] itemAttributes = new byte[]{0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 1, 5, 6};
   public static final byte[] itemAttributeAmounts = new byte[]{0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 15, 0, 0, 0, 15, 0, 0};

   // Each save slot keeps its own block of 18 unlock flags
   public static void saveUnlocked() {
      for(int index = 0; index < 18; ++index) {
         // Record index is the id plus saveSlot times 18; for example, saveSlot 1 and id 3
         // give record 21.
         recordIndex = index + GameScreen.saveSlot * 18;
         Display.writeRecord(itemUnlocked[index] ? 1 : 0, 98465, recordIndex);
      }

   }

   /**
    * Any stored value other than 1 loads as locked.
    */
   public static void loadUnlocked() {
      for(int index = 0; index < 18; ++index) {
         recordIndex = index + GameScreen.saveSlot * 18;
         itemUnlocked[index] = Display.readRecord(98465, recordIndex) == 1;
      }

   }

   public static void resetUnlocked() {
      // Copy so that later unlocks do not change the defaults
      itemUnlocked = new boolean[defaultUnlocked.length];
      System.arraycopy(defaultUnlocked, 0, itemUnlocked, 0, defaultUnlocked.length);
   }
}
