/*
 * Runs addon-declared natural spawning from the player tick. Each player is checked about once per
 * 1200 ticks, and every rule is then filtered by dimension, a chance out of 1000 and a cap on
 * matching mobs nearby. Up to three random positions around the player are then tried. Rules are
 * collected until lock, which checks each one against AddonSymbioteRegistry. Native mass rules
 * must use the host's symbiote mass entity, count only masses of their own addon species and tag
 * each mass they spawn with that species ID.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Rule-declared natural spawning. The host performs the spawn checks and
 * rate limits; addons supply entities, terrain predicates, and limits.
 */
public final class AddonSymbioteWildSpawns {
    private AddonSymbioteWildSpawns() {}

    /**
     * One rule per species ID, kept in registration order, which is also the order the rules are
     * tried on each check.
     */
    private static final List<Rule> RULES = new ArrayList<>();
    /**
     * Species IDs whose rule was added through registerNativeMass.
     */
    private static final Set<ResourceLocation> NATIVE_MASS_RULES = new HashSet<>();
    private static boolean locked;

    public record Rule(
        ResourceLocation speciesId,
        Supplier<? extends EntityType<? extends Mob>> entityType,
        Set<ResourceKey<Level>> dimensions,
        int chancePerCheck,
        int nearbyLimit,
        BiPredicate<ServerLevel, BlockPos> terrain
    ) {
        /**
         * speciesId and entityType are required; a null dimension set means any dimension and a
         * null terrain test accepts every position. chancePerCheck is out of 1000, so 25 means
         * 2.5% per check.
         */
        public Rule {
            Objects.requireNonNull(speciesId, "speciesId");
            Objects.requireNonNull(entityType, "entityType");
            dimensions = Set.copyOf(dimensions == null ? Set.of() : dimensions);
            if (chancePerCheck < 0 || chancePerCheck > 1000)
                throw new IllegalArgumentException("chancePerCheck must be 0..1000");
            if (nearbyLimit < 1 || nearbyLimit > 16)
                throw new IllegalArgumentException("nearbyLimit must be 1..16");
            terrain = terrain == null ? (level, pos) -> true : terrain;
        }
    }

    public static synchronized void register(Rule rule) {
        Objects.requireNonNull(rule, "rule");
        if (locked) throw new IllegalStateException(
            "Wild spawn rules must be registered during mod construction"
        );
        // The duplicate check is a linear scan by species ID; a rejected rule leaves the list
        // unchanged.
        if (RULES.stream().anyMatch(r -> r.speciesId().equals(rule.speciesId())))
            throw new IllegalArgumentException(
                "Duplicate wild-spawn rule: " + rule.speciesId()
            );
        RULES.add(rule);
    }

    public static synchronized void registerNativeMass(Rule rule) {
        // register runs first, so a duplicate or late rule throws before its ID is marked as
        // native mass.
        register(rule);
        NATIVE_MASS_RULES.add(rule.speciesId());
    }

    public static synchronized void lock() {
        for (Rule r : RULES)
            if (AddonSymbioteRegistry.find(r.speciesId()) == null)
                throw new IllegalStateException(
                    "Wild-spawn rule has no matching addon species: "
                        + r.speciesId()
                );
        locked = true;
    }

    @SubscribeEvent
    public static void onPlayerTick(
        TickEvent.PlayerTickEvent event
    ) {
        // Only END-phase ticks of server players go on, and only when at least one rule exists.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || RULES.isEmpty()
            || player.m_5833_()) return;
        // Example for the offset below: a UUID hash whose low ten bits are 200 fires at tick
        // counts 1000, 2200, 3400 and so on.
        ServerLevel level = player.m_284548_();
        // Each player is checked once per 1200 ticks, offset by their UUID.
        if ((level.m_46467_() + (player.m_20148_().hashCode() & 1023)) % 1200L != 0) return;
        RandomSource random = level.f_46441_;
        for (Rule rule : RULES) {
            // An empty dimension set matches every dimension.
            if (!rule.dimensions().isEmpty() && !rule.dimensions()
                .contains(level.m_46472_())) continue;
            // The draw is compared with the per-mille chance: 0 never passes and 1000 always does.
            if (random.m_188503_(1000) >= rule.chancePerCheck()) continue;
            EntityType<? extends Mob> type = rule.entityType().get();
            if (type == null) continue;
            // Existing mobs of the rule's type within 64 blocks of the player's box are counted,
            // and reaching nearbyLimit skips the rule. For native mass rules only masses tagged
            // with this species count, so species that share the mass entity don't cap each other.
            AABB near = player.m_20191_().m_82400_(64D);
            boolean nativeMass = NATIVE_MASS_RULES.contains(rule.speciesId());
            // A native mass rule whose supplier gives any other entity type is skipped.
            if (nativeMass && type != ModEntities.SYMBIOTE_MASS.get()) continue;
            if (level.m_6443_(
                Mob.class,
                near,
                candidate -> candidate.m_6095_() == type
                    && (!nativeMass
                        || (candidate instanceof SymbioteMassEntity massCandidate
                            && rule.speciesId().equals(massCandidate.getAddonSpeciesId())))
            ).size() >= rule.nearbyLimit()) continue;
            for (int attempt = 0; attempt < 3; attempt++) {
                // Each axis offset is 24..48 blocks with a random sign, so candidates lie in a
                // square ring around the player.
                int dx = (random.m_188499_() ? 1 : -1) * (24 + random.m_188503_(25));
                int dz = (random.m_188499_() ? 1 : -1) * (24 + random.m_188503_(25));
                int x = player.m_146903_() + dx;
                int z = player.m_146907_() + dz;
                // x >> 4 and z >> 4 turn block coordinates into chunk coordinates for the chunk
                // source check.
                if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) continue;
                // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at that column.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos at = new BlockPos(x, y, z);
                if (!level.m_6857_().m_61937_(at)
                    || !rule.terrain().test(level, at)) continue;
                Mob mob = type.m_20615_(level);
                if (mob == null) continue;
                mob.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360F, 0F);
                // A candidate that fails a check gets mob.m_146870_() before the next attempt; at
                // most three attempts are made per rule.
                if (!level.m_45786_(mob) || !mob.m_6914_(level)) {
                    mob.m_146870_();
                    continue;
                }
                if (!mob.m_5545_(level, MobSpawnType.NATURAL)) {
                    mob.m_146870_();
                    continue;
                }
                mob.m_6518_(
                    level,
                    level.m_6436_(at),
                    MobSpawnType.NATURAL,
                    null,
                    null
                );
                // The species tag is set before the mass is added to the level, so later nearby
                // counts can match it.
                if (nativeMass
                    && mob instanceof SymbioteMassEntity mass)
                    mass.setAddonSpeciesId(rule.speciesId());
                level.m_7967_(mob);
                // At most one mob spawns per rule per check.
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
    }
}
