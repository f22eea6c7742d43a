// Stand-in for the host class net.minecraft.sounds.SoundSource: only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource { WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT }
