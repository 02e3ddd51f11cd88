/*
 * Runs the stand-in server in a child JVM, as the README starts it: the Mixin boots once per JVM,
 * so each run gets its own process. Feeds it console lines and returns everything it printed.
 */
package studio.bm.minigames;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    private StandIn() {}

    /** One run in {@code folder} (kept between runs, so a second run is a restart). */
    public static String run(Path folder, String... lines) throws Exception {
        Files.createDirectories(folder);
        Path script = folder.resolve("console.txt");
        Path out = folder.resolve("out.txt");
        Files.write(script, List.of(lines), StandardCharsets.UTF_8);
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.tickMillis=5", "-cp", System.getProperty("java.class.path"),
                "standin.launch.Launcher", folder.toString())
                .redirectErrorStream(true)
                .redirectInput(script.toFile())
                .redirectOutput(out.toFile())
                .start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the stand-in server did not stop:\n" + Files.readString(out));
        }
        return Files.readString(out, StandardCharsets.UTF_8);
    }
}
