// Stand-in for the phone's Nokia sound API (not served by any registry).
package com.nokia.mid.sound;

public interface SoundListener {
  void soundStateChanged(Sound sound, int event);
}
