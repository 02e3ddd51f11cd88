/*
 * Stand-in for Minecraft: an item type.
 */
package net.minecraft.world.item;

public class Item {
}
