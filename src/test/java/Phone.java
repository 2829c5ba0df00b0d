import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless device, with the shipped
 * descriptor and records kept in memory, then stops its frame loop so that tests drive the frames
 * themselves: a frame delivers the buffered keys and updates the app, as GameApp.run does.
 */
class Phone {
    static DCColors app;

    static synchronized DCColors start() throws Exception {
        if (app == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "DCColors.jad", "DCColors"});
            while (GameApp.getInstance() == null) {
                Thread.sleep(10);
            }
            app = (DCColors) GameApp.getInstance();
            final boolean[] done = new boolean[1];
            Display.getDisplay(app).callSerially(new Runnable() {
                public void run() {
                    app.pauseApp();
                    done[0] = true;
                }
            });
            while (!done[0]) {
                Thread.sleep(10);
            }
            Resources.setPaused(false);
        }
        return app;
    }

    /** Runs n frames of dt ms each. */
    static void frames(int n, int dt) {
        for (int i = 0; i < n; i++) {
            Resources.beginFrame();
            app.update(dt);
        }
    }

    /** Starts the app and runs the frames of its boot and of the flow's loading. */
    static void boot() throws Exception {
        start();
        frames(15, 40);
    }

    /** Presses and releases a key: a press and a release frame. */
    static void key(int keyCode) {
        Resources.getClock().keyPressed(keyCode);
        frames(1, 40);
        Resources.getClock().keyReleased(keyCode);
        frames(1, 40);
    }

    /** Presses the soft key on the left (0) or right (1). */
    static void softKey(int side) {
        key(side == 0 ? -6 : -7);
    }

    /** Paints a frame into an image and returns it. */
    static Image paint() {
        Image image = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight());
        Graphics g = image.getGraphics();
        Resources.getClock().paint(g);
        return image;
    }

    /** A private field of the target (or of the class, for a static one), for a test to read. */
    static Object get(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError("no field " + name + ": " + e);
        }
    }

    /** Sets a private field of the target, for a test to arrange a state. */
    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new AssertionError("no field " + name + ": " + e);
        }
    }
}
