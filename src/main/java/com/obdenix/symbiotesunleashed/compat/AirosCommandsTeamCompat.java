/*
 * Cancels attacks on a player when the attacker traces back to a bonded symbiote owner and the
 * victim traces back to a different player whom an optional team-data mod reports as a teammate.
 * The event handler maps the damage source to an owner UUID through resolveSymbioteOwner. It then
 * maps the target to a protected player UUID through resolveProtectedPlayer, and only after both
 * does it call areTeamMates. Both resolvers follow tendril owners recursively and read masses
 * through linkedMassOwner. The team mod is reached by reflection: its methods are looked up once,
 * in ensureReflection, and cached in static fields that every later call shares, and a failed
 * lookup is not retried.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Integrates Symbiote Unleashed's delegated combatants with Airos' team state.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class AirosCommandsTeamCompat {
    /**
     * Checked with ModList before any owner resolution, so the handler does nothing and no
     * reflection runs while this mod is absent.
     */
    private static final String MOD_ID = "airoscommandsplus";
    /**
     * Loaded by name in ensureReflection. Only its static get(MinecraftServer) and its instance
     * method areTeamMates(UUID, UUID) are used.
     */
    private static final String DATA_CLASS = "com.krea6464.airoscommandsplus.AirosCommandsData";

    /**
     * Set before the lookup starts, so a missing class or method is tried only once. Any Method
     * field left null then makes areTeamMates answer false on every call.
     */
    private static boolean reflectionTried;
    private static Method getDataMethod;
    private static Method areTeamMatesMethod;

    private AirosCommandsTeamCompat() {}

    /**
     * Prevents Symbiote Unleashed's own tendrils and separated masses from
     * damaging a player who is on the same team as its controller.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void preventSameTeamSymbioteDamage(LivingAttackEvent event) {
        // receiveCanceled lets this listener see events already canceled, but those are left
        // alone. A non-ServerLevel is skipped because the tracker and the server are read from the
        // level below.
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }

        // The source's m_7640_ entity is tried first and m_7639_ only when that yields no owner.
        // Either may be null, which resolveSymbioteOwner turns into null.
        UUID attackerOwner = resolveSymbioteOwner(level, event.getSource().m_7640_());
        if (attackerOwner == null) {
            attackerOwner = resolveSymbioteOwner(level, event.getSource().m_7639_());
        }
        if (attackerOwner == null) {
            return;
        }

        UUID victimOwner = resolveProtectedPlayer(level, event.getEntity());
        // A symbiote hitting its own owner, or a victim that is not a player, tendril or linked
        // mass, is not handled here and the attack proceeds.
        if (victimOwner == null || attackerOwner.equals(victimOwner)) {
            return;
        }
        // Canceling at HIGHEST priority means lower-priority listeners that do not receive
        // canceled events never see this attack.
        if (areTeamMates(level.m_7654_(), attackerOwner, victimOwner)) {
            event.setCanceled(true);
        }
    }

    /**
     * Maps an attacker to the UUID of the player it acts for. A player counts only when the
     * tracker's peek finds a profile whose stage isBonded. A tendril defers to its owner by
     * recursion, and a tendril with no owner or owning itself yields null, which ends the
     * recursion. A mass yields its linked owner with no bonding check, and anything else yields
     * null. Example: a tendril whose owner is a player with a bonded profile resolves to that
     * player's UUID.
     */
    @Nullable
    private static UUID resolveSymbioteOwner(ServerLevel level, @Nullable Entity entity) {
        if (entity == null) return null;
        if (entity instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            return profile != null && profile.stage.isBonded() ? player.m_20148_() : null;
        }
        if (entity instanceof TendrilFxEntity tendril) {
            Entity owner = tendril.getOwner();
            return owner == null || owner == tendril ? null : resolveSymbioteOwner(level, owner);
        }
        if (entity instanceof SymbioteMassEntity mass) {
            UUID owner = linkedMassOwner(mass);
            if (owner != null) return owner;
        }
        return null;
    }

    /**
     * Victim-side counterpart of resolveSymbioteOwner. Any player counts, bonded or not, so a
     * teammate is shielded whether or not they carry a symbiote. Tendrils and masses are traced to
     * their owners the same way.
     */
    @Nullable
    private static UUID resolveProtectedPlayer(ServerLevel level, Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player.m_20148_();
        }
        if (entity instanceof TendrilFxEntity tendril) {
            Entity owner = tendril.getOwner();
            return owner == null || owner == tendril ? null : resolveProtectedPlayer(level, owner);
        }
        if (entity instanceof SymbioteMassEntity mass) {
            return linkedMassOwner(mass);
        }
        return null;
    }

    /**
     * Checks the owner sources in a fixed order and returns the first non-null one: the all-black
     * owner, then the separation owner, then the persistent-data keys SU_VaelServantOwner and
     * SU_VaelServantAbsorbOwner. A mass with none of these yields null.
     */
    @Nullable
    private static UUID linkedMassOwner(SymbioteMassEntity mass) {
        UUID owner = mass.getAllBlackOwnerUuid();
        if (owner != null) return owner;
        owner = mass.getSeparationOwnerUuid();
        if (owner != null) return owner;
        if (mass.getPersistentData().m_128403_("SU_VaelServantOwner")) {
            return mass.getPersistentData().m_128342_("SU_VaelServantOwner");
        }
        if (mass.getPersistentData().m_128403_("SU_VaelServantAbsorbOwner")) {
            return mass.getPersistentData().m_128342_("SU_VaelServantAbsorbOwner");
        }
        return null;
    }

    /**
     * Answers true only when the reflected call returns Boolean.TRUE. A failed lookup, a null data
     * object or any thrown exception counts as not teammates, so a broken lookup never cancels an
     * attack.
     */
    private static boolean areTeamMates(MinecraftServer server, UUID first, UUID second) {
        try {
            ensureReflection();
            if (getDataMethod == null || areTeamMatesMethod == null) {
                return false;
            }
            Object data = getDataMethod.invoke(null, server);
            return data != null && Boolean.TRUE.equals(areTeamMatesMethod.invoke(data, first, second));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot interleave the lookup. Exceptions from
     * Class.forName or getMethod propagate to areTeamMates, which turns them into false.
     */
    private static synchronized void ensureReflection() throws ReflectiveOperationException {
        if (reflectionTried) return;
        reflectionTried = true;
        Class<?> dataClass = Class.forName(DATA_CLASS);
        getDataMethod = dataClass.getMethod("get", MinecraftServer.class);
        areTeamMatesMethod = dataClass.getMethod("areTeamMates", UUID.class, UUID.class);
    }
}
