// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.particles.ItemParticleOption: only what the mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption implements ParticleOptions {
}
