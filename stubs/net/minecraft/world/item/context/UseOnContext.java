// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.context.UseOnContext: only what the mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
