// Stand-in for Mojang brigadier, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public interface Command<S> {
    /**
     * Unlike brigadier, run here declares no CommandSyntaxException.
     */
    int run(CommandContext<S> context);
}
