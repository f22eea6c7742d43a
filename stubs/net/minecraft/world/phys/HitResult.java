// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.phys.HitResult: only what the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { ;
    }
}
