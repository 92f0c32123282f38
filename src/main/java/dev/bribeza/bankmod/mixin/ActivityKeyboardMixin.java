/*
 * Hooks the start of the client keyboard handler so that each key press reports input to the
 * shared activity tracker before the game handles the key.
 */
package dev.bribeza.bankmod.mixin;

import dev.bribeza.bankmod.BankModClient;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resets the idle clock on every key press. */
@Mixin(KeyboardHandler.class)
public abstract class ActivityKeyboardMixin {

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void mint$input(long window, int action, KeyEvent key, CallbackInfo ci) {
        // Only the press action counts, so repeats and releases are ignored, and the null check
        // covers key presses that arrive before the tracker exists.
        if (action == GLFW.GLFW_PRESS && BankModClient.activity != null) BankModClient.activity.input();
    }
}
