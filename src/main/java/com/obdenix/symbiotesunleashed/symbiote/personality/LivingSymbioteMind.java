/*
 * Keeps a server-side personality for each bonded player's symbiote and turns game events into
 * short remarks sent to the host. Long-lived memory lives in one compound under the player's
 * persistent data, and is kept across sessions. That memory covers counts of kills, sightings,
 * habits, grudges, combat styles, biomes, first experiences, respect, milestone bits and the last
 * death site. Short-lived mood, timers, attention and the pending-thought queue live in an
 * in-memory MindState keyed by player UUID. tick drives mood, attention and the periodic checks,
 * and delivers queued thoughts; processImmediate filters and restyles lines that other code wants
 * spoken at once. The note* hooks, respond, onLogin, tick and processImmediate do nothing unless
 * the tracker reports a bonded profile.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side personality layer for a bonded symbiote.
 * It turns runtime observations into subjective host-facing remarks.
 */
public final class LivingSymbioteMind {
    /**
     * Key of the compound in the player's persistent data that holds all saved memory; the string
     * constants below name entries inside it.
     */
    private static final String ROOT = "su_living_symbiote_mind";
    /**
     * Wall-clock milliseconds written at login and logout; onLogin compares against it to measure
     * how long the host was away.
     */
    private static final String LAST_SEEN_REAL = "LastSeenRealMs";
    private static final String KILLS = "SpeciesKills";
    private static final String SEEN = "SpeciesSeen";
    private static final String FAVORITES = "FavoriteFoods";
    private static final String HATED = "HatedThreats";
    private static final String DEATH_DIM = "DeathDimension";
    private static final String DEATH_POS = "DeathPos";

    /**
     * In-memory state per player UUID, created lazily by state() and dropped by clear(), so timers
     * and the thought queue start fresh after logout or a snapshot restore.
     */
    private static final Map<UUID, MindState> STATES = new HashMap<>();

    /**
     * Buckets for spoken lines: classify() picks one from keywords, and rememberSpeech gives each
     * its own cooldown.
     */
    public enum Topic {
        DANGER,
        PAIN,
        COMBAT,
        PREY,
        HUNGER,
        FOOD,
        ENVIRONMENT,
        HOME,
        SOCIAL,
        SLEEP,
        EQUIPMENT,
        CONTROL,
        ABILITY,
        ACHIEVEMENT,
        CURIOSITY,
        GENERIC
    }

    /**
     * Recomputed every tick by updateMood; it selects spontaneous thoughts and whether gestures
     * play.
     */
    public enum Mood {
        DORMANT,
        CALM,
        CURIOUS,
        ALERT,
        HUNTING,
        PROTECTIVE,
        HUNGRY,
        RESTLESS,
        BORED,
        EXCITED,
        SUSPICIOUS,
        BLOODTHIRSTY,
        AFRAID,
        ANGRY,
        SATISFIED
    }

    private static final String RESPECT = "Respect";
    private static final String HABITS = "Habits";
    private static final String GRUDGES = "Grudges";
    private static final String COMBAT_STYLES = "CombatStyles";
    private static final String FIRSTS = "FirstExperiences";
    private static final String RELATIONS = "SymbioteRelations";
    private static final String BIOMES = "BiomeVisits";
    /**
     * Int bitmask of reached milestones: bits 0 to 4 for bond 10/25/50/75/100, bits 5 and 6 for
     * trust 50/80, bits 7 and 8 for respect 50/80.
     */
    private static final String MILESTONE_MASK = "RelationshipMilestones";
    /**
     * Set by rememberDeath and cleared by processDeathReaction once the player is alive, so the
     * death remark is said once per death.
     */
    private static final String DEATH_PENDING = "DeathReactionPending";

    private LivingSymbioteMind() {
    }

    /**
     * Removes only the in-memory MindState; the persistent compound is left as is.
     */
    public static void clear(UUID id) {
        if (id != null) STATES.remove(id);
    }

    /**
     * Reading respect has a side effect: the first call stores an initial value taken from profile
     * trust, or 25 when no profile exists.
     */
    public static int respect(ServerPlayer player) {
        if (player == null) return 0;
        CompoundTag r = root(player);
        if (!r.m_128441_(RESPECT)) {
            SymbioteProfile profile = profile(player);
            r.m_128405_(RESPECT, profile == null ? 25 : Mth.m_14045_(profile.trust, 0, 100));
        }
        // The stored value is clamped again on read, so a hand-edited tag outside 0 to 100 still
        // yields a valid respect.
        return Mth.m_14045_(r.m_128451_(RESPECT), 0, 100);
    }

    /**
     * A non-null player always gets a mood, since state() creates a CALM state if none exists.
     */
    public static Mood currentMood(ServerPlayer player) {
        return player == null ? Mood.DORMANT : state(player).mood;
    }

    public static String nickname(ServerPlayer player) {
        if (player == null) return "Host";
        SymbioteVariant v = SymbioteVariant.forPlayer(player);
        // Some variants gate their nickname on respect (r) and others on profile trust, which is 0
        // without a profile.
        int r = respect(player); int trust = profile(player) == null ? 0 : profile(player).trust;
        if (v == SymbioteVariant.MIRRA) return r >= 75 ? "Partner" : r >= 45 ? "Fighter" : "Host";
        if (v == SymbioteVariant.VHARAXIS) return r >= 80 ? "Hunter" : "Host";
        if (v == SymbioteVariant.PRAETYR) return trust >= 75 ? "Companion" : "Walker";
        if (v == SymbioteVariant.RAVOK) return trust >= 70 ? "Partner" : "Host";
        if (v == SymbioteVariant.NETHERRACK) return trust >= 70 ? "Huntmate" : "Host";
        if (v == SymbioteVariant.DESICORIAN) return r >= 75 ? "Accomplice" : "Host";
        if (v == SymbioteVariant.ECLIPSE) return trust >= 75 ? "Partner" : "Host";
        // Variants without a special case above fall back to their mob phenotype; the switch
        // covers all five phenotypes, each with its own threshold.
        return switch (v.mobPhenotype()) {
            case GUARDIAN -> trust >= 75 ? "Partner" : "Host";
            case PREDATOR -> r >= 70 ? "Hunter" : "Host";
            case ROYAL -> r >= 75 ? "Partner" : "Bearer";
            case NEGATIVE -> trust >= 70 ? "Friend" : "Host";
            case ANOMALIES -> trust >= 75 ? "Companion" : "Host";
        };
    }

    /**
     * Scans the learned combat-style counts and returns the key with the highest count; ties keep
     * the first key seen, and "unlearned" is returned when no count is above zero.
     */
    public static String dominantCombatStyle(ServerPlayer player) {
        CompoundTag styles = nested(root(player), COMBAT_STYLES);
        String best = "unlearned"; int bestCount = 0;
        for (String key : styles.m_128431_()) {
            int count = styles.m_128451_(key);
            if (count > bestCount) { best = key; bestCount = count; }
        }
        return best;
    }

    /** Applies the host's answer to the symbiote, sends its reply and returns a status line for the host. */
    public static String respond(ServerPlayer player, String response) {
        // The bonded check also guarantees a non-null profile for the trust and stress updates
        // below.
        if (player == null || !bonded(player)) return "You do not currently have a bonded symbiote.";
        MindState s = state(player);
        SymbioteProfile profile = profile(player);
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Matching is case-insensitive; a null response becomes the empty string and falls to the
        // default branch.
        String choice = response == null ? "" : response.toLowerCase(Locale.ROOT);
        int trustDelta=0, respectDelta=0, stressDelta=0; String reply;
        // Each answer sets trust, respect and stress deltas and a reply. For example, "reassure"
        // gives trust +2 and stress -4, and "challenge" gives +2 respect to aggressive variants
        // but -1 to the rest. An unknown answer returns before anything changes.
        switch (choice) {
            case "agree" -> { trustDelta=1; respectDelta=(s.lastSpokenTopic==Topic.COMBAT||s.lastSpokenTopic==Topic.PREY)?1:0; reply=variant==SymbioteVariant.VHARAXIS?"Good.":"Then we understand each other."; }
            case "disagree" -> { trustDelta=-1; respectDelta=(variant.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL||variant.mobPhenotype()==SymbioteVariant.MobPhenotype.PREDATOR)?1:0; reply=variant.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?"I disagree, but I heard you.":"We will remember that answer."; }
            case "reassure" -> { trustDelta=2; stressDelta=-4; reply=variant==SymbioteVariant.RAVOK?"...Fine. Stay close.":"I believe you."; }
            case "challenge" -> { respectDelta=(variant==SymbioteVariant.MIRRA||variant==SymbioteVariant.VHARAXIS||variant.mobPhenotype()==SymbioteVariant.MobPhenotype.PREDATOR||variant.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL)?2:-1; trustDelta=variant.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?-1:0; reply=respectDelta>0?"Then prove it.":"There is nothing to prove to me."; }
            default -> { return "Response must be agree, disagree, reassure, or challenge."; }
        }
        // Trust and stress stay within 0 to 100 after the delta.
        profile.trust = Mth.m_14045_(profile.trust + trustDelta, 0, 100);
        profile.stress = Mth.m_14045_(profile.stress + stressDelta, 0, 100);
        adjustRespect(player, respectDelta);
        // The profile changed, so it is persisted and synced to the client before the reply is
        // sent.
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        tracker.persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
        // Kept only in memory as a record of the last answer and its game tick.
        s.lastPlayerResponse = choice; s.lastPlayerResponseTick = player.m_284548_().m_46467_();
        ModNetwork.sendMindMessage(player, reply);
        return "You answered your symbiote: " + choice + ".";
    }

    /**
     * Returns a copy, so later changes to the player's memory do not alter the snapshot; a player
     * with no saved memory yields an empty compound.
     */
    public static CompoundTag snapshot(ServerPlayer player) {
        return player == null || !player.getPersistentData().m_128441_(ROOT) ? new CompoundTag() : player.getPersistentData().m_128469_(ROOT).m_6426_();
    }

    public static void restoreSnapshot(ServerPlayer player, CompoundTag snapshot) {
        // An empty snapshot is ignored, so restoring one never wipes existing memory.
        if (player == null || snapshot == null || snapshot.m_128456_()) return;
        // Stores a copy, then drops the in-memory state so timers and the queue are rebuilt
        // against the restored memory.
        player.getPersistentData().m_128365_(ROOT, snapshot.m_6426_()); clear(player.m_20148_());
    }

    /**
     * Copies saved memory from one player object onto a new one; only the persistent compound
     * moves, and the new player gets fresh in-memory state on first use.
     */
    public static void copyPersistent(ServerPlayer oldPlayer, ServerPlayer fresh) {
        if (oldPlayer == null || fresh == null) return;
        if (oldPlayer.getPersistentData().m_128441_(ROOT))
            fresh.getPersistentData().m_128365_(ROOT, oldPlayer.getPersistentData().m_128469_(ROOT).m_6426_());
    }

    public static void onLogin(ServerPlayer player) {
        if (!bonded(player)) return;
        CompoundTag root = root(player);
        respect(player); // initializes respect from trust when it is missing
        // Marks the login dimension as already visited, using the same sanitized key as
        // detectEnvironmentMemory, so the first-dimension remark does not fire for where the host
        // logs in.
        CompoundTag firsts = root.m_128469_(FIRSTS);
        firsts.m_128379_(sanitize("dimension_" + player.m_284548_().m_46472_().m_135782_()), true);
        root.m_128365_(FIRSTS, firsts);
        long previous = root.m_128454_(LAST_SEEN_REAL);
        long nowReal = System.currentTimeMillis();
        root.m_128356_(LAST_SEEN_REAL, nowReal);
        MindState s = state(player);
        // The first ambient thought after login comes 120 to 339 ticks later.
        s.nextAmbient = player.m_284548_().m_46467_() + 120L + player.m_217043_().m_188503_(220);
        if (previous > 0L) {
            // A greeting is queued only when a previous timestamp exists and the absence reached 3
            // hours. For example, 200 minutes away gives "There you are.", and 1440 minutes or
            // more gives the longer line.
            long absentMinutes = Math.max(0L, (nowReal - previous) / 60_000L);
            if (absentMinutes >= 180L) queue(player, 80L + player.m_217043_().m_188503_(100), Topic.SOCIAL,
                    absentMinutes >= 1440L ? "You were gone a long time." : "There you are.", 1);
        }
    }

    /**
     * Stamps the logout time for onLogin, then discards in-memory state.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        root(player).m_128356_(LAST_SEEN_REAL, System.currentTimeMillis());
        clear(player.m_20148_());
    }

    @Nullable
    public static String processImmediate(ServerPlayer player, String input) {
        // Returning the input unchanged lets callers show the raw line when no bonded symbiote
        // applies; returning null means the line is suppressed.
        if (player == null || input == null || input.isBlank() || !bonded(player)) return input;
        MindState s = state(player); long now = player.m_284548_().m_46467_();
        SymbioteVariant variant = SymbioteVariant.forPlayer(player); SymbioteSpeechProfile speech = SymbioteSpeechProfile.forVariant(variant);
        Topic topic = classify(input); int priority = priority(input, topic);
        // Lines of priority 2 or more (danger, pain, control, ability and system-like text) skip
        // every suppression check below.
        if (priority < 2) {
            // Suppressed while the topic's cooldown runs, or while this exact text is on its own
            // cooldown.
            if (now < s.topicReady.getOrDefault(topic, Long.MIN_VALUE / 4)) return null;
            if (now < s.lineReady.getOrDefault(input, Long.MIN_VALUE / 4)) return null;
            int seen = s.topicHits.getOrDefault(topic, 0);
            // Habituation grows 0.045 per prior line on the topic, capped at 0.76. For example, 10
            // prior lines give 0.45, and with a 0.2 ambient silence chance the line is dropped 65%
            // of the time (the total is capped at 0.88).
            double habituation = Math.min(0.76D, seen * 0.045D);
            double silence = speech.ambientSilenceChance() + habituation;
            if (now < s.fatigueUntil || player.m_217043_().m_188500_() < Math.min(0.88D, silence)) return null;
        }
        String styled = style(player, variant, speech, input, s, topic);
        // Repeat cooldown for the exact input text: 160 ticks for urgent lines and 7200 for the
        // rest.
        rememberSpeech(s, topic, styled, now, priority); s.lineReady.put(input, now + (priority>=2?160L:7_200L));
        // Once more than 96 texts are tracked, entries whose cooldown has passed are pruned.
        if (s.lineReady.size()>96) s.lineReady.entrySet().removeIf(e -> e.getValue()<now);
        // Only priority 3 lines also play a quiet notification sound, and the VIRELLE variant is
        // exempt.
        if (priority >= 3 && variant != SymbioteVariant.VIRELLE)
            player.m_6330_(SoundEvents.f_215762_, SoundSource.NEUTRAL, 0.16F, 1.3F);
        return styled;
    }

    /**
     * Called every server tick for the player; the mood update and the detectors run each tick,
     * and heavier scans run on multiples of 20, 40 or 100 ticks.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        MindState s = state(player); SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        SymbioteSpeechProfile speech = SymbioteSpeechProfile.forVariant(variant);
        updateMood(player, profile, variant, s, now);
        if (now % 20L == 0L) { updateAttention(player, level, profile, variant, s, now); trackHabits(player, level, profile, variant, s, now); }
        if (now % 40L == 0L) { checkRelationshipMilestones(player, profile, variant, s, now); }
        if (now % 100L == 0L) { checkNearbyBondedRelations(player, level, variant, s, now); }
        // The queue is drained before the detectors, so a line queued this tick waits at least
        // until the next one (queue enforces a delay of at least 1).
        processDelayed(player, s, now); detectConversationOutcome(player, s, now);
        detectEnvironmentMemory(player, level, s, now); detectSleep(player, s, now);
        detectCombatDecompression(player, s, now); processDeathReaction(player, variant, s, now);
        maybeRarePersonalityEvent(player, level, profile, variant, s, now);
        maybeBodyLanguage(player, level, profile, variant, s, now);
        BlackExpansePersonality.tick(player, level, profile, variant, root(player), now); PredatorPortalDefiance.tick(player, level, profile, variant, root(player), now);
        // Ambient thoughts wait for their scheduled tick, for speech fatigue to end, and for the
        // host to wake.
        if (now < s.nextAmbient || now < s.fatigueUntil || player.m_5803_()) return;
        // The random span is at least 20 ticks. For example, idle 600 to 1200 gives a span of 600
        // and a next ambient tick 600 to 1200 ahead.
        int range = Math.max(20, speech.idleMaxTicks() - speech.idleMinTicks());
        s.nextAmbient = now + speech.idleMinTicks() + player.m_217043_().m_188503_(range + 1);
        // The schedule is advanced before the silence roll, so a silent roll still waits a whole
        // interval.
        if (player.m_217043_().m_188500_() < speech.ambientSilenceChance()) return;
        String thought = spontaneousThought(player, level, profile, variant, s);
        if (thought != null) ModNetwork.sendMindMessage(player, thought);
    }

    /**
     * Pain adds five times the damage to recentPain, capped at 100.
     */
    public static void noteHurt(ServerPlayer player, @Nullable LivingEntity attacker, float amount) {
        if (!bonded(player)) return; MindState s = state(player); long now=player.m_284548_().m_46467_();
        s.lastHurt=now; s.recentPain=Math.min(100F, s.recentPain+amount*5F);
        if (attacker != null) {
            // The attacker holds attention for 900 ticks, and its type's grudge count goes up; the
            // memory line fires on the third hit from that type (count before was 2).
            s.attention=attacker.m_20148_(); s.attentionUntil=now+900L; String key=typeKey(attacker);
            int before=incrementNested(root(player), GRUDGES, key, 1);
            if (before == 2) queue(player, 18L, Topic.DANGER, "I remember this one. It has hurt us before.", 2);
        }
        // A near-death is when health after the hit would be at most 4 or 20% of max health,
        // whichever is larger. For example, at 40 max health the threshold is 8.
        float projected = player.m_21223_() - amount;
        if (projected <= Math.max(4F, player.m_21233_()*0.20F)) { incrementHabit(player, "NearDeaths", 1); s.nearDeathUntil=now+160L;
            String line = SymbioteVariant.forPlayer(player)==SymbioteVariant.MIRRA?"No. You do not die here.":SymbioteVariant.forPlayer(player)==SymbioteVariant.VHARAXIS?"Stay alive.":"Enough. I am protecting you now.";
            queue(player, 1L, Topic.DANGER, line, 3);
        }
        // A heavy hit is at least 7 or 28% of max health; at 20 max health that is 7 damage.
        if (amount >= Math.max(7F, player.m_21233_()*0.28F)) queue(player, 30L+player.m_217043_().m_188503_(90), Topic.PAIN, SymbioteVariant.forPlayer(player)==SymbioteVariant.VHARAXIS?"That hurt.":"I felt that too.", 2);
        if (s.warningTick>0L && now-s.warningTick <= 180L) { queue(player, 20L, Topic.DANGER, player.m_217043_().m_188499_()?"You ignored me.":"I warned you.",2); s.warningTick=0L; }
    }

    /**
     * Attacking refreshes combat time, holds attention on the target for 600 ticks and records the
     * held item as a combat style.
     */
    public static void noteAttack(ServerPlayer player, Entity target) {
        if (!bonded(player)) return; MindState s=state(player); long now=player.m_284548_().m_46467_();
        s.lastCombat=now; if(target!=null) { s.attention=target.m_20148_(); s.attentionUntil=now+600; }
        learnCombatStyle(player);
        if (target instanceof LivingEntity living) noteSeen(player, living);
    }

    public static void noteKill(ServerPlayer player, LivingEntity killed) {
        if (!bonded(player) || killed == null) return; MindState s=state(player); long now=player.m_284548_().m_46467_(); s.lastCombat=now; s.lastKill=now;
        // previous is this type's kill count before this kill.
        String key=typeKey(killed); int previous=incrementNested(root(player), KILLS, key, 1); PredatorPortalDefiance.noteKill(player, killed, root(player));
        // A kill counts as notable with 50+ max health or, for mobs, 12+ armor; otherwise the
        // fifth kill of a type (previous == 4) gives the familiarity line.
        if (killed.m_21233_() >= 50F || (killed instanceof Mob mob && mob.m_21230_()>=12)) queue(player, 90L+player.m_217043_().m_188503_(180), Topic.PREY, SymbioteVariant.forPlayer(player)==SymbioteVariant.VHARAXIS?(previous<=0?"Worthy.":"I remember this kind."):"That one was worth remembering.",1);
        else if (previous == 4) queue(player, 120L, Topic.CURIOSITY, "I know how these move now.", 1);
        SymbioteVariant variant=SymbioteVariant.forPlayer(player); boolean boss=isMajorThreat(killed);
        // Boss kills give +3 respect each time, but the spoken line only comes on the first kill
        // of that type through markFirst.
        if (boss) { incrementHabit(player,"BossKills",1); adjustRespect(player,3); markFirst(player,"boss_"+typeKey(killed),()->queue(player,35L,Topic.ACHIEVEMENT,bossKillLine(variant,killed),2)); s.lastAchievement=now; }
        else if (killed.m_21233_()>=30F) adjustRespect(player,1);
        // Killing animals costs GUARDIAN and NEGATIVE symbiotes 1 respect each time, with a
        // one-in-three chance of a rebuke.
        if (killed instanceof Animal) { incrementHabit(player,"PassiveKills",1);
            if(variant.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN||variant.mobPhenotype()==SymbioteVariant.MobPhenotype.NEGATIVE){ adjustRespect(player,-1); if(player.m_217043_().m_188503_(3)==0)queue(player,25L,Topic.SOCIAL,"That creature was not threatening us.",1);} else if(variant==SymbioteVariant.MIRRA&&player.m_217043_().m_188503_(3)==0)queue(player,15L,Topic.COMBAT,"Too easy. Find something that fights back.",1);
        }
        CompoundTag grudges=nested(root(player),GRUDGES);
        // A settled grudge of 3 or more is reduced by 2, so a type with 4 hits drops to 2 and must
        // hurt the host again before the next settlement.
        if(grudges.m_128451_(key)>=3){grudges.m_128405_(key,Math.max(0,grudges.m_128451_(key)-2)); root(player).m_128365_(GRUDGES,grudges); queue(player,22L,Topic.COMBAT,variant==SymbioteVariant.VHARAXIS?"Settled.":"I remembered what it did to us.",1);}
    }

    public static void noteFood(ServerPlayer player, ItemStack food) {
        // Favorites are counted by item registry id.
        if (!bonded(player) || food == null || food.m_41619_()) return; String id=BuiltInRegistries.f_257033_.m_7981_(food.m_41720_()).toString();
        int before=incrementNested(root(player), FAVORITES, id, 1); MindState s=state(player); s.lastFood=player.m_284548_().m_46467_();
        // Fires exactly once per food, on the fifth time it is eaten.
        if (before == 4) queue(player, 25L, Topic.FOOD, "I recognize this one. You choose it often.", 1);
    }

    public static void notePickup(ServerPlayer player, ItemStack stack) {
        // Reactions match substrings of the registry id, so any item whose id contains "diamond"
        // or "elytra" counts; markFirst makes each line play once per player.
        if (!bonded(player) || stack == null || stack.m_41619_()) return; String id=BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(); state(player).lastInterestingItem=id;
        if (id.contains("diamond")) markFirst(player,"diamonds",()->queue(player,18L,Topic.ACHIEVEMENT,"So this is what you were digging for.",1));
        if (id.contains("elytra")) markFirst(player,"elytra",()->queue(player,18L,Topic.CURIOSITY,"Wings without flesh. Interesting.",1));
    }

    public static void noteAchievement(ServerPlayer player) {
        // The line depends on bond percent reaching 80; each achievement also adds 1 respect.
        if (!bonded(player)) return; queue(player, 80L+player.m_217043_().m_188503_(160), Topic.ACHIEVEMENT, BondScale.toPercent(profile(player).bond)>=80?"We did that.":"You wanted that one.", 1); state(player).lastAchievement=player.m_284548_().m_46467_(); adjustRespect(player,1);
    }

    public static void noteMining(ServerPlayer player) {
        // Mining updates the interesting-activity tick, which keeps BORED and RESTLESS moods away.
        if (!bonded(player)) return; MindState s=state(player); s.miningActions++; s.lastInterestingTick=player.m_284548_().m_46467_(); incrementHabit(player,"Mining",1);
        // Mining while the level reports night is counted a second time under NightMining.
        if (player.m_284548_().m_46462_()) incrementHabit(player,"NightMining",1);
    }

    /**
     * Leaving the Black Expanse through its portal counts as a habit and as the latest interesting
     * event; the spoken exit reaction itself belongs to BlackExpansePersonality.
     */
    public static void noteBlackExpansePortalExit(ServerPlayer player) {
        // Keeps the portal-exit count in the shared habits compound and passes the exit to
        // PredatorPortalDefiance with the same memory root.
        if (!bonded(player)) return; state(player).lastInterestingTick=player.m_284548_().m_46467_(); incrementHabit(player,"BlackExpansePortalExits",1); PredatorPortalDefiance.notePortalExit(player, root(player));
    }

    /** How often the host has shown a habit (e.g. "PassiveKills", "NightMining"); 0 when never. */
    public static int habitCount(ServerPlayer player, String key) {
        return player == null || key == null ? 0 : habit(player, key);
    }

    public static void noteCrafting(ServerPlayer player) {
        // Only counters; no remark is queued.
        if (!bonded(player)) return; state(player).craftActions++; incrementHabit(player,"Crafting",1);
    }

    public static void rememberDeath(ServerPlayer player) {
        // The death site is stored as dimension id plus packed block position and is replaced at
        // every death.
        if (player == null || !bonded(player)) return; CompoundTag r=root(player);
        r.m_128359_(DEATH_DIM, player.m_284548_().m_46472_().m_135782_().toString()); r.m_128356_(DEATH_POS, player.m_20183_().m_121878_());
        // Clearing the in-memory flag lets detectEnvironmentMemory remark on the new death site.
        r.m_128379_(DEATH_PENDING, true); incrementHabit(player,"Deaths",1); state(player).deathSiteAcknowledged=false;
    }

    /**
     * idle counts ticks since the latest of combat, interesting activity or eating.
     */
    private static void updateMood(ServerPlayer p, SymbioteProfile profile, SymbioteVariant v, MindState s, long now) {
        Mood old=s.mood; long idle=now-Math.max(Math.max(s.lastCombat,s.lastInterestingTick),s.lastFood);
        Mood next;
        // The checks run in order and the first match wins. For example, hunger 20 with low health
        // gives HUNGRY, not AFRAID.
        if (profile.hunger<=22) next=Mood.HUNGRY;
        else if (p.m_21223_()<=p.m_21233_()*0.24F) next=Mood.AFRAID;
        else if (now<s.nearDeathUntil || now-s.lastHurt<120L) next=Mood.PROTECTIVE;
        else if ((v==SymbioteVariant.MIRRA||v==SymbioteVariant.DESICORIAN) && idle>3_600L) next=Mood.BLOODTHIRSTY;
        else if (now-s.lastAchievement<160L) next=Mood.EXCITED;
        else if (now-s.lastCombat<180L) next=v.mobPhenotype()==SymbioteVariant.MobPhenotype.PREDATOR||v==SymbioteVariant.MIRRA?Mood.HUNTING:Mood.ALERT;
        else if (profile.stress>=70) next=Mood.ANGRY;
        else if (now-s.lastKill<200L) next=Mood.SATISFIED;
        else if (idle>8_400L && (v.mobPhenotype()==SymbioteVariant.MobPhenotype.PREDATOR||v.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL)) next=Mood.RESTLESS;
        else if (idle>6_000L) next=Mood.BORED;
        else if (s.attention!=null && now<s.attentionUntil) next=Mood.CURIOUS;
        else if (s.lastRelationSeen>0L && now-s.lastRelationSeen<200L && v.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL) next=Mood.SUSPICIOUS;
        else next=Mood.CALM;
        // A mood held for under 100 ticks is not dropped back to CALM, which keeps brief moods
        // from flickering.
        if (next==Mood.CALM && old!=Mood.CALM && now-s.moodSince<100L) next=old;
        // moodSince changes only when the mood changes; recentPain decays 0.08 per tick, so 100
        // pain fades in 1250 ticks.
        s.mood=next; if(old!=s.mood)s.moodSince=now; s.recentPain=Math.max(0F,s.recentPain-0.08F);
    }

    /**
     * Runs every 20 ticks and keeps attention on one living entity around the host.
     */
    private static void updateAttention(ServerPlayer p, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, MindState s, long now) {
        LivingEntity current=resolve(level,s.attention);
        // The current focus is kept while it is alive, within 34 blocks and its attention window
        // is still open.
        if (current != null && current.m_6084_() && current.m_20280_(p)<=34D*34D && now<s.attentionUntil) return;
        // The search box reaches 22 blocks around the host and skips the host and tamed animals
        // the host owns.
        List<LivingEntity> nearby=level.m_6443_(LivingEntity.class,p.m_20191_().m_82400_(22D),e->e.m_6084_()&&e!=p&&(!(e instanceof TamableAnimal tame)||!tame.m_21830_(p)));
        if(nearby.isEmpty()){s.attention=null;return;} LivingEntity target=null; double bestScore=Double.NEGATIVE_INFINITY;
        for(LivingEntity candidate:nearby){double score=attentionScore(p,candidate); if(score>bestScore){bestScore=score;target=candidate;}}
        // Candidates scoring under 5 are not worth attention, so the previous focus stays in
        // place.
        if(target==null||bestScore<5D)return; UUID old=s.attention; s.attention=target.m_20148_(); s.attentionUntil=now+300L+p.m_217043_().m_188503_(500); s.lastInterestingTick=now;
        // A remark is considered only when the focus changes; boss-level entities get a one-time
        // first-sighting line and others a one-in-ten assessment.
        noteSeen(p,target); if(old==null||!old.equals(s.attention)){
            LivingEntity observed=target; String threat=threatAssessment(observed);
            if(isMajorThreat(observed)) markFirst(p,"seen_"+typeKey(observed),()->queue(p,6L,Topic.DANGER,bossSeenLine(variant,observed),3));
            else if(p.m_217043_().m_188503_(10)==0) queue(p,8L,target instanceof Enemy?Topic.DANGER:Topic.CURIOSITY,threat,target instanceof Enemy?2:1);
        }
        // Switching from one focus to another sometimes gives a distraction remark.
        if(old!=null&&!old.equals(s.attention)&&p.m_217043_().m_188503_(12)==0)queue(p,8L,Topic.CURIOSITY,p.m_217043_().m_188499_()?"Wait... something else.":"No. It moved.",1);
        // VHARAXIS sometimes reaches toward hostile focus targets with a tendril gesture.
        if(variant==SymbioteVariant.VHARAXIS&&target instanceof Enemy&&p.m_217043_().m_188503_(10)==0)TendrilMantle.beginPersonalityPrimaryJobs(p,level,profile,target.m_20191_().m_82399_(),1,34);
    }

    /**
     * Hostility, targeting the host and size raise the score, and distance lowers it. For example,
     * a 20-health hostile mob targeting the host from 10 blocks scores 18+25+2-3.5 = 41.5, while a
     * 10-health animal 4 blocks away scores 1+2-1.4 = 1.6 and is ignored.
     */
    private static double attentionScore(ServerPlayer p, LivingEntity e) {
        double score=0; if(e instanceof Enemy) score+=18D; if(e instanceof Mob m&&m.m_5448_()==p)score+=25D; score+=Math.min(20D,e.m_21233_()/10D); if(e instanceof Animal)score+=2D; score-=Math.sqrt(e.m_20280_(p))*0.35D; return score;
    }

    private static void detectConversationOutcome(ServerPlayer p, MindState s, long now) {
        if(s.warningTick>0L&&now-s.warningTick>240L)s.warningTick=0L;
        // After a HUNGER remark, eating within 220 ticks that restores profile hunger to 78+ gets
        // one "Better." reply.
        if(s.lastSpokenTopic==Topic.HUNGER&&now-s.lastSpeech>120L){SymbioteProfile profile=profile(p);if(profile!=null&&profile.hunger>=78&&now-s.lastFood<220L&&!s.acknowledgedFood){s.acknowledgedFood=true;queue(p,20L+p.m_217043_().m_188503_(60),Topic.FOOD,"Better.",1);}}
    }

    private static void detectEnvironmentMemory(ServerPlayer p, ServerLevel level, MindState s, long now) {
        // Runs every 40 ticks; a dimension change queues an entry remark unless no dimension was
        // recorded, plus a one-time first-visit remark.
        if(now%40L!=0L)return; String dim=level.m_46472_().m_135782_().toString(); if(!dim.equals(s.dimension)){String old=s.dimension;s.dimension=dim;s.lastInterestingTick=now;if(!old.isBlank())queue(p,80L,Topic.ENVIRONMENT,environmentEntryLine(dim),1);
            markFirst(p,"dimension_"+sanitize(dim),()->queue(p,24L,Topic.ENVIRONMENT,firstDimensionLine(SymbioteVariant.forPlayer(p),dim),2));}
        String biome=level.m_204166_(p.m_20183_()).m_203543_().map(k->k.m_135782_().toString()).orElse("unknown");
        // Biome visits are counted persistently; a first visit gets a remark one time in four.
        if(!biome.equals(s.biome)){s.biome=biome;int before=incrementNested(root(p),BIOMES,sanitize(biome),1);if(before==0&&p.m_217043_().m_188503_(4)==0)queue(p,35L,Topic.ENVIRONMENT,biomeReaction(SymbioteVariant.forPlayer(p),biome),1);}
        CompoundTag r=root(p);
        // Coming within 12 blocks of the last death site in the same dimension (squared distance
        // 144) gives one remark per in-memory state.
        if(r.m_128441_(DEATH_DIM)&&r.m_128461_(DEATH_DIM).equals(dim)&&r.m_128441_(DEATH_POS)){BlockPos death=BlockPos.m_122022_(r.m_128454_(DEATH_POS));if(death.m_123331_(p.m_20183_())<=144.0&&!s.deathSiteAcknowledged){s.deathSiteAcknowledged=true;queue(p,20L,Topic.PAIN,SymbioteVariant.forPlayer(p)==SymbioteVariant.VHARAXIS?"Here.":"I remember this place.",2);}}
    }

    private static void detectSleep(ServerPlayer p, MindState s, long now) {
        // The day time at the start of sleep is stored so the habit check can see when the host
        // went to bed.
        if(p.m_5803_()){if(!s.wasSleeping)s.sleepStartedAt=p.m_284548_().m_46468_();s.wasSleeping=true;return;}
        // Waking counts a sleep; a start between day time 12000 and 14500 also counts as sleeping
        // at sunset, and the wake remark comes half the time.
        if(s.wasSleeping){s.wasSleeping=false;incrementHabit(p,"Sleeps",1);long tod=Math.floorMod(s.sleepStartedAt,24000L);if(tod>=12000L&&tod<=14500L)incrementHabit(p,"SleepAtSunset",1);SymbioteVariant v=SymbioteVariant.forPlayer(p);String line=v==SymbioteVariant.PRAETYR?"You slept. The roots and footsteps never stopped.":switch(v.mobPhenotype()){
            case GUARDIAN->"You slept. I kept watch.";case PREDATOR->"You slept. I listened for movement.";case ROYAL->"Rest completed. We have things to do.";case NEGATIVE->"You needed the rest.";case ANOMALIES->"Sleep changes the rhythm of your thoughts.";};
            if(p.m_217043_().m_188503_(2)==0)queue(p,30L,Topic.SLEEP,line,1);}
    }

    private static void detectCombatDecompression(ServerPlayer p, MindState s, long now) {
        // Combat counts as active within 80 ticks of the last hit; the calm-down remark needs 100
        // ticks without combat, so ticks 81 to 99 do nothing.
        boolean active=now-s.lastCombat<=80L; if(active){s.wasInCombat=true;return;}
        // Below 45% health the remark is about surviving; otherwise it depends on variant,
        // phenotype and bond.
        if(s.wasInCombat&&now-s.lastCombat>=100L){s.wasInCombat=false;SymbioteVariant v=SymbioteVariant.forPlayer(p);String line;if(p.m_21223_()<p.m_21233_()*0.45F)line=v==SymbioteVariant.MIRRA?"Messy. But alive.":"Still alive.";else line=v==SymbioteVariant.VHARAXIS?"Finished.":v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?"Threat gone. You are safe.":v.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL?"Acceptable.":BondScale.toPercent(profile(p).bond)>=75?"We handled it.":"It's over.";queue(p,40L+p.m_217043_().m_188503_(160),Topic.COMBAT,line,1);}
    }

    private static String spontaneousThought(ServerPlayer p, ServerLevel level, SymbioteProfile profile, SymbioteVariant v, MindState s) {
        // Mood-driven lines come first; focus-based lines are used only when the mood gave none.
        LivingEntity focus=resolve(level,s.attention);
        if(s.mood==Mood.HUNGRY)return v==SymbioteVariant.VHARAXIS?"Hungry.":"The hunger is getting louder.";
        if(s.mood==Mood.BLOODTHIRSTY)return "Enough waiting. Find something alive.";
        if(s.mood==Mood.BORED)return boredomLine(v);
        if(s.mood==Mood.RESTLESS)return v==SymbioteVariant.VHARAXIS?"Find something worthy.":"We have been still too long.";
        if(s.mood==Mood.EXCITED)return v==SymbioteVariant.MIRRA?"Again.":"That felt important.";
        if(s.mood==Mood.SUSPICIOUS)return "I am watching the other bond.";
        if(focus!=null&&focus.m_6084_()){
            // seen is the persistent sighting count for the focus's type, so "unfamiliar" applies
            // to types seen at most once.
            String name=focus.m_7755_().getString();int seen=nested(root(p),SEEN).m_128451_(typeKey(focus));
            if(v==SymbioteVariant.VHARAXIS){if(focus.m_21223_()<focus.m_21233_()*0.35F)return "Injured.";if(seen<=1)return "Watch "+name+".";if(focus instanceof Enemy)return p.m_217043_().m_188499_()?"It is watching us.":"I know that movement.";}
            if(seen<=1)return "That one is unfamiliar.";
            if(focus instanceof Enemy)return "I am still watching "+name+".";}
        // The CURIOUS line follows the speech profile's sensory bias, with a generic fallback.
        if(s.mood==Mood.CURIOUS)return switch(SymbioteSpeechProfile.forVariant(v).sensoryBias()){case "vibration"->"Something is moving through the ground.";case "light"->"The light changed.";case "blood"->"I can smell something alive nearby.";case "heartbeat"->"A heartbeat. Not yours.";default->"Something here has my attention.";};
        // A learned-habit thought is offered one time in five when one applies.
        String habit=learnedHabitThought(p,v);if(habit!=null&&p.m_217043_().m_188503_(5)==0)return habit;
        if(profile.stress>55)return "You are tense. I can feel it.";
        // The final fallback stays silent a quarter of the time.
        if(p.m_217043_().m_188503_(4)==0)return null;
        return BondScale.toPercent(profile.bond)>=85?"Quiet. I am here.":"I am listening.";
    }

    private static String style(ServerPlayer p, SymbioteVariant v, SymbioteSpeechProfile speech, String raw, MindState s, Topic topic) {
        // Newlines become spaces so the remark stays one chat line.
        String line=raw.replaceAll("[\\r\\n]+"," ").trim();int bond=BondScale.toPercent(profile(p).bond);
        // At bond 82+ "your body" becomes "our body", except for control and ability lines.
        if(bond>=82&&topic!=Topic.CONTROL&&topic!=Topic.ABILITY) line=line.replace("your body","our body").replace("Your body","Our body");
        // Word limit by bond: under 25 it is half of maxWords (at least 5), under 55 it is
        // maxWords, otherwise maxWords+4.
        int languageMax = bond<25 ? Math.max(5, speech.maxWords()/2) : bond<55 ? speech.maxWords() : speech.maxWords()+4;
        // Truncation applies to fragment-heavy profiles or low bond. For example, maxWords 8 at
        // bond 20 gives a limit of 5, so a 9-word line keeps 5 words, loses trailing commas or
        // colons and gains a period.
        if((speech.fragmentHeavy() || bond<25) && line.split("\\s+").length>languageMax && topic!=Topic.ABILITY && topic!=Topic.CONTROL){String[] words=line.split("\\s+");int max=Math.max(3,languageMax);StringBuilder b=new StringBuilder();for(int i=0;i<Math.min(max,words.length);i++){if(i>0)b.append(' ');b.append(words[i]);}line=b.toString().replaceAll("[,;:]+$","");if(!line.matches(".*[.!?…]$"))line+=".";}
        if(v==SymbioteVariant.VHARAXIS&&topic==Topic.PREY)line=line.replace("We should ","").replace("I think ","");
        return line;
    }

    private static void rememberSpeech(MindState s, Topic topic, String line, long now, int priority) {
        // Every delivered line counts toward that topic's habituation in processImmediate.
        s.lastSpeech=now;s.lastSpokenTopic=topic;s.topicHits.merge(topic,1,Integer::sum);
        // Topic cooldowns run from 40 ticks for danger to 500 for ambient topics, halved for
        // priority 2+; for example, a priority 2 PAIN line blocks PAIN for 20 ticks.
        long cooldown=switch(topic){case DANGER,PAIN->40L;case COMBAT,PREY->90L;case HUNGER,FOOD->260L;case ENVIRONMENT,HOME,SOCIAL,SLEEP,EQUIPMENT,ACHIEVEMENT,CURIOSITY->500L;default->180L;}; if(priority>=2)cooldown/=2L; s.topicReady.put(topic,now+cooldown);
        // Speech times older than 1200 ticks are dropped, keeping a one-minute window of recent
        // lines.
        if(topic==Topic.DANGER)s.warningTick=now; while(!s.recentSpeech.isEmpty()&&now-s.recentSpeech.peekFirst()>1_200L)s.recentSpeech.removeFirst(); s.recentSpeech.addLast(now);
        // Five or more lines in the window start fatigue of 300 ticks plus 100 per line beyond
        // four, so five lines give 400 ticks and seven give 600.
        if(s.recentSpeech.size()>=5)s.fatigueUntil=now+300L+(s.recentSpeech.size()-4L)*100L;
    }

    /**
     * The first matching keyword group wins, and substrings count, so "Watch out, it can hurt you"
     * is DANGER even though it also contains "hurt" and "watch".
     */
    private static Topic classify(String line) {
        String l=line.toLowerCase(Locale.ROOT);
        if(containsAny(l,"duck","move!","run","behind","incoming","watch out","danger"))return Topic.DANGER;
        if(containsAny(l,"hurt","bleed","health","alive","damage"))return Topic.PAIN;
        if(containsAny(l,"hungry","hunger","feed","eat"))return Topic.HUNGER;
        if(containsAny(l,"target","prey","hunt","strong","creature","kill","heartbeat"))return Topic.PREY;
        if(containsAny(l,"fight","attack","combat","threat","enemy"))return Topic.COMBAT;
        if(containsAny(l,"tentacle","retract","deploy","grab","restrain","choke","launch"))return Topic.ABILITY;
        if(containsAny(l,"control","body","override","seize"))return Topic.CONTROL;
        if(containsAny(l,"sleep","rest","wake"))return Topic.SLEEP;
        if(containsAny(l,"home","returning here","this place"))return Topic.HOME;
        if(containsAny(l,"host pair","another bonded","villager","player"))return Topic.SOCIAL;
        if(containsAny(l,"item","inventory","weapon","armor","keep that"))return Topic.EQUIPMENT;
        if(containsAny(l,"achievement","advancement","milestone"))return Topic.ACHIEVEMENT;
        if(containsAny(l,"interesting","watch","observe","inspect","something"))return Topic.CURIOSITY;
        if(containsAny(l,"rain","night","light","dark","cave","nether","end","water","ground"))return Topic.ENVIRONMENT;
        return Topic.GENERIC;
    }

    /**
     * Priority 3 means urgent, 2 means system or control messages that bypass suppression, 1 means
     * combat or hunger, and 0 means the rest.
     */
    private static int priority(String line, Topic topic) {
        String l=line.toLowerCase(Locale.ROOT);
        if(topic==Topic.DANGER||containsAny(l,"move!","run!","now!"))return 3;
        if(topic==Topic.ABILITY||topic==Topic.CONTROL||topic==Topic.PAIN||containsAny(l,"right-click","press ","wrong key","cooldown","selected","toggle","enabled","disabled","requires","unavailable","cannot ","can't ","already ","failed","blocks the newcomer","replacement bond","compatibility","activated","deactivated","slot "))return 2;
        if(topic==Topic.COMBAT||topic==Topic.HUNGER)return 1;
        return 0;
    }

    /**
     * Goes through respect() so a missing value is initialized from trust before the delta is
     * applied.
     */
    private static void adjustRespect(ServerPlayer p,int delta){if(p!=null&&delta!=0){CompoundTag r=root(p);r.m_128405_(RESPECT,Mth.m_14045_(respect(p)+delta,0,100));}}
    private static void incrementHabit(ServerPlayer p,String key,int amount){incrementNested(root(p),HABITS,key,amount);}
    private static int habit(ServerPlayer p,String key){return nested(root(p),HABITS).m_128451_(key);}
    /**
     * Ranged keywords are checked before melee ones; an unmatched item counts as improvised, and
     * the remark fires on the twentieth use of a style (count before 19).
     */
    private static void learnCombatStyle(ServerPlayer p){ItemStack held=p.m_21205_();String id=held.m_41619_()?"unarmed":BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();String lower=id.toLowerCase(Locale.ROOT);String style;if(held.m_41619_())style="unarmed";else if(containsAny(lower,"bow","crossbow","gun","rifle","pistol","sniper","tacz"))style="ranged";else if(containsAny(lower,"sword","axe","spear","trident","dagger","katana"))style="melee";else style="improvised";int before=incrementNested(root(p),COMBAT_STYLES,style,1);if(before==19)queue(p,25L,Topic.COMBAT,combatStyleLine(SymbioteVariant.forPlayer(p),style),1);}
    private static String combatStyleLine(SymbioteVariant v,String style){if(v==SymbioteVariant.VHARAXIS)return style.equals("ranged")?"You prefer distance.":style.equals("melee")?"You prefer close prey.":"I know how you fight.";if(v==SymbioteVariant.MIRRA)return "I know your favorite way to hurt things now.";return "I have learned your fighting style: "+style+".";}
    /**
     * A threat is major with 100+ max health, or when the type key contains warden, wither or
     * ender_dragon.
     */
    private static boolean isMajorThreat(LivingEntity e){if(e==null)return false;String key=typeKey(e);return e.m_21233_()>=100F||key.contains("warden")||key.contains("wither")||key.contains("ender_dragon");}
    private static String threatAssessment(LivingEntity e){if(e==null)return "Nothing.";if(isMajorThreat(e))return "That one is extremely dangerous.";if(e instanceof Enemy&&e.m_21233_()>=40F)return "Dangerous. Do not underestimate it.";if(e instanceof Enemy)return "Hostile. Manageable.";if(e instanceof Animal)return "Harmless unless you make it otherwise.";return "Unknown. I am watching it.";}
    private static String bossSeenLine(SymbioteVariant v,LivingEntity target){String key=typeKey(target);if(v==SymbioteVariant.VHARAXIS)return "Worthy prey.";if(v==SymbioteVariant.MIRRA)return "Finally. Something worth bleeding for.";if(v==SymbioteVariant.DESICORIAN)return "Good. Let me desecrate it.";if(v==SymbioteVariant.NETHERRACK)return "A worthy hunt.";if(v==SymbioteVariant.ECLIPSE)return "Strong. Good. We hold.";if(key.contains("warden"))return v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?"Do not rush that creature.":"That thing hunts by sound. Interesting.";if(key.contains("wither"))return "That thing is wrong. Stay ready.";if(key.contains("ender_dragon"))return "So that is what rules this sky.";return "That one is different. Be ready.";}
    private static String bossKillLine(SymbioteVariant v,LivingEntity target){if(v==SymbioteVariant.VHARAXIS)return "Worthy.";if(v==SymbioteVariant.MIRRA)return "That was better.";if(v==SymbioteVariant.DESICORIAN)return "Not enough. There are always more.";if(v==SymbioteVariant.NETHERRACK)return "Good hunt.";if(v==SymbioteVariant.ECLIPSE)return "Threat removed. Armor held.";if(v.mobPhenotype()==SymbioteVariant.MobPhenotype.ROYAL)return "A proper victory.";if(v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN)return "You survived. Good.";return "We will remember that fight.";}
    /**
     * A boolean flag per sanitized key in FIRSTS keeps each reaction to one run per player, across
     * sessions.
     */
    private static void markFirst(ServerPlayer p,String key,Runnable reaction){CompoundTag firsts=root(p).m_128469_(FIRSTS);String safe=sanitize(key);if(firsts.m_128471_(safe))return;firsts.m_128379_(safe,true);root(p).m_128365_(FIRSTS,firsts);if(reaction!=null)reaction.run();}
    /**
     * Lowercases and collapses each run of other characters to one underscore, so
     * "minecraft:the_nether" becomes "minecraft_the_nether".
     */
    private static String sanitize(String key){return key==null?"unknown":key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+","_");}
    /**
     * Called every 20 ticks, so each counter adds 20 per call. 6000 sprinting ticks count as fast
     * travel, and 9600 ticks more than 20 blocks below sea level count as a long mining trip.
     * Burns are counted at most once per 200 ticks, and the third burn onward warns. Idle time
     * past 6000 ticks is counted once until activity within 200 ticks resets it.
     */
    private static void trackHabits(ServerPlayer p,ServerLevel level,SymbioteProfile profile,SymbioteVariant v,MindState s,long now){if(p.m_20142_())s.sprintTicks+=20L;if(p.m_20186_()<level.m_5736_()-20)s.undergroundTicks+=20L;if(p.m_6060_()&&now-s.lastFireMemory>200L){s.lastFireMemory=now;int previous=habit(p,"BurnEvents");incrementHabit(p,"BurnEvents",1);if(previous>=2)queue(p,6L,Topic.DANGER,"Not again. I remember what fire does to us.",3);}if(now-Math.max(s.lastInterestingTick,s.lastCombat)>6000L&&!s.idleCounted){s.idleCounted=true;incrementHabit(p,"LongIdle",1);}else if(now-Math.max(s.lastInterestingTick,s.lastCombat)<200L)s.idleCounted=false;if(s.sprintTicks>=6000L){incrementHabit(p,"TravelFast",1);s.sprintTicks=0L;}if(s.undergroundTicks>=9600L){incrementHabit(p,"LongMiningTrips",1);s.undergroundTicks=0L;}}
    /**
     * Habits are checked in a fixed order and the first one over its threshold gives the line; the
     * combat style must reach 30 uses.
     */
    private static String learnedHabitThought(ServerPlayer p,SymbioteVariant v){if(habit(p,"NightMining")>=20)return v==SymbioteVariant.PRAETYR?"You favor the earth after dark. I have noticed.":"You mine at night often.";if(habit(p,"SleepAtSunset")>=5)return "The sun is getting low. You usually sleep soon.";if(habit(p,"Deaths")>=3)return v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?"We should be more careful than last time.":"You have died enough. Learn from it.";if(habit(p,"LongMiningTrips")>=3)return "When you go this deep, you usually stay a long time.";if(habit(p,"PassiveKills")>=8&&v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN)return "You attack harmless things more often than I like.";String style=dominantCombatStyle(p);if(!"unlearned".equals(style)&&nested(root(p),COMBAT_STYLES).m_128451_(style)>=30)return "You still favor "+style+" combat.";return null;}
    private static String boredomLine(SymbioteVariant v){if(v==SymbioteVariant.MIRRA)return "I am bored. Find something with a pulse.";if(v==SymbioteVariant.DESICORIAN)return "Too quiet. Give me something to ruin.";if(v==SymbioteVariant.NETHERRACK)return "Enough standing around. Let us hunt.";if(v==SymbioteVariant.ECLIPSE)return "Stillness is acceptable. Vulnerability is not.";if(v==SymbioteVariant.VHARAXIS)return "Move.";if(v==SymbioteVariant.PRAETYR)return "If we are staying here, at least listen to what is moving nearby.";return switch(v.mobPhenotype()){case GUARDIAN->"We have been still for a while.";case PREDATOR->"Find something worth hunting.";case ROYAL->"Surely we have something better to do.";case NEGATIVE->"Quiet is fine. Too quiet is suspicious.";case ANOMALIES->"Nothing has changed for too long.";};}
    private static String firstDimensionLine(SymbioteVariant v,String dim){if(dim.contains("nether"))return v==SymbioteVariant.NETHERRACK?"Home enough. Find prey.":v==SymbioteVariant.PRAETYR?"Too much heat. Too little living green.":"I do not like this heat.";if(dim.contains("end"))return v==SymbioteVariant.VHARAXIS?"Very little prey.":"This emptiness is unnatural.";return "New air. New ground. I am paying attention.";}
    private static String biomeReaction(SymbioteVariant v,String biome){String b=biome.toLowerCase(Locale.ROOT);if(v==SymbioteVariant.PRAETYR&&containsAny(b,"forest","jungle","lush"))return "This place is alive. I like it here.";if(v.mobPhenotype()==SymbioteVariant.MobPhenotype.PREDATOR&&containsAny(b,"dark","deep","cave"))return "Good cover.";if(v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN&&containsAny(b,"plains","meadow","forest"))return "This place feels calm.";if(v==SymbioteVariant.MIRRA)return "New place. Same blood.";return "Different ground. I will remember it.";}
    /**
     * Compares reached thresholds against the stored mask and speaks for the highest newly set
     * bit. For example, bond jumping from 20 to 55 sets bits 1 and 2, bit 2 is spoken, and bit 1
     * is recorded silently.
     */
    private static void checkRelationshipMilestones(ServerPlayer p,SymbioteProfile profile,SymbioteVariant v,MindState s,long now){CompoundTag r=root(p);int mask=r.m_128451_(MILESTONE_MASK);int updated=mask;int bond=BondScale.toPercent(profile.bond);int trust=profile.trust;int respect=respect(p);int[]thresholds={10,25,50,75,100};for(int i=0;i<thresholds.length;i++)if(bond>=thresholds[i])updated|=1<<i;if(trust>=50)updated|=1<<5;if(trust>=80)updated|=1<<6;if(respect>=50)updated|=1<<7;if(respect>=80)updated|=1<<8;int newly=updated&~mask;if(newly!=0){r.m_128405_(MILESTONE_MASK,updated);int highest=31-Integer.numberOfLeadingZeros(newly);queue(p,20L,Topic.SOCIAL,milestoneLine(v,highest,nickname(p)),2);}}
    /**
     * Bit 4 is full bond, 8 is high respect and 6 is high trust; bits 3, 5 and 7 share one line,
     * bits 1 and 2 another, and bit 0 the last.
     */
    private static String milestoneLine(SymbioteVariant v,int bit,String nickname){if(bit==4)return v==SymbioteVariant.VHARAXIS?"No separation between hunter and host now.":"There is no line between us anymore.";if(bit==8)return v==SymbioteVariant.MIRRA?"You earned this. Do not make me regret it.":"You have my respect, "+nickname+".";if(bit==6)return "I trust you more than I expected to.";if(bit>=3)return "We understand each other now.";if(bit>=1)return "I am beginning to understand you.";return "I am still learning you.";}
    /**
     * Looks for bonded players within 24 blocks; each pair is counted at most once per 6000 ticks
     * through an in-memory timer. The first meeting and the eighth (count before 7) each give a
     * remark.
     */
    private static void checkNearbyBondedRelations(ServerPlayer p,ServerLevel level,SymbioteVariant v,MindState s,long now){for(ServerPlayer other:level.m_6907_()){if(other==p||other.m_20280_(p)>24D*24D)continue; SymbioteProfile op=SymbioteTracker.get(level).peek(other.m_20148_());if(op==null||!op.stage.isBonded())continue;long ready=s.relationReady.getOrDefault(other.m_20148_(),0L);if(now<ready)continue;s.relationReady.put(other.m_20148_(),now+6_000L);String key="p_"+other.m_20148_().toString().replace('-','_');int before=incrementNested(root(p),RELATIONS,key,1);s.lastRelationSeen=now;if(before==0){SymbioteVariant ov=SymbioteVariant.forPlayer(other);queue(p,15L,Topic.SOCIAL,relationshipLine(v,ov),1);}else if(before==7)queue(p,20L,Topic.SOCIAL,"I recognize that bond now.",1);}}
    private static String relationshipLine(SymbioteVariant self,SymbioteVariant other){if(self==SymbioteVariant.VHARAXIS)return "Another bonded hunter. Noted.";if(self==SymbioteVariant.MIRRA)return "Another bond. If it starts something, let me finish it.";return switch(self.mobPhenotype()){case GUARDIAN->"Another bonded pair. I will watch, not provoke.";case PREDATOR->"Another hunter. Rival until proven otherwise.";case ROYAL->"Another bond. Let us see how it carries itself.";case NEGATIVE->"Another bond nearby. I am checking that the host is safe.";case ANOMALIES->"Another symbiote-host pair. Interesting.";};}
    /**
     * Waits until the player is alive again, so the remark comes after respawn.
     */
    private static void processDeathReaction(ServerPlayer p,SymbioteVariant v,MindState s,long now){CompoundTag r=root(p);if(r.m_128471_(DEATH_PENDING)&&p.m_6084_()){r.m_128379_(DEATH_PENDING,false);String line=v==SymbioteVariant.MIRRA?"You died. I am still angry about it.":v==SymbioteVariant.VHARAXIS?"You died. Do better.":v.mobPhenotype()==SymbioteVariant.MobPhenotype.GUARDIAN?"You are back. Stay with me this time.":"We survived the separation. Remember what killed us.";queue(p,50L,Topic.PAIN,line,2);}}
    /**
     * The first check comes 6 to 12 minutes of game time out (1200 ticks each), later checks 8 to
     * 20 minutes apart, and each check speaks only one time in three.
     */
    private static void maybeRarePersonalityEvent(ServerPlayer p,ServerLevel level,SymbioteProfile profile,SymbioteVariant v,MindState s,long now){if(s.nextRare==0L)s.nextRare=now+1200L*(6+p.m_217043_().m_188503_(7));if(now<s.nextRare)return;s.nextRare=now+1200L*(8+p.m_217043_().m_188503_(13));if(p.m_217043_().m_188503_(3)!=0)return;String line;if(habit(p,"Deaths")>0&&root(p).m_128441_(DEATH_DIM))line="I still remember where we died.";else if(respect(p)>=80)line=v==SymbioteVariant.VHARAXIS?"You have become difficult to disappoint.":"I did not expect to respect you this much.";else if(habit(p,"NightMining")>=15)line="You always seem to find yourself underground after dark.";else line="I wonder what you were like before me.";queue(p,1L,Topic.SOCIAL,line,1);}
    /**
     * Gestures happen only in stirred moods and not while hidden or asleep. The target point is
     * 2.2 blocks ahead along the look direction, about 1.1 blocks up. Agitated moods use two
     * tendrils, and each gesture lasts 28 to 51 ticks.
     */
    private static void maybeBodyLanguage(ServerPlayer p,ServerLevel level,SymbioteProfile profile,SymbioteVariant v,MindState s,long now){if(now<s.nextGesture||profile.fullHiding||p.m_5803_())return;if(s.mood!=Mood.CURIOUS&&s.mood!=Mood.BORED&&s.mood!=Mood.PROTECTIVE&&s.mood!=Mood.ANGRY&&s.mood!=Mood.BLOODTHIRSTY)return;s.nextGesture=now+160L+p.m_217043_().m_188503_(220);Vec3 look=p.m_20154_();Vec3 point=p.m_20182_().m_82520_(look.f_82479_*2.2,1.1+look.f_82480_,look.f_82481_*2.2);int count=s.mood==Mood.PROTECTIVE||s.mood==Mood.ANGRY||s.mood==Mood.BLOODTHIRSTY?2:1;TendrilMantle.beginPersonalityPrimaryJobs(p,level,profile,point,count,28+p.m_217043_().m_188503_(24));}
    private static boolean containsAny(String value, String... pieces) { for (String p : pieces) if (value.contains(p)) return true; return false; }

    /**
     * Delivers at most one due thought per tick. It picks the highest priority, and among equal
     * priorities the one due first.
     */
    private static void processDelayed(ServerPlayer p, MindState s, long now) {
        if (s.delayed.isEmpty()) return;
        List<Thought> ready = new ArrayList<>();
        for (Thought t : s.delayed) if (now >= t.at) ready.add(t);
        if (ready.isEmpty()) return;
        ready.sort(Comparator.comparingInt(Thought::priority).reversed().thenComparingLong(Thought::at));
        Thought chosen = ready.get(0);
        // Every other thought that is due is dropped rather than delayed, so only one of several
        // same-tick reactions is heard.
        s.delayed.removeIf(t -> now >= t.at);
        // During fatigue, only priority 2+ thoughts get through.
        if (now >= s.fatigueUntil || chosen.priority >= 2) ModNetwork.sendMindMessage(p, chosen.line);
    }

    static void queue(ServerPlayer p, long delay, Topic topic, String line, int priority) {
        if (p == null || line == null || line.isBlank()) return; MindState s = state(p); long now=p.m_284548_().m_46467_();
        // An urgent thought clears pending thoughts of lower priority so it is not buried behind
        // chatter.
        if (priority >= 2) s.delayed.removeIf(t -> t.priority < priority);
        // The queue holds at most 8 thoughts, dropping the oldest, and each waits at least one
        // tick.
        if (s.delayed.size()>=8) s.delayed.removeFirst(); s.delayed.addLast(new Thought(now + Math.max(1L, delay), topic, line, priority));
    }

    private static void noteSeen(ServerPlayer p, LivingEntity e) {
        // Sightings are counted per entity type; a first sighting gets a remark one time in six.
        if (e == null) return; int before=incrementNested(root(p),SEEN,typeKey(e),1); MindState s=state(p)
            ; s.lastInterestingTick=p.m_284548_().m_46467_(); if(before==0&&p.m_217043_().m_188503_(6)==0)queue(p,30L+p.m_217043_().m_188503_(80),Topic.CURIOSITY,"I have not seen one of those before.",1);
    }

    private static int incrementNested(CompoundTag root, String bucket, String key, int amount) {
        // Returns the count before the increment, which callers compare to fire on an exact hit
        // number; the stored count is clamped to 0 to 100000.
        CompoundTag nested = root.m_128469_(bucket); int before=nested.m_128451_(key); nested.m_128405_(key, Mth.m_14045_(before+amount,0,100000)); root.m_128365_(bucket,nested); return before;
    }

    private static CompoundTag nested(CompoundTag root, String key) { return root.m_128469_(key); }
    /**
     * The entity type id with ':', '/' and '.' replaced by underscores, so it can be a tag key.
     */
    private static String typeKey(LivingEntity e){ ResourceLocation id=BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()); return id==null?"unknown":id.toString().replace(':','_').replace('/','_').replace('.','_'); }
    private static String environmentEntryLine(String dim){ if(dim.contains("nether"))return "The air changed before the world did."; if(dim.contains("end"))return "This place feels empty in the wrong way."; return "Back to familiar air."; }
    /**
     * Looks up the UUID only in the given level, so an entity in another dimension resolves to
     * null.
     */
    private static LivingEntity resolve(ServerLevel level, UUID id){ if (level==null||id==null)return null; Entity e=level.m_8791_(id); return e instanceof LivingEntity living ? living : null; }
    private static SymbioteProfile profile(ServerPlayer player){ return player==null ? null : SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_()); }
    private static boolean bonded(ServerPlayer player){ SymbioteProfile p = profile(player); return p != null && p.stage.isBonded(); }
    /**
     * Creates the memory compound on first access so callers can write into the returned tag.
     */
    private static CompoundTag root(ServerPlayer p){ CompoundTag data=p.getPersistentData(); if(!data.m_128441_(ROOT)) data.m_128365_(ROOT,new CompoundTag()); return data.m_128469_(ROOT); }
    /**
     * New state records the current dimension, so no entry remark fires on the first check, and
     * puts the first ambient thought 200 ticks out.
     */
    private static MindState state(ServerPlayer p){ return STATES.computeIfAbsent(p.m_20148_(), id -> { MindState s=new MindState(); s.dimension=p.m_284548_().m_46472_().m_135782_().toString(); s.nextAmbient=p.m_284548_().m_46467_()+200L; return s; }); }

    /**
     * Per-session scratch state; all values are lost when clear() runs.
     */
    private static final class MindState {
        Mood mood=Mood.CALM; long moodSince,lastSpeech,lastHurt,lastCombat,lastKill,lastFood,lastInterestingTick,lastAchievement,nextAmbient,fatigueUntil,attentionUntil,warningTick,nearDeathUntil,nextRare,nextGesture,lastRelationSeen,lastPlayerResponseTick,sleepStartedAt,sprintTicks,undergroundTicks,lastFireMemory; UUID attention; float recentPain; Topic lastSpokenTopic=Topic.GENERIC;
        final EnumMap<Topic,Long> topicReady=new EnumMap<>(Topic.class); final EnumMap<Topic,Integer> topicHits=new EnumMap<>(Topic.class); final Map<String,Long> lineReady=new HashMap<>();
        final Deque<Long> recentSpeech=new ArrayDeque<>(); final Deque<Thought> delayed=new ArrayDeque<>(); String dimension=""; String biome=""; String lastInterestingItem=""; String lastPlayerResponse=""; int miningActions; int craftActions; final Map<UUID,Long>relationReady=new HashMap<>(); boolean wasSleeping; boolean wasInCombat; boolean acknowledgedFood; boolean deathSiteAcknowledged; boolean idleCounted;
    }

    /**
     * A pending remark; at is the game tick from which it may be delivered.
     */
    private record Thought(long at, Topic topic, String line, int priority) {}
}
