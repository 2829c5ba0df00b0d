/*
 * Runs one tile-map level screen: it loads the map in numbered steps, moves a player marker across
 * tiles by key or touch, plays a finish animation, and saves and restores progress. handleEvent
 * builds the two sprite arrays and then the level scene, ending in loadLevel, which fills the
 * shared tiles grid and sets loaded. handleKey records input as bit masks and a raw key. update
 * reads that input once per frame, moves the player and checkpoint, scrolls the camera and then
 * calls clearInput. update returns 0 to keep going, 1 when the finish animation ends and 2 on key
 * 13; advance then commits the move. Two counter and score sets exist, and secondaryMode picks
 * which one the accessors use.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameLevel {

    /**
     * canvas must be assigned and every array allocated before initDefaults runs, because it
     * clears flags and canvas.unlocked in place.
     */
    public GameLevel(GameCanvas canvas) {
        cursorFrame = 0;
        lastKey = -1;
        this.canvas = canvas;

        bonusParams = new int[5];
        altInfoParams = new int[5];
        flags = new boolean[GameConstants.keyIndices.length];
        bgParams = new int[4];
        nextParams = new int[4];
        initDefaults();
        initCounters();
    }

    /**
     * Returns 0 only once the level is loaded and the UI sprites exist, and 10 in every other
     * case.
     */
    public int getPhase() {
        if (loaded && uiSprites != null) {
            return 0;
        }
        
        return 10;
    }

    /**
     * Events 1 and 2 build the sprite arrays only for keyCode 51, and only while the array is
     * still null, so a repeated event does not reload the sprites. Events 3 to 6 must come in
     * order: event 5 builds the scene from the buffer made at event 3, and event 6 needs that
     * scene. levelIndex wraps over the map table; with 3 map ids, levelIndex 4 uses map 1.
     */
    public void handleEvent(int keyCode, int event) {
        if (event != 0) {
            if (event == 1 && uiSprites == null && keyCode == 51) {
                uiSprites = new Actor[13];
                uiSprites[0] = new Actor(ImageCache.loadSprite(65615), false);
                uiSprites[1] = new Actor(ImageCache.loadSprite(65748), false);
                uiSprites[2] = new Actor(ImageCache.loadSprite(65648), false);
                uiSprites[3] = new Actor(ImageCache.loadSprite(65652), false);
                uiSprites[4] = new Actor(ImageCache.loadSprite(65759), false);
                uiSprites[5] = new Actor(ImageCache.loadSprite(65712), false);
                uiSprites[6] = new Actor(ImageCache.loadSprite(65723), false);
                uiSprites[7] = new Actor(ImageCache.loadSprite(65768), false);
                uiSprites[8] = new Actor(ImageCache.loadSprite(65796), false);
                uiSprites[9] = new Actor(ImageCache.loadSprite(65797), false);
                uiSprites[10] = new Actor(ImageCache.loadSprite(65655), false);
                uiSprites[11] = new Actor(ImageCache.loadSprite(65656), false);
                uiSprites[12] = new Actor(ImageCache.loadSprite(65718), false);
            } else if (event == 2 && cursorSprites == null && keyCode == 51) {
                cursorSprites = new Actor[17];
                cursorSprites[0] = new Actor(ImageCache.loadSprite(65826), false);
                cursorSprites[1] = new Actor(ImageCache.loadSprite(65829), false);
                cursorSprites[2] = new Actor(ImageCache.loadSprite(65832), false);
                cursorSprites[3] = new Actor(ImageCache.loadSprite(65830), false);
                cursorSprites[4] = new Actor(ImageCache.loadSprite(65824), false);
                cursorSprites[5] = new Actor(ImageCache.loadSprite(65833), false);
                cursorSprites[6] = new Actor(ImageCache.loadSprite(65823), false);
                cursorSprites[7] = new Actor(ImageCache.loadSprite(65821), false);
                cursorSprites[8] = new Actor(ImageCache.loadSprite(65831), false);
                cursorSprites[9] = new Actor(ImageCache.loadSprite(65827), false);
                cursorSprites[10] = new Actor(ImageCache.loadSprite(65816), false);
                cursorSprites[11] = new Actor(ImageCache.loadSprite(65819), false);
                cursorSprites[12] = new Actor(ImageCache.loadSprite(65817), false);
                cursorSprites[13] = new Actor(ImageCache.loadSprite(65818), false);
                cursorSprites[14] = new Actor(ImageCache.loadSprite(65828), false);
                cursorSprites[15] = new Actor(ImageCache.loadSprite(65820), false);
                cursorSprites[16] = new Actor(ImageCache.loadSprite(65834), false);
            }
        }
        // Once the level is loaded, later events can only rebuild released sprite arrays; the
        // level itself is not loaded again until advance clears loaded.
        if (loaded) {
            return;
        }
        
        // In tutorial mode no map is loaded: event 3 only fills the bonus parameters and marks the
        // level as loaded.
        if (!tutorialMode) {
            if (event == 3) {
                pendingBuffer = new ResourceSource();
            } else if (event == 4) {
                pendingMeta = null;
            } else if (event == 5) {
                levelScene = new SectionSet(GameConstants.levelMapIds[levelIndex % GameConstants.levelMapIds.length], pendingBuffer, pendingMeta);
                pendingBuffer = null;
                pendingMeta = null;
            } else if (event == 6) {
                loadLevel();
                loaded = true;
            }
        } else if (event == 3) {
            setupInfo();
            loaded = true;
        }
    }

    /**
     * A press sets the bit in both masks, but a release clears it only in heldKeys. A press and
     * release between two frames therefore still reaches update through pressedKeys, which only
     * clearInput resets. Type 3 keeps the raw key for update to test against 0 and 13. Any other
     * type, and any key that maps to no direction, changes nothing.
     */
    public void handleKey(int key, int type) {
        if (type == 0 || type == 1) {
            // type 0 is a press, type 1 a release; the mask bits are up, down, left, right and fire
            int action = Resources.mapKey(key);
            int mask = 0;
            switch (action) {
                case 0x32: // '2'
                    mask = 4;
                    break;

                case 0x38: // '8'
                    mask = 8;
                    break;

                case 0x34: // '4'
                    mask = 1;
                    break;

                case 0x36: // '6'
                    mask = 2;
                    break;

                case 0x35: // '5'
                    mask = 16;
                    break;

                default:
                    break;
            }

            if (type == 0) {
                heldKeys |= mask;
                pressedKeys |= mask;
            } else {
                heldKeys = heldKeys &  ~mask;
            }
        } else if (type == 3) {
            lastKey = key;
            return;
        }
    }

    /**
     * A touchX of -1 marks that there is no touch, since update only tests touch coordinates when
     * touchX is 0 or more.
     */
    private void clearInput() {
        lastKey = -1;
        heldKeys = 0;
        pressedKeys = 0;
        touchX = -1;
    }

    /**
     * Rebuilds the soft keys after each move. Soft key 0 is offered unless the player stands on a
     * kind-5 tile, and soft key 13 is always set.
     */
    public void checkTileEffects() {
        Resources.clearSoftKeys();
        if (tiles[playerRow][playerCol][0] != 5) {
            Resources.setSoftKey(0, 0);
        }
        
        Resources.setSoftKey(13, 0);
    }

    /**
     * Expects the UI sprites to be loaded already. hintTimer 1000 shows the hint(s) one
     * second later.
     */
    public void resetLevel() {
        clearInput();
        finishing = false;
        moveDelay = 0;
        // Rewinds every UI sprite so that animations played during a previous finish start again
        // from their first frame.
        for (int i = 0; i < uiSprites.length; i++) {
            uiSprites[i].setFrame(0);
        }

        hintTimer = 1000;
    }

    /**
     * Builds the grid from the first section's blank section. Each entry kind stamps a tile kind:
     * entry kinds 0 and 1 give tile kind 1 with item data, kind 2 gives tile kind 2 with an unlock
     * index, kind 3 gives tile kind 3 with a node count, and kind 4 gives a vertical span. Tiles
     * not named by any entry stay kind 0.
     */
    private void loadLevel() {
        moveDir = 0;

        BlankSection section = levelScene.getSections()[0].getBlankSection();
        mapWidth = section.getWidth();
        mapHeight = section.getHeight();
        tileWidth = section.getTileWidth();
        tileHeight = section.getTileHeight();

        tiles = new int[mapHeight][mapWidth][5];
        tileData = new int[mapHeight][mapWidth][];

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                tiles[row][col][0] = 0;
                tiles[row][col][1] = 0;
            }

        }

        TypedValue[] entries = section.getEntries();

        for (int idx = 0; idx < entries.length; idx++) {
            switch (entries[idx].getKind()) {
                case 0: {
                    SpawnData spawn = entries[idx].getSpawnData();
                    byte startCol = spawn.getData()[0];
                    byte startRow = spawn.getData()[1];
                    tiles[startRow][startCol][0] = 1;
                    tiles[startRow][startCol][2] = GameConstants.stringIds[spawn.getLevel()];
                    tileData[startRow][startCol] = spawn.getEntries();

                    // playerCol is -1 only after initDefaults or after advance leaves a bonus
                    // screen. In that case the first kind-0 entry becomes the start, the restart
                    // point and the checkpoint. A position restored by load is kept.
                    if (playerCol < 0) {
                        playerCol = startCol;
                        playerRow = startRow;
                        savedCol = playerCol;
                        savedRow = playerRow;
                        checkpointCol = playerCol;
                        checkpointRow = playerRow;
                    }
                    break;
                }

                case 1: {
                    Header header = entries[idx].getHeader();
                    byte headerCol = header.getHeader()[0];
                    byte headerRow = header.getHeader()[1];
                    tiles[headerRow][headerCol][0] = 1;
                    tiles[headerRow][headerCol][2] = GameConstants.stringIds[header.getLevel()];
                    tileData[headerRow][headerCol] = header.getValues();
                    break;
                }

                case 2: {
                    FrameInfo frame = entries[idx].getFrameInfo();
                    byte bgCol = frame.getOffsets()[0];
                    byte bgRow = frame.getOffsets()[1];
                    tiles[bgRow][bgCol][0] = 2;
                    tiles[bgRow][bgCol][2] = GameConstants.stringIds[frame.getLevel()];
                    tiles[bgRow][bgCol][4] = frame.getUnlockIndex();
                    break;
                }

                case 3: {
                    PrefixHeader prefix = entries[idx].getPrefixHeader();
                    byte prefixCol = prefix.getPrefix()[0];
                    byte prefixRow = prefix.getPrefix()[1];
                    tiles[prefixRow][prefixCol][0] = 3;
                    tiles[prefixRow][prefixCol][2] = prefix.getNodeCount();

                    // When the flag is set, the player is placed on the last kind-3 entry. The
                    // checkpoint and the restart point keep the values set by the first kind-0
                    // entry.
                    if (GameConstants.enabled) {
                        playerCol = prefixCol;
                        playerRow = prefixRow;
                    }
                    break;
                }

                case 4: {
                    FrameInfoExt bounds = entries[idx].getFrameInfoExt();
                    byte topCol = bounds.getMinBounds()[0];
                    byte topRow = bounds.getMinBounds()[1];
                    byte bottomCol = bounds.getMaxBounds()[0];
                    byte bottomRow = bounds.getMaxBounds()[1];
                    tiles[topRow][topCol][0] = 4;
                    tiles[bottomRow][bottomCol][0] = 5;

                    // The minimum-bounds tile sits below the maximum-bounds tile, and the rows
                    // between them become kind 6. For example, topRow 7 and bottomRow 3 give kind
                    // 6 on rows 6, 5 and 4. Adjacent rows leave nothing to fill. advance relies on
                    // this layout when it walks up from kind 4 to kind 5.
                    for (int rowIndex = topRow - 1; rowIndex > bottomRow; rowIndex--) {
                        tiles[rowIndex][topCol][0] = 6;
                    }

                    tiles[topRow][topCol][2] = GameConstants.stringIds[bounds.getLevel()];
                    break;
                }
            }
        }

        // Saved visited states are laid back in row-major order over the non-zero tiles, the same
        // order save writes them. They are then dropped so that a later reload does not apply them
        // again.
        if (savedTileStates != null) {
            int idx = 0;

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (tiles[row][col][0] != 0) {
                        tiles[row][col][1] = savedTileStates[idx++];
                    }
                }

            }
        }

        savedTileStates = null;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {

                // Each tile of kind 1, 2 or 4 gets a random index into the level's sprite
                // rectangle set. advance then uses that index for the background once the player
                // finishes on that tile.
                if (tiles[row][col][0] == 1 || tiles[row][col][0] == 2 || tiles[row][col][0] == 4) {
                    tiles[row][col][3] = nextPositive(GameConstants.spriteRects[levelIndex % 4].length);
                }
            }

        }

        // The start tile is forced to rectangle 0 so that it matches the initial background copied
        // just below.
        tiles[playerRow][playerCol][3] = 0;
        bgParams[0] = GameConstants.spriteRects[levelIndex % 4][0][0];
        bgParams[1] = GameConstants.spriteRects[levelIndex % 4][0][1];
        bgParams[2] = GameConstants.spriteRects[levelIndex % 4][0][2];
        bgParams[3] = GameConstants.spriteRects[levelIndex % 4][0][3];
        setupInfo();
        updateCursorFrame();
    }

    /**
     * Fills the array that getTileRow returns on the bonus screen: slot 0 is the kind 7, and slot
     * 2 is a fixed string id in tutorial mode or the scene's bonus string id otherwise.
     */
    private void setupInfo() {
        bonusParams[0] = 7;
        if (tutorialMode) {
            bonusParams[2] = 1900749;
        } else {
            bonusParams[2] = GameConstants.stringIds[levelScene.getBonusLevel()];
        }
        
        bonusParams[3] = 0;
    }

    /**
     * Reads the rules row for stageIndex: [0] is the kind and [1] the value, and only for kind 1
     * the remaining entries become extraParams. For example, the row {1, 20, 4, 5} gives kind 1,
     * value 20 and extraParams {4, 5}. A random rectangle from set stageIndex % 4 is stored in
     * slot 3 and copied into nextParams, which getInfoParams returns in secondaryMode.
     */
    public void prepareLevelInfo() {
        extraParams = null;
        int kind = GameConstants.rules[stageIndex][0];
        altInfoParams[0] = kind;

        if (kind != 3) {
            altInfoParams[2] = GameConstants.rules[stageIndex][1];
            if (kind == 1) {
                extraParams = new int[GameConstants.rules[stageIndex].length - 2];

                for (int idx = 0; idx < extraParams.length; idx++) {
                    extraParams[idx] = GameConstants.rules[stageIndex][2 + idx];
                }
            }
        } else {
            altInfoParams[2] = GameConstants.rules[stageIndex][1];
        }

        int spriteSet = stageIndex % 4;
        int index = nextPositive(GameConstants.spriteRects[spriteSet].length);
        altInfoParams[3] = index;
        nextParams[0] = GameConstants.spriteRects[spriteSet][index][0];
        nextParams[1] = GameConstants.spriteRects[spriteSet][index][1];
        nextParams[2] = GameConstants.spriteRects[spriteSet][index][2];
        nextParams[3] = GameConstants.spriteRects[spriteSet][index][3];
    }

    public int update(int elapsed) {
        int screenWidth = Resources.getScreenWidth();
        int screenHeight = Resources.getScreenHeight();

        // The hint fires once, when the timer first drops to zero or below. Hint 7 joins it only
        // if restartLevel queued it, so each resetLevel shows the hints a single time.
        if (hintTimer > 0) {
            hintTimer -= elapsed;
            if (hintTimer <= 0) {
                canvas.showHint(8);
                if (hintPending) {
                    canvas.showHint(7);
                    hintPending = false;
                }
            }
        }

        if (!finishing) {
            int tileType = tiles[playerRow][playerCol][0];
            boolean touched = false;
            // A tap strictly inside the player's tile counts the same as fire; a tap on its edge
            // pixels does not.
            if (touchX >= 0) {
                int tileLeft = offsetX + playerCol * tileWidth;
                int tileTop = offsetY + playerRow * tileHeight;
                if (touchX > tileLeft && touchX < tileLeft + tileWidth && touchY > tileTop && touchY < tileTop + tileHeight) {
                    touched = true;
                }
            }
            // A finish can start only on tile kinds 1 to 4, never on 0, 5 or 6. touchX is cleared
            // so that the same tap does not also count as a move target below.
            if ((lastKey == 0 || (pressedKeys & 0x10) != 0 || touched) && (tileType == 1 || tileType == 2 || tileType == 4 || tileType == 3)) {
                finishTimer = 0;
                uiSprites[11].setFrame(0);
                uiSprites[12].setFrame(0);
                finishing = true;
                touchX = -1;
            }
            // Key 13 returns before the sprite updates and before clearInput, so the input state
            // stays as it was.
            if (lastKey == 13) {
                return 2;
            }
            
            // Touch targets are measured from the checkpoint, not from the player. A tap on the
            // checkpoint returns to it, with dir taken from where the player stands. A tap within
            // one tile above, below, left or right of it targets that neighbour. Keys step from
            // the player's own tile, with up tested first, then down, left and right.
            if (moveDelay <= 0) {
                int newCol = playerCol;
                int newRow = playerRow;
                int dir = 0;

                if (touchX >= 0) {
                    int cpLeft = offsetX + checkpointCol * tileWidth;
                    int cpTop = offsetY + checkpointRow * tileHeight;
                    if (touchX > cpLeft && touchX < cpLeft + tileWidth && touchY > cpTop && touchY < cpTop + tileHeight) {
                        newCol = checkpointCol;
                        newRow = checkpointRow;
                        if (playerCol > newCol) {
                            dir = 2;
                        } else if (playerCol < newCol) {
                            dir = 3;
                        } else if (playerRow > newRow) {
                            dir = 0;
                        } else if (playerRow < newRow) {
                            dir = 1;
                        }
                    } else if (touchX > cpLeft && touchX < cpLeft + tileWidth) {
                        if (touchY > cpTop - tileHeight && touchY < cpTop) {
                            newCol = checkpointCol;
                            newRow = checkpointRow - 1;
                            dir = 0;
                        } else if (touchY > cpTop + tileHeight && touchY < cpTop + (tileHeight << 1)) {
                            newCol = checkpointCol;
                            newRow = checkpointRow + 1;
                            dir = 1;
                        }
                    } else if (touchY > cpTop && touchY < cpTop + tileHeight) {
                        if (touchX > cpLeft - tileWidth && touchX < cpLeft) {
                            newCol = checkpointCol - 1;
                            newRow = checkpointRow;
                            dir = 2;
                        } else if (touchX > cpLeft + tileWidth && touchX < cpLeft + (tileWidth << 1)) {
                            newCol = checkpointCol + 1;
                            newRow = checkpointRow;
                            dir = 3;
                        }
                    }
                } else if ((pressedKeys & 0x4) != 0) {
                    newRow--;
                    dir = 0;
                } else if ((pressedKeys & 0x8) != 0) {
                    newRow++;
                    dir = 1;
                } else if ((pressedKeys & 0x1) != 0) {
                    newCol--;
                    dir = 2;
                } else if ((pressedKeys & 0x2) != 0) {
                    newCol++;
                    dir = 3;
                }

                if ((newCol != playerCol || newRow != playerRow) && newCol >= 0 && newCol < mapWidth && newRow >= 0 && newRow < mapHeight) {

                    int maxX = mapWidth * tileWidth;
                    int maxY = mapHeight * tileHeight;
                    int targetType = tiles[newRow][newCol][0];

                    // && binds tighter than ||, so a move succeeds in three cases: the target is
                    // the checkpoint; the player stands on the checkpoint or used touch and the
                    // target is kind 1 to 4; or forceMove is set. For example, from a checkpoint
                    // at (2,2), pressing right onto a kind-1 tile works, but a second press right
                    // from (3,2) is refused.
                    if ((newCol == checkpointCol && newRow == checkpointRow) || ((playerCol == checkpointCol && playerRow == checkpointRow) || touchX >= 0) && (targetType == 1 || targetType == 2 || targetType == 4 || targetType == 3) || forceMove) {
                        playerCol = newCol;
                        playerRow = newRow;
                        moveDir = dir;
                        checkTileEffects();
                        if (targetType == 2) {
                            canvas.showHint(9);
                        } else if (targetType == 4) {
                            canvas.showHint(10);
                        } else if (targetType == 3) {
                            canvas.showHint(11);
                        }
                    } else if (offsetX < 0 && dir == 2 || -offsetX + screenWidth < maxX && dir == 3 || offsetY < 0 && dir == 0 || -offsetY + screenHeight < maxY && dir == 1) {
                        moveDelay = 1000;
                    }
                }
                // Centres the player's tile on screen. With a screen 240 wide, tiles 32 wide and
                // playerCol 5, offsetX is -(160 - 104) = -56 before clamping. This runs on every
                // frame without a delay, so a manual scroll is replaced once moveDelay expires.
                offsetX = - (playerCol * tileWidth - ((screenWidth >> 1) - (tileWidth >> 1)));
                offsetY = - (playerRow * tileHeight - ((screenHeight >> 1) - (tileHeight >> 1)));
                clampCamera();
            }
            // While scrolling, each direction pans the map by one tile and restarts the 1000 ms
            // window, so the mode lasts until no direction has been pressed for a full second.
            if (moveDelay > 0) {
                if ((pressedKeys & 0x4) != 0) {
                    offsetY += tileHeight;
                    moveDelay = 1000;
                } else if ((pressedKeys & 0x8) != 0) {
                    offsetY -= tileHeight;
                    moveDelay = 1000;
                } else if ((pressedKeys & 0x1) != 0) {
                    offsetX += tileWidth;
                    moveDelay = 1000;
                } else if ((pressedKeys & 0x2) != 0) {
                    offsetX -= tileWidth;
                    moveDelay = 1000;
                }
                clampCamera();
                moveDelay -= elapsed;
            }
        } else {
            finishTimer += elapsed;
            uiSprites[11].update(elapsed);
            uiSprites[12].update(elapsed);
            // After 400 ms the background rectangle for the next screen is chosen: the level's
            // frame rectangle for a kind-3 tile, or otherwise the random rectangle that loadLevel
            // stored in slot 3. The method then returns before the sprite loop and before
            // clearInput.
            if (finishTimer > 400) {
                if (tiles[playerRow][playerCol][0] == 3) {
                    bgParams[0] = GameConstants.frameRects[levelIndex % 4][0];
                    bgParams[1] = GameConstants.frameRects[levelIndex % 4][1];
                    bgParams[2] = GameConstants.frameRects[levelIndex % 4][2];
                    bgParams[3] = GameConstants.frameRects[levelIndex % 4][3];
                } else {
                    
                    int index = tiles[playerRow][playerCol][3];
                    bgParams[0] = GameConstants.spriteRects[levelIndex % 4][index][0];
                    bgParams[1] = GameConstants.spriteRects[levelIndex % 4][index][1];
                    bgParams[2] = GameConstants.spriteRects[levelIndex % 4][index][2];
                    bgParams[3] = GameConstants.spriteRects[levelIndex % 4][index][3];
                }

                return 1;
            }
        }
        
        // Finished animations are held on their last frame rather than left to loop or stop on an
        // earlier frame.
        for (int idx = 0; idx < uiSprites.length; idx++) {
            uiSprites[idx].update(elapsed);
            if (uiSprites[idx].isFinished()) {
                uiSprites[idx].setFrame(uiSprites[idx].getFrameCount() - 1);
            }
        }

        clearInput();
        return 0;
    }

    /**
     * A map narrower than the screen is centred; (screenWidth - mapPixelWidth) >> 1 applies the
     * shift after the subtraction, so a 240-wide screen and a 160-wide map give 40. Otherwise one
     * tile of margin is allowed on each side: a 480-wide map, a 240-wide screen and 32-wide tiles
     * keep offsetX within -272 to 32.
     */
    private void clampCamera() {
        int screenWidth = Resources.getScreenWidth();
        int screenHeight = Resources.getScreenHeight();
        int mapPixelWidth = mapWidth * tileWidth;
        int mapPixelHeight = mapHeight * tileHeight;

        if (mapPixelWidth <= screenWidth) {
            offsetX = screenWidth - mapPixelWidth >> 1;
        } else if (offsetX > tileWidth) {
            offsetX = tileWidth;
        } else if (offsetX < -(mapPixelWidth - screenWidth + tileWidth)) {
            offsetX = -(mapPixelWidth - screenWidth + tileWidth);
        }

        if (mapPixelHeight <= screenHeight) {
            offsetY = screenHeight - mapPixelHeight >> 1;
        } else if (offsetY > tileHeight) {
            offsetY = tileHeight;
        } else if (offsetY < -(mapPixelHeight - screenHeight + tileHeight)) {
            offsetY = -(mapPixelHeight - screenHeight + tileHeight);
        }
    }

    public void paint(Graphics graphics) {
        Resources.getScreenWidth();
        Resources.getScreenHeight();

        // The first two background values go to fillGradient, so changing bgParams in update
        // changes the backdrop on the next paint.
        ItemMenu.fillGradient(
                graphics,
                0, 0,
                Resources.getScreenWidth(),
                Resources.getScreenHeight(),
                bgParams[0],
                bgParams[1],
                2
        );

        if (finishing) {
            canvas.paintFade(0xFFFFFF, finishTimer, 400, graphics);
        }

        // baseX and baseY are the pixel centres of tile (0,0), so each sprite is given the centre
        // of its tile.
        int baseX = offsetX + (tileWidth >> 1);
        int baseY = offsetY + (tileHeight >> 1) - 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int sprite = 0;
                int px = baseX + col * tileWidth;
                int py = baseY + row * tileHeight;

                // During the finish, every cell draws sprite 12 for vertical moves or 11 for
                // horizontal moves, all shifted away from the direction of travel. Both axes use
                // the screen height: with a height of 320 and finishTimer 200, the shift is 160
                // pixels.
                if (finishing) {
                    int shift = Resources.getScreenHeight() * finishTimer / 400;
                    
                    if (moveDir == 0) {
                        sprite = 12;
                        py += shift;
                    } else if (moveDir == 1) {
                        sprite = 12;
                        py -= shift;
                    } else if (moveDir == 2) {
                        sprite = 11;
                        px += shift;
                    } else if (moveDir == 3) {
                        sprite = 11;
                        px -= shift;
                    }
                } else {
                    switch (tiles[row][col][0]) {
                        case 0:
                            sprite = 10;
                            break;
                        case 1:
                            // Slot 1 is the visited state that advance sets to 1, so a visited
                            // tile uses a different sprite.
                            if (tiles[row][col][1] == 1) {
                                sprite = 6;
                            } else {
                                sprite = 5;
                            }
                            break;
                        case 2:
                            if (tiles[row][col][1] == 1) {
                                sprite = 9;
                            } else if (tiles[row][col][4] > 0) {
                                sprite = 8;
                            } else {
                                sprite = 7;
                            }
                            break;
                        case 3:
                            sprite = 0;
                            break;
                        case 4:
                            sprite = 1;
                            break;
                        case 5:
                            sprite = 2;
                            break;
                        case 6:
                            sprite = 3;
                            break;
                    }
                }
                uiSprites[sprite].draw(graphics, px, py);
            }
        }

        // The cursor at the checkpoint and the player marker are drawn over the tiles, and both
        // are hidden while the finish plays.
        if (!finishing) {
            cursorSprites[cursorFrame].draw(graphics, baseX + checkpointCol * tileWidth, baseY + checkpointRow * tileHeight);
            uiSprites[4].draw(graphics, baseX + playerCol * tileWidth - 0, baseY - 0 + playerRow * tileHeight);
        }
    }

    /**
     * Returns the array itself, so a caller that writes to it changes this level's state.
     * secondaryMode takes priority over the bonus screen, and the bonus screen over the player's
     * tile.
     */
    public int[] getTileRow() {
        if (secondaryMode) {
            return altInfoParams;
        }
        if (onBonusScreen) {
            return bonusParams;
        }
        
        return tiles[playerRow][playerCol];
    }

    /**
     * Returns null on the bonus screen, and also for any tile not stamped from an entry of kind 0
     * or 1, since tileData only holds arrays for those tiles.
     */
    public int[] getItemRow() {
        if (secondaryMode) {
            return extraParams;
        }
        if (onBonusScreen) {
            return null;
        }
        return tileData[playerRow][playerCol];
    }

    /**
     * Index 4 is kept for the bonus screen, while the other modes use one of sets 0 to 3.
     */
    public int getSpriteIndex() {
        if (secondaryMode) {
            return stageIndex % 4;
        }
        if (onBonusScreen) {
            return 4;
        }
        return levelIndex % 4;
    }

    /**
     * Takes the absolute value of a shared random int modulo bound; a bound of 0 throws
     * ArithmeticException.
     */
    public static final int nextPositive(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * The remainder keeps the sign of the random int, so the result lies between -(bound - 1) and
     * bound - 1.
     */
    public static final int nextSigned(int bound) {
        return random.nextInt() % bound;
    }

    public void advance() {

        // In secondaryMode, advance commits the counter and moves on to the next stage.
        if (secondaryMode) {
            saveSecondaryCounter();
            stageIndex++;
        } else if (onBonusScreen) {
            levelChanged = true;
            inTransition = true;
            onBonusScreen = false;
            loaded = false;
            playerCol = -1;
            playerRow = -1;
            if (tutorialMode) {
                tutorialMode = false;
            } else {
                levelIndex++;
            }
        } else {
            // Completing a tile first commits the counter, so a later restoreCounter rolls back
            // only to this point.
            saveCounter();
            int tileKind = tiles[playerRow][playerCol][0];
            if (tileKind == 3) {
                onBonusScreen = true;
            } else if (tileKind == 4) {
                // The search starts one row up and walks until it reaches the kind-5 tile that
                // loadLevel placed above this kind-4 tile.
                playerRow--;

                while (tiles[playerRow][playerCol][0] != 5) {
                    playerRow--;
                }
            } else if (tileKind == 2) {
                // A kind-2 tile becomes the restart point for restartLevel. A positive unlock
                // index also sets the matching entry in flags.
                savedCol = playerCol;
                savedRow = playerRow;
                if (tiles[playerRow][playerCol][4] > 0) {
                    flags[tiles[playerRow][playerCol][4]] = true;
                }
            }

            // The visited mark and the new checkpoint apply to the tile the player ends on, which
            // is the kind-5 tile after a kind-4 climb.
            tiles[playerRow][playerCol][1] = 1;
            inTransition = false;
            checkpointCol = playerCol;
            checkpointRow = playerRow;
            updateCursorFrame();
        }
        hintPending = false;
    }

    /**
     * Resets both counters to 3, returns the player and the checkpoint to the last kind-2 tile
     * reached, zeroes the total score and queues the extra hint.
     */
    public void restartLevel() {
        counter = 3;
        savedCounter = 3;
        playerCol = savedCol;
        playerRow = savedRow;
        checkpointCol = savedCol;
        checkpointRow = savedRow;
        updateCursorFrame();
        hintPending = true;
        GameScreen.totalLevelScores = 0;
    }

    /**
     * Looks at the four neighbours of the checkpoint, counting tiles of kind 1 to 4 and skipping
     * neighbours outside the map. Each of the 16 combinations selects one of cursor frames 0 to
     * 15; for example, up and right give 7, all four give 15, and none gives 0.
     */
    private void updateCursorFrame() {
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;

        if (checkpointRow > 0) {
            int neighbor = tiles[checkpointRow - 1][checkpointCol][0];
            if (neighbor == 1 || neighbor == 2 || neighbor == 4 || neighbor == 3) {
                up = 1;
            }
        }
        if (checkpointRow < mapHeight - 1) {
            int neighbor = tiles[checkpointRow + 1][checkpointCol][0];
            if (neighbor == 1 || neighbor == 2 || neighbor == 4 || neighbor == 3) {
                down = 1;
            }
        }
        if (checkpointCol > 0) {
            int neighbor = tiles[checkpointRow][checkpointCol - 1][0];
            if (neighbor == 1 || neighbor == 2 || neighbor == 4 || neighbor == 3) {
                left = 1;
            }
        }
        if (checkpointCol < mapWidth - 1) {
            int neighbor = tiles[checkpointRow][checkpointCol + 1][0];
            if (neighbor == 1 || neighbor == 2 || neighbor == 4 || neighbor == 3) {
                right = 1;
            }
        }

        if (up != 0) {
            if (down != 0) {
                if (left != 0) {
                    if (right != 0) {
                        cursorFrame = 15;
                    } else {
                        cursorFrame = 12;
                    }
                } else if (right != 0) {
                    cursorFrame = 11;
                } else {
                    cursorFrame = 5;
                }
            } else {
                if (left != 0) {
                    if (right != 0) {
                        cursorFrame = 14;
                    } else {
                        cursorFrame = 8;
                    }
                } else if (right != 0) {
                    cursorFrame = 7;
                } else {
                    cursorFrame = 1;
                }
            }
        } else if (down != 0) {
            if (left != 0) {
                if (right != 0) {
                    cursorFrame = 13;
                } else {
                    cursorFrame = 9;
                }
            } else if (right != 0) {
                cursorFrame = 10;
            } else {
                cursorFrame = 2;
            }
        } else if (left != 0) {
            if (right != 0) {
                cursorFrame = 6;
            } else {
                cursorFrame = 4;
            }
        } else if (right != 0) {
            cursorFrame = 3;
        } else {
            cursorFrame = 0;
        }
    }

    /**
     * Fields must be read in exactly the order and width that save writes them. playerCol and
     * playerRow use a signed byte, so the value -1 written as 0xFF comes back as -1; an unsigned
     * read would give 255. The loaded counter is also taken as the committed value.
     */
    public void load(DataInputStream stream) throws IOException {
        GameScreen.totalLevelScores = stream.readInt();
        GameScreen.bestTotalScore = stream.readInt();
        counter = stream.read();
        savedCounter = counter;
        totalScore = stream.readInt();
        levelIndex = stream.read();
        playerCol = stream.readByte();
        playerRow = stream.readByte();
        checkpointCol = stream.read();
        checkpointRow = stream.read();
        savedCol = stream.read();
        savedRow = stream.read();
        levelChanged = stream.readBoolean();
        inTransition = stream.readBoolean();
        onBonusScreen = stream.readBoolean();
        tutorialMode = stream.readBoolean();
        stageIndex = stream.read();
        secondaryCounter = stream.read();
        savedSecondaryCounter = secondaryCounter;
        secondaryTotalScore = stream.readInt();

        for (int i = 0; i < flags.length; i++) {
            flags[i] = stream.readBoolean();
        }

        for (int i = 0; i < canvas.unlocked.length; i++) {
            canvas.unlocked[i] = stream.readBoolean();
        }

        // A count of -1 or 0 means no tile states follow. If a level is already loaded, the bytes
        // are still read and discarded so that the stream stays aligned; otherwise they wait in
        // savedTileStates for loadLevel.
        byte count = stream.readByte();
        if (count > 0) {
            if (loaded) {
                for (int i = 0; i < count; i++) {
                    stream.readByte();
                }
            } else {
                savedTileStates = new int[count];

                for (int i = 0; i < count; i++) {
                    savedTileStates[i] = stream.readByte();
                }
            }

        }
    }

    /**
     * savedCounter and savedSecondaryCounter are written instead of the live counters, so changes
     * since the last commit are not stored. Stream errors are caught here, which is why the method
     * declares no IOException.
     */
    public void save(DataOutputStream stream) {
        try {
            stream.writeInt(GameScreen.totalLevelScores);
            stream.writeInt(GameScreen.bestTotalScore);
            stream.write(savedCounter);
            stream.writeInt(totalScore);
            stream.write(levelIndex);
            stream.writeByte(playerCol);
            stream.writeByte(playerRow);
            stream.write(checkpointCol);
            stream.write(checkpointRow);
            stream.write(savedCol);
            stream.write(savedRow);
            stream.writeBoolean(levelChanged);
            stream.writeBoolean(inTransition);
            stream.writeBoolean(onBonusScreen);
            stream.writeBoolean(tutorialMode);
            stream.write(stageIndex);
            stream.write(savedSecondaryCounter);
            stream.writeInt(secondaryTotalScore);

            for (int i = 0; i < flags.length; i++) {
                stream.writeBoolean(flags[i]);
            }

            for (int i = 0; i < canvas.unlocked.length; i++) {
                stream.writeBoolean(canvas.unlocked[i]);
            }

            // Tile states are written only while a level is loaded, in the row-major order that
            // loadLevel reads them. Otherwise the count is written as -1.
            if (tiles != null && loaded) {
                int count = 0;

                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        if (tiles[row][col][0] != 0) {
                            count++;
                        }
                    }

                }

                stream.writeByte(count);

                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        if (tiles[row][col][0] != 0) {
                            stream.writeByte(tiles[row][col][1]);
                        }
                    }

                }

            } else {
                stream.writeByte(-1);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sets up a fresh game: 5 counters, starting on the bonus screen in tutorial mode, with no
     * position, so the first load places the player on the map's start tile. The secondary set is
     * reset by initCounters instead.
     */
    public void initDefaults() {
        try {
            counter = 5;
            savedCounter = 5;
            totalScore = 0;
            levelIndex = 0;
            levelChanged = false;
            inTransition = false;
            onBonusScreen = true;
            tutorialMode = true;
            lastLevel = -1;
            lastStage = -1;
            loaded = false;
            playerCol = -1;
            playerRow = -1;
            savedTileStates = null;

            for (int i = 0; i < flags.length; i++) {
                flags[i] = false;
            }

            for (int i = 0; i < canvas.unlocked.length; i++) {
                canvas.unlocked[i] = false;
            }

        } catch (Exception exception) {
        }
    }

    public void initCounters() {
        stageIndex = 0;
        secondaryCounter = 3;
        savedSecondaryCounter = 3;
        secondaryTotalScore = 0;
    }

    /**
     * Scores, counters and their adjustments all act on the set chosen by secondaryMode at the
     * time of the call.
     */
    public void addToTotalScore(int amount) {
        if (secondaryMode) {
            secondaryTotalScore += amount;
        } else {
            totalScore += amount;
        }
    }

    public int getTotalScore() {
        if (secondaryMode) {
            return secondaryTotalScore;
        }
        
        return totalScore;
    }

    public int getCounter() {
        if (secondaryMode) {
            return secondaryCounter;
        }
        
        return counter;
    }

    public void incrementCounter() {
        if (secondaryMode) {
            secondaryCounter++;
        } else {
            counter++;
        }
    }

    /**
     * Returns true only when the active counter reaches exactly 0 after the decrement; for
     * example, 1 becomes 0 and returns true, while 0 becomes -1 and returns false.
     */
    public boolean decrementAndCheck() {
        if (secondaryMode) {
            secondaryCounter--;
        } else {
            counter--;
        }

        if (secondaryMode && secondaryCounter == 0
                || !secondaryMode && counter == 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getUnlockPercent() {
        // levelIndex past the end of the table uses the last entry.
        return GameConstants.unlockPercents[Math.min(levelIndex, GameConstants.unlockPercents.length - 1)];
    }

    public int[] getInfoParams() {
        if (secondaryMode) {
            return nextParams;
        }
        
        return bgParams;
    }

    /**
     * While set, update accepts any in-bounds move, whatever the target tile's kind or the
     * checkpoint.
     */
    public void requestForceMove() {
        forceMove = true;
    }

    /**
     * After a release, getPhase reports 10 until events 1 and 2 with key 51 rebuild both arrays.
     */
    public void releaseSprites() {
        if (uiSprites != null) {
            for (int i = 0; i < uiSprites.length; i++) {
                uiSprites[i].release();
                uiSprites[i] = null;
            }

            uiSprites = null;
        }
        if (cursorSprites != null) {
            for (int i = 0; i < cursorSprites.length; i++) {
                cursorSprites[i].release();
                cursorSprites[i] = null;
            }

            cursorSprites = null;
        }
    }

    /**
     * Rolls the active counter back to the value last committed by saveCounter,
     * saveSecondaryCounter, load or restartLevel.
     */
    public void restoreCounter() {
        if (!secondaryMode) {
            counter = savedCounter;
        } else {
            secondaryCounter = savedSecondaryCounter;
        }
    }

    public void saveCounter() {
        savedCounter = counter;
    }

    public void saveSecondaryCounter() {
        savedSecondaryCounter = secondaryCounter;
    }
    /**
     * Direction and fire bits: 1 left, 2 right, 4 up, 8 down, 16 fire.
     */
    private int heldKeys;
    /**
     * Collects every press since the last clearInput, so a tap is seen even if it was released
     * before update runs.
     */
    private int pressedKeys;
    private int touchX;
    private int touchY;
    public int playerCol;
    public int playerRow;
    /**
     * Milliseconds left in manual scroll mode; while it is above 0, update pans the camera instead
     * of moving the player.
     */
    private int moveDelay;
    public int mapWidth;
    public int mapHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Screen position in pixels of the map's top-left corner, kept in range by clampCamera.
     */
    private int offsetX;
    private int offsetY;
    private int lastKey;
    private Actor[] uiSprites;
    private Actor[] cursorSprites;
    private int cursorFrame;
    /**
     * Five ints per cell: [0] tile kind 0 to 6, [1] visited state, [2] string id or node count,
     * [3] sprite rectangle index, [4] unlock index.
     */
    public int[][][] tiles;
    private int[][][] tileData;
    /**
     * Anchor for moves and touch targets, and the tile around which the cursor frame is worked
     * out; advance moves it to the player.
     */
    private int checkpointCol;
    private int checkpointRow;
    /**
     * Last kind-2 tile that advance completed, or the start tile, which restartLevel returns to.
     */
    public int savedCol;
    public int savedRow;
    private boolean finishing;
    private int finishTimer;
    /**
     * Last move direction: 0 up, 1 down, 2 left, 3 right; paint uses it to pick the finish slide.
     */
    private int moveDir;
    /**
     * Four values copied from a sprite or frame rectangle; paint uses the first two for the
     * background gradient.
     */
    private int[] bgParams;
    private int[] nextParams;
    private GameCanvas canvas;
    public int levelIndex;
    public boolean levelChanged;
    public boolean loaded;
    public boolean inTransition;
    public boolean onBonusScreen;
    private int[] bonusParams;
    public boolean tutorialMode;
    private int counter;
    /**
     * Committed copy of counter that restoreCounter returns to and save writes.
     */
    private int savedCounter;
    private int totalScore;
    private ChunkSource pendingBuffer;
    private SpriteBank pendingMeta;
    private SectionSet levelScene;
    private int[] altInfoParams;
    private int secondaryTotalScore;
    private int[] extraParams;
    /**
     * Visited states read by load, held until loadLevel applies them and clears the field.
     */
    private int[] savedTileStates;
    public boolean[] flags;
    public boolean forceMove;
    /**
     * Milliseconds until the hints show, set to 1000 by resetLevel.
     */
    private int hintTimer;
    private boolean hintPending;
    public int lastLevel;
    public int lastStage;
    public boolean secondaryMode;
    public int stageIndex;
    public int secondaryCounter;
    public int savedSecondaryCounter;
    /**
     * Shared by nextPositive and nextSigned across all instances.
     */
    private static final Random random = new Random();
}
