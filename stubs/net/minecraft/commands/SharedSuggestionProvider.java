// Stand-in for the host (Minecraft/Forge) class net.minecraft.commands.SharedSuggestionProvider: only what the mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
