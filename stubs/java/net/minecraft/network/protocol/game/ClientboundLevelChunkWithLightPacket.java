/*
 * Stand-in for Minecraft: one chunk with its light, sent to the client.
 */
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Keeps only chunk coordinates, ignoring the light arguments Minecraft's packet encodes.
 */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine,
            BitSet skyChangedLight, BitSet blockChangedLight) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
    }

    @Override
    public String toString() {
        return "chunk " + x + " " + z;
    }
}
