/*
 * Tests the arrival window: 0.002 and the deadline are inclusive, another level or a non-finite
 * position never matches.
 */
package studio.bm.minigames;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArrivalMatchTest {

    private static final Object LEVEL = new Object();

    private static boolean at(double x, double y, double z) {
        // Same level, both times 100 and the target at the origin, so only the position varies.
        return ArrivalMatch.matches(LEVEL, LEVEL, 100, 100, 0, 0, 0, x, y, z);
    }

    @Test
    void windowIsInclusiveOnDistanceAndDeadlineOnly() {
        // Each axis may be off by exactly 0.002 either way and still match; 0.0021 on any one axis
        // fails.
        assertTrue(at(0.002, -0.002, 0.002));
        assertFalse(at(0.0021, 0, 0));
        assertFalse(at(0, -0.0021, 0));
        assertFalse(at(0, 0, 0.0021));
        // Only the times differ, 100 against 101, and that alone refuses the match.
        assertFalse(ArrivalMatch.matches(LEVEL, LEVEL, 100, 101, 0, 0, 0, 0, 0, 0));
        assertFalse(ArrivalMatch.matches(LEVEL, new Object(), 100, 100, 0, 0, 0, 0, 0, 0));
        // A non-finite value on any one axis fails even when the others are exact.
        assertFalse(at(Double.NaN, 0, 0));
        assertFalse(at(0, Double.POSITIVE_INFINITY, 0));
        assertFalse(at(0, 0, Double.NEGATIVE_INFINITY));
    }
}
