/*
 * Stand-in for Minecraft: the client side of the game protocol, the listener type of clientbound
 * game packets.
 */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
