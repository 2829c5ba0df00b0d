import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTimeTest {
    private static final int RIGHT = -4, FIRE = -5;

    @Test
    public void playTimePastTheLimitBringsTheTrialPanelBackForGood() throws Exception {
        Phone.boot();
        Phone.frames(2, 40);
        Phone.softKey(0);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(FIRE);
        Phone.key(FIRE);
        Phone.frames(2, 40);
        Phone.key(FIRE);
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
