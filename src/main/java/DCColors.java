/*
 * Runs an application's startup and then hands the frame loop to a screen stack. While loading,
 * each update runs one of six steps, render draws a progress bar and input is ignored. The steps
 * build the sprites, the fonts, the menu arrows, the main ScreenStack and the soft keys, then
 * drain the image queue. After the last step the stack becomes the current screen: later updates
 * tick it, render shows either its progress in the bar's second half or the screen itself, and
 * input and state changes go to it. changeLanguage resets the stack and reloads the soft keys for
 * the new language.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCColors extends GameApp implements Tickable {
    private ScreenStack flow;
    private ScreenStack current;
    private ScreenStack next;
    private boolean loaded;
    private boolean stepping;
    private int stepCount;
    private int stepIndex;
    private int progress;
    private boolean softKeysLoaded;

    public static BitmapFont labelStyle;
    private BitmapFont titleStyle;
    private BitmapFont hintStyle;

    private static boolean checkPending = false;
    public static boolean restricted = (checkPending)? false : false;

    private static boolean tableLoaded = false;
    private static String[] keyTable = null;

    /**
     * next is only assigned when loading ends, so this swap makes flow current on the first tick
     * after that.
     */
    public void update(int delta) {
        if (!loaded) {
            advanceStep();
            return;
        }

        if (next != current) {
            current = next;
        }

        if (current != null) {
            current.update(delta);
            // progress latches: once it is -1 the screen is never polled again, and render
            // switches from the bar to drawing the screen.
            if (progress != -1) {
                progress = current.getProgress();
            }
        }
    }

    /**
     * The first call only sets up the counter and returns. The next six calls run steps 0 to 5,
     * one per call, and the call after that finishes, so loading takes eight ticks.
     */
    private void advanceStep() {
        if (!stepping) {
            stepCount = 6;
            stepIndex = 0;
            stepping = true;
            return;
        }

        if (stepIndex < stepCount) {
            // Order matters: step 3 builds GameCanvas from the three fonts made in step 1, so
            // running it earlier would pass null fonts.
            switch (stepIndex) {
                case 0: setupLevelSelect(); break;
                case 1: createFonts(); break;
                case 2: setupMenuArrows(); break;
                case 3: flow = new ScreenStack(65536, new GameCanvas(this, labelStyle, titleStyle, hintStyle)); break;
                case 4: loadSoftKeys(); break;
                case 5:
                    // The queue size is read again on each pass of this loop.
                    for (int idx = 0; idx < ImageCache.queueSize(); idx++)
                        ImageCache.updateQueue();
                    break;
            }
            stepIndex++;
        } else {
            // Clearing stepping here turns input back on and moves render from the step bar to the
            // screen's progress.
            loaded = true;
            stepping = false;
            next = flow;
            resetTiming();
        }
    }

    /**
     * Builds seven actors from the listed ids, in that order, plus one separate actor, and passes
     * both to ItemMenu; loadPalettes runs before any Actor is made.
     */
    private void setupLevelSelect() {
        ImageCache.loadPalettes();

        int[] ids = {65928, 65917, 65908, 65912, 65914, 65959, 65958};
        Actor[] sprites = new Actor[ids.length];
        for (int idx = 0; idx < ids.length; idx++)
            sprites[idx] = new Actor(ids[idx]);

        ItemMenu.initSprites(sprites, new Actor(65909));
    }

    private void createFonts() {
        // An IOException is swallowed, so styles built before the failure keep their new values
        // and later ones keep their old ones.
        try {
            Image labelImg = null;
            Image titleImg = null;
            Image hintImg = null;

            Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

            // Images and glyph streams are only supplied when restricted is set; otherwise each
            // style gets nulls alongside its system font.
            if (restricted) {
                labelImg = Resources.loadImage(-1);
                titleImg = Resources.loadImage(-1);
                hintImg = Resources.loadImage(-1);
            }

            labelStyle = new BitmapFont(labelImg, (restricted) ? Resources.openStream(-1) : null, labelFont, 0, -1);
            titleStyle = new BitmapFont(titleImg, (restricted) ? Resources.openStream(-1) : null, titleFont, 16777215, 0);
            hintStyle = new BitmapFont(hintImg, (restricted) ? Resources.openStream(-1) : null, titleFont, 8025937, 0);

            // titleStyle fills both the first and the third argument.
            ItemMenu.setFonts(titleStyle, labelStyle, titleStyle, hintStyle);

        } catch (IOException e) {}
    }

    private void setupMenuArrows() {
        Model[] arrowUpAnims = ImageCache.loadSprites(new int[] {65570, 65572, 65571});
        Model[] arrowDownAnims = ImageCache.loadSprites(new int[] {65573, 65575, 65574});

        ItemMenu.setArrowSprites(new Actor(arrowUpAnims, true), new Actor(arrowDownAnims, true));

        Model[] scrollUpAnims = ImageCache.loadSprites(new int[] {65576, 65577});
        Model[] scrollDownAnims = ImageCache.loadSprites(new int[] {65578, 65579});

        ItemMenu.setScrollSprites(new Actor(scrollUpAnims, true), new Actor(scrollDownAnims, true));
    }

    /**
     * The softKeysLoaded guard stops a repeat load; changeLanguage clears it to force one.
     */
    private void loadSoftKeys() {
        if (softKeysLoaded) return;

        byte[] data = Resources.readBytes(1966224);

        // Each record: soft key id byte, text id (4 bytes), cached flag, icon image id (4 bytes), type byte
        for (int pos = 0, len = data.length; pos < len;) {
            // Each record is 11 bytes (1+4+1+4+1), so pos moves 11 per pass and the loop stops
            // when it reaches the end of the data.
            byte keyId = data[pos++];
            int textId = ScreenStack.readInt(data, pos);
            pos += 4;

            boolean cached = data[pos++] == 1;

            int iconId = ScreenStack.readInt(data, pos);
            pos += 4;

            byte type = data[pos++];

            Image img = null;
            // An icon id of -1 means no image, and the soft key is defined with null.
            if (iconId != -1) {
                // The cached flag chooses between the shared ImageCache and a fresh Resources load
                // for the icon.
                if (cached) img = ImageCache.getImage(iconId);
                else img = Resources.loadImage(iconId);
            }
            Resources.defineSoftKey(keyId, textId, img, type);
        }

        softKeysLoaded = true;
    }

    public void paintOverlay(Graphics g) {
        if (current != null) current.paint(g);
    }

    public void render(Graphics g) {
        if (stepping) {
            // Loading fills the first half of the bar: at step 3 of 6 this is 3*50/6 = 25 percent.
            drawProgressBar(g, stepIndex * 50 / stepCount);
        } else if (current != null) {
            // Screen progress fills the second half: a progress of 60 draws 50 + 30 = 80 percent.
            if (progress != -1) drawProgressBar(g, 50 + (progress >> 1));
            else current.render(g);
        }
    }

    public void handleInput(int key, int type) {
        // Keys pressed during loading are dropped.
        if (stepping) return;

        if (current != null) current.handleInput(key, type);
    }

    /**
     * Only states 1 (a resume) and 5 (the trial's time is up) reach the screens; others do nothing.
     */
    public void setState(int state) {
        if (stepping) return;

        if (current != null) {
            if (state == 1) current.showPauseMenu();
            else if (state == 5) current.showTrial();
        }
    }

    public void changeLanguage(int language) {
        // flow only exists once loading is done, so the reset is skipped before then; the soft
        // keys are then reloaded with the new language in place.
        if (loaded) flow.reset();
        Resources.setLanguage(language);

        if (checkPending) {
            boolean oldRestricted = DCColors.restricted;

            checkLicense();

            if (oldRestricted != DCColors.restricted) {
                createFonts();
            }
        }

        softKeysLoaded = false;
        loadSoftKeys();
    }

    private static void checkLicense() {
        if (!tableLoaded && "null" != null) {
            String encoded = "null";
            int pos = 0, idx = 0;
            keyTable = new String[(encoded.length() + 1) / 3];
            while (pos < encoded.length()) {
                keyTable[idx] = encoded.substring(pos, pos + 2);
                pos += 3; idx++;
            }
            tableLoaded = true;
        }
        for (int idx = 0; idx < keyTable.length; idx++) {
            if (keyTable[idx].equals(Resources.getLanguageCode())) {
                restricted = false; break;
            } else if (idx == keyTable.length - 1) {
                restricted = true;
            }
        }
    }

    /**
     * Redraws the whole screen each call with a centred bar; on a 240 by 320 screen the bar is 151
     * by 8 at (44, 156), and progress 50 fills 75 pixels of it.
     */
    public static void drawProgressBar(Graphics g, int progress) {
        int screenW = Resources.getScreenWidth(), screenH = Resources.getScreenHeight();

        // Fill screen with white color
        g.setColor(16777215);
        g.fillRect(0, 0, screenW, screenH);

        int barW = screenW * 17 / 27, barH = Math.max(screenH / 37, 5);
        // Shift binds looser than minus, so this is (screenW - barW) / 2.
        int barX = screenW - barW >> 1, barY = screenH - barH >> 1;
        int progressW = barW * progress / 100;
        // Fill background bar with medium gray
        g.setColor(11184810);
        g.fillRect(barX, barY, barW, barH);
        // Fill progress bar with black
        g.setColor(0);
        g.fillRect(barX, barY, progressW, barH);
    }
}
