package game;

/** GearSets under the name the regeneration, cooldown and drop code call it. */
public class Dice extends GearSets {
   public static final byte[] intervals = slotCooldown;

   public static int roll(int slot) {
      return getSetPower(slot);
   }

   public static int effectValue(int slot) {
      return getSetPower(slot);
   }

   public static boolean isEquipped(byte slot) {
      return isSlotEquipped(slot);
   }

   public static void save() {
      applySetStates();
   }
}
