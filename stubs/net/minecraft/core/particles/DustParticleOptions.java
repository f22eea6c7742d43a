// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.particles.DustParticleOptions: only what the mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
}
