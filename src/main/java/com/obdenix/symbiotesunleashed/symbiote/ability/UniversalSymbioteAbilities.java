/*
 * Resolves the bonded host's active-ability list and either stores a chosen slot or runs the
 * stored one. Both entry points bail out silently for a missing, unbonded or dormant profile. Each
 * then rebuilds the list from SymbioteAbilityCatalog using the same inputs: variant, Kiko state,
 * separation unlock, servant eligibility and stored servants. select clamps and persists
 * profile.selectedAbility. useSelected re-clamps that slot against the current list, then
 * dispatches. Addon handlers go first, then abilities matched by name, then Kiko and Negative
 * phenotypes, and finally a switch on variant id.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.AllBlackEvolution;
import com.obdenix.symbiotesunleashed.ColossusEvents;
import com.obdenix.symbiotesunleashed.KikoEvents;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.KikoState;
import com.obdenix.symbiotesunleashed.NatureEvolutionSystem;
import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.SeparationAbility;
import com.obdenix.symbiotesunleashed.ToxinInstability;
import com.obdenix.symbiotesunleashed.VaelthornAdaptiveCore;
import com.obdenix.symbiotesunleashed.VaelthornServants;
import com.obdenix.symbiotesunleashed.VaelthornVenomAbilities;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.VharaxisState;
import com.obdenix.symbiotesunleashed.VirelleUtility;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteService;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class UniversalSymbioteAbilities {
    private UniversalSymbioteAbilities() {
    }

    /**
     * Records the requested slot. Values outside the current list are clamped rather than
     * rejected, so a stale client index still selects something.
     */
    public static void select(ServerPlayer player, int requestedIndex) {
        if (player == null) return;
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        // No profile, no bond, or dormant at the current game time: return with no message and no
        // state change.
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(player.m_284548_().m_46467_())) return;
        boolean kiko = KikoState.isKiko(player);
        boolean separation = SeparationAbility.isUnlocked(profile);
        // The list depends on live state such as Kiko and servant eligibility, so the same index
        // can name a different ability later. useSelected therefore rebuilds it instead of
        // trusting the stored slot.
        String[] abilities = SymbioteAbilityCatalog.names(profile.variantId, kiko, separation, VaelthornServants.isEligible(player), profile.vaelStoredServants);
        if (abilities.length == 0) {
            ModNetwork.sendGuiMessageRaw(player, "This phenotype has no selectable active ability.");
            return;
        }
        // Clamped into 0..length-1. With three abilities, a request of 7 becomes 2 and a request
        // of -1 becomes 0.
        int selected = Mth.m_14045_(requestedIndex, 0, abilities.length - 1);
        profile.selectedAbility = selected;
        // VharaxisState only takes slots 0..3, so any higher index is mirrored as 3.
        if ("vharaxis".equals(profile.variantId)) VharaxisState.setSelectedAbility(player, Math.min(selected, 3));
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        // all_black selection is also pushed to nearby players through ApexNetwork, not just the
        // owner.
        if ("all_black".equals(profile.variantId)) ApexNetwork.syncAround(player);
        // Vharaxis-specific sync runs only for slots 0..3, matching the cap above. Slots 4 and up
        // exist only in the catalog list.
        if ("vharaxis".equals(profile.variantId) && selected < 4) VharaxisEvents.syncSelectedAbility(player);
        ModNetwork.sendGuiMessageRaw(player, "Selected: " + abilities[selected] + ".");
    }

    /**
     * Runs whichever ability the stored slot now names. Checks run in a fixed priority, and each
     * branch returns so only one ability fires per call.
     */
    public static void useSelected(ServerPlayer player) {
        if (player == null) return;
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(player.m_284548_().m_46467_())) return;
        boolean kiko = KikoState.isKiko(player);
        boolean separation = SeparationAbility.isUnlocked(profile);
        String[] abilities = SymbioteAbilityCatalog.names(profile.variantId, kiko, separation, VaelthornServants.isEligible(player), profile.vaelStoredServants);
        if (abilities.length == 0) {
            ModNetwork.sendGuiMessageRaw(player, "This phenotype has no active X ability.");
            return;
        }
        // The stored slot may be out of range if the list shrank since selection. For example, a
        // stored 4 with a 2-entry list becomes 1 and is written back to the profile, though this
        // method does not persist it.
        int selected = Mth.m_14045_(profile.selectedAbility, 0, abilities.length - 1);
        profile.selectedAbility = selected;
        String ability = abilities[selected];
        // An addon handler that reports success takes the whole call; none of the built-in
        // dispatch below runs.
        if (AddonSymbioteService.useSelectedAbility(player, profile)) return;
        if (separation && "Living Fragment".equals(ability)) {
            SeparationAbility.activate(player);
            return;
        }
        if ("Recall Memory".equals(ability)) {
            NatureEvolutionSystem.activateMemoryRecall(player);
            return;
        }
        if ("Nature Shaping".equals(ability)) {
            NatureEvolutionSystem.activateNatureShaping(player);
            return;
        }
        if ("Natural Dominion".equals(ability)) {
            NatureEvolutionSystem.activateNaturalDominion(player);
            return;
        }
        // Any Kiko host that reaches here triggers tracking whatever the ability name, because the
        // name-based nature and fragment abilities were already handled above.
        if (kiko) {
            KikoEvents.activateTracking(player);
            return;
        }
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        // Negative-phenotype variants only support Purification; every other name just gets a
        // message.
        if (variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if ("Purification".equals(ability)) NegativePurificationAbility.activate(player);
            else ModNetwork.sendGuiMessageRaw(player, "This Negative has no active X ability.");
            return;
        }
        // A null variant id becomes the empty string so the switch falls to the default message
        // instead of throwing.
        switch (profile.variantId == null ? "" : profile.variantId) {
            case "virelle" -> {
                if (ability.startsWith("Servants ")) VaelthornServants.useAbility(player);
                else if ("Tendril Cultivation".equals(ability)) VirelleUtility.cultivate(player);
                else if ("Tendril Fishing".equals(ability)) VirelleUtility.beginFishing(player);
            }
            case "vharaxis" -> {
                // The cap is reapplied here because the stored slot may have been re-clamped above
                // since select last ran.
                VharaxisState.setSelectedAbility(player, Math.min(selected, 3));
                VharaxisEvents.useSelectedAbility(player);
            }
            case "praetyr" -> {
                if (ability.startsWith("Servants ")) VaelthornServants.useAbility(player);
                else if ("Camouflage".equals(ability)) PraetyrEvents.toggleCamouflage(player);
            }
            case "vaelthorn" -> {
                if ("Black Venom".equals(ability) || "Venom Leech".equals(ability) || "Toxic Dominion".equals(ability)) {
                    VaelthornVenomAbilities.use(player, ability);
                } else if ("Paralytic Grip".equals(ability)) {
                    ModNetwork.sendGuiMessageRaw(player, "Paralytic Grip is passive: grab an enemy with your tendrils.");
                } else if ("D".equals(ability)) {
                    ToxinInstability.toggle(player);
                } else if ("T".equals(ability)) {
                    ToxinInstability.clearNearby(player);
                } else if (selected == 0) {
                    VaelthornAdaptiveCore.activateAdapt(player);
                } else if (VaelthornServants.isEligible(player) && selected == 1) {
                    VaelthornServants.useAbility(player);
                } else {
                    ModNetwork.sendGuiMessageRaw(player, "This Vaelthorn has no active X ability.");
                }
            }
            case "all_black" -> AllBlackEvolution.use(player, selected);
            // Slot 0 toggles state; every other slot, including any later additions, converts
            // biomass.
            case "colossus" -> { if (selected == 0) ColossusEvents.toggleState(player); else ColossusEvents.convertBiomass(player); }
            case "luxumbra" -> {
                switch (ability) {
                    case "Tendril Lance Volley" -> LuxumbraEvents.activateLanceVolley(player);
                    case "Void Swarm" -> LuxumbraEvents.activateVoidSwarm(player);
                    case "Crown of the Dark Sun" -> LuxumbraEvents.activateCrownOfDarkSun(player);
                    case "Icarrion Hymn" -> LuxumbraEvents.activateIcarrionHymn(player);
                    case "Dual Flare" -> LuxumbraEvents.activateDualFlare(player);
                    case "Will-o'-Wisp" -> LuxumbraEvents.activateWillOWisp(player);
                    case "Coronal Cocoon" -> LuxumbraEvents.activateCoronalCocoon(player);
                    case "Ender Pursuit" -> LuxumbraEvents.activateEnderPursuit(player);
                    case "Void Step" -> LuxumbraEvents.activateVoidStep(player);
                    case "Ender Echo" -> LuxumbraEvents.activateEnderEcho(player);
                    case "Rift Lance" -> LuxumbraEvents.activateRiftLance(player);
                    case "Blink Counter" -> LuxumbraEvents.activateBlinkCounter(player);
                    case "Blackout / Sear" -> LuxumbraEvents.activateBlackout(player);
                    case "Hard-Light / Uru Flame" -> LuxumbraEvents.activateHardLight(player);
                }
            }
            default -> ModNetwork.sendGuiMessageRaw(player, "This phenotype has no active X ability.");
        }
    }
}
