/*
 * Stand-in for Minecraft: the byte buffer play payloads are written to (registries not needed
 * here).
 */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
