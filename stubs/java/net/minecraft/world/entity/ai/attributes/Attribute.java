/*
 * Stand-in for Minecraft: an attribute type, by id.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record Attribute(Identifier id) {
}
