/*
 * Hands every packet a player's game connection sends to ArrivalBundle.wrap before it leaves, so a
 * game-corner teleport's position packet goes out bundled with its chunks.
 */
package studio.bm.minigames.mixin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import studio.bm.minigames.ArrivalBundle;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class PacketSendMixin {
    /** Other listeners (configuration, login) pass their packets on unchanged. */
    @ModifyVariable(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), argsOnly = true)
    private Packet<?> bundleArrival(Packet<?> packet) {
        return (Object) this instanceof ServerGamePacketListenerImpl game
                ? ArrivalBundle.wrap(game.player, packet) : packet;
    }
}
