// Stand-in for Mojang brigadier, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

/** Literal commands only: each word picks a child node, and the last node's command runs. */
public class CommandDispatcher<S> {
    private final List<LiteralCommandNode<S>> roots = new ArrayList<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // Brigadier merges a root with an existing literal into that node; here both are kept.
        roots.add(node);
        return node;
    }

    /** Runs the command and returns its result, or -1 when no command matches the input. */
    public int execute(String input, S source) {
        List<LiteralCommandNode<S>> level = roots;
        LiteralCommandNode<S> found = null;
        for (String word : input.trim().split("\\s+")) {
            found = level.stream().filter(node -> node.literal().equals(word)).findFirst().orElse(null);
            // Brigadier throws CommandSyntaxException for unknown input instead of returning -1.
            if (found == null) return -1;
            level = found.children();
        }
        return found == null || found.command() == null ? -1 : found.command().run(new CommandContext<>(source));
    }
}
