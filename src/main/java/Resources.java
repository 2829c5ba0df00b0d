import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas the MIDlet shows, and the static platform API the game calls for the
 * screen, keys, soft keys, texts, resource data, settings and records.
 *
 * Resource id n ships as the jar file /res/n; texts ship as /lang/<code>.txt, one "id=text" per
 * line in UTF-8; numbered setting n is the descriptor attribute "DCHOC-" + n.
 */
public class Resources extends Canvas {
    private static final String[] LANGUAGES = {"en"};
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    // the shortest frame: a faster loop would give the game frames of 0 ms
    private static final int FRAME_MS = 20;

    private static Resources canvas;
    private static GameApp app;
    private static int language;
    private static Hashtable texts;
    private static Hashtable softKeyDefs = new Hashtable();
    // shown soft keys: [0] the left one, [1] the right one, -1 for none
    private static int[] shownKeys = {-1, -1};
    // key events buffered until the next frame, two ints each: key, type
    private static Vector events = new Vector();
    private static Vector heldKeys = new Vector();
    private static boolean paused;
    private static long frameStart;
    private static ScreenSurface surface = new ScreenSurface();
    private int time;

    private Resources() {
        setFullScreenMode(true);
    }

    // ---- lifecycle, as GameApp drives it

    public static void attach(GameApp midlet) {
        app = midlet;
        canvas = new Resources();
    }

    public static void initialize() {
        setLanguage(language);
    }

    public static void startAll(boolean show) {
        if (show) {
            GameApp.setDisplayable(canvas);
        }
    }

    /** Hands the key events buffered since the last frame to the app, in order. */
    public static void beginFrame() {
        frameStart = System.currentTimeMillis();
        int[] pending;
        // Copied under the lock and handled outside it, so key callbacks arriving meanwhile are
        // not held up while the app runs.
        synchronized (events) {
            pending = new int[events.size()];
            for (int i = 0; i < pending.length; i++) {
                pending[i] = ((Integer) events.elementAt(i)).intValue();
            }
            events.removeAllElements();
        }
        for (int i = 0; i < pending.length; i += 2) {
            app.handleInput(pending[i], pending[i + 1]);
        }
    }

    /** State 0 is a pause: every held key is released; 1 is a resume; 2 ends a frame. */
    public static void notifyState(int state) {
        if (state == 0) {
            // Releases are queued before pausing so the app never keeps a key down across the
            // pause. Type 1 passes the pause filter anyway.
            synchronized (events) {
                for (int i = 0; i < heldKeys.size(); i++) {
                    queue(((Integer) heldKeys.elementAt(i)).intValue(), 1);
                }
                heldKeys.removeAllElements();
            }
        }
        // Every state other than 0, including 2, clears the pause.
        setPaused(state == 0);
    }

    /** Paints the frame now, then waits out the rest of the shortest frame. */
    public static void flushState() {
        canvas.repaint();
        canvas.serviceRepaints();
        // For example, a frame started at 1000 with the clock now at 1008 sleeps 12 ms. A frame
        // that ran long does not sleep.
        long wait = frameStart + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void pauseAll() {
        setPaused(true);
    }

    public static void stopAll() {
        // A zero-length vibration stops any vibration still running.
        notifyHit(0);
    }

    public static void releaseAll() {
        clearSoftKeys();
        texts = null;
    }

    public static Resources getClock() {
        return canvas;
    }

    public void advance(int ms) {
        time += ms;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    protected void paint(Graphics g) {
        // Set before app.render so getSurface draws with this frame's Graphics.
        surface.setGraphics(g);
        app.render(g);
        // the soft keys are the phone's: drawn over the whole screen, whatever clip the game left
        g.setClip(0, 0, getWidth(), getHeight());
        int h = getSoftKeyHeight();
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for (int side = 0; side < 2; side++) {
            // Definition layout: [0] text, [1] icon, [2] type.
            Object[] def = (Object[]) softKeyDefs.get(new Integer(shownKeys[side]));
            if (def == null) {
                continue;
            }
            int x = side == 0 ? 2 : getWidth() - 2;
            int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
            // An icon wins over text. The text is drawn black one pixel right and down, then
            // white, as a shadow.
            if (def[1] != null) {
                g.drawImage((Image) def[1], x, getHeight() - 1, anchor);
            } else if (def[0] != null) {
                g.setColor(0);
                g.drawString((String) def[0], x + 1, getHeight() - 1, anchor);
                g.setColor(0xFFFFFF);
                g.drawString((String) def[0], x, getHeight() - 2, anchor);
            }
        }
        app.paintOverlay(g);
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        // Soft keys never enter heldKeys and queue their shown id with type 3, so they get no
        // release or repeat.
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
            int id = shownKeys[keyCode == LEFT_SOFT_KEY ? 0 : 1];
            if (id != -1) {
                queue(id, 3);
            }
            return;
        }
        synchronized (events) {
            heldKeys.addElement(new Integer(keyCode));
            queue(keyCode, 0);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (events) {
            // A release is queued only for a press still held, so keys already released by a pause
            // are not released twice.
            if (heldKeys.removeElement(new Integer(keyCode))) {
                queue(keyCode, 1);
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // Repeats count only for keys whose press was seen.
        if (heldKeys.contains(new Integer(keyCode))) {
            queue(keyCode, 2);
        }
    }

    private static void queue(int key, int type) {
        synchronized (events) {
            // While paused only releases get through.
            if (!paused || type == 1) {
                events.addElement(new Integer(key));
                events.addElement(new Integer(type));
            }
        }
    }

    /**
     * Maps a key code to the keypad digit the game switches on: 50 up, 52 left, 53 fire, 54 right,
     * 56 down. Digits, * and # map to themselves; any other key gives 0.
     */
    public static int mapKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return '2';
            case LEFT: return '4';
            case FIRE: return '5';
            case RIGHT: return '6';
            case DOWN: return '8';
        }
        return 0;
    }

    // ---- screen

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /** The surface of the frame being painted. */
    public static Surface getSurface() {
        return surface;
    }

    public static int getSoftKeyHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    // ---- soft keys: a definition per id (text, icon, type 2 = the right-hand back key)

    public static void defineSoftKey(int id, int textId, Image icon, int type) {
        // The text is looked up now, so a later language change does not alter an already defined
        // key.
        softKeyDefs.put(new Integer(id), new Object[] {getString(textId), icon, new Integer(type)});
    }

    /** Shows a defined soft key on its side; the position argument is always 0. */
    public static void setSoftKey(int id, int position) {
        Object[] def = (Object[]) softKeyDefs.get(new Integer(id));
        if (def != null) {
            // Type 2 goes right and any other type left, replacing whatever that side showed.
            shownKeys[((Integer) def[2]).intValue() == 2 ? 1 : 0] = id;
        }
    }

    public static void clearSoftKeys() {
        shownKeys[0] = -1;
        shownKeys[1] = -1;
    }

    /** The trial panels are dropped: their soft keys go with them. */
    public static void reset() {
        clearSoftKeys();
    }

    // ---- feedback: a vibration of the given length

    public static void notifyHit(int ms) {
        if (app != null) {
            javax.microedition.lcdui.Display.getDisplay(app).vibrate(ms);
        }
    }

    public static void playSound(int ms) {
        notifyHit(ms);
    }

    public static void clearCommands() {
        notifyHit(50);
    }

    // ---- texts

    public static void setLanguage(int index) {
        language = index;
        // The table is replaced before reading, so a missing file leaves every getString returning
        // null.
        texts = new Hashtable();
        byte[] data = readFile("/lang/" + LANGUAGES[language] + ".txt");
        if (data == null) {
            return;
        }
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(new java.io.ByteArrayInputStream(data), "UTF-8");
            for (int c = in.read(); ; c = in.read()) {
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Lines with no '=' or starting with it are skipped. The id is trimmed and the
                    // text is not, so "12 = Play" gives 12 mapped to " Play".
                    if (eq > 0) {
                        texts.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
        }
    }

    public static String getLanguageCode() {
        return LANGUAGES[language];
    }

    /** The text with this id, or null when there is none. */
    public static String getString(int id) {
        if (texts == null) {
            // Reloads lazily after releaseAll dropped the texts.
            setLanguage(language);
        }
        return (String) texts.get(new Integer(id));
    }

    /** Text 4, the "press a key" line, without its first n characters. */
    public static String getSuffix(int n) {
        String s = getString(4);
        // Null or a text shorter than n gives "". A length equal to n also gives "".
        return s == null || s.length() < n ? "" : s.substring(n);
    }

    /** Replaces %1 .. %9 in the pattern by the matching argument. */
    public static String format(String pattern, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // "%1" maps to argument 0. For example "%2 of %1" with {"a", "b"} gives "b of a". A %
            // before anything but 1..9 is kept as is.
            int arg = i + 1 < pattern.length() ? pattern.charAt(i + 1) - '1' : -1;
            if (c == '%' && arg >= 0 && arg < 9) {
                // A placeholder past the end of args is dropped rather than kept.
                if (arg < args.length) {
                    sb.append(args[arg]);
                }
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- resource data by id; id -1, or one that does not ship, is none

    private static byte[] readFile(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end, which ends the loop.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytes(int id) {
        return id == -1 ? null : readFile("/res/" + id);
    }

    /** A reader over the resource; an empty one when there is none. */
    public static Reader openReader(int id) {
        byte[] data = readBytes(id);
        if (data == null) {
            // Never returns null: a missing id yields a reader over zero bytes.
            data = new byte[0];
        }
        return ByteReader.wrap(data, 0, data.length);
    }

    public static DataInputStream openStream(int id) throws IOException {
        byte[] data = readBytes(id);
        if (data == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    /** The resource decoded as a PNG image, or null. */
    public static Image loadImage(int id) {
        byte[] data = readBytes(id);
        // Data that is no valid image makes createImage throw rather than return null.
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    // ---- settings

    /** Numbered setting n, the descriptor attribute "DCHOC-" + n, or null. */
    public static String getSetting(int n) {
        return readSetting("DCHOC-" + n);
    }

    public static String readSetting(String name) {
        return app.getAppProperty(name);
    }

    // ---- records: one record per named store

    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // The store keeps a single record, and the first record added to a store gets id
                // 1.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that does not exist yet, or any other failure, reads as no record.
            return null;
        }
    }

    /** Stores the first n bytes of data as the record of that name. */
    public static void saveRecord(String name, byte[] data, int n) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() > 0) {
                    // Failures to save are ignored, leaving the old record or none.
                    rs.setRecord(1, data, 0, n);
                } else {
                    rs.addRecord(data, 0, n);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
