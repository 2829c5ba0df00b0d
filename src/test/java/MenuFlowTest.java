import static org.junit.Assert.*;

import org.junit.Test;

public class MenuFlowTest {
    private static final int RIGHT = -4, FIRE = -5;

    @Test
    public void theTrialPanelComesFirstThenTheMainMenuLeadsToItsScreensAndBack() throws Exception {
        Phone.boot();
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        assertEquals(1, Resources.loadRecord("pc")[0]);
        Phone.frames(2, 40);
        Phone.softKey(0);
        assertEquals(GameCanvas.MENU, GameCanvas.state);

        for (int i = 0; i < 3; i++) {
            Phone.key(RIGHT);
        }
        Phone.key(FIRE);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.SHOW_LINKS, GameCanvas.state);
        Phone.softKey(1);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.MENU, GameCanvas.state);

        Phone.key(RIGHT);
        Phone.key(FIRE);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        Phone.softKey(1);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
    }

    @Test
    public void theLinksComeFromSettingFiveWithTheirQueryCompleted() throws Exception {
        Phone.start();
        String[] links = AdBanner.loadLinks();
        assertEquals(2, links.length);
        assertEquals("http://localhost:8080/games?id=1&aid=AID_PLACEHOLDER&clk=0&car=local&lng=en", links[0]);
        assertTrue(links[1].startsWith("http://localhost:8080/news?id=2&"));
    }
}
