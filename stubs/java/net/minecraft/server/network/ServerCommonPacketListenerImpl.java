/*
 * Stand-in for Minecraft: the server end of a client connection. send hands each packet to the
 * client, which prints it as one line. The mod's Mixin changes send's packet argument at its
 * start, so send must print the argument it holds.
 */
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    private final String clientName;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, String clientName) {
        this.server = server;
        this.clientName = clientName;
    }

    public void send(Packet<?> packet) {
        server.out.println("[client " + clientName + "] " + packet);
    }
}
