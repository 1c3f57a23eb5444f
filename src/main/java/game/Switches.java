package game;

/** GearSets under the name the treasure screen calls it. */
public class Switches extends GearSets {
   public static final String[] entries = setNames;

   public static boolean isAvailable(byte slot) {
      return isSlotActive(slot);
   }

   public static boolean isOn(byte slot) {
      return isSlotEquipped(slot);
   }

   public static void turnOn(byte slot) {
      equipSlot(slot);
   }

   public static void turnOff(byte slot) {
      unequipSlot(slot);
   }
}
