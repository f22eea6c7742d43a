/*
 * Draws the xenophage by choosing a named Blockbench clip and clip time each frame and passing
 * both to XenophageBlockbenchModel.render. Per-entity ClipClock state turns the hunting state, its
 * age and horizontal travel into clip phase, so Walk and Run advance with distance covered rather
 * than elapsed time. A newer attack sequence briefly overrides the state clip. States 0 and 5 also
 * draw a flat crack decal, and state 5 sinks the model over its first second.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageEntity;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Xenophage entity renderer that plays Blockbench clips chosen from the hunting state. */
public final class XenophageRenderer extends EntityRenderer<XenophageEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "symbiotesunleashed", "textures/entity/xenophage.png");
    private static final ResourceLocation CRACK = new ResourceLocation(
            "symbiotesunleashed", "textures/entity/xenophage_crack.png");

    /** Preserves clip phase independently for every visible entity. */
    private static final class ClipClock {
        int state = -1;
        int attackSequence = -1;
        int attackVariant = -1;
        double stateStart;
        double attackStart;
        int lastWalkTick = Integer.MIN_VALUE;
        double lastX;
        double lastZ;
        double walkCycles;
    }

    /**
     * Weak keys let a clock be dropped once its entity is no longer referenced elsewhere.
     */
    private final WeakHashMap<XenophageEntity, ClipClock> clocks = new WeakHashMap<>();

    public XenophageRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 1.20F;
    }

    @Override
    public ResourceLocation m_5478_(XenophageEntity entity) { return TEXTURE; }

    @Override
    public void m_7392_(XenophageEntity xenophage, float yaw, float partialTicks,
                        PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        double now = xenophage.f_19797_ + partialTicks;
        ClipClock clock = clocks.computeIfAbsent(xenophage, ignored -> new ClipClock());
        // Distance is sampled once per entity tick. The first sample, gaps over 6 ticks,
        // horizontal jumps of 3 blocks or more and frames failing the ground check add nothing,
        // though the position is still recorded. Example: moving 0.22 blocks in state 3 adds 0.22
        // / 4.4 = 0.05 cycles, which is 0.075 s of Walk.
        if (clock.lastWalkTick != xenophage.f_19797_) {
            double dx = xenophage.m_20185_() - clock.lastX;
            double dz = xenophage.m_20189_() - clock.lastZ;
            if (clock.lastWalkTick != Integer.MIN_VALUE
                    && xenophage.f_19797_ - clock.lastWalkTick <= 6L
                    && dx * dx + dz * dz < 9.0D && xenophage.m_20096_()) {
                double nominalSpeed = xenophage.huntingState() == 4 ? 6.0D : 4.4D;
                clock.walkCycles += Math.sqrt(dx * dx + dz * dz) / nominalSpeed;
            }
            clock.lastWalkTick = xenophage.f_19797_;
            clock.lastX = xenophage.m_20185_();
            clock.lastZ = xenophage.m_20189_();
        }
        int state = xenophage.huntingState();
        if (clock.state != state) {
            clock.state = state;
            // Back-dating by the state's age keeps the clip in phase when the renderer first sees
            // an entity partway through a state.
            clock.stateStart = now - xenophage.huntingStateAge();
        }
        if (xenophage.attackSequence() != clock.attackSequence) {
            clock.attackSequence = xenophage.attackSequence();
            clock.attackVariant = xenophage.attackVariant();
            clock.attackStart = now;
        }

        // now is in ticks, so dividing by 20 gives seconds of clip time.
        double stateTime = Math.max(0.0D, (now - clock.stateStart) / 20.0D);
        double attackTime = Math.max(0.0D, (now - clock.attackStart) / 20.0D);
        String clip; double clipTime; boolean headTracking = false;
        switch (state) {
            case 0 -> { clip = "Emerge"; clipTime = stateTime; }
            // Sniff loops every 3.25 s, while Idle runs on absolute time so it never restarts on a
            // state change.
            case 1 -> { clip = "Sniff"; clipTime = stateTime % 3.25D; }
            case 2 -> { clip = "Idle"; clipTime = now / 20.0D; headTracking = true; }
            case 3 -> { clip = "Walk"; clipTime = clock.walkCycles * 1.5D; }
            case 4 -> { clip = "Run"; clipTime = clock.walkCycles * 0.75D; }
            default -> { clip = "Idle"; clipTime = now / 20.0D; }
        }
        // The attack overlay is skipped in states 0 and 5. It lasts 0.75 s for variants 0 and 1
        // and 1.0 s for the bites, and it turns head tracking off.
        if (state != 0 && state != 5
                && clock.attackSequence > 0 && attackTime < (clock.attackVariant >= 2 ? 1.0D : 0.75D)) {
            clip = switch (clock.attackVariant) { case 0 -> "Attack1"; case 1 -> "Attack2";
                case 2 -> "Bite1"; default -> "Bite2"; };
            clipTime = attackTime; headTracking = false;
        }

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        if (state == 5) {
            // Sinking follows 4.5 * t squared and stops at 4.5 blocks after one second; at 0.5 s
            // the model is 1.125 blocks down.
            double t = Math.min(1.0, stateTime / 1.0D);
            pose.m_85837_(0.0D, -4.5D * t * t, 0.0D);
        }
        XenophageBlockbenchModel.render(xenophage, yaw, partialTicks, pose, bufferSource,
                packedLight, clip, clipTime, headTracking);
        // Popped before the crack so the decal is neither rotated by yaw nor sunk with the model.
        pose.m_85849_();
        if (state == 0 || state == 5) {
            renderCrack(pose, bufferSource, packedLight);
        }
        super.m_7392_(xenophage, yaw, partialTicks, pose, bufferSource, packedLight);
    }

    private static void renderCrack(PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        pose.m_85836_();
        // The 4.2-block square is lifted 0.035 above the entity origin.
        pose.m_85837_(0.0D, 0.035D, 0.0D);
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110458_(CRACK));
        corner(vc, last, -2.1D, -2.1D, 0.0F, 0.0F, packedLight);
        corner(vc, last, -2.1D, 2.1D, 0.0F, 1.0F, packedLight);
        corner(vc, last, 2.1D, 2.1D, 1.0F, 1.0F, packedLight);
        corner(vc, last, 2.1D, -2.1D, 1.0F, 0.0F, packedLight);
        pose.m_85849_();
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, double x, double z,
                               float u, float v, int packedLight) {
        // Each corner is white, full-bright in overlay, lit by packedLight and faces up.
        vc.m_252986_(pose.m_252922_(), (float) x, 0.0F, (float) z)
                .m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
