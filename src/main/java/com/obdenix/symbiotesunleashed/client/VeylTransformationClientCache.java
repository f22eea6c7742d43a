/*
 * Client-side transform timeline of the Veyl living armor, per player UUID: the shared
 * ArmorTransformTimeline (the shape of HybridTransformationClientCache) timed by the Veyl model's authored animations.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

public final class VeylTransformationClientCache {
    private static final ArmorTransformTimeline TIMELINE = new ArmorTransformTimeline(VeylBlockbenchModel::animationLength);

    public record RenderState(float reveal, String forcedAnimation, double forcedAnimationTime) {
    }

    private VeylTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        TIMELINE.setArmor(id, active);
    }

    /** True while any of the shell shows, including a shrink still running. */
    public static boolean isArmorVisualPresent(UUID id) {
        return TIMELINE.isArmorVisualPresent(id);
    }

    /** Null or unknown ids give reveal 0 and no animation, and add no entry. */
    public static RenderState renderState(UUID id) {
        return TIMELINE.renderState(id, RenderState::new);
    }

    public static void clear() {
        TIMELINE.clear();
    }
}
