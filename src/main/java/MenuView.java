import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu layout and drawing with rows addressed by index.
 */
public interface MenuView {
  void setSlot(int x, int y, int z);

  void moveSelection(int amount, int valign);

  void clearAll();

  void setSize(int x, int y);

  void addEntry(String x, Image y, int z);

  /**
   * Frames in z are picked by the frame argument.
   */
  void addAnimatedEntry(int frame, int x, String label, Image[] z, int w);

  void paintMenu(Graphics g, int x, int y);

  int[] getRow(int index);

  void setRowValue(int index, int value);
}
