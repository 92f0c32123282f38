// Stand-in for Mojang brigadier, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    public LiteralCommandNode<S> build() {
        // Children that are not literal builders fail this cast; brigadier also accepts argument
        // nodes.
        List<LiteralCommandNode<S>> children = getArguments().stream()
                .map(argument -> ((LiteralArgumentBuilder<S>) argument).build()).toList();
        return new LiteralCommandNode<>(literal, getCommand(), children);
    }
}
