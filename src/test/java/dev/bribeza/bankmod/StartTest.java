/*
 * Starts the game once and opens the bank screen with /mint. Checks that the linking popup shows
 * with its Link button, and that the loader printed a mixin line for each of four client classes.
 */
package dev.bribeza.bankmod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod started as the README starts it: loader, mixins, entry point, /mint. */
class StartTest {
    @TempDir
    Path folder;

    @Test
    void mintOpensTheBankScreensLinkingPopup() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("/mint");
            String screen = game.screenWith("Enter your link code");
            assertTrue(screen.contains("dev.bribeza.bankmod.ui.BankScreen"), screen);
            assertTrue(screen.contains("widget BankButton") && screen.contains("\"Link\""), screen);
            // Each target is looked up in everything printed, under the net.minecraft.client
            // prefix.
            for (String target : new String[] {"KeyboardHandler", "MouseHandler", "gui.screens.inventory.AbstractContainerScreen",
                    "gui.screens.inventory.AbstractRecipeBookScreen"}) {
                assertTrue(game.printed().contains("[loader] Mixed into net.minecraft.client." + target), target);
            }
        }
    }
}
