import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void splashScreensPassToTheTitle() throws Exception {
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 20000;
        while (phone.game().titleStep != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, phone.game().titleStep);
        phone.stopLoop();
        Phone again = new Phone();
        System.out.println("second " + again.midlet + " " + phone.midlet);
    }
}
