/*
 * Runs the server side of a shared mini-game area: the /games commands, the event guards around
 * the area, and saving and loading its state. A single static GameCorner, null until built or
 * loaded, is read by every listener. Each listener checks it for null and catches its own runtime
 * errors, so a failure is logged instead of breaking the server. Entering records the player's
 * position in RETURN so leaving can send them back. The server-started hook loads the save file,
 * every SAVE_EVERY ticks the state is written again, and stopping saves one last time before
 * clearing all state.
 */
package studio.bm.minigames;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import studio.bm.minigames.net.RoomBox;
import studio.bm.minigames.room.GameCorner;
import studio.bm.minigames.table.TurnTable;
import studio.bm.minigames.theme.Theme;

/**
 * Mini-games mod entry point. Players enter the shared game corner with
 * /games, which builds it on first use; /games leave takes them back and
 * /games repair lets the host fix or move it.
 */
public final class MinigamesMod implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("bm_minigames");
    private static final String SAVE = "games.json";
    /**
     * Upper limit on the save file, 1,048,576 bytes, checked before the file is read.
     */
    private static final long MAX_SAVE_BYTES = 1024 * 1024;
    /**
     * Cap on remembered return spots; remember drops the oldest ones beyond it.
     */
    private static final int MAX_RETURNS = 256;
    /**
     * Server ticks between save attempts; at the usual 20 ticks per second that is every 5
     * seconds.
     */
    private static final int SAVE_EVERY = 100;
    /**
     * Server ticks a player must wait between two trips, checked by tripTooSoon.
     */
    private static final int TRIP_COOLDOWN = 100;
    private static final int HURT_WAIT = 200; // 10 s after damage
    /**
     * Minimum milliseconds between two logged errors; logError and save share one timestamp.
     */
    private static final long ERROR_LOG_MS = 60_000;
    /**
     * Phase for our use-block listener, ordered before the default phase so
     * clicks in the corner are handled first.
     */
    private static final Identifier ROOM_PHASE =
            Identifier.fromNamespaceAndPath("bm_minigames", "game_corner");
    /**
     * Gives broken saves a compact UTC timestamp in their file name, with a 'T' between date and
     * time and a 'Z' at the end.
     */
    private static final java.time.format.DateTimeFormatter STAMP =
            java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                    .withZone(java.time.ZoneOffset.UTC);

    /**
     * Reloaded from the config directory by onInitialize and by load; the "space" theme is the
     * fallback.
     */
    private static Theme theme = Theme.of("space");
    /**
     * The live corner, or null when none is built or loaded; every listener and command tests for
     * null first.
     */
    private static GameCorner corner;
    /**
     * Last payload written to disk; save skips writing when the new JSON is identical, and
     * clearState resets it so the next save always writes.
     */
    private static String savedJson = "";
    private static int saveTicks;
    /**
     * Starts at half of Long.MIN_VALUE so the first "now - lastErrorLogMs" is a large positive
     * number without overflowing, and the first error is always logged. With Long.MIN_VALUE itself
     * the subtraction would wrap to a negative value and block that first log line.
     */
    private static long lastErrorLogMs = Long.MIN_VALUE / 2;

    /**
     * pos holds x, y, z, yaw and pitch, in that order, as enter fills it.
     */
    private record Spot(String dim, double[] pos) {}
    /**
     * Insertion-ordered, so the first key is always the least recently remembered one, which
     * remember evicts first.
     */
    private static final LinkedHashMap<UUID, Spot> RETURN = new LinkedHashMap<>();
    /**
     * Server tick of each player's last successful trip in or out.
     */
    private static final Map<UUID, Integer> LAST_TRIP = new HashMap<>();
    // Tick stamp of each player's last damage event (Fabric damage callback).
    private static final Map<UUID, Integer> LAST_HURT = new HashMap<>();

    @Override
    public void onInitialize() {
        // Reloaded here so the startup log line shows the configured pack title.
        theme = loadTheme();
        // Lets a table ask whether a player holds a seat at any table in the corner; with no
        // corner the answer is false.
        TurnTable.seatedAnywhere = p -> corner != null && corner.seated(p);
        // Before any table adds a seat, drop the player out of every OTHER
        // table's seats.
        TurnTable.beforeSit = (p, table) -> {
            if (corner == null) return;
            for (TurnTable other : corner.tables) if (other != table) other.leaveSeats(p, "moved to another table");
        };
        // Registers the room-box payload so sendRoom can push the corner's bounds to clients that
        // accept it.
        PayloadTypeRegistry.clientboundPlay().register(RoomBox.TYPE, RoomBox.CODEC);

        Event<UseBlockCallback> block = UseBlockCallback.EVENT;
        // Makes ROOM_PHASE run before the default phase, so a SUCCESS or FAIL returned here stops
        // other use-block handlers from acting on the click.
        block.addPhaseOrdering(ROOM_PHASE, Event.DEFAULT_PHASE);
        block.register(ROOM_PHASE, (player, level, hand, hit) -> {
            // Client side: clicks inside the known room box succeed, the rest pass.
            if (level.isClientSide()) return RoomBox.clientCovers(
                    level.dimension().identifier().toString(), hit.getBlockPos())
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
            // From here on only the server decides. Tables get the click first, then the exit
            // block, then the general in-corner refusal.
            if (corner == null || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            String dim = level.dimension().identifier().toString();
            try {
                for (TurnTable t : corner.tables) {
                    if (t.click(sp, pos)) return InteractionResult.SUCCESS;
                }
                if (corner.isExit(dim, pos)) {
                    // A spectator or dead player clicking the exit still has the click consumed,
                    // but is not sent back.
                    if (!sp.isSpectator() && sp.isAlive()) leave(sp);
                    return InteractionResult.SUCCESS;
                }
                // A click inside the corner that no console claimed is
                // refused for everyone but the host.
                return corner.contains(dim, pos) && !isHost(sp)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
            } catch (RuntimeException e) {
                logError("a click in the game corner", e);
                // After an error, a click inside the corner is refused and a click outside it
                // passes, so a fault never blocks the rest of the world.
                return corner != null && corner.contains(dim, pos)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
            }
        });
        // Buckets used near the corner are refused for everyone but the host.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (level.isClientSide() || corner == null || !(player instanceof ServerPlayer sp)) {
                return InteractionResult.PASS;
            }
            try {
                ItemStack held = sp.getItemInHand(hand);
                if (!(held.getItem() instanceof BucketItem)) return InteractionResult.PASS;
                // Only buckets count, and only within 4 of the corner as corner.near measures it;
                // the host is never refused.
                return corner.near(sp, 4) && !isHost(sp) ? InteractionResult.FAIL : InteractionResult.PASS;
            } catch (RuntimeException e) {
                logError("a bucket check", e);
                return InteractionResult.FAIL; // default to refusing
            }
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            try {
                // Returning true lets the break go ahead: always with no corner, always outside
                // it, and inside it only for the host.
                return corner == null
                    || !corner.contains(level.dimension().identifier().toString(), pos)
                    || (player instanceof ServerPlayer sp && isHost(sp));
            } catch (RuntimeException e) {
                logError("a block-break check", e);
                // On an error the break is denied.
                return false;
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // Stamps the current server tick; travelRefusal compares it with HURT_WAIT.
            if (entity instanceof ServerPlayer sp) LAST_HURT.put(sp.getUUID(), sp.level().getServer().getTickCount());
        });
        LOG.info("Travel guard for /games: Entity.isInLava/isOnFire, fallDistance > 3 off the ground (not flying), and damage in the last 10 s (ServerLivingEntityEvents.AFTER_DAMAGE, plus LivingEntity.hurtTime)");
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs even with no corner, so pending arrivals still expire.
            ArrivalBundle.expire(server);
            if (corner == null) return;
            try {
                // A tick error is logged but does not skip the periodic save below.
                corner.tick(server);
            } catch (RuntimeException e) {
                logError("the game corner tick", e);
            }
            if (++saveTicks >= SAVE_EVERY) {
                saveTicks = 0;
                save(server);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A failed load leaves the mod without a corner instead of half-set state.
            try { load(server); } catch (RuntimeException e) { logError("loading", e); corner = null; }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ArrivalBundle.clearAll();
            // Saves before clearState, because clearState nulls the corner and save does nothing
            // without one.
            save(server);
            if (corner != null) for (TurnTable table : corner.tables) {
                // Each table's bot is cancelled in its own try, so one failure does not stop the
                // rest.
                try { table.cancelBot(); } catch (RuntimeException ignored) {}
            }
            clearState();
        });
        // Clears again in case the server stops without a stopping event; clearing twice does no
        // harm.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearState());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            try {
                ServerPlayer p = handler.player;
                // Sends the room box on every join so the client-side check in the use-block
                // listener knows the corner's bounds.
                sendRoom(p);
                if (corner != null && corner.containsPlayer(p)) {
                    p.sendSystemMessage(Component.literal("You are in the " + theme.packTitle
                        + " game corner. /games leave takes you back."));
                }
            } catch (RuntimeException e) { logError("a join", e); }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer p = handler.player;
            // Cooldown and damage stamps are dropped on disconnect, but RETURN is kept, so a
            // player who rejoins inside the corner can still go back.
            LAST_TRIP.remove(p.getUUID());
            LAST_HURT.remove(p.getUUID());
            if (corner != null) for (TurnTable t : corner.tables) t.forget(server, p.getUUID(), p.getName().getString());
        });
        // Every command body goes through safe, so a runtime error becomes a chat message instead
        // of a crash.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, sel) -> dispatcher.register(
            Commands.literal("games")
                .executes(safe(MinigamesMod::enter))
                .then(Commands.literal("leave").executes(safe(c -> { leave(c.getSource().getPlayerOrException()); return 1; })))
                .then(Commands.literal("repair").executes(safe(MinigamesMod::repair)))));
        LOG.info("Northwind mini-games ready ({}): /games", theme.packTitle);
    }

    /**
     * Resets all per-world state; return spots survive a restart only through the save file.
     */
    private static void clearState() {
        corner = null;
        savedJson = "";
        saveTicks = 0;
        RETURN.clear();
        LAST_TRIP.clear();
        LAST_HURT.clear();
    }

    /**
     * Drops any error that comes within ERROR_LOG_MS of the last logged one. For example, errors
     * at 0 s and 30 s log once, and a third at 61 s logs again.
     */
    private static void logError(String what, RuntimeException e) {
        long now = System.currentTimeMillis();
        // Rate-limited: at most one error line per ERROR_LOG_MS.
        if (now - lastErrorLogMs >= ERROR_LOG_MS) {
            lastErrorLogMs = now;
            LOG.error("Mini-games: {} failed; carrying on", what, e);
        }
    }

    // QA hooks.
    public static GameCorner qaCorner() { return corner; }
    public static String qaPack() { return theme.pack; }
    /**
     * Builds centred on the given overworld column and returns the failure text, or null on
     * success.
     */
    public static String qaBuildAt(MinecraftServer server, int x, int z) {
        return buildAt(server, server.overworld(), x, z);
    }
    public static void qaTeleport(ServerPlayer p, String dim, double x, double y, double z, float yaw, float pitch) {
        teleport(p, dim, x, y, z, yaw, pitch);
    }
    public static void qaLog(String message) { LOG.info(message); }
    public static void qaLogError(String what, RuntimeException e) { logError(what, e); }

    /**
     * Wraps a command so a runtime error is logged, the sender sees a failure message, and the
     * result is 0.
     */
    private static Command<CommandSourceStack> safe(Command<CommandSourceStack> inner) {
        return context -> {
            try {
                return inner.run(context);
            } catch (CommandSyntaxException e) {
                // Rethrown so Brigadier reports the syntax or permission problem itself.
                throw e; // not ours to swallow
            } catch (RuntimeException e) {
                logError("a command", e);
                context.getSource().sendFailure(Component.literal("Something went wrong. Please try again."));
                return 0;
            }
        };
    }

    /**
     * Any failure reading the theme, checked or unchecked, falls back to the "space" theme.
     */
    private static Theme loadTheme() {
        try {
            return Theme.load(FabricLoader.getInstance().getConfigDir());
        } catch (Exception e) {
            return Theme.of("space");
        }
    }

    /**
     * On a dedicated server the host is any operator; otherwise it is the singleplayer owner.
     */
    static boolean isHost(MinecraftServer server, ServerPlayer player) {
        return server.isDedicatedServer()
            ? server.getPlayerList().isOp(player.nameAndId())
            : server.isSingleplayerOwner(player.nameAndId());
    }

    /**
     * Returns false when the player's level has no server.
     */
    private static boolean isHost(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return server != null && isHost(server, player);
    }

    private static void tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }

    // ============================================================
    // The corner: build, install, broadcast
    // ============================================================

    private static String buildAt(MinecraftServer server, ServerLevel level, int centerX, int centerZ) {
        String lastError = "The game corner could not be built.";
        // Never build a corner that does not fit inside the world border.
        if (!GameCorner.fitsInsideBorder(level, GameCorner.minFor(centerX, GameCorner.SKY_YS[0], centerZ))) {
            return "This world's border is too small for the game corner, so it was "
                + "not built.";
        }
        // Load the building area before searching it.
        GameCorner.loadChunks(level, GameCorner.minFor(centerX, GameCorner.SKY_YS[0], centerZ));
        // Try each floor height in turn.
        for (int floorY : GameCorner.SKY_YS) {
            BlockPos base = GameCorner.minFor(centerX, floorY, centerZ);
            // blocked returns null when the area is usable, or a reason when it is not.
            lastError = GameCorner.blocked(level, base);
            if (lastError != null) {
                // The world is still loading: stop here.
                if (lastError.contains("loading")) return lastError;
                continue;
            }
            GameCorner c = GameCorner.create(level, base, theme);
            // Install only a complete build whose arrival floor is in place.
            if (c.build(level) && c.floorReady(level)) {
                // Installed before save, because save does nothing while the corner is null.
                install(c, server);
                save(server);
                LOG.info("Game corner built at {} in {}", base.toShortString(),
                    level.dimension().identifier());
                return null;
            }
            // Otherwise clear whatever was placed and try the next height.
            LOG.warn("Game corner: the build at {} was incomplete; cleared, not installed",
                base.toShortString());
            c.clear(level);
            // Replaces the blocked reason, so if every height fails this way the player sees this
            // text.
            lastError = "The game corner could not be built. Please tell the world's host.";
        }
        return lastError;
    }

    /** Activate a corner as live (all callbacks wired) and show it to everyone. */
    private static void install(GameCorner built, MinecraftServer server) {
        // Must come before sendRoom, which reads the static corner.
        corner = built;
        // An exit reached through a table also runs leave, so seats and the return trip are
        // handled the same way.
        for (TurnTable table : corner.tables) table.onExit(MinigamesMod::leave);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendRoom(p);
    }

    private static void sendRoom(ServerPlayer player) {
        if (corner == null || !ServerPlayNetworking.canSend(player, RoomBox.TYPE)) return;
        BlockPos m = corner.min;
        // The box is inclusive, so the max corner is min plus size minus one. For example, min x
        // 100 with sizeX 32 gives max x 131.
        ServerPlayNetworking.send(player, new RoomBox(corner.dimension.identifier().toString(),
            m.getX(), m.getY(), m.getZ(),
            m.getX() + corner.sizeX - 1, m.getY() + corner.sizeY - 1, m.getZ() + corner.sizeZ - 1));
    }

    // ============================================================
    // Enter / leave
    // ============================================================

    /**
     * Why a player may not travel right now (null = fine): burning, falling,
     * or hurt within the last HURT_WAIT ticks.
     */
    private static String travelRefusal(ServerPlayer player, MinecraftServer server) {
        if (player.isInLava() || player.isOnFire()) {
            return "You can't travel while you are burning. Get safe first.";
        }
        // Refused only when all four hold. For example, fallDistance 4 in mid-air, not flying and
        // not in water is refused, while the same fall in water passes.
        if (!player.onGround() && player.fallDistance > 3.0
                && !player.getAbilities().flying && !player.isInWater()) {
            return "You can't travel while falling. Land first.";
        }
        Integer hurt = LAST_HURT.get(player.getUUID());
        // Either a running hurt animation or a recorded damage tick counts. Damage at tick 1000
        // refuses until tick 1199; at tick 1200 the difference is 200 and travel is allowed.
        if (player.hurtTime > 0 || (hurt != null && server.getTickCount() - hurt < HURT_WAIT)) {
            return "You were hurt a moment ago. Wait 10 seconds, then try again.";
        }
        return null;
    }

    private static boolean tripTooSoon(ServerPlayer player, MinecraftServer server) {
        Integer last = LAST_TRIP.get(player.getUUID());
        // For example, a trip at tick 500 blocks another until tick 600; at tick 560 the
        // difference is 60, which is below 100.
        if (last != null && server.getTickCount() - last < TRIP_COOLDOWN) {
            tell(player, "Wait a few seconds before travelling again.");
            return true;
        }
        return false;
    }

    private static void remember(UUID id, Spot spot) {
        // Removing first moves a returning player's key to the end of the insertion order, so
        // their entry counts as newest.
        RETURN.remove(id);
        RETURN.put(id, spot);
        // Keep at most MAX_RETURNS entries, dropping the oldest.
        Iterator<UUID> it = RETURN.keySet().iterator();
        // The iterator starts at the oldest key, so with 257 entries exactly the first one is
        // dropped.
        while (RETURN.size() > MAX_RETURNS && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    private static int enter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        // Checks run cheapest first: cooldown, already inside, travel refusal, and only then a
        // build or the level checks.
        if (tripTooSoon(player, server)) return 0;
        if (corner != null && corner.containsPlayer(player)) {
            tell(player, "You are already in the game corner. /games leave takes you back.");
            return 0;
        }
        String refusal = travelRefusal(player, server);
        if (refusal != null) {
            tell(player, refusal);
            return 0;
        }
        if (corner == null) {
            // Only the host can trigger the first build; nobody else can enter until it exists.
            if (!isHost(server, player)) {
                tell(player, "Only the world's host can build the game corner. Ask them to type /games first.");
                return 0;
            }
            int[] spot = GameCorner.spotFor(server.overworld());
            String failure = buildAt(server, server.overworld(), spot[0], spot[1]);
            // On success buildAt has already installed the corner, so the code below reads a
            // non-null corner.
            if (failure != null) { tell(player, failure); return 0; }
        }
        ServerLevel level = server.getLevel(corner.dimension);
        if (level == null) {
            tell(player, "The game corner is not available right now.");
            return 0;
        }
        // A corner outside the border must not be entered.
        if (!corner.insideBorder(level)) {
            LOG.warn("Game corner at {} is outside the world border; nobody can enter until /games repair",
                corner.min.toShortString());
            tell(player, "The game corner is outside this world's border, so nobody can go in. "
                + "The host can move it with /games repair.");
            return 0;
        }
        // The arrival floor must still be in place.
        if (!corner.floorReady(level)) {
            LOG.warn("Game corner: the arrival floor is missing; nobody can enter until /games repair");
            tell(player, "The game corner floor is broken, so nobody can go in. The host can fix it with /games repair.");
            return 0;
        }
        // The position is captured before travel, which moves the player.
        Spot spot = new Spot(player.level().dimension().identifier().toString(),
            new double[]{player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()});
        double[] arrival = corner.arrival();
        // Arrival uses the corner's yaw with a fixed pitch of 20.
        if (!ArrivalBundle.travel(player, level, arrival[0], arrival[1], arrival[2],
                (float) arrival[3], 20f)) {
            tell(player, "Could not travel to the game corner.");
            return 0;
        }
        // Stored only after travel succeeds, so a failed trip leaves the earlier return spot
        // untouched.
        remember(player.getUUID(), spot);
        LAST_TRIP.put(player.getUUID(), server.getTickCount());
        tell(player, "Welcome to the " + theme.packTitle + " game corner! "
            + "Walk to a table and tap its 'Play' console. Green consoles let "
            + "the " + theme.botName + " play. /games leave or an EXIT block takes you back.");
        return 1;
    }

    private static int repair(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        if (!isHost(server, player)) {
            tell(player, "Only the world's host can repair the game corner.");
            return 0;
        }
        if (corner == null) {
            tell(player, "There is no game corner yet. Type /games to build it.");
            return 0;
        }
        ServerLevel level = server.getLevel(corner.dimension);
        if (level == null) {
            tell(player, "The game corner is not available right now.");
            return 0;
        }
        // A corner outside the border is rebuilt at a fresh spot inside it;
        // the old one stays in place if that fails.
        if (!corner.insideBorder(level)) {
            GameCorner old = corner;
            // The corner is nulled during the new build and restored from old if buildAt fails.
            corner = null;
            int[] spot = GameCorner.spotFor(server.overworld());
            String failure = buildAt(server, server.overworld(), spot[0], spot[1]);
            if (failure != null) {
                corner = old;
                tell(player, failure);
                return 0;
            }
            // Bots at the old tables are stopped only once the new corner is live.
            for (TurnTable t : old.tables) {
                try { t.cancelBot(); } catch (RuntimeException ignored) {}
            }
            // Players still in the old corner go to the new one, so their return spots still hold.
            double[] arrival = corner.arrival();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (old.containsPlayer(p)) {
                    ArrivalBundle.travel(p, server.overworld(), arrival[0], arrival[1], arrival[2], (float) arrival[3], 20f);
                }
            }
            LOG.info("Game corner moved inside the world border by {}: {} -> {}",
                player.getName().getString(), old.min.toShortString(), corner.min.toShortString());
            tell(player, "The game corner was outside this world's border, so a "
                + "new one was built inside it. Type /games to go in.");
            return 1;
        }
        // Load the area before rebuilding it.
        GameCorner.loadChunks(level, corner.min);
        // Rebuilds the same site from corner.repaired(). The result is installed and saved even if
        // only part of it could be placed.
        GameCorner rebuilt = corner.repaired();
        boolean success = rebuilt.build(level);
        if (!success) LOG.warn("Game corner repair: some parts could not be placed (see the lines above)");
        install(rebuilt, server);
        save(server);
        LOG.info("Game corner repaired by {}", player.getName().getString());
        tell(player, success
            ? "The game corner was repaired. Its tables redraw when someone is near them."
            : "The game corner was only partly repaired; some parts could not be placed (see the server log).");
        return 1;
    }

    /** Dimension validator: the id is spliced into /execute. */
    private static boolean validDimension(String dimension) {
        // Allows only a lowercase namespace of 1 to 64 characters, a colon, and a path of 1 to 128
        // characters, so no spaces or command syntax can reach the command text.
        // "minecraft:the_nether" passes; "Minecraft:Overworld" fails.
        return dimension != null && dimension.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");
    }

    private static void teleport(ServerPlayer player, String dimension,
                                 double x, double y, double z, float yaw, float pitch) {
        // An invalid dimension ends the call without teleporting and without any message.
        if (!validDimension(dimension)) return;
        MinecraftServer server = player.level().getServer();
        CommandSourceStack src = server.createCommandSourceStack().withEntity(player).withSuppressedOutput();
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so x 10.25
        // is written as "10.250".
        server.getCommands().performPrefixedCommand(src, String.format(java.util.Locale.ROOT,
            "execute in %s run tp @s %.3f %.3f %.3f %.1f %.1f", dimension, x, y, z, yaw, pitch));
    }

    private static void leave(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // A player outside the corner also loses any stored return spot.
        if (corner == null || !corner.containsPlayer(player)) {
            RETURN.remove(player.getUUID());
            tell(player, "You are not in the game corner.");
            return;
        }
        if (tripTooSoon(player, server)) return;
        // Stand up from every table before leaving its area.
        for (TurnTable table : corner.tables) table.leaveSeats(player, "went back");
        TurnTable.setReach(player, false);
        Spot spot = RETURN.get(player.getUUID());
        if (spot != null && validDimension(spot.dim())) {
            ServerLevel level = null;
            // The level is found by comparing its id string with the stored one.
            for (ServerLevel candidate : server.getAllLevels()) {
                if (candidate.dimension().identifier().toString().equals(spot.dim())) {
                    level = candidate;
                    break;
                }
            }
            if (level == null) {
                tell(player, "Your return dimension is unavailable. Ask the host to help.");
                // The spot stays in RETURN, so a later attempt can still use it.
                return;
            }
            double[] p = spot.pos();
            if (ArrivalBundle.travel(player, level, p[0], p[1], p[2], (float) p[3], (float) p[4])) {
                // The spot is removed only after a successful trip.
                RETURN.remove(player.getUUID());
                LAST_TRIP.put(player.getUUID(), server.getTickCount());
            } else tell(player, "Could not travel back. Ask the host to help.");
            return;
        }
        // No recorded return spot: look for safe ground around the corner.
        ServerLevel level = server.getLevel(corner.dimension);
        if (level != null) {
            // The search starts from the corner's centre column.
            int cx = corner.min.getX() + corner.sizeX / 2;
            int cz = corner.min.getZ() + corner.sizeZ / 2;
            int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
            // Three rings of increasing distance, four directions each.
            for (int distance : new int[]{corner.sizeX / 2 + 8, corner.sizeX / 2 + 24, corner.sizeX / 2 + 48}) {
                for (int[] direction : dirs) {
                    BlockPos safe = safeGround(level, cx + direction[0] * distance, cz + direction[1] * distance);
                    if (safe != null) {
                        // Lands at the block's centre, one block above the ground block, facing
                        // yaw 0 and pitch 0.
                        if (ArrivalBundle.travel(player, level, safe.getX() + 0.5, safe.getY() + 1,
                                safe.getZ() + 0.5, 0, 0)) LAST_TRIP.put(player.getUUID(), server.getTickCount());
                        else tell(player, "Could not travel back. Ask the host to help.");
                        // Only the first accepted spot is tried; a failed trip does not try
                        // further candidates.
                        return;
                    }
                }
            }
        }
        tell(player, "Your way back is not known and no safe ground was found. Ask the host to bring you back.");
    }

    /**
     * Returns the ground block to stand on, or null. Reads corner, so it must only be called while
     * a corner exists.
     */
    private static BlockPos safeGround(ServerLevel level, int x, int z) {
        WorldBorder border = level.getWorldBorder();
        // Keeps a two-block margin inside the border on every side. With border minX -100, x must
        // be at least -98.
        if (x < border.getMinX() + 2 || x + 1 > border.getMaxX() - 2
                || z < border.getMinZ() + 2 || z + 1 > border.getMaxZ() - 2) return null;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap gives the first free y above the surface. Columns at the world bottom, or
        // reaching up to the corner's floor height or above it, are rejected.
        if (top <= level.getMinY() + 1 || top >= corner.min.getY()) return null;
        BlockPos ground = new BlockPos(x, top - 1, z);
        BlockState g = level.getBlockState(ground);
        // The ground needs a sturdy top face, no fluid, and must not be magma.
        if (!g.isFaceSturdy(level, ground, net.minecraft.core.Direction.UP)
                || !g.getFluidState().isEmpty() || g.getBlock() == Blocks.MAGMA_BLOCK) return null;
        // Two clear blocks above the ground leave room for the player to stand.
        for (BlockPos p : new BlockPos[]{ground.above(), ground.above(2)}) {
            BlockState s = level.getBlockState(p);
            if (!s.isAir() || !s.getFluidState().isEmpty()) return null;
        }
        return ground;
    }

    // ============================================================
    // Persistence
    // ============================================================

    private static Path file(MinecraftServer server) {
        // Stored as data/bm_minigames/games.json under the world folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bm_minigames").resolve(SAVE);
    }

    private static void save(MinecraftServer server) {
        // Any failure is caught and logged at a limited rate.
        if (corner == null) return;
        try {
            JsonObject root = new JsonObject();
            root.addProperty("format", 1);
            root.addProperty("pack", theme.pack);
            root.add("corner", corner.toJson());
            JsonObject returns = new JsonObject();
            RETURN.forEach((id, spot) -> {
                JsonObject e = new JsonObject();
                e.addProperty("dimension", spot.dim());
                JsonArray pos = new JsonArray();
                for (double v : spot.pos()) pos.add(v);
                e.add("pos", pos);
                returns.add(id.toString(), e);
            });
            root.add("returns", returns);
            String payload = new GsonBuilder().setPrettyPrinting().create().toJson(root);
            // Identical content is not rewritten, so periodic saves touch the disk only after a
            // change.
            if (payload.equals(savedJson)) return;
            Path path = file(server);
            Files.createDirectories(path.getParent());
            // Writing to a temp file and then moving it means the real file is only ever replaced
            // whole.
            Path tmp = path.resolveSibling(SAVE + ".tmp");
            Files.writeString(tmp, payload, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Falls back to a plain replacing move where an atomic move is not supported.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Updated only after the move succeeds, so a failed write is retried on the next
            // interval.
            savedJson = payload;
        } catch (Exception e) {
            long now = System.currentTimeMillis();
            // Rate-limited like logError.
            if (now - lastErrorLogMs >= ERROR_LOG_MS) {
                lastErrorLogMs = now;
                LOG.warn("Could not save mini-games state", e);
            }
        }
    }

    private static void keepBroken(Path path) {
        try {
            // The name is games.json.broken- plus the UTC stamp. On a clash, -1, -2 and so on are
            // added until the name is free.
            String base = SAVE + ".broken-" + STAMP.format(java.time.Instant.now());
            Path broken = path.resolveSibling(base);
            for (int suffix = 1; Files.exists(broken); suffix++) {
                broken = path.resolveSibling(base + "-" + suffix);
            }
            // The move does not replace files, so an older broken copy is never overwritten.
            Files.move(path, broken);
            LOG.warn("Mini-games save kept aside as {}", broken.getFileName());
        } catch (Exception e) {
            LOG.warn("Could not keep the broken mini-games save aside", e);
        }
    }

    private static void load(MinecraftServer server) {
        // State is reset first, so a missing or refused file leaves no leftovers from an earlier
        // world.
        clearState();
        theme = loadTheme();
        Path path = file(server);
        // No save file means a fresh start with no corner and no message.
        if (!Files.isRegularFile(path)) return;
        try {
            // Before readString: an oversized file must not be read into memory.
            if (Files.size(path) > MAX_SAVE_BYTES) throw new IllegalStateException("save is larger than 1 MB");
            // A root that is not a JSON object throws here and is handled the same way.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // A corrupt return entry costs that entry, not the whole file.
            if (root.has("returns")) {
                for (Map.Entry<String, com.google.gson.JsonElement> en : root.getAsJsonObject("returns").entrySet()) {
                    try {
                        JsonObject e = en.getValue().getAsJsonObject();
                        String d = e.get("dimension").getAsString();
                        JsonArray p = e.getAsJsonArray("pos");
                        // An entry needs a valid dimension and exactly five position values.
                        if (!validDimension(d) || p.size() != 5) continue;
                        double[] v = new double[5];
                        boolean ok = true;
                        for (int i = 0; i < 5; i++) {
                            v[i] = p.get(i).getAsDouble();
                            // Each value must be finite and below 3.0e7 in magnitude, or the whole
                            // entry is skipped.
                            if (!Double.isFinite(v[i]) || Math.abs(v[i]) >= 3.0e7) {
                                ok = false;
                                break;
                            }
                        }
                        // A key that is not a UUID throws and costs only that entry; remember
                        // still enforces the 256 cap.
                        if (ok) remember(UUID.fromString(en.getKey()), new Spot(d, v));
                    } catch (RuntimeException ignored) {}
                }
            }
            if (root.has("corner")) {
                GameCorner c = GameCorner.fromJson(root.getAsJsonObject("corner"), theme);
                // Installed before the tables resume, so exit callbacks are wired and clients get
                // the room box first.
                install(c, server);
                // Bring back anything the bot was mid-game in.
                for (TurnTable t : corner.tables) {
                    ServerLevel lv = server.getLevel(t.dimension);
                    if (lv != null) t.resume(lv);
                }
            }
            LOG.info("Loaded game corner: {}", corner == null
                ? "none" : corner.tables.size() + " tables at " + corner.min.toShortString());
        } catch (Exception e) {
            // A save we don't understand is kept aside and we start fresh.
            LOG.warn("Mini-games save refused ({}); starting fresh", e.getMessage(), e);
            // All state is reset, as at the start, so nothing of a half-read save (its corner or
            // return spots) is ever used.
            clearState();
            keepBroken(path);
        }
    }
}
