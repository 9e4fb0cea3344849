package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HeroListTest {
  private static final int TABLE = 1074135040;

  private static int[] stored() {
    ScoreStore store = new ScoreStore();
    int[] values = new int[6];
    for (int i = 0; i < 6; ++i)
      values[i] = store.readValue(TABLE, i);
    return values;
  }

  @Test
  public void enteredScoreIsKeptAcrossLaunches() throws Exception {
    try {
      RecordStore.deleteRecordStore("soul_v1");
    } catch (Exception e) {
    }
    Phone phone = new Phone().toTitle();
    assertEquals("[10240, 2560, 640, 160, 40, 10]", java.util.Arrays.toString(stored()));

    phone.press(53).press(53).frames(20);               // menu, start game, wipe
    assertEquals(16, phone.stage().state);
    phone.stage().battle.score = 1000;
    phone.press(-6).press(56).press(56).press(53);      // pause menu, exit to the hero list
    assertEquals(5, phone.stage().state);

    new Phone().toTitle();                              // the next launch
    assertEquals("[10240, 2560, 1000, 640, 160, 40]", java.util.Arrays.toString(stored()));
  }
}
