// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fml.ModLoadingContext: only what the mod calls.
package net.minecraftforge.fml;

public class ModLoadingContext {
}
