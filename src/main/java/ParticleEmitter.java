/**
 * Runs a particle system over a fixed pool of Camera slots. Setters store configuration, and
 * setParticleCount must run before update or draw, because it allocates the pool and resets state.
 * update turns an absolute time into a delta and calls advance, which ticks active slots, then
 * emits into inactive ones while emission is still active. spawnParticle picks a slot and a type
 * and applies randomized lifetime, speed, acceleration and angle. copy builds a new emitter with
 * the same settings and a fresh pool.
 */
public class ParticleEmitter {

    // --- Per-particle state ---
    private Camera[] particles;

    /**
     * Templates for spawned particles; spawning needs at least one, since both type choices divide
     * by or sample the length.
     */
    private Actor[] particleTypes;
    private boolean sequentialPick = true;
    private boolean randomType = true;
    private boolean rotationEnabled = true;
    private boolean looping;
    private boolean inheritLifetime;
    /**
     * Next type index when types are taken in turn rather than at random.
     */
    private int typeCursor;
    /**
     * Integer.MIN_VALUE is a sentinel meaning the stepped angle sequence has not started.
     */
    private int alphaStepState = Integer.MIN_VALUE;

    // --- Emission parameters ---
    private int originX;
    private int originY;
    private int spreadX;
    private int spreadY;
    private int angle;
    private int particleCount;
    private int emitDuration;
    /**
     * Holds the last time passed to update, so update can work out the elapsed delta; isActive
     * compares it against emitDuration.
     */
    private int currentTime;
    private int emitInterval;
    /**
     * Time of the last emission batch, on the same clock as currentTime.
     */
    private int lastEmitTime;
    /**
     * Amount the stepped angle moves per spawn; a negative step walks downward.
     */
    private int alphaStep;

    // --- Per-particle randomization ranges ---
    private int lifetimeMin;
    private int lifetimeMax;
    private int speedMin;
    private int speedMax;
    private int speedLimitMin;
    private int speedLimitMax;
    private int accelMin;
    private int accelMax;
    private int alphaMin;
    private int alphaMax;
    private int pivotX;
    private int pivotY;

    // === Cloning ===

    public ParticleEmitter copy() {
        // Allocates new slots and resets, so the clone starts with no active particles and its
        // time at zero.
        ParticleEmitter clone = new ParticleEmitter();
        clone.setParticleCount(particles.length);
        clone.particleTypes = new Actor[particleTypes.length];
        for (int i = 0; i < particleTypes.length; i++) {
            // Calls copy on each type, so every template slot must be non-null.
            clone.particleTypes[i] = particleTypes[i].copy();
        }
        clone.originX = originX;
        clone.originY = originY;
        clone.spreadX = spreadX;
        clone.spreadY = spreadY;
        clone.angle = angle;
        clone.emitDuration = emitDuration;
        clone.emitInterval = emitInterval;
        // The timing, type cursor and angle sequence are not carried over, so the clone's emission
        // begins afresh.
        clone.lastEmitTime = 0;
        clone.sequentialPick = sequentialPick;
        clone.randomType = randomType;
        clone.looping = looping;
        clone.inheritLifetime = inheritLifetime;
        clone.rotationEnabled = rotationEnabled;
        clone.alphaStep = alphaStep;
        clone.lifetimeMin = lifetimeMin;
        clone.lifetimeMax = lifetimeMax;
        clone.speedMin = speedMin;
        clone.speedMax = speedMax;
        clone.speedLimitMin = speedLimitMin;
        clone.speedLimitMax = speedLimitMax;
        clone.accelMin = accelMin;
        clone.accelMax = accelMax;
        clone.alphaMin = alphaMin;
        clone.alphaMax = alphaMax;
        clone.pivotX = pivotX;
        clone.pivotY = pivotY;
        return clone;
    }

    // === Construction ===

    public ParticleEmitter(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
    }

    public ParticleEmitter() {
    }

    // === Configuration ===

    public void setBounds(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        spreadX = w;
        spreadY = h;
        return;
    }

    public void setAngle(int value) {
        angle = value;
        return;
    }

    public void setParticleTypes(Actor[] types) {
        particleTypes = types;
        return;
    }

    public void setParticleCount(int count) {
        particleCount = count;
        particles = new Camera[count];
        int i = count;
        while (--i >= 0) {
            particles[i] = new Camera();
        }
        reset();
        return;
    }

    public void setEmitDuration(int duration) {
        emitDuration = duration;
        return;
    }

    // === Simulation ===

    public void update(int time, int ox, int oy) {
        // A time of zero deactivates all particles and restarts the clocks. A time that goes
        // backward or repeats gives a non-positive delta and skips simulation. For example, calls
        // at 100 then 150 advance by 50.
        if (time == 0) {
            reset();
        } else {
            int delta = time - currentTime;
            if (delta > 0) {
                advance(delta, ox, oy);
            }
        }
        // Overwrites the sum that advance built up, so currentTime always ends equal to the
        // caller's time.
        currentTime = time;
        return;
    }

    public void setEmitInterval(int interval) {
        emitInterval = interval;
        return;
    }

    public void setSequentialPick(boolean sequential) {
        sequentialPick = sequential;
        return;
    }

    public void setRandomType(boolean random) {
        randomType = random;
        return;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
        return;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        return;
    }

    public void setInheritLifetime(boolean inherit) {
        inheritLifetime = inherit;
        return;
    }

    public void setLifetimeMin(int min) {
        lifetimeMin = min;
        return;
    }

    public void setLifetimeMax(int max) {
        lifetimeMax = max;
        return;
    }

    public void setSpeedMin(int min) {
        speedMin = min;
        return;
    }

    public void setSpeedMax(int max) {
        speedMax = max;
        return;
    }

    public void setSpeedLimitMin(int min) {
        speedLimitMin = min;
        return;
    }

    public void setSpeedLimitMax(int max) {
        speedLimitMax = max;
        return;
    }

    public void setAccelMin(int min) {
        accelMin = min;
        return;
    }

    public void setAccelMax(int max) {
        accelMax = max;
        return;
    }

    public void setAlphaMin(int min) {
        alphaMin = min;
        return;
    }

    public void setAlphaMax(int max) {
        alphaMax = max;
        return;
    }

    public void setPivotX(int x) {
        pivotX = x;
        return;
    }

    public void setPivotY(int y) {
        pivotY = y;
        return;
    }

    public void setAlphaStep(int step) {
        alphaStep = step;
        return;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    /**
     * An emitDuration of zero means no limit; otherwise emission stops once the time reaches
     * emitDuration.
     */
    public boolean isActive() {
        return emitDuration == 0 || currentTime < emitDuration;
    }

    private void reset() {
        int i = particleCount;
        while (--i >= 0) {
            particles[i].setActive(false);
        }
        typeCursor = 0;
        alphaStepState = Integer.MIN_VALUE;
        currentTime = 0;
        return;
    }

    // Advance simulation forward by `elapsed`: tick existing particles and
    // emit new ones. `free` tracks inactive slots for emit rate calculation.
    private void advance(int elapsed, int ox, int oy) {
        // free starts at the pool size and loses one for each slot found active, leaving the count
        // of slots available for new particles.
        currentTime += elapsed;
        int free = particleCount;

        // Update existing active particles
        int idx = particleCount;
        while (--idx >= 0) {
            Camera p = particles[idx];
            if (p.isActive()) {
                p.tick(elapsed);
                free--;
            }
        }

        // Once emission ends, existing particles still tick but none are added.
        if (!isActive()) {
            return;
        }

        // Emit new particles
        if (emitInterval == 0) {
            // Continuous emission: fill all free slots
            int emit = free;
            while (--emit >= 0) {
                spawnParticle(ox, oy);
            }
        } else {
            // Happens after a reset rewinds currentTime, so the interval restarts from zero.
            if (lastEmitTime > currentTime)
            {
                lastEmitTime = 0;
            }

            int dt = currentTime - lastEmitTime;
            if (dt >= emitInterval) {
                // For example, interval 100 and dt 250 give 2 particles, capped by free.
                // lastEmitTime then jumps to currentTime, so the leftover 50 is dropped.
                int count = dt / emitInterval;
                if (count > free) {
                    count = free;
                }
                int emit = count;
                while (--emit >= 0) {
                    spawnParticle(ox, oy);
                }
                lastEmitTime = currentTime;
            }
        }
        return;
    }

    // === Particle spawn ===

    // Find an inactive slot and configure it with randomized properties.
    private void spawnParticle(int ox, int oy) {
        Camera slot = null;

        // Sequential mode takes the lowest inactive index, and the other mode takes the highest.
        if (sequentialPick) {
            for (int i = 0; i < particleCount; i++) {
                if (!particles[i].isActive()) {
                    slot = particles[i];
                    break;
                }
            }
        } else {
            int i = particleCount;
            while (--i >= 0) {
                if (!particles[i].isActive()) {
                    slot = particles[i];
                    break;
                }
            }
        }

        if (slot == null) {
            // No inactive slot is found when the pool is full, and then nothing is spawned.
            return;
        }

        int typeIndex;
        if (randomType) {
            typeIndex = MathUtil.nextRandom(particleTypes.length);
        } else {
            typeIndex = typeCursor;
            typeCursor++;
            // Wraps the cursor, so types repeat in order: 0, 1, ..., n-1, 0.
            typeCursor %= particleTypes.length;
        }

        slot.setTarget(particleTypes[typeIndex]);

        // Position is the origin plus a random offset within the spread, plus the caller's offset.
        slot.setBase(originX + MathUtil.nextRandom(spreadX) + ox,
                originY + MathUtil.nextRandom(spreadY) + oy);

        int lifetime;

        int speed;
        if (inheritLifetime) {
            // When inheriting, the duration comes from the chosen type; otherwise it is random
            // between lifetimeMin and lifetimeMax.
            lifetime = particleTypes[typeIndex].getDuration();
        } else {
            lifetime = lifetimeMin + MathUtil.nextRandom(lifetimeMax - lifetimeMin);
        }
        slot.setDuration(lifetime);

        slot.setOffset(pivotX, pivotY);

        // The speed limits are handed to the slot as its speed range.
        slot.setSpeedRange(speedLimitMin, speedLimitMax);

        // The equality test avoids asking nextRandom for a zero range; in that case the fixed
        // minimum is used.
        if (speedMax != speedMin) {
            speed = speedMin + MathUtil.nextRandom(speedMax - speedMin);
        } else {
            speed = speedMin;
        }
        slot.setSpeed(speed);

        int accel;
        if (accelMax != accelMin) {
            accel = accelMin + MathUtil.nextRandom(accelMax - accelMin);
        } else {
            accel = accelMin;
        }
        slot.setAccel(accel);

        // Random in range, or stepped through the range with wraparound
        int alpha = alphaMin;
        // With min 0, max 90 and step 30, stepping yields 0, 30, 60, 90, 0: the state goes past
        // max to 120 and wraps to min. When min equals max, the state is not touched.
        if (alphaMax != alphaMin) {
            if (isRotationEnabled()) {
                alpha = alphaMin + MathUtil.nextRandom(alphaMax - alphaMin);
            } else {
                if (alphaStepState == Integer.MIN_VALUE) {
                    alphaStepState = alphaMin;
                }
                alpha = alphaStepState;
                alphaStepState += alphaStep;
                if (alphaStepState < alphaMin) {
                    alphaStepState = alphaMax;
                } else if (alphaStepState > alphaMax) {
                    alphaStepState = alphaMin;
                }
            }
        }
        slot.setAngle(alpha);

        slot.setActive(true);
        return;
    }

    // === Position ===

    public void draw(int x, int y) {
        // Calls draw on every slot in the pool, active or not, with the same offset.
        int i = 0;
        while (i < particleCount) {
            particles[i].draw(x, y);
            i++;
        }
        return;
    }

}
