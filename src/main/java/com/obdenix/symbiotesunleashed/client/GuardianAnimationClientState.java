/*
 * Client-side timing of guardian animations, keyed by entity id. trigger stores a named animation
 * with its start game tick, except two names: "HeadTrigger" records a separate start time in
 * seconds and "HeadRetract" clears it. Readers pass the current time in seconds. active() turns
 * the stored tick into seconds by dividing by 20 and takes the animation length from
 * GuardianBlockbenchModel, falling back to NetherackBlockbenchModel. It drops entries that have
 * run past their length or have no known length. Both maps are static and are emptied together by
 * clear().
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class GuardianAnimationClientState
{
    /**
     * Holds the latest non-head animation per entity; a new trigger replaces the previous one.
     */
    private static final Map<Integer, ActiveAnimation> ACTIVE = new HashMap<>();
    // Start time in seconds of each entity's HeadTrigger.
    private static final Map<Integer, Double> HEAD_TRIGGER = new HashMap<>();

    private GuardianAnimationClientState()
    {
    }

    public static void trigger(int entityId, String animation)
    {
        if (entityId < 0 || animation == null || animation.isBlank()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Game time is in ticks; with no level loaded the start is taken as tick 0.
        double nowTick = mc.f_91073_ == null ? 0.0D : mc.f_91073_.m_46467_();
        if ("HeadTrigger".equals(animation)) {
            // Stored in seconds, unlike ACTIVE, which keeps ticks: tick 200 is stored as 10.0.
            HEAD_TRIGGER.put(entityId, nowTick / 20.0D);
            return;
        }
        if ("HeadRetract".equals(animation)) {
            HEAD_TRIGGER.remove(entityId);
            return;
        }
        ACTIVE.put(entityId, new ActiveAnimation(animation, nowTick));
    }

    /** Elapsed seconds since HeadTrigger fired, or -1 if inactive. Persists until
     *  HeadRetract or retract clears it. */
    public static double headTriggerElapsed(int entityId, double nowSeconds)
    {
        Double start = HEAD_TRIGGER.get(entityId);
        if (start == null) {
            return -1.0D;
        }
        double elapsed = nowSeconds - start;
        // A current time earlier than the stored start discards the entry, which then reads as
        // inactive.
        if (elapsed < 0.0D) {
            HEAD_TRIGGER.remove(entityId);
            return -1.0D;
        }
        return elapsed;
    }

    public static void retract(int entityId)
    {
        HEAD_TRIGGER.remove(entityId);
    }

    public static Sample active(int entityId, double nowSeconds)
    {
        ActiveAnimation active = ACTIVE.get(entityId);
        if (active == null) {
            return null;
        }
        double startSeconds = active.startGameTick / 20.0D;
        // A start at tick 40 (2.0 s) read at 3.5 s gives 1.5 s elapsed; a current time before the
        // start clamps to 0.
        double elapsed = Math.max(0.0D, nowSeconds - startSeconds);
        double len = GuardianBlockbenchModel.animationLength(active.name);
        // A length of 0 or less means the guardian model does not know the name, so the other
        // model is tried.
        if (len <= 0.0D) len = NetherackBlockbenchModel.animationLength(active.name);
        // An unknown length removes the entry at once; a known one removes it once elapsed exceeds
        // it, and both cases return null.
        if (len <= 0.0D || elapsed > len) {
            ACTIVE.remove(entityId);
            return null;
        }
        return new Sample(active.name, elapsed);
    }

    public static void clear()
    {
        ACTIVE.clear();
        HEAD_TRIGGER.clear();
    }

    public record Sample(String name, double elapsedSeconds)
    {
    }

    private record ActiveAnimation(String name, double startGameTick)
    {
    }
}
