// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.world.entity;

public abstract class Entity {
    public abstract String getScoreboardName();
}
