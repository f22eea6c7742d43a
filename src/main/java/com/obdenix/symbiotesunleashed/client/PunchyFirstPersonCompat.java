/*
 * Calls two arm-transform methods from Punchy's arm renderer when that class can be found, and
 * does nothing otherwise. resolve looks both up once, with the flag checked before and inside the
 * synchronized block, and applyArmInnerTransforms invokes them statically in a fixed order: mesh
 * offsets, then freeze shake.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Optional compatibility with Punchy's first-person arm renderer.
 * The methods are looked up by reflection, so Punchy does not need to be installed.
 */
public final class PunchyFirstPersonCompat {
    private static volatile boolean resolved;
    private static Method applyArmMeshOffsets;
    private static Method applyFreezeShake;

    private PunchyFirstPersonCompat() {}

    /**
     * Each call resolves first; if the first invoke throws, the exception is swallowed and the
     * second is not attempted.
     */
    public static void applyArmInnerTransforms(PoseStack poseStack, AbstractClientPlayer player,
                                               boolean slim, float partialTick) {
        resolve();
        try {
            if (applyArmMeshOffsets != null) applyArmMeshOffsets.invoke(null, poseStack, slim);
            if (applyFreezeShake != null) applyFreezeShake.invoke(null, poseStack, player, partialTick);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Failures inside Punchy's methods are ignored.
        }
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (PunchyFirstPersonCompat.class) {
            if (resolved) return;
            try {
                // Passing false loads the class without initializing it. If either lookup fails,
                // both methods are cleared, so neither is ever called.
                Class<?> renderer = Class.forName("punchy.client.render.PunchyArmRenderer", false,
                        PunchyFirstPersonCompat.class.getClassLoader());
                applyArmMeshOffsets = renderer.getDeclaredMethod("applyArmMeshOffsets",
                        PoseStack.class, boolean.class);
                applyArmMeshOffsets.setAccessible(true);
                applyFreezeShake = renderer.getDeclaredMethod("applyFreezeShake",
                        PoseStack.class, AbstractClientPlayer.class, float.class);
                applyFreezeShake.setAccessible(true);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                applyArmMeshOffsets = null;
                applyFreezeShake = null;
            } finally {
                // Set in finally, after the method fields, so a failed lookup is never retried.
                resolved = true;
            }
        }
    }
}
