/*
 * Stand-in for Fabric Loader: gives mods the config folder, which the stand-in console sets at
 * start.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Stand-in: set by the console before any entrypoint runs. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }
}
