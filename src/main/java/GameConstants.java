/**
 * Game constants and lookup tables.
 */
public class GameConstants {

	/**
	 * The one non-final flag at the top; it starts false and nothing in this class sets it.
	 */
	public static boolean enabled = false;
	/**
	 * Three rows of four, with rows 0 and 2 equal. tableRefs holds this same array four times, so
	 * a write to an element here shows through every tableRefs entry. As with each final array in
	 * this class, final fixes only the reference, and elements stay writable.
	 */
	public static final int[][] slotCodes = { { 65977, 65977, 65977, 65977 },
											  { 65976, 65976, 65976, 65976 },
											  { 65977, 65977, 65977, 65977 } };
	/**
	 * Four two-entry rows, each entry 1 or 2; rows 0 and 1 are equal.
	 */
	public static final int[][] slotSizes = { { 1, 2 }, { 1, 2 }, { 1, 1 }, { 2, 1 } };
	/**
	 * menuIndices, menuValues, ordinals and offsets are parallel, nine entries each, so an index
	 * taken in one must be used for all four.
	 */
	public static final int[] menuIndices = { 10, 11, 12, 13, 14, 15, 16, 18, 19 };
	public static final int[] menuValues = { 15, 0, 7, 12, 15, 12, 5, 15, 15 };
	/**
	 * Each entry is the menuIndices entry at the same position minus 10, e.g. 18 gives 8, so the
	 * two must be kept in step.
	 */
	public static final int[] ordinals = { 0, 1, 2, 3, 4, 5, 6, 8, 9 };
	public static final int[] offsets = { 12, 12, 0, 14, 18, 0, 0, 7, 18 };
	/**
	 * Fifty-five values in strictly ascending order; the second value of each kind 1 or kind 2 row
	 * in rules is taken from this list.
	 */
	public static final int[] stringIds = { 1900566, 1900572, 1900578, 1900584,
											1900591, 1900597, 1900608, 1900615,
											1900622, 1900631, 1900642, 1900651,
											1900659, 1900667, 1900674, 1900682,
											1900692, 1900699, 1900703, 1900709,
											1900714, 1900720, 1900726, 1900734,
											1900741, 1900747, 1900749, 1900752,
											1900756, 1900764, 1900777, 1900782,
											1900791, 1900800, 1900805, 1900812,
											1900817, 1900821, 1900825, 1900828,
											1900831, 1900838, 1900846, 1900853,
											1900861, 1900870, 1900877, 1900884,
											1900888, 1900892, 1900895, 1900898,
											1900904, 1900909, 1900915 };
	/**
	 * levelMapIds and unlockPercents are parallel, five entries each, the percentage falling by 10
	 * per step from 40 to 0.
	 */
	public static final int[] levelMapIds = { 1900918, 1900920, 1900922, 1900924, 1900926 };
	public static final int[] unlockPercents = { 40, 30, 20, 10, 0 };
	/**
	 * Sixty jagged rows keyed by their first value: kind 1 rows hold a stringIds value, a 0 or 1
	 * flag, then a rising list of small ints; kind 2 rows hold only a stringIds value and sit at
	 * rows 10, 20, 30, 40, 50 and 59 counting from 1; the last row, {3, 10}, is the only kind 3
	 * row, so readers must check each row's length.
	 */
	public static final int[][] rules = { { 1, 1900572, 0, 2, 3, 4 },
										  { 1, 1900566, 0, 1, 4 },
										  { 1, 1900584, 0, 1, 2, 3 },
										  { 1, 1900591, 0, 1, 2 },
										  { 1, 1900734, 0, 1, 3, 4 },
										  { 1, 1900597, 0, 2, 3, 4, 5, 7, 8 },
										  { 1, 1900782, 0, 2, 3, 6 },
										  { 1, 1900756, 0, 3, 4, 5 },
										  { 1, 1900692, 1, 4, 5 },
										  { 2, 1900812 },
										  { 1, 1900578, 0, 2, 3 },
										  { 1, 1900591, 0, 1, 2, 3, 4 },
										  { 1, 1900566, 0, 2, 3, 4 },
										  { 1, 1900572, 0, 1, 2, 3, 4 },
										  { 1, 1900692, 0, 2, 5 },
										  { 1, 1900741, 0, 1, 2 },
										  { 1, 1900756, 0, 4, 5, 6 },
										  { 1, 1900584, 0, 1, 2, 3, 4, 5 },
										  { 1, 1900682, 0, 2, 3, 4, 5, 6 },
										  { 2, 1900805 },
										  { 1, 1900597, 0, 2, 3, 4, 5, 6, 7, 8, 9 },
										  { 1, 1900692, 0, 2, 3 },
										  { 1, 1900756, 1, 2, 4, 5, 6 },
										  { 1, 1900566, 0, 1, 2, 3, 4 },
										  { 1, 1900741, 0, 1, 3, 4 },
										  { 1, 1900578, 0, 1, 2, 3 },
										  { 1, 1900782, 0, 2, 3, 6, 7 },
										  { 1, 1900734, 0, 1, 2, 3, 4, 5 },
										  { 1, 1900631, 0, 1, 4, 5, 6, 7, 8 },
										  { 2, 1900726 },
										  { 1, 1900838, 0, 3, 4, 5, 6 },
										  { 1, 1900846, 0, 1, 3, 4 },
										  { 1, 1900692, 1, 2, 3, 4 },
										  { 1, 1900642, 0, 1, 3, 5, 7 },
										  { 1, 1900578, 0, 1, 2, 3, 4 },
										  { 1, 1900741, 0, 1, 2, 3, 4 },
										  { 1, 1900756, 1, 2, 3, 4, 5, 6 },
										  { 1, 1900764, 1, 4, 7, 8, 9 },
										  { 1, 1900782, 0, 2, 3, 4, 5, 7 },
										  { 2, 1900831 },
										  { 1, 1900764, 0, 2, 3, 5, 6, 8, 10, 11 },
										  { 1, 1900631, 0, 2, 4, 6, 7, 9 },
										  { 1, 1900838, 0, 1, 2, 3, 4, 5, 6 },
										  { 1, 1900853, 0, 2, 3, 5 },
										  { 1, 1900870, 0, 2, 3 },
										  { 1, 1900597, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
										  { 1, 1900877, 0, 1, 3, 4 },
										  { 1, 1900682, 1, 2, 4, 5, 7, 8 },
										  { 1, 1900861, 0, 1, 2, 3, 4, 5, 6, 7 },
										  { 2, 1900720 },
										  { 1, 1900853, 0, 1, 2, 4, 6 },
										  { 1, 1900870, 0, 1, 2, 3, 4, 5 },
										  { 1, 1900682, 0, 2, 3, 4, 5, 6, 7, 8 },
										  { 1, 1900631, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
										  { 1, 1900642, 0, 1, 2, 3, 4, 5, 6, 7 },
										  { 1, 1900846, 0, 1, 2, 3, 4, 5 },
										  { 1, 1900877, 0, 1, 2, 3, 4, 5 },
										  { 1, 1900853, 0, 1, 2, 3, 4, 5, 6 },
										  { 2, 1900898 },
										  { 3, 10 } };
	/**
	 * Four consecutive values, 158 to 161, directly after the 148 to 157 run in keyIndices.
	 */
	public static final int[] sizes = { 158, 159, 160, 161 };
	/**
	 * Eleven entries: -1 at index 0, then 148 to 157, so any index i from 1 to 10 maps to 147 + i,
	 * e.g. 3 gives 150.
	 */
	public static final int[] keyIndices = { -1, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
	/**
	 * Seventeen entries in no sorted order, so no entry can be derived from its neighbours.
	 */
	public static final int[] delays = { 144, 143, 142, 141, 140, 139, 138, 137, 132, 133, 134, 135, 145, 143, 142, 141, 139 };
	/**
	 * Sixteen 3-by-4 grids with the shape of slotCodes, every cell -1 except two in blankGrid3;
	 * each is a separate array, so writing to one leaves the others untouched.
	 */
	public static final int[][] blankGrid1 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid2 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	/**
	 * The only grid with set cells: row 0 column 2 and row 2 column 1.
	 */
	public static final int[][] blankGrid3 = { { -1, -1, 65705, -1 }, { -1, -1, -1, -1 }, { -1, 65706, -1, -1 } };
	public static final int[][] blankGrid4 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid5 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid6 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid7 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid8 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid9 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid10 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid11 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid12 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid13 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid14 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid15 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	public static final int[][] blankGrid16 = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	/**
	 * Three rows of four, the same shape as slotCodes.
	 */
	public static final int[][] paletteA = { { 65714, 65634, 65765, 65722 },
											 { 65778, 65730, 65682, 65678 },
											 { 65618, 65645, 65602, 65651 } };
	/**
	 * Jagged, with rows of two, two and four entries, so indexing must check each row's length.
	 */
	public static final int[][] paletteB = { { 65662, 65631 },
											 { 65731, 65668 },
											 { 65657, 65672, 65624, 65691 } };
	public static final int[] paletteC = { 65780, 65743, 65679 };
	/**
	 * Five groups of 4-int rows holding seven, three, two, one and one rows; the first row of
	 * groups 0 to 2 is identical, and the last row of group 0 equals the last row of group 2.
	 */
	public static final int[][][] spriteRects = { { { 4393218, 10950403, 6294786, 10950403 }, { 7616768, 13926144, 245257472, 13991936 }, { 7234816, 13878016, 9997056, 13943552 }, { 2243072, 5674496, 3299072, 5740544 }, { 18257, 43966, 26742, 44479 }, { 76864, 226471, 148319, 226728 }, { 5644170, 10714818, 4132459, 10453689 } }, { { 4393218, 10950403, 6294786, 10950403 }, { 2243072, 5674496, 3299072, 5740544 }, { 1310779, 3211474, 1900699, 2293937 } }, { { 4393218, 10950403, 6294786, 10950403 }, { 5644170, 10714818, 4132459, 10453689 } }, { { 986895, 2763306, 1513239, 2829099 } }, { { 6273741, 1662582, 6339022, 1530739 } } };
	/**
	 * Rows 0 to 2 equal spriteRects[0][0] and row 3 equals spriteRects[3][0], as copied values
	 * rather than shared arrays, so edits to one table do not reach the other.
	 */
	public static final int[][] frameRects = { { 4393218, 10950403, 6294786, 10950403 },
											   { 4393218, 10950403, 6294786, 10950403 },
											   { 4393218, 10950403, 6294786, 10950403 },
											   { 986895, 2763306, 1513239, 2829099 } };
	// [index][r, g, b] triplets
	public static final int[][] rgbLevels = { { 129, 94, 72 },
											  { 84, 52, 28 },
											  { 71, 42, 18 },
											  { 129, 94, 72 } };
	// rgbLevels packed as 0xRRGGBB
	public static final int[] rgbPacked = { 65536 * rgbLevels[0][0] + 256 * rgbLevels[0][1] + rgbLevels[0][2],
											65536 * rgbLevels[1][0] + 256 * rgbLevels[1][1] + rgbLevels[1][2],
											65536 * rgbLevels[2][0] + 256 * rgbLevels[2][1] + rgbLevels[2][2],
											65536 * rgbLevels[3][0] + 256 * rgbLevels[3][1] + rgbLevels[3][2] };
	/**
	 * Twenty-four two-int rows built from five distinct pairs; rows 16 to 23 repeat rows 0 to 7,
	 * and the rows at indices 7, 15 and 23 are all {457098, 11006}.
	 */
	public static final int[][] pairTable = { { 257275, 165880 },
											  { 11740663, 167159 },
											  { 56296, 78716 },
											  { 15201536, 178935 },
											  { 11740663, 167159 },
											  { 257275, 165880 },
											  { 56296, 78716 },
											  { 457098, 11006 },
											  { 257275, 165880 },
											  { 56296, 78716 },
											  { 11740663, 167159 },
											  { 15201536, 178935 },
											  { 56296, 78716 },
											  { 11740663, 167159 },
											  { 257275, 165880 },
											  { 457098, 11006 },
											  { 257275, 165880 },
											  { 11740663, 167159 },
											  { 56296, 78716 },
											  { 15201536, 178935 },
											  { 11740663, 167159 },
											  { 257275, 165880 },
											  { 56296, 78716 },
											  { 457098, 11006 } };
	/**
	 * Two r, g, b triplets that pairs below holds in packed form, e.g. {11, 0, 27} gives 11*65536
	 * + 0*256 + 27 = 720923, so an edit here must be mirrored there by hand.
	 */
	public static final int[][] rangeTable = { { 11, 0, 27 }, { 150, 4, 171 } };
	// rangeTable rows packed as 0xRRGGBB
	public static final int[] pairs = { 720923, 9831595 };
	public static final int[][] colorRows = { { 15794425, 3997764, 8519819, 3997765 },
											  { 12582400, 1731329, 5807872, 1205762 },
											  { 14156290, 0, 6881537, 197122 } };
	// four references to slotCodes
	public static final int[][][] tableRefs = { slotCodes, slotCodes, slotCodes, slotCodes };
	/**
	 * Declared final and set to null, so it stays null for the life of the program.
	 */
	public static final int[][][][][] unusedTable = null;
	/**
	 * idleMs, pauseMs and tickMs are not final, so other code may change them at run time; read as
	 * milliseconds they are 60, 60 and 30 seconds.
	 */
	public static int idleMs = 60000;
	public static int pauseMs = 60000;
	public static int tickMs = 30000;
	/**
	 * Multiplication binds tighter than the shift, so this is (30 * scale) >> 12: with a scale of
	 * 4096, 1.0 in 12-bit fixed point, it gives 30. Each scoreStep is computed once when
	 * GameConstants is first initialized, so later scale changes do not reach it.
	 */
	public static int scoreStepA = 30 * MathUtil.getScale() >> 12;
	public static int scoreStepB = 50 * MathUtil.getScale() >> 12;
	public static int scoreStepC = 5 * MathUtil.getScale() >> 12;
	/**
	 * Twenty-four values, the same count as the rows of pairTable.
	 */
	public static final int[] codeTable = { 15, 15, 16, 16, 21, 22, 23, 23, 15, 18, 18, 17, 17, 9, 19, 19, 10, 20, 20, 20, 20, 12, 10, 9 };
	public static int scoreStepD = 5 * MathUtil.getScale() >> 12;
	public static int scoreStepE = 7 * MathUtil.getScale() >> 12;
	public static int scoreStepF = 70 * MathUtil.getScale() >> 12;
	public static int scoreStepG = 100 * MathUtil.getScale() >> 12;
	/**
	 * 1000 * scale overflows int before the shift once the scale exceeds 2147483.
	 */
	public static int scoreStepH = 1000 * MathUtil.getScale() >> 12;
	/**
	 * Not final, like the timers above.
	 */
	public static int maxRetries = 120;
	/**
	 * Five values in ascending order, 10000 up to 300000.
	 */
	public static final int[] thresholds = { 10000, 50000, 100000, 175000, 300000 };

}
