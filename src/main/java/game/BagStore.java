package game;

import app.audio.Display;
import game.ui.GameScreen;

/**
 * Bag entries are parallel arrays of 100 positions, with 0 to bagSize-1 occupied. The equip arrays
 * hold 5 slots. A cap of 100 fits in the byte bagSize.
 */
public class BagStore {
    public static byte bagSize = (byte)0;
    public static byte[] bagItemTypes = new byte[100];
    public static byte hpPotionCount = (byte)0;
    public static byte mpPotionCount = (byte)0;
    public static byte talismanCount = (byte)0;
    public static byte[] equipKind = new byte[5];
    public static boolean[] equipUsed = new boolean[5];
    public static byte[] equipLevel = new byte[5];
    public static byte[] equipElement = new byte[5];
    public static int[] equipHp = new int[5];
    public static int[] equipMp = new int[5];
    public static byte[] equipAttack = new byte[5];
    public static int[] equipDefense = new int[5];
    public static byte[] equipSpeed = new byte[5];
    public static byte[] equipLuck = new byte[5];
    public static byte[] itemHp = new byte[100];
    public static byte[] itemMp = new byte[100];
    public static int[] itemAttack = new int[100];
    public static int[] itemDefense = new int[100];
    public static final int[] itemEffectValue = itemDefense;
    public static byte[] itemSpeed = new byte[100];
    public static int[] itemHit = new int[100];
    public static byte[] itemCrit = new byte[100];
    public static boolean[] itemIdentified = new boolean[100];
    public static byte[] itemQuality = new byte[100];
    private static int tempIndex = 0;

    /**
     * Each bag record is stored at i + saveSlot * 100 and each equip record at i +
     * saveSlot * 5, so every saveSlot value gets its own block. The keys here must match
     * those in loadBag.
     */
    public static void saveBag() {
        Display.writeRecord(bagSize, 17, GameScreen.saveSlot);
        for (int i = 0; i < 3; ++i) {
            String value = "RMS.KEY_bag_Cur_Cell " + i;
        }
        for (int i = 0; i < 100; ++i) {
            tempIndex = i + GameScreen.saveSlot * 100;
            Display.writeRecord(bagItemTypes[i], 65, tempIndex);
            Display.writeRecord(itemHp[i], 9569, tempIndex);
            Display.writeRecord(itemMp[i], 14369, tempIndex);
            Display.writeRecord(itemAttack[i], 19172, tempIndex);
            Display.writeRecord(itemDefense[i], 38372, tempIndex);
            Display.writeRecord(itemSpeed[i], 57569, tempIndex);
            Display.writeRecord(itemHit[i], 62372, tempIndex);
            Display.writeRecord(itemCrit[i], 81569, tempIndex);
            Display.writeRecord(itemIdentified[i] ? 1 : 0, 86369, tempIndex);
            Display.writeRecord(itemQuality[i], 91169, tempIndex);
        }
        Display.writeRecord(hpPotionCount, 4865, GameScreen.saveSlot);
        Display.writeRecord(mpPotionCount, 4913, GameScreen.saveSlot);
        Display.writeRecord(talismanCount, 4961, GameScreen.saveSlot);
        for (int i = 0; i < 5; ++i) {
            tempIndex = i + GameScreen.saveSlot * 5;
            Display.writeRecord(equipKind[i], 5009, tempIndex);
            Display.writeRecord(equipUsed[i] ? 1 : 0, 5249, tempIndex);
            Display.writeRecord(equipLevel[i], 5489, tempIndex);
            Display.writeRecord(equipElement[i], 5729, tempIndex);
            Display.writeRecord(equipHp[i], 5972, tempIndex);
            Display.writeRecord(equipMp[i], 6932, tempIndex);
            Display.writeRecord(equipAttack[i], 7889, tempIndex);
            Display.writeRecord(equipDefense[i], 8132, tempIndex);
            Display.writeRecord(equipSpeed[i], 9089, tempIndex);
            Display.writeRecord(equipLuck[i], 9329, tempIndex);
        }
    }

    /**
     * Fields kept as bytes are cast back to byte, so they round-trip unchanged.
     */
    public static void loadBag() {
        bagSize = (byte)Display.readRecord(17, GameScreen.saveSlot);
        for (int i = 0; i < 3; ++i) {
            String value = "RMS.KEY_bag_Cur_Cell " + i;
        }
        for (int i = 0; i < 100; ++i) {
            tempIndex = i + GameScreen.saveSlot * 100;
            bagItemTypes[i] = (byte)Display.readRecord(65, tempIndex);
            itemHp[i] = (byte)Display.readRecord(9569, tempIndex);
            itemMp[i] = (byte)Display.readRecord(14369, tempIndex);
            itemAttack[i] = Display.readRecord(19172, tempIndex);
            itemDefense[i] = Display.readRecord(38372, tempIndex);
            itemSpeed[i] = (byte)Display.readRecord(57569, tempIndex);
            itemHit[i] = Display.readRecord(62372, tempIndex);
            itemCrit[i] = (byte)Display.readRecord(81569, tempIndex);
            itemIdentified[i] = Display.readRecord(86369, tempIndex) == 1;
            itemQuality[i] = (byte)Display.readRecord(91169, tempIndex);
        }
        hpPotionCount = (byte)Display.readRecord(4865, GameScreen.saveSlot);
        mpPotionCount = (byte)Display.readRecord(4913, GameScreen.saveSlot);
        talismanCount = (byte)Display.readRecord(4961, GameScreen.saveSlot);
        for (int i = 0; i < 5; ++i) {
            tempIndex = i + GameScreen.saveSlot * 5;
            equipKind[i] = (byte)Display.readRecord(5009, tempIndex);
            equipUsed[i] = Display.readRecord(5249, tempIndex) == 1;
            equipLevel[i] = (byte)Display.readRecord(5489, tempIndex);
            equipElement[i] = (byte)Display.readRecord(5729, tempIndex);
            equipHp[i] = Display.readRecord(5972, tempIndex);
            equipMp[i] = Display.readRecord(6932, tempIndex);
            equipAttack[i] = (byte)Display.readRecord(7889, tempIndex);
            equipDefense[i] = Display.readRecord(8132, tempIndex);
            equipSpeed[i] = (byte)Display.readRecord(9089, tempIndex);
            equipLuck[i] = (byte)Display.readRecord(9329, tempIndex);
        }
    }

    public static void initBag() {
        BagStore.clearBag();
        BagStore.addCount((byte)1, 99);
        BagStore.addCount((byte)2, 99);
    }

    public static void clearBag() {
        // Snapshot the size, because removeSlot decrements bagSize on every call. Always removing
        // the last entry avoids shifting.
        byte i = bagSize;
        for (int ii = 0; ii < i; ++ii) {
            BagStore.removeSlot(bagSize - 1);
        }
        mpPotionCount = 0;
        hpPotionCount = 0;
        talismanCount = 0;
        for (int ii = 0; ii < 5; ++ii) {
            BagStore.clearSlot(ii);
        }
    }

    // Returns 1 if the item can be added, 2-4 if that stack is full, 5 if the bag is full.
    public static byte checkAdd(byte type, int count) {
        switch (type) {
            case 1: {
                if (hpPotionCount <= 0 && bagSize >= 10 && !GameScreen.showHelp) {
                    return 5;
                }
                if (hpPotionCount <= 0 && bagSize >= 100) {
                    return 5;
                }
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

    private static void clearSlot(int index) {
        equipKind[index] = 0;
        equipUsed[index] = false;
        equipLevel[index] = 0;
        equipElement[index] = 0;
        equipHp[index] = 0;
        equipMp[index] = 0;
        equipAttack[index] = 0;
        equipDefense[index] = 0;
        equipSpeed[index] = 0;
        equipLuck[index] = 0;
    }

    /**
     * Fields pair by position, not by name: equipLevel with itemHp, equipElement with itemMp,
     * equipHp with itemAttack, and so on up to equipLuck with itemQuality. Each pair has the same
     * width, so nothing is truncated. equipUsed is not swapped.
     */
    private static void swapSlot(int itemIndex, int slotIndex) {
        byte tempByte = 0;
        int tempInt = 0;
        tempByte = equipKind[slotIndex];
        equipKind[slotIndex] = bagItemTypes[itemIndex];
        bagItemTypes[itemIndex] = tempByte;
        tempByte = equipLevel[slotIndex];
        equipLevel[slotIndex] = itemHp[itemIndex];
        itemHp[itemIndex] = tempByte;
        tempByte = equipElement[slotIndex];
        equipElement[slotIndex] = itemMp[itemIndex];
        itemMp[itemIndex] = tempByte;
        tempInt = equipHp[slotIndex];
        equipHp[slotIndex] = itemAttack[itemIndex];
        itemAttack[itemIndex] = tempInt;
        tempInt = equipMp[slotIndex];
        equipMp[slotIndex] = itemDefense[itemIndex];
        itemDefense[itemIndex] = tempInt;
        tempByte = equipAttack[slotIndex];
        equipAttack[slotIndex] = itemSpeed[itemIndex];
        itemSpeed[itemIndex] = tempByte;
        tempInt = equipDefense[slotIndex];
        equipDefense[slotIndex] = itemHit[itemIndex];
        itemHit[itemIndex] = tempInt;
        tempByte = equipSpeed[slotIndex];
        equipSpeed[slotIndex] = itemCrit[itemIndex];
        itemCrit[itemIndex] = tempByte;
        tempByte = equipLuck[slotIndex];
        equipLuck[slotIndex] = itemQuality[itemIndex];
        itemQuality[itemIndex] = tempByte;
        itemIdentified[itemIndex] = true;
    }

    /**
     * Types 11, 12, 14 and 13 go to slots 0, 1, 2 and 3. Types 5, 6 and 7 go to slot 4 and set
     * mode 1, 2 or 3. Any other type does nothing.
     */
    public static void useItem(int itemIndex) {
        byte type = bagItemTypes[itemIndex];
        byte v = 0;
        switch (type) {
            case 11: {
                // The value is quality / 4, and 5 above 16. For example, quality 12 gives 3, 16
                // gives 4, and 17 gives 5.
                v = (byte)(itemQuality[itemIndex] / 4);
                if (itemQuality[itemIndex] > 16) {
                    v = 5;
                }
                Hero.setWeaponTier(v);
                BagStore.swapSlot(itemIndex, 0);
                // An empty slot swaps a blank record into the bag, which is then removed. A filled
                // slot leaves its old equipment at itemIndex.
                if (!equipUsed[0]) {
                    BagStore.removeSlot(itemIndex);
                }
                equipUsed[0] = true;
                break;
            }
            case 12: {
                v = (byte)(itemQuality[itemIndex] / 4);
                if (itemQuality[itemIndex] > 16) {
                    v = 5;
                }
                Hero.setArmorTier(v);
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
                GameScreen.player.element = 1;
                equipUsed[4] = true;
                break;
            }
            case 6: {
                BagStore.swapSlot(itemIndex, 4);
                if (!equipUsed[4]) {
                    BagStore.removeSlot(itemIndex);
                }
                GameScreen.player.element = (byte)2;
                equipUsed[4] = true;
                break;
            }
            case 7: {
                BagStore.swapSlot(itemIndex, 4);
                if (!equipUsed[4]) {
                    BagStore.removeSlot(itemIndex);
                }
                GameScreen.player.element = (byte)3;
                equipUsed[4] = true;
                break;
            }
        }
    }

    /**
     * Moves slot contents to bag position bagSize. Returns false when the bag already holds 100
     * entries.
     */
    public static boolean equipItem(int slot) {
        if (bagSize < 100) {
            switch (slot) {
                case 0: {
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
        if (slot == 4) {
            GameScreen.player.element = (byte)0;
        }
        BagStore.bagSize = (byte)(bagSize + 1);
        // Clearing also resets equipUsed, which swapSlot left untouched.
        BagStore.clearSlot(slot);
        return true;
    }

    public static boolean hasItem(byte type) {
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            return true;
        }
        return false;
    }

    public static boolean addItem(byte type) {
        // Type 21 is exempt from the 10-entry limit but not from the cap of 100.
        if (type != 21 && (bagSize >= 10 && !GameScreen.showHelp)) {
            return false;
        }
        if (bagSize == 100) {
            return false;
        }
        // Only the type is written. The stat fields at this position keep whatever removeSlot left
        // there.
        bagItemTypes[bagSize] = type;
        BagStore.bagSize = (byte)(bagSize + 1);
        return true;
    }

    /**
     * There is no capacity check, so the caller must ensure bagSize < 100. row indexes the stat
     * tables and is kept as itemQuality. What each field holds depends on the type.
     */
    public static void setItemSlot(byte type, byte row, boolean identified) {
        BagStore.itemHp[bagSize] = 0;
        BagStore.itemMp[bagSize] = 0;
        BagStore.itemAttack[bagSize] = 0;
        BagStore.itemDefense[bagSize] = 0;
        BagStore.itemSpeed[bagSize] = 0;
        BagStore.itemHit[bagSize] = 0;
        BagStore.itemCrit[bagSize] = 0;
        BagStore.itemIdentified[bagSize] = false;
        BagStore.itemQuality[bagSize] = -1;
        bagItemTypes[bagSize] = type;
        BagStore.itemQuality[bagSize] = row;
        BagStore.itemHp[bagSize] = (byte)Display.random(1, 3);
        itemMp[bagSize] = (byte)Display.random(SkillTables.skillDamageBase[row], SkillTables.skillDamageMax[row]);
        switch (type) {
            case 12: {
                itemAttack[bagSize] = Display.random(EquipSets.minDefense[row], EquipSets.maxDefense[row]);
                itemDefense[bagSize] = EquipSets.defenseScale[row];
                itemSpeed[bagSize] = EquipSets.attackScale[row];
                itemCrit[bagSize] = EquipSets.extraScale[row];
                break;
            }
            case 13: {
                // This works as a range only because shoeAttacks[i] <= shoeDefenses[i] at every
                // index.
                itemAttack[bagSize] = Display.random(ShoeCatalog.shoeAttacks[row], ShoeCatalog.shoeDefenses[row]);
                itemDefense[bagSize] = ShoeCatalog.shoeSpecialA[row];
                if (itemDefense[bagSize] > 0) {
                    itemSpeed[bagSize] = 8;
                }
                itemCrit[bagSize] = ShoeCatalog.shoeSpecialB[row];
                break;
            }
            case 14: {
                itemAttack[bagSize] = Display.random(ItemSlots.itemDurations[row], ItemSlots.itemCooldowns[row]);
                itemDefense[bagSize] = ItemSlots.itemRows[row];
                itemSpeed[bagSize] = ItemSlots.itemCols[row];
                itemHit[bagSize] = ItemSlots.itemFrameTop[row];
                itemCrit[bagSize] = ItemSlots.itemFrameLeft[row];
                break;
            }
            case 11: {
                BagStore.itemAttack[bagSize] = Display.random(WeaponSlots.weaponDurations[row], WeaponSlots.weaponCooldowns[row]);
                BagStore.itemDefense[bagSize] = Display.random(WeaponSlots.weaponRows[row], WeaponSlots.weaponFrameLeft[row]);
                BagStore.itemSpeed[bagSize] = WeaponSlots.weaponCols[row];
                BagStore.itemHit[bagSize] = WeaponSlots.weaponFrameSizes[row];
                BagStore.itemCrit[bagSize] = WeaponSlots.weaponFrameTop[row];
            }
        }
        BagStore.itemIdentified[bagSize] = identified;
        BagStore.bagSize = (byte)(bagSize + 1);
    }

    /**
     * Entries after slot shift down one position. The loop stops at 99 so it never reads position
     * 100. slot must be 0 or more.
     */
    public static void removeSlot(int slot) {
        int i = slot;
        while (i < bagSize && i != 99) {
            BagStore.bagItemTypes[i] = BagStore.bagItemTypes[i + 1];
            BagStore.itemHp[i] = BagStore.itemHp[i + 1];
            BagStore.itemMp[i] = BagStore.itemMp[i + 1];
            BagStore.itemAttack[i] = BagStore.itemAttack[i + 1];
            BagStore.itemDefense[i] = BagStore.itemDefense[i + 1];
            BagStore.itemSpeed[i] = BagStore.itemSpeed[i + 1];
            BagStore.itemHit[i] = BagStore.itemHit[i + 1];
            BagStore.itemCrit[i] = BagStore.itemCrit[i + 1];
            BagStore.itemIdentified[i] = BagStore.itemIdentified[i + 1];
            BagStore.itemQuality[i] = BagStore.itemQuality[i + 1];
            ++i;
        }
        // Clears the position past the last entry, or 99 when the bag was full.
        i = BagStore.bagSize == 100 ? (byte)99 : BagStore.bagSize;
        bagItemTypes[i] = 0;
        BagStore.itemHp[i] = 0;
        BagStore.itemMp[i] = 0;
        BagStore.itemAttack[i] = 0;
        BagStore.itemDefense[i] = 0;
        BagStore.itemSpeed[i] = 0;
        BagStore.itemHit[i] = 0;
        BagStore.itemCrit[i] = 0;
        BagStore.itemIdentified[i] = false;
        BagStore.itemQuality[i] = 0;
        BagStore.bagSize = (byte)(bagSize - 1);
        if (BagStore.bagSize < 0) {
            BagStore.bagSize = (byte)0;
        }
    }

    private static int findItem(byte type) {
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    /**
     * The type must be present: findItem returns -1 otherwise, and removeSlot needs a position of
     * 0 or more.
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
        int found = BagStore.findItem(type);
        tempByte = bagItemTypes[found];
        bagItemTypes[found] = BagStore.bagItemTypes[position];
        BagStore.bagItemTypes[position] = tempByte;
        tempByte = BagStore.itemHp[found];
        BagStore.itemHp[found] = BagStore.itemHp[position];
        BagStore.itemHp[position] = tempByte;
        tempByte = BagStore.itemMp[found];
        BagStore.itemMp[found] = BagStore.itemMp[position];
        BagStore.itemMp[position] = tempByte;
        tempInt = BagStore.itemAttack[found];
        BagStore.itemAttack[found] = BagStore.itemAttack[position];
        BagStore.itemAttack[position] = tempInt;
        tempInt = BagStore.itemDefense[found];
        BagStore.itemDefense[found] = BagStore.itemDefense[position];
        BagStore.itemDefense[position] = tempInt;
        tempByte = BagStore.itemSpeed[found];
        BagStore.itemSpeed[found] = BagStore.itemSpeed[position];
        BagStore.itemSpeed[position] = tempByte;
        tempInt = BagStore.itemHit[found];
        BagStore.itemHit[found] = BagStore.itemHit[position];
        BagStore.itemHit[position] = tempInt;
        tempByte = BagStore.itemCrit[found];
        BagStore.itemCrit[found] = BagStore.itemCrit[position];
        BagStore.itemCrit[position] = tempByte;
        tempByte = BagStore.itemQuality[found];
        BagStore.itemQuality[found] = BagStore.itemQuality[position];
        BagStore.itemQuality[position] = tempByte;
        tempInt = BagStore.itemIdentified[found] ? 1 : 0;
        BagStore.itemIdentified[found] = BagStore.itemIdentified[position];
        BagStore.itemIdentified[position] = tempInt > 0;
    }

    /**
     * Unlike addItem, this check applies only the cap of 100, not the 10-entry limit. For types
     * outside 1 to 3, count is ignored.
     */
    public static boolean canIncrease(byte type, int count) {
        boolean v = true;
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            v = false;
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
        if (v && bagSize == 100) {
            return false;
        }
        return true;
    }

    public static boolean addCount(byte type, int count) {
        boolean v = true;
        for (int i = 0; i < bagSize; ++i) {
            if (bagItemTypes[i] != type) continue;
            v = false;
            break;
        }
        // The stack cap is checked before any entry is added, so a failure leaves the bag
        // unchanged. For example, a count of 95 plus 5 gives 100, which is over 99, so the result
        // is false.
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
        // A new entry is added only when none of this type exists yet.
        if (v && !BagStore.addItem(type)) {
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

    public static void reduceCount(byte type, int count) {
        // The entry is removed when count reaches the current stack or is 99 or more. For example,
        // a stack of 10 reduced by 10 loses its entry, while reducing it by 3 leaves 7. Only the
        // first matching entry is removed.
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
                    hpPotionCount = (byte)0;
                }
                break;
            }
            case 2: {
                mpPotionCount = (byte)(mpPotionCount - count);
                if (mpPotionCount < 0) {
                    mpPotionCount = (byte)0;
                }
                break;
            }
            case 3: {
                talismanCount = (byte)(talismanCount - count);
                if (talismanCount < 0) {
                    talismanCount = (byte)0;
                }
            }
        }
    }

    public static byte pickupState = (byte)1;
    private static boolean forceRemove = false;
}
