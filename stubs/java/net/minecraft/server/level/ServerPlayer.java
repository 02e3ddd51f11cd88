/*
 * Stand-in for Minecraft: a player on the server. Chat and action-bar lines are printed with the
 * player's name; a teleport moves the player, then sends the client a position packet through
 * the connection.
 */
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getName().getString());
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        level().getServer().out.println((overlay ? "[actionbar] " : "[chat] ") + getName().getString()
                + ": " + message.getString());
    }

    /** False, without moving, for a target outside the spawnable bounds. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        if (!Level.isInSpawnableBounds(BlockPos.containing(x, y, z))) return false;
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        level.getChunkSource().move(this);
        connection.send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
        return true;
    }
}
