/*
 * Follows a fresh launch frame by frame. It checks the logo on white, then the picture sliding in
 * by frame 16, then the title. By then the help text is split into 12 lines on 2 pages and a tone
 * has started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void loadingReachesTheTitleWithPacksLoaded() {
    Phone phone = new Phone().frames(1);
    assertEquals(0xffffff, phone.pixel(2, 2));           // logo on white
    assertEquals(0x3366aa, phone.pixel(20, 20));
    phone.frames(15);
    assertEquals(0x55aa33, phone.pixel(100, 110));       // the picture slid in
    phone.toTitle();
    assertEquals(0, phone.gameScreen().state);                // the title
    assertEquals(12, phone.canvas.lineCount);            // help text
    assertEquals(2, phone.canvas.pageCount);
    assertNotNull(SoundPlayer.current);                  // the tone
    phone.frames(1);
    assertEquals(0x224466, phone.pixel(2, 2));           // title background
    // The prompt band is drawn over at this frame and absent four frames later, so the test
    // catches both phases of its blink.
    assertTrue(phone.drawnOver(0x224466, 20, 80, 108, 94));
    phone.frames(4);
    assertFalse(phone.drawnOver(0x224466, 20, 80, 108, 94)); // the prompt blinks
  }
}
