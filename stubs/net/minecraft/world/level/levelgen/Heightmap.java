// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { ;
    }
}
