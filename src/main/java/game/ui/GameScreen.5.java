package game.ui;

import app.audio.Display;
import game.Hero;
import game.ItemCatalog;
import game.ItemSlots;
import game.MaterialCatalog;
import game.BagStore;
import game.ShoeCatalog;
import game.GearSets;
import game.Sprite;
import game.EquipSets;
import game.SkillTables;
import game.SpellBook;
import game.WeaponSlots;

// Menu detail pages: spells, magic treasures, equipped gear and bag items, with their icons,
// info text panels and list selection.
public final class GameScreen {
    public static Hero player;
    private byte[] buffer;
    private byte[] indexList;

    public int index;
    private int commandIndex;
    public byte candidateCount = 0;
    private int candidateIndex;
    private boolean dirty;
    boolean busy2;

    public static int counter;
    public static int frameCounter;
    private int lastIndex;

    private Sprite sprite;

    private int iconId;
    private int levelValue;

    private int[] keyCodes = { 9, 10, 2, 3, 4 };

    private String categoryNames = "道具衣服武器饰品鞋子";

    public static boolean soundOn;

    private final int baseIndex;
    private int equipSlot;

    private byte bonusPhase;
    private static String[] descriptionLines = null;
    private static String infoText = null;
    private static String titleText = null;
    private static String subtitleText = null;
    private static int dialogWidth;
    private static int dialogHeight;

    /**
     * An equipped slot below 0 means no spell, and only a placeholder line is built.
     */
    private void buildSkillInfo() {
        infoText = null;
        if ( SpellBook.equippedSlots[index] < 0 ) {
            appendInfo("没有法术");
        } else {
            appendInfo(SpellBook.skillTypes[SpellBook.equippedSlots[index]]);
            appendInfo(SpellBook.skillDescriptions[SpellBook.equippedSlots[index]]);
            appendInfo("法术伤害  " + SpellBook.priorities[SpellBook.equippedSlots[index]] + "级");
            appendInfo("法值消耗  " + SpellBook.cooldowns[SpellBook.equippedSlots[index]]);
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }

    private static void drawItemIcon (int id, int x, int y, boolean enabled) {
        Display.graphics.drawImage(GameScreen2.spriteSi.getShadedFrame(id + 0, enabled ? (byte) -1 : (byte) 127), x, y, 20);
    }

    private void drawSkillPage() {
        drawMainTab(4);
        drawListCursor(index);

        int unitSize = Display.unitSize;
        // Right-aligns the number at x 230 with one spare unit: 12 points with unitSize 12 gives
        // 230 - 24 - 12 = 194.
        drawOutlinedText(Display.graphics, player.skillPoints+"", 230 - countDigits(player.skillPoints) * unitSize - unitSize, 30, 20, 3158064, 16045733);
        // Sits left of the number by the icon width plus two units, and animates only while points
        // remain.
        drawAnimatedIcon(230 - countDigits(player.skillPoints) * unitSize
                - GameScreen2.spriteFp.getFrame(15).getWidth() - (unitSize << 1), 27,
                player.skillPoints > 0);

        int i;
        int j1;
        int yIdx;
        if ( SpellBook.slotCount > 0 ) {
            // Starts at the first row of the cursor's page of five: index 7 shows rows 5-9, with
            // row 7 at y 53 + 2 * 45 = 143.
            for (i = index / 5 * 5; 
                        i < index / 5 * 5 + 5 && i < SpellBook.equippedSlots.length; 
                        i++) {
                if ( SpellBook.equippedSlots[i] >= 0 ) {
                    yIdx = 53 + i % 5 * 45;
                    drawItemIcon(SpellBook.equippedSlots[i], 11, yIdx, true);
                }
            }
        }
        // These fixed frames appear on the first page only, at the y of rows 0-2.
        if ( index / 5 < 1 ) {
            for (j1 = 0; j1 < 3; j1++) {
                switch (j1) {
                case 0:
                    drawIconSlot(GameScreen2.spriteUi.getFrame(9), 42, 11, 53, 16045733);
                    break;
                case 1:
                    drawIconSlot(GameScreen2.spriteUi.getFrame(9), 48, 11, 98, 16045733);
                    break;
                default:
                    drawIconSlot(GameScreen2.spriteUi.getFrame(9), 35, 11, 143, 16045733);
                }
            }
        }

        if (SpellBook.equippedSlots[index] >= 0) {
            drawOutlinedText(Display.graphics, SpellBook.skillNames[SpellBook.equippedSlots[index]], 135, 54, 17,
                    16045733, 4796426);
        }

        // descriptionLines must already be built, because the static starts out null.
        for (int k1 = 0; k1 < descriptionLines.length; k1++) {
            drawColoredText(descriptionLines[k1], 55, 73 + k1 * 19, 20, 16045733);
        }
    }

    private void drawEquipPage() {
        drawMainTab(3);
        drawListCursor(index);
        // The length check stops a partly filled last page from reading past the set tables.
        for (int i = index / 5 * 5; i < index / 5 * 5 + 5; i++) {
            if (i < GearSets.setNames.length) {
                int y = 53 + i % 5 * 45;
                boolean activated = GearSets.isSlotActive((byte) i);
                byte size = 11;
                Display.graphics.drawImage(GameScreen2.spriteIc.getShadedFrame(GearSets.setBonus[i], 
                        activated ? (byte) -1 : (byte) 127), size, y, 20);
            }
        }

        drawOutlinedText(Display.graphics, GearSets.setNames[index], 135, 54, 17, 16045733, 4796426);
        drawColoredText("法宝", 55, 73, 20, 16045733);

        for (int i = 0; i < descriptionLines.length; i++) {
            drawColoredText(descriptionLines[i], 55, 92 + i * 19, 20, 16045733);
        }

        if (GearSets.isSlotActive((byte) index)) {
            drawColoredText("状态", 55, 258, 20, 16045733);
            // The box starts 2.5 units right of the label and is 3 units wide; the text inside
            // starts at 3 units.
            drawRoundBox(55 + Display.unitSize * 5 / 2, 254, Display.unitSize * 3, Display.unitSize + 4, 5,
                    16756540, 9060108);
            drawColoredText(GearSets.isSlotEquipped((byte) index) ? "开启" : "关闭", 55 + Display.unitSize * 3, 258,
                    20, 16773120);
        } else {
            drawColoredText("未获得", 55, 258, 20, 16045733);
        }
    }

    private void showDescription(int i) {
        infoText = null;
        appendInfo(GearSets.setDescriptions[i]);
        descriptionLines = wrapText(infoText, '|', 160);
    }

    /**
     * Five fixed equipment rows. Empty ones show placeholder frame 21 + row, nudged to x 14 and 4
     * pixels lower.
     */
    private void drawTeamPage() {
        drawMainTab(2);
        drawListCursor(index);
        for (int i = 0; i < 5; i++) {
            if (BagStore.equipUsed[i]) {
                drawSkillIcon(BagStore.equipKind[i], BagStore.equipLuck[i], 11, 53 + i * 45, true, true);
            } else {
                int y = 57 + i * 45;
                byte size = 14;
                Display.graphics.drawImage(GameScreen2.spriteIc.getFrame((byte) i + 21), size, y, 20);
            }
        }

        int i = index;
        if (BagStore.equipUsed[i]) {
            // dialogHeight goes in the first colour position and dialogWidth in the second, the
            // order the fixed-colour calls use.
            drawOutlinedText(Display.graphics, titleText, 135, 54, 17, dialogHeight, dialogWidth);
            drawColoredText(subtitleText, 55, 73, 20, 16045733);

            for (int j = 0; j < descriptionLines.length; j++) {
                drawColoredText(descriptionLines[j], 55, 92 + j * 19, 20, 16045733);
            }
        } else {
            // An empty slot has no title, so its text is centred at x 135 instead of starting at
            // 55.
            for (int j = 0; j < descriptionLines.length; j++) {
                drawColoredText(descriptionLines[j], 135, 92 + j * 19, 17, 16045733);
            }
        }
    }

    /**
     * Kinds 1-7 use catalogue icons, and 1-3 also show a stack count. Kinds 11-14 pick an icon
     * from luck, and kinds from 21 map to materials. With noCount false nothing is drawn while the
     * bag is empty.
     */
    private void drawSkillIcon(byte kind, int luck, int x, int y, boolean visible, boolean noCount) {
        if (BagStore.bagSize <= 0 && !noCount) {
            return;
        }
        if (kind <= 0) {
            return;
        }
        iconId = -1;
        levelValue = -1;
        if (kind <= 7) {
            iconId = ItemCatalog.itemImageIds[kind - 1];
            switch (kind) {
            case 1:
                levelValue = BagStore.categoryCount1;
                break;
            case 2:
                levelValue = BagStore.categoryCount2;
                break;
            case 3:
                levelValue = BagStore.categoryCount3;
                break;
            default:
                break;
            }
        } else if (kind <= 14) {
            switch (kind) {
            case 11:
                iconId = 30;
                break;
            case 12:
                iconId = (luck > 7) ? 33 : 32;
                break;
            case 13:
                iconId = 31;
                break;
            case 14:
                // Four luck values share a frame: luck 0-3 gives 26, 4-7 gives 27, 8-11 gives 28,
                // and anything from 12 is capped at 29.
                iconId = 26 + luck / 4;
                if (iconId > 29) {
                    iconId = 29;
                }
                break;
            default:
                break;
            }
        } else if (kind <= 26) {
            // Kind 21 maps to materialKinds entry 0.
            iconId = MaterialCatalog.materialKinds[kind - 21];
        }

        Display.graphics.drawImage(GameScreen2.spriteIc.getFrame(iconId), 11, y, 20);
        if (levelValue > 0) {
            // Stack count drawn with the 12-glyph digit strip
            int w = GameScreen2.spriteUi.getFrame(9).getWidth() / 12;
            int height = GameScreen2.spriteUi.getFrame(9).getHeight();
            drawDigitStrip(GameScreen2.spriteUi.getFrame(9), levelValue, 11, y, w, height, w + 1, 16777215);
        }
    }

    /**
     * Joins lines with '|', which wrapText splits on. Callers reset infoText to null before
     * starting a new text.
     */
    private static void appendInfo( String s ) {
        if ( infoText == null ) {
            infoText = s;
        } else {
            infoText = infoText + "|" + s;
        }
    }

    private void buildEquipInfo(int slot) {
        if (BagStore.equipUsed[slot]) {
            infoText = null;
            if (BagStore.equipKind[slot] >= 5 && BagStore.equipKind[slot] <= 7) {
                titleText = ItemCatalog.itemNames[BagStore.equipKind[slot] - 1];
                subtitleText = ItemCatalog.itemTypes[BagStore.equipKind[slot] - 1];
                appendInfo(ItemCatalog.itemEffects[BagStore.equipKind[slot] - 1]);
                appendInfo(ItemCatalog.itemNotes[BagStore.equipKind[slot] - 1]);
            }
            else if ( BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 ) {
                switch (BagStore.equipKind[slot]) {
                case 11:
                    titleText = WeaponSlots.weaponNames[BagStore.equipLuck[slot]];
                    break;
                case 12:
                    titleText = EquipSets.names[BagStore.equipLuck[slot]];
                    break;
                case 13:
                    titleText = ShoeCatalog.shoeNames[BagStore.equipLuck[slot]];
                    break;
                case 14:
                    titleText = ItemSlots.itemNames[BagStore.equipLuck[slot]];
                }
                // Every four luck values form one level: luck 9 gives 9 / 4 + 1 = 3.
                int level = BagStore.equipLuck[slot] / 4 + 1;
                subtitleText = level + "级装备";
                switch (BagStore.equipKind[slot]) {
                case 11:
                    appendInfo("攻+" + BagStore.equipHp[slot]);
                    break;
                case 12:
                    appendInfo("防+" + BagStore.equipHp[slot]);
                    break;
                case 13:
                    appendInfo("敏捷+" + BagStore.equipHp[slot]);
                    break;
                case 14:
                    appendInfo("法+" + BagStore.equipHp[slot]);
                }
                // equipElement is the bonus amount and equipLevel picks the stat. Other equipLevel
                // values add no line.
                if (BagStore.equipElement[slot] > 0) {
                    switch (BagStore.equipLevel[slot]) {
                    case 1:
                        appendInfo("力量+" + BagStore.equipElement[slot]);
                        break;
                    case 2:
                        appendInfo("体质+" + BagStore.equipElement[slot]);
                        break;
                    case 3:
                        appendInfo("精神+" + BagStore.equipElement[slot]);
                        break;
                    }
                }
                // Effect id 0 means none. The amount is shown only when it is positive.
                if (BagStore.equipAttack[slot] != 0) {
                    appendInfo(SkillTables.effectNames[BagStore.equipAttack[slot]]
                            + (BagStore.equipMp[slot] > 0 ? (BagStore.equipMp[slot] + "") : "")
                            + SkillTables.effectUnits[BagStore.equipAttack[slot]]);
                }
                if (BagStore.equipSpeed[slot] != 0) {
                    appendInfo(SkillTables.attributeNames[BagStore.equipSpeed[slot]]
                            + (BagStore.equipDefense[slot] > 0 ? (BagStore.equipDefense[slot] + "") : "")
                            + SkillTables.attributeUnits[BagStore.equipSpeed[slot]]);
                }
            }
            // Title colours follow the equipment grade
            if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    (BagStore.equipLuck[slot] > 14 || BagStore.equipLuck[slot] % 4 == 3)) {
                dialogWidth = 3407964;
                dialogHeight = 13867775;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    BagStore.equipLuck[slot] % 4 == 2) {
                dialogWidth = 6044929;
                dialogHeight = 16770048;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14 &&
                    BagStore.equipLuck[slot] % 4 == 1) {
                dialogWidth = 1521152;
                dialogHeight = 9174832;
            } else if (BagStore.equipKind[slot] >= 11 && BagStore.equipKind[slot] <= 14) {
                dialogWidth = 0;
                dialogHeight = 16777215;
            } else {
                dialogWidth = 4796426;
                dialogHeight = 14532493;
            }
            descriptionLines = wrapText(infoText, '|', 160);
        } else {
            infoText = null;
            appendInfo("未装备");
            descriptionLines = wrapText(infoText, '|', 160);
        }
    }

    /**
     * For equipSlot 1-4 only every fourth table entry is read, the lowest grade of level index +
     * 1: index 2 reads entry 8 and shows level 3.
     */
    private void buildSlotInfo() {
        infoText = null;
        switch (equipSlot) {
        case 0:
            titleText = ItemCatalog.itemNames[index];
            subtitleText = ItemCatalog.itemTypes[index];
            appendInfo(ItemCatalog.itemEffects[index]);
            appendInfo(ItemCatalog.itemNotes[index]);
            break;
        case 1:
            titleText = EquipSets.names[4 * index];
            appendInfo("防+" + EquipSets.defenses[4 * index]);
            break;
        case 2:
            titleText = WeaponSlots.weaponNames[4 * index];
            appendInfo("攻+" + WeaponSlots.weaponCooldowns[4 * index]);
            break;
        case 3:
            titleText = ItemSlots.itemNames[4 * index];
            appendInfo("法+" + ItemSlots.itemCooldowns[4 * index]);
            break;
        case 4:
            titleText = ShoeCatalog.shoeNames[4 * index];
            appendInfo("敏捷+" + ShoeCatalog.shoeDefenses[4 * index]);
        }
        if ( equipSlot == 0 ) {
            dialogWidth = 4796426;
            dialogHeight = 14532493;
        } else {
            dialogWidth = 0;
            dialogHeight = 16777215;
            subtitleText = (index + 1) + "级装备";
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }



    /**
     * Returns without touching the title, subtitle or lines for a negative slot, an empty bag or a
     * non-positive type, so the previous text stays.
     */
    private void buildItemInfo(byte bagSlot) {
        if (bagSlot < 0) {
            return;
        }
        if (BagStore.bagSize <= 0) {
            return;
        }
        if (BagStore.bagItemTypes[bagSlot] <= 0) {
            return;
        }

        infoText = null;
        if (BagStore.bagItemTypes[bagSlot] > 0 && BagStore.bagItemTypes[bagSlot] <= 7) {
            titleText = ItemCatalog.itemNames[BagStore.bagItemTypes[bagSlot] - 1];
            subtitleText = ItemCatalog.itemTypes[BagStore.bagItemTypes[bagSlot] - 1];
            appendInfo(ItemCatalog.itemEffects[BagStore.bagItemTypes[bagSlot] - 1]);
            appendInfo(ItemCatalog.itemNotes[BagStore.bagItemTypes[bagSlot] - 1]);
        }
        else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14) {
            switch (BagStore.bagItemTypes[bagSlot]) {
            case 11:
                titleText = WeaponSlots.weaponNames[BagStore.itemQuality[bagSlot]];
                break;
            case 12:
                titleText = EquipSets.names[BagStore.itemQuality[bagSlot]];
                break;
            case 13:
                titleText = ShoeCatalog.shoeNames[BagStore.itemQuality[bagSlot]];
                break;
            case 14:
                titleText = ItemSlots.itemNames[BagStore.itemQuality[bagSlot]];
            }
            int level = BagStore.itemQuality[bagSlot] / 4 + 1;
            subtitleText = level + "级装备";
            // Unidentified equipment shows its level but no stats.
            if (!BagStore.itemNew[bagSlot]) {
                appendInfo("未鉴定");
            } else {
                switch (BagStore.bagItemTypes[bagSlot]) {
                case 11:
                    appendInfo("攻+" + BagStore.itemAttack[bagSlot]);
                    break;
                case 12:
                    appendInfo("防+" + BagStore.itemAttack[bagSlot]);
                    break;
                case 13:
                    appendInfo("敏捷+" + BagStore.itemAttack[bagSlot]);
                    break;
                case 14:
                    appendInfo("法+" + BagStore.itemAttack[bagSlot]);
                }
                // itemMp is the bonus amount and itemHp picks the stat. Other itemHp values add no
                // line.
                if (BagStore.itemMp[bagSlot] > 0) {
                    switch (BagStore.itemHp[bagSlot]) {
                    case 1:
                        appendInfo("力量+" + BagStore.itemMp[bagSlot]);
                        break;
                    case 2:
                        appendInfo("体质+" + BagStore.itemMp[bagSlot]);
                        break;
                    case 3:
                        appendInfo("精神+" + BagStore.itemMp[bagSlot]);
                    }
                }
                if (BagStore.itemSpeed[bagSlot] != 0) {
                    appendInfo(SkillTables.effectNames[BagStore.itemSpeed[bagSlot]]
                            + (BagStore.itemEffectValue[bagSlot] > 0 ?
                                    (BagStore.itemEffectValue[bagSlot] + "") : "")
                            + SkillTables.effectUnits[BagStore.itemSpeed[bagSlot]]);
                }
                if (BagStore.itemHit[bagSlot] != 0) {
                    appendInfo(SkillTables.attributeNames[BagStore.itemHit[bagSlot]]
                            + (BagStore.itemCrit[bagSlot] > 0 ?
                                    (BagStore.itemCrit[bagSlot] + "") : "")
                            + SkillTables.attributeUnits[BagStore.itemHit[bagSlot]]);
                }
            }
        } else {
            titleText = MaterialCatalog.materialNames[BagStore.bagItemTypes[bagSlot] - 21];
            subtitleText = "任务类";
            appendInfo(MaterialCatalog.materialDescriptions[BagStore.bagItemTypes[bagSlot] - 21]);
        }

        // Title colours follow the equipment grade
        if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                (BagStore.itemQuality[bagSlot] > 14 || BagStore.itemQuality[bagSlot] % 4 == 3)) {
            dialogWidth = 3407964;
            dialogHeight = 13867775;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                BagStore.itemQuality[bagSlot] % 4 == 2) {
            dialogWidth = 6044929;
            dialogHeight = 16770048;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14 &&
                BagStore.itemQuality[bagSlot] % 4 == 1) {
            dialogWidth = 1521152;
            dialogHeight = 9174832;
        } else if (BagStore.bagItemTypes[bagSlot] >= 11 && BagStore.bagItemTypes[bagSlot] <= 14) {
            dialogWidth = 0;
            dialogHeight = 16777215;
        } else {
            dialogWidth = 4796426;
            dialogHeight = 14532493;
        }
        descriptionLines = wrapText(infoText, '|', 160);
    }

    /**
     * Uses the same guards as buildItemInfo, so it draws only what that method built for the same
     * slot.
     */
    private static void drawItemInfo(byte bagSlot) {
        if (bagSlot < 0) {
            return;
        }
        if (BagStore.bagSize <= 0) {
            return;
        }
        if (BagStore.bagItemTypes[bagSlot] <= 0) {
            return;
        }
        drawOutlinedText(Display.graphics, titleText, 135, 54, 17, dialogHeight, dialogWidth);
        drawColoredText(subtitleText, 55, 73, 20, 16045733);
        for (int i = 0; i < descriptionLines.length; i++) {
            drawColoredText(descriptionLines[i], 55, 92 + i * 19, 20, 16045733);
        }
    }

    /**
     * -1 marks an unused candidate entry.
     */
    private void clearSelection() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = -1;
        }

        candidateCount = 0;
    }

    /**
     * Tab to type code: 0 gives 11, 1 gives 12, 2 gives 14, 3 gives 13, 4 gives 5. Tab 4 collects
     * every type 5-7 whether identified or not. The others need an exact type match and itemNew
     * set. buffer must hold at least bagSize entries.
     */
    public final void filterByType(int tab) {
        clearSelection();
        int typeCode = -1;
        switch (tab) {
        case 0:
            typeCode = 11;
            break;
        case 1:
            typeCode = 12;
            break;
        case 2:
            typeCode = 14;
            break;
        case 3:
            typeCode = 13;
            break;
        case 4:
            typeCode = 5;
        }

        for (int i = 0; i < BagStore.bagSize; i++) {
            if (typeCode >= 5 && typeCode <= 7) {
                if (BagStore.bagItemTypes[i] >= 5 && BagStore.bagItemTypes[i] <= 7) {
                    // Slot numbers are stored as bytes, so they stay correct only up to 127.
                    buffer[candidateCount] = (byte) i;
                    candidateCount++;
                }
            } else if (BagStore.itemNew[i] && typeCode == BagStore.bagItemTypes[i]) {
                buffer[candidateCount] = (byte) i;
                candidateCount++;
            }
        }
    }

    private void drawItemList() {
        for (int i = candidateIndex / 5 * 5; i < candidateIndex / 5 * 5 + 5; i++) {
            if (i < candidateCount) {
                int y = 53 + i % 5 * 45;
                drawSkillIcon(BagStore.bagItemTypes[buffer[i]], BagStore.itemQuality[buffer[i]], 11, y, true, false);
            }
        }

        // With no candidates this entry is -1, and drawItemInfo then draws nothing.
        drawItemInfo(buffer[candidateIndex]);
    }

    private void scrollUp() {
        drawAppraiseCost(true);
        drawItemList();
    }

    private void refreshWithGold() {
        drawAppraiseCost(false);
        drawItemList();
        drawNumberBadge(player.gold, 230 - countDigits(player.gold) * baseIndex - 14, 30);
    }

    private void drawScrolledList() {
        for (int i = commandIndex / 5 * 5; i < commandIndex / 5 * 5 + 5; i++) {
            // The lower bound keeps a negative commandIndex off the buffer.
            if (i < candidateCount && i >= 0) {
                int y = 53 + i % 5 * 45;
                drawSkillIcon(BagStore.bagItemTypes[buffer[i]], BagStore.itemQuality[buffer[i]], 11, y, true, false);
            }
        }

        drawItemInfo(buffer[commandIndex]);
    }

    private void drawListPage() {
        drawMainTab(1);
        drawListCursor(index);
        // Page number from the cursor: index 12 shows page 3.
        drawOutlinedText(Display.graphics, "第" + (index / 5 + 1) + "页", 46 + ((Display.unitSize + 2) << 1), 28, 20, 15916703, 4728856);

        for (int i = index / 5 * 5; i < index / 5 * 5 + 5; i++) {
            int y = 53 + i % 5 * 45;
            // No bagSize check here, so bagItemTypes and itemQuality must have entries for all
            // five rows of the page.
            drawSkillIcon(BagStore.bagItemTypes[i], BagStore.itemQuality[i], 11, y, true, false);
        }

        drawItemInfo((byte) index);
    }

    /**
     * Must run before buildIndexList whenever bagSize changes, since the rebuild can write up to
     * bagSize entries.
     */
    public final void initIndexList() {
        indexList = null;
        indexList = new byte[BagStore.bagSize];
        for (int i = 0; i < indexList.length; i++) {
            indexList[i] = -1;
        }
        bonusPhase = 0;
    }

    /**
     * Lists the bag slots that can be sold: types 1-3 and equipment types 11-14. Type 14 with
     * quality 2 is kept out while flag 9 is 0. Only the first bonusPhase entries are valid; later
     * ones may hold slots from an earlier build.
     */
    public final void buildIndexList() {
        bonusPhase = 0;
        for (int i = 0; i < BagStore.bagSize; i++) {
            if (BagStore.bagItemTypes[i] == 14 && BagStore.itemQuality[i] == 2 && GameScreen2.getFlag(9) == 0) {
                continue;
            }

            if ((BagStore.bagItemTypes[i] >= 1 && BagStore.bagItemTypes[i] <= 3) ||
                    (BagStore.bagItemTypes[i] >= 11 && BagStore.bagItemTypes[i] <= 14)) {
                indexList[bonusPhase] = (byte) i;
                bonusPhase++;
            }
        }
    }

    /**
     * Sells the listed entry at list position index; this parameter hides the field, which is left
     * for clampAndShow. Types 1-3 pay half the catalogue price per unit, halved before
     * multiplying: price 25 and i 3 give 12 * 3 = 36. Equipment pays levelExperience for its
     * quality, ignores i and frees its bag slot.
     */
    public final void useItem(int index, int i) {
        if (BagStore.bagItemTypes[indexList[index]] >= 1 && BagStore.bagItemTypes[indexList[index]] <= 3) {
            player.gold += ItemCatalog.itemPrices[BagStore.bagItemTypes[indexList[index]] - 1] / 2 * i;
            BagStore.addCount(BagStore.bagItemTypes[indexList[index]], i);
        } else {
            player.gold += SkillTables.levelExperience[BagStore.itemQuality[indexList[index]]];
            BagStore.removeSlot((int) indexList[index]);
        }

        // The list is rebuilt before clamping because removing a slot or changing a count can
        // shrink it, leaving the selection past its end.
        buildIndexList();
        clampAndShow();
    }

    private void clampAndShow() {
        // With no entries left, the cursor and the info text stay as they were.
        if (bonusPhase <= 0) {
            return;
        }
        // Pulls the cursor back onto the last entry, e.g. bonusPhase 4 with index 4 gives index 3.
        if (index > bonusPhase - 1 && bonusPhase > 0) {
            index = bonusPhase - 1;
        }

        buildItemInfo(indexList[index]);
    }

}
