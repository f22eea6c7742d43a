/*
 * Draws up to four segmented metal tentacles as raw quads into one textured vertex buffer, posed
 * from values stored on the player's chest-slot item. The render override checks suit state, reads
 * a mode and a target id, and then calls one of three arm builders for each arm. Each builder
 * picks a root and three control points and passes them to renderCurve, which samples a cubic
 * curve at 29 points and adds a small travelling flex. renderSegmentedTube and renderClaw turn
 * those points into tube sections, and renderTubeSection emits each section as six quads through
 * vertex. Arms 0 and 1 form the upper pair and arms 2 and 3 the lower pair; left arms use side -1
 * and right arms use +1.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NanoSuitTentacleRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Vanilla iron block texture; every quad in this layer samples it, tinted by a per-section
     * grey shade.
     */
    private static final ResourceLocation METAL = new ResourceLocation("minecraft", "textures/block/iron_block.png");
    /**
     * Each tube section has a hexagonal cross-section, so each quad spans 60 degrees.
     */
    private static final int SIDES = 6;
    /**
     * Sample count along each arm curve; 29 points give 28 tube segments.
     */
    private static final int POINTS = 29;

    private NanoSuitTentacleRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // The layer is currently not registered on any renderer.
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                      float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                      float netHeadYaw, float headPitch) {
        // Drawing stops early unless the suit is deployed, is not retracting, and has its tentacle
        // module present and enabled.
        if (player == null) return;
        if (player.m_20145_()) return;
        if (!SymbioteHunterContent.isDeployed(player) || SymbioteHunterContent.isRetracting(player)) return;
        if (!SymbioteHunterContent.hasTentacleModule(player) || !SymbioteHunterContent.tentaclesEnabled(player)) return;

        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        // Both values fall back to 0 when the chest stack fails the tag check, which selects the
        // idle pose; a nonzero mode therefore implies the tag exists.
        int mode = chest.m_41782_() ? chest.m_41783_().m_128451_("NanoTentacleMode") : 0;
        int targetId = chest.m_41782_() ? chest.m_41783_().m_128451_("NanoTentacleTarget") : 0;

        LivingEntity target = null;
        // The target is resolved only for positive ids and only when the result is a LivingEntity
        // that passes its check; otherwise it stays null, and modes 1 and 2 fall through to the
        // idle pose.
        if (targetId > 0 && player.m_9236_() != null) {
            Entity raw = player.m_9236_().m_6815_(targetId);
            if (raw instanceof LivingEntity living && living.m_6084_()) target = living;
        }

        // Tick count plus partial tick, so sway and flex move smoothly between ticks.
        float age = player.f_19797_ + partialTick;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(METAL));
        PoseStack.Pose pose = poseStack.m_85850_();

        // Grab pose: both upper arms close on points 0.14 either side of the target with closed
        // claws and no spear, while the lower arms idle.
        if (mode == 1 && target != null) {
            Vec3 local = targetLocal(player, target);
            renderActionArm(out, pose, packedLight, age, 0, -1.0, false, local.m_82520_(-0.14, 0.0, 0.0), true, 0.0);
            renderActionArm(out, pose, packedLight, age, 1, 1.0, false, local.m_82520_(0.14, 0.0, 0.0), true, 0.0);
            renderIdleArm(out, pose, packedLight, age, 2, -1.0, true);
            renderIdleArm(out, pose, packedLight, age, 3, 1.0, true);
        } else if (mode == 2 && target != null) {
            Vec3 local = targetLocal(player, target);
            // The attacking upper arm is on the same side as the target. For example, local x =
            // -0.3 gives side -1 and arm 0, and arm 1 idles on the opposite side.
            double side = local.f_82479_ < 0.0 ? -1.0 : 1.0;
            int attacking = side < 0.0 ? 0 : 1;
            // The tag read needs no check here, because mode 2 can only have come from an existing
            // tag.
            long start = chest.m_41783_().m_128454_("NanoTentacleActionStart");
            // Ticks since the stored action start, plus the partial tick; this drives the spear
            // timeline.
            double elapsed = (player.m_9236_().m_46467_() - start) + partialTick;
            double spear = attackSpearExtension(elapsed);
            renderActionArm(out, pose, packedLight, age, attacking, side, false, local, false, spear);
            renderIdleArm(out, pose, packedLight, age, attacking == 0 ? 1 : 0, -side, false);
            renderIdleArm(out, pose, packedLight, age, 2, -1.0, true);
            renderIdleArm(out, pose, packedLight, age, 3, 1.0, true);
        } else if (mode == 3) {
            renderClimbingArm(out, pose, packedLight, age, 2, -1.0);
            renderClimbingArm(out, pose, packedLight, age, 3, 1.0);
        } else {
            renderIdleArm(out, pose, packedLight, age, 0, -1.0, false);
            renderIdleArm(out, pose, packedLight, age, 1, 1.0, false);
            renderIdleArm(out, pose, packedLight, age, 2, -1.0, true);
            renderIdleArm(out, pose, packedLight, age, 3, 1.0, true);
        }
    }

    private static void renderIdleArm(VertexConsumer out, PoseStack.Pose pose, int light, float age, int armIndex,
                                      double side, boolean lower) {
        // A phase of 1.71 per arm index keeps the arms out of step. Sway has amplitude 0.045 and a
        // period of about 180 ticks (2π/0.035); lift has amplitude 0.028 and a period of about 224
        // ticks.
        double phase = armIndex * 1.71;
        double sway = Math.sin(age * 0.035 + phase) * 0.045;
        double lift = Math.cos(age * 0.028 + phase) * 0.028;
        Vec3 start = root(side, lower);
        // Lower arms use higher, shorter control points than upper arms. Sway shifts depth and
        // lift shifts only the end height.
        Vec3 c1 = new Vec3(side * (lower ? 0.48 : 0.56), lower ? 0.63 : 0.25, 0.48 + sway);
        Vec3 c2 = new Vec3(side * (lower ? 1.02 : 1.12), lower ? 0.96 : 0.08, 0.83 + sway * 0.7);
        Vec3 end = new Vec3(side * (lower ? 1.20 : 1.34), (lower ? 0.88 : 0.12) + lift, 0.58 + sway);
        renderCurve(out, pose, light, age, armIndex, side, start, c1, c2, end, false, 0.0);
    }

    // Symmetrical lower-arm pose used while climbing; the arms sweep behind the torso with closed claws.
    private static void renderClimbingArm(VertexConsumer out, PoseStack.Pose pose, int light, float age,
                                          int armIndex, double side) {
        Vec3 start = root(side, true);
        Vec3 c1 = new Vec3(side * 0.48, 0.62, 0.18);
        Vec3 c2 = new Vec3(side * 0.78, 0.72, -0.42);
        Vec3 end = new Vec3(side * 0.72, 0.62, -0.92);
        renderCurve(out, pose, light, age, armIndex, side, start, c1, c2, end, true, 0.0);
    }

    private static void renderActionArm(VertexConsumer out, PoseStack.Pose pose, int light, float age, int armIndex,
                                        double side, boolean lower, Vec3 end, boolean closedClaw, double spearExtension) {
        Vec3 start = root(side, lower);
        // The second control point's spread follows the target's sideways distance, kept within
        // 0.82 to 1.55. For example, |x| = 0.1 gives 0.65, which is raised to 0.82, and |x| = 2
        // gives 2.55, which is capped at 1.55.
        double lateral = Math.max(0.82, Math.min(1.55, Math.abs(end.f_82479_) + 0.55));
        Vec3 c1 = new Vec3(side * 0.58, lower ? 0.55 : 0.28, 0.38);
        // The second control point's depth is held at or below -0.40, and its height follows 65%
        // of the end height plus 0.16.
        Vec3 c2 = new Vec3(side * lateral, end.f_82480_ * 0.65 + 0.16, Math.min(-0.40, end.f_82481_ * 0.55));
        renderCurve(out, pose, light, age, armIndex, side, start, c1, c2, end, closedClaw, spearExtension);
    }

    /**
     * Shoulder anchor: lower arms start at (±0.095, 0.50, 0.155) and upper arms at (±0.115, 0.31,
     * 0.155).
     */
    private static Vec3 root(double side, boolean lower) {
        return new Vec3(side * (lower ? 0.095 : 0.115), lower ? 0.50 : 0.31, 0.155);
    }

    private static void renderCurve(VertexConsumer out, PoseStack.Pose pose, int light, float age,
                                    int armIndex, double side, Vec3 start, Vec3 c1, Vec3 c2, Vec3 end,
                                    boolean closedClaw, double spearExtension) {
        Vec3[] pts = new Vec3[POINTS];
        // A small flex wave travels down the arm; it is zero at both ends of the curve.
        double phase = armIndex * 1.71;
        for (int i = 0; i < POINTS; i++) {
            // t runs from 0 to 1 in steps of 1/28, so the first and last samples land exactly on
            // start and end.
            double t = (double) i / (POINTS - 1);
            Vec3 p = cubic(start, c1, c2, end, t);
            // The sin(πt) envelope pins the flex to zero at both ends and peaks at t = 0.5 with
            // amplitude 0.010. The wave runs about 1.1 cycles along the arm and drifts with age.
            double flex = Math.sin(age * 0.045 + phase + t * (float) (Math.PI * 2.0) * 1.10) * 0.010 * Math.sin(Math.PI * t);
            // The flex moves the point in height and, scaled by 0.18 and mirrored by side, in
            // depth.
            pts[i] = p.m_82520_(0.0, flex, side * flex * 0.18);
        }
        renderSegmentedTube(out, pose, light, pts, 0.054);
        // The claw is aligned with the last segment, from sample 27 to sample 28.
        renderClaw(out, pose, light, pts[POINTS - 2], pts[POINTS - 1], side, closedClaw, spearExtension);
    }

    private static Vec3 targetLocal(AbstractClientPlayer player, LivingEntity target) {
        // The target's bounding-box centre is compared with the player's position, then projected
        // onto axes built from the player's yaw field after a degrees-to-radians conversion.
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 delta = center.m_82546_(player.m_20182_());
        float yaw = player.f_20883_ * ((float) Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        // Right is forward turned a quarter turn about the vertical, (x, z) to (z, -x).
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        double localX = delta.m_82526_(right);
        double localZ = -delta.m_82526_(forward);
        double relativeY = center.f_82480_ - (player.m_20186_() + player.m_20206_() * 0.5);
        // Height is measured from the player's mid-height and inverted around 0.43. For example, a
        // target centre 1 block above mid-height gives 0.43 - 1 = -0.57.
        double localY = 0.43 - relativeY;
        // Clamping keeps distant targets from stretching the curve: x and z stay within ±9.5 and y
        // within ±4.
        return new Vec3(Mth.m_14008_(localX, -9.5, 9.5), Mth.m_14008_(localY, -4.0, 4.0), Mth.m_14008_(localZ, -9.5, 9.5));
    }

    private static double attackSpearExtension(double elapsed) {
        // Spear timeline in ticks: it grows over 2 to 6, holds at 0.36 until 8, then shrinks to
        // zero by 12. For example, elapsed 4 gives 0.18 and elapsed 10 gives 0.18.
        if (elapsed < 2.0 || elapsed > 12.0) return 0.0;
        if (elapsed < 6.0) return 0.36 * ((elapsed - 2.0) / 4.0);
        if (elapsed < 8.0) return 0.36;
        return 0.36 * Math.max(0.0, 1.0 - ((elapsed - 8.0) / 4.0));
    }

    private static Vec3 cubic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        // The four points are weighted by the cubic Bernstein terms, which sum to 1; t = 0 returns
        // p0 and t = 1 returns p3.
        double u = 1.0 - t;
        return p0.m_82490_(u * u * u)
                .m_82549_(p1.m_82490_(3.0 * u * u * t))
                .m_82549_(p2.m_82490_(3.0 * u * t * t))
                .m_82549_(p3.m_82490_(t * t * t));
    }

    private static void renderSegmentedTube(VertexConsumer out, PoseStack.Pose pose, int light, Vec3[] p, double radius) {
        // Alternate wider and narrower segments, with a thin dark collar every fourth segment.
        for (int i = 0; i < p.length - 1; i++) {
            Vec3 a = p[i], b = p[i + 1];
            // Every fourth segment (i = 3, 7, 11, …) is a narrow dark collar with radius 0.82 ×
            // 0.054 ≈ 0.044 and shade 70.
            boolean collar = i % 4 == 3;
            // Even segments taper from 1.05 to 0.96 and odd ones widen back from 0.96 to 1.05, so
            // the ends of neighbouring plain segments meet at the same radius.
            double r0 = radius * (collar ? 0.82 : (i % 2 == 0 ? 1.05 : 0.96));
            double r1 = radius * (collar ? 0.82 : (i % 2 == 0 ? 0.96 : 1.05));
            int shade = collar ? 70 : (i % 2 == 0 ? 205 : 175);
            renderTubeSection(out, pose, light, a, b, r0, r1, shade, shade, shade);
        }
    }

    private static void renderClaw(VertexConsumer out, PoseStack.Pose pose, int light, Vec3 prev, Vec3 tip,
                                   double side, boolean closed, double spearExtension) {
        Vec3 tangent = tip.m_82546_(prev);
        // A near-zero last segment falls back to the -z direction, so normalising never divides by
        // zero.
        if (tangent.m_82556_() < 1.0E-7) tangent = new Vec3(0.0, 0.0, -1.0);
        tangent = tangent.m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 lateral = tangent.m_82537_(up);
        // When the tangent is vertical, the lateral axis falls back to x mirrored by side, so each
        // arm's claws stay symmetric.
        if (lateral.m_82556_() < 1.0E-7) lateral = new Vec3(side, 0.0, 0.0);
        lateral = lateral.m_82541_();
        Vec3 vertical = lateral.m_82537_(tangent).m_82541_();

        // A short wrist section just behind the tip.
        Vec3 wrist = tip.m_82546_(tangent.m_82490_(0.055));
        renderTubeSection(out, pose, light, wrist, tip, 0.070, 0.065, 65, 65, 65);
        // A closed claw shrinks every finger offset to 34% of the open value. For example, the
        // lower finger moves from -0.115 to about -0.039.
        double grip = closed ? 0.34 : 1.0;
        Vec3[] offsets = {
                vertical.m_82490_(-0.115 * grip),
                vertical.m_82490_(0.075 * grip).m_82549_(lateral.m_82490_(0.095 * grip)),
                vertical.m_82490_(0.075 * grip).m_82549_(lateral.m_82490_(-0.095 * grip))
        };
        for (Vec3 offset : offsets) {
            // Each of the three fingers bends in two sections: out 0.070 along the tangent at 55%
            // of its offset, then to 0.115 at the full offset, tapering to 0.010.
            Vec3 mid = tip.m_82549_(tangent.m_82490_(0.070)).m_82549_(offset.m_82490_(0.55));
            Vec3 end = tip.m_82549_(tangent.m_82490_(0.115)).m_82549_(offset);
            renderTubeSection(out, pose, light, tip, mid, 0.030, 0.025, 185, 185, 185);
            renderTubeSection(out, pose, light, mid, end, 0.025, 0.010, 220, 220, 220);
        }

        // Lengths at or below 0.002 draw no spear, so it vanishes outside the 2 to 12 tick window.
        if (spearExtension > 0.002) {
            Vec3 base = tip.m_82549_(tangent.m_82490_(0.035));
            Vec3 point = base.m_82549_(tangent.m_82490_(spearExtension));
            renderTubeSection(out, pose, light, base, point, 0.021, 0.0015, 225, 225, 225);
        }
    }

    private static void renderTubeSection(VertexConsumer out, PoseStack.Pose pose, int light,
                                          Vec3 a, Vec3 b, double r0, double r1, int red, int green, int blue) {
        Vec3 d = b.m_82546_(a);
        // Zero-length sections are skipped, because their direction cannot be normalised.
        if (d.m_82556_() < 1.0E-8) return;
        Vec3 tangent = d.m_82541_();
        Vec3 n = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // A tangent nearly parallel to vertical makes the first cross product vanish, so the x
        // axis is used to build the ring frame instead.
        if (n.m_82556_() < 1.0E-6) n = tangent.m_82537_(new Vec3(1.0, 0.0, 0.0));
        n = n.m_82541_();
        Vec3 bi = tangent.m_82537_(n).m_82541_();
        for (int s = 0; s < SIDES; s++) {
            double a0 = ((float) (Math.PI * 2.0) * s) / SIDES;
            double a1 = ((float) (Math.PI * 2.0) * (s + 1)) / SIDES;
            Vec3 ra = n.m_82490_(Math.cos(a0)).m_82549_(bi.m_82490_(Math.sin(a0))).m_82541_();
            Vec3 rb = n.m_82490_(Math.cos(a1)).m_82549_(bi.m_82490_(Math.sin(a1))).m_82541_();
            Vec3 p00 = a.m_82549_(ra.m_82490_(r0));
            Vec3 p01 = a.m_82549_(rb.m_82490_(r0));
            Vec3 p10 = b.m_82549_(ra.m_82490_(r1));
            Vec3 p11 = b.m_82549_(rb.m_82490_(r1));
            // Vertices go in the order p00, p01, p11, p10 to form one quad per side. u wraps
            // around the ring in sixths, v runs from 0 at a to 1 at b, and each vertex's normal is
            // its outward ring direction.
            vertex(out, pose, p00, s / (float) SIDES, 0.0F, light, ra, red, green, blue);
            vertex(out, pose, p01, (s + 1) / (float) SIDES, 0.0F, light, rb, red, green, blue);
            vertex(out, pose, p11, (s + 1) / (float) SIDES, 1.0F, light, rb, red, green, blue);
            vertex(out, pose, p10, s / (float) SIDES, 1.0F, light, ra, red, green, blue);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, int light,
                               Vec3 n, int red, int green, int blue) {
        // Position and normal take the pose's matrices. Alpha is fixed at 255, the overlay is the
        // OverlayTexture constant, and the light value is passed through unchanged.
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
                .m_5752_();
    }
}
