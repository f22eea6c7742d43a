/*
 * Finds a live corpse entity that belongs to a given player UUID, reaching the optional corpse
 * mod's entity class through reflection. resolveOwnedCorpse tries a cached entity id first and
 * otherwise scans a box around a search point, testing every candidate with isCorpseFor.
 * isCorpseFor lazily runs ensureReflection, whose one-shot result is held in static fields shared
 * by all calls.
 */
package com.obdenix.symbiotesunleashed.compat;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/** Resolves Corpse-owned death markers and keeps their inventory policy discoverable. */
public final class CorpseCompatibility {
    public static final String CORPSE_MOD_ID = "corpse";
    private static final String CORPSE_ENTITY_CLASS = "de.maxhenkel.corpse.entities.CorpseEntity";
    private static final double SEARCH_RADIUS = 32.0D;

    private static Class<?> corpseClass;
    private static Method getCorpseUuid;
    private static boolean reflectionAttempted;

    private CorpseCompatibility() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(CORPSE_MOD_ID);
    }

    public static boolean corpseOwnsDeathInventory(ServerPlayer player) {
        // Whenever Corpse is loaded, it is treated as owning the death inventory.
        return player != null && isLoaded();
    }

    /**
     * A cached id is reused only if it still resolves to a live corpse of the same owner;
     * otherwise the area scan runs. When several of the owner's corpses are in range, whichever
     * one the entity query yields first is returned.
     */
    @Nullable
    public static Entity resolveOwnedCorpse(ServerLevel level, UUID owner, @Nullable UUID cachedCorpseId, Vec3 searchCenter) {
        if (level == null || owner == null || !isLoaded()) return null;
        if (cachedCorpseId != null) {
            Entity cached = level.m_8791_(cachedCorpseId);
            if (isCorpseFor(cached, owner)) return cached;
        }

        // The box starts as a single point at searchCenter and is grown by m_82377_, with
        // SEARCH_RADIUS on two axes and 16 on the other.
        AABB box = new AABB(searchCenter, searchCenter).m_82377_(SEARCH_RADIUS, 16.0D, SEARCH_RADIUS);
        Iterator<Entity> iterator = level.m_6249_((Entity) null, box, entity -> isCorpseFor(entity, owner)).iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    /**
     * Returns true only when the entity is non-null, passes m_6084_, is an instance of the
     * reflected corpse class, and its getCorpseUUID result is an Optional holding a value equal to
     * owner. An empty Optional or any other return type gives false.
     */
    public static boolean isCorpseFor(@Nullable Entity entity, UUID owner) {
        if (entity == null || owner == null || !entity.m_6084_()) return false;
        ensureReflection();
        if (corpseClass == null || getCorpseUuid == null || !corpseClass.isInstance(entity)) return false;
        try {
            Object raw = getCorpseUuid.invoke(entity);
            if (!(raw instanceof Optional<?> optional)) return false;
            Object value = optional.orElse(null);
            return owner.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * The flag is set before the loaded check, so a first call made while the mod is absent leaves
     * both fields null from then on. A failed lookup also nulls both fields, and isCorpseFor then
     * answers false.
     */
    private static synchronized void ensureReflection() {
        if (reflectionAttempted) return;
        reflectionAttempted = true;
        if (!isLoaded()) return;
        try {
            corpseClass = Class.forName(CORPSE_ENTITY_CLASS);
            getCorpseUuid = corpseClass.getMethod("getCorpseUUID");
        } catch (ReflectiveOperationException ignored) {
            corpseClass = null;
            getCorpseUuid = null;
        }
    }
}
