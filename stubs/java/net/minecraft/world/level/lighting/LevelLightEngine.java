/*
 * Stand-in for Minecraft: a level's light; the stand-in world is fully lit, so it holds nothing.
 */
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
