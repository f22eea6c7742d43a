// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
}
