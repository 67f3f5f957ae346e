import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FAMIDlet in MicroEmulator's headless emulator and drives its canvas the way the canvas's
 * own loop does.
 */
public class Phone {
    public final FAMIDlet midlet;
    public final GameCanvas canvas;

    public Phone() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "FAMIDlet"});
        midlet = (FAMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /** A fresh MIDlet stepped by the test from its start to the title's "press any key". */
    public static Phone atTitle() throws InterruptedException {
        Phone phone = new Phone().stopLoop();
        // A seeded game spawns the same waves in every run.
        phone.game().random.setSeed(1);
        phone.stepUntil(() -> phone.game().titleStep == 1, 200);
        return phone;
    }

    /** From the title, a stage loaded and in play. */
    public static Phone inStage(int stage) throws InterruptedException {
        Phone phone = atTitle();
        phone.game().stage = (byte) stage;
        phone.openMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.stepUntil(() -> phone.game().gameMode == 2 && phone.game().playPhase == 3, 400);
        return phone;
    }

    public FlyingGame game() {
        return (FlyingGame) canvas.state;
    }

    /** Ends the canvas's loop thread, so that the test steps the game itself. */
    public Phone stopLoop() throws InterruptedException {
        canvas.quitting = true;
        for (Thread thread : loopThreads()) {
            thread.join();
        }
        return this;
    }

    /** The threads that run the canvas's loop. */
    public static List<Thread> loopThreads() {
        List<Thread> loops = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    loops.add(thread);
                }
            }
        }
        return loops;
    }

    /** One pass of the loop: update, then the key action is spent. */
    public void step() {
        canvas.state.update();
        canvas.keyAction = 0;
    }

    public void steps(int n) {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** Steps until the condition holds; fails after max steps. */
    public void stepUntil(BooleanSupplier condition, int max) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == max) {
                throw new AssertionError("not reached in " + max + " steps");
            }
            step();
        }
    }

    /** Any key on the title opens the main menu; steps until it takes keys. */
    public void openMenu() {
        press(Canvas.KEY_NUM0);
        stepUntil(() -> game().menuState == 3, 20);
    }

    /** A key press, and the steps until a sliding menu takes keys again. */
    public void pressInMenu(int key) {
        press(key);
        stepUntil(() -> game().menuState == 3, 20);
    }

    public void press(int key) {
        canvas.keyPressed(key);
        step();
        canvas.keyReleased(key);
    }

    public static int pixel(int[] screen, int x, int y) {
        return screen[y * FlyingGame.screenWidth + x] & 0xFFFFFF;
    }

    /** Pixels of red text: far more red than blue. */
    public static int redPixels(int[] screen) {
        int red = 0;
        for (int colour : screen) {
            red += (colour >> 16 & 0xFF) - (colour & 0xFF) > 100 ? 1 : 0;
        }
        return red;
    }

    public int[] paint() {
        Image image = Image.createImage(FlyingGame.screenWidth, FlyingGame.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[FlyingGame.screenWidth * FlyingGame.screenHeight];
        image.getRGB(rgb, 0, FlyingGame.screenWidth, 0, 0, FlyingGame.screenWidth, FlyingGame.screenHeight);
        return rgb;
    }
}
