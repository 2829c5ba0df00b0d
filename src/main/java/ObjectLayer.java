/**
 * Parses one chunk into tagged objects: four signed big-endian ints, a two-byte count, then per
 * object a type byte and that type's record. A one-element int array carries the cursor into each
 * record constructor, which advances it, so records must be read in order.
 */
public class ObjectLayer {

	private int minX;
	private int minY;

	private Variant[] objects;

	private final int maxX;
	private final int maxY;

	public ObjectLayer(final int offset, final ChunkSource source) {

		final byte[] data = source.read(offset);
		int p = 0;

		minX = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		minY = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		maxX = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		maxY = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));

		objects = new Variant[(data[p++] << 8) | (data[p++] & 0xff)];
		for (int i = 0; i < objects.length; i++) {
			final int did = data[p++] & 0xff;
			final int[] pc = new int[] { p };
			objects[i] = createObject(did, data, pc);
			p = pc[0];
		}
	}

	/**
	 * Type bytes 0 to 4 pick the record class; any other byte leaves a null slot and the cursor
	 * does not move past that record.
	 */
	private static Variant createObject(final int id, final byte[] data, final int[] pc) {

		switch (id) {
		case 0:
			return new Variant(new ByteSlice(data, pc));
		case 1:
			return new Variant(new ShortHeader(data, pc));
		case 2:
			return new Variant(new Item(data, pc));
		case 3:
			return new Variant(new AnimationData(data, pc));
		case 4:
			return new Variant(new PacketHeader(data, pc));
		}
		return null;
	}

	public Variant[] getVariants() {

		return objects;
	}
}
