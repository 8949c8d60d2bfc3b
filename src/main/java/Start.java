/*
 * Entry point that builds the GameScreen (which starts its own thread) and shows it in startApp,
 * keeping the display, canvas and MIDlet in static fields for other classes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Start extends MIDlet {
    protected static Display display;
    protected static Canvas canvas;
    protected static MIDlet midlet;

    static {
        System.gc();
    }

    public Start() {
        midlet = this;
        display = Display.getDisplay(this);
        try {
            // If construction throws, canvas stays null.
            canvas = new GameScreen(this);
        } catch (Exception e) {
        }
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean d) {
        display.setCurrent(null);
    }

    public void exitApp() {
        // Clears the display before reporting the MIDlet as destroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
