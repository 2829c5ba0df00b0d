/**
 * Level chunk: twenty-one 32-bit fields, the power-up drop weights and one unused, followed by a
 * list of sections.
 */
public class ChunkHeader {
  /**
   * Each drop-weight field holds a signed big-endian 32-bit value, and the fields are declared in
   * the order the constructor reads them, four bytes apart: dropWeight0 at byte 0, dropWeight1 at
   * 4, and so on.
   */
  private int dropWeight0;
  private int dropWeight1;
  private int dropWeight2;
  private int dropWeight3;

  private int dropWeight5;
  private int dropWeight6;

  private int dropWeight7;
  private int dropWeight8;
  private int dropWeight9;

  /**
   * Read tenth, at byte offset 36, after dropWeight9 at 32, so its number does not match its
   * position in the stream.
   */
  private int dropWeight4;
  private int unused;
  /**
   * dropWeight10 to dropWeight19 sit at offsets 44 to 80, and the last one ends at byte 84, where
   * the section count begins.
   */
  private int dropWeight10;
  private int dropWeight11;

  private int dropWeight12;
  private int dropWeight13;
  private int dropWeight14;
  private int dropWeight15;

  private int dropWeight16;
  private int dropWeight17;
  private int dropWeight18;
  private int dropWeight19;

  /**
   * Holds one entry per section listed after the 84 header bytes; an entry is null when its type
   * byte is outside 0 to 5.
   */
  private final Layer[] sections;

  // Read generic chunk header
  public ChunkHeader(int index, ChunkSource source, SpriteBank bank) {
    // The whole chunk is fetched at once and every read below indexes it through pos, so a chunk
    // shorter than 85 + 5 × section count bytes throws ArrayIndexOutOfBoundsException.
    final byte[] bytes = source.read(index);
    int pos = 0;

    // Java evaluates the operands left to right, so the four pos++ reads take consecutive bytes.
    // The top byte is left unmasked because its sign bits are shifted out, while the lower three
    // are masked with 0xFF so their sign extension cannot set higher bits; bytes 00 00 01 FF give
    // 511, but an unmasked last byte (-1) would give -1.
    dropWeight0 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight1 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight2 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight3 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    dropWeight5 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight6 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    dropWeight7 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight8 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight9 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    dropWeight4 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    unused = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight10 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight11 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    dropWeight12 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight13 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight14 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight15 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    dropWeight16 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight17 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight18 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    dropWeight19 = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    // The count is one unsigned byte, so a chunk lists 0 to 255 sections; with 0 the loop is
    // skipped and the array is empty.
    sections = new Layer[bytes[pos++] & 0xFF];
    for (int layer = 0; layer < sections.length; layer++) {
      // Load section index and type
      final int sectionIndex = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
      final int sectionType = bytes[pos++] & 0xFF;

      // Load section
      sections[layer] = createSection(sectionIndex, sectionType, source, bank);
    }
  }

  public int getDropWeight0() {
    return dropWeight0;
  }

  public int getDropWeight1() {
    return dropWeight1;
  }

  public int getDropWeight2() {
    return dropWeight2;
  }

  public int getDropWeight3() {
    return dropWeight3;
  }

  public int getDropWeight5() {
    return dropWeight5;
  }

  public int getDropWeight6() {
    return dropWeight6;
  }

  public int getDropWeight7() {
    return dropWeight7;
  }

  public int getDropWeight8() {
    return dropWeight8;
  }

  public int getDropWeight9() {
    return dropWeight9;
  }

  public int getDropWeight4() {
    return dropWeight4;
  }

  public int getDropWeight10() {
    return dropWeight10;
  }

  public int getDropWeight11() {
    return dropWeight11;
  }

  public int getDropWeight12() {
    return dropWeight12;
  }

  public int getDropWeight13() {
    return dropWeight13;
  }

  public int getDropWeight14() {
    return dropWeight14;
  }

  public int getDropWeight15() {
    return dropWeight15;
  }

  public int getDropWeight16() {
    return dropWeight16;
  }

  public int getDropWeight17() {
    return dropWeight17;
  }

  public int getDropWeight18() {
    return dropWeight18;
  }

  public int getDropWeight19() {
    return dropWeight19;
  }

  /**
   * Maps the type byte to a Layer around one of six section kinds; types 4 and 5 are built without
   * the sprite bank, and any other type returns null rather than throwing.
   */
  public static Layer createSection(int index, int type, ChunkSource source, SpriteBank bank) {
    switch (type) {
      case 0:
        return new Layer(new TileLayer(index, source, bank));
      case 1:
        return new Layer(new TileMap(index, source, bank));
      case 2:
        return new Layer(new TileGridLayer(index, source, bank));
      case 3:
        return new Layer(new TileMap2(index, source, bank));
      case 4:
        return new Layer(new ObjectLayer(index, source));
      case 5:
        return new Layer(new BlankSection(index, source));
      default:
        return null;
    }
  }

  /**
   * Returns the internal array itself, so this header sees any change a caller makes to its
   * entries.
   */
  public Layer[] getSections() {
    return sections;
  }
}
