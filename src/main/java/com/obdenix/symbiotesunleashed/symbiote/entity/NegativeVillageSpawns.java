/*
 * Keeps per-world saved sets of village ids and seeds one negative-phenotype symbiote mass next to
 * villages that win a configured roll. On gated overworld ticks it scans living villagers around
 * each non-spectator player and resolves each villager's position to a village id. Each village
 * then moves from checked to selected to placed. A selected village is marked placed once a mass
 * spawns beside one of its villagers, or once a live negative mass is found already around it.
 * Every change to the sets marks the data dirty so it is saved under one id.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Saved state for seeding a negative symbiote mass near overworld villages. Each discovered village is rolled
 * once against the configured chance and receives at most one placement.
 */
public final class NegativeVillageSpawns extends SavedData {
    /**
     * Storage key for this state; changing it makes existing worlds start again with empty sets.
     */
    private static final String SAVE_ID = "su_negative_village_spawns_v1";
    /**
     * Structure keys tried in order by villageAt; the first one with a valid start at the position
     * decides the village.
     */
    private static final ResourceKey<Structure>[] VILLAGES = villageKeys();

    /**
     * Village ids already rolled against the chance; the roll happens only when an id is first
     * added, so a village is never rerolled.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Villages that won the roll; each one stays here even after it is placed.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Finished villages, either spawned into or found already occupied; the tick scan skips them.
     */
    private final Set<String> placed = new HashSet<>();

    /**
     * Instances come only from load or from the empty-state factory passed in state().
     */
    private NegativeVillageSpawns() {}

    @SuppressWarnings("unchecked")
    private static ResourceKey<Structure>[] villageKeys() {
        return new ResourceKey[]{BuiltinStructures.f_209864_, BuiltinStructures.f_209865_,
                BuiltinStructures.f_209866_, BuiltinStructures.f_209867_, BuiltinStructures.f_209868_};
    }

    /**
     * Reads back the same three list names that the save method writes.
     */
    private static NegativeVillageSpawns load(CompoundTag nbt) {
        NegativeVillageSpawns state = new NegativeVillageSpawns();
        loadSet(nbt, "Checked", state.checked);
        loadSet(nbt, "Selected", state.selected);
        loadSet(nbt, "Placed", state.placed);
        return state;
    }

    private static void loadSet(CompoundTag nbt, String name, Set<String> to) {
        ListTag strings = nbt.m_128437_(name, 8);
        for (int i = 0; i < strings.size(); i++) to.add(strings.m_128778_(i));
    }

    /**
     * List order follows set iteration, so saved order is not stable between saves.
     */
    private static void saveSet(CompoundTag nbt, String name, Set<String> from) {
        ListTag list = new ListTag();
        for (String s : from) list.add(StringTag.m_129297_(s));
        nbt.m_128365_(name, list);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        saveSet(nbt, "Checked", checked);
        saveSet(nbt, "Selected", selected);
        saveSet(nbt, "Placed", placed);
        return nbt;
    }

    /**
     * Returns the stored instance, building it with load from saved data or empty through the
     * constructor when none exists.
     */
    private static NegativeVillageSpawns state(ServerLevel level) {
        return level.m_8895_().m_164861_(NegativeVillageSpawns::load, NegativeVillageSpawns::new, SAVE_ID);
    }

    /**
     * The key holds the structure id plus the box's six bounds, so two villages of the same type
     * at different places get distinct ids.
     */
    private record Village(String key, BoundingBox box) {}

    /**
     * The id is built as the key location followed by minX, minY, minZ, maxX, maxY and maxZ. For
     * example, a box spanning 100,60,200 to 180,90,260 gives "<location>:100:60:200:180:90:260".
     * Returns null when no listed structure has a valid start covering the position.
     */
    private static Village villageAt(ServerLevel level, BlockPos pos) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (ResourceKey<Structure> key : VILLAGES) {
            Structure structure = registry.m_6246_(key);
            // Keys absent from the registry are skipped rather than failing the lookup.
            if (structure == null) continue;
            StructureStart start = level.m_215010_().m_220494_(pos, structure);
            if (start == null || !start.m_73603_()) continue;
            BoundingBox box = start.m_73601_();
            String id = key.m_135782_() + ":" + box.m_162395_() + ":" + box.m_162396_() + ":" + box.m_162398_()
                    + ":" + box.m_162399_() + ":" + box.m_162400_() + ":" + box.m_162401_();
            return new Village(id, box);
        }
        return null;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_) || !level.m_46461_()
                || level.m_46467_() % 200L != 0L) return;
        NegativeVillageSpawns data = state(level);
        // Deduplicates villages within one scan, so a village seen by many villagers or players is
        // evaluated at most once per scan.
        Set<String> thisScan = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // The search box is the player's box grown 80 blocks horizontally and 32 vertically,
            // and only living villagers pass the filter.
            for (Villager villager : level.m_6443_(Villager.class,
                    player.m_20191_().m_82377_(80.0, 32.0, 80.0), LivingEntity::m_6084_)) {
                Village village = villageAt(level, villager.m_20183_());
                if (village == null || !thisScan.add(village.key()) || data.placed.contains(village.key())) continue;
                data.evaluate(level, village, villager);
            }
        }
    }

    /**
     * The chance comes from config, clamped to 0..1. A value of 0.25 selects about a quarter of
     * villages, and any negative value selects none. The first sighting marks the data dirty
     * whether or not the roll succeeds.
     */
    private void evaluate(ServerLevel level, Village village, Villager villager) {
        String id = village.key();
        if (checked.add(id)) {
            if (level.m_213780_().m_188500_() < Mth.m_14008_(
                    ApexConfig.d("wildMass.negativeVillageSpawnChance"), 0.0, 1.0)) selected.add(id);
            m_77762_();
        }
        // A selected village whose spawn fails is not marked placed, so later scans retry it.
        if (!selected.contains(id) || placed.contains(id)) return;
        Village current = village;
        // The box is grown by 36 blocks on the low side and 37 on the high side horizontally, and
        // by 32 and 33 vertically. For example, minX 100 and maxX 180 give an area from 64 to 217.
        AABB villageArea = new AABB(current.box().m_162395_() - 36.0, current.box().m_162396_() - 32.0,
                current.box().m_162398_() - 36.0, current.box().m_162399_() + 37.0,
                current.box().m_162400_() + 33.0, current.box().m_162401_() + 37.0);
        // An existing live negative mass around the village counts as already placed.
        boolean occupied = !level.m_6443_(SymbioteMassEntity.class, villageArea, mass ->
                mass.m_6084_() && mass.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE)
                .isEmpty();
        // When the area is occupied, the short-circuit skips trySpawn and the village is simply
        // marked placed.
        if (occupied || trySpawn(level, id, villager)) {
            placed.add(id);
            m_77762_();
        }
    }

    /**
     * Walks twelve offsets two or three blocks around the villager, each at the same height, one
     * up and one down. A spot needs a floor with a collision shape, empty collision at the spot
     * and above it, and no fluid at the spot. Returns true only once the mass is added to the
     * level.
     */
    private static boolean trySpawn(ServerLevel level, String villageId, Villager villager) {
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2}, {-2, -2},
                {3, 0}, {-3, 0}, {0, 3}, {0, -3}};
        // The random start rotates the search order. For example, start 5 begins at {2,-2}, runs
        // through {0,-3} and then wraps to {2,0}.
        int start = level.m_213780_().m_188503_(offsets.length);
        for (int i = 0; i < offsets.length; i++) {
            int[] offset = offsets[(i + start) % offsets.length];
            BlockPos base = villager.m_20183_().m_7918_(offset[0], 0, offset[1]);
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos pos = base.m_7918_(0, dy, 0);
                BlockPos floor = pos.m_7495_();
                if (!level.m_8055_(floor).m_60812_(level, floor).m_83281_()
                        && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                        && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                        && level.m_6425_(pos).m_76178_()) {
                    SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
                    // Returning here ends the whole search rather than trying the next spot, so
                    // the village waits for the next scan.
                    if (mass == null) return false;
                    SymbioteVariant variant = SymbioteVariant.randomNaturalVariantAt(level, pos,
                            level.m_213780_(), SymbioteVariant.MobPhenotype.NEGATIVE, null);
                    // No variant found at this spot aborts the whole search in the same way.
                    if (variant == null) return false;
                    mass.setVariant(variant);
                    mass.setNegativeVillageAnchor(villager.m_20183_());
                    // Centres the mass on the block, lifts it 0.08 and gives it a random yaw.
                    mass.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.08, pos.m_123343_() + 0.5,
                            level.m_213780_().m_188501_() * 360f, 0f);
                    // Only a mass that fits without collision is made persistent, tagged with the
                    // village id and healed to full before it is added. If adding fails, the loop
                    // goes on to the next candidate.
                    if (level.m_45786_(mass)) {
                        mass.m_21530_();
                        mass.getPersistentData().m_128359_("SU_NegativeVillageId", villageId);
                        mass.m_21153_(mass.m_21233_());
                        if (level.m_7967_(mass)) return true;
                    }
                }
            }
        }
        return false;
    }
}
