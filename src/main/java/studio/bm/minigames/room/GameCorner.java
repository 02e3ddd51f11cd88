/*
 * Places, builds, maintains and saves a single sky room of minigame tables. plan() derives the
 * room size and every table origin purely from the TABLES and RETIRED footprints, so create,
 * repaired, fromJson, blocked and the border helpers all work from the same layout without storing
 * it. A spot is picked with spotFor and minFor and checked with blocked and fitsInsideBorder; the
 * room is then created and built. tick keeps the tables running and redraws the wall labels when
 * players come near. toJson and fromJson round-trip the room. Saved tables that do not match the
 * plan are set aside in a capped dropped list until repaired() replaces them, and the retired
 * flags drive a sweep of old table slots.
 */
package studio.bm.minigames.room;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import studio.bm.minigames.table.DisplayRenderer;
import studio.bm.minigames.table.TurnTable;
import studio.bm.minigames.theme.Theme;

/**
 * The game corner: one hollow shell room up in the sky holding the game tables,
 * laid out side by side by {@link #plan}.
 */
public final class GameCorner {

    private static final Logger LOG = LoggerFactory.getLogger("bm_minigames");

    /** Preferred centre of the room in the X/Z plane. */
    public static final int ROOM_X = 4096;
    public static final int ROOM_Z = 4096;

    /** Distance kept between the room and the world border when picking a spot. */
    private static final int BORDER_MARGIN = 16;

    /** The heights a room's low corner may sit at. */
    public static final int[] SKY_YS = {230, 200, 260};

    /** Height of the room box, shell included; the lamps hang one row below the ceiling. */
    public static final int SIZE_Y = 10;

    /** Layout grid: margins to the walls and the gap between neighbouring tables. */
    private static final int MARGIN_X = 3;
    /**
     * MARGIN_X applies at both X ends, while MARGIN_N and MARGIN_S apply along Z. None of them
     * includes the one-block shell wall, which plan adds separately.
     */
    private static final int MARGIN_N = 3;
    private static final int MARGIN_S = 4;
    private static final int GAP = 3;

    /** Local Y of the floor row the tables stand on. */
    private static final int FLOOR = 1;

    /** At most this many unloadable saved tables are kept in the save. */
    private static final int MAX_DROPPED = 32;

    /** The block the shell and floor are built from. */
    private static final String SHELL = "minecraft:reinforced_deepslate";

    /** Caches parsed block strings. */
    private static final Map<String, BlockState> STATES = new HashMap<>();

    /** One planned table: a stable save id and the minigame it hosts. */
    public record TableSpec(String id, String gameId) {}

    /** The room's tables, laid out by {@link #plan} from each game's footprint. */
    public static final List<TableSpec> TABLES = List.of(
            new TableSpec ("chess", "chess"),
            new TableSpec ("four", "four_in_a_row"),
            new TableSpec ("checkers", "checkers"),
            new TableSpec ("memory", "memory_pairs"));

    /**
     * A table id that is no longer built. Its slot stays reserved in the layout so that
     * leftover blocks and display entities can be swept away.
     */
    public record Retired(String id, TurnTable.Box footprint) {}

    /**
     * Its fixed footprint is appended after the live footprints in plan and so still counts toward
     * sizeX. Removing it would change the room size, and fromJson's size check would then refuse
     * saved rooms.
     */
    public static final List<Retired> RETIRED =
            List.of(new Retired("trio", new TurnTable.Box(-1, 0, -4, 4, 2, 6)));

    /** Whether the id belongs to a retired table. */
    private static boolean retired(String id) {
        for (Retired retired : RETIRED) {
            if (retired.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Room size and the room-local table origins: live tables first, then retired slots. */
    public record Plan(int sizeX, int sizeZ, List<BlockPos> origins) {}

    /**
     * The box spans min to min + size - 1 on each axis. Every room-local offset, table origins
     * included, is added to min.
     */
    public final ResourceKey<Level> dimension;
    public final BlockPos min;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    /**
     * The list is immutable. From create and repaired it follows TABLES order; from fromJson it
     * follows the save's order, with unplanned entries left out.
     */
    public final List<TurnTable> tables;
    private final Theme theme;

    /** Saved tables that could not be loaded, kept verbatim so a rewrite of the save keeps them. */
    private final List<JsonElement> dropped;

    /** Whether a retired table's slot may still hold blocks; written to the save. */
    private boolean retiredPending;

    /** Whether the retired slots are checked on the next visit. */
    private boolean retiredCheck;

    /** Whether a clear slot may settle {@link #retiredPending}. */
    private final boolean retiredMaySettle;

    /** Whether the room labels are up; cleared when the room is rebuilt. */
    private boolean labelsDrawn;

    /** Whether anyone was near the room at the last scan; labels re-draw when visitors arrive. */
    private boolean hadVisitors;

    /**
     * Callers choose the retired flags. create passes all false. repaired passes the old pending
     * state with a forced check. fromJson passes the saved state with settling allowed.
     */
    private GameCorner(ResourceKey<Level> dimension, BlockPos min, int sizeX, int sizeY, int sizeZ,
                       List<TurnTable> tables, Theme theme, List<JsonElement> dropped,
                       boolean retiredPending, boolean retiredCheck, boolean retiredMaySettle) {
        this.dimension = dimension;
        this.min = min;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // tables is fixed after construction, while dropped stays a mutable copy of the caller's
        // list.
        this.tables = List.copyOf(tables);
        this.theme = theme;
        this.dropped = new ArrayList<>(dropped);
        this.retiredPending = retiredPending;
        this.retiredCheck = retiredCheck;
        this.retiredMaySettle = retiredMaySettle;
    }

    /** The ids of the planned tables. */
    public static List<String> tableIds() {
        // The order follows TABLES, which is also the order of the first plan origins.
        return TABLES.stream().map(TableSpec::id).toList();
    }

    /** The game ids of the planned tables. */
    public static List<String> gameIds() {
        return TABLES.stream().map(TableSpec::gameId).toList();
    }

    /**
     * Lay the tables out in a row by their footprints, followed by the reserved slots of
     * {@link #RETIRED} tables. Pure and deterministic, so the layout does not need to be saved.
     */
    public static Plan plan() {
        // Footprints are collected live tables first, then retired slots. So origin index i
        // matches TABLES index i, and retired slot i sits at TABLES.size() + i.
        List<TurnTable.Box> boxes = new ArrayList<>();
        // minZ and maxZ start at 0, so the origin row always lies within the Z span even if every
        // footprint is on one side of it.
        int minZ = 0;
        int maxZ = 0;
        for (TableSpec spec : TABLES) {
            boxes.add(TurnTable.footprint(spec.gameId()));
        }
        // Retired tables keep their slot so their leftover blocks can be swept.
        for (Retired retired : RETIRED) {
            boxes.add(retired.footprint());
        }
        for (TurnTable.Box box : boxes) {
            minZ = Math.min(minZ, box.z1());
            maxZ = Math.max(maxZ, box.z2());
        }
        // One extra block for the shell wall.
        int originZ = 1 + MARGIN_N - minZ;
        List<BlockPos> origins = new ArrayList<>();
        // cursor is the next free local x. The 1 skips the west wall and MARGIN_X skips the
        // margin, so the first footprint begins at x 4.
        int cursor = 1 + MARGIN_X;
        int lastX = cursor;
        for (TurnTable.Box box : boxes) {
            // Each origin is placed so that its footprint's x1 starts at the cursor. A box with x1
            // = -1 and x2 = 4 at cursor 4 gets originX 5 and ends at x 9; the cursor then moves to
            // 9 + 1 + 3 = 13.
            int originX = cursor - box.x1();
            origins.add(new BlockPos(originX, FLOOR, originZ));
            lastX = originX + box.x2();
            cursor = lastX + 1 + GAP;
        }
        // Width turns the last occupied x index k into a count: the margin, then the east wall at
        // k + 4, plus one. So k = 9 gives 14. Depth likewise adds MARGIN_S, the south wall and one
        // to the last occupied z, originZ + maxZ.
        return new Plan(lastX + MARGIN_X + 2,
                originZ + maxZ + MARGIN_S + 2,
                List.copyOf(origins));
    }

    /** A room centre near {@link #ROOM_X}/{@link #ROOM_Z}, kept inside the world border. */
    public static int[] spotFor(ServerLevel level) {
        // Centres the plan's size on the preferred X and Z through BoxCells.centreInside. It is
        // given the border's extent on each axis and BORDER_MARGIN.
        Plan plan = plan();
        WorldBorder border = level.getWorldBorder();
        int x = BoxCells.centreInside(ROOM_X, border.getMinX(), border.getMaxX(),
                plan.sizeX(), BORDER_MARGIN);
        int z = BoxCells.centreInside(ROOM_Z, border.getMinZ(), border.getMaxZ(),
                plan.sizeZ(), BORDER_MARGIN);
        return new int[] {x, z};
    }

    /** Whether the room's whole box lies inside this world's border. */
    public boolean insideBorder(ServerLevel level) {
        return boxInsideBorder(level, min, sizeX, sizeZ);
    }

    /** Whether a room placed at {@code min} would lie inside this world's border. */
    public static boolean fitsInsideBorder(ServerLevel level, BlockPos min) {
        Plan plan = plan();
        return boxInsideBorder(level, min, plan.sizeX(), plan.sizeZ());
    }

    private static boolean boxInsideBorder(ServerLevel level, BlockPos min, int sizeX, int sizeZ) {
        WorldBorder border = level.getWorldBorder();
        // The far edge, min plus size, is one past the last block and is compared against the
        // border maxima.
        return min.getX() >= border.getMinX() && min.getX() + sizeX <= border.getMaxX()
                && min.getZ() >= border.getMinZ() && min.getZ() + sizeZ <= border.getMaxZ();
    }

    /** The room's low corner for a room centred on the given X/Z at the given Y. */
    public static BlockPos minFor(int centreX, int y, int centreZ) {
        Plan plan = plan();
        // These are integer halves. An odd size such as 25 puts the room at centre - 12 through
        // centre + 12, so the centre column is inside.
        return new BlockPos(centreX - plan.sizeX() / 2, y, centreZ - plan.sizeZ() / 2);
    }

    /**
     * Returns the id's position in TABLES, which is also its index into plan().origins(). Returns
     * -1 when the id is not planned.
     */
    private static int indexOf(String id) {
        for (int i = 0; i < TABLES.size(); i++) {
            if (TABLES.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a world point in the given dimension sits inside the room. */
    public boolean contains(String dimensionId, BlockPos pos) {
        // Compares dimensions by their identifier string, the same form toJson writes.
        return dimension.identifier().toString().equals(dimensionId) && inside(pos, 0);
    }

    /**
     * This is a half-open test: local offsets 0 to size - 1 are inside. margin grows the box on
     * every side, so margin 8 accepts dx from -8 to sizeX + 7.
     */
    private boolean inside(BlockPos pos, int margin) {
        int dx = pos.getX() - min.getX();
        int dy = pos.getY() - min.getY();
        int dz = pos.getZ() - min.getZ();
        return dx >= -margin && dx < sizeX + margin
                && dy >= -margin && dy < sizeY + margin
                && dz >= -margin && dz < sizeZ + margin;
    }

    /** Whether the player stands inside the room. */
    public boolean containsPlayer(ServerPlayer player) {
        return near(player, 0);
    }

    /** Whether the player is within the room's box grown by margin blocks. */
    public boolean near(ServerPlayer player, int margin) {
        // Players in another dimension never count, whatever their coordinates.
        return player.level().dimension().equals(dimension) && inside(player.blockPosition(), margin);
    }

    /** Load every chunk a room placed at {@code min} would cover. */
    public static void loadChunks(ServerLevel level, BlockPos min) {
        Plan plan = plan();
        // Shifting by 4 gives the chunk coordinate with floor rounding, so x = -1 maps to chunk
        // -1, not 0.
        int x1 = min.getX() >> 4;
        // The last block is min + size - 1, so a room ending exactly on a chunk edge does not pull
        // in the next chunk.
        int x2 = (min.getX() + plan.sizeX() - 1) >> 4;
        int z1 = min.getZ() >> 4;
        int z2 = (min.getZ() + plan.sizeZ() - 1) >> 4;
        for (int cx = x1; cx <= x2; cx++) {
            for (int cz = z1; cz <= z2; cz++) {
                level.getChunk(cx, cz);
            }
        }
    }

    /** Whether every chunk around the room, one block beyond it included, is loaded with its entities. */
    private boolean loaded(ServerLevel level) {
        // The range runs from one block before min to min + size, one past the last room block.
        // This covers the label and sweep volumes that reach one block outside the walls.
        for (int cx = (min.getX() - 1) >> 4; cx <= (min.getX() + sizeX) >> 4; cx++) {
            for (int cz = (min.getZ() - 1) >> 4; cz <= (min.getZ() + sizeZ) >> 4; cz++) {
                // Entities are checked as well, because a chunk can be present before its entities
                // are. The entity kill commands issued after this check act on loaded entities.
                if (!level.hasChunk(cx, cz)
                        || !level.areEntitiesLoaded(ChunkPos.pack(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether a room placed at {@code min} is free: {@code null} if it is, otherwise a
     * player-facing reason. Only loaded air counts as free.
     */
    public static String blocked(ServerLevel level, BlockPos min) {
        Plan plan = plan();
        // Both the bottom row and the top row, SIZE_Y - 1 above min, must be within build height.
        if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(min.offset(0, SIZE_Y - 1, 0))) {
            return "The game corner cannot be built at this height.";
        }
        // Scans every cell of the box and returns at the first problem. An unloaded cell is
        // therefore reported before any later non-air one.
        for (int dx = 0; dx < plan.sizeX(); dx++) {
            for (int dy = 0; dy < SIZE_Y; dy++) {
                for (int dz = 0; dz < plan.sizeZ(); dz++) {
                    BlockPos pos = min.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) {
                        return "This area is still loading. Try again in a moment.";
                    }
                    if (!level.getBlockState(pos).isAir()) {
                        return "Something is already up in the sky there, so the game corner was not built.";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a table by linear lookup on its id; returns null when no table has that id.
     */
    public TurnTable table(String id) {
        for (TurnTable table : tables) {
            if (table.id.equals(id)) {
                return table;
            }
        }
        return null;
    }

    public boolean seated(ServerPlayer player) {
        for (TurnTable table : tables) {
            if (table.holdsAny(player)) {
                return true;
            }
        }
        return false;
    }

    /** The floor block a fresh arrival stands on: centred, near the south wall. */
    public BlockPos arrivalFloor() {
        // Local y 1 is the floor row. z = sizeZ - 3 is two rows north of the south wall at sizeZ -
        // 1, the same column arrival() places players over.
        return min.offset(sizeX / 2, FLOOR, sizeZ - 3);
    }

    /** The exit block, beside the arrival spot against the south wall. */
    public BlockPos exitBlock() {
        // Local y 2 sits on the floor. z = sizeZ - 2 is the last inside row, touching the south
        // wall, and x is two blocks east of the arrival column.
        return min.offset(sizeX / 2 + 2, 2, sizeZ - 2);
    }

    /** Whether this block is the room's exit block. */
    public boolean isExit(String dimensionId, BlockPos pos) {
        return dimension.identifier().toString().equals(dimensionId) && pos.equals(exitBlock());
    }

    /** Where a fresh arrival appears, as {@code {x, y, z, yaw}}. */
    public double[] arrival() {
        // Y is one above the floor row, so the player stands on it. z is sizeZ - MARGIN_X + 0.5,
        // the centre of the arrivalFloor row. Yaw 180 faces north, toward the tables.
        return new double[] {min.getX() + sizeX / 2 + 0.5, min.getY() + FLOOR + 1,
                min.getZ() + sizeZ - MARGIN_X + 0.5, 180};
    }

    /** A fresh room with the given theme at the given low corner. */
    public static GameCorner create(ServerLevel level, BlockPos min, Theme theme) {
        Plan plan = plan();
        List<TurnTable> tables = new ArrayList<>();
        // Table i takes plan origin i; the two line up because plan lists TABLES first, in the
        // same order.
        for (int i = 0; i < TABLES.size(); i++) {
            BlockPos origin = plan.origins().get(i);
            tables.add(new TurnTable(TABLES.get(i).id(), TABLES.get(i).gameId(),
                    level.dimension(), min.offset(origin.getX(), origin.getY(), origin.getZ()),
                    theme));
        }
        // A fresh room has no dropped entries and no retired work.
        return new GameCorner(level.dimension(), min, plan.sizeX(), SIZE_Y, plan.sizeZ(),
                tables, theme, List.of(), false, false, false);
    }

    /**
     * A repaired copy of this room: tables that match the plan are kept, every other planned
     * table is replaced by a fresh one, and the unloadable saved tables are dropped.
     */
    public GameCorner repaired() {
        Plan plan = plan();
        List<TurnTable> kept = new ArrayList<>();
        // A table is kept only if its id, game id, origin and dimension all match the plan;
        // otherwise a fresh table takes the slot. Every planned id is present afterwards,
        // including ids missing from the save.
        for (int i = 0; i < TABLES.size(); i++) {
            TableSpec spec = TABLES.get(i);
            BlockPos planned = plan.origins().get(i);
            BlockPos origin = min.offset(planned.getX(), planned.getY(), planned.getZ());
            TurnTable existing = table(spec.id());
            if (existing != null && existing.gameId.equals(spec.gameId())
                    && existing.origin.equals(origin)
                    && existing.dimension.equals(dimension)) {
                kept.add(existing);
            } else {
                kept.add(new TurnTable(spec.id(), spec.gameId(), dimension, origin, theme));
            }
        }
        if (!dropped.isEmpty()) {
            LOG.info("Game corner repair: {} saved table(s) that could not be loaded are replaced by fresh tables",
                    dropped.size());
        }
        // Dropped entries are discarded and retiredPending carries over. retiredCheck is forced on
        // so the next visit sweeps. retiredMaySettle is false, so this instance never clears
        // retiredPending; only a room loaded by fromJson can.
        return new GameCorner(dimension, min, plan.sizeX(), SIZE_Y, plan.sizeZ(), kept,
                theme, List.of(), retiredPending, true, false);
    }

    /** Fill a box given in room-local coordinates; {@code null} mode fills solid, {@code hollow} keeps it empty. */
    private boolean fill(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2,
                         String block, String mode) {
        BlockPos from = min.offset(x1, y1, z1);
        BlockPos to = min.offset(x2, y2, z2);
        // Never write outside the room's own box.
        if (!inside(from, 0) || !inside(to, 0)) {
            LOG.warn("Game corner: refused a fill outside the room box");
            return false;
        }
        // An unparseable block string also returns false with no blocks changed.
        BlockState solid = state(level, block);
        if (solid == null) {
            return false; // unknown block string
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // In hollow mode, cells reported as wall get the block and the rest get air; this is how
        // the shell fill also empties the interior. Flag 2 sends the change to clients without the
        // neighbour-update flag.
        BoxCells.forEach(from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ(), "hollow".equals(mode),
                (x, y, z, wall) -> level.setBlock(cursor.set(x, y, z),
                        wall ? solid : air, 2));
        return true;
    }

    private static BlockState state(ServerLevel level, String block) {
        // Parsed states are cached by their exact string for every room and level. A failed parse
        // is not cached, so it is parsed and logged again on each use.
        BlockState cached = STATES.get(block);
        if (cached != null) {
            return cached;
        }
        try {
            // false disallows NBT in the string; the block registry comes from the level passed
            // in.
            BlockState parsed = BlockStateParser.parseForBlock(
                    level.registryAccess().lookupOrThrow(Registries.BLOCK), block, false)
                    .blockState();
            STATES.put(block, parsed);
            return parsed;
        } catch (CommandSyntaxException e) {
            LOG.warn("Game corner: unknown block {}", block);
            return null;
        }
    }

    /** Whether the arrival floor block has a sturdy top face. */
    public boolean floorReady(ServerLevel level) {
        BlockPos floor = arrivalFloor();
        // Requires a full upward face, not just any non-air block, so an arriving player has
        // something to stand on.
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    /**
     * Converts world positions back to room-local ones, so fill's bounds check also guards table
     * blocks.
     */
    private boolean fillAbs(ServerLevel level, BlockPos from, BlockPos to, String block) {
        return fill(level, from.getX() - min.getX(), from.getY() - min.getY(), from.getZ() - min.getZ(),
                to.getX() - min.getX(), to.getY() - min.getY(), to.getZ() - min.getZ(),
                block, null);
    }

    /**
     * Build the shell, floor, lamps, pillars, the tables' frames, platforms and controls, and the
     * exit block. Returns {@code true} only when every fill succeeded.
     */
    public boolean build(ServerLevel level) {
        // These are the last local indexes on each axis; the shell occupies 0 and max.
        int maxX = sizeX - 1;
        int maxY = sizeY - 1;
        int maxZ = sizeZ - 1;
        // ok is combined with &=, so every later fill still runs after one fails.
        boolean ok = true;
        // The hollow shell goes first: it lays the walls and empties the interior, which the floor
        // and fittings below then build into.
        ok &= fill(level, 0, 0, 0, maxX, maxY, maxZ, SHELL, "hollow");
        ok &= fill(level, 1, FLOOR, 1, maxX - 1, FLOOR, maxZ - 1, SHELL, null);
        // Lamps on a 4-block grid, one row below the ceiling.
        for (int x = 3; x <= maxX - 3; x += 4) {
            for (int z = 3; z <= maxZ - 3; z += 4) {
                ok &= fill(level, x, maxY - 1, z, x, maxY - 1, z, theme.block("lamp"), null);
            }
        }
        // Pillars in the four inner corners.
        for (int x : new int[] {1, maxX - 1}) {
            for (int z : new int[] {1, maxZ - 1}) {
                // Pillars stand on the floor and run up to the lamp row just under the ceiling.
                ok &= fill(level, x, FLOOR + 1, z, x, maxY - 1, z, theme.block("pillar"), null);
            }
        }
        for (TurnTable table : tables) {
            BlockPos origin = table.origin;
            // The frame is a rectangle one block wider on each side than the table's width by
            // height area, laid in the floor row. origin already sits at FLOOR, so FLOOR - 1 adds
            // 0.
            ok &= fillAbs(level, origin.offset(-1, FLOOR - 1, -1),
                    origin.offset(table.width, FLOOR - 1, table.height), theme.block("frame"));
            for (TurnTable.Box platform : table.platforms()) {
                ok &= fillAbs(level, origin.offset(platform.x1(), platform.y1(), platform.z1()),
                        origin.offset(platform.x2(), platform.y2(), platform.z2()),
                        theme.block("console"));
            }
            for (TurnTable.Control control : table.controls()) {
                ok &= fillAbs(level, origin.offset(control.dx(), control.dy(), control.dz()),
                        origin.offset(control.dx(), control.dy(), control.dz()),
                        control.block());
            }
            // Blocks around the table have just been rewritten, so each table is asked to redraw.
            table.markRedraw();
        }
        BlockPos exit = exitBlock();
        ok &= fillAbs(level, exit, exit, "minecraft:brown_concrete");
        // Makes tick redraw the wall labels at its next scan that finds visitors.
        labelsDrawn = false;
        return ok;
    }

    /**
     * Sweep the reserved slots of retired tables: remove their display entities and, where a
     * slot is not clear, lay the shell floor and fill the space above with air.
     */
    private void checkRetired(ServerLevel level) {
        Plan plan = plan();
        // slotsClear records whether every slot was already clear; cleared records whether every
        // repair fill that ran succeeded.
        boolean slotsClear = true;
        boolean cleared = true;
        for (int i = 0; i < RETIRED.size(); i++) {
            Retired retired = RETIRED.get(i);
            // Retired slots follow the live tables in plan().origins().
            BlockPos origin = plan.origins().get(TABLES.size() + i);
            TurnTable.Box slot = retired.footprint();
            BlockPos worldOrigin = min.offset(origin.getX(), origin.getY(), origin.getZ());
            // Display entities tagged bmg_ plus the retired id are killed whether or not the
            // slot's blocks need work. The volume is one block wider than the slot on X and Z and
            // runs from two below to eight above the origin.
            DisplayRenderer.run(level, "kill @e[tag=bmg_" + retired.id() + DisplayRenderer.volume(
                    worldOrigin.offset(slot.x1() - 1, -2, slot.z1() - 1),
                    worldOrigin.offset(slot.x2() + 1, 8, slot.z2() + 1)) + "]");
            // slotClear takes world coordinates, while the fills below take room-local ones; hence
            // the two origins.
            if (slotClear(level, worldOrigin, slot)) {
                continue;
            }
            slotsClear = false;
            // Non-short-circuit & makes both fills run: the shell floor row at the origin, then
            // air from one above it up to the footprint's top.
            cleared = cleared & fill(level, origin.getX() + slot.x1(), origin.getY(),
                    origin.getZ() + slot.z1(), origin.getX() + slot.x2(), origin.getY(),
                    origin.getZ() + slot.z2(), SHELL, null)
                    & fill(level, origin.getX() + slot.x1(), origin.getY() + 1,
                    origin.getZ() + slot.z1(), origin.getX() + slot.x2(),
                    origin.getY() + slot.y2(), origin.getZ() + slot.z2(), "minecraft:air",
                    null);
        }
        // retiredCheck stays on only if a fill failed, so a partly cleared slot is retried on the
        // next visit. A full clear stops checks for this instance.
        retiredCheck = !cleared;
        // retiredPending is cleared only when all slots were already clear and the room came from
        // fromJson. After a clear that had to write blocks it stays true and is saved. The next
        // load then checks once more and settles.
        if (slotsClear && retiredMaySettle) {
            retiredPending = false;
            LOG.info("Game corner: the table slot of an earlier version is clear; no more checks");
        } else if (!slotsClear) {
            if (cleared) {
                LOG.info("Game corner: cleared the table slot of an earlier version ({})",
                        RETIRED.stream().map(Retired::id).toList());
            } else {
                LOG.warn("Game corner: the earlier version's table slot was only partly cleared; tries again on the next visit");
            }
        }
    }

    /** Whether the slot has the shell as its floor and only air above it up to the footprint's top. */
    private boolean slotClear(ServerLevel level, BlockPos origin, TurnTable.Box slot) {
        // If SHELL fails to parse, the floor test is skipped and only the air above is checked.
        BlockState shell = state(level, SHELL);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = slot.x1(); x <= slot.x2(); x++) {
            for (int z = slot.z1(); z <= slot.z2(); z++) {
                if (shell != null && !level.getBlockState(pos.set(origin.getX() + x,
                        origin.getY(), origin.getZ() + z)).equals(shell)) {
                    return false;
                }
                for (int y = 1; y <= slot.y2(); y++) {
                    if (!level.getBlockState(pos.set(origin.getX() + x, origin.getY() + y,
                            origin.getZ() + z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Fill the room's whole box, shell included, with air. */
    public void clear(ServerLevel level) {
        // Mode null writes every cell, walls included, so the whole box becomes air; fill's result
        // is ignored.
        fill(level, 0, 0, 0, sizeX - 1, sizeY - 1, sizeZ - 1, "minecraft:air", null);
    }

    /** Replace the room's labels: title, how-to and notice on the north and south walls, and the exit label. */
    private void drawRoomLabels(ServerLevel level) {
        // Every bmg_room display within one block of the box is removed first, so repeated redraws
        // never stack duplicates.
        DisplayRenderer.run(level, "kill @e[tag=bmg_room" + DisplayRenderer.volume(
                min.offset(-1, -1, -1), min.offset(sizeX, sizeY, sizeZ)) + "]");
        double cx = min.getX() + sizeX / 2.0;
        int floorY = min.getY() + FLOOR;
        for (int side = 0; side < 2; side++) {
            // Side 0 sits 0.05 south of the north wall's inner face at min z + 1 and faces south
            // with yaw 0. Side 1 sits 0.05 north of the south wall's inner face and faces north
            // with yaw 180.
            double z = side == 0 ? min.getZ() + 1.05 : min.getZ() + sizeZ - 1 - 0.05;
            float yaw = side == 0 ? 0f : 180f;
            wall(level, cx, floorY + 5.4, z, yaw,
                    theme.packTitle + "  \u00b7  GAME CORNER", theme.titleColor, 2.2f);
            wall(level, cx, floorY + 4.2, z, yaw,
                    "1. Tap Play at a table.  2. Tap a piece, then a green square, or just tap a square.  3. Playing alone? Tap a green BOT console and the "
                            + theme.botName + " plays.  EXIT takes you back.",
                    "#FFFFFF", 0.9f);
            wall(level, cx, floorY + 3.3, z, yaw,
                    "Fan-made \u00b7 Minecraft: Java Edition. Not an official Minecraft product. Not approved by or associated with Mojang or Microsoft.",
                    "#C8D8E8", 0.7f);
        }
        BlockPos exit = exitBlock();
        // The exit label hangs just off the exit block's north face, 0.2 above its base, facing
        // north into the room.
        wall(level, exit.getX() + 0.5, exit.getY() + 0.2, exit.getZ() - 0.02, 180f,
                "EXIT: tap to go back", "#F5DEB3", 0.5f);
    }

    /** Summon one fixed, fully lit text display on a wall. */
    private static void wall(ServerLevel level, double x, double y, double z, float yaw,
                             String text, String color, float scale) {
        // Locale.ROOT keeps '.' as the decimal mark so the command parses. The bmg_room tag is
        // what drawRoomLabels' kill selector matches.
        DisplayRenderer.run(level, String.format(Locale.ROOT,
                "summon minecraft:text_display %.3f %.3f %.3f {text:%s,"
                        + "billboard:\"fixed\",shadow:1b,line_width:420,alignment:\"center\","
                        + "Rotation:[%.1ff,0f],brightness:{sky:15,block:15},"
                        + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                        + "translation:[0f,0f,0f],scale:[%.2ff,%.2ff,%.2ff]},"
                        + "Tags:[\"bmg\",\"bmg_room\"]}",
                x, y, z, DisplayRenderer.text(text, color), yaw, scale, scale, scale));
    }

    /** Tick every table; every 10 ticks update reach and draw the labels when visitors arrive. */
    public void tick(MinecraftServer server) {
        // Tables tick every server tick; everything below runs only on ticks divisible by 10.
        for (TurnTable table : tables) {
            table.tick(server);
        }
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        try {
            boolean visitorsNearby = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Reach is set for every online player, in any dimension, from whether they sit at
                // one of this room's tables.
                TurnTable.setReach(player, seated(player));
                // A visitor is anyone in this dimension within 8 blocks of the box.
                visitorsNearby |= near(player, 8);
            }
            // An arrival after an empty scan forces a redraw, so the labels are drawn fresh
            // whenever players come back.
            if (visitorsNearby && !hadVisitors) {
                labelsDrawn = false;
            }
            hadVisitors = visitorsNearby;
            if (!labelsDrawn && visitorsNearby) {
                ServerLevel level = server.getLevel(dimension);
                // If the level, its chunks or its entities are not ready, labelsDrawn stays false
                // and the next scan with visitors tries again.
                if (level != null && loaded(level)) {
                    // The retired sweep runs only on these same redraw occasions, before the
                    // labels.
                    if (retiredCheck) {
                        checkRetired(level);
                    }
                    drawRoomLabels(level);
                    labelsDrawn = true;
                }
            }
        } catch (RuntimeException e) {
            // Errors are caught so one failure does not stop later ticks; logging happens at most
            // once per ERROR_LOG_MS.
            long now = System.currentTimeMillis();
            // Starting lastErrorLogMs at Long.MIN_VALUE / 2 makes this difference large and
            // positive. Starting at Long.MIN_VALUE would overflow to a negative value and suppress
            // the first log.
            if (now - lastErrorLogMs >= ERROR_LOG_MS) {
                lastErrorLogMs = now;
                LOG.error("Game corner upkeep failed; it tries again", e);
            }
        }
    }

    /** Minimum time between two logged upkeep errors. */
    private static final long ERROR_LOG_MS = 60000L;

    /** Time of the last logged upkeep error; far in the past so the first failure is logged. */
    private long lastErrorLogMs = Long.MIN_VALUE / 2;

    /**
     * Writes the dimension, the min corner and the size as arrays, then the tables. A table whose
     * toJson returns null is left out.
     */
    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("dimension", dimension.identifier().toString());
        JsonArray minArray = new JsonArray();
        minArray.add(min.getX());
        minArray.add(min.getY());
        minArray.add(min.getZ());
        out.add("min", minArray);
        JsonArray sizeArray = new JsonArray();
        sizeArray.add(sizeX);
        sizeArray.add(sizeY);
        sizeArray.add(sizeZ);
        out.add("size", sizeArray);
        JsonArray tableArray = new JsonArray();
        for (TurnTable table : tables) {
            JsonObject entry = table.toJson();
            if (entry != null) {
                tableArray.add(entry);
            }
        }
        out.add("tables", tableArray);
        // Dropped entries are deep-copied back out; the key is omitted when none remain, as after
        // repaired().
        if (!dropped.isEmpty()) {
            JsonArray droppedArray = new JsonArray();
            for (JsonElement entry : dropped) {
                droppedArray.add(entry.deepCopy());
            }
            out.add("dropped_tables", droppedArray);
        }
        // retired_pending is written only when true; fromJson reads its absence as false.
        if (retiredPending) {
            out.addProperty("retired_pending", true);
        }
        return out;
    }

    /**
     * Throws on a wrong size or height. Missing or malformed top-level fields are read without
     * guards, so they throw as well.
     */
    public static GameCorner fromJson(JsonObject json, Theme theme) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(json.get("dimension").getAsString()));
        JsonArray minArray = json.getAsJsonArray("min");
        JsonArray sizeArray = json.getAsJsonArray("size");
        BlockPos min = new BlockPos(minArray.get(0).getAsInt(), minArray.get(1).getAsInt(),
                minArray.get(2).getAsInt());
        int sizeX = sizeArray.get(0).getAsInt();
        int sizeY = sizeArray.get(1).getAsInt();
        int sizeZ = sizeArray.get(2).getAsInt();
        Plan plan = plan();
        // The size follows from the plan; a saved room of another size is refused.
        if (sizeX != plan.sizeX() || sizeY != SIZE_Y || sizeZ != plan.sizeZ()) {
            throw new IllegalArgumentException("room size " + sizeX + "x" + sizeY + "x" + sizeZ
                    + " does not match the plan " + plan.sizeX() + "x" + SIZE_Y + "x" + plan.sizeZ());
        }
        // The room must sit at one of the planned heights.
        boolean inBand = false;
        // Every band is tested with |=, so the order of SKY_YS does not matter.
        for (int band : SKY_YS) {
            inBand |= min.getY() == band;
        }
        if (!inBand) {
            throw new IllegalArgumentException("room height " + min.getY() + " is not a planned height");
        }
        List<TurnTable> tables = new ArrayList<>();
        List<JsonElement> dropped = new ArrayList<>();
        // A saved retired_pending flag is honoured, and retired entries found below also set it.
        boolean retiredPending = json.has("retired_pending") && json.get("retired_pending").getAsBoolean();
        if (json.has("tables")) {
            for (JsonElement entry : json.getAsJsonArray("tables")) {
                try {
                    JsonObject tableJson = entry.getAsJsonObject();
                    // Retired ids are recognised before TurnTable.fromJson, so their records are
                    // never parsed.
                    if (tableJson.has("id") && retired(tableJson.get("id").getAsString())) {
                        retiredPending = true;
                        continue; // its blocks are the sweep's job, its record is no longer kept
                    }
                    TurnTable table = TurnTable.fromJson(tableJson, theme);
                    int planIndex = indexOf(table.id);
                    // A table counts only if its id is planned, its game id matches that spec and
                    // it is in the room's dimension; its origin must then match too.
                    boolean planned = planIndex >= 0
                            && TABLES.get(planIndex).gameId().equals(table.gameId)
                            && table.dimension.equals(dimension);
                    if (planned) {
                        // A table must sit at its planned origin.
                        BlockPos origin = plan.origins().get(planIndex);
                        planned = table.origin.equals(
                                min.offset(origin.getX(), origin.getY(), origin.getZ()));
                    }
                    // The first accepted table with an id wins, and a later one with the same id
                    // goes to dropped.
                    boolean duplicate = false;
                    for (TurnTable kept : tables) {
                        duplicate |= kept.id.equals(table.id);
                    }
                    if (planned && !duplicate) {
                        tables.add(table);
                    } else {
                        // Kept verbatim in the save, up to the cap.
                        LOG.warn("Game corner: left out saved table {} (unknown, not at its planned spot, or twice); kept in the save until /games repair", table.id);
                        // Once MAX_DROPPED entries are held, further set-aside tables are not kept
                        // in the save.
                        if (dropped.size() < MAX_DROPPED) {
                            dropped.add(entry.deepCopy());
                        }
                    }
                } catch (RuntimeException e) {
                    // One unreadable entry must not stop the rest from loading.
                    LOG.warn("Game corner: a saved table could not be read; kept in the save until /games repair", e);
                    if (dropped.size() < MAX_DROPPED) {
                        dropped.add(entry.deepCopy());
                    }
                }
            }
        }
        // Earlier dropped tables are carried over verbatim, up to the cap; retired ids only mark the slot for a sweep.
        if (json.has("dropped_tables")) {
            for (JsonElement entry : json.getAsJsonArray("dropped_tables")) {
                // The id is read only from an object holding a primitive id, so any other entry is
                // carried over instead of throwing.
                if (entry.isJsonObject() && entry.getAsJsonObject().has("id")
                        && entry.getAsJsonObject().get("id").isJsonPrimitive()
                        && retired(entry.getAsJsonObject().get("id").getAsString())) {
                    retiredPending = true;
                } else if (dropped.size() < MAX_DROPPED) {
                    dropped.add(entry.deepCopy());
                }
            }
        }
        // Missing planned tables are not added here; repaired() does that. retiredCheck mirrors
        // retiredPending so a pending sweep runs on the first visit, and settling is allowed.
        return new GameCorner(dimension, min, sizeX, sizeY, sizeZ, tables, theme, dropped,
                retiredPending, retiredPending, true);
    }
}
