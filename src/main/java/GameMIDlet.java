/*
 * Starts the game: the MIDlet builds a GameScreen2 canvas, shows it, and passes its lifecycle
 * calls on to it, so start calls showNotify, pause calls hideNotify, and destroy calls stopRunning
 * before signalling that it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    private GameScreen2 canvas;
    public Display display = null;
    public static String palnum;

    public GameMIDlet() {
        this.canvas = new GameScreen2(this);
        
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        palnum = getAppProperty("palnum");
    }

    public void startApp() {
        this.canvas.showNotify();
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.stopRunning();
        notifyDestroyed();
    }
}
