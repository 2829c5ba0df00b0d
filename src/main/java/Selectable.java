/*
 * Declares selection handling for a component that paints its selection on a MIDP Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Selectable {
  boolean isSelectable(int index);

  int getOptionAt(int index);

  void paintSelection(Graphics g);

  void setSelection(int x, int y);

  void clearSelection();

  void select(int index);

  String getLabel();

  int getSelection();
}
