/*
 * Defines the nano hunter suit: its registered items, and static helpers that keep every piece of
 * suit state in the item stack's CompoundTag under the TAG_* keys. The controller is the
 * CHESTPLATE stack worn in the Curios slot. getControllerStack finds it, the query helpers read
 * from it, and setControllerStack writes an edited copy back. Deploy and retract timing is stored
 * as a start tick. Progress and visual stage are worked out from the level time when they are
 * read, so callers must pass the same clock the start was stamped with. Durability is split into
 * four section values plus a legacy total that every write keeps in sync. refreshRegrowth, run
 * from the chestplate's inventory tick, regrows that durability over time.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.integration.curios.NanoTechCurios;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Only static state and helpers live here, so every caller shares the same tag keys and registry
 * objects.
 */
public final class SymbioteHunterContent {
    private SymbioteHunterContent() {}

    /**
     * Used as the divisor in deploymentProgress and visualStage. Changing it stretches both the
     * smooth progress and the 0–100 stage together.
     */
    public static final int DEPLOY_TICKS = 50; // 2.5 seconds
    public static final int RETRACT_TICKS = 50; // 2.5 seconds
    /**
     * Must stay equal to the sum of the section maxima in maxDurability (150+400+225+225).
     * writeLocalizedDurability and syncLegacyDurability rely on that to split and rebuild the
     * total.
     */
    public static final int MAX_DURABILITY = 1000;
    public static final int REGROWTH_TICKS = 30000;
    /**
     * The max with 1 keeps this divisor in refreshRegrowth from ever being zero. At 30 ticks per
     * point, a suit at 0 needs 30000 ticks to refill, the same span as REGROWTH_TICKS.
     */
    public static final int REGEN_TICKS_PER_POINT = Math.max(1, 30);
    public static final int JETPACK_BUILD_TICKS = 40;
    /**
     * All eye-module flags sit on the controller stack. TAG_EYE_START is shared by the building
     * and retracting transitions, so only one of them can be timed at a time.
     */
    public static final String TAG_EYE_INSTALLED = "NanoEyeModuleInstalled";
    public static final String TAG_EYE_ACTIVE = "NanoEyeModuleActive";
    public static final String TAG_EYE_TACTICAL = "NanoEyeTacticalTargeting";
    public static final String TAG_EYE_BUILDING = "NanoEyeModuleBuilding";
    public static final String TAG_EYE_RETRACTING = "NanoEyeModuleRetracting";
    public static final String TAG_EYE_START = "NanoEyeModuleStart";
    public static final String TAG_EYE_PENDING = "NanoEyePendingAfterSuit";
    public static final String TAG_NANO_SELECTED_SLOT = "NanoSelectedSlot";
    public static final String TAG_NANO_SLOT_LAYOUT = "NanoSlotLayoutVersion";
    /**
     * Length of the eye build or retract fade in eyeReveal. At 9 ticks in, the reveal is 0.5.
     */
    public static final int EYE_TRANSITION_TICKS = 18;

    /**
     * TAG_GENERATED marks hunter pieces that getControllerStack refuses to treat as a controller,
     * even when they are the CHESTPLATE item.
     */
    public static final String TAG_ACTIVE = "SymbioteHunterActive";
    public static final String TAG_DEPLOYING = "SymbioteHunterDeploying";
    public static final String TAG_DEPLOY_START = "SymbioteHunterDeployStart";
    public static final String TAG_RETRACTING = "NanoSuitRetracting";
    public static final String TAG_RETRACT_START = "NanoSuitRetractStart";
    public static final String TAG_GENERATED = "SymbioteHunterGenerated";
    /**
     * Legacy single total. It is rebuilt from the four section keys by syncLegacyDurability after
     * every section write, so it is never edited on its own.
     */
    public static final String TAG_DURABILITY = "NanoSuitDurability";
    public static final String TAG_HEAD_DURABILITY = "NanoSuitHeadIntegrity";
    public static final String TAG_CHEST_DURABILITY = "NanoSuitChestIntegrity";
    public static final String TAG_ARMS_DURABILITY = "NanoSuitArmsIntegrity";
    public static final String TAG_LEGS_DURABILITY = "NanoSuitLegsIntegrity";
    public static final String TAG_REGROWTH_START = "NanoSuitRegrowthStart";
    public static final String TAG_REGROWTH_END = "NanoSuitRegrowthEnd";
    public static final String TAG_REGEN_LAST_TICK = "NanoSuitRegenLastTick";
    public static final String TAG_PROTECTION_SCALE = "NanoSuitProtectionScale";
    public static final String TAG_JETPACK_TIER = "NanoJetpackFuelTier";
    public static final String TAG_JETPACK_FUEL = "NanoJetpackFuelTicks";
    public static final String TAG_JETPACK_COOLDOWN = "NanoJetpackCooldownUntil";
    public static final String TAG_JETPACK_MODULE = "NanoSuitJetpackModule";
    public static final String TAG_JETPACK_DEPLOYING = "NanoSuitJetpackDeploying";
    public static final String TAG_JETPACK_RETRACTING = "NanoSuitJetpackRetracting";
    public static final String TAG_JETPACK_ACTIVE = "NanoSuitJetpackActive";
    public static final String TAG_JETPACK_START = "NanoSuitJetpackStart";
    public static final String TAG_BLADE_MODULE = "NanoBladeModuleInstalled";
    public static final String TAG_BLADE_LAST_SWING = "NanoBladeLastSwing";
    public static final String TAG_DRAGONFLY_MODULE = "NanoDragonflyModuleInstalled";
    public static final String TAG_DRAGONFLY_ELYTRA = "NanoDragonflyStoredElytra";
    public static final String TAG_DRAGONFLY_ACTIVE = "NanoDragonflyWingsActive";
    public static final String TAG_DRAGONFLY_DEPLOYING = "NanoDragonflyWingsDeploying";
    public static final String TAG_DRAGONFLY_RETRACTING = "NanoDragonflyWingsRetracting";
    public static final String TAG_DRAGONFLY_START = "NanoDragonflyTransitionStart";
    public static final int DRAGONFLY_ANIMATION_TICKS = 10;

    public static boolean hasBladeModule(ItemStack suit) {
        return suit != null && !suit.m_41619_() && suit.m_41782_() && suit.m_41783_().m_128471_(TAG_BLADE_MODULE);
    }

    /**
     * Needs both the installed flag and a stored TAG_DRAGONFLY_ELYTRA entry of the type checked. A
     * flag alone, without a stored elytra, does not count as installed.
     */
    public static boolean hasDragonflyModule(ItemStack suit) {
        return suit != null && !suit.m_41619_() && suit.m_41782_()
                && suit.m_41783_().m_128471_(TAG_DRAGONFLY_MODULE)
                && suit.m_41783_().m_128425_(TAG_DRAGONFLY_ELYTRA, 10);
    }

    /**
     * Checks the loose module item rather than the suit: it must be the DRAGONFLY_MODULE item and
     * already carry the elytra entry.
     */
    public static boolean hasLoadedDragonflyModule(ItemStack module) {
        return module != null && module.m_150930_(DRAGONFLY_MODULE.get()) && module.m_41782_()
                && module.m_41783_().m_128425_(TAG_DRAGONFLY_ELYTRA, 10);
    }

    /**
     * Declaration order matters. writeLocalizedDurability hands out leftover points in this order,
     * and mostDamagedSection breaks ties toward the earlier section.
     */
    public enum SuitSection {
        HEAD,
        CHEST,
        ARMS,
        LEGS
    }

    /**
     * Returned by getArmorTexture for every piece and slot, whatever the stack state.
     */
    private static final String TRANSPARENT_TEXTURE =
            "symbiotesunleashed:textures/models/armor/hunter_transparent.png";

    /**
     * A null, empty or tagless controller falls back to slot 1. Slot 1 is also the fallback for
     * any out-of-range stored value.
     */
    public static int nanoSelectedSlot(ItemStack controller) {
        if (controller == null || controller.m_41619_() || !controller.m_41782_())
            return 1;
        CompoundTag tag = controller.m_41783_();
        int stored = tag.m_128451_(TAG_NANO_SELECTED_SLOT);
        // setNanoSelectedSlot always stamps layout 2, so only stacks it never wrote take this
        // branch. For example, stored 1 becomes 3, stored 3 or 4 becomes 4, and stored 2 becomes
        // 1.
        if (tag.m_128451_(TAG_NANO_SLOT_LAYOUT) < 2) {
            // Remap slot numbers saved under the older layout.
            return switch (stored) {
                case 1 -> 3;
                case 3, 4 -> 4;
                default -> 1;
            };
        }
        return stored >= 1 && stored <= 4 ? stored : 1;
    }

    /**
     * Limits slot to the bounds 1 and 4 and stamps layout version 2, so nanoSelectedSlot returns
     * the value unchanged instead of remapping it.
     */
    public static void setNanoSelectedSlot(ItemStack controller, int slot) {
        if (controller == null || controller.m_41619_())
            return;
        CompoundTag tag = controller.m_41784_();
        tag.m_128405_(TAG_NANO_SELECTED_SLOT, Mth.m_14045_(slot, 1, 4));
        tag.m_128405_(TAG_NANO_SLOT_LAYOUT, 2);
    }

    public static boolean hasEyeModule(ItemStack suit) {
        return suit != null && !suit.m_41619_() && suit.m_41782_() && suit.m_41783_().m_128471_(TAG_EYE_INSTALLED);
    }

    public static boolean isEyeActive(ItemStack suit) {
        return hasEyeModule(suit) && suit.m_41783_().m_128471_(TAG_EYE_ACTIVE);
    }

    /**
     * Returns a 0..1 fade amount. While building, the value is elapsed ticks (now plus the partial
     * tick, minus TAG_EYE_START) divided by EYE_TRANSITION_TICKS; retracting gives one minus that.
     * For example, 6 ticks into a retract gives 1 − 6/18 ≈ 0.67. With neither flag set, the result
     * snaps to 1 or 0 from TAG_EYE_ACTIVE.
     */
    public static float eyeReveal(ItemStack suit, long now, float partial) {
        if (!hasEyeModule(suit))
            return 0.0f;
        CompoundTag tag = suit.m_41783_();
        if (tag.m_128471_(TAG_EYE_BUILDING))
            return Mth.m_14036_((float) (now + partial - tag.m_128454_(TAG_EYE_START)) / EYE_TRANSITION_TICKS, 0.0f,
                    1.0f);
        if (tag.m_128471_(TAG_EYE_RETRACTING))
            return 1.0f
                    - Mth.m_14036_((float) (now + partial - tag.m_128454_(TAG_EYE_START)) / EYE_TRANSITION_TICKS, 0.0f,
                            1.0f);
        return tag.m_128471_(TAG_EYE_ACTIVE) ? 1.0f : 0.0f;
    }

    /**
     * Scanning is the eye running on its own. It is false once the suit is active or deploying,
     * even if the eye flag stays set.
     */
    public static boolean isEyeScanning(Player player) {
        if (player == null || !hasHunterChestplate(player))
            return false;
        ItemStack suit = getControllerStack(player);
        return !isStackActive(suit) && !isStackDeploying(suit) && isEyeActive(suit);
    }

    /**
     * Requires an installed eye module, plus either a fully deployed suit or standalone scanning.
     * The eye's own active flag matters only in the scanning case.
     */
    public static boolean isTacticalTargetingActive(Player player) {
        if (player == null || !hasHunterChestplate(player))
            return false;
        ItemStack controller = getControllerStack(player);
        return hasEyeModule(controller) && (isDeployed(player) || isEyeScanning(player));
    }

    public static boolean isNanoScannerReady(Player player) {
        return isDeployed(player) || isEyeScanning(player);
    }

    /**
     * Installing works server-side only. It refuses when no controller is equipped or an eye
     * module is already present, and each refusal is reported in the action bar.
     */
    public static final class NanoEyeModuleItem extends Item {
        private NanoEyeModuleItem() {
            super(new Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack held = player.m_21120_(hand);
            // Client side returns straight away with the held stack, so the tag edit and item
            // consumption happen once, on the server.
            if (level.f_46443_)
                return InteractionResultHolder.m_19092_(held, true);
            ItemStack controller = getControllerStack(player);
            if (controller.m_41619_()) {
                player.m_5661_(Component.m_237113_("Install the Nano Suit controller in its Curios slot first."),
                        true);
                return InteractionResultHolder.m_19100_(held);
            }
            if (hasEyeModule(controller)) {
                player.m_5661_(Component.m_237113_("Eye Scanner module already installed."), true);
                return InteractionResultHolder.m_19100_(held);
            }
            // The flag and the slot-3 selection are written to the controller stack before
            // setControllerStack puts it back into Curios, so the stored copy carries both.
            controller.m_41784_().m_128379_(TAG_EYE_INSTALLED, true);
            setNanoSelectedSlot(controller, 3);
            setControllerStack(player, controller);
            // One module is used up unless the player's m_150110_().f_35937_ flag is set.
            if (!player.m_150110_().f_35937_)
                held.m_41774_(1);
            player.m_5661_(Component.m_237113_("Eye Scanner installed. Tap H to activate; hold H to change slots."), true);
            return InteractionResultHolder.m_19090_(held);
        }
    }

    /**
     * Returns the Curios stack only when it is the CHESTPLATE item and not marked generated.
     * Otherwise it returns the empty stack, so callers never receive null.
     */
    public static ItemStack getControllerStack(Player player) {
        if (player == null) return ItemStack.f_41583_;
        ItemStack curio = NanoTechCurios.getEquippedStack(player);
        return curio.m_150930_(CHESTPLATE.get()) && !isGenerated(curio) ? curio : ItemStack.f_41583_;
    }

    public static boolean controllerInCurios(Player player) {
        return !getControllerStack(player).m_41619_();
    }

    /**
     * Unlike getControllerStack, this also accepts a generated chestplate in the Curios slot.
     */
    public static boolean hasNanoModuleInCurios(Player player) {
        return player != null && NanoTechCurios.getEquippedStack(player).m_150930_(CHESTPLATE.get());
    }

    /**
     * Writes only when a valid controller is already equipped. Calls with no controller present
     * are silently dropped.
     */
    public static void setControllerStack(Player player, ItemStack stack) {
        if (player == null)
            return;
        if (controllerInCurios(player))
            NanoTechCurios.setEquippedStack(player, stack.m_41777_());
    }

    public static boolean hasHunterChestplate(Player player) {
        return !getControllerStack(player).m_41619_();
    }

    /**
     * A single controller in Curios counts as the full set; armor slots are not checked.
     */
    public static boolean hasFullSet(Player player) {
        return hasHunterChestplate(player);
    }

    public static boolean isDeploying(Player player) {
        if (!hasHunterChestplate(player))
            return false;
        return isStackDeploying(getControllerStack(player));
    }

    public static boolean isRetracting(Player player) {
        if (!hasHunterChestplate(player))
            return false;
        return isStackRetracting(getControllerStack(player));
    }

    public static boolean isTransforming(Player player) {
        return isDeploying(player) || isRetracting(player);
    }

    /**
     * Deployed means active and no longer deploying. A suit that is retracting keeps TAG_ACTIVE,
     * so it still reads as deployed until clearDeploymentState runs.
     */
    public static boolean isDeployed(Player player) {
        if (!hasHunterChestplate(player))
            return false;
        ItemStack module = getControllerStack(player);
        return isStackActive(module) && !isStackDeploying(module);
    }

    /**
     * Gate for all the per-stack state helpers. Stacks of any other item read as inactive and are
     * never written.
     */
    public static boolean isHunterPiece(ItemStack stack) {
        if (stack == null || stack.m_41619_())
            return false;
        return stack.m_150930_(HELMET.get()) || stack.m_150930_(CHESTPLATE.get())
                || stack.m_150930_(LEGGINGS.get()) || stack.m_150930_(BOOTS.get());
    }

    public static boolean isStackActive(ItemStack stack) {
        return isHunterPiece(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_ACTIVE);
    }

    public static boolean isStackDeploying(ItemStack stack) {
        return isHunterPiece(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_DEPLOYING);
    }

    public static boolean isStackRetracting(ItemStack stack) {
        return isHunterPiece(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_RETRACTING);
    }

    public static boolean isGenerated(ItemStack stack) {
        return isHunterPiece(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_GENERATED);
    }

    /**
     * Only the CHESTPLATE item can carry the jetpack flag. installJetpackModule ignores every
     * other stack.
     */
    public static boolean hasJetpackModule(ItemStack stack) {
        return stack != null && stack.m_150930_(CHESTPLATE.get()) && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_JETPACK_MODULE);
    }

    public static boolean hasJetpackModule(Player player) {
        return player != null && hasJetpackModule(getControllerStack(player));
    }

    /**
     * The Tentacle Module is the suit's built-in Guardian core: every hunter chestplate carries
     * it (no separate module item exists), so any CHESTPLATE stack has it.
     */
    public static boolean hasTentacleModule(ItemStack stack) {
        return stack != null && stack.m_150930_(CHESTPLATE.get());
    }

    public static boolean hasTentacleModule(Player player) {
        return player != null && hasTentacleModule(getControllerStack(player));
    }

    /**
     * True while the controller carries NanoTentaclesEnabled, which NanoSuitTentacleSystem sets
     * when the arms are deployed and removes in clearState.
     */
    public static boolean tentaclesEnabled(Player player) {
        ItemStack chest = getControllerStack(player);
        return chest.m_41782_() && chest.m_41783_().m_128471_("NanoTentaclesEnabled");
    }

    public static void installJetpackModule(ItemStack stack) {
        if (stack != null && stack.m_150930_(CHESTPLATE.get())) stack.m_41784_().m_128379_(TAG_JETPACK_MODULE, true);
    }

    /**
     * Setting writes the flag. Clearing removes the key, and only if the stack already has a tag,
     * so clearing never creates an empty tag.
     */
    public static void setGenerated(ItemStack stack, boolean generated) {
        if (!isHunterPiece(stack))
            return;
        if (generated) {
            stack.m_41784_().m_128379_(TAG_GENERATED, true);
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(TAG_GENERATED);
        }
    }

    /**
     * Always ends any retraction and drops TAG_RETRACT_START. The deploy start tick is stored only
     * while deploying, so progress readers find no stale start once deployment finishes.
     */
    public static void setDeploymentState(ItemStack stack, boolean deploying, boolean active, long startTick) {
        if (!isHunterPiece(stack))
            return;
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TAG_DEPLOYING, deploying);
        tag.m_128379_(TAG_ACTIVE, active);
        tag.m_128379_(TAG_RETRACTING, false);
        tag.m_128473_(TAG_RETRACT_START);
        if (deploying) {
            tag.m_128356_(TAG_DEPLOY_START, startTick);
        } else {
            tag.m_128473_(TAG_DEPLOY_START);
        }
    }

    /**
     * Keeps TAG_ACTIVE true during the retract, so visualStage counts down from 100 instead of
     * dropping to 0. The retract start tick is the reference for retractionProgress.
     */
    public static void setRetractionState(ItemStack stack, long startTick) {
        if (!isHunterPiece(stack))
            return;
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TAG_DEPLOYING, false);
        tag.m_128473_(TAG_DEPLOY_START);
        tag.m_128379_(TAG_ACTIVE, true);
        tag.m_128379_(TAG_RETRACTING, true);
        tag.m_128356_(TAG_RETRACT_START, startTick);
    }

    /**
     * Removes the keys rather than writing false, so the stack returns to the same tag shape as
     * one that was never deployed.
     */
    public static void clearDeploymentState(ItemStack stack) {
        if (!isHunterPiece(stack) || !stack.m_41782_())
            return;
        CompoundTag tag = stack.m_41783_();
        tag.m_128473_(TAG_DEPLOYING);
        tag.m_128473_(TAG_ACTIVE);
        tag.m_128473_(TAG_DEPLOY_START);
        tag.m_128473_(TAG_RETRACTING);
        tag.m_128473_(TAG_RETRACT_START);
    }

    /**
     * Gives 1 once fully deployed. While deploying, it is (level time + partialTick − deploy
     * start) / DEPLOY_TICKS bounded to 0..1, so 25 ticks after the start gives 0.5. Any other
     * state gives 0.
     */
    public static float deploymentProgress(Player player, float partialTick) {
        if (player == null || !hasHunterChestplate(player))
            return 0.0f;
        ItemStack chest = getControllerStack(player);
        if (isStackActive(chest) && !isStackDeploying(chest))
            return 1.0f;
        if (isStackDeploying(chest) && chest.m_41782_()) {
            long start = chest.m_41783_().m_128454_(TAG_DEPLOY_START);
            double elapsed = player.m_9236_().m_46467_() + (double) partialTick - start;
            return (float) Math.max(0.0, Math.min(1.0, elapsed / (double) DEPLOY_TICKS));
        }
        return 0.0f;
    }

    /**
     * Rises from 0 to 1 over RETRACT_TICKS from TAG_RETRACT_START; for example, 10 ticks in gives
     * 0.2. Outside a retraction it is 0, not 1.
     */
    public static float retractionProgress(Player player, float partialTick) {
        if (player == null || !hasHunterChestplate(player))
            return 0.0f;
        ItemStack chest = getControllerStack(player);
        if (isStackRetracting(chest) && chest.m_41782_()) {
            long start = chest.m_41783_().m_128454_(TAG_RETRACT_START);
            double elapsed = player.m_9236_().m_46467_() + (double) partialTick - start;
            return (float) Math.max(0.0, Math.min(1.0, elapsed / (double) RETRACT_TICKS));
        }
        return 0.0f;
    }

    /**
     * Integer stage 0–100 without partial ticks. Ten ticks into a deploy gives floor(10×100/50) =
     * 20. Ten ticks into a retract removes 20 and returns 80. A steady active piece is 100.
     */
    public static int visualStage(ItemStack stack, Entity entity) {
        if (stack == null || entity == null || !isHunterPiece(stack))
            return 0;
        if (isStackDeploying(stack) && stack.m_41783_() != null) {
            long start = stack.m_41783_().m_128454_(TAG_DEPLOY_START);
            double elapsed = entity.m_9236_().m_46467_() - start;
            return Math.max(0, Math.min(100, (int) Math.floor(elapsed * 100.0D / DEPLOY_TICKS)));
        }
        if (isStackRetracting(stack) && stack.m_41783_() != null) {
            long start = stack.m_41783_().m_128454_(TAG_RETRACT_START);
            double elapsed = entity.m_9236_().m_46467_() - start;
            int removed = Math.max(0, Math.min(100, (int) Math.floor(elapsed * 100.0D / RETRACT_TICKS)));
            return 100 - removed;
        }
        return isStackActive(stack) ? 100 : 0;
    }

    /**
     * Builds a new array on every call, so callers may change the result without affecting others.
     */
    public static EquipmentSlot[] armorSlots() {
        return new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
    }

    /**
     * The four maxima add up to MAX_DURABILITY (1000). Changing one without the others breaks the
     * split in writeLocalizedDurability.
     */
    public static int maxDurability(SuitSection section) {
        return switch (section) {
            case HEAD -> 150;
            case CHEST -> 400;
            case ARMS -> 225;
            case LEGS -> 225;
        };
    }

    private static String tagFor(SuitSection section) {
        return switch (section) {
            case HEAD -> TAG_HEAD_DURABILITY;
            case CHEST -> TAG_CHEST_DURABILITY;
            case ARMS -> TAG_ARMS_DURABILITY;
            case LEGS -> TAG_LEGS_DURABILITY;
        };
    }

    /**
     * Splits a total across the sections in proportion to each section's share of MAX_DURABILITY,
     * then spreads what rounding left over. For example, a total of 200 gives 30, 80, 45 and 45
     * with nothing left over.
     */
    private static void writeLocalizedDurability(ItemStack stack, int total) {
        CompoundTag tag = stack.m_41784_();
        int remaining = Math.max(0, Math.min(MAX_DURABILITY, total));
        for (SuitSection section : SuitSection.values()) {
            int max = maxDurability(section);
            // Each share is capped at the section's maximum. This is why a total above
            // MAX_DURABILITY cannot overfill any section.
            int assigned = Math.min(max, (int) ((long) total * max / MAX_DURABILITY));
            tag.m_128405_(tagFor(section), assigned);
            remaining -= assigned;
        }
        SuitSection[] order = SuitSection.values();
        int index = 0;
        // Hands out leftover points one at a time in SuitSection order, skipping full sections.
        // For example, a total of 1 rounds every share to 0, so HEAD receives the single point.
        while (remaining > 0) {
            SuitSection section = order[index % order.length];
            String key = tagFor(section);
            int current = tag.m_128451_(key);
            int max = maxDurability(section);
            if (current < max) {
                tag.m_128405_(key, current + 1);
                remaining--;
            }
            index++;
        }
        syncLegacyDurability(tag);
    }

    /**
     * Each section is bounded to 0..its maximum before summing, and the sum is bounded to
     * MAX_DURABILITY. Out-of-range section values therefore never skew the legacy total.
     */
    private static void syncLegacyDurability(CompoundTag tag) {
        int total = 0;
        for (SuitSection section : SuitSection.values()) {
            total += Math.max(0, Math.min(maxDurability(section), tag.m_128451_(tagFor(section))));
        }
        tag.m_128405_(TAG_DURABILITY, Math.max(0, Math.min(MAX_DURABILITY, total)));
    }

    /**
     * Migrates a chestplate that lacks any section key. Its legacy total, or MAX_DURABILITY when
     * there is none, is re-split across all four sections. When every section key exists, only the
     * legacy total is refreshed.
     */
    public static void ensureDurability(ItemStack stack) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return;
        CompoundTag tag = stack.m_41784_();
        boolean missing = false;
        for (SuitSection section : SuitSection.values()) {
            if (!tag.m_128441_(tagFor(section))) {
                missing = true;
                break;
            }
        }
        if (missing) {
            int legacy = tag.m_128441_(TAG_DURABILITY) ? Math.max(0, Math.min(MAX_DURABILITY, tag.m_128451_(TAG_DURABILITY))) : MAX_DURABILITY;
            writeLocalizedDurability(stack, legacy);
        } else {
            syncLegacyDurability(tag);
        }
    }

    /**
     * Anything that is not a chestplate reports its section as full. A chestplate gets its section
     * keys created on first read, so reading can write to the tag.
     */
    public static int sectionDurability(ItemStack stack, SuitSection section) {
        if (stack == null || stack.m_41619_() || !stack.m_150930_(CHESTPLATE.get()))
            return maxDurability(section);
        ensureDurability(stack);
        return Math.max(0, Math.min(maxDurability(section), stack.m_41784_().m_128451_(tagFor(section))));
    }

    /**
     * The value is bounded to the section's range before storing, then the legacy total is
     * rebuilt, so the two never drift apart.
     */
    public static void setSectionDurability(ItemStack stack, SuitSection section, int value) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return;
        ensureDurability(stack);
        stack.m_41784_().m_128405_(tagFor(section), Math.max(0, Math.min(maxDurability(section), value)));
        syncLegacyDurability(stack.m_41784_());
    }

    public static int missingSectionDurability(ItemStack stack, SuitSection section) {
        return maxDurability(section) - sectionDurability(stack, section);
    }

    public static float sectionDurabilityRatio(ItemStack stack, SuitSection section) {
        return sectionDurability(stack, section) / (float) maxDurability(section);
    }

    /**
     * Non-chestplate hunter pieces are never migrated. They read as MAX_DURABILITY unless they
     * carry their own TAG_DURABILITY.
     */
    public static int durability(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !isHunterPiece(stack))
            return MAX_DURABILITY;
        if (stack.m_150930_(CHESTPLATE.get()))
            ensureDurability(stack);
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(TAG_DURABILITY))
            return MAX_DURABILITY;
        return Math.max(0, Math.min(MAX_DURABILITY, stack.m_41783_().m_128451_(TAG_DURABILITY)));
    }

    public static float durabilityRatio(ItemStack stack) {
        return durability(stack) / (float) MAX_DURABILITY;
    }

    /**
     * Replaces all four sections at once with a fresh proportional split of the bounded total,
     * discarding the previous per-section damage.
     */
    public static void setDurability(ItemStack stack, int value) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return;
        writeLocalizedDurability(stack, Math.max(0, Math.min(MAX_DURABILITY, value)));
    }

    /**
     * Compares the missing fraction of each section, not raw points, so a HEAD down 75 of 150
     * (0.5) outranks a CHEST down 100 of 400 (0.25). The starting ratio of −1 lets the first
     * section always take the lead, and later sections need a strictly larger ratio to replace it.
     */
    public static SuitSection mostDamagedSection(ItemStack stack) {
        SuitSection best = SuitSection.CHEST;
        float bestRatio = -1.0f;
        for (SuitSection section : SuitSection.values()) {
            float ratio = missingSectionDurability(stack, section) / (float) maxDurability(section);
            if (ratio > bestRatio) {
                bestRatio = ratio;
                best = section;
            }
        }
        return best;
    }

    /**
     * Returns the points actually added. For example, current 140 on HEAD with amount 25 stops at
     * 150 and returns 10. A full section or a non-positive amount returns 0 and leaves the tag
     * untouched.
     */
    public static int repairSection(ItemStack stack, SuitSection section, int amount) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()) || amount <= 0)
            return 0;
        int current = sectionDurability(stack, section);
        int next = Math.min(maxDurability(section), current + amount);
        int repaired = next - current;
        if (repaired > 0)
            setSectionDurability(stack, section, next);
        return repaired;
    }

    /**
     * Clears any regrowth keys first, then stores the percent of MAX_DURABILITY; 37 gives 370.
     * Zero starts a full regrowth window. A partial value stamps the regen clock so
     * refreshRegrowth counts from now. A full value leaves no clock set.
     */
    public static void setDurabilityPercent(ItemStack stack, int percent, long now) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return;
        int clamped = Math.max(0, Math.min(100, percent));
        CompoundTag tag = stack.m_41784_();
        tag.m_128473_(TAG_REGROWTH_START);
        tag.m_128473_(TAG_REGROWTH_END);
        tag.m_128473_(TAG_REGEN_LAST_TICK);
        int value = Math.round(MAX_DURABILITY * (clamped / 100.0f));
        setDurability(stack, value);
        if (clamped <= 0) {
            beginRegrowth(stack, now);
        } else if (value < MAX_DURABILITY) {
            tag.m_128356_(TAG_REGEN_LAST_TICK, now);
        }
    }

    /**
     * A chestplate counts as regrowing whenever TAG_REGROWTH_END holds a positive value.
     * refreshRegrowth removes that key once durability is full again.
     */
    public static boolean isRegrowing(ItemStack stack) {
        return stack != null && stack.m_150930_(CHESTPLATE.get()) && stack.m_41782_()
                && stack.m_41783_().m_128454_(TAG_REGROWTH_END) > 0L;
    }

    public static long regrowthEnd(ItemStack stack) {
        return isRegrowing(stack) ? stack.m_41783_().m_128454_(TAG_REGROWTH_END) : 0L;
    }

    /**
     * Returns true when the tag changed. That covers repairs, and also clearing leftover regrowth
     * keys on a suit that is already full.
     */
    public static boolean refreshRegrowth(ItemStack stack, long now) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return false;
        ensureDurability(stack);
        CompoundTag tag = stack.m_41784_();
        int old = durability(stack);
        if (old >= MAX_DURABILITY) {
            boolean hadRegrowth = tag.m_128441_(TAG_REGEN_LAST_TICK) || tag.m_128441_(TAG_REGROWTH_START) || tag.m_128441_(TAG_REGROWTH_END);
            tag.m_128473_(TAG_REGEN_LAST_TICK);
            tag.m_128473_(TAG_REGROWTH_START);
            tag.m_128473_(TAG_REGROWTH_END);
            return hadRegrowth;
        }
        long last = tag.m_128454_(TAG_REGEN_LAST_TICK);
        // A missing or future clock is reset to now with no repair, so the first call after damage
        // only starts timing.
        if (last <= 0L || last > now) {
            tag.m_128356_(TAG_REGEN_LAST_TICK, now);
            return false;
        }
        long elapsed = now - last;
        // For example, 95 ticks elapsed at 30 ticks per point gives 3 repair points. Each point
        // goes to the currently most damaged section.
        int repair = (int) Math.min(Integer.MAX_VALUE, elapsed / (long) REGEN_TICKS_PER_POINT);
        if (repair <= 0)
            return false;
        int repaired = 0;
        for (int i = 0; i < repair && durability(stack) < MAX_DURABILITY; i++) {
            SuitSection target = mostDamagedSection(stack);
            if (repairSection(stack, target, 1) > 0)
                repaired++;
        }
        int next = durability(stack);
        // The clock advances only by the ticks spent on repaired points. In the example, it moves
        // 90 ticks, and the remaining 5 carry into the next call instead of being lost.
        tag.m_128356_(TAG_REGEN_LAST_TICK, last + (long) repaired * (long) REGEN_TICKS_PER_POINT);
        if (next >= MAX_DURABILITY) {
            tag.m_128473_(TAG_REGEN_LAST_TICK);
            tag.m_128473_(TAG_REGROWTH_START);
            tag.m_128473_(TAG_REGROWTH_END);
        }
        return repaired > 0;
    }

    /**
     * Zeroes every section, opens a window of REGROWTH_TICKS from now, and sets protection scale
     * to 0. The regen clock also starts at now, so points begin returning on the next refresh.
     */
    public static void beginRegrowth(ItemStack stack, long now) {
        if (stack == null || !stack.m_150930_(CHESTPLATE.get()))
            return;
        CompoundTag tag = stack.m_41784_();
        for (SuitSection section : SuitSection.values()) tag.m_128405_(tagFor(section), 0);
        syncLegacyDurability(tag);
        tag.m_128356_(TAG_REGEN_LAST_TICK, now);
        tag.m_128356_(TAG_REGROWTH_START, now);
        tag.m_128356_(TAG_REGROWTH_END, now + REGROWTH_TICKS);
        tag.m_128350_(TAG_PROTECTION_SCALE, 0.0f);
    }

    /**
     * Stored bounded to 0..1. protectionScale reads it back with the same bounds and returns 0 for
     * stacks without a tag.
     */
    public static void setProtectionScale(ItemStack stack, float scale) {
        if (!isHunterPiece(stack))
            return;
        stack.m_41784_().m_128350_(TAG_PROTECTION_SCALE,
                Math.max(0.0f, Math.min(1.0f, scale)));
    }

    public static float protectionScale(ItemStack stack) {
        if (!isHunterPiece(stack) || !stack.m_41782_())
            return 0.0f;
        return Math.max(0.0f, Math.min(1.0f, stack.m_41783_().m_128457_(TAG_PROTECTION_SCALE)));
    }

    public static float protectionScale(Player player) {
        if (player == null || !hasHunterChestplate(player))
            return 0.0f;
        return protectionScale(getControllerStack(player));
    }

    /**
     * Rounded percent of MAX_DURABILITY; for example, 505 durability gives round(50.5) = 51.
     */
    public static int durabilityPercent(ItemStack stack) {
        return Math.max(0, Math.min(100, Math.round(durabilityRatio(stack) * 100.0f)));
    }

    /**
     * True for a bonded stage in the tracker profile, or when AddonSymbioteUtil reports an addon
     * symbiote. canEquip uses this to block hunter armor.
     */
    public static boolean playerHasBondedSymbiote(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return (profile != null && profile.stage.isBonded()) || AddonSymbioteUtil.hasAddonSymbiote(player);
    }

    /**
     * Adds its one tooltip line after the superclass lines.
     */
    public final static class JetpackModuleItem extends Item {
        private JetpackModuleItem() {
            super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                    TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.jetpack_module"));
        }
    }

    /**
     * The chestplate acts only as the Curios controller. It has no attribute modifiers, cannot be
     * equipped as armor, and passes on use. The other pieces give netherite stats scaled by their
     * own protection scale.
     */
    public static final class HunterArmorItem extends ArmorItem {
        private HunterArmorItem(Type type) {
            super(ArmorMaterials.NETHERITE, type,
                    new Properties().m_41486_().m_41497_(Rarity.EPIC));
        }

        @Override
        public Multimap<Attribute, AttributeModifier> getAttributeModifiers(
                EquipmentSlot slot, ItemStack stack) {
            if (m_266204_() == Type.CHESTPLATE) return ImmutableMultimap.of();
            float scale = SymbioteHunterContent.protectionScale(stack);
            // Scales at or below 0.0001 drop all modifiers, so a nearly retracted piece gives no
            // armor at all.
            if (scale <= 0.0001f) return ImmutableMultimap.of();
            Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
            ImmutableMultimap.Builder<Attribute, AttributeModifier> scaled = ImmutableMultimap.builder();
            for (Map.Entry<Attribute, AttributeModifier> entry : base.entries()) {
                AttributeModifier modifier = entry.getValue();
                // Every base modifier keeps its id, name and operation; only the amount is
                // multiplied. For example, scale 0.5 turns an amount of 8 into 4.
                scaled.put(entry.getKey(),
                        new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                                modifier.m_22218_() * scale, modifier.m_22217_()));
            }
            return scaled.build();
        }

        @Override
        public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
            // The chestplate is refused for every armor slot. Other pieces need their own slot
            // type and a wearer without a bonded symbiote.
            if (m_266204_() == Type.CHESTPLATE) return false;
            if (entity instanceof ServerPlayer player
                    && SymbioteHunterContent.playerHasBondedSymbiote(player))
                return false;
            return m_266204_().m_266308_() == armorType;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            if (m_266204_() == Type.CHESTPLATE)
                return InteractionResultHolder.m_19098_(player.m_21120_(hand));
            return super.m_7203_(level, player, hand);
        }

        /**
         * The bar shows only on a chestplate below MAX_DURABILITY.
         */
        @Override
        public boolean m_142522_(ItemStack stack) {
            return stack.m_150930_(CHESTPLATE.get()) && durability(stack) < MAX_DURABILITY;
        }

        /**
         * Bar length is 13 scaled by the durability ratio; 500 of 1000 gives round(6.5) = 7.
         */
        @Override
        public int m_142158_(ItemStack stack) {
            return Math.round(13.0f * durabilityRatio(stack));
        }

        /**
         * The first argument runs from 0 at no durability to 1/3 at full, so the bar color tracks
         * the ratio.
         */
        @Override
        public int m_142159_(ItemStack stack) {
            float ratio = durabilityRatio(stack);
            return Mth.m_14169_(ratio / 3.0f, 1.0f, 1.0f);
        }

        @Override
        public boolean m_5812_(ItemStack stack) {
            // Only a piece at full protection scale can pass, and the superclass must agree as
            // well.
            return protectionScale(stack) > 0.999f && super.m_5812_(stack);
        }

        /**
         * On the server, a chestplate in inventory refreshes regrowth when f_19797_ plus the slot
         * id is a multiple of 20. This runs the refresh about once every 20 ticks, and the slot id
         * offsets stacks in different slots.
         */
        @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId,
                                  boolean isSelected) {
            super.m_6883_(stack, level, entity, slotId, isSelected);
            if (!level.f_46443_ && stack.m_150930_(CHESTPLATE.get()) && entity != null
                    && Math.floorMod(entity.f_19797_ + slotId, 20) == 0) {
                SymbioteHunterContent.refreshRegrowth(stack, level.m_46467_());
                stack.m_41721_(0);
            }
        }

        /**
         * The chestplate lists controller lines, plus a jetpack line when the module is installed.
         * The other pieces get the generated-piece line, and both end with the same two shared
         * lines.
         */
        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                    TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            if (m_266204_() == Type.CHESTPLATE) {
                tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_curios_only"));
                tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_deploy"));
                tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_soulbound"));
                if (SymbioteHunterContent.hasJetpackModule(stack)) tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_jetpack_installed"));
            } else {
                tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_generated_piece"));
            }
            tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_full_set"));
            tooltip.add(Component.m_237115_("tooltip.symbiotesunleashed.nano_suit_visual_custom"));
        }

        @Nullable
        @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            return TRANSPARENT_TEXTURE;
        }
    }

    /**
     * The RegistryObject fields below resolve only after ITEMS is registered. Every
     * CHESTPLATE.get() and similar call in the helpers above depends on that having happened.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");

    public static final RegistryObject<Item> NANO_EYE_MODULE =
            ITEMS.register("nano_eye_module", NanoEyeModuleItem::new);

    public static final RegistryObject<Item> HELMET = ITEMS.register("symbiote_hunter_helmet",
            () -> new HunterArmorItem(ArmorItem.Type.HELMET));
    public static final RegistryObject<Item> CHESTPLATE = ITEMS.register("symbiote_hunter_chestplate",
            () -> new HunterArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final RegistryObject<Item> LEGGINGS = ITEMS.register("symbiote_hunter_leggings",
            () -> new HunterArmorItem(ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> BOOTS = ITEMS.register("symbiote_hunter_boots",
            () -> new HunterArmorItem(ArmorItem.Type.BOOTS));
    /**
     * The blade, dragonfly and jetpack upgrade modules are plain single-stack items. Their
     * installed state lives only in controller tag flags such as TAG_BLADE_MODULE.
     */
    public static final RegistryObject<Item> JETPACK_MODULE = ITEMS.register("jetpack_module", JetpackModuleItem::new);
    public static final RegistryObject<Item> BLADE_MODULE = ITEMS.register("nano_blade_module", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> DRAGONFLY_MODULE = ITEMS.register("dragonfly_wing_module", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> JETPACK_UPGRADE_1 = ITEMS.register("jetpack_upgrade_mk2", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> JETPACK_UPGRADE_2 = ITEMS.register("jetpack_upgrade_mk3", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
}
