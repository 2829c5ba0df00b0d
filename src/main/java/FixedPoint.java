/**
 * Converts between int and 12-bit fixed point, where 4096 stands for 1.0, and multiplies or
 * divides such values through a long so the product or shifted dividend does not overflow before
 * narrowing; the int conversions shift, which floors negative values.
 */
public final class FixedPoint {

	/**
	 * 12-bit fixed point arithmetic
	 */

	public static final int fixedDivide(final int a, final int b) {

		return (int) (((long) a << 12) / b);
	}

	public static final int fixedMultiply(final int a, final int b) {

		return (int) (((long) a * b) >> 12);
	}

	public static final int fixedToInt(final int fixed) {

		return fixed >> 12;
	}

	public static final int fixedRatio(final int n, final int d) {

		return fixedDivide(intToFixed(n), intToFixed(d));
	}

	public static final int intToFixed(final int a) {

		return a << 12;
	}

	// signed bitshift
	public static int fixedToIntShift(final int num) {

		return num >> 12;
	}
}
