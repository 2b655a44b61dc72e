import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: gives the tests MicroEmulator's device and class loader without the game. */
public class TestMIDlet extends MIDlet {
    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
