/*
 * Stand-in for Fabric Loader: the common ("main") entrypoint.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
