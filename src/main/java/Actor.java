import javax.microedition.lcdui.Graphics;

/**
 * Plays one of its models' animations: the current animation, its time and how many more times
 * it plays. A loop count below 0 plays for ever.
 */
public class Actor {
    private Model[] anims;
    private int anim;
    private int time;
    private int loops;
    private boolean loop;

    public Actor(Model[] anims, boolean loop) {
        this.anims = anims;
        this.loop = loop;
        // A non-looping actor plays its animation once; -1 marks endless play.
        loops = loop ? -1 : 1;
    }

    public Actor(Model model, boolean loop) {
        this(new Model[] {model}, loop);
    }

    public Actor(Model model) {
        this(model, true);
    }

    /**
     * Resource id: u8 loop flag, u8 count, count x s32 model id, one animation each. Id -1 is the
     * empty default model.
     */
    public Actor(int id) {
        // Starts from the default model, so id -1, or a read that fails before the models load,
        // leaves one default animation that loops.
        this(ImageCache.loadSprite(-1), true);
        if (id != -1) {
            try {
                Reader reader = Resources.openReader(id);
                // A read error after this line keeps the loop flag already read but leaves the
                // default model in place.
                loop = reader.readBoolean();
                loops = loop ? -1 : 1;
                int[] ids = new int[reader.readUnsignedByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = reader.readInt();
                }
                anims = ImageCache.loadSprites(ids);
            } catch (java.io.IOException e) {
            }
        }
    }

    public Model getModel() {
        return anims[anim];
    }

    public int getAnimationCount() {
        return anims.length;
    }

    public int getAnimation() {
        return anim;
    }

    /** loops -2 keeps the constructor's choice, -1 loops for ever, n plays n times. */
    public void setAnimation(int anim, int loops, boolean restart) {
        this.anim = anim;
        // Example: with the constructor's loop flag false, -2 gives 1, so the animation plays
        // once.
        this.loops = loops == -2 ? (loop ? -1 : 1) : loops;
        if (restart) {
            time = 0;
        }
    }

    public void setLooping(boolean looping) {
        loops = looping ? -1 : 1;
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void update(int ms) {
        if (!isFinished()) {
            time += ms;
            int duration = getDuration();
            // Only endless play wraps the time, and a duration of Integer.MAX_VALUE never wraps.
            // Example: duration 400 and time 950 become 150.
            if (loops < 0 && duration != Integer.MAX_VALUE && time >= duration) {
                time %= duration;
            }
        }
    }

    public boolean isFinished() {
        int duration = getDuration();
        // Finished once time reaches duration × loops. Example: 3 loops of 400 ms end at 1200.
        return loops >= 0 && duration != Integer.MAX_VALUE && time >= duration * loops;
    }

    public int getDuration() {
        return getModel().getMaxTime();
    }

    public int getElapsed() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setFrame(int frame) {
        time = getModel().getOffset(frame);
    }

    public int getFrameCount() {
        return getModel().getPartCount();
    }

    public Fragment getFrame(int frame) {
        return getModel().getPart(frame);
    }

    public int getWidth() {
        return getModel().getWidth();
    }

    public int getHeight() {
        return getModel().getHeight();
    }

    public int getOffsetX() {
        return -getModel().getCenterX();
    }

    public int getOffsetY() {
        return -getModel().getCenterY();
    }

    /** Draws the current frame with its anchor at x, y; a finished animation shows its end. */
    public void draw(Graphics g, int x, int y) {
        // Fragment.render draws through this static, so it must be set before renderPart.
        Fragment.graphics = g;
        // One before the duration, so a finished animation holds its last frame instead of drawing
        // past the end.
        int t = isFinished() ? getDuration() - 1 : time;
        getModel().renderPart(x, y, t);
    }

    /** Draws on the frame being painted. */
    public void draw(int x, int y) {
        draw(Resources.getSurface().getGraphics(), x, y);
    }

    /** An independent player over copies of the same models. */
    public Actor copy() {
        Model[] models = new Model[anims.length];
        for (int i = 0; i < models.length; i++) {
            models[i] = anims[i].copy();
            // One more reference per copied model; release hands it back through releaseParts.
            ImageCache.addReferences(models[i], 1);
        }
        Actor actor = new Actor(models, loop);
        actor.anim = anim;
        actor.loops = loops;
        actor.time = time;
        return actor;
    }

    public void release() {
        for (int i = 0; i < anims.length; i++) {
            anims[i].releaseParts();
        }
    }
}
