/*
 * Applies server-side passives and a damage reaction for players that PlayerDataPackage
 * recognizes, except those on the vaelthorn variant. Both handlers fetch the player's
 * SymbioteProfile from SymbioteTracker and stop early for ineligible players or during full
 * hiding. The tick handler strips four effects and keeps up a staggered refresh and a fire-linked
 * effect. It forces Living Armor and the Tendril Mantle at health thresholds, switches autonomous
 * tendril attack on nearby threats and sends an occasional greeting. Flags in the player's
 * persistent data under the su_playerdata_ keys record what this class switched on, so it only
 * undoes its own changes.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-side passives for players recognized by {@link PlayerDataPackage}.
 */
public final class PlayerDataPackageEvents {
    private PlayerDataPackageEvents() {}

    /**
     * AUTO_G_OWNED marks that this class, not the player, enabled autonomous attack. AUTO_G_UNTIL
     * holds the game tick after which it may be switched off again.
     */
    private static final String AUTO_G_OWNED = "su_playerdata_auto_g_owned";
    private static final String AUTO_G_UNTIL = "su_playerdata_auto_g_until";
    private static final String LAST_REGEN = "su_playerdata_last_regen";
    private static final String FIRE_OWNED = "su_playerdata_fire_owned";
    private static final String LAST_LINE = "su_playerdata_last_line";
    /**
     * Minimum gap between regeneration bursts, in game ticks, measured against the tick stored
     * under LAST_REGEN.
     */
    private static final long REGEN_CD = 12_000L;

    /**
     * Recognized players of any variant except vaelthorn qualify. The variant test only runs once
     * recognition has passed.
     */
    private static boolean eligible(ServerPlayer player, SymbioteProfile profile) {
        return PlayerDataPackage.isRecognized(player, profile)
                && !"vaelthorn".equals(profile.variantId);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, at the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (!eligible(player, profile)) return;

        // Full hiding suspends every other passive.
        if (profile.fullHiding) return;

        long now = level.m_46467_();

        // Runs before bodySeized is cleared below, so it still sees the flag as it was left on the
        // previous tick.
        VaelthornServants.tickPlayer(player, profile);
        // Recognized players are never body-seized.
        profile.bodySeized = false;

        // These four effects are removed on every tick where they are present, so an instance
        // applied mid-tick by other code lasts at most until this tick's end.
        if (player.m_21023_(MobEffects.f_19610_)) {
            player.m_21195_(MobEffects.f_19610_);
        }
        if (player.m_21023_(MobEffects.f_216964_)) {
            player.m_21195_(MobEffects.f_216964_);
        }
        if (player.m_21023_(MobEffects.f_19615_)) {
            player.m_21195_(MobEffects.f_19615_);
        }
        if (player.m_21023_(MobEffects.f_19614_)) {
            player.m_21195_(MobEffects.f_19614_);
        }

        if (!SymbioteVariant.forPlayer(player).isNatureSubclass()) {
            // Staggered per player so hosts do not all refresh on the same tick.
            long attackerHash = Math.floorMod(player.m_19879_(), 40);
            // floorMod keeps the slot in 0..39 for any entity id. For example, id 93 gives slot
            // 13, so the refresh fires whenever now % 40 == 13. Its 100-tick duration outlasts the
            // 40-tick interval, so the effect does not lapse between refreshes.
            if (now % 40L == attackerHash) {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19608_, 100, 0, true, false, false));
            }
            boolean burning = player.m_6060_()
                    || player.m_20077_();
            if (burning) {
                MobEffectInstance fire =
                        player.m_21124_(MobEffects.f_19607_);
                // The effect is reapplied only when missing, below amplifier 4, or under 30 ticks
                // from expiry. A 60-tick instance is therefore renewed about every 30 ticks, not
                // on every tick. FIRE_OWNED records that this class applied it.
                if (fire == null || fire.m_19564_() < 4
                        || fire.m_19557_() < 30) {
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19607_, 60, 4, true, false,
                            false));
                    player.getPersistentData().m_128379_(FIRE_OWNED, true);
                }
                player.m_20095_();
            } else if (player.getPersistentData().m_128471_(FIRE_OWNED)) {
                // No longer burning: drop the short effect this class applied.
                MobEffectInstance fire =
                        player.m_21124_(MobEffects.f_19607_);
                // Removal requires amplifier exactly 4 and at most 60 ticks left, which matches
                // the instance applied above. A longer or differently levelled instance from
                // elsewhere is kept, but the flag is cleared either way.
                if (fire != null && fire.m_19564_() == 4
                        && fire.m_19557_() <= 60) {
                    player.m_21195_(MobEffects.f_19607_);
                }
                player.getPersistentData().m_128473_(FIRE_OWNED);
            }
        } else if (player.getPersistentData().m_128471_(FIRE_OWNED)) {
            // Nature variants never keep the owned effect.
            MobEffectInstance fire = player.m_21124_(MobEffects.f_19607_);
            // Same ownership test as the non-nature branch, so only an instance shaped like the
            // one this class applies is removed.
            if (fire != null && fire.m_19564_() == 4 && fire.m_19557_() <= 60) {
                player.m_21195_(MobEffects.f_19607_);
            }
            player.getPersistentData().m_128473_(FIRE_OWNED);
        }

        // Living Armor comes on at 75% HP or below, except for Luxumbra.
        if (!"luxumbra".equals(profile.variantId)
                && player.m_21223_() <= player.m_21233_() * 0.75f
                && !profile.livingArmorActive
                && !profile.isDormant(now)) {
            // With 20 max health this fires at 15 health or less. The livingArmorActive check
            // stops forceOn from repeating every tick while the armor is already up.
            LivingArmor.forceOn(player, level, profile);
        }

        // At 30% HP or below the Tendril Mantle deploys, with a regeneration
        // burst at most once per REGEN_CD ticks.
        if (player.m_21223_() <= player.m_21233_() * 0.3f
                && !profile.isDormant(now)) {
            if (profile.fullHiding) {
                profile.fullHiding = false;
            }
            profile.mantleFurled = false;
            // deploy and ensureUp are both called with the same 240 value on every tick under the
            // threshold.
            TendrilMantle.deploy(player, level, profile, 240);
            TendrilMantle.ensureUp(player, level, profile, 240);
            long lastRegen = player.getPersistentData().m_128454_(LAST_REGEN);
            // A missing LAST_REGEN key reads as 0 and counts as never used. For example, a burst
            // at tick 50,000 blocks the next one until tick 62,000.
            if (lastRegen <= 0L || now - lastRegen >= REGEN_CD) {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19605_, 120, 4, false, true, true));
                player.getPersistentData().m_128356_(LAST_REGEN, now);
            }
        }

        // A live recent attacker within 24 blocks, or a hostile within 9,
        // switches on autonomous passive attack for 100 ticks.
        boolean threat = player.m_21188_() != null
                && player.m_21188_().m_6084_()
                && player.m_20280_(player.m_21188_()) <= 576.0D;
        // 576.0 is 24 squared, the squared form of the 24-block limit. The entity scan runs only
        // on every fourth tick (now & 3 == 0), and only when no recent attacker qualifies. It
        // skips the player and anything allied with them.
        if (!threat && (now & 3L) == 0L) {
            threat = !level.m_6443_(LivingEntity.class,
                            player.m_20191_().m_82400_(9.0D),
                            e -> e instanceof Enemy && e.m_6084_() && e != player
                                    && !e.m_7307_(player))
                    .isEmpty();
        }
        if (threat && !profile.fullHiding
                && !profile.isDormant(now)) {
            // Each tick that sees a threat pushes the deadline 100 ticks ahead, so the mode stays
            // on until 100 ticks after the last detected threat. OWNED is set only when the mode
            // was off, so a mode the player enabled is never turned off here.
            player.getPersistentData().m_128356_(AUTO_G_UNTIL, now + 100L);
            if (!profile.passiveAttackEnabled) {
                TendrilMantle.setPassiveAttackModeAutonomous(
                        player, level, profile, true);
                player.getPersistentData().m_128379_(AUTO_G_OWNED, true);
            }
        } else if (player.getPersistentData().m_128471_(AUTO_G_OWNED)
                && now > player.getPersistentData().m_128454_(AUTO_G_UNTIL)) {
            // Runs once the owned deadline has passed with no threat. Clearing AUTO_G_OWNED stops
            // this branch from repeating.
            TendrilMantle.setPassiveAttackModeAutonomous(
                    player, level, profile, false);
            player.getPersistentData().m_128473_(AUTO_G_OWNED);
        }

        // Occasional greeting, at most once per 600 ticks.
        if (now % 40L == Math.floorMod(player.m_19879_(), 40)
                && now - player.getPersistentData().m_128454_(LAST_LINE) >= 600L
                && player.m_217043_().m_188501_() < 0.08F) {
            // The greeting gate uses the same 40-tick player slot as the refresh above, needs 600
            // ticks since LAST_LINE and passes an 8% roll. A missing LAST_LINE reads 0, so
            // greetings can start once game time reaches 600.
            String name = PlayerDataPackage.symbioteName(profile);
            // The three listed variants get fixed lines, and every other variant gets the generic
            // line built from symbioteName.
            String line = switch (profile.variantId) {
                case "praetyr" ->
                        "I know you, Fernwhistle. The roots need no leash between us.";
                case "virelle" ->
                        "QuietMoth. I know your rhythm. We move together.";
                case "luxumbra" ->
                        "CinderLoom. I remember you. The dark is ours to share.";
                default -> name + " remembers you.";
            };
            ModNetwork.sendGuiMessage(player, line);
            player.getPersistentData().m_128356_(LAST_LINE, now);
        }

        // Persist and sync once a second.
        if (now % 20L == 0L) {
            // Saves and syncs every 20 ticks. The sync is skipped on ticks where an earlier return
            // fires, such as during full hiding.
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }
    }

    /**
     * When a hit would leave the player at 75% HP or below, Living Armor is
     * forced on (except for Luxumbra) and a living attacker is knocked up and away.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        // Runs at LOWEST priority, so the amount it reads already includes changes made by
        // higher-priority handlers.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (!eligible(player, profile) || profile.fullHiding || event.getAmount() <= 0.0F) {
            return;
        }

        // Health after the hit, floored at zero. Example: 20 max health, 18 current, 4 damage
        // gives 14, which is at or below 15 and continues.
        float projected = Math.max(0.0F, player.m_21223_() - event.getAmount());
        if (projected > player.m_21233_() * 0.75F) return;

        if (!"luxumbra".equals(profile.variantId)) {
            LivingArmor.forceOn(player, level, profile);
        }

        // Knockback only applies to a living attacker other than the player that is still alive.
        // Otherwise the handler stops after the armor step.
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof LivingEntity attacker)
                || attacker == player || !attacker.m_6084_()) {
            return;
        }

        // Gives the horizontal direction from player to attacker. If that vector is nearly zero,
        // for example when the attacker is directly above, it falls back to the reverse of
        // m_20154_. The result is flattened again and normalized.
        Vec3 away = attacker.m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0, away.f_82481_);
        if (away.m_82556_() < 1.0E-6) away = player.m_20154_().m_82490_(-1.0);
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();

        // Sets the attacker's motion to 1.25 along the unit horizontal direction plus 0.95 upward,
        // replacing any existing velocity.
        Vec3 counter = away.m_82490_(1.25).m_82520_(0.0, 0.95, 0.0);
        attacker.m_20256_(counter);
        attacker.f_19789_ = 0.0F;
        attacker.f_19864_ = true;
    }
}
