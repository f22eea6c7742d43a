// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.texture.OverlayTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Packs overlay coordinates: u is the white-flash amount (0..15), v picks the hurt tint (3) or none (10). */
public class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10);

    private OverlayTexture() {}

    public static int m_118088_(float whiteAmount) { return (int) (whiteAmount * 15.0F); }

    public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }

    public static int m_118093_(int u, int v) { return u | v << 16; }
}
