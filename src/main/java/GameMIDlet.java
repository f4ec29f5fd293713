/*
 * Runs the game as a MIDlet: the first startApp creates a SantaGame canvas, shows it and starts it
 * on its own thread, and exit drops that static reference and tells the platform the MIDlet has
 * ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private final SantaGame canvas;
    static SantaGame canvas2 = null;
    boolean running = false;
    public GameMIDlet() {
        canvas = new SantaGame(this);
    }
    public final void destroyApp(boolean unconditional) {
        if (canvas2 != null) {
            canvas2 = null;
            System.gc();
        }
    }
    public final void exit() {
        running = false;
        destroyApp(false);
        notifyDestroyed();
    }
    public final void pauseApp() {
    }
    public final void startApp() {
        try {
            // A resume after pauseApp finds canvas2 already set, so no second canvas or thread is
            // started.
            if (canvas2 == null) {
                canvas2 = new SantaGame(this);
                Display.getDisplay(this).setCurrent(canvas2);
                running = true;
                new Thread(canvas2).start();
            }
            return;
        } catch (Exception error) {
            destroyApp(false);
            notifyDestroyed();
            return;
        }
    }
}
