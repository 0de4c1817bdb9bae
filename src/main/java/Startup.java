/*
 * MIDlet entry: the constructor builds the GameCanvas and hands it this MIDlet, startApp shows and
 * initializes it, pauseApp pauses it, and quit stops the game thread before notifyDestroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
    public Startup() {
        try {
            canvas = new GameCanvas();
            GameCanvas.midlet = this;
        } catch (IOException e1) {
            return;
        }
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.init();
    }

    public final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
        canvas.pauseGame();
    }

    final void quit() {
        // canvas is null when GameCanvas construction threw IOException.
        if (canvas != null)
            GameCanvas.stopThread();
        notifyDestroyed();
    }

    public Display display;
    public GameCanvas canvas;
}
