// Stand-in for the host class net.minecraft.world.level.block.SoundType: only what the mod calls.
package net.minecraft.world.level.block;

/** The sound group of a block (named only; the stand-in plays no sound). */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType f_56744_ = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType f_56750_ = new SoundType("slime_block", 1.0F, 1.0F);
    public static final SoundType f_56718_ = new SoundType("bone_block", 1.0F, 1.0F);
    public static final SoundType f_56725_ = new SoundType("ancient_debris", 1.0F, 1.0F);
    public static final SoundType f_154654_ = new SoundType("amethyst", 1.0F, 1.0F);
    public static final SoundType f_154677_ = new SoundType("deepslate", 1.0F, 1.0F);
    public static final SoundType f_222473_ = new SoundType("sculk", 1.0F, 1.0F);

    private final String name;
    public final float volume, pitch;
    public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }
    @Override public String toString() { return "SoundType[" + name + "]"; }
}
