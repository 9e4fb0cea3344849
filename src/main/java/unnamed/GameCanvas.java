/*
 * Drives the game from a fixed-rate loop. run() asks for a synchronous repaint each frame and then
 * waits out the 70 ms frame, and paint() both steps the game logic and draws, so logic and drawing
 * stay in lockstep. Key events only record codes in shared fields, which advance() hands to the
 * stage once per frame. Before play, paint walks a numbered loading sequence and then sets state
 * negative, after which every frame goes to the stage. Static helpers blink or hold the device
 * light, and the loop checks them once per frame.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  public static final Font  font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Minimum frame length in ms; a frame that finishes early waits, so the loop gives at most about
   * 14 frames a second.
   */
  private final long   frameMillis = 70;

  // key fields hold 0xfffffff when no key is pending
  public int  pressedKey;
  /**
   * lastKey stays set while a key is held so routeHeldKey sees it every frame; idleTicks counts
   * frames since the last press.
   */
  public int  lastKey;
  public int  releasedKey;
  public int  idleTicks;

  private GameScreen stage;
  private boolean    stopped;

  /**
   * Loading-sequence step; any negative value means play has begun and the stage owns paint.
   */
  private int        state;

  private Image      frameImage;

  /**
   * Character counts of the about lines drawn from text; their sum must not exceed its length.
   */
  public byte[]  lineLengths = new byte[]{4, 8, 7, 7, 10, 1, 13, 16};
  public String text = "\u7248\u672c\uff1aV1.0\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u72ec\u5bb6\u53d1\u884c (C) \u793a\u4f8b\u5de5\u574a 2004Power by EXAMPLE";
  public StringTable  helpTable;
  public int     page;
  public int     pageCount;
  public int     lineCount;


  public GameCanvas() {
    state = 0;
    stage = new GameScreen(this);
    pressedKey = 0xfffffff;
    lastKey   = 0xfffffff;
    releasedKey = 0xfffffff;
    idleTicks = 0;
    stopped   = false;
  }

  public void stop() {
    stopped = true;
  }

  /**
   * Each pass updates the light flash, fixes the deadline, and paints synchronously, since
   * serviceRepaints waits for paint, which steps the logic. It then resumes sound and yields until
   * the deadline. Any exception ends the loop, and the app then asks to be destroyed.
   */
  public void run() {
    long t;

    try {
      while (!stopped) {
        updateFlash();
        t = System.currentTimeMillis() + frameMillis;
        repaint();
        serviceRepaints();
        SoundPlayer.resumeCurrent();

        // A frame slower than 70 ms skips this wait entirely.
        while (t > System.currentTimeMillis())
          Thread.yield();
      }
    } catch (Exception e) {
    }
    Gamelet.instance.notifyDestroyed();
  }


  /**
   * Logic steps only once play has begun; the gc call runs on every paint either way.
   */
  private void updateStage() {   
    if (state < 0) {
      stage.applyState();      
      advance();
      stage.update();
    }
    System.gc();         
  }

  /**
   * Order matters. A new press is delivered and then cleared so it acts once, and the held key is
   * passed every frame with its idle count. A release is delivered last and clears lastKey, so
   * held-key handling stops.
   */
  private void advance() {
    stage.handleKey(pressedKey);

    pressedKey = 0xfffffff;
    ++idleTicks;

    stage.routeHeldKey(lastKey, idleTicks);

    if (releasedKey != 0xfffffff) {
      stage.onKeyReleased(releasedKey);
      releasedKey = 0xfffffff;
      lastKey = 0xfffffff;
    }
  }

  public void paint(Graphics g) {
    if (stage == null) {
      return;
    }
    updateStage();
    // Limits drawing to the 128 by 128 area.
    g.setClip(0, 0, 128, 128);

    if (state < 0) {
      stage.paint(g);
    } else {
      drawState(g);
    }
  }

  // loading sequence shown before the game starts
  private void drawState(Graphics g) {
    ResourcePack loadingPack;
    // Steps run 0, 10, 1, 20, 2 and end at -100. stage.frame and stage.subState are borrowed as
    // counters throughout.
    switch (state) {
    case 0:
      // Draws the pack's first image once, then keeps its second image in frameImage for the slide
      // in states 1 and 2 before the pack is closed.
      loadingPack = new ResourcePack('l', 0, 0);
      frameImage = loadingPack.nextImage();
      stage.clearScreen(g, 0xffffff);
      loadingPack.selectFrame(0);
      g.drawImage(frameImage, 5, 5, Graphics.TOP | Graphics.LEFT);
      frameImage = null;
      frameImage = loadingPack.nextImage();
      loadingPack.close();
      loadingPack.clearCache();
      loadingPack = null;
      state      = 10;
      break;
    case 1:
      g.setColor(0xffffff);
      g.fillRect(0, 77, 128, 51);

      // Slide-in: frames 1 to 5 put the image at x = -22, 4, 30, 56, 82. Frame 6 switches to the
      // settle phase, where x = 82 - frame runs from 81 down to 76, and frame 6 there moves on to
      // step 20.
      if (stage.subState == 0) {
        ++stage.frame;
        if (stage.frame > 5) {
          stage.subState = 1;
          stage.frame      = 0;
        }
        g.drawImage(frameImage, -48 + stage.frame * 26, 128, Graphics.LEFT | Graphics.BOTTOM);
      } else {
        ++stage.frame;
        if (stage.frame > 5) {
          state = 20;
        }
        g.drawImage(frameImage, 82 - stage.frame, 128, Graphics.LEFT | Graphics.BOTTOM);
      }
      break;
    case 10:
      stage.frame      = 0;
      stage.subState = 0;
      stage.loadGame();
      state      = 1;
      break;
    case 2:
      g.setColor(0xffffff);
      g.fillRect(0, 77, 128, 51);
      g.drawImage(frameImage, 77, 128, Graphics.LEFT | Graphics.BOTTOM);
      // The image holds while subState counts up. At 10, key fields are cleared so presses made
      // during loading do not reach the first play frame.
      ++stage.subState;
      if (stage.subState == 10) {
        System.gc();
        stage.setNextState(0);
        pressedKey = 0xfffffff;
        lastKey   = 0xfffffff;
        releasedKey = 0xfffffff;
        idleTicks = 0;
        state   = -100;
      }
      break;
    case 20:
      stage.initBattle();
      state = 2;
      break;
    }
  }

  public void drawAbout(Graphics g) {
    g.setColor(0x225500);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0x558800);
    g.drawRect(1, 1, 125, 125);
    g.setColor(0xffffff);

    int y   = 10;
    int idx = 0;

    // Each line starts where the previous one ended, so lengths 4 and 8 give offsets 0, 4 and 12.
    // Lines sit 13 pixels apart from y = 10.
    for (int i = 0; i < lineLengths.length; ++i) {
      g.drawSubstring(text, idx, lineLengths[i], 5, y, Graphics.LEFT | Graphics.TOP);
      y += 13;
      idx += lineLengths[i];
    }
    drawRightButton(g, "\u8fd4\u56de", 0xffffff);
  }

  public void drawLeftButton(Graphics g, String name, int color) {
    g.setColor(color);
    g.drawString(name, 6, 125, Graphics.LEFT | Graphics.BOTTOM);
  }

  public void drawRightButton(Graphics g, String name, int color) {
    g.setColor(color);
    g.drawString(name, 122, 125, Graphics.RIGHT | Graphics.BOTTOM);
  }

  public void onFrame() {

  }

  public void drawHelp(Graphics g) {
    g.setColor(0x225500);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0x558800);
    g.drawRect(1, 1, 125, 125);
    g.setColor(0xffffff);

    // The left and right edge arrows show only when an earlier or later page exists.
    if (page > 0) {
      g.drawLine(6, 64, 6, 58);
      g.drawLine(5, 64, 2, 61);
      g.drawLine(2, 61, 5, 58);
    }

    if (page < pageCount - 1) {
      g.drawLine(121, 64, 121, 58);
      g.drawLine(122, 64, 125, 61);
      g.drawLine(125, 61, 122, 58);
    }

    int y   = 7;
    int idx = 0;

    // Eight lines per page, stopping at lineCount: page 2 with 20 lines shows entries 16 to 19.
    idx = page * 8;
    for (int i = 0; i < 8 && idx < lineCount; ++i, ++idx) {
      g.drawString(helpTable.getString(idx), 10, y, Graphics.LEFT | Graphics.TOP);
      y += 13;
    }
    // The footer counts pages from 1.
    g.drawString("- " + (page + 1) + "/" + pageCount + " -", 64, 125, Graphics.HCENTER | Graphics.BOTTOM);
    drawRightButton(g, "\u8fd4\u56de", 0xffffff);
  }

  /**
   * Called on the event thread and only records the key; advance() consumes it on the next frame.
   */
  public void keyPressed(int key) {
    pressedKey = key;
    lastKey = key;
    idleTicks = 0;
  }

  public void keyReleased(int key) {
    releasedKey = key;
  }

  private static long flashStart;
  private static long flashEnd;
  private static boolean flashOn = false;
  private static int flashMode;
  public static boolean enabled = true;

  /**
   * Records a window of tick ms from now; updateFlash compares the current time against flashEnd.
   */
  public static void flashLightOn(long tick) {
    flashStart = System.currentTimeMillis();
    flashEnd = flashStart + tick;
    flashOn = true;
    DeviceControl.setLights(0, 100);

  }

  public static void flashLightOff(long tick) {
    flashStart = System.currentTimeMillis();
    flashEnd = flashStart + tick;
    flashOn = false;
    DeviceControl.setLights(0, 0);
  }

  /**
   * Mode 1 flips the light each time the window ends and reuses the same length, so the light
   * blinks with a period of twice the tick. Mode 2 lights it for another second whenever the
   * window runs out, keeping it on. Other modes do nothing.
   */
  private static void updateFlash() {
    long t;
    switch (flashMode) {
    case 1:
      t = System.currentTimeMillis();
      if (flashEnd <= t) {
        if (flashOn) {
          flashLightOff(flashEnd - flashStart);
        } else {
          flashLightOn(flashEnd - flashStart);
        }
      }
      break;
    case 2:
      t = System.currentTimeMillis();
      if (flashEnd <= t) {
        flashLightOn(1000);
      }
      break;
    }
  }

  /**
   * Selects blinking mode, starting with the light on.
   */
  public static void flashPulse(long tick) {
    flashMode = 1;
    flashLightOn(tick);
  }
  public static void flashSteady() {
    flashMode = 2;
    flashLightOn(1000);
  }
}
