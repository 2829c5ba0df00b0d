/*
 * Runs one in-game screen of a ball-and-paddle game. loadSection builds sprites, strings and the
 * playfield step by step, startLevel sets up either a BattleField (sceneId 0) or a Board (sceneId
 * 1), and update and paint are then called each frame. update turns key and touch input into
 * paddle motion, counts down the millisecond power-up timers, moves the main ball star and up to
 * ten extra balls in fixed 13 ms steps, and runs falling pickups, particles, the camera and the
 * results and outro sequence; paint and drawBackground draw that same state. Most methods share
 * the paddle body player, the balls, the tile snapshot grace and the timer fields, so applyAction,
 * the start methods and clearTimers must keep them consistent. When GameCanvas.state is 112,
 * loading, update, paint and key calls are passed to a GameWorld, and release frees the loaded
 * sprites so loadSection can build them again.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    public static int globalState;
    /**
     * Bit mask of the directions and fire key currently held: handleKey maps key 52 to 0x01
     * (left), 54 to 0x02 (right), 50 to 0x04, 56 to 0x08 and 53 to 0x10 (fire), and a release
     * event clears the bit again.
     */
    public int keysHeld;
    /**
     * Same bits as keysHeld, but set on press and not cleared on release; update clears only the
     * 0x10 bit at the end of a full game update, so a fire press is seen by the next full update
     * and then dropped, while clearInput wipes the whole mask.
     */
    public int keysPressed;
    /**
     * Command code from the last type 3 key event, or -1. update reads it for soft-key actions (9
     * makes update return 1, 1 continues, 14 cuts the meter fill short, 38 opens levelMenu) and
     * resets it at the end of each game update.
     */
    public int lastKey = -1;
    private int sceneId;
    /**
     * Milliseconds gathered from GameApp frame times since the last processed update; update does
     * no game work until this reaches 16.
     */
    private int frameDelta;
    /**
     * Milliseconds not yet consumed by the 13 ms physics steps; it carries over between updates,
     * and paint uses it to draw the main ball ahead by that much time.
     */
    public int stepTime;
    private int pickupCount;

    // falling pickups
    private boolean[] actorAlive;
    /**
     * Action code, 0 to 19, that each of the five falling pickup slots carries; it picks the
     * anm_run sprite in drawSlots and is passed to applyAction when the paddle catches the pickup.
     */
    private int[] actorKind;
    /**
     * Fixed-point position of each pickup slot; actorVel is in fixed-point units per second,
     * because updateSlots adds vel * ms / 1000.
     */
    private Vec2[] actorPos;
    private Vec2[] actorVel;
    /**
     * Twenty animations indexed by action code, used to draw falling pickups; entry 0 is also
     * drawn over the ball while the blast is armed. Only section 3 loads them, and tutorial mode
     * skips it outside secondary mode.
     */
    private Actor[] anm_run;
    /**
     * Set when a pickup overlaps the paddle; the following updateSlots call applies its action and
     * frees the slot, so a catch takes effect one update later.
     */
    private boolean[] actorLet;
    /**
     * One flag per action code, set by applyAction; index 0 is the flag read back, arming the
     * blast that the next fire press sets off while the ball is free.
     */
    private boolean[] powerActive;

    /**
     * Set by cheat key 51; when a lost life would end the game, resetLevel runs instead.
     */
    private boolean noGameOver;
    private Actor effect;
    /**
     * Milliseconds left of action 1; while positive, updateEffect drives room targeting or
     * special.clickAt, and drawEffectIcon shows effect at the paddle.
     */
    private int effectTimer;
    /**
     * Milliseconds into the current 200 ms cycle of action 1.
     */
    private int effectTicks;
    /**
     * When true, addScore halves every amount.
     */
    private boolean slowMode;
    /**
     * Milliseconds of action 2; while positive, balls hit room cells with mode 2 instead of 0 and
     * are drawn with anm_idle[1]. Timed level type 7 sets it to 3600000, far longer than that
     * level runs.
     */
    private int invincibilityTimer;
    /**
     * Milliseconds of action 10; while positive, every place that renormalises ball speed uses 403
     * instead of 256.
     */
    private int frenzyTimer;
    /**
     * Milliseconds of action 14; while positive, the paddle's base speed is 150 instead of 325.
     */
    private int slowPaddleTimer;
    /**
     * Milliseconds of the action 15 white-band animation, starting at 2200; paint derives the band
     * height from it.
     */
    private int flashTimer;
    /**
     * Milliseconds of action 12; while positive, key and touch steering are ignored and paint
     * jitters the paddle under obj_halo.
     */
    private int stunTimer;
    /**
     * Copy of every active layer's cell types, taken by startPhase or startFreeze; the matching
     * restore method writes changed cells back from it. Both effects share this one array, which
     * is why each start method first undoes the other.
     */
    public int[][] grace;
    private int bigBlink;
    /**
     * Makes checkBallLost report a loss even when extra balls remain; set by action 16 or by
     * room.reachedGoal becoming true while shieldTimer is positive, and cleared by clearTimers.
     */
    private boolean forceLoss;
    /**
     * Milliseconds left of action 7; tickPhase calls restorePhase on the tick that reaches zero.
     */
    public int phaseTimer;
    /**
     * Milliseconds left of action 17; tickFreeze calls restoreFreeze on the tick that reaches
     * zero.
     */
    private int freezeTimer;
    /**
     * Milliseconds of action 4; while positive, update feeds a quarter of the frame time to timers
     * and physics.
     */
    private int slowMotionTimer;
    /**
     * Forced slide set by action 13: -1 or 1 drives the paddle that way at base speed 1000
     * regardless of input until it reaches a wall; 0 means normal steering.
     */
    private int turnLeftState;
    /**
     * Milliseconds since the last trail particle during a forced slide.
     */
    private int arrowBlink;
    /**
     * Milliseconds of action 5; while positive, applyMagnet steers every ball with magnetSeeker.
     */
    private int magnetTimer;
    private Seeker magnetSeeker;
    /**
     * Milliseconds of action 6; while positive, applyHoming steers balls with homingSeeker, which
     * resetLevel set up with homingTarget, the vector aimAtTarget later updates in place.
     */
    private int homingTimer;
    private Seeker homingSeeker;
    private Vec2 homingTarget;
    /**
     * Asks the next tickHoming to run aimAtTarget; set when homing starts and after a physics step
     * in which updateActors returned true.
     */
    private boolean retargetPending;
    /**
     * Milliseconds of action 11; while positive, balls are drawn with anm_idle[2] and any ball
     * that sets room.reachedGoal forces a loss.
     */
    private int shieldTimer;
    /**
     * Milliseconds during which paint calls drawAimDots.
     */
    private int aimDotsTimer;
    private Actor trail;

    // short-lived particle effects
    private int particleSlot;
    private boolean[] particleAlive;
    private int[] effectKind;
    private Vec2[] spawnPos;
    private Vec2[] particleVel;
    /**
     * Age of each particle in milliseconds; the particle dies once this passes its animation's
     * duration.
     */
    private int[] spawnTimer;
    /**
     * Three particle animations indexed by effect kind; addEffect is called here with kind 1 for
     * the blast and kind 2 for the slide trail.
     */
    private Actor[] effectGfx;

    /**
     * Set by suspend so that the next update rebuilds the soft keys through navigateNext before
     * anything else.
     */
    private boolean rebuildSoftKeys;
    private int hitCount;
    private int hitTimer;
    private boolean softKeysDirty;
    /**
     * Enabled by openCheatMenu; number keys then run debug actions, and while buttonState is 0 or
     * more, update freezes the game and paint shows m_msgs[buttonState].
     */
    private boolean cheatMode;
    /**
     * Digit sprite for the HUD: drawNumber selects frame n to draw digit n.
     */
    private Actor icon;
    /**
     * 0 after an action below 10 and 1 after the others; with 1 the background flash blends toward
     * black instead of white.
     */
    private int hudMode;
    /**
     * Set by the first startLevel; later startLevel calls skip level setup, and getProgress then
     * reports no load steps.
     */
    public boolean isStarted;
    private GameLevel level;
    private GameCanvas game;
    private StageLoader mgr;
    /**
     * Playfield used when sceneId is 0; special is the one used when sceneId is 1.
     */
    public BattleField room;
    public Board special;
    /**
     * Main ball; losing it costs a life unless a live extra ball can take its place.
     */
    private Body star;
    /**
     * Pickup index the main ball holds from room.collectPickup, or -1; a fire press launches it.
     */
    private int itemIndex;
    /**
     * True while any ball holds a pickup; it keeps the room's idle ticks at zero and lets a fire
     * press launch the held pickups.
     */
    private boolean pickupHeld;
    /**
     * Pickup index held by each extra ball, parallel to extraBalls, or -1.
     */
    private int[] actorZans;
    private Body player;
    /**
     * Ball sprites: 0 normal, 1 invincible, 2 shielded. Half the height of entry 0 becomes the
     * ball radius in resetLevel.
     */
    private Actor[] anm_idle;
    /**
     * Set to 50 ms when a ball touches the paddle; while positive, the paddle uses its hit variant
     * at anm_walk index paddleSize + 5.
     */
    private int paddleHitTimer;
    /**
     * Paddle animations: indexes 0 to 4 are the five sizes and 5 to 9 the same sizes when hit.
     */
    private Actor[][] anm_walk;
    /**
     * Row index into anm_walk; placePlayer sets it to 0, and anm_walk has a single row.
     */
    private int idleTimer;
    /**
     * Off-screen paddle markers: 0 for size 0, 2 for size 4, 1 for the sizes between.
     */
    private Actor[] elements;
    /**
     * Ball-lost animation drawn at the paddle; when it finishes, update leaves the dead state.
     */
    private Actor obj_ring;
    private Actor obj_halo;
    boolean dead;
    /**
     * Index into numbers of the size-change animation playing, or -1; while set, that animation
     * replaces the paddle sprite.
     */
    private int armShake;
    /**
     * Size-change animations: 0 to 3 play on growing to sizes 1 to 4, and 4 to 7 on shrinking to
     * sizes 3 to 0.
     */
    private Actor[] numbers;
    /**
     * Paddle size 0 to 4; it indexes anm_walk and sets the player body's width and height.
     */
    int paddleSize;
    /**
     * The ball rests on the paddle, following its x, until a fire press or startHoming frees it.
     */
    private boolean ballAttached;
    /**
     * Milliseconds of camera jitter set by shake.
     */
    private int shakeTimer;
    /**
     * Pool of ten extra-ball bodies that are reused; extraBallAlive tells which are in play.
     */
    private Body[] extraBalls;
    private boolean[] extraBallAlive;
    private int score;
    /**
     * Launch tilt in milliseconds, -300 to 300, built up while the paddle moves with the ball
     * attached; it shifts the launch angle.
     */
    private int tilt;
    /**
     * Milliseconds since the level ended; the results appear after 1000.
     */
    private int finishDelay;
    /**
     * Level area size in fixed point; cameraX and cameraY are the fixed-point top-left corner of
     * the view inside it.
     */
    public int levelAreaWidth;
    public int levelAreaHeightCur;
    public int cameraX;
    public int cameraY;
    private String livesFormat;
    private String livesMessage;
    private String stageFormat;
    /**
     * Message for each action code 0 to 19, shown by applyAction and by the cheat overlay.
     */
    private String[] m_msgs;
    private BitmapFont sfont;
    private BitmapFont lfont;
    /**
     * Font for outro and dialog text; section 9 points it at sfont.
     */
    private BitmapFont lfont2;
    private String msg;
    /**
     * Milliseconds left before msg is cleared.
     */
    private int msg_timer;
    /**
     * First entry of the level's tile row, the level type: 4 and 7 are timed (60 s and 30 s) and 7
     * never loses the ball; 3, 4 and 7 hide the progress bar and the retreat hint; 3 shows a
     * message instead of the score; 2 shows the unlocked bonus on the results panel.
     */
    private int levelAreaColor;
    /**
     * Milliseconds left on timed levels; it counts down only while the ball is free and not lost.
     */
    private int levelTime;
    /**
     * Milliseconds into the 600 ms background flash; applyAction restarts it at 0, and 600 means
     * no flash.
     */
    private int introTimer;
    /**
     * Play has stopped for this level; while it is set, each update drops falling pickups and ends
     * power-ups.
     */
    private boolean levelOutro;
    /**
     * Results phase, entered after finishDelay.
     */
    private boolean nest;
    /**
     * levelMenu is open; keys go to it, and drawBackground paints it instead of the HUD.
     */
    private boolean msgMode;
    /**
     * Milliseconds of the 2000 ms count in which the level score moves into the total.
     */
    private int rewardTimer;
    /**
     * Milliseconds, 0 to 1000, of the meter fill that follows the count.
     */
    private int barProgress;
    private int theme;
    /**
     * One tile of ARGB pixels repeated over the results panel and the menu background;
     * overlayPixels is a tile repeated over the whole screen in the outro. Both are built on first
     * use at patternWidth by patternHeight.
     */
    private int[] panelPixels;
    private int[] overlayPixels;
    private int patternWidth;
    private int patternHeight;
    /**
     * update clears it at the start and sets it when it finishes or skips a frame; in state 111
     * paint draws nothing while it is false.
     */
    private boolean readyToPaint;
    public static int lastEventCount;
    /**
     * Results labels: 0 panel title, 1 total label, 3 unlock label.
     */
    private String[] str;
    private Actor[] menuLbl;
    /**
     * Name of each bonus, indexed as GameConstants.keyIndices; entry 0 stays null.
     */
    private String[] bonusLbl;
    private ItemMenu levelMenu;
    /**
     * Bonus index this level unlocks, taken from tile row entry 4 when that bonus is not yet
     * owned; otherwise 0.
     */
    private int unlockIndex;
    /**
     * Milliseconds after the start before the level hints are offered.
     */
    private int tutorialDelay;
    /**
     * A hint appeared during the last update.
     */
    private boolean hintShown;
    /**
     * Progress bar background (0) and marker (1).
     */
    private Actor[] sprGfx;
    private Vec2 p3;
    private Vec2 p4;
    /**
     * Wrapped outro texts indexed by outcome.
     */
    private String[][] m_ScrecnStr;
    /**
     * Milliseconds the outro waits before update returns 2.
     */
    private int outroTimer;
    private boolean finalOutro;
    /**
     * Selects the outro text and flow: 0 last life lost in secondary mode, 1 timed level ran out,
     * 2 and 5 last life lost in primary mode (restartLevel follows), 3 and 4 completion that waits
     * for a key.
     */
    private int outcome;
    /**
     * The lives message is queued to follow the stage message.
     */
    private boolean livesMessagePending;
    /**
     * Cheat menu selection 0 to 19, or -1 for none.
     */
    private int buttonState;
    /**
     * Milliseconds the progress marker blinks after the retreat hint.
     */
    private int backMsgTimer;
    /**
     * room.liveCount seen in the previous update, used to detect the drop past
     * room.retreatThreshold.
     */
    private int lastLiveCount;
    private Actor bonusGfx;
    /**
     * Circle body for the blast, with a radius of five cell widths.
     */
    private Body blastBody;
    private GameWorld world;
    /**
     * Touch steering state: targetX is the level x in pixels the paddle drives toward, set from
     * cameraX plus touchX; tapFire acts like a fire press; touchSteer selects touch steering and
     * is cleared by any key event.
     */
    private int touchX;
    private int lastTouchX;
    private int targetX;
    private int touchOriginX;
    private boolean tapFire;
    private boolean touchSteer;
    /**
     * Secondary-mode totals across levels; update adds each level's score and sets newRecord when
     * bestTotalScore is beaten.
     */
    public static int totalLevelScores;
    public static int bestTotalScore;
    public static boolean newRecord;
    public int lastAction;
    /**
     * Static flags that clearTimers resets.
     */
    public static boolean waveActive;
    public static boolean pauseRequested;

    /**
     * Scratch vectors that updateCamera uses for the camera target and the velocity look-ahead.
     */
    private void initVectors() {
        p3 = new Vec2();
        p4 = new Vec2();
    }

    private void resetVectors() {
        p3.set(0, 0);
        p4.set(0, 0);
    }

    /**
     * Creates the loaders, both playfields and the body pools; sprites, strings and the pickup and
     * particle arrays come later from loadSection. mgr is created first because room is built with
     * it.
     */
    public GameScreen(GameLevel level, GameCanvas game, BitmapFont lfont, BitmapFont sfont) {
        this.level = level;
        this.game = game;
        mgr = new StageLoader(this.level);
        this.sfont = sfont;
        this.lfont = lfont;
        this.room = new BattleField(this.level, mgr, this);
        special = new Board(this.level, this);
        // Ten extra-ball bodies, matching the ten entries of extraBallAlive and actorZans.
        extraBalls = new Body[10];
        for (int i = 0; i < extraBalls.length; i++) {
            extraBalls[i] = new Body();
        }
        blastBody = new Body();
        initVectors();
        magnetSeeker = new Seeker();
        homingTarget = new Vec2();
        homingSeeker = new Seeker();
        star = new Body();
        player = new Body();
        player.size = new Vec2();
        extraBallAlive = new boolean[10];
        actorZans = new int[10];
    }

    /**
     * Number of load steps for the progress display: ten fixed sections plus the playfield's own
     * steps; 10 in state 112 and 0 once the level has started.
     */
    public int getProgress() {
        if (GameCanvas.state == 112) {
            return 10;
        }
        if (isStarted) {
            return 0;
        }
        // Parsed as (!secondaryMode && !loaded) || row[0] != 3, so the Board's steps count only
        // when the tile type is 3 and the level is in secondary mode or loaded; for example, a
        // loaded type 3 level counts special, and a type 2 level counts room.
        if (!level.secondaryMode && !level.loaded || level.getTileRow()[0] != 3) {
            return 10 + room.getLoadStepCount();
        }
        return 10 + special.getLoadStepCount();
    }

    /**
     * Loads one step of assets for index 0 to 9, or forwards index - 10 to the playfield. Each
     * branch checks its marker field, so repeating an index loads nothing twice, and sections 3, 6
     * and 9 are skipped in tutorial mode unless secondary mode is on. startLevel needs sections 1,
     * 4 and 7, and buildLevelMenu needs 8 and 9.
     */
    public void loadSection(int index) {
        if (GameCanvas.state == 111) {
            if (index == 0) {
                System.gc();
                Resources.defineSoftKey(9, 15, ImageCache.getImage(65989), 2);
            } else if (index == 1 && icon == null) {
                icon = new Actor(ImageCache.loadSprite(65694), false);
                anm_idle = new Actor[3];
                anm_idle[0] = new Actor(ImageCache.loadSprite(65601), true);
                anm_idle[1] = new Actor(ImageCache.loadSprite(65598), true);
                anm_idle[2] = new Actor(ImageCache.loadSprite(65842), true);

                // One row of ten: sizes 0 to 4, then the hit variants of the same sizes.
                anm_walk = new Actor[1][10];
                anm_walk[0][0] = new Actor(ImageCache.loadSprite(65640), true);
                anm_walk[0][1] = new Actor(ImageCache.loadSprite(65697), true);
                anm_walk[0][2] = new Actor(ImageCache.loadSprite(65716), true);
                anm_walk[0][3] = new Actor(ImageCache.loadSprite(65675), true);
                anm_walk[0][4] = new Actor(ImageCache.loadSprite(65773), true);
                anm_walk[0][5] = new Actor(ImageCache.loadSprite(65681), true);
                anm_walk[0][6] = new Actor(ImageCache.loadSprite(65596), true);
                anm_walk[0][7] = new Actor(ImageCache.loadSprite(65737), true);
                anm_walk[0][8] = new Actor(ImageCache.loadSprite(65734), true);
                anm_walk[0][9] = new Actor(ImageCache.loadSprite(65612), true);

                // paddle grow / shrink transitions
                numbers = new Actor[8];
                numbers[0] = new Actor(ImageCache.loadSprite(65715), false);
                numbers[1] = new Actor(ImageCache.loadSprite(65620), false);
                numbers[2] = new Actor(ImageCache.loadSprite(65622), false);
                numbers[3] = new Actor(ImageCache.loadSprite(65746), false);
                numbers[4] = new Actor(ImageCache.loadSprite(65757), false);
                numbers[5] = new Actor(ImageCache.loadSprite(65763), false);
                numbers[6] = new Actor(ImageCache.loadSprite(65633), false);
                numbers[7] = new Actor(ImageCache.loadSprite(65671), false);

                elements = new Actor[3];
                elements[0] = new Actor(ImageCache.loadSprite(65650), true);
                elements[1] = new Actor(ImageCache.loadSprite(65629), true);
                elements[2] = new Actor(ImageCache.loadSprite(65753), true);

                obj_ring = new Actor(ImageCache.loadSprite(65840), false);
                obj_halo = new Actor(ImageCache.loadSprite(65841), true);

                effectGfx = new Actor[3];
                effectGfx[0] = new Actor(ImageCache.loadSprite(65593), false);
                effectGfx[1] = new Actor(ImageCache.loadSprite(65849), false);
                effectGfx[2] = new Actor(ImageCache.loadSprite(65616), false);

                trail = new Actor(ImageCache.loadSprite(65843), false);
            } else if (index == 3 && anm_run == null && (level.secondaryMode || !level.tutorialMode)) {
                // Indexed by action code 0 to 19 for pickups; effect is the icon drawn at the
                // paddle during action 1.
                anm_run = new Actor[20];
                anm_run[0] = new Actor(ImageCache.loadSprite(65646), true);
                anm_run[1] = new Actor(ImageCache.loadSprite(65704), true);
                anm_run[2] = new Actor(ImageCache.loadSprite(65693), true);
                anm_run[3] = new Actor(ImageCache.loadSprite(65666), true);
                anm_run[4] = new Actor(ImageCache.loadSprite(65677), true);
                anm_run[5] = new Actor(ImageCache.loadSprite(65810), true);
                anm_run[6] = new Actor(ImageCache.loadSprite(65800), true);
                anm_run[7] = new Actor(ImageCache.loadSprite(65802), true);
                anm_run[8] = new Actor(ImageCache.loadSprite(65777), true);
                anm_run[9] = new Actor(ImageCache.loadSprite(65613), true);
                anm_run[10] = new Actor(ImageCache.loadSprite(65623), true);
                anm_run[11] = new Actor(ImageCache.loadSprite(65803), true);
                anm_run[12] = new Actor(ImageCache.loadSprite(65801), true);
                anm_run[13] = new Actor(ImageCache.loadSprite(65813), true);
                anm_run[14] = new Actor(ImageCache.loadSprite(65740), true);
                anm_run[15] = new Actor(ImageCache.loadSprite(65822), true);
                anm_run[16] = new Actor(ImageCache.loadSprite(65812), true);
                anm_run[17] = new Actor(ImageCache.loadSprite(65798), true);
                anm_run[18] = new Actor(ImageCache.loadSprite(65720), true);
                anm_run[19] = new Actor(ImageCache.loadSprite(65805), true);
                effect = new Actor(ImageCache.loadSprite(65724), true);
            } else if (index == 4 && actorAlive == null) {
                // Five pickup slots and five particle slots; powerActive has one flag per action
                // code.
                actorAlive = new boolean[5];
                actorKind = new int[5];
                actorPos = new Vec2[5];
                actorVel = new Vec2[5];
                actorLet = new boolean[5];
                powerActive = new boolean[20];
                for (int i = 0; i < 5; i++) {
                    actorPos[i] = new Vec2();
                    actorVel[i] = new Vec2();
                }
                particleAlive = new boolean[5];
                effectKind = new int[5];
                spawnPos = new Vec2[5];
                particleVel = new Vec2[5];
                spawnTimer = new int[5];
                for (int i = 0; i < 5; i++) {
                    spawnPos[i] = new Vec2();
                    particleVel[i] = new Vec2();
                }
            } else if (index == 6 && m_msgs == null && (level.secondaryMode || !level.tutorialMode)) {
                m_msgs = new String[20];
                m_msgs[0] = Resources.getString(93);
                m_msgs[1] = Resources.getString(94);
                m_msgs[2] = Resources.getString(95);
                m_msgs[3] = Resources.getString(96);
                m_msgs[4] = Resources.getString(97);
                m_msgs[5] = Resources.getString(100);
                m_msgs[6] = Resources.getString(101);
                m_msgs[7] = Resources.getString(99);
                m_msgs[8] = Resources.getString(98);
                m_msgs[9] = Resources.getString(102);
                m_msgs[10] = Resources.getString(103);
                m_msgs[11] = Resources.getString(105);
                m_msgs[12] = Resources.getString(106);
                m_msgs[13] = Resources.getString(107);
                m_msgs[14] = Resources.getString(104);
                m_msgs[15] = Resources.getString(111);
                m_msgs[16] = Resources.getString(112);
                m_msgs[17] = Resources.getString(108);
                m_msgs[18] = Resources.getString(110);
                m_msgs[19] = Resources.getString(109);
            } else if (index == 7 && str == null) {
                str = new String[5];
                str[0] = Resources.getString(166);
                str[1] = Resources.getString(162);
                str[2] = Resources.getString(163);
                str[3] = Resources.getString(164);
                str[4] = Resources.getString(165);
                livesFormat = Resources.getString(63);
                stageFormat = Resources.getString(64);
            } else if (index == 8 && menuLbl == null) {
                menuLbl = new Actor[8];
                menuLbl[0] = new Actor(ImageCache.loadSprite(65766), true);
                menuLbl[1] = new Actor(ImageCache.loadSprite(65719), true);
                menuLbl[2] = new Actor(ImageCache.loadSprite(65643), true);
                menuLbl[3] = new Actor(ImageCache.loadSprite(65663), true);
                menuLbl[4] = new Actor(ImageCache.loadSprite(65750), true);
                menuLbl[5] = new Actor(ImageCache.loadSprite(65736), true);
                menuLbl[6] = new Actor(ImageCache.loadSprite(65630), true);
                menuLbl[7] = new Actor(ImageCache.loadSprite(65770), true);
                sprGfx = new Actor[2];
                sprGfx[0] = new Actor(ImageCache.loadSprite(65845), true);
                sprGfx[1] = new Actor(ImageCache.loadSprite(65846), true);
            } else if (index == 9 && levelMenu == null && (level.secondaryMode || !level.tutorialMode)) {
                levelMenu = new ItemMenu();
                levelMenu.setSlot(3, GameConstants.keyIndices.length, 3);
                bonusLbl = new String[GameConstants.keyIndices.length];
                for (int i = 1; i < GameConstants.keyIndices.length; i++) {
                    bonusLbl[i] = Resources.getString(GameConstants.keyIndices[i]);
                }

                // Wrap width: the screen width less 12 pixels of margin.
                int dialogWidth = Resources.getScreenWidth() - 12;
                lfont2 = sfont;
                // One wrapped text per outcome 0 to 5; entry 3 uses a different string in
                // secondary mode.
                m_ScrecnStr = new String[6][];
                m_ScrecnStr[0] = ItemMenu.wrapText(Resources.getString(65), sfont, dialogWidth);
                m_ScrecnStr[1] = ItemMenu.wrapText(Resources.getString(69), sfont, dialogWidth);
                m_ScrecnStr[2] = ItemMenu.wrapText(Resources.getString(66) + Resources.getString(4), lfont2, dialogWidth);
                if (level.secondaryMode) {
                    m_ScrecnStr[3] = ItemMenu.wrapText(Resources.getString(67), lfont2, dialogWidth);
                } else {
                    m_ScrecnStr[3] = ItemMenu.wrapText(Resources.getString(211), lfont2, dialogWidth);
                }
                m_ScrecnStr[4] = ItemMenu.wrapText(Resources.getString(68) + Resources.getString(4), lfont2, dialogWidth);
                m_ScrecnStr[5] = ItemMenu.wrapText(Resources.getString(136) + Resources.getString(4), lfont2, dialogWidth);
            }
            level.restoreCounter();
            // Indexes from 10 on are playfield steps: index 10 is step 0 of room.loadAssets, or of
            // special.init when the tile type is 3.
            if (index >= 10) {
                if (level.getTileRow()[0] != 3) {
                    room.loadAssets(index - 10);
                } else {
                    special.init(index - 10);
                }
            }
        } else if (GameCanvas.state == 112) {
            // In state 112 the GameWorld is created on first use and put into the state given by
            // index.
            Resources.defineSoftKey(9, 15, ImageCache.getImage(65989), 2);
            if (world == null) {
                world = new GameWorld(game, sfont, lfont, lfont);
            }
            world.enterState(index);
            clearInput();
        }
    }

    /**
     * Sets sceneId (0 room, 1 special) and, the first time in state 111, sets up the level:
     * playfield, area size, paddle and ball, score, timed-level clocks and the bonus menu. Later
     * calls only change sceneId, clear input and reset timing.
     */
    public void startLevel(int state) {
        sceneId = state;

        if (GameCanvas.state == 111 && !isStarted) {
            levelAreaColor = level.getTileRow()[0];
            if (sceneId == 0) {
                room.initLevel();
                levelAreaWidth = room.getAreaWidth();
                levelAreaHeightCur = room.getAreaHeight();
            } else if (sceneId == 1) {
                special.reset();
                levelAreaWidth = special.getAreaWidth();
                levelAreaHeightCur = special.getAreaHeight();
            }

            // resetLevel needs levelAreaWidth and levelAreaHeightCur, so it runs after the
            // playfield has reported its size.
            resetLevel();

            score = 0;
            isStarted = true;
            levelOutro = false;
            nest = false;
            finalOutro = false;
            msgMode = false;
            dead = false;
            backMsgTimer = 0;

            theme = level.getSpriteIndex();

            // timed level types
            if (levelAreaColor == 4) {
                // Type 4 runs for 60 s; type 7 runs for 30 s, and its invincibility is set after
                // resetLevel has cleared the timers, so it survives.
                levelTime = 60000;
            } else if (levelAreaColor == 7) {
                levelTime = 30000;
                invincibilityTimer = 3600000;
            }

            // Tile row entry 4 names a bonus to unlock; the menu is built only when that bonus's
            // flag is still false. For example, entry 5 with flags[5] false sets unlockIndex to 5.
            int next = level.getTileRow()[4];
            if (next > 0 && !level.flags[next]) {
                unlockIndex = next;
                buildLevelMenu();
            } else {
                unlockIndex = 0;
            }

            tutorialDelay = 1000;
        }

        clearInput();

        GameApp.getInstance().resetTiming();
    }

    /**
     * Puts the paddle at size 2, centred horizontally, with its top edge 20 pixels above the
     * bottom of the area: the centre goes 20 - mh/2 up. For example, mh 10 puts the centre 15 and
     * the top 20 pixels up. The body size comes from frame 0 of that paddle animation.
     */
    private void placePlayer() {
        paddleSize = 2;
        idleTimer = 0;
        int mw = anm_walk[idleTimer][paddleSize].getFrame(0).getWidth();
        int mh = anm_walk[idleTimer][paddleSize].getFrame(0).getHeight();
        player.setupAnchored(levelAreaWidth >> 1, levelAreaHeightCur - FixedPoint.intToFixed(20 - (mh >> 1)), 0, 0,
                FixedPoint.intToFixed(mw), FixedPoint.intToFixed(mh), FixedPoint.intToFixed(53));
    }

    /**
     * Changes only the body's width and height and keeps its centre; the size is read from the
     * non-hit animation of the new size.
     */
    private void setPaddleSize(int size) {
        this.paddleSize = size;
        int mw = anm_walk[idleTimer][this.paddleSize].getFrame(0).getWidth();
        int mh = anm_walk[idleTimer][this.paddleSize].getFrame(0).getHeight();
        player.size.set(FixedPoint.intToFixed(mw), FixedPoint.intToFixed(mh));
    }

    /**
     * Restarts play after startLevel or a lost life: paddle and ball placement, seekers, held
     * pickups, extra balls, particles, falling pickups, camera and timers. Requires sections 1 and
     * 4 to be loaded.
     */
    private void resetLevel() {
        placePlayer();

        // magnetSeeker is reset around player.pos and homingSeeker around homingTarget, sized by 5
        // and 30 cell heights; aimAtTarget later moves homingTarget in place.
        magnetSeeker.reset(player.pos, FixedPoint.intToFixed(mgr.getCellHeight(0) * 5), FixedPoint.intToFixed(5000), 1);

        homingTarget.set(0, 0);
        homingSeeker.reset(homingTarget, FixedPoint.intToFixed(mgr.getCellHeight(0) * 30), FixedPoint.intToFixed(5000), 0);

        // mh is the ball radius, half the ball sprite height in fixed point; the ball starts
        // resting on the paddle's top edge, at the paddle centre minus half its height minus that
        // radius.
        int mh = FixedPoint.intToFixed(anm_idle[0].getHeight() >> 1);
        star.setupCircle(player.pos.x, player.pos.y - player.size.y / 2 - mh, 0, 0, mh);
        star.bounces = true;

        ballAttached = true;
        itemIndex = -1;
        for (int i = 0; i < actorZans.length; i++) {
            actorZans[i] = -1;
        }
        pickupHeld = false;
        hitCount = 0;
        hitTimer = 0;

        for (int i = 0; i < 10; i++) {
            extraBallAlive[i] = false;
        }

        for (int i = 0; i < 5; i++) {
            particleAlive[i] = false;
            effectKind[i] = 0;
            spawnTimer[i] = 0;
        }

        particleSlot = 0;
        finishDelay = 0;

        // The camera starts where updateCamera maps the ball: (area - screen) * ball / area on
        // each axis. For example, a 400 px wide area, a 240 px screen and the ball at x 200 give
        // cameraX 80.
        int startDiffX = levelAreaWidth - FixedPoint.intToFixed(Resources.getScreenWidth());
        int startDiffY = levelAreaHeightCur - FixedPoint.intToFixed(Resources.getScreenHeight());

        cameraX = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(startDiffX, star.pos.x), levelAreaWidth);
        cameraY = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(startDiffY, star.pos.y), levelAreaHeightCur);

        for (int i = 0; i < 20; i++) {
            powerActive[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            actorLet[i] = false;
            actorAlive[i] = false;
        }

        pickupCount = 0;
        clearTimers();

        // 600 means the background flash is off.
        introTimer = 600;
        livesMessage = Resources.format(livesFormat, new String[]{Integer.toString(level.getCounter())});

        // On a fresh secondary-mode start the stage number shows first, and the lives message
        // follows when it expires. After a lost life, dead is still true here because update
        // clears it only after this returns, so only the lives message shows.
        if (level.secondaryMode && !dead) {
            showMessage(Resources.format(stageFormat, new String[]{Integer.toString(level.stageIndex + 1)}));
            livesMessagePending = true;
        } else {
            showMessage(livesMessage);
            livesMessagePending = false;
        }

        stepTime = 0;

        resetVectors();
    }

    /**
     * Ends every power-up. Phase and freeze put the tile grid back before their timers are zeroed,
     * because each is restored only while its timer is still positive.
     */
    private void clearTimers() {
        slowMotionTimer = 0;
        bigBlink = 0;
        pauseRequested = false;
        waveActive = false;
        effectTimer = 0;
        effectTicks = 0;

        if (phaseTimer > 0) {
            restorePhase();
        }
        phaseTimer = 0;

        if (freezeTimer > 0) {
            restoreFreeze();
        }
        freezeTimer = 0;

        invincibilityTimer = 0;
        frenzyTimer = 0;
        slowPaddleTimer = 0;
        flashTimer = 0;
        stunTimer = 0;
        forceLoss = false;
        turnLeftState = 0;
        magnetTimer = 0;
        homingTimer = 0;
        shieldTimer = 0;
        aimDotsTimer = 0;
        paddleHitTimer = 0;
        armShake = -1;
    }

    private void startBoost() {
        invincibilityTimer = 7000;
    }

    /**
     * Sets speed 403 on every live ball at once and keeps each direction; tickFrenzy sets 256 back
     * when the timer ends.
     */
    private void startFrenzy() {
        frenzyTimer = 5000;
        star.velocity.normalize();
        star.velocity.scale(FixedPoint.intToFixed(403));
        for (int i = 0; i < extraBallAlive.length; i++) {
            if (extraBallAlive[i]) {
                extraBalls[i].velocity.normalize();
                extraBalls[i].velocity.scale(FixedPoint.intToFixed(403));
            }
        }
    }

    private void startSpeedBoost() {
        slowPaddleTimer = 5000;
    }

    private void startFlash() {
        flashTimer = 2200;
    }

    private void startStun() {
        stunTimer = 2000;
    }

    private void startMagnet() {
        magnetTimer = 15000;
    }

    /**
     * Also frees a ball resting on the paddle so homing can move it; retargetPending makes the
     * next tickHoming choose a target.
     */
    private void startHoming() {
        homingTimer = 5000;
        retargetPending = true;

        if (ballAttached) {
            ballAttached = false;
        }
    }

    private void startShield() {
        shieldTimer = 8000;
    }

    /**
     * Turns every cell of types 0, 1, 2 and 4 into type 3 for 12 s and keeps the old types in
     * grace. A repeat while it runs only restarts the 12 s and keeps the first snapshot. Freeze is
     * undone first because both effects share grace.
     */
    private void startPhase() {
        if (phaseTimer <= 0) {
            phaseTimer = 12000;

            if (freezeTimer > 0) {
                restoreFreeze();
            }

            int layerNum = mgr.getActiveCount();
            grace = new int[layerNum][];
            boolean ison = true;

            for (int layer = 0; layer < layerNum; layer++) {
                int[] tiles = mgr.getCellTypes(layer);
                grace[layer] = new int[tiles.length];

                for (int j = 0; j < tiles.length; j++) {
                    grace[layer][j] = tiles[j];

                    if (tiles[j] == 4 || tiles[j] == 2 || tiles[j] == 1 || tiles[j] == 0) {
                        ison = false;
                        tiles[j] = 3;
                    }
                }
            }

            // nothing left to make passable
            if (ison) {
                // For example, a level whose remaining cells are only of types 3 and 5 converts
                // nothing, so the effect ends at once.
                phaseTimer = 0;
                restorePhase();
            }

        } else {
            phaseTimer = 12000;
        }
    }

    /**
     * Counts down in slowed time; restorePhase runs on the tick that reaches zero.
     */
    private void tickPhase(int ms) {
        if (phaseTimer > 0) {
            phaseTimer -= ms;
            if (phaseTimer <= 0) {
                restorePhase();
            }
        }
    }

    /**
     * Puts back only cells whose snapshot type was 0, 1, 2 or 4 and that are not -1 now, so cells
     * that became -1 during the phase stay -1. Relies on grace holding one entry per cell from
     * startPhase.
     */
    private void restorePhase() {
        phaseTimer = 0;
        int layerNum = mgr.getActiveCount();
        for (int layer = 0; layer < layerNum; layer++) {
            int[] tiles = mgr.getCellTypes(layer);
            for (int i = 0; i < tiles.length; i++) {
                if ((grace[layer][i] == 4
                        || grace[layer][i] == 2
                        || grace[layer][i] == 1
                        || grace[layer][i] == 0)
                        && tiles[i] != -1) {
                    tiles[i] = grace[layer][i];
                }
            }
        }
    }

    /**
     * Turns every cell of types 0, 1, 2, 3 and 5 into type 4 for 10 s and keeps the old types in
     * grace; a repeat while it runs only restarts the 10 s. Phase is undone first because it
     * shares grace.
     */
    private void startFreeze() {
        if (freezeTimer <= 0) {
            freezeTimer = 10000;

            if (phaseTimer > 0) {
                restorePhase();
            }

            int layerNum = mgr.getActiveCount();
            grace = new int[layerNum][];

            for (int layer = 0; layer < layerNum; layer++) {
                int[] tiles = mgr.getCellTypes(layer);
                grace[layer] = new int[tiles.length];

                for (int j = 0; j < tiles.length; j++) {
                    grace[layer][j] = tiles[j];
                    if (tiles[j] == 3 || tiles[j] == 2 || tiles[j] == 1 || tiles[j] == 0 || tiles[j] == 5) {
                        tiles[j] = 4;
                    }
                }
            }
        } else {
            freezeTimer = 10000;
        }
    }

    private void tickFreeze(int ms) {
        if (freezeTimer > 0) {
            freezeTimer -= ms;
            if (freezeTimer <= 0) {
                restoreFreeze();
            }
        }
    }

    /**
     * Puts back cells whose snapshot type was 0, 1, 2, 3 or 5, unless they are -1 now.
     */
    private void restoreFreeze() {
        freezeTimer = 0;
        int layerNum = mgr.getActiveCount();
        for (int layer = 0; layer < layerNum; layer++) {
            int[] tiles = mgr.getCellTypes(layer);
            for (int i = 0; i < tiles.length; i++) {
                if ((grace[layer][i] == 3
                        || grace[layer][i] == 2
                        || grace[layer][i] == 1
                        || grace[layer][i] == 0
                        || grace[layer][i] == 5) && tiles[i] != -1) {
                    tiles[i] = grace[layer][i];
                }
            }
        }
    }

    /**
     * Sets homingTarget to the nearest cell of types 0 to 3, by squared pixel distance from the
     * ball to the cell's grid corner (column times cell width, row times cell height). The
     * starting limit is the squared distance to the point (-1000, -1000): a ball at (100, 50)
     * starts with 1100² + 1050² = 2312500, and a cell at (300, 0), at 42500, beats it.
     */
    private void aimAtTarget() {
        homingTarget.set(0, 0);
        int u = FixedPoint.fixedToInt(star.pos.x);
        int v = FixedPoint.fixedToInt(star.pos.y);
        int dis = (u + 1000) * (u + 1000) + (v + 1000) * (v + 1000);
        int layerNum = mgr.getActiveCount();
        boolean ison = false;

        for (int layer = 0; layer < layerNum; layer++) {
            int[] tiles = mgr.getCellTypes(layer);
            int[][] locs = mgr.getTileGrid(layer);
            int typ = mgr.getLayerId(layer);
            int w = mgr.getCellWidth(typ);
            int h = mgr.getCellHeight(typ);

            for (int j = 0; j < tiles.length; j++) {
                if (tiles[j] == 3 || tiles[j] == 2 || tiles[j] == 1 || tiles[j] == 0) {
                    int x = locs[j][0] * w;
                    int y = locs[j][1] * h;

                    int sqd = (u - x) * (u - x) + (v - y) * (v - y);
                    if (sqd < dis) {
                        homingTarget.set(FixedPoint.intToFixed(x), FixedPoint.intToFixed(y));
                        dis = sqd;
                        ison = true;
                    }
                }
            }
        }

        // no target left
        if (!ison) {
            // tickHoming, which calls this, sees homingTimer at 0 in the same tick and
            // renormalises the ball speed.
            homingTimer = 0;
        }
    }

    private void tickBoost(int ms) {
        if (invincibilityTimer > 0) {
            invincibilityTimer -= ms;
        }
    }

    private void tickMagnet(int ms) {
        if (magnetTimer > 0) {
            magnetTimer -= ms;
        }
    }

    /**
     * Counts down in slowed time; when it ends, the ball's speed is set to 256, or 403 during
     * frenzy, keeping its direction.
     */
    private void tickHoming(int ms) {
        if (homingTimer > 0) {
            homingTimer -= ms;
            if (retargetPending) {
                retargetPending = false;
                aimAtTarget();
            }
            if (homingTimer <= 0) {
                star.velocity.normalize();
                star.velocity.scale(FixedPoint.intToFixed(frenzyTimer > 0 ? 403 : 256));
            }
        }
    }

    /**
     * When it expires, every live ball is set back to speed 256 and keeps its direction.
     */
    private void tickFrenzy(int ms) {
        if (frenzyTimer > 0) {
            frenzyTimer -= ms;
            if (frenzyTimer <= 0) {
                star.velocity.normalize();
                star.velocity.scale(FixedPoint.intToFixed(256));
                for (int i = 0; i < extraBallAlive.length; i++) {
                    if (extraBallAlive[i]) {
                        extraBalls[i].velocity.normalize();
                        extraBalls[i].velocity.scale(FixedPoint.intToFixed(256));
                    }
                }
            }
        }
    }

    private void tickSpeed(int ms) {
        if (slowPaddleTimer > 0) {
            slowPaddleTimer -= ms;
        }
    }

    private void tickFlash(int ms) {
        if (flashTimer > 0) {
            flashTimer -= ms;
        }
    }

    private void tickEmpty(int ms) {
    }

    private void tickStun(int ms) {
        if (stunTimer > 0) {
            stunTimer -= ms;
        }
    }

    private void tickShield(int ms) {
        if (shieldTimer > 0) {
            shieldTimer -= ms;
        }
    }

    private void tickAimDots(int ms) {
        if (aimDotsTimer > 0) {
            aimDotsTimer -= ms;
        }
    }

    // dotted line showing where the ball bounces off the paddle
    private void drawAimDots(Graphics g, int gfx_x, int gfx_y) {
        // Draws ten trail dots from the point where the falling ball will meet the paddle top,
        // along the bounce direction. deltay is the gap from the ball's bottom to the paddle's
        // top, ty the time to cover it at the vertical speed, and deltax the sideways drift in
        // that time; nothing is drawn unless the ball moves downward and lands within the paddle
        // width.
        if (star.velocity.y > 0) {
            int u = FixedPoint.fixedToInt(star.pos.x);
            int v = FixedPoint.fixedToInt(star.pos.y);
            int deltay = player.pos.y - (player.size.y >> 1) - (star.pos.y + star.radius);
            int ty = FixedPoint.fixedDivide(deltay, star.velocity.y);
            int deltax = FixedPoint.fixedMultiply(star.velocity.x, ty);
            if (star.pos.x + deltax > player.pos.x - (player.size.x >> 1) && star.pos.x + deltax < player.pos.x + (player.size.x >> 1)) {
                int w = mgr.getCellWidth(0);

                // The angle grows with the landing point's distance from the paddle centre: 0 at
                // the centre and player.radius at an edge, with the sign giving the side. The dots
                // are spaced one cell width apart along that direction.
                int angle = FixedPoint.fixedToInt(FixedPoint.fixedMultiply(FixedPoint.fixedDivide(player.pos.x - (star.pos.x + deltax), player.size.x >> 1), player.radius));
                int s = -ImageCache.sinFixed(angle << 8);
                int t = -ImageCache.cosFixed(angle << 8);

                s = FixedPoint.fixedMultiply(s, FixedPoint.intToFixed(w));
                t = FixedPoint.fixedMultiply(t, FixedPoint.intToFixed(w));
                s = FixedPoint.fixedToInt(s);
                t = FixedPoint.fixedToInt(t);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 10; i++) {
                    trail.draw(g, u + FixedPoint.fixedToInt(deltax) - gfx_x + s * i, v + FixedPoint.fixedToInt(deltay) - gfx_y + t * i);
                }
            }
        }
    }

    private void startEffect() {
        effectTimer = 3000;
    }

    private void drawEffectIcon(Graphics g, int x, int y) {
        if (effectTimer > 0) {
            effect.draw(g, x, y + 0);
        }
    }

    /**
     * Advances action 1. In the second half of each 160 ms slice every update calls
     * room.chooseTarget, for example effectTicks 90 gives 90 % 160 = 90 > 80, and every 200 ms
     * room.updateTarget or special.clickAt runs. Independently of the timer, when
     * room.checkIdleReset reports true, a kind 1 pickup starts falling at 154 units per second
     * from the paddle's x at the view top, except in type 7 levels or the outro.
     */
    private void updateEffect(int ms) {
        if (effectTimer > 0) {
            effectTimer -= ms;
            effect.update(ms);

            effectTicks += ms;

            if (sceneId == 0 && effectTicks % 160 > 80) {
                room.chooseTarget(player);
            }

            if (effectTicks > 200) {
                effectTicks = 0;
                if (sceneId == 0) {
                    room.updateTarget();
                } else if (sceneId == 1) {
                    special.clickAt(player);
                }
            }
        }

        if (!levelOutro && room.checkIdleReset() && levelAreaColor != 7) {
            addSlot(1, player.pos.x, cameraY, 0, FixedPoint.intToFixed(154));
        }
    }

    /**
     * Runs room.applyActionAt for the main ball and each live extra ball, with mode 2 while
     * invincible and 0 otherwise, and returns the result for the last ball handled. With the
     * shield on, room.reachedGoal is cleared first, and forceLoss is set if any ball sets it
     * again.
     */
    private boolean updateActors(int ms) {
        boolean bool = false;

        if (shieldTimer > 0) {
            room.reachedGoal = false;
        }

        Body enemy = star;
        int ctr = 0;
        boolean ison = true;
        // Index 0 of this loop handles the main ball (star). After that, extraBalls[ctr - 1] is
        // handled, but only if its alive flag was read on the previous pass; the last pass handles
        // extraBalls[9] and fetches nothing.
        do {
            if (ison) {
                if (invincibilityTimer > 0) {
                    bool = room.applyActionAt(enemy, 2);
                } else {
                    bool = room.applyActionAt(enemy, 0);
                }

                if (shieldTimer > 0 && room.reachedGoal) {
                    forceLoss = true;
                }
            }
            if (ctr < extraBallAlive.length) {
                enemy = extraBalls[ctr];
                ison = extraBallAlive[ctr];
            }
            ctr++;
        } while (ctr <= extraBallAlive.length);

        return bool;
    }

    /**
     * Per-update ball work outside physics: in scene 0, field elements and switches for every live
     * ball, pickup collection for balls holding none, and on a fire press the launch of all held
     * pickups at speed 256 (403 in frenzy); then the blast. One fire press can both launch pickups
     * and set off the blast, because keysPressed keeps the 0x10 bit until update ends.
     */
    private void updateHeroAndEnemies(int ms) {

        if (sceneId == 0) {
            room.updateFieldElements(star, ms);
            room.checkSwitchHit(star);

            for (int i = 0; i < 10; i++) {
                if (extraBallAlive[i]) {
                    room.updateFieldElements(extraBalls[i], ms);
                    room.checkSwitchHit(extraBalls[i]);

                    if (actorZans[i] == -1) {
                        actorZans[i] = room.collectPickup(extraBalls[i]);
                        if (actorZans[i] != -1) {
                            pickupHeld = true;
                        }
                    }
                }
            }

            if (itemIndex == -1) {
                itemIndex = room.collectPickup(star);
                if (itemIndex != -1) {
                    pickupHeld = true;
                }
            }

        } else if (sceneId == 1) {

        }

        if (pickupHeld) {
            room.resetIdleTicks();
            if ((keysPressed & 0x10) != 0 || tapFire) {
                if (sceneId == 0) {
                    if (itemIndex > -1) {
                        room.launchPickup(star, itemIndex);
                        star.velocity.normalize();
                        if (frenzyTimer > 0) {
                            star.velocity.scale(FixedPoint.intToFixed(403));
                        } else {
                            star.velocity.scale(FixedPoint.intToFixed(256));
                        }
                        tapFire = false;
                    }

                    for (int i = 0; i < 10; i++) {
                        if (extraBallAlive[i] && actorZans[i] > -1) {
                            room.launchPickup(extraBalls[i], actorZans[i]);
                            extraBalls[i].velocity.normalize();
                            if (frenzyTimer > 0) {
                                extraBalls[i].velocity.scale(FixedPoint.intToFixed(403));
                            } else {
                                extraBalls[i].velocity.scale(FixedPoint.intToFixed(256));
                            }
                            tapFire = false;
                        }
                    }
                }

                // The holds are cleared on any fire press, also in scene 1, where nothing is
                // launched.
                itemIndex = -1;
                pickupHeld = false;
                for (int i = 0; i < 10; i++) {
                    actorZans[i] = -1;
                }
            }
        }

        // blast power-up fired on demand
        if (powerActive[0] && !ballAttached && ((keysPressed & 0x10) != 0 || tapFire)) {
            // applyActionAt runs once with blastBody, a circle of five cell widths around the
            // ball, through room with mode 1 or through special.hitTest, and powerActive[0] is
            // consumed.
            addEffect(1, star.pos.x, star.pos.y, 0, 0);
            blastBody.setupCircle(star.pos.x, star.pos.y, 0, 0, FixedPoint.intToFixed(mgr.getCellWidth(0) * 5));
            if (sceneId == 0) {
                room.applyActionAt(blastBody, 1);
            } else if (sceneId == 1) {
                special.hitTest(blastBody);
            }
            powerActive[0] = false;
            tapFire = false;
        }
    }

    /**
     * One frame of the game. Returns 0 to keep running, 1 to leave (soft key 9 or a menu choice),
     * 2 to move on, 3 after primary-mode completion, or the world's result in state 112. Time
     * builds up in frameDelta until it reaches at least 16 ms and is capped at 333 ms; for
     * example, frames of 6, 6 and 6 ms are handled as one 18 ms update.
     */
    public int update(int dt) {
        int elapsed = GameApp.getInstance().lastFrameTime();
        readyToPaint = false;

        if (rebuildSoftKeys) {
            navigateNext();
            rebuildSoftKeys = false;
        }

        // Soft key 9 returns 1 before any frame time is taken.
        if (lastKey == 9 && GameCanvas.state == 111) {
            return 1;
        }

        frameDelta += elapsed;
        if (frameDelta < 16) {
            readyToPaint = true;
            return 0;
        }
        int ms = frameDelta;
        if (ms > 333) {
            ms = 333;
        }
        frameDelta = 0;

        if (GameCanvas.state == 111) {

            // While the cheat menu has a selection, the game stands still.
            if (cheatMode && buttonState >= 0) {
                readyToPaint = true;
                return 0;
            }

            if (finalOutro || nest || msgMode || hintShown) {
                GameApp.requestTimeReset();
            }

            boolean shown = false;

            if (ballAttached) {
                room.resetIdleTicks();
            }

            // After tutorialDelay, each matching hint is offered in turn; shown keeps the result
            // of the last showHint call.
            if (tutorialDelay > 0) {
                tutorialDelay -= ms;
                if (tutorialDelay <= 0) {
                    if (sceneId == 0) {
                        if (level.secondaryMode) {
                            shown = game.showHint(12);
                        } else if (levelAreaColor == 7) {
                            shown = game.showHint(6);
                        } else {
                            shown = game.showHint(0);
                        }
                        if (mgr.getSpriteDefs().length > 0) {
                            if (level.secondaryMode) {
                                shown = game.showHint(13);
                            } else {
                                shown = game.showHint(1);
                            }
                        }
                        if (mgr.getSpawnPoints().length > 0) {
                            if (level.secondaryMode) {
                                shown = game.showHint(15);
                            } else {
                                shown = game.showHint(3);
                            }
                        }
                        if (mgr.getTileSets().length > 0 || mgr.getPaletteSets().length > 0) {
                            if (level.secondaryMode) {
                                shown = game.showHint(14);
                            } else {
                                shown = game.showHint(2);
                            }
                        }
                    }
                    if (sceneId == 1) {
                        if (level.secondaryMode) {
                            shown = game.showHint(16);
                        } else {
                            shown = game.showHint(5);
                        }
                    }
                }
            }
            if (!level.secondaryMode && levelAreaColor != 3 && levelAreaColor != 7 && levelAreaColor != 4) {
                // The retreat hint shows when room.liveCount first falls to retreatThreshold or
                // below, and then blinks the progress bar for 2 s.
                if (lastLiveCount > room.retreatThreshold && room.liveCount <= room.retreatThreshold) {
                    shown = game.showHint(4);
                    backMsgTimer = 2000;
                }
                // lastLiveCount is updated every update, so the hint fires only on the crossing;
                // for example, threshold 5 with counts 6 then 5 shows it once.
                lastLiveCount = room.liveCount;
                backMsgTimer -= ms;
            }

            hintShown = shown;
            // A hint stops the paddle and drops the held keys.
            if (shown) {
                player.velocity.x = 0;
                clearInput();
            }

            // ms is the real frame time; realUpdateDelta is the slowed copy for timers and
            // physics.
            int realUpdateDelta = ms;
            if (!levelOutro) {
                if (sceneId == 0) {
                    // The level ends when the room reports it finished, or when BattleField's draw
                    // count runs out outside a freeze; that count is then reset.
                    levelOutro = room.isLevelFinished();
                    if (BattleField.getDrawCount() <= 0 && freezeTimer <= 0) {
                        levelOutro = true;
                        BattleField.resetDrawCount();
                    }
                } else if (sceneId == 1) {
                    levelOutro = special.isDone();
                }

                // slow motion
                if (slowMotionTimer > 0) {
                    // Slow motion divides the time fed to timers and physics by four. slowMotionTimer
                    // itself still counts down in real milliseconds.
                    realUpdateDelta /= 4;
                    slowMotionTimer -= ms;
                }

                paddleHitTimer -= realUpdateDelta;

                // Touch steering: the direction comes from a forced slide or from the side targetX
                // lies on. The speed cap is base * 352 / 240: 325 gives 476, 150 (action 14) gives
                // 220 and 1000 (slide) gives 1466. Acceleration is cap * ms / 7 per update, so
                // with ms 20 it reaches the cap at once. Reversing zeroes the velocity first.
                if (touchSteer && stunTimer <= 0) {
                    int oglux = 0;
                    if (turnLeftState != 0) {
                        oglux = turnLeftState;
                    } else if (targetX - FixedPoint.fixedToInt(player.pos.x) < 0) {
                        oglux = -1;
                    } else if (targetX - FixedPoint.fixedToInt(player.pos.x) > 0) {
                        oglux = 1;
                    }

                    int oglx = FixedPoint.fixedToInt(cameraX) - touchOriginX;

                    int difx = touchX - lastTouchX;
                    lastTouchX = touchX;
                    // Without a slide, targetX follows touchX; during a slide it moves with the
                    // paddle instead.
                    if (turnLeftState == 0) {
                        targetX = FixedPoint.fixedToInt(cameraX) + touchX;
                    }

                    int rawaccel = (turnLeftState != -1 && turnLeftState != 1 ? slowPaddleTimer > 0 ? 150 : 325 : 1000) * 352 / 240;
                    int accel = FixedPoint.fixedDivide(FixedPoint.intToFixed(rawaccel * ms), FixedPoint.intToFixed(7));
                    if (player.velocity.x > 0 && oglux == -1 || player.velocity.x < 0 && oglux == 1) {
                        player.velocity.x = 0;
                    }
                    player.velocity.x += oglux * accel;
                    if (oglux == -1 && player.velocity.x < -FixedPoint.intToFixed(rawaccel)) {
                        player.velocity.x = -FixedPoint.intToFixed(rawaccel);
                    } else if (oglux == 1 && player.velocity.x > FixedPoint.intToFixed(rawaccel)) {
                        player.velocity.x = FixedPoint.intToFixed(rawaccel);
                    }

                    // rawdelta is the fixed-point distance the paddle would move this update at
                    // its current velocity.
                    int rawdelta = player.velocity.x * ms / 1000;
                    if (turnLeftState != 0) {
                        targetX += FixedPoint.fixedToInt(rawdelta);
                    }

                    // stop exactly on the touch target
                    if (turnLeftState == 0 && (oglux == -1 && player.pos.x + rawdelta < FixedPoint.intToFixed(targetX) || oglux == 1 && player.pos.x + rawdelta > FixedPoint.intToFixed(targetX))) {
                        int direction = 0;
                        player.velocity.x = 0;
                        player.pos.x = FixedPoint.intToFixed(targetX);
                    }

                } else if (!touchSteer) {
                    // Key steering uses the same cap and acceleration: bit 0x01 or a left slide
                    // accelerates left, and bit 0x02 or a right slide accelerates right.
                    if ((keysHeld & 0x01) != 0 && stunTimer <= 0 || turnLeftState == -1) {
                        int rawaccel = (turnLeftState == -1 ? 1000 : slowPaddleTimer > 0 ? 150 : 325) * 352 / 240;
                        if (player.velocity.x > 0) {
                            player.velocity.x = 0;
                        }
                        player.velocity.x -= FixedPoint.fixedDivide(FixedPoint.intToFixed(rawaccel * ms), FixedPoint.intToFixed(7));
                        if (player.velocity.x < -FixedPoint.intToFixed(rawaccel)) {
                            player.velocity.x = -FixedPoint.intToFixed(rawaccel);
                        }
                    } else if ((keysHeld & 0x02) != 0 && stunTimer <= 0 || turnLeftState == 1) {
                        int rawaccel = (turnLeftState == 1 ? 1000 : slowPaddleTimer > 0 ? 150 : 325) * 352 / 240;
                        if (player.velocity.x < 0) {
                            player.velocity.x = 0;
                        }
                        player.velocity.x += FixedPoint.fixedDivide(FixedPoint.intToFixed(rawaccel * ms), FixedPoint.intToFixed(7));
                        if (player.velocity.x > FixedPoint.intToFixed(rawaccel)) {
                            player.velocity.x = FixedPoint.intToFixed(rawaccel);
                        }

                    } else {
                        // decelerate when no direction is held
                        int airSpeed = slowPaddleTimer > 0 ? 150 : 325;
                        // Without input, the speed drops by base * ms / 10 per update; for
                        // example, 325 * 20 / 10 = 650, which stops a paddle moving at 476 within
                        // one 20 ms update.
                        if (player.velocity.x < 0) {
                            player.velocity.x += FixedPoint.fixedDivide(FixedPoint.intToFixed(airSpeed * ms), FixedPoint.intToFixed(10));
                            if (player.velocity.x > 0) {
                                player.velocity.x = 0;
                            }
                        }

                        if (player.velocity.x > 0) {
                            player.velocity.x -= FixedPoint.fixedDivide(FixedPoint.intToFixed(airSpeed * ms), FixedPoint.intToFixed(10));
                            if (player.velocity.x < 0) {
                                player.velocity.x = 0;
                            }
                        }
                    }
                }

                // A size-change animation plays instead of the paddle animation and is rewound
                // when it is done.
                if (armShake > -1) {
                    numbers[armShake].update(ms);
                    if (numbers[armShake].isFinished()) {
                        numbers[armShake].setTime(0);
                        armShake = -1;
                    }
                } else if (!level.tutorialMode) {
                    anm_walk[idleTimer][paddleSize + (paddleHitTimer > 0 ? 5 : 0)].update(ms);
                } else {
                    anm_walk[idleTimer][paddleSize + (paddleHitTimer > 0 ? 5 : 0)].update(ms);
                }

                if (turnLeftState == -1 || turnLeftState == 1) {
                    // The slide leaves a kind 2 particle on every update, since updates are at
                    // least 16 ms apart.
                    arrowBlink += ms;
                    if (arrowBlink > 5) {
                        arrowBlink = 0;
                        addEffect(2, player.pos.x, player.pos.y, 0, 0);
                    }
                }

                // launch the ball from the paddle
                if (((keysPressed & 0x10) != 0 || tapFire) && ballAttached) {
                    ballAttached = false;
                    // tilt shifts the angle linearly by up to 7680 units at ±300; for example,
                    // tilt 150 adds 3840. The speed is 175 * 352 / 240.
                    int angle = 49152 + 7680 * tilt / 300;
                    star.velocity.x = ImageCache.cosFixed(angle) * 175 * 352 / 240;
                    star.velocity.y = ImageCache.sinFixed(angle) * 175 * 352 / 240;
                }

                tickEmpty(realUpdateDelta);
                updateEffect(realUpdateDelta);
                tickBoost(realUpdateDelta);
                tickFrenzy(realUpdateDelta);
                tickSpeed(realUpdateDelta);
                tickFlash(realUpdateDelta);
                tickStun(realUpdateDelta);
                tickPhase(realUpdateDelta);
                tickFreeze(realUpdateDelta);
                tickMagnet(realUpdateDelta);
                tickHoming(realUpdateDelta);
                tickShield(realUpdateDelta);
                tickAimDots(realUpdateDelta);

                stepTime += realUpdateDelta;

                // fixed 13 ms physics steps
                if (!dead) {
                    boolean bool = false;
                    // Steps while more than 13 ms remain; for example, 30 ms gives two steps and
                    // keeps 4 for the next update and for paint's interpolation. Each step handles
                    // room hits, ball movement and the paddle bounce (which starts the hit
                    // animation only when the ball is free), extra balls, homing and magnet, then
                    // the loss check, which stops the loop.
                    while (stepTime > 13) {
                        if (sceneId == 0 && updateActors(13)) {
                            bool = true;
                        }
                        star.advance(13);
                        if (star.resolveCollision(player) && !ballAttached) {
                            paddleHitTimer = 50;
                        }
                        for (int i = 0; i < 10; i++) {
                            if (extraBallAlive[i]) {
                                extraBalls[i].advance(13);
                                // checkBounds result 4 removes an extra ball; the same result
                                // loses the main ball in checkBallLost.
                                if (extraBalls[i].checkBounds(0, 0, levelAreaWidth, levelAreaHeightCur) == 4) {
                                    extraBallAlive[i] = false;
                                    extraBalls[i].resetScratch();
                                }
                                if (extraBalls[i].resolveCollision(player)) {
                                    paddleHitTimer = 50;
                                }
                            }
                        }

                        applyHoming(13);
                        applyMagnet(13);
                        if (checkBallLost(ms)) {
                            break;
                        }

                        // A step whose room hit returned true asks for a new homing target.
                        if (homingTimer > 0 && bool) {
                            retargetPending = true;
                        }
                        stepTime -= 13;
                    }
                }

                // After the ring animation the tiles are restored. A type 7 level just ends;
                // otherwise a life is used, and when decrementAndCheck reports the end and
                // noGameOver is off, the outro starts with outcome 0 in secondary mode, 2 when the
                // saved tile entry is 2, and 5 otherwise.
                if (dead) {
                    obj_ring.update(ms);
                    if (obj_ring.isFinished()) {
                        if (phaseTimer > 0) {
                            restorePhase();
                        }
                        if (freezeTimer > 0) {
                            restoreFreeze();
                        }
                        if (levelAreaColor == 7) {
                            levelOutro = true;
                        } else if (level.decrementAndCheck() && !noGameOver) {
                            levelOutro = true;
                            finalOutro = true;
                            flashTimer = 0;
                            outroTimer = 8000;

                            if (level.secondaryMode) {
                                outcome = 0;
                                System.out.println("Gameover");
                                navigateNext();
                            } else if (level.tiles[level.savedRow][level.savedCol][0] == 2) {
                                outcome = 2;
                            } else {
                                outcome = 5;
                            }
                            navigateNext();
                        } else {
                            resetLevel();
                        }
                        dead = false;
                    }
                }

                // The paddle moves by real time, not slowed time.
                player.advance(ms);

                // keep the paddle inside the level
                int parity = 0;
                // With the ball attached, the paddle centre keeps a quarter of the paddle width
                // from each wall; otherwise it may reach the wall. Hitting a wall ends a slide
                // toward it and resets targetX from touchX.
                if (ballAttached) {
                    parity = player.size.x / 4;
                }
                if (player.pos.x < parity) {
                    player.pos.x = parity;
                    if (turnLeftState == -1) {
                        turnLeftState = 0;
                        player.velocity.x = 0;
                        targetX = FixedPoint.fixedToInt(cameraX) + touchX;
                    }
                } else if (player.pos.x > levelAreaWidth - parity) {
                    player.pos.x = levelAreaWidth - parity;
                    if (turnLeftState == 1) {
                        turnLeftState = 0;
                        player.velocity.x = 0;
                        targetX = FixedPoint.fixedToInt(cameraX) + touchX;
                    }
                }
                // launch angle follows paddle movement while the ball rests on it
                if (ballAttached) {
                    // Moving left pushes tilt toward -300 by the frame's ms and moving right
                    // toward 300, with a reversal starting from 0; standing still lets it decay to
                    // 0. For example, three 20 ms updates moving right give tilt 60.
                    if (player.velocity.x < 0 && player.pos.x > player.size.x >> 1) {
                        if (tilt > 0) {
                            tilt = 0;
                        }
                        tilt = Math.max(-300, tilt - ms);
                    } else if (player.velocity.x > 0 && player.pos.x < levelAreaWidth - (player.size.x >> 1)) {
                        if (tilt < 0) {
                            tilt = 0;
                        }
                        tilt = Math.min(300, tilt + ms);
                    } else if (tilt < 0) {
                        tilt += ms;
                        if (tilt > 0) {
                            tilt = 0;
                        }
                    } else if (tilt > 0) {
                        tilt -= ms;
                        if (tilt < 0) {
                            tilt = 0;
                        }
                    }

                    star.pos.x = player.pos.x;
                }

                if (levelOutro) {
                    // Each outro update drops falling pickups and ends all power-ups.
                    for (int i = 0; i < 5; i++) {
                        actorAlive[i] = false;
                        actorLet[i] = false;
                    }
                    clearTimers();
                }

            } else if (finalOutro) {
                // For outcomes 3 and 4 a key press moves on. For the other outcomes the screen
                // waits for outroTimer, which handleKey can set to zero to skip it.
                if (outcome != 3 && outcome != 4) {
                    // Outcomes 2 and 5 restart the level before returning 2.
                    outroTimer -= ms;
                    if (outroTimer <= 0) {
                        if (outcome == 2 || outcome == 5) {
                            level.restartLevel();
                        }
                        return 2;
                    }
                } else if (lastKey == 1 || (keysPressed & 0x10) != 0) {
                    // After level.advance, outcome 3 in primary mode returns 3 and the rest return
                    // 2.
                    level.advance();
                    if (!level.secondaryMode && outcome == 3) {
                        return 3;
                    }
                    return 2;
                }
            } else if (nest) {
                // Results phase: the 2000 ms score count, then in primary mode a 1000 ms meter
                // fill that soft key 14 or fire cuts short, then a wait for key 38 (levelMenu) or
                // for key 1 or fire (continue).
                for (int i = 0; i < menuLbl.length; i++) {
                    menuLbl[i].update(ms);
                }

                if (!msgMode) {
                    if (rewardTimer > 0) {
                        rewardTimer -= ms;
                        if (rewardTimer <= 0) {
                            rewardTimer = 0;
                            navigateNext();
                        }
                    } else if (!level.secondaryMode && barProgress < 1000) {
                        barProgress += ms;

                        if (lastKey == 14 || (keysPressed & 0x10) != 0) {
                            barProgress = 1000;
                        }

                        if (barProgress >= 1000) {
                            barProgress = 1000;
                            navigateNext();
                        }
                    } else if (lastKey == 38) {
                        msgMode = true;
                        navigateNext();
                    } else if (lastKey == 1 || (keysPressed & 0x10) != 0) {
                        // Continuing adds the score and advances directly, except on the last
                        // secondary stage or on a primary bonus screen outside tutorial mode;
                        // those go to a final outro with outcome 3 for the last stage or
                        // levelIndex 3, and 4 otherwise.
                        level.addToTotalScore(score);
                        if ((!level.secondaryMode || level.stageIndex != GameConstants.rules.length - 1)
                                && (level.secondaryMode || !level.onBonusScreen || level.tutorialMode)) {
                            level.advance();
                            return 2;
                        }
                        levelOutro = true;
                        finalOutro = true;
                        nest = false;
                        if (!level.secondaryMode && level.onBonusScreen && !level.tutorialMode) {
                            if (level.levelIndex == 3) {
                                outcome = 3;
                            } else {
                                outcome = 4;
                            }
                        } else {
                            outcome = 3;
                        }
                        navigateNext();
                    }
                } else {
                    // With levelMenu open, a row whose first entry is 0 ends the menu: a second
                    // entry of 1 adds the score and advances, and any other value returns 1.
                    int[] row = levelMenu.getRow(ms);

                    if (row != null && row[0] == 0) {
                        if (row[1] == 1) {
                            level.addToTotalScore(score);
                            level.advance();
                            return 2;
                        }
                        return 1;
                    }
                }
            } else {
                // short pause before the results appear
                finishDelay += ms;
                // After 1000 ms the results start; a zero score skips the count and fills the
                // meter at once.
                if (finishDelay > 1000) {
                    nest = true;
                    if (level.secondaryMode) {
                        totalLevelScores += score;
                        System.out.println("totalLevelScores :: " + totalLevelScores);
                        if (totalLevelScores > bestTotalScore) {
                            bestTotalScore = totalLevelScores;
                            newRecord = true;
                        }
                    }
                    if (score > 0) {
                        rewardTimer = 2000;
                        barProgress = 0;
                    } else {
                        rewardTimer = 0;
                        barProgress = 1000;
                    }
                    navigateNext();
                }
            }

            // room keeps updating during the level outro but not in the final outro. Timed levels
            // lose real ms only while the ball is free and not lost; at zero, a type 4 level goes
            // to outcome 1, while a type 7 level ends normally into the results.
            if (sceneId == 0) {
                if (!finalOutro) {
                    room.update(ms);
                }
                if (!levelOutro) {
                    updateHeroAndEnemies(realUpdateDelta);
                    if (!ballAttached && !dead && (levelAreaColor == 4 || levelAreaColor == 7)) {
                        levelTime -= ms;
                        if (levelTime < 0) {
                            levelOutro = true;
                            clearTimers();
                            if (levelAreaColor != 7) {
                                finalOutro = true;
                                outroTimer = 8000;
                                outcome = 1;
                                navigateNext();
                            }
                        }
                    }
                }
            } else if (sceneId == 1 && !levelOutro) {
                // Scene 1 hit-tests every live ball on the board each update and then runs
                // updateHeroAndEnemies with real time, unlike scene 0.
                special.hitTest(star);
                for (int i = 0; i < extraBallAlive.length; i++) {
                    if (extraBallAlive[i]) {
                        special.hitTest(extraBalls[i]);
                    }
                }
                special.tick(realUpdateDelta);
                updateHeroAndEnemies(ms);
            }

            anm_idle[0].update(ms);
            anm_idle[1].update(ms);
            anm_idle[2].update(ms);

            obj_halo.update(ms);

            if (introTimer < 600) {
                introTimer += ms;
            }

            // Once msg expires, a queued lives message takes its place.
            if (msg != null) {
                msg_timer -= ms;
                if (msg_timer < 0) {
                    msg = null;
                    if (livesMessagePending) {
                        showMessage(livesMessage);
                        livesMessagePending = false;
                    }
                }
            }

            updateCamera(realUpdateDelta);
            updateEffects(realUpdateDelta);

            // Falling pickups move only during play.
            if (!levelOutro) {
                updateSlots(realUpdateDelta);
            }

            // One-shot input is dropped here: lastKey and the 0x10 bits. The other pressed bits
            // stay until clearInput.
            lastKey = -1;
            keysHeld &= ~0x10;
            keysPressed &= ~0x10;
            readyToPaint = true;

        } else if (GameCanvas.state == 112) {
            int state = world.update(ms);
            if (state != 0) {
                return state;
            }
        }

        return 0;
    }

    /**
     * Called when the screen comes back: input is dropped, the soft keys are rebuilt on the next
     * update, and frame timing restarts.
     */
    public void suspend() {
        clearInput();

        rebuildSoftKeys = true;
        softKeysDirty = true;

        GameApp.getInstance().resetTiming();
        if (GameCanvas.state == 112) {
            world.resume();
        }
    }

    /**
     * Checks whether the ball was lost.
     *
     * @param _ms Game time in ms.
     * @return Whether the ball was lost.
     */
    public boolean checkBallLost(int _ms) {
        // Only the main ball leaving through the bottom (checkBounds 4) or forceLoss counts, and
        // never in type 7 levels or while already dead. The first live extra ball then becomes the
        // main ball with its position and velocity, so a life is lost only when no extra ball is
        // left or forceLoss is set.
        boolean bool = false;

        if ((star.checkBounds(0, 0, levelAreaWidth, levelAreaHeightCur) == 4 || forceLoss) && !dead && levelAreaColor != 7) {
            bool = true;
            // an extra ball takes over the lost one
            for (int i = 0; i < 10; i++) {
                if (extraBallAlive[i] && bool) {
                    star.resetScratch();
                    star.setupCircle(extraBalls[i].pos.x, extraBalls[i].pos.y, extraBalls[i].velocity.x, extraBalls[i].velocity.y, extraBalls[i].radius);
                    extraBallAlive[i] = false;
                    bool = false;
                }
            }
            if (forceLoss) {
                bool = true;
            }
            if (bool) {
                dead = true;
                obj_ring.setTime(0);
                // On the last life, the lives text changes to 0 straight away.
                if (level.getCounter() == 1 && levelAreaColor != 7) {
                    livesMessage = Resources.format(livesFormat, new String[]{"0"});
                    showMessage(livesMessage);
                }
            }
        }

        return bool;
    }

    /**
     * Steers every ball with magnetSeeker on each 13 ms step, passing the ball's current speed.
     */
    public void applyMagnet(int _ms) {
        if (magnetTimer > 0) {
            Vec2 attempt = magnetSeeker.steer(star.pos, star.velocity, star.velocity.length(), _ms);
            star.velocity.set(attempt.x, attempt.y);

            for (int i = 0; i < 10; i++) {
                if (extraBallAlive[i]) {
                    attempt = magnetSeeker.steer(extraBalls[i].pos, extraBalls[i].velocity, extraBalls[i].velocity.length(), _ms);
                    extraBalls[i].velocity.set(attempt.x, attempt.y);
                }
            }
        }
    }

    /**
     * Steers the main ball (unless it holds a pickup) and each extra ball holding none with
     * homingSeeker, then caps the speed at 256 (403 in frenzy); a ball left with zero velocity is
     * sent straight down at 256.
     */
    public void applyHoming(int _ms) {
        if (homingTimer > 0) {
            if (itemIndex == -1) {
                int velmag = star.velocity.length();
                Vec2 vec = homingSeeker.steer(star.pos, star.velocity, velmag, _ms);
                star.velocity.set(vec.x, vec.y);
                int newmag = frenzyTimer > 0 ? FixedPoint.intToFixed(403) : FixedPoint.intToFixed(256);

                if (star.velocity.length() > newmag) {
                    star.velocity.normalize();
                    star.velocity.scale(newmag);
                }

                if (star.velocity.x == 0 && star.velocity.y == 0) {
                    star.velocity.y = FixedPoint.intToFixed(256);
                }
            }

            for (int i = 0; i < extraBallAlive.length; i++) {
                if (extraBallAlive[i] && actorZans[i] == -1) {
                    int velmag = extraBalls[i].velocity.length();
                    Vec2 vec = homingSeeker.steer(extraBalls[i].pos, extraBalls[i].velocity, velmag, _ms);
                    extraBalls[i].velocity.set(vec.x, vec.y);
                    int newmag = frenzyTimer > 0 ? FixedPoint.intToFixed(403) : FixedPoint.intToFixed(256);

                    if (extraBalls[i].velocity.length() > newmag) {
                        extraBalls[i].velocity.normalize();
                        extraBalls[i].velocity.scale(newmag);
                    }
                    if (extraBalls[i].velocity.x == 0 && extraBalls[i].velocity.y == 0) {
                        extraBalls[i].velocity.y = FixedPoint.intToFixed(256);
                    }
                }
            }
        }
    }

    /**
     * Draws state 111 in layers: background and HUD, playfield (hidden during results), blast
     * marker, effect icon, aim dots, balls, ring or paddle, flash bands, particles, pickups, the
     * off-screen paddle marker, the outro overlay and the cheat label. Nothing is drawn until
     * update has set readyToPaint.
     */
    public void paint(Graphics g) {
        int screenWidth = Resources.getScreenWidth();
        int screenHeight = Resources.getScreenHeight();
        if (GameCanvas.state == 111) {
            if (!readyToPaint) {
                return;
            }
            drawBackground(g);

            int gfx_x = FixedPoint.fixedToInt(cameraX);
            int gfx_y = FixedPoint.fixedToInt(cameraY);

            if (!nest) {
                if (sceneId == 0) {
                    room.draw(g, cameraX, cameraY);
                } else if (sceneId == 1) {
                    special.paint(g, cameraX, cameraY);
                }
            }

            if (!levelOutro) {
                if (powerActive[0] && !dead) {
                    anm_run[0].draw(g, FixedPoint.fixedToInt(star.pos.x - cameraX), FixedPoint.fixedToInt(star.pos.y - cameraY));
                }

                drawEffectIcon(g, FixedPoint.fixedToInt(player.pos.x - cameraX), FixedPoint.fixedToInt(player.pos.y - cameraY));

                int gfx = 0;
                if (invincibilityTimer > 0) {
                    gfx = 1;
                } else if (shieldTimer > 0) {
                    gfx = 2;
                }

                if (aimDotsTimer > 0) {
                    drawAimDots(g, gfx_x, gfx_y);
                }

                if (!dead && !finalOutro) {
                    // interpolate the ball by the pending step time
                    int offx = FixedPoint.fixedMultiply(FixedPoint.fixedDivide(star.velocity.x, FixedPoint.intToFixed(1000)), FixedPoint.intToFixed(stepTime));
                    // For example, vx 300 units per second with stepTime 10 draws the ball 3 units
                    // ahead; extra balls are drawn at their stepped positions.
                    int offy = FixedPoint.fixedMultiply(FixedPoint.fixedDivide(star.velocity.y, FixedPoint.intToFixed(1000)), FixedPoint.intToFixed(stepTime));

                    anm_idle[gfx].draw(g, FixedPoint.fixedToInt(star.pos.x - cameraX + offx), FixedPoint.fixedToInt(star.pos.y - cameraY + offy));

                    for (int i = 0; i < 10; i++) {
                        if (extraBallAlive[i]) {
                            anm_idle[gfx].draw(g, FixedPoint.fixedToInt(extraBalls[i].pos.x - cameraX), FixedPoint.fixedToInt(extraBalls[i].pos.y - cameraY));
                        }
                    }
                }
            }

            if (dead) {
                obj_ring.draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX), FixedPoint.fixedToInt(player.pos.y - cameraY));
            } else if (!levelOutro) {
                int offx = 0;
                int offy = 0;
                try {
                    if (magnetTimer > 0) {
                        room.markers[6].draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX), FixedPoint.fixedToInt(player.pos.y - cameraY));
                    }
                    if (stunTimer > 0) {
                        obj_halo.draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX), FixedPoint.fixedToInt(player.pos.y - cameraY));
                        // A stunned paddle is drawn at a small random offset each frame.
                        offx = GameLevel.nextPositive(4) - 2;
                        offy = GameLevel.nextPositive(4) - 2;
                    }
                } catch (Exception e) {
                }

                if (armShake > -1) {
                    numbers[armShake].draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX + offx), FixedPoint.fixedToInt(player.pos.y - cameraY + offy));
                } else if (!level.tutorialMode) {
                    anm_walk[idleTimer][paddleSize + (paddleHitTimer > 0 ? 5 : 0)].draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX + offx), FixedPoint.fixedToInt(player.pos.y - cameraY + offy));
                } else {
                    anm_walk[idleTimer][paddleSize + (paddleHitTimer > 0 ? 5 : 0)].draw(g, FixedPoint.fixedToInt(player.pos.x - cameraX + offx), FixedPoint.fixedToInt(player.pos.y - cameraY + offy));
                }
            }

            if (flashTimer > 0) {
                // Nine white bands, h/8 apart and centred on their lines: their height grows over
                // the first 1000 ms, stays full from 1200 down to 1000, and shrinks over the last
                // 1000. For example, h 320 and flashTimer 1700 give 40 * 500 / 1000 = 20 px bands.
                for (int i = 0; i < 9; i++) {
                    int deltaY = screenHeight >> 3;
                    if (flashTimer > 1200) {
                        deltaY = deltaY * -(flashTimer - 2200) / 1000;
                    } else if (flashTimer < 1000) {
                        deltaY = deltaY * flashTimer / 1000;
                    }
                    g.setColor(0xffffff);
                    g.fillRect(0, (screenHeight >> 3) * i - (deltaY >> 1), screenWidth, deltaY);
                }
            }

            drawEffects(g, gfx_x, gfx_y);
            if (!levelOutro) {
                drawSlots(g, gfx_x, gfx_y);

                // paddle below the visible area
                if (FixedPoint.fixedToInt(player.pos.y) - gfx_y > screenHeight) {
                    // A triangle at the screen edge when the paddle is off to one side; otherwise
                    // a size marker at its x.
                    int ax = FixedPoint.fixedToInt(player.pos.x) - gfx_x;
                    int ay = 0;
                    g.setColor(0xffffff);
                    if (ax < 0) {
                        g.fillTriangle(0, screenHeight - 20, 10, screenHeight - 30, 10, screenHeight - 10);
                    } else if (ax > screenWidth) {
                        g.fillTriangle(screenWidth - 0, screenHeight - 20, screenWidth - 10 - 0, screenHeight - 30, screenWidth - 10 - 0, screenHeight - 10);
                    } else if (paddleSize == 0) {
                        elements[0].draw(ax, screenHeight - 10 - ay);
                    } else if (paddleSize == 4) {
                        elements[2].draw(ax, screenHeight - 10 - ay);
                    } else {
                        elements[1].draw(ax, screenHeight - 10 - ay);
                    }
                }
            }
            if (finalOutro) {
                // Outro: the screen is darkened with the overlay tile, then the outcome text is
                // centred in the space above the soft keys, raised two lines in secondary mode or
                // for outcome 3.
                int linesNo = m_ScrecnStr[outcome].length;
                BitmapFont f = outcome != 1 && outcome != 0 ? lfont2 : sfont;
                int faceOffset = f.getLineHeight();

                if (overlayPixels == null) {
                    overlayPixels = new int[patternWidth * patternHeight];
                    int length = overlayPixels.length;
                    while (--length >= 0) {
                        overlayPixels[length] = 1996488704;
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                for (int i = 0; i < screenHeight; i += patternHeight) {
                    for (int j = 0; j < screenWidth; j += patternWidth) {
                        g.drawRGB(overlayPixels, 0, patternWidth, j, i, patternWidth, patternHeight, true);
                    }
                }

                // Parsed as (height - soft-key height - lines * line height) >> 1; for example,
                // (320 - 20 - 4 * 15) / 2 = 120.
                int cur_y = screenHeight - Resources.getSoftKeyHeight() - linesNo * faceOffset >> 1;

                if (level.secondaryMode || outcome == 3) {
                    cur_y -= faceOffset << 1;
                }

                if (cur_y < 0) {
                    cur_y = 0;
                }

                if (!level.secondaryMode) {
                    for (int i = 0; i < linesNo; i++) {
                        f.drawString(g, m_ScrecnStr[outcome][i], screenWidth >> 1, cur_y, Graphics.TOP | Graphics.HCENTER);
                        cur_y += faceOffset + 0;
                    }
                }

                // Primary completion adds the total score, plus the tail of string 4 from index 2
                // near the bottom.
                if (outcome == 3 && !level.secondaryMode) {
                    cur_y += 5;
                    f.drawString(g, str[1], screenWidth >> 1, cur_y, Graphics.TOP | Graphics.HCENTER);
                    int total = level.getTotalScore();
                    int timeY = cur_y + (faceOffset + 5);
                    f.drawString(g, Integer.toString(total), screenWidth >> 1, timeY, Graphics.TOP | Graphics.HCENTER);
                    cur_y = timeY + (faceOffset + 5);

                    String s = Resources.getString(4);
                    f.drawString(g, s.substring(2, s.length()), screenWidth >> 1, screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
                }

                // Secondary mode draws the outcome text followed by the total.
                if (level.secondaryMode) {
                    for (int i = 0; i < linesNo; i++) {
                        f.drawString(g, m_ScrecnStr[outcome][i], screenWidth >> 1, cur_y, Graphics.TOP | Graphics.HCENTER);
                        cur_y += faceOffset + 0;
                    }
                    f.drawString(g, str[1], screenWidth >> 1, cur_y, Graphics.TOP | Graphics.HCENTER);
                    int total = level.getTotalScore();
                    int timeY = cur_y + (faceOffset + 5);
                    f.drawString(g, Integer.toString(total), screenWidth >> 1, timeY, Graphics.TOP | Graphics.HCENTER);

                    String s = Resources.getString(4);
                    f.drawString(g, s.substring(2, s.length()), screenWidth >> 1, screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (cheatMode && buttonState >= 0) {
                lfont.drawString(g, m_msgs[buttonState], 10, 10, Graphics.TOP | Graphics.LEFT);
            }

        } else if (GameCanvas.state == 112) {
            try {
                world.paint(g);
            } catch (Exception e) {
                System.out.println("Drawing Ex " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Type 0 is a press, 1 a release and 3 a command stored in lastKey. With levelMenu open, every
     * event goes to it; in the outro, command 1 or a press of mapped key 53 ends the wait. Cheat
     * keys act on presses only.
     */
    public void handleKey(int keycode, int type) {
        touchSteer = false;

        if (GameCanvas.state == 112) {
            world.keyEvent(keycode, type);
        }

        if (msgMode) {
            levelMenu.setRowValue(keycode, type);
            return;
        }

        if (finalOutro && (type == 3 && keycode == 1 || type == 0 && Resources.mapKey(keycode) == 53)) {
            outroTimer = 0;
        }

        if (type != 0 && type != 1) {
            if (type == 3) {
                lastKey = keycode;
            }
        } else {
            int msk = Resources.mapKey(keycode);

            int mk = 0;
            switch (msk) {
                case 50:
                    mk = 0x04;
                    break;
                case 52:
                    mk = 0x01;
                    break;
                case 53:
                    mk = 0x10;
                    break;
                case 54:
                    mk = 0x02;
                    break;
                case 56:
                    mk = 0x08;
                    break;
                default:
                    break;
            }

            if (type == 0) {
                keysHeld |= mk;
                keysPressed |= mk;
            } else {
                keysHeld &= ~mk;
            }
        }

        if (cheatMode && type == 0) {
            if (keycode == 49 && GameCanvas.state == 111) {
                if (sceneId == 1) {
                    special.setDone();
                } else if (sceneId == 0) {
                    room.reset();
                }
            } else if (keycode == 55 && GameCanvas.state == 111) {
                // Cycles through 0 to 19, starting at 0 from -1.
                buttonState = ++buttonState % 20;
            } else if (keycode == 57 && GameCanvas.state == 111) {
                if (buttonState >= 0) {
                    // Key 57 applies the selected action and closes the selection.
                    applyAction(buttonState);
                    buttonState = -1;
                }
            } else if (keycode == 51 && GameCanvas.state == 111) {
                noGameOver = true;
            } else if (Resources.mapKey(keycode) == 35 && GameCanvas.state == 111) {
                level.decrementAndCheck();
            } else if (Resources.mapKey(keycode) == 42 && GameCanvas.state == 111 && level.secondaryMode) {
                score += 1000;
            }
        }
    }

    /**
     * world must already exist, from loadSection in state 112 or from setController.
     */
    public void openCheatMenu() {
        buttonState = -1;
        cheatMode = true;

        world.enableCheats();
    }

    public void clearInput() {
        lastKey = -1;
        keysHeld = 0;
        keysPressed = 0;
    }

    // Sets up the soft keys for the current screen state.
    public void navigateNext() {
        // During results: key 14 while counting or filling, then 38 when a bonus was unlocked, the
        // menu's own keys when it is open, and 1 otherwise. In the outro, key 1 for outcomes 2 to
        // 5, for outcome 0 and after a timed level ran out; key 9 during play.
        Resources.clearSoftKeys();
        switch (sceneId) {
            case 0:
            case 1:
                if (nest) {
                    if (rewardTimer <= 0 && (level.secondaryMode || barProgress >= 1000)) {
                        if (!msgMode && unlockIndex > 0) {
                            Resources.setSoftKey(38, 0);
                            break;
                        }
                        if (msgMode) {
                            levelMenu.clearAll();
                            break;
                        }
                        Resources.setSoftKey(1, 0);
                        break;
                    }
                    Resources.setSoftKey(14, 0);
                    break;
                }
                if (finalOutro && (outcome == 3 || outcome == 2 || outcome == 5 || outcome == 4)) {
                    Resources.setSoftKey(1, 0);
                    break;
                }
                if (finalOutro && outcome == 0 || levelOutro && outcome == 1) {
                    Resources.setSoftKey(1, 0);
                    break;
                }
                if (finalOutro && (outcome == 0 || outcome == 1)) {
                    break;
                }
                Resources.setSoftKey(9, 0);
                break;
            default:
                break;
        }
        softKeysDirty = true;
    }

    /**
     * Paints the gradient background, the HUD and, depending on state, the results panel or
     * levelMenu. Colours come from the bonus-screen constants, the tutorial constants or the
     * level, then blend toward white or black during the pickup flash.
     */
    private void drawBackground(Graphics g) {
        int w = Resources.getScreenWidth();
        int h = Resources.getScreenHeight();

        int xg = 0;

        int ctop;
        int cbar;
        int cmid;
        int cgrd;

        if (!level.secondaryMode && level.onBonusScreen && !level.tutorialMode) {
            ctop = GameConstants.spriteRects[4][0][0];
            cbar = GameConstants.spriteRects[4][0][1];
            cmid = GameConstants.spriteRects[4][0][2];
            cgrd = GameConstants.spriteRects[4][0][3];
        } else if (level.tutorialMode) {
            ctop = GameConstants.rgbPacked[0];
            cbar = GameConstants.rgbPacked[1];
            cmid = GameConstants.rgbPacked[2];
            cgrd = GameConstants.rgbPacked[3];
        } else {
            int[] top = level.getInfoParams();
            ctop = top[0];
            cbar = top[1];
            cmid = top[2];
            cgrd = top[3];
        }

        // flash the background when a pick-up is collected
        if (introTimer < 600) {
            // ti rises from 0 to 300 over the first 300 ms and falls back over the next 300, and
            // blendColor moves at most halfway; for example, introTimer 150 or 450 gives ti 150, a
            // quarter of the way.
            int ti;
            if (introTimer < 300) {
                ti = introTimer;
            } else {
                ti = 300 - (introTimer - 300);
            }

            int z = 0xffffff;

            if (hudMode == 1) {
                z = 0;
            }

            cbar = blendColor(z, cbar, ti, 600);
            ctop = blendColor(z, ctop, ti, 600);
            cmid = blendColor(z, cmid, ti, 600);
            cgrd = blendColor(z, cgrd, ti, 600);
        }

        // Horizontal parallax at half the camera speed, zero when the camera is centred; for
        // example, a 400 px area on a 240 px screen centres at 80, so cameraX 0 gives xg 40.
        if (levelAreaWidth > FixedPoint.intToFixed(w)) {
            xg = FixedPoint.fixedToInt(((levelAreaWidth - FixedPoint.intToFixed(w) >> 1) - cameraX) * 1 / 2);
        }

        // Vertical parallax: half the camera's distance from the bottom, never negative.
        int yg = Math.max(0, FixedPoint.fixedToInt((levelAreaHeightCur - FixedPoint.intToFixed(h) - cameraY) * 1 / 2));

        // The two gradients meet at 38/50 of the height plus yg; for example, 243 on a 320 px
        // screen.
        int split = h * 38 / 50 + yg;
        ItemMenu.fillGradient(g, 0, 0, w, split, ctop, cbar, 2);

        if (split < h) {
            ItemMenu.fillGradient(g, 0, split, w, h - split, cmid, cgrd, 2);
        }

        if (bonusGfx != null) {
        }

        if (panelPixels == null) {
            // The tile is an eighth of the screen plus the remainder; for example, a width of 250
            // gives 31 + 250 % 31 = 33.
            patternWidth = w >> 3;
            patternWidth += w % patternWidth;
            patternHeight = h >> 3;
            patternHeight += h % patternHeight;
            panelPixels = new int[patternWidth * patternHeight];
            int length = panelPixels.length;
            while (--length >= 0) {
                panelPixels[length] = 1435011208;
            }
        }

        int lfontHeight = lfont.getLineHeight();
        int sfontHeight = sfont.getLineHeight();

        if (!msgMode) {
            icon.setFrame(0);
            int bw = icon.getFrame(0).getHeight();
            int sw = bw / 4;

            int scoreX = (w >> 1) + xg;
            int scoreY = split - sw;
            int ybar = split - bw - (sw << 1) - 60;

            if (msg == null && levelAreaColor != 3) {
                if (levelAreaColor != 4 && levelAreaColor != 7) {
                    // During the count, the HUD score falls from score to 0 as rewardTimer runs
                    // out, while the panel total rises by the same amount; for example, score 500
                    // at rewardTimer 1500 shows 375 here and total + 125 in the panel.
                    int localScore = score;
                    if (nest) {
                        localScore = score * rewardTimer / 2000;
                    }
                    drawNumber(g, icon, localScore, scoreX, scoreY - 0, 1);
                } else {
                    // Rounds up to whole seconds; for example, 59001 ms shows 60.
                    drawNumber(g, icon, (levelTime + 999) / 1000, scoreX, scoreY, 1);
                }
            } else {
                int rms = split - (bw + (sw << 1) - sfont.getLineHeight() >> 1);
                String text = msg;
                if (text == null) {
                    text = livesMessage;
                }
                sfont.drawString(g, text, scoreX, rms, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // side borders outside the level area
            int wall = FixedPoint.fixedToInt(levelAreaWidth);
            // 60 px strips in colour cgrd on both sides, outside the centred level area.
            g.setColor(cgrd);
            g.fillRect((w - wall >> 1) - 60, 0, 60, h);
            g.fillRect((w - wall >> 1) + wall, 0, 60, h);

            // The bar spans the narrower of the screen and the area, centred.
            int ysc = Math.min(w, FixedPoint.fixedToInt(levelAreaWidth));
            int xsc = w - ysc >> 1;

            // progress bar
            if (!level.secondaryMode && levelAreaColor != 3 && levelAreaColor != 7 && levelAreaColor != 4) {
                g.setClip(xsc, 0, ysc, h);
                sprGfx[0].draw(g, xsc, ybar);

                // sum counts the events cleared and range those needed; the marker is drawn at ysc
                // * sum / range, less its width, from the bar start. For example, 30 events,
                // threshold 10 and 20 live give 10 / 20, halfway. While backMsgTimer runs, the
                // marker shows only while backMsgTimer % 500 is 250 or less.
                int sum = mgr.getEventCount() - room.liveCount;
                int range = mgr.getEventCount() - room.retreatThreshold;

                if (sum > range) {
                    sum = range;
                }

                int cx = -sprGfx[1].getWidth() + ysc * sum / range;
                if (backMsgTimer <= 0 || backMsgTimer % 500 <= 250) {
                    sprGfx[1].draw(g, xsc + cx, ybar);
                }
                g.setClip(0, 0, w, h);
            } else {
                g.setColor(0xffffff);
                g.fillRect(xsc, ybar, ysc, sprGfx[1].getHeight());
            }

            // results panel
            if (nest) {
                // The panel height adds the meter in primary mode and one or two rows in type 2
                // levels; the panel is centred in the space above the bar, or above the soft keys
                // when the bar sits too high.
                String hint = Resources.getString(4);
                String hintText = hint.substring(2, hint.length());

                int gx = lfontHeight >> 1;
                int iconWidth = menuLbl[3].getWidth();
                int miniHeight = menuLbl[3].getHeight();
                int barHeight = menuLbl[4].getHeight();
                int w4 = iconWidth + (gx << 1) + 0;
                int h4 = (gx << 1) + (sfontHeight << 1) + lfontHeight;

                if (!level.secondaryMode) {
                    h4 += (miniHeight >> 2) + barHeight;
                    if (levelAreaColor == 2) {
                        h4 += miniHeight + 1;
                        if (unlockIndex > 0) {
                            h4 += miniHeight + 1;
                        }
                    }
                }

                int cj = ybar - h4 >> 1;
                if (ybar < h4) {
                    cj = h - Resources.getSoftKeyHeight() - h4 >> 1;
                }
                int ok = w - w4 >> 1;
                drawPanel(ok, cj, w4, h4);

                g.setClip(ok, cj, w4, h4);

                for (int i = 0; i < h4; i += patternHeight) {
                    for (int j = 0; j < w4; j += patternWidth) {
                        g.drawRGB(panelPixels, 0, patternWidth, ok + j, cj + i, patternWidth, patternHeight, true);
                    }
                }

                int fcy = cj + (gx + sfontHeight);
                sfont.drawString(g, str[0], w >> 1, fcy, Graphics.BOTTOM | Graphics.HCENTER);

                fcy += lfontHeight;
                lfont.drawString(g, str[1], w >> 1, fcy, Graphics.BOTTOM | Graphics.HCENTER);
                fcy += sfontHeight;

                String s = Integer.toString(level.getTotalScore() + score * (2000 - rewardTimer) / 2000);
                sfont.drawString(g, s, w >> 1, fcy, Graphics.BOTTOM | Graphics.HCENTER);

                int a3 = w - menuLbl[4].getWidth() >> 1;

                if (rewardTimer > 0) {
                    int o2 = sfontHeight >> 1;
                    menuLbl[0].draw(g, a3, fcy - o2);
                    menuLbl[1].draw(g, w - a3, fcy - o2);
                }

                if (!level.secondaryMode) {
                    int meterWidth = menuLbl[5].getWidth();
                    int meterX = w - meterWidth >> 1;
                    int meterY = fcy + (miniHeight >> 2);
                    menuLbl[4].draw(g, w >> 1, meterY + 0);
                    menuLbl[5].draw(g, w >> 1, meterY + 0 + lfontHeight);

                    Fragment meter = menuLbl[5].getFrame(0);
                    // Meter fill: the total's share of the width per 586740 points, plus this
                    // level's share scaled by barProgress, capped at the meter width. For example,
                    // width 100 and total 293370 fill 50 px before the level's part.
                    int cx = meter.getWidth() * level.getTotalScore() / 586740 + meter.getWidth() * score / 586740 * barProgress / 1000;
                    cx = Math.min(meter.getWidth(), cx) + ((w >> 1) + meter.getOffsetX());
                    g.setClip(meterX, 0, meterWidth, h);

                    // Sprite 7 and the arrows show while the meter fills; sprite 6 shows
                    // otherwise.
                    if (rewardTimer == 0 && barProgress < 1000) {
                        menuLbl[7].draw(g, cx, meterY + 0 + lfontHeight);
                    } else {
                        menuLbl[6].draw(g, cx, meterY + 0 + lfontHeight);
                    }
                    g.setClip(0, 0, w, h);

                    if (rewardTimer == 0 && barProgress < 1000) {
                        int arrowY = lfontHeight + (menuLbl[5].getHeight() >> 1);
                        menuLbl[0].draw(g, a3, meterY + arrowY + 0);
                        menuLbl[1].draw(g, w - a3, meterY + arrowY + 0);
                    }

                    int unlockY = meterY + barHeight;
                    sfont.drawString(g, hintText, w >> 1, h - 80, Graphics.TOP | Graphics.HCENTER);
                    int labelOffset = miniHeight - lfontHeight >> 1;

                    // newly unlocked bonus
                    if (levelAreaColor == 2 && unlockIndex > 0) {
                        unlockY++;
                        menuLbl[3].draw(g, w >> 1, unlockY + 0);
                        int rowY = unlockY + miniHeight;
                        int badgeWidth = menuLbl[2].getWidth();
                        int badgeX = (w - iconWidth >> 1) + (menuLbl[3].getWidth() - badgeWidth * 3 / 2 - lfont.stringWidth(str[3]) >> 1);
                        menuLbl[2].draw(g, badgeX + 0, rowY + 0 - (miniHeight >> 1));
                        int textX = badgeX + badgeWidth * 3 / 2;
                        lfont.drawString(g, str[3], textX, rowY - labelOffset + 0, Graphics.BOTTOM | Graphics.LEFT);
                        sfont.drawString(g, hintText, w >> 1, h - 80, Graphics.TOP | Graphics.HCENTER);
                    }

                    if (levelAreaColor == 2) {
                    }
                } else {
                    g.setClip(0, 0, w, h);
                    sfont.drawString(g, hintText, w >> 1, h - 80, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            // With levelMenu open, the panel tile covers the screen above the soft keys before the
            // menu is painted.
            g.setClip(0, 0, w, h - Resources.getSoftKeyHeight());

            for (int i = 0; i < h - Resources.getSoftKeyHeight(); i += patternHeight) {
                for (int j = 0; j < w; j += patternWidth) {
                    g.drawRGB(panelPixels, 0, patternWidth, j, i, patternWidth, patternHeight, true);
                }
            }
            levelMenu.paint(g);
        }
    }

    /**
     * Draws number with one sprite frame per digit, right to left starting from the last digit.
     * Mode 1 centres the digits on posX, mode 4 draws the first digit at posX, and other modes
     * draw the last digit at posX - dw. For example, 305 in mode 1 with dw 8 puts the 5 at posX +
     * 4, the 0 at posX - 4 and the 3 at posX - 12.
     */
    public void drawNumber(Graphics g, Actor a, int number, int posX, int posY, int mode) {
        a.setFrame(0);
        int dw = a.getFrame(0).getWidth();
        int xPos = posX - dw;
        if (mode == 4) {
            xPos += countDigits(number) * dw;
        } else if (mode == 1) {
            xPos += countDigits(number) * dw >> 1;
        }

        do {
            a.setFrame(number % 10);
            a.draw(g, xPos, posY);
            xPos -= dw;
            number /= 10;
        } while (number != 0);
    }

    /**
     * 0 counts as one digit, so drawNumber draws a 0.
     */
    private int countDigits(int number) {
        if (number == 0) {
            return 1;
        }
        int count = 0;
        while (number > 0) {
            number /= 10;
            count++;
        }
        return count;
    }

    /**
     * Starts a particle in the ring slot and overwrites whatever lived there; the position is
     * fixed point and the velocity fixed point per second.
     */
    public void addEffect(int type, int x, int y, int dx, int dy) {
        effectKind[particleSlot] = type;
        spawnPos[particleSlot].set(x, y);
        particleVel[particleSlot].set(dx, dy);
        spawnTimer[particleSlot] = 0;
        particleAlive[particleSlot] = true;
        particleSlot++;
        if (particleSlot >= 5) {
            particleSlot = 0;
        }
    }

    /**
     * Moves and ages each live particle; a particle dies once its age passes its animation's
     * duration.
     */
    private void updateEffects(int ms) {
        int max = 0;
        for (int i = 0; i < 5; i++) {
            if (particleAlive[i]) {
                spawnPos[i].add(particleVel[i].x * ms / 1000, particleVel[i].y * ms / 1000);
                spawnTimer[i] += ms;
                if (spawnTimer[i] > effectGfx[effectKind[i]].getDuration()) {
                    particleAlive[i] = false;
                }
                max++;
            }
        }
    }

    private void drawEffects(Graphics g, int gfx_x, int gfx_y) {
        for (int i = 0; i < 5; i++) {
            if (particleAlive[i]) {
                // Each particle sets the shared animation to its own age before drawing, so
                // particles of one kind can show different frames.
                effectGfx[effectKind[i]].setTime(spawnTimer[i]);
                effectGfx[effectKind[i]].draw(g, FixedPoint.fixedToInt(spawnPos[i].x) - gfx_x, FixedPoint.fixedToInt(spawnPos[i].y) - gfx_y);
            }
        }
    }

    /**
     * Uses the first free slot of five; when all five are in use, the pickup is dropped.
     */
    public void addSlot(int kind, int x, int y, int vx, int vy) {
        int slot = -1;
        for (int i = 0; i < 5; i++) {
            if (!actorAlive[i]) {
                slot = i;
                break;
            }
        }

        if (slot != -1) {
            actorKind[slot] = kind;
            actorPos[slot].set(x, y);
            actorVel[slot].set(vx, vy);
            actorAlive[slot] = true;
        }
    }

    /**
     * Reports whether action is already covered: by a falling pickup of the same kind; for 11, by
     * invincibility running or a kind 2 pickup falling; for 2, by the shield running or a kind 11
     * pickup falling; for 7, by phase running or no cell of types 0, 1, 2 or 4 left; for 17, by
     * freeze running. It also records lastAction.
     */
    public boolean checkUnlock(int action) {
        lastAction = action;
        for (int i = 0; i < 5; i++) {
            if (actorAlive[i] && actorKind[i] == action) {
                return true;
            }
        }

        if (action == 11) {
            if (invincibilityTimer > 0) {
                return true;
            }
            for (int i = 0; i < 5; i++) {
                if (actorAlive[i] && (actorKind[i] == action || actorKind[i] == 2)) {
                    return true;
                }
            }
            return false;
        }
        if (action == 2) {
            if (shieldTimer > 0) {
                return true;
            }
            for (int i = 0; i < 5; i++) {
                if (actorAlive[i] && (actorKind[i] == action || actorKind[i] == 11)) {
                    return true;
                }
            }
            return false;
        }
        if (action == 7) {
            if (phaseTimer != 0) {
                return true;
            }
            int layerNum = mgr.getActiveCount();
            for (int layer = 0; layer < layerNum; layer++) {
                int[] tiles = mgr.getCellTypes(layer);
                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i] == 4
                            || tiles[i] == 2
                            || tiles[i] == 1
                            || tiles[i] == 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (action == 17 && freezeTimer != 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies pickups caught in the previous update, then moves the rest. A pickup is caught when
     * the 28-unit square around its centre overlaps the paddle rectangle while no ball is lost,
     * and it is freed once it is fully below the area. All anm_run animations advance here.
     */
    private void updateSlots(int ms) {
        for (int i = 0; i < 5; i++) {
            if (actorLet[i]) {
                applyAction(actorKind[i]);
                actorAlive[i] = false;
                actorLet[i] = false;
            } else if (actorAlive[i]) {
                actorPos[i].add(actorVel[i].x * ms / 1000, actorVel[i].y * ms / 1000);
                // collected when touching the paddle
                if (actorPos[i].x + FixedPoint.intToFixed(14) > player.pos.x - (player.size.x >> 1) + 0
                        && actorPos[i].x - FixedPoint.intToFixed(14) < player.pos.x + (player.size.x >> 1) - 0
                        && actorPos[i].y + FixedPoint.intToFixed(14) > player.pos.y - (player.size.y >> 1)
                        && actorPos[i].y - FixedPoint.intToFixed(14) < player.pos.y + (player.size.y >> 1)
                        && !dead) {
                    actorLet[i] = true;
                }
                if (actorPos[i].y - FixedPoint.intToFixed(14) > levelAreaHeightCur) {
                    actorAlive[i] = false;
                }
            }
        }
        if (anm_run != null) {
            for (int i = 0; i < anm_run.length; i++) {
                if (anm_run[i] != null) {
                    anm_run[i].update(ms);
                }
            }
        }
    }

    /**
     * Starts the effect of action code act (0 to 19, matching powerActive and m_msgs), then flags
     * it, restarts the background flash, shows its message and picks a white flash for codes below
     * 10 and a dark one otherwise. Code 0 has no case: only the shared tail runs, arming the blast
     * through powerActive[0].
     */
    private void applyAction(int act) {
        lastAction = act;
        switch (act) {
            case 1:
                startEffect();
                break;
            case 2:
                startBoost();
                break;
            case 3: {
                // split off up to two extra balls
                int lmt = 0;
                // Each new ball copies the main ball's position and radius and gets a random
                // direction at the main ball's speed, or at 256 when the main ball is stationary.
                for (int i = 0; i < 10; i++) {
                    if (!extraBallAlive[i] && lmt < 2) {
                        lmt++;
                        extraBallAlive[i] = true;
                        int vel = star.velocity.length();
                        if (vel == 0) {
                            vel = FixedPoint.intToFixed(256);
                        }

                        extraBalls[i].pos.copyFrom(star.pos);
                        extraBalls[i].radius = star.radius;
                        extraBalls[i].bounces = true;
                        int trig = GameLevel.nextPositive(256) << 8;
                        extraBalls[i].velocity.x = FixedPoint.fixedMultiply(ImageCache.cosFixed(trig), vel);
                        extraBalls[i].velocity.y = FixedPoint.fixedMultiply(ImageCache.sinFixed(trig), vel);
                    }
                }
                break;
            }
            case 4:
                // Slow motion for 12 s of real time.
                slowMotionTimer = 12000;
                break;
            case 5:
                startMagnet();
                break;
            case 6:
                startHoming();
                break;
            case 7:
                startPhase();
                break;
            case 8:
                // Adds a life and shows the new count.
                level.incrementCounter();
                livesMessage = Resources.format(livesFormat, new String[]{Integer.toString(level.getCounter())});
                showMessage(livesMessage);
                break;
            case 9:
                // Shrinking steps paddleSize down toward 0, and growing (case 18) steps it up toward
                // 4. armShake picks one of the eight transition animations in numbers.
                paddleSize--;
                // At size 0 the paddle stays at 0 with no animation; for example, size 2 becomes 1
                // and plays numbers[6].
                if (paddleSize < 0) {
                    paddleSize = 0;
                } else if (paddleSize == 0) {
                    armShake = 7;
                } else if (paddleSize == 1) {
                    armShake = 6;
                } else if (paddleSize == 2) {
                    armShake = 5;
                } else if (paddleSize == 3) {
                    armShake = 4;
                }
                setPaddleSize(paddleSize);
                break;
            case 10:
                startFrenzy();
                break;
            case 11:
                startShield();
                break;
            case 12:
                startStun();
                break;
            case 13:
                // Slides toward the farther wall: a paddle right of centre slides left.
                if (player.pos.x > levelAreaWidth >> 1) {
                    turnLeftState = -1;
                    break;
                }
                turnLeftState = 1;
                break;
            case 14:
                startSpeedBoost();
                break;
            case 15:
                startFlash();
                break;
            case 16:
                forceLoss = true;
                break;
            case 17:
                startFreeze();
                break;
            case 18:
                paddleSize++;
                // At size 4 the paddle stays at 4 with no animation; for example, size 2 becomes 3
                // and plays numbers[2].
                if (paddleSize > 4) {
                    paddleSize = 4;
                } else if (paddleSize == 1) {
                    armShake = 0;
                } else if (paddleSize == 2) {
                    armShake = 1;
                } else if (paddleSize == 3) {
                    armShake = 2;
                } else if (paddleSize == 4) {
                    armShake = 3;
                }
                setPaddleSize(paddleSize);
                break;
            case 19:
                special.advanceSelection();
                break;
            default:
                break;
        }

        powerActive[act] = true;
        introTimer = 0;
        showMessage(m_msgs[act]);

        if (act < 10) {
            hudMode = 0;
        } else {
            hudMode = 1;
        }
    }

    private void drawSlots(Graphics g, int gfx_x, int gfx_y) {
        for (int i = 0; i < 5; i++) {
            if (actorAlive[i]) {
                anm_run[actorKind[i]].draw(g, FixedPoint.fixedToInt(actorPos[i].x) - gfx_x, FixedPoint.fixedToInt(actorPos[i].y) - gfx_y);
            }
        }
    }

    public void shake() {
        shakeTimer = 300;
    }

    /**
     * Moves the camera toward a target by at most a screen size per 1500 ms. The target x maps the
     * ball, or the paddle while extra balls exist, proportionally across the area, and the target
     * y keeps the lowest ball a third down the screen between the top and bottom limits. During a
     * level outro that is not final, and for outcomes 3 and 4, the camera heads to a fixed centred
     * spot.
     */
    private void updateCamera(int ms) {
        int vw = FixedPoint.intToFixed(Resources.getScreenWidth());
        int vh = FixedPoint.intToFixed(Resources.getScreenHeight());

        int xdist = levelAreaWidth - vw;
        int ydist = levelAreaHeightCur - vh;
        if (ydist < 0) {
            ydist = 0;
        }

        boolean anyExtraBall = false;
        // cam becomes the lowest ball, the one with the largest y.
        Body cam = star;
        for (int i = 0; i < extraBallAlive.length; i++) {
            if (extraBallAlive[i]) {
                anyExtraBall = true;
                if (cam.pos.y < extraBalls[i].pos.y) {
                    cam = extraBalls[i];
                }
            }
        }
        if (anyExtraBall) {
            p3.copyFrom(player.pos);
        } else {
            // look a quarter of the velocity ahead
            p3.copyFrom(cam.pos);
            // Velocity is per second, so a quarter of it gives the position 0.25 s ahead.
            p4.copyFrom(cam.velocity);
            p4.scale(FixedPoint.fixedRatio(1, 4));
            p3.add(p4);
        }
        p3.x = p3.x > levelAreaWidth ? levelAreaWidth : p3.x;
        p3.y = p3.y > levelAreaHeightCur ? levelAreaHeightCur : p3.y;

        p3.x = p3.x < 0 ? 0 : p3.x;
        p3.y = p3.y < 0 ? 0 : p3.y;

        // For example, a 400 px area, a 240 px screen and target x 300 give 160 * 300 / 400 = 120.
        int rx = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(xdist, p3.x), levelAreaWidth);
        int ry;
        if (levelOutro && (!finalOutro || outcome == 3 || outcome == 4)) {
            rx = levelAreaWidth - vw >> 1;
            ry = levelAreaHeightCur - vh * 12 / 8;
        } else if (cam.pos.y < vh * 2 / 3) {
            ry = 0;
        } else if (cam.pos.y < levelAreaHeightCur - vh * 2 / 3) {
            ry = cam.pos.y - vh * 1 / 3;
        } else {
            ry = ydist;
        }
        if (shakeTimer > 0) {
            shakeTimer -= ms;
            rx = rx + GameLevel.nextPositive(15) - 7;
            ry = ry + GameLevel.nextPositive(15) - 7;
        }

        int dx = rx - cameraX;
        int dy = ry - cameraY;

        // For example, a 240 px screen and a 20 ms update allow 240 * 20 / 1500 = 3.2 px this
        // update.
        int maxxd = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(vw, FixedPoint.intToFixed(ms)), FixedPoint.intToFixed(1500));
        int maxyd = FixedPoint.fixedDivide(FixedPoint.fixedMultiply(vh, FixedPoint.intToFixed(ms)), FixedPoint.intToFixed(1500));

        int stepx = dx > 0 ? dx > maxxd ? maxxd : dx : dx < -maxxd ? -maxxd : dx;
        int stepy = dy > 0 ? dy > maxyd ? maxyd : dy : dy < -maxyd ? -maxyd : dy;

        // The camera moves horizontally only when the area is wider than the screen.
        if (levelAreaWidth > vw) {
            cameraX += stepx;
        }
        cameraY += stepy;
    }

    public void addScore(int amount) {
        if (slowMode) {
            amount /= 2;
        }
        score += amount;
    }

    /**
     * null leaves the current message; otherwise the new one shows for 1500 ms and replaces any
     * earlier one.
     */
    public void showMessage(String msg) {
        if (msg != null) {
            this.msg = msg;
            msg_timer = 1500;
        }
    }

    /**
     * Builds the bonus menu: owned bonuses and the new one get submenus with a copy of the badge
     * sprite, unowned ones are removed, and the title shows owned plus new over the total, for
     * example (3/8). Badges of bonuses owned before get setAnimation(0, 1, true) and stop looping.
     * Needs sections 8 and 9.
     */
    private void buildLevelMenu() {
        int rcnt = 0;
        for (int i = 1; i < GameConstants.keyIndices.length; i++) {
            if (level.flags[i] || i == unlockIndex) {
                rcnt++;
            }
        }

        String title = Resources.getString(147) + " ("
                + rcnt + "/" + (GameConstants.keyIndices.length - 1) + ")";

        for (int i = 1; i < GameConstants.keyIndices.length; i++) {
            if (!level.flags[i] && i != unlockIndex) {
                levelMenu.removeItem(i);
            } else {
                ItemMenu c = new ItemMenu();
                c.setSlot(1, 1, 3);
                c.setStyle(6);
                c.setItemFonts(sfont, lfont, null, null);
                c.setSize(1, 0);
                Actor spr = menuLbl[2].copy();

                if (i != unlockIndex) {
                    spr.setAnimation(0, 1, true);
                    spr.setLooping(false);
                }

                c.setTitleSprite(title, spr, 1);
                c.addItemWithSprite(0, 1, bonusLbl[i], (Actor) null, 0);
                levelMenu.setSubMenu(i, c);
            }
        }

        levelMenu.focusItem(unlockIndex);
        layoutLevelMenu();
    }

    /**
     * The menu fills the screen from y 60 down to the top of the soft keys.
     */
    private void layoutLevelMenu() {
        int w = Resources.getScreenWidth();
        int h = Resources.getScreenHeight();
        levelMenu.placeSpacer(0, 60, w, h - Resources.getSoftKeyHeight() - 60);
    }

    // Moves each channel of layer towards source by a / r.
    public static int blendColor(int source, int layer, int a, int r) {
        // Alpha is dropped. For example, source white, layer black, a 150 and r 600 give 255 * 150
        // / 600 = 63 per channel, 0x3F3F3F.
        int dr = (layer >> 16) & 0xFF;
        int dg = (layer >> 8) & 0xFF;
        int db = layer & 0xFF;

        return dr + ((source >> 16 & 0xFF) - dr) * a / r << 16
                | dg + ((source >> 8 & 0xFF) - dg) * a / r << 8
                | db + ((source & 0xFF) - db) * a / r;
    }

    /**
     * Releases sprites group by group, each group guarded by the field that marks it loaded, and
     * nulls the markers so loadSection can build them again.
     */
    public void release() {
        if (icon != null) {
            icon.release();
            icon = null;

            for (int i = 0; i < anm_idle.length; i++) {
                anm_idle[i].release();
                anm_idle[i] = null;
            }
            anm_idle = null;

            for (int i = 0; i < anm_walk.length; i++) {
                for (int j = 0; j < anm_walk[i].length; j++) {
                    anm_walk[i][j].release();
                    anm_walk[i][j] = null;
                }
            }

            for (int i = 0; i < numbers.length; i++) {
                numbers[i].release();
                numbers[i] = null;
            }
            numbers = null;

            for (int i = 0; i < elements.length; i++) {
                elements[i].release();
                elements[i] = null;
            }
            elements = null;

            obj_ring.release();
            obj_ring = null;

            obj_halo.release();
            obj_halo = null;

            for (int i = 0; i < effectGfx.length; i++) {
                effectGfx[i].release();
                effectGfx[i] = null;
            }
            effectGfx = null;

            trail.release();
            trail = null;
        }

        if (anm_run != null) {
            for (int i = 0; i < anm_run.length; i++) {
                anm_run[i].release();
                anm_run[i] = null;
            }
            anm_run = null;
        }

        if (actorAlive != null) {
            actorAlive = null;
            actorKind = null;
            actorPos = null;
            actorVel = null;
            actorLet = null;
            powerActive = null;
            particleAlive = null;
            effectKind = null;
            spawnPos = null;
            particleVel = null;
            spawnTimer = null;
        }

        if (m_msgs != null) {
            m_msgs = null;

            effect.release();
            effect = null;
        }

        str = null;
        livesFormat = null;
        livesMessage = null;
        stageFormat = null;

        if (menuLbl != null) {
            for (int i = 0; i < menuLbl.length; i++) {
                menuLbl[i].release();
                menuLbl[i] = null;
            }
            menuLbl = null;
        }

        if (levelMenu != null) {
            levelMenu.release();
            levelMenu = null;
            bonusLbl = null;

            for (int i = 0; i < sprGfx.length; i++) {
                sprGfx[i].release();
                sprGfx[i] = null;
            }
            sprGfx = null;

            m_ScrecnStr = null;
        }

        if (bonusGfx != null) {
        }
        bonusGfx = null;
    }

    /**
     * Drops the strings and menus without releasing any sprites.
     */
    public void clearResources() {
        m_msgs = null;
        str = null;
        levelMenu = null;
        livesFormat = null;
        stageFormat = null;
        bonusLbl = null;
        m_ScrecnStr = null;
    }

    /**
     * Draws a panel box on the Resources surface: an outline one pixel outside the rectangle, then
     * the fill, each after its own pickFont call. Always returns true.
     */
    public boolean drawPanel(int xstart, int ystart, int width, int height) {
        GameApp.requestTimeReset();
        Surface graphics = Resources.getSurface();
        graphics.pickFont(0);
        graphics.drawRect(xstart - 1, ystart - 1, width + 1, height + 1);
        graphics.pickFont(16744976);
        graphics.fillRect(xstart, ystart, width, height);
        return true;
    }

    public void setController(GameWorld controller) {
        world = controller;
    }

    /**
     * In state 111, true once the results panel or the final outro is up; otherwise the world
     * decides.
     */
    public boolean isFinished() {
        if (GameCanvas.state == 111) {
            if (!nest && !finalOutro) {
                return false;
            }
            return true;
        }
        return world.isMessageState();
    }
}
