/*
 * Decides whether an observed position matches a pending arrival; levels are compared by reference
 * and the deadline is inclusive.
 */
package studio.bm.minigames;

/** A position packet belongs to a pending arrival if it is in the same level, not expired, and within 0.002 of the target. */
public final class ArrivalMatch {
    private ArrivalMatch() {}

    public static boolean matches(Object pendingLevel, Object actualLevel, int expires, int now,
            double targetX, double targetY, double targetZ, double actualX, double actualY, double actualZ) {
        // A non-finite position never matches; with a target of 10.0, 10.0015 matches and 10.003
        // does not.
        return pendingLevel == actualLevel && now <= expires
                && Double.isFinite(actualX) && Double.isFinite(actualY) && Double.isFinite(actualZ)
                && Math.abs(actualX - targetX) <= 0.002
                && Math.abs(actualY - targetY) <= 0.002
                && Math.abs(actualZ - targetZ) <= 0.002;
    }
}
