// Singleton that manages a pool of 256 slots (8 ints each: x, y, velocityX,
// velocityY, type, life, level, flags) stored in a packed int[] buffer.
// Slots are advanced over time and drawn with the loaded actors.
public class SoundEffects {

    // Slot storage: 256 slots * 8 int fields each
    // Each slot: [x_fixed, y_fixed, vx_fixed, vy_fixed, type, life, level, flags]
    private int[] voiceData;
    private int[] voiceStorage;

    // Base velocity magnitude for randomness
    private int baseSpeed;
    private int gravity;

    // Ring-buffer write cursor
    private int nextSlot;

    private int[] instrumentIndex;

    public Actor[] instruments;

    /**
     * Created eagerly, so the slot buffer exists before getInstance is first called.
     */
    private static final SoundEffects instance = new SoundEffects();

    private SoundEffects() {
        reset();
        return;
    }

    public static SoundEffects getInstance() {
        return instance;
    }

    public void reset() {
        // 2048 ints is 256 slots of 8 fields, matching the modulo in writeSlot.
        voiceStorage = new int[2048];
        baseSpeed = 280;
        gravity = 4;
        setVoiceData(voiceStorage);
        clearVoices();
        return;
    }

    public void loadInstruments(int[] actorIds) {
        instruments = new Actor[actorIds.length];
        instrumentIndex = new int[11];
        // Lookup table: {actor id, level} pairs
        int[] toneTable = {
            65911, 0, 65900, 1, 65925, 2, 65904, 3, 65933, 4,
            65921, 5, 65915, 6, 65895, 7, 65920, 8, 65950, 9,
            65926, 10
        };
        for (int i = 0; i < actorIds.length; i++) {
            instruments[i] = new Actor(actorIds[i]);
            for (int j = 0; j < toneTable.length; j += 2) {
                if (actorIds[i] == toneTable[j]) {
                    // Maps a level (0..10) to the index of its actor in instruments. Levels whose
                    // id was not supplied keep index 0.
                    instrumentIndex[toneTable[j + 1]] = i;
                    break;
                }
            }
        }
    }

    // Deactivate all slots (set life to 0)
    public void clearVoices() {
        // Zero the life field (index 5) of every 8-int slot
        for (int i = 0; i < voiceData.length; i += 8) {
            voiceData[i + 5] = 0;
        }
        nextSlot = 0;
        return;
    }

    public void release() {
        clearVoices();
        if (instruments != null) {
            for (int i = 0; i < instruments.length; i++) {
                instruments[i].release();
                instruments[i] = null;
            }
        }
        instruments = null;
        instrumentIndex = null;
        return;
    }

    public void setVoiceData(int[] data) {
        voiceData = data;
        return;
    }

    // Write a new slot into the ring buffer
    private void writeSlot(int x, int y, int vx, int vy, int type, int life, int level, int flags) {
        int idx = nextSlot++;
        // Wraps at 256, so once full the oldest slots are overwritten, whether or not they are
        // still live.
        nextSlot = nextSlot % 256;
        int base = idx * 8; // 8 fields per slot
        voiceData[base + 0] = x;
        voiceData[base + 1] = y;
        voiceData[base + 2] = vx;
        voiceData[base + 3] = vy;
        voiceData[base + 4] = type;
        voiceData[base + 5] = life;
        voiceData[base + 6] = level;
        voiceData[base + 7] = flags;
        return;
    }

    // Burst of 16 type-1 slots at level 0
    public void playTone(int fixedX, int fixedY) {
        // Velocities fall roughly in (-spread/2, spread/2]. For example, baseSpeed 280 gives about
        // ±280.
        int spread = baseSpeed * 2;
        int count = 16;
        for (int i = 0; i < count; i++) {
            writeSlot(
                    FixedPoint.intToFixed(fixedX),
                    FixedPoint.intToFixed(fixedY),
                    spread / 2 - MathUtil.nextRandom(spread),
                    spread / 2 - MathUtil.nextRandom(spread),
                    1, 1200, 0, 0
            );
        }
        return;
    }

    // Burst of 16 type-1 slots at a given level
    public void playWithLevel(int fixedX, int fixedY, int level) {
        // Levels above 10 have no entry in instrumentIndex, so they are redirected to the level-3
        // burst.
        if (level > 10) {
            playDefault(fixedX, fixedY);
            return;
        }
        int spread = baseSpeed * 2;
        int count = 16;
        for (int i = 0; i < count; i++) {
            writeSlot(
                    FixedPoint.intToFixed(fixedX),
                    FixedPoint.intToFixed(fixedY),
                    spread / 2 - MathUtil.nextRandom(spread),
                    spread / 2 - MathUtil.nextRandom(spread),
                    1, 600, level, 0
            );
        }
        return;
    }

    // Burst of 16 type-1 slots at level 3
    public void playDefault(int fixedX, int fixedY) {
        int count = 16;
        for (int i = 0; i < count; i++) {
            writeSlot(
                    FixedPoint.intToFixed(fixedX),
                    FixedPoint.intToFixed(fixedY),
                    baseSpeed / 2 - MathUtil.nextRandom(baseSpeed),
                    baseSpeed / 2 - MathUtil.nextRandom(baseSpeed),
                    1, 600, 3, 0
            );
        }
        return;
    }

    // 16 stationary type-5 slots at random x positions
    public void playRandomVoice(int fixedX, int fixedY) {
        int count = 16;
        for (int i = 0; i < count; i++) {
            int rx = MathUtil.nextRandom(Resources.getScreenWidth());
            int ry = MathUtil.nextRandom(35);
            writeSlot(
                    FixedPoint.intToFixed(rx),
                    FixedPoint.intToFixed(fixedY + ry),
                    0, 0,
                    5, 800, 4, 0
            );
        }
        return;
    }

    public void playWithVolume(int fixedX, int fixedY, int diameter, int richness, int ringType) {
        // Burst size grows by one per 128 of richness. For example, richness 300 gives 3. Only
        // ring types 2 and 4 use it.
        int burst = 1 + (richness >> 7);
        int offset = baseSpeed / 8;

        // Ring type 3 is a single stationary slot
        if (ringType == 3) {
            writeSlot(
                    FixedPoint.intToFixed(fixedX),
                    FixedPoint.intToFixed(fixedY),
                    0, 0,
                    3, 400, 1, 0
            );
            return;
        }

        int soundType = 2;
        int life = 400;
        int level = diameter;
        if (ringType == 4) {
            soundType = 4;
            life = 150;
            level = 2;
        }
        // Ring types other than 2, 3 and 4 write nothing.
        if (ringType == 2 || ringType == 4) {

            int i = 0;
            int rx = 0;
            int ry = 0;
            while (i < burst) {
                rx = fixedX + MathUtil.nextRandom(baseSpeed / 16);
                ry = fixedY + MathUtil.nextRandom(baseSpeed / 32);
                writeSlot(
                        FixedPoint.intToFixed(rx),
                        FixedPoint.intToFixed(ry),
                        offset - MathUtil.nextRandom(baseSpeed),
                        offset - MathUtil.nextRandom(baseSpeed),
                        soundType, life, level, 0
                );
                i++;
            }
        }
        return;
    }

    public void update(int dtMs) {
        // Time-based phase offset
        int seed = (int) System.currentTimeMillis();

        for (int i = 0; i < voiceData.length; i += 8) {
            if (voiceData[i + 5] > 0) {
                // Decrement life
                voiceData[i + 5] -= dtMs;

                switch (voiceData[i + 4]) {

                    // Linear movement with gravity on vy
                    case 1: // linear movement + gravity
                        // Life starts at 1200 and the first 600 is a delay; the slot neither moves
                        // nor draws until life is 600 or less.
                        if (voiceData[i + 5] > 600) break;
                        voiceData[i + 0] += dtMs * voiceData[i + 2];
                        voiceData[i + 1] += dtMs * voiceData[i + 3];
                        // Gravity is added to vy as dtMs*gravity/16 per update.
                        voiceData[i + 3] += dtMs * gravity >> 4;
                        break;

                    // Cosine-driven x, sine-driven y
                    case 2: // cos(phase)/sin(phase) movement

                        // A frame longer than 80 ms only uses 80 ms of life, which keeps the
                        // animation from skipping ahead.
                        if (dtMs > 80) {
                            voiceData[i + 5] += dtMs;
                            voiceData[i + 5] -= 80;
                        }
                        int phase = voiceData[i + 5] + (seed >> 2);
                        // The sine table has 512 entries; adding 128 (a quarter turn) gives
                        // cosine. The >>15 rescales the table's product.
                        voiceData[i + 0] += dtMs * MathUtil.sinTable[(phase + 128) & 511] * voiceData[i + 2] >> 15;
                        voiceData[i + 1] += dtMs * MathUtil.sinTable[phase & 511] * voiceData[i + 3] >> 15;
                        break;

                    // Life adjustment only, no movement
                    case 3:
                    case 4:
                        if (dtMs > 80) {
                            voiceData[i + 5] += dtMs;
                            voiceData[i + 5] -= 80;
                        }
                        int phase2 = voiceData[i + 5];
                        break;
                }
            }
        }
        return;
    }

    // Draw every live slot with its level's actor, frame chosen from remaining life.
    public void pushToEffects(Surface surface) {
        if (instruments == null)
            return;

        // Not reset for each slot, so a slot of unknown type reuses the previous slot's frame.
        int frame = -1;
        int offsetX = 0;
        int offsetY = 0;

        for (int i = 0; i < voiceData.length; i += 8) {
            int life = voiceData[i + 5];
            if (life <= 0) continue;

            // Convert fixed-point position to screen coordinates
            int screenX = FixedPoint.fixedToInt(voiceData[i + 0]);
            int screenY = FixedPoint.fixedToInt(voiceData[i + 1]);

            // Map remaining life to animation frame (type-dependent frames/duration)
            switch (voiceData[i + 4]) {
                case 0: // type 0: 8 frames over 600
                    frame = (600 - life) * 8 / 600;
                    break;

                case 1: // type 1: 8 frames, drawn only once life is 600 or less

                    // Same delay as in update: type-1 slots are hidden until life is 600 or less.
                    if (voiceData[i + 5] > 600) continue;
                    frame = (600 - life) * 8 / 600;
                    break;

                case 2: // type 2: frames 4..8 over 400
                    frame = 4 + (400 - life) * 4 / 400;
                    break;

                case 3: // type 3: 4 frames over 400
                    frame = (400 - life) * 4 / 400;
                    break;

                case 4: // type 4: 3 frames over 150
                    frame = (150 - life) * 3 / 150;
                    break;

                case 5: // type 5: 13 frames over 800
                    frame = (800 - life) * 13 / 800;
                    break;
            }

            // Skip if frame is invalid or particle is off-screen
            if (frame == -1
                    || !MathUtil.inRectCentered(screenX, screenY,
                    instruments[instrumentIndex[voiceData[i + 6]]].getWidth() >> 1)) {
                continue;
            }

            // Draw the level's actor at the computed frame
            instruments[instrumentIndex[voiceData[i + 6]]].setFrame(frame);
            instruments[instrumentIndex[voiceData[i + 6]]].draw(screenX, screenY);
        }
        return;
    }

    public void setVoicePosition(int x, int y, int level, int frame) {
        instruments[instrumentIndex[level]].setFrame(frame);
        instruments[instrumentIndex[level]].draw(x, y);
        return;
    }
}
