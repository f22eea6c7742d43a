// Stand-in for the brigadier class com.mojang.brigadier.ParseResults: how far a command text got through the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * nodes are the matched nodes in order and ranges their [start, end) in the input; arguments holds
 * the parsed values by name; reader stops where parsing stopped; exceptions are the failures there.
 */
public record ParseResults<S>(String input, S source, List<CommandNode<S>> nodes, List<int[]> ranges,
                              Map<String, Object> arguments, StringReader reader,
                              Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    public StringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
