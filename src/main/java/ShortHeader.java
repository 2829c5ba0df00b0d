/**
 * Reads two prefix bytes and then two signed big-endian 16-bit values starting at offset[0], and
 * stores the advanced position, six bytes on, back into offset[0].
 */
public class ShortHeader {
  private byte[] prefix;
  private short first;
  private short second;

  public ShortHeader(byte[] data, int[] offset) {
    int cursor = offset[0];
    prefix = new byte[] {data[cursor++], data[cursor++]};
    first = (short) ((data[cursor++] << 8) | (data[cursor++] & 0xFF));
    second = (short) ((data[cursor++] << 8) | (data[cursor++] & 0xFF));
    offset[0] = cursor;
  }

  public byte[] getPrefix() {
    return prefix;
  }

  public short getFirst() {
    return first;
  }

  public short getSecond() {
    return second;
  }
}
