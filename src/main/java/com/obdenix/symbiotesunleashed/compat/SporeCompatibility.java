/*
 * Lets a wild symbiote mass that can still be captured hunt mobs from the Spore mod's Infected
 * class, hold one within purge range for a fixed number of ticks, and then replace it with the
 * entity type its origin names. tickWildMass is driven once per tick for each mass and goes
 * through three phases in order: continue an active purge, close in on a current infected target,
 * or scan for a new one every fifth tick. Purge progress lives in a static map keyed by mass UUID,
 * so the same mass resumes its purge across ticks until it is aborted, finished or cleared. Spore
 * classes are found by reflection, so the code runs whether or not that mod is present.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Runtime bridge for the Spore mod's non-player infected conversions. */
public final class SporeCompatibility {
    private static final String MOD_ID = "spore";
    /**
     * Loaded by name at runtime rather than linked, so nothing here needs Spore on the classpath.
     */
    private static final String INFECTED_BASE = "com.Harbinger.Spore.Sentities.BaseEntities.Infected";
    private static final double HUNT_RANGE = 24.0D;
    /**
     * Only ever compared with squared distances, so the real threshold is 56.25.
     */
    private static final double PURGE_RANGE = 7.5D;
    /**
     * Purge arms spawned at the start live PURGE_TICKS + 8 = 68 ticks plus 2 per arm, so they last
     * past the conversion.
     */
    private static final int PURGE_TICKS = 60;
    /**
     * Entries are removed when a purge aborts or completes, when the mass stops being capturable,
     * or through clear.
     */
    private static final Map<UUID, PurgeState> PURGES = new HashMap<>();

    private static Class<?> infectedClass;
    private static Method originMethod;
    /**
     * Set on the first attempt even if it fails, so a failed lookup is never retried and the two
     * cached fields stay null.
     */
    private static boolean reflected;

    private SporeCompatibility() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /** Returns true when Spore infected logic owns this mass tick and the caller should skip generic host AI. */
    public static boolean tickWildMass(SymbioteMassEntity mass, ServerLevel serverLevel) {
        // Returns before the capture check, so an active purge entry is kept rather than dropped
        // while bonding.
        if (mass != null && mass.isHostBondingOrApproach()) return false;
        if (!loaded() || mass == null || serverLevel == null || !mass.m_6084_()) return false;
        // A mass that is no longer capturable loses its purge entry, so stale progress cannot
        // resume later.
        if (!mass.canBeCaptured()) {
            PURGES.remove(mass.m_20148_());
            return false;
        }
        if (!ensureReflection()) return false;

        PurgeState purge = PURGES.get(mass.m_20148_());
        if (purge != null) {
            // The target is stored as an int entity id and looked up again each tick. If it is
            // gone, no longer infected, beyond 7.5 blocks or out of sight, the purge ends and
            // generic AI takes over.
            Entity raw = serverLevel.m_6815_(purge.targetId);
            if (!(raw instanceof LivingEntity living) || !living.m_6084_() || !isInfected(living) || mass.m_20280_(living) > PURGE_RANGE * PURGE_RANGE || !TendrilPathing.hasDirectLineOfSight(mass, living)) {
                PURGES.remove(mass.m_20148_());
                return false;
            }
            mass.m_21573_().m_26573_();
            mass.m_21563_().m_24960_(living, 60.0F, 60.0F);
            mass.m_6710_(living);
            // Incremented before the checks below, so the first purge tick sees ticks == 1.
            purge.ticks++;
            // Scaling the target's motion by 0.08 each tick nearly pins it in place while the
            // purge runs.
            living.m_20256_(living.m_20184_().m_82490_(0.08D));
            living.f_19864_ = true;
            // Fires at ticks 1, 9, 17 and so on; each short 14-tick batch overlaps the next batch.
            if (purge.ticks % 8 == 1) spawnPurgeArms(mass, living, serverLevel, 14);
            if (purge.ticks % 5 == 0) {
                // Both bursts are placed at 55% of the target's height.
                serverLevel.m_8767_(ParticleTypes.f_123797_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.55D, living.m_20189_(), 7, 0.32D, 0.4D, 0.32D, 0.02D);
                serverLevel.m_8767_(ParticleTypes.f_123789_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.55D, living.m_20189_(), 5, 0.25D, 0.35D, 0.25D, 0.015D);
            }
            // The state is dropped and the target cleared even if the conversion aborts.
            if (purge.ticks >= PURGE_TICKS) {
                convertToOrigin(serverLevel, living);
                PURGES.remove(mass.m_20148_());
                mass.m_6710_(null);
            }
            return true;
        }

        LivingEntity target = mass.m_5448_();
        // Approach phase, which only applies while the mass already targets a visible infected.
        if (target != null && isInfected(target) && target.m_6084_() && TendrilPathing.hasDirectLineOfSight(mass, target)) {
            double distance = mass.m_20280_(target);
            mass.m_21563_().m_24960_(target, 60.0F, 60.0F);
            if (distance > PURGE_RANGE * PURGE_RANGE) {
                mass.m_21573_().m_5624_(target, 1.45D);
            } else {
                mass.m_21573_().m_26573_();
                // A new PurgeState starts at 0 ticks; it counts from the next call onwards.
                PURGES.put(mass.m_20148_(), new PurgeState(target.m_19879_()));
                spawnPurgeArms(mass, target, serverLevel, PURGE_TICKS + 8);
            }
            return true;
        }

        // Scanning is throttled to every fifth tick of the mass; the other ticks fall through to
        // generic AI.
        if (mass.f_19797_ % 5 != 0) return false;
        // Picks the nearest live infected, other than the mass, within a box grown by 24 blocks on
        // each side that is in direct line of sight.
        LivingEntity infected = EntityQueryUtil.nearestTo(mass, serverLevel.m_6443_(LivingEntity.class,
            mass.m_20191_().m_82400_(HUNT_RANGE),
            e -> e.m_6084_() && e != mass && isInfected(e) && TendrilPathing.hasDirectLineOfSight(mass, e)));
        if (infected == null) return false;
        // Targeting it here lets the approach branch above handle it from the next tick.
        mass.m_6710_(infected);
        mass.m_21563_().m_24960_(infected, 60.0F, 60.0F);
        double distance = mass.m_20280_(infected);
        if (distance > PURGE_RANGE * PURGE_RANGE) {
            mass.m_21573_().m_5624_(infected, 1.45D);
        } else {
            mass.m_21573_().m_26573_();
            PURGES.put(mass.m_20148_(), new PurgeState(infected.m_19879_()));
            spawnPurgeArms(mass, infected, serverLevel, PURGE_TICKS + 8);
        }
        return true;
    }

    public static void clear(UUID massId) {
        if (massId != null) PURGES.remove(massId);
    }

    /**
     * The first call triggers the lazy reflection; it is always false when Spore is absent.
     */
    public static boolean isInfected(Entity entity) {
        return entity != null && ensureReflection() && infectedClass != null && infectedClass.isInstance(entity);
    }

    private static boolean ensureReflection() {
        // Later calls return the cached outcome without touching the class loader.
        if (reflected) return infectedClass != null && originMethod != null;
        reflected = true;
        if (!loaded()) return false;
        try {
            infectedClass = Class.forName(INFECTED_BASE);
            originMethod = infectedClass.getMethod("origin");
            originMethod.setAccessible(true);
            return true;
        } catch (Throwable ignored) {
            infectedClass = null;
            originMethod = null;
            return false;
        }
    }

    private static void spawnPurgeArms(SymbioteMassEntity mass, LivingEntity infected, ServerLevel serverLevel, int life) {
        // Arm count is 4 plus ceil(width) clamped to 0..3. A width of 0.6 gives 5 arms, and a
        // width of 2.5 gives 7, which is the maximum.
        int count = 4 + Math.min(3, Math.max(0, (int) Math.ceil(infected.m_20205_())));
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(serverLevel, mass, infected, life + i * 2, mass.getVariant().parentStrain());
            arm.setVisualVariantOrdinal(mass.getVisualVariant().ordinal());
            // Girth cycles through 0.75, 0.83 and 0.91 so neighbouring arms differ.
            arm.setGirth(0.75F + (i % 3) * 0.08F);
            arm.setReachTicksOverride(3);
        }
    }

    /**
     * Every missing piece (no origin, an unparseable id, an unknown type, a non-living result, a
     * failed add) returns quietly and leaves the infected entity untouched.
     */
    private static void convertToOrigin(ServerLevel serverLevel, LivingEntity infected) {
        String origin = null;
        try {
            Object value = originMethod.invoke(infected);
            if (value instanceof String text && !text.isBlank()) origin = text;
        } catch (Throwable ignored) {
            origin = null;
        }
        if (origin == null || origin.isBlank()) return;
        ResourceLocation id = ResourceLocation.m_135820_(origin);
        if (id == null) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return;
        Entity created = type.m_20615_(serverLevel);
        if (!(created instanceof LivingEntity restored)) return;
        restored.m_7678_(infected.m_20185_(), infected.m_20186_(), infected.m_20189_(), infected.m_146908_(), infected.m_146909_());
        restored.m_6593_(infected.m_7770_());
        restored.m_20340_(infected.m_20151_());
        if (restored instanceof Mob mob) {
            try {
                // Spawn finalisation is tagged as a conversion; any exception it throws is
                // swallowed so the conversion still proceeds.
                mob.m_6518_(serverLevel, serverLevel.m_6436_(infected.m_20183_()), MobSpawnType.CONVERSION, null, null);
            } catch (Throwable ignored) {
            }
            mob.m_21530_();
        }
        try {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = infected.m_6844_(slot);
                // Only non-empty slots are copied, and each is copied as a fresh stack rather than
                // shared.
                if (!stack.m_41619_()) restored.m_8061_(slot, stack.m_41777_());
            }
        } catch (Throwable ignored) {
        }
        // The health fraction carries over, clamped to 0.2..1, with at least 1 health. An infected
        // at 4/40 gives 0.1, raised to 0.2, so a restored mob with 20 max health gets 4.
        float ratio = infected.m_21233_() <= 0.0F ? 1.0F : infected.m_21223_() / infected.m_21233_();
        restored.m_21153_(Math.max(1.0F, restored.m_21233_() * Math.max(0.2F, Math.min(1.0F, ratio))));
        // If the level rejects the entity, the effects and the removal below are skipped, so the
        // infected stays.
        if (!serverLevel.m_7967_(restored)) return;
        serverLevel.m_8767_(ParticleTypes.f_123748_, infected.m_20185_(), infected.m_20186_() + infected.m_20206_() * 0.5D, infected.m_20189_(), 18, 0.45D, 0.5D, 0.45D, 0.03D);
        serverLevel.m_8767_(ParticleTypes.f_123762_, infected.m_20185_(), infected.m_20186_() + infected.m_20206_() * 0.5D, infected.m_20189_(), 12, 0.35D, 0.45D, 0.35D, 0.02D);
        // Removed only after the replacement is safely in the level.
        infected.m_146870_();
    }

    /**
     * Per-mass purge progress: the target's entity id and the elapsed purge ticks.
     */
    private static final class PurgeState {
        private final int targetId;
        private int ticks;

        private PurgeState(int targetId) {
            this.targetId = targetId;
        }
    }
}
