/*
 * The stand-in console: starts the stand-in server with the given entrypoints, then carries out
 * one action a line, printing what players and their clients see.
 *
 *   join <name> [op] [vanilla]      a player connects (first time at the overworld spawn, later
 *                                   where they left this run); vanilla: a client without the mod
 *   quit <name>                     the player disconnects
 *   <name> /<command>, /<command>   a player, or the console, types a command
 *   <name> use|break <x> <y> <z>    right-click (client side, then server side) or break a block
 *   <name> hold <item id>, <name> useitem
 *   <name> hurt|burn|land|reach, <name> fall <blocks>, <name> moveto <x> <y> <z> [dimension]
 *   tick [n]                        n server ticks
 *   border <size>, commands on|off
 *   stop                            (also at the end of input) stops the server, saving the worlds
 *
 * Ticks are paced like a real server's: each takes at least standin.tickMillis milliseconds
 * (system property, default 50), sleeping for what is left, so table bots searching on their own
 * thread get the wall time they would get in game. A smaller value makes tests faster.
 *
 * Fabric's events and the client state are static, so one console runs per process.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class Console {
    private static final String USAGE = "usage: join <name> [op] [vanilla] | quit <name> | [<name>] /<command>"
            + " | <name> use|break <x> <y> <z> | <name> hold <item> | <name> useitem|hurt|burn|land|reach"
            + " | <name> fall <blocks> | <name> moveto <x> <y> <z> [dimension] | tick [n] | border <size>"
            + " | commands on|off | stop";
    private static final Set<String> BUCKETS = Set.of("minecraft:bucket", "minecraft:water_bucket", "minecraft:lava_bucket");

    private final PrintStream out;
    private final long tickMillis = Long.getLong("standin.tickMillis", 50);
    /** Players who quit, by name: a rejoin comes back where they left. */
    private final Map<String, ServerPlayer> left = new HashMap<>();
    private final Set<UUID> vanilla = new HashSet<>();
    private MinecraftServer server;
    private boolean stopped;

    public Console(PrintStream out) {
        this.out = out;
    }

    /** Starts, then runs standard input's lines until stop or the end of input (which stops too). */
    public static void run(Path runFolder, List<String> mainEntrypoints, List<String> clientEntrypoints) {
        Console console = new Console(System.out);
        console.start(runFolder, mainEntrypoints, clientEntrypoints);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!console.line(line)) return;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        console.line("stop");
    }

    public MinecraftServer server() {
        return server;
    }

    /** Makes config/ and world/, runs the entrypoints, registers commands and starts the server. */
    public void start(Path runFolder, List<String> mainEntrypoints, List<String> clientEntrypoints) {
        try {
            Files.createDirectories(runFolder.resolve("config"));
            Files.createDirectories(runFolder.resolve("world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FabricLoader.getInstance().setConfigDir(runFolder.resolve("config"));
        server = new MinecraftServer(runFolder.resolve("world"), out);
        for (String name : mainEntrypoints) ((ModInitializer) entrypoint(name)).onInitialize();
        for (String name : clientEntrypoints) ((ClientModInitializer) entrypoint(name)).onInitializeClient();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    private static Object entrypoint(String name) {
        try {
            return Class.forName(name, true, Console.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + name, e);
        }
    }

    /** Carries out one line; false once the server has stopped. */
    public boolean line(String line) {
        if (stopped) return false;
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(arg(w, 1), List.of(w).subList(2, w.length));
                case "quit" -> quit(player(arg(w, 1)));
                case "tick" -> tick(w.length > 1 ? (int) number(w, 1) : 1);
                case "border" -> server.overworld().getWorldBorder().setSize(number(w, 1));
                case "commands" -> server.getCommands().setPrinting(switch (arg(w, 1)) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new Usage(USAGE);
                });
                default -> {
                    if (w[0].startsWith("/")) command(server.createCommandSourceStack(), line.trim().substring(1));
                    else act(player(w[0]), w, line.trim());
                }
            }
        } catch (Usage e) {
            out.println(e.getMessage());
        } catch (RuntimeException e) {
            out.println("[error] " + e);
            e.printStackTrace();
        }
        out.flush();
        return !stopped;
    }

    private void act(ServerPlayer player, String[] w, String line) {
        String name = w[0];
        ServerLevel level = player.level();
        switch (arg(w, 1).startsWith("/") ? "/" : w[1]) {
            case "/" -> command(server.createCommandSourceStack().withEntity(player).withLevel(level),
                    line.substring(line.indexOf('/') + 1));
            case "use" -> {
                BlockHitResult hit = new BlockHitResult(position(w));
                // A client without the mod has no client-side listeners.
                String client = vanilla.contains(player.getUUID()) ? "none" : UseBlockCallback.EVENT.invoker()
                        .interact(player, new Level(level.dimension(), true) {}, InteractionHand.MAIN_HAND, hit).name();
                out.println("[use] " + name + " client=" + client + " server="
                        + UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit));
            }
            case "break" -> {
                BlockPos pos = position(w);
                boolean allowed = PlayerBlockBreakEvents.BEFORE.invoker()
                        .beforeBlockBreak(level, player, pos, level.getBlockState(pos), null);
                if (allowed) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                out.println("[break] " + name + (allowed ? " broke " : " refused ") + pos.toShortString());
            }
            case "hold" -> {
                Identifier id = Identifier.tryParse(arg(w, 2));
                if (id == null) throw new Usage(USAGE);
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(BUCKETS.contains(id.toString()) ? new BucketItem() : new Item()));
            }
            case "useitem" -> out.println("[useitem] " + name + " "
                    + UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND));
            case "hurt" -> {
                player.hurtTime = 10;
                ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(player, new DamageSource(), 1f, 1f, false);
            }
            case "reach" -> out.println("[reach] " + name + " "
                    + player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE).getValue());
            case "burn" -> player.setRemainingFireTicks(160);
            case "fall" -> {
                player.fallDistance = number(w, 2);
                player.setOnGround(false);
            }
            case "land" -> {
                player.setOnGround(true);
                player.fallDistance = 0;
                player.setRemainingFireTicks(0);
            }
            case "moveto" -> {
                ServerLevel to = w.length > 5 ? level(w[5]) : level;
                player.setLevel(to);
                player.setPos(number(w, 2), number(w, 3), number(w, 4));
                to.getChunkSource().move(player);
            }
            default -> throw new Usage(USAGE);
        }
    }

    /** A typed command runs as the game runs any command line: the mod's, or one of the game's own. */
    private void command(CommandSourceStack source, String command) {
        server.getCommands().performPrefixedCommand(source, command);
    }

    private void join(String name, List<String> flags) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new Usage(name + " is already online");
        if (!Set.of("op", "vanilla").containsAll(flags)) throw new Usage(USAGE);
        ServerPlayer player = new ServerPlayer(server.overworld(), name);
        ServerPlayer before = left.remove(name);
        if (before != null) {
            player.setLevel(before.level());
            player.setPos(before.getX(), before.getY(), before.getZ());
            player.setYRot(before.getYRot());
            player.setXRot(before.getXRot());
        } else {
            player.setPos(0.5, 64, 0.5);
        }
        boolean withoutMod = flags.contains("vanilla");
        if (withoutMod) vanilla.add(player.getUUID());
        new ServerGamePacketListenerImpl(server, player, withoutMod ? Set.of() : ClientPlayNetworking.getGlobalReceivers());
        player.level().getChunkSource().move(player);
        server.getPlayerList().placeNewPlayer(player);
        if (flags.contains("op")) server.getPlayerList().op(player.nameAndId());
        out.println("[join] " + name);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
    }

    private void quit(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().remove(player);
        String name = player.getName().getString();
        left.put(name, player);
        // Only a client with the mod runs the mod's client listeners.
        if (!vanilla.remove(player.getUUID())) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        out.println("[quit] " + name);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            long rest = tickMillis - (System.nanoTime() - start) / 1_000_000;
            try {
                if (rest > 0) Thread.sleep(rest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        out.println("[tick] " + server.getTickCount());
    }

    private void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stopServer();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        stopped = true;
        out.println("[stop]");
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new Usage("no player " + name + " is online; " + USAGE);
        return player;
    }

    private ServerLevel level(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().equals(Identifier.tryParse(id))) return level;
        }
        throw new Usage("no dimension " + id);
    }

    private static BlockPos position(String[] w) {
        return BlockPos.containing(number(w, 2), number(w, 3), number(w, 4));
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new Usage(USAGE);
        return w[i];
    }

    private static double number(String[] w, int i) {
        try {
            return Double.parseDouble(arg(w, i));
        } catch (NumberFormatException e) {
            throw new Usage(USAGE);
        }
    }

    /** A line that is not one of the console's. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }
}
