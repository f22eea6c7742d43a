// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ai.goal.FloatGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}
