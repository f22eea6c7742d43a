/*
 * Runs server-side sessions in which a bonded symbiote drives its host player's movement and
 * fighting. A session is opened by start, either as a voluntary grant, an instinctive retention,
 * or a forced combat takeover rolled in passiveTargeting or onHurt. It is stored in SESSIONS under
 * the player's UUID and ended only through end. tick runs think and then perform on every tenth
 * tick: think picks an Objective from temperament, mood and nearby entities, and perform turns it
 * into WalkSeizure paths, facing, TendrilYank grabs and strikes. Conversation, struggle pulses and
 * event handlers change the same session and record events in the profile's autonomyMemory tag,
 * which also keeps hazard sites and per-host relationship snapshots.
 */
package com.obdenix.symbiotesunleashed.symbiote.autonomy;

import com.obdenix.symbiotesunleashed.ControlGrantState;
import com.obdenix.symbiotesunleashed.VesperaState;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Never instantiated; every entry point is static and works on the two shared maps below.
 */
public final class AutonomousHostControl {

    /**
     * VOLUNTARY sessions end as soon as the host struggles or the grant is withdrawn.
     * FORCED_COMBAT either ends or becomes RETAINED once think sees no threat. RETAINED ends by
     * struggle, by recovery, or by a periodic willingness roll. isForced is true for both
     * non-voluntary modes.
     */
    public enum Mode { VOLUNTARY, FORCED_COMBAT, RETAINED }
    /**
     * The constant names must match AutonomyPersonalityPolicy.Choice one to one. think converts
     * with Objective.valueOf(selected.name()) and perform converts back with
     * Choice.valueOf(s.objective.name()), so renaming a constant on either side throws
     * IllegalArgumentException at run time.
     */
    public enum Objective { EXPLORE, HUNT, RETREAT, INVESTIGATE, GUARD }

    /**
     * Mutable per-player state. Most long fields are deadlines compared against now, and zero
     * means the action is due on the next check. lastStrugglePulse starts far in the past so the
     * first pulse passes the 3-tick spacing check.
     */
    private static final class Session {
        final UUID symbioteId; final ResourceKey<Level> dimension;
        Mode mode; Objective objective = Objective.EXPLORE; UUID target;
        long nextThink, nextRepath, nextStrike, nextExploreMemory, lastStrugglePulse = -10000L, blockedStruggleUntil;
        int struggle, attempts; boolean wantsReturn;
        /**
         * lastInvestigated and investigationFinishedUntil keep nearestInteresting from choosing
         * the same mob again until the deadline passes. observationTicks counts perform calls
         * spent next to the current subject.
         */
        java.util.UUID lastInvestigated; long investigationFinishedUntil; int observationTicks;
        long lastObjectiveMessage, committedUntil, noAttackUntil, lastDangerTick;
        long lastAttackMemoryTick, nextPickupScan, nextGrab, aiGrabReleaseAt;
        java.util.UUID aiGrabTarget;
        boolean diagnostics; String lastDecision = "Waiting for first observation";
        BlockPos home;
        /**
         * Reused by the roaming branch of perform until the host comes within 4.0 of it, so
         * roaming keeps heading to one point across repaths. It is cleared whenever think changes
         * the objective.
         */
        BlockPos plannedDestination;
        long nextReturnCheck;
        final AutonomyPersonalityPolicy.Temperament temperament;
        Session(SymbioteProfile profile, ResourceKey<Level> dim, Mode mode,
                AutonomyPersonalityPolicy.Temperament temperament) {
            this.symbioteId = profile.symbioteId; this.dimension = dim; this.mode = mode;
            this.temperament = temperament;
        }
    }
    /**
     * A player has an active session exactly when this map holds an entry for them, which is all
     * isActive checks.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Deadline before which a forced or instinctive start is refused. It is written only when a
     * session ends manually and removed on logout.
     */
    private static final Map<UUID, Long> FORCE_COOLDOWNS = new HashMap<>();
    /**
     * Added to the current tick in end: a normal manual release blocks forced takeovers for 600
     * ticks, an emergency one for 1200.
     */
    private static final int NORMAL_RECOVERY_TICKS = 600, EMERGENCY_RECOVERY_TICKS = 1200;
    /**
     * MEMORY_LIMIT caps the memories list kept by remember.
     */
    private static final int MEMORY_LIMIT = 96, MAX_PLAYER_SEARCH = 12;
    private AutonomousHostControl() {}

    public static boolean isActive(UUID playerId) { return SESSIONS.containsKey(playerId); }
    public static boolean isForced(UUID playerId) { Session s = SESSIONS.get(playerId); return s != null && s.mode != Mode.VOLUNTARY; }
    /**
     * Eligibility gate shared by start, tick (which ends the session once this turns false),
     * passiveTargeting and onHurt. It rejects an unbonded or dormant profile, fullHiding, a true
     * m_5833_, a missing symbioteId, a recognized player-data host, the AGENT variant, a
     * Vespera-marked player, and a namespaced addon variant the registry cannot find. Variant ids
     * without a namespace pass the last check.
     */
    private static boolean valid(ServerPlayer p, SymbioteProfile profile) {
        if (p == null || profile == null || !profile.stage.isBonded()
                || profile.isDormant(p.m_284548_().m_46467_()) || profile.fullHiding || p.m_5833_()) return false;
        if (profile.symbioteId == null) return false;
        if (SymbioteCompatibility.isRecognizedPlayerDataHost(p, profile)) return false;
        if (SymbioteVariant.forPlayer(p) == SymbioteVariant.AGENT || VesperaState.isMarked(p)) return false;
        return !AddonSymbioteRegistry.isNamespacedId(profile.variantId)
                || AddonSymbioteRegistry.find(profile.variantId) != null;
    }
    /**
     * One action both grants and revokes control. Revoking goes through emergencyRecovery(player,
     * false), which is a manual end and so sets the 600-tick force cooldown. Voluntary starts are
     * not subject to that cooldown.
     */
    public static void toggleVoluntary(ServerPlayer player) {
        var profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (!valid(player, profile)) { ModNetwork.sendGuiMessageRaw(player, "No eligible bonded symbiote can take control."); return; }
        if (isActive(player.m_20148_())) emergencyRecovery(player, false);
        else start(player, profile, Mode.VOLUNTARY);
    }
    /**
     * Returns without effect if the player is ineligible, already has a session, or asks for a
     * non-voluntary mode while the cooldown is pending. The session is stored before bodySeized
     * and the memory entry are written, and the profile is then persisted and synced so the client
     * sees the seized state at once.
     */
    private static void start(ServerPlayer p, SymbioteProfile profile, Mode mode) {
        if (!valid(p, profile) || isActive(p.m_20148_())) return;
        long now = p.m_284548_().m_46467_();
        // Example: the host wins a struggle at tick 1000, so the cooldown is 1600. A forced
        // takeover rolled at tick 1500 is refused here, while a voluntary grant at the same tick
        // still starts.
        if (mode != Mode.VOLUNTARY && now < FORCE_COOLDOWNS.getOrDefault(p.m_20148_(), 0L)) return;
        var temperament = AutonomyPersonalityPolicy.temperament(profile.variantId,
                SymbioteVariant.forPlayer(p).mobPhenotype().name());
        Session s = new Session(profile, p.m_9236_().m_46472_(), mode, temperament);
        // committedUntil gives the starting EXPLORE objective a 240-tick commitment that think
        // passes to holdCurrentObjective. nextReturnCheck delays the first RETAINED release roll
        // by 200 ticks.
        s.home = p.m_20183_(); s.committedUntil = now + 240L; s.nextReturnCheck = now + 200L;
        SESSIONS.put(p.m_20148_(), s);
        profile.bodySeized = true;
        if (mode == Mode.VOLUNTARY) ControlGrantState.setGranted(p, true);
        remember(profile, p.m_20148_(), now, mode == Mode.VOLUNTARY ? "voluntary_control"
                : mode == Mode.RETAINED ? "instinctive_control" : "forced_combat_control", "host", 2);
        SymbioteTracker.get(p.m_284548_()).persist(p);
        ModNetwork.syncToPlayer(p.m_284548_(), p);
        // The client label reads "TEMPERAMENT / CHOOSING" until the first tenth-tick update in
        // tick replaces it.
        ModNetwork.sendAutonomyState(p, true, mode != Mode.VOLUNTARY, 0, s.temperament + " / CHOOSING");
        ModNetwork.sendGuiMessageRaw(p, mode == Mode.VOLUNTARY ? "Your " + s.temperament.name().toLowerCase(java.util.Locale.ROOT) + " symbiote is now deciding how to control your body."
                : mode == Mode.RETAINED ? "Your " + s.temperament.name().toLowerCase(java.util.Locale.ROOT) + " symbiote has acted on its own instincts!"
                : "Your " + s.temperament.name().toLowerCase(java.util.Locale.ROOT) + " symbiote seized control to fight!");
    }
    /**
     * Instinctive starts still go through start, so the force cooldown and the valid check both
     * apply.
     */
    public static void startInstinctive(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || isActive(player.m_20148_())) return;
        start(player, profile, Mode.RETAINED);
    }
    public static void startGranted(ServerPlayer player, SymbioteProfile profile) {
        if (!isActive(player.m_20148_())) start(player, profile, Mode.VOLUNTARY);
    }
    /**
     * Revocation is a manual end and therefore starts the normal recovery cooldown.
     */
    public static void revokeGranted(ServerPlayer player) {
        if (isActive(player.m_20148_())) emergencyRecovery(player, false);
    }

    /**
     * The only teardown path. The session is removed first, so a repeated call returns early.
     * Teardown then clears world work, releases any tendril-held target, aborts an active walk,
     * clears bodySeized, records why control ended and persists, revokes the grant, sets the
     * cooldown for manual ends, and finally tells the client.
     */
    private static void end(ServerPlayer p, boolean emergency, boolean manual) {
        Session s = SESSIONS.remove(p.m_20148_()); if (s == null) return; ServerLevel level = p.m_284548_();
        var profile = SymbioteTracker.get(level).peek(p.m_20148_());
        AutonomyWorldWork.clear(p.m_20148_());
        if (s.aiGrabTarget != null) TendrilYank.releaseHeld(p);
        if (WalkSeizure.isActive(p.m_20148_())) WalkSeizure.abort(p, level, profile, "autonomy_released");
        if (profile != null) {
            profile.bodySeized = false;
            // The recorded type depends on the path: emergency_recovery when emergency is set,
            // host_regained_control for other manual ends, and symbiote_released_control when the
            // symbiote or the game ended the session.
            remember(profile, p.m_20148_(), level.m_46467_(), emergency ? "emergency_recovery" : (manual ? "host_regained_control" : "symbiote_released_control"), "host", 2);
            SymbioteTracker.get(level).persist(p);
        }
        ControlGrantState.setGranted(p, false);
        // Only manual ends set a cooldown. Example: an emergency recovery at tick 5000 blocks
        // forced takeovers until 6200, while the same recovery without the emergency flag blocks
        // them until 5600.
        if (manual) FORCE_COOLDOWNS.put(p.m_20148_(), level.m_46467_() + (emergency ? EMERGENCY_RECOVERY_TICKS : NORMAL_RECOVERY_TICKS));
        ModNetwork.sendAutonomyState(p, false, false, 0, "");
        ModNetwork.syncToPlayer(level, p);
        ModNetwork.sendGuiMessageRaw(p, emergency ? "Emergency recovery: control restored." : "Your movement and camera are yours again.");
    }
    /**
     * Ends without a cooldown because this is not a manual release.
     */
    public static void cancelForHidden(ServerPlayer player) {
        if (player != null && isActive(player.m_20148_())) end(player, false, false);
    }
    /**
     * Always a manual end. The flag only chooses the 1200- or 600-tick cooldown and the wording of
     * the message.
     */
    public static void emergencyRecovery(ServerPlayer player, boolean emergency) { if (player != null) end(player, emergency, true); }

    /**
     * A voluntary session ends on the first pulse. Otherwise pulses are ignored for 20 ticks after
     * a lost struggle and whenever they come less than 3 ticks after the previous accepted pulse.
     */
    public static void strugglePulse(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_()); if (s == null) return;
        if (s.mode == Mode.VOLUNTARY) { end(player, false, true); return; }
        long now = player.m_284548_().m_46467_();
        if (now < s.blockedStruggleUntil || now - s.lastStrugglePulse < 3L) return;
        s.lastStrugglePulse = now;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null) { end(player, false, true); return; }
        int bond = BondScale.toPercent(profile.bond), respect = LivingSymbioteMind.respect(player);
        // Worked example: bond 80 percent, trust 50, compatibility 60 and respect 40 sum to 230,
        // and 230 / 120 = 1, so progress is 1 + 1 + attempts. With no lost attempts that is 2 per
        // pulse, about 50 pulses from zero before the decay in tick is counted.
        int progress = 1 + ((bond + profile.trust + profile.compatibility + respect) / 120) + s.attempts;
        s.struggle = Math.min(100, s.struggle + progress);
        var mood = LivingSymbioteMind.currentMood(player);
        boolean stubborn = s.temperament == AutonomyPersonalityPolicy.Temperament.PREDATORY
                || s.temperament == AutonomyPersonalityPolicy.Temperament.RESTLESS;
        int resistance = AutonomyPersonalityPolicy.resistance(s.temperament, mood.name(),
                profile.trust, respect, bond, profile.stress, s.attempts);
        // Once struggle reaches 60, and while fewer than 3 attempts have been lost, the symbiote
        // may resist with a chance of resistance / 14 percent; a resistance of 70 gives 5 percent.
        // A loss resets struggle to 0 and adds 1 to attempts, which raises later progress. After
        // three losses this roll is skipped, so reaching 100 always wins.
        if (s.struggle >= 60 && s.attempts < 3 && player.m_217043_().m_188503_(100) < Math.max(0, resistance) / 14) {
            s.attempts++; s.struggle = 0; s.blockedStruggleUntil = now + 20L;
            remember(profile, player.m_20148_(), now, "struggle_lost", "host", 2);
            // Trust is kept within 0 to 100. PREDATORY and RESTLESS temperaments leave trust
            // unchanged on both a loss and a win.
            profile.trust = Mth.m_14045_(profile.trust + (stubborn ? 0 : -1), 0, 100);
            ModNetwork.sendGuiMessageRaw(player, "Your symbiote resisted. Try again, or use Emergency Recovery (L).");
        } else if (s.struggle >= 100) {
            remember(profile, player.m_20148_(), now, "struggle_won", "host", 3);
            profile.trust = Mth.m_14045_(profile.trust + (stubborn ? 0 : 1), 0, 100);
            // A won struggle is a manual end, so it starts the 600-tick force cooldown.
            end(player, false, true);
        }
    }

    /**
     * Replies to free text typed by the host. The text is lowercased and routed by substring, and
     * the first matching branch wins, so a phrase containing both "give me control" and "retreat"
     * is handled as a control request.
     */
    public static void converse(ServerPlayer player, String untrustedText) {
        if (player == null || untrustedText == null) return;
        var profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            sendDialogue(player, "No bonded symbiote is available to speak with you.", "start", false);
            return;
        }
        String text = untrustedText.strip();
        Session session = SESSIONS.get(player.m_20148_());
        boolean active = session != null;
        int bond = BondScale.toPercent(profile.bond);
        // Example: a bond of 70 percent with trust 50 gives 120, which is not cooperative; the
        // same bond with trust 60 gives 130, which is.
        boolean cooperative = bond + profile.trust > 125;
        if (text.isEmpty()) {
            String greeting = cooperative ? "We're listening. What do you want to talk about?"
                    : "Well? What do you want?";
            sendDialogue(player, greeting, "start", active); return;
        }
        // Over-long and slash-prefixed text is rejected before lastTalk is stamped, so it does not
        // count toward the rate limit.
        if (text.length() > 240 || text.startsWith("/")) {
            sendDialogue(player, "Speak to us directly, not through commands.", "unsupported", active);
            return;
        }
        CompoundTag memory = profile.autonomyMemory;
        long now = player.m_284548_().m_46467_();
        long lastTalk = memory.m_128454_("lastTalk");
        // Rejects a message that comes less than 20 ticks after the last accepted one. The now >=
        // lastTalk test keeps a stored value that lies ahead of the current tick from blocking
        // conversation.
        if (memory.m_128441_("lastTalk") && now >= lastTalk && now - lastTalk < 20L) {
            sendDialogue(player, "Give us a moment to think before asking again.", "start", active); return;
        }
        // Stamped before routing, so unsupported requests also start the 20-tick wait.
        memory.m_128356_("lastTalk", now);
        String lower = text.toLowerCase(Locale.ROOT), reply, topic;
        if (matches(lower, "control back", "give back", "let me control", "give me control", "release me", "my body")) {
            topic = "control";
            if (session == null) reply = "You're already in control.";
            else if (session.mode == Mode.VOLUNTARY || (cooperative && player.m_217043_().m_188503_(100) < profile.trust)) {
                reply = "Fine. Take control."; end(player, false, false);
            } else {
                reply = "Not yet. We still have things to do.";
                remember(profile, player.m_20148_(), now, "control_disagreement", "host", 1);
            }
        } else if (matches(lower, "what are you doing", "where are we going", "your plan", "what do you want")) {
            topic = "plan"; reply = session == null ? "I'm watching. I have my own ideas." : disclosedThought(player, profile, session);
        } else if (matches(lower, "stop attacking", "stop fighting", "don't attack", "leave them alone")) {
            topic = "stop";
            if (session == null || !cooperative) reply = "I heard you. I will decide.";
            else {
                // Stops combat for 3600 ticks. During that window think will not pick HUNT or
                // GUARD, perform will not attack, and passiveTargeting returns early, which also
                // blocks forced takeovers. The zero nextThink asks for a fresh decision on the
                // next think check.
                session.target = null; session.objective = Objective.EXPLORE; session.nextThink = 0L;
                session.noAttackUntil = now + 3600L; session.committedUntil = now + 100L;
                if (session.aiGrabTarget != null) { TendrilYank.releaseHeld(player); session.aiGrabTarget = null; }
                reply = "Fine. We will leave them alone for a while.";
            }
        } else if (matches(lower, "go somewhere safe", "we're going to die", "retreat", "get away")) {
            topic = "retreat";
            // Delaying nextThink by 100 ticks keeps think from overriding the requested retreat
            // right away.
            if (session != null) { session.objective = Objective.RETREAT; session.nextThink = now + 100L;
                session.committedUntil = now + 120L; session.target = null; session.lastDecision = "Host requested a safe retreat"; }
            reply = session == null ? "You're the one choosing where we go." : "I will look for somewhere safer.";
        } else if (matches(lower, "let's hunt", "go hunting", "start hunting", "find something to hunt")) {
            topic = "hunt";
            if (session == null) reply = "You're in control. Take us hunting yourself.";
            else if (!cooperative && !player.m_217043_().m_188499_()) reply = "We'll hunt when we choose to.";
            else { session.objective = Objective.HUNT; session.nextThink = now + 80L; session.committedUntil = now + 120L; reply = "Good. We will look for hostile prey."; }
        } else if (matches(lower, "ai debug", "debug autonomy", "diagnostics", "show your decisions", "why are you stuck")) {
            topic = "plan";
            if (session == null) reply = "Autonomous control is not currently active.";
            else { session.diagnostics = !session.diagnostics; reply = "Diagnostics " + (session.diagnostics ? "enabled" : "disabled") + ". " + diagnosticText(player, session); }
        } else if (matches(lower, "gather wood", "collect logs", "harvest logs", "chop trees",
                "mine ores", "gather ore", "craft planks", "make planks", "build platform", "build a platform",
                "open door", "open chest")) {
            topic = "plan";
            if (session == null) reply = "Give me control before assigning a world task.";
            else {
                // The task is found by testing the keyword groups again in order. Any phrase from
                // the outer list that matches none of the earlier groups, which leaves "open
                // chest", becomes OPEN_CHEST.
                AutonomyWorldWork.Task job = matches(lower, "gather wood", "collect logs", "harvest logs", "chop trees")
                        ? AutonomyWorldWork.Task.GATHER_WOOD : matches(lower, "mine ores", "gather ore")
                        ? AutonomyWorldWork.Task.GATHER_ORE : matches(lower, "craft planks", "make planks")
                        ? AutonomyWorldWork.Task.CRAFT_PLANKS : matches(lower, "build platform", "build a platform")
                        ? AutonomyWorldWork.Task.BUILD_PLATFORM : matches(lower, "open door")
                        ? AutonomyWorldWork.Task.OPEN_DOOR : AutonomyWorldWork.Task.OPEN_CHEST;
                AutonomyWorldWork.start(player, profile, job); session.lastDecision = "Host-approved task: " + job;
                // Clearing the target and nextRepath lets perform hand off to the world task on
                // its next call.
                session.target = null; session.nextRepath = 0L;
                reply = "I will attempt " + job.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ') + " with our actual inventory and world permissions.";
            }
        } else if (matches(lower, "cancel task", "stop gathering", "stop building", "stop crafting")) {
            // Works with or without a session and always gives the same reply.
            topic = "stop"; AutonomyWorldWork.clear(player.m_20148_());
            reply = "The current world task is cancelled.";
        } else if (matches(lower, "remember", "last fight", "what happened", "tell me about")) {
            topic = "memory"; reply = recalledMemory(profile, cooperative);
        } else if (matches(lower, "sorry", "thank you", "trust you", "work together")) {
            // Trust rises by 1 only when more than 2400 ticks have passed since lastReconcile. The
            // stamp is refreshed on every reconciling message, so repeating one within the window
            // restarts it without adding trust.
            topic = "trust"; profile.trust = Mth.m_14045_(profile.trust + (now - memory.m_128454_("lastReconcile") > 2400L ? 1 : 0), 0, 100);
            memory.m_128356_("lastReconcile", now); reply = "We'll remember what you said. Show us you mean it.";
        } else { topic = "unsupported"; reply = "I hear you. But I don't understand that request yet."; }
        // Every accepted message is stored with importance 1, using up to 70 lowercased characters
        // as the subject. The reply's active flag is read after the branches run because the
        // control branch may already have ended the session.
        remember(profile, player.m_20148_(), now, "host_conversation", lower.substring(0, Math.min(70, lower.length())), 1);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        sendDialogue(player, reply, topic, SESSIONS.containsKey(player.m_20148_()));
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    private static void sendDialogue(ServerPlayer player, String reply, String topic, boolean active) {
        ModNetwork.sendHostDialogueReply(player, reply, dialogueChoices(topic, active));
    }

    /**
     * Suggested follow-up lines for the client. Without a session only non-control prompts are
     * offered. Topics that are not listed, such as "start" and "unsupported", fall through to the
     * default set.
     */
    private static String[] dialogueChoices(String topic, boolean active) {
        if (!active) return switch (topic) {
            case "memory" -> new String[] { "What do you want?", "Let's work together.", "Tell me about the last fight." };
            case "trust" -> new String[] { "What do you want?", "Tell me about the last fight.", "Thank you for listening." };
            default -> new String[] { "What do you want?", "Tell me about the last fight.", "Let's work together." };
        };
        return switch (topic) {
            case "control" -> new String[] { "Why won't you release me?", "Let's go somewhere safe.", "Let's work together." };
            case "plan" -> new String[] { "Let's go hunting.", "Stop attacking them.", "Give me control back." };
            case "retreat" -> new String[] { "What are you doing?", "Stop attacking them.", "Give me control back." };
            case "stop" -> new String[] { "What are you doing?", "Let's go somewhere safe.", "Give me control back." };
            case "hunt" -> new String[] { "Why do you want to hunt?", "Tell me about the last fight.", "Give me control back." };
            case "memory" -> new String[] { "Why did that happen?", "Let's work together.", "Give me control back." };
            case "trust" -> new String[] { "What are you doing?", "Let's go somewhere safe.", "Give me control back." };
            default -> new String[] { "What are you doing?", "Give me control back.", "Tell me about the last fight." };
        };
    }
    /**
     * Plain substring containment, so a keyword also matches inside a longer word or phrase.
     */
    private static boolean matches(String text, String... parts) {
        for (String part : parts) if (text.contains(part)) return true;
        return false;
    }

    /**
     * Only cooperative hosts get an answer. The last list entry is the one remember appended most
     * recently, so after an earlier conversation it is often that host_conversation entry, shown
     * with its underscores turned into spaces.
     */
    private static String recalledMemory(SymbioteProfile profile, boolean cooperative) {
        if (!cooperative) return "Some memories are ours alone. Earn our trust.";
        var entries = profile.autonomyMemory.m_128437_("memories", 10);
        if (entries.isEmpty()) return "We haven't had any notable experiences to discuss yet.";
        CompoundTag entry = entries.m_128728_(entries.size() - 1);
        return "I remember " + entry.m_128461_("type").replace('_', ' ') + ".";
    }
    private static String disclosedThought(ServerPlayer player, SymbioteProfile profile, Session session) {
        // Openness is the average of bond percent and trust. Example: bond 40 and trust 20 give
        // 30, so the host hears only the current objective. At 60 or more the active world task or
        // the full temperament explanation is disclosed.
        int openness = (BondScale.toPercent(profile.bond) + profile.trust) / 2;
        if (openness < 25) return "We have our reasons. You don't need to know everything.";
        if (openness < 60) return "We are " + session.objective.name().toLowerCase(Locale.ROOT) + ". For now.";
        if (AutonomyWorldWork.active(player.m_20148_())) return "Our current plan is " + AutonomyWorldWork.status(player.m_20148_()) + ". I am using our real inventory and movement.";
        return "I am acting on my " + session.temperament.name().toLowerCase(Locale.ROOT)
                + " instincts. Right now I want to " + session.objective.name().toLowerCase(Locale.ROOT)
                + ". Your trust and our shared experiences affect what I choose.";
    }

    /**
     * Ends any session when the profile is missing or unbonded. Tenth-tick work is spread across
     * players by adding m_19879_ to now, and passiveTargeting runs on those ticks whether or not a
     * session exists.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (profile == null || !profile.stage.isBonded()) {
            if (isActive(player.m_20148_())) end(player, false, false);
            return;
        }
        if (Math.floorMod(now + player.m_19879_(), 10L) == 0L) passiveTargeting(player, level, profile, now);
        Session s = SESSIONS.get(player.m_20148_()); if (s == null) return;
        // Ends the session if eligibility is lost, m_6084_ is false, the player has left the
        // session's dimension, or the profile now belongs to a different symbiote.
        if (!valid(player, profile) || !player.m_6084_() || !s.dimension.equals(player.m_9236_().m_46472_())
                || !s.symbioteId.equals(profile.symbioteId)) { end(player, false, false); return; }
        // A voluntary session lasts only while the grant stays set, so clearing the grant
        // elsewhere ends it here on the next tick.
        if (s.mode == Mode.VOLUNTARY && !ControlGrantState.isGranted(player)) { end(player, false, false); return; }
        if (Math.floorMod(now + player.m_19879_(), 10L) == 0L) {
            if (now >= s.nextThink) think(player, level, profile, s, now);
            // think can end a FORCED_COMBAT or RETAINED session, so perform must not run
            // afterwards.
            if (!isActive(player.m_20148_())) return;
            perform(player, level, profile, s, now);
            String label = s.temperament.name() + " / "
                    + (AutonomyWorldWork.active(player.m_20148_()) ? AutonomyWorldWork.status(player.m_20148_()) : s.objective.name())
                    + (s.diagnostics ? " | " + WalkSeizure.status(player.m_20148_()) : "");
            // The label is cut to 70 characters before it is sent.
            ModNetwork.sendAutonomyState(player, true, s.mode != Mode.VOLUNTARY,
                    s.struggle, label.substring(0, Math.min(70, label.length())));
            if (s.diagnostics && Math.floorMod(now + player.m_19879_(), 200L) == 0L) ModNetwork.sendGuiMessageRaw(player, "AI diagnostic: " + diagnosticText(player, s));
        }
        // Runs every tick, not only on tenth ticks: once no pulse has come for more than 16 ticks,
        // struggle drains by 1 per tick toward 0.
        if (s.lastStrugglePulse < now - 16L && s.struggle > 0) s.struggle = Math.max(0, s.struggle - 1);
    }

    private static void think(ServerPlayer p, ServerLevel level, SymbioteProfile profile, Session s, long now) {
        // Rescheduled first, so think runs at most every 30 ticks unless another branch resets
        // nextThink. It decides nothing while a world task is active, because perform gives the
        // task priority too.
        s.nextThink = now + 30L;
        if (AutonomyWorldWork.active(p.m_20148_())) return;
        if (s.nextExploreMemory == 0L) s.nextExploreMemory = now + 1200L;
        // The first call only sets the deadline. After that, an exploration entry is written every
        // 1200 ticks, and those entries later raise explorationMemories.
        if (now >= s.nextExploreMemory) { s.nextExploreMemory = now + 1200L; remember(profile, p.m_20148_(), now, "exploration", p.m_284548_().m_46472_().m_135782_().toString(), 1); }
        // PREDATORY temperaments watch for threats within 24.0 and others within 16.0. Only
        // CURIOUS, CALCULATING and RESTLESS look for interesting mobs, within 13.0.
        LivingEntity threat = nearestThreat(p, level, profile,
                s.temperament == AutonomyPersonalityPolicy.Temperament.PREDATORY ? 24.0 : 16.0);
        LivingEntity interesting = (s.temperament == AutonomyPersonalityPolicy.Temperament.CURIOUS
                || s.temperament == AutonomyPersonalityPolicy.Temperament.CALCULATING
                || s.temperament == AutonomyPersonalityPolicy.Temperament.RESTLESS)
                ? nearestInteresting(p, level, s, 13.0, now) : null;
        // Health as a percent clamped to 0 to 100; for example 7 of 20 gives 35. The Math.max
        // guard keeps a zero maximum from dividing by zero.
        int health = Mth.m_14045_(Math.round(100.0F * p.m_21223_() / Math.max(1.0F, p.m_21233_())), 0, 100);
        int bond = BondScale.toPercent(profile.bond), respect = LivingSymbioteMind.respect(p);
        int hunts = LivingSymbioteMind.habitCount(p, "PassiveKills");
        int explorationMemories = memoryCount(profile, "exploration");
        boolean physicalDanger = AutonomyPlanningPolicy.emergencyRetreat(
                p.m_6060_(), p.m_20077_(), p.m_20146_(), health, threat != null);
        // Hazard sites and hazard_escaped entries are written at most once every 160 ticks while
        // danger lasts.
        if (physicalDanger && now - s.lastDangerTick > 160L) {
            s.lastDangerTick = now; rememberHazard(profile, p, now, "environment");
            remember(profile, p.m_20148_(), now, "hazard_escaped", p.m_20183_().m_123344_(), 2);
        }
        AutonomyPersonalityPolicy.Choice selected = AutonomyPersonalityPolicy.choose(s.temperament,
                LivingSymbioteMind.currentMood(p).name(), threat != null, interesting != null,
                health, profile.trust, respect, bond, profile.stress, hunts, explorationMemories);
        // Physical danger always forces RETREAT. A pacifist window downgrades HUNT or GUARD to
        // EXPLORE.
        Objective next = physicalDanger ? Objective.RETREAT : Objective.valueOf(selected.name());
        if (AutonomyPlanningPolicy.pacifistWindow(now, s.noAttackUntil, physicalDanger)
                && (next == Objective.HUNT || next == Objective.GUARD)) next = Objective.EXPLORE;
        // With a threat in view, EXPLORE and INVESTIGATE also count as immediate danger, so
        // holdCurrentObjective is told those objectives are unsafe to keep.
        boolean immediateDanger = physicalDanger
                || health <= 25 || (threat != null && (s.objective == Objective.EXPLORE
                || s.objective == Objective.INVESTIGATE));
        if (AutonomyPlanningPolicy.holdCurrentObjective(immediateDanger, now,
                s.committedUntil, s.objective == Objective.RETREAT)) next = s.objective;
        // INVESTIGATE needs a subject; without one it becomes EXPLORE.
        if (next == Objective.INVESTIGATE && interesting == null) next = Objective.EXPLORE;
        if (next != s.objective) {
            s.objective = next;
            // A new RETREAT is committed for 80 ticks and any other objective for 300. The
            // announcement is throttled to once per 100 ticks, and the running walk is aborted
            // with an immediate repath so movement follows the new goal.
            s.committedUntil = now + (next == Objective.RETREAT ? 80L : 300L);
            s.lastDecision = physicalDanger ? "Environmental hazard"
                    : "Personality and local observations";
            s.plannedDestination = null;
            if (now - s.lastObjectiveMessage >= 100L || s.lastObjectiveMessage == 0L) {
                s.lastObjectiveMessage = now; ModNetwork.sendGuiMessageRaw(p, personalityIntent(s.temperament, next));
            }
            if (WalkSeizure.isActive(p.m_20148_())) WalkSeizure.abort(p, level, profile, "personality_objective_changed");
            s.nextRepath = 0L;
        }
        // INVESTIGATE targets the interesting mob. Other non-combat objectives, no threat in view,
        // or an active no-attack window clear the target. For HUNT and GUARD the current target is
        // kept while it is alive, permissible and within 24, and is otherwise replaced by the
        // nearest threat.
        if (s.objective == Objective.INVESTIGATE && interesting != null) s.target = interesting.m_20148_();
        else if (s.objective != Objective.HUNT && s.objective != Objective.GUARD || threat == null
                || now < s.noAttackUntil) s.target = null;
        else {
            LivingEntity current = findTarget(level, s.target);
            if (current == null || !current.m_6084_() || !permissibleTarget(p, profile, current)
                    || p.m_20280_(current) > 24.0 * 24.0) s.target = threat.m_20148_();
        }
        // Once no threat is seen, a forced session releases if the willingness roll passes and
        // health is at least 40. Otherwise it turns into RETAINED and records that. Example:
        // willingness 30 at health 50 gives a 30 percent release chance.
        if (s.mode == Mode.FORCED_COMBAT && threat == null) {
            int willingness = AutonomyPersonalityPolicy.returnWillingness(s.temperament,
                    LivingSymbioteMind.currentMood(p).name(), profile.trust, respect, bond, profile.stress);
            if (p.m_217043_().m_188503_(100) < willingness && health >= 40) end(p, false, false);
            else {
                s.mode = Mode.RETAINED;
                s.nextReturnCheck = now + 120L;
                remember(profile, p.m_20148_(), now, "retained_control", s.temperament.name().toLowerCase(Locale.ROOT), 2);
                ModNetwork.sendGuiMessageRaw(p, "Your symbiote has decided to retain control. Hold K to struggle or press L for immediate recovery.");
            }
        } else if (s.mode == Mode.RETAINED && threat == null && now >= s.nextReturnCheck) {
            s.nextReturnCheck = now + 120L;
            int willingness = AutonomyPersonalityPolicy.returnWillingness(s.temperament,
                    LivingSymbioteMind.currentMood(p).name(), profile.trust, respect, bond, profile.stress);
            if (p.m_217043_().m_188503_(100) < willingness / 5) end(p, false, false);
        }
    }
    private static String diagnosticText(ServerPlayer p, Session s) {
        return "Goal=" + s.objective + ", target=" + (s.target == null ? "none" : s.target)
                + ", movement=" + WalkSeizure.status(p.m_20148_()) + ", task="
                + AutonomyWorldWork.status(p.m_20148_()) + ", reason=" + s.lastDecision + ".";
    }
    private static String personalityIntent(AutonomyPersonalityPolicy.Temperament personality, Objective next) {
        return switch (next) {
            case GUARD -> "Your " + personality.name().toLowerCase(Locale.ROOT) + " symbiote is guarding you, not wandering away.";
            case HUNT -> "Your " + personality.name().toLowerCase(Locale.ROOT) + " symbiote is tracking a hostile threat.";
            case INVESTIGATE -> "Your " + personality.name().toLowerCase(Locale.ROOT) + " symbiote wants to study nearby life.";
            case RETREAT -> "Your symbiote has prioritised surviving this fight.";
            case EXPLORE -> "Your " + personality.name().toLowerCase(Locale.ROOT) + " symbiote is scouting nearby terrain.";
        };
    }

    /**
     * Counts memories whose type matches exactly. The count is bounded by MEMORY_LIMIT.
     */
    private static int memoryCount(SymbioteProfile profile, String eventType) {
        var memories = profile.autonomyMemory.m_128437_("memories", 10);
        int count = 0;
        for (int i = 0; i < memories.size(); i++) if (eventType.equals(memories.m_128728_(i).m_128461_("type"))) count++;
        return count;
    }

    @Nullable private static LivingEntity nearestInteresting(ServerPlayer p, ServerLevel level,
            Session session, double range, long now) {
        // Candidates are living Mobs that are neither Enemy nor TamableAnimal, lie within range
        // and pass m_142582_. The mob investigated last is skipped until its deadline passes. The
        // nearest candidate wins.
        var found = level.m_6443_(Mob.class, p.m_20191_().m_82400_(range), e ->
                e.m_6084_() && !(e instanceof Enemy) && !(e instanceof TamableAnimal)
                        && p.m_142582_(e) && p.m_20280_(e) < range * range
                        && (session.lastInvestigated == null || !session.lastInvestigated.equals(e.m_20148_())
                        || now >= session.investigationFinishedUntil));
        found.sort(Comparator.comparingDouble(p::m_20280_)); return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Acts in a fixed priority: timed grab release, the m_36096_ check, world task, retreat, item
     * pickup, investigation, hunt or guard, and finally roaming. Each branch that returns stops
     * the later ones.
     */
    private static void perform(ServerPlayer p, ServerLevel level, SymbioteProfile profile, Session s, long now) {
        // A grab started by the predatory tactic is thrown once its 50-tick hold expires, even if
        // the target is no longer chased.
        if (s.aiGrabTarget != null && now >= s.aiGrabReleaseAt) {
            if (TendrilYank.isActive(p)) TendrilYank.throwHeld(p);
            s.aiGrabTarget = null;
        }
        // When these two fields differ, the walk is aborted as inventory_open and nothing else
        // happens this call.
        if (p.f_36096_ != p.f_36095_) { if (WalkSeizure.isActive(p.m_20148_())) WalkSeizure.abort(p, level, profile, "inventory_open"); return; }
        if (AutonomyWorldWork.active(p.m_20148_())) {
            String result = AutonomyWorldWork.tick(p, level, profile, now);
            // A non-blank result is remembered, shown to the host and pushes think back 30 ticks.
            if (!result.isBlank()) {
                remember(profile, p.m_20148_(), now, "world_task", result, 2);
                s.lastDecision = result;
                ModNetwork.sendGuiMessageRaw(p, result);
                s.nextThink = now + 30L;
            }
            return;
        }
        if (s.objective == Objective.RETREAT) {
            if (s.aiGrabTarget != null) { TendrilYank.releaseHeld(p); s.aiGrabTarget = null; }
            // The retreat point is recomputed every 50 ticks, or sooner when the walk has stopped,
            // from the nearest threat within 14.0.
            if (now >= s.nextRepath || !WalkSeizure.isActive(p.m_20148_())) {
                LivingEntity enemy = nearestThreat(p, level, profile, 14.0);
                BlockPos destination = safeRetreatDestination(p, level, enemy);
                if (destination != null) WalkSeizure.start(p, level, profile, destination, true);
                s.nextRepath = now + 50L;
            }
            return;
        }
        // Only CURIOUS and CALCULATING symbiotes without a target scan for drops, once every 100
        // ticks, and walk to the nearest non-empty drop further than 3.0 away. The branch does not
        // return, so a later branch in the same call may start another walk.
        if ((s.temperament == AutonomyPersonalityPolicy.Temperament.CURIOUS
                || s.temperament == AutonomyPersonalityPolicy.Temperament.CALCULATING)
                && s.target == null && now >= s.nextPickupScan && p.m_150109_().m_36062_() >= 0) {
            s.nextPickupScan = now + 100L;
            var drops = level.m_6443_(ItemEntity.class, p.m_20191_().m_82400_(8.0),
                    d -> d.m_6084_() && !d.m_32055_().m_41619_());
            drops.sort(Comparator.comparingDouble(p::m_20280_));
            if (!drops.isEmpty() && p.m_20280_(drops.get(0)) > 3.0) {
                WalkSeizure.start(p, level, profile, drops.get(0).m_20183_(), true);
            }
        }
        if (s.objective == Objective.INVESTIGATE && s.target != null) {
            LivingEntity subject = findTarget(level, s.target);
            // The subject is dropped, and think asked to run again, if it is gone, dead, an Enemy,
            // a player, fails m_142582_, or lies beyond 16.
            if (subject == null || !subject.m_6084_() || subject instanceof Enemy
                    || subject instanceof ServerPlayer || !p.m_142582_(subject)
                    || p.m_20280_(subject) > 16.0 * 16.0) {
                s.target = null; s.nextThink = 0L;
            } else {
                faceTargetSmoothly(p, subject.m_146892_());
                // Above 13.0 the walk is renewed every 24 ticks. Within it the walk stops and
                // observationTicks counts up; nine perform calls, about 90 ticks at the tenth-tick
                // cadence, finish the study and put that mob on a 1200-tick investigation
                // cooldown.
                if (p.m_20280_(subject) > 13.0 && now >= s.nextRepath) {
                    s.nextRepath = now + 24L;
                    WalkSeizure.start(p, level, profile, subject.m_20183_(), true);
                } else if (p.m_20280_(subject) <= 13.0) {
                    if (WalkSeizure.isActive(p.m_20148_())) WalkSeizure.abort(p, level, profile, "subject_reached");
                    if (++s.observationTicks >= 9) {
                        remember(profile, p.m_20148_(), now, "investigated_life", subject.m_6095_().toString(), 1);
                        s.lastInvestigated = subject.m_20148_();
                        s.investigationFinishedUntil = now + 1200L;
                        s.target = null; s.nextThink = 0L; s.observationTicks = 0;
                    }
                }
                return;
            }
        }
        if ((s.objective == Objective.HUNT || s.objective == Objective.GUARD)
                && s.target != null && now >= s.noAttackUntil) {
            LivingEntity e = findTarget(level, s.target);
            // GUARD chases only within 12 and HUNT within 24. A target lost because it died is
            // recorded as a combat_encounter before think is asked to choose again.
            double pursuitRange = s.objective == Objective.GUARD ? 12.0 : 24.0;
            if (e == null || !e.m_6084_() || !permissibleTarget(p, profile, e)
                    || p.m_20280_(e) > pursuitRange * pursuitRange) {
                if (e != null && !e.m_6084_())
                    remember(profile, p.m_20148_(), now, "combat_encounter", e.m_6095_().toString(), 2);
                s.target = null; s.nextThink = 0L;
            } else {
                if (p.m_142582_(e)) faceTargetSmoothly(p, e.m_146892_());
                // The predatory grab is tried at most once every 240 ticks and only between 16.0
                // and 100.0. aiGrabTarget is set only when TendrilYank actually became active, so
                // a failed activation still uses up the 240-tick wait.
                if (s.temperament == AutonomyPersonalityPolicy.Temperament.PREDATORY && now >= s.nextGrab
                        && s.aiGrabTarget == null && !TendrilYank.isActive(p) && p.m_142582_(e)
                        && p.m_20280_(e) >= 16.0 && p.m_20280_(e) <= 100.0) {
                    s.nextGrab = now + 240L;
                    TendrilYank.activatePreferred(p, e);
                    if (TendrilYank.isActive(p)) {
                        s.aiGrabTarget = e.m_20148_(); s.aiGrabReleaseAt = now + 50L;
                        s.lastDecision = "Predatory capture/throw tactic";
                    }
                }
                // Beyond 10.0 the walk to the target is renewed every 18 ticks. Within it, and
                // passing m_142582_, the walk stops and a strike follows every 12 ticks for
                // PREDATORY and every 22 for others.
                if (p.m_20280_(e) > 10.0 && now >= s.nextRepath) {
                    s.nextRepath = now + 18L;
                    WalkSeizure.start(p, level, profile, e.m_20183_(), true);
                } else if (p.m_20280_(e) <= 10.0 && now >= s.nextStrike && p.m_142582_(e)) {
                    if (WalkSeizure.isActive(p.m_20148_())) WalkSeizure.abort(p, level, profile, "combat_range");
                    s.nextStrike = now + (s.temperament == AutonomyPersonalityPolicy.Temperament.PREDATORY ? 12L : 22L);
                    // Fall back to a plain melee hit when no tendril strike was made
                    if (TendrilMantle.passiveStrike(p, level, e, 1, 2) == null && p.m_20280_(e) <= 3.2 * 3.2) p.m_5706_(e);
                }
                return;
            }
        }
        // Roaming starts only when no walk is running. A new spot is drawn when none is planned or
        // the host has reached it, and up to five more draws try to avoid remembered hazard sites.
        // GUARD repaths every 100 ticks and other objectives every 50.
        if (now >= s.nextRepath && !WalkSeizure.isActive(p.m_20148_())) {
            int range = AutonomyPersonalityPolicy.roamRange(s.temperament,
                    AutonomyPersonalityPolicy.Choice.valueOf(s.objective.name()));
            BlockPos next = s.plannedDestination;
            if (next == null || p.m_20182_().m_82557_(Vec3.m_82539_(next)) < 4.0)
                next = WalkSeizure.findOpenSkySpot(p, level, range);
            if (next != null && knownHazardNear(profile, level, next)) {
                for (int attempt = 0; attempt < 5 && next != null && knownHazardNear(profile, level, next); attempt++)
                    next = WalkSeizure.findOpenSkySpot(p, level, range);
            }
            if (next != null && level.m_46805_(next) && !knownHazardNear(profile, level, next)) {
                s.plannedDestination = next; WalkSeizure.start(p, level, profile, next, true);
            }
            s.nextRepath = now + (s.objective == Objective.GUARD ? 100L : 50L);
            if (s.objective == Objective.RETREAT) s.nextThink = 0L;
        }
    }

    /**
     * Aims at a point on the far side from the enemy, with the vertical part of the offset removed
     * and the direction scaled by 10.0. If host and enemy nearly coincide, or the candidate fails
     * m_46805_, it falls back to an open-sky spot within 12.
     */
    private static BlockPos safeRetreatDestination(ServerPlayer p, ServerLevel level, LivingEntity enemy) {
        if (enemy != null) {
            Vec3 away = p.m_20182_().m_82546_(enemy.m_20182_());
            if (away.m_165925_() > 0.1D) {
                Vec3 direction = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_().m_82490_(10.0D);
                BlockPos candidate = BlockPos.m_274446_(p.m_20182_().m_82549_(direction));
                if (level.m_46805_(candidate)) return candidate;
            }
        }
        return WalkSeizure.findOpenSkySpot(p, level, 12);
    }

    /**
     * The yaw change per call is held to ±16 degrees and the pitch change to ±12, so turning takes
     * several perform calls. Example: a target 50 degrees off in yaw is reached after changes of
     * 16, 16, 16 and 2.
     */
    private static void faceTargetSmoothly(ServerPlayer p, Vec3 target) {
        Vec3 delta = target.m_82546_(p.m_146892_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Math.atan2(delta.f_82481_, delta.f_82479_) * 180.0D / Math.PI) - 90.0F;
        float pitch = (float) (-Math.atan2(delta.f_82480_, horizontal) * 180.0D / Math.PI);
        p.m_146922_(p.m_146908_() + Mth.m_14036_(Mth.m_14177_(yaw - p.m_146908_()), -16.0F, 16.0F));
        p.m_146926_(p.m_146909_() + Mth.m_14036_(pitch - p.m_146909_(), -12.0F, 12.0F));
        // The other two angle setters receive the same yaw, so those angles follow the body turn.
        p.m_5616_(p.m_146908_());
        p.m_5618_(p.m_146908_());
    }

    /**
     * Runs on every tenth tick even without a session. Without a session it makes a passive strike
     * at the nearest threat within 12.0 that passes m_142582_. It then rolls a forced takeover
     * only when there is no session, no cooldown and an allowed variant; a chance of 25 out of
     * 1000 means 2.5 percent per roll.
     */
    private static void passiveTargeting(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (!valid(player, profile) || profile.fullHiding || player.m_5833_()) return;
        Session session = SESSIONS.get(player.m_20148_());
        // During a no-attack window both the passive strike and the takeover roll are skipped.
        if (session != null && now < session.noAttackUntil) return;
        LivingEntity target = nearestThreat(player, level, profile, 12.0);
        if (target == null || !player.m_142582_(target)) return;
        if (!isActive(player.m_20148_())) TendrilMantle.passiveStrike(player, level, target, 1, 2);
        if (isActive(player.m_20148_()) || now < FORCE_COOLDOWNS.getOrDefault(player.m_20148_(), 0L)) return;
        if (!genericCombatSeizureAllowed(player)) return;
        var style = AutonomyPersonalityPolicy.temperament(profile.variantId,
                SymbioteVariant.forPlayer(player).mobPhenotype().name());
        int health = Mth.m_14045_(Math.round(100.0F * player.m_21223_()
                / Math.max(1.0F, player.m_21233_())), 0, 100);
        int chance = AutonomyPersonalityPolicy.combatTakeoverChance(style,
                LivingSymbioteMind.currentMood(player).name(), health, profile.trust,
                LivingSymbioteMind.respect(player), BondScale.toPercent(profile.bond), profile.stress);
        if (chance > 0 && player.m_217043_().m_188503_(1000) < chance) start(player, profile, Mode.FORCED_COMBAT);
    }

    /**
     * The listed variants are never taken over by the combat rolls in passiveTargeting and onHurt.
     * Voluntary and instinctive starts do not consult this list.
     */
    private static boolean genericCombatSeizureAllowed(ServerPlayer p) {
        return switch (SymbioteVariant.forPlayer(p)) {
            case AGENT, VESPERA, ROSE, THALASEL, MIRRA, MAUL, VIRELLE, HYPERION,
                    BIOHAZARD, NOCTYRA, NYCTUS, DESICORIAN, VHARAXIS, FAESARAL -> false;
            default -> true;
        };
    }
    @Nullable private static LivingEntity nearestThreat(ServerPlayer p, ServerLevel level, SymbioteProfile profile, double range) {
        AABB area = p.m_20191_().m_82400_(range);
        // Candidates must be permissible targets, lie within range and pass m_142582_; the nearest
        // one is returned.
        var list = level.m_6443_(LivingEntity.class, area, e -> permissibleTarget(p, profile, e) && p.m_20280_(e) <= range * range && p.m_142582_(e));
        list.sort(Comparator.comparingDouble(p::m_20280_)); return list.isEmpty() ? null : list.get(0);
    }
    /**
     * Self, dead entities and tamable animals are never targets. Another player qualifies only
     * when both server and player checks pass and the player either has an affinity of -20 or less
     * (an unknown player counts as 0) or shares an m_21188_ link with the host in either
     * direction. Any other entity qualifies if it is an Enemy or shares such a link.
     */
    private static boolean permissibleTarget(ServerPlayer player, SymbioteProfile profile, LivingEntity target) {
        if (target == player || !target.m_6084_()) return false;
        if (target instanceof TamableAnimal) return false;
        if (target instanceof ServerPlayer other) {
            return player.f_8924_.m_129799_() && player.m_7099_(other)
                    && (profile.companionFriendAffinity.getOrDefault(other.m_20148_(), 0) <= -20
                    || player.m_21188_() == other || other.m_21188_() == player);
        }
        return target instanceof Enemy || player.m_21188_() == target || target.m_21188_() == player;
    }
    /**
     * Looks the id up only in the given level, so a target in another dimension, or one that is
     * not a LivingEntity, yields null.
     */
    @Nullable private static LivingEntity findTarget(ServerLevel level, UUID id) {
        if (id == null) return null; Entity entity = level.m_8791_(id); return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Keeps at most 24 sites by dropping the oldest before adding. Each site stores block
     * coordinates, dimension key, tick and reason for knownHazardNear.
     */
    private static void rememberHazard(SymbioteProfile profile, ServerPlayer p, long now, String reason) {
        if (profile == null || profile.symbioteId == null) return;
        var sites = profile.autonomyMemory.m_128437_("dangerSites", 10);
        if (sites.size() >= 24) sites.remove(0);
        CompoundTag site = new CompoundTag();
        BlockPos pos = p.m_20183_();
        site.m_128405_("x", pos.m_123341_()); site.m_128405_("y", pos.m_123342_()); site.m_128405_("z", pos.m_123343_());
        site.m_128359_("dimension", p.m_9236_().m_46472_().m_135782_().toString());
        site.m_128356_("tick", now); site.m_128359_("reason", reason); sites.add(site);
        profile.autonomyMemory.m_128365_("dangerSites", sites);
    }

    /**
     * Sites from other dimensions are ignored. A candidate counts as hazardous when its m_123331_
     * distance to any stored site is below 36.0.
     */
    private static boolean knownHazardNear(SymbioteProfile profile, ServerLevel level, BlockPos candidate) {
        if (profile == null) return false;
        var sites = profile.autonomyMemory.m_128437_("dangerSites", 10);
        String dimension = level.m_46472_().m_135782_().toString();
        for (int i = sites.size() - 1; i >= 0; i--) {
            CompoundTag site = sites.m_128728_(i); if (!dimension.equals(site.m_128461_("dimension"))) continue;
            BlockPos danger = new BlockPos(site.m_128451_("x"), site.m_128451_("y"), site.m_128451_("z"));
            if (candidate.m_123331_(danger) < 36.0D) return true;
        }
        return false;
    }

    /**
     * Records bond, trust and compatibility under the departing host's UUID string. It also stamps
     * ownerSymbiote so restoreForNewHost can reject memory that belongs to a different symbiote.
     */
    public static void snapshotDepartingHost(ServerPlayer previousHost, SymbioteProfile profile) {
        if (previousHost == null || profile == null || profile.symbioteId == null) return;
        CompoundTag mem = profile.autonomyMemory;
        CompoundTag relationships = mem.m_128469_("hostRelationships");
        CompoundTag relationship = relationships.m_128469_(previousHost.m_20148_().toString());
        relationship.m_128405_("bond", profile.bond);
        relationship.m_128405_("trust", profile.trust);
        relationship.m_128405_("compatibility", profile.compatibility);
        relationship.m_128356_("lastInteraction", previousHost.m_284548_().m_46467_());
        relationships.m_128365_(previousHost.m_20148_().toString(), relationship);
        mem.m_128365_("hostRelationships", relationships);
        mem.m_128362_("ownerSymbiote", profile.symbioteId);
    }

    /**
     * Restores memory only when the prior profile holds the same symbioteId, an autonomyMemoryV780
     * compound and, if present, a matching ownerSymbiote. Any mismatch leaves the profile
     * unchanged.
     */
    public static void restoreForNewHost(ServerPlayer nextHost, SymbioteProfile profile, CompoundTag priorProfile) {
        if (nextHost == null || profile == null || profile.symbioteId == null || priorProfile == null) return;
        if (!priorProfile.m_128403_("symbioteId") || !priorProfile.m_128342_("symbioteId").equals(profile.symbioteId)) return;
        if (!priorProfile.m_128425_("autonomyMemoryV780", 10)) return;
        CompoundTag previous = priorProfile.m_128469_("autonomyMemoryV780");
        if (previous.m_128403_("ownerSymbiote") && !previous.m_128342_("ownerSymbiote").equals(profile.symbioteId)) return;
        profile.autonomyMemory = previous.m_6426_();
        CompoundTag relationship = profile.autonomyMemory.m_128469_("hostRelationships")
                .m_128469_(nextHost.m_20148_().toString());
        // When the new host already has a stored relationship, a symbiote returning to that host
        // resumes its bond, clamped to 25–600, and its trust, clamped to 0–100, and the stage is
        // refreshed. A first-time host keeps the profile's current values.
        if (relationship.m_128425_("bond", 3)) {
            profile.bond = Mth.m_14045_(relationship.m_128451_("bond"), 25, 600);
            profile.trust = Mth.m_14045_(relationship.m_128451_("trust"), 0, 100);
            profile.refreshStage();
        }
    }

    /**
     * Does nothing when the profile has no symbioteId. At the limit it evicts the earliest entry
     * with importance 1 or less, or the oldest entry when none qualify, so important events last
     * longer. Example: in a full list whose first routine entry is at index 5, index 5 is removed.
     */
    private static void remember(SymbioteProfile profile, UUID host, long tick, String type, String subject, int importance) {
        if (profile == null || profile.symbioteId == null) return;
        CompoundTag mem = profile.autonomyMemory;
        var list = mem.m_128437_("memories", 10);
        if (list.size() >= MEMORY_LIMIT) {
            int oldestRoutine = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.m_128728_(i).m_128451_("importance") <= 1) { oldestRoutine = i; break; }
            }
            list.remove(oldestRoutine >= 0 ? oldestRoutine : 0);
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("tick", tick); entry.m_128359_("type", type); entry.m_128359_("subject", subject);
        entry.m_128362_("host", host); entry.m_128405_("importance", importance); list.add(entry);
        mem.m_128365_("memories", list); mem.m_128362_("ownerSymbiote", profile.symbioteId);
        // Every memory write also refreshes this host's relationship snapshot with the current
        // bond, trust and tick.
        CompoundTag relationships = mem.m_128469_("hostRelationships");
        CompoundTag relationship = relationships.m_128469_(host.toString());
        relationship.m_128405_("bond", profile.bond); relationship.m_128405_("trust", profile.trust);
        relationship.m_128356_("lastInteraction", tick); relationships.m_128365_(host.toString(), relationship);
        mem.m_128365_("hostRelationships", relationships);
    }

    /**
     * Ends without a cooldown; tick also ends the session on a dimension mismatch.
     */
    @SubscribeEvent public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p, false, false);
    }
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        // A host's death ends the session. A kill by a host who has a session is recorded as
        // combat_victory.
        if (event.getEntity() instanceof ServerPlayer p) { end(p, false, false); return; }
        if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
            Session s = SESSIONS.get(killer.m_20148_()); if (s == null) return;
            var profile = SymbioteTracker.get(killer.m_284548_()).peek(killer.m_20148_());
            remember(profile, killer.m_20148_(), killer.m_284548_().m_46467_(), "combat_victory", event.getEntity().m_6095_().toString(), 2);
        }
    }
    @SubscribeEvent public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        var profile = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
        if (!valid(p, profile) || !permissibleTarget(p, profile, attacker)) return;
        Session session = SESSIONS.get(p.m_20148_());
        // Only hosts with a session record attacks, at most once per 100 ticks, both as a
        // host_attacked memory and as a hazard site.
        if (session != null && p.m_284548_().m_46467_() - session.lastAttackMemoryTick > 100L) {
            session.lastAttackMemoryTick = p.m_284548_().m_46467_();
            session.lastDecision = "Attacked by " + attacker.m_6095_();
            remember(profile, p.m_20148_(), p.m_284548_().m_46467_(), "host_attacked", attacker.m_6095_().toString(), 2);
            rememberHazard(profile, p, p.m_284548_().m_46467_(), "attacked");
        }
        // A forced takeover is rolled only with no session, for an allowed variant and at or below
        // 35 percent of maximum health. The chance uses a fixed health of 30 and is capped at 60
        // percent, so a computed 80 gives 60. start still enforces the cooldown.
        if (isActive(p.m_20148_()) || !genericCombatSeizureAllowed(p) || p.m_21223_() > p.m_21233_() * 0.35F) return;
        var style = AutonomyPersonalityPolicy.temperament(profile.variantId,
                SymbioteVariant.forPlayer(p).mobPhenotype().name());
        int chance = AutonomyPersonalityPolicy.combatTakeoverChance(style,
                LivingSymbioteMind.currentMood(p).name(), 30, profile.trust,
                LivingSymbioteMind.respect(p), BondScale.toPercent(profile.bond), profile.stress);
        if (p.m_217043_().m_188503_(100) < Math.min(60, chance)) start(p, profile, Mode.FORCED_COMBAT);
    }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // The cooldown is dropped on logout, so it does not carry over to the next login.
            end(p, false, false); SESSIONS.remove(p.m_20148_());
            AutonomyWorldWork.clear(p.m_20148_());
            FORCE_COOLDOWNS.remove(p.m_20148_());
        }
    }
}
