// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.MultiBufferSource: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out one vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Collects vertices per render type until endBatch hands them all to the uploader. */
    class BufferSource implements MultiBufferSource {
        private static final VertexFormat ENTITY = new VertexFormat("new_entity",
                java.util.List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();

        @Override public VertexConsumer m_6299_(RenderType type) {
            return pending.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder();
                builder.m_166779_(VertexFormat.Mode.QUADS, ENTITY);
                return builder;
            });
        }

        public void m_109911_() {
            for (BufferBuilder builder : pending.values()) BufferUploader.m_231202_(builder.m_231175_());
            pending.clear();
        }
    }
}
