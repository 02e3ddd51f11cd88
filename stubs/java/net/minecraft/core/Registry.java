/*
 * Stand-in for Minecraft: a registry; only its type is used, to type registry keys.
 */
package net.minecraft.core;

public interface Registry<T> {
}
