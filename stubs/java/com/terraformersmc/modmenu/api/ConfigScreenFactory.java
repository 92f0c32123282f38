// Stand-in for Mod Menu, which no registry serves: only what Mint uses. Not part of the mod.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
