/*
 * Tests the theme choice: the config file picks a pack, anything unknown, absent or malformed
 * falls back to space, and a missing game id or block role falls back too.
 */
package studio.bm.minigames.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemeTest {

    /**
     * Writes the JSON as bm_minigames.json in dir and returns the pack Theme.load picks; each call
     * overwrites the last file, so every case in the loop below is read on its own.
     */
    private static String packFrom(Path dir, String json) throws IOException {
        Files.writeString(dir.resolve("bm_minigames.json"), json);
        return Theme.load(dir).pack;
    }

    @Test
    void loadReadsThePackFromConfigBmMinigamesJson(@TempDir Path root) throws IOException {
        Path config = Files.createDirectories(root.resolve("config"));
        Files.writeString(config.resolve("bm_minigames.json"), "{\"pack\": \"racing\"}");
        Theme t = Theme.load(config);
        assertEquals("racing", t.pack);
        assertEquals("PIT BOT", t.botName);
        assertEquals("Lap Kings", t.gameName("chess"));
        // Surrounding spaces and capitals are tolerated: " Cyber " loads as cyber.
        assertEquals("cyber", packFrom(config, "{\"pack\": \" Cyber \"}"));
    }

    @Test
    void unknownAbsentOrMalformedConfigMeansSpace(@TempDir Path dir) throws IOException {
        // With no config file in the directory at all, the pack is space.
        assertEquals("space", Theme.load(dir).pack);
        // Each case falls back to space: an unknown name, cut-off JSON, a top-level array, an
        // object or array as the pack value, and no pack key.
        for (String json : new String[] {"{\"pack\": \"neon\"}", "{\"pack\": ", "[\"racing\"]",
                "{\"pack\": {\"name\": \"racing\"}}", "{\"pack\": [\"cyber\"]}", "{}"}) {
            assertEquals("space", packFrom(dir, json), json);
        }
        assertEquals("space", Theme.of(null).pack);
        Theme space = Theme.of("space");
        assertEquals("Galaxy Kings", space.gameName("chess"));
        // A game id the pack has no name for comes back unchanged.
        assertEquals("go", space.gameName("go"));
        // In the space pack, trim must give the same block as light.
        assertEquals(space.block("light"), space.block("trim"));
    }
}
