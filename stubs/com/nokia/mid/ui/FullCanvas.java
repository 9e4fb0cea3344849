// Stand-in for the phone's Nokia UI API (not served by any registry): a Canvas that takes the
// whole screen. Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  /**
   * Commands are still accepted here; Nokia's FullCanvas throws on adding one.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
