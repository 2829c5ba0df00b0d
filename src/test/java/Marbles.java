import java.util.Random;

/**
 * Drives the marble shooter inside the running MIDlet (see Phone): starts it with the program's
 * own GameCanvas actions, answers its dialogs with FIRE, and reaches the chain's private state so
 * that tests can arrange ball colours instead of relying on random ones.
 *
 * Play takes every frame as 40 ms whatever dt Phone.frames is given: GameScreen times its frames
 * with GameApp.lastFrameTime(), which the marble game's dialogs reset to 40 ms.
 */
class Marbles {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5;
    // dialog states of GameWorld
    static final int LOST = 2, WON = 3, WHAT_NEXT = 5;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas() {
        return ItemMenu.softkeyBar;
    }

    static GameWorld world() {
        return (GameWorld) Phone.get(canvas(), "world");
    }

    /** Boots, passes the trial panel and picks Marbles, Adventure and the carousel's first level. */
    static void playFromMainMenu() throws Exception {
        Phone.boot();
        Phone.frames(2, 40);
        Phone.softKey(0);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(FIRE);
        Phone.key(FIRE);
        Phone.key(FIRE);
    }

    /** Starts an adventure level as the Marbles menu's Adventure entry and the carousel do. */
    static GameWorld play(int level) {
        canvas().start(GameCanvas.MARBLE);
        ItemMenu.setCurrentSlot(level);
        return load(GameCanvas.PLAY_MARBLE);
    }

    /**
     * Starts a game with a GameCanvas action and runs the frames of its loading. The game's
     * random colours and power-ups are seeded, so that a failure shows again on the next run.
     */
    static GameWorld load(int action) {
        ((Random) Phone.get(MathUtil.class, "random")).setSeed(1);
        canvas().start(action);
        Phone.frames(12, 40);
        return world();
    }

    /**
     * Answers dialogs with FIRE until play goes on, the game is left or the retry menu shows,
     * including the hints that an unlock shows on the first frame of play.
     */
    static void answer() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 60; i++) {
            if (GameCanvas.state != GameCanvas.PLAY_MARBLE_STATE) {
                return;
            }
            if (world().dialog != null && dialogState() == WHAT_NEXT) {
                return;
            }
            if (world().dialog != null) {
                Phone.key(FIRE);
                quiet = 0;
            } else {
                Phone.frames(1, 40);
                quiet = world().isMessageState() || nextState() != -1 ? 0 : quiet + 1;
            }
        }
    }

    /** Answers the retry menu, once it has opened (500 ms): entry 0 retries, 1 quits. */
    static void choose(int entry) {
        Phone.frames(13, 40);
        for (int i = 0; i < entry; i++) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        Phone.frames(1, 40);
    }

    /** Runs frames until the condition holds, at most max. */
    static void until(Condition condition, int max) {
        for (int n = 0; n < max && !condition.holds(); n++) {
            Phone.frames(1, 40);
        }
    }

    /** Runs frames of play until a dialog opens, at most max. */
    static void untilDialog(GameWorld world, int max) {
        until(() -> world.dialog != null, max);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        Resources.getClock().keyPressed(keyCode);
        Phone.frames(n, 40);
        Resources.getClock().keyReleased(keyCode);
        Phone.frames(1, 40);
    }

    /**
     * Lets a spiral level's chain roll in for 12 s, then turns the board anticlockwise (5/512 turn
     * a frame) until the chain's middle stands over the launcher, which shoots straight up.
     */
    static SoundSequencer chainOverLauncher(GameWorld world) {
        answer();
        Phone.frames(300, 40);
        hold(RIGHT, 41);
        return world.chains[0];
    }

    /** Leaves a game in progress, paused or not, as the pause menu's Main menu entry does. */
    static void leave() {
        if (GameCanvas.state == GameCanvas.PLAY_MARBLE_STATE) {
            canvas().pause();
        }
        if (world().chains != null) {
            canvas().start(GameCanvas.QUIT);
        }
    }

    static int nextState() {
        return ((Integer) Phone.get(GameWorld.class, "nextState")).intValue();
    }

    /** The dialog state shown last (0 while playing). */
    static int dialogState() {
        return ((Integer) Phone.get(world(), "lastState")).intValue();
    }

    // ---- the chain: slot 0 is its back; slots below firstOnBoard wait off the board

    static int[] kinds(SoundSequencer chain) {
        return (int[]) Phone.get(chain, "slotKind");
    }

    static int[] flags(SoundSequencer chain) {
        return (int[]) Phone.get(chain, "slotFlag");
    }

    static int[] positions(SoundSequencer chain) {
        return (int[]) Phone.get(chain, "slotPosition");
    }

    static int firstOnBoard(SoundSequencer chain) {
        int i = 0;
        while (i < chain.size() && positions(chain)[i] < 0) {
            i++;
        }
        return i;
    }

    /** Makes the balls on the board plain balls of the repeated colours, from the back forward. */
    static void colour(SoundSequencer chain, int[] pattern) {
        int first = firstOnBoard(chain);
        for (int i = first; i < chain.size(); i++) {
            kinds(chain)[i] = pattern[(i - first) % pattern.length];
            flags(chain)[i] = -1;
        }
    }

    /** Makes the next shot a ball of the given colour. */
    static void loadShot(GameWorld world, int kind) {
        ((int[]) Phone.get(world, "waveQueue"))[((Integer) Phone.get(world, "queueHead")).intValue()] = kind;
    }
}
