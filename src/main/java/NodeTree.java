/**
 * Holds one node of a tree whose other nodes are fetched by index from an Animation, together with
 * per-node coordinate arrays and per-value key, value and flag tables. allocate must run before
 * the slot methods, because it creates the two child slots that addItem fills. countNodes follows
 * only the child under the cursor at each level, so it measures that one chain rather than the
 * whole tree.
 */
public class NodeTree implements NodeArrays {
  private Animation store;
  private int index;

  private boolean open;
  private int anchor;
  private short[] slots;
  private int used;
  private int cursor;

  private int[] slotKeys;
  private int[] slotValues;
  private int[] slotFlags;
  private int valueCount;

  private int pathLength;
  public int holeVoice;

  private int[] startX;
  private int[] startY;
  private int[] curX;
  private int[] curY;
  private int count;

  public NodeTree(int index, Animation store) {
    this.index = index;
    this.store = store;
  }

  public void clear() {
    slotKeys = null;
    slotValues = null;
    slotFlags = null;
    startX = null;
    startY = null;
    curX = null;
    curY = null;
    slots = null;
  }

  public int[] getCurX() {
    return curX;
  }

  public int[] getCurY() {
    return curY;
  }

  public int getCount() {
    return count;
  }

  public int[] getStartX() {
    return startX;
  }

  public int[] getStartY() {
    return startY;
  }

  // Allocate the per-node arrays and reset the child slots
  public void allocate(int count) {
    this.count = count;
    startX = new int[this.count];
    startY = new int[this.count];
    curX = new int[this.count];
    curY = new int[this.count];
    open = true;
    cursor = 0;
    used = 0;
    // Two child slots, where -1 means empty; the cursor starts at slot 0.
    slots = new short[2];
    for (int slot = 0; slot < 2; slot++)
      slots[slot] = -1;
  }

  public boolean isOpen() {
    return open;
  }

  // Add child tree index
  public boolean addItem(int value) {
    // Fills the lowest empty slot and returns true; once both slots hold children it returns false
    // and changes nothing. Values are cast to short, so only their low 16 bits are kept.
    for (int slot = 0; slot < 2; slot++)
      if (slots[slot] == -1) {
        used++;
        slots[slot] = (short) value;
        return true;
      }
    return false;
  }

  public int getIndex() {
    return index;
  }

  public void setAnchor(int anchor) {
    open = false;
    this.anchor = anchor;
  }

  public int getAnchor() {
    return anchor;
  }

  public void setCursor(int position) {
    // The cursor moves only to a filled slot; a call naming an empty slot is ignored.
    if (slots[position] != -1)
      this.cursor = position;
  }

  public int getCurrent() {
    return slots[cursor];
  }

  public int getCursor() {
    return cursor;
  }

  public int getUsed() {
    return used;
  }

  public int getSlot(int slot)
  {
    return slots[slot];
  }

  public void allocateValues(int valueCount) {
    this.valueCount = valueCount;
    final int order = 2;
    // A valueCount of 3 gives a total of 12 key and value entries, while slotFlags gets one entry
    // per value.
    final int total = (this.valueCount << order);

    // Four key and value entries per value
    slotKeys = new int[total];
    slotValues = new int[total];
    slotFlags = new int[this.valueCount];
  }

  public int getPathLength() {
    return pathLength;
  }

  public void setPathLength(int pathLength) {
    this.pathLength = pathLength;
  }

  public int[] getSlotKeys() {
    return slotKeys;
  }

  public int[] getSlotValues() {
    return slotValues;
  }

  public int[] getSlotFlags() {
    return slotFlags;
  }

  public int getValueCount() {
    return valueCount;
  }

  public int countNodes() {
    return countSubtree(this);
  }

  /**
   * Counts this node plus the chain reached through its current slot when it has a child; a root
   * whose current child has no children gives 2.
   */
  private int countSubtree(NodeTree node) {
    int total = 1;
    if (node.getUsed() > 0) {
      int left = node.getCurrent();
      total += countSubtree(store.getNode(left));
    }
    return total;
  }
}
