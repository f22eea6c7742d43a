// Stand-in for the host class net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

public enum ChatFormatting { DARK_RED, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, GRAY }
