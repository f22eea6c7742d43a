// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.saveddata.SavedData: only what the mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
