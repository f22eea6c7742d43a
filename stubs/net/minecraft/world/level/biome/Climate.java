// Stand-in for the host class net.minecraft.world.level.biome.Climate: only what the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate noise at a position (the stand-in has no noise). */
    public interface Sampler {
    }
}
