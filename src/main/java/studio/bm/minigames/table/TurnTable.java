/*
 * Runs one in-world board-game table. It owns the live TurnGame, maps world positions to board
 * squares and console blocks, and keeps floor blocks and display entities in step with the game.
 * Player input comes in through click, command, commandSit, typedTap and typedMove, then passes
 * through ready into act or square; an accepted move goes through play, which redraws, messages
 * the audience and schedules the bot. The bot searches on a shared background thread over a copy
 * rebuilt from game.save(), and tick applies the result only while the live game still matches
 * that snapshot. Public entry points catch RuntimeException and route it to failed, and
 * toJson/fromJson persist the game, seed, bots and line-up.
 */
package studio.bm.minigames.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import studio.bm.minigames.engine.board.Checkers;
import studio.bm.minigames.engine.board.FourInARow;
import studio.bm.minigames.engine.board.MemoryPairs;
import studio.bm.minigames.engine.chess.Chess;
import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;
import studio.bm.minigames.room.GameCorner;
import studio.bm.minigames.theme.Theme;

/**
 * One table in the world: a turn game drawn on the floor with display entities, squares you tap,
 * and consoles for sitting, the bot and starting a new game.
 *
 * <p>Bot moves are computed on a background thread from a copy of the game and checked against
 * the live game before they are applied.</p>
 */
public final class TurnTable {

    /**
     * The constructor rejects any gameId missing from this list, and create throws for any id it
     * has no case for, so each listed id needs a case in create.
     */
    public static final List<String> GAME_IDS = GameCorner.gameIds();

    /**
     * Console actions; act dispatches each one, and Control records which one a console block
     * performs.
     */
    public enum Action { SIT, BOT, LEVEL, NEW_GAME, EXIT }

    /**
     * One console block: its action, the stand whose edge it sits on (this picks the label's
     * facing and its platform), the target stand for SIT and BOT (-1 for the others), its offset
     * from origin, and the block id placed there.
     */
    public record Control(Action action, int stand, int target, int dx, int dy, int dz, String block) {}

    /**
     * Corners are inclusive block offsets from origin; inBox adds 1 to x2 and z2 so that a player
     * standing anywhere inside the last block still counts.
     */
    public record Box(int x1, int y1, int z1, int x2, int y2, int z2) {}

    public static final String EXIT_BLOCK = "minecraft:brown_concrete";
    public static final String EXIT_COLOR = "#F5DEB3";

    private static final Logger LOG = LoggerFactory.getLogger("bm_minigames");

    /**
     * setReach looks the modifier up by this id, so repeated calls find the existing modifier
     * instead of stacking a second one.
     */
    private static final Identifier REACH_ID = Identifier.fromNamespaceAndPath("bm_minigames", "table_reach");

    /**
     * Added with ADD_VALUE to the player's block interaction range while they are seated.
     */
    private static final double REACH_BONUS = 8.0;
    private static final int CLICK_COOLDOWN = 5;    // ticks: double-click protection
    private static final int ACTION_COOLDOWN = 20;  // ticks: console spam protection
    private static final int BOT_DELAY = 30;        // ticks: so the bot 'thinks' about each move
    private static final int BOT_STALL = 600;       // ticks: after this the bot plays its first legal move
    private static final int NEW_GAME_GAP = 60;     // ticks: two players must not instantly restart each other
    private static final int AGREE_WINDOW = 200;    // ticks: how long a NEW GAME request stays askable
    /**
     * Number of pairs passed to every MemoryPairs game this table creates.
     */
    private static final int MEMORY_PAIRS = 8;
    private static final int WATCH_MARGIN = 8;      // blocks around the footprint that count as watching
    /**
     * At most one error line per table per minute reaches the server log.
     */
    private static final long ERROR_LOG_MS = 60000L;
    /**
     * After a captured failure, tickInner waits this long in wall-clock time before trying to
     * redraw again.
     */
    private static final long RETRY_MS = 1000L;

    /**
     * Indexed by botLevel - 1, so botLevel has to stay between 1 and 3; act cycles it 1, 2, 3, 1
     * and fromJson clamps loaded values into that range.
     */
    private static final String[] LEVEL_NAMES = {"Easy", "Normal", "Hard"};
    /**
     * Indexed by stand number, in the same order seatSpot and buildControls use for the four
     * edges.
     */
    private static final String[] STAND_NAMES = {"the near seat", "the far seat", "the left seat", "the right seat"};

    private static final String BLUE = "#7FDBFF";
    private static final String GREEN = "#9CFF9C";
    private static final String ORANGE = "#FFB347";
    private static final String WHITE = "#FFFFFF";
    /**
     * Block ids for consoles and board markers; TARGET and BOT_BLOCK happen to share the same
     * block.
     */
    private static final String NEW_BLOCK = "minecraft:orange_concrete";
    private static final String BOT_BLOCK = "minecraft:lime_concrete";
    private static final String LEVEL_BLOCK = "minecraft:green_concrete";
    private static final String LAST = "minecraft:light_blue_concrete";
    private static final String ALERT = "minecraft:red_concrete";
    private static final String PICKED = "minecraft:yellow_concrete";
    private static final String TARGET = "minecraft:lime_concrete";

    // Classic disc colours mapped to the coloured concrete used as token bases.
    private static final int[] DISC_RGB = {
            0xE9ECEC, 0x080A0F, 0xF1AF15, 0x8E2121, 0x2389C7
    };
    /**
     * Parallel to DISC_RGB: disc finds the index of the nearest RGB value and returns the block at
     * that same index, so both arrays must keep the same length and order.
     */
    private static final String[] DISC_BLOCK = {
            "minecraft:white_concrete", "minecraft:black_concrete", "minecraft:yellow_concrete",
            "minecraft:red_concrete", "minecraft:light_blue_concrete"
    };

    // Shared bot worker: one low-priority daemon thread for all tables.
    private static final ExecutorService BOTS = Executors.newSingleThreadExecutor(runnable -> {
        // The single worker thread serves every table, so bot searches queue one behind another;
        // the BOT_STALL check in tickInner keeps a long queue from holding any one game forever.
        Thread thread = new Thread(runnable, "bm-minigames-bot");
        // As a daemon thread, a pending bot search never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    // ---- Hooks set by the rest of the plugin -------------------------------------------------

    /** True if the player sits at any table at all. */
    public static Predicate<ServerPlayer> seatedAnywhere = player -> false;

    /** Called as a player is about to take a seat, before the seat is taken. */
    public static BiConsumer<ServerPlayer, TurnTable> beforeSit = (player, table) -> {};

    /**
     * Also names the renderer's entity group ("bmg_" + id); fromJson accepts only 1 to 16
     * characters of lowercase letters, digits and underscores.
     */
    public final String id;
    public final String gameId;
    public final ResourceKey<Level> dimension;
    /**
     * Board corner at floor height: square columns run along +x from here and rows along z, and
     * every Control and Box offset is relative to this position.
     */
    public final BlockPos origin;
    private final Theme theme;

    /**
     * Taken from the first game's view at construction and never changed afterwards; reconcile
     * draws nothing if a later view reports a different size.
     */
    public final int width;
    public final int height;
    /**
     * Four for memory pairs, two for every other game; sizes seats, seatNames and bots.
     */
    public final int stands;

    private final boolean flexible;               // memory_pairs: any number from 1 to 4
    /**
     * Immutable (List.copyOf); controlAt, drawControlLabels and buildPlatforms all read the same
     * list.
     */
    private final List<Control> controls;
    private final List<Box> platforms;            // platform floors behind the stands
    /**
     * Bounding box of the board, a one-block rim and every platform, spanning y 0 to 2; inBox,
     * loaded and the renderer's region are all derived from it.
     */
    private final Box footprint;
    /**
     * Owns every display entity of this table; renderAll clears them all with killAll before
     * drawing again.
     */
    private final DisplayRenderer renderer;

    private final UUID[] seats;                   // null = free or taken over by a bot
    private final String[] seatNames;             // for messages when the holder is offline
    private final boolean[] bots;                 // a bot holds this stand

    private final Map<Integer, String> entityAt = new HashMap<>();  // square -> piece entity
    private final Map<Integer, String> keyAt = new HashMap<>();     // square -> glyph|colour of that piece
    private final Map<Integer, String> blockAt = new HashMap<>();   // square -> last placed backdrop block id
    /**
     * Game time of each player's last accepted tap, used for CLICK_COOLDOWN; forget removes the
     * entry when a player disconnects.
     */
    private final Map<UUID, Long> lastClick = new HashMap<>();

    private Consumer<ServerPlayer> onExit = player -> {};

    /**
     * Replaced only by the constructor, fromJson, and for memory pairs by newGame and relineup; a
     * bot result is applied only if this reference is still the exact object the bot read.
     */
    private TurnGame game;
    /**
     * Holds strictly increasing stand numbers, indexed by game.turn(): always {0, 1} for two-seat
     * games, and one entry per taking-part stand for memory pairs.
     */
    private int[] lineup;     // stand of each game seat
    /**
     * Bot difficulty from 1 to 3, passed straight to botMove.
     */
    private int botLevel = 1;
    /**
     * relineup resets with this same seed, so a memory-pairs deal that only changes its seat count
     * is rebuilt from the same seed.
     */
    private long seed = 1;

    /**
     * Square chosen as the first tap of a two-step move, or -1 when nothing is picked; drawMarkers
     * paints it and its slide targets.
     */
    private int selected = -1;
    private int chainCell = -1;   // a forced double jump is in progress
    /**
     * Last move's squares for the light-blue marks; -1 means none, and fromJson discards values
     * outside the board.
     */
    private int lastFrom = -1;
    private int lastTo = -1;

    // NEW GAME during a running game with other players needs a different seated player to
    // agree within AGREE_WINDOW.
    private long lastNewGame = -1000L;
    /**
     * Likewise starts well outside AGREE_WINDOW, so no request counts as pending until someone
     * asks.
     */
    private long newGameAskedAt = -1000L;
    /**
     * Player whose NEW GAME request is waiting for agreement; cleared when they leave, on every
     * new game and on every load.
     */
    private UUID newGameAskedBy;

    /**
     * False forces a full renderAll before the next click or command, and on the next tick while
     * someone watches.
     */
    private boolean rendered;
    private boolean redrawNext;   // redraw on the next tick
    /**
     * Lets tickInner notice the moment someone comes back into watching range and rebuild the
     * drawing for them.
     */
    private boolean hadWatchers;
    /**
     * Starts far enough in the past that the first failure is logged at once, while now minus this
     * value still fits in a long.
     */
    private long lastErrorLogMs = -4611686018427387904L;  // throttle for failure lines in the server log
    private long failedAtMs = -4611686018427387904L;      // last captured failure: pauses the rendering retries
    /**
     * Counts moves since the last new game or load; together with positionLoaded it decides
     * started().
     */
    private int movesPlayed;
    /**
     * Set by loadState and saved as "loaded", so a loaded position counts as started even before
     * any move.
     */
    private boolean positionLoaded;

    /**
     * Pending bot search, or null; botSnapshot, botGame and botDueAt describe the exact position
     * and earliest game tick at which its result may be applied.
     */
    private Future<TurnGame.Move> botJob;
    private String botSnapshot;
    private TurnGame botGame;       // the exact game object the bot read
    private long botDueAt = -1;
    private JsonObject lastJson;    // the last good table JSON, served if saving ever fails

    /** Returned by {@link #loadState} when a save was applied but could not be drawn. */
    public static final String LOADED_NOT_DRAWN =
            "position loaded, but the table could not redraw (see the server log)";

    static {
        // Logged once, when the class is first loaded.
        LOG.info("Tables draw only when ServerLevel.hasChunk and ServerLevel.areEntitiesLoaded(ChunkPos.pack) hold for every chunk of their footprint");
    }

    public TurnTable(String id, String gameId, ResourceKey<Level> dimension, BlockPos origin, Theme theme) {
        // Checked before any field is set, so an unknown game never yields a half-built table.
        if (!GAME_IDS.contains(gameId)) throw new IllegalArgumentException("unknown game: " + gameId);
        this.id = id;
        this.gameId = gameId;
        this.dimension = dimension;
        this.origin = origin;
        this.theme = theme;
        this.stands = stands(gameId);
        this.flexible = gameId.equals("memory_pairs");

        // Memory pairs starts with only stand 0 taking part, and relineup grows the line-up as
        // players and bots join; other games seat every stand from the start.
        this.lineup = flexible ? new int[]{0} : identity(stands);
        this.game = create(gameId, lineup.length);
        // Reset before view so the board size read next comes from a dealt game.
        this.game.reset(seed);
        TurnGame.View size = game.view(-1);
        this.width = size.width();
        this.height = size.height();

        // Order matters: platforms come from the console positions and the footprint from the
        // platforms.
        this.controls = buildControls(gameId, width, height, stands);
        this.platforms = buildPlatforms(controls, width, height, stands);
        this.footprint = bounds(platforms, width, height);

        // The renderer's region is the footprint widened by one block on each side, from 2 below
        // to 8 above the origin, the same vertical band inBox uses.
        this.renderer = new DisplayRenderer("bmg_" + id,
                origin.offset(footprint.x1 - 1, -2, footprint.z1 - 1),
                origin.offset(footprint.x2 + 1, 8, footprint.z2 + 1));
        this.seats = new UUID[stands];
        this.seatNames = new String[stands];
        this.bots = new boolean[stands];
    }

    /** Sets what the EXIT console does for a player. */
    public void onExit(Consumer<ServerPlayer> onExit) {
        // Replaces the previous handler; the default does nothing.
        this.onExit = onExit;
    }

    // ---- failure containment ------------------------------------------------------------------
    //
    // The entry points below catch a failure, log it (throttled), stop the bot and book a redraw
    // instead of letting the error escape.

    /** Contain one failure: log it (throttled), drop any bot job, redraw. */
    private void failed(String what, RuntimeException error) {
        // Wall-clock time, because both throttles here must work even if the game clock is not
        // advancing.
        long now = System.currentTimeMillis();
        if (now - lastErrorLogMs >= ERROR_LOG_MS) {
            lastErrorLogMs = now;
            LOG.error("Table {}: {} failed; the table stops its bot and redraws", id, what, error);
        }
        try {
            // Clearing the job here also keeps a half-finished search from landing on a position
            // the failure may have left inconsistent.
            cancelBot();      // results are re-checked against the live game; a dropped job is never applied
        } catch (RuntimeException ignored) {
            // Dropping the reference is enough, since tickInner only looks at a result while
            // botJob is non-null.
            botJob = null;
        }
        this.failedAtMs = now;  // pause the rendering retries for RETRY_MS (see tick)
        // Only redrawNext is set, not rendered = false, so clicks do not force their own redraw
        // while the retry pause is running.
        redrawNext = true;
    }

    /** Books a full redraw for the next tick. */
    public void markRedraw() {
        // Clearing rendered as well makes the next click or command redraw before acting, not only
        // the next tick.
        this.redrawNext = true;
        this.rendered = false;
    }

    // ---- Geometry ----------------------------------------------------------------------------

    public static int stands(String gameId) {
        return gameId.equals("memory_pairs") ? 4 : 2;
    }

    /**
     * For memory pairs the seat count is clamped to 1 through 4 (0 gives 1, 6 gives 4); the other
     * games ignore seatCount and their engine decides its seats.
     */
    public static TurnGame create(String gameId, int seatCount) {
        return switch (gameId) {
            case "chess" -> new Chess();
            case "four_in_a_row" -> new FourInARow();
            case "checkers" -> new Checkers();
            case "memory_pairs" -> new MemoryPairs(Math.max(1, Math.min(4, seatCount)), MEMORY_PAIRS);
            default -> throw new IllegalArgumentException("unknown game: " + gameId);
        };
    }

    /**
     * Builds {0, 1, ..., count - 1}, the line-up where each game seat sits at the stand of the
     * same number.
     */
    private static int[] identity(int count) {
        int[] ids = new int[count];
        for (int k = 0; k < count; k++) ids[k] = k;
        return ids;
    }

    /**
     * Returns the first position of value in ids, or -1; mostly used to map a stand to its turn
     * index in the line-up.
     */
    private static int indexOf(int[] ids, int value) {
        for (int k = 0; k < ids.length; k++) if (ids[k] == value) return k;
        return -1;
    }

    /** Short colour hint for the menu line of a two-seat stand. */
    private static String seatHint(String gameId, int stand) {
        // Null for games whose seat names already say the colour, and standTitle then adds
        // nothing.
        return switch (gameId) {
            case "four_in_a_row" -> stand == 0 ? "yellow discs" : "red discs";
            case "checkers" -> stand == 0 ? "white pieces" : "red pieces";
            default -> null;
        };
    }

    /** The team block for a two-seat stand console. */
    private static String seatBlock(String gameId, int stand) {
        // Memory pairs falls to the default, so all four of its SIT consoles use the same block.
        return switch (gameId) {
            case "chess" -> stand == 0 ? "minecraft:white_concrete" : "minecraft:black_concrete";
            case "four_in_a_row" -> stand == 0 ? "minecraft:yellow_concrete" : "minecraft:red_terracotta";
            case "checkers" -> stand == 0 ? "minecraft:white_concrete" : "minecraft:red_terracotta";
            default -> "minecraft:white_concrete";
        };
    }

    /** One line of the rules, shown under the table's title. */
    private String howTo() {
        // Memory pairs takes the default line.
        return switch (gameId) {
            case "chess" -> "Tap a piece, then a green square. Checkmate wins.";
            case "four_in_a_row" -> "Tap a column to drop a disc. Four in a line wins.";
            case "checkers" -> "Tap a piece, then a green square. Jumping is a must.";
            default -> "Tap two cards. Find a pair and you play again.";
        };
    }

    /**
     * Returns count columns running down from just left of the centre: for size 8 it starts at 2
     * (2, 1, ...), for size 7 also at 2, leaving the middle column free between these and
     * highSlots.
     */
    private static int[] lowSlots(int size, int count) {
        int start = size % 2 == 0 ? size / 2 - 2 : size / 2 - 1;
        int[] slots = new int[count];
        for (int k = 0; k < count; k++) slots[k] = start - k;
        return slots;
    }

    /**
     * Returns count columns running up from size/2 + 1: for size 8 and count 3 that is 5, 6, 7.
     */
    private static int[] highSlots(int size, int count) {
        int[] slots = new int[count];
        for (int k = 0; k < count; k++) slots[k] = size / 2 + 1 + k;
        return slots;
    }

    /** Console positions for every stand, at walking height, centered on their edge. */
    static List<Control> buildControls(String gameId, int width, int height, int stands) {
        List<Control> list = new ArrayList<>();
        int[] low = lowSlots(width, stands);
        int[] high = highSlots(width, 3);

        list.add(new Control(Action.SIT, 0, 0, low[0], 2, height + 1, seatBlock(gameId, 0)));
        for (int k = 1; k < stands; k++) {
            list.add(new Control(Action.BOT, 0, k, low[k], 2, height + 1, BOT_BLOCK));
        }
        list.add(new Control(Action.EXIT, 0, -1, high[0], 2, height + 1, EXIT_BLOCK));

        list.add(new Control(Action.NEW_GAME, 0, -1, high[1], 2, height + 1, NEW_BLOCK));
        list.add(new Control(Action.LEVEL, 0, -1, high[2], 2, height + 1, LEVEL_BLOCK));

        int[] near = lowSlots(width, 2);
        // Mirrored against stand 0 (SIT on the high side, EXIT and NEW GAME on the low side), so
        // SIT falls on the same hand for a player facing the board from either end.
        list.add(new Control(Action.SIT, 1, 1, highSlots(width, 1)[0], 2, -2, seatBlock(gameId, 1)));
        list.add(new Control(Action.EXIT, 1, -1, near[0], 2, -2, EXIT_BLOCK));
        list.add(new Control(Action.NEW_GAME, 1, -1, near[1], 2, -2, NEW_BLOCK));

        // The side stands lay their consoles out along z, so their slots come from height; stand 3
        // mirrors stand 2 the same way stand 1 mirrors stand 0.
        if (stands > 2) {
            int[] left = lowSlots(height, 2);
            int[] free = highSlots(height, 2);
            list.add(new Control(Action.SIT, 2, 2, -2, 2, left[0], seatBlock(gameId, 2)));
            list.add(new Control(Action.EXIT, 2, -1, -2, 2, free[0], EXIT_BLOCK));
            list.add(new Control(Action.NEW_GAME, 2, -1, -2, 2, free[1], NEW_BLOCK));
            list.add(new Control(Action.SIT, 3, 3, width + 1, 2, free[0], seatBlock(gameId, 3)));
            list.add(new Control(Action.EXIT, 3, -1, width + 1, 2, left[0], EXIT_BLOCK));
            list.add(new Control(Action.NEW_GAME, 3, -1, width + 1, 2, left[1], NEW_BLOCK));
        }
        return List.copyOf(list);
    }

    /** Platform floors behind each stand's consoles, never under the board. */
    static List<Box> buildPlatforms(List<Control> controls, int width, int height, int stands) {
        // Each stand's span starts as the board edge plus a one-block rim (-1 to width, or -1 to
        // height) and widens to cover every console of that stand, along x for stands 0 and 1 and
        // along z for 2 and 3.
        int[] lo = {-1, -1, -1, -1};
        int[] hi = {width, width, height, height};
        for (Control control : controls) {
            int v = control.stand() < 2 ? control.dx() : control.dz();
            lo[control.stand()] = Math.min(lo[control.stand()], v);
            hi[control.stand()] = Math.max(hi[control.stand()], v);
        }
        List<Box> list = new ArrayList<>();
        // Each platform is a floor at y 1, three blocks deep, beginning at the console row, so it
        // lies under the consoles and behind them and never reaches the board.
        list.add(new Box(lo[0], 1, height + 1, hi[0], 1, height + 3));
        list.add(new Box(lo[1], 1, -4, hi[1], 1, -2));
        if (stands > 2) {
            list.add(new Box(-4, 1, lo[2], -2, 1, hi[2]));
            list.add(new Box(width + 1, 1, lo[3], width + 3, 1, hi[3]));
        }
        return List.copyOf(list);
    }

    /**
     * Starts from the board plus a one-block rim and grows to cover every box; the result always
     * spans y 0 to 2 whatever heights the boxes have.
     */
    static Box bounds(List<Box> boxes, int width, int height) {
        int minX = -1, maxX = width, minZ = -1, maxZ = height;
        for (Box box : boxes) {
            minX = Math.min(minX, box.x1());
            maxX = Math.max(maxX, box.x2());
            minZ = Math.min(minZ, box.z1());
            maxZ = Math.max(maxZ, box.z2());
        }
        return new Box(minX, 0, minZ, maxX, 2, maxZ);
    }

    /** Relative footprint a table of this game needs. */
    public static Box footprint(String gameId) {
        // Builds a throwaway game only to learn the board size, then runs the same three steps as
        // the constructor, so this result matches a real table's footprint.
        TurnGame.View size = create(gameId, stands(gameId)).view(-1);
        int stands = stands(gameId);
        List<Control> controls = buildControls(gameId, size.width(), size.height(), stands);
        List<Box> platforms = buildPlatforms(controls, size.width(), size.height(), stands);
        return bounds(platforms, size.width(), size.height());
    }

    public List<Control> controls() {
        return controls;
    }

    public List<Box> platforms() {
        return platforms;
    }

    public Box footprint() {
        return footprint;
    }

    // ---- Geometry helpers --------------------------------------------------------------------

    /** Square index to block position; row 0 lies on the edge nearest stand 0. */
    public BlockPos cellBlock(int cell) {
        // Row 0 lies at z = height - 1, next to stand 0: on an 8 by 8 board square 0 is at offset
        // (0, 0, 7) and square 9 at (1, 0, 6).
        return origin.offset(cell % width, 0, (height - 1) - cell / width);
    }

    /** Block position to square index, or -1 outside the board. */
    public int cellAt(BlockPos pos) {
        // Exact inverse of cellBlock, counting only the floor layer at the origin's height: offset
        // (0, 0, 7) on an 8 by 8 board gives square 0.
        int dx = pos.getX() - origin.getX();
        int dz = pos.getZ() - origin.getZ();
        if (pos.getY() != origin.getY() || dx < 0 || dx >= width || dz < 0 || dz >= height) return -1;
        return (height - 1 - dz) * width + dx;
    }

    /** Position and yaw (x, y, z, yaw) of a spot behind a stand, facing the board. */
    public double[] seatSpot(int stand) {
        // The spot is 2 blocks above the origin and 3.5 blocks beyond the board edge, centred
        // along that edge; the yaw turns the player toward the board.
        double x = origin.getX();
        double y = origin.getY() + 2;
        double z = origin.getZ();
        return switch (stand) {
            case 0 -> new double[]{x + width / 2.0, y, z + height + 3.5, 180};
            case 1 -> new double[]{x + width / 2.0, y, z - 3.5, 0};
            case 2 -> new double[]{x - 3.5, y, z + height / 2.0, -90};
            default -> new double[]{x + width + 3.5, y, z + height / 2.0, 90};
        };
    }

    private double cx() {
        return origin.getX() + width / 2.0;
    }

    private double cz() {
        return origin.getZ() + height / 2.0;
    }

    /** Anywhere inside the table's footprint (platforms included) or within {@code margin}. */
    public boolean inBox(ServerPlayer player, int margin) {
        // Players in another dimension are never near the table, whatever their coordinates.
        if (!player.level().dimension().equals(dimension)) return false;
        double dx = player.getX() - origin.getX();
        double dy = player.getY() - origin.getY();
        double dz = player.getZ() - origin.getZ();
        // The margin widens only the horizontal box; vertically the band is always 2 below to 8
        // above the origin.
        return dx >= footprint.x1 - margin && dx <= footprint.x2 + 1 + margin
                && dz >= footprint.z1 - margin && dz <= footprint.z2 + 1 + margin
                && dy >= -2 && dy <= 8;
    }

    /** True when every chunk the table draws in is both generated and entity-loaded. */
    public boolean loaded(ServerLevel level) {
        // The addition binds tighter than >>, so the whole world coordinate is shifted into a
        // 16-block chunk index; >> rounds down, which keeps negative coordinates in the right
        // chunk.
        int minX = origin.getX() + footprint.x1 - 1 >> 4;
        int maxX = origin.getX() + footprint.x2 + 1 >> 4;
        int minZ = origin.getZ() + footprint.z1 - 1 >> 4;
        int maxZ = origin.getZ() + footprint.z2 + 1 >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // Both the chunk and its entities must be loaded, since drawing spawns display
                // entities as well as placing blocks.
                if (!level.hasChunk(cx, cz) || !level.areEntitiesLoaded(ChunkPos.pack(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- Rendering ---------------------------------------------------------------------------

    /** Draws the full board, labels, consoles and state. No-op when the area is not loaded. */
    public void renderAll(ServerLevel level) {
        // Leaving rendered false makes tickInner retry once the chunks are loaded and someone is
        // watching.
        if (!loaded(level)) {
            rendered = false;
            return;
        }
        // Every entity is removed and the three square maps emptied, so reconcile below finds
        // nothing recorded and redraws every square and piece.
        renderer.killAll(level);
        entityAt.clear();
        keyAt.clear();
        blockAt.clear();
        drawControlLabels(level);
        renderer.label(level, cx(), origin.getY() + 6, cz(), theme.gameName(gameId), theme.titleColor, 2.2F);
        renderer.label(level, cx(), origin.getY() + 5.3, cz(), "1. Tap Play.  2. " + howTo(), WHITE, 0.8F);
        renderer.label(level, cx(), origin.getY() + 4.85, cz(),
                "Fan-made \u00b7 Minecraft: Java Edition. Not an official Minecraft product.", "#C8D8E8", 0.6F);
        drawEdgeLabels(level);
        reconcile(level);
        rendered = true;
    }

    /** Files/ranks or column numbers at both facing edges. */
    private void drawEdgeLabels(ServerLevel level) {
        // Chess and checkers get letters across and ranks down; four in a row only column numbers;
        // memory pairs nothing.
        boolean letters = gameId.equals("chess") || gameId.equals("checkers");
        boolean columns = gameId.equals("four_in_a_row");
        if (!letters && !columns) return;
        int x = origin.getX();
        int y = origin.getY();
        int z = origin.getZ();
        for (int i = 0; i < width; i++) {
            String label = letters ? String.valueOf((char) ('a' + i)) : String.valueOf(i + 1);
            // Each label is drawn twice, beyond the near edge (z + height) and the far edge (z -
            // 1), so both seated sides can read it.
            renderer.label(level, x + i + 0.5, y + 1.05, z + height + 0.5, label, BLUE, 0.8F);
            renderer.label(level, x + i + 0.5, y + 1.05, z - 0.5, label, BLUE, 0.8F);
        }
        if (!letters) return;
        for (int i = 0; i < height; i++) {
            String rank = String.valueOf(i + 1);
            // Rank i + 1 is drawn beside row i, which cellBlock puts at z = height - 1 - i, so
            // rank 1 sits on stand 0's side.
            renderer.label(level, x - 0.5, y + 1.05, z + height - 1 - i + 0.5, rank, BLUE, 0.8F);
            renderer.label(level, x + width + 0.5, y + 1.05, z + height - 1 - i + 0.5, rank, BLUE, 0.8F);
        }
    }

    /**
     * Labels on the control consoles themselves, on the face toward each stand. Re-drawn
     * whenever a holder or setting changes.
     */
    private void drawControlLabels(ServerLevel level) {
        if (!loaded(level)) {
            rendered = false;
            return;
        }
        // All console labels are cleared first, so a changed holder or level replaces its old text
        // instead of adding beside it.
        renderer.clearControlLabels(level);
        for (Control control : controls) {
            double x = origin.getX() + control.dx();
            double y = origin.getY() + control.dy() + 0.2;
            double z = origin.getZ() + control.dz();
            String text = controlLabel(control);
            String color = controlColor(control);
            // The text sits just off the console face toward its stand (the 1.02 and -0.02 offsets
            // keep it out of the block) and is turned by the rotation to face that stand.
            switch (control.stand()) {
                case 0 -> renderer.faceLabel(level, x + 0.5, y, z + 1.02, 0.0F, text, color, 0.5F);
                case 1 -> renderer.faceLabel(level, x + 0.5, y, z - 0.02, 180.0F, text, color, 0.5F);
                case 2 -> renderer.faceLabel(level, x - 0.02, y, z + 0.5, 90.0F, text, color, 0.5F);
                default -> renderer.faceLabel(level, x + 1.02, y, z + 0.5, -90.0F, text, color, 0.5F);
            }
        }
    }

    private String controlLabel(Control control) {
        return switch (control.action()) {
            // A SIT console reads "stand up" whenever its target stand has a holder, online or
            // not.
            case SIT -> seats[control.target()] != null
                    ? "Tap again to stand up"
                    : (flexible ? "Play here" : "Play " + standTitle(control.target()));
            case BOT -> bots[control.target()]
                    ? "Tap: stop " + theme.botName + " (" + standTitle(control.target()) + ")"
                    : "Tap: " + theme.botName + " plays " + standTitle(control.target());
            // Depends on botLevel staying between 1 and 3.
            case LEVEL -> theme.botName + " level: " + LEVEL_NAMES[botLevel - 1] + ". Tap to change.";
            case NEW_GAME -> "Tap: NEW GAME";
            case EXIT -> EXIT_LABEL;
        };
    }

    private static String controlColor(Control control) {
        return switch (control.action()) {
            case SIT -> WHITE;
            case BOT, LEVEL -> GREEN;
            case NEW_GAME -> ORANGE;
            case EXIT -> EXIT_COLOR;
        };
    }

    /**
     * For memory pairs a stand has a seat name only while it is in the line-up; otherwise its
     * generic stand name is used. In two-seat games the stand number is also the seat number.
     */
    private String standTitle(int stand) {
        if (flexible) {
            int turn = indexOf(lineup, stand);
            return turn >= 0 ? game.seatName(turn) : STAND_NAMES[stand];
        }
        String hint = seatHint(gameId, stand);
        return game.seatName(stand) + (hint == null ? "" : " (" + hint + ")");
    }

    /**
     * Brings the drawn board in line with the game: square floors always, pieces only when their
     * type or colour identity changed (so tiny state edits redraw nothing they do not have to).
     */
    private void reconcile(ServerLevel level) {
        if (!loaded(level)) {
            rendered = false;
            return;
        }
        TurnGame.View view = game.view(-1);
        // A view of another size would map squares to the wrong blocks, so nothing is drawn;
        // markers are not redrawn either.
        if (view.width() != width || view.height() != height || view.cells().size() != width * height) return;

        for (int i = 0; i < width * height; i++) {
            TurnGame.Cell cell = view.cells().get(i);
            BlockPos pos = cellBlock(i);
            // The floor block is sent as a command only when it differs from the one last placed
            // there, so an unchanged square costs nothing.
            String block = theme.block(cell.base());
            if (!block.equals(blockAt.get(i))) {
                DisplayRenderer.run(level, "setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block);
                blockAt.put(i, block);
            }
            // Colour included: re-coloring a piece redraws the token without waiting for a capture.
            String key = cell.glyph().isEmpty() ? null : cell.glyph() + "|" + cell.color();
            if (!Objects.equals(key, keyAt.get(i))) {
                // The old entity is removed before a new one is spawned, so one square never holds
                // two tokens; an empty glyph leaves the square bare.
                String old = entityAt.remove(i);
                if (old != null) renderer.kill(level, old);
                keyAt.remove(i);
                if (key != null) {
                    entityAt.put(i, renderer.piece(level, pos.getX() + 0.5, pos.getY() + 1.0,
                            pos.getZ() + 0.5, cell.glyph(), cell.color(), disc(cell.color())));
                    keyAt.put(i, key);
                }
            }
        }
        drawMarkers(level);
    }

    /**
     * The concrete base token for a piece in this colour: the nearest of a fixed list of disc
     * colours, never the hex string itself. An unreadable colour gets the first one; games
     * without tokens (memory pairs) take none.
     */
    private String disc(String color) {
        // Null means no base token; only these three games get one.
        if (!gameId.equals("chess") && !gameId.equals("checkers") && !gameId.equals("four_in_a_row")) return null;
        int rgb;
        try {
            // Skips the first character and reads the rest as hex, the "#RRGGBB" form the colour
            // constants here use; a null, short or non-hex string lands in the catch and gets the
            // first disc.
            rgb = Integer.parseInt(color.substring(1), 16);
        } catch (RuntimeException e) {
            return DISC_BLOCK[0];
        }
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int k = 0; k < DISC_RGB.length; k++) {
            long dr = ((rgb >> 16) & 0xFF) - ((DISC_RGB[k] >> 16) & 0xFF);
            long dg = ((rgb >> 8) & 0xFF) - ((DISC_RGB[k] >> 8) & 0xFF);
            long db = (rgb & 0xFF) - (DISC_RGB[k] & 0xFF);
            // Squared distance between the RGB channels, in long; the strict < keeps the earlier
            // index when two discs are equally near.
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = k;
            }
        }
        return DISC_BLOCK[best];
    }

    /** Last move in light blue, the alert square in red, green targets and the yellow selection. */
    private void drawMarkers(ServerLevel level) {
        if (!loaded(level)) {
            rendered = false;
            return;
        }
        renderer.clearMarkers(level);
        // One marker per square: a later put replaces an earlier one, so the selection beats its
        // targets, targets beat the alert, and the alert beats the last-move marks.
        Map<Integer, String> wanted = new LinkedHashMap<>();
        // No last-move marks for memory pairs.
        if (!flexible) {
            if (lastFrom >= 0) wanted.put(lastFrom, LAST);
            if (lastTo >= 0) wanted.put(lastTo, LAST);
        }
        int alert = game.alertSquare();
        // The alert square is range-checked because it comes straight from the engine.
        if (alert >= 0 && alert < width * height) wanted.put(alert, ALERT);
        if (selected >= 0) {
            for (int target : slideTargets(selected)) wanted.put(target, TARGET);
            wanted.put(selected, PICKED);
        }
        wanted.forEach((cell, block) -> {
            BlockPos pos = cellBlock(cell);
            renderer.marker(level, pos.getX(), pos.getY(), pos.getZ(), block);
        });
    }

    /**
     * Several legal moves can share the same from and to squares; the set keeps each target once,
     * in the order first seen, and drops destinations outside the board.
     */
    private List<Integer> slideTargets(int from) {
        LinkedHashSet<Integer> targets = new LinkedHashSet<>();
        for (TurnGame.Move move : game.legalMoves()) {
            if (move.kind() == TurnGame.Kind.SLIDE && move.from() == from
                    && move.to() >= 0 && move.to() < width * height) {
                targets.add(move.to());
            }
        }
        return new ArrayList<>(targets);
    }

    /** Moves the displayed piece instead of respawning it; a piece on the target square is removed. */
    private void animate(ServerLevel level, int from, int to) {
        // The captured token is removed before the mover arrives. The mover's key travels with it,
        // so reconcile afterwards finds the same key on the new square and does not respawn it.
        String captured = entityAt.remove(to);
        if (captured != null) renderer.kill(level, captured);
        keyAt.remove(to);
        String id = entityAt.remove(from);
        String key = keyAt.remove(from);
        // With no token recorded on the from square nothing moves here, and reconcile later draws
        // whatever the game shows.
        if (id != null) {
            BlockPos pos = cellBlock(to);
            renderer.move(level, id, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
            entityAt.put(to, id);
            keyAt.put(to, key);
        }
    }

    // ---- Interaction -------------------------------------------------------------------------

    private boolean holds(ServerPlayer player, int stand) {
        // A free seat holds null, and UUID.equals(null) is false, so nobody holds a free stand.
        return player.getUUID().equals(seats[stand]);
    }

    public boolean holdsAny(ServerPlayer player) {
        for (int k = 0; k < stands; k++) if (holds(player, k)) return true;
        return false;
    }

    private ServerPlayer online(MinecraftServer server, int stand) {
        // Null both for a free stand and for a holder who is offline.
        return seats[stand] == null ? null : server.getPlayerList().getPlayer(seats[stand]);
    }

    private String holderName(MinecraftServer server, int stand) {
        // A bot outranks any stored holder; the literal "nobody" is also what finish checks for.
        if (bots[stand]) return theme.botName;
        ServerPlayer player = online(server, stand);
        return player == null ? "nobody" : player.getName().getString();
    }

    /** The player's display name. */
    private static String name(ServerPlayer player) {
        return player.getName().getString();
    }

    /**
     * Receives table messages: players inside the footprint plus one block, a tighter box than the
     * WATCH_MARGIN used for redraws.
     */
    private List<ServerPlayer> audience(MinecraftServer server) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (inBox(player, 1)) list.add(player);
        }
        return list;
    }

    /** Anyone within WATCH_MARGIN of the table. */
    private boolean watched(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (inBox(player, WATCH_MARGIN)) return true;
        }
        return false;
    }

    private void tell(MinecraftServer server, String text) {
        for (ServerPlayer player : audience(server)) {
            player.sendSystemMessage(Component.literal(text));
        }
    }

    /** Shows a coloured line in the player's action bar. */
    public static void actionBar(ServerPlayer player, String text, String color) {
        // The colour has to be "#RRGGBB" style, since the first character is skipped before hex
        // parsing; the true flag sends the line to the action bar instead of chat.
        player.sendSystemMessage(Component.literal(text).withColor(Integer.parseInt(color.substring(1), 16)), true);
    }

    private void sound(ServerLevel level, String event, float pitch) {
        // Plays to every player within 12 blocks of the table centre, sounding one block above the
        // floor at volume 0.8.
        DisplayRenderer.run(level, "playsound " + event + " master @a[x="
                + (int) cx() + ",y=" + origin.getY() + ",z=" + (int) cz() + ",distance=..12] "
                + (int) cx() + " " + (origin.getY() + 1) + " " + (int) cz() + " 0.8 " + pitch);
    }

    /** Extra block-interaction reach while seated, via a transient modifier. */
    public static void setReach(ServerPlayer player, boolean on) {
        AttributeInstance attribute = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        // A player without this attribute gets no reach change at all.
        if (attribute == null) return;
        // Only add or remove the modifier when its presence has to change.
        boolean have = attribute.getModifier(REACH_ID) != null;
        if (on && !have) attribute.addTransientModifier(new AttributeModifier(REACH_ID, REACH_BONUS,
                AttributeModifier.Operation.ADD_VALUE));
        if (!on && have) attribute.removeModifier(REACH_ID);
    }

    /** Gives or takes the reach bonus depending on whether the player sits at any table. */
    private static void refreshReach(ServerPlayer player) {
        setReach(player, seatedAnywhere.test(player));
    }

    /**
     * Clears every stand the UUID holds, since one player may hold both sides of a two-seat game.
     */
    private void vacate(MinecraftServer server, UUID uuid, ServerPlayer player, String message) {
        boolean seated = false;
        for (int k = 0; k < stands; k++) {
            if (uuid.equals(seats[k])) {
                seats[k] = null;
                seatNames[k] = null;
                seated = true;
            }
        }
        if (player != null) setReach(player, seatedAnywhere.test(player));   // seated elsewhere keeps it
        // Without a freed seat there is nothing to announce or redraw.
        if (!seated) return;
        // A request from a player who left no longer stands.
        if (uuid.equals(newGameAskedBy)) newGameAskedBy = null;
        if (message != null) tell(server, message);
        ServerLevel level = server.getLevel(dimension);
        if (level == null) return;
        // relineup runs first so the labels, the bot and the prompt all use the new line-up;
        // scheduleBot also restarts a bot whose job was running.
        relineup(level);
        drawControlLabels(level);
        scheduleBot(level);
        prompt(level);
    }

    /** A player left the table: free their seats. */
    public void leaveSeats(ServerPlayer player, String reason) {
        // A null reason frees the seats without announcing anything.
        try {
            vacate(player.level().getServer(), player.getUUID(), player,
                    reason == null ? null : name(player) + " left the table (" + reason + ").");
        } catch (RuntimeException e) {
            failed("leaving a seat", e);
        }
    }

    /**
     * Used when only the UUID is known; with no ServerPlayer the reach modifier is left as it is.
     */
    public void forget(MinecraftServer server, UUID uuid, String name) {
        try {
            lastClick.remove(uuid);
            vacate(server, uuid, null, name + " left the table (left the game).");
        } catch (RuntimeException e) {
            failed("a disconnect", e);
        }
    }

    private Control controlAt(BlockPos pos) {
        for (Control control : controls) {
            // Compared in world positions, so only the exact console block matches.
            if (pos.equals(origin.offset(control.dx(), control.dy(), control.dz()))) return control;
        }
        return null;
    }

    /** True when this click belongs to the table (board or a control block). */
    public boolean click(ServerPlayer player, BlockPos pos) {
        if (!player.level().dimension().equals(dimension)) return false;
        int cell = cellAt(pos);
        Control control = controlAt(pos);
        // Clicks on neither the board nor a console go back to the caller untouched.
        if (cell < 0 && control == null) return false;
        try {
            // Returning true even when the click is ignored lets the caller treat the click as
            // handled by the table.
            if (!ready(player)) return true;
            ServerLevel level = player.level();
            // A table that has not drawn since loading or a failure is drawn before the click acts
            // on it.
            if (!rendered) renderAll(level);
            if (control != null) {
                act(player, level, control.action(), control.target());
            } else {
                square(player, level, cell);
            }
        } catch (RuntimeException e) {
            failed("a click", e);  // the click is consumed, never re-thrown into the game's tick
        }
        return true;
    }

    private boolean ready(ServerPlayer player) {
        return ready(player, true);
    }

    private boolean ready(ServerPlayer player, boolean needsNear) {
        if (player.isSpectator() || !player.isAlive()) return false;
        if (needsNear && !inBox(player, 2)) return false;
        long now = player.level().getGameTime();
        // A player with no entry counts from -100, so their first tap always passes; taps at tick
        // 100 and 103 give a 3-tick gap and the second is refused, while one at 105 is accepted.
        if (now - lastClick.getOrDefault(player.getUUID(), -100L) < CLICK_COOLDOWN) return false;
        // Only accepted taps are recorded, so refused taps do not extend the wait.
        lastClick.put(player.getUUID(), now);
        return true;
    }

    /** Whether a sit request can succeed right now: null if so, otherwise the reason. */
    public String sitRefusal(ServerPlayer player, int stand) {
        try {
            if (stand < 0 || stand >= stands) return "This table has stands 0 to " + (stands - 1) + ".";
            if (player.isSpectator() || !player.isAlive()) return "You cannot sit down right now.";
            long now = player.level().getGameTime();
            if (now - lastClick.getOrDefault(player.getUUID(), -100L) < CLICK_COOLDOWN) {
                return "Wait a moment, then try again.";
            }
            if (holds(player, stand)) return null;
            MinecraftServer server = player.level().getServer();
            ServerPlayer occupant = online(server, stand);
            if (occupant != null) return name(occupant) + " is playing here. "
                    + "They can tap their console to stand up.";
            if (bots[stand]) {
                if (!mayControl(player, server)) {
                    return "Only the players at this table can change the " + theme.botName + ".";
                }
                // Taking a stand from the bot also waits for the shared throttle, as sit does.
                if (now - lastAction < ACTION_COOLDOWN) return "Wait a moment, then tap again.";
            }
            return null;
        } catch (RuntimeException e) {
            failed("a sit check", e);
            return "Something went wrong. Try again.";
        }
    }

    /** Console actions arriving by command. Same rules as the console blocks. */
    public boolean command(ServerPlayer player, Action action, int stand) {
        try {
            if (!ready(player)) return false;
            ServerLevel level = player.level();
            if (!rendered) renderAll(level);
            act(player, level, action, stand);
            return true;
        } catch (RuntimeException e) {
            failed("a console command", e);
            return false;
        }
    }

    /** A typed sit request; the distance check is waived. */
    public boolean commandSit(ServerPlayer player, int stand) {
        try {
            if (!ready(player, false)) return false;
            ServerLevel level = player.level();
            if (!rendered) renderAll(level);
            act(player, level, Action.SIT, stand);
            return true;
        } catch (RuntimeException e) {
            failed("a typed sit", e);
            return false;
        }
    }

    /** A chat-typed square, played exactly like a clicked one (two-step selection included). */
    public boolean typedTap(ServerPlayer player, int cell) {
        try {
            if (cell < 0 || cell >= width * height) return false;
            if (!ready(player)) return false;
            ServerLevel level = player.level();
            if (!rendered) renderAll(level);
            int before = movesPlayed;
            square(player, level, cell);
            return movesPlayed != before;
        } catch (RuntimeException e) {
            failed("a typed tap", e);
            return false;
        }
    }

    /** A typed move from one square to another, still checked against the rules. */
    public boolean typedMove(ServerPlayer player, int from, int to) {
        try {
            if (from < 0 || to < 0 || from >= width * height || to >= width * height) return false;
            if (!ready(player)) return false;
            ServerLevel level = player.level();
            if (!rendered) renderAll(level);
            if (!myTurn(player, level)) return false;
            TurnGame.Move move = game.moveForSlide(from, to);
            if (move == null) {
                actionBar(player, "That move is not possible now. Tap a piece to see its green squares.", ORANGE);
                return false;
            }
            return play(level, move, name(player));
        } catch (RuntimeException e) {
            failed("a typed move", e);
            return false;
        }
    }

    /**
     * Whether the player may use the table's consoles: always when seated here or before the
     * game has started; otherwise only while no seated player is online.
     */
    public boolean mayControl(ServerPlayer player, MinecraftServer server) {
        if (holdsAny(player)) return true;
        if (!started()) return true;
        for (int k = 0; k < stands; k++) {
            if (online(server, k) != null) return false;
        }
        return true;
    }

    /**
     * True means refused, after the player has been told why.
     */
    private boolean refused(ServerPlayer player, MinecraftServer server, String message) {
        if (mayControl(player, server)) return false;
        actionBar(player, message, ORANGE);
        return true;
    }

    /** A per-table throttle for the heavy console actions (NEW GAME, BOT, LEVEL). */
    private boolean busy(ServerPlayer player, ServerLevel level, String message) {
        long now = level.getGameTime();
        if (now - lastAction >= ACTION_COOLDOWN) {
            lastAction = now;
            return false;
        }
        actionBar(player, message, ORANGE);
        return true;
    }

    /**
     * Starts at -1000 so the first console action is never throttled.
     */
    private long lastAction = -1000L;

    private void act(ServerPlayer player, ServerLevel level, Action action, int stand) {
        MinecraftServer server = level.getServer();
        String no = "Only the players at this table can change the " + theme.botName + ".";
        switch (action) {
            case SIT -> sit(player, level, stand);
            case BOT -> {
                if (refused(player, server, no)) return;
                toggleBot(player, level, stand);
            }
            case LEVEL -> {
                if (refused(player, server, no)) return;
                if (busy(player, level, "Wait a moment, then tap again.")) return;
                // Cycles 1, 2, 3 and back to 1.
                botLevel = botLevel % 3 + 1;
                tell(server, theme.botName + " level: " + LEVEL_NAMES[botLevel - 1] + ".");
                drawControlLabels(level);
            }
            case NEW_GAME -> askNewGame(player, level);
            case EXIT -> onExit.accept(player);
        }
    }

    /**
     * Tapping a stand you already hold stands you up; an online holder blocks the stand; an
     * offline holder is simply replaced.
     */
    private void sit(ServerPlayer player, ServerLevel level, int stand) {
        if (stand < 0 || stand >= stands) return;
        MinecraftServer server = level.getServer();
        if (holds(player, stand)) {
            String where = standTitle(stand);
            vacate(server, player.getUUID(), player, name(player) + " stood up. " + where + " is free.");
            return;
        }
        ServerPlayer occupant = online(server, stand);
        if (occupant != null) {
            actionBar(player, name(occupant) + " is playing here. They can tap their console to stand up.", ORANGE);
            return;
        }
        boolean wasBot = bots[stand];
        // Taking a stand from the bot is a bot change, so it needs console rights and the shared
        // throttle.
        if (wasBot) {
            if (refused(player, server, "Only the players at this table can change the "
                    + theme.botName + ".")) return;
            if (busy(player, level, "Wait a moment, then tap again.")) return;
        }
        // Runs before any field changes, so the hook sees the table as it was before this player
        // sat down.
        beforeSit.accept(player, this);
        seats[stand] = player.getUUID();
        seatNames[stand] = name(player);
        bots[stand] = false;
        setReach(player, true);
        // For memory pairs before the first move, the new player can join the line-up at once.
        relineup(level);
        // True only in two-seat games where this player now holds every stand.
        boolean both = !flexible;
        for (int k = 0; k < stands; k++) both &= holds(player, k);
        String who;
        if (flexible) {
            // In a started memory-pairs game relineup does nothing, so the new player waits for
            // the next NEW GAME.
            int turn = indexOf(lineup, stand);
            who = turn >= 0
                    ? name(player) + " joins the game as " + game.seatName(turn) + "."
                    : name(player) + " sits down and joins at the next NEW GAME.";
        } else {
            who = name(player) + " plays " + standTitle(stand) + "." + (both ? " (Playing both sides.)" : "");
        }
        String message = (wasBot ? theme.botName + " stopped. " : "") + who;
        tell(server, message);
        // A player seated from outside the audience box, for example by a typed sit, still gets
        // the message directly.
        if (!inBox(player, 1)) player.sendSystemMessage(Component.literal(message));
        if (game.outcome() != null) {
            player.sendSystemMessage(Component.literal("This game is over. Tap NEW GAME to start fresh."));
        } else if (started()) {
            player.sendSystemMessage(Component.literal("A game is in progress. Tap NEW GAME to start fresh."));
        }
        drawControlLabels(level);
        sound(level, "minecraft:block.note_block.chime", 1.2F);
        scheduleBot(level);
        prompt(level);
    }

    private void toggleBot(ServerPlayer player, ServerLevel level, int stand) {
        if (stand <= 0 || stand >= stands) return; // stand 0 never gets a bot
        MinecraftServer server = level.getServer();
        ServerPlayer occupant = online(server, stand);
        // The holder may hand their own stand to the bot; anyone else needs the stand free or held
        // by an offline player.
        if (occupant != null && !holds(player, stand)) {
            actionBar(player, name(occupant) + " is playing " + standTitle(stand) + ".", ORANGE);
            return;
        }
        if (busy(player, level, "Wait a moment, then tap again.")) return;
        bots[stand] = !bots[stand];
        // Turning the bot on evicts any holder, online or offline; refreshReach acts on the player
        // who tapped.
        if (bots[stand] && seats[stand] != null) {
            seats[stand] = null;
            seatNames[stand] = null;
            refreshReach(player);
        }
        relineup(level);
        // Read after relineup, so for a started memory-pairs game it reports that the bot only
        // joins at the next NEW GAME.
        boolean joins = indexOf(lineup, stand) >= 0;
        tell(server, bots[stand]
                ? theme.botName + " plays " + standTitle(stand) + "."
                        + (joins ? "" : " It joins at the next NEW GAME.") + " Tap the green console again to turn it off."
                : theme.botName + " stopped. " + standTitle(stand) + " is free.");
        drawControlLabels(level);
        scheduleBot(level);
        prompt(level);
    }

    /** True when this UUID holds a stand at this table and is online. */
    private boolean seated(MinecraftServer server, UUID uuid) {
        // Used to check that the player who asked for a new game is still seated and online.
        for (int k = 0; k < stands; k++) {
            if (uuid.equals(seats[k]) && online(server, k) != null) return true;
        }
        return false;
    }

    private void askNewGame(ServerPlayer player, ServerLevel level) {
        MinecraftServer server = level.getServer();
        if (refused(player, server, "Only the players at this table can start a new game.")) return;
        long now = level.getGameTime();
        // For memory pairs, a fresh game still restarts when the wanted line-up differs from the
        // current one.
        boolean changed = flexible && !Arrays.equals(lineup, wantedLineup(server));
        // Fresh already and nothing to change: say so instead of asking for agreement.
        if (!started() && game.outcome() == null && !changed) {
            actionBar(player, "The game is already new: " + game.seatName(0) + " moves first.", BLUE);
            return;
        }
        // True when every online seat holder is this player, or no one is online.
        boolean alone = true;
        for (int k = 0; k < stands; k++) {
            ServerPlayer other = online(server, k);
            alone &= other == null || other == player;
        }
        // Only a running game with others present needs a second player to agree.
        boolean needsAgreement = game.outcome() == null && started() && !alone;
        // While agreement is needed, the same player asking again does not count as agreement.
        if (needsAgreement && player.getUUID().equals(newGameAskedBy) && now - newGameAskedAt <= AGREE_WINDOW) {
            actionBar(player, "Waiting for another player at the table to tap NEW GAME.", BLUE);
            return;
        }
        // Blocks a second restart within NEW_GAME_GAP ticks of the last, so two players tapping at
        // once do not restart twice.
        if (now - lastNewGame < NEW_GAME_GAP) {
            actionBar(player, "A new game just started. Wait a moment.", ORANGE);
            return;
        }
        if (busy(player, level, "Wait a moment, then tap NEW GAME again.")) return;
        // The request stands only while the player who made it is still seated and online.
        boolean offered = needsAgreement
                && newGameAskedBy != null && !newGameAskedBy.equals(player.getUUID())
                && seated(server, newGameAskedBy) && now - newGameAskedAt <= AGREE_WINDOW;
        // Without agreement, a running game with others present turns this tap into a new request;
        // a finished, unstarted or lone game restarts at once.
        if (!offered) {
            newGameAskedBy = null;
            if (needsAgreement) {
                newGameAskedBy = player.getUUID();
                newGameAskedAt = now;
                tell(server, name(player)
                        + " wants a new game. Another player at the table taps NEW GAME to agree.");
                return;
            }
            lastNewGame = now;
            // Mixes the game time with System.nanoTime, so two restarts in the same tick still get
            // different seeds.
            newGame(level, (now * -7046029254386353131L) ^ System.nanoTime());
            tell(server, "New game! " + game.seatName(0) + " moves first.");
            return;
        }
        newGameAskedBy = null;
        lastNewGame = now;
        newGame(level, (now * -7046029254386353131L) ^ System.nanoTime());
        tell(server, "New game! " + game.seatName(0) + " moves first.");
    }

    /** Restarts with the given seed, recomputing the seating (memory pairs grows with the line-up). */
    public void newGame(ServerLevel level, long seed) {
        try {
            // Cancelled first, so a search over the old position can never be applied to the new
            // game.
            cancelBot();
            this.seed = seed;
            // Memory pairs rebuilds its game for the current line-up; two-seat games keep their
            // game object and only reset it.
            if (flexible) {
                lineup = wantedLineup(level.getServer());
                game = create(gameId, lineup.length);
            }
            game.reset(this.seed);
            lastFrom = lastTo = -1;
            chainCell = -1;
            selected = -1;
            movesPlayed = 0;
            positionLoaded = false;
            newGameAskedBy = null;
            // A full redraw, since every square may have changed.
            renderAll(level);
            sound(level, "minecraft:block.beacon.activate", 1.4F);
            scheduleBot(level);
            prompt(level);
        } catch (RuntimeException e) {
            failed("a new game", e);
        }
    }

    /** True when a game is underway or the position was loaded from a save. */
    private boolean started() {
        return movesPlayed > 0 || positionLoaded;
    }

    /**
     * Replaces the game with a saved position. The save is loaded and used on a scratch game
     * first; the live table is only touched once that passed.
     *
     * @return null on success, or a readable reason
     */
    public String loadState(ServerLevel level, String state) {
        // The candidate is a separate game, so a bad save leaves the live table untouched.
        TurnGame candidate;
        try {
            candidate = create(gameId, lineup.length);
            candidate.load(state);
            // Reading moves and outcome exercises the loaded position, so a save that loads but
            // fails in use is rejected here too.
            candidate.legalMoves();
            candidate.outcome();
        } catch (RuntimeException e) {
            return "bad save: " + e.getMessage();
        }
        // The candidate is created for the current line-up, so this catches saves written for a
        // different number of seats.
        if (candidate.seatCount() != lineup.length) {
            return "it has " + candidate.seatCount() + " seats; this table plays " + lineup.length;
        }
        TurnGame.View loaded = candidate.view(-1);
        TurnGame.View mine = game.view(-1);
        if (loaded.width() != mine.width() || loaded.height() != mine.height()) {
            return "its board is " + loaded.width() + "x" + loaded.height()
                    + "; this table's is " + mine.width() + "x" + mine.height();
        }
        try {
            cancelBot();
            // The live game object is kept and loaded in place; cancelBot ran first, so no earlier
            // search is applied to it.
            game.load(state);
            lastFrom = lastTo = -1;
            chainCell = -1;
            selected = -1;
            movesPlayed = 0;
            // Marks the game as started, so NEW GAME now needs agreement when other players are
            // present.
            positionLoaded = true;
            newGameAskedBy = null;
        } catch (RuntimeException e) {
            failed("loading a position", e);
            return "it could not be applied (see the server log)";
        }
        try {
            renderAll(level);
            scheduleBot(level);
            prompt(level);
        } catch (RuntimeException e) {
            // The position is in; failed() books the redraw.
            failed("drawing a loaded position", e);
            // The position stays loaded; only the drawing failed, and failed has booked a redraw.
            return LOADED_NOT_DRAWN;
        }
        return null;
    }

    /** The stands that take part: every online seated player and every bot, in stand order. */
    private int[] wantedLineup(MinecraftServer server) {
        List<Integer> list = new ArrayList<>();
        boolean anyone = false;
        for (int k = 0; k < stands; k++) {
            boolean sitting = online(server, k) != null;
            // Offline holders are left out. With stands 0 and 1 empty, a player online at 2 and a
            // bot at 3, the line-up is {2, 3}.
            if (sitting || bots[k]) list.add(k);
            anyone |= sitting;
        }
        // No player online: keep stand 0 so the table still waits for a player.
        if (!anyone && !list.contains(0)) list.add(0, 0);
        int[] out = new int[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = list.get(k);
        return out;
    }

    /** Rebuilds the game for the current line-up while a flexible game has not started yet. */
    private void relineup(ServerLevel level) {
        // Only memory pairs, and only before the first move of an unfinished game; after that the
        // line-up waits for NEW GAME.
        if (!flexible || started() || game.outcome() != null) return;
        int[] wanted = wantedLineup(level.getServer());
        if (Arrays.equals(wanted, lineup)) return;
        cancelBot();
        lineup = wanted;
        game = create(gameId, lineup.length);
        // Reset with the same seed, so the rebuild differs only in its seat count.
        game.reset(seed);
        lastFrom = lastTo = -1;
        chainCell = -1;
        selected = -1;
        reconcile(level);
        drawControlLabels(level);
    }

    // ---- The game loop -----------------------------------------------------------------------

    private boolean myTurn(ServerPlayer player, ServerLevel level) {
        String outcome = game.outcome();
        if (outcome != null) {
            actionBar(player, outcome + " Tap the orange NEW GAME console to play again.", ORANGE);
            return false;
        }
        int turn = game.turn();
        // A turn outside the line-up means no seat can move.
        if (turn < 0 || turn >= lineup.length) return false;
        int stand = lineup[turn];
        if (bots[stand]) {
            actionBar(player, theme.botName + " is thinking...", GREEN);
            return false;
        }
        if (!holds(player, stand)) {
            actionBar(player, holdsAny(player)
                    ? "Wait: it is " + game.seatName(turn) + "'s turn ("
                            + holderName(level.getServer(), stand) + ")."
                    : "To play, tap a 'Play' console at this table first.", ORANGE);
            return false;
        }
        return true;
    }

    private void square(ServerPlayer player, ServerLevel level, int cell) {
        if (!myTurn(player, level)) return;
        int turn = game.turn();
        // Second tap of a two-step move: a legal destination plays it, the same square puts the
        // piece back, and another movable piece becomes the new selection.
        if (selected >= 0) {
            TurnGame.Move move = game.moveForSlide(selected, cell);
            if (move != null) {
                play(level, move, name(player));
                return;
            }
            // During a chained jump only the jumping piece may move, so every other tap is refused
            // and the selection stays.
            if (chainCell >= 0) {
                actionBar(player, "Jump again! Tap a green square.", GREEN);
                return;
            }
            if (cell == selected) {
                selected = -1;
                drawMarkers(level);
                actionBar(player, "Piece put back. Tap a piece to choose again.", BLUE);
                return;
            }
            if (!slideTargets(cell).isEmpty()) {
                select(player, level, cell);
                return;
            }
            actionBar(player, "It cannot go there. Green squares show where it can go.", ORANGE);
            return;
        }
        // First tap: a move that a single tap completes is played at once; otherwise a piece with
        // slide targets is selected.
        TurnGame.Move move = game.moveForTap(cell);
        if (move != null) {
            play(level, move, name(player));
            return;
        }
        if (!slideTargets(cell).isEmpty()) {
            select(player, level, cell);
            return;
        }
        actionBar(player, "Not possible there. " + game.view(turn).status(), ORANGE);
    }

    private void select(ServerPlayer player, ServerLevel level, int cell) {
        selected = cell;
        drawMarkers(level);
        sound(level, "minecraft:block.note_block.hat", 1.6F);
        actionBar(player, "Green squares show where it can go.", GREEN);
    }

    /** One game message prefixed with who said it, in either wording the engines use. */
    private static String said(String name, String seat, String message) {
        // Handles both message styles: with name "A", seat "White" and message "White resigns." it
        // returns "A (White) resigns."; otherwise "A (White): " plus the message.
        if (message.startsWith(seat + " ")) {
            return name + " (" + seat + ")" + message.substring(seat.length());
        }
        return name + " (" + seat + "): " + message;
    }

    /** Plays a move (clicked here or chat-typed), wherever it came from. */
    private boolean play(ServerLevel level, TurnGame.Move move, String who) {
        // The seat name is read before play, because play advances the turn.
        int turn = game.turn();
        if (turn < 0) return false;
        String actor = game.seatName(turn);
        String message = game.play(move);
        // Null means the engine refused the move, and nothing on the table changes.
        if (message == null) return false;
        // Any pending search is stale once the position changes; scheduleBot below starts a new
        // one if a bot owes the next move.
        cancelBot();
        movesPlayed++;
        chainCell = -1;
        selected = -1;
        lastFrom = move.from();
        lastTo = move.to();
        // Move pieces in place; reconcile then redraws whatever else changed.
        if (loaded(level) && move.kind() == TurnGame.Kind.SLIDE && move.from() >= 0 && move.to() >= 0) {
            animate(level, move.from(), move.to());
        }
        // A just-jumped piece with more jumps must keep jumping.
        if (move.kind() == TurnGame.Kind.SLIDE && game.turn() == turn
                && !slideTargets(move.to()).isEmpty()) {
            chainCell = move.to();
            selected = move.to();
        }
        // Runs after animate, so only squares whose floor or token still differ are redrawn.
        reconcile(level);
        tell(level.getServer(), said(who, actor, message));
        sound(level, game.alertSquare() >= 0 ? "minecraft:block.note_block.bell"
                : "minecraft:block.wood.place", 1.0F);
        if (game.outcome() != null) {
            finish(level, message);
        } else {
            scheduleBot(level);
            prompt(level);
        }
        return true;
    }

    private void finish(ServerLevel level, String message) {
        cancelBot();
        MinecraftServer server = level.getServer();
        String outcome = game.outcome();
        // The outcome is announced separately only when the move message did not already contain
        // it.
        if (!message.contains(outcome)) tell(server, outcome);
        sound(level, "minecraft:ui.toast.challenge_complete", 1.0F);
        DisplayRenderer.run(level, String.format(Locale.ROOT,
                "particle minecraft:firework %.2f %d %.2f 3 1 3 0.05 120",
                cx(), origin.getY() + 2, cz()));
        String title;
        int winner = game.winner();
        // A one-seat game has no opponent: winner 0 is treated as success and anything else as
        // game over.
        if (game.seatCount() == 1) {
            title = winner == 0 ? "ALL PAIRS FOUND" : "GAME OVER";
        } else if (winner >= 0 && winner < lineup.length) {
            String holder = holderName(server, lineup[winner]);
            // An offline holder reads as "nobody", so the seat name is shown instead.
            title = cleanName(holder.equals("nobody") ? game.seatName(winner) : holder) + " WINS";
        } else {
            title = "DRAW";
        }
        for (ServerPlayer player : audience(server)) {
            // Runs as each audience player with output suppressed, so @s in the title command
            // targets that player.
            CommandSourceStack source = server.createCommandSourceStack().withEntity(player).withLevel(level)
                    .withSuppressedOutput();
            server.getCommands().performPrefixedCommand(source,
                    "title @s title " + DisplayRenderer.text(title, theme.titleColor));
        }
        for (ServerPlayer player : audience(server)) {
            actionBar(player, outcome + " Tap the orange NEW GAME console to play again.", ORANGE);
        }
    }

    private static String cleanName(String name) {
        // Keeps only ASCII letters, digits, underscores and spaces and cuts to 24 characters, so
        // no other characters from a player name reach the title text.
        String clean = name.replaceAll("[^A-Za-z0-9_ ]", "");
        return clean.length() > 24 ? clean.substring(0, 24) : clean;
    }

    /** Tells everyone at the table whose turn it is and what that seat should do. */
    private void prompt(ServerLevel level) {
        // Nothing is prompted once the game has an outcome; finish has already told everyone.
        if (game.outcome() != null) return;
        int turn = game.turn();
        if (turn < 0 || turn >= lineup.length) return;
        int stand = lineup[turn];
        MinecraftServer server = level.getServer();
        String line;
        if (bots[stand]) {
            line = theme.botName + " is thinking...";
        } else if (online(server, stand) == null) {
            // Only stands other than 0 are pointed to the BOT console, because stand 0 never gets
            // a bot.
            line = game.seatName(turn) + " to move, but nobody sits there. Tap that seat's 'Play' console"
                    + (stand != 0 ? ", or the green BOT console." : ".");
        } else {
            line = holderName(server, stand) + ": "
                    + (chainCell >= 0 ? "Jump again! " : "") + game.view(turn).status();
        }
        for (ServerPlayer player : audience(server)) actionBar(player, line, BLUE);
    }

    // ---- The bot -----------------------------------------------------------------------------

    public void cancelBot() {
        // cancel(false) does not interrupt a search already running; its result is ignored because
        // the reference is dropped here.
        if (botJob != null) botJob.cancel(false);
        botJob = null;
        botSnapshot = null;
        botGame = null;
        botDueAt = -1;
    }

    private boolean botOwesMove() {
        if (game.outcome() != null) return false;
        int turn = game.turn();
        // True only when the seat to move sits at a stand a bot holds.
        return turn >= 0 && turn < lineup.length && bots[lineup[turn]];
    }

    private void scheduleBot(ServerLevel level) {
        // Always cancels first, so a table has at most one search in flight.
        cancelBot();
        if (!botOwesMove()) return;
        String snapshot = game.save();
        // The earliest game tick at which the result may be played, so the bot never answers
        // sooner than BOT_DELAY.
        long due = level.getGameTime() + BOT_DELAY;
        TurnGame copy;
        try {
            // The worker's only input is its own engine built from the snapshot.
            copy = create(gameId, game.seatCount());
            // Loading the saved text into a fresh engine means the worker never touches the live
            // game.
            copy.load(snapshot);
        } catch (RuntimeException e) {
            // The copy failed: the bot uses its first legal move through the ordinary path.
            LOG.warn("Bot could not copy table {}; it plays its first legal move", id, e);
            List<TurnGame.Move> legal = game.legalMoves();
            if (legal.isEmpty()) return;
            botSnapshot = snapshot;
            botGame = game;
            botDueAt = due;
            // An already completed future, so this fallback move still passes the snapshot check
            // in applyBot before it is played.
            botJob = CompletableFuture.completedFuture(legal.get(0));
            return;
        }
        // Built from the game time, the table id's hash and the move count, so searches on
        // different tables or turns draw different random numbers.
        long moveSeed = level.getGameTime() * 31L + id.hashCode() + movesPlayed;
        // Copied into a local before the lambda captures it, so a later level change does not
        // alter this search.
        int difficulty = botLevel;
        botSnapshot = snapshot;
        botGame = game;
        botDueAt = due;
        botJob = BOTS.submit(() -> copy.botMove(new Rng(moveSeed), difficulty));
    }

    private void applyBot(ServerLevel level) {
        // The fields are cleared before anything else, so nothing below can apply the same result
        // twice.
        Future<TurnGame.Move> job = botJob;
        String snapshot = botSnapshot;
        TurnGame game = botGame;
        botJob = null;
        botSnapshot = null;
        botGame = null;

        TurnGame.Move move = null;
        try {
            // Called only once tickInner has seen the job done, so this does not block; a failed
            // or cancelled job leaves move null and botPlay falls back to the first legal move.
            move = job.get();
        } catch (Exception e) {
            LOG.warn("Bot failed at table {}; playing its first legal move instead", id, e);
        }
        // Discarded if the game object was replaced, the position changed since the snapshot, or
        // the turn no longer belongs to a bot.
        if (game != this.game || snapshot == null || !snapshot.equals(this.game.save()) || !botOwesMove()) return;
        botPlay(level, move);
    }

    /**
     * Plays the worker's move if it is still legal, otherwise the first legal move; if the game
     * refuses both, the bot is scheduled again.
     */
    private void botPlay(ServerLevel level, TurnGame.Move worker) {
        List<TurnGame.Move> legal = game.legalMoves();
        if (legal.isEmpty()) return;
        // legal.contains depends on Move equality, so a worker move that is no longer listed is
        // never offered to the game.
        if (worker != null && legal.contains(worker) && play(level, worker, theme.botName)) return;
        TurnGame.Move first = legal.get(0);
        // The first legal move is tried only if it is not the move just refused.
        if (!first.equals(worker) && play(level, first, theme.botName)) {
            if (worker != null) {
                LOG.warn("Table {}: the bot's move was refused; it played its first legal move", id);
            }
            return;
        }
        LOG.warn("Table {}: the game refused the bot's moves; the bot tries again", id);
        // Rescheduling waits another BOT_DELAY ticks, so a repeated refusal retries at that pace
        // instead of every tick.
        scheduleBot(level);
    }

    // ---- Periodic work -----------------------------------------------------------------------

    /** Per-tick work: redraws, bot results and seat checks. Server-thread only. */
    public void tick(MinecraftServer server) {
        try {
            tickInner(server);
        } catch (RuntimeException e) {
            failed("a tick", e);  // nothing reachable from the tick hook may escape it
        }
    }

    private void tickInner(MinecraftServer server) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) return;
        long now = level.getGameTime();

        boolean watched = watched(server);
        // Someone coming back into view triggers a full rebuild, because the drawing may have gone
        // stale while nobody watched.
        if (watched && !hadWatchers) rendered = false;  // someone came back: rebuild
        hadWatchers = watched;
        // After a failure, redraws wait RETRY_MS so a failing redraw cannot repeat every tick.
        boolean cooled = System.currentTimeMillis() - failedAtMs >= RETRY_MS;
        // Redraws when one is booked, or when undrawn and watched, but only after the retry pause
        // and only with every chunk loaded.
        if (cooled && (redrawNext || (!rendered && watched)) && loaded(level)) {
            redrawNext = false;
            renderAll(level);
        }

        // Bot result: validated against the live game before it is applied.
        if (botJob != null) {
            // A finished result waits for botDueAt and for loaded chunks, so the move and its
            // redraw land together.
            if (botJob.isDone() && now >= botDueAt && loaded(level)) {
                applyBot(level);
            } else if (!botJob.isDone()) {
                // A stalled worker must not hold the game: drop the job and play the first legal move.
                if (now >= botDueAt + BOT_STALL && loaded(level)) {
                    LOG.warn("Bot at table {} took too long; it plays its first legal move", id);
                    cancelBot();
                    if (botOwesMove()) botPlay(level, null);
                }
            }
        }
        // Every 10 ticks: restart a missing bot job and check the seated players.
        if (now % 10 != 0) return;
        // Restarts a bot that owes a move but has no job, for example after failed dropped it.
        if (botJob == null && botOwesMove()) scheduleBot(level);

        for (int k = 0; k < stands; k++) {
            if (seats[k] == null) continue;
            UUID uuid = seats[k];
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            // The holder is offline, so the name stored at sit time is used in the message.
            if (player == null) {
                vacate(server, uuid, null, (seatNames[k] == null ? "A player" : seatNames[k])
                        + " left the table (offline).");
            } else if (!player.isAlive() || !inBox(player, 4)) {
                leaveSeats(player, "walked away");
            } else {
                // Reapplied every check; setReach changes nothing when the modifier is already
                // present.
                setReach(player, true);
            }
        }
    }

    /** Starts the bot again for a restored game. */
    public void resume(ServerLevel level) {
        // Needed after a table is restored from a save, since nothing else has scheduled its bot.
        try {
            scheduleBot(level);
        } catch (RuntimeException e) {
            failed("resuming", e);
        }
    }

    // ---- Introspection and persistence -------------------------------------------------------

    /**
     * One line describing the table: the game, who holds each stand (player, bot or nobody),
     * whose turn it is, the move count, the bot level and optionally the raw state.
     */
    public String status(MinecraftServer server, boolean withState) {
        StringBuilder out = new StringBuilder(id + " " + theme.gameName(gameId));
        for (int stand = 0; stand < stands; stand++) {
            // Memory pairs lists stands by position and adds the seat name only for stands in the
            // line-up; two-seat games use seat names directly.
            String name = flexible
                    ? STAND_NAMES[stand] + (indexOf(lineup, stand) >= 0
                            ? " (" + game.seatName(indexOf(lineup, stand)) + ")" : "")
                    : game.seatName(stand);
            out.append(" | ").append(name).append(": ").append(holderName(server, stand));
        }
        int turn = game.turn();
        out.append(" | to move: ").append(turn < 0 ? "-" : game.seatName(turn));
        out.append(" | moves: ").append(movesPlayed);
        out.append(" | bot level: ").append(LEVEL_NAMES[botLevel - 1]);
        if (withState) out.append(" | state: ").append(game.save());
        if (game.outcome() != null) out.append(" | result: ").append(game.outcome());
        return out.toString();
    }

    public static final String EXIT_LABEL = "EXIT: tap to go back";

    /**
     * Each successful build is kept in lastJson, and a failed one returns it; if the first save
     * ever fails, that is null.
     */
    public JsonObject toJson() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("game", gameId);
            json.addProperty("dimension", dimension.identifier().toString());
            JsonArray position = new JsonArray();
            position.add(origin.getX());
            position.add(origin.getY());
            position.add(origin.getZ());
            json.add("origin", position);
            json.addProperty("state", game.save());
            json.addProperty("seed", seed);
            json.addProperty("bot_level", botLevel);
            json.addProperty("moves", movesPlayed);
            if (positionLoaded) json.addProperty("loaded", true);
            json.addProperty("last_from", lastFrom);
            json.addProperty("last_to", lastTo);
            JsonArray botArray = new JsonArray();
            for (boolean b : bots) botArray.add(b);
            json.add("bots", botArray);
            JsonArray lineupArray = new JsonArray();
            for (int seat : lineup) lineupArray.add(seat);
            json.add("lineup", lineupArray);
            lastJson = json;
            return json;
        } catch (RuntimeException e) {
            failed("saving", e);
            return lastJson;  // the last good save
        }
    }

    public static TurnTable fromJson(JsonObject json, Theme theme) {
        String id = json.get("id").getAsString();
        // Unlike loadState, a bad id or unknown game throws out of this method; only the game part
        // below falls back.
        if (!id.matches("[a-z0-9_]{1,16}")) throw new IllegalArgumentException("bad table id");
        String gameId = json.get("game").getAsString();
        JsonArray position = json.getAsJsonArray("origin");
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(json.get("dimension").getAsString()));
        TurnTable table = new TurnTable(id, gameId, dimension,
                new BlockPos(position.get(0).getAsInt(), position.get(1).getAsInt(), position.get(2).getAsInt()), theme);
        if (json.has("bot_level")) {
            // Clamped to 1 through 3, the range LEVEL_NAMES can index.
            table.botLevel = Math.max(1, Math.min(3, json.get("bot_level").getAsInt()));
        }
        if (json.has("seed")) table.seed = json.get("seed").getAsLong();
        if (json.has("bots")) {
            JsonArray botArray = json.getAsJsonArray("bots");
            for (int k = 0; k < Math.min(botArray.size(), table.stands); k++) {
                // Stand 0 never loads as a bot.
                table.bots[k] = k > 0 && botArray.get(k).getAsBoolean();
            }
        }
        // Any failure in this block keeps the freshly dealt game and line-up from the constructor;
        // the seed, bots and bot level read above stay applied.
        try {
            int[] lineup = identity(table.stands);
            if (table.flexible) {
                JsonArray lineupArray = json.getAsJsonArray("lineup");
                if (lineupArray == null || lineupArray.isEmpty() || lineupArray.size() > table.stands) {
                    throw new IllegalArgumentException("bad line-up");
                }
                lineup = new int[lineupArray.size()];
                for (int k = 0; k < lineup.length; k++) {
                    lineup[k] = lineupArray.get(k).getAsInt();
                    // The line-up must hold distinct in-range stands in increasing order, the
                    // shape wantedLineup produces.
                    if (lineup[k] < 0 || lineup[k] >= table.stands || (k > 0 && lineup[k] <= lineup[k - 1])) {
                        throw new IllegalArgumentException("bad line-up");
                    }
                }
            }
            TurnGame game = create(gameId, lineup.length);
            game.load(json.get("state").getAsString());
            TurnGame.View size = game.view(-1);
            // A save whose seat count or board size does not match this table is refused rather
            // than drawn over the wrong squares.
            if (game.seatCount() != lineup.length || size.width() != table.width || size.height() != table.height) {
                throw new IllegalArgumentException("save does not fit the table");
            }
            int cells = table.width * table.height;
            // Fields are assigned only after every check has passed, so a rejected save changes
            // none of them.
            table.game = game;
            table.lineup = lineup;
            table.movesPlayed = json.has("moves") ? Math.max(0, json.get("moves").getAsInt()) : 0;
            table.positionLoaded = json.has("loaded") && json.get("loaded").getAsBoolean();
            table.lastFrom = json.has("last_from") ? json.get("last_from").getAsInt() : -1;
            table.lastTo = json.has("last_to") ? json.get("last_to").getAsInt() : -1;
            // Last-move squares outside the board become -1, so drawMarkers never marks a square
            // that does not exist.
            if (table.lastFrom < -1 || table.lastFrom >= cells) table.lastFrom = -1;
            if (table.lastTo < -1 || table.lastTo >= cells) table.lastTo = -1;
        } catch (RuntimeException e) {
            LOG.warn("Table {} had an unreadable game; starting a new one", id, e);
        }
        return table;
    }
}
