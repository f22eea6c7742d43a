/*
 * Records the original states of blocks an impact overwrites and saves the positions that remain
 * changed as a scar. Each scar is tied to the core block three below its landing point. Once that
 * core is broken, the overworld tick handler reverts the saved positions in readyTick order.
 * Player edits inside a scar drop the positions they touch. The scheduling queue is not saved and
 * is rebuilt lazily after loading.
 */
package com.obdenix.symbiotesunleashed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Records every impact edit and, once the Meteor Core is removed, restores it gradually from the outer edge inward. */
public final class AnomaliesMeteorRecovery {
    /**
     * Key for the scar list in each level's data storage; scars saved under a different key are
     * not loaded.
     */
    private static final String DATA_ID = "su_meteor_scar_recovery_v1";
    /**
     * A block waits at most RECOVERY_TICKS after start (40 minutes at 20 ticks per second), and
     * restoration runs only on game times divisible by TICK_SPACING.
     */
    private static final long RECOVERY_TICKS = 48000L; private static final int TICK_SPACING = 5;
    /**
     * Each run makes at most 12 attempts per scar, and retries count toward that limit; an entry
     * in an unloaded chunk is pushed 200 ticks later instead of being dropped.
     */
    private static final int MAX_CHANGES_PER_SITE_PER_TICK = 12; private static final int UNLOADED_RETRY_TICKS = 200;
    private AnomaliesMeteorRecovery() {}
    /**
     * Covers one impact and keeps the first state seen at each packed position, so several writes
     * to one block still restore what stood there before the impact.
     */
    public static final class ImpactRecorder { private final ServerLevel level; private final Map<Long, BlockState> original = new LinkedHashMap<>(); private final BlockPos landing; private ImpactRecorder(ServerLevel level, BlockPos landing) { this.level=level; this.landing=landing.m_7949_(); }
        /**
         * Skips unloaded positions, unchanged blocks, blocks with a block entity and unbreakable
         * blocks (negative destroy speed); none of these is recorded or overwritten.
         */
        public void replace(BlockPos pos, BlockState replacement) { if (!level.m_46805_(pos)) return; BlockState existing=level.m_8055_(pos); if (existing.equals(replacement) || existing.m_155947_() || existing.m_60800_(level,pos)<0.0F) return;
            // putIfAbsent keeps the pre-impact state when a later write hits the same position.
            original.putIfAbsent(pos.m_121878_(), existing); level.m_7731_(pos, replacement, 3); }
        /**
         * Has the BiConsumer shape that AnomaliesMeteorShape.place accepts, so shape writes pass
         * through the recording checks.
         */
        public BiConsumer<BlockPos, BlockState> writer() { return this::replace; }
        /**
         * A position whose current state matches its original again produces no Change; readyTick
         * stays 0 until coreRemoved schedules it.
         */
        public void finish() { Map<Long,Change> changes=new HashMap<>(); for (Map.Entry<Long,BlockState> e:original.entrySet()) { BlockPos pos=BlockPos.m_122022_(e.getKey()); BlockState scorched=level.m_8055_(pos);
                if (!scorched.equals(e.getValue())) changes.put(e.getKey(), new Change(pos.m_121878_(), NbtUtils.m_129202_(e.getValue()), NbtUtils.m_129202_(scorched), 0L)); }
            // If the anomalies core is not three below the landing, or nothing differs, no scar is
            // saved and nothing here will revert these edits.
            BlockPos core=landing.m_6625_(3); if (!level.m_8055_(core).m_60713_(AnomaliesMeteorContent.ANOMALIES_CORE.get()) || changes.isEmpty()) return;
            SavedSites saved=sites(level); saved.add(new Scar(UUID.randomUUID(), landing.m_7949_(), core.m_7949_(), false, changes)); saved.m_77762_(); }
    }
    public static ImpactRecorder beginImpact(ServerLevel level, BlockPos landing) { return new ImpactRecorder(level, landing); }
    /**
     * Starts every unstarted scar whose core is at corePos, using the current game time as the
     * base of its schedule.
     */
    public static void coreRemoved(ServerLevel level, BlockPos corePos) { SavedSites saved=sites(level); long now=level.m_46467_();
        // The core's entry expected the core block, but after the break that spot is air; the
        // expectation is rewritten to air so the tick check can match and restore the original
        // block there.
        for (Scar scar:saved.scars) if (!scar.started && scar.core.equals(corePos)) { scar.started=true; Change core=scar.changes.get(corePos.m_121878_()); if (core!=null) core.scorched=NbtUtils.m_129202_(Blocks.f_50016_.m_49966_()); scar.rebuildQueue(now); saved.m_77762_(); } }
    /**
     * A player break or placement drops that position from every scar listing it and keeps the
     * other times unchanged. A core-block break at a scar's own core is exempt, so that entry
     * remains for coreRemoved.
     */
    private static void playerModified(ServerLevel level, BlockPos pos, boolean isOriginalCoreBreak) { SavedSites saved=sites(level);
        for (Scar scar:saved.scars) if ((!isOriginalCoreBreak || !scar.core.equals(pos)) && scar.changes.remove(pos.m_121878_())!=null) { scar.rebuildQueuePreservingTimes(); saved.m_77762_(); } }
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void onPlayerBreak(BlockEvent.BreakEvent event) {
        // The flag is true whenever the broken state is the anomalies core block, regardless of
        // its position.
        if (event.getLevel() instanceof ServerLevel level) playerModified(level, event.getPos(), event.getState().m_60713_(AnomaliesMeteorContent.ANOMALIES_CORE.get())); }
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void onPlayerPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-player entities leave scars intact.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Player) playerModified(level, event.getPos(), false); }
    @SubscribeEvent public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs only in the END phase, in the overworld, on every fifth game tick, for example at
        // 1005 but not at 1006.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !Level.f_46428_.equals(level.m_46472_()) || level.m_46467_() % TICK_SPACING != 0) return;
        SavedSites saved=sites(level); long now=level.m_46467_(); boolean modified=false;
        // A null queue means the scar was loaded from disk; rebuilding it keeps the saved
        // readyTick values.
        for (Iterator<Scar> it=saved.scars.iterator(); it.hasNext();) { Scar scar=it.next(); if (!scar.started) continue; if (scar.queue==null) scar.rebuildQueuePreservingTimes();
            // Polls entries in ascending readyTick order and stops after 12 attempts, on an empty
            // queue, or at the first entry that is not yet due.
            for (int attempts=0; attempts++<MAX_CHANGES_PER_SITE_PER_TICK && !scar.queue.isEmpty() && scar.queue.peek().readyTick<=now;) {
                // An unloaded target stays in changes, so it is saved and retried later.
                Change change=scar.queue.poll(); BlockPos pos=BlockPos.m_122022_(change.pos); if (!level.m_46805_(pos)) { change.readyTick=now+UNLOADED_RETRY_TICKS; scar.queue.add(change); modified=true; continue; }
                BlockState expected=NbtUtils.m_247651_(level.m_9598_().m_255025_(Registries.f_256747_), change.scorched); BlockState before=NbtUtils.m_247651_(level.m_9598_().m_255025_(Registries.f_256747_), change.original); BlockState current=level.m_8055_(pos);
                // Reverts only if the block still matches what the impact left and neither state
                // has a block entity; otherwise the world is left untouched. Particles appear only
                // where the packed position has its low three bits clear.
                if (current.equals(expected) && !current.m_155947_() && !before.m_155947_() && level.m_7731_(pos, before, 3) && (change.pos & 7L)==0L) level.m_8767_(ParticleTypes.f_123783_, pos.m_123341_()+.5, pos.m_123342_()+.65, pos.m_123343_()+.5, 2, .25, .2, .25, .002);
                // Once polled in a loaded chunk, an entry is finished whether it was reverted or
                // skipped.
                scar.changes.remove(change.pos); modified=true; }
            // A scar with no entries left is deleted.
            if (scar.changes.isEmpty()) { it.remove(); modified=true; } }
        if (modified) saved.m_77762_();
    }
    /**
     * Uses this level's own data storage, so each dimension keeps its own scars.
     */
    private static SavedSites sites(ServerLevel level) { return level.m_8895_().m_164861_(SavedSites::load, SavedSites::new, DATA_ID); }

    private static final class Change { private final long pos; private final CompoundTag original; private CompoundTag scorched; private long readyTick;
        private Change(long pos, CompoundTag original, CompoundTag scorched, long readyTick){this.pos=pos;this.original=original;this.scorched=scorched;this.readyTick=readyTick;}}
    /**
     * queue holds the same Change objects as changes, ordered by readyTick; it is not written to
     * disk.
     */
    private static final class Scar { private final UUID id; private final BlockPos landing, core; private boolean started; private final Map<Long,Change> changes; private transient PriorityQueue<Change> queue;
        private Scar(UUID id, BlockPos landing, BlockPos core, boolean started, Map<Long,Change> changes){this.id=id;this.landing=landing;this.core=core;this.started=started;this.changes=changes;}
        private void rebuildQueue(long now) { for (Change c:changes.values()) { BlockPos pos=BlockPos.m_122022_(c.pos); int dx=pos.m_123341_()-landing.m_123341_(), dz=pos.m_123343_()-landing.m_123343_(); double distance=Math.sqrt((double)dx*dx+(double)dz*dz);
                // inward is 1 at the landing and 0 from 15 blocks out horizontally, so outer
                // blocks return first. Jitter (0..799) comes from the position, so every rebuild
                // gives the same value. For example, distance 7.5 gives 24000 plus jitter,
                // distance 0 is capped at 48000, and distance 20 gives only the jitter.
                double inward=Math.max(0D,1D-Math.min(1D,distance/15D)); long jitter=Math.floorMod(c.pos ^ (c.pos >>> 23), 800L); c.readyTick=now+Math.max(0L,Math.min(RECOVERY_TICKS,(long)(RECOVERY_TICKS*inward)+jitter)); }
            rebuildQueuePreservingTimes(); }
        /**
         * Reorders the existing readyTick values without recomputing them.
         */
        private void rebuildQueuePreservingTimes() { queue=new PriorityQueue<>(Comparator.comparingLong(c -> c.readyTick)); queue.addAll(changes.values()); } }
    private static final class SavedSites extends SavedData { private final List<Scar> scars=new ArrayList<>(); private void add(Scar scar){scars.add(scar);}
        private static SavedSites load(CompoundTag root) { SavedSites result=new SavedSites(); ListTag sites=root.m_128437_("Scars",10);
            // Entries without a UUID Id are skipped; lists are read as compound tags (type 10).
            for (int i=0;i<sites.size();i++) { CompoundTag tag=sites.m_128728_(i); if (!tag.m_128403_("Id")) continue; Map<Long,Change> changes=new HashMap<>(); ListTag blocks=tag.m_128437_("Blocks",10);
                for (int j=0;j<blocks.size();j++) { CompoundTag c=blocks.m_128728_(j); if (!c.m_128425_("Original", 10) || !c.m_128425_("Scorched", 10)) continue; long pos=c.m_128454_("Pos"); changes.put(pos,new Change(pos,c.m_128469_("Original"),c.m_128469_("Scorched"),c.m_128454_("Ready"))); }
                // A scar with no valid blocks is dropped; queue stays null until the tick handler
                // rebuilds it.
                if (!changes.isEmpty()) result.scars.add(new Scar(tag.m_128342_("Id"), BlockPos.m_122022_(tag.m_128454_("Landing")), BlockPos.m_122022_(tag.m_128454_("Core")), tag.m_128471_("Started"), changes)); }
            return result; }
        @Override public CompoundTag m_7176_(CompoundTag root) { ListTag sites=new ListTag(); for (Scar scar:scars) { CompoundTag tag=new CompoundTag(); tag.m_128362_("Id",scar.id); tag.m_128356_("Landing",scar.landing.m_121878_()); tag.m_128356_("Core",scar.core.m_121878_()); tag.m_128379_("Started",scar.started); ListTag blocks=new ListTag();
                // Ready keeps the schedule across restarts; the state tags are written as copies.
                for (Change c:scar.changes.values()) { CompoundTag b=new CompoundTag(); b.m_128356_("Pos",c.pos); b.m_128365_("Original",c.original.m_6426_()); b.m_128365_("Scorched",c.scorched.m_6426_()); b.m_128356_("Ready",c.readyTick); blocks.add(b); }
                tag.m_128365_("Blocks",blocks); sites.add(tag); } root.m_128365_("Scars",sites); return root; }
    }
}
