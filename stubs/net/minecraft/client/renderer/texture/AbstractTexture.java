// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.texture.AbstractTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override public void close() { }
}
