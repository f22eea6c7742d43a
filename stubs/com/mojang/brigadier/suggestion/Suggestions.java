// Stand-in for the brigadier class com.mojang.brigadier.suggestion.Suggestions: a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> out = new LinkedHashSet<>();
        for (Suggestions s : all) out.addAll(s.list);
        // Each entry keeps its own start; brigadier widens merged suggestions to one shared range
        // before sorting.
        List<Suggestion> sorted = new ArrayList<>(out);
        sorted.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        return new Suggestions(sorted);
    }

    @Override public String toString() { return list.stream().map(Suggestion::text).toList().toString(); }
}
