/*
 * Stand-in for Minecraft: the kinds of height map a level can be asked about.
 */
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
