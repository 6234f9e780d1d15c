/*
 * Runs the game as a MIDlet around one PathfinderCanvas. The constructor starts the canvas on its
 * own thread, and startApp sets running and shows the canvas. destroyApp saves the game and clears
 * running to stop that loop.
 */
package app.pathfinder;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {
    Display display;
    PathfinderCanvas canvas;

    public MainMidlet() {
        display = Display.getDisplay(this);
        canvas = new PathfinderCanvas(display, this);
        Thread t = new Thread(canvas);
        t.start();
    }

    public static void launch(String[] args) {
    }

    public void startApp() {
        canvas.running = true;
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // When exiting with screen 1 and endState 1, the next level is set up and state set to 1
        // before saving. The stored game then resumes at that level instead of the finished one.
        if (canvas.screen == 1 && canvas.endState == 1) {
            canvas.level++;
            canvas.resetBoard(canvas.level);
            canvas.chooseNextPiece(true);
            canvas.state = 1;
        }
        canvas.saveGame();
        canvas.running = false;
        display.setCurrent(null);
    }

    public void showCanvas() {
        display.setCurrent(canvas);
    }

    public void commandAction(Command comm, Displayable disp) {
    }
}
