// Stand-in for the host (Minecraft/Forge) class net.minecraft.commands.Commands: only what the mod calls.
package net.minecraft.commands;

public class Commands {
}
