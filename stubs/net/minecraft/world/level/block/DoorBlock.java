// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.DoorBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
