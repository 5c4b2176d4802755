import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the application manager starts. It creates the game once and shows it.
 */
public final class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    private BubbleGame game = null;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new BubbleGame();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet so the host closes it.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
