/*
 * Wraps a MIDP Image together with its Graphics when the image is mutable, plus an optional pixel
 * buffer, colour tables and a logical clip rectangle. setClip records the rectangle and, for
 * mutable images, applies it to the Graphics. getWidth, getHeight and getPixels then treat a
 * non-zero clip as the visible area, and pixel reads are offset by the clip origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Surface2 {

  private Image image;
  private Graphics graphics;
  private int[] buffer;
  private int[][] tables;
  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;


  public Surface2(Image image) {
    this.image = image;
    // An immutable image gets no Graphics, so getGraphics returns null for it.
    if (image.isMutable())
      graphics = image.getGraphics();
  }

  public Surface2(int width, int height) {
    image = Image.createImage(width, height);
    graphics = image.getGraphics();
  }

  public Surface2(int imageres) {
    this(Resources.loadImage(imageres));
  }

  public Surface2(int imageres, byte alpha) {
    this(Resources.loadImage(imageres));
  }

  public void setTables(int[][] colortables) {
    tables = colortables;
  }

  public int[][] getTables() {
    return tables;
  }

  public int[] getBuffer() {
    return buffer;
  }


  public void setBuffer(int[] rgbpixels) {
    if (rgbpixels != null) {
      int len = rgbpixels.length;
      // The buffer is kept while the input length stays the same, and made anew when it changes.
      if (buffer == null || buffer.length != len) {
        buffer = new int[len];
      }

      while (--len >= 0) {
        buffer[len] = rgbpixels[len];
      }
    } else {
      buffer = null;
    }
  }


  public void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    if (isMutable()) {
      // A zero width or height counts as no clip, so the Graphics clip is widened to the whole
      // image; resetClip relies on this.
      if (isClipped()) {
        graphics.setClip(x, y, width, height);
      } else {
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());  // reset
      }
    }
  }


  public void resetClip() {
    setClip(0, 0, 0, 0);
  }


  public boolean isClipped() {
    return (clipWidth != 0) && (clipHeight != 0);
  }

  public int getClipX() {
    return clipX;
  }

  public int getClipY() {
    return clipY;
  }

  public int getClipWidth() {
    return clipWidth;
  }

  public int getClipHeight() {
    return clipHeight;
  }

  public Image getImage() {
    return image;
  }

  public Graphics getGraphics() {
    return graphics;
  }

  public int getHeight() {
    return (clipHeight != 0) ? clipHeight : image.getHeight();
  }

  public void getPixels(int[] buffertoreceivepixels, int bufferoffset, int blocksize, int sx, int sy, int width, int height) {
    // Source coordinates are relative to the clip: with a clip origin of 10, 20, an sx of 5 reads
    // image column 15. The destination buffer arguments are passed through unchanged.
    if (isClipped()) {
      sx += clipX;
      sy += clipY;
    }
    image.getRGB(buffertoreceivepixels, bufferoffset, blocksize, sx, sy, width, height);
  }

  public int getWidth() {
    // A clip width of 30 makes this return 30 whatever the image size; with a clip width of 0 it
    // falls back to the image width.
    return (clipWidth != 0) ? clipWidth : image.getWidth();
  }

  public boolean isMutable() {
    return image.isMutable();
  }
}
