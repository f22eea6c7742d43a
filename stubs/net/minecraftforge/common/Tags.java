// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.common.Tags: only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.world.level.block.Blocks;
public class Tags {
    public static class Blocks {
    }
}
