/*
 * Checks the static Resources helpers against the running MIDlet: key mapping, text formatting,
 * descriptor settings, in-memory records and resource lookup. The phone is started once for the
 * class, because these helpers read the descriptor and resources of the booted app.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void keysMapToTheKeypadDigitsTheGameSwitchesOn() {
        // Codes -1 to -5 become the character codes of 2, 8, 4, 6 and 5. Digit, star and hash keys
        // pass through unchanged, and the left soft key -6 maps to 0.
        assertEquals(50, Resources.mapKey(-1));
        assertEquals(56, Resources.mapKey(-2));
        assertEquals(52, Resources.mapKey(-3));
        assertEquals(54, Resources.mapKey(-4));
        assertEquals(53, Resources.mapKey(-5));
        assertEquals('7', Resources.mapKey('7'));
        assertEquals('*', Resources.mapKey('*'));
        assertEquals('#', Resources.mapKey('#'));
        assertEquals(0, Resources.mapKey(-6));
    }

    @Test
    public void formatFillsNumberedArgumentsAndTextsComeById() {
        // %n takes the nth argument, counted from 1, at every place it appears; a trailing % with
        // no number after it is kept as it is.
        assertEquals("3 of 5, 3", Resources.format("%1 of %2, %1", new String[] {"3", "5"}));
        assertEquals("100%", Resources.format("100%", new String[0]));
        assertEquals("7 launches left.", Resources.format(Resources.getString(254), new String[] {"7"}));
        // An id with no text gives null rather than throwing.
        assertNull(Resources.getString(-2));
    }

    @Test
    public void settingsAreTheDescriptorsNumberedAttributes() {
        // Numbered settings come back as strings, and a number or name with no attribute gives
        // null.
        assertEquals("600", Resources.getSetting(11));
        assertEquals("10", Resources.getSetting(12));
        assertNull(Resources.getSetting(99));
        assertNull(Resources.readSetting("DCHOC-GMG-0"));
    }

    @Test
    public void aRecordKeepsTheFirstNBytesAndIsReplacedOnSave() {
        // Only the first n bytes are kept, and a later save replaces the whole record, so the
        // shorter save leaves no old bytes behind.
        assertNull(Resources.loadRecord("test"));
        Resources.saveRecord("test", new byte[] {1, 2, 3}, 2);
        assertArrayEquals(new byte[] {1, 2}, Resources.loadRecord("test"));
        Resources.saveRecord("test", new byte[] {9}, 1);
        assertArrayEquals(new byte[] {9}, Resources.loadRecord("test"));
    }

    @Test
    public void aMissingResourceIsNone() throws Exception {
        // A missing resource gives null from readBytes and loadImage and an empty reader from
        // openReader, but openStream throws IOException.
        assertNull(Resources.readBytes(-1));
        assertNull(Resources.readBytes(12345));
        assertNull(Resources.loadImage(-1));
        assertEquals(0, Resources.openReader(12345).size());
        try {
            Resources.openStream(12345);
            fail();
        } catch (IOException e) {
        }
        assertEquals(4, Resources.openReader(65536).readInt());
    }
}
