// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fluids.FluidType: only what the mod calls.
package net.minecraftforge.fluids;

public class FluidType {
    public static class Properties {
    }
}
