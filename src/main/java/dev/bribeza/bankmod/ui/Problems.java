package dev.bribeza.bankmod.ui;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Turns a failed call's reason into text: a translation when one exists, otherwise the server's
 * own message, otherwise a generic one.
 */
final class Problems {
    private Problems() {}

    /**
     * @param reason  the {@code reason} field from the body, or null when none came
     * @param message the human message the server sent beside it
     */
    static String describe(String reason, String message) {
        // For a null reason this key is never looked up.
        String key = "bankmod.problem." + reason;
        if (reason != null && Language.getInstance().has(key)) {
            return Component.translatable(key).getString();
        }
        // A blank server message counts as none and falls through to the generic text.
        if (message != null && !message.isBlank()) return message;
        return Component.translatable("bankmod.problem.unknown").getString();
    }
}
