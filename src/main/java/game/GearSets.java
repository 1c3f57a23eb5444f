/*
 * Describes eight gear slots with fixed power values and texts, and tracks two flags per slot,
 * equipped and obtained. equipSlot keeps only one slot of an exclusive group equipped. getSetPower
 * reports a slot's power only while it is equipped, and CombatCalc.lethalChance reads slot 5
 * through it. Save and load map slot i to record i + saveSlot * 8 in two record stores, one for
 * each flag table.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public class GearSets {
   private static int recordIndex;
   public static final String[] setNames = new String[]{
	  "\u805a\u7075\u6cd5\u955c", "\u5b9a\u5143\u4e39", "\u98ce\u96f7\u4ee4", "\u805a\u9b3c\u94c3", "\u6444\u5996\u9999", "\u9547\u5996\u5854", "\u70bc\u91d1\u77f3", "\u805a\u5b9d\u76c6"
   };
   public static byte[] setBonus = new byte[]{10, 6, 7, 9, 12, 13, 11, 8};
   // Groups of slots that exclude each other when equipped
   private static byte[][] exclusiveGroups = new byte[][]{{3, 4}};
   /**
    * Mutable per-slot state, persisted by saveSetStates and restored by loadSetStates.
    */
   private static boolean[] slotEquipped = new boolean[]{false, false, false, false, false, false, false, false};
   private static boolean[] slotObtained = new boolean[]{false, false, false, false, false, false, false, false};
   public static byte[] slotIntervals = new byte[]{3, 3, 0, 0, 0, 0, 0, 0};
   /**
    * Read only through getSetPower; slot 5 adds 5 to lethalChance while equipped.
    */
   private static byte[] slotPower = new byte[]{15, 15, 25, 50, 50, 5, 25, 15};
   public static final String[] slotDescriptions = new String[]{"\u6bcf3\u79d2\u949f\u81ea\u52a8\u56de\u590d15\u70b9\u8840\u503c", "\u6bcf3\u79d2\u949f\u81ea\u52a8\u56de\u590d15\u70b9\u6c14\u503c", "\u7f29\u77ed25%\u7684\u6cd5\u672f\u51b7\u5374\u65f6\u95f4", "\u52a0\u5feb100%\u7684\u5237\u602a\u9891\u7387", "\u51cf\u7f1350%\u7684\u5237\u602a\u9891\u7387", "\u63d0\u9ad85%\u7684\u81f4\u547d\u4e00\u51fb\u51e0\u7387", "\u63d0\u9ad825%\u7684\u91d1\u94b1\u6389\u843d\u51e0\u7387", "\u63d0\u9ad815%\u7684\u88c5\u5907\u6389\u843d\u51e0\u7387"};

   // Stores both flag tables in the record of the current save slot
   public static void saveSetStates() {
      for(int i = 0; i < 8; ++i) {
         // Each saveSlot value owns eight consecutive records; saveSlot 2 and slot 5 give
         // record 21.
         recordIndex = i + (GameScreen.instance.saveSlot << 3);
         Display.writeRecord(slotEquipped[i] ? 1 : 0, 95969, recordIndex);
         // The obtained flags use a separate store key from the equipped flags but the same record
         // index.
         Display.writeRecord(slotObtained[i] ? 1 : 0, 96353, recordIndex);
      }
   }

   public static void loadSetStates() {
      for(int i = 0; i < 8; ++i) {
         recordIndex = i + (GameScreen.instance.saveSlot << 3);
         slotEquipped[i] = Display.readRecord(95969, recordIndex) == 1;
         slotObtained[i] = Display.readRecord(96353, recordIndex) == 1;
      }
   }

   /**
    * Changes memory only; saveSetStates must run for the cleared flags to reach the records.
    */
   public static void resetSetStates() {
      for(int i = 0; i < 8; ++i) {
         slotEquipped[i] = false;
         slotObtained[i] = false;
      }
   }

   public static int getSetPower(int slot) {
      return slotEquipped[slot]?slotPower[slot]:0;
   }

   // Equipping a slot unequips the other slots of its group
   public static void equipSlot(byte slot) {
      slotEquipped[slot] = true;

      for(int group = 0; group < exclusiveGroups.length; ++group) {
         for(int member = 0; member < exclusiveGroups[0].length; ++member) {
            if(exclusiveGroups[group][member] == slot) {
               for(int other = 0; other < exclusiveGroups[group].length; ++other) {
                  if(exclusiveGroups[group][other] != slot && slotEquipped[exclusiveGroups[group][other]]) {
                     slotEquipped[exclusiveGroups[group][other]] = false;
                  }
               }
            }
         }
      }

   }

   /**
    * Touches no other slot of the group.
    */
   public static void unequipSlot(byte slot) {
      slotEquipped[slot] = false;
   }

   /**
    * Independent of slotEquipped; obtaining a slot does not equip it.
    */
   public static void obtainSlot(byte slot) {
      slotObtained[slot] = true;
   }

   public static boolean isSlotObtained(byte slot) {
      return slotObtained[slot];
   }

   public static boolean isSlotEquipped(byte slot) {
      return slotEquipped[slot];
   }
}
