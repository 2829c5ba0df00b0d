/**
 * Fixed header of twenty 32-bit fields followed by a list of sections.
 */
public class ChunkHeader {
  private int width;
  private int height;
  private int offsetX;
  private int offsetY;

  private int pivotX;
  private int pivotY;

  private int scaleX;
  private int scaleY;
  private int rotation;

  private int flags;
  private int frameCount;
  private int opacity;
  private int tint;

  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;

  private int duration;
  private int delay;
  private int speed;
  private int loopCount;

  private final Layer[] sections;

  // Read generic chunk header
  public ChunkHeader(int index, ChunkSource source, SpriteBank bank) {
    final byte[] bytes = source.read(index);
    int pos = 0;

    // Each field is four big-endian bytes; only the top byte keeps its sign, so 0xFF 0xFF 0xFF
    // 0xFE reads as -2.
    width = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    height = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    offsetX = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    offsetY = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    pivotX = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    pivotY = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    scaleX = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    scaleY = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    rotation = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    flags = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    frameCount = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    opacity = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    tint = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    clipX = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    clipY = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    clipW = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    clipH = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    duration = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    delay = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    speed = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
    loopCount = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);

    // Section count is one unsigned byte, so at most 255 sections.
    sections = new Layer[bytes[pos++] & 0xFF];
    for (int layer = 0; layer < sections.length; layer++) {
      // Load section index and type
      final int sectionIndex = (bytes[pos++] << 24) | ((bytes[pos++] & 0xFF) << 16) | ((bytes[pos++] & 0xFF) << 8) | (bytes[pos++] & 0xFF);
      final int sectionType = bytes[pos++] & 0xFF;

      // Load section
      sections[layer] = createSection(sectionIndex, sectionType, source, bank);
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public int getPivotX() {
    return pivotX;
  }

  public int getPivotY() {
    return pivotY;
  }

  public int getScaleX() {
    return scaleX;
  }

  public int getScaleY() {
    return scaleY;
  }

  public int getRotation() {
    return rotation;
  }

  public int getFlags() {
    return flags;
  }

  public int getOpacity() {
    return opacity;
  }

  public int getTint() {
    return tint;
  }

  public int getClipX() {
    return clipX;
  }

  public int getClipY() {
    return clipY;
  }

  public int getClipW() {
    return clipW;
  }

  public int getClipH() {
    return clipH;
  }

  public int getDuration() {
    return duration;
  }

  public int getDelay() {
    return delay;
  }

  public int getSpeed() {
    return speed;
  }

  public int getLoopCount() {
    return loopCount;
  }

  /**
   * Maps a type byte to a section; unknown types give a null entry that callers must allow for.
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

  public Layer[] getSections() {
    return sections;
  }
}
