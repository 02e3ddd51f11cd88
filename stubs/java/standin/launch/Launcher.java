/*
 * The stand-in launcher: it does Fabric Loader's part of loading the mod under the stand-in host.
 * It reads fabric.mod.json from the class path, boots the Mixin library with the configs the mod
 * names and starts the stand-in console through a class loader that applies those Mixins.
 */
package standin.launch;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/** Entry point of the stand-in host: {@code java standin.launch.Launcher <run folder>}. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length < 1) {
            System.err.println("usage: java standin.launch.Launcher <run folder>");
            System.exit(2);
        }
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.logFile", "System.out");
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.showThreadName", "false");
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.showShortLogName", "true");

        ClassLoader classPath = Launcher.class.getClassLoader();
        JsonObject mod;
        try (Reader in = new InputStreamReader(classPath.getResourceAsStream("fabric.mod.json"), UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");

        MixinBootstrap.init();
        // The stand-in runs the client entrypoints too, as a game client with its own server does.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : strings(mod, "mixins")) {
            Mixins.addConfiguration(config);
        }
        List<Config> configs = List.copyOf(Mixins.getConfigs());
        LaunchService service = (LaunchService) MixinService.getService();
        service.enterDefaultPhase();
        ClassLoader loader = new TransformingClassLoader(classPath, service.createTransformer());
        Thread.currentThread().setContextClassLoader(loader);

        // Loading the console selects the configs; loading their targets now makes a bad Mixin fail the
        // start, not the first time a target happens to be used.
        Class<?> console = Class.forName("standin.server.Console", false, loader);
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, false, loader);
            }
        }
        try {
            console.getMethod("run", Path.class, List.class, List.class).invoke(null, Path.of(args[0]),
                    strings(entrypoints, "main"), strings(entrypoints, "client"));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The strings of a JSON array member, empty when the member is absent. */
    private static List<String> strings(JsonObject object, String member) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(member)) {
            for (JsonElement value : object.getAsJsonArray(member)) {
                values.add(value.getAsString());
            }
        }
        return values;
    }
}
