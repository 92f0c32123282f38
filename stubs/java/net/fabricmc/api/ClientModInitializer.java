// Stand-in for Fabric Loader, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
