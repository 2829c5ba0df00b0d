/**
 * Drives a chain of coloured slots along the path nodes of host.levelMap, with per-slot data kept
 * in parallel arrays. Index 0 is the back of the chain, and new slots enter there at the start of
 * startNode. Each frame, advance lets throttle push the main run forward from its rearmost slot,
 * or lets shiftChain pull it back while reversed. advanceQueue feeds in new slots, processSlots
 * handles slots past activeLimit, and resolveStates steps each slot through grouping, scoring and
 * removal. The hit methods insert flying slots or start removals; a landed flight goes to
 * groupSlots, which removes runs of three or more matching kinds, and drawTargets renders from the
 * same arrays. The Actor voices are static and built by the constructor, so the static helpers
 * need them to exist, and releaseArrays tears them down for every instance.
 */
public class SoundSequencer {
   /**
    * Each constructor call sets this to 5 when GameWorld.mode is 2 and to 2 otherwise. Because it
    * is static, all code sees the value chosen by the latest instance.
    */
   public static int stepMode = 2;
   /**
    * Starts at 20 on level 0 and rises by 80/24 per level with integer division, so level 24 gives
    * 100. It scales both activeCount and the tickCounter refill in rollNext.
    */
   private int stepDelay;
   /**
    * Rolls left before rollNext picks a new kind. The same kind repeats until this drops below
    * zero.
    */
   private int tickCounter;
   /**
    * Number of kinds in play, and the number of voices createVoices builds. rollNext and getKind
    * use it as the bound for random kinds.
    */
   private int activeCount;
   private int lastRoll;
   /**
    * Node at startNode. Its first start point is the spawn point tested by reachesTarget, and it
    * is the root of the route that sortSlots walks.
    */
   private NodeTree profile;
   /**
    * Fixed point. setEnergy and getEnergy convert to and from plain ints, and a plain step per
    * frame is speed*deltaMs>>10.
    */
   private int speed;
   private GameWorld host;
   /**
    * Slots 0 to activeLimit-1 form the main run, moved by throttle and shiftChain. Slots from
    * activeLimit to queueSize-1 are handled by processSlots instead.
    */
   private int queueSize;
   private int activeLimit;
   /**
    * slotKind through slotIndex are ten parallel arrays with one entry per slot. insertSlot,
    * removeAt, removeSlot, removeRange and swapSlots move all ten together, so any new per-slot
    * array must be added to each of them.
    */
   private int[] slotKind;
   /**
    * 0 is idle, 1 is a slot inserted by tryHitLine still flying in, and 5 is a gap slot flying in.
    * 2 waits for slotTimer to run out, while 3 and 4 wait on their voice before removal;
    * resolveStates dispatches on these values.
    */
   private int[] slotState;
   private int[] slotHandle;
   /**
    * Its meaning depends on the state: launch X in fixed point for states 1 and 5, a countdown for
    * state 2, and the run length for state 4.
    */
   private int[] slotTimer;
   /**
    * Launch Y in fixed point for states 1 and 5, read by getY as the start of the flight.
    */
   private int[] slotTargetY;
   /**
    * -1 means no flag, and 9 matches any kind in groupSlots. Other values go to drawTower and,
    * when the slot is collected, to activatePowerUp.
    */
   private int[] slotFlag;
   /**
    * collectAt sets 2 on the slot that closes up to a removal. spreadGaps pulls such slots back,
    * and the contact found later resets the value to 0.
    */
   private int[] slotCounter;
   /**
    * Combo multiplier. collectAt gives 2 the first time and adds one after that, and scoreHit
    * multiplies the score by it.
    */
   private int[] slotChain;
   /**
    * Screen positions cached by the first loop of drawTargets and read by its second loop.
    */
   private short[] xPositions;
   private short[] yPositions;
   /**
    * -1 marks a slot that is queued but off the board. Otherwise this is a position along node
    * slotIndex in fixed point with a 12-bit fraction.
    */
   private int[] slotPosition;
   private byte[] slotIndex;
   /**
    * advanceSlot and the coordinate helpers overwrite this on each call, so it carries nothing
    * between calls.
    */
   private NodeTree currentDef;
   private byte startNode;
   /**
    * Four voice handles from loadHandles. A and B are drawn at the end of the node where a slot
    * left the board; idle is drawn at the spawn point, and select at the rear slot or the spawn
    * point.
    */
   private int baseHandleA, baseHandleB;
   /**
    * Kind, flag and node of the slot that last ran off an end, kept by selectSlot so updateHandles
    * can draw it there. activeSlot -1 means there is none.
    */
   private int activeSlot, activeTarget, activeIndex;
   private int idleHandle, selectHandle;
   /**
    * resetSlot sets this when a slot enters, and shiftChain clears it when the board empties.
    * updateCursor draws the select voice on the rear slot only while it is set.
    */
   private boolean pendingFlag;
   /**
    * Last step taken in throttle or pullForward. In-flight slots moved by pullForward take half of
    * it.
    */
   private int lastShift;
   /**
    * Kind and flag that the next new slot will get, rolled by rollNext.
    */
   private int nextKind, nextFlag;
   /**
    * 0 while running and 2 after stop or finish. In state 2 advanceQueue adds nothing and advance
    * does not end the level.
    */
   private int state;
   /**
    * Countdowns in the units passed to advance. While slowTicks is above 0 the rear step is
    * halved, and while reverseTicks is above 0 shiftChain runs instead of throttle.
    */
   private int slowTicks, reverseTicks;
   /**
    * Counts each slot created by spawnBatch or advanceQueue. It is compared with ballCount both to
    * stop new slots and to end the level.
    */
   private int ballsSent;
   /**
    * Two thirds of the screen width in fixed point, computed once when the class loads and used by
    * retargetInRange.
    */
   private static final int hitRadius = 2 * FixedPoint.intToFixed(Resources.getScreenWidth()) / 3;
   /**
    * Half and full pixel width of voices[0], set again by every constructor.
    */
   public static int halfLength;
   public static int fullLength;
   /**
    * -1 means there is no limit on new slots and the level never ends by count.
    */
   private int ballCount;
   /**
    * Passed to the host. -1 also stops removeIfStuck from calling countBallInHole.
    */
   private int holeLimit;
   private int pendingKind;
   /**
    * One Actor per kind, shared by every instance because the field is static. Every width read is
    * preceded by setAnimation, since the shared Actor keeps whatever frame the last caller set.
    */
   private static Actor[] voices;
   public static final int[] initialSoundIds = new int[]{65906, 65913, 65903};
   public static final int[] allSoundIds = new int[]{65906, 65913, 65903, 65907, 65943, 65941, 65890};
   /**
    * This is the same array object as allSoundIds, so a change through either name shows through
    * both.
    */
   public static final int[] soundIds = allSoundIds;
   /**
    * Copy of activeCount for static readers.
    */
   public static int kindCount;

   /**
    * Order matters here. createVoices needs activeCount, allocateArrays must come before
    * beginRound pushes slots, and loadHandles runs last. Until then idleHandle and selectHandle
    * are both 0, so resetSlot skips its voice calls during the first spawn.
    */
   public SoundSequencer(int startNode, int speed, GameWorld host, int ballCount, int holeLimit) {
      if (GameWorld.mode == 2) {
         stepMode = 5;
      } else {
         stepMode = 2;
      }
      // For example, level 12 gives 20 + 960/24 = 60.
      this.stepDelay = 20 + host.getLevel() * 80 / 24;
      // With seven sound ids and stepMode 2 this is 4*stepDelay/100, and the next line adds
      // stepMode. Level 12 gives 4*60/100 = 2, so 4 kinds in play; level 24 gives 6.
      this.activeCount = (soundIds.length - 1 - stepMode) * this.stepDelay / 100;
      this.activeCount += stepMode;
      kindCount = this.activeCount;
      this.startNode = (byte)startNode;
      this.profile = host.levelMap.getNode(startNode);
      this.speed = FixedPoint.intToFixed(speed);
      this.host = host;
      this.ballCount = ballCount;
      this.holeLimit = holeLimit;
      this.host.setHoleLimit(this.holeLimit);
      this.createVoices();
      // rollNext reads slotFlag only when activeLimit is above 0, and activeLimit is still 0 here,
      // so it can run before the arrays exist.
      this.rollNext();
      this.allocateArrays();
      voices[0].setAnimation(0, -2, false);
      halfLength = voices[0].getWidth() >> 1;
      fullLength = voices[0].getWidth();
      // Pushes ten slots, all left off the board at -1; advanceQueue later brings them on one at a
      // time.
      this.beginRound();
      // All 256 node entries start on startNode, including those of unused slots.
      for(int i = 0; i < this.slotIndex.length; ++i) {
         this.slotIndex[i] = (byte)startNode;
      }
      this.currentDef = host.levelMap.getNode(this.slotIndex[0]);
      this.loadHandles();
   }
   
   /**
    * Zeroing queueSize and activeLimit discards every slot. beginRound then pushes a fresh batch
    * of ten, so ballsSent ends at 10.
    */
   public void reset() {
      this.ballsSent = 0;
      this.queueSize = 0;
      this.activeLimit = 0;
      this.beginRound();
      this.clearEffects();
      this.rollNext();
      host.resetRoutes();
   }

   private void beginRound() {
      this.state = 0;
      this.spawnBatch();
   }
   
   /**
    * Starts four voices and keeps their handles. activeSlot -1 means nothing is shown at a path
    * end yet.
    */
   private void loadHandles() {
      this.baseHandleA = VoicePool.getInstance().startVoice(65940);
      this.baseHandleB = VoicePool.getInstance().startVoice(65948);
      this.activeSlot = -1;
      this.idleHandle = VoicePool.getInstance().startVoice(65956);
      this.selectHandle = VoicePool.getInstance().startVoice(65931);
   }

   /**
    * Half the pixel width of the kind's unflagged frame.
    */
   public int getVoiceLength(int defIndex) {
      voices[defIndex].setAnimation(0, -2, false);
      return voices[defIndex].getWidth() >> 1;
   }

   public void setEnergy(int val) {
      this.speed = FixedPoint.intToFixed(val);
   }

   public int getEnergy() {
      return FixedPoint.fixedToIntShift(this.speed);
   }

   /**
    * Fixed capacity of 256 for every per-slot array.
    */
   private void allocateArrays() {
      this.slotKind = new int[256];
      this.slotState = new int[256];
      this.slotHandle = new int[256];
      this.slotTimer = new int[256];
      this.slotTargetY = new int[256];
      this.slotFlag = new int[256];
      this.slotCounter = new int[256];
      this.slotChain = new int[256];
      this.slotPosition = new int[256];
      this.slotIndex = new byte[256];
      this.xPositions = new short[256];
      this.yPositions = new short[256];
   }

   /**
    * Also releases and drops the static voices. That affects every instance and leaves getExtent
    * and drawKind without voices until a new instance is built.
    */
   public void releaseArrays() {
      this.xPositions = null;
      this.yPositions = null;
      this.slotKind = null;
      this.slotState = null;
      this.slotHandle = null;
      this.slotTimer = null;
      this.slotTargetY = null;
      this.slotFlag = null;
      this.slotCounter = null;
      this.slotChain = null;
      this.slotPosition = null;
      this.slotIndex = null;
      if (voices != null) {
         for(int i = 0; i < voices.length; ++i) {
            if (voices[i] != null) {
               voices[i].release();
               voices[i] = null;
            }
         }
         voices = null;
      }
   }

   /**
    * One frame runs in this order: move the main run (backward while reversed, otherwise forward
    * with a possible new entry), then the slots past activeLimit, then resolve states and the
    * path-end display. The effect timers count down only while host.dialog is null.
    */
   public void advance(int decrement) {
      if (this.host.dialog == null) {
         this.slowTicks -= decrement;
         this.reverseTicks -= decrement;
      }
      // With no on-board slot left in the main run there is nothing to pull back, so reversing
      // ends early.
      if (firstActive() == this.activeLimit) {
         this.reverseTicks = 0;
      }
      if (this.reverseTicks > 0) {
         this.shiftChain(firstActive(), decrement);
      } else {
         this.throttle(decrement);
         this.advanceQueue();
      }
      this.processSlots(decrement);
      this.resolveStates();
      this.releaseActive();
      // The level is won once every counted slot has been sent and the main run is empty. A
      // ballCount of -1 never ends the level this way.
      if (this.activeLimit == 0 && this.state != 2 && this.ballCount != -1 && this.ballsSent >= this.ballCount) {
         this.host.finishLevel(true);
      }
   }

   public boolean isRunning() {
      return this.state == 0;
   }

   public void stop() {
      this.state = 2;
   }

   public void finish() {
      // Keeps removing slot 0 until none remain. removeAt also lowers activeLimit, so queueSize
      // and activeLimit both end at 0.
      for(int i = 0; this.queueSize > 0; i = 0) {
         this.removeAt(i);
      }
      this.state = 2;
   }

   /**
    * Once voice A finishes, clears activeSlot so updateHandles stops drawing, and calls pauseVoice
    * on voice B.
    */
   private void releaseActive() {
      if (this.activeSlot != -1) {
         VoicePool pool = VoicePool.getInstance();
         if (pool.isFinished(this.baseHandleA)) {
            this.activeSlot = -1;
            pool.pauseVoice(this.baseHandleB);
         }

      }
   }
   
   /**
    * Records what left the board so updateHandles can draw it. An index of 0 or below means the
    * removal reached the rearmost slot, so the game pauses and the level ends as lost.
    */
   private void selectSlot(int slotIdx) {
      this.activeSlot = this.slotKind[slotIdx];
      this.activeTarget = this.slotFlag[slotIdx];
      this.activeIndex = this.slotIndex[slotIdx];
      VoicePool.getInstance().pauseVoice(this.baseHandleA);
      if (slotIdx <= 0) {
         GameWorld.paused = true;
         this.host.finishLevel(false);
      }
   }

   /**
    * Each push inserts at index 0 and shifts earlier slots up. Setting slot 0 to -1 right after
    * keeps every new slot off the board.
    */
   private void spawnBatch() {
      for(byte i = 10; i > 0; --i) {
         ++this.ballsSent;
         this.pushSlot(this.nextKind, this.nextFlag);
         this.rollNext();
         this.slotPosition[0] = -1;
      }
   }

   /**
    * Works only on slots past activeLimit. After an in-flight slot, later slots are moved forward
    * by pullBack until one can no longer advance. A slot at a dead end is removed by mergeRun;
    * otherwise its voice follows it and its countdown runs.
    */
   private void processSlots(int deltaMs) {
      for(int i = this.activeLimit; i < this.queueSize; ++i) {
         if (this.slotState[i] == 1 || this.slotState[i] == 5) {
            for(int j = i + 1; j < this.queueSize; ++j) {
               this.pullBack(j, deltaMs);
               if (!this.advanceSlot(j, 0)) {
                  break;
               }
            }
         }
         if (!this.mergeRun(i)) {
            this.updateHandle(i);
            this.decrementTimer(i, deltaMs);
         }
      }
   }

   /**
    * Moves the chain backward while reversed, from the last active slot down to slot. If any slot
    * drops below position 0, every slot up to it is taken off the board, its voice is flagged 2,
    * and the select voice is set looping again.
    */
   private void shiftChain(int slot, int deltaMs) {
      // Gaps keep closing even while the run is reversed.
      this.spreadGaps(deltaMs);
      // The backward step uses the field speed, without the level and scarcity scaling that
      // throttle applies.
      int shift = this.speed * deltaMs >> 10;
      int i = this.activeLimit - 1;
      while(i >= slot) {
         // The front slot of the run always steps back by shift. An earlier slot that overlaps the
         // slot after it is pushed back off that slot instead.
         if (i != this.activeLimit - 1 && this.isOverlappingNext(i)) {
            this.pushForward(i, deltaMs);
            // Contact with a slot that carries a combo may complete a run.
            if (this.slotChain[i + 1] > 0 && !this.isPendingState(i + 1)) {
               this.groupSlots(i + 1);
            }
            this.slotCounter[i + 1] = 0;
         } else {
            this.advanceSlot(i, -shift);
         }
         // On an open node advanceSlot leaves a negative position, which takes the slot off the
         // board.
         if (this.slotPosition[i] >= 0) {
            this.updateHandle(i);
            this.decrementTimer(i, deltaMs);
            --i;
         } else {
            for(int j = 0; j <= i; ++j) {
               this.slotPosition[j] = -1;
               this.slotState[j] = 0;
               if (this.slotHandle[j] != -1) {
                  VoicePool.getInstance().setFlags(this.slotHandle[j], 2);
                  this.slotHandle[j] = -1;
               }
            }
            this.pendingFlag = false;
            VoicePool.getInstance().getVoice(this.selectHandle).setLooping(true);
            VoicePool.getInstance().decrementLoops(this.selectHandle);
            break;
         }
      }
   }

   /**
    * True when any slot in the main run, on the board or not, is still marked as closing a gap.
    */
   private boolean collectSlot() {
      for(int i = 0; i < this.activeLimit; ++i) {
         if (this.slotCounter[i] > 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Moves the rearmost on-board slot of the main run forward and lets pullForward carry the rest,
    * so the run is pushed from behind.
    */
   private void throttle(int deltaMs) {
      int firstIdx = firstActive();
      if (firstIdx == this.activeLimit) return;
      int speed = this.speed;
      // In a bonus stage the run stops once its front slot is at 90% of its node's path, unless a
      // gap is still closing; otherwise it moves eight times faster. For example, position 900 of
      // length 1000 gives 10*900/1000 = 9, which stops it.
      if (this.host.bonusStage) {
         if (this.activeLimit != 0 && 10 * this.slotPosition[this.activeLimit - 1] / host.levelMap.getNode(this.slotIndex[this.activeLimit - 1]).getPathLength() >= 9 && !this.collectSlot()) {
            speed = 0;
         } else {
            speed <<= 3;
         }
      }
      // Level scaling, tested in this order: below patternLength half speed, below twice that 3/4,
      // levels 34 to 38 two thirds, and 39 or more 3/4.
      if (host.getLevel() < ItemMenu.patternLength) {
         speed >>= 1;
      } else if (host.getLevel() < ItemMenu.patternLength << 1) {
         speed = 3 * speed >> 2;
      } else if (host.getLevel() > 33 && host.getLevel() < 39) {
         speed = 2 * speed / 3;
      } else if (host.getLevel() >= 39) {
         speed = 3 * speed >> 2;
      }
      // vacant counts the rear slot and the slots after it, up to the first slot still closing a
      // gap.
      int vacant = 1;
      int z = firstIdx + 1;
      while(z < this.activeLimit && this.slotCounter[z] <= 0) {
         ++vacant;
         ++z;
      }
      // The fewer connected slots there are, the faster the front moves, up to 3x. For example,
      // with speed 100 and vacant 8 this gives 100 + 200*24/32 = 250. Once every ball is
      // sent, the value is capped at speed + 2*speed*vacant/32.
      byte scarcityCutoff = 32;
      // At 32 or more, the speed is left as it is.
      if (vacant < scarcityCutoff) {
         int gainTimeBonus = speed + 2 * speed * (scarcityCutoff - vacant) / scarcityCutoff;
         if (this.ballsSent >= this.ballCount) {
            int surplusTimePenalty = speed + 2 * speed * vacant / scarcityCutoff;
            gainTimeBonus = surplusTimePenalty > gainTimeBonus ? gainTimeBonus : surplusTimePenalty;
         }
         speed = gainTimeBonus;
      }
      this.spreadGaps(deltaMs);
      int shiftAmount = speed * deltaMs >> 10;
      if (this.slowTicks > 0) {
         // While slowed, the front moves at half speed.
         shiftAmount >>= 1;
      }
      this.advanceSlot(firstIdx, shiftAmount);
      // A slot past a dead end removes the rest of the run, so returning keeps the loop from going
      // on with shifted indices.
      if (this.removeIfStuck(firstIdx)) return;
      this.updateHandle(firstIdx);
      this.decrementTimer(firstIdx, deltaMs);
      this.lastShift = shiftAmount;

      // Each later slot moves only as far as needed to clear the slot behind it. On a new contact,
      // a slot with a combo is checked for a run and its gap mark is cleared.
      for(z = firstIdx + 1; z < this.activeLimit; ++z) {
         if (this.pullForward(z, deltaMs)) {
            if (this.slotChain[z] > 0 && !this.isPendingState(z)) {
               this.groupSlots(z);
            }
            this.slotCounter[z] = 0;
         }
         if (this.removeIfStuck(z)) return;
         this.updateHandle(z);
         this.decrementTimer(z, deltaMs);
      }
   }

   /**
    * A slot marked by collectAt is pulled back toward the slot before it only if their kinds match
    * or either one is a wildcard, and the unmarked slots right after it come along. If the kinds
    * differ, its combo is dropped.
    */
   private void spreadGaps(int deltaMs) {
      for(int i = firstActive() + 1; i < this.activeLimit; ++i) {
         if (this.slotCounter[i] > 0) {
            if (this.sameKind(i, i - 1)) {
               this.pullSlot(i, deltaMs);
               for(int j = i + 1; j < this.activeLimit && this.slotCounter[j] == 0; ++j) {
                  this.pullSlot(j, deltaMs);
               }
            } else {
               this.slotChain[i] = 0;
            }
         }
      }
   }

   /**
    * Pulls backward at speed*deltaMs>>6, sixteen times the forward rate, then clears any
    * resulting overlap.
    */
   private void pullSlot(int idx, int deltaMs) {
      this.advanceSlot(idx, -(this.speed * deltaMs >> 6));
      this.pullForward(idx, deltaMs);
   }

   /**
    * Returns activeLimit when no slot of the main run is on the board.
    */
   private int firstActive() {
      int i;
      for(i = 0; i < this.activeLimit && this.slotPosition[i] < 0; ++i) {}
      return i;
   }

   /**
    * advanceSlot with a step of 0 returns false only for a slot past the end of a node with no
    * next node. That slot and everything after it in the main run are then removed, their voices
    * get flag 2, and countBallInHole runs unless the slot was kind 6.
    */
   private boolean removeIfStuck(int idx) {
      if (!this.advanceSlot(idx, 0)) {
         host.levelMap.releaseSegment(this.slotIndex[idx]);
         for(int j = idx; j < this.activeLimit; ++j) {
            if (this.slotHandle[j] != -1) {
               VoicePool.getInstance().setFlags(this.slotHandle[j], 2);
            }
         }
         this.selectSlot(idx);
         // Read before removeSlot overwrites index idx.
         boolean wasBonus = this.slotKind[idx] == 6;
         this.removeSlot(idx);
         if (!GameWorld.hasFlag(16384) && !this.host.bonusStage) {
            GameWorld.unlockFlag(16384);
         }
         if (this.holeLimit != -1 && !wasBonus) {
            this.host.countBallInHole();
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans forward from idx while the node stays the same, then removes idx through the slot where
    * the scan stopped and gives their voices flag 2. Returns false while the slot can still move.
    */
   private boolean mergeRun(int idx) {
      if (!this.advanceSlot(idx, 0)) {
         int j;
         for(j = idx; j < this.queueSize - 1 && this.slotIndex[j] == this.slotIndex[idx]; ++j) {}
         for(int i = idx; i <= j; ++i) {
            if (this.slotHandle[i] != -1) {
               VoicePool.getInstance().setFlags(this.slotHandle[i], 2);
            }
         }
         this.removeRange(idx, j + 1);
         return true;
      }
      return false;
   }
   
   /**
    * Removes slots srcIdx to activeLimit-1 and moves the tail down, so activeLimit ends at srcIdx.
    * For example, with activeLimit 8, queueSize 12 and srcIdx 5, slots 8 to 11 move to 5 to 8 and
    * queueSize becomes 9.
    */
   private void removeSlot(int srcIdx) {
      int shift = this.activeLimit - srcIdx;
      for(int i = 0; i < shift || this.activeLimit + i < this.queueSize; ++i) {
         this.slotPosition[srcIdx + i] = this.slotPosition[this.activeLimit + i];
         this.slotIndex[srcIdx + i] = this.slotIndex[this.activeLimit + i];
         this.slotKind[srcIdx + i] = this.slotKind[this.activeLimit + i];
         this.slotState[srcIdx + i] = this.slotState[this.activeLimit + i];
         this.slotHandle[srcIdx + i] = this.slotHandle[this.activeLimit + i];
         this.slotTimer[srcIdx + i] = this.slotTimer[this.activeLimit + i];
         this.slotTargetY[srcIdx + i] = this.slotTargetY[this.activeLimit + i];
         this.slotFlag[srcIdx + i] = this.slotFlag[this.activeLimit + i];
         this.slotCounter[srcIdx + i] = this.slotCounter[this.activeLimit + i];
         this.slotChain[srcIdx + i] = this.slotChain[this.activeLimit + i];
      }
      this.queueSize -= shift;
      this.activeLimit -= shift;
      host.refreshRoutes();
   }

   /**
    * Removes slots srcIdx to endIdx-1 and leaves activeLimit as it is. Its only caller is
    * mergeRun, which sees only slots at or past activeLimit.
    */
   private void removeRange(int srcIdx, int endIdx) {
      int shift = endIdx - srcIdx;
      for(int i = 0; i < shift || endIdx + i < this.queueSize; ++i) {
         this.slotPosition[srcIdx + i] = this.slotPosition[endIdx + i];
         this.slotIndex[srcIdx + i] = this.slotIndex[endIdx + i];
         this.slotKind[srcIdx + i] = this.slotKind[endIdx + i];
         this.slotState[srcIdx + i] = this.slotState[endIdx + i];
         this.slotHandle[srcIdx + i] = this.slotHandle[endIdx + i];
         this.slotTimer[srcIdx + i] = this.slotTimer[endIdx + i];
         this.slotTargetY[srcIdx + i] = this.slotTargetY[endIdx + i];
         this.slotFlag[srcIdx + i] = this.slotFlag[endIdx + i];
         this.slotCounter[srcIdx + i] = this.slotCounter[endIdx + i];
         this.slotChain[srcIdx + i] = this.slotChain[endIdx + i];
      }
      this.queueSize -= shift;
      host.refreshRoutes();
   }

   /**
    * Only state 2 counts down, so a state 4 slot keeps its run length in slotTimer.
    */
   private void decrementTimer(int idx, int deltaMs) {
      if (isDelayed(idx)) {
         this.slotTimer[idx] -= deltaMs;
      }
   }

   /**
    * Keeps the slot's voice at the slot's current screen position, including during a flight.
    */
   private void updateHandle(int idx) {
      if (this.slotHandle[idx] != -1) {
         VoicePool.getInstance().setPosition(this.slotHandle[idx], this.getX(idx), this.getY(idx));
      }
   }

   /**
    * Puts idx on the node of the slot before it, prev, when idx lags prev there or is still on the
    * node before prev's. It then steps idx forward by 32 path points (131072) until it clears
    * prev, and refines back to the smallest clearing step. Returns true only if idx had to move.
    */
   private boolean pullForward(int idx, int deltaMs) {
      int prev = idx - 1;
      // prev's anchor is the node that advanceSlot falls back to below 0, so a slot still on it
      // has not yet crossed onto prev's node.
      if (this.slotIndex[idx] == this.slotIndex[prev]) {
         if (this.slotPosition[idx] < this.slotPosition[prev]) {
            this.slotPosition[idx] = this.slotPosition[prev];
         }
      } else if (this.slotIndex[idx] == host.levelMap.getNode(this.slotIndex[prev]).getAnchor()) {
         this.slotIndex[idx] = this.slotIndex[prev];
         this.slotPosition[idx] = this.slotPosition[prev];
      }

      boolean carry = true;

      int shift;
      for(shift = 0; carry && this.overlaps(idx, prev); shift += 131072) {
         carry = this.advanceSlot(idx, 131072);
      }

      if (shift == 0) {
         return false;
      } else {
         // Each pass tries stepping back by half the previous amount, 65536 then 32768 and so on
         // down to 1, and undoes the step if the overlap comes back.
         for(int mask = 131072; mask > 1; mask >>= 1) {
            int cand = mask >> 1;
            if (this.advanceSlot(idx, -cand) && this.overlaps(idx, prev)) {
               this.advanceSlot(idx, cand);
            } else {
               shift -= cand;
            }
         }

         // Slots that are not in flight are held to 3*speed*deltaMs>>8 per call, so a push moves
         // them no faster than that. Slots in flight (state 1 or 5) are instead set to half the
         // previous shift, and any slots they hit behind them are pushed back.
         if (this.slotState[idx] != 1 && this.slotState[idx] != 5) {
            // This cap is about twelve times a plain throttle step of speed*deltaMs>>10.
            int cap = 3 * this.speed * deltaMs >> 8;
            if (shift > cap) {
               this.advanceSlot(idx, cap - shift);
               shift = cap;
            }
         } else {
            // hit is true unless the slot ran past a dead end.
            boolean hit = this.advanceSlot(idx, (this.lastShift >> 1) - shift);
            shift = this.lastShift >> 1;
            if (hit) {
               int firstIdx = firstActive();

               // Walks back from idx for as long as each slot overlaps the slot after it.
               for(int j = idx - 1; j >= firstIdx && this.isOverlappingNext(j); --j) {
                  this.pushForward(j, deltaMs);
               }
            }
         }

         this.lastShift = shift;
         return true;
      }
   }

   /**
    * Uses the same forward clear-then-refine search as pullForward, but with no node hand-over and
    * a cap of 3*speed*deltaMs>>10, a quarter of pullForward's.
    */
   private void pullBack(int idx, int deltaMs) {
      int prev = idx - 1;
      boolean carry = true;

      int shift;
      for(shift = 0; carry && this.overlaps(idx, prev); shift += 131072) {
         carry = this.advanceSlot(idx, 131072);
      }

      if (shift == 0) return;
      for(int mask = 131072; mask > 1; mask >>= 1) {
         int cand = mask >> 1;
         if (this.advanceSlot(idx, -cand) && this.overlaps(idx, prev)) {
            this.advanceSlot(idx, cand);
         } else {
            shift -= cand;
         }
      }

      int cap = 3 * this.speed * deltaMs >> 10;
      if (shift > cap) {
         this.advanceSlot(idx, cap - shift);
         shift = cap;
      }
   }

   /**
    * Moves idx backward in 32-point steps until it clears slot idx+1 or leaves the board. It then
    * refines by stepping forward in halves from 65536 to 1, undoing any step that overlaps again,
    * and caps the backward move at 3*speed*deltaMs>>10.
    */
   private void pushForward(int idx, int deltaMs) {
      int next = idx + 1;
      boolean carry = false;
      int shift = 0;

      while(this.slotPosition[idx] >= 0 && this.overlaps(idx, next)) {
         carry = true;
         this.advanceSlot(idx, -131072);
         shift += 131072;
      }


      if (!carry) return;
      for(int mask = 131072; mask > 1; mask >>= 1) {
         int cand = mask >> 1;
         this.advanceSlot(idx, cand);
         if (this.slotPosition[idx] >= 0 && this.overlaps(idx, next)) {
            this.advanceSlot(idx, -cand);
         } else {
            shift -= cand;
         }
      }

      int cap = 3 * this.speed * deltaMs >> 10;
      if (shift > cap) {
         this.advanceSlot(idx, -cap + shift);
         shift = cap;
      }
   }

   /**
    * Overlap between idx and the slot after it, tested on the start-point arrays with each slot's
    * frame width as the radius.
    */
   private boolean isOverlappingNext(int idx) {
      return MathUtil.withinCircle(this.edgeX(idx + 1), this.edgeY(idx + 1), this.getVoiceLevel(idx + 1), this.edgeX(idx), this.edgeY(idx), this.getVoiceLevel(idx));
   }

   private boolean overlaps(int a, int b) {
      return MathUtil.withinCircle(this.edgeX(a), this.edgeY(a), this.getVoiceLevel(a), this.edgeX(b), this.edgeY(b), this.getVoiceLevel(b));
   }

   /**
    * True while the rear slot is still inside the spawn point's circle, which is sized by the
    * entering slot's kind and frame. advanceQueue waits while this holds.
    */
   private boolean reachesTarget(int kind, int flag) {
      int first = firstActive();
      int headX = this.edgeX(first);
      int headY = this.edgeY(first);
      int headR = this.getVoiceLevel(first);
      int goalX = this.profile.getStartX()[0];
      int goalY = this.profile.getStartY()[0];
      voices[kind].setAnimation(flag == -1 ? 0 : 1, -2, false);
      int goalR = FixedPoint.intToFixed(voices[kind].getWidth());
      return MathUtil.withinCircle(headX, headY, headR, goalX, goalY, goalR);
   }
   
   /**
    * Hit tests use the current-point arrays through baseX and baseY, while overlap between slots
    * uses the start-point arrays through edgeX and edgeY.
    */
   private boolean intersectsSlot(int idx, int x, int y, int rVoiceFixed) {
      return MathUtil.withinCircle(baseX(idx), baseY(idx), getVoiceLevel(idx), x, y, rVoiceFixed);
   }

   private boolean intersectsVoice(int idx, int x, int y, int kind) {
      int cx = baseX(idx);
      int cy = baseY(idx);
      int rCenterFixed = getVoiceLevel(idx);
      voices[kind].setAnimation(0, -2, false);
      int rVoiceFixed = FixedPoint.intToFixed(voices[kind].getWidth());
      return MathUtil.withinCircle(cx, cy, rCenterFixed, x, y, rVoiceFixed);
   }

   /**
    * Walks down from the last slot, because collectAt shifts only higher slots down, so no slot
    * not yet visited is skipped. Off-board slots below firstActive are never checked.
    */
   private void resolveStates() {
      int firstIdx = firstActive();
      for(int i = this.queueSize - 1; i >= firstIdx; --i) {
         if (this.isReady(i)) {
            switch(this.slotState[i]) {
            case 1:
               this.groupSlots(i);
               break;
            case 2:
               this.startPending(i);
               break;
            // No break: after scoring, a state 4 slot is removed by collectAt just like state 3.
            case 4:
               this.scoreHit(i);
            case 3:
               this.collectAt(i);
               break;
            case 5:
               this.clearSlot(i);
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * State 0 is never ready, and state 2 waits on its timer. The other states wait on their voice,
    * or are ready at once when they have none.
    */
   private boolean isReady(int idx) {
      int state = this.slotState[idx];
      if (state == 0) {
         return false;
      } else if (state == 2) {
         return this.slotTimer[idx] <= 0;
      } else if (this.slotHandle[idx] == -1) {
         return true;
      } else {
         return VoicePool.getInstance().isFinished(this.slotHandle[idx]);
      }
   }

   /**
    * Moves the slot to state 3 and starts voice 65918 at its position. resolveStates removes the
    * slot once that voice finishes.
    */
   private void startPending(int idx) {
      this.slotState[idx] = 3;
      this.slotHandle[idx] = VoicePool.getInstance().startVoice(65918, this.getX(idx), this.getY(idx));
   }

   /**
    * Finds the run around srcIdx that matches rootKind, with flag 9 matching anything, and starts
    * removal when the run holds three or more slots. In the main run the run may span nodes; past
    * activeLimit it stays on srcIdx's node and at or above activeLimit.
    */
   private void groupSlots(int srcIdx) {
      int rootKind = this.slotKind[srcIdx];
      int start;
      int end;

      if (srcIdx < this.activeLimit) {
         start = firstActive();
         int scanFloor = start > 0 ? start - 1 : start;
         int kj;
         // A wildcard source takes the kind of the first non-wildcard after it when that slot and
         // the next one agree. Otherwise it takes the kind of the nearest non-wildcard before it,
         // or 0 when there is none.
         if (this.slotFlag[srcIdx] == 9) {
            for(kj = srcIdx + 1; kj < this.activeLimit && this.slotFlag[kj] == 9; ++kj) {}

            if (kj < this.activeLimit - 1 && this.slotKind[kj] == this.slotKind[kj + 1]) {
               rootKind = this.slotKind[kj];
            } else {
               for(kj = srcIdx - 1; kj >= scanFloor && this.slotFlag[kj] == 9; --kj) {}

               if (kj < scanFloor) {
                  rootKind = 0;
               } else {
                  rootKind = this.slotKind[kj];
               }
            }
         }

         for(kj = srcIdx; kj > scanFloor && this.matchesKind(kj - 1, rootKind); --kj) {}

         start = kj;

         for(kj = srcIdx; kj < this.activeLimit - 1 && this.matchesKind(kj + 1, rootKind); ++kj) {}

         end = kj;
      } else {
         int jk;
         if (this.slotFlag[srcIdx] == 9) {
            for(jk = srcIdx + 1; jk < this.queueSize && this.slotIndex[jk] == this.slotIndex[srcIdx] && this.slotFlag[jk] == 9; ++jk) {}

            if (jk < this.queueSize - 1 && this.slotIndex[jk] == this.slotIndex[srcIdx] && this.slotIndex[jk] == this.slotIndex[jk + 1] && this.slotKind[jk] == this.slotKind[jk + 1]) {
               rootKind = this.slotKind[jk];
            } else {
               for(jk = srcIdx - 1; jk >= this.activeLimit && this.slotIndex[jk] == this.slotIndex[srcIdx] && this.slotFlag[jk] == 9; --jk) {}

               if (jk < this.activeLimit || this.slotIndex[jk] != this.slotIndex[srcIdx]) {
                  rootKind = 0;
               } else {
                  rootKind = this.slotKind[jk];
               }
            }
         }

         for(jk = srcIdx; jk > this.activeLimit && this.slotIndex[jk - 1] == this.slotIndex[srcIdx] && this.matchesKind(jk - 1, rootKind); --jk) {}

         start = jk;

         for(jk = srcIdx; jk < this.queueSize - 1 && this.slotIndex[jk + 1] == this.slotIndex[srcIdx] && this.matchesKind(jk + 1, rootKind); ++jk) {}

         end = jk;
      }

      int runLen = end - start + 1;
      // The source becomes state 4 with its timer set to the run length, and the others wait 100
      // per index of distance, so removal spreads outward. For a run of five with the source in
      // the middle the timers are 200, 100, 5, 100, 200.
      if (runLen >= 3) {
         for(int i = start; i <= end; ++i) {
            if (i == srcIdx) {
               this.slotState[i] = 4;
               this.slotTimer[i] = runLen;
               this.slotHandle[i] = VoicePool.getInstance().startVoice(65918, this.getX(i), this.getY(i));
            } else {
               this.slotState[i] = 2;
               this.slotTimer[i] = 100 * Math.abs(srcIdx - i);
               this.slotChain[i] = this.slotChain[srcIdx];
            }

            this.slotCounter[i] = 0;
            if (this.slotFlag[i] == 9) {
               this.slotKind[i] = rootKind;
            }
         }
      } else if (this.slotState[srcIdx] == 1) {
         // A landed slot that formed no run goes idle and loses its voice handle.
         this.slotChain[srcIdx] = 0;
         this.clearSlot(srcIdx);
      } else {
         this.slotChain[srcIdx] = 0;
      }

   }

   /**
    * Wildcard slots match every kind.
    */
   private boolean matchesKind(int idx, int kind) {
      return this.slotKind[idx] == kind || this.slotFlag[idx] == 9;
   }

   private boolean sameKind(int groupIdx, int targetIdx) {
      return this.slotFlag[groupIdx] == 9 || this.slotFlag[targetIdx] == 9 || this.slotKind[groupIdx] == this.slotKind[targetIdx];
   }

   private void clearSlot(int idx) {
      this.slotState[idx] = 0;
      this.slotHandle[idx] = -1;
   }

   /**
    * slotTimer holds the run length here. A run of 5 plays sound 306 and adds (5-2)*100 = 300
    * coins, multiplied by slotChain when it is positive, so 600 at chain 2.
    */
   private void scoreHit(int idx) {
      Resources.playSound(256 + 10 * this.slotTimer[idx]);
      int multiplier = (this.slotTimer[idx] - 2) * 100;
      if (this.slotChain[idx] > 0) {
         multiplier *= this.slotChain[idx];
         this.host.showCombo(181, this.slotChain[idx]);
         if (!GameWorld.hasFlag(32768)) {
            GameWorld.unlockFlag(32768);
         }
      }
      GameWorld.addCoins(multiplier);
   }
   
   /**
    * Removes one slot and passes its flag, position and kind to activatePowerUp. The slot that
    * moves into idx, if still in the main run and not being removed, is marked to close the gap
    * and its combo is raised. If the slot before idx has the removed kind, it starts removal too
    * and 100 coins times the old combo are added.
    */
   private void collectAt(int idx) {
      int collectX = getX(idx);
      int collectY = getY(idx);
      if (this.slotFlag[idx] != -1) SoundEffects.getInstance().playTone(collectX, collectY);
      SoundEffects.getInstance().playWithLevel(collectX, collectY, 5 + this.slotKind[idx]);

      // Saved first because removeAt overwrites index idx.
      int baseChain = this.slotChain[idx];
      int chainValue = this.slotChain[idx];
      int stopType = this.slotFlag[idx];
      int timerValue = this.slotKind[idx];
      this.removeAt(idx);
      this.notifyListener(stopType, collectX, collectY, timerValue);
      this.recordStep(idx);
      // idx now names the slot that came after the removed one. A combo of 0 becomes 2; any other
      // value rises by one.
      if (idx < this.activeLimit && idx > 0) {
         if (!this.isPendingState(idx)) {
            this.slotCounter[idx] = 2;
            chainValue = chainValue == 0 ? 2 : chainValue + 1;
         }
         this.slotChain[idx] = chainValue;
      }

      if (idx > this.firstActive()) {
         int otherIdx = idx - 1;
         if (timerValue == this.slotKind[otherIdx] && !this.isPendingState(otherIdx)) {
            this.startPending(otherIdx);
            Actor peer = VoicePool.getInstance().getVoice(this.slotHandle[otherIdx]);
            // Sets the voice 100 before its end, so this neighbour finishes almost at once.
            peer.setTime(peer.getDuration() - 100);
            this.slotChain[otherIdx] = baseChain;
            int matchMultiplier = 100;
            if (baseChain > 0) matchMultiplier *= baseChain;
            GameWorld.addCoins(matchMultiplier);
         }
      }

   }
   
   /**
    * When the main run is empty, livesLost becomes slotPosition[0] as a percentage of node 0's
    * path, so 600 of 1200 gives 50. The ballsCleared test is an equality, so the achievement is
    * checked only on the step that reaches exactly 1000.
    */
   private void recordStep(int idx) {
      host.refreshRoutes();
      ++this.host.hitsTotal;
      if (this.activeLimit == 0) {
         this.host.livesLost = this.slotPosition[this.activeLimit] * 100 / this.host.levelMap.getNode(0).getPathLength();
      }
      ++this.host.ballsCleared;
      if (this.host.ballsCleared == 1000 && !GameWorld.isUnlocked(12)) {
         this.host.recordAchievement(12);
      }
   }

   /**
    * States 2, 3 and 4 are already on the way to removal; isHittable is the inverse of this test.
    */
   private boolean isPendingState(int idx) {
      return this.slotState[idx] == 3 || this.slotState[idx] == 4 || this.slotState[idx] == 2;
   }

   private void notifyListener(int listener, int x, int y, int id) {
      this.host.activatePowerUp(listener, new int[]{x, y, id});
   }

   /**
    * Removes one slot, and lowers activeLimit when the slot is in the active region.
    */
   private void removeAt(int srcIdx) {
      for(int i = srcIdx + 1; i < this.queueSize; ++i) {
         this.slotPosition[i - 1] = this.slotPosition[i];
         this.slotIndex[i - 1] = this.slotIndex[i];
         this.slotKind[i - 1] = this.slotKind[i];
         this.slotState[i - 1] = this.slotState[i];
         this.slotHandle[i - 1] = this.slotHandle[i];
         this.slotTimer[i - 1] = this.slotTimer[i];
         this.slotTargetY[i - 1] = this.slotTargetY[i];
         this.slotFlag[i - 1] = this.slotFlag[i];
         this.slotCounter[i - 1] = this.slotCounter[i];
         this.slotChain[i - 1] = this.slotChain[i];
      }
      --this.queueSize;
      if (srcIdx < this.activeLimit) --this.activeLimit;
   }
   
   /**
    * True when some slot from firstActive onward has this kind and no flag.
    */
   public boolean hasKindAhead(int kind) {
      boolean found = false;
      int firstIdx = firstActive();
      for(int i = firstIdx; i < this.queueSize; ++i) {
         if (this.slotFlag[i] == -1 && kind == this.slotKind[i]) {
            found = true;
            break;
         }
      }
      return found;
   }

   /**
    * A new slot comes in only after the current head has left the spawn circle. An off-board slot
    * is reused if there is one. New slots stop once ballsSent reaches a ballCount other than
    * -1.
    */
   private void advanceQueue() {
      if (this.state == 2) return;
      int firstIdx = firstActive();
      // The entering slot's kind and flag set the size of the spawn circle. That slot is the
      // off-board one just behind the rear if there is one, otherwise the pending roll.
      int kind = firstIdx > 0 ? this.slotKind[firstIdx - 1] : this.nextKind;
      int flag = firstIdx > 0 ? this.slotFlag[firstIdx - 1] : this.nextFlag;
      if (this.activeLimit != firstIdx && this.reachesTarget(kind, flag)) return;
      if (firstIdx > 0) {
         this.resetSlot(firstIdx - 1);
      } else if (this.ballCount == -1 || this.ballsSent < this.ballCount) {
         ++this.ballsSent;
         this.pushSlot(this.nextKind, this.nextFlag);
         this.rollNext();
      }
   }
   
   /**
    * Puts a slot on the board at the start of startNode. When the idle and select handles differ,
    * it pauses the idle voice while slots remain to send, sets pendingFlag, turns off looping on
    * the select voice and calls pauseVoice on it.
    */
   private void resetSlot(int idx) {
      this.slotPosition[idx] = 0;
      this.slotIndex[idx] = this.startNode;
      this.slotState[idx] = 0;
      if (this.idleHandle != this.selectHandle) {
         if (this.ballsSent < this.ballCount) {
            VoicePool.getInstance().pauseVoice(this.idleHandle);
         }
         this.pendingFlag = true;
         VoicePool.getInstance().getVoice(this.selectHandle).setLooping(false);
         VoicePool.getInstance().pauseVoice(this.selectHandle);
      }
      this.slotHandle[idx] = -1;
   }

   /**
    * The kind changes only when tickCounter runs out. The refill bound is 7 - 6*stepDelay/100,
    * which is 6 at stepDelay 20 and 1 at stepDelay 100, so low levels keep a kind for more rolls.
    */
   private void rollNext() {
      --this.tickCounter;
      if (this.tickCounter < 0) {
         this.tickCounter = 7 - 6 * this.stepDelay / 100;
         this.tickCounter = MathUtil.nextRandom(this.tickCounter);
         int pick = this.lastRoll;
         // Draws again until the kind differs from the last one, unless only one kind is in play.
         while(this.activeCount > 1 && pick == this.lastRoll) {
            pick = MathUtil.nextRandom(this.activeCount);
         }
         this.lastRoll = pick;
      }
      this.nextKind = this.lastRoll;
      // Slot 0 is the slot just pushed, so a flagged slot is never followed directly by another
      // flagged one.
      if (this.activeLimit > 0 && this.slotFlag[0] != -1) {
         this.nextFlag = -1;
      } else {
         this.nextFlag = host.rollPowerUp(host.getLevel());
         // Bonus stages never roll flags 1 or 8.
         if (this.host.bonusStage && (this.nextFlag == 1 || this.nextFlag == 8)) {
            this.nextFlag = -1;
         }
      }
   }

   /**
    * New slots always enter at index 0, the back of the main run.
    */
   private void pushSlot(int defIndex, int stopType) {
      this.insertSlot(0, true);
      this.slotKind[0] = defIndex;
      this.resetSlot(0);
      this.slotFlag[0] = stopType;
      this.slotCounter[0] = 0;
      this.slotChain[0] = 0;
   }
   
   /**
    * Opens index destIdx by moving later slots up one place; the caller fills in the new entry.
    */
   private void insertSlot(int destIdx, boolean activeSlot) {
      for(int i = this.queueSize - 1; i >= destIdx; --i) {
         this.slotPosition[i + 1] = this.slotPosition[i];
         this.slotIndex[i + 1] = this.slotIndex[i];
         this.slotKind[i + 1] = this.slotKind[i];
         this.slotState[i + 1] = this.slotState[i];
         this.slotHandle[i + 1] = this.slotHandle[i];
         this.slotTimer[i + 1] = this.slotTimer[i];
         this.slotTargetY[i + 1] = this.slotTargetY[i];
         this.slotFlag[i + 1] = this.slotFlag[i];
         this.slotCounter[i + 1] = this.slotCounter[i];
         this.slotChain[i + 1] = this.slotChain[i];
      }
      ++this.queueSize;
      if (activeSlot) {
         ++this.activeLimit;
      }
   }

   /**
    * Draws the slot that left the board at the last point of its node, with its tower if flagged,
    * and draws voice A over it, or B once A has finished. The point index is the integer part of
    * the path length.
    */
   private void updateHandles() {
      VoicePool pool = VoicePool.getInstance();
      if (this.activeSlot != -1 && (!pool.isFinished(this.baseHandleA) || !pool.isFinished(this.baseHandleB))) {
         NodeTree def = this.host.levelMap.getNode(this.activeIndex);
         int x = FixedPoint.fixedToIntShift(def.getCurX()[FixedPoint.fixedToIntShift(def.getPathLength())]);
         int y = FixedPoint.fixedToIntShift(def.getCurY()[FixedPoint.fixedToIntShift(def.getPathLength())]);
         int btnSlot = this.activeSlot;
         if (this.activeTarget == 9) {
            btnSlot = 0;
         }
         voices[btnSlot].setAnimation(this.activeTarget == -1 ? 0 : 1, -2, false);
         voices[btnSlot].draw(x, y);
         if (this.activeTarget != -1) {
            host.drawTower(this.activeTarget, x, y, true);
         }

         if (!pool.isFinished(this.baseHandleA)) {
            pool.getVoice(this.baseHandleA).draw(x, y);
         } else if (!pool.isFinished(this.baseHandleB)) {
            pool.getVoice(this.baseHandleB).draw(x, y);
         }

      }
   }

   /**
    * Draws the select voice on the rear slot while pendingFlag is set and at the spawn point
    * otherwise. The idle voice is drawn at the spawn point while it plays.
    */
   private void updateCursor() {
      if (this.activeLimit > 0 && !VoicePool.getInstance().isFinished(this.selectHandle)) {
         int firstIdx = this.firstActive();
         if (firstIdx < this.activeLimit) {
            if (this.pendingFlag) {
               int x = this.getX(firstIdx);
               int y = this.getY(firstIdx);
               VoicePool.getInstance().getVoice(this.selectHandle).draw(x, y);
            } else {
               NodeTree def = this.host.levelMap.getNode(this.startNode);
               int x = FixedPoint.fixedToIntShift(def.getCurX()[0]);
               int y = FixedPoint.fixedToIntShift(def.getCurY()[0]);
               VoicePool.getInstance().getVoice(this.selectHandle).draw(x, y);
            }
         }
      }

      if (!VoicePool.getInstance().isFinished(this.idleHandle)) {
         NodeTree def = this.host.levelMap.getNode(this.startNode);
         int x = FixedPoint.fixedToIntShift(def.getCurX()[0]);
         int y = FixedPoint.fixedToIntShift(def.getCurY()[0]);
         VoicePool.getInstance().getVoice(this.idleHandle).draw(x, y);
      }
   }

   /**
    * The first loop caches each on-board slot's screen position and finds the nearest slot above
    * the base point within half a kind-0 width sideways, then a line is drawn from the base up to
    * it. The second loop draws from the cached positions, so the two loops must stay in this
    * order.
    */
   public void drawTargets() {
      updateHandles();
      Surface graphics = Resources.getSurface();
      int bestDistSq = Integer.MAX_VALUE;
      int pathX = voices[0].getWidth() >> 1;
      short closestY = 0;
      int i;
      for(i = 0; i < this.queueSize; ++i) {
         if (isActive(i)) {
            this.xPositions[i] = (short)getX(i);
            this.yPositions[i] = (short)getY(i);
            if (yPositions[i] < host.levelMap.getBaseY()) {
               int distX = Math.abs(this.xPositions[i] - host.levelMap.getBaseX());
               if (distX < pathX) {
                  int distY = Math.abs(this.yPositions[i] - host.levelMap.getBaseY());
                  int distSq = distX * distX + distY * distY;
                  if (distSq < bestDistSq) {
                     bestDistSq = distSq;
                     closestY = this.yPositions[i];
                  }
               }
            }
         }
      }
      voices[0].setAnimation(0, -2, false);
      // closestY stays 0 when no slot qualifies, which skips the line.
      if (closestY > 0) {
         graphics.setColor(16711680);
         graphics.drawLine(host.levelMap.getBaseX(), closestY, host.levelMap.getBaseX(), host.levelMap.getBaseY());
      }
      int visibleCount = 0;
      int lastKind = 0;
      for(i = 0; i < this.queueSize; ++i) {
         if (isActive(i)) {
            short cx = xPositions[i];
            short cy = yPositions[i];
            if (MathUtil.inRectCentered(cx, cy, halfLength)) {
               int btn = this.slotKind[i];
               // Wildcard slots are drawn with voice 0.
               if (this.slotFlag[i] == 9) {
                  btn = 0;
               }
               voices[btn].setAnimation(this.slotFlag[i] == -1 ? 0 : 1, -2, false);
               voices[btn].draw(cx, cy);
               if (this.slotFlag[i] != -1) {
                  host.drawTower(this.slotFlag[i], cx, cy, true);
               }
            }
         }
      }
      updateCursor();
   }

   private boolean isActive(int idx) {
      return this.slotPosition[idx] >= 0;
   }
   
   private boolean isDelayed(int idx) {
      return this.slotState[idx] == 2;
   }

   /**
    * In flight, moves from the launch X kept in slotTimer to the path position as the voice plays:
    * launch 100, path 200 and 30 of 60 elapsed give 150. Otherwise it is the path position,
    * converted to an int.
    */
   private int getX(int idx) {
      int posFixed;
      switch(this.slotState[idx]) {
      case 1:
      case 5: {
         Actor voice = VoicePool.getInstance().getVoice(this.slotHandle[idx]);
         int elapsed = voice.getElapsed();
         int duration = voice.getDuration();
         int goalX = this.baseX(idx);
         int startX = this.slotTimer[idx];
         posFixed = startX + (goalX - startX) * elapsed / duration;
         break;
      }
      default:
         posFixed = this.baseX(idx);
      }
      return FixedPoint.fixedToIntShift(posFixed);
   }
   
   /**
    * Same as getX, with the launch Y taken from slotTargetY.
    */
   private int getY(int idx) {
      int posFixed;
      switch(this.slotState[idx]) {
      case 1:
      case 5: {
         Actor voice = VoicePool.getInstance().getVoice(this.slotHandle[idx]);
         int elapsed = voice.getElapsed();
         int duration = voice.getDuration();
         int goalY = this.baseY(idx);
         int startY = this.slotTargetY[idx];
         posFixed = startY + (goalY - startY) * elapsed / duration;
         break;
      }
      default:
         posFixed = this.baseY(idx);
      }
      return FixedPoint.fixedToIntShift(posFixed);
   }
   
   /**
    * Samples points half a kind extent apart, from the segment start toward its end, and inserts a
    * flying slot at the first slot hit. A zero-length segment hits nothing; a length of 10 extents
    * gives 21 samples.
    */
   public boolean tryHitLine(int segStartX, int segStartY, int segEndX, int segEndY, int defIndex, boolean releasePending) {
      long lineLen = MathUtil.approxHypot(segEndX - segStartX, segEndY - segStartY);
      if (lineLen == 0L) return false;
      long subStep = getExtent(defIndex) / 2;
      int steps = (int)(lineLen / subStep);
      int s = steps;
      while(s >= 0) {
         if (tryHitSlot(
             (int)(segEndX + (segStartX - segEndX) * s * subStep / lineLen),
             (int)(segEndY + (segStartY - segEndY) * s * subStep / lineLen),
             defIndex, releasePending)) return true;
         --s;
      }
      return false;
   }
   
   /**
    * Uses the width of the last voice as the hit radius and inserts a kind 6 gap slot at the first
    * slot it touches.
    */
   public boolean tryHitAt(int hitX, int hitY) {
      int visualRadius = FixedPoint.intToFixed(voices[voices.length - 1].getWidth());
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (this.isHittable(i) && this.intersectsSlot(i, hitX, hitY, visualRadius)) {
            this.insertGap(hitX, hitY, i);
            return true;
         }
      }
      return false;
   }

   /**
    * Scans upward from the rear on-board slot, so the lowest hittable index wins.
    */
   private boolean tryHitSlot(int x, int y, int defIndex, boolean flag) {
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (this.isHittable(i) && this.intersectsVoice(i, x, y, defIndex)) {
            this.insertPoint(x, y, defIndex, flag, i);
            return true;
         }
      }
      return false;
   }

   // Returns the kind of the first slot hit along the segment, or -1248 when none is hit.
   public int findKindOnLine(int segStartX, int segStartY, int segEndX, int segEndY, int defIndex) {
      long lineLen = MathUtil.approxHypot(segEndX - segStartX, segEndY - segStartY);
      if (lineLen == 0L) return -1248;
      long subStep = getExtent(defIndex) / 2;
      for(int s = (int)(lineLen / subStep); s >= 0; --s) {
         int kind = kindAt(
             (int)(segEndX + (segStartX - segEndX) * s * subStep / lineLen),
             (int)(segEndY + (segStartY - segEndY) * s * subStep / lineLen),
             defIndex);
         if (kind != -1248) return kind;
      }
      return -1248;
   }

   private int kindAt(int x, int y, int defIndex) {
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (this.isHittable(i) && this.intersectsVoice(i, x, y, defIndex)) {
            return this.slotKind[i];
         }
      }
      return -1248;
   }
   
   /**
    * In the main run the new slot goes after the hit slot; past activeLimit it takes the hit
    * slot's index, in front of it. It starts on the hit slot's node and position in state 1, with
    * the launch point kept in slotTimer and slotTargetY, and later frames push it clear of its
    * neighbours.
    */
   private void insertPoint(int x, int y, int defIndex, boolean flag, int idx) {
      int pos = this.slotPosition[idx];
      byte currentIdx = this.slotIndex[idx];
      boolean isActive = idx < this.activeLimit;
      if (isActive) {
         ++idx;
      }
      this.insertSlot(idx, isActive);
      this.slotPosition[idx] = pos;
      this.slotIndex[idx] = currentIdx;
      this.slotKind[idx] = defIndex;
      this.slotState[idx] = 1;
      this.slotHandle[idx] = VoicePool.getInstance().startVoice(65901, x, y);
      this.slotTimer[idx] = x;
      this.slotTargetY[idx] = y;
      this.slotCounter[idx] = 0;
      this.slotChain[idx] = 0;
      if (flag) {
         this.slotFlag[idx] = 9;
      } else {
         this.slotFlag[idx] = -1;
      }
   }
   
   /**
    * Placed the same way as in insertPoint, but with kind 6, state 5 and no flag. resolveStates
    * turns state 5 idle once its voice finishes.
    */
   private void insertGap(int x, int y, int idx) {
      int pos = this.slotPosition[idx];
      byte currentIdx = this.slotIndex[idx];
      boolean isActive = idx < this.activeLimit;
      if (isActive) {
         ++idx;
      }
      this.insertSlot(idx, isActive);
      this.slotPosition[idx] = pos;
      this.slotIndex[idx] = currentIdx;
      this.slotKind[idx] = 6;
      this.slotState[idx] = 5;
      this.slotHandle[idx] = VoicePool.getInstance().startVoice(65901, x, y);
      this.slotTimer[idx] = x;
      this.slotTargetY[idx] = y;
      this.slotCounter[idx] = 0;
      this.slotChain[idx] = 0;
      this.slotFlag[idx] = -1;
   }
   
   /**
    * Samples the segment from start to end in steps of defIndex/2 and returns the first hitSegment
    * result, or null. Here defIndex serves directly as the step and the hit radius, not as a voice
    * index.
    */
   public int[] findHitPoint(int flightCenterX, int flightCenterY, int segStartX, int segStartY, int segEndX, int segEndY, int defIndex, boolean releasePending) {
      long lineLen = MathUtil.approxHypot(segEndX - segStartX, segEndY - segStartY);
      if (lineLen == 0L) return null;
      long subStep = defIndex / 2;
      int steps = (int)(lineLen / subStep);
      int[] result = null;

      for (int s = steps; s >= 0; --s) {
         int[] hitResult = hitSegment(flightCenterX, flightCenterY,
              (int)(segEndX + (segStartX - segEndX) * s * subStep / lineLen),
              (int)(segEndY + (segStartY - segEndY) * s * subStep / lineLen),
              defIndex, releasePending);
         if (hitResult != null) {
            result = hitResult;
            break;
         }
      }
      return result;
   }

   /**
    * Reflects the aim vector off the line from the hit point to the slot centre: r = a -
    * 2(a·n)n/|n|^2. For aim (10, 0) and n = (-5, 0), dotDiv is -10 and r is (-10, 0). The result
    * is {refX, refY, fireX, fireY}.
    */
   private int[] hitSegment(int aimX, int aimY, int fireX, int fireY, int defIndex, boolean releasePending) {
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (this.isHittable(i) && this.intersectsSlot(i, fireX, fireY, defIndex)) {
            long normX = baseX(i) - fireX;
            long normY = baseY(i) - fireY;
            long dist = MathUtil.approxHypot(normX, normY);
            long dotDiv = (aimX * normX + aimY * normY) / dist;
            int refX = (int)(aimX - 2L * normX * dotDiv / dist);
            int refY = (int)(aimY - 2L * normY * dotDiv / dist);
            int firstIdx = firstActive();
            // With releasePending, the hit slot and its hittable neighbours are first checked for
            // runs. Then the hit slot always starts removal, and each neighbour does if it is
            // still hittable.
            if (releasePending) {
               if (i > firstIdx && isHittable(i - 1)) {
                  groupSlots(i - 1);
               }

               if (isHittable(i)) {
                  groupSlots(i);
               }

               if (i < queueSize - 1 && isHittable(i + 1)) {
                  groupSlots(i + 1);
               }
            }

            if (i > firstIdx && isHittable(i - 1)) {
               startPending(i - 1);
            }

            startPending(i);
            if (i < queueSize - 1 && isHittable(i + 1)) {
               startPending(i + 1);
            }
            return new int[]{refX, refY, fireX, fireY};
         }
      }
      return null;
   }

   /**
    * Samples from the fire point toward the flight centre in steps of defIndex/2, and the first
    * slot touched starts removal.
    */
   public boolean hitAlong(int x, int y, int flightCenterX, int flightCenterY, int fireX, int fireY, int defIndex) {
      long pathLen = MathUtil.approxHypot(fireX - flightCenterX, fireY - flightCenterY);
      long subStep = defIndex / 2;
      int steps = (int)(pathLen / subStep);
      int s = steps;
      while(s >= 0) {
         if (this.hitAt(x, y, (int)(fireX + (flightCenterX - fireX) * s * subStep / pathLen), (int)(fireY + (flightCenterY - fireY) * s * subStep / pathLen), defIndex)) return true;
         --s;
      }
      return false;
   }
   
   private boolean hitAt(int x, int y, int fireX, int fireY, int defIndex) {
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (this.isHittable(i) && this.intersectsSlot(i, fireX, fireY, defIndex)) {
            this.startPending(i);
            return true;
         }
      }
      return false;
   }

   /**
    * Slots already on the way to removal cannot be hit again.
    */
   private boolean isHittable(int idx) {
      int state = this.slotState[idx];
      return state != 3 && state != 4 && state != 2;
   }

   /**
    * Position is fixed point with a 12-bit fraction. The integer part picks the path point and the
    * low 12 bits blend toward the next one. For example, 0x2800 lies halfway between point 2 and
    * point 3. The point after the integer part must exist, so positions stay below
    * getPathLength().
    */
   private int baseX(int idx) {
      this.currentDef = host.levelMap.getNode(this.slotIndex[idx]);
      int segStart = this.currentDef.getCurX()[FixedPoint.fixedToIntShift(this.slotPosition[idx])];
      int frac = this.slotPosition[idx] & 0xfff;
      int segEnd = this.currentDef.getCurX()[FixedPoint.fixedToIntShift(this.slotPosition[idx]) + 1];
      return segStart + ((segEnd - segStart) * frac >> 12);
   }

   private int baseY(int idx) {
      this.currentDef = host.levelMap.getNode(this.slotIndex[idx]);
      int segStartY = this.currentDef.getCurY()[FixedPoint.fixedToIntShift(this.slotPosition[idx])];
      int frac = this.slotPosition[idx] & 0xfff;
      int segEndY = this.currentDef.getCurY()[FixedPoint.fixedToIntShift(this.slotPosition[idx]) + 1];
      return segStartY + ((segEndY - segStartY) * frac >> 12);
   }
   
   /**
    * Same interpolation as baseX, but over the start-point arrays used for overlap between slots.
    */
   private int edgeX(int idx) {
      this.currentDef = host.levelMap.getNode(this.slotIndex[idx]);
      int segStart = this.currentDef.getStartX()[FixedPoint.fixedToIntShift(this.slotPosition[idx])];
      int frac = this.slotPosition[idx] & 0xfff;
      int segEnd = this.currentDef.getStartX()[FixedPoint.fixedToIntShift(this.slotPosition[idx]) + 1];
      return segStart + ((segEnd - segStart) * frac >> 12);
   }
   
   private int edgeY(int idx) {
      this.currentDef = host.levelMap.getNode(this.slotIndex[idx]);
      int segStartY = this.currentDef.getStartY()[FixedPoint.fixedToIntShift(this.slotPosition[idx])];
      int frac = this.slotPosition[idx] & 0xfff;
      int segEndY = this.currentDef.getStartY()[FixedPoint.fixedToIntShift(this.slotPosition[idx]) + 1];
      return segStartY + ((segEndY - segStartY) * frac >> 12);
   }

   /**
    * Only kinds below activeCount get an Actor, and endless stages also add the last one. The
    * other entries stay null, so any kind passed to the static helpers must have a voice.
    */
   private void createVoices() {
      voices = new Actor[soundIds.length];
      for(int i = 0; i < this.activeCount; ++i) {
         voices[i] = new Actor(soundIds[i]);
      }
      if (host.endlessStage) {
         voices[voices.length - 1] = new Actor(soundIds[voices.length - 1]);
      }
   }
   
   /**
    * Radius for overlap and hit tests: the current frame width in fixed point, using frame 1 for
    * flagged slots.
    */
   private int getVoiceLevel(int idx) {
      voices[this.slotKind[idx]].setAnimation(this.slotFlag[idx] == -1 ? 0 : 1, -2, false);
      return FixedPoint.intToFixed(voices[this.slotKind[idx]].getWidth());
   }

   /**
    * Chooses a kind from the first 10 queued slots. It skips kind 6 for up to 10 tries, then falls
    * back to a random one of the activeCount kinds that have a voice.
    */
   public int getKind() {
      if (this.queueSize == 0) {
         return MathUtil.nextRandom(this.activeCount);
      }
      int depth = this.queueSize > 10 ? 10 : this.queueSize;
      int z = MathUtil.nextRandom(depth);
      for(int i = 10; i > 0 && this.slotKind[z] == 6; z = MathUtil.nextRandom(depth)) {
         --i;
      }
      return this.slotKind[z] == 6 ? MathUtil.nextRandom(this.activeCount) : this.slotKind[z];
   }

   /**
    * Static, so it relies on the voices built by the latest constructor.
    */
   public static int getExtent(int defIndex) {
      voices[defIndex].setAnimation(0, -2, false);
      return FixedPoint.intToFixed(voices[defIndex].getWidth());
   }
   
   /**
    * Counted down by advance's argument. A new call restarts the countdown rather than adding to
    * it.
    */
   public void slowDown() {
      this.slowTicks = 10000;
   }
   
   public boolean isSlowed() {
      return this.slowTicks > 0;
   }
   
   public boolean isReversed() {
      return this.reverseTicks > 0;
   }
   
   /**
    * Like slowDown, a new call restarts the countdown at 6666.
    */
   public void reverse() {
      this.reverseTicks = 6666;
   }

   /**
    * Recolours every slot from firstActive onward that lies within hitRadius of the point.
    */
   public void retargetInRange(int hitX, int hitY, int defIndex) {
      for(int i = firstActive(); i < this.queueSize; ++i) {
         if (MathUtil.withinCircle(hitX, hitY, hitRadius, this.baseX(i), this.baseY(i), this.getVoiceLevel(i))) {
            this.slotKind[i] = defIndex;
         }
      }
   }

   public void setTargetKind(int defIndex) {
      this.pendingKind = defIndex;
      this.fireKind();
   }
   
   /**
    * Walks down from the last slot because collectAt removes the slot and shifts higher ones. It
    * adds 100 coins per slot on top of what collectAt does, so four matches give 400.
    */
   private void fireKind() {
      int totalScore = 0;
      int z = firstActive();
      for(int i = this.queueSize - 1; i >= z; --i) {
         if (this.slotKind[i] == this.pendingKind) {
            this.collectAt(i);
            totalScore += 100;
         }
      }
      GameWorld.addCoins(totalScore);
   }
   
   public void clearEffects() {
      this.slowTicks = 0;
      this.reverseTicks = 0;
   }

   /**
    * Moves a slot along its node and past the end hands it to the next node (getCurrent), keeping
    * the surplus: position 4500 on a path of length 4096 becomes 404 on the next node. With no
    * next node (getUsed() 0) it returns false and the position stays past the end. Below 0 on a
    * node that is not open it moves to the anchor node; on an open node it stays negative, off the
    * board.
    */
   public boolean advanceSlot(int idx, int shift) {
      this.currentDef = host.levelMap.getNode(this.slotIndex[idx]);
      this.slotPosition[idx] += shift;
      if (this.slotPosition[idx] >= this.currentDef.getPathLength()) {
         if (this.currentDef.getUsed() != 0) {
            this.slotPosition[idx] -= this.currentDef.getPathLength();
            this.slotIndex[idx] = (byte)this.currentDef.getCurrent();
            return true;
         }
         return false;
      }
      if (this.slotPosition[idx] < 0 && !this.currentDef.isOpen()) {
         this.slotIndex[idx] = (byte)this.currentDef.getAnchor();
         this.slotPosition[idx] += this.host.levelMap.getNode(this.slotIndex[idx]).getPathLength();
      }
      return true;
   }

   /**
    * Lists the nodes reached from profile by following getCurrent, and moves slots on those nodes
    * to the front. Those slots are sorted from rear to front and become the main run, then the
    * rest are sorted.
    */
   public void sortSlots() {
      int tree_nodes = this.profile.countNodes();
      int[] tree = new int[tree_nodes];
      int m = 0;
      // When a node has no next node (-1), the walk stays on it, so its index repeats in the list.
      for(NodeTree dfs = this.profile; m < tree_nodes; ++m) {
         tree[m] = dfs.getIndex();
         if (dfs.getCurrent() != -1) {
            dfs = this.host.levelMap.getNode(dfs.getCurrent());
         }
      }
      int k = 0;
      m = 0;
      for(int z = 0; z < this.queueSize; ++z) {
         for(int i = 0; i < tree_nodes; ++i) {
            if (this.slotIndex[z] == tree[i]) {
               ++m;
               break;
            }
         }
      }
      // Any slot below m that is not on the route is swapped with the first later slot that is.
      for(int z = 0; z < m; ++z) {
         k = 0;
         for(int i = 0; i < tree_nodes; ++i) {
            if (this.slotIndex[z] == tree[i]) {
               k = 1;
            }
         }
         if (k == 0) {
            for(int j = m; j < this.queueSize; ++j) {
               for(int i = 0; i < tree_nodes; ++i) {
                  if (this.slotIndex[j] == tree[i]) {
                     k = 1;
                     break;
                  }
               }
               if (k != 0) {
                  this.swapSlots(z, j);
                  break;
               }
            }
         }
      }
      // Each pass leaves at y the slot ranked last by isLess among 0 to y, so index 0 ends at the
      // back, the order throttle relies on.
      for(int y = m - 1; y >= 0; --y) {
         for(int x = 0; x < y; ++x) {
            if (this.isLess(y, x)) {
               this.swapSlots(y, x);
            }
         }
      }
      this.activeLimit = m;
      for(int y = this.queueSize - 1; y >= m; --y) {
         for(int x = m; x < y; ++x) {
            if (this.isLess(y, x)) {
               this.swapSlots(y, x);
            }
         }
      }
   }
   
   /**
    * On the same node the lower position comes first. A slot on the node that the other slot's
    * node names as its anchor also comes first, and slots on unrelated nodes compare as not less.
    */
   private boolean isLess(int centralIdx, int neighborIdx) {
      if (this.slotIndex[centralIdx] == this.slotIndex[neighborIdx]) {
         return this.slotPosition[centralIdx] < this.slotPosition[neighborIdx];
      } else if (this.host.levelMap.getNode(this.slotIndex[centralIdx]).getAnchor() == this.slotIndex[neighborIdx]) {
         return false;
      } else if (this.host.levelMap.getNode(this.slotIndex[neighborIdx]).getAnchor() == this.slotIndex[centralIdx]) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Swaps all ten per-slot arrays. The cached screen positions are left alone because drawTargets
    * rewrites them each time.
    */
   private void swapSlots(int aIdx, int bIdx) {
      int tmpPosition = this.slotPosition[aIdx];
      this.slotPosition[aIdx] = this.slotPosition[bIdx];
      this.slotPosition[bIdx] = tmpPosition;
      byte tmpIndex = this.slotIndex[aIdx];
      this.slotIndex[aIdx] = this.slotIndex[bIdx];
      this.slotIndex[bIdx] = tmpIndex;
      int tmpKind = this.slotKind[aIdx];
      this.slotKind[aIdx] = this.slotKind[bIdx];
      this.slotKind[bIdx] = tmpKind;
      int tmpMethod = this.slotState[aIdx];
      this.slotState[aIdx] = this.slotState[bIdx];
      this.slotState[bIdx] = tmpMethod;
      int tmpHandle = this.slotHandle[aIdx];
      this.slotHandle[aIdx] = this.slotHandle[bIdx];
      this.slotHandle[bIdx] = tmpHandle;
      int tmpTimer = this.slotTimer[aIdx];
      this.slotTimer[aIdx] = this.slotTimer[bIdx];
      this.slotTimer[bIdx] = tmpTimer;
      int tmpTargetY = this.slotTargetY[aIdx];
      this.slotTargetY[aIdx] = this.slotTargetY[bIdx];
      this.slotTargetY[bIdx] = tmpTargetY;
      int tmpFlag = this.slotFlag[aIdx];
      this.slotFlag[aIdx] = this.slotFlag[bIdx];
      this.slotFlag[bIdx] = tmpFlag;
      int tmpCount = this.slotCounter[aIdx];
      this.slotCounter[aIdx] = this.slotCounter[bIdx];
      this.slotCounter[bIdx] = tmpCount;
      int tmpChain = this.slotChain[aIdx];
      this.slotChain[aIdx] = this.slotChain[bIdx];
      this.slotChain[bIdx] = tmpChain;
   }

   public int size() {
      return this.queueSize;
   }
   
   /**
    * True when any slot from firstActive onward sits on one of def's getSlot nodes.
    */
   public boolean containsKind(NodeTree def) {
      boolean result = false;
      for(int i = firstActive(); i < this.queueSize; ++i) {
         for(int j = 0; j < def.getUsed(); ++j) {
            if (this.slotIndex[i] == def.getSlot(j)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }
   
   public static void drawKind(int defIndex, int x, int y) {
      voices[defIndex].setAnimation(0, -2, false);
      voices[defIndex].draw(x, y);
   }
}
