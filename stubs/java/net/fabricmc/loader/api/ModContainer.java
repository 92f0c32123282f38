// Stand-in for Fabric Loader, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
