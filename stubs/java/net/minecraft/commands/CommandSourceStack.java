/*
 * Stand-in for Minecraft: who runs a command (an entity, or the server itself), in which level,
 * and whether its output is suppressed.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    final MinecraftServer server;
    final ServerLevel level;
    final Entity entity;
    private final boolean silent;

    /**
     * Minecraft's constructors also take position, rotation, permission level and names; this stub
     * keeps four values.
     */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(server, level, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, true);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Printed as "[failure] name: text" (the server's own name is Server) unless suppressed. */
    public void sendFailure(Component message) {
        if (silent) return;
        String name = entity instanceof Player player ? player.getName().getString() : "Server";
        // Printed to the server's output here; Minecraft sends it, in red, to the source.
        server.out.println("[failure] " + name + ": " + message.getString());
    }
}
