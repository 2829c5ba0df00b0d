/**
 * Fixed pool of 128 voice slots with parallel per-slot arrays; a slot is free exactly when
 * voices[i] is null.
 */
public class VoicePool {
  private Actor voices[] = new Actor[128];
  private int voiceId[] = new int[128];
  private int voiceX[] = new int[128];
  private int voiceY[] = new int[128];

  // flag bits: 1 = drop when finished, 2 = suspended, 4 = set on start, 0x20 = dead
  private int voiceFlags[] = new int[128];
  private int voiceTimer[] = new int[128];

  private int nextFreeVoice;

  private static final VoicePool instance = new VoicePool();

  private VoicePool() {
    nextFreeVoice = 0;
  }

  public static VoicePool getInstance() {
    return instance;
  }

  /**
   * Returns the slot used, or -1 when nothing can be reused and the pool is full. A finished voice
   * with the same id whose timer has run out is reused first, to avoid filling the pool.
   */
  public int startVoice(int voiceId, int x, int y) {
    // check if re-usable
    int voiceIdx = reuseVoice(voiceId, x, y);
    if (voiceIdx != -1) {
      return voiceIdx;
    }

    // check if there is still the space to spawn a new voice
    if (nextFreeVoice == -1) {
      return -1;
    }

    // there is. Use the next available slot
    voiceIdx = nextFreeVoice;

    // check if this voiceId is already loaded in another slot -- if so copy that voice.
    int synonymVoiceIdx = findVoiceById(voiceId);
    if (synonymVoiceIdx == -1) {
      // spawn a new voice
      voices[voiceIdx] = new Actor(voiceId);
    } else {
      // copy a voice with the same id
      voices[voiceIdx] = voices[synonymVoiceIdx].copy();
    }

    this.voiceId[voiceIdx] = voiceId;
    voiceX[voiceIdx] = x;
    voiceY[voiceIdx] = y;
    voiceFlags[voiceIdx] = 4;
    // The timer starts at the voice length plus 500 so a slot is not reused until a short while
    // after playback ends.
    voiceTimer[voiceIdx] = voices[voiceIdx].getDuration() + 500;

    findFreeSlot();

    // return the used slot
    return voiceIdx;
  }

  public int startVoice(int voiceId) {
    int voiceIdx = startVoice(voiceId, 0, 0);
    if (voiceIdx != -1) {
      // start suspended
      setFlags(voiceIdx, 2);
    }

    return voiceIdx;
  }

  private int findVoiceById(int voiceId) {
    for (int counter0 = 0; counter0 < voiceFlags.length; ++counter0) {
      if (this.voiceId[counter0] == voiceId && voices[counter0] != null) {
        return counter0;
      }
    }

    return -1;
  }

  /**
   * The timer must be below zero as well as the voice finished, which holds off reuse for the 500
   * extra units set at start.
   */
  private int reuseVoice(int voiceId, int x, int y) {
    for (int voiceIdx = 0; voiceIdx < voiceFlags.length; ++voiceIdx) {
      if (this.voiceId[voiceIdx] == voiceId && voices[voiceIdx] != null &&
          voices[voiceIdx].isFinished() && voiceTimer[voiceIdx] < 0) {

        // rewind to zero
        voices[voiceIdx].setTime(0);

        // reconfigure
        voiceX[voiceIdx] = x;
        voiceY[voiceIdx] = y;
        voiceTimer[voiceIdx] = voices[voiceIdx].getDuration() + 500;
        clearFlags(voiceIdx, 2);

        return voiceIdx;
      }
    }

    return -1;
  }

  /**
   * Sets every voice's position to its end and its timer to -1, so every voice becomes reusable
   * straight away.
   */
  public void rewindAll() {
    for (int voiceIdx = 0; voiceIdx < voiceFlags.length; ++voiceIdx) {
      if (voices[voiceIdx] != null) {
        voices[voiceIdx].setTime(voices[voiceIdx].getDuration());
        this.voiceTimer[voiceIdx] = -1;
      }
    }
  }

  /**
   * voiceIdx must refer to a slot inside the pool; the clone's timer is not set, so it keeps
   * whatever that slot held before.
   */
  public int cloneVoice(int voiceIdx, int x, int y) {
    // source voice must be valid
    if (this.voices[voiceIdx] == null || nextFreeVoice == -1) {
      return -1;
    }

    int newVoiceIdx = nextFreeVoice;
    voices[newVoiceIdx] = voices[voiceIdx].copy();
    voices[voiceIdx].setTime(0); // make original time to zero

    this.voiceId[newVoiceIdx] = this.voiceId[voiceIdx];
    voiceX[newVoiceIdx] = x;
    voiceY[newVoiceIdx] = y;
    voiceFlags[newVoiceIdx] = 4;

    findFreeSlot();

    return newVoiceIdx;
  }

  public void clearAll() {
    rewindAll();

    for (int counter0 = 0; counter0 < voices.length; ++counter0) {
      if (voices[counter0] != null) {
        voices[counter0].release();
        voices[counter0] = null;
        voiceTimer[counter0] = -1;
        voiceId[counter0] = -1;
      }
    }

    nextFreeVoice = 0;
  }

  /**
   * Searches forward from the current slot, wrapping at 128, and stores -1 when no null slot
   * exists after 128 steps. Slot nextFreeVoice itself is checked last, since it has just been
   * filled.
   */
  private int findFreeSlot() {
    int counter0 = nextFreeVoice;
    int iterations = 0;

    // use cyclic loop to find next free slot
    do {
      // increase
      ++counter0;
      counter0 %= 128;

      if (voices[counter0] == null) {
        break;
      }

      // signal a full pool with -1
      if (iterations++ >= 128) {
        counter0 = -1;
      }
    } while (counter0 != -1);

    nextFreeVoice = counter0;

    return nextFreeVoice;
  }

  public Actor getVoice(int voiceIdx) {
    return voices[voiceIdx];
  }

  public boolean isFinished(int voiceIdx) {
    Actor voice = getVoice(voiceIdx);

    if (voice != null) {
      return voice.isFinished();
    } else {
      return true;
    }
  }

  public void setPosition(int voiceIdx, int x, int y) {
    voiceX[voiceIdx] = x;
    voiceY[voiceIdx] = y;
  }

  public void setFlags(int voiceIdx, int flags) {
    this.voiceFlags[voiceIdx] |= flags;
  }

  public void clearFlags(int voiceIdx, int flags) {
    this.voiceFlags[voiceIdx] &= (~flags);
  }

  public int getY(int voiceIdx) {
    return voiceY[voiceIdx];
  }

  public void pauseVoice(int voiceIdx) {
    voices[voiceIdx].setTime(0);
  }

  public void resumeVoice(int voiceIdx) {
    voices[voiceIdx].setTime(voices[voiceIdx].getDuration());
  }

  public void decrementLoops(int voiceIdx) {
    voices[voiceIdx].setLoops(voices[voiceIdx].getLoops() - 1);
  }

  // push delta time to all voices within the pool
  public void tick(final int step) {
    for (int counter0 = 0; counter0 < voices.length; ++counter0) {
      // skip dead voices
      if (voices[counter0] != null && (voiceFlags[counter0] & 0x20) == 0) {
        // voices flagged 1 are removed from the pool once finished
        if ((voiceFlags[counter0] & 1) != 0) {
          if (voices[counter0].isFinished()) {
            voices[counter0] = null;
            if (nextFreeVoice == -1) {
              nextFreeVoice = counter0;
            }
          }
        } else {
          voices[counter0].update(step);
        }

        voiceTimer[counter0] -= step;
      }
    }
  }

  public boolean isActive(int voiceIdx) {
    return (voiceFlags[voiceIdx] & 2) == 0 && (voiceFlags[voiceIdx] & 0x20) == 0;
  }

  public void mix() {
    for (int counter0 = 0; counter0 < voices.length; ++counter0) {
      if (voices[counter0] != null && isActive(counter0)) {
        if (!voices[counter0].isFinished()) {
          voices[counter0].draw(voiceX[counter0], voiceY[counter0]);
        }
      }
    }
  }
}
