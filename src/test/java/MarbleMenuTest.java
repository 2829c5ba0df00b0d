/*
 * Checks that the main menu's route into Marbles opens the first adventure level in adventure mode
 * with its opening dialog up, and that once the dialog is answered the chain has started entering
 * the board and a painted frame is not one flat colour along row 176.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MarbleMenuTest {
    @Test
    public void theMainMenuStartsTheFirstAdventureLevel() throws Exception {
        Marbles.playFromMainMenu();
        assertEquals(GameCanvas.PLAY_MARBLE_STATE, GameCanvas.state);
        // Twelve 40 ms frames let the level finish loading, the same count Marbles.load runs after
        // starting a game.
        Phone.frames(12, 40);
        GameWorld world = Marbles.world();
        assertEquals(0, GameWorld.mode);
        assertEquals(0, world.getLevel());
        assertEquals(1, Marbles.dialogState());

        // past the level's intro the chain rolls in, and the frame shows the launcher at the pivot
        Marbles.answer();
        Phone.frames(10, 40);
        // firstOnBoard skips slots with a negative position, so a result below size means at least
        // one ball has reached the board.
        assertTrue(Marbles.firstOnBoard(world.chains[0]) < world.chains[0].size());
        Image frame = Phone.paint();
        // Compares the left edge with x 120, the middle of the 240-wide screen.
        assertNotEquals(pixel(frame, 0, 176), pixel(frame, 120, 176));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
