/*
 * Stand-in for Minecraft: what command building may look up; the mod's literal commands need
 * nothing from it.
 */
package net.minecraft.commands;

public interface CommandBuildContext {
}
