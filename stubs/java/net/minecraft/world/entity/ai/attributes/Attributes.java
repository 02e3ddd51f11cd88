/*
 * Stand-in for Minecraft: the attributes the mod names.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute(Identifier.parse("block_interaction_range"));

    private Attributes() {}
}
