/*
 * Runs the Reaper mode for server players through Forge events. At the end of each tick a Reaper
 * profile is re-marked as Reaper only. Every 20 ticks the health and speed modifiers are
 * refreshed, and each tick the code checks for a critical-health takeover. On configured intervals
 * it also rolls for a random takeover and an autonomous kill strike. Two lowest-priority hurt
 * handlers scale damage dealt and damage taken, and players who are not Reaper get the modifiers
 * removed by cleanup.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ReaperEvents {
    /**
     * Fixed ids let each modifier be found and replaced or removed instead of being stacked.
     */
    private static final UUID HEALTH_UUID = UUID.fromString("b8e3819d-2d17-4f4e-a434-73aac34120d4");
    private static final UUID SPEED_UUID = UUID.fromString("35ff1897-a806-4909-9a4d-797facf32c69");
    private static final UUID NIGHT_SPEED_UUID = UUID.fromString("014fb953-a8f3-4665-b582-096536becc81");
    /**
     * Per-thread flag raised only while tickKillUrge deals its autonomous hit.
     */
    private static final ThreadLocal<Boolean> REAPER_AUTONOMOUS_DAMAGE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ReaperEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!ReaperState.isReaper(player)) {
            // A non-Reaper whose profile still carries the Reaper mark is cleaned up at once.
            // Otherwise cleanup runs when floorMod of f_19797_ plus m_19879_ by 20 is 0; floorMod
            // keeps the result in 0 to 19 even if the sum is negative.
            SymbioteProfile stale = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            boolean hadMark = ReaperProfileRegistry.isReaper(stale);
            if (hadMark || Math.floorMod(player.f_19797_ + player.m_19879_(), 20) == 0) cleanupIfInactive(player);
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(level).peek(player.m_20148_());
        if (p == null) return;

        // Reasserted every tick so the profile carries the Reaper mark and none of the other marks
        // listed, then stamina is clamped to staminaMax.
        ReaperProfileRegistry.mark(p, true);
        ApexProfileRegistry.mark(p, false);
        PlasmaProfileRegistry.mark(p, false);
        KikoProfileRegistry.mark(p, false);
        ViridianProfileRegistry.mark(p, false);
        MaeveProfileRegistry.mark(p, false);
        VexrenProfileRegistry.mark(p, false);
        TenacityProfileRegistry.mark(p, false);
        RayquazaProfileRegistry.mark(p, false);
        RookProfileRegistry.mark(p, false);
        NexusProfileRegistry.mark(p, false);
        JuggernautProfileRegistry.mark(p, false);
        BiohazardProfileRegistry.mark(p, false);
        NoctyraProfileRegistry.mark(p, false);
        NyctusProfileRegistry.mark(p, false);
        VesperaProfileRegistry.mark(p, false);
        if (p.stamina > p.staminaMax()) p.stamina = p.staminaMax();

        long now = level.m_46467_();
        // The 14-block range here matches the one in onOutgoingDamage, so speed and damage bonuses
        // switch on together.
        if (now % 20L == 0L) {
            updateReducedHealth(player);
            boolean nightOrUndead = isNight(level) || hasNearbyUndead(player, level, 14.0D);
            updateSpeed(player, nightOrUndead);
        }

        // The critical check runs every tick; the other two use configured intervals, which must
        // be non-zero or the % throws ArithmeticException.
        tickCriticalControl(player, level, p);
        if (now % ApexConfig.interval("reaper.controlCheck") == 0L) tickRareControl(player, level, p, now);
        if (now % ApexConfig.interval("reaper.killUrgeCheck") == 0L) tickKillUrge(player, level, p, now);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        // Self-hits are skipped; the multiplier applies at night or when an f_21641_ mob is within
        // 14 blocks of the attacker.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !ReaperState.isReaper(player) || event.getEntity() == player) return;
        float amount = event.getAmount();
        if (isNight(player.m_284548_()) || hasNearbyUndead(player, player.m_284548_(), 14.0D)) {
            amount *= (float) ApexConfig.d("reaper.nightUndeadDamageMultiplier");
        }
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ReaperState.isReaper(player)) return;
        DamageSource source = event.getSource();
        // The m_19385_ text is lowercased, with null treated as empty, then searched for sonic,
        // sound, shriek or wail; a text containing sonicboom counts as sound.
        String msg = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();
        boolean fire = source.m_269533_(DamageTypeTags.f_268745_);
        boolean sonic = msg.contains("sonic") || msg.contains("sound") || msg.contains("shriek") || msg.contains("wail");
        // Fire-tagged or sound-like hits are raised by fireSoundMultiplier and add stress, with
        // the fire reason whenever fire is true even if the text also matches. Every other hit
        // gets nonFireSoundReduction instead.
        if (fire || sonic) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("reaper.fireSoundMultiplier"));
            SymbioteTracker.adjustStress(player.m_284548_(), player, ApexConfig.i("reaper.weaknessStressGain"), fire ? "reaper_fire_weakness" : "reaper_sound_weakness");
        } else {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("reaper.nonFireSoundReduction"));
        }
    }

    private static void tickCriticalControl(ServerPlayer player, ServerLevel level, SymbioteProfile p) {
        // Critical means health at or below a tenth of max but never below 1: max 20 gives 2, max
        // 6 gives 1.
        float threshold = Math.max(1.0F, player.m_21233_() * 0.10F);
        boolean critical = player.m_21223_() <= threshold;
        boolean latch = player.getPersistentData().m_128471_("reaper_critical_latch");
        // The latch makes the takeover fire once per episode. It clears only when health rises
        // above emergencyReleaseHealthRatio of max, so dipping under the threshold again in
        // between does nothing.
        if (!critical) {
            if (latch && player.m_21223_() > player.m_21233_() * ApexConfig.f("reaper.emergencyReleaseHealthRatio")) {
                player.getPersistentData().m_128379_("reaper_critical_latch", false);
            }
            return;
        }
        if (latch) return;
        // Living armor is forced on, then the walk seizure heads for the best kill target, else an
        // open-sky spot, else the player's position shifted 8 along m_6350_.
        if (!p.livingArmorActive) LivingArmor.forceOn(player, level, p);
        LivingEntity target = nearestKillTarget(player, level, ApexConfig.d("reaper.controlTargetRange"));
        BlockPos dest = target != null ? target.m_20183_() : WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("reaper.escapeSearchRange"));
        if (dest == null) dest = player.m_20183_().m_5484_(player.m_6350_(), 8);
        if (!WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_())) WalkSeizure.start(player, level, p, dest, false);
        // Set even when a seizure was already running and none was started.
        player.getPersistentData().m_128379_("reaper_critical_latch", true);
    }

    /**
     * Skipped while control is granted, while a seizure runs, or at or below
     * protectiveTakeoverHealthRatio of max health, leaving low health to the critical path. The
     * m_188500_ roll must not exceed rareControlChance.
     */
    private static void tickRareControl(ServerPlayer player, ServerLevel level, SymbioteProfile p, long now) {
        if (ControlGrantState.isGranted(player)) return;
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_())) return;
        if (player.m_21223_() <= player.m_21233_() * ApexConfig.f("reaper.protectiveTakeoverHealthRatio")) return;
        long last = player.getPersistentData().m_128454_("reaper_last_control");
        if (now - last < ApexConfig.i("reaper.rareControlCooldown")) return;
        if (player.m_217043_().m_188500_() > ApexConfig.d("reaper.rareControlChance")) return;
        LivingEntity target = nearestKillTarget(player, level, ApexConfig.d("reaper.controlTargetRange"));
        BlockPos dest = target != null ? target.m_20183_() : WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("reaper.escapeSearchRange"));
        if (dest == null) return;
        // The cooldown is stamped only when start returns true, so a failed start retries on the
        // next interval.
        if (WalkSeizure.start(player, level, p, dest, false)) player.getPersistentData().m_128356_("reaper_last_control", now);
    }

    /**
     * Tries the passive finisher first; on success the cooldown is stamped and nothing else
     * happens. Otherwise passiveStrike must return non-null, then the cooldown is stamped before
     * killUrgeDamage is dealt.
     */
    private static void tickKillUrge(ServerPlayer player, ServerLevel level, SymbioteProfile p, long now) {
        long last = player.getPersistentData().m_128454_("reaper_last_kill_urge");
        if (now - last < ApexConfig.i("reaper.killUrgeCooldown")) return;
        if (player.m_217043_().m_188500_() > ApexConfig.d("reaper.killUrgeChance")) return;
        LivingEntity target = nearestKillTarget(player, level, ApexConfig.d("reaper.killUrgeRange"));
        if (target == null) return;
        float passiveDamage = ApexConfig.f("reaper.killUrgeDamage");
        if (TendrilMantle.tryPassiveFinisher(player, p, target, passiveDamage)) {
            player.getPersistentData().m_128356_("reaper_last_kill_urge", now);
            return;
        }
        if (TendrilMantle.passiveStrike(player, level, target, 3, 3) == null) return;
        player.getPersistentData().m_128356_("reaper_last_kill_urge", now);
        // The flag wraps only the hurt call, and finally clears it even if that call throws, so it
        // never stays raised afterwards.
        REAPER_AUTONOMOUS_DAMAGE.set(true);
        try {
            target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
        } finally {
            REAPER_AUTONOMOUS_DAMAGE.set(false);
        }
    }

    /**
     * Candidates are living non-player entities other than the player that pass m_6084_, are in
     * direct line of sight and are not tamable animals for which m_21824_ holds. They must also be
     * an Enemy, an Animal, of MobType.f_21641_, or linked to the player through m_21188_ or
     * m_21214_.
     */
    private static LivingEntity nearestKillTarget(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_() && !(e instanceof ServerPlayer) && TendrilPathing.hasDirectLineOfSight(player, e) && !(e instanceof TamableAnimal tame && tame.m_21824_()) && (e instanceof Enemy || e instanceof Animal || e.m_6336_() == MobType.f_21641_ || e.m_21188_() == player || player.m_21214_() == e));
        if (list.isEmpty()) return null;
        // Rank is Enemy, then linked, then f_21641_, then Animal, with ties broken by smaller
        // player::m_20280_. An Enemy 10 blocks off beats an Animal 2 blocks off.
        list.sort(Comparator.<LivingEntity>comparingInt(e -> e instanceof Enemy ? 0 : (e.m_21188_() == player || player.m_21214_() == e ? 1 : (e.m_6336_() == MobType.f_21641_ ? 2 : (e instanceof Animal ? 3 : 4)))).thenComparingDouble(player::m_20280_));
        return list.get(0);
    }

    private static boolean hasNearbyUndead(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        return !level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_() && e.m_6336_() == MobType.f_21641_).isEmpty();
    }

    private static boolean isNight(ServerLevel level) {
        // Values 13000 through 23000 inclusive after reducing mod 24000 count as night; for
        // example, 37000 gives 13000 and is night.
        long t = level.m_46468_() % 24000L;
        return t >= 13000L && t <= 23000L;
    }

    private static void updateReducedHealth(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        AttributeModifier old = health.m_22111_(HEALTH_UUID);
        if (old != null) health.m_22130_(old);
        // Remove the old modifier first so the reduction does not compound every tick.
        double natural = health.m_22135_();
        double desired = natural <= 20.0D ? 10.0D : 20.0D; // five hearts up to 20 max health, ten hearts above; always leaves at least one heart.
        // The cap keeps max at 2 or more. Natural 20 takes 10 off, leaving 10; natural 40 takes 20
        // off, leaving 20. Natural 6 is capped at 4 off, leaving 2, and natural 2 or less adds no
        // modifier.
        double maxReduction = Math.max(0.0D, natural - 2.0D);
        double reduction = Math.min(desired, maxReduction);
        if (reduction > 0.0D) {
            health.m_22118_(new AttributeModifier(HEALTH_UUID, "Reaper reduced vitality", -reduction, AttributeModifier.Operation.ADDITION));
        }
        // Lowering max can leave current health above it, so it is clamped down.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    private static void updateSpeed(ServerPlayer player, boolean nightOrUndead) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // The base bonus is added only when missing, so a changed baseSpeedBonus is not picked up
        // while the modifier exists. The night bonus is added or removed to follow nightOrUndead.
        if (speed.m_22111_(SPEED_UUID) == null) {
            speed.m_22118_(new AttributeModifier(SPEED_UUID, "Reaper speed", ApexConfig.d("reaper.baseSpeedBonus"), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeModifier nightMod = speed.m_22111_(NIGHT_SPEED_UUID);
        if (nightOrUndead && nightMod == null) {
            speed.m_22118_(new AttributeModifier(NIGHT_SPEED_UUID, "Reaper night/undead speed", ApexConfig.d("reaper.nightUndeadSpeedBonus"), AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!nightOrUndead && nightMod != null) {
            speed.m_22130_(nightMod);
        }
    }

    public static void cleanupIfInactive(ServerPlayer player) {
        // Returns early for an active Reaper so its modifiers are not stripped. Otherwise it
        // clears the profile mark and removes the attributes.
        if (player == null || ReaperState.isReaper(player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        ReaperProfileRegistry.mark(p, false);
        cleanup(player);
    }

    /**
     * Removes each of the three modifiers that is present, without checking Reaper state, then
     * clamps current health to max.
     */
    public static void cleanup(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health != null) {
            AttributeModifier mod = health.m_22111_(HEALTH_UUID);
            if (mod != null) health.m_22130_(mod);
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier mod = speed.m_22111_(SPEED_UUID);
            if (mod != null) speed.m_22130_(mod);
            AttributeModifier night = speed.m_22111_(NIGHT_SPEED_UUID);
            if (night != null) speed.m_22130_(night);
        }
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
}
