/**
 * Repelling twin of ShortHeader (object kind 2): the same two position bytes and two signed
 * big-endian 16-bit values.
 */
public class Item extends ShortHeader {
  public Item(byte[] data, int[] offset) {
    // Nothing is read beyond ShortHeader's fields.
    super(data, offset);
  }
}
