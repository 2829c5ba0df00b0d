/**
 * Builds a tile grid from a chunk: big-endian column, row and layer-id ints, a list of SpriteBank
 * group indices, then one signed byte per cell, which is mapped to a Tile across those groups and
 * loaded from the same ChunkSource.
 */
public class TileMap2
{
	private int width;
	private int height;
	private int layerId;
	private Tile[] tiles;
	
	private final int tileWidth;
	private final int tileHeight;
	
	/**
	 * Loads a tilemap chunk.
	 */
	public TileMap2(int chunk, ChunkSource reader, SpriteBank bank)
	{
		byte[] data = reader.read(chunk);
		
		int index = 0;
		
		width = (data[index++] << 24) | ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
		
		height = (data[index++] << 24) | ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
		
		layerId = (data[index++] << 24) | ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
		
		TileSet[] tileSetList = new TileSet[data[index++] & 0xFF];
		
		for (int i = 0; i < tileSetList.length; ++i)
		{
			tileSetList[i] = bank.getGroup(data[index++] & 0xFF);
		}
		
		this.tileWidth = tileSetList[0].getTileWidth();
		this.tileHeight = tileSetList[0].getTileHeight();
		
		this.tiles = new Tile[width * height];
		
		for (int i = 0; i < this.tiles.length; ++i)
		{
			// A signed byte of -1 marks an empty cell, left null.
			int id = data[index++];
			
			if (id == -1) continue;
			
			int tileset = -1;
			TileSet set;
			int count;
			
			// walk the tilesets until the id falls inside one
			do
			{
				set = tileSetList[++tileset];
				count = set.getTileCount();
				
			} while ((id -= count) >= 0);
			
			// With groups of 4 and 6 tiles, id 5 drops to 1 after the first group and to -5 in the
			// second, so -5 + 6 picks index 1 of the second group.
			Tile tile = set.getTile(id + count);
			this.tiles[i] = tile;
			
			tile.load(reader);
		}
	}

	public int getColumns()
	{
		return width;
	}

	public int getRows()
	{
		return height;
	}

	public int getLayerId()
	{
		return layerId;
	}

	public Tile[] getTiles()
	{
		return tiles;
	}
}
