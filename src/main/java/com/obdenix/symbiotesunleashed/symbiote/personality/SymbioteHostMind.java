/*
 * Runs server-side host autonomy for bonded players, one call per tick from outside. tick first
 * handles variants that never take control: it pins their stats or hands them to other handlers.
 * For the rest it drains hunger, grows bond and trust over time, and then either advances an
 * active forced action or rolls whether to start a new one. Per-player RuntimeState sits in a
 * static map keyed by UUID, which tick or onConsumed create lazily and clear removes. Starting an
 * action sets forceMode, a target and a deadline, and WalkSeizure moves the body; tickForcedAction
 * drives the action until endOurControl aborts the walk and resets every force field.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.ColossusEvents;
import com.obdenix.symbiotesunleashed.VesperaState;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleFinishers;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondProgression;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server-side host autonomy. The symbiote periodically takes temporary control of the
 * host's body and forces an action (roaming, hunting, feeding or investigating).
 */
public final class SymbioteHostMind {

    /**
     * Hunger at or above which a forced feed ends as fed. Below it, a feed that timed out or lost
     * its target starts over.
     */
    private static final int SATISFIED_HUNGER = 82;
    /**
     * Hunger at or below which tick starts a feed, or a Desicorian hunt, without waiting for the
     * takeover timer or its chance roll.
     */
    private static final int STARVING_HUNGER = 25;
    /**
     * Transient per-player state, touched only inside this class. Entries are added by tick and
     * onConsumed and removed only by clear.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    /**
     * ROAM walks to a random ground spot with no target. HUNT and FEED chase forceTarget and act
     * on it at close range. INSPECT approaches a visible mob and watches it for a while.
     */
    private enum ForceMode { NONE, ROAM, HUNT, INSPECT, FEED }
    private enum RequestKind { NONE, KILL, FEED, INVESTIGATE }

    private SymbioteHostMind() {}

    /**
     * Also clears the demand system's state for the same player, so both stores reset together. A
     * null id is ignored.
     */
    public static void clear(UUID playerUuid) {
        if (playerUuid != null) {
            RUNTIME.remove(playerUuid);
            SymbioteDemandSystem.clear(playerUuid);
        }
    }

    /**
     * Order matters here: stat pinning and hand-offs run first, then metabolism and relationship
     * upkeep, then the demand tick, then any active action. A new takeover is considered only when
     * nothing above has returned.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // The random offset (0 to 199) is added to the first check times, so hosts whose state is
        // created on the same tick do not all roll together.
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(),
                id -> new RuntimeState(now, player.m_217043_().m_188503_(200)));

        // Agent hosts are pinned to full stats on every tick and any running action is ended.
        // Agent never reaches the metabolism or takeover code below.
        if (variant == SymbioteVariant.AGENT) {
            profile.compatibility = 100;
            profile.compatibilityRejectUntil = 0L;
            profile.bond = 600;
            profile.trust = 100;
            profile.stress = 0;
            profile.hunger = 100;
            profile.passiveAttackEnabled = false;
            profile.bodySeized = false;
            SymbioteCompatibility.restoreStoredCompatibility(player, profile.symbioteId, 100);
            profile.refreshStage();
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "agent_never_seizes_host");
            }
            return;
        }

        // Because && binds tighter than ||, a Vespera-marked player takes this branch whatever the
        // variant. That includes Maul, which is excluded only from the phenotype half.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                && variant != SymbioteVariant.MAUL
                || VesperaState.isMarked(player)) {
            profile.hunger = 100;
            profile.bond = 600;
            SymbioteCompatibility.clampBond(profile);
            profile.trust = 100;
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "negative_never_seizes_host");
            }
            SymbioteDemandSystem.tick(player, level, profile, variant, now);
            return;
        }

        // Metabolism and passive upkeep run before the Maul check, so Maul still gets hungrier and
        // gains bond.
        tickMetabolism(player, profile, variant, state, now);
        tickPassiveRelationship(player, profile, variant, state, now);

        // Maul keeps metabolism and passive bond upkeep but never holds autonomous control.
        if (variant == SymbioteVariant.MAUL) {
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "maul_protective_control_only");
            }
            return;
        }

        // Maul returns above, so only the remaining variants reach the demand tick here.
        SymbioteDemandSystem.tick(player, level, profile, variant, now);

        // A recognized host loses any running action and any walk, and bodySeized is cleared every
        // tick.
        if (SymbioteCompatibility.isRecognizedPlayerDataHost(player, profile)) {
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "vaelthorn_recognized_host_never_controlled");
            }
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile, "vaelthorn_recognized_host_never_controlled");
            }
            profile.bodySeized = false;
            return;
        }

        // Rose, Thalasel and Mirra are controlled by their own handlers, not the shared
        // hunting/roaming state here.
        if (variant == SymbioteVariant.ROSE) {
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "rose_loud_noise_control_only");
            }
            return;
        }
        if (variant == SymbioteVariant.THALASEL) {
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "thalasel_dedicated_control");
            }
            return;
        }
        if (variant == SymbioteVariant.MIRRA) {
            if (state.forceMode != ForceMode.NONE) {
                endOurControl(player, level, profile, state, "mirra_dedicated_control");
            }
            return;
        }

        // While an action runs, this tick is spent driving it, so starvation, crowd and timer
        // checks wait until it ends.
        if (state.forceMode != ForceMode.NONE) {
            tickForcedAction(player, level, profile, variant, state, now);
            return;
        }

        // Starvation seizes control regardless of the takeover timer.
        if (profile.hunger <= STARVING_HUNGER) {
            // For Desicorian, the hunt with feeding=true targets the nearest edible and roams if
            // there is none. Other variants go through beginForcedFeed, which also marks a
            // fallback roam as a food search.
            if (variant == SymbioteVariant.DESICORIAN) {
                beginHunt(player, level, profile, variant, state, now, true);
            } else {
                beginForcedFeed(player, level, profile, variant, state, now);
            }
            return;
        }

        // Desicorian also seizes control when too many creatures crowd around the host.
        if (variant == SymbioteVariant.DESICORIAN && !WalkSeizure.isActive(player.m_20148_())) {
            // Counts live entities other than the player and armor stands in the hitbox grown by
            // 12 blocks. Six or more start a plain hunt with no timer and no chance roll.
            int nearbyLiving = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(12.0),
                    e -> e != player && e.m_6084_() && !(e instanceof ArmorStand)).size();
            if (nearbyLiving >= 6) {
                beginHunt(player, level, profile, variant, state, now, false);
                return;
            }
        }

        // Both gates must pass: the scheduled time must be reached and no walk may be active.
        if (now < state.nextForceCheck || WalkSeizure.isActive(player.m_20148_())) return;
        // The next check is set before the roll, so a failed roll still waits 500 to 900 ticks.
        state.nextForceCheck = now + 500L + player.m_217043_().m_188503_(401);
        double chance = takeoverChance(player, profile, variant);
        // The action fires only when the random double is below chance. A chance of 0.0 never
        // fires and 0.88 fires about 88% of the time.
        if (player.m_217043_().m_188500_() >= chance) return;

        // One 0 to 99 roll is shared by every percentage split below. Any begin call can find no
        // target and quietly leave forceMode at NONE.
        LivingSymbioteMind.Mood personalityMood = LivingSymbioteMind.currentMood(player);
        int roll = player.m_217043_().m_188503_(100);
        if (variant == SymbioteVariant.DESICORIAN) {
            beginHunt(player, level, profile, variant, state, now, profile.hunger <= STARVING_HUNGER);
        } else if (variant == SymbioteVariant.NETHERRACK) {
            beginHunt(player, level, profile, variant, state, now, false);
        } else if (variant == SymbioteVariant.ECLIPSE) {
            // Eclipse acts only at or below 45% of max health, or when a hunt target is within 14
            // blocks. Otherwise this check window passes with no action.
            if (player.m_21223_() <= player.m_21233_() * 0.45F
                    || nearestHuntTarget(player, level, 14.0) != null) {
                beginHunt(player, level, profile, variant, state, now, false);
            }
        } else if (variant == SymbioteVariant.PRAETYR) {
            // Rolls 0 to 81 investigate (82%); the rest roam.
            if (roll < 82) beginInvestigate(player, level, profile, variant, state, now);
            else beginRoam(player, level, profile, variant, state, now);
        } else if ((variant == SymbioteVariant.VHARAXIS || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR)
                && (personalityMood == LivingSymbioteMind.Mood.HUNTING
                || personalityMood == LivingSymbioteMind.Mood.RESTLESS
                || personalityMood == LivingSymbioteMind.Mood.BLOODTHIRSTY)) {
            beginHunt(player, level, profile, variant, state, now, false);
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                && personalityMood == LivingSymbioteMind.Mood.PROTECTIVE) {
            beginInvestigate(player, level, profile, variant, state, now);
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL
                && (personalityMood == LivingSymbioteMind.Mood.BORED
                || personalityMood == LivingSymbioteMind.Mood.SUSPICIOUS)) {
            // Royal split: 55% investigate, 45% roam.
            if (roll < 55) beginInvestigate(player, level, profile, variant, state, now);
            else beginRoam(player, level, profile, variant, state, now);
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ANOMALIES
                && personalityMood == LivingSymbioteMind.Mood.CURIOUS) {
            beginInvestigate(player, level, profile, variant, state, now);
        } else if (variant == SymbioteVariant.LUXUMBRA) {
            // Luxumbra split: 68% investigate, 32% roam.
            if (roll < 68) beginInvestigate(player, level, profile, variant, state, now);
            else beginRoam(player, level, profile, variant, state, now);
        } else if (variant == SymbioteVariant.VIRELLE) {
            // Virelle split: rolls 0 to 64 investigate, 65 to 87 roam, 88 to 99 hunt (65/23/12).
            if (roll < 65) beginInvestigate(player, level, profile, variant, state, now);
            else if (roll < 88) beginRoam(player, level, profile, variant, state, now);
            else beginHunt(player, level, profile, variant, state, now, false);
        } else if (roll < 42) {
            beginHunt(player, level, profile, variant, state, now, false);
        } else if (roll < 72) {
            beginInvestigate(player, level, profile, variant, state, now);
        } else {
            beginRoam(player, level, profile, variant, state, now);
        }
    }

    /**
     * Drains hunger on a per-variant interval in ticks. A long gap since the last drain is caught
     * up in a single drain of at most 5.
     */
    private static void tickMetabolism(ServerPlayer player, SymbioteProfile profile,
                                       SymbioteVariant variant, RuntimeState state, long now) {
        long interval = switch (variant) {
            case MAUL -> 950L;
            case NETHERRACK -> 600L;
            default -> switch (variant.mobPhenotype()) {
                case PREDATOR -> 850L;
                case GUARDIAN -> 1200L;
                case ROYAL -> 1050L;
                case ANOMALIES -> 700L;
                case NEGATIVE -> Long.MAX_VALUE;
            };
        };
        // The multiplier can only lengthen the interval: max keeps the base when the scaled value
        // is smaller.
        if (variant == SymbioteVariant.VHARAXIS) {
            interval = Math.max(interval,
                    Math.round(interval * VharaxisEvents.patienceMetabolismMultiplier(player)));
        }
        // The first call only schedules a drain, so a fresh state never drains on the tick it is
        // created.
        if (state.nextHungerDrain == 0L) state.nextHungerDrain = now + interval;
        if (now >= state.nextHungerDrain) {
            // Example: interval 850 and now 2000 ticks past the scheduled time gives steps = 1 +
            // 2000/850 = 3, so hunger drops by 3. After that the schedule restarts from now.
            long steps = Math.max(1L, 1L + (now - state.nextHungerDrain) / interval);
            profile.addHunger(-(int)Math.min(5L, steps));
            state.nextHungerDrain = now + interval;
        }
    }

    /**
     * Counts this call as one tick of cohabitation. Each full bond interval grants bond through
     * BondProgression, and each full trust interval grants trust directly.
     */
    private static void tickPassiveRelationship(ServerPlayer player, SymbioteProfile profile,
                                                SymbioteVariant variant, RuntimeState state, long now) {
        long bondInterval = switch (variant.mobPhenotype()) {
            case PREDATOR -> 1200L;
            case GUARDIAN -> 1200L;
            case ROYAL -> 1200L;
            case ANOMALIES -> 1200L;
            // Maul keeps the 1200-tick bond interval. Its trust interval still follows its
            // phenotype.
            case NEGATIVE -> variant == SymbioteVariant.MAUL ? 1200L : Long.MAX_VALUE;
        };
        long trustInterval = switch (variant.mobPhenotype()) {
            case PREDATOR -> 36000L;
            case GUARDIAN -> 18000L;
            case ROYAL -> 24000L;
            case ANOMALIES -> 21600L;
            case NEGATIVE -> Long.MAX_VALUE;
        };
        // The counters are stored on the profile, not in RuntimeState.
        profile.cohabitationBondTicks++;
        profile.cohabitationTrustTicks++;
        if (profile.cohabitationBondTicks >= bondInterval) {
            // Several elapsed intervals pay out at once, and the remainder is kept. A counter of
            // 2500 with interval 1200 gives 2 bond and leaves 100. The bond payout is capped at 4
            // and the trust payout at 2.
            long gains = profile.cohabitationBondTicks / bondInterval;
            profile.cohabitationBondTicks %= bondInterval;
            int intendedGain = (int)Math.min(4L, gains);
            BondProgression.addPositive(player, profile, intendedGain);
        }
        if (profile.cohabitationTrustTicks >= trustInterval) {
            long gains = profile.cohabitationTrustTicks / trustInterval;
            profile.cohabitationTrustTicks %= trustInterval;
            int amount = (int)Math.min(2L, gains);
            // A catalyst doubles trust, and the sum is then clamped to 0 to 100.
            if (ExpansionContent.catalystActive(player)) amount *= 2;
            profile.trust = Mth.m_14045_(profile.trust + amount, 0, 100);
        }
    }

    /**
     * Returns the probability for one takeover roll. Netherrack, Desicorian and Eclipse have their
     * own formulas; every other variant uses a base value pushed up by hunger, stress and low
     * respect and pulled down by trust and bond.
     */
    private static double takeoverChance(ServerPlayer player, SymbioteProfile profile, SymbioteVariant variant) {
        if (variant == SymbioteVariant.NETHERRACK) {
            int nearby = player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(12.0),
                    e -> e != player && e.m_6084_() && !(e instanceof ArmorStand)).size();
            // Example: 4 nearby, stress 50, trust 70 gives 0.28 + 0.14 + 0.10 - 0.10 = 0.42. The
            // crowd bonus caps at 0.28 once 8 or more are nearby, and the result is clamped to
            // 0.12 to 0.70.
            return Mth.m_14008_(0.28 + Math.min(0.28, nearby * 0.035)
                    + (profile.stress / 500.0) - (profile.trust / 700.0), 0.12, 0.70);
        }
        if (variant == SymbioteVariant.DESICORIAN) {
            int nearby = player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(14.0),
                    e -> e != player && e.m_6084_() && !(e instanceof ArmorStand)).size();
            double bond = (BondScale.toPercent(profile.bond) / 100.0) * 0.42;
            double trust = (profile.trust / 100.0) * 0.16;
            // Example: 3 nearby, a bond percent of 50 and trust 50 gives 0.72 + 0.09 - 0.21 - 0.08
            // = 0.52. The result is clamped to 0.10 to 0.92.
            return Mth.m_14008_(0.72 + Math.min(0.22, nearby * 0.03) - bond - trust, 0.10, 0.92);
        }
        if (variant == SymbioteVariant.ECLIPSE) {
            double lowHost = player.m_21223_() <= player.m_21233_() * 0.45F ? 0.34 : 0.0;
            double lowStamina = profile.staminaMax() > 0
                    && profile.stamina < profile.staminaMax() * 0.25F ? 0.16 : 0.0;
            // Low health adds 0.34 and stamina below a quarter of max adds 0.16. With both and
            // trust 0, the sum 0.525 clamps to 0.48. At full health, full stamina and trust 90,
            // the sum is negative and clamps to 0.
            return Mth.m_14008_(0.025 + lowHost + lowStamina - (profile.trust / 900.0), 0.0, 0.48);
        }
        double base = switch (variant) {
            case PRAETYR -> 0.018;
            case LUXUMBRA -> 0.06;
            case VIRELLE -> 0.14;
            default -> switch (variant.mobPhenotype()) {
                case PREDATOR -> 0.20;
                case GUARDIAN -> 0.055;
                case ROYAL -> 0.32;
                case ANOMALIES -> 0.52;
                case NEGATIVE -> 0.00;
            };
        };
        // Hunger adds only below 55. Hunger 35 gives (55 - 35) / 100 * 0.55 = 0.11.
        double hunger = Math.max(0, 55 - profile.hunger) / 100.0 * 0.55;
        double stress = profile.stress / 100.0 * 0.16;
        double trust = profile.trust / 100.0 * 0.12;
        double bond = BondScale.toPercent(profile.bond) / 100.0 * 0.08;
        // The Veyl, Virelle, Luxumbra and Praetyr terms are subtracted on top of the shared trust
        // and bond terms, so these variants resist more as the relationship grows.
        double veylWill = variant == SymbioteVariant.VEYL
                ? profile.trust / 100.0 * 0.12 + BondScale.toPercent(profile.bond) / 100.0 * 0.10
                : 0.0;
        double virelleSaeth = variant == SymbioteVariant.VIRELLE
                ? profile.trust / 100.0 * 0.16 + BondScale.toPercent(profile.bond) / 100.0 * 0.14
                : 0.0;
        double luxumbraFaith = variant == SymbioteVariant.LUXUMBRA
                ? profile.trust / 100.0 * 0.18 + BondScale.toPercent(profile.bond) / 100.0 * 0.12
                : 0.0;
        double praretyrRespect = variant == SymbioteVariant.PRAETYR
                ? profile.trust / 100.0 * 0.20 + BondScale.toPercent(profile.bond) / 100.0 * 0.16 : 0.0;
        // Respect 50 adds nothing; 0 adds 0.06 and 100 subtracts 0.06.
        double petitionerRespect = (50 - LivingSymbioteMind.respect(player)) / 100.0 * 0.12;
        // Example: predator base 0.20, hunger 35, stress 20, trust 50, bond percent 50 and respect
        // 50 gives 0.20 + 0.11 + 0.032 - 0.06 - 0.04 = 0.242. The result is clamped to 0 to 0.88.
        return Mth.m_14008_(base + hunger + stress + petitionerRespect - trust - bond - veylWill - virelleSaeth - luxumbraFaith - praretyrRespect, 0.0, 0.88);
    }

    private static void beginRoam(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                  SymbioteVariant variant, RuntimeState state, long now) {
        // If no destination is found, nothing changes and the state stays at NONE.
        BlockPos dest = randomGroundDestination(player, level, 10, 24);
        if (dest == null) return;
        state.forceMode = ForceMode.ROAM;
        state.forceTarget = null;
        // Duration in seconds at 20 ticks each: Virelle 5 to 8 s (100 to 160 ticks), others 8 to
        // 16 s (160 to 320 ticks). The roam usually ends earlier, when the walk finishes.
        state.forceUntil = variant == SymbioteVariant.VIRELLE
                ? now + 20L * (5 + player.m_217043_().m_188503_(4))
                : now + 20L * (8 + player.m_217043_().m_188503_(9));
        if (WalkSeizure.start(player, level, profile, dest, true)) {
            ModNetwork.sendGuiMessage(player, "We are going somewhere. You can come with us.");
        } else {
            // If the walk could not start, the roam is undone so tick does not sit in ROAM with no
            // walk.
            resetForce(state);
        }
    }

    private static void beginHunt(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                  SymbioteVariant variant, RuntimeState state, long now, boolean feeding) {
        // Feeding picks the nearest edible within 24 blocks; hunting picks the nearest non-player
        // target within 22.
        LivingEntity target = feeding
                ? nearestEdible(player, level, 24.0)
                : nearestHuntTarget(player, level, 22.0);
        if (target == null) {
            // A feed with no food in range falls back to a roam. A hunt with no target simply does
            // nothing.
            if (feeding) beginRoam(player, level, profile, variant, state, now);
            return;
        }
        state.forceMode = feeding ? ForceMode.FEED : ForceMode.HUNT;
        state.forceTarget = target.m_20148_();
        // Deadlines: feed 900 ticks, Virelle hunt 200, other hunts 400.
        state.forceUntil = now + (feeding ? 900L : (variant == SymbioteVariant.VIRELLE ? 200L : 400L));
        state.nextRepath = 0L;
        state.nextForcedAttack = 0L;
        // The walk's result is not checked here. tickForcedAction restarts the walk every 10 ticks
        // while the target is out of range.
        WalkSeizure.start(player, level, profile, target.m_20183_(), true);
        ModNetwork.sendGuiMessage(player, feeding
                ? "We are hungry. I am taking us to food now."
                : "I have chosen the target. Move with me.");
    }

    /**
     * Wraps beginHunt(feeding=true). A roam it falls back to is flagged as a food search, so roam
     * ticks keep looking for prey.
     */
    private static void beginForcedFeed(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                        SymbioteVariant variant, RuntimeState state, long now) {
        beginHunt(player, level, profile, variant, state, now, true);
        if (state.forceMode == ForceMode.ROAM) state.searchingForFood = true;
        if (state.forceMode == ForceMode.NONE) {
            // Desicorian does not roam off in search of food.
            if (variant == SymbioteVariant.DESICORIAN) return;
            // A second roam attempt with a fresh random destination, used when the fallback roam
            // inside beginHunt found no spot or could not start.
            beginRoam(player, level, profile, variant, state, now);
            state.searchingForFood = true; // re-evaluated on roam ticks
        }
    }

    private static void beginInvestigate(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                         SymbioteVariant variant, RuntimeState state, long now) {
        // Only visible mobs within 20 blocks qualify. If there is none, nothing starts.
        LivingEntity target = nearestInvestigateTarget(player, level, 20.0);
        if (target == null) return;
        state.forceMode = ForceMode.INSPECT;
        state.forceTarget = target.m_20148_();
        // Deadline is 7 seconds for Virelle and 14 seconds for others. The inspection can also
        // finish earlier through inspectTicks.
        state.forceUntil = now + 20L * (variant == SymbioteVariant.VIRELLE ? 7 : 14);
        state.inspectTicks = 0;
        state.nextRepath = 0L;
        WalkSeizure.start(player, level, profile, target.m_20183_(), true);
        ModNetwork.sendGuiMessage(player, "There is something nearby. I want a closer look.");
    }

    /**
     * Drives the current action for one tick. Checks run in a fixed order: deadline or host death,
     * then roaming, then target resolution, then inspect, and finally hunt or feed at range.
     */
    private static void tickForcedAction(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                         SymbioteVariant variant, RuntimeState state, long now) {
        // A hungry feed that times out or whose host died starts a new feed search instead of
        // ending.
        if (now > state.forceUntil || !player.m_6084_()) {
            if (state.forceMode == ForceMode.FEED && profile.hunger < SATISFIED_HUNGER) {
                resetForce(state);
                beginForcedFeed(player, level, profile, variant, state, now);
            } else {
                endOurControl(player, level, profile, state, "autonomy_complete");
            }
            return;
        }
        if (state.forceMode == ForceMode.ROAM) {
            // The food search runs only on ticks where now is a multiple of 30, and only while
            // hunger is below the satisfied level. Finding prey turns the roam into a feed.
            if (state.searchingForFood && now % 30L == 0L && profile.hunger < SATISFIED_HUNGER) {
                LivingEntity food = nearestEdible(player, level, 24.0);
                if (food != null) {
                    if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "food_found");
                    resetForce(state);
                    beginHunt(player, level, profile, variant, state, now, true);
                    return;
                }
            }
            // A roam ends as soon as its walk is no longer active.
            if (!WalkSeizure.isActive(player.m_20148_())) {
                endOurControl(player, level, profile, state, "roam_destination");
            }
            return;
        }
        // The target is looked up by UUID every tick, so a target that unloads or leaves the level
        // counts as gone.
        LivingEntity target = resolve(level, state.forceTarget);
        if (target == null || !target.m_6084_()) {
            if (state.forceMode == ForceMode.FEED && profile.hunger < SATISFIED_HUNGER) {
                resetForce(state);
                beginForcedFeed(player, level, profile, variant, state, now);
            } else {
                endOurControl(player, level, profile, state, "target_gone");
            }
            return;
        }
        // This is the squared distance: 12.25 is 3.5 blocks, 13.0 about 3.6 blocks, and 9.0 is 3
        // blocks.
        double distance = player.m_20280_(target);
        if (state.forceMode == ForceMode.INSPECT) {
            if (!player.m_142582_(target)) {
                endOurControl(player, level, profile, state, "investigation_lost_sight");
                return;
            }
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            // While out of range, the walk is restarted at most once every 12 ticks toward the
            // target's current position.
            if (distance > 12.25 && now >= state.nextRepath) {
                state.nextRepath = now + 12L;
                WalkSeizure.start(player, level, profile, target.m_20183_(), true);
            } else if (distance <= 12.25) {
                // Within range, the walk stops and inspectTicks counts up. A light strike lands on
                // every 10th tick, and the inspection ends at tick 55, so at most 5 strikes land.
                if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "investigation_arrived");
                state.inspectTicks++;
                if (state.inspectTicks % 10 == 0) {
                    TendrilMantle.passiveStrike(player, level, target, 1, 2);
                }
                if (state.inspectTicks >= 55) {
                    endOurControl(player, level, profile, state, "investigation_complete");
                }
            }
            return;
        }
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        // Out of range, the walk is restarted every 10 ticks and no attack happens this tick.
        if (distance > 13.0) {
            if (now >= state.nextRepath) {
                state.nextRepath = now + 10L;
                WalkSeizure.start(player, level, profile, target.m_20183_(), true);
            }
            return;
        }
        if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "combat_range");
        if (state.forceMode == ForceMode.FEED) {
            // Tentacle Finishers performs the actual eating; only start it when it isn't already running.
            if (!SymbioteTentacleFinishers.isActive(player.m_20148_())) {
                SymbioteTentacleFinishers.activateEatTarget(player, target);
            }
            // Ends only once hunger reaches 82. Hunger rises through onConsumed when the eating
            // finishes.
            if (profile.hunger >= SATISFIED_HUNGER) {
                endOurControl(player, level, profile, state, "fed");
            }
            return;
        }
        // Attacks every 12 ticks. Damage is 4 plus 0.06 per bond percent, capped at 12: a bond
        // percent of 50 gives 7 and 100 gives 10.
        if (now >= state.nextForcedAttack) {
            state.nextForcedAttack = now + 12L;
            float damage = 4.0f + Math.min(8.0f, BondScale.toPercent(profile.bond) * 0.06f);
            if (!TendrilMantle.tryPassiveFinisher(player, profile, target, damage)) {
                TendrilMantle.passiveStrike(player, level, target, 3, 3);
            }
            // The player's own attack call is added only within 3 blocks and only if the target
            // survived the tendril hit.
            if (distance <= 9.0 && target.m_6084_()) player.m_5706_(target);
        }
    }

    /**
     * Every path that gives control back goes through here, so any walk is aborted before the
     * state is cleared. The reason string goes to WalkSeizure.
     */
    private static void endOurControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                      RuntimeState state, String reason) {
        if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, reason);
        resetForce(state);
    }

    /**
     * Clears every action field but leaves the timers and the request fields alone, so the next
     * takeover check keeps its schedule.
     */
    private static void resetForce(RuntimeState state) {
        state.forceMode = ForceMode.NONE;
        state.forceTarget = null;
        state.forceUntil = 0L;
        state.nextRepath = 0L;
        state.nextForcedAttack = 0L;
        state.inspectTicks = 0;
        state.searchingForFood = false;
    }

    /**
     * Called when a host eats an entity. It turns the meal into hunger, bond and trust, informs
     * the demand system and Colossus, then persists the profile and syncs it to the client.
     */
    public static void onConsumed(ServerPlayer player, LivingEntity consumed, boolean voluntary) {
        if (player == null || consumed == null) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Negative hosts other than Maul are pinned to full stats and skip feeding, relationship
        // gains and demands.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                && variant != SymbioteVariant.MAUL) {
            profile.hunger = 100;
            profile.bond = 600;
            SymbioteCompatibility.clampBond(profile);
            profile.trust = 100;
            return;
        }
        boolean ateSymbiote = consumed instanceof SymbioteMassEntity;
        // Saturation scales with the prey's max health; eating symbiote mass restores no hunger.
        if (!ateSymbiote) {
            // Example: max health 10 gives 16 + 9 = 25, and 20 gives 34. Max health 1 gives 17,
            // raised to 18; 100 gives 106, capped at 55.
            int scaledFeeding = Mth.m_14045_(
                    16 + Math.round(consumed.m_21233_() * 0.90F), 18, 55);
            profile.addHunger(scaledFeeding);
            profile.lastFeedTick = level.m_46467_();
        }
        // Voluntary feeding earns more bond and trust than forced feeding.
        int bond = voluntary ? 8 : 3;
        int trust = voluntary ? 2 : 0;
        // Predators gain much more bond from symbiote mass: 30 voluntary, 24 forced. For other
        // prey they get half, with a floor of 2 bond: 4 voluntary, 2 forced; trust becomes 1 or 0.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            if (ateSymbiote) {
                bond = voluntary ? 30 : 24;
                trust = voluntary ? 1 : 0;
            } else {
                bond = Math.max(2, bond / 2);
                trust = Math.max(0, trust / 2);
            }
        }
        applyRelationship(player, profile, bond, trust);
        // Creates runtime state with a zero offset if none exists, so the first takeover check
        // comes 240 ticks after this meal.
        RUNTIME.computeIfAbsent(player.m_20148_(),
                id -> new RuntimeState(level.m_46467_(), 0));
        SymbioteDemandSystem.onConsumed(player, consumed, voluntary, profile, variant);
        if (variant == SymbioteVariant.COLOSSUS) ColossusEvents.onConsumed(player, consumed);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Kills only feed the demand system; this class changes nothing on a kill.
     */
    public static void onPlayerKill(ServerPlayer player, LivingEntity victim) {
        if (player == null || victim == null) return;
        SymbioteDemandSystem.onPlayerKill(player, victim);
    }

    /**
     * Grants a fixed reward for a completed request (14 bond and 3 trust, or 9 and 1 for
     * predators). It then clears the request, persists and syncs the profile, and shows the given
     * line.
     */
    private static void fulfillRequest(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                       SymbioteVariant variant, RuntimeState state, String line) {
        int bond = 14;
        int trust = 3;
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            bond = 9;
            trust = 1;
        }
        applyRelationship(player, profile, bond, trust);
        clearRequest(state);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessage(player, line);
    }

    /**
     * Applies a positive bond and trust gain; an active catalyst doubles the trust gain.
     */
    private static void applyRelationship(ServerPlayer player, SymbioteProfile profile,
                                          int intendedBondGain, int trustGain) {
        // Negative gains are floored at 0, so this method never lowers bond or trust.
        if (ExpansionContent.catalystActive(player)) trustGain *= 2;
        BondProgression.addPositive(player, profile, Math.max(0, intendedBondGain));
        profile.trust = Mth.m_14045_(profile.trust + Math.max(0, trustGain), 0, 100);
        // The stage is refreshed after both changes, so a bond gain that crosses a stage threshold
        // takes effect at once.
        profile.refreshStage();
    }

    /**
     * Resets only the request fields; the force fields are left as they are.
     */
    private static void clearRequest(RuntimeState state) {
        state.request = RequestKind.NONE;
        state.requestTarget = null;
        state.requestExpires = 0L;
        state.requestProgress = 0;
    }

    @Nullable
    private static LivingEntity nearestHuntTarget(ServerPlayer player, ServerLevel level, double range) {
        // The search area is the hitbox grown by range on each side, a box rather than a sphere,
        // so corners reach past range. The nearest entity is picked by squared distance.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && !(e instanceof Player) && !(e instanceof ArmorStand));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestEdible(ServerPlayer player, ServerLevel level, double range) {
        // Same search as the hunt, but symbiote mass is excluded, so a feed never targets it.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && !(e instanceof Player) && !(e instanceof ArmorStand)
                        && !(e instanceof SymbioteMassEntity));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestInvestigateTarget(ServerPlayer player, ServerLevel level, double range) {
        // Only mobs in line of sight count, which matches the sight check that ends an inspection.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && e instanceof Mob && !(e instanceof SymbioteMassEntity)
                        && player.m_142582_(e));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity resolve(ServerLevel level, @Nullable UUID id) {
        // Returns null for a null id, an unloaded entity or a non-living entity; callers treat all
        // three as target gone.
        if (id == null) return null;
        Entity e = level.m_8791_(id);
        return e instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private static BlockPos randomGroundDestination(ServerPlayer player, ServerLevel level, int minRange, int maxRange) {
        // Tries up to 18 random points in a ring from minRange to maxRange around the player. With
        // 10 and 24, the distance falls between 10 and 24 blocks.
        for (int attempt = 0; attempt < 18; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double distance = minRange + player.m_217043_().m_188500_() * Math.max(1, maxRange - minRange);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            // Takes the top surface height ignoring leaves; the point is accepted only if that
            // block and the one above it are air, leaving room for the host.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) return p;
        }
        // When every try fails, a spot from WalkSeizure is used instead. It may be null, and
        // beginRoam then does nothing.
        return WalkSeizure.findOpenSkySpot(player, level, maxRange);
    }

    /**
     * Mutable per-player timers and action fields. It is created with scheduled times and
     * otherwise changed only by the methods above.
     */
    private static final class RuntimeState {
        long nextForceCheck;
        long nextHungerDrain;
        long nextRequestTick;
        ForceMode forceMode = ForceMode.NONE;
        UUID forceTarget;
        long forceUntil;
        long nextRepath;
        long nextForcedAttack;
        int inspectTicks;
        boolean searchingForFood;

        RequestKind request = RequestKind.NONE;
        UUID requestTarget;
        long requestExpires;
        int requestProgress;

        RuntimeState(long now, int firstCheckOffset) {
            // The first takeover check comes 240 ticks plus the offset after creation, and the
            // first request tick 500 ticks plus the offset.
            nextForceCheck = now + 240L + firstCheckOffset;
            nextRequestTick = now + 500L + firstCheckOffset;
        }
    }
}
