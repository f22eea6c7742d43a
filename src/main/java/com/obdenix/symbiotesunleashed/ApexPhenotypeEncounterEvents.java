/*
 * At END-phase ticks of server players whose f_19797_ counter is a multiple of 20, finds the
 * nearest bonded player in range carrying one of the four apex variants and reacts for the bonded
 * observer. An encounter key is kept in the observer's persistent data, built from the apex host,
 * the apex variant and the observer's symbiote; when that key changes, the hiding override, the
 * line timer and the last-line index are reset. If ApexPhenotypeHierarchy.fears says the observer
 * fears that apex, hiding is forced unless onHidingToggled has raised the override for this
 * encounter. Whether or not fear applies, a line from the apex's own list is sent to the observer
 * on a varying delay.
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

/**
 * Holds only static state and handlers, so all per-player progress lives in the player's
 * persistent data under the four keys below.
 */
public final class ApexPhenotypeEncounterEvents {
    /**
     * Stores the current encounter key string; it is compared on every check to detect a new apex,
     * a new apex variant or a change of the observer's symbiote.
     */
    private static final String ENCOUNTER = "su_new_apex_seen";
    /**
     * When true, forced hiding is skipped for the rest of the current encounter; it is raised by
     * onHidingToggled and lowered whenever the encounter key changes.
     */
    private static final String OVERRIDE = "su_new_apex_override";
    /**
     * World time before which no new line is sent; it is reset to 0 on a new encounter so the
     * first line can go out at that same check.
     */
    private static final String NEXT_LINE = "su_new_apex_next_line";
    /**
     * Index of the last line sent from the current list, or -1 when none has been sent in this
     * encounter; it keeps the same line from being chosen twice in a row.
     */
    private static final String LAST_LINE = "su_new_apex_previous_line";

    /**
     * Fifty lines sent when the nearest apex is PRAETYR; the list is picked by the apex's variant,
     * not by the observer's.
     */
    private static final String[] PRAETYR_LINES = {
        "The Bloom is close. Keep your voice low.",
        "Those thorns belong to Praetyr.",
        "Do not mistake stillness for mercy.",
        "His vines know where we stand.",
        "The Apex Predator has noticed us.",
        "Stay away from the flowering hunter.",
        "I can feel the roots searching.",
        "Not one step closer to Praetyr.",
        "Even the forest goes quiet for him.",
        "His thorns can reach us from here.",
        "We are not equipped to challenge that hunter.",
        "Please, turn around before he sees us.",
        "Every leaf around him looks like a trap.",
        "That is not ordinary camouflage.",
        "The Predator above all Predators is here.",
        "Our own tendrils want to retract.",
        "There is poison in those green blades.",
        "He is watching without moving.",
        "Hide our shape. Now.",
        "Those vines remember every movement.",
        "Do not make us his next quarry.",
        "I know that green shadow.",
        "The Bloom does not need to chase.",
        "Something in me recognizes his authority.",
        "We should yield the path.",
        "His flowers are warning signs.",
        "Praetyr hunts by listening to life.",
        "We cannot hide our heartbeat from him.",
        "Stay calm. Do not provoke the thorns.",
        "No Predator should test his patience.",
        "I would rather retreat than bleed sap.",
        "His camouflage is already around us.",
        "Look at how the vines follow him.",
        "Our instincts agree: he is above us.",
        "Back away from the living brambles.",
        "The hunter in the garden has arrived.",
        "There is no safe angle around his thorns.",
        "Do not attack the Apex Predator.",
        "His stillness feels worse than a roar.",
        "I cannot tell where he ends and the plants begin.",
        "The thorns are ready. We are not.",
        "He could silence us before we strike.",
        "Do not let curiosity carry us closer.",
        "Even my hunger has stopped.",
        "Keep the host out of those vines.",
        "Every root around him feels awake.",
        "The Bloom has claimed this ground.",
        "We should disappear into the shadows.",
        "My tendrils are trembling at his scent.",
        "Praetyr is near. Let us live to leave."
    };
    /**
     * Fifty lines sent when the nearest apex is AGENT.
     */
    private static final String[] AGENT_LINES = {
        "Agent is here. Acknowledge the Guardian apex.",
        "That armor is disciplined beyond ours.",
        "We should not test his restraint.",
        "The Guardian above Guardians has arrived.",
        "His silence is a warning to us.",
        "I sense absolute control in that bond.",
        "Do not threaten the host he protects.",
        "Agent does not need to raise his voice.",
        "Even our defensive instincts defer to him.",
        "His white markings are unmistakable.",
        "Our strength would not impress him.",
        "Please give the Guardian apex room.",
        "I cannot find a weakness in that defense.",
        "The calm ones are the most dangerous to provoke.",
        "He has no reason to fear us.",
        "His loyalty is stronger than our doubt.",
        "Keep our claws lowered near Agent.",
        "I would rather stand beside him than against him.",
        "He sees through an empty threat.",
        "Our armor feels fragile in his presence.",
        "That is the Guardian they speak of.",
        "He will protect his host at any cost.",
        "Do not make him intervene.",
        "His restraint makes me uneasy.",
        "We should show respect and move on.",
        "Agent has already measured our intent.",
        "The other Guardians know that silhouette.",
        "His bond does not bend under pressure.",
        "I cannot intimidate him.",
        "Quiet. The apex is listening.",
        "Our tendrils should stay out of his path.",
        "Even wounded, his resolve would not waver.",
        "There is no hunger driving that one.",
        "He has nothing to prove to us.",
        "Do not mistake protection for weakness.",
        "I recognize the black and white armor.",
        "That is the one who never loses control.",
        "Our host is safer if we yield.",
        "His patience could end at any moment.",
        "No ordinary Guardian commands that presence.",
        "He is watching for threats, not trophies.",
        "If we attack, we become the threat.",
        "Stand down before he has to act.",
        "He carries certainty like a shield.",
        "Let us not interrupt his watch.",
        "I am relieved he is not hunting us.",
        "Agent has seen us. Remain still.",
        "His protection extends farther than we know.",
        "The Guardian apex deserves the path.",
        "We should leave his host in peace."
    };
    /**
     * Fifty lines sent when the nearest apex is LUXUMBRA.
     */
    private static final String[] LUXUMBRA_LINES = {
        "Luxumbra is near. Hide from the void light.",
        "The Apex Anomaly has found us.",
        "That violet flame is not ordinary fire.",
        "Do not let the hard-light blades touch us.",
        "I can feel the air folding around her.",
        "Those weapons do not belong to this world.",
        "Stay away from the black and violet armor.",
        "Even our unstable biology recoils.",
        "Her tendrils carry a strange pressure.",
        "We are not ready for that light.",
        "The anomalies themselves have an apex.",
        "Do not stare into the violet glow.",
        "That darkness has a name: Luxumbra.",
        "I feel the flame before I see it.",
        "Please keep the host out of her path.",
        "Her armor does not move like ours.",
        "We should not make ourselves a target.",
        "Those lances could pierce our defenses.",
        "I cannot predict what she will manifest.",
        "The shadow around her is alive.",
        "Our instincts have no answer for her.",
        "Something ancient is looking our way.",
        "Do not challenge the Apex Anomaly.",
        "Every spark feels like a warning.",
        "I want our tendrils out of sight.",
        "The violet weapons are unfolding.",
        "There is no safe way to test her.",
        "Her presence bends the silence.",
        "I cannot see where the flame begins.",
        "Retreat before she chooses a target.",
        "That is the nightmare of unstable masses.",
        "Our biomass is trembling.",
        "We should leave the void to its queen.",
        "The air smells like burning starlight.",
        "Her hard light is already forming.",
        "Do not reach toward that armor.",
        "I fear what her weapons remember.",
        "She is calm. That makes it worse.",
        "I would prefer the deepest cave to this.",
        "The Apex Anomaly has no equal here.",
        "Even a shadow seems to avoid her.",
        "My instincts say disappear.",
        "She could turn darkness into a blade.",
        "Keep our movements small and quiet.",
        "The violet aura is growing stronger.",
        "We are not the strangest thing here anymore.",
        "Please do not make her look twice.",
        "Something about her flame feels final.",
        "Let the apex pass in peace.",
        "Luxumbra is watching. Do not strike."
    };
    /**
     * Fifty lines sent when the nearest apex is RAVOK.
     */
    private static final String[] RAVOK_LINES = {
        "Ravok is near. The Negative apex is watching.",
        "That white and black form commands respect.",
        "Do not mistake his help for weakness.",
        "Our tendrils know his strength.",
        "He has already noticed our wounds.",
        "Stay out of the Apex Negative's reach.",
        "His silence tells us to yield.",
        "We are not here to challenge him.",
        "That is the guardian of the villagers.",
        "His restraint is stronger than our attack.",
        "Even our healing instincts defer to him.",
        "Do not interfere with his protection.",
        "The air feels colder when he approaches.",
        "Ravok's tendrils could stop us instantly.",
        "His eyes are measuring our intent.",
        "I would rather retreat than resist.",
        "We should clear a path for him.",
        "His presence leaves no room for pride.",
        "Do not reach for the host he guards.",
        "The other Negatives speak of him.",
        "We cannot overpower that regeneration.",
        "His pale armor looks like a warning.",
        "Stay calm and keep our shape hidden.",
        "The Apex Negative is closer than you think.",
        "I can sense his control over those tendrils.",
        "We should not test his patience.",
        "He protects before he punishes.",
        "Our strength is nothing to his resolve.",
        "That black and white shadow is Ravok.",
        "Please stay clear of the village.",
        "If he moves, we should already be gone.",
        "The healing one can still destroy us.",
        "His tendrils are waiting for a mistake.",
        "No ordinary Negative stands above him.",
        "We should lower our defenses in respect.",
        "He can hear the fear in our bond.",
        "Something about his calm terrifies me.",
        "Do not try to pull him away.",
        "His protection has teeth.",
        "We are safer at a distance.",
        "I know that pale silhouette.",
        "Ravok has claimed this ground.",
        "Our host must not be caught between us.",
        "Keep the tendrils furled until he passes.",
        "That is the apex of our kind.",
        "There is no victory in provoking him.",
        "I can feel his power from here.",
        "Even our worst instincts are quiet.",
        "Let the white shadow pass.",
        "Ravok is here. We should leave."
    };

    private ApexPhenotypeEncounterEvents() {}

    /**
     * Marks that the player changed hiding on purpose, so the forced hiding below stops
     * re-applying until the encounter key changes; a null player is ignored.
     */
    public static void onHidingToggled(ServerPlayer player) {
        if (player != null) player.getPersistentData().m_128379_(OVERRIDE, true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick and not twice, and only
        // for server-side players, whose profiles and persistent data are changed here.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Limits the whole search to ticks where f_19797_ is a multiple of 20, so the scan over
        // every player in the level runs far less often.
        if (player.f_19797_ % 20 != 0) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // An observer without a bonded profile, or whose variant cannot be resolved on the next
        // lines, gets no reaction; the stored encounter key is left untouched in that case.
        if (profile == null || !profile.stage.isBonded()) return;
        SymbioteVariant subject = SymbioteVariant.forPlayer(player);
        if (subject == null) return;

        ServerPlayer apexHost = null;
        SymbioteVariant apexVariant = null;
        // The search bound starts at 12 squared, 144, and shrinks to each accepted candidate's
        // m_20280_ value, so the loop ends with the closest qualifying host.
        double nearest = 12.0 * 12.0;
        for (ServerPlayer candidate : player.m_284548_().m_6907_()) {
            // Skips the observer itself and any candidate rejected by the m_6084_ and m_5833_
            // checks.
            if (candidate == player || !candidate.m_6084_() || candidate.m_5833_()) continue;
            SymbioteProfile candidateProfile =
                SymbioteTracker.get(candidate.m_284548_()).peek(candidate.m_20148_());
            if (candidateProfile == null || !candidateProfile.stage.isBonded()) continue;
            SymbioteVariant possible = SymbioteVariant.forPlayer(candidate);
            // Only PRAETYR, AGENT, LUXUMBRA and RAVOK count as apex hosts here; a VAELTHORN host
            // is never selected, even though the hierarchy lists it.
            if (possible != SymbioteVariant.PRAETYR
                && possible != SymbioteVariant.AGENT
                && possible != SymbioteVariant.LUXUMBRA
                && possible != SymbioteVariant.RAVOK) continue;
            double distance = candidate.m_20280_(player);
            // Because the test is at most rather than less than, a later candidate at the same
            // value replaces an earlier one; for example, two hosts both at 100 leave the one met
            // last in the loop.
            if (distance <= nearest) {
                nearest = distance;
                apexHost = candidate;
                apexVariant = possible;
            }
        }

        CompoundTag data = player.getPersistentData();
        // With no apex in range the encounter key is removed, so meeting the same apex again later
        // counts as a new encounter and re-arms forced hiding and the line timer.
        if (apexHost == null) {
            data.m_128473_(ENCOUNTER);
            return;
        }

        // The observer's symbiote is identified by symbioteId when present and by variantId
        // otherwise, so swapping symbiotes during an encounter also starts a new one.
        String encounter = apexHost.m_20148_() + ":" + apexVariant.id() + ":"
            + (profile.symbioteId == null ? profile.variantId : profile.symbioteId.toString());
        // Runs only when the key differs from the stored one, so the override and the timer carry
        // over between checks against the same apex.
        if (!encounter.equals(data.m_128461_(ENCOUNTER))) {
            data.m_128359_(ENCOUNTER, encounter);
            data.m_128379_(OVERRIDE, false);
            data.m_128356_(NEXT_LINE, 0L);
            data.m_128405_(LAST_LINE, -1);
        }

        // Forces hiding only when the observer fears this apex, has not toggled hiding during the
        // encounter, and is not already fully hidden, so the state change, save and sync happen
        // once, not on every check.
        if (ApexPhenotypeHierarchy.fears(subject, apexVariant)
            && !data.m_128471_(OVERRIDE) && !profile.fullHiding) {
            profile.fullHiding = true;
            // The armor is forced off only if it was active, and the flag is cleared afterwards in
            // both cases.
            if (profile.livingArmorActive) LivingArmor.forceOff(player, player.m_284548_(), profile);
            profile.livingArmorActive = false;
            profile.mantleFurled = true;
            profile.bodySeized = false;
            TendrilMantle.hardClear(player, player.m_284548_());
            // Persists and then syncs after every field has changed, so the saved data and the
            // client both see the finished hidden state.
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }

        long now = player.m_284548_().m_46467_();
        // Lines are gated only by this timer, so an observer who does not fear the apex, or who
        // carries an apex variant, still receives that apex's lines.
        if (now < data.m_128454_(NEXT_LINE)) return;

        String[] lines = switch (apexVariant) {
            case PRAETYR -> PRAETYR_LINES;
            case AGENT -> AGENT_LINES;
            case LUXUMBRA -> LUXUMBRA_LINES;
            case RAVOK -> RAVOK_LINES;
            default -> null;
        };
        // Guards against a null list from the default branch and against an empty array, which
        // would make the bound below zero.
        if (lines == null || lines.length == 0) return;
        // Pick a line other than the previous one.
        int last = data.m_128451_(LAST_LINE);
        // When last is a valid index the bound is one smaller, covering every index but one; with
        // 50 lines and last 7 the bound is 49, and a last of -1 keeps the full 50.
        int selection = player.m_217043_().m_188503_(lines.length - (last >= 0 && last < lines.length ? 1 : 0));
        // Values at or above last are shifted up by one, so last itself is skipped: with last 7, 6
        // stays 6, 7 becomes 8, 48 becomes 49.
        if (last >= 0 && last < lines.length && selection >= last) selection++;
        data.m_128405_(LAST_LINE, selection);
        // The delay is 20 times (45 + n); with the bound 46, n of 0 gives 900 and n of 45 gives
        // 1800 added to now.
        data.m_128356_(NEXT_LINE, now + 20L * (45 + player.m_217043_().m_188503_(46)));
        // The line is prefixed with the observer's own variant display name in brackets, so it
        // reads as the observer's symbiote speaking.
        player.m_213846_(Component.m_237113_("[" + subject.displayName() + "] " + lines[selection]));
    }
}
