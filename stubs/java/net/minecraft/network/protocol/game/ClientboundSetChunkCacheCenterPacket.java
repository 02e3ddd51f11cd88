/*
 * Stand-in for Minecraft: moves the centre of the client's chunk view.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "chunk-cache centre " + x + " " + z;
    }
}
