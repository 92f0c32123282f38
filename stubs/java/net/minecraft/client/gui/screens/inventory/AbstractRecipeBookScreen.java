// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;

public abstract class AbstractRecipeBookScreen<T> extends AbstractContainerScreen<T> {
    private final RecipeBookComponent<?> recipeBookComponent = new RecipeBookComponent<>();

    /**
     * Takes only a title, unlike Minecraft, whose constructor also takes the menu, the recipe book
     * component and the inventory.
     */
    protected AbstractRecipeBookScreen(Component title) {
        super(title);
    }
}
