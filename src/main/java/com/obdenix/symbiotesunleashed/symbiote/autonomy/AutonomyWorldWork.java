/*
 * Runs one multi-step world task per host player: gathering logs or ores, crafting planks,
 * building a 3x3 platform, or using the nearest door or chest. start stores a Work record in a
 * static map keyed by the host's UUID, and tick must then be called repeatedly; it acts at most
 * once per 15 units of the given clock and returns a non-empty message only when the task ends. A
 * target that fails the reach test is handed to WalkSeizure.start and retried on later steps.
 * Every ending path removes the entry, so active turns false once a message comes back.
 */
package com.obdenix.symbiotesunleashed.symbiote.autonomy;

import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/** Server-side world interaction using actual Minecraft access checks and blocks. */
public final class AutonomyWorldWork {
    public enum Task { NONE, GATHER_WOOD, GATHER_ORE, CRAFT_PLANKS, BUILD_PLATFORM, OPEN_DOOR, OPEN_CHEST }
    /**
     * Holds one Work per host; starting a new task replaces any task in progress.
     */
    private static final Map<UUID, Work> TASKS = new HashMap<>();
    private static final class Work {
        /**
         * progress counts completed mined or placed blocks, nextAction is the earliest time of the
         * next step, target caches the block being worked, and foundation is fixed on the first
         * build step.
         */
        final Task task; final UUID symbioteId; int progress; long nextAction; BlockPos target; BlockPos foundation; String result = "searching";
        Work(Task task, UUID symbioteId) { this.task = task; this.symbioteId = symbioteId; }
    }

    private AutonomyWorldWork() {}
    public static void clear(UUID host) { TASKS.remove(host); }

    /**
     * The symbiote id is recorded so that tick can cancel the task if the bonded symbiote later
     * differs.
     */
    public static void start(ServerPlayer host, SymbioteProfile profile, Task task) {
        if (host == null || profile == null || profile.symbioteId == null) return;
        TASKS.put(host.m_20148_(), new Work(task, profile.symbioteId));
    }

    public static boolean active(UUID host) { return TASKS.containsKey(host); }
    /**
     * Formats the task, its progress and the last result, e.g. "GATHER_WOOD 2 (mined 2/3)".
     */
    public static String status(UUID host) { Work work = TASKS.get(host); return work == null ? "none" : work.task + " " + work.progress + " (" + work.result + ")"; }

    public static String tick(ServerPlayer host, ServerLevel level, SymbioteProfile profile, long now) {
        Work work = TASKS.get(host.m_20148_()); if (work == null) return "";
        // Checked before the cooldown, so a changed or missing profile cancels the work on the
        // very next call.
        if (profile == null || !work.symbioteId.equals(profile.symbioteId)) { clear(host.m_20148_()); return "Work cancelled: the bonded symbiote changed."; }
        // The cooldown is set before the step runs, so a step that only starts walking also waits
        // 15 before it retries.
        if (now < work.nextAction) return ""; work.nextAction = now + 15L;
        return switch (work.task) {
            case GATHER_WOOD, GATHER_ORE -> gather(host, level, profile, work);
            case CRAFT_PLANKS -> craftPlanks(host, level, work);
            case BUILD_PLATFORM -> buildPlatform(host, level, profile, work);
            case OPEN_DOOR, OPEN_CHEST -> interact(host, level, profile, work);
            default -> finish(host, "No task selected.");
        };
    }

    private static String finish(ServerPlayer host, String message) { clear(host.m_20148_()); return message; }
    /**
     * Callers act only when every level and host check passes and the value from m_20238_ is at
     * most 24.0, and otherwise start walking.
     */
    private static boolean reachable(ServerPlayer host, ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && host.m_142265_(level, pos)
                && host.m_20238_(Vec3.m_82512_(pos)) <= 24.0;
    }

    private static boolean resource(BlockState state, Task task) {
        return !state.m_155947_() && (task == Task.GATHER_WOOD
                ? state.m_204336_(BlockTags.f_13106_)
                : state.m_204336_(Tags.Blocks.ORES));
    }

    /**
     * Scans 17x9x17 positions around the host and keeps the one with the smallest m_123331_ value.
     * Because the comparison is strict, the first position scanned wins a tie. Returns null when
     * nothing qualifies.
     */
    private static BlockPos findResource(ServerPlayer host, ServerLevel level, Task task) {
        BlockPos best = null; double bestDistance = Double.POSITIVE_INFINITY; BlockPos origin = host.m_20183_();
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) for (int dy = -4; dy <= 4; dy++) {
            BlockPos candidate = origin.m_7918_(dx, dy, dz); if (!level.m_46805_(candidate)) continue; BlockState state = level.m_8055_(candidate); if (!resource(state, task) || !host.m_142265_(level, candidate)) continue;
            float hardness = state.m_60800_(level, candidate); if (hardness < 0 || hardness > 45) continue;
            // Wood also needs a nearLeaves match in the 5x4x5 region starting at its own level.
            if (task == Task.GATHER_WOOD && !nearLeaves(level, candidate)) continue;
            double d = candidate.m_123331_(origin); if (d < bestDistance) { bestDistance = d; best = candidate; }
        }
        return best;
    }

    private static boolean nearLeaves(ServerLevel level, BlockPos log) {
        for (int x = -2; x <= 2; x++) for (int y = 0; y <= 3; y++) for (int z = -2; z <= 2; z++) {
            BlockPos p = log.m_7918_(x, y, z); if (level.m_46805_(p) && level.m_8055_(p).m_204336_(BlockTags.f_13035_)) return true;
        }
        return false;
    }

    private static String gather(ServerPlayer host, ServerLevel level, SymbioteProfile profile, Work work) {
        if (work.progress >= 3) return finish(host, "Gathered " + work.progress + " resource blocks using your tools.");
        // Rescans when the cached target is unset, unloaded or no longer a resource, for example
        // after another player broke it.
        if (work.target == null || !level.m_46805_(work.target) || !resource(level.m_8055_(work.target), work.task)) work.target = findResource(host, level, work.task);
        if (work.target == null) return finish(host, "No accessible natural " + (work.task == Task.GATHER_WOOD ? "wood" : "ore") + " found in loaded nearby terrain.");
        if (!reachable(host, level, work.target)) { WalkSeizure.start(host, level, profile, work.target, true); work.result = "approaching resource"; return ""; }
        // Re-reads the block after the reach check; if it stopped qualifying, the target is
        // dropped and the next step searches again.
        BlockState state = level.m_8055_(work.target); if (!resource(state, work.task)) { work.target = null; return ""; }
        // A true result counts one block and clears the target so the next step searches afresh. A
        // false result ends the whole task instead of retrying.
        if (host.f_8941_.m_9280_(work.target)) {
            work.progress++;
            work.result = "mined " + work.progress + "/3";
            work.target = null;
            return "";
        }
        return finish(host, "Mining was denied by the world or an active protection rule.");
    }

    /**
     * Scans a 13x5x13 box and returns the closest matching door or chest that passes m_142265_, or
     * null.
     */
    private static BlockPos nearestInteractable(ServerPlayer host, ServerLevel level, Task task) {
        BlockPos best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (int x=-6;x<=6;x++) for (int y=-2;y<=2;y++) for (int z=-6;z<=6;z++) {
            BlockPos p = host.m_20183_().m_7918_(x,y,z); if(!level.m_46805_(p) || !host.m_142265_(level,p)) continue; BlockState s = level.m_8055_(p);
            boolean match = task == Task.OPEN_DOOR ? s.m_60734_() instanceof DoorBlock : s.m_60734_() instanceof ChestBlock;
            double d = p.m_123331_(host.m_20183_()); if(match && d < bestDistance) { bestDistance=d; best=p; }
        }
        return best;
    }

    private static String interact(ServerPlayer host, ServerLevel level, SymbioteProfile profile, Work work) {
        if (work.target == null) work.target = nearestInteractable(host, level, work.task);
        if (work.target == null) return finish(host, "No accessible door or chest found nearby.");
        if (!reachable(host, level, work.target)) { WalkSeizure.start(host, level, profile, work.target, true); work.result = "approaching block"; return ""; }
        // Uses the main-hand stack on the top face at the block centre. The task ends after this
        // single attempt whatever happened, so the message does not confirm that anything opened.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(work.target), Direction.UP, work.target, false);
        host.f_8941_.m_7179_(host, level, host.m_21205_(), InteractionHand.MAIN_HAND, hit);
        return finish(host, "Interacted with the nearby " + (work.task == Task.OPEN_DOOR ? "door" : "chest") + ".");
    }

    private static String craftPlanks(ServerPlayer host, ServerLevel level, Work work) {
        // A negative result is taken as no free slot, and the task ends before any log is touched.
        if (host.m_150109_().m_36062_() < 0) return finish(host, "Need one empty inventory slot before crafting.");
        for (int i=0;i<host.m_150109_().m_6643_();i++) {
            ItemStack stack = host.m_150109_().m_8020_(i); if(stack.m_41619_() || !stack.m_204117_(ItemTags.f_13182_)) continue;
            // Menu-less 2x2 grid, used only to look up and assemble the recipe
            TransientCraftingContainer grid = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
                @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
                @Override public boolean m_6875_(Player player) { return true; }
            }, 2, 2);
            // Only a one-item copy goes into slot 0, so the output is what a single log yields.
            grid.m_6836_(0, stack.m_255036_(1));
            CraftingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level).orElse(null);
            // Logs with no recipe, or whose output is not in the planks tag, are skipped and the
            // next slot is tried.
            if (recipe == null) continue; ItemStack output = recipe.m_5874_(grid, level.m_9598_()); if (output.m_41619_() || !output.m_204117_(ItemTags.f_13168_)) continue;
            // The real stack loses one log only after the output has passed both checks.
            stack.m_41774_(1); host.m_150109_().m_36054_(output); host.f_36095_.m_38946_();
            return finish(host, "Crafted " + output.m_41613_() + " planks using an actual crafting recipe.");
        }
        return finish(host, "No log-to-planks 2x2 recipe or usable logs found in the inventory.");
    }

    private static String buildPlatform(ServerPlayer host, ServerLevel level, SymbioteProfile profile, Work work) {
        // Set only once, three blocks from the host along m_6350_ and then m_7495_, and kept even
        // if the host moves.
        if (work.foundation == null) { work.foundation = host.m_20183_().m_5484_(host.m_6350_(), 3).m_7495_(); work.progress = 0; }
        if (work.progress >= 9) return finish(host, "Finished a 3x3 platform using your actual blocks.");
        // Walks the grid row by row: progress 0 is (-1,-1), 4 is the centre (0,0) and 8 is
        // (+1,+1).
        BlockPos p = work.foundation.m_7918_(work.progress % 3 - 1, 0, work.progress / 3 - 1); BlockPos above = p.m_7494_();
        // Any occupied or denied cell stops the whole platform rather than being skipped.
        if (!level.m_46805_(p) || !level.m_6857_().m_61937_(p) || !host.m_142265_(level, p) || !host.m_142265_(level, above) || !level.m_8055_(above).m_247087_()) return finish(host, "Platform stopped: an occupied or protected space was encountered.");
        if (!reachable(host, level, p)) { WalkSeizure.start(host, level, profile, p, true); work.result = "approaching building site"; return ""; }
        int slot = host.m_150109_().f_35977_; ItemStack selected = host.m_21205_();
        // The task never changes the selected slot itself, so the held stack must already be a
        // BlockItem.
        if (!(selected.m_41720_() instanceof BlockItem)) return finish(host, "Select a placeable block in your hotbar before building.");
        BlockState beforeAbove = level.m_8055_(above); BlockState beforeCell = level.m_8055_(p);
        host.f_8941_.m_7179_(host, level, selected, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(p).m_82520_(0,.5,0), Direction.UP, p, false));
        // Success is judged by re-reading the states at p and above after the use; only a change
        // in one of them moves progress to the next cell.
        if (level.m_8055_(above) != beforeAbove || level.m_8055_(p) != beforeCell) { work.progress++; work.result = "placed " + work.progress + "/9"; return ""; }
        return finish(host, "Block placement failed or was blocked by protection rules.");
    }
}
