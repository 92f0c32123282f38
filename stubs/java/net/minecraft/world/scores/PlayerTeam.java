// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.Optional;

public class PlayerTeam extends Team {
    /** A team colour, which has its own sidebar slot. */
    public record Color(DisplaySlot displaySlot) {
    }

    /** The stand-in's teams have no colour. */
    public Optional<Color> getColor() { return Optional.empty(); }

    /** The stand-in's teams have no prefix or suffix, so the name stands as it is. */
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return Component.literal("").append(name);
    }
}
