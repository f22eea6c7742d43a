// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.vertex.BufferUploader: only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Takes finished buffers; nothing is drawn, the vertex total of the last upload is kept. */
public class BufferUploader {
    private static int lastVertexCount;

    private BufferUploader() {}

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { lastVertexCount = buffer.vertices().size(); }
}
