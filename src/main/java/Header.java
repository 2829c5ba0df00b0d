/**
 * Reads one record at len[0] and writes the position after it back to len[0], so records can be
 * read in sequence.
 */
public class Header {
    private byte[] header;
    private byte level;
    private int[] values;

    public Header(byte[] data, int[] len) {
        int pos = len[0];
        // Two raw lead bytes, then a level byte and a value count.
        header = new byte[]{data[pos++], data[pos++]};
        level = data[pos++];
        // The count byte is unsigned, 0 to 255.
        values = new int[data[pos++] & 0xFF];

        for (int i0 = 0; i0 < values.length; i0++) {
            values[i0] = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF)
                    << 8 | data[pos++] & 0xFF;
        }
        len[0] = pos;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte getLevel() {
        return level;
    }

    public int[] getValues() {
        return values;
    }
}
