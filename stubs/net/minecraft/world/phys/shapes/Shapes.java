// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.phys.shapes.Shapes: only what the mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
