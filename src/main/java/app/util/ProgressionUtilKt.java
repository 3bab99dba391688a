/*
 * Computes the last value an int progression with a nonzero step actually reaches, using a modulo
 * whose result is never negative so that negative differences stay in range.
 */
package app.util;

public abstract class ProgressionUtilKt {
    public static final int differenceModulo(int value, int other, int modulus) {
        return mod(mod(value, modulus) - mod(other, modulus), modulus);
    }

    public static final int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            // Example: start 1, end 9, step 3 gives differenceModulo(9, 1, 3) = mod(0 - 1, 3) = 2,
            // so the result is 9 - 2 = 7; a start at or past end returns end.
            return start >= end ? end : end - differenceModulo(end, start, step);
        }
        if (step < 0) {
            return start <= end ? end : end + differenceModulo(start, end, -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }

    public static final int mod(int value, int modulus) {
        int remainder = value % modulus;
        return remainder >= 0 ? remainder : remainder + modulus;
    }
}
