/*
 * Records, per thread, which player is being rendered so variant checks need no player argument.
 * begin stores the UUID in a ThreadLocal, end removes it, and each isCurrent check hands that UUID
 * to one variant cache through matches. Calls must be paired on the same thread: a missed end
 * leaves the id set for later checks there. Outside a pair every check returns false.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Tracks the player currently being rendered on this thread, so render code
 * can check that player's symbiote variant.
 */
public final class ApexRenderContext {
    private static final ThreadLocal<UUID> PLAYER = new ThreadLocal<>();

    private ApexRenderContext() {}

    /**
     * Overwrites any id already set, so begin calls do not nest: an inner end clears the outer
     * player too.
     */
    public static void begin(UUID playerId) {
        PLAYER.set(playerId);
    }

    public static void end() {
        PLAYER.remove();
    }

    /**
     * Null when no begin is active on this thread.
     */
    public static UUID currentPlayer() {
        return PLAYER.get();
    }

    public static boolean isCurrentApex() {
        return matches(ApexClientCache::isApex);
    }

    public static boolean isCurrentPlasma() {
        return matches(PlasmaClientCache::isPlasma);
    }

    public static boolean isCurrentKiko() {
        return matches(KikoClientCache::isKiko);
    }

    public static boolean isCurrentViridian() {
        return matches(ViridianClientCache::isViridian);
    }

    public static boolean isCurrentMaeve() {
        return matches(MaeveClientCache::isMaeve);
    }

    public static boolean isCurrentVexren() {
        return matches(VexrenClientCache::isVexren);
    }

    public static boolean isCurrentTenacity() {
        return matches(TenacityClientCache::isTenacity);
    }

    public static boolean isCurrentRayquaza() {
        return matches(RayquazaClientCache::isRayquaza);
    }

    public static boolean isCurrentReaper() {
        return matches(ReaperClientCache::isReaper);
    }

    public static boolean isCurrentRook() {
        return matches(RookClientCache::isRook);
    }

    public static boolean isCurrentNexus() {
        return matches(NexusClientCache::isNexus);
    }

    public static boolean isCurrentJuggernaut() {
        return matches(JuggernautClientCache::isJuggernaut);
    }

    public static boolean isCurrentBiohazard() {
        return matches(BiohazardClientCache::isBiohazard);
    }

    public static boolean isCurrentNoctyra() {
        return matches(NoctyraClientCache::isNoctyra);
    }

    public static boolean isCurrentNyctus() {
        return matches(NyctusClientCache::isNyctus);
    }

    public static boolean isCurrentVharaxis() {
        return matches(VharaxisClientCache::isVharaxis);
    }

    public static boolean isCurrentVespera() {
        return matches(VesperaClientCache::isVespera);
    }

    public static boolean isCurrentRavok() {
        return matches(RavokClientCache::isRavok);
    }

    public static boolean isCurrentMirra() {
        return matches(MirraClientCache::isMirra);
    }

    /**
     * The null check short-circuits, so predicates never receive null; caches backed by
     * ConcurrentHashMap key sets, like BiohazardClientCache, throw on a null lookup.
     */
    private static boolean matches(Predicate<UUID> predicate) {
        UUID id = PLAYER.get();
        return id != null && predicate.test(id);
    }
}
