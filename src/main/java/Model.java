/*
 * Loads a timed sequence of parts from a resource stream and picks which part to draw at a given
 * time. The constructor reads the fields in a fixed order: flags, part count, bounds, link
 * targets, durations, optional alternate bounds with six KeyframeTrack layers, then the data of
 * each owned part. A linked part shares the Fragment of the part it names. copy shares the tables
 * but duplicates the owned Fragments, and id -1 gives one default part that lasts forever.
 */
import java.io.EOFException;

public class Model {
  private int centerX;
  private int centerY;
  private int width;
  private int height;
  private Fragment[] parts;
  private int[] durations;
  private int[] offsets;
  private int[] targets;
  private int maxTime = Integer.MAX_VALUE;
  private boolean flipX;
  private boolean flipY;
  private KeyframeTrack[] layers;
  private int altCenterX;
  private int altCenterY;
  private int altWidth;
  private int altHeight;
  private boolean valid = true;
  private int tag;
  private static final int[] ZERO_TABLE = new int[1];
  private static final int[] MAX_TABLE = {Integer.MAX_VALUE};
  /**
   * Created by the first default Model and bound to it; every later default Model reuses this same
   * Fragment.
   */
  private static Fragment[] SHARED_PARTS;

  private void initDefaults() {
    if (SHARED_PARTS == null) {
      SHARED_PARTS = new Fragment[1];
      SHARED_PARTS[0] = new Fragment(true, this);
    }
    parts = SHARED_PARTS;
    durations = MAX_TABLE;
    targets = ZERO_TABLE;
    offsets = ZERO_TABLE;
  }

  /**
   * Scalar fields are copied and the timing, target and layer arrays are shared by reference, so
   * both models read the same tables; only the Fragments are duplicated, and each is bound to the
   * copy.
   */
  public Model copy() {
    final Model copy = new Model();

    // Copy values and shared tables
    copy.durations = durations;
    copy.offsets = offsets;
    copy.targets = targets;
    copy.flipX = flipX;
    copy.maxTime = maxTime;
    copy.flipY = flipY;
    copy.centerX = centerX;
    copy.centerY = centerY;
    copy.width = width;
    copy.height = height;
    copy.tag = tag;
    copy.altCenterX = altCenterX;
    copy.altCenterY = altCenterY;
    copy.altWidth = altWidth;
    copy.altHeight = altHeight;
    copy.layers = layers;
    copy.valid = valid;

    // Create new parts
    int length = parts.length;
    copy.parts = new Fragment[length];

    // First, copy non-referenced parts
    int index = 0;

    // Owned parts are copied first so that the next pass can point linked entries at the new
    // copies rather than at this model's Fragments.
    while (index < length) {
      if (!isPartLinked(index)) {
        copy.parts[index] = parts[index].copy(copy);
      }

      index++;
    }

    // Copy referenced parts from already copied parts
    if (length > 1) {
      index = 0;

      while (index < length) {
        int target = targets[index];

        if (isPartLinked(index)) {
          copy.parts[index] = copy.parts[target];
        }

        index++;
      }
    }

    return copy;
  }

  private Model() {
  }

  public Model(int id, boolean resume) throws EOFException {
    if (id == -1) {
      initDefaults();
    } else {
      if (!resume) {
        // Only a fresh load, with resume false, calls resetCursor; a resumed load leaves the
        // ImageCache as it is.
        ImageCache.resetCursor();
      }

      final Reader reader = Resources.openReader(id);
      final int flags = reader.readUnsignedByte();
      // Bit 0 clear means the bounds are single bytes (signed centre, unsigned size) rather than
      // shorts, and bit 1 clear means the durations are unsigned bytes rather than 16-bit values;
      // flags 0x03 selects shorts for both.
      final boolean byteSized = ((flags & 1) == 0);
      final boolean byteDurations = ((flags & 2) == 0);

      final int count = reader.readUnsignedByte();
      durations = new int[count];
      offsets = new int[count];

      // Targets are kept only when there are two or more parts; a single part still consumes its
      // target byte below, which is then discarded.
      if (count > 1) {
        targets = new int[count];
      }

      parts = new Fragment[count];
      flipX = reader.readBoolean();
      flipY = reader.readBoolean();

      if (byteSized) {
        centerX = reader.readByte();
        centerY = reader.readByte();
        width = reader.readUnsignedByte();
        height = reader.readUnsignedByte();
      } else {
        centerX = reader.readShort();
        centerY = reader.readShort();
        width = reader.readShort();
        height = reader.readShort();
      }

      tag = reader.readUnsignedByte();
      int index = 0;

      // Read link targets and create the unlinked parts
      while (index < count) {
        final int target = reader.readUnsignedByte();

        if (count > 1) {
          targets[index] = target;
        }

        // A target of 255 marks an owned part, which gets its own Fragment now; any other value
        // names the part whose Fragment this entry will share.
        if (!isPartLinked(index)) {
          parts[index] = new Fragment(false, this);
        }

        index++;
      }

      // Read frame times
      index = 0;
      int offset = 0;
      boolean infinite = false;

      while (index < count) {
        int duration;

        if (byteDurations) {
          duration = reader.readUnsignedByte();
        } else {
          duration = reader.readShort() & 0xFFFF;
        }

        // A zero duration holds the part forever: the duration becomes Integer.MAX_VALUE and
        // maxTime keeps its unbounded default.
        if (duration == 0) {
          infinite = true;
          duration = Integer.MAX_VALUE;
        }

        durations[index] = duration;
        offsets[index] = offset;
        // Parts after a held one start at Integer.MAX_VALUE, so lookups stay on the held part.
        offset = infinite ? Integer.MAX_VALUE : offset + duration;
        index++;
      }

      // For durations 10, 20 and 5 the offsets are 0, 10 and 30, and maxTime is 30 + 5 = 35.
      if (!infinite) {
        maxTime = (offsets[count - 1] + durations[count - 1]);
      }

      // Optional alternate bounds and layers
      final boolean hasLayers = reader.readBoolean();
      altCenterX = centerX;
      altCenterY = centerY;
      altWidth = width;
      altHeight = height;

      if (hasLayers) {
        // Read alternate bounds
        if (byteSized) {
          altCenterX = reader.readByte();
          altCenterY = reader.readByte();
          altWidth = reader.readUnsignedByte();
          altHeight = reader.readUnsignedByte();
        } else {
          altCenterX = reader.readShort();
          altCenterY = reader.readShort();
          altWidth = reader.readShort();
          altHeight = reader.readShort();
        }

        // Read layers
        layers = new KeyframeTrack[6];
        index = 0;

        while (index < layers.length) {
          layers[index] = new KeyframeTrack(index, getMaxTime());
          layers[index].load(reader, byteSized);
          index++;
        }
      }

      // Read parts
      index = 0;

      while (index < count) {
        if (!isPartLinked(index)) {
          parts[index].load(reader, byteSized, resume);
        }

        index++;
      }

      // Resolve linked parts
      if (count > 1) {
        index = 0;

        while (index < count) {
          final int target = targets[index];

          if (isPartLinked(index)) {
            parts[index] = parts[target];
          }

          index++;
        }
      }
    }
  }

  public int getCenterX() {
    return centerX;
  }

  public int getCenterY() {
    return centerY;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getMaxTime() {
    return maxTime;
  }

  public int getOffset(int part) {
    if (part < 0)
      return 0;
    return offsets[part];
  }

  public int getDurationAt(int index) {
    return durations[index];
  }

  /**
   * Scans from the last part downward and returns the first part whose start offset is at or
   * before time; with offsets 0, 10, 30 and time 12 it returns 1. It returns -1 only for a time
   * below the first offset.
   */
  public int findPartIndex(int time) {
    int index = durations.length;

    while (--index >= 0) {
      if (time >= offsets[index]) {
        return index;
      }
    }

    return -1;
  }

  /**
   * A time at or past maxTime wraps modulo maxTime: with maxTime 35, time 47 becomes 12, which
   * selects part 1 at local time 12 - 10 = 2. When flipY is true, the part receives the unwrapped
   * time instead.
   */
  public void renderPart(int x, int y, int time) {
    int timeCursor = time;
    final int totalDuration = getMaxTime();

    // Wrap around past the total duration
    if (timeCursor >= totalDuration) {
      timeCursor = timeCursor % totalDuration;
    }

    final int partCursor = findPartIndex(timeCursor);
    int reverseTimeCursor = time;

    if (!isFlipY()) {
      reverseTimeCursor = (timeCursor - getOffset(partCursor));
    }

    if (partCursor > -1) {
      parts[partCursor].render(x, y, reverseTimeCursor);
    }
  }

  public Fragment getPart(int index) {
    return parts[index];
  }

  public boolean isPartLinked(int index) {
    return ((getPartCount() > 1) && (targets[index] != 255));
  }

  public int getLayerValue(int index, int time, boolean loop) {
    return layers[index].valueAt(time, loop);
  }

  public boolean isFlipX() {
    return flipX;
  }

  public boolean isFlipY() {
    return flipY;
  }

  public int getPartCount() {
    return parts.length;
  }

  public int getAltCenterX() {
    return altCenterX;
  }

  public int getAltCenterY() {
    return altCenterY;
  }

  public int getAltWidth() {
    return altWidth;
  }

  public int getAltHeight() {
    return altHeight;
  }

  public boolean hasLayers() {
    if (layers != null) {
      int index = 6;

      while (--index >= 0) {
        final int count = layers[index].getKeyCount();

        if (count > 0) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Releases every slot, so a Fragment shared by linked slots is released once for each slot that
   * holds it, then drops one ImageCache reference for this model.
   */
  public void releaseParts() {
    int index = parts.length;

    while (--index >= 0) {
      parts[index].release();
    }

    ImageCache.addReferences(this, -1);
  }

  public boolean isValid() {
    return valid;
  }
}
