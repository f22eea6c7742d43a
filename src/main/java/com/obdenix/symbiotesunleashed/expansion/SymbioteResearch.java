/*
 * Keeps each player's discovered species ids as one comma-joined string in persistent data. record
 * reads the current set through discovered, adds the id, and rewrites the string only when the id
 * is new. copy moves the raw string to a cloned player.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class SymbioteResearch {
    private static final String KEY = "symbiotesunleashed_research";

    private SymbioteResearch() {
    }

    public static void record(ServerPlayer player, SymbioteVariant variant) {
        if (variant != null) {
            record(player, variant.id());
        }
    }

    public static void record(ServerPlayer player, String speciesId) {
        // Ids containing a comma (char 44) are refused, since the stored string is split on
        // commas.
        if (player == null || speciesId == null || speciesId.isBlank() || speciesId.indexOf(44) >= 0) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        Set<String> ids = discovered(player);
        // The LinkedHashSet keeps first-seen order, so a new id is appended to the end; a
        // duplicate leaves the tag untouched.
        if (ids.add(speciesId)) {
            data.m_128359_(KEY, String.join(",", ids));
        }
    }

    public static void copy(ServerPlayer from, ServerPlayer to) {
        if (from == null || to == null) {
            return;
        }
        String raw = from.getPersistentData().m_128461_(KEY);
        // A blank source leaves whatever the target already has in place.
        if (raw != null && !raw.isBlank()) {
            to.getPersistentData().m_128359_(KEY, raw);
        }
    }

    public static Set<String> discovered(ServerPlayer player) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (player == null) {
            return result;
        }
        String raw = player.getPersistentData().m_128461_(KEY);
        if (raw == null || raw.isBlank()) {
            return result;
        }
        for (String id : raw.split(",")) {
            // Blank pieces, such as those left by stray commas, are dropped.
            if (!id.isBlank()) {
                result.add(id);
            }
        }
        return result;
    }
}
