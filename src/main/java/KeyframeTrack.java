/*
 * Stores one animated property as keyframes read from a stream and evaluates it at any time. load
 * reads a key count byte, then for each key a time, a mode byte and a value whose width depends on
 * the track type. valueAt takes the latest key at or before the time and blends toward the next
 * one, or wraps to the first when looping, with the blend curve chosen by that key's mode. Type 0
 * values are packed colours blended per 8-bit channel, and a track with no keys returns a
 * type-dependent default.
 */
import java.io.EOFException;

public class KeyframeTrack {
   private int type;
   private int[] values;
   private int[] times;
   private int[] modes;
   private int endTime;
   private static final int[] EMPTY = new int[0];

   public KeyframeTrack(int type, int endTime) {
      this.type = type;
      this.endTime = endTime;
   }

   /**
    * Types 0, 3, 4 and 5 read a 32-bit value, types 1 and 2 a byte or short as byteValues says,
    * and other types store -1.
    */
   public void load(Reader reader, boolean byteValues) throws EOFException {
      int keyCount = reader.readUnsignedByte();
      if (keyCount == 0) {
         this.values = EMPTY;
         this.times = EMPTY;
         this.modes = EMPTY;
      } else {
         this.values = new int[keyCount];
         this.times = new int[keyCount];
         this.modes = new int[keyCount];
      }

      for(int i = 0; i < keyCount; ++i) {
         int time = reader.readInt();
         this.times[i] = time;
         this.modes[i] = reader.readUnsignedByte();
         int value = -1;
         if (this.type != 0 && this.type != 3 && this.type != 4) {
            if (this.type != 1 && this.type != 2) {
               if (this.type == 5) {
                  value = reader.readInt() << 0;
               }
            } else if (byteValues) {
               value = reader.readByte();
            } else {
               value = reader.readShort();
            }
         } else {
            value = reader.readInt();
         }

         this.values[i] = value;
      }

   }

   /**
    * Scans back from the last key for the latest time not after the given one, so times must
    * ascend; e.g. times {0, 100, 300} with time 150 give 1, and time -5 gives -1.
    */
   private int findSegment(int time) {
      int index = this.times.length;

      while(true) {
         --index;
         if (index < 0 || time >= this.times[index]) {
            return index;
         }
      }
   }

   private int defaultValue() {
      if (this.type == 0) {
         return -8355712;
      } else {
         return this.type != 3 && this.type != 4 ? 0 : 1024;
      }
   }

   public int valueAt(int time, boolean loop) {
      int span = 0;
      if (this.times.length == 0) {
         return this.defaultValue();
      } else {
         int segment = this.findSegment(time);
         // Before the first key its value holds.
         if (segment < 0) {
            return this.values[0];
         }
         // Mode 1 is a step: the key's value holds until the next key.
         if (this.modes[segment] == 1) {
            return this.values[segment];
         } else {
            int elapsed = time - this.times[segment];
            int next = segment + 1;
            // After the last key the value holds, or when looping blends back to key 0 over the
            // time left until endTime.
            if (next == this.times.length) {
               if (!loop) {
                  return this.values[segment];
               }

               next = 0;
               span = this.endTime - this.times[segment];
            } else {
               span = this.times[next] - this.times[segment];
            }

            int from = this.values[segment];
            int to = this.values[next];
            // colour tracks interpolate each 8-bit channel separately
            if (this.modes[segment] == 0) {
               return this.type == 0 ? ImageCache.lerpColor(from, to, elapsed, span) : ImageCache.lerpChannel(from, to, elapsed, span);
            } else if (this.modes[segment] == 2) {
               // Each channel is eased separately; >>> 24 keeps the top channel from being
               // sign-extended.
               return this.type == 0 ? this.easeIn(from >>> 24, to >>> 24, elapsed, span) << 24 | this.easeIn(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.easeIn(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.easeIn(from & 255, to & 255, elapsed, span) : this.easeIn(from, to, elapsed, span);
            } else if (this.modes[segment] == 3) {
               return this.type == 0 ? this.easeOut(from >>> 24, to >>> 24, elapsed, span) << 24 | this.easeOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.easeOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.easeOut(from & 255, to & 255, elapsed, span) : this.easeOut(from, to, elapsed, span);
            } else if (this.modes[segment] == 4) {
               return this.type == 0 ? this.easeInOut(from >>> 24, to >>> 24, elapsed, span) << 24 | this.easeInOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.easeInOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.easeInOut(from & 255, to & 255, elapsed, span) : this.easeInOut(from, to, elapsed, span);
            } else {
               return -1;
            }
         }
      }
   }

   public int getKeyCount() {
      return this.times.length;
   }

   /**
    * Quadratic: from + (to - from) * elapsed² / duration², e.g. 0 to 100 at 50 of 100 gives 25.
    */
   private int easeIn(int from, int to, int elapsed, int duration) {
      int delta = to - from;
      int curve = elapsed * elapsed;
      curve /= duration;
      delta *= curve;
      delta /= duration;
      return from + delta;
   }

   /**
    * Computes from + (to - from) * elapsed * (2 * duration - elapsed) / duration², e.g. 0 to 100
    * at 50 of 100 gives 75.
    */
   private int easeOut(int from, int to, int elapsed, int duration) {
      int delta = to - from;
      delta *= -elapsed;
      delta /= duration;
      elapsed -= duration << 1;
      delta *= elapsed;
      delta /= duration;
      return from + delta;
   }

   /**
    * Doubling elapsed splits the span: the first half eases in to the midpoint and the second
    * eases out from it; e.g. 0 to 100 at 50 of 100 gives 50.
    */
   private int easeInOut(int from, int to, int elapsed, int duration) {
      elapsed <<= 1;
      if (elapsed < duration) {
         int delta = to - from >> 1;
         int curve = elapsed * elapsed;
         curve /= duration;
         delta *= curve;
         delta /= duration;
         return from + delta;
      } else {
         elapsed -= duration;
         int curve = elapsed - (duration << 1);
         curve *= elapsed;
         curve /= duration;
         curve -= duration;
         int delta = -(to - from >> 1);
         delta *= curve;
         delta /= duration;
         return from + delta;
      }
   }
}
