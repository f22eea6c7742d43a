// Stand-in for the host (Minecraft/Forge) class net.minecraft.util.FormattedCharSequence: only what the mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
}
