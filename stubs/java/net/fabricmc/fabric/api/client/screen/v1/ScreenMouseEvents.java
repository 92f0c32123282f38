// Stand-in for Fabric API, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) { return ScreenEvents.of(screen).allowMouseClick; }

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) { return ScreenEvents.of(screen).allowMouseDrag; }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) { return ScreenEvents.of(screen).allowMouseRelease; }

    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    public interface AllowMouseDrag {
        boolean allowMouseDrag(Screen screen, MouseButtonEvent event, double horizontalAmount, double verticalAmount);
    }

    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }
}
