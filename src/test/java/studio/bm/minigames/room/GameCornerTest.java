/*
 * Tests reading a saved corner: a table entry that cannot be used is kept in dropped_tables until a
 * repair replaces it, and a room of another size or height is refused.
 */
package studio.bm.minigames.room;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.bm.minigames.theme.Theme;

class GameCornerTest {
    private static final Theme SPACE = Theme.of("space");

    @TempDir
    Path world;

    /** The save of a fresh corner at the default spot, 4063 230 4084. */
    private JsonObject saved() {
        MinecraftServer server = new MinecraftServer(world, new PrintStream(PrintStream.nullOutputStream()));
        return GameCorner.create(server.overworld(), GameCorner.minFor(4096, 230, 4096), SPACE).toJson();
    }

    private static List<String> ids(GameCorner corner) {
        return corner.tables.stream().map(t -> t.id).toList();
    }

    @Test
    void unusableTablesAreKeptInDroppedTablesUntilRepair() {
        JsonObject save = saved();
        JsonArray tables = save.getAsJsonArray("tables");
        JsonObject moved = tables.get(0).getAsJsonObject(); // chess, one block off its planned origin
        moved.getAsJsonArray("origin").set(0, new JsonPrimitive(4069));
        tables.add(42);
        tables.add(tables.get(1).deepCopy()); // "four" a second time
        GameCorner corner = GameCorner.fromJson(save, SPACE);
        assertEquals(List.of("four", "checkers", "memory"), ids(corner));
        JsonArray dropped = corner.toJson().getAsJsonArray("dropped_tables");
        assertEquals(List.of(moved, new JsonPrimitive(42), tables.get(1)), dropped.asList());
        // Kept through a second load; a repair puts a fresh chess table in its place.
        assertEquals(dropped, GameCorner.fromJson(corner.toJson(), SPACE).toJson().get("dropped_tables"));
        GameCorner repaired = corner.repaired();
        assertEquals(GameCorner.tableIds(), ids(repaired));
        assertFalse(repaired.toJson().has("dropped_tables"));
        BlockPos origin = GameCorner.plan().origins().get(0);
        assertEquals(corner.min.offset(origin.getX(), origin.getY(), origin.getZ()),
                repaired.table("chess").origin);
    }

    @Test
    void aRoomOfAnotherSizeOrHeightIsRefused() {
        JsonObject wide = saved();
        wide.getAsJsonArray("size").set(0, new JsonPrimitive(66));
        assertEquals("room size 66x10x25 does not match the plan 67x10x25",
                assertThrows(IllegalArgumentException.class, () -> GameCorner.fromJson(wide, SPACE)).getMessage());
        JsonObject low = saved();
        low.getAsJsonArray("min").set(1, new JsonPrimitive(229));
        assertEquals("room height 229 is not a planned height",
                assertThrows(IllegalArgumentException.class, () -> GameCorner.fromJson(low, SPACE)).getMessage());
    }
}
