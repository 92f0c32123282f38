// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

import java.util.Comparator;
import java.util.List;

public class Gui {
    /** The window size in GUI pixels. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    private final ToastManager toasts = new ToastManager();
    private Screen screen;

    public Screen screen() { return screen; }

    public ToastManager toastManager() { return toasts; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(WIDTH, HEIGHT);
    }

    /** The rows the sidebar shows: the highest score first, at most 15. */
    public List<PlayerScoreEntry> sidebarRows(Objective objective) {
        return objective.getScoreboard().listPlayerScores(objective).stream()
                .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed()).limit(15L).toList();
    }
}
