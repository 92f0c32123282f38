// Stand-in for Fabric Loader, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
