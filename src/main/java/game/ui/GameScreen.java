package game.ui;

import game.Hero;
import game.Unit;
import game.BagStore;
import game.GearSets;
import game.CombatCalc;
import game.Sprite;
import game.SpellBook;

import app.audio.Display;
import app.core.audio.ResourceReader;
import app.codes.ImageLoader;
import app.codes.TileMap;

import calrevo.ScriptLoader;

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
   /**
    * Loops read bullets up to the static bulletCount, so bulletCount must stay within 0..10. It
    * applies to whichever instance is updating.
    */
   public Unit[] bullets = new Unit[10];
   public static int bulletCount = 0;
   private int cooldown;
   public static boolean dataReady;

   private int pendingAction;
   public int index;
   private int detailPage = 0;
   private static boolean cameraDirty;
   private boolean dirty;
   public static int counter;
   private int pendingCount;
   private Sprite itemSlot;
   public static int cameraX;
   public static int cameraY;

   private int[] keyCodes = new int[] {9, 10, 2, 3, 4};
   /**
    * Five two-character names held in one string.
    */
   private String categoryNames = "道具衣服武器饰品鞋子";
   private int equipSlot;
   private static String[] descriptionLines = null;
   private static String infoText = null;
   private static String titleText = null;
   private static String subtitleText = null;

   private static int dialogWidth;
   private static int dialogHeight;

   private byte[] buffer;
   public byte candidateCount = 0;
   private int candidateIndex;
   private byte[] indexList;
   private byte bonusPhase;
   private int commandIndex;
   private static String[] statLabels = new String[] {"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："};


   private final int baseIndex;
   private int charmCount;
   public byte quantity;

   private int[] statBonus = new int[4];

   private int leftFlashTimer;
   private int armorLevel;
   private int[] slots = new int[3];

   private int animFrame3;
   public boolean fresh = true;
   public int blinkTimer;
   public boolean blinking;
   private String heroName;
   private byte comboLevel;
   private int hitCount;
   private int comboCount;
   private int comboDisplay;

   private ScriptLoader effectPlayer;
   private int blinkPhase;
   private int introTicks;
   private int shakeStep;
   private int lineIndex;
   private int groupType;
   private boolean busy;
   private int animFrame2 = 0;
   private int offset = 0;
   private byte[] chunkSizes = null;
   private String fileName = null;
   private ResourceReader moveTarget;
   private boolean needsRefresh = true;
   private Unit tempEffect;
   private boolean autoAdvance;
   private int autoSpeed = 4;
   private int autoSteps = 0;

   private int dx;
   private int dy;
   private int bonusCount;
   private int arrowX = 0;
   private int arrowY = 0;
   private int attackPower;
   private int charWidth;
   private int levelCap;
   private Image overlayImage;
   private int fadeAlpha;
   private int fadeStep;




   private int panelWidth = 280;
   private int panelHeight = 200;
   private int listTop = 300;



   private int introFrame;
   private boolean introDone;
   private boolean active;
   private int buttonRowY = 231;
   private int buttonOffset = 0;
   /**
    * Field initializers run in declaration order. This reads buttonRowY from above and yields 261.
    */
   private int introEndX = buttonRowY + 30;
   private int iconSize = 25;
   private int beatStep;
   private final int[] beatNotes = new int[] {164, 179, 224, 293, 357, 356};
   private final int[] beatPitches = new int[] {40, 107, 166, 152, 150, 77};
   private int[] beatChoice = new int[3];
   private static int cursorX;
   private static int cursorY;
   private static int iconX;
   private static int iconY;
   private static int iconWidth2;
   private static int iconHeight2;
   private static int mapCols;
   private static int iconSrcY;
   public static boolean soundOn;
   private static int keyHeld;
   private static int keyRepeat2;
   public static int keyRepeat3;
   public static int frameCounter;

   private int buttonHeight = 60;
   private final int[][] buttonPositions = new int[][] {
           {20, 270},
           {120, 270},
           {20, 295},
           {120, 295}
   };
   private final int[] buttonSizes = new int[] {6, 24, 0, 34, 13};
   private int animFrame4;
   private int popupHeight = 60;
   private String messageText;
   private int keyRepeat;
   private int leadByte;
   /**
    * Read once at construction, so Display.fontHeight must already be set when a GameScreen is
    * built.
    */
   private int hudLeft = Display.fontHeight + 5;
   private int hudTop = 45;
   private int hudRow;
   private int buttonRowHeight = 50;
   private int buttonGap = Display.fontHeight + 2;
   /**
    * 160 - 50 + 5 gives 115, which needs buttonRowHeight declared above.
    */
   private int buttonTop = 160 - buttonRowHeight + 5;
   private int iconId;
   private int levelValue;
    private int blinkTick;
   private static Vector messageQueue = null;
   private int digitResult;
   private int digitRemainder;
   private int dragDelta;
   private static Image markerImage;
   private static Graphics offscreenGraphics;
   private Graphics canvasGraphics;
   private boolean redrawNeeded;
   private int frameSkip;
   private static int lastCameraX;
   private static int lastCameraY;
   private static int iconWidth;
   private static int iconHeight;
   private static int iconPadding = 3;
   private boolean inShop = false;
   public static boolean debugMode;

   private int hitX;
   private int hitY;
   private int barLeft;
   private int barTop;
   public boolean actionQueued = false;
   private int pendingAction2;
   private int pendingArg;
   private String[] lines = new String[0];
   private int animFrame5;
   private int[] position = new int[2];
   private int highlightColor = 16711680;
   boolean busy2;
    private Vector eventQueue = new Vector();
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

    public GameScreen(GameScreen2 c) {
      this.baseIndex = 9;
      // dialog is static, so each new screen replaces the GameScreen2 set by any earlier one.
      dialog = c;
      // This only queues state 3; nothing is built until enterPendingState runs.
      requestState(3);
      this.buffer = new byte[100];
      this.calendar = Calendar.getInstance();
   }

    // Switches to the state queued by requestState: cleans up the state being left, then sets up the new one.
    public final void enterPendingState() {
      // A negative lastCursor means no state is queued.
      if (lastCursor < 0) {
         return;
      }
      // From here on cursor holds the state being left and chapter holds the new one. The setup
      // cases compare against cursor to decide whether to keep index and lists.
      cursor = GameScreen.chapter;
      chapter = lastCursor;
      lastCursor = -1;
      // When needsRefresh is false the state still changes, but neither the cleanup nor the setup
      // switch runs. The flag is then set again so the next switch runs both.
      if (!needsRefresh) {
         needsRefresh = true;
         return;
      }
      blinkFrame = 0;
      animFrame = 0;
      GameScreen self = this;
      // Cleanup for the state being left. Cases 2 and 6 drop their references before System.gc, so
      // that memory can be reclaimed before the new state allocates.
      switch (cursor) {
         case 2:
            markerImage = null;
            self.canvasGraphics = null;
            offscreenGraphics = null;
            System.gc();
            break;
         case 6:
            self.eventQueue.removeAllElements();
            System.gc();
            break;
         case 9:
            GameScreen2.textPrice = null;
            GameScreen2.textTip = null;
            break;
         case 35:
            // Entering state 35 from state 35 keeps moveTarget and flag 109.
            if (self.cursor != chapter) {
               self.moveTarget = null;
               GameScreen2.setFlag(109, 0);
            }
            break;
         default:
            break;
      }

      switch (chapter) {
         case 1:
            break;
         case 2: {
            // Centres the map image on a 240x320 screen at two pixels per cell. For example, 60
            // columns give a 120-pixel width and markerX 60.
            int markerX = (240 - (this.map.cells[0].length << 1)) / 2;
            int markerY = (320 - (this.map.cells.length << 1)) / 2;
            int mapWidth = this.map.cells[0].length << 1;
            int mapHeight = this.map.cells.length << 1;
            markerImage = Image.createImage(mapWidth, mapHeight);
            offscreenGraphics = markerImage.getGraphics();
            offscreenGraphics.setFont(Display.font);
            self.canvasGraphics = null;
            this.restoreGraphics();
            Display.graphics.setColor(10244887);
            Display.graphics.fillRect(0, 0, mapWidth, mapHeight);
            Display.graphics.setColor(16772769);

            // a 2x2 dot for every map cell that is false
            for (int row = 0; row < this.map.cells.length; ++row) {
               for (int col = 0; col < this.map.cells[0].length; ++col) {
                  if (!this.map.cells[row][col]) {
                     Display.graphics.fillRect(col << 1, row << 1, 2, 2);
                  }
               }
            }

            this.drawMarker(markerX, markerY);
            break;
         }
         case 3:
            this.map = new TileMap(this);
            player = new Hero(this, 0, 0, (byte)0);
            // This only queues state 1, which is entered on the next call, after the map and
            // player above exist. The constructor queues 3, so the first call builds both.
            this.requestState(1);
            break;
         case 4:
            if (self.cursor == 30) {
               self.indexList = null;
            }

            self.clearDeltas();
            self.index = 0;
            if (self.cursor == 1) {
               ImageLoader.init();
               if (player.exp > 0) {
                  self.index = 1;
               }
            }
            break;
         case 5:
            if (self.cursor == 4 || self.cursor == 6) {
               self.index = 0;
            }

            // index survives unless coming from state 4 or 6.
            self.buildItemInfo((byte)self.index);
            break;
         case 6:
            if (self.cursor == 5 || self.cursor == 7) {
               self.index = 0;
            }

            // index survives unless coming from state 5 or 7.
            self.buildEquipInfo(self.index);
            break;
         case 7:
            self.index = 0;
            self.showDescription(self.index);
            break;
         case 8:
            if (self.cursor == 7 || self.cursor == 9) {
               self.index = 0;
            }

            self.buildSkillInfo();
            break;
         case 9:
            self.index = 0;

            try {
               GameScreen2.textTip = new ResourceReader(GameScreen2.textBundle.getBytes(19));
               GameScreen2.textPrice = new ResourceReader(GameScreen2.textBundle.getBytes(18));
            } catch (Exception e) {
               // the texts stay unset when the bundle cannot be read
            }

            // Flag 1 values 4 to 15 give a page two lower. Values 16 and 17 share page 14, and 18
            // and 19 give 15 and 16. Any other value leaves detailPage as it was.
            switch (GameScreen2.getFlag(1)) {
               case 0:
               case 1:
               case 2:
               case 3:
                  if (GameScreen2.getFlag(10) == 0 && Unit.topEffectTypes[1] == 3) {
                     self.detailPage = 17;
                  } else if (GameScreen2.getFlag(9) == 0 && Unit.topEffectTypes[0] == 3) {
                     self.detailPage = 18;
                  } else if (GearSets.isSlotActive((byte)0)) {
                     self.detailPage = 1;
                  } else {
                     self.detailPage = 0;
                  }
                  break;
               case 4:
                  self.detailPage = 2;
                  break;
               case 5:
                  self.detailPage = 3;
                  break;
               case 6:
                  self.detailPage = 4;
                  break;
               case 7:
                  self.detailPage = 5;
                  break;
               case 8:
                  self.detailPage = 6;
                  break;
               case 9:
                  self.detailPage = 7;
                  break;
               case 10:
                  self.detailPage = 8;
                  break;
               case 11:
                  self.detailPage = 9;
                  break;
               case 12:
                  self.detailPage = 10;
                  break;
               case 13:
                  self.detailPage = 11;
                  break;
               case 14:
                  self.detailPage = 12;
                  break;
               case 15:
                  self.detailPage = 13;
                  break;
               case 16:
               case 17:
                  self.detailPage = 14;
                  break;
               case 18:
                  self.detailPage = 15;
                  break;
               case 19:
                  self.detailPage = 16;
                  break;
               default:
                  break;
            }

            self.cooldown = 1 + Unit.collectActiveSlots();
            break;
         case 10:
            self.index = 0;
            break;
         case 12:
            break;
         case 13:
            // pendingCount is kept only when coming back from state 14.
            if (self.cursor != 14) {
               self.pendingCount = 0;
            }
            break;
         case 14:
            infoText = null;
            appendInfo(SpellBook.skillTypes[self.getSelectedId()]);
            appendInfo(SpellBook.skillDescriptions[self.getSelectedId()]);
            descriptionLines = wrapText(infoText, '|', 160);
            break;
         case 16:
         case 17:
            // chapter and GameScreen.chapter are the same static field, so this is true only for
            // state 17 entered from 12.
            if (GameScreen.chapter == 17 && self.cursor == 12) {
               self.charmCount = BagStore.categoryCount3;
            }

            // Returning from 18 or 25 keeps the candidate list and the selection built earlier.
            if (self.cursor == 18 || self.cursor == 25) {
               break;
            }

            self.candidateIndex = 0;
            self.clearCandidates();
            // collect the bag slots holding item types 11 to 14 that are not marked new
            int slot = 0;

            while (slot < BagStore.bagSize) {
               if (BagStore.bagItemTypes[slot] >= 11 && BagStore.bagItemTypes[slot] <= 14 && !BagStore.itemNew[slot]) {
                  self.buffer[self.candidateCount] = (byte)slot;
                  ++self.candidateCount;
               }

               ++slot;
            }

            // With no matching slot this still reads buffer[0], as left by an earlier fill, or 0
            // on first use.
            self.buildItemInfo(self.buffer[self.candidateIndex]);
            break;
         case 19:
            self.commandIndex = 0;
            self.buildItemInfo(self.buffer[self.commandIndex]);
            break;
         case 21:
            if (self.cursor != 20) {
               BagStore.useItem((int) self.buffer[self.commandIndex]);
            }

            self.buildEquipInfo(self.index);
            // The clamp runs after useItem, so health and mana never stay above caps that the item
            // changed.
            if (player.health > CombatCalc.getMaxHp(player)) {
               player.health = CombatCalc.getMaxHp(player);
            }

            if (player.mana > CombatCalc.getMaxMp(player)) {
               player.mana = CombatCalc.getMaxMp(player);
            }
            break;
         case 24:
         case 26:
         case 43:
         case 46:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            self.busy = false;
            self.introTicks = 11;
            self.groupType = 0;
            self.pendingArg = 0;
            GameScreen2.setFlag(8, 0);
            break;
         case 27:
            if (self.cursor != 28 && self.cursor != 29) {
               self.index = 0;
               self.equipSlot = 0;
               // Coming back from 28 or 29 keeps the page, slot and index.
               self.loadEquipPage();
            }
            break;
         case 28:
         case 31:
            self.quantity = 1;
            break;
         case 30:
            // The list position restarts only when coming from state 26.
            if (self.cursor == 26) {
               self.index = 0;
            }

            self.initIndexList();
            self.buildIndexList();
            self.clampAndShow();
            break;
         case 32:
            GameScreen2.modeIdle = GameScreen2.modeWalk;
            break;
         case 33:
            GameScreen2.modeIdle = GameScreen2.modeBattle;
            GameScreen2.extraB = 0;
            break;
         case 34:
            GameScreen2.extraB = 0;
            GameScreen2.modeIdle = GameScreen2.modeShop;
            break;
         case 35:
            break;
         case 36:
            self.keyRepeat = 0;
            byte[] lineData = ResourceReader.readBytes(self.messageText, 170, 6);
            self.leadByte = lineData[0];
            break;
         case 37:
            GameScreen2.showMessage("保存中……");
            break;
         case 38:
            GameScreen2.showMessage("保存成功");
            break;
         case 39:
            self.animFrame4 = 0;
            break;
         case 40:
            GameScreen2.showMessage("金钱减半");
            break;
         case 49:
            GameScreen2.showMessage("条件未达，该场景尚未开放");
            break;
         case 62:
            GameScreen2.showMessage("此驿站筹建中");
            break;
         default:
            break;
      }
    }

    // Queues a state; enterPendingState switches to it.
    public final void requestState(int state) {
        needsRefresh = true;
        lastCursor = state;
    }

    // Runs the actors above the player's y when the flag is set, else the others.
    private void moveUnits(boolean heroIsShorter) {
        // If flag 13 is set or nothing has spawned, no actor is updated or drawn.
        if (GameScreen2.getFlag(13) > 0) {
            return;
        } else if (map.spawnCount == 0) {
            return;
        } else {
            int i;
            // True runs only actors whose top (posY minus hitHeight) lies below the player's posY.
            // False runs the rest, so calling with both values covers each actor once.
            if (heroIsShorter) {
                for(i = 0; i < actors.length; ++i) {
                    if (actors[i].posY - actors[i].hitHeight > player.posY) {
                        actors[i].update();

                        actors[i].drawHitEffect(actors[i].statusIndex);
                        actors[i].drawHitFlash();
                        actors[i].drawDeathFlash();

                    }
                }

            } else {
                for(i = 0; i < actors.length; ++i) {
                    if (actors[i].posY - actors[i].hitHeight <= player.posY) {
                        actors[i].update();
                        actors[i].drawHitEffect(actors[i].statusIndex);
                        actors[i].drawHitFlash();
                        actors[i].drawDeathFlash();
                    }
                }

            }
        }
    }

    /**
     * Same split as moveUnits, applied to npcList[0..npcCount) and without the flag 13 check.
     */
    private static void moveEnemies(boolean heroIsShorter) {
        if (GameScreen2.npcCount <= 0) {
            return;
        } else {
            int i;
            if (heroIsShorter) {
                for(i = 0; i < GameScreen2.npcCount; ++i) {
                    if (GameScreen2.npcList[i].posY - GameScreen2.npcList[i].hitHeight > player.posY) {
                        GameScreen2.npcList[i].update();

                        GameScreen2.npcList[i].drawHitEffect(GameScreen2.npcList[i].statusIndex);
                        GameScreen2.npcList[i].drawHitFlash();
                        GameScreen2.npcList[i].drawDeathFlash();
                    }
                }

            } else {
                for(i = 0; i < GameScreen2.npcCount; ++i) {
                    if (GameScreen2.npcList[i].posY - GameScreen2.npcList[i].hitHeight <= player.posY) {
                        GameScreen2.npcList[i].update();
                        GameScreen2.npcList[i].drawHitEffect(GameScreen2.npcList[i].statusIndex);
                        GameScreen2.npcList[i].drawHitFlash();
                        GameScreen2.npcList[i].drawDeathFlash();
                    }
                }

            }
        }
    }

    /**
     * Same split for bullets, taking the height of each bullet's current action from
     * Unit.unitHeights instead of hitHeight.
     */
    private void moveProjectiles(boolean bulletsBehindPlayer) {
        int i;
        if (bulletsBehindPlayer) {
            for(i = 0; i < bulletCount; ++i) {
                if (bullets[i].posY - Unit.unitHeights[bullets[i].actionIndex] > player.posY) {
                    bullets[i].updateFrame();
                    bullets[i].drawHint();
                    bullets[i].drawEffects();
                }
            }

        } else {
            for(i = 0; i < bulletCount; ++i) {
                if (bullets[i].posY - Unit.unitHeights[bullets[i].actionIndex] <= player.posY) {
                    bullets[i].updateFrame();
                    bullets[i].drawHint();
                    bullets[i].drawEffects();
                }
            }

        }
    }

    public final void updateFrame() {
        switch(GameScreen.chapter) {
            // Only state 1 updates the scene; every other state does nothing here.
            case 1:
                GameScreen self = this;
                this.updateCamera();
                // The camera drifts by dx, dy for autoSteps frames, on top of updateCamera.
                // playEffect fires on the frame the count reaches zero. For example, dx 4 with 10
                // steps moves 40 pixels.
                if (self.autoAdvance && self.autoSteps > 0) {
                    cameraX += self.dx;
                    cameraY += self.dy;
                    --self.autoSteps;
                    if (self.autoSteps <= 0) {
                        self.playEffect();
                    }
                }

                // sort actors and NPCs by y
                if (self.actors != null) {
                    // Exchange sort into ascending posY. Actors with equal posY keep no guaranteed
                    // order.
                    for(int first = 0; first < self.actors.length - 1; ++first) {
                        for(int second = first + 1; second < self.actors.length; ++second) {
                            if (self.actors[first].posY > self.actors[second].posY) {
                                // itemSlot serves only as swap space here.
                                self.itemSlot = self.actors[first];
                                self.actors[first] = self.actors[second];
                                self.actors[second] = self.itemSlot;
                            }
                        }
                    }
                }

                for(int first = 0; first < GameScreen2.npcCount - 1; ++first) {
                    for(int second = first + 1; second < GameScreen2.npcCount; ++second) {
                        if (GameScreen2.npcList[first].posY > GameScreen2.npcList[second].posY) {
                            self.itemSlot = GameScreen2.npcList[first];
                            GameScreen2.npcList[first] = GameScreen2.npcList[second];
                            GameScreen2.npcList[second] = self.itemSlot;
                        }
                    }
                }

                // bullets are swapped pairwise without a comparison
                for(int first = 0; first < bulletCount - 1; ++first) {
                    for(int second = first + 1; second < bulletCount; ++second) {
                        this.tempEffect = bullets[first];
                        bullets[first] = bullets[second];
                        bullets[second] = this.tempEffect;
                    }
                }

                // onAttack runs after sorting, so actors act in ascending posY order.
                if (self.actors != null) {
                    for(int i = 0; i < self.actors.length; ++i) {
                        self.actors[i].onAttack();
                    }
                }

                player.interact();
                break;
            default:
                break;
        }
    }

}
