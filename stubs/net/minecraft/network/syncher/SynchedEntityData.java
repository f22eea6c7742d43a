// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.syncher.SynchedEntityData: only what the mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
