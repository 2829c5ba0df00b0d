/**
 * Record from a byte stream: two raw bytes, a level byte, a count byte, then that many big-endian
 * ints.
 */
public class SpawnData {

	private byte[] data;
	private byte level;
	private int[] entries;

	public SpawnData(final byte[] data, final int[] pc) {

		int p = pc[0];
		this.data = new byte[] { data[p++], data[p++] };
		level = data[p++];
		// The count byte is unsigned, 0 to 255.
		entries = new int[data[p++] & 0xff];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = ((data[p++] << 24) | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff));
		}
		// Writes back the position after this record so the caller's next read starts there.
		pc[0] = p;
	}

	public byte[] getData() {

		return data;
	}

	public byte getLevel() {

		return level;
	}

	public int[] getEntries() {

		return entries;
	}
}
