// Stand-in for the host class net.minecraft.core.particles.ParticleTypes: only what the mod calls.
package net.minecraft.core.particles;

/** The vanilla particle types the mod sends (named by number; the stand-in draws none). */
public final class ParticleTypes {
    private ParticleTypes() {}
    /** item */
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>("item");
    /**
     * These types are bare objects known only by the names given here; in the game each field
     * holds a type from the particle registry.
     */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("particle_123744");
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("particle_123745");
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("particle_123746");
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("particle_123748");
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("particle_123750");
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("particle_123755");
    public static final SimpleParticleType f_123757_ = new SimpleParticleType("particle_123757");
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("particle_123759");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("particle_123760");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("particle_123762");
    public static final SimpleParticleType f_123765_ = new SimpleParticleType("particle_123765");
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("particle_123769");
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("particle_123783");
    public static final SimpleParticleType f_123784_ = new SimpleParticleType("particle_123784");
    public static final SimpleParticleType f_123786_ = new SimpleParticleType("particle_123786");
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("particle_123789");
    public static final SimpleParticleType f_123795_ = new SimpleParticleType("particle_123795");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("particle_123796");
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("particle_123797");
    public static final SimpleParticleType f_123798_ = new SimpleParticleType("particle_123798");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("particle_123810");
    public static final SimpleParticleType f_123811_ = new SimpleParticleType("particle_123811");
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("particle_175821");
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("particle_175830");
    public static final SimpleParticleType f_175832_ = new SimpleParticleType("particle_175832");
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("particle_175833");
    public static final SimpleParticleType f_235902_ = new SimpleParticleType("particle_235902");
}
