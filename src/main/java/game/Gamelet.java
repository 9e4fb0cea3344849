/*
 * Starts the game as a MIDlet. On first start it stores itself in a static field, shows a new
 * canvas and runs that canvas's loop on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Gamelet extends MIDlet {
  public static Gamelet instance;

  public GameCanvas canvas;

  public void  startApp() {
    // startApp is called again after a pause, so this guard keeps a second canvas and a second
    // loop thread from being made.
    if (canvas != null)
      return;
    instance = this;
    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(canvas).start();
    
  }
  
  public void  pauseApp() {
  }

  public void  destroyApp(boolean unconditional) {
    instance = null;
   
  }
}
