// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.RenderShape: only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape { ;
}
