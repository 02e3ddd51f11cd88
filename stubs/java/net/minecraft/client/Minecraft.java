/*
 * Stand-in for Minecraft: the game client, named by client events; the stand-in client has no
 * state of its own here.
 */
package net.minecraft.client;

public class Minecraft {
}
