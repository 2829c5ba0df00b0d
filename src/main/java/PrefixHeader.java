/**
 * Reads two prefix bytes and one node count byte, then moves the shared offset past them.
 */
public class PrefixHeader {
  private byte[] prefix;
  private byte nodeCount;

  /**
   * The offset is a one-element array so the caller sees the advanced position.
   */
  public PrefixHeader(byte[] data, int[] offset) {
    int cursor = offset[0];
    prefix = new byte[] {data[cursor++], data[cursor++]};
    nodeCount = data[cursor++];
    offset[0] = cursor;
  }

  public byte[] getPrefix() {
    return prefix;
  }

  public byte getNodeCount() {
    return nodeCount;
  }
}
