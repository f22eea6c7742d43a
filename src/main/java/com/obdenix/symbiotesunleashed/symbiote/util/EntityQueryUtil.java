package com.obdenix.symbiotesunleashed.symbiote.util;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Nearest-candidate queries over an already collected list of entities,
 * compared by squared distance.
 */
public final class EntityQueryUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private EntityQueryUtil() {}

    /**
     * Nearest entity in {@code candidates} to {@code origin}, or {@code null}
     * when the list is empty.
     */
    public static <T extends Entity> T nearestTo(Entity origin, List<T> candidates) {
        T best = null;
        // Any finite distance beats the MAX_VALUE start, so a non-empty list always yields a
        // candidate.
        double bestDist = Double.MAX_VALUE;
        for (T c : candidates) {
            double d = origin.m_20280_(c);
            // Strict less-than keeps the earliest of equally near candidates.
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Nearest entity in {@code candidates} to the point {@code target}, or
     * {@code null} when the list is empty.
     */
    public static <T extends Entity> T nearestTo(Vec3 target, List<T> candidates) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T c : candidates) {
            double d = c.m_20238_(target);
            // Same tie rule as above: on equal distance the earlier list entry is kept.
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }
}
