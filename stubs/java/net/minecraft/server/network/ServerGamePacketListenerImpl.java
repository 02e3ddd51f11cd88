/*
 * Stand-in for Minecraft: a player's game connection. It also keeps the payload types the
 * player's client said it receives when it joined (none for a client without the mod).
 */
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;
    /** Stand-in: the payload types the client has receivers for. */
    public final Set<Identifier> clientReceivers;

    /** Becomes the player's connection. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Set<Identifier> clientReceivers) {
        super(server, player.getName().getString());
        this.player = player;
        this.clientReceivers = Set.copyOf(clientReceivers);
        player.connection = this;
    }
}
