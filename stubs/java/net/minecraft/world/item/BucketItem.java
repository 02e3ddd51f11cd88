/*
 * Stand-in for Minecraft: a bucket, empty or holding water or lava.
 */
package net.minecraft.world.item;

public class BucketItem extends Item {
}
