/*
 * Stand-in for Fabric API: the packet sender handed to JOIN listeners; the mod sends through
 * ServerPlayNetworking instead, so it has no members here.
 */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
