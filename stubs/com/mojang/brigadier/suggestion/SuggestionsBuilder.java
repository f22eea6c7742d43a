// Stand-in for the brigadier class com.mojang.brigadier.suggestion.SuggestionsBuilder: collects completions for the text after start.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(new Suggestion(start, text)); return this; }
    /**
     * Stored as plain text, so merged lists sort "10" before "9"; brigadier sorts integer
     * suggestions by value.
     */
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    /**
     * Keeps insertion order, where brigadier sorts on build.
     */
    public Suggestions build() { return new Suggestions(new ArrayList<>(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
