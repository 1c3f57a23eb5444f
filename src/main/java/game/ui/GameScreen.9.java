package game.ui;

import app.audio.Display;
import game.BagStore;
import game.Hero;
import game.IconSlot;
import game.ItemCatalog;
import game.SkillTables;
import game.SpellBook;
import game.Sprite;
import game.Switches;
import game.Tables;
import game.Unit;
import calrevo.ScriptRunner;

/**
 * Screen-state controller driven by the static chapter value, with the player, dialog and flags
 * shared through static fields. Most states read Display.keyCode, and each negative key code is
 * paired with a digit key code so that both trigger the same action.
 */
public final class GameScreen {

    public static int chapter;
    private int cursor = -1;
    private int animFrame;
    public static GameScreen2 dialog;
    public static Hero player;
    private int cooldown;
    private int pendingAction;
    public int index;
    private static boolean cameraDirty;
    private boolean dirty;
    public static int counter;
    private Sprite itemSlot;
    private int[] keyCodes = {9, 10, 2, 3, 4};
    private String categoryNames = "道具衣服武器饰品鞋子";
    private int equipSlot;
    private static String[] descriptionLines = null;
    private byte[] buffer;
    public byte candidateCount = 0;
    private int candidateIndex;
    private byte[] indexList;
    private byte bonusPhase;
    private int commandIndex;
    private final int baseIndex;
    private int charmCount;
    private int[] statBonus = new int[4];
    private int leftFlashTimer;
    private int armorLevel;
    private int[] slots = new int[3];
    private int animFrame3;
    public int blinkTimer;
    private String heroName;
    private byte comboLevel;
    private int hitCount;
    private int comboCount;
    private int introTicks;
    private boolean busy;
    private int animFrame2 = 0;
    private static int cursorY;
    public static boolean soundOn;
    public static int frameCounter;
    /**
     * Each value here must match a case label in the confirm switch of states 57-61, or that
     * button does nothing.
     */
    private final int[] buttonSizes = {6, 24, 0, 34, 13};
    private int keyRepeat;
    private boolean inShop;
    public static boolean debugMode;
    public boolean actionQueued = false;
    boolean busy2;
    public static boolean showHelp = false;
    public static boolean showMenu = false;
    public static boolean bossDefeated2 = false;
    public static boolean chestOpened = false;
    public static boolean doorOpened = false;
    public static boolean bossDefeated3 = false;
    public static boolean attrReassignUnlocked = false;

    // Routes the current key input to the handler of the active screen state.
    public final void handleInput() {
        switch(chapter) {
        case 1:
            // While flag 13 is positive, every key except -7 is swallowed, and -7 only shows
            // effect 123.
            if(GameScreen2.getFlag(13) > 0) {
                if(Display.keyCode == -7)
                    showEffect(123, true);
                return;
            }
            // Flag 6, a queued action, or player state 4 block every key in this state, including
            // the pending-key switch below.
            if(GameScreen2.getFlag(6) <= 0 && !actionQueued && player.state != 4) {
                switch(Display.keyCode) {
                case -7:
                    if(ScriptRunner.flags[2] != 1 && GameScreen2.getFlag(13) != 1) {
                        cursorY = 0;
                        requestState(70);
                    }
                    return;

                case -6:
                    if(ScriptRunner.flags[2] == 1)
                        return;
                    requestState(4);
                    Display.showLabel(GameScreen2.labelOk, false);
                    break;

                case -5:
                case 53:
                    if(player.invulnerable || player.moveBusy == 1 || player.actionBusy == 1)
                        return;
                    // findAdjacentObstacle must return a non-negative index before it is used to
                    // read animationIds. An obstacle with a negative animation id falls through to
                    // the item pickup.
                    if(player.findAdjacentObstacle() >= 0 && Unit.animationIds[player.findAdjacentObstacle()] >= 0) {
                        showEffect(Unit.animationIds[player.findAdjacentObstacle()], true);
                        return;
                    }
                    // busy2 is cleared on every interaction, so it stays set only after a level-1
                    // pickup whose value is 0.
                    busy2 = false;
                    int panelIndex;
                    boolean found;
                    if((panelIndex = player.findNearbyItem()) >= 0) {
                        // 999 is handled apart from panel indices. It opens state 11 with
                        // bagFormat 5 instead of granting a slot reward.
                        if(panelIndex == 999) {
                            BagStore.bagFormat = 5;
                            requestState(11);
                        } else {
                            // The slot is marked active and its parent flag set to 1 before the
                            // reward is granted, whatever its level. A negative parent index sets
                            // no flag.
                            IconSlot.slotActive[GameScreen2.panelList[panelIndex].slotIndex] = true;
                            if(IconSlot.slotParents[GameScreen2.panelList[panelIndex].slotIndex] >= 0)
                                GameScreen2.setFlag(IconSlot.slotParents[GameScreen2.panelList[panelIndex].slotIndex], 1);
                            // slotLevels chooses the reward kind. Levels 2-5 map to onReward codes
                            // 14, 13, 11 and 12, and levels 7-9 map to counts 1-3. The byte casts
                            // wrap any value above 127 to a negative number.
                            switch(IconSlot.slotLevels[GameScreen2.panelList[panelIndex].slotIndex]) {
                            case 1:
                                notifyObtainedItem((byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                switch(IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]) {
                                case 0:
                                    busy2 = true;
                                    Unit.setTopEffect(3, (byte)3);
                                    break;
                                }
                                break;

                            case 2:
                                onReward((byte)14, (byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex], true);
                                break;

                            case 3:
                                onReward((byte)13, (byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex], true);
                                break;

                            case 4:
                                onReward((byte)11, (byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex], true);
                                break;

                            case 5:
                                onReward((byte)12, (byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex], true);
                                break;

                            case 6:
                                notifyObtained((byte)IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                break;

                            case 7:
                                notifyObtainedWithCount((byte)1, IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                break;

                            case 8:
                                notifyObtainedWithCount((byte)2, IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                break;

                            case 9:
                                notifyObtainedWithCount((byte)3, IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                break;

                            case 10:
                                addSilver(IconSlot.slotValues[GameScreen2.panelList[panelIndex].slotIndex]);
                                break;
                            }
                        }
                        found = true;
                    } else {
                        found = false;
                    }
                    // Without a pickup or tile event the pending key is still handled below.
                    if(!found && !checkTileEvent(1))
                        break;
                    return;

                case -4:
                case 54:
                    if(isFinished())
                        return;
                    tryCommand((byte)3);
                    break;

                case -3:
                case 52:
                    if(isFinished())
                        return;
                    tryCommand((byte)2);
                    break;

                case -2:
                case 56:
                    if(isFinished())
                        return;
                    tryCommand((byte)1);
                    break;

                case -1:
                case 50:
                    if(isFinished())
                        return;
                    tryCommand((byte)0);
                    break;

                // Keys 35, 42 and 48 use equipped slots 2, 0 and 1. slots[i] is set to 2 only when
                // the item is actually used.
                case 35:
                    if(player.useItem(SpellBook.equippedSlots[2], false))
                        slots[2] = 2;
                    break;

                case 42:
                    if(player.useItem(SpellBook.equippedSlots[0], false))
                        slots[0] = 2;
                    break;

                case 48:
                    if(player.useItem(SpellBook.equippedSlots[1], false))
                        slots[1] = 2;
                    break;

                case 49:
                    if(player.useHealItem()) {
                        leftFlashTimer = 2;
                        player.showFloatingIcon((byte)1);
                    }
                    break;

                case 51:
                    if(player.useEnergyItem()) {
                        armorLevel = 2;
                        player.showFloatingIcon((byte)2);
                    }
                    break;

                case 57:
                    switch(GameScreen2.getFlag(3)) {
                    default:
                        requestState(2);
                        break;

                    // When flag 3 is 22, key 57 does not open state 2.
                    case 22:
                        break;
                    }
                    break;

                default:
                    break;
                }
                // This second switch runs only for keys that broke out of the first switch. Keys
                // whose handler returns, such as -7 or a successful interaction, skip it for this
                // call.
                switch(Display.pendingKeyCode) {
                case -5:
                case 53:
                    if(!Tables.isEnabled() || player.invulnerable)
                        break;
                    if(player.moveBusy == 1 || player.actionBusy == 1)
                        break;
                    // Fire is ignored until moveCounter reaches 6, even when every other condition
                    // passes.
                    if(player.moveCounter < 6)
                        break;
                    if(player.state == 1 || player.state == 0) {
                        player.autoAim();
                        player.setPhase((byte)2);
                        break;
                    }
                    if(player.state == 2 && !player.skipReset) {
                        // Finds the first threshold bracket that holds totalExp. Both branches
                        // break, so only that bracket is tested. skipReset is set only when
                        // Hero.stage has reached the bracket index, and a totalExp of 0 or 1 never
                        // matches.
                        for(int idx = 1; idx < Hero.levelThresholds.length; idx++)
                            if(player.totalExp >= Hero.levelThresholds[idx - 1] && player.totalExp < Hero.levelThresholds[idx] && player.totalExp > 1) {
                                if(Hero.stage >= idx) {
                                    player.skipReset = true;
                                    break;
                                }
                                break;
                            }

                    }
                    break;

                case -4:
                case 54:
                    player.act((byte)3);
                    break;

                case -3:
                case 52:
                    player.act((byte)2);
                    break;

                case -2:
                case 56:
                    player.act((byte)1);
                    break;

                case -1:
                case 50:
                    player.act((byte)0);
                    break;

                // With no direction or fire pending, any state outside 0, 2, 4 and 20-24 is
                // returned to phase 0. The listed states keep their current phase.
                default:
                    switch(player.state) {
                    case 2:
                    case 4:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        break;

                    default:
                        if(player.state != 0)
                            player.setPhase((byte)0);
                        break;
                    }
                    break;
                }
            }
            return;

        case 2:
            switch(Display.secondaryKeyCode) {
            case -7:
                requestState(1);
                break;

            default:
                // Any key, on either code, returns to state 1; only 268435455 on keyCode is
                // ignored.
                if(Display.keyCode != 268435455)
                    requestState(1);
                break;
            }
            return;

        // States 4 to 10 form a ring of pages. -4/54 moves forward (4, 5, 6, 7, 8, 9, 10, back to
        // 4) and -3/52 moves back. In state 4 these keys adjust stats instead while dirty is set.
        case 4:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                // When dirty is set, this key ends stat assignment through finishStatAssign(false)
                // and stays on the page. Otherwise it leaves for state 1.
                if(dirty) {
                    finishStatAssign(false);
                    Display.showLabel(GameScreen2.labelOk, false);
                } else {
                    requestState(1);
                    // Each exit to state 1 or 26 in the menu pages shows the country page when
                    // Tables.isEnabled() is false.
                    if(!Tables.isEnabled())
                        GameScreen2.showCountryPage();
                }
                return;

            case -4:
            case 54:
                // pendingAction (0..3) indexes statBonus. Each point moved between exp and
                // statBonus keeps their sum unchanged, and with no exp left nothing is added.
                if(dirty) {
                    int pending = pendingAction;
                    if(player.exp > 0) {
                        statBonus[pending]++;
                        player.exp--;
                    }
                } else {
                    requestState(5);
                }
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                if(dirty) {
                    int pending = pendingAction;
                    if(statBonus[pending] > 0) {
                        statBonus[pending]--;
                        player.exp++;
                    } else if(attrReassignUnlocked) {
                        switch(pending) {
                        case 0:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.firstAttribute > 3) {
                                player.firstAttribute--;
                                player.exp++;
                            }
                            break;

                        case 1:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.secondAttribute > 3) {
                                player.secondAttribute--;
                                player.exp++;
                            }
                            break;

                        case 2:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.thirdAttribute > 3) {
                                player.thirdAttribute--;
                                player.exp++;
                            }
                            break;

                        case 3:
                            if(statBonus[pending] > 3) {
                                statBonus[pending]--;
                                player.exp++;
                                break;
                            }
                            if(player.fourthAttribute > 3) {
                                player.fourthAttribute--;
                                player.exp++;
                            }
                            break;

                        default:
                            break;
                        }
                    }
                } else {
                    requestState(10);
                }
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                // While assigning, the cursor wraps over the four attributes; otherwise it wraps
                // over the three page rows.
                if(dirty)
                    pendingAction = Display.wrapIncrement(pendingAction, 4, true);
                else
                    index = Display.wrapIncrement(index, 3, true);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                if(dirty)
                    pendingAction = Display.wrapDecrement(pendingAction, 4, true);
                else
                    index = Display.wrapDecrement(index, 3, true);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            default:
                switch(index) {
                case 0:
                default:
                    break;

                case 1:
                    switch(Display.keyCode) {
                    default:
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // Only row 1 reacts to confirm. Entering assignment needs spare exp or the
                        // unlock, and always starts at attribute 0.
                        if(dirty) {
                            finishStatAssign(true);
                        } else if(player.exp > 0 || attrReassignUnlocked) {
                            pendingAction = 0;
                            dirty = true;
                        }
                        Display.showLabel(GameScreen2.labelOk, false);
                        break;
                    }
                    break;
                }
                break;
            }
            return;

        case 5:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                confirmItemSelection();
                break;

            case -4:
            case 54:
                requestState(6);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(4);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                moveSelectionUp();
                break;

            case -1:
            case 50:
                moveSelectionDown();
                break;
            }
            return;

        case 6:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                // The row's equipUsed flag decides between state 20 and state 64. In this state
                // index wraps over 5 rows.
                if(BagStore.equipUsed[index]) {
                    requestState(20);
                    Display.showLabel(GameScreen2.labelChoose, true);
                } else {
                    requestState(64);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;

            case -4:
            case 54:
                requestState(7);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(5);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, 5, true);
                buildSlotInfoFor(index);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, 5, true);
                buildSlotInfoFor(index);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;
            }
            return;

        case 7:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                // Unavailable entries ignore confirm and show no label.
                if(Switches.isAvailable((byte)index)) {
                    if(Switches.isOn((byte)index))
                        Switches.turnOff((byte)index);
                    else
                        Switches.turnOn((byte)index);
                    Display.showLabel(GameScreen2.labelOk, false);
                }
                break;

            case -4:
            case 54:
                requestState(8);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(6);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, Switches.entries.length, true);
                buildOptionInfo(index);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, Switches.entries.length, true);
                buildOptionInfo(index);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;
            }
            return;

        case 8:
            switch(Display.keyCode) {
            case -6:
            case -5:
            case 53:
                // An empty slot (-1) ignores confirm.
                if(SpellBook.equippedSlots[index] != -1) {
                    requestState(22);
                    Display.showLabel(GameScreen2.labelOk, false);
                }
                break;

            case -4:
            case 54:
                requestState(9);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(7);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                // The cursor always wraps over at least 3 rows, even when fewer than 3 slots
                // exist.
                index = Display.wrapIncrement(index, SpellBook.slotCount >= 3 ? SpellBook.slotCount : 3, true);
                buildSkillInfo();
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, SpellBook.slotCount >= 3 ? SpellBook.slotCount : 3, true);
                buildSkillInfo();
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;
            }
            return;

        case 9:
            switch(Display.keyCode) {
            case -4:
            case 54:
                requestState(10);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(8);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                // The row count for this page is held in cooldown.
                index = Display.wrapIncrement(index, cooldown, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, cooldown, true);
                break;

            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;
            }
            return;

        case 10:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                switch(index) {
                case 0:
                    // debugMode is cleared first, so it stays true only when row 0 is refused
                    // because bossDefeated2 is false. In that case the item prompt replaces the
                    // shop.
                    debugMode = false;
                    if(!bossDefeated2) {
                        debugMode = true;
                        dialog.showItemPrompt(26);
                        return;
                    }
                    inShop = true;
                    requestState(65);
                    break;

                case 1:
                    GameScreen2.queueScreen(3);
                    dialog.scrollRow = 4;
                    break;

                case 2:
                    GameScreen2.queueScreen(9);
                    dialog.scrollRow = 4;
                    break;

                case 3:
                    GameScreen2.queueScreen(2);
                    break;
                }
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -4:
            case 54:
                requestState(4);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                requestState(9);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                index = Display.wrapIncrement(index, 4, true);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                index = Display.wrapDecrement(index, 4, true);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;
            }
            return;

        case 11:
            switch(Display.keyCode) {
            case -5:
            case 53:
                GameScreen2.confirmSelection();
                break;
            }
            return;

        case 12:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 13:
            handleMove();
            return;

        case 14:
            if(GameScreen2.getFlag(6) > 0)
                return;
            switch(Display.keyCode) {
            case -7:
                requestState(13);
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -6:
            case -5:
            case 53:
                // Confirming an already-equipped skill does nothing. The other checks run in this
                // order: the prerequisite skill is learned, there is enough energy, then the skill
                // is equipped, and each outcome shows its message through state 23.
                if(!SpellBook.isEquipped((byte)getSelectedId()))
                    if(!SpellBook.isUnlocked(getSelectedId())) {
                        // The message names the linked skill, and adds the combo skill as an
                        // alternative only when comboIds is not -1.
                        GameScreen2.setMessage((new StringBuffer()).append("需习得|").append(SpellBook.skillNames[SpellBook.linkIds[getSelectedId()]]).append("|").append(SpellBook.comboIds[getSelectedId()] != -1 ? (new StringBuffer()).append("或|").append(SpellBook.skillNames[SpellBook.comboIds[getSelectedId()]]).toString() : "").toString());
                        requestState(23);
                    } else if(!SpellBook.hasEnoughEnergy((byte)getSelectedId())) {
                        GameScreen2.setMessage("修为点不足");
                        requestState(23);
                    } else {
                        GameScreen2.setMessage((new StringBuffer()).append("学会了|").append(SpellBook.skillNames[getSelectedId()]).toString());
                        SpellBook.equipSkill((byte)getSelectedId());
                        requestState(23);
                        Display.showLabel(GameScreen2.labelOk, false);
                    }
                break;
            }
            return;

        case 15:
            if(GameScreen2.getFlag(6) <= 0 && GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 16:
            switch(Display.keyCode) {
            case -7:
                // Leaving appraisal calls leaveAppraisal only when flag 9 is 0, then returns to
                // state 1 like the other pages.
                if(GameScreen2.getFlag(9) == 0)
                    leaveAppraisal();
                requestState(1);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                // With no candidates, confirm and the cursor keys do nothing, so buffer is never
                // read.
                if(candidateCount > 0) {
                    Display.showLabel(GameScreen2.labelOk, false);
                    // An item whose itemNew flag is already set is not charged. Otherwise the
                    // 2000-gold check applies whenever flag 9 is nonzero, and gold is taken only
                    // when flag 9 is positive. With flag 9 at 0, appraisal is free.
                    if(!BagStore.itemNew[buffer[candidateIndex]])
                        if(player.gold < 2000 && GameScreen2.getFlag(9) != 0) {
                            GameScreen2.setMessage("金钱不足");
                            requestState(25);
                        } else {
                            BagStore.itemNew[buffer[candidateIndex]] = true;
                            if(GameScreen2.getFlag(9) > 0)
                                player.gold -= 2000;
                            buildItemInfo(buffer[candidateIndex]);
                            GameScreen2.setMessage("鉴定成功");
                            requestState(25);
                        }
                    else {
                        GameScreen2.setMessage("不需要鉴定");
                        requestState(25);
                    }
                }
                break;

            case -2:
            case 56:
                if(candidateCount > 0) {
                    candidateIndex = Display.wrapIncrement(candidateIndex, candidateCount, true);
                    buildItemInfo(buffer[candidateIndex]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;

            case -1:
            case 50:
                if(candidateCount > 0) {
                    candidateIndex = Display.wrapDecrement(candidateIndex, candidateCount, true);
                    buildItemInfo(buffer[candidateIndex]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;
            }
            return;

        case 17:
            switch(Display.keyCode) {
            case -7:
                // On exit, category 3 is reduced by categoryCount3 minus the charms left. For
                // example, with categoryCount3 at 5 and charmCount at 3, two are removed.
                BagStore.reduceCount((byte)3, BagStore.categoryCount3 - charmCount);
                requestState(5);
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -6:
            case -5:
            case 53:
                if(candidateCount > 0) {
                    Display.showLabel(GameScreen2.labelOk, false);
                    if(!BagStore.itemNew[buffer[candidateIndex]])
                        if(charmCount > 0) {
                            BagStore.itemNew[buffer[candidateIndex]] = true;
                            charmCount--;
                            buildItemInfo(buffer[candidateIndex]);
                            GameScreen2.setMessage("鉴定成功");
                            requestState(18);
                        } else {
                            GameScreen2.setMessage((new StringBuffer()).append("没有|").append(ItemCatalog.itemNames[2]).toString());
                            requestState(18);
                        }
                    else {
                        GameScreen2.setMessage("不需要鉴定");
                        requestState(18);
                    }
                }
                break;

            case -2:
            case 56:
                if(candidateCount > 0) {
                    candidateIndex = Display.wrapIncrement(candidateIndex, candidateCount, true);
                    buildItemInfo(buffer[candidateIndex]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;

            case -1:
            case 50:
                if(candidateCount > 0) {
                    candidateIndex = Display.wrapDecrement(candidateIndex, candidateCount, true);
                    buildItemInfo(buffer[candidateIndex]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;
            }
            return;

        case 18:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 19:
            switch(Display.keyCode) {
            case -7:
                requestState(6);
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -6:
            case -5:
            case 53:
                GameScreen2.setMessage("装备成功");
                requestState(21);
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -2:
            case 56:
                commandIndex = Display.wrapIncrement(commandIndex, candidateCount, true);
                buildItemInfo(buffer[commandIndex]);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                commandIndex = Display.wrapDecrement(commandIndex, candidateCount, true);
                buildItemInfo(buffer[commandIndex]);
                Display.showLabel(GameScreen2.labelChoose, true);
                break;
            }
            return;

        case 20:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 21:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 22:
            GameScreen2.handleMenuKey(3, true);
            return;

        case 23:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 24:
            switch(Display.keyCode) {
            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                switch(GameScreen2.getFlag(8)) {
                case 0:
                    requestState(16);
                    break;

                case 1:
                    requestState(1);
                    break;
                }
                return;

            case -4:
            case -3:
            case 52:
            case 54:
                // There are two rows, so both keys toggle flag 8 between 0 and 1.
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 2, true));
                break;
            }
            return;

        case 25:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 26:
            switch(Display.keyCode) {
            default:
                break;

            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                switch(GameScreen2.getFlag(8)) {
                case 0:
                    requestState(27);
                    break;

                case 1:
                    // The index list is rebuilt before entering the use page. When bonusPhase is
                    // 0, state 67 is opened instead of the empty list.
                    initIndexList();
                    buildIndexList();
                    if(bonusPhase == 0)
                        requestState(67);
                    else
                        requestState(30);
                    break;

                case 2:
                    requestState(1);
                    break;
                }
                return;

            case -4:
            case 54:
                GameScreen2.setFlag(8, Display.wrapIncrement(GameScreen2.getFlag(8), 3, true));
                break;

            case -3:
            case 52:
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 3, true));
                break;
            }
            return;

        case 27:
            switch(Display.keyCode) {
            case -7:
                requestState(26);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                Display.showLabel(GameScreen2.labelOk, false);
                switch(equipSlot) {
                case 0:
                    // equipSlot 0 sells the three stock items. An accepted add moves to the
                    // quantity page (state 28). The "full" code differs per item (2, 3, 4) and 5
                    // means the bag is full. Any other result leaves the state at 27.
                    if(player.gold < ItemCatalog.itemPrices[index]) {
                        GameScreen2.setMessage("金额不足");
                        // This break skips the item switch, so the message is shown through state
                        // 29 below. Case 0 otherwise returns before reaching it.
                        break;
                    }
                    switch(index) {
                    case 0:
                        switch(BagStore.checkAdd((byte)1, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 2:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;

                    case 1:
                        switch(BagStore.checkAdd((byte)2, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 3:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;

                    case 2:
                        switch(BagStore.checkAdd((byte)3, 1)) {
                        case 1:
                            requestState(28);
                            break;

                        case 4:
                            GameScreen2.setMessage((new StringBuffer()).append("|").append(ItemCatalog.itemNames[index]).append("|已满").toString());
                            requestState(29);
                            break;

                        case 5:
                            GameScreen2.setMessage("|背包|已满");
                            requestState(29);
                            break;
                        }
                        break;
                    }
                    return;

                default:
                    // The price is twice the levelExperience entry at index << 2. index is 0..3
                    // here, so the entries read are 0, 4, 8 and 12. The deduction further down
                    // must use the same formula.
                    if(player.gold < 2 * SkillTables.levelExperience[index << 2]) {
                        GameScreen2.setMessage("金额不足");
                        break;
                    }
                    // The bag-full check always uses type 12, whichever equipSlot is selected, and
                    // it runs before any gold is taken.
                    if(BagStore.checkAdd((byte)12, 1) == 5) {
                        GameScreen2.setMessage("|背包|已满");
                        break;
                    }
                    // equipSlot 1-4 stores the item under types 12, 11, 14 and 13 respectively.
                    switch(equipSlot) {
                    case 1:
                        BagStore.setItemSlot((byte)12, (byte)(index << 2), true);
                        break;

                    case 2:
                        BagStore.setItemSlot((byte)11, (byte)(index << 2), true);
                        break;

                    case 3:
                        BagStore.setItemSlot((byte)14, (byte)(index << 2), true);
                        break;

                    case 4:
                        BagStore.setItemSlot((byte)13, (byte)(index << 2), true);
                        break;
                    }
                    player.gold -= 2 * SkillTables.levelExperience[index << 2];
                    GameScreen2.setMessage("购买成功");
                    break;
                }
                requestState(29);
                break;

            case -4:
            case 54:
                // index is reset on every category change because slot 0 has 3 rows and the others
                // have 4. A kept index of 3 would be out of range for slot 0.
                equipSlot = Display.wrapIncrement(equipSlot, 5, true);
                index = 0;
                buildSlotInfo();
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -3:
            case 52:
                equipSlot = Display.wrapDecrement(equipSlot, 5, true);
                index = 0;
                buildSlotInfo();
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -2:
            case 56:
                switch(equipSlot) {
                case 0:
                    index = Display.wrapIncrement(index, 3, true);
                    buildSlotInfo();
                    break;

                default:
                    index = Display.wrapIncrement(index, 4, true);
                    buildSlotInfo();
                    break;
                }
                Display.showLabel(GameScreen2.labelChoose, true);
                break;

            case -1:
            case 50:
                switch(equipSlot) {
                case 0:
                    index = Display.wrapDecrement(index, 3, true);
                    buildSlotInfo();
                    break;

                default:
                    index = Display.wrapDecrement(index, 4, true);
                    buildSlotInfo();
                    break;
                }
                Display.showLabel(GameScreen2.labelChoose, true);
                break;
            }
            return;

        case 28:
            handleQuantityInput(false);
            return;

        case 29:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 30:
            switch(Display.keyCode) {
            case -7:
                requestState(26);
                if(!Tables.isEnabled())
                    GameScreen2.showCountryPage();
                break;

            case -6:
            case -5:
            case 53:
                // bonusPhase is the number of listed items, so every key here is ignored when the
                // list is empty.
                if(bonusPhase <= 0)
                    break;
                // Bag item types 1 to 3 go to the quantity page (state 31). Any other type is used
                // once directly.
                if(BagStore.bagItemTypes[indexList[index]] < 1 || BagStore.bagItemTypes[indexList[index]] > 3) {
                    useItem(index, 1);
                } else {
                    requestState(31);
                }
                Display.showLabel(GameScreen2.labelOk, false);
                break;

            case -2:
            case 56:
                if(bonusPhase > 0) {
                    index = Display.wrapIncrement(index, bonusPhase, true);
                    buildItemInfo(indexList[index]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;

            case -1:
            case 50:
                if(bonusPhase > 0) {
                    index = Display.wrapDecrement(index, bonusPhase, true);
                    buildItemInfo(indexList[index]);
                    Display.showLabel(GameScreen2.labelChoose, true);
                }
                break;
            }
            return;

        case 31:
            handleQuantityInput(true);
            return;

        case 32:
        case 33:
        case 34:
            switch(GameScreen2.getSelectedOr(Display.keyCode)) {
            default:
                break;

            case -6:
            case -5:
            case 53:
                GameScreen2.confirmSelection();
                break;
            }
            return;

        case 35:
            // advanceLine returning true ends the text. A queued action then plays its effect
            // instead of returning to state 1.
            if(advanceLine()) {
                if(actionQueued) {
                    playEffect();
                } else {
                    requestState(1);
                }
            }
            return;

        case 36:
            // The key is ignored until keyRepeat exceeds 5, the same way a 268435455 result is
            // ignored elsewhere.
            int keyCode = keyRepeat <= 5 ? 268435455 : Display.keyCode;
            if(keyCode != 268435455 && actionQueued)
                playEffect();
            return;

        case 39:
            GameScreen2.handleMenuKey(2, false);
            return;

        case 40:
        case 41:
        case 42:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 43:
            handleChoice(108);
            return;

        case 44:
        case 45:
            handleNoticeInput();
            return;

        case 46:
            handleChoice(119);
            return;

        case 47:
            if(advanceLine())
                requestState(26);
            return;

        case 48:
            if(advanceLine())
                requestState(24);
            return;

        case 49:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 50:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 53:
            if(GameScreen2.getSelectedOr(Display.keyCode) != 268435455)
                GameScreen2.confirmSelection();
            return;

        case 54:
            handleSkipKey();
            return;

        case 55:
            requireIdle();
            return;

        case 56:
            handleSelectKey();
            return;

        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            switch(Display.keyCode) {
            default:
                break;

            case -7:
                requestState(1);
                break;

            case -6:
            case -5:
            case 53:
                // The row is 1 + (chapter - 57) + flag 8, with 5 subtracted when it passes 4.
                // Chapter is 57..61 and flag 8 is 0..3, so the sum is 1..8 and the result stays
                // within the five buttonSizes entries. For example, chapter 60 with flag 8 at 3
                // gives 7, then 2, which reads buttonSizes[2] = 0.
                switch(buttonSizes[1 + (chapter - 57) + GameScreen2.getFlag(8) <= 4 ? 1 + (chapter - 57) + GameScreen2.getFlag(8) : (1 + (chapter - 57) + GameScreen2.getFlag(8)) - 5]) {
                case 0:
                    if(GameScreen2.getFlag(105) == 0)
                        requestState(62);
                    else
                        showEffect(222, true);
                    // Each button either opens state 62 or shows an effect, depending on its own
                    // flag. Returning here skips the final break.
                    return;

                case 6:
                    if(chestOpened)
                        showEffect(219, true);
                    else
                        dialog.showItemPrompt(27);
                    return;

                case 13:
                    if(GameScreen2.getFlag(104) == 0)
                        requestState(62);
                    else
                        showEffect(221, true);
                    return;

                case 24:
                    if(GameScreen2.getFlag(1) > 13)
                        showEffect(220, true);
                    else
                        requestState(62);
                    return;

                case 34:
                    if(GameScreen2.getFlag(106) == 0)
                        requestState(62);
                    else
                        showEffect(223, true);
                    return;
                }
                break;

            case -4:
            case 54:
                GameScreen2.setFlag(8, Display.wrapIncrement(GameScreen2.getFlag(8), 4, true));
                break;

            case -3:
            case 52:
                GameScreen2.setFlag(8, Display.wrapDecrement(GameScreen2.getFlag(8), 4, true));
                break;

            case -2:
            case -1:
            case 50:
            case 56:
                // Adding 2 modulo 4 swaps between paired rows (0 and 2, 1 and 3), while the -4 and
                // -3 keys step through all four rows.
                GameScreen2.setFlag(8, (GameScreen2.getFlag(8) + 2) % 4);
                break;
            }
            return;

        case 62:
            verifyPrompt();
            return;

        case 63:
            verifyInput();
            return;

        case 64:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 65:
            handleShopInput();
            return;

        case 66:
            GameScreen2.handleMenuKey(2, false);
            return;

        case 67:
            verifyState();
            return;

        case 68:
            GameScreen2.handleMenuKey(2, true);
            return;

        case 70:
            handlePauseMenuInput();
            return;

        default:
            return;
        }
    }
}
