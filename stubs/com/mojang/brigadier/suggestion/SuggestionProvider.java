// Stand-in for the host (Minecraft/Forge) class com.mojang.brigadier.suggestion.SuggestionProvider: only what the mod calls.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
