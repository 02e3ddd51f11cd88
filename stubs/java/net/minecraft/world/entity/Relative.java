/*
 * Stand-in for Minecraft: which teleport coordinates are relative; the mod's teleports are all
 * absolute, so there are none here.
 */
package net.minecraft.world.entity;

public enum Relative {
}
