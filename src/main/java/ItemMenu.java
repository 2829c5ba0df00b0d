/*
 * Lays out, animates and draws a MIDP menu in one of several modes, chosen by the style argument
 * of setSlot: a focus list of items with icons, option cycles and sliders (0), wrapped text that
 * scrolls line by line (1), a holder that shows one child ItemMenu at a time (3), a 24-slot
 * carousel (100) and an arc of icons (101). A caller builds the menu with setSlot and the add or
 * set methods, measures it with getPreferredWidth and getPreferredHeight, then fixes the layout
 * with moveSelection or placeSpacer. Each frame, getRow advances timers and sprites and returns
 * any pending result once. setRowValue turns key events into focus moves, value changes or that
 * result, and paint draws the current state. Fonts, arrow sprites, slot tables and the chosen slot
 * are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * style picks the layout and input handling, while styleCode, set by setStyle, separately picks
 * background, border, stripe and title placement; getStyle returns styleCode.
 */
public class ItemMenu implements MenuView {

	/**
	 * Templates set by setArrowSprites. setSlot copies them into scrollUpSprite and
	 * scrollDownSprite, which are also static, so the latest setSlot replaces the arrow copies
	 * that every instance draws and updates.
	 */
	private static Actor cursorUpSprite, cursorDownSprite;
	private static Actor scrollUpSprite, scrollDownSprite;
	/**
	 * True only while a style 3 menu runs getRow on its focused child; the child then skips
	 * updating the static arrow sprites, which the parent has already advanced that frame.
	 */
	private static boolean suppressInput;
	/**
	 * Heights kept free above and below the viewport for the scroll arrows, each the tallest
	 * animation plus 2 px.
	 */
	private static int upArrowSpace, downArrowSpace;
	/**
	 * scrollDirection is 0 when idle, 1 while scrolling down (scrollOffset grows) and 2 while
	 * scrolling up. scrollTime carries leftover milliseconds between smooth-scroll steps.
	 * pendingScroll is a press/release handshake: 0 after a press, 1 once getRow has scrolled, and
	 * 2 when the key was released before that. Arrow positions are relative to the paint origin.
	 */
	private int scrollDirection, scrollOffset, scrollResidue, scrollTime, contentHeight, upperArrowX, upperArrowY, lowerArrowY, pendingScroll;
	private static Actor leftArrow, rightArrow;
	private static int leftArrowW, rightArrowW;
	/**
	 * Working registers for scrollText; callers load the title's or the focused item's saved
	 * marquee state into them and copy the results back afterwards.
	 */
	private int marqueeOffset, marqueeDir, marqueeTimer;
	/**
	 * Defaults from setFonts that setSlot hands to setItemFonts as title, item, option and
	 * unfocused fonts; fontC also draws the wheel's hint text.
	 */
	private static BitmapFont fontA, fontB, fontC, fontD;
	private BitmapFont titleFont;
	private int titleFontHeight;
	private BitmapFont itemFont;
	private int itemFontHeight;
	private BitmapFont hintFont;
	private BitmapFont unfocusedFont;
	private int hintFontHeight;
	/**
	 * Font measured by wrapTextCore. Callers set it just before each call, and wrapTextCore sets
	 * it to null when done, so it never outlives one wrap.
	 */
	private static BitmapFont wrapFont;
	/**
	 * Per-item font overrides, allocated by setItemFont on first use; getItemFont falls back to
	 * hintFont for entries left null.
	 */
	private BitmapFont[] itemFonts;
	private int styleCode;
	/**
	 * Appearance flags filled by setStyle; titleAtTop moves the title into the clip region given
	 * by setPadding instead of the menu's own top rows.
	 */
	private boolean hasBackground, hasBorder, titleAtTop, hasTitleStripe;
	private int bgColor, bgColorAlt, stripeColor, stripeColorAlt, textColor;
	private boolean wrapEnabled;
	/**
	 * Horizontal inset on each side of the item area and vertical padding above and below it, both
	 * derived from hasBorder in setStyle.
	 */
	private int borderWidth, paddingY;
	/**
	 * Screen region used for a top title and to bound the viewport, whose lowest usable y is
	 * clipY0 + clipH - clipMargin. setSlot starts it as the full screen, less the soft key height
	 * at the bottom.
	 */
	private int clipX0, clipY0, clipW, clipH, clipMargin;
	/**
	 * style is the layout mode fixed by setSlot; width and height are the size passed to
	 * layoutInternal, less 8 when there is a border.
	 */
	private int style, originX, originY, width, height, itemCount;
	/**
	 * At most one result waits at a time: while hasResult is true, setRowValue handles no event of
	 * its own, and getRow clears the flag when it returns resultBuffer. The same array is reused,
	 * so its contents change when the next result is stored.
	 */
	private boolean hasResult;
	private final int[] resultBuffer = new int[2];
	/**
	 * Position of the last paintMenu call; layoutInternal sets both to Integer.MAX_VALUE until the
	 * next paint or placeSpacer.
	 */
	private int lastPaintX, lastPaintY;
	/**
	 * Key codes for the two soft key slots: index 0 activates the focused item and index 1 yields
	 * action 0; -1 leaves a slot unset. setSize fills them.
	 */
	private final int[] softKeys = new int[2];
	private boolean hasTitle;
	private int titleAlign;
	/**
	 * Title marquee offset, direction and timer, kept between frames; setSlot starts the direction
	 * at 1, so the offset first grows.
	 */
	private int savedScroll;
	private int savedDir;
	private int savedTick;
	private String titleText;
	private String[] titleLines;
	private Actor titleSprite;
	/**
	 * titleX is the centring offset inside the title area; titleTextWidth and titleIconWidth each
	 * include 8 px of spacing.
	 */
	private int titleX, titleHeight, titleTextWidth, titleIconWidth;
	/**
	 * Screen x of the carousel's left and right arrows and their shared y, recomputed on every
	 * paintSlots.
	 */
	private static int tickerA = 0, tickerB = 0, tickerY = 0;
	/**
	 * Left edge of the item area relative to the paint origin. It is static, so the most recent
	 * layoutInternal on any instance sets it.
	 */
	private static int contentX;
	/**
	 * innerY is the viewport top relative to the paint origin, innerWidth its width, and
	 * viewportHeight its height after any arrow space is taken.
	 */
	private int innerY, innerWidth, viewportHeight;
	private int alignFlags;
	private int[] itemTypes;
	/**
	 * itemLayout packs four ints per item at i*4: x, y within the content, width and height.
	 * itemSpriteLines counts the wrapped lines an icon sits beside in style 1. itemSpriteX is the
	 * icon column width and itemTextWidth the text column width, both including 8 px of padding.
	 */
	private int[] itemLayout, itemSpriteLines, itemTextWidth, itemSpriteX;
	private Actor[] itemSprites;
	private String[] itemLabels;
	/**
	 * Wrapped text per item. The final layout moves each label here and clears itemLabels, so
	 * later layouts reuse these lines.
	 */
	private String[][] itemLines;
	private int[] itemAlign;
	private int focusIndex;
	/**
	 * A non-zero itemFlags entry draws the item with animation 2, and the value 1 also blocks
	 * activation and the select soft key. itemValues holds the last argument given to the add
	 * methods and is returned in resultBuffer[1] when that item is activated.
	 */
	private int[] itemFlags, itemValues;
	/**
	 * Whole rows that fit in a style 0 viewport, and the common row height that every visible
	 * style 0 item takes.
	 */
	private int visibleRows, rowHeight;
	/**
	 * Marquee offset, direction and timer of the focused item; focusItem zeroes them, so a newly
	 * focused item's text starts from its beginning.
	 */
	private int scrollMarkB, scrollMarkC, scrollMark;
	/**
	 * Widths of the option or slider block drawn at the right of a type 4 or 5 row; every layout
	 * that finds such items allocates them again.
	 */
	private int[] optionTextWidth, optionSpriteWidth;
	/**
	 * Current value and number of values of each option or slider, allocated once for all items by
	 * the first option or slider added.
	 */
	private int[] optionValues, optionCounts;
	private String[][] optionLabels;
	private Actor[] itemSprites2;
	/**
	 * Child menus for style 3, one per item; setSlot allocates the array only for that style.
	 */
	private ItemMenu[] subMenus;
	private boolean hasSubMenus;
	private int[][] itemPatterns;
	/**
	 * Milliseconds summed in getRow and masked to 28 bits, so the value stays non-negative for the
	 * pattern modulo.
	 */
	private int animTime;
	/**
	 * Milliseconds since the last wheel move, capped at 300. It starts at 300, so the first wheel
	 * draw shows the arc at rest.
	 */
	private int wheelSlideTime = 300;
	/**
	 * reverseHint picks which way the wheel arc eases after a move; showEmptyMarks makes the wheel
	 * draw every enabled icon with animation 0 instead of highlighting the focused one.
	 */
	private boolean reverseHint, showEmptyMarks;
	private static int frameCounter = 0;
	private int hintDelay;
	boolean active = false;
	/**
	 * Index of the chosen carousel slot, 0 to 23, shared by all instances.
	 */
	private static int selectedSlot = 0;
	/**
	 * Screen centre, where the chosen carousel slot is drawn.
	 */
	private int centerX = Resources.getScreenWidth() / 2, centerY = Resources.getScreenHeight() / 2;

	/**
	 * Per-slot angle in degrees: i * slotSpacing from layoutSlots, then shifted by every
	 * startSlide. In slotTypes, 0 marks an empty slot and other values index slotSpritesSet and
	 * slotSprites; slotScores holds star points.
	 */
	private static int[] slotAngles = new int[24];
	public static byte[] slotTypes = new byte[24];
	public static byte[] slotScores = new byte[24];
	private static int slotCount;
	private static String slotTitle;
	/**
	 * slotSpacing is the number of degrees between neighbouring slots, slotSpriteWidth the
	 * horizontal step in pixels, and slotRadius the height of the vertical wave.
	 */
	private int slotSpacing, slotSpriteWidth, slotRadius;

	/**
	 * Type pattern repeated over the 24 slots; initSprites copies slotPatternA into patternTable.
	 * Only slots whose entry is 1 show stars or take scores.
	 */
	private static final byte[] slotPatternA = {1,1,1,2,1,1,1,3};
	private static final byte[] slotPatternB = {1,1,1,1,1,2};

	public static byte[] patternTable;
	public static int patternLength;
	public static Actor[] slotSpritesSet;
	private static Actor[] slotSprites;
	public static Actor starSprite;
	/**
	 * Bit 1 is set while left is held and bit 2 while right is held; getRow keeps sliding the
	 * carousel until a release clears the bit.
	 */
	private int heldKeys;
	/**
	 * isScrolling is true during a carousel slide, scrollProgress climbs from 0 and ends the slide
	 * once it reaches 4096, and scrollDirection2 is +1 or -1 and picks where each slot starts
	 * from.
	 */
	private boolean isScrolling;
	private int scrollProgress;
	private int scrollDirection2;
	private static boolean wheelReady;
	public static Actor hintSprite;
	/**
	 * Drawn over the wheel at the end of each paintWheel.
	 */
	static GameCanvas softkeyBar;
	private boolean hintVisible;
	/**
	 * Wheel hint marquee: hintWidth is the screen width minus the text width minus 8, and it is
	 * negative when the text does not fit, which sets hintScrolls. hintOffset moves by hintSpeed,
	 * and hintPause gathers milliseconds between steps.
	 */
	private int hintWidth;
	private boolean hintScrolls;
	private int hintX;
	private int hintSpeed;
	private int hintOffset;
	private int hintPause;

        /**
         * Must run before setSlot, which passes these fonts to setItemFonts; a null here leaves
         * that font unset on a new instance.
         */
        public static void setFonts(BitmapFont a, BitmapFont b, BitmapFont c, BitmapFont d) {
                fontA = a;
                fontB = b;
                fontC = c;
                fontD = d;
        }

        /**
         * Sizes the static arrow space from the tallest animation of each sprite plus 2 px. The up
         * sprite sets upArrowSpace and the down sprite sets downArrowSpace.
         * Every animation is visited because the sizes differ between animations.
         */
        public static void setArrowSprites(Actor up, Actor down) {
                // The templates are left on their last animation; resetInternal sets the per-menu
                // copies back to animation 0.
                cursorUpSprite = up;
                cursorDownSprite = down;
                {
                        upArrowSpace = 0;
                        for (int i = 0; i < up.getAnimationCount(); i++) {
                                up.setAnimation(i, -1, true);
                                upArrowSpace = Math.max(upArrowSpace, up.getHeight() + 2);
                        }
                        downArrowSpace = 0;
                        for (int i = 0; i < down.getAnimationCount(); i++) {
                                down.setAnimation(i, -1, true);
                                downArrowSpace = Math.max(downArrowSpace, down.getHeight() + 2);
                        }
                }
        }

        /**
         * Must be the first call on an instance. It sizes every per-item array to itemCount, so
         * all later keys must lie in 0 to itemCount - 1. It calls copy on the arrow templates, so
         * setArrowSprites must have run, and it resets focus, scroll, soft keys, fonts and
         * appearance to their starting values.
         */
        public void setSlot(int style, int itemCount, int align) {
                this.style = style;
                // -1 means no focus yet; layoutInternal then picks item 0 if it is focusable, and
                // otherwise the last focusable item.
                focusIndex = -1;
                scrollOffset = 0;
                scrollDirection = 0;
                alignFlags = align;
                scrollTime = 0;
                titleAlign = align;
                itemTypes = new int[itemCount];
                for (int i = 0; i < itemCount; i++) {
                        // -1 marks an empty key; the add methods call removeItem only for keys
                        // that are not -1.
                        itemTypes[i] = -1;
                }
                itemLabels = new String[itemCount];
                itemLines = new String[itemCount][];
                itemValues = new int[itemCount];
                itemFlags = new int[itemCount];
                itemSprites = new Actor[itemCount];
                {
                        scrollUpSprite = cursorUpSprite.copy();
                        scrollDownSprite = cursorDownSprite.copy();
                }
                this.itemCount = itemCount;
                // The title marquee and the item marquee both start with direction 1.
                savedDir = 1;
                hasTitle = false;
                scrollMarkC = 1;
                if (style == 3) {
                        subMenus = new ItemMenu[itemCount];
                }
                // Neither soft key is assigned until setSize is called.
                softKeys[0] = -1;
                softKeys[1] = -1;
                setItemFonts(fontA, fontB, fontC, fontD);
                // Default appearance: no background and no border, which gives borderWidth 6 and
                // paddingY 60.
                setStyle(2);
                // Defaults the clip region to the whole screen, keeping the soft key bar height as
                // a bottom margin; setPadding overrides it.
                clipW = Resources.getScreenWidth();
                clipH = Resources.getScreenHeight();
                clipMargin = Resources.getSoftKeyHeight();
        }

        /**
         * softKey must be 0 or 1. The key takes effect at the next refreshLayout, which publishes
         * the soft keys.
         */
        public void setSize(int keyCode, int softKey) {
                softKeys[softKey] = keyCode;
        }

        /**
         * Codes not listed, such as 0 or 8, keep the previous flags, but the padding below and
         * styleCode are still updated. Cases 2 and 6 leave hasTitleStripe and the colours as they
         * were, and case 5 keeps the old stripe colours.
         */
        public void setStyle(int style) {
                switch (style) {
                        case 1:
                                hasBackground = true;
                                bgColor = 16777215;
                                bgColorAlt = 16777215;
                                titleAtTop = false;
                                hasTitleStripe = false;
                                textColor = 9486550;
                                hasBorder = false;
                                wrapEnabled = true;
                                break;
                        
                        case 2:
                                hasBackground = false;
                                titleAtTop = true;
                                textColor = 16776960;
                                hasBorder = false;
                                wrapEnabled = true;
                                break;
                        case 3:
                                hasBackground = true;
                                bgColor = 13434828;
                                bgColorAlt = 10092441;
                                titleAtTop = false;
                                hasTitleStripe = true;
                                stripeColor = 13421823;
                                stripeColorAlt = 10066431;
                                textColor = 16776960;
                                hasBorder = false;
                                wrapEnabled = true;
                                break;

                        case 4:
                                hasBackground = true;
                                bgColor = 13434828;
                                bgColorAlt = 10092441;
                                titleAtTop = true;
                                hasTitleStripe = true;
                                stripeColor = 13421823;
                                stripeColorAlt = 10066431;
                                textColor = 16776960;
                                hasBorder = true;
                                wrapEnabled = false;
                                break;

                        case 5:
                                hasBackground = true;
                                bgColor = 13434828;
                                bgColorAlt = 10092441;
                                titleAtTop = false;
                                hasTitleStripe = true;
                                textColor = 16776960;
                                hasBorder = true;
                                wrapEnabled = false;
                                break;

                        case 6:
                                hasBackground = false;
                                titleAtTop = false;
                                textColor = 16776960;
                                hasBorder = false;
                                wrapEnabled = false;
                                break;

                        case 7:
                                hasBackground = false;
                                titleAtTop = false;
                                hasTitleStripe = true;
                                stripeColor = 13421823;
                                stripeColorAlt = 10066431;
                                textColor = 16776960;
                                hasBorder = true;
                                wrapEnabled = false;
                                break;
                        case 9: 
                                hasBackground = false;
                                titleAtTop = false;
                                hasTitleStripe = false;
                                textColor = 16776960;
                                hasBorder = false;
                                wrapEnabled = false;
                                break;
                }
                // With a border, the item area is inset only 1 px, on top of the 4 px frame that
                // paintMenu and layoutInternal reserve; without a border, the insets are 6 px
                // across and 60 px vertically.
                if (hasBorder) {
                        borderWidth = 1;
                        paddingY = 1;
                } else {
                        borderWidth = 6;
                        paddingY = 60;
                }
                styleCode = style;
        }

        /**
         * Returns the appearance code from setStyle, not the layout style given to setSlot.
         */
        public int getStyle() {
                return styleCode;
        }

        public void addEntry(String title, Image icon, int align) {
                // hasTitle becomes true when either argument is non-null. The text becomes
                // titleLines at the next layout, and the final layout clears titleText after that
                // copy.
                hasTitle = (title != null) | (icon != null);
                titleText = title;
                titleAlign = align;
        }

        public void setTitleSprite(String title, Actor sprite, int align) {
                // The text goes through addEntry, and then a sprite alone also counts as a title;
                // paintTitle draws the sprite before the text.
                addEntry(title, null, align);
                hasTitle |= sprite != null;
                titleSprite = sprite;
        }

        public void addAnimatedEntry(int key, int type, String label, Image[] sprites, int flags) {
                // Any item already at key is removed first, which releases its sprites and child
                // menu. Labels of types 0, 4 and 5 are upper-cased, so those types need a non-null
                // label. The last argument goes to itemValues and is what resultBuffer[1] reports
                // when the item is activated.
                if (itemTypes[key] != -1) {
                        removeItem(key);
                }
                if ((type == 0) | (type == 5) | (type == 4)) {
                        label = label.toUpperCase();
                }
                itemTypes[key] = type;
                itemValues[key] = flags;
                itemLabels[key] = label;
        }

        public void addItemWithSprite(int key, int type, String label, Actor sprite, int flags) {
                // The sprite is stored after addAnimatedEntry, so the removal inside that call
                // cannot release the new sprite; removeItem releases it later.
                addAnimatedEntry(key, type, label, null, flags);
                itemSprites[key] = sprite;
        }

        public void addOptionItem(int key, String label, Image[] sprites, String[] labels, Image[] spriteSet2, int flags) {
        	// Type 5 item whose value cycles through labels. The caller's labels array is
        	// upper-cased in place. Option arrays are allocated for all items on first use and
        	// shared with sliders, and the value starts at 0.
        	addAnimatedEntry(key, 5, label, sprites, flags);
        	if (labels != null) {
        		for (int i = 0; i < labels.length; i++) {
        			labels[i] = labels[i].toUpperCase();
        		}
        	}
        	if (optionValues == null) {
        		optionValues = new int[itemCount];
        		optionCounts = new int[itemCount];
        	}
        	optionValues[key] = 0;
        	// With no labels, the count is 0 here; addOptionItemWithSprite may raise it from the
        	// sprite's animation count.
        	optionCounts[key] = (labels != null) ? labels.length : 0;
        	if (optionLabels == null) {
        		optionLabels = new String[itemCount][];
        	}
        	optionLabels[key] = labels;
        	if (itemSprites2 == null) {
        		itemSprites2 = new Actor[itemCount];
        	}
        }

        public void addOptionItemWithSprite(int key, String label, Actor sprite, String[] labels, Actor spriteSet2, int flags) {
        	addOptionItem(key, label, null, labels, null, flags);
        	// The value count is the larger of the label count and the sprite's animation count.
        	// Example: 3 labels and 5 animations give values 0 to 4, and values 3 and 4 draw the
        	// sprite with no label.
        	optionCounts[key] = Math.max(optionCounts[key], (spriteSet2 != null) ? spriteSet2.getAnimationCount() : 0);
        	itemSprites[key] = sprite;
        	itemSprites2[key] = spriteSet2;
        }

        public void addSliderItem(int key, String label, Image[] sprites, int selected, int steps, int flags) {
        	// Type 4 item whose value runs from 0 to steps; optionCounts holds steps + 1. Example:
        	// steps 4 gives 5 values, four bars of 6 px spaced 7 px apart, and a block width of 6
        	// + 3 * 7 + 8 = 35 px.
        	addAnimatedEntry(key, 4, label, sprites, flags);
        	if (optionValues == null) {
        		optionValues = new int[itemCount];
        		optionCounts = new int[itemCount];
        	}
        	optionValues[key] = selected;
        	optionCounts[key] = steps + 1;
        }

        public void addSliderItemWithSprite(int key, String label, Actor sprite, int selected, int steps, int flags) {
        	addSliderItem(key, label, null, selected, steps, flags);
        	itemSprites[key] = sprite;
        }

        public void setSubMenu(int key, ItemMenu subMenu) {
        	// Only style 3 allocates subMenus. A non-null child makes the key a focusable type 7
        	// item, and null clears the key.
        	if (itemTypes[key] != -1) {
        		removeItem(key);
        	}
        	if (subMenu != null) {
        		itemTypes[key] = 7;
        	} else {
        		itemTypes[key] = -1;
        	}
        	subMenus[key] = subMenu;
        }

        public void removeItem(int key) {
                // When the focused item goes, focus moves to the next focusable item, but if that
                // search wraps past the end it takes the previous one instead. Example: items 0 to
                // 4 are focusable and 4 is removed: the next search gives 0, which is below 4, so
                // focus goes to 3.
                if (itemTypes[key] != -1 && focusIndex == key) {
                        focusIndex = findNextFocusable(key);
                        if (focusIndex < key) {
                                focusIndex = findPrevFocusable(key);
                        }
                }
                // The menu releases the sprites and child menus it was given, so callers must not
                // release them again.
                if (itemSprites != null && itemSprites[key] != null) {
                        itemSprites[key].release();
                        itemSprites[key] = null;
                }
                if (itemSprites2 != null && itemSprites2[key] != null) {
                        itemSprites2[key].release();
                        itemSprites2[key] = null;
                }
                itemLabels[key] = null;
                itemLines[key] = null;
                itemTypes[key] = -1;
                if (optionLabels != null) {
                        optionLabels[key] = null;
                }
                if (subMenus != null && subMenus[key] != null) {
                        subMenus[key].release();
                        subMenus[key] = null;
                }
        }

        public void setPadding(int x, int y, int width, int height, int margin) {
        	// Sets the region used for a top title and for the bottom bound of the viewport; a
        	// style 3 parent calls this on each child before laying it out.
        	clipX0 = x;
        	clipY0 = y;
        	clipW = width;
        	clipH = height;
        	clipMargin = margin;
        }

        public void setItemFonts(BitmapFont title, BitmapFont item, BitmapFont option, BitmapFont unfocused) {
        	// A null argument keeps the current font, and each line height is cached for the
        	// layout math.
        	if (title != null) {
        		titleFont = title;
        		titleFontHeight = title.getLineHeight();
        	}
        	if (item != null) {
        		itemFont = item;
        		itemFontHeight = item.getLineHeight();
        	}
        	if (option != null) {
        		hintFont = option;
        		hintFontHeight = option.getLineHeight();
        	}
        	if (unfocused != null) {
        		unfocusedFont = unfocused;
        	}
        }

        public int getPreferredWidth(int maxWidth) {
                // Runs a preliminary layout with unbounded height, which measures everything but
                // keeps the labels, so the final layout can still wrap them. Outside style 3, the
                // result is the widest item plus both borderWidth insets, since width - innerWidth
                // equals 2 * borderWidth. Example: maxWidth 176, no border, borderWidth 6:
                // innerWidth 164, widest item 100, result 176 - 64 = 112.
                layoutInternal(maxWidth, Integer.MAX_VALUE, true);
                int titleSum = 0; 
                // A title inside the menu must fit too; a top title lives in the clip region and
                // does not count.
                if (!titleAtTop) {
                        titleSum = Math.max(titleSum, titleTextWidth + titleIconWidth);
                }
                int width;
                if (style == 3) {
                        if (hasBorder) {
                                // layoutInternal took 8 from its own copy of maxWidth, so the
                                // frame is removed again here before the children are sized.
                                maxWidth -= 8;
                        }
                        // Space the holder keeps around a child: the two arrow columns when there
                        // is more than one child, plus both insets.
                        int shared = (hasSubMenus ? (leftArrowW + rightArrowW) : 0) + (borderWidth << 1);
                        int bestSub = 0;
                        for (int i = 0; i < itemCount; i++) {
                                ItemMenu sub = subMenus[i];
                                if (sub != null) {
                                        bestSub = Math.max(bestSub, sub.getPreferredWidth(maxWidth - shared));
                                }
                        }
                        width = Math.max(titleSum, bestSub + shared);
                } else {
                        int usedW = 0;
                        for (int i = 0; i < itemCount; i++) {
                                usedW = Math.max(usedW, itemLayout[(i << 2) + 2]);
                        }
                        width = Math.max(titleSum, this.width - (innerWidth - usedW));
                }
                // Adds back the 4 px frame on each side.
                if (hasBorder) {
                        width += 8;
                }
                return width;
        }

        public void moveSelection(int width, int height) {
                // Final layout: consumes labels into wrapped lines, then sets focus and scroll.
                layoutInternal(width, height, false);
        }

        public void placeSpacer(int x, int y, int width, int height) {
                // Clears the origin and the last paint position before laying out, then places the
                // menu at x, y so that paint draws there.
                lastPaintX = (lastPaintY = originY = originX = 0);
                moveSelection(width, height);
                lastPaintX = (originX = x);
                lastPaintY = (originY = y);
        }

        public int getWidth() {
                return width;
        }

        public int getHeight() {
                return height;
        }

        public void clearAll() {
                resetInternal(true);
        }

        public void resetInternal(boolean keepScroll) {
        	// The argument is passed on as refreshLayout's atFront flag, so true sends a style 1
        	// menu back to the top. The method then stops any scroll and resets the title marquee
        	// timer, the blink clock and the arrow animations.
        	refreshLayout(keepScroll);
        	scrollDirection = 0;
        	savedTick = 0;
        	animTime = 0;
        	scrollUpSprite.setAnimation(0, -1, true);
        	scrollDownSprite.setAnimation(0, -1, true);
        }

        public int[] getRow(int delta) {
        	// Per-frame tick, with delta in milliseconds. It advances timers, scrolling, marquees
        	// and sprites for the active layout, then returns the pending result once and clears
        	// it, or returns null when there is none.
        	if (style == 100) {
        		// The chosen slot's animated copy plays only while the carousel is at rest and
        		// stops once finished; startSlide restarts it.
        		if (!slotSprites[slotTypes[selectedSlot]].isFinished() && !isScrolling) {
        			slotSprites[slotTypes[selectedSlot]].update(delta);
        		}
        		slotSpritesSet[4].update(delta);
        		// Held keys repeat the slide. slideLeft and slideRight ignore calls during a
        		// slide, so the next slide starts after the current one ends. Left wins if both
        		// are held.
        		if ((heldKeys & 1) != 0) {
        			slideLeft();
        		} else if ((heldKeys & 2) != 0) {
        			slideRight();
        		}
        		if (isScrolling) {
        			// Progress grows by 12.5 per millisecond. Example: delta 40 adds 12800 * 40 >>
        			// 10 = 500, so a slide lasts about 328 ms, nine frames of 40 ms.
        			scrollProgress += 12800 * delta >> 10;
        			if (scrollProgress >= 4096) {
        				isScrolling = false;
        			}
        		}
        	} 
        	if (style == 101) {
        		// The hint moves one step each time more than 40 ms have gathered, and then the
        		// count restarts from 0, so it moves at most one step per frame; paintWheel
        		// reverses it at each end.
        		if (hintScrolls) {
        			hintPause += delta;
        			if (hintPause > 40) {
        				hintOffset += hintSpeed;
        				hintPause = 0;
        			}
        		}
        		// Delay before the wheel hint text appears, counted down to 0.
        		hintDelay -= delta;
        		if (hintDelay < 0) {
        			hintDelay = 0;
        		}
                    // wheelSlideTime runs from 0 to 300 ms after each wheel move. paintWheel maps
                    // it to a 15-degree offset.
                    wheelSlideTime = Math.min(wheelSlideTime + delta, 300);
        	} 
        	animTime += delta;
                // Masking to 28 bits keeps the clock non-negative after overflow, which the modulo
                // in isHiddenByPattern needs.
                animTime &= 0xFFFFFFF;
                // Smooth scroll moves one text line, itemFontHeight + 1 px, per 300 ms, and only
                // when content overflows; scrollTime keeps the time not yet spent. Example:
                // itemFontHeight 11 and delta 30 give a step of 30 * 12 / 300 = 1 px, and 30 - 25
                // = 5 ms carries over.
                if (scrollDirection != 0 && contentHeight > viewportHeight) {
                        scrollTime += delta;
                        int scrollStep = scrollTime * (itemFontHeight + 1) / 300;
                        scrollTime -= scrollStep * 300 / (itemFontHeight + 1);
                        if (scrollDirection == 2) {
                                scrollOffset -= scrollStep;
                        } else {
                                if (scrollDirection == 1) {
                                        scrollOffset += scrollStep;
                                }
                        }
                        // If the key was already released (2), this tick is the last one;
                        // otherwise the tick is recorded, so the release stops scrolling at once.
                        if (pendingScroll == 2) {
                                scrollDirection = 0;
                        } else {
                                pendingScroll = 1;
                        }
                        // Clamps to the content; the upper bound is non-negative because this
                        // block runs only when the content is taller than the viewport.
                        scrollOffset = Math.max(scrollOffset, 0);
                        scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
                }
                if (hasTitle) {
                        updateTitleScroll(delta);
                }
                for (int i = 0; i < itemCount; i++) {
                        updateItem(i, delta);
                }
                // The arrow sprites are static and shared, so a child run through its parent's
                // getRow leaves them alone.
                if (!suppressInput) {
                        scrollUpSprite.update(delta);
                        scrollDownSprite.update(delta);
                }
                // Style 1 shows animation 2 on the arrow whose direction is scrolling, and
                // animation 0 otherwise.
                if (style == 1) {
                        int upFrame = (scrollDirection == 2) ? 2 : 0;
                        if (upFrame != scrollUpSprite.getAnimation()) {
                                scrollUpSprite.setAnimation(upFrame, -1, true);
                        }
                        int downFrame = (scrollDirection == 1) ? 2 : 0;
                        if (downFrame != scrollDownSprite.getAnimation()) {
                                scrollDownSprite.setAnimation(downFrame, -1, true);
                        }
                } else {
                        // Other styles play animation 1 on a focus move and return to animation 0
                        // once it reports finished.
                        if (scrollUpSprite.isFinished()) {
                                scrollUpSprite.setAnimation(0, -1, true);
                        }
                        if (scrollDownSprite.isFinished()) {
                                scrollDownSprite.setAnimation(0, -1, true);
                        }
                }
                if (style == 3 && hasSubMenus && leftArrow != null) {
                        if (!suppressInput) {
                                leftArrow.update(delta);
                                rightArrow.update(delta);
                        }
                        if (leftArrow.isFinished()) {
                                leftArrow.setAnimation(0, -1, true);
                        }
                        if (rightArrow.isFinished()) {
                                rightArrow.setAnimation(0, -1, true);
                        }
                }
                // With a focused child, both the tick and the result come from the child.
                if (style == 3 && focusIndex != -1) {
                        ItemMenu sub = subMenus[focusIndex];
                        suppressInput = true;
                        int[] payload = sub.getRow(delta);
                        suppressInput = false;
                        return payload;
                }
                if (hasResult) {
                        hasResult = false;
                        return resultBuffer;
                }
                return null;
        }

        public void paintMenu(Graphics g, int x, int y) {
                // Content sits inside the 4 px frame that paintBorder draws around it.
                if (hasBorder) {
                        x += 4;
                        y += 4;
                }
                // The caller's clip is saved here and restored before each arrow and at the end.
                // Drawing order is stripe, background, border, title, items, then arrows.
                int oldCX = g.getClipX();
                int oldCY = g.getClipY();
                int oldCW = g.getClipWidth();
                int oldCH = g.getClipHeight();
                int titleX = 0;
                int titleY = 0;
                int titleW = 0;
                int titleH = 0;
                int bodyX = x;
                int bodyY = y;
                int bodyW = width;
                int bodyH = height;
                if (hasTitle) {
                        // A top title spans the clip region from setPadding; otherwise it spans
                        // the top of the menu.
                        if (titleAtTop) {
                                titleX = clipX0;
                                titleY = clipY0;
                                titleW = clipW;
                        } else {
                                titleX = x;
                                titleY = y;
                                titleW = width;
                        }
                        titleH = titleHeight;
                }
                // The stripe takes the title's rows, so the background starts below them.
                if (hasTitle && hasTitleStripe) {
                        g.setClip(titleX, titleY, titleW, titleH);
                        paintTitleStripe(g, titleX, titleY, titleW, titleH);
                        bodyY += titleH;
                        bodyH -= titleH;
                }
                if (hasBackground) {
                        g.setClip(bodyX, bodyY, bodyW, bodyH);
                        paintBackground(g, bodyX, bodyY, bodyW, bodyH);
                }
                if (hasBorder) {
                        // When the stripe is inside the menu, the frame grows back upward to
                        // enclose it as well.
                        if (!titleAtTop && hasTitleStripe) {
                                bodyY -= titleH;
                                bodyH += titleH;
                        }
                        paintBorder(g, bodyX - 4, bodyY - 4, bodyW + 8, bodyH + 8);
                }
                int itemsY = y;
                if (hasTitle) {
                		int i = titleX + this.titleX;
                		{
                			// GameCanvas.titleLayout picks between two fixed title offsets.
                			if (GameCanvas.titleLayout == 0) {
                				g.setClip(i - 15, titleY + 20, titleW, titleHeight);
                				paintTitle(g, i - 15, titleY + 20, titleHeight);
                			} else {
                				g.setClip(i, titleY + 7, titleW, titleHeight);
                				paintTitle(g, i, titleY + 7, titleHeight);
                			}
                        }
                        // Items start below the title, and the clip set next keeps them out of the
                        // title rows.
                        itemsY += titleHeight;
                }
        		g.setClip(x, itemsY, this.width, this.height - titleHeight);
                // With alignFlags bit 2, content shorter than the viewport is centred vertically.
                // Example: a viewport of 100 and content of 60 move it down 20 px.
                if ((alignFlags & 2) != 0 && contentHeight < viewportHeight && style != 3) {
                        y += viewportHeight - contentHeight >> 1;
                }
                if (style == 100) {
                        paintSlots(g);
                }
                if (style == 101) {
                        paintWheel(g);
                } else {
                        // Style 0 draws only rows that lie wholly inside the viewport, so a row
                        // never shows cut in half.
                        if (style == 0) {
                                for (int i = 0; i < itemCount; i++) {
                                        int cellX = x + contentX + itemLayout[(i << 2) + 0];
                                        int cellY = itemLayout[(i << 2) + 1] - scrollOffset;
                                        int cellW = itemLayout[(i << 2) + 2];
                                        int cellH = itemLayout[(i << 2) + 3];
                                        if (cellY >= 0 && cellY + cellH <= viewportHeight) {
                                                cellY += y + innerY;
                                                g.setClip(x + contentX, y + innerY, innerWidth, viewportHeight);
                                                paintItem(g, i, cellX, cellY, cellW, cellH, x);
                                        }
                                }
                        } else {
                                // Style 1 draws every item that overlaps the viewport, and the
                                // clip trims lines at the edges.
                                if (style == 1) {
                                        for (int i = 0; i < itemCount; i++) {
                                                int cellX = contentX + itemLayout[(i << 2) + 0];
                                                int cellY = innerY + itemLayout[(i << 2) + 1] - scrollOffset;
                                                int cellW = itemLayout[(i << 2) + 2];
                                                int cellH = itemLayout[(i << 2) + 3];
                                                if (cellY + cellH >= innerY && cellY < innerY + viewportHeight) {
                                                        g.setClip(x + contentX, y + innerY, innerWidth, viewportHeight);
                                                        paintItem(g, i, x + cellX, y + cellY, cellW, cellH, x);
                                                }
                                        }
                                } else {
                                        if (style == 3) {
                                                paintSubMenus(g, x, y);
                                        }
                                }
                        }
                }
                if (style == 101) {
                        paintWheel(g);
                }
                // An arrow shows when content is hidden on its side, or while it still plays
                // animation 1 after a focus move reached the end.
                int needUp = (scrollOffset > 0) ? 1 : 0;
                int needDown = (scrollOffset + viewportHeight < contentHeight) ? 1 : 0;
                boolean drawUp = (needUp != 0 || scrollUpSprite.getAnimation() == 1);
                boolean drawDown = (needDown != 0 || scrollDownSprite.getAnimation() == 1);
                if (drawUp) {
                        int cx = x + upperArrowX;
                        int cy = y + upperArrowY;
                        int ax = cx - (scrollUpSprite.getWidth() >> 1);
                        int ay = cy - (scrollUpSprite.getHeight() >> 1);
                        // Arrows use the caller's clip so they can sit outside the item area; both
                        // use upperArrowX, half the menu width.
                        g.setClip(oldCX, oldCY, oldCW, oldCH);
                        scrollUpSprite.draw(g, ax + scrollUpSprite.getOffsetX(), (ay - 0) + scrollUpSprite.getOffsetY());
                }
                if (drawDown) {
                        int cx = x + upperArrowX;
                        int cy = y + lowerArrowY;
                        int ax = cx - (scrollDownSprite.getWidth() >> 1);
                        int ay = cy - (scrollDownSprite.getHeight() >> 1);
                        g.setClip(oldCX, oldCY, oldCW, oldCH);
                        scrollDownSprite.draw(g, ax + scrollDownSprite.getOffsetX(), (ay + 0) + scrollDownSprite.getOffsetY());
                }
                g.setClip(oldCX, oldCY, oldCW, oldCH);
                lastPaintX = x;
                lastPaintY = y;
        }

        public void paint(Graphics g) {
                // Draws at the origin set by placeSpacer.
                paintMenu(g, originX, originY);
        }

	public void setRowValue(int key, int transition) {
		// Handles one key event. transition 0 is a press and 1 a release, both read through
		// Resources.mapKey, while 3 compares the raw key with softKeys. A result becomes [1, the
		// focused item's itemValues entry] for activation or [0, key] otherwise, and waits for
		// getRow.
		if (style == 3) {
			// In a holder with more than one child, left and right presses switch children and
			// play the arrow animation; every event then goes to the focused child.
			if (hasSubMenus && transition == 0) {
				int navKey = Resources.mapKey(key);
				if (navKey == Canvas.KEY_NUM4) {
					int prev = findPrevFocusable(focusIndex);
					if (prev != -1) {
						focusItem(prev);
						refreshLayout(true);
					}
                                        leftArrow.setAnimation(1, 1, true);
				} else if (navKey == Canvas.KEY_NUM6) {
					int next = findNextFocusable(focusIndex);
					if (next != -1) {
						focusItem(next);
						refreshLayout(true);
					}
                                        rightArrow.setAnimation(1, 1, true);
				}
			}
			if (focusIndex != -1) {
				// The child handles the event and keeps any result, which getRow fetches through
				// this parent.
				subMenus[focusIndex].setRowValue(key, transition);
				return;
			}
		}
		int action = -1;
		if (!hasResult) {
			switch (transition) {
                            case 3:
                                // Carousel: the second soft key gives action 0, and the first
                                // activates a non-empty slot, except types 2 and 3 when
                                // GameWorld.getMode() is not 0.
                                if (style == 100) {
                                    if (key == softKeys[1]) {
                                        action = 0;
                                    } else if (key == softKeys[0] && slotTypes[selectedSlot] != 0) {
                                        action = 1;
                                        if (GameWorld.getMode() != 0 && (slotTypes[selectedSlot] == 2 || slotTypes[selectedSlot] == 3)) {
                                            action = -1;
                                        }
                                    }
                                } else if (style == 0 || style == 101) {
                                    if (key == softKeys[1]) {
                                        action = 0;
                                    }
                                    if (focusIndex != -1) {
                                        if (itemFlags[focusIndex] != 1) {
                                            if (key == softKeys[0]) {
                                                if (itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5) {
                                                    optionValues[focusIndex] = (optionValues[focusIndex] + 1) % optionCounts[focusIndex];
                                                }
                                                action = 1;
                                            }
                                        }
                                    }
                                } else {
                                    // Every other layout reports any soft key as action 0 with the
                                    // key.
                                    action = 0;
                                }
                                break;
                            case 0:
                                // On a press, KEY_NUM4 and KEY_NUM6 step values or focus backward
                                // and forward, KEY_NUM2 and KEY_NUM8 move focus, and KEY_NUM5
                                // activates.
                                int gameKey = Resources.mapKey(key);
                                if (style == 0 && focusIndex != -1) {
                                    // A slider clamps to 0 through count - 1, and an option wraps.
                                    // Example: an option with 3 values at 0 and KEY_NUM4 pressed:
                                    // -1 becomes (-1 + 3) % 3 = 2. Activation is reported only
                                    // when the value changed, so a slider already at an end
                                    // reports nothing.
                                    if ((itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5) && itemFlags[focusIndex] != 1) {
                                        int before = optionValues[focusIndex];
                                        if (gameKey == Canvas.KEY_NUM4) {
                                            optionValues[focusIndex]--;
                                        } else if (gameKey == Canvas.KEY_NUM6) {
                                            optionValues[focusIndex]++;
                                        }
                                        if (itemTypes[focusIndex] == 4) {
                                            optionValues[focusIndex] = Math.max(Math.min(optionValues[focusIndex], optionCounts[focusIndex] - 1), 0);
                                        } else {
                                            optionValues[focusIndex] = (optionValues[focusIndex] + optionCounts[focusIndex]) % optionCounts[focusIndex];
                                        }
                                        if (optionValues[focusIndex] != before) {
                                            action = 1;
                                        }
                                    }
                                }
                                // Carousel: 4 and 6 only set held bits that getRow acts on, and 5
                                // activates like the first soft key.
                                if (style == 100) {
                                    if (gameKey == Canvas.KEY_NUM4) {
                                        this.heldKeys |= 1;
                                    } else if (gameKey == Canvas.KEY_NUM6) {
                                        this.heldKeys |= 2;
                                    } else if (gameKey == Canvas.KEY_NUM5 && slotTypes[selectedSlot] != 0) {
                                        action = 1;
                                        if (GameWorld.getMode() != 0 && (slotTypes[selectedSlot] == 2 || slotTypes[selectedSlot] == 3)) {
                                            action = -1;
                                        }
                                    }
                                } else {
                                    // Centre on a list or wheel activates a type 0 item or steps
                                    // an option or slider; on other layouts it reports action 0 as
                                    // if the first soft key had been pressed.
                                    if (gameKey == Canvas.KEY_NUM5) {
                                        if (style == 0 || style == 101) {
                                            if (focusIndex != -1 && itemFlags[focusIndex] != 1) {
                                                if (itemTypes[focusIndex] == 0) {
                                                    action = 1;
                                                } else if (itemTypes[focusIndex] == 5 || itemTypes[focusIndex] == 4) {
                                                    optionValues[focusIndex] = (optionValues[focusIndex] + 1) % optionCounts[focusIndex];
                                                    action = 1;
                                                }
                                            }
                                        } else {
                                            action = 0;
                                            key = softKeys[0];
                                        }
                                    } else if (gameKey == Canvas.KEY_NUM2 && style != 101 || style == 101 && gameKey == Canvas.KEY_NUM4) {
                                        if (GameCanvas.inputLocked) {
                                            return;
                                        }
                                        // A wheel move restarts the arc's easing from the other
                                        // side and hides the hint.
                                        if (style == 101) {
                                            reverseHint = false;
                                            wheelSlideTime = 0;
                                            hintVisible = false;
                                        }
                                        // Focus moves to the previous focusable item, wrapping.
                                        // The up arrow plays only if content remains above, and
                                        // refreshLayout publishes the soft keys for the new item.
                                        if (style == 0 || style == 101) {
                                            int prevItemIndex = findPrevFocusable(focusIndex);
                                            if (prevItemIndex != -1) {
                                                focusItem(prevItemIndex);
                                                if (scrollOffset > 0) {
                                                    scrollUpSprite.setAnimation(1, 1, true);
                                                }
                                                refreshLayout(true);
                                            }
                                        } else if (style == 1) {
                                            scrollDirection = 2;
                                            pendingScroll = 0;
                                        }
                                        // Recomputes the wheel hint for the newly focused item's
                                        // first line.
                                        resetHint();
                                    } else if (gameKey == Canvas.KEY_NUM8 && style != 101 || style == 101 && gameKey == Canvas.KEY_NUM6) {
                                        if (GameCanvas.inputLocked) {
                                            return;
                                        }
                                        if (style == 101) {
                                            reverseHint = true;
                                            wheelSlideTime = 0;
                                            hintVisible = false;
                                        }
                                        if (style == 0 || style == 101) {
                                            int nextItemIndex = findNextFocusable(focusIndex);
                                            if (nextItemIndex != -1) {
                                                focusItem(nextItemIndex);
                                                if (scrollOffset + viewportHeight < contentHeight) {
                                                    scrollDownSprite.setAnimation(1, 1, true);
                                                }
                                                refreshLayout(true);
                                            }
                                        } else if (style == 1) {
                                            scrollDirection = 1;
                                            pendingScroll = 0;
                                        }
                                        resetHint();
                                    }
                                }
                                break;
                            case 1:
                                // A release resets the carousel arrow frames to 0 whenever slot
                                // sprites are loaded, whatever the style.
                                if (slotSpritesSet != null) {
                                    slotSpritesSet[5].setFrame(0);
                                    slotSpritesSet[6].setFrame(0);
                                }
                                // Scrolling stops now if getRow has already scrolled since the
                                // press; otherwise the next tick stops it, so a quick tap still
                                // moves.
                                if (pendingScroll == 1) {
                                    scrollDirection = 0;
                                } else {
                                    pendingScroll = 2;
                                }
                                if (style == 100) {
                                    int releasedKey = Resources.mapKey(key);
                                    if (releasedKey == Canvas.KEY_NUM4) {
                                        // -2 and -3 are masks that clear bit 1 and bit 2.
                                        this.heldKeys &= -2;
                                    } else if (releasedKey == Canvas.KEY_NUM6) {
                                        this.heldKeys &= -3;
                                    }
                                }
                                break;
			}
		}
		// Action 1 reads itemValues at focusIndex, so it needs a focused item.
		if (action != -1) {
			hasResult = true;
			resultBuffer[0] = action;
			if (action == 1) {
				resultBuffer[1] = itemValues[focusIndex];
			} else {
				resultBuffer[1] = key;
			}
		}
	}

        public void focusItem(int index) {
                // Focuses the first focusable item at or after index, wrapping, and scrolls a
                // style 0 list to show it. topRow is forced between selRow - visibleRows/2 and
                // selRow - (visibleRows-1)/2, which keeps the row centred, then clamped to the
                // content. Example: rowHeight 20, visibleRows 5, item at y 200: selRow 10, topRow
                // 8, scrollOffset 160, showing rows 8 to 12.
                focusIndex = findNextFocusable(index - 1);
                if (focusIndex == -1) {
                        return;
                }
                scrollMark = 0;
                scrollMarkB = 0;
                scrollMarkC = 0;
                // The row math uses rowHeight and visibleRows, which only a style 0 layout sets.
                if (contentHeight > viewportHeight) {
                        int topRow = scrollOffset / rowHeight;
                        int maxRow = contentHeight / rowHeight;
                        int selRow = itemLayout[(index << 2) + 1] / rowHeight;
                        topRow = Math.max(topRow, selRow - (visibleRows >> 1));
                        topRow = Math.min(topRow, selRow - (visibleRows - 1 >> 1));
                        topRow = Math.max(topRow, 0);
                        // Example: content of 300 gives maxRow 15, so topRow never passes 10 and
                        // the last row stays at the bottom.
                        topRow = Math.min(topRow, maxRow - visibleRows);
                        scrollOffset = topRow * rowHeight;
                } else {
                        scrollOffset = 0;
                }
                scrollMarkC = 0;
                scrollMarkB = 0;
        }

        public int getFocusIndex() {
                return focusIndex;
        }

        public void setOptionValue(int index, int value) {
                // No range check is made; painting skips sprites and labels for values past their
                // counts.
                optionValues[index] = value;
        }

        public int getOptionValue(int index) {
                return optionValues[index];
        }

        public static void fillGradient(Graphics g, int x, int y, int w, int h, int start, int end, int step) {
                // Fills a vertical gradient from start to end, per channel of 0xRRGGBB, in bands
                // of step rows. Each band takes the colour of its first row, and the last band is
                // cut short. Example: h 5, step 2: bands at rows 0, 2 and 4 with fractions 0, 2/4
                // and 4/4, so the last row is exactly end. Equal colours, or h of 1 or less, give
                // a solid fill, which also avoids dividing by h - 1 = 0.
                if (start != end && h > 1) {
                        int r1 = (start & 16711680) >> 16;
                        int g1 = (start & 65280) >> 8;
                        int b1 = start & 255;
                        int r2 = (end & 16711680) >> 16;
                        int g2 = (end & 65280) >> 8;
                        int b2 = end & 255;
                        int dr = r2 - r1;
                        int dg = g2 - g1;
                        int db = b2 - b1;
                        int stripe;
                        for (int i = 0; i < h; i += stripe) {
                                stripe = step;
                                if (i + stripe > h) {
                                        stripe = h - i;
                                }
                                int r = r1 + i * dr / (h - 1);
                                int gr = g1 + i * dg / (h - 1);
                                int b = b1 + i * db / (h - 1);
                                g.setColor(r, gr, b);
                                g.fillRect(x, y + i, w, stripe);
                        }
                } else {
                        g.setColor(start);
                        g.fillRect(x, y, w, h);
                }
        }

        public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
                // Public wrapper: sets the shared wrapFont and wraps with no icon indent.
                wrapFont = font;
                return wrapTextCore(text, maxWidth, 0, 0);
        }

        private void computeTitleSizes(boolean reset) {
        	// Measures the title: icon width plus 8, height the larger of the font line and the
        	// icon, and the text kept as one unwrapped line. Example: area 176, icon 16 (24 with
        	// gap), text 100: titleTextWidth 108, 132 px used, and with align bit 1, titleX = (176
        	// - 132) >> 1 = 22.
        	if (hasTitle) {
        		int iconW = 0;
        		int iconH = 0;
        		if (titleSprite != null) {
        			iconW = titleSprite.getWidth() + 8;
        			iconH = titleSprite.getHeight();
        		}
        		titleIconWidth = iconW;
        		if (styleCode == 9) {
        			titleHeight = Math.max(titleFontHeight, iconH) + 0;
        		} else {
        			titleHeight = Math.max(titleFontHeight, iconH) + 0;
        		}
        		titleHeight = Math.max(titleFontHeight, iconH) + 0;
        		int usedW = iconW;
        		// A top title spans the clip region; an inner one spans the menu width.
        		int areaW = titleAtTop ? clipW : width;
        		int availW = areaW - 8 - iconW;
        		if (titleText != null) {
        			titleLines = new String[] { titleText };
        		}
        		int textW = 0;
        		boolean hasLines = false;
        		if (titleLines != null) {
        			for (int i = 0; i < titleLines.length; i++) {
        				textW = Math.max(textW, titleFont.stringWidth(titleLines[i]));
        			}
        			hasLines = true;
        			// The final layout drops titleText once it is copied, so later layouts keep
        			// using titleLines; the preliminary pass leaves it.
        			if (!reset) {
        				titleText = null;
        			}
        		}
        		if (hasLines) {
        			// Text width is capped by the area less the icon and 8 px, then 8 px is added
        			// back as spacing.
        			int fit = Math.min(textW, areaW - usedW - 8);
        			if (hintSprite != null) {
        			}
        			titleTextWidth = fit + 8;
        			usedW += titleTextWidth;
        		} else {
        			titleTextWidth = 0;
        		}
        		titleX = 0;
        		if ((titleAlign & 1) != 0) {
        			titleX = areaW - usedW >> 1;
        		}
        	} else {
        		titleHeight = 0;
        	}
        }

        private void computeItemLayout(boolean reset) {
                // Places items for the current width and height. It sets innerY and
                // viewportHeight, fills itemLayout through layoutItemsInternal, and decides
                // whether to reserve arrow space, laying the content out a second time when it
                // does.
                int headerH;

                // Header above the items: the title rows, plus paddingY when the title sits in the
                // clip region, or paddingY alone without a title.
                if (hasTitle) {
                        headerH = titleHeight;
                        if (titleAtTop) {
                                headerH += paddingY;
                        }
                }
                else {
                        headerH = paddingY;
                }
                innerY = headerH;
                // Lowest usable y, from the clip region and its bottom margin.
                int availBottom = clipY0 + clipH - clipMargin;
                int totalH = height;
                // Viewport height with no arrows: the menu less the header and bottom padding, cut
                // further so that it ends above availBottom.
                int innerH = Math.min(totalH - innerY - paddingY, availBottom - innerY);
                // This is the viewport height left once space for the up arrow (upArrowSpace) and
                // the down arrow (downArrowSpace) is reserved.
                int scrollInnerH = Math.min(totalH - paddingY - downArrowSpace, availBottom) - innerY - upArrowSpace;
                boolean hasSliders = false;
                int labelH = 0;
                int labelW = 0;
                if (style == 100) {
                        layoutSlots(true);
                }
                // Style 0 items share one icon column. Its width is the widest icon animation plus
                // 8 px and its height the tallest icon or option sprite, so all rows line up.
                if (style == 0) {
                        for (int i = 0; i < itemCount; i++) {
                                int extra = 4;
                                Actor leftIcon = itemSprites[i];
                                if (leftIcon != null) {
                                        for (int f = 0; f < leftIcon.getAnimationCount(); f++) {
                                                leftIcon.setAnimation(f, -2, true);
                                                labelW = Math.max(labelW, leftIcon.getWidth() + (extra << 1));
                                                labelH = Math.max(labelH, leftIcon.getHeight() + 0);
                                        }
                                }
                                // Any slider or option makes the layout allocate the right-hand
                                // width arrays.
                                hasSliders = hasSliders || itemTypes[i] == 4 || itemTypes[i] == 5;
                                if (itemTypes[i] == 5) {
                                        Actor rightIcon = itemSprites2[i];
                                        if (rightIcon != null) {
                                                for (int f = 0; f < rightIcon.getAnimationCount(); f++) {
                                                        rightIcon.setAnimation(f, -2, true);
                                                        labelH = Math.max(labelH, rightIcon.getHeight() + 0);
                                                }
                                        }
                                }
                        }
                } else if (style == 1) {
                }
                itemLayout = new int[itemCount << 2];
                itemSpriteX = new int[itemCount];
                itemTextWidth = new int[itemCount];
                if (style == 1) {
                        itemSpriteLines = new int[itemCount];
                }
                if (hasSliders) {
                        optionSpriteWidth = new int[itemCount];
                        optionTextWidth = new int[itemCount];
                }
                if (style == 0) {
                        // One row height for the whole list: the tallest icon, the option font
                        // line, and any per-item font.
                        rowHeight = Math.max(labelH, hintFontHeight + 0);
                        if (itemFonts != null) {
                                for (int i = 0; i < itemCount; i++) {
                                        if (itemFonts[i] != null) {
                                                rowHeight = Math.max(rowHeight, itemFonts[i].getLineHeight() + 0);
                                        }
                                }
                        }
                }
                // A holder lays out its children only on the final pass. Each child gets a clip
                // region below the title (4 px further in with a border) and is sized to
                // innerWidth by viewportHeight, and the method returns before any item layout.
                if (style == 3) {
                        if (!reset) {
                                innerY = titleHeight;
                                viewportHeight = height - titleHeight;
                                int subX = 0;
                                int subY = innerY;
                                int subW = width;
                                int subH = viewportHeight;
                                if (hasBorder) {
                                        subX += 4;
                                        subY += 4;
                                }
                                for (int i = 0; i < itemCount; i++) {
                                        ItemMenu sub = subMenus[i];
                                        if (sub != null) {
                                                sub.setPadding(subX, subY, subW, subH, clipMargin);
                                                sub.moveSelection(innerWidth, viewportHeight);
                                        }
                                }
                        }
                        return;
                }

                layoutItemsInternal(labelW, labelH, reset);
                for (int i = 0; i < itemCount; i++) {
                        int useItemAlign = 0;
                        // useItemAlign is fixed at 0, so alignFlags bit 1 alone decides centring,
                        // and itemAlign is not read.
                        if (useItemAlign != 0 && (itemAlign[i] & 1) != 0 || useItemAlign == 0 && (alignFlags & 1) != 0) {
                                itemLayout[(i << 2) + 0] = innerWidth - itemLayout[(i << 2) + 2] >> 1;
                        }
                }
                // The first pass lays out without arrow space. A second pass runs when content
                // overflows, or when wrapEnabled is set and the arrow-reserved viewport still fits
                // at least 3 rows or lines; it reserves the arrow bands and places the arrow
                // centres. retry is cleared after it, so there are at most two passes.
                boolean retry = false;
                do {
                        if (retry) {
                                innerY = headerH + upArrowSpace;
                                viewportHeight = scrollInnerH;
                                upperArrowX = width >> 1;
                                // The arrow centres sit in the middle of the bands above and below
                                // the viewport. Example: header 20 and upArrowSpace 10 give innerY
                                // 30 and upperArrowY 25.
                                upperArrowY = innerY - upArrowSpace + (upArrowSpace >> 1);
                                lowerArrowY = (innerY + viewportHeight + (downArrowSpace >> 1)) - 0;
                        } else {
                                viewportHeight = innerH;
                        }
                        if (style == 1) {
                                innerY += 0;
                                viewportHeight -= 0;
                                if (!reset) {
                                        boolean hasLines = false;
                                        for (int i = itemCount; --i >= 0; ) {
                                                hasLines = hasLines || itemLines[i] != null;
                                        }
                                        // After wrapping, a style 1 viewport shrinks to whole
                                        // lines and is centred in the leftover space. Example: a
                                        // viewport of 100 with 12 px lines gives 96 px, and innerY
                                        // moves down 2.
                                        if (hasLines) {
                                                int lineH = itemFontHeight + 1;
                                                innerY += (viewportHeight % lineH) >> 1;
                                                viewportHeight = viewportHeight / lineH * lineH;
                                        }
                                }
                        }
                        int h = 0;
                        for (int i = 0; i < itemCount; i++) {
                                itemLayout[(i << 2) + 1] = h;
                                h += itemLayout[(i << 2) + 3];
                                // Style 1 rounds each item's end up to a whole line, so the next
                                // item starts on a line boundary. Example: with 12 px lines and a
                                // first item 20 px tall, the second item starts at y 24.
                                if (style == 1 && h != 0) {
                                        h = ((h - 1) / (itemFontHeight + 1) + 1) * (itemFontHeight + 1);
                                }
                        }
                        // With no items, contentHeight keeps its previous value.
                        if (itemCount > 0) {
                                contentHeight = itemLayout[((itemCount - 1) << 2) + 1] + itemLayout[((itemCount - 1) << 2) + 3];
                        }
                        if (retry) {
                                retry = false;
                        }
                        else if (contentHeight > viewportHeight) {
                                retry = true;
                        }
                        else if (wrapEnabled) {
                                if (style == 0) {
                                        if (scrollInnerH / rowHeight >= 3) {
                                                retry = true;
                                        }
                                }
                                else if (style == 1) {
                                        if (scrollInnerH / (itemFontHeight + 1) >= 3) {
                                                retry = true;
                                        }
                                }
                        }
                } while (retry);
        }

        private BitmapFont getItemFont(int index) {
                // Per-item override, otherwise the option font.
                return (itemFonts == null || itemFonts[index] == null) ? hintFont : itemFonts[index];
        }

        public void setItemFont(int index, BitmapFont font) {
                // Call this after setSlot, since the array is sized from itemCount.
                if (itemFonts == null) {
                        itemFonts = new BitmapFont[itemCount];
                }
                itemFonts[index] = font;
        }

        private void layoutInternal(int maxWidth, int maxHeight, boolean prelim) {
        	// Shared layout step for measuring (prelim true) and for the final layout; the border
        	// takes 4 px on each side. The preliminary pass stops after measuring, and the final
        	// pass also fixes rows, focus and scroll.
        	if (hasBorder) {
        		maxWidth -= 8;
        		maxHeight -= 8;
        	}
        	width = maxWidth;
        	height = maxHeight;
        	if (style == 3) {
        		int subCount = 0;
        		for (int i = 0; i < subMenus.length; i++) {
        			subCount += subMenus[i] != null ? 1 : 0;
        		}
        		// A single child gets no arrows and no arrow columns.
        		hasSubMenus = subCount > 1;
        	}
        	contentX = borderWidth;
        	innerWidth = maxWidth - (borderWidth << 1);
        	if (style == 3 && hasSubMenus) {
        		innerWidth -= (leftArrowW + rightArrowW);
        		contentX += leftArrowW;
        	}
        	computeTitleSizes(prelim);
        	computeItemLayout(prelim);
        	if (prelim) {
        		return;
        	}
        	if (style == 0) {
        		// When the list overflows, the pixels left below the last whole row are split so
        		// the rows sit centred. Example: viewport 110 and rowHeight 20 give 5 rows and
        		// move innerY down 5.
        		visibleRows = viewportHeight / rowHeight;
        		if (viewportHeight < contentHeight) {
        			innerY += (viewportHeight - visibleRows * rowHeight >> 1);
        		}
        	}
        	// Keeps the current item if it is focusable, otherwise takes the nearest focusable
        	// item before it, wrapping; a next search followed by a previous search lands there.
        	// Example: items 2 and 4 focusable and focus 0: next gives 2, and previous from 2
        	// gives 4.
        	if (focusIndex == -1) {
        		focusIndex = 0;
        	}
        	focusIndex = findNextFocusable(focusIndex);
        	if (focusIndex != -1) {
        		focusIndex = findPrevFocusable(focusIndex);
        	}
        	scrollOffset = 0;
        	scrollResidue = 0;
        	if (focusIndex != -1) {
        		focusItem(focusIndex);
        	}
        	// Marks the last paint position as unknown until the menu is drawn or placed.
        	lastPaintX = (lastPaintY = Integer.MAX_VALUE);
        }

        private void layoutItemsInternal(int defaultSpriteExtra, int defaultSpriteHeight, boolean prelim) {
        	// Measures every item: an icon column, then an option or slider block, then text
        	// wrapped to the width that is left. Width and height go into itemLayout, and the
        	// column widths into the side arrays.
        	for (int i = 0; i < itemCount; i++) {
        		BitmapFont iFont = getItemFont(i);
        		int lineH = iFont.getLineHeight();
        		int extra = 4;
        		int spriteW = 0;
        		int spriteH = 0;
        		// Style 0 uses the shared icon column from computeItemLayout; other layouts use
        		// each item's own sprite with 4 px on each side.
        		if (style != 0) {
        			if (itemSprites[i] != null) {
        				spriteW = itemSprites[i].getWidth() + (extra << 1);
        				spriteH = itemSprites[i].getHeight();
        			}
        		} else {
        			spriteW = defaultSpriteExtra;
        			spriteH = defaultSpriteHeight;
        		}
        		itemSpriteX[i] = spriteW;
        		int usedW = 0;
        		int totalH = spriteH;
        		// Option block: the widest option sprite animation plus the widest option label,
        		// each padded by 8 px.
        		if (itemTypes[i] == 5) {
        			int optSpriteW = 0;
        			Actor optSprite = itemSprites2[i];
        			if (optSprite != null) {
        				for (int f = 0; f < optSprite.getAnimationCount(); f++) {
        					optSprite.setAnimation(f, -2, true);
        					optSpriteW = Math.max(optSpriteW, optSprite.getWidth() + (extra << 1));
        				}
        			}
        			optionSpriteWidth[i] = optSpriteW;
        			int optTextW = 0;
        			if (optionLabels[i] != null) {
        				for (int f = 0; f < optionLabels[i].length; f++) {
        					String optLabel = optionLabels[i][f];
        					if (optLabel != null) {
        						optTextW = Math.max(optTextW, iFont.stringWidth(optLabel));
        					}
        				}
        				optTextW += (extra << 1);
        			}
        			optionTextWidth[i] = optTextW;
        			usedW += (optSpriteW + optTextW);
        		} else if (itemTypes[i] == 4) {
        			// Slider block: 6 px for the first bar and 7 px for each further bar, plus 8
        			// px of padding.
        			int totalBarW = 6 + (optionCounts[i] - 2) * 7 + (extra << 1);
        			optionSpriteWidth[i] = totalBarW;
        			optionTextWidth[i] = 0;
        			usedW += totalBarW;
        		}
        		int wrapSpriteW = 0;
        		int wrapLineCount = 0;
        		// In style 1 the icon sits beside the first lines of text. Example: a 30 px icon
        		// and itemFontHeight 11 give (29 / 12) + 1 = 3 lines indented by the icon width.
        		if (style == 1) {
        			if (itemSprites[i] != null) {
        				wrapSpriteW = itemSprites[i].getWidth() + (extra << 1);
        				wrapLineCount = (((itemSprites[i].getHeight() - 1) / (itemFontHeight + 1)) + 1);
        			}
        			itemSpriteLines[i] = wrapLineCount;
        		} else if (style == 0) {
        			usedW += spriteW;
        		}
        		String[] lines = itemLines[i];
        		String label = itemLabels[i];
        		// Only layouts other than 0 wrap; a style 0 label stays on one line and is clipped
        		// or scrolled when painted.
        		if (label != null) {
        			if (style != 0) {
        				int wrapWidth = innerWidth - (extra << 1) - usedW;
        				wrapFont = (style == 0) ? iFont : itemFont;
        				lines = wrapTextCore(label, wrapWidth, wrapSpriteW, wrapLineCount);
        			} else{
        				lines = new String[] { label };
        			}
        		}
        		if (lines != null) {
        			int textW = 0;
        			for (int f = 0; f < lines.length; f++) {
        				String line = lines[f];
        				int lineW;
        				if (style != 0) {
        					lineW = itemFont.stringWidth(line);
        				} else {
        					lineW = iFont.stringWidth(line);
        				}
        				if (f < wrapLineCount) {
        					lineW += wrapSpriteW;
        				}
        				textW = Math.max(textW, lineW);
        			}
        			// The text column is capped at the room left, and 8 px of padding is added.
        			textW = Math.min(textW, innerWidth - usedW - (extra << 1));
        			itemTextWidth[i] = textW + (extra << 1);
        			usedW += itemTextWidth[i];
        			int textH;
        			// Wrapped text takes itemFontHeight + 1 px per line; style 0 takes one line of
        			// the item's font.
        			if (style != 0) {
        				textH = itemFontHeight * lines.length + 1 * (lines.length);
        			} else {
        				textH = lineH + 0;
        			}
        			totalH = Math.max(totalH, textH);
        			// The final pass drops the label after wrapping, so later layouts reuse the
        			// lines made for this width.
        			if (!prelim) {
        				itemLabels[i] = null;
        			}
        			itemLines[i] = lines;
        		} else if (itemSprites[i] == null) {
        			totalH = 0;
        		}
        		if (style == 1 && lines == null) {
        			usedW += spriteW;
        		}
        		// Every visible style 0 row is rowHeight tall.
        		if (style == 0 && totalH > 0) {
        			totalH = rowHeight;
        		}
        		itemLayout[(i << 2) + 2] = usedW;
        		itemLayout[(i << 2) + 3] = totalH;
        	}
        }

        private void updateTitleScroll(int deltaMs) {
                // Restores the title's marquee state, advances it against the title's visible
                // width, and saves it back.
                if (titleSprite != null) {
                        titleSprite.update(deltaMs);
                }
                String[] lines = null;
                if (titleLines != null) {
                        lines = titleLines;
                }
                if (lines != null) {
                        marqueeTimer = savedTick;
                        marqueeOffset = savedScroll;
                        marqueeDir = savedDir;
                        scrollText(deltaMs, titleFont.stringWidth(lines[0]), titleTextWidth - (8));
                        savedScroll = marqueeOffset;
                        savedDir = marqueeDir;
                        savedTick = marqueeTimer;
                }
        }

        private void updateItem(int index, int deltaMs) {
        	// Advances the item's sprites and, for the focused item only, its marquee, measuring
        	// the first line against the text column less its padding.
        	if (itemSprites[index] != null && itemSprites[index] != null) {
        		itemSprites[index].update(deltaMs);
        	}
        	if (itemSprites2 != null && itemSprites2[index] != null) {
        		itemSprites2[index].update(deltaMs);
        	}
        	if (index == focusIndex && itemLines[index] != null) {
        		marqueeTimer = scrollMark;
        		String[] lines = itemLines[index];
        		if (lines != null) {
        			marqueeOffset = scrollMarkB;
        			marqueeDir = scrollMarkC;
        			scrollText(deltaMs, getItemFont(index).stringWidth(lines[0]), itemTextWidth[index] - (4 << 1));
        			scrollMarkB = marqueeOffset;
        			scrollMarkC = marqueeDir;
        		}
        		scrollMark = marqueeTimer;
        	}
        }

        // Moves the marquee offset back and forth across the overflowing text, one pixel per 40 ms.
        private void scrollText(int deltaMs, int totalW, int visW) {
        	// The offset runs from -25 to the overflow plus 25 px. Painting shifts text only for
        	// offsets from 0 to the overflow, so the extra 25 px at each end hold the text still
        	// for 25 * 40 = 1000 ms. The loop takes several steps when a frame is long.
        	int diff = totalW - visW;
        	if (diff <= 0) {
        		marqueeOffset = 0;
        	} else {
        		int slack = 25;
        		int minX = -slack;
        		int maxX = diff + slack;
        		for (marqueeTimer -= deltaMs; marqueeTimer < 0;) {
        			if (marqueeDir == 1) {
        				marqueeOffset++;
        			} else {
        				marqueeOffset--;
        			}
        			if (marqueeOffset > maxX) {
        				marqueeOffset = maxX;
        				marqueeDir = 0;
        			} else if (marqueeOffset < minX) {
        				marqueeOffset = minX;
        				marqueeDir = 1;
        			}
        			marqueeTimer += 40;
        		}
        	}
        }

        private void paintTitleStripe(Graphics g, int x, int y, int w, int h) {
                // Gradient in 2-row bands.
                fillGradient(g, x, y, w, h, stripeColor, stripeColorAlt, 2);
        }

        private void paintBackground(Graphics g, int x, int y, int w, int h) {
                fillGradient(g, x, y, w, h, bgColor, bgColorAlt, 2);
        }

        private void paintBorder(Graphics g, int x, int y, int w, int h) {
                // Draws a 4 px frame: rings 0, 1 and 3 in colour 255 and ring 2 in the background
                // colour, under its own clip, which is restored afterwards.
                int oldCX = g.getClipX();
                int oldCY = g.getClipY();
                int oldCW = g.getClipWidth();
                int oldCH = g.getClipHeight();
                g.setClip(x, y, w, h);
                g.setColor(255);
                g.drawRect(x, y, w - 1, h - 1);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.drawRect(x + 3, y + 3, w - 7, h - 7);
                g.setColor(bgColor);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                g.setClip(oldCX, oldCY, oldCW, oldCH);
        }

        private void paintTitle(Graphics g, int x, int y, int h) {
                // -2 tells the shared sprite and text painters to use the title's fields.
                int textW = titleTextWidth;
                int spriteW = titleIconWidth;
                paintItemSprite(g, -2, x, y, spriteW, h);
                paintItemText(g, -2, x + spriteW, y + 2, textW, h);
        }

        private void paintItem(Graphics g, int index, int x, int y, int w, int h, int parentX) {
                // Draws the icon, the text, then any option or slider block on the right; an item
                // hidden by its blink pattern draws nothing.
                int extra = 4;
                int textW = itemTextWidth[index];
                int spriteX = itemSpriteX[index];
                // In style 1 the wrapped lines already indent beside the icon, so the text column
                // starts at x.
                if (style == 1 && textW > 0) {
                        spriteX = 0;
                }
                if (isHiddenByPattern(index)) {
                        return;
                }
                paintItemSprite(g, index, x, y, itemSpriteX[index], h);
                paintItemText(g, index, x + spriteX, y, textW, h);
                if (itemTypes[index] == 5) {
                        paintOptionItem(g, index, x, y, w, h);
                } else if (itemTypes[index] == 4) {
                        paintSliderBar(g, index, x + 0, y - 0, w, h);
                }
        }

        private void paintItemSprite(Graphics g, int index, int relX, int relY, int w, int h) {
                // Animation state: 1 when focused and 0 otherwise, 2 when the item's flag is
                // non-zero, and 3 for an option or slider at value 0. Style 1 items and the title
                // stay on 0.
                boolean title = (index == -2);
                int oldCX = 0;
                int oldCY = 0;
                int oldCW = 0;
                int oldCH = 0;
                // The title's sprite may spill outside the title band, so the clip opens to the
                // whole screen and is restored afterwards.
                if (title) {
                        oldCX = g.getClipX();
                        oldCY = g.getClipY();
                        oldCW = g.getClipWidth();
                        oldCH = g.getClipHeight();
                        g.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
                }
                int state = 0;
                if (!title && style != 1) {
                        state = itemFlags[index] == 0 ? ((focusIndex == index) ? 1 : 0) : 2;
                        if ((itemTypes[index] == 5 || itemTypes[index] == 4) && optionValues[index] == 0) {
                                state = 3;
                        }
                }
                Actor sprite;
                if (title) {
                        sprite = titleSprite;
                } else {
                        sprite = itemSprites[index];
                }
                if (sprite != null) {
                        if (state != sprite.getAnimation()) {
                                sprite.setAnimation(state, -2, true);
                        }
                        int sx = relX + (w - sprite.getWidth() >> 1);
                        int sy = relY;
                        // Wrapped items with more lines than the icon spans centre the icon in the
                        // band of lines beside it. Example: 3 lines of 12 px make a 35 px band,
                        // and a 30 px icon moves down 2.
                        if (!title && style != 0) {
                                if (itemLines[index] != null && itemLines[index].length > itemSpriteLines[index]) {
                                        int lineH = (itemSpriteLines[index] * (itemFontHeight + 1) - 1);
                                        if (sprite.getHeight() > lineH) {
                                                lineH++;
                                        }
                                        sy += lineH - sprite.getHeight() >> 1;
                                }
                        } else {
                                // The title and style 0 rows centre the icon in the row height.
                                sy += h - sprite.getHeight() >> 1;
                        }
                        sprite.draw(g, sx + sprite.getOffsetX(), sy + sprite.getOffsetY());
                }
                if (title) {
                        g.setClip(oldCX, oldCY, oldCW, oldCH);
                }
        }

        private void paintItemText(Graphics g, int index, int relX, int relY, int w, int h) {
                // The title and every layout except 1 draw one line, centred vertically and
                // scrolled by the marquee when too wide; style 1 draws only the wrapped lines that
                // fall inside the clip.
                int extra = 4;
                String[] lines;
                if (index == -2) {
                        lines = titleLines;
                } else {
                        lines = itemLines[index];
                }
                if (lines != null) {
                        int textX = relX + extra;
                        int lineH = itemFontHeight;
                        BitmapFont iFont = itemFont;
                        if (index == -2) {
                                lineH = titleFontHeight;
                                iFont = titleFont;
                        } else if (style == 0) {
                                iFont = getItemFont(index);
                                if (style == 0 && index != focusIndex) {
                                        // In style 0 unfocused items use unfocusedFont, so focus is
                                        // shown by a font change.
                                        iFont = unfocusedFont;
                                }
                                lineH = iFont.getLineHeight();
                        }
                        if (index == -2 || style != 1) {
                                int ty = relY + (h - lineH >> 1);
                                int textWidth = iFont.stringWidth(lines[0]);
                                boolean fits = textWidth <= w - extra * 2;
                                int oldCX = g.getClipX();
                                int oldCY = g.getClipY();
                                int oldCW = g.getClipWidth();
                                int oldCH = g.getClipHeight();
                                // Clips to the text column inside the current clip. The shift is
                                // the marquee offset capped at the overflow, and only the title
                                // and the focused item scroll; other items show their start, cut
                                // off.
                                if (!fits) {
                                        int clipR = oldCX + oldCW;
                                        int clipB = oldCY + oldCH;
                                        int left = Math.max(oldCX, textX);
                                        int top = Math.max(oldCY, relY);
                                        int right = Math.max(left, Math.min(clipR, textX + (w - extra * 2)));
                                        int bottom = Math.max(top, Math.min(clipB, relY + h));
                                        g.setClip(left, top, right - left, bottom - top);
                                        if (index == -2) {
                                                if (savedScroll >= 0) {
                                                        textX -= Math.min(textWidth - (titleTextWidth - (extra << 1)), savedScroll);
                                                }
                                        } else if (index == focusIndex && scrollMarkB >= 0) {
                                                textX -= Math.min(textWidth - (itemTextWidth[index] - (extra << 1)), scrollMarkB);
                                        }
                                }
                                iFont.drawString(g, lines[0], textX, ty, Graphics.TOP | Graphics.LEFT);
                                g.setClip(oldCX, oldCY, oldCW, oldCH);
                        } else {
                                int lineStep = lineH + 1;
                                int ty = relY;
                                int clipY = g.getClipY();
                                int clipH = g.getClipHeight();
                                int startLine = 0;
                                if (ty < clipY) {
                                        startLine = (clipY - ty) / lineStep;
                                }
                                int endY = ty + startLine * lineStep;
                                int remaining = clipY + clipH - endY;
                                int maxLines = (remaining == 0) ? 0 : (remaining - 1) / lineStep + 1;
                                int endLine = Math.min(startLine + maxLines, itemLines[index].length);
                                int spriteX = 0;
                                int linesShown = 0;
                                if (style == 1) {
                                        spriteX = itemSpriteX[index];
                                        linesShown = itemSpriteLines[index];
                                }
                                for (int i = startLine; i < endLine; i++) {
                                        String line = itemLines[index][i];
                                        int lx = textX;
                                        int ly = ty + lineStep * i;
                                        // Lines beside the icon shift right by its column width;
                                        // the rest are centred when alignFlags bit 1 is set.
                                        if (i < linesShown) {
                                                lx += spriteX;
                                        } else {
                                                int useItemAlign = 0;
                                                if (useItemAlign != 0 && (itemAlign[index] & 1) != 0 || useItemAlign == 0 && (alignFlags & 1) != 0) {
                                                        lx += (w - iFont.stringWidth(line) >> 1) - extra;
                                                }
                                        }
                                        iFont.drawString(g, line, lx, ly, Graphics.TOP | Graphics.LEFT);
                                }
                        }
                }
        }

        /**
         * The option sprite and label are right-aligned in the row. The value selects both the
         * animation and the label; a value past either count leaves that one out.
         */
        private void paintOptionItem(Graphics g, int index, int relX, int relY, int w, int h) {
                // Both columns take the widths measured in layoutItemsInternal, and the sprite is
                // centred in its own column.
                int extra = 4;
                int textW = optionTextWidth[index];
                int spriteW = optionSpriteWidth[index];
                int offset = relX + w - textW - spriteW;
                int state = optionValues[index];
                if (itemSprites2[index] != null && state < itemSprites2[index].getAnimationCount()) {
                        Actor sprite = itemSprites2[index];
                        if (state != sprite.getAnimation()) {
                                sprite.setAnimation(state, -2, true);
                        }
                        sprite.draw(g, offset + sprite.getOffsetX() + (spriteW - sprite.getWidth() >> 1), relY + sprite.getOffsetY() + (h - sprite.getHeight() >> 1));
                }
                if (optionLabels[index] != null) {
                        BitmapFont iFont = getItemFont(index);
                        int lineH = iFont.getLineHeight();
                        String label = state < optionLabels[index].length ? optionLabels[index][state] : null;
                        if (label != null) {
                                iFont.drawString(g, label, offset + spriteW + extra, relY + (h - lineH >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                }
        }

        private void paintSliderBar(Graphics g, int index, int relX, int relY, int w, int h) {
                // Draws count - 1 bars, 6 px wide and 7 px apart, growing in height on a shared
                // baseline that centres the block in the row; bars up to the current value use one
                // colour and the rest use 0. Example: 5 values and an 11 px font: maxVal 4, barH
                // 8, heights 2, 4, 6, 8, and value 2 lights the first two. One value draws
                // nothing, so there is no division by zero.
                int extra = 4;
                int barX = relX + w - optionTextWidth[index] - optionSpriteWidth[index];
                int maxVal = optionCounts[index] - 1;
                int curVal = optionValues[index];
                BitmapFont iFont = getItemFont(index);
                int barH = iFont.getLineHeight() - 3;
                for (int i = 1; i <= maxVal; i++) {
                        int tx = barX + (i - 1) * 7 + extra;
                        int ty = relY + (h + barH >> 1);
                        int barLen = barH * i / maxVal;
                        if (curVal >= i) {
                                g.setColor(13421772);
                        } else {
                                g.setColor(0);
                        }
                        g.fillRect(tx, ty - barLen, 6, barLen);
                }
        }

        private void paintSubMenus(Graphics g, int x, int y) {
        	// Draws the focused child in the inner area, then the arrows centred vertically in the
        	// columns on either side.
        	if (focusIndex != -1) {
        		ItemMenu sub = subMenus[focusIndex];
        		g.setClip(x + contentX, y + innerY, innerWidth, viewportHeight);
        		sub.paintMenu(g, x + contentX, y + innerY);
        	}
        	if (hasSubMenus) {
        		g.setClip(x + contentX - leftArrowW, y + innerY, innerWidth + leftArrowW + rightArrowW, viewportHeight);
        		int leftArrowX = x + contentX - leftArrowW + (leftArrowW >> 1);
        		// With equal arrow widths, this is the centre of the right column.
        		int rightArrowX = x + contentX + innerWidth + rightArrowW - leftArrowW + (leftArrowW >> 1);
        		int midY = y + innerY + (viewportHeight >> 1);
        		int ax = leftArrowX - (leftArrow.getWidth() >> 1);
        		int ay = midY - (leftArrow.getHeight() >> 1);
        		leftArrow.draw(g, (ax + leftArrow.getOffsetX()), (ay + leftArrow.getOffsetY()));
        		ax = rightArrowX - (rightArrow.getWidth() >> 1);
        		ay = midY - (rightArrow.getHeight() >> 1);
        		rightArrow.draw(g, (ax + rightArrow.getOffsetX()), (ay + rightArrow.getOffsetY()));
        	}
        }
        
        private void paintSlots(Graphics g) {
        		// Carousel drawing: stars and title at the top, the side arrows, slotSpritesSet[4]
        		// at the centre, then each slot placed by its index and by the vertical wave of
        		// its angle relative to the chosen slot. During a slide, each slot moves from
        		// where it was before the shift toward its new place.
        		int screenW = Resources.getScreenWidth(), screenH = Resources.getScreenHeight();
        		g.setClip(0, 0, screenW, screenH);
        	if (starSprite != null) {
        		int spriteW = starSprite.getWidth();
        		paintStars(g, (starSprite.getWidth() >> 1) + (screenW -  (spriteW *  5) >> 1), 
        			starSprite.getHeight() + 2 + titleHeight + 0 + 0 + 5 + hintFont.getLineHeight(), spriteW, selectedSlot);
        	}
        	// The slot number is shown 1-based.
        	hintFont.drawString(g, slotTitle + " " + Integer.toString(selectedSlot + 1), screenW >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        	tickerA = screenW / 10;
        	tickerB = screenW - tickerA;
        	tickerY = starSprite.getHeight() + 2;
        	// At either end the matching arrow uses frame 2; a press sets frame 1 and a release
        	// sets frame 0.
        	if (selectedSlot == 23) {
        		slotSpritesSet[6].setFrame(2);
        	}
        	if (selectedSlot == 0) {
        		slotSpritesSet[5].setFrame(2);
        	}
        	if (canSlideLeft()) {
        		slotSpritesSet[5].draw(tickerA, tickerY);
        	}
        	if (canSlideRight()) {
        		slotSpritesSet[6].draw(tickerB, tickerY);
        	}
        	int baseY = slotOffsetY(slotAngles[selectedSlot]);
        	int selX = selectedSlot * slotSpriteWidth;
        	slotSpritesSet[4].draw(g, centerX, centerY);
        	for (int i = 0; i < 24; i++) {
        		// At rest, the chosen slot is left out here and drawn last from its animated copy.
        		if (selectedSlot != i || isScrolling) {
        			int slotX = i * slotSpriteWidth;
        			int yCur = slotOffsetY(slotAngles[i]);
        			int drawX = centerX + (slotX - selX);
        			int drawY = centerY + (yCur - baseY);
        			if (isScrolling) {
        				// Start position: one slot back along scrollDirection2, with the angle
        				// from before the slotSpacing shift; scrollProgress goes to MathUtil.lerp
        				// to place the slot between start and end.
        				int fromX = (i - scrollDirection2) * slotSpriteWidth;
        				int yTarget = slotOffsetY(slotAngles[i] - (scrollDirection2 * slotSpacing));
        				int startX = centerX + (fromX - selX);
        				int startY = centerY + (yTarget - baseY);
        				drawX = MathUtil.lerp(startX, drawX, scrollProgress);
        				drawY = MathUtil.lerp(startY, drawY, scrollProgress);
        			}
        			if (MathUtil.onScreen(drawX, drawY, screenW, screenH)) {
        			}
                                slotSpritesSet[slotTypes[i]].draw(g, drawX, drawY);
        		}
        	}
        	if (!isScrolling) {
                        slotSprites[slotTypes[selectedSlot]].draw(centerX, centerY);
        	}
        }
        
        // Draws five star icons: 20 points per full star, 10 per half star.
        public static void paintStars(Graphics g, int x, int y, int spacing, int slot) {
        	// Only slots whose pattern entry is 1 show stars. Example: 50 points give full, full,
        	// half, empty, empty.
        	if (patternTable[slot % patternLength] != 1) return;
        	int stars = slotScores[slot];
        	if (starSprite != null) {
        		for (int k = 0; k < 5; k++) {
        			if (stars >= 20) {
        				stars -= 20;
                                        starSprite.setFrame(0);
        			} else if (stars >= 10) {
        				stars -= 10;
                                        starSprite.setFrame(1);
        			} else {
                                        starSprite.setFrame(2);
        			}
                                starSprite.draw(g, x + k * spacing, y);
        		}
        	}
        }

        /**
         * Converts the slot's offset into a vertical displacement of up to slotRadius. slotAngles
         * grows by slotSpacing per slot, and the modulo keeps it within one turn.
         */
        private int slotOffsetY(int a) {
        	// Java's % keeps the sign, so a negative angle stays negative before conversion.
        	return FixedTrig.sin((a % 360) * 131072 / 360) * slotRadius >> 15;
        }

        private void slideLeft() {
        	// At slot 0 the selection stays put and startSlide gets 0, which starts no slide but
        	// still updates the soft keys.
        	if (isScrolling) {
        		return;
        	}
        	slotSpritesSet[5].setFrame(1);
        	selectedSlot--;
        	int delta = 0; 
        	if (selectedSlot < 0) {
        		selectedSlot = 0;
        	} else {
        		delta = slotSpacing;
        	}
        	startSlide(delta, true);
        }
        
        private boolean canSlideLeft() {
        	return selectedSlot > 0;
        }
        
        private boolean canSlideRight() {
        	// Right is allowed only to a non-empty neighbour and never past slot 23; the first
        	// test short-circuits before index 24 could be read.
        	if (selectedSlot < 23 && slotTypes[selectedSlot + 1] == 0) return false;
        	if (selectedSlot == 23) return false;
        	return true;
        }
        
        private void slideRight() {
        	// A blocked move returns before the arrow frame or the selection changes.
        	if (isScrolling) {
        		return;
        	}
        	if (!canSlideRight()) {
        		return;
        	}
        	slotSpritesSet[6].setFrame(1);
        	selectedSlot++;
        	int delta = 0; 
        	if (selectedSlot >= 24) {
        		selectedSlot = 23;
        	} else {
        		delta = -slotSpacing;
        	}
        	startSlide(delta, true);
        }
        
        public void startSlide(int offset, boolean updateSoftKeys) {
        	// Adds offset to every slot angle and starts a slide when it is non-zero; a positive
        	// offset gives direction +1. The chosen slot's animation restarts, and with
        	// updateSoftKeys the soft keys are cleared and set again, the one for 0 only when the
        	// slot is non-empty.
        	isScrolling = offset != 0;
        	scrollProgress = 0;
        	scrollDirection2 = offset >= 0 ? 1 : -1;
        	for (int i = 0; i < 24; i++) {
        		slotAngles[i] += offset;
        	}
                slotSprites[slotTypes[selectedSlot]].setTime(0);
        	if (updateSoftKeys) {
                        Resources.clearSoftKeys();
        		Resources.setSoftKey(5, 0);
        		if (slotTypes[selectedSlot] != 0) {
        			Resources.setSoftKey(0, 0);
        		}
        	}
        	slotCount = selectedSlot;
        }
        		
        public static boolean tryUpdateSlot(int slot, int score) {
        	// Only slots with pattern entry 1 keep scores. A score replaces the stored one only
        	// when it is higher, and the return value says whether it did; the byte cast limits
        	// useful scores to 127.
        	if (patternTable[slot % patternLength] != 1) return false;
        		if (score > slotScores[slot]) {
        			slotScores[slot] = (byte)score;
        			return true;
        		}
        			return false;
        	}
        
        private void resetHint() {
        	// Sizes the wheel hint for the focused item's first line in fontC. Example: screen 176
        	// and text 200 px give hintWidth -32, so the hint scrolls with hintX 104, and
        	// paintWheel swings hintOffset between 0 and -36, moving the text centre between 108
        	// and 72.
        	if (this.focusIndex > -1 && this.itemLines != null && this.itemLines.length > 0) {
        		int cx = Resources.getScreenWidth() >> 1;
        		this.hintWidth = Resources.getScreenWidth() - fontC.stringWidth(this.itemLines[this.focusIndex][0]) - 8;
        		this.hintScrolls = this.hintWidth < 0;
        		this.hintX = this.hintScrolls ? cx - (this.hintWidth >> 1) : cx;
        		this.hintSpeed = -1;
        		this.hintOffset = 0;
        		this.hintPause = 0;
        	}
        }
        
        public void refreshLayout(boolean atFront) {
        	// Publishes soft keys for the current focus: the first only when the focused item's
        	// flag is not 1, the second whenever it is set. A holder resets its focused child
        	// instead. The method also restarts the focused marquee timer, sends a style 1 menu to
        	// the top when atFront is true, resets the holder arrows and rebuilds the carousel.
        	Resources.clearSoftKeys();
        	if (style == 3) {
        		if (focusIndex != -1) {
        			subMenus[focusIndex].clearAll();
        		}
        	} else {
        		int type = -1;
        		if (itemTypes != null && focusIndex < itemTypes.length && focusIndex != -1) {
        			type = itemTypes[focusIndex];
        		}
        		int flags = 0;
        		if (itemFlags != null && focusIndex < itemFlags.length && focusIndex != -1) {
        			flags = itemFlags[focusIndex];
        		}
        		if (softKeys[0] != -1 && flags != 1) {
        			Resources.setSoftKey(softKeys[0], 0);
        		}
        		if (softKeys[1] != -1) {
        			Resources.setSoftKey(softKeys[1], 0);
        		}
                        if (style == 1 && atFront) {
        			scrollOffset = 0;
        			scrollResidue = 0;
        		}
                        scrollMark = 0;
        	}
        	if (style == 3 && hasSubMenus) {
                        leftArrow.setAnimation(0, -1, true);
                        rightArrow.setAnimation(0, -1, true);
        	}
        	if (style == 100) {
        		layoutSlots(false);
        	}
        }
        
        /**
         * Draws the focused item's text at the top and the icons on an arc from 45 to 135 degrees,
         * 15 degrees apart. The arc shifts by up to 15 degrees while wheelSlideTime runs to 300.
         */
        private void paintWheel(Graphics g) {
        	// The hint text waits until hintDelay has run out. When it scrolls, reaching either
        	// end flips hintSpeed, pins the offset and takes 80 ms off hintPause, so the next step
        	// waits more than 120 ms.
        	if (focusIndex == -1) {
        		return;
        	}
        	int screenW = Resources.getScreenWidth();
        	int screenH = Resources.getScreenHeight();
        	int cx = screenW >> 1;
        	int ay = screenH + 0 + 0;
        	if (itemLines[focusIndex] != null && hintDelay <= 0) {
        		if (hintScrolls) {
        			g.setClip(4, 0, screenW - 8, screenH);
        			fontC.drawString(g, itemLines[focusIndex][0], hintX + hintOffset + 4, 0, Graphics.TOP | Graphics.HCENTER);
        			if (hintSpeed < 0 && hintOffset < hintWidth - 4) {
        				hintSpeed = -hintSpeed;
        				hintOffset = hintWidth - 4;
        				hintPause -= 80;
        			} else if (hintSpeed > 0 && hintOffset > 0) {
        				hintSpeed = -hintSpeed;
        				hintOffset = 0;
        				hintPause -= 80;
        			}
        		} else {
        			g.setClip(0, 0, screenW, screenH);
        			fontC.drawString(g, itemLines[focusIndex][0], screenW >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        		}
        	}
        	int angle = 45;
        	// Example: wheelSlideTime 0 gives -15, and 300 gives 0, so the arc eases into place
        	// after a move.
        	int slide = ((15 * wheelSlideTime) / 300) - 15;
        	if (reverseHint) {
        		angle -= slide;
        	} else {
        		angle += slide;
        	}
        	// Positions before item 0 still count in the step back, so the arc keeps its place at
        	// the start of the list. At rest the focused item lands fourth, at 45 + 3 * 15 = 90
        	// degrees, and items without sprites take no position.
        	int i = focusIndex;
        	// Step back three visible items so the arc starts before the focused one.
        	for (int counted = 0; counted < 3; ) {
        		if (--i >= 0) {
                        	if (itemSprites[i] != null) {
        				counted++;
        			}
        		} else {
        			counted++;
        		}
        	}
        	for (; angle <= 135; i++) {
        		if (itemSprites != null) {
        			if (i < 0 || i >= itemSprites.length) {
        				angle += 15;
        			} else if (itemSprites[i] != null) {
        				int state;
        				if (itemFlags[i] == 0) {
        					if (showEmptyMarks) {
        						state = 0;
        					} else {
        						state = focusIndex == i ? 1 : 0;
        					}
        				} else {
        					state = 2;
        				}
        				if (state != itemSprites[i].getAnimation()) {
                                                itemSprites[i].setAnimation(state, -2, true);
        				}
        				// Radius is about 15/16 of the screen width, rounded down in two steps.
        				// Example: width 176 gives 44 * 15 / 4 = 165.
        				int radius = (screenW >> 2) * 15 / 4;
        				int rad = (angle * 65536 / 360);
        				int dx = (FixedTrig.cos(rad) * radius) >> 15;
        				int dy = ((FixedTrig.sin(rad) * radius) >> 15) - radius;
        				if (!isHiddenByPattern(i)) {
                                                itemSprites[i].draw(g, cx - dx, ay - dy);
        				}
        				angle += 15;
        			}
        		}
        	}
        	softkeyBar.paintOverlay(g, 0, 0);
        }
        
        public void layoutSlots(boolean atFront) {
        	// atFront also sets the constants: spacing of 15 degrees, a radius of one fifth of the
        	// screen height, and the slot title from Resources. Angles restart at i * slotSpacing,
        	// slotCount counts non-empty slots, and the selection is clamped below it. The final
        	// startSlide turns the chosen slot's angle to 0. Example: slot 3 shifts every angle by
        	// -45, and a non-zero shift also starts a slide.
        	if (atFront) {
        		slotSpriteWidth = slotSprites[0].getWidth();
        		slotSpacing = 15;
        		slotRadius = 2 * Resources.getScreenHeight() / 10;
        		slotTitle = Resources.getString(167);
        	}
        	slotCount = 0;
        	for (int i = 0; i < 24; i++) {
        		slotAngles[i] = i * slotSpacing;
        		if (slotTypes[i] != 0) {
        			slotCount++;
        		}
        	}
        	selectedSlot = selectedSlot < slotCount - 1 ? selectedSlot : slotCount - 1;
        	startSlide(-(selectedSlot * slotSpacing), !atFront);
        }
        
        public static void loadAll() {
        	// initSprites must run first, because initSlot reads patternTable. Afterwards
        	// selectedSlot is the highest slot that this call filled, or unchanged if all slots
        	// were already filled.
        	wheelReady = true;
        	for (int i = 0; i < 24; i++) {
        		initSlot(i);
        	}
        }
        
        public static void initSprites(Actor[] sprites, Actor star) {
        	// sprites needs at least seven entries: 0 to 3 for the slot types, 4 for the centre
        	// sprite, and 5 and 6 for the left and right arrows. slotSprites holds copy() results
        	// of the four type sprites, which getRow updates and startSlide restarts.
        	starSprite = star;
        	slotSpritesSet = sprites;
        	{
        		slotSprites = new Actor[4]; 
        		slotSprites[0] = slotSpritesSet[0].copy();
        		slotSprites[1] = slotSpritesSet[1].copy();
        		slotSprites[2] = slotSpritesSet[2].copy();
        		slotSprites[3] = slotSpritesSet[3].copy();
        		patternTable = new byte[8];
        		for (int i = 0; i < patternTable.length; i++) {
        			patternTable[i] = slotPatternA[i];
        		}
                        System.out.println(24);
                        System.out.println(patternTable.length);
        		patternLength = patternTable.length;
        	} 
        }
        
        public static void initSlot(int level) {
        	// Fills an empty slot from the pattern and selects it; filled slots and levels of 24
        	// or more are left alone.
        	if (level < 24) {
        		if (slotTypes[level] != 0) {
                        return;
                        }
        		slotTypes[level] = patternTable[level % patternLength];
        		selectedSlot = level;
        	}
        }
        
        public static void setAnimSlot(int count) {
        	slotCount = count;
        }
        
        public static int getAnimSlot() {
        	return selectedSlot;
        }
        
        public static void setCurrentSlot(int slot) {
        	selectedSlot = slot;
        }
        
        public void setItemPattern(int i, int[] p) {
        	// Allocated for all items on first use. A pattern's entries must sum to more than 0,
        	// since the sum is the modulus in isHiddenByPattern.
        	if (itemPatterns == null) {
        		itemPatterns = new int[itemCount][];
        	}
        	itemPatterns[i] = p;
        }
        
        // Pattern entries alternate visible/hidden durations; odd entries hide the item.
        private boolean isHiddenByPattern(int i) {
        	// Example: pattern {300, 200} gives a 500 ms cycle. animTime 1234 has phase 234,
        	// inside the first entry, so the item shows; animTime 1400 has phase 400, inside the
        	// second, so it hides.
        	if (itemPatterns == null) {
        		return false;
        	}
        	int[] pattern = itemPatterns[i];
        	if (pattern == null) {
        		return false;
        	}
        	int total = 0;
        	for (int k = 0; k < pattern.length; k++) {
        		total += pattern[k];
        	}
        	int phase = animTime % total;
        	int acc = 0;
        	for (int k = 0; k < pattern.length; k++) {
        		acc += pattern[k];
        		if (phase < acc) {
        			return (k & 1) == 1;
        		}
        	}
        	return false;
        }
        
        public void release() {
        	// Releases every item's sprites and child menus, each of which releases its own items
        	// in turn, then the title sprite.
        	if (itemTypes != null) {
        		for (int i = 0; i < itemCount; i++) {
        			removeItem(i);
        		}
        	}
        	if (titleSprite != null) {
        		titleSprite.release();
        	}
        }
        
        public static void setScrollSprites(Actor left, Actor right) {
        	// Arrow column widths are the widest animation plus 2 px and are shared by all
        	// holders; they must be set before a holder with two or more children lays out or
        	// paints.
        	leftArrowW = (rightArrowW = 0);
                {
                        for (int i = 0; i < left.getAnimationCount(); i++) {
                                left.setAnimation(i, -1, true);
                                leftArrowW = Math.max(leftArrowW, left.getWidth() + 2);
                        }
                        for (int i = 0; i < right.getAnimationCount(); i++) {
                                right.setAnimation(i, -1, true);
                                rightArrowW = Math.max(rightArrowW, right.getWidth() + 2);
                        }
                }
                leftArrow = left;
                rightArrow = right;
        }
        
        public int getPreferredHeight(int maxWidth, int maxHeight) {
        	// Runs a preliminary layout within the bounds, then returns the height actually
        	// needed. A holder adds its title to the tallest child. Other layouts drop the unused
        	// part of the viewport: style 1 rounds content up to whole lines and style 0 rounds
        	// down to whole rows. Example: height 200, viewport 150, content 90, rowHeight 20:
        	// usedH 80, result 130.
        	layoutInternal(maxWidth, maxHeight, true);
        	int result;
        	if (style == 3) {
        		if (hasBorder) {
        			maxWidth -= 8;
        			maxHeight -= 8;
        		}
        		int shared = (hasSubMenus ? (leftArrowW + rightArrowW) : 0) + (borderWidth << 1);
        		int titleSum = titleHeight;
        		int best = 0;
        		for (int i = 0; i < itemCount; i++) {
        			ItemMenu sub = subMenus[i];
        			if (sub != null) {
        				best = Math.max(best, sub.getPreferredHeight(maxWidth - shared, maxHeight - titleSum));
        			}
        		}
        		result = best + titleSum;
        	} else {
        		int usedH = Math.min(viewportHeight, contentHeight);
        		if (style == 1) {
        			boolean hasLines = false;
        			for (int i = itemCount; --i >= 0;) {
        				hasLines = hasLines || itemLines[i] != null;
        			}
        			// Example: content of 90 with 12 px lines rounds 84 up to 96.
        			if (hasLines) {
        				int lineH = itemFontHeight + 1;
        				int viewH = usedH / lineH * lineH;
        				if (viewH < usedH) {
        					viewH += lineH;
        				}
        				usedH = viewH;
        			}
        		} else if (style == 0) {
        			int rh = rowHeight;
        			usedH = usedH / rh * rh; 
        		}
        		result = height - (viewportHeight - usedH);
        	}
        	if (hasBorder) {
        		result += 8;
        	}
                return result;
        }
        
        private boolean isFocusable(int index) {
        	// Only types 0, 4, 5 and 7 take focus; focus moves skip -1 and every other type.
        	return itemTypes[index] == 0
        		|| itemTypes[index] == 4
        		|| itemTypes[index] == 5
        		|| itemTypes[index] == 7;
        }

        private static String[] wrapTextCore(String text, int maxWidth, int indent, int indentLines) {
        	// Greedy wrap in wrapFont. Paragraphs split at the two-character sequence of a
        	// backslash and n, which is left out of the output. The first indentLines lines lose
        	// indent pixels for an icon, and the font's shadow offset comes off the width. A line
        	// breaks at its last space, which is dropped; with no space it breaks after the last
        	// '.' or '/', and otherwise mid-word. Empty text gives one empty line.
        	char[] breakChars = { '.', '/' };
        	int limit = maxWidth - wrapFont.getShadowOffset();
        	int start = 0;
        	int end = 0;
        	int length = text.length();
        	Vector vector = new Vector();
        	int lineCount = 0;
        	if (text.length() == 0) {
        		vector.addElement(text);
        	}
        	while (end < length) {
        		// Line breaks are stored as a literal backslash followed by 'n'.
        		end = text.indexOf("\\n", start);
        		if (end == -1) {
        			end = length;
        		}
        		boolean paragraphDone = false;
        		while (!paragraphDone) {
        			int pos = start;
        			int lineW = 0;
        			int lastSpace = -1;
        			int avail = limit;
        			if (lineCount < indentLines) {
        				avail -= indent;
        			}
        			// Stops one character past the limit; the checks below back off from it.
        			while (lineW <= avail && pos < end) {
        				char c = text.charAt(pos);
        				lineW += wrapFont.charWidth(c);
        				pos++;
        				if (c == ' ') {
        					lastSpace = pos;
        				}
        			}
        			// The rest of the paragraph fits, so this is its last line.
        			if ((pos == end) && (lineW <= avail)) {
        				paragraphDone = true;
        			} else if (lastSpace != -1) {
        				// Ends the line at the space, which the step below skips.
        				pos = lastSpace - 1;
        			} else {
        				// Drops the character that overflowed, then looks back for a '.' or '/' to
        				// break after.
        				pos--;
        				boolean found = false;
        				for (int k = pos; (k > start) && !found; k--) {
        					char c = text.charAt(k);
        					for (int b = breakChars.length; (--b >= 0) && !found; ) {
        						if (c == breakChars[b]) {
        							pos = k + 1;
        							found = true;
        						}
        					}
        				}
        			}
        			vector.addElement(text.substring(start, pos));
        			lineCount++;
        			// Skips the two-character break marker.
        			if (paragraphDone && (pos < length)) {
        				pos += 2;
        			} else if (lastSpace != -1) {
        				pos++;
        			}
        			start = pos;
        		}
        	}
        	String[] result = new String[vector.size()];
        	for (int i = 0; i < result.length; i++) {
        		result[i] = ((String)vector.elementAt(i));
        	}
        	// Cleared, so each caller has to set the font again.
        	wrapFont = null;
        	return result;
        }
        
        private int findNextFocusable(int i) {
        	// Cyclic search starting at i + 1 that checks itemCount positions, ending with i
        	// itself; it returns -1 when none is focusable. Example: 5 items and i 4 check 0, 1,
        	// 2, 3, 4, and i -1 starts at 0.
        	if (itemCount == 0) {
        		return -1;
        	}
        	for (int j = itemCount;;) {
        		i = (i + 1) % itemCount;
        		if (j-- <= 0) {
        			break;
        		}
        		if (isFocusable(i)) {
        			return i;
        		}
        	}
        	return -1;
        }
        
        private int findPrevFocusable(int i) {
        	// Cyclic search backward, with -1 treated as 0 so the search starts from the last
        	// item. Example: 5 items and i 0 check 4, 3, 2, 1, 0.
        	if (itemCount == 0) {
        		return -1;
        	}
        	if (i == -1) {
        		i = 0;
        	}
        	for (int j = itemCount;;) {
        		i = (i + itemCount - 1) % itemCount;
        		if (j-- <= 0) {
        			break;
        		}
        		if (isFocusable(i)) {
        			return i;
        		}
                }
                return -1;
        }
}
