// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.registries.ForgeRegistries: only what the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
