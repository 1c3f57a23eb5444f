/*
 * Loads shipped areas into one TileMap owned by a GameScreen and checks what game code reads from
 * it. The tests cover tile collision in Sprite.clipAgainstTiles, event cells and their triggers,
 * and unlock rules that turn a waiting event live. They also cover enemy cell lists and the boss
 * gate that openBossGate opens.
 */
package app.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calrevo.ScriptRunner;
import game.Sprite;
import game.UnlockRules;
import game.ui.GameScreen;
import org.junit.Before;
import org.junit.Test;
import testsupport.Emu;

/** Loads the shipped maps through TileMap.load, which reads the area in register 3 as the loading screen does. */
public class TileMapTest {
	private GameScreen game;

	@Before
	public void setUp() {
		Emu.init();
		ScriptRunner.initTables();
		game = new GameScreen(null);
		game.map = new TileMap(game);
	}

	/**
	 * Returns game.map itself, so each call overwrites what an earlier load put into the same
	 * object.
	 */
	private TileMap load(int area) throws Exception {
		ScriptRunner.registers[3] = area;
		game.map.load();
		return game.map;
	}

	@Test
	public void solidCellStopsSpriteMove() throws Exception {
		load(6); // the village's top row is trees
		Sprite sprite = new Sprite(game);
		sprite.posX = 120;
		sprite.posY = 60;
		sprite.hitWidth = 12;
		sprite.hitHeight = 12;
		sprite.direction = 0;
		sprite.moveY = -30;
		sprite.clipAgainstTiles();
		assertTrue(sprite.blocked);
		// The box top starts at 60 - 12 = 48, so the clipped move is cut from -30 to -24 and the
		// top stops at y 24.
		assertEquals(24, sprite.posY - sprite.hitHeight + sprite.moveY);
	}

	@Test
	public void eventCellYieldsItsScriptBlock() throws Exception {
		TileMap map = load(6);
		assertEquals(32, map.eventAt(7, 18) & 0x3FF); // the east exit
		assertEquals(0, map.eventTriggers[7 * map.columns + 18]); // fires on stepping
		assertEquals(-1, map.eventAt(6, 18));
	}

	@Test
	public void unlockRulesMakeTheWaitingEventLive() throws Exception {
		TileMap map = load(0);
		int cell = 6 * map.columns + 15;
		ScriptRunner.registers[26] = 2;
		UnlockRules.checkUnlocks();
		assertEquals(-1, map.eventAt(6, 15));
		// Register 26 at 0 lets checkUnlocks make script 198 live at row 6, column 15 and show its
		// marker; markTriggered(198) then hides that marker.
		ScriptRunner.registers[26] = 0;
		UnlockRules.checkUnlocks();
		assertEquals(198, map.eventAt(6, 15));
		assertTrue(TileMap.markerVisible[cell] && map.eventStates[cell] == 2);
		TileMap.markTriggered(198);
		assertFalse(TileMap.markerVisible[cell]);
	}

	@Test
	public void enemyCellsCountWithTheirTypes() throws Exception {
		TileMap map = load(0);
		assertEquals(5, map.enemyCount);
		assertEquals(5, map.enemyCells.length);
		// GameScreen2.loadMapObjects reads type tileAt(cell) - 21 at row cell / columns
		assertEquals(3, map.enemyCells[0] / map.columns);
		assertEquals(2, map.enemyCells[0] % map.columns);
		assertEquals(6, map.tileAt(map.enemyCells[0]) - 21);
		assertEquals(1, map.tileAt(map.enemyCells[4]) - 21);
		// load(6) refills the same map object, so this reads area 6's count and map no longer
		// holds area 0.
		assertEquals(0, load(6).enemyCount);
	}

	@Test
	public void bossAreaGateOpensAfterTheBoss() throws Exception {
		TileMap map = load(22);
		assertEquals(1, map.objectTypes[0]);
		assertEquals(-1, map.eventAt(1, 10));
		// Opening the gate clears object type 0 and makes the event at row 1, column 10 live.
		game.openBossGate();
		assertEquals(0, map.objectTypes[0]);
		assertEquals(40, map.eventAt(1, 10));
	}
}
