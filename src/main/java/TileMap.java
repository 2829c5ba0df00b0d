public class TileMap {
    private int cols;
    private int rows;
    private int layerId;
    private Tile[] tiles;
    private final int tileWidth;
    private final int tileHeight;

    /**
     * Chunk layout: cols, rows, layer id as big-endian ints, then a set count byte, that many set
     * ids, then one signed code byte per cell in row order.
     */
    public TileMap(int id, ChunkSource source, SpriteBank bank) {
        int i0;
        byte[] data = source.read(id);
        int pos = 0;

        // three big-endian ints: columns, rows, layer id
        cols = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF)
                << 8 | data[pos++] & 0xFF;
        rows = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF)
                << 8 | data[pos++] & 0xFF;
        layerId = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF)
                << 8 | data[pos++] & 0xFF;
        int setCount = data[pos++] & 0xFF;
        TileSet[] sets = new TileSet[setCount];

        for (i0 = 0; i0 < setCount; i0++) {
            sets[i0] = bank.getGroup(data[pos++] & 0xFF);
        }
        // Tile size comes from the first set only, so the chunk needs at least one set or this
        // throws.
        tileWidth = sets[0].getTileWidth();
        tileHeight = sets[0].getTileHeight();
        tiles = new Tile[cols * rows];
        for (i0 = 0; i0 < tiles.length; i0++) {
            int code = data[pos++];

            // -1 marks an empty cell; other codes index across the tile sets in order
            if (code != -1) {
                TileSet set;
                int k = -1;
                int count;

                // Subtracts each set's count in turn to find the owning set, e.g. counts 10 and 8
                // put code 13 in set two as tile 3. A code past the total overruns sets and
                // throws.
                do {
                    k++;
                    set = sets[k];
                    count = set.getTileCount();
                    code -= count;
                } while (code >= 0);
                // Adding count back gives the index inside the chosen set.
                Tile tile = set.getTile(code + count);
                tile.load(source);
                tiles[i0] = tile;
            }
        }
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    public int getLayerId() {
        return layerId;
    }

    public Tile[] getTiles() {
        return tiles;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }
}
