// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.registries.Registries: only what the mod calls.
package net.minecraft.core.registries;

public class Registries {
}
