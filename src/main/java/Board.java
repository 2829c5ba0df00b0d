/*
 * Builds and runs a formation of nodes whose state sits in grid rows that share their index with
 * nodes and sprites. init makes the sprites and measures a cell. reset calls layout to place a
 * core, an optional node below it and a left half mirrored to the right, then sizes the area and
 * has placeNodes give each node a body. tick moves the formation, turns it when a live node leaves
 * the area, drops slots on timers and ends in finishStep, which turns zero-hit nodes into effects
 * and drops. hitTest and clickAt damage nodes through hit, and losing the core ends the board.
 */
import javax.microedition.lcdui.Graphics;

public class Board {
    private int cellWidth;
    private int cellHeight;
    private GameLevel level;
    private GameScreen sink;
    // per node: [0] kind, [1] x, [2] y, [3] hits left (-1 when destroyed), [4] timer
    private int[][] grid;
    /**
     * Index of the node finishStep most recently destroyed, or -1. While it is -1, randomKind
     * gives kind 19 no weight, and advanceSelection revives the node it names.
     */
    private int selected = -1;
    /**
     * Holds count + 1 actors: one per node, plus an overlay at index count that paint draws over
     * kind-0 nodes and that layout sets to animation 12.
     */
    private Actor[] sprites;
    /**
     * Number of nodes, reread from the level's tile row by init, layout and isOccupied.
     */
    private int count;
    /**
     * Play area size in fixed point, set by reset and used as the bounds in tick.
     */
    private int areaWidth;
    private int areaHeight;
    /**
     * Cell-coordinate extents of the layout, where x = 0 is the centre column; reset derives the
     * area width from them and placeNodes derives the vertical offset.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Fixed-point straight-down velocity handed to every slot dropped by tick and finishStep.
     */
    private Vec2 dropVelocity;
    private boolean done;
    /**
     * One body per node, index-matched to grid rows, and rebuilt on every reset.
     */
    private Body[] nodes;
    /**
     * Scratch weight tables reused by randomState and randomKind, sized to their constant tables
     * so no array is allocated per pick.
     */
    private int[] stateWeights = new int[GameConstants.offsets.length];
    private int[] kindWeights = new int[GameConstants.menuValues.length];

    public Board(GameLevel world, GameScreen screen) {
        level = world;
        sink = screen;
        dropVelocity = new Vec2(0, FixedPoint.intToFixed(105));
    }

    /**
     * Reports 10 loading steps, but init only does work on step 0 and returns at once on later
     * steps.
     */
    public int getLoadStepCount() {
        return 10;
    }

    public void init(int steps) {

        if (steps == 0) {
            grid = new int[50][5];
            // The node count comes from the third entry of the level's tile row and must fit in
            // the 50 rows of grid, since layout writes rows up to count - 1.
            count = level.getTileRow()[2];
            sprites = new Actor[count + 1];
            int[] runs = new int[]{65863, 65863, 65856, 65617, 65861,
                    65858, 65854, 65726, 65860, 65859, 65862,
                    65701, -1};

            for (int i0 = 0; i0 < count + 1; i0++) {
                // Every actor is built from the same id list, so layout can set any kind and
                // hit-count animation on any node.
                sprites[i0] = new Actor(ImageCache.loadSprites(runs), true);
            }
            // Cell size is taken from sprite 0's size under animation 7 and converted to fixed
            // point, then the previous animation is restored.
            int frame = sprites[0].getAnimation();
            sprites[0].setAnimation(7, -2, true);
            cellWidth = FixedPoint.intToFixed(sprites[0].getWidth());
            cellHeight = FixedPoint.intToFixed(sprites[0].getHeight());
            sprites[0].setAnimation(frame, -2, true);
        }
    }

    /**
     * Scans all count rows, including ones layout has not filled yet; those were zeroed to (0,0),
     * which the caller already rules out with nextX != 0.
     */
    private boolean isOccupied(int x, int y) {
        count = level.getTileRow()[2];
        for (int i0 = 0; i0 < count; i0++) {
            if (x == grid[i0][1] && y == grid[i0][2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new random layout in grid. Row 0 is the core at (0,0) with 2 hits, then comes an
     * optional centre node, then the left half, then its mirror. Must run after init has allocated
     * grid and sprites.
     */
    private void layout() {
        count = level.getTileRow()[2];
        selected = -1;
        grid[0][0] = 0;
        grid[0][3] = 2;
        for (int i0 = 0; i0 < count; i0++) {
            grid[i0][1] = 0;
            grid[i0][2] = 0;
        }
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        // Nodes other than the core are split into two mirrored halves, and an odd remainder adds
        // one kind-2 node on the centre column just below the core. Example: count 8 gives total
        // 7, so one centre node and 3 nodes per half.
        int total = count - 1;
        boolean needParent = total % 2 != 0;
        int index = 1;

        if (needParent) {
            grid[index][0] = 2;
            grid[index][3] = 4;
            grid[index][1] = 0;
            grid[index][2] = 1;
            maxY = 1;
            index++;
        }
        int children = total / 2;
        int parent = index;
        // The first left-half node goes one column left of row r, where r comes from
        // nextPositive(index).
        int r = GameLevel.nextPositive(index);
        int prevX = grid[r][1] - 1;
        int prevY = grid[r][2];
        int leavesUsed = 0;
        int theme = level.getSpriteIndex();
        // Splits each half between the two kinds in the ratio of the theme's two slot sizes.
        // Example: 5 children with sizes 2 and 3 give maxLeaves 10 / 5 = 2 kind-2 nodes and
        // targetLeaves 3 kind-1 nodes.
        int maxLeaves = (children * GameConstants.slotSizes[theme][0]) /
                (GameConstants.slotSizes[theme][0] + GameConstants.slotSizes[theme][1]);
        int targetLeaves = children - maxLeaves;

        for (int ii = 0; ii < children; ii++) {
            // A roll below 70 favours kind 1, but the two caps below override it, so each half
            // ends with exactly maxLeaves kind-2 and targetLeaves kind-1 nodes.
            int state = GameLevel.nextPositive(100) < 70 ? 1 : 2;

            if (leavesUsed == maxLeaves) {
                state = 1;
            } else if (ii - leavesUsed >= targetLeaves) {
                state = 2;
            }
            if (state == 2) {
                leavesUsed++;
            }
            // Writes the position picked on the previous pass (or the first one computed above)
            // before searching, so isOccupied already sees it when the next cell is picked.
            grid[index][0] = state;
            grid[index][3] = 4;
            grid[index][1] = prevX;
            grid[index][2] = prevY;
            index++;
            int nextX;
            int nextY;

            // pick a free cell on the left half next to an existing node
            while (true) {
                r = GameLevel.nextPositive(index);
                int baseX = grid[r][1];
                int baseY = grid[r][2];
                // A nonzero orient moves the candidate vertically and forces bias to 0, so a
                // candidate never changes both column and row. With both at zero it equals
                // grid[r], which is occupied and retried.
                int bias = GameLevel.nextPositive(100) > 60 ? 0 : 1;
                int orient = GameLevel.nextPositive(3) - 1;

                if (orient != 0) {
                    bias = 0;
                }
                nextX = baseX - bias;
                nextY = baseY - orient;
                // Rejects the centre column and taken cells. Once the rows span three (maxY - minY
                // == 2), new cells must stay inside them, which caps the formation at three rows.
                if (nextX != 0 && !isOccupied(nextX, nextY) &&
                        (maxY - minY != 2 || (nextY <= maxY && nextY >= minY))) {
                    break;
                }
            }
            prevX = nextX;
            prevY = nextY;
            // The extents grow with the chosen cell here, so the three-row check on the next
            // search counts it.
            if (prevY < minY) {
                minY = prevY;
            }
            if (prevY > maxY) {
                maxY = prevY;
            }
        }
        int src = parent;
        int writeIndex = 0;

        // mirror the left half onto the right
        for (writeIndex = index; writeIndex < count; writeIndex++) {
            grid[writeIndex][0] = grid[src][0];
            grid[writeIndex][3] = grid[src][3];
            // Only x is negated; kind, hits and y are copied unchanged.
            grid[writeIndex][1] = -grid[src][1];
            grid[writeIndex][2] = grid[src][2];
            src++;
        }
        // Starts at 1, so every node except the core gets a drop timer of 7000 plus
        // nextPositive(7000), which staggers the drops.
        for (writeIndex = 1; writeIndex < count; writeIndex++) {
            grid[writeIndex][4] = 7000 + GameLevel.nextPositive(7000);
            int x = grid[writeIndex][1];
            int y = grid[writeIndex][2];

            if (x < minX) {
                minX = x;
            } else if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            } else if (y > maxY) {
                maxY = y;
            }
            // The animation index is kind * 4 + hits - 1, so a kind-2 node with 4 hits uses
            // animation 11; the frame is then set to the last one.
            sprites[writeIndex].setAnimation(grid[writeIndex][0] * 4 +
                            grid[writeIndex][3] - 1,
                    -2,
                    true);
            sprites[writeIndex].setFrame(sprites[writeIndex].getFrameCount() - 1);
        }
        // The core uses 0 * 4 + 2 - 1 = animation 1, and the overlay sprite uses animation 12.
        sprites[0].setAnimation(grid[0][0] * 4 + grid[0][3] - 1, -2, true);
        sprites[count].setAnimation(12, -2, true);
    }

    /**
     * Creates one body per node, centred on its cell. All bodies get the same velocity object,
     * pointed in one random direction and scaled per axis by the cell size in pixels. Needs the
     * area size and extents from reset first.
     */
    private void placeNodes() {
        int halfW = areaWidth >> 1;
        // Puts the top row's centre 1.5 cells below the area top. Example: minY -1 gives baseY 2.5
        // cells, so row -1 centres at 1.5 cells.
        int baseY = (-minY + 1) * cellHeight + (cellHeight >> 1);
        int dirAngle = GameLevel.nextPositive(65280);
        int vx = ImageCache.cosFixed(dirAngle) * FixedPoint.fixedToInt(cellWidth);
        int vy = ImageCache.sinFixed(dirAngle) * FixedPoint.fixedToInt(cellHeight);
        Vec2 vel = new Vec2(vx, vy);

        nodes = new Body[count];
        for (int i0 = 0; i0 < count; i0++) {
            int nodeW = FixedPoint.intToFixed(sprites[i0].getWidth());
            int nodeH = FixedPoint.intToFixed(sprites[i0].getHeight());
            // Turns the cell position into a top-left corner, with x measured from the middle of
            // the area and y from baseY.
            int px = halfW + grid[i0][1] * cellWidth - (nodeW >> 1);
            int py = baseY + grid[i0][2] * cellHeight - (nodeH >> 1);

            nodes[i0] = new Body(new Vec2(px, py), vel, new Vec2(nodeW, nodeH));
        }
    }

    /**
     * Starts a fresh board: clears done and lays out the nodes, then sizes the area before
     * placeNodes needs it.
     */
    public void reset() {
        done = false;
        layout();
        int spanX = maxX - minX + 1;
        int spanY = maxY - minY + 1;

        // Leaves one spare cell on each side with a minimum of 4 cells; example: extents -2..2
        // give spanX 5 and a width of 7 cells. The height is the larger of the screen height and 5
        // cells.
        areaWidth = Math.max(4, spanX + 2) * cellWidth;
        areaHeight = Math.max(FixedPoint.intToFixed(Resources.getScreenHeight()), 5 * cellHeight);
        placeNodes();
    }

    /**
     * Advances one frame by delta. Every body moves, destroyed ones too, but only live nodes (hits
     * > 0) are bounds-checked, age their timers and drop slots.
     */
    public void tick(int delta) {
        boolean collided = false;

        for (int i0 = 0; i0 < count; i0++) {
            nodes[i0].advance(delta);
            if (grid[i0][3] > 0) {
                // The bounds leave out the bottom two cells of the area, and any nonzero result
                // marks a collision.
                if (nodes[i0].checkBounds(0, 0, areaWidth,
                        areaHeight - 2 * cellHeight) != 0) {
                    collided = true;
                }
                grid[i0][4] += delta;
                // Only kinds 0 and 2 drop slots. Once a node's timer passes 14000, a randomKind
                // slot falls from the node's centre at dropVelocity and the timer is re-rolled as
                // in layout.
                if ((grid[i0][0] == 2 ||
                        grid[i0][0] == 0) &&
                        grid[i0][4] > 14000) {
                    sink.addSlot(randomKind(),
                            (nodes[i0].size.x >> 1) + nodes[i0].pos.x,
                            (nodes[i0].size.y >> 1) + nodes[i0].pos.y,
                            dropVelocity.x,
                            dropVelocity.y);
                    grid[i0][4] = 7000 + GameLevel.nextPositive(7000);
                }
            }
        }
        // One new random direction is written into every body's velocity, so the formation turns
        // as a unit.
        if (collided) {
            int dirAngle = GameLevel.nextPositive(65280);
            int vx = ImageCache.cosFixed(dirAngle) * FixedPoint.fixedToInt(cellWidth);
            int vy = ImageCache.sinFixed(dirAngle) * FixedPoint.fixedToInt(cellHeight);

            for (int i0 = 0; i0 < count; i0++) {
                nodes[i0].velocity.x = vx;
                nodes[i0].velocity.y = vy;
            }
        }
        // Updates all sprites, the overlay included, then finishStep handles any node whose hits
        // reached zero this frame.
        for (int i0 = 0; i0 < this.sprites.length; i0++) {
            this.sprites[i0].update(delta);
        }
        finishStep();
    }

    /**
     * Draws live nodes offset by the fixed-point camera, adding half the sprite size to the
     * integer top-left position before drawing.
     */
    public void paint(Graphics graphics, int camX, int camY) {
        Actor[] sprites = this.sprites;

        for (int i0 = 0; i0 < count; i0++) {
            if (grid[i0][3] > 0) {
                int row = grid[i0][0];
                int x = FixedPoint.fixedToInt(nodes[i0].pos.x - camX) +
                        (sprites[i0].getWidth() >> 1);
                int y = FixedPoint.fixedToInt(nodes[i0].pos.y - camY) +
                        (sprites[i0].getHeight() >> 1);

                sprites[i0].draw(graphics, x, y);
                // Kind-0 nodes also get the overlay sprite drawn at the same point.
                if (row == 0) {
                    sprites[count].draw(graphics, x, y);
                }
            }
        }
    }

    /**
     * Tests a moving body against each live node. Each overlap reported by resolveCollision
     * damages that node and bounces the body, so one call can hit several nodes.
     */
    public void hitTest(Body body) {
        for (int i0 = 0; i0 < count; i0++) {
            if (grid[i0][3] > 0 &&
                    body.resolveCollision(nodes[i0])) {
                hit(i0, body);
                body.bounce();
            }
        }
    }

    /**
     * Removes one hit from a node and spawns effect 0 at the body, or at the node's centre when
     * body is null, as from clickAt. Nodes at zero or negative hits are ignored. The animation
     * only changes while hits stay above zero; finishStep handles a node that reaches zero.
     */
    public void hit(int index, Body body) {
        if (grid[index][0] == 0) {
            // the core node only takes damage once every other node is gone
            boolean safe = true;

            // Checks rows 1 to count - 1, and a row at -1 or 0 hits counts as gone.
            for (int i0 = 1; i0 < count; i0++) {
                if (grid[i0][3] > 0) {
                    safe = false;
                }
            }
            if (safe && grid[index][3] > 0) {
                grid[index][3]--;
                if (grid[index][3] > 0) {
                    sprites[index].setAnimation(grid[index][0] * 4 +
                                    grid[index][3] - 1,
                            -2,
                            true);
                }
                if (body != null) {
                    GameScreen sink = this.sink;
                    sink.addEffect(0, body.pos.x, body.pos.y, body.velocity.x,
                            body.velocity.y);
                } else {
                    GameScreen sink = this.sink;
                    sink.addEffect(0,
                            nodes[index].pos.x +
                                    (nodes[index].size.x >> 1),
                            nodes[index].pos.y +
                                    (nodes[index].size.y >> 1),
                            nodes[index].velocity.x,
                            nodes[index].velocity.y);
                }
            }
        } else if (grid[index][3] > 0) {
            grid[index][3] = grid[index][3] - 1;
            if (grid[index][3] > 0) {
                sprites[index].setAnimation(grid[index][0] * 4 +
                                grid[index][3] - 1,
                        -2,
                        true);
            }
            if (body != null) {
                GameScreen sink = this.sink;

                sink.addEffect(0, body.pos.x, body.pos.y, body.velocity.x, body.velocity.y);
            } else {
                GameScreen sink = this.sink;
                sink.addEffect(0,
                        nodes[index].pos.x +
                                (nodes[index].size.x >> 1),
                        nodes[index].pos.y +
                                (nodes[index].size.y >> 1),
                        nodes[index].velocity.x,
                        nodes[index].velocity.y);
            }
        }
    }

    public void finishStep() {
        for (int i0 = 0; i0 < count; i0++) {
            // When the core reaches zero the board is done. Every other live node is set to -1
            // with an effect but no drop, and the core is set to -1 so the branch below skips it.
            if (grid[i0][3] == 0 && grid[i0][0] == 0) {
                done = true;

                for (int i1 = 0; i1 < count; i1++) {
                    if (grid[i1][3] > 0) {
                        grid[i1][3] = -1;
                        int px = FixedPoint.intToFixed(sprites[i1].getWidth() >> 1);
                        int py = FixedPoint.intToFixed(sprites[i1].getHeight() >> 1);

                        sink.addEffect(0, nodes[i1].pos.x + px, nodes[i1].pos.y + py,
                                nodes[i1].velocity.x, nodes[i1].velocity.y);
                    }
                }
                grid[i0][3] = -1;
            }
            // A non-core node at zero becomes an effect plus a randomState drop from its top-left
            // corner. It is recorded in selected and set to -1, so this runs only once per node.
            if (grid[i0][3] == 0) {
                int halfW = FixedPoint.intToFixed(sprites[i0].getWidth() >> 1);
                int halfH = FixedPoint.intToFixed(sprites[i0].getHeight() >> 1);

                sink.addEffect(0, nodes[i0].pos.x + halfW, nodes[i0].pos.y + halfH,
                        nodes[i0].velocity.x, nodes[i0].velocity.y);
                if (grid[i0][0] != 0) {
                    sink.addSlot(randomState(), nodes[i0].pos.x, nodes[i0].pos.y, dropVelocity.x,
                            dropVelocity.y);
                }
                selected = i0;
                grid[i0][3] = -1;
            }
        }
    }

    public void setDone() {
        done = true;
    }

    public int getAreaWidth() {
        return areaWidth;
    }

    public int getAreaHeight() {
        return areaHeight;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Picks a weighted random entry from GameConstants.ordinals, leaving out unlocked ones. If the total
     * weight is zero, nextPositive gets zero.
     */
    public int randomState() {
        // If the roll never falls below the running weight total, ordinals[0] is returned.
        int picked = GameConstants.ordinals[0];
        int totalWeight = 0;

        for (int slot = 0; slot < GameConstants.offsets.length; slot++) {
            if (!sink.checkUnlock(GameConstants.ordinals[slot])) {
                stateWeights[slot] = GameConstants.offsets[slot];
            } else {
                stateWeights[slot] = 0;
            }
            totalWeight += stateWeights[slot];
        }
        int r = GameLevel.nextPositive(totalWeight);
        int acc = 0;

        for (int slot = 0; slot < stateWeights.length; slot++) {
            acc += stateWeights[slot];
            // Uses >, so a roll of 0 picks the first slot with weight.
            if (acc > r) {
                picked = GameConstants.ordinals[slot];
                break;
            }
        }
        return picked;
    }

    /**
     * Weighted pick over menuIndices with the same rule as randomState: entries for which
     * checkUnlock is true get no weight, and kind 19 also gets none until selected is set. With no
     * weight at all the roll stays 0 and menuIndices[0] is returned.
     */
    public int randomKind() {
        int picked = GameConstants.menuIndices[0];
        int totalWeight = 0;

        for (int slot = 0; slot < GameConstants.menuValues.length; slot++) {
            if (sink.checkUnlock(GameConstants.menuIndices[slot]) ||
                    (GameConstants.menuIndices[slot] == 19 && selected == -1)) {
                kindWeights[slot] = 0;
            } else {
                kindWeights[slot] = GameConstants.menuValues[slot];
            }
            totalWeight += kindWeights[slot];
        }
        int r = 0;

        if (totalWeight > 0) {
            r = GameLevel.nextPositive(totalWeight);
        }
        int acc = 0;

        for (int slot = 0; slot < kindWeights.length; slot++) {
            acc += kindWeights[slot];
            if (acc > r) {
                picked = GameConstants.menuIndices[slot];
                break;
            }
        }
        return picked;
    }

    /**
     * Treats body.pos.x as the centre of a horizontal span and hits, with no body, the live node
     * overlapping that span with the largest y. On a tie in y, the earlier pick is replaced when
     * its x lies inside the left half of the span, or when it starts left of the span and reaches
     * past the span's middle.
     */
    public void clickAt(Body body) {
        int left = body.pos.x - (body.size.x >> 1);
        int right = body.pos.x + (body.size.x >> 1);
        int best = -1;

        for (int i0 = 0; i0 < count; i0++) {
            if (grid[i0][3] > 0 && nodes[i0].pos.x <= right &&
                    nodes[i0].pos.x +
                            nodes[i0].size.x >= left &&
                    (best == -1 ||
                            nodes[i0].pos.y >
                                    nodes[best].pos.y ||
                            nodes[i0].pos.y ==
                                    nodes[best].pos.y &&
                                    (nodes[best].pos.x >
                                            left &&
                                            nodes[best].pos.x <
                                                    left +
                                                            (right -
                                                                    left >>
                                                                    1) ||
                                            nodes[best].pos.x <
                                                    left &&
                                                    nodes[best].pos.x +
                                                            nodes[best].size.x >
                                                            left +
                                                                    (right -
                                                                            left >>
                                                                            1)))) {
                best = i0;
            }
        }
        if (best != -1) {
            hit(best, null);
        }
    }

    /**
     * Restores the selected node to 4 hits with its full animation, then points selected at the
     * last grid row still at -1 hits, or -1 if there is none. Scans every grid row, not just
     * count.
     */
    public void advanceSelection() {
        if (selected != -1) {
            grid[selected][3] = 4;
            sprites[selected].setAnimation(grid[selected][0] * 4 +
                    grid[selected][3] - 1, -2, true);
            selected = -1;
            for (int i0 = 0; i0 < grid.length; i0++) {
                if (grid[i0][3] == -1) {
                    selected = i0;
                }
            }
        }
    }

    /**
     * Frees every actor and drops the arrays, so init and reset must run again before tick or
     * paint.
     */
    public void release() {
        if (sprites != null) {
            for (int i0 = 0; i0 < sprites.length; i0++) {
                sprites[i0].release();
                sprites[i0] = null;
            }
        }
        sprites = null;
        grid = null;
        nodes = null;
    }
}
