// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.registries.DeferredRegister: only what the mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
