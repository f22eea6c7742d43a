/*
 * Keeps a timed destabilization tier on target players in their persistent data. hit and grab from
 * bonded attackers raise it; clearNearby, expiry in the tick handler, or AllBlackEvents.isAllBlack
 * on the target clear it. TIER and the END game time together define active, and tier 5 means
 * locked, which forces LivingArmor off. grab also opens a 100-tick window of forced Full Hiding
 * that the tick handler reapplies if fullHiding gets cleared while the window and the tier are
 * still active. The player's own destabilize and grab toggles sit in the same persistent data.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ToxinInstability {
    private static final String END = "su_toxin_instability_end";
    private static final String TIER = "su_toxin_instability_tier";
    private static final String D_MODE = "su_toxin_destabilize_mode";
    private static final String GRAB_MODE = "su_vael_grab_destabilization";
    private static final String GRAB_HIDING_END = "su_vael_grab_forced_hiding_end";

    private ToxinInstability() {}

    /**
     * The first test makes grab count as enabled until GRAB_MODE is written, so only an explicit
     * false turns it off.
     */
    public static boolean grabEnabled(ServerPlayer player) { return player != null && (!player.getPersistentData().m_128441_(GRAB_MODE) || player.getPersistentData().m_128471_(GRAB_MODE)); }
    /**
     * Only a bonded vaelthorn may flip the flag. The new state is sent to the client before the
     * text message so the client shows the current value.
     */
    public static void toggleGrab(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!p.stage.isBonded() || !"vaelthorn".equals(p.variantId)) return;
        boolean value = !grabEnabled(player);
        player.getPersistentData().m_128379_(GRAB_MODE, value);
        ModNetwork.sendVaelGrabState(player, value);
        ModNetworkMessage(player, "Grab Destabilization: " + (value ? "ON" : "OFF"));
    }
    public static void syncGrab(ServerPlayer player) { ModNetwork.sendVaelGrabState(player, grabEnabled(player)); }

    public static boolean isEnabled(ServerPlayer player) { return player.getPersistentData().m_128471_(D_MODE); }
    /**
     * luxumbra must already have vaelToxinFocusEnabled. A bonded vaelthorn gets the focus switched
     * on, persisted and synced before D_MODE flips, so the hit check that requires focus passes.
     */
    public static void toggle(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!p.stage.isBonded() || !supported(p) || (!p.vaelToxinFocusEnabled && !"vaelthorn".equals(p.variantId))) {
            ModNetworkMessage(player, "Enable Toxin Focus first.");
            return;
        }
        if ("vaelthorn".equals(p.variantId) && !p.vaelToxinFocusEnabled) {
            p.vaelToxinFocusEnabled = true;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        boolean value = !isEnabled(player);
        player.getPersistentData().m_128379_(D_MODE, value);
        ModNetworkMessage(player, "Destabilize: " + (value ? "enabled" : "disabled"));
    }

    private static boolean supported(SymbioteProfile p) { return "vaelthorn".equals(p.variantId) || "luxumbra".equals(p.variantId); }
    private static void ModNetworkMessage(ServerPlayer player, String message) { ModNetwork.sendGuiMessageRaw(player, message); }

    /**
     * Only a bonded player victim other than the attacker counts, and the attacker needs D_MODE,
     * focus and a supported variant. The tier grows by one while active and otherwise restarts at
     * 1, capped at 5: an active tier 3 becomes 4, an expired tier 3 becomes 1. Each hit resets a
     * 200-tick window with effect amplifier tier - 1.
     */
    public static void hit(ServerPlayer attacker, LivingEntity victim) {
        if (!(victim instanceof ServerPlayer target) || target == attacker || !isEnabled(attacker) || AllBlackEvents.isAllBlack(target)) return;
        SymbioteProfile attackerProfile = SymbioteTracker.get(attacker.m_284548_()).getOrLoad(attacker);
        SymbioteProfile targetProfile = SymbioteTracker.get(target.m_284548_()).getOrLoad(target);
        if (!attackerProfile.stage.isBonded() || !attackerProfile.vaelToxinFocusEnabled || !supported(attackerProfile) || !targetProfile.stage.isBonded()) return;
        int tier = Math.min(5, (active(target) ? target.getPersistentData().m_128451_(TIER) : 0) + 1);
        target.getPersistentData().m_128405_(TIER, tier);
        target.getPersistentData().m_128356_(END, target.m_284548_().m_46467_() + 200L);
        target.m_7292_(new MobEffectInstance(ModEffects.DESTABILIZED.get(), 200, tier - 1, false, true, true));
        if (tier == 5 && targetProfile.livingArmorActive) LivingArmor.forceOff(target, target.m_284548_(), targetProfile);
        ModNetworkMessage(target, "Symbiote unstable: Tier " + tier + "/V (10s)");
    }

    /**
     * Unlike hit, grab does not raise the tier; it only ensures at least 1. END is overwritten
     * with now + 100 even if a hit had set a later time.
     */
    public static void grab(ServerPlayer attacker, LivingEntity victim) {
        if (!(victim instanceof ServerPlayer target) || target == attacker || AllBlackEvents.isAllBlack(target)) return;
        SymbioteProfile attackerProfile = SymbioteTracker.get(attacker.m_284548_()).getOrLoad(attacker);
        SymbioteProfile targetProfile = SymbioteTracker.get(target.m_284548_()).getOrLoad(target);
        if (!"vaelthorn".equals(attackerProfile.variantId) || !attackerProfile.stage.isBonded() || !targetProfile.stage.isBonded() || !grabEnabled(attacker)) return;
        target.getPersistentData().m_128405_(TIER, Math.max(1, active(target) ? target.getPersistentData().m_128451_(TIER) : 0));
        target.getPersistentData().m_128356_(END, target.m_284548_().m_46467_() + 100L);
        int tier = target.getPersistentData().m_128451_(TIER);
        target.m_7292_(new MobEffectInstance(ModEffects.DESTABILIZED.get(), 100, Math.max(0, tier - 1), false, true, true));
        target.getPersistentData().m_128356_(GRAB_HIDING_END, target.m_284548_().m_46467_() + 100L);
        forceGrabHiding(target, targetProfile);
        ModNetworkMessage(target, "Vael'Thorn's grasp forced your symbiote into Full Hiding for 5 seconds.");
    }

    /**
     * Needs both the hiding window and active(), so expiry of the tier also ends the lock.
     */
    public static boolean grabHidingLocked(ServerPlayer target) { return !AllBlackEvents.isAllBlack(target) && target.getPersistentData().m_128454_(GRAB_HIDING_END) > target.m_284548_().m_46467_() && active(target); }
    /**
     * Armor is forced off through LivingArmor before the flags change. Mantle, climbing, tentacle
     * and helper state are then cleared, and the profile is persisted and synced so the client
     * sees Full Hiding.
     */
    private static void forceGrabHiding(ServerPlayer target, SymbioteProfile profile) {
        if (profile.livingArmorActive) LivingArmor.forceOff(target, target.m_284548_(), profile);
        profile.fullHiding = true;
        profile.livingArmorActive = false;
        profile.mantleFurled = true;
        profile.bodySeized = false;
        TendrilMantle.hardClear(target, target.m_284548_());
        ClimbingState.forceDisableForHiding(target);
        SymbioteTentacleAutonomy.clear(target.m_20148_());
        SymbioteHelper.clear(target.m_20148_());
        SymbioteTracker.get(target.m_284548_()).persist(target);
        ModNetwork.syncToPlayer(target.m_284548_(), target);
    }

    /**
     * Active means not all-black, tier above zero, and current game time strictly before END.
     */
    public static boolean active(ServerPlayer target) { return !AllBlackEvents.isAllBlack(target) && target.getPersistentData().m_128451_(TIER) > 0 && target.m_284548_().m_46467_() < target.getPersistentData().m_128454_(END); }
    public static boolean locked(ServerPlayer target) { return active(target) && target.getPersistentData().m_128451_(TIER) >= 5; }
    public static boolean disrupted(ServerPlayer target) { return active(target); }

    /**
     * Requires a bonded vaelthorn or luxumbra user. 64.0 is 8 squared, matching the 8 blocks in
     * the message. It removes tier state, the grab window and both toxin effects from every
     * matching player.
     */
    public static void clearNearby(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!p.stage.isBonded() || !supported(p)) return;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other.m_20280_(player) <= 64.0) {
                other.getPersistentData().m_128473_(END);
                other.getPersistentData().m_128473_(TIER);
                other.getPersistentData().m_128473_(GRAB_HIDING_END);
                other.m_21195_(ModEffects.DECAYING_TOXIN.get());
                other.m_21195_(ModEffects.DESTABILIZED.get());
            }
        }
        ModNetworkMessage(player, "Toxin Cleansing: Cleared nearby players' toxins (8 blocks).");
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // All-black players are wiped on each tick, so no destabilization state survives while
        // that holds.
        if (AllBlackEvents.isAllBlack(player)) {
            player.getPersistentData().m_128473_(END);
            player.getPersistentData().m_128473_(TIER);
            player.getPersistentData().m_128473_(GRAB_HIDING_END);
            if (player.m_21023_(ModEffects.DESTABILIZED.get())) player.m_21195_(ModEffects.DESTABILIZED.get());
            return;
        }
        // Drop the forced Full Hiding timer once it no longer holds.
        if (player.getPersistentData().m_128454_(GRAB_HIDING_END) > 0L && !grabHidingLocked(player)) player.getPersistentData().m_128473_(GRAB_HIDING_END);
        // Players without a tier return early, before any profile lookup.
        if (player.getPersistentData().m_128451_(TIER) <= 0) return;
        // An expired tier clears its keys and the effect together, so TIER above zero implies an
        // unexpired window after this point.
        if (!active(player)) {
            player.getPersistentData().m_128473_(END);
            player.getPersistentData().m_128473_(TIER);
            player.m_21195_(ModEffects.DESTABILIZED.get());
            return;
        }
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // If something turned Full Hiding off during the grab window, it is forced back on. At
        // tier 5, living armor is shut off again each tick it reappears.
        if (grabHidingLocked(player) && !p.fullHiding) forceGrabHiding(player, p);
        if (p.livingArmorActive && locked(player)) LivingArmor.forceOff(player, player.m_284548_(), p);
    }
}
