public class Header2 {
   private int value;

   public Header2(int id, ChunkSource source) {
      byte[] bytes = source.read(id);
      byte first = 0;
      int pos = first + 1;
      // big-endian 32-bit value at the start of the chunk
      this.value = bytes[first] << 24 | (bytes[pos++] & 255) << 16 | (bytes[pos++] & 255) << 8 | bytes[pos++] & 255;
   }
}
