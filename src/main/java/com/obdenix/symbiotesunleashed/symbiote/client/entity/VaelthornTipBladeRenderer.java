/*
 * Decides how far each tendril's tip blade is extended, draws it, and now and then drips acid
 * particles from fully extended mantle tendrils. Both render and maybeDrip call updateState, which
 * eases a per-entity bladeAmount toward 0 or 1 by one third per tick. That state lives in a weak
 * map, so entries vanish with their entity. Drips share one static schedule per client level: one
 * every 600 ticks, rotating through mantle slots 0 to 3.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class VaelthornTipBladeRenderer {
    /**
     * A synchronized weak map whose entity keys do not keep tendrils alive, so removed ones drop
     * out once collected.
     */
    private static final Map<TendrilFxEntity, VisualState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Static drip schedule shared by all tendrils and reset whenever the client level object
     * changes.
     */
    private static ClientLevel dripWorld;
    private static long nextAcidDripTick = -1L;
    private static int nextDripSlot = 0;

    private VaelthornTipBladeRenderer() {
    }

    /**
     * Occasional ambient acid drip from the blade tip, cycling through mantle slots.
     */
    public static void maybeDrip(TendrilFxEntity entity, Vec3[] pts, float partialTick) {
        if (entity == null || pts == null || pts.length < 2) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || entity.m_213877_()) {
            return;
        }
        if (level != dripWorld) {
            dripWorld = level;
            // A new level waits 600 ticks before its first drip, starting at slot 0.
            nextAcidDripTick = level.m_46467_() + 600L;
            nextDripSlot = 0;
        }

        long now = level.m_46467_();
        if (now < nextAcidDripTick) {
            return;
        }
        // Only a mode-3 tendril in the slot whose turn it is may drip. The schedule does not
        // advance until such a tendril drips, so an empty slot keeps the turn.
        if (entity.getMode() != 3
                || entity.getMantleSlot() != nextDripSlot) {
            return;
        }

        VisualState state = updateState(entity, partialTick);
        // The blade must be almost fully out, so a retracting or retracted tip never drips.
        if (state.bladeAmount < 0.95F) {
            return;
        }

        Vec3 tip = pts[pts.length - 1];
        Vec3 prev = pts[pts.length - 2];
        Vec3 dir = tip.m_82546_(prev);

        Vec3 drip = tip;
        // The drip point sits 0.12 block past the tip along the last segment, or at the tip itself
        // when the segment is too short to give a direction.
        if (dir.m_82556_() > 1.0E-6D) {
            drip = drip.m_82549_(dir.m_82541_().m_82490_(0.12D));
        }

        // Three particles fall in a short column 0.035 block apart. Each is nudged by up to
        // ±0.0175 horizontally and given a slight downward speed.
        for (int i = 0; i < 3; i++) {
            level.m_7106_(
                    ParticleTypes.f_175832_,
                    drip.f_82479_ + (level.f_46441_.m_188500_() - 0.5D) * 0.035D,
                    drip.f_82480_ - i * 0.035D,
                    drip.f_82481_ + (level.f_46441_.m_188500_() - 0.5D) * 0.035D,
                    0.0D,
                    -0.02D,
                    0.0D);
        }

        // Slots cycle 0, 1, 2, 3, 0, so slot 3 is followed by slot 0.
        nextDripSlot = (nextDripSlot + 1) % 4;
        nextAcidDripTick = now + 600L;
    }

    public static void render(TendrilFxEntity entity,
                              Vec3[] pts,
                              PoseStack.Pose pose,
                              MultiBufferSource buffers,
                              int light,
                              float alpha,
                              float partialTick) {
        if (entity == null || pts == null || pts.length < 2 || alpha <= 0.01F) {
            return;
        }

        VisualState state = updateState(entity, partialTick);
        if (state.bladeAmount <= 0.01F) {
            return;
        }

        SpearbladeModelRenderer.renderVaelTip(entity, pts, pose, buffers, light, alpha, state.bladeAmount);
    }

    private static VisualState updateState(TendrilFxEntity entity, float partialTick) {
        // Age joins whole ticks with the clamped partial tick, so the easing is smooth between
        // ticks.
        double age = entity.f_19797_ + Mth.m_14036_(partialTick, 0.0F, 1.0F);
        boolean gentle = shouldRetractForGentleInteraction(entity);
        boolean helperVisual = entity.isHelperVisual();
        boolean attackVisual = helperVisual && !gentle && entity.getArmKind() == 2
                && entity.getTargetId() > 0;

        VisualState state = STATES.computeIfAbsent(entity, ignored -> new VisualState(age));
        // dt is limited to 0..2 ticks. A first call gives 0 because lastTime was just set to age,
        // a backward step also gives 0, and a long gap moves the blade by at most two thirds.
        double dt = Mth.m_14008_(age - state.lastTime, 0.0D, 2.0D);
        state.lastTime = age;

        // The blade retracts for gentle interactions, and for helper visuals unless they are a
        // kind-2 arm with a target.
        float target = gentle || (helperVisual && !attackVisual) ? 0.0F : 1.0F;
        // A step of dt/3 means a full swing takes three ticks; half a tick moves the blade about
        // 0.167.
        state.bladeAmount = approach(state.bladeAmount, target, (float) (dt / 3.0D));
        return state;
    }

    private static boolean shouldRetractForGentleInteraction(TendrilFxEntity entity) {
        // Any wrap target retracts the blade.
        if (entity.getWrapTarget() > 0) {
            return true;
        }
        if (entity.getMode() == 1 && entity.getArmKind() != 2) {
            return true;
        }
        return entity.getMode() == 3
                && entity.hasMantleJob()
                && entity.getArmKind() == 0
                && (entity.getTargetId() > 0 || entity.getWrapTarget() > 0);
    }

    /**
     * Moves current toward target by at most delta without overshooting it.
     */
    private static float approach(float current, float target, float delta) {
        if (current < target) {
            return Math.min(target, current + delta);
        }
        if (current > target) {
            return Math.max(target, current - delta);
        }
        return current;
    }

    private static final class VisualState {
        double lastTime;
        /**
         * New states start fully extended.
         */
        float bladeAmount = 1.0F;

        VisualState(double lastTime) {
            this.lastTime = lastTime;
        }
    }
}
