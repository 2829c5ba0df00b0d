/**
 * Keeps a tile array with one width and height for the whole set; grid layers use getTileCount to
 * split a flat palette index across sets, then call getTile.
 */
public class TileSet {

	private final Tile[] tiles;

	private final int tileWidth;
	private final int tileHeight;

	public TileSet(final Tile[] tiles, final int tileWidth, final int tileHeight) {

		this.tiles = tiles;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public int getTileWidth() {

		return tileWidth;
	}

	public int getTileHeight() {

		return tileHeight;
	}

	public int getTileCount() {

		return tiles.length;
	}

	public Tile getTile(final int index) {

		return tiles[index];
	}
}
