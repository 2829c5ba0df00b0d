import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's own states under the menus of ScreenStack: the trial panel, the links screen, the
 * brick-breaker's world map, title card and play (state 111), and the marble shooter's play
 * (state 112). A menu entry starts one with start(); update() names the menu screen to show
 * when the state is left, or -1 to stay.
 */
public class GameCanvas {
    // actions a menu entry starts
    public static final int TRIAL_START = 1, TRIAL = 2, LINKS = 3, EXIT = 4, RESUME = 5, QUIT = 6,
            STORY = 7, ARCADE = 8, MARBLE = 9, FREE_PLAY = 10, TIME_ATTACK = 11, PLAY_MARBLE = 12;
    // states; MENU leaves the screen to ScreenStack's menus
    public static final int MENU = 0, SHOW_TRIAL = 1, SHOW_LINKS = 2, MAP = 51, TITLE = 52, PLAY = 111,
            PLAY_MARBLE_STATE = 112;
    // menu screens of the flow data that the states return to
    private static final int MAIN_MENU = 0, PAUSE_MENU = 2, LEVEL_SELECT = 3;

    public static int state;
    public static int titleLayout = 1;
    public static boolean inputLocked;
    /** One flag per hint: set once its text has been shown. */
    public boolean[] unlocked = new boolean[GameConstants.delays.length];

    private BitmapFont titleFont;
    private BitmapFont hintFont;
    private TrialManager trial;
    private GameLevel level;
    private LevelScreen title;
    private GameScreen screen;
    private GameWorld world;
    private int marbleMode;
    // the state a pause returns to, and a state's load steps done so far and in all
    private int pausedState;
    private int loadStep;
    private int loadSteps;
    private Vector hints = new Vector();
    private ItemMenu hint;

    public GameCanvas(Tickable app, BitmapFont labelFont, BitmapFont titleFont, BitmapFont hintFont) {
        this.titleFont = titleFont;
        this.hintFont = hintFont;
        ItemMenu.softkeyBar = this;
    }

    /** Counts this launch against the trial and loads the saved progress and records. */
    public void load() {
        trial = new TrialManager();
        level = new GameLevel(this);
        world = new GameWorld(this, hintFont, titleFont, titleFont);
        ItemMenu.initSlot(0);
        // An IOException, including running out of data, stops loading. Fields not read yet keep
        // their values.
        try {
            byte[] data = Resources.loadRecord("story");
            if (data != null) {
                level.load(new DataInputStream(new ByteArrayInputStream(data)));
            }
            data = Resources.loadRecord("marble");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                GameWorld.setAchievementFlags(in.readInt());
                GameWorld.bestScore = in.readInt();
                GameWorld.coins = in.readInt();
                // readFully fills each array's whole length, so the record's size follows these
                // arrays. Save writes the same fields in the same order; change both together.
                in.readFully(ItemMenu.slotTypes);
                in.readFully(ItemMenu.slotScores);
                in.readFully(GameWorld.getArchiveLevels());
                in.readFully(GameWorld.getArchiveSlots());
            }
        } catch (IOException e) {
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            level.save(new DataOutputStream(bytes));
            Resources.saveRecord("story", bytes.toByteArray(), bytes.size());
            // The buffer is reused for the second record once the first is saved.
            bytes.reset();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameWorld.getAchievementFlags());
            out.writeInt(GameWorld.getBestScore());
            out.writeInt(GameWorld.coins);
            out.write(ItemMenu.slotTypes);
            out.write(ItemMenu.slotScores);
            out.write(GameWorld.getArchiveLevels());
            out.write(GameWorld.getArchiveSlots());
            Resources.saveRecord("marble", bytes.toByteArray(), bytes.size());
        } catch (IOException e) {
        }
    }

    /** The label of a menu entry that starts the action, or null when the entry is not shown. */
    public String getLabel(int action, String text) {
        if (action == TRIAL) {
            return trial.getLabel();
        }
        // The links entry is hidden when setting 5 is absent.
        if (action == LINKS && Resources.getSetting(5) == null) {
            return null;
        }
        return text;
    }

    /** Starts an action; false leaves the menus on screen. */
    public boolean start(int action) {
        switch (action) {
            case TRIAL_START:
                if (!trial.isSelectable(2)) {
                    return false;
                }
                state = SHOW_TRIAL;
                break;
            case TRIAL:
                // The result is ignored: this entry always shows the panel.
                trial.isSelectable(4);
                state = SHOW_TRIAL;
                break;
            case LINKS:
                AdBanner.initMenus();
                state = SHOW_LINKS;
                break;
            case EXIT:
                save();
                GameApp.getInstance().destroyApp(false);
                break;
            case RESUME:
                state = pausedState;
                resume();
                break;
            case QUIT:
                leave();
                // false keeps the menus, and leave has already set state to MENU.
                return false;
            case STORY:
            case ARCADE:
                level.secondaryMode = action == ARCADE;
                if (level.secondaryMode) {
                    level.initCounters();
                    GameScreen.totalLevelScores = 0;
                    GameScreen.newRecord = false;
                    level.prepareLevelInfo();
                    play(PLAY);
                } else {
                    enterStory();
                }
                break;
            case MARBLE:
            case FREE_PLAY:
                // MARBLE gives mode 0 and FREE_PLAY mode 1. The menus stay up for the next choice.
                marbleMode = action - MARBLE;
                GameWorld.mode = marbleMode;
                return false;
            case TIME_ATTACK:
                // Time attack is mode 2, with animation slot 6 fixed instead of the player's
                // choice.
                marbleMode = 2;
                world.setMode(2, 6);
                world.setSlotLimits(1, GameConstants.maxRetries);
                play(PLAY_MARBLE_STATE);
                break;
            case PLAY_MARBLE:
                world.setMode(marbleMode, ItemMenu.getAnimSlot());
                play(PLAY_MARBLE_STATE);
                break;
        }
        return true;
    }

    /** The trial's time limit has run out: its panel shows again. */
    public void showTrial() {
        state = SHOW_TRIAL;
    }

    /** The app resumes: the pause menu of a game in progress, or nothing. */
    public int pause() {
        // A state still loading is never paused. Only map, title and the two play states pause.
        if (loadStep >= loadSteps && (state == MAP || state == TITLE || state == PLAY || state == PLAY_MARBLE_STATE)) {
            pausedState = state;
            state = MENU;
            return PAUSE_MENU;
        }
        return -1;
    }

    /** Play goes on after a pause or a hint: the state's soft keys come back. */
    private void resume() {
        if (state == MAP) {
            level.checkTileEffects();
        } else if (state == TITLE) {
            title.onShow();
        } else {
            // Reached for PLAY and PLAY_MARBLE_STATE, where screen is set.
            screen.suspend();
        }
    }

    // ---- the brick-breaker

    /** The story goes on where the progress stands: the title card, the map or a level. */
    private void enterStory() {
        if (level.levelChanged) {
            title = new LevelScreen(level);
            // The title card takes one load step per row.
            loadSteps = title.getRowCount();
        } else {
            // the map's load events 0..9
            loadSteps = 10;
        }
        loadStep = 0;
        state = level.levelChanged ? TITLE : MAP;
    }

    /** Builds a game screen and starts loading it in the given state. */
    private void play(int playState) {
        state = playState;
        screen = new GameScreen(level, this, titleFont, hintFont);
        if (playState == PLAY_MARBLE_STATE) {
            screen.setController(world);
        }
        loadStep = 0;
        // loadStep resets here too. When the map's last load step calls play, loading carries on
        // into the level.
        loadSteps = screen.getProgress();
    }

    /** Frees the game screen; a finished brick-breaker level frees its own data too. */
    private void release() {
        if (screen != null) {
            screen.release();
            // release is keyed on state, so callers must set state before calling it.
            if (state == PLAY) {
                screen.room.releaseLevel();
                screen.special.release();
            }
            screen = null;
        }
        if (state == PLAY_MARBLE_STATE) {
            world.release();
        }
    }

    /** Leaves the game in progress for the main menu, keeping the progress; its hints go. */
    private void leave() {
        if (hint != null) {
            hint.release();
            hint = null;
        }
        hints.removeAllElements();
        // The map and title card have no game screen to free, only sprites.
        if (pausedState == MAP || pausedState == TITLE) {
            level.releaseSprites();
        } else {
            // release decides what to free from state, so the paused state is restored first.
            state = pausedState;
            release();
        }
        save();
        state = MENU;
    }

    public int update(int dt) {
        switch (state) {
            case SHOW_TRIAL:
                int option = trial.getOptionAt(dt);
                if (option == 0) {
                    return -1;
                }
                state = MENU;
                return MAIN_MENU;
            case SHOW_LINKS:
                if (AdBanner.update(dt) == 0) {
                    return -1;
                }
                state = MENU;
                return MAIN_MENU;
        }
        // One load step per update, ahead of hints and input, so render can draw the progress bar
        // between steps.
        if (loadStep < loadSteps) {
            load(loadStep++);
            return -1;
        }
        if (hint != null) {
            int[] row = hint.getRow(dt);
            // Row command 0 dismisses the hint and play resumes.
            if (row != null && row[0] == 0) {
                hint.release();
                hint = null;
                resume();
            }
            return -1;
        }
        // Queued hints show one at a time, oldest first.
        if (!hints.isEmpty()) {
            showNextHint();
            return -1;
        }
        // Reached only after loading and with no hint shown.
        trial.select(dt);
        switch (state) {
            case TITLE:
                if (title.handleKey(dt) == 1) {
                    title = null;
                    level.levelChanged = false;
                    save();
                    enterStory();
                }
                break;
            case MAP:
                int result = level.update(dt);
                if (result == 1) {
                    play(PLAY);
                } else if (result == 2) {
                    level.releaseSprites();
                    save();
                    state = MENU;
                    return MAIN_MENU;
                }
                break;
            case PLAY:
                return afterLevel(screen.update(dt));
            case PLAY_MARBLE_STATE:
                result = screen.update(dt);
                if (result == 1) {
                    return pause();
                } else if (result != 0) {
                    release();
                    save();
                    state = MENU;
                    return result == 3 || marbleMode == 2 ? MAIN_MENU : LEVEL_SELECT;
                }
                break;
        }
        return -1;
    }

    /** One load step of the state: the title card, the map's events or a level's sections. */
    private void load(int step) {
        if (state == TITLE) {
            title.startLevel(step);
            if (step == loadSteps - 1) {
                title.onShow();
            }
        } else if (state == MAP) {
            level.handleEvent(51, step);
            if (step == loadSteps - 1) {
                if (level.onBonusScreen) {
                    play(PLAY);
                } else {
                    level.resetLevel();
                    level.checkTileEffects();
                }
            }
        } else {
            screen.loadSection(step);
            if (step == loadSteps - 1) {
                // Start argument 1 only for a brick-breaker level whose tile row starts with 3.
                screen.startLevel(state == PLAY && level.getTileRow()[0] == 3 ? 1 : 0);
                if (state == PLAY_MARBLE_STATE) {
                    world.restartGame();
                } else {
                    screen.suspend();
                }
            }
        }
    }

    /** What follows a brick-breaker level: 1 pause, 2 the level is over, 3 the story is done. */
    private int afterLevel(int result) {
        if (result == 1) {
            return pause();
        }
        if (result == 0) {
            return -1;
        }
        release();
        if (result == 3) {
            level.initDefaults();
            level.releaseSprites();
        }
        save();
        // && binds tighter than ||. Arcade ends when its counter runs out or its stages are used
        // up; story goes on.
        if (result == 3 || level.secondaryMode && (level.getCounter() <= 0 || level.stageIndex >= GameConstants.rules.length)) {
            state = MENU;
            return MAIN_MENU;
        }
        if (level.secondaryMode) {
            level.prepareLevelInfo();
            play(PLAY);
        } else {
            enterStory();
        }
        return -1;
    }

    public void handleKey(int key, int type) {
        if (state == SHOW_TRIAL) {
            trial.setSelection(key, type);
        } else if (state == SHOW_LINKS) {
            AdBanner.handleKey(key, type);
        } else if (hint != null) {
            hint.setRowValue(key, type);
        } else if (state == TITLE) {
            title.pointerPressed(key, type);
        } else if (state == MAP) {
            level.handleKey(key, type);
        } else if (screen != null) {
            screen.handleKey(key, type);
        }
    }

    // ---- hints

    /** Queues the hint's text if it has not been shown before; true when it is queued. */
    public boolean showHint(int id) {
        if (unlocked[id]) {
            return false;
        }
        unlocked[id] = true;
        hints.addElement(Resources.getString(GameConstants.delays[id]) + Resources.getString(4));
        return true;
    }

    private void showNextHint() {
        hint = new ItemMenu();
        hint.setSlot(1, 1, 3);
        hint.setStyle(1);
        hint.addItemWithSprite(0, 1, (String) hints.elementAt(0), (Actor) null, 0);
        hints.removeElementAt(0);
        hint.setSize(1, 0);
        int w = Resources.getScreenWidth() * 7 / 8;
        // The height is bounded by the screen above the soft-key bar.
        int h = hint.getPreferredHeight(w, Resources.getScreenHeight() - Resources.getSoftKeyHeight());
        // >> binds looser than -, so this halves the free space. Example: screen 240 wide, w 210,
        // x 15.
        hint.placeSpacer(Resources.getScreenWidth() - w >> 1, Resources.getScreenHeight() - Resources.getSoftKeyHeight() - h >> 1, w, h);
        hint.clearAll();
    }

    // ---- drawing

    public void paintBackground(Graphics g) {
        ItemMenu.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xA0B8E8, 0x304880, 2);
    }

    public void render(Graphics g) {
        if (loadStep < loadSteps) {
            // loadSteps is at least 1 here, so the division is sound. Example: step 3 of 10 shows
            // 30%.
            DCColors.drawProgressBar(g, loadStep * 100 / loadSteps);
        } else if (state == SHOW_TRIAL) {
            paintBackground(g);
            trial.paintSelection(g);
        } else if (state == SHOW_LINKS) {
            paintBackground(g);
            AdBanner.paint(g);
        } else if (state == TITLE) {
            title.paint(g);
        } else if (state == MAP) {
            level.paint(g);
        } else if (screen != null) {
            screen.paint(g);
        }
    }

    /** Draws what lies over the screen: the hint being shown. */
    public void paintOverlay(Graphics g, int x, int y) {
        if (hint != null) {
            g.translate(x, y);
            hint.paint(g);
            g.translate(-x, -y);
        }
    }

    /** Lays rgb over the screen, more opaque as elapsed nears duration. */
    public void paintFade(int rgb, int elapsed, int duration, Graphics g) {
        // duration must not be 0. Example: 500 of 1000 ms gives alpha 127, and past the end it
        // stays 255.
        int alpha = Math.min(255, Math.max(0, elapsed * 255 / duration));
        int w = Resources.getScreenWidth();
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // rgb is expected as 0xRRGGBB; any top-byte bits would be ORed into the alpha.
            row[i] = alpha << 24 | rgb;
        }
        for (int y = 0; y < Resources.getScreenHeight(); y++) {
            // One row buffer is drawn once per screen line instead of allocating a whole screen.
            g.drawRGB(row, 0, w, 0, y, w, 1, true);
        }
    }
}
