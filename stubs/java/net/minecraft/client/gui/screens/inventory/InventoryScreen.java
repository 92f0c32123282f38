// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The survival inventory. */
public class InventoryScreen extends AbstractRecipeBookScreen<Player> {
    /**
     * The player is ignored, unlike Minecraft, which takes the screen's menu and inventory from
     * it.
     */
    public InventoryScreen(Player player) {
        super(Component.literal("Inventory"));
    }
}
