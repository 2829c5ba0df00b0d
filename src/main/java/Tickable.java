/**
 * The app as its screens see it: a change of language reaches it through resetForNewScreen.
 */
public interface Tickable {
    void resetForNewScreen(int nextSlot);
}
