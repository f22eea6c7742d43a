/*
 * Runs Ravok behaviour at the end of each server-side player tick and when a Ravok player takes
 * damage. Each tick it refreshes a hidden speed effect and heals on a fixed interval. While bell
 * fear overrides, it then tears down the mantle, armour and seizure and stops. Otherwise it
 * strikes a reachable hostile with tendrils on a cooldown, takes walking control when health is
 * low, and sometimes speaks. Cooldown timestamps live in the player's persistent data under the
 * ravok_ keys that RavokState.set clears, and target choice prefers enemies that threaten
 * villagers.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Ravok-specific passive tendrils, regeneration, extra damage taken from tagged sources, villager defense, control, and bell fear. */
public final class RavokEvents {
    /**
     * Ticks between heals, and also the duration of the refreshed speed effect.
     */
    private static final int REGEN_INTERVAL = 30;
    private static final float REGEN_AMOUNT = 1.0F;
    /**
     * Minimum number of game ticks between successful tendril strikes.
     */
    private static final int ATTACK_COOLDOWN = 18;
    private static final float TENDRIL_DAMAGE = 14.0F;
    /**
     * Distance the player's bounding box is grown by on each side when searching for targets.
     */
    private static final double RANGE = 10.0D;

    private RavokEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || !RavokState.isRavok(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        // Forces the variant id back to ravok on every tick while isRavok holds.
        profile.variantId = "ravok";
        long now = level.m_46467_();

        MobEffectInstance speed = player.m_21124_(MobEffects.f_19596_);
        // Because && binds tighter than ||, the effect is reapplied only when it is absent, or at
        // amplifier 0 with 10 or fewer ticks left, so a stronger speed effect from elsewhere is
        // not overwritten.
        if (speed == null || speed.m_19564_() == 0 && speed.m_19557_() <= 10) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, REGEN_INTERVAL, 0, true, false, false));
        }
        // Heals once every 30 game ticks while the player is alive and below max health.
        if (now % REGEN_INTERVAL == 0 && player.m_21223_() > 0 && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(REGEN_AMOUNT);
        }

        // Bell fear overrides everything below: the mantle is furled, armour and body seizure are
        // cleared, the profile is persisted, and the strike, control and chatter steps are skipped
        // for this tick.
        if (SymbioteFearEvents.isBellOverride(player)) {
            profile.mantleFurled = true;
            profile.livingArmorActive = false;
            profile.bodySeized = false;
            TendrilMantle.hardClear(player, level);
            if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "ravok_bell_fear");
            SymbioteTracker.get(level).persist(player);
            return;
        }

        // No passive strike happens while fullHiding is set. The cooldown counts from the last
        // successful strike only, so a tick with no target or a failed passiveStrike does not
        // restart it.
        if (!profile.fullHiding && now - player.getPersistentData().m_128454_("ravok_last_attack") >= ATTACK_COOLDOWN) {
            LivingEntity target = chooseTarget(player, level);
            if (target != null && TendrilMantle.passiveStrike(player, level, target, 3, 4) != null) {
                // The 14 damage is dealt only after passiveStrike returns non-null, and only then
                // is the timestamp updated.
                target.m_6469_(level.m_269111_().m_269075_(player), TENDRIL_DAMAGE);
                player.getPersistentData().m_128356_("ravok_last_attack", now);
            }
        }
        tickExtremeControl(player, level, profile, now);
        tickPersonality(player, level, now);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !RavokState.isRavok(player)) return;
        // Damage carrying the tag is multiplied by 1.5, so a hit of 6 becomes 9.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) event.setAmount(event.getAmount() * 1.5F);
    }

    /**
     * Returns null when no living, non-allied Enemy in range can be reached by tendrils.
     */
    private static LivingEntity chooseTarget(ServerPlayer player, ServerLevel level) {
        AABB area = player.m_20191_().m_82400_(RANGE);
        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class, area,
            e -> e != player && e.m_6084_() && !e.m_7307_(player) && e instanceof Enemy
                && TendrilPathing.canReach(player, e));
        if (enemies.isEmpty()) return null;
        // Villagers are searched in a box 2 blocks wider than the enemy box.
        List<Villager> villagers = level.m_6443_(Villager.class, area.m_82400_(2.0D),
            LivingEntity::m_6084_);
        // Enemies targeting, or close to, a villager take priority.
        LivingEntity villagerThreat = enemies.stream()
            .filter(enemy -> enemy instanceof Mob mob && mob.m_5448_() instanceof Villager
                || villagers.stream().anyMatch(v -> v.m_21188_() == enemy || v.m_20280_(enemy) <= 20.25D))
            .min(Comparator.comparingDouble(player::m_20280_))
            .orElse(null);
        // Failing a villager threat, the closest enemy by squared distance is chosen. The 20.25
        // threshold above is also squared, which is 4.5 blocks.
        if (villagerThreat != null) return villagerThreat;
        enemies.sort(Comparator.comparingDouble(player::m_20280_));
        return enemies.get(0);
    }

    private static void tickExtremeControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Emergency means health at or below a quarter of max: 5 of 20 qualifies, 5.1 does not.
        boolean emergency = !(player.m_21223_() > player.m_21233_() * 0.25F);
        if (emergency && !WalkSeizure.isActive(player.m_20148_())) {
            // At least 600 ticks must pass since the last successful control start; the timestamp
            // is written only when WalkSeizure.start returns true.
            if (now - player.getPersistentData().m_128454_("ravok_last_control") < 600L) return;
            LivingEntity threat = chooseTarget(player, level);
            if (threat == null) return;
            // The seizure walks the host toward the chosen threat's block position.
            if (WalkSeizure.start(player, level, profile, threat.m_20183_(), false)) {
                player.getPersistentData().m_128356_("ravok_last_control", now);
                VoiceLines.sendLiteral(player, "Enough. I am handling this.", 1);
            }
        }
    }

    private static void tickPersonality(ServerPlayer player, ServerLevel level, long now) {
        long last = player.getPersistentData().m_128454_("ravok_last_chatter");
        // Lines are at least 360 ticks apart, after which a 1 in 10 roll each tick decides when
        // the next one comes.
        if (now - last < 360L || player.m_217043_().m_188503_(10) != 0) return;
        player.getPersistentData().m_128356_("ravok_last_chatter", now);
        String[] lines = new String[] {
            "Something moved over there. I want to see it.",
            "Those villagers are weak. Keep them alive anyway.",
            "I heard something. Let us investigate.",
            "If it threatens them, I will tear it apart.",
            "This place is strange. I like strange.",
            "Do not mistake curiosity for patience.",
            "Stay close to the village. Something is watching it.",
            "I can reach it. Let me.",
            "Interesting. Dangerous, too.",
            "I am not hiding from that thing."
        };
        VoiceLines.sendLiteral(player, lines[player.m_217043_().m_188503_(lines.length)], 0);
    }
}
