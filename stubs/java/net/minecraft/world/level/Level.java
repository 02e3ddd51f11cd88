/*
 * Stand-in for Minecraft: a world of one dimension, on the server or on the client.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    private static final RegistryAccess REGISTRIES = new RegistryAccess();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return REGISTRIES;
    }

    /** Inside 30,000,000 on X and Z and 20,000,000 on Y. */
    public static boolean isInSpawnableBounds(BlockPos pos) {
        return pos.getX() >= -30_000_000 && pos.getX() < 30_000_000
                && pos.getZ() >= -30_000_000 && pos.getZ() < 30_000_000
                && pos.getY() >= -20_000_000 && pos.getY() < 20_000_000;
    }
}
