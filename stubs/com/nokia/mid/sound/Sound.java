// Stand-in for the phone's Nokia sound API (not served by any registry): it plays no audio, but
// keeps its state and tells its listener as the phone does (playing 0, stopped 1).
package com.nokia.mid.sound;

public class Sound {
  private int state = 1;
  private SoundListener listener;

  public Sound(byte[] data, int type) {
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  /**
   * The gain is dropped; the Nokia class sets the volume.
   */
  public void setGain(int gain) {
  }

  public void play(int loop) {
    setState(0);
  }

  public void stop() {
    setState(1);
  }

  public int getState() {
    return state;
  }

  private void setState(int state) {
    this.state = state;
    if (listener != null)
      listener.soundStateChanged(this, state);
  }
}
