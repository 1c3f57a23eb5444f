package game.ui;

import game.Dice;
import game.Hero;
import game.IconSlot;
import game.ItemCatalog;
import game.ItemSlots;
import game.Items;
import game.SpellBook;
import game.Sprite;
import game.TileSlots;
import game.Unit;
import game.WallSlots;
import game.WeaponSlots;

import calrevo.ScriptLoader;

import app.audio.Display;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen painter and menu input for the in-game UI. drawState() picks what to paint from the
 * static chapter value. Most states repaint a base page first and then overlay a dialog only once
 * dialog.openBox() reports the box is ready.
 */
public final class GameScreen {

	private Calendar calendar;
	public static int chapter;
	private int cursor = -1;
	private int lastCursor = -1;
	private int listCount;
	public static GameScreen2 dialog;
	public static Hero player;
	private int listLeft;
	private int listTop;
	public int index;
	private int detailPage = 0;
	private static boolean cameraDirty;
	public static int counter;
	private int rowOffset;
	private Sprite sprite;
	private int keyCodes[] = { 9, 10, 2, 3, 4 };
	private static String infoText = null;
	private static String titleText = null;
	private static String subtitleText = null;
	private static int dialogWidth;
	private byte buffer[];
	private int bufferPos;
	private byte indexList[];
	private byte bonusPhase;
	private int commandIndex;
	private static String statLabels[] = { "等级：", "属性：", "血：", "法：", "攻：", "防：", "经验：" };
	private int activeSlot;
	private ScriptLoader effectPlayer;
	private static int menuItemId;
	private static int menuPage;
	private static int menuColumn;
	private static int menuRowY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuOffsetX;
	private static int menuOffsetY;
	public static boolean menuActive;
	public static int keyRepeat3;
	public static int frameCounter;
	private int buttonHeight = 60;
	private int animFrame4;
	private int popupHeight = 60;
	private String messageText;
	private int keyRepeat;
	private int leadByte;
	/**
	 * Used as the line spacing of the scrolling message in state 36, so it also sets how long that
	 * scroll runs.
	 */
	private int hudLeft = Display.fontHeight + 5;
	private int tipBoxHeight = 45;
	private int shortcutBoxHeight = 50;
	private int shortcutRowHeight = Display.fontHeight + 2;
	/**
	 * With the default box height of 50 this puts the shortcut prompt at y = 115, inside the box
	 * centred on y = 160.
	 */
	private int shortcutTop = 160 - shortcutBoxHeight + 5;
	public boolean actionQueued = false;
	private int highlightColor = 16711680;
	boolean busy;
	public static boolean showHelp = false;
	public static boolean bossDefeated = false;
	public static boolean showMenu = false;
	public static boolean eventSeen = false;
	public static boolean doorOpened = false;
	public static boolean attrReassignUnlocked = false;
	public static boolean bossDefeated3 = false;
	public static boolean expBoostUnlocked = false;
	private static boolean endingSeen = false;

	/**
	 * Every state redraws its full layer stack on each call. Chapter values with no case (3, 51,
	 * 52, 69 and anything out of range) paint nothing.
	 */
	public final void drawState() {
		switch (GameScreen.chapter) {
		case 1:
			this.paintFrame();
			return;
		case 2:
			this.drawMinimap();
			return;
		case 4:
			this.drawDetailPage();
			return;
		case 5:
			this.drawBackground();
			return;
		case 6:
			this.drawTeamPage();
			return;
		case 7:
			this.drawListPage();
			return;
		case 8:
			this.selectItemAction();
			return;
		case 9:
			this.drawSystemPage();
			return;
		case 10:
			this.drawRecordPage();
			return;
		case 11:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {

				// Only reasons 2, 3 and 5 have a message. Any other value leaves just the frame
				// with an empty box.
				switch (Items.fullReason) {
				case 2:
					this.drawHighlightedText("|" + ItemCatalog.itemNames[0] + "|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					return;

				case 3:
					this.drawHighlightedText("|" + ItemCatalog.itemNames[1] + "|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					break;

				case 5:
					this.drawHighlightedText("|背包|已满",
							120 - Display.fontHeight,
							(320 - Display.fontHeight) / 2, "|",
							16777215, 16711680, 17);
					return;

				default:
					break;
				}

			}
			return;

		case 12:
			this.drawBackground();

			if (dialog.openBox(160, 40, false)) {

				// Types up to 4 are used. Types 11 to 14 show an identify action until
				// identified[index] is set, and every other type equips. Types 5 to 7 get a back
				// button instead of discard.
				dialog.drawButtons(((Items.itemTypes[index] <= 4) ? "使用"
				:(((Items.itemTypes[index] <= 14)
				&& (Items.itemTypes[index] >= 11)
				&& !Items.identified[index])
				? "鉴定"
				: "装备")),
				((Items.itemTypes[index] >= 5)
				&& (Items.itemTypes[index] <= 7) ? "返回"
				: "丢弃"));
			}
			return;

		case 13:
			this.drawItemGrid();
			return;

		case 14:
			this.drawItemDetail();
			return;

		case 15:
			this.drawBackground();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 16:
			this.refreshWithGold();
			return;

		case 17:
			this.scrollUp();
			return;

		case 18:
			this.scrollUp();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 19:
			this.drawTitledPage("选择要替换的装备", this.commandIndex);
			this.drawScrolledList();
			return;

		case 20:
			this.drawTeamPage();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawButtons("替换", "卸下");
			}
			return;

		case 21:
			this.drawTeamPage();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 22:
			this.selectItemAction();

			if (dialog.openBox(160, this.shortcutBoxHeight, false)) {

				this.drawColoredText("快捷键设置为：", 120, this.shortcutTop, 17, 16777215);

				dialog.drawOptions(this.shortcutTop + this.shortcutRowHeight,
						this.shortcutRowHeight, "【*】键", "【0】键", "【#】键");
			}
			return;

		case 23:
			this.drawItemDetail();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 24:
			this.drawConfirmDialog("鉴定", "返回");
			return;

		case 25:
			this.refreshWithGold();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 26:
			this.paintFrame();

			if (this.drawIntro(false)) {

				this.drawColoredText("购买", 50, 264, 20, 1577229);
				this.drawColoredText("售出", 100, 264, 20, 1577229);
				this.drawColoredText("返回", 150, 264, 20, 1577229);

				// getValue(8) selects one of the three labels at x = 50, 100 and 150. The cursor
				// sits 10 px left of its label, so a value of 1 puts it at x = 90.
				GameScreen2.drawCursor(50 + 50 * GameScreen2.getValue(8) - 10, 267, false, 1577229);
			}
			return;

		case 27:
			this.drawTabPage();
			return;

		case 28:
			this.drawSellDialog(this.index, false);
			return;

		case 29:
			this.drawTabPage();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 30:
			this.drawSellList();
			return;

		case 31:
			this.drawSellDialog(Items.itemTypes[indexList[index]] - 1, true);
			return;

		case 32:
		case 33:
		case 34:
			this.paintFrame();

			if (dialog.openBox(160, this.tipBoxHeight, false)) {
				// chapter is checked again here to choose which hint text to show in the shared
				// tip box.
				switch (GameScreen.chapter) {
				case 32:
					this.drawWrappedLines(
							"按【2】、【4】、【6】、【8】键进行移动，按【5】键进行攻击",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					return;
				case 33:
					this.drawWrappedLines(
							"面对敌人时，可双击方向键穿越至敌人身后进行背击",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					return;
				case 34:
					this.drawWrappedLines(
							"在战斗中，按【*】【0】【#】键可施放对应法术",
							20, 160 - this.tipBoxHeight + 10, 198, 6,
							Display.fontHeight + 3, 16777215);
					break;
				default:
					break;
				}
			}
			return;

		case 35:
			this.paintFrame();

			if (this.drawIntro(true)) {
				this.drawText();
			}
			return;

		case 36:
			drawMessagePanel();

			// Clips to the message area so the scrolling text cannot spill over the panel. The
			// clip is reset to the full 240x320 screen before returning so later painting is not
			// cut off.
			Display.graphics.setClip(0, 85, 240, 230);

			// Text whose length times the font height is under 170 fits on one centred line.
			// Anything longer is wrapped and scrolled.
			if (this.messageText.length() * Display.fontHeight < 170) {
				this.drawColoredText(this.messageText, 120,
						(320 - Display.fontHeight) / 2, 17, 0);
			} else {
				// longer text scrolls upward line by line
				this.drawWrappedLines(this.messageText, 35,
						230 - 5 * this.keyRepeat, 170, 6,
						this.hudLeft, 0);
			}

			Display.graphics.setClip(0, 0, 240, 320);
			// keyRepeat counts frames and moves the wrapped text up 5 px per frame.
			this.keyRepeat++;

			// The action fires only after the last line has scrolled past. For example, with
			// hudLeft 17 and leadByte 4 that is (145 + 68) / 5 = 42 frames. It also requires
			// actionQueued to be set.
			if (this.keyRepeat > (145 + this.hudLeft * this.leadByte) / 5 && this.actionQueued) {
				this.playEffect();
			}
			return;

		case 37:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {

				// The save is written only when the confirm choice is 1. The result message is
				// drawn either way.
				if (GameScreen2.confirmChoice == 1) {

					// write the save record: header, timestamp, then game state
					Display.saveInt(1, 1, 0);
					// frameCounter is the zero-based save slot, which state 68 shows to the player
					// as frameCounter + 1.
					Display.saveInt(1, 112529, frameCounter);

					this.calendar.setTime(new Date());

					Display.saveInt(this.calendar.get(1), 112580, frameCounter);
					// Calendar.MONTH is zero-based, so 1 is added to store the usual month number.
					// Fields 1, 5, 11 and 12 are year, day of month, hour of day and minute.
					Display.saveInt(this.calendar.get(2) + 1, 112769, frameCounter);
					Display.saveInt(this.calendar.get(5), 112817, frameCounter);
					Display.saveInt(this.calendar.get(11), 112865, frameCounter);
					Display.saveInt(this.calendar.get(12), 112913, frameCounter);

					Items.save();
					Dice.save();
					WeaponSlots.saveUnlocked();
					TileSlots.save();
					ItemSlots.saveUnlocked();
					WallSlots.save();
					SpellBook.saveState();

					Display.saveInt(GameScreen2.getValue(1), 100724, frameCounter);
					Display.saveInt(GameScreen2.getValue(3), 100916, frameCounter);
					Display.saveInt(GameScreen2.getValue(29), 101105, frameCounter);
					Display.saveInt(GameScreen2.getValue(30), 101153, frameCounter);
					Display.saveInt(GameScreen2.getValue(7), 101201, frameCounter);
					Display.saveInt(GameScreen2.getValue(31), 101249, frameCounter);
					Display.saveInt(GameScreen2.getValue(10), 101345, frameCounter);
					Display.saveInt(GameScreen2.getValue(9), 101297, frameCounter);
					Display.saveInt(GameScreen2.getValue(21), 101393, frameCounter);
					Display.saveInt(GameScreen2.getValue(22), 101441, frameCounter);
					Display.saveInt(GameScreen2.getValue(23), 101489, frameCounter);
					Display.saveInt(GameScreen2.getValue(24), 101537, frameCounter);
					Display.saveInt(GameScreen2.getValue(25), 101585, frameCounter);
					Display.saveInt(GameScreen2.getValue(26), 101633, frameCounter);
					Display.saveInt(GameScreen2.getValue(16), 101729, frameCounter);
					Display.saveInt(GameScreen2.getValue(15), 101681, frameCounter);
					Display.saveInt(GameScreen2.getValue(17), 101777, frameCounter);
					Display.saveInt(GameScreen2.getValue(18), 101825, frameCounter);
					Display.saveInt(GameScreen2.getValue(27), 101873, frameCounter);
					Display.saveInt(GameScreen2.getValue(28), 101921, frameCounter);
					Display.saveInt(GameScreen2.getValue(104), 101969, frameCounter);
					Display.saveInt(GameScreen2.getValue(105), 102017, frameCounter);
					Display.saveInt(GameScreen2.getValue(106), 102065, frameCounter);

					player.saveState();

					IconSlot.saveSlotStates();
					Unit.saveEffectTypes();

					// Flushed only after every field and subsystem has written its part, so the
					// slot is committed as one record.
					Display.flushSave();
				}
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 38:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 39:
			this.paintFrame();
			// animFrame4 counts frames since defeat. For the first 6 frames the screen alternates
			// between setting counter and blinking the player, and after that the defeat popup
			// opens.
			this.animFrame4++;

			if (this.animFrame4 > 6) {

				// The height is reset on every frame because the box and the title position both
				// depend on it.
				this.popupHeight = 60;

				if (!dialog.openBox(160, this.popupHeight, false)) {
					return;
				}

				this.drawColoredText("游   戏   失   败   ！", 120, 160
						- this.popupHeight + 5, 17, 16777215);

				dialog.drawButtons("原地复活", "回主菜单");
			} else {

				// blink while the defeat popup is pending
				if (this.animFrame4 % 2 == 0) {
					counter = 16711680;
				} else {
					player.blink();
				}
			}
			return;

		case 40:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 41:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessage(this.highlightColor);
			}
			return;

		case 42:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 43:
			this.drawConfirmDialog("是", "否");
			return;

		case 44:
			this.drawItemGrid();

			if (this.drawIntro(true)) {
				this.drawText();
			}
			return;

		case 45:
			this.drawItemDetail();

			if (this.drawIntro(true)) {
				this.drawText();
			}
			return;

		case 46:
			this.drawConfirmDialog("是", "否");
			return;

		case 47:
		case 48:
		case 56:
			this.paintFrame();

			if (this.drawIntro(true)) {
				this.drawText();
			}
			return;

		case 49:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 50:
			this.paintFrame();

			this.buttonHeight = 60;

			if (dialog.openBox(160, this.buttonHeight, false)) {
				this.drawColoredText("打BOSS前是否保存？", 120, 160 - this.buttonHeight + 5, 17, 16777215);
				dialog.drawButtons("保存", "返回");
			}
			return;

		case 53:
			this.drawSaveSlots();

			if (dialog.openBox(160, 40, true)) {
				this.drawColoredText("暂时不能保存", 120,
						(320 - Display.fontHeight) / 2, 17, 16777215);
			}
			return;

		case 54:
			this.drawConfirmDialog("是", "否");
			return;

		case 55:
			Display.clearScreen(0);
			this.drawColoredText("未完待续…", 120, 160, 17, 16777215);
			this.drawOutlinedText(Display.graphics, "回主菜单",
					240 - ((Display.fontHeight + 1) << 2),
					320 - (Display.fontHeight + 1), 20, 16711680, 16777215);
			return;

		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			this.drawEncyclopedia();
			return;

		case 62:
			this.paintFrame();

			if (dialog.openBox(160, 20, true)) {
				GameScreen2.drawMessage(16711680);
			}
			return;

		case 63:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				this.drawColoredText("物品栏已满，不", 10, 160 - (Display.fontHeight + 2), 20, 16777215);
				this.drawColoredText("能触发剧情！", 10, 162, 20, 16777215);
			}
			return;

		case 64:
			this.drawTeamPage();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawButtons("装备", "返回");
			}
			return;

		case 65:
			this.drawSaveSlots();
			return;

		case 66:
			this.paintFrame();

			if (dialog.openBox(160, 40, false)) {
				dialog.drawButtons("存档", "取消");
			}
			return;

		case 67:
			this.paintFrame();

			if (dialog.openBox(160, 40, true)) {
				this.drawColoredText("无可卖物品！", 120,
						(320 - Display.fontHeight) / 2, 17, 16777215);
			}
			return;

		case 68:
			this.drawSaveSlots();

			this.buttonHeight = 60;

			if (dialog.openBox(160, this.buttonHeight, false)) {

				// The slot number is shown one-based.
				this.drawColoredText("存为：存档" + (frameCounter + 1) + "？",
						120, 160 - this.buttonHeight + 5,
						17, 16777215);

				dialog.drawButtons("储存", "取消");
			}
			return;

		case 70:
			this.drawHelpScreen();
			break;

		default:
			break;
		}
	}

	/**
	 * The layout for the current page is set before the key is handled, so a page change made here
	 * takes effect on the next call. Pages map to tip ids in the order 22, 23, 29, 24, 25, 30, 31,
	 * not in numeric order.
	 */
	private void updateMenuLayout() {
		menuWidth = 75;
		menuHeight = 22;
		switch (menuPage) {
		case 0:
			menuItemId = 22;
			menuColumn = 2;
			menuRowY = 43;
			menuOffsetX = 0;
			menuOffsetY = 0;
			break;
		case 1:
			menuItemId = 23;
			menuColumn = 2;
			menuRowY = 78;
			menuOffsetX = 0;
			menuOffsetY = 33;
			break;
		case 2:
			menuItemId = 29;
			menuColumn = 2;
			menuRowY = 113;
			menuOffsetX = 0;
			menuOffsetY = 66;
			break;
		case 3:
			menuItemId = 24;
			menuColumn = 2;
			menuRowY = 148;
			menuOffsetX = 0;
			menuOffsetY = 99;
			break;
		case 4:
			menuItemId = 25;
			menuColumn = 2;
			menuRowY = 183;
			menuOffsetX = 0;
			menuOffsetY = 132;
			break;
		case 5:
			menuItemId = 30;
			menuColumn = 2;
			menuRowY = 218;
			menuOffsetX = 0;
			menuOffsetY = 166;
			break;
		case 6:
			menuItemId = 31;
			menuColumn = 2;
			menuRowY = 253;
			menuOffsetX = 0;
			menuOffsetY = 199;
			break;
		default:
			break;
		}
		switch (Display.keyCode) {
		case -7:
			requestState(1);
			keyRepeat3 = 0;
			return;

		case -6:
			// Each tip opens only while its flag is unset. Otherwise menuActive is cleared so
			// nothing stays open.
			switch (menuItemId) {
			case 22:
				if (!bossDefeated) {
					menuActive = true;
					dialog.openTip(22);
				} else {
					menuActive = false;
				}
				break;
			case 23:
				if (!showMenu) {
					menuActive = true;
					dialog.openTip(23);
				} else {
					menuActive = false;
				}
				break;
			case 24:
				if (!eventSeen) {
					menuActive = true;
					dialog.openTip(24);
				} else {
					menuActive = false;
				}
				break;
			case 25:
				if (!doorOpened) {
					menuActive = true;
					dialog.openTip(25);
				} else {
					menuActive = false;
				}
				break;
			case 29:
				// Tip 29 is available only below level 60 and before bossDefeated3. Opening it at
				// levels 26 to 29 also sets attrReassignUnlocked.
				if (!bossDefeated3 && player.level < 60) {
					if (player.level < 30 && player.level > 25 && !attrReassignUnlocked) {
						attrReassignUnlocked = true;
					}
					menuActive = true;
					dialog.openTip(29);
				} else {
					menuActive = false;
				}
				break;
			case 30:
				if (!expBoostUnlocked) {
					menuActive = true;
					dialog.openTip(30);
				} else {
					menuActive = false;
				}
				break;
			case 31:
				if (!endingSeen) {
					menuActive = true;
					dialog.openTip(31);
				} else {
					menuActive = false;
				}
				break;
			default:
				break;
			}
			return;

		case -2:
		// 56 and 50 are the character codes of '8' and '2', so the number keys move the selection
		// just like the other code in each case.
		case 56:
			// Clamped to the last page (6). Pressing down there does not reset keyRepeat3.
			if (menuPage >= 6) {
				menuPage = 6;
				return;
			}
			menuPage++;
			keyRepeat3 = 0;
			break;

		case -1:
		case 50:
			// Clamped to the first page (0).
			if (menuPage <= 0) {
				menuPage = 0;
				return;
			}
			menuPage--;
			keyRepeat3 = 0;
			return;

		default:
			break;
		}
	}
}
