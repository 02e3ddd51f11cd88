/*
 * Stand-in for Minecraft: packets the client applies together, in order.
 */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.Packet;

/**
 * Exposes no subPackets accessor, unlike Minecraft's bundle packet.
 */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    @Override
    public String toString() {
        return "bundle: " + packets.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
}
