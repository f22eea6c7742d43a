// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Picks the renderer for an entity: players by skin model ("default"/"slim"), others by entity type. */
public class EntityRenderDispatcher {
    public final Camera f_114358_;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> playerRenderers = new HashMap<>();

    public EntityRenderDispatcher(Camera camera) { this.f_114358_ = camera; }

    private EntityRendererProvider.Context context() {
        Minecraft mc = Minecraft.m_91087_();
        return new EntityRendererProvider.Context(this, mc.m_91291_(), mc.m_167973_());
    }

    /** Builds and keeps the renderer for an entity type. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.m_174009_(context()));
    }

    public EntityRenderer<?> rendererFor(EntityType<?> type) { return renderers.get(type); }

    /** The player renderers by skin model name, built on first use. */
    public Map<String, PlayerRenderer> getSkinMap() {
        if (playerRenderers.isEmpty()) {
            playerRenderers.put("default", new PlayerRenderer(context(), false));
            playerRenderers.put("slim", new PlayerRenderer(context(), true));
        }
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) (EntityRenderer<?>) getSkinMap().get("default");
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
