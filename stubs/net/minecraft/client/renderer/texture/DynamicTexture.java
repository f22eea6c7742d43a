// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.texture.DynamicTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture backed by an image in memory; upload counts, nothing reaches a GPU. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public void m_117985_() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture");
        uploads++;
    }

    @Override public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
