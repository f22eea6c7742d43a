/*
 * Handles a body-less client request to flip the tendril mantle between retracted and deployed. On
 * the server thread, toggle loads the sender's profile and refuses unless it is bonded. It blocks
 * the change while full hiding is on without a bell override, and hands off to the human-form
 * toggle when manual primaries are unavailable. Otherwise it turns off passive attack and flips
 * mantleFurled. It then persists the change and mirrors it into ApexState for Apex players.
 * Finally it dismisses or deploys the tendrils, syncs the player and sends a message.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Toggles the tendril mantle: retracts the tentacles, or deploys them again.
 */
public final class ApexMantleTogglePacket {

    public static void encode(ApexMantleTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static ApexMantleTogglePacket decode(FriendlyByteBuf buf) {
        return new ApexMantleTogglePacket();
    }

    public static void handle(ApexMantleTogglePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        // A null sender queues no work, but the packet is still marked handled.
        if (player != null) {
            ctx.enqueueWork(() -> toggle(player));
        }
        ctx.setPacketHandled(true);
    }

    private static void toggle(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (!profile.stage.isBonded()) return;
        if (profile.fullHiding && !SymbioteFearEvents.isBellOverride(player)) {
            ModNetwork.sendGuiMessageRaw(player, "I am hiding. Disable Full Hiding first.");
            return;
        }
        if (!TendrilMantle.canUseManualPrimary(profile)) {
            SymbioteHelper.requestHumanFormToggle(player, level, profile);
            return;
        }

        // Passive defense primaries are cleared first, so any manual toggle that gets this far
        // leaves passive attack off.
        if (profile.passiveAttackEnabled) {
            profile.passiveAttackEnabled = false;
            TendrilMantle.clearPassiveDefensePrimaries(player, level);
        }

        // mantleFurled true means retracted. Flipping from false gives retracting true and a
        // dismiss, and flipping from true gives false and a deploy.
        boolean retracting = !profile.mantleFurled;
        profile.mantleFurled = retracting;
        tracker.persist(player);
        if (ApexState.isApex(player)) {
            ApexState.setMantleHidden(player, retracting);
        }

        if (retracting) {
            TendrilMantle.dismiss(player, level);
        } else {
            TendrilMantle.deploy(player, level, profile, 200);
        }

        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessage(player, retracting
                ? "The tentacles are retracting."
                : "The tentacles are deployed. I am ready.");
    }
}
