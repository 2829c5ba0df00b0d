import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world map, played with keys: the player's moves from the checkpoint (the last tile won, at
 * first the start) and the level a tile plays.
 */
public class BrickMapTest {
    private static final int UP = Bricks.UP, DOWN = Bricks.DOWN, LEFT = Bricks.LEFT, FIRE = Bricks.FIRE;

    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
    }

    @After
    public void leave() {
        Bricks.leave();
    }

    @Test
    public void thePlayerStepsFromTheCheckpointOntoLevelTilesOnly() {
        GameLevel level = Bricks.toMap();
        assertAt(level, 2, 6);
        // an empty cell
        Phone.key(LEFT);
        // (1, 6) is an empty cell, so the player stays put.
        assertAt(level, 2, 6);
        // the level next to the checkpoint, but not the one past it
        Phone.key(UP);
        assertAt(level, 2, 5);
        Phone.key(UP);
        // (2, 4) lies past a tile not yet won, so moves reach only tiles next to the checkpoint.
        assertAt(level, 2, 5);
        // back to the checkpoint
        Phone.key(DOWN);
        assertAt(level, 2, 6);
        assertEquals(GameCanvas.MAP, GameCanvas.state);
    }

    @Test
    public void fireOnATilePlaysItsLevelWithTheTilesSectionsAndDrops() throws IOException {
        GameLevel level = Bricks.toMap();
        Phone.key(UP);
        Phone.key(FIRE);
        // the tile's slide-out takes 400 ms, then its level loads
        Phone.frames(8, 40);
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        // 3 more frames bring it to 440 ms, past the slide-out.
        Phone.frames(3, 40);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        Bricks.untilLoaded();

        // the second level, with the tile's sections 0, 1 and 2 of its five: small, big and wide
        // bricks, and not the objects of section 3
        assertEquals(GameConstants.stringIds[1], level.getTileRow()[2]);
        assertArrayEquals(new int[] {0, 1, 2}, level.getItemRow());
        StageLoader loader = Bricks.loader();
        assertEquals(3, loader.getActiveCount());
        // Per section, the brick size is 0 small, 1 wide, 2 big: section 1 is big and section 2 is
        // wide.
        assertEquals(0, loader.getLayerId(0));
        assertEquals(2, loader.getLayerId(1));
        assertEquals(1, loader.getLayerId(2));
        assertEquals(0, loader.getSpriteDefs().length);
        // the chance of power-up i per hit (per mille) is the header's int i, but 4 from int 9
        // and 10 on from the int after (int 10 is unused)
        DataInputStream in = Bricks.data(GameConstants.stringIds[1]);
        int[] ints = new int[21];
        for (int i = 0; i < 21; i++) {
            ints[i] = in.readInt();
        }
        // Loader index 4 comes from int 9, indices 5 to 9 from ints 4 to 8, and 10 on from 11 on;
        // int 10 is never used.
        int[] from = {0, 1, 2, 3, 9, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        for (int i = 0; i < 20; i++) {
            assertEquals("power-up " + i, ints[from[i]], loader.getHeaderValues()[i]);
        }
        // Int 9 is nonzero, so its move to index 4 is really checked.
        assertTrue(ints[9] > 0);
    }

    private static void assertAt(GameLevel level, int col, int row) {
        assertEquals(col + "," + row, level.playerCol + "," + level.playerRow);
    }
}
