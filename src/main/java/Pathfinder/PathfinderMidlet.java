/*
 * Runs the game canvas on its own thread from construction, shows it when the platform starts the
 * MIDlet, and on destroy saves the game before clearing the display.
 */
package Pathfinder;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PathfinderMidlet extends MIDlet implements CommandListener {
     // Variables.

   Display display = Display.getDisplay(this);

   GameCanvas app = new GameCanvas(display, this);

     // Constructor.

  public PathfinderMidlet()
  {
     Thread t = new Thread(app);  t.start();
  }

     // Midlet methods.

  public static void main(String[] args) { }

  public void startApp()
  {
     app.active = true;  display.setCurrent(app);
  }

  public void pauseApp() { }

  public void destroyApp(boolean unconditional)
  {
     // When screen and resultKind are both 1, the next level is set up and state reset to 1 before
     // saving, so the saved game resumes there.
     if (app.screen == 1 && app.resultKind == 1)
     {
          app.level++;  app.setupLevel(app.level);  app.rollNextTile(true);
          app.state = 1;
     }
     // Clearing active after saving lets the canvas thread see the MIDlet is leaving.
     app.saveGame();  app.active = false;  display.setCurrent(null);
  }

  public void showApp() { display.setCurrent(app); }

     // Unused.

  public void commandAction(Command comm, Displayable disp) { }

}
