package game.ui;

import game.BagStore;
import game.CombatCalc;
import game.EquipSets;
import game.Hero;
import game.ItemSlots;
import game.ShoeCatalog;
import game.SpellBook;
import game.Sprite;
import game.Unit;
import game.WeaponSlots;

import app.audio.Display;
import app.audio.ScriptText;
import app.codes.TileMap;
import calrevo.ScriptLoader;

public final class GameScreen {
    private int cursor = -1;
    public static GameScreen2 dialog;
    public TileMap map;
    public static Hero player;
    public Unit[] units = new Unit[10];
    public static int bulletCount = 0;
    public int index;
    private boolean dirty;
    public static int counter;
    private int skillCursor;
    private final int baseIndex;
    private int charmCount;
    private int[] statBonus = new int[4];
    private int leftFlashTimer;
    private int armorLevel;
    private int[] slots = new int[3];
    private int animFrame3;
    public boolean fresh = true;
    public int blinkTimer;
    public boolean blinking;
    private String heroName;
    private byte comboLevel;
    private int hitCount;
    private int comboCount;
    private int comboDisplay;
    private ScriptLoader effectPlayer;
    private int blinkPhase;
    private int introTicks;
    private int shakeStep;
    private int lineIndex;
    private int groupType;
    private boolean busy;
    private int animFrame2 = 0;
    private int offset = 0;
    private byte[] chunkSizes = null;
    private String fileName = null;
    private ScriptText moveTarget;
    public static boolean soundOn;
    public static int cursorRow;
    private boolean inShop;
    public static boolean debugMode;
    public boolean actionQueued = false;
    private int pendingAction2;
    private int pendingArg;
    private String[] lines = new String[0];
    private int animFrame5;
    private int[] position = new int[2];
    boolean busy2;
    public static boolean showHelp = false;

    

    private static void verifyState() {
        // Confirms only when getSelectedOr gives something other than 268435455.
        if (GameScreen2.getSelectedOr(Display.keyCode) != 268435455) {
            GameScreen2.confirmSelection();
        }
    }

    /**
     * Back from the shop goes to state 10 and leaves the shop. Otherwise it goes to state 1.
     */
    private void handleBackKey() {
        switch (Display.keyCode) {
        case -7: 
            if (inShop) {
                requestState(10);
                inShop = false;
                return;
            }
            requestState(1);
            break;
        case -6: 
        case -5: 
        case 53: 
            // Flag 3 values 22, 38 and 39 go to state 53. All others go to 68.
            switch (GameScreen2.getFlag(3)) {
            case 22: 
            case 38: 
            case 39: 
                requestState(53);
                return;
            default:
                requestState(68);
                return;
            }
        case -1: 
        case 50: 
            cursorRow = Display.wrapPrev(cursorRow, 3, true);
            return;
        case -2: 
        case 56: 
            cursorRow = Display.wrapNext(cursorRow, 3, true);
            return;
        default: 
            break;
        }
    }

    

    private static void verifyInput() {
        if (GameScreen2.getSelectedOr(Display.keyCode) != 268435455) {
            GameScreen2.confirmSelection();
        }
    }

    

    private static void requireIdle() {
        if (Display.keyCode != 268435455) {
            GameScreen2.queueScreen(2);
        }
    }

    private void handleSkipKey() {
        switch (Display.keyCode) {
        case -6: 
        case -5: 
        case 53: 
            playEffect();
            break;
        case -3: 
        case 52: 
        case 54: 
            // Both left-side keys step flag 8 back within a range of 2.
            GameScreen2.setFlag(8, Display.wrapPrev(GameScreen2.getFlag(8), 2, true));
            return;
        case -4: 
            GameScreen2.setFlag(8, Display.wrapPrev(GameScreen2.getFlag(8), 2, true));
            return;
        default:
            
            break;
        }
    }

    /**
     * Once the dialogue ends, flag 3 picks the next state. Other values leave the state as it is.
     */
    private void handleSelectKey() {
        if (advanceLine()) {
            switch (GameScreen2.getFlag(3)) {
            case 0: 
                requestState(59);
                return;
            case 6: 
                requestState(57);
                return;
            case 13: 
                requestState(61);
                break;
            case 24: 
                requestState(58);
                return;
            case 34: 
                requestState(60);
                return;
            default:
                
                break;
            }
        }
    }
    

    private void handleAdvance() {
        if (advanceLine()) {
            playEffect();
        }
    }

    /**
     * Confirm uses flag 8: 0 plays the effect and 1 shows the effect for choice.
     */
    private void handleChoice(int choice) {
        if (pendingArg < 2) {
            return;
        }
        switch (Display.keyCode) {
        case -6: 
        case -5: 
        case 53: 
            switch (GameScreen2.getFlag(8)) {
            case 0: 
                playEffect();
                return;
            case 1: 
                showEffect(choice, true);
                return;
            default:
                
                return;
            }
        case -3: 
        case 52: 
        case 54: 
            GameScreen2.setFlag(8, Display.wrapPrev(GameScreen2.getFlag(8), 2, true));
            return;
        case -4: 
            GameScreen2.setFlag(8, Display.wrapPrev(GameScreen2.getFlag(8), 2, true));
            return;
        default:
            
            break;
        }
    }
    

    private static void verifyPrompt() {
        if (GameScreen2.getSelectedOr(Display.keyCode) != 268435455) {
            GameScreen2.confirmSelection();
        }
    }

    /**
     * In skillIndex, -1 separates groups. All keys are ignored while flag 6 is above 0.
     */
    private void handleMove() {
        if (GameScreen2.getFlag(6) > 0) {
            return;
        }
        switch (Display.keyCode) {
        case -7:
            requestState(5);
            Display.playCue(GameScreen2.labelOk, false);
            return;
        case -6:
        case -5:
        case 53:
            requestState(14);
            Display.playCue(GameScreen2.labelOk, false);
            return;
        case -4:
        case 54:
            // Right jumps to the first entry after the next -1.
            if (SpellBook.skillIndex[skillCursor] > 0) {
                for (int i = skillCursor; i < SpellBook.skillIndex.length; i++) {
                    if (SpellBook.skillIndex[i] == -1) {
                        skillCursor = i + 1;
                        break;
                    }
                }
            }
            Display.playCue(GameScreen2.labelChoose, true);
            break;
        case -3:
        case 52:
            if (SpellBook.skillIndex[skillCursor] > 0) {
                int gap = 0;
                // Left walks back and stops after a 0 or after the second -1 it meets, which is
                // the start of the previous group.
                for (int i = skillCursor; i >= 0; i--) {
                    if (SpellBook.skillIndex[i] == 0) {
                        skillCursor = i + 1;
                        break;
                    }
                    if (SpellBook.skillIndex[i] == -1) {
                        if (gap > 0) {
                            skillCursor = i + 1;
                            break;
                        }
                        gap++;
                    }
                }
            }
            Display.playCue(GameScreen2.labelChoose, true);
            return;
        case -2:
        case 56: 
            skillCursor = Display.wrapNext(skillCursor, SpellBook.skillIndex.length, true);
            // A separator is stepped over in the same direction after wrapping.
            if (SpellBook.skillIndex[skillCursor] == -1) {
                skillCursor++;
            }
            Display.playCue(GameScreen2.labelChoose, true);
            return;
        case -1:
        case 50: 
            skillCursor = Display.wrapPrev(skillCursor, SpellBook.skillIndex.length, true);
            if (SpellBook.skillIndex[skillCursor] == -1) {
                skillCursor--;
            }
            Display.playCue(GameScreen2.labelChoose, true);
            return;
        default:
            
            break;
        }
    }
    

    /**
     * An empty bag leaves index untouched.
     */
    public final void clampIndex() {
        if (index > BagStore.bagSize - 1 && BagStore.bagSize > 0) {
            index = BagStore.bagSize - 1;
        }
    }

    /**
     * Item type 0 is ignored, types below 21 go to state 12, type 21 goes to state 13, and types
     * above 21 do nothing.
     */
    public final void selectItemAction() {
        if (BagStore.bagSize == 0) {
            return;
        }
        if (BagStore.bagItemTypes[index] == 0) {
            return;
        }
        if (BagStore.bagItemTypes[index] < 21) {
            requestState(12);
            Display.playCue(GameScreen2.labelOk, false);
            return;
        }
        if (BagStore.bagItemTypes[index] == 21) {
            requestState(13);
            Display.playCue(GameScreen2.labelOk, false);
        }
    }

    

    /**
     * Wraps from 0 to 99, matching moveForward's wrap over 100 values. Values up to 99 fit the
     * byte cast.
     */
    public final void moveBackward() {
        int current = this.index;
        int one = 1;
        int hundred = 100;
        int prev = current;
        if (--prev < 0) {
            prev = 99;
        }
        this.index = prev;
        setMapType((byte) this.index);
        Display.playCue(GameScreen2.labelChoose, true);
    }

    

    public final void moveForward() {
        index = Display.wrapNext(index, 100, true);
        setMapType((byte) index);
        Display.playCue(GameScreen2.labelChoose, true);
    }
    

    private void clearDeltas() {
        for (int i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
    }

    /**
     * Max HP and MP are read before and after the stat change, so current HP and MP rise by the
     * same amount. A maximum going from 100 to 120 adds 20 HP.
     */
    private void applyDeltas(boolean commit) {
        if (commit) {
            int oldHp = CombatCalc.getMaxHp(player);
            int oldMp = CombatCalc.getMaxMp(player);
            player.strength += statBonus[0];
            player.vitality += statBonus[1];
            player.spirit += statBonus[2];
            player.agility += statBonus[3];
            player.hp += CombatCalc.getMaxHp(player) - oldHp;
            player.mp += CombatCalc.getMaxMp(player) - oldMp;
        } else {
            // Cancelled: hand the spent points back.
            for (int i = 0; i < statBonus.length; i++) {
                // Only positive bonuses are refunded as free points.
                if (statBonus[i] > 0) {
                    player.freePoints += statBonus[i];
                }
            }
        }
        // Both paths clear the pending bonuses and the dirty mark.
        clearDeltas();
        dirty = false;
    }
    

    /**
     * Returns true when the player is locked, when state or moveState is 1, when state is 5, or
     * once stateTicks reaches 20.
     */
    private static boolean isFinished() {
        if (player.locked) {
            return true;
        }
        if (player.state != 1 && player.moveState != 1) {
            if (player.state == 5) {
                return true;
            }
            if (player.stateTicks >= 20) {
                return true;
            }
            return false;
        }
        return true;
    }
    

    // Repeating the same command within four steps switches the player into state 4.
    private static void tryCommand(byte command) {
        if (player.comboStep == 0) {
            if (player.lastKey == command) {
                player.comboKey = command;
                player.comboStep++;
                return;
            }
        } else if (player.comboStep < 4 && player.comboKey == command && player.tryPush()) {
            player.enterState((byte) 4);
            player.comboStep = 0;
            return;
        }
    }
    

    /**
     * total must be above zero. value is capped at total, so a bar of width 40 with total 200 and
     * value 50 draws 10 pixels.
     */
    private static void drawBar(int x, int y, int colorA, int colorB, int total, int value, int width) {
        if (value <= 0) {
            return;
        }
        // A value of zero or below draws nothing, since the method returned above.
        int shown = value > total ? total : value;
        Display.graphics.setColor(colorA);
        Display.graphics.drawRect(x, y, width * shown / total, 1);
        Display.graphics.setColor(colorB);
        Display.graphics.drawRect(x, y + 1, width * shown / total, 1);
    }

    

    public final void loadFrom(Sprite source) {
        if (fresh) {
            heroName = source.name;
            comboLevel = source.level;
            hitCount = source.hitCount;
            comboCount = source.comboCount;
            comboDisplay = source.comboDisplay;
            blinking = true;
            fresh = false;
            blinkTimer = 0;
        }
    }

    

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    

    public static boolean withinRadius(Sprite first, Sprite second, int radius) {
        // Compares the squared distance between centres with 60 * 60, so no square root is needed.
        // The vertical centre is posY minus half the height.
        if (Math.abs(first.posX + first.width / 2 - second.posX - second.width / 2) * Math.abs(first.posX + first.width / 2 - second.posX - second.width / 2) + Math.abs(first.posY - first.height / 2 - (second.posY - second.height / 2)) * Math.abs(first.posY - first.height / 2 - (second.posY - second.height / 2)) <= 60 * 60) {
            return true;
        }
        return false;
    }

    

    public static boolean chance(int percent) {
        if (Display.randomInt(0, 99) < percent) {
            return true;
        }
        return false;
    }

    public final void flushEffect() {
        if (actionQueued) {
            GameScreen screen = this;
            effectPlayer.tick();
        }
    }


    

    /**
     * effectPlayer is created here on first use. stopEffect, playEffect and showEffect use it
     * without a null check, so this must run first.
     */
    public final void beginEffect(int unused) {
        if (effectPlayer == null) {
            effectPlayer = new ScriptLoader(this);
        }
        effectPlayer.load(0);
    }

    public final void endEffect() {
        actionQueued = false;
        if (effectPlayer != null) {
            effectPlayer.resume();
        }
        if (GameScreen2.getFlag(5) == 1) {
            requestState(1);
        }
    }

    

    public final void stopEffect() {
        effectPlayer.resume();
    }

    /**
     * Runs the map event with the action stored by showEffect, but only when flag 107 is above 0.
     */
    public final void playEffect() {
        effectPlayer.suspend();
        if (GameScreen2.getFlag(107) > 0) {
            map.runEvent(pendingAction2);
        }
    }

    /**
     * flag 5 is set so that endEffect returns to state 1. The block is started and suspended, then
     * ticked once after actionQueued is set.
     */
    public final void showEffect(int action, boolean flag) {
        this.pendingAction2 = action;
        GameScreen2.setFlag(5, 1);
        effectPlayer.startBlock(action);
        effectPlayer.suspend();
        actionQueued = true;
        effectPlayer.tick();
    }
    

    /**
     * Intro panel animation. For the first 5 ticks the panel slides up from y 320 in fifths of its
     * height: a 60-pixel panel at tick 3 sits at 320 - 36 = 284. It returns true only once
     * introTicks has reached 11 and the slide of image 33 has finished.
     */
    private boolean drawIntro(boolean skippable) {
        GameScreen2.spriteFp.loadImage(21);
        int top = 0;
        if (introTicks <= 5) {
            top = 320 - GameScreen2.spriteFp.image.getHeight() * introTicks / 5;
        } else {
            // Ticks 6 to 10 cycle the top by 0, -2 and +2 to shake the panel. introTicks stops at
            // 11, where (11 - 5) % 3 is 0, so the panel settles at rest.
            switch ((introTicks - 5) % 3) {
            case 0: 
                top = 320 - GameScreen2.spriteFp.image.getHeight();
                break;
            case 1: 
                top = 320 - GameScreen2.spriteFp.image.getHeight() - 2;
                break;
            case 2: 
                top = 320 - GameScreen2.spriteFp.image.getHeight() + 2;
                break;
            default:
                
                break;
            }
        }
        if (introTicks >= 11 && groupType == 0) {
            // When busy, image 33 enters from the left over 4 frames, starting one full width off
            // screen and moving a quarter width per frame.
            Display.graphics.drawImage(GameScreen2.spriteTitle.loadImage(33), 0 - (busy ? GameScreen2.spriteTitle.loadImage(33).getWidth() * (4 - shakeStep) / 4 : 0), 165, 20);
            if (busy) {
                shakeStep++;
                if (shakeStep >= 4) {
                    busy = false;
                }
            }
        }
        Display.graphics.drawImage(GameScreen2.spriteFp.image, 0, top, 20);
        Display.graphics.setColor(4927755);
        for (int k = 0; k < 2; k++) {
            Display.graphics.drawRect(k + 0, top + k, 240 - (k << 1), GameScreen2.spriteFp.image.getHeight() - (k << 1) - 2);
        }
        GameScreen2.spriteFp.loadImage(6);
        Display.drawTransformed(GameScreen2.spriteFp.image, 0, top + 1, 20, 3);
        Display.graphics.drawImage(GameScreen2.spriteFp.image, 240 - GameScreen2.spriteFp.image.getWidth(), top + GameScreen2.spriteFp.loadImage(21).getHeight() - GameScreen2.spriteFp.loadImage(6).getHeight() - 1, 20);
        if (introTicks < 11) {
            introTicks++;
            return false;
        }
        if (busy) {
            return false;
        }
        if (skippable) {
            GameScreen2.spriteFp.loadImage(5);
            int halfWidth = GameScreen2.spriteFp.image.getWidth() / 2;
            int height = GameScreen2.spriteFp.image.getHeight();
            Display.drawFrame(GameScreen2.spriteFp.image, 3, 320 - height - 2, halfWidth * blinkPhase, 0, halfWidth, height);
            blinkPhase++;
            blinkPhase %= 2;
        }
        if (GameScreen2.getFlag(12) > 0) {
            // This hint is drawn at the bottom right only while flag 12 is above 0.
            drawOutlinedText(Display.graphics, "\u8df3\u8fc7", 240 - (Display.charWidth + 2 << 1), 320 - (Display.charWidth + 2), 20, 16711680, 16777215);
        }
        // Counts frames after the intro is done. handleChoice ignores keys until this reaches 2.
        pendingArg++;
        return true;
    }
    

    /**
     * If reading fails, moveTarget keeps its previous value and is parsed again.
     */
    public final void loadChapter(int chapter) {
        try {
            moveTarget = new ScriptText(GameScreen2.spriteDlg.readEntry(chapter));
            GameScreen2.spriteDlg.close();
        } catch (Exception e) {
        }
        parseScript();
    }
    

    public final void loadChapterB(int chapter) {
        try {
            moveTarget = new ScriptText(GameScreen2.spriteSay.readEntry(chapter));
            GameScreen2.spriteSay.close();
        } catch (Exception e) {
        }
        parseScript();
    }
    

    public final void loadChapterC(int chapter) {
        try {
            moveTarget = new ScriptText(GameScreen2.spriteTsk.readEntry(chapter));
            GameScreen2.spriteTsk.close();
        } catch (Exception e) {
        }
        parseScript();
    }


    /**
     * Each script entry starts with two digits giving the group type, followed by the text. Group
     * type 0 turns on busy, so the image 33 slide plays before input is taken.
     */
    private void parseScript() {
        animFrame2 = 0;
        offset = 0;
        lineIndex = 0;
        fileName = moveTarget.getEntry(offset).substring(2);
        // chunkSizes[0] holds the line count. chunkSizes[1..n] hold the lengths of the lines in
        // order.
        chunkSizes = ScriptText.measureLines(fileName, 204, 1);
        lines = new String[chunkSizes[0]];
        splitLines();
        groupType = Integer.parseInt(moveTarget.getEntry(lineIndex).substring(0, 2));
        busy = groupType == 0;
        introTicks = 0;
        shakeStep = 0;
    }

    

    private void drawText() {
        Object unused = null;
        // Draws at most two lines, which are the current page.
        for (int i = 0; i < 2 && animFrame2 + i < chunkSizes[0]; i++) {
            String line;
            // A line may end in "face" or "cart" plus two digits: a portrait or an animated marker.
            if ((line = lines[animFrame2 + i]).length() > 6) {
                if (line.substring(line.length() - 6, line.length() - 2).equals("face")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    Display.graphics.drawImage(GameScreen2.spriteFc.loadImage(0 + Integer.parseInt(line.substring(line.length() - 2, line.length()))), 18 + Display.charWidth * 5, 264, 20);
                    // Returning here means a tagged line ends drawing for this frame.
                    return;
                }
                if (line.substring(line.length() - 6, line.length() - 2).equals("cart")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    switch (Integer.parseInt(line.substring(line.length() - 2, line.length()))) {
                    case 0: 
                        GameScreen screen = this;
                        int[] pos = this.position;
                        int frame = screen.animFrame5;
                        int pad = 10;
                        int phase = frame;
                        int baseX = 280;
                        int baseY = 110;
                        int[] target = pos;
                        // The marker walks eight points, one per frame, around (110, 280) at
                        // distance 10.
                        switch (phase % 8) {
                        case 0: 
                            target[0] = 110;
                            target[1] = 270;
                            break;
                        case 1: 
                            target[0] = 115;
                            target[1] = 275;
                            break;
                        case 2: 
                            target[0] = 120;
                            target[1] = 280;
                            break;
                        case 3: 
                            target[0] = 115;
                            target[1] = 285;
                            break;
                        case 4: 
                            target[0] = 110;
                            target[1] = 290;
                            break;
                        case 5: 
                            target[0] = 105;
                            target[1] = 285;
                            break;
                        case 6: 
                            target[0] = 100;
                            target[1] = 280;
                            break;
                        case 7: 
                            target[0] = 105;
                            target[1] = 275;
                            break;
                        default:
                            
                            break;
                        }
                        Display.graphics.drawImage(GameScreen2.spriteUi.loadImage(2), screen.position[0], screen.position[1], 20);
                        screen.animFrame5++;
                        break;
                    default:
                        
                        break;
                    }
                    return;
                }
            }

            if (GameScreen2.getFlag(109) == 0) {
                drawColoredText(line, 18, 264 + i * 23, "|", 1577229, 1537539, 20);
            } else {
                int size = 20;
                int color = 1577229;
                String sep = "|";
                int y = 264 + i * 23;
                int x = 18;
                String rest = line;
                Object unusedObj = null;
                String built = "";
                // A '|' followed by one character switches the colour for the text after it.
                // "ab|rcd" draws "ab" with code ' ' and "cd" with code 'r'.
                int indexOf = rest.indexOf(sep);
                char code = ' ';
                while (indexOf >= 0) {
                    setColorByCode(color, code);
                    if (indexOf > 0) {
                        String piece = rest.substring(0, indexOf);
                        Display.graphics.drawString(piece, x, y, 20);
                        built = new StringBuffer().append(built).append(piece).toString();
                        x += Display.font.stringWidth(piece);
                    }
                    code = rest.substring(indexOf + 1, indexOf + 2).toCharArray()[0];
                    indexOf = (rest = rest.substring(indexOf + 2, rest.length())).indexOf(sep);
                }
                setColorByCode(color, code);
                Display.graphics.drawString(rest, x, y, 20);
                new StringBuffer().append(built).append(rest).toString();
            }
        }
    }
    

    private void splitLines() {
        int offset = 0;
        int unused = 0;
        int length = fileName.length();
        // Line i starts after the lengths of lines 0 to i-1 and the last line runs to the end of
        // the text. With chunkSizes {3,5,4,...} the lines are [0,5), [5,9) and [9,length).
        for (int i = 0; i < chunkSizes[0]; i++) {
            if (i == 0) {
                offset = this.offset;
            } else {
                offset += chunkSizes[i];
            }
            int end2;
            if (i + 1 >= chunkSizes[0]) {
                end2 = length;
            } else {
                end2 = offset + chunkSizes[i + 1];
            }
            this.lines[i] = fileName.substring(offset, end2);
        }
        // An odd count of '|' means a colour code runs across the break: close it and reopen it on the next line.
        for (int i = 0; i < this.lines.length; i++) {
            String piece = this.lines[i];
            String sep = "|";
            String text = piece;
            int count = 0;
            // Counts every '|' by restarting the search one past each match. "a|rb|w" gives 2.
            for (int k = 0; text.indexOf(sep, k) >= 0; k = text.indexOf(sep, k) + 1) {
                count++;
            }
            if (count % 2 == 1) {
                StringBuffer buffer = new StringBuffer();
                String[] lineArr = this.lines;
                lineArr[i] = buffer.append(lineArr[i]).append("|").toString();
                // The last line only gets the closing '|', because no following line exists to
                // reopen the code on.
                if (i < this.lines.length - 1) {
                    this.lines[i + 1] = new StringBuffer().append("|").append(this.lines[i + 1]).toString();
                }
            }
        }
    }

    

    /**
     * Pages two lines per confirm key. It returns true only when the last page of the last entry
     * is passed, and ignores keys while the intro runs or busy is set.
     */
    private boolean advanceLine() {
        if (introTicks >= 11 && !busy) {
            switch (Display.keyCode) {
            case -6: 
            case -5: 
            case 53: 
                // Line lengths start at index 1 of chunkSizes, so the two lines just shown are at
                // animFrame2 + 1 and animFrame2 + 2.
                for (int k = 1; k <= 2; k++) {
                    if (animFrame2 + k < chunkSizes[0]) {
                        offset += chunkSizes[animFrame2 + k];
                    }
                }
                animFrame2 += 2;
                if (animFrame2 >= chunkSizes[0]) {
                    lineIndex++;
                    if (lineIndex < moveTarget.entryCount) {
                        // Later entries reset the text and group type but not introTicks or busy,
                        // so the intro does not replay.
                        fileName = moveTarget.getEntry(lineIndex).substring(2);
                        groupType = Integer.parseInt(moveTarget.getEntry(lineIndex).substring(0, 2));
                        offset = 0;
                        chunkSizes = ScriptText.measureLines(fileName, 204, 1);
                        animFrame2 = 0;
                        lines = new String[chunkSizes[0]];
                        splitLines();
                        break;
                    }
                    return true;
                } else {
                    
                    break;
                }
            default:
                
                break;
            }
            return false;
        }
        return false;
    }
    

    /**
     * Searches only the first bulletCount units and returns the first match, or -1.
     */
    public final int findEntryIndex(int typeId) {
        for (int i = 0; i < bulletCount; i++) {
            if (units[i].typeId == typeId) {
                return i;
            }
        }
        return -1;
    }

    public static int findActorIndex(int id) {
        for (int i = 0; i < GameScreen2.npcCount; i++) {
            if (GameScreen2.npcList[i].actorId == id) {
                return i;
            }
        }
        return -1;
    }
    

    /**
     * Kinds 11 to 14 choose the name table for the message. Every kind still stores the slot and
     * goes to state 41.
     */
    public final void onReward(byte kind, byte id, boolean flag) {
        BagStore.setItemSlot(kind, id, flag);
        switch (kind) {
        case 11: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(WeaponSlots.weaponNames[id]).toString());
            break;
        case 12: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(EquipSets.names[id]).toString());
            break;
        case 13: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(ShoeCatalog.shoeNames[id]).toString());
            break;
        case 14: 
            GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|").append(ItemSlots.itemNames[id]).toString());
            break;
        default:
            
            break;
        }
        requestState(41);
        GameScreen screen = this;
        effectPlayer.resume();
    }

    /**
     * The amount is added as given, with no limit, before the message and state 41.
     */
    public final void addSilver(int amount) {
        player.silver += amount;
        GameScreen2.setMessage(new StringBuffer().append("\u5f97\u5230|\u94f6\u5b50").append(amount).append("\u4e24").toString());
        requestState(41);
        GameScreen screen = this;
        effectPlayer.resume();
    }
}
