/**
 * The app as its screens see it: a change of language reaches it through changeLanguage.
 */
public interface Tickable {
    void changeLanguage(int language);
}
