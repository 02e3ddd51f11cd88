/*
 * Stand-in for Minecraft: a packet for listeners of type T. Stand-in packets describe themselves
 * in toString, which is what the stand-in client prints.
 */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
