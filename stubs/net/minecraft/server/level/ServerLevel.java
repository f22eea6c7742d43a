// Stand-in for the host (Minecraft/Forge) class net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
public class ServerLevel extends Level {
}
