// Stand-in for the host class net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    FluidState(Fluid fluid) { this.fluid = fluid; }
    public Fluid fluid() { return fluid; }
    public boolean m_76178_() { return fluid.isEmptyFluid(); }
    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(fluid); }
    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
