/*
 * Stand-in for Minecraft: where damage came from (the stand-in has one kind of damage).
 */
package net.minecraft.world.damagesource;

public class DamageSource {
}
