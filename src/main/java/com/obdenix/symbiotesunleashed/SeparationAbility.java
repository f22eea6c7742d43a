/*
 * Runs the Living Fragment ability from activation through channel and deployment to recall or
 * loss. activate either recalls an active fragment, cancels a pending channel, or records a
 * PendingTransfer for the pet under the player's gaze. The END-phase player tick then validates
 * that transfer every tick and calls deploy once the channel time is reached. deploy spawns a
 * hosted symbiote mass and writes separationUntil and separationMassUuid into the profile, which
 * isActive reads; recall and loseFragment clear those same fields. Each completed state change
 * persists the profile, reapplies health through SymbioteBalance and syncs to the client.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Living Fragment.
 *
 * The player activates the ability while directly looking at a tamed pet and holds focus on it for
 * five seconds. Half of the bond is then split off into a symbiote mass hosted by that pet until
 * recall. Recalling it restores only 30%.
 */
public final class SeparationAbility {
    /**
     * Channel length in game ticks: the five seconds in the class comment, at 20 ticks per second.
     */
    private static final int CHANNEL_TICKS = 100;
    /**
     * Reach in blocks, both for picking the pet and for keeping it during the channel; it is
     * compared as a squared distance of 144.
     */
    private static final double TARGET_RANGE = 12.0D;
    /**
     * Bond removed on deploy and bond returned on manual recall, both in BondScale's internal
     * units, so a full round trip loses 20%.
     */
    private static final int BOND_COST = BondScale.fromPercent(50);
    private static final int SAFE_RECALL_RETURN = BondScale.fromPercent(30);
    /**
     * In-memory channels keyed by player UUID, at most one per player. Entries are not persisted
     * and are dropped on logout, on interruption, on completion, or when the player has no
     * profile.
     */
    private static final Map<UUID, PendingTransfer> PENDING = new HashMap<>();

    private SeparationAbility() {
    }

    /**
     * An active separation counts as unlocked, so the player can still recall after the bond cost
     * drops them below 100%.
     */
    public static boolean isUnlocked(SymbioteProfile profile) {
        return isActive(profile, 0L) || (profile != null && profile.stage.isBonded() && profile.compatibility >= 100 && BondScale.toPercent(profile.bond) >= 100);
    }

    /**
     * The gameTime argument is not read. Activity depends only on a positive separationUntil
     * together with a stored mass UUID.
     */
    public static boolean isActive(SymbioteProfile profile, long gameTime) {
        return profile != null && profile.separationUntil > 0L && profile.separationMassUuid != null;
    }

    /**
     * Multiplier for the player's stats: half while a fragment is out, full otherwise.
     */
    public static double statFraction(SymbioteProfile profile, long gameTime) {
        return isActive(profile, gameTime) ? 0.50D : 1.0D;
    }

    /**
     * Works only when the active fragment's mass is found and hosted by a wolf the player owns.
     * Mode 1 is reported as the always-deployed setting.
     */
    public static void toggleDogMode(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (!isActive(profile, player.m_284548_().m_46467_())) return;
        SymbioteMassEntity mass = findMass(player, profile.separationMassUuid);
        if (mass == null || !(mass.getHostedEntity() instanceof Wolf wolf) || !wolf.m_21830_(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Symb Doge mode requires your Living Fragment to be bonded to your tamed wolf.");
            return;
        }
        mass.toggleFragmentDogMode();
        ModNetwork.sendGuiMessageRaw(player, mass.getFragmentDogMode() == 1
                ? "Symb Doge: Living Armor will remain deployed."
                : "Normal: Living Armor will deploy only during combat.");
    }

    /**
     * The order of checks makes one activation do exactly one thing: recall an active fragment,
     * cancel a pending channel, or start a new one.
     */
    public static void activate(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());

        if (isActive(profile, level.m_46467_())) {
            recall(player, true);
            return;
        }

        if (!isUnlocked(profile)) {
            ModNetwork.sendGuiMessageRaw(player, "Living Fragment unlocks at 100% bond and 100% compatibility.");
            return;
        }

        // A second activation during the channel cancels it rather than restarting it on a new
        // pet.
        if (PENDING.remove(player.m_20148_()) != null) {
            ModNetwork.sendGuiMessageRaw(player, "Living Fragment transfer cancelled.");
            return;
        }

        TamableAnimal target = findLookedAtPet(player, level);
        if (target == null) {
            ModNetwork.sendGuiMessageRaw(player, "Look directly at one of your tamed creatures within 12 blocks.");
            return;
        }

        // The channel completes once game time reaches this tick. Until then, tickPending rechecks
        // every condition on each tick.
        long completeAt = level.m_46467_() + CHANNEL_TICKS;
        PENDING.put(player.m_20148_(), new PendingTransfer(target.m_20148_(), completeAt));

        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        if (variant == null) variant = SymbioteVariant.forPlayer(player);
        Vec3 petCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        // Four visual tendrils reach toward the pet's mid-body, stacked at -0.12, -0.04, 0.04 and
        // 0.12 blocks and phased a quarter turn apart. They have no part in the transfer logic.
        for (int i = 0; i < 4; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player,
                    petCenter.m_82520_(0.0D, (i - 1.5D) * 0.08D, 0.0D),
                    108 + i * 2, variant.parentStrain(), 0, 4, 0.82F + i * 0.04F);
            arm.setVisualVariantOrdinal(variant.ordinal());
            arm.setArc(0.22F + i * 0.05F, (float) (Math.PI / 2.0D * i));
        }
        level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_(), 14, 0.3D, 0.4D, 0.3D, 0.025D);
        ModNetwork.sendGuiMessageRaw(player, "Living Fragment: hold your focus on " + target.m_7755_().getString() + " for 5 seconds.");
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops a pending channel so it cannot complete after logout; an already deployed fragment
        // is unaffected.
        if (event.getEntity() != null) PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        // A player without a profile cannot channel, so any leftover pending entry is discarded.
        if (profile == null) { PENDING.remove(player.m_20148_()); return; }

        PendingTransfer pending = PENDING.get(player.m_20148_());
        // Pending transfers advance before the active check, so a fragment deployed here is
        // already treated as active in this same tick.
        if (pending != null) tickPending(player, profile, pending);

        if (!isActive(profile, level.m_46467_())) return;
        SymbioteMassEntity mass = findMass(player, profile.separationMassUuid);
        if (mass == null || !mass.m_6084_()) {
            return;
        }
        LivingEntity host = mass.getHostedEntity();
        if (host == null || !host.m_6084_()) {
            return;
        }
        // The host's health fraction is checked every 40 ticks; max(1, maxHealth) avoids dividing
        // by zero. At or below 25% the warning repeats every 40 ticks. Between 25% and 50% it
        // appears only on ticks divisible by 120, which is every six seconds.
        if (level.m_46467_() % 40L == 0L) {
            float frac = host.m_21223_() / Math.max(1.0F, host.m_21233_());
            if (frac <= 0.25F) {
                ModNetwork.sendGuiMessageRaw(player, "Our fragment is badly hurt.");
            } else if (frac <= 0.50F && level.m_46467_() % 120L == 0L) {
                ModNetwork.sendGuiMessageRaw(player, "Our fragment is hurt.");
            }
        }
    }

    /**
     * Any failed condition ends the channel with one message: the player is dead, or the target is
     * gone, dead, untamed or no longer owned, beyond 12 blocks, or out of direct sight, or the
     * profile is no longer bonded.
     */
    private static void tickPending(ServerPlayer player, SymbioteProfile profile, PendingTransfer pending) {
        ServerLevel level = player.m_284548_();
        Entity raw = level.m_8791_(pending.targetUuid());
        if (!player.m_6084_() || !(raw instanceof TamableAnimal target) || !target.m_6084_()
                || !target.m_21824_() || !target.m_21830_(player)
                || player.m_20280_(target) > TARGET_RANGE * TARGET_RANGE
                || !TendrilPathing.hasDirectLineOfSight(player, target)
                || !profile.stage.isBonded()) {
            PENDING.remove(player.m_20148_());
            ModNetwork.sendGuiMessageRaw(player, "Living Fragment transfer interrupted.");
            return;
        }

        // Particles on the pet every 10 ticks show that the channel is running.
        if (level.m_46467_() % 10L == 0L) {
            level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(), 3, 0.16D, 0.22D, 0.16D, 0.005D);
        }
        if (level.m_46467_() < pending.completeAt()) return;

        // The entry is removed before deploy, so a deploy that fails is not retried on the next
        // tick.
        PENDING.remove(player.m_20148_());
        deploy(player, profile, target);
    }

    /**
     * Spawns the mass at the player's chest height and only then charges the bond. Every failure
     * exit therefore happens before the profile changes and leaves bond and state untouched.
     */
    private static void deploy(ServerPlayer player, SymbioteProfile profile, TamableAnimal target) {
        ServerLevel level = player.m_284548_();
        // Check again at completion time; the bond may have dropped while channeling.
        if (profile.bond < BOND_COST) {
            ModNetwork.sendGuiMessageRaw(player, "Your bond is no longer strong enough to split the symbiote.");
            return;
        }
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) {
            ModNetwork.sendGuiMessageRaw(player, "Living Fragment failed to manifest.");
            return;
        }
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        if (variant == null) variant = SymbioteVariant.forPlayer(player);
        mass.setVariant(variant);
        if (profile.symbioteId != null) mass.setSymbioteIdentity(profile.symbioteId);
        mass.m_6034_(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_());
        // If the level rejects the entity, nothing has been charged yet.
        boolean added = level.m_7967_(mass);
        if (!added) {
            ModNetwork.sendGuiMessageRaw(player, "Living Fragment could not enter the world. Nothing was consumed.");
            return;
        }

        // The pet hosts the fragment until it is recalled or lost.
        mass.beginSeparationAssist(player, target, Long.MAX_VALUE);

        // A separationUntil of Long.MAX_VALUE gives no real expiry. It only keeps isActive true
        // until recall or loss sets it back to 0.
        profile.separationUntil = Long.MAX_VALUE;
        profile.separationMassUuid = mass.m_20148_();
        // Bond drops by BOND_COST, clamped at 0, and the stage is recomputed. Stamina is then
        // capped to the current staminaMax.
        profile.bond = Math.max(0, profile.bond - BOND_COST);
        profile.refreshStage();
        profile.stamina = Math.min(profile.stamina, profile.staminaMax());
        SymbioteTracker tracker = SymbioteTracker.get(level);
        tracker.persist(player);
        SymbioteBalance.applyHealth(player, profile);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessageRaw(player, "Living Fragment bonded to " + target.m_7755_().getString()
                + ". Bond -50%. Your symbiote is operating at half biomass until recall.");
    }

    /**
     * Recalls the fragment if the given mass is the player's active Living Fragment.
     */
    public static void recoverLooseFragment(ServerPlayer player, UUID massUuid) {
        // Ignores any mass that is not the player's current fragment, such as a stale UUID.
        if (player == null || massUuid == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !massUuid.equals(profile.separationMassUuid)) return;
        recall(player, true);
    }

    /**
     * Both call sites in this file pass manual as true. Only a manual recall returns bond or sends
     * the success message.
     */
    private static void recall(ServerPlayer player, boolean manual) {
        if (player == null) return;
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        if (!isActive(profile, player.m_284548_().m_46467_())) {
            return;
        }
        SymbioteMassEntity mass = findMass(player, profile.separationMassUuid);
        // A mass not found in any loaded level cannot be recalled. A manual call without crouching
        // only explains how to abandon it.
        if (mass == null) {
            // If the fragment is too far away or in an unloaded chunk, only a crouching activation abandons it.
            if (manual && player.m_6047_()) {
                loseFragment(player, profile);
            } else if (manual) {
                ModNetwork.sendGuiMessageRaw(player, "The Living Fragment is too far away or its chunk is unloaded. Move closer to recall it, or crouch and activate again to abandon it.");
            }
            return;
        }
        // A mass that is found but dead is treated as lost, with no bond returned.
        boolean recoverable = mass.m_6084_();
        if (!recoverable) {
            loseFragment(player, profile);
            return;
        }
        // The profile fields are cleared after the mass releases its host and before bond is
        // restored.
        mass.finishSeparationAssist(player);
        profile.separationUntil = 0L;
        profile.separationMassUuid = null;
        if (manual) {
            // Returns 30%, capped at the compatibility-based maximum. Example: 50% left after
            // deploy plus 30% gives 80%, and the remaining 20% must regrow.
            profile.bond = Math.min(SymbioteCompatibility.maxBondInternal(profile), profile.bond + SAFE_RECALL_RETURN);
            profile.refreshStage();
        }
        profile.stamina = Math.min(profile.stamina, profile.staminaMax());
        tracker.persist(player);
        SymbioteBalance.applyHealth(player, profile);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        if (manual) ModNetwork.sendGuiMessageRaw(player, "Living Fragment recalled. 30% bond recovered; the remaining 20% must regrow naturally.");
    }

    public static void markFragmentLost(ServerPlayer player, UUID massUuid) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Only the mass recorded in the profile can mark the fragment lost; a mismatched or null
        // UUID is ignored.
        if (profile == null || massUuid == null || !massUuid.equals(profile.separationMassUuid)) return;
        loseFragment(player, profile);
    }

    /**
     * Clears the separation without touching bond, so the 50% paid at deploy stays spent.
     */
    private static void loseFragment(ServerPlayer player, SymbioteProfile profile) {
        profile.separationUntil = 0L;
        profile.separationMassUuid = null;
        profile.stamina = Math.min(profile.stamina, profile.staminaMax());
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        tracker.persist(player);
        SymbioteBalance.applyHealth(player, profile);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessageRaw(player, "The separated fragment was lost. The sacrificed bond was not returned.");
    }

    /**
     * Searches every server level, so the fragment is found even in another dimension. The first
     * SymbioteMassEntity with that UUID wins, and other entity types sharing it are skipped.
     */
    private static SymbioteMassEntity findMass(ServerPlayer owner, UUID uuid) {
        if (owner == null || uuid == null) return null;
        for (ServerLevel level : owner.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof SymbioteMassEntity mass) return mass;
        }
        return null;
    }

    /**
     * Returns the nearest pet whose slightly enlarged box is hit by a 12-block ray from the eyes.
     * Blocks are not tested here; line of sight is checked only in tickPending.
     */
    private static TamableAnimal findLookedAtPet(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(TARGET_RANGE));
        // The search box is the player's box swept 12 blocks along the gaze and padded by 1.5.
        // Candidates are limited to living, tamed pets owned by the player.
        AABB search = player.m_20191_().m_82369_(player.m_20154_().m_82490_(TARGET_RANGE)).m_82400_(1.5D);
        TamableAnimal best = null;
        // Starting at 144 means a hit must be strictly closer than 12 blocks to be chosen.
        double bestD2 = TARGET_RANGE * TARGET_RANGE;
        for (TamableAnimal pet : level.m_6443_(TamableAnimal.class, search,
                p -> p.m_6084_() && p.m_21824_() && p.m_21830_(player))) {
            // Each pet's box grows by 0.35 so that a slightly off-center aim still selects it. The
            // ray's entry point gives the squared distance that ranks the pets.
            Optional<Vec3> hit = pet.m_20191_().m_82400_(0.35D).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            double d2 = eye.m_82557_(hit.get());
            if (d2 < bestD2) {
                best = pet;
                bestD2 = d2;
            }
        }
        return best;
    }

    /**
     * Target pet UUID and the game tick at which the channel completes.
     */
    private record PendingTransfer(UUID targetUuid, long completeAt) {
    }
}
