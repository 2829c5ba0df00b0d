/*
 * Runs a full-screen panel that pages through a list of links, one menu per link, and opens the
 * chosen link through GameApp.openUrl. initMenus reads the id table and the link list, then
 * buildMenus makes one menu per non-null link plus a no-link panel and a failed-link panel. The
 * host calls update each frame, paint to draw and handleKey for input, and all state is static and
 * shared by these calls. handleKey moves focus, and the next update switches the shown panel to
 * match it. update returns 0 while the panel stays, 1 after a link opened and 2 when it closes,
 * and in both of the last cases drops the menus and images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdBanner implements Runnable
{
	/**
	 * Panel shown since the last switch; update detects a focus change by comparing the panel for
	 * focus against it.
	 */
	private static MenuView currentMenu;
	private static MenuView[] menus;
	private static String currentLink;
	/**
	 * Copy of focus taken when the shown panel last changed, so paint and paging follow the panel
	 * on screen rather than a focus that handleKey has just moved.
	 */
	private static int selected;
	private static int focus;
	/**
	 * Menu index to return to when the no-link panel is dismissed.
	 */
	private static int lastFocus;
	private static boolean checking;
	/**
	 * Sum of every dt passed to update; paint derives the arrow bob from it.
	 */
	public static int tick;
	/**
	 * After buildMenus this holds only the non-null links, so index k matches menus[k].
	 */
	private static String[] links;
	private static MenuView failedMenu;
	private static MenuView noLinkMenu;
	private static Image leftIcon;
	private static Image rightIcon;
	private static int openKey;
	/**
	 * Rows 0 to 3 of string and image ids, one column per link position, filled by loadData.
	 */
	private static int[][] mapping;
	/**
	 * Count of non-null links; arrows are loaded and drawn only when it is above 1.
	 */
	private static int activeLinks;

	/**
	 * buildMenus must have run first, because a focus of 0 or more indexes menus directly. Input
	 * is read only once the panel for focus is already current, so the frame that switches panels
	 * just clears the new one and consumes no choice.
	 */
	public static int update(int dt)
	{
		GameApp.requestTimeReset();
		int result = 0;
		tick += dt;
		// No usable links, for example when the setting was missing and loadLinks gave {null},
		// which buildMenus drops, so the banner closes at once.
		if (links.length == 0)
		{
			return 2;
		}
		if (menus == null)
		{
		}
		MenuView scene = null;
		// focus is a menu index when it is 0 or more, -1 for the failed-link panel and -2 for the
		// no-link panel.
		if (focus >= 0)
		{
			scene = menus[focus];
		} else if (focus == -1)
		{
			scene = failedMenu;
		} else if (focus == -2)
		{
			scene = noLinkMenu;
		}
		if (currentMenu == null ||
				currentMenu != scene)
		{
			selected = focus;
			currentMenu = scene;
			currentMenu.clearAll();
		} else
		{
			// A non-null result means the menu reported a choice; its second element is compared
			// with openKey.
			int[] sel = currentMenu.getRow(dt);
			if (sel != null)
			{
				// On the no-link panel any choice goes back to the menu it came from; on the
				// failed-link panel it closes the banner.
				if (selected < 0)
				{
					if (selected == -2)
					{
						focus = lastFocus;
					} else
					{
						result = 2;
					}
				} else if (sel[1] == openKey)
				{
					currentLink = links[selected];
					// A "nolink" entry shows the no-link panel and remembers where to come back to.
					if (currentLink
							.equals("nolink"))
					{
						lastFocus = selected;
						focus = -2;
					} else
					{
						// A failed open shows the failed-link panel on the next update instead of
						// closing.
						if (GameApp.openUrl(
										currentLink))
						{
							result = 1;
						} else
						{
							focus = -1;
						}
					}
				} else
				{
					// Any choice other than openKey closes the banner with result 2.
					result = 2;
				}
			}
		}
		// Closing resets focus to the first menu and releases the menus, panels and arrow images,
		// while links and activeLinks are kept, so initMenus or buildMenus must run again before
		// the next update.
		if (result != 0)
		{
			selected = 0;
			focus = 0;
			Resources.clearSoftKeys();
			currentMenu = null;
			menus = null;
			failedMenu = null;
			noLinkMenu = null;
			leftIcon = null;
			rightIcon = null;
		}
		return result;
	}

	public static void paint(Graphics g)
	{
		// selected, not focus, decides what is drawn, so a focus change shows only after update
		// switches panels.
		if (selected < 0)
		{
			if (selected == -1)
			{
				failedMenu.paintMenu(g, 0, 0);
			}
			if (selected == -2)
			{
				noLinkMenu.paintMenu(g, 0, 0);
			}
			return;
		}
		if (currentMenu != null)
		{
			int xOffset = 0;
			// With arrows the menu shifts right by the right arrow's width plus a 5-pixel gap,
			// inside the width buildMenus reserved for both arrows.
			if (activeLinks > 1)
			{
				xOffset = rightIcon
						.getWidth() + 5;
			}
			currentMenu.paintMenu(g, xOffset, 0);
			if (selected > -1 && activeLinks > 1)
			{
				// pos cycles 0 to 4, one step per 120 tick units, and both arrows move outward by
				// pos from a 5-pixel margin; for example tick 250 gives pos 2, the left arrow at x
				// 3 and the right arrow ending at the width minus 3.
				int pos = tick / 120 % 5;
				g.drawImage(leftIcon, 5 - pos,
						Resources
								.getScreenHeight() / 2,
						Graphics.LEFT | Graphics.VCENTER);
				g.drawImage(rightIcon,
						Resources
								.getScreenWidth() -
								5 + pos,
						Resources
								.getScreenHeight() / 2,
						Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}

	public static void handleKey(int key, int type)
	{
		if (currentMenu != null)
		{
			if (menus != null)
			{
				int cmd = 0;
				// Only type 0 keys are mapped; other types leave cmd at 0 and cannot page, but
				// still reach the menu below.
				if (type == 0)
				{
					cmd = Resources.mapKey(key);
				}
				// Paging works only while a link menu is shown, not on the two panels; for example
				// with 3 menus, key 4 at focus 0 gives focus 2.
				if (selected >= 0)
				{
					// Keys 4 and 6 move left and right, wrapping round the menu list.
					if (cmd == Canvas.KEY_NUM4)
					{
						focus--;
						if (focus < 0)
						{
							focus = menus.length -
									1;
						}
					} else if (cmd == Canvas.KEY_NUM6)
					{
						focus++;
						if (focus > menus.length - 1)
						{
							focus = 0;
						}
					}
				}
			}
			// The raw key and type go to the menu whether or not it paged.
			currentMenu.setRowValue(key, type);
		}
	}

	/**
	 * currentLink must already be set; checking is false while openUrl runs and true after it, and
	 * a failed open points focus at the failed-link panel for the next update.
	 */
	public void run()
	{
		checking = false;
		if (!GameApp.openUrl(currentLink))
		{
			focus = -1;
		}
		checking = true;
	}

	/**
	 * Splits setting 5 on "!.!" into one entry per piece: null for "none", "nolink" for "nolink"
	 * or an empty piece, otherwise the link with aid, clk, car and lng parameters appended where
	 * absent. A non-empty per-index setting then replaces the entry.
	 */
	public static String[] loadLinks()
	{
		String allLinks =
				Resources.getSetting(5);
		if (allLinks == null)
		{
			return new String[] {
				null
			};
		}
		int linkCount = 0;
		int start = 0;
		int pos;
		// This first pass only counts pieces, and a separator at the very end adds none; for
		// example "a!.!!.!b" counts 3, "a!.!" counts 1 and an empty setting counts 0.
		while (start < allLinks.length())
		{
			linkCount++;
			pos = allLinks.indexOf("!.!", start);
			if (pos == -1)
			{
				break;
			}
			start = pos + "!.!".length();
		}
		String[] links = new String[linkCount];
		start = 0;

		String lng = Resources.getString(250);
		for (int i = 0; i < linkCount; i++)
		{
			pos = allLinks.indexOf("!.!", start);
			// The last piece runs to the end of the string.
			if (pos == -1)
			{
				pos = allLinks.length();
			}
			// start equals pos for an empty piece, such as the middle one of "a!.!!.!b", which
			// becomes "nolink".
			if (start < pos)
			{
				String link =
						allLinks.substring(start,
								pos);
				if ("none".equals(link))
				{
					links[i] = null;
				} else if (!"nolink".equals(link))
				{
					if (link.indexOf("aid=") ==
							-1)
					{
						link +=
								"&aid=AID_PLACEHOLDER";
					}
					if (link.indexOf("clk=") ==
							-1)
					{
						link += "&clk=0";
					}
					if (link.indexOf("car=") ==
							-1)
					{
						link +=
								"&car=" +
										Resources
												.getSetting(2);
					}
					// This test looks for "lng" anywhere in the link, without the equals sign.
					if (link.indexOf("lng") ==
							-1)
					{
						link +=
								"&lng=" +
										lng;
					}
					links[i] = link;
				} else
				{
					links[i] = "nolink";
				}
			} else
			{
				links[i] = "nolink";
			}
			// An override replaces the entry as read, with no parameters appended; "none" or the
			// value of setting 25 turns it into null, which buildMenus drops.
			String remap =
					Resources.readSetting("DCHOC-GMG-" +
							i);
			if (remap != null && !remap.equals(""))
			{
				remap = remap.trim();
				if (remap.equals("none") ||
						remap.equals(Resources
								.getSetting(25)))
				{
					remap = null;
				}
				links[i] = remap;
			}
			start = pos + "!.!".length();
		}
		return links;
	}

	/**
	 * Resource 65565 holds a signed column-count byte followed by four ints per column, column
	 * after column, which fill mapping[0..3][col].
	 */
	private static void loadData()
	{
		byte[] data = Resources.readBytes(65565);
		ByteArrayInputStream bais =
				new ByteArrayInputStream(data);
		DataInputStream dis =
				new DataInputStream(bais);
		try
		{
			int cols = dis.readByte();
			int rows = 4;
			mapping = new int[rows][cols];
			for (int i = 0; i < cols; i++)
			{
				for (int j = 0; j < rows; j++)
				{
					mapping[j][i] =
							dis.readInt();
				}
			}
			dis.close();
			bais.close();
		} catch (IOException e)
		{

		}
	}

	/**
	 * Rows 1 and 3 give each link's text and icon, rows 0 and 2 its second text and icon; 34 is
	 * both the soft key defined here and the open key, and 5 the back key. The table needs at
	 * least as many columns as loadLinks returns entries, because buildMenus indexes the texts by
	 * link position.
	 */
	public static void initMenus()
	{
		loadData();
		Resources.defineSoftKey(34, 249, null, 0);
		String[] links = loadLinks();
		loadMenusFromIds(mapping[1], mapping[3],
				mapping[0], mapping[2],
				links, 34, 5);
	}

	/**
	 * Resolves every column's ids to strings and images through Resources, then hands the arrays
	 * to buildMenus.
	 */
	public static void loadMenusFromIds(int[] texts,
										int[] icons, int[] texts2, int[] icons2, String[] links,
										int openKey, int backKey)
	{
		int count = texts.length;
		String[] l_texts = new String[count];
		Image[] l_icons = new Image[count];
		String[] l_texts2 = new String[count];
		Image[] l_icons2 = new Image[count];

		for (int i = 0; i < count; i++)
		{
			l_texts[i] =
					Resources.getString(texts[i]);
			l_icons[i] =
					Resources.loadImage(icons[i]);
			l_texts2[i] =
					Resources.getString(texts2[i]);
			l_icons2[i] =
					Resources.loadImage(icons2[i]);
		}

		buildMenus(l_texts, l_icons, l_texts2,
				l_icons2, links, openKey,
				backKey);
	}

	public static void buildMenus(String[] texts,
								  Image[] icons, String[] texts2, Image[] icons2,
								  String[] links, int openKey, int backKey)
	{
		AdBanner.links = links;
		activeLinks = 0;
		for (int i = 0; i < links.length; i++)
		{
			if (links[i] != null)
			{
				activeLinks++;
			}
		}
		AdBanner.openKey = openKey;
		int arrowSize = 0;
		if (activeLinks > 1)
		{
			leftIcon =
					Resources.loadImage(65563);
			rightIcon =
					Resources.loadImage(65564);
			// Width of both arrows plus a 5-pixel gap each, which is taken off the width given to
			// every link menu.
			arrowSize = leftIcon.getWidth() +
					rightIcon.getWidth() + 5 + 5;
		}
		AdBanner.links = new String[activeLinks];
		menus = new MenuView[activeLinks];
		// index advances only on non-null links, keeping AdBanner.links[k] and menus[k] in step,
		// while texts are still read by the original position i.
		for (int i = 0, index = 0; i < links.length;
			 i++)
		{
			if (links[i] != null)
			{
				AdBanner.links[index] = links[i];
				MenuView menu;
				int flags = 0;
				Image icon = null;

				String text = null;
				if (texts != null && texts[i] !=
						null)
				{
					text = texts[i];
				}
				Image icon2 = null;
				String text2 = null;
				if (texts2 != null &&
						texts2[i] != null)
				{
					text2 = texts2[i];
					text2 +=
							Resources.getSuffix(2);
				}

				{
					menu =
							GameApp
									.getInstance()
									.createScene();
					menu.setSlot(1, 5,
							flags);
					menu.addEntry(text, icon,
							1);
					if (icon2 != null)
					{
						menu.addAnimatedEntry(0,
								1,
								null,
								new Image[] {
										icon2
								},
								0);
						menu.addAnimatedEntry(1,
								1,
								text2,
								null,
								0);
						menu.addAnimatedEntry(2,
								-1,
								"",
								null,
								0);
						menu.addAnimatedEntry(3,
								-1,
								"",
								null,
								0);
						menu.addAnimatedEntry(4,
								1,
								Resources.getString(243),
								null,
								0);
					} else
					{
						menu.addAnimatedEntry(0,
								1,
								text2,
								null,
								0);
						menu.addAnimatedEntry(1,
								-1,
								"",
								null,
								0);
						menu.addAnimatedEntry(2,
								-1,
								"",
								null,
								0);
						menu.addAnimatedEntry(3,
								1,
								Resources.getString(243),
								null,
								0);
					}

					menu.setSize(openKey, 0);
					menu.setSize(backKey, 1);
					menu.moveSelection(
							Resources
									.getScreenWidth() -
									arrowSize,
							Resources.getScreenHeight());
					menus[index++] = menu;
				}
			}
		}
		// Both panels share string 55 as their heading and differ only in the body, 251 for the
		// no-link panel and 252 for a failed open.
		String text2 =
				Resources.getString(
						55);
		noLinkMenu =
				GameApp.getInstance()
						.createScene();
		noLinkMenu.setSlot(1, 1, 0);
		noLinkMenu.addEntry(text2, null, 1);
		noLinkMenu.addAnimatedEntry(0, 1,
				Resources.getString(251), null,
				0);
		noLinkMenu.setSize(1, 0);
		noLinkMenu.moveSelection(
				Resources.getScreenWidth(),
				Resources.getScreenHeight());

		failedMenu =
				GameApp.getInstance()
						.createScene();
		failedMenu.setSlot(1, 1, 0);
		failedMenu.addEntry(text2, null, 1);
		failedMenu.addAnimatedEntry(0, 1,
				Resources.getString(252), null,
				0);
		failedMenu.setSize(1, 0);
		failedMenu.moveSelection(
				Resources.getScreenWidth(),
				Resources.getScreenHeight());
	}
}
