// Stand-in for the host (Minecraft/Forge) class net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

public enum ChatFormatting { ;
}
