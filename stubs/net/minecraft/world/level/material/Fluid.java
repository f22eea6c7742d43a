// Stand-in for the host class net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

/** A fluid kind; each has one default fluid state. */
public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);
    public FluidState defaultFluidState() { return defaultState; }
    public boolean isEmptyFluid() { return false; }
    public boolean isSource() { return true; }
}
