// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client;

public final class ClientBrandRetriever {
    private ClientBrandRetriever() {
    }

    public static String getClientModName() {
        // Always fabric here; the game reports its actual brand.
        return "fabric";
    }
}
