/*
 * On every fifth server player tick, handles bonded players in two ways. First, a pending
 * su_primary_after_armor deadline deploys the tendril mantle once reached, if armor is still up;
 * unbonded players have the deadline dropped. Second, a non-All-Black host whose m_20280_ distance
 * to an All-Black player is at most 256 reacts once per symbiote and king pair. VAELTHORN raises
 * armor and schedules that mantle 60 ticks later, while other variants strip armor and go into
 * full hiding. Only the first qualifying king is handled per tick, and the result is persisted.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.compat.MermaidTridentSuppression;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AllBlackSovereigntyEvents {
    /**
     * Holds only the last resident:king signature, so meeting a different king and later returning
     * to the first triggers the reaction again.
     */
    private static final String ENCOUNTER = "su_all_black_first_encounter";

    private AllBlackSovereigntyEvents() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if ((player.f_19797_ % 5) != 0) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            player.getPersistentData().m_128473_("su_primary_after_armor");
            return;
        }
        long due = player.getPersistentData().m_128454_("su_primary_after_armor");
        // The key is cleared before the armor check, so a deadline fires at most once, even if
        // armor dropped meanwhile.
        if (due != 0L && level.m_46467_() >= due) {
            player.getPersistentData().m_128473_("su_primary_after_armor");
            if (profile.livingArmorActive && !profile.fullHiding
                && !profile.isDormant(level.m_46467_())) {
                profile.mantleFurled = false;
                TendrilMantle.deploy(player, level, profile, 200);
                ModNetwork.syncToPlayer(level, player);
            }
        }
        if (AllBlackEvents.isAllBlack(player)) {
            return;
        }
        // Falls back to variantId when there is no symbiote id, so the signature follows the
        // resident symbiote rather than just the player.
        String residentId = profile.symbioteId == null
            ? profile.variantId : profile.symbioteId.toString();
        for (ServerPlayer king : level.m_6907_()) {
            if (king == player || !AllBlackEvents.isAllBlack(king)
                || player.m_20280_(king) > 256.0D) {
                continue;
            }
            String signature = residentId + ":" + king.m_20148_();
            if (signature.equals(player.getPersistentData().m_128461_(ENCOUNTER))) {
                continue;
            }
            player.getPersistentData().m_128359_(ENCOUNTER, signature);
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                // Armor goes up with the mantle furled and full hiding lifted, and the mantle then
                // unfurls through the deadline branch above. The warning is sent even when armor
                // could not be raised.
                if (!profile.livingArmorActive && !profile.isDormant(level.m_46467_())
                    && !MermaidTridentSuppression.isLocked(player)) {
                    profile.fullHiding = false;
                    profile.livingArmorActive = true;
                    profile.mantleFurled = true;
                    player.getPersistentData().m_128356_(
                        "su_primary_after_armor", level.m_46467_() + 60L);
                    ModNetwork.syncToPlayer(level, player);
                }
                ModNetwork.sendGuiMessage(player, "The king is here. Armor, now.");
            } else {
                // The hiding path tears down armor, mantle, climbing, tentacle and helper state
                // before syncing, so nothing stays manifested while fullHiding is set.
                if (profile.livingArmorActive) {
                    LivingArmor.forceOff(player, level, profile);
                }
                profile.fullHiding = true;
                profile.mantleFurled = true;
                profile.bodySeized = false;
                TendrilMantle.hardClear(player, level);
                ClimbingState.forceDisableForHiding(player);
                SymbioteTentacleAutonomy.clear(player.m_20148_());
                SymbioteHelper.clear(player.m_20148_());
                ModNetwork.sendGuiMessage(player, "Our king... We must hide.");
                ModNetwork.syncToPlayer(level, player);
            }
            SymbioteTracker.get(level).persist(player);
            break;
        }
    }
}
