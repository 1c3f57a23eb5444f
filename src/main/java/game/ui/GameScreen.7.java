package game.ui;

import app.audio.Display;
import engine.core.gfx.TextLayout;
import app.codes.TileMap;
import game.BagStore;
import game.Collision;
import game.Hero;
import game.Screen;
import game.SpellBook;
import game.Sprite;
import game.Unit;
import calrevo.ScriptRunner;

import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	
	private Calendar calendar;
	public static int chapter;

	private int cursor = -1;
	private int lastCursor = -1;
	private int blinkFrame;
	private int animFrame;
	public static GameScreen2 dialog;
	public TileMap map;
	public static Hero player;
	public Sprite[] actors;
	public Unit[] bullets = new Unit[10];
	public static int bulletCount = 0;
	public static boolean dataReady;
	private int pendingAction;
	private int detailPage = 0;
	private static boolean cameraDirty;
	private boolean dirty;
	public static int counter;
	public static int cameraX;
	
	public byte candidateCount = 0;
	private byte bonusPhase;
	private int commandIndex;
	private int leftFlashTimer;
	private int armorLevel;
	private int[] slots = new int[3];
	private int animFrame3;
	public int blinkTimer;
	public boolean blinking;
	private String heroName;
	private byte comboLevel;
	private int hitCount;
	private int comboCount;
	private int comboDisplay;
	private int attackPower;
	private int panelWidth = 280;
	private int panelHeight = 200;
	private int listTop = 300;
	private int introFrame;
	private boolean introDone;
	private boolean active;
	private int buttonRowY = 231;
	private int introEndX = buttonRowY + 30;
	private int iconSize = 25;
	private int beatStep;

	private final int[] beatNotes = {164, 179, 224, 293, 357, 356};
	private final int[] beatPitches = {40, 107, 166, 152, 150, 77};
	private int[] beatChoice = new int[3];
	public static boolean soundOn;
	private static int keyHeld;
	public static int keyRepeat3;
	public static int frameCounter;
	private int keyRepeat;
	private static String[] descriptionLines;
	private static String infoText;
	private static Vector messageQueue;
	private int digitResult;
	private int digitRemainder;
	private static int dialogWidth;
	private static int dialogHeight;
	private int dragDelta;
	private static Graphics offscreenGraphics;
	private Graphics canvasGraphics;
	private int hitX;
	private int hitY;
	private int barLeft;
	private int barTop;
	public static boolean showHelp = false;
	public static boolean showMenu = false;
	public static boolean bossDefeated = false;
	public static boolean bossDefeated2 = false;
	public static boolean doorOpened = false;
	public static boolean attrReassignUnlocked = false;
	
	// Splits the text at '|' or '\n' and wherever a line grows wider than 160 pixels.
	private static String[] wrapText(String text, char delimiter, int limit) {
		int index = 0;
		int lineStart = 0;
		int lineWidth = 0;
		int length = text.length();
		if(messageQueue == null) {
			messageQueue = new Vector();
		}

		messageQueue.removeAllElements();

		char ch;
		for(index = 0; index < length; ++index) {
			ch = text.charAt(index);
			lineWidth += Display.font.charWidth(ch);
			if(ch == '|' || ch == '\n') {
				messageQueue.addElement(text.substring(lineStart, index));
				lineStart = index + 1;
				lineWidth = 0;
			} else if(lineWidth > 160) {
				messageQueue.addElement(text.substring(lineStart, index));
				lineStart = index;
				lineWidth = Display.font.charWidth(ch);
			}
		}

		// The last segment is always added, even when it is empty.
		messageQueue.addElement(text.substring(lineStart, index));
		String[] lines = new String[messageQueue.size()];

		for(int i = 0; i < lines.length; ++i) {
			lines[i] = (String)messageQueue.elementAt(i);
		}

		messageQueue.removeAllElements();
		// The vector is released after every call, which is why the null check above recreates it
		// each time.
		messageQueue = null;
		System.gc();
		return lines;
	}

	public static void drawColoredText(String text, int x, int y, int anchor, int color) {
		Display.graphics.setColor(color);
		Display.graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Negative values draw as 0. Digit d is read from x = d * digitWidth in a horizontal strip.
	 * For example, 307 draws cells 3, 0 and 7 at x, x+spacing and x+2*spacing.
	 */
	public static void drawNumberImage(Image digits, int value, int x, int y, int digitWidth, int digitHeight, int spacing) {
		if(value < 0) {
			value = 0;
		}

		String number = value + "";

		for(int i = 0; i < number.length(); ++i) {
			Display.drawRegion(digits, x, y, Integer.parseInt(number.charAt(i) + "") * digitWidth, 0, digitWidth, digitHeight);
			x += spacing;
		}

	}

	/**
	 * The four 1-pixel offset copies form the outline and must be drawn before the centre copy,
	 * which lands on top.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Both edges are inclusive, so a width of rw covers rw + 1 pixels.
	 */
	public static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

	/**
	 * Zero returns 1, and the sign is ignored. For example, 1234 gives 4 and -50 gives 2.
	 */
	public final int countDigits(int value) {
		this.digitResult = 0;
		this.digitRemainder = Math.abs(value);

		while(this.digitRemainder > 0) {
			this.digitRemainder /= 10;
			++this.digitResult;
		}

		if(this.digitResult == 0) {
			return 1;
		}

		return this.digitResult;
	}

	private static void drawWrappedLines(String text, int x, int y, int width, int height, int lineSpacing, int color) {
		Display.graphics.setColor(color);
		// breaks[0] holds the line count, and breaks[1..n] hold each line's character length. The
		// offset advances by those lengths, and anchor 20 is TOP|LEFT.
		byte[] breaks = TextLayout.breakLines(text, width, 6);
		int offset = 0;
		int lineY = y;

		for(int line = 1; line <= breaks[0]; ++line) {
			Display.graphics.drawSubstring(text, offset, breaks[line], x, lineY, 20);
			lineY += lineSpacing;
			offset += breaks[line];
		}

	}

	private void paintFrame() {
		// While dataReady is set, the frame is only cleared to black and nothing else is drawn.
		if(dataReady) 
			Display.fillScreen(0);
		else {
			this.map.drawGround(0, 0);
			if(GameScreen2.getFlag(13) != 0) {
				// After intro frame 20, the backdrop slides right 2 pixels per frame.
				Display.graphics.drawImage(TileMap.backdrops.getImage(11), Screen.toScreenX(this.buttonRowY + (this.introFrame > 20?2 * (this.introFrame - 20):0)), Screen.toScreenY(0), 20);
				if(this.introFrame <= 20) {
					// Overlay 21 is cropped to (20 - introFrame)/20 of its height. At frame 5 it
					// shows 75%, and at frame 20 it is gone.
					Display.drawRegion(TileMap.overlays.getImage(21), Screen.toScreenX(this.introEndX), Screen.toScreenY(this.iconSize), 0, 0, TileMap.overlays.getImage(21).getWidth(), TileMap.overlays.getImage(21).getHeight() * (20 - this.introFrame) / 20);
					if(GameScreen2.getFlag(14) > 0) {
						this.drawAnimatedIcon(this.introEndX + TileMap.overlays.getImage(21).getWidth() / 2, this.iconSize + TileMap.overlays.getImage(21).getHeight() * (20 - this.introFrame) / 20, -1, this.introFrame);
					}
				}

				if(!this.active) {
					if(GameScreen2.getFlag(14) > 0) {
						// The intro advances only while flag 14 is positive.
						++this.introFrame;
					}

					// This runs once: active stays true afterwards, flag 14 is cleared and the
					// effect plays a single time.
					if(this.introFrame > 65) {
						this.active = true;
						GameScreen2.setFlag(14, 0);
						this.introDone = true;
						this.playEffect();
					}
				}
			}

			if(GameScreen2.getFlag(13) <= 0 && this.map.showMarkers) {
				for(int tile = 0; tile < TileMap.markerVisible.length; ++tile) {
					if(TileMap.markerVisible[tile] && this.map.tileStates[tile] == 2) {
						// The tile index maps to a 24-pixel grid position, and the +23 puts the
						// sprite's bottom on the tile's last row. The frame is dragDelta/2 % 4, so
						// each of the 4 frames shows for 2 paints.
						Display.drawRegion(GameScreen2.spriteUi.getImage(7), Screen.toScreenX(tile % this.map.columns * 24), Screen.toScreenY(tile / this.map.columns * 24 - GameScreen2.spriteUi.getImage(7).getHeight() + 23), this.dragDelta / 2 % 4 * (GameScreen2.spriteUi.getImage(7).getWidth() / 4), 0, GameScreen2.spriteUi.getImage(7).getWidth() / 4, 100);
					}
				}

				++this.dragDelta;
			}

			if(GameScreen2.getFlag(13) <= 0 && this.map.populated != 0) {
				for(int i = 0; i < GameScreen2.panelCount; ++i) {
					GameScreen2.panelList[i].onDestroy();
				}
			}

			player.drawStatusIcon();
			if(GameScreen2.getFlag(13) <= 0 && Screen.isPlaying() && this.map.populated != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].onInit();
				}
			}

			player.onResume();
			if(GameScreen2.getFlag(13) <= 0 && this.map.populated != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					// Actors in states 5, 6 and 7 skip this pass.
					switch(this.actors[i].state) {
					case 5:
					case 6:
					case 7:
						break;
					default:
						this.actors[i].onResume();
						this.actors[i].onDestroy();
					}
				}
			}

			if(GameScreen2.npcCount > 0) {
				for(int i = 0; i < GameScreen2.npcCount; ++i) {
					if(GameScreen2.npcList[i].state != 5) {
                        GameScreen2.npcList[i].onResume();
                        GameScreen2.npcList[i].onDestroy();
					}
				}
			}

			for(int i = 0; i < bulletCount; ++i) {
				this.bullets[i].drawIdle();
			}

			// The paint order is the layer order. Units, projectiles and enemies are drawn once
			// below the map's lower objects (false) and again after its upper objects (true), so
			// moving a call changes what overlaps what.
			player.drawShot(false);
			this.moveUnits(false);
			this.moveProjectiles(false);
			moveEnemies(false);
			this.map.drawLowerObjects();
			player.drawProjectiles();
			player.drawCharacter(false);
			player.onReset();
			player.drawTargetHint();
			player.drawShield();
			player.drawFloatingText();
			player.drawSparks();
			player.drawBurst();
			player.drawOverlay((byte)-1);

			
			if(GameScreen2.getFlag(13) <= 0 && Screen.isPlaying() && this.map.populated != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].onCreate();
				}
			}

			if(GameScreen2.getFlag(13) <= 0 && Screen.isPlaying() && this.map.populated != 0) {
				for(int i = 0; i < this.actors.length; ++i) {
					this.actors[i].onPostUpdate();
				}
			}

			this.moveUnits(true);
			moveEnemies(true);
			this.moveProjectiles(true);
			this.map.drawUpperObjects();
			player.drawTrail();
			player.drawShot(true);
			player.drawFlash();
			player.drawCharacter(true);
			player.drawThrown();
			player.drawLaunched();
			// -1 means no flash. Any other value fills the screen with that colour for one frame
			// and is then reset.
			if(counter != -1) {
				Display.fillScreen(counter);
				counter = -1;
			}

			player.drawParticles();
			if(GameScreen2.getFlag(13) != 0) {
				if (this.introDone){
					int noteX;
					int choice;
					// This is true only when beatStep is 0. Three distinct indices into beatNotes
					// are chosen there, and index 0 is rerolled only when it is negative.
					if(this.beatStep < 4 && this.beatStep % 4 == 0) {
						this.resetPressed();
						if(this.beatChoice[0] < 0) {
							this.beatChoice[0] = Display.random(0, this.beatNotes.length - 1);
						}
						
						while(this.beatChoice[1] < 0 || this.beatChoice[1] == this.beatChoice[0]) {
							this.beatChoice[1] = Display.random(0, this.beatNotes.length - 1);
						}
						
						while(this.beatChoice[2] < 0 || this.beatChoice[2] == this.beatChoice[0] || this.beatChoice[2] == this.beatChoice[1]) {
							this.beatChoice[2] = Display.random(0, this.beatNotes.length - 1);
						}
					}
					
					for(choice = 0; choice < this.beatChoice.length; ++choice) {
						if(this.beatChoice[0] >= 0 && this.beatChoice[1] >= 0 && this.beatChoice[2] >= 0) {
							noteX = this.beatNotes[this.beatChoice[choice]];
							int pitch = this.beatPitches[this.beatChoice[choice]];
							int step = this.beatStep;
							int noteY = pitch;
							int baseX = noteX;
							// The image alternates between 23 and 24 each paint.
							Display.drawTransformed(GameScreen2.spriteTitle.getImage(23 + step % 2), Screen.toScreenX(baseX - GameScreen2.spriteTitle.getImage(23 + step % 2).getHeight() / 2), Screen.toScreenY(noteY - GameScreen2.spriteTitle.getImage(23 + step % 2).getWidth()), 20, 5);
							int phase;
							// Within each group of 4 steps, steps 0-2 start the map flash and step
							// 3 ends it. beatStep cycles through 0..12, so the pattern does not
							// restart on a multiple of 4.
							if((phase = step % 4) < 3) {
								this.map.beginFlash();
							} else {
								this.map.endFlash();
								this.resetPressed();
							}
						}
					}
					
					++this.beatStep;
					if(this.beatStep > 12) {
						this.beatStep = 0;
					}
				}
			}

			if(GameScreen2.getFlag(13) <= 0 && this.map.populated != 0 && Screen.isPlaying()) {
				for(int ii = 0; ii < this.actors.length; ++ii) {
					this.actors[ii].drawOverhead();
				}
			}

			player.drawOverhead();
			player.drawPopups();
			player.drawHitNumbers();
			player.drawPrompt();
			if(GameScreen2.getFlag(13) != 0) {
				// The scrolling text is clipped to start at y = panelHeight.
				Display.graphics.setClip(0, this.panelHeight, 240, this.panelWidth);

				for(int line = 0; line < GameScreen2.textHint.lineCount; ++line) {
					// The text is centred at x = 120 (anchor 17 is TOP|HCENTER). It is white on a
					// dark background and black otherwise.
					drawColoredText(GameScreen2.textHint.getLine(line), 120, this.listTop + line * Display.fontHeight - this.keyRepeat, 17, this.map.darkBackground?16777215:0);
				}

				// Restore the full 240x320 clip so later drawing is not cut.
				Display.graphics.setClip(0, 0, 240, 320);
				// The text scrolls up 1 pixel per frame until its first line reaches panelHeight.
				// With the defaults, 300 - 200 gives 100 frames.
				if(this.listTop - this.keyRepeat > this.panelHeight) {
					++this.keyRepeat;
				}
			}

			if(GameScreen2.getFlag(13) > 0) {
				// The shift binds after the addition, giving 2*(fontHeight+1). A 15-pixel font
				// places the label at 208, 304.
				drawOutlinedText(Display.graphics, "跳过", 240 - (Display.fontHeight + 1 << 1), 320 - (Display.fontHeight + 1), 20, 16711680, 16777215);
			} else {
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(10), 0, 0, 20);
				drawBar(36, 7, 16774303, 16728650, Collision.maxHp(player), player.hp, 54);
				drawBar(36, 14, 5416431, 2053012, Collision.maxMp(player), player.mp, 54);
				// At level 60 the experience bar is drawn full and expTable is not read.
				if(player.level == 60) {
					drawBar(41, 23, 3997530, 42521, 1, 1, 44);
				} else {
					drawBar(41, 23, 3997530, 42521, Hero.expTable[player.level], player.currentExp, 44);
				}

				if(player.badge != 0) {
					// Image 1 holds three equal frames. Badge 1-3 picks one, and 0 draws nothing.
					Display.drawRegion(GameScreen2.spriteUi.getImage(1), 8, 10, GameScreen2.spriteUi.getImage(1).getWidth() / 3 * (player.badge - 1), 0, GameScreen2.spriteUi.getImage(1).getWidth() / 3, GameScreen2.spriteUi.getImage(1).getHeight());
				}

				drawNumberImage(GameScreen2.spriteUi.getImage(9), player.level, 30 + (player.level < 10?GameScreen2.spriteUi.getImage(9).getWidth() / 10 - 1:0), 22, GameScreen2.spriteUi.getImage(9).getWidth() / 12, GameScreen2.spriteUi.getImage(9).getHeight(), GameScreen2.spriteUi.getImage(9).getWidth() / 12);
				player.drawBuffs();
				int panelX;
				if(Screen.isPlaying() && this.blinking) {
					panelX = 240 - GameScreen2.spriteUi.getImage(8).getWidth();
					Display.graphics.drawImage(GameScreen2.spriteUi.getImage(8), panelX, 0, 20);
					drawNumberImage(GameScreen2.spriteUi.getImage(9), this.comboDisplay, panelX + 14 + (this.comboDisplay < 10?GameScreen2.spriteUi.getImage(9).getWidth() / 12:0), 22, GameScreen2.spriteUi.getImage(9).getWidth() / 12, GameScreen2.spriteUi.getImage(9).getHeight(), GameScreen2.spriteUi.getImage(9).getWidth() / 12);
					if(this.comboLevel != 0) {
						Display.drawRegion(GameScreen2.spriteUi.getImage(1), panelX + 8, 4, GameScreen2.spriteUi.getImage(1).getWidth() / 3 * (this.comboLevel - 1), 0, GameScreen2.spriteUi.getImage(1).getWidth() / 3, GameScreen2.spriteUi.getImage(1).getHeight());
					}

					// The combo panel is right-aligned to the 240-pixel screen width.
					drawBar(panelX + 26, 23, 16774303, 16728650, this.comboCount, this.hitCount, 81);
					drawColoredText(this.heroName, panelX + 66, 2, 17, 15128470);
				}

				player.drawMessages();
				if(player.exp > 0 && this.animFrame3 < 4) {
					Display.graphics.drawImage(GameScreen2.spriteUi.getImage(0), 0, 277, 20);
				}
				
				int width = GameScreen2.spriteUi.getImage(3).getWidth();
				int height = GameScreen2.spriteUi.getImage(3).getHeight();
				if (ScriptRunner.registers[2] !=1)
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(11), 240 - GameScreen2.spriteUi.getImage(11).getWidth(), 320 - GameScreen2.spriteUi.getImage(11).getHeight(), 20);
				Display.graphics.drawImage(GameScreen2.spriteUi.getImage(3), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - height, 20);
				this.hitX = GameScreen2.spriteUi.getImage(9).getWidth() / 12;
				this.hitY = GameScreen2.spriteUi.getImage(9).getHeight();
				if(BagStore.categoryCount1 > 0) {
					this.drawImageWithBox(GameScreen2.spriteUi.getImage(9), BagStore.categoryCount1, (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - this.hitX - 2, this.hitX, this.hitY, this.hitX, 16777215);
				}

				if(BagStore.categoryCount2 > 0) {
					this.drawImageWithBox(GameScreen2.spriteUi.getImage(9), BagStore.categoryCount2, (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2 + width / 2, 320 - this.hitY - 2, this.hitX, this.hitY, this.hitX, 16777215);
				}

				if(this.leftFlashTimer > 0) {
					// Image 3 is split into a left and a right half. leftFlashTimer and armorLevel
					// each highlight one half and count down once per paint.
					Display.drawRegion(GameScreen2.spriteUi.getImage(4), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2, 320 - height, 0, 0, width / 2, height);
					--this.leftFlashTimer;
				}

				if(this.armorLevel > 0) {
					Display.drawRegion(GameScreen2.spriteUi.getImage(4), (2 + GameScreen2.spriteSi.getImage(0).getWidth()) * 3 - 2 + width / 2, 320 - height, width / 2, 0, width / 2, height);
					--this.armorLevel;
				}

				// Spell slots are squares the width of spell icon 0. They sit 2 pixels apart with
				// a 1-pixel margin at the bottom-left.
				this.attackPower = GameScreen2.spriteSi.getImage(0).getWidth();
				this.barLeft = 1;
				this.barTop = 320 - this.attackPower - 1;

				for(int slot = 0; slot < 3; ++slot) {
					int remaining;
					if(SpellBook.equippedSlots[slot] == -1) {
						remaining = 0;
						Display.graphics.setColor(0);
						Display.graphics.fillRect(this.barLeft + (this.attackPower + 2) * slot, this.barTop, this.attackPower, this.attackPower);
					} else {
						remaining = SpellBook.slotTimers[SpellBook.equippedSlots[slot]];
						int total = SpellBook.slotCounters[SpellBook.equippedSlots[slot]];
						// The slot is ready when its counter equals its timer. Otherwise the icon
						// is dimmed and the part below attackPower*remaining/total is redrawn
						// undimmed. For example, a size of 20 with 5 of 20 remaining leaves the
						// bottom 15 pixels bright.
						if(SpellBook.slotCounters[SpellBook.equippedSlots[slot]] == SpellBook.slotTimers[SpellBook.equippedSlots[slot]]) {
							Display.graphics.drawImage(GameScreen2.spriteSi.getImage(0 + SpellBook.equippedSlots[slot]), this.barLeft + (this.attackPower + 2) * slot, this.barTop, 20);
						} else {
							Display.graphics.drawImage(GameScreen2.spriteSi.getTinted(0 + SpellBook.equippedSlots[slot], (byte)127), this.barLeft + (this.attackPower + 2) * slot, this.barTop, 20);
							Display.drawRegion(GameScreen2.spriteSi.getImage(0 + SpellBook.equippedSlots[slot]), this.barLeft + (this.attackPower + 2) * slot, this.barTop + this.attackPower * remaining / total, 0, this.attackPower * remaining / total, this.attackPower, this.attackPower);
						}
					}

					// These are two nested frames, with the inner one 2 pixels smaller. A flashing
					// slot turns white and loses 2 frames of its counter per paint.
					for(int ring = 0; ring < 2; ++ring) {
						if(this.slots[slot] > 0) {
							Display.graphics.setColor(16777215);
							--this.slots[slot];
						} else if(remaining > 0) {
							Display.graphics.setColor(9474191);
						} else {
							Display.graphics.setColor(ring == 1?14009227:10777684);
						}

						Display.graphics.drawRect(this.barLeft - 1 + ring + (this.attackPower + 2) * slot, this.barTop - 1 + ring, this.attackPower - (ring << 1), this.attackPower + 1 - (ring << 1));
					}
				}

				// Key labels use a different tint while their slot is flashing.
				Image keyImage = GameScreen2.spriteUi.getTinted(9, this.slots[0] > 0?(byte)23:127);
				drawIconSlot(keyImage, 42, this.barLeft + 0, this.barTop, 16045733);
				drawIconSlot(GameScreen2.spriteUi.getTinted(9, this.slots[1] > 0?(byte)23:127), 48, this.barLeft + (this.attackPower + 2), this.barTop, 16045733);
				drawIconSlot(GameScreen2.spriteUi.getTinted(9, this.slots[2] > 0?(byte)23:127), 35, this.barLeft + (this.attackPower + 2 << 1), this.barTop, 16045733);
			}

		}
	}

	private void restoreGraphics() {
		// The canvas graphics must be saved before Display.graphics is redirected offscreen, or
		// they are lost.
		this.canvasGraphics = Display.graphics;
		Display.graphics = offscreenGraphics;
	}
}
