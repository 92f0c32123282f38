/*
 * Hooks three mouse handler entry points at their start and reports input to the shared activity
 * tracker. Movement counts only above a small threshold, while button presses and nonzero scrolls
 * always count. Each hook first checks that the tracker exists.
 */
package dev.bribeza.bankmod.mixin;

import dev.bribeza.bankmod.BankModClient;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resets the idle clock from mouse input. Movement is thresholded to ignore tiny jitter;
 *  presses and scrolls always count. */
@Mixin(MouseHandler.class)
public abstract class ActivityMouseMixin {

    @Inject(method = "onMove", at = @At("HEAD"))
    private void mint$move(long window, double x, double y, double dx, double dy, CallbackInfo ci) {
        // Uses the sum of the absolute deltas: a move of 0.1 by 0.1 sums to 0.2 and is ignored,
        // while a move of 0.2 by 0.1 sums to 0.3 and counts.
        if (Math.abs(dx) + Math.abs(dy) > 0.25 && BankModClient.activity != null) BankModClient.activity.input();
    }

    @Inject(method = "onButton", at = @At("HEAD"))
    private void mint$button(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        // Releases are skipped so that one click counts once.
        if (action == GLFW.GLFW_PRESS && BankModClient.activity != null) BankModClient.activity.input();
    }
    @Inject(method = "onScroll", at = @At("HEAD"))
    private void mint$scroll(long window, double x, double y, CallbackInfo ci) {
        // A scroll event whose offsets are both zero is ignored.
        if ((x != 0 || y != 0) && BankModClient.activity != null) {
            BankModClient.activity.input();
        }
    }
}
