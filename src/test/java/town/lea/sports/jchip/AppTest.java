package town.lea.sports.jchip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app anew with an event loaded and an MX7 reader plugged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    TestTerminal t;

    @Before
    public void setUp() throws Exception {
        J2xxHyperTerm.deviceType = 1;
        t = TestTerminal.start(TestTerminal.eventInfo);
    }

    @After
    public void tearDown() throws Exception {
        t.stop();
    }
}
