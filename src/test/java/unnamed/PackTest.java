/*
 * Tests the sprite pack and the stage palettes. After each frame of the sprite pack is selected,
 * its reported hit width must equal the selected image's width. Recolouring background frames 2
 * and 3 with each of the four stages' palettes must give eight different top-left colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PackTest {
  @Test
  public void hitWidthsMatchTheSpritesAndEachStagePatchesItsStrips() {
    GameScreen screen = new Phone().toTitle().gameScreen();
    ResourcePack sprites = new ResourcePack('i', 83, 27);
    for (int frame = 0; frame < 83; ++frame) {
      sprites.selectFrame(frame);
      assertEquals(sprites.image.getWidth(), sprites.getFrameWidth(frame));
    }
    Set<Integer> colours = new HashSet<Integer>();
    // Ground and horizon for each stage give 4 × 2 = 8 samples, so a set of size 8 means no stage
    // shares a strip colour with another stage or with the other strip.
    for (int stage = 0; stage < 4; ++stage) {
      screen.background.selectPatchedFrame(2, screen.battle.groundPalettes, stage);
      colours.add(colour(screen.background));
      screen.background.selectPatchedFrame(3, screen.battle.horizonPalettes, stage);
      colours.add(colour(screen.background));
    }
    assertEquals(8, colours.size());
  }

  /**
   * Reads the selected image's top-left pixel as the strip's colour; the image must exist after
   * patching.
   */
  private static int colour(ResourcePack pack) {
    assertNotNull(pack.image);
    int[] rgb = new int[1];
    pack.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0];
  }
}
