/*
 * Console scripts for the game corner's tables: block positions worked out from GameCorner.plan()
 * and TurnTable's geometry, and a runner for table calls that have no caller inside the mod. That
 * runner is this class's main: it hosts the stand-in console in a child JVM of its own (the mod's
 * state is static) and reads lines starting with @ as calls on a table.
 */
package studio.bm.minigames.table;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.server.Console;
import studio.bm.minigames.MinigamesMod;
import studio.bm.minigames.StandIn;
import studio.bm.minigames.room.GameCorner;
import studio.bm.minigames.theme.Theme;

public final class Tables {
    /** The corner's low corner with the default border. */
    static final BlockPos MIN = new BlockPos(4063, 230, 4084);
    static final String ARRIVAL = " moveto 4096.5 232 4106.5";
    static final Theme SPACE = Theme.of("space");

    private Tables() {}

    /** A table like the planned one of this id in the corner at {@link #MIN}, for its geometry. */
    static TurnTable table(String id) {
        int i = GameCorner.tableIds().indexOf(id);
        BlockPos o = GameCorner.plan().origins().get(i);
        return new TurnTable(id, GameCorner.gameIds().get(i),
                ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld")),
                MIN.offset(o.getX(), o.getY(), o.getZ()), SPACE);
    }

    /** The console block of this action for stand k (SIT and BOT: the stand they serve). */
    static BlockPos control(TurnTable t, TurnTable.Action action, int k) {
        for (TurnTable.Control c : t.controls()) {
            if (c.action() == action && (c.target() >= 0 ? c.target() : c.stand()) == k) {
                return t.origin.offset(c.dx(), c.dy(), c.dz());
            }
        }
        throw new IllegalArgumentException(action + " " + k);
    }

    static String xyz(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /** The command that lays a marker of this block ("lime" stands for minecraft:lime_concrete) on a square. */
    static String marker(TurnTable t, int cell, String color) {
        BlockPos p = t.cellBlock(cell);
        return String.format(Locale.ROOT, "summon minecraft:block_display %d.000 %d.005 %d.000"
                + " {block_state:\"minecraft:%s_concrete\"", p.getX(), p.getY() + 1, p.getZ(), color);
    }

    /** Where a piece on this square stands, as the commands write it. */
    static String spot(TurnTable t, int cell) {
        BlockPos p = t.cellBlock(cell);
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", p.getX() + 0.5, p.getY() + 1.0, p.getZ() + 0.5);
    }

    /** The command that summons this glyph on a square. */
    static String piece(TurnTable t, int cell, String glyph) {
        return "summon minecraft:text_display " + spot(t, cell) + " {text:{\"text\":\"" + glyph + "\"";
    }

    /** A chess square's index from its name, a1 = 0. */
    static int sq(String name) {
        return name.charAt(0) - 'a' + 8 * (name.charAt(1) - '1');
    }

    /** Asserts that the parts come up in this order; returns where the last one starts. */
    static int inOrder(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            int next = out.indexOf(part, at);
            if (next < 0) throw new AssertionError("missing after " + at + ": " + part);
            at = next + 1;
        }
        return at - 1;
    }

    /** Console lines, with a 6-tick pause after each tap so the click cooldown has passed. */
    static final class Script {
        final List<String> lines = new ArrayList<>();

        Script add(String... more) {
            lines.addAll(List.of(more));
            return this;
        }

        Script use(String who, BlockPos pos) {
            return add(who + " use " + xyz(pos), "tick 6");
        }

        Script press(String who, TurnTable t, TurnTable.Action action, int k) {
            return use(who, control(t, action, k));
        }

        Script tap(String who, TurnTable t, int... cells) {
            for (int cell : cells) use(who, t.cellBlock(cell));
            return this;
        }

        /** Chess moves like e2e4: the piece, then its square. */
        Script chess(String who, TurnTable t, String moves) {
            for (String m : moves.split(" ")) tap(who, t, sq(m.substring(0, 2)), sq(m.substring(2, 4)));
            return this;
        }

        Script seat(String who, TurnTable t, int stand) {
            double[] s = t.seatSpot(stand);
            return add(who + " moveto " + s[0] + " " + s[1] + " " + s[2]);
        }

        String run(Path folder) throws Exception {
            return StandIn.run(folder, lines.toArray(String[]::new));
        }

        /** Runs through {@link #main}, where lines starting with @ are table calls. */
        String drive(Path folder) throws Exception {
            Files.createDirectories(folder);
            Path script = Files.write(folder.resolve("calls.txt"), lines);
            Path out = folder.resolve("out.txt");
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstandin.tickMillis=5", "-cp", System.getProperty("java.class.path"), Tables.class.getName(),
                    folder.toString())
                    .redirectErrorStream(true).redirectInput(script.toFile()).redirectOutput(out.toFile()).start();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("the stand-in server did not stop:\n" + Files.readString(out));
            }
            return Files.readString(out, StandardCharsets.UTF_8);
        }
    }

    /** The stand-in console in this process; "@call table [player] args" lines call the table. */
    public static void main(String[] args) throws Exception {
        Console console = new Console(System.out);
        console.start(Path.of(args[0]), List.of("studio.bm.minigames.MinigamesMod"),
                List.of("studio.bm.minigames.client.MinigamesClient"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.startsWith("@")) {
                if (!console.line(line)) return;
                continue;
            }
            String[] w = line.substring(1).split(" ");
            Object result;
            try {
                result = call(console.server(), w);
            } catch (RuntimeException e) {
                result = e;
            }
            System.out.println("[call] " + line.substring(1) + " -> " + result);
        }
        console.line("stop");
    }

    private static Object call(MinecraftServer server, String[] w) {
        if (w[0].equals("botThread")) {
            return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("bm-minigames-bot"));
        }
        if (w[0].equals("build")) return MinigamesMod.qaBuildAt(server, GameCorner.ROOM_X, GameCorner.ROOM_Z);
        GameCorner corner = MinigamesMod.qaCorner();
        if (w[0].equals("ids")) {
            return GameCorner.tableIds() + " " + GameCorner.gameIds() + " " + corner.table("memory").gameId
                    + " " + corner.table("trio");
        }
        TurnTable t = corner.table(w[1]);
        ServerPlayer p = w.length > 2 ? server.getPlayerList().getPlayerByName(w[2]) : null;
        return switch (w[0]) {
            case "status" -> t.status(server, true);
            case "load" -> t.loadState(server.overworld(), w[2]);
            case "newGame" -> {
                t.newGame(server.overworld(), Long.parseLong(w[2]));
                yield "done";
            }
            case "sitRefusal" -> t.sitRefusal(p, Integer.parseInt(w[3]));
            case "mayControl" -> t.mayControl(p, server);
            case "commandSit" -> t.commandSit(p, Integer.parseInt(w[3]));
            case "command" -> t.command(p, TurnTable.Action.valueOf(w[3]), Integer.parseInt(w[4]));
            case "typedTap" -> t.typedTap(p, Integer.parseInt(w[3]));
            case "typedMove" -> t.typedMove(p, Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            default -> throw new IllegalArgumentException(w[0]);
        };
    }
}
