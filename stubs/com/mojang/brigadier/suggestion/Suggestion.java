// Stand-in for the brigadier class com.mojang.brigadier.suggestion.Suggestion: one completion text and where it starts.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
