/*
 * Represents one map character that the stage animates, moves and draws. typeId (0 to 40) selects
 * an action index through actionIndexTable, and that index picks the standing and walking frames,
 * shadow image, collision size and animation cycle lengths from shared 24-entry tables. The state
 * field drives behaviour: updateWalk moves a walking unit, updateEffectTimer counts down a timed
 * effect, and state 3 blinks then hides. When any of these ends, the unit calls the stage's
 * continueScript. Effect icons per type sit in static arrays that are saved and loaded per save
 * slot, and one sprite sheet is loaded once and shared by every unit.
 */
package game;

import app.audio.Display;
import app.codes.ImageLoader;
import app.codes.ShortCode;
import app.render.SpriteDrawer;
import game.ui.GameScreen;
import game.ui.GameScreen2;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Unit {
	private GameScreen stage;
	/**
	 * Scratch record key shared by saveEffectTypes and loadEffectTypes; it keeps the last key
	 * computed.
	 */
	private static int storageKey;
	
	/**
	 * Indexes actionIndexTable, talkBlocks and both effect arrays, which all have 41 entries, so
	 * valid values are 0 to 40.
	 */
	public int typeId;
	/**
	 * Index into the 24-entry frame, size and offset tables; set once from actionIndexTable in the
	 * constructor.
	 */
	public int actionIndex;
	/** 坐标 */
	public int posX, posY;
	/** 移动 */
	private int moveSpeed, baseSpeed = 4;
	/** 颜色补丁索引 */
	private byte tintIndex;
	
	
	// 行走
	private int pose;
	/**
	 * Steps left in the current walk; updateWalk moves posY by moveSpeed once per step.
	 */
	private int remainingSteps;
	/**
	 * Counts updateWalk calls so that a step is taken on every second call.
	 */
	private int moveTick;
	private int walkFrameIndex;
	
	
	// 显示
	private static ShortCode spriteSheet;
	/**
	 * A negative frame makes drawBody draw nothing.
	 */
	private int currentFrame = -1;
	private int subFrameCounter;
	/** 正面动画帧索引 */
	private int frontFrameIndex;
	/**
	 * 0 and 20 stand, 1 walks, 3 blinks before turning into 5, and 5 is never drawn.
	 */
	private int state;
	private int effectTimer;
	/** 用于闪光闪动 */
	private int stateTimer;
	/**
	 * Static scratch set by drawAnimation for each unit: types 28 and 29 are mirrored and shifted
	 * right, all others are not.
	 */
	private static boolean flipped = false;
	private static int drawOffsetX = 0;
	
	/**
	 * Filled by collectActiveSlots; unused entries hold -1.
	 */
	public static int[] activeSlots = new int[6];
	
	private static final int[] frontFrames;
	private static final int[] frontRepeats;
	private static final int[] backFrames;
	private static final int[] walkRepeats;
	
	
	static {
		// All four tables are indexed by actionIndex. frontFrames and backFrames give the standing
		// frame for pose 1 and pose 0, with -1 meaning none; frontRepeats is how many consecutive
		// frames the pose-1 idle cycle plays, and walkRepeats how many frames the walk cycle plays
		// starting at the back frame.
		frontFrames = new int[]{1, 2, 7, 8, 13, 14, 15, -1, 22, -1, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, -1, 0, 23, 37};
		frontRepeats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0};
		backFrames = new int[]{-1, 3, 3, -1, 9, -1, 16, 17, 18, 24, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 38, -1, -1, -1};
		walkRepeats = new int[]{-1, 4, 4, -1, 4, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	}
	
	public Unit(GameScreen stage, int typeId, int orientation, int posX, int posY) {
		super();
		// 若未初始化资源则初始化资源
		if (spriteSheet == null) {
			// The sheet is static, so the first unit loads it and later units reuse it.
			spriteSheet = new ShortCode("nd",39);	
		}
		this.stage = stage;
		this.typeId = typeId;
		actionIndex = actionIndexTable[typeId];
		// Only orientation 0 or 1 sets pose and the sign of moveSpeed; any other value leaves pose
		// 0 and moveSpeed 0, so such a unit shows its back frame and a walk counts steps without
		// moving it.
		switch (orientation) {
		case 0:
		case 1:
			pose = orientation;
			switch (pose) {
			case 0:
				moveSpeed = -baseSpeed;
				break;
			case 1:
				moveSpeed = baseSpeed;
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
		this.posX = posX;
		this.posY = posY;
	}
	/** 动作帧偏移量 */
	private static final byte[] frameOffsets = new byte[]{2, 1, 1, 1, 1, 1, 0, 0, 2, 0, 2, 2, 1, 1, 1, 1, 0, 1, 2, 0, 0, 1, 1, 1};
	/** 上层效果类型 */
	public static byte[] topEffectTypes = new byte[41];
	/** 下层效果类型 */
	public static byte[] bottomEffectTypes = new byte[41];
	/** 身体大小 */
	public static final int[] widths = new int[]{20, 22, 22, 23, 21, 29, 29, 50, 22, 30, 20, 20, 26, 27, 23, 32, 69, 25, 37, 50, 59, 23, 30, 23};
	public static final int[] heights = new int[]{20, 20, 20, 17, 16, 20, 20, 22, 16, 22, 16, 16, 20, 17, 16, 16, 18, 19, 22, 20, 25, 15, 15, 15};
	
	
	/** 保存各部队特效类型 */
	public static void saveEffectTypes() {
		
		
		for(int i = 0; i < topEffectTypes.length; i++) {
			// Key = index + saveSlot*50, so entry 3 with saveSlot 2 gives 103. The 41
			// entries stay below 50, so keys for different saveSlot values never overlap.
			// Loading must run with the same saveSlot as the save.
			storageKey = i+GameScreen.saveSlot*50;
			// Top and bottom arrays are written under two different record ids with the same key.
			Display.writeRecord(topEffectTypes[i],107729,storageKey);
			Display.writeRecord(bottomEffectTypes[i],110129,storageKey);
		}
	}
	/** 加载各部队特效类型 */
	public static void loadEffectTypes() {
		for(int i = 0; i < topEffectTypes.length; i++) {
			storageKey = i+GameScreen.saveSlot*50;
			topEffectTypes[i]=(byte)Display.readRecord(107729,storageKey);
			bottomEffectTypes[i]=  (byte)Display.readRecord(110129, storageKey);
		}
	}
	
	/**
	 * Clears only the in-memory arrays; stored records stay until saveEffectTypes runs again.
	 */
	public static void clearEffectTypes() {
		int i = 0;
		while (i < topEffectTypes.length) {
			topEffectTypes[i] = 0;
			bottomEffectTypes[i]=0;
			++i;
		}
	}
	
	public final void drawShadow() {
		// While flag 13 is positive, types 36 to 40 get no shadow; drawBody applies the same rule.
		if (GameScreen2.getFlag(13) > 0) {
			if (typeId >= 36 && typeId <= 40) {
				return;
			}
		}
		switch (state) {
		case 5:
			{
				return;
			}
		}
		// Loads the shadow image chosen by frameOffsets for this action into spriteSd.image.
		GameScreen2.spriteSd.getImage(frameOffsets[actionIndex]);
		// A unit with no standing frame for its pose is not drawn (see drawBody)
		if (((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]) < 0) {
			return;
		}
		spriteSheet.select((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]);
		// The shadow is centred on the standing frame: a 30-pixel frame with a 20-pixel shadow
		// puts its left edge at posX + 5, and its middle row sits on posY, 10 pixels higher for
		// action 19.
		frameWidth = spriteSheet.frame.width;
		int drawOffsetY = (actionIndex == 19) ? -10 : 0;
		Display.graphics.drawImage(GameScreen2.spriteSd.image,
				Tables.toScreenX(posX + (frameWidth - GameScreen2.spriteSd.image.getWidth()) / 2),
				Tables.toScreenY(posY - GameScreen2.spriteSd.image.getHeight() / 2 + drawOffsetY),
				Graphics.TOP|Graphics.LEFT);
	}
	
	public final void drawBody() {
		if (GameScreen2.getFlag(13) > 0) {
			if (typeId >= 36 && typeId <= 40) {
				return;
			}
		}
		switch (state) {
		case 0:
		// State 20 draws like standing; drawAnimation adds the flash tint.
		case 20:
			switch (pose) {
			case 0:
				if (backFrames[actionIndex] < 0) {
					new StringBuffer().append("id").append(typeId).append(" 无背面站立动作").toString();
					return;
				}
				currentFrame = backFrames[actionIndex];
				break;
			case 1:
				if (frontFrames[actionIndex] < 0) {
					new StringBuffer().append("id").append(typeId).append(" 无正面站立动作").toString();
					return;
				}
				// Pose-1 idle cycle: the index advances every third call and wraps at
				// frontRepeats, so action 18 alternates between frames 33 and 34.
				if (frontRepeats[actionIndex] > 0) {
					subFrameCounter++;
					if (subFrameCounter > 2) {
						subFrameCounter = 0;
						frontFrameIndex++;
						frontFrameIndex %= frontRepeats[actionIndex];
					}
					currentFrame = frontFrames[actionIndex] + frontFrameIndex;
				}
				else {
					currentFrame = frontFrames[actionIndex];
				}
				break;
			}
			break;
		case 1:
			// Walking always uses the back-frame cycle: the frame is the back frame plus
			// walkFrameIndex, so action 1 shows frames 3 to 6.
			currentFrame = backFrames[actionIndex] + walkFrameIndex;
			break;
		case 3:
			// After 11 calls the unit switches to state 5, stops being drawn and the script
			// resumes; until then drawAnimation skips even ticks, which makes it blink.
			stateTimer++;
			if (stateTimer > 10) {
				stateTimer = 0;
				state = 5;
				stage.continueScript();
			}
			switch (pose) {
			case 0:
				if (backFrames[actionIndex] < 0) {
					new StringBuffer().append("id").append(typeId).append(" 无背面站立动作").toString();
					return;
				}
				currentFrame = backFrames[actionIndex];
				break;
			case 1:
				if (frontFrames[actionIndex] < 0) {
					new StringBuffer().append("id").append(typeId).append(" 无正面站立动作").toString();
					return;
				}
				currentFrame = frontFrames[actionIndex];
				break;
			}
			break;
		}
		if (currentFrame < 0) {
			return;
		}
		drawAnimation(currentFrame);
	}
	/** 设置行走剩余步数 */
	public final void setRemainingSteps(int remainingSteps) {
		this.remainingSteps = remainingSteps;
	}
	/** 设置状态 */
	public final void setState(int state) {
		this.state = state;
	}
	/** 走 */
	public final void updateWalk() {
		// Only pose 0 moves; pose 1 returns without changing anything.
		if (state!=1) {
			return;
		}
		switch (pose) {
		case 0:
			if (walkRepeats[actionIndex] > 0) {
				moveTick++;
				if (moveTick > 1) {
					moveTick = 0;
					walkFrameIndex++;
					walkFrameIndex %= walkRepeats[actionIndex];
					remainingSteps--;
					posY += moveSpeed;
					// The check comes after the decrement, so a unit told to walk 0 steps still
					// takes one; with 3 steps and pose 0 the walk lasts 6 calls and reduces posY
					// by 12.
					if (remainingSteps <= 0) {
						state = 0;
						// continueScript is called here only while a script is running, whereas
						// updateEffectTimer and the blink in drawBody call it unconditionally.
						if (stage.scriptRunning) {
							stage.continueScript();
						}
					}
				}
			}
			else {
				new StringBuffer().append("id").append(typeId).append(" 无走路动作").toString();
			}
			break;
		case 1:
			break;
		}
	}
	/** 效果计时结束后恢复站立并通知场景 */
	public final void updateEffectTimer() {
		// State 20 ends after 11 calls, returning the unit to standing and resuming the script.
		if (state!=20) {
			return;
		}
		effectTimer++;
		if (effectTimer > 10) {
			state = 0;
			effectTimer = 0;
			stage.continueScript();
		}
	}
	/** 记录标志21~26中值为2或3的序号，返回个数 */
	public static int collectActiveSlots() {
		// Cleared first so entries past the returned count read -1.
		for (int i = 0; i < activeSlots.length; i++) {
			activeSlots[i] = -1;
		}
		int count = 0;
		for (int slot = 0; slot < 6; slot++) {
			// Flags 21 to 26 map to slots 0 to 5; with those flags at 0,2,1,3,0,0 the array
			// becomes 1,3,-1,-1,-1,-1 and the result is 2.
			if (GameScreen2.getFlag(slot + 21) == 2 || GameScreen2.getFlag(slot + 21) == 3) {
				activeSlots[count] = slot;
				count++;
			}
		}
		return count;
	}
	/** 单位动作对应 */
	private static int[] actionIndexTable = new int[]{
			19,14, 4, 8, 2,2,2,0,15, 3,17, 5,16,11,10,21,
			22,23,23, 0, 1,21,12, 3,22, 6, 1, 1,19,14,12,
			13,18,20, 7, 9,14,14,14,14,14
		};
	/** The script block the unit runs when the hero talks to it, or -1. */
	public static final int[] talkBlocks = new int[] {
		9,8,
		55,7,
		94,87,85,19,23,30,31,-1,90,88,95,
		170,169,167,168,112,113,114,115,116,117,-1,142,
		166,9,8,171,172,-1,-1,-1,-1,217,217,217,217,217
	};
	
	/**
	 * Static scratch written by drawShadow and drawEffects; drawAnimation declares locals of the
	 * same names instead.
	 */
	private static int frameWidth, frameHeight;
	
	/**
	 * Cycles 0 to 7 and lowers the icons by that many pixels, giving a bob.
	 */
	private int effectFrame;
	private static int effectOffsetX;
	/**
	 * Both setters index by typeId, not by actionIndex.
	 */
	public static void setTopEffect(int typeId,byte effectId) {
		topEffectTypes[typeId] = effectId;
	}
	public static void setBottomEffect(int typeId,byte effectId) {
		bottomEffectTypes[typeId] = effectId;
	}
	/** 显示部队信息框 */
	private boolean hintVisible;
	/** 显示部队信息框 */
	public final void showHint() {
		hintVisible = true;
	}
	/** 隐藏部队信息框 */
	public final void hideHint() {
		hintVisible = false;
	}
	public final void drawEffects() {
		// Effect icons are hidden while the hint box is shown, and skipped for a unit with no
		// standing frame in its pose.
		if (hintVisible) {
			return;
		}
		if (((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]) < 0) {
			return;
		}
		// The UI image holds five equal-width icons side by side; each case picks one by source x,
		// a multiple of width / 5.
		GameScreen2.spriteUi.getImage(5);
		// 绘制图标
		effectFrame++;
		effectFrame %= 8;
		spriteSheet.select((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]);
		frameWidth = spriteSheet.frame.width;
		frameHeight = spriteSheet.frame.height;
		effectOffsetX = 0;
		// Per-type horizontal offset added to the icon's x; other types use 0.
		switch (typeId) {
		case 0:
			effectOffsetX =-12;
			break;
		case 1:
			effectOffsetX =4;
			break;
		case 2:
			effectOffsetX =3;
			break;
		case 7:
			effectOffsetX =2;
			break;
		case 9:
			effectOffsetX =-1;
			break;
		case 10:
			effectOffsetX =-2;
			break;
		case 14:
			effectOffsetX =3;
			break;
		case 16:
			effectOffsetX =3;
			break;
		case 17:
		case 18:
			effectOffsetX =3;
			break;
		case 30:
			effectOffsetX =5;
			break;
		default:
			break;
		}
		// Top types 1 and 2 return, so no bottom icon is drawn with them; top type 3 uses icon 0
		// and goes on to the bottom icon. Type 1 uses icon 3 and moves only by effectFrame / 4,
		// type 2 uses icon 4.
		switch (topEffectTypes[typeId]) {
			case 1:
					// The icon is centred on the frame width and placed a full icon height above
					// the frame top, then 5 more pixels up.
					Display.drawRegion(GameScreen2.spriteUi.image,
						Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
						Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame/4)-5,
						GameScreen2.spriteUi.image.getWidth()/5*3, 0
						,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
						);
				return;
			case 2:
				Display.drawRegion(GameScreen2.spriteUi.image,
						Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
						Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame)-5,
						GameScreen2.spriteUi.image.getWidth()/5<<2, 0,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
						);
			return;
			
			case 3:
				Display.drawRegion(GameScreen2.spriteUi.image,
					Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
					Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame)-5,
					0, 0
					,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
					);
				break;
			
			default:
				break;
		}
		// Bottom types 1, 2 and 3 use icons 1, 4 and 2.
		switch (bottomEffectTypes[typeId]) {

			case 1:
			
				Display.drawRegion(GameScreen2.spriteUi.image,
						Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
						Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame)-5,
						GameScreen2.spriteUi.image.getWidth()/5, 0
						,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
						);
			
			break;
			case 2:
				Display.drawRegion(GameScreen2.spriteUi.image,
						Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
						Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame)-5,
						GameScreen2.spriteUi.image.getWidth()/5<<2, 0,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
						);
			
			break;
			case 3:
				Display.drawRegion(GameScreen2.spriteUi.image,
						Tables.toScreenX(posX+effectOffsetX+(frameWidth-GameScreen2.spriteUi.image.getWidth()/5)/2),
						Tables.toScreenY(posY-(frameHeight+GameScreen2.spriteUi.image.getHeight())+effectFrame)-5,
						GameScreen2.spriteUi.image.getWidth()/5<<1, 0,GameScreen2.spriteUi.image.getWidth()/5,GameScreen2.spriteUi.image.getHeight()
						);
			break;
			
			default:
			break;
		}
	}
	
	
	/**
	 * hintTick counts drawHint calls and drives the dot animation.
	 */
	private int hintX, hintY, hintTick;
	/** Collision box of the unit's action, standing on posY. */
	public final int width() {
		return widths[actionIndex];
	}
	public final int height() {
		return heights[actionIndex];
	}
	public final int getFrameWidth() {
		// Both getters select the standing frame for the current pose, which changes the shared
		// sheet's selection.
		spriteSheet.select((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]);
		return spriteSheet.frame.width;
	}
	public final int getFrameHeight() {
		spriteSheet.select((pose==0)?backFrames[actionIndex]:frontFrames[actionIndex]);
		return spriteSheet.frame.height;
	}
	/** 绘制动作指示符 */
	public final void drawHint() {
		if (GameScreen2.getFlag(13) > 0) {
			return;
		}
		if (hintVisible) {
			// The 18x12 box is centred on the frame and sits 17 pixels above its top.
			hintX = Tables.toScreenX(posX+getFrameWidth()/2-9);
			hintY = Tables.toScreenY(posY - getFrameHeight()-12-5);
			GameScreen.drawRoundBox(hintX, hintY, 18, 12, 6, 0, 0xffffff);
			Display.graphics.setColor(0);
			// The three dots fill in by hintTick % 4: 0 shows none, 1 the left dot, 2 left and
			// middle, 3 all three.
			if (hintTick % 4 > 2) {
				Display.graphics.drawLine(hintX+9+5, hintY+6, hintX+9+5, hintY+6);
			}
			if (hintTick % 4 > 1) {
				Display.graphics.drawLine(hintX+9, hintY+6, hintX+9, hintY+6);
			}
			if (hintTick % 4 > 0) {
				Display.graphics.drawLine(hintX+9-5, hintY+6, hintX+9-5, hintY+6);
			}
			hintTick++;
		}
	}
	
	
	/** 绘制动画 */
	private void drawAnimation(int id) {
		// 闪光闪动
		if (state == 3 && stateTimer % 2 == 0) {
			return;
		}
		switch (state) {
		case 5:
			return;
		}
		// Frames outside a 240x320 view at the camera are skipped; the box spans frameHeight
		// pixels up from posY.
		spriteSheet.select(id);
		int frameWidth = spriteSheet.frame.width;
		int frameHeight = spriteSheet.frame.height;
		
		// 判断是否应绘制
		if (!GameScreen.intersects(posX, posY - frameHeight, frameWidth, frameHeight,
					GameScreen.cameraX, GameScreen.cameraY, 240, 320)) {
			return;
		}
		// 绘制
		int effectType;
		drawOffsetX = 0;
		switch (typeId) {
			case 28: flipped = true; drawOffsetX = 50; break;
			case 29: flipped = true; drawOffsetX = 30; break;
			default: flipped = false; break;
		}
		// Tiles are drawn from last to first, so tile 0 ends up on top.
		for (int i = spriteSheet.frame.count - 1; i >= 0; i--) {
			effectType = spriteSheet.frame.tiles[i] & 0xfff;
			// During state 20 every tile gets tint 0x17 on each third timer tick; otherwise tiles
			// 32 and 33 are tinted for types 5, 6 and 26 and tile 53 for type 18, and -1 is passed
			// for the rest.
			if (state == 20 && effectTimer % 3 == 0) {
				tintIndex = 0x17;
			}
			else {
				tintIndex = -1;
				switch (effectType) {
				case 32:
				case 33:
						switch (typeId) {
						case 5:
							tintIndex = 0x42;
							break;
						case 6:
							tintIndex = 0x43;
							break;
						case 26: tintIndex = 79; break;
						}
				break;
				case 53:
						switch (typeId) {
						case 18: tintIndex = 68; break;
						}
				break;
				}
			}
			ImageLoader.unitTiles.getTintedImage(effectType, tintIndex);
			// A mirrored unit anchors from the frame's right edge, frameWidth minus anchorX,
			// instead of from anchorX.
			SpriteDrawer.draw(ImageLoader.unitTiles.image,
					spriteSheet.frame.xs[i], spriteSheet.frame.ys[i],
					Tables.toScreenX(posX - (flipped ? spriteSheet.frameWidth() - spriteSheet.anchorX() : spriteSheet.anchorX())) + drawOffsetX,
					Tables.toScreenY(posY - spriteSheet.anchorY()),
					spriteSheet.frame.width, spriteSheet.frame.height, (spriteSheet.frame.tiles[i] >> 12) & 0x07,
					flipped? (Sprite.TRANS_MIRROR) : Sprite.TRANS_NONE);
			// 低12位为纹理编号，其上3位为变换
		}
		// Leaves the clip at the full 240x320 screen after drawing.
		Display.graphics.setClip(0, 0, 240, 320);
	}

}
