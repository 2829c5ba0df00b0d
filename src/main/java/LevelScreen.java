/*
 * Shows a one-item level card. startLevel(0) builds the board menu with a label chosen from the
 * level index, and layoutBoard centres it above the soft-key bar. paint fills a gradient picked by
 * the level's sprite index and draws the board over it, and handleKey tears the board down once a
 * key resolves to row 0. startLevel(0) must run before onShow, since updateBoard uses board
 * without a null check.
 */
import javax.microedition.lcdui.Graphics;

public class LevelScreen
{
    private ItemMenu board;
    private Actor menu;
    private GameLevel state;

    public LevelScreen(GameLevel level)
    {
        state = level;
    }

    public int getRowCount()
    {
        return 10;
    }

    public void startLevel(int phase)
    {
        if (phase == 0)
        {
            // The modulo keeps the index inside sizes, so a levelIndex past the table's end wraps:
            // index 7 with 5 entries reads entry 2.
            String label = (new StringBuffer())
                    .append(Resources.getString(GameConstants.sizes[state.levelIndex % GameConstants.sizes.length]))
                    .append(Resources.getString(4))
                    .toString();
            board = new ItemMenu();
            board.setSlot(1, 1, 3);
            board.setStyle(1);
            board.addItemWithSprite(0, 1, label, (Actor)null, 0);
            board.setSize(1, 0);
            layoutBoard();
        }
    }

    // Centres the board inside the area above the bottom bar.
    private void layoutBoard()
    {
        int width = Resources.getScreenWidth();
        int availHeight = Resources.getScreenHeight() - Resources.getSoftKeyHeight();
        int menuWidth = board.getPreferredWidth(width);
        int menuHeight = board.getPreferredHeight(menuWidth, availHeight);
        // Subtraction binds before the shift, so this is (width - menuWidth) / 2; a 240-wide
        // screen with a 200-wide menu gives left 20.
        int left = width - menuWidth >> 1;
        int offsetY = 0;
        int top = Resources.getScreenHeight() - Resources.getSoftKeyHeight() - menuHeight >> 1;
        board.placeSpacer(left, top + offsetY, menuWidth, menuHeight);
    }

    public void onShow()
    {
        updateBoard();
    }

    public int handleKey(int keyCode)
    {
        int[] row = board != null ? board.getRow(keyCode) : null;
        // Once board is released and nulled, later paint calls draw nothing and later keys return
        // 0.
        if (row != null && row[0] == 0)
        {
            if (menu != null)
            {
                menu.release();
                menu = null;
            }

            if (board != null)
            {
                board.release();
                board = null;
            }

            return 1;
        }
        else
        {
            return 0;
        }
    }

    public void paint(Graphics g)
    {
        if (board != null)
        {
            Resources.getScreenWidth();
            Resources.getScreenHeight();
            int theme = state.getSpriteIndex();
            ItemMenu.fillGradient(g,
                    0, 0,
                    Resources.getScreenWidth(), Resources.getScreenHeight(),
                    GameConstants.frameRects[theme][0],
                    GameConstants.frameRects[theme][1],
                    2);
            board.paint(g);
        }
    }

    public void pointerPressed(int x, int y)
    {
        if (board != null)
        {
            board.setRowValue(x, y);
        }
    }

    private void updateBoard()
    {
        board.clearAll();
    }
}
