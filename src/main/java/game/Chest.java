/*
 * Keeps per-id tables for 25 chests (area, map position, kind, amount, visibility, opened state)
 * and draws one chest by its id. clearOpened, saveOpened and loadOpened share the static opened
 * array; the last two use Display records keyed by GameScreen.saveSlot, so saveSlot must be set
 * before either call.
 */
package game;

import app.audio.Display;
import app.codes.TileMap;
import game.ui.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * The arrays below are parallel, with 25 entries indexed by id.
 */
public final class Chest {
	/**
	 * Scratch key reused by the save and load loops; for example, chest 3 in slot 2 uses 3 + 80 =
	 * 83.
	 */
	private static int storageKey;
	/** 位置 */
	public byte id;
	public static final byte[] areas = {
		10, 2, 16, 16, 17, 15, 15, 20, 20, 18, 18, 19, 4,11,25,25,26,27,27,29,30, 0,31,32,33
	};
	public static final int[] posX = {
		45,563, 220,274, 200,220, 294,274, 294,152,270, 200,210, 124,
		220,274, 200,152,270, 111,
		665, 310,156,276, 463
	};
	public static final int[] posY = {
		194,249, 95,95, 250,95, 340,95, 340,96,345, 250,94, 80,
		95,95, 250,96,345, 107,
		166,418, 334,195, 45
	};
	public static boolean[] opened = {false, false, false, false, false, false,false, false,false,false, false, false,false, false,
		false, false, false, false, false, false, false, false, false, false, false};
	public static final byte[] kinds = {
		1, 1, 10,7,8,10,7,7,10,10,8,8, 1,1,10,7,10,8,10, 1,6,6,6, 1,6
	};
	public static final int[] amounts = {
		0, 4, 500,2,2,300,3,2,200,400,3,2, 5,3,500,5,500,5,500, 6,4,4,4, 2,4
	};
	private static boolean[] visible = {
		 true,true,false,false,false,false,false,false,false,false,false,false,  true,true,false,false,false,false,false,true, true,true, true,true,true
	};

	public static final int[] openFlags = {29, -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1, -1,-1,-1,-1,-1,-1,-1, -1,-1,-1,-1, -1,-1};
	
	
	/**
	 * Only resets memory; stored records keep their values until saveOpened runs.
	 */
	public static void clearOpened() {
		for (int i = 0; i < opened.length; i++) {
			opened[i] = false;
		}
	}
	
	/** 保存所有技能状态 */
	public static void saveOpened() {
		for(int i = 0; i < opened.length; i++) {
			// Key = index + saveSlot*40, and the 25 slots stay below 40. A slot is stored as 1
			// or 0, and any positive value loads as active.
			storageKey = i+GameScreen.saveSlot*40;
			Display.writeRecord(opened[i]?1:0,105809,storageKey);
		}
	}
	public static void loadOpened() {
		for(int i = 0; i < opened.length; i++) {
			storageKey = i+GameScreen.saveSlot*40;
			opened[i] = Display.readRecord(105809,storageKey)>0;
		}
	}
	
	/**
	 * id indexes every table, so it must lie in 0 to 24.
	 */
	public Chest(byte id) {
		super();
		this.id = id;
	}
	
	/** 在屏幕上绘制槽位 */
	public final void draw() {
		// Hidden chests draw nothing, whether opened or not.
		if (!visible[id]) {
			return;
		}
		// Base image 52 stands with its bottom edge on the converted map point.
		Display.graphics.drawImage(TileMap.sprites.getImage(52),
				Tables.toScreenX(posX[id]), Tables.toScreenY(posY[id]), Graphics.BOTTOM|Graphics.LEFT);
		// An opened chest draws image 54 on top of the base, its bottom at the base's top.
		if (opened[id]) {
			Display.graphics.drawImage(TileMap.sprites.getImage(opened[id]?54:53),
					Tables.toScreenX(posX[id]), Tables.toScreenY(posY[id]-TileMap.sprites.getImage(52).getHeight()), Graphics.BOTTOM|Graphics.LEFT);
		}
		else {
			// A closed chest draws image 53 top-anchored, its top at its own height plus 3 pixels
			// above the map point.
			Display.graphics.drawImage(TileMap.sprites.getImage(opened[id]?54:53),
					Tables.toScreenX(posX[id]), Tables.toScreenY(posY[id]-TileMap.sprites.getImage(opened[id]?54:53).getHeight()-3), Graphics.TOP|Graphics.LEFT);
		}
	}

}
