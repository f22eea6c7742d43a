// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.settings.KeyConflictContext: only what the mod calls.
package net.minecraftforge.client.settings;

public enum KeyConflictContext { ;
}
