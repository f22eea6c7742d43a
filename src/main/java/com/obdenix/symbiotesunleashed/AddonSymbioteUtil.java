/*
 * Resolves a server player's symbiote variant and exposes whether it is custom and what names it
 * shows. A null player falls back to the PREDATOR variant, so the name lookups still return a
 * value.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import net.minecraft.server.level.ServerPlayer;

public final class AddonSymbioteUtil {
    private AddonSymbioteUtil() {
    }

    private static SymbioteVariant variant(ServerPlayer player) {
        return player == null ? SymbioteVariant.PREDATOR : SymbioteVariant.forPlayer(player);
    }

    /**
     * Checks for null before the fallback, so a null player is never reported as carrying an addon
     * symbiote, even if PREDATOR were custom.
     */
    public static boolean hasAddonSymbiote(ServerPlayer player) {
        return player != null && variant(player).isCustom();
    }

    public static String phenotypeName(ServerPlayer player) {
        return variant(player).displayName();
    }

    public static String parentName(ServerPlayer player) {
        return variant(player).familyName();
    }

    public static String displayName(ServerPlayer player) {
        SymbioteVariant variant = variant(player);
        return variant.isCustom() ? variant.fullDisplayName() : variant.displayName();
    }
}
