/*
 * Sends bonded trio hosts occasional chat lines aimed at a bonded trio host close by, and lets a
 * Luxumbra player comment when an Eclipse is near. On every 100th tick of a server player,
 * onPlayerTick maps the player's variant to a speaker slot with index, finds the closest eligible
 * partner, picks the line set for that pair and advances a counter kept per target. All pacing
 * lives in the player's persistent NBT: a cooldown game time for each kind of dialogue, plus a
 * counter or last-line index for each line set. commentOnEclipse runs on the same pass with its
 * own cooldown, so both kinds of line can be sent on one tick.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TrioAffinityDialogue {
    private TrioAffinityDialogue() {}

    /**
     * Speaker slots: the position in this array is the index that LINES and the Luxumbra branches
     * (slot 3) rely on, so reordering it changes who says what to whom.
     */
    private static final SymbioteVariant[] TRIO = {
            SymbioteVariant.PRAETYR, SymbioteVariant.VIRELLE, SymbioteVariant.VAELTHORN, SymbioteVariant.LUXUMBRA
    };

    /**
     * Indexed as [speaker][target set][line] for speakers 0 to 2 only; the middle index skips the
     * speaker's own slot, so each speaker has one set per other non-Luxumbra member, e.g. for
     * Virelle (1) set 0 addresses Praetyr (0) and set 1 addresses Vael'Thorn (2).
     */
    private static final String[][][] LINES = {
            {
                    {
                            "Virelle, the roots whisper when you pass.",
                            "The sculk listens to you, Virelle. I can feel it beneath us.",
                            "Our forests and your deep dark should not be enemies.",
                            "Stay beside me, Virelle. I will watch the paths you cannot see.",
                            "Mother Of Sculk, does the darkness ever grow quiet?",
                            "Your host is safe with me, Virelle.",
                            "Your spores are strange, sister. They do not frighten me.",
                            "Virelle, I recognize the rhythm of your steps."
                    },
                    {
                            "Vael'Thorn. Your toxins could poison an entire grove.",
                            "King Of Toxins, I will not let you harm my host.",
                            "Your venom and my thorns come from the same ruthless nature.",
                            "Vael, do you ever create something instead of breaking it?",
                            "I can sense your host breathing. Keep them safe.",
                            "Even poison has its place in the cycle, Vael.",
                            "Your tendrils move like roots seeking a weakness.",
                            "King Of Toxins, I would rather grow beside you than fight you."
                    }
            },
            {
                    {
                            "Praetyr, the sculk can hear your vines growing.",
                            "I remember your footsteps, Praetyr. You are welcome here.",
                            "Your host's heartbeat sounds calm. Good.",
                            "The roots above and the sculk below are both alive.",
                            "Praetyr, your thorns are louder than you think.",
                            "I can guide you through this darkness, brother.",
                            "Even beneath stone, I can feel your forest.",
                            "Stay close, Praetyr. Something else is listening."
                    },
                    {
                            "Vael'Thorn... even the sculk hesitates around your venom.",
                            "King Of Toxins, I know the shape of your footsteps.",
                            "Your host has courage to walk beside that poison.",
                            "You cannot poison what the deep dark remembers.",
                            "Vael, my silence is not surrender.",
                            "I can sense the toxin moving through your tendrils.",
                            "There are things below us even your venom cannot command.",
                            "Your presence makes the underground go still."
                    }
            },
            {
                    {
                            "Praetyr. Every thorn is a promise of pain.",
                            "Your host trusts you, Praetyr. Do not squander that trust.",
                            "The forest does not frighten the King Of Toxins.",
                            "Your vines are resilient. I respect that.",
                            "Praetyr, stop listening to the wind and listen to your host.",
                            "Even a venomous crown needs living roots beneath it.",
                            "My toxins and your thorns would make a formidable defense.",
                            "Your blooms endure. Mine do not need to."
                    },
                    {
                            "Virelle, Mother Of Sculk. Your silence is familiar.",
                            "I will not harm your host unless given reason.",
                            "Sculk and toxin: two ways of surviving the dark.",
                            "You hear every heartbeat. I know how to stop one.",
                            "Do not confuse my restraint with weakness, Virelle.",
                            "Your deep dark listens. My venom answers.",
                            "The King Of Toxins acknowledges the Mother Of Sculk.",
                            "Virelle, keep your host away from my striking tendrils."
                    }
            }
    };

    /**
     * Luxumbra's lines to a nearby Virelle host; Luxumbra has no row in LINES, so its two possible
     * targets use these flat arrays instead.
     */
    private static final String[] LUX_TO_VIRELLE = {
            "Virelle... the sculk is listening to us again.",
            "Mother Of Sculk, your silence is strangely comforting.",
            "I can feel the darkness gathering around Virelle.",
            "Virelle, does the deep dark recognize my flame?",
            "There is something ancient beneath Virelle's calm voice.",
            "Your host seems safe in the dark, Virelle.",
            "Mother Of Sculk, even the End has heard your name.",
            "Virelle, let us keep both our hosts out of danger.",
            "Her sculk hears footsteps long before I see them.",
            "Do you hear my heartbeat through the void, Virelle?",
            "That is Virelle nearby. Try not to disturb the sculk.",
            "Virelle's tendrils move like quiet shadows.",
            "The Mother Of Sculk is watching. Be respectful.",
            "I wonder whether sculk can remember starlight.",
            "Virelle, I appreciate a companion who understands silence.",
            "Our hosts could learn much from one another, Virelle."
    };

    /**
     * Luxumbra's lines to a nearby Vael'Thorn host, chosen whenever the Luxumbra target slot is
     * not 1.
     */
    private static final String[] LUX_TO_VAEL = {
            "The King Of Toxins approaches. Stay alert.",
            "Vael'Thorn, I can sense the venom before I see you.",
            "My host, do not let Vael's tendrils get too close.",
            "Even I respect the King Of Toxins' reach.",
            "Vael, must every greeting smell of poison?",
            "There is a reason other symbiotes fear that crown.",
            "Keep your hands away from Vael's thorns, host.",
            "The King Of Toxins seems unusually quiet today.",
            "Vael'Thorn, I hope your venom stays where it belongs.",
            "We have survived the End. We can survive a conversation with Vael.",
            "My flames and Vael's toxin would make a dangerous combination.",
            "I know that look. The King Of Toxins is studying us.",
            "Vael, there is strength in restraint too.",
            "Their host trusts them with terrible power.",
            "That venom could unsettle even a bonded symbiote.",
            "Vael'Thorn, I greet you as an ally, not prey."
    };

    /**
     * Used only by commentOnEclipse, which picks from it at random without repeating the previous
     * line, unlike the counter-driven trio sets.
     */
    private static final String[] LUX_TO_ECLIPSE = {
            "Eclipse. I knew that darkness would find us again.",
            "Host, stay alert. Eclipse is near, and I despise its presence.",
            "That false sun deserves to be extinguished.",
            "Eclipse, your shadow has poisoned enough worlds.",
            "I will not pretend to tolerate Eclipse. It needs to die.",
            "Do not trust that thing, host. Eclipse is our enemy.",
            "The Black Sun rises? Then I will be the flame that ends it.",
            "I hate the silence Eclipse brings. It feels like a grave.",
            "Eclipse, I have not forgotten what your darkness does.",
            "Its very existence makes my tendrils recoil in disgust.",
            "That creature is a blight. We should destroy it.",
            "Host, look at Eclipse. Remember what we are fighting against.",
            "I would burn a thousand shadows to see Eclipse fall.",
            "Eclipse thinks darkness can swallow everything. Not me.",
            "I refuse to stand beside Eclipse as an ally.",
            "There it is. That hateful shadow wearing a symbiote form.",
            "Eclipse must die before it consumes anything else.",
            "My light was made to challenge horrors like Eclipse.",
            "Keep your distance, host. I cannot promise restraint near Eclipse.",
            "Eclipse, if you approach my host, I will end you."
    };

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server at END phase and only on ticks whose count is a multiple of 100
        // (every five seconds), so every cooldown below is checked at that granularity.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 100 != 0) return;
        SymbioteVariant own = SymbioteVariant.forPlayer(player);
        int speaker = index(own);
        // The Eclipse check comes before the slot and bond checks, so a Luxumbra player gets
        // Eclipse comments even without a bonded profile; it keeps its own cooldown and does not
        // block the trio dialogue below.
        if (own == SymbioteVariant.LUXUMBRA) commentOnEclipse(player);
        // Non-trio variants, including a null variant, map to -1 and stop here.
        if (speaker < 0) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();
        // A missing cooldown key reads as 0, so a player who has never spoken passes at once.
        if (now < data.m_128454_("su_trio_next_dialogue")) return;
        // best starts at 144, the squared distance for 12 blocks, so only partners strictly closer
        // than 12 blocks can be chosen; the loop keeps the smallest squared distance seen.
        ServerPlayer nearest = null; int targetIndex = -1; double best = 144.0D;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other == player) continue;
            int idx = index(SymbioteVariant.forPlayer(other));
            // Pairing rules: skip non-trio and same-slot players; Praetyr, Virelle and Vael'Thorn
            // never address Luxumbra (slot 3); Luxumbra only addresses Virelle (1) or Vael'Thorn
            // (2). This keeps targetIndex inside LINES or the two Luxumbra arrays.
            if (idx < 0 || idx == speaker || (speaker != 3 && idx == 3)
                    || (speaker == 3 && idx != 1 && idx != 2)) continue;
            SymbioteProfile otherProfile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            // The listener must be bonded as well.
            if (otherProfile == null || !otherProfile.stage.isBonded()) continue;
            // Squared distance, compared directly against best without taking a root.
            double dist = other.m_20280_(player);
            if (dist < best) { best = dist; nearest = other; targetIndex = idx; }
        }
        if (nearest == null) return;
        // Luxumbra picks a flat array by target; other speakers shift the target down by one when
        // it lies above their own slot, e.g. Vael'Thorn (2) to Virelle (1) uses LINES[2][1] and to
        // Praetyr (0) uses LINES[2][0].
        String[] options = speaker == 3
                ? (targetIndex == 1 ? LUX_TO_VIRELLE : LUX_TO_VAEL)
                : LINES[speaker][targetIndex < speaker ? targetIndex : targetIndex - 1];
        // The counter is keyed by target slot, not by speaker; a missing key reads as 0, so the
        // first line sent is option 1 and the set then cycles in order through the modulo below
        // (with 8 options: 1, 2, ..., 7, 0, 1).
        int next = data.m_128451_("su_trio_line_" + targetIndex) + 1;
        data.m_128405_("su_trio_line_" + targetIndex, next);
        // Cooldown in ticks with an exclusive random bound: Luxumbra waits 20 to 35 seconds (400
        // to 700 ticks), other speakers 50 to 90 seconds (1000 to 1800 ticks).
        data.m_128356_("su_trio_next_dialogue", now + 20L * (speaker == 3
                ? 20 + player.m_217043_().m_188503_(16) : 50 + player.m_217043_().m_188503_(41)));
        // Prefixes the speaker's display name and sends the line only to this player as a system
        // message.
        player.m_213846_(Component.m_237113_("[" + own.displayName() + "] "
                + options[next % options.length]));
    }

    /**
     * Sends one hostile line when a bonded Eclipse player or a living Eclipse mass is within about
     * 12 blocks and this player's Eclipse cooldown has passed.
     */
    private static void commentOnEclipse(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();
        // Uses a cooldown key separate from the trio dialogue, so the two do not delay each other.
        if (now < data.m_128454_("su_lux_eclipse_next_dialogue")) return;
        boolean detected = false;
        // First check: another player no more than 12 blocks away (squared distance 144 or less,
        // inclusive here) whose variant is Eclipse and whose profile is bonded; the first match
        // ends the loop.
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other == player || other.m_20280_(player) > 144.0D
                    || SymbioteVariant.forPlayer(other) != SymbioteVariant.ECLIPSE) continue;
            SymbioteProfile profile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            if (profile != null && profile.stage.isBonded()) { detected = true; break; }
        }
        // Only if no such player was found: any living SymbioteMassEntity of the Eclipse variant
        // inside the player's bounding box grown by 12 on every side, a box rather than a sphere,
        // so its corners reach farther.
        if (!detected) detected = !player.m_284548_().m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(12.0D),
                mass -> mass.m_6084_() && mass.getVariant() == SymbioteVariant.ECLIPSE).isEmpty();
        if (!detected) return;
        int index = data.m_128451_("su_lux_eclipse_last_line");
        int next = (index + 1 + player.m_217043_().m_188503_(LUX_TO_ECLIPSE.length - 1)) % LUX_TO_ECLIPSE.length;
        data.m_128405_("su_lux_eclipse_last_line", next);
        // Same 20 to 35 second window as Luxumbra's trio lines.
        data.m_128356_("su_lux_eclipse_next_dialogue", now + 20L * (20 + player.m_217043_().m_188503_(16)));
        player.m_213846_(Component.m_237113_("[Luxumbra] " + LUX_TO_ECLIPSE[next]));
    }

    /**
     * Linear lookup of the variant's slot in TRIO; returns -1 for any other variant or for null.
     */
    private static int index(SymbioteVariant variant) {
        for (int i = 0; i < TRIO.length; i++) if (TRIO[i] == variant) return i;
        return -1;
    }
}
