/*
 * Stand-in for Fabric API: sends payloads to a player's client. canSend is true when the client
 * announced a receiver for the type when it joined; send encodes the payload with its registered
 * codec, and the client decodes it and hands it to its receiver (one printed line).
 */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.clientReceivers.contains(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>)
                PayloadTypeRegistry.clientboundPlay().codec(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        // The client's side: a client without a receiver for the type drops the payload.
        String line = "[client " + player.getName().getString() + "] payload " + payload.type().id();
        if (!canSend(player, payload.type())) {
            player.level().getServer().out.println(line + " ignored: no receiver");
            return;
        }
        CustomPacketPayload received = codec.decode(buf);
        player.level().getServer().out.println(line + " " + received);
        ClientPlayNetworking.receive(received);
    }
}
