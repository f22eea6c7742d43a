/*
 * Holds one optional grip-contact renderer and its target filter in volatile static fields, so
 * they can be replaced or cleared at any time and the change is seen across threads. Callers ask
 * accepts about a target first, then build a GripContactRenderEvent and pass it to emit, which
 * forwards it to whichever renderer is current.
 */
package com.obdenix.symbiotesunleashed.api;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Optional hook that lets an ExtraVisuals renderer draw the contact where a
 * tendril arm grips a living target. Registering replaces any previous
 * renderer and target filter.
 */
public final class ExtraVisualsGrabContactApi {
    private static volatile Predicate<LivingEntity> supportedTargets;
    private static volatile GripRenderer renderer;

    private ExtraVisualsGrabContactApi() {}

    @FunctionalInterface
    public interface GripRenderer {
        void render(GripContactRenderEvent contact);
    }

    public record GripContactRenderEvent(
            TendrilFxEntity arm,
            LivingEntity grabbed,
            Vec3 contactSurfaceWorld,
            Vec3 embeddedTipWorld,
            Vec3 surfaceNormal,
            Vec3 tangent,
            Vec3 bitangent,
            double suggestedRadius,
            Vec3 entityOriginWorld,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float opacity,
            float partialTick) {}

    public static void register(Predicate<LivingEntity> supported, GripRenderer drawSpread) {
        supportedTargets = Objects.requireNonNull(supported, "supported");
        renderer = Objects.requireNonNull(drawSpread, "drawSpread");
    }

    public static void unregister() {
        renderer = null;
        supportedTargets = null;
    }

    public static boolean accepts(LivingEntity target) {
        // The filter is read once into a local so a concurrent unregister cannot null it between
        // the null check and the test call.
        Predicate<LivingEntity> support = supportedTargets;
        // A null target returns false instead of throwing, and m_6084_ is checked before the
        // filter, so the filter only sees targets that pass it.
        return renderer != null && support != null && target != null
                && target.m_6084_() && support.test(target);
    }

    public static void emit(GripContactRenderEvent contact) {
        // Reading the renderer once into a local keeps emit from throwing if unregister runs at
        // the same moment; with no renderer the event is dropped.
        GripRenderer draw = renderer;
        if (draw != null) {
            draw.render(contact);
        }
    }
}
