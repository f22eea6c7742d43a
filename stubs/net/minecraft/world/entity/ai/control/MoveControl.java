// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ai.control.MoveControl: only what the mod calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
