/*
 * Cycles a bonded, non-dormant player's tentacle setup and plays a toggle sound each time it goes
 * ahead. AGENT-variant players only toggle the helper tentacle, with the mantle furled. For other
 * players, passive guard mode goes to fully retracted, a deployed primary goes to guard mode, and
 * otherwise the primary deploys under living armor or the helper deploys without it. Each path
 * first takes control back from SymbioteTentacleAutonomy and records the manual choices there.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class SymbioteTentacleMode {
    private SymbioteTentacleMode() {
    }

    public static void cycle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) {
            return;
        }

        level.m_5594_(null, player.m_20183_(), SymbioteSounds.TENDRIL_TOGGLE.get(),
                SoundSource.NEUTRAL, 1.15F, 1.0F);

        // For AGENT players, passive attack is turned off and the mantle is furled first. The
        // helper then flips to the opposite of its current state.
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.AGENT) {
            SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);
            profile.passiveAttackEnabled = false;
            SymbioteTentacleAutonomy.noteManualGChoice(player, false);
            TendrilMantle.clearPassiveDefensePrimaries(player, level);
            if (!profile.mantleFurled) {
                profile.mantleFurled = true;
                TendrilMantle.dismiss(player, level);
            }
            boolean enable = !profile.helperEnabled;
            SymbioteHelper.setManualEnabled(player, level, profile, enable);
            ModNetwork.sendGuiMessage(player, enable ? "Agent helper tentacle deployed." : "Agent helper tentacle retracted.");
            return;
        }

        SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);

        // Guard mode is checked before anything else, so pressing again from guard mode always
        // retracts everything.
        if (profile.passiveAttackEnabled) {
            profile.passiveAttackEnabled = false;
            SymbioteTentacleAutonomy.noteManualGChoice(player, false);
            TendrilMantle.clearPassiveDefensePrimaries(player, level);
            profile.helperEnabled = false;
            SymbioteTentacleAutonomy.noteManualHelperChoice(player, false);
            TendrilMantle.clearHelperPrimaries(player, level);
            profile.mantleFurled = true;
            TendrilMantle.dismiss(player, level);
            if (ApexState.isApex(player)) {
                ApexState.setMantleHidden(player, true);
            }
            save(player, level, profile);
            ModNetwork.sendGuiMessage(player, "Tentacles fully retracted.");
            return;
        }

        // Under living armor the primary is the unfurled mantle; without it, the primary is the
        // helper.
        boolean primaryDeployed = profile.livingArmorActive
                ? !profile.mantleFurled
                : profile.helperEnabled;
        if (primaryDeployed) {
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.AGENT) {
                profile.helperEnabled = false;
                profile.passiveAttackEnabled = false;
                profile.mantleFurled = true;
                TendrilMantle.dismiss(player, level);
                save(player, level, profile);
                ModNetwork.sendGuiMessage(player, "Agent tentacles retracted.");
                return;
            }
            profile.helperEnabled = false;
            SymbioteTentacleAutonomy.noteManualHelperChoice(player, false);
            profile.mantleFurled = true;
            profile.passiveAttackEnabled = true;
            SymbioteTentacleAutonomy.noteManualGChoice(player, true);
            TendrilMantle.morphToGuard(player, level, profile);
            if (ApexState.isApex(player)) {
                ApexState.setMantleHidden(player, true);
            }
            save(player, level, profile);
            // The reported count depends only on the variant: VHARAXIS gives 6, the PREDATOR
            // phenotype 7, GUARDIAN 2 and any other 3. It is used only in the message.
            int guardCount = SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS
                    ? 6
                    : (SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 7
                    : (SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN ? 2 : 3));
            ModNetwork.sendGuiMessage(player, guardCount + " guard tentacles deployed.");
            return;
        }

        // With nothing deployed, guard state is cleared before the next deployment is chosen.
        profile.passiveAttackEnabled = false;
        SymbioteTentacleAutonomy.noteManualGChoice(player, false);
        TendrilMantle.clearPassiveDefensePrimaries(player, level);

        if (profile.livingArmorActive) {
            profile.helperEnabled = false;
            SymbioteTentacleAutonomy.noteManualHelperChoice(player, false);
            profile.mantleFurled = false;
            if (ApexState.isApex(player)) {
                ApexState.setMantleHidden(player, false);
            }
            TendrilMantle.morphToPrimary(player, level, profile);
            save(player, level, profile);
            ModNetwork.sendGuiMessage(player, "Primary tentacles deployed.");
        } else {
            profile.mantleFurled = true;
            TendrilMantle.dismiss(player, level);
            SymbioteHelper.setManualEnabled(player, level, profile, true);
            ModNetwork.sendGuiMessage(player, "Helper tentacles deployed.");
        }
    }

    /**
     * Persists the player's profile through the tracker, then syncs it to the player.
     */
    private static void save(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }
}
