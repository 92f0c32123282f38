// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();

    public Objective addObjective(Component displayName) {
        Objective objective = new Objective(this, displayName);
        scores.put(objective, new LinkedHashMap<>());
        return objective;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) { displayed.put(slot, objective); }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }

    public void setScore(Objective objective, String owner, int value) { scores.get(objective).put(owner, value); }

    /**
     * This is always null, since nothing ever fills teams, while Minecraft returns the owner's
     * team.
     */
    public PlayerTeam getPlayersTeam(String owner) { return teams.get(owner); }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> entries = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> entries.add(new PlayerScoreEntry(owner, value, null, null)));
        return entries;
    }
}
