/*
 * Stand-in for Minecraft: a player's abilities; the travel check reads flying.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
