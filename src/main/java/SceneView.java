/*
 * Declares a view contract over MIDP lcdui types. It covers coordinate queries, painting onto a
 * Graphics, and a family of add, attach and detach calls that each take an int and an ItemMenu,
 * some also taking String labels, Actor objects and Image arrays. No behaviour is defined here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface SceneView {
  int indexAt(int x, int y);

  void placeTile(int x, int y, ItemMenu tile);

  boolean isVisible(int index);

  void moveTo(int index, int delta);

  void paintLayer(int x, Graphics g);

  void paintTile(int x, Graphics g, ItemMenu tile);

  void setValue(int x, int y, int value);

  String describe(int code, int reason, int attempt);

  boolean isBlocked(int x, int y);

  int getWidthOf(int x);

  int getHeightOf(int x);

  int getCountOf(int x);

  void setEnabled(int x, boolean y);

  void resize(int x, int y);

  void scrollBy(int x, int y);

  void fillRect(int x, int y);

  void shift(int x, int y);

  boolean isActive(int x);

  void reset();

  void update();

  void attach(int x, ItemMenu y, int z);

  boolean isLocked(int x);

  void drawFrame(int x, ItemMenu y, int height, int width, int z);

  void addLabel(int x, ItemMenu y, String z, Actor h, int w);

  void addIcon(int x, ItemMenu y, String z, Image h, int w);

  void setBounds(int x, ItemMenu y, int z, int h);

  void addButton(int x, ItemMenu y, int z, int h, String w, Actor actor, Image[] images, int flags);

  /**
   * Takes one String, Actor and Image array, then a String array with a second Actor and Image
   * array, and finally an int of flags.
   */
  void addMenu(int x, ItemMenu y, int z, String h, Actor w, Image[] images,
               String[] labels, Actor labelActor, Image[] labelImages, int flags);

  void addList(int x, ItemMenu y, int z, String h, Actor w, Image[] images, int start, int count, int flags);

  void detach(int x, ItemMenu y, int z);

  void insert(int x, ItemMenu y);

  void paint(Graphics g, int z, int h);
}
