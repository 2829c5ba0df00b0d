import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The brick-breaker's data, loaded as the program loads it: a new story's tutorial through
 * GameScreen's StageLoader, and a world map through GameLevel, each checked against its bytes.
 */
public class BrickLoadTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
    }

    @After
    public void leave() {
        Bricks.leave();
    }

    @Test
    public void theTutorialsLayersAndCellsLoadFromItsBytes() throws IOException {
        // a new story plays the tutorial first, as a timed bonus level (7) with all its sections
        Bricks.level().initDefaults();
        Bricks.canvas().start(GameCanvas.STORY);
        Bricks.untilLoaded();
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertArrayEquals(new int[] {7, 0, 1900749, 0, 0}, Bricks.level().getTileRow());
        StageLoader loader = Bricks.loader();

        // the tile bank: per group, a tile size and the tiles' chunks, whose first byte is a cell type
        int[][] bank = bank();
        // the level: 21 ints of drop weights, none in the tutorial, then its sections
        DataInputStream in = Bricks.data(1900749);
        in.skipBytes(21 * 4);
        assertArrayEquals(new int[20], loader.getHeaderValues());
        int sections = in.read();
        assertEquals(2, sections);
        assertEquals(sections, loader.getActiveCount());
        int bricks = 0;
        for (int s = 0; s < sections; s++) {
            int id = in.readInt();
            assertTrue(in.read() <= 2); // a tile section
            // a tile section: its grid size, its brick size (0 small, 1 wide, 2 big), its bank
            // group, then a tile per cell, -1 for none
            DataInputStream section = Bricks.data(id);
            int cols = section.readInt(), rows = section.readInt(), size = section.readInt();
            assertEquals(1, section.read());
            int[] group = bank[section.read()];
            assertEquals(size, loader.getLayerId(s));
            assertEquals(group[0], loader.getCellWidth(size));
            assertEquals(group[1], loader.getCellHeight(size));
            int[][] grid = loader.getTileGrid(s);
            int[] types = loader.getCellTypes(s);
            int n = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int tile = section.readByte();
                    if (tile >= 0) {
                        assertArrayEquals(new int[] {col, row}, grid[n]);
                        assertEquals(Resources.readBytes(group[2 + tile])[0], types[n]);
                        n++;
                    }
                }
            }
            assertEquals(n, types.length);
            bricks += n;
        }
        // every brick counts toward clearing the level; the tutorial has no objects
        assertEquals(bricks, Bricks.screen().room.liveCount);
        assertEquals(0, loader.getSpriteDefs().length + loader.getTileSets().length
                + loader.getPaletteSets().length + loader.getSpawnPoints().length);
    }

    @Test
    public void aWorldMapLoadsItsSizeTilesAndStartFromItsBytes() {
        GameLevel level = Bricks.toMap();
        // world 1 (1900918): levels (1) up from the start at the bottom to the boss (3), a
        // checkpoint (2) with a side level, and a timed level (4) whose short cut (6) climbs to
        // its end (5)
        String[] map = {
            "..3..",
            ".51..",
            ".61..",
            ".61..",
            ".421.",
            "..1..",
            "..1.."};
        assertEquals(5, level.mapWidth);
        assertEquals(7, level.mapHeight);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                char kind = map[row].charAt(col);
                assertEquals("kind at " + col + "," + row, kind == '.' ? 0 : kind - '0', level.tiles[row][col][0]);
            }
        }
        // the first level's entry sets the start; its tile plays the first level with two sections
        assertEquals(2, level.playerCol);
        assertEquals(6, level.playerRow);
        assertArrayEquals(new int[] {1, 0, GameConstants.stringIds[0], 0, 0}, level.getTileRow());
        assertArrayEquals(new int[] {0, 1}, level.getItemRow());
        // the boss has 5 nodes, the checkpoint's level gives bonus 1, the timed level its chunk
        assertEquals(5, level.tiles[0][2][2]);
        assertEquals(1, level.tiles[4][2][4]);
        assertEquals(GameConstants.stringIds[17], level.tiles[4][1][2]);
    }

    /** The tile bank's groups: tile width, tile height, then the tiles' chunk ids. */
    private static int[][] bank() throws IOException {
        DataInputStream in = Bricks.data(1900928);
        int[][] groups = new int[in.read()][];
        for (int g = 0; g < groups.length; g++) {
            groups[g] = new int[2 + in.read()];
            groups[g][0] = in.read();
            groups[g][1] = in.read();
            for (int t = 2; t < groups[g].length; t++) {
                groups[g][t] = in.readInt();
            }
        }
        return groups;
    }
}
