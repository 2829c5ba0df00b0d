/*
 * Stores a launch count of 10 and boots, raising the count to 11 and showing the trial panel;
 * after FIRE and the right soft key the panel stays up and the app is quitting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialLimitTest {
    @Test
    public void aLaunchPastTheLimitOffersOnlyTheLinkAndLeaving() throws Exception {
        Phone.start();
        Resources.saveRecord("pc", new byte[] {10}, 1);
        Phone.boot();
        assertEquals(11, Resources.loadRecord("pc")[0]);
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        Phone.frames(2, 40);
        Phone.key(-5);
        Phone.softKey(1);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        assertTrue(Phone.app.quitting);
    }
}
