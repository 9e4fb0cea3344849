// Stand-in for the phone's Nokia UI API (not served by any registry): the host has no backlight,
// so setting the lights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }
}
