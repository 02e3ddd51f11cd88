/*
 * Stand-in for Minecraft: looks registry entries up by key (the entry itself, without holders).
 */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface HolderLookup<T> {
    Optional<T> get(ResourceKey<T> key);
}
