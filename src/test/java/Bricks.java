import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Drives the brick-breaker inside the running MIDlet (see Phone) with the program's own GameCanvas
 * actions and keys, and reaches the private state that tests must arrange or read: the ball, the
 * paddle, the score and the level's StageLoader.
 *
 * Play takes every frame as 40 ms whatever dt Phone.frames is given: GameScreen times its frames
 * with GameApp.lastFrameTime(), and since Phone.frames calls the app's update directly,
 * GameApp.updateFrameTime never runs and the last frame time stays at resetTiming's 40 ms.
 */
class Bricks {
    /**
     * The codes Phone.key sends for the directions and FIRE.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas() {
        return ItemMenu.softkeyBar;
    }

    static GameLevel level() {
        return (GameLevel) Phone.get(canvas(), "level");
    }

    static GameScreen screen() {
        return (GameScreen) Phone.get(canvas(), "screen");
    }

    static StageLoader loader() {
        return (StageLoader) Phone.get(screen(), "mgr");
    }

    static Body ball() {
        return (Body) Phone.get(screen(), "star");
    }

    static Body paddle() {
        return (Body) Phone.get(screen(), "player");
    }

    static int score() {
        return ((Integer) Phone.get(screen(), "score")).intValue();
    }

    /** The bytes of a resource, to read as the game's formats lay them out. */
    static DataInputStream data(int id) {
        return new DataInputStream(new ByteArrayInputStream(Resources.readBytes(id)));
    }

    /**
     * Takes a new story past the tutorial to world map 1, as the tutorial's end and the title card
     * leave it, and runs the map's loading. The random rolls are seeded and every hint is marked
     * as shown, so that play is the same on every run and no hint stops it.
     */
    static GameLevel toMap() {
        // Seeded before initDefaults, so the rolls that build the map repeat on every run.
        seed();
        GameLevel level = level();
        level.initDefaults();
        level.tutorialMode = false;
        level.onBonusScreen = false;
        // With every hint marked shown, no hint opens and holds the map during play.
        Arrays.fill(canvas().unlocked, true);
        canvas().start(GameCanvas.STORY);
        untilLoaded();
        return level;
    }

    /** Seeds the random rolls of the maps, levels and bosses (GameLevel.nextPositive). */
    static void seed() {
        ((Random) Phone.get(GameLevel.class, "random")).setSeed(1);
    }

    /** Plays the level of the map tile at (col, row): the player stands on it and presses FIRE. */
    static GameScreen enter(int col, int row) {
        level().playerCol = col;
        level().playerRow = row;
        Phone.key(FIRE);
        // At most 20 frames for the tile's level to start.
        until(() -> GameCanvas.state == GameCanvas.PLAY, 20);
        untilLoaded();
        return screen();
    }

    /** Runs the frames of the state's loading, then one of play. */
    static void untilLoaded() {
        // Loading is over once loadStep reaches loadSteps. At most 60 frames are run, then one
        // frame of play so the first frame has run.
        until(() -> (Integer) Phone.get(canvas(), "loadStep") >= (Integer) Phone.get(canvas(), "loadSteps"), 60);
        Phone.frames(1, 40);
    }

    /** Runs frames until the condition holds, at most max. */
    static void until(Condition condition, int max) {
        // The condition is tested before each frame, so no frame runs if it already holds.
        for (int n = 0; n < max && !condition.holds(); n++) {
            Phone.frames(1, 40);
        }
    }

    /** Takes out the level's drops of power-ups: every hit's chance of one is 0. */
    static void noDrops() {
        Arrays.fill(loader().getHeaderValues(), 0);
    }

    /**
     * Sends the ball at a brick of the level's layer, straight up from just below it or straight
     * down from just above it, and runs the frame in which it hits.
     */
    static void shoot(int layer, int cell, boolean fromBelow) {
        StageLoader loader = loader();
        int id = loader.getLayerId(layer);
        int w = loader.getCellWidth(id), h = loader.getCellHeight(id);
        int[] at = loader.getTileGrid(layer)[cell];
        Body ball = ball();
        // positions and speeds are fixed point with 12 bits of fraction; the ball flies at 256 px/s
        int y = fromBelow ? (at[1] + 1) * h + (ball.radius >> 12) + 1 : at[1] * h - (ball.radius >> 12) - 1;
        // Centred on the cell: col * w + w / 2.
        ball.setupCircle((at[0] * w + w / 2) << 12, y << 12, 0, (fromBelow ? -256 : 256) << 12, ball.radius);
        ball.bounces = true;
        Phone.frames(1, 40);
    }

    /** The index of a cell of the given type in the lowest row of the layer's bricks, or -1. */
    static int lowest(int layer, int type) {
        int[][] grid = loader().getTileGrid(layer);
        int[] types = loader().getCellTypes(layer);
        int found = -1;
        for (int i = 0; i < types.length; i++) {
            // A larger grid[1] lies further down the layer. With >=, the last such cell in the
            // list wins a tie within a row.
            if (types[i] == type && (found < 0 || grid[i][1] >= grid[found][1])) {
                found = i;
            }
        }
        return found;
    }

    /** Sends the ball out through the bottom of the level, and runs the frames of its loss. */
    static void loseBall() {
        GameScreen screen = screen();
        Body ball = ball();
        ball.setupCircle(screen.levelAreaWidth / 2, screen.levelAreaHeightCur, 0, 256 << 12, ball.radius);
        // 20 frames, 0.8 s, for the loss to play out.
        Phone.frames(20, 40);
    }

    /**
     * Once the level is over, answers its results or its last screen with FIRE until the program
     * goes on: to the map, to the next stage or to the menu.
     */
    static void goOn() {
        GameScreen screen = screen();
        // Waits up to 60 frames for the results, or for play to have ended on its own.
        until(() -> GameCanvas.state != GameCanvas.PLAY || screen.isFinished(), 60);
        // Stops as soon as state or screen changes, so FIRE never reaches the next screen. At most
        // 40 presses.
        for (int i = 0; i < 40 && GameCanvas.state == GameCanvas.PLAY && screen() == screen; i++) {
            Phone.key(FIRE);
        }
        untilLoaded();
    }

    /** Leaves a game in progress for the main menu, as the pause menu's Main menu entry does. */
    static void leave() {
        int state = GameCanvas.state;
        // Only these states have a game to leave. A test that already went back to the menu is
        // left as it is.
        if (state == GameCanvas.MAP || state == GameCanvas.TITLE || state == GameCanvas.PLAY) {
            // Lets any loading in progress finish before the pause.
            untilLoaded();
            canvas().pause();
            canvas().start(GameCanvas.QUIT);
        }
    }
}
