/**
 * World map read from one chunk: width, height, tile width and tile height as signed big-endian
 * ints, an unsigned-low 16-bit count, then a type byte and a record per entry.
 */
public class BlankSection {

	private final int width;
	private final int height;
	private final int tileWidth;
	private final int tileHeight;

	private TypedValue[] entries;

	public BlankSection(final int offset, final ChunkSource source) {

		final byte[] data = source.read(offset);
		int p = 0;

		// Four big-endian bytes each; only the top byte keeps its sign.
		width = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		height = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		tileWidth = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		tileHeight = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));

		entries = new TypedValue[(data[p++] << 8) | (data[p++] & 0xff)];
		for (int i = 0; i < entries.length; i++) {
			final int did = data[p++] & 0xff;
			// A one-element array, so the entry readers can move the shared position; p takes it
			// back after each entry.
			final int[] pc = new int[] { p };
			entries[i] = createEntry(did, data, pc);
			p = pc[0];
		}
	}

	/**
	 * Type ids 0 to 4 only; any other id returns null without reading bytes, as in ObjectLayer.
	 */
	private static TypedValue createEntry(final int id, final byte[] data, final int[] pc) {

		switch (id) {
		case 0:
			return new TypedValue(new SpawnData(data, pc));
		case 1:
			return new TypedValue(new Header(data, pc));
		case 2:
			return new TypedValue(new FrameInfo(data, pc));
		case 3:
			return new TypedValue(new PrefixHeader(data, pc));
		case 4:
			return new TypedValue(new FrameInfoExt(data, pc));
		}
		// Callers of getEntries must allow for null entries.
		return null;
	}

	public int getWidth() {

		return width;
	}

	public int getHeight() {

		return height;
	}

	public int getTileWidth() {

		return tileWidth;
	}

	public int getTileHeight() {

		return tileHeight;
	}

	public TypedValue[] getEntries() {

		return entries;
	}
}
