/*
 * Stand-in for Minecraft: the registries a level can look into; here only blocks, where every
 * well-formed id names a block.
 */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class RegistryAccess {
    private static final HolderLookup<Block> BLOCKS = key -> Optional.of(Blocks.byId(key.identifier()));

    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        if (!key.equals(Registries.BLOCK)) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (HolderLookup<T>) (Object) BLOCKS;
    }
}
