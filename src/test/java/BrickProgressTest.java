import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the story keeps: the hints already shown and the progress on the map, in the record
 * "story" that GameCanvas writes through GameLevel.save when play is left and reads through
 * GameLevel.load at the next launch (GameCanvas.load).
 */
public class BrickProgressTest {
    /**
     * Key codes are taken from Bricks so both classes press the same keys.
     */
    private static final int UP = Bricks.UP, FIRE = Bricks.FIRE;
    // the world map's hint
    private static final int MAP_HINT = 8;

    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
    }

    @After
    public void leave() {
        Bricks.leave();
    }

    @Test
    public void aHintShowsOnceEvenAfterTheNextLaunch() {
        Bricks.toMap();
        // Bricks.toMap marks every hint as shown. Clearing them here lets the map's hint open, so
        // the test can see it open once and then never again.
        Arrays.fill(Bricks.canvas().unlocked, false);
        // a second after the map shows, its hint opens over it and holds the map until FIRE
        Phone.frames(25, 40);
        assertNotNull(Phone.get(Bricks.canvas(), "hint"));
        assertTrue(Bricks.canvas().unlocked[MAP_HINT]);
        // The hint holds the map, so UP does not move the player: the row stays at 6.
        Phone.key(UP);
        assertEquals(6, Bricks.level().playerRow);
        Phone.key(FIRE);
        assertNull(Phone.get(Bricks.canvas(), "hint"));

        // the map's back soft key saves and leaves; the next launch reads the record, and the
        // map shows without the hint
        Phone.softKey(1);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        // Reads the record written by the soft key, as the next launch would. Until start runs,
        // the map's own state plays no part.
        Bricks.canvas().load();
        assertTrue(Bricks.canvas().unlocked[MAP_HINT]);
        Bricks.canvas().start(GameCanvas.STORY);
        Bricks.untilLoaded();
        Phone.frames(30, 40);
        assertNull(Phone.get(Bricks.canvas(), "hint"));
        assertTrue(((Vector) Phone.get(Bricks.canvas(), "hints")).isEmpty());
    }

    @Test
    public void theProgressOnTheMapIsSavedForTheNextLaunch() {
        GameLevel level = Bricks.toMap();
        // as won levels leave it: the start, the next level and the checkpoint won, a life lost
        // on the way, and their scores in the total
        level.advance();
        Phone.key(UP);
        // Called between the advances, so the lost life lands on the path to the checkpoint.
        level.decrementAndCheck();
        level.advance();
        Phone.key(UP);
        level.advance();
        level.addToTotalScore(2500);
        // Taken before leaving, to compare with what the record brings back.
        int[][] won = won(level);

        Phone.softKey(1);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        Bricks.canvas().load();
        GameLevel loaded = Bricks.level();
        // Load builds a new GameLevel, so every assertion below reads the record and not the level
        // left behind.
        assertNotSame(level, loaded);
        Bricks.canvas().start(GameCanvas.STORY);
        Bricks.untilLoaded();
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        assertFalse(loaded.tutorialMode);
        // Two UP presses from row 6 leave the player at row 4.
        assertEquals("2,4", loaded.playerCol + "," + loaded.playerRow);
        assertArrayEquals(won, won(loaded));
        assertTrue(loaded.flags[1]);
        assertEquals(4, loaded.getCounter());
        assertEquals(2500, loaded.getTotalScore());
        // the checkpoint came back too: the tile past it is open
        Phone.key(UP);
        // A third UP only reaches row 3 if the checkpoint was restored.
        assertEquals(3, loaded.playerRow);
    }

    /** Which tiles of the map are won (1). */
    private static int[][] won(GameLevel level) {
        int[][] won = new int[level.mapHeight][level.mapWidth];
        for (int row = 0; row < level.mapHeight; row++) {
            for (int col = 0; col < level.mapWidth; col++) {
                // The third index 1 holds a tile's won flag. The array is indexed [row][col], as
                // the map is.
                won[row][col] = level.tiles[row][col][1];
            }
        }
        return won;
    }
}
