/*
 * Draws a textured Nano Blade attached to the right arm of the player model. It is shown only
 * while the suit's stored last-swing time is recent, fading in over 4 ticks, holding, then fading
 * out by tick 24. render() sets up the arm transform and visibility, then builds three boxes with
 * box(), which splits each box into six faces with quad() and emits vertices with vertex() into
 * one cutout-style buffer for the texture. UV rectangles are given in pixels of a 64-pixel
 * texture.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Draws the Nano Blade on the right arm for a short time after the suit's last blade swing. */
public final class NanoBladeModel {
    private static final ResourceLocation TEXTURE = new ResourceLocation("symbiotesunleashed", "textures/entity/nano_blade.png");

    private NanoBladeModel() {}

    public static void render(PoseStack pose, MultiBufferSource buffers, int packedLight, PlayerModel<AbstractClientPlayer> playerModel, ItemStack suit, long worldTime, float partialTick) {
        if (!SymbioteHunterContent.hasBladeModule(suit)) return;
        // A stored value of 0 or less means no swing was ever recorded, so nothing is drawn.
        long last = suit.m_41783_().m_128454_("NanoBladeLastSwing");
        if (last <= 0) return;
        // Partial tick keeps the fade smooth between ticks, and the max(0, ...) stops a future
        // timestamp from giving a negative elapsed time.
        float elapsed = Math.max(0, (worldTime - last) + partialTick);
        if (elapsed >= 24) return;
        // Fades in from 0 to 4 ticks, stays full through tick 17, then fades out over 7 ticks. For
        // example, elapsed 2 gives 0.5, and elapsed 20.5 gives (24-20.5)/7 = 0.5.
        float visible = elapsed < 4 ? elapsed / 4 : elapsed <= 17 ? 1f : (24 - elapsed) / 7;
        visible = Mth.m_14036_(visible, 0f, 1f);
        if (visible <= 0f) return;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        // Push and pop wrap every transform so the arm pose does not leak into later rendering.
        pose.m_85836_();
        // Follows the right arm's current pose, then moves from the arm pivot toward the hand in
        // 1/16-block units.
        playerModel.f_102811_.m_104299_(pose);
        pose.m_252880_(5f / 16f, 22f / 16f, 0f);
        // Switch to model-pixel units with X and Y flipped.
        pose.m_85841_(-1f / 16f, -1f / 16f, 1f / 16f);
        // The two hilt boxes share bounds but use different inflation and UV rows, so the 0.35
        // shell wraps around the 0.25 core.
        box(pose, consumer, packedLight, 5, 10.5f, -2, 9, 17.5f, 2, 0.35f, new float[][]{{22,4,26,11},{18,4,22,11},{30,4,34,11},{26,4,30,11},{26,4,22,0},{30,0,26,4}});
        box(pose, consumer, packedLight, 5, 10.5f, -2, 9, 17.5f, 2, 0.25f, new float[][]{{22,15,26,22},{18,15,22,22},{30,15,34,22},{26,15,30,22},{26,15,22,11},{30,11,26,15}});
        // The blade grows out of the hilt as it becomes visible.
        float lowY = 16.5f - 15f * visible;
        // The blade box has zero thickness in X (7 to 7) and gets its slight depth only from the
        // 0.0625 inflation.
        box(pose, consumer, packedLight, 7, lowY, -4.5f, 7, 16.5f, 4.5f, 0.0625f, new float[][]{{9,9,9,24},{0,9,9,24},{18,9,18,24},{9,9,18,24},{9,9,9,0},{9,0,9,9}});
        pose.m_85849_();
    }

    /**
     * Grows the box by inflate on every side, then emits faces in the order -Z, +X, +Z, -X, +Y,
     * -Y, each taking its matching {u0, v0, u1, v1} row from u.
     */
    private static void box(PoseStack pose, VertexConsumer c, int light, float ax, float ay, float az, float bx, float by, float bz, float inflate, float[][] u) {
        ax -= inflate; ay -= inflate; az -= inflate; bx += inflate; by += inflate; bz += inflate;
        quad(pose, c, light, u[0], 0,0,-1, bx,ay,az, ax,ay,az, ax,by,az, bx,by,az);
        quad(pose, c, light, u[1], 1,0,0, bx,ay,bz, bx,ay,az, bx,by,az, bx,by,bz);
        quad(pose, c, light, u[2], 0,0,1, ax,ay,bz, bx,ay,bz, bx,by,bz, ax,by,bz);
        quad(pose, c, light, u[3], -1,0,0, ax,ay,az, ax,ay,bz, ax,by,bz, ax,by,az);
        quad(pose, c, light, u[4], 0,1,0, ax,by,az, ax,by,bz, bx,by,bz, bx,by,az);
        quad(pose, c, light, u[5], 0,-1,0, ax,ay,bz, ax,ay,az, bx,ay,az, bx,ay,bz);
    }

    /**
     * Maps corners in order to (u0,v0), (u1,v0), (u1,v1), (u0,v1), dividing by 64 to turn texture
     * pixels into 0-1 coordinates.
     */
    private static void quad(PoseStack pose, VertexConsumer c, int light, float[] u, float nx, float ny, float nz, float x0,float y0,float z0, float x1,float y1,float z1, float x2,float y2,float z2, float x3,float y3,float z3) {
        vertex(pose, c, light, x0,y0,z0, u[0]/64f,u[1]/64f, nx,ny,nz);
        vertex(pose, c, light, x1,y1,z1, u[2]/64f,u[1]/64f, nx,ny,nz);
        vertex(pose, c, light, x2,y2,z2, u[2]/64f,u[3]/64f, nx,ny,nz);
        vertex(pose, c, light, x3,y3,z3, u[0]/64f,u[3]/64f, nx,ny,nz);
    }

    private static void vertex(PoseStack pose, VertexConsumer c, int light, float x,float y,float z, float u,float v, float nx,float ny,float nz) {
        // Uses the pose matrix for position and the pose normal matrix for the normal, with opaque
        // white colour, the caller's packed light and the OverlayTexture constant.
        c.m_252986_(pose.m_85850_().m_252922_(), x,y,z).m_6122_(255,255,255,255).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), nx,ny,nz).m_5752_();
    }
}
