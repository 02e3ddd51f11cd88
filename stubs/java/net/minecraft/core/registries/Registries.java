/*
 * Stand-in for Minecraft: the keys of the registries the mod names.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Only two keys here; Minecraft's Registries names every built-in registry.
 */
public final class Registries {
    private static final Identifier ROOT = Identifier.parse("root");
    public static final ResourceKey<Registry<Block>> BLOCK = new ResourceKey<>(ROOT, Identifier.parse("block"));
    public static final ResourceKey<Registry<Level>> DIMENSION = new ResourceKey<>(ROOT, Identifier.parse("dimension"));

    private Registries() {}
}
