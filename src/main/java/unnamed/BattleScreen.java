/*
 * Runs one battle screen: update advances a timer-driven stage, the player's action phase, a
 * sprite pool and collision checks, while the key handlers move and turn the player and fill a
 * charge meter, and paint draws the scene in layers. The sprites share a 32-slot pool split at
 * activeSlots. When slots below that index are free, each tick refills them from the player. Slots
 * at or above it hold sprites made by spawnSprite. A phase value packs its duration in the low
 * nibble and a table row in the upper bits. paint counts down the screen flash and can end the
 * battle, so game-over depends on paint being called.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds its own sprite pool and player sprite, and draws through the shared GameScreen's
 * background and this class's spriteSheet.
 */
public class BattleScreen {
   // Four-bit frame offsets per phase, read one nibble per phase tick
   private static final int[] animFrames = new int[]{
           2, 26197, 546, 17459, 4369, 0
   };

   /**
    * Four colours per stage, indexed as (stage << 2) + n: n 0 and 1 are the alternating ground
    * stripes, n 2 is the sky.
    */
   private int[] palette;
   /**
    * Fixed-point ground scroll: forward and back keys add or subtract 4096, and drawing uses it
    * shifted right by 10, so one key tick moves the stripes 4 steps.
    */
   private int groundScroll;
   public int scrollX;
   private Sprite[] sprites;
   /**
    * Boundary of the pool: slots below it are refilled automatically, slots from it to 31 take
    * spawned sprites. It starts at 4 and never exceeds 16.
    */
   private int activeSlots;
   /**
    * Runs 0 to 3 and selects the palette set; 3 also flickers with stage 2's colours.
    */
   private int stage;
   private int phase;
   private int phaseTick;
   /**
    * Fire meter from 0 to 40, drawn one pixel per unit; a full meter survives releases and hits
    * that clear a partial one.
    */
   private int charge;
   public int score;
   private Sprite player;
   private int tickCount;
   /**
    * Frames left in the current full-screen flash, counted down in paint.
    */
   private int flashTimer;
   private int flashColor;
   public byte[] horizonPalettes;
   public byte[] groundPalettes;
   public GameScreen game;
   public Image barImage;
   public ResourcePack spriteSheet;
   private final int ringX;
   private final int ringY;
   private final int ringSize;
   /**
    * Cycles 0 to 7, one step per HUD draw, to pulse the bar colours.
    */
   private int blinkPhase;

   public BattleScreen(GameScreen game) {
      this.activeSlots = 4;
      this.ringX = 92;
      this.ringY = 2;
      this.ringSize = 35;
      this.palette = new int[]{16767056, 14394883, 6724095, 0, 11104815, 8867330, 16764006, 0, 4868682, 3026478, 2829099, 0, 8026746, 6184542, 16777215, 0};
      this.game = game;
      // All 32 slots are allocated once and reused; spawning and killing only change a slot's
      // action.
      this.sprites = new Sprite[32];

      for(int slot = 0; slot < 32; ++slot) {
         this.sprites[slot] = new Sprite();
      }

      // The player is never in the pool; action -1 keeps it outside the alive test (action >= 0)
      // used by the loops.
      this.player = new Sprite();
      this.player.action = -1;
   }

   public void reset() {
      this.activeSlots = 4;
      this.tickCount = 0;
      this.groundScroll = 0;
      this.player.x = 0;
      this.player.y = 0;
      this.player.heading = 0;
      this.player.speed = 0;
      this.player.health = 10;

      // -2 marks every slot free, so the first update refills the lower slots with init.
      for(int slot = 0; slot < 32; ++slot) {
         this.sprites[slot].action = -2;
      }

      this.score = 0;
      this.setPhase(1);
      this.stage = 0;
      this.flashTimer = 0;
      this.scrollX = 0;
   }

   /**
    * Paints horizontal ground stripes from the bottom of the screen up to y=64, alternating two
    * palette shades. The bottom edge of each stripe is the top of the one below it.
    */
   private void drawBackground(Graphics g, int stageIndex) {
      int rawScroll = this.groundScroll >> 10;
      // The scroll's upper bits set where the stripe bands start. Adding 32 per stripe steps the
      // bands toward the horizon until the stripes reach y=64.
      int band = 31 - rawScroll & 31;
      int bottom = 128;

      for(int stripe = 0; bottom > 64; ++stripe) {
         // The stripe index is offset by the scroll's band count, so the shade pattern shifts as
         // the bands wrap. The pattern does not restart from the same colour.
         int shade = (rawScroll >> 5) + stripe & 1;
         g.setColor(this.palette[(stageIndex << 2) + shade]);
         int top = 128 - Sprite.scale(band);
         g.fillRect(0, top, 128, bottom - top);
         bottom = top;
         band += 32;
      }

   }

   /**
    * Fills the sky, then draws the horizon frame twice and repeats the ground frame across the
    * width. Each selectPatchedFrame call must come before the drawImage calls that use
    * background.image.
    */
   private void drawScroll(Graphics g, int stageIndex) {
      g.setColor(this.palette[(stageIndex << 2) + 2]);
      g.fillRect(0, 0, 128, 64);

      int offset;
      // This reduces scrollX into the range -127 to 0 so the repeated background strips always
      // start at or left of the screen edge: the remainder keeps negative values above -128, and
      // a positive remainder steps down once more.
      for(offset = this.scrollX % 128; offset > 0; offset -= 128) {
         ;
      }

      // Integer division makes the horizon drop 4 pixels for every 60 units of heading, e.g.
      // heading 130 gives 2 << 2 = 8.
      int tilt = this.player.heading / 60 << 2;

      this.game.background.selectPatchedFrame(3, this.horizonPalettes, stageIndex);
      g.drawImage(this.game.background.image, offset + 128, 6 + tilt, Graphics.TOP | Graphics.RIGHT);
      // The second horizon copy sits one strip width to the right and 4 pixels higher.
      g.drawImage(this.game.background.image, offset + 128 + 128, 6 + tilt - 4, Graphics.TOP | Graphics.RIGHT);
      this.game.background.selectPatchedFrame(2, this.groundPalettes, stageIndex);

      // Starting from -127..0, this covers the 128-pixel screen. For example, scrollX 200 leaves
      // offset -56, which draws centres at 8 and 136.
      for(; offset < 192; offset += 128) {
         g.drawImage(this.game.background.image, 64 + offset, 63, Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   /**
    * Draws a radar ring centred at (109, 19). It has two filled sectors, from 120 through 420
    * degrees and from 60 to 120 (the top wedge), and a one-pixel outline. It then marks a
    * plus-shaped dot for each live sprite whose action is 2 to 5.
    */
   private void drawRing(Graphics g) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      directGraphics.setARGBColor(-1342138112);
      g.fillArc(this.ringX, this.ringY, this.ringSize, this.ringSize, 120, 300);
      directGraphics.setARGBColor(-1342112000);
      g.fillArc(this.ringX, this.ringY, this.ringSize, this.ringSize, 60, 60);
      g.setColor(0);
      g.drawArc(this.ringX, this.ringY, this.ringSize - 1, this.ringSize - 1, 0, 360);

      for(int slot = 0; slot < 32; ++slot) {
         if (this.sprites[slot].action >= 0) {
            switch(this.sprites[slot].getAction()) {
            case 2:
               g.setColor(16776960);
               break;
            case 3:
               g.setColor(16777215);
               break;
            case 4:
               g.setColor(65280);
               break;
            case 5:
               g.setColor(16711680);
               break;
            // Here continue applies to the for loop, so sprites of other actions get no dot.
            default:
               continue;
            }

            // The sprite's radarX and radarY values are used as offsets from the centre of the
            // ring for the radar dot. These values are not clipped, so a dot can be drawn outside
            // the ring.
            int dotX = this.sprites[slot].radarX + this.ringX + (this.ringSize >> 1);
            int dotY = this.sprites[slot].radarY + this.ringY + (this.ringSize >> 1);
            g.drawLine(dotX - 1, dotY, dotX + 1, dotY);
            g.drawLine(dotX, dotY - 1, dotX, dotY + 1);
         }
      }

   }

   /**
    * Draws the health bar (health << 2 pixels, so full health 10 gives 40), then the charge bar 10
    * pixels lower, each under the same frame image, then the boxed score.
    */
   private void drawHud(Graphics g) {
      ++this.blinkPhase;
      this.blinkPhase &= 7;
      int y = 4;
      int x = 4;
      g.setColor(65280 | this.blinkPhase * 2228258);
      g.fillRect(x, y, this.player.health << 2, 8);
      g.drawImage(this.barImage, x, y, Graphics.TOP | Graphics.LEFT);
      y += 10;
      g.setColor(16711680 | this.blinkPhase * 8738);
      g.fillRect(x, y, this.charge, 8);
      g.drawImage(this.barImage, x, y, Graphics.TOP | Graphics.LEFT);
      g.setColor(65280);
      g.drawRect(49, 3, 29, 13);
      g.setColor(0);
      g.drawString(this.score + "", 64, 5, Graphics.TOP | Graphics.HCENTER);
   }

   private void drawIcon(Graphics g) {
      int row = this.phase >> 4;
      // phaseTick selects a nibble: tick 2 shifts by 8 bits and masks 15, and the result is added
      // to the frame base 76.
      int frame = animFrames[row] >> (this.phaseTick << 2) & 15;
      this.spriteSheet.selectFrame(76 + frame);
      g.drawImage(this.spriteSheet.image, 64, 130, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Layers, back to front: ground stripes, sky and horizon, radar, sprites, phase icon, HUD.
    */
   public void paint(Graphics g) {
      if (this.flashTimer > 0) {
         --this.flashTimer;
         // With flashTimer set to 5, the decrements give 4, 3, 2, 1, 0: frames at 3 and 1 show
         // only the flash colour, and the others draw the scene.
         if ((this.flashTimer & 1) == 1) {
            this.game.clearScreen(g, this.flashColor);
            return;
         }

         // Only when a flash has fully run out is a player at zero or less health moved to phase
         // 81 and state 18.
         if (this.flashTimer == 0 && this.player.health <= 0) {
            this.setPhase(81);
            this.game.setNextState(18);
         }
      }

      if (this.stage == 3) {
         // In stage 3, for the first 8 of every 32 ticks, the colours alternate each tick between
         // stage 3 and stage 2. The rest of the time stage 2 is used.
         if ((this.tickCount & 31) < 8) {
            if ((this.tickCount & 1) == 0) {
               this.drawBackground(g, 3);
               this.drawScroll(g, 3);
            } else {
               this.drawBackground(g, 2);
               this.drawScroll(g, 2);
            }
         } else {
            this.drawBackground(g, 2);
            this.drawScroll(g, 2);
         }
      } else {
         this.drawBackground(g, this.stage);
         this.drawScroll(g, this.stage);
      }

      this.drawRing(g);

      for(int slot = 0; slot < 32; ++slot) {
         if (this.sprites[slot].action >= 0) {
            this.sprites[slot].draw(g, this.spriteSheet);
         }
      }

      this.drawIcon(g);
      this.drawHud(g);
   }

   /**
    * Called for a held key with the keypad character code. The digits move, turn and charge the
    * player, and any other code releases them. Each move step is Trig value * 4096 >> 10, which is
    * exactly four times the Trig value.
    */
   public void handleKeyHeld(int key) {
      switch(key) {
      case 48:
         ++this.charge;
         if (this.charge > 40) {
            this.charge = 40;
         }
         break;
      case 49:
         this.player.x -= Trig.cos(this.player.heading) * 4096 >> 10;
         this.player.y += Trig.sin(this.player.heading) * 4096 >> 10;
         this.scrollX += 4;
         // Entering phase 20 only once keeps phaseTick running while the key stays held; setPhase
         // would zero it.
         if (this.phase != 20) {
            this.setPhase(20);
         }
         break;
      case 50:
         // Forward moves along (sin, cos) of the heading, while keys 1 and 3 move along the
         // perpendicular (cos, -sin) and shift the horizon 4 pixels.
         this.groundScroll += 4096;
         this.player.x += Trig.sin(this.player.heading) * 4096 >> 10;
         this.player.y += Trig.cos(this.player.heading) * 4096 >> 10;
         if (this.phase != 20) {
            this.setPhase(20);
         }
         break;
      case 51:
         this.player.x += Trig.cos(this.player.heading) * 4096 >> 10;
         this.player.y -= Trig.sin(this.player.heading) * 4096 >> 10;
         this.scrollX -= 4;
         if (this.phase != 20) {
            this.setPhase(20);
         }
         break;
      // Keys 4 and 6 turn by 5 and pan the horizon 10 pixels, without changing the phase.
      case 52:
         this.player.heading += 5;
         this.player.heading = Trig.normalize(this.player.heading);
         this.scrollX += 10;
         break;
      case 54:
         this.player.heading -= 5;
         this.player.heading = Trig.normalize(this.player.heading);
         this.scrollX -= 10;
         break;
      case 56:
         this.groundScroll -= 4096;
         this.player.x -= Trig.sin(this.player.heading) * 4096 >> 10;
         this.player.y -= Trig.cos(this.player.heading) * 4096 >> 10;
         if (this.phase != 20) {
            this.setPhase(20);
         }
         break;
      default:
         // Releasing loses a partial charge, but a full charge of 40 is kept for firing.
         if (this.charge < 40) {
            this.charge = 0;
         }

         if (this.phase == 20) {
            this.setPhase(1);
         }
      }

   }

   /**
    * Handles one-shot presses: 0 fires only with a full meter, and 5 starts phase 35 with a kind
    * 13 spawn.
    */
   public void handleKeyPressed(int key) {
      switch(key) {
      case -6:
         this.game.setNextState(20);
         break;
      case 42:
         this.score = 10;
         break;
      // Phase 52 fires nothing itself. advancePhase spawns kind 15 and empties the meter when the
      // phase ends.
      case 48:
         if (this.charge >= 40) {
            this.setPhase(52);
         }
         break;
      case 53:
         this.setPhase(35);
         this.spawnSprite(null, 13);
      }

   }

   /**
    * Any phase change restarts its tick count, which both the icon animation and the duration
    * check read.
    */
   private void setPhase(int newPhase) {
      this.phase = newPhase;
      this.phaseTick = 0;
   }

   // Low nibble of the phase is its length in ticks; the high bits pick the follow-up phase from a packed byte table
   private void advancePhase() {
      int duration = this.phase & 15;
      int row = this.phase >> 4;
      ++this.phaseTick;
      // A phase whose low nibble is 0 still lasts one tick, since phaseTick reaches 1 before this
      // test.
      if (this.phaseTick >= duration) {
         // The meter is checked again here because a hit during the phase can clear a partial
         // charge.
         if (this.phase == 52 && this.charge >= 40) {
            this.spawnSprite(null, 15);
            this.charge = 0;
         }

         this.setPhase((int)(89064753665025L >> (row << 3) & 255L));
      }

   }

   /**
    * Called once per tick. The order matters: the phase advances first, then sprites move and
    * spawn, then hits are checked against the new positions.
    */
   public void update() {
      ++this.tickCount;
      // After 1000 ticks the stage moves to the next of four. The background cache is cleared
      // because its frames are patched per stage.
      if (this.tickCount > 1000) {
         ++this.stage;
         this.stage &= 3;
         this.tickCount = 0;
         this.game.background.clearCache();
         // Each time stage 3 is entered, one more slot joins the refilled range, up to 16.
         if (this.stage == 3) {
            ++this.activeSlots;
            if (this.activeSlots > 16) {
               this.activeSlots = 16;
            }
         }
      }

      this.advancePhase();
      this.updateSprites();
      this.checkCollisions();
   }

   /**
    * Puts a new sprite of the given kind in the first free upper slot. The source may be null when
    * the player fires. If no slot is free the request is dropped, except for kind 6.
    */
   private void spawnSprite(Sprite source, int kind) {
      boolean spawned = false;

      int slot;
      for(slot = this.activeSlots; slot < 32; ++slot) {
         if (this.sprites[slot].action < 0) {
            this.sprites[slot].setAction(this.player, source, kind);
            spawned = true;
            break;
         }
      }

      if (6 == kind) {
         if (spawned) {
            return;
         }

         // No free slot: reuse one holding an action 5 sprite
         for(slot = this.activeSlots; slot < 32; ++slot) {
            if (this.sprites[slot].action == 5) {
               this.sprites[slot].setAction(this.player, source, kind);
               return;
            }
         }
      }

   }

   /**
    * First checks pickups in the refilled slots, then projectiles and hazards in the spawned
    * slots.
    */
   private void checkCollisions() {
      int slot;
      for(slot = 0; slot < this.activeSlots; ++slot) {
         // A squared distance below 4194304 means within 2048 units. Touching an action 2 sprite
         // restores full health.
         if (this.sprites[slot].getAction() == 2 && Sprite.distSq(this.sprites[slot].x, this.sprites[slot].y, this.player.x, this.player.y) < 4194304L) {
            this.sprites[slot].kill();
            this.player.health = 10;
         }
      }

      for(slot = this.activeSlots; slot < 32; ++slot) {
         if (this.sprites[slot].action >= 0) {
            int target;
            switch(this.sprites[slot].getAction()) {
            case 4:
               if (!this.sprites[slot].visible) {
                  break;
               }

               for(target = 0; target < this.activeSlots; ++target) {
                  // A projectile hits the first live, visible sprite in the refilled slots that
                  // shares its frameOffset and whose on-screen half-widths reach across the
                  // horizontal gap. The break leaves target below activeSlots.
                  if (this.sprites[target].action >= 0 && this.sprites[target].visible && this.sprites[slot].frameOffset == this.sprites[target].frameOffset && this.sprites[slot].halfWidth(this.spriteSheet) + this.sprites[target].halfWidth(this.spriteSheet) >= Math.abs(this.sprites[slot].screenX - this.sprites[target].screenX)) {
                     break;
                  }
               }

               if (target >= this.activeSlots) {
                  break;
               }

               // The projectile is removed whether or not onHit reports a score.
               if (this.sprites[target].onHit(4)) {
                  ++this.score;
               }

               this.sprites[slot].kill();
               break;
            case 5:
               // A hazard in range costs one health, clears a partial charge, and starts a 5-frame
               // red flash and phase 68.
               if (Sprite.distSq(this.sprites[slot].x, this.sprites[slot].y, this.player.x, this.player.y) < 4194304L) {
                  this.sprites[slot].kill();
                  --this.player.health;
                  if (this.charge < 40) {
                     this.charge = 0;
                  }

                  this.flashTimer = 5;
                  this.flashColor = 16711680;
                  this.setPhase(68);
               }
            }
         }
      }

   }

   private void updateSprites() {
      // One random value per tick is shared by all sprites. It is shifted right once per action 3
      // sprite so that each one reads different bits.
      int rand = GameScreen.randomInt();

      for(int slot = 0; slot < 32; ++slot) {
         if (this.sprites[slot].action < 0) {
            // Free slots in the upper range stay free until spawnSprite fills them.
            if (slot < this.activeSlots) {
               this.sprites[slot].init(this.player);
            }
         } else {
            this.sprites[slot].move(this.player);
            this.sprites[slot].project(this.player);
            switch(this.sprites[slot].getAction()) {
            case 3:
               // This test reads the raw action, not getAction. Such sprites only count phase up
               // and are removed once it passes 16.
               if ((this.sprites[slot].action & 3) == 1) {
                  ++this.sprites[slot].phase;
                  if (this.sprites[slot].phase > 16) {
                     this.sprites[slot].kill();
                  }
               } else {
                  // The low-bit tests here exclude each other: 0 in six bits means a 1-in-64
                  // chance of spawning kind 14, and 1 in five bits means a 1-in-32 chance of a new
                  // heading and speed.
                  if ((rand & 63) == 0) {
                     this.spawnSprite(this.sprites[slot], 14);
                  }

                  if ((rand & 31) == 1) {
                     this.sprites[slot].heading = rand % 360;
                     // One random bit picks between standing and walking, which makes
                     // the speed either 0 or 1024.
                     this.sprites[slot].speed = (rand & 1) << 10;
                  }

                  if (this.sprites[slot].speed == 0) {
                     this.sprites[slot].advanceFrame(1);
                  } else {
                     // While the sprite moves, phase cycles 0 to 3, so the frame step alternates
                     // 2, 2, 3, 3.
                     this.sprites[slot].phase += 1;
                     this.sprites[slot].phase &= 3;
                     this.sprites[slot].advanceFrame((this.sprites[slot].phase >> 1) + 2);
                  }
               }

               rand >>>= 1;
               break;
            case 6:
               --this.sprites[slot].climb;
               // Climb drops each tick, so the bomb rises and falls back. When its altitude is 0 or
               // less, the sprite becomes action 16 with its motion cleared.
               if (this.sprites[slot].altitude <= 0) {
                  this.sprites[slot].action = 16;
                  this.sprites[slot].climb = 0;
                  this.sprites[slot].altitude = 0;
                  this.sprites[slot].speed = 0;
               }
               break;
            case 7:
               // The action is rebuilt from phase on each pass: phase 0-3 gives 16, 4-7 gives 17,
               // 8-11 gives 18, 12-15 gives 19, and 16 gives 20, which removes the sprite.
               this.sprites[slot].action = (byte)(16 + (this.sprites[slot].phase >> 2));
               ++this.sprites[slot].phase;
               if (this.sprites[slot].action > 19) {
                  this.sprites[slot].kill();
               }

               // A pass at stage 17 restarts a 5-frame yellow flash.
               if (this.sprites[slot].action == 17) {
                  this.flashTimer = 5;
                  this.flashColor = 16776960;
               }

               // A pass at stage 18 calls onHit(7) on every action 3 sprite in the refilled slots,
               // scoring for each one that reports true.
               if (this.sprites[slot].action == 18) {
                  for(int other = 0; other < this.activeSlots; ++other) {
                     if (this.sprites[other].getAction() == 3 && this.sprites[other].onHit(7)) {
                        ++this.score;
                     }
                  }
               }
            }
         }
      }

   }
}
