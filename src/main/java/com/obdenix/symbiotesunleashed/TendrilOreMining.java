/*
 * Lets a bonded player strip a connected ore vein one block at a time, using the pickaxe kept in
 * the symbiote inventory and showing tendril arms on each block. tryGrabOre works as a toggle: a
 * second call cancels the running job, otherwise it validates the aimed block, collects the vein
 * by breadth-first search and stores a MiningJob in JOBS under the player's UUID. onPlayerTick
 * advances each job when its nextBreakTick is reached, retargeting the arms on one tick and
 * breaking on a later one. While mineOne breaks a block, the thread-local CAPTURE lets
 * collectDrops pull nearby spawned items into the symbiote inventory. stop and release end a job
 * and discard its arm entities.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;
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
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Only static state and event handlers; the private constructor keeps it from being instantiated.
 */
public final class TendrilOreMining {
    /**
     * MAX_SEARCHED counts every position added to seen, including non-ore ones, so a vein
     * surrounded by stone can end before reaching MAX_ORE_BLOCKS.
     */
    private static final int MAX_ORE_BLOCKS = 36;
    /**
     * gripPoint defines three placements, and every index of 2 or more falls into its default
     * branch.
     */
    private static final int MAX_VISUAL_ARMS = 3;
    private static final int MAX_SEARCHED = 170;
    private static final int MIN_STEP_TICKS = 1;
    /**
     * Parallel arrays read by the same index give the six face neighbours: i=0 is +x, i=3 is -y,
     * i=5 is -z.
     */
    private static final int[] DX = { 1, -1, 0, 0, 0, 0 };
    private static final int[] DY = { 0, 0, 1, -1, 0, 0 };
    private static final int[] DZ = { 0, 0, 0, 0, 1, -1 };
    private static final Map<UUID, MiningJob> JOBS = new HashMap<>();
    /**
     * Set only around the break call in mineOne and removed in its finally block, so collectDrops
     * reacts only to entities that join during that call on the same thread.
     */
    private static final ThreadLocal<DropCapture> CAPTURE = new ThreadLocal<>();
    private record DropCapture(ServerLevel level, ServerPlayer player, BlockPos block) {}
    private TendrilOreMining() {}

    /**
     * One past the slot returned by firstToolSlot; tryGrabOre, onPlayerTick, prepareNext and
     * mineOne all read the pickaxe from here.
     */
    private static int pickSlot() { return ApexInventory.firstToolSlot(ApexInventory.size()) + 1; }

    /**
     * The profile must exist, be bonded and not be fullHiding, and both player checks must pass;
     * tryGrabOre refuses and onPlayerTick stops the job when any of these fails.
     */
    private static boolean bonded(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && !p.fullHiding && player.m_6084_() && !player.m_5833_();
    }

    /**
     * Returns true whenever the request was handled, including a cancel, a message or an empty
     * vein; false means nothing here applied, for example when a hostile target is closer than the
     * ore.
     */
    public static boolean tryGrabOre(ServerPlayer player) {
        if (player == null || !bonded(player)) return false;
        UUID id = player.m_20148_();
        // Removing the old job first makes a repeat call cancel it and return without starting a
        // new one.
        MiningJob old = JOBS.remove(id);
        if (old != null) {
            release(old, old.originLevel);
            return true;
        }
        // The same 10-block reach reappears as the squared limit 100 in findVein and onPlayerTick.
        double range = 10.0;
        HitResult hit = player.m_19907_(range, 0.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockPos pos = blockHit.m_82425_();
        ServerLevel level = player.m_284548_();
        if (!level.m_46805_(pos) || !isOre(level.m_8055_(pos))) return false;
        if (level.m_8055_(pos).m_60800_(level, pos) < 0.0F) return false;
        // Rejects hits whose squared distance from the eye exceeds 100.1, a small tolerance above
        // 10 blocks.
        if (player.m_146892_().m_82557_(blockHit.m_82450_()) > range * range + 0.1) return false;
        // A target found by TendrilYank takes priority when it is no farther than the ore plus
        // 0.3: a mob 4 blocks away with ore at 6 gives 4 < 6.3, so this returns false.
        LivingEntity hostile = TendrilYank.findTarget(player, level, range);
        if (hostile != null && hostile.m_20191_().m_82399_().m_82554_(player.m_146892_()) < blockHit.m_82450_().m_82554_(player.m_146892_()) + 0.3)
            return false;
        if (!level.m_7966_(player, pos)) return false;
        if (LivingArsenal.activeToolSlot(player) >= 0) LivingArsenal.retract(player);
        // An item left in the reserved hand after retracting blocks mining, though the request
        // still counts as handled.
        if (!ApexInventory.reservedHand(player).m_41619_()) return true;
        NonNullList<ItemStack> inv = ApexInventory.load(player);
        ItemStack tool = inv.get(pickSlot());
        if (tool.m_41619_() || !ApexInventory.isAllowedInSlot(pickSlot(), inv.size(), tool)) {
            ModNetwork.sendGuiMessageRaw(player, "Place a pickaxe in Symbiote Inventory slot 2 to mine ores.");
            return true;
        }
        ArrayDeque<BlockPos> vein = findVein(level, player, pos);
        if (vein.isEmpty()) return true;
        MiningJob job = new MiningJob(level, vein, oreFamily(level.m_8055_(pos)));
        JOBS.put(id, job);
        showGrip(job, player, pos);
        // The origin is marked as already gripped, so the first due tick breaks it without another
        // grip step.
        job.preparedPos = pos;
        job.nextBreakTick = level.m_46467_() + breakDelay(player, level.m_8055_(pos), pos, tool);
        return true;
    }

    private static boolean isOre(BlockState state) { return state.m_204336_(Tags.Blocks.ORES); }

    /**
     * Strips a deepslate_ prefix so both variants of an ore share one family:
     * minecraft:deepslate_iron_ore becomes minecraft:iron_ore.
     */
    private static String oreFamily(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String path = id.m_135815_();
        if (path.startsWith("deepslate_")) path = path.substring("deepslate_".length());
        return id.m_135827_() + ":" + path;
    }

    /**
     * Breadth-first search from origin, returning matching ores nearest-first by steps; the origin
     * gets the same checks, so an unsuitable origin yields an empty deque.
     */
    private static ArrayDeque<BlockPos> findVein(ServerLevel level, ServerPlayer player, BlockPos origin) {
        ArrayDeque<BlockPos> ores = new ArrayDeque<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        String family = oreFamily(level.m_8055_(origin));
        open.add(origin.m_7949_());
        seen.add(origin.m_7949_());
        Vec3 eye = player.m_146892_();
        while (!open.isEmpty() && ores.size() < MAX_ORE_BLOCKS && seen.size() < MAX_SEARCHED) {
            BlockPos pos = open.removeFirst();
            // Rejected positions are dequeued but never expanded, so the search spreads only
            // through matching ore.
            if (!level.m_46805_(pos)) continue;
            // Also keeps every collected block within the 10-block reach that onPlayerTick
            // enforces later.
            if (eye.m_82557_(Vec3.m_82512_(pos)) > 10.0 * 10.0) continue;
            BlockState state = level.m_8055_(pos);
            if (!isOre(state) || !oreFamily(state).equals(family)) continue;
            if (state.m_60800_(level, pos) < 0.0F) continue;
            ores.addLast(pos.m_7949_());
            for (int i = 0; i < 6 && seen.size() < MAX_SEARCHED; i++) {
                BlockPos n = pos.m_7918_(DX[i], DY[i], DZ[i]);
                // Neighbours are confined to a cube of ±9 around the origin on each axis; origin
                // x=100 admits x from 91 to 109.
                if (Math.abs(n.m_123341_() - origin.m_123341_()) > 9 || Math.abs(n.m_123342_() - origin.m_123342_()) > 9
                        || Math.abs(n.m_123343_() - origin.m_123343_()) > 9)
                    continue;
                // seen.add returning false skips positions already queued, so each position is
                // examined once.
                if (!seen.add(n.m_7949_()) || !level.m_46805_(n)) continue;
                open.addLast(n.m_7949_());
            }
        }
        return ores;
    }

    /**
     * Puts a copy of the tool into the selected hotbar slot so the speed is computed with it, then
     * restores the previous item in finally even if that call throws.
     */
    private static int breakDelay(ServerPlayer player, BlockState state, BlockPos pos, ItemStack tool) {
        if (tool.m_41619_()) return 20;
        int slot = player.m_150109_().f_35977_;
        ItemStack old = player.m_150109_().m_8020_(slot);
        float speed;
        try {
            player.m_150109_().m_6836_(slot, tool.m_41777_());
            speed = state.m_60625_(player, player.m_284548_(), pos);
        } finally {
            player.m_150109_().m_6836_(slot, old);
        }
        // A non-positive or non-finite speed yields 536,870,911 ticks, which leaves the job
        // waiting until something else stops it.
        if (speed <= 0.0F || !Float.isFinite(speed)) return 536_870_911;
        // Ticks are ceil(1/speed): speed 0.05 gives 20 ticks, and any speed of 1 or more is raised
        // to MIN_STEP_TICKS.
        return Math.max(MIN_STEP_TICKS, (int) Math.min(Integer.MAX_VALUE / 4D, Math.ceil(1.0 / speed)));
    }

    /**
     * Builds a horizontal frame from the look vector, with +z as the fallback when looking nearly
     * straight up or down, and spawns one arm per grip point; the stored ids are resolved later in
     * changeGrip and release.
     */
    private static void showGrip(MiningJob job, ServerPlayer player, BlockPos ore) {
        ServerLevel level = player.m_284548_();
        Vec3 center = Vec3.m_82512_(ore);
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-4) horizontal = new Vec3(0.0, 0.0, 1.0); else horizontal = horizontal.m_82541_();
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
        for (int i = 0; i < MAX_VISUAL_ARMS; i++) {
            Vec3 grip = gripPoint(center, right, i);
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, grip, TendrilFxEntity.FOREVER,
                    SymbioteTracker.get(level).peek(player.m_20148_()).strain, 1, 4, 0.87F, ItemStack.f_41583_);
            // Arms for which m_213877_ is true are not recorded, so job.arms may hold fewer than
            // three ids.
            if (arm.m_213877_()) continue;
            arm.setHoverBaseAngle(i - 1.0F);
            // Phase offsets of i*2.094 space the three arms about a third of a turn apart.
            arm.setArc(0.35F + i * 0.08F, i * 2.094F);
            job.arms.add(arm.m_19879_());
        }
    }

    /**
     * Index 0 sits 0.46 to the left of the block centre and slightly raised, 1 sits 0.46 above it,
     * and the rest 0.46 to the right and slightly lowered.
     */
    private static Vec3 gripPoint(Vec3 center, Vec3 right, int index) {
        return switch (index) {
            case 0 -> center.m_82549_(right.m_82490_(-0.46)).m_82520_(0.0, 0.05, 0.0);
            case 1 -> center.m_82520_(0.0, 0.46, 0.0);
            default -> center.m_82549_(right.m_82490_(0.46)).m_82520_(0.0, -0.06, 0.0);
        };
    }

    /**
     * Rebuilds the same frame as showGrip and moves the existing arms onto the new block, blending
     * from their current targets over 4 ticks; ids that no longer resolve to an arm are skipped.
     */
    private static void changeGrip(MiningJob job, ServerPlayer player, BlockPos ore) {
        Vec3 center = Vec3.m_82512_(ore);
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-4) horizontal = new Vec3(0.0, 0.0, 1.0); else horizontal = horizontal.m_82541_();
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
        for (int i = 0; i < job.arms.size(); i++) {
            Entity entity = player.m_284548_().m_6815_(job.arms.get(i));
            if (!(entity instanceof TendrilFxEntity arm)) continue;
            arm.setTransitionFrom(arm.getTargetPos(), Math.max(1, arm.f_19797_));
            arm.setTargetPos(gripPoint(center, right, i));
            arm.setReachTicksOverride(4);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        MiningJob job = JOBS.get(player.m_20148_());
        if (job == null) return;
        ServerLevel level = player.m_284548_();
        // The job is bound to the dimension it began in, compared by its string key every tick.
        if (!bonded(player) || !level.m_46472_().m_135782_().toString().equals(job.dimension)) { stop(player, job); return; }
        ItemStack tool = ApexInventory.load(player).get(pickSlot());
        if (tool.m_41619_() || !ApexInventory.isAllowedInSlot(pickSlot(), ApexInventory.size(), tool)) { stop(player, job); return; }
        long now = level.m_46467_();
        // Nothing happens until the scheduled tick, so breakDelay alone sets the pace.
        if (now < job.nextBreakTick) return;
        BlockPos pos = job.vein.peekFirst();
        if (pos == null) { stop(player, job); return; }
        if (!level.m_46805_(pos) || player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 10.0 * 10.0) { stop(player, job); return; }
        // A block that is no longer matching ore, for example one mined by someone else, is
        // dropped from the queue without ending the job.
        if (!isOre(level.m_8055_(pos)) || !oreFamily(level.m_8055_(pos)).equals(job.family)) {
            job.vein.removeFirst();
            prepareNext(player, job, now);
            return;
        }
        if (job.preparedPos == null || !job.preparedPos.equals(pos)) {
            job.preparedPos = pos;
            changeGrip(job, player, pos);
            job.nextBreakTick = now + breakDelay(player, level.m_8055_(pos), pos, tool);
            return;
        }
        // A failed break, such as one denied by m_7966_ or blocked by a held item, ends the whole
        // job.
        if (!mineOne(player, pos)) { stop(player, job); return; }
        job.vein.removeFirst();
        job.preparedPos = null;
        prepareNext(player, job, now);
    }

    /**
     * Marks the next queued block as prepared, moves the arms onto it and schedules its break; an
     * empty queue or a position failing m_46805_ ends the job.
     */
    private static void prepareNext(ServerPlayer player, MiningJob job, long now) {
        if (job.vein.isEmpty()) { stop(player, job); return; }
        BlockPos next = job.vein.peekFirst();
        if (next == null || !player.m_284548_().m_46805_(next)) { stop(player, job); return; }
        job.preparedPos = next;
        changeGrip(job, player, next);
        job.nextBreakTick = now + breakDelay(player, player.m_284548_().m_8055_(next), next, ApexInventory.load(player).get(pickSlot()));
    }

    /**
     * Moves the pickaxe from the symbiote slot into the selected hotbar slot for the break, then
     * returns whatever remains of it and restores the previous hand item.
     */
    private static boolean mineOne(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        // Permission is rechecked for every block because the world may change while the job runs.
        if (!level.m_46805_(pos) || !level.m_7966_(player, pos)) return false;
        if (ApexInventory.reservedHand(player).m_41619_() && LivingArsenal.activeToolSlot(player) >= 0)
            LivingArsenal.retract(player);
        if (!ApexInventory.reservedHand(player).m_41619_()) return false;
        NonNullList<ItemStack> inv = ApexInventory.load(player);
        int slot = pickSlot();
        ItemStack stored = inv.get(slot);
        if (stored.m_41619_()) return false;
        ItemStack tool = stored.m_41777_();
        int hotbar = player.m_150109_().f_35977_;
        ItemStack oldHand = player.m_150109_().m_8020_(hotbar).m_41777_();
        // The slot is cleared and saved before the tool goes into the hand, so the pickaxe is held
        // in only one place during the break.
        inv.set(slot, ItemStack.f_41583_);
        ApexInventory.save(player, inv);
        player.m_150109_().m_6836_(hotbar, tool);
        boolean broken = false;
        try {
            CAPTURE.set(new DropCapture(level, player, pos));
            broken = player.f_8941_.m_9280_(pos);
        } finally {
            CAPTURE.remove();
            ItemStack worked = player.m_150109_().m_8020_(hotbar).m_41777_();
            NonNullList<ItemStack> restored = ApexInventory.load(player);
            // If the slot is still empty, the worked tool goes back there, and an empty worked
            // stack leaves it empty; if something filled the slot during the break, such as a
            // captured drop, the tool is inserted elsewhere and any remainder goes to the player's
            // inventory.
            if (restored.get(slot).m_41619_()) restored.set(slot, worked);
            else if (!worked.m_41619_()) {
                ItemStack rest = ApexInventory.insert(player, worked);
                if (!rest.m_41619_()) player.m_150109_().m_150079_(rest);
                restored = ApexInventory.load(player);
            }
            ApexInventory.save(player, restored);
            // Because this runs in finally, the original hand item is restored and the inventory
            // synced even if the break throws.
            player.m_150109_().m_6836_(hotbar, oldHand);
            player.f_36095_.m_38946_();
            ApexNetwork.syncInventory(player);
        }
        return broken;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void collectDrops(EntityJoinLevelEvent event) {
        DropCapture cap = CAPTURE.get();
        if (cap == null || event.getLevel() != cap.level || !(event.getEntity() instanceof ItemEntity item)) return;
        if (item.m_20182_().m_82557_(Vec3.m_82512_(cap.block)) > 3.25) return;
        ItemStack original = item.m_32055_().m_41777_();
        ItemStack rest = ApexInventory.insert(cap.player, original);
        // With a drop of 3 and 1 left over by insert, moved is 2, so particles show and the entity
        // shrinks to 1.
        int moved = original.m_41613_() - rest.m_41613_();
        if (moved > 0) {
            Vec3 start = item.m_20182_();
            Vec3 end = cap.player.m_20182_().m_82520_(0.0, 0.9, 0.0);
            ItemParticleOption fx = new ItemParticleOption(ParticleTypes.f_123752_, original);
            for (int i = 0; i < 5; i++) {
                // Five particles at fractions 1/6 to 5/6 of the path from the item to 0.9 above
                // the player's position.
                Vec3 p = start.m_165921_(end, (i + 1.0) / 6.0);
                cap.level.m_8767_(fx, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
            }
        }
        // Cancelling the join removes the drop entirely once everything fits.
        if (rest.m_41619_()) event.setCanceled(true);
        else item.m_32045_(rest);
    }

    @SubscribeEvent
    public static void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // stop ignores a null job, so players without a job pass through.
        if (event.getEntity() instanceof ServerPlayer player) stop(player, JOBS.get(player.m_20148_()));
    }

    /**
     * Removes the map entry before releasing, so later ticks find no job.
     */
    private static void stop(ServerPlayer player, MiningJob job) {
        if (job == null) return;
        JOBS.remove(player.m_20148_());
        // Arms are looked up in originLevel because they were spawned there, even if the player
        // has since changed dimension.
        release(job, job.originLevel);
    }

    private static void release(MiningJob job, ServerLevel level) {
        for (int id : job.arms) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof TendrilFxEntity arm) arm.m_146870_();
        }
        job.arms.clear();
    }

    /**
     * Mutable per-player state: vein is consumed from the front, preparedPos marks the block the
     * arms already grip, and nextBreakTick uses the tick counter read through m_46467_.
     */
    private static final class MiningJob {
        final String dimension;
        final ServerLevel originLevel;
        final ArrayDeque<BlockPos> vein;
        final String family;
        final List<Integer> arms = new ArrayList<>(MAX_VISUAL_ARMS);
        BlockPos preparedPos;
        long nextBreakTick;
        MiningJob(ServerLevel originLevel, ArrayDeque<BlockPos> vein, String family) {
            this.originLevel = originLevel;
            this.dimension = originLevel.m_46472_().m_135782_().toString();
            this.vein = vein;
            this.family = family;
        }
    }
}
