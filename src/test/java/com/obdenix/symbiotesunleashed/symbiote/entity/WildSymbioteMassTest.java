/*
 * Tests the wild symbiote mass: bonding by right-click once the bond time runs, refusal by
 * contained, claimed or weakened masses, the key contest when a bonded player meets a new mass, a
 * Negative's grab, taking a creature as host, the drop a dead host leaves and its return, and the
 * natural spawn rules. Masses, bonds and profiles come from the SymbioteFixtures helpers; time
 * moves by Game.tick, and the client state classes show what the player was sent. Most tests reset
 * first, and the @AfterEach hook resets again. The spawn tests change config values and time of
 * day and set them back at the end.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import static com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.LostSymbioteRecovery;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.client.BondOverrideClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 6: the wild symbiote mass (SymbioteMassEntity). */
class WildSymbioteMassTest {
    /**
     * Tests tick a little under and a little over this value.
     */
    private static final int BOND_TICKS = 140;   // wildMass.bondTicks default

    @AfterEach
    void cleanUp() {
        // Resetting after each test as well keeps a failure midway from leaving a bond or masses
        // behind.
        reset();
    }

    @Test
    void rightClickedMassBondsThePlayerOnceItsBondTimeRuns() {
        reset();
        SymbioteMassEntity mass = spawnMass(SymbioteVariant.ROYAL, 1.0D, 0.0D);
        // Kept to check that the bond takes over the mass's own identity.
        UUID identity = mass.getSymbioteIdentity();
        rightClick(mass);
        assertTrue(mass.isAbsorbing());
        // 130 ticks, ten short of the bond time, so the mass is still alive and the player
        // unbonded.
        Game.tick(BOND_TICKS - 10);
        assertTrue(mass.m_6084_());
        assertFalse(profile().stage.isBonded(), "not before the bond time");

        // 20 more reach 150, past 140.
        Game.tick(20);
        SymbioteProfile profile = profile();
        assertFalse(mass.m_6084_(), "the mass went into the player");
        assertEquals(BondStage.ATTACHED, profile.stage);
        assertEquals("royal", profile.variantId);
        assertEquals(identity, profile.symbioteId);
        // Compatibility is rolled on bonding, so only its range is checked.
        assertTrue(profile.compatibility >= 1 && profile.compatibility <= 100);
        // The client state already shows the new variant.
        assertEquals("royal", SymbioteClientState.getVariantId());
    }

    @Test
    void containedClaimedOrWeakenedMassesRefuseTheClick() {
        reset();
        BlockPos cell = new BlockPos(4, 64, 4);
        // Places a containment controller block at cell and ties the mass to it as its origin.
        level().m_7731_(cell, ExpansionContent.GLASS_CONTAINMENT_CENTER.get().m_49966_(), 3);
        SymbioteMassEntity contained = spawnMass(SymbioteVariant.PREDATOR, 4.0D, 4.0D);
        contained.setGlassContainmentOrigin(cell);
        rightClick(contained);
        // Ticking after the click lets any delayed absorb show.
        Game.tick(5);
        assertFalse(contained.isAbsorbing(), "sealed in the glass containment center");
        double x = contained.m_20185_(), z = contained.m_20189_();
        // Both coordinates must stay between the cell's own value and two more.
        assertTrue(x >= cell.m_123341_() && x <= cell.m_123341_() + 2 && z >= cell.m_123343_() && z <= cell.m_123343_() + 2, "kept in the cell");
        // Removing the controller block and ticking once frees the mass.
        level().m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
        Game.tick(1);
        assertFalse(contained.isGlassContained(), "freed once the controller is gone");

        SymbioteMassEntity claimed = spawnMass(SymbioteVariant.PREDATOR, -1.0D, 0.0D);
        // Marked as another player's drop, so the test player is a stranger to it.
        claimed.initializeFormerPlayerDrop(UUID.randomUUID(), new CompoundTag());
        rightClick(claimed);
        assertFalse(claimed.isAbsorbing(), "a former host's drop refuses anyone else");

        SymbioteMassEntity weak = spawnMass(SymbioteVariant.PREDATOR, 0.0D, -1.0D);
        weak.setRemovalWeaknessTicks(100);
        rightClick(weak);
        assertFalse(weak.isAbsorbing(), "too weak to bond");
        // Past the bond time, none of the three masses has bonded the player.
        Game.tick(BOND_TICKS + 10);
        assertFalse(profile().stage.isBonded());
    }

    @Test
    void bondedPlayerSwapsSymbiotesOnlyByWinningTheKeyContest() {
        SymbioteProfile before = bond("predator", 90, 50);
        // Control granted and taken back: the manual end holds off for 600 ticks the resident's
        // random combat takeover against the newcomer it hurts, whose session end would unseize the body.
        AutonomousHostControl.toggleVoluntary(player());
        AutonomousHostControl.toggleVoluntary(player());
        UUID oldIdentity = before.symbioteId;
        SymbioteMassEntity newcomer = spawnMass(SymbioteVariant.ROYAL, 1.5D, 0.0D);
        // The first click, followed by a tick, starts the contest; the second raises the key
        // prompt checked next.
        rightClick(newcomer);
        Game.tick(1);
        rightClick(newcomer);
        assertTrue(BondOverrideClientState.isActive(), "the key prompt reaches the client");
        // Picks whichever of W and A is not expected, so every press is wrong.
        char wrong = BondOverrideClientState.expected() == 'W' ? 'A' : 'W';
        for (int i = 0; i < 3; i++) {
            ModNetwork.bondOverrideKey(wrong);
            Game.tick(1);
        }
        assertFalse(BondOverrideClientState.isActive());
        assertEquals("predator", profile().variantId, "three wrong keys: the resident wins");
        assertTrue(newcomer.m_21223_() < newcomer.m_21233_(), "and hurts the newcomer");

        rightClick(newcomer);
        Game.tick(1);
        rightClick(newcomer);
        // Presses the expected key until the prompt closes, giving up after 10 so a stuck contest
        // fails instead of looping forever.
        for (int i = 0; i < 10 && BondOverrideClientState.isActive(); i++) {
            ModNetwork.bondOverrideKey(BondOverrideClientState.expected());
            Game.tick(1);
        }
        SymbioteProfile after = profile();
        assertEquals("royal", after.variantId);
        assertNotEquals(oldIdentity, after.symbioteId);
        assertTrue(after.bodySeized, "seized while consuming the expelled symbiote");
        // The expelled mass keeps the old identity, which is how it is found.
        SymbioteMassEntity expelled = massesNearby().stream().filter(m -> oldIdentity.equals(m.getSymbioteIdentity())).findFirst().orElseThrow();
        assertEquals(SymbioteVariant.PREDATOR, expelled.getVariant());
        // 100 ticks for the new bond to consume it.
        Game.tick(100);
        assertFalse(expelled.m_6084_(), "consumed by the new bond");
        assertFalse(profile().bodySeized);
    }

    @Test
    void aSecondNewcomerFreesTheFirstFromTheContest() {
        bond("predator", 90, 50);
        SymbioteMassEntity first = spawnMass(SymbioteVariant.ROYAL, 1.5D, 0.0D);
        rightClick(first);
        Game.tick(1);
        assertTrue(first.isBondContestLocked(), "held while the resident intercepts it");
        SymbioteMassEntity second = spawnMass(SymbioteVariant.GUARDIAN, -1.5D, 0.0D);
        // A second newcomer clicked during the contest takes over the lock.
        rightClick(second);
        Game.tick(1);
        assertTrue(second.isBondContestLocked());
        assertFalse(first.isBondContestLocked(), "the replaced newcomer is let go");
    }

    @Test
    void aKeyPressedOutOfTheNegativesReachStillFreesTheBody() {
        bond("predator", 90, 50);
        SymbioteMassEntity negative = spawnMass(SymbioteVariant.NEGATIVE, 3.0D, 0.0D);
        // Waits up to 40 ticks for the Negative to grab the bonded player.
        for (int i = 0; i < 40 && !BondOverrideClientState.isActive(); i++) Game.tick(1);
        assertTrue(BondOverrideClientState.isNegativeExorcism(), "the Negative grabs the bonded player");
        assertTrue(profile().bodySeized);
        // Moved 11 blocks along x before the key press, out of the Negative's reach.
        player().m_6034_(negative.m_20185_() + 11.0D, negative.m_20186_(), negative.m_20189_());
        ModNetwork.bondOverrideKey(BondOverrideClientState.expected());
        Game.tick(1);
        assertFalse(BondOverrideClientState.isActive());
        assertEquals("predator", profile().variantId);
        assertFalse(profile().bodySeized, "the grab is over, so the body is free again");
    }

    @Test
    void massTakesACreatureAsHost() {
        reset();
        Sheep sheep = (Sheep) EntityType.f_20520_.m_20615_(level());
        sheep.m_7678_(6.5D, 64.0D, 6.5D, 0.0F, 0.0F);
        level().m_7967_(sheep);
        SymbioteMassEntity mass = spawnMass(SymbioteVariant.PREDATOR, 7.0D, 6.0D);
        // The mass is given the sheep through m_6710_, then has 120 ticks to take it.
        mass.m_6710_(sheep);
        Game.tick(120);
        assertTrue(mass.isHosting());
        assertSame(sheep, mass.getHostedEntity());
        assertTrue(sheep.m_21023_(ModEffects.SYMBIOTE_SICKNESS.get()));
        Game.tick(5);
        // After 5 more ticks, the gap between the two positions as m_82557_ measures it is under
        // 0.01.
        assertTrue(mass.m_20182_().m_82557_(sheep.m_20182_()) < 0.01D, "rides its host");
    }

    @Test
    void deadHostDropsAMassThatGivesTheBondBackOnlyToThem() {
        SymbioteProfile before = bond("guardian", 70, 30);
        UUID identity = before.symbioteId;
        // Three of an item in slot 0 show that the drop carries them and gives them back.
        player().m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 3));
        // Posts the death event directly rather than killing the player.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player(), level().m_269111_().m_269264_()));
        assertFalse(profile().stage.isBonded(), "the bond leaves with the body");
        assertTrue(player().m_150109_().m_8020_(0).m_41619_(), "the mass keeps the dead host's items");
        assertTrue(LostSymbioteRecovery.isPending(player()));
        SymbioteMassEntity drop = massesNearby().stream().filter(SymbioteMassEntity::isFormerPlayerDrop).findFirst().orElseThrow();
        assertEquals(identity, drop.getSymbioteIdentity());

        rightClick(drop);
        // 145 ticks, past the 140-tick bond time.
        Game.tick(BOND_TICKS + 5);
        SymbioteProfile after = profile();
        assertEquals("guardian", after.variantId);
        assertEquals(identity, after.symbioteId);
        assertEquals(70, after.compatibility, "the former bond is restored, not rerolled");
        assertEquals(180, after.bond);
        assertEquals(3, player().m_150109_().m_8020_(0).m_41613_(), "items given back");
        assertFalse(LostSymbioteRecovery.isPending(player()));
    }

    @Test
    void naturalSpawnsKeepALocalCapAndLeaveAtNight() throws Exception {
        reset();
        SpawnAdditionsTest.config("wildMass.naturalSpawnChance").set(0.38D); // the shipped default
        // The time is saved so it can be restored at the end.
        long time = level().m_46468_();
        level().setDayTime(1000L);
        SpawnPlacementRegisterEvent event = new SpawnPlacementRegisterEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        @SuppressWarnings("unchecked")
        SpawnPlacements.SpawnPredicate<SymbioteMassEntity> rule =
                (SpawnPlacements.SpawnPredicate<SymbioteMassEntity>) event.getPlacements().get(ModEntities.SYMBIOTE_MASS.get()).predicate();
        BlockPos ground = new BlockPos(200, 64, 200);
        // alwaysLow makes every random draw zero or false, so the outcome does not depend on a
        // real roll.
        assertTrue(rule.m_217080_(ModEntities.SYMBIOTE_MASS.get(), level(), MobSpawnType.NATURAL, ground, alwaysLow()));
        // Five blocks up there is no ground under the position.
        assertFalse(rule.m_217080_(ModEntities.SYMBIOTE_MASS.get(), level(), MobSpawnType.NATURAL, ground.m_6630_(5), alwaysLow()), "needs ground");

        player().m_6034_(200.5D, 64.0D, 200.5D);
        SymbioteMassEntity natural = ModEntities.SYMBIOTE_MASS.get().m_20615_(level());
        natural.m_7678_(205.5D, 64.0D, 205.5D, 0.0F, 0.0F);
        // Finalized as a natural spawn so it gets the SU_NaturalWildSpawn mark checked next.
        natural.m_6518_(level(), level().m_6436_(ground), MobSpawnType.NATURAL, null, null);
        level().m_7967_(natural);
        assertTrue(natural.getPersistentData().m_128471_("SU_NaturalWildSpawn"));
        assertNotEquals(SymbioteVariant.ALL_BLACK, natural.getVariant());
        // Three more masses make four near the spot, which the rule then refuses.
        for (int i = 0; i < 3; i++) spawnMass(SymbioteVariant.GUARDIAN, i * 2.0D, 3.0D);
        Game.tick(10);
        assertFalse(rule.m_217080_(ModEntities.SYMBIOTE_MASS.get(), level(), MobSpawnType.NATURAL, ground, alwaysLow()), "four masses nearby");

        // At night the natural spawn leaves after one tick, while the three masses spawned by the
        // fixture stay.
        level().setDayTime(14000L);
        Game.tick(1);
        assertFalse(natural.m_6084_(), "a natural overworld spawn leaves at night");
        assertEquals(3, massesNearby().size(), "the others stay");
        level().setDayTime(time);
        // Natural spawns are turned back off, the state the other tests expect.
        SpawnAdditionsTest.config("wildMass.naturalSpawnChance").set(0.0D);
    }

    /** The shipped forge:add_spawns entries and the registered rule bring wild masses by themselves, by ticking. */
    @Test
    void massesSpawnByThemselvesInTheOverworldByDayAndInTheNether() throws Exception {
        ServerLevel overworld = level(), nether = Game.game().server.m_129880_(Level.f_46429_);
        ForgeConfigSpec.DoubleValue chance = SpawnAdditionsTest.config("wildMass.naturalSpawnChance");
        ForgeConfigSpec.DoubleValue netherChance = SpawnAdditionsTest.config("wildMass.netherrackNaturalSpawnChance");
        double old = netherChance.get();
        chance.set(0.38D); // the shipped default (Game turns natural masses off for the other tests)
        long time = overworld.m_46468_();
        // A wide box, so masses spawned anywhere around the player are counted.
        AABB around = new AABB(-2000, -100, -2000, 2000, 400, 2000);
        try {
            overworld.setDayTime(1000L);
            // 400 ticks of natural spawning by day.
            Game.tick(400);
            List<SymbioteMassEntity> day = overworld.m_6443_(SymbioteMassEntity.class, around, m -> m.getPersistentData().m_128471_("SU_NaturalWildSpawn"));
            assertFalse(day.isEmpty(), "wild masses by day");
            // Neither Praetyr nor Netherrack masses appear by day in the overworld.
            assertTrue(day.stream().noneMatch(m -> m.getVariant() == SymbioteVariant.PRAETYR || m.getVariant() == SymbioteVariant.NETHERRACK));
            netherChance.set(1.0D);
            // Sends the player into the Nether for the next 400 ticks.
            player().m_8999_(nether, 0.5D, 32.0D, 0.5D, 0.0F, 0.0F);
            Game.tick(400);
            List<SymbioteMassEntity> hot = nether.m_45976_(SymbioteMassEntity.class, around);
            assertFalse(hot.isEmpty(), "wild masses in the nether");
            // Only Netherrack masses appear there.
            assertTrue(hot.stream().allMatch(m -> m.getVariant() == SymbioteVariant.NETHERRACK));
        } finally {
            netherChance.set(old);
            chance.set(0.0D);
            overworld.setDayTime(time);
            // Masses in both levels are removed so later tests find none.
            for (ServerLevel l : List.of(nether, overworld)) for (SymbioteMassEntity m : l.m_45976_(SymbioteMassEntity.class, around)) m.m_146870_();
            player().m_8999_(overworld, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        }
    }

    /**
     * A RandomSource whose five overridden methods all return zero or false.
     */
    private static RandomSource alwaysLow() {
        return new RandomSource() {
            @Override public int m_188503_(int bound) { return 0; }
            @Override public long m_188505_() { return 0L; }
            @Override public boolean m_188499_() { return false; }
            @Override public float m_188501_() { return 0.0F; }
            @Override public double m_188500_() { return 0.0D; }
        };
    }
}
