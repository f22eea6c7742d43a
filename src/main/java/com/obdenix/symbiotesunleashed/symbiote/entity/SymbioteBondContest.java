/*
 * Runs the server-side key contests that decide whether a bonded player's symbiote is swapped out
 * or torn free. A contest is opened by a second right-click on a wild mass, by a Negative mass
 * seizing a player, or by a Negative-bonded player purifying another. It is stored per player in a
 * static map, advanced once per player tick and once per key press, and replaced by a new
 * immutable record at every step. A won bond switch moves into a timed consumption stage in a
 * second map, during which the new bond pulls in and eats the expelled mass. Ending a contest
 * always removes the map entry and stops the client prompt, then either restores the old state or
 * rebuilds the player's profile.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-click a wild symbiote while already bonded.  The old bond blocks it;
 * a second right-click on the same newcomer starts this key contest.
 *
 * <p>If the player completes the key sequence, this class performs the swap:
 * the old symbiote is ejected as a wild mass, and the new symbiote replaces the
 * stage/variant/growth/bond data.  Unless the new symbiote refuses, it then
 * consumes the expelled mass.  The same contest also drives Negative
 * exorcisms and player-vs-player purifications.</p>
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class SymbioteBondContest {
    /**
     * Length of the passive interception phase before an override starts: 7 * 20 = 140 player
     * ticks, after which the resident symbiote wins automatically.
     */
    private static final int INTERCEPT_LIMIT = 7 * 20;
    /**
     * Ticks allowed for each single key; it is reset to this value after every correct or wrong
     * press and counted down in tickContest.
     */
    private static final int KEY_TIMEOUT = 40;
    /**
     * Number of keys the player must hit in order to win any contest mode.
     */
    private static final int SEQUENCE_LENGTH = 10;
    /**
     * The third wrong key ends the contest at once; the first two only cost a counter and restart
     * the countdown.
     */
    private static final int MAX_MISTAKES = 3;
    /**
     * Length of the consumption stage after a won switch, 4 * 20 = 80 ticks; the pull strength and
     * consumption meter scale linearly across it.
     */
    private static final int SUCCESS_CONSUME_TICKS = 4 * 20;
    /**
     * Mode tags stored in Contest.mode; they choose which win, loss and timeout branch runs and
     * which prompt label the client sees.
     */
    private static final int MODE_BOND_SWITCH = 0;
    private static final int MODE_NEGATIVE_EXORCISM = 1;
    private static final int MODE_NEGATIVE_PURIFICATION = 2;
    /**
     * Persistent-data key holding the game time until which a player cannot be grabbed again by a
     * Negative; it is written on every successful resistance.
     */
    private static final String NEGATIVE_RESIST_UNTIL = "symbiotesunleashed_negative_resist_until";
    /**
     * Alphabet for the random sequences; the index is drawn uniformly from 0 to 3 by the player's
     * random source.
     */
    private static final char[] KEYS = {'W', 'A', 'S', 'D'};

    /**
     * Active contests keyed by the UUID of the player being contested, which for purification is
     * the target, not the purifier. Entries live only in memory and are cleared on finish or
     * logout.
     */
    private static final Map<UUID, Contest> CONTESTS = new HashMap<>();
    /**
     * Post-switch consumption states keyed by the player's UUID; an entry exists only between
     * succeed and the end of tickSuccess.
     */
    private static final Map<UUID, SuccessConsume> SUCCESS = new HashMap<>();

    private SymbioteBondContest() {
    }

    /**
     * True while the player has either a running contest or a pending consumption; the
     * purification and exorcism starters use it to refuse overlapping grabs.
     */
    public static boolean isBusy(ServerPlayer player) {
        return player != null
                && (CONTESTS.containsKey(player.m_20148_()) || SUCCESS.containsKey(player.m_20148_()));
    }

    /**
     * Entry point for right-clicking a wild mass. An unbonded player simply begins bonding; a
     * bonded one first gets a blocked interception contest, and a repeat click on the same mass
     * turns it into the key override.
     */
    public static void interact(ServerPlayer player, SymbioteMassEntity incoming) {
        if (player == null || incoming == null || !incoming.m_6084_()) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!profile.stage.isBonded()) {
            incoming.beginBondWithPlayer(player);
            return;
        }
        if (AllBlackEvents.isAllBlack(player)) {
            ModNetwork.sendGuiMessage(player, "We cannot control our king");
            return;
        }

        // Any predator growth process aimed at this mass is cancelled first so two systems do not
        // drive the same entity.
        PredatorGrowthEvents.cancelForContest(player, incoming);

        // Matching on the stored target UUID is what distinguishes the second click from a new
        // newcomer. Once the override is active, further clicks on the same mass do nothing.
        Contest current = CONTESTS.get(player.m_20148_());
        if (current != null && current.targetId.equals(incoming.m_20148_())) {
            if (!current.overrideActive) beginOverride(player, incoming, current);
            return;
        }
        if (current != null && current.mode != MODE_BOND_SWITCH) return;

        // A different newcomer replaces any contest already running.
        clearContest(player, true);
        // The newcomer is prepared for consumption as soon as it is intercepted, so a later
        // success can consume it and a failure must undo this through fail or clearContest.
        incoming.prepareForExternalConsumption();
        // Starts in the passive phase: no sequence, zero timeout and overrideActive false, so
        // tickContest only counts interception ticks.
        Contest contest = new Contest(incoming.m_20148_(), 0, false, new char[0], 0, 0, 0, MODE_BOND_SWITCH);
        CONTESTS.put(player.m_20148_(), contest);
        // Both sides show tendrils for 90 ticks: the resident reaching for the newcomer and the
        // newcomer's legs reaching for the player.
        spawnResidentInterceptors(player, incoming, 90);
        spawnIncomingBondArms(incoming, player, 90);
        ModNetwork.sendGuiMessage(player, "Your symbiote blocks the newcomer. Right-click it again to override.");
    }

    /**
     * Turns a passive contest into a key contest. The elapsed interception ticks and the mode are
     * carried over so the tick-based arm timing stays continuous.
     */
    private static void beginOverride(ServerPlayer player, SymbioteMassEntity incoming, Contest prior) {
        char[] sequence = new char[SEQUENCE_LENGTH];
        // Roll a fresh random W/A/S/D sequence for the override.
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = KEYS[player.m_217043_().m_188503_(KEYS.length)];
        }
        // The first key starts at step 0 with a full KEY_TIMEOUT and zero mistakes.
        Contest next = new Contest(prior.targetId, prior.interceptTicks, true, sequence, 0,
                KEY_TIMEOUT, 0, prior.mode);
        CONTESTS.put(player.m_20148_(), next);
        spawnResidentInterceptors(player, incoming, 70);
        spawnIncomingBondArms(incoming, player, 70);
        sendPrompt(player, next);
    }

    /**
     * Handles one key press from the client. The source is re-resolved each press, and a missing
     * or distant source ends the contest in the player's favor for purification but through fail
     * for the other modes.
     */
    public static void handleKey(ServerPlayer player, char key) {
        if (player == null) return;
        Contest contest = CONTESTS.get(player.m_20148_());
        if (contest == null || !contest.overrideActive) return;
        // Guards against a press arriving after the last step but before the entry was removed.
        if (contest.step >= contest.sequence.length) return;
        // The stored target is a player in purification mode and a mass otherwise, so both casts
        // are tried and the mode picks which one must be present.
        Entity raw = player.m_284548_().m_8791_(contest.targetId);
        SymbioteMassEntity incoming = raw instanceof SymbioteMassEntity mass ? mass : null;
        ServerPlayer purifier = raw instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        // Purification allows a larger m_20280_ limit (144.0) than the mass modes (100.0), while
        // tickContest uses 144.0 for every mode.
        boolean sourceValid = contest.mode == MODE_NEGATIVE_PURIFICATION
                ? purifier != null && purifier.m_6084_() && player.m_20280_(purifier) <= 144.0D
                : incoming != null && incoming.m_6084_() && player.m_20280_(incoming) <= 100.0D;
        if (!sourceValid) {
            if (contest.mode == MODE_NEGATIVE_PURIFICATION) {
                resistPlayerPurification(player, purifier);
            } else if (contest.mode == MODE_NEGATIVE_EXORCISM) {
                resistNegativeExorcism(player, incomingOrNull(raw));
            } else {
                fail(player, incomingOrNull(raw), "The bond override breaks.");
            }
            return;
        }

        // Input is case-insensitive: a lowercase 'w' matches 'W'.
        char pressed = Character.toUpperCase(key);
        if (pressed != contest.sequence[contest.step]) {
            // With MAX_MISTAKES 3, presses one and two wrong return here with a retry; the third
            // reaches the loss branch of the current mode.
            int mistakes = contest.mistakes + 1;
            if (mistakes >= MAX_MISTAKES) {
                if (contest.mode == MODE_NEGATIVE_EXORCISM) {
                    failNegativeExorcism(player, incoming, "Three wrong inputs. The Negative tears your symbiote free.");
                } else if (contest.mode == MODE_NEGATIVE_PURIFICATION) {
                    completePlayerPurification(player, purifier, "Three wrong inputs. The Negative tears your symbiote free.");
                } else {
                    fail(player, incoming, "Three wrong inputs. Your bonded symbiote wins the struggle.");
                }
                return;
            }
            // Stay on the same key with a fresh countdown; only the third
            // miss ends the contest.
            Contest retry = new Contest(contest.targetId, contest.interceptTicks, true, contest.sequence,
                    contest.step, KEY_TIMEOUT, mistakes, contest.mode);
            CONTESTS.put(player.m_20148_(), retry);
            sendPrompt(player, retry);
            ModNetwork.sendGuiMessageRaw(player, "Wrong key — " + mistakes + "/" + MAX_MISTAKES + " mistakes.");
            return;
        }

        // A correct key advances the step and resets the countdown; the mistake count is kept, so
        // misses accumulate over the whole sequence.
        int nextStep = contest.step + 1;
        // Winning means different things per mode: the switch succeeds, or the player shakes off a
        // Negative or a purifier.
        if (nextStep >= contest.sequence.length) {
            if (contest.mode == MODE_NEGATIVE_EXORCISM) {
                resistNegativeExorcism(player, incoming);
            } else if (contest.mode == MODE_NEGATIVE_PURIFICATION) {
                resistPlayerPurification(player, purifier);
            } else {
                succeed(player, incoming);
            }
            return;
        }
        Contest next = new Contest(contest.targetId, contest.interceptTicks, true,
                contest.sequence, nextStep, KEY_TIMEOUT, contest.mistakes, contest.mode);
        CONTESTS.put(player.m_20148_(), next);
        sendPrompt(player, next);
    }

    private static SymbioteMassEntity incomingOrNull(Entity raw) {
        return raw instanceof SymbioteMassEntity mass ? mass : null;
    }

    /**
     * Sends the key expected at the current step with a 1-based position, so step 0 of 10 shows as
     * 1/10.
     */
    private static void sendPrompt(ServerPlayer player, Contest contest) {
        String modeText = contest.mode == MODE_NEGATIVE_EXORCISM ? "NEGATIVE"
                : contest.mode == MODE_NEGATIVE_PURIFICATION ? "PURIFY" : "BOND";
        ModNetwork.sendBondOverridePrompt(player, contest.sequence[contest.step],
                contest.step + 1, contest.sequence.length, KEY_TIMEOUT,
                modeText, contest.mistakes, MAX_MISTAKES);
    }

    /**
     * Ends a bond-switch contest with the resident keeping the bond. Only the newcomer is reset;
     * the player's profile is untouched.
     */
    private static void fail(ServerPlayer player, SymbioteMassEntity incoming, String message) {
        ModNetwork.stopBondOverridePrompt(player);
        CONTESTS.remove(player.m_20148_());
        // The newcomer is handled only if still present; the message is sent either way.
        if (incoming != null && incoming.m_6084_()) {
            spawnResidentInterceptors(player, incoming, 30);
            // A failed override returns the newcomer's consumption meter and
            // movement lock to normal.
            incoming.setConsumptionProgress(0.0F);
            incoming.setBondContestLocked(false);
            boolean rememberedRival = incoming.isRivalSeekerFor(player);
            if (rememberedRival) incoming.onRivalChallengeLost(player);
            // The bonded resident wins the brawl: the rival backs off
            // after only a token tap, the stranger takes real damage.
            incoming.m_6469_(player.m_284548_().m_269111_().m_269075_(player),
                    rememberedRival ? Math.max(2.0F, incoming.m_21233_() * 0.12F)
                            : Math.max(8.0F, incoming.m_21233_() * 0.55F));
        }
        ModNetwork.sendGuiMessage(player, message);
    }

    /**
     * Carries out a won switch. The old bond's data is captured before anything changes, the
     * expelled mass is created and spawned first, and only then is the profile rebuilt, so a spawn
     * failure leaves the old bond intact.
     */
    private static void succeed(ServerPlayer player, SymbioteMassEntity incoming) {
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile oldProfile = tracker.getOrLoad(player);
        SymbioteVariant oldVariant = SymbioteVariant.forPlayer(player);
        // Growth of the old bond, given to the expelled mass so its containment state matches what
        // the player had.
        int oldGrowth = oldProfile.predatorConsumedSymbiotes;
        SymbioteVariant newVariant = incoming.getVariant();
        int incomingGrowth = incoming.getConsumedSymbiotes();

        SymbioteMassEntity expelled = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (expelled == null) {
            fail(player, incoming, "The bond cannot separate cleanly.");
            return;
        }

        // The ejection point is 2.8 blocks ahead of the player on the horizontal plane and 0.15
        // up. When the player looks almost straight up or down the flattened vector is near zero,
        // so +Z is used instead to avoid normalizing a null vector.
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flat.m_82556_() < 0.01D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        flat = flat.m_82541_();
        Vec3 eject = player.m_20182_().m_82549_(flat.m_82490_(2.8D)).m_82520_(0.0D, 0.15D, 0.0D);
        // The expelled mass takes the old variant, identity and growth so the released or consumed
        // symbiote is the same one that was bonded; it is rotated half a turn from the player's
        // m_146908_ value.
        expelled.markPreviouslyBonded(player, oldProfile);
        expelled.setVariant(oldVariant);
        expelled.setSymbioteIdentity(oldProfile.symbioteId);
        expelled.setConsumedSymbiotesForContainment(oldGrowth);
        expelled.m_7678_(eject.f_82479_, eject.f_82480_, eject.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        expelled.m_21153_(expelled.m_21233_());
        expelled.prepareForExternalConsumption();
        // If the level refuses the entity, the contest ends as a normal failure and the newcomer
        // is reset.
        if (!level.m_7967_(expelled)) {
            fail(player, incoming, "The bond cannot separate cleanly.");
            return;
        }

        // From here the swap is committed: the contest entry goes and the profile is replaced by a
        // fresh one before the new variant is applied.
        CONTESTS.remove(player.m_20148_());
        ModNetwork.stopBondOverridePrompt(player);
        tracker.replace(player, new SymbioteProfile());
        newVariant.applyTo(player, incoming.getSymbioteIdentity());
        SymbioteProfile newProfile = tracker.getOrLoad(player);
        // Only a Predator variant keeps the newcomer's consumed count, clamped to 0..10 (e.g. 14
        // becomes 10); every other variant starts at 0.
        newProfile.predatorConsumedSymbiotes = newVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                ? Mth.m_14045_(incomingGrowth, 0, 10)
                : 0;
        // The body stays seized while the new bond consumes the old mass; tickSuccess or the
        // release branches below clear it.
        newProfile.bodySeized = true;
        tracker.persist(player);
        ModNetwork.syncToPlayer(level, player);
        incoming.m_146870_();

        // Vael does not consume symbiotes; the expelled one is released.
        if (newVariant == SymbioteVariant.VAELTHORN) {
            expelled.setBondContestLocked(false);
            expelled.setConsumptionProgress(0.0F);
            newProfile.bodySeized = false;
            tracker.persist(player);
            ModNetwork.syncToPlayer(level, player);
            ModNetwork.sendGuiMessage(player, "Vael releases the expelled symbiote. He refuses to consume it.");
            return;
        }

        // A Predator refuses to consume an expelled Negative; the mass is released.
        if (newVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                && oldVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            expelled.setBondContestLocked(false);
            expelled.setConsumptionProgress(0.0F);
            newProfile.bodySeized = false;
            tracker.persist(player);
            ModNetwork.syncToPlayer(level, player);
            ModNetwork.sendGuiMessage(player, "The Predator refuses the Negative's biomass. It will not consume it.");
            return;
        }

        // negativeConsumer is recorded so tickSuccess can skip driving the consumption meter when
        // the new bond is a Negative.
        SUCCESS.put(player.m_20148_(), new SuccessConsume(
                expelled.m_20148_(), 0, newVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE));
        // Interceptor arms last 20 ticks longer than the 80-tick consumption so they stay visible
        // until it ends.
        spawnResidentInterceptors(player, expelled, SUCCESS_CONSUME_TICKS + 20);
        ModNetwork.sendGuiMessage(player, "The newcomer takes control—and turns on the symbiote it expelled.");
    }

    /** Player-vs-player Negative purification. */
    public static boolean beginPlayerPurification(ServerPlayer purifier, ServerPlayer target) {
        // Rejects self-purification, dead players, anyone already in a contest or consumption,
        // targets inside their resistance window, unbonded players, a non-Negative purifier,
        // Negative or Vaelthorn targets, all-black targets, and pairs whose m_20280_ exceeds
        // 144.0.
        if (purifier == null || target == null || purifier == target || !purifier.m_6084_() || !target.m_6084_()) return false;
        if (isBusy(target) || isBusy(purifier)) return false;
        if (target.getPersistentData().m_128454_(NEGATIVE_RESIST_UNTIL) > target.m_284548_().m_46467_()) return false;
        SymbioteProfile purifierProfile = SymbioteTracker.get(purifier.m_284548_()).getOrLoad(purifier);
        SymbioteProfile targetProfile = SymbioteTracker.get(target.m_284548_()).getOrLoad(target);
        if (!purifierProfile.stage.isBonded() || !targetProfile.stage.isBonded()) return false;
        if (SymbioteVariant.forPlayer(purifier).mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) return false;
        if (SymbioteVariant.forPlayer(target).mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) return false;
        if (SymbioteVariant.forPlayer(target) == SymbioteVariant.VAELTHORN) return false;
        if (AllBlackEvents.isAllBlack(target)) return false;
        if (purifier.m_20280_(target) > 144.0D) return false;

        // The sequence is rolled from the target's random source because the target is the one
        // pressing keys.
        char[] sequence = new char[SEQUENCE_LENGTH];
        for (int i = 0; i < sequence.length; i++) sequence[i] = KEYS[target.m_217043_().m_188503_(KEYS.length)];
        Contest contest = new Contest(purifier.m_20148_(), 0, true, sequence, 0,
                KEY_TIMEOUT, 0, MODE_NEGATIVE_PURIFICATION);
        // The contest is stored under the target while targetId holds the purifier, which is why
        // handleKey and tickContest resolve the target id as a ServerPlayer in this mode.
        CONTESTS.put(target.m_20148_(), contest);
        // Any running walk or deep seizure on the target is aborted so it does not compete with
        // the purification hold.
        if (WalkSeizure.isActive(target.m_20148_())) {
            WalkSeizure.abort(target, target.m_284548_(), targetProfile, "negative_purification_grab");
        }
        if (DeepSeizure.isActive(target.m_20148_())) {
            DeepSeizure.abort(target, target.m_284548_(), targetProfile, "negative_purification_grab");
        }
        target.m_6915_();
        // Marking the body seized and persisting it before syncing keeps the client view in step
        // with the hold; every resist and clear path sets it back to false.
        targetProfile.bodySeized = true;
        SymbioteTracker.get(target.m_284548_()).persist(target);
        ModNetwork.syncToPlayer(target.m_284548_(), target);
        // The purifier's grab arms outlast the target's counter arms, 90 versus 84 ticks.
        spawnPurificationGrabArms(purifier, target, 90);
        spawnPurificationCounterArms(target, purifier, 84);
        sendPrompt(target, contest);
        ModNetwork.sendGuiMessageRaw(target, purifier.m_7755_().getString()
                + " begins purifying your symbiote. Resist!");
        ModNetwork.sendGuiMessageRaw(purifier, "Purification begins. Hold them until their symbiote is torn free.");
        return true;
    }

    /** Starts a key contest in which a bonded player resists a Negative mass. */
    public static boolean beginNegativeExorcism(ServerPlayer player, SymbioteMassEntity negative) {
        if (AllBlackEvents.isAllBlack(player)) return false;
        if (player == null || negative == null || !negative.m_6084_()
                || negative.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!profile.stage.isBonded()) return false;
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) return false;
        if (SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) return false;
        if (isBusy(player)) return false;
        if (player.getPersistentData().m_128454_(NEGATIVE_RESIST_UNTIL) > player.m_284548_().m_46467_()) return false;
        char[] sequence = new char[SEQUENCE_LENGTH];
        for (int i = 0; i < sequence.length; i++) sequence[i] = KEYS[player.m_217043_().m_188503_(KEYS.length)];
        // Exorcism skips the passive phase: overrideActive is true from the start and the key
        // countdown runs immediately.
        Contest contest = new Contest(negative.m_20148_(), 0, true, sequence, 0,
                KEY_TIMEOUT, 0, MODE_NEGATIVE_EXORCISM);
        CONTESTS.put(player.m_20148_(), contest);
        // The Negative is locked and its navigation and target cleared so it stands still for the
        // grapple; tickContest repeats this every tick.
        negative.setBondContestLocked(true);
        negative.m_21573_().m_26573_();
        negative.m_6710_(null);
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, player.m_284548_(), profile, "negative_exorcism_grab");
        }
        if (DeepSeizure.isActive(player.m_20148_())) {
            DeepSeizure.abort(player, player.m_284548_(), profile, "negative_exorcism_grab");
        }
        player.m_6915_();
        profile.bodySeized = true;
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        spawnNegativeGrabArms(negative, player, 90);
        spawnResidentInterceptors(player, negative, 90);
        sendPrompt(player, contest);
        ModNetwork.sendGuiMessageRaw(player, "The Negative has you. Fight it off before it tears your symbiote out.");
        return true;
    }

    /**
     * Ends an exorcism in the player's favor, or serves as the fallback when the expelled mass
     * cannot be made. The player is unseized and given a window of 30 * 20 = 600 ticks of the
     * level's m_46467_ time during which no new grab can start.
     */
    private static void resistNegativeExorcism(ServerPlayer player, SymbioteMassEntity negative) {
        CONTESTS.remove(player.m_20148_());
        ModNetwork.stopBondOverridePrompt(player);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        profile.bodySeized = false;
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        player.getPersistentData().m_128356_(NEGATIVE_RESIST_UNTIL, player.m_284548_().m_46467_() + 30L * 20L);
        if (negative != null && negative.m_6084_()) {
            spawnResidentInterceptors(player, negative, 42);
            negative.setBondContestLocked(false);
            // The Negative takes max(6, 0.18 of its m_21233_ value); with 50 that is max(6, 9) =
            // 9.
            negative.m_6469_(player.m_284548_().m_269111_().m_269075_(player), Math.max(6.0F, negative.m_21233_() * 0.18F));
            // The Negative is knocked directly away from the player at 0.85 horizontal speed plus
            // 0.22 upward; a near-zero separation falls back to +X so normalization has a
            // direction.
            Vec3 away = negative.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
            away = away.m_82541_().m_82490_(0.85D).m_82520_(0.0D, 0.22D, 0.0D);
            negative.m_20256_(away);
            negative.f_19864_ = true;
        }
        ModNetwork.sendGuiMessageRaw(player, "Your symbiote tears free of the Negative's grasp.");
    }

    /**
     * Ends a purification with the target keeping the bond, giving the same 600-tick resistance
     * window and pushing the purifier away with the same 0.85 and 0.22 impulse.
     */
    private static void resistPlayerPurification(ServerPlayer target, ServerPlayer purifier) {
        CONTESTS.remove(target.m_20148_());
        ModNetwork.stopBondOverridePrompt(target);
        SymbioteProfile profile = SymbioteTracker.get(target.m_284548_()).getOrLoad(target);
        profile.bodySeized = false;
        SymbioteTracker.get(target.m_284548_()).persist(target);
        ModNetwork.syncToPlayer(target.m_284548_(), target);
        target.getPersistentData().m_128356_(NEGATIVE_RESIST_UNTIL, target.m_284548_().m_46467_() + 30L * 20L);
        if (purifier != null && purifier.m_6084_()) {
            spawnPurificationCounterArms(target, purifier, 42);
            Vec3 away = purifier.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
            purifier.m_20256_(away.m_82541_().m_82490_(0.85D).m_82520_(0.0D, 0.22D, 0.0D));
            purifier.f_19864_ = true;
        }
        ModNetwork.sendGuiMessageRaw(target, "Your symbiote tears free of the purification cage.");
        if (purifier != null) ModNetwork.sendGuiMessageRaw(purifier, target.m_7755_().getString() + " resisted your purification.");
    }

    /**
     * Ends a purification with the target losing the bond. The expelled mass is built from the old
     * profile before the profile is replaced; if it cannot be created or added, the outcome falls
     * back to a resisted purification.
     */
    private static void completePlayerPurification(ServerPlayer target, ServerPlayer purifier, String message) {
        ServerLevel level = target.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile oldProfile = tracker.getOrLoad(target);
        SymbioteVariant oldVariant = SymbioteVariant.forPlayer(target);
        int oldGrowth = oldProfile.predatorConsumedSymbiotes;
        SymbioteMassEntity expelled = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (expelled == null) {
            resistPlayerPurification(target, purifier);
            return;
        }
        // The mass is placed 1.8 blocks from the target on the side facing away from the purifier.
        // With no purifier the reversed look vector is used, and a near-zero flat vector falls
        // back to +X.
        Vec3 fromPurifier = purifier == null ? target.m_20154_().m_82490_(-1.0D) : target.m_20182_().m_82546_(purifier.m_20182_());
        Vec3 flat = new Vec3(fromPurifier.f_82479_, 0.0D, fromPurifier.f_82481_);
        if (flat.m_82556_() < 0.01D) flat = new Vec3(1.0D, 0.0D, 0.0D);
        flat = flat.m_82541_();
        Vec3 eject = target.m_20182_().m_82549_(flat.m_82490_(1.8D)).m_82520_(0.0D, 0.20D, 0.0D);
        expelled.markPreviouslyBonded(target, oldProfile);
        expelled.setVariant(oldVariant);
        expelled.setSymbioteIdentity(oldProfile.symbioteId);
        expelled.setConsumedSymbiotesForContainment(oldGrowth);
        expelled.m_7678_(eject.f_82479_, eject.f_82480_, eject.f_82481_, target.m_146908_(), 0.0F);
        expelled.m_21153_(expelled.m_21233_());
        expelled.prepareForExternalConsumption();
        if (!level.m_7967_(expelled)) {
            resistPlayerPurification(target, purifier);
            return;
        }
        // Unlike a won switch, the expelled mass is unlocked at once because nothing is going to
        // consume it.
        expelled.setBondContestLocked(false);
        CONTESTS.remove(target.m_20148_());
        ModNetwork.stopBondOverridePrompt(target);
        // Clear armor, mantle and granted abilities from the former host.
        try { LivingArmor.forceOff(target, level, oldProfile); } catch (Throwable ignored) {}
        oldProfile.mantleFurled = true;
        try { TendrilMantle.hardReset(target, level, oldProfile); } catch (Throwable ignored) {}
        SymbioteGrantUtil.clearAll(target);
        tracker.replace(target, new SymbioteProfile());
        ModNetwork.syncToPlayer(level, target);
        ModNetwork.sendGuiMessageRaw(target, message);
        if (purifier != null) ModNetwork.sendGuiMessageRaw(purifier, "Purification succeeded. " + target.m_7755_().getString() + " is now symbiote-free.");
    }

    /**
     * Mirrors completePlayerPurification for a lost exorcism, with two differences: failures fall
     * back to resistNegativeExorcism, and the surviving Negative turns on the expelled mass.
     */
    private static void failNegativeExorcism(ServerPlayer player, SymbioteMassEntity negative, String message) {
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile oldProfile = tracker.getOrLoad(player);
        SymbioteVariant oldVariant = SymbioteVariant.forPlayer(player);
        int oldGrowth = oldProfile.predatorConsumedSymbiotes;
        SymbioteMassEntity expelled = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (expelled == null) {
            // Do not leave the player and Negative wrestling forever if the
            // expelled entity cannot be created.  Return to a stable resisted
            // state and give the player a cooldown instead.
            resistNegativeExorcism(player, negative);
            return;
        }
        // The mass lands 1.8 blocks from the player on the far side from the Negative, using the
        // same fallbacks as purification.
        Vec3 fromNegative = negative == null ? player.m_20154_().m_82490_(-1.0D) : player.m_20182_().m_82546_(negative.m_20182_());
        Vec3 flat = new Vec3(fromNegative.f_82479_, 0.0D, fromNegative.f_82481_);
        if (flat.m_82556_() < 0.01D) flat = new Vec3(1.0D, 0.0D, 0.0D);
        flat = flat.m_82541_();
        Vec3 eject = player.m_20182_().m_82549_(flat.m_82490_(1.8D)).m_82520_(0.0D, 0.20D, 0.0D);
        expelled.markPreviouslyBonded(player, oldProfile);
        expelled.setVariant(oldVariant);
        expelled.setSymbioteIdentity(oldProfile.symbioteId);
        expelled.setConsumedSymbiotesForContainment(oldGrowth);
        expelled.m_7678_(eject.f_82479_, eject.f_82480_, eject.f_82481_, player.m_146908_(), 0.0F);
        expelled.m_21153_(expelled.m_21233_());
        expelled.prepareForExternalConsumption();
        if (!level.m_7967_(expelled)) {
            // If the expelled mass cannot be added, keep the old bond and
            // fall back to the resisted state.
            resistNegativeExorcism(player, negative);
            return;
        }
        expelled.setBondContestLocked(false);
        CONTESTS.remove(player.m_20148_());
        ModNetwork.stopBondOverridePrompt(player);
        // Clear armor, mantle and granted abilities from the former host.
        try { LivingArmor.forceOff(player, level, oldProfile); } catch (Throwable ignored) {}
        oldProfile.mantleFurled = true;
        try { TendrilMantle.hardReset(player, level, oldProfile); } catch (Throwable ignored) {}
        SymbioteGrantUtil.clearAll(player);
        tracker.replace(player, new SymbioteProfile());
        ModNetwork.syncToPlayer(level, player);
        // The Negative is released only if still present; its new target is the freshly spawned
        // mass, not the player.
        if (negative != null && negative.m_6084_()) {
            negative.setBondContestLocked(false);
            // The Negative turns on the expelled symbiote.
            negative.m_6710_(expelled);
        }
        ModNetwork.sendGuiMessageRaw(player, message);
    }

    /**
     * Reads the same resistance window that the two starters check, so callers can skip a grab the
     * starters would refuse.
     */
    public static boolean hasNegativeResistance(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(NEGATIVE_RESIST_UNTIL)
                > player.m_284548_().m_46467_();
    }

    /**
     * Six grab arms spaced evenly around the Negative at 60-degree steps. Lifetimes are staggered
     * by (i % 3) * 2, so with 90 they are 90, 92, 94, 90, 92, 94.
     */
    private static void spawnNegativeGrabArms(SymbioteMassEntity negative, ServerPlayer player, int lifetime) {
        if (negative == null || player == null) return;
        SymbioteVariant variant = negative.getVariant();
        int count = 6;
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(negative.m_9236_(), negative, player,
                    lifetime + (i % 3) * 2, variant.parentStrain());
            arm.setVisualVariantOrdinal(variant.ordinal());
            // Short reach time for a fast close grab.
            arm.setReachTicksOverride(5);
            arm.setGirth(0.95F + (i % 2) * 0.08F);
            // The arc bend cycles 0.34, 0.395, 0.45 by i % 3, while the second value spreads the
            // arms evenly around the circle.
            arm.setArc(0.34F + ((i % 3) * 0.055F), (float) (Math.PI * 2.0D * i / count));
        }
    }

    /** The purifier's grabbing tendrils, in three paired girth/morphology tiers. */
    private static void spawnPurificationGrabArms(ServerPlayer purifier, ServerPlayer target, int lifetime) {
        if (purifier == null || target == null) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(purifier);
        int count = 6;
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(purifier.m_9236_(), purifier, target,
                    lifetime + (i % 3) * 2, variant.parentStrain());
            arm.setVisualVariantOrdinal(variant.ordinal());
            arm.setReachTicksOverride(5);
            // Arms 0-1 use girth 1.12 and style 0, arms 2-3 use 1.04 and style 2, and arms 4-5 use
            // 0.94 and style 6.
            arm.setGirth(i < 2 ? 1.12F : (i < 4 ? 1.04F : 0.94F));
            arm.setMorphologyStyle(i < 2 ? 0 : (i < 4 ? 2 : 6));
            arm.setArc(0.26F + ((i % 3) * 0.045F), (float) (Math.PI * 2.0D * i / count));
        }
    }

    /** The player's own weak counter-tendrils making the struggle legible. */
    private static void spawnPurificationCounterArms(ServerPlayer target, ServerPlayer purifier, int lifetime) {
        if (target == null || purifier == null) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(target);
        int count = 3;
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(target.m_9236_(), target, purifier,
                    lifetime + (i % 2) * 2, variant.parentStrain());
            arm.setVisualVariantOrdinal(variant.ordinal());
            arm.setReachTicksOverride(5);
            // Three arms at 120-degree steps, with girth rising 0.92, 0.96, 1.00 and lifetime
            // staggered by (i % 2) * 2.
            arm.setGirth(0.92F + i * 0.04F);
            arm.setArc(0.28F + i * 0.04F, (float) (Math.PI * 2.0D * i / count));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        tickContest(player);
        tickSuccess(player);
    }

    /**
     * Advances a running contest by one tick. Purification has its own branch keyed on the
     * purifier; the mass modes share the range check, the newcomer lock and, once the override is
     * active, the key countdown.
     */
    private static void tickContest(ServerPlayer player) {
        Contest contest = CONTESTS.get(player.m_20148_());
        if (contest == null) return;
        Entity raw = player.m_284548_().m_8791_(contest.targetId);
        if (contest.mode == MODE_NEGATIVE_PURIFICATION) {
            ServerPlayer purifier = raw instanceof ServerPlayer serverPlayer ? serverPlayer : null;
            // Losing the purifier through absence, liveness or range counts as the target
            // resisting, not as a completed purification.
            if (purifier == null || !purifier.m_6084_() || player.m_20280_(purifier) > 144.0D) {
                resistPlayerPurification(player, purifier);
                return;
            }
            int interceptTicks = contest.interceptTicks + 1;
            Vec3 motion = player.m_20184_();
            // The target is pinned by keeping only 8% of horizontal motion each tick and capping
            // upward motion at 0.02, with the velocity change flagged so it reaches the client.
            player.m_20334_(motion.f_82479_ * 0.08D, Math.min(motion.f_82480_, 0.02D), motion.f_82481_ * 0.08D);
            player.f_19812_ = true;
            // Arms are refreshed every 16 ticks with short lifetimes (34 and 28) so they overlap
            // slightly and never lapse.
            if (interceptTicks % 16 == 0) {
                spawnPurificationGrabArms(purifier, player, 34);
                spawnPurificationCounterArms(player, purifier, 28);
            }
            // The countdown restarts at KEY_TIMEOUT on each press; 40 ticks without a press loses
            // the purification.
            int timeout = contest.timeout - 1;
            if (timeout <= 0) {
                completePlayerPurification(player, purifier, "Too slow. The Negative tears your symbiote free.");
                return;
            }
            CONTESTS.put(player.m_20148_(), new Contest(contest.targetId, interceptTicks, true,
                    contest.sequence, contest.step, timeout, contest.mistakes, contest.mode));
            return;
        }
        // A missing, dead or distant mass ends an exorcism as resisted, while a bond-switch
        // contest is simply cleared with the mass unlocked.
        if (!(raw instanceof SymbioteMassEntity incoming)
                || !incoming.m_6084_() || player.m_20280_(incoming) > 144.0D) {
            if (contest.mode == MODE_NEGATIVE_EXORCISM) {
                resistNegativeExorcism(player, incomingOrNull(raw));
            } else {
                clearContest(player, true);
            }
            return;
        }

        // Keep the newcomer locked in place while the contest runs.
        incoming.setBondContestLocked(true);

        // interceptTicks keeps counting through the override phase; only the passive phase uses it
        // as a limit.
        int interceptTicks = contest.interceptTicks + 1;
        if (!contest.overrideActive) {
            // During the passive phase the resident hits the newcomer every 20 ticks, 3.0 for a
            // stranger or 0.75 for a remembered rival; over 140 ticks that is seven hits, 21.0 in
            // total for a stranger.
            if (interceptTicks % 20 == 0) {
                spawnResidentInterceptors(player, incoming, 26);
                // A remembered rival takes only light damage from each interception.
                incoming.m_6469_(player.m_284548_().m_269111_().m_269075_(player),
                        incoming.isRivalSeekerFor(player) ? 0.75F : 3.0F);
            }
            // The newcomer is also checked right after the hit, so one that dies from it ends the
            // contest through fail instead of lingering.
            if (interceptTicks < INTERCEPT_LIMIT && incoming.m_6084_()) {
                CONTESTS.put(player.m_20148_(), new Contest(contest.targetId, interceptTicks,
                        false, contest.sequence, contest.step, contest.timeout, contest.mistakes, contest.mode));
                return;
            }
            // Reaching INTERCEPT_LIMIT without a second click means the resident wins; the rival
            // check only changes the message.
            fail(player, incoming, incoming.isRivalSeekerFor(player)
                    ? "Your bonded symbiote drives the rival off—for now."
                    : "Your bonded symbiote drives the newcomer off.");
            return;
        }

        if (contest.mode == MODE_NEGATIVE_EXORCISM) {
            // Hold the Negative still and pin the player while the exorcism runs.
            incoming.m_21573_().m_26573_();
            incoming.m_6710_(null);
            Vec3 motion = player.m_20184_();
            player.m_20334_(motion.f_82479_ * 0.08D, Math.min(motion.f_82480_, 0.02D), motion.f_82481_ * 0.08D);
            player.f_19812_ = true;
            if (interceptTicks % 16 == 0) {
                spawnNegativeGrabArms(incoming, player, 34);
                spawnResidentInterceptors(player, incoming, 30);
            }
        }

        // Shared countdown for switch and exorcism: running out on a key counts as a loss for the
        // pressing player in both modes.
        int timeout = contest.timeout - 1;
        if (timeout <= 0) {
            if (contest.mode == MODE_NEGATIVE_EXORCISM) {
                failNegativeExorcism(player, incoming, "Too slow. The Negative tears your symbiote free.");
            } else {
                fail(player, incoming, "Too slow. Your bonded symbiote wins the struggle.");
            }
            return;
        }
        // Each tick a new record is stored with the advanced counters; the sequence array is the
        // same one, passed along unchanged.
        CONTESTS.put(player.m_20148_(), new Contest(contest.targetId, interceptTicks, true,
                contest.sequence, contest.step, timeout, contest.mistakes, contest.mode));
    }

    /**
     * Advances the post-switch consumption by one tick. The player's view is fixed on the old
     * mass's midpoint and their movement slowed, while the mass is pulled toward the player's
     * chest height and, for non-Negative consumers, its meter is filled.
     */
    private static void tickSuccess(ServerPlayer player) {
        SuccessConsume state = SUCCESS.get(player.m_20148_());
        if (state == null) return;
        Entity raw = player.m_284548_().m_8791_(state.oldMassId);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // If the old mass is gone before the end, the player is unseized and the stage is dropped
        // without any growth gain.
        if (!(raw instanceof SymbioteMassEntity oldMass) || !oldMass.m_6084_()) {
            profile.bodySeized = false;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
            SUCCESS.remove(player.m_20148_());
            return;
        }

        int ticks = state.ticks + 1;
        oldMass.setBondContestLocked(true);

        player.m_7618_(EntityAnchorArgument.Anchor.EYES,
                oldMass.m_20182_().m_82520_(0.0D, oldMass.m_20206_() * 0.5D, 0.0D));
        Vec3 playerMotion = player.m_20184_();
        player.m_20334_(playerMotion.f_82479_ * 0.12D, playerMotion.f_82480_, playerMotion.f_82481_ * 0.12D);
        player.f_19812_ = true;

        Vec3 pull = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.55D, 0.0D)
                .m_82546_(oldMass.m_20182_());
        // phase = ticks / 80 clamped to 0..1; at tick 40 it is 0.5, giving a pull speed of 0.025 +
        // 0.085 * 0.5 = 0.0675.
        float phase = Mth.m_14036_(ticks / (float) SUCCESS_CONSUME_TICKS, 0.0F, 1.0F);
        if (!state.negativeConsumer) {
            oldMass.setConsumptionProgress(phase);
        }
        // A pull vector this short would not normalize reliably, so the mass is left as it is when
        // it is already at the player.
        if (pull.m_82556_() > 0.01D) {
            oldMass.m_20256_(pull.m_82541_().m_82490_(0.025D + 0.085D * phase));
            oldMass.f_19864_ = true;
        }
        if (ticks % 18 == 0) {
            spawnResidentInterceptors(player, oldMass, 28);
        }

        // The consumption finishes on tick 80; until then the state is stored again with the new
        // count.
        if (ticks < SUCCESS_CONSUME_TICKS) {
            SUCCESS.put(player.m_20148_(), new SuccessConsume(state.oldMassId, ticks, state.negativeConsumer));
            return;
        }

        // The player's transient tendril effects are cleared before the mass is consumed so no arm
        // outlives its target.
        TendrilFxEntity.clearTransientForOwner(player.m_284548_(), player);
        oldMass.finishExternalConsumption(player.m_284548_());
        SUCCESS.remove(player.m_20148_());
        profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // A Predator gains one consumed symbiote, capped at 10; the profile is re-read because it
        // was replaced during succeed.
        if (PredatorGrowthEvents.isPredator(player)) {
            profile.predatorConsumedSymbiotes = Mth.m_14045_(profile.predatorConsumedSymbiotes + 1, 0, 10);
        }
        profile.bodySeized = false;
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessage(player, "The replacement bond settles. The old symbiote is gone.");
    }

    /**
     * All resident-side arms come from PredatorGrowthEvents; the lifetime is passed through
     * unchanged.
     */
    private static void spawnResidentInterceptors(ServerPlayer player, SymbioteMassEntity target, int lifetime) {
        PredatorGrowthEvents.spawnGrabArms(player, target, lifetime);
    }

    /**
     * The newcomer reaches with one arm per walking leg of its variant, with lifetimes staggered
     * by (i % 4) * 2.
     */
    private static void spawnIncomingBondArms(SymbioteMassEntity incoming, ServerPlayer player, int lifetime) {
        SymbioteVariant variant = incoming.getVariant();
        int count = variant.walkingLegCount();
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(incoming.m_9236_(), incoming, player,
                    lifetime + (i % 4) * 2, variant.parentStrain());
            arm.setVisualVariantOrdinal(variant.ordinal());
            arm.setReachTicksOverride(5);
            // Arms are 80% of the leg girth with a floor of 0.45; a leg girth of 0.4 gives 0.45,
            // not 0.32.
            arm.setGirth((float) Math.max(0.45D, variant.walkingLegGirth() * 0.8D));
            // Math.max(1, count) keeps the angle division defined, although with a count of 0 the
            // loop never runs.
            arm.setArc(0.3F + ((i % 5) * 0.045F), (float) (Math.PI * 2.0D * i / Math.max(1, count)));
        }
    }

    /**
     * Removes any contest without deciding an outcome. Negative modes also unseize the player, and
     * unlock is requested only when the target is to go back to normal; interact passes true
     * because the old target is replaced by a different one.
     */
    private static void clearContest(ServerPlayer player, boolean unlock) {
        Contest contest = CONTESTS.remove(player.m_20148_());
        ModNetwork.stopBondOverridePrompt(player);
        if (contest != null && (contest.mode == MODE_NEGATIVE_EXORCISM || contest.mode == MODE_NEGATIVE_PURIFICATION)) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            profile.bodySeized = false;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        // Only a mass target is unlocked here; in purification the target id is a player and the
        // cast skips it.
        if (unlock && contest != null) {
            Entity raw = player.m_284548_().m_8791_(contest.targetId);
            if (raw instanceof SymbioteMassEntity mass) {
                mass.setConsumptionProgress(0.0F);
                mass.setBondContestLocked(false);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearContest(player, true);
        // A pending consumption is abandoned: the old mass gets its meter reset and is unlocked,
        // and the player's seized flag is cleared and persisted.
        SuccessConsume success = SUCCESS.remove(player.m_20148_());
        if (success != null) {
            Entity raw = player.m_284548_().m_8791_(success.oldMassId);
            if (raw instanceof SymbioteMassEntity mass) {
                mass.setConsumptionProgress(0.0F);
                mass.setBondContestLocked(false);
            }
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            profile.bodySeized = false;
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
    }

    /**
     * Immutable snapshot of a contest; each change is made by storing a new record. interceptTicks
     * counts elapsed ticks, step is the 0-based index into sequence, timeout is the remaining
     * ticks for the current key, and mistakes counts wrong presses so far.
     */
    private record Contest(UUID targetId, int interceptTicks, boolean overrideActive,
                           char[] sequence, int step, int timeout, int mistakes, int mode) {
    }

    /**
     * Consumption state: the UUID of the expelled mass, ticks elapsed out of
     * SUCCESS_CONSUME_TICKS, and whether the new bond is a Negative, which skips the meter.
     */
    private record SuccessConsume(UUID oldMassId, int ticks, boolean negativeConsumer) {
    }
}
