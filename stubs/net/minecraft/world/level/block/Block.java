// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
public class Block extends BlockBehaviour {
}
