/*
 * Runs Vespera's passive protection as two damage handlers and a per-player tick. onIncomingDamage
 * absorbs part of each hit on a Vespera player and pays for it with profile stamina and guard
 * strain. onAllyDamage does the same for the nearest Vespera when a mob hurts another player. The
 * tick handler clamps stamina, lets strain recover, keeps the tendril mantle up while guard or
 * evade stamps are live, and applies exhaustion. Exhaustion can also start as soon as stamina runs
 * out or strain reaches its cap. State is shared through the player's persistent data keys
 * (vespera_guard_until, vespera_guard_strain, vespera_exhausted_until and others) plus the
 * tracker's profile, which is persisted after stamina changes.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.Comparator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Vespera's passive shielding: reactive damage absorption paid for with stamina, guard and
 * evade mantle upkeep, strain and exhaustion, protection of nearby allies, and voice lines.
 */
public final class VesperaEvents {
    private VesperaEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!VesperaState.isVespera(player)) return;
        ServerLevel level = player.m_284548_();
        // peek does not load a profile, so a player whose profile is not yet in the tracker is
        // skipped this tick.
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        // Re-marks the profile every tick, so the variant registries follow the current variant
        // even if it changed.
        markProfile(profile);
        // Clamps stamina in case the cap dropped below the current value.
        if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
        long now = level.m_46467_();
        // Strain recovers first, then exhaustion may end the guard stamp, and only then do guard
        // and evade decide whether to keep the mantle up.
        tickStrainRecovery(player, now);
        tickExhaustion(player, profile, now);
        tickGuard(player, level, profile, now);
        tickEvade(player, level, profile, now);
        tickGrantedControl(player, level, profile, now);
        tickPersonality(player, now);
    }

    /**
     * LOWEST priority means this sees the amount left after other hurt handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!VesperaState.isVespera(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        DamageSource source = event.getSource();
        float incoming = event.getAmount();
        if (incoming <= 0f) return;
        long now = level.m_46467_();
        // Only a living attacker other than the player counts as a threat that can trigger an
        // evade.
        LivingEntity threat = source.m_7639_() instanceof LivingEntity living && living != player ? living : null;
        // Flooring max health at 1 keeps the ratio thresholds meaningful if max health reports 0.
        float maxHealth = Math.max(1f, player.m_21233_());
        float projected = player.m_21223_() - incoming;
        // Danger is either one big hit or a hit that leaves 35% of max health or less; for
        // example, with 20 max health, 12 health and 6 incoming, projected is 6, which is at or
        // below 7.
        boolean immediateDanger = incoming >= maxHealth * ApexConfig.f("vespera.dangerHitRatio") || projected <= maxHealth * 0.35f;
        if (immediateDanger) {
            player.getPersistentData().m_128356_("vespera_guard_until", now + ApexConfig.i("vespera.guardDuration"));
            // Evade needs all three: a living threat, a projected health under the stricter
            // critical ratio, and no exhaustion.
            if (threat != null && projected <= maxHealth * ApexConfig.f("vespera.criticalRatio") && !VesperaState.isExhausted(player)) {
                beginEvade(player, level, profile, threat, now);
            }
        }
        // Sources with this tag skip absorption entirely; they only add strain, capped at
        // bypassStrainCap. The guard stamp set above still applies.
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            addStrain(player, Math.min(ApexConfig.f("vespera.bypassStrainCap"), incoming), now);
            return;
        }
        // An exhausted Vespera takes the full hit.
        if (VesperaState.isExhausted(player)) return;
        float strain = clampStrain(player.getPersistentData().m_128457_("vespera_guard_strain"));
        float baseReduction = profile.livingArmorActive ? ApexConfig.f("vespera.fullBodyReduction") : ApexConfig.f("vespera.localizedReduction");
        // Strain weakens the shield in proportion; for example, with a share of 0.5 and strain at
        // half the exhaust cap, the scale is 1 - 0.5 * 0.5 = 0.75.
        float strainScale = 1f - ApexConfig.f("vespera.strainReductionShare") * (strain / ApexConfig.f("vespera.exhaustStrain"));
        float desiredReduction = Math.max(ApexConfig.f("vespera.minReduction"), baseReduction * strainScale);
        float desiredAbsorbed = incoming * desiredReduction;
        // Cost is rounded up and never below 1, so even a tiny absorption charges stamina.
        int desiredCost = Math.max(1, (int) Math.ceil(desiredAbsorbed * ApexConfig.f("vespera.energyPerAbsorbedDamage")));
        int available = Math.max(0, profile.stamina);
        // With no stamina nothing is absorbed, and exhaustion begins.
        if (available <= 0) {
            triggerExhaustion(player, level, profile, now);
            return;
        }
        // Limited energy also limits protection: absorbed damage is paid for.
        float energyScale = Math.min(1f, available / (float) desiredCost);
        // Trace: incoming 10, desiredReduction 0.5 and 2 energy per damage give desiredCost 10.
        // With 4 stamina the scale is 0.4, reduction 0.2 and absorbed 2, costing 4. Stamina drops
        // to 0, 8 damage lands, and exhaustion starts below.
        float actualReduction = desiredReduction * energyScale;
        float absorbed = incoming * actualReduction;
        // The cost is capped at the stamina available, so stamina cannot go negative here.
        int actualCost = Math.max(1, Math.min(available, (int) Math.ceil(absorbed * ApexConfig.f("vespera.energyPerAbsorbedDamage"))));
        profile.stamina = Math.max(0, profile.stamina - actualCost);
        event.setAmount(Math.max(0f, incoming - absorbed));
        addStrain(player, absorbed * ApexConfig.f("vespera.strainPerAbsorbedDamage"), now);
        shieldParticles(level, player, 8);
        SymbioteTracker.get(level).persist(player);
        // Strain is re-read after addStrain; because addStrain caps it at exhaustStrain, reaching
        // the cap or running out of stamina starts exhaustion.
        if (player.getPersistentData().m_128457_("vespera_guard_strain") >= ApexConfig.f("vespera.exhaustStrain") || profile.stamina <= 0) {
            triggerExhaustion(player, level, profile, now);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAllyDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        // Vespera victims are left to onIncomingDamage, so the two handlers never both act on one
        // hit.
        if (VesperaState.isVespera(victim)) return;
        // Only hostile mobs (Enemy) trigger ally protection, never another player.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker instanceof ServerPlayer || !(attacker instanceof Enemy)) return;
        ServerLevel level = victim.m_284548_();
        // Picks the nearest living Vespera other than the victim within allyRange, comparing
        // squared distances.
        ServerPlayer protector = level.m_6907_().stream()
                .filter(candidate -> candidate != victim && candidate.m_6084_() && VesperaState.isVespera(candidate))
                .filter(candidate -> candidate.m_20280_(victim) <= ApexConfig.d("vespera.allyRange") * ApexConfig.d("vespera.allyRange"))
                .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(victim)))
                .orElse(null);
        if (protector == null) return;
        if (VesperaState.isExhausted(protector)) return;
        SymbioteProfile profile = SymbioteTracker.get(level).peek(protector.m_20148_());
        // A protector without the full allyCost in stamina gives no protection at all.
        if (profile == null || profile.stamina < ApexConfig.i("vespera.allyCost")) return;
        long now = level.m_46467_();
        long last = protector.getPersistentData().m_128454_("vespera_last_ally_protect");
        // A missing stamp reads as 0, so the first protection is not held back by the cooldown;
        // afterwards it waits allyCooldown ticks.
        if (now - last < ApexConfig.i("vespera.allyCooldown")) return;
        protector.getPersistentData().m_128356_("vespera_last_ally_protect", now);
        profile.stamina -= ApexConfig.i("vespera.allyCost");
        // For example, an allyReduction of 0.3 lets 70% of the damage through.
        event.setAmount(event.getAmount() * (1f - ApexConfig.f("vespera.allyReduction")));
        addStrain(protector, ApexConfig.f("vespera.allyStrainGain"), now);
        shieldParticles(level, victim, 6);
        VoiceLines.sendLiteral(protector, "Stay behind me. I've got you.", 0);
        SymbioteTracker.get(level).persist(protector);
    }

    private static void tickGuard(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long guardUntil = player.getPersistentData().m_128454_("vespera_guard_until");
        // An expired guard or an exhausted player gets no mantle and no upkeep cost.
        if (guardUntil <= now || VesperaState.isExhausted(player)) return;
        TendrilMantle.ensureUp(player, level, profile, ApexConfig.i("vespera.mantleGuardHoldTicks"));
        // The mantle is refreshed every tick, but upkeep is charged only on world ticks divisible
        // by 20, once per second.
        if (now % 20L != 0L) return;
        // If stamina cannot cover the upkeep, the guard collapses into exhaustion.
        if (profile.trySpendStamina(ApexConfig.i("vespera.guardMaintenanceCost"))) {
            SymbioteTracker.get(level).persist(player);
        } else {
            triggerExhaustion(player, level, profile, now);
        }
    }

    private static void beginEvade(ServerPlayer player, ServerLevel level, SymbioteProfile profile, LivingEntity threat, long now) {
        // Stores the evade end tick and the threat's UUID. tickEvade keeps the mantle up until
        // that tick.
        player.getPersistentData().m_128356_("vespera_evade_until", now + ApexConfig.i("vespera.evadeDuration"));
        player.getPersistentData().m_128362_("vespera_evade_from", threat.m_20148_());
        TendrilMantle.ensureUp(player, level, profile, ApexConfig.i("vespera.mantleGuardHoldTicks"));
        VoiceLines.sendLiteral(player, "Stay back. I will protect you.", 1);
    }

    private static void tickEvade(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long until = player.getPersistentData().m_128454_("vespera_evade_until");
        // Once the evade has expired, both keys are removed; on later ticks the missing key reads
        // as 0 and the removal repeats harmlessly.
        if (until <= now) {
            player.getPersistentData().m_128473_("vespera_evade_until");
            player.getPersistentData().m_128473_("vespera_evade_from");
            return;
        }
        TendrilMantle.ensureUp(player, level, profile, ApexConfig.i("vespera.mantleGuardHoldTicks"));
    }

    private static void tickGrantedControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Vespera has no granted-control behaviour.
    }

    private static void tickStrainRecovery(ServerPlayer player, long now) {
        float strain = clampStrain(player.getPersistentData().m_128457_("vespera_guard_strain"));
        // Nothing happens at zero strain or off the check interval.
        if (strain <= 0f || now % ApexConfig.interval("vespera.strainRecoveryCheck") != 0L) return;
        long lastHit = player.getPersistentData().m_128454_("vespera_last_guard_hit");
        // Recovery is fast only after fastRecoveryDelay ticks without an absorbed hit, because
        // addStrain restamps vespera_last_guard_hit.
        float recovery = now - lastHit >= ApexConfig.i("vespera.fastRecoveryDelay")
                ? ApexConfig.f("vespera.fastRecoveryAmount") : ApexConfig.f("vespera.slowRecoveryAmount");
        player.getPersistentData().m_128350_("vespera_guard_strain", Math.max(0f, strain - recovery));
    }

    private static void tickExhaustion(ServerPlayer player, SymbioteProfile profile, long now) {
        if (!VesperaState.isExhausted(player)) return;
        // Reapplied every tick while exhausted, at amplifier 0 as ambient with no particles or
        // icon, so it stays on for the whole exhaustion and fades out after its duration once
        // exhaustion ends.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                ApexConfig.i("vespera.exhaustWeaknessDuration"), 0, true, false, false));
        // While exhausted, the guard cannot be maintained; end it.
        if (profile.livingArmorActive && now % ApexConfig.interval("vespera.guardMaintenanceInterval") == 0L) {
            player.getPersistentData().m_128356_("vespera_guard_until", now);
        }
    }

    private static void triggerExhaustion(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long existing = player.getPersistentData().m_128454_("vespera_exhausted_until");
        // An exhaustion already running is not extended by further triggers.
        if (existing > now) return;
        player.getPersistentData().m_128356_("vespera_exhausted_until", now + ApexConfig.i("vespera.exhaustDuration"));
        // Ending the guard and filling strain to the cap mean the player recovers from maximum
        // strain afterwards.
        player.getPersistentData().m_128356_("vespera_guard_until", now);
        player.getPersistentData().m_128350_("vespera_guard_strain", ApexConfig.f("vespera.exhaustStrain"));
        // A running walk seizure is aborted unless control has been granted.
        if (WalkSeizure.isActive(player.m_20148_()) && !ControlGrantState.isGranted(player)) {
            WalkSeizure.abort(player, level, profile, "vespera_exhausted");
        }
        VoiceLines.sendLiteral(player, "I need a moment... I can't hold everything at once.", 1);
    }

    private static void addStrain(ServerPlayer player, float amount, long now) {
        float old = clampStrain(player.getPersistentData().m_128457_("vespera_guard_strain"));
        // Negative amounts add nothing, and the total stops at the exhaust cap; the hit stamp is
        // updated in every case, which delays fast recovery.
        player.getPersistentData().m_128350_("vespera_guard_strain", Math.min(ApexConfig.f("vespera.exhaustStrain"), old + Math.max(0f, amount)));
        player.getPersistentData().m_128356_("vespera_last_guard_hit", now);
    }

    private static float clampStrain(float value) {
        // Keeps a stored strain value outside 0..exhaustStrain from affecting the maths.
        return Math.max(0f, Math.min(ApexConfig.f("vespera.exhaustStrain"), value));
    }

    private static void shieldParticles(ServerLevel level, LivingEntity entity, int count) {
        // Particles appear at 55% of the entity's height and spread 0.45 horizontally and 0.65
        // vertically.
        level.m_8767_(ParticleTypes.f_123810_,
                entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55, entity.m_20189_(),
                count, 0.45, 0.65, 0.45, 0.01);
    }

    private static void tickPersonality(ServerPlayer player, long now) {
        // Voice chatter needs the cooldown since the last line to have passed.
        if (now - player.getPersistentData().m_128454_("vespera_last_chatter") < ApexConfig.i("vespera.chatterCooldown")) return;
        // The chatter is a 1-in-N roll; Math.max keeps the bound at least 1 if the config value is
        // zero or negative.
        if (player.m_217043_().m_188503_(Math.max(1, ApexConfig.i("vespera.chatterRollDenominator"))) != 0) return;
        // The stamp is set only when a line is actually sent, so failed rolls do not restart the
        // cooldown.
        player.getPersistentData().m_128356_("vespera_last_chatter", now);
        String[] lines = {
                "You don't have to be fearless. I'll cover you.",
                "Careful. I would rather bend than let you break.",
                "We're safe for now. That's enough for me.",
                "I can feel every impact. Don't worry—I can still hold.",
                "Stay close to the others. I can protect more than just us."
        };
        VoiceLines.sendLiteral(player, lines[player.m_217043_().m_188503_(lines.length)], 0);
    }

    private static void markProfile(SymbioteProfile profile) {
        // Mark the profile as Vespera and clear every other variant mark.
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        RayquazaProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, true);
    }
}
