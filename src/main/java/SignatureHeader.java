/**
 * Reads one signed big-endian 32-bit value at offset[0] and advances offset[0] by four.
 */
public class SignatureHeader {
  private int signature;

  public SignatureHeader(byte[] data, int[] offset) {
    int cursor = offset[0];
    signature = (data[cursor++] << 24) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
    offset[0] = cursor;
  }
}
