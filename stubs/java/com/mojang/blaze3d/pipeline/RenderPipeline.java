// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
