// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions: only what the mod calls.
package net.minecraftforge.client.extensions.common;

public interface IClientFluidTypeExtensions {
}
