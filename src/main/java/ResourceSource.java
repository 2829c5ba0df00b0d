/**
 * Supplies chunk bytes by index directly from Resources.readBytes.
 */
public class ResourceSource implements ChunkSource {
  public ResourceSource() {
  }

  public byte[] read(int index) {
    return Resources.readBytes(index);
  }
}
