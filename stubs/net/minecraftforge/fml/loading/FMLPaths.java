// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fml.loading.FMLPaths: only what the mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
