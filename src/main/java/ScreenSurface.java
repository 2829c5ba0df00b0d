/*
 * Adapts the Surface interface onto the MIDP Graphics of the frame being painted, which
 * setGraphics hands in. Drawing, clipping and translation calls pass straight to that Graphics.
 * Alpha, stroke and mode are only kept in fields and read back through getters. The region is
 * drawn only by paint, and counts as the one surface held. begin and end bracket clip changes, as
 * drawRegion does around its draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The Surface of the frame being painted: it draws straight into the frame's Graphics, and its
 * region is the Surface2 it shows.
 */
public class ScreenSurface implements Surface {
    /**
     * Null until setGraphics is called, so every drawing method needs it set first.
     */
    private Graphics g;
    private Surface2 region;
    private int alpha = 255;
    private int stroke;
    private int mode;
    /**
     * Filled by begin and read by end; a second begin before end overwrites the first saved clip.
     */
    private int savedX, savedY, savedW, savedH;

    void setGraphics(Graphics g) {
        this.g = g;
    }

    public void paint(Graphics graphics) {
        if (region != null) {
            // Placed with its top-left corner at 0,0 of the given Graphics, after whatever
            // translation that Graphics has.
            graphics.drawImage(region.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setRegion(Surface2 region) {
        this.region = region;
    }

    public Graphics getGraphics() {
        return g;
    }

    public void drawRegion(Surface2 region, int x, int y, int width, int height) {
        begin();
        // clipRect intersects with the current clip, so the region shows only where both overlap:
        // a clip of (0,0,100,100) and a rect at (80,80,40,40) leaves (80,80,20,20).
        g.clipRect(x, y, width, height);
        drawAt(region, x, y);
        end();
    }

    public void moveTo(int x, int y) {
        // MIDP translate is relative, so subtracting the current translation puts the origin at
        // absolute (x, y): from a translation of (5,5), moveTo(20,10) translates by (15,5).
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    public int getWidth() {
        return Resources.getScreenWidth();
    }

    public int getHeight() {
        return Resources.getScreenHeight();
    }

    public void setColor(int color) {
        g.setColor(color);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    /** Drawing goes straight into the frame, so there is nothing to flush. */
    public void flush() {
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Picks the colour the next drawing uses. */
    public void pickFont(int color) {
        setColor(color);
    }

    public void setStroke(int width) {
        stroke = width;
        // Zero gives solid lines and any other width gives dotted ones; the width itself is only
        // stored.
        g.setStrokeStyle(width == 0 ? Graphics.SOLID : Graphics.DOTTED);
    }

    public int getX() {
        return g.getTranslateX();
    }

    public int getY() {
        return g.getTranslateY();
    }

    public int getAnchor() {
        return Graphics.TOP | Graphics.LEFT;
    }

    public int getCount() {
        // Zero or one, depending only on whether setRegion last received a non-null region.
        return region == null ? 0 : 1;
    }

    public boolean contains(Surface2 other) {
        return other == region;
    }

    public int getFlags() {
        return stroke;
    }

    public int getLength() {
        return alpha;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Saves the clip; end restores it. */
    public void begin() {
        savedX = g.getClipX();
        savedY = g.getClipY();
        savedW = g.getClipWidth();
        savedH = g.getClipHeight();
    }

    public void end() {
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /** Sets the clip to the given area; the game draws gauges through it. */
    public void drawArc(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void fillArc(int x, int y, int width, int height) {
        g.fillArc(x, y, width, height, 0, 360);
    }

    public int getScrollX() {
        // The negated translation: after moveTo(-30, 0) this returns 30.
        return -g.getTranslateX();
    }

    public int getScrollY() {
        return -g.getTranslateY();
    }

    public int getDepth() {
        return g.getColor();
    }

    public int getRows() {
        return getHeight();
    }

    public void fillOval(int x, int y, int width, int height) {
        g.fillArc(x, y, width, height, 0, 360);
    }

    public int getState() {
        return alpha;
    }

    public int getMode() {
        return mode;
    }

    public void drawAt(Surface2 region, int x, int y) {
        g.drawImage(region.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
