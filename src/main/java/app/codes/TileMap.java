package app.codes;

import app.audio.Display;
import app.core.res.ResourceSet;
import app.data.EntryPack;
import calrevo.ScriptRunner;
import game.Tables;
import game.ui.GameScreen;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The field map of the current area (register 3), read by load() from /map<area>.txt (the format
 * is in the README): 24-px ground tiles, the 12-px collision grid, objects drawn from the sprites
 * bank, enemy cells (ground tiles 21 and up, enemy type = tile - 21) and tile events, whose low
 * 10 bits name the script block they start.
 */
public final class TileMap {
	/** sprites: ground tiles, objects and the chests 52-54; backdrops and overlays: cut-scene pictures. */
	public static ResourceSet sprites;
	public static ResourceSet backdrops;
	public static ResourceSet overlays;
	/** Per cell of the current map: the quest marker of a state-2 event shows until the event fires. */
	public static boolean[] markerVisible = new boolean[0];
	private static TileMap current;

	public int columns;
	private int rows;
	/** Size in pixels. */
	public int width;
	public int height;
	/** [row][col] on a 12-px grid, true where nothing may walk. */
	public boolean[][] blocked;
	private int[] ground;
	private int[] events;
	/** Per 24-px cell: the event's trigger (0 and 2 on stepping, 1 on the fire key). */
	public int[] eventTriggers;
	/** Per 24-px cell: 0 no live event, 1 live event, 2 live event with a quest marker. */
	public int[] eventStates;
	public int[] enemyCells;
	public int enemyCount;
	public int objectCount;
	/** 1 and 2 block walking, 0 does not, -1 is a cleared object (neither drawn nor solid). */
	public int[] objectTypes;
	/** The bottom-left corner of each object's image, in map pixels. */
	public int[] objectX;
	public int[] objectY;
	private int[] objectImages;
	private int[] objectWidths;
	private int[] objectHeights;
	/** Nonzero where the hero can be defeated (field and boss maps). */
	public int mapKind;
	public boolean showMarkers;
	public boolean darkBackground;
	public final Scroller scroller = new Scroller();
	private boolean dimmed;
	private boolean[] animated;
	private int frame;

	/** The pixels the camera has scrolled, fed by updateCamera's deltas. */
	public static final class Scroller {
		public int x;
		public int y;

		public void scrollX(int dx) {
			x += dx;
		}

		public void scrollY(int dy) {
			y += dy;
		}
	}

	public TileMap(GameScreen screen) {
		current = this;
		clear();
	}

	public static void initialize() {
		sprites = new ResourceSet("tm", 56, 56);
		backdrops = new ResourceSet("bk", 12, 12);
		overlays = new ResourceSet("ov", 22, 22);
	}

	/** Called by the loading screen once the map is read: the map's bank is loaded before play. */
	public static void finishLoading() {
		sprites.load();
	}

	/** An empty map, as before the first load. */
	public void clear() {
		columns = rows = width = height = enemyCount = objectCount = mapKind = 0;
		blocked = new boolean[0][0];
		ground = events = eventTriggers = eventStates = enemyCells = new int[0];
		objectTypes = objectX = objectY = objectImages = objectWidths = objectHeights = new int[0];
		markerVisible = new boolean[0];
		animated = new boolean[64];
		showMarkers = darkBackground = dimmed = false;
	}

	public void load() throws IOException {
		String all = new String(EntryPack.readAll(getClass().getResourceAsStream("/map" + ScriptRunner.registers[3] + ".txt")), "UTF-8");
		clear();
		boolean[] solidTiles = new boolean[64];
		Vector objects = new Vector();
		int groundRow = -1;
		for (int start = 0, end; start < all.length(); start = end + 1) {
			end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end);
			if (line.indexOf('#') >= 0) {
				line = line.substring(0, line.indexOf('#'));
			}
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (groundRow >= 0 && groundRow < rows) {
				for (int col = 0; col < columns; col++) {
					char c = line.charAt(col);
					ground[groundRow * columns + col] = c >= 'A' && c <= 'Z' ? 21 + c - 'A' : Character.digit(c, 36);
				}
				groundRow++;
				continue;
			}
			int[] v = numbers(line);
			if (line.startsWith("size")) {
				columns = v[0];
				rows = v[1];
				width = columns * 24;
				height = rows * 24;
				blocked = new boolean[rows * 2][columns * 2];
				ground = new int[rows * columns];
				events = new int[rows * columns];
				eventTriggers = new int[rows * columns];
				eventStates = new int[rows * columns];
				markerVisible = new boolean[rows * columns];
				for (int i = 0; i < events.length; i++) {
					events[i] = -1;
					markerVisible[i] = true;
				}
			} else if (line.startsWith("kind")) {
				mapKind = v[0];
			} else if (line.startsWith("dark")) {
				darkBackground = v[0] != 0;
			} else if (line.startsWith("solid")) {
				for (int i = 0; i < v.length; i++) {
					solidTiles[v[i]] = true;
				}
			} else if (line.startsWith("anim")) {
				for (int i = 0; i < v.length; i++) {
					animated[v[i]] = true;
				}
			} else if (line.startsWith("ground")) {
				groundRow = 0;
			} else if (line.startsWith("object")) {
				objects.addElement(v);
			} else if (line.startsWith("event")) {
				int cell = v[0] * columns + v[1];
				eventTriggers[cell] = v[2];
				events[cell] = v[3];
				eventStates[cell] = v[4];
			}
		}
		int count = 0;
		for (int cell = 0; cell < ground.length; cell++) {
			if (ground[cell] >= 21) {
				count++;
			}
			if (solidTiles[ground[cell]]) {
				blockCell(cell);
			}
		}
		enemyCells = new int[count];
		for (int cell = 0, i = 0; cell < ground.length; cell++) {
			if (ground[cell] >= 21) {
				enemyCells[i++] = cell;
			}
		}
		enemyCount = count;
		objectCount = objects.size();
		objectTypes = new int[objectCount];
		objectImages = new int[objectCount];
		objectX = new int[objectCount];
		objectY = new int[objectCount];
		objectWidths = new int[objectCount];
		objectHeights = new int[objectCount];
		for (int i = 0; i < objectCount; i++) {
			int[] v = (int[]) objects.elementAt(i);
			objectTypes[i] = v[0];
			objectImages[i] = v[1];
			objectX[i] = v[2];
			objectY[i] = v[3];
			objectWidths[i] = v[4];
			objectHeights[i] = v[5];
		}
		showMarkers = true;
	}

	/** The whole numbers on a line, in order. */
	private static int[] numbers(String line) {
		Vector found = new Vector();
		for (int i = 0, end; i < line.length(); i = end + 1) {
			end = line.indexOf(' ', i);
			if (end < 0) {
				end = line.length();
			}
			if (end > i && Character.isDigit(line.charAt(end - 1))) {
				found.addElement(new Integer(Integer.parseInt(line.substring(i, end))));
			}
		}
		int[] v = new int[found.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = ((Integer) found.elementAt(i)).intValue();
		}
		return v;
	}

	/** Blocks the four 12-px cells of a 24-px cell. */
	private void blockCell(int cell) {
		int row = cell / columns * 2;
		int col = cell % columns * 2;
		blocked[row][col] = blocked[row][col + 1] = blocked[row + 1][col] = blocked[row + 1][col + 1] = true;
	}

	public int tileAt(int cell) {
		return ground[cell];
	}

	/** The event on the 24-px cell, or -1 when it has none or it is not live. */
	public int eventAt(int row, int col) {
		if (row < 0 || col < 0 || row >= rows || col >= columns || eventStates[row * columns + col] == 0) {
			return -1;
		}
		return events[row * columns + col];
	}

	/** Makes the current map's waiting events for script block id live, with their quest marker. */
	public static void activateEvents(int id) {
		for (int cell = 0; cell < current.events.length; cell++) {
			if (current.events[cell] != -1 && (current.events[cell] & 0x3FF) == id) {
				current.eventStates[cell] = 2;
				markerVisible[cell] = true;
			}
		}
	}

	/** Hides the quest marker of the event that has just fired. */
	public static void markTriggered(int event) {
		for (int cell = 0; cell < current.events.length; cell++) {
			if (current.events[cell] == event) {
				markerVisible[cell] = false;
			}
		}
	}

	/** Ends the events that start script block id: they no longer fire on this map. */
	public void endEvents(int id) {
		for (int cell = 0; cell < events.length; cell++) {
			if (events[cell] != -1 && (events[cell] & 0x3FF) == id) {
				eventStates[cell] = 0;
			}
		}
	}

	public void clearEvents() {
		for (int cell = 0; cell < eventStates.length; cell++) {
			eventStates[cell] = 0;
		}
	}

	/** Sets the state of the event on a 24-px cell (see eventStates). */
	public void setEventState(int cell, int state) {
		eventStates[cell] = state;
		markerVisible[cell] = true;
	}

	/** Removes object i. */
	public void removeObject(int i) {
		objectTypes[i] = -1;
	}

	/** Gives object i another image and type. */
	public void setObject(int i, int image, int type) {
		objectImages[i] = image;
		objectTypes[i] = type;
	}

	/** Object i stays drawn but no longer blocks. */
	public void openObject(int i) {
		objectTypes[i] = 0;
	}

	public void moveObject(int i, int x, int y) {
		objectX[i] = x;
		objectY[i] = y;
	}

	/** x, top y, width and height of the part of object i that blocks. */
	public void getObjectRect(int[] rect, int i) {
		rect[0] = objectX[i];
		rect[1] = objectY[i] - objectHeights[i];
		rect[2] = objectWidths[i];
		rect[3] = objectHeights[i];
	}

	/** Ground tiles named on the map's anim line alternate with the next image every 8 updates. */
	public void update() {
		frame++;
	}

	/** While dimmed the map is drawn black, so only the actors and effects show. */
	public void dim() {
		dimmed = true;
	}

	public void undim() {
		dimmed = false;
	}

	/** Draws the ground under the camera, shifted by x, y on the screen. */
	public void drawGround(int x, int y) {
		Display.graphics.setColor(0);
		Display.graphics.fillRect(0, 0, 240, 320);
		if (dimmed) {
			return;
		}
		int left = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX / 24;
		int top = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY / 24;
		for (int row = top; row < rows && row <= top + 14; row++) {
			for (int col = left; col < columns && col <= left + 10; col++) {
				int tile = ground[row * columns + col];
				if (tile >= 21) {
					tile = 0;
				}
				if (animated[tile] && frame / 8 % 2 == 1) {
					tile++;
				}
				Display.graphics.drawImage(sprites.getImage(tile), Tables.toScreenX(col * 24) + x, Tables.toScreenY(row * 24) + y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** The objects standing behind the hero (their foot at or above his). */
	public void drawLowerObjects() {
		drawObjects(true);
	}

	public void drawUpperObjects() {
		drawObjects(false);
	}

	private void drawObjects(boolean behind) {
		if (dimmed) {
			return;
		}
		for (int i = 0; i < objectCount; i++) {
			if (objectTypes[i] >= 0 && objectY[i] <= GameScreen.player.posY == behind) {
				Display.graphics.drawImage(sprites.getImage(objectImages[i]), Tables.toScreenX(objectX[i]), Tables.toScreenY(objectY[i]), Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}
}
