/*
 * Drives the Mirra apex path for server players that MirraState.isMirra accepts: passive effects
 * and regeneration, extra hunger drain, a bloodlust score, automatic tendril strikes, and
 * WalkSeizure episodes started toward a target. onPlayerTick runs once per tick at END and calls
 * tickExtraHunger, tickBloodlust, tickViolence and tickControl in that order, all timed against
 * the level's now value. The hurt, kill and food handlers feed the same state. That state is
 * timestamps in the player's persistent data, bloodlust in MirraState, and hunger, trust and bond
 * in the SymbioteProfile. Bloodlust rises while the player is idle or hungry and falls on hits,
 * kills and raw food. High bloodlust, low hunger or a low bond makes strikes and seizures more
 * likely.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondProgression;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MirraEvents {
    private static final double RANGE = 10.0D;
    private static final int REGEN_INTERVAL = 30;
    private static final float REGEN_AMOUNT = 1.0F;
    /**
     * Minimum ticks between strikes in tickViolence. Strikes made during a seizure follow their
     * own 10-tick schedule and ignore this gap.
     */
    private static final int AUTO_ATTACK_GAP = 16;
    private static final float AUTO_TENDRIL_DAMAGE = 16.0F;
    /**
     * Ticks after a seizure starts before tickControl may start another one.
     */
    private static final long CONTROL_COOLDOWN = 400L;
    /**
     * Ticks without combat before the top-bond branch of tickControl counts as bored; that branch
     * also needs bloodlust of 35 or more.
     */
    private static final long BORED_AFTER = 1200L;
    /**
     * Window in ticks within which the last combat stamp counts as recent, for both tickViolence
     * and tickControl.
     */
    private static final long RECENT_COMBAT = 240L;

    private MirraEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || !MirraState.isMirra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        // Rewritten on every tick, so the stored id reads mirra whatever value it held before.
        profile.variantId = "mirra";
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }
        long now = level.m_46467_();
        // Each effect lasts 35 ticks and is refreshed every 20, overlapping by 15, so it stays
        // active. The first two effects use amplifier 1 and the third uses amplifier 0.
        if (now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 35, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 35, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 35, 0, true, false, false));
        }
        // Passes REGEN_AMOUNT every REGEN_INTERVAL ticks, but only while the current value is
        // strictly between 0 and its maximum.
        if (now % REGEN_INTERVAL == 0L && player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(REGEN_AMOUNT);
        }
        tickExtraHunger(player, level, profile, now);
        tickBloodlust(player, profile, now);
        tickViolence(player, level, profile, now);
        tickControl(player, level, profile, now);
    }

    /**
     * HIGH priority runs this ahead of NORMAL-priority listeners, so they already see the doubled
     * or scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer victim && MirraState.isMirra(victim)) {
            // Detection is a substring match on the lowercased source id, so any id containing one
            // of the four words doubles the damage.
            String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
            boolean electric = id.contains("lightning") || id.contains("electric")
                    || id.contains("shock") || id.contains("tesla");
            if (electric) {
                event.setAmount(event.getAmount() * 2.0F);
            }
            // The victim's combat stamp is written on every hit, electric or not.
            victim.getPersistentData().m_128356_("mirra_last_combat",
                    victim.m_284548_().m_46467_());
        }
        // A Mirra attacker hurting anyone but itself gets a combat stamp, loses 2 bloodlust and
        // deals 15% more. When both sides are Mirra, both blocks apply in order: 10 electric
        // damage becomes 20, then 23.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
                && MirraState.isMirra(attacker) && event.getEntity() != attacker) {
            long now = attacker.m_284548_().m_46467_();
            attacker.getPersistentData().m_128356_("mirra_last_combat", now);
            MirraState.addBloodlust(attacker, -2);
            event.setAmount(event.getAmount() * 1.15F);
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // The kill is credited to the source's entity, and deaths where the victim is the player
        // are skipped below.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !MirraState.isMirra(player)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim == player) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        long now = level.m_46467_();
        player.getPersistentData().m_128356_("mirra_last_kill", now);
        player.getPersistentData().m_128356_("mirra_last_combat", now);
        // A kill lowers bloodlust by 30, adds 18 hunger, raises trust by 1 up to a cap of 100, and
        // adds 2 positive bond progress. The profile is then persisted and sent through
        // ModNetwork.syncToPlayer.
        MirraState.addBloodlust(player, -30);
        profile.addHunger(18);
        profile.trust = Math.min(100, profile.trust + 1);
        BondProgression.addPositive(player, profile, 2);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    @SubscribeEvent
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !MirraState.isMirra(player)) {
            return;
        }
        ItemStack stack = event.getItem();
        if (stack == null || stack.m_41619_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        long now = level.m_46467_();
        // Raw-style food adds 14 hunger, lowers bloodlust by 6 and records lastFeedTick, then
        // persists and syncs the profile.
        if (acceptableFood(stack)) {
            profile.addHunger(14);
            MirraState.addBloodlust(player, -6);
            profile.lastFeedTick = now;
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
            // Both voice lines share one timestamp. Accepted food can speak at most every 400
            // ticks and other food at most every 600, and either one resets the shared timer. The
            // second branch also requires m_41614_ on the stack.
            if (now - player.getPersistentData().m_128454_("mirra_last_food_line") > 400L) {
                player.getPersistentData().m_128356_("mirra_last_food_line", now);
                VoiceLines.sendLiteral(player, stack.m_150930_(Items.f_42583_)
                        ? "Rotten. Still meat. Acceptable."
                        : "Raw. Good. Do not ruin it with fire.", 0);
            }
        } else if (stack.m_41614_() && now - player.getPersistentData().m_128454_("mirra_last_food_line") > 600L) {
            player.getPersistentData().m_128356_("mirra_last_food_line", now);
            VoiceLines.sendLiteral(player, "You can eat that. It does nothing for me. Bring me something raw.", 1);
        }
    }

    private static void tickExtraHunger(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Only multipliers above 1 add drain here, and the excess over 1 sets the interval between
        // drains.
        double mult = ApexConfig.forProfile(profile).hungerDrainMultiplier().get();
        if (mult <= 1.0D || profile.hunger <= 0) {
            return;
        }
        long last = player.getPersistentData().m_128454_("mirra_last_hunger_drain");
        // When no stamp exists yet, this call only records now, so the first drain happens one
        // full interval later rather than immediately.
        if (last == 0L) {
            player.getPersistentData().m_128356_("mirra_last_hunger_drain", now);
            return;
        }
        // Worked examples: a multiplier of 2 gives 750 ticks and 4 gives 250. A multiplier of 1.05
        // is lifted to an excess of 0.1, giving 7500. From 8.5 upward the 100-tick floor applies.
        int interval = Math.max(100, (int)Math.round(750.0D / Math.max(0.1D, mult - 1.0D)));
        if (now - last < interval) {
            return;
        }
        player.getPersistentData().m_128356_("mirra_last_hunger_drain", now);
        profile.addHunger(-1);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    private static void tickBloodlust(ServerPlayer player, SymbioteProfile profile, long now) {
        // Runs once every 100 ticks. Each of the four conditions below adds to the gain, up to 4
        // per run. Example: no combat for over 400 ticks, a kill within 1800 ticks and hunger at
        // 40 gives 1 + 0 + 1 = 2.
        if (now % 100L != 0L) {
            return;
        }
        long lastCombat = player.getPersistentData().m_128454_("mirra_last_combat");
        long lastKill = player.getPersistentData().m_128454_("mirra_last_kill");
        int gain = 0;
        if (lastCombat == 0L || now - lastCombat > 400L) {
            gain += 1;
        }
        if (lastKill == 0L || now - lastKill > 1800L) {
            gain += 1;
        }
        if (profile.hunger <= 30) {
            gain += 2;
        } else if (profile.hunger <= 55) {
            gain += 1;
        }
        if (gain > 0) {
            MirraState.addBloodlust(player, gain);
        }
    }

    private static void tickViolence(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        int bloodlust = MirraState.bloodlust(player);
        int bond = BondScale.toPercent(profile.bond);
        if (profile.fullHiding) {
            return;
        }
        // A bond of 70% or more with bloodlust under 28 stops here, before any target search.
        // Below a 70% bond, neither this gate nor the later one blocks.
        if (bloodlust < 28 && bond >= 70) {
            return;
        }
        if (now - player.getPersistentData().m_128454_("mirra_last_attack") < AUTO_ATTACK_GAP) {
            return;
        }
        LivingEntity target = nearestPulse(player, level);
        if (target == null) {
            return;
        }
        boolean recentCombat = now - player.getPersistentData().m_128454_("mirra_last_combat") <= RECENT_COMBAT;
        // Second gate, checked once a target exists. At a 70% or higher bond, bloodlust of 28 to
        // 54 still blocks unless combat happened within the last 240 ticks.
        if (bond >= 70 && bloodlust < 55 && !recentCombat) {
            return;
        }
        // Damage and the stamps apply only when passiveStrike returns non-null. Because the attack
        // stamp is written only on success, a failed strike can retry on the next tick.
        if (TendrilMantle.passiveStrike(player, level, target, 3, 4) != null) {
            target.m_6469_(level.m_269111_().m_269075_(player), AUTO_TENDRIL_DAMAGE);
            player.getPersistentData().m_128356_("mirra_last_attack", now);
            player.getPersistentData().m_128356_("mirra_last_combat", now);
            MirraState.addBloodlust(player, -1);
        }
    }

    private static void tickControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (profile.fullHiding) {
            return;
        }
        // While a seizure is active, only the controlled strikes run, so a second seizure never
        // starts on top of it.
        if (WalkSeizure.isActive(player.m_20148_())) {
            tickControlledViolence(player, level, now);
            return;
        }
        if (now % 40L != 0L) {
            return;
        }
        // Together with the 40-tick check above, a new seizure is considered at most every 40
        // ticks, and only once 400 ticks have passed since the last start.
        if (now - player.getPersistentData().m_128454_("mirra_last_control") < CONTROL_COOLDOWN) {
            return;
        }
        LivingEntity target = nearestPulse(player, level);
        if (target == null) {
            return;
        }
        int bond = BondScale.toPercent(profile.bond);
        int bloodlust = MirraState.bloodlust(player);
        long lastCombat = player.getPersistentData().m_128454_("mirra_last_combat");
        // combat needs a real stamp within 240 ticks. bored needs no stamp or one at least 1200
        // ticks old, plus bloodlust of 35 or more.
        boolean combat = lastCombat > 0L && now - lastCombat <= RECENT_COMBAT;
        boolean bored = (lastCombat == 0L || now - lastCombat >= BORED_AFTER) && bloodlust >= 35;
        double chance;
        // The base chance falls as the bond rises; high bloodlust or hunger of 20 or less can only
        // raise it. Example: a bond of 80, bored, bloodlust 50 and hunger 40 gives 0.07. Raising
        // bloodlust to 70 lifts it to 0.45, and hunger of 20 or less lifts it to 0.72.
        if (bond < 25) {
            chance = 0.65D;
        } else if (bond < 50) {
            chance = 0.42D;
        } else if (bond < 75) {
            chance = 0.24D;
        } else {
            chance = combat ? 0.16D : (bored ? 0.07D : 0.015D);
        }
        if (bloodlust >= 80) {
            chance = Math.max(chance, 0.80D);
        } else if (bloodlust >= 65) {
            chance = Math.max(chance, 0.45D);
        }
        if (profile.hunger <= 20) {
            chance = Math.max(chance, 0.72D);
        }
        // A roll above chance skips this check, so a higher chance starts seizures more often.
        if (player.m_217043_().m_188500_() > chance) {
            return;
        }
        // Stamps the start time and target UUID only when the seizure actually starts. The voice
        // line is picked by priority: urgent first, then combat, and otherwise the bored line,
        // which also plays when bored is false.
        if (WalkSeizure.start(player, level, profile, target.m_20183_(), false)) {
            player.getPersistentData().m_128356_("mirra_last_control", now);
            player.getPersistentData().m_128362_("mirra_control_target", target.m_20148_());
            if (bloodlust >= 65 || profile.hunger <= 20) {
                VoiceLines.sendLiteral(player, "Enough waiting. Something is going to bleed.", 2);
            } else if (combat) {
                VoiceLines.sendLiteral(player, "Move. I want this one.", 2);
            } else {
                VoiceLines.sendLiteral(player, "I am bored. We are finding something to fight.", 1);
            }
        }
    }

    private static void tickControlledViolence(ServerPlayer player, ServerLevel level, long now) {
        // Runs every 10 ticks during a seizure. Hits here cost 2 bloodlust and do not write the
        // last-attack stamp.
        if (now % 10L != 0L) {
            return;
        }
        LivingEntity target = resolveControlTarget(player, level);
        // Falls back to the nearest candidate when the stored target is gone, fails m_6084_ or is
        // unreachable, and stores that candidate's UUID for later runs.
        if (target == null || !target.m_6084_() || !TendrilPathing.canReach(player, target)) {
            target = nearestPulse(player, level);
            if (target != null) {
                player.getPersistentData().m_128362_("mirra_control_target", target.m_20148_());
            }
        }
        if (target == null) {
            return;
        }
        if (TendrilMantle.passiveStrike(player, level, target, 3, 3) != null) {
            target.m_6469_(level.m_269111_().m_269075_(player), AUTO_TENDRIL_DAMAGE);
            player.getPersistentData().m_128356_("mirra_last_combat", now);
            MirraState.addBloodlust(player, -2);
        }
    }

    private static LivingEntity resolveControlTarget(ServerPlayer player, ServerLevel level) {
        // Returns null before reading the UUID when that check fails. It also returns null when
        // the lookup finds nothing or finds a non-living entity.
        if (!player.getPersistentData().m_128403_("mirra_control_target")) {
            return null;
        }
        UUID id = player.getPersistentData().m_128342_("mirra_control_target");
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static LivingEntity nearestPulse(ServerPlayer player, ServerLevel level) {
        AABB area = player.m_20191_().m_82400_(RANGE);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, entity -> {
            // The filter applies the cheaper checks first, so TendrilPathing.canReach runs only
            // for entities that pass all the others.
            if (entity == player || !entity.m_6084_() || entity instanceof ArmorStand) {
                return false;
            }
            if (entity.m_6336_() == MobType.f_21641_) {
                return false;
            }
            // Other players are skipped when either of their own checks holds, or when
            // player.m_7099_ rejects them.
            if (entity instanceof ServerPlayer other) {
                if (other.m_7500_() || other.m_5833_()) {
                    return false;
                }
                if (!player.m_7099_(other)) {
                    return false;
                }
            }
            return TendrilPathing.canReach(player, entity);
        });
        // Sorting by player::m_20280_ ascending puts the closest candidate first; an empty list
        // yields null.
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets.isEmpty() ? null : targets.get(0);
    }

    /**
     * True when the stack matches any of the ten listed items. The first of them also selects the
     * alternate voice line in onFoodFinished.
     */
    private static boolean acceptableFood(ItemStack stack) {
        return stack.m_150930_(Items.f_42583_)
                || stack.m_150930_(Items.f_42579_)
                || stack.m_150930_(Items.f_42485_)
                || stack.m_150930_(Items.f_42581_)
                || stack.m_150930_(Items.f_42658_)
                || stack.m_150930_(Items.f_42697_)
                || stack.m_150930_(Items.f_42526_)
                || stack.m_150930_(Items.f_42527_)
                || stack.m_150930_(Items.f_42528_)
                || stack.m_150930_(Items.f_42529_);
    }
}
