/*
 * Activates tile-map event groups once story progress allows. Flag 3 selects a rule; most rules
 * compare flag 1 with a threshold or need flag 17 set, while two fire unless flag 26 or flag 24
 * equals 2.
 */
package game;

import app.codes.TileMap;
import game.ui.GameScreen2;

/** 自动解锁规则 */
public final class UnlockRules {
	public static void checkUnlocks() {
		// Values of flag 3 not listed here activate nothing.
		switch (GameScreen2.getFlag(3)) {
		case 0:
			switch (GameScreen2.getFlag(26)) {
				case 2: break;
				default: TileMap.activateEvents(198); break;
			}
		break;
		case 2: if (GameScreen2.getFlag(1)>=10) {
			TileMap.activateEvents(84); }
		break;
		case 4: switch (GameScreen2.getFlag(24)) {
					case 2: break;
					default: TileMap.activateEvents(148); break;
		}
		break;
		case 8:
			if (GameScreen2.getFlag(1)>=8) {
				TileMap.activateEvents(82); }
		break;
		case 12:
			if (GameScreen2.getFlag(17)>0) {
				TileMap.activateEvents(135);
				TileMap.activateEvents(80);
			}
		break;
		case 16:
			if (GameScreen2.getFlag(1)>=2) {
				TileMap.activateEvents(11);
			}
		break;
		case 22: if (GameScreen2.getFlag(17)>0) {
					TileMap.activateEvents(137);
				}
		break;
		case 35:
			// These rules use strict greater-than: flag 1 at 17 activates 211 here but not 212 in
			// case 36.
			if (GameScreen2.getFlag(1)>16) {
				TileMap.activateEvents(211);
			}
		break;
		case 36:
			if (GameScreen2.getFlag(1)>17) {
				TileMap.activateEvents(212);
			}
		break;
		case 38:
			if (GameScreen2.getFlag(1)>18) {
				TileMap.activateEvents(213);
			}
		break;
		default:
		break;
		}
		
		
	}
	/** 所有解锁道具 */
	public static final int[] unlockIds = new int[] {
		11,
		82,
		84,
		137,
		135,
		80,
		148,
		198,
		211,
		212,
		213,
	};
}
