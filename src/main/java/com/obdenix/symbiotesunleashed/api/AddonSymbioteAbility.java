/*
 * Names one addon ability and the server-side action run with the player and their symbiote
 * profile. Construction rejects a blank name or a null action.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public record AddonSymbioteAbility(String name, Action action) {
    @FunctionalInterface
    public interface Action { void use(ServerPlayer player, SymbioteProfile profile); }
    public AddonSymbioteAbility {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Ability name cannot be blank");
        Objects.requireNonNull(action, "action");
    }
}
