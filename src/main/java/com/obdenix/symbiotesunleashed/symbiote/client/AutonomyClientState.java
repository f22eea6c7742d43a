/*
 * Static holder for the symbiote's autonomy as the server last reported it: whether it is in
 * control, whether by force, the host's struggle (0 to 100) and the view the symbiote is steering
 * the host towards. While active, each client tick turns the local player's view towards that yaw
 * and pitch (by at most 16 and 12 degrees a tick, twice that when forced, and up to half less as
 * the host's struggle grows), so the camera follows the symbiote's turns smoothly. Leaving the
 * world, or an inactive report, ends it. The objective text is shown by nothing on the client.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class AutonomyClientState {
    private static boolean active;
    private static boolean forced;
    private static int struggle;
    private static float yaw;
    private static float pitch;

    private AutonomyClientState() {
    }

    public static void apply(boolean isActive, boolean isForced, int struggleLevel, String objectiveText,
                             float targetYaw, float targetPitch) {
        active = isActive;
        forced = isActive && isForced;
        struggle = Math.max(0, struggleLevel);
        yaw = targetYaw;
        pitch = Mth.m_14036_(targetPitch, -90.0F, 90.0F);
    }

    public static boolean isActive() {
        return active;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc == null ? null : mc.f_91074_;
        if (player == null) {
            if (active) apply(false, false, 0, "", 0.0F, 0.0F);
            return;
        }
        if (!active) return;
        float step = (forced ? 2.0F : 1.0F) * (1.0F - Math.min(100, struggle) / 200.0F);
        float turn = Mth.m_14036_(Mth.m_14177_(yaw - player.m_146908_()), -16.0F * step, 16.0F * step);
        float tilt = Mth.m_14036_(pitch - player.m_146909_(), -12.0F * step, 12.0F * step);
        player.m_146922_(player.m_146908_() + turn);
        player.m_146926_(player.m_146909_() + tilt);
    }
}
