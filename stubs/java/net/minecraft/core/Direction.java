/*
 * Stand-in for Minecraft: a block face; the mod only asks about the top one.
 */
package net.minecraft.core;

public enum Direction {
    UP
}
