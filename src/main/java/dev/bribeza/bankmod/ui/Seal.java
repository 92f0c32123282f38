/*
 * Draws the mod's pillar texture, stretched into a square of the requested size at the given
 * screen position.
 */
package dev.bribeza.bankmod.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Draws the packaged pillar texture. */
final class Seal {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bankmod", "textures/gui/pillars.png");
    private static final int SIZE = 274;

    private Seal() {
    }

    static void draw(GuiGraphicsExtractor graphics, int x, int y, int size) {
        // The whole 274-pixel texture is sampled into a size-by-size square, so size 137 draws it
        // at half scale.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, 0, size, size, SIZE, SIZE, SIZE, SIZE);
    }
}
