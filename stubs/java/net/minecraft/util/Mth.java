/*
 * Stand-in for Minecraft: maths helpers.
 */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** The same angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }
}
