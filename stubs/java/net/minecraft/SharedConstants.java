// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        // Always 26.3 here; the game reports its own version.
        return () -> "26.3";
    }
}
