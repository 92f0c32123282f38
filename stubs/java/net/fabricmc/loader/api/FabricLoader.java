// Stand-in for Fabric Loader, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // Null until set; Fabric throws when accessed too early.
        return Instance.loader;
    }

    Collection<ModContainer> getAllMods();

    Path getConfigDir();

    boolean isDevelopmentEnvironment();

    /** Set by the loader before any mod code runs. */
    final class Instance {
        public static volatile FabricLoader loader;

        private Instance() {
        }
    }
}
