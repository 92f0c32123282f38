/*
 * Maps each icon constant to a PNG texture under the bankmod namespace and draws it tinted at any
 * square size.
 */
package dev.bribeza.bankmod.ui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Tinted GUI icons loaded from PNG textures. Callers pass the final color. */
enum BankIcons {
    CHECK, DISC, RING, CLOCK, LOANS, BONDS, DEVICES, WARNING, SPINNER,
    CHEVRON_UP, CHEVRON_DOWN, CHEVRON_LEFT, CHEVRON_RIGHT;

    private final Identifier texture;

    BankIcons() {
        // CHEVRON_LEFT becomes chevron-left, which gives textures/gui/icons/chevron-left.png.
        String name = name().toLowerCase(Locale.ROOT).replace('_', '-');
        texture = Identifier.fromNamespaceAndPath("bankmod", "textures/gui/icons/" + name + ".png");
    }

    void draw(GuiGraphicsExtractor graphics, int x, int y, int size, int argb) {
        // Skips sizes of zero or less and fully transparent colors, whose top alpha byte is zero.
        if (size <= 0 || (argb >>> 24) == 0) return;
        // The whole 192 by 192 texture is scaled down into a square of the given size.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, size, size,
                192, 192, 192, 192, argb);
    }
}
