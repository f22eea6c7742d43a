// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.context.BlockPlaceContext: only what the mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
