// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleFor);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor);

    default int width() { return 160; }

    default int height() { return 32; }
}
