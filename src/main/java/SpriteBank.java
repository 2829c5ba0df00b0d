/**
 * Parses a chunk into tile groups, each read as count, width and height bytes followed by
 * four-byte big-endian tile ids; getGroup hands them out by index to callers such as TileMap2.
 */
public class SpriteBank
{
	private final TileSet[] groups;
	
	/**
	 * Loads all tiles in a spriteset chunk.
	 */
	public SpriteBank(int id, ChunkSource source)
	{
		byte[] data = source.read(id);
		
		int index = 0;
		
		int total = data[index++] & 0xFF;
		
		groups = new TileSet[total];
		
		for (int i = 0; i < total; ++i)
		{
			int tileCount = data[index++] & 0xFF;
			int tileWidth = data[index++] & 0xFF;
			int tileHeight = data[index++] & 0xFF;
			
			Tile[] tiles = new Tile[tileCount];
			
			for (int t = 0; t < tileCount; ++t)
			{
				int tile = (data[index++] << 24) | ((data[index++] & 0xFF) << 16) | ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
				
				// An id of -1 leaves a null slot in the group's tile array.
				if (tile == -1) continue;
				
				tiles[t] = new Tile(tile);
			}
			
			groups[i] = new TileSet(tiles, tileWidth, tileHeight);
		}
	}
	
	public TileSet getGroup(int index)
	{
		return groups[index];
	}
}
