/*
 * Declares the drawing operations the game renders through: colour, alpha, stroke, clipping and
 * shape primitives, placing Surface2 regions, and getters for position, size, flags and mode.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Interface for a drawing surface used by the game's rendering code.
 */
public interface Surface {

    void paint(Graphics graphics);

    /**
     * A Surface2 region can be set as the current region, drawn at a position with a size, or
     * placed with drawAt.
     */
    void setRegion(Surface2 region);

    Graphics getGraphics();

    void drawRegion(Surface2 region, int x, int y, int width, int height);

    void moveTo(int x, int y);

    int getWidth();

    int getHeight();

    void setColor(int color);

    void setAlpha(int alpha);

    void translate(int x, int y);

    void flush();

    void fillRect(int x, int y, int width, int height);

    void clipRect(int x, int y, int width, int height);

    void drawRect(int x, int y, int width, int height);

    void drawLine(int x1, int y1, int x2, int y2);

    void pickFont(int color);

    void setStroke(int width);

    int getX();

    int getY();

    int getAnchor();

    int getCount();

    boolean contains(Surface2 other);

    int getFlags();

    int getLength();

    void setMode(int mode);

    void begin();

    void end();

    /**
     * Shooter.render calls this with rectangles as wide as the screen to show its shot gauge.
     */
    void drawArc(int x, int y, int width, int height);

    void fillArc(int x, int y, int width, int height);

    int getScrollX();

    int getScrollY();

    int getDepth();

    int getRows();

    void fillOval(int x, int y, int width, int height);

    int getState();

    int getMode();

    void drawAt(Surface2 region, int x, int y);
}
