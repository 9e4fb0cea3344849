package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeroListTest {
  /** The row whose score blinks orange, over the eight frames of a blink. */
  private static int highlightedRow(Phone phone) {
    // Rows are 16 pixels tall from y 15. Eight frames cover one whole blink.
    for (int frame = 0; frame < 8; ++frame, phone.frames(1))
      for (int y = 15; y < 111; ++y)
        for (int x = 0; x < 89; ++x)
          if (phone.pixel(x, y) >> 16 > 0xc0 && (phone.pixel(x, y) & 0xff) < 0x40)
            return (y - 15) / 16;
    return -1;
  }

  @Test
  public void newScoreIsHighlightedAndKeptAcrossLaunches() {
    Phone.deleteScores();
    Phone phone = new Phone().toTitle();
    assertEquals("[10240, 2560, 640, 160, 40, 10]", Phone.scores());

    phone.toBattle().gameScreen().battle.score = 1000;
    phone.press(-6).press(56).press(56).press(53);      // pause menu: exit to the hero list
    assertEquals(5, phone.gameScreen().state);
    phone.frames(12);
    // 1000 falls between 2560 and 640, so it is the third row, index 2.
    assertEquals(2, highlightedRow(phone));
    phone.press(-7);
    assertEquals(1, phone.gameScreen().state);

    new Phone().toTitle();                              // the next launch
    assertEquals("[10240, 2560, 1000, 640, 160, 40]", Phone.scores());
  }
}
