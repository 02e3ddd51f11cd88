/*
 * Stand-in for Minecraft: tells the client where its player now is.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "position " + x + " " + y + " " + z;
    }
}
