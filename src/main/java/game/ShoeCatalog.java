/*
 * Holds fixed stats for 17 shoe rows, all indexed by the same row number, which
 * BagStore.setItemSlot reads for type 13 items. A per-row unlocked flag is saved, loaded and reset
 * for the current GameScreen.saveSlot.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public class ShoeCatalog
implements SkillTables {
    public static final String[] shoeNames = new String[]{"\u5e03\u978b", "\u7f57\u6c49\u978b", "\u864e\u5934\u978b", "\u4e07\u91cc", "\u6728\u5c50", "\u8c79\u7eb9\u5c50", "\u9f99\u9aa8\u5c50", "\u795e\u884c", "\u9a6c\u9774", "\u767e\u6218\u9774", "\u4fee\u7f57\u9774", "\u8e0f\u6d6a", "\u65b9\u5c65", "\u767e\u6b65\u5c65", "\u5929\u738b\u5c65", "\u9010\u65e5", "\u8ffd\u9b42"};
    /**
     * The rows whose minimum drop level is -1 are exactly the rows unlocked by default.
     */
    public static final byte[] shoeMinDropLevels = new byte[]{-1, 5, -1, 10, -1, 15, 15, 20, -1, 25, 25, 30, -1, 35, 35, 40, 50};
    public static byte[] shoeMaxDropLevels = new byte[]{-1, 15, -1, 60, -1, 25, 25, 60, -1, 35, 35, 60, -1, 45, 45, 60, 60};
    public static boolean[] shoeUnlocked = new boolean[]{true, false, true, false, true, false, false, false, true, false, false, false, true, false, false, false, false};
    /**
     * Defaults restored by resetShoes; since it is private, only the copy in shoeUnlocked is
     * changed by unlocks.
     */
    private static boolean[] defaultUnlocked = new boolean[]{true, false, true, false, true, false, false, false, true, false, false, false, true, false, false, false, false};
    /**
     * setItemSlot draws a shoe's itemValue from these two entries for its row.
     */
    public static final int[] shoeMinAgility = new int[]{1, 2, 3, 4, 3, 5, 7, 9, 7, 10, 13, 16, 13, 17, 21, 25, 30};
    public static final int[] shoeMaxAgility = new int[]{1, 2, 3, 4, 3, 6, 8, 10, 7, 12, 15, 18, 13, 20, 24, 28, 34};
    /**
     * In setItemSlot, a positive value here also sets the entry's itemEffect to 8.
     */
    public static final byte[] shoeEffectAmounts = new byte[]{0, 0, 1, 2, 0, 0, 3, 4, 0, 0, 5, 6, 0, 0, 7, 8, 10};
    /**
     * Copied unchanged into itemAttribute by setItemSlot.
     */
    public static final byte[] shoeAttributes = new byte[]{0, 0, 0, 10, 0, 0, 0, 7, 0, 0, 0, 9, 0, 0, 0, 8, 11};
    private static int saveIndex = 0;

    public static void saveShoes() {
        for (int i = 0; i < 17; ++i) {
            // Each saveSlot value gets its own block of 17 records. The key must match the one
            // in loadShoes.
            saveIndex = i + GameScreen.saveSlot * 17;
            Display.writeRecord(shoeUnlocked[i] ? 1 : 0, 99329, saveIndex);
        }
    }

    /**
     * Mirrors saveShoes with the same key and index; any stored value other than 1 reads as
     * locked.
     */
    public static void loadShoes() {
        for (int i = 0; i < 17; ++i) {
            saveIndex = i + GameScreen.saveSlot * 17;
            shoeUnlocked[i] = Display.readRecord(99329, saveIndex) == 1;
        }
    }

    public static void resetShoes() {
        // Copy so that later unlocks do not change the defaults.
        shoeUnlocked = new boolean[defaultUnlocked.length];
        System.arraycopy(defaultUnlocked, 0, shoeUnlocked, 0, defaultUnlocked.length);
    }
}
