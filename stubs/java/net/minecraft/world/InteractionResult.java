/*
 * Stand-in for Minecraft: the outcome of an interaction.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
