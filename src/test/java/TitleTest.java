import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {
    @Test
    public void splashScreensPassToTheTitleWhichWaitsForAKey() throws Exception {
        Phone phone = new Phone();
        FlyingGame game = phone.game();
        int splashesSeen = 0;
        long end = System.currentTimeMillis() + 20000;
        while (game.titleStep != 1 && System.currentTimeMillis() < end) {
            int step = game.titleStep;
            Image[] images = game.screenImages;
            if (step >= 201 && step <= 203) {
                // Each splash screen is drawn from the image that step 200 loaded.
                assertNotNull(images[step - 201]);
                splashesSeen++;
            }
            Thread.sleep(20);
        }
        assertTrue(splashesSeen > 0);
        phone.stopLoop();
        assertEquals(1, phone.game().titleStep);
        assertNull(phone.game().screenImages);
        phone.steps(10);
        assertEquals(1, phone.game().titleStep);
        // The red "press any key" line is painted over the blue title image.
        assertTrue(Phone.redPixels(phone.paint()) > 0);
    }

    @Test
    public void startAppAfterAPauseKeepsTheOneLoop() throws Exception {
        Phone phone = new Phone();
        // A phone calls startApp again when it resumes a paused MIDlet.
        phone.midlet.pauseApp();
        phone.midlet.startApp();
        Thread.sleep(200);
        int loops = Phone.loopThreads().size();
        phone.stopLoop();
        assertEquals(1, loops);
    }
}
