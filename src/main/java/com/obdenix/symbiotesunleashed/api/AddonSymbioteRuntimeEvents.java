/*
 * Forwards Forge player events to the behaviour of the addon species a player is bonded to. Every
 * handler looks up the bonded profile through SymbioteTracker and the species through
 * AddonSymbioteRegistry. The LAST map remembers, per player UUID, the species ID and living-armour
 * flag seen on the previous server tick, so the tick handler can turn changes into onUnbond and
 * armour activated or retracted calls. Login and respawn seed that map without firing transition
 * callbacks, while logout and server stop clear it; the remaining handlers dispatch without
 * touching it.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Central lifecycle events dispatched to the behaviour of each bonded addon species. */
public final class AddonSymbioteRuntimeEvents {
    private AddonSymbioteRuntimeEvents() {}

    /**
     * Snapshot of what a player's last tick saw: the species persistent ID and whether living
     * armour was active.
     */
    private record Seen(String id, boolean armor) {}
    /**
     * Keyed by player UUID; a plain HashMap written by the tick, login, logout and respawn
     * handlers and emptied when the server stops.
     */
    private static final Map<UUID, Seen> LAST = new HashMap<>();

    /**
     * Returns the profile only when it exists and its stage reports bonded, otherwise null, so
     * every caller treats unbonded and untracked players alike.
     */
    private static SymbioteProfile bondedProfile(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_())
            .peek(player.m_20148_());
        return profile != null && profile.stage.isBonded()
            ? profile
            : null;
    }

    /**
     * Null for a null profile or for a variantId that AddonSymbioteRegistry does not know, which
     * makes such players fall through every handler.
     */
    private static AddonSymbioteDefinition species(SymbioteProfile profile) {
        return profile == null ? null
            : AddonSymbioteRegistry.find(profile.variantId);
    }

    @SubscribeEvent
    public static void onPlayerTick(
        TickEvent.PlayerTickEvent event
    ) {
        // Acts once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
        ) return;
        UUID uuid = player.m_20148_();
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        Seen previous = LAST.get(uuid);
        // No addon species now: if one was remembered, the old species gets onUnbond once and the
        // entry is dropped; if that old species is no longer registered, the entry is still
        // removed, just without a callback.
        if (species == null) {
            if (previous != null) {
                AddonSymbioteDefinition old = AddonSymbioteRegistry.find(
                    previous.id()
                );
                if (old != null) old.behavior().onUnbond(player);
                LAST.remove(uuid);
            }
            return;
        }
        String id = species.persistentId();
        boolean armor = profile.livingArmorActive;
        // Species changed since the last tick: the old one is told it was unbonded, and previous
        // is cleared so no armour transition is reported across species.
        if (previous != null && !previous.id().equals(id)) {
            AddonSymbioteDefinition old = AddonSymbioteRegistry.find(previous.id());
            if (old != null) old.behavior().onUnbond(player);
            previous = null;
        }
        // Armour callbacks fire only on a change against a remembered state of the same species,
        // so the first tick after bonding or a species swap sets the baseline silently. Example:
        // stored armor false and profile now true gives onLivingArmorActivated.
        if (previous != null && previous.armor() != armor) {
            if (armor)
                species.behavior()
                    .onLivingArmorActivated(player, profile);
            else species.behavior()
                .onLivingArmorRetracted(player, profile);
        }
        // Stored before onServerTick runs, so if the behaviour flips livingArmorActive during its
        // tick, the next tick reports that as a transition.
        LAST.put(uuid, new Seen(id, armor));
        species.behavior().onServerTick(player, profile);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        if (species != null) {
            // Seeds the snapshot so the first tick after login compares against the current state
            // and fires no spurious armour transition.
            LAST.put(
                player.m_20148_(),
                new Seen(species.persistentId(), profile.livingArmorActive)
            );
            species.behavior().onLogin(player, profile);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        if (species != null) {
            species.behavior().onLogout(player, profile);
        }
        // Removed even when the player is not bonded, so no stale entry survives; logout never
        // calls onUnbond.
        LAST.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        if (species != null) {
            // Reseeded as on login, so the respawn itself does not show up as a transition on the
            // next tick.
            LAST.put(
                player.m_20148_(),
                new Seen(species.persistentId(), profile.livingArmorActive)
            );
            species.behavior().onRespawn(player, profile);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(
        PlayerEvent.PlayerChangedDimensionEvent event
    ) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        if (species != null) {
            species.behavior().onDimensionChanged(
                player,
                profile,
                event.getFrom(),
                event.getTo()
            );
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bondedProfile(player);
        AddonSymbioteDefinition species = species(profile);
        if (species != null) {
            species.behavior().onPlayerDeath(player, profile);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // The victim and attacker branches are independent, so one hurt event can call
        // onDamageTaken on a bonded victim and onDamageDealt on a bonded attacker.
        if (event.getEntity() instanceof ServerPlayer victim) {
            SymbioteProfile profile = bondedProfile(victim);
            AddonSymbioteDefinition species = species(profile);
            if (species != null) {
                species.behavior().onDamageTaken(
                    victim,
                    profile,
                    event.getSource(),
                    event.getAmount()
                );
            }
        }
        // Requires the damage source's entity to be a ServerPlayer other than the victim, so
        // self-inflicted damage is reported as taken but never as dealt.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
            && event.getEntity() != attacker) {
            SymbioteProfile profile = bondedProfile(attacker);
            AddonSymbioteDefinition species = species(profile);
            if (species != null) {
                species.behavior().onDamageDealt(
                    attacker,
                    profile,
                    event.getEntity(),
                    event.getAmount()
                );
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every snapshot, so a later server in the same process starts with no remembered
        // bonds.
        LAST.clear();
    }
}
