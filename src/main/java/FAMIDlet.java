import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FAMIDlet extends MIDlet {

    public GameCanvas canvas = new GameCanvas(this, 20);
    private boolean started;

    public FAMIDlet() {
        // The canvas is set up once in the constructor. The loop starts in the first startApp,
        // once this MIDlet is current, so its first update can load the suite's images.
        canvas.seamlessMaps = false;
        canvas.gcRequested = false;
        canvas.setState(new FlyingGame(canvas));
        canvas.showFps = false;
    }

    public void startApp() {

        Display.getDisplay(this).setCurrent(canvas);
        // startApp runs again after pauseApp, and the loop must start only once.
        if (!started) {
            started = true;
            canvas.start();
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
