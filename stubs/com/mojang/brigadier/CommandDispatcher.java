// Stand-in for the brigadier class com.mojang.brigadier.CommandDispatcher: parses command text against the tree, runs it and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.exceptions().size() == 1) throw parse.exceptions().values().iterator().next();
            if (parse.nodes().isEmpty()) throw new CommandSyntaxException("Unknown command", reader);
            throw new CommandSyntaxException("Incorrect argument for command", reader);
        }
        CommandNode<S> last = parse.nodes().isEmpty() ? null : parse.nodes().get(parse.nodes().size() - 1);
        if (last == null || last.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        // Runs the last matched node's command once; brigadier also follows redirects and forks,
        // which nodes in this stub cannot have.
        return last.getCommand().run(new CommandContext<>(parse.source(), parse.input(), parse.arguments(), last.getCommand()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, List.of(), List.of(), Map.of());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source, List<CommandNode<S>> nodes,
                                       List<int[]> ranges, Map<String, Object> args) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> parsed = new LinkedHashMap<>(args);
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> path = new ArrayList<>(nodes);
            path.add(child);
            List<int[]> spans = new ArrayList<>(ranges);
            spans.add(new int[]{cursor, reader.getCursor()});
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, path, spans, parsed));
            } else {
                potentials.add(new ParseResults<>(original.getString(), source, path, spans, parsed, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(original.getString(), source, nodes, ranges, args, original, errors);
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.reader().canRead()).thenComparing(p -> !p.exceptions().isEmpty()));
        return potentials.get(0);
    }

    /** Completions for the end of the parsed text: the next literals that fit and what the arguments there suggest. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input();
        int n = parse.nodes().size();
        CommandNode<S> parent;
        int start;
        if (n == 0) { parent = root; start = 0; }
        else if (input.length() > parse.ranges().get(n - 1)[1]) { parent = parse.nodes().get(n - 1); start = parse.ranges().get(n - 1)[1] + 1; }
        else { parent = n >= 2 ? parse.nodes().get(n - 2) : root; start = parse.ranges().get(n - 1)[0]; }
        if (start > input.length()) return Suggestions.empty();
        CommandContext<S> context = new CommandContext<>(parse.source(), input, parse.arguments(), null);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source())) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            // A RuntimeException from a provider is swallowed here too, where brigadier catches
            // only CommandSyntaxException.
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) all.add(builder.suggest(literal.getLiteral()).build());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    // Blocks on each argument's suggestions with join, where brigadier gathers the
                    // futures and merges them when all complete.
                    all.add(argument.getCustomSuggestions() != null
                            ? argument.getCustomSuggestions().getSuggestions(context, builder).join()
                            : argument.getType().listSuggestions(context, builder).join());
                }
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
