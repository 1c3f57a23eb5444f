package game;

/** BagStore under the name the player's pickups and the bag screen call it. */
public class Items extends BagStore {
    public static final byte[] itemTypes = bagItemTypes;
    public static final boolean[] identified = itemNew;

    public static byte canAdd(byte type, int count) {
        return checkAdd(type, count);
    }

    public static boolean add(byte type, int count) {
        return addCount(type, count);
    }

    public static void remove(byte type, int count) {
        reduceCount(type, count);
    }

    public static boolean addSpecial(byte type) {
        return addItem(type);
    }

    public static boolean has(byte type, int count) {
        return canIncrease(type, count);
    }

    public static void save() {
        saveBag();
    }
}
