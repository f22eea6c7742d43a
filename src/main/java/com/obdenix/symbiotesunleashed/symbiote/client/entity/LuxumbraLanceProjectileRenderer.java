/*
 * Draws the lance projectile entity by passing its m_20184_() vector to LuxumbraLanceModelRenderer
 * as the lance direction at full opacity, then runs the base entity rendering.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.entity.LuxumbraLanceProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class LuxumbraLanceProjectileRenderer extends EntityRenderer<LuxumbraLanceProjectile> {
    public LuxumbraLanceProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(LuxumbraLanceProjectile projectile, float entityYaw,
                        float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int light) {
        Vec3 direction = projectile.m_20184_();
        LuxumbraLanceModelRenderer.renderProjectile(direction, poseStack.m_85850_(), buffers, light, 1.0F);
        // The super call runs after the lance is drawn, so the base renderer's own drawing still
        // happens for this entity.
        super.m_7392_(projectile, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(LuxumbraLanceProjectile projectile) {
        // Returns the same texture the model renderer draws with, so both agree.
        return LuxumbraLanceModelRenderer.TEXTURE;
    }
}
