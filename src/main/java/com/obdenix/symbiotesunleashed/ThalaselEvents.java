/*
 * Drives per-tick behaviour for players whose variant is THALASEL, and adjusts damage dealt to or
 * by THALASEL players and masses. At the end of each server player tick, onTick reads the bonded
 * player's SymbioteProfile and refreshes mob effects chosen by the m_20072_ check. It also drains
 * hunger, runs autonomousFeed against nearby prey, and may start a WalkSeizure toward prey, a
 * nearestWater result or a retreatFromThreat point. Cooldown timestamps for these live in the
 * player's persistent data. The profile is persisted and synced every 20 ticks, after all of that
 * tick's changes. Two lowest-priority LivingHurtEvent handlers cancel or double incoming damage,
 * and put two effects on targets of THALASEL attackers.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ThalaselEvents {
    /**
     * Persistent-data keys holding the game time at which each cooldown last fired; onTick and
     * autonomousFeed subtract them from the current time.
     */
    private static final String LAST_TAKEOVER = "thalasel_last_takeover";
    private static final String LAST_AUTONOMOUS_BITE = "thalasel_last_autonomous_bite";
    private static final String LAST_WATER_URGE = "thalasel_last_water_urge";

    private ThalaselEvents() {}

    private static boolean isThalasel(ServerPlayer player) {
        return player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.THALASEL;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server-side THALASEL player gets past this line, so the logic
        // runs once per tick and never on the client.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isThalasel(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        long now = level.m_46467_();
        // Effects are refreshed every 20 ticks with durations of 60 or 45 ticks, which outlast the
        // interval, so they stay on without gaps while the same branch keeps being taken.
        if (now % 20L == 0L) {
            if (player.m_20072_()) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 60, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 60, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, false));
            } else {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 0, true, false, false));
                // Stress rises only on ticks divisible by both 20 and 200, i.e. once per 200 ticks
                // while isHotBiome holds.
                if (isHotBiome(level, player.m_20183_()) && now % 200L == 0L) profile.addStress(1);
            }
        }
        // One point every 100 ticks, so hunger falling from 100 to 0 takes 10,000 ticks.
        if (now % 100L == 0L && profile.hunger > 0) profile.addHunger(-1);
        // Feeding is attempted every 10 ticks below 100 hunger; autonomousFeed applies its own
        // 30-tick bite cooldown on top.
        if (profile.hunger < 100 && now % 10L == 0L) {
            autonomousFeed(player, level, profile, now);
        }

        // waterUrge holds when m_21223_() is at most 30% of m_21233_(), e.g. 6 or less against 20;
        // it blocks the hunger takeover below and enables the flee branch.
        boolean waterUrge = player.m_21223_() <= player.m_21233_() * 0.30f;
        if (!waterUrge && profile.hunger < 70 && !WalkSeizure.isActive(player.m_20148_()) && now % 40L == 0L) {
            long lastTakeOver = player.getPersistentData().m_128454_(LAST_TAKEOVER);
            if (now - lastTakeOver >= 200L) {
                // Pressure scales linearly from 0 at hunger 70 to 1 at hunger 0: hunger 70 gives
                // chance 0.08, hunger 35 gives 0.34, and hunger 0 gives 0.60 per 40-tick roll.
                double hungerPressure = (70.0 - profile.hunger) / 70.0;
                double takeOverChance = 0.08 + hungerPressure * 0.52;
                if (player.m_217043_().m_188500_() < takeOverChance) {
                    LivingEntity prey = nearestPrey(player, level, 18.0);
                    // Prey within 18 blocks wins over a nearestWater destination (16 horizontal, 5
                    // vertical). LAST_TAKEOVER is stamped only when WalkSeizure.start returns
                    // true, so a refused start is retried on the next 40-tick roll.
                    BlockPos destination = prey != null ? prey.m_20183_() : nearestWater(level, player.m_20183_(), 16, 5);
                    if (destination != null && WalkSeizure.start(player, level, profile, destination, true)) {
                        player.getPersistentData().m_128356_(LAST_TAKEOVER, now);
                        ModNetwork.sendGuiMessage(player, prey != null ? "Hungry. We hunt." : "The water is safer.");
                    }
                }
            }
        }
        // retreatFromThreat returns a position on both of its paths, so whenever the 100-tick
        // cooldown allows, a seizure is attempted even with no water nearby.
        if (waterUrge && !WalkSeizure.isActive(player.m_20148_())) {
            long lastWaterUrge = player.getPersistentData().m_128454_(LAST_WATER_URGE);
            if (now - lastWaterUrge >= 100L) {
                BlockPos water = nearestWater(level, player.m_20183_(), 14, 5);
                BlockPos safety = water != null ? water : retreatFromThreat(player);
                if (safety != null && WalkSeizure.start(player, level, profile, safety, true)) {
                    player.getPersistentData().m_128356_(LAST_WATER_URGE, now);
                    ModNetwork.sendGuiMessage(player, water != null ? "Water. Survive first." : "We leave. Now.");
                }
            }
        }
        // A fed player with m_20072_ false gets an 18% roll every 900 ticks. It stamps
        // LAST_WATER_URGE, so success also holds off the low-health urge for 100 ticks.
        if (profile.hunger >= 70 && !player.m_20072_() && !WalkSeizure.isActive(player.m_20148_()) && now % 900L == 0L && player.m_217043_().m_188500_() < 0.18) {
            BlockPos water = nearestWater(level, player.m_20183_(), 18, 5);
            if (water != null && WalkSeizure.start(player, level, profile, water, true)) {
                player.getPersistentData().m_128356_(LAST_WATER_URGE, now);
                ModNetwork.sendGuiMessage(player, "The water. We belong there.");
            }
        }

        if (now % 20L == 0L) {
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }
    }

    /**
     * Bites the nearest prey within 4.2 blocks at most once per 30 ticks. The cooldown is stamped
     * only after prey is found, so ticks with no target don't delay the next bite.
     */
    private static void autonomousFeed(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        LivingEntity prey = nearestPrey(player, level, 4.2);
        if (prey == null) return;
        long lastBite = player.getPersistentData().m_128454_(LAST_AUTONOMOUS_BITE);
        if (now - lastBite < 30L) return;
        player.getPersistentData().m_128356_(LAST_AUTONOMOUS_BITE, now);

        // Health is read before the damage so hunger is granted only for the bite that kills. The
        // gain is 22 for a SymbioteMassEntity, 18 for a WaterAnimal and 12 otherwise, tested in
        // that order.
        float before = prey.m_21223_();
        prey.m_6469_(level.m_269111_().m_269075_(player), 6.0f);
        prey.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0, false, true, true));
        prey.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true, true));
        if (before > 0.0f && !prey.m_6084_()) {
            profile.addHunger(prey instanceof SymbioteMassEntity ? 22 : prey instanceof WaterAnimal ? 18 : 12);
        }
    }

    private static LivingEntity nearestPrey(ServerPlayer player, ServerLevel level, double range) {
        // The box is the player's bounds grown by range on every side, so the search covers a box
        // rather than a sphere; EntityQueryUtil.nearestTo picks among the filtered entities.
        AABB box = player.m_20191_().m_82400_(range);
        return EntityQueryUtil.nearestTo(player, level.m_6443_(LivingEntity.class, box,
                entity -> entity.m_6084_() && entity != player && isPrey(entity)));
    }

    private static boolean isPrey(LivingEntity entity) {
        // NeutralMob counts as prey alongside animals and symbiote masses.
        return entity instanceof WaterAnimal || entity instanceof Animal || entity instanceof NeutralMob || entity instanceof SymbioteMassEntity;
    }

    /**
     * Scans every block in a (2h+1)×(2h+1)×(2v+1) box; with h=16 and v=5 that is 33×33×11 = 11,979
     * fluid lookups. The strict comparison keeps the first match on ties, in loop order of y, then
     * x, then z.
     */
    private static BlockPos nearestWater(ServerLevel level, BlockPos origin, int horizontal, int vertical) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -horizontal; x <= horizontal; x++) {
                for (int z = -horizontal; z <= horizontal; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) continue;
                    double dist = origin.m_123331_(pos);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * With no threat, the result is a random x/z offset from the player at the same y. Otherwise
     * it is the point 12 blocks from the player along the direction away from the threat, at the
     * player's y.
     */
    private static BlockPos retreatFromThreat(ServerPlayer player) {
        LivingEntity threat = player.m_21188_();
        if (threat == null) return player.m_20183_().m_7918_(player.m_217043_().m_188503_(13) - 6, 0, player.m_217043_().m_188503_(13) - 6);
        Vec3 away = player.m_20182_().m_82546_(threat.m_20182_());
        // Overlapping positions give a near-zero vector that cannot be normalised, so +x is used
        // instead.
        if (away.m_82556_() < 0.01) away = new Vec3(1, 0, 0);
        Vec3 target = player.m_20182_().m_82549_(away.m_82541_().m_82490_(12.0));
        return BlockPos.m_274561_(target.f_82479_, player.m_20186_(), target.f_82481_);
    }

    private static boolean isHotBiome(ServerLevel level, BlockPos pos) {
        // Matches by substring of the biome key's id; a biome with no key counts as not hot.
        return level.m_204166_(pos).m_203543_().map(key -> {
            String id = key.m_135782_().toString().toLowerCase(Locale.ROOT);
            return id.contains("desert") || id.contains("badlands") || id.contains("mesa");
        }).orElse(false);
    }

    /**
     * At LOWEST priority the doubling multiplies whatever amount earlier handlers left. A sonic
     * hit is detected by substrings of the source id, with a null id treated as empty.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
        boolean sonic = id.contains("sonic") || id.contains("sound") || id.contains("shriek") || id.contains("wail");
        if (event.getEntity() instanceof ServerPlayer player && isThalasel(player)) {
            if (sonic) event.setCanceled(true);
            else if (source.m_269533_(DamageTypeTags.f_268745_)) event.setAmount(event.getAmount() * 2.0f);
            // Returning here keeps a player from ever reaching the mass branch.
            return;
        }
        // VIRELLE masses share only the sonic immunity; doubling for the f_268745_ tag applies to
        // THALASEL alone.
        if (event.getEntity() instanceof SymbioteMassEntity mass && (mass.getVariant() == SymbioteVariant.THALASEL || mass.getVariant() == SymbioteVariant.VIRELLE)) {
            if (sonic) event.setCanceled(true);
            else if (mass.getVariant() == SymbioteVariant.THALASEL && source.m_269533_(DamageTypeTags.f_268745_)) event.setAmount(event.getAmount() * 2.0f);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        // The attacker counts as THALASEL if m_7639_ is either a THALASEL player or a THALASEL
        // mass.
        boolean thalaselAttack = event.getSource().m_7639_() instanceof ServerPlayer player && isThalasel(player);
        if (event.getSource().m_7639_() instanceof SymbioteMassEntity mass && mass.getVariant() == SymbioteVariant.THALASEL) thalaselAttack = true;
        // Self-inflicted hits are skipped, so an attacker never applies the effects to itself.
        if (!thalaselAttack || event.getEntity() == event.getSource().m_7639_()) return;
        event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0, false, true, true));
        event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true, true));
    }
}
