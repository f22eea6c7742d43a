// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.InteractionResultHolder: only what the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
