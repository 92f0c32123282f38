/*
 * Lets ScoreboardBank.rowLimit decide the number passed to the Stream.limit call inside the game's
 * sidebar drawing.
 */
package dev.bribeza.bankmod.mixin;

import dev.bribeza.bankmod.ui.ScoreboardBank;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Lets the sidebar keep the server's last row while the bank row has been inserted. */
@Mixin(Gui.class)
public abstract class SidebarLimitMixin {

    /**
     * Replaces the argument of the limit call in displayScoreboardSidebar, so the number of
     * sidebar rows drawn comes from ScoreboardBank.rowLimit.
     */
    @ModifyArg(method = "displayScoreboardSidebar", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;limit(J)Ljava/util/stream/Stream;"))
    private long mint$rowLimit(long limit) {
        return ScoreboardBank.rowLimit(limit);
    }
}
