/*
 * Lists the callbacks an addon species can receive for bonding, ticks, login and logout, Living
 * Armor changes, respawn, dimension changes, death, damage and ability use. Each callback gets the
 * server player and usually the symbiote profile. Every method has an empty default, so an addon
 * overrides only the events it needs. NONE is the do-nothing instance that AddonSymbioteDefinition
 * substitutes when no behavior is given.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface AddonSymbioteBehavior {
    AddonSymbioteBehavior NONE = new AddonSymbioteBehavior() {};

    default void onBond(ServerPlayer player, SymbioteProfile profile) {}
    default void onServerTick(ServerPlayer player, SymbioteProfile profile) {}
    default void onLogin(ServerPlayer player, SymbioteProfile profile) {}
    default void onLogout(ServerPlayer player, SymbioteProfile profile) {}
    /**
     * Unlike the other hooks, this one receives no profile.
     */
    default void onUnbond(ServerPlayer player) {}
    default void onLivingArmorActivated(ServerPlayer player, SymbioteProfile profile) {}
    default void onLivingArmorRetracted(ServerPlayer player, SymbioteProfile profile) {}

    default void onRespawn(ServerPlayer player, SymbioteProfile profile) {}
    default void onDimensionChanged(ServerPlayer player, SymbioteProfile profile,
                                    ResourceKey<Level> from, ResourceKey<Level> to) {}
    default void onPlayerDeath(ServerPlayer player, SymbioteProfile profile) {}
    default void onDamageTaken(ServerPlayer player, SymbioteProfile profile, DamageSource source, float amount) {}
    default void onDamageDealt(ServerPlayer player, SymbioteProfile profile, LivingEntity target, float amount) {}
    default void onAbilityUsed(ServerPlayer player, SymbioteProfile profile, int abilityIndex) {}
}
