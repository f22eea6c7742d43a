/*
 * Wraps a vertex consumer so each vertex colour is scaled by a pattern brightness looked up at
 * that vertex's UV. Because brightness needs the UV, the colour is held back and forwarded only
 * when the UV call arrives. A stored default colour stands in whenever no explicit colour was
 * given.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentaclePattern;

/** Modulates tentacle vertex colour by a UV-based pattern brightness. */
public final class TentaclePatternVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final int pattern;
    private int r = 255;
    private int g = 255;
    private int b = 255;
    private int alpha = 255;
    /**
     * Set by the colour call and cleared after flushing or when a new position starts a vertex, so
     * a leftover colour never carries into the next vertex.
     */
    private boolean colorPending;
    private int defaultR = 255;
    private int defaultG = 255;
    private int defaultB = 255;
    private int defaultA = 255;
    /**
     * The default colour is kept here and never forwarded; it is applied, scaled, at flush time
     * instead.
     */
    private boolean hasDefault;

    private TentaclePatternVertexConsumer(VertexConsumer delegate, int pattern) {
        this.delegate = delegate;
        this.pattern = pattern;
    }

    public static VertexConsumer wrap(VertexConsumer delegate, int pattern) {
        // Invalid patterns get the delegate itself back, so unpatterned tentacles pay no extra
        // cost.
        return TentaclePattern.valid(pattern) ? new TentaclePatternVertexConsumer(delegate, pattern) : delegate;
    }

    private void flushColor(float u, float v) {
        if (!colorPending && !hasDefault) return;
        float scale = TentaclePattern.brightness(pattern, u, v);
        int rr = colorPending ? r : defaultR;
        int gg = colorPending ? g : defaultG;
        int bb = colorPending ? b : defaultB;
        int aa = colorPending ? alpha : defaultA;
        // RGB is scaled, rounded and clamped to 0..255, while alpha passes through unchanged; for
        // example, red 200 at brightness 0.5 becomes 100.
        delegate.m_6122_(Math.min(255, Math.max(0, Math.round(rr * scale))),
                Math.min(255, Math.max(0, Math.round(gg * scale))),
                Math.min(255, Math.max(0, Math.round(bb * scale))), aa);
        colorPending = false;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x, y, z); colorPending = false; return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.alpha = a; colorPending = true; return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { flushColor(u, v); delegate.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }
    /**
     * A colour never followed by a UV call is flushed with the brightness at UV (0, 0) before the
     * vertex ends.
     */
    @Override public void m_5752_() { if (colorPending) flushColor(0F, 0F); delegate.m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { defaultR = r; defaultG = g; defaultB = b; defaultA = a; hasDefault = true; }
    @Override public void m_141991_() { hasDefault = false; delegate.m_141991_(); }
}
