/**
 * Runs a timed shooting phase. After 15000 of waiting, a sprite slides in over 2000, then sways
 * from side to side, plays random animations and drops up to two falling targets while shots
 * remain. tryShoot accepts taps in the upper quarter of the screen, spending one shot each. When
 * shots run out and the last animation ends, it plays ten sounds and, 1000 later, asks the owner
 * to finish the level. update must be called each frame, and render draws the gauge, the targets,
 * the sprite and the hit cursor.
 */
public class Shooter {
    private GameWorld owner;

    /**
     * Shared by all instances and loaded once by reset; release empties it for the next load.
     */
    private static Actor[] sprites;
    /**
     * baseX is the fixed-point sway offset from the screen centre. activeIndex is the playing
     * sprite or -1 while idle, and drawIndex keeps the last one so it stays drawn between
     * animations.
     */
    private int baseX,
            baseY,
            cooldown,
            activeIndex,
            drawIndex;
    /**
     * Parallel fixed-point arrays for at most two falling targets; the first targetCount entries
     * are live.
     */
    private int[] targetXs,
            targetYs,
            targetVxs,
            targetVys;
    /**
     * swayingRight is 1 while moving right and 0 while moving left.
     */
    private int targetCount,
            spawnTimer,
            swayingRight;
    /**
     * Sway speed of 40 in fixed point per 1024 time units, applied as SWAY_RATE * dt >> 10.
     */
    private static final int SWAY_RATE = FixedPoint.intToFixed(40);
    private boolean finished;
    private int shotsLeft,
            maxShots;
    private Actor aimSprite;
    private Actor cursorSprite;
    private int hitX;
    private int hitY;
    // 0: waiting, 1: sliding in, 2: active, 3: finishing
    private int phase;
    private int phaseTime;
    /**
     * Half the screen height in fixed point, the distance the sprite slides during phase 1.
     */
    private static final int HALF_HEIGHT = FixedPoint.intToFixed(Resources.getScreenHeight() >> 1);

    public Shooter(GameWorld world) {
        owner = world;
        // Uses integer division: if patternLength were 5, level 9 would give 20 * 2 = 40 shots.
        // Levels where level + 1 is below patternLength get 0 shots, which leaves the gauge
        // undrawn and tryShoot refusing.
        maxShots = 20 * ((owner.getLevel() + 1) / ItemMenu.patternLength);
        reset();
    }

    public void reset() {
        // Sprites are chosen and built only the first time, with the id set depending on whether
        // the level is above 12.
        if (sprites == null) {
            int[] ids;

            if (owner.getLevel() <= 12) {
                ids = new int[]{65898, 65891, 65951, 65897,
                        65929, 65899};
            } else {
                ids = new int[]{65923, 65919, 65947, 65893,
                        65924, 65892};
            }
            sprites = new Actor[ids.length];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Actor(ids[i]);
            }
        }
        if (targetXs == null) {
            targetXs = new int[2];
            targetYs = new int[2];
            targetVxs = new int[2];
            targetVys = new int[2];
        }
        // Restarts the state: no targets, the first spawn after 3333, a new random sprite, full
        // shots and phase 0 waiting.
        targetCount = 0;
        spawnTimer = 3333;
        baseX = 0;
        baseY = 0;
        selectSprite(randomSprite());
        finished = false;
        shotsLeft = maxShots;
        swayingRight = 1;
        phase = 0;
        phaseTime = 0;
        if (aimSprite == null) {
            aimSprite = new Actor(65894);
        }
        if (cursorSprite == null) {
            cursorSprite = new Actor(65946);
        }
        // The cursor starts at the end of its animation, and tryShoot rewinds it to 0 on a hit.
        cursorSprite.setTime(cursorSprite.getDuration());
    }

    private void selectSprite(int index) {
        activeIndex = index;
        drawIndex = activeIndex;
        sprites[activeIndex].setTime(0);
    }

    /**
     * Calls nextRandom with sprites.length - 1, which is 5 for the six ids.
     */
    private int randomSprite() {
        return MathUtil.nextRandom(sprites.length - 1);
    }

    /**
     * Also releases the shared static sprites, so the next reset of any Shooter reloads them.
     */
    public void release() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].release();
            sprites[i] = null;
        }
        sprites = null;
        targetVxs = null;
        targetVys = null;
        targetXs = null;
        targetYs = null;
        if (aimSprite != null) {
            aimSprite.release();
            aimSprite = null;
        }
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
    }

    public void render() {
        Surface surface = Resources.getSurface();
        int x = Resources.getScreenWidth() - (aimSprite.getWidth() >> 1) - 2;
        int y = (aimSprite.getHeight() >> 1) + 2;

        // The gauge height is shotsLeft over maxShots, scaled to the sprite height minus 3, plus
        // 3. Example: 10 of 20 shots with a 23-pixel sprite gives 10 * 20 / 20 + 3 = 13.
        if (shotsLeft > 0) {
            aimSprite.setFrame(1);
            int gauge = shotsLeft * (aimSprite.getHeight() - 3) / maxShots;

            if (shotsLeft > 0) {
                gauge += 3;
            }
            surface.drawArc(0, y + aimSprite.getHeight() - gauge -
                    (aimSprite.getHeight() >> 1),
                    Resources.getScreenWidth(),
                    gauge);
            aimSprite.draw(x, y);
            surface.drawArc(0, 0,
                    Resources.getScreenWidth(),
                    Resources.getScreenHeight());
        }
        // Frame 0 is drawn at the same point whether or not shots remain.
        aimSprite.setFrame(0);
        aimSprite.draw(x, y);
        // Targets are drawn at their integer positions through SoundSequencer.drawKind with kind
        // 6.
        for (int i = 0; i < targetCount; i++) {
            SoundSequencer.drawKind(6,
                    FixedPoint.fixedToIntShift(targetXs[i]),
                    FixedPoint.fixedToIntShift(targetYs[i]));
        }
        if (phase == 0) {
            return;
        }
        if (shotsLeft > 0 || activeIndex != -1) {
            int py;

            // In phase 1 the sprite slides down from half a screen above baseY and reaches it at
            // phaseTime 2000. Example: halfway through, it sits a quarter screen above baseY.
            if (phase == 1) {
                py = FixedPoint.fixedToIntShift(baseY) -
                        FixedPoint.fixedToIntShift(HALF_HEIGHT) +
                        FixedPoint.fixedToIntShift(HALF_HEIGHT) * phaseTime / 2000;
            } else {
                py = FixedPoint.fixedToIntShift(baseY);
            }
            sprites[drawIndex].draw(FixedPoint.fixedToIntShift(baseX) + (Resources.getScreenWidth() >> 1), py);
        }
        if (!cursorSprite.isFinished()) {
            cursorSprite.draw(hitX, hitY);
        }
    }

    /**
     * Phase 0 only counts time, and after 15000 it enters phase 1 with the clock reset.
     */
    private void advanceWait(int dt) {
        phaseTime += dt;
        if (phaseTime >= 15000) {
            phase = 1;
            phaseTime = 0;
        }
    }

    /**
     * Phase 1 ends after 2000; phaseTime is not reset because nothing in phase 2 reads it.
     */
    private void advanceCharge(int dt) {
        phaseTime += dt;
        if (phaseTime >= 2000) {
            phase = 2;
        }
    }

    /**
     * In phase 3, control goes back to the owner through finishLevel(true) once 1000 has passed.
     */
    private void advanceHold(int dt) {
        phaseTime += dt;
        if (phaseTime >= 1000) {
            owner.finishLevel(true);
        }
    }

    /**
     * Targets and the cursor always advance. Phases 0, 1 and 3 only run their timers, and the
     * logic below runs only in phase 2.
     */
    public void update(int dt) {
        moveTargets(dt);
        cursorSprite.update(dt);
        if (phase == 0) {
            advanceWait(dt);
            return;
        }
        if (phase == 1) {
            advanceCharge(dt);
            return;
        }
        if (phase == 3) {
            advanceHold(dt);
            return;
        }
        // While shots remain or an animation is playing, the sprite alternates between a random
        // animation and an idle cooldown of 1000, and keeps swaying.
        if (shotsLeft > 0 || activeIndex != -1) {
            if (activeIndex == -1) {
                cooldown -= dt;
                if (cooldown < 0) {
                    selectSprite(randomSprite());
                }
            } else {
                sprites[activeIndex].update(dt);
                if (sprites[activeIndex].isFinished()) {
                    activeIndex = -1;
                    cooldown = 1000;
                }
            }
            if (swayingRight == 0) {
                // Turns around once it passes one eighth of the screen width on either side of the
                // centre, in fixed point.
                baseX -= SWAY_RATE * dt >> 10;
                if (baseX < FixedPoint.intToFixed(-Resources.getScreenWidth()) >> 3) {
                    swayingRight = 1;
                }
            } else {
                baseX += SWAY_RATE * dt >> 10;
                if (baseX > FixedPoint.intToFixed(Resources.getScreenWidth()) >> 3) {
                    swayingRight = 0;
                }
            }
        }
        // Targets are spaced by a spawn timer of 1666 plus nextRandom(1666), and spawnTarget
        // ignores calls while two targets exist.
        if (shotsLeft > 0) {
            spawnTimer -= dt;
            if (spawnTimer <= 0) {
                spawnTimer = 1666 + MathUtil.nextRandom(1666);
                spawnTarget();
            }
        } else if (sprites[drawIndex].isFinished() && !finished) {
            finished = true;
            for (int i = 0; i < 10; i++) {
                SoundEffects.getInstance()
                        .playDefault(MathUtil.nextRandom(Resources.getScreenWidth()),
                                MathUtil.nextRandom(Resources.getScreenHeight()) >> 1);
            }
            phase = 3;
            phaseTime = 0;
        }
    }

    private void moveTargets(int dt) {
        // Walks backwards so that removeTarget's shifting does not skip the next entry.
        for (int i = targetCount - 1; i >= 0; i--) {
            targetXs[i] += targetVxs[i] * dt >> 10;
            targetYs[i] += targetVys[i] * dt >> 10;
            // A target is removed when the owner reports its point as covered or when it falls 100
            // pixels below the screen.
            if (owner.isCovered(targetXs[i], targetYs[i]) ||
                    FixedPoint.fixedToIntShift(targetYs[i]) > Resources.getScreenHeight() + 100) {
                removeTarget(i);
            }
        }
    }

    /**
     * Shifts later entries down by one to keep the live targets packed at the front.
     */
    private void removeTarget(int index) {
        for (int i = index + 1; i < targetCount; i++) {
            targetXs[i - 1] = targetXs[i];
            targetYs[i - 1] = targetYs[i];
            targetVxs[i - 1] = targetVxs[i];
            targetVys[i - 1] = targetVys[i];
        }
        targetCount--;
    }

    private void spawnTarget() {
        int idx;

        if (targetCount == 2) {
            return;
        }
        idx = targetCount;
        // New targets start at the sprite's horizontal position and y 50, with a random sideways
        // speed and a downward speed of 100 or more, in fixed point.
        targetXs[idx] = baseX + FixedPoint.intToFixed(Resources.getScreenWidth() >> 1);
        targetYs[idx] = FixedPoint.intToFixed(50);
        targetVxs[idx] = FixedPoint.intToFixed(MathUtil.nextRandom(201) - 100);
        targetVys[idx] = FixedPoint.intToFixed(MathUtil.nextRandom(201) + 100);
        targetCount++;
    }

    /**
     * x and y are in fixed point. In phase 1, a tap above a line that descends with the sliding
     * sprite only shows the cursor and returns true without spending a shot. After that, a tap in
     * the top quarter switches to sprite 5, shows the cursor and spends a shot.
     */
    public boolean tryShoot(int x, int y) {
        if (phase == 0) {
            return false;
        }
        if (shotsLeft <= 0) {
            return false;
        }
        if (phase == 1) {
            if (y < FixedPoint.intToFixed(Resources.getScreenHeight() >> 2) -
                    HALF_HEIGHT +
                    HALF_HEIGHT * phaseTime / 2000) {

                cursorSprite.setTime(0);
                hitX = FixedPoint.fixedToIntShift(x);
                hitY = FixedPoint.fixedToIntShift(y);
                return true;
            }
            return false;
        }
        if (y < FixedPoint.intToFixed(Resources.getScreenHeight() >> 2)) {
            selectSprite(5);
            cursorSprite.setTime(0);
            hitX = FixedPoint.fixedToIntShift(x);
            hitY = FixedPoint.fixedToIntShift(y);
            shotsLeft--;
            return true;
        }
        return false;
    }
}
