// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.api.distmarker.Dist: only what the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist { ;
}
