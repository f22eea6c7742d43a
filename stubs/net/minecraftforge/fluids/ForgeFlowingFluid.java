// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fluids.ForgeFlowingFluid: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.world.level.material.Fluid;
public abstract class ForgeFlowingFluid extends Fluid {
    public static class Flowing extends ForgeFlowingFluid {
    }
    public static class Properties {
    }
    public static class Source extends ForgeFlowingFluid {
    }
}
