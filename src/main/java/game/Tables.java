/*
 * Holds static lookup tables for the game's areas and small helpers that read them. A row of the
 * 40-entry tables is picked by area index, and areaMaps turns that index into a row of the
 * 33-entry tables. The coordinate helpers read the camera position in GameScreen, and isCombatArea
 * reads script register 4.
 */
package game;

import game.ui.GameScreen;
import calrevo.ScriptRunner;

// $JF-
public class Tables {
	/**
	 * keyA, keyB and combatFlags are parallel 33-entry tables; one index selects a row across all
	 * three.
	 */
	public static final byte[] keyA = { 48, 62, 63, 34, 35, 51, 52, 44, 45, 46, 47, 53, 54, 58, 59, 43, 42, 41, 55, 60, 61, 64, 65, 66, 49, 50, 56, 57, 36, 40,
			37, 38, 39 };
	public static final byte[] keyB = { 14, 29, 30, 0, 1, 18, 19, 10, 11, 12, 13, 20, 21, 25, 26, 9, 8, 7, 22, 27, 28, 31, 32, 33, 16, 17, 23, 24, 2, 6, 3,
			4, 5 };
	private static boolean[] combatFlags = { true, true, true, true, true, false, false, true, true, true, true, true, true, true, true, false, false, false, true,
			false, false, true, true, true, true, true, true, true, false, false, true, false, true };
	/**
	 * This and the tables through loadBlocks hold 40 entries each; values here stay within 0 to
	 * 32, indexing the 33-entry tables.
	 */
	public static final int[] areaMaps = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 16, 17, 15, 17, 16, 3, 18, 19, 20, 16, 17, 15, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
	/**
	 * At index 21 this table holds -1 where its neighbours hold positive offsets.
	 */
	public static final byte[] flagOffsets = { 87, 101, 102, 67, 68, 90, 91, 83, 84, 85, 86, 92, 93, 97, 98, 77, 75, 74, 81, 82, 80, -1, 94, 99, 100, 76, 78, 79, 103, 104, 105, 88, 89, 95, 96, 69, 73, 70, 71, 72 };
	public static final String[] labels = { "青徐峡", "浊兰溪一", "浊兰溪二", "白虎坡一", "白虎坡二", "逍遥村北", "逍遥村南", "青龙岭一", "青龙岭二", "青龙山一", "青龙山二", "玄枯洞一", "玄枯洞二", "岩岭一", "岩岭二", "林美美家", "村长家", "二子家", "薛神医家", "子岚家", "王秀才家", "", "玄枯洞三", "月河村一", "月河村二", "陆伯年家", "民居", "民居", "朱雀北林一", "朱雀北林二", "朱雀南林", "通幽谷一", "通幽谷二", "玄武崖一", "玄武崖二", "诰天祠", "密道", "古墓一", "古墓二", "幻境" };
	public static final byte[] codeBytes = { 32, 58, 60, 61, 63, 34, 44, 54, 57, 50, 52, 70, 72, 65, 68, 41, 40, 42, 43, 48, 49, 61, -1, 74, 78, 81, 82, 83,
			84, 86, 88, 91, 93, 94, 96, 98, 100, 102, -1, -1 };
	public static final int[] loadBlocks = { 48, 53, 54, 63, 64, 6, 24, 51, 52, 49, 50, 67, 68, 65, 66, 4, 5, 15, 20, 28, 29, -1, -1, 151, 152, 160, -1, -1, 175, 176, 177,
			-1, -1, 190, 218, -1, -1, -1, -1, -1 };
	public static final int[] sceneFlags = { 34, 39 };

	/**
	 * Converts a world coordinate to screen space by subtracting the camera offset, so world x 100
	 * with cameraX 40 gives 60.
	 */
	public static int toScreenX(int a) {
		return a - GameScreen.cameraX;
	}

	public static int toScreenY(int a) {
		return a - GameScreen.cameraY;
	}

	/**
	 * Register 4 must hold 0 to 32 or the lookup throws ArrayIndexOutOfBoundsException; a value of
	 * 5, for example, returns false.
	 */
	public static boolean isCombatArea() {
		return combatFlags[ScriptRunner.registers[4]];
	}
}
