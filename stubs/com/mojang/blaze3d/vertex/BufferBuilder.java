// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.vertex.BufferBuilder: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Collects vertices between begin and end; nothing is drawn, the finished buffer only reports what it holds. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format;
    private boolean building;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current = new Vertex();
    private int defaultColor = -1;
    private boolean hasDefaultColor;

    /** One finished vertex: position, ARGB colour, texture uv, overlay and light coordinates, normal. */
    public static final class Vertex {
        public double x, y, z;
        public int color = -1;
        public float u, v;
        public int overlay, light;
        public float nx, ny, nz;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.format = format;
        this.building = true;
        vertices.clear();
        current = new Vertex();
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        RenderedBuffer done = new RenderedBuffer(mode, format, List.copyOf(vertices));
        vertices.clear();
        return done;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { current.x = x; current.y = y; current.z = z; return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current.color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { current.u = u; current.v = v; return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { current.overlay = u & 0xFFFF | (v & 0xFFFF) << 16; return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { current.light = u & 0xFFFF | (v & 0xFFFF) << 16; return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { current.nx = x; current.ny = y; current.nz = z; return this; }
    /**
     * Adds the vertex without checking that every element of the format was set, which the real
     * builder enforces. An active default colour replaces whatever colour the vertex was given.
     */
    @Override public void m_5752_() {
        if (hasDefaultColor) current.color = defaultColor;
        vertices.add(current);
        current = new Vertex();
    }
    @Override public void m_7404_(int r, int g, int b, int a) {
        defaultColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        hasDefaultColor = true;
    }
    @Override public void m_141991_() { hasDefaultColor = false; }

    /** The result of one begin/end pass. */
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final List<Vertex> vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {
            this.mode = mode; this.format = format; this.vertices = vertices;
        }

        public VertexFormat.Mode mode() { return mode; }
        public VertexFormat format() { return format; }
        public List<Vertex> vertices() { return vertices; }
    }
}
