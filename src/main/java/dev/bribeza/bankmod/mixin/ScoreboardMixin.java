/*
 * Rewrites the result of the scoreboard's per-objective score listing so that
 * ScoreboardBank.insert can add the bank balance row, and callers of that listing see the
 * rewritten collection.
 */
package dev.bribeza.bankmod.mixin;

import dev.bribeza.bankmod.ui.ScoreboardBank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Inserts the bank balance row into the listed player scores of an objective. */
@Mixin(Scoreboard.class)
public abstract class ScoreboardMixin {

    @Inject(method = "listPlayerScores(Lnet/minecraft/world/scores/Objective;)Ljava/util/Collection;",
            at = @At("RETURN"), cancellable = true)
    private void mint$includeBankRow(Objective objective, CallbackInfoReturnable<Collection<PlayerScoreEntry>> callback) {
        // Runs at return, so the vanilla list is already complete; the inserted stream is
        // collected into a new ArrayList, which replaces the original return value.
        callback.setReturnValue(ScoreboardBank.insert(callback.getReturnValue().stream(), objective)
                .collect(Collectors.toCollection(ArrayList::new)));
    }
}
