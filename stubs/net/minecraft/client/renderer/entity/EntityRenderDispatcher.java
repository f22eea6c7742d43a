// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** Picks the renderer for an entity: players by skin model ("default"/"slim"), others by entity type. */
public class EntityRenderDispatcher {
    public final Camera f_114358_;
    /** The renderers by entity type and the player renderers by skin model, as the client builds them on load. */
    public Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    public Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();

    public EntityRenderDispatcher(Camera camera) { this.f_114358_ = camera; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) playerRenderers.get("default");
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(x, y, z);
            renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }
}
