// Stand-in for the host (Minecraft/Forge) class net.minecraft.sounds.SoundSource: only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource { ;
}
