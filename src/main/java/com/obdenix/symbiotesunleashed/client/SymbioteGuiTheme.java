/*
 * Holds the shared GUI texture locations, their pixel sizes, and the source regions of each bar
 * inside the bar atlas. The two draw helpers clamp a fill fraction to 0..1, draw a frame, then
 * copy a slice of the matching BarStyle region whose width is proportional to that fraction.
 * drawThemedBar adds a label and a right-aligned suffix; drawSmallBar draws the bar alone at a
 * caller-chosen width.
 */
package com.obdenix.symbiotesunleashed.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared bar styling for Symbiote GUI screens.
 */
public final class SymbioteGuiTheme {
    public static final ResourceLocation STATUS_LAYOUT =
            new ResourceLocation("symbiotesunleashed", "textures/gui/symbiote_status_layout.png");
    public static final ResourceLocation BAR_ATLAS =
            new ResourceLocation("symbiotesunleashed", "textures/gui/symbiote_bars.png");

    /**
     * These sizes are passed with each atlas draw so that u and v count in pixels; they must match
     * the image files.
     */
    public static final int STATUS_LAYOUT_W = 600;
    public static final int STATUS_LAYOUT_H = 296;
    public static final int BAR_ATLAS_W = 357;
    public static final int BAR_ATLAS_H = 279;

    /**
     * Each constant names a region of the bar atlas: u and v are its top-left corner, and w and h
     * are its size in pixels.
     */
    public enum BarStyle {
        COMPAT(24, 9, 82, 12),
        BOND(119, 10, 82, 12),
        TRUST(24, 22, 82, 12),
        STRESS(119, 23, 82, 12),
        STAMINA(24, 35, 82, 12),
        HUNGER(119, 62, 82, 12),
        HEALTH(24, 48, 82, 12),
        BIOMASS(24, 61, 82, 12),
        NANO(24, 139, 82, 12);

        public final int u;
        public final int v;
        public final int w;
        public final int h;

        BarStyle(int u, int v, int w, int h) {
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
        }
    }

    private SymbioteGuiTheme() {}

    /** Draws a labelled status bar using the bar atlas (no layout background). */
    public static void drawThemedBar(GuiGraphics g, Font font, int x, int y, int barW,
                                     String label, String suffix, float pct, BarStyle style) {
        pct = Math.max(0f, Math.min(1f, pct));
        g.m_280056_(font, label, x, y + 2, 0xFFAFB7CB, false);
        int barX = x + 58;
        int barY = y;
        int barEndX = x + barW;
        int maxRight = barEndX;
        int sw = font.m_92895_(suffix);
        // The suffix is right-aligned to x + barW, but never placed closer than 6 pixels to the
        // bar's right end, so a wide suffix overflows rightward instead of overlapping the bar.
        int tx = Math.max(barX + style.w + 6, maxRight - sw);
        g.m_280509_(barX - 1, barY + 1, barX + style.w + 1, barY + style.h - 1, 0xAA090B12);
        g.m_280509_(barX - 1, barY, barX + style.w + 1, barY + 1, 0xFF2C3140);
        g.m_280509_(barX - 1, barY + style.h - 1, barX + style.w + 1, barY + style.h, 0xFF151821);
        // The fill width comes from the style's own width, so barW only moves the suffix here; a
        // zero fill skips the atlas draw entirely.
        int fillW = Math.round(style.w * pct);
        if (fillW > 0) {
            g.m_280163_(BAR_ATLAS, barX, barY, style.u, style.v, fillW, style.h,
                    BAR_ATLAS_W, BAR_ATLAS_H);
        }
        g.m_280056_(font, suffix, tx, y + 2, 0xFFE9EEFF, false);
    }

    /** Compact bar without label or value text. */
    public static void drawSmallBar(GuiGraphics g, int x, int y, int barW, float pct, BarStyle style) {
        pct = Math.max(0f, Math.min(1f, pct));
        g.m_280509_(x - 1, y + 1, x + barW + 1, y + style.h - 1, 0xB0080A10);
        g.m_280509_(x - 1, y, x + barW + 1, y + 1, 0xFF2C3140);
        // Unlike drawThemedBar, the fill scales with the caller's barW, so a barW wider than the
        // style's w copies pixels beyond that region.
        int fillW = Math.round(barW * pct);
        if (fillW > 0) {
            g.m_280163_(BAR_ATLAS, x, y, style.u, style.v, fillW, style.h,
                    BAR_ATLAS_W, BAR_ATLAS_H);
        }
    }
}
