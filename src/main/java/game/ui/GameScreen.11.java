package game.ui;

import app.audio.SaveData;
import app.codes.TileMap;
import game.BagStore;
import game.BossEnemy;
import game.CombatCalc;
import game.GearSets;
import game.Hero;
import game.ItemCatalog;
import game.MaterialCatalog;
import game.Tables;
import calrevo.ScriptLoader;

public final class GameScreen {

	public static int chapter;

	public TileMap map;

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

	public int blinkTimer;

	public static Hero player;

	private ScriptLoader effectPlayer;

	/**
	 * Ids 4-7 take names from itemNames at itemId-1, and ids 21-26 from materialNames at
	 * itemId-21. Other ids are still added, but the HUD message is left as it was.
	 */
	public final void notifyObtained(byte itemId) {
		BagStore.addItem(itemId);

		if (itemId >= 4 && itemId <= 7) {
			Hud.setMessage("\u5f97\u5230|" + ItemCatalog.itemNames[itemId - 1]);
		} else if (itemId >= 21 && itemId <= 26) {
			Hud.setMessage("\u5f97\u5230|" + MaterialCatalog.materialNames[itemId - 21]);
		}

		requestState(41);
		effectPlayer.resume();
	}

	public final void notifyObtainedWithCount(byte itemId, int n) {
		BagStore.addCount(itemId, n);

		Hud.setMessage("\u5f97\u5230|" + ItemCatalog.itemNames[itemId - 1] + "X" + n);
		requestState(41);
		effectPlayer.resume();
	}

	public final void notifyObtainedItem(byte slot) {
		GearSets.activateSlot(slot);
		Hud.setMessage("\u5f97\u5230|" + GearSets.setNames[slot]);
		requestState(41);
		effectPlayer.resume();
	}

	public final void notifyExperience(int amount) {
		player.gainExp(amount);
		Hud.setMessage("\u5f97\u5230\u7ecf\u9a8c|" + amount);
		requestState(41);
		effectPlayer.resume();
	}

	public final void notifySceneOpened(int sceneIdx) {
		int c = -1;
		Hud.drawTextTop(Tables.limits[sceneIdx], 2);
		switch (sceneIdx) {
			case 0:
				c = 9;
				break;
			case 1:
				c = 6;
				break;
		}
		// Only scenes 0 and 1 have a label index (9 and 6).
		Hud.setMessage("\u573a\u666f|" + Tables.labels[c] + "|\u5df2\u5f00\u653e");
		requestState(42);
		effectPlayer.resume();
	}

	public final void notifyMainTaskUpdated() {
		Hud.setMessage("|\u4e3b\u7ebf|\u4efb\u52a1\u66f4\u65b0");
		requestState(42);
		effectPlayer.resume();
	}

	/**
	 * Material names start at id 21, so itemId must be at least 21.
	 */
	public final void notifyLost(byte itemId) {
		BagStore.removeItem(itemId);
		Hud.setMessage("\u5931\u53bb|" + MaterialCatalog.materialNames[itemId - 21]);
		requestState(42);
		effectPlayer.resume();
	}

	public final void showDialog() {
		new BossEnemy(this, 204, 395, (byte) 3);
	}

	public final void showStatusPanel() {
		map.setMode(22, 2);
		map.setTile(0, 42, 0);
	}

	public static void reportLevelFlag() {
		Hud.setFlag(107, BagStore.bagSize >= 100 ? 1 : 0);
	}

	public static void saveFlags() {
		// Each flag is stored at its own record offset, then the record is flushed.
		SaveData.write((showHelp ? 1 : 0), 112961, 0);
		SaveData.write((showMenu ? 1 : 0), 112977, 0);
		SaveData.write((expBoostUnlocked ? 1 : 0), 112993, 0);
		SaveData.write((bossDefeated ? 1 : 0), 113009, 0);
		SaveData.write((eventSeen ? 1 : 0), 113025, 0);
		SaveData.write((bossDefeated2 ? 1 : 0), 113041, 0);
		SaveData.write((chestOpened ? 1 : 0), 113057, 0);
		SaveData.write((doorOpened ? 1 : 0), 113073, 0);
		SaveData.write((bossDefeated3 ? 1 : 0), 113089, 0);
		SaveData.write((attrReassignUnlocked ? 1 : 0), 113105, 0);
		SaveData.write((endingSeen ? 1 : 0), 113121, 0);
		SaveData.commit();
	}

	/**
	 * True in chapter 29 when the HUD message ends with the given suffix, or when the bag holds at
	 * least 10 while showHelp is still false.
	 */
	public static boolean isReadyToAdvance() {
		if (chapter == 29 && Hud.message.endsWith("\u5df2\u6ee1")) {
			return true;
		}
		if (BagStore.bagSize >= 10 && !showHelp) {
			return true;
		}
		return false;
	}

	public static void markIntroDone() {
		showHelp = true;
	}

	/**
	 * Sets level to 30 and refills HP and MP for that level. Experience and points are not
	 * touched.
	 */
	public static void resetProgress() {
		player.level = 30;
		player.hp = CombatCalc.getMaxHp(player);
		player.mp = CombatCalc.getMaxMp(player);
		player.levelProgress = 0;
	}

	/**
	 * Level is capped at 60. For example, at level 58 with amount 5, amount becomes 2, level
	 * becomes 60, statPoints rises by 8 and skillPoints by 2. At 60 or above, nothing changes.
	 */
	public static void addProgress(int amount) {
		if (player.level >= 60) {
			return;
		} else if (player.level + amount > 60) {
			amount = 60 - player.level;
		}
		player.level += amount;
		// HP and MP are refilled only after the level has been raised.
		player.hp = CombatCalc.getMaxHp(player);
		player.mp = CombatCalc.getMaxMp(player);
		player.statPoints += amount * 4;
		player.skillPoints += amount;
	}

	public static void addExperience(int exp) {
		player.experience += exp;
	}
}
