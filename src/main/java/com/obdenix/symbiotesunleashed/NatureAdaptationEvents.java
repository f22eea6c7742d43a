/*
 * Runs adaptation rules for bonded players whose profile VaelthornAdaptiveCore counts as nature.
 * Each server player tick first runs the disruption tick. It then either clears everything, when
 * adaptation is disabled or fullHiding is set, or handles a lasting fire flag, a penalty check
 * every 10 ticks and effect cleanup before calling tickNatureBiology. Separate highest-priority
 * handlers check hasActiveFullAdaptation with indices 1, 5 and 7 to cancel mob attacks, target
 * changes, fall damage and cancelable game events. Two flags in the player's persistent data are
 * shared between the tick handler and clearEnvironmentalPenalties.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class NatureAdaptationEvents {
    private static final String PERMANENT_FIRE = "nature_permanent_fire_until_water";
    private static final String ENVIRONMENT_PENALTY = "nature_unadapted_environment_penalty";

    private NatureAdaptationEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !VaelthornAdaptiveCore.isNature(player, profile)) {
            return;
        }
        // Runs before the disabled and hiding checks, so the disruption keeps ticking in those
        // states too.
        VaelthornAdaptiveCore.tickVaelsBaneDisruption(player, profile);
        // Both early exits also skip tickNatureBiology for this tick.
        if (VaelthornAdaptiveCore.isAdaptationDisabled(player)) {
            clearEnvironmentalPenalties(player);
            VaelthornAdaptiveCore.clearNatureAdaptationEffects(player);
            return;
        }
        if (profile.fullHiding) {
            clearEnvironmentalPenalties(player);
            VaelthornAdaptiveCore.clearNatureAdaptationEffects(player);
            return;
        }

        // Adaptation index 1 removes the fire flag and keeps it from being set this tick.
        boolean thermalAdapted = VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 1);
        CompoundTag persistent = player.getPersistentData();
        if (thermalAdapted) {
            persistent.m_128473_(PERMANENT_FIRE);
        } else if (player.m_20072_()) {
            persistent.m_128473_(PERMANENT_FIRE);
            player.m_20095_();
        } else {
            // Any positive m_20094_ value sets the flag. Once set, each tick pushes the value back
            // to at least 40, so it never runs out until the m_20072_ branch or index 1 clears it.
            if (player.m_20094_() > 0) {
                persistent.m_128379_(PERMANENT_FIRE, true);
            }
            if (persistent.m_128471_(PERMANENT_FIRE)) {
                player.m_7311_(Math.max(player.m_20094_(), 40));
            }
        }

        // Once every 10 game ticks, offset by player id so players are spread out. floorMod keeps
        // the long result non-negative.
        if (Math.floorMod(player.m_284548_().m_46467_() + player.m_19879_(), 10L) == 0L) {
            int environment = VaelthornAdaptiveCore.currentEnvironmentType(player);
            // Seven of the environment codes count as penalized. Any other code, such as 0 or 4,
            // never carries a penalty.
            boolean penalizedZone = environment == 2
                    || environment == 6
                    || environment == 1
                    || environment == 5
                    || environment == 3
                    || environment == 7
                    || environment == 8;
            // Full adaptation needs a matching memory type, progress of at least 100 and no active
            // disruption.
            boolean fullyAdaptedHere = profile.vaelBioMemoryType == environment
                    && profile.vaelBioProgress >= 100
                    && !VaelthornAdaptiveCore.isVaelsBaneDisruptionActive(player);
            CompoundTag natureData = player.getPersistentData();
            // In the f_46428_ level the f_19597_ penalty is never reapplied (see below). A
            // leftover one with this handler's shape (amplifier 2, at most 25 ticks left) is
            // removed, while longer or different ones from other sources stay.
            if (player.m_284548_().m_46472_().equals(Level.f_46428_) && natureData.m_128471_(ENVIRONMENT_PENALTY)) {
                MobEffectInstance previousSlow = player.m_21124_(MobEffects.f_19597_);
                if (previousSlow != null && previousSlow.m_19564_() == 2 && previousSlow.m_19557_() <= 25) {
                    player.m_21195_(MobEffects.f_19597_);
                }
            }
            // The penalty effects last 20 ticks and are renewed every 10 ticks. They therefore
            // stay on while the player remains in the zone and lapse within 20 ticks after
            // leaving, even if the removal below misses.
            if (penalizedZone && !fullyAdaptedHere) {
                natureData.m_128379_(ENVIRONMENT_PENALTY, true);
                if (!player.m_284548_().m_46472_().equals(Level.f_46428_)) {
                    VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19597_, 20, 2, false, false, true));
                }
                VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19613_, 20, 2, false, false, true));
            } else if (natureData.m_128471_(ENVIRONMENT_PENALTY)) {
                natureData.m_128473_(ENVIRONMENT_PENALTY);
                MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
                if (slow != null && slow.m_19564_() == 2 && slow.m_19557_() <= 25) {
                    player.m_21195_(MobEffects.f_19597_);
                }
                MobEffectInstance weak = player.m_21124_(MobEffects.f_19613_);
                if (weak != null && weak.m_19564_() == 2 && weak.m_19557_() <= 25) {
                    player.m_21195_(MobEffects.f_19613_);
                }
            }
        }
        // Index 5 removes any f_19620_ effect, whatever its source.
        if (VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 5)
                && player.m_21023_(MobEffects.f_19620_)) {
            player.m_21195_(MobEffects.f_19620_);
        }
        VaelthornAdaptiveCore.tickNatureBiology(player, profile);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVibration(VanillaGameEvent event) {
        // Only cancelable events caused by a server player are considered.
        if (!(event.getCause() instanceof ServerPlayer player) || !event.isCancelable()) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Only index 7 is checked here; bonding and fullHiding are not.
        if (profile != null && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 7)) {
            event.setCanceled(true);
        }
    }

    /**
     * Null-safe and public. Unlike the tick path, it removes an effect only when m_19572_ is also
     * false. The fire flag is dropped whatever the penalty flag says.
     */
    public static void clearEnvironmentalPenalties(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128473_(PERMANENT_FIRE);
        if (data.m_128471_(ENVIRONMENT_PENALTY)) {
            data.m_128473_(ENVIRONMENT_PENALTY);
            MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
            if (slow != null && slow.m_19564_() == 2 && slow.m_19557_() <= 25 && !slow.m_19572_()) {
                player.m_21195_(MobEffects.f_19597_);
            }
            MobEffectInstance weak = player.m_21124_(MobEffects.f_19613_);
            if (weak != null && weak.m_19564_() == 2 && weak.m_19557_() <= 25 && !weak.m_19572_()) {
                player.m_21195_(MobEffects.f_19613_);
            }
        }
    }

    /**
     * Environment 1 in the f_46429_ level affects any Mob within 48 blocks that targets the
     * player. Environment 5 in f_46430_ affects only EnderMan within 64 blocks. Their target is
     * cleared and m_26573_ is called on their m_21573_. Any other pairing does nothing.
     */
    public static void pacifyExistingTargets(ServerPlayer player, int environment) {
        if (player == null) {
            return;
        }
        if (environment == 1 && player.m_284548_().m_46472_().equals(Level.f_46429_)) {
            for (Mob mob : player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(48.0D),
                    m -> m.m_6084_() && m.m_5448_() == player)) {
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
        } else if (environment == 5
                && player.m_284548_().m_46472_().equals(Level.f_46430_)) {
            for (EnderMan ender : player.m_284548_().m_6443_(EnderMan.class, player.m_20191_().m_82400_(64.0D),
                    e -> e.m_6084_() && e.m_5448_() == player)) {
                ender.m_6710_(null);
                ender.m_21573_().m_26573_();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Unlike the attack and target handlers, this has no bonded check. Distance, multiplier
        // and f_19789_ are all zeroed so no fall damage builds up.
        if (profile != null && !profile.fullHiding && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 5)) {
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
            player.f_19789_ = 0.0F;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only attacks whose m_7639_ source is a Mob are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getSource().m_7639_() instanceof Mob attacker)) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.fullHiding) {
            return;
        }
        // The first branch wins. In f_46429_ with index 1 every mob attack is cancelled. Otherwise
        // only EnderMan in f_46430_ with index 5. Either way the attacker's target is cleared.
        if (player.m_284548_().m_46472_().equals(Level.f_46429_)
                && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 1)) {
            event.setCanceled(true);
            attacker.m_6710_(null);
        } else if (attacker instanceof EnderMan
                && player.m_284548_().m_46472_().equals(Level.f_46430_)
                && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 5)) {
            event.setCanceled(true);
            attacker.m_6710_(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Follows the attack rules, but cancels the target change itself instead of clearing it
        // later.
        if (event.getEntity() instanceof Mob mob && event.getNewTarget() instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (profile == null || !profile.stage.isBonded() || profile.fullHiding) {
                return;
            }
            if (player.m_284548_().m_46472_().equals(Level.f_46429_)
                    && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 1)) {
                event.setCanceled(true);
            } else if (mob instanceof EnderMan
                    && player.m_284548_().m_46472_().equals(Level.f_46430_)
                    && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, profile, 5)) {
                event.setCanceled(true);
            }
        }
    }
}
