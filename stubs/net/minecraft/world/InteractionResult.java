// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.InteractionResult: only what the mod calls.
package net.minecraft.world;

public enum InteractionResult { ;
}
