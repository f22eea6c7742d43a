// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.biome.Climate: only what the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
