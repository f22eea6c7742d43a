// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.state.BlockBehaviour: only what the mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class BlockStateBase {
    }
    public static class Properties {
    }
}
