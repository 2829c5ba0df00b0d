import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Arcade mode: GameConstants.rules played stage after stage on 3 lives, started with the
 * program's own GameCanvas action; a stage is cleared as the program's own finish does
 * (BattleField.reset, Board.setDone: what the cheat keys call).
 */
public class BrickArcadeTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
        // BeforeClass runs once, so the unlocks hold for every test in the class.
        Arrays.fill(Bricks.canvas().unlocked, true);
    }

    @After
    public void leave() {
        Bricks.leave();
    }

    @Test
    public void arcadePlaysItsStagesInOrderAndAddsUpTheirScores() {
        start();
        assertStage(0);
        clear(300);
        assertStage(1);
        clear(500);
        assertStage(2);
        // The total adds every cleared stage's score: 300 + 500 = 800.
        assertEquals(800, GameScreen.totalLevelScores);
        // Clearing a stage costs no life; all 3 are left.
        assertEquals(3, Bricks.level().getCounter());
    }

    @Test
    public void arcadeEndsAtTheMainMenuAfterTheBossOfItsLastStage() {
        start();
        // as if every stage but the last two had been cleared
        Bricks.level().stageIndex = GameConstants.rules.length - 2;
        clear(0);
        assertEquals(GameConstants.rules.length - 1, Bricks.level().stageIndex);
        // The last row starts with 3 instead of 1, and getTileRow()[0] follows it.
        assertArrayEquals(new int[] {3, 10}, GameConstants.rules[GameConstants.rules.length - 1]);
        assertEquals(3, Bricks.level().getTileRow()[0]);
        GameScreen screen = Bricks.screen();
        screen.special.setDone();
        // past its results, "All stages cleared!", then the main menu
        Bricks.until(() -> screen.isFinished(), 60);
        Phone.key(Bricks.FIRE);
        assertEquals(3, Phone.get(screen, "outcome"));
        Phone.key(Bricks.FIRE);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        // After the final stage, stageIndex moves one past the last row.
        assertEquals(GameConstants.rules.length, Bricks.level().stageIndex);
    }

    @Test
    public void arcadeEndsAtTheMainMenuWithItsLastLife() {
        start();
        // With secondaryCounter at 1, a single lost ball finishes the screen.
        Bricks.level().secondaryCounter = 1;
        Phone.key(Bricks.FIRE);
        Bricks.loseBall();
        assertTrue(Bricks.screen().isFinished());
        Bricks.goOn();
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        // Losing the last life puts stageIndex back to 0.
        assertEquals(0, Bricks.level().stageIndex);
    }

    /** Starts arcade mode as the main menu's Arcade entry does. */
    private static void start() {
        Bricks.seed();
        Bricks.canvas().start(GameCanvas.ARCADE);
        Bricks.untilLoaded();
    }

    /** Clears the stage with the given score, and goes on past its results. */
    private static void clear(int score) {
        Phone.set(Bricks.screen(), "score", score);
        Bricks.screen().room.reset();
        Bricks.goOn();
    }

    /**
     * The stage playing is rules row n, {1, level chunk, its sections...}: the level is loaded with
     * the tile sections listed (the chunk's section table follows 84 bytes of drop weights and a
     * count, 5 bytes an entry, the type last).
     */
    private static void assertStage(int n) {
        int[] rule = GameConstants.rules[n];
        GameLevel level = Bricks.level();
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertEquals(n, level.stageIndex);
        assertEquals(rule[1], level.getTileRow()[2]);
        assertArrayEquals(Arrays.copyOfRange(rule, 2, rule.length), level.getItemRow());
        byte[] chunk = Resources.readBytes(rule[1]);
        int tileSections = 0;
        for (int i = 2; i < rule.length; i++) {
            // 84 weight bytes plus the count byte put entry i at byte 85 + 5i, with its type at
            // +4. For example, section 2's type is byte 99. Sections of type 4 are not tile
            // sections.
            tileSections += chunk[85 + 5 * rule[i] + 4] == 4 ? 0 : 1;
        }
        assertEquals(tileSections, Bricks.loader().getActiveCount());
    }
}
