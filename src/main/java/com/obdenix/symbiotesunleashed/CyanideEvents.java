package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Cyanide variant abilities: a venom blast at distant threats and a gas cloud against groups
 * while living armor is active, on-hit effects with a bonus against armoured targets, and a
 * damage reduction against repeated hits of the same damage type.
 */
public final class CyanideEvents {
    private CyanideEvents() {}

    private static final String GAS_CD = "cyanide_gas_cd";
    private static final String BLAST_CD = "cyanide_blast_cd";
    private static final String ADAPT_ID = "cyanide_adapt_id";
    private static final String ADAPT_COUNT = "cyanide_adapt_count";
    private static final String ADAPT_LAST = "cyanide_adapt_last";
    /**
     * Set only around the blast's own damage call, so outgoing() does not add effects or the 1.18
     * factor to it. ThreadLocal keeps the flag per thread.
     */
    private static final ThreadLocal<Boolean> INTERNAL = ThreadLocal.withInitial(() -> false);

    private static boolean active(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Only a bonded profile with variant "cyanide" counts. A null player or a missing profile
        // is inactive.
        return profile != null && profile.stage.isBonded() && "cyanide".equals(profile.variantId);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!active(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // The bearer sheds the effect its own gas applies.
        if (player.m_21023_(MobEffects.f_19614_)) player.m_21195_(MobEffects.f_19614_);
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.livingArmorActive) return;
        // Every 4 ticks: try a venom blast at the nearest distant threat.
        if (Math.floorMod(now + player.m_19879_(), 4L) == 0L) tickVenomBlast(player, level, now);

        // The stored value is the game time at which gas is available again.
        if (now < player.getPersistentData().m_128454_(GAS_CD)) return;
        // Uses the same per-player offset, on a 10-tick cycle.
        if (Math.floorMod(now + player.m_19879_(), 10L) != 0L) return;
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.5),
                e -> e.m_6084_() && e != player
                        && (e instanceof Enemy || e.m_21188_() == player
                        || player.m_21188_() == e));
        // With fewer than three targets, nothing is applied and no cooldown is spent.
        if (near.size() < 3) return;
        // Three or more threats nearby: gas them all.
        for (LivingEntity victim : near) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 160, 1, false, true, true), player);
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 120, 0, false, true, true), player);
        }
        DustParticleOptions spore = new DustParticleOptions(new Vector3f(0.05F, 0.95F, 0.95F), 1.15F);
        level.m_8767_(spore, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 70, 3.5, 1.4, 3.5, 0.02);
        // The 400-tick cooldown starts only after gas was actually released.
        player.getPersistentData().m_128356_(GAS_CD, now + 400L);
    }

    /** Hits the nearest visible threat farther than 4.5 blocks with venom, on a cooldown. */
    private static void tickVenomBlast(ServerPlayer player, ServerLevel level, long now) {
        if (now < player.getPersistentData().m_128454_(BLAST_CD)) return;
        // 20.25 is 4.5 squared, which gives the 4.5-block minimum above when compared against a
        // squared distance. Line of sight is also required.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(12.0), e -> e.m_6084_() && e != player
                && player.m_20280_(e) > 20.25
                && (e instanceof Enemy || e.m_21188_() == player || player.m_21188_() == e)
                && player.m_142582_(e));
        if (candidates.isEmpty()) return;
        // Target the CLOSEST qualifying hostile.
        LivingEntity target = null;
        double closest = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            double d = player.m_20280_(e);
            if (d < closest) {
                closest = d;
                target = e;
            }
        }
        if (target == null) return;

        // Mark the blast damage as internal so outgoing() skips it.
        INTERNAL.set(true);
        // finally always clears the flag. If the damage call threw, later hits on this thread
        // would otherwise keep skipping outgoing().
        try {
            target.m_6469_(level.m_269111_().m_269425_(), 3.0F);
        } finally {
            INTERNAL.set(false);
        }
        target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 120, 1, false, true, true), player);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, true, true), player);
        DustParticleOptions toxin = new DustParticleOptions(
                new Vector3f(0.05F, 0.95F, 0.95F), 0.85F);
        double sx = player.m_20185_();
        double sy = player.m_20188_() - 0.15;
        double sz = player.m_20189_();
        double tx = target.m_20185_();
        // The endpoint is raised by 0.55 times the target's m_20206_. For example, 1.8 gives 0.99.
        double ty = target.m_20186_() + target.m_20206_() * 0.55;
        double tz = target.m_20189_();
        // t runs from 1/12 to 1, so the trail starts one step away from the player and ends on the
        // target: 12 points, 2 particles each.
        for (int i = 1; i <= 12; i++) {
            double t = i / 12.0;
            level.m_8767_(toxin,
                    sx + (tx - sx) * t,
                    sy + (ty - sy) * t,
                    sz + (tz - sz) * t,
                    2, 0.05, 0.05, 0.05, 0);
        }

        // The 160-tick cooldown is set only when a target was actually hit.
        player.getPersistentData().m_128356_(BLAST_CD, now + 160L);
    }

    /** Outgoing hits afflict the target; armoured targets take extra damage and are weakened. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void outgoing(LivingHurtEvent event) {
        if (INTERNAL.get()) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (!active(player) || event.getEntity() == player) return;
        LivingEntity target = event.getEntity();
        target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 140, 1, false, true, true), player);
        // Armoured targets take 18% more damage.
        int armor = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack st = target.m_6844_(slot);
            if (!st.m_41619_()) armor++;
        }
        // A single non-empty slot, or a positive m_21230_(), is enough. For example, 10 damage
        // becomes 11.8.
        if (armor > 0 || target.m_21230_() > 0) {
            event.setAmount(event.getAmount() * 1.18F);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true), player);
        }
    }

    /**
     * Adaptation to repeated damage.  Hits of the same damage type less than 240 ticks apart
     * stack; from the third hit on, damage is reduced by 10% plus 5% per further stack, capped at
     * 30%.  A different damage type or a longer gap resets the stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!active(player)) return;
        long now = player.m_284548_().m_46467_();
        String type = event.getSource().m_19385_();
        CompoundTag data = player.getPersistentData();
        String last = data.m_128461_(ADAPT_ID);
        long lastAt = data.m_128454_(ADAPT_LAST);
        int hits;
        // A gap of exactly 240 ticks still stacks.
        if (type.equals(last) && (now - lastAt) <= 240L) {
            // The count stops at 6. Reductions: 3 hits → 10%, 4 → 15%, 5 → 20%, 6 → 25%.
            hits = Math.min(6, data.m_128451_(ADAPT_COUNT) + 1);
        } else {
            hits = 1;
        }
        // Type, count and time are written on every hit, including the first two, so each hit
        // restarts the 240-tick window.
        data.m_128359_(ADAPT_ID, type);
        data.m_128405_(ADAPT_COUNT, hits);
        data.m_128356_(ADAPT_LAST, now);
        if (hits < 3) return;
        float reduction = Math.min(0.30F, 0.10F + (hits - 3) * 0.05F);
        event.setAmount(event.getAmount() * (1.0F - reduction));
    }
}
