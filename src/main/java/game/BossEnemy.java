/*
 * Runs a boss enemy of kind 3 or 4. The constructor sets its stats and starting state, animate
 * advances a per-tick state machine, and the draw methods render the body, a targeted ground
 * effect and up to two falling shots. Kind 3 walks and, from updateIdle, picks walking, a targeted
 * strike (state 20) or a two-shot volley (state 21). Kind 4 starts hidden in state 7, jumps to one
 * of five attackPoints and appears (state 6), then either strikes or vanishes (state 8) back to
 * state 7. The sheet, shots, effect and their timers are static, so all instances share them.
 */
package game;

import app.audio.Display;
import app.codes.AnimationSheet;
import app.codes.frame.FrameRenderer;
import app.render.SpriteDrawer;
import game.ui.GameScreen;
import game.ui.GameScreen2;

/**
 * Two boss variants share this class. The per-kind tables are read at side - 3, so kind
 * must be 3 or 4.
 */
public final class BossEnemy extends Sprite {
   /**
    * Loaded by the first constructor that finds it null, then shared by every instance.
    */
   private static AnimationSheet sprite;
   /**
    * Per-kind tables, read at side - 3: base body frame for idle, walk, death and state 8, with
    * idle and walk adding 0 or 1.
    */
   private static final int[] frameIndices = new int[]{16, 47};
   /**
    * First body frame of the strike in state 20, offset by attackStep.
    */
   private static final int[] attackFrameCounts = new int[]{7, 41};
   /**
    * First body frame of the kind 3 volley in state 21.
    */
   private static final int[] chargeFrameIndices = new int[]{20, -1};
   /**
    * Strike length: the effect is placed when attackStep equals this minus 2, and the strike ends
    * at this minus 1.
    */
   private static final int[] idleFrameCounts = new int[]{9, 6};
   /**
    * The volley ends once attackStep reaches this minus 1; for kind 3 that is 9.
    */
   private static final int[] spawnFrameCounts = new int[]{10, -1};
   /**
    * First frame of the ground effect, offset by effectTick.
    */
   private static final int[] hitFrameIndices = new int[]{0, 35};
   /**
    * First shot frame; drawShots adds tick modulo shotFrameCounts.
    */
   private static final int[] effectFrameCounts = new int[]{18, -1};
   /**
    * The effect is cleared once effectTick passes this minus 1.
    */
   private static final int[] enrageFrameCounts = new int[]{7, 6};
   private static final int[] shotFrameCounts = new int[]{2, -1};
   /**
    * Set by resetPalette before each part: -1 normally, 21 while a flash is requested.
    */
   private byte paletteIndex;
   /**
    * Negative means drawBody skips the body and draws only the state 6 or 8 overlay.
    */
   private int bodyFrame = -1;
   private static Projectile[] projectiles;
   private static boolean effectActive;
   private static boolean[] projectileActive;
   private static int effectX;
   private static int effectY;
   private static int effectTick;
   private static int tick;
   /**
    * attackStep values plus one at which shot 0 and shot 1 spawn.
    */
   private static final int[] projectileSpawnTicks;
   /**
    * Ticks since each shot spawned; a shot cannot hit the player until its age is above 1.
    */
   private static int[] projectileAges;
   /**
    * Spawn x of a kind 3 boss, the centre of its 100 px walking range.
    */
   private static int lastTargetX;
   /**
    * Counts vanish ticks in state 8; drawBody plays overlay frames 34 down to 30 with it.
    */
   private int idleCounter;
   /**
    * Counts appear ticks in state 6; drawBody shows overlay frames 30 to 34 with it.
    */
   private int spawnCounter;
   /**
    * Positions a kind 4 boss jumps to from state 7, chosen at random.
    */
   private final int[][] attackPoints = new int[][]{{200, 136}, {127, 302}, {233, 307}, {118, 143}, {290, 240}};

   public BossEnemy(GameScreen screen, int x, int y, byte kind) {
      super(screen);
      if(sprite == null) {
         sprite = new AnimationSheet("bos", 49);
      }

      this.posX = x;
      this.posY = y;
      this.direction = 1;
      this.walkDx = 4;
      this.walkDy = 0;
      this.side = kind;
      this.state = 1;
      // Clears the shared flags, so a new boss cancels shots and effects left by an earlier one.
      projectileActive[1] = false;
      projectileActive[0] = false;
      effectActive = false;

      for(int index = 0; index < 2; ++index) {
         projectiles[index] = new Projectile();
      }

      // Kind 3 starts walking right in state 1; any other kind starts hidden in state 7.
      if(this.side == 3) {
         this.bodyFrame = 16;
         lastTargetX = x;
         this.level = 14;
         this.maxHp = 120000;
         this.hp = 120000;
         this.attack = 800;
         this.defense = 420;
         this.agility = 20;
         this.element = 1;
         this.killExp = 800;
         this.hitWidth = 15;
         this.hitHeight = 20;
         this.spriteWidth = 20;
         this.spriteHeight = 70;
         this.label = "\u6c34\u84dd\u5996";
      } else {
         this.spawnCounter = this.idleCounter = 0;
         this.state = 7;
         this.bodyFrame = 47;
         this.level = 52;
         this.maxHp = 550000;
         this.hp = 550000;
         this.attack = 2080;
         this.defense = 1050;
         this.agility = 42;
         this.element = 3;
         this.killExp = 3600;
         this.hitWidth = 60;
         this.hitHeight = 30;
         this.spriteWidth = 60;
         this.spriteHeight = 80;
         this.label = "\u91d1\u6cfd\u86ba\u738b";
      }
   }

   /**
    * Fills bounds as x, top y, width and height. Kind 3 uses a 50 px tall box ending hitHeight
    * above posY, so posY 200 gives top 200 - 50 - 20 = 130. Kind 4 spans the 80 px above posY.
    */
   public final int[] bodyRect(int[] bounds) {
      if(this.side == 3) {
         bounds[2] = this.spriteWidth;
         bounds[3] = 50;
         bounds[1] = this.posY - 50 - this.hitHeight;
         bounds[0] = this.posX;
      } else {
         bounds[2] = this.spriteWidth;
         bounds[3] = this.spriteHeight;
         bounds[1] = this.posY - 80;
         bounds[0] = this.posX;
      }

      return bounds;
   }

   /**
    * Runs before each part is drawn; while flashRequested it also sets flashDrawn.
    */
   private void resetPalette() {
      this.paletteIndex = -1;
      if(this.flashRequested) {
         this.paletteIndex = 21;
         this.flashDrawn = true;
      }

   }

   public final void drawBody() {
      int frame = this.bodyFrame;
      // Blink while dying: only every other tick is drawn
      if(this.state != 5 && (this.state != 3 || this.deathStep % 2 != 0)) {
         int part;
         if(frame >= 0) {
            sprite.select(frame);

            // Parts are drawn last to first. The low 12 bits hold the tile and bits 12 to 14 hold
            // the transform passed to SpriteDrawer.draw.
            for(part = sprite.frame.count - 1; part >= 0; --part) {
               int tile = sprite.frame.tiles[part] & 4095;
               this.resetPalette();
               FrameRenderer.prepareTinted(tile, this.paletteIndex);
               // The part is placed at posX less the frame anchor plus shakeOffset, converted to
               // screen space by Tables.
               SpriteDrawer.draw(FrameRenderer.image, sprite.frame.xs[part], sprite.frame.ys[part], Tables.toScreenX(this.posX - sprite.anchorX() + this.shakeOffset), Tables.toScreenY(this.posY - sprite.anchorY()), sprite.frame.width, sprite.frame.height, sprite.frame.tiles[part] >> 12 & 7, 0);
            }
         }

         // States 6 and 8 add an overlay offset by half the sprite size from the body position.
         switch(this.state) {
         case 6:
         case 8:
            if(this.state == 6) {
               sprite.select(30 + this.spawnCounter);
               if(this.spawnCounter == 2) {
                  // The screen flash is set only on the third appear frame.
                  GameScreen.flashColor = 14708752;
               }
            } else {
               sprite.select(34 - this.idleCounter);
            }

            for(part = sprite.frame.count - 1; part >= 0; --part) {
               int tile = sprite.frame.tiles[part] & 4095;
               FrameRenderer.prepare(tile);
               SpriteDrawer.draw(FrameRenderer.image, sprite.frame.xs[part], sprite.frame.ys[part], Tables.toScreenX(this.posX - sprite.anchorX() + this.shakeOffset + this.spriteWidth / 2), Tables.toScreenY(this.posY - sprite.anchorY() - this.spriteHeight / 2), sprite.frame.width, sprite.frame.height, sprite.frame.tiles[part] >> 12 & 7, 0);
            }
         // Every case reaches this clip reset, states 6 and 8 by falling through.
         default:
            Display.graphics.setClip(0, 0, 240, 320);
         }
      }
   }

   public final void drawShots() {
      for(int index = 0; index < 2; ++index) {
         // Shots are not drawn while flag 13 is positive, but updateShots still moves them.
         if(GameScreen2.getFlag(13) <= 0 && projectileActive[index]) {
            // For kind 3 the shot alternates between frames 18 and 19 on tick parity.
            int frame = effectFrameCounts[this.side - 3] + tick % shotFrameCounts[this.side - 3];
            sprite.select(frame);

            for(int part = sprite.frame.count - 1; part >= 0; --part) {
               int tile = sprite.frame.tiles[part] & 4095;
               this.resetPalette();
               FrameRenderer.prepareTinted(tile, this.paletteIndex);
               SpriteDrawer.draw(FrameRenderer.image, sprite.frame.xs[part], sprite.frame.ys[part], Tables.toScreenX(projectiles[index].x - sprite.anchorX()), Tables.toScreenY(projectiles[index].y - sprite.anchorY()), sprite.frame.width, sprite.frame.height, sprite.frame.tiles[part] >> 12 & 7, 0);
            }
         }
      }

   }

   /**
    * All active shots move first, then each is tested, so hits use the new positions.
    */
   public final void updateShots() {
      int index;

      for(index = 0; index < 2; ++index) {
         if(projectileActive[index]) {
            projectiles[index].y += projectiles[index].speedY;
            projectileAges[index]++;
         }
      }

      for(index = 0; index < 2; ++index) {
         if(projectileActive[index]) {
            // Drop shots that left the camera view; otherwise test for a hit on the player
            if(!GameScreen.intersects(projectiles[index].x, projectiles[index].y - 39, 31, 39, GameScreen.cameraX, GameScreen.cameraY, 240, 320)) {
               projectileActive[index] = false;
            } else if(GameScreen.intersects(projectiles[index].x, projectiles[index].y - 39, 31, 39, GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.spriteHeight, GameScreen.player.spriteWidth, GameScreen.player.spriteHeight - GameScreen.player.hitHeight) && projectileAges[index] > 1) {
               projectileActive[index] = false;
               GameScreen.player.requestFlash();
               this.attackPlayer();
            }
         }
      }

      // Drives the shot animation frame in drawShots.
      ++tick;
   }

   /**
    * Order each tick: the death check, shake handling, the state step, then the kind 3 range
    * check.
    */
   public final void animate() {
      // Enters state 3 once; the state check keeps deathStep from being reset on later ticks.
      if(this.hp <= 0 && this.state != 3) {
         this.setState((byte)3);
      }

      this.updateShake();
      this.stopShake();
      switch(this.state) {
      case 0:
         ++this.idleStep;
         // idleStep cycles 0 to 3, so the frame holds each of two images for two ticks; kind 3
         // shows 16, 16, 17, 17.
         this.idleStep %= 4;
         this.bodyFrame = frameIndices[this.side - 3] + this.idleStep / 2;
         this.updateIdle();
         break;
      case 1:
         ++this.idleStep;
         this.idleStep %= 4;
         this.bodyFrame = frameIndices[this.side - 3] + this.idleStep / 2;
         this.posX += this.walkDx;
         this.updateIdle();
         break;
      case 3:
         // Death holds the base frame while drawBody blinks it.
         this.bodyFrame = frameIndices[this.side - 3];
         ++this.deathStep;
         // After 13 ticks in state 3 the boss awards its killExp, refills hp from
         // maxHp and goes to hidden state 5.
         if(this.deathStep > 12) {
            GameScreen.player.addExpWithLog(this.killExp);
            this.deathStep = 0;
            this.hp = this.maxHp;
            this.setState((byte)5);
            // Kind 3 sets flag 17 and asks the screen for state 5; kind 4 runs script 215.
            if(this.side == 3) {
               GameScreen2.setFlag(17, 1);
               this.screen.requestState(5);
            } else {
               this.screen.runScript(215, true);
            }
         }
         break;
      case 6:
         this.bodyFrame = -1;
         ++this.spawnCounter;
         if(this.spawnCounter > 4) {
            this.spawnCounter = 0;
            this.setState((byte)0);
         }
         break;
      case 7:
         // The boss stays hidden, and each tick counts toward the tenth call that moves it.
         this.bodyFrame = -1;
         this.chooseAttack();
         break;
      case 8:
         this.bodyFrame = frameIndices[this.side - 3];
         ++this.idleCounter;
         if(this.idleCounter > 4) {
            this.idleCounter = 0;
            this.setState((byte)7);
         }
         break;
      case 20:
         // For kind 3, the effect is placed when attackStep reaches 7, and the state ends at 8. The
         // target is the player's hit-box centre at that tick.
         this.bodyFrame = attackFrameCounts[this.side - 3] + this.attackStep;
         ++this.attackStep;
         // attackStep has already been incremented here, so kind 4 places the effect at step 4 and
         // ends at step 5.
         if(this.attackStep == idleFrameCounts[this.side - 3] - 2) {
            effectX = GameScreen.player.posX + GameScreen.player.hitWidth / 2;
            effectY = GameScreen.player.posY - GameScreen.player.hitHeight / 2;
            effectActive = true;
            effectTick = 0;
         }

         if(this.attackStep >= idleFrameCounts[this.side - 3] - 1) {
            this.attackStep = 0;
            this.setState((byte)0);
         }
         break;
      case 21:
         if(this.side == 3) {
            this.bodyFrame = chargeFrameIndices[this.side - 3] + this.attackStep;
            ++this.attackStep;

            for(int index = 0; index < 2; ++index) {
               // Shots spawn when attackStep reaches 4 and 9. They start 15 px either side of the
               // boss and 20 px above posY, and fall 8 px per tick.
               if(this.attackStep == projectileSpawnTicks[index] - 1) {
                  projectileActive[index] = true;
                  Projectile shot = projectiles[index];
                  int shotX = this.posX;
                  int shotY = this.posY - 20;
                  shotX += index == 0?-15:15;
                  shot.x = shotX;
                  shot.y = shotY;
                  shot.speedX = 0;
                  shot.speedY = 8;
                  projectileAges[index] = 0;
               }
            }

            // The second shot spawns at step 9 on the same tick the volley ends.
            if(this.attackStep >= spawnFrameCounts[this.side - 3] - 1) {
               this.attackStep = 0;
               this.setState((byte)0);
            }
         }
         break;
      default:
         break;
      }

      // Keep the smaller boss within 100 pixels of where it spawned
      if(this.status != 1 && this.status != 5) {
         if(this.side == 3) {
            if(lastTargetX - this.posX > 100) {
               this.walkDx = 4;
               // Example: spawn at 120 and posX 16 differ by 104, so walkDx becomes 4.
               return;
            }

            if(this.posX - lastTargetX > 100) {
               this.walkDx = -4;
            }
         }
      }
   }

   /**
    * Kind 3 draws effect frames 0 onward, centred on effectX and effectY.
    */
   public final void drawEffect() {
      if(effectActive) {
         sprite.select(hitFrameIndices[this.side - 3] + effectTick);

         for(int part = sprite.frame.count - 1; part >= 0; --part) {
            int tile = sprite.frame.tiles[part] & 4095;
            this.resetPalette();
            FrameRenderer.prepareTinted(tile, this.paletteIndex);
            SpriteDrawer.draw(FrameRenderer.image, sprite.frame.xs[part], sprite.frame.ys[part], Tables.toScreenX(effectX - sprite.anchorX()), Tables.toScreenY(effectY - sprite.anchorY()), sprite.frame.width, sprite.frame.height, sprite.frame.tiles[part] >> 12 & 7, 0);
         }
      }

   }

   public final void updateEffect() {
      if(effectActive) {
         ++effectTick;
         // Damage is dealt only on effectTick 3, if the effect centre lies in a square of side
         // hitHeight at the player's posX and posY - hitHeight.
         if(effectTick == 3 && GameScreen.isPointInRect(effectX, effectY, GameScreen.player.posX, GameScreen.player.posY - GameScreen.player.hitHeight, GameScreen.player.hitHeight, GameScreen.player.hitHeight)) {
            GameScreen.player.requestFlash();
            this.attackPlayer();
         }

         // For kind 3 the effect ends when effectTick reaches 7.
         if(effectTick > enrageFrameCounts[this.side - 3] - 1) {
            effectTick = 0;
            effectActive = false;
         }
      }

   }

   /**
    * Status 5 stops walking, and status 1 freezes decisions. Otherwise attackTimer counts down,
    * and no attack starts while the player's state is 20 or above.
    */
   private void updateIdle() {
      if(this.state == 1 && this.status == 5) {
         this.setState((byte)0);
      } else {
         if(this.status == 1) {
            return;
         }

         --this.attackTimer;
         if(this.attackTimer > 0) {
            return;
         }
         // attackTimer is not reset here, so once it runs out chooseAttack is called on every
         // later tick and itself waits for the tenth call.
         if(GameScreen.player.state>=20) return;

         this.chooseAttack();
      }
   }

   // Decides on a new action every tenth call
   private void chooseAttack() {
      // stateTicks counts calls from both updateIdle and state 7 and wraps at 10.
      ++this.stateTicks;
      this.stateTicks %= 10;

      if(this.stateTicks == 0) {
         if(this.side == 3) {
            // Kind 3 fires the volley when within 10 px of the player horizontally and neither
            // shot is flying.
            if(Math.abs(this.posX - GameScreen.player.posX) < 10 && !projectileActive[0] && !projectileActive[1]) {
               this.setState((byte)21);
            } else {
               int roll;
               // Example: roll 30 reverses direction. If both shots are free it starts the volley;
               // otherwise it fails every test up to the status check and walks.
               if((roll = Display.random(1, 100)) < 50) {
                  this.walkDx = (byte)(-this.walkDx);
               }

               if(roll < 25 && !effectActive) {
                  this.setState((byte)20);
               } else if(roll < 50 && !projectileActive[0] && !projectileActive[1]) {
                  this.setState((byte)21);
               } else if(roll >= 85) {
                  this.setState((byte)0);
               } else if(this.status != 5) {
                  this.setState((byte)1);
               } else {
                  this.setState((byte)0);
               }
            }
         } else {
            switch(this.state) {
            case 0:
               int roll;
               // From state 0 kind 4 strikes on a roll under 65 and otherwise vanishes.
               if((roll = Display.random(1, 100)) < 65) {
                  this.setState((byte)20);
               } else {
                  this.setState((byte)8);
               }
               break;
            case 7:
               roll = Display.random(0, this.attackPoints.length - 1);
               this.posX = this.attackPoints[roll][0];
               this.posY = this.attackPoints[roll][1];
               this.setState((byte)6);
               return;
            default:
            }
         }
      }

   }

   static  {
      new Projectile();
      projectiles = new Projectile[2];
      projectileActive = new boolean[2];
      // Shots spawn as attackStep reaches 4 and 9.
      projectileSpawnTicks = new int[]{5, 10};
      projectileAges = new int[2];
   }
}
