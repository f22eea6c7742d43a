// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ai.goal.Goal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public enum Flag { ;
    }
}
