/*
 * Supplies the display text and block choices for one of three fixed packs: racing, cyber, or
 * space as the fallback. load reads one word from the config file and passes only a known value to
 * of. of builds the Theme with unchangeable name and block maps. Callers then look up game titles
 * through gameName and block ids by role through block.
 */
package studio.bm.minigames.theme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * The whole-server skin, chosen by one word in bm_minigames.json. Only the
 * built-in packs exist, so no string from the file ever reaches a command, and
 * a malformed or absent file falls back to the space pack.
 */
public final class Theme {

    /**
     * Always racing, cyber or space, because of maps any other value to space.
     */
    public final String pack;
    public final String packTitle;
    public final String botName;
    public final String titleColor;

    /**
     * Keyed by game id. gameName falls back to the id itself for ids that are missing.
     */
    private final Map<String, String> names;
    /**
     * Keyed by role, such as light, dark or frame. Every pack defines the same twelve roles.
     */
    private final Map<String, String> blocks;

    private Theme(String pack, String packTitle, String botName, String titleColor,
                  Map<String, String> names, Map<String, String> blocks) {
        this.pack = pack;
        this.packTitle = packTitle;
        this.botName = botName;
        this.titleColor = titleColor;
        this.names = names;
        this.blocks = blocks;
    }

    public static Theme of(String pack) {
        // Null becomes the empty string, so the string switch does not throw and the default space
        // pack is chosen.
        return switch (pack == null ? "" : pack) {
            case "racing" -> new Theme("racing", "APEX GRID", "PIT BOT", "#FF5A4F",
                    Map.of("chess", "Lap Kings", "four_in_a_row", "Tyre Stack",
                            "checkers", "Wheel Jumps", "memory_pairs", "Badge Match"),
                    Map.ofEntries(
                            Map.entry("light", "minecraft:white_concrete"),
                            Map.entry("dark", "minecraft:gray_concrete"),
                            Map.entry("hidden", "minecraft:red_concrete"),
                            Map.entry("shown", "minecraft:black_concrete"),
                            Map.entry("taken", "minecraft:lime_terracotta"),
                            Map.entry("frame", "minecraft:red_concrete"),
                            Map.entry("floor", "minecraft:gray_concrete"),
                            Map.entry("console", "minecraft:smooth_stone"),
                            Map.entry("wall", "minecraft:white_concrete"),
                            Map.entry("pillar", "minecraft:red_concrete"),
                            Map.entry("glass", "minecraft:gray_stained_glass"),
                            Map.entry("lamp", "minecraft:sea_lantern")));
            case "cyber" -> new Theme("cyber", "AMPERE CITY", "AMP BOT", "#FF4FD8",
                    Map.of("chess", "Amp Kings", "four_in_a_row", "Neon Stack",
                            "checkers", "Chip Jumps", "memory_pairs", "Icon Match"),
                    Map.ofEntries(
                            Map.entry("light", "minecraft:white_concrete"),
                            Map.entry("dark", "minecraft:purple_terracotta"),
                            Map.entry("hidden", "minecraft:purple_concrete"),
                            Map.entry("shown", "minecraft:black_concrete"),
                            Map.entry("taken", "minecraft:lime_terracotta"),
                            Map.entry("frame", "minecraft:magenta_concrete"),
                            Map.entry("floor", "minecraft:black_concrete"),
                            Map.entry("console", "minecraft:polished_blackstone"),
                            Map.entry("wall", "minecraft:gray_concrete"),
                            Map.entry("pillar", "minecraft:magenta_concrete"),
                            Map.entry("glass", "minecraft:magenta_stained_glass"),
                            Map.entry("lamp", "minecraft:sea_lantern")));
            default -> new Theme("space", "COMET DOCK", "DOCK BOT", "#7FDBFF",
                    Map.of("chess", "Galaxy Kings", "four_in_a_row", "Star Stack",
                            "checkers", "Crater Jumps", "memory_pairs", "Lab Match"),
                    Map.ofEntries(
                            Map.entry("light", "minecraft:white_concrete"),
                            Map.entry("dark", "minecraft:light_blue_terracotta"),
                            Map.entry("hidden", "minecraft:blue_concrete"),
                            Map.entry("shown", "minecraft:black_concrete"),
                            Map.entry("taken", "minecraft:lime_terracotta"),
                            Map.entry("frame", "minecraft:cyan_concrete"),
                            Map.entry("floor", "minecraft:light_gray_concrete"),
                            Map.entry("console", "minecraft:smooth_quartz"),
                            Map.entry("wall", "minecraft:white_concrete"),
                            Map.entry("pillar", "minecraft:cyan_concrete"),
                            Map.entry("glass", "minecraft:light_blue_stained_glass"),
                            Map.entry("lamp", "minecraft:sea_lantern")));
        };
    }

    /** Reads the single pack word; anything unreadable means the space pack. */
    public static Theme load(Path configDir) {
        try {
            Path file = configDir.resolve("bm_minigames.json");
            // Paths that are missing or not regular files are rejected before any read, and so are
            // files over 4096 bytes.
            if (!Files.isRegularFile(file) || Files.size(file) > 4096) {
                return of("space");
            }
            // A top-level value that is not an object throws and ends in the catch, and so does a
            // pack value that cannot be read as a string. Either way the result is space.
            JsonObject json = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Trimming and lower-casing accept a value such as " Racing ". A missing key means
            // space.
            String pack = json.has("pack") ? json.get("pack").getAsJsonPrimitive().getAsString().trim().toLowerCase(Locale.ROOT) : "space";
            // Only racing and cyber pass through, so an unknown word such as neon becomes space.
            return of(pack.equals("racing") || pack.equals("cyber") ? pack : "space");
        } catch (Exception ignored) {
            // Any read or parse failure ends here and returns the space pack instead of passing
            // the exception on.
            return of("space");
        }
    }

    public String gameName(String gameId) {
        // Unknown game ids are shown as the raw id, so gameName("go") returns go.
        return names.getOrDefault(gameId, gameId);
    }

    public String block(String role) {
        // Unknown roles fall back to the pack's light block, so block("trim") returns
        // minecraft:white_concrete in every pack.
        return blocks.getOrDefault(role, blocks.get("light"));
    }
}
