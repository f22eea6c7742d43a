// Stand-in for the host class net.minecraft.core.particles.ParticleOptions: only what the mod calls.
package net.minecraft.core.particles;

/** A particle to show: its type and settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
