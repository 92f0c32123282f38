// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Unlike Minecraft, no characters are checked, and two ids with the same text are not equal.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
