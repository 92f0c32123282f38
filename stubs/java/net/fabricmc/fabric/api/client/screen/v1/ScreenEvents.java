// Stand-in for Fabric API, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, PerScreen> SCREENS = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The events of one screen; they are made anew each time the screen is laid out. */
    static final class PerScreen {
        final Event<AfterTick> afterTick = new Event<>();
        final Event<AfterBackground> afterBackground = new Event<>();
        final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = new Event<>();
        final Event<ScreenMouseEvents.AllowMouseDrag> allowMouseDrag = new Event<>();
        final Event<ScreenMouseEvents.AllowMouseRelease> allowMouseRelease = new Event<>();
        final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = new Event<>();
    }

    static synchronized PerScreen of(Screen screen) {
        // Events are made on first request for any screen, null included; Fabric's accessors
        // reject a null screen.
        return SCREENS.computeIfAbsent(screen, ignored -> new PerScreen());
    }

    public static synchronized void reset(Screen screen) {
        SCREENS.remove(screen);
    }

    public static Event<AfterTick> afterTick(Screen screen) { return of(screen).afterTick; }

    public static Event<AfterBackground> afterBackground(Screen screen) { return of(screen).afterBackground; }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterTick {
        void afterTick(Screen screen);
    }

    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
