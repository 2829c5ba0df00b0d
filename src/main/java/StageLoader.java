/**
 * Builds a level's layer and object tables from packed resources in a fixed sequence of steps.
 * loadStage must be called with stages 0 to 6 in order: stages 0 to 3 open a reader, a SpriteBank,
 * a ChunkHeader and a Header2 and then drop the reader and decoder; stage 4 picks the active
 * layers; stage 5 builds per-layer cell tables, per-kind object lists and remapped spawn points;
 * and stage 6 copies twenty header values. Layer tables are indexed by slot, the position of a
 * layer among the active layers that are not type 4. release drops the per-cell tables and level
 * data but keeps the object lists and header values.
 */
public class StageLoader {
    private ChunkHeader levelData;
    private Header2 assetLoader;
    private int[][] layerInfo;
    private int[][][] tileCells;
    private int[][] cellTypes;
    private int[][] cellFlags;
    private ChunkSource reader;
    private SpriteBank decoder;
    private boolean[] activeMask;
    private GameLevel dataSource;
    private int activeCount;
    private int pixelWidth;
    private int pixelHeight;
    private int cellWidth;
    private int cellHeight;
    private int[] header;
    private ByteSlice[] spriteDefs;
    private ShortHeader[] tileSets;
    private Item[] paletteSets;
    private AnimationData[] triggerSets;
    private PacketHeader[] spawnPoints;
    private boolean[] spawnFlags;
    private int skippedCount;
    private int eventCount;

    public StageLoader(GameLevel level) {
        dataSource = level;
        // Sized for the twenty values copied in stage 6.
        header = new int[20];
    }

    /**
     * Stages 7 to 9 change nothing in loadStage except republishing eventCount.
     */
    public int getSlotCount() {
        return 10;
    }

    public void loadStage(int stage) {
        if (stage == 0) {
            reader = new ResourceSource();
        } else if (stage == 1) {
            decoder = new SpriteBank(1900928, reader);
        } else if (stage == 2) {
            // Uses entry 2 of the level's tile row and needs the reader and decoder from stages 0
            // and 1.
            levelData = new ChunkHeader((dataSource.getTileRow())[2], reader,
                    decoder);
        } else if (stage == 3) {
            assetLoader = new Header2(1900565, reader);
            // After this, stages 1 and 2 would receive null unless stage 0 runs again.
            reader = null;
            decoder = null;

        } else if (stage == 4) {
            applyMask();
        } else if (stage == 5) {
            // All three depend on activeMask and activeCount from stage 4, and buildLayerArrays
            // resets eventCount before buildCellTypes adds to it.
            buildLayerArrays();
            buildObjectLists();
            adjustTriggers();
        } else if (stage == 6) {
            copyHeaderInfo();
        }

        // Runs on every stage, so lastEventCount holds eventCount as of the last stage run.
        GameScreen.lastEventCount = eventCount;
    }

    private void applyMask() {
        int mode = (dataSource.getTileRow())[0];
        int[] items = dataSource.getItemRow();
        Layer[] layers = levelData.getSections();

        activeMask = new boolean[layers.length];

        // A null item row activates every layer. Otherwise only the listed indices are activated,
        // so duplicates change nothing and an index outside the layer range throws
        // ArrayIndexOutOfBoundsException.
        if (items == null) {
            for (int idx = 0; idx < activeMask.length; idx++) {
                activeMask[idx] = true;
            }
        } else {
            for (int idx = 0; idx < items.length; idx++) {
                activeMask[items[idx]] = true;
            }
        }

        activeCount = 0;

        for (int idx = 0; idx < activeMask.length; idx++) {
            // Type 4 layers feed buildObjectLists instead of taking a slot, so they are not
            // counted.
            if (activeMask[idx] && layers[idx].getType() != 4) {
                activeCount++;
            }
        }

        // In modes 4 and 7 type 3 layers are turned off. The count drops for each type 3 layer
        // that was active.
        if (mode == 4 || mode == 7) {
            // For layers of types 2, 3, 4, 1, all active in mode 4, the count is 3 after the pass
            // above and 2 after this one.
            for (int idx = 0; idx < activeMask.length; idx++) {
                if (activeMask[idx] && layers[idx].getType() == 3) {
                    activeMask[idx] = false;
                    activeCount--;
                }
            }
        }
    }

    private void buildLayerArrays() {
        layerInfo = new int[activeCount][2];
        tileCells = new int[activeCount][][];
        cellTypes = new int[activeCount][];
        skippedCount = 0;
        eventCount = 0;

        Layer[] layers = levelData.getSections();
        // slot advances once per active layer that is not type 4, the same rule activeCount uses,
        // so it ends at activeCount.
        int slot = 0;

        for (int idx = 0; idx < layers.length; idx++) {
            if (!activeMask[idx]) {
                continue;
            }

            Layer layer = layers[idx];
            if (layer.getType() == 4) {
                continue;
            }

            if (layer.getType() == 2) {
                TileGridLayer grid = layer.getTileGridLayer();
                layerInfo[slot][0] = 2;
                layerInfo[slot][1] = grid.getLayerId();
                buildTileLayer(slot, grid.getTiles(), grid.getWidth(),
                        grid.getHeight());
                buildCellTypes(slot, grid.getTiles());

                // Sizes come from the last type 2, 1 or 0 layer met; type 3 never sets them.
                // Stored values are scaled by type: type 2 keeps them as they are, type 1 doubles
                // the height and type 0 doubles both, and the getters halve them again.
                cellWidth = grid.getTileWidth();
                cellHeight = grid.getTileHeight();
                pixelWidth = grid.getWidth() * grid.getTileWidth();
                pixelHeight = grid.getHeight() * grid.getTileHeight();
            } else if (layer.getType() == 3) {
                TileMap2 map2 = layer.getTileMap2();
                layerInfo[slot][0] = 3;
                layerInfo[slot][1] = map2.getLayerId();
                buildTileLayer(slot, map2.getTiles(), map2.getColumns(),
                        map2.getRows());
                buildCellTypes(slot, map2.getTiles());
            } else if (layer.getType() == 1) {
                TileMap map = layer.getTileMap();
                layerInfo[slot][0] = 1;
                layerInfo[slot][1] = map.getLayerId();
                buildTileLayer(slot, map.getTiles(), map.getCols(), map.getRows());
                buildCellTypes(slot, map.getTiles());

                cellWidth = map.getTileWidth();
                cellHeight = map.getTileHeight() << 1;
                pixelWidth = map.getCols() * map.getTileWidth();
                pixelHeight = map.getRows() * map.getTileHeight();
            } else if (layer.getType() == 0) {
                TileLayer tileLayer = layer.getTileLayer();
                layerInfo[slot][0] = 0;
                layerInfo[slot][1] = tileLayer.getLayerId();
                buildTileLayer(slot, tileLayer.getTiles(), tileLayer.getWidth(),
                        tileLayer.getHeight());
                buildCellTypes(slot, tileLayer.getTiles());

                cellWidth = tileLayer.getTileWidth() << 1;
                cellHeight = tileLayer.getTileHeight() << 1;
                pixelWidth = tileLayer.getWidth() * tileLayer.getTileWidth();
                pixelHeight = tileLayer.getHeight() * tileLayer.getTileHeight();
            }

            slot++;
        }
    }

    /**
     * Records (column, row) for each tile that is present, scanning row by row at index
     * row*width+col. buildCellTypes skips the same null or empty tiles in the same order, so while
     * the array holds width*height entries, entry k here and in cellTypes describe one tile.
     */
    private void buildTileLayer(int layer, Tile[] tiles, int width, int height) {
        tileCells[layer] = new int[countValidCells(tiles)][2];
        int cell = 0;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                Tile tile = tiles[row * width + col];

                if (tile == null || tile.getData() == null) {
                    continue;
                }

                tileCells[layer][cell][0] = col;
                tileCells[layer][cell][1] = row;
                cell++;
            }
        }
    }

    /**
     * Counts each variant kind first so every array is allocated at its exact size, then fills
     * them in a second pass with the same filter so the indices never run past the end; kinds
     * outside 0 to 4 are ignored.
     */
    private void buildObjectLists() {
        int spriteDefCount = 0;
        int tileSetCount = 0;
        int paletteSetCount = 0;
        int triggerSetCount = 0;
        int spawnPointCount = 0;
        Layer[] layers = levelData.getSections();

        for (int idx = 0; idx < layers.length; idx++) {
            if (!activeMask[idx]) {
                continue;
            }
            Layer layer = layers[idx];
            if (layer.getType() != 4) {
                continue;
            }

            Variant[] variants = layer.getVariantSet().getVariants();

            for (int vi = 0; vi < variants.length; vi++) {
                int kind = variants[vi].getKind();
                if (kind == 0) {
                    spriteDefCount++;
                } else if (kind == 1) {
                    tileSetCount++;
                } else if (kind == 2) {
                    paletteSetCount++;
                } else if (kind == 3) {
                    triggerSetCount++;
                } else if (kind == 4) {
                    spawnPointCount++;
                }
            }
        }

        spriteDefs = new ByteSlice[spriteDefCount];
        tileSets = new ShortHeader[tileSetCount];
        paletteSets = new Item[paletteSetCount];
        triggerSets = new AnimationData[triggerSetCount];
        spawnPoints = new PacketHeader[spawnPointCount];
        int spriteDefIdx = 0;
        int tileSetIdx = 0;
        int paletteSetIdx = 0;
        int triggerSetIdx = 0;
        int spawnPointIdx = 0;

        for (int idx = 0; idx < layers.length; idx++) {
            if (!activeMask[idx]) {
                continue;
            }
            Layer layer = layers[idx];
            if (layer.getType() != 4) {
                continue;
            }

            Variant[] variants = layer.getVariantSet().getVariants();

            for (int vi = 0; vi < variants.length; vi++) {
                int kind = variants[vi].getKind();
                if (kind == 0) {
                    spriteDefs[spriteDefIdx++] = variants[vi].getByteSlice();
                } else if (kind == 1) {
                    tileSets[tileSetIdx++] = variants[vi].getShortHeader();
                } else if (kind == 2) {
                    paletteSets[paletteSetIdx++] = variants[vi].getItem();
                } else if (kind == 3) {
                    triggerSets[triggerSetIdx++] = variants[vi].getAnimationData();
                } else if (kind == 4) {
                    spawnPoints[spawnPointIdx++] = variants[vi].getPacketHeader();
                }
            }
        }
    }

    // Remaps each spawn point's layer index to its position among the built layers
    private void adjustTriggers() {
        spawnFlags = new boolean[spawnPoints.length];
        Layer[] layers = levelData.getSections();

        for (int idx = 0; idx < spawnPoints.length; idx++) {
            // Here getType holds a layer index. Example: for layers of type 4 (active), type 2
            // (inactive) and type 1 (active), a spawn at 2 has two excluded layers before it and
            // becomes 0, the slot the type 1 layer got.
            byte type = spawnPoints[idx].getType();

            // Spawn points on inactive layers keep their index and a false flag.
            if (activeMask[type]) {
                spawnFlags[idx] = true;

                // The bound reads the original index, since setType only runs after this loop.
                for (int k = 0; k < (spawnPoints[idx]).getType(); k++) {
                    Layer layer = layers[k];
                    if (!activeMask[k] || layer.getType() == 4) type--;
                }
                spawnPoints[idx].setType(type);
            }
        }
    }

    private void copyHeaderInfo() {
        header[0] = levelData.getDropWeight0();
        header[1] = levelData.getDropWeight1();
        header[2] = levelData.getDropWeight2();
        header[3] = levelData.getDropWeight3();
        header[4] = levelData.getDropWeight4();
        header[5] = levelData.getDropWeight5();
        header[6] = levelData.getDropWeight6();
        header[7] = levelData.getDropWeight7();
        header[8] = levelData.getDropWeight8();
        header[9] = levelData.getDropWeight9();
        header[10] = levelData.getDropWeight10();
        header[11] = levelData.getDropWeight11();
        header[12] = levelData.getDropWeight12();
        header[13] = levelData.getDropWeight13();
        header[14] = levelData.getDropWeight14();
        header[15] = levelData.getDropWeight15();
        header[16] = levelData.getDropWeight16();
        header[17] = levelData.getDropWeight17();
        header[18] = levelData.getDropWeight18();
        header[19] = levelData.getDropWeight19();
    }

    private int countValidCells(Tile[] tiles) {
        int count = 0;
        for (int idx = 0; idx < tiles.length; idx++) {
            if (tiles[idx] == null || tiles[idx].getData() == null) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Type 6 becomes 5 and counts as an event in secondaryMode; otherwise it stays 6 and counts as
     * skipped. Type 4 counts as neither, and every other type counts as an event. The counts run
     * across all layers of stage 5: cells 6, 4, 1 give 2 events in secondaryMode, and 1 event plus
     * 1 skip otherwise.
     */
    private void buildCellTypes(int layer, Tile[] tiles) {
        int count = countValidCells(tiles);
        cellTypes[layer] = new int[count];
        int k = 0;

        for (int idx = 0; idx < tiles.length; idx++) {
            Tile tile = tiles[idx];

            if (tile == null || tile.getData() == null) {
                continue;
            }
            int type = tile.getCellType();
            if (type == 6) {
                if (dataSource.secondaryMode) {
                    type = 5;
                    eventCount++;
                } else {
                    skippedCount++;
                }
            } else if (type != 4) {
                eventCount++;
            }
            cellTypes[layer][k] = type;
            k++;
        }
    }

    public int[] getCellTypes(int i) {
        return cellTypes[i];
    }

    public int[] getCellFlags(int i) {
        return null;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getLayerId(int i) {
        return layerInfo[i][1];
    }

    /**
     * If the last sized layer is type 0 with 16 by 16 tiles, cellWidth is 32, so getCellWidth(0)
     * is 16 and any other argument gives 32.
     */
    public int getCellWidth(int i) {
        if (i == 0) {
            return cellWidth >> 1;
        }

        return cellWidth;
    }

    /**
     * Only an argument of 2 gets the stored height: with a stored 32, getCellHeight(2) is 32 and
     * any other argument gives 16.
     */
    public int getCellHeight(int i) {
        if (i == 2) {
            return cellHeight;
        }

        return cellHeight >> 1;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public int[][] getTileGrid(int i) {
        return tileCells[i];
    }

    public int[] getHeaderValues() {
        return header;
    }

    public ByteSlice[] getSpriteDefs() {
        return spriteDefs;
    }

    public ShortHeader[] getTileSets() {
        return tileSets;
    }

    public Item[] getPaletteSets() {
        return paletteSets;
    }

    public AnimationData[] getTriggerSets() {
        return triggerSets;
    }

    public PacketHeader[] getSpawnPoints() {
        return spawnPoints;
    }

    public boolean[] getSpawnFlags() {
        return spawnFlags;
    }

    public int getCellCount(int i) {
        return cellTypes[i].length;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getEventCount() {
        return eventCount;
    }

    /**
     * After this, getCellTypes, getTileGrid, getLayerId and getCellCount throw
     * NullPointerException; the object lists, spawn flags, header values and sizes stay readable.
     */
    public void release() {
        tileCells = (int[][][])null;
        layerInfo = (int[][])null;
        cellTypes = (int[][])null;
        cellFlags = (int[][])null;
        activeMask = (boolean[])null;
        assetLoader = null;
        levelData = null;
    }
}
