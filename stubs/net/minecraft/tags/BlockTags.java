// Stand-in for the host class net.minecraft.tags.BlockTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tags; the vanilla members the stand-in knows are bound in Blocks. */
public final class BlockTags {
    private BlockTags() {}
    /** logs */
    public static final TagKey<Block> f_13106_ = tag("logs");
    /** leaves */
    public static final TagKey<Block> f_13035_ = tag("leaves");
    /** flowers */
    public static final TagKey<Block> f_13041_ = tag("flowers");
    /** mineable/axe */
    public static final TagKey<Block> f_144280_ = tag("mineable/axe");
    /** mineable/hoe */
    public static final TagKey<Block> f_144281_ = tag("mineable/hoe");
    /** mineable/pickaxe */
    public static final TagKey<Block> f_144282_ = tag("mineable/pickaxe");
    /** mineable/shovel */
    public static final TagKey<Block> f_144283_ = tag("mineable/shovel");
    private static TagKey<Block> tag(String name) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name)); }
}
