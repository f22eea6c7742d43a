// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
public class ClientLevel extends Level {
}
