// Stand-in for Mojang brigadier, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;

public record LiteralCommandNode<S>(String literal, Command<S> command, List<LiteralCommandNode<S>> children) {
}
