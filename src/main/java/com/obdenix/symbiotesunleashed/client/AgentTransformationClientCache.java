/*
 * Client-side presentation timeline of the Agent transformation, per player UUID, with the same
 * shape as LuxumbraTransformationClientCache: the armor flag toggles at once, while a visual
 * timeline (0 to 2.9 s) moves towards the new state over time; progress maps it to a reveal of 0
 * to 1 (0.8 at 1.9 s). A reversal mid-way starts from the current point (the shared
 * ArmorTransformTimeline).
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

public final class AgentTransformationClientCache {
    private static final ArmorTransformTimeline TIMELINE = new ArmorTransformTimeline(animation -> 1.0D);

    private AgentTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        TIMELINE.setArmor(id, active);
    }

    public static float progress(UUID id) {
        return TIMELINE.progress(id);
    }
}
