/**
 * Exposes four int arrays named for start and current x and y, and a count.
 */
public interface NodeArrays {
  int[] getCurX();
  int[] getCurY();
  int getCount();
  int[] getStartX();
  int[] getStartY();
}
