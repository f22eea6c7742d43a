// Stand-in for the host class net.minecraft.world.level.material.Fluids: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/** The vanilla fluids: empty, water, lava. */
public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = new Fluid() { @Override public boolean isEmptyFluid() { return true; } @Override public String toString() { return "minecraft:empty"; } };
    public static final FlowingFluid WATER = new FlowingFluid() { @Override public String toString() { return "minecraft:water"; } };
    public static final FlowingFluid LAVA = new FlowingFluid() { @Override public String toString() { return "minecraft:lava"; } };
    public static final FluidState EMPTY_STATE = EMPTY.defaultFluidState();
    static { FluidTags.f_13131_.bind(WATER); FluidTags.f_13132_.bind(LAVA); }
}
