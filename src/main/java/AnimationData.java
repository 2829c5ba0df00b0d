/**
 * Parses one record at cursor[0]: two raw bytes, a 16-bit offset, a count byte and that many
 * SignatureHeader records, then leaves cursor[0] just past the last one.
 */
public class AnimationData {
    private byte[] headerBytes;
    private short offset;
    private SignatureHeader[] entries;

    public AnimationData(byte[] data, int[] cursor) {
        int p = cursor[0];

        headerBytes = new byte[] { data[p++], data[p++]};

        // The high byte comes first, so bytes 1 and 2 give 258.
        offset = ((short) (data[p++] << 8 | data[p++] & 255));

        // The count byte is unsigned, 0 to 255.
        entries = new SignatureHeader[data[p++] & 255];

        for (int k = 0; k < entries.length; k++) {
            int[] subCursor = new int[] { p};
            entries[k] = new SignatureHeader(data, subCursor);
            p = subCursor[0];
        }
        cursor[0] = p;
    }
}
