// Stand-in for the phone's Nokia UI API (not served by any registry): the colour goes to the
// plain Graphics, which draws opaque, so the alpha byte is dropped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xffffff);
      }
    };
  }
}
