/*
 * Runs one level of play on an MIDP canvas. enterState builds the level in steps 0 to 8, update
 * advances it each frame by an elapsed-millisecond delta, paint draws it, and keyEvent feeds key
 * input into both. Shots fired from the level map's base point live in parallel arrays. Each shot
 * reads its kind from waveQueue through its route index, and queueHead marks the next entry to
 * fire. The SoundSequencer objects in chains, one per open node of levelMap, are tested against
 * every shot path and topped up with energy over time. Dialogs run as a small state machine:
 * queueState stores nextState, the next update builds the dialog in handleState, and once it has
 * finished opening a row with first value 0 queues the next state or returns a code to the caller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds the level being played. The static fields (mode, phase, coins, scores,
 * achievement bits, archive arrays and the dialog and unlock flags) are shared with other classes
 * and keep their values across instances.
 */
public class GameWorld {
    /**
     * Second menu, built only in state 5. update copies its focus into menuChoice, and paint draws
     * it at the left edge beside the dialog.
     */
    public static ItemMenu mainScreen;
    /**
     * Set to true only while paint draws mainScreen for state 5, and set back to false right
     * after.
     */
    public static boolean overlayVisible = false;
    /**
     * Shot velocities scaled by MathUtil.getScale(). updateEnemies moves a shot by velocity *
     * elapsed ms >> 10 each frame, so a negative Y velocity moves it up the screen. enterState
     * step 0 recomputes all five.
     */
    private static int baseVelX = 0 * MathUtil.getScale();
    private static int baseVelY = -300 * MathUtil.getScale();
    private static int sideVelX = 60 * MathUtil.getScale();
    private static int sideVelY = -280 * MathUtil.getScale();
    /**
     * Velocity of the single shot fired while freezeTimer runs, about 3.3 times the straight
     * shot's -300.
     */
    private static int beamVelY = -1000 * MathUtil.getScale();
    private static int baseOffset = 0;
    /**
     * Velocities for a volley: index 0 straight up, 1 to the right, 2 to the left. A single shot
     * uses only index 0. These arrays copy the field values when the class is initialized, so
     * later reassignment of those fields does not change them.
     */
    private static final int[] spreadVelX = { GameWorld.baseVelX, GameWorld.sideVelX, -GameWorld.sideVelX };
    private static final int[] spreadVelY = { GameWorld.baseVelY, GameWorld.sideVelY, GameWorld.sideVelY };
    /**
     * Pixel X offsets from the map base for the same three shots. They are used both when a shot
     * is fired and when the loaded shots are drawn over the launcher.
     */
    private static final int[] spreadOffsetX = { 0, 5, -5 };
    /**
     * Milliseconds since the chains last received energy. It is set back to 0 each time the period
     * passes, so any time past the period is dropped.
     */
    private int frameTimer;
    /**
     * Set in enterState step 5 from levelIndex % ItemMenu.patternLength. Type 3 is a bonus stage
     * capped at 20 shots, and type 7 (endlessStage) gets a Shooter.
     */
    public boolean bonusStage;
    public boolean endlessStage;
    /**
     * Shots fired so far on a bonus stage. The HUD and subtitle show 20 minus this value.
     */
    private int bonusCount;
    /**
     * Milliseconds spent on a bonus stage before its 20th shot clears.
     */
    private int bonusElapsed;
    /**
     * Milliseconds left before a bonus stage is won. It starts at 1000 once 20 shots have been
     * fired and none are left in flight.
     */
    private int bonusCountdown;
    /**
     * Held-key bits set by keyEvent: 1 key 4, 2 key 6, 4 key 2, 8 key 8, 16 key 5. update reads
     * bits 1 and 2 to move the map, and bit 16 to finish a dialog's opening animation.
     */
    private int inputMask;
    /**
     * Key code from the last type-3 key event, or -1. update consumes it, and key 9 makes update
     * return 1.
     */
    private int pendingKey = -1;
    /**
     * The state whose dialog is shown. The transitions in update, the extras drawn in paint and
     * the soft keys in resetView all branch on it.
     */
    private int lastState;
    /**
     * State waiting for handleState. -1 means nothing is queued, and any other value is consumed
     * on the next update call before the frame is advanced.
     */
    private static int nextState;
    /**
     * Null while playing. Most per-frame game updates, and the timers in advanceTimers other than
     * spawnCooldown, run only while it is null.
     */
    public ItemMenu dialog;
    /**
     * Milliseconds of the dialog's opening animation, held between 0 and 500. At 500 the dialog is
     * fully open and takes keys.
     */
    private int dialogProgress;
    /**
     * When true, paint draws the game layer even behind an open dialog. resume and resetView set
     * it.
     */
    private boolean repaintFlag;
    /**
     * Turned on by enableCheats. It enables the extra key actions in keyEvent.
     */
    private boolean keyEnabled;
    /**
     * Result of ItemMenu.tryUpdateSlot after a mode-0 win. It decides whether state 8 follows the
     * stats dialog.
     */
    private boolean hasReward;
    /**
     * Set by resume and restartGame. The next update calls resetView once and clears it.
     */
    private boolean needsReset;
    /**
     * Play mode, shared statically. Mode 0 gives chains a level-specific start energy and opens
     * the next level on a win. Mode 1 marks archiveLevels. Mode 2 is timed, always plays level 6
     * and keeps slotScores.
     */
    public static int mode;
    /**
     * Mode-2 slot count set by setSlotLimits. When slotIndex equals it, the stats dialog leads to
     * state 5.
     */
    private int maxSlots;
    private int slotIndex;
    /**
     * Mode-2 time limit in milliseconds. setSlotLimits and restartLevel set it, and showCombo
     * extends it.
     */
    private int timeLimit;
    /**
     * Milliseconds played in mode 2. The level ends as won with timeUp set once it passes
     * timeLimit.
     */
    private int elapsedTime;
    /**
     * Coins recorded per mode-2 slot by finishLevel. slotIndex must stay below 4.
     */
    private int[] slotScores = new int[4];
    /**
     * Bit set of unlocked flags. unlockFlag adds a bit (deferred while a dialog is active), and
     * the bonus-stage dialog sets 0x10000 directly.
     */
    private static int achievementFlags;
    /**
     * Text for the state-11 dialog, built by unlockFlag from a message string plus string 4.
     */
    private static String pendingMessage;
    /**
     * A flag bit held back because a dialog was active. Only the most recent one is kept, and
     * update passes it to unlockFlag once no dialog is open.
     */
    private static boolean pendingUnlock;
    private static int pendingUnlockFlag;
    /**
     * True from enterState step 0 and while a dialog exists. While it is true, unlockFlag only
     * records a pending flag.
     */
    private static boolean dialogActive;
    /**
     * One byte per achievement index passed to recordAchievement. Indexes must stay below 13.
     */
    private static byte[] unlockRecord = new byte[13];
    /**
     * Consecutive wins counted by finishLevel and reset to 0 by a loss.
     */
    public int streakCount;
    /**
     * Mode-0 wins on normal stages with no ball in the hole.
     */
    public int flawlessWins;
    public int ballsCleared;
    /**
     * Shots frozen by freezeEnemy since resetArchive.
     */
    public int hitCount;
    /**
     * Per-level marks (24 levels) set by finishLevel in mode 1 when coins are positive.
     * resetArchive clears them.
     */
    private static byte[] archiveLevels;
    /**
     * Per-level marks set by finishLevel on a mode-2 win.
     */
    private static byte[] archiveSlots;
    private byte slotCount = 16;
    /**
     * Most recent achievement indexes, newest first, with 16 entries. restartGame fills it with
     * -1, and recordAchievement shifts older ones down.
     */
    private short[] recentAchievements = new short[slotCount];
    private String toastText;
    /**
     * Wall-clock start of the toast. The toast ends 2000 ms later even while update is not
     * advancing toastTimer.
     */
    private long toastStartTime;
    /**
     * Milliseconds since the toast's last visibility toggle. paint toggles it every 250 ms.
     */
    private int toastTimer;
    /**
     * Milliseconds since the selected power-up icon last blinked. drawHud toggles it every 150 ms.
     */
    private int blinkTimer;
    private boolean toastVisible;
    private boolean blinkOn;
    private boolean toastActive;
    private int toastX;
    private int toastY;
    private Surface2 helpScreen;
    private Actor bonusSprite;
    /**
     * Level layout for levelIndex, loaded in enterState step 4. It provides the base point shots
     * fire from, the nodes the chains are built on, and the ball and hole limits.
     */
    public Animation levelMap;
    /**
     * One SoundSequencer per open node of levelMap, built in step 5. Each one is tested against
     * shot paths, topped up with energy, reset, stopped and released by this class.
     */
    public SoundSequencer[] chains;
    /**
     * While true, paint skips each chain's drawTargets. enterState, removeEnemy and restartLevel
     * clear it.
     */
    public static boolean paused;
    /**
     * Built in step 2. It is tested against every shot path in updateEnemies before the chains,
     * and it may call back into freezeEnemy, rotateSegment, bounceEnemy or setEnemyPosition.
     */
    private UnitGroup moveRenderer;
    /**
     * HUD actors built in step 8, with 3 slots in mode 2 and 2 otherwise. Only indexes 0 and 1 are
     * filled, and their sizes place the HUD and the toast.
     */
    private Actor[] hudSprites;
    private Actor splashSprite;
    private Actor titleSprite;
    public static int pathEndX;
    public static int pathEndY;
    private boolean debugFlag;
    /**
     * Total milliseconds passed to update since the instance was created.
     */
    private int frameElapsed;
    /**
     * Exists only on endless stages. It may take any shot that is still in flight after the chains
     * have been checked.
     */
    private Shooter shooter;
    /**
     * Parallel arrays of 15 shot slots. Only the first enemyCount entries are live, and
     * removeEnemy keeps them packed. Positions use FixedPoint.intToFixed units and are converted
     * back with fixedToIntShift for drawing.
     */
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyVelX;
    private int[] enemyVelY;
    private boolean[] enemyFrozen;
    private int enemyCount;
    /**
     * Seven queued shot kinds. Values of 0 or more come from pickChainKind. -1 comes from
     * loadSpecialShots and loadTripleShot, -2 from loadBounceShots, -3 is written while
     * freezeTimer runs, -4 from loadMarkerShot and -5 from loadBlastShot. Entries before queueHead
     * belong to shots still in flight.
     */
    private int[] waveQueue;
    /**
     * For each shot, the waveQueue index whose kind it carries. All shots of one volley share one
     * index.
     */
    private int[] enemyRoute;
    /**
     * Index of the next waveQueue entry to fire. spawnWave raises it, and removeEnemy lowers it
     * when an in-flight entry is dropped.
     */
    private int queueHead;
    /**
     * Milliseconds until the next shot may be fired. spawnWave sets it to 400, and it counts down
     * even while a dialog is open.
     */
    private int spawnCooldown;
    /**
     * Voice ids from VoicePool, started in step 6 at the map base. The beam pair exists only from
     * level unlockLevels[3] on, and frozenSpriteId only when UnitGroup slot 2 is set.
     */
    private int launcherId;
    private int counterId;
    public int hudSpriteId;
    public int frozenSpriteId;
    private int beamEmitterId;
    private int beamId;
    /**
     * Current level, 0 to 23. It indexes the per-level tables here and in GameConstants and
     * ItemMenu.
     */
    private int levelIndex;
    /**
     * Score shown in the HUD, shared statically. restartGame sets it to 0.
     */
    public static int coins;
    /**
     * Color used to fill the dialog box, read from levelMap.getDuration() in step 4.
     */
    private int fillColor;
    /**
     * levelIndex + 1 as two digits, for example "07", used in the state-1 dialog.
     */
    private String levelTitle;
    /**
     * Two-digit number set by setTitle.
     */
    private String subtitle;
    /**
     * Actor ids for towerSprites, one per power-up slot plus index 9. Index 6 holds -1 and is
     * never built.
     */
    private static final int[] tileIds = { 65939, 65938, 65955, 65905, 65916, 65944, -1, 65910, 65954, 65936 };
    /**
     * Nine entries, for slots 0 to 8. The false entry keeps slot 6 unbuilt.
     */
    private static final boolean[] tileEnabled = { true, true, true, true, true, true, false, true, true };
    /**
     * Power-up icons indexed like activatePowerUp slots. An entry is null until the level reaches
     * its unlock level, and drawTower skips null entries.
     */
    private Actor[] towerSprites;
    /**
     * First level index at which each of slots 0 to 8 is built. unlockLevels[0] also gates slot 9,
     * and rollPowerUp uses the table to bound its pick.
     */
    private static final int[] unlockLevels = { 1, 3, 4, 7, 8, 10, 11, 14, 16 };
    /**
     * Per-thousand chance that rollPowerUp returns a slot, one value per group of patternLength
     * levels.
     */
    private static final int[] spawnChancePerMille = { 30, 45, 60, 60 };
    /**
     * While positive, updateEnemies doubles each shot's step.
     */
    private int rapidFireTimer;
    /**
     * Remaining triple volleys. spawnWave reduces it on every shot, so it can go negative, which
     * counts as no burst.
     */
    private int burstShots;
    /**
     * Milliseconds during which unfrozen -2 shots stay alive. It starts at 10000 when one is
     * fired.
     */
    private int slowTimer;
    /**
     * Milliseconds during which shots are fired as -3 beams and drawn by drawBeams.
     */
    private int freezeTimer;
    public BitmapFont textFont;
    public BitmapFont titleFont;
    /**
     * Power-up slot last activated, or -1. drawHud blinks its icon while isBusy holds.
     */
    private int selectedSlot;
    /**
     * Balls counted by countBallInHole. The level enters its 3000 ms end phase when the count
     * reaches holeLimit.
     */
    private int ballsInHole;
    private int holeLimit;
    /**
     * -1 when idle. A positive value counts milliseconds since the hole limit was reached, and
     * update calls finishLevel(false) once it passes 3000. It also gates key 5.
     */
    public static int phase;
    /**
     * Statistics shown in the state-6 dialog and cleared by restartGame.
     */
    public int hitsTotal;
    public int bestCombo;
    public int wavesCompleted;
    public int livesLost;
    /**
     * Milliseconds played without a dialog open. State 6 divides it by 1000 in place.
     */
    public int elapsedMillis;
    private boolean[] uiFlags;
    /**
     * Set by the result and message states, and by state 8 to whether anything was recorded.
     */
    public static boolean messageShown;
    /**
     * Start energy for each chain: scoreStepC plus the level's codeTable entry in mode 0,
     * scoreStepB otherwise. The KEY_POUND action raises it.
     */
    private int startMoney;
    private GameCanvas gameCanvas;
    /**
     * Map ids for levelMap.load, one per level index 0 to 23.
     */
    private static int[] levelKeyIds = { 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558, 65559, 65560 };
    private int lastDelta;
    /**
     * Set when the mode-2 time limit ends the level. It picks text 69 over 65 in state 2 and is
     * cleared there.
     */
    private boolean timeUp;
    /**
     * Focus index of mainScreen read in state 5. 0 restarts the level, and any other value makes
     * update return 3.
     */
    public static int menuChoice = -1;
    /**
     * Reused every frame so drawHud builds the coin text without a new buffer.
     */
    StringBuffer hudBuffer = new StringBuffer();
    private int touchTimer;
    /**
     * Mode-2 coins mirrored each frame by drawHud. bestScore keeps the highest value, and
     * newRecord makes state 7 fire once per level.
     */
    public static int levelScore;
    public static int bestScore;
    public static boolean newRecord;

    /**
     * The archive arrays must exist before resetArchive runs, because it loops over both.
     */
    public GameWorld(final GameCanvas gameCanvas, final BitmapFont textFont, final BitmapFont hintFont, final BitmapFont titleFont) {
        this.gameCanvas = gameCanvas;
        this.textFont = textFont;
        this.titleFont = titleFont;
        this.uiFlags = new boolean[4];
        GameWorld.archiveLevels = new byte[24];
        GameWorld.archiveSlots = new byte[24];
        this.resetArchive();
    }
    
    /**
     * Closes any open dialog first. Modes 0 and 1 take the given level. Mode 2 always uses level 6
     * and clears the slot scores. Any other mode changes only the mode.
     */
    public void setMode(final int mode, final int level) {
        this.closeDialog();
        GameWorld.mode = mode;
        if (GameWorld.mode == 0) {
            this.setLevel(level);
        }
        else if (GameWorld.mode == 1) {
            this.setLevel(level);
        }
        else if (GameWorld.mode == 2) {
            this.setLevel(6);
            this.slotIndex = 0;
            for (int i = 0; i < this.slotScores.length; ++i) {
                this.slotScores[i] = 0;
            }
        }
    }
    
    /**
     * The limit arrives in seconds and is kept in milliseconds, so 90 becomes 90000.
     */
    public void setSlotLimits(final int maxSlots, final int timeLimit) {
        this.maxSlots = maxSlots;
        this.timeLimit = timeLimit * 1000;
    }
    
    /**
     * Keeps Session.level and levelIndex equal, because enterState reads Session.level back.
     */
    public void setLevel(final int levelIndex) {
        Session.level = (this.levelIndex = levelIndex);
        ItemMenu.setAnimSlot(levelIndex);
    }
    
    public int getLevel() {
        return this.levelIndex;
    }
    
    /**
     * Cancels running power-ups. Queued negative kinds from queueHead onward become ordinary kinds
     * again, while entries before the head keep the kinds their in-flight shots read. It needs
     * chains to exist when waveQueue does, because pickChainKind reads them.
     */
    private void resetWave() {
        GameWorld.phase = -1;
        this.rapidFireTimer = 0;
        this.burstShots = 0;
        this.slowTimer = 0;
        if (this.waveQueue != null) {
            for (int i = this.queueHead; i < this.waveQueue.length; ++i) {
                if (this.waveQueue[i] < 0) {
                    this.waveQueue[i] = this.pickChainKind();
                }
            }
        }
        // freezeTimer is cleared after the queue loop, matching the other power-up timers.
        this.freezeTimer = 0;
        if (this.chains != null) {
            for (int j = 0; j < this.chains.length; ++j) {
                this.chains[j].clearEffects();
            }
        }
    }
    
    /**
     * Called once per step, 0 to 8 in order. Later steps use what earlier ones built: step 3 reads
     * the mode, step 4 needs moveRenderer from step 2, step 5 needs levelMap, and step 6 needs
     * chains to fill the wave queue. Every call resets the record flag, pause, timeUp and phase.
     */
    public void enterState(final int step) {
        this.levelIndex = Session.level;
        GameWorld.newRecord = false;
        GameWorld.paused = false;
        this.timeUp = false;
        GameWorld.phase = -1;
        // Step 0 sets dialogActive without a dialog, so unlockFlag calls made while the level
        // loads (in step 5, for example) are deferred until update runs with no dialog.
        if (step == 0) {
            this.dialog = null;
            if (GameWorld.mode == 0) {
                this.startMoney = GameConstants.scoreStepC + GameConstants.codeTable[this.levelIndex];
            }
            else {
                this.startMoney = GameConstants.scoreStepB;
            }
            GameWorld.baseVelX = 0 * MathUtil.getScale();
            GameWorld.baseVelY = -300 * MathUtil.getScale();
            GameWorld.sideVelX = 60 * MathUtil.getScale();
            GameWorld.sideVelY = -280 * MathUtil.getScale();
            GameWorld.beamVelY = -1000 * MathUtil.getScale();
            GameWorld.dialogActive = true;
        }
        else if (step != 1) {
            if (step == 2) {
                this.moveRenderer = new UnitGroup(this);
            }
            else if (step == 3) {
                // Builds the list of instrument ids to load. It holds the four base ids, then
                // 65904 on stage type 7, then extraCount entries from extraSounds. extraCount
                // grows with level: percent is 20 at level 0, 40 at level 6 and 96 at level 23,
                // and that percentage of the ids beyond stepMode is added to stepMode. extraCount
                // must stay within the six entries of extraSounds.
                UnitGroup.resetSlots();
                SoundSequencer.stepMode = (GameWorld.mode == 2) ? 5 : 2;
                int count = 4;
                int[] baseSounds = null;
                if (count > 0) {
                    baseSounds = new int[count];
                    count = 0;
                }
                baseSounds[count++] = 65911;
                baseSounds[count++] = 65900;
                baseSounds[count++] = 65925;
                baseSounds[count++] = 65933;
                final int[] extraSounds = { 65921, 65915, 65895, 65920, 65950, 65926 };
                if (this.levelIndex % ItemMenu.patternLength == 7) {
                    ++count;
                }
                // Integer math: level 6 gives 20 + 480 / 24 = 40, and level 23 gives 20 + 1840 /
                // 24 = 96.
                final int percent = 20 + this.levelIndex * 80 / 24;
                final int extra = (SoundSequencer.soundIds.length - 1 - SoundSequencer.stepMode) * percent / 100;
                final int extraCount = SoundSequencer.stepMode + extra;
                int total = count + extraCount;
                int[] sounds = null;
                if (total > 0) {
                    sounds = new int[total];
                    total = 0;
                }
                if (sounds != null && baseSounds != null) {
                    for (int i = 0; i < baseSounds.length; ++i) {
                        sounds[i] = baseSounds[i];
                        ++total;
                    }
                }
                if (this.levelIndex % ItemMenu.patternLength == 7) {
                    sounds[total++] = 65904;
                }
                for (int j = 0; j < extraCount; ++j) {
                    sounds[total] = extraSounds[j];
                    ++total;
                }
                if (sounds != null) {
                    SoundEffects.getInstance().loadInstruments(sounds);
                }
            }
            else if (step == 4) {
                // The title shows levelIndex + 1, so index 0 reads "01".
                this.levelTitle = this.padNumber(this.levelIndex + 1, 2);
                this.levelMap = new Animation(this.moveRenderer, this.levelIndex);
                this.levelMap.load(GameWorld.levelKeyIds[this.levelIndex]);
                this.fillColor = this.levelMap.getDuration();
                this.buildTowers();
            }
            else if (step == 5) {
                // Chains are built only for open nodes. Their count sizes the array before the
                // second pass fills it.
                int openCount = 0;
                for (int k = 0; k < this.levelMap.getSegmentCount(); ++k) {
                    if (this.levelMap.getNode(k).isOpen()) {
                        ++openCount;
                    }
                }
                this.chains = new SoundSequencer[openCount];
                // The position inside each pattern group picks the stage type. Its flags decide
                // the SoundSequencer arguments below.
                final int stageType = this.levelIndex % ItemMenu.patternLength;
                this.bonusStage = (stageType == 3);
                this.endlessStage = (stageType == 7);
                if (this.endlessStage) {
                    this.shooter = new Shooter(this);
                    if (!GameWorld.hasFlag(131072)) {
                        GameWorld.unlockFlag(131072);
                    }
                }
                for (int l = 0; l < this.levelMap.getSegmentCount(); ++l) {
                    if (this.levelMap.getNode(l).isOpen()) {
                        if (GameWorld.mode == 0) {
                            // chains.length - openCount-- fills indexes 0, 1, 2 and so on in node
                            // order. In mode 0 a normal stage passes the map's ball count, bonus
                            // and endless stages pass -1, and a bonus stage also passes -1 for the
                            // hole limit.
                            this.chains[this.chains.length - openCount--] = new SoundSequencer(l, this.startMoney, this, (!this.bonusStage && !this.endlessStage) ? this.levelMap.getBallCount() : -1, this.bonusStage ? -1 : this.levelMap.getHoleLimit());
                        }
                        else {
                            this.chains[this.chains.length - openCount--] = new SoundSequencer(l, this.startMoney, this, -1, this.levelMap.getHoleLimit());
                        }
                    }
                }
                // A bonus stage deactivates the map and starts the shot counter at 20.
                if (this.bonusStage) {
                    this.levelMap.deactivate();
                    this.setTitle(20);
                }
                if (GameWorld.mode == 2 && !GameWorld.hasFlag(262144)) {
                    GameWorld.unlockFlag(262144);
                }
                if (GameWorld.mode == 0 && !GameWorld.hasFlag(524288)) {
                    GameWorld.unlockFlag(524288);
                }
            }
            else if (step == 6) {
                // HUD and launcher voices all start at the map base, with flag 2 set on each.
                this.launcherId = VoicePool.getInstance().startVoice(65945, this.levelMap.getBaseX(), this.levelMap.getBaseY());
                VoicePool.getInstance().setFlags(this.launcherId, 2);
                this.counterId = VoicePool.getInstance().startVoice(65980, this.levelMap.getBaseX(), this.levelMap.getBaseY());
                VoicePool.getInstance().setFlags(this.counterId, 2);
                if (this.levelIndex >= GameWorld.unlockLevels[3]) {
                    this.beamEmitterId = VoicePool.getInstance().startVoice(65953, this.levelMap.getBaseX(), this.levelMap.getBaseY());
                    VoicePool.getInstance().setFlags(this.beamEmitterId, 2);
                    this.beamId = VoicePool.getInstance().startVoice(65922, this.levelMap.getBaseX(), this.levelMap.getBaseY());
                    VoicePool.getInstance().setFlags(this.beamId, 2);
                }
                this.hudSpriteId = VoicePool.getInstance().startVoice(65966, this.levelMap.getBaseX(), this.levelMap.getBaseY());
                VoicePool.getInstance().setFlags(this.hudSpriteId, 2);
                if (UnitGroup.getSlot(2) != -1) {
                    this.frozenSpriteId = VoicePool.getInstance().startVoice(65902, 0, 0);
                    VoicePool.getInstance().setFlags(this.frozenSpriteId, 2);
                }
                // The arrays must exist before resetWave refills the queue, and both need the
                // chains from step 5.
                this.initEnemyArrays();
                this.resetWave();
                this.selectedSlot = -1;
            }
            else if (step == 7) {
                final VoicePool instance = VoicePool.getInstance();
                // pairs of sound id and number of voices to preload
                final int[] voices = { 65918, 16, 65901, 8 };
                for (int n = 0; n < voices.length; n += 2) {
                    for (int m = 0; m < voices[n + 1]; ++m) {
                        instance.setFlags(instance.startVoice(voices[n], 0, 0), 2);
                    }
                }
                VoicePool.getInstance().rewindAll();
            }
            else if (step == 8) {
                // Mode 2 reserves a third slot, but only the first two actors are created.
                this.hudSprites = new Actor[(GameWorld.mode == 2) ? 3 : 2];
                this.hudSprites[0] = new Actor(-1);
                this.hudSprites[1] = new Actor(this.bonusStage ? -1 : -1);
            }
        }
    }
    
    /**
     * -1 is ignored, so a level with no hole limit keeps its current subtitle.
     */
    public void setTitle(final int n) {
        if (n == -1) {
            return;
        }
        this.subtitle = this.padNumber(n, 2);
    }
    
    /**
     * Slots 0 to 8 are built when enabled and the level has reached their unlock level. Slot 9
     * follows unlockLevels[0]. At level 4, slots 0, 1, 2 and 9 exist, because their unlock levels
     * are 1, 3 and 4.
     */
    private void buildTowers() {
        this.towerSprites = new Actor[GameWorld.tileIds.length];
        for (int i = 0; i < this.towerSprites.length - 1; ++i) {
            if (GameWorld.tileEnabled[i] && this.levelIndex >= GameWorld.unlockLevels[i]) {
                this.towerSprites[i] = new Actor(GameWorld.tileIds[i]);
            }
        }
        if (this.levelIndex >= GameWorld.unlockLevels[0]) {
            this.towerSprites[9] = new Actor(GameWorld.tileIds[9]);
        }
    }
    
    /**
     * spawnCooldown always counts down, but power-up timers stop while a dialog is open. The
     * timers may go below zero, and callers test them only against zero.
     */
    private void advanceTimers(final int n) {
        this.spawnCooldown -= n;
        if (this.dialog == null) {
            this.rapidFireTimer -= n;
            this.slowTimer -= n;
            this.freezeTimer -= n;
        }
    }
    
    /**
     * 15 shot slots match the most that can be in flight: spawnWave fires only while queueHead is
     * 4 or less, so at most five entries have shots out, with up to three shots each.
     */
    private void initEnemyArrays() {
        this.enemyX = new int[15];
        this.enemyY = new int[15];
        this.enemyCount = 0;
        this.waveQueue = new int[7];
        this.enemyVelX = new int[15];
        this.enemyVelY = new int[15];
        this.enemyFrozen = new boolean[15];
        this.enemyRoute = new int[15];
        this.queueHead = 0;
        this.resetRoutes();
    }
    
    /**
     * Returns the kind of the chain with the largest size. Ties go to the lower index, and the
     * result is 0 when all sizes are 0.
     */
    private int pickChainKind() {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < this.chains.length; ++i) {
            if (n < this.chains[i].size()) {
                n = this.chains[i].size();
                n2 = i;
            }
        }
        if (n > 0) {
            return this.chains[n2].getKind();
        }
        return 0;
    }
    
    /**
     * Packs the shot arrays by moving later shots down one place, so callers walking the shots
     * must go from the end. If no other shot still uses the removed shot's queue entry, that entry
     * is dropped and later entries move down. For example, removing the last shot of route 1 with
     * queueHead 3 makes the queue [q0, q2, q3, …, new], sets queueHead to 2, and moves shots on
     * route 2 to route 1.
     */
    private void removeEnemy(final int n) {
        // The route is read before the shift overwrites this slot.
        final int n2 = this.enemyRoute[n];
        for (int i = n + 1; i < this.enemyCount; ++i) {
            this.enemyFrozen[i - 1] = this.enemyFrozen[i];
            this.enemyVelX[i - 1] = this.enemyVelX[i];
            this.enemyVelY[i - 1] = this.enemyVelY[i];
            this.enemyX[i - 1] = this.enemyX[i];
            this.enemyY[i - 1] = this.enemyY[i];
            this.enemyRoute[i - 1] = this.enemyRoute[i];
        }
        --this.enemyCount;
        if (this.enemyCount < 0) {}
        boolean b = false;
        for (int j = 0; j < this.enemyCount; ++j) {
            if (this.enemyRoute[j] == n2) {
                b = true;
                break;
            }
        }
        if (!b) {
            for (int k = n2 + 1; k < this.waveQueue.length; ++k) {
                this.waveQueue[k - 1] = this.waveQueue[k];
            }
            // The last entry is refilled from the chain with the largest size, or with 0 when
            // every size is 0.
            this.waveQueue[this.waveQueue.length - 1] = this.pickChainKind();
            --this.queueHead;
            // Routes above the dropped entry move down with the queue, so they still name the same
            // kinds.
            for (int l = 0; l < this.enemyCount; ++l) {
                if (this.enemyRoute[l] > n2) {
                    --this.enemyRoute[l];
                }
            }
        }
        if (this.enemyCount < 0) {
            this.enemyCount = 0;
        }
        // Any removal lifts the pause, so paint draws the chains' targets again.
        GameWorld.paused = false;
    }
    
    /**
     * Swaps the loaded shot with the one after it. Keys 2 and 8 call it, and queueHead + 1 must be
     * inside the queue.
     */
    private void swapWaveEntries() {
        final int n = this.waveQueue[this.queueHead];
        this.waveQueue[this.queueHead] = this.waveQueue[this.queueHead + 1];
        this.waveQueue[this.queueHead + 1] = n;
    }
    
    /**
     * A wave fires only when no dialog is open, the queue keeps an entry after the head it moves
     * to, the bonus quota of 20 is not used up and every chain reports ready.
     */
    private void spawnWave() {
        if (this.dialog != null || this.queueHead + 2 >= this.waveQueue.length) {
            return;
        }
        if (this.bonusStage && 20 == this.bonusCount) {
            return;
        }
        for (int i = 0; i < this.chains.length; ++i) {
            if (!this.chains[i].isRunning()) {
                return;
            }
        }
        // At most one shot or volley per 400 ms, counted by advanceTimers.
        if (this.spawnCooldown <= 0) {
            ++this.wavesCompleted;
            this.spawnCooldown = 400;
            if (this.bonusStage) {
                ++this.bonusCount;
                this.setTitle(20 - this.bonusCount);
            }
            // A burst fires three shots and uses one burst. burstShots is reduced even when it is
            // already 0, so loadTripleShot's value of 3 gives three triple volleys.
            int shots = (this.burstShots > 0) ? 3 : 1;
            --this.burstShots;
            for (int j = 0; j < shots; ++j) {
                this.enemyVelX[this.enemyCount + j] = GameWorld.spreadVelX[j];
                this.enemyVelY[this.enemyCount + j] = GameWorld.spreadVelY[j];
                this.enemyX[this.enemyCount + j] = FixedPoint.intToFixed(this.levelMap.getBaseX() + GameWorld.spreadOffsetX[j]);
                this.enemyY[this.enemyCount + j] = FixedPoint.intToFixed(this.levelMap.getBaseY());
                // The start point is raised by the launcher voice's Y offset, so shots leave from
                // the top of the launcher.
                this.enemyY[this.enemyCount + j] -= FixedPoint.intToFixed(VoicePool.getInstance().getVoice(this.launcherId).getOffsetY());
                this.enemyFrozen[this.enemyCount + j] = false;
                // All shots of a volley point at the same queue entry, so removeEnemy keeps that
                // entry until the last of them is gone.
                this.enemyRoute[this.enemyCount + j] = this.queueHead;
            }
            // The first -2 shot fired starts a 10000 ms window, and -2 shots fired while it runs
            // do not extend it.
            if (this.waveQueue[this.queueHead] == -2 && this.slowTimer <= 0) {
                this.slowTimer = 10000;
            }
            // While freezeTimer runs, the loaded entry becomes a -3 beam. Only the first slot is
            // counted, with straight-up beam speed, and any burst shots written above it lie past
            // enemyCount and are ignored.
            if (this.freezeTimer > 0) {
                this.waveQueue[this.queueHead] = -3;
                this.enemyVelX[this.enemyCount] = GameWorld.baseVelX;
                this.enemyVelY[this.enemyCount] = GameWorld.beamVelY;
                VoicePool.getInstance().pauseVoice(this.beamEmitterId);
                shots = 1;
            }
            // queueHead only grows here and only shrinks in removeEnemy. The check above keeps
            // queueHead + 1 below waveQueue.length, which is 7.
            this.enemyCount += shots;
            ++this.queueHead;
        }
    }
    
    /**
     * Moves each live shot by velocity * n >> 10. With velocity -300 * scale and n = 40, Y changes
     * by about -11.7 * scale units. A shot is then tested first against moveRenderer, then by its
     * kind against the chains, and last against the shooter. The loop runs from the end because
     * removeEnemy shifts later shots down.
     */
    private void updateEnemies(final int n) {
        for (int i = this.enemyCount - 1; i >= 0; --i) {
            final int oldX = this.enemyX[i];
            final int oldY = this.enemyY[i];
            final int stepX = this.enemyVelX[i] * n >> 10;
            final int stepY = this.enemyVelY[i] * n >> 10;
            int shift = 0;
            if (this.rapidFireTimer > 0) {
                shift = 1;
            }
            // While rapidFireTimer runs, the step is shifted left once, which doubles its length.
            this.enemyX[i] += stepX << shift;
            this.enemyY[i] += stepY << shift;
            int kind = this.waveQueue[this.enemyRoute[i]];
            // special marks -1 shots. Below, they test the chains as kind 0 and pass the flag to
            // tryHitLine.
            final boolean special = kind == -1;
            // Negative kinds other than -3 use kind 0's hit extent. Beams use their voice's width.
            int extentKind = kind;
            if (extentKind < 0 && extentKind != -3) {
                extentKind = 0;
            }
            final int extent = (extentKind == -3) ? FixedPoint.intToFixed(VoicePool.getInstance().getVoice(this.beamId).getWidth()) : SoundSequencer.getExtent(extentKind);
            // moveRenderer.checkHit may remove this shot through a callback. A drop in enemyCount
            // means slot i now holds another shot, so nothing more is done with it this frame.
            final int countBefore = this.enemyCount;
            this.moveRenderer.checkHit(oldX, oldY, this.enemyX[i], this.enemyY[i], extent, i);
            if (countBefore == this.enemyCount) {
                // A frozen shot is handled as -2 whatever its queued kind.
                final int type = this.enemyFrozen[i] ? -2 : kind;
                switch (type) {
                    case -5:
                    case -4: {
                        // -1248 marks "no segment hit"
                        int hit = -1248;
                        // Looks for the first chain whose path the shot crossed. A -4 shot
                        // retargets chains near the crossing to that chain's kind, and a -5 shot
                        // passes the hit value to every chain.
                        int j = 0;
                        while (j < this.chains.length) {
                            hit = this.chains[j].findKindOnLine(oldX, oldY, this.enemyX[i], this.enemyY[i], 0);
                            if (hit == -1248) {
                                ++j;
                                continue;
                            }
                            if (type == -4) {
                                final int target = this.chains[j].getKind();
                                this.notifyTowers(this.enemyX[i], this.enemyY[i], target);
                                // This overwrites the entry after the head, so the next shot takes
                                // the marked chain's kind.
                                this.waveQueue[this.queueHead + 1] = target;
                            }
                            else {
                                this.damageTowers(hit);
                            }
                            break;
                        }
                        // A shot that hit nothing and is still on screen (with a margin of kind
                        // 0's extent) plays its effect. A shot that hit, or left that area, is
                        // removed.
                        if (hit == -1248 && this.enemyY[i] >= -SoundSequencer.getExtent(0) && this.enemyX[i] >= -SoundSequencer.getExtent(0) && this.enemyY[i] <= FixedPoint.intToFixed(Resources.getScreenHeight()) + SoundSequencer.getExtent(0) && this.enemyX[i] <= FixedPoint.intToFixed(Resources.getScreenWidth()) + SoundSequencer.getExtent(0)) {
                            SoundEffects.getInstance().playWithVolume(FixedPoint.fixedToIntShift(this.enemyX[i]), FixedPoint.fixedToIntShift(this.enemyY[i]), 0, n, 2);
                            break;
                        }
                        this.removeEnemy(i);
                        break;
                    }
                    case -3: {
                        // Beams last only while freezeTimer runs. A beam that hits a chain, or
                        // leaves the screen margin, is removed.
                        if (this.freezeTimer <= 0) {
                            this.removeEnemy(i);
                            break;
                        }
                        boolean b2 = false;
                        for (int k = 0; k < this.chains.length; ++k) {
                            b2 = this.chains[k].hitAlong(this.enemyVelX[i], this.enemyVelY[i], oldX, oldY, this.enemyX[i], this.enemyY[i], FixedPoint.intToFixed(VoicePool.getInstance().getVoice(this.beamId).getWidth()));
                            if (b2) {
                                break;
                            }
                        }
                        if (!b2 && this.enemyY[i] >= -SoundSequencer.getExtent(0) && this.enemyX[i] >= -SoundSequencer.getExtent(0) && this.enemyY[i] <= FixedPoint.intToFixed(Resources.getScreenHeight()) + SoundSequencer.getExtent(0) && this.enemyX[i] <= FixedPoint.intToFixed(Resources.getScreenWidth()) + SoundSequencer.getExtent(0)) {
                            break;
                        }
                        this.removeEnemy(i);
                        break;
                    }
                    case -2: {
                        // Frozen shots play effect 4 every frame and never bounce. Unfrozen -2
                        // shots die when slowTimer ends.
                        if (this.enemyFrozen[i]) {
                            SoundEffects.getInstance().playWithVolume(FixedPoint.fixedToIntShift(this.enemyX[i]), FixedPoint.fixedToIntShift(this.enemyY[i]), 0, n, 4);
                        }
                        else if (this.slowTimer <= 0) {
                            this.removeEnemy(i);
                            break;
                        }
                        for (int l = 0; l < this.chains.length; ++l) {
                            // findHitPoint returns new velocity and position (in that order) when
                            // the shot strikes the chain. The off-screen test runs for each chain
                            // before any bounce is applied.
                            final int[] bounce = this.chains[l].findHitPoint(this.enemyVelX[i], this.enemyVelY[i], oldX, oldY, this.enemyX[i], this.enemyY[i], SoundSequencer.getExtent(0), this.enemyFrozen[i]);
                            if (this.enemyY[i] < -SoundSequencer.getExtent(0) || this.enemyX[i] < -SoundSequencer.getExtent(0) || this.enemyY[i] > FixedPoint.intToFixed(Resources.getScreenHeight()) + SoundSequencer.getExtent(0) || this.enemyX[i] > FixedPoint.intToFixed(Resources.getScreenWidth()) + SoundSequencer.getExtent(0)) {
                                this.removeEnemy(i);
                                break;
                            }
                            if (bounce != null && !this.enemyFrozen[i]) {
                                this.enemyVelX[i] = bounce[0];
                                this.enemyVelY[i] = bounce[1];
                                this.enemyX[i] = bounce[2];
                                this.enemyY[i] = bounce[3];
                                break;
                            }
                        }
                        break;
                    }
                    // -1 falls through to the default case as kind 0, keeping special set.
                    case -1:
                        kind = 0;
                    default: {
                        boolean b3 = false;
                        for (int i2 = 0; i2 < this.chains.length; ++i2) {
                            b3 = this.chains[i2].tryHitLine(oldX, oldY, this.enemyX[i], this.enemyY[i], kind, special);
                            if (b3) {
                                break;
                            }
                        }
                        // The screen margin uses the shot's own kind extent. A miss inside it
                        // plays effect 2, and a hit or a miss outside it removes the shot.
                        if (!b3 && this.enemyY[i] >= -SoundSequencer.getExtent(kind) && this.enemyX[i] >= -SoundSequencer.getExtent(kind) && this.enemyY[i] <= FixedPoint.intToFixed(Resources.getScreenHeight()) + SoundSequencer.getExtent(kind) && this.enemyX[i] <= FixedPoint.intToFixed(Resources.getScreenWidth()) + SoundSequencer.getExtent(kind)) {
                            SoundEffects.getInstance().playWithVolume(FixedPoint.fixedToIntShift(this.enemyX[i]), FixedPoint.fixedToIntShift(this.enemyY[i]), 0, n, 2);
                        }
                        else {
                            this.removeEnemy(i);
                        }
                        break;
                    }
                }
                // Only a shot that is still in its slot after the chain tests is offered to the
                // shooter, which exists only on endless stages.
                if (countBefore == this.enemyCount && this.shooter != null && this.shooter.tryShoot(this.enemyX[i], this.enemyY[i])) {
                    this.removeEnemy(i);
                }
            }
        }
    }
    
    /**
     * True as soon as any chain reports a hit at the point. Later chains are not asked.
     */
    public boolean isCovered(final int n, final int n2) {
        for (int i = 0; i < this.chains.length; ++i) {
            if (this.chains[i].tryHitAt(n, n2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The head and the entry after it are left alone. Later non-negative kinds that no chain can
     * take next are re-rolled.
     */
    public void refreshRoutes() {
        for (int i = this.queueHead + 2; i < this.waveQueue.length; ++i) {
            if (this.waveQueue[i] >= 0) {
                boolean b = false;
                for (int j = 0; j < this.chains.length; ++j) {
                    b = this.chains[j].hasKindAhead(this.waveQueue[i]);
                    if (b) {
                        break;
                    }
                }
                if (!b) {
                    this.waveQueue[i] = this.pickChainKind();
                }
            }
        }
    }
    
    /**
     * Refills every entry, including those before queueHead. It is called from initEnemyArrays
     * once the chains exist.
     */
    public void resetRoutes() {
        for (int i = 0; i < this.waveQueue.length; ++i) {
            this.waveQueue[i] = this.pickChainKind();
        }
    }
    
    /**
     * Soft keys are cleared now, and the state is built on the next update.
     */
    public void queueState(final int nextState) {
        Resources.clearSoftKeys();
        GameWorld.nextState = nextState;
    }
    
    /**
     * Builds the dialog for nextState. Most texts end with string 4. It then records the state in
     * lastState, clears the queue and input, and for state 0 restores the play soft keys.
     */
    private void handleState() {
        switch (GameWorld.nextState) {
            case 0: {
                this.closeDialog();
                break;
            }
            case 1: {
                final int n3 = 204;
                String s;
                if (this.bonusStage) {
                    // The first bonus-stage dialog shows string 195 without its first two
                    // characters, and later ones show string 205 with 20. Setting bit 0x10000
                    // directly skips unlockFlag's message.
                    s = GameWorld.hasFlag(65536) ? Resources.format(Resources.getString(205), new String[] { Integer.toString(20) }) : GameWorld.trimPrefix(Resources.getString(195), 2);
                    GameWorld.achievementFlags |= 0x10000;
                }
                else {
                    s = Resources.format(Resources.getString(n3), new String[] { this.levelTitle });
                }
                this.showDialog(new StringBuffer().append(s).append(Resources.getString(4)).toString(), 0);
                break;
            }
            case 2: {
                Resources.clearCommands();
                if (GameWorld.mode == 2) {
                    // In mode 2, a level ended by the clock shows string 69, and any other end
                    // shows string 65.
                    if (this.timeUp) {
                        this.showDialog(new StringBuffer().append(Resources.getString(69)).append(Resources.getString(4)).toString(), 0);
                    }
                    else {
                        this.showDialog(new StringBuffer().append(Resources.getString(65)).append(Resources.getString(4)).toString(), 0);
                    }
                }
                else {
                    this.showDialog(new StringBuffer().append(Resources.getString(65)).append(Resources.getString(4)).toString(), 0);
                }
                GameWorld.messageShown = true;
                this.timeUp = false;
                break;
            }
            case 3: {
                Resources.clearCommands();
                this.showDialog(new StringBuffer().append(Resources.getString(207)).append(Resources.getString(4)).toString(), 0);
                // A mode-0 win updates the level's slot with getCoinPercent and opens the next
                // level if its slot type is still 0.
                if (GameWorld.mode == 0) {
                    this.hasReward = ItemMenu.tryUpdateSlot(this.levelIndex, this.getCoinPercent());
                    if (this.levelIndex + 1 < 24 && ItemMenu.slotTypes[this.levelIndex + 1] == 0) {
                        ItemMenu.initSlot(this.levelIndex + 1);
                    }
                }
                GameWorld.messageShown = true;
                break;
            }
            case 4: {
                this.showDialog(Resources.format(new StringBuffer().append(Resources.getString(215)).append(Resources.getString(4)).toString(), new String[] { Integer.toString(GameConstants.maxRetries) }), 0);
                break;
            }
            case 5: {
                this.showDialog(Resources.getString(208), 4);
                (GameWorld.mainScreen = new ItemMenu()).setSlot(0, 2, 3);
                GameWorld.mainScreen.addEntry((String) null, (Image) null, 1);
                GameWorld.mainScreen.addAnimatedEntry(0, 0, Resources.getString(9), (Image[]) null, 0);
                GameWorld.mainScreen.addAnimatedEntry(1, 0, Resources.getString(10), (Image[]) null, -3);
                GameWorld.mainScreen.moveSelection(Resources.getScreenWidth(), Resources.getScreenHeight() >> 1);
                break;
            }
            case 6: {
                // elapsedMillis is turned into seconds in place, then shown as mm:ss: 125000
                // becomes 125, which gives "02:05". Minutes above 99 print all their digits.
                this.elapsedMillis /= 1000;
                final int n4 = this.elapsedMillis / 60;
                final int n5 = this.elapsedMillis % 60;
                final String string = new StringBuffer().append(new StringBuffer().append((n4 > 9) ? Integer.toString(n4) : new StringBuffer().append("0").append(n4).toString()).append(":").toString()).append((n5 > 9) ? Integer.toString(n5) : new StringBuffer().append("0").append(n5).toString()).toString();
                String string2 = string;
                if (GameWorld.mode == 2) {
                    string2 = Resources.format(Resources.getString(212), new String[] { Resources.getString(199), Integer.toString(this.hitsTotal), Resources.getString(200), Integer.toString(this.bestCombo), Resources.getString(201), Integer.toString(this.wavesCompleted), Resources.getString(203), string2 });
                }
                else if (GameWorld.mode == 0) {
                    string2 = Resources.format(Resources.getString(213), new String[] { Integer.toString(this.levelIndex + 1), Resources.getString(199), Integer.toString(this.hitsTotal), Resources.getString(200), Integer.toString(this.bestCombo), Resources.getString(201), Integer.toString(this.wavesCompleted), Resources.getString(203), string2 });
                }
                this.showDialog(new StringBuffer().append(string2).append(Resources.getString(4)).toString(), 2);
                break;
            }
            case 7: {
                this.showDialog(Resources.format(new StringBuffer().append(Resources.getString(209)).append(Resources.getString(4)).toString(), new String[] { Integer.toString(GameWorld.coins) }), 0);
                break;
            }
            case 8: {
                // The reward dialog. paint adds the star row when lastState is 8.
                this.showDialog(Resources.format(Resources.getString(210), new String[] { " " }), 0);
                boolean unlocked = false;
                if (!GameWorld.isUnlocked(3) && this.getCoinPercent() > 99) {
                    this.recordAchievement(3);
                    unlocked = true;
                }
                if (!GameWorld.isUnlocked(4)) {
                    int n8 = 1;
                    for (int j = 0; j < 24; ++j) {
                        // The all-levels achievement needs every level opened, and any level with
                        // bit value 1 must have slotScores of at least 100.
                        if (ItemMenu.slotTypes[j] == 0 || (ItemMenu.slotTypes[j] == 1 && ItemMenu.slotScores[j] < 100)) {
                            n8 = 0;
                            break;
                        }
                    }
                    if (n8 != 0) {
                        this.recordAchievement(4);
                        unlocked = true;
                    }
                }
                // messageShown reflects whether this state recorded anything.
                GameWorld.messageShown = unlocked;
                break;
            }
            case 10: {
                this.showDialog(new StringBuffer().append(Resources.getString(211)).append(Resources.getString(4)).toString(), 0);
                break;
            }
            case 11: {
                this.showDialog(GameWorld.pendingMessage, 1);
                GameWorld.messageShown = true;
                break;
            }
            // Empty full-height dialog. paint draws the map preview inside it.
            case 12: {
                this.showDialog("", 4);
                break;
            }
            default:
                break;
        }
        this.lastState = GameWorld.nextState;
        GameWorld.nextState = -1;
        this.clearInput();
        if (this.lastState == 0) {
            this.resetView();
        }
    }
    
    /**
     * Returns 0 to keep playing, 1 when key 9 was released, 2 when the level flow is done, 3 when
     * the retry menu chose something other than 0, and 4 after a mode-1 normal stage. A queued
     * state uses up the whole call. Without a dialog the game advances. With one, the dialog opens
     * and its confirmed row decides the next step.
     */
    public int update(final int n) {
        this.lastDelta = n;
        if (GameWorld.nextState != -1) {
            this.handleState();
            return 0;
        }
        // phase counts up only while no dialog is open. A level at its hole limit is lost 3000 ms
        // after countBallInHole started the count.
        if (GameWorld.phase > 0 && this.dialog == null) {
            GameWorld.phase += n;
            if (GameWorld.phase > 3000) {
                this.finishLevel(false);
            }
        }
        if (this.needsReset) {
            this.resetView();
            this.needsReset = false;
        }
        // The key is consumed before anything else, so key 9 returns before the frame advances.
        if (this.pendingKey != -1) {
            final int pendingKey = this.pendingKey;
            this.clearInput();
            if (pendingKey == 9) {
                return 1;
            }
        }
        // These run even behind a dialog: spawnCooldown, shots, effects, voices and the map
        // animation.
        this.advanceTimers(n);
        this.updateEnemies(n);
        SoundEffects.getInstance().update(n);
        VoicePool.getInstance().tick(n);
        this.frameElapsed += n;
        this.levelMap.onStep(n);
        this.moveRenderer.update(n);
        if (GameWorld.phase > 0) {}
        if (this.dialog == null) {
            this.elapsedMillis += n;
            // Holding key 4 advances the map and holding key 6 rewinds it. Key 4 wins if both are
            // held.
            if ((this.inputMask & 0x1) != 0x0) {
                this.levelMap.advance(n);
            }
            else if ((this.inputMask & 0x2) != 0x0) {
                this.levelMap.rewind(n);
            }
            for (int i = 0; i < this.chains.length; ++i) {
                this.chains[i].advance(n + 0);
            }
            if (this.shooter != null) {
                this.shooter.update(n);
            }
            if (this.toastActive) {
                this.toastTimer += n;
            }
            this.blinkTimer += n;
            if (GameWorld.mode == 2) {
                this.elapsedTime += n;
                // Running out of time counts as a win for finishLevel, and timeUp picks the
                // time-up text in state 2.
                if (this.elapsedTime > this.timeLimit) {
                    this.timeUp = true;
                    this.finishLevel(true);
                }
                this.frameTimer += n;
                // In mode 2, chain energy grows by scoreStepE every tickMs and is capped at
                // scoreStepG.
                if (this.frameTimer > GameConstants.tickMs) {
                    this.frameTimer = 0;
                    for (int j = 0; j < this.chains.length; ++j) {
                        final int n2 = this.chains[j].getEnergy() + GameConstants.scoreStepE;
                        final int capped = (n2 > GameConstants.scoreStepG) ? GameConstants.scoreStepG : n2;
                        this.chains[j].setEnergy(capped);
                    }
                }
            }
            else if (GameWorld.mode == 1) {
                // Modes 1 and 0 add scoreStepD capped at scoreStepF, but on different periods
                // (pauseMs and idleMs).
                this.frameTimer += n;
                if (this.frameTimer > GameConstants.pauseMs) {
                    this.frameTimer = 0;
                    for (int k = 0; k < this.chains.length; ++k) {
                        final int n3 = this.chains[k].getEnergy() + GameConstants.scoreStepD;
                        final int capped = (n3 > GameConstants.scoreStepF) ? GameConstants.scoreStepF : n3;
                        this.chains[k].setEnergy(capped);
                    }
                }
            }
            else if (GameWorld.mode == 0) {
                this.frameTimer += n;
                if (this.frameTimer > GameConstants.idleMs) {
                    this.frameTimer = 0;
                    for (int l = 0; l < this.chains.length; ++l) {
                        final int n4 = this.chains[l].getEnergy() + GameConstants.scoreStepD;
                        final int capped = (n4 > GameConstants.scoreStepF) ? GameConstants.scoreStepF : n4;
                        this.chains[l].setEnergy(capped);
                    }
                }
            }
            // After the 20th shot and once no shots remain, a 1000 ms countdown starts, and the
            // level is then won.
            if (this.bonusStage) {
                if (this.bonusCountdown > 0) {
                    this.bonusCountdown -= n;
                    if (this.bonusCountdown <= 0) {
                        this.finishLevel(true);
                    }
                }
                else {
                    this.bonusElapsed += n;
                    if (this.bonusCount >= 20 && this.enemyCount == 0) {
                        this.bonusCountdown = 1000;
                    }
                }
            }
            // Unlocks deferred while a dialog was active are applied on the first frame without
            // one.
            if (GameWorld.pendingUnlock) {
                this.flushPendingUnlock();
            }
        }
        else {
            // The value before this frame lets resetView run only on the frame the dialog finishes
            // opening.
            final int dialogProgress = this.dialogProgress;
            this.dialogProgress += n;
            GameApp.requestTimeReset();
            // Key 5 (mask bit 16) skips the rest of the opening animation.
            if ((this.inputMask & 0x10) != 0x0) {
                this.dialogProgress = 500;
            }
            if (this.dialogProgress >= 500) {
                this.dialogProgress = 500;
                if (dialogProgress < 500) {
                    this.resetView();
                }
                final int[] row = this.dialog.getRow(n);
                if (this.lastState == 5) {
                    GameWorld.menuChoice = GameWorld.mainScreen.getFocusIndex();
                    if (GameWorld.mainScreen != null) {
                        GameWorld.mainScreen.getRow(n);
                    }
                }
                // A row with first value 0 moves the flow on. 1 and 4 go to 12, 12 and 11 to 0, 3
                // to 6, and 2 to 5 in mode 0 or 6 otherwise. 6 depends on mode and reward, 8 and
                // 10 end the flow or show 10 after level 23, 7 returns to play, and 5 restarts or
                // returns 3.
                if (row != null && row[0] == 0) {
                    if (this.lastState == 1 || this.lastState == 4) {
                        this.queueState(12);
                    }
                    else if (this.lastState == 12 || this.lastState == 11) {
                        this.queueState(0);
                    }
                    else if (this.lastState == 3) {
                        this.queueState(6);
                    }
                    else if (this.lastState == 2) {
                        if (GameWorld.mode == 0) {
                            this.queueState(5);
                        }
                        else {
                            this.queueState(6);
                        }
                    }
                    else if (this.lastState == 6) {
                        if (GameWorld.mode == 1) {
                            return (!this.bonusStage && !this.endlessStage) ? 4 : 2;
                        }
                        if (GameWorld.mode == 0) {
                            if (this.hasReward) {
                                this.queueState(8);
                            }
                            else {
                                if (this.levelIndex != 23) {
                                    return 2;
                                }
                                this.queueState(10);
                            }
                        }
                        else {
                            if (this.bonusStage || this.endlessStage) {
                                return 2;
                            }
                            // In mode 2, finishLevel sets slotIndex to maxSlots, so the stats
                            // dialog leads to the retry menu.
                            if (this.slotIndex == this.maxSlots) {
                                this.queueState(5);
                            }
                            else {
                                this.restartGame();
                            }
                        }
                    }
                    else if (this.lastState == 8) {
                        if (this.levelIndex != 23) {
                            return 2;
                        }
                        this.queueState(10);
                    }
                    else if (this.lastState == 10) {
                        return 2;
                    }
                    else if (this.lastState == 7) {
                        this.queueState(0);
                    }
                    else if (this.lastState == 9) {
                        return 2;
                    }
                    else if (this.lastState == 5) {
                        if (GameWorld.menuChoice != 0) {
                            return 3;
                        }
                        this.restartLevel();
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Draws the level's background gradient, then the game layer (unless hidden by a dialog), then
     * the dialog growing from the center, then the blinking toast. The HUD is drawn last.
     */
    public void paint(final Graphics graphics) {
        final int width = Resources.getScreenWidth();
        final int height = Resources.getScreenHeight();
        final Surface surface = Resources.getSurface();
        ItemMenu.fillGradient(graphics, 0, 0, width, height, GameConstants.pairTable[this.levelIndex][0], GameConstants.pairTable[this.levelIndex][1], 2);
        if (this.repaintFlag || this.dialog == null) {
            // Exceptions from mixing are swallowed, so a failed mix does not stop the frame from
            // drawing.
            try {
                VoicePool.getInstance().mix();
                if (this.debugFlag) {}
                if (GameWorld.phase > 0) {}
            }
            catch (Exception ex) {}
            this.levelMap.updateAnimation();
            SoundEffects.getInstance().pushToEffects(surface);
            if (!GameWorld.paused) {
                for (int i = 0; i < this.chains.length; ++i) {
                    this.chains[i].drawTargets();
                }
            }
            if (this.shooter != null) {
                this.shooter.render();
            }
            // While freezeTimer runs, beams and their emitter replace the launcher and shot icons.
            if (this.freezeTimer > 0) {
                this.drawBeams();
            }
            else {
                this.drawWaveIcons();
            }
        }
        if (this.dialog != null) {
            // The box grows with dialogProgress. A 200-pixel-wide dialog at progress 250 is 100
            // pixels wide, centered at (screen width - 100) / 2.
            final int n = this.dialog.getWidth() * this.dialogProgress / 500;
            final int n2 = this.dialog.getHeight() * this.dialogProgress / 500;
            final int n3 = width - n >> 1;
            final int n4 = height - n2 >> 1;
            if (this.drawBoardFrame(n3, n4, n, n2) && this.lastState == 12) {
                // The preview is inset by one sixteenth of the screen width on each side and is
                // drawn only when there is room for that inset.
                final int n5 = Resources.getScreenWidth() >> 4;
                if (n > 2 * n5 && n2 > 2 * n5) {
                    this.drawMapPreview(n3 + n5, n4 + n5, n - 2 * n5, n2 - 2 * n5);
                }
                final String string = Resources.getString(4);
                this.titleFont.drawString(graphics, string.substring(2, string.length()), Resources.getScreenWidth() >> 1, Resources.getScreenHeight() - 40, Graphics.TOP | Graphics.HCENTER);
            }
            // The menu text is painted only once the box has fully opened.
            if (this.dialogProgress == 500) {
                this.dialog.paintMenu(graphics, n3, n4);
                if (this.lastState == 5 && GameWorld.mainScreen != null) {
                    // overlayVisible is true only for the duration of this paint call.
                    GameWorld.overlayVisible = true;
                    GameWorld.mainScreen.paintMenu(graphics, 1, height >> 1);
                    GameWorld.overlayVisible = false;
                }
                if (this.lastState != 9 && this.lastState == 8) {
                    int x = 0;
                    // Stars sit just above the box bottom, centered as five star widths. Without a
                    // star sprite, the row is raised by half a line.
                    int n7 = n4 + n2 - (this.titleFont.getLineHeight() >> 2);
                    int n6 = 0;
                    if (ItemMenu.starSprite != null) {
                        n6 = ItemMenu.starSprite.getWidth();
                        x = width - n6 * 5 + (ItemMenu.starSprite.getWidth() >> 1) >> 1;
                    }
                    else {
                        n7 -= this.titleFont.getLineHeight() >> 1;
                    }
                    final String string2 = Resources.getString(4);
                    this.titleFont.drawString(graphics, string2.substring(2, string2.length()), Resources.getScreenWidth() >> 1, Resources.getScreenHeight() - 40, Graphics.TOP | Graphics.HCENTER);
                    ItemMenu.paintStars(surface.getGraphics(), x, n7 - 30, n6, this.levelIndex);
                }
            }
        }
        if (this.toastActive) {
            if (this.toastVisible) {
                this.textFont.drawString(graphics, this.toastText, this.toastX, this.toastY, Graphics.TOP | Graphics.HCENTER);
            }
            // The toast toggles visibility every 250 ms of update time and ends 2000 ms of
            // wall-clock time after it started.
            if (this.toastTimer > 250) {
                this.toastVisible = !this.toastVisible;
                this.toastTimer = 0;
            }
            if (System.currentTimeMillis() - this.toastStartTime > 2000L) {
                this.toastActive = false;
            }
        }
        this.drawHud(surface);
    }
    
    /**
     * Fits every node's points into the box. The scale is the larger integer ratio of point span
     * to box size, and the other axis is centered. For spans 81920 by 20480 in a 160 by 120 box,
     * the ratios are 512 and 170, so the scale is 512 and Y shifts by (120 - 22528 / 512) >> 1 =
     * 38. Every 32nd point is drawn: the first in color 4, the rest in color 6.
     */
    private void drawMapPreview(int x, int y, final int width, final int height) {
        if (this.levelMap == null) {
            return;
        }
        int min = Integer.MAX_VALUE;
        int min2 = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int max2 = Integer.MIN_VALUE;
        for (int i = 0; i < this.levelMap.getSegmentCount(); ++i) {
            final int[] starts = this.levelMap.getNode(i).getStartX();
            final int[] ends = this.levelMap.getNode(i).getStartY();
            for (int j = 0; j < starts.length; ++j) {
                if (min > starts[j]) {
                    min = starts[j];
                }
                if (max < starts[j]) {
                    max = starts[j];
                }
                if (min2 > ends[j]) {
                    min2 = ends[j];
                }
                if (max2 < ends[j]) {
                    max2 = ends[j];
                }
            }
        }
        final int n = max - min;
        final int n2 = max2 - min2;
        final int n3 = n / width;
        final int n4 = n2 / height;
        int n5;
        // scale to the larger ratio and center along the other axis
        if (n3 > n4) {
            n5 = n3;
            y += height - (n2 + 2048) / n5 >> 1;
        }
        else {
            n5 = n4;
            x += width - (n + 2048) / n5 >> 1;
        }
        Resources.getSurface();
        int color = 4;
        for (int k = 0; k < this.levelMap.getSegmentCount(); ++k) {
            final int[] starts2 = this.levelMap.getNode(k).getStartX();
            final int[] ends2 = this.levelMap.getNode(k).getStartY();
            for (int l = 0; l < starts2.length; l += 32) {
                final int n6 = (starts2[l] - min + 2048) / n5 + x;
                final int n7 = (ends2[l] - min2 + 2048) / n5 + y;
                SoundEffects.getInstance().setVoicePosition(n6, n7, 0, color);
                color = 6;
            }
        }
    }
    
    /**
     * In mode 2 it also tracks the best score, and the first time it is beaten it queues state 7,
     * guarded by newRecord. It then draws coins as five digits at the bottom center, the bonus
     * shots left, the blinking power-up icon and the mode-2 seconds left.
     */
    private void drawHud(final Surface surface) {
        if (GameWorld.mode == 2) {
            GameWorld.levelScore = GameWorld.coins;
            if (GameWorld.levelScore > GameWorld.bestScore) {
                GameWorld.bestScore = GameWorld.levelScore;
                if (!GameWorld.newRecord) {
                    GameWorld.newRecord = true;
                    this.queueState(7);
                }
            }
        }
        this.hudBuffer.delete(0, this.hudBuffer.length());
        this.hudBuffer.append(this.padNumber(GameWorld.coins, 5));
        this.hudBuffer.append("");
        this.titleFont.stringWidth(this.subtitle);
        // Vertical offset that centers a text line on hudSprites[1].
        final int y = this.hudSprites[1].getHeight() - this.titleFont.getLineHeight() >> 1;
        this.titleFont.drawStringBuffer(surface.getGraphics(), this.hudBuffer, (Resources.getScreenWidth() - this.titleFont.stringWidth(this.hudBuffer)) / 2, Resources.getScreenHeight() - this.titleFont.getLineHeight() - 32, Graphics.TOP | Graphics.LEFT);
        if (this.bonusStage && this.dialog == null) {
            this.titleFont.drawString(surface.getGraphics(), new StringBuffer().append("").append(20 - this.bonusCount).toString(), (Resources.getScreenWidth() - this.titleFont.stringWidth(new StringBuffer().append("").append(20 - this.bonusCount).toString()) >> 1) - 0, VoicePool.getInstance().getY(this.counterId) + VoicePool.getInstance().getVoice(this.counterId).getHeight() + 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.isBusy()) {
            if (this.blinkTimer > 150) {
                this.blinkOn = !this.blinkOn;
                this.blinkTimer = 0;
            }
            if (this.blinkOn) {
                final int n3 = (Resources.getScreenWidth() - this.hudSprites[1].getWidth() - this.hudSprites[0].getWidth() >> 1) + this.hudSprites[0].getWidth();
                final int n4 = y + (this.hudSprites[1].getHeight() >> 1);
                // If the icon would stick out above the screen top, it is placed at 3/5 of its
                // height instead.
                final int n5 = (n4 - (this.towerSprites[this.selectedSlot].getHeight() >> 1) < 0) ? (3 * this.towerSprites[this.selectedSlot].getHeight() / 5) : n4;
                this.drawTower(this.selectedSlot, n3, n5, false);
            }
        }
        if (GameWorld.mode == 2) {
            // The width is measured with a trailing space so the drawn text stays one space away
            // from the right edge.
            final int stringWidth = this.titleFont.stringWidth(new StringBuffer().append((this.timeLimit - this.elapsedTime) / 1000).append(" s ").toString());
            this.titleFont.drawString(surface.getGraphics(), new StringBuffer().append((this.timeLimit - this.elapsedTime) / 1000).append(" s").toString(), Resources.getScreenWidth() - stringWidth, 5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Always draws frame 0. Locked slots have no actor and draw nothing.
     */
    public void drawTower(final int n, final int x, final int y, final boolean b) {
        final Actor actor = this.towerSprites[n];
        if (actor != null) {
            actor.setFrame(0);
            actor.draw(x, y);
        }
    }
    
    /**
     * Returns a power-up slot or -1. The chance comes per thousand from the level's group. The
     * slot is picked at random among built slots up to the last one unlocked by this level. At
     * level 9 the search for last stops at index 4 (unlock level 8), so the pick is one of slots 0
     * to 4. Slot 9 is never returned here.
     */
    public int rollPowerUp(final int level) {
        final int chance = GameWorld.spawnChancePerMille[level / ItemMenu.patternLength];
        if (level >= GameWorld.unlockLevels[0] && MathUtil.nextRandom(1000) < chance) {
            int last;
            for (last = GameWorld.unlockLevels.length - 1; last >= 0 && level < GameWorld.unlockLevels[last]; --last) {}
            boolean any = false;
            for (int i = 0; i <= last; ++i) {
                if (this.towerSprites[i] != null) {
                    any = true;
                }
            }
            if (!any) {
                return -1;
            }
            int pick;
            // Re-rolls until it lands on a built slot. The check above makes sure one exists, so
            // the loop ends.
            do {
                pick = MathUtil.nextRandom(last + 1);
            } while (this.towerSprites[pick] == null);
            return pick;
        }
        return -1;
    }
    
    public static void addCoins(final int n) {
        GameWorld.coins += n;
    }
    
    public int getCoins() {
        return GameWorld.coins;
    }
    
    /**
     * The target is the level's BALL_COUNTS entry scaled by its ratio to the average of the first
     * patternLength - 1 entries in its group, in fixed point, plus 1 so that it is never zero. The
     * result is capped at 100.
     */
    public int getCoinPercent() {
        // Bonus and endless stages with positive coins report 100. Otherwise, with a target of
        // 1441 and 720 coins the result is 72000 / 1441 = 49, and coins of 1441 or more give 100.
        if ((!this.bonusStage && !this.endlessStage) || GameWorld.coins <= 0) {
            int sum = 0;
            final int groupStart = this.levelIndex / ItemMenu.patternLength * ItemMenu.patternLength;
            for (int i = 0; i < ItemMenu.patternLength - 1; ++i) {
                sum += Animation.BALL_COUNTS[groupStart + i];
            }
            final int average = sum / (ItemMenu.patternLength - 1);
            final int ratio = FixedPoint.intToFixed(Animation.BALL_COUNTS[this.levelIndex]) / average;
            final int target = FixedPoint.fixedToIntShift(Animation.BALL_COUNTS[this.levelIndex] * 100 * ratio) + 1;
            final int percent = GameWorld.coins * 100 / target;
            return (GameWorld.coins > target) ? 100 : percent;
        }
        return 100;
    }
    
    /**
     * Pads with leading zeros to the given width. With value 7 and width 2, j starts at 9, which
     * adds one zero, giving "07". With value 123 and width 5, j runs 9987 then 998, giving
     * "00123". Zero gives width - 1 zeros before "0".
     */
    private String padNumber(final int value, final int digits) {
        String s = "";
        if (value > 0) {
            int limit = 10;
            for (int i = 1; i < digits; ++i) {
                limit *= 10;
            }
            for (int j = (limit - value - 1) / 10; j >= value; j /= 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
        }
        else {
            for (int k = 1; k < digits; ++k) {
                s = new StringBuffer().append(s).append("0").toString();
            }
        }
        return new StringBuffer().append(s).append(Integer.toString(value)).toString();
    }
    
    /**
     * True while the selected power-up still has an effect: bursts left, a running timer, a
     * special kind loaded at the head, or chain 0 slowed or reversed. It reads chains[0], so at
     * least one chain must exist.
     */
    private boolean isBusy() {
        if (this.selectedSlot == -1) {
            return false;
        }
        return this.burstShots > 0 || this.rapidFireTimer > 0 || this.freezeTimer > 0 || (this.waveQueue[this.queueHead] == -2 && this.slowTimer > 0) || this.chains[0].isSlowed() || this.chains[0].isReversed() || this.waveQueue[this.queueHead] == -1 || this.waveQueue[this.queueHead] == -4 || this.waveQueue[this.queueHead] == -5;
    }
    
    /**
     * Draws the launcher, then the counter twice, then the loaded shot or shots above the launcher
     * once the cooldown has ended, then every shot in flight. Finally it redraws the launcher with
     * a frame that shows the shot after the next. Special kinds use power-up icons: -1 uses slot
     * 9, -2 slot 7, -4 slot 5 and -5 slot 2. Beams are not drawn here.
     */
    private void drawWaveIcons() {
        Resources.getSurface();
        VoicePool.getInstance().getVoice(this.launcherId).setFrame(0);
        VoicePool.getInstance().getVoice(this.launcherId).draw(this.levelMap.getBaseX(), this.levelMap.getBaseY() + 0);
        VoicePool.getInstance().getVoice(this.counterId).draw(this.levelMap.getBaseX(), this.levelMap.getBaseY() + 0);
        VoicePool.getInstance().getVoice(this.counterId).draw(this.levelMap.getBaseX(), this.levelMap.getBaseY() + 0);
        if (this.spawnCooldown <= 0) {
            final int shots = (this.burstShots > 0) ? 3 : 1;
            for (int i = shots - 1; i >= 0; --i) {
                final int x = this.levelMap.getBaseX() + GameWorld.spreadOffsetX[i];
                int y = this.levelMap.getBaseY() - (VoicePool.getInstance().getVoice(this.launcherId).getOffsetY() - 34);
                y -= 46;
                final int kind = this.waveQueue[this.queueHead];
                if (kind == -1) {
                    this.drawTower(9, x, y, false);
                }
                else if (kind == -2) {
                    this.drawTower(7, x, y, false);
                }
                else if (kind == -4) {
                    this.drawTower(5, x, y, false);
                }
                else if (kind == -5) {
                    this.drawTower(2, x, y, false);
                }
                else if (kind != -3) {
                    SoundSequencer.drawKind(kind, x, y);
                }
            }
        }
        for (int j = this.enemyCount - 1; j >= 0; --j) {
            final int kind = this.waveQueue[this.enemyRoute[j]];
            final int x = FixedPoint.fixedToIntShift(this.enemyX[j]);
            final int y = FixedPoint.fixedToIntShift(this.enemyY[j]);
            if (this.enemyFrozen[j]) {
                VoicePool.getInstance().getVoice(this.frozenSpriteId).draw(x, y);
            }
            else if (kind == -1) {
                this.drawTower(9, x, y, false);
            }
            else if (kind == -2) {
                this.drawTower(7, x, y, false);
            }
            else if (kind == -4) {
                this.drawTower(5, x, y, false);
            }
            else if (kind == -5) {
                this.drawTower(2, x, y, false);
            }
            else if (kind != -3) {
                SoundSequencer.drawKind(kind, x, y);
            }
        }
        // launcher frame previews the next queued shot
        int frame = this.waveQueue[this.queueHead + 1];
        if (frame == -1) {
            frame = 16;
        }
        else if (frame == -2) {
            frame = 17;
        }
        else if (frame == -4) {
            frame = 13;
        }
        else if (frame == -5) {
            frame = 8;
        }
        else {
            ++frame;
        }
        VoicePool.getInstance().getVoice(this.launcherId).setFrame(frame);
        VoicePool.getInstance().getVoice(this.launcherId).draw(this.levelMap.getBaseX(), this.levelMap.getBaseY() + 0);
    }
    
    /**
     * Each live shot is drawn with the beam sprite. The emitter sits at the map base.
     */
    private void drawBeams() {
        for (int i = 0; i < this.enemyCount; ++i) {
            final int x = FixedPoint.fixedToIntShift(this.enemyX[i]);
            final int y = FixedPoint.fixedToIntShift(this.enemyY[i]);
            VoicePool.getInstance().getVoice(this.beamId).draw(x, y);
        }
        VoicePool.getInstance().getVoice(this.beamEmitterId).draw(this.levelMap.getBaseX(), this.levelMap.getBaseY());
    }
    
    /**
     * Replaces negative entries from the head until the first entry of 0 or more. The queue must
     * hold such an entry before its end.
     */
    private void refillQueue() {
        for (int i = this.queueHead; this.waveQueue[i] < 0; ++i) {
            this.waveQueue[i] = this.pickChainKind();
        }
    }
    
    /**
     * Like every loader below, it first calls resetWave, so a new power-up cancels the previous
     * one.
     */
    private void loadBlastShot(final int[] args) {
        this.resetWave();
        this.waveQueue[this.queueHead] = -5;
    }
    
    private void damageTowers(final int n) {
        for (int i = 0; i < this.chains.length; ++i) {
            this.chains[i].setTargetKind(n);
        }
    }
    
    /**
     * Loads up to three -1 shots from the head, cut off at the end of the queue.
     */
    private void loadSpecialShots(final int[] args) {
        this.resetWave();
        final int head = this.queueHead;
        for (int i = head; i < head + 3 && i < this.waveQueue.length; ++i) {
            this.waveQueue[i] = -1;
        }
    }
    
    /**
     * Shots fired in the next 5000 ms become beams. The timer pauses while a dialog is open.
     */
    private void startBeam(final int[] args) {
        this.resetWave();
        this.freezeTimer = 5000;
    }
    
    /**
     * Same -1 entries as loadSpecialShots, plus three triple volleys.
     */
    private void loadTripleShot(final int[] args) {
        this.resetWave();
        this.burstShots = 3;
        final int head = this.queueHead;
        for (int i = head; i < head + 3 && i < this.waveQueue.length; ++i) {
            this.waveQueue[i] = -1;
        }
    }
    
    /**
     * The next shot becomes -4. When it crosses a chain, it retargets nearby chains and sets the
     * entry after the head.
     */
    private void loadMarkerShot(final int[] args) {
        this.resetWave();
        final int head = this.queueHead;
        this.waveQueue[head] = -4;
    }
    
    private void notifyTowers(final int x, final int y, final int kind) {
        for (int i = 0; i < this.chains.length; ++i) {
            this.chains[i].retargetInRange(x, y, kind);
        }
    }
    
    private void reverseChains(final int[] args) {
        this.resetWave();
        for (int i = 0; i < this.chains.length; ++i) {
            this.chains[i].reverse();
        }
    }
    
    /**
     * Loads up to three -2 shots. The first one fired starts slowTimer.
     */
    private void loadBounceShots(final int[] args) {
        this.resetWave();
        final int head = this.queueHead;
        for (int i = 0; i < 3 && i + head < this.waveQueue.length; ++i) {
            this.waveQueue[head + i] = -2;
        }
    }
    
    private void slowChains(final int[] args) {
        this.resetWave();
        for (int i = 0; i < this.chains.length; ++i) {
            this.chains[i].slowDown();
        }
    }
    
    /**
     * Applies the power-up in the given slot, shows its toast and records it as selected so the
     * HUD blinks its icon. Each slot also sets its own flag bit through unlockFlag on first use.
     * Slots 6 and 9, and any others, do nothing.
     */
    public void activatePowerUp(final int selectedSlot, final int[] args) {
        switch (selectedSlot) {
            case 0:
                Resources.clearCommands();
                this.showMessage(179);
                this.loadSpecialShots(args);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(2)) {
                    GameWorld.unlockFlag(2);
                }
                break;
            case 1:
                Resources.clearCommands();
                this.reverseChains(args);
                this.showMessage(174);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(32)) {
                    GameWorld.unlockFlag(32);
                }
                break;
            case 2:
                Resources.clearCommands();
                this.loadBlastShot(args);
                this.selectedSlot = selectedSlot;
                this.showMessage(171);
                if (!GameWorld.hasFlag(8)) {
                    GameWorld.unlockFlag(8);
                }
                break;
            case 3:
                Resources.clearCommands();
                // The beam starts, then negative entries at the head are cleared so the beam's -3
                // marking starts from a normal kind.
                this.startBeam(args);
                this.refillQueue();
                this.showMessage(173);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(1)) {
                    GameWorld.unlockFlag(1);
                }
                break;
            case 4:
                Resources.clearCommands();
                this.loadTripleShot(args);
                this.showMessage(172);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(16)) {
                    GameWorld.unlockFlag(16);
                }
                break;
            case 5:
                Resources.clearCommands();
                this.loadMarkerShot(args);
                this.selectedSlot = selectedSlot;
                this.showMessage(175);
                if (!GameWorld.hasFlag(64)) {
                    GameWorld.unlockFlag(64);
                }
                break;
            case 7:
                Resources.clearCommands();
                this.loadBounceShots(args);
                this.showMessage(178);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(256)) {
                    GameWorld.unlockFlag(256);
                }
                break;
            case 8:
                Resources.clearCommands();
                this.slowChains(args);
                this.showMessage(170);
                this.selectedSlot = selectedSlot;
                if (!GameWorld.hasFlag(4)) {
                    GameWorld.unlockFlag(4);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Called by moveRenderer when a shot is caught. Frozen shots are drawn with frozenSpriteId and
     * handled as -2.
     */
    public void freezeEnemy(final int index) {
        this.enemyFrozen[index] = true;
        Resources.clearCommands();
        ++this.hitCount;
        if (this.hitCount == 30 && !GameWorld.isUnlocked(7)) {
            this.recordAchievement(7);
        }
    }
    
    public void onPointer(final int x, final int y) {}
    
    public void onPointerEvent(final int x, final int y, final int type) {}
    
    /**
     * Moves the node's cursor to its next state, wrapping around: with 3 states, cursor 2 becomes
     * 0. Nodes any chain currently holds are left alone. The chains re-sort their slots, and the
     * shot that caused the turn is removed.
     */
    public void rotateSegment(final int segment, final int enemy) {
        if (this.isSegmentUsed(this.levelMap.getNode(segment))) {
            return;
        }
        final int stateCount = this.levelMap.getNode(segment).getUsed();
        int state = this.levelMap.getNode(segment).getCursor();
        ++state;
        final int next = state % stateCount;
        this.levelMap.getNode(segment).setCursor(next);
        for (int i = 0; i < this.chains.length; ++i) {
            this.chains[i].sortSlots();
        }
        this.removeEnemy(enemy);
        Resources.clearCommands();
    }
    
    private boolean isSegmentUsed(final NodeTree segment) {
        for (int i = 0; i < this.chains.length; ++i) {
            if (this.chains[i].containsKind(segment)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reflects the shot's velocity off the wall from point to its linked point. The position is
     * left unchanged.
     */
    public void bounceEnemy(final int point, final int enemy) {
        final int x1 = this.moveRenderer.getCurX()[point];
        final int y1 = this.moveRenderer.getCurY()[point];
        final int x2 = this.moveRenderer.getCurX()[this.moveRenderer.getLink(point)];
        // (dy, -dx) is perpendicular to the wall segment from point to getLink(point). The
        // components are long so that the dot product below cannot overflow.
        long normalX = this.moveRenderer.getCurY()[this.moveRenderer.getLink(point)] - y1;
        long normalY = -(x2 - x1);
        // flip the normal so that it faces against the velocity
        if (this.enemyVelX[enemy] * normalX + this.enemyVelY[enemy] * normalY > 0L) {
            normalX = -normalX;
            normalY = -normalY;
        }
        // The two values returned replace the shot's velocity.
        final int[] velocity = MathUtil.reflect(this.enemyVelX[enemy], this.enemyVelY[enemy], normalX, normalY);
        this.enemyVelX[enemy] = velocity[0];
        this.enemyVelY[enemy] = velocity[1];
    }
    
    /**
     * The Y value is stored 100 units below the given one.
     */
    public void setEnemyPosition(final int x, final int y, final int enemy) {
        this.enemyX[enemy] = x;
        this.enemyY[enemy] = y + 100;
    }
    
    public void showMessage(final int textId) {
        this.showToast(Resources.getString(textId));
    }
    
    /**
     * Restarts the blink and the 2000 ms lifetime. The Y set from hudSprites[1] replaces the
     * line-height value, so step 8 must have run.
     */
    public void showToast(final String toastText) {
        this.toastText = toastText;
        this.toastStartTime = System.currentTimeMillis();
        this.toastTimer = 0;
        this.toastVisible = true;
        this.toastActive = true;
        this.toastX = Resources.getScreenWidth() >> 1;
        this.toastY = this.textFont.getLineHeight();
        this.toastY = this.hudSprites[1].getHeight();
    }
    
    /**
     * A combo of 2 or more adds (combo + 2) seconds to timeLimit, so a combo of 3 adds 5000 ms.
     * The limit is checked only in mode 2.
     */
    public void showCombo(final int textId, final int combo) {
        this.bestCombo = (this.bestCombo < combo) ? combo : this.bestCombo;
        this.showToast(new StringBuffer().append(Resources.getString(textId)).append(combo).toString());
        if (combo > 1) {
            this.timeLimit += (combo + 2) * 1000;
        }
        Resources.clearCommands();
        if (combo > 3) {
            SoundEffects.getInstance().playRandomVoice(this.toastX, this.toastY);
        }
        if (!GameWorld.isUnlocked(2) && combo == 5) {
            this.recordAchievement(2);
        }
    }
    
    /**
     * Replaces any open dialog and starts its opening animation. Width is 80 or 90 percent of the
     * screen by style. Height is the preferred height plus half a line, held between one line and
     * the screen minus two soft-key heights. Style 4 always uses that full height. On a 320-pixel
     * screen with 20-pixel soft keys, a 100-pixel text with 16-pixel lines gives 108, and style 4
     * gives 280.
     */
    private void showDialog(final String text, final int style) {
        this.closeDialog();
        GameWorld.dialogActive = true;
        this.dialogProgress = 0;
        this.dialog = new ItemMenu();
        this.dialog.setFonts(this.titleFont, this.titleFont, this.titleFont, this.titleFont);
        this.dialog.setSlot(1, 1, 3);
        this.dialog.setStyle(2);
        this.dialog.addItemWithSprite(0, 1, text, (Actor) null, 0);
        final int[] widths = { Resources.getScreenWidth() * 8 / 10, Resources.getScreenWidth() * 9 / 10, Resources.getScreenWidth() * 9 / 10, Resources.getScreenWidth() * 8 / 10, Resources.getScreenWidth() * 8 / 10 };
        int contentHeight = this.dialog.getPreferredHeight(widths[style], Resources.getScreenHeight() - (Resources.getSoftKeyHeight() << 1));
        int minHeight = this.titleFont.getLineHeight();
        final int maxHeight = Resources.getScreenHeight() - (Resources.getSoftKeyHeight() << 1);
        if (style == 4) {
            minHeight = Resources.getScreenHeight() - (Resources.getSoftKeyHeight() << 1);
        }
        else {
            contentHeight += minHeight >> 1;
        }
        final int clamped = (contentHeight > maxHeight) ? maxHeight : contentHeight;
        final int dialogHeight = (clamped < minHeight) ? minHeight : clamped;
        this.dialog.moveSelection(widths[style], dialogHeight);
        GameApp.getInstance().resetTiming();
    }
    
    /**
     * dialogActive is cleared only when a dialog actually existed.
     */
    private void closeDialog() {
        if (this.dialog != null) {
            this.dialog.release();
            this.dialog = null;
            GameWorld.dialogActive = false;
        }
    }
    
    /**
     * Draws a black one-pixel border, then fills the box with the level's fillColor. It returns
     * true in every case.
     */
    private boolean drawBoardFrame(final int x, final int y, final int width, final int height) {
        final Surface surface = Resources.getSurface();
        GameApp.requestTimeReset();
        surface.setColor(0);
        surface.drawRect(x - 1, y - 1, width + 1, height + 1);
        surface.setColor(this.fillColor);
        surface.fillRect(x, y, width, height);
        return true;
    }
    
    /**
     * Key types 0 and 1 set and clear held-key bits, and type 3 records a released key. A fully
     * open dialog takes the keys itself and keeps only a release of key 9. While a dialog is still
     * opening, keys fall through, so key 5 sets mask bit 16 and finishes the animation. Presses of
     * 2 and 8 swap the head shots, and key 5 fires when phase is negative.
     */
    public void keyEvent(final int keyCode, final int type) {
        if (GameWorld.mainScreen != null) {
            GameWorld.mainScreen.setRowValue(keyCode, type);
        }
        this.touchTimer = 0;
        if (this.dialog != null && this.dialogProgress == 500) {
            this.dialog.setRowValue(keyCode, type);
            if (type == 3 && keyCode == 9) {
                this.pendingKey = keyCode;
            }
            return;
        }
        if (type != 0 && type != 1) {
            if (type == 3) {
                this.pendingKey = keyCode;
            }
        }
        else {
            final int action = Resources.mapKey(keyCode);
            int mask = 0;
            switch (action) {
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM5:
                    // Key 5 is not recorded while the end-of-level count runs.
                    if (GameWorld.phase <= 0) {
                        mask = 16;
                    }
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
                    break;
                default:
                    break;
            }
            if (type == 0) {
                this.inputMask |= mask;
            }
            else {
                this.inputMask &= ~mask;
            }
        }
        // Active only after enableCheats. Key 1 wins a mode-0 level, giving coins if there are
        // none. Key 3 sets a hole limit of 200, star adds 1000 coins, and pound raises startMoney
        // by one step per chain, so chain k receives k + 1 steps.
        if (this.keyEnabled && type == 0) {
            if (keyCode == Canvas.KEY_NUM1) {
                if (GameWorld.mode == 0) {
                    if (GameWorld.coins <= 0) {
                        GameWorld.coins = Animation.BALL_COUNTS[this.levelIndex] * 100 << 1;
                    }
                    this.finishLevel(true);
                }
            }
            else if (keyCode == Canvas.KEY_NUM3) {
                this.setHoleLimit(200);
                this.levelMap.setHoleLimit(true, 200);
            }
            else if (Resources.mapKey(keyCode) == Canvas.KEY_STAR) {
                GameWorld.coins += 1000;
            }
            else if (Resources.mapKey(keyCode) == Canvas.KEY_POUND) {
                for (int i = 0; i < this.chains.length; ++i) {
                    this.startMoney += GameConstants.scoreStepD;
                    this.chains[i].setEnergy(this.startMoney);
                }
            }
        }
        if (type == 0 && (Resources.mapKey(keyCode) == Canvas.KEY_NUM2 || Resources.mapKey(keyCode) == Canvas.KEY_NUM8)) {
            this.swapWaveEntries();
        }
        else if (type == 0 && Resources.mapKey(keyCode) == Canvas.KEY_NUM5 && GameWorld.phase < 0) {
            // spawnWave itself returns early while a dialog is open or the cooldown runs.
            this.spawnWave();
        }
    }
    
    public void enableCheats() {
        this.keyEnabled = true;
    }
    
    /**
     * The dialog is polled once with a zero delta. The view is reset on the next update, and
     * timing restarts.
     */
    public void resume() {
        this.clearInput();
        this.needsReset = true;
        this.repaintFlag = true;
        if (this.dialog != null) {
            this.dialog.getRow(0);
        }
        GameApp.getInstance().resetTiming();
    }
    
    /**
     * Queues the start dialog (4 in mode 2, 1 otherwise) and zeroes the counters, the queue and
     * coins. It then resets the shooter, the map and every chain. In mode 0, chains restart 5
     * below the level's start energy, and scoreStepB is used otherwise.
     */
    public void restartGame() {
        this.needsReset = true;
        this.queueState((GameWorld.mode == 2) ? 4 : 1);
        this.enemyCount = 0;
        this.queueHead = 0;
        this.spawnCooldown = 0;
        GameWorld.coins = 0;
        this.elapsedTime = 0;
        this.bonusCount = 0;
        this.bonusElapsed = 0;
        this.frameTimer = 0;
        this.ballsInHole = 0;
        // resetWave runs before the queue is zeroed, so the queue ends all 0 whatever it refilled.
        this.resetWave();
        if (this.waveQueue != null) {
            for (int i = 0; i < this.waveQueue.length; ++i) {
                this.waveQueue[i] = 0;
            }
        }
        this.hitsTotal = 0;
        this.bestCombo = 0;
        this.wavesCompleted = 0;
        this.livesLost = 0;
        this.elapsedMillis = 0;
        for (int j = 0; j < this.slotCount; ++j) {
            this.recentAchievements[j] = -1;
        }
        SoundEffects.getInstance().clearVoices();
        while (this.enemyCount > 0) {
            this.removeEnemy(this.enemyCount - 1);
        }
        if (this.shooter != null) {
            this.shooter.reset();
        }
        if (this.moveRenderer != null) {
            this.moveRenderer.updateScale();
        }
        if (this.levelMap != null) {
            this.levelMap.reset();
        }
        if (this.chains != null) {
            for (int k = 0; k < this.chains.length; ++k) {
                if (this.chains[k] != null) {
                    int energy;
                    if (GameWorld.mode == 0) {
                        energy = GameConstants.scoreStepC + GameConstants.codeTable[this.levelIndex] - 5;
                    }
                    else {
                        energy = GameConstants.scoreStepB;
                    }
                    this.chains[k].setEnergy(energy);
                    this.chains[k].reset();
                }
            }
        }
        this.setTitle(this.holeLimit);
    }
    
    public static int getMode() {
        return GameWorld.mode;
    }
    
    /**
     * Restores the base time limit, which drops any time added by combos, and rebuilds the mode
     * before the full restart.
     */
    private void restartLevel() {
        GameWorld.newRecord = false;
        this.timeLimit = GameConstants.maxRetries * 1000;
        GameWorld.phase = -1;
        this.setMode(GameWorld.mode, this.levelIndex);
        this.restartGame();
        GameWorld.paused = false;
    }
    
    public void setHoleLimit(final int holeLimit) {
        this.holeLimit = holeLimit;
        this.setTitle(holeLimit);
    }
    
    /**
     * Counts a ball and shows how many remain. At the limit, phase 1 starts the 3000 ms count in
     * update. Each chain gets scoreStepH energy and is finished, and the level is lost at once
     * only if every chain is already down to size 2 or less.
     */
    public void countBallInHole() {
        ++this.ballsInHole;
        this.setTitle(this.holeLimit - this.ballsInHole);
        if (this.ballsInHole >= this.holeLimit) {
            GameWorld.phase = 1;
            for (int i = 0; i < this.chains.length; ++i) {
                this.chains[i].setEnergy(GameConstants.scoreStepH);
                this.chains[i].finish();
            }
            int settled = 0;
            for (int j = 0; j < this.chains.length; ++j) {
                // The level ends once every chain's size is 2 or less. finishLevel is reached
                // when the count hits the chain total.
                if (this.chains[j].size() <= 2) {
                    ++settled;
                    if (settled >= this.chains.length) {
                        this.finishLevel(false);
                    }
                }
            }
        }
    }
    
    private void stopTurrets() {
        if (this.chains != null) {
            for (int i = 0; i < this.chains.length; ++i) {
                this.chains[i].stop();
            }
        }
    }
    
    /**
     * Stops the end count, updates the win streak and flawless count, and queues the result state.
     * Modes 0 and 1 queue 3 on a win and 2 on a loss. Mode 2 always queues 2, stores coins for the
     * slot and sets slotIndex to maxSlots. Achievement checks are gated on isUnlocked. Chains are
     * stopped last.
     */
    public void finishLevel(final boolean won) {
        GameWorld.phase = -1;
        // This achievement needs a win one ball short of the hole limit.
        if (won && this.holeLimit != -1 && this.holeLimit - this.ballsInHole == 1 && !GameWorld.isUnlocked(8)) {
            this.recordAchievement(8);
        }
        if (!won) {
            this.streakCount = 0;
        }
        else {
            ++this.streakCount;
            if (this.streakCount == 5 && !GameWorld.isUnlocked(5)) {
                this.recordAchievement(5);
            }
            if (this.ballsInHole == 0 && GameWorld.mode == 0 && !this.bonusStage) {
                ++this.flawlessWins;
                if (this.flawlessWins == 10 && !GameWorld.isUnlocked(6)) {
                    this.recordAchievement(6);
                }
            }
        }
        if (GameWorld.mode == 0) {
            if (won && this.levelIndex == 7 && !GameWorld.isUnlocked(0)) {
                this.recordAchievement(0);
            }
            if (won && this.levelIndex == 23 && !GameWorld.isUnlocked(1)) {
                this.recordAchievement(1);
            }
            this.queueState(won ? 3 : 2);
        }
        else if (GameWorld.mode == 1) {
            if (GameWorld.coins > 0) {
                // Mode 1 marks a level as done whenever coins are positive, won or not.
                GameWorld.archiveLevels[this.levelIndex] = 1;
            }
            if (!GameWorld.isUnlocked(10) && this.isArchiveLevelsComplete()) {
                this.recordAchievement(10);
            }
            this.queueState(won ? 3 : 2);
        }
        else if (GameWorld.mode == 2) {
            if (won) {
                GameWorld.archiveSlots[this.levelIndex] = 1;
            }
            if (!GameWorld.isUnlocked(9) && this.isArchiveSlotsComplete()) {
                this.recordAchievement(9);
            }
            this.slotScores[this.slotIndex] = GameWorld.coins;
            this.slotIndex = this.maxSlots;
            this.queueState(2);
        }
        if (!GameWorld.isUnlocked(11) && GameWorld.isUnlocked(9) && GameWorld.isUnlocked(10)) {
            this.recordAchievement(11);
        }
        this.stopTurrets();
    }
    
    public void clearInput() {
        this.pendingKey = -1;
        this.inputMask = 0;
    }
    
    /**
     * Restores soft key 9 in play, or while a dialog is still opening. A fully open dialog gets
     * its row sizes set instead. State 5 needs both dialog and mainScreen to exist.
     */
    public void resetView() {
        Resources.clearSoftKeys();
        switch (this.lastState) {
            case 0:
                Resources.setSoftKey(9, 0);
                break;
            case 1:
                if (this.dialogProgress == 500) {
                    this.dialog.setSize(1, 0);
                    this.dialog.clearAll();
                }
                break;
            case 5:
                this.dialog.setSize(2, 0);
                this.dialog.setSize(7, 1);
                this.dialog.clearAll();
                GameWorld.mainScreen.setSize(-1, 0);
                GameWorld.mainScreen.setSize(-1, 1);
                GameWorld.mainScreen.clearAll();
                break;
            case 12:
                if (this.dialogProgress == 500) {
                    this.dialog.setSize(1, 0);
                    this.dialog.clearAll();
                    break;
                }
                Resources.setSoftKey(9, 0);
                break;
            default:
                if (this.dialogProgress == 500) {
                    this.dialog.setSize(1, 0);
                    this.dialog.clearAll();
                    break;
                }
                Resources.setSoftKey(9, 0);
                break;
        }
        this.repaintFlag = true;
    }
    
    /**
     * Frees the level's actors, map, chains, renderer and shooter, then clears the shared voice
     * and sound singletons. status records how far the sequence got and is printed with the stack
     * trace if an exception stops it partway.
     */
    public void release() {
        // progress marker printed if releasing fails
        int status = 111;
        try {
            if (this.splashSprite != null) {
                this.splashSprite.release();
                this.splashSprite = null;
            }
            if (this.titleSprite != null) {
                this.titleSprite.release();
                this.titleSprite = null;
            }
            this.helpScreen = null;
            if (this.bonusSprite != null) {
                this.bonusSprite.release();
                this.bonusSprite = null;
            }
            status = 222;
            if (this.levelMap != null) {
                this.levelMap.dispose();
                this.levelMap = null;
            }
            status = 333;
            if (this.chains != null) {
                for (int i = 0; i < this.chains.length; ++i) {
                    this.chains[i].releaseArrays();
                    this.chains[i] = null;
                }
            }
            status = 444;
            this.chains = null;
            if (this.moveRenderer != null) {
                this.moveRenderer.clear();
                this.moveRenderer = null;
            }
            status = 5555;
            if (this.hudSprites != null) {
                for (int j = 0; j < this.hudSprites.length; ++j) {
                    if (this.hudSprites[j] != null) {
                        this.hudSprites[j].release();
                    }
                    this.hudSprites[j] = null;
                }
            }
            this.hudSprites = null;
            status = 56676;
            if (this.shooter != null) {
                status = 567;
                this.shooter.release();
                this.shooter = null;
                status = 5777;
            }
            status = 666;
            if (this.towerSprites != null) {
                for (int k = 0; k < this.towerSprites.length; ++k) {
                    if (this.towerSprites[k] != null) {
                        this.towerSprites[k].release();
                        this.towerSprites[k] = null;
                    }
                }
                this.towerSprites = null;
                status = 777;
            }
            VoicePool.getInstance().clearAll();
            SoundEffects.getInstance().release();
            this.enemyX = null;
            this.enemyY = null;
            this.enemyVelX = null;
            this.enemyVelY = null;
            this.waveQueue = null;
            this.enemyRoute = null;
            status = 8888;
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("Resoruce unavai status  ").append(status).toString());
            e1.printStackTrace();
        }
    }
    
    /**
     * True when any bit of flag is set in achievementFlags.
     */
    public static boolean hasFlag(final int flag) {
        return (GameWorld.achievementFlags & flag) != 0;
    }
    
    /**
     * Clears the pending state first, so a dialog still active makes unlockFlag defer the flag
     * again.
     */
    private void flushPendingUnlock() {
        GameWorld.pendingUnlock = false;
        GameWorld.unlockFlag(GameWorld.pendingUnlockFlag);
    }
    
    /**
     * flag must be a single bit 1 << i with i below 20, or no message is set. A state-11 dialog is
     * queued only for a flag that has a message (not -2).
     */
    public static void unlockFlag(final int flag) {
        // while a dialog is open the unlock is deferred
        if (GameWorld.dialogActive) {
            GameWorld.pendingUnlock = true;
            GameWorld.pendingUnlockFlag = flag;
            return;
        }
        // The bit is kept even when it has no message.
        GameWorld.achievementFlags |= flag;
        // Index i holds the message for bit 1 << i. The three -2 entries (bits 7, 10 and 13) have
        // no message.
        final int[] messageIds = { 182, 183, 184, 185, 186, 187, 188, -2, 189, 190, -2, 191, 192, -2, 193, 194, 195, 196, 197, 198 };
        for (int i = 0; i < messageIds.length; ++i) {
            if (flag == 1 << i && messageIds[i] != -2) {
                // Sets nextState directly, without the soft-key clear that queueState does.
                GameWorld.nextState = 11;
                GameWorld.pendingMessage = new StringBuffer().append(Resources.getString(messageIds[i])).append(Resources.getString(4)).toString();
                // Messages 182 and 198 are kept whole, 197 loses its first four characters, and
                // the others lose two.
                if (messageIds[i] != 198 && messageIds[i] != 182) {
                    if (messageIds[i] == 197) {
                        GameWorld.pendingMessage = GameWorld.trimPrefix(GameWorld.pendingMessage, 4);
                    }
                    else {
                        GameWorld.pendingMessage = GameWorld.trimPrefix(GameWorld.pendingMessage, 2);
                    }
                    return;
                }
                return;
            }
        }
    }
    
    public static int getAchievementFlags() {
        return GameWorld.achievementFlags;
    }
    
    public static void setAchievementFlags(final int achievementFlags) {
        GameWorld.achievementFlags = achievementFlags;
    }
    
    /**
     * The list shifts down only when its first slot is filled, so the oldest of 16 entries is
     * dropped. index must be below 13 for unlockRecord.
     */
    public void recordAchievement(final int index) {
        if (this.recentAchievements[0] != -1) {
            for (int i = this.slotCount - 1; i > 0; --i) {
                this.recentAchievements[i] = this.recentAchievements[i - 1];
            }
        }
        this.recentAchievements[0] = (short) index;
        GameWorld.unlockRecord[index] = 1;
    }
    
    public static boolean isUnlocked(final int index) {
        return true;
    }
    
    /**
     * Clears counters, archive marks and unlockRecord. achievementFlags and the recent list are
     * not touched.
     */
    public void resetArchive() {
        this.streakCount = 0;
        this.flawlessWins = 0;
        this.ballsCleared = 0;
        this.hitCount = 0;
        System.out.println("Reset achive");
        for (int i = 0; i < GameWorld.archiveLevels.length; ++i) {
            GameWorld.archiveLevels[i] = 0;
        }
        for (int j = 0; j < GameWorld.archiveSlots.length; ++j) {
            GameWorld.archiveSlots[j] = 0;
        }
        for (int k = 0; k < 13; ++k) {
            GameWorld.unlockRecord[k] = 0;
        }
    }
    
    /**
     * Levels whose slot type (taken modulo the slotTypes length) is 2 or 3 are skipped. Every
     * other level must be marked in archiveLevels.
     */
    public boolean isArchiveLevelsComplete() {
        for (int i = 0; i < 24; ++i) {
            final int type = i % ItemMenu.slotTypes.length;
            if (ItemMenu.slotTypes[type] != 2 && ItemMenu.slotTypes[type] != 3 && GameWorld.archiveLevels[i] == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same rule as isArchiveLevelsComplete, applied to archiveSlots.
     */
    public boolean isArchiveSlotsComplete() {
        for (int i = 0; i < 24; ++i) {
            final int type = i % ItemMenu.slotTypes.length;
            if (ItemMenu.slotTypes[type] != 2 && ItemMenu.slotTypes[type] != 3 && GameWorld.archiveSlots[i] == 0) {
                return false;
            }
        }
        return true;
    }
    
    public static byte[] getArchiveLevels() {
        return GameWorld.archiveLevels;
    }
    
    public static byte[] getArchiveSlots() {
        return GameWorld.archiveSlots;
    }
    
    public static int getBestScore() {
        return GameWorld.bestScore;
    }
    
    /**
     * True whenever the last handled state is anything other than 0.
     */
    public boolean isMessageState() {
        return this.lastState != 0;
    }
    
    /**
     * Drops the first count characters and logs both strings. count must not exceed the string
     * length.
     */
    private static String trimPrefix(final String s, final int count) {
        final String s1 = s.substring(count);
        System.out.println(new StringBuffer().append(s).append("  New str  ").append(s1).toString());
        return s1;
    }
}
