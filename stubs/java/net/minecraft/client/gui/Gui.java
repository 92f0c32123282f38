// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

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

    /**
     * Draws the sidebar: the title, then the rows with the highest score first, at most 15, each
     * with its score unless the row's number format hides it.
     */
    public void displayScoreboardSidebar(GuiGraphicsExtractor graphics, Objective objective) {
        Scoreboard scoreboard = objective.getScoreboard();
        List<PlayerScoreEntry> rows = scoreboard.listPlayerScores(objective).stream()
                .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed()).limit(15L).toList();
        graphics.text(null, objective.getDisplayName(), WIDTH - 120, 0, -1, false);
        for (int i = 0; i < rows.size(); i++) {
            PlayerScoreEntry row = rows.get(i);
            // Any override hides the score in this stub; Minecraft instead shows the value
            // formatted by the override, which is empty only for a blank format.
            String score = row.numberFormatOverride() == null ? " " + row.value() : "";
            graphics.text(null, PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(row.owner()), row.ownerName()).getString() + score,
                    WIDTH - 120, 9 * (i + 1), -1, false);
        }
    }
}
