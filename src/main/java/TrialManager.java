/*
 * Runs a trial gate read from Resources settings: setting 10 switches it on and gives the link, 11
 * a play time limit in seconds and 12 a launch limit, with launches counted in the one-byte record
 * "pc". The value of state picks one of three MenuView panels that clearSelection builds;
 * getOptionAt shows that panel on one call and acts on the chosen row on a later one. Continuing
 * resets state and drops the panels, while the link and exit rows end the app. select adds elapsed
 * time while the timer runs and, past the limit, moves to panel 1 and calls setState(5).
 */
import javax.microedition.lcdui.Graphics;

/**
 * Trial screen: counts launches against a stored limit and an optional
 * play time limit, and shows the matching trial panel.
 */
public class TrialManager implements Runnable, Selectable {

	private MenuView currentPanel;
	private MenuView[] panels;
	// link URL from setting 10, or "nolink"
	private String linkUrl;
	// index of the active panel
	private int state = 0;
	// accumulated play time
	private int elapsedMs;
	// time limit in ms from setting 11, 0 = none
	private int timeLimit;
	// whether the time limit is counting
	private boolean running;
	// launch count stored in record "pc"
	private int count;
	// launch limit from setting 12
	private int maxCount;
	/**
	 * True whenever setting 10 differs from "nolink", including when it is missing, though enabled
	 * is then false and nothing is shown.
	 */
	private boolean linkEnabled;
	private boolean enabled;
	/**
	 * Once true, getOptionAt returns 0 and setSelection does nothing.
	 */
	private boolean finished;

	// reads the trial settings and bumps the stored launch count
	public TrialManager() {

		linkUrl = Resources.getSetting(10);
		enabled = linkUrl != null;
		linkEnabled = !"nolink".equals(linkUrl);
		final String te = Resources.getSetting(11);
		if (te != null) {
			// parseInt throws NumberFormatException on a non-numeric setting, and seconds above
			// 2147483 overflow int when multiplied by 1000.
			timeLimit = Integer.parseInt(te) * 1000;
		}
		final String pt = Resources.getSetting(12);
		if (pt != null) {
			maxCount = Integer.parseInt(pt);
			if (maxCount != 0) {
				// A missing record starts the count at 0, so the first launch stores 1; the byte
				// cast wraps past 127, so the 128th launch is stored and read back as -128.
				byte[] data = Resources.loadRecord("pc");
				if (data != null) {
					count = data[0];
				} else {
					data = new byte[1];
				}
				count++;
				data[0] = (byte) count;
				Resources.saveRecord("pc", data, 1);
				// With a limit of 3, the fourth launch makes count 4 and opens panel 1 at once.
				if (count > maxCount) {
					state = 1;
				}
			}
		}
	}

	@Override
	public boolean isSelectable(final int a) {

		if (!enabled) {
			return false;
		}
		// Code 2 unpauses and picks panel 1 or 0 by the launch count; code 4 stops the timer and
		// picks panel 2.
		if (a == 2) {
			Resources.setPaused(false);
			if (count > maxCount) {
				state = 1;
			} else {
				state = 0;
			}
			return true;
		}
		if (a == 4) {
			running = false;
			state = 2;
			return true;
		}
		return false;
	}

	// row actions: 1 and 5 continue, 24 opens the link, 6 exits
	@Override
	public int getOptionAt(final int kc) {

		if (!enabled) {
			return 2;
		}
		if (finished) {
			return 0;
		}
		int ret = 0;
		// Panels are built lazily and rebuilt after each continue, when they are set to null
		// below.
		if (panels == null) {
			clearSelection();
		}
		// A row is acted on only when panels[state] is already current; otherwise this call only
		// swaps in that panel, clears it and returns 0, so a state change shows on the next call.
		if ((currentPanel != null) && (currentPanel == panels[state])) {
			final int[] result = currentPanel.getRow(kc);
			if (result != null) {
				// Actions 1 and 5 restart the timer and return 4; 24 opens linkUrl and 6 exits,
				// both by setting finished.
				if (result[1] == 1) {
					running = true;
					ret = 4;
				} else if (result[1] == 24) {
					GameApp.openUrl(linkUrl);
					finished = true;
				} else if (result[1] == 5) {
					running = true;
					ret = 4;
				} else if (result[1] == 6) {
					finished = true;
				}
			}
		} else {
			currentPanel = panels[state];
			currentPanel.clearAll();
		}
		// Dropping the panels makes the next entry rebuild them with the current count.
		if (ret != 0) {
			state = 0;
			Resources.reset();
			currentPanel = null;
			panels = null;
		}
		// Any exception from destroyApp is ignored, so the call still returns.
		if (finished) {
			try {
				GameApp.getInstance().destroyApp(false);
			} catch (final Exception e) {
			}
		}
		return ret;
	}

	@Override
	public void paintSelection(final Graphics g) {

		if (!enabled) {
			return;
		}
		if (currentPanel != null) {
			currentPanel.paintMenu(g, 0, 0);
		}
	}

	@Override
	public void setSelection(final int x, final int y) {

		if (!enabled || finished) {
			return;
		}
		if (currentPanel != null) {
			currentPanel.setRowValue(x, y);
		}
	}

	@Override
	public void run() {

	}

	@Override
	public void clearSelection() {

		String line1 = Resources.getString(253);
		String line2;
		if (maxCount > 0) {
			// Remaining launches are maxCount - count + 1, e.g. limit 5 and count 2 show 4; the
			// "\\n" here is a backslash and an n, not a newline character.
			line1 = line1 + "\\n" + Resources.format(Resources.getString(254), new String[] { "" + ((maxCount - count) + 1) });
			if (count > maxCount) {
				line2 = Resources.getString(255);
			} else {
				line2 = Resources.getString(46);
			}
		} else {
			line2 = Resources.getString(46);
		}
		String msg3;
		String msg2;
		// With a link, soft key 24 is defined and panel 1 adds string 47; without one, panels 1
		// and 2 share msg2.
		if (linkEnabled) {
			Resources.defineSoftKey(24, 256, null, 0);
			msg3 = line2 + "\\n" + Resources.getString(47);
			msg2 = Resources.getString(52);
		} else {
			msg2 = Resources.getString(257);
			msg3 = line2 + "\\n" + msg2;
		}
		// Panels are indexed by state; the codes 1, 5, 6 and 24 passed to addEntry and setSize are
		// the same values getOptionAt tests in result[1].
		panels = new MenuView[3];
		int p = 0;
		final String playLabel = Resources.getString(258);
		panels[p] = GameApp.getInstance().createScene();
		panels[p].setSlot(1, 2, 0);
		panels[p].addEntry(playLabel, null, 1);
		panels[p].addAnimatedEntry(1, 1, line1, null, 0);
		panels[p].setSize(1, 0);
		panels[p].moveSelection(Resources.getScreenWidth(), Resources.getScreenHeight());
		p++;
		panels[p] = GameApp.getInstance().createScene();
		panels[p].setSlot(1, 2, 0);
		panels[p].addEntry(playLabel, null, 1);
		panels[p].addAnimatedEntry(1, 1, msg3, null, 0);
		if (linkEnabled) {
			panels[p].setSize(24, 0);
		}
		panels[p].setSize(6, 1);
		panels[p].moveSelection(Resources.getScreenWidth(), Resources.getScreenHeight());
		p++;
		panels[p] = GameApp.getInstance().createScene();
		panels[p].setSlot(1, 2, 0);
		panels[p].addEntry(playLabel, null, 1);
		panels[p].addAnimatedEntry(1, 1, msg2, null, 0);
		if (linkEnabled) {
			panels[p].setSize(24, 0);
		}
		// Over the launch limit panel 2 offers code 6, which exits; otherwise code 5, which
		// continues.
		if (count > maxCount) {
			panels[p].setSize(6, 1);
		} else {
			panels[p].setSize(5, 1);
		}
		panels[p].moveSelection(Resources.getScreenWidth(), Resources.getScreenHeight());
	}

	// counts time while running and switches to panel 1 once the limit passes
	@Override
	public void select(final int elapsed) {

		// A limit of 0 means no play time limit, so time is not counted.
		if (!running || (timeLimit == 0)) {
			return;
		}
		elapsedMs += elapsed;
		// The switch comes only once the total exceeds the limit, e.g. with a 60000 ms limit and
		// steps of 30000 it comes on the third call.
		if (elapsedMs > timeLimit) {
			state = 1;
			running = false;
			GameApp.getInstance().setState(5);
		}
	}

	@Override
	public int getSelection() {

		// 4 and 2 match what getOptionAt returns for a continue and for a disabled trial.
		return enabled ? 4 : 2;
	}

	@Override
	public String getLabel() {

		if (!enabled) {
			return null;
		}
		return Resources.getString(51);
	}
}
