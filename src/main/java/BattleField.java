/*
 * Runs the breakable-cell playfield of one stage: it loads sprites in numbered steps, builds cell
 * bodies, steering elements, switches and pickups from the StageLoader, then resolves body
 * contacts into cell damage, score and effects. Cell state lives in the loader's per-group type
 * arrays, and this class keeps parallel per-cell Body, flash and death-timer arrays indexed the
 * same way. A typical stage uses loadAssets for every step, then initLevel, then per frame update,
 * the contact calls (applyActionAt, checkSwitchHit, collectPickup, updateFieldElements) and draw.
 * Cell types run -1 for gone, 0 to 3 for damage stages, 4 for a goal cell that is never destroyed
 * by contact, 5 for a cell that blasts its neighbours, and 6 for a cell that only breaks once
 * liveCount has fallen to retreatThreshold. Switches toggle whole groups on and off with a timed
 * transition that draw animates.
 */
import javax.microedition.lcdui.Graphics;

public class BattleField {

    /**
     * Cell bodies indexed [group][cell], parallel to level.getCellTypes(group); built once in
     * initLevel and never resized.
     */
    private Body[][] units;
    /**
     * Indexed [layerId][type] for cell types 0 to 3; the type 3 sprite is also played as the death
     * animation.
     */
    private Actor[][] towerAnims;
    /**
     * Indexed [layerId][type - 4] for types 4 and above, so an unlocked type 6 cell, drawn as type
     * 7, uses index 3.
     */
    private Actor[][] enemyAnims;
    /**
     * One flash animation per layer, played over a cell for 80 ticks after a hit and during switch
     * transitions.
     */
    private Actor[] hitEffects;

    public Actor[] markers; // 0/1: field elements by kind, 2/3: switch idle/triggered, 4/5: pickup idle/holding, 6: extra sprite
    
    /**
     * Tile-set elements come first with reverse 0, palette-set elements after them with reverse 1;
     * that flag picks markers[0] or markers[1] in draw.
     */
    private Seeker[] fieldElements;
    /**
     * Pickup positions; the three arrays below are parallel to it and indexed by pickup number.
     */
    private Vec2[] pickups;
    private boolean[] pickupCollected;
    /**
     * Counts up while the pickup holds a body, and counts down after a launch as a cool-down
     * during which it cannot catch again.
     */
    private int[] pickupTimers;
    /**
     * Speed the held body had on capture, reused as launch speed.
     */
    private int[] pickupSpeeds;

    private GameLevel game;
    private StageLoader level;
    private GameScreen effects;

    /**
     * Counts down as type 6 cells break; reaching zero clears the field, and outside the special
     * modes zero means the stage is finished.
     */
    private int remainingUnits;
    /**
     * Cells still to destroy; decremented whenever a cell other than type 6 turns to -1.
     */
    public int liveCount;
    /**
     * Once liveCount is at or below this, type 6 cells become breakable and are drawn with the
     * next sprite.
     */
    public int retreatThreshold;

    /**
     * Entries are null where the spawn flag was false at init; every access checks the flag or
     * activeSwitch first, so null entries are not touched.
     */
    private Body[] switches;
    /**
     * Disabled groups are skipped by collision, targeting and timer ticking, and are drawn only
     * while they are the switching group.
     */
    private boolean[] groupEnabled;
    /**
     * Index of the switch whose triggered animation is playing, or -1.
     */
    private int activeSwitch;
    /**
     * Set to 80 on a hit; draw maps 80 minus the remaining value to flash frames.
     */
    private int[][] hitFlashTimers;
    /**
     * Set to the death animation's duration when a cell is destroyed, then counted down by update.
     */
    private int[][] deathTimers;
    /**
     * Transition clock for switchGroup: counts up from 0 when a group turns on, and down from the
     * tower animation duration when it turns off.
     */
    private int switchTimer;
    /**
     * Group whose on/off transition is still playing, or -1.
     */
    private int switchGroup;
    private int idleTicks; // idle detection counter
    public boolean bonusUsed;
    public boolean reachedGoal;
    /**
     * Reused blast body for type 5 cells destroyed through updateTarget.
     */
    private Body flyer;
    /**
     * Scratch state for applyActionAt: the nearest contacted cell, the impulse recorded at that
     * contact, and the centre offset used to measure distance.
     */
    private Vec2 targetIndex;
    private Vec2 targetOffset;
    private Vec2 targetDir;
    /**
     * Chosen by chooseTarget and consumed by updateTarget, so chooseTarget must run first for
     * updateTarget to act on a fresh choice.
     */
    private int bestGroup;
    private int bestSlot;
    private boolean hasTarget;

    Vec2 tempVecA; // velocity before a collision, passed on to effects
    Vec2 tempVecB; // scratch vector for pickup distance
    Vec2 tempVecC; // scratch vector for effect velocity
    /**
     * Number of remaining visible cells counted by the last draw; loadAssets and resetDrawCount
     * set it back to 2.
     */
    private static int drawCount;

    BattleField(GameLevel game, StageLoader level, GameScreen effects) {
        this.game = game;
        this.level = level;
        this.effects = effects;
        // Scratch vectors are created once so collision, pickup and effect calls reuse them
        // instead of making vectors on every call.
        initTempVectors();
        flyer = new Body();
        bonusUsed = false;
        targetIndex = new Vec2();
        targetOffset = new Vec2();
        targetDir = new Vec2();
    }

    /**
     * Steps 0 to 9 are reserved for sprite loading and steps from 10 each load one stage slot, so
     * 3 slots give 13 steps.
     */
    public int getLoadStepCount() {
        return 10 + this.level.getSlotCount();
    }

    /**
     * Each call does at most one sprite step, picked by progress, and each step is skipped if its
     * sprites already exist, so repeated or replayed loading does not load them twice.
     */
    public void loadAssets(int progress) {
        drawCount = 2;

        if (progress == 1 && this.enemyAnims == null) {
            this.enemyAnims = new Actor[GameConstants.paletteB.length][];
            for (int i = 0; i < this.enemyAnims.length; i++) {
                this.enemyAnims[i] = new Actor[GameConstants.paletteB[i].length];
                for (int j = 0; j < this.enemyAnims[i].length; j++) {
                    this.enemyAnims[i][j] = new Actor(ImageCache.loadSprite(GameConstants.paletteB[i][j], true), true);
                }
            }
        } else if (progress == 2 && this.hitEffects == null) {
            this.hitEffects = new Actor[GameConstants.paletteC.length];
            for (int i = 0; i < this.hitEffects.length; i++) {
                this.hitEffects[i] = new Actor(ImageCache.loadSprite(GameConstants.paletteC[i]), true);
            }
        } else if (progress == 3 && this.markers == null && (this.game.secondaryMode || !this.game.tutorialMode)) {
            this.markers = new Actor[7];
            this.markers[0] = new Actor(ImageCache.loadSprite(65647, true), true);
            this.markers[1] = new Actor(ImageCache.loadSprite(65729, true), true);
            this.markers[2] = new Actor(ImageCache.loadSprite(65658, true), true);
            this.markers[3] = new Actor(ImageCache.loadSprite(65599, true), false);
            this.markers[4] = new Actor(ImageCache.loadSprite(65632, true), true);
            this.markers[5] = new Actor(ImageCache.loadSprite(65610, true), true);
            this.markers[6] = new Actor(ImageCache.loadSprite(65889, true), true);
        } else if (progress == 4 && this.towerAnims == null) {
            this.towerAnims = new Actor[3][4];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    this.towerAnims[i][j] = new Actor(ImageCache.loadSprite(GameConstants.paletteA[i][j], true), false);
                }
            }
        }

        // Step 10 loads stage slot 0, step 11 slot 1, and so on.
        if (progress >= 10) {
            this.level.loadStage(progress - 10);
        }
    }

    /**
     * Releases each tower sprite and nulls the array, so loadAssets step 4 loads it again on the
     * next pass.
     */
    private void releaseTowerAnims() {
        if (this.towerAnims != null && this.towerAnims[0][0] != null) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    this.towerAnims[i][j].release();
                    this.towerAnims[i][j] = null;
                }
            }
        }
        this.towerAnims = null;
    }

    public void resetIdleTicks() {
        this.idleTicks = 0;
    }

    /**
     * Requires loadAssets steps 3 and 4 to have run, and the stage to be loaded, since it reads
     * tower and marker sprites and all level tables. Calling it again rebuilds every array from
     * the loader's current data.
     */
    public void initLevel() {
        int groupCount = this.level.getActiveCount();
        this.units = new Body[groupCount][];
        this.hitFlashTimers = new int[groupCount][];
        this.deathTimers = new int[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            int cellCount = this.level.getCellCount(i);
            this.units[i] = new Body[cellCount];
            this.hitFlashTimers[i] = new int[cellCount];
            this.deathTimers[i] = new int[cellCount];

            int[][] grid = this.level.getTileGrid(i);
            int layerId = this.level.getLayerId(i);
            int cw = this.level.getCellWidth(layerId);
            int ch = this.level.getCellHeight(layerId);
            for (int j = 0; j < cellCount; j++) {
                // Grid coordinates are in cells, so a cell at column 3 of a 16-pixel-wide layer
                // sits at x = 48 pixels, converted to fixed point, with its size equal to one
                // cell.
                this.units[i][j] = new Body(
                    new Vec2(FixedPoint.intToFixed(grid[j][0] * cw), FixedPoint.intToFixed(grid[j][1] * ch)),
                    new Vec2(0, 0),
                    new Vec2(FixedPoint.intToFixed(cw), FixedPoint.intToFixed(ch)));
            }
        }

        // Restarts every tower animation so switch and death playback in draw begins from a known
        // time.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                this.towerAnims[i][j].setTime(0);
            }
        }

        this.liveCount = this.level.getEventCount();
        this.remainingUnits = this.level.getSkippedCount();
        // getUnlockPercent is a percentage: 40 live cells at 25 make type 6 cells unlock once
        // 10 or fewer remain.
        this.retreatThreshold = this.liveCount * this.game.getUnlockPercent() / 100;

        ByteSlice[] spriteDefs = this.level.getSpriteDefs();
        ShortHeader[] tileSets = this.level.getTileSets();
        Item[] paletteSets = this.level.getPaletteSets();
        this.level.getTriggerSets();
        PacketHeader[] spawnPoints = this.level.getSpawnPoints();

        // The X extent is scaled by cell width; the Y extent is taken from getSecond() as it
        // stands.
        this.fieldElements = new Seeker[tileSets.length + paletteSets.length];
        int idx = 0;
        for (int i = 0; i < tileSets.length; i++) {
            byte[] data = tileSets[i].getPrefix();
            int posX = FixedPoint.intToFixed(data[0] * this.level.getCellWidth(0));
            int posY = FixedPoint.intToFixed(data[1] * this.level.getCellHeight(0));
            int extentX = FixedPoint.intToFixed(tileSets[i].getFirst() * this.level.getCellWidth(0));
            int extentY = FixedPoint.intToFixed(tileSets[i].getSecond());
            this.fieldElements[idx++] = new Seeker(new Vec2(posX, posY), extentX, extentY, 0);
        }
        for (int i = 0; i < paletteSets.length; i++) {
            byte[] data = paletteSets[i].getPrefix();
            int posX = FixedPoint.intToFixed(data[0] * this.level.getCellWidth(0));
            int posY = FixedPoint.intToFixed(data[1] * this.level.getCellHeight(0));
            int extentX = FixedPoint.intToFixed(paletteSets[i].getFirst() * this.level.getCellWidth(0));
            int extentY = FixedPoint.intToFixed(paletteSets[i].getSecond());
            this.fieldElements[idx++] = new Seeker(new Vec2(posX, posY), extentX, extentY, 1);
        }

        this.switches = new Body[spawnPoints.length];
        int cellW = this.level.getCellWidth(0);
        int cellH = this.level.getCellHeight(0);
        boolean[] spawnFlags = this.level.getSpawnFlags();
        for (int i = 0; i < this.switches.length; i++) {
            if (spawnFlags[i]) {
                byte[] data = spawnPoints[i].getData();
                // Switch bodies are sized to the idle switch sprite, so collision matches what
                // draw shows.
                this.switches[i] = new Body(
                    new Vec2(FixedPoint.intToFixed(data[0] * cellW), FixedPoint.intToFixed(data[1] * cellH)),
                    new Vec2(0, 0),
                    new Vec2(FixedPoint.intToFixed(this.markers[2].getWidth()), FixedPoint.intToFixed(this.markers[2].getHeight())));
            }
        }

        // Every group starts enabled; a flagged spawn point then sets its target group to its own
        // flag, and when several point at one group the last one wins.
        this.groupEnabled = new boolean[groupCount];
        for (int i = 0; i < this.groupEnabled.length; i++) {
            this.groupEnabled[i] = true;
        }
        for (int i = 0; i < spawnPoints.length; i++) {
            if (spawnFlags[i]) {
                this.groupEnabled[spawnPoints[i].getType()] = spawnPoints[i].isFlag();
            }
        }

        // No switch is animating and no group is in transition at the start of a stage.
        this.activeSwitch = -1;
        this.switchGroup = -1;

        this.pickups = new Vec2[spriteDefs.length];
        this.pickupCollected = new boolean[spriteDefs.length];
        this.pickupTimers = new int[spriteDefs.length];
        this.pickupSpeeds = new int[spriteDefs.length];
        for (int i = 0; i < spriteDefs.length; i++) {
            byte[] data = spriteDefs[i].getData();
            int posX = FixedPoint.intToFixed(data[0] * this.level.getCellWidth(0));
            int posY = FixedPoint.intToFixed(data[1] * this.level.getCellHeight(0));
            this.pickups[i] = new Vec2(posX, posY);
            this.pickupCollected[i] = false;
            this.pickupTimers[i] = 0;
            this.pickupSpeeds[i] = 0;
        }

        resetIdleTicks();
    }

    // weighted random drop; type 8 is handed out once while the threshold is low
    private void spawnRandomEffect(Vec2 pos) {
        // Walks the 20 weights in order, subtracting each one that is not picked, so with costs[0]
        // = 300, costs[1] = 200 and roll = 450, entry 0 leaves roll at 150 and entry 1 is chosen.
        // An entry that checkUnlock rejects still uses up its weight, and a roll beyond the sum of
        // the weights spawns nothing.
        int roll = GameLevel.nextPositive(1000);
        int[] costs = this.level.getHeaderValues();
        int effectType = -1;

        // Type 8 takes priority over the roll while retreatThreshold is below 10; bonusUsed is set
        // only false in the constructor here, so this class gives it out at most once per
        // BattleField.
        if (costs[8] > 0 && !this.bonusUsed && this.retreatThreshold < 10) {
            effectType = 8;
            this.bonusUsed = true;
        } else {
            for (int i = 0; i < 20; i++) {
                if (roll < costs[i] && !this.effects.checkUnlock(i) && costs[i] > 0) {
                    effectType = i;
                    // Setting i to 20 ends the loop after the first pick.
                    i = 20;
                } else {
                    roll -= costs[i];
                }
            }
        }

        if (effectType >= 0) {
            if (effectType == 8) this.bonusUsed = true;
            // Every spawned effect starts at the cell position with velocity (0, 154) in fixed
            // point.
            this.tempVecC.set(0, FixedPoint.intToFixed(154));
            this.effects.addSlot(effectType, pos.x, pos.y, this.tempVecC.x, this.tempVecC.y);
        }
    }

    /**
     * Picks, among live non-goal cells in enabled groups, the one whose left edge lies strictly
     * inside the unit's horizontal span. Among those it keeps the one with the greatest y, and the
     * first one found on ties.
     */
    public void chooseTarget(Body unit) {
        int minX = unit.pos.x - (unit.size.x >> 1);
        int maxX = unit.pos.x + (unit.size.x >> 1);
        this.hasTarget = false;
        this.bestGroup = 0;
        this.bestSlot = 0;

        int groupCount = this.level.getActiveCount();
        for (int i = 0; i < groupCount; i++) {
            if (this.groupEnabled[i]) {
                int[] cells = this.level.getCellTypes(i);
                for (int j = 0; j < cells.length; j++) {
                    // With unit.pos.x = 100 and size.x = 40 the span is 80 to 120 exclusive, so a
                    // cell at x = 80 is skipped and one at x = 81 qualifies.
                    if (cells[j] != -1 && cells[j] != 4 && this.units[i][j].pos.x > minX && this.units[i][j].pos.x < maxX) {
                        if (!this.hasTarget) {
                            this.bestGroup = i;
                            this.bestSlot = j;
                            this.hasTarget = true;
                        } else if (this.units[this.bestGroup][this.bestSlot].pos.y < this.units[i][j].pos.y) {
                            this.bestGroup = i;
                            this.bestSlot = j;
                        }
                    }
                }
            }
        }

        // Starts the hit flash on the chosen cell only; the damage itself is applied later by
        // updateTarget.
        if (this.hasTarget) this.hitFlashTimers[this.bestGroup][this.bestSlot] = 80;
    }

    /**
     * Advances the cell chosen by chooseTarget by one damage step, with the same scoring and
     * effects as a contact hit, but with zero effect velocity and no idle reset.
     */
    public void updateTarget() {
        if (this.hasTarget) {
            int[] cells = this.level.getCellTypes(this.bestGroup);

            int layerId = this.level.getLayerId(this.bestGroup);
            int group = this.bestGroup;
            int slot = this.bestSlot;
            if (cells[slot] != 4 && cells[slot] != 5) {
                this.effects.addEffect(0, this.units[group][slot].pos.x, this.units[group][slot].pos.y, 0, 0);
            }
            // States are checked from 3 down to 0 so each call moves a cell one step; in ascending
            // order a single call would carry a type 0 cell all the way to -1.
            if (cells[slot] == 3) {
                cells[slot] = -1;
                this.effects.addScore(100);
                spawnRandomEffect(this.units[group][slot].pos);
                if (this.effects.phaseTimer != 0 && this.effects.grace[group][slot] == 4) {}
            }
            if (cells[slot] == 2) {
                cells[slot] = 3;
                this.effects.addScore(100);
                spawnRandomEffect(this.units[group][slot].pos);
            }
            if (cells[slot] == 1) {
                cells[slot] = 2;
                this.effects.addScore(100);
                spawnRandomEffect(this.units[group][slot].pos);
            }
            if (cells[slot] == 0) {
                cells[slot] = 1;
                this.effects.addScore(100);
                spawnRandomEffect(this.units[group][slot].pos);
            }
            // Catches the type 3 cell just turned to -1 above, so it is counted as destroyed and
            // starts its death animation.
            if (cells[slot] == -1) {
                this.liveCount--;
                this.deathTimers[group][slot] = this.towerAnims[layerId][3].getDuration();
            }
            // Type 6 is checked after the -1 block, so breaking it lowers remainingUnits but not
            // liveCount; when the last one goes, every remaining cell is cleared.
            if (cells[slot] == 6 && this.liveCount <= this.retreatThreshold) {
                this.effects.addScore(100);
                cells[slot] = -1;
                this.remainingUnits--;
                if (this.remainingUnits == 0) {
                    clearCells();
                }
            }
            // Type 5 is turned to -1 after the -1 block, so it decrements liveCount itself and
            // gets no death animation.
            if (cells[slot] == 5) {
                this.effects.addEffect(1, this.units[group][slot].pos.x, this.units[group][slot].pos.y, 0, 0);
                cells[slot] = -1;
                this.liveCount--;
                // The blast is a circle centred on the cell with radius 1.5 times the cell width;
                // applyActionAt with action 1 destroys every live cell it touches outright.
                flyer.setupCircle(this.units[group][slot].pos.x, this.units[group][slot].pos.y, 0, 0,
                    FixedPoint.fixedMultiply(this.units[group][slot].size.x, FixedPoint.fixedRatio(3, 2)));
                applyActionAt(flyer, 1);
                this.effects.addScore(20);
            }
        }
    }

    /**
     * With 50 ticks per frame, idleTicks passes 7500 on the 151st frame without a scoring hit; the
     * counter is cleared when it reports true.
     */
    boolean checkIdleReset() { // idle > 7500
        if (this.idleTicks > 7500) {
            resetIdleTicks();
            return true;
        }
        return false;
    }

    private void initTempVectors() {
        this.tempVecA = new Vec2();
        this.tempVecB = new Vec2();
        this.tempVecC = new Vec2();
    }

    /**
     * Resolves the unit against every live cell of every enabled group, changing cell states and
     * returning whether any contacted cell counts as a hit. Action 0 is a normal contact, action 1
     * is a blast that destroys outright and never changes the unit's bounce, and action 2 destroys
     * outright and bounces only off goal cells or still-locked type 6 cells.
     */
    public boolean applyActionAt(Body unit, int action) {
        boolean hit = false;
        int groupCount = this.level.getActiveCount();
        Body flyer2 = null;
        // Holds the smallest squared centre distance seen; it stays at MAX_VALUE when no contact
        // qualifies for the bounce, which skips the bounce at the end.
        int peakDot = Integer.MAX_VALUE;

        for (int i = 0; i < groupCount; i++) {
            if (this.groupEnabled[i]) {
                int[] cells = this.level.getCellTypes(i);
                int layerId = this.level.getLayerId(i);
                for (int j = 0; j < cells.length; j++) {
                    if (cells[j] != -1) {
                        // The velocity is saved before resolveCollision changes it, so the effects
                        // below get the incoming velocity.
                        this.tempVecA.copyFrom(unit.velocity);
                        if (unit.resolveCollision(this.units[i][j])) {
                            // The unit bounces using the impulse from its contact with the nearest
                            // cell centre, so several contacts in one call produce one bounce
                            // instead of several.
                            if (action == 0) {
                                this.targetDir.set(this.units[i][j].pos.x + FixedPoint.fixedDivide(this.units[i][j].size.x, 2) - unit.pos.x, this.units[i][j].pos.y + FixedPoint.fixedDivide(this.units[i][j].size.y, 2) - unit.pos.y);
                                int dot = this.targetDir.dot(this.targetDir);
                                if (dot < peakDot) {
                                    this.targetIndex.set(i, j);
                                    peakDot = dot;
                                    this.targetOffset.copyFrom(unit.impulse);
                                }
                            } else if (action == 2 && (cells[j] == 4 || cells[j] == 6 && this.liveCount > this.retreatThreshold)) {
                                this.targetDir.set(this.units[i][j].pos.x + FixedPoint.fixedDivide(this.units[i][j].size.x, 2) - unit.pos.x, this.units[i][j].pos.y + FixedPoint.fixedDivide(this.units[i][j].size.y, 2) - unit.pos.y);
                                int dot = this.targetDir.dot(this.targetDir);
                                if (dot < peakDot) {
                                    this.targetIndex.set(i, j);
                                    peakDot = dot;
                                    this.targetOffset.copyFrom(unit.impulse);
                                }
                            }
                            // Goal cells and still-locked type 6 cells give no hit, no flash and
                            // no idle reset.
                            if (cells[j] != 4 && (cells[j] != 6 || this.liveCount <= this.retreatThreshold)) {
                                hit = true;
                                resetIdleTicks();
                                this.hitFlashTimers[i][j] = 80;
                            }
                            if (cells[j] != 4 && cells[j] != 5) {
                                this.effects.addEffect(0, this.units[i][j].pos.x, this.units[i][j].pos.y, this.tempVecA.x, this.tempVecA.y);
                            }
                            // A type 3 cell always breaks on contact with a shake and 100 points;
                            // lower states break only under actions 1 and 2, paying 200, 300 or
                            // 400 the less damaged the cell was.
                            if (cells[j] == 3) {
                                if (this.effects.phaseTimer != 0 && this.effects.grace[i][j] == 4) {}
                                this.effects.shake();
                                cells[j] = -1;
                                this.effects.addScore(100);
                                spawnRandomEffect(this.units[i][j].pos);
                            }
                            if (cells[j] == 2) {
                                if (action == 0) {
                                    cells[j] = 3;
                                    this.effects.addScore(100);
                                } else if (action == 1 || action == 2) {
                                    cells[j] = -1;
                                    this.effects.addScore(200);
                                }
                                spawnRandomEffect(this.units[i][j].pos);
                            }
                            if (cells[j] == 1) {
                                if (action == 0) {
                                    cells[j] = 2;
                                    this.effects.addScore(100);
                                } else if (action == 1 || action == 2) {
                                    cells[j] = -1;
                                    this.effects.addScore(300);
                                }
                                spawnRandomEffect(this.units[i][j].pos);
                            }
                            if (cells[j] == 0) {
                                if (action == 0) {
                                    cells[j] = 1;
                                    this.effects.addScore(100);
                                } else if (action == 1 || action == 2) {
                                    cells[j] = -1;
                                    this.effects.addScore(400);
                                }
                                spawnRandomEffect(this.units[i][j].pos);
                            }
                            // Sees cells that the blocks above just turned to -1, counts them off
                            // liveCount and starts their death animation.
                            if (cells[j] == -1) {
                                Resources.notifyHit(100);
                                this.liveCount--;
                                this.deathTimers[i][j] = this.towerAnims[layerId][3].getDuration();
                            }
                            // When the last type 6 cell breaks, switches and all other cells are
                            // cleared; clearCells sets every entry to -1, so the rest of this loop
                            // skips them.
                            if (cells[j] == 6 && this.liveCount <= this.retreatThreshold) {
                                this.effects.addScore(100);
                                cells[j] = -1;
                                this.remainingUnits--;
                                if (this.remainingUnits == 0) {
                                    clearSwitches();
                                    clearCells();
                                }
                            }
                            // Contact with a goal cell is recorded by any action except a blast.
                            if (cells[j] == 4 && action != 1) {
                                this.reachedGoal = true;
                            }
                            // Chains the blast recursively; each type 5 cell is set to -1 before
                            // recursing, so the recursion ends. flyer2 is created at most once per
                            // call and reused, because each nested call finishes before the next
                            // reuse.
                            if (cells[j] == 5) {
                                this.effects.addEffect(1, this.units[i][j].pos.x, this.units[i][j].pos.y, this.tempVecA.x, this.tempVecA.y);
                                cells[j] = -1;
                                this.liveCount--;
                                if (flyer2 == null) flyer2 = new Body();
                                flyer2.setupCircle(this.units[i][j].pos.x, this.units[i][j].pos.y, 0, 0,
                                    FixedPoint.fixedMultiply(this.units[i][j].size.x, FixedPoint.fixedRatio(3, 2)));
                                applyActionAt(flyer2, 1);
                                this.effects.addScore(20);
                            }
                        }
                    }
                }
            }
        }

        // Copies back the impulse of the nearest qualifying contact, because later
        // resolveCollision calls may have overwritten unit.impulse.
        if (peakDot != Integer.MAX_VALUE) {
            unit.impulse.copyFrom(this.targetOffset);
            unit.bounce();
            unit.randomizeVelocity();
        }
        return hit;
    }

    // let each field element bend the body's velocity
    public void updateFieldElements(Body unit, int delta) {
        for (int i = 0; i < this.fieldElements.length; i++) {
            // Each element's output becomes the next element's input, so the elements act in array
            // order, and each one is handed the current speed.
            Vec2 dir = this.fieldElements[i].steer(unit.pos, unit.velocity, unit.velocity.length(), delta);
            unit.velocity.set(dir.x, dir.y);
        }
    }

    /**
     * Catches the body in the first free pickup it overlaps, snaps it to the pickup centre and
     * stops it, and returns that pickup's index, or -1 if none caught it.
     */
    public int collectPickup(Body unit) {
        for (int i = 0; i < this.pickups.length; i++) {
            // A cheap box test, where the centres are closer than 2 radii on both axes, comes
            // before the exact circle test; pickups that are holding a body or still cooling down
            // are skipped.
            if (!this.pickupCollected[i] && this.pickupTimers[i] <= 0
                    && unit.pos.x + unit.radius > this.pickups[i].x - unit.radius
                    && unit.pos.x - unit.radius < this.pickups[i].x + unit.radius
                    && unit.pos.y + unit.radius > this.pickups[i].y - unit.radius
                    && unit.pos.y - unit.radius < this.pickups[i].y + unit.radius) {
                this.tempVecB.copyFrom(unit.pos);
                this.tempVecB.subtract(this.pickups[i]);
                int dot = this.tempVecB.dot(this.tempVecB);
                // Squared distance against (2r) squared in fixed point; with r = 4 in integer
                // terms, centres closer than 8 catch the body.
                if (dot < FixedPoint.fixedMultiply(unit.radius + unit.radius, unit.radius + unit.radius)) {
                    this.pickupCollected[i] = true;
                    this.pickupTimers[i] = 0;
                    // The speed is stored so launchPickup can fire the body off at the same speed.
                    this.pickupSpeeds[i] = unit.velocity.length();
                    unit.pos.set(this.pickups[i].x, this.pickups[i].y);
                    unit.velocity.set(0, 0);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The launch direction follows the holding animation's current frame: with a duration of 1000
     * and a timer of 1250, the phase is 250, giving 256 * 250 / 1000 = 64 and an angle of 64 << 8
     * = 16384. An angle of 0 gives velocity (0, -cos 0), straight toward negative y.
     */
    public void launchPickup(Body unit, int index) {
        int angle = (256 * (this.pickupTimers[index] % this.markers[5].getDuration()) / this.markers[5].getDuration()) << 8;
        unit.velocity.set(ImageCache.sinFixed(angle), -ImageCache.cosFixed(angle));
        // Caps the launch speed from below at 256 so a slow capture still leaves at a usable
        // speed.
        if (this.pickupSpeeds[index] < 256) this.pickupSpeeds[index] = 256;
        unit.velocity.scale(this.pickupSpeeds[index]);
        this.pickupCollected[index] = false;
        // Starts a 175-tick cool-down that tickTimers counts down and collectPickup respects, so
        // the launched body is not caught again at once.
        this.pickupTimers[index] = 175;
    }

    private void tickTimers(int dt) {
        for (int i = 0; i < this.pickupCollected.length; i++) {
            // Held timers grow without bound; launchPickup and draw use them modulo or through the
            // animation, so the count only needs to keep increasing.
            if (this.pickupCollected[i]) this.pickupTimers[i] += dt;
            else if (this.pickupTimers[i] > 0) this.pickupTimers[i] -= dt;
        }
    }

    /**
     * A flagged switch fires once: its flag in the loader's array is cleared, its triggered
     * animation restarts, and its group is toggled. If several switches fire in one call, the last
     * one sets activeSwitch and switchGroup.
     */
    public void checkSwitchHit(Body unit) {
        PacketHeader[] spawnPoints = this.level.getSpawnPoints();
        boolean[] spawnFlags = this.level.getSpawnFlags();

        for (int i = 0; i < this.switches.length; i++) {
            if (spawnFlags[i] && unit.resolveCollision(this.switches[i])) {
                spawnFlags[i] = false;
                this.activeSwitch = i;
                this.markers[3].setTime(0);
                this.switchGroup = spawnPoints[i].getType();
                // A group turning off starts its timer at the full tower animation duration and
                // counts down; a group turning on starts at 0 and counts up, and update ends the
                // transition at either bound.
                if (this.groupEnabled[this.switchGroup]) {
                    this.groupEnabled[this.switchGroup] = false;
                    this.switchTimer = this.towerAnims[0][0].getDuration();
                } else {
                    this.groupEnabled[this.switchGroup] = true;
                    this.switchTimer = 0;
                }
            }
        }
    }

    /**
     * Advances all animations and timers by dt; it requires the tower and enemy sprites to be
     * loaded, while markers are optional.
     */
    public void update(int dt) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) this.towerAnims[i][j].update(dt);
        }
        for (int i = 0; i < this.enemyAnims.length; i++) {
            for (int j = 0; j < this.enemyAnims[i].length; j++) this.enemyAnims[i][j].update(dt);
        }

        tickTimers(dt);

        if (this.markers != null) {
            for (int i = 0; i < this.markers.length; i++) this.markers[i].update(dt);
            // Once the triggered switch animation ends, that switch is no longer drawn, because
            // its spawn flag is already cleared.
            if (this.markers[3].isFinished()) this.activeSwitch = -1;
        }

        int groupCount = this.level.getActiveCount();
        // Only enabled groups tick, so flash and death timers of a disabled group pause until it
        // is enabled again.
        for (int group = 0; group < groupCount; group++) {
            if (this.groupEnabled[group]) {
                int cellCount = this.level.getCellCount(group);
                for (int cell = 0; cell < cellCount; cell++) {
                    this.hitFlashTimers[group][cell] -= dt;
                    this.deathTimers[group][cell] -= dt;
                }
            }
        }

        // With a duration of 1000, an enabling transition ends once the timer exceeds 1000, and a
        // disabling one once it drops below 0.
        if (this.switchGroup >= 0) {
            if (this.groupEnabled[this.switchGroup]) {
                this.switchTimer += dt;
                if (this.switchTimer > this.towerAnims[0][0].getDuration()) this.switchGroup = -1;
            } else {
                this.switchTimer -= dt;
                if (this.switchTimer < 0) this.switchGroup = -1;
            }
        }

        this.idleTicks += dt;
    }

    /**
     * Draws cells, field elements, switches and pickups offset by the fixed-point camera position.
     * Per cell, a hit flash wins over a death animation, which wins over the normal sprite.
     */
    public void draw(Graphics g, int camX, int camY) {
        int groupCount = this.level.getActiveCount();
        int drawn = 0;

        for (int group = 0; group < groupCount; group++) {
            if (this.groupEnabled[group] || group == this.switchGroup) {
                int[] cells = this.level.getCellTypes(group);
                this.level.getCellFlags(group);
                int layerId = this.level.getLayerId(group);
                for (int i = 0; i < cells.length; i++) {
                    int sx = FixedPoint.fixedToInt(this.units[group][i].pos.x - camX);
                    int sy = FixedPoint.fixedToInt(this.units[group][i].pos.y - camY);
                    int type = cells[i];
                    // Counts cells that are neither gone nor goal cells; the total is published
                    // through getDrawCount after the pass.
                    if (type == 0) drawn++;
                    else if (type == 1) drawn++;
                    else if (type == 2) drawn++;
                    else if (type == 3) drawn++;
                    else if (type == 6) drawn++;
                    else if (type == 5) drawn++;
                    else if (type == 5) drawn++;

                    if (this.hitFlashTimers[group][i] > 0) {
                        // The flash plays forward as its timer runs down: 80 remaining shows time
                        // 0, and 20 remaining shows time 60.
                        this.hitEffects[layerId].setTime(80 - this.hitFlashTimers[group][i]);
                        this.hitEffects[layerId].draw(g, sx, sy);
                    } else if (this.deathTimers[group][i] > 0) {
                        // The frame shown is the remaining time, counting down from the
                        // animation's duration. The time is then set back to full duration because
                        // the same Actor is shared by every cell of that layer.
                        Actor deadAnim = this.towerAnims[layerId][3];
                        deadAnim.setTime(this.deathTimers[group][i]);
                        deadAnim.draw(g, sx, sy);
                        deadAnim.setTime(deadAnim.getDuration());
                    } else if (type == -1) {
                    } else {
                        // breakable type 6 is drawn with the next sprite
                        if (type == 6 && this.liveCount <= this.retreatThreshold) type++;
                        // Cells of a group in transition play their damage sprite at switchTimer,
                        // so they animate forward when appearing and backward when disappearing.
                        if (group == this.switchGroup) {
                            int switchPhase = this.towerAnims[0][0].getDuration();
                            if (type < 4) {
                                Actor calc = this.towerAnims[layerId][type];
                                calc.setTime(this.switchTimer);
                                calc.draw(g, sx, sy);
                                calc.setTime(calc.getDuration());
                            } else if (this.groupEnabled[this.switchGroup] && this.switchTimer < 200 || !this.groupEnabled[this.switchGroup] && this.switchTimer > switchPhase - 200) {
                                this.hitEffects[layerId].draw(g, sx, sy);
                            } else if (this.groupEnabled[this.switchGroup]) {
                                this.enemyAnims[layerId][type - 4].draw(g, sx, sy);
                            }
                        } else if (type < 4) {
                            this.towerAnims[layerId][type].draw(g, sx, sy);
                        } else {
                            this.enemyAnims[layerId][type - 4].draw(g, sx, sy);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < this.fieldElements.length; i++) {
            int sx = FixedPoint.fixedToInt(this.fieldElements[i].position.x - camX);
            int sy = FixedPoint.fixedToInt(this.fieldElements[i].position.y - camY);
            this.markers[this.fieldElements[i].reverse == 0 ? 0 : 1].draw(g, sx, sy);
        }

        boolean[] spawnFlags = this.level.getSpawnFlags();
        for (int i = 0; i < this.switches.length; i++) {
            // activeSwitch keeps a switch visible with its triggered sprite after its flag has
            // been cleared, until update clears activeSwitch.
            if (spawnFlags[i] || this.activeSwitch == i) {
                int sx = FixedPoint.fixedToInt(this.switches[i].pos.x - camX);
                int sy = FixedPoint.fixedToInt(this.switches[i].pos.y - camY);
                if (this.activeSwitch == i) {
                    this.markers[3].draw(g, sx, sy);
                } else {
                    this.markers[2].draw(g, sx, sy);
                }
            }
        }

        for (int i = 0; i < this.pickups.length; i++) {
            int sx = FixedPoint.fixedToInt(this.pickups[i].x - camX);
            int sy = FixedPoint.fixedToInt(this.pickups[i].y - camY);
            // A held pickup shows the holding sprite at its hold time, the same phase launchPickup
            // turns into a direction.
            if (this.pickupCollected[i]) this.markers[5].setTime(this.pickupTimers[i]);
            this.markers[this.pickupCollected[i] ? 5 : 4].draw(g, sx, sy);
        }

        // Published only after the whole pass, so getDrawCount returns the previous frame's count
        // during drawing.
        drawCount = drawn;
    }

    public static int getDrawCount() { return drawCount; }

    public static void resetDrawCount() { drawCount = 2; }

    /**
     * After this, every branch of isLevelFinished reports the stage as finished.
     */
    public void reset() {
        clearCells();
        clearSwitches();
        this.remainingUnits = 0;
        this.liveCount = 0;
    }

    /**
     * Every live cell gets an effect at its position with zero velocity; entries already at -1 are
     * left alone.
     */
    private void clearCells() {
        int groupCount = this.level.getActiveCount();
        for (int i = 0; i < groupCount; i++) {
            int[] cells = this.level.getCellTypes(i);
            for (int j = 0; j < cells.length; j++) {
                if (cells[j] != -1) {
                    cells[j] = -1;
                    this.effects.addEffect(0, this.units[i][j].pos.x, this.units[i][j].pos.y, 0, 0);
                }
            }
        }
    }

    /**
     * Clears the flags in the loader's own array, which is the array checkSwitchHit, draw and
     * isLevelFinished read.
     */
    private void clearSwitches() {
        boolean[] spawnFlags = this.level.getSpawnFlags();
        for (int i = 0; i < spawnFlags.length; i++) spawnFlags[i] = false;
    }

    public int getAreaWidth() { return FixedPoint.intToFixed(this.level.getPixelWidth()); }
    /**
     * Adds 11 cell rows below the stage, so 200 pixels with 8-pixel cells gives 288, converted to
     * fixed point.
     */
    public int getAreaHeight() { return FixedPoint.intToFixed(this.level.getPixelHeight() + 11 * this.level.getCellHeight(0)); }

    /**
     * Secondary mode needs every counted cell gone. Tile values 4 and 7 also need every switch
     * used, and all other stages end when the last type 6 cell breaks.
     */
    public boolean isLevelFinished() {
        int tileVal = this.game.getTileRow()[0];
        if (this.game.secondaryMode) return this.liveCount == 0;
        if (tileVal == 4 || tileVal == 7) {
            boolean hasSwitch = false;
            boolean[] spawnFlags = this.level.getSpawnFlags();
            for (int i = 0; i < spawnFlags.length; i++) {
                if (spawnFlags[i]) hasSwitch = true;
            }
            return this.liveCount == 0 && !hasSwitch;
        }
        return this.remainingUnits == 0;
    }

    /**
     * Leaves the tower sprites null, so loadAssets step 4 must run again before initLevel, update
     * or draw.
     */
    public void releaseLevel() {
        this.level.release();
        releaseTowerAnims();
    }
}
