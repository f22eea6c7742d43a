/*
 * Drives the Biohazard symbiote type on the server. The per-tick handler keeps attributes and
 * profile registry marks consistent, applies periodic effects and water infection, and runs a
 * low-health takeover. During that takeover the symbiote picks a victim, walks the host toward it
 * and attacks with tendrils and melee. Takeover state, the current target's UUID and attack
 * cooldown timestamps live in the player's persistent NBT, so they are shared between ticks and
 * between the helpers. A separate damage handler scales the outgoing damage of a Biohazard host
 * while a specific effect is on them.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BiohazardEvents {
    /**
     * Any modifier under this UUID is only ever removed here, never added.
     */
    private static final UUID EXTRA_HEALTH_UUID = UUID.fromString("4b4c3bc7-6df8-40b5-95fe-4a4bf84f78b4");
    /**
     * A single modifier UUID, so updateAttributes can find and replace its own speed modifier
     * instead of stacking copies.
     */
    private static final UUID SLOWNESS_UUID = UUID.fromString("da30e13c-5282-41f5-b5b1-1d65b0bd0ce8");

    private BiohazardEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side is handled, so all logic runs once per tick per
        // server player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Non-Biohazard players are cleaned up every tick, which removes the modifiers soon after
        // the type is switched away.
        if (!BiohazardState.isBiohazard(player)) {
            removeAttributes(player);
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            removeAttributes(player);
            return;
        }

        // The marks and attributes are reasserted every tick, so config changes and type switches
        // made elsewhere converge without a separate hook.
        markProfile(profile);
        updateAttributes(player);

        // Clamps stamina to the current maximum, which may have dropped since the value was
        // stored.
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }

        long now = level.m_46467_();

        // Runs every 5 ticks while player.m_20072_() holds, passing the player's block position.
        if (now % 5L == 0L && player.m_20072_()) {
            BiohazardWaterInfection.touch(level, player.m_20183_());
        }

        // Refreshed every 20 ticks with a duration and amplifier taken from config. This keeps the
        // effect running as long as the refresh duration is longer than the 20-tick gap.
        if (now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_,
                    ApexConfig.i("biohazard.regenerationRefreshTicks"),
                    ApexConfig.i("biohazard.regenerationAmplifier"),
                    true,
                    false,
                    false
            ));
        }

        // While autonomous host control is active, the takeover and targeting logic is skipped
        // entirely, so the two systems never steer the host in the same tick.
        if (AutonomousHostControl.isActive(player.m_20148_())) {
            return;
        }

        tickCriticalTakeover(player, level, profile, now);

        // Targeting runs either when control has been granted or during a health-triggered
        // takeover. Otherwise the stored target is dropped so a stale victim is not resumed later.
        if (ControlGrantState.isGranted(player) || player.getPersistentData().m_128471_("biohazard_takeover_active")) {
            tickPsychopathControl(player, level, profile, now);
        } else {
            player.getPersistentData().m_128473_("biohazard_takeover_target");
        }
    }

    /**
     * Lowest priority means the multiplier scales the amount after other handlers have adjusted
     * it. For example, 6 damage with a multiplier of 1.5 becomes 9.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // The event entity must differ from the attacker, so self-inflicted damage is never
        // scaled.
        if (!(source.m_7639_() instanceof ServerPlayer player) || !BiohazardState.isBiohazard(player) || event.getEntity() == player) {
            return;
        }

        if (!player.m_21023_(MobEffects.f_19614_)) {
            return;
        }

        event.setAmount(event.getAmount() * ApexConfig.f("biohazard.poisonedDamageMultiplier"));
    }

    private static void tickCriticalTakeover(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // The maximum is floored at 1 so the ratio never divides by zero.
        double max = Math.max(1.0D, player.m_21233_());
        double ratio = player.m_21223_() / max;
        boolean active = player.getPersistentData().m_128471_("biohazard_takeover_active");

        // The two thresholds form a hysteresis band. With, say, 0.3 and 0.6 on 20 max health,
        // takeover starts at 6 health or below and ends only at 12 or above, while values between
        // leave the state unchanged. Returning right after activation skips the release check that
        // tick.
        if (!active && ratio <= ApexConfig.d("biohazard.takeoverThreshold")) {
            player.getPersistentData().m_128379_("biohazard_takeover_active", true);
            if (!profile.livingArmorActive) {
                LivingArmor.forceOn(player, level, profile);
            }
            VoiceLines.sendLiteral(player, "Enough. I am taking this.", 2);
            return;
        }

        if (active && ratio >= ApexConfig.d("biohazard.releaseThreshold")) {
            player.getPersistentData().m_128379_("biohazard_takeover_active", false);
            player.getPersistentData().m_128473_("biohazard_takeover_target");
            // Seizures are stopped on release only without a control grant. With a grant,
            // tickPsychopathControl keeps running and still owns them.
            if (!ControlGrantState.isGranted(player)) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, level, profile, "biohazard_host_stable");
                }
                if (DeepSeizure.isActive(player.m_20148_())) {
                    DeepSeizure.abort(player, level, profile, "biohazard_host_stable");
                }
            }
            VoiceLines.sendLiteral(player, "Fine. You're stable again.", 0);
        }
    }

    private static void tickPsychopathControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }

        LivingEntity target = resolveTarget(player, level);
        // The stored target is dropped when it is gone, dead, no longer a valid victim or outside
        // psychoRange. Range is compared in squared distance against range times range. Running
        // seizures are aborted before retargeting so they do not keep walking toward the old
        // target.
        if (target == null || !target.m_6084_() || player.m_20280_(target) > ApexConfig.d("biohazard.psychoRange") * ApexConfig.d("biohazard.psychoRange")) {
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile, "biohazard_retarget");
            }
            if (DeepSeizure.isActive(player.m_20148_())) {
                DeepSeizure.abort(player, level, profile, "biohazard_retarget");
            }
            target = nearestVictim(player, level, ApexConfig.d("biohazard.psychoRange"));
            if (target == null) {
                player.getPersistentData().m_128473_("biohazard_takeover_target");
                return;
            }
            // The UUID is stored so resolveTarget can find the same victim again on later ticks.
            player.getPersistentData().m_128362_("biohazard_takeover_target", target.m_20148_());
        }

        if (!WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_())) {
            // A walk seizure is started only when neither seizure type is running. It receives the
            // target's block position at that moment.
            WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        }

        double distanceSq = player.m_20280_(target);

        long lastTendril = player.getPersistentData().m_128454_("biohazard_last_tendril");
        // The tendril reach is 14 blocks, compared as squared distance against 196. The finisher
        // is tried first and the plain strike plus direct damage only if it fails. The timestamp
        // is written only when one of them succeeds, so a failed attempt is retried on the next
        // tick.
        if (distanceSq <= 14.0D * 14.0D && now - lastTendril >= ApexConfig.i("biohazard.tendrilGap")) {
            float passiveDamage = ApexConfig.f("biohazard.tendrilDamage");
            if (TendrilMantle.tryPassiveFinisher(player, profile, target, passiveDamage)) {
                player.getPersistentData().m_128356_("biohazard_last_tendril", now);
            } else if (TendrilMantle.passiveStrike(player, level, target, 3, 3) != null) {
                player.getPersistentData().m_128356_("biohazard_last_tendril", now);
                target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
            }
        }

        long lastAttack = player.getPersistentData().m_128454_("biohazard_last_attack");
        // Melee needs the target within 3.5 blocks (12.25 squared) and its own cooldown, separate
        // from the tendril cooldown.
        if (distanceSq <= 3.5D * 3.5D && now - lastAttack >= ApexConfig.i("biohazard.meleeGap")) {
            player.getPersistentData().m_128356_("biohazard_last_attack", now);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            player.m_5706_(target);
        }

        // A target killed this tick is cleared so the next tick selects a new victim.
        if (!target.m_6084_()) {
            player.getPersistentData().m_128473_("biohazard_takeover_target");
        }
    }

    /**
     * The stored target is revalidated every tick, so a victim that breaks line of sight or
     * becomes ineligible is treated as missing.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, ServerLevel level) {
        if (!player.getPersistentData().m_128403_("biohazard_takeover_target")) {
            return null;
        }

        Entity entity = level.m_8791_(player.getPersistentData().m_128342_("biohazard_takeover_target"));
        return entity instanceof LivingEntity living && validVictim(player, level, living) ? living : null;
    }

    /**
     * Searches an axis-aligned box grown by range on every side, then sorts matches by squared
     * distance and returns the closest, or null when there are none.
     */
    private static LivingEntity nearestVictim(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, entity -> validVictim(player, level, entity));
        if (targets.isEmpty()) {
            return null;
        }

        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets.get(0);
    }

    /**
     * Rejects the host itself, dead entities, armor stands and anything without direct line of
     * sight. Players are also rejected when m_7500_ or m_5833_ holds, or when the server's
     * m_129799_ check is false.
     */
    private static boolean validVictim(ServerPlayer player, ServerLevel level, LivingEntity entity) {
        if (entity == player || !entity.m_6084_() || entity instanceof ArmorStand || !TendrilPathing.hasDirectLineOfSight(player, entity)) {
            return false;
        }

        if (entity instanceof ServerPlayer other) {
            if (other.m_7500_() || other.m_5833_()) {
                return false;
            }
            if (!level.m_7654_().m_129799_()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the Biohazard mark and clears the listed other type marks, so the profile carries the
     * Biohazard mark rather than a conflicting one.
     */
    private static void markProfile(SymbioteProfile profile) {
        BiohazardProfileRegistry.mark(profile, true);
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
        VesperaProfileRegistry.mark(profile, false);
    }

    private static void updateAttributes(ServerPlayer player) {
        AttributeInstance legacyHealth = player.m_21051_(Attributes.f_22276_);
        if (legacyHealth != null) {
            legacyHealth.m_22120_(EXTRA_HEALTH_UUID);
        }

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            double amount = ApexConfig.d("biohazard.speedPenalty");
            AttributeModifier existing = speed.m_22111_(SLOWNESS_UUID);
            // Swaps the modifier only when it is missing or differs from config by more than 1e-6.
            // This avoids re-adding it every tick while still following config changes.
            if (existing == null || Math.abs(existing.m_22218_() - amount) > 0.000001D) {
                if (existing != null) {
                    speed.m_22130_(existing);
                }
                speed.m_22118_(new AttributeModifier(
                        SLOWNESS_UUID,
                        "Biohazard heavy body",
                        amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                ));
            }
        }
    }

    /**
     * Tolerates null. It removes both modifiers under their fixed UUIDs and clamps current health
     * down to the maximum afterwards, since that maximum can fall when a modifier is removed.
     */
    public static void removeAttributes(ServerPlayer player) {
        if (player == null) {
            return;
        }

        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22120_(EXTRA_HEALTH_UUID);
        }

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SLOWNESS_UUID);
        }

        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }
}
