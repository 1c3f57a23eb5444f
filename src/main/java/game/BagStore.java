/*
 * Keeps the player's inventory in static parallel arrays: up to 100 bag entries packed at
 * positions 0 to bagSize-1, five equipment slots, and separate counters for the stack types 1, 2
 * and 3, each of which occupies one bag entry. Items enter through addItem, addCount or
 * setItemSlot, which append at index bagSize, and leave through removeSlot, which shifts later
 * entries down so the bag stays packed. useItem moves a bag entry into an equipment slot through
 * swapSlot, and equipItem moves it back to the end of the bag. saveBag and loadBag copy the arrays
 * to and from records keyed by GameScreen.saveSlot.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public class BagStore {
    /**
     * Number of occupied bag entries, from 0 to 100; removeSlot zeroes the position it vacates,
     * and appends and shifts rely on positions at bagSize and above holding zeroes.
     */
    public static byte bagSize = 0;
    /**
     * Type code per bag entry; 1, 2 and 3 are stack types whose amounts live in the counters
     * below, while 11 to 14 and 5 to 7 are the types useItem can equip.
     */
    public static byte[] bagItemTypes = new byte[100];
    /**
     * Amount of type 1 held; addCount and canIncrease refuse any increase that would pass 99.
     */
    public static byte hpPotionCount = 0;
    public static byte mpPotionCount = 0;
    public static byte talismanCount = 0;
    /**
     * Equipment slots as chosen in useItem: index 0 takes type 11, 1 takes type 12, 2 takes type
     * 14, 3 takes type 13, and 4 takes types 5, 6 and 7. Each equip array below mirrors the item
     * array of the same name.
     */
    public static byte[] equipKind = new byte[5];
    /**
     * Whether each slot holds an item; useItem reads it to decide whether the entry swapped back
     * into the bag is empty and must be dropped.
     */
    public static boolean[] equipUsed = new boolean[5];
    public static byte[] equipStatKind = new byte[5];
    public static byte[] equipStatBonus = new byte[5];
    public static int[] equipValue = new int[5];
    public static int[] equipEffectAmount = new int[5];
    public static byte[] equipEffect = new byte[5];
    public static int[] equipAttributeAmount = new int[5];
    public static byte[] equipAttribute = new byte[5];
    public static byte[] equipRow = new byte[5];
    /**
     * The item arrays run parallel to bagItemTypes, one position per bag entry, and setItemSlot
     * fills them.
     */
    public static byte[] itemStatKind = new byte[100];
    public static byte[] itemStatBonus = new byte[100];
    public static int[] itemValue = new int[100];
    public static int[] itemEffectAmount = new int[100];
    public static byte[] itemEffect = new byte[100];
    public static int[] itemAttributeAmount = new int[100];
    public static byte[] itemAttribute = new byte[100];
    /**
     * Set by setItemSlot from its argument, and forced true for any entry that swapSlot moves into
     * the bag.
     */
    public static boolean[] itemIdentified = new boolean[100];
    public static byte[] itemRow = new byte[100];
    /**
     * Scratch for the record index computed in saveBag and loadBag.
     */
    private static int tempIndex = 0;

    /**
     * Each bag record is stored at i + saveSlot * 100 and each equip record at i +
     * saveSlot * 5, so every saveSlot value gets its own block. The keys here must match
     * those in loadBag.
     */
    public static void saveBag() {
        // Single values use the bare saveSlot as index, while the loops offset it: with saveSlot
        // 2, bag entry 7 is stored at index 207 and equip slot 3 at index 13.
        Display.writeRecord(bagSize, 17, GameScreen.saveSlot);
        for (int i = 0; i < 3; ++i) {
            String value = "RMS.KEY_bag_Cur_Cell " + i;
        }
        // All 100 positions are written, not only the first bagSize, so the zeroed tail is stored
        // too and reloads as zero.
        for (int i = 0; i < 100; ++i) {
            tempIndex = i + GameScreen.saveSlot * 100;
            Display.writeRecord(bagItemTypes[i], 65, tempIndex);
            Display.writeRecord(itemStatKind[i], 9569, tempIndex);
            Display.writeRecord(itemStatBonus[i], 14369, tempIndex);
            Display.writeRecord(itemValue[i], 19172, tempIndex);
            Display.writeRecord(itemEffectAmount[i], 38372, tempIndex);
            Display.writeRecord(itemEffect[i], 57569, tempIndex);
            Display.writeRecord(itemAttributeAmount[i], 62372, tempIndex);
            Display.writeRecord(itemAttribute[i], 81569, tempIndex);
            Display.writeRecord(itemIdentified[i] ? 1 : 0, 86369, tempIndex);
            Display.writeRecord(itemRow[i], 91169, tempIndex);
        }
        Display.writeRecord(hpPotionCount, 4865, GameScreen.saveSlot);
        Display.writeRecord(mpPotionCount, 4913, GameScreen.saveSlot);
        Display.writeRecord(talismanCount, 4961, GameScreen.saveSlot);
        for (int i = 0; i < 5; ++i) {
            tempIndex = i + GameScreen.saveSlot * 5;
            Display.writeRecord(equipKind[i], 5009, tempIndex);
            Display.writeRecord(equipUsed[i] ? 1 : 0, 5249, tempIndex);
            Display.writeRecord(equipStatKind[i], 5489, tempIndex);
            Display.writeRecord(equipStatBonus[i], 5729, tempIndex);
            Display.writeRecord(equipValue[i], 5972, tempIndex);
            Display.writeRecord(equipEffectAmount[i], 6932, tempIndex);
            Display.writeRecord(equipEffect[i], 7889, tempIndex);
            Display.writeRecord(equipAttributeAmount[i], 8132, tempIndex);
            Display.writeRecord(equipAttribute[i], 9089, tempIndex);
            Display.writeRecord(equipRow[i], 9329, tempIndex);
        }
    }

    /**
     * Reverses saveBag with the same keys and indexes, narrowing byte fields back with a cast; a
     * flag reads true only when its stored value is exactly 1.
     */
    public static void loadBag() {
        bagSize = (byte)Display.readRecord(17, GameScreen.saveSlot);
        for (int i = 0; i < 3; ++i) {
            String value = "RMS.KEY_bag_Cur_Cell " + i;
        }
        for (int i = 0; i < 100; ++i) {
            tempIndex = i + GameScreen.saveSlot * 100;
            bagItemTypes[i] = (byte)Display.readRecord(65, tempIndex);
            itemStatKind[i] = (byte)Display.readRecord(9569, tempIndex);
            itemStatBonus[i] = (byte)Display.readRecord(14369, tempIndex);
            itemValue[i] = Display.readRecord(19172, tempIndex);
            itemEffectAmount[i] = Display.readRecord(38372, tempIndex);
            itemEffect[i] = (byte)Display.readRecord(57569, tempIndex);
            itemAttributeAmount[i] = Display.readRecord(62372, tempIndex);
            itemAttribute[i] = (byte)Display.readRecord(81569, tempIndex);
            itemIdentified[i] = Display.readRecord(86369, tempIndex) == 1;
            itemRow[i] = (byte)Display.readRecord(91169, tempIndex);
        }
        hpPotionCount = (byte)Display.readRecord(4865, GameScreen.saveSlot);
        mpPotionCount = (byte)Display.readRecord(4913, GameScreen.saveSlot);
        talismanCount = (byte)Display.readRecord(4961, GameScreen.saveSlot);
        for (int i = 0; i < 5; ++i) {
            tempIndex = i + GameScreen.saveSlot * 5;
            equipKind[i] = (byte)Display.readRecord(5009, tempIndex);
            equipUsed[i] = Display.readRecord(5249, tempIndex) == 1;
            equipStatKind[i] = (byte)Display.readRecord(5489, tempIndex);
            equipStatBonus[i] = (byte)Display.readRecord(5729, tempIndex);
            equipValue[i] = Display.readRecord(5972, tempIndex);
            equipEffectAmount[i] = Display.readRecord(6932, tempIndex);
            equipEffect[i] = (byte)Display.readRecord(7889, tempIndex);
            equipAttributeAmount[i] = Display.readRecord(8132, tempIndex);
            equipAttribute[i] = (byte)Display.readRecord(9089, tempIndex);
            equipRow[i] = (byte)Display.readRecord(9329, tempIndex);
        }
    }

    /**
     * After clearing, addCount gives 99 of type 1 and 99 of type 2, each taking one bag entry, so
     * bagSize ends at 2.
     */
    public static void initBag() {
        BagStore.clearBag();
        BagStore.addCount((byte)1, 99);
        BagStore.addCount((byte)2, 99);
    }

    public static void clearBag() {
        // bagSize is copied first because removeSlot lowers it on every call; each pass removes
        // the current last entry, so only the zeroed position above it is copied down.
        byte i = bagSize;
        for (int ii = 0; ii < i; ++ii) {
            BagStore.removeSlot(bagSize - 1);
        }
        mpPotionCount = 0;
        hpPotionCount = 0;
        talismanCount = 0;
        // Empties all five equipment slots, which also marks each of them unused.
        for (int ii = 0; ii < 5; ++ii) {
            BagStore.clearSlot(ii);
        }
    }

    // Returns 1 if the item can be added, 2-4 if that stack is full, 5 if the bag is full.
    public static byte checkAdd(byte type, int count) {
        // For a stack type the bag-space tests matter only while its counter is zero, since only
        // then is a new entry needed. Space is capped at 10 unless GameScreen.showHelp is set, and
        // at 100 in any case. With bagSize 10, showHelp false and hpPotionCount 0, type 1 returns
        // 5; with hpPotionCount 99 it returns 2.
        switch (type) {
            case 1: {
                if (hpPotionCount <= 0 && bagSize >= 10 && !GameScreen.showHelp) {
                    return 5;
                }
                if (hpPotionCount <= 0 && bagSize >= 100) {
                    return 5;
                }
                // The stack test checks room for one more, whatever count holds.
                if (hpPotionCount + 1 > 99) {
                    return 2;
                }
                break;
            }
            case 2: {
                if (mpPotionCount <= 0 && bagSize >= 10 && !GameScreen.showHelp) {
                    return 5;
                }
                if (mpPotionCount <= 0 && bagSize >= 100) {
                    return 5;
                }
                if (mpPotionCount + 1 > 99) {
                    return 3;
                }
                break;
            }
            case 3: {
                if (talismanCount <= 0 && bagSize >= 10 && !GameScreen.showHelp) {
                    return 5;
                }
                if (talismanCount <= 0 && bagSize >= 100) {
                    return 5;
                }
                if (talismanCount + 1 > 99) {
                    return 4;
                }
                break;
            }
            // Types other than 1, 2 and 3 always need a new entry, so only bag space is checked.
            default: {
                if (bagSize >= 10 && !GameScreen.showHelp) {
                    return 5;
                }
                if (bagSize < 100) break;
                return 5;
            }
        }
        return 1;
    }

    /**
     * Zeroes every field of one equipment slot and marks it unused.
     */
    private static void clearSlot(int index) {
        equipKind[index] = 0;
        equipUsed[index] = false;
        equipStatKind[index] = 0;
        equipStatBonus[index] = 0;
        equipValue[index] = 0;
        equipEffectAmount[index] = 0;
        equipEffect[index] = 0;
        equipAttributeAmount[index] = 0;
        equipAttribute[index] = 0;
        equipRow[index] = 0;
    }

    /**
     * Each equip field swaps with the item field of the same name, and equipKind with
     * bagItemTypes. Each pair has the same width, so nothing is truncated. equipUsed is not
     * swapped.
     */
    private static void swapSlot(int itemIndex, int slotIndex) {
        byte tempByte = 0;
        int tempInt = 0;
        tempByte = equipKind[slotIndex];
        equipKind[slotIndex] = bagItemTypes[itemIndex];
        bagItemTypes[itemIndex] = tempByte;
        tempByte = equipStatKind[slotIndex];
        equipStatKind[slotIndex] = itemStatKind[itemIndex];
        itemStatKind[itemIndex] = tempByte;
        tempByte = equipStatBonus[slotIndex];
        equipStatBonus[slotIndex] = itemStatBonus[itemIndex];
        itemStatBonus[itemIndex] = tempByte;
        tempInt = equipValue[slotIndex];
        equipValue[slotIndex] = itemValue[itemIndex];
        itemValue[itemIndex] = tempInt;
        tempInt = equipEffectAmount[slotIndex];
        equipEffectAmount[slotIndex] = itemEffectAmount[itemIndex];
        itemEffectAmount[itemIndex] = tempInt;
        tempByte = equipEffect[slotIndex];
        equipEffect[slotIndex] = itemEffect[itemIndex];
        itemEffect[itemIndex] = tempByte;
        tempInt = equipAttributeAmount[slotIndex];
        equipAttributeAmount[slotIndex] = itemAttributeAmount[itemIndex];
        itemAttributeAmount[itemIndex] = tempInt;
        tempByte = equipAttribute[slotIndex];
        equipAttribute[slotIndex] = itemAttribute[itemIndex];
        itemAttribute[itemIndex] = tempByte;
        tempByte = equipRow[slotIndex];
        equipRow[slotIndex] = itemRow[itemIndex];
        itemRow[itemIndex] = tempByte;
        // The entry that lands in the bag, whichever item it is, is marked identified.
        itemIdentified[itemIndex] = true;
    }

    /**
     * Equips bag entry itemIndex: swapSlot exchanges it with the matching slot, so any item
     * already worn takes its place at itemIndex. If the slot was empty, the entry now holds zeroes
     * and is removed, shifting the bag down. Types without a case here change nothing.
     */
    public static void useItem(int itemIndex) {
        byte type = bagItemTypes[itemIndex];
        byte tier = 0;
        switch (type) {
            case 11: {
                // Tier is the row divided by 4, set to 5 for rows above 16: row 9 gives 2, row 16
                // gives 4, row 17 gives 5.
                tier = (byte)(itemRow[itemIndex] / 4);
                if (itemRow[itemIndex] > 16) {
                    tier = 5;
                }
                Hero.setWeaponTier(tier);
                BagStore.swapSlot(itemIndex, 0);
                // equipUsed is tested before it is set, so it still reports whether the slot held
                // anything before the swap.
                if (!equipUsed[0]) {
                    BagStore.removeSlot(itemIndex);
                }
                equipUsed[0] = true;
                break;
            }
            case 12: {
                tier = (byte)(itemRow[itemIndex] / 4);
                if (itemRow[itemIndex] > 16) {
                    tier = 5;
                }
                Hero.setArmorTier(tier);
                BagStore.swapSlot(itemIndex, 1);
                if (!equipUsed[1]) {
                    BagStore.removeSlot(itemIndex);
                }
                equipUsed[1] = true;
                break;
            }
            case 13: {
                BagStore.swapSlot(itemIndex, 3);
                if (!equipUsed[3]) {
                    BagStore.removeSlot(itemIndex);
                }
                equipUsed[3] = true;
                break;
            }
            case 14: {
                BagStore.swapSlot(itemIndex, 2);
                if (!equipUsed[2]) {
                    BagStore.removeSlot(itemIndex);
                }
                equipUsed[2] = true;
                break;
            }
            case 5: {
                BagStore.swapSlot(itemIndex, 4);
                if (!equipUsed[4]) {
                    BagStore.removeSlot(itemIndex);
                }
                // Types 5, 6 and 7 share slot 4 and set the player's element to 1, 2 and 3
                // respectively.
                GameScreen.player.element = 1;
                equipUsed[4] = true;
                break;
            }
            case 6: {
                BagStore.swapSlot(itemIndex, 4);
                if (!equipUsed[4]) {
                    BagStore.removeSlot(itemIndex);
                }
                GameScreen.player.element = 2;
                equipUsed[4] = true;
                break;
            }
            case 7: {
                BagStore.swapSlot(itemIndex, 4);
                if (!equipUsed[4]) {
                    BagStore.removeSlot(itemIndex);
                }
                GameScreen.player.element = 3;
                equipUsed[4] = true;
                break;
            }
        }
    }

    /**
     * Unequips slot by moving its contents to the end of the bag at index bagSize, returning false
     * with nothing changed when the bag already holds 100 entries. Only the 100 limit applies
     * here, not the 10-entry limit used when adding.
     */
    public static boolean equipItem(int slot) {
        if (bagSize < 100) {
            switch (slot) {
                case 0: {
                    // Removing the weapon or armor drops the hero's matching tier to 0.
                    Hero.setWeaponTier((byte)0);
                    break;
                }
                case 1: {
                    Hero.setArmorTier((byte)0);
                    break;
                }
            }
            BagStore.swapSlot(bagSize, slot);
        } else {
            return false;
        }
        // Emptying slot 4 resets the element that useItem set.
        if (slot == 4) {
            GameScreen.player.element = 0;
        }
        BagStore.bagSize = (byte)(bagSize + 1);
        // swapSlot moved the zeroed tail entry into the slot; clearing it also marks the slot
        // unused.
        BagStore.clearSlot(slot);
        return true;
    }

    /**
     * Scans only the occupied entries, 0 to bagSize-1.
     */
    public static boolean hasItem(byte type) {
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            return true;
        }
        return false;
    }

    /**
     * Appends a bare type code at index bagSize; the other fields keep whatever that position
     * held. Type 21 is exempt from the 10-entry limit that applies unless GameScreen.showHelp is
     * set, but not from the limit of 100.
     */
    public static boolean addItem(byte type) {
        if (type != 21 && (bagSize >= 10 && !GameScreen.showHelp)) {
            return false;
        }
        if (bagSize == 100) {
            return false;
        }
        bagItemTypes[bagSize] = type;
        BagStore.bagSize = (byte)(bagSize + 1);
        return true;
    }

    /**
     * There is no capacity check, so the caller must ensure bagSize < 100. row indexes the stat
     * tables and is kept as itemRow. What each field holds depends on the type.
     */
    public static void setItemSlot(byte type, byte row, boolean identified) {
        // Every field of the new entry is reset first, so types without a case below end with
        // zeroes apart from the stat kind and bonus.
        BagStore.itemStatKind[bagSize] = 0;
        BagStore.itemStatBonus[bagSize] = 0;
        BagStore.itemValue[bagSize] = 0;
        BagStore.itemEffectAmount[bagSize] = 0;
        BagStore.itemEffect[bagSize] = 0;
        BagStore.itemAttributeAmount[bagSize] = 0;
        BagStore.itemAttribute[bagSize] = 0;
        BagStore.itemIdentified[bagSize] = false;
        BagStore.itemRow[bagSize] = -1;
        bagItemTypes[bagSize] = type;
        BagStore.itemRow[bagSize] = row;
        // Every type gets a stat kind and bonus from Display.random, the bonus bounded by the
        // SkillTables entries for row.
        BagStore.itemStatKind[bagSize] = (byte)Display.random(1, 3);
        itemStatBonus[bagSize] = (byte)Display.random(SkillTables.statBonusMin[row], SkillTables.statBonusMax[row]);
        // Each case reads its own item kind's tables at index row, so row must be in range for
        // those tables; the ShoeCatalog tables have 17 entries.
        switch (type) {
            case 12: {
                itemValue[bagSize] = Display.random(EquipSets.minDefense[row], EquipSets.maxDefense[row]);
                itemEffectAmount[bagSize] = EquipSets.effectAmounts[row];
                itemEffect[bagSize] = EquipSets.effects[row];
                itemAttribute[bagSize] = EquipSets.attributes[row];
                break;
            }
            case 13: {
                // This works as a range only because shoeMinAgility[i] <= shoeMaxAgility[i] at every
                // index.
                itemValue[bagSize] = Display.random(ShoeCatalog.shoeMinAgility[row], ShoeCatalog.shoeMaxAgility[row]);
                itemEffectAmount[bagSize] = ShoeCatalog.shoeEffectAmounts[row];
                // A shoe effect is recorded as kind 8 only when its amount is positive; otherwise
                // itemEffect stays 0.
                if (itemEffectAmount[bagSize] > 0) {
                    itemEffect[bagSize] = 8;
                }
                itemAttribute[bagSize] = ShoeCatalog.shoeAttributes[row];
                break;
            }
            case 14: {
                itemValue[bagSize] = Display.random(ItemSlots.itemMinMagic[row], ItemSlots.itemMaxMagic[row]);
                itemEffectAmount[bagSize] = ItemSlots.itemEffectAmounts[row];
                itemEffect[bagSize] = ItemSlots.itemEffects[row];
                itemAttributeAmount[bagSize] = ItemSlots.itemAttributeAmounts[row];
                itemAttribute[bagSize] = ItemSlots.itemAttributes[row];
                break;
            }
            // Weapons are the only type whose effect amount is also drawn from a range.
            case 11: {
                BagStore.itemValue[bagSize] = Display.random(WeaponSlots.weaponMinAttack[row], WeaponSlots.weaponMaxAttack[row]);
                BagStore.itemEffectAmount[bagSize] = Display.random(WeaponSlots.weaponMinEffectAmounts[row], WeaponSlots.weaponMaxEffectAmounts[row]);
                BagStore.itemEffect[bagSize] = WeaponSlots.weaponEffects[row];
                BagStore.itemAttributeAmount[bagSize] = WeaponSlots.weaponAttributeAmounts[row];
                BagStore.itemAttribute[bagSize] = WeaponSlots.weaponAttributes[row];
            }
        }
        BagStore.itemIdentified[bagSize] = identified;
        // bagSize grows only after all fields are written, so every write above targets the new
        // entry.
        BagStore.bagSize = (byte)(bagSize + 1);
    }

    /**
     * Deletes entry slot by copying each later entry down one position, then zeroes the vacated
     * end and lowers bagSize, clamping it at 0. Stopping at 99 keeps i + 1 inside the arrays when
     * the bag is full. With bagSize 3 and slot 1, entry 2 moves to 1, the zeroed entry 3 moves to
     * 2, entry 3 is zeroed again and bagSize becomes 2.
     */
    public static void removeSlot(int slot) {
        int i = slot;
        while (i < bagSize && i != 99) {
            BagStore.bagItemTypes[i] = BagStore.bagItemTypes[i + 1];
            BagStore.itemStatKind[i] = BagStore.itemStatKind[i + 1];
            BagStore.itemStatBonus[i] = BagStore.itemStatBonus[i + 1];
            BagStore.itemValue[i] = BagStore.itemValue[i + 1];
            BagStore.itemEffectAmount[i] = BagStore.itemEffectAmount[i + 1];
            BagStore.itemEffect[i] = BagStore.itemEffect[i + 1];
            BagStore.itemAttributeAmount[i] = BagStore.itemAttributeAmount[i + 1];
            BagStore.itemAttribute[i] = BagStore.itemAttribute[i + 1];
            BagStore.itemIdentified[i] = BagStore.itemIdentified[i + 1];
            BagStore.itemRow[i] = BagStore.itemRow[i + 1];
            ++i;
        }
        // The vacated position is bagSize, or 99 when the bag is full, since index 100 does not
        // exist.
        i = BagStore.bagSize == 100 ? 99 : BagStore.bagSize;
        bagItemTypes[i] = 0;
        BagStore.itemStatKind[i] = 0;
        BagStore.itemStatBonus[i] = 0;
        BagStore.itemValue[i] = 0;
        BagStore.itemEffectAmount[i] = 0;
        BagStore.itemEffect[i] = 0;
        BagStore.itemAttributeAmount[i] = 0;
        BagStore.itemAttribute[i] = 0;
        BagStore.itemIdentified[i] = false;
        BagStore.itemRow[i] = 0;
        BagStore.bagSize = (byte)(bagSize - 1);
        if (BagStore.bagSize < 0) {
            BagStore.bagSize = 0;
        }
    }

    /**
     * Returns the first matching position, or -1 when the type is absent.
     */
    private static int findItem(byte type) {
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    /**
     * findItem's result goes straight to removeSlot, so the type must be in the bag.
     */
    public static void removeItem(byte type) {
        BagStore.removeSlot(BagStore.findItem(type));
    }

    /**
     * type is looked up in the bag, and it must be present. position is a bag position.
     */
    public static void swapItems(byte type, byte position) {
        byte tempByte = 0;
        int tempInt = 0;
        // Exchanges every field of the first entry of this type with the entry at position,
        // reordering the bag without changing its size.
        int found = BagStore.findItem(type);
        tempByte = bagItemTypes[found];
        bagItemTypes[found] = BagStore.bagItemTypes[position];
        BagStore.bagItemTypes[position] = tempByte;
        tempByte = BagStore.itemStatKind[found];
        BagStore.itemStatKind[found] = BagStore.itemStatKind[position];
        BagStore.itemStatKind[position] = tempByte;
        tempByte = BagStore.itemStatBonus[found];
        BagStore.itemStatBonus[found] = BagStore.itemStatBonus[position];
        BagStore.itemStatBonus[position] = tempByte;
        tempInt = BagStore.itemValue[found];
        BagStore.itemValue[found] = BagStore.itemValue[position];
        BagStore.itemValue[position] = tempInt;
        tempInt = BagStore.itemEffectAmount[found];
        BagStore.itemEffectAmount[found] = BagStore.itemEffectAmount[position];
        BagStore.itemEffectAmount[position] = tempInt;
        tempByte = BagStore.itemEffect[found];
        BagStore.itemEffect[found] = BagStore.itemEffect[position];
        BagStore.itemEffect[position] = tempByte;
        tempInt = BagStore.itemAttributeAmount[found];
        BagStore.itemAttributeAmount[found] = BagStore.itemAttributeAmount[position];
        BagStore.itemAttributeAmount[position] = tempInt;
        tempByte = BagStore.itemAttribute[found];
        BagStore.itemAttribute[found] = BagStore.itemAttribute[position];
        BagStore.itemAttribute[position] = tempByte;
        tempByte = BagStore.itemRow[found];
        BagStore.itemRow[found] = BagStore.itemRow[position];
        BagStore.itemRow[position] = tempByte;
        // The boolean is carried through the int temporary as 1 or 0.
        tempInt = BagStore.itemIdentified[found] ? 1 : 0;
        BagStore.itemIdentified[found] = BagStore.itemIdentified[position];
        BagStore.itemIdentified[position] = tempInt > 0;
    }

    /**
     * Runs the same tests as addCount without changing anything, except that a new type is refused
     * only at 100 entries, not at the 10-entry limit that addItem applies.
     */
    public static boolean canIncrease(byte type, int count) {
        boolean newType = true;
        // newType stays true when no entry of this type is in the bag yet, which is when adding
        // would need a new entry.
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            newType = false;
            break;
        }
        switch (type) {
            case 1: {
                if (hpPotionCount + count > 99) {
                    return false;
                }
                break;
            }
            case 2: {
                if (mpPotionCount + count > 99) {
                    return false;
                }
                break;
            }
            case 3: {
                if (talismanCount + count > 99) {
                    return false;
                }
                break;
            }
        }
        if (newType && bagSize == 100) {
            return false;
        }
        return true;
    }

    /**
     * Adds count to a stack type's counter, creating its bag entry through addItem when none
     * exists; for other types it only adds an entry if the type is absent. With hpPotionCount 95,
     * count 4 brings it to 99, while count 5 returns false with nothing changed.
     */
    public static boolean addCount(byte type, int count) {
        boolean newType = true;
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            newType = false;
            break;
        }
        switch (type) {
            case 1: {
                if (hpPotionCount + count > 99) {
                    return false;
                }
                break;
            }
            case 2: {
                if (mpPotionCount + count > 99) {
                    return false;
                }
                break;
            }
            case 3: {
                if (talismanCount + count > 99) {
                    return false;
                }
                break;
            }
        }
        // The counter is raised only after the entry exists, so a refused entry leaves the counter
        // untouched.
        if (newType && !BagStore.addItem(type)) {
            return false;
        }
        switch (type) {
            case 1: {
                hpPotionCount = (byte)(hpPotionCount + count);
                break;
            }
            case 2: {
                mpPotionCount = (byte)(mpPotionCount + count);
                break;
            }
            case 3: {
                talismanCount = (byte)(talismanCount + count);
            }
        }
        return true;
    }

    /**
     * Lowers a stack type's counter and removes its bag entry when count is at least the current
     * amount or at least 99; the counter is then floored at 0. With hpPotionCount 5, count 3
     * leaves 2 and keeps the entry, while count 5 removes the entry and leaves 0. For other types
     * an entry is removed only when count is 99 or more.
     */
    public static void reduceCount(byte type, int count) {
        forceRemove = count >= 99;
        switch (type) {
            case 1: {
                if (count < hpPotionCount) break;
                forceRemove = true;
                break;
            }
            case 2: {
                if (count < mpPotionCount) break;
                forceRemove = true;
                break;
            }
            case 3: {
                if (count < talismanCount) break;
                forceRemove = true;
            }
        }
        if (forceRemove) {
            // Only the first entry of the type is removed.
            for (int i = 0; i < bagSize; ++i) {
                if (bagItemTypes[i] != type) continue;
                BagStore.removeSlot(i);
                break;
            }
        }
        switch (type) {
            case 1: {
                hpPotionCount = (byte)(hpPotionCount - count);
                if (hpPotionCount < 0) {
                    hpPotionCount = 0;
                }
                break;
            }
            case 2: {
                mpPotionCount = (byte)(mpPotionCount - count);
                if (mpPotionCount < 0) {
                    mpPotionCount = 0;
                }
                break;
            }
            case 3: {
                talismanCount = (byte)(talismanCount - count);
                if (talismanCount < 0) {
                    talismanCount = 0;
                }
            }
        }
    }

    public static byte pickupState = 1;
    /**
     * Scratch flag for reduceCount, set afresh on each call.
     */
    private static boolean forceRemove = false;
}
