package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Drives the game through Phone. Positions are in units of 1024, matching the shifts in place.
 */
public class BattleTest {
  private static final int HORIZON = 0x336633;

  private static BattleScreen battle(Phone phone) {
    // State 16 is the battle, so each helper fails early if the game has left it.
    assertEquals(16, phone.gameScreen().state);
    return phone.gameScreen().battle;
  }

  private static Sprite player(Phone phone) {
    return (Sprite) Phone.field(battle(phone), "player");
  }

  /** Empties the field: the four pooled slots hold scenery behind the player, the rest nothing. */
  private static Sprite[] clearField(Phone phone) {
    Sprite[] sprites = (Sprite[]) Phone.field(battle(phone), "sprites");
    for (int slot = 0; slot < sprites.length; ++slot) {
      sprites[slot].kill();
      // Pooled slots left empty would be refilled by init on the next update. Placing action 1
      // sprites 50 units behind fills them without anything healing or hitting the player.
      if (slot < 4)
        place(phone, sprites[slot], 1, -50, 0);
    }
    return sprites;
  }

  /** Puts a standing sprite with the given action x units ahead of the player and y to the side. */
  private static void place(Phone phone, Sprite sprite, int action, int x, int y) {
    Sprite player = player(phone);
    sprite.action = (byte) action;
    sprite.health = 1;
    sprite.x = player.x + (x << 10);
    sprite.y = player.y + (y << 10);
    sprite.speed = 0;
    sprite.altitude = 0;
    sprite.phase = 0;
  }

  @Test
  public void firstEntryWipesIntoAFreshBattle() {
    Phone phone = new Phone().toTitle().press(53).press(53).frames(1);
    assertEquals(17, phone.gameScreen().state);
    assertEquals(0x000000, phone.pixel(5, 64));          // the wipe
    phone.frames(19);
    phone.hold(54, 9);
    // Turning moves scrollX, and starting again must bring it back to 0.
    assertEquals(-100, battle(phone).scrollX);
    phone.press(-6).press(56).press(56).press(53);       // pause menu: exit to the hero list
    phone.press(-7).toBattle();                          // main menu: start again
    assertEquals(0, battle(phone).scrollX);
  }

  @Test
  public void keysMoveTurnAndFireAtAnEnemy() {
    Phone phone = new Phone().toTitle().toBattle();
    Sprite player = player(phone);
    BattleScreen battle = battle(phone);
    Sprite[] sprites = clearField(phone);
    phone.hold(50, 3);
    assertEquals(16 << 10, player.x);                    // forward
    phone.hold(56, 3);
    assertEquals(0, player.x);                           // back
    phone.hold(49, 3);
    assertEquals(16 << 10, player.y);                    // sideways
    assertEquals(16, battle.scrollX);
    phone.hold(51, 3);
    assertEquals(0, player.y);
    assertEquals(0, battle.scrollX);
    phone.hold(52, 3);
    assertEquals(20, player.heading);                    // turn
    phone.hold(54, 3);
    assertEquals(0, player.heading);

    place(phone, sprites[0], 4, 20, 0);
    phone.frames(1);
    // The ring centre is (92 + 17, 2 + 17) = (109, 19), and the dot's vertical stroke reaches y
    // 18.
    assertEquals(0xffff00, phone.pixel(109, 18));        // a pick-up on the radar
    place(phone, sprites[0], 6, 20, 0);                  // an enemy ahead
    phone.press(53).frames(3);
    assertEquals(1, battle.score);                       // the shot hit it
  }

  @Test
  public void chargeFiresTheBombOnlyWhenFull() {
    Phone phone = new Phone().toTitle().toBattle();
    BattleScreen battle = battle(phone);
    Sprite[] sprites = clearField(phone);
    // A charge of 20 is below 40, so the press does nothing and the release drops it.
    phone.hold(48, 20).press(48).frames(10);
    assertEquals(0, Phone.field(battle, "charge"));      // released before full: dropped
    assertEquals(0, battle.score);
    // 45 held ticks pass the cap of 40.
    phone.hold(48, 45);
    // The charge bar spans x 4 to 43 on rows 14 to 21, so x 41 is red only when nearly full.
    assertEquals(0xff, phone.pixel(41, 17) >> 16);       // the full charge bar stays
    for (int slot = 0; slot < 4; ++slot)
      place(phone, sprites[slot], 6, 30 + 10 * slot, 0);
    // Phase 52 lasts 2 ticks, so the shot is spawned within these 5 frames.
    phone.press(48).frames(5);
    assertEquals(0, Phone.field(battle, "charge"));
    boolean bomb = false;
    for (Sprite sprite : sprites)
      bomb |= sprite.action == 15;
    assertTrue(bomb);
    phone.frames(60);
    assertEquals(4, battle.score);                       // its blast hits every enemy
  }

  @Test
  public void shotsCostHealthWithARedFlashAndPickupsHeal() {
    Phone phone = new Phone().toTitle().toBattle();
    Sprite[] sprites = clearField(phone);
    place(phone, sprites[4], 14, 1, 0);                  // an enemy shot at the player
    phone.frames(2);
    assertEquals(9, player(phone).health);
    assertEquals(0xff0000, phone.pixel(64, 64));
    phone.frames(1);
    // With 9 health the bar ends at x 39, so x 41 loses its green.
    assertNotEquals(0xff, phone.pixel(41, 8) >> 8 & 0xff); // the health bar lost a point
    place(phone, sprites[0], 4, 1, 0);                   // a pick-up
    phone.frames(2);
    assertEquals(10, player(phone).health);
    assertEquals(0xff, phone.pixel(41, 8) >> 8 & 0xff);
  }

  @Test
  public void stageChangesAfterAThousandTicks() {
    Phone phone = new Phone().toTitle().toBattle();
    Sprite player = player(phone);
    for (int tick = 0; tick < 1000; ++tick) {
      // Health is refilled each tick so that no stray hit ends the battle during the loop.
      player.health = 10;
      battle(phone).update();
    }
    clearField(phone);
    phone.frames(6);                                     // past any flash
    // Stage 1 sky is palette index (1 << 2) + 2 = 6, which is 16764006 = 0xffcc66.
    assertEquals(0xffcc66, phone.pixel(85, 1));          // the sky of stage 1
  }

  @Test
  public void pauseTogglesSoundAndResumes() {
    Phone phone = new Phone().toTitle().toBattle().press(-6);
    assertEquals(20, phone.gameScreen().state);
    phone.press(-7);
    assertEquals(16, phone.gameScreen().state);               // soft right resumes
    phone.press(-6).press(56);
    int[] on = band(phone);
    phone.press(53).press(50).press(56);
    assertEquals(0, SoundPlayer.volume);
    assertFalse(Arrays.equals(on, band(phone)));         // the label says off
    phone.press(53).press(50).press(56);
    assertEquals(127, SoundPlayer.volume);
    assertTrue(Arrays.equals(on, band(phone)));
    phone.press(50).press(53);
    assertEquals(16, phone.gameScreen().state);               // continue
  }

  /** The pixels of the pause menu's sound entry, right of its cursor. */
  private static int[] band(Phone phone) {
    int[] pixels = new int[88 * 15];
    // Reads an 88 by 15 block at (20, 49) with a scanline of 88.
    phone.screen.getRGB(pixels, 0, 88, 20, 49, 88, 15);
    return pixels;
  }

  @Test
  public void gameOverEntersTheScoreInTheHeroList() {
    Phone.deleteScores();
    Phone phone = new Phone().toTitle().toBattle();
    Sprite[] sprites = clearField(phone);
    battle(phone).score = 700;
    player(phone).health = 1;
    place(phone, sprites[4], 14, 1, 0);
    // The 8 frames cover the hit tick, the 5 frame flash and the switch to state 18.
    phone.frames(8);
    assertEquals(18, phone.gameScreen().state);
    assertEquals(0xff0000, phone.pixel(5, 70));          // the banner
    phone.press(-6);
    assertEquals(5, phone.gameScreen().state);
    // The list stays sorted high to low, so 700 takes the third place and the lowest entry, 10,
    // drops off.
    assertEquals("[10240, 2560, 700, 640, 160, 40]", Phone.scores());
  }

  /**
   * Rows of the sky, between the score box and the radar, that show the horizon strip; of two
   * frames, as a hit's flash paints every other frame in one colour.
   */
  private static int horizonRows(Phone phone) {
    int most = 0;
    // Two frames are checked because a flash frame replaces the whole scene with one colour.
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
    Phone phone = new Phone().toTitle().toBattle();
    clearField(phone);
    phone.hold(54, 40);
    // scrollX is well outside -128 to 0, so this checks the modulo reduction in drawScroll.
    assertTrue(battle(phone).scrollX < -256);
    assertEquals(24, horizonRows(phone));
    phone.hold(52, 80);
    assertTrue(battle(phone).scrollX > 256);
    assertEquals(24, horizonRows(phone));
  }
}
