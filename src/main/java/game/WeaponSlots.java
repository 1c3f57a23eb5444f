/*
 * Holds the attributes of 18 weapons in parallel tables indexed by weapon id, and which weapons
 * are unlocked. saveUnlocked and loadUnlocked move weaponUnlocked to and from records under a
 * fixed key, each save slot using its own block of 18 starting at saveSlot times 18. resetUnlocked
 * restores the starting flags, which unlock ids 0, 4, 8, 9, 12 and 15.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public final class WeaponSlots implements EquipmentTable {
   /**
    * Scratch value shared by the save and load loops.
    */
   private static int recordIndex;
   public static final String[] weaponNames = new String[]{"\u6728\u5251", "\u6843\u6728\u5251", "\u7b26\u6587\u6728\u5251", "\u5929\u7f61", "\u94dc\u5251", "\u9752\u94dc\u5251", "\u719f\u94dc\u5251", "\u7834\u9635", "\u94c1\u5251", "\u9554\u94c1\u5251", "\u7384\u94c1\u5251", "\u771f\u6b66", "\u94a2\u5251", "\u9752\u94a2\u5251", "\u70bd\u94a2\u5251", "\u67af\u9aa8", "\u5c60\u9f99", "\u706d\u9053"};
   /**
    * -1 entries fall exactly on the ids unlocked by default.
    */
   public static final byte[] weaponMinDropLevels = new byte[]{-1, 5, 5, 10, -1, 15, 15, 20, -1, -1, 25, 30, -1, 35, 35, -1, 50, 50};
   /**
    * Not final, so other code may replace this table; its -1 entries sit at the same ids as in
    * weaponMinDropLevels.
    */
   public static byte[] weaponMaxDropLevels = new byte[]{-1, 15, 15, 60, -1, 25, 25, 60, -1, -1, 35, 60, -1, 45, 45, -1, 60, 60};
   public static boolean[] weaponUnlocked = new boolean[]{true, false, false, false, true, false, false, false, true, true, false, false, true, false, false, true, false, false};
   private static boolean[] defaultUnlocked = new boolean[]{true, false, false, false, true, false, false, false, true, true, false, false, true, false, false, true, false, false};
   /**
    * Lower bound of the attack range, paired with weaponMaxAttack at the same id.
    */
   public static final int[] weaponMinAttack = new int[]{60, 90, 120, 150, 120, 180, 240, 300, 240, 360, 480, 600, 480, 640, 960, 1200, 1500, 1500};
   public static final int[] weaponMaxAttack = new int[]{60, 120, 150, 180, 120, 230, 290, 350, 240, 430, 550, 670, 480, 730, 1050, 1290, 1600, 1600};
   /**
    * Effect kind per id; its amount range comes from weaponMinEffectAmounts and
    * weaponMaxEffectAmounts.
    */
   public static final byte[] weaponEffects = new byte[]{0, 0, 3, 4, 0, 0, 3, 4, 0, 0, 3, 4, 0, 0, 3, 4, 4, 4};
   /**
    * Every id with effect kind 4 has equal minimum and maximum amounts, while kind 3 ids have a
    * range, such as 4 to 6 for id 2.
    */
   public static final byte[] weaponMinEffectAmounts = new byte[]{0, 0, 4, 2, 0, 0, 9, 4, 0, 0, 14, 6, 0, 0, 19, 8, 12, 14};
   public static final byte[] weaponMaxEffectAmounts = new byte[]{0, 0, 6, 2, 0, 0, 11, 4, 0, 0, 16, 6, 0, 0, 21, 8, 12, 14};
   /**
    * Attribute kind per id, paired with weaponAttributeAmounts.
    */
   public static final byte[] weaponAttributes = new byte[]{0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 15, 2};
   public static final byte[] weaponAttributeAmounts = new byte[]{0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 15, 0, 0, 0, 15, 30, 30};

   // Each save slot keeps its own block of 18 unlock flags
   public static void saveUnlocked() {
      for(int index = 0; index < 18; ++index) {
         // Record index is the id plus saveSlot times 18; for example, saveSlot 2 and id 5
         // give record 41.
         recordIndex = index + GameScreen.saveSlot * 18;
         Display.writeRecord(weaponUnlocked[index] ? 1 : 0, 97601, recordIndex);
      }

   }

   public static void loadUnlocked() {
      for(int index = 0; index < 18; ++index) {
         recordIndex = index + GameScreen.saveSlot * 18;
         // Any stored value other than 1 loads as locked.
         weaponUnlocked[index] = Display.readRecord(97601, recordIndex) == 1;
      }

   }

   public static void resetUnlocked() {
      // Copy so that later unlocks do not change the defaults
      weaponUnlocked = new boolean[defaultUnlocked.length];
      System.arraycopy(defaultUnlocked, 0, weaponUnlocked, 0, defaultUnlocked.length);
   }
}
