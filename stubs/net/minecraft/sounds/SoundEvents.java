// Stand-in for the host (Minecraft/Forge) class net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
