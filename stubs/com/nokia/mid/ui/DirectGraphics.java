// Stand-in for the phone's Nokia UI API (not served by any registry): only what the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
  void setARGBColor(int argbColor);
}
