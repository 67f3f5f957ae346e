import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FAMIDlet extends MIDlet {

    public GameCanvas canvas = new GameCanvas(this, 20);

    public FAMIDlet() {
        // All canvas setup runs once in the constructor, so startApp only has to make the canvas
        // current.
        canvas.dataFlag = false;
        canvas.gcRequested = false;
        canvas.setState(new FlyingGame(canvas));
        canvas.showFps = false;
        canvas.start2();
    }

    public void startApp() {

        Display.getDisplay(this).setCurrent(canvas);

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
