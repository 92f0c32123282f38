/*
 * Accessor mixin that lets other code read the left and top position and the image width and
 * height of any container screen by casting it to this interface.
 */
package dev.bribeza.bankmod.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the position and size of a container screen. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor("leftPos")
    int bankmod$left();

    @Accessor("topPos")
    int bankmod$top();

    @Accessor("imageWidth")
    int bankmod$width();

    @Accessor("imageHeight")
    int bankmod$height();
}
