/*
 * Checks two of the mod's spawn additions: a negative symbiote mass seeded at villages, and
 * natural wild masses allowed only on End city ships. Helpers add hand-made structure starts to a
 * level, spawn villagers, read config values by reflection and advance time to just past the next
 * village scan. The tests set the spawn chance to 0 or 1 so each roll has a known outcome, then
 * restore the old value and remove what they spawned in finally blocks. The village test relies on
 * order: only the desert village has a villager during the chance-0 scan, and plains gains one
 * only after the chance is raised.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 21: negative masses seeded at villages and the one wild symbiote per End ship. */
class SpawnAdditionsTest {
    /** The mod names no villager type, so the test builds one as the host would. */
    static final EntityType<Villager> VILLAGER = EntityType.Builder.<Villager>m_20704_(Villager::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F).m_20712_("minecraft:villager");

    /**
     * Reads the ApexConfig field ADV_DOUBLE by reflection and returns the value under the given
     * path; Map.get gives null for an unknown path.
     */
    @SuppressWarnings("unchecked")
    static ForgeConfigSpec.DoubleValue config(String path) throws ReflectiveOperationException {
        Field field = ApexConfig.class.getDeclaredField("ADV_DOUBLE");
        // setAccessible lets the read work whatever access the field is declared with.
        field.setAccessible(true);
        // get(null) reads it as a static field.
        return ((Map<String, ForgeConfigSpec.DoubleValue>) field.get(null)).get(path);
    }

    /**
     * Looks the structure up by key in the Forge registry and adds a start with one template piece
     * spanning the box, so code that checks structures at a position finds it there.
     */
    static void addStart(ServerLevel level, ResourceKey<Structure> key, String template, BoundingBox box) {
        Structure structure = ForgeRegistries.forKey(Registries.f_256944_).getValue(key.m_135782_());
        level.m_215010_().addStart(new StructureStart(structure, List.of(new TemplateStructurePiece(template, box))));
    }

    /**
     * Spawns a villager at the given x and z at height 64; assertTrue fails the test if the level
     * refuses to add it.
     */
    static Villager villager(ServerLevel level, double x, double z) {
        Villager villager = VILLAGER.m_20615_(level);
        villager.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        assertTrue(level.m_7967_(villager));
        return villager;
    }

    static long seeded(ServerLevel level, String village) {
        // Counts masses in the test area whose variant has the negative phenotype and whose stored
        // village id contains the given name; contains rather than equals also accepts ids that
        // carry more than the name.
        return level.m_6443_(SymbioteMassEntity.class, new AABB(-1300, 0, -1300, -1100, 200, -1100),
                m -> m.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && m.getPersistentData().m_128461_("SU_NegativeVillageId").contains(village)).size();
    }

    /** Scans run every 200 game ticks in daytime. */
    static void scan(ServerLevel level) {
        // Ticks to one past the next multiple of 200: if the time is 1050, 200 − 50 + 1 = 151
        // ticks reach 1201, just after the scan at 1200.
        Game.tick(200 - (int) (level.m_46467_() % 200L) + 1);
    }

    @Test
    void eachVillageRollsOnceAndGetsAtMostOneNegativeMass() throws Exception {
        ServerLevel level = Game.game().server.m_129783_();
        Game.run("/symbiote release"); // an unbonded host: no symbiote acts at the village while the scans tick
        Game.tick(1);
        // Two village starts in neighbouring boxes inside the area that seeded counts.
        addStart(level, BuiltinStructures.f_209864_, "village/plains/houses/plains_small_house_1", new BoundingBox(-1230, 60, -1230, -1190, 80, -1190));
        addStart(level, BuiltinStructures.f_209865_, "village/desert/houses/desert_small_house_1", new BoundingBox(-1180, 60, -1230, -1150, 80, -1190));
        ForgeConfigSpec.DoubleValue chance = config("wildMass.negativeVillageSpawnChance");
        // The old value is kept so finally can restore it.
        double old = chance.get();
        // Day time, since scans run only by day.
        level.setDayTime(1000L);
        Villager desert = villager(level, -1165.5D, -1210.5D), plains = null;
        // Places the player between the two villages for the scans.
        Game.player().m_6034_(-1190.5D, 64.0D, -1180.5D);
        try {
            // With chance 0, the desert village, the only one with a villager, rolls and loses.
            chance.set(0.0D);
            scan(level);
            chance.set(1.0D);
            // Plains gets its villager only now, with chance 1, so its first roll succeeds.
            plains = villager(level, -1210.5D, -1210.5D);
            scan(level);
            // A further scan with chance 1 gives plains no second mass and desert no new roll.
            scan(level);
            assertEquals(1, seeded(level, "village_plains"), "a selected village gets one negative mass");
            assertEquals(0, seeded(level, "village_desert"), "a village that lost its roll is never rolled again");
        } finally {
            chance.set(old);
            // Removes every mass in the test area, not only seeded ones.
            for (SymbioteMassEntity m : level.m_45976_(SymbioteMassEntity.class, new AABB(-1300, 0, -1300, -1100, 200, -1100))) m.m_146870_();
            desert.m_146870_();
            if (plains != null) plains.m_146870_();
            Game.player().m_6034_(0.5D, 64.0D, 0.5D);
        }
    }

    /** The natural spawn rule is the one the mod hands the host through SpawnPlacementRegisterEvent. */
    @Test
    @SuppressWarnings("unchecked")
    void anEndShipLetsOneWildSymbioteSpawn() throws Exception {
        ServerLevel end = Game.game().server.m_129880_(Level.f_46430_);
        // Posting the registration event on the mod bus lets the mod add its placement, and the
        // predicate registered for the mass type is then taken from the event.
        SpawnPlacementRegisterEvent event = new SpawnPlacementRegisterEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        EntityType<SymbioteMassEntity> type = ModEntities.SYMBIOTE_MASS.get();
        var rule = (SpawnPlacements.SpawnPredicate<SymbioteMassEntity>) event.getPlacements().get(type).predicate();
        // A ship piece and a non-ship piece of the same End city structure side by side, so only
        // the template tells them apart.
        addStart(end, BuiltinStructures.f_209861_, "end_city/ship", new BoundingBox(2000, 40, 0, 2030, 70, 12));
        addStart(end, BuiltinStructures.f_209861_, "end_city/fat_tower_base", new BoundingBox(2040, 40, 0, 2060, 70, 12));
        ForgeConfigSpec.DoubleValue chance = config("wildMass.naturalSpawnChance");
        double old = chance.get();
        // Chance 1 so any refusal comes from the rule's position checks.
        chance.set(1.0D);
        java.util.function.Predicate<BlockPos> anyRoll = pos -> {
            // Tries seeds 0 to 1999 and passes if any one allows the spawn, so a random roll
            // inside the rule cannot hide an allowed position.
            for (long seed = 0; seed < 2000; seed++) if (rule.m_217080_(type, end, MobSpawnType.NATURAL, pos, RandomSource.m_216335_(seed))) return true;
            return false;
        };
        try {
            assertTrue(anyRoll.test(new BlockPos(2010, 49, 5)), "a ship may get a wild symbiote");
            // x 2050 lies in the fat_tower_base box.
            assertFalse(anyRoll.test(new BlockPos(2050, 49, 5)), "other city pieces may not");
            // z 40 lies outside both boxes.
            assertFalse(anyRoll.test(new BlockPos(2010, 49, 40)), "nor the open End");
            // A mass finalized as a natural spawn inside the ship box counts as that ship's wild
            // symbiote.
            SymbioteMassEntity mass = type.m_20615_(end);
            mass.m_6034_(2012.5D, 49.0D, 6.5D);
            mass.m_6518_(end, new DifficultyInstance(Difficulty.NORMAL), MobSpawnType.NATURAL, null, null);
            assertFalse(anyRoll.test(new BlockPos(2010, 49, 5)), "one per ship");
        } finally {
            chance.set(old);
        }
    }
}
