import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void splashScreensPassToTheTitleWhichWaitsForAKey() throws Exception {
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 20000;
        while (phone.game().titleStep != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        phone.stopLoop();
        assertEquals(1, phone.game().titleStep);
        assertNull(phone.game().screenImages);
        phone.steps(10);
        assertEquals(1, phone.game().titleStep);
        // The red "press any key" line is painted over the blue title image.
        assertTrue(Phone.redPixels(phone.paint()) > 0);
    }
}
