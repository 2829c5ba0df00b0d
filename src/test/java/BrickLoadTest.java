import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The brick-breaker's data, loaded as the program loads it: a new story's tutorial through
 * GameScreen's StageLoader, and a world map through GameLevel, each checked against its bytes;
 * and a map's and a level's chunks handed other bytes through the sources they are read from.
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
        // Index 0 holds the kind (7) and index 2 the level chunk.
        assertArrayEquals(new int[] {7, 0, 1900749, 0, 0}, Bricks.level().getTileRow());
        StageLoader loader = Bricks.loader();

        // the tile bank: per group, a tile size and the tiles' chunks, whose first byte is a cell type
        int[][] bank = bank();
        // the level: 21 ints of drop weights, none in the tutorial, then its sections
        DataInputStream in = Bricks.data(1900749);
        // 21 ints of 4 bytes give 84 bytes.
        in.skipBytes(21 * 4);
        // The loader keeps 20 of the 21 ints, all zero here.
        assertArrayEquals(new int[20], loader.getHeaderValues());
        int sections = in.read();
        assertEquals(2, sections);
        assertEquals(sections, loader.getActiveCount());
        int bricks = 0;
        for (int s = 0; s < sections; s++) {
            int id = in.readInt();
            // Each table entry is an int chunk id followed by a type byte, 5 bytes in all.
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
                    // readByte is signed, so 0xFF reads as -1 and any byte from 0x80 up counts as
                    // empty.
                    int tile = section.readByte();
                    if (tile >= 0) {
                        // The grid lists only filled cells, row by row, each as {col, row}.
                        assertArrayEquals(new int[] {col, row}, grid[n]);
                        // Tile indices start at group[2], after the width and height.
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
                // Tiles are indexed [row][col]; '.' stands for kind 0 and a digit for its own
                // value.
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

    @Test
    public void aMapsEntriesAndALevelsObjectsHoldMoreThan127Values() throws IOException {
        // world 1's map as two entries of level 0: the start (kind 0) listing its five layers over
        // 128 ints, the tile above it (kind 1) over 200; an entry is its kind, its cell, its level
        // and its count of ints
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        // Width 5, height 7, two ints of 32, then a 16-bit entry count of 2.
        map.writeInt(5); map.writeInt(7); map.writeInt(32); map.writeInt(32); map.writeShort(2);
        for (int kind = 0; kind < 2; kind++) {
            // Entry bytes are kind, column 2, row 6 - kind, level 0 and count. Counts of 128 and
            // 200 lie past the signed byte range, so the count is read as unsigned.
            map.write(new byte[] {(byte) kind, 2, (byte) (6 - kind), 0, (byte) (128 + 72 * kind)});
            // i % 5 cycles through layers 0 to 4.
            for (int i = 0; i < 128 + 72 * kind; i++) map.writeInt(i % 5);
        }
        GameLevel level = Bricks.level();
        level.initDefaults();
        level.tutorialMode = false;
        level.onBonusScreen = false;
        Arrays.fill(Bricks.canvas().unlocked, true);
        Bricks.canvas().start(GameCanvas.STORY);
        // the map's load event 3 makes the source of its chunks, which event 5 reads
        Bricks.until(() -> (Integer) Phone.get(Bricks.canvas(), "loadStep") > 3, 10);
        Phone.set(level, "pendingBuffer", source(1900919, bytes));
        Bricks.untilLoaded();
        assertEquals(128, level.getItemRow().length);
        // tileData[5][2] is row 5, column 2: the tile above the start.
        assertEquals(200, ((int[][][]) Phone.get(level, "tileData"))[5][2].length);

        // the start's level plays its objects (section 3, chunk 1900570): there one entry of kind
        // 3, two bytes, a 16-bit value and a count of 130 ints
        bytes = new ByteArrayOutputStream();
        DataOutputStream objects = new DataOutputStream(bytes);
        objects.write(new byte[16]);
        objects.writeShort(1);
        // Kind 3, two bytes, the 16-bit value 0, then a count byte of 130 (0x82), read as
        // unsigned.
        objects.write(new byte[] {3, 0, 0, 0, 0, (byte) 130});
        objects.write(new byte[130 * 4]);
        Phone.key(Bricks.FIRE);
        // load step 20 is the level's stage 0, which makes the source of its chunks for stage 2
        Bricks.until(() -> GameCanvas.state == GameCanvas.PLAY
                && (Integer) Phone.get(Bricks.canvas(), "loadStep") > 20, 40);
        // Swapped after step 20 makes the reader, so stage 2 reads these bytes.
        Phone.set(Bricks.loader(), "reader", source(1900570, bytes));
        Bricks.untilLoaded();
        assertEquals(130, ((Object[]) Phone.get(Bricks.loader().getTriggerSets()[0], "entries")).length);
    }

    @Test
    public void aTimedLevelLeavesOutOnlyItsListedLayersOfType3() {
        GameLevel level = Bricks.toMap();
        // tile (2, 5) plays layers 0 to 2 of its level, whose layer 4 is of type 3; made a timed
        // level (4), it still builds its three listed layers
        level.tiles[5][2][0] = 4;
        Bricks.enter(2, 5);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertEquals(3, Bricks.loader().getActiveCount());
    }

    /** The game's resources, with the bytes written to out standing for the chunk id. */
    private static ChunkSource source(int id, ByteArrayOutputStream out) {
        byte[] bytes = out.toByteArray();
        // Only the one chunk id gets the written bytes; every other id still reads from the game's
        // resources.
        return chunk -> chunk == id ? bytes : Resources.readBytes(chunk);
    }

    /** The tile bank's groups: tile width, tile height, then the tiles' chunk ids. */
    private static int[][] bank() throws IOException {
        DataInputStream in = Bricks.data(1900928);
        // Group count byte; then, per group, a tile count, width and height byte, and one int per
        // tile.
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
