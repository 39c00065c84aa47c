import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the game canvas once, shows it and starts its loop. */
public class GameMidlet extends MIDlet {
    public Display display;
    private MainCanvas canvas;

    public GameMidlet() {
    }

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new MainCanvas(this);
        }
        display.setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    /** Title item "exit". */
    public void exit() {
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
