/**
 * Holds a fixed-capacity set of map entries in parallel arrays, with fixed-point start and current
 * positions, a flag word and a countdown timer per entry, and draws and hit-tests them. A flag
 * word's low byte is an animation index for kind 131072 or a cloned voice id for kind 262144, bits
 * 8 to 15 hold a linked entry's index, and higher bits mark slot and state; only entries carrying
 * 65536 are hit-tested. Voices come from the shared VoicePool, with per-slot ids cached in the
 * static slotIds table. allocate sizes the arrays before add or connect fill them, and checkHit
 * walks a moving circle's path, reporting contacts to the GameWorld renderer.
 */
public class UnitGroup implements NodeArrays {
   /**
    * Shared by all groups; recomputed by updateScale as 200 * getScale() / 4096 in fixed point.
    */
   public static int speedScale;
   private int[] startX;
   private int[] startY;
   private int[] curX;
   private int[] curY;
   private int[] flags;
   private int[] timers;
   private int count;
   private int nextIndex;
   /**
    * Indices 0 to 4 hold each slot's primary voice id and 5 to 8 secondary ones, filled by
    * loadSlot; -1 marks a slot not yet loaded.
    */
   private static int[] slotIds;
   /**
    * One Actor shared by every 131072 entry and switched to each entry's animation before use.
    */
   private Actor effect;
   private GameWorld renderer;
   /**
    * Last delta from update, used by drawAll to advance the effect animation.
    */
   int deltaTime;

   public UnitGroup() {
      this(null);
   }

   public UnitGroup(GameWorld renderer) {
      this.renderer = renderer;
   }

   public void updateScale() {
      speedScale = FixedPoint.intToFixed(200 * MathUtil.getScale() >> 12);

      for(int i = 0; i < this.count; ++i) {
         // 32505856 covers all five slot bits, 1048576 to 16777216, so every slot entry except
         // those with 2097152 is shown again and its spent mark 33554432 cleared.
         if (this.hasFlag(32505856, i) && !this.hasFlag(2097152, i)) {
            this.addFlag(65536, i);
            this.removeFlag(33554432, i);
         }
      }

   }

   public static int getSlot(int slot) {
      return slotIds[slot];
   }

   /**
    * A new slotIds array holds zeros and add loads a slot only when its id is -1, so this must run
    * before the first add for any voice to load.
    */
   public static void resetSlots() {
      for(int i = 0; i < slotIds.length; ++i) {
         slotIds[i] = -1;
      }

   }

   /**
    * Dropping the arrays and zeroing count turns add, drawAll and tryHit into no-ops until
    * allocate runs again.
    */
   public void clear() {
      this.startX = null;
      this.startY = null;
      this.curX = null;
      this.curY = null;
      this.flags = null;
      this.timers = null;
      this.count = 0;
      this.nextIndex = 0;
      if (this.effect != null) {
         this.effect.release();
      }

      this.effect = null;
   }

   public void update(int delta) {
      this.deltaTime = delta;
      if (this.timers != null) {
         for(int i = 0; i < this.timers.length; ++i) {
            // Only running timers count down; on expiry the entry is shown again and the shared
            // slotIds[8] voice stops looping and is paused, ending what tryHit started for a
            // 4194304 entry.
            if (this.timers[i] > 0) {
               this.timers[i] -= delta;
               if (this.timers[i] <= 0) {
                  this.addFlag(65536, i);
                  VoicePool.getInstance().getVoice(slotIds[8]).setLooping(false);
                  VoicePool.getInstance().pauseVoice(slotIds[8]);
               }
            }
         }
      }

   }

   public void allocate(int capacity) {
      this.clear();
      // count starts equal to capacity and can shrink in add; with zero capacity no arrays are
      // made.
      this.count = capacity;
      this.nextIndex = 0;
      if (this.count > 0) {
         this.startX = new int[this.count];
         this.startY = new int[this.count];
         this.curX = new int[this.count];
         this.curY = new int[this.count];
         this.flags = new int[this.count];
         this.timers = new int[this.count];
      }

   }

   // adds two entries that reference each other through their link bits
   public void connect(int x1, int y1, int x2, int y2, int kind, int actorId) {
      // Each entry stores the other's index in bits 8..15, which getLink reads, so indices must
      // stay below 256.
      int first = this.nextIndex;
      this.add(x1, y1, kind, actorId);
      int second = this.nextIndex;
      this.add(x2, y2, kind, actorId);
      this.addFlag(second << 8, first);
      this.addFlag(first << 8, second);
      // Only the first entry stays shown, so drawing and hit tests of the pair go through it and
      // its link to the second.
      this.removeFlag(65536, second);
      if (!GameWorld.hasFlag(2048)) {
         GameWorld.unlockFlag(2048);
      }

   }

   /**
    * Reads bits 8 to 15, e.g. a flag word of 0x10305 links to entry 3.
    */
   public int getLink(int index) {
      return this.flags[index] >> 8 & 255;
   }

   public void add(int x, int y, int kind, int actorId) {
      if (this.count > 0) {
         // Kinds with neither type bit set are not stored and shrink count instead, so count must
         // not drop below entries already added.
         if ((kind & 131072) != 0 || (kind & 262144) != 0) {
            this.startX[this.nextIndex] = FixedPoint.intToFixed(x);
            this.startY[this.nextIndex] = FixedPoint.intToFixed(y);
            this.curX[this.nextIndex] = this.startX[this.nextIndex];
            this.curY[this.nextIndex] = this.startY[this.nextIndex];
            int slot = kind & 255;
            // Marks the slot with one bit counting up from 1048576: slot 0 sets 1048576, slot 2
            // sets 4194304 and slot 4 sets 16777216.
            this.addFlag(1048576 << slot, this.nextIndex);
            if ((kind & 131072) != 0) {
               // Only the first 131072 entry with an actorId creates the effect; later ids are
               // ignored.
               if (actorId != -1 && this.effect == null) {
                  this.effect = new Actor(actorId);
               }

               this.addFlag(kind, this.nextIndex);
            } else if ((kind & 262144) != 0) {
               if (slotIds[slot] == -1) {
                  this.loadSlot(slot);
               }

               // Each entry gets its own clone of the slot's voice at its position; the clone id
               // is ORed into the low byte and read back with & 255, so it must stay below 256.
               int voice = VoicePool.getInstance().cloneVoice(slotIds[slot], x, y);
               VoicePool.getInstance().setFlags(voice, 2);
               this.addFlag(voice | 262144, this.nextIndex);
               // Each slot bit on the entry unlocks its own world flag the first time such an
               // entry appears, since the flag is checked before unlocking.
               if (this.hasFlag(16777216, this.nextIndex) && !GameWorld.hasFlag(1024)) {
                  GameWorld.unlockFlag(1024);
               }

               if (this.hasFlag(4194304, this.nextIndex) && !GameWorld.hasFlag(512)) {
                  GameWorld.unlockFlag(512);
               }

               if (this.hasFlag(8388608, this.nextIndex) && !GameWorld.hasFlag(8192)) {
                  GameWorld.unlockFlag(8192);
               }

               if (this.hasFlag(1048576, this.nextIndex) && !GameWorld.hasFlag(4096)) {
                  GameWorld.unlockFlag(4096);
               }
            }

            this.addFlag(65536, this.nextIndex);
            ++this.nextIndex;
            // Past the last index nextIndex wraps to 0, so further adds reuse earlier entries and
            // OR their flags into the old words.
            this.nextIndex %= this.count;
         } else {
            --this.count;
         }
      }
   }

   /**
    * Loads a slot's primary voice at index slot and, except for slot 4, a secondary one: slot 0
    * uses index 5, slot 3 uses 6, slot 1 uses 7 and slot 2 uses 8.
    */
   private void loadSlot(int slot) {
      if (slot == 0) {
         slotIds[0] = VoicePool.getInstance().startVoice(65935);
         slotIds[5] = VoicePool.getInstance().startVoice(65934);
      } else if (slot == 1) {
         slotIds[1] = VoicePool.getInstance().startVoice(65927);
         slotIds[7] = VoicePool.getInstance().startVoice(65896);
      } else if (slot == 2) {
         slotIds[2] = VoicePool.getInstance().startVoice(65932);
         slotIds[8] = VoicePool.getInstance().startVoice(65957);
      } else if (slot == 3) {
         slotIds[3] = VoicePool.getInstance().startVoice(65942);
         slotIds[6] = VoicePool.getInstance().startVoice(65937);
      } else if (slot == 4) {
         slotIds[4] = VoicePool.getInstance().startVoice(65949);
      }

   }

   public int[] getCurX() {
      return this.curX;
   }

   public int[] getCurY() {
      return this.curY;
   }

   public int[] getStartX() {
      return this.startX;
   }

   public int[] getStartY() {
      return this.startY;
   }

   public int getCount() {
      return this.count;
   }

   public void addFlag(int flag, int index) {
      this.flags[index] |= flag;
   }

   public void removeFlag(int flag, int index) {
      this.flags[index] &= ~flag;
   }

   public boolean hasFlag(int flag, int index) {
      return (this.flags[index] & flag) != 0;
   }

   public void drawAll(Surface surface) {
      int index = 0;
      int x = 0;
      int y = 0;

      for(index = 0; index < this.count; ++index) {
         if (this.hasFlag(65536, index)) {
            x = FixedPoint.fixedToIntShift(this.curX[index]);
            y = FixedPoint.fixedToIntShift(this.curY[index]);
            int slot = this.flags[index] & 255;
            if (this.hasFlag(131072, index)) {
               this.effect.setAnimation(slot, -2, false);
               // Each entry is drawn only when a centred box twice the sprite's width passes
               // inRectCentered.
               if (MathUtil.inRectCentered(x, y, this.effect.getWidth() << 1)) {
                  this.effect.update(this.deltaTime);
                  this.effect.draw(x, y);
               }
            } else if (this.hasFlag(262144, index)) {
               if (this.hasFlag(2097152, index)) {
                  this.stepTowards(index, x, y);
               } else if (MathUtil.inRectCentered(x, y, VoicePool.getInstance().getVoice(slot).getWidth() << 1)) {
                  // 33554432 marks a spent entry: a 1048576 entry plays slotIds[5] until it
                  // finishes and then returns to its own voice, while an 8388608 entry plays
                  // slotIds[6] and is hidden when it finishes.
                  if (this.hasFlag(33554432, index)) {
                     if (this.hasFlag(1048576, index)) {
                        if (VoicePool.getInstance().getVoice(slotIds[5]).isFinished()) {
                           this.removeFlag(33554432, index);
                        }

                        VoicePool.getInstance().getVoice(slotIds[5]).draw(x, y);
                     } else if (this.hasFlag(8388608, index)) {
                        if (VoicePool.getInstance().getVoice(slotIds[6]).isFinished()) {
                           this.removeFlag(65536, index);
                        }

                        VoicePool.getInstance().getVoice(slotIds[6]).draw(x, y);
                     }
                  } else {
                     // While the shared slotIds[8] voice is still running, it replaces a 4194304
                     // entry's own voice.
                     if (this.hasFlag(4194304, index) && !VoicePool.getInstance().isFinished(slotIds[8])) {
                        slot = slotIds[8];
                     }

                     VoicePool.getInstance().getVoice(slot).draw(x, y);
                  }
               }
            }
         } else if (this.hasFlag(4194304, index) && !VoicePool.getInstance().isFinished(slotIds[8])) {
            x = FixedPoint.fixedToIntShift(this.curX[index]);
            y = FixedPoint.fixedToIntShift(this.curY[index]);
            VoicePool.getInstance().getVoice(slotIds[8]).draw(x, y);
         }
      }

   }

   /**
    * Draws copies of the voice from this entry toward its linked entry; e.g. dx 100, dy 0 and
    * range 20 give stepCount 7 and a step of 16 if the approximate length is 100, and the do-while
    * runs stepCount + 1 times, drawing eight copies.
    */
   private void stepTowards(int index, int x, int y) {
      int endX = FixedPoint.fixedToIntShift(this.curX[this.getLink(index)]);
      int endY = FixedPoint.fixedToIntShift(this.curY[this.getLink(index)]);
      int dx = endX - x;
      int dy = endY - y;
      int stepCount = 2 + (int)MathUtil.approxHypot(dx, dy) / FixedPoint.fixedToIntShift(this.getRange(index));
      int stepX = dx / (stepCount - 1);
      int stepY = dy / (stepCount - 1);
      int slot = this.flags[index] & 255;
      int step = 0;
      // While spent, the pair shows slotIds[7] until it finishes, then its own voice again.
      if (this.hasFlag(33554432, index)) {
         if (VoicePool.getInstance().getVoice(slotIds[7]).isFinished()) {
            this.removeFlag(33554432, index);
         } else {
            slot = slotIds[7];
         }
      }

      do {
         if (MathUtil.onScreen(x, y, VoicePool.getInstance().getVoice(slot).getWidth(), VoicePool.getInstance().getVoice(slot).getHeight())) {
            VoicePool.getInstance().getVoice(slot).draw(x, y);
         }

         x += stepX;
         y += stepY;
      } while(step++ < stepCount);

   }

   /**
    * Samples points along the segment from (x1, y1) to (x2, y2) and stops at the first one that
    * hits an entry.
    */
   public boolean checkHit(int x1, int y1, int x2, int y2, int radius, int owner) {
      long distance = MathUtil.approxHypot(x1 - x2, y1 - y2);
      long halfRadius = radius >> 1;
      int originX = x1;
      int originY = y1;
      // The step in t is 4096 divided by the distance in whole units (at least one), so one test
      // point falls about every unit on the segment; it is at least 1.
      long increment = Math.max(1, 4096 / Math.max(1, FixedPoint.fixedToIntShift((int)distance)));

      // t runs from 0 up to but not including 4096, so the end point itself is not sampled.
      for(int t = 0; t < 4096; t = (int)(t + increment)) {
         if (this.tryHit(FixedPoint.intToFixed(MathUtil.lerp(FixedPoint.fixedToIntShift(x1), FixedPoint.fixedToIntShift(x2), t)), FixedPoint.intToFixed(MathUtil.lerp(FixedPoint.fixedToIntShift(y1), FixedPoint.fixedToIntShift(y2), t)), radius, owner)) {
            return true;
         }
      }

      return false;
   }

   private boolean tryHit(int x, int y, int radius, int owner) {
      // Tests entries in index order and returns on the first hit, so at most one entry fires per
      // point.
      for(int index = 0; index < this.count; ++index) {
         if (this.hasFlag(65536, index) && !this.hasFlag(33554432, index)) {
            // Entries with 2097152 are tested as a segment to their linked entry, and a hit also
            // pushes the owner outside it.
            if (this.hasFlag(2097152, index)) {
               if (this.inRange(x, y, radius, index)) {
                  this.fire(index, owner);
                  this.drawAimed(index, owner, x, y);
                  return true;
               }
            } else if (MathUtil.withinCircle(this.curX[index], this.curY[index], this.getRange(index), x, y, radius)) {
               // An entry carrying 1073741824 is skipped while it overlaps; the bit is cleared the
               // first time a point misses it.
               if (this.hasFlag(1073741824, index)) {
                  continue;
               }

               this.fire(index, owner);
               if (this.isSlow(index)) {
                  this.addFlag(33554432, index);
               } else if (this.isLaser(index)) {
                  // A 4194304 entry hides for 6000 ms while slotIds[8] loops; update reverses this
                  // when the timer runs out.
                  this.removeFlag(65536, index);
                  VoicePool.getInstance().getVoice(slotIds[8]).setLooping(true);
                  VoicePool.getInstance().pauseVoice(slotIds[8]);
                  this.timers[index] = 6000;
               }

               if (this.hasFlag(16777216, index)) {
                  this.renderer.showToast("500");
               }

               return true;
            } else {
               this.removeFlag(1073741824, index);
            }
         }
      }

      return false;
   }

   // distance test against the segment between this entry and its linked entry
   private boolean inRange(int x, int y, int radius, int index) {
      int ax = this.curX[index];
      int ay = this.curY[index];
      int bx = this.curX[this.getLink(index)];
      int by = this.curY[this.getLink(index)];
      int margin = radius;
      int unused = 0;
      int maxX;
      int minX;
      int minY;
      int maxY;
      // Cheap reject first: the point must lie inside the segment's bounding box, grown by radius
      // on every side.
      if (bx < ax) {
         minX = bx - margin;
         maxX = ax + margin;
      } else {
         maxX = bx + margin;
         minX = ax - margin;
      }

      if (by < ay) {
         minY = by - margin;
         maxY = ay + margin;
      } else {
         maxY = by + margin;
         minY = ay - margin;
      }

      if (MathUtil.inRect(minX, minY, maxX, maxY, x, y)) {
         ax = this.curX[index];
         ay = this.curY[index];
         bx = this.curX[this.getLink(index)];
         by = this.curY[this.getLink(index)];
         long dx = bx - ax;
         long dy = by - ay;
         long length = MathUtil.approxHypot(dx, dy);
         // Dividing the fixed-point deltas by the length in whole units gives a fixed-point unit
         // direction.
         long dirX = dx / FixedPoint.fixedToIntShift((int)length);
         long dirY = dy / FixedPoint.fixedToIntShift((int)length);
         // The projection length in whole units is not clamped to the segment; only the bounding
         // box limits how far past its ends a point can hit.
         long projection = FixedPoint.fixedToIntShift((int)(FixedPoint.fixedToIntShift(x - ax) * dirX + FixedPoint.fixedToIntShift(y - ay) * dirY));
         long nearestX = ax + dirX * projection;
         long nearestY = ay + dirY * projection;
         long offX = nearestX - x;
         long offY = nearestY - y;
         long distance = MathUtil.approxHypot(offX, offY);
         return (int)distance <= radius;
      } else {
         return false;
      }
   }

   private void drawAimed(int index, int owner, int x, int y) {
      int ax = this.curX[index];
      int ay = this.curY[index];
      int bx = this.curX[this.getLink(index)];
      int by = this.curY[this.getLink(index)];
      long dx = bx - ax;
      long dy = by - ay;
      long length = MathUtil.approxHypot(dx, dy);
      long dirX = dx / FixedPoint.fixedToIntShift((int)length);
      long dirY = dy / FixedPoint.fixedToIntShift((int)length);
      // Uses the same nearest-point projection as inRange; the normal below runs from the test
      // point to that nearest point.
      int projection = FixedPoint.fixedToIntShift((int)(FixedPoint.fixedToIntShift(x - ax) * dirX + FixedPoint.fixedToIntShift(y - ay) * dirY));
      long nearestX = ax + dirX * projection;
      long nearestY = ay + dirY * projection;
      long offX = nearestX - x;
      long offY = nearestY - y;
      long distance = MathUtil.approxHypot(offX, offY);
      long normalX = offX / FixedPoint.fixedToIntShift((int)distance);
      long normalY = offY / FixedPoint.fixedToIntShift((int)distance);
      // The enemy is placed outside the beam by the beam range plus a ball's radius, along the
      // normal away from the contact point.
      int reach = FixedPoint.fixedToIntShift(this.getRange(index)) + this.renderer.chains[0].getVoiceLength(0);
      this.renderer.setEnemyPosition((int)(nearestX - normalX * reach), (int)(nearestY - normalY * reach), owner);
   }

   private boolean isSlow(int index) {
      return this.hasFlag(8388608, index);
   }

   private boolean isLaser(int index) {
      return this.hasFlag(4194304, index);
   }

   /**
    * Voice entries use the voice width converted to fixed point; effect entries switch the shared
    * effect to their animation and return its width.
    */
   public int getRange(int index) {
      int slot = this.flags[index] & 255;
      if (this.hasFlag(262144, index)) {
         return FixedPoint.intToFixed(VoicePool.getInstance().getVoice(slot).getWidth());
      } else {
         this.effect.setAnimation(slot, -2, false);
         return this.effect.getWidth();
      }
   }

   /**
    * Checks the kind bits in a fixed order, 4194304, 8388608, 1048576, 2097152 and 16777216, and
    * acts on the first that matches; 1048576 and 2097152 entries are marked spent, and 16777216
    * entries are hidden.
    */
   private void fire(int index, int owner) {
      if (this.hasFlag(4194304, index)) {
         this.renderer.freezeEnemy(owner);
      } else if (this.hasFlag(8388608, index)) {
         this.renderer.onPointer(this.startX[index], this.startY[index]);
         VoicePool.getInstance().pauseVoice(slotIds[6]);
      } else if (this.hasFlag(1048576, index)) {
         this.renderer.rotateSegment(this.getLink(index), owner);
         VoicePool.getInstance().pauseVoice(slotIds[5]);
         this.addFlag(33554432, index);
      } else if (this.hasFlag(2097152, index)) {
         this.renderer.bounceEnemy(index, owner);
         this.addFlag(33554432, index);
         VoicePool.getInstance().pauseVoice(slotIds[7]);
      } else if (this.hasFlag(16777216, index)) {
         this.renderer.onPointerEvent(this.curX[index], this.curY[index], owner);
         this.removeFlag(65536, index);
      }

   }

   static {
      // speedScale starts with the same value updateScale computes.
      speedScale = FixedPoint.intToFixed(200 * MathUtil.getScale() >> 12);
      slotIds = new int[9];
   }
}
