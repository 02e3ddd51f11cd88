/*
 * Stand-in for Minecraft: a dedicated server with three flat worlds (overworld, the_nether,
 * the_end) sharing one world border, its players and its commands. Everything it and its worlds
 * show to players is printed to one stream.
 */
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    /** Stand-in: where chat, packets, commands and failures are printed. */
    public final PrintStream out;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path worldFolder, PrintStream out) {
        this.worldFolder = worldFolder;
        this.out = out;
        WorldBorder border = new WorldBorder();
        for (String id : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
            levels.put(key, new ServerLevel(this, key, border));
        }
    }

    /** One tick: the count and every level's game time advance, and players' hurt time runs down. */
    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        playerList.getPlayers().forEach(ServerPlayer::tick);
    }

    /** Saves every level's blocks. */
    public void stopServer() {
        levels.values().forEach(ServerLevel::save);
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The server's own source: no entity, in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, false);
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public boolean isDedicatedServer() {
        return true;
    }

    /** A dedicated server has no singleplayer owner. */
    public boolean isSingleplayerOwner(NameAndId profile) {
        return false;
    }
}
