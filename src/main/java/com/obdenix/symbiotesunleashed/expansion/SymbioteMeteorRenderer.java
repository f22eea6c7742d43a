/*
 * Draws the meteor on the client each frame. It scales the pose by 1.75, spins it about the Y and
 * X axes according to the entity's age, and draws a block item through the item renderer with
 * ground display settings. It then restores the pose before the base renderer runs. None of the
 * entity's synced phenotype, variant or flags affect how it looks.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Basic visible meteor renderer. Draws a scaled-up, spinning block model at the entity.
 */
public final class SymbioteMeteorRenderer extends EntityRenderer<SymbioteMeteorEntity> {
    private final ItemRenderer itemRenderer;

    public SymbioteMeteorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemRenderer = ctx.m_174025_();
        // Sets the radius of the shadow cast beneath the meteor.
        this.f_114477_ = 0.8F;
    }

    @Override
    public void m_7392_(SymbioteMeteorEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(1.75F, 1.75F, 1.75F);
        // The angle grows 11 degrees per tick about Y and 7 about X. Adding `partialTick` at the
        // same rate smooths motion between ticks: tick 10 at half a tick gives 115.5 degrees about
        // Y.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.f_19797_ * 11.0F + partialTick * 11.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.f_19797_ * 7.0F + partialTick * 7.0F));
        // Uses the light level supplied for this entity and the default overlay, so no damage tint
        // is applied.
        itemRenderer.m_269128_(new ItemStack(Blocks.f_50080_), ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Pops the pose pushed above, so the scale and rotations do not carry into the base call
        // or later entities.
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SymbioteMeteorEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
