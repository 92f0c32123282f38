// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

/** Mouse moves, presses and scrolls go to the open screen, through the Fabric screen events. */
public class MouseHandler {
    private double x;
    private double y;
    private MouseButtonInfo held;

    public void onMove(long window, double x, double y, double dx, double dy) {
        this.x = x;
        this.y = y;
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null || held == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, held);
        for (ScreenMouseEvents.AllowMouseDrag listener : ScreenMouseEvents.allowMouseDrag(screen).listeners()) {
            if (!listener.allowMouseDrag(screen, event, dx, dy)) return;
        }
        screen.mouseDragged(event, dx, dy);
    }

    public void onButton(long window, MouseButtonInfo button, int action) {
        Screen screen = Minecraft.getInstance().gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        held = action == GLFW.GLFW_PRESS ? button : null;
        if (screen == null) return;
        if (action == GLFW.GLFW_PRESS) {
            for (ScreenMouseEvents.AllowMouseClick listener : ScreenMouseEvents.allowMouseClick(screen).listeners()) {
                if (!listener.allowMouseClick(screen, event)) return;
            }
            // The double-click flag is always false in this stub; Minecraft's mouse handler sets
            // it when a press follows the previous one quickly.
            screen.mouseClicked(event, false);
        } else {
            for (ScreenMouseEvents.AllowMouseRelease listener : ScreenMouseEvents.allowMouseRelease(screen).listeners()) {
                if (!listener.allowMouseRelease(screen, event)) return;
            }
            screen.mouseReleased(event);
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = Minecraft.getInstance().gui.screen();
        // Scrolls skip the Fabric allow-scroll listeners here, while in the game Fabric lets them
        // cancel a scroll before the screen sees it.
        if (screen != null) screen.mouseScrolled(x, y, scrollX, scrollY);
    }
}
