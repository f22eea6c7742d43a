/*
 * Server-side Forge event handlers run the Nano Suit, a suit controller stack kept in a Curios
 * slot. The controller's tag holds a state machine: idle, deploying, active or retracting, each
 * transition lasting 50 ticks. A player tick handler drives deployment, regrowth, eye-scanner
 * animation and armor attribute modifiers from that tag. Combat hooks reduce incoming damage, wear
 * suit sections and add blade damage. Death, drop, clone and respawn hooks carry suits across
 * death through three UUID-keyed maps. Every state change ends with syncController, which writes
 * the mutated controller back to the player.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.BlackExpanseEvents;
import com.obdenix.symbiotesunleashed.integration.curios.NanoTechCurios;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Stateless holder of static event handlers; the only shared state is the three concurrent maps
 * below, keyed by player UUID and filled and drained across the death, clone, respawn and tick
 * events.
 */
public final class SymbioteHunterEvents {

    // Persistent flag tracking whether the anonymous display name is currently applied.
    private static final String ALIAS_ACTIVE_KEY = "symbiotesunleashed_hunter_alias_active";

    /**
     * Fixed modifier ids let updateModifier find, replace or remove the same three suit modifiers
     * on every tick instead of stacking new ones.
     */
    private static final UUID   NANO_ARMOR_UUID     = UUID.fromString("a928e502-ae5f-43ed-9ae7-427b94d10001");
    private static final UUID   NANO_TOUGHNESS_UUID = UUID.fromString("a928e502-ae5f-43ed-9ae7-427b94d10002");
    private static final UUID   NANO_KNOCKBACK_UUID = UUID.fromString("a928e502-ae5f-43ed-9ae7-427b94d10003");
    /**
     * Full-protection amounts; each is multiplied by the current protection scale, so scale 0.5
     * gives 10 armor, 6 toughness and 0.2 knockback resistance.
     */
    private static final double NANO_ARMOR          = 20.0;
    private static final double NANO_TOUGHNESS      = 12.0;
    private static final double NANO_KNOCKBACK      = 0.4;

    /**
     * Suit copies captured at death, read and removed by the clone handler.
     */
    private static final Map<UUID, List<ItemStack>> SOULBOUND_DEATH_SUITS = new ConcurrentHashMap<>();
    /**
     * Extra suits that did not fit in the inventory after respawn; each player tick retries them
     * until the list empties.
     */
    private static final Map<UUID, List<ItemStack>> SOULBOUND_PENDING_EXTRAS = new ConcurrentHashMap<>();
    /**
     * The one suit to put back into the Curios slot, held from the clone event until the respawn
     * event consumes it.
     */
    private static final Map<UUID, ItemStack> SOULBOUND_RESPAWN_GUARD = new ConcurrentHashMap<>();

    private SymbioteHunterEvents() {}

    /**
     * Every read of suit state goes through this Curios-backed controller stack rather than the
     * vanilla chest slot.
     */
    private static ItemStack controller(ServerPlayer player) {
        return SymbioteHunterContent.getControllerStack(player);
    }

    private static void syncController(ServerPlayer player, ItemStack stack) {
        SymbioteHunterContent.setControllerStack(player, stack);
    }

    /**
     * Returns true when there is nothing to move (the chest slot holds no real suit chestplate) or
     * when the stack was moved into an empty Curios slot. Returns false when the Curios slot was
     * occupied or rejected it; the suit is then stripped of deployment state and protection and
     * given to the inventory, or dropped if the inventory is full.
     */
    private static boolean migrateLegacyControllerToCurios(ServerPlayer player) {
        if (player == null) return false;
        ItemStack legacy = player.m_6844_(EquipmentSlot.CHEST);
        if (!legacy.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) || SymbioteHunterContent.isGenerated(legacy)) {
            return true;
        }

        if (NanoTechCurios.getEquippedStack(player).m_41619_()) {
            NanoTechCurios.setEquippedStack(player, legacy.m_41777_());
            // The Curios slot is read back to confirm the write took before the chest slot is
            // emptied, so the suit is never lost if the set failed.
            if (NanoTechCurios.getEquippedStack(player).m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
                player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
                return true;
            }
        }

        // Fallback path: a copy is made before the chest slot is cleared, so the returned stack is
        // independent of the slot contents.
        ItemStack recovered = legacy.m_41777_();
        SymbioteHunterContent.clearDeploymentState(recovered);
        SymbioteHunterContent.setProtectionScale(recovered, 0.0F);
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        if (!player.m_150109_().m_36054_(recovered)) {
            player.m_36176_(recovered, false);
        }
        return false;
    }

    /**
     * Rescues a falling player by starting deployment with no key press. It triggers in the End at
     * Y 35 or below, or in the Black Expanse within 24 blocks of the minimum build height. The
     * player must be moving down faster than 0.08 blocks per tick and be off the ground.
     */
    public static void autoDeployForVoidFall(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()) return;
        boolean endFall = player.m_9236_().m_46472_().equals(Level.f_46430_) && player.m_20186_() <= 35.0D;
        boolean expanseFall = BlackExpanseEvents.isBlackExpanse(player.m_9236_())
                && player.m_20186_() <= player.m_9236_().m_141937_() + 24.0D;
        if (!endFall && !expanseFall) return;
        if (player.m_20184_().f_82480_ >= -0.08D || player.m_20096_()) return;
        if (!SymbioteHunterContent.hasHunterChestplate(player)) return;

        ItemStack stack = controller(player);
        // A fully active suit needs nothing, and a deploying suit is already on its way; only idle
        // or retracting suits go on.
        if (SymbioteHunterContent.isStackActive(stack) && !SymbioteHunterContent.isStackRetracting(stack)) return;
        if (SymbioteHunterContent.isStackDeploying(stack)) return;
        if (SymbioteHunterContent.durability(stack) <= 0 || SymbioteHunterContent.isRegrowing(stack)) return;

        SymbioteProfile bonded = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (bonded != null && bonded.stage.isBonded() || AddonSymbioteUtil.hasAddonSymbiote(player)) return;

        // A suit caught mid-retraction reverses from its current visibility instead of restarting
        // from zero.
        if (SymbioteHunterContent.isStackRetracting(stack)) {
            reverseRetractionIntoDeployment(player);
        } else {
            beginDeployment(player);
        }
    }

    public static void cycleSelectedModule(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) return;
        ItemStack stack = controller(player);
        int selected = SymbioteHunterContent.nanoSelectedSlot(stack);
        // Cycles the module slot through 1, 2, 3, 4 and back to 1.
        selected = selected == 4 ? 1 : selected + 1;
        SymbioteHunterContent.setNanoSelectedSlot(stack, selected);
        syncController(player, stack);
    }

    public static void activateSelectedModule(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) return;
        ItemStack stack = controller(player);
        // Slot 1 toggles the suit, slot 2 the jetpack and slot 3 the eye scanner; any other value
        // only shows an action-bar message.
        switch (SymbioteHunterContent.nanoSelectedSlot(stack)) {
            case 1 -> toggleDeployment(player);
            case 2 -> NanoSuitJetpackSystem.toggle(player);
            case 3 -> toggleEyeScanner(player);
            default -> player.m_5661_(Component.m_237113_("No Nano module installed in Slot 4."), true);
        }
    }

    /**
     * Starts the 18-tick eye retract animation from the current reveal, so a half-built eye
     * (progress 0.5) gets start = now - 9 and finishes in 9 ticks. The retracting flag is set only
     * when something is visible, and both the active and tactical-targeting flags drop at once.
     */
    private static void startEyeRetract(ItemStack stack, long now) {
        CompoundTag tag = stack.m_41784_();
        float progress = SymbioteHunterContent.eyeReveal(stack, now, 0.0F);
        tag.m_128379_("NanoEyeModuleBuilding", false);
        tag.m_128379_("NanoEyeModuleRetracting", progress > 0.001F);
        tag.m_128356_("NanoEyeModuleStart", now - Math.round((1.0F - progress) * 18.0F));
        tag.m_128379_("NanoEyeModuleActive", false);
        tag.m_128379_("NanoEyeTacticalTargeting", false);
    }

    /**
     * Mirror of startEyeRetract: the start is backdated by the already revealed part, so a reveal
     * of 0.5 resumes building at tick 9 of 18. The pending-after-suit request is consumed here.
     */
    private static void startEyeBuild(ItemStack stack, long now) {
        CompoundTag tag = stack.m_41784_();
        float progress = SymbioteHunterContent.eyeReveal(stack, now, 0.0F);
        tag.m_128379_("NanoEyeModuleBuilding", true);
        tag.m_128379_("NanoEyeModuleRetracting", false);
        tag.m_128379_("NanoEyeModuleActive", true);
        tag.m_128379_("NanoEyeTacticalTargeting", true);
        tag.m_128379_("NanoEyePendingAfterSuit", false);
        tag.m_128356_("NanoEyeModuleStart", now - Math.round(progress * 18.0F));
    }

    /**
     * The eye and the suit never animate together, so this routes the request through the suit's
     * state.
     */
    private static void toggleEyeScanner(ServerPlayer player) {
        ItemStack stack = controller(player);
        if (!SymbioteHunterContent.hasEyeModule(stack)) {
            player.m_5661_(Component.m_237113_("Install the Eye Scanner item in the suit first."), true);
            return;
        }
        long now = player.m_284548_().m_46467_();
        CompoundTag tag = stack.m_41784_();
        // With the suit fully deployed the eye is not drawn as a separate piece; the key only
        // flips tactical targeting and clears every eye animation flag.
        if (SymbioteHunterContent.isStackActive(stack) && !SymbioteHunterContent.isStackRetracting(stack)) {
            boolean next = !tag.m_128471_("NanoEyeTacticalTargeting");
            tag.m_128379_("NanoEyeTacticalTargeting", next);
            tag.m_128379_("NanoEyeModuleActive", false);
            tag.m_128379_("NanoEyeModuleBuilding", false);
            tag.m_128379_("NanoEyeModuleRetracting", false);
            tag.m_128379_("NanoEyePendingAfterSuit", false);
            syncController(player, stack);
            return;
        }
        // An eye that is on, or queued to come on, is switched off; this also cancels a queued
        // request.
        boolean on = tag.m_128471_("NanoEyeModuleActive") || tag.m_128471_("NanoEyePendingAfterSuit");
        if (on) {
            tag.m_128379_("NanoEyePendingAfterSuit", false);
            startEyeRetract(stack, now);
        } else if (SymbioteHunterContent.isStackActive(stack)
                || SymbioteHunterContent.isStackDeploying(stack)
                || SymbioteHunterContent.isStackRetracting(stack)) {
            // With the suit present or moving, the request is queued; an active or deploying suit
            // is also retracted, and tickDeployment builds the eye once the suit is idle.
            tag.m_128379_("NanoEyePendingAfterSuit", true);
            if (!SymbioteHunterContent.isStackRetracting(stack)
                    && (SymbioteHunterContent.isStackActive(stack) || SymbioteHunterContent.isStackDeploying(stack))) {
                syncController(player, stack);
                if (SymbioteHunterContent.isStackDeploying(stack)) beginRetractionFromPartial(player);
                else beginRetraction(player);
                return;
            }
        } else {
            startEyeBuild(stack, now);
        }
        syncController(player, stack);
    }

    /**
     * Entry point for the deploy key. It moves any vanilla-slot suit into Curios, requires the
     * module in Curios, clears stray generated armor and refreshes regrowth. It refuses while
     * regrowing, at zero durability or while bonded, then picks the next state from the current
     * one.
     */
    public static void toggleDeployment(ServerPlayer player) {
        if (player == null) return;
        migrateLegacyControllerToCurios(player);
        if (!SymbioteHunterContent.hasNanoModuleInCurios(player)) return;
        removeGeneratedEquippedPieces(player);
        ItemStack chest = controller(player);
        long now = player.m_284548_().m_46467_();
        boolean regenChanged = SymbioteHunterContent.refreshRegrowth(chest, now);
        if (regenChanged) syncController(player, chest);
        if (SymbioteHunterContent.isRegrowing(chest) || SymbioteHunterContent.durability(chest) <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "Nano Suit Cant Be Activated Regrowth In Process.");
            syncController(player, chest);
            return;
        }

        SymbioteProfile bonded = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (bonded != null && bonded.stage.isBonded() || AddonSymbioteUtil.hasAddonSymbiote(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Nano Suit cannot be activated while bonded to a symbiote.");
            return;
        }

        // State table: retracting reverses into deployment, active starts retracting, deploying
        // retracts from its partial progress, and idle starts deploying.
        if (SymbioteHunterContent.isStackRetracting(chest)) reverseRetractionIntoDeployment(player);
        else if (SymbioteHunterContent.isStackActive(chest)) beginRetraction(player);
        else if (SymbioteHunterContent.isStackDeploying(chest)) beginRetractionFromPartial(player);
        else beginDeployment(player);
    }

    /**
     * Turns a retraction back into a deployment at the same visibility. Example: 20 ticks into
     * retracting gives removed 20 and visible 30, so deployStart = now - 30 and the deploy resumes
     * at 30/50. Without a full set it falls back to a fresh deployment.
     */
    private static void reverseRetractionIntoDeployment(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.hasFullSet(player)) {
            beginDeployment(player);
            return;
        }
        ItemStack chest = controller(player);
        long now = player.m_284548_().m_46467_();
        long retractStart = chest.m_41782_() ? chest.m_41783_().m_128454_("NanoSuitRetractStart") : now;
        // Clamped to 0..50, so a missing tag (start = now) or a stale start time still yields a
        // valid backdated start.
        long removedTicks = Math.max(0L, Math.min(50L, now - retractStart));
        long visibleTicks = 50L - removedTicks;
        long deployStart = now - Math.max(0L, visibleTicks);
        // The eye is retracted whenever the suit starts covering the player.
        if (SymbioteHunterContent.hasEyeModule(chest)) startEyeRetract(chest, now);
        SymbioteHunterContent.setDeploymentState(chest, true, false, deployStart);
        syncController(player, chest);
    }

    private static void beginDeployment(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        ItemStack chest = controller(player);
        // Durability is initialised before it is checked, so a fresh stack with no durability data
        // is not mistaken for a broken one.
        SymbioteHunterContent.ensureDurability(chest);
        if (SymbioteHunterContent.durability(chest) <= 0 || SymbioteHunterContent.isRegrowing(chest)) {
            ModNetwork.sendGuiMessageRaw(player, "Nano Suit Cant Be Activated Regrowth In Process.");
            return;
        }
        if (SymbioteHunterContent.hasEyeModule(chest)) {
            startEyeRetract(chest, now);
            chest.m_41784_().m_128379_("NanoEyePendingAfterSuit", false);
        }
        SymbioteHunterContent.setDeploymentState(chest, true, false, now);
        // Protection starts at zero and rises with the deploy progress computed in tickDeployment.
        SymbioteHunterContent.setProtectionScale(chest, 0.0F);
        syncController(player, chest);
    }

    private static void finishDeployment(ServerPlayer player) {
        ItemStack chest = controller(player);
        // The settled protection equals the durability ratio, so a damaged suit protects
        // proportionally less.
        float integrity = SymbioteHunterContent.durabilityRatio(chest);
        SymbioteHunterContent.setDeploymentState(chest, false, true, 0L);
        SymbioteHunterContent.setProtectionScale(chest, integrity);
        syncController(player, chest);
    }

    private static void beginRetraction(ServerPlayer player) {
        // The jetpack is forced off before any retraction; the suit cannot fly while coming off.
        if (player != null) NanoSuitJetpackSystem.forceOff(player);
        // With no suit present there is nothing to animate, so all state is cleared at once.
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) {
            finishRetraction(player);
            return;
        }
        long now = player.m_284548_().m_46467_();
        ItemStack controller = controller(player);
        SymbioteHunterContent.setRetractionState(controller, now);
        syncController(player, controller);
    }

    /**
     * Backdates the retract start so visibility continues from the deploy progress. Example: 30
     * ticks built gives retractStart = now - 20, so the visible fraction is 1 - 20/50 = 0.6,
     * matching the 30/50 reached.
     */
    private static void beginRetractionFromPartial(ServerPlayer player) {
        if (player != null) NanoSuitJetpackSystem.forceOff(player);
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) {
            finishRetraction(player);
            return;
        }
        ItemStack chest = controller(player);
        long now = player.m_284548_().m_46467_();
        long deployStart = chest.m_41782_() ? chest.m_41783_().m_128454_("SymbioteHunterDeployStart") : now;
        long builtTicks = Math.max(0L, Math.min(50L, now - deployStart));
        long retractStart = now - (50L - builtTicks);
        SymbioteHunterContent.setRetractionState(chest, retractStart);
        // Clears the active flag that setRetractionState may leave set, so the stack reads only as
        // retracting.
        chest.m_41784_().m_128379_("SymbioteHunterActive", false);
        syncController(player, chest);
    }

    /**
     * Final teardown: deployment state and protection are cleared, then generated armor is removed
     * from equipment and inventory and worn hunter pieces lose their deployment flags.
     */
    private static void finishRetraction(ServerPlayer player) {
        if (player == null) return;
        NanoSuitJetpackSystem.forceOff(player);
        ItemStack controller = controller(player);
        if (!controller.m_41619_()) {
            SymbioteHunterContent.clearDeploymentState(controller);
            SymbioteHunterContent.setProtectionScale(controller, 0.0F);
            syncController(player, controller);
        }
        removeGeneratedEquippedPieces(player);
        clearOwnedHunterPieceStates(player);
        purgeGeneratedInventoryPieces(player);
    }

    /**
     * Per-tick state machine for the suit. It runs the dragonfly system, handles eye animation and
     * durability, force-retracts on bonding or breakage, then advances deploying or retracting by
     * the elapsed ticks out of 50, or holds an active or idle suit.
     */
    private static void tickDeployment(ServerPlayer player) {
        NanoDragonflySystem.tick(player);
        long now = player.m_284548_().m_46467_();
        // Adding the entity id staggers players, so each gets a cleanup pass once every 100 ticks
        // on its own offset.
        boolean cleanupPass = Math.floorMod(now + player.m_19879_(), 100L) == 0L;
        if (cleanupPass) {
            purgeGeneratedInventoryPieces(player);
            removeGeneratedEquippedPieces(player);
        }

        // Without a suit only the jetpack keeps ticking, and stray generated armor is removed.
        if (!SymbioteHunterContent.hasHunterChestplate(player)) {
            NanoSuitJetpackSystem.tick(player);
            removeGeneratedEquippedPieces(player);
            return;
        }

        ItemStack chest = controller(player);
        if (SymbioteHunterContent.hasEyeModule(chest)) {
            CompoundTag eyeTag = chest.m_41784_();
            boolean changedEye = false;
            // Fulfils an eye request queued by toggleEyeScanner once the suit is fully idle.
            if (eyeTag.m_128471_("NanoEyePendingAfterSuit")
                    && !SymbioteHunterContent.isStackActive(chest)
                    && !SymbioteHunterContent.isStackDeploying(chest)
                    && !SymbioteHunterContent.isStackRetracting(chest)) {
                startEyeBuild(chest, now);
                changedEye = true;
            }
            // Eye animations end 18 ticks after their start; clearing both flags leaves the eye
            // shown or hidden according to the active flag.
            if ((eyeTag.m_128471_("NanoEyeModuleBuilding") || eyeTag.m_128471_("NanoEyeModuleRetracting"))
                    && now - eyeTag.m_128454_("NanoEyeModuleStart") >= 18L) {
                eyeTag.m_128379_("NanoEyeModuleBuilding", false);
                eyeTag.m_128379_("NanoEyeModuleRetracting", false);
                changedEye = true;
            }
            if (changedEye) syncController(player, chest);
        }
        SymbioteHunterContent.ensureDurability(chest);

        boolean chestChanged = false;
        // The item's vanilla damage value is held at 0, since durability is kept through
        // SymbioteHunterContent.
        if (chest.m_41773_() != 0) {
            chest.m_41721_(0);
            chestChanged = true;
        }
        // Regrowth is refreshed once every 20 ticks per player, on the same id-staggered schedule.
        boolean regenChanged = Math.floorMod(now + player.m_19879_(), 20L) == 0L
                && SymbioteHunterContent.refreshRegrowth(chest, now);
        chestChanged |= regenChanged;
        if (chestChanged) syncController(player, chest);

        SymbioteProfile bonded = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Bonding to a symbiote overrides the suit: the eye retracts and any suit state is torn
        // down at once, with no animation.
        if ((bonded != null && bonded.stage.isBonded()) || AddonSymbioteUtil.hasAddonSymbiote(player)) {
            if (SymbioteHunterContent.hasEyeModule(chest) && SymbioteHunterContent.isEyeActive(chest)) {
                startEyeRetract(chest, now);
                syncController(player, chest);
            }
            if (SymbioteHunterContent.isStackActive(chest)
                    || SymbioteHunterContent.isStackDeploying(chest)
                    || SymbioteHunterContent.isStackRetracting(chest)) {
                finishRetraction(player);
            }
            return;
        }

        // A broken or regrowing suit cannot stay deployed; any transform ends immediately.
        if (SymbioteHunterContent.isRegrowing(chest) || SymbioteHunterContent.durability(chest) <= 0) {
            if (SymbioteHunterContent.isStackActive(chest)
                    || SymbioteHunterContent.isStackDeploying(chest)
                    || SymbioteHunterContent.isStackRetracting(chest)) {
                finishRetraction(player);
            }
            return;
        }

        if (SymbioteHunterContent.isStackDeploying(chest)) {
            // Deploy progress is the elapsed ticks out of 50 times the durability ratio. For
            // example, 25 ticks in at ratio 0.8 gives protection 0.4.
            long start = chest.m_41783_() == null ? now : chest.m_41783_().m_128454_("SymbioteHunterDeployStart");
            float progress = Mth.m_14036_((now - start) / 50.0F, 0.0F, 1.0F);
            updateProtectionAndIntegrity(player, progress * SymbioteHunterContent.durabilityRatio(chest));
            if (now - start >= 50L) finishDeployment(player);
            return;
        }

        if (SymbioteHunterContent.isStackRetracting(chest)) {
            long start = chest.m_41783_() == null ? now : chest.m_41783_().m_128454_("NanoSuitRetractStart");
            // Retraction counts visibility down from 1; 10 ticks in at full durability leaves
            // scale 0.8.
            float visible = 1.0F - Mth.m_14036_((now - start) / 50.0F, 0.0F, 1.0F);
            updateProtectionAndIntegrity(player, visible * SymbioteHunterContent.durabilityRatio(chest));
            if (now - start >= 50L) finishRetraction(player);
            return;
        }

        if (SymbioteHunterContent.isStackActive(chest)) {
            updateProtectionAndIntegrity(player, SymbioteHunterContent.durabilityRatio(chest));
            NanoSuitJetpackSystem.tick(player);
            return;
        }

        // An inactive suit must not keep protecting or leave generated pieces equipped.
        NanoSuitJetpackSystem.tick(player);
        boolean changed = false;
        if (Math.abs(SymbioteHunterContent.protectionScale(chest)) > 0.0001F) {
            SymbioteHunterContent.setProtectionScale(chest, 0.0F);
            changed = true;
        }
        if (chest.m_41773_() != 0) {
            chest.m_41721_(0);
            changed = true;
        }
        if (changed) syncController(player, chest);
        removeGeneratedEquippedPieces(player);
        clearOwnedHunterPieceStates(player);
    }

    /**
     * Writes a clamped protection scale to the controller only when it has moved enough. While
     * transforming, each tick moves the scale by 0.02 of the ratio, so the 0.039 threshold syncs
     * roughly every second tick. Reaching 0 or 1 always syncs, so the endpoints are exact.
     */
    private static void updateProtectionAndIntegrity(ServerPlayer player, float scale) {
        ItemStack chest = controller(player);
        float target = Mth.m_14036_(scale, 0.0F, 1.0F);
        boolean transforming = SymbioteHunterContent.isStackDeploying(chest)
                || SymbioteHunterContent.isStackRetracting(chest);
        // Use a coarser threshold while transforming to sync the controller less often.
        float threshold = transforming ? 0.039F : 0.0005F;
        float controllerScale = SymbioteHunterContent.protectionScale(chest);
        if (!chest.m_41619_() && (Math.abs(controllerScale - target) >= threshold
                || target <= 0.0001F && controllerScale > 0.0001F
                || target >= 0.9999F && controllerScale < 0.9999F)) {
            SymbioteHunterContent.setProtectionScale(chest, target);
            syncController(player, chest);
        }
    }

    /**
     * Only the four armor slots are checked; generated pieces are temporary visuals and are never
     * kept.
     */
    private static void removeGeneratedEquippedPieces(ServerPlayer player) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.m_6844_(slot);
            if (SymbioteHunterContent.isGenerated(stack)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * A copy of each reset hunter piece is written back through the slot setter, not only changed
     * in place.
     */
    private static void clearOwnedHunterPieceStates(ServerPlayer player) {
        for (EquipmentSlot slot : SymbioteHunterContent.armorSlots()) {
            ItemStack stack = player.m_6844_(slot);
            if (SymbioteHunterContent.isHunterPiece(stack)
                    && (SymbioteHunterContent.isStackActive(stack)
                    || SymbioteHunterContent.isStackDeploying(stack)
                    || SymbioteHunterContent.isStackRetracting(stack))) {
                SymbioteHunterContent.clearDeploymentState(stack);
                player.m_8061_(slot, stack.m_41777_());
            }
        }
    }


    /**
     * Scans the main inventory and armor lists and empties every generated stack, so none of them
     * outlive the deployment.
     */
    private static void purgeGeneratedInventoryPieces(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            if (SymbioteHunterContent.isGenerated(stack)) {
                player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35976_.get(i);
            if (SymbioteHunterContent.isGenerated(stack)) {
                player.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Runs once per server player tick in the END phase. It handles void-fall rescue, vanilla-slot
     * migration and pending soulbound extras before updating suit state.
     */
    @SubscribeEvent
    public static void refreshAliasState(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        autoDeployForVoidFall(player);
        if (player.m_6844_(EquipmentSlot.CHEST).m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
            migrateLegacyControllerToCurios(player);
        }
        if (SOULBOUND_PENDING_EXTRAS.containsKey(player.m_20148_())) {
            restorePendingSoulboundExtras(player);
        }
        // The persistent flag remembers whether the anonymous name was last applied, so the
        // display name is refreshed only on a change.
        boolean previous = player.getPersistentData().m_128471_(ALIAS_ACTIVE_KEY);
        boolean hasChest = SymbioteHunterContent.hasHunterChestplate(player);
        long now = player.m_284548_().m_46467_();
        // Same id-staggered 20-tick schedule: idle players are fully ticked about once per second
        // as a safety pass.
        boolean periodicSafety = Math.floorMod(now + player.m_19879_(), 20L) == 0L;
        if (!hasChest) {
            // Without a suit, a full tick runs only if the alias was active (so teardown happens)
            // or on the safety tick; otherwise just the attributes update.
            if (previous || periodicSafety) tickDeployment(player);
            else {
                updateNanoArmorAttributes(player);
                return;
            }
        } else {
            ItemStack chest = controller(player);
            // A full tick runs every tick only while something is moving: a suit transform, an eye
            // animation or a queued eye build.
            boolean dynamic = SymbioteHunterContent.isStackActive(chest)
                    || SymbioteHunterContent.isStackDeploying(chest)
                    || SymbioteHunterContent.isStackRetracting(chest)
                    || (SymbioteHunterContent.hasEyeModule(chest)
                    && (chest.m_41783_().m_128471_("NanoEyeModuleBuilding")
                    || chest.m_41783_().m_128471_("NanoEyeModuleRetracting")
                    || chest.m_41783_().m_128471_("NanoEyePendingAfterSuit")));
            if (dynamic || periodicSafety) tickDeployment(player);
        }
        updateNanoArmorAttributes(player);
        boolean active = SymbioteHunterContent.isDeployed(player);
        // Display name and persistent flag change only when deployment crosses on or off.
        if (active == previous) return;
        player.getPersistentData().m_128379_(ALIAS_ACTIVE_KEY, active);
        player.refreshDisplayName();
    }


    /**
     * Attributes follow the protection scale each tick, fading armor in and out with the deploy
     * animation.
     */
    private static void updateNanoArmorAttributes(ServerPlayer player) {
        float scale = SymbioteHunterContent.protectionScale(player);
        updateModifier(player.m_21051_(Attributes.f_22284_), NANO_ARMOR_UUID,
                "Nano Suit armor", NANO_ARMOR * scale);
        updateModifier(player.m_21051_(Attributes.f_22285_), NANO_TOUGHNESS_UUID,
                "Nano Suit toughness", NANO_TOUGHNESS * scale);
        updateModifier(player.m_21051_(Attributes.f_22278_), NANO_KNOCKBACK_UUID,
                "Nano Suit knockback resistance", NANO_KNOCKBACK * scale);
    }

    /**
     * Modifiers are additive. An amount at or below 0.00001 removes the modifier. A change of less
     * than 0.001 keeps the existing one. Any other amount replaces it by removing and re-adding
     * under the same id.
     */
    private static void updateModifier(AttributeInstance attribute, UUID id, String name, double amount) {
        if (attribute == null) return;
        AttributeModifier previous = attribute.m_22111_(id);
        if (amount <= 0.00001D) {
            if (previous != null) attribute.m_22120_(id);
            return;
        }
        // Skip re-adding the modifier when its amount has not meaningfully changed.
        if (previous != null && Math.abs(previous.m_22218_() - amount) < 0.001D) return;
        if (previous != null) attribute.m_22120_(id);
        attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    private static void restorePendingSoulboundExtras(ServerPlayer player) {
        // The entry is removed before retrying, and only the stacks the inventory refused are put
        // back, so a full success leaves no entry.
        List<ItemStack> pending = SOULBOUND_PENDING_EXTRAS.remove(player.m_20148_());
        if (pending == null || pending.isEmpty()) return;
        List<ItemStack> stillPending = new ArrayList<>();
        for (ItemStack stack : pending) {
            if (!player.m_150109_().m_36054_(stack)) stillPending.add(stack);
        }
        if (!stillPending.isEmpty()) SOULBOUND_PENDING_EXTRAS.put(player.m_20148_(), stillPending);
    }

    // The Nano Suit belongs in its Curios slot; a chestplate equipped in the vanilla
    // chest slot is migrated there.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventNanoModuleChestEquip(LivingEquipmentChangeEvent event) {
        // Fires on any equipment change; only a suit chestplate arriving in the chest slot
        // triggers migration.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSlot() != EquipmentSlot.CHEST) return;
        if (event.getTo().m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
            migrateLegacyControllerToCurios(player);
        }
    }

    @SubscribeEvent
    public static void onNanoBladePunch(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity) || !NanoBladeSystem.canUse(player)) return;
        player.getPersistentData().m_128350_("SUNanoBladeAttackCharge", player.m_36403_(0.5F));
        player.getPersistentData().m_128356_("SUNanoBladeAttackTick", player.m_284548_().m_46467_());
        NanoBladeSystem.recordStrike(player);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nanoBladeDamage(LivingHurtEvent event) {
        // Only player melee counts: the player is both the causing and the direct entity, and the
        // damage is the player attack type.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (event.getSource().m_7640_() != player || !event.getSource().m_276093_(DamageTypes.f_268464_) || !NanoBladeSystem.canUse(player)) return;
        CompoundTag data = player.getPersistentData();
        // The stored charge is used only if it was recorded this same game tick; otherwise it
        // counts as 0.
        float charge = data.m_128454_("SUNanoBladeAttackTick") == player.m_284548_().m_46467_() ? Mth.m_14036_(data.m_128457_("SUNanoBladeAttackCharge"), 0.0F, 1.0F) : 0.0F;
        // Bonus is 10 * (0.2 + 0.8 * charge squared): +2 at no charge, +4 at charge 0.5 and +10 at
        // full charge, added to the base damage.
        float damage = event.getAmount() + 10.0F * (0.2F + 0.8F * charge * charge);
        // The 1.5 multiplier covers base and bonus together; 6 base at full charge against a
        // symbiote becomes 24.
        if (NanoBladeSystem.isSymbioteTarget(event.getEntity())) damage *= 1.5F;
        event.setAmount(damage);
        NanoBladeSystem.recordStrike(player);
    }

    @SubscribeEvent
    public static void installJetpackModule(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (left.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
                && right.m_150930_(SymbioteHunterContent.BLADE_MODULE.get())
                && !SymbioteHunterContent.isGenerated(left)
                && !SymbioteHunterContent.hasBladeModule(left)) {
            ItemStack out = left.m_41777_();
            out.m_41764_(1);
            out.m_41784_().m_128379_("NanoBladeModuleInstalled", true);
            event.setOutput(out);
            event.setMaterialCost(1);
            event.setCost(12);
            return;
        }
        // Loading the dragonfly module saves one right-hand item, in full, into the module's tag;
        // an already loaded module is refused.
        if (left.m_150930_(SymbioteHunterContent.DRAGONFLY_MODULE.get())
                && right.m_150930_(Items.f_42741_)
                && !SymbioteHunterContent.hasLoadedDragonflyModule(left)) {
            ItemStack out = left.m_41777_();
            out.m_41764_(1);
            ItemStack elytra = right.m_41777_();
            elytra.m_41764_(1);
            out.m_41784_().m_128365_("NanoDragonflyStoredElytra", elytra.m_41739_(new CompoundTag()));
            event.setOutput(out);
            event.setMaterialCost(1);
            event.setCost(8);
            return;
        }
        if (left.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
                && SymbioteHunterContent.hasLoadedDragonflyModule(right)
                && !SymbioteHunterContent.hasDragonflyModule(left)) {
            ItemStack out = left.m_41777_();
            out.m_41764_(1);
            out.m_41784_().m_128379_("NanoDragonflyModuleInstalled", true);
            // The stored item compound is copied from the loaded module, so the output does not
            // share that tag with the input.
            out.m_41784_().m_128365_("NanoDragonflyStoredElytra",
                    right.m_41783_().m_128469_("NanoDragonflyStoredElytra").m_6426_());
            event.setOutput(out);
            event.setMaterialCost(1);
            event.setCost(12);
            return;
        }
        if (left.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
                && SymbioteHunterContent.hasJetpackModule(left)
                && (right.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_1.get()) || right.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_2.get()))) {
            // Upgrades move only one tier at a time: tier 0 takes upgrade 1 (cost 20) and tier 1
            // takes upgrade 2 (cost 30). Any other pairing returns here without setting an output.
            int currentTier = NanoSuitJetpackSystem.tier(left);
            boolean mk2 = currentTier == 0 && right.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_1.get());
            boolean mk3 = currentTier == 1 && right.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_2.get());
            if (mk2 || mk3) {
                ItemStack out = left.m_41777_();
                out.m_41764_(1);
                out.m_41784_().m_128405_("NanoJetpackFuelTier", currentTier + 1);
                // Fuel is refilled to the capacity read from the output, which already carries the
                // new tier.
                out.m_41784_().m_128405_("NanoJetpackFuelTicks", NanoSuitJetpackSystem.capacity(out));
                event.setOutput(out);
                event.setMaterialCost(1);
                event.setCost(mk3 ? 30 : 20);
            }
            return;
        }
        if (left.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && right.m_150930_(SymbioteHunterContent.NANO_EYE_MODULE.get())) {
            if (SymbioteHunterContent.hasEyeModule(left)) return;
            ItemStack out = left.m_41777_();
            out.m_41764_(1);
            out.m_41784_().m_128379_("NanoEyeModuleInstalled", true);
            // Installing the eye selects module slot 3 so it is ready to use.
            SymbioteHunterContent.setNanoSelectedSlot(out, 3);
            event.setOutput(out);
            event.setMaterialCost(1);
            event.setCost(8);
            return;
        }
        if (left.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && right.m_150930_(SymbioteHunterContent.JETPACK_MODULE.get())) {
            if (SymbioteHunterContent.hasJetpackModule(left)) return;
            ItemStack out = left.m_41777_();
            out.m_41764_(1);
            SymbioteHunterContent.installJetpackModule(out);
            if (right.m_41782_() && right.m_41783_().m_128441_("NanoJetpackFuelTier")) {
                // Tier and fuel data carried on the module item move onto the suit. The tier is
                // clamped to 0..2 and written first, so the fuel clamp reads capacity from a stack
                // that already holds it.
                int tier = Mth.m_14045_(right.m_41783_().m_128451_("NanoJetpackFuelTier"), 0, 2);
                out.m_41784_().m_128405_("NanoJetpackFuelTier", tier);
            }
            if (right.m_41782_() && right.m_41783_().m_128441_("NanoJetpackFuelTicks")) {
                out.m_41784_().m_128405_("NanoJetpackFuelTicks",
                        Mth.m_14045_(right.m_41783_().m_128451_("NanoJetpackFuelTicks"), 0, NanoSuitJetpackSystem.capacity(out)));
            }
            if (right.m_41782_() && right.m_41783_().m_128441_("NanoJetpackCooldownUntil")) {
                out.m_41784_().m_128356_("NanoJetpackCooldownUntil", right.m_41783_().m_128454_("NanoJetpackCooldownUntil"));
            }
            event.setOutput(out);
            event.setMaterialCost(1);
            event.setCost(12);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureSoulboundNanoSuitBeforeDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        List<ItemStack> retained = new ArrayList<>();
        ItemStack nanoCurio = NanoTechCurios.getEquippedStack(player);
        if (nanoCurio.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
            retained.add(soulboundCopy(nanoCurio));
            NanoTechCurios.clearEquippedStack(player);
        }
        ItemStack equipped = player.m_6844_(EquipmentSlot.CHEST);
        if (equipped.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(equipped)) {
            retained.add(soulboundCopy(equipped));
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
        // Suits stored in the inventory or armor slots are retained as well.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(stack)) {
                retained.add(soulboundCopy(stack));
                player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35976_.get(i);
            if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(stack)) {
                retained.add(soulboundCopy(stack));
                player.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
            }
        }
        if (!retained.isEmpty()) SOULBOUND_DEATH_SUITS.put(player.m_20148_(), retained);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keepNanoSuitOutOfDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Under keepInventory nothing was captured, so drops are left as they are.
        if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        event.getDrops().removeIf(drop -> {
            ItemStack stack = drop.m_32055_();
            // A suit left in any slot must never drop as a duplicate of the retained copy.
            if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) return true;
            return SymbioteHunterContent.isGenerated(stack);
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreSoulboundNanoSuit(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer revived)) return;
        Player original = event.getOriginal();
        if (original.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            SOULBOUND_DEATH_SUITS.remove(revived.m_20148_());
            return;
        }
        List<ItemStack> retained = SOULBOUND_DEATH_SUITS.remove(revived.m_20148_());
        if (retained == null || retained.isEmpty()) {
            retained = new ArrayList<>();
            ItemStack originalCurio = NanoTechCurios.getEquippedStack(original);
            if (originalCurio.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) retained.add(soulboundCopy(originalCurio));
            ItemStack equipped = original.m_6844_(EquipmentSlot.CHEST);
            if (equipped.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(equipped)) retained.add(soulboundCopy(equipped));
            for (ItemStack stack : original.m_150109_().f_35974_) {
                if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(stack)) retained.add(soulboundCopy(stack));
            }
            for (ItemStack stack : original.m_150109_().f_35976_) {
                if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(stack)) retained.add(soulboundCopy(stack));
            }
        }
        if (retained.isEmpty()) return;

        // The first suit is put back into the Curios slot on respawn; extras go to the
        // inventory or wait until there is room.
        SOULBOUND_RESPAWN_GUARD.put(revived.m_20148_(), retained.remove(0).m_41777_());
        // Extras that do not fit are kept for restorePendingSoulboundExtras to retry each tick.
        List<ItemStack> pending = new ArrayList<>();
        for (ItemStack stack : retained) {
            if (!revived.m_150109_().m_36054_(stack)) pending.add(stack);
        }
        if (!pending.isEmpty()) {
            SOULBOUND_PENDING_EXTRAS.put(revived.m_20148_(), pending);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void restoreNanoCuriosOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack saved = SOULBOUND_RESPAWN_GUARD.remove(player.m_20148_());
        if (saved == null || saved.m_41619_()) return;
        if (NanoTechCurios.getEquippedStack(player).m_41619_()) {
            NanoTechCurios.setEquippedStack(player, saved.m_41777_());
            if (NanoTechCurios.getEquippedStack(player).m_150930_(SymbioteHunterContent.CHESTPLATE.get())) return;
        }
        if (!player.m_150109_().m_36054_(saved)) {
            // computeIfAbsent appends to any extras already waiting instead of replacing them.
            SOULBOUND_PENDING_EXTRAS.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>()).add(saved);
        }
    }

    /**
     * A death copy is a single, idle, unprotected, non-generated suit with durability data set up,
     * so it cannot come back mid-deployment.
     */
    private static ItemStack soulboundCopy(ItemStack source) {
        ItemStack copy = source.m_41777_();
        copy.m_41764_(1);
        SymbioteHunterContent.clearDeploymentState(copy);
        SymbioteHunterContent.setProtectionScale(copy, 0.0F);
        SymbioteHunterContent.ensureDurability(copy);
        SymbioteHunterContent.setGenerated(copy, false);
        return copy;
    }

    // ── Anonymous display name ─────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void anonymousDisplayName(PlayerEvent.NameFormat event) {
        // The name applies to any entity whose suit reads as deployed; refreshAliasState triggers
        // the re-format when that changes.
        if (SymbioteHunterContent.isDeployed(event.getEntity())) {
            event.setDisplayname(Component.m_237113_("Unknown Hunter"));
        }
    }

    // ── Fall damage reduction ──────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noFallDamage(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        float scale = SymbioteHunterContent.protectionScale(player);
        // A scale of 0.6 multiplies fall damage by 0.4.
        if (scale <= 0.0F) return;
        // Fall damage shrinks with suit protection; the fall distance is only reset
        // once the suit is fully deployed.
        event.setDamageMultiplier(event.getDamageMultiplier() * (1.0F - scale));
        if (scale >= 0.999F) {
            event.setDistance(0.0F);
            player.f_19789_ = 0.0F;
        }
    }

    // ── Damage reduction + durability wear ────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reduceDamageAndWearSuit(LivingHurtEvent event) {
        // Runs first among hurt handlers, before damage is applied. It does nothing without a
        // suit, at near-zero protection, while regrowing or for zero damage.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SymbioteHunterContent.hasHunterChestplate(player)) return;

        float scale = SymbioteHunterContent.protectionScale(player);
        if (scale <= 0.0001F) return;
        ItemStack chest = controller(player);
        if (SymbioteHunterContent.isRegrowing(chest)) return;

        float incoming = Math.max(0.0F, event.getAmount());
        if (incoming <= 0.0001F) return;

        // Symbiote attacks are reduced more; the reduction scales with the current protection.
        boolean symbiote = isSymbioteAttack(event.getSource());
        // At full protection, 8 normal damage becomes 6 and 8 symbiote damage becomes 2; at scale
        // 0.5 the reductions halve to 12.5% and 37.5%.
        float reduction = (symbiote ? 0.75F : 0.25F) * scale;
        event.setAmount(incoming * (1.0F - reduction));

        // Wear scales with incoming damage and the current protection.
        int wear = Math.max(1, Math.round(incoming * 10.0F * scale));
        int oldDurability = SymbioteHunterContent.durability(chest);
        // Integrity treats 1000 durability as full. visibleFraction recovers how much of the suit
        // shows: scale 0.4 at integrity 0.8 means half deployed.
        float oldIntegrity = oldDurability / 1000.0F;
        float visibleFraction = oldIntegrity <= 0.0001F
                ? 0.0F
                : Math.max(0.0F, Math.min(1.0F, scale / oldIntegrity));
        applyLocalizedWear(chest, event.getSource(), wear);
        int next = SymbioteHunterContent.durability(chest);
        CompoundTag durabilityTag = chest.m_41784_();
        // Stamps a regrowth reference tick on first damage only, keeping any existing value.
        if (!durabilityTag.m_128441_("NanoSuitRegenLastTick")) {
            durabilityTag.m_128356_("NanoSuitRegenLastTick", player.m_284548_().m_46467_());
        }
        syncController(player, chest);

        // Preserve the partially-visible deployment fraction while durability changes.
        float newScale = visibleFraction * (next / 1000.0F);
        updateProtectionAndIntegrity(player, newScale);

        // Reaching zero durability tears the suit down and starts regrowth.
        if (next <= 0) breakNanoSuit(player);
    }

    /**
     * Splits the wear across four sections by damage-type tag, with the legs taking the remainder
     * so the parts always sum to the total. The default case for 80 wear gives head 8, chest 32,
     * arms 20 and legs 20. Small wear values can round some shares to 0.
     */
    private static void applyLocalizedWear(ItemStack chest, DamageSource source, int wear) {
        int headShare, chestShare, armsShare, legsShare;
        if (source != null && source.m_269533_(DamageTypeTags.f_268549_)) {
            headShare = Math.round(wear * 0.05F);
            chestShare = Math.round(wear * 0.20F);
            armsShare = Math.round(wear * 0.15F);
            legsShare = wear - headShare - chestShare - armsShare;
        } else if (source != null && source.m_269533_(DamageTypeTags.f_268524_)) {
            headShare = Math.round(wear * 0.20F);
            chestShare = Math.round(wear * 0.35F);
            armsShare = Math.round(wear * 0.25F);
            legsShare = wear - headShare - chestShare - armsShare;
        } else {
            headShare = Math.round(wear * 0.10F);
            chestShare = Math.round(wear * 0.40F);
            armsShare = Math.round(wear * 0.25F);
            legsShare = wear - headShare - chestShare - armsShare;
        }
        damageSection(chest, SymbioteHunterContent.SuitSection.HEAD, headShare);
        damageSection(chest, SymbioteHunterContent.SuitSection.CHEST, chestShare);
        damageSection(chest, SymbioteHunterContent.SuitSection.ARMS, armsShare);
        damageSection(chest, SymbioteHunterContent.SuitSection.LEGS, legsShare);
    }

    /**
     * Non-positive shares are skipped, and section durability floors at 0.
     */
    private static void damageSection(ItemStack chest, SymbioteHunterContent.SuitSection section, int amount) {
        if (amount <= 0) return;
        int current = SymbioteHunterContent.sectionDurability(chest, section);
        SymbioteHunterContent.setSectionDurability(chest, section, Math.max(0, current - amount));
    }

    /**
     * Teardown runs before regrowth starts, so the suit is idle when regrowth begins.
     */
    private static void breakNanoSuit(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) return;
        finishRetraction(player);
        ItemStack chest = controller(player);
        long now = player.m_284548_().m_46467_();
        SymbioteHunterContent.beginRegrowth(chest, now);
        syncController(player, chest);
        ModNetwork.sendGuiMessageRaw(player, "Nano Suit integrity lost. Regrowth initiated.");
    }

    /**
     * A hit counts as symbiote damage if a symbiote mass entity caused or delivered it, if either
     * entity is hosted by one, or if it is a direct hit from a bonded player.
     */
    private static boolean isSymbioteAttack(DamageSource source) {
        if (source == null) return false;
        Entity attacker = source.m_7639_();
        Entity direct   = source.m_7640_();
        if (attacker instanceof SymbioteMassEntity || direct instanceof SymbioteMassEntity) {
            return true;
        }
        if (isHostedSymbioteEntity(attacker) || isHostedSymbioteEntity(direct)) {
            return true;
        }
        if (attacker instanceof ServerPlayer bondedAttacker && direct == bondedAttacker) {
            SymbioteProfile profile = SymbioteTracker.get(bondedAttacker.m_284548_()).peek(bondedAttacker.m_20148_());
            return profile != null && profile.stage.isBonded();
        }
        return false;
    }

    /**
     * Looks for a living symbiote mass within 2 blocks of the entity's bounding box that is
     * hosting exactly this entity; this only works on a server level.
     */
    private static boolean isHostedSymbioteEntity(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(living.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return !level.m_6443_(
                SymbioteMassEntity.class,
                living.m_20191_().m_82400_(2.0D),
                mass -> mass.m_6084_() && mass.isHosting() && mass.getHostedEntity() == living
        ).isEmpty();
    }
}
