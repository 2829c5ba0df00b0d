/**
 * Tile grid from one chunk: width, height, layer id as signed big-endian ints, a palette of tile
 * sets, then one byte per cell.
 */
public class TileLayer {

	private int width;
	private int height;
	private int layerId;
	private Tile[] tiles;

	private final int tileWidth;
	private final int tileHeight;

	public TileLayer(final int offset, final ChunkSource source, final SpriteBank bank) {

		// get info from offset
		final byte[] data = source.read(offset);
		int p = 0;

		width = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		height = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		layerId = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));

		// read palette
		final TileSet[] tilePal = new TileSet[data[p++] & 0xff];
		for (int i = 0; i < tilePal.length; i++) {
			tilePal[i] = bank.getGroup(data[p++] & 0xff);
		}

		tileWidth = tilePal[0].getTileWidth();
		tileHeight = tilePal[0].getTileHeight();

		// read width * height entries
		tiles = new Tile[width * height];
		for (int i = 0; i < tiles.length; i++) {
			// Cell bytes are signed, so -1 (0xff) marks an empty cell and stays null; other values
			// above 127 come out negative.
			int idx = data[p++];
			if (idx == -1) {
				continue;
			}
			// step through the palette sets until idx falls inside one
			int si = -1;
			int start;
			TileSet group;
			// Subtracts each set's size until idx goes negative; with sets of 4 and 6, idx 7 gives
			// 3, then -3, so tile 3 of the second set. Past the last set it throws.
			do {
				si++;
				group = tilePal[si];
				start = group.getTileCount();
				idx -= start;
			} while (idx >= 0);
			final Tile t = group.getTile(idx + start);
			// Every non-empty cell loads its tile, so a tile shared by several cells is loaded
			// once per use.
			t.load(source);
			tiles[i] = t;
		}
	}

	public int getWidth() {

		return width;
	}

	public int getHeight() {

		return height;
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
