/*
 * Makes bonded symbiotes other than Vael'Thorn and ALL_BLACK react once a second to a Vael'Thorn
 * player within 12 blocks. tick finds the first such player and resets per-bond NBT state when the
 * bond changes. It then forces a guardian-phenotype symbiote into full hiding unless the host has
 * overridden that, and sends a fearful line on a random 45 to 90 second cooldown. onHidingToggled
 * records the override; the override, the last line and the cooldown all live in the host's
 * persistent NBT and are reset whenever the bond id changes.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Server-side reactions of bonded symbiotes near a Vael'Thorn host: forced hiding and fearful dialogue. */
public final class VaelthornDreadEvents {
    private VaelthornDreadEvents() {}

    /**
     * Persistent NBT keys: the bond id last seen near a Vael'Thorn, the guardian hiding override
     * flag, the index of the last line spoken, and the game time of the next allowed line.
     */
    private static final String SEEN = "su_vael_seen_id";
    private static final String OVERRIDDEN = "su_vael_fear_overridden";
    private static final String LAST_LINE = "su_vael_last_fear_line";
    private static final String NEXT_SPEECH = "su_vael_next_fear_speech";

    private static final String[] LINES = {
        "The King Of Toxins is near.", "Do not draw his attention.",
        "That is Vael. We need to leave.", "I can smell the venom from here.",
        "Stay quiet. He is watching.", "We should not challenge the King Of Toxins.",
        "His presence makes my tendrils tremble.", "Do not let him touch us.",
        "There is no cure for what he carries.", "Back away. Slowly.",
        "Even Royals fear that poison.", "I thought he was only a legend.",
        "The King Of Toxins has found us.", "I do not want to fight him.",
        "Keep your distance from Vael.", "That venom can silence our bond.",
        "I cannot protect us from that toxin.", "His tendrils are not normal.",
        "Please, choose another path.", "I feel his poison in the air.",
        "We are not his prey. Keep moving.", "I have never sensed venom so strong.",
        "Do not provoke him.", "Our armor would not save us.",
        "It is the King Of Toxins.", "We must disappear before he notices.",
        "My instincts say hide.", "There is something wrong with his venom.",
        "He can tear our strength away.", "Leave this place. Now.",
        "The air burns when he approaches.", "I am afraid of what he could do.",
        "Do not let him grab you.", "The King Of Toxins commands fear.",
        "I recognize his scent. Run.", "Even my hunger has gone quiet.",
        "We have no defense against that.", "He will poison the bond itself.",
        "Do not make eye contact.", "His shadow reeks of venom.",
        "That is a fight we cannot win.", "Vael is here. Be careful.",
        "If he strikes, we are finished.", "I want no part of his hunt.",
        "My body is telling me to retreat.", "The King Of Toxins does not forgive mistakes.",
        "Do not test his patience.", "There is death in those tendrils.",
        "Stay away from that poisonous crown.", "He is too close. Please move."
    };

    /**
     * Called when a host toggles hiding; for guardian phenotypes it sets the override, so tick
     * stops forcing full hiding until the bond id changes.
     */
    public static void onHidingToggled(ServerPlayer player) {
        if (SymbioteVariant.forPlayer(player).mobPhenotype()
                == SymbioteVariant.MobPhenotype.GUARDIAN) {
            player.getPersistentData().m_128379_(OVERRIDDEN, true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Server players only, at END phase, every 20 ticks (once a second).
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        if (variant == null || variant == SymbioteVariant.VAELTHORN
                || variant == SymbioteVariant.ALL_BLACK) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        ServerPlayer vael = null;
        // Takes the first Vael'Thorn player no more than 12 blocks away (squared distance 144 or
        // less), not the nearest one, and does not check whether that player is bonded.
        for (ServerPlayer candidate : player.m_284548_().m_6907_()) {
            if (candidate == player || SymbioteVariant.forPlayer(candidate)
                    != SymbioteVariant.VAELTHORN || candidate.m_20280_(player) > 144.0D) continue;
            vael = candidate;
            break;
        }
        if (vael == null) return;

        CompoundTag nbt = player.getPersistentData();
        // Bond identity prefers the symbiote UUID and falls back to the variant id.
        String bondId = profile.symbioteId == null ? profile.variantId : profile.symbioteId.toString();
        // A missing SEEN key reads as an empty string, so the first encounter also resets: the
        // override is cleared and the cooldown is zeroed, so the symbiote speaks on this same
        // pass.
        if (!bondId.equals(nbt.m_128461_(SEEN))) {
            nbt.m_128359_(SEEN, bondId);
            nbt.m_128379_(OVERRIDDEN, false);
            nbt.m_128356_(NEXT_SPEECH, 0L);
        }
        // Applied only while the profile is not already hiding, so it runs once per change rather
        // than every second.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                && !nbt.m_128471_(OVERRIDDEN) && !profile.fullHiding) {
            profile.fullHiding = true;
            // forceOff is only called while livingArmorActive is set; the flag is cleared either
            // way.
            if (profile.livingArmorActive) LivingArmor.forceOff(player, player.m_284548_(), profile);
            profile.livingArmorActive = false;
            profile.mantleFurled = true;
            profile.bodySeized = false;
            TendrilMantle.hardClear(player, player.m_284548_());
            // Persists the profile first, then syncs it, so the client sees the forced hiding
            // state.
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        long now = player.m_284548_().m_46467_();
        if (now < nbt.m_128454_(NEXT_SPEECH)) return;
        int prior = nbt.m_128451_(LAST_LINE);
        int pick = player.m_217043_().m_188503_(LINES.length - 1);
        // Draws from length-1 values (0 to 48) and shifts any pick at or above the previous index
        // up by one, so every line except the previous one can come up; e.g. with prior 10, a roll
        // of 9 stays 9 and a roll of 10 becomes 11. An out-of-range stored index skips the shift.
        if (pick >= prior && prior >= 0 && prior < LINES.length) pick++;
        nbt.m_128405_(LAST_LINE, pick);
        // Next line in 45 to 90 seconds (900 to 1800 ticks).
        nbt.m_128356_(NEXT_SPEECH, now + 20L * (45 + player.m_217043_().m_188503_(46)));
        // Prefixed with the reacting symbiote's display name and sent to this player only.
        player.m_213846_(Component.m_237113_("[" + variant.displayName() + "] " + LINES[pick]));
    }
}
