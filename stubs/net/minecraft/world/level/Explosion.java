// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.Explosion: only what the mod calls.
package net.minecraft.world.level;

public class Explosion {
}
