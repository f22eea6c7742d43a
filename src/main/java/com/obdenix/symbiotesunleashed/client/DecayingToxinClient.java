package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** Overlay rendered only while the Decaying Toxin mob effect is active. */
public final class DecayingToxinClient {

    private DecayingToxinClient() {
    }

    public static void renderOverlay(ForgeGui forgeGui, GuiGraphics graphics,
                                     float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        if (!mc.f_91074_.m_21023_(ModEffects.DECAYING_TOXIN.get())) {
            return;
        }

        // Green tint over the whole screen that fades out during the last second of
        // the effect, with a darker band along the screen edges.
        int ticks = mc.f_91074_.m_21124_(ModEffects.DECAYING_TOXIN.get()).m_19557_();
        // With 0 ticks left alpha is 22, at 10 it is 42, and at 19 it is 60. From 20 ticks up it
        // stays at 62.
        int alpha = ticks < 20 ? Math.min(62, 22 + ticks * 2) : 62;
        graphics.m_280509_(0, 0, screenWidth, screenHeight, (alpha << 24) | 0x2E8B2E);

        // Edge alpha is 88 at full strength and never exceeds 96.
        int edgeAlpha = Math.min(96, alpha + 26);
        // A 1920×1080 screen gets a 60-pixel band, and no band is thinner than 8.
        int band = Math.max(8, Math.min(screenWidth, screenHeight) / 18);
        int edge = (edgeAlpha << 24) | 0x164F18;
        graphics.m_280509_(0, 0, screenWidth, band, edge);
        graphics.m_280509_(0, screenHeight - band, screenWidth, screenHeight, edge);
        // The side bands skip the top and bottom bands, so corners are not tinted twice.
        graphics.m_280509_(0, band, band, screenHeight - band, edge);
        graphics.m_280509_(screenWidth - band, band, screenWidth, screenHeight - band, edge);
    }
}
