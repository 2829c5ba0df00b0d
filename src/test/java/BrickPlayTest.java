import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The brick-breaker's rules, played in the running MIDlet: each test enters a tile of world map 1
 * with the program's own flow, sends the ball where the rule is decided, and reads the outcome
 * from the level, the map and the lives.
 */
public class BrickPlayTest {
    private static final int UP = Bricks.UP, FIRE = Bricks.FIRE;

    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
    }

    @After
    public void leave() {
        Bricks.leave();
    }

    @Test
    public void aBrickTakesFourHitsAndEachScores100() {
        Bricks.toMap();
        GameScreen screen = Bricks.enter(2, 6);
        Bricks.noDrops();
        Phone.key(FIRE);
        // a small brick with nothing below it, made a four-hit one (0): the shipped levels have none
        int brick = Bricks.lowest(0, 3);
        int[] types = Bricks.loader().getCellTypes(0);
        // Type 0 needs four hits: each hit raises the type by one, and the hit at type 3 breaks it
        // to -1.
        types[brick] = 0;
        int live = screen.room.liveCount;
        for (int hit = 1; hit <= 3; hit++) {
            Bricks.shoot(0, brick, true);
            assertEquals(hit, types[brick]);
            // Every hit scores 100, even one that leaves the brick standing.
            assertEquals(hit * 100, Bricks.score());
            // liveCount drops only when a brick breaks.
            assertEquals(live, screen.room.liveCount);
        }
        Bricks.shoot(0, brick, true);
        assertEquals(-1, types[brick]);
        assertEquals(400, Bricks.score());
        assertEquals(live - 1, screen.room.liveCount);
    }

    @Test
    public void breakingTheLastGoldBrickWinsTheLevelOnceEnoughBricksAreGone() {
        GameLevel level = Bricks.toMap();
        GameScreen screen = Bricks.enter(2, 5);
        Bricks.noDrops();
        Phone.key(FIRE);
        // the second layer's big bricks hold the two gold ones (6)
        int[] types = Bricks.loader().getCellTypes(1);
        int first = indexOf(types, 6, 0), second = indexOf(types, 6, first + 1);
        // while more than the threshold (40 % in world 1) of the bricks stand, gold holds
        assertEquals(screen.room.liveCount * 40 / 100, screen.room.retreatThreshold);
        Bricks.shoot(1, first, false);
        assertEquals(6, types[first]);
        // While more bricks than the threshold stand, a hit on gold scores nothing and leaves it
        // type 6.
        assertEquals(0, Bricks.score());
        // as if the other bricks had been broken down to the threshold; the first of two breaks
        screen.room.liveCount = screen.room.retreatThreshold;
        int[] small = Bricks.loader().getCellTypes(0);
        Bricks.shoot(1, first, false);
        assertEquals(-1, types[first]);
        assertEquals(100, Bricks.score());
        // Breaking the first gold brick leaves the other bricks standing.
        assertTrue(small[0] >= 0);

        // the last one ends the level: every brick goes, the results add the score to the
        // story's total, and the map shows the tile won, which opens the tile past it
        Bricks.shoot(1, second, false);
        assertEquals(-1, types[second]);
        assertEquals(-1, small[0]);
        Bricks.goOn();
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        // Two gold breaks of 100 each.
        assertEquals(200, level.getTotalScore());
        // Index 1 marks the tile won; tiles are indexed [row][col].
        assertEquals(1, level.tiles[5][2][1]);
        Phone.key(UP);
        assertEquals(4, level.playerRow);
    }

    @Test
    public void theBonusesKeyOnTheResultsShowsTheBonusListWhoseContinueGoesOnToTheMap() {
        GameLevel level = Bricks.toMap();
        // bonus 2 was won before; the checkpoint (2, 4) unlocks bonus 1
        level.flags[2] = true;
        GameScreen screen = Bricks.enter(2, 4);
        Phone.set(screen, "score", 700);
        screen.room.reset();
        int[] keys = (int[]) Phone.get(Resources.class, "shownKeys");
        Bricks.until(() -> keys[0] == 38, 120);
        Image results = Phone.paint();
        Phone.softKey(0);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertEquals(1, keys[0]);
        // a page a bonus won, focused on the new one, painted over the results
        ItemMenu list = (ItemMenu) Phone.get(screen, "levelMenu");
        // Focus starts on the bonus just won.
        assertEquals(1, list.getFocusIndex());
        Image shown = Phone.paint();
        int h = shown.getHeight(), bar = Resources.getSoftKeyHeight();
        // Only the area above the soft key bar is compared.
        assertFalse(Arrays.equals(rows(results, 0, h - bar), rows(shown, 0, h - bar)));
        // with its Continue key on the soft key bar, in white on a black shadow
        assertTrue(Arrays.stream(rows(shown, h - bar, bar)).anyMatch(rgb -> (rgb & 0xFFFFFF) == 0));
        Phone.key(Bricks.RIGHT);
        assertEquals(2, list.getFocusIndex());
        Phone.key(Bricks.LEFT);
        assertEquals(1, list.getFocusIndex());

        // its Continue goes on as the results' does: the score counts once, and the map shows
        Phone.softKey(0);
        Bricks.untilLoaded();
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        // 700, not 1400: the score counts once whichever Continue is used.
        assertEquals(700, level.getTotalScore());
        assertTrue(level.flags[1]);
        assertEquals(1, level.tiles[4][2][1]);
    }

    @Test
    public void losingTheLastLifeEndsTheGameBackAtTheCheckpointWithThreeLives() {
        GameLevel level = Bricks.toMap();
        // the checkpoint (2, 4) was won; the level past it is played with 2 lives left
        level.savedCol = 2;
        level.savedRow = 4;
        GameScreen screen = Bricks.enter(2, 3);
        // counter holds the lives.
        Phone.set(level, "counter", 2);
        Phone.key(FIRE);
        // a ball lost costs a life, and the next one waits on the paddle
        Bricks.loseBall();
        assertEquals(1, level.getCounter());
        assertFalse(screen.isFinished());
        assertEquals(Boolean.TRUE, Phone.get(screen, "ballAttached"));
        Phone.key(FIRE);
        Bricks.loseBall();
        assertEquals(0, level.getCounter());
        assertTrue(screen.isFinished());
        // "Game over: back to your last checkpoint"
        assertEquals(2, Phone.get(screen, "outcome"));
        Bricks.goOn();
        assertEquals(GameCanvas.MAP, GameCanvas.state);
        assertEquals("2,4", level.playerCol + "," + level.playerRow);
        // Lives go back to 3, and the tile played stays unwon.
        assertEquals(3, level.getCounter());
        assertEquals(0, level.tiles[3][2][1]);
    }

    @Test
    public void theExtraLifeCaughtByThePaddleGivesALifeAndOneMissedFallsAway() {
        GameLevel level = Bricks.toMap();
        GameScreen screen = Bricks.enter(2, 6);
        Body paddle = Bricks.paddle();
        int lives = level.getCounter();
        // power-up 8 falls onto the paddle from 100 px above, at the speed of a drop (154 px/s)
        screen.addSlot(8, paddle.pos.x, paddle.pos.y - (100 << 12), 0, 154 << 12);
        Phone.frames(12, 40);
        assertEquals(lives, level.getCounter());
        Phone.frames(4, 40);
        assertEquals(lives + 1, level.getCounter());
        // one falling by the far left edge misses the paddle and falls out of the level
        screen.addSlot(8, 0, paddle.pos.y - (40 << 12), 0, 154 << 12);
        // 20 frames at 154 px/s cover about 123 px, well past the 40 px down to the paddle.
        Phone.frames(20, 40);
        assertEquals(lives + 1, level.getCounter());
        assertFalse(((boolean[]) Phone.get(screen, "actorAlive"))[0]);
    }

    @Test
    public void theBossCoreTakesHitsOnlyOnceItsNodesAreGoneAndBreakingItEndsTheStage() {
        GameLevel level = Bricks.toMap();
        GameScreen screen = Bricks.enter(2, 0);
        Board boss = screen.special;
        // per node: kind (0 the core), x, y, hits left
        int[][] nodes = (int[][]) Phone.get(boss, "grid");
        assertEquals(0, nodes[0][0]);
        // The core takes 2 hits and every other node 4.
        assertEquals(2, nodes[0][3]);
        boss.hit(0, null);
        // The core ignores hits while other nodes stand.
        assertEquals(2, nodes[0][3]);
        for (int node = 1; node < 5; node++) {
            assertEquals(4, nodes[node][3]);
            for (int hit = 0; hit < 4; hit++) {
                boss.hit(node, null);
            }
        }
        // with every other node broken, the core takes its two hits
        boss.hit(0, null);
        assertEquals(1, nodes[0][3]);
        // The frame lets the boss update before isDone is read.
        Phone.frames(1, 40);
        assertFalse(boss.isDone());
        boss.hit(0, null);
        Phone.frames(1, 40);
        assertTrue(boss.isDone());

        // after the results, the world's bonus level plays
        Bricks.goOn();
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertTrue(level.onBonusScreen);
        // The first byte of world 1's chunk indexes stringIds for its bonus level.
        assertEquals(GameConstants.stringIds[Resources.readBytes(1900918)[0]], level.getTileRow()[2]);
    }

    @Test
    public void theBossDropsNoPowerUpAlreadyFallingAndTheRevivedNodeShowsItsFullSprite() {
        Bricks.toMap();
        GameScreen screen = Bricks.enter(2, 0);
        Board boss = screen.special;
        // power-ups 0 and 10, first in the broken nodes' and the timed drops' tables, are falling
        boolean[] falling = (boolean[]) Phone.get(screen, "actorAlive");
        screen.addSlot(0, 0, 0, 0, 0);
        screen.addSlot(10, 0, 0, 0, 0);
        for (int roll = 0; roll < 1000; roll++) {
            // Across 1000 rolls, no kind already falling comes up.
            assertNotEquals(0, boss.randomState());
            assertNotEquals(10, boss.randomKind());
        }

        // a node made one of kind 2 (this boss has none) is broken; power-up 19 caught brings it
        // back with four hits
        int[][] nodes = (int[][]) Phone.get(boss, "grid");
        int node = 1;
        nodes[node][0] = 2;
        for (int hit = 0; hit < 4; hit++) {
            boss.hit(node, null);
        }
        Phone.frames(1, 40);
        // Clears the flags, so the wait below is on the new power-up 19 in slot 0.
        Arrays.fill(falling, false);
        Body paddle = Bricks.paddle();
        screen.addSlot(19, paddle.pos.x, paddle.pos.y - (100 << 12), 0, 154 << 12);
        Bricks.until(() -> !falling[0], 30);
        assertEquals(4, nodes[node][3]);
        // its sprite is the one for kind 2 with four hits left: kind * 4 + hits - 1
        assertEquals(11, ((Actor[]) Phone.get(boss, "sprites"))[node].getAnimation());
    }

    @Test
    public void theBackSoftKeyPausesALevelAndResumeGoesOn() {
        Bricks.toMap();
        Bricks.enter(2, 6);
        Phone.key(FIRE);
        Body ball = Bricks.ball();
        int y = ball.pos.y;
        Phone.softKey(1);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        Phone.frames(10, 40);
        // While paused, the ball does not move over 10 frames.
        assertEquals(y, ball.pos.y);
        // FIRE takes the pause menu's first entry, Resume: the same ball flies on
        Phone.key(FIRE);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertSame(ball, Bricks.ball());
        // A smaller y means the ball has gone on upward.
        assertTrue(ball.pos.y < y);
    }

    /** The pixels of rows y to y + h - 1 of the image. */
    private static int[] rows(Image image, int y, int h) {
        int[] rgb = new int[image.getWidth() * h];
        // The scan length equals the width, so the rows are packed with no gaps.
        image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), h);
        return rgb;
    }

    private static int indexOf(int[] values, int value, int from) {
        for (int i = from; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        fail("no " + value);
        // Never reached, because fail throws; the return keeps the compiler satisfied.
        return -1;
    }
}
