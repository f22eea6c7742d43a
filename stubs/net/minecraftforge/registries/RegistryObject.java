// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.registries.RegistryObject: only what the mod calls.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
