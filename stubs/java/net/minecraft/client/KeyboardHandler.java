// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

/** Key presses go to the open screen, or else to the key mappings. */
public class KeyboardHandler {
    public void keyPress(long window, int action, KeyEvent key) {
        // Key repeats stop here too; Minecraft passes repeats on to the open screen.
        if (action != GLFW.GLFW_PRESS) return;
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            KeyMapping.click(key.key());
            return;
        }
        for (ScreenKeyboardEvents.AllowKeyPress listener : ScreenKeyboardEvents.allowKeyPress(screen).listeners()) {
            if (!listener.allowKeyPress(screen, key)) return;
        }
        screen.keyPressed(key);
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
