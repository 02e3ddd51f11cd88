/*
 * Stand-in for Minecraft: a block's extra data; the stand-in world keeps none.
 */
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
