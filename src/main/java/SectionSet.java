/**
 * Reads a section table: one bonus level byte, one unsigned count byte, then per entry a 4-byte
 * big-endian offset and a type byte.
 */
public class SectionSet {

	private byte bonusLevel;
	private final Layer[] sections;

	public SectionSet(final int offset, final ChunkSource source, final SpriteBank bank) {

		final byte[] data = source.read(offset);
		int p = 0;
		// read bonus level
		bonusLevel = data[p++];

		// read # entries
		sections = new Layer[data[p++] & 0xff];
		for (int i = 0; i < sections.length; i++) {
			// The first byte is not masked, so its sign carries into bit 31; 0x80 0 0 0 gives a
			// negative offset.
			final int soff = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
			final int sid = (data[p++] & 0xff);
			sections[i] = createSection(soff, sid, source, bank);
		}
	}

	public byte getBonusLevel() {

		return bonusLevel;
	}

	/**
	 * Maps a type byte 0 to 5 to its section class; any other id yields null, which ends up in the
	 * sections array.
	 */
	public static Layer createSection(final int offset, final int id, final ChunkSource source, final SpriteBank bank) {

		switch (id) {
		case 0:
			return new Layer(new TileLayer(offset, source, bank));
		case 1:
			return new Layer(new TileMap(offset, source, bank));
		case 2:
			return new Layer(new TileGridLayer(offset, source, bank));
		case 3:
			return new Layer(new TileMap2(offset, source, bank));
		case 4:
			return new Layer(new ObjectLayer(offset, source));
		case 5:
			return new Layer(new BlankSection(offset, source));
		}
		return null;
	}

	public Layer[] getSections() {

		return sections;
	}
}
