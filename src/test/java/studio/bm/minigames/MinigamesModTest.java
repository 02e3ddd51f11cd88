/*
 * Tests the server side of the mod as players meet it: four runs of the stand-in console, started
 * once for the class, and one test a job reading what its lines printed. A console line "#name"
 * is no action, so the console answers "no player #name is online"; the scripts use such lines to
 * mark where each part begins. The QA hooks have no caller in the mod and are called in-process.
 */
package studio.bm.minigames;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinigamesModTest {
    private static final String SPACE_WELCOME = "Welcome to the COMET DOCK game corner! Walk to a table and tap"
            + " its 'Play' console. Green consoles let the DOCK BOT play. /games leave or an EXIT block takes"
            + " you back.";
    private static final String ROOM = "payload bm_minigames:room_box RoomBox[dimension=minecraft:overworld,"
            + " minX=4063, minY=230, minZ=4084, maxX=4129, maxY=239, maxZ=4108]";
    private static final String ARRIVAL = "4096.5 232.0 4106.5";

    @TempDir
    static Path dir;
    /** What each run printed: players at play, the host repairing, a run that saves, its restart. */
    static String play, repair, save, restart;

    @BeforeAll
    static void runConsoles() throws Exception {
        Path playDir = dir.resolve("play"), repairDir = dir.resolve("repair"), saveDir = dir.resolve("save");
        // An unknown pack; and a save that would load a corner but is larger than 1 MB.
        write(playDir.resolve("config/bm_minigames.json"), "{\"pack\": \"neon\"}");
        write(data(playDir).resolve("games.json"), "{\"corner\": {\"dimension\": \"minecraft:overworld\", "
                + "\"min\": [4063, 230, 4084], \"size\": [67, 10, 25]}}" + " ".repeat(1024 * 1024));
        // Stone in the sky at 230 and 200 over both spots the host builds at, and at 260 over the first.
        write(repairDir.resolve("config/bm_minigames.json"), "{\"pack\": \"racing\"}");
        write(repairDir.resolve("world/blocks/minecraft/overworld.txt"), String.join("\n",
                "4096 235 4096 minecraft:stone", "4096 205 4096 minecraft:stone", "4096 265 4096 minecraft:stone",
                "3950 235 3971 minecraft:stone", "3950 205 3971 minecraft:stone"));
        // A save refused after its return spots were read: its room is not the plan's size.
        write(data(saveDir).resolve("games.json"), "{\"format\": 1, \"returns\":"
                + " {\"f88bed65-b990-367d-b3e9-47d677a8dda4\": {\"dimension\": \"minecraft:the_nether\","
                + " \"pos\": [1.5, 70, 2.5, 0, 0]}}, \"corner\":"
                + " {\"dimension\": \"minecraft:overworld\", \"min\": [4063, 230, 4084], \"size\": [60, 10, 25]}}");
        // The save writes games.json.tmp, then moves it; a hard link to it keeps the first save's text.
        snapshot(saveDir, "built.json");
        ExecutorService side = Executors.newFixedThreadPool(2);
        Future<String> first = side.submit(() -> StandIn.run(saveDir,
                "join alex op", "alex moveto 100.5 64 -50.5", "alex /games", "alex moveto 4072 233 4103.5",
                "alex use 4070 233 4101", "tick 6", "alex use 4069 233 4101", "tick 6",
                "alex use 4072 231 4098", "tick 6", "alex use 4072 231 4096"));
        Future<String> host = side.submit(() -> StandIn.run(repairDir,
                "join alex op", "join bob", "join carl",
                "#norepair", "bob /games repair", "alex /games repair",
                "#heights", "alex /games", "alex break 4096 205 4096", "alex break 4096 265 4096", "alex /games",
                "#floor", "alex break 4096 201 4106", "bob /games", "bob /games repair", "alex /games repair",
                "bob /games",
                "#border", "border 8000", "carl /games", "alex /games repair",
                "alex use 4096 201 4100", "alex use 3950 261 3975", "commands on", "tick 100",
                "bob /games leave",
                "#kept", "border 60", "alex /games repair", "border 59999968", "commands on", "carl /games",
                "tick 10", "commands off"));
        play = StandIn.run(playDir,
                "join alex op", "join bob", "join carl vanilla",
                "#first", "bob /games", "bob use 4096 232 4100",
                "#arrive", "alex moveto 10.5 70 -20.5 minecraft:the_nether", "alex /games", "bob /games",
                "carl /games", "join zed", "zed moveto NaN 64 0", "zed /games",
                "#use", "bob moveto 4072 233 4103.5", "bob use 4070 233 4101", "bob use 4090 232 4100",
                "alex use 4090 232 4100", "carl use 4090 232 4100", "bob use 4000 64 4000",
                "#bucket", "bob hold minecraft:water_bucket", "bob useitem", "alex hold minecraft:lava_bucket",
                "alex useitem", "bob moveto 4059.5 235 4090", "bob useitem", "bob moveto 4058.5 235 4090",
                "bob useitem", "bob hold minecraft:stone", "bob moveto 4072 233 4103.5", "bob useitem",
                "#break", "bob break 4090 231 4100", "alex break 4091 231 4100", "bob break 4000 63 4000",
                "#guard", "join gus", "gus burn", "gus /games", "gus land", "gus fall 5", "gus /games", "gus land",
                "gus hurt", "gus /games", "tick 20", "gus /games", "tick 180", "gus /games", "gus /games",
                "carl /games",
                "#nan", "zed /games leave",
                "#leave", "alex /games leave", "alex use 4090 232 4100", "alex /games leave",
                "bob reach", "bob use 4098 232 4107", "bob reach", "carl moveto 4072 233 4103.5", "carl use 4073 233 4101",
                "join dan", "dan moveto 4096.5 232 4106.5", "dan /games leave",
                "#join", "join erin", "erin /games", "erin /games leave", "erin moveto 4072 233 4103.5",
                "erin use 4070 233 4101", "quit erin", "gus use 4090 232 4100", "join erin",
                "gus use 4090 232 4100", "erin /games leave", "quit carl", "join carl vanilla",
                "join fay", "fay hurt", "quit fay", "join fay", "fay /games");
        save = first.get();
        snapshot(saveDir, "periodic.json");
        restart = StandIn.run(saveDir,
                "join bob", "bob /games", "tick 100", "join alex op", "alex moveto 4096.5 232 4106.5",
                "alex /games leave", "bob /games leave", "tick 20");
        repair = host.get();
        side.shutdown();
    }

    private static Path data(Path run) {
        return run.resolve("world/data/bm_minigames");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, UTF_8);
    }

    private static void snapshot(Path run, String name) throws Exception {
        Files.createFile(data(run).resolve("games.json.tmp"));
        Files.createLink(run.resolve(name), data(run).resolve("games.json.tmp"));
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file, UTF_8)).getAsJsonObject();
    }

    /** The lines printed after the marker line "#name", up to the next marker. */
    private static String part(String out, String name) {
        int start = out.indexOf("no player #" + name + " ");
        assertTrue(start >= 0, "no part " + name + " in:\n" + out);
        start = out.indexOf('\n', start) + 1;
        int end = out.indexOf("no player #", start);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /**
     * These lines in this order, each right after the one before unless ">>" stands between; a
     * line starting with "~" is a pattern.
     */
    private static void seen(String out, String... lines) {
        List<String> actual = out.lines().toList();
        int at = 0;
        boolean skip = true;
        for (String line : lines) {
            if (line.equals(">>")) {
                skip = true;
                continue;
            }
            while (skip && at < actual.size() && !matches(line, actual.get(at))) at++;
            assertTrue(at < actual.size() && matches(line, actual.get(at)),
                    "no " + line + " at line " + at + " of:\n" + out);
            at++;
            skip = false;
        }
    }

    private static boolean matches(String expected, String line) {
        return expected.startsWith("~") ? line.matches(expected.substring(1)) : line.equals(expected);
    }

    /** The bundle a player's client gets on a trip: chunks, then the position. */
    private static String trip(String who, String position) {
        return "~" + Pattern.quote("[client " + who + "] bundle: chunk-cache centre ") + ".*"
                + Pattern.quote(", position " + position);
    }

    @Test
    void job01HostBuildsTheCornerAndArrivesWithTheChunksFirst() throws Exception {
        seen(part(play, "arrive"), "[client alex] " + ROOM, "[client bob] " + ROOM,
                "INFO bm_minigames - Game corner built at 4063, 230, 4084 in minecraft:overworld",
                "[client alex] bundle: chunk-cache centre 256 256, chunk 255 255, chunk 255 256, chunk 255 257,"
                        + " chunk 256 255, chunk 256 256, chunk 256 257, chunk 257 255, chunk 257 256,"
                        + " chunk 257 257, position " + ARRIVAL,
                "[chat] alex: " + SPACE_WELCOME);
        // 230, 200 and 260 all taken, then 230 alone: 200; at the moved spot 230 and 200 taken: 260.
        seen(part(repair, "heights"),
                "[chat] alex: Something is already up in the sky there, so the game corner was not built.", ">>",
                "INFO bm_minigames - Game corner built at 4063, 200, 4084 in minecraft:overworld");
        assertTrue(part(repair, "border").contains("Game corner built at 3917, 260, 3959"), repair);
        // Saved on the build itself, before the host's return spot was remembered.
        JsonObject built = json(dir.resolve("save/built.json"));
        assertEquals("[4063,230,4084]", built.getAsJsonObject("corner").get("min").toString());
        assertEquals(0, built.getAsJsonObject("returns").size());
    }

    @Test
    void job02TravelRefusals() {
        seen(part(play, "first"),
                "[chat] bob: Only the world's host can build the game corner. Ask them to type /games first.");
        seen(part(play, "guard"),
                "[chat] gus: You can't travel while you are burning. Get safe first.",
                "[chat] gus: You can't travel while falling. Land first.",
                "[chat] gus: You were hurt a moment ago. Wait 10 seconds, then try again.",
                "[tick] 20", // hurtTime has run out; the damage stamp still counts
                "[chat] gus: You were hurt a moment ago. Wait 10 seconds, then try again.",
                "[tick] 200", trip("gus", ARRIVAL), ">>",
                "[chat] gus: Wait a few seconds before travelling again.",
                "[chat] carl: You are already in the game corner. /games leave takes you back.");
        seen(part(repair, "floor"), ">>", "[chat] bob: The game corner floor is broken, so nobody can go in."
                + " The host can fix it with /games repair.");
        seen(part(repair, "border"), ">>", "[chat] carl: The game corner is outside this world's border, so"
                + " nobody can go in. The host can move it with /games repair.");
    }

    @Test
    void job03AnyoneEntersOnceTheCornerExists() {
        seen(part(play, "arrive"), ">>", trip("bob", ARRIVAL), "[chat] bob: " + SPACE_WELCOME,
                trip("carl", ARRIVAL), "[chat] carl: " + SPACE_WELCOME);
    }

    @Test
    void job04LeaveGoesBackToTheRememberedSpotOrSafeGround() {
        seen(part(play, "leave"),
                trip("alex", "10.5 70.0 -20.5"),
                "[use] alex client=PASS server=PASS", // in the nether now: the overworld box is elsewhere
                "[chat] alex: You are not in the game corner.", "[reach] bob 12.5",
                "[chat] bob: bob left the table (went back).", ">>",
                trip("bob", "0.5 64.0 0.5"), "[use] bob client=SUCCESS server=SUCCESS", "[reach] bob 4.5",
                trip("carl", "0.5 64.0 0.5"), "[use] carl client=none server=SUCCESS", // the table's EXIT
                "[join] dan", ">>", trip("dan", "4096.5 64.0 4137.5"));
    }

    @Test
    void job05RepairIsTheHostsAndRebuildsInPlaceOrInsideTheBorder() {
        seen(part(repair, "norepair"), "[chat] bob: Only the world's host can repair the game corner.",
                "[chat] alex: There is no game corner yet. Type /games to build it.");
        seen(part(repair, "floor"), ">>", "[chat] bob: Only the world's host can repair the game corner.", ">>",
                "[chat] alex: The game corner was repaired. Its tables redraw when someone is near them.",
                trip("bob", "4096.5 202.0 4106.5"));
        // bob, still in the old corner, is taken along and keeps his way home.
        seen(part(repair, "border"), ">>", trip("bob", "3950.5 262.0 3981.5"), ">>",
                "INFO bm_minigames - Game corner moved inside the world border by alex:"
                        + " 4063, 200, 4084 -> 3917, 260, 3959",
                "[chat] alex: The game corner was outside this world's border, so a new one was built inside it."
                        + " Type /games to go in.", ">>", trip("bob", "0.5 64.0 0.5"));
        // Too small a border for any corner: the one at 3917 260 3959 stays and takes visitors.
        seen(part(repair, "kept"),
                "[chat] alex: This world's border is too small for the game corner, so it was not built.",
                trip("carl", "3950.5 262.0 3981.5"));
    }

    @Test
    void job06ARuntimeErrorInACommandIsReportedSafely() {
        // zed entered from a position that is not a number; going back there is sent unbundled.
        seen(part(play, "nan"), "[client zed] position NaN 64.0 0.0",
                "ERROR bm_minigames - Mini-games: a command failed; carrying on",
                "java.lang.IllegalStateException: Expected game-corner teleport was not bundled", ">>",
                "[failure] zed: Something went wrong. Please try again.");
    }

    @Test
    void job07UseBlockInTheCorner() {
        seen(part(play, "use"), "[chat] bob: bob plays White.", ">>",
                "[use] bob client=SUCCESS server=SUCCESS", // the SIT console
                "[use] bob client=SUCCESS server=FAIL",
                "[use] alex client=SUCCESS server=PASS",
                "[use] carl client=none server=FAIL",
                "[use] bob client=PASS server=PASS");
    }

    @Test
    void job08BucketsNearTheCorner() {
        seen(part(play, "bucket"), "[useitem] bob FAIL", "[useitem] alex PASS",
                "[useitem] bob FAIL", "[useitem] bob PASS", "[useitem] bob PASS"); // 4, 5 out; no bucket
    }

    @Test
    void job09BreakingInTheCorner() {
        seen(part(play, "break"), "[break] bob refused 4090, 231, 4100", "[break] alex broke 4091, 231, 4100",
                "[break] bob broke 4000, 63, 4000");
    }

    @Test
    void job10JoinAndDisconnect() {
        assertFalse(play.contains("[client carl] payload"), play);
        seen(part(play, "leave"), "[join] dan", "[client dan] " + ROOM);
        seen(part(play, "join"), ">>", "[chat] erin: Wait a few seconds before travelling again.", ">>",
                "[chat] erin: erin plays White.", ">>",
                "[chat] erin: erin left the table (left the game).", ">>", "[quit] erin", ">>",
                "[join] erin", "[client erin] " + ROOM,
                "[chat] erin: You are in the COMET DOCK game corner. /games leave takes you back.", ">>",
                trip("erin", "0.5 64.0 0.5"), // no cooldown left from before the quit
                "[quit] carl", "[join] carl", "[join] fay", "[client fay] " + ROOM, "[quit] fay",
                "[join] fay", "[client fay] " + ROOM, trip("fay", ARRIVAL)); // nor the damage stamp
    }

    @Test
    void job11SavedAndLoadedOrKeptAsideWhenBroken() throws Exception {
        Path saveData = data(dir.resolve("save"));
        // Refused and oversized saves are kept aside, and the server starts without a corner.
        for (Path run : List.of(saveData, data(dir.resolve("play")))) {
            try (var files = Files.list(run)) {
                assertEquals(1, files.filter(f -> f.getFileName().toString()
                        .matches("games\\.json\\.broken-\\d{8}T\\d{6}Z")).count(), run.toString());
            }
        }
        assertTrue(save.contains("Mini-games save refused (room size 60x10x25 does not match the plan 67x10x25)"),
                save);
        assertTrue(save.contains("INFO bm_minigames - Game corner built at 4063, 230, 4084"), save);
        assertTrue(play.contains("Mini-games save refused (save is larger than 1 MB); starting fresh"), play);
        // The restart loads the corner, the chess game against the bot, and alex's return spot.
        seen(restart, "INFO bm_minigames - Loaded game corner: 4 tables at 4063, 230, 4084", ">>",
                trip("alex", "100.5 64.0 -50.5"), trip("bob", "0.5 64.0 0.5"));
        // Saved every 100 ticks when changed: bob's return spot while he was in; at the stop, gone
        // again. No spot of the refused save is ever saved.
        JsonObject periodic = json(dir.resolve("save/periodic.json"));
        JsonObject last = json(saveData.resolve("games.json"));
        assertTrue(periodic.get("returns").toString().contains("\"pos\":[0.5,64.0,0.5,0.0,0.0]"),
                periodic.toString());
        assertEquals(0, last.getAsJsonObject("returns").size());
        // The bot resumed and answered e2-e4 after the restart.
        JsonObject chess = last.getAsJsonObject("corner").getAsJsonArray("tables").get(0).getAsJsonObject();
        assertEquals(2, chess.get("moves").getAsInt(), chess.toString());
        assertEquals("[false,true]", chess.get("bots").toString());
    }

    @Test
    void job12ThemeFromConfig() throws Exception {
        assertTrue(repair.contains("[chat] bob: Welcome to the APEX GRID game corner! Walk to a table and tap its"
                + " 'Play' console. Green consoles let the PIT BOT play."), repair);
        assertTrue(part(repair, "border").contains("{text:{\"text\":\"Tyre Stack\""), repair); // a table title
        // A corner pillar: racing red at 200, space cyan at 230 where the config said "neon".
        assertTrue(Files.readAllLines(dir.resolve("repair/world/blocks/minecraft/overworld.txt"))
                .contains("4064 202 4085 minecraft:red_concrete"));
        assertTrue(Files.readAllLines(dir.resolve("play/world/blocks/minecraft/overworld.txt"))
                .contains("4064 232 4085 minecraft:cyan_concrete"));
        assertTrue(play.contains("[chat] alex: " + SPACE_WELCOME), play);
    }

    @Test
    void job22QaHooks(@TempDir Path run) throws Exception {
        PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
        MinecraftServer server = new MinecraftServer(run.resolve("world"), quiet);
        assertNull(MinigamesMod.qaBuildAt(server, 4096, 4096));
        assertEquals(new BlockPos(4063, 230, 4084), MinigamesMod.qaCorner().min);
        assertEquals("space", MinigamesMod.qaPack());
        assertTrue(Files.isRegularFile(data(run).resolve("games.json")));
        server.overworld().getWorldBorder().setSize(60);
        assertEquals("This world's border is too small for the game corner, so it was not built.",
                MinigamesMod.qaBuildAt(server, 0, 0));
        assertEquals(new BlockPos(4063, 230, 4084), MinigamesMod.qaCorner().min);
        ServerPlayer qa = new ServerPlayer(server.overworld(), "qa");
        new ServerGamePacketListenerImpl(server, qa, Set.of());
        MinigamesMod.qaTeleport(qa, "minecraft:the nether", 1, 2, 3, 0, 0);
        assertEquals(List.of(), server.getCommands().history());
        MinigamesMod.qaTeleport(qa, "minecraft:the_nether", 1.25, 70, -3, 90, 10);
        assertEquals(List.of("execute in minecraft:the_nether run tp @s 1.250 70.000 -3.000 90.0 10.0"),
                server.getCommands().history());
        assertEquals("minecraft:the_nether 1.25 70.0 -3.0", qa.level().dimension().identifier() + " "
                + qa.getX() + " " + qa.getY() + " " + qa.getZ());
        // Errors are logged at most once a minute.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            MinigamesMod.qaLog("qa says hello");
            MinigamesMod.qaLogError("a first check", new IllegalStateException("one"));
            MinigamesMod.qaLogError("a second check", new IllegalStateException("two"));
        } finally {
            System.setErr(err);
        }
        String logged = log.toString(UTF_8);
        assertTrue(logged.contains("qa says hello"), logged);
        assertTrue(logged.contains("Mini-games: a first check failed; carrying on"), logged);
        assertFalse(logged.contains("a second check"), logged);
    }

    @Test
    void job24ClientKeepsTheLatestRoomBox() {
        // None before the corner is built; cleared when a client with the mod disconnects, and
        // back with the next join; after the move, the new box replaces the old one.
        seen(part(play, "first"), ">>", "[use] bob client=PASS server=PASS");
        seen(part(play, "join"), ">>", "[quit] erin", "[use] gus client=PASS server=FAIL", "[join] erin",
                "[client erin] " + ROOM, ">>", "[use] gus client=SUCCESS server=FAIL");
        seen(part(repair, "border"), ">>", "[use] alex client=PASS server=PASS",
                "[use] alex client=SUCCESS server=PASS");
    }
}
