// Stand-in for the host class net.minecraft.core.particles.SimpleParticleType: only what the mod calls.
package net.minecraft.core.particles;

/** A particle type with no settings, which is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }
    @Override public SimpleParticleType getType() { return this; }
}
