// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.chat.Component: only what the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
