package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void loadingReachesTheTitleWithPacksLoaded() {
    Phone phone = new Phone();
    phone.frames(1);
    assertEquals(0xffffff, phone.pixel(2, 2));          // logo on white
    assertEquals(0x3366aa, phone.pixel(20, 20));
    phone.toTitle();
    assertEquals(0, phone.stage().state);
    assertEquals(12, phone.canvas.lineCount);
    assertEquals(2, phone.canvas.pageCount);
    assertNotNull(SoundPlayer.current);                 // the title's tone
    phone.frames(1);
    assertEquals(0x224466, phone.pixel(2, 2));          // title background
    assertTrue(promptShown(phone));
    phone.frames(4);
    assertFalse(promptShown(phone));                    // it blinks
  }

  private static boolean promptShown(Phone phone) {
    for (int y = 80; y < 94; ++y)
      for (int x = 20; x < 108; ++x)
        if (phone.pixel(x, y) != 0x224466)
          return true;
    return false;
  }
}
