package game;

/** ShoeCatalog under the name the drop code calls it. */
public class WallSlots extends ShoeCatalog {
    public static final String[] wallNames = shoeNames;
    public static final byte[] wallLevels = shoeRequiredLevels;
    public static final byte[] wallHitOffsets = shoeDurability;

    public static void save() {
        saveShoes();
    }
}
