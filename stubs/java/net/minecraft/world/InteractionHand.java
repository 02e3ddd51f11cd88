/*
 * Stand-in for Minecraft: the hand used; the stand-in players use the main hand.
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
