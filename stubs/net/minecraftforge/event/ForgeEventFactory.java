// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.ForgeEventFactory: only what the mod calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
