// Stand-in for the host class net.minecraft.commands.SharedSuggestionProvider: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** Suggests each candidate that starts with the typed text (or whose part after a '_', ':' or '.' does). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String c : candidates) if (matches(typed, c.toLowerCase(Locale.ROOT))) builder.suggest(c);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    private static boolean matches(String typed, String candidate) {
        for (int i = 0; i >= 0; i = nextPart(candidate, i)) if (candidate.startsWith(typed, i)) return true;
        return false;
    }

    private static int nextPart(String s, int from) {
        for (int i = from; i < s.length(); i++) if ("_:.".indexOf(s.charAt(i)) >= 0) return i + 1;
        return -1;
    }
}
