package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
  private static final int HORIZON = 0x336633;

  private static Phone battle() {
    Phone phone = new Phone().toTitle();
    phone.press(53).press(53).frames(20);               // menu, start game, wipe
    assertEquals(16, phone.stage().state);
    return phone;
  }

  /**
   * Rows of the sky, between the score box and the radar, that show the horizon strip; of two
   * frames, as a hit's flash paints every other frame in one colour.
   */
  private static int horizonRows(Phone phone) {
    int most = 0;
    for (int frame = 0; frame < 2; ++frame, phone.frames(1)) {
      int rows = 0;
      for (int y = 0; y < 64; ++y)
        if (phone.pixel(85, y) == HORIZON)
          ++rows;
      most = Math.max(most, rows);
    }
    return most;
  }

  @Test
  public void horizonStripStaysWhileTurning() {
    Phone phone = battle();
    phone.hold(54, 40);
    assertTrue(phone.stage().battle.scrollX < -256);
    assertEquals(24, horizonRows(phone));
    phone.hold(52, 80);
    assertTrue(phone.stage().battle.scrollX > 256);
    assertEquals(24, horizonRows(phone));
  }
}
