/*
 * Checks two helpers: the last element that a stepped progression reaches, and the default
 * PlatformImpl's suppressed-exception hook.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import platform.DefaultPlatformImpl;
import platform.PlatformImpl;

public class UtilTest {
    @Test
    public void progressionLastElementStopsOnTheLastStepAndRefusesAZeroStep() {
        // Traced: 1, 3, 5, 7, 9, and the next step, 11, passes 10, so the result is 9.
        assertEquals(9, ProgressionUtilKt.progressionLastElement(1, 10, 2));
        // With a negative step the walk goes down: 3, 0, -3, -6, -9.
        assertEquals(-9, ProgressionUtilKt.progressionLastElement(3, -10, -3));
        // The start is already past the end, so nothing is walked and the end, 4, comes back.
        assertEquals(4, ProgressionUtilKt.progressionLastElement(5, 4, 1));
        assertThrows(IllegalArgumentException.class, () -> ProgressionUtilKt.progressionLastElement(1, 10, 0));
    }

    @Test
    public void defaultImplAttachesASuppressedException() {
        // createDefaultImpl is not declared in DefaultPlatformImpl, so it is inherited from
        // ThrowableUtils.
        PlatformImpl impl = new DefaultPlatformImpl().createDefaultImpl();
        Exception cause = new Exception("cause");
        Exception suppressed = new IllegalStateException("suppressed");
        impl.addSuppressed(cause, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, cause.getSuppressed());
    }
}
