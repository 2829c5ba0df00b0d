public class FixedTrig {
  private static int[] sineTable = null;
  private static int randomSeed;

  /**
   * 256 entries cover one turn, scaled so 32768 is 1.0. The first quarter is stepped by a
   * small-angle rotation; updating cos first and then using the new cos for sin keeps the loop
   * from spiralling outward.
   */
  private static void buildTable() {
    sineTable = new int[256];

    int sinValue = 0;
    int cosValue = 32768;

    int iterIndex = 0;

    for (iterIndex = 0; iterIndex < 64; ++iterIndex) {
      sineTable[iterIndex] = (sinValue);

      // stabilized ellipse approximation
      cosValue -= ((sinValue * 804) >> 15);
      sinValue += ((cosValue * 804) >> 15);
    }

    // set the quarter-turn peak explicitly, then mirror the rest
    sineTable[iterIndex++] = 32768;

    while (iterIndex <= 128) {
      // Mirroring about entry 64 fills the second quarter, and negating the first half fills the
      // second.
      sineTable[iterIndex] = (sineTable[64 - (iterIndex - 64)]);
      ++iterIndex;
    }

    while (iterIndex < 256) {
      sineTable[iterIndex] = (-sineTable[iterIndex - 128]);
      ++iterIndex;
    }
  }

  /**
   * angle uses 65536 per turn: the high bits index the table and the low 8 bits interpolate
   * between neighbouring entries.
   */
  public static final int sin(int angle) {
    if (sineTable == null) {
      buildTable();
    }

    int fraction = angle & 255;

    final int trigIndex = angle >> 8;

    return (sineTable[(trigIndex + 1) & 255] * (fraction) + sineTable[trigIndex & 255] * (256 - fraction)) >> 8;
  }

  public static final int cos(int angle) {
    return sin(angle + 16384);
  }

  public static final int nextRandom() {
    return randomSeed = (randomSeed * (0x41C64E6D) + 0x3039);
  }

  /**
   * Uses the high bits of the generator, which vary more than the low ones, scaled to
   * 0..bound-1 without division.
   */
  public static final int randomBelow(int bound) {
    return ((nextRandom() >>> 15) * bound) >>> 17;
  }

}
