/*
 * Adjusts bonded symbiote players by variant: a throttled server tick handler refreshes health and
 * knockback modifiers and short effects, while two damage handlers scale the damage taken and
 * dealt. The handlers share timestamps and an anomaly band kept in the player's persistent
 * CompoundTag under the su_balance_ keys, so damage taken sets deadlines that later ticks and
 * attacks read. Each handler looks up the profile through SymbioteTracker and skips players
 * without a bonded, non-fullHiding profile. variantFor then resolves the variant; hybrid variants
 * take their own branch and the rest branch on mobPhenotype. Losing the bond or logging out
 * removes the shared modifiers.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SymbioteBalanceEvents {
    /**
     * A fixed UUID lets applyKnockback and clearSharedAttributes find, replace and remove the same
     * modifier on every pass instead of stacking new ones.
     */
    private static final UUID KNOCKBACK_UUID = UUID.fromString("372aa345-cbc4-4f05-bf5e-bb5587e2c347");

    /**
     * Keys in the player's persistent data. LAST_HURT, GUARDIAN_FURY, HYBRID_ADAPT and the two
     * cooldowns hold game-time stamps, while ANOMALY_BAND holds an int from 0 to 3.
     */
    private static final String LAST_HURT = "su_balance_last_hurt";
    private static final String GUARDIAN_FURY = "su_balance_guardian_fury_until";
    private static final String ANOMALY_BAND = "su_balance_anomaly_band";
    private static final String ANOMALY_MUTATION_CD = "su_balance_anomaly_mutation_cd";
    private static final String HYBRID_ADAPT = "su_balance_hybrid_adapt_until";
    private static final String NEGATIVE_SUPPRESS_CD = "su_balance_negative_suppress_cd";

    private SymbioteBalanceEvents() {
    }

    /**
     * Runs at LOWEST priority in the END phase, for server players only. Work runs only when
     * f_19797_ is a multiple of 10, and the effects given last 25 or 30 ticks, so each one
     * overlaps the next pass. Inner branches throttle further with multiples of 20 and 40.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if ((player.f_19797_ % 10) != 0) {
            return;
        }

        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        // Missing, unbonded or fullHiding profiles have the health and knockback modifiers
        // stripped on each pass, so these bonuses end when the bond does.
        if (profile == null || !profile.stage.isBonded() || profile.fullHiding) {
            clearSharedAttributes(player);
            return;
        }

        SymbioteBalance.applyHealth(player, profile);
        SymbioteVariant variant = variantFor(profile);
        if (variant == null) {
            return;
        }
        applyKnockback(player, variant);

        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();

        if (isHybrid(variant)) {
            // The hybrid effect starts at 35% of m_21233_ or less, e.g. 7 of 20. Hybrids return
            // before the phenotype switch.
            if (player.m_21223_() <= player.m_21233_() * 0.35F) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, true, false, false));
            }
            if (player.m_20142_()) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 0, true, false, false));
            }
            return;
        }

        // AGENT and ALL_BLACK only get knockback handling, which for them is zero and removes the
        // modifier, and no phenotype effects.
        if (variant == SymbioteVariant.AGENT || variant == SymbioteVariant.ALL_BLACK) {
            return;
        }

        switch (variant.mobPhenotype()) {
            case GUARDIAN -> {
                // GUARDIAN_FURY is a deadline set by incomingDamage. An absent key reads as 0, so
                // there is no fury before the first qualifying hit.
                long furyUntil = data.m_128454_(GUARDIAN_FURY);
                if (now < furyUntil) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, 0, true, false, false));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 30, 0, true, false, false));
                }

                // Regen needs a recorded hit (LAST_HURT > 0) at least 160 game ticks ago. Because
                // this pass already runs on multiples of 10, the modulo 40 check gives one point
                // per 40 values of f_19797_. E.g. hurt at game time 1000, healing resumes from
                // 1160.
                long lastHurt = data.m_128454_(LAST_HURT);
                if (lastHurt > 0 && (now - lastHurt) >= 160 && (player.f_19797_ % 40) == 0 && player.m_21223_() < player.m_21233_()) {
                    player.m_5634_(1.0F);
                }
            }
            case ROYAL -> {
                // PRAETYR is the ROYAL variant left out of the aura, the damage reduction and the
                // knockback bonus.
                if (variant != SymbioteVariant.PRAETYR && (player.f_19797_ % 20) == 0) {
                    applyRoyalDominionAura(player);
                }
            }
            case NEGATIVE -> {
                if ((player.f_19797_ % 40) == 0 && player.m_21223_() < player.m_21233_()) {
                    player.m_5634_(1.0F);
                }
            }
            case ANOMALIES -> {
                // A non-positive m_21233_ counts as full health, which avoids a division by zero.
                float ratio = player.m_21233_() <= 0.0F ? 1.0F : player.m_21223_() / player.m_21233_();
                if (ratio < 0.35F) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, 0, true, false, false));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, true, false, false));
                } else if (ratio > 0.9F) {
                    long cooldown = data.m_128454_(ANOMALY_MUTATION_CD);
                    if (now >= cooldown) {
                        data.m_128405_(ANOMALY_BAND, 3); // reset threat band once healed to high stability
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Handles damage taken by a bonded server player. Multipliers compound: a GUARDIAN hit by a
     * 10-damage projectile takes 10 × 0.85 × 0.80 = 6.8.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void incomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.fullHiding) {
            return;
        }

        SymbioteVariant variant = variantFor(profile);
        if (variant == null || variant == SymbioteVariant.ALL_BLACK) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();
        // Stamped for every variant past the ALL_BLACK check, including AGENT, but only the
        // GUARDIAN regen in tick reads it.
        data.m_128356_(LAST_HURT, now);

        if (isHybrid(variant)) {
            // Hybrids take 8% less and open a 100-tick HYBRID_ADAPT window in which outgoingDamage
            // adds 8% to their hits. The effect given depends on whether the source has the
            // f_268745_ tag, comes from a Projectile, or neither.
            event.setAmount(event.getAmount() * 0.92F);
            data.m_128356_(HYBRID_ADAPT, now + 100L);
            if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 120, 0, true, false, false));
            } else if (event.getSource().m_7640_() instanceof Projectile) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 0, true, false, false));
            } else {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 80, 0, true, false, false));
            }
            return;
        }

        if (variant == SymbioteVariant.AGENT) {
            return;
        }

        switch (variant.mobPhenotype()) {
            case GUARDIAN -> {
                float amount = event.getAmount() * 0.85F;
                if (event.getSource().m_7640_() instanceof Projectile) {
                    amount *= 0.80F;
                }
                event.setAmount(amount);

                // Fury starts on a reduced hit of 6 or more, or on one projected to leave health
                // at or under 25% of m_21233_. Math.max keeps a longer existing deadline. E.g. 20
                // max, 7 current, 3 incoming: amount 2.55, projected 4.45 ≤ 5, so fury lasts until
                // now + 200.
                float projected = player.m_21223_() - amount;
                if (amount >= 6.0F || projected <= player.m_21233_() * 0.25F) {
                    data.m_128356_(GUARDIAN_FURY, Math.max(data.m_128454_(GUARDIAN_FURY), now + 200L));
                }
            }
            case ROYAL -> {
                if (variant != SymbioteVariant.PRAETYR) {
                    event.setAmount(event.getAmount() * 0.93F);
                }
            }
            case NEGATIVE -> {
                // The reduction applies when either the m_7639_ entity or the m_7640_ entity is a
                // symbiote mass or a bonded player.
                if (isSymbioteSource(event.getSource().m_7639_()) || isSymbioteSource(event.getSource().m_7640_())) {
                    event.setAmount(event.getAmount() * 0.80F);
                }
            }
            case ANOMALIES -> {
                event.setAmount(event.getAmount() * 0.88F);
                // Passes the already reduced amount, so the band is chosen from the 88% figure.
                triggerAnomalyMutation(player, event.getAmount(), now);
            }
            default -> {
            }
        }
    }

    /**
     * Scales damage dealt by a bonded server player, found through the source's m_7639_ entity. It
     * listens to the same LivingHurtEvent as incomingDamage, so a hit between two bonded players
     * can be scaled by both handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void outgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }

        SymbioteTracker tracker = SymbioteTracker.get(attacker.m_284548_());
        SymbioteProfile profile = tracker.peek(attacker.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.fullHiding) {
            return;
        }

        SymbioteVariant variant = variantFor(profile);
        if (variant == null || variant == SymbioteVariant.ALL_BLACK) {
            return;
        }

        long now = attacker.m_284548_().m_46467_();
        if (isHybrid(variant)) {
            // HYBRID_ADAPT is set only by incomingDamage, so the 8% bonus lasts 100 ticks after
            // the hybrid was last hurt.
            if (attacker.getPersistentData().m_128454_(HYBRID_ADAPT) > now) {
                event.setAmount(event.getAmount() * 1.08F);
            }
            return;
        }

        if (variant == SymbioteVariant.AGENT) {
            return;
        }

        switch (variant.mobPhenotype()) {
            case GUARDIAN -> {
                // Fury set by incomingDamage adds 12% to hits dealt before its deadline.
                if (attacker.getPersistentData().m_128454_(GUARDIAN_FURY) > now) {
                    event.setAmount(event.getAmount() * 1.12F);
                }
            }
            case NEGATIVE -> {
                // Against symbiote masses or bonded players, NEGATIVE deals 30% more and applies
                // suppression. ROYAL has no outgoing case and falls through to default.
                if (isSymbioteTarget(event.getEntity())) {
                    event.setAmount(event.getAmount() * 1.30F);
                    applyNegativeSuppression(attacker, event.getEntity(), now);
                }
            }
            case ANOMALIES -> {
                // Uses the attacker's own values before this hit lands: 10% more at or below 35%
                // of m_21233_.
                if (attacker.m_21223_() <= attacker.m_21233_() * 0.35F) {
                    event.setAmount(event.getAmount() * 1.10F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Targets living masses (m_6084_) within the player's box grown by 8, skipping ALL_BLACK and
     * other ROYAL-phenotype masses, and names the player as the effect source. The 35-tick effects
     * outlast the 20-tick interval at which tick calls this.
     */
    private static void applyRoyalDominionAura(ServerPlayer player) {
        double range = 8.0;
        List<SymbioteMassEntity> nearbySymbiotes = player.m_284548_().m_6443_(
                SymbioteMassEntity.class,
                player.m_20191_().m_82400_(range),
                mob -> mob.m_6084_()
                        && mob.getVariant() != SymbioteVariant.ALL_BLACK
                        && mob.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.ROYAL
        );

        for (SymbioteMassEntity mass : nearbySymbiotes) {
            mass.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 35, 0, true, false, false), player);
            mass.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, true, false, false), player);
        }
    }

    /**
     * The effects reach any target. The stamina drain reaches only bonded server players, at most
     * once per 20 game ticks per victim, because NEGATIVE_SUPPRESS_CD is stamped before the bond
     * check.
     */
    private static void applyNegativeSuppression(ServerPlayer attacker, LivingEntity target, long now) {
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true, true), attacker);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, false, true, true), attacker);

        if (!(target instanceof ServerPlayer victim)) {
            return;
        }

        CompoundTag data = victim.getPersistentData();
        long cooldown = data.m_128454_(NEGATIVE_SUPPRESS_CD);
        if (now < cooldown) {
            return;
        }
        data.m_128356_(NEGATIVE_SUPPRESS_CD, now + 20L);

        SymbioteTracker tracker = SymbioteTracker.get(victim.m_284548_());
        SymbioteProfile targetProfile = tracker.peek(victim.m_20148_());
        if (targetProfile == null || !targetProfile.stage.isBonded()) {
            return;
        }

        // Stamina floors at 0. It is then persisted and synced so the victim's client gets the new
        // value.
        targetProfile.stamina = Math.max(0, targetProfile.stamina - 10);
        tracker.persist(victim);
        ModNetwork.syncToPlayer(victim.m_284548_(), victim);
    }

    /**
     * Maps projected health to a band: ≤25% → 0, ≤50% → 1, ≤75% → 2, else 3. A mutation fires only
     * when the band falls below the stored one and the 100-tick cooldown has passed. E.g. 20 max,
     * 14 current, 6 incoming: projected 8, ratio 0.4, band 1; from a stored 3 it fires and stores
     * 1.
     */
    private static void triggerAnomalyMutation(ServerPlayer player, float incoming, long now) {
        CompoundTag data = player.getPersistentData();
        float projected = Math.max(0.0F, player.m_21223_() - incoming);
        float ratio = player.m_21233_() <= 0.0F ? 1.0F : projected / player.m_21233_();
        int band = ratio <= 0.25F ? 0 : ratio <= 0.50F ? 1 : ratio <= 0.75F ? 2 : 3;

        // A missing key counts as band 3, so the first drop can mutate.
        int previous = data.m_128441_(ANOMALY_BAND) ? data.m_128451_(ANOMALY_BAND) : 3;
        long cooldown = data.m_128454_(ANOMALY_MUTATION_CD);
        if (band < previous && now >= cooldown) {
            data.m_128405_(ANOMALY_BAND, band);
            data.m_128356_(ANOMALY_MUTATION_CD, now + 100L);

            // Roll values 0–3 from m_188503_(5) pick the listed 160-tick effects, and any other
            // value takes the default effect.
            int roll = player.m_217043_().m_188503_(5);
            MobEffectInstance effect = switch (roll) {
                case 0 -> new MobEffectInstance(MobEffects.f_19600_, 160, 0, true, false, false);
                case 1 -> new MobEffectInstance(MobEffects.f_19605_, 160, 0, true, false, false);
                case 2 -> new MobEffectInstance(MobEffects.f_19606_, 160, 0, true, false, false);
                case 3 -> new MobEffectInstance(MobEffects.f_19596_, 160, 0, true, false, false);
                default -> new MobEffectInstance(MobEffects.f_19617_, 160, 0, true, false, false);
            };
            player.m_7292_(effect);
        } else {
            // Here the band only moves down, so damage taken during the cooldown records the
            // lowest band and blocks a second mutation for the same drop. Only tick puts it back
            // to 3.
            data.m_128405_(ANOMALY_BAND, Math.min(previous, band));
        }
    }

    /**
     * Counts symbiote masses and bonded server players whether or not they are fullHiding, so a
     * hidden bonded attacker still triggers NEGATIVE's reduction.
     */
    private static boolean isSymbioteSource(Entity entity) {
        if (entity instanceof SymbioteMassEntity) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            return profile != null && profile.stage.isBonded();
        }
        return false;
    }

    /**
     * Applies the same test as isSymbioteSource, but to the entity being hurt.
     */
    private static boolean isSymbioteTarget(LivingEntity target) {
        if (target instanceof SymbioteMassEntity) {
            return true;
        }
        if (target instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            return profile != null && profile.stage.isBonded();
        }
        return false;
    }

    private static boolean isHybrid(SymbioteVariant variant) {
        return variant == SymbioteVariant.HYBRID || variant == SymbioteVariant.VOIDBORN;
    }

    /**
     * Prefers the stored variantId and falls back on the strain, with RESERVED_A and RESERVED_B
     * resolving to PREDATOR.
     */
    private static SymbioteVariant variantFor(SymbioteProfile profile) {
        if (profile == null) {
            return null;
        }
        SymbioteVariant fromId = SymbioteVariant.byId(profile.variantId);
        if (fromId != null) {
            return fromId;
        }
        return switch (profile.strain) {
            case PREDATOR, RESERVED_A, RESERVED_B -> SymbioteVariant.PREDATOR;
            case GUARDIAN -> SymbioteVariant.GUARDIAN;
            case ROYAL -> SymbioteVariant.ROYAL;
        };
    }

    /**
     * Target values: hybrids 0.20, GUARDIAN 0.25, ROYAL 0.12 (PRAETYR 0), NEGATIVE 0.20 and
     * ANOMALIES 0.40. Zero for AGENT, ALL_BLACK and PREDATOR removes the modifier.
     */
    private static void applyKnockback(ServerPlayer player, SymbioteVariant variant) {
        var attr = player.m_21051_(Attributes.f_22278_);
        if (attr == null) {
            return;
        }

        double amount;
        if (isHybrid(variant)) {
            amount = 0.20;
        } else if (variant == SymbioteVariant.AGENT || variant == SymbioteVariant.ALL_BLACK) {
            amount = 0.0;
        } else {
            amount = switch (variant.mobPhenotype()) {
                case GUARDIAN -> 0.25;
                case ROYAL -> variant == SymbioteVariant.PRAETYR ? 0.0 : 0.12;
                case NEGATIVE -> 0.20;
                case ANOMALIES -> 0.40;
                case PREDATOR -> 0.0;
            };
        }

        AttributeModifier old = attr.m_22111_(KNOCKBACK_UUID);
        if (amount <= 0.0) {
            if (old != null) {
                attr.m_22130_(old);
            }
            return;
        }

        // The modifier is rebuilt only when its value differs by more than 1e-6, so a steady
        // variant leaves it untouched. The old one is removed first, so only one modifier carries
        // this UUID.
        if (old == null || Math.abs(old.m_22218_() - amount) > 1.0E-6) {
            if (old != null) {
                attr.m_22130_(old);
            }
            attr.m_22118_(new AttributeModifier(KNOCKBACK_UUID, "Symbiote phenotype stability", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Called from tick when the bond lapses and from logout, and removes both the health and the
     * knockback modifiers.
     */
    private static void clearSharedAttributes(ServerPlayer player) {
        SymbioteBalance.clearHealth(player);
        var attr = player.m_21051_(Attributes.f_22278_);
        if (attr != null && attr.m_22111_(KNOCKBACK_UUID) != null) {
            attr.m_22120_(KNOCKBACK_UUID);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearSharedAttributes(player);
        }
    }
}
