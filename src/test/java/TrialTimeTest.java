/*
 * Enters play from the main menu and runs one-second frames. Play continues after 599 of them, two
 * more bring the trial panel, and the right soft key then leaves that panel up and sets the app
 * quitting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTimeTest {
    @Test
    public void playTimePastTheLimitBringsTheTrialPanelBackForGood() throws Exception {
        Marbles.playFromMainMenu();
        Phone.frames(12, 40);
        assertEquals(GameCanvas.PLAY_MARBLE_STATE, GameCanvas.state);
        // the descriptor's limit is 600 s of play
        Phone.frames(599, 1000);
        assertEquals(GameCanvas.PLAY_MARBLE_STATE, GameCanvas.state);
        Phone.frames(2, 1000);
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        Phone.frames(2, 40);
        Phone.softKey(1);
        Phone.frames(2, 40);
        assertEquals(GameCanvas.SHOW_TRIAL, GameCanvas.state);
        assertTrue(Phone.app.quitting);
    }
}
