/*
 * Lends tools, blocks and consumables from reserved slots of the symbiote inventory (the "bag") to
 * bonded players, and runs jobs that use them. Attacks, left-clicks and explicit requests copy a
 * stored tool into the selected hotbar slot, and the per-tick handler returns it once the
 * selection changes, its deadline passes or the menu check trips. Player persistent data records
 * which bag slot is out, the hotbar slot it went into and its expiry, while the item it displaced
 * is parked in the reserved-hand slot. Vein-mining and building jobs are kept in static per-player
 * maps and advanced one step per due tick, with tendril entities as visuals. The handler also
 * eats, drinks potions, uses a totem on death and swaps an elytra into the chest slot for gliding
 * and boosts.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Expandable filler-tentacle arsenal with automatic deployment and retraction. */
public final class LivingArsenal {
    /**
     * Persistent-data keys. ACTIVE holds the bag index of the tool that is out, HOTBAR holds the
     * hotbar index it occupies, and UNTIL holds the game time after which tick retracts it.
     */
    private static final String ACTIVE = "su_arsenal_active_slot", HOTBAR = "su_arsenal_hotbar", UNTIL = "su_arsenal_until";
    /**
     * MARKER tags every deployed copy so retract, the build checks and tossed can find it. CHEST
     * stores the displaced chest item as a compound tag while gliding, and ELYTRA_MARKER tags the
     * swapped-in elytra.
     */
    private static final String MARKER = "su_living_arsenal_tool", CHEST = "su_arsenal_chest_reserve", GLIDE = "su_arsenal_gliding", ELYTRA_MARKER = "su_arsenal_elytra_active", BOOST_UNTIL = "su_arsenal_air_boost_until", BOOST_READY = "su_arsenal_air_boost_ready";
    /**
     * All durations are in ticks and are compared with level game time. TOTAL_VEIN caps how many
     * extra blocks one vein queues, and BOOST_ACTION is the request code that starts a boost.
     */
    private static final int BOOST_DURATION_TICKS = 22, BOOST_COOLDOWN_TICKS = 50, BOOST_ACTION = 4, TOTAL_VEIN = 36, VEIN_REACH_TICKS = 4;
    /**
     * Jobs live only in memory, keyed by player UUID, so each player has at most one vein job and
     * one build job; a new vein job replaces the old one through clearVeinJob.
     */
    private static final Map<UUID, VeinJob> VEIN_JOBS = new HashMap<>();
    private static final Map<UUID, BuildJob> BUILD_JOBS = new HashMap<>();
    private static final String BUILD_READY = "su_arsenal_build_ready";
    /**
     * BUILD_LINE and BUILD_WALL are also the request action codes, and they size the job: a line
     * needs 2*4 = 8 blocks and a wall 3*3 = 9.
     */
    private static final int BUILD_LINE = 2, BUILD_WALL = 3, BUILD_REACH_TICKS = 3, BUILD_COOLDOWN_TICKS = 16;
    /**
     * Set to true only around breaks this code starts itself, so that afterBlockBreak ignores them
     * and a vein break or an obstruction clear never starts a new vein search.
     */
    private static final ThreadLocal<Boolean> EXTRA_BREAK = ThreadLocal.withInitial(() -> false);
    private LivingArsenal() {}

    /**
     * Returns -1 when nothing is deployed; otherwise the bag index, not the hotbar index.
     */
    public static int activeToolSlot(ServerPlayer p) { return p.getPersistentData().m_128441_(ACTIVE) ? p.getPersistentData().m_128451_(ACTIVE) : -1; }

    /**
     * Requires a player that passes the first player check and has a tracked profile that is
     * bonded, has the helper switched on and is not fully hiding; a missing profile counts as
     * disabled.
     */
    private static boolean enabled(ServerPlayer player) {
        if (player == null || player.m_5833_()) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && profile.helperEnabled && !profile.fullHiding;
    }
    /**
     * Tears down every piece of arsenal state: the vein job and its arms, the build job, the boost
     * window, the combat window, any deployed tool and a swapped elytra. tick calls it when
     * enabled turns false.
     */
    public static void onHelperDisabled(ServerPlayer player) {
        if (player == null) return;
        clearVeinJob(player);
        BUILD_JOBS.remove(player.m_20148_());
        player.getPersistentData().m_128473_(BOOST_UNTIL);
        player.getPersistentData().m_128473_("su_arsenal_combat_until");
        if (activeToolSlot(player) >= 0) retract(player);
        if (player.getPersistentData().m_128471_(GLIDE)) restoreElytra(player);
    }
    /**
     * Categories 0..8 map onto nine consecutive bag slots after the first tool slot; for example,
     * category 7 (building blocks) is firstToolSlot + 7.
     */
    private static int slot(int toolCategory) { return ApexInventory.firstToolSlot(ApexInventory.size()) + toolCategory; }
    private static ItemStack stored(ServerPlayer p, int category) { return ApexInventory.load(p).get(slot(category)); }

    /**
     * Only the VEYL variant is restricted, and only for category 0, which needs its persistent
     * flag set.
     */
    private static boolean veylSwordAllowed(ServerPlayer player) {
        return SymbioteVariant.forPlayer(player) != SymbioteVariant.VEYL || player.getPersistentData().m_128471_("su_veyl_sword_enabled");
    }

    /**
     * Copies the stored tool into the selected hotbar slot, parks the slot's old item in the
     * reserved hand and empties the bag slot. If the same tool is already out, it only extends the
     * deadline and returns true. The deadline is 100 ticks for category 0 and 85 for the others.
     */
    private static boolean deploy(ServerPlayer p, int category) {
        if (!enabled(p) || category < 0 || category > 8) return false;
        if (category == 0 && !veylSwordAllowed(p)) return false;
        if (activeToolSlot(p) == slot(category)) {
            p.getPersistentData().m_128356_(UNTIL, p.m_284548_().m_46467_() + (category == 0 ? 100L : 85L));
            return true;
        }
        // A different tool is retracted first. If the reserved hand still holds an item
        // afterwards, deploying would overwrite it, so the call gives up.
        if (activeToolSlot(p) >= 0) retract(p);
        if (activeToolSlot(p) >= 0 || !ApexInventory.reservedHand(p).m_41619_()) return false;
        NonNullList<ItemStack> bag = ApexInventory.load(p);
        ItemStack tool = bag.get(slot(category));
        // Fails when the bag slot is empty or its item is no longer allowed in that slot.
        if (tool.m_41619_() || !ApexInventory.isAllowedInSlot(slot(category), bag.size(), tool)) return false;
        int chosen = p.m_150109_().f_35977_;
        ItemStack previous = p.m_150109_().m_8020_(chosen).m_41777_();
        ApexInventory.setReservedHand(p, previous);
        ItemStack equipped = tool.m_41777_();
        // The marker goes on the copy in the hand, never on the stored original.
        equipped.m_41784_().m_128379_(MARKER, true);
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(equipped.m_41720_());
        // Only items in the minecraft namespace that have no CustomModelData of their own, and
        // only categories 0, 1, 2 and 8, get an override. Example: variant ordinal 3, category 2
        // gives 500000 + 30 + 2 = 500032, or 501032 for a nature subclass in the void dimension.
        // The extra flag tells retract to strip the override again.
        if (key != null && "minecraft".equals(key.m_135827_()) && !equipped.m_41784_().m_128441_("CustomModelData") && (category == 0 || category == 1 || category == 2 || category == 8)) {
            SymbioteVariant variant = SymbioteVariant.forPlayer(p);
            boolean voidNature = variant.isNatureSubclass() && "symbiotesunleashed:symbiote_void".equals(p.m_284548_().m_46472_().m_135782_().toString());
            equipped.m_41783_().m_128405_("CustomModelData", 500000 + variant.ordinal() * 10 + category + (voidNature ? 1000 : 0));
            equipped.m_41783_().m_128379_("su_living_arsenal_model", true);
        }
        // The hand is filled before the bag slot is cleared and saved, and the slot indices and
        // deadline are recorded last.
        p.m_150109_().m_6836_(chosen, equipped);
        bag.set(slot(category), ItemStack.f_41583_);
        ApexInventory.save(p, bag);
        p.getPersistentData().m_128405_(ACTIVE, slot(category));
        p.getPersistentData().m_128405_(HOTBAR, chosen);
        p.getPersistentData().m_128356_(UNTIL, p.m_284548_().m_46467_() + (category == 0 ? 100L : 85L));
        ApexNetworkSync(p);
        return true;
    }
    /**
     * Scans the whole player inventory for marked stacks. It keeps the first one, with its marker
     * and model override stripped, and deletes every marked copy so that duplicates cannot stay
     * behind. It always drops the build job, even when nothing is deployed.
     */
    public static void retract(ServerPlayer p) {
        BUILD_JOBS.remove(p.m_20148_());
        int equippedSlot = activeToolSlot(p);
        if (equippedSlot < 0) return;
        CompoundTag data = p.getPersistentData();
        // Clamped to 0..8 so that the parked item is always returned to a hotbar index.
        int hotbar = Math.max(0, Math.min(8, data.m_128451_(HOTBAR)));
        ItemStack tool = ItemStack.f_41583_;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack stack = p.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(MARKER)) {
                if (tool.m_41619_()) {
                    tool = stack.m_41777_();
                    if (tool.m_41783_().m_128471_("su_living_arsenal_model")) { tool.m_41783_().m_128473_("CustomModelData"); tool.m_41783_().m_128473_("su_living_arsenal_model"); }
                    tool.m_41783_().m_128473_(MARKER);
                }
                p.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        ItemStack displaced = ApexInventory.reservedHand(p);
        // The state keys are cleared before any items move, so activeToolSlot reads -1 during the
        // returns.
        data.m_128473_(ACTIVE); data.m_128473_(HOTBAR); data.m_128473_(UNTIL);
        ApexInventory.setReservedHand(p, ItemStack.f_41583_);
        NonNullList<ItemStack> bag = ApexInventory.load(p);
        if (!tool.m_41619_()) {
            // The tool returns to its original bag slot if that slot is still empty. Otherwise the
            // bag is saved before insert so insert sees current contents, any remainder goes to
            // the player inventory, and the bag is reloaded so the final save keeps what insert
            // stored.
            if (equippedSlot < bag.size() && bag.get(equippedSlot).m_41619_()) bag.set(equippedSlot, tool);
            else { ApexInventory.save(p, bag); ItemStack remaining = ApexInventory.insert(p, tool); if (!remaining.m_41619_()) p.m_150109_().m_150079_(remaining); bag = ApexInventory.load(p); }
        }
        ApexInventory.save(p, bag);
        // The parked item goes back to the saved hotbar slot if it is empty, otherwise anywhere in
        // the player inventory.
        if (!displaced.m_41619_()) { if (p.m_150109_().m_8020_(hotbar).m_41619_()) p.m_150109_().m_6836_(hotbar, displaced); else p.m_150109_().m_150079_(displaced); }
        ApexNetworkSync(p);
    }

    /**
     * Sends the bag to the client and broadcasts changes to the player's inventory menu; it is
     * called after every item move.
     */
    private static void ApexNetworkSync(ServerPlayer p) { ApexNetwork.syncInventory(p); p.f_36095_.m_38946_(); }

    /**
     * Every hit on a living target opens a 140-tick combat window, which automaticPotion reads,
     * and brings out category 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity) || !enabled(player)) return;
        player.getPersistentData().m_128356_("su_arsenal_combat_until", player.m_284548_().m_46467_() + 140L);
        deploy(player, 0);
        // Renews the 100-tick deadline on each hit only when category 0 is actually out, for
        // example after deploy failed because another tool could not be retracted.
        if (activeToolSlot(player) == slot(0)) player.getPersistentData().m_128356_(UNTIL, player.m_284548_().m_46467_() + 100L);
    }
    /**
     * Brings out the tool chosen by chooseMiningTool for the clicked block; blocks with no match
     * leave the hand unchanged.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !enabled(player)) return;
        BlockState state = player.m_9236_().m_8055_(event.getPos());
        int category = chooseMiningTool(state);
        if (category >= 0) deploy(player, category);
    }

    /**
     * Action codes: 0 picks a tool from what the player looks at, 1 starts gliding, 2 and 3 build
     * a line or wall, 4 boosts. Any other value does nothing.
     */
    public static void request(ServerPlayer player, int action) {
        if (!enabled(player)) return;
        if (action == 0) {
            // A 5-block ray; a block hit decides the tool, and then the method returns even if no
            // tool matches.
            HitResult hit = player.m_19907_(5.0, 0.0F, false);
            if (hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK) {
                int type = chooseMiningTool(player.m_9236_().m_8055_(block.m_82425_()));
                if (type >= 0) deploy(player, type);
                return;
            }
            Vec3 eye = player.m_146892_(); Vec3 gaze = player.m_20154_();
            // Candidates come from the player box grown by 4.5. A candidate must pass the
            // visibility check, be within 5 blocks (squared distance 25) and lie close to the
            // gaze, with a dot product of the unit direction from the eye above 0.94. The first
            // match brings out category 0 and ends the search.
            for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4.5), e -> e != player && e.m_6084_())) {
                if (!player.m_142582_(nearby) || nearby.m_20280_(player) > 25.0 || nearby.m_20191_().m_82399_().m_82546_(eye).m_82541_().m_82526_(gaze) <= 0.94) continue;
                if (activeToolSlot(player) != slot(0)) deploy(player, 0);
                return;
            }
        } else if (action == 1) requestGlide(player);
        else if (action == BUILD_LINE || action == BUILD_WALL) requestBuilding(player, action);
        else if (action == BOOST_ACTION) requestElytraAirBoost(player);
    }

    /**
     * targets is consumed from the front. required is fixed by the mode (8 or 9). hotbar is the
     * selection to watch, and the job aborts if it changes. reaching and clearing form a two-phase
     * state per target, and nextTick gates each step.
     */
    private static final class BuildJob {
        final String dimension; final ArrayDeque<BlockPos> targets; final int mode; final int required; final int hotbar; int placed; boolean reaching, clearing; long nextTick;
        BuildJob(String dimension, ArrayDeque<BlockPos> targets, int mode, long now, int hotbar) { this.dimension = dimension; this.targets = targets; this.mode = mode; this.required = mode == BUILD_LINE ? BUILD_LINE * 4 : BUILD_WALL * 3; this.hotbar = hotbar; this.nextTick = now; }
    }

    /**
     * Needs the two menu references to match, the player to pass the ground check, no running job
     * and an expired cooldown.
     */
    private static void requestBuilding(ServerPlayer player, int mode) {
        if (!enabled(player) || (mode != BUILD_LINE && mode != BUILD_WALL) || player.f_36096_ != player.f_36095_ || !player.m_20096_()) return;
        UUID id = player.m_20148_();
        if (BUILD_JOBS.containsKey(id)) return;
        long now = player.m_284548_().m_46467_();
        if (now < player.getPersistentData().m_128454_(BUILD_READY)) return;
        // A building stack that is already out is retracted first so its blocks are back in the
        // bag before counting.
        if (activeToolSlot(player) == slot(7)) retract(player);
        // With nothing out, a non-empty reserved hand is a parked item without an owner; building
        // refuses rather than overwrite it.
        if (activeToolSlot(player) < 0 && !ApexInventory.reservedHand(player).m_41619_()) return;
        int required = mode == BUILD_LINE ? BUILD_LINE * 4 : BUILD_WALL * 3;
        refillStoredBlocks(player);
        NonNullList<ItemStack> bag = ApexInventory.load(player);
        ItemStack source = bag.get(slot(7));
        // The count adds slot 8 (category 7) to every storage slot holding any block item, of any
        // kind. A wall therefore starts with, for example, 5 stone in slot 8 and 4 dirt in
        // storage.
        if (!(source.m_41720_() instanceof BlockItem) || totalAvailableBuildingBlocks(bag) < required) { ModNetwork.sendGuiMessageRaw(player, "Symbiote Inventory needs " + required + " blocks total (Slot 8 + storage)."); return; }
        Vec3 look = player.m_20154_();
        // The facing comes from the horizontal look vector; if the result is still vertical, the
        // player's own facing is used.
        Direction facing = Direction.m_122366_(look.f_82479_, 0.0, look.f_82481_);
        if (facing.m_122434_().m_122478_()) facing = player.m_6350_();
        Direction right = facing.m_122427_();
        BlockPos feet = player.m_20183_();
        List<BlockPos> targets = new ArrayList<>(required);
        // Line: floor level under the feet, 1..8 blocks ahead. Wall: a 3x3 centred two blocks
        // ahead and rising from feet level, filled per row in the order middle, -1 side, +1 side.
        if (mode == BUILD_LINE) {
            BlockPos floor = feet.m_7495_();
            for (int i = 1; i <= required; i++) targets.add(floor.m_5484_(facing, i).m_7949_());
        } else {
            BlockPos center = feet.m_5484_(facing, 2);
            int[] columns = { 0, -1, 1 };
            for (int y = 0; y < BUILD_WALL; y++) for (int x : columns) targets.add(center.m_5484_(right, x).m_6630_(y).m_7949_());
        }
        // Any target that is unloaded, outside the world border or more than 10 blocks away
        // (squared 100) cancels the request without a message.
        for (BlockPos at : targets) {
            if (!player.m_284548_().m_46805_(at) || !player.m_284548_().m_6857_().m_61937_(at) || player.m_20182_().m_82557_(Vec3.m_82512_(at)) > 100.0) return;
        }
        if (activeToolSlot(player) >= 0) retract(player);
        if (!ApexInventory.reservedHand(player).m_41619_()) return;
        if (!deploy(player, 7)) return;
        // The 16-tick cooldown starts only once the blocks are actually in hand.
        player.getPersistentData().m_128356_(BUILD_READY, now + BUILD_COOLDOWN_TICKS);
        // The dimension is stored as a string so that tickBuilding can abort on any dimension
        // change.
        BUILD_JOBS.put(id, new BuildJob(player.m_284548_().m_46472_().m_135782_().toString(), new ArrayDeque<>(targets), mode, now, player.m_150109_().f_35977_));
    }

    /**
     * Makes bag slot 8 hold blocks. If it is empty, the first storage block stack moves in whole.
     * If it holds blocks, the first matching stack (same item and tags) tops it up to its max: 50
     * of 64 with a source of 30 moves 14 and leaves 16. Returns false if slot 8 holds a non-block.
     */
    private static boolean refillStoredBlocks(ServerPlayer player) {
        NonNullList<ItemStack> bag = ApexInventory.load(player);
        int equipped = slot(7); ItemStack current = bag.get(equipped);
        if (!current.m_41619_() && !(current.m_41720_() instanceof BlockItem)) return false;
        int chosen = -1; int normal = ApexInventory.firstToolSlot(bag.size());
        for (int i = 0; i < normal; i++) {
            ItemStack candidate = bag.get(i); if (!(candidate.m_41720_() instanceof BlockItem)) continue;
            if (!current.m_41619_() && ItemStack.m_150942_(candidate, current) && current.m_41613_() < current.m_41741_()) { chosen = i; break; }
            if (current.m_41619_() && chosen < 0) chosen = i;
        }
        // Nothing to move: success only if slot 8 already had blocks.
        if (chosen < 0) return !current.m_41619_();
        ItemStack source = bag.get(chosen);
        if (current.m_41619_()) { bag.set(equipped, source.m_41777_()); bag.set(chosen, ItemStack.f_41583_); }
        else { int amount = Math.min(source.m_41613_(), current.m_41741_() - current.m_41613_()); current.m_41769_(amount); source.m_41774_(amount); if (source.m_41619_()) bag.set(chosen, ItemStack.f_41583_); }
        ApexInventory.save(player, bag); ApexNetworkSync(player); return true;
    }

    /**
     * Sums counts across all block kinds without checking that they match each other.
     */
    private static int totalAvailableBuildingBlocks(NonNullList<ItemStack> bag) {
        int total = 0; int toolSlot = ApexInventory.firstToolSlot(bag.size()) + 7;
        if (bag.get(toolSlot).m_41720_() instanceof BlockItem) total += bag.get(toolSlot).m_41613_();
        for (int i = 0; i < ApexInventory.firstToolSlot(bag.size()); i++) if (bag.get(i).m_41720_() instanceof BlockItem) total += bag.get(i).m_41613_();
        return total;
    }

    /**
     * While the held stack still has blocks, nothing changes. Otherwise it refills bag slot 8,
     * moves a marked copy into the saved hotbar slot and empties slot 8. False means blocks ran
     * out, which ends the job.
     */
    private static boolean refillEquippedBuildingBlocks(ServerPlayer player) {
        if (activeToolSlot(player) != slot(7)) return false;
        ItemStack held = player.m_21205_();
        if (held.m_41720_() instanceof BlockItem && !held.m_41619_()) return true;
        if (!refillStoredBlocks(player)) return false;
        NonNullList<ItemStack> bag = ApexInventory.load(player); ItemStack next = bag.get(slot(7));
        if (!(next.m_41720_() instanceof BlockItem) || next.m_41619_()) return false;
        ItemStack deployed = next.m_41777_(); deployed.m_41784_().m_128379_(MARKER, true);
        bag.set(slot(7), ItemStack.f_41583_); ApexInventory.save(player, bag); player.m_150109_().m_6836_(player.getPersistentData().m_128451_(HOTBAR), deployed); ApexNetworkSync(player); return true;
    }

    /**
     * Each target takes two steps. The first step spawns a tendril, sets reaching (and clearing
     * when occupied) and waits 3 ticks. The second step either clears the obstruction, leaving the
     * target at the head for a fresh attempt, or places the block and pops the target. Skipped
     * targets pop and the job resumes 1 tick later.
     */
    private static void tickBuilding(ServerPlayer player, long now) {
        BuildJob job = BUILD_JOBS.get(player.m_20148_());
        if (job == null) return;
        // A disabled helper, swapped tool, changed hotbar selection, changed dimension or failed
        // menu check ends the job and takes the blocks back.
        if (!enabled(player) || activeToolSlot(player) != slot(7) || player.m_150109_().f_35977_ != job.hotbar || !player.m_284548_().m_46472_().m_135782_().toString().equals(job.dimension) || player.f_36096_ != player.f_36095_) {
            BUILD_JOBS.remove(player.m_20148_()); if (activeToolSlot(player) == slot(7)) retract(player); return; }
        if (now < job.nextTick) return;
        ItemStack liveHand = player.m_21205_();
        // An item in hand without the marker means the player put something else there, so the job
        // stops.
        if (!liveHand.m_41619_() && !(liveHand.m_41782_() && liveHand.m_41783_().m_128471_(MARKER))) { BUILD_JOBS.remove(player.m_20148_()); retract(player); return; }
        if (job.targets.isEmpty() || !refillEquippedBuildingBlocks(player)) { finishBuilding(player, job); return; }
        BlockPos pos = job.targets.peekFirst();
        // Targets that fail the area check, including the player-level check at the end of
        // inSafeBuildArea, are dropped one per tick.
        if (!inSafeBuildArea(player, pos)) { job.targets.removeFirst(); job.reaching = false; job.clearing = false; job.nextTick = now + 1L; if (job.targets.isEmpty()) finishBuilding(player, job); return; }
        if (job.reaching) {
            if (job.clearing) {
                // After a successful clear the target stays at the front, so on the next tick it
                // is re-checked as free and a block is placed there.
                if (breakBuildingObstruction(player, pos)) { job.clearing = false; job.reaching = false; job.nextTick = now + 1L; }
                else { job.targets.removeFirst(); job.clearing = false; job.reaching = false; job.nextTick = now + 1L; }
            } else {
                if (attemptBuildingPlacement(player, pos)) job.placed++;
                job.targets.removeFirst(); job.reaching = false; job.nextTick = now + 1L;
            }
            if (job.targets.isEmpty()) finishBuilding(player, job);
            return;
        }
        // occupied means the state fails the same check that placement requires of the target.
        boolean occupied = !player.m_284548_().m_8055_(pos).m_247087_();
        if (occupied && !canBreakBuildingObstruction(player, pos)) { job.targets.removeFirst(); job.nextTick = now + 1L; if (job.targets.isEmpty()) finishBuilding(player, job); return; }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_()); if (profile == null) { BUILD_JOBS.remove(player.m_20148_()); retract(player); return; }
        // step is the index of the current target. In line mode step % 3 - 1 gives -0.8, 0, 0.8 in
        // turn (step 0 gives -0.8). In wall mode step 0 gives 0, 1 gives -0.8 and 2 gives 0.8,
        // matching the column order 0, -1, 1.
        int step = job.required - job.targets.size();
        float side = job.mode == BUILD_LINE ? (step % 3 - 1) * 0.8F : (step % 3 == 1 ? -0.8F : (step % 3 == 2 ? 0.8F : 0.0F));
        TendrilFxEntity.spawnBuildingTendril(player.m_284548_(), player, Vec3.m_82512_(pos), profile.strain, side);
        job.reaching = true; job.clearing = occupied; job.nextTick = now + BUILD_REACH_TICKS;
        // Keeps pushing the tool deadline so that the per-tick auto-retract does not fire during a
        // job.
        player.getPersistentData().m_128356_(UNTIL, now + 85L);
    }

    /**
     * The distance is taken from the player position to the block centre, so a squared distance of
     * 100 allows 10 blocks.
     */
    private static boolean inSafeBuildArea(ServerPlayer player, BlockPos pos) {
        return player.m_284548_().m_46805_(pos) && player.m_284548_().m_6857_().m_61937_(pos) && player.m_20182_().m_82557_(Vec3.m_82512_(pos)) <= 100.0 && player.m_142265_(player.m_284548_(), pos);
    }

    /**
     * Rejects states that pass the replace check, fail either of the other two state checks, or
     * have a destroy value outside 0..30; negative values are excluded.
     */
    private static boolean canBreakBuildingObstruction(ServerPlayer player, BlockPos pos) {
        if (!inSafeBuildArea(player, pos)) return false;
        BlockState state = player.m_284548_().m_8055_(pos);
        return !state.m_247087_() && !state.m_60795_() && !state.m_155947_() && state.m_60800_(player.m_284548_(), pos) >= 0.0F && state.m_60800_(player.m_284548_(), pos) <= 30.0F;
    }

    /**
     * For the break, the mining tool for the block (or an empty hand if none fits) temporarily
     * replaces the building stack in the selected slot. Afterwards the tool as used, including
     * wear, is written back to its bag slot and the building stack is restored. Success requires
     * the position to pass the replace check afterwards.
     */
    private static boolean breakBuildingObstruction(ServerPlayer player, BlockPos pos) {
        if (!canBreakBuildingObstruction(player, pos)) return false;
        BlockState state = player.m_284548_().m_8055_(pos);
        int category = chooseMiningTool(state);
        int hotbar = player.m_150109_().f_35977_;
        ItemStack buildingStack = player.m_150109_().m_8020_(hotbar);
        ItemStack original = buildingStack.m_41777_();
        NonNullList<ItemStack> bag = ApexInventory.load(player);
        int toolIndex = category >= 0 ? slot(category) : -1;
        ItemStack tool = toolIndex >= 0 ? bag.get(toolIndex) : ItemStack.f_41583_;
        boolean borrowed = !tool.m_41619_() && ApexInventory.isAllowedInSlot(toolIndex, bag.size(), tool);
        if (borrowed) player.m_150109_().m_6836_(hotbar, tool.m_41777_());
        else player.m_150109_().m_6836_(hotbar, ItemStack.f_41583_);
        EXTRA_BREAK.set(true);
        boolean broken;
        // The finally block restores the flag and the building stack even if the break throws, so
        // the hand never keeps the borrowed tool.
        try { broken = player.f_8941_.m_9280_(pos); }
        finally {
            EXTRA_BREAK.set(false);
            if (borrowed) { NonNullList<ItemStack> latest = ApexInventory.load(player); latest.set(toolIndex, player.m_150109_().m_8020_(hotbar).m_41777_()); ApexInventory.save(player, latest); ApexNetworkSync(player); }
            player.m_150109_().m_6836_(hotbar, original); player.f_36095_.m_38946_();
        }
        return broken && player.m_284548_().m_8055_(pos).m_247087_();
    }

    /**
     * Reports a shortfall, for example "placed 6/8", and retract sends any leftover blocks back to
     * the bag.
     */
    private static void finishBuilding(ServerPlayer player, BuildJob job) { if (job.placed < job.required) ModNetwork.sendGuiMessageRaw(player, "Symbiote placed " + job.placed + "/" + job.required + " blocks. Some positions were obstructed or unsupported."); BUILD_JOBS.remove(player.m_20148_()); retract(player); }

    private static boolean canReachAndReplace(ServerPlayer player, BlockPos pos) {
        return inSafeBuildArea(player, pos) && player.m_284548_().m_8055_(pos).m_247087_();
    }

    /**
     * Tries faces in the order up, north, south, east, west. The support block is the neighbour
     * opposite each face, so UP uses the block below. The support must be loaded, pass the replace
     * check negatively, have a supporting face and pass the player check. Placement counts only if
     * the target changed state.
     */
    private static boolean attemptBuildingPlacement(ServerPlayer player, BlockPos target) {
        if (!canReachAndReplace(player, target)) return false;
        ItemStack stack = player.m_21205_(); if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem)) return false;
        Direction[] faces = { Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST };
        for (Direction face : faces) {
            BlockPos support = target.m_121945_(face.m_122424_()); if (!player.m_284548_().m_46805_(support)) continue; BlockState supportState = player.m_284548_().m_8055_(support); if (supportState.m_247087_() || !supportState.m_60783_(player.m_284548_(), support, face)) continue;
            if (!player.m_36204_(support, face, stack)) continue;
            // The block centre plus half a unit along the face normal gives the centre of the
            // clicked face.
            Vec3 hitPoint = Vec3.m_82512_(support).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
            BlockHitResult hit = new BlockHitResult(hitPoint, face, support, false);
            InteractionResult result = stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            if (result.m_19077_() && !player.m_284548_().m_8055_(target).m_247087_()) { player.f_36095_.m_38946_(); return true; }
        }
        return false;
    }

    /**
     * The first matching tag wins: category 2, then 1, then 8; -1 means no tool.
     */
    private static int chooseMiningTool(BlockState state) {
        if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_144280_)) {
            return 2;
        }
        if (state.m_204336_(BlockTags.f_144282_)) {
            return 1;
        }
        if (state.m_204336_(BlockTags.f_144283_)) return 8;
        return -1;
    }

    /**
     * originLevel is kept so that the arms can be discarded from the level they were spawned in,
     * even after the player leaves it.
     */
    private static final class VeinJob {
        final String dimension;
        final ServerLevel originLevel;
        final ArrayDeque<BlockPos> positions;
        final int category;
        /**
         * Index 0 and 1 of the arm entity ids match the two angles in aimVeinTentacles.
         */
        final List<Integer> armIds = new ArrayList<>(2);
        long nextBreakTick;

        VeinJob(ServerLevel originLevel, ArrayDeque<BlockPos> positions, int category) {
            this.originLevel = originLevel;
            this.dimension = originLevel.m_46472_().m_135782_().toString();
            this.positions = positions;
            this.category = category;
        }
    }

    /**
     * Runs only for a player-made, uncancelled break with a marked tool of the matching category
     * in hand. Category 2 comes from one block tag and category 1 from the ores tag here, unlike
     * chooseMiningTool.
     */
    @SubscribeEvent
    public static void afterBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p) || !enabled(p) || Boolean.TRUE.equals(EXTRA_BREAK.get()) || event.isCanceled()) return;
        BlockState state = event.getState();
        int category = state.m_204336_(BlockTags.f_13106_) ? 2 : (state.m_204336_(Tags.Blocks.ORES) ? 1 : -1);
        if (category < 0 || activeToolSlot(p) != slot(category)) return;
        ItemStack hand = p.m_21205_();
        if (hand.m_41619_() || !hand.m_41782_() || !hand.m_41783_().m_128471_(MARKER)) return;
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        // Breadth-first search over the six face neighbours for the same block. It stops at 36
        // queued positions or 160 visited, within 7 blocks on x and z and 12 on y of the origin.
        // The origin is marked seen but never queued.
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>(); Set<BlockPos> seen = new HashSet<>(); frontier.add(event.getPos()); seen.add(event.getPos());
        BlockPos[] offsets = { new BlockPos(1,0,0), new BlockPos(-1,0,0), new BlockPos(0,1,0), new BlockPos(0,-1,0), new BlockPos(0,0,1), new BlockPos(0,0,-1) }; ServerLevel level = p.m_284548_();
        while (!frontier.isEmpty() && pending.size() < TOTAL_VEIN && seen.size() < 160) { BlockPos at = frontier.removeFirst();
            for (BlockPos delta : offsets) { BlockPos next = at.m_121955_(delta); if (!seen.add(next) || !level.m_46805_(next) || Math.abs(next.m_123341_() - event.getPos().m_123341_()) > 7 || Math.abs(next.m_123342_() - event.getPos().m_123342_()) > 12 || Math.abs(next.m_123343_() - event.getPos().m_123343_()) > 7) continue; BlockState s = level.m_8055_(next); if (!s.m_60713_(state.m_60734_())) continue; pending.addLast(next.m_7949_()); frontier.addLast(next.m_7949_()); if (pending.size() >= TOTAL_VEIN) break; } }
        // Any running vein job is replaced only when at least one neighbour was found.
        if (pending.isEmpty()) return;
        clearVeinJob(p);
        VeinJob job = new VeinJob(level, pending, category);
        VEIN_JOBS.put(p.m_20148_(), job);
        aimVeinTentacles(p, job, pending.peekFirst(), level.m_46467_());
    }

    /**
     * Runs once per player tick at the END phase. Steps in order: teardown if disabled, the
     * variant check, boost thrust, the build step, auto-retract, consumables and glide every 5
     * ticks, elytra restore, then at most one vein break.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        if (!enabled(p)) {
            // Teardown runs only while some state is left, to avoid syncing every tick.
            if (activeToolSlot(p) >= 0 || p.getPersistentData().m_128471_(GLIDE) || VEIN_JOBS.containsKey(p.m_20148_()) || BUILD_JOBS.containsKey(p.m_20148_()) || p.getPersistentData().m_128441_("su_arsenal_combat_until")) onHelperDisabled(p);
            return;
        }
        long now = p.m_284548_().m_46467_();
        if (activeToolSlot(p) == slot(0) && !veylSwordAllowed(p)) retract(p);
        tickElytraAirBoost(p, now);
        tickBuilding(p, now);
        if (activeToolSlot(p) >= 0) {
            int savedHotbar = p.getPersistentData().m_128451_(HOTBAR);
            // Retracts when the selection moves off the saved slot, the deadline passes or the
            // menu references differ.
            if (p.m_150109_().f_35977_ != savedHotbar || now > p.getPersistentData().m_128454_(UNTIL) || p.f_36096_ != p.f_36095_) retract(p);
        }
        // automaticFood and automaticPotion further require a tick count divisible by 40, which
        // every fifth tick reaches.
        if (p.f_19797_ % 5 == 0) {
            automaticFood(p); automaticPotion(p);
            // Passing the first player check while not wearing an elytra triggers the automatic
            // glide swap.
            if (p.m_21255_() && !p.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_)) requestGlide(p);
        }
        if (p.f_19797_ % 5 == 0 && p.getPersistentData().m_128471_(GLIDE) && (p.m_20096_() || p.m_20072_() || !p.m_6084_())) restoreElytra(p);
        VeinJob job = VEIN_JOBS.get(p.m_20148_());
        if (job == null) return;
        // The job ends if its tool is no longer out or the player changed dimension.
        if (activeToolSlot(p) != slot(job.category) || !p.m_284548_().m_46472_().m_135782_().toString().equals(job.dimension)) { clearVeinJob(p); return; }
        if (job.positions.isEmpty()) { clearVeinJob(p); return; }
        if (now < job.nextBreakTick) return;
        BlockPos next = job.positions.removeFirst();
        // The block must be loaded, within 8 blocks (squared 64) and still carry the category's
        // tag; otherwise the position is dropped without a break.
        if (p.m_284548_().m_46805_(next) && p.m_20275_(next.m_123341_()+0.5,next.m_123342_()+0.5,next.m_123343_()+0.5) <= 64.0) {
            BlockState state = p.m_284548_().m_8055_(next);
            if (job.category == 2 ? state.m_204336_(BlockTags.f_13106_) : state.m_204336_(Tags.Blocks.ORES)) {
                EXTRA_BREAK.set(true);
                try { p.f_8941_.m_9280_(next); }
                finally { EXTRA_BREAK.set(false); }
            }
        }
        // Otherwise the arms are re-aimed at the next position and the tool deadline is pushed 85
        // ticks, so 36 blocks take about 36 * 4 = 144 ticks.
        if (job.positions.isEmpty()) clearVeinJob(p);
        else { aimVeinTentacles(p, job, job.positions.peekFirst(), now); p.getPersistentData().m_128356_(UNTIL, now + 85L); }
    }

    /**
     * Aims two arms at points offset by -0.23 and +0.23 on x and z from the block centre. Live
     * arms are reused by id and missing or removed ones are respawned. The next break is scheduled
     * 4 ticks later, after the reach.
     */
    private static void aimVeinTentacles(ServerPlayer player, VeinJob job, BlockPos pos, long now) {
        if (pos == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_()); if (profile == null) return;
        Vec3 center = Vec3.m_82512_(pos);
        float[] angles = { -0.66F, 0.66F };
        for (int i = 0; i < angles.length; i++) {
            Vec3 target = center.m_82520_(i == 0 ? -0.23 : 0.23, 0.0, i == 0 ? -0.23 : 0.23);
            TendrilFxEntity arm = i < job.armIds.size() && player.m_284548_().m_6815_(job.armIds.get(i)) instanceof TendrilFxEntity t ? t : null;
            if (arm == null || arm.m_213877_()) {
                arm = TendrilFxEntity.spawnArm(player.m_284548_(), player, target, 0x1FFFFFFF, profile.strain, 1, VEIN_REACH_TICKS, 0.8F, ItemStack.f_41583_);
                // A replaced arm keeps its list index so that index i always matches angles[i].
                if (!arm.m_213877_()) { arm.setHoverBaseAngle(angles[i]); arm.setArc(0.28F, angles[i]); if (i < job.armIds.size()) job.armIds.set(i, arm.m_19879_()); else job.armIds.add(arm.m_19879_()); }
            } else {
                // Each move starts from the arm's current target so that the motion continues.
                arm.setTransitionFrom(arm.getTargetPos(), Math.max(1, arm.f_19797_)); arm.setTargetPos(target); arm.setReachTicksOverride(VEIN_REACH_TICKS);
            }
        }
        job.nextBreakTick = now + VEIN_REACH_TICKS;
    }

    /**
     * Removes the job first, so the discard loop runs at most once per job.
     */
    private static void clearVeinJob(ServerPlayer player) {
        VeinJob job = VEIN_JOBS.remove(player.m_20148_()); if (job == null) return;
        for (int id : job.armIds) if (job.originLevel.m_6815_(id) instanceof TendrilFxEntity arm) arm.m_146870_();
    }

    /**
     * Runs at highest priority for the main hand only. Unless the player passes the first check,
     * it needs an empty main hand, and blocks whose state lookup gives a non-null result keep
     * their own interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightClick(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !enabled(p) || e.getHand() != InteractionHand.MAIN_HAND || (!p.m_6144_() && !p.m_21205_().m_41619_())) return;
        if (stored(p, 7).m_41619_()) return;
        if (!p.m_6144_() && p.m_9236_().m_8055_(e.getPos()).m_60750_(p.m_9236_(), e.getPos()) != null) return;
        // A one-shot placement: deploy the building stack, use it on the clicked face, cancel the
        // event on success, and always retract so that leftover blocks return to the bag.
        if (activeToolSlot(p) >= 0) retract(p); if (!ApexInventory.reservedHand(p).m_41619_()) return; if (!deploy(p, 7)) return;
        BlockHitResult hit = e.getHitVec(); InteractionResult result = p.m_21205_().m_41661_(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        if (result.m_19077_()) { e.setCanceled(true); e.setCancellationResult(result); }
        retract(p);
    }

    /**
     * Every 40 ticks, while the value read from food data is below 10, eats from bag slot 4
     * (category 3). If the result is not food, for example a container, it goes to the player
     * inventory and the slot is emptied.
     */
    private static void automaticFood(ServerPlayer p) {
        if (!ApexConfig.ARSENAL_AUTO_FOOD.get() || p.m_36324_().m_38702_() >= 10 || p.f_19797_ % 40 != 0) return;
        NonNullList<ItemStack> bag = ApexInventory.load(p); ItemStack food = bag.get(slot(3)); if (food.m_41619_() || food.getFoodProperties(p) == null) return;
        ItemStack result = food.m_41671_(p.m_9236_(), p);
        if (!result.m_41619_() && result.getFoodProperties(p) == null) { bag.set(slot(3), ItemStack.f_41583_); p.m_150109_().m_150079_(result); } else bag.set(slot(3), result);
        ApexInventory.save(p, bag); ApexNetworkSync(p);
    }

    /**
     * Drinks the potion in bag slot 5 (category 4) only if every effect is beneficial; one other
     * effect aborts the check. It also needs one effect to meet a need: low health (at most 45% of
     * max, so 9 of 20), burning without the effect checked, or a combat buff not yet active.
     */
    private static void automaticPotion(ServerPlayer p) {
        if (!ApexConfig.ARSENAL_AUTO_POTIONS.get() || p.f_19797_ % 40 != 0) return;
        NonNullList<ItemStack> bag = ApexInventory.load(p); ItemStack potion = bag.get(slot(4)); if (potion.m_41619_() || !potion.m_150930_(Items.f_42589_)) return;
        boolean needHeal = p.m_21223_() <= p.m_21233_() * 0.45F, burning = p.m_6060_() && !p.m_21023_(MobEffects.f_19607_), combat = p.m_284548_().m_46467_() <= p.getPersistentData().m_128454_("su_arsenal_combat_until");
        boolean safe = false; for (MobEffectInstance effect : PotionUtils.m_43547_(potion)) {
            if (effect.m_19544_().m_19483_() != MobEffectCategory.BENEFICIAL) return;
            if (needHeal && (effect.m_19544_() == MobEffects.f_19601_ || effect.m_19544_() == MobEffects.f_19605_)) safe = true;
            if (burning && effect.m_19544_() == MobEffects.f_19607_) safe = true;
            if (combat && (!p.m_21023_(effect.m_19544_()) && (effect.m_19544_() == MobEffects.f_19600_ || effect.m_19544_() == MobEffects.f_19596_ || effect.m_19544_() == MobEffects.f_19606_))) safe = true;
        }
        if (!safe) return;
        // The slot is emptied whatever the result, and a non-empty result goes to the player
        // inventory.
        ItemStack result = potion.m_41671_(p.m_9236_(), p); bag.set(slot(4), ItemStack.f_41583_);
        if (!result.m_41619_()) p.m_150109_().m_150079_(result);
        ApexInventory.save(p, bag); ApexNetworkSync(p);
    }

    /**
     * Runs at low priority and skips sources carrying the tag checked. It consumes one totem from
     * bag slot 7 (category 6), cancels the death, sets health to 1, clears effects, applies three
     * effects, broadcasts entity event 35 and awards the item-used stat.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void totem(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !enabled(p) || !ApexConfig.ARSENAL_AUTO_TOTEM.get()) return;
        if (e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        NonNullList<ItemStack> bag = ApexInventory.load(p); ItemStack totem = bag.get(slot(6)); if (!totem.m_150930_(Items.f_42747_)) return;
        totem.m_41774_(1); if (totem.m_41619_()) bag.set(slot(6), ItemStack.f_41583_); ApexInventory.save(p, bag);
        e.setCanceled(true); p.m_21153_(1.0F); p.m_21219_(); p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1)); p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1)); p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
        p.m_9236_().m_7605_(p, (byte)35); p.m_36246_(Stats.f_12982_.m_12902_(Items.f_42747_)); ApexNetworkSync(p);
    }

    /**
     * Needs the config, the helper and symbiote gliding. It sets a 50-tick cooldown and a 22-tick
     * thrust window, spawns three tendrils (i = -1, 0, 1), plays a sound and pushes once right
     * away.
     */
    private static void requestElytraAirBoost(ServerPlayer p) {
        if (!enabled(p) || !ApexConfig.ARSENAL_ELYTRA.get() || !isSymbioteGliding(p)) return;
        long now = p.m_284548_().m_46467_();
        if (now < p.getPersistentData().m_128454_(BOOST_READY)) return;
        p.getPersistentData().m_128356_(BOOST_READY, now + BOOST_COOLDOWN_TICKS);
        p.getPersistentData().m_128356_(BOOST_UNTIL, now + BOOST_DURATION_TICKS);
        SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
        if (profile != null) for (int i = -1; i <= 1; i++) TendrilFxEntity.spawnElytraAirBoost(p.m_284548_(), p, profile.strain, i);
        p.m_284548_().m_5594_(null, p.m_20183_(), SymbioteSounds.SYMBIOTE_JUMP.get(), SoundSource.PLAYERS, 0.85F, 1.35F);
        applyElytraAirThrust(p);
    }

    /**
     * Requires the glide flag, the player motion checks and a marked elytra with at least 2
     * durability left (damage below max - 1).
     */
    private static boolean isSymbioteGliding(ServerPlayer p) {
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        return p.getPersistentData().m_128471_(GLIDE) && p.m_21255_() && !p.m_20096_() && !p.m_20072_()
                && !p.m_20159_() && !p.m_150110_().f_35935_ && chest.m_150930_(Items.f_42741_) && chest.m_41782_()
                && chest.m_41783_().m_128471_(ELYTRA_MARKER) && chest.m_41773_() < chest.m_41776_() - 1;
    }

    private static void tickElytraAirBoost(ServerPlayer p, long now) {
        CompoundTag data = p.getPersistentData();
        if (!data.m_128441_(BOOST_UNTIL)) return;
        if (now >= data.m_128454_(BOOST_UNTIL) || !isSymbioteGliding(p)) { data.m_128473_(BOOST_UNTIL); return; }
        applyElytraAirThrust(p);
    }

    /**
     * Adds thrust along the look direction, more when forward speed is low: missing = max(0, 1.55
     * - forward). At forward 0.55, missing is 1.0 and the push is 0.1 + 0.085 = 0.185. The result
     * is capped at length 2.05, and both motion flags are set so the change reaches the client.
     */
    private static void applyElytraAirThrust(ServerPlayer p) {
        Vec3 look = p.m_20154_().m_82541_();
        Vec3 velocity = p.m_20184_();
        double missingForwardSpeed = Math.max(0.0, 1.55 - velocity.m_82526_(look));
        Vec3 next = velocity.m_82549_(look.m_82490_(0.1 + missingForwardSpeed * 0.085));
        double speed = next.m_82553_();
        if (speed > 2.05) next = next.m_82490_(2.05 / speed);
        p.m_20256_(next);
        p.f_19812_ = true;
        p.f_19864_ = true;
    }

    /**
     * Only in the air, out of water and not already gliding, with an elytra in bag slot 6
     * (category 5) that has at least 2 durability left. The worn chest item is saved as a tag
     * before the marked elytra replaces it.
     */
    private static void requestGlide(ServerPlayer p) {
        if (!ApexConfig.ARSENAL_ELYTRA.get() || !enabled(p) || p.m_20096_() || p.m_20072_() || p.getPersistentData().m_128471_(GLIDE)) return;
        NonNullList<ItemStack> bag = ApexInventory.load(p); ItemStack elytra = bag.get(slot(5)); if (!elytra.m_150930_(Items.f_42741_) || elytra.m_41773_() >= elytra.m_41776_() - 1) return;
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST).m_41777_(); if (!chest.m_41619_()) p.getPersistentData().m_128365_(CHEST, chest.m_41739_(new CompoundTag()));
        bag.set(slot(5), ItemStack.f_41583_); ApexInventory.save(p, bag);
        ItemStack equippedElytra = elytra.m_41777_(); equippedElytra.m_41784_().m_128379_(ELYTRA_MARKER, true);
        p.m_8061_(EquipmentSlot.CHEST, equippedElytra);
        p.getPersistentData().m_128379_(GLIDE, true); p.m_36320_(); ApexNetworkSync(p);
    }
    /**
     * Whatever is in the chest slot loses the marker and is sent back to bag slot 6, or to the
     * player inventory if that slot is taken. The saved chest item (tag type 10) is re-equipped,
     * or the slot is emptied if none was saved.
     */
    public static void restoreElytra(ServerPlayer p) {
        CompoundTag data = p.getPersistentData(); if (!data.m_128471_(GLIDE)) return;
        data.m_128473_(GLIDE); data.m_128473_(BOOST_UNTIL);
        ItemStack elytra = p.m_6844_(EquipmentSlot.CHEST).m_41777_(); if (elytra.m_41782_()) elytra.m_41783_().m_128473_(ELYTRA_MARKER);
        ItemStack chest = data.m_128425_(CHEST, 10) ? ItemStack.m_41712_(data.m_128469_(CHEST)) : ItemStack.f_41583_; data.m_128473_(CHEST); p.m_8061_(EquipmentSlot.CHEST, chest);
        if (!elytra.m_41619_()) {
            NonNullList<ItemStack> bag = ApexInventory.load(p);
            if (bag.get(slot(5)).m_41619_()) {
                bag.set(slot(5), elytra); ApexInventory.save(p, bag);
            } else p.m_150109_().m_150079_(elytra);
        }
        ApexNetworkSync(p);
    }
    /**
     * Receives cancelled events but acts only when the death went through, so a totem save keeps
     * tool, elytra and vein state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && !e.isCanceled()) { retract(p); restoreElytra(p); clearVeinJob(p); }
    }
    /**
     * Returns everything on logout so that no marked copies or swapped elytra stay in the player's
     * saved data.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { retract(p); restoreElytra(p); clearVeinJob(p); } }
    /**
     * Cleans up state left from the last session, then hands back a parked item with no tool out:
     * to the main hand if empty, otherwise to the player inventory.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        retract(p);
        restoreElytra(p);
        if (activeToolSlot(p) < 0 && !ApexInventory.reservedHand(p).m_41619_()) {
            ItemStack orphan = ApexInventory.reservedHand(p);
            ApexInventory.setReservedHand(p, ItemStack.f_41583_);
            if (p.m_21205_().m_41619_()) p.m_21008_(InteractionHand.MAIN_HAND, orphan);
            else p.m_150109_().m_150079_(orphan);
            ApexNetworkSync(p);
        }
    }

    /**
     * Marked tools can never be dropped. The toss is cancelled, and a copy returns to the main
     * hand if that hand is empty, otherwise to the player inventory where it fits. It is added, not
     * placed back, because placing back drops what does not fit, which would toss it again.
     */
    @SubscribeEvent
    public static void tossed(ItemTossEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        ItemStack tossed = e.getEntity().m_32055_();
        if (tossed.m_41619_() || !tossed.m_41782_() || !tossed.m_41783_().m_128471_(MARKER)) return;
        e.setCanceled(true);
        if (p.m_21205_().m_41619_()) p.m_21008_(InteractionHand.MAIN_HAND, tossed.m_41777_());
        else p.m_150109_().m_36054_(tossed.m_41777_());
    }
}
