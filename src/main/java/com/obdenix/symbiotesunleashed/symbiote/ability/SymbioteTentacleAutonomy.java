/*
 * Automates a bonded host's tendril modes from combat and health signals. Event hooks such as
 * noteCombat, noteIncomingDamage and the manual-choice notes write deadlines and latches into a
 * per-player RuntimeState. tick reads that state each server tick and switches the passive attack
 * mode (the G fields) and the helper through TendrilMantle and SymbioteHelper. Near death it
 * raises an emergency mantle, saving the G and helper settings and restoring them afterwards. The
 * auto flags record which settings this class turned on, so only those are turned off again, and
 * the latches keep it from overriding a manual off.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class SymbioteTentacleAutonomy {
    /**
     * After a combat note, the player counts as in combat for the next 200 ticks.
     */
    private static final long COMBAT_GRACE_TICKS = 200L;
    /**
     * Window after hostile damage during which most phenotypes want G regardless of health or
     * hostile count.
     */
    private static final long DANGER_GRACE_TICKS = 100L;
    /**
     * How long the helper stays wanted after the last tick with a utility need.
     */
    private static final long HELPER_GRACE_TICKS = 240L;
    /**
     * Length of the emergency mantle, in ticks.
     */
    private static final long EMERGENCY_MANTLE_TICKS = 600L;
    /**
     * Cooldown after an emergency ends before another one can start.
     */
    private static final long EMERGENCY_REARM_DELAY = 200L;
    /**
     * Per-player automation state. It is created on first use, held only in memory here and
     * dropped by clear.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    public static void noteCombat(ServerPlayer player) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // max keeps a window that already runs further out from being shortened.
        state.combatUntil = Math.max(state.combatUntil, now + COMBAT_GRACE_TICKS);
    }

    /**
     * Health minus amount predicts health after this hit. Only hostile damage opens combat and
     * danger windows, but any hit can arm the emergency. Example: max health 20 gives a threshold
     * of 4, and a 7-point hit at 10 health predicts 3, so the emergency is armed.
     */
    public static void noteIncomingDamage(ServerPlayer player, float amount, boolean hostileCombat) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (hostileCombat) {
            state.combatUntil = Math.max(state.combatUntil, now + COMBAT_GRACE_TICKS);
            state.dangerUntil = Math.max(state.dangerUntil, now + DANGER_GRACE_TICKS);
        }
        float threshold = nearDeathThreshold(player);
        if (player.m_21223_() - Math.max(0.0F, amount) <= threshold) {
            // The next tick acts on this flag if the rearm delay has passed by then and otherwise
            // clears it.
            state.forceEmergency = true;
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            // Starts the mantle at once only for a bonded, non-dormant profile with no mantle
            // already up and the rearm delay over.
            if (profile != null && profile.stage.isBonded() && !profile.isDormant(now)
                    && !state.emergencyMantle && now >= state.emergencyRearmAt) {
                beginEmergencyMantle(player, player.m_284548_(), profile, state, now);
            }
        }
    }

    /**
     * The order of steps matters. A running emergency owns the tendrils and returns early, and an
     * expired one is ended first. A pending or health-based emergency takes priority over the G
     * and helper logic. Only after that are G, the helper and the Vaelthorn primary lease updated.
     * Any unbonded or dormant state drops all automation state.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(now)) {
            if (player != null) clear(player.m_20148_());
            return;
        }
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (state.emergencyMantle) {
            if (now < state.emergencyUntil) {
                // If the mantle was furled during the emergency it is deployed again, otherwise it
                // is kept up. This runs every tick for the whole window.
                if (profile.mantleFurled) {
                    profile.mantleFurled = false;
                    TendrilMantle.deploy(player, level, profile, 200);
                } else {
                    TendrilMantle.ensureUp(player, level, profile, 200);
                }
                return;
            }
            endEmergencyMantle(player, level, profile, state, now);
        }
        // Either the damage-armed flag or current health at or below the threshold can start an
        // emergency, but only after the rearm delay.
        if (now >= state.emergencyRearmAt && (state.forceEmergency || player.m_21223_() <= nearDeathThreshold(player))) {
            beginEmergencyMantle(player, level, profile, state, now);
            return;
        }
        // Cleared here so that a flag armed during the rearm delay does not fire later.
        state.forceEmergency = false;

        boolean inCombat = now <= state.combatUntil;
        SymbioteVariant identity = SymbioteVariant.forPlayer(player);
        SymbioteVariant.MobPhenotype phenotype = identity.mobPhenotype();
        int nearbyHostiles = 0;
        if (inCombat) {
            // While in combat the hostile count is rescanned at most every 5 ticks. The starting
            // lastHostileScan is far in the past, so the first combat tick scans at once.
            if (now - state.lastHostileScan >= 5L) {
                state.lastHostileScan = now;
                state.cachedHostiles = nearbyHostileCount(player, level, 11.0D);
            }
            nearbyHostiles = state.cachedHostiles;
        } else {
            state.cachedHostiles = 0;
        }
        // A max health of zero or less counts as full health, which avoids a division by zero.
        float healthRatio = player.m_21233_() <= 0.0F ? 1.0F : player.m_21223_() / player.m_21233_();
        boolean wantsG = false;
        // G is never wanted outside combat, so an automatically enabled G is turned off once the
        // combat window runs out.
        if (inCombat) {
            if (identity == SymbioteVariant.VAELTHORN && profile.livingArmorActive) {
                wantsG = true;
            } else if (identity == SymbioteVariant.PRAETYR) {
                wantsG = healthRatio <= 0.35F || nearbyHostiles >= 3 || (now <= state.dangerUntil && nearbyHostiles >= 2);
            } else wantsG = switch (phenotype) {
                case PREDATOR -> true;
                case GUARDIAN, NEGATIVE -> now <= state.dangerUntil || healthRatio <= 0.75F || nearbyHostiles >= 1;
                // Example for ROYAL at 20 max health: at 12 health (0.60) G is wanted with no
                // hostiles. At 13 it needs two visible hostiles or an open danger window.
                case ROYAL -> now <= state.dangerUntil || healthRatio <= 0.60F || nearbyHostiles >= 2;
                case ANOMALIES -> now <= state.dangerUntil || nearbyHostiles >= 1;
            };
        }
        updateAutonomousG(player, level, profile, state, wantsG);

        // Caídas, agua, fuego, hambre o poca salud mantienen al ayudante
        // activo durante un rato, siempre que no se esté en combate.
        boolean utilityNeed = player.f_19789_ >= 3.0F
                || player.m_20069_()
                || player.m_6060_()
                || player.m_36324_().m_38702_() <= 8
                || healthRatio <= 0.55F;
        // Each tick with a need pushes the deadline to now + 240, so the helper stays wanted for
        // 240 ticks after the last need.
        if (utilityNeed) {
            state.helperUntil = Math.max(state.helperUntil, now + HELPER_GRACE_TICKS);
        }
        // Vaelthorn always wants the helper, so the manual-off latch is never reset by the want
        // check. It expires instead once the 300-tick timer set in noteManualHelperChoice is
        // reached.
        if (identity == SymbioteVariant.VAELTHORN && now >= state.vaelHelperReenableAt) {
            state.manualHelperDisableLatch = false;
        }
        boolean wantsHelper = identity == SymbioteVariant.VAELTHORN
                || (now <= state.helperUntil && !inCombat);
        updateAutonomousHelper(player, level, profile, state, wantsHelper);

        // When the mantle was opened automatically under living armor, it is furled again once the
        // lease from noteVaelPrimaryLease has expired and G is off. Losing living armor drops the
        // lease and its ownership.
        if (identity == SymbioteVariant.VAELTHORN) {
            if (!profile.livingArmorActive) {
                state.vaelPrimaryUtilityUntil = 0L;
                state.vaelPrimaryAutoOwned = false;
            } else if (state.vaelPrimaryAutoOwned
                    && !profile.passiveAttackEnabled
                    && now > state.vaelPrimaryUtilityUntil
                    && !profile.mantleFurled) {
                profile.mantleFurled = true;
                TendrilMantle.dismiss(player, level);
                state.vaelPrimaryAutoOwned = false;
                SymbioteTracker.get(level).persist(player);
                ModNetwork.syncToPlayer(level, player);
            }
        }
    }

    /**
     * Turns G on only when it is off, and records autoG when it does. Turns G off only when autoG
     * says this class turned it on, so a manual enable is never undone. A manual-off latch blocks
     * re-enabling until a tick where G is not wanted.
     */
    private static void updateAutonomousG(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          RuntimeState state, boolean wanted) {
        if (!wanted) state.manualGDisableLatch = false;
        if (wanted) {
            if (state.manualGDisableLatch) return;
            if (!profile.passiveAttackEnabled) {
                TendrilMantle.setPassiveAttackModeAutonomous(player, level, profile, true);
                state.autoG = true;
            }
        } else if (state.autoG) {
            if (profile.passiveAttackEnabled) {
                TendrilMantle.setPassiveAttackModeAutonomous(player, level, profile, false);
            }
            state.autoG = false;
        }
    }

    /**
     * Same pattern as updateAutonomousG, applied to the helper with its own auto flag and latch.
     */
    private static void updateAutonomousHelper(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                               RuntimeState state, boolean wanted) {
        if (!wanted) state.manualHelperDisableLatch = false;
        if (wanted) {
            if (state.manualHelperDisableLatch) return;
            if (!profile.helperEnabled) {
                SymbioteHelper.setAutonomousEnabled(player, level, profile, true);
                state.autoHelper = true;
            }
        } else if (state.autoHelper) {
            if (profile.helperEnabled) {
                SymbioteHelper.setAutonomousEnabled(player, level, profile, false);
            }
            state.autoHelper = false;
        }
    }

    /**
     * El jugador usó un control manual de tentáculos. Si el manto de emergencia
     * está activo, se repliega y se restauran G y el ayudante que había antes.
     */
    public static void yieldToManualTentacleControl(ServerPlayer player, ServerLevel level,
                                                    SymbioteProfile profile) {
        if (player == null || level == null || profile == null) return;
        RuntimeState state = RUNTIME.get(player.m_20148_());
        // Does nothing unless an emergency mantle is running.
        if (state == null || !state.emergencyMantle) return;
        profile.mantleFurled = true;
        TendrilMantle.dismiss(player, level);
        // Unlike endEmergencyMantle, the saved settings are written straight into the profile
        // fields instead of going through the autonomous setters.
        profile.passiveAttackEnabled = state.restoreG;
        profile.helperEnabled = state.restoreHelper;
        state.emergencyMantle = false;
        state.emergencyUntil = 0L;
        state.forceEmergency = false;
        state.emergencyRearmAt = level.m_46467_() + EMERGENCY_REARM_DELAY;
        state.autoG = state.restoreAutoG;
        state.autoHelper = state.restoreAutoHelper;
        state.restoreG = false;
        state.restoreHelper = false;
        state.restoreAutoG = false;
        state.restoreAutoHelper = false;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Extends the lease to at least one tick from now and never shortens it. autoOpened lets tick
     * furl the mantle once the lease runs out. Example: holdTicks 0 at time 500 gives a lease
     * until 501.
     */
    public static void noteVaelPrimaryLease(ServerPlayer player, long holdTicks, boolean autoOpened) {
        if (player == null) return;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        long now = player.m_284548_().m_46467_();
        state.vaelPrimaryUtilityUntil = Math.max(state.vaelPrimaryUtilityUntil,
                now + Math.max(1L, holdTicks));
        if (autoOpened) state.vaelPrimaryAutoOwned = true;
    }

    public static void noteManualPrimaryChoice(ServerPlayer player) {
        if (player == null) return;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // La orden explícita del jugador reemplaza a la apertura automática:
        // ya no se repliega el manto solo cuando venza la utilidad.
        state.vaelPrimaryAutoOwned = false;
        state.vaelPrimaryUtilityUntil = 0L;
    }

    public static void noteManualGChoice(ServerPlayer player, boolean enabled) {
        if (player == null) return;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // The player now owns this setting, so the automation will not switch it off.
        state.autoG = false;
        // Una desactivación manual del automatismo es respetada mientras siga
        // el mismo episodio de combate. Al activarlo vuelve a quedar libre.
        state.manualGDisableLatch = !enabled;
    }

    public static void noteManualHelperChoice(ServerPlayer player, boolean enabled) {
        if (player == null) return;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        state.autoHelper = false;
        state.manualHelperDisableLatch = !enabled;
        // For Vaelthorn, whose helper is always wanted, a manual off holds for 300 ticks. Turning
        // the helper on clears that timer.
        if (!enabled && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
            state.vaelHelperReenableAt = player.m_284548_().m_46467_() + 300L;
        } else if (enabled) {
            state.vaelHelperReenableAt = 0L;
        }
    }

    /**
     * Snapshots G, the helper and their auto flags before switching both off, so the end or a
     * manual yield can restore them exactly. It then opens the mantle, persists the profile and
     * syncs it.
     */
    private static void beginEmergencyMantle(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                             RuntimeState state, long now) {
        state.forceEmergency = false;
        state.emergencyMantle = true;
        state.emergencyUntil = now + EMERGENCY_MANTLE_TICKS;
        state.restoreG = profile.passiveAttackEnabled;
        state.restoreHelper = profile.helperEnabled;
        state.restoreAutoG = state.autoG;
        state.restoreAutoHelper = state.autoHelper;
        if (profile.passiveAttackEnabled) {
            TendrilMantle.setPassiveAttackModeAutonomous(player, level, profile, false);
        }
        if (profile.helperEnabled) {
            SymbioteHelper.setAutonomousEnabled(player, level, profile, false);
        }
        state.autoG = false;
        state.autoHelper = false;
        profile.mantleFurled = false;
        TendrilMantle.deploy(player, level, profile, 200);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Furls the mantle and starts the rearm delay. It re-enables only what was on when the
     * emergency began, and puts the auto flags back so each setting has the same owner as before.
     */
    private static void endEmergencyMantle(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                           RuntimeState state, long now) {
        profile.mantleFurled = true;
        TendrilMantle.dismiss(player, level);
        state.emergencyMantle = false;
        state.emergencyUntil = 0L;
        state.emergencyRearmAt = now + EMERGENCY_REARM_DELAY;
        if (state.restoreG) {
            TendrilMantle.setPassiveAttackModeAutonomous(player, level, profile, true);
        }
        if (state.restoreHelper) {
            SymbioteHelper.setAutonomousEnabled(player, level, profile, true);
        }
        state.autoG = state.restoreAutoG;
        state.autoHelper = state.restoreAutoHelper;
        state.restoreG = false;
        state.restoreHelper = false;
        state.restoreAutoG = false;
        state.restoreAutoHelper = false;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * 20% of max health, but never below 4. A max of 20 gives 4, a max of 40 gives 8, and a max of
     * 10 still gives 4.
     */
    private static float nearDeathThreshold(ServerPlayer player) {
        return Math.max(4.0F, player.m_21233_() * 0.20F);
    }

    private static int nearbyHostileCount(ServerPlayer player, ServerLevel level, double range) {
        // Counts Enemy-type living entities within range blocks of the player's box that pass both
        // entity checks and are in direct line of sight per TendrilPathing.
        return level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                mob -> mob instanceof Enemy && mob.m_6084_() && !mob.m_7307_(player)
                        && TendrilPathing.hasDirectLineOfSight(player, mob)).size();
    }

    public static void clear(UUID playerId) {
        // Removes everything, including a running emergency's saved settings, without restoring
        // anything.
        if (playerId != null) RUNTIME.remove(playerId);
    }

    /**
     * All times are in game ticks. Fields start at zero, so a fresh state has no open windows and
     * no rearm delay.
     */
    private static final class RuntimeState {
        long lastHostileScan = -2305843009213693952L;
        int cachedHostiles;
        long combatUntil;
        long dangerUntil;
        long helperUntil;
        long vaelHelperReenableAt;
        long vaelPrimaryUtilityUntil;
        boolean vaelPrimaryAutoOwned;
        boolean autoG;
        boolean autoHelper;
        /**
         * Set by a manual off and cleared on a tick where the matching feature is not wanted.
         */
        boolean manualGDisableLatch;
        boolean manualHelperDisableLatch;
        boolean forceEmergency;
        boolean emergencyMantle;
        long emergencyUntil;
        long emergencyRearmAt;
        /**
         * Snapshot taken when an emergency starts and cleared once it has been restored.
         */
        boolean restoreG;
        boolean restoreHelper;
        boolean restoreAutoG;
        boolean restoreAutoHelper;
    }

    private SymbioteTentacleAutonomy() {}
}
