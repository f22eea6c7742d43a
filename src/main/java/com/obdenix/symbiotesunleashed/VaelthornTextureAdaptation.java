/*
 * Moves a 0..100 adaptation progress on the profile according to light level, checked every 20
 * ticks per player. Long darkness arms direction 1, and further darkness then raises progress;
 * long bright light arms direction -1 and lowers it. Places that VaelthornAdaptiveCore calls harsh
 * count as neither dark nor bright, so nothing changes there. The client is synced only when
 * progress or direction changes.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Light-driven texture adaptation for Vaelthorn. */
public final class VaelthornTextureAdaptation {
    /**
     * Light at or below this counts as dark, and BRIGHT_LIGHT_MIN and above as bright. Values
     * between change nothing.
     */
    public static final int DARK_LIGHT_MAX = 4;
    public static final int BRIGHT_LIGHT_MIN = 12;
    /**
     * Each check adds or removes 20, so arming takes 300 dark or bright checks, which is 6000
     * ticks.
     */
    public static final int EXPOSURE_TICKS = 6000;
    /**
     * One progress point per 60 ticks, so one point every third check. Going from 0 to 100 after
     * arming takes 6000 ticks.
     */
    public static final int STEP_TICKS = 60;

    private VaelthornTextureAdaptation() {}

    public static void tick(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null) {
            return;
        }
        if (VaelthornAdaptiveCore.isAdaptationDisabled(player)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // floorMod keeps the phase non-negative. Each check then stands for the 20 ticks that
        // passed, which is why every increment is 20.
        if (Math.floorMod(now + player.m_19879_(), 20L) != 0L) {
            return;
        }

        int light = player.m_284548_().m_46803_(player.m_20183_());
        boolean harshMemoryEnvironment = VaelthornAdaptiveCore.inHarshEnvironment(player);
        boolean dark = !harshMemoryEnvironment && light <= DARK_LIGHT_MAX;
        boolean bright = !harshMemoryEnvironment && light >= BRIGHT_LIGHT_MIN;
        int oldProgress = profile.vaelAdaptationProgress;
        int oldDirection = profile.vaelAdaptationDirection;

        // Darkness drains light exposure by 20 per check, and brightness drains dark exposure in
        // the same way.
        if (dark) {
            profile.vaelLightExposureTicks = Math.max(0, profile.vaelLightExposureTicks - 20);
            if (profile.vaelAdaptationDirection == 1) {
                advanceDark(profile);
            } else if (profile.vaelAdaptationProgress < 100) {
                // Builds only while direction is not 1 and progress is below 100. A direction of
                // -1 left from brightness stays set until dark exposure reaches EXPOSURE_TICKS and
                // replaces it.
                profile.vaelDarkExposureTicks = Mth.m_14045_(profile.vaelDarkExposureTicks + 20, 0, EXPOSURE_TICKS);
                if (profile.vaelDarkExposureTicks >= EXPOSURE_TICKS) {
                    profile.vaelAdaptationDirection = 1;
                    profile.vaelAdaptationStepTicks = 0;
                    profile.vaelLightExposureTicks = 0;
                }
            }
        } else if (bright) {
            profile.vaelDarkExposureTicks = Math.max(0, profile.vaelDarkExposureTicks - 20);
            if (profile.vaelAdaptationDirection == -1) {
                advanceLight(profile);
            } else if (profile.vaelAdaptationProgress > 0) {
                profile.vaelLightExposureTicks = Mth.m_14045_(profile.vaelLightExposureTicks + 20, 0, EXPOSURE_TICKS);
                if (profile.vaelLightExposureTicks >= EXPOSURE_TICKS) {
                    profile.vaelAdaptationDirection = -1;
                    profile.vaelAdaptationStepTicks = 0;
                    profile.vaelDarkExposureTicks = 0;
                }
            }
        }

        // Clamps before comparing and syncing, so out-of-range stored values are repaired as well.
        sanitize(profile);
        if (profile.vaelAdaptationProgress != oldProgress || profile.vaelAdaptationDirection != oldDirection) {
            ApexNetwork.syncVaelAdaptation(player,
                    profile.vaelAdaptationProgress,
                    profile.vaelAdaptationDirection);
        }
    }

    /**
     * Converts whole 60-tick steps into points: 40 step ticks plus 20 makes one point and leaves
     * 0. At 100 it resets direction, step ticks and dark exposure. The dark branch then adds
     * nothing more.
     */
    private static void advanceDark(SymbioteProfile profile) {
        profile.vaelAdaptationStepTicks += 20;
        while (profile.vaelAdaptationStepTicks >= STEP_TICKS && profile.vaelAdaptationProgress < 100) {
            profile.vaelAdaptationStepTicks -= STEP_TICKS;
            profile.vaelAdaptationProgress++;
        }
        if (profile.vaelAdaptationProgress >= 100) {
            profile.vaelAdaptationProgress = 100;
            profile.vaelAdaptationDirection = 0;
            profile.vaelAdaptationStepTicks = 0;
            profile.vaelDarkExposureTicks = 0;
        }
    }

    /**
     * Mirrors advanceDark downward. At 0 it clears direction, step ticks and light exposure.
     */
    private static void advanceLight(SymbioteProfile profile) {
        profile.vaelAdaptationStepTicks += 20;
        while (profile.vaelAdaptationStepTicks >= STEP_TICKS && profile.vaelAdaptationProgress > 0) {
            profile.vaelAdaptationStepTicks -= STEP_TICKS;
            profile.vaelAdaptationProgress--;
        }
        if (profile.vaelAdaptationProgress <= 0) {
            profile.vaelAdaptationProgress = 0;
            profile.vaelAdaptationDirection = 0;
            profile.vaelAdaptationStepTicks = 0;
            profile.vaelLightExposureTicks = 0;
        }
    }

    /**
     * Keeps all fields in range: progress 0..100, exposures 0..EXPOSURE_TICKS, step ticks
     * 0..STEP_TICKS, and direction -1..1.
     */
    private static void sanitize(SymbioteProfile profile) {
        profile.vaelAdaptationProgress = Mth.m_14045_(profile.vaelAdaptationProgress, 0, 100);
        profile.vaelDarkExposureTicks = Mth.m_14045_(profile.vaelDarkExposureTicks, 0, EXPOSURE_TICKS);
        profile.vaelLightExposureTicks = Mth.m_14045_(profile.vaelLightExposureTicks, 0, EXPOSURE_TICKS);
        profile.vaelAdaptationStepTicks = Mth.m_14045_(profile.vaelAdaptationStepTicks, 0, STEP_TICKS);
        profile.vaelAdaptationDirection = Mth.m_14045_(profile.vaelAdaptationDirection, -1, 1);
    }
}
