import javax.microedition.lcdui.Graphics;

/**
 * The screen flow: a stack of menus read from a resource, over the game's own states in
 * GameCanvas. The resource is a run of big-endian ints: the screen count, then per screen its
 * ItemMenu style, title text, select and back soft keys (-1 none) and entry count, then per entry
 * its text, icon actor (-1 none), the GameCanvas action it starts (0 none) and the screen it
 * opens (-1 none; screen 0, the main menu, replaces the whole stack).
 */
public class ScreenStack {
    private static final int LOAD_STEPS = 4;

    private int dataId;
    private GameCanvas canvas;
    private int[] data;
    // per screen: its offset in data, and its menu
    private int[] screens;
    private ItemMenu[] menus;
    /**
     * Holds at most eight screens, so the screen chain must not go deeper.
     */
    private int[] stack = new int[8];
    private int depth;
    private int loadStep;

    public ScreenStack(int dataId, GameCanvas canvas) {
        this.dataId = dataId;
        this.canvas = canvas;
    }

    public static int readInt(byte[] data, int pos) {
        // The top byte is left unmasked to keep the sign, so FF FF FF FF reads as -1.
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    /** 0..100 while the flow loads, one step per update; -1 once it runs. */
    public int getProgress() {
        // Steps 0 to 3 report 0, 25, 50 and 75.
        return loadStep < LOAD_STEPS ? loadStep * 100 / LOAD_STEPS : -1;
    }

    public void update(int delta) {
        if (loadStep < LOAD_STEPS) {
            // The current step is passed before the increment, so steps 0 to 3 each run once.
            load(loadStep++);
        } else if (GameCanvas.state != GameCanvas.MENU) {
            show(canvas.update(delta));
        } else {
            int[] result = menus[top()].getRow(delta);
            if (result != null) {
                choose(result);
            }
        }
    }

    private void load(int step) {
        if (step == 0) {
            byte[] bytes = Resources.readBytes(dataId);
            // Trailing bytes that do not fill a whole int are ignored.
            data = new int[bytes.length >> 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = readInt(bytes, i << 2);
            }
            screens = new int[data[0]];
            for (int s = 0, pos = 1; s < screens.length; s++) {
                screens[s] = pos;
                // A screen has five header ints plus four per entry, so three entries put the next
                // screen 17 ints on.
                pos += 5 + (data[pos + 4] << 2);
            }
        } else if (step == 1) {
            canvas.load();
        } else if (step == 2) {
            buildMenus();
        } else {
            depth = 0;
            // A started trial shows no menu, leaving the game state. Otherwise the main menu
            // opens.
            show(canvas.start(GameCanvas.TRIAL_START) ? -1 : 0);
        }
    }

    private void buildMenus() {
        menus = new ItemMenu[screens.length];
        for (int s = 0; s < screens.length; s++) {
            int pos = screens[s];
            ItemMenu menu = new ItemMenu();
            menu.setSlot(data[pos], data[pos + 4], 3);
            menu.addEntry(Resources.getString(data[pos + 1]), null, 1);
            for (int e = 0; e < data[pos + 4]; e++) {
                int entry = pos + 5 + (e << 2);
                String label = canvas.getLabel(data[entry + 2], Resources.getString(data[entry]));
                // Skipped entries keep their index e, so picks still map back to their data.
                if (label != null) {
                    menu.addItemWithSprite(e, 0, label, data[entry + 1] == -1 ? null : new Actor(data[entry + 1]), e);
                }
            }
            menu.setSize(data[pos + 2], 0);
            menu.setSize(data[pos + 3], 1);
            menu.moveSelection(Resources.getScreenWidth(), Resources.getScreenHeight());
            if (data[pos] == 100) {
                menu.layoutSlots(true);
            }
            menus[s] = menu;
        }
    }

    private int top() {
        return stack[depth - 1];
    }

    /** Shows menu screen s: screen 0 replaces the stack, one already on it is returned to. */
    private void show(int s) {
        if (s < 0) {
            return;
        }
        if (s == 0) {
            depth = 0;
        }
        // Unwinds to s if it is already on the stack, never below the bottom screen.
        while (depth > 1 && top() != s) {
            depth--;
        }
        if (depth == 0 || top() != s) {
            stack[depth++] = s;
        }
        // Each show resets the screen's menu state.
        menus[s].clearAll();
    }

    private void choose(int[] result) {
        int pos = screens[top()];
        if (result[0] == 1) {
            int entry = pos + 5 + (result[1] << 2);
            // An entry with no action, or whose action did not start, opens its screen instead.
            if (data[entry + 2] == 0 || !canvas.start(data[entry + 2])) {
                show(data[entry + 3]);
            }
        } else if (result[1] == data[pos + 3] && depth > 1) {
            depth--;
            menus[top()].clearAll();
        }
    }

    public void render(Graphics g) {
        if (GameCanvas.state != GameCanvas.MENU) {
            canvas.render(g);
        } else {
            canvas.paintBackground(g);
            menus[top()].paint(g);
        }
    }

    public void paint(Graphics g) {
        canvas.paintOverlay(g, 0, 0);
    }

    public void handleInput(int key, int type) {
        // Keys are dropped until loading finishes, since menus and top are not ready.
        if (loadStep < LOAD_STEPS) {
            return;
        }
        if (GameCanvas.state != GameCanvas.MENU) {
            canvas.handleKey(key, type);
        } else {
            menus[top()].setRowValue(key, type);
        }
    }

    /** The app resumes: a game in progress shows the pause menu. */
    public void showPauseMenu() {
        if (loadStep >= LOAD_STEPS) {
            show(canvas.pause());
        }
    }

    /** The trial's time limit has run out: its panel shows again. */
    public void showTrial() {
        canvas.showTrial();
    }

    /** The language changed: the menus are built again with its texts. */
    public void reset() {
        if (loadStep >= LOAD_STEPS) {
            buildMenus();
            menus[top()].clearAll();
        }
    }
}
