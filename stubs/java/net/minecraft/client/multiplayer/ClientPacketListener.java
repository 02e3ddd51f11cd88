/*
 * Stand-in for Minecraft: the client's game connection, named by client events.
 */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
