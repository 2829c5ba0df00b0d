/*
 * Declares menu operations over MIDP lcdui types, where entries carry a String with one Image or
 * an Image array and paintMenu draws onto a Graphics at x, y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface MenuView {
  void setSlot(int style, int itemCount, int align);

  void moveSelection(int width, int height);

  void clearAll();

  void setSize(int keyCode, int softKey);

  void addEntry(String title, Image icon, int align);

  /**
   * The sprites argument is not stored.
   */
  void addAnimatedEntry(int key, int type, String label, Image[] sprites, int flags);

  void paintMenu(Graphics g, int x, int y);

  int[] getRow(int delta);

  void setRowValue(int key, int transition);
}
