package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default phone without a window, and a GameCanvas driven frame by
 * frame as the phone would drive it.
 */
public class Phone {
  /**
   * Set once per JVM, so every Phone shares one emulator set up by the first.
   */
  private static boolean started;

  public final GameCanvas canvas;
  public final Image screen;

  /**
   * Synchronized so that two threads can't both see started false and set up the emulator twice.
   */
  public static synchronized void start() {
    if (started)
      return;
    started = true;
    final DisplayComponent display = new NoUiDisplayComponent();
    final InputMethod input = new J2SEInputMethod();
    final FontManager fonts = new J2SEFontManager();
    EmulatorContext context = new EmulatorContext() {
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    // "--rms memory" keeps record stores in memory, so saved scores never reach the disk.
    common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }

  public Phone() {
    this(newCanvas());
  }

  public Phone(GameCanvas canvas) {
    // These statics outlive a Phone, so each new one resets them and a tone or volume from an
    // earlier test can't carry over.
    SoundPlayer.volume = 127;
    SoundPlayer.current = null;
    this.canvas = canvas;
    // Frames are painted into this 128 by 128 image instead of a window, and pixel reads come from
    // it.
    screen = Image.createImage(128, 128);
  }

  private static GameCanvas newCanvas() {
    start();
    return new GameCanvas();
  }

  public Phone frames(int n) {
    for (int i = 0; i < n; ++i)
      canvas.paint(screen.getGraphics());
    return this;
  }

  /** Presses and releases a key, one frame each. */
  public Phone press(int key) {
    return hold(key, 1);
  }

  /** Holds a key down for n frames, then releases it. */
  public Phone hold(int key, int n) {
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
    // The release takes one more frame, so press uses two frames in all.
    return frames(1);
  }

  public int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so that callers compare against plain 0xRRGGBB values.
    return rgb[0] & 0xffffff;
  }

  /** Whether anything in the rectangle from x0, y0 to x1, y1 (exclusive) differs from colour. */
  public boolean drawnOver(int colour, int x0, int y0, int x1, int y1) {
    for (int y = y0; y < y1; ++y)
      for (int x = x0; x < x1; ++x)
        if (pixel(x, y) != colour)
          return true;
    return false;
  }

  /** The screen the canvas runs: title, menus and battle. */
  public GameScreen gameScreen() {
    // Reads the private field "stage" by name, so renaming that field makes this throw an
    // AssertionError.
    return (GameScreen) field(canvas, "stage");
  }

  /** A private field of the game, read as the screen would show it. */
  public static Object field(Object owner, String name) {
    try {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the loading sequence up to the title screen. */
  public Phone toTitle() {
    // Gives up after 40 frames even if state 0 is never reached, so callers should check the
    // state.
    for (int i = 0; i < 40 && gameScreen().state != 0; ++i)
      frames(1);
    return this;
  }

  /** From the title through the main menu's first entry and the wipe into the battle. */
  public Phone toBattle() {
    // 53 is the MIDP key code of the 5 key; the two presses take four frames, and 20 more cover
    // the wipe.
    return press(53).press(53).frames(20);
  }

  /** The six scores of the hero list's record store. */
  public static String scores() {
    ScoreStore store = new ScoreStore();
    int[] values = new int[6];
    for (int i = 0; i < 6; ++i)
      values[i] = store.readValue(1074135040, i);
    return Arrays.toString(values);
  }

  public static void deleteScores() {
    try {
      // Any exception, such as the store not existing yet, is ignored, so this also works before
      // anything is saved.
      RecordStore.deleteRecordStore("soul_v1");
    } catch (Exception e) {
    }
  }
}
