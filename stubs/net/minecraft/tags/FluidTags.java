// Stand-in for the host class net.minecraft.tags.FluidTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}
    static final ResourceKey<Registry<Fluid>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "fluid"));
    /** water */
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", "water"));
    /** lava */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", "lava"));
}
