// Stand-in for the host class net.minecraft.core.particles.DustParticleOptions: only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a size. */
public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");
    private final Vector3f color;
    private final float scale;
    public DustParticleOptions(Vector3f color, float scale) { this.color = new Vector3f(color); this.scale = Math.max(0.01F, Math.min(4.0F, scale)); }
    public Vector3f color() { return color; }
    public float scale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
