package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Gamelet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
  private static final int CURSOR = 0xffff00;
  private static final int PAGE = 0x225500;

  /** The main menu row whose cursor shows at the left edge, just after a key moved it. */
  private static int cursorRow(Phone phone) {
    // Menu rows are 16 pixels apart from y 48, and the cursor is sampled 7 pixels into each row.
    for (int row = 0; row < 5; ++row)
      if (phone.pixel(0, 48 + 16 * row + 7) == CURSOR)
        return row;
    return -1;
  }

  @Test
  public void anyKeyOpensTheMenuWhichWrapsAndSelects() {
    Phone phone = new Phone().toTitle().press(35);
    assertEquals(1, phone.gameScreen().state);
    phone.press(-1);
    assertEquals(4, cursorRow(phone));                   // up from the first wraps to the last
    phone.press(56);
    assertEquals(0, cursorRow(phone));                   // and down wraps back
    phone.press(-2).press(56);
    assertEquals(2, cursorRow(phone));
    phone.press(50);
    assertEquals(1, cursorRow(phone));
    phone.press(-6);                                     // soft left selects the hero list
    assertEquals(5, phone.gameScreen().state);
  }

  /** Whether the help or about page shows text in the line band from y0 to y1. */
  private static boolean line(Phone phone, int y0, int y1) {
    return phone.drawnOver(PAGE, 10, y0, 118, y1);
  }

  @Test
  public void helpPagesShowEightLinesAndClamp() {
    Phone phone = new Phone().toTitle().press(53).press(56).press(56).press(53);
    assertEquals(4, phone.gameScreen().state);
    // Neither key may move before the first page.
    phone.press(52).press(-3);
    assertEquals(0, phone.canvas.page);                  // clamped at the first page
    // Lines are 13 pixels apart from y 7, so this band holds the eighth line of the page.
    assertTrue(line(phone, 7 + 13 * 7 + 2, 7 + 13 * 7 + 10));
    phone.press(54);
    assertEquals(1, phone.canvas.page);
    assertTrue(line(phone, 7 + 13 * 3 + 2, 7 + 13 * 3 + 10)); // lines 9 to 12
    assertFalse(line(phone, 7 + 13 * 4, 110));
    phone.press(-4);
    assertEquals(1, phone.canvas.page);                  // clamped at the last
    phone.press(-3);
    assertEquals(0, phone.canvas.page);
    phone.press(-7);
    assertEquals(1, phone.gameScreen().state);
  }

  @Test
  public void aboutShowsItsLines() {
    Phone phone = new Phone().toTitle().press(53).press(56).press(56).press(56).press(53);
    assertEquals(3, phone.gameScreen().state);
    assertTrue(line(phone, 12, 20));                     // title
    assertFalse(line(phone, 25, 33));                    // blank line
    assertTrue(line(phone, 10 + 13 * 7 + 2, 10 + 13 * 7 + 10)); // the last line
    phone.press(-7);
    assertEquals(1, phone.gameScreen().state);
  }

  /** The running game's screen state, once its own loop has painted for a while. */
  private static int stateAfter(GameCanvas canvas, int key) throws InterruptedException {
    // The midlet's own thread paints, so each key gets 300 ms to take effect before the state is
    // read.
    canvas.keyPressed(key);
    Thread.sleep(300);
    canvas.keyReleased(key);
    Thread.sleep(300);
    return ((GameScreen) Phone.field(canvas, "stage")).state;
  }

  @Test
  public void lastEntryEndsTheLoopAndTheMidlet() throws Exception {
    Phone.start();
    Gamelet midlet = new Gamelet();
    MIDletBridge.setCurrentMIDlet(midlet);
    midlet.startApp();                                   // its own thread paints from here on
    GameScreen screen = (GameScreen) Phone.field(midlet.canvas, "stage");
    // Waits up to 5 seconds (250 times 20 ms) for the game to reach state 0.
    for (int i = 0; i < 250 && screen.state != 0; ++i)
      Thread.sleep(20);
    assertEquals(0, screen.state);
    assertEquals(1, stateAfter(midlet.canvas, 53));
    assertEquals(1, stateAfter(midlet.canvas, 50));      // up to the last entry
    assertNotNull(MIDletBridge.getMIDletContext(midlet));
    midlet.canvas.keyPressed(53);
    // Waits up to 2 seconds for the host to drop the midlet's context.
    for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; ++i)
      Thread.sleep(20);
    assertNull(MIDletBridge.getMIDletContext(midlet));   // the loop told the host it is done
  }
}
