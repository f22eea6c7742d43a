/*
 * Client-side, per-player state for the all-black variant: whether it is active, whether its armor
 * is on, the face-cover preference and the synced sword-selected flag. Armor appearance is three
 * fractions in [0,1] (body, classic head, helmet) that are computed fresh from System.nanoTime on
 * every query, not stored. Switching armor on grows the body first, starts the classic head once
 * the body reaches 0.75 and starts the helmet after both finish; switching it off runs the stages
 * in reverse order. Toggling the face cover while the armor is fully on runs a separate head
 * animation along a 0..2 phase. Transitions that have finished are removed when they are next
 * read.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AllBlackClientCache {
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    /**
     * At most one armor transition per player; while one is present, all three fractions come from
     * interpolate rather than from the final state.
     */
    private static final Map<UUID, ArmorTransition> ARMOR_TRANSITIONS = new ConcurrentHashMap<>();
    /**
     * A missing entry means the face cover is enabled, because faceCoverEnabled defaults to true.
     */
    private static final Map<UUID, Boolean> FACE = new ConcurrentHashMap<>();
    private static final Map<UUID, FaceTransition> FACE_TRANSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> SWORD_SELECTED = new ConcurrentHashMap<>();

    /**
     * Full body reveal time, 1.9 s in nanoseconds.
     */
    private static final long BODY_NANOS = 1_900_000_000L;

    private static final long CLASSIC_HEAD_NANOS = 1_000_000_000L;

    private static final long NEW_HEAD_NANOS = 1_000_000_000L;
    /**
     * Body fraction at which the classic head starts; starting from zero that is 0.75 * 1.9 s =
     * 1.425 s into activation.
     */
    private static final float CLASSIC_HEAD_BODY_START = 0.75F;

    public static final float HEAD_SKIN_HANDOFF_PROGRESS = 0.67F;

    private AllBlackClientCache() {
    }

    public static boolean isAllBlack(UUID playerId) {
        return playerId != null && ACTIVE.contains(playerId);
    }

    public static void set(UUID playerId, boolean active) {
        if (playerId == null) return;
        // Activating touches only ACTIVE, but deactivating wipes every per-player map, so the next
        // activation starts with armor off, face cover back to its default and sword unselected.
        if (active) {
            ACTIVE.add(playerId);
        } else {
            ACTIVE.remove(playerId);
            ARMOR.remove(playerId);
            ARMOR_TRANSITIONS.remove(playerId);
            FACE.remove(playerId);
            FACE_TRANSITIONS.remove(playerId);
            SWORD_SELECTED.remove(playerId);
        }
    }

    public static void setSwordSelected(UUID playerId, boolean selected) {
        if (playerId != null)
            SWORD_SELECTED.put(playerId, selected);
    }

    public static boolean isSwordSelected(UUID playerId) {
        return playerId != null && SWORD_SELECTED.getOrDefault(playerId, false);
    }

    public static void setArmor(UUID playerId, boolean active) {
        // Returning when nothing changes keeps repeated syncs from restarting a running animation.
        if (playerId == null || ARMOR.contains(playerId) == active) {
            return;
        }
        long now = System.nanoTime();
        // Progress is captured before ARMOR flips, so the new transition starts from the current
        // pose; reversing halfway through activation retracts from that point instead of jumping.
        Progress from = progress(playerId, now);
        if (active) {
            ARMOR.add(playerId);
        } else {
            ARMOR.remove(playerId);
        }
        ArmorTransition transition = new ArmorTransition(from, active, now,
                duration(from, active, faceCoverEnabled(playerId)));
        ARMOR_TRANSITIONS.put(playerId, transition);
        // The new armor transition drives all three fractions itself, and an old face transition
        // would otherwise be layered over its head values.
        FACE_TRANSITIONS.remove(playerId);
    }

    public static void setFaceCover(UUID playerId, boolean enabled) {
        if (playerId == null || faceCoverEnabled(playerId) == enabled) return;

        long now = System.nanoTime();
        Progress p = progress(playerId, now);
        FACE.put(playerId, enabled);

        ArmorTransition bodyTransition = ARMOR_TRANSITIONS.get(playerId);
        // The armor is fully on and idle, so only the head animates along the 0..2 phase at 1 s
        // per unit; for example, turning the cover off from 2 takes 2 s, with the helmet
        // retracting before the classic head.
        if (ARMOR.contains(playerId) && p.body >= 0.999F && bodyTransition == null) {
            float from = p.classic + p.helmet;
            float to = enabled ? 2.0F : 0.0F;
            FACE_TRANSITIONS.put(playerId, new FaceTransition(from, to, now, (long) (Math.abs(to - from) * (float) NEW_HEAD_NANOS)));
        } else if (ARMOR.contains(playerId) && bodyTransition != null && bodyTransition.activating) {
            // Turning the cover off while some head is showing retracts it through a face
            // transition; the armor transition keeps moving the body, since headPhase replaces
            // only the head values.
            if (!enabled && p.classic + p.helmet > 0.0001F) {
                float from = p.classic + p.helmet;
                FACE_TRANSITIONS.put(playerId, new FaceTransition(from, 0.0F, now, (long) (from * (float) NEW_HEAD_NANOS)));
            } else if (enabled) {
                FACE_TRANSITIONS.remove(playerId);
                // Turning the cover back on restarts the armor transition from the current pose
                // with the head wanted, so the head stages are rescheduled from where things
                // stand.
                ARMOR_TRANSITIONS.put(playerId, new ArmorTransition(p, true, now, duration(p, true, true)));
            } else {
                FACE_TRANSITIONS.remove(playerId);
            }
        } else {
            // With the armor off or retracting, only the stored preference changes; finalProgress
            // and the reverse interpolation read it later.
            FACE_TRANSITIONS.remove(playerId);
        }
    }

    public static boolean faceCoverEnabled(UUID playerId) {
        return playerId == null || FACE.getOrDefault(playerId, true);
    }

    public static boolean isArmorActive(UUID playerId) {
        return playerId != null && ARMOR.contains(playerId);
    }

    public static boolean isArmorVisualPresent(UUID playerId) {
        // The small threshold treats float leftovers near zero as hidden.
        return playerId != null && bodyRevealProgress(playerId) > 0.0001F;
    }

    public static float bodyRevealProgress(UUID playerId) {
        return progress(playerId, System.nanoTime()).body;
    }

    public static float armorRevealProgress(UUID playerId) {
        return bodyRevealProgress(playerId);
    }

    public static float oldHeadRevealProgress(UUID playerId) {
        return progress(playerId, System.nanoTime()).classic;
    }

    public static float newHeadRevealProgress(UUID playerId) {
        return progress(playerId, System.nanoTime()).helmet;
    }

    public static float headRevealProgress(UUID playerId) {
        return oldHeadRevealProgress(playerId);
    }

    /**
     * Recomputed on every call; the three fraction getters each call it separately, so they can
     * see slightly different times.
     */
    private static Progress progress(UUID playerId, long now) {
        if (playerId == null) return new Progress(0.0F, 0.0F, 0.0F);
        ArmorTransition tr = ARMOR_TRANSITIONS.get(playerId);
        if (tr != null) {
            long elapsed = Math.max(0L, now - tr.start);
            if (elapsed >= tr.duration) {
                // The two-argument remove deletes only this exact transition, so one stored
                // concurrently by setArmor survives; the recursive call then takes the final-state
                // path.
                ARMOR_TRANSITIONS.remove(playerId, tr);
                return progress(playerId, now);
            }
            Progress base = interpolate(tr.from, tr.activating, elapsed, faceCoverEnabled(playerId));
            FaceTransition ft = FACE_TRANSITIONS.get(playerId);
            return ft == null ? base : applyFaceTransition(playerId, base, ft, now);
        }

        Progress normal = finalProgress(playerId);
        FaceTransition ft = FACE_TRANSITIONS.get(playerId);
        // A face transition is applied only while armor is on; with armor off it stays in the map
        // but is ignored.
        return ft == null || !ARMOR.contains(playerId) ? normal : applyFaceTransition(playerId, normal, ft, now);
    }

    private static Progress applyFaceTransition(UUID playerId, Progress base,
                                                FaceTransition ft, long now) {
        // A zero-length face transition jumps straight to its target and avoids dividing by zero.
        if (ft.duration == 0L) {
            FACE_TRANSITIONS.remove(playerId, ft);
            return headPhase(base, ft.to);
        }

        // Example: going from 2 to 0 over 2 s, at 0.5 s a = 0.25 and the phase is 1.5, giving
        // classic 1 and helmet 0.5.
        float a = clamp((float) (now - ft.start) / (float) ft.duration);
        if (a >= 1.0F) FACE_TRANSITIONS.remove(playerId, ft);
        return headPhase(base, ft.from + (ft.to - ft.from) * a);
    }

    /**
     * Phase 0..1 drives the classic head and 1..2 drives the helmet, so phase 1.5 gives classic
     * 1.0 and helmet 0.5.
     */
    private static Progress headPhase(Progress current, float phase) {
        return new Progress(current.body, clamp(phase), clamp(phase - 1.0F));
    }

    private static Progress finalProgress(UUID playerId) {
        if (!ARMOR.contains(playerId)) return new Progress(0.0F, 0.0F, 0.0F);
        return faceCoverEnabled(playerId)
                ? new Progress(1.0F, 1.0F, 1.0F)
                : new Progress(1.0F, 0.0F, 0.0F);
    }

    private static Progress interpolate(Progress from, boolean activating, long elapsed, boolean faceWanted) {
        if (activating) {
            float body = clamp(from.body + elapsed / (float) BODY_NANOS);
            if (!faceWanted) return new Progress(body, 0.0F, 0.0F);
            // Time until the body reaches 0.75, or zero if it is already past that. From zero, the
            // body ends at 1.9 s, the classic head runs from 1.425 s to 2.425 s and the helmet
            // from 2.425 s to 3.425 s.
            long classicStart = (long) (Math.max(0.0F, CLASSIC_HEAD_BODY_START - from.body) * (float) BODY_NANOS);
            float classic = clamp(from.classic + Math.max(0L, elapsed - classicStart) / (float) CLASSIC_HEAD_NANOS);
            long bodyEnd = (long) ((1.0F - from.body) * (float) BODY_NANOS);
            long classicEnd = classicStart + (long) ((1.0F - from.classic) * (float) CLASSIC_HEAD_NANOS);
            long helmetStart = Math.max(bodyEnd, classicEnd);
            float helmet = clamp(from.helmet + Math.max(0L, elapsed - helmetStart) / (float) NEW_HEAD_NANOS);
            return new Progress(body, classic, helmet);
        }

        // The reverse runs helmet first, then the classic head after from.helmet seconds, then the
        // body after both; from full that is 0–1 s, 1–2 s and 2–3.9 s.
        float helmet = clamp(from.helmet - elapsed / (float) NEW_HEAD_NANOS);
        long classicStart = (long) (from.helmet * (float) NEW_HEAD_NANOS);
        float classic = clamp(from.classic - Math.max(0L, elapsed - classicStart)
                / (float) CLASSIC_HEAD_NANOS);
        long bodyStart = classicStart + (long) (from.classic * (float) CLASSIC_HEAD_NANOS);
        float body = clamp(from.body - Math.max(0L, elapsed - bodyStart)
                / (float) BODY_NANOS);
        return new Progress(body, classic, helmet);
    }

    /**
     * Uses the same schedule as interpolate, so a transition expires exactly when its last stage
     * reaches its end. Reverse from full takes 1 + 1 + 1.9 = 3.9 s; activation from zero with the
     * face wanted takes 3.425 s.
     */
    private static long duration(Progress from, boolean activating, boolean faceWanted) {
        if (!activating) {
            return (long) (from.helmet * (float) NEW_HEAD_NANOS
                    + from.classic * (float) CLASSIC_HEAD_NANOS
                    + from.body * (float) BODY_NANOS);
        }
        long bodyEnd = (long) ((1.0F - from.body) * (float) BODY_NANOS);
        if (!faceWanted) return bodyEnd;
        long classicStart = (long) (Math.max(0.0F, CLASSIC_HEAD_BODY_START - from.body) * (float) BODY_NANOS);
        long classicEnd = classicStart + (long) ((1.0F - from.classic) * (float) CLASSIC_HEAD_NANOS);
        return Math.max(bodyEnd, classicEnd) + (long) ((1.0F - from.helmet) * (float) NEW_HEAD_NANOS);
    }

    private static float clamp(float a) {
        return Math.max(0.0F, Math.min(1.0F, a));
    }

    /**
     * Package-level helpers that run interpolate from fixed full-forward and full-reverse start
     * states, without touching any maps.
     */
    static float[] testForward(long elapsed) {
        Progress p = interpolate(new Progress(0, 0, 0), true, elapsed, true);
        return new float[]{p.body, p.classic, p.helmet};
    }

    static float[] testReverse(long elapsed) {
        Progress p = interpolate(new Progress(1, 1, 1), false, elapsed, true);
        return new float[]{p.body, p.classic, p.helmet};
    }

    /**
     * Expired transitions are removed only inside progress, so this can stay true after the
     * animation ends until a progress query runs.
     */
    public static boolean isDetransforming(UUID playerId) {
        ArmorTransition tr = playerId == null ? null : ARMOR_TRANSITIONS.get(playerId);
        return tr != null && !tr.activating;
    }

    public static void clear() {
        ACTIVE.clear();
        ARMOR.clear();
        ARMOR_TRANSITIONS.clear();
        FACE.clear();
        FACE_TRANSITIONS.clear();
        SWORD_SELECTED.clear();
    }

    private record Progress(float body, float classic, float helmet) {
    }

    /**
     * from is the pose captured when the transition began; start and duration are in nanoseconds.
     */
    private record ArmorTransition(Progress from, boolean activating, long start, long duration) {
    }

    /**
     * from and to are head phases on the 0..2 scale.
     */
    private record FaceTransition(float from, float to, long start, long duration) {
    }
}
