// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class Options {
    /** E, in the scancode numbering the game uses. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, 8,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "inventory")));

    /** The stand-in keeps key bindings in memory only. */
    public void save() {
    }
}
