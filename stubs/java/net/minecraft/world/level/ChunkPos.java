/*
 * Stand-in for Minecraft: a chunk's column coordinates, and their packing into one long.
 */
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }
}
