/*
 * Server-side Forge handlers that feed player research and apply the royal sigil. When a player is
 * cloned, research data moves from the old player to the new one. On the end phase of each server
 * player's tick, the bonded symbiote and nearby living masses are recorded every 40 ticks. Every
 * 20 ticks, a carried royal sigil steers nearby unhosted masses according to their phenotype.
 * handleImpact is where a falling SymbioteMeteorEntity lands: a blast, a burst in the phenotype's
 * colour and the symbiote mass it carried.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.AnomaliesMeteorEvent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ExpansionEvents {
    private ExpansionEvents() {
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer && event.getEntity() instanceof ServerPlayer newPlayer) {
            SymbioteResearch.copy(oldPlayer, newPlayer);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players passes, so the work below runs once per tick and
        // never for a client player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Adding m_19879_ to the game time shifts each player's phase, so players scan on
        // different ticks; each player still scans once every 40 ticks.
        if (Math.floorMod(now + player.m_19879_(), 40L) == 0L) {
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                // A bonded profile whose variantId is null or blank falls back to the id that
                // SymbioteVariant.forPlayer gives.
                SymbioteResearch.record(player, profile.variantId == null || profile.variantId.isBlank() ? SymbioteVariant.forPlayer(player).id() : profile.variantId);
            }
            // Every live mass in the box grown by 12 is recorded on each pass; repeats write
            // nothing because record stores only new ids.
            for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(12.0), LivingEntity::m_6084_)) {
                SymbioteResearch.record(player, mass.getSpeciesId());
            }
        }
        if (Math.floorMod(now + player.m_19879_(), 20L) == 0L && hasRoyalSigil(player)) {
            applyRoyalSigil(level, player);
        }
    }

    /**
     * A symbiote meteor lands at impact (the surface block above the ground). The blast breaks no
     * blocks unless the meteor is an anomaly impact, which leaves the scarred Anomalies crater; a
     * royal meteor hits harder. The carried mass of the given variant climbs out of the impact; a
     * dormant one is weakened for a while and seeks no host until it wakes.
     */
    public static void handleImpact(ServerLevel level, BlockPos impact, SymbioteVariant.MobPhenotype phenotype,
                                    SymbioteVariant variant, boolean dormant, boolean anomalyImpact, boolean royalMeteor) {
        if (level == null || impact == null) return;
        double x = impact.m_123341_() + 0.5D;
        double y = impact.m_123342_() + 0.5D;
        double z = impact.m_123343_() + 0.5D;
        if (anomalyImpact) {
            AnomaliesMeteorEvent.impact(level, impact);
        } else {
            level.m_254849_(null, x, y, z, royalMeteor ? 3.5F : 2.0F, Level.ExplosionInteraction.NONE);
            level.m_5594_(null, impact, SoundEvents.f_11913_, SoundSource.BLOCKS, royalMeteor ? 4.0F : 2.5F, 0.6F);
        }
        SymbioteVariant.MobPhenotype colour = phenotype != null ? phenotype
                : variant != null ? variant.mobPhenotype() : SymbioteVariant.MobPhenotype.GUARDIAN;
        level.m_8767_(ExpansionContent.colorParticle(colour, 1.6F), x, y + 0.6D, z, 60, 1.4D, 0.8D, 1.4D, 0.05D);
        level.m_8767_(ParticleTypes.f_123762_, x, y + 0.4D, z, 24, 1.0D, 0.5D, 1.0D, 0.04D);

        if (variant == null) return;
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) return;
        mass.setVariant(variant);
        mass.m_7678_(x, impact.m_123342_() + 1.0D, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (dormant) {
            // 600 ticks = 30 seconds of sluggish, host-less recovery from the fall.
            mass.setRemovalWeaknessTicks(600);
            mass.setHostDecisionCooldownTicks(600);
        }
        level.m_7967_(mass);
    }

    private static boolean hasRoyalSigil(ServerPlayer player) {
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (s.m_41720_() == ExpansionContent.ROYAL_SIGIL.get()) return true;
        }
        return player.m_21206_().m_41720_() == ExpansionContent.ROYAL_SIGIL.get();
    }

    private static void applyRoyalSigil(ServerLevel level, ServerPlayer player) {
        // Masses that are hosting are filtered out, so only free masses react to the sigil.
        for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(12.0), m -> m.m_6084_() && !m.isHosting())) {
            SymbioteVariant.MobPhenotype p = mass.getVariant().mobPhenotype();
            double distSq = mass.m_20280_(player);
            // Royal masses drop their target, and beyond 4 blocks (16 squared) they path toward
            // the player at speed 0.82.
            if (p == SymbioteVariant.MobPhenotype.ROYAL) {
                mass.m_6710_(null);
                if (distSq > 16.0) mass.m_21573_().m_5624_(player, 0.82);
            } else if (p == SymbioteVariant.MobPhenotype.GUARDIAN) {
                // Guardians within 6 blocks (36 squared) are sent to a point 6 blocks further out
                // along the line from the player through the mass, so a mass 2 blocks away heads
                // for a spot 8 blocks away.
                if (distSq < 36.0) {
                    Vec3 away = mass.m_20182_().m_82546_(player.m_20182_());
                    // A mass almost on top of the player (squared offset under 0.01) has no usable
                    // direction, so +x is used before normalising.
                    if (away.m_82556_() < 0.01) away = new Vec3(1, 0, 0);
                    Vec3 t = mass.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0));
                    mass.m_21573_().m_26519_(t.f_82479_, t.f_82480_, t.f_82481_, 1.15);
                }
            } else if ((p == SymbioteVariant.MobPhenotype.PREDATOR || p == SymbioteVariant.MobPhenotype.ANOMALIES) && distSq < 100.0) {
                mass.m_6710_(player);
            }
        }
    }
}
