/*
 * Draws the meteor entity as a cluster of blocks instead of a model. It walks a 3x3x3 grid, takes
 * each cell's state from AnomaliesMeteorShape.blockAt, and draws it through the game's block
 * renderer at that cell's offset. The cluster is tilted and centred first, and the stack is
 * restored before the base renderer runs.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.AnomaliesMeteorFlight;
import com.obdenix.symbiotesunleashed.AnomaliesMeteorShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class AnomaliesMeteorRenderer extends EntityRenderer<AnomaliesMeteorFlight> {
   public AnomaliesMeteorRenderer(EntityRendererProvider.Context context) {
      super(context);
      this.f_114477_ = 1.5F;
   }

   @Override
   public void m_7392_(AnomaliesMeteorFlight entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
      poseStack.m_85836_();
      poseStack.m_252781_(Axis.f_252403_.m_252977_(28.0F));
      poseStack.m_252781_(Axis.f_252436_.m_252977_(32.0F));
      // This shift by half the grid size centres the cluster. Cells span 0 to 3 on each axis, so
      // they end up spanning -1.5 to 1.5 around the entity origin, and the two fixed rotations
      // turn the cluster about that centre.
      poseStack.m_85837_(-1.5, -1.5, -1.5);

      for(int y = 0; y < 3; ++y) {
         for(int z = 0; z < 3; ++z) {
            for(int x = 0; x < 3; ++x) {
               BlockState state = AnomaliesMeteorShape.blockAt(x, y, z);
               // Cells whose state passes this check are skipped, so blockAt alone decides the
               // silhouette.
               if (!state.m_60795_()) {
                  // Each cell gets its own saved pose, so its offset is dropped after drawing and
                  // offsets never add up across cells.
                  poseStack.m_85836_();
                  poseStack.m_252880_((float)x, (float)y, (float)z);
                  Minecraft.m_91087_().m_91289_().m_110912_(state, poseStack, buffers, packedLight, OverlayTexture.f_118083_);
                  poseStack.m_85849_();
               }
            }
         }
      }

      // This pairs with the pose saved before the rotations, so the base call below gets the stack
      // as it was passed in.
      poseStack.m_85849_();
      super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
   }

   @Override
   public ResourceLocation m_5478_(AnomaliesMeteorFlight entity) {
      return TextureAtlas.f_118259_;
   }
}
