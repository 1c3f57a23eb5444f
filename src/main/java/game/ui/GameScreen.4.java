package game.ui;

import game.BagStore;
import game.EquipSets;
import game.GearSets;
import game.Hero;
import game.IconSlot;
import game.ItemSlots;
import game.Screen;
import game.ShoeCatalog;
import game.SpellBook;
import game.Unit;
import game.WeaponSlots;

import app.audio.Display;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state lives mostly in static fields, so every instance shares the cursor, scroll and
 * unlock state.
 */
public final class GameScreen {

  public static int chapter;
  private int animFrame;
  public static Hero player;
  private int cooldown;
  private int pendingAction;
  public int index;
  private int detailPage = 0;
  private static boolean cameraDirty;
  private int candidateIndex;
  private byte bonusPhase;
  private static int cursorY;
  private final int[][] buttonPositions = {{20, 270}, {120, 270}, {20, 295}, {120, 295}};
  private static int iconX;
  private static int iconY;
  private static int iconWidth2;
  private static int iconHeight2;
  private static int iconSrcY;
  private static int keyHeld;
  private static int keyRepeat2;
  public static int keyRepeat3;
  public static int frameCounter;
  private final int[] buttonSizes = {6, 24, 0, 34, 13};
  private String messageText;
  private int hudRow;
  boolean busy2;
  public static boolean showHelp = false;
  public static boolean showMenu = false;
  public static boolean expBoostUnlocked = false;
  public static boolean bossDefeated = false;
  public static boolean eventSeen = false;
  public static boolean bossDefeated2 = false;
  public static boolean chestOpened = false;
  public static boolean doorOpened = false;
  public static boolean bossDefeated3 = false;
  public static boolean attrReassignUnlocked = false;
  private static boolean endingSeen = false;

   // Draws text char by char, wrapping at maxWidth and stopping at maxHeight;
   // records the wrapped line count and the total text height.
public static void drawWrappedText(String text, Graphics graphics, int x, int y, int maxWidth, int maxHeight, int extra1, int extra2, int color)
   {
      graphics.setColor(color);
      int length = text.length();
      int charIndex = 0;
      int curX = x;
      int curY = y;
      Font font;
      int lineHeight = (font = Fonts.standard).getHeight();
      // These two statics are outputs: keyHeld counts wrapped lines and keyRepeat2 ends as the
      // text height, which drawHelpScreen reads right after this call.
      keyHeld = 0;
      keyRepeat2 = 0;
      while (charIndex < length)
      {
         char ch;
         if ((ch = text.charAt(charIndex)) == '\n')
         {
            curX = x;
            curY += lineHeight;
            charIndex++;
            continue;
         }
         else if (ch == '\t')
         {
            // A tab advances by two space widths and draws nothing.
            curX += font.charWidth(' ') << 1;
            charIndex++;
            continue;
         }

         // Strict less-than wraps a character that would exactly touch the right edge. Wrapping
         // breaks mid-word, with no word boundary search.
         if (curX + font.charWidth(ch) < x + maxWidth)
         {
            graphics.drawChar(ch, curX, curY, 20);
            charIndex++;
            curX += font.charWidth(ch);
            continue;
         }
         else if (curY + 2 * font.getBaselinePosition() >= y + maxHeight)
         {
            break;
         }
         else
         {
            // Only automatic wraps are counted; a '\n' moves down without incrementing keyHeld.
            keyHeld++;
            curY += lineHeight;
            int lineStartX = x;
            // The character that did not fit starts the new line at the left margin.
            graphics.drawChar(ch, lineStartX, curY, 20);
            charIndex++;
            curX = lineStartX + font.charWidth(ch);
            continue;
         }
      }
      // The height counts the first line plus each wrap, for example 3 wraps at font height 16
      // give 64.
      keyRepeat2 = (keyHeld + 1) * font.getHeight();
   }

   private void drawHelpScreen()
   {
      drawBackground();
      Display.graphics.setColor(4993803);
      // Two rectangles, each inset by one more pixel, make a two-pixel border.
      for (int i = 0; i < 2; i++)
      {
         Display.graphics.drawRect(i + 0, i + 25, 240 - (i << 1), 270 - (i << 1));
      }
      Display.graphics.drawImage(GameScreen2.spriteFp.getImage(6), 240 - GameScreen2.spriteFp.getImage(6).getWidth(), 295 - GameScreen2.spriteFp.getImage(6).getHeight(), 20);
      drawRoundBox(77, 37, 160, 244, 8, 11636057, 8348216);
      drawTopTab(7);
      drawBottomTab(8);
      for (int i = 0; i < 7; i++)
      {
         // Seven 23-pixel tab strips from the sheet, placed 35 pixels apart: y = 43 + 35 * i, so
         // 43 to 253.
         Display.drawClip(GameScreen2.spriteFp.getImage(0), 2, 55 + i * 33 - 12 + (i << 1), 0, i * 23, 76, 23);
      }
      Display.drawClip(GameScreen2.spriteFp.getImage(0), 88, 8, 0, 161, 57, 15);
      Display.drawClip(GameScreen2.spriteFp.getImage(1), iconX, iconY, 0, iconSrcY, iconWidth2, iconHeight2);
      // The clip matches the round box so the scrolling text never draws outside it. It is reset
      // to the full 240x320 screen after the switch.
      Display.graphics.setClip(77, 37, 160, 244);
     // cursorY picks one of seven entries, 0 to 6. Each draws its text at an offset that moves
     // with keyRepeat3, and shows the marker at 129,240 when that entry's flag is set.
     switch (cursorY)
{
case 0:
    drawWrappedText("\u7acb\u5373\u5f00\u542f\u201c\u56db\u500d\u6389\u5b9d\u201d\u529f\u80fd\uff0c\u63d0\u5347\u5404\u7c7b\u7269\u54c1\u7684\u6389\u843d\u51e0\u7387\uff0c\u540c\u65f6\u4e5f\u8ba9\u60a8\u7684\u9876\u7ea7\u88c5\u5907\u83b7\u53d6\u51e0\u7387\u8d85\u7ea7\u63d0\u5347\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (showMenu) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 1:
    drawWrappedText("\u60a8\u8fd8\u5728\u4e3a\u7f13\u6162\u7684\u5347\u7ea7\u901f\u5ea6\u53d1\u6101\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u56db\u500d\u7ecf\u9a8c\u201d\u5427\uff0c\u6c38\u4e45\u63d0\u5347\u56db\u500d\u6218\u6597\u7ecf\u9a8c\uff0c\u5f3a\u529b\u52a0\u5feb\u60a8\u7684\u5347\u7ea7\u901f\u5ea6\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (expBoostUnlocked) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 2:
    drawWrappedText("\u5982\u679c\u60a8\u5df2\u7ecf\u538c\u5026\u4e86\u65e0\u804a\u7684\u6253\u602a\u7ec3\u7ea7\uff0c\u4f55\u4e0d\u7acb\u5373\u9009\u62e9\u201c\u8fde\u5347\u4e94\u7ea7\u201d\uff0c\u77ac\u95f4\u63d0\u5347\u81ea\u8eab\u5c5e\u6027\uff0c\u53bb\u76f4\u63a5\u4f53\u9a8c\u4e0d\u8d25\u7684\u738b\u8005\u611f\u53d7\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (bossDefeated3) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 3:
    drawWrappedText("\u60a8\u8fd8\u5728\u4e3a\u6253\u602a\u4e2d\u7a81\u7136\u7684\u836f\u54c1\u8017\u5c3d\u95ee\u9898\u800c\u70e6\u607c\u5417\uff1f\u90a3\u5c31\u8d76\u5feb\u5f00\u901a\u201c\u6cd5\u74f6\u8840\u74f6\u65e0\u9650\u201d\u5427\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (bossDefeated) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 4:
    drawWrappedText("\u5982\u679c\u60a8\u5728\u6218\u6597\u4e2d\u662f\u504f\u597d\u6cd5\u672f\u653b\u51fb\u7684\u73a9\u5bb6\uff0c\u4f55\u4e0d\u5f00\u542f\u201c\u77ac\u95f4\u65bd\u6cd5\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u7684\u6cd5\u672f\u653b\u51fb\u65e0\u9700\u7b49\u5f85\u51b7\u5374\u65f6\u95f4\uff0c\u4ece\u800c\u66f4\u52a0\u6d41\u7545\u81ea\u5982\u7684\u6218\u6597\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (eventSeen) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 5:
    drawWrappedText("\u6e38\u620f\u4e2d\u7684\u5c5e\u6027\u5206\u914d\u65b9\u5f0f\u5bf9\u60a8\u7684\u6218\u6597\u65b9\u5f0f\u5f71\u54cd\u5de8\u5927\uff0c\u5982\u679c\u60a8\u60f3\u4e00\u6b21\u6027\u4f53\u9a8c\u591a\u79cd\u6218\u6597\u65b9\u5f0f\uff0c\u53ef\u5f00\u542f\u201c\u6d17\u5c5e\u6027\u5206\u914d\u70b9\u201d\u529f\u80fd\uff0c\u8ba9\u60a8\u5728\u8840\u653b\u3001\u6cd5\u653b\u3001\u654f\u653b\u95f4\u81ea\u7531\u5207\u6362\u6218\u6597\u65b9\u5f0f\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (attrReassignUnlocked) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
case 6:
    drawWrappedText("\u4e70\u4e1c\u897f\uff0c\u94b1\u4e0d\u591f\uff1f\u7acb\u523b\u83b7\u53d6\u4e94\u4e07\u91d1\u5e01\uff0c\u6210\u4e3a\u8d85\u7ea7\u5bcc\u7fc1\u3002", Display.graphics, 85, 43 + keyRepeat3 + 100, 150, 234, 0, 0, 15128470);
    if (endingSeen) Display.drawClip(GameScreen2.spriteFp.getImage(1), 129, 240, 0, 224, iconWidth2, iconHeight2);
    break;
}
      Display.graphics.setClip(0, 0, 240, 320);
      // Scroll the text upward and restart once it has fully passed
      if (--keyRepeat3 == -keyRepeat2 - 100)
      {
         // The reset uses keyRepeat2 from this frame's drawWrappedText call, so each entry's
         // length sets its own scroll span.
         keyRepeat3 = 134;
      }
   }

   public final void drawSaveSlots()
   {
      drawFrame(0, false);
      drawTopTab(7);
      drawBottomTab(8);
      drawOutlinedText(Display.graphics, "\u8bf7\u9009\u62e9\u5b58\u6863", 120, 0, 17, 15916703, 4861962);
      for (int i = 0; i < 3; i++)
      {
         // The selected slot first gets a box two pixels larger on every side in a highlight
         // colour, and the slot box is drawn on top, leaving a frame.
         if (i == frameCounter)
         {
            drawRoundBox(4, 73 + i * 60, 232, 52, 5, 11636057, 16776960);
         }
         drawRoundBox(6, 75 + i * 60, 228, 48, 5, 11636057, i == frameCounter ? 9060108 : 8348216);
         // A zero under this key marks the slot as empty.
         if (Display.readRecord(112529, i) == 0)
         {
            drawColoredText("\u65e0\u5b58\u6863", 120, 99 - Display.fontHeight / 2 + i * 60, 17, 15916703);
         }
         else
         {
            drawColoredText(new StringBuffer().append(Display.readRecord(102977, i)).append("\u7ea7").toString(), 10, 100 + i * 60, 20, 15916703);
            drawColoredText(Screen.texts[Display.readRecord(100916, i)], 60, 100 + i * 60, 20, 15916703);
            // Each two-digit field is zero-padded, for example 7 shows as "07". Values of 100 or
            // more are printed unpadded.
            drawColoredText(new StringBuffer().append(Display.readRecord(112769, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112769, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112769, i)).toString()).append("/").append(Display.readRecord(112817, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112817, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112817, i)).toString()).append("   ").append(Display.readRecord(112865, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112865, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112865, i)).toString()).append(":").append(Display.readRecord(112913, i) < 10 ? new StringBuffer().append("0").append(Display.readRecord(112913, i)).toString() : new StringBuffer().append("").append(Display.readRecord(112913, i)).toString()).append("    \u6b7b\u4ea1\uff1a").append(Display.readRecord(105620, i)).append("\u6b21").toString(), 10, 80 + i * 60, 20, 15916703);
         }
      }
   }

   private void drawConfirmDialog(String line1, String line2)
   {
      paintFrame();
      if (drawIntro(false))
      {
         drawColoredText(line1, 50, 264, 20, 1577229);
         drawColoredText(line2, 130, 264, 20, 1577229);
         // Flag 8 selects the option: 0 puts the arrow 10 pixels left of the first label, any
         // other value left of the second.
         GameScreen2.drawArrow((GameScreen2.getFlag(8) == 0 ? 50 : 130) - 10, 267, false, 1577229);
      }
   }

   private void drawOptionMenu()
   {
      paintFrame();
      if (drawIntro(false))
      {
         int base = 0;
         for (int row = 0; row < 4; row++)
         {
            // Pick option labels cyclically out of five, starting after the current chapter
            int slot = chapter - 57 + 1 + row > 4 ? chapter - 57 + 1 + row - 5 : chapter - 57 + 1 + row;
            drawColoredText(Screen.texts[buttonSizes[slot]], buttonPositions[row][0], buttonPositions[row][1], 20, 1577229);
         }
         // Flag 8 indexes the 2x2 button grid and must stay in 0..3.
         GameScreen2.drawArrow(buttonPositions[GameScreen2.getFlag(8)][0] - 8, buttonPositions[GameScreen2.getFlag(8)][1] + 3, false, 1577229);
         // Placed at the bottom-right corner: x = 240 - 2 * (fontHeight + 1).
         drawOutlinedText(Display.graphics, "\u8fd4\u56de", 240 - (Display.fontHeight + 1 << 1), 320 - (Display.fontHeight + 1), 20, 1577229, 16777215);
      }
   }

   public final void setMessage(int i)
   {
      messageText = GameScreen2.textNotice.getText(i);
   }

   // Restores the game state from the selected save slot
   public final void loadSettings() {
        BagStore.loadBag();
        GearSets.loadSetStates();
        WeaponSlots.loadUnlocked();
        EquipSets.loadUnlocks();
        ItemSlots.loadUnlocked();
        ShoeCatalog.loadShoes();
        SpellBook.loadState();
        // frameCounter is the chosen save slot. Each flag is read from that slot under its own
        // record key.
        GameScreen2.setFlag(1, Display.readRecord(100724, frameCounter));
        GameScreen2.setFlag(3, Display.readRecord(100916, frameCounter));
        GameScreen2.setFlag(29, Display.readRecord(101105, frameCounter));
        GameScreen2.setFlag(30, Display.readRecord(101153, frameCounter));
        GameScreen2.setFlag(7, Display.readRecord(101201, frameCounter));
        GameScreen2.setFlag(31, Display.readRecord(101249, frameCounter));
        GameScreen2.setFlag(10, Display.readRecord(101345, frameCounter));
        GameScreen2.setFlag(9, Display.readRecord(101297, frameCounter));
        GameScreen2.setFlag(21, Display.readRecord(101393, frameCounter));
        GameScreen2.setFlag(22, Display.readRecord(101441, frameCounter));
        GameScreen2.setFlag(23, Display.readRecord(101489, frameCounter));
        GameScreen2.setFlag(24, Display.readRecord(101537, frameCounter));
        GameScreen2.setFlag(25, Display.readRecord(101585, frameCounter));
        GameScreen2.setFlag(26, Display.readRecord(101633, frameCounter));
        GameScreen2.setFlag(16, Display.readRecord(101729, frameCounter));
        GameScreen2.setFlag(15, Display.readRecord(101681, frameCounter));
        GameScreen2.setFlag(17, Display.readRecord(101777, frameCounter));
        GameScreen2.setFlag(18, Display.readRecord(101825, frameCounter));
        GameScreen2.setFlag(27, Display.readRecord(101873, frameCounter));
        GameScreen2.setFlag(28, Display.readRecord(101921, frameCounter));
        GameScreen2.setFlag(104, Display.readRecord(101969, frameCounter));
        GameScreen2.setFlag(105, Display.readRecord(102017, frameCounter));
        GameScreen2.setFlag(106, Display.readRecord(102065, frameCounter));
        // The player state is loaded after the bag, set, weapon, item, shoe and spell stores.
        player.loadState();
        IconSlot.loadSlotStates();
        Unit.loadEffectTypes();
        // These unlocks are always read from slot 0, so they are shared by every save slot.
        showHelp = Display.readRecord(112961, 0) > 0;
        showMenu = Display.readRecord(112977, 0) > 0;
        expBoostUnlocked = Display.readRecord(112993, 0) > 0;
        bossDefeated = Display.readRecord(113009, 0) > 0;
        eventSeen = Display.readRecord(113025, 0) > 0;
        bossDefeated2 = Display.readRecord(113041, 0) > 0;
        chestOpened = Display.readRecord(113057, 0) > 0;
        doorOpened = Display.readRecord(113073, 0) > 0;
        bossDefeated3 = Display.readRecord(113089, 0) > 0;
        attrReassignUnlocked = Display.readRecord(113105, 0) > 0;
        endingSeen = Display.readRecord(113121, 0) > 0;
    }

    /**
     * Clears the same 23 flags that loadSettings restores; the two lists must be changed together.
     * The unlock booleans are left as they are.
     */
    public static void resetSettings() {
        GameScreen2.setFlag(1, 0);
        GameScreen2.setFlag(3, 0);
        GameScreen2.setFlag(29, 0);
        GameScreen2.setFlag(30, 0);
        GameScreen2.setFlag(7, 0);
        GameScreen2.setFlag(31, 0);
        GameScreen2.setFlag(10, 0);
        GameScreen2.setFlag(9, 0);
        GameScreen2.setFlag(21, 0);
        GameScreen2.setFlag(22, 0);
        GameScreen2.setFlag(23, 0);
        GameScreen2.setFlag(24, 0);
        GameScreen2.setFlag(25, 0);
        GameScreen2.setFlag(26, 0);
        GameScreen2.setFlag(16, 0);
        GameScreen2.setFlag(15, 0);
        GameScreen2.setFlag(17, 0);
        GameScreen2.setFlag(18, 0);
        GameScreen2.setFlag(27, 0);
        GameScreen2.setFlag(28, 0);
        GameScreen2.setFlag(104, 0);
        GameScreen2.setFlag(105, 0);
        GameScreen2.setFlag(106, 0);
    }

    private void drawHelpMenu() {
        drawMainTab(6);
        // The highlight tracks index on a 40-pixel row pitch, centred on the text by (22 -
        // fontHeight) / 2.
        drawRoundBox(80, 98 - (22 - Display.fontHeight) / 2 + 40 * index, 80, 22, 5, 16756540, 9060108);
        // index must stay in 0..3 to match the four four-character labels.
        for (int i = 0; i < 4; i++) {
            if (index == i) {
                Display.graphics.setColor(16771194);
            } else {
                Display.graphics.setColor(14532493);
            }
            // Each menu label is four characters of the combined string
            Display.graphics.drawSubstring("\u5373\u65f6\u5b58\u6863\u6e38\u620f\u5e2e\u52a9\u7cfb\u7edf\u8bbe\u7f6e\u56de\u4e3b\u83dc\u5355",i << 2, 4, 120, 100 + i * 40, 17);
        }
    }

    private void drawDetailPage() {
        drawMainTab(5);
        // cooldown is the number of tabs. Tab 0 is the main line; every other tab is a side line.
        for (int i = 0; i < cooldown; i++) {
            drawSelectBar(2, 50 + i * 25, false);
            drawOutlinedText(Display.graphics, i == 0 ? "\u4e3b\u7ebf" : "\u652f\u7ebf", 4, 51 + i * 25, 20, 5915425, 16045733);
        }
        // The selected tab is drawn again on top with its text colours swapped.
        drawSelectBar(2, 50 + 25 * index, true);
        drawOutlinedText(Display.graphics, index == 0 ? "\u4e3b\u7ebf" : "\u652f\u7ebf", 4, 51 + 25 * index, 20, 16045733, 5915425);
        if (index == 0) {
            // Main-line texts come in pairs: detailPage * 2 is the title, the next index is the
            // body.
            drawColoredText(GameScreen2.textPrice.getText(detailPage << 1), 47, 52, 20, 16045733);
            drawWrappedLines(GameScreen2.textPrice.getText((detailPage << 1) + 1), 47, 52 + Display.fontHeight + 2, 170, 6, Display.fontHeight + 2, 16045733);
            return;
        }
        // Each side entry owns six consecutive texts from activeSlots[index - 1] * 6. Offsets 0,
        // 1, 2, 4 and 5 are drawn as single lines and offset 3 as wrapped lines.
        drawOutlinedText(Display.graphics, GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6), 135, 52, 17, 16045733, 4796426);
        drawColoredText("\u5730\u70b9", 47, 52 + Display.fontHeight, 20, 16045733);
        drawColoredText(GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6 + 1), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight, 20, 16045733);
        drawColoredText("\u4eba\u7269", 47, 52 + (Display.fontHeight << 1), 20, 16045733);
        drawColoredText(GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6 + 2), 47 + Display.fontHeight * 5 / 2, 52 + (Display.fontHeight << 1), 20, 16045733);
        drawColoredText("\u5956\u52b1", 47, 52 + Display.fontHeight * 6, 20, 16045733);
        drawColoredText(GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6 + 4), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight * 6, 20, 16045733);
        drawColoredText(GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6 + 5), 47 + Display.fontHeight * 5 / 2, 52 + Display.fontHeight * 7, 20, 16045733);
        drawWrappedLines(GameScreen2.textTip.getText(Unit.activeSlots[index - 1] * 6 + 3), 47, 52 + Display.fontHeight * 3, 170, 6, Display.fontHeight, 16045733);
    }

    private void drawAnimatedIcon(int x, int y, boolean animate) {
        if (animate) {
            // Cycle through four transforms, three frames each
            hudRow = 0;
            // animFrame / 3 is 0..3 because the modulo below keeps animFrame in 0..11. A quotient
            // of 0 falls through with hudRow 0.
            switch (animFrame / 3) {
                case 1:
                    hudRow = 5;
                    break;
                case 2:
                    hudRow = 3;
                    break;
                case 3:
                    hudRow = 6;
                    break;
            }
            Display.drawTransformed(GameScreen2.spriteFp.getImage(15), x, y, hudRow);
            // The frame only advances while the icon is animated; the static branch leaves it
            // unchanged.
            animFrame++;
            animFrame %= 12;

        } else {
            Display.graphics.drawImage(GameScreen2.spriteFp.getImage(15), x, y, 20);
        }
    }
}
