import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void startUp() throws Exception {
        Phone.waitFor(36);
        Phone.waitFor(121);
        Phone.press(Phone.FIRE);
        Phone.waitFor(120);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
    }
}
