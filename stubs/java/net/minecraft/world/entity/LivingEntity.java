/*
 * Stand-in for Minecraft: a living entity's hurt animation, held item and block reach attribute.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Ticks left of the hurt animation; counts down each tick. */
    public int hurtTime;
    private ItemStack mainHand = ItemStack.EMPTY;
    private final AttributeInstance blockInteractionRange = new AttributeInstance(4.5);

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public void tick() {
        if (hurtTime > 0) hurtTime--;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return mainHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        mainHand = stack;
    }

    /** The stand-in's entities have the one attribute the mod changes. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attributes.BLOCK_INTERACTION_RANGE ? blockInteractionRange : null;
    }

    /** The stand-in has no elytra. */
    public boolean isFallFlying() {
        return false;
    }
}
