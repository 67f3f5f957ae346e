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
        int[] screen = phone.paint();
        int red = 0;
        for (int i = 0; i < screen.length; i++) {
            red += (screen[i] >> 16 & 0xFF) - (screen[i] & 0xFF) > 100 ? 1 : 0;
        }
        assertTrue(red > 0);
    }
}
