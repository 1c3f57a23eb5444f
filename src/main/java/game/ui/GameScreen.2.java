package game.ui;

import game.Hero;
import game.ItemCatalog;
import game.Screen;
import game.SkillTables;
import game.SpellBook;
import game.Sprite;
import game.Unit;
import app.audio.Display;
import app.codes.ImageLoader;
import app.codes.TileMap;
import calrevo.ScriptLoader;
import calrevo.ScriptRunner;

import java.util.Calendar;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private Calendar calendar;
  public static int chapter;

  private int cursor = -1;
  private int lastCursor = -1;
  private int blinkFrame;
  public static GameScreen2 dialog;
  public TileMap map;
  public static Hero player;
  public Sprite[] actors;
  public Unit[] bullets = new Unit[10];
  public static int bulletCount = 0;

  private int pendingAction;
  public int index;
  private int detailPage = 0;

  private static boolean cameraDirty;
  private boolean dirty;
  public static int counter;
  private int selectedSlot;
  private int[] keyCodes = {9, 10, 2, 3, 4};
  private String categoryNames = "\u9053\u5177\u8863\u670d\u6b66\u5668\u9970\u54c1\u978b\u5b50";
  private int equipSlot;
  private static String[] descriptionLines = null;
  private static String titleText = null;
  private static String subtitleText = null;
  private static int dialogWidth;
  private static int dialogHeight;
  private byte[] buffer;
  private final int baseIndex;
  private int armorLevel;
  private int[] slots = new int[3];
  private int animFrame3;
  public int blinkTimer;
  public boolean blinking;
  private String heroName;
  private int comboCount;
  private ScriptLoader effectPlayer;
  private boolean busy;
  private boolean autoAdvance;
  private int autoSpeed = 4;
  private int autoSteps = 0;
  private int dx;
  private int dy;
  private int bonusCount;
  private int arrowX = 0;

  private int arrowY = 0;
  private int charWidth;
  private int lineHeight;
  private int labelY;

  private Image overlayImage;
  private int fadeAlpha;
  private int fadeStep;
  private int introFrame;

  private boolean introDone;
  private boolean active;
  private int beatStep;
  private int[] beatChoice = new int[3];

  public static boolean soundOn;
  public static int keyRepeat3;
  public static int frameCounter;
  private boolean redrawNeeded;
  private int frameSkip;

  public boolean actionQueued = false;
  boolean busy2;
  public static boolean flagAlpha = false;
  public static boolean flagBeta = false;
  public static boolean flagGamma = false;
  public static boolean flagDelta = false;
  public static boolean flagEpsilon = false;
  public static boolean flagZeta = false;
  public static boolean flagEta = false;
  public static boolean flagTheta = false;
  public static boolean flagIota = false;


  public final void update() {
    // Only chapter 1 advances the world, and every other chapter leaves it frozen.
    switch (chapter) {

      case 1: // '\001'
        player.toggleStatusBlink();
        if (actors != null) {

          // Actor frames are reset before any actor or player motion runs this update.
          for (int i = 0; i < actors.length; i++) {

            actors[i].resetFrame();
          }
        }

        player.updateDash();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].onLand();
            actors[i].updateMotion();
            actors[i].updateHitbox();
            actors[i].updateEffects();
          }
        }

        player.onStep(false);
        player.onStep(true);
        player.onLand();
        player.updateInvulnerable();
        player.updateEffectTimer();
        player.updateBurst();
        player.updateMotion();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateAi();
          }
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateTimers();
          }
        }

        player.updateThrown();
        player.updateLaunch();
        player.updateSpeech();
        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateCombo();
          }
        }

        player.updateCombo();
        player.updateChargeTimer();
        player.updateBuffs();
        if (blinking) {

          // Blinking lasts 26 updates counted from blinkTimer 0, and the timer is rewound for the
          // next blink.
          blinkTimer++;
          if (blinkTimer > 25) {

            blinkTimer = 0;
            blinking = false;
          }
        }

        Hero.fadeMessages();
        if (player.exp > 0) {

          // The 7-frame cycle only advances while the hero has experience.
          animFrame3++;
          animFrame3 %= 7;
        }

        for (int i = 0; i < GameScreen2.npcCount; i++) {

          GameScreen2.npcList[i].step();
          GameScreen2.npcList[i].updateHitbox();
          GameScreen2.npcList[i].updateEffects();
        }

        // Flag 108 counts chapter-1 updates.
        GameScreen2.setFlag(108, GameScreen2.getFlag(108) + 1);
        if (player.state != 2) {

          // The world timer stops in state 2, and idle ticks stop in state 4.
          player.worldTimer++;
        }

        if (player.state != 4) {

          player.idleTicks++;
        }

        if (GameScreen2.getFlag(6) > 0) {

          // Exactly one of the two tick methods runs per update, chosen by flag 6.
          player.tickTimer();

        } else {

          player.tick();
        }

        if (player.inputDir != -1) {

          player.handleInput(player.inputDir);
        }

        // Once attackPower is set to 1, it counts 2, 3, 4, 5 and then resets to 0 on the fourth
        // update. A value of 5 or more resets on the next update, and zero or negative values are
        // left alone.
        if (player.attackPower > 0) {

          player.attackPower++;
        }

        if (player.attackPower > 4) {

          player.attackPower = 0;
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            actors[i].updateAnimation();
          }
        }

        // Register 11 counts down once per update while flag 11 is positive.
        if (GameScreen2.getFlag(11) > 0) {

          ScriptRunner.registers[11]--;
        }

        player.updateAnimation();
        player.updateFacing();
        player.updateState();
        player.updateVelocity();
        Hero.updateGlobals();
        // Controls are read only in states 0 and 1.
        if (player.state == 1 || player.state == 0) {

          player.updateControls();
        }

        // Type 0 tiles are checked first, and type 2 only when nothing fired, so at most one tile
        // event starts per update.
        if (!checkTileEvent(0)) {

          checkTileEvent(2);
        }

        if (ScriptRunner.registers[2] != 0) {

          if (GameScreen2.currentMode == GameScreen2.modeEnd) {

            Hero.clearMessages();
            showEffect(10, true);

          } else {

            if (GameScreen2.currentMode == GameScreen2.modeWalk && GameScreen2.extraB > 0) {

              requestState(33);
              Display.resetKeys();

            } else if (GameScreen2.currentMode == GameScreen2.modeShop) {

              if (GameScreen2.extraB >= 2 || GameScreen2.extraC >= 3
                && player.state == 0
                && player.speechType == -1) {

                map.clearEvents();
                Hero.clearMessages();
                showEffect(10, true);
              }
            } else if (GameScreen2.currentMode == GameScreen2.modeMenu || GameScreen2.extraB >= 2) {

              requestState(34);
              Display.resetKeys();
            }
            if (GameScreen2.currentMode == GameScreen2.modeBattle && GameScreen2.extraA > 0) {

              GameScreen2.extraA--;
            }
          }
        }

        // Only the first bulletCount of the 10 slots are live, so bulletCount must never exceed
        // 10. It is static and shared by every instance.
        for (int i = 0; i < bulletCount; i++) {

          bullets[i].advance();
          bullets[i].collide();
        }

        // requestState(39) is asked for every update while register 2 and flag 13 are at most 0,
        // the map kind is nonzero, and the hero cooldown has run out.
        if (ScriptRunner.registers[2] <= 0 && GameScreen2.getFlag(13) <= 0 && map.mapKind != 0
          && player.cooldown <= 0) {

          requestState(39);
        }

        // A hit flash lasts one update, because flashing is cleared here before the next one.
        if (player.hasHitFlash) {

          player.flashing = false;
        }

        if (actors != null) {

          for (int i = 0; i < actors.length; i++) {

            if (actors[i].hasHitFlash) {

              actors[i].flashing = false;
            }
          }
        }

        map.update();
        if (redrawNeeded) {

          // While redrawNeeded holds, the camera is marked dirty on every second update, when
          // frameSkip is odd.
          if (frameSkip % 2 == 1) {

            cameraDirty = true;
          }

          frameSkip++;
        }
        break;

      default:
        break;
    }
  }

  public final void stopMove() {
    autoAdvance = false;
  }

  public final void startMove(int direction, int steps) {
    autoAdvance = true;
    autoSteps = steps;
    // Direction 0 moves up, 1 down, 2 left and 3 right, by autoSpeed pixels per step. Any other
    // value keeps the previous dx and dy but still starts auto movement.
    switch (direction) {
      case 0: // '\0'
        dx = 0;
        dy = -autoSpeed;
        break;

      case 1: // '\001'
        dx = 0;
        dy = autoSpeed;
        break;

      case 2: // '\002'
        dx = -autoSpeed;
        dy = 0;
        break;

      case 3: // '\003'
        dx = autoSpeed;
        dy = 0;
        break;

      default:
        break;
    }
    // effectPlayer must already be set, because every move restarts it.
    effectPlayer.restart();
  }

  // Fires the event on the tile under the hero when that tile has the given type.
  private boolean checkTileEvent(int tile) {
    // No tile event fires while flag 2 is set or an action is already queued.
    if (GameScreen2.getFlag(2) > 0)
      return false;
    if (actionQueued) {
      return false;
    }
    // Tile coordinates use 24-pixel tiles. The column comes from the hero's horizontal centre and
    // the row from heroY minus half the height. For example, heroX 100, width 20, heroY 130 and
    // height 20 give column 4 and row 5. That is tileTypes index 5 * columns + 4. Note that
    // eventAt takes the row first.
    if (map.eventAt((player.heroY - player.heroHeight / 2) / 24,
      (player.heroX + player.heroWidth / 2) / 24) != -1
      && map.tileTypes[(player.heroY - player.heroHeight / 2) / 24 * map.columns
      + (player.heroX + player.heroWidth / 2) / 24] == tile) {
      bonusCount = map.eventAt((player.heroY - player.heroHeight / 2) / 24,
        (player.heroX + player.heroWidth / 2) / 24);

      if (bonusCount != -1) {
        // Only the low 10 bits pick the effect, so 0x405 plays effect 5. markTriggered still gets
        // the full event value.
        showEffect(bonusCount & 0x3FF, true);
        TileMap.markTriggered(bonusCount);
        return true;
      }
    }
    return false;
  }


  private int getSelectedId() {

    if (SpellBook.skillIndex[selectedSlot] == -1) {

      return SpellBook.skillIndex[0];
    }

    return SpellBook.skillIndex[selectedSlot];
  }

  private void drawArrow(int index, int dir) {

    arrowX = 0;
    arrowY = 0;
    charWidth = GameScreen2.spriteSi.getImage(0).getWidth();
    Display.graphics.setColor(12230749);
    switch (dir) {
      case 0: // '\0'
        // Each arrow is a 6-pixel triangle centred on the icon, using half the icon width minus 3.
        // Direction 0 sits above and points down, 1 sits below and points up, 2 sits left and
        // points right, and 3 sits right and points left. The icon width is also used as its
        // height.
        arrowX = SpellBook.skillPositions[index][0] + (charWidth >> 1) - 3;
        arrowY = SpellBook.skillPositions[index][1] - 6;
        Display.graphics.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY, arrowX + 3, arrowY + 6);
        break;

      case 1: // '\001'
        arrowX = SpellBook.skillPositions[index][0] + (charWidth >> 1) - 3;
        arrowY = SpellBook.skillPositions[index][1] + charWidth + 6;
        Display.graphics.fillTriangle(arrowX + 3, arrowY, arrowX, arrowY + 6, arrowX + 6, arrowY + 6);
        break;

      case 2: // '\002'
        arrowX = SpellBook.skillPositions[index][0] - 6;
        arrowY = SpellBook.skillPositions[index][1] + (charWidth >> 1) - 3;
        Display.graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 6, arrowX + 6, arrowY + 3);
        break;

      case 3: // '\003'
        arrowX = SpellBook.skillPositions[index][0] + charWidth;
        arrowY = SpellBook.skillPositions[index][1] + (charWidth >> 1) - 3;
        Display.graphics.fillTriangle(arrowX, arrowY + 3, arrowX + 6, arrowY, arrowX + 6, arrowY + 6);
        break;

      default:
        break;
    }
  }

  private void drawItemGrid() {

    drawMenuBackground(0, false);
    lineHeight = Display.lineHeight;
    // The number is right-aligned to x 230, with each digit budgeted one lineHeight. For example,
    // 3 digits at lineHeight 12 start at x 182, and the currency icon goes further left.
    drawOutlinedText(Display.graphics, "" + player.skillPoints,
      230 - countDigits(player.skillPoints) * lineHeight - lineHeight, 1, 20, 3158064,
      16045733);

    drawCurrencyIcon(230 - countDigits(player.skillPoints) * lineHeight
      - GameScreen2.spriteFp.getImage(15).getWidth() - (lineHeight << 1), 1, false);
    drawTopTab(9);
    drawBottomTab(8);
    labelY = 28;
    drawOutlinedText(Display.graphics, SpellBook.skillNames[getSelectedId()], 120, labelY, 17, 16045733,
      4796426);
    drawRoundBox(SpellBook.skillPositions[getSelectedId()][0] - 2,
      SpellBook.skillPositions[getSelectedId()][1] - 2, 27, 27, 5, 16137765, 15852298);

    // Connecting lines of the skill tree
    charWidth = GameScreen2.spriteSi.getImage(0).getWidth();
    Display.graphics.setColor(12230749);
    Display.graphics.drawLine(SpellBook.skillPositions[0][0] + (charWidth >> 1),
      SpellBook.skillPositions[0][1] + (charWidth >> 1),
      SpellBook.skillPositions[0][0] + (charWidth >> 1),
      SpellBook.skillPositions[4][1] + (charWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[4][0] + (charWidth >> 1),
      SpellBook.skillPositions[4][1] + (charWidth >> 1),
      SpellBook.skillPositions[6][0] + (charWidth >> 1),
      SpellBook.skillPositions[4][1] + (charWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[4][0] + (charWidth >> 1),
      SpellBook.skillPositions[4][1] + (charWidth >> 1),
      SpellBook.skillPositions[4][0] + (charWidth >> 1),
      SpellBook.skillPositions[3][1] + (charWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[1][0] + (charWidth >> 1),
      SpellBook.skillPositions[3][1] + (charWidth >> 1),
      SpellBook.skillPositions[3][0] + (charWidth >> 1),
      SpellBook.skillPositions[3][1] + (charWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[2][0] + (charWidth >> 1),
      SpellBook.skillPositions[2][1] + (charWidth >> 1),
      SpellBook.skillPositions[2][0] + (charWidth >> 1),
      SpellBook.skillPositions[3][1] + (charWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[8][0] + (charWidth >> 1),
      SpellBook.skillPositions[5][1] + (charWidth >> 1),
      SpellBook.skillPositions[5][0] + (charWidth >> 1),
      SpellBook.skillPositions[5][1] + (charWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[5][0] + (charWidth >> 1),
      SpellBook.skillPositions[10][1] + (charWidth >> 1),
      SpellBook.skillPositions[10][0] + (charWidth >> 1),
      SpellBook.skillPositions[10][1] + (charWidth >> 1));

    Display.graphics.drawLine(SpellBook.skillPositions[5][0] + (charWidth >> 1),
      SpellBook.skillPositions[5][1] + (charWidth >> 1),
      SpellBook.skillPositions[5][0] + (charWidth >> 1),
      SpellBook.skillPositions[10][1] + (charWidth >> 1));
    Display.graphics.drawLine(SpellBook.skillPositions[6][0] + (charWidth >> 1),
      SpellBook.skillPositions[6][1] + (charWidth >> 1),
      SpellBook.skillPositions[6][0] + (charWidth >> 1),
      SpellBook.skillPositions[10][1] + (charWidth >> 1));
    drawArrow(4, 3);
    drawArrow(7, 0);
    drawArrow(1, 0);
    drawArrow(8, 0);
    drawArrow(3, 2);
    drawArrow(3, 0);
    drawArrow(5, 2);
    drawArrow(6, 2);
    drawArrow(9, 0);
    drawArrow(10, 2);
    drawArrow(10, 0);
    int col = 0, row = 0;

    for (int skill = 0; skill < SpellBook.skillNames.length; skill++) {

      // Learned or unlocked skills are drawn as available, and only learned ones get the extra
      // overlay mark.
      boolean learned = SpellBook.isEquipped((byte) skill);
      boolean unlocked = SpellBook.isUnlocked(skill);
      drawItemIcon(skill, SpellBook.skillPositions[skill][0], SpellBook.skillPositions[skill][1],
        learned || unlocked);

      if (learned) {

        Display.graphics.drawImage(GameScreen2.spriteFp.getImage(25), SpellBook.skillPositions[skill][0] + 4,
          SpellBook.skillPositions[skill][1] + 4, 20);
      }
    }
  }


  private void drawItemDetail() {

    drawMenuBackground(0, false);
    if (!SpellBook.isEquipped((byte) getSelectedId())) {

      drawTopTab(10);
    }
    drawBottomTab(8);
    lineHeight = Display.lineHeight;
    drawOutlinedText(Display.graphics, "" + player.skillPoints,
      230 - countDigits(player.skillPoints) * lineHeight - lineHeight, 1, 20, 3158064,
      16045733);

    drawCurrencyIcon(230 - countDigits(player.skillPoints) * lineHeight
      - GameScreen2.spriteFp.getImage(15).getWidth() - (lineHeight << 1), 1, false);
    drawItemIcon(getSelectedId(), 40, 40, true);
    drawOutlinedText(Display.graphics, SpellBook.skillNames[getSelectedId()], 120, 40, 17, 16045733,
      4796426);

    // descriptionLines starts null, so it must be filled before the detail or tab page is drawn.
    for (int line = 0; line < descriptionLines.length; line++) {

      drawColoredText(descriptionLines[line], 40, 80 + line * 19, 20, 8348216);
    }

    if (SpellBook.isEquipped((byte) getSelectedId())) {

      drawColoredText("\u3010  \u5df2\u7ecf\u4e60\u5f97  \u3011", 120, 260, 17, 8348216);

    } else {

      drawColoredText("\u3010\u4fee\u70bc\u9700\u8981", 40, 260, 20, 8348216);
      drawColoredText(SpellBook.energyCost[getSelectedId()] + "\u3011",
        200 - Display.lineHeight, 260, 20, 8348216);
      drawCurrencyIcon(200 - Display.lineHeight * 3, 260, false);
    }
  }

  private void drawTabPage() {
    drawMenuBackground(0, true);
    for (int tab = 0; tab < 5; tab++) {

      Display.graphics.drawImage(GameScreen2.spriteFp.getVariant(keyCodes[tab], (byte) 127), 15 + (tab << 5), 5, 20);
    }

    Display.graphics.drawImage(GameScreen2.spriteFp.getImage(16), 2 + 32 * equipSlot, 0, 20);
    // equipSlot must stay in 0..4 to index keyCodes and to cut a two-character name out of
    // categoryNames.
    Display.graphics.drawImage(GameScreen2.spriteFp.getImage(keyCodes[equipSlot]), 15 + (equipSlot << 5), 5, 20);
    // Each category name is two characters long
    drawOutlinedText(Display.graphics, categoryNames.substring(equipSlot << 1, equipSlot + 1 << 1), 46,
      28, 20, 15916703, 4728856);
    drawTopTab(12);
    drawBottomTab(8);
    drawListCursor(index);
    int rowHeight = 45, top = 53, left = 11;

    // The first slot lists 3 rows and the others list 4. Rows sit 45 pixels apart starting at y
    // 53, so the list cursor index must stay within that slot's row count.
    switch (equipSlot) {
      case 0: // '\0'
        for (int row = 0; row < 3; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(ItemCatalog.itemImageIds[row]), 11,
            53 + row * 45, 20);
        }
        break;

      case 1: // '\001'
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(row >= 2 ? 33 : 32), 11, 53 + row * 45, 20);
        }
        break;

      case 2: // '\002'
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(30), 11, 53 + row * 45, 20);
        }
        break;

      case 3: // '\003'
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(row + 26), 11, 53 + row * 45, 20);
        }
        break;

      case 4: // '\004'
        for (int row = 0; row < 4; row++) {

          Display.graphics.drawImage(GameScreen2.spriteIc.getImage(31), 11, 53 + row * 45, 20);
        }
        break;

      default:
        break;
    }

    drawOutlinedText(Display.graphics, titleText, 135, 54, 17, dialogHeight, dialogWidth);
    drawColoredText(subtitleText, 55, 73, 20, 16045733);

    for (int line = 0; line < descriptionLines.length; line++) {

      drawColoredText(descriptionLines[line], 55, 92 + line * 19, 20, 16045733);
    }

    // Gold is right-aligned to x 230 minus 14, using baseIndex as the per-digit width.
    drawNumberBadge(player.gold, 230 - countDigits(player.gold) * baseIndex - 14, 30);
    if (equipSlot == 0) {

      drawNumberBadge(ItemCatalog.itemPrices[index], 160, 255);

    } else {

      // For slots other than the first, the badge shows levelExperience[index * 4] doubled. For
      // example, index 2 shows element 8 times 2. The value index * 4 must stay inside the table.
      drawNumberBadge(SkillTables.levelExperience[index << 2] << 1, 160, 255);
    }
  }


  public final void drawAnimatedIcon(int x, int y, int frame, int tick) {

    // The sprite alternates between variants 40 and 39 every 2 ticks, and the draw call alternates
    // every tick. The image is centred on the world point before converting to the screen.
    if (tick % 4 < 2) {

      overlayImage = ImageLoader.effectSheet.getVariant(40, (byte) frame);

    } else {

      overlayImage = ImageLoader.effectSheet.getVariant(39, (byte) frame);
    }

    // fadeAlpha and fadeStep are reused here as scratch width and height.
    fadeAlpha = overlayImage.getWidth();
    fadeStep = overlayImage.getHeight();
    if (tick % 2 == 0) {

      Display.drawImageAlternate(overlayImage, Screen.toScreenX(x - fadeAlpha / 2),
        Screen.toScreenY(y - fadeStep / 2), 20);

    } else {

      Display.graphics.drawImage(overlayImage, Screen.toScreenX(x - fadeAlpha / 2),
        Screen.toScreenY(y - fadeStep / 2), 20);
    }
    // Dropping the reference keeps the image from being held between calls.
    overlayImage = null;
  }


  public final void reset() {
    System.currentTimeMillis();
    Hero.clearMessages();
    resetPressed();
    active = false;
    introFrame = 0;
    introDone = false;
    beatStep = 0;
    // Flag 14 is cleared before state 1 is requested.
    GameScreen2.setFlag(14, 0);
    requestState(1);
  }

  private void resetPressed() {
    // Both locals alias beatChoice, so all three entries become -1, meaning nothing chosen.
    int[] choices = beatChoice;
    int[] sameChoices = beatChoice;
    beatChoice[2] = -1;
    sameChoices[1] = -1;
    choices[0] = -1;
  }

}
