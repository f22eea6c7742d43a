/*
 * Tracks, for each player UUID on the client, which predator weapon form is selected (claw, spear
 * or blade). It also tracks a 0–1 progress value that moves toward shown or hidden over a timed,
 * eased transition. set starts a new transition from wherever progress currently stands. The
 * readers sample progress against System.nanoTime at the moment they are called, so nothing has to
 * advance it per tick. Entries live in a concurrent map until clear empties it.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PredatorWeaponClientState {
    public static final int CLAW = 0;
    public static final int SPEAR = 1;
    public static final int BLADE = 2;

    /**
     * Progress runs from fromProgress to toProgress over transitionDurationNanos, starting at
     * transitionStartNanos; the duration of 1 makes a fresh state already settled at 0.
     */
    private static final class State {
        int mode = CLAW;
        boolean targetActive;
        double fromProgress;
        double toProgress;
        long transitionStartNanos = System.nanoTime();
        long transitionDurationNanos = 1;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PredatorWeaponClientState() {
    }

    public static void set(UUID playerId, int requestedMode, boolean active) {
        if (playerId == null) return;
        State s = STATES.computeIfAbsent(playerId, ignored -> new State());
        // Out-of-range modes are clamped rather than rejected, e.g. 5 becomes BLADE and -1 becomes
        // CLAW.
        int safeMode = Math.max(CLAW, Math.min(BLADE, requestedMode));
        // Repeating the current mode and flag returns here, so an in-flight transition is not
        // restarted from scratch.
        if (s.mode == safeMode && s.targetActive == active) return;
        double current = progress(s);
        boolean modeChanged = s.mode != safeMode;
        // Together with the check below, any mode change restarts from 0; only toggling active on
        // the same mode continues from current progress, e.g. hiding at 0.4 fades from 0.4 to 0.
        if (modeChanged && !active) current = 0.0;
        s.mode = safeMode;
        s.targetActive = active;
        long now = System.nanoTime();
        if (modeChanged && active) current = 0.0;
        s.fromProgress = current;
        s.toProgress = active ? 1.0 : 0.0;
        s.transitionStartNanos = now;
        // Showing takes 550 ms and hiding takes 300 ms.
        s.transitionDurationNanos = active ? 550_000_000L : 300_000_000L;
    }

    public static int mode(UUID playerId) {
        State s = playerId == null ? null : STATES.get(playerId);
        return s == null ? CLAW : s.mode;
    }

    public static boolean isActive(UUID playerId) {
        State s = playerId == null ? null : STATES.get(playerId);
        return s != null && s.targetActive;
    }

    public static String weaponAnimationName(UUID playerId) {
        State s = playerId == null ? null : STATES.get(playerId);
        // While hiding, the old mode's name is kept until progress reaches about zero, so the
        // retract plays on the weapon that was shown.
        if (s == null || (!s.targetActive && progress(s) <= 0.0001)) return "Claw";
        return switch (s.mode) {
            case SPEAR -> "Spear";
            case BLADE -> "Blade";
            default -> "Claw";
        };
    }

    // Maps the current transition progress onto the animation timeline.
    public static double animationTime(UUID playerId, double animationLength) {
        if (animationLength <= 0.0) return 0.0;
        State s = playerId == null ? null : STATES.get(playerId);
        if (s == null) return 0.0;
        // Example: progress 0.5 with length 2.0 gives time 1.0; the clamp keeps the result within
        // 0 to animationLength.
        return Math.max(0.0, Math.min(animationLength, progress(s) * animationLength));
    }

    /**
     * Built-in variants are checked first, and the addon registry only for ids they do not know;
     * an id unknown to both gives false.
     */
    public static boolean isPredatorVariant(String variantId) {
        SymbioteVariant variant = SymbioteVariant.byId(variantId);
        if (variant != null) return variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
        AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(variantId);
        return addon != null && addon.phenotype() == AddonSymbioteDefinition.Phenotype.PREDATOR;
    }

    public static void clear() {
        STATES.clear();
    }

    private static double progress(State s) {
        // Elapsed time is floored at 0 so a start time ahead of the clock cannot push progress
        // below fromProgress.
        long elapsed = Math.max(0L, System.nanoTime() - s.transitionStartNanos);
        double alpha = s.transitionDurationNanos <= 0L ? 1.0 : Math.min(1.0, (double) elapsed / s.transitionDurationNanos);
        // Smoothstep easing: 0.5 stays 0.5, while 0.25 becomes 0.15625, so motion starts and ends
        // slowly.
        alpha = alpha * alpha * (3.0 - 2.0 * alpha);
        return s.fromProgress + (s.toProgress - s.fromProgress) * alpha;
    }
}
