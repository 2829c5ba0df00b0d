import static org.junit.Assert.*;

import org.junit.Test;

public class BrickMenuTest {
    private static final int FIRE = Bricks.FIRE;

    @Test
    public void theMainMenusStoryPlaysTheTutorialThenShowsTheWorldsTitleAndItsMap() throws Exception {
        Phone.boot();
        Phone.frames(2, 40);
        Phone.softKey(0);
        // Story, the first entry: a new story starts with the tutorial
        Phone.key(FIRE);
        Bricks.untilLoaded();
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        GameLevel level = Bricks.level();
        assertTrue(level.tutorialMode);
        assertEquals(1900749, level.getTileRow()[2]);

        // its hint shows a second in; then the ball is launched, and the tutorial ends 30 s later
        Phone.frames(25, 40);
        Phone.key(FIRE);
        Phone.key(FIRE);
        // 750 frames of 40 ms are the tutorial's 30 s.
        Phone.frames(750, 40);
        Bricks.goOn();
        assertEquals(GameCanvas.TITLE, GameCanvas.state);
        assertFalse(level.tutorialMode);

        // the title card "World 1" goes on with FIRE to world 1's map, at its start
        Phone.key(FIRE);
        Bricks.untilLoaded();
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        assertEquals(5, level.mapWidth);
        // Story starts at the same cell as the map tests, (2, 6).
        assertEquals("2,6", level.playerCol + "," + level.playerRow);
    }
}
