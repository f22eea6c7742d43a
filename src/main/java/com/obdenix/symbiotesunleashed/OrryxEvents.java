/*
 * Runs per-tick and damage handlers for players whose bonded profile has variantId "orryx"; every
 * handler does nothing for anyone else. Each end-of-tick pass keeps an effect and an attack-speed
 * modifier applied, adds penalties and slower healing in cold places, pulls one nearby flower into
 * ApexInventory and sometimes stops the player to look at plants or animals. Any entity the player
 * hurts gets an effect. Once per cooldown, a lethal hit is cancelled at the cost of 40 hunger, and
 * RESURRECT_CONTROL is set. While that flag is set, the tick drives the player toward threats and
 * strikes them until health is full and no threat is near.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class OrryxEvents {
    /**
     * A fixed UUID lets the same modifier be found and replaced or removed on later ticks.
     */
    private static final UUID ATTACK_SPEED = UUID.fromString("e78c2913-c8e1-4bd0-8b21-3c8e74100101");
    private static final String RESURRECT_CD = "orryx_resurrect_cd";
    private static final String RESURRECT_CONTROL = "orryx_resurrect_control";
    private static final String LAST_AUTO_ATTACK = "orryx_last_auto_attack";
    private static final String LAST_CURIOSITY = "orryx_last_curiosity";
    private static final String LAST_COLD_LINE = "orryx_last_cold_line";
    private static final String LAST_COMBAT_CONTROL = "orryx_last_combat_control";
    /**
     * Measured in the same level-time units as now; preventDeath adds it to the current time to
     * get the earliest time the next rescue may happen.
     */
    private static final long RESURRECTION_COOLDOWN = 12_000L;

    private OrryxEvents() {
    }

    private static SymbioteProfile profile(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Returns null for anyone not bonded to the orryx variant; every handler uses that null to
        // stop early.
        if (p == null || !p.stage.isBonded() || !"orryx".equals(p.variantId)) {
            return null;
        }
        return p;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile p = profile(player);
        if (p == null) {
            // Leaving the variant drops the modifier on the next tick, because this branch runs
            // every tick for non-orryx players.
            removeAttackSpeed(player);
            return;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        MobEffectInstance speed = player.m_21124_(MobEffects.f_19596_);
        // The effect is re-applied for 50 ticks at amplifier 1 whenever it is missing or either
        // checked value falls below its threshold, so it is topped up before it runs out.
        if (speed == null || speed.m_19564_() < 1 || speed.m_19557_() < 15) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                    50, 1, true, false, false));
        }
        // With MULTIPLY_TOTAL, 0.25 scales the final attribute value by 1.25.
        setAttackSpeed(player, 0.25D);

        boolean cold = level.m_204166_(player.m_20183_())
                .m_203334_().m_47554_() < 0.15F;
        if (cold) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    50, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                    50, 0, true, false, false));
            // Cold lines are spaced more than 900 apart, and the stamp is written before sending
            // so only one line goes out per gap.
            if (now - player.getPersistentData().m_128454_(LAST_COLD_LINE) > 900L) {
                player.getPersistentData().m_128356_(LAST_COLD_LINE, now);
                String[] lines = {
                        "It is too cold here. We should leave.",
                        "Everything here feels slow. Find somewhere warmer.",
                        "I do not like this cold. There must be greener life elsewhere.",
                        "Can we leave? Nothing beautiful grows properly in this cold."
                };
                ModNetwork.sendGuiMessageRaw(player, lines[player.m_217043_().m_188503_(lines.length)]);
            }
        }
        // Healing runs on ticks where now is a multiple of the interval, adding 1.0 every 40 in
        // warm places or every 100 in cold ones. It is skipped at zero or full health.
        int regenInterval = cold ? 100 : 40;
        if (now % regenInterval == 0L && player.m_21223_() > 0.0F
                && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(1.0F);
        }

        collectFlowers(player, level);
        tickCuriosity(player, level, now);
        tickResurrectionControl(player, level, p, now);
        tickCombatIntervention(player, level, p, now);
    }

    private static void collectFlowers(ServerPlayer player, ServerLevel level) {
        // Runs only when the level time is a multiple of 20.
        if (level.m_46467_() % 20L != 0L) {
            return;
        }
        List<ItemEntity> items = level.m_6443_(ItemEntity.class,
                player.m_20191_().m_82400_(5.0D),
                itemEntity -> itemEntity.m_6084_()
                        && !itemEntity.m_32055_().m_41619_()
                        && isFlower(itemEntity.m_32055_()));
        if (items.isEmpty()) {
            return;
        }
        // Only the first matching item is taken per pass; any others wait for a later pass.
        ItemEntity item = items.get(0);
        ItemStack stack = item.m_32055_().m_41777_();
        ItemStack remainder = ApexInventory.insert(player, stack);
        // A copy is inserted, and the world item is changed only if the insert took something. If
        // the whole stack fits, the entity is removed; otherwise it keeps the remainder, for
        // example 3 of 5 flowers left. Sync and the message happen only after such a change.
        if (remainder.m_41613_() < stack.m_41613_()) {
            if (remainder.m_41619_()) {
                item.m_146870_();
            } else {
                item.m_32045_(remainder);
            }
            ApexNetwork.syncInventory(player);
            if (player.m_217043_().m_188503_(4) == 0) {
                ModNetwork.sendGuiMessageRaw(player, "Keep this flower. I like it.");
            }
        }
    }

    private static boolean isFlower(ItemStack stack) {
        if (stack.m_41720_() instanceof BlockItem blockItem) {
            return blockItem.m_40614_().m_49966_().m_204336_(BlockTags.f_13041_);
        }
        return false;
    }

    private static void tickCuriosity(ServerPlayer player, ServerLevel level, long now) {
        long last = player.getPersistentData().m_128454_(LAST_CURIOSITY);
        // Needs at least 700 since the last stamp and then a 1-in-120 roll. Failed rolls and empty
        // searches write no stamp, so the check can run again on the next tick.
        if (now - last < 700L || player.m_217043_().m_188503_(120) != 0) {
            return;
        }
        BlockPos center = player.m_20183_();
        BlockPos interestingPlant = null;
        // Scans an 11 by 6 by 11 block region, 726 positions, around the player and stops at the
        // first block carrying the tag.
        search:
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (level.m_8055_(pos).m_204336_(BlockTags.f_13041_)) {
                        interestingPlant = pos.m_7949_();
                        break search;
                    }
                }
            }
        }
        List<Animal> animals = level.m_6443_(Animal.class,
                player.m_20191_().m_82400_(7.0D), LivingEntity::m_6084_);
        if (interestingPlant == null && animals.isEmpty()) {
            return;
        }
        player.getPersistentData().m_128356_(LAST_CURIOSITY, now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                60, 3, true, false, false));
        // When both a plant and an animal are found, the plant message wins.
        if (interestingPlant != null) {
            ModNetwork.sendGuiMessageRaw(player, "Stop. Look at that. It is beautiful.");
        } else {
            ModNetwork.sendGuiMessageRaw(player, "Wait. I have not seen one of those before.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void outgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || profile(player) == null) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Self-inflicted damage is ignored, so the player never gets the effect from hurting
        // themselves.
        if (target == player) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19615_,
                100, 0, true, true, true));
        if (player.getPersistentData().m_128471_(RESURRECT_CONTROL)) {
            // During resurrection control, outgoing damage is tripled, for example 4 becomes 12.
            event.setAmount(event.getAmount() * 3.0F);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDeath(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile p = profile(player);
        // Acts only on a blow that would bring health to zero or below: 6 damage at 6 health
        // triggers it, while 5.9 does not.
        if (p == null || event.getAmount() < player.m_21223_()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (now < player.getPersistentData().m_128454_(RESURRECT_CD)) {
            return;
        }
        if (p.hunger < 40) {
            return;
        }
        event.setAmount(0.0F);
        // Health is set to 20% of maximum, but never below 2: a maximum of 20 gives 4, and a
        // maximum of 8 gives 2 instead of 1.6.
        player.m_21153_(Math.max(2.0F, player.m_21233_() * 0.20F));
        player.m_21219_();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                900, 2, true, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_,
                400, 1, true, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                240, 1, true, false, false));
        // The check above guarantees at least 40 hunger, so the max only keeps the result
        // non-negative.
        p.hunger = Math.max(0, p.hunger - 40);
        p.bodySeized = true;
        p.livingArmorActive = true;
        player.getPersistentData().m_128379_(RESURRECT_CONTROL, true);
        // The cooldown stamp and the control flag go into persistent data, and the profile is
        // persisted and synced so the seized state reaches the client.
        player.getPersistentData().m_128356_(RESURRECT_CD, now + RESURRECTION_COOLDOWN);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessageRaw(player, "You are not dying. Sleep. I will handle this.");
    }

    private static void tickResurrectionControl(ServerPlayer player, ServerLevel level,
                                                SymbioteProfile p, long now) {
        if (!player.getPersistentData().m_128471_(RESURRECT_CONTROL)) {
            return;
        }
        // These flags are set again on every tick while the control flag is on.
        p.bodySeized = true;
        p.livingArmorActive = true;
        LivingEntity threat = nearestThreat(player, level, 12.0D);
        if (threat != null) {
            if (!WalkSeizure.isActive(player.m_20148_())) {
                // Starts a walk toward the threat only when none is running, so an ongoing walk is
                // not restarted each tick.
                WalkSeizure.start(player, level, p, threat.m_20183_(), false);
            }
            // Auto-attacks are at least 12 apart. The extra 15 damage and the effect apply only
            // when passiveStrike returns a non-null result.
            if (now - player.getPersistentData().m_128454_(LAST_AUTO_ATTACK) >= 12L) {
                player.getPersistentData().m_128356_(LAST_AUTO_ATTACK, now);
                if (TendrilMantle.passiveStrike(player, level, threat, 4, 4) != null) {
                    threat.m_6469_(level.m_269111_().m_269075_(player), 15.0F);
                    threat.m_7292_(new MobEffectInstance(MobEffects.f_19615_,
                            120, 1, true, true, true));
                }
            }
        }
        // Control ends only with health within 0.01 of maximum and no threat within 12. The flag
        // is removed, any walk is aborted, and the state is persisted and synced.
        if (player.m_21223_() >= player.m_21233_() - 0.01F && threat == null) {
            player.getPersistentData().m_128473_(RESURRECT_CONTROL);
            p.bodySeized = false;
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, p, "orryx_recovered");
            }
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
            ModNetwork.sendGuiMessageRaw(player, "You are healed. I suppose you may control yourself again.");
        }
    }

    private static void tickCombatIntervention(ServerPlayer player, ServerLevel level,
                                               SymbioteProfile p, long now) {
        // Stays out of the way during resurrection control or an existing walk, and otherwise
        // waits at least 700 between takeovers.
        if (player.getPersistentData().m_128471_(RESURRECT_CONTROL)
                || WalkSeizure.isActive(player.m_20148_())) {
            return;
        }
        if (now - player.getPersistentData().m_128454_(LAST_COMBAT_CONTROL) < 700L) {
            return;
        }
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(7.0D),
                e -> e.m_6084_() && e instanceof Enemy && !e.m_7307_(player));
        // Continues when 3 or more enemies are within 7, or when health is at or below 35% of
        // maximum; with a maximum of 20, health of 7 or less qualifies. A 1-in-5 roll then
        // decides.
        if (threats.size() < 3 && player.m_21223_() > player.m_21233_() * 0.35F) {
            return;
        }
        if (player.m_217043_().m_188503_(5) != 0) {
            return;
        }
        LivingEntity threat = threats.stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
        // The cooldown is stamped only when start reports success, so a failed start can be
        // retried on a later tick.
        if (threat != null && WalkSeizure.start(player, level, p, threat.m_20183_(), false)) {
            player.getPersistentData().m_128356_(LAST_COMBAT_CONTROL, now);
            ModNetwork.sendGuiMessageRaw(player, "You are making this inefficient. Let me.");
        }
    }

    private static LivingEntity nearestThreat(ServerPlayer player, ServerLevel level, double range) {
        // The search box is built around the player's block position rather than the player's own
        // box, and EntityQueryUtil.nearestTo picks among the matching entities.
        return EntityQueryUtil.nearestTo(player, level.m_6443_(LivingEntity.class,
                new AABB(player.m_20183_()).m_82400_(range),
                e -> e.m_6084_() && e instanceof Enemy && !e.m_7307_(player)));
    }

    private static void setAttackSpeed(ServerPlayer player, double amount) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22283_);
        if (attr == null) {
            return;
        }
        AttributeModifier old = attr.m_22111_(ATTACK_SPEED);
        // An existing modifier with the same amount is left alone. A different one is removed
        // first, so at most one modifier with this UUID is ever present.
        if (old != null && old.m_22218_() == amount) {
            return;
        }
        if (old != null) {
            attr.m_22130_(old);
        }
        attr.m_22118_(new AttributeModifier(ATTACK_SPEED, "Orryx attack speed",
                amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeAttackSpeed(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22283_);
        if (attr == null) {
            return;
        }
        AttributeModifier old = attr.m_22111_(ATTACK_SPEED);
        if (old != null) {
            attr.m_22130_(old);
        }
    }
}
