package game;

/** EquipSets (the armour table) under the name the drop code calls it. */
public class TileSlots extends EquipSets {
   public static final String[] tileNames = names;
   public static final byte[] tileLevels = levelReq;
   public static final byte[] tileHitOffsets = durability;

   public static void save() {
      applyUnlocks();
   }
}
