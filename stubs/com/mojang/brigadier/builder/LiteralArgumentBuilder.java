// Stand-in for the brigadier class com.mojang.brigadier.builder.LiteralArgumentBuilder: builds a literal node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public String getLiteral() { return literal; }
    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        // The node gets no redirect target, modifier or fork flag, unlike the one brigadier's
        // build() makes.
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement());
        addChildrenTo(node);
        return node;
    }
}
