import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The marble shooter's rules, played in the running MIDlet: each test starts a level with the
 * program's own GameCanvas actions, arranges the colours of the chain where the outcome would
 * otherwise be random, plays with keys and leaves the game as the pause menu does.
 */
public class MarbleGameTest {
    private static final int FIRE = Marbles.FIRE;

    @BeforeClass
    public static void launch() throws Exception {
        Phone.boot();
    }

    @After
    public void leave() {
        Marbles.leave();
    }

    @Test
    public void aLevelPathLoadsFromItsBytes() throws Exception {
        // the third level's file: origin, pivot (% of the screen), colour, then a spiral into a
        // junction whose two branches end in holes, each a count of cubic curves; a switch
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readBytes(65539)));
        in.skipBytes(4);
        // A percent of the 240 x 320 screen, e.g. 50 gives x = 120 and y = 160. readByte is
        // signed, so only 0 to 127 read as given.
        int pivotX = in.readByte() * 240 / 100, pivotY = in.readByte() * 320 / 100;
        in.skipBytes(4);
        int segments = in.readByte(), curves = in.readByte();
        in.skipBytes(2);
        int startX = in.readShort(), startY = in.readShort();
        // Skips the trunk's remaining curves up to the coordinates of its end, the junction.
        in.skipBytes((curves - 1) * 18 + 8);
        int junctionX = in.readShort(), junctionY = in.readShort();

        UnitGroup.resetSlots();
        UnitGroup objects = new UnitGroup();
        Animation map = new Animation(objects, 2);
        map.load(65539);

        assertEquals(3, segments);
        assertEquals(segments, map.getSegmentCount());
        assertEquals(pivotX, map.getBaseX());
        assertEquals(pivotY, map.getBaseY());
        NodeTree trunk = map.getNode(0);
        assertNear(startX, startY, trunk.getStartX()[0], trunk.getStartY()[0]);
        int end = trunk.getCount() - 1;
        assertNear(junctionX, junctionY, trunk.getStartX()[end], trunk.getStartY()[end]);
        // the path is sampled a pixel apart, so the chain rolls at an even speed
        assertEquals(trunk.getPathLength() >> 12, end);
        for (int i = 1; i <= end; i++) {
            long step = MathUtil.approxHypot(trunk.getStartX()[i] - trunk.getStartX()[i - 1],
                    trunk.getStartY()[i] - trunk.getStartY()[i - 1]);
            // 2048 to 6144 is 0.5 to 1.5 px in 12-bit fixed point. The margin covers approxHypot
            // being approximate.
            assertTrue("step " + i + ": " + step, step > 2048 && step < 6144);
        }
        // the trunk is the one root and leads to both branches; each branch ends in a hole
        assertTrue(trunk.isOpen());
        assertEquals(2, trunk.getUsed());
        assertEquals(1, trunk.getSlot(0));
        assertEquals(2, trunk.getSlot(1));
        for (int b = 1; b <= 2; b++) {
            NodeTree branch = map.getNode(b);
            assertFalse(branch.isOpen());
            assertEquals(0, branch.getAnchor());
            assertEquals(0, branch.getUsed());
            assertNotNull(VoicePool.getInstance().getVoice(branch.holeVoice));
            assertNear(junctionX, junctionY, branch.getStartX()[0], branch.getStartY()[0]);
        }
        // Each hole has a voice of its own.
        assertTrue(map.getNode(1).holeVoice != map.getNode(2).holeVoice);
        // the switch object turns the trunk's junction
        assertEquals(1, objects.getCount());
        assertEquals(0, objects.getLink(0));

        // the board turns about the pivot: a quarter turn clockwise in 1024 ms
        int switchX = objects.getStartX()[0] >> 12, switchY = objects.getStartY()[0] >> 12;
        map.advance(1024);
        // Clockwise with y down, (x, y) goes to (px + py - y, py - px + x). With pivot (120, 160),
        // start (20, 40) turns to (240, 60).
        assertNear(pivotX + pivotY - startY, pivotY - pivotX + startX,
                trunk.getCurX()[0], trunk.getCurY()[0]);
        assertNear(pivotX + pivotY - switchY, pivotY - pivotX + switchX,
                objects.getCurX()[0], objects.getCurY()[0]);
        // Reset undoes the turn, not just the clock.
        map.reset();
        assertNear(startX, startY, trunk.getCurX()[0], trunk.getCurY()[0]);
    }

    @Test
    public void aShotThatMovedLessThanAPixelStillHitsTheSwitchItIsOn() {
        GameWorld world = Marbles.play(2);
        Marbles.answer();
        Phone.key(FIRE);
        UnitGroup objects = (UnitGroup) Phone.get(world, "moveRenderer");
        int x = objects.getCurX()[0], y = objects.getCurY()[0];
        // the shot's last step, half a pixel over the switch: the junction turns, the shot is spent
        assertTrue(objects.checkHit(x, y, x + 2048, y, 4096, 0));
        // The trunk's cursor at 1 shows the junction has turned.
        assertEquals(1, world.levelMap.getNode(0).getCursor());
        assertEquals(0, ((Integer) Phone.get(world, "enemyCount")).intValue());
    }

    @Test
    public void aShotJoinsTheChainAndARunOfThreeClearsAndScores() {
        GameWorld world = Marbles.play(0);
        SoundSequencer chain = Marbles.chainOverLauncher(world);
        // wherever a green (1) ball lands in this chain, it makes exactly three greens
        Marbles.colour(chain, new int[] {1, 1, 0});
        Marbles.loadShot(world, 1);
        int balls = chain.size();
        Phone.key(FIRE);
        Marbles.until(() -> chain.size() != balls, 30);
        assertEquals(balls + 1, chain.size());
        // Joining the chain scores nothing. The run is scored only once it clears.
        assertEquals(0, GameWorld.coins);
        Marbles.until(() -> world.hitsTotal == 3, 60);
        assertEquals(3, world.hitsTotal);
        // A run of n scores (n - 2) * 100, so three balls give 100.
        assertEquals(100, GameWorld.coins);
    }

    @Test
    public void aShotThatMakesNoRunOfThreeStaysInTheChain() {
        GameWorld world = Marbles.play(0);
        SoundSequencer chain = Marbles.chainOverLauncher(world);
        // wherever a green ball lands in this chain, it makes two greens at most
        Marbles.colour(chain, new int[] {1, 0});
        Marbles.loadShot(world, 1);
        int balls = chain.size();
        Phone.key(FIRE);
        Marbles.until(() -> chain.size() != balls, 30);
        assertEquals(balls + 1, chain.size());
        // 1.6 s more, enough for a run to have cleared if one had formed.
        Phone.frames(40, 40);
        assertEquals(0, world.hitsTotal);
        assertEquals(0, GameWorld.coins);
    }

    @Test
    public void theGapARunLeavesClosesOnlyBetweenBallsOfOneColour() {
        // the greens' run leaves a blue (2) and a red (0) ball on either side: the front waits
        assertEquals(0, frontMoveAfterARun(new int[] {1, 1, 0, 1, 1, 2}));
        // a red on either side: the front rolls back to close the gap, and two reds stay
        assertTrue(frontMoveAfterARun(new int[] {1, 1, 0}) < 0);
        // The two reds that meet make no run of three, so the one run's 100 stays the whole score.
        Phone.frames(40, 40);
        assertEquals(3, Marbles.world().hitsTotal);
        assertEquals(100, GameWorld.coins);
    }

    /**
     * Fires a green into a new chain of the given colours; returns how far the chain's front
     * moves in the 5 frames after the run of greens clears.
     */
    private static int frontMoveAfterARun(int[] colours) {
        // Leaves the game the previous call started before a new one begins.
        Marbles.leave();
        GameWorld world = Marbles.play(6);
        SoundSequencer chain = Marbles.chainOverLauncher(world);
        Marbles.colour(chain, colours);
        Marbles.loadShot(world, 1);
        Phone.key(FIRE);
        Marbles.until(() -> world.hitsTotal == 3, 60);
        int front = front(chain);
        Phone.frames(5, 40);
        return front(chain) - front;
    }

    @Test
    public void ballsReachingTheHoleLoseTheLevelAndRetryStartsItAgain() {
        // Copied before play, to show that a loss changes neither the unlocks nor the ratings.
        byte[] types = ItemMenu.slotTypes.clone(), scores = ItemMenu.slotScores.clone();
        GameWorld world = Marbles.play(0);
        Marbles.answer();
        SoundSequencer chain = world.chains[0];
        int speed = chain.getEnergy();
        // a fast chain gets to the hole sooner
        chain.setEnergy(100);
        Marbles.untilDialog(world, 600);
        assertEquals(Marbles.LOST, Marbles.dialogState());
        assertEquals(0, chain.size());
        Marbles.answer();
        assertEquals(Marbles.WHAT_NEXT, Marbles.dialogState());
        assertArrayEquals(types, ItemMenu.slotTypes);
        assertArrayEquals(scores, ItemMenu.slotScores);

        Marbles.choose(0);
        assertEquals(GameCanvas.PLAY_MARBLE_STATE, GameCanvas.state);
        Marbles.answer();
        assertEquals(0, Marbles.dialogState());
        // Retry brings back the first ten balls at the level's own speed, not the raised one.
        assertEquals(10, chain.size());
        assertEquals(speed, chain.getEnergy());
        assertEquals(0, GameWorld.coins);
    }

    @Test
    public void aWinUnlocksTheNextLevelAndTheSavedRecordKeepsItsRating() throws Exception {
        GameWorld world = Marbles.play(0);
        Marbles.answer();
        SoundSequencer chain = world.chains[0];
        // all ten waiting balls roll onto the board; then let them be the level's last ones
        Marbles.until(() -> Marbles.firstOnBoard(chain) == 0, 400);
        // With ballsSent at the level's count, no more balls come, so clearing these wins.
        Phone.set(chain, "ballsSent", Animation.BALL_COUNTS[0]);
        // turn the chain's middle over the launcher and make it one colour
        Marbles.hold(Marbles.RIGHT, 37);
        Marbles.colour(chain, new int[] {1});
        Marbles.loadShot(world, 1);
        int balls = chain.size();
        Phone.key(FIRE);
        Marbles.untilDialog(world, 100);
        assertEquals(Marbles.WON, Marbles.dialogState());
        // one run of all the balls and the shot; the first level's par is 1286 points
        assertEquals((balls + 1 - 2) * 100, GameWorld.coins);
        // 900 * 100 / 1286 = 69. min caps a score above par at 100.
        int rating = Math.min(100, GameWorld.coins * 100 / 1286);
        assertTrue(rating < 100);
        // slotTypes[1] at 1 opens the second level. slotScores[0] holds the first level's rating.
        assertEquals(1, ItemMenu.slotTypes[1]);
        assertEquals(rating, ItemMenu.slotScores[0]);

        // the stats and the rating follow, then the level carousel; a launch reads the record
        // "marble" that the program saved on the way
        Marbles.answer();
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        // Cleared in memory, so only the saved record can bring them back.
        Arrays.fill(ItemMenu.slotTypes, (byte) 0);
        Arrays.fill(ItemMenu.slotScores, (byte) 0);
        Marbles.canvas().load();
        assertEquals(1, ItemMenu.slotTypes[1]);
        assertEquals(rating, ItemMenu.slotScores[0]);
    }

    @Test
    public void clearingAReverseBallRunsTheChainBackwardsForAWhile() {
        GameWorld world = Marbles.play(6);
        SoundSequencer chain = Marbles.chainOverLauncher(world);
        // wherever a green (1) ball lands, it makes three greens between a red and a blue ball;
        // every green carries the reverse power-up (1)
        Marbles.colour(chain, new int[] {1, 1, 0, 1, 1, 2});
        // Balls before firstOnBoard are not yet on the board and keep their flags.
        for (int i = Marbles.firstOnBoard(chain); i < chain.size(); i++) {
            Marbles.flags(chain)[i] = Marbles.kinds(chain)[i] == 1 ? 1 : -1;
        }
        Marbles.loadShot(world, 1);
        Phone.key(FIRE);
        Marbles.until(() -> world.hitsTotal == 3, 60);
        Marbles.answer();
        assertTrue(chain.isReversed());
        int front = front(chain);
        Phone.frames(25, 40);
        assertTrue(front(chain) < front);
        // for 6.7 s of play; then the chain rolls on
        Phone.frames(125, 40);
        assertTrue(chain.isReversed());
        // 170 frames in all, 6.8 s, past the reversal's end.
        Phone.frames(20, 40);
        assertFalse(chain.isReversed());
        front = front(chain);
        Phone.frames(10, 40);
        assertTrue(front(chain) > front);
    }

    @Test
    public void aBlastShotClearsTheColourItHitsWithABonusForEachPairOfNeighbours() {
        GameWorld world = Marbles.play(0);
        SoundSequencer chain = Marbles.chainOverLauncher(world);
        // no new balls come in; red balls behind one green front ball: 100 for each red, and 100
        // more for each pair of neighbouring reds
        Phone.set(chain, "ballsSent", Phone.get(chain, "ballCount"));
        Marbles.colour(chain, new int[] {0});
        // The last index is the front ball.
        Marbles.kinds(chain)[chain.size() - 1] = 1;
        Marbles.loadShot(world, -5);
        int balls = chain.size();
        Phone.key(FIRE);
        Marbles.until(() -> chain.size() != balls, 30);
        int reds = balls - chain.size();
        assertTrue(reds > 2);
        // E.g. 5 reds give 500 plus 4 neighbour pairs at 100, 900 = 100 * (2 * 5 - 1).
        assertEquals(100 * (2 * reds - 1), GameWorld.coins);
    }

    @Test
    public void aFrozenShotLeavesATrail() {
        GameWorld world = Marbles.play(0);
        Marbles.answer();
        Phone.key(FIRE);
        // as an ice block that the shot hits does
        world.freezeEnemy(0);
        Phone.frames(1, 40);
        int[] effects = (int[]) Phone.get(SoundEffects.getInstance(), "voiceData");
        boolean trail = false;
        // One effect per eight ints. The loop relies on the length being a multiple of 8.
        for (int i = 0; i < effects.length; i += 8) {
            trail |= effects[i + 4] == 4 && effects[i + 5] > 0;
        }
        assertTrue(trail);
    }

    @Test
    public void onAnEndlessStageATargetWithinABallsWidthJoinsTheChainAndShotsKeepItsColours() {
        GameWorld world = Marbles.play(7);
        Marbles.answer();
        // One second for the chain to roll onto the board.
        Phone.frames(25, 40);
        SoundSequencer chain = world.chains[0];
        // a point 10 px out from the front ball's centre, away from the board's pivot
        int front = chain.size() - 1, at = Marbles.positions(chain)[front] >> 12;
        NodeTree path = world.levelMap.getNode(((byte[]) Phone.get(chain, "slotIndex"))[front]);
        int x = path.getCurX()[at], y = path.getCurY()[at];
        double dx = x - (world.levelMap.getBaseX() << 12), dy = y - (world.levelMap.getBaseY() << 12);
        // 40960 is 10 px in fixed point, so (dx / d, dy / d) is the offset 10 px long. A centre 50
        // px from the pivot gives d = 5.
        double d = Math.hypot(dx, dy) / 40960;
        int balls = chain.size();
        assertTrue(world.isCovered(x + (int) (dx / d), y + (int) (dy / d)));
        assertEquals(balls + 1, chain.size());
        // with gap balls all along the back of the chain, every shot is still a ball of a colour
        Arrays.fill(Marbles.kinds(chain), 0, 10, 6);
        world.resetRoutes();
        for (int kind : (int[]) Phone.get(world, "waveQueue")) {
            assertNotNull(((Actor[]) Phone.get(SoundSequencer.class, "voices"))[kind]);
        }
    }

    @Test
    public void timeAttackEndsWhenItsTimeRunsOut() {
        int limit = GameConstants.maxRetries;
        // On this stage maxRetries is the time limit, 5 s. It is restored in finally, so later
        // tests see the usual value.
        GameConstants.maxRetries = 5;
        try {
            GameWorld world = Marbles.load(GameCanvas.TIME_ATTACK);
            assertEquals(2, GameWorld.mode);
            assertEquals(6, world.getLevel());
            Marbles.answer();
            // 100 frames are 4 s.
            Phone.frames(100, 40);
            // 4 s of the 5 s: still playing
            assertNull(world.dialog);
            // At most 1.2 s more, enough to pass 5 s.
            Marbles.untilDialog(world, 30);
            // the time is up: the level counts as done, and the stats and the retry menu follow
            assertEquals(Marbles.LOST, Marbles.dialogState());
            // Slot 6 is the level this stage plays, counted as done.
            assertEquals(1, GameWorld.getArchiveSlots()[6]);
            Marbles.answer();
            assertEquals(Marbles.WHAT_NEXT, Marbles.dialogState());
            Marbles.choose(1);
            assertEquals(GameCanvas.MENU, GameCanvas.state);
        } finally {
            GameConstants.maxRetries = limit;
        }
    }

    @Test
    public void theBackSoftKeyPausesPlayAndResumeGoesOn() {
        GameWorld world = Marbles.play(0);
        Marbles.answer();
        SoundSequencer chain = world.chains[0];
        int front = front(chain);
        Phone.softKey(1);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
        // A second of paused frames must leave the chain where it was.
        Phone.frames(25, 40);
        assertEquals(front, front(chain));
        // FIRE takes the pause menu's first entry, Resume: the same chain rolls on
        Phone.key(FIRE);
        assertEquals(GameCanvas.PLAY_MARBLE_STATE, GameCanvas.state);
        assertSame(chain, world.chains[0]);
        Phone.frames(25, 40);
        assertTrue(front(chain) > front);
        Phone.softKey(1);
        assertEquals(GameCanvas.MENU, GameCanvas.state);
    }

    /** The position along its path of the chain's front ball. */
    private static int front(SoundSequencer chain) {
        // The last index is the front ball.
        return Marbles.positions(chain)[chain.size() - 1];
    }

    /** The fixed-point point (fx, fy) lies within a pixel of (x, y). */
    private static void assertNear(int x, int y, int fx, int fy) {
        String point = "(" + fx / 4096.0 + ", " + fy / 4096.0 + ") is not at (" + x + ", " + y + ")";
        // 4096 is one pixel in 12-bit fixed point. A point exactly a pixel off still passes.
        assertTrue(point, Math.abs(fx - (x << 12)) <= 4096 && Math.abs(fy - (y << 12)) <= 4096);
    }
}
