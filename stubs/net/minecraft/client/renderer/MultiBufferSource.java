// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.MultiBufferSource: only what the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource {
    }
}
