// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fml.DistExecutor: only what the mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
