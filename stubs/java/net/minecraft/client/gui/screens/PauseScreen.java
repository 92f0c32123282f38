// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showMenu is ignored; no buttons are added.
     */
    public PauseScreen(boolean showMenu) {
        super(Component.literal("Game Menu"));
    }
}
