// Stand-in for the host (Minecraft/Forge) class net.minecraft.server.packs.resources.Resource: only what the mod calls.
package net.minecraft.server.packs.resources;

public interface Resource {
}
