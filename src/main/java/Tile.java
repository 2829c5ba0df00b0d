/**
 * One tile of a sprite bank; its chunk is read by load(), and byte 0 of that chunk is the cell type.
 */
public class Tile {
    private final int id;
    private byte[] data;

    public Tile(int id) {
        this.id = id;
    }

    /**
     * Reads the tile's chunk again on every call; data stays null if the chunk is missing.
     */
    public void load(ChunkSource source) {
        data = source.read(id);
    }

    public byte[] getData() {
        return data;
    }

    public int getCellType() {
        // Throws while data is null or empty. The byte keeps its sign, so 0x80 to 0xFF come back
        // negative.
        return data[0];
    }
}
