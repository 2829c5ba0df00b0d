/*
 * Walks the boot flow and two main-menu screens through key presses, reads the link list built
 * from the descriptor, and drives an ItemMenu option row directly. Each step runs a few 40 ms
 * frames before asserting GameCanvas.state, since a key press alone does not finish the state
 * change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuFlowTest {
    /**
     * Navigation key codes, which PlatformTest shows map to keypad 4, 6 and 5.
     */
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5;

    @Test
    public void theTrialPanelComesFirstThenTheMainMenuLeadsToItsScreensAndBack() throws Exception {
        Phone.boot();
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        // The "pc" record holds the launch count, which TrialLimitTest shows rising by one on a
        // boot.
        assertEquals(1, Resources.loadRecord("pc")[0]);
        Phone.frames(2, 40);
        Phone.softKey(0);
        assertEquals(GameCanvas.MENU, GameCanvas.state);

        // Three moves right from the first entry reach the links screen, and one move further
        // leads back to the trial panel.
        for (int i = 0; i < 3; i++) {
            Phone.key(RIGHT);
        }
        Phone.key(FIRE);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.SHOW_LINKS, GameCanvas.state);
        // The right soft key leaves both screens for the menu.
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
        // Only the second link's path and id are fixed, so just its prefix is checked.
        assertTrue(links[1].startsWith("http://localhost:8080/news?id=2&"));
    }

    @Test
    public void anOptionPaintsAtEachValueWhenItsLooksAndLabelsDiffer() throws Exception {
        Phone.boot();
        ItemMenu menu = new ItemMenu();
        // Sound has one label while the actor has three animations, yet RIGHT still moves it to 1;
        // Speed has four labels, so LEFT from 0 wraps to 3.
        menu.setSlot(0, 2, 3);
        menu.addOptionItemWithSprite(0, "Sound", null, new String[] {"On"}, new Actor(65990), 0);
        menu.addOptionItemWithSprite(1, "Speed", null, new String[] {"1", "2", "3", "4"}, new Actor(65990), 0);
        menu.placeSpacer(0, 0, 240, 320);
        menu.focusItem(0);
        menu.setRowValue(RIGHT, 0);
        menu.getRow(40);
        menu.focusItem(1);
        menu.setRowValue(LEFT, 0);
        assertEquals(1, menu.getOptionValue(0));
        assertEquals(3, menu.getOptionValue(1));
        // Painting and the getRow call after it must run with Sound past its only label and Speed
        // past the actor's last animation.
        menu.paint(Image.createImage(240, 320).getGraphics());
        menu.getRow(40);
    }
}
