package dev.bribeza.bankmod.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the recipe book component of a recipe book screen. */
@Mixin(AbstractRecipeBookScreen.class)
public interface RecipeScreenAccessor {
    /**
     * The name must match the field of AbstractRecipeBookScreen, or the accessor cannot be
     * applied.
     */
    @Accessor("recipeBookComponent")
    RecipeBookComponent<?> bankmod$book();
}
