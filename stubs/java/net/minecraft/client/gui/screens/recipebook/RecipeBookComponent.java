// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent<T> {
    /** The stand-in's recipe book stays closed. */
    public boolean isVisible() { return false; }
}
