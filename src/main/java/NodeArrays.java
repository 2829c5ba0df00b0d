/**
 * Read-only view of the per-node arrays a tree allocates; arrays may be null after clear.
 */
public interface NodeArrays {
  int[] getParents();
  int[] getSizes();
  int getCount();
  int[] getStarts();
  int[] getEnds();
}
