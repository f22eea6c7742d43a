// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

public abstract class Level {
    public enum ExplosionInteraction { ;
    }
}
