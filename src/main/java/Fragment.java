import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

/**
 * One part of a model: a list of commands. Command 1 draws a cached image: {1, x, y, slot}, with
 * x, y its top-left relative to the anchor and slot its ImageCache entry.
 */
public class Fragment {
    /** Where render draws; the actor being drawn sets it. */
    static Graphics graphics;

    private int[][] commands = new int[0][];

    /**
     * Both arguments are ignored. Until load runs, commands is empty and render draws nothing.
     */
    public Fragment(boolean isDefault, Model owner) {
    }

    public Fragment copy(Model owner) {
        Fragment copy = new Fragment(false, owner);
        // The command array is shared, not duplicated. load swaps in a new array rather than
        // editing it, so the copies stay apart.
        copy.commands = commands;
        return copy;
    }

    /**
     * u8 count, then count x {u8 command 1, s32 image id, u8 mode, x, y}; x and y are s8 when the
     * model has byte-sized bounds, else s16. The mode is ImageCache's: a palette, 253 PNG, 254
     * RGB, 255 RGBA.
     */
    public void load(Reader reader, boolean byteSized, boolean resume) throws EOFException {
        commands = new int[reader.readUnsignedByte()][];
        int[] slot = new int[2];
        for (int i = 0; i < commands.length; i++) {
            int command = reader.readUnsignedByte();
            int imageId = reader.readInt();
            int mode = reader.readUnsignedByte();
            int x = byteSized ? reader.readByte() : reader.readShort();
            int y = byteSized ? reader.readByte() : reader.readShort();
            // slot[0] receives the cache entry that the command then draws.
            ImageCache.checkCacheImage(imageId, mode, 0, 1, true, slot);
            commands[i] = new int[] {command, x, y, slot[0]};
        }
    }

    public int[][] getCommands() {
        return commands;
    }

    public void render(int x, int y, int time) {
        for (int i = 0; i < commands.length; i++) {
            // time is not used. Every command is drawn as the image in its slot.
            graphics.drawImage(ImageCache.getCachedFrame(commands[i][3]).getImage(),
                    x + commands[i][1], y + commands[i][2], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void loadInto(Surface2[] out) {
        // This and the size and offset getters use the first command only, so the fragment must
        // hold at least one.
        out[0] = ImageCache.getCachedFrame(commands[0][3]);
    }

    /** The image counts are handed back by Model.releaseParts. */
    public void release() {
    }

    public int getWidth() {
        return ImageCache.getCachedFrame(commands[0][3]).getWidth();
    }

    public int getHeight() {
        return ImageCache.getCachedFrame(commands[0][3]).getHeight();
    }

    public int getOffsetX() {
        return commands[0][1];
    }
}
