/*
 * Shows and drives a paid-item offer flow through the static state field: 0 is the scrollable
 * offer text, 1 is sending, 2 is the success page, 3 is the failure page, and -1 is finished.
 * show() opens the offer and locks the display, and render() is then called repeatedly; each call
 * draws the current page and reacts to Display.key. Pressing -6 on the offer asks the
 * PaymentService to send, and its result comes back through handleKey(), which switches to the
 * success or failure page. The success page's -6 grants the item picked by itemId, saves flags and
 * returns to a game screen.
 */
package app.audio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.ui.GameScreen;
import game.ui.GameScreen2;
import game.ui.STA;
import app.core.billing.PaymentHandler;
import app.core.billing.PaymentListener;
import app.core.billing.PaymentService;

public final class PurchasePage
implements PaymentListener
{ private static int state;
  private int index;
  private int itemId;
  private String message;
  private String hint;
  private String failMessage;
  /**
   * Wrapped-line layout from TextUtil.wrap: element 0 is the line count, and element k (k ≥ 1) is
   * the character count of line k-1, as read by drawLines.
   */
  private byte[] lines;
  /**
   * Index of the first visible offer line; each step moves the text up by one 20-pixel row.
   */
  private int scroll;
  /**
   * Static, so it survives between instances; it is raised to 1 by a success callback and cleared
   * only once the item is granted.
   */
  private static int retries = 0;
  /**
   * Static and replaced by each new instance, which registers itself as the payment listener.
   */
  public static PaymentService controller;
  private static GameScreen game;
  private GameScreen2 canvas;

  public PurchasePage(GameScreen2 canvas, GameScreen game)
  {
    this.index = 0;

    this.message = "";
    this.failMessage = "短信发送失败，可能您的电话卡余额不足。请确认电话卡余额充足后再尝试";
    this.lines = null;
    this.scroll = 0;

    this.canvas = null;
    // The handler is started before the fields it may call back into are set, so a callback during
    // start() would see a null canvas.
    int pad = 7; controller = new PaymentHandler(this);
    controller.start(STA.resource); this.canvas = canvas;
    PurchasePage.game = game;
  }

  public final void render()
  {
    switch (state) {
    case 1:
      Graphics sendingGraphics = Display.graphics;

      drawBackground(sendingGraphics);
      sendingGraphics.setColor(16777215);
      sendingGraphics.drawString("发送中，请稍候...", 3, Display.font.getHeight() + 2 + 5, 20);
      break;
    case 0:
      Graphics offerGraphics = Display.graphics;

      drawBackground(offerGraphics);

      offerGraphics.setColor(16777215);
      // The clip below is 220 pixels tall at 20 pixels per row, so 11 rows fit; longer text is
      // left-aligned with a scroll bar, shorter text is centered at x=120.
      boolean needsPaging = 11 < this.lines[0];

      offerGraphics.setColor(16777215);
      offerGraphics.setClip(0, 68, 240, 220);
      offerGraphics.setColor(16777215);
      int x = needsPaging ? 5 : 120;
      int y = 68 - this.scroll * 20;
      int anchor = needsPaging ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP;
      drawLines(offerGraphics, this.message, x, y, anchor, this.lines);
      offerGraphics.setClip(0, 0, 240, 320);
      if (needsPaging) {
        // This works out to x=230, leaving a 6-pixel-wide track that ends 4 pixels from the right
        // edge.
        int barX = 240 - 8 - 7 + 5;
        int barY = 68;
        int barHeight = 224;
        int totalLines = this.lines[0];
        int topLine = this.scroll;

        offerGraphics.setColor(11501077);
        offerGraphics.drawRect(barX, barY, 7 - 1, barHeight);

        // The thumb's height is the visible share of the track and its offset is the scrolled
        // share, e.g. 22 lines at scroll 5 give top 68+5*224/22=118 and height 224*11/22=112.
        int h = 11 > totalLines ? totalLines : 11;
        offerGraphics.setColor(11501077);
        offerGraphics.fillRect(barX + 2, barY + topLine * barHeight / totalLines, 7 - 4, barHeight * h / totalLines);
      }

      switch (Display.key) {
      case -6:
        // The state is set to 1 before sending so that the next frame shows the sending page while
        // the result is pending.
        state = 1;
        loadContent(1);
        requestSend();
        break;
      case -7:
        // Cancel undoes the busy and input lock from show(); item 100 returns to screen 2, the
        // listed items to screen 6 (item 28 also resets progress), and any other id queues no
        // screen.
        Display.setBusy(false);
        Display.setInputEnabled(true);
        switch (this.itemId) {
        case 100:
          GameScreen2.queueScreen(2);
          break;
        case 24:
          GameScreen2.queueScreen(6);
          break;
        case 22:
          GameScreen2.queueScreen(6);
          break;
        case 27:
          GameScreen2.queueScreen(6);
          break;
        case 26:
          GameScreen2.queueScreen(6);
          break;
        case 25:
          GameScreen2.queueScreen(6);
          break;
        case 23:
          GameScreen2.queueScreen(6);
          break;
        case 31:
          GameScreen2.queueScreen(6);
          break;
        case 30:
          GameScreen2.queueScreen(6);
          break;
        case 28:
          GameScreen.resetProgress();
          GameScreen2.queueScreen(6);
          break;
        case 21:
          GameScreen2.queueScreen(6);
          break;
        case 29:
          GameScreen2.queueScreen(6);
        }

        GameScreen.mallScroll = 0;
        break;
      }

      switch (Display.key) {
      case Canvas.KEY_NUM8:
      case -2:
        // Scrolling stops once the last line is in the last visible row, e.g. 22 lines allow
        // scroll values 0 to 11.
        if (this.scroll + 11 < this.lines[0])
          this.scroll += 1;
        break;
      case Canvas.KEY_NUM2:
      case -1:
        if (this.scroll > 0)
          this.scroll -= 1;
        break;
      }

      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(35), 0, 320 - GameScreen2.spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(42), 0, 320 - GameScreen2.spriteTitle.getImage(42).getHeight() - GameScreen2.spriteTitle.getImage(42).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(35), 240 - GameScreen2.spriteTitle.getImage(35).getWidth(), 320 - GameScreen2.spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(31), 240 - GameScreen2.spriteTitle.getImage(31).getWidth(), 320 - GameScreen2.spriteTitle.getImage(31).getHeight() - GameScreen2.spriteTitle.getImage(31).getHeight(), 20);
      break;
    case 3:
      Graphics failureGraphics = Display.graphics;

      drawBackground(failureGraphics);
      failureGraphics.setColor(16777215);
      // The text block, plus one spare row, is centered vertically and drawing starts one row
      // down, e.g. 4 lines give (320-100)/2=110 and a first row at 130.
      int startY = (320 - (this.lines[0] + 1) * 20) / 2;
      drawLines(failureGraphics, this.failMessage, 120, startY + 20, Graphics.HCENTER | Graphics.TOP, this.lines);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(35), 0, 320 - GameScreen2.spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(4), 0, 320 - GameScreen2.spriteTitle.getImage(4).getHeight() - GameScreen2.spriteTitle.getImage(4).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(35), 240 - GameScreen2.spriteTitle.getImage(35).getWidth(), 320 - GameScreen2.spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(34), 240 - GameScreen2.spriteTitle.getImage(34).getWidth(), 320 - GameScreen2.spriteTitle.getImage(34).getHeight() - GameScreen2.spriteTitle.getImage(34).getHeight(), 20);
      switch (Display.key) {
      case -6:
        // Retry goes back to the offer page, which re-wraps the offer message and resets
        // scrolling.
        state = 0;
        loadContent(0);
        break;
      case -7:
        Display.setBusy(false);
        Display.setInputEnabled(true);
        GameScreen2.queueScreen(6);
        GameScreen2.restartMusic();
      }

      break;
    case 2:
      Graphics successGraphics = Display.graphics;
      drawBackground(successGraphics);
      successGraphics.setColor(16777215);

      successGraphics.drawString("百分网ByFen.com分享", 120, 151, Graphics.HCENTER | Graphics.TOP);

      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(35), 0, 320 - GameScreen2.spriteTitle.getImage(35).getHeight(), 20);
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(42), 0, 320 - GameScreen2.spriteTitle.getImage(42).getHeight() - GameScreen2.spriteTitle.getImage(42).getHeight(), 20);

      switch (Display.key) {
      case -6:
        // A success callback leaves retries at 1, so this branch grants the item; the else branch
        // sends again.
        if (retries == 1) {
          // State -1 matches no case above, so later frames draw only the title image below.
          state = -1;
          Display.setBusy(false);
          Display.setInputEnabled(true);
          switch (this.itemId) {
          case 100:
            GameScreen2.queueScreen(2);
            break;
          case 24:
            GameScreen.bossDefeated = true;
            GameScreen2.queueScreen(6);
            break;
          case 22:
            GameScreen.showMenu = true;
            GameScreen2.queueScreen(6);
            break;
          case 27:
            GameScreen.chestOpened = true;
            GameScreen2.queueScreen(6);
            break;
          case 26:
            GameScreen.bossDefeated2 = true;
            GameScreen2.queueScreen(6);
            break;
          case 25:
            GameScreen.eventSeen = true;
            GameScreen2.queueScreen(6);
            break;
          case 23:
            GameScreen.expBoostUnlocked = true;
            GameScreen2.queueScreen(6);
            break;
          case 31:
            GameScreen.addGold(50000);
            GameScreen2.queueScreen(6);
            break;
          case 30:
            GameScreen.attrReassignUnlocked = true;
            GameScreen2.queueScreen(6);
            break;
          case 28:
            GameScreen.doorOpened = true;
            GameScreen2.queueScreen(6);
            break;
          case 21:
            GameScreen.expandInventory();
            GameScreen2.queueScreen(6);
            break;
          case 29:
            // Below level 60 the item adds 5 to progress; at exactly level 60 it sets a flag
            // instead.
            if (GameScreen.player.level < 60) {
              GameScreen.addProgress(5);
            }
            if (GameScreen.player.level == 60) {
              GameScreen.bossDefeated3 = true;
            }

            GameScreen2.queueScreen(6);
          }

          // Clearing retries ensures the next purchase needs its own success callback before
          // granting.
          retries = 0;
          GameScreen.mallScroll = 0;
          GameScreen.saveFlags();
        } else {
          state = 1;
          requestSend();
        }break;
      }

      break;
    }
    Display.graphics.setColor(16777215);
    // The offer and success pages use title image 32; every other state, including -1, uses image
    // 6.
    if ((state != 0) && (state != 2)) Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(6), 120, 1, Graphics.HCENTER | Graphics.TOP);
    else
      Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(32), 120, 1, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Entry point: stores the item and its text, opens the offer page, and locks the display until a
   * cancel or a grant unlocks it.
   */
  public final void show(String message, int itemId)
  {
    this.itemId = itemId;
    this.message = message;
    loadContent(0);
    Display.setBusy(true);
    Display.setInputEnabled(false);
    this.scroll = 0;
  }

  private static void drawBackground(Graphics graphics)
  {
    // Clears the screen, draws image 1 and a mirrored copy to its right shifted up so that 50
    // pixels sit above its vertical middle, then a 21-pixel black header with three 1-pixel
    // stripes under it.
    Display.resetClip(0);
    graphics.setColor(1967107);
    graphics.fillRect(0, 0, 240, 320);
    Display.graphics.drawImage(GameScreen2.spriteTitle.getImage(1), 0, -(GameScreen2.spriteTitle.getImage(1).getHeight() / 2 - 50), 20);

    Display.drawMirrored(GameScreen2.spriteTitle.getImage(1), GameScreen2.spriteTitle.getImage(1).getWidth(), -(GameScreen2.spriteTitle.getImage(1).getHeight() / 2 - 50), 20);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 21);
    graphics.fillRect(0, 22, 240, 1);
    graphics.fillRect(0, 24, 240, 1);
    graphics.fillRect(0, 26, 240, 1);
  }

  private static void drawLines(Graphics graphics, String text, int x, int y, int anchor, byte[] lineInfo)
  {
    int offset = 0;
    int i = 0;
    while (i < lineInfo[0]) {
      if (i == 0)
        offset = 0;
      else {
        offset += lineInfo[i];
      }

      // The last line always runs to the end of the text, and any end past the text length is
      // clamped to it, so a layout that falls short of or overshoots the string never splits out
      // of range.
      int end = i + 1 >= lineInfo[0] ? text.length() : offset + lineInfo[(i + 1)];
      if (end >= text.length()) end = text.length();

      // Empty ranges are skipped but still take their 20-pixel row.
      if (offset < end) {
        graphics.setFont(Display.font);
        graphics.drawString(text.substring(offset, end), x, y + i * 20, anchor);
      }
      i++;
    }
  }

  private void loadContent(int stateIndex)
  {
    // This sets the shared state as well, so callers that set state first and then call this get
    // the same value.
    state = stateIndex;
    switch (state) {
    case 0:
      // Only the offer page resets scrolling here; re-wrapping the failure text in states 1 and 3
      // leaves scroll as it was.
      this.lines = TextUtil.wrap(this.message, 220, 12);
      this.scroll = 0;
      break;
    case 1:
      this.lines = TextUtil.wrap(this.failMessage, 220, 12);
      break;
    case 3:
      this.lines = TextUtil.wrap(this.failMessage, 220, 12);
      break;
    case 2:
      // An itemId with no text below leaves an empty string, which wraps to whatever layout
      // TextUtil gives for empty text.
      String text = "";
      if (this.itemId == 21) {
        text = "您的道具栏又满了，回村变卖道具路程遥远，扔掉又太过可惜，还是赶快开通道具栏扩充功能吧，这将增加您整整10倍的道具栏数量，让您不再为整理道具而发愁，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久实现此功能。";
      }
      else if (this.itemId == 22) {
        text = "立即开启“四倍掉宝”功能，提升各类物品的掉落几率，同时也让您的顶级装备获取几率超级提升，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久提升四倍掉宝几率。";
      }
      else if (this.itemId == 23) {
        text = "您还在为缓慢的升级速度发愁吗？那就赶快开通“四倍经验”吧，永久提升四倍战斗经验，强力加快您的升级速度，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久提升四倍战斗经验。";
      }
      else if (this.itemId == 29) {
        text = "如果您已经厌倦了无聊的打怪练级，何不立即选择“连升五级”，瞬间提升自身属性，去直接体验不败的王者感受，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可立即连升五级。";
      }
      else if (this.itemId == 28) {
        text = "当前等级已满，如果您要继续体验升级的乐趣，请立即开通等级上限开放功能，开放后的等级上限可达到60级，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久开放等级上限。";
      }
      else if (this.itemId == 31) {
        text = "买东西，钱不够？不要紧，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可立即获得五万金币。";
      }
      else if (this.itemId == 26) {
        text = "立刻开启即时存档功能，让您不再为寻找野外记录点而发愁，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久实现此即时存档功能。";
      }
      else if (this.itemId == 30) {
        text = "游戏中的属性分配方式对您的战斗方式影响巨大，如果您想一次性体验多种战斗方式，可开启“洗属性分配点”功能，让您在血攻、法攻、敏攻间自由切换战斗方式，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久开启“洗属性分配点”功能。";
      }
      else if (this.itemId == 27) {
        text = "您还在承受往返于游戏各个世界的奔波劳碌之苦吗？赶快开启驿站功能吧，它能让您快速穿梭于整个游戏世界，省时又省力，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久实现此驿站功能。";
      }
      else if (this.itemId == 25) {
        text = "如果您在战斗中是偏好法术攻击的玩家，何不开启“瞬间施法”功能，让您的法术攻击无需等待冷却时间，从而更加流畅自如的战斗，只需支付信息费2元/条（共1条，合计2元，不含通信费），即可永久开启“瞬间施法”功能。";
      }
      else if (this.itemId == 24) {
        text = "您还在为打怪中突然的药品耗尽问题而烦恼吗？那就赶快开通“法瓶血瓶无限”吧，只需支付2元，即可永久性拥有无限量血瓶和法瓶，需发送1条短信，2元/条（不含通信费）。";
      }

      this.hint = text;
      this.lines = TextUtil.wrap(this.hint, 220, 12);
      this.scroll = 0;
    }
  }

  private void requestSend()
  {
    controller.send(2);
  }

  // Send result: -1 shows the failure page, 1 the success page
  public final void handleKey(int key)
  {
    switch (key) {
    case -1:
      state = 3;
      loadContent(3);
      break;
    case 1:
      // Retries is capped at 1, so repeated success callbacks do not raise it further.
      if (retries < 1) {
        retries += 1;
      }

      state = 2;
      loadContent(2);
    }
  }
}
