// Stand-in for Mod Menu, which no registry serves: only what Mint uses. Not part of the mod.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
