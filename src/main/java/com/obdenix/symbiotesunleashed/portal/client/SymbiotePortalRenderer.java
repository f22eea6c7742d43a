/*
 * Draws a flat, animated portal surface for SymbiotePortalBlockEntity on the plane chosen by the
 * block's AXIS property, built from the cells returned by getRelativeCells. Each frame the draw
 * method works out cell bounds, a lookup set of cells, a time value and a player-proximity
 * activity level. It then stacks four textured layers over every cell, adds glow strips along
 * edges that have no neighbouring cell, and draws seeded wavy tendrils clipped to the cells. All
 * geometry goes through vertex2d, which maps in-plane (h, y) coordinates to world axes, and every
 * quad is pushed twice, in front of and behind the plane's centre, so both faces show.
 */
package com.obdenix.symbiotesunleashed.portal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalBlock;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalBlockEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class SymbiotePortalRenderer implements BlockEntityRenderer<SymbiotePortalBlockEntity> {
    /**
     * Five textures in the symbiotesunleashed namespace. The first four are the surface layers in
     * draw order, and SOLID is shared by the glow strips and tendrils.
     */
    private static final ResourceLocation VOID = tex("symbiote_portal_void.png");
    private static final ResourceLocation FOG = tex("symbiote_portal_fog.png");
    private static final ResourceLocation VEINS = tex("symbiote_portal_veins.png");
    private static final ResourceLocation GLOSS = tex("symbiote_portal_gloss.png");
    private static final ResourceLocation SOLID = tex("symbiote_portal_solid.png");

    /**
     * The context argument is not kept. The renderer holds no per-instance state, so every draw
     * helper is static.
     */
    public SymbiotePortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Builds a path under textures/block/, so tex("symbiote_portal_fog.png") points at
     * textures/block/symbiote_portal_fog.png in the symbiotesunleashed namespace.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("symbiotesunleashed", "textures/block/" + name);
    }

    /**
     * Returns true for every block entity, whatever its state.
     */
    @Override
    public boolean m_5932_(SymbiotePortalBlockEntity blockEntity) {
        return true;
    }

    /**
     * Fixed value of 128, with no per-instance input.
     */
    public int m_142163_() {
        return 128;
    }

    @Override
    public void m_6922_(SymbiotePortalBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Nothing is drawn while be.m_58904_() is null, because the time value below is read from
        // it.
        if (be.m_58904_() == null) {
            return;
        }
        List<BlockPos> cells = be.getRelativeCells();
        // An empty cell list must stop here, or Bounds.of would leave its mins and maxes at the
        // Integer extremes.
        if (cells.isEmpty()) {
            return;
        }

        Direction.Axis axis = be.m_58900_().m_61143_(SymbiotePortalBlock.AXIS);
        Bounds bounds = Bounds.of(cells, axis);
        // Copying into a hash set turns the neighbour and tendril-point checks into hash lookups
        // rather than list scans.
        Set<BlockPos> mask = new HashSet<>(cells);
        // Adding partialTick to the value of be.m_58904_().m_46467_() keeps the animation moving
        // between whole values.
        float time = (float) be.m_58904_().m_46467_() + partialTick;
        float activity = proximityActivity(be, bounds, axis);
        // pulse is 0.5 plus half of Mth.m_14031_(time * 0.082F). It drives the vein tint, the
        // gloss alpha and the glow alpha together, so they beat in step.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.082F);

        // Order matters: depths 0, 0.002, 0.004 and 0.006 become offsets of 0.012 to 0.024 from
        // the plane centre, so void, fog, veins and gloss stack outward. The void layer is a
        // near-opaque dark tint with no UV shift. The others scroll via wrap and brighten with
        // activity; for example, fog alpha goes from 0.34 at activity 0 to 0.52 at activity 1.
        drawSurfaceLayer(be, poseStack, buffers.m_6299_(RenderType.m_110473_(VOID)), cells, bounds, axis,
                0.0F, 0.0F, 0.0F, 0.96F, 0.96F, 0.96F, 0.98F);
        drawSurfaceLayer(be, poseStack, buffers.m_6299_(RenderType.m_110473_(FOG)), cells, bounds, axis,
                0.002F, wrap(time * 0.00115F), wrap(-time * 0.00045F), 0.42F, 0.1F, 0.56F, 0.34F + activity * 0.18F);
        drawSurfaceLayer(be, poseStack, buffers.m_6299_(RenderType.m_110473_(VEINS)), cells, bounds, axis,
                0.004F, wrap(-time * 0.0021F), wrap(time * 0.0008F), 0.82F + pulse * 0.18F, 0.04F, 0.09F + activity * 0.05F, 0.52F + pulse * 0.17F + activity * 0.22F);
        drawSurfaceLayer(be, poseStack, buffers.m_6299_(RenderType.m_110473_(GLOSS)), cells, bounds, axis,
                0.006F, wrap(time * 0.00045F), wrap(time * 0.00062F), 0.43F, 0.22F, 0.68F, 0.18F + pulse * 0.08F + activity * 0.12F);

        // Glow strips (offset 0.030) and tendrils (0.036 and 0.040) share one SOLID buffer and sit
        // in front of every surface layer.
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110473_(SOLID));
        drawBoundaryGlow(be, poseStack, solid, cells, mask, axis, pulse, activity);
        drawTendrils(be, poseStack, solid, mask, bounds, axis, time, activity);
    }

    /**
     * Stretches one copy of the texture across the whole bounds instead of one per cell. With minH
     * 0, width 3 and a cell at h 1, u runs from 1/3 to 2/3. With minY 0, height 4 and a cell at y
     * 0, v runs from 0.75 to 1.0, because v is flipped so the top row gets the texture's top. The
     * shifts are added afterwards, so UVs may pass 1.
     */
    private static void drawSurfaceLayer(SymbiotePortalBlockEntity be, PoseStack poseStack, VertexConsumer vc, List<BlockPos> cells, Bounds b, Direction.Axis axis,
                                         float depth, float uShift, float vShift, float r, float g, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (BlockPos rel : cells) {
            float h0 = axis == Direction.Axis.X ? rel.m_123341_() : rel.m_123343_();
            float y0 = rel.m_123342_();
            float u0 = (h0 - b.minH) / b.width + uShift;
            float u1 = (h0 + 1.0F - b.minH) / b.width + uShift;
            float v0 = 1.0F - (y0 + 1.0F - b.minY) / b.height + vShift;
            float v1 = 1.0F - (y0 - b.minY) / b.height + vShift;
            quad(pose, vc, rel, axis, depth, u0, v0, u1, v1, r, g, blue, alpha);
        }
    }

    /**
     * Each cell edge whose in-plane neighbour is missing from mask gets a strip along that edge,
     * so edges shared by two cells stay bare and only the outline glows. Strip width grows from
     * 0.105 at activity 0 to 0.13 at activity 1.
     */
    private static void drawBoundaryGlow(SymbiotePortalBlockEntity be, PoseStack poseStack, VertexConsumer vc, List<BlockPos> cells, Set<BlockPos> mask, Direction.Axis axis, float pulse, float activity) {
        float width = 0.105F + activity * 0.025F;
        float alpha = 0.42F + pulse * 0.20F + activity * 0.22F;
        float r = 0.72F + pulse * 0.22F;
        float g = 0.015F;
        float b = 0.075F + activity * 0.06F;

        PoseStack.Pose pose = poseStack.m_85850_();
        for (BlockPos rel : cells) {
            BlockPos left = axis == Direction.Axis.X ? rel.m_122024_() : rel.m_122012_();
            BlockPos right = axis == Direction.Axis.X ? rel.m_122029_() : rel.m_122019_();
            // Strips use cell-local units. This one covers h 0 to width at full height, the next
            // covers 1 - width to 1, and the last two cover y 0 to width and 1 - width to 1.
            if (!mask.contains(left)) {
                drawStrip(pose, vc, rel, axis, 0.009F, 0.0F, 0.0F, width, 1.0F, r, g, b, alpha);
            }
            if (!mask.contains(right)) {
                drawStrip(pose, vc, rel, axis, 0.009F, 1.0F - width, 0.0F, 1.0F, 1.0F, r, g, b, alpha);
            }
            if (!mask.contains(rel.m_7495_())) {
                drawStrip(pose, vc, rel, axis, 0.009F, 0.0F, 0.0F, 1.0F, width, r, g, b, alpha);
            }
            if (!mask.contains(rel.m_7494_())) {
                drawStrip(pose, vc, rel, axis, 0.009F, 0.0F, 1.0F - width, 1.0F, 1.0F, r, g, b, alpha);
            }
        }
    }

    private static void drawTendrils(SymbiotePortalBlockEntity be, PoseStack poseStack, VertexConsumer vc, Set<BlockPos> mask, Bounds bounds, Direction.Axis axis, float time, float activity) {
        PoseStack.Pose pose = poseStack.m_85850_();
        // Seeding from be.m_58899_().m_121878_() keeps each tendril's start, wander end and phase
        // offset the same across frames for a given portal, so only time moves them.
        long seed = be.m_58899_().m_121878_();
        Player player = Minecraft.m_91087_().f_91074_;
        float targetH = bounds.centerH();
        float targetV = bounds.centerY();
        // When a player is present, the target is their position relative to be.m_58899_() in
        // plane coordinates, taken 0.55 of m_20206_() above m_20186_(), then passed through
        // Mth.m_14036_ with margins of 0.35 and 0.65 on the outer cells. Without a player it stays
        // at the bounds centre.
        if (player != null) {
            targetH = axis == Direction.Axis.X
                    ? (float) (player.m_20185_() - be.m_58899_().m_123341_())
                    : (float) (player.m_20189_() - be.m_58899_().m_123343_());
            targetV = (float) (player.m_20186_() + player.m_20206_() * 0.55D - be.m_58899_().m_123342_());
            targetH = Mth.m_14036_(targetH, bounds.minH + 0.35F, bounds.maxH + 0.65F);
            targetV = Mth.m_14036_(targetV, bounds.minY + 0.35F, bounds.maxY + 0.65F);
        }
        // There are five tendrils, plus two above activity 0.45 and two more above 0.78, so
        // activity 0.6 gives 7 and activity 0.9 gives 9.
        int count = 5 + (activity > 0.45F ? 2 : 0) + (activity > 0.78F ? 2 : 0);
        for (int i = 0; i < count; i++) {
            double h1 = hash(seed + i * 0x9E3779B97F4A7C15L);
            double h2 = hash(seed ^ i * 0xC2B2AE3D27D4EB4FL);
            // Even indices start just inside the near edge, and odd ones start at maxH + 0.95,
            // just inside the far edge of the last column.
            boolean fromLeft = (i & 1) == 0;
            float startH = fromLeft ? bounds.minH + 0.05F : bounds.maxH + 0.95F;
            // Math.max(0.5F, ...) keeps a spread of at least half a block on small portals. With
            // height 4, startV ranges from minY + 0.65 to minY + 3.35.
            float startV = bounds.minY + 0.65F + (float) h1 * Math.max(0.5F, bounds.height - 1.3F);
            float wanderEndH = bounds.minH + 0.80F + (float) h2 * Math.max(0.5F, bounds.width - 1.6F);
            float wanderEndV = bounds.minY + 0.80F + (float) hash(seed + 31L * i) * Math.max(0.5F, bounds.height - 1.6F);

            // hunt is 0 for activity up to 0.30 and 1 at activity 1.0, with 0.65 giving 0.5. It
            // weights each end point between the seeded wander end and the player target.
            float hunt = Mth.m_14036_((activity - 0.30F) / 0.70F, 0.0F, 1.0F);
            float endH = Mth.m_14179_(hunt, wanderEndH, targetH);
            float endV = Mth.m_14179_(hunt, wanderEndV, targetV);

            float speed = 0.026F + (float) h2 * 0.012F;
            // Time is split into windows of 80. Each tendril speeds up by 1.45 in one window out
            // of every seven, offset by its index so the bursts are staggered.
            if (((int) (time / 80.0F) + i) % 7 == 0) {
                speed *= 1.45F;
            }
            float phase = (float) (h1 * Math.PI * 2.0D) + time * speed;
            float thickness = 0.065F + activity * 0.035F + (float) h2 * 0.025F;
            float prevH = startH;
            float prevV = startV;
            // Each tendril is walked in 28 steps, and a segment is drawn only when both its ends
            // fall in mask cells. Parts outside the portal shape are clipped, and a path that
            // leaves and comes back shows a gap.
            boolean prevInside = insideMask(mask, axis, prevH, prevV);
            int segments = 28;
            for (int s = 1; s <= segments; s++) {
                float t = s / (float) segments;
                float fade = 1.0F - t;
                // The sideways wobble is scaled by fade twice, so it dies out at the end point.
                // The vertical wobble keeps an amplitude of at least 0.22 all the way.
                float curH = Mth.m_14179_(t, startH, endH) + Mth.m_14031_(t * 8.4F + phase * 1.4F + i) * (0.34F + 0.13F * fade) * fade;
                float curV = Mth.m_14179_(t, startV, endV) + Mth.m_14031_(t * 11.7F - phase + i * 0.73F) * (0.22F + 0.10F * fade);
                boolean inside = insideMask(mask, axis, curH, curV);
                if (inside && prevInside) {
                    // Alpha goes from its full value at the start down to 0.35 of it at the tip.
                    float a = (0.42F + activity * 0.32F) * (0.35F + fade * 0.65F);
                    // A wider tinted halo, at 1.65 times the thickness and 70 percent alpha, goes
                    // down first. The dark core follows at a slightly larger depth so it sits over
                    // the halo, with its alpha capped at 0.93.
                    drawLineSegment(pose, vc, axis, prevH, prevV, curH, curV, 0.012F, thickness * 1.65F, 0.30F + activity * 0.18F, 0.02F, 0.36F + activity * 0.12F, a * 0.70F);
                    drawLineSegment(pose, vc, axis, prevH, prevV, curH, curV, 0.014F, thickness, 0.015F, 0.005F, 0.02F, Math.min(0.93F, a + 0.22F));
                }
                prevH = curH;
                prevV = curV;
                prevInside = inside;
            }
        }
    }

    /**
     * Converts the point to whole cell coordinates with Mth.m_14143_ and looks it up with the
     * off-plane coordinate set to 0. It only matches cells whose z (axis X) or x (otherwise) is 0.
     */
    private static boolean insideMask(Set<BlockPos> mask, Direction.Axis axis, float h, float v) {
        int bh = Mth.m_14143_(h);
        int by = Mth.m_14143_(v);
        BlockPos p = axis == Direction.Axis.X ? new BlockPos(bh, by, 0) : new BlockPos(0, by, bh);
        return mask.contains(p);
    }

    /**
     * Builds a ribbon by moving both ends along the perpendicular (-dy, dx), scaled to thickness,
     * so the full width is twice the thickness. Going from (0,0) to (1,0) with thickness 0.1 puts
     * the corners at y = ±0.1. The length check also avoids dividing by zero.
     */
    private static void drawLineSegment(PoseStack.Pose pose, VertexConsumer vc, Direction.Axis axis, float h0, float y0, float h1, float y1, float depth, float thickness, float r, float g, float b, float a) {
        float dx = h1 - h0;
        float dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 0.0001F) {
            return;
        }
        float px = -dy / len * thickness;
        float py = dx / len * thickness;
        float d = 0.012F + depth * 2.0F;
        drawLineSegmentSide(pose, vc, axis, h0, y0, h1, y1, d, px, py, r, g, b, a, false);
        drawLineSegmentSide(pose, vc, axis, h0, y0, h1, y1, -d, px, py, r, g, b, a, true);
    }

    /**
     * The reverse pass emits the same four corners in the opposite order, so the copy behind the
     * plane faces the other way.
     */
    private static void drawLineSegmentSide(PoseStack.Pose pose, VertexConsumer vc, Direction.Axis axis, float h0, float y0, float h1, float y1, float depth, float px, float py, float r, float g, float b, float a, boolean reverse) {
        if (!reverse) {
            vertex2d(pose, vc, axis, h0 + px, y0 + py, depth, 0.0F, 0.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h0 - px, y0 - py, depth, 0.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h1 - px, y1 - py, depth, 1.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h1 + px, y1 + py, depth, 1.0F, 0.0F, r, g, b, a);
        } else {
            vertex2d(pose, vc, axis, h1 + px, y1 + py, depth, 1.0F, 0.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h1 - px, y1 - py, depth, 1.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h0 - px, y0 - py, depth, 0.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, h0 + px, y0 + py, depth, 0.0F, 0.0F, r, g, b, a);
        }
    }

    /**
     * x0 to x1 and y0 to y1 are fractions of one cell, added to the cell's base position.
     */
    private static void drawStrip(PoseStack.Pose pose, VertexConsumer vc, BlockPos rel, Direction.Axis axis, float depth, float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
        float hBase = axis == Direction.Axis.X ? rel.m_123341_() : rel.m_123343_();
        float vBase = rel.m_123342_();
        float d = 0.012F + depth * 2.0F;
        drawStripSide(pose, vc, axis, hBase, vBase, d, x0, y0, x1, y1, r, g, b, a, false);
        drawStripSide(pose, vc, axis, hBase, vBase, -d, x0, y0, x1, y1, r, g, b, a, true);
    }

    private static void drawStripSide(PoseStack.Pose pose, VertexConsumer vc, Direction.Axis axis, float hBase, float vBase, float depth, float x0, float y0, float x1, float y1, float r, float g, float b, float a, boolean reverse) {
        if (!reverse) {
            vertex2d(pose, vc, axis, hBase + x0, vBase + y0, depth, 0.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x1, vBase + y0, depth, 1.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x1, vBase + y1, depth, 1.0F, 0.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x0, vBase + y1, depth, 0.0F, 0.0F, r, g, b, a);
        } else {
            vertex2d(pose, vc, axis, hBase + x0, vBase + y1, depth, 0.0F, 0.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x1, vBase + y1, depth, 1.0F, 0.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x1, vBase + y0, depth, 1.0F, 1.0F, r, g, b, a);
            vertex2d(pose, vc, axis, hBase + x0, vBase + y0, depth, 0.0F, 1.0F, r, g, b, a);
        }
    }

    /**
     * Every double-sided helper uses the same offset rule: depth 0.004 becomes 0.020 on each side
     * of the plane centre.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, BlockPos rel, Direction.Axis axis, float depth, float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        float h = axis == Direction.Axis.X ? rel.m_123341_() : rel.m_123343_();
        float y = rel.m_123342_();
        float d = 0.012F + depth * 2.0F;
        quadSide(pose, vc, axis, h, y, d, u0, v0, u1, v1, r, g, b, a, false);
        quadSide(pose, vc, axis, h, y, -d, u0, v0, u1, v1, r, g, b, a, true);
    }

    /**
     * v1 goes with the bottom edge and v0 with the top, matching the flipped v from
     * drawSurfaceLayer.
     */
    private static void quadSide(PoseStack.Pose pose, VertexConsumer vc, Direction.Axis axis, float h, float y, float depth, float u0, float v0, float u1, float v1, float r, float g, float b, float a, boolean reverse) {
        if (!reverse) {
            vertex2d(pose, vc, axis, h, y, depth, u0, v1, r, g, b, a);
            vertex2d(pose, vc, axis, h + 1.0F, y, depth, u1, v1, r, g, b, a);
            vertex2d(pose, vc, axis, h + 1.0F, y + 1.0F, depth, u1, v0, r, g, b, a);
            vertex2d(pose, vc, axis, h, y + 1.0F, depth, u0, v0, r, g, b, a);
        } else {
            vertex2d(pose, vc, axis, h, y + 1.0F, depth, u0, v0, r, g, b, a);
            vertex2d(pose, vc, axis, h + 1.0F, y + 1.0F, depth, u1, v0, r, g, b, a);
            vertex2d(pose, vc, axis, h + 1.0F, y, depth, u1, v1, r, g, b, a);
            vertex2d(pose, vc, axis, h, y, depth, u0, v1, r, g, b, a);
        }
    }

    /**
     * h becomes x for axis X and z otherwise. Depth is added to 0.5 on the remaining horizontal
     * axis, which centres the plane in the block, and y passes through unchanged. The normal
     * points along the depth axis. Colours are scaled to 0-255 integers, and every vertex gets one
     * constant light value instead of the draw call's packedLight.
     */
    private static void vertex2d(PoseStack.Pose pose, VertexConsumer vc, Direction.Axis axis, float h, float y, float depth, float u, float v, float r, float g, float b, float a) {
        float x = axis == Direction.Axis.X ? h : 0.5F + depth;
        float z = axis == Direction.Axis.X ? 0.5F + depth : h;
        float nx = axis == Direction.Axis.X ? 0.0F : 1.0F;
        float nz = axis == Direction.Axis.X ? 1.0F : 0.0F;
        Matrix4f mat = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        vc.m_252986_(mat, x, y, z)
                .m_6122_(Mth.m_14045_((int) (r * 255.0F), 0, 255), Mth.m_14045_((int) (g * 255.0F), 0, 255), Mth.m_14045_((int) (b * 255.0F), 0, 255), Mth.m_14045_((int) (a * 255.0F), 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, nx, 0.0F, nz)
                .m_5752_();
    }

    /**
     * Measures the straight-line distance from the player to the portal centre, with the player
     * taken half of m_20206_() above m_20186_() and the off-plane centre at block position + 0.5.
     * It then maps that distance to an activity level from 0 to 1.
     */
    private static float proximityActivity(SymbiotePortalBlockEntity be, Bounds bounds, Direction.Axis axis) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return 0.0F;
        }

        double h = axis == Direction.Axis.X ? player.m_20185_() : player.m_20189_();
        double normal = axis == Direction.Axis.X ? player.m_20189_() : player.m_20185_();
        double masterH = axis == Direction.Axis.X ? be.m_58899_().m_123341_() : be.m_58899_().m_123343_();
        double masterNormal = axis == Direction.Axis.X ? be.m_58899_().m_123343_() : be.m_58899_().m_123341_();
        double centerH = masterH + bounds.centerH();
        double centerY = be.m_58899_().m_123342_() + bounds.centerY();
        double centerNormal = masterNormal + 0.5D;
        double dx = h - centerH;
        double dy = player.m_20186_() + player.m_20206_() * 0.5D - centerY;
        double dn = normal - centerNormal;
        double dist = Math.sqrt(dx * dx + dy * dy + dn * dn);
        // The pieces meet at their joins: at distance 2 the middle piece gives 1.0, at 4 both give
        // 0.55, and at 6 the outer piece gives 0.275, falling to 0 at 8.
        if (dist >= 8.0D) {
            return 0.0F;
        }
        if (dist <= 2.0D) {
            return 1.0F;
        }
        if (dist <= 4.0D) {
            return (float) (0.55D + (4.0D - dist) * 0.225D);
        }
        return (float) ((8.0D - dist) / 4.0D * 0.55D);
    }

    /**
     * Folds a value into [0, 1). The remainder keeps the sign of the input, so negative values are
     * lifted by 1; -0.25 becomes 0.75, and 1.3 becomes about 0.3.
     */
    private static float wrap(float value) {
        value %= 1.0F;
        return value < 0.0F ? value + 1.0F : value;
    }

    // Bit mixer mapping a seed to a value in [0, 1].
    private static double hash(long x) {
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        // Masks to the low bits and divides by that same mask, so both ends of the range can be
        // returned.
        return (x & 0x1FFFFFFFFFFFFFL) / (double) 0x1FFFFFFFFFFFFFL;
    }

    /**
     * Stores min and max as whole cell positions. Width and height count cells inclusively, so for
     * a non-empty list they are at least 1.
     */
    private record Bounds(float minH, float maxH, float minY, float maxY, float width, float height) {
        static Bounds of(List<BlockPos> cells, Direction.Axis axis) {
            int minH = Integer.MAX_VALUE;
            int maxH = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (BlockPos p : cells) {
                int h = axis == Direction.Axis.X ? p.m_123341_() : p.m_123343_();
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);
                minY = Math.min(minY, p.m_123342_());
                maxY = Math.max(maxY, p.m_123342_());
            }
            // Cells with h 0 to 2 and y 0 to 3 give width 3 and height 4, so centerH is 1.5 and
            // centerY is 2.0, the middle of the covered area.
            return new Bounds(minH, maxH, minY, maxY, maxH - minH + 1.0F, maxY - minY + 1.0F);
        }

        float centerH() {
            return minH + width * 0.5F;
        }

        float centerY() {
            return minY + height * 0.5F;
        }
    }
}
