package game.ui;

import app.audio.Display;
import game.BagStore;
import game.CombatCalc;
import game.Hero;
import game.ItemCatalog;
import game.SkillTables;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    private int message_Idx = -1;
    private byte[] buffer;
    private int candidateIndex;
    private byte[] indexList;
    private byte bonusPhase;
    boolean busy2;
    public static GameScreen2 dialog;

    private static String[] statLabels = {
    	"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："
    };
    public static int counter;
    public int index;
    private final int baseIndex;
    private int charmCount;
    private int animFrame3;
    private int[] statBonus = new int[4];
    public static Hero player;
    public byte quantity;

    /**
     * 显示出售页面
     * 
     * @param id
     *            出售物品的索引
     * @param choosed
     *            是否选出后画的界面
     */
    private void drawSellDialog(int id, boolean choosed)
    {
        int price;
        if (choosed)// 选择出售数量时
        drawSellList();
        else
        drawTabPage();
        // When handleSelect returns false, no price, arrows or totals are drawn this frame.
        if (!dialog.handleSelect(160, 50, false)) return;
        // Starts two glyph widths plus 10 px left of centre, so the price line sits roughly
        // centred.
        int x = 120 - ((Display.fontHeight+5) << 1);
        // After choosing, the sell price is half the catalogue price, so itemPrices 300 sells at
        // 150.
        price = choosed ? (ItemCatalog.itemPrices[id]/2) : ItemCatalog.itemPrices[id];
        drawColoredText("价格:  |" + price, x, 120, "|", 0xFFFFFF, 0xFFF000, 20);
        // Nudges each arrow 3 px outward while its key, the left or right arrow or '4'/'6', is
        // held, giving press feedback.
        final int dx = Display.keyCode == -3 || Display.keyCode == '4' ? -3 : 0;// 左箭头
        final int dx2 = Display.keyCode == -4 || Display.keyCode == '6' ? 3 : 0;// 右箭头
        GameScreen2.drawArrow(54 + dx, 155, true, 0xFFFFFF);
        GameScreen2.drawArrow(180 + dx2, 155, false, 0xFFFFFF);

        Display.graphics.drawImage(GameScreen2.spriteIc.getImage(ItemCatalog.itemImageIds[id]), 100, 145, 20);
        // Vertically centres the quantity on the 320 px screen.
        drawColoredText("" + quantity, 135, (320 - Display.fontHeight) / 2, 20, 0xFFFFFF);
        // The total is the unit price times quantity, so 150 × 4 shows 600.
        drawColoredText("共计:  |" + price * quantity, x, 210 - Display.fontHeight - 10, "|", 0xFFFFFF, 0xFFF000, 20);
    }

    /**
     * 出售列表页面
     */
    private void drawSellList()
    {
        drawFrame(0, true);
        drawOutlinedText(Display.graphics, "选择要出售的物品", 120, 1, 17, 0xF2DE9F, 0x482818);
        drawTopTab(11);
        drawBottomTab(8);

        drawListCursor(index);
        int count = 5;
        // Shows the five-row page that holds index. index 7 starts at 7 / 5 * 5 = 5 and draws rows
        // 5 to 9.
        for (int i = index / count * count; i < index / count * count + count; i++)
        {
            // bonusPhase is the number of filled entries in indexList. Rows past it on the last
            // page stay empty.
            if (i < bonusPhase)
            {
                drawSkillIcon(BagStore.bagItemTypes[indexList[i]],BagStore.itemQuality[indexList[i]] , 11, 53 + i % 5 * 45, true, false);
            }
        }
        // indexList[index] is read only when the list has at least one entry.
        if (bonusPhase > 0)
        {
            drawItemInfo(indexList[index]);
            
            // Item types 1 to 3 sell for half of itemPrices[type - 1]. Any other type shows
            // levelExperience at its quality instead.
            if(BagStore.bagItemTypes[indexList[index]]>=1&&BagStore.bagItemTypes[indexList[index]]<=3){
                drawNumberBadge(ItemCatalog.itemPrices[BagStore.bagItemTypes[indexList[index]]-1] / 2, 160, 255);
            }else{
                drawNumberBadge(SkillTables.levelExperience[BagStore.itemQuality[indexList[index]]] , 160, 255);
            }
        }
        // 显示金钱
        drawNumberBadge(player.silver, 230 - countDigits(player.silver) * baseIndex - 14, 30);
    }

    private int blinkTick;

    /**
     * 画出选择列表的箭头指示
     * 
     * @param i
     *            当前第i行
     */
    private void drawListCursor(int i)
    {
        blinkTick++;
        // The cursor colour toggles every two frames: blinkTick % 4 is 0–1 for one colour and 2–3
        // for the other.
        drawRoundBox(8, 50 + i % 5 * 45, 30, 30, 5, 0xFFFF00, blinkTick % 4 < 2 ? 0xFFAF3C : 0x30D4FC);

        for (int j = 0; j < 5; j++)
            drawRoundBox(10, 52 + j * 45, 26, 26, 5, 0xB18D59, 0x7F6238);

        // Sprite 22 is cut into four equal columns. Column 3 holds the arrows, with the top half
        // drawn above the list and the bottom half below it.
        int w = GameScreen2.spriteFp.getImage(22).getWidth() / 4;
        int h = GameScreen2.spriteFp.getImage(22).getHeight();

        // 画箭头
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 18, 43, w * 3, 0, w, h / 2);
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 18, 266, w * 3, h / 2, w, h / 2);
    }

    /**
     * 画圆角矩形
     * 
     * @param x
     *            矩形的左上角x坐标
     * @param y
     *            矩形的左上角y坐标
     * @param w
     *            矩形的宽度
     * @param h
     *            矩形的高度
     * @param r
     *            圆角的度
     * @param outer
     *            边框颜色
     * @param top
     *            填充颜色
     */
    public static void drawRoundBox(int x, int y, int w, int h, int r, int outer, int top)
    {
        // The fill is drawn before the outline so the border stays on top.
        Display.graphics.setColor(top);
        Display.graphics.fillRoundRect(x, y, w, h, r, r);
        Display.graphics.setColor(outer);
        Display.graphics.drawRoundRect(x, y, w, h, r, r);
    }

    /**
     * 列出选择列表，及显示信息的功能
     * 
     * @param name
     *            选择列表的功能名称
     * @param value
     *            当前选择的值
     */
    private void drawTitledPage(String name, int value)
    {
        drawFrame(0, true);
        drawTopTab(7);
        drawBottomTab(8);

        drawOutlinedText(Display.graphics, name, 120, 0, 17, 0xF2DE9F, 0x482818);
        drawListCursor(value);
    }

    /**
     * 显示鉴定费用
     * 
     * @param magic
     *            是否使用天机符鉴定
     */
    private void drawAppraiseCost(boolean magic)
    {
        drawTitledPage("选择要鉴定的装备", candidateIndex);
        int y = 280 - baseIndex - 8;
        if (!magic)// 如果不采用法宝鉴定
        {
            // Right-aligns the 2000 fee near x 228. The label is then shifted four font heights
            // left to fit its four characters.
            int x = 228 - countDigits(2000) * baseIndex - 14 - 3;
            drawColoredText("鉴定费用", x - (Display.fontHeight << 2) - 2, y, 20, 0xDDBF8D);
            drawNumberBadge(2000, x, y);
        } else
        {// 采用法宝
            drawColoredText("天机符", 136, y, 20, 0xDDBF8D);
            drawColoredText("" + charmCount, 136 + (Display.fontHeight << 2), y, 20, 0xDDBF8D);
        }
    }

    /**
     * 画背景颜色
     */
    private static void drawBackground()
    {
        Display.graphics.setColor(0xE6D796);
        Display.graphics.fillRect(0, 0, 240, 320);
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(21), 0, 320 - GameScreen2.spriteFp.getImage(21).getHeight(), 20);
        Display.drawImageAt(GameScreen2.spriteFp.getImage(21), 0, 0, 20);
    }

    private void drawFrame(int i, boolean flag)
    {
        drawBackground();
        // 画框
        Display.graphics.setColor(0x4C330B);
        // Two nested rectangles, each inset by j, give a 2 px border.
        for (int j = 0; j < 2; j++)
            Display.graphics.drawRect(j, j + 25, 240 - (j << 1), 270 - (j << 1));

        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(6), 240 - GameScreen2.spriteFp.getImage(6).getWidth(), 295 - GameScreen2.spriteFp.getImage(6).getHeight(), 20);
        // 显示背景框
        if (flag) drawRoundBox(42 - (i != 6 ? 0 : 17), 50, 186, 230, 8, 0xB18D59, 0x7F6238);
    }

    // 左下角文本
    private void drawTopTab(int argIdx)
    {
        final int arg2 = Display.fontHeight +1;
        int arg3 = 1;
        // Every label in this string is two characters, so entry n is chars 2n to 2n+2. With the
        // shift precedence, argIdx + 1 << 1 is (argIdx + 1) * 2. For example, 7 gives "确定" and 11
        // gives "卖出". Valid argIdx is 0 to 12.
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(argIdx << 1, (argIdx + 1 << arg3)), 5, 320 - arg2 - 1, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 右下角的返回文字
     * 
     * @param argIdx
     */
    private void drawBottomTab(int argIdx)
    {
        final int arg2 = Display.fontHeight+1;
        final int arg3 = 1;
        final int arg4 = (Display.fontHeight+1) << arg3;
        // Chars 16 to 18 of the label string are "返回".
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(16, 18), 240 - arg4 - 5, 320 - arg2 - 1, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 在顶端画出菜单
     * 
     * @param arg0
     *            选中索引
     */
    private void drawMainTab(int arg0)
    {
        // 显示菜单
        drawFrame(arg0, true);
        drawTopTab(7);
        drawBottomTab(8);
        // 菜单底框
        for (int j = 0; j < 7; j++)
            Display.graphics.drawImage(GameScreen2.spriteFp.getFrame(j + 8, (byte) 127), 15 + (j << 5), 5, 20);
        // 选中框
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(16), 2 + arg0 * 32, 0, 20);
        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(arg0 + 8), 15 + arg0 * 32, 5, 20);
        // 手绘文字
        drawOutlinedText(Display.graphics, "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入".substring(arg0 << 1, (arg0 + 1 << 1)), 46 - (arg0 != 6 ? 0 : 17), 28, 20, 0xF2DE9F, 0x482818);
    }

    /**
     * 画标签文本
     */
    private void drawLabel(String text, int x, int y)
    {
        drawColoredText(text, x, y, 20, 0xDDBF8D);
    }

    private void drawHighlightText(String text, int x, int y)
    {
        drawColoredText(text, 150, y, 20, 0xFFE87A);
    }

    /**
     * 画斜杠
     * 
     * @param x
     * @param y
     */
    private void drawSlash(int x, int y)
    {
        drawColoredText("/", x, y, 20, 0xDDBF8D);
    }

    /**
     * 画文本
     * 
     * @param s
     * @param x
     * @param y
     */
    private void drawItemText(String s, int x, int y)
    {
        drawColoredText(s, x, y, 20, 0xDDBF8D);
    }

    /**
     * 画出数字的背景框
     * 
     * @param num
     *            数值
     * @param x
     * @param y
     */
    private static void drawNumberBadge(int num, int x, int y)
    {
        // Draws a 14 px slice at x 28 of sprite 22 as the badge back, then places the number 14 px
        // to its right.
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), x, 4 + y, 28, 0, 14, 100);
        drawOutlinedText(Display.graphics, "" + num, x + 14, y, 20, 0x303030, 0xF4D6A5);
    }

    private int pendingAction;
    private boolean dirty;

    private void drawDetailPage2()
    {
        drawMainTab(0);
        // ----------------------显示货币-------------------------
        // 数量
        drawNumberBadge(player.silver, 230 - countDigits(player.silver) * baseIndex - 14, 30);
        for (int i = 0; i < 3; i++)
        {
            drawSelectBar(2, 50 + i * 25, false);
            drawOutlinedText(Display.graphics, "" + (i + 1), 15, 52 + i * 25, 20, 0x303030, 0xF4D6A5);
        }
        // 当前选中项
        drawSelectBar(2, 50 + 25 * index, true);
        drawOutlinedText(Display.graphics, "" + (index + 1), 15, 52 + 25 * index, 20, 0xF4D6A5, 0x303030);
        if (player.exp > 0)
        {
            // While unspent points remain, the icon shows for 4 of every 7 frames because
            // animFrame3 cycles 0 to 6.
            if (animFrame3 < 4) Display.graphics.drawImage(GameScreen2.spriteUi.getImage(0), 10, 79, 20);
            animFrame3++;
            animFrame3 %= 7;
        }

        switch (index)
        {
            case 0:
                Display.graphics.drawImage(GameScreen2.spriteFp.getImage(7), 49, 52, 20);
                drawOutlinedText(Display.graphics, player.heroName, 106, 53, 20, 0xF2DE9F, 0x482818);
                int oX = 100;	// x轴标签
                int oX1 = 56;
                for (int i = 0; i < 7; i++)
                {
                	// The first two labels, level and element, sit further right at x 100. The
                	// rest sit at x 56.
                	drawItemText(statLabels[i], (i < 2 ? oX : oX1), 70 + i * 18);
                }

	            // Level 60 draws a full bar and "∞", and Hero.expTable is not read for that level.
	            if(player.level == 60)
	            	GameScreen2.drawProgressBar(1, 1, 47, 196, 150);
	            else 
	            	GameScreen2.drawProgressBar(player.levelExp, Hero.expTable[player.level], 47, 196, 150);//当前经验/升级所需经验
                drawItemText("下一级", 56, 214);
                drawLabel("" + player.level, 165, 70);
                // element must be 0 to 3 and picks one character from this four-character string.
                drawItemText("无水火木".substring(player.element, player.element+1), 165, 88);
	             
                drawLabel("" + player.baseHp, 115, 106);
                drawSlash(115+(baseIndex<<2)+5,106);
                drawLabel("" + CombatCalc.getMaxHp(player), 165, 106);
                drawLabel("" + player.baseMp, 115, 124);
                drawSlash(115+(baseIndex<<2)+5, 124);
                drawLabel("" + CombatCalc.getMaxMp(player), 165, 124);
                // focusStat 21, 22 and 23 mark attack, defence and the damage bonus in red.
                if (player.focusStat == 21)
                	drawColoredText("" + CombatCalc.getPhysAttack(player), 115, 142, 20, 0xFF0000);
                else
                	drawLabel("" + CombatCalc.getPhysAttack(player), 115, 142);
                if (player.focusStat == 22)
                	 drawColoredText("" + CombatCalc.getMagicDefense(player), 115, 160, 20, 0xFF0000);
                else
                	drawLabel("" + CombatCalc.getMagicDefense(player), 115, 160);

                drawLabel(player.level == 60 ? "∞" : ("" + player.levelExp), 115, 178);
                if(player.level == 60)
                	drawLabel("∞", 115, 215);
                else
                	drawLabel("" + Hero.expTable[player.level], 115, 215);
                break;
            case 1:
                drawOutlinedText(Display.graphics, "支配点数："+player.exp, 95, 67, 20, 0xF4D6A5, 0x49300A);
                drawItemText("[确定]", 115, 89);
                drawItemText("进行点数分配", 95, 105);
                for (int i = 0; i < 4; i++)
                	drawItemText("力量体质敏捷精神".substring(i << 1, i + 1 << 1), 80, 133 + i * 30);
                drawLabel(""+(CombatCalc.getStrength()+statBonus[0]), 150, 134);
                drawLabel(""+(CombatCalc.getConstitution()+statBonus[1]), 150, 164);
                if (player.focusStat == 23)
                	drawColoredText(""+(CombatCalc.getDamageBonus(player, true)+statBonus[2]), 150, 194, 20, 0xFF0000);
                else
                	drawLabel(""+(CombatCalc.getDamageBonus(player, true)+statBonus[2]), 150, 194);
                drawLabel(""+(CombatCalc.getSpirit()+statBonus[3]), 150, 224);
                
                // 正在调整的属性行
                if (dirty)
                {
                	// pendingAction selects one of the four stat rows, 30 px apart, matching the
                	// text rows at 134 + 30 × i.
                	Display.drawRegion(GameScreen2.spriteFp.getImage(22), 124, 137 + pendingAction * 30, 14, 0, 14, 100);
                	Display.drawRegion(GameScreen2.spriteFp.getImage(22), 184, 137 + pendingAction * 30, 0, 0, 14, 100);

                	drawRoundBox(141, 135 + pendingAction * 30, 40, 16, 5, 0xFFAF3C, 0x8A3F0C);

                	// Redraws only the selected value over the highlight box. A pendingAction
                	// outside 0 to 3 leaves the box empty.
                	switch (pendingAction)
                    {
                        case 0:
                        	drawHighlightText(""+(CombatCalc.getStrength()+statBonus[0]), 150, 134);
                            break;
                        case 1:
                        	drawHighlightText(""+(CombatCalc.getConstitution()+statBonus[1]), 150, 164);
                            break;
                        case 2:
                        	drawHighlightText(""+(CombatCalc.getDamageBonus(player, true)+statBonus[2]), 150, 194);
                            break;
                        case 3:
                        	drawHighlightText(""+(CombatCalc.getSpirit()+statBonus[3]), 150, 224);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameScreen2.textStart.count; i++)
                {
                    // Line 0 is the title and is centred on x 135 with anchor 17, HCENTER | TOP.
                    // The other lines are left-aligned at x 52.
                    if (i == 0)
                    	drawOutlinedText(Display.graphics, GameScreen2.textStart.get(i), 135, 54, 17, 0xF4D6A5, 0x49300A);
                    else
                    	drawColoredText(GameScreen2.textStart.get(i), 52, 54 + (Display.fontHeight+10) * i, 20, 0xF4D6A5);
                }
        }
    }

    /**
     * 画出选择框，横坐标固定为2
     */
    private static void drawSelectBar(int x, int y, boolean select)
    {
        if (select)
        	Display.graphics.setColor(0x7F6238);
        else
        	Display.graphics.setColor(0xDDBF8D);
        Display.graphics.fillRoundRect(2, y, Layout.barWidth, 22, 5, 5);
        Display.graphics.setColor(0xB18D59);
        Display.graphics.drawRoundRect(2, y, Layout.barWidth, 22, 5, 5);

        // 三角
        if (select)
        	Display.graphics.setColor(0x7F6238);
        else
        	Display.graphics.setColor(0xDDBF8D);
        
        // An unselected bar's tab is 1 px narrower than a selected one.
        Display.graphics.fillRect(2 + Layout.barWidth - 1, y + 11 - 3+1, 5+(select?0:-1), 6);
        Display.graphics.setColor(0xB18D59);
        Display.graphics.drawLine(2 + Layout.barWidth, y + 11 - 3+1, 2 + Layout.barWidth+3+ (select?0:-1), y + 11 - 3+1);
        Display.graphics.drawLine(2 + Layout.barWidth, y + 11 + 3+1, 2 + Layout.barWidth+3+ (select?0:-1), y + 11 + 3+1);
    }

    /**
     * 显示有颜色的文本
     * 
     * @param s
     * @param x
     * @param y
     * @param token
     * @param oldColor
     * @param newColor
     * @param anchor
     * @return 去除颜色标识之后的字符串
     */
    public static String drawColoredText(String s, int x, int y, String token, int oldColor, int newColor, int anchor)
    {
        // Splits s on token and alternates colours, starting with oldColor, so "价格:  |" + 25 draws
        // "价格:  " in oldColor and "25" in newColor. Only one character is skipped after each
        // match, so token must be a single character. The return value is the text with every
        // token removed.
        String t = null;
        String ts = "";
        int index = s.indexOf(token);
        // 颜色位置是否在分隔符的左边
        boolean boolean_set = true;
        while (index >= 0)
        {
            Display.graphics.setColor(boolean_set ? oldColor : newColor);
            boolean_set = !boolean_set;
            // A token at index 0 draws nothing but still flips the colour, so a leading token
            // starts the text in newColor.
            if (index > 0)
            {
                t = s.substring(0, index);
                Display.graphics.drawString(t, x, y, anchor);
                ts += t;
                x += Display.font.stringWidth(t);
            }
            s = s.substring(index + 1, s.length());
            index = s.indexOf(token);
        }
        Display.graphics.setColor(boolean_set ? oldColor : newColor);
        Display.graphics.drawString(s, x, y, anchor);
        ts += s;
        return ts;
    }

    private static void setColorByCode(int base_color, char code)
    {
        // The base colour is set first, so any code other than g, y, p or w keeps it.
        Display.graphics.setColor(base_color);
        switch (code)
        {
            case 'g':
            	Display.graphics.setColor(0x00FF00);
                return;
            case 'y':
            	Display.graphics.setColor(0xE5F307);
                return;
            case 'p':
            	Display.graphics.setColor(0xB307F3);
                return;
            case 'w':
            	Display.graphics.setColor(0xFFFFFF);
                return;
        }
    }

    public static void drawScrollBar(int argIdx, int v_size, int h_size, int i, int total)
    {
        int w = GameScreen2.spriteFp.getImage(22).getWidth() / 4;
        int h = GameScreen2.spriteFp.getImage(22).getHeight() / 2;

        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 230, 100, w * 3, 0, w, h);
        Display.drawRegion(GameScreen2.spriteFp.getImage(22), 230, 250 - h, w * 3, h, w, h);

        Display.graphics.setColor(0x492F0A);
        Display.graphics.fillRect(232, 102 + h, 4, 146 - (h << 1));

        Display.graphics.setColor(0x624211);
        Display.graphics.fillRect(235, 102 + h, 1, 146 - (h << 1));

        // Guards the divisions below when the list is empty.
        if (total == 0) total = 1;

        Display.graphics.setColor(0xE5D695);
        // The thumb offset is track height times argIdx over total. With h = 8 the track is 130
        // px, so argIdx 3 of total 10 gives 39 px down and a thumb 136 / 10 = 13 px tall.
        Display.graphics.fillRect(232, 102 + h + ((146 - (h << 1)) * argIdx) / total, 4, 136 / total);

        Display.graphics.setColor(0xBCA05E);
        Display.graphics.fillRect(235, 102 + h + ((146 - (h << 1)) * argIdx) / total, 1, 136 / total);

    }

    /**
     * 画出数字
     */
    private void drawImageWithBox(Image image, int num, int x, int y, int charW, int charH, int numW, int color)
    {
        Display.graphics.setColor(color);
        // The box is one pixel larger than the digits on every side, so 3 digits at numW 6 give a
        // box 20 px wide.
        Display.graphics.fillRect(x, y, countDigits(num) * numW + 2, charH + 2);
        drawNumberImage(image, num, x + 1, y + 1, charW, charH, numW);
    }

    /**
     * 画出图标
     * 
     * @param i_icon
     *            图标图片
     * @param ascii
     *            图标对应的字符
     * @param i_color
     *            图标背景颜色
     */
    private static void drawIconSlot(Image i_icon, int ascii, int x, int y, int i_color)
    {
        // The icon strip holds 12 frames. '0' maps to frame 0, '#' to frame 10 and '*' to frame
        // 11. Any other character draws only the background square.
        int w = i_icon.getWidth() / 12;
        int h = i_icon.getHeight();
        Display.graphics.setColor(i_color);
        Display.graphics.fillRect(x, y, w + 2, h + 2);
        switch (ascii)
        {
            case '0':
            	Display.drawRegion(i_icon, x + 1, y + 1, 0, 0, w, h);
                break;
            case '#':
            	Display.drawRegion(i_icon, x + 1, y + 1, w * 10, 0, w, h);
                break;
            case '*':
                Display.drawRegion(i_icon, x + 1, y + 1, w * 11, 0, w, h);
                break;
        }
    }

}
