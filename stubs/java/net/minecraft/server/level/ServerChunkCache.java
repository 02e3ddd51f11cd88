/*
 * Stand-in for Minecraft: a level's chunk loading around players, and its light engine.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    /** Chunks loaded around a player on each side, as a dedicated server's default view distance. */
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** A player is now here: the chunks in view around them load (and stay loaded). */
    public void move(ServerPlayer player) {
        int cx = player.blockPosition().getX() >> 4;
        int cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) level.getChunk(x, z);
        }
    }
}
