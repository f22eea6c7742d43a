// Stand-in for the host class net.minecraft.world.level.material.FlowingFluid: only what the mod calls.
package net.minecraft.world.level.material;

/** A fluid that has a source and a flowing form (the stand-in does not spread it). */
public abstract class FlowingFluid extends Fluid {
}
